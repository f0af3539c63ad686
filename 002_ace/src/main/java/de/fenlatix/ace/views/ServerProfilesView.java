/*
 * Admin page for editing, saving, activating, deleting and resetting server setup profiles. The
 * form mirrors one AceServerProfile held in currentProfile: fillFields copies a profile into the
 * widgets, and fillProfile copies the widgets back before AceServerProfileService persists it. The
 * track, layout and event combo boxes narrow one another using the event list loaded once at
 * construction. Three syncing flags stop value changes made in code from re-entering their
 * listeners. The car choice lives in selectedCarIds, which keeps its contents when filters change;
 * the grid is rebuilt from it, and the selected-cars text area receives it as a sorted JSON array.
 * Saving goes through a dialog that either overwrites the loaded profile or stores a new one,
 * asking again when the new name is already taken.
 */
package de.fenlatix.ace.views;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.IntegerField;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.selection.SelectionListener;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import de.fenlatix.ace.i18n.LocalizationService;
import de.fenlatix.ace.persistence.AceServerProfile;
import de.fenlatix.ace.persistence.services.AceServerProfileService;
import de.fenlatix.ace.security.AdminAuthService;
import de.fenlatix.ace.security.AdminProtectedView;
import de.fenlatix.ace.services.AceServerContentService;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Shown under the server-profiles route inside MainLayout. It meets AdminProtectedView by
 * returning the injected AdminAuthService.
 */
@Route(value = "server-profiles", layout = MainLayout.class)
@PageTitle("Server Setups")
public class ServerProfilesView extends VerticalLayout implements AdminProtectedView {

    private final AceServerProfileService profileService;
    private final AceServerContentService contentService;
    private final AdminAuthService adminAuthService;
    private final LocalizationService i18n;
    /**
     * Track events and cars are read once in the constructor. Every option list, filter and count
     * below works on these cached lists, so this view instance does not see content that changes
     * later.
     */
    private final List<AceServerContentService.TrackEventDefinition> trackEvents;
    private final List<AceServerContentService.CarDefinition> cars;
    /**
     * Holds the items last placed in setupSelector. selectCurrentSetup searches this list by id,
     * so it must be reloaded before a selection is restored.
     */
    private List<AceServerProfile> setupProfiles = List.of();

    private final ComboBox<AceServerProfile> setupSelector = new ComboBox<>();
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
     * Holds the ids of selected cars apart from the grid, because the grid only holds the filtered
     * cars. Insertion order is kept here, but the JSON output is sorted.
     */
    private final Set<String> selectedCarIds = new LinkedHashSet<>();
    /**
     * syncingCars is true while refreshCarGrid reselects rows, so the grid's selection listener
     * does not treat those calls as user changes. syncingSelectors does the same for the track and
     * layout listeners.
     */
    private boolean syncingCars;
    private boolean syncingSelectors;
    private final ComboBox<String> gameModeSelector = new ComboBox<>();
    private final ComboBox<String> serverTypeSelector = new ComboBox<>();
    private final ComboBox<String> weatherTypeSelector = new ComboBox<>();
    private final ComboBox<String> weatherBehaviourSelector = new ComboBox<>();
    private final ComboBox<String> initialGripSelector = new ComboBox<>();
    private final Span setupStatusLabel = new Span();

    private final TextField nameField = new TextField();
    private final TextArea descriptionField = new TextArea();
    private final IntegerField maxPlayersField = new IntegerField();
    private final IntegerField maxPlayersLimitField = new IntegerField();
    private final Checkbox cycleEnabledField = new Checkbox();
    private final TextField entryListPathField = new TextField();
    private final TextField resultsPathField = new TextField();
    private final IntegerField practiceDurationField = new IntegerField();
    private final IntegerField qualifyDurationField = new IntegerField();
    private final IntegerField warmupDurationField = new IntegerField();
    private final IntegerField raceDurationField = new IntegerField();
    private final IntegerField raceLapsField = new IntegerField();
    private final Checkbox raceByLapsField = new Checkbox();
    private final IntegerField timeMultiplierIndexField = new IntegerField();
    private final IntegerField maxWaitToBoxField = new IntegerField();
    private final IntegerField overtimeWaitingNextSessionField = new IntegerField();
    private final IntegerField minWaitingForPlayersField = new IntegerField();
    private final IntegerField maxWaitingForPlayersField = new IntegerField();
    private final TextArea selectedCarsField = new TextArea();
    private final TextArea excludedCarsField = new TextArea();
    private final TextField imagePathField = new TextField();
    private final TextArea infoTextField = new TextArea();

    /**
     * Holds the profile being edited. It may be unsaved (null id); overwrite, activate and delete
     * then refuse with a notice.
     */
    private AceServerProfile currentProfile;
    /**
     * Set while setupSelector items or value are changed in code, so its listener does not reload
     * a profile.
     */
    private boolean syncingSetups;

    public ServerProfilesView(
            AceServerProfileService profileService,
            AceServerContentService contentService,
            AdminAuthService adminAuthService,
            LocalizationService i18n) {
        this.profileService = profileService;
        this.contentService = contentService;
        this.adminAuthService = adminAuthService;
        this.i18n = i18n;
        this.trackEvents = contentService.getTrackEvents();
        this.cars = contentService.getCars();

        setSizeFull();
        setPadding(true);
        setSpacing(true);

        // Order matters here. configureFields installs items, listeners and the initial car grid
        // before loadCurrentProfile fills them, so the loaded track, event and car values land in
        // selectors that already have options.
        configureFields();
        loadCurrentProfile();

        // Save does not write directly. It opens the dialog that chooses between overwrite and
        // save-as-new.
        Button saveButton = new Button(i18n.text("common.save"), (ComponentEventListener<ClickEvent<Button>>) event -> saveProfile());
        saveButton.addThemeName("primary");

        Button activateButton = new Button(i18n.text("serverProfile.activateSetup"), (ComponentEventListener<ClickEvent<Button>>) event -> activateCurrentProfile());
        activateButton.addThemeName("primary");

        Button deleteButton = new Button(i18n.text("serverProfile.deleteSetup"), (ComponentEventListener<ClickEvent<Button>>) event -> confirmDeleteCurrentProfile());
        deleteButton.addThemeName("error");

        // Reset replaces the form with whatever resetToDefaultProfile returns, with no
        // confirmation step.
        Button resetButton = new Button(i18n.text("serverProfile.defaultSettings"), (ComponentEventListener<ClickEvent<Button>>) event -> resetDefaultProfile());
        resetButton.addThemeName("error");

        HorizontalLayout setupSelection = new HorizontalLayout(setupSelector, activateButton, deleteButton);
        setupSelection.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.END);
        setupSelection.setWidthFull();
        setupSelection.setFlexGrow(1, setupSelector);

        HorizontalLayout actions = new HorizontalLayout(saveButton, resetButton);
        actions.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.END);
        actions.setWidthFull();

        add(
                new H2(i18n.text("serverProfile.title")),
                setupStatusLabel,
                setupSelection,
                actions,
                buildForm()
        );
        // Runs last because it reads nameField, which loadCurrentProfile has filled by this point.
        updateSetupStatus();
    }

    @Override
    public AdminAuthService getAdminAuthService() {
        return adminAuthService;
    }

    private void configureFields() {
        localizeFieldLabels();

        setupSelector.setWidthFull();
        // A profile without a name shows the localized unnamed text rather than an empty entry.
        setupSelector.setItemLabelGenerator((ItemLabelGenerator<AceServerProfile>) profile -> profile.getName() == null ? i18n.text("serverProfile.unnamed") : profile.getName());
        // Ignores changes made in code (syncingSetups) and a cleared value, so only a user picking
        // a saved setup reloads the form.
        setupSelector.addValueChangeListener(event -> {
            if (!syncingSetups && event.getValue() != null) {
                loadProfile(event.getValue());
            }
        });

        // Track options are the distinct track names of all events, sorted. Layouts and events are
        // filled later from the chosen track.
        trackSelector.setItems(trackEvents.stream()
                .map(AceServerContentService.TrackEventDefinition::track)
                .distinct()
                .sorted()
                .toList());
        // A user-chosen track lists every layout of that track and every event of that track
        // across all layouts (layout null). Either list drops its current value if that value no
        // longer fits. The listener is skipped during syncing, so a track set in code keeps the
        // event selection.
        trackSelector.addValueChangeListener(event -> {
            if (syncingSelectors) {
                return;
            }
            refreshLayoutOptions(event.getValue());
            refreshEventOptions(event.getValue(), null);
        });

        // A user-chosen layout narrows the events to that track and layout.
        layoutSelector.addValueChangeListener(event -> {
            if (!syncingSelectors) {
                refreshEventOptions(trackSelector.getValue(), event.getValue());
            }
        });

        eventSelector.setItemLabelGenerator(AceServerContentService.TrackEventDefinition::label);
        // Picking an event pushes its track and layout back into the other two selectors, and the
        // flag stops their listeners from rebuilding the option lists meanwhile. The event list
        // itself is left as it is. The finally block resets the flag even if a setter throws.
        eventSelector.addValueChangeListener(event -> {
            AceServerContentService.TrackEventDefinition trackEvent = event.getValue();
            if (trackEvent != null) {
                syncingSelectors = true;
                try {
                    trackSelector.setValue(trackEvent.track());
                    refreshLayoutOptions(trackEvent.track());
                    layoutSelector.setValue(trackEvent.layout());
                    // May overwrite the game mode based on the event's name; syncSelectors applies
                    // the profile's own mode afterwards when loading.
                    syncGameModeWithEvent(trackEvent);
                } finally {
                    syncingSelectors = false;
                }
            }
        });

        configureCarSelection();

        gameModeSelector.setItems(contentService.getGameModes());
        serverTypeSelector.setItems(contentService.getServerTypes());
        weatherTypeSelector.setItems(contentService.getWeatherTypes());
        weatherBehaviourSelector.setItems(contentService.getWeatherBehaviours());
        initialGripSelector.setItems(contentService.getInitialGrips());
        // These five combo boxes hold raw keys and display them through i18n.value. Saved values
        // therefore stay keys while the labels follow the locale.
        List.of(gameModeSelector, serverTypeSelector, weatherTypeSelector, weatherBehaviourSelector, initialGripSelector)
                .forEach(comboBox -> comboBox.setItemLabelGenerator(i18n::value));

        // The three location selectors and the five key selectors share one look; see
        // configureComboBox.
        List.of(trackSelector, layoutSelector, eventSelector, gameModeSelector, serverTypeSelector, weatherTypeSelector, weatherBehaviourSelector, initialGripSelector)
                .forEach(this::configureComboBox);

        List.of(nameField, entryListPathField, resultsPathField, imagePathField)
                .forEach(field -> field.setWidthFull());
        List.of(descriptionField, selectedCarsField, excludedCarsField, infoTextField).forEach(field -> {
            field.setWidthFull();
            field.setMinHeight("90px");
        });
        List.of(
                        maxPlayersField,
                        maxPlayersLimitField,
                        practiceDurationField,
                        qualifyDurationField,
                        warmupDurationField,
                        raceDurationField,
                        raceLapsField,
                        timeMultiplierIndexField,
                        maxWaitToBoxField,
                        overtimeWaitingNextSessionField,
                        minWaitingForPlayersField,
                        maxWaitingForPlayersField
                )
                .forEach(field -> field.setWidthFull());

        entryListPathField.setHelperText(i18n.text("serverProfile.entryListHelper"));
        entryListPathField.setTooltipText(i18n.text("serverProfile.entryListTooltip"));
        resultsPathField.setHelperText(i18n.text("serverProfile.resultsPathHelper"));
        resultsPathField.setTooltipText(i18n.text("serverProfile.resultsPathTooltip"));
        imagePathField.setHelperText(i18n.text("serverProfile.imagePathHelper"));
        imagePathField.setTooltipText(i18n.text("serverProfile.imagePathTooltip"));
        infoTextField.setHelperText(i18n.text("serverProfile.infoTextHelper"));
        infoTextField.setTooltipText(i18n.text("serverProfile.infoTextTooltip"));
        timeMultiplierIndexField.setHelperText("0=1x, 1=2x, 2=4x, 3=8x, 4=16x, 5=32x, 6=64x, 7=128x");
    }

    /**
     * Sets every form label from localization keys. The grid headers are localized separately in
     * configureCarSelection.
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
        maxPlayersField.setLabel(i18n.text("serverProfile.maxPlayers"));
        maxPlayersLimitField.setLabel(i18n.text("serverProfile.maxPlayersLimit"));
        cycleEnabledField.setLabel(i18n.text("serverProfile.cycleSessions"));
        entryListPathField.setLabel(i18n.text("serverProfile.entryListPath"));
        resultsPathField.setLabel(i18n.text("serverProfile.resultsPath"));
        practiceDurationField.setLabel(i18n.text("serverProfile.practiceDuration"));
        qualifyDurationField.setLabel(i18n.text("serverProfile.qualifyDuration"));
        warmupDurationField.setLabel(i18n.text("serverProfile.warmupDuration"));
        raceDurationField.setLabel(i18n.text("serverProfile.raceDuration"));
        raceLapsField.setLabel(i18n.text("serverProfile.raceLaps"));
        raceByLapsField.setLabel(i18n.text("serverProfile.raceByLaps"));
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
     * Arranges the already configured fields top to bottom and appends the car selection block.
     * The help link points to the relative server-setup-help route.
     */
    private VerticalLayout buildForm() {
        Anchor helpLink = new Anchor("server-setup-help", i18n.text("serverProfile.openHelp"));
        helpLink.addClassName("setup-help-link");
        VerticalLayout form = new VerticalLayout(
                helpLink,
                nameField,
                descriptionField,
                new HorizontalLayout(trackSelector, layoutSelector, eventSelector),
                new HorizontalLayout(gameModeSelector, serverTypeSelector),
                new HorizontalLayout(maxPlayersField, maxPlayersLimitField, cycleEnabledField),
                new HorizontalLayout(entryListPathField, resultsPathField),
                new HorizontalLayout(practiceDurationField, qualifyDurationField, warmupDurationField, raceDurationField, raceLapsField),
                new HorizontalLayout(raceByLapsField, timeMultiplierIndexField),
                new HorizontalLayout(maxWaitToBoxField, overtimeWaitingNextSessionField, minWaitingForPlayersField, maxWaitingForPlayersField),
                new HorizontalLayout(weatherTypeSelector, weatherBehaviourSelector, initialGripSelector),
                imagePathField,
                infoTextField,
                buildCarSelectionLayout()
        );
        form.setPadding(false);
        form.setWidthFull();
        return form;
    }

    /**
     * Builds the car filters and the multi-select grid. Every filter and the selected-only
     * checkbox trigger refreshCarGrid, which rebuilds the grid from selectedCarIds.
     */
    private void configureCarSelection() {
        carSearchField.setWidthFull();
        carSearchField.setPlaceholder(i18n.text("serverProfile.carSearchPlaceholder"));
        carSearchField.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<TextField, String>>) event -> refreshCarGrid());

        // Filter items are raw keys, and "ALL" means no restriction. The other items must equal
        // the keys returned by usageKey, ageKey and driveKey, or no car would match them.
        carUsageFilter.setItems("ALL", "CAR_USAGE_ROAD", "CAR_USAGE_RACE", "CAR_USAGE_TRACK");
        carAgeFilter.setItems("ALL", "CAR_AGE_MODERN", "CAR_AGE_VINTAGE", "CAR_AGE_YOUNGTIMER");
        carDriveFilter.setItems("ALL", "CAR_DRIVE_ICE", "CAR_DRIVE_EV", "CAR_DRIVE_HYBRID");
        List.of(carUsageFilter, carAgeFilter, carDriveFilter).forEach(filter -> {
            filter.setItemLabelGenerator(i18n::value);
            // The initial "ALL" is set before the listener is added, so it does not trigger a
            // refresh. The single refreshCarGrid call at the end of this method fills the grid.
            filter.setValue("ALL");
            filter.setWidthFull();
            filter.setAllowCustomValue(false);
            filter.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<ComboBox<String>, String>>) event -> refreshCarGrid());
        });

        performanceMinField.setWidthFull();
        // setMin only configures the field. filteredCars compares whatever value the field holds,
        // and an empty field means no bound.
        performanceMinField.setMin(0);
        performanceMinField.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<IntegerField, Integer>>) event -> refreshCarGrid());
        performanceMaxField.setWidthFull();
        performanceMaxField.setMin(0);
        performanceMaxField.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<IntegerField, Integer>>) event -> refreshCarGrid());
        selectedOnlyField.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Checkbox, Boolean>>) event -> refreshCarGrid());

        carGrid.setSelectionMode(Grid.SelectionMode.MULTI);
        carGrid.setWidthFull();
        carGrid.setHeight("420px");
        carGrid.addComponentColumn((ValueProvider<AceServerContentService.CarDefinition, Component>) this::buildCarImage)
                .setHeader(i18n.text("serverProfile.image"))
                .setAutoWidth(true)
                .setFlexGrow(0);
        carGrid.addColumn(AceServerContentService.CarDefinition::displayName)
                .setHeader(i18n.text("common.car"))
                .setAutoWidth(true)
                .setFlexGrow(2);
        // The PI column rounds to a whole number, while performanceClass uses the raw value. A car
        // with 15.6 therefore shows PI 16 but class A.
        carGrid.addColumn((ValueProvider<AceServerContentService.CarDefinition, Number>) car -> Math.round(car.performanceIndicator()))
                .setHeader("PI")
                .setAutoWidth(true)
                .setFlexGrow(0);
        carGrid.addColumn((ValueProvider<AceServerContentService.CarDefinition, String>) this::performanceClass)
                .setHeader(i18n.text("serverProfile.performanceClass"))
                .setAutoWidth(true)
                .setFlexGrow(0);
        carGrid.addColumn((ValueProvider<AceServerContentService.CarDefinition, String>) this::usageLabel)
                .setHeader(i18n.text("serverProfile.category"))
                .setAutoWidth(true);
        carGrid.addColumn((ValueProvider<AceServerContentService.CarDefinition, String>) this::ageLabel)
                .setHeader(i18n.text("serverProfile.generation"))
                .setAutoWidth(true);
        carGrid.addColumn((ValueProvider<AceServerContentService.CarDefinition, String>) this::driveLabel)
                .setHeader(i18n.text("serverProfile.drive"))
                .setAutoWidth(true);
        carGrid.addColumn(AceServerContentService.CarDefinition::id)
                .setHeader(i18n.text("serverProfile.internalId"))
                .setAutoWidth(true)
                .setFlexGrow(1);
        // Example: with {a,b,c} selected and a filter that shows only a and b, the user unticks b.
        // a and b are removed from the set, the grid's remaining selection a is added back, and
        // the set becomes {a,c}.
        carGrid.addSelectionListener((SelectionListener<Grid<AceServerContentService.CarDefinition>, AceServerContentService.CarDefinition>) event -> {
            // Ignored while refreshCarGrid reselects rows. Otherwise its deselectAll would erase
            // every visible id from the set.
            if (syncingCars) {
                return;
            }
            // The grid only shows filtered cars, so selections hidden by the filter are kept
            filteredCars().stream()
                    .map(AceServerContentService.CarDefinition::id)
                    .forEach(selectedCarIds::remove);
            event.getAllSelectedItems().stream()
                    .map(AceServerContentService.CarDefinition::id)
                    .forEach(selectedCarIds::add);
            updateSelectedCarsJson();
        });
        // Initial fill with all cars and an empty selection; loadCurrentProfile replaces the
        // selection afterwards.
        refreshCarGrid();
    }

    /**
     * All five buttons act on selectedCarIds. The filtered ones add or remove only cars that match
     * the current filters. Select-all and clear replace the whole set, and clear leaves "[]" in
     * the JSON field.
     */
    private VerticalLayout buildCarSelectionLayout() {
        Button selectVisibleButton = new Button(i18n.text("serverProfile.selectFiltered"),
                (ComponentEventListener<ClickEvent<Button>>) event -> selectVisibleCars());
        Button selectRaceNoF1Button = new Button(i18n.text("serverProfile.selectRaceNoF1"),
                (ComponentEventListener<ClickEvent<Button>>) event -> selectRaceCarsWithoutFormula());
        Button deselectVisibleButton = new Button(i18n.text("serverProfile.deselectFiltered"),
                (ComponentEventListener<ClickEvent<Button>>) event -> deselectVisibleCars());
        Button selectAllButton = new Button(i18n.text("serverProfile.selectAll"),
                (ComponentEventListener<ClickEvent<Button>>) event -> selectCars(cars));
        Button clearButton = new Button(i18n.text("serverProfile.clearSelection"),
                (ComponentEventListener<ClickEvent<Button>>) event -> selectCars(List.of()));
        clearButton.setTooltipText(i18n.text("serverProfile.clearSelectionTooltip"));

        HorizontalLayout filtersOne = new HorizontalLayout(carSearchField, carUsageFilter, carAgeFilter, carDriveFilter);
        filtersOne.setWidthFull();
        filtersOne.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.END);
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
        filtersTwo.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.END);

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
     * The selector list is loaded first because selectCurrentSetup looks the profile up in it.
     * Without an active profile, a new unsaved AceServerProfile is shown and the selector stays
     * empty.
     */
    private void loadCurrentProfile() {
        refreshSetupSelector();
        currentProfile = profileService.findActiveProfile().orElseGet(AceServerProfile::new);
        fillFields(currentProfile);
        selectCurrentSetup();
    }

    /**
     * Replaces the selector items with a fresh list from the service. The flag keeps any value
     * change fired by setItems from reloading a profile. Callers restore the selection afterwards
     * through selectCurrentSetup.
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
     * Matches by id rather than by instance, since refreshSetupSelector loads new objects each
     * time. An unsaved profile clears the selector; an id missing from the list leaves the current
     * value unchanged.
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
     * Reloads the profile by id, falling back to the selector's own instance if the lookup finds
     * nothing, and refills the form. Loading does not activate the profile.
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
     * Only a persisted profile can be activated. Afterwards the selector is reloaded and the
     * current id reselected, so it holds the profile objects as they are after activation.
     */
    private void activateCurrentProfile() {
        if (currentProfile == null || currentProfile.getId() == null) {
            Notification.show(i18n.text("serverProfile.noSavedSelected"), 2500, Notification.Position.BOTTOM_END);
            return;
        }
        profileService.activate(currentProfile.getId());
        refreshSetupSelector();
        selectCurrentSetup();
        updateSetupStatus();
        Notification.show(i18n.text("serverProfile.activated", value(currentProfile.getName())), 2500, Notification.Position.BOTTOM_END);
    }

    /**
     * Copies a profile into the widgets. Null strings become "", a null cycle flag shows as
     * ticked, a null race-by-laps flag shows as unticked, and durations stored in seconds are
     * shown in minutes. syncSelectors runs last and also rebuilds the car selection, which
     * rewrites selectedCarsField in sorted form.
     */
    private void fillFields(AceServerProfile profile) {
        nameField.setValue(value(profile.getName()));
        descriptionField.setValue(value(profile.getDescription()));
        maxPlayersField.setValue(profile.getMaxPlayers());
        maxPlayersLimitField.setValue(profile.getMaxPlayersLimit());
        // !FALSE.equals makes null count as enabled, so only an explicit false unticks the box.
        cycleEnabledField.setValue(!Boolean.FALSE.equals(profile.getCycleEnabled()));
        entryListPathField.setValue(value(profile.getEntryListPath()));
        resultsPathField.setValue(value(profile.getResultsPath()));
        practiceDurationField.setValue(secondsToMinutes(profile.getPracticeDuration()));
        qualifyDurationField.setValue(secondsToMinutes(profile.getQualifyDuration()));
        warmupDurationField.setValue(secondsToMinutes(profile.getWarmupDuration()));
        raceDurationField.setValue(secondsToMinutes(profile.getRaceDuration()));
        raceLapsField.setValue(profile.getRaceLaps());
        raceByLapsField.setValue(Boolean.TRUE.equals(profile.getRaceByLaps()));
        timeMultiplierIndexField.setValue(profile.getTimeMultiplierIndex());
        maxWaitToBoxField.setValue(profile.getMaxWaitToBox());
        overtimeWaitingNextSessionField.setValue(profile.getOvertimeWaitingNextSession());
        minWaitingForPlayersField.setValue(profile.getMinWaitingForPlayers());
        maxWaitingForPlayersField.setValue(profile.getMaxWaitingForPlayers());
        selectedCarsField.setValue(value(profile.getSelectedCarsJson()));
        excludedCarsField.setValue(value(profile.getExcludedCarsJson()));
        imagePathField.setValue(value(profile.getImagePath()));
        infoTextField.setValue(value(profile.getInfoText()));
        syncSelectors(profile);
    }

    /**
     * A null currentProfile is replaced by a new one before the dialog checks it. The form's
     * current name is suggested as the new name.
     */
    private void saveProfile() {
        if (currentProfile == null) {
            currentProfile = new AceServerProfile();
        }
        openSaveDialog(value(nameField.getValue()));
    }

    /**
     * Offers three outcomes: overwrite the loaded profile, save under the typed name, or cancel.
     * The dialog stays open when saveAsNewProfile returns false, which happens for a blank name or
     * when the name-exists dialog takes over.
     */
    private void openSaveDialog(String suggestedName) {
        Dialog dialog = new Dialog();
        dialog.setHeaderTitle(i18n.text("serverProfile.saveDialog.title"));

        Span question = new Span(i18n.text("serverProfile.saveDialog.question"));
        TextField newNameField = new TextField(i18n.text("serverProfile.saveDialog.newName"));
        newNameField.setWidthFull();
        // A blank suggestion falls back to the form's name field.
        newNameField.setValue(value(suggestedName).isBlank() ? value(nameField.getValue()) : value(suggestedName));

        Button overwriteButton = new Button(i18n.text("serverProfile.saveDialog.overwrite"),
                (ComponentEventListener<ClickEvent<Button>>) event -> {
                    overwriteCurrentProfile();
                    dialog.close();
                });
        overwriteButton.addThemeName("primary");
        // Overwrite needs a persisted profile. For an unsaved one, only save-as-new can be used.
        overwriteButton.setEnabled(currentProfile != null && currentProfile.getId() != null);

        Button saveAsNewButton = new Button(i18n.text("serverProfile.saveDialog.new"),
                (ComponentEventListener<ClickEvent<Button>>) event -> {
                    if (saveAsNewProfile(newNameField.getValue(), dialog)) {
                        dialog.close();
                    }
                });

        Button cancelButton = new Button(i18n.text("common.cancel"),
                (ComponentEventListener<ClickEvent<Button>>) event -> dialog.close());

        HorizontalLayout actions = new HorizontalLayout(overwriteButton, saveAsNewButton, cancelButton);
        actions.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.END);

        VerticalLayout content = new VerticalLayout(question, newNameField, actions);
        content.setPadding(false);
        content.setWidth("520px");

        dialog.add(content);
        dialog.open();
    }

    /**
     * Writes the form into the loaded entity and saves it. fillProfile runs before the try, so on
     * a RuntimeException the in-memory profile already holds the form values while the user sees
     * the failure notice.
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
     * Returns true when the caller may close its dialog. Lookup is by exact name through
     * findByName. If that name belongs to the loaded profile, the save becomes an overwrite; if it
     * belongs to another profile, a confirmation dialog opens and false keeps the source dialog
     * open underneath.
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

        // For a new entity, the form values are applied first and then the typed name replaces
        // nameField's value. The instance returned by saveCurrent becomes currentProfile, so later
        // overwrite and delete calls use its id.
        AceServerProfile newProfile = new AceServerProfile();
        fillProfile(newProfile);
        newProfile.setName(name);
        currentProfile = profileService.saveCurrent(newProfile);
        afterProfileSaved(i18n.text("serverProfile.savedNew"));
        return true;
    }

    /**
     * Steps run in a set order. The selector items are reloaded so the saved profile is among
     * them, and the form is refilled from the saved entity. The profile is then reselected by id
     * without triggering a reload. The status label comes last because it reads nameField.
     */
    private void afterProfileSaved(String message) {
        refreshSetupSelector();
        fillFields(currentProfile);
        selectCurrentSetup();
        updateSetupStatus();
        Notification.show(message, 2500, Notification.Position.BOTTOM_END);
    }

    /**
     * Yes overwrites the other profile and closes both dialogs. No closes both and reopens the
     * save dialog prefilled with the attempted name, so the user can choose another name.
     */
    private void openOverwriteExistingNameDialog(AceServerProfile existingProfile, String attemptedName, Dialog sourceDialog) {
        Dialog confirmDialog = new Dialog();
        confirmDialog.setHeaderTitle(i18n.text("serverProfile.nameExistsDialog.title"));

        Span question = new Span(i18n.text("serverProfile.nameExistsDialog.question", attemptedName));

        Button overwriteButton = new Button(i18n.text("common.yes"),
                (ComponentEventListener<ClickEvent<Button>>) event -> {
                    overwriteExistingProfile(existingProfile, attemptedName);
                    confirmDialog.close();
                    sourceDialog.close();
                });
        overwriteButton.addThemeName("primary");

        Button newNameButton = new Button(i18n.text("common.no"),
                (ComponentEventListener<ClickEvent<Button>>) event -> {
                    confirmDialog.close();
                    sourceDialog.close();
                    openSaveDialog(attemptedName);
                });

        HorizontalLayout actions = new HorizontalLayout(overwriteButton, newNameButton);
        actions.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.END);

        VerticalLayout content = new VerticalLayout(question, actions);
        content.setPadding(false);
        content.setWidth("480px");
        confirmDialog.add(content);
        confirmDialog.open();
    }

    /**
     * Reloads the target by id, falling back to the given instance, and applies the form. setName
     * runs after fillProfile, so the attempted name wins over nameField. The saved profile becomes
     * the one being edited.
     */
    private void overwriteExistingProfile(AceServerProfile existingProfile, String name) {
        AceServerProfile profileToOverwrite = profileService.findById(existingProfile.getId()).orElse(existingProfile);
        fillProfile(profileToOverwrite);
        profileToOverwrite.setName(name);
        currentProfile = profileService.saveCurrent(profileToOverwrite);
        afterProfileSaved(i18n.text("serverProfile.overwritten"));
    }

    /**
     * Only a persisted profile can be deleted, and only after the confirmation below.
     */
    private void confirmDeleteCurrentProfile() {
        if (currentProfile == null || currentProfile.getId() == null) {
            Notification.show(i18n.text("serverProfile.noSavedSelected"), 2500, Notification.Position.BOTTOM_END);
            return;
        }
        Dialog dialog = new Dialog();
        dialog.setHeaderTitle(i18n.text("serverProfile.deleteDialog.title"));
        Span text = new Span(i18n.text("serverProfile.deleteDialog.question", value(currentProfile.getName())));

        Button deleteButton = new Button(i18n.text("common.delete"), (ComponentEventListener<ClickEvent<Button>>) event -> {
            // The id is captured before deletion. Afterwards the form switches to the active
            // profile, or to a new unsaved one if none is active. The selector is reloaded before
            // selectCurrentSetup so the deleted entry is gone.
            Long deletedId = currentProfile.getId();
            profileService.deleteProfile(deletedId);
            refreshSetupSelector();
            currentProfile = profileService.findActiveProfile().orElseGet(AceServerProfile::new);
            fillFields(currentProfile);
            selectCurrentSetup();
            updateSetupStatus();
            Notification.show(i18n.text("serverProfile.deleted"), 2500, Notification.Position.BOTTOM_END);
            dialog.close();
        });
        deleteButton.addThemeName("error");

        Button cancelButton = new Button(i18n.text("common.cancel"), (ComponentEventListener<ClickEvent<Button>>) event -> dialog.close());
        HorizontalLayout actions = new HorizontalLayout(deleteButton, cancelButton);
        VerticalLayout content = new VerticalLayout(text, actions);
        content.setPadding(false);
        content.setWidth("420px");
        dialog.add(content);
        dialog.open();
    }

    /**
     * Whatever profile the service returns becomes current and is shown in the form and the
     * selector.
     */
    private void resetDefaultProfile() {
        currentProfile = profileService.resetToDefaultProfile();
        refreshSetupSelector();
        fillFields(currentProfile);
        selectCurrentSetup();
        updateSetupStatus();
        Notification.show(i18n.text("serverProfile.defaultsLoaded"), 2500, Notification.Position.BOTTOM_END);
    }

    /**
     * Copies the widgets into a profile without validation; empty numeric fields become null. A
     * chosen event supplies the track and layout, overriding the two selectors. Without an event,
     * the selectors are used and the event name is stored as an empty string, not null. Car JSON
     * is taken from the text areas as typed, so manual edits there are saved even though the grid
     * was not updated from them.
     */
    private void fillProfile(AceServerProfile profile) {
        profile.setName(nameField.getValue());
        profile.setDescription(descriptionField.getValue());
        AceServerContentService.TrackEventDefinition selectedEvent = eventSelector.getValue();
        profile.setTrack(selectedEvent == null ? trackSelector.getValue() : selectedEvent.track());
        profile.setLayout(selectedEvent == null ? layoutSelector.getValue() : selectedEvent.layout());
        profile.setEventName(selectedEvent == null ? "" : selectedEvent.eventName());
        profile.setGameMode(gameModeSelector.getValue());
        profile.setServerType(serverTypeSelector.getValue());
        profile.setMaxPlayers(maxPlayersField.getValue());
        profile.setMaxPlayersLimit(maxPlayersLimitField.getValue());
        profile.setCycleEnabled(cycleEnabledField.getValue());
        profile.setEntryListPath(entryListPathField.getValue());
        profile.setResultsPath(resultsPathField.getValue());
        profile.setPracticeDuration(minutesToSeconds(practiceDurationField.getValue()));
        profile.setQualifyDuration(minutesToSeconds(qualifyDurationField.getValue()));
        profile.setWarmupDuration(minutesToSeconds(warmupDurationField.getValue()));
        profile.setRaceDuration(minutesToSeconds(raceDurationField.getValue()));
        profile.setRaceLaps(raceLapsField.getValue());
        profile.setRaceByLaps(raceByLapsField.getValue());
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
     * Shows the form's name rather than the stored one, so it reflects the last fillFields call or
     * the user's typing up to this call.
     */
    private void updateSetupStatus() {
        setupStatusLabel.setText(i18n.text("serverProfile.currentSetup", value(nameField.getValue())));
    }

    /**
     * Finds the first event that matches the profile's track and layout, and its event name unless
     * that name is blank. Example: track T, layout L and a blank name pick the first T/L event in
     * content order. A match sets all three selectors; no match keeps the raw track and layout and
     * clears the event. The flag stops the track and layout listeners from cascading.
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
                // Setting the event fires its listener, which may set the game mode from the event
                // name. The profile's own game mode is applied below and replaces it, and a blank
                // one clears the box.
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
        // Runs outside the flag because the car selection has its own guard in refreshCarGrid.
        syncCarSelector(profile.getSelectedCarsJson());
    }

    /**
     * Maps null or blank to null, so the combo box is cleared rather than given an empty string.
     */
    private void setComboValue(ComboBox<String> comboBox, String value) {
        comboBox.setValue(value == null || value.isBlank() ? null : value);
    }

    /**
     * Maps parts of the event name to game-mode keys. Names containing "Time Attack" get the
     * practice mode; other names containing "Race" get the race-weekend mode. Any other name
     * leaves the mode untouched. "Time Attack" is tested first, so a name containing both gets
     * practice.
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
     * Rounds to the nearest minute: 90 s gives 2, 89 s gives 1, and negative values clamp to 0.
     * Saving multiplies back, so 90 s is stored as 120 s after a load and save.
     */
    private Integer secondsToMinutes(Integer seconds) {
        if (seconds == null) {
            return null;
        }
        return Math.max(0, Math.round(seconds / 60f));
    }

    /**
     * Negative minutes become 0, and 10 minutes gives 600 s. Null stays null, so an empty field
     * stores no value.
     */
    private Integer minutesToSeconds(Integer minutes) {
        if (minutes == null) {
            return null;
        }
        return Math.max(0, minutes) * 60;
    }

    /**
     * Shared settings: full width, a 640px overlay for long labels, a 260px minimum width and no
     * free-text entries.
     */
    private <T> void configureComboBox(ComboBox<T> comboBox) {
        comboBox.setWidthFull();
        comboBox.setOverlayWidth("640px");
        comboBox.setAllowCustomValue(false);
        comboBox.getStyle().set("min-width", "260px");
    }

    /**
     * Collects the distinct, sorted layouts of the given track; a null track yields an empty list.
     * The current layout is kept only if it is still offered, otherwise it is cleared, which the
     * layout listener sees unless syncingSelectors is set.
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
     * Collects the events of the given track, further limited to one layout when a layout is set;
     * a null track gives none. Events keep their content order. A selected event that is no longer
     * in the list is cleared.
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
     * Rebuilds the selection from a stored JSON string, then rewrites the text area from the set,
     * so the text ends up sorted and normalized. For example, ["b", "a"] becomes ["a","b"].
     */
    private void syncCarSelector(String selectedCarsJson) {
        selectedCarIds.clear();
        selectedCarIds.addAll(readJsonStringList(selectedCarsJson));
        refreshCarGrid();
        updateSelectedCarsJson();
    }

    /**
     * Filters once, then replaces the grid items, clears the grid's selection and reselects the
     * visible cars found in selectedCarIds. syncingCars is raised around these calls so the
     * selection listener does not rewrite the set. Cars hidden by filters stay in the set
     * untouched.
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
     * Applies each filter in turn: a case-insensitive substring match on display name or id (a
     * blank search passes all), the three category keys, an inclusive PI range, and the
     * selected-only checkbox. Example: min 10 and max 14 keep PI 10 and 14.0 but drop 14.2. A
     * category filter holding null is neither "ALL" nor a key, so it matches no car.
     */
    private List<AceServerContentService.CarDefinition> filteredCars() {
        String search = value(carSearchField.getValue()).toLowerCase();
        Integer minPerformance = performanceMinField.getValue();
        Integer maxPerformance = performanceMaxField.getValue();
        return cars.stream()
                .filter(car -> search.isBlank()
                        || car.displayName().toLowerCase().contains(search)
                        || car.id().toLowerCase().contains(search))
                .filter(car -> "ALL".equals(value(carUsageFilter.getValue())) || usageKey(car).equals(carUsageFilter.getValue()))
                .filter(car -> "ALL".equals(value(carAgeFilter.getValue())) || ageKey(car).equals(carAgeFilter.getValue()))
                .filter(car -> "ALL".equals(value(carDriveFilter.getValue())) || driveKey(car).equals(carDriveFilter.getValue()))
                .filter(car -> minPerformance == null || car.performanceIndicator() >= minPerformance)
                .filter(car -> maxPerformance == null || car.performanceIndicator() <= maxPerformance)
                .filter(car -> !selectedOnlyField.getValue() || selectedCarIds.contains(car.id()))
                .toList();
    }

    /**
     * Shows the image path as small grey text rather than an image. A blank path shows the
     * localized no-image text.
     */
    private Span buildCarImage(AceServerContentService.CarDefinition car) {
        Span imagePlaceholder = new Span(car.imagePath().isBlank() ? i18n.text("serverProfile.noImage") : car.imagePath());
        imagePlaceholder.getStyle().set("font-size", "12px").set("color", "var(--lumo-secondary-text-color)");
        return imagePlaceholder;
    }

    /**
     * Adds every car matching the current filters to the set, keeping earlier selections, then
     * redraws the grid and rewrites the JSON.
     */
    private void selectVisibleCars() {
        filteredCars().stream()
                .map(AceServerContentService.CarDefinition::id)
                .forEach(selectedCarIds::add);
        refreshCarGrid();
        updateSelectedCarsJson();
    }

    /**
     * Removes only cars that currently match the filters; selected cars hidden by the filters stay
     * selected.
     */
    private void deselectVisibleCars() {
        filteredCars().stream()
                .map(AceServerContentService.CarDefinition::id)
                .forEach(selectedCarIds::remove);
        refreshCarGrid();
        updateSelectedCarsJson();
    }

    /**
     * Replaces the whole selection with the given cars. An empty list leaves the set empty and the
     * JSON as "[]".
     */
    private void selectCars(List<AceServerContentService.CarDefinition> selectedCars) {
        selectedCarIds.clear();
        selectedCars.stream().map(AceServerContentService.CarDefinition::id).forEach(selectedCarIds::add);
        refreshCarGrid();
        updateSelectedCarsJson();
    }

    /**
     * Selects every car whose first property is 1, which usageKey maps to race usage, minus
     * formula cars, and replaces the previous selection. It also overwrites the excluded-cars
     * field with the same markers isFormulaCar looks for, dropping whatever that field held.
     */
    private void selectRaceCarsWithoutFormula() {
        List<AceServerContentService.CarDefinition> raceCars = cars.stream()
                .filter(car -> car.propertyOne() == 1)
                .filter(car -> !isFormulaCar(car))
                .toList();
        selectCars(raceCars);
        excludedCarsField.setValue(toJsonArray(List.of("f2004", "sf25", "formula", "f1")));
    }

    /**
     * Runs case-insensitive substring tests: the id is checked for three markers and the display
     * name for two. "f1" therefore matches only in the display name.
     */
    private boolean isFormulaCar(AceServerContentService.CarDefinition car) {
        String id = car.id().toLowerCase();
        String displayName = car.displayName().toLowerCase();
        return id.contains("f2004")
                || id.contains("sf25")
                || id.contains("formula")
                || displayName.contains("formula")
                || displayName.contains("f1");
    }

    /**
     * Sorting makes the JSON independent of click order. For example, ticking b and then a still
     * yields ["a","b"].
     */
    private void updateSelectedCarsJson() {
        List<String> selectedIds = selectedCarIds.stream().sorted().toList();
        selectedCarsField.setValue(toJsonArray(selectedIds));
        updateCarSelectionInfo();
    }

    /**
     * Zero selected ids gets its own wording. The visible count recomputes filteredCars, so it
     * reflects the current filters.
     */
    private void updateCarSelectionInfo() {
        int selectedCount = selectedCarIds.size();
        int visibleCount = filteredCars().size();
        String serverUsage = selectedCount == 0
                ? i18n.text("serverProfile.noExplicitSelection")
                : i18n.text("serverProfile.selectedCarsActive");
        carSelectionInfo.setText(i18n.text("serverProfile.selectedCount", selectedCount, cars.size(), serverUsage)
                + " | "
                + i18n.text("serverProfile.visibleAfterFilter", visibleCount));
    }

    private String usageLabel(AceServerContentService.CarDefinition car) {
        return i18n.value(usageKey(car));
    }

    /**
     * Codes 0 to 2 map to the keys offered by carUsageFilter. Any other code gives "UNKNOWN",
     * which no filter option matches, so such cars show only under "ALL".
     */
    private String usageKey(AceServerContentService.CarDefinition car) {
        return switch (car.propertyOne()) {
            case 0 -> "CAR_USAGE_ROAD";
            case 1 -> "CAR_USAGE_RACE";
            case 2 -> "CAR_USAGE_TRACK";
            default -> "UNKNOWN";
        };
    }

    private String ageLabel(AceServerContentService.CarDefinition car) {
        return i18n.value(ageKey(car));
    }

    /**
     * Follows the same pattern for the second property and the keys of carAgeFilter.
     */
    private String ageKey(AceServerContentService.CarDefinition car) {
        return switch (car.propertyTwo()) {
            case 0 -> "CAR_AGE_MODERN";
            case 1 -> "CAR_AGE_VINTAGE";
            case 2 -> "CAR_AGE_YOUNGTIMER";
            default -> "UNKNOWN";
        };
    }

    private String driveLabel(AceServerContentService.CarDefinition car) {
        return i18n.value(driveKey(car));
    }

    /**
     * Follows the same pattern for the third property and the keys of carDriveFilter.
     */
    private String driveKey(AceServerContentService.CarDefinition car) {
        return switch (car.propertyThree()) {
            case 0 -> "CAR_DRIVE_ICE";
            case 1 -> "CAR_DRIVE_EV";
            case 2 -> "CAR_DRIVE_HYBRID";
            default -> "UNKNOWN";
        };
    }

    /**
     * Classes go in steps of 2 from 8 upward, with inclusive lower bounds: 16 or more is S, 14 up
     * to below 16 is A, and so on down to 8 for D. Anything under 8, such as 7.99, is E.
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

    // Simple parser for a flat JSON array of strings such as ["a","b"]
    private List<String> readJsonStringList(String json) {
        // Null, blank and an exact "[]" give an empty list. Otherwise every bracket and double
        // quote is stripped and the rest is split on commas, with blank pieces dropped: ["a", "b"]
        // gives a and b. A value that itself contains a comma, bracket or quote does not come back
        // as written.
        if (json == null || json.isBlank() || json.equals("[]")) {
            return List.of();
        }
        return Arrays.stream(json.replace("[", "")
                        .replace("]", "")
                        .replace("\"", "")
                        .split(","))
                .map(String::trim)
                .filter(value -> !value.isBlank())
                .toList();
    }

    /**
     * Builds the reverse of readJsonStringList for plain values: joining x and y gives ["x","y"],
     * and null or empty gives "[]". Values are inserted without escaping.
     */
    private String toJsonArray(List<String> values) {
        if (values == null || values.isEmpty()) {
            return "[]";
        }
        return "[\"" + String.join("\",\"", values) + "\"]";
    }

    /**
     * Turns null into an empty string, so callers can use isBlank, toLowerCase and setValue
     * without a null check.
     */
    private String value(String value) {
        return value == null ? "" : value;
    }
}
