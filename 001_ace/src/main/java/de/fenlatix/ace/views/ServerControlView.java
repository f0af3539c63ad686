/*
 * Route guarded through AdminProtectedView that lets an operator pick one of the known server ids,
 * start, stop or restart it, and edit its instance settings, community-voting limits and Wine
 * options. It also maintains that server's list of timed or random-interval restart rules. Every
 * change to an instance field is written back at once through saveSelectedInstanceFields, while
 * schedule rules are edited in a separate form and persisted as a whole list only when a rule is
 * saved or deleted. All loaders and savers work on selectedServerId, which the selector, the
 * serverId query parameter and the add, duplicate and delete actions update. The
 * syncingInstanceFields flag is raised whenever the code itself fills fields, so the field
 * listeners do not write back what was just loaded, and while attached a 10 second UI poll
 * refreshes the status and runtime details.
 */
package de.fenlatix.ace.views;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.IntegerField;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.timepicker.TimePicker;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEnterObserver;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.shared.Registration;

import de.fenlatix.ace.i18n.LocalizationService;
import de.fenlatix.ace.persistence.AbstractNamedPersistence;
import de.fenlatix.ace.persistence.AceServerInstance;
import de.fenlatix.ace.persistence.AceServerProfile;
import de.fenlatix.ace.persistence.services.AceServerInstanceService;
import de.fenlatix.ace.persistence.services.AceServerProfileService;
import de.fenlatix.ace.security.AdminAuthService;
import de.fenlatix.ace.security.AdminProtectedView;
import de.fenlatix.ace.services.AceServerProcessService;
import de.fenlatix.ace.services.AceServerScheduleService;

import java.time.Duration;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serververwaltung mit Steuerung, Live-Status und getrenntem Zeitplan.
 */
@Route(value = "server", layout = MainLayout.class)
@PageTitle("Server")
public class ServerControlView extends VerticalLayout implements AdminProtectedView, BeforeEnterObserver {

    private static final Logger LOG = LoggerFactory.getLogger(ServerControlView.class);
    /**
     * Poll period in milliseconds handed to the UI in onAttach; each poll re-reads status and
     * runtime details for selectedServerId, so 10_000 means one round of process-service calls
     * every 10 seconds while the view is attached.
     */
    private static final int SERVER_CONTROL_POLL_INTERVAL_MILLIS = 10_000;
    /**
     * Fallback start and end time for the rule editor, used when a stored time cannot be parsed
     * and when a new rule is started; it matches the "19:00" string fallback used in
     * saveScheduleRule.
     */
    private static final LocalTime DEFAULT_SCHEDULE_TIME = LocalTime.parse("19:00");
    private final AceServerProcessService serverProcessService;
    private final AceServerInstanceService serverInstanceService;
    private final AceServerProfileService serverProfileService;
    private final AceServerScheduleService scheduleService;
    private final AdminAuthService adminAuthService;
    private final LocalizationService i18n;

    /**
     * Holds numeric server ids rather than instances; the visible text comes from
     * serverSelectorLabel, which looks each id up again, so a renamed instance shows its new name
     * after refreshServerSelectorItems.
     */
    private final ComboBox<Integer> serverSelector = new ComboBox<>();

    /**
     * The instance fields below are all wired to saveSelectedInstanceFields, so any single edit
     * saves the whole set of values to the selected instance.
     */
    private final TextField instanceNameField = new TextField();
    private final TextField serverNameSuffixField = new TextField();
    private final Checkbox appendTrackToServerNameField = new Checkbox();
    private final Checkbox publicServerPageField = new Checkbox();
    private final TextField publicServerSlugField = new TextField();
    private final TextArea publicServerDescriptionField = new TextArea();
    private final Checkbox autoStartField = new Checkbox();
    private final Checkbox communityVotingEnabledField = new Checkbox();
    private final IntegerField communityVotingTargetVotesField = new IntegerField();
    private final IntegerField communityVotingDurationMinutesField = new IntegerField();
    private final IntegerField communityVotingMaxActivePerUserField = new IntegerField();
    private final IntegerField communityVotingMaxPlayersField = new IntegerField();
    private final IntegerField communityVotingMaxQualifyMinutesField = new IntegerField();
    private final IntegerField communityVotingMaxRaceMinutesField = new IntegerField();
    private final IntegerField communityVotingMaxRaceLapsField = new IntegerField();
    private final ComboBox<String> communityVotingRestartModeSelector = new ComboBox<>();
    private final Checkbox wineEsyncField = new Checkbox();
    private final Checkbox wineFsyncField = new Checkbox();
    private final Checkbox cpuAffinityEnabledField = new Checkbox();
    private final TextField cpuAffinityCoresField = new TextField();
    private final ComboBox<AceServerProfile> instanceProfileSelector = new ComboBox<>();

    /**
     * Only this master checkbox is saved immediately, through saveSelectedScheduleFields; the rule
     * editor fields that follow are persisted only by the save and delete rule buttons.
     */
    private final Checkbox scheduleEnabledField = new Checkbox();
    private final TextField scheduleNameField = new TextField();
    private final Checkbox scheduleRuleEnabledField = new Checkbox();
    /**
     * The day checkboxes map to numbers in selectedDays and setSelectedDays, with Monday as 1
     * through Sunday as 7.
     */
    private final Checkbox mondayField = new Checkbox("Mo");
    private final Checkbox tuesdayField = new Checkbox("Di");
    private final Checkbox wednesdayField = new Checkbox("Mi");
    private final Checkbox thursdayField = new Checkbox("Do");
    private final Checkbox fridayField = new Checkbox("Fr");
    private final Checkbox saturdayField = new Checkbox("Sa");
    private final Checkbox sundayField = new Checkbox("So");
    private final TimePicker scheduleTimeFromField = new TimePicker();
    private final TimePicker scheduleTimeToField = new TimePicker();
    /**
     * Multi-select list of all profiles, filled in refreshFormData, from which names are appended
     * to schedulePresetOrder.
     */
    private final Grid<AceServerProfile> schedulePresetAvailableGrid = new Grid<>(AceServerProfile.class, false);
    private final ComboBox<String> scheduleModeSelector = new ComboBox<>();
    private final IntegerField scheduleGraceSecondsField = new IntegerField();
    private final IntegerField scheduleIntervalMinutesField = new IntegerField();
    /**
     * Shows scheduleItems; selecting a row loads that rule into the editor through
     * fillScheduleEditor.
     */
    private final Grid<AceServerScheduleService.ScheduleItem> scheduleGrid = new Grid<>(AceServerScheduleService.ScheduleItem.class, false);
    private final Grid<String> schedulePresetOrderGrid = new Grid<>(String.class, false);
    /**
     * Working copy of the selected server's rules, reloaded in refreshFormData and written back as
     * a whole by persistScheduleItems; rules are matched by id, never by position.
     */
    private final List<AceServerScheduleService.ScheduleItem> scheduleItems = new ArrayList<>();

    /**
     * Ordered preset names of the rule in the editor; addSelectedPreset and setPresetSelection
     * keep duplicates out, and the first entry is what apply and restart-with-preset use.
     */
    private final List<String> schedulePresetOrder = new ArrayList<>();
    /**
     * Rule currently being edited, or null for a new one; when non-null, saving keeps its id
     * unless the user chooses to save as new.
     */
    private AceServerScheduleService.ScheduleItem selectedScheduleItem;
    /**
     * Name highlighted in the order grid and the target of the up, down and remove buttons;
     * refreshSchedulePresetOrderGrid keeps it pointing at an existing entry or at null.
     */
    private String selectedPresetName;
    private AceServerProfile selectedAvailablePreset;
    private final Span statusLabel = new Span();
    private final Span serverNameLabel = new Span();
    private final Span trackLabel = new Span();
    private final Span portLabel = new Span();
    private final Span networkDiagnosticsLabel = new Span();
    private final Span steamPathLabel = new Span();
    private final Span executableLabel = new Span();
    private final Span wineRuntimeLabel = new Span();
    private final Span winePrefixLabel = new Span();
    private final Span wineAffinityLabel = new Span();
    private final Button startButton;
    private final Button stopButton;
    private final Button restartButton;
    private final Button startAllButton;
    private final Button addServerButton;
    private final Button duplicateServerButton;
    private final Button deleteServerButton;

    /**
     * Handle of the poll listener added in onAttach, kept so that a repeated attach or a detach
     * can remove it instead of stacking listeners.
     */
    private Registration pollRegistration;
    /**
     * Raised while the code itself writes field values; the selector listener and both save
     * methods return early while it is true, so loading a server never writes its values straight
     * back or triggers a second reload.
     */
    private boolean syncingInstanceFields;

    /**
     * Id that every service call uses. It is set from the selector, the query parameter or add and
     * duplicate, moves to the first known id when its server disappears, and becomes 0 when no
     * server exists, which the save methods treat as nothing selected.
     */
    private int selectedServerId = 1;

    /**
     * Erzeugt die Serversteuerung.
     *
     * @param serverProcessService Service für Serverprozesse
     */
    public ServerControlView(AceServerProcessService serverProcessService, AceServerInstanceService serverInstanceService,
                             AceServerProfileService serverProfileService, AceServerScheduleService scheduleService, AdminAuthService adminAuthService,
                             LocalizationService i18n) {
        this.serverProcessService = serverProcessService;
        this.serverInstanceService = serverInstanceService;
        this.serverProfileService = serverProfileService;
        this.scheduleService = scheduleService;
        this.adminAuthService = adminAuthService;
        this.i18n = i18n;
        // The action buttons are built here rather than at their declaration because their
        // captions need the injected localization service.
        this.startButton = new Button(i18n.text("serverControl.start"), event -> startServer());
        this.stopButton = new Button(i18n.text("serverControl.stop"), event -> stopServer());
        this.restartButton = new Button(i18n.text("serverControl.restart"), event -> restartServer());
        this.startAllButton = new Button(i18n.text("serverControl.startAll"), event -> startAllServers());
        this.addServerButton = new Button(i18n.text("serverControl.addServer"), event -> addServer());
        this.duplicateServerButton = new Button(i18n.text("serverControl.duplicateServer"), event -> duplicateServer());
        this.deleteServerButton = new Button(i18n.text("serverControl.deleteServer"), event -> deleteServer());

        setSizeFull();
        setPadding(true);
        setSpacing(true);
        addClassName("server-control-root");

        startButton.addThemeName("primary");
        stopButton.addThemeName("error");
        restartButton.addThemeName("contrast");

        Button refreshButton = new Button(i18n.text("serverControl.refreshLog"), event -> refreshConsole());

        serverSelector.setLabel(i18n.text("nav.server"));
        // Items and the initial value are set before the value-change listener below is
        // registered, so this first selection does not trigger a reload; the form is filled once
        // at the end of the constructor instead.
        refreshServerSelectorItems();
        serverSelector.setWidthFull();
        serverSelector.setItemLabelGenerator(item -> serverSelectorLabel(item));
        serverSelector.addValueChangeListener(event -> {
            // A null value comes from clearing the selector, and changes made while syncing are
            // ignored; any other new id drives a full reload of the form and the status area.
            if (event.getValue() != null && !syncingInstanceFields) {
                selectedServerId = event.getValue();
                LOG.info("Serverauswahl wurde auf ACEvo Steam Server [{}] geaendert", selectedServerId);
                refreshFormData();
                refreshConsole();
            }
        });

        instanceNameField.setLabel(i18n.text("serverControl.instanceName"));
        instanceNameField.setWidth("min(520px, 100%)");
        instanceNameField.addValueChangeListener(event -> saveSelectedInstanceFields());

        serverNameSuffixField.setLabel(i18n.text("serverControl.serverNameSuffix"));
        serverNameSuffixField.setWidth("min(220px, 100%)");
        serverNameSuffixField.addValueChangeListener(event -> saveSelectedInstanceFields());

        appendTrackToServerNameField.setLabel(i18n.text("serverControl.appendTrackToServerName"));
        appendTrackToServerNameField.addValueChangeListener(event -> saveSelectedInstanceFields());

        publicServerPageField.setLabel(i18n.text("serverControl.publicServerPage"));
        publicServerPageField.addValueChangeListener(event -> saveSelectedInstanceFields());

        publicServerSlugField.setLabel(i18n.text("serverControl.publicServerSlug"));
        publicServerSlugField.setHelperText(i18n.text("serverControl.publicServerSlugHint"));
        publicServerSlugField.setWidth("min(280px, 100%)");
        publicServerSlugField.addValueChangeListener(event -> saveSelectedInstanceFields());

        publicServerDescriptionField.setLabel(i18n.text("serverControl.publicServerDescription"));
        publicServerDescriptionField.setHelperText(i18n.text("serverControl.publicServerDescriptionHint"));
        publicServerDescriptionField.setMaxLength(1000);
        publicServerDescriptionField.setWidthFull();
        publicServerDescriptionField.addValueChangeListener(event -> saveSelectedInstanceFields());

        autoStartField.setLabel(i18n.text("serverControl.autoStart"));
        autoStartField.addValueChangeListener(event -> saveSelectedInstanceFields());

        communityVotingEnabledField.setLabel(i18n.text("serverControl.communityVotingEnabled"));
        communityVotingEnabledField.addValueChangeListener(event -> saveSelectedInstanceFields());

        // The numeric voting limits get min and max bounds on the field;
        // saveSelectedInstanceFields passes getValue() through unchanged, so an emptied field
        // reaches its setter as null.
        communityVotingTargetVotesField.setLabel(i18n.text("serverControl.communityVotingTargetVotes"));
        communityVotingTargetVotesField.setMin(1);
        communityVotingTargetVotesField.setMax(500);

        communityVotingDurationMinutesField.setLabel(i18n.text("serverControl.communityVotingDurationMinutes"));
        communityVotingDurationMinutesField.setMin(5);
        communityVotingDurationMinutesField.setMax(10080);

        communityVotingMaxActivePerUserField.setLabel(i18n.text("serverControl.communityVotingMaxActivePerUser"));
        communityVotingMaxActivePerUserField.setMin(1);
        communityVotingMaxActivePerUserField.setMax(50);
        communityVotingMaxActivePerUserField.setHelperText(i18n.text("serverControl.communityVotingMaxActivePerUserHelper"));

        communityVotingMaxPlayersField.setLabel(i18n.text("serverControl.communityVotingMaxPlayers"));
        communityVotingMaxPlayersField.setMin(1);
        communityVotingMaxPlayersField.setMax(128);

        communityVotingMaxQualifyMinutesField.setLabel(i18n.text("serverControl.communityVotingMaxQualifyMinutes"));
        communityVotingMaxQualifyMinutesField.setMin(0);
        communityVotingMaxQualifyMinutesField.setMax(180);

        communityVotingMaxRaceMinutesField.setLabel(i18n.text("serverControl.communityVotingMaxRaceMinutes"));
        communityVotingMaxRaceMinutesField.setMin(1);
        communityVotingMaxRaceMinutesField.setMax(1440);

        communityVotingMaxRaceLapsField.setLabel(i18n.text("serverControl.communityVotingMaxRaceLaps"));
        communityVotingMaxRaceLapsField.setMin(1);
        communityVotingMaxRaceLapsField.setMax(500);

        communityVotingRestartModeSelector.setLabel(i18n.text("serverControl.communityVotingRestartMode"));
        communityVotingRestartModeSelector.setHelperText(i18n.text("serverControl.votingRestartModeHelper"));
        // The stored values are the raw keys listed here; the displayed text is looked up per key
        // under the serverControl.votingScheduleMode prefix.
        communityVotingRestartModeSelector.setItems(
                "applyPresetOnly",
                "applyPresetAndRestartIfRunning",
                "applyPresetAndStart",
                "applyPresetRestartWaitEmpty",
                "applyPresetRestartAfterRace",
                "applyPresetRestartAfterSession");
        communityVotingRestartModeSelector.setItemLabelGenerator(item -> votingScheduleModeText((String) item));
        communityVotingRestartModeSelector.setWidth("min(430px, 100%)");

        // One loop gives the seven numeric voting fields the same width, step buttons and save
        // listener.
        List.of(
                communityVotingTargetVotesField,
                communityVotingDurationMinutesField,
                communityVotingMaxActivePerUserField,
                communityVotingMaxPlayersField,
                communityVotingMaxQualifyMinutesField,
                communityVotingMaxRaceMinutesField,
                communityVotingMaxRaceLapsField
        ).forEach(field -> {
            field.setWidth("min(190px, 100%)");
            field.setStepButtonsVisible(true);
            field.addValueChangeListener(event -> saveSelectedInstanceFields());
        });
        communityVotingRestartModeSelector.addValueChangeListener(event -> saveSelectedInstanceFields());

        wineEsyncField.setLabel(i18n.text("serverControl.wineEsync"));
        wineEsyncField.addValueChangeListener(event -> saveSelectedInstanceFields());

        wineFsyncField.setLabel(i18n.text("serverControl.wineFsync"));
        wineFsyncField.addValueChangeListener(event -> saveSelectedInstanceFields());

        cpuAffinityEnabledField.setLabel(i18n.text("serverControl.cpuAffinityEnabled"));
        cpuAffinityEnabledField.addValueChangeListener(event -> saveSelectedInstanceFields());

        cpuAffinityCoresField.setLabel(i18n.text("serverControl.cpuAffinityCores"));
        cpuAffinityCoresField.setWidth("min(220px, 100%)");
        cpuAffinityCoresField.setHelperText(i18n.text("serverControl.cpuAffinityHint"));
        cpuAffinityCoresField.addValueChangeListener(event -> saveSelectedInstanceFields());

        instanceProfileSelector.setLabel(i18n.text("serverControl.instanceSetup"));
        instanceProfileSelector.setWidth("min(320px, 100%)");
        // Profiles without a name show "-" rather than an empty label.
        instanceProfileSelector.setItemLabelGenerator(item -> item.getName() == null ? "-" : item.getName());
        instanceProfileSelector.addValueChangeListener(event -> saveSelectedInstanceFields());

        scheduleEnabledField.setLabel(i18n.text("serverControl.scheduleEnabled"));
        scheduleEnabledField.addValueChangeListener(event -> saveSelectedScheduleFields());

        scheduleNameField.setLabel(i18n.text("serverControl.scheduleName"));
        scheduleNameField.setWidthFull();

        scheduleRuleEnabledField.setLabel(i18n.text("serverControl.scheduleRuleEnabled"));

        scheduleTimeFromField.setLabel(i18n.text("serverControl.scheduleTimeFrom"));
        scheduleTimeFromField.setStep(Duration.ofMinutes(5));
        scheduleTimeToField.setLabel(i18n.text("serverControl.scheduleTimeTo"));
        scheduleTimeToField.setStep(Duration.ofMinutes(5));

        configureSchedulePresetAvailableGrid();

        scheduleModeSelector.setLabel(i18n.text("serverControl.scheduleMode"));
        scheduleModeSelector.setHelperText(i18n.text("serverControl.restartModeHelper"));
        scheduleModeSelector.setWidth("min(360px, 100%)");
        // The schedule mode list adds restartOnly and three random-interval modes to the six
        // voting modes; which keys count as random is decided by
        // AceServerScheduleService.isRandomIntervalMode, not by this list.
        scheduleModeSelector.setItems(
                "applyPresetOnly",
                "applyPresetAndRestartIfRunning",
                "applyPresetAndStart",
                "applyPresetRestartWaitEmpty",
                "applyPresetRestartAfterRace",
                "applyPresetRestartAfterSession",
                "restartOnly",
                "randomPresetHard",
                "randomPresetWaitEmpty",
                "randomPresetAfterRace");
        scheduleModeSelector.setItemLabelGenerator(item -> scheduleModeText((String) item));
        // A mode change only toggles which timing fields are editable; nothing is saved until the
        // rule itself is saved.
        scheduleModeSelector.addValueChangeListener(event -> updateScheduleModeFields());

        scheduleGraceSecondsField.setLabel(i18n.text("serverControl.scheduleGraceSeconds"));
        scheduleGraceSecondsField.setMin(0);

        scheduleIntervalMinutesField.setLabel(i18n.text("serverControl.scheduleIntervalMinutes"));
        scheduleIntervalMinutesField.setHelperText(i18n.text("serverControl.scheduleIntervalHint"));
        // The interval field accepts at least 1 minute; a rule stored without an interval is shown
        // as 120 by intervalMinutes.
        scheduleIntervalMinutesField.setMin(1);

        configureScheduleGrid();
        configureSchedulePresetOrderGrid();

        FlexLayout actionButtons = new FlexLayout(
                startButton,
                stopButton,
                restartButton,
                startAllButton,
                refreshButton,
                addServerButton,
                duplicateServerButton,
                deleteServerButton
        );
        actionButtons.setWidthFull();
        actionButtons.setFlexWrap(FlexLayout.FlexWrap.WRAP);
        actionButtons.getStyle().set("gap", "var(--lumo-space-s)");

        VerticalLayout actions = new VerticalLayout(serverSelector, actionButtons);
        actions.setWidthFull();
        actions.setSpacing(true);
        actions.setPadding(false);

        statusLabel.addClassName("server-status");
        serverNameLabel.addClassName("server-info");
        trackLabel.addClassName("server-info");
        portLabel.addClassName("server-info");
        networkDiagnosticsLabel.addClassName("server-info");
        steamPathLabel.addClassName("server-path-info");
        executableLabel.addClassName("server-path-info");
        wineRuntimeLabel.addClassName("server-path-info");
        winePrefixLabel.addClassName("server-path-info");
        wineAffinityLabel.addClassName("server-path-info");

        Div infoPanel = new Div(statusLabel, serverNameLabel, trackLabel, portLabel, networkDiagnosticsLabel);
        infoPanel.addClassName("server-info-panel");

        HorizontalLayout primaryInstanceFields = new HorizontalLayout(
                instanceNameField,
                serverNameSuffixField,
                appendTrackToServerNameField,
                autoStartField,
                instanceProfileSelector);
        primaryInstanceFields.setWidthFull();
        primaryInstanceFields.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.END);
        primaryInstanceFields.setFlexGrow(2, instanceNameField);

        HorizontalLayout publicInstanceFields = new HorizontalLayout(
                publicServerPageField,
                publicServerSlugField,
                publicServerDescriptionField);
        publicInstanceFields.setWidthFull();
        publicInstanceFields.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.END);
        publicInstanceFields.setFlexGrow(1, publicServerDescriptionField);

        HorizontalLayout wineInstanceFields = new HorizontalLayout(
                wineEsyncField,
                wineFsyncField,
                cpuAffinityEnabledField,
                cpuAffinityCoresField);
        wineInstanceFields.setWidthFull();
        wineInstanceFields.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.END);

        VerticalLayout instanceFields = new VerticalLayout(primaryInstanceFields, publicInstanceFields, wineInstanceFields);
        instanceFields.setWidthFull();
        instanceFields.setPadding(false);
        instanceFields.setSpacing(true);

        // Form data and status are loaded only after every component is added and configured, so
        // the setValue calls run against fully wired fields while syncingInstanceFields keeps
        // their listeners from saving.
        add(new H2(i18n.text("serverControl.title")), infoPanel, actions, instanceFields, buildCommunityVotingPanel(), buildSchedulePanel());
        refreshFormData();
        refreshConsole();
        LOG.info("ServerControlView wurde initialisiert");
    }

    /**
     * Supplies the injected auth service to the AdminProtectedView contract.
     */
    @Override
    public AdminAuthService getAdminAuthService() {
        return adminAuthService;
    }

    @Override
    public void beforeEnter(BeforeEnterEvent event) {
        // The interface's own beforeEnter runs first, and then an optional serverId query
        // parameter selects a server. Only its first value is used, parseServerId turns
        // non-numeric text into null, which Optional.map turns into an empty result, and ids not
        // reported by getServerIds are ignored. Example: ?serverId=2 with known ids [1, 2] selects
        // server 2 and reloads the form, while ?serverId=x or ?serverId=9 keeps the current
        // selection.
        AdminProtectedView.super.beforeEnter(event);
        event.getLocation().getQueryParameters().getParameters().getOrDefault("serverId", List.of()).stream()
                .findFirst()
                .map(this::parseServerId)
                .filter(serverId -> serverProcessService.getServerIds().contains(serverId))
                .ifPresent(serverId -> {
                    selectedServerId = serverId;
                    serverSelector.setValue(serverId);
                    refreshFormData();
                    refreshConsole();
                });
    }

    /**
     * Builds the schedule section: the rule editor rows, the two preset lists side by side, the
     * rule action buttons and the grid of saved rules. The validate button checks the selected
     * server's configuration and reports through handleResult, like the start and stop actions.
     */
    private VerticalLayout buildSchedulePanel() {
        Button validateButton = new Button(i18n.text("serverControl.validateSetup"),
                event -> handleResult(serverProcessService.validateServerConfiguration(selectedServerId)));

        Button applyPresetButton = new Button(i18n.text("serverControl.applyPreset"),
                event -> applySchedulePreset());

        Button restartWithPresetButton = new Button(i18n.text("serverControl.restartWithPreset"),
                event -> restartWithSchedulePreset());

        Button saveRuleButton = new Button(i18n.text("serverControl.saveScheduleRule"), event -> saveScheduleRule());
        saveRuleButton.addThemeName("primary");

        Button newRuleButton = new Button(i18n.text("serverControl.newScheduleRule"), event -> clearScheduleEditor());

        Button deleteRuleButton = new Button(i18n.text("serverControl.deleteScheduleRule"), event -> deleteScheduleRule());
        deleteRuleButton.addThemeName("error");

        HorizontalLayout daysRow = new HorizontalLayout(
                mondayField,
                tuesdayField,
                wednesdayField,
                thursdayField,
                fridayField,
                saturdayField,
                sundayField);
        daysRow.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.CENTER);

        FlexLayout firstRow = new FlexLayout(
                scheduleEnabledField,
                scheduleRuleEnabledField,
                scheduleNameField,
                scheduleTimeFromField,
                scheduleTimeToField
        );
        firstRow.addClassName("server-schedule-row");
        firstRow.setWidthFull();

        FlexLayout secondRow = new FlexLayout(
                scheduleModeSelector,
                scheduleGraceSecondsField,
                scheduleIntervalMinutesField
        );
        secondRow.addClassName("server-schedule-row");
        secondRow.setWidthFull();

        Button addPresetButton = new Button(i18n.text("serverControl.addSchedulePreset"), event -> addSelectedPreset());
        // Up and down pass -1 and +1 as the index shift to moveSelectedPreset.
        Button movePresetUpButton = new Button(i18n.text("common.up"), event -> moveSelectedPreset(-1));
        Button movePresetDownButton = new Button(i18n.text("common.down"), event -> moveSelectedPreset(1));
        Button removePresetButton = new Button(i18n.text("serverControl.removeSchedulePreset"), event -> removeSelectedPreset());
        removePresetButton.addThemeName("error");

        FlexLayout presetButtons = new FlexLayout(movePresetUpButton, movePresetDownButton, removePresetButton);
        presetButtons.setFlexWrap(FlexLayout.FlexWrap.WRAP);
        presetButtons.getStyle().set("gap", "var(--lumo-space-s)");

        VerticalLayout availablePresetLayout = new VerticalLayout(
                new Span(i18n.text("serverControl.scheduleAvailablePresets")),
                schedulePresetAvailableGrid,
                addPresetButton);
        availablePresetLayout.addClassName("server-schedule-preset-card");
        availablePresetLayout.setPadding(false);
        availablePresetLayout.setSpacing(true);
        availablePresetLayout.setWidthFull();

        VerticalLayout presetOrderLayout = new VerticalLayout(
                new Span(i18n.text("serverControl.schedulePresetOrder")),
                schedulePresetOrderGrid,
                presetButtons);
        presetOrderLayout.addClassName("server-schedule-preset-card");
        presetOrderLayout.setPadding(false);
        presetOrderLayout.setSpacing(true);
        presetOrderLayout.setWidthFull();

        HorizontalLayout presetLists = new HorizontalLayout(
                availablePresetLayout,
                presetOrderLayout);
        presetLists.addClassName("server-schedule-preset-lists");
        presetLists.setWidthFull();

        HorizontalLayout buttons = new HorizontalLayout(
                saveRuleButton,
                newRuleButton,
                deleteRuleButton,
                validateButton,
                applyPresetButton,
                restartWithPresetButton);
        buttons.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.END);

        Span scheduleHint = new Span(i18n.text("serverControl.scheduleHelp"));
        scheduleHint.addClassName("server-info");

        VerticalLayout layout = new VerticalLayout(
                new H2(i18n.text("serverControl.schedule")),
                scheduleHint,
                firstRow,
                daysRow,
                secondRow,
                presetLists,
                buttons,
                scheduleGrid
        );
        layout.setPadding(false);
        layout.setSpacing(true);
        layout.setWidthFull();
        return layout;
    }

    /**
     * Lays out the community voting fields in two wrapping rows, with the general settings first
     * and the per-vote limits second.
     */
    private VerticalLayout buildCommunityVotingPanel() {
        FlexLayout firstRow = new FlexLayout(
                communityVotingEnabledField,
                communityVotingTargetVotesField,
                communityVotingDurationMinutesField,
                communityVotingMaxActivePerUserField,
                communityVotingRestartModeSelector
        );
        firstRow.addClassName("server-schedule-row");
        firstRow.setWidthFull();

        FlexLayout limitsRow = new FlexLayout(
                communityVotingMaxPlayersField,
                communityVotingMaxQualifyMinutesField,
                communityVotingMaxRaceMinutesField,
                communityVotingMaxRaceLapsField
        );
        limitsRow.addClassName("server-schedule-row");
        limitsRow.setWidthFull();

        Span hint = new Span(i18n.text("serverControl.votingHelp"));
        hint.addClassName("server-info");

        VerticalLayout layout = new VerticalLayout(
                new H2(i18n.text("serverControl.communityVoting")),
                hint,
                firstRow,
                limitsRow
        );
        layout.setWidthFull();
        layout.setPadding(false);
        layout.setSpacing(true);
        return layout;
    }

    /**
     * Applies the first name in the rotation list, not the row highlighted in the order grid, to
     * the selected server; an empty list only shows a notice.
     */
    private void applySchedulePreset() {
        String presetName = firstSelectedPresetName();
        if (presetName.isBlank()) {
            Notification.show(i18n.text("serverControl.noSchedulePreset"), 5000, Notification.Position.BOTTOM_END);
            return;
        }
        handleResult(scheduleService.applyPreset((long) selectedServerId, presetName));
    }

    /**
     * Uses the same preset choice as applySchedulePreset, but hands it to restartWithPreset
     * together with a true flag.
     */
    private void restartWithSchedulePreset() {
        String presetName = firstSelectedPresetName();
        if (presetName.isBlank()) {
            Notification.show(i18n.text("serverControl.noSchedulePreset"), 5000, Notification.Position.BOTTOM_END);
            return;
        }
        handleResult(scheduleService.restartWithPreset((long) selectedServerId, presetName, true));
    }

    /**
     * Columns render each rule's name, days, timing, preset rotation, mode and enabled flag. A
     * single-select listener loads the chosen rule into the editor, and a deselect passes null,
     * which fillScheduleEditor ignores.
     */
    private void configureScheduleGrid() {
        scheduleGrid.addColumn(AceServerScheduleService.ScheduleItem::name)
                .setHeader(i18n.text("common.name"))
                .setAutoWidth(true);
        scheduleGrid.addColumn(item -> scheduleDaysText(item))
                .setHeader(i18n.text("serverControl.scheduleDays"))
                .setAutoWidth(true);
        scheduleGrid.addColumn(item -> scheduleTimingText(item))
                .setHeader(i18n.text("serverControl.scheduleTiming"))
                .setAutoWidth(true);
        scheduleGrid.addColumn(item -> String.join(", ", item.presetNames()))
                .setHeader(i18n.text("serverControl.schedulePresetRotation"))
                .setFlexGrow(2);
        scheduleGrid.addColumn(item -> scheduleModeText(item.restartMode()))
                .setHeader(i18n.text("serverControl.scheduleMode"))
                .setAutoWidth(true);
        // Boolean.TRUE.equals treats a null enabled flag as no.
        scheduleGrid.addColumn(item -> Boolean.TRUE.equals(item.enabled()) ? i18n.text("common.yes") : i18n.text("common.no"))
                .setHeader(i18n.text("serverControl.scheduleRuleEnabled"))
                .setAutoWidth(true);
        scheduleGrid.setWidthFull();
        scheduleGrid.setHeight("340px");
        scheduleGrid.asSingleSelect().addValueChangeListener(event -> {
            selectedScheduleItem = event.getValue();
            fillScheduleEditor(selectedScheduleItem);
        });
    }

    private void configureSchedulePresetAvailableGrid() {
        schedulePresetAvailableGrid.addColumn(item -> item.getName() == null ? "-" : item.getName())
                .setHeader(i18n.text("serverControl.scheduleAvailablePresets"))
                .setAutoWidth(true)
                .setFlexGrow(1);
        schedulePresetAvailableGrid.setWidthFull();
        schedulePresetAvailableGrid.setHeight("260px");
        schedulePresetAvailableGrid.setSelectionMode(Grid.SelectionMode.MULTI);
        schedulePresetAvailableGrid.asMultiSelect().addValueChangeListener(event -> {
            selectedAvailablePreset = event.getValue().stream().findFirst().orElse(null);
        });
    }

    /**
     * Appends every checked profile name that is neither blank nor already in the rotation,
     * keeping the existing order and adding new names in the selection set's iteration order.
     * Example: rotation [A] with A and B checked becomes [A, B]. The first checked name becomes
     * the highlighted entry, and an empty check set only shows a notice.
     */
    private void addSelectedPreset() {
        Set<AceServerProfile> selectedPresets = schedulePresetAvailableGrid.asMultiSelect().getSelectedItems();
        if (selectedPresets.isEmpty()) {
            Notification.show(i18n.text("serverControl.noSchedulePreset"), 5000, Notification.Position.BOTTOM_END);
            return;
        }
        List<String> selectedPresetNames = selectedPresets.stream()
                .map(AbstractNamedPersistence::getName)
                .filter(name -> name != null && !name.isBlank())
                .toList();
        for (String presetName : selectedPresetNames) {
            if (!schedulePresetOrder.contains(presetName)) {
                schedulePresetOrder.add(presetName);
            }
        }
        selectedPresetName = selectedPresetNames.stream().findFirst().orElse(selectedPresetName);
        refreshSchedulePresetOrderGrid();
    }

    private void configureSchedulePresetOrderGrid() {
        // Each row is the preset name itself; the single-select listener keeps selectedPresetName
        // in step with the highlighted row, including null on deselect.
        schedulePresetOrderGrid.addColumn(item -> item)
                .setHeader(i18n.text("serverControl.schedulePresetOrder"))
                .setAutoWidth(true)
                .setFlexGrow(1);
        schedulePresetOrderGrid.setWidthFull();
        schedulePresetOrderGrid.setHeight("260px");
        schedulePresetOrderGrid.asSingleSelect().addValueChangeListener(event -> selectedPresetName = event.getValue());
    }

    /**
     * A rename of an existing rule is confirmed first: when a rule is loaded and the name field
     * holds a different non-blank name, the dialog decides between overwriting and saving a copy.
     * A blank or unchanged name saves over the loaded rule directly, and with no rule loaded a new
     * one is created.
     */
    private void saveScheduleRule() {
        if (selectedScheduleItem != null) {
            String currentName = value(selectedScheduleItem.name(), "");
            String newName = value(scheduleNameField.getValue(), "");
            if (!newName.isBlank() && !newName.equals(currentName)) {
                openScheduleRenameDialog();
                return;
            }
        }
        saveScheduleRule(false);
    }

    /**
     * Offers three choices: overwrite keeps the loaded rule's id, new saves under a fresh id, and
     * cancel closes without saving. The question text reads selectedScheduleItem, so the dialog
     * may only be opened while a rule is loaded.
     */
    private void openScheduleRenameDialog() {
        Dialog dialog = new Dialog();
        dialog.addClassName("profile-dialog");
        dialog.setHeaderTitle(i18n.text("serverControl.scheduleRenameDialog.title"));

        Span question = new Span(i18n.text("serverControl.scheduleRenameDialog.question",
                value(selectedScheduleItem.name(), ""),
                value(scheduleNameField.getValue(), "")));

        Button overwriteButton = new Button(i18n.text("serverControl.scheduleRenameDialog.overwrite"), event -> {
            dialog.close();
            saveScheduleRule(false);
        });
        overwriteButton.addThemeName("primary");

        Button newButton = new Button(i18n.text("serverControl.scheduleRenameDialog.new"), event -> {
            dialog.close();
            saveScheduleRule(true);
        });

        Button cancelButton = new Button(i18n.text("common.cancel"), event -> dialog.close());

        HorizontalLayout actions = new HorizontalLayout(overwriteButton, newButton, cancelButton);
        actions.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.CENTER);

        VerticalLayout content = new VerticalLayout(question, actions);
        content.setPadding(false);
        content.setSpacing(true);
        dialog.add(content);
        dialog.open();
    }

    /**
     * Builds a rule from the editor and replaces any rule with the same id in scheduleItems before
     * persisting the whole list. A preset is required for every mode except restartOnly, including
     * a null mode. Outside random modes both times must be set and the end may not be earlier than
     * the start: 19:00 to 21:00 and 19:00 to 19:00 pass, while 21:00 to 19:00 is rejected.
     */
    private void saveScheduleRule(boolean saveAsNew) {
        // A copy, so later edits to the rotation list do not change the preset list held by the
        // saved rule.
        List<String> presets = new ArrayList<>(schedulePresetOrder);
        if (presetRequired(scheduleModeSelector.getValue()) && presets.isEmpty()) {
            Notification.show(i18n.text("serverControl.noSchedulePreset"), 5000, Notification.Position.BOTTOM_END);
            return;
        }
        LocalTime from = scheduleTimeFromField.getValue();
        LocalTime to = scheduleTimeToField.getValue();
        boolean randomMode = randomIntervalMode(scheduleModeSelector.getValue());
        if (!randomMode && (from == null || to == null || to.isBefore(from))) {
            Notification.show(i18n.text("serverControl.invalidScheduleTime"), 5000, Notification.Position.BOTTOM_END);
            return;
        }

        // A fresh UUID is used for a new rule or a save-as-new. For those, lastRunKey and
        // nextPresetIndex below are reset to "" and 0; when overwriting they are carried over, so
        // an edited rule keeps its rotation position.
        String id = selectedScheduleItem == null || saveAsNew ? UUID.randomUUID().toString() : selectedScheduleItem.id();
        // Random modes store "00:00" for both times because their timing comes from the interval.
        // A blank name, a null mode, an empty grace field and an empty interval fall back to
        // Restart, applyPresetAndRestartIfRunning, 30 seconds and 120 minutes.
        AceServerScheduleService.ScheduleItem item = new AceServerScheduleService.ScheduleItem(
                id,
                value(scheduleNameField.getValue(), "Restart"),
                Boolean.TRUE.equals(scheduleRuleEnabledField.getValue()),
                selectedDays(),
                randomMode ? "00:00" : timeText(from, "19:00"),
                randomMode ? "00:00" : timeText(to, timeText(from, "19:00")),
                presets,
                value(scheduleModeSelector.getValue(), "applyPresetAndRestartIfRunning"),
                scheduleGraceSecondsField.getValue() == null ? 30 : scheduleGraceSecondsField.getValue(),
                selectedScheduleItem == null || saveAsNew ? "" : selectedScheduleItem.lastRunKey(),
                selectedScheduleItem == null || saveAsNew ? 0 : selectedScheduleItem.nextPresetIndex(),
                scheduleIntervalMinutesField.getValue() == null ? 120 : scheduleIntervalMinutesField.getValue());

        // Removing by id and then appending moves an edited rule to the end of the list.
        scheduleItems.removeIf(existing -> existing.id().equals(item.id()));
        scheduleItems.add(item);
        persistScheduleItems();
        selectedScheduleItem = item;
        // Selecting the saved rule in the grid keeps the grid and the editor pointing at the same
        // stored rule.
        scheduleGrid.asSingleSelect().setValue(item);
    }

    /**
     * Does nothing when no rule is loaded; otherwise it removes the rule by id, persists the
     * shortened list and resets the editor to a blank new rule.
     */
    private void deleteScheduleRule() {
        if (selectedScheduleItem == null) {
            return;
        }
        scheduleItems.removeIf(item -> item.id().equals(selectedScheduleItem.id()));
        selectedScheduleItem = null;
        persistScheduleItems();
        clearScheduleEditor();
    }

    /**
     * Writes scheduleItems for the selected server through the schedule service, then refreshes
     * the grid and shows a confirmation; if no instance exists for the id, nothing is saved and no
     * notice appears. Saving at least one rule while the master switch is off sets the flag on the
     * instance passed to saveScheduleItems and ticks the checkbox with syncing raised, so
     * saveSelectedScheduleFields does not also save the instance.
     */
    private void persistScheduleItems() {
        serverInstanceService.findById((long) selectedServerId).ifPresent(instance -> {
            if (!scheduleItems.isEmpty() && !instance.isRestartScheduleEnabled()) {
                instance.setRestartScheduleEnabled(true);
                syncingInstanceFields = true;
                try {
                    scheduleEnabledField.setValue(true);
                } finally {
                    syncingInstanceFields = false;
                }
            }
            scheduleService.saveScheduleItems(instance, scheduleItems);
            // One log line per rule; the interval only applies to random modes and is logged as -
            // otherwise.
            scheduleItems.forEach(item -> {
                boolean randomMode = randomIntervalMode(item.restartMode());
                LOG.info("#### INFO #### Zeitplan fuer Server [{}] gespeichert: Regel [{}], aktiv={}, Modus={}, Presets={}, Intervall={} Minuten",
                        selectedServerId,
                        item.name(),
                        item.enabled(),
                        item.restartMode(),
                        item.presetNames() == null ? 0 : item.presetNames().size(),
                        randomMode ? intervalMinutes(item) : "-");
            });
            // The items are reset and the current rule is reselected so the grid shows the list
            // just saved and stays on the same rule.
            scheduleGrid.setItems(scheduleItems);
            if (selectedScheduleItem != null) {
                scheduleGrid.asSingleSelect().setValue(selectedScheduleItem);
            }
            Notification.show(i18n.text("serverControl.scheduleSaved"), 2500, Notification.Position.BOTTOM_END);
        });
    }

    /**
     * Returns the trimmed text as an int, or null when it is not a number; null input is parsed as
     * an empty string and so also yields null.
     */
    private Integer parseServerId(String value) {
        try {
            return Integer.parseInt(value == null ? "" : value.trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * Turns on UI polling for this view and registers one poll listener that refreshes status and
     * runtime details; any earlier registration is removed first, so re-attaching does not add a
     * second listener.
     */
    @Override
    protected void onAttach(AttachEvent attachEvent) {
        super.onAttach(attachEvent);
        attachEvent.getUI().setPollInterval(SERVER_CONTROL_POLL_INTERVAL_MILLIS);
        removePollRegistration();
        pollRegistration = attachEvent.getUI().addPollListener(event -> {
            updateStatus();
            updatePathInfo();
        });
    }

    /**
     * Removes the poll listener and sets the interval to -1, which switches polling off for the
     * UI, before the normal detach handling.
     */
    @Override
    protected void onDetach(DetachEvent detachEvent) {
        removePollRegistration();
        detachEvent.getUI().setPollInterval(-1);
        super.onDetach(detachEvent);
    }

    private void removePollRegistration() {
        if (pollRegistration != null) {
            pollRegistration.remove();
            pollRegistration = null;
        }
    }

    /**
     * Reloads the ids and keeps selectedServerId valid. With no ids it becomes 0 and the selector
     * is cleared; an id that is no longer listed falls back to the first one, so ids [1, 3] with 2
     * selected picks 1. Setting a new value outside syncing runs the selector listener, which
     * reloads the form for that id; add, duplicate and delete rely on this.
     */
    private void refreshServerSelectorItems() {
        List<Integer> serverIds = serverProcessService.getServerIds();
        serverSelector.setItems(serverIds);
        if (serverIds.isEmpty()) {
            selectedServerId = 0;
            serverSelector.clear();
            return;
        }
        if (!serverIds.contains(selectedServerId)) {
            selectedServerId = serverIds.get(0);
        }
        serverSelector.setValue(selectedServerId);
    }

    /**
     * Label for one id in the selector: the instance name, or "Server <id>" such as "Server 3"
     * when the name is blank or no instance is found.
     */
    private String serverSelectorLabel(Integer serverId) {
        if (serverId == null) {
            return "";
        }
        return serverInstanceService.findById(serverId.longValue())
                .map(instance -> instance.getName() == null || instance.getName().isBlank() ? "Server " + serverId : instance.getName())
                .orElse("Server " + serverId);
    }

    /**
     * Creates an instance, selects its id and lets refreshServerSelectorItems switch the selector
     * to it, whose listener reloads the form. A RuntimeException from the service is shown for 10
     * seconds, and the selection stays as it was because the assignment never happens.
     */
    private void addServer() {
        try {
            selectedServerId = serverInstanceService.addInstance().getId().intValue();
            refreshServerSelectorItems();
            refreshConsole();
            Notification.show(i18n.text("serverControl.serverAdded"), 3000, Notification.Position.BOTTOM_END);
        } catch (RuntimeException ex) {
            Notification.show(ex.getMessage(), 10000, Notification.Position.BOTTOM_END);
        }
    }

    /**
     * Same flow as addServer, using a copy of the selected instance.
     */
    private void duplicateServer() {
        try {
            selectedServerId = serverInstanceService.duplicateInstance((long) selectedServerId).getId().intValue();
            refreshServerSelectorItems();
            refreshConsole();
            Notification.show(i18n.text("serverControl.serverDuplicated"), 3000, Notification.Position.BOTTOM_END);
        } catch (RuntimeException ex) {
            Notification.show(ex.getMessage(), 10000, Notification.Position.BOTTOM_END);
        }
    }

    /**
     * Refuses to delete a running server. After deletion the selector falls back to the first
     * remaining id; with none left, selectedServerId becomes 0 and the save methods stop writing.
     */
    private void deleteServer() {
        if (serverProcessService.isRunning(selectedServerId)) {
            Notification.show(i18n.text("serverControl.deleteRunningDenied"), 10000, Notification.Position.BOTTOM_END);
            return;
        }
        try {
            serverInstanceService.deleteInstance((long) selectedServerId);
            refreshServerSelectorItems();
            refreshConsole();
            Notification.show(i18n.text("serverControl.serverDeleted"), 3000, Notification.Position.BOTTOM_END);
        } catch (RuntimeException ex) {
            Notification.show(ex.getMessage(), 10000, Notification.Position.BOTTOM_END);
        }
    }

    private void startServer() {
        LOG.info("Start button fuer ACEvo Steam Server [{}] wurde gedrueckt", selectedServerId);
        handleResult(serverProcessService.startServer(selectedServerId));
    }

    private void stopServer() {
        LOG.info("Stop button fuer ACEvo Steam Server [{}] wurde gedrueckt", selectedServerId);
        handleResult(serverProcessService.stopServer(selectedServerId));
    }

    /**
     * Restart goes through the schedule service rather than the process service, with the id
     * widened to long.
     */
    private void restartServer() {
        LOG.info("Restart button fuer ACEvo Steam Server [{}] wurde gedrueckt", selectedServerId);
        handleResult(scheduleService.restartServer((long) selectedServerId));
    }

    private void startAllServers() {
        LOG.info("Start-All button fuer ACEvo Steam Server wurde gedrueckt");
        handleResult(serverProcessService.startAllServers());
    }

    /**
     * Shows the service's message for 3 seconds on success and 10 on failure, and tags the notice
     * with the server-action theme plus success or error for styling. It then re-reads status so
     * the buttons reflect the new state at once instead of at the next poll.
     */
    private void handleResult(AceServerProcessService.ServerActionResult result) {
        Notification notification = Notification.show(result.message(), result.success() ? 3000 : 10000,
                Notification.Position.BOTTOM_END);
        notification.getElement().getThemeList().add("server-action");
        notification.getElement().getThemeList().add(result.success() ? "success" : "error");
        refreshConsole();
    }

    /**
     * Refreshes the status line and runtime details for the current id; it runs after every action
     * and selection change, and its two steps also run on each poll.
     */
    private void refreshConsole() {
        updateStatus();
        updatePathInfo();
    }

    /**
     * Reloads everything for selectedServerId with syncing raised, so none of the setValue calls
     * save back. Profiles feed both the setup selector and the available-preset grid. When the
     * instance is missing, the fields are cleared instead, with the esync box set to true and the
     * rule editor's rotation, mode, grace and interval emptied. The flag is lowered in finally, so
     * an exception while loading does not leave saving switched off.
     */
    private void refreshFormData() {
        syncingInstanceFields = true;
        try {
            List<AceServerProfile> profiles = serverProfileService.findAllProfiles();
            instanceProfileSelector.setItems(profiles);
            schedulePresetAvailableGrid.setItems(profiles);
            serverInstanceService.findById((long) selectedServerId).ifPresentOrElse(instance -> {
                instanceNameField.setValue(instance.getName() == null ? "" : instance.getName());
                serverNameSuffixField.setValue(instance.getServerNameSuffix() == null ? "" : instance.getServerNameSuffix());
                appendTrackToServerNameField.setValue(instance.isAppendTrackToServerName());
                publicServerPageField.setValue(instance.isPublicServerPage());
                publicServerSlugField.setValue(instance.getPublicPageSlug() == null ? "" : instance.getPublicPageSlug());
                publicServerDescriptionField.setValue(instance.getDescription() == null ? "" : instance.getDescription());
                autoStartField.setValue(instance.isAutoStart());
                communityVotingEnabledField.setValue(instance.isCommunityVotingEnabled());
                communityVotingTargetVotesField.setValue(instance.getCommunityVotingTargetVotes());
                communityVotingDurationMinutesField.setValue(instance.getCommunityVotingDurationMinutes());
                communityVotingMaxActivePerUserField.setValue(instance.getCommunityVotingMaxActivePerUser());
                communityVotingMaxPlayersField.setValue(instance.getCommunityVotingMaxPlayers());
                communityVotingMaxQualifyMinutesField.setValue(instance.getCommunityVotingMaxQualifyMinutes());
                communityVotingMaxRaceMinutesField.setValue(instance.getCommunityVotingMaxRaceMinutes());
                communityVotingMaxRaceLapsField.setValue(instance.getCommunityVotingMaxRaceLaps());
                communityVotingRestartModeSelector.setValue(value(instance.getCommunityVotingRestartMode(), "applyPresetRestartAfterRace"));
                wineEsyncField.setValue(instance.isWineEsyncEnabled());
                wineFsyncField.setValue(instance.isWineFsyncEnabled());
                cpuAffinityEnabledField.setValue(instance.isCpuAffinityEnabled());
                cpuAffinityCoresField.setValue(instance.getCpuAffinityCores() == null ? "" : instance.getCpuAffinityCores());
                // The stored profile is matched by id against the list just loaded, so the
                // selector's value is one of its own items; a profile with no match leaves the
                // selector empty.
                AceServerProfile selectedProfile = instance.getProfile();
                if (selectedProfile != null) {
                    instanceProfileSelector.setValue(profiles.stream()
                            .filter(profile -> profile.getId().equals(selectedProfile.getId()))
                            .findFirst()
                            .orElse(null));
                } else {
                    instanceProfileSelector.clear();
                }
                scheduleEnabledField.setValue(instance.isRestartScheduleEnabled());
                scheduleItems.clear();
                // The rules are reloaded and the editor is reattached to the previously loaded
                // rule by id, or reset when that rule is not in this server's list.
                scheduleItems.addAll(scheduleService.getScheduleItems(instance));
                scheduleGrid.setItems(scheduleItems);
                restoreScheduleEditorSelection();
            }, () -> {
                instanceNameField.clear();
                serverNameSuffixField.clear();
                appendTrackToServerNameField.clear();
                publicServerPageField.clear();
                publicServerSlugField.clear();
                publicServerDescriptionField.clear();
                autoStartField.clear();
                communityVotingEnabledField.clear();
                communityVotingTargetVotesField.clear();
                communityVotingDurationMinutesField.clear();
                communityVotingMaxActivePerUserField.clear();
                communityVotingMaxPlayersField.clear();
                communityVotingMaxQualifyMinutesField.clear();
                communityVotingMaxRaceMinutesField.clear();
                communityVotingMaxRaceLapsField.clear();
                communityVotingRestartModeSelector.clear();
                wineEsyncField.setValue(true);
                wineFsyncField.clear();
                cpuAffinityEnabledField.clear();
                cpuAffinityCoresField.clear();
                instanceProfileSelector.clear();
                scheduleEnabledField.clear();
                scheduleItems.clear();
                scheduleGrid.setItems(scheduleItems);
                schedulePresetOrder.clear();
                refreshSchedulePresetOrderGrid();
                scheduleModeSelector.clear();
                scheduleGraceSecondsField.clear();
                scheduleIntervalMinutesField.clear();
            });
        } finally {
            syncingInstanceFields = false;
        }
    }

    /**
     * Copies every instance field onto the stored instance and saves it whenever any single field
     * changes; a missing instance means nothing happens. Afterwards, with syncing raised, the slug
     * field is set to the slug the saved instance holds and the selector items are reloaded so a
     * new name appears in its label, without either step triggering another save or a form reload.
     */
    private void saveSelectedInstanceFields() {
        if (syncingInstanceFields || selectedServerId <= 0) {
            return;
        }
        serverInstanceService.findById((long) selectedServerId).ifPresent(instance -> {
            instance.setName(instanceNameField.getValue());
            instance.setServerNameSuffix(serverNameSuffixField.getValue());
            instance.setAppendTrackToServerName(Boolean.TRUE.equals(appendTrackToServerNameField.getValue()));
            instance.setPublicServerPage(Boolean.TRUE.equals(publicServerPageField.getValue()));
            instance.setPublicPageSlug(publicServerSlugField.getValue());
            instance.setDescription(publicServerDescriptionField.getValue());
            instance.setAutoStart(Boolean.TRUE.equals(autoStartField.getValue()));
            instance.setCommunityVotingEnabled(Boolean.TRUE.equals(communityVotingEnabledField.getValue()));
            instance.setCommunityVotingTargetVotes(communityVotingTargetVotesField.getValue());
            instance.setCommunityVotingDurationMinutes(communityVotingDurationMinutesField.getValue());
            instance.setCommunityVotingMaxActivePerUser(communityVotingMaxActivePerUserField.getValue());
            instance.setCommunityVotingMaxPlayers(communityVotingMaxPlayersField.getValue());
            instance.setCommunityVotingMaxQualifyMinutes(communityVotingMaxQualifyMinutesField.getValue());
            instance.setCommunityVotingMaxRaceMinutes(communityVotingMaxRaceMinutesField.getValue());
            instance.setCommunityVotingMaxRaceLaps(communityVotingMaxRaceLapsField.getValue());
            // A blank voting mode is stored as applyPresetRestartAfterRace, the same default used
            // when loading.
            instance.setCommunityVotingRestartMode(value(communityVotingRestartModeSelector.getValue(), "applyPresetRestartAfterRace"));
            instance.setWineEsyncEnabled(Boolean.TRUE.equals(wineEsyncField.getValue()));
            instance.setWineFsyncEnabled(Boolean.TRUE.equals(wineFsyncField.getValue()));
            instance.setCpuAffinityEnabled(Boolean.TRUE.equals(cpuAffinityEnabledField.getValue()));
            instance.setCpuAffinityCores(cpuAffinityCoresField.getValue());
            instance.setProfile(instanceProfileSelector.getValue());
            AceServerInstance saved = serverInstanceService.save(instance);
            syncingInstanceFields = true;
            try {
                publicServerSlugField.setValue(saved.getPublicPageSlug() == null ? "" : saved.getPublicPageSlug());
                refreshServerSelectorItems();
            } finally {
                syncingInstanceFields = false;
            }
            updatePathInfo();
        });
    }

    /**
     * Persists only the master schedule switch; individual rules are left untouched.
     */
    private void saveSelectedScheduleFields() {
        if (syncingInstanceFields || selectedServerId <= 0) {
            return;
        }
        serverInstanceService.findById((long) selectedServerId).ifPresent(instance -> {
            instance.setRestartScheduleEnabled(Boolean.TRUE.equals(scheduleEnabledField.getValue()));
            serverInstanceService.save(instance);
        });
    }

    /**
     * Loads a rule into the editor, replacing missing or unreadable values with defaults: start
     * 19:00, end equal to the start, mode applyPresetAndRestartIfRunning, grace 30 seconds and
     * interval 120 minutes. A null rule, as sent on deselect, is ignored.
     */
    private void fillScheduleEditor(AceServerScheduleService.ScheduleItem item) {
        if (item == null) {
            return;
        }
        scheduleNameField.setValue(value(item.name(), ""));
        scheduleRuleEnabledField.setValue(Boolean.TRUE.equals(item.enabled()));
        setSelectedDays(item.daysOfWeek());
        scheduleTimeFromField.setValue(parseTime(item.timeFrom(), DEFAULT_SCHEDULE_TIME));
        scheduleTimeToField.setValue(parseTime(item.timeTo(), parseTime(item.timeFrom(), DEFAULT_SCHEDULE_TIME)));
        scheduleModeSelector.setValue(value(item.restartMode(), "applyPresetAndRestartIfRunning"));
        scheduleGraceSecondsField.setValue(item.graceSeconds() == null ? 30 : item.graceSeconds());
        scheduleIntervalMinutesField.setValue(intervalMinutes(item));
        // Called explicitly because setting the mode selector to its current value fires no change
        // event, yet the enabled state of the timing fields must match the loaded mode.
        updateScheduleModeFields();
        setPresetSelection(item.presetNames());
    }

    /**
     * Resets the editor for a new rule. The selection is cleared first, so the grid's deselect
     * event carries null and fillScheduleEditor ignores it. The defaults match
     * fillScheduleEditor's, with the rule enabled, the default days and an empty rotation.
     */
    private void clearScheduleEditor() {
        selectedScheduleItem = null;
        scheduleGrid.asSingleSelect().clear();
        scheduleNameField.setValue("");
        scheduleRuleEnabledField.setValue(true);
        setSelectedDays(AceServerScheduleService.DEFAULT_DAYS_OF_WEEK);
        scheduleTimeFromField.setValue(DEFAULT_SCHEDULE_TIME);
        scheduleTimeToField.setValue(DEFAULT_SCHEDULE_TIME);
        scheduleModeSelector.setValue("applyPresetAndRestartIfRunning");
        scheduleGraceSecondsField.setValue(30);
        scheduleIntervalMinutesField.setValue(120);
        updateScheduleModeFields();
        schedulePresetOrder.clear();
        refreshSchedulePresetOrderGrid();
    }

    /**
     * Collects checked days in order as 1 for Monday through 7 for Sunday, so Monday and Friday
     * checked gives [1, 5]. With none checked, the service's DEFAULT_DAYS_OF_WEEK is returned, so
     * a rule never stores an empty day list.
     */
    private List<Integer> selectedDays() {
        List<Integer> days = new ArrayList<>();
        if (Boolean.TRUE.equals(mondayField.getValue())) {
            days.add(1);
        }
        if (Boolean.TRUE.equals(tuesdayField.getValue())) {
            days.add(2);
        }
        if (Boolean.TRUE.equals(wednesdayField.getValue())) {
            days.add(3);
        }
        if (Boolean.TRUE.equals(thursdayField.getValue())) {
            days.add(4);
        }
        if (Boolean.TRUE.equals(fridayField.getValue())) {
            days.add(5);
        }
        if (Boolean.TRUE.equals(saturdayField.getValue())) {
            days.add(6);
        }
        if (Boolean.TRUE.equals(sundayField.getValue())) {
            days.add(7);
        }
        return days.isEmpty() ? AceServerScheduleService.DEFAULT_DAYS_OF_WEEK : days;
    }

    /**
     * Ticks each day contained in the list; a null or empty list falls back to
     * DEFAULT_DAYS_OF_WEEK, matching selectedDays.
     */
    private void setSelectedDays(List<Integer> days) {
        List<Integer> safeDays = days == null || days.isEmpty() ? AceServerScheduleService.DEFAULT_DAYS_OF_WEEK : days;
        mondayField.setValue(safeDays.contains(1));
        tuesdayField.setValue(safeDays.contains(2));
        wednesdayField.setValue(safeDays.contains(3));
        thursdayField.setValue(safeDays.contains(4));
        fridayField.setValue(safeDays.contains(5));
        saturdayField.setValue(safeDays.contains(6));
        sundayField.setValue(safeDays.contains(7));
    }

    /**
     * Replaces the rotation with the rule's names, dropping null and blank entries and later
     * duplicates while keeping first-seen order, e.g. [A, "", B, A] becomes [A, B].
     */
    private void setPresetSelection(List<String> presetNames) {
        schedulePresetOrder.clear();
        if (presetNames != null) {
            schedulePresetOrder.addAll(presetNames.stream()
                    .filter(name -> name != null && !name.isBlank())
                    .distinct()
                    .toList());
        }
        refreshSchedulePresetOrderGrid();
    }

    /**
     * Re-binds the grid to schedulePresetOrder and keeps one row highlighted: the current name if
     * it is still present, otherwise the first entry, or no selection when the list is empty.
     */
    private void refreshSchedulePresetOrderGrid() {
        schedulePresetOrderGrid.setItems(schedulePresetOrder);
        if (selectedPresetName != null && schedulePresetOrder.contains(selectedPresetName)) {
            schedulePresetOrderGrid.asSingleSelect().setValue(selectedPresetName);
            return;
        }
        selectedPresetName = schedulePresetOrder.isEmpty() ? null : schedulePresetOrder.get(0);
        if (selectedPresetName != null) {
            schedulePresetOrderGrid.asSingleSelect().setValue(selectedPresetName);
        } else {
            schedulePresetOrderGrid.asSingleSelect().clear();
        }
    }

    /**
     * Moves the highlighted name by direction positions (-1 up, +1 down) and does nothing at
     * either end. Removing first and then inserting at the target index swaps neighbours: moving C
     * up in [A, B, C] takes index 2 to 1 and gives [A, C, B].
     */
    private void moveSelectedPreset(int direction) {
        if (selectedPresetName == null) {
            return;
        }
        int index = schedulePresetOrder.indexOf(selectedPresetName);
        if (index < 0) {
            return;
        }
        int targetIndex = index + direction;
        if (targetIndex < 0 || targetIndex >= schedulePresetOrder.size()) {
            return;
        }
        schedulePresetOrder.remove(index);
        schedulePresetOrder.add(targetIndex, selectedPresetName);
        refreshSchedulePresetOrderGrid();
    }

    /**
     * Removes the highlighted name; the refresh then highlights the first remaining entry.
     */
    private void removeSelectedPreset() {
        if (selectedPresetName == null) {
            return;
        }
        schedulePresetOrder.remove(selectedPresetName);
        refreshSchedulePresetOrderGrid();
    }

    /**
     * Rules are reloaded as new objects, so the previously edited rule is found again by id; if
     * none was loaded or its id is not in the new list, the editor is reset.
     */
    private void restoreScheduleEditorSelection() {
        if (selectedScheduleItem == null) {
            clearScheduleEditor();
            return;
        }
        selectedScheduleItem = scheduleItems.stream()
                .filter(item -> item.id().equals(selectedScheduleItem.id()))
                .findFirst()
                .orElse(null);
        if (selectedScheduleItem == null) {
            clearScheduleEditor();
            return;
        }
        scheduleGrid.asSingleSelect().setValue(selectedScheduleItem);
        fillScheduleEditor(selectedScheduleItem);
    }

    /**
     * Head of the rotation list, or an empty string that callers treat as no preset.
     */
    private String firstSelectedPresetName() {
        return schedulePresetOrder.stream().findFirst().orElse("");
    }

    /**
     * Maps a stored mode key to its localized label; a null or blank mode shows the label of
     * applyPresetAndRestartIfRunning.
     */
    private String scheduleModeText(String mode) {
        return i18n.text("serverControl.scheduleMode." + value(mode, "applyPresetAndRestartIfRunning"));
    }

    /**
     * Same as scheduleModeText for voting modes, under their own key prefix and with
     * applyPresetRestartAfterRace as the fallback.
     */
    private String votingScheduleModeText(String mode) {
        return i18n.text("serverControl.votingScheduleMode." + value(mode, "applyPresetRestartAfterRace"));
    }

    /**
     * Random-interval modes ignore days and times, so those fields are disabled with a hint and
     * only the interval field is editable; all other modes do the reverse.
     */
    private void updateScheduleModeFields() {
        boolean randomMode = randomIntervalMode(scheduleModeSelector.getValue());
        mondayField.setEnabled(!randomMode);
        tuesdayField.setEnabled(!randomMode);
        wednesdayField.setEnabled(!randomMode);
        thursdayField.setEnabled(!randomMode);
        fridayField.setEnabled(!randomMode);
        saturdayField.setEnabled(!randomMode);
        sundayField.setEnabled(!randomMode);
        scheduleTimeFromField.setEnabled(!randomMode);
        scheduleTimeToField.setEnabled(!randomMode);
        String helperText = randomMode ? i18n.text("serverControl.scheduleIgnoredInRandomMode") : "";
        scheduleTimeFromField.setHelperText(helperText);
        scheduleTimeToField.setHelperText(helperText);
        scheduleIntervalMinutesField.setEnabled(randomMode);
        scheduleIntervalMinutesField.setHelperText(randomIntervalHelperText(scheduleModeSelector.getValue()));
    }

    /**
     * Grid text for a rule's timing: a localized text with the interval minutes for random modes,
     * otherwise the stored start and end times joined with a dash.
     */
    private String scheduleTimingText(AceServerScheduleService.ScheduleItem item) {
        if (randomIntervalMode(item.restartMode())) {
            return i18n.text("serverControl.scheduleEveryMinutes", intervalMinutes(item));
        }
        return item.timeFrom() + " - " + item.timeTo();
    }

    private boolean randomIntervalMode(String mode) {
        return AceServerScheduleService.isRandomIntervalMode(mode);
    }

    /**
     * Only restartOnly can be saved without presets; any other value, including null, needs at
     * least one.
     */
    private boolean presetRequired(String mode) {
        return !"restartOnly".equals(mode);
    }

    /**
     * Interval hint per mode: randomPresetAfterRace and randomPresetWaitEmpty have their own
     * texts, and every other mode gets the general hint.
     */
    private String randomIntervalHelperText(String mode) {
        if ("randomPresetAfterRace".equals(mode)) {
            return i18n.text("serverControl.scheduleIntervalAfterRaceHint");
        }
        if ("randomPresetWaitEmpty".equals(mode)) {
            return i18n.text("serverControl.scheduleIntervalWaitEmptyHint");
        }
        return i18n.text("serverControl.scheduleIntervalHint");
    }

    /**
     * Joins day numbers as short day labels, e.g. [1, 3, 5] gives "Mo, Mi, Fr"; a null or empty
     * list reads as all days, and numbers outside 1 to 7 show as "?".
     */
    private String scheduleDaysText(AceServerScheduleService.ScheduleItem item) {
        if (item.daysOfWeek() == null || item.daysOfWeek().isEmpty()) {
            return i18n.text("common.all");
        }
        return item.daysOfWeek().stream()
                .map(day -> switch (day) {
                    case 1 -> "Mo";
                    case 2 -> "Di";
                    case 3 -> "Mi";
                    case 4 -> "Do";
                    case 5 -> "Fr";
                    case 6 -> "Sa";
                    case 7 -> "So";
                    default -> "?";
                })
                .collect(Collectors.joining(", "));
    }

    /**
     * Parses an ISO local time such as "19:00"; null becomes an empty string, and any parse
     * failure returns the given default.
     */
    private LocalTime parseTime(String value, LocalTime defaultValue) {
        try {
            return LocalTime.parse(value == null ? "" : value);
        } catch (RuntimeException ex) {
            return defaultValue;
        }
    }

    /**
     * LocalTime.toString gives "HH:mm" when seconds are zero, e.g. 19:05, which parseTime reads
     * back unchanged.
     */
    private String timeText(LocalTime time, String defaultValue) {
        return time == null ? defaultValue : time.toString();
    }

    /**
     * A running server disables start and enables stop, and a stopped one does the opposite;
     * restart stays enabled either way. A non-blank failure message is appended to the stopped
     * text after the last-error label.
     */
    private void updateStatus() {
        AceServerProcessService.ServerStatus status = serverProcessService.getStatus(selectedServerId);
        if (status.running()) {
            statusLabel.setText(i18n.text("serverControl.running", selectedServerId));
            startButton.setEnabled(false);
            stopButton.setEnabled(true);
            restartButton.setEnabled(true);
            return;
        }

        startButton.setEnabled(true);
        stopButton.setEnabled(false);
        restartButton.setEnabled(true);
        String statusText = i18n.text("serverControl.stopped", selectedServerId);
        if (!status.failureMessage().isBlank()) {
            statusText += " | " + i18n.text("serverControl.lastError") + ": " + status.failureMessage();
        }
        statusLabel.setText(statusText);
    }

    private void updatePathInfo() {
        // Fills the runtime labels from the process service for the current id: server name, track
        // and event, TCP, UDP and HTTP ports, network diagnostics, install paths, Wine version,
        // kernel, sync mode, prefix and CPU affinity. The suggested affinity is the configured one
        // when set, otherwise the service's recommendation, and the status shows the localized off
        // text when none is configured.
        AceServerProcessService.ServerInfo serverInfo = serverProcessService.getServerInfo(selectedServerId);
        AceServerProcessService.WineLaunchDetails wineDetails = serverProcessService.getWineLaunchDetails(selectedServerId);
        String affinity = wineDetails.cpuAffinity().isBlank()
                ? serverProcessService.recommendedCpuAffinity(selectedServerId)
                : wineDetails.cpuAffinity();
        serverNameLabel.setText(i18n.text("serverControl.serverName") + ": " + serverInfo.serverName());
        trackLabel.setText(i18n.text("serverControl.trackEvent", serverInfo.trackDisplayName(), serverInfo.eventName()));
        portLabel.setText(i18n.text("config.ports") + ": TCP " + serverInfo.tcpPort() + " / UDP " + serverInfo.udpPort() + " / HTTP " + serverInfo.httpPort());
        networkDiagnosticsLabel.setText(i18n.text("serverControl.network") + ": " + serverProcessService.getNetworkDiagnostics(selectedServerId));
        steamPathLabel.setText(i18n.text("serverControl.steamPath") + ": " + serverProcessService.getSteamServerPath());
        executableLabel.setText(i18n.text("serverControl.executable") + ": " + serverProcessService.getServerExecutablePath());
        wineRuntimeLabel.setText(i18n.text("serverControl.wineRuntime") + ": " + wineDetails.wineVersion()
                + " | Kernel " + wineDetails.kernelVersion()
                + " | " + i18n.text("serverControl.syncMode") + ": " + wineDetails.syncMode());
        winePrefixLabel.setText(i18n.text("serverControl.winePrefix") + ": " + wineDetails.winePrefix());
        wineAffinityLabel.setText(i18n.text("serverControl.cpuAffinityStatus") + ": "
                + (wineDetails.cpuAffinity().isBlank() ? i18n.text("common.off") : wineDetails.cpuAffinity())
                + " | " + i18n.text("serverControl.cpuAffinitySuggested") + ": " + affinity);
    }

    /**
     * Null-or-blank fallback used throughout, so a value made only of spaces also counts as
     * missing.
     */
    private String value(String value, String defaultValue) {
        return value == null || value.isBlank() ? defaultValue : value;
    }

    /**
     * Default interval of 120 minutes for rules stored without one, the same as the editor
     * default.
     */
    private int intervalMinutes(AceServerScheduleService.ScheduleItem item) {
        return item.intervalMinutes() == null ? 120 : item.intervalMinutes();
    }
}
