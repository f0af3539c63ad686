/*
 * Admin page for editing server setup profiles: it loads, saves, duplicates, deletes and resets
 * them, and activates one on a chosen server instance. The constructor reads the track event and
 * car catalogs once, builds and wires the widgets, then loads the active profile into the form.
 * fillFields copies an AceServerProfile into the widgets and fillProfile copies the widgets back
 * before each save; durations are shown in minutes but stored in seconds. Three boolean flags
 * (syncingSetups, syncingSelectors, syncingCars) mute listeners while the code itself changes a
 * component, so that programmatic updates do not reload profiles, rebuild lists or change the car
 * selection. The car choice is held in selectedCarIds apart from the grid's filter, and each
 * change is written as JSON text into selectedCarsField, which is what gets saved.
 */
package de.fenlatix.ace.views;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.IntegerField;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.timepicker.TimePicker;
import com.vaadin.flow.data.selection.SelectionListener;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import de.fenlatix.ace.i18n.LocalizationService;
import de.fenlatix.ace.persistence.AceServerInstance;
import de.fenlatix.ace.persistence.AceServerProfile;
import de.fenlatix.ace.persistence.services.AceServerInstanceService;
import de.fenlatix.ace.persistence.services.AceServerProfileService;
import de.fenlatix.ace.security.AdminAuthService;
import de.fenlatix.ace.security.AdminProtectedView;
import de.fenlatix.ace.services.AceServerContentService;

import java.io.Serializable;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.IntStream;

/**
 * The page sits inside MainLayout. getAdminAuthService hands the injected service to the
 * AdminProtectedView contract.
 */
@Route(value = "server-profiles", layout = MainLayout.class)
@PageTitle("Server Setups")
public class ServerProfilesView extends VerticalLayout implements AdminProtectedView {
    private final AceServerProfileService profileService;
    private final AceServerInstanceService instanceService;
    private final AceServerContentService contentService;
    private final AdminAuthService adminAuthService;
    private final LocalizationService i18n;
    /**
     * trackEvents and cars are read once in the constructor. All track, layout, event and car
     * filtering works on these lists, so catalog changes made after the page opened only show up
     * when a new view instance is built.
     */
    private final List<AceServerContentService.TrackEventDefinition> trackEvents;
    private final List<AceServerContentService.CarDefinition> cars;
    /**
     * The list last loaded by refreshSetupSelector. selectCurrentSetup looks up the current
     * profile's id here, so this list must be refreshed before it is called after a save,
     * duplicate, delete or reset.
     */
    private List<AceServerProfile> setupProfiles = List.of();
    private final ComboBox<AceServerProfile> setupSelector = new ComboBox<>();
    private final ComboBox<AceServerInstance> targetServerSelector = new ComboBox<>();
    private final ComboBox<String> trackSelector = new ComboBox<>();
    private final ComboBox<String> layoutSelector = new ComboBox<>();
    private final ComboBox<AceServerContentService.TrackEventDefinition> eventSelector = new ComboBox<>();
    private final TextField carSearchField = new TextField();
    private final ComboBox<String> carUsageFilter = new ComboBox<>();
    private final ComboBox<String> carAgeFilter = new ComboBox<>();
    private final ComboBox<String> carDriveFilter = new ComboBox<>();
    private final IntegerField performanceMinField = new IntegerField();
    private final IntegerField performanceMaxField = new IntegerField();
    private final Checkbox selectedOnlyField = new Checkbox();
    private final Grid<AceServerContentService.CarDefinition> carGrid = new Grid<>(AceServerContentService.CarDefinition.class, false);
    private final Span carSelectionInfo = new Span();
    /**
     * The cars chosen for the profile, kept apart from what the grid shows, so hidden cars stay
     * selected while the filters change. The set drops duplicate ids, and updateSelectedCarsJson
     * writes it out sorted.
     */
    private final Set<String> selectedCarIds = new LinkedHashSet<>();
    /**
     * True while refreshCarGrid rebuilds the grid's selection. The grid's selection listener then
     * returns early, so deselectAll and the re-selects it does are not taken as user edits to
     * selectedCarIds.
     */
    private boolean syncingCars;
    /**
     * True while code sets track, layout and event together. The track and layout listeners skip
     * their rebuilds, so they do not replace the event list or clear a value mid-update.
     */
    private boolean syncingSelectors;
    private final ComboBox<String> gameModeSelector = new ComboBox<>();
    private final ComboBox<String> serverTypeSelector = new ComboBox<>();
    private final ComboBox<String> weatherTypeSelector = new ComboBox<>();
    private final ComboBox<String> weatherBehaviourSelector = new ComboBox<>();
    private final ComboBox<String> initialGripSelector = new ComboBox<>();
    private final Span setupStatusLabel = new Span();
    private final TextField nameField = new TextField();
    private final TextArea descriptionField = new TextArea();
    private final Checkbox publicVisibleField = new Checkbox();
    private final ComboBox<Integer> maxPlayersField = new ComboBox<>();
    private final ComboBox<Integer> maxPlayersLimitField = new ComboBox<>();
    private final PasswordField driverPasswordField = new PasswordField();
    private final PasswordField spectatorPasswordField = new PasswordField();
    private final PasswordField adminPasswordField = new PasswordField();
    private final Span trackSlotInfo = new Span();
    private final Checkbox cycleEnabledField = new Checkbox();
    private final TextField entryListPathField = new TextField();
    private final TextField resultsPathField = new TextField();
    private final IntegerField practiceDurationField = new IntegerField();
    private final IntegerField qualifyDurationField = new IntegerField();
    private final IntegerField warmupDurationField = new IntegerField();
    private final IntegerField raceDurationField = new IntegerField();
    private final IntegerField raceLapsField = new IntegerField();
    private final Checkbox raceByLapsField = new Checkbox();
    private final TimePicker sessionStartTimeField = new TimePicker();
    private final IntegerField timeMultiplierIndexField = new IntegerField();
    private final IntegerField maxWaitToBoxField = new IntegerField();
    private final IntegerField overtimeWaitingNextSessionField = new IntegerField();
    private final IntegerField minWaitingForPlayersField = new IntegerField();
    private final IntegerField maxWaitingForPlayersField = new IntegerField();
    /**
     * The JSON text that holds the car selection. Each grid change overwrites it. If typed by
     * hand, fillProfile saves it as typed, and fillFields reads it back into selectedCarIds when
     * the profile is reloaded, for example after a save.
     */
    private final TextArea selectedCarsField = new TextArea();
    private final TextArea excludedCarsField = new TextArea();
    private final TextField imagePathField = new TextField();
    private final TextArea infoTextField = new TextArea();
    /**
     * The profile whose values the form shows. A blank AceServerProfile created as a fallback has
     * a null id, and overwrite, duplicate, delete and activate all refuse to act on it.
     */
    private AceServerProfile currentProfile;
    /**
     * Mutes setupSelector's value listener while items or value are set by code. Without it,
     * selectCurrentSetup would fire loadProfile, re-reading the profile and showing a "loaded"
     * notification after every save.
     */
    private boolean syncingSetups;

    /**
     * Spring-style constructor injection of the services. Catalog lists are copied into fields
     * here because configureFields and the filters read them right away.
     */
    public ServerProfilesView(AceServerProfileService profileService,
                              AceServerInstanceService instanceService,
                              AceServerContentService contentService,
                              AdminAuthService adminAuthService,
                              LocalizationService i18n) {
        this.profileService = profileService;
        this.instanceService = instanceService;
        this.contentService = contentService;
        this.adminAuthService = adminAuthService;
        this.i18n = i18n;
        this.trackEvents = contentService.getTrackEvents();
        this.cars = contentService.getCars();

        setSizeFull();
        setPadding(true);
        setSpacing(true);

        // Must run before loadCurrentProfile, so the item lists, label generators, limits and
        // listeners exist before fillFields writes values into the widgets.
        configureFields();
        // Loads before buildForm, so the form is added to the page already filled. The buttons
        // below only act on currentProfile when clicked.
        loadCurrentProfile();

        Button saveButton = new Button(i18n.text("common.save"), event -> saveProfile());
        saveButton.addThemeName("primary");

        Button activateButton = new Button(i18n.text("serverProfile.activateOnServer"), event -> activateCurrentProfile());
        activateButton.addThemeName("primary");

        Button duplicateButton = new Button(i18n.text("serverProfile.duplicateSetup"), event -> duplicateCurrentProfile());

        Button deleteButton = new Button(i18n.text("serverProfile.deleteSetup"), event -> confirmDeleteCurrentProfile());
        deleteButton.addThemeName("error");

        Button resetButton = new Button(i18n.text("serverProfile.defaultSettings"), event -> resetDefaultProfile());
        resetButton.addThemeName("error");

        // The setup and server selectors take the spare width. The action buttons keep their
        // natural size and align to the bottom edge of the labelled combo boxes.
        HorizontalLayout setupSelection = new HorizontalLayout(setupSelector, targetServerSelector, activateButton, duplicateButton, deleteButton);
        setupSelection.addClassName("server-setup-selection");
        setupSelection.setDefaultVerticalComponentAlignment(Alignment.END);
        setupSelection.setWidthFull();
        setupSelection.setFlexGrow(1, setupSelector);
        setupSelection.setFlexGrow(1, targetServerSelector);

        HorizontalLayout actions = new HorizontalLayout(saveButton, resetButton);
        actions.addClassName("server-setup-actions");
        actions.setDefaultVerticalComponentAlignment(Alignment.END);
        actions.setWidthFull();

        add(
                new H2(i18n.text("serverProfile.title")),
                setupStatusLabel,
                setupSelection,
                actions,
                buildForm()
        );
        // Runs last because it reads nameField, which loadCurrentProfile has just filled.
        updateSetupStatus();
    }

    @Override
    public AdminAuthService getAdminAuthService() {
        return adminAuthService;
    }

    private void configureFields() {
        localizeFieldLabels();

        setupSelector.setWidthFull();
        // The intersection cast with Serializable makes the lambda serializable, as Vaadin
        // components may be serialized with the session. The same pattern is used for every
        // listener and provider below. Profiles without a name get a translated placeholder.
        setupSelector.setItemLabelGenerator((ItemLabelGenerator<AceServerProfile> & Serializable) profile -> profile.getName() == null
                ? i18n.text("serverProfile.unnamed")
                : profile.getName());
        setupSelector.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<ComboBox<AceServerProfile>, AceServerProfile>> & Serializable) event -> {
            // Ignores programmatic changes (flag set) and clearing (null value). Only a user's
            // pick reloads a profile.
            if (!syncingSetups && event.getValue() != null) {
                loadProfile(event.getValue());
            }
        });
        targetServerSelector.setWidthFull();
        targetServerSelector.setMinWidth("360px");
        // Labels each server with its name and the name of its current setup, for example "Main
        // (Sprint)".
        targetServerSelector.setItemLabelGenerator((ItemLabelGenerator<AceServerInstance> & Serializable) instance -> serverInstanceLabel(instance));
        // Sets a first list of servers without choosing one. refreshTargetServerSelector, called
        // while loading, reloads this list and picks a default.
        targetServerSelector.setItems(instanceService.findAllInstances());
        // Track names are taken from the event catalog, deduplicated and sorted. A track with
        // several layouts or events appears once.
        trackSelector.setItems(trackEvents.stream().map(AceServerContentService.TrackEventDefinition::track).distinct().sorted().toList());
        // A user's track change rebuilds the layout list, then passes a null layout to
        // refreshEventOptions, so every event of the new track is offered until a layout is
        // chosen.
        trackSelector.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<ComboBox<String>, String>> & Serializable) event -> {
            if (syncingSelectors) {
                return;
            }
            refreshLayoutOptions(event.getValue());
            refreshEventOptions(event.getValue(), null);
            updateTrackSlotInfo();
        });
        // A user's layout change narrows the event list to the chosen track and layout, and
        // refreshes the player options for whatever event is still selected.
        layoutSelector.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<ComboBox<String>, String>> & Serializable) event -> {
            if (!syncingSelectors) {
                refreshEventOptions(trackSelector.getValue(), event.getValue());
                updateTrackSlotInfo();
            }
        });
        eventSelector.setItemLabelGenerator(AceServerContentService.TrackEventDefinition::label);
        // Picking an event forces track and layout to match it. The flag keeps the track and
        // layout listeners from rebuilding the event list in the middle of this event's own
        // change. Clearing the event (null) changes nothing else.
        eventSelector.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<ComboBox<AceServerContentService.TrackEventDefinition>, AceServerContentService.TrackEventDefinition>> & Serializable) event -> {
            AceServerContentService.TrackEventDefinition trackEvent = event.getValue();
            if (trackEvent != null) {
                syncingSelectors = true;
                try {
                    trackSelector.setValue(trackEvent.track());
                    refreshLayoutOptions(trackEvent.track());
                    layoutSelector.setValue(trackEvent.layout());
                    // May switch the game mode to match the event's name. Other fields are left
                    // alone.
                    syncGameModeWithEvent(trackEvent);
                } finally {
                    syncingSelectors = false;
                }
                // Runs after the flag is reset. It lowers player counts above the event's pit slot
                // count, and updateTrackSlotInfo then rebuilds the 1..N option lists for both
                // player fields.
                clampPlayersToTrackSlot(trackEvent);
                updateTrackSlotInfo();
            }
        });
        configureCarSelection();

        // Option values are raw keys from the content service. i18n.value turns each key into
        // display text, while the key itself is what gets stored in the profile.
        gameModeSelector.setItems(contentService.getGameModes());
        serverTypeSelector.setItems(contentService.getServerTypes());
        weatherTypeSelector.setItems(contentService.getWeatherTypes());
        weatherBehaviourSelector.setItems(contentService.getWeatherBehaviours());
        initialGripSelector.setItems(contentService.getInitialGrips());
        List.of(gameModeSelector, serverTypeSelector, weatherTypeSelector, weatherBehaviourSelector, initialGripSelector)
                .forEach(comboBox -> comboBox.setItemLabelGenerator(i18n::value));

        // Applies width, a wider dropdown and no custom values to each selector, so only catalog
        // entries can be chosen.
        List.of(trackSelector, layoutSelector, eventSelector, gameModeSelector, serverTypeSelector,
                weatherTypeSelector, weatherBehaviourSelector, initialGripSelector)
                .forEach(this::configureComboBox);

        List.of(nameField, entryListPathField, resultsPathField, imagePathField, driverPasswordField, spectatorPasswordField, adminPasswordField)
                .forEach(field -> field.setWidthFull());
        List.of(descriptionField, selectedCarsField, excludedCarsField, infoTextField).forEach(field -> {
            field.setWidthFull();
            field.setMinHeight("90px");
        });
        // The player-count boxes get the same combo box setup. Their items are set later by
        // setPlayerOptions.
        List.of(maxPlayersField, maxPlayersLimitField).forEach(this::configureComboBox);
        sessionStartTimeField.setWidthFull();
        // The time picker offers times in 5-minute steps.
        sessionStartTimeField.setStep(Duration.ofMinutes(5));
        List.of(practiceDurationField, qualifyDurationField, warmupDurationField, raceDurationField,
                raceLapsField, timeMultiplierIndexField, maxWaitToBoxField, overtimeWaitingNextSessionField,
                minWaitingForPlayersField, maxWaitingForPlayersField)
                .forEach(field -> field.setWidthFull());
        // Waiting and box-time fields take no negative numbers in the UI.
        List.of(maxWaitToBoxField, overtimeWaitingNextSessionField, minWaitingForPlayersField, maxWaitingForPlayersField).forEach(field -> {
            field.setMin(0);
            field.setStepButtonsVisible(true);
        });
        // At least one lap can be entered.
        raceLapsField.setMin(1);
        raceLapsField.setStepButtonsVisible(true);
        // The index is limited to 0 through 7 in the field.
        timeMultiplierIndexField.setMin(0);
        timeMultiplierIndexField.setMax(7);
        timeMultiplierIndexField.setStepButtonsVisible(true);
        // Toggling lap mode enables or disables the lap count field right away.
        raceByLapsField.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Checkbox, Boolean>> & Serializable) event -> updateRaceLapMode());

        practiceDurationField.setHelperText(i18n.text("serverProfile.practiceDurationHelper"));
        qualifyDurationField.setHelperText(i18n.text("serverProfile.qualifyDurationHelper"));
        warmupDurationField.setHelperText(i18n.text("serverProfile.warmupDurationHelper"));
        raceDurationField.setHelperText(i18n.text("serverProfile.raceDurationHelper"));
        raceByLapsField.setTooltipText(i18n.text("serverProfile.raceByLapsHelper"));
        maxPlayersField.setHelperText(i18n.text("serverProfile.maxPlayersHelper"));
        maxPlayersLimitField.setHelperText(i18n.text("serverProfile.maxPlayersLimitHelper"));
        entryListPathField.setHelperText(i18n.text("serverProfile.entryListHelper"));
        entryListPathField.setTooltipText(i18n.text("serverProfile.entryListTooltip"));
        resultsPathField.setHelperText(i18n.text("serverProfile.resultsPathHelper"));
        resultsPathField.setTooltipText(i18n.text("serverProfile.resultsPathTooltip"));
        imagePathField.setHelperText(i18n.text("serverProfile.imagePathHelper"));
        imagePathField.setTooltipText(i18n.text("serverProfile.imagePathTooltip"));
        infoTextField.setHelperText(i18n.text("serverProfile.infoTextHelper"));
        infoTextField.setTooltipText(i18n.text("serverProfile.infoTextTooltip"));
        sessionStartTimeField.setHelperText(i18n.text("serverProfile.sessionStartTimeHelper"));
        timeMultiplierIndexField.setHelperText(i18n.text("serverProfile.timeMultiplierHelper"));
        maxWaitToBoxField.setHelperText(i18n.text("serverProfile.maxWaitToBoxHelper"));
        maxWaitToBoxField.setTooltipText(i18n.text("serverProfile.maxWaitToBoxTooltip"));
        overtimeWaitingNextSessionField.setHelperText(i18n.text("serverProfile.overtimeNextSessionHelper"));
        overtimeWaitingNextSessionField.setTooltipText(i18n.text("serverProfile.overtimeNextSessionTooltip"));
        minWaitingForPlayersField.setHelperText(i18n.text("serverProfile.minWaitingPlayersHelper"));
        minWaitingForPlayersField.setTooltipText(i18n.text("serverProfile.minWaitingPlayersTooltip"));
        maxWaitingForPlayersField.setHelperText(i18n.text("serverProfile.maxWaitingPlayersHelper"));
        maxWaitingForPlayersField.setTooltipText(i18n.text("serverProfile.maxWaitingPlayersTooltip"));
        trackSlotInfo.addClassName("setup-status-label");
        // Sets the lap field state once before any profile is loaded. fillFields repeats it after
        // setting the checkbox.
        updateRaceLapMode();
    }

    /**
     * Sets every visible label from translation keys. Keys under "common." and other prefixes are
     * shared with other parts of the app.
     */
    private void localizeFieldLabels() {
        setupSelector.setLabel(i18n.text("serverProfile.savedSetup"));
        trackSelector.setLabel(i18n.text("common.track"));
        layoutSelector.setLabel(i18n.text("results.layout"));
        eventSelector.setLabel(i18n.text("common.event"));

        carSearchField.setLabel(i18n.text("serverProfile.carSearch"));
        carUsageFilter.setLabel(i18n.text("serverProfile.category"));
        carAgeFilter.setLabel(i18n.text("serverProfile.generation"));
        carDriveFilter.setLabel(i18n.text("serverProfile.drive"));
        performanceMinField.setLabel(i18n.text("serverProfile.piFrom"));
        performanceMaxField.setLabel(i18n.text("serverProfile.piTo"));
        selectedOnlyField.setLabel(i18n.text("serverProfile.selectedOnly"));

        gameModeSelector.setLabel(i18n.text("common.mode"));
        serverTypeSelector.setLabel(i18n.text("serverProfile.serverType"));
        weatherTypeSelector.setLabel(i18n.text("common.weather"));
        weatherBehaviourSelector.setLabel(i18n.text("serverProfile.weatherBehaviour"));
        initialGripSelector.setLabel(i18n.text("dashboard.grip"));

        nameField.setLabel(i18n.text("common.name"));
        descriptionField.setLabel(i18n.text("serverProfile.description"));
        publicVisibleField.setLabel(i18n.text("serverProfile.publicVisible"));
        targetServerSelector.setLabel(i18n.text("serverProfile.targetServer"));
        maxPlayersField.setLabel(i18n.text("serverProfile.maxPlayers"));
        maxPlayersLimitField.setLabel(i18n.text("serverProfile.maxPlayersLimit"));
        driverPasswordField.setLabel(i18n.text("serverProfile.driverPassword"));
        spectatorPasswordField.setLabel(i18n.text("serverProfile.spectatorPassword"));
        adminPasswordField.setLabel(i18n.text("serverProfile.adminPassword"));

        cycleEnabledField.setLabel(i18n.text("serverProfile.cycleSessions"));
        entryListPathField.setLabel(i18n.text("serverProfile.entryListPath"));
        resultsPathField.setLabel(i18n.text("serverProfile.resultsPath"));
        practiceDurationField.setLabel(i18n.text("serverProfile.practiceDuration"));
        qualifyDurationField.setLabel(i18n.text("serverProfile.qualifyDuration"));
        warmupDurationField.setLabel(i18n.text("serverProfile.warmupDuration"));
        raceDurationField.setLabel(i18n.text("serverProfile.raceDuration"));
        raceLapsField.setLabel(i18n.text("serverProfile.raceLaps"));
        raceByLapsField.setLabel(i18n.text("serverProfile.raceByLaps"));
        sessionStartTimeField.setLabel(i18n.text("serverProfile.sessionStartTime"));
        timeMultiplierIndexField.setLabel(i18n.text("serverProfile.timeMultiplierIndex"));
        maxWaitToBoxField.setLabel(i18n.text("serverProfile.maxWaitToBox"));
        overtimeWaitingNextSessionField.setLabel(i18n.text("serverProfile.overtimeNextSession"));
        minWaitingForPlayersField.setLabel(i18n.text("serverProfile.minWaitingPlayers"));
        maxWaitingForPlayersField.setLabel(i18n.text("serverProfile.maxWaitingPlayers"));

        selectedCarsField.setLabel(i18n.text("serverProfile.selectedCarsJson"));
        excludedCarsField.setLabel(i18n.text("serverProfile.excludedCarsJson"));
        imagePathField.setLabel(i18n.text("serverProfile.imagePath"));
        infoTextField.setLabel(i18n.text("serverProfile.infoText"));
    }

    /**
     * Builds the form in section order: basics, track, access, sessions, weather, media, then the
     * car picker. Each section wraps already configured field instances, so no values are set
     * here.
     */
    private VerticalLayout buildForm() {
        // A relative link to the page routed at "server-setup-help".
        Anchor helpLink = new Anchor("server-setup-help", i18n.text("serverProfile.openHelp"));
        helpLink.addClassName("setup-help-link");

        VerticalLayout form = new VerticalLayout(
                helpLink,
                setupSection("serverProfile.sectionBasics",
                        nameField,
                        setupRow(publicVisibleField),
                        descriptionField),
                setupSection("serverProfile.sectionTrack",
                        setupRow(trackSelector, layoutSelector, eventSelector),
                        setupRow(gameModeSelector, serverTypeSelector),
                        trackSlotInfo,
                        setupRow(maxPlayersField, maxPlayersLimitField, cycleEnabledField)),
                setupSection("serverProfile.sectionAccess",
                        setupRow(driverPasswordField, spectatorPasswordField, adminPasswordField),
                        setupRow(entryListPathField, resultsPathField)),
                setupSection("serverProfile.sectionSessions",
                        setupRow(practiceDurationField, qualifyDurationField, warmupDurationField),
                        setupRow(raceDurationField, raceLapsControl(), sessionStartTimeField, timeMultiplierIndexField),
                        setupRow(maxWaitToBoxField, overtimeWaitingNextSessionField,
                                minWaitingForPlayersField, maxWaitingForPlayersField)),
                setupSection("serverProfile.sectionWeather",
                        setupRow(weatherTypeSelector, weatherBehaviourSelector, initialGripSelector)),
                setupSection("serverProfile.sectionMedia",
                        imagePathField, infoTextField),
                buildCarSelectionLayout()
        );
        form.setPadding(false);
        form.setWidthFull();
        form.addClassName("server-setup-form");
        return form;
    }

    /**
     * Creates a titled, unpadded block. titleKey is translated here, so callers pass keys, not
     * text.
     */
    private VerticalLayout setupSection(String titleKey, com.vaadin.flow.component.Component... components) {
        H3 title = new H3(i18n.text(titleKey));
        title.addClassName("server-setup-section-title");
        VerticalLayout section = new VerticalLayout(title);
        section.add(components);
        section.setPadding(false);
        section.setWidthFull();
        section.addClassName("server-setup-section");
        return section;
    }

    /**
     * Puts components side by side and aligns them on the bottom edge, so checkboxes line up with
     * labelled inputs in the same row.
     */
    private HorizontalLayout setupRow(com.vaadin.flow.component.Component... components) {
        HorizontalLayout row = new HorizontalLayout(components);
        row.setDefaultVerticalComponentAlignment(Alignment.END);
        row.setWidthFull();
        row.addClassName("server-setup-row");
        return row;
    }

    /**
     * The lap count field grows and the "race by laps" checkbox sits at its right. The wrapper
     * lets this pair fill a single cell of the sessions row.
     */
    private VerticalLayout raceLapsControl() {
        HorizontalLayout row = new HorizontalLayout(raceLapsField, raceByLapsField);
        row.setDefaultVerticalComponentAlignment(Alignment.END);
        row.setWidthFull();
        row.setFlexGrow(1, raceLapsField);
        row.addClassName("server-setup-laps-row");
        VerticalLayout wrapper = new VerticalLayout(row);
        wrapper.setPadding(false);
        wrapper.setSpacing(false);
        wrapper.setWidthFull();
        wrapper.addClassName("server-setup-laps-control");
        return wrapper;
    }

    /**
     * A null checkbox value counts as "not by laps". The lap count is then disabled, but its value
     * is kept and fillProfile still saves it.
     */
    private void updateRaceLapMode() {
        boolean raceByLaps = Boolean.TRUE.equals(raceByLapsField.getValue());
        raceLapsField.setEnabled(raceByLaps);
        raceLapsField.setHelperText(i18n.text(raceByLaps ? "serverProfile.raceLapsHelper" : "serverProfile.raceLapsDisabledHelper"));
    }

    /**
     * Every filter change, whether search text, the three category boxes, PI bounds or "selected
     * only", ends in refreshCarGrid, which rebuilds the grid from filteredCars.
     */
    private void configureCarSelection() {
        carSearchField.setWidthFull();
        carSearchField.setPlaceholder(i18n.text("serverProfile.carSearchPlaceholder"));
        carSearchField.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<TextField, String>> & Serializable) event -> refreshCarGrid());

        // "ALL" is the no-filter value that filteredCars checks for. The other keys match what
        // usageKey, ageKey and driveKey return.
        carUsageFilter.setItems("ALL", "CAR_USAGE_ROAD", "CAR_USAGE_RACE", "CAR_USAGE_TRACK");
        carAgeFilter.setItems("ALL", "CAR_AGE_MODERN", "CAR_AGE_VINTAGE", "CAR_AGE_YOUNGTIMER");
        carDriveFilter.setItems("ALL", "CAR_DRIVE_ICE", "CAR_DRIVE_EV", "CAR_DRIVE_HYBRID");
        List.of(carUsageFilter, carAgeFilter, carDriveFilter).forEach(filter -> {
            filter.setItemLabelGenerator(i18n::value);
            // The default is set before the listener is added, so these three calls do not each
            // trigger a grid refresh during setup.
            filter.setValue("ALL");
            filter.setWidthFull();
            filter.setAllowCustomValue(false);
            filter.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<ComboBox<String>, String>> & Serializable) event -> refreshCarGrid());
        });

        performanceMinField.setWidthFull();
        performanceMinField.setMin(0);
        performanceMinField.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<IntegerField, Integer>> & Serializable) event -> refreshCarGrid());
        performanceMaxField.setWidthFull();
        performanceMaxField.setMin(0);
        performanceMaxField.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<IntegerField, Integer>> & Serializable) event -> refreshCarGrid());
        selectedOnlyField.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Checkbox, Boolean>> & Serializable) event -> refreshCarGrid());

        // Multi-select gives a checkbox per row. The listener below turns grid selection into
        // changes to selectedCarIds.
        carGrid.setSelectionMode(Grid.SelectionMode.MULTI);
        carGrid.setWidthFull();
        carGrid.setHeight("420px");
        // The image column shows the image path as text, or a "no image" label.
        carGrid.addComponentColumn((ValueProvider<AceServerContentService.CarDefinition, com.vaadin.flow.component.Component> & Serializable) this::buildCarImage)
                .setHeader(i18n.text("serverProfile.image"))
                .setAutoWidth(true)
                .setFlexGrow(0);
        carGrid.addColumn(AceServerContentService.CarDefinition::displayName)
                .setHeader(i18n.text("common.car"))
                .setAutoWidth(true)
                .setFlexGrow(2);
        // PI is shown rounded to a whole number, while the PI filters and performanceClass use the
        // unrounded value.
        carGrid.addColumn((ValueProvider<AceServerContentService.CarDefinition, Long> & Serializable) car -> Math.round(car.performanceIndicator()))
                .setHeader("PI")
                .setAutoWidth(true)
                .setFlexGrow(0);
        carGrid.addColumn((ValueProvider<AceServerContentService.CarDefinition, String> & Serializable) this::performanceClass)
                .setHeader(i18n.text("serverProfile.performanceClass"))
                .setAutoWidth(true)
                .setFlexGrow(0);
        carGrid.addColumn((ValueProvider<AceServerContentService.CarDefinition, String> & Serializable) this::usageLabel)
                .setHeader(i18n.text("serverProfile.category"))
                .setAutoWidth(true);
        carGrid.addColumn((ValueProvider<AceServerContentService.CarDefinition, String> & Serializable) this::ageLabel)
                .setHeader(i18n.text("serverProfile.generation"))
                .setAutoWidth(true);
        carGrid.addColumn((ValueProvider<AceServerContentService.CarDefinition, String> & Serializable) this::driveLabel)
                .setHeader(i18n.text("serverProfile.drive"))
                .setAutoWidth(true);
        carGrid.addColumn(AceServerContentService.CarDefinition::id)
                .setHeader(i18n.text("serverProfile.internalId"))
                .setAutoWidth(true)
                .setFlexGrow(1);
        // The grid only holds filtered cars, so getAllSelectedItems only covers visible rows.
        // Removing every visible id and then adding the selected ones updates the visible part and
        // keeps hidden picks. Example: selected {a,b} and visible {b,c}; the user ticks c, so b
        // and c are removed and then re-added, giving {a,b,c}.
        carGrid.addSelectionListener((SelectionListener<Grid<AceServerContentService.CarDefinition>, AceServerContentService.CarDefinition> & Serializable) event -> {
            if (syncingCars) {
                return;
            }
            filteredCars().stream().map(AceServerContentService.CarDefinition::id).forEach(selectedCarIds::remove);
            event.getAllSelectedItems().stream().map(AceServerContentService.CarDefinition::id).forEach(selectedCarIds::add);
            updateSelectedCarsJson();
        });
        // Fills the grid once. At this point selectedCarIds is still empty, so no row is selected.
        refreshCarGrid();
    }

    private VerticalLayout buildCarSelectionLayout() {
        Button selectVisibleButton = new Button(i18n.text("serverProfile.selectFiltered"), event -> selectVisibleCars());
        Button selectRaceNoF1Button = new Button(i18n.text("serverProfile.selectRaceNoF1"), event -> selectRaceCarsWithoutFormula());

        Button deselectVisibleButton = new Button(i18n.text("serverProfile.deselectFiltered"), event -> deselectVisibleCars());

        // Replaces the selection with the whole catalog, ignoring the current filters.
        Button selectAllButton = new Button(i18n.text("serverProfile.selectAll"), event -> selectCars(this.cars));

        // An empty selection. updateCarSelectionInfo then reports that no explicit selection is
        // active.
        Button clearButton = new Button(i18n.text("serverProfile.clearSelection"), event -> selectCars(List.of()));
        clearButton.setTooltipText(i18n.text("serverProfile.clearSelectionTooltip"));

        HorizontalLayout filtersOne = new HorizontalLayout(carSearchField, carUsageFilter, carAgeFilter, carDriveFilter);
        filtersOne.setWidthFull();
        filtersOne.setDefaultVerticalComponentAlignment(Alignment.END);
        filtersOne.setFlexGrow(2, carSearchField);
        filtersOne.setFlexGrow(1, carUsageFilter, carAgeFilter, carDriveFilter);

        HorizontalLayout filtersTwo = new HorizontalLayout(
                performanceMinField,
                performanceMaxField,
                selectedOnlyField,
                selectVisibleButton,
                selectRaceNoF1Button,
                deselectVisibleButton,
                selectAllButton,
                clearButton
        );
        filtersTwo.setWidthFull();
        filtersTwo.setDefaultVerticalComponentAlignment(Alignment.END);

        VerticalLayout layout = new VerticalLayout(
                new H2(i18n.text("serverProfile.carsTitle")),
                carSelectionInfo,
                filtersOne,
                filtersTwo,
                carGrid
        );
        layout.setPadding(false);
        layout.setWidthFull();
        return layout;
    }

    /**
     * Uses the active profile, or else a new empty one whose null id makes selectCurrentSetup
     * clear the selector. Both selector lists are reloaded first, so the lookup runs on fresh
     * data.
     */
    private void loadCurrentProfile() {
        refreshSetupSelector();
        refreshTargetServerSelector();
        currentProfile = profileService.findActiveProfile().orElseGet(AceServerProfile::new);
        fillFields(currentProfile);
        selectCurrentSetup();
    }

    /**
     * setItems can reset the selector's value, and the flag stops that from reaching loadProfile.
     * The finally block resets the flag even if the service throws.
     */
    private void refreshSetupSelector() {
        syncingSetups = true;
        try {
            setupProfiles = profileService.findAllProfiles();
            setupSelector.setItems(setupProfiles);
        } finally {
            syncingSetups = false;
        }
    }

    /**
     * Reloads servers and keeps the chosen one if a server with the same id is still listed,
     * comparing ids rather than the objects. Otherwise it picks the first server, or clears the
     * box when there are none.
     */
    private void refreshTargetServerSelector() {
        List<AceServerInstance> instances = instanceService.findAllInstances();
        targetServerSelector.setItems(instances);
        AceServerInstance selected = targetServerSelector.getValue();
        if (selected != null && instances.stream().anyMatch(instance -> instance.getId().equals(selected.getId()))) {
            return;
        }
        if (!instances.isEmpty()) {
            targetServerSelector.setValue(instances.get(0));
        } else {
            targetServerSelector.clear();
        }
    }

    /**
     * An unsaved profile (null id) clears the selector. Otherwise the entry with the matching id
     * is selected with listeners muted, so the form is not reloaded a second time.
     */
    private void selectCurrentSetup() {
        if (currentProfile == null || currentProfile.getId() == null) {
            setupSelector.clear();
            return;
        }
        syncingSetups = true;
        try {
            setupProfiles.stream()
                    .filter(profile -> currentProfile.getId().equals(profile.getId()))
                    .findFirst()
                    .ifPresent(setupSelector::setValue);
        } finally {
            syncingSetups = false;
        }
    }

    /**
     * Re-reads the picked profile by id so the form shows stored values. If the lookup finds
     * nothing, it uses the object from the selector.
     */
    private void loadProfile(AceServerProfile profile) {
        if (profile == null || profile.getId() == null) {
            return;
        }
        currentProfile = profileService.findById(profile.getId()).orElse(profile);
        fillFields(currentProfile);
        updateSetupStatus();
        Notification.show(i18n.text("serverProfile.loaded", value(currentProfile.getName())), 2500, Notification.Position.BOTTOM_END);
    }

    /**
     * Needs both a saved profile and a server with an id. Either missing gives a notification and
     * no service call.
     */
    private void activateCurrentProfile() {
        if (currentProfile == null || currentProfile.getId() == null) {
            Notification.show(i18n.text("serverProfile.noSavedSelected"), 2500, Notification.Position.BOTTOM_END);
            return;
        }
        AceServerInstance targetServer = targetServerSelector.getValue();
        if (targetServer == null || targetServer.getId() == null) {
            Notification.show(i18n.text("serverProfile.noServerSelected"), 2500, Notification.Position.BOTTOM_END);
            return;
        }
        instanceService.activateProfile(targetServer.getId(), currentProfile.getId());
        // Reloads servers so the label of the chosen server can show its new setup name.
        refreshTargetServerSelector();
        updateSetupStatus();
        Notification.show(i18n.text("serverProfile.activatedOnServer", value(currentProfile.getName()), serverInstanceLabel(targetServer)),
                2500, Notification.Position.BOTTOM_END);
    }

    /**
     * Copies a profile into the widgets. Order matters: updateRaceLapMode follows the checkbox,
     * syncSelectors picks the event before updateTrackSlotInfo builds the player options from its
     * pit slots, and only then are the player values set. Example: maxPlayers 40 with an event
     * that has 30 pit slots gives options 1..30 and a value of 30.
     */
    private void fillFields(AceServerProfile profile) {
        nameField.setValue(value(profile.getName()));
        descriptionField.setValue(value(profile.getDescription()));
        publicVisibleField.setValue(profile.isPublicVisible());
        driverPasswordField.setValue(value(profile.getDriverPassword()));
        spectatorPasswordField.setValue(value(profile.getSpectatorPassword()));
        adminPasswordField.setValue(value(profile.getAdminPassword()));
        // Only an explicit false turns cycling off. A null stored value shows as enabled.
        cycleEnabledField.setValue(!Boolean.FALSE.equals(profile.getCycleEnabled()));
        entryListPathField.setValue(value(profile.getEntryListPath()));
        resultsPathField.setValue(value(profile.getResultsPath()));
        // Stored seconds become whole minutes, for example 1800 becomes 30. Null stays null,
        // leaving the field empty.
        practiceDurationField.setValue(secondsToMinutes(profile.getPracticeDuration()));
        qualifyDurationField.setValue(secondsToMinutes(profile.getQualifyDuration()));
        warmupDurationField.setValue(secondsToMinutes(profile.getWarmupDuration()));
        raceDurationField.setValue(secondsToMinutes(profile.getRaceDuration()));
        raceLapsField.setValue(profile.getRaceLaps());
        raceByLapsField.setValue(Boolean.TRUE.equals(profile.getRaceByLaps()));
        updateRaceLapMode();
        // Builds the time from the stored hour and minute, with 16:00 as the fallback.
        sessionStartTimeField.setValue(sessionStartTime(profile));
        timeMultiplierIndexField.setValue(profile.getTimeMultiplierIndex());
        maxWaitToBoxField.setValue(profile.getMaxWaitToBox());
        overtimeWaitingNextSessionField.setValue(profile.getOvertimeWaitingNextSession());
        minWaitingForPlayersField.setValue(profile.getMinWaitingForPlayers());
        maxWaitingForPlayersField.setValue(profile.getMaxWaitingForPlayers());
        selectedCarsField.setValue(value(profile.getSelectedCarsJson()));
        excludedCarsField.setValue(value(profile.getExcludedCarsJson()));
        imagePathField.setValue(value(profile.getImagePath()));
        infoTextField.setValue(value(profile.getInfoText()));
        // Also reloads the car selection from the profile's selected-cars JSON, replacing
        // selectedCarIds.
        syncSelectors(profile);
        updateTrackSlotInfo();
        // A null or non-positive stored count becomes 1. A count above the event's limit becomes
        // the limit.
        setComboValue(maxPlayersField, clampToAvailablePlayerOption(profile.getMaxPlayers()));
        setComboValue(maxPlayersLimitField, clampToAvailablePlayerOption(profile.getMaxPlayersLimit()));
    }

    /**
     * Makes sure a profile object exists. The dialog's overwrite button then stays disabled for
     * it, as long as it has no id.
     */
    private void saveProfile() {
        if (currentProfile == null) {
            currentProfile = new AceServerProfile();
        }
        openSaveDialog(value(nameField.getValue()));
    }

    /**
     * Offers overwriting the current saved profile or saving under a new name. The dialog is
     * closed only when the chosen action reports success.
     */
    private void openSaveDialog(String suggestedName) {
        Dialog dialog = new Dialog();
        dialog.addClassName("profile-dialog");
        dialog.setHeaderTitle(i18n.text("serverProfile.saveDialog.title"));

        Span question = new Span(i18n.text("serverProfile.saveDialog.question"));
        question.addClassName("profile-dialog-text");

        TextField newNameField = new TextField(i18n.text("serverProfile.saveDialog.newName"));
        newNameField.setWidthFull();
        // A blank suggestion falls back to the current name field.
        newNameField.setValue(value(suggestedName).isBlank() ? value(nameField.getValue()) : value(suggestedName));

        Button overwriteButton = new Button(i18n.text("serverProfile.saveDialog.overwrite"), event -> {
            overwriteCurrentProfile();
            dialog.close();
        });
        overwriteButton.addThemeName("primary");
        // Overwrite is only possible for a profile that already has an id.
        overwriteButton.setEnabled(currentProfile != null && currentProfile.getId() != null);

        Button saveAsNewButton = new Button(i18n.text("serverProfile.saveDialog.new"), event -> {
            // saveAsNewProfile returns false when the name is blank or a name clash dialog has
            // opened. The dialog then stays open, and the clash dialog closes it itself.
            if (saveAsNewProfile(newNameField.getValue(), dialog)) {
                dialog.close();
            }
        });
        Button cancelButton = new Button(i18n.text("common.cancel"), event -> dialog.close());

        HorizontalLayout actions = new HorizontalLayout(overwriteButton, saveAsNewButton, cancelButton);
        actions.addClassName("profile-dialog-actions");
        actions.setDefaultVerticalComponentAlignment(Alignment.END);

        VerticalLayout content = new VerticalLayout(question, newNameField, actions);
        content.addClassName("profile-dialog-content");
        content.setPadding(false);
        content.setWidth("520px");
        dialog.add(content);
        dialog.open();
    }

    /**
     * Writes the form into currentProfile and saves it. The saved instance the service returns
     * replaces currentProfile. A RuntimeException from saving gives a notification and the form
     * keeps its values.
     */
    private void overwriteCurrentProfile() {
        if (currentProfile == null || currentProfile.getId() == null) {
            Notification.show(i18n.text("serverProfile.noSavedSelected"), 2500, Notification.Position.BOTTOM_END);
            return;
        }
        fillProfile(currentProfile);
        try {
            currentProfile = profileService.saveCurrent(currentProfile);
            afterProfileSaved(i18n.text("serverProfile.overwritten"));
        } catch (RuntimeException ex) {
            Notification.show(i18n.text("serverProfile.overwriteFailed"), 4000, Notification.Position.BOTTOM_END);
        }
    }

    /**
     * Looks the name up first. If it belongs to the current profile, this becomes an overwrite. If
     * another profile has it, the user is asked through a second dialog and false keeps this
     * dialog open. Otherwise a new profile is filled from the form and saved.
     */
    private boolean saveAsNewProfile(String setupName, Dialog sourceDialog) {
        String name = value(setupName);
        if (name.isBlank()) {
            Notification.show(i18n.text("serverProfile.nameRequired"), 3000, Notification.Position.BOTTOM_END);
            return false;
        }
        AceServerProfile existingProfile = profileService.findByName(name).orElse(null);
        if (existingProfile != null) {
            if (currentProfile != null && currentProfile.getId() != null && currentProfile.getId().equals(existingProfile.getId())) {
                overwriteCurrentProfile();
                return true;
            }
            openOverwriteExistingNameDialog(existingProfile, name, sourceDialog);
            return false;
        }
        AceServerProfile newProfile = new AceServerProfile();
        fillProfile(newProfile);
        // Set after fillProfile, because fillProfile writes nameField's value and the dialog's
        // name has to win.
        newProfile.setName(name);
        currentProfile = profileService.saveCurrent(newProfile);
        afterProfileSaved(i18n.text("serverProfile.savedNew"));
        return true;
    }

    /**
     * The list is refreshed before selectCurrentSetup so the new id can be found. fillFields then
     * reloads the form from the saved profile, for example minutes that round-trip through
     * seconds.
     */
    private void afterProfileSaved(String message) {
        refreshSetupSelector();
        fillFields(currentProfile);
        selectCurrentSetup();
        updateSetupStatus();
        Notification.show(message, 2500, Notification.Position.BOTTOM_END);
    }

    /**
     * "Yes" overwrites the other profile that owns the name and closes both dialogs. "No" closes
     * both and reopens the save dialog with the attempted name filled in, so it can be changed.
     */
    private void openOverwriteExistingNameDialog(AceServerProfile existingProfile, String attemptedName, Dialog sourceDialog) {
        Dialog confirmDialog = new Dialog();
        confirmDialog.addClassName("profile-dialog");
        confirmDialog.setHeaderTitle(i18n.text("serverProfile.nameExistsDialog.title"));

        Span question = new Span(i18n.text("serverProfile.nameExistsDialog.question", attemptedName));
        question.addClassName("profile-dialog-text");

        Button overwriteButton = new Button(i18n.text("common.yes"), event -> {
            overwriteExistingProfile(existingProfile, attemptedName);
            confirmDialog.close();
            sourceDialog.close();
        });
        overwriteButton.addThemeName("primary");

        Button newNameButton = new Button(i18n.text("common.no"), event -> {
            confirmDialog.close();
            sourceDialog.close();
            openSaveDialog(attemptedName);
        });

        HorizontalLayout actions = new HorizontalLayout(overwriteButton, newNameButton);
        actions.addClassName("profile-dialog-actions");
        actions.setDefaultVerticalComponentAlignment(Alignment.END);

        VerticalLayout content = new VerticalLayout(question, actions);
        content.addClassName("profile-dialog-content");
        content.setPadding(false);
        content.setWidth("480px");
        confirmDialog.add(content);
        confirmDialog.open();
    }

    /**
     * Re-reads the profile that owns the name, writes the form into it and saves. The form then
     * belongs to that profile, and the profile loaded before stays as it was stored.
     */
    private void overwriteExistingProfile(AceServerProfile existingProfile, String name) {
        AceServerProfile profileToOverwrite = profileService.findById(existingProfile.getId()).orElse(existingProfile);
        fillProfile(profileToOverwrite);
        profileToOverwrite.setName(name);
        currentProfile = profileService.saveCurrent(profileToOverwrite);
        afterProfileSaved(i18n.text("serverProfile.overwritten"));
    }

    /**
     * The service makes the copy from the stored profile by id, so unsaved form edits are not part
     * of it. The form then switches to the copy.
     */
    private void duplicateCurrentProfile() {
        if (currentProfile == null || currentProfile.getId() == null) {
            Notification.show(i18n.text("serverProfile.noSavedSelected"), 2500, Notification.Position.BOTTOM_END);
            return;
        }
        currentProfile = profileService.duplicateProfile(currentProfile.getId());
        refreshSetupSelector();
        fillFields(currentProfile);
        selectCurrentSetup();
        updateSetupStatus();
        Notification.show(i18n.text("serverProfile.duplicated", value(currentProfile.getName())), 2500, Notification.Position.BOTTOM_END);
    }

    /**
     * Asks before deleting. After deletion the form falls back to the active profile, or to a
     * blank one if there is none.
     */
    private void confirmDeleteCurrentProfile() {
        if (currentProfile == null || currentProfile.getId() == null) {
            Notification.show(i18n.text("serverProfile.noSavedSelected"), 2500, Notification.Position.BOTTOM_END);
            return;
        }
        Dialog dialog = new Dialog();
        dialog.addClassName("profile-dialog");
        dialog.setHeaderTitle(i18n.text("serverProfile.deleteDialog.title"));

        Span text = new Span(i18n.text("serverProfile.deleteDialog.question", value(currentProfile.getName())));
        text.addClassName("profile-dialog-text");

        Button deleteButton = new Button(i18n.text("common.delete"), event -> {
            // Reads currentProfile when the button is clicked, not when the dialog opened.
            Long deletedId = currentProfile.getId();
            profileService.deleteProfile(deletedId);
            refreshSetupSelector();
            // Reloaded after the list refresh, so selectCurrentSetup looks it up in the current
            // list.
            currentProfile = profileService.findActiveProfile().orElseGet(AceServerProfile::new);
            fillFields(currentProfile);
            selectCurrentSetup();
            updateSetupStatus();
            Notification.show(i18n.text("serverProfile.deleted"), 2500, Notification.Position.BOTTOM_END);
            dialog.close();
        });
        deleteButton.addThemeName("error");
        Button cancelButton = new Button(i18n.text("common.cancel"), event -> dialog.close());

        HorizontalLayout actions = new HorizontalLayout(deleteButton, cancelButton);
        actions.addClassName("profile-dialog-actions");
        VerticalLayout content = new VerticalLayout(text, actions);
        content.addClassName("profile-dialog-content");
        content.setPadding(false);
        content.setWidth("420px");
        dialog.add(content);
        dialog.open();
    }

    private void resetDefaultProfile() {
        // The service returns the default profile, and the form and selector are reloaded from it
        // like after a save.
        currentProfile = profileService.resetToDefaultProfile();
        refreshSetupSelector();
        fillFields(currentProfile);
        selectCurrentSetup();
        updateSetupStatus();
        Notification.show(i18n.text("serverProfile.defaultsLoaded"), 2500, Notification.Position.BOTTOM_END);
    }

    /**
     * The reverse of fillFields. A chosen event decides track, layout and event name; with no
     * event, the raw track and layout selector values are saved and the event name is empty.
     */
    private void fillProfile(AceServerProfile profile) {
        profile.setName(nameField.getValue());
        profile.setDescription(descriptionField.getValue());
        profile.setPublicVisible(publicVisibleField.getValue());
        AceServerContentService.TrackEventDefinition selectedEvent = eventSelector.getValue();
        profile.setTrack(selectedEvent == null ? trackSelector.getValue() : selectedEvent.track());
        profile.setLayout(selectedEvent == null ? layoutSelector.getValue() : selectedEvent.layout());
        // An empty event name tells syncSelectors to accept the first event for the stored track
        // and layout.
        profile.setEventName(selectedEvent == null ? "" : selectedEvent.eventName());
        profile.setGameMode(gameModeSelector.getValue());
        profile.setServerType(serverTypeSelector.getValue());
        profile.setMaxPlayers(maxPlayersField.getValue());
        profile.setMaxPlayersLimit(maxPlayersLimitField.getValue());
        profile.setDriverPassword(driverPasswordField.getValue());
        profile.setSpectatorPassword(spectatorPasswordField.getValue());
        profile.setAdminPassword(adminPasswordField.getValue());
        profile.setCycleEnabled(cycleEnabledField.getValue());
        profile.setEntryListPath(entryListPathField.getValue());
        profile.setResultsPath(resultsPathField.getValue());
        // Minutes go back to seconds, for example 30 becomes 1800, and negative minutes become 0.
        profile.setPracticeDuration(minutesToSeconds(practiceDurationField.getValue()));
        profile.setQualifyDuration(minutesToSeconds(qualifyDurationField.getValue()));
        profile.setWarmupDuration(minutesToSeconds(warmupDurationField.getValue()));
        profile.setRaceDuration(minutesToSeconds(raceDurationField.getValue()));
        profile.setRaceLaps(raceLapsField.getValue());
        profile.setRaceByLaps(raceByLapsField.getValue());
        // An empty time field is saved as 16:00, the same fallback sessionStartTime uses when
        // reading.
        java.time.LocalTime sessionStart = sessionStartTimeField.getValue() == null
                ? java.time.LocalTime.of(16, 0)
                : sessionStartTimeField.getValue();
        profile.setSessionStartHour(sessionStart.getHour());
        profile.setSessionStartMinute(sessionStart.getMinute());
        profile.setTimeMultiplierIndex(timeMultiplierIndexField.getValue());
        profile.setMaxWaitToBox(maxWaitToBoxField.getValue());
        profile.setOvertimeWaitingNextSession(overtimeWaitingNextSessionField.getValue());
        profile.setMinWaitingForPlayers(minWaitingForPlayersField.getValue());
        profile.setMaxWaitingForPlayers(maxWaitingForPlayersField.getValue());
        profile.setWeatherType(weatherTypeSelector.getValue());
        profile.setWeatherBehaviour(weatherBehaviourSelector.getValue());
        profile.setInitialGrip(initialGripSelector.getValue());
        profile.setSelectedCarsJson(selectedCarsField.getValue());
        profile.setExcludedCarsJson(excludedCarsField.getValue());
        profile.setImagePath(imagePathField.getValue());
        profile.setInfoText(infoTextField.getValue());
    }

    /**
     * Shows the name field's text at the time of the call, not the stored name. Edits typed since
     * the last load or save are shown only after the next call.
     */
    private void updateSetupStatus() {
        setupStatusLabel.setText(i18n.text("serverProfile.currentSetup", value(nameField.getValue())));
    }

    /**
     * Finds the first catalog event whose track and layout equal the profile's and whose name
     * matches. A blank stored name matches any event. With a match, all three selectors are set
     * from it. Otherwise the stored track and layout are set as they are and the event is cleared.
     */
    private void syncSelectors(AceServerProfile profile) {
        syncingSelectors = true;
        try {
            AceServerContentService.TrackEventDefinition selectedEvent = trackEvents.stream()
                    .filter(event -> event.track().equals(profile.getTrack()))
                    .filter(event -> event.layout().equals(profile.getLayout()))
                    .filter(event -> profile.getEventName() == null || profile.getEventName().isBlank() || event.eventName().equals(profile.getEventName()))
                    .findFirst()
                    .orElse(null);
            if (selectedEvent != null) {
                trackSelector.setValue(selectedEvent.track());
                refreshLayoutOptions(selectedEvent.track());
                layoutSelector.setValue(selectedEvent.layout());
                refreshEventOptions(selectedEvent.track(), selectedEvent.layout());
                eventSelector.setValue(selectedEvent);
            } else {
                setComboValue(trackSelector, profile.getTrack());
                refreshLayoutOptions(profile.getTrack());
                setComboValue(layoutSelector, profile.getLayout());
                refreshEventOptions(profile.getTrack(), profile.getLayout());
                eventSelector.clear();
            }
            setComboValue(gameModeSelector, profile.getGameMode());
            setComboValue(serverTypeSelector, profile.getServerType());
            setComboValue(weatherTypeSelector, profile.getWeatherType());
            setComboValue(weatherBehaviourSelector, profile.getWeatherBehaviour());
            setComboValue(initialGripSelector, profile.getInitialGrip());
        } finally {
            syncingSelectors = false;
        }
        // Runs after the flag is reset. Car syncing is guarded by syncingCars instead.
        syncCarSelector(profile.getSelectedCarsJson());
    }

    /**
     * A typed pass-through to setValue, used so every programmatic combo value goes through one
     * place.
     */
    private <T> void setComboValue(ComboBox<T> comboBox, T value) {
        comboBox.setValue(value);
    }

    /**
     * Matches on text inside the event name. "Time Attack" is checked first, so a name containing
     * both words gives practice mode. Names with neither word leave the mode unchanged.
     */
    private void syncGameModeWithEvent(AceServerContentService.TrackEventDefinition trackEvent) {
        if (trackEvent == null || trackEvent.eventName() == null) {
            return;
        }
        if (trackEvent.eventName().contains("Time Attack")) {
            gameModeSelector.setValue("GameModeType_PRACTICE");
        } else if (trackEvent.eventName().contains("Race")) {
            gameModeSelector.setValue("GameModeType_RACE_WEEKEND");
        }
    }

    /**
     * With an event that has a positive pit slot count, the player options become 1..that count.
     * Otherwise they become 1..64 and the label shows the "unknown" text.
     */
    private void updateTrackSlotInfo() {
        AceServerContentService.TrackEventDefinition selectedEvent = eventSelector.getValue();
        int maxPitSlot = selectedEvent == null ? 0 : selectedEvent.maxPitSlot();
        if (maxPitSlot > 0) {
            setPlayerOptions(maxPitSlot);
            trackSlotInfo.setText(i18n.text("serverProfile.maxPitSlots", String.valueOf(maxPitSlot)));
        } else {
            setPlayerOptions(64);
            trackSlotInfo.setText(i18n.text("serverProfile.maxPitSlotsUnknown"));
        }
    }

    /**
     * Current values are clamped before setItems and set again afterwards, so a change of list
     * keeps the closest valid value. Math.max keeps at least option 1. Example: with max 30,
     * values 40 and null become 30 and 1.
     */
    private void setPlayerOptions(int maxPlayers) {
        List<Integer> options = IntStream.rangeClosed(1, Math.max(1, maxPlayers)).boxed().toList();
        Integer selectedMaxPlayers = clampToOption(maxPlayersField.getValue(), options);
        Integer selectedMaxPlayersLimit = clampToOption(maxPlayersLimitField.getValue(), options);
        maxPlayersField.setItems(options);
        maxPlayersLimitField.setItems(options);
        setComboValue(maxPlayersField, selectedMaxPlayers);
        setComboValue(maxPlayersLimitField, selectedMaxPlayersLimit);
    }

    /**
     * Uses the same cap rule as updateTrackSlotInfo: the event's pit slot count when positive,
     * otherwise 64.
     */
    private Integer clampToAvailablePlayerOption(Integer value) {
        int maxPitSlot = eventSelector.getValue() == null ? 64 : eventSelector.getValue().maxPitSlot();
        int maxPlayers = maxPitSlot > 0 ? maxPitSlot : 64;
        return clampToOption(value, IntStream.rangeClosed(1, maxPlayers).boxed().toList());
    }

    /**
     * Empty options give null. A null or non-positive value gives the first option. A listed value
     * is kept, and any other value gives the last option. Since the callers' lists run 1..N, that
     * last case covers values above N, for example 70 with 1..64 gives 64.
     */
    private Integer clampToOption(Integer value, List<Integer> options) {
        if (options.isEmpty()) {
            return null;
        }
        if (value == null || value <= 0) {
            return options.get(0);
        }
        return options.contains(value) ? value : options.get(options.size() - 1);
    }

    /**
     * Only lowers values above the slot count and never raises them. Unknown or non-positive slot
     * counts change nothing.
     */
    private void clampPlayersToTrackSlot(AceServerContentService.TrackEventDefinition trackEvent) {
        int maxPitSlot = trackEvent == null ? 0 : trackEvent.maxPitSlot();
        if (maxPitSlot <= 0) {
            return;
        }
        if (maxPlayersField.getValue() != null && maxPlayersField.getValue() > maxPitSlot) {
            maxPlayersField.setValue(maxPitSlot);
        }
        if (maxPlayersLimitField.getValue() != null && maxPlayersLimitField.getValue() > maxPitSlot) {
            maxPlayersLimitField.setValue(maxPitSlot);
        }
    }

    /**
     * Rounds to the nearest minute with float division: 90 s gives 1.5, which rounds to 2, and 89
     * s gives 1. Negative results become 0.
     */
    private Integer secondsToMinutes(Integer seconds) {
        if (seconds == null) {
            return null;
        }
        return Math.max(0, Math.round(seconds / 60f));
    }

    /**
     * Negative minutes become 0 before multiplying, for example 25 gives 1500. Int multiplication
     * wraps for inputs above 35,791,394 minutes.
     */
    private Integer minutesToSeconds(Integer minutes) {
        if (minutes == null) {
            return null;
        }
        return Math.max(0, minutes) * 60;
    }

    /**
     * Each missing part takes its own default, so hour null with minute 30 gives 16:30. Any part
     * outside 0-23 or 0-59 resets the whole time to 16:00, for example hour 24.
     */
    private java.time.LocalTime sessionStartTime(AceServerProfile profile) {
        int hour = profile.getSessionStartHour() == null ? 16 : profile.getSessionStartHour();
        int minute = profile.getSessionStartMinute() == null ? 0 : profile.getSessionStartMinute();
        if (hour < 0 || hour > 23 || minute < 0 || minute > 59) {
            return java.time.LocalTime.of(16, 0);
        }
        return java.time.LocalTime.of(hour, minute);
    }

    /**
     * The dropdown overlay is 640px wide so long labels fit, and the box itself is at least 260px
     * wide.
     */
    private <T> void configureComboBox(ComboBox<T> comboBox) {
        comboBox.setWidthFull();
        comboBox.setOverlayWidth("640px");
        comboBox.setAllowCustomValue(false);
        comboBox.getStyle().set("min-width", "260px");
    }

    /**
     * A null track gives an empty list. The current layout is cleared if the new list no longer
     * offers it, which also covers the null case.
     */
    private void refreshLayoutOptions(String track) {
        List<String> layouts = trackEvents.stream()
                .filter(event -> track != null && event.track().equals(track))
                .map(AceServerContentService.TrackEventDefinition::layout)
                .distinct()
                .sorted()
                .toList();
        layoutSelector.setItems(layouts);
        if (!layouts.contains(layoutSelector.getValue())) {
            layoutSelector.clear();
        }
    }

    /**
     * A null or blank layout keeps every event of the track. The selected event is cleared when it
     * is not among the new items, by equals on the event definitions.
     */
    private void refreshEventOptions(String track, String layout) {
        List<AceServerContentService.TrackEventDefinition> events = trackEvents.stream()
                .filter(event -> track != null && event.track().equals(track))
                .filter(event -> layout == null || layout.isBlank() || event.layout().equals(layout))
                .toList();
        eventSelector.setItems(events);
        if (!events.contains(eventSelector.getValue())) {
            eventSelector.clear();
        }
    }

    /**
     * Replaces the selection with the ids parsed from the stored JSON, including ids not in the
     * catalog, then rewrites the text area from the set, sorted and without duplicates.
     */
    private void syncCarSelector(String selectedCarsJson) {
        selectedCarIds.clear();
        selectedCarIds.addAll(readJsonStringList(selectedCarsJson));
        refreshCarGrid();
        updateSelectedCarsJson();
    }

    /**
     * The grid is rebuilt and each filtered car whose id is in selectedCarIds is selected again.
     * syncingCars keeps these calls from editing the set through the selection listener.
     */
    private void refreshCarGrid() {
        List<AceServerContentService.CarDefinition> filteredCars = filteredCars();
        syncingCars = true;
        carGrid.setItems(filteredCars);
        carGrid.deselectAll();
        filteredCars.stream()
                .filter(car -> selectedCarIds.contains(car.id()))
                .forEach(carGrid::select);
        syncingCars = false;
        updateCarSelectionInfo();
    }

    /**
     * Every filter must pass. The search matches display name or id without regard to case, and PI
     * bounds are inclusive. A category box left empty (null) is not read as "ALL": its key
     * comparison fails, so no car passes that filter.
     */
    private List<AceServerContentService.CarDefinition> filteredCars() {
        String search = value(carSearchField.getValue()).toLowerCase();
        Integer minPerformance = performanceMinField.getValue();
        Integer maxPerformance = performanceMaxField.getValue();
        return cars.stream()
                .filter(car -> search.isBlank() || car.displayName().toLowerCase().contains(search) || car.id().toLowerCase().contains(search))
                .filter(car -> "ALL".equals(value(carUsageFilter.getValue())) || usageKey(car).equals(carUsageFilter.getValue()))
                .filter(car -> "ALL".equals(value(carAgeFilter.getValue())) || ageKey(car).equals(carAgeFilter.getValue()))
                .filter(car -> "ALL".equals(value(carDriveFilter.getValue())) || driveKey(car).equals(carDriveFilter.getValue()))
                .filter(car -> minPerformance == null || car.performanceIndicator() >= minPerformance)
                .filter(car -> maxPerformance == null || car.performanceIndicator() <= maxPerformance)
                .filter(car -> !selectedOnlyField.getValue() || selectedCarIds.contains(car.id()))
                .toList();
    }

    private Span buildCarImage(AceServerContentService.CarDefinition car) {
        // Shows the path as plain small grey text rather than loading an image.
        Span imagePlaceholder = new Span(car.imagePath().isBlank() ? i18n.text("serverProfile.noImage") : car.imagePath());
        imagePlaceholder.getStyle().set("font-size", "12px").set("color", "var(--lumo-secondary-text-color)");
        return imagePlaceholder;
    }

    /**
     * Adds the visible cars to the selection and keeps every id already chosen.
     */
    private void selectVisibleCars() {
        filteredCars().stream().map(AceServerContentService.CarDefinition::id).forEach(selectedCarIds::add);
        refreshCarGrid();
        updateSelectedCarsJson();
    }

    /**
     * Removes only the visible cars. Hidden picks stay.
     */
    private void deselectVisibleCars() {
        filteredCars().stream().map(AceServerContentService.CarDefinition::id).forEach(selectedCarIds::remove);
        refreshCarGrid();
        updateSelectedCarsJson();
    }

    /**
     * Replaces the whole selection with the given cars, so the set then holds exactly their ids.
     */
    private void selectCars(List<AceServerContentService.CarDefinition> selectedCars) {
        selectedCarIds.clear();
        selectedCars.stream().map(AceServerContentService.CarDefinition::id).forEach(selectedCarIds::add);
        refreshCarGrid();
        updateSelectedCarsJson();
    }

    /**
     * Selects every car with propertyOne 1 (the race category in usageKey) whose id and name pass
     * isFormulaCar, replacing the previous selection. It also overwrites the excluded cars text
     * with the same fixed terms the check uses.
     */
    private void selectRaceCarsWithoutFormula() {
        selectCars(cars.stream()
                .filter(car -> car.propertyOne() == 1)
                .filter(car -> !isFormulaCar(car))
                .toList());
        excludedCarsField.setValue(toJsonArray(List.of("f2004", "sf25", "formula", "f1")));
    }

    /**
     * Substring checks on lower-cased text, so any name containing "f1" or "formula" anywhere
     * counts, as do ids containing any of the three listed terms.
     */
    private boolean isFormulaCar(AceServerContentService.CarDefinition car) {
        String id = car.id().toLowerCase();
        String displayName = car.displayName().toLowerCase();
        return id.contains("f2004") || id.contains("sf25") || id.contains("formula")
                || displayName.contains("formula") || displayName.contains("f1");
    }

    private void updateSelectedCarsJson() {
        // Sorted so the saved JSON does not depend on the order in which cars were clicked.
        List<String> selectedIds = selectedCarIds.stream().sorted().toList();
        selectedCarsField.setValue(toJsonArray(selectedIds));
        updateCarSelectionInfo();
    }

    /**
     * The selected count includes ids hidden by filters and ids not in the catalog. The visible
     * count re-runs filteredCars.
     */
    private void updateCarSelectionInfo() {
        int selectedCount = selectedCarIds.size();
        int visibleCount = filteredCars().size();
        String serverUsage = selectedCount == 0
                ? i18n.text("serverProfile.noExplicitSelection")
                : i18n.text("serverProfile.selectedCarsActive");
        carSelectionInfo.setText(i18n.text("serverProfile.selectedCount", selectedCount, this.cars.size(), serverUsage)
                + " | " + i18n.text("serverProfile.visibleAfterFilter", visibleCount));
    }

    private String usageLabel(AceServerContentService.CarDefinition car) {
        return i18n.value(usageKey(car));
    }

    /**
     * Maps the numeric property to a filter key. Values outside 0-2 give "UNKNOWN", which no
     * filter item equals, so such cars only show under "ALL".
     */
    private String usageKey(AceServerContentService.CarDefinition car) {
        return switch (car.propertyOne()) {
            case 1 -> "CAR_USAGE_RACE";
            case 0 -> "CAR_USAGE_ROAD";
            case 2 -> "CAR_USAGE_TRACK";
            default -> "UNKNOWN";
        };
    }

    private String ageLabel(AceServerContentService.CarDefinition car) {
        return i18n.value(ageKey(car));
    }

    /**
     * Same scheme as usageKey but on propertyTwo. Note that 1 maps to vintage and 0 to modern.
     */
    private String ageKey(AceServerContentService.CarDefinition car) {
        return switch (car.propertyTwo()) {
            case 1 -> "CAR_AGE_VINTAGE";
            case 0 -> "CAR_AGE_MODERN";
            case 2 -> "CAR_AGE_YOUNGTIMER";
            default -> "UNKNOWN";
        };
    }

    private String driveLabel(AceServerContentService.CarDefinition car) {
        return i18n.value(driveKey(car));
    }

    /**
     * Same scheme on propertyThree, with 0 for combustion, 1 for electric and 2 for hybrid keys.
     */
    private String driveKey(AceServerContentService.CarDefinition car) {
        return switch (car.propertyThree()) {
            case 1 -> "CAR_DRIVE_EV";
            case 2 -> "CAR_DRIVE_HYBRID";
            case 0 -> "CAR_DRIVE_ICE";
            default -> "UNKNOWN";
        };
    }

    /**
     * Classes step every two PI points with inclusive lower bounds: 16 gives S, 15.9 gives A, 8
     * gives D, and anything below 8, including negatives, gives E.
     */
    private String performanceClass(AceServerContentService.CarDefinition car) {
        double performanceIndicator = car.performanceIndicator();
        if (performanceIndicator >= 16) {
            return "S";
        }
        if (performanceIndicator >= 14) {
            return "A";
        }
        if (performanceIndicator >= 12) {
            return "B";
        }
        if (performanceIndicator >= 10) {
            return "C";
        }
        if (performanceIndicator >= 8) {
            return "D";
        }
        return "E";
    }

    /**
     * Not a full JSON parser. It removes every bracket and double quote, splits on commas, trims
     * and drops blanks, so it reads only flat arrays of plain strings. Example: ["a", "b"] gives a
     * and b.
     */
    private List<String> readJsonStringList(String json) {
        if (json == null || json.isBlank() || json.equals("[]")) {
            return List.of();
        }
        return Arrays.stream(json.replace("[", "").replace("]", "").replace("\"", "").split(","))
                .map(String::trim)
                .filter(value -> !value.isBlank())
                .toList();
    }

    /**
     * Joins the values in quotes without escaping: a and b become ["a","b"], and an empty or null
     * list gives [].
     */
    private String toJsonArray(List<String> values) {
        if (values == null || values.isEmpty()) {
            return "[]";
        }
        return "[\"" + String.join("\",\"", values) + "\"]";
    }

    /**
     * Falls back to "Server <id>" for a blank name and "-" for a missing or blank setup name.
     * Example: a server with id 3, no name and no profile gives "Server 3 (-)".
     */
    private String serverInstanceLabel(AceServerInstance instance) {
        if (instance == null) {
            return "";
        }
        String name = instance.getName() == null || instance.getName().isBlank()
                ? "Server " + instance.getId()
                : instance.getName();
        AceServerProfile profile = instance.getProfile();
        String setupName = profile == null || profile.getName() == null || profile.getName().isBlank()
                ? "-"
                : profile.getName();
        return name + " (" + setupName + ")";
    }

    /**
     * Turns null into an empty string so callers can call isBlank, concatenate or set text field
     * values without null checks.
     */
    private String value(String value) {
        return value == null ? "" : value;
    }
}
