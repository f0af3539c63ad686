/*
 * Builds the admin operations page, which shows host load, the application update state, the
 * dedicated server update workflow and several log consoles for one selected server. The
 * constructor creates and wires every component and then calls refreshView once. While the page is
 * attached, a UI poll listener calls refreshView every ten seconds; detaching removes that
 * listener and switches polling off. selectedServerId, metricHistory and the two update-check
 * flags are the state shared across polls. The application update check runs on a separate daemon
 * thread and hands its result back through UI.access.
 */
package de.fenlatix.ace.views;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.PollEvent;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.details.Details;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.progressbar.ProgressBar;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.server.Command;
import com.vaadin.flow.shared.Registration;

import de.fenlatix.ace.i18n.LocalizationService;
import de.fenlatix.ace.persistence.services.AceServerInstanceService;
import de.fenlatix.ace.security.AdminAuthService;
import de.fenlatix.ace.security.AdminProtectedView;
import de.fenlatix.ace.services.AceServerProcessService;
import de.fenlatix.ace.services.AceServerResultsService;
import de.fenlatix.ace.services.ApplicationLogService;
import de.fenlatix.ace.services.ApplicationUpdateService;
import de.fenlatix.ace.services.DedicatedServerUpdateService;
import de.fenlatix.ace.services.HostSystemMetricsService;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * Served under the admin-ops route inside MainLayout; the only code this class adds for
 * AdminProtectedView is handing back the injected AdminAuthService.
 */
@Route(value = "admin-ops", layout = MainLayout.class)
@PageTitle("Admin Operations")
public class AdminOperationsView extends VerticalLayout implements AdminProtectedView {

    /**
     * The poll interval is set on the whole UI while this view is attached, and onDetach resets it
     * to -1, which switches polling off for that UI.
     */
    private static final int ADMIN_POLL_INTERVAL_MILLIS = 10_000;

    private final AceServerProcessService serverProcessService;
    private final AceServerInstanceService serverInstanceService;
    private final AceServerResultsService resultsService;
    private final ApplicationLogService applicationLogService;
    private final ApplicationUpdateService applicationUpdateService;
    private final HostSystemMetricsService hostSystemMetricsService;
    private final DedicatedServerUpdateService dedicatedServerUpdateService;
    private final AdminAuthService adminAuthService;
    private final LocalizationService i18n;
    private final ComboBox<Integer> serverSelector = new ComboBox<>();
    private final Checkbox moderationOnlyField = new Checkbox();
    private final TextField steamLoginField = new TextField();
    private final PasswordField steamPasswordField = new PasswordField();
    private final TextField steamGuardField = new TextField();
    private final Button submitSteamGuardButton = new Button();
    private final Button updateDedicatedServerButton = new Button();
    private final Button checkApplicationUpdateButton = new Button();
    private final Button downloadApplicationUpdateButton = new Button();
    private final Span applicationUpdateStatusLabel = new Span();
    private final Span applicationUpdateMetaLabel = new Span();
    private final Span updateStatusLabel = new Span();
    private final Div updateOutputConsole = new Div();
    private final Span serverLogPathLabel = new Span();
    private final Span applicationLogSourceLabel = new Span();
    private final Span hostOsLabel = new Span();
    private final Span hostUptimeLabel = new Span();
    private final Span hostCpuValue = new Span();
    private final Span hostProcessCpuValue = new Span();
    private final Span hostMemoryValue = new Span();
    private final Span hostHeapValue = new Span();
    private final Span hostDiskValue = new Span();
    private final Span hostThreadsValue = new Span();
    private final ProgressBar hostCpuBar = new ProgressBar(0d, 1d);
    private final ProgressBar hostProcessCpuBar = new ProgressBar(0d, 1d);
    private final ProgressBar hostMemoryBar = new ProgressBar(0d, 1d);
    private final ProgressBar hostHeapBar = new ProgressBar(0d, 1d);
    private final ProgressBar hostDiskBar = new ProgressBar(0d, 1d);
    private final Div hostMetricsChart = new Div();
    private final Div serverLogConsole = new Div();
    private final Div moderationLogConsole = new Div();
    private final Div applicationLogConsole = new Div();
    private final Div resultsLogConsole = new Div();
    /**
     * Rolling window of at most 90 samples, with one added on each refreshView call. At one poll
     * every 10 seconds that is about 15 minutes of history, and server selection changes add extra
     * samples.
     */
    private final ArrayDeque<MetricSample> metricHistory = new ArrayDeque<>();

    /**
     * Null while no poll listener is registered; onAttach clears it before adding a new one, so
     * re-attaching never stacks listeners.
     */
    private Registration pollRegistration;
    /**
     * Starts at 1 and keeps that value when the service reports no server ids, so reads then go to
     * server 1.
     */
    private int selectedServerId = 1;
    /**
     * Set on the UI thread and cleared inside ui.access; while it is true, further check requests
     * return at once and status refreshes keep showing the checking state.
     */
    private volatile boolean applicationUpdateCheckRunning;
    /**
     * Lets the automatic update check run only on the first attach of this view instance, not on
     * every re-attach.
     */
    private boolean applicationUpdateCheckedAfterOpen;

    public AdminOperationsView(AceServerProcessService serverProcessService,
                               AceServerInstanceService serverInstanceService,
                               AceServerResultsService resultsService,
                               ApplicationLogService applicationLogService,
                               ApplicationUpdateService applicationUpdateService,
                               HostSystemMetricsService hostSystemMetricsService,
                               DedicatedServerUpdateService dedicatedServerUpdateService,
                               AdminAuthService adminAuthService,
                               LocalizationService i18n) {
        this.serverProcessService = serverProcessService;
        this.serverInstanceService = serverInstanceService;
        this.resultsService = resultsService;
        this.applicationLogService = applicationLogService;
        this.applicationUpdateService = applicationUpdateService;
        this.hostSystemMetricsService = hostSystemMetricsService;
        this.dedicatedServerUpdateService = dedicatedServerUpdateService;
        this.adminAuthService = adminAuthService;
        this.i18n = i18n;

        setSizeFull();
        setPadding(true);
        setSpacing(true);
        addClassNames("dashboard-root", "admin-ops-root");

        // The selector and update controls must be configured before the header and panels below
        // place them in the layout.
        configureServerSelector();
        configureLogConsoles();
        configureUpdateControls();

        HorizontalLayout header = new HorizontalLayout(
                new H2(i18n.text("adminOps.title")),
                serverSelector,
                moderationOnlyField);
        header.setWidthFull();
        header.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.END);
        header.addClassName("admin-ops-header");
        // The title takes the spare width, which pushes the server selector and the moderation
        // checkbox to the end of the row.
        header.expand(header.getComponentAt(0));

        add(header, buildHostMetricsPanel(), buildApplicationUpdatePanel(), buildDedicatedServerUpdatePanel(), buildLogLayout());

        // Fills every panel and console once at construction, so the page has content before the
        // first poll arrives.
        refreshView();
    }

    @Override
    public AdminAuthService getAdminAuthService() {
        return adminAuthService;
    }

    @Override
    protected void onAttach(AttachEvent attachEvent) {
        super.onAttach(attachEvent);
        attachEvent.getUI().setPollInterval(ADMIN_POLL_INTERVAL_MILLIS);
        // Removing the old registration first keeps exactly one poll listener, so each poll runs
        // refreshView once.
        removePollRegistration();
        pollRegistration = attachEvent.getUI().addPollListener((ComponentEventListener<PollEvent>) e -> refreshView());
        if (!applicationUpdateCheckedAfterOpen) {
            applicationUpdateCheckedAfterOpen = true;
            // Passing false keeps this automatic check silent; only a check started from the
            // button shows a notification.
            checkApplicationUpdateInBackground(attachEvent.getUI(), false);
        }
    }

    @Override
    protected void onDetach(DetachEvent detachEvent) {
        // The listener is removed before polling is turned off, and both happen before the
        // superclass detach.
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
     * Picks the initial server before the items are set. For ids [3, 5] the default 1 is missing,
     * so server 3 is chosen; for ids [1, 2] it stays 1.
     */
    private void configureServerSelector() {
        List<Integer> serverIds = serverProcessService.getServerIds();
        if (!serverIds.isEmpty()) {
            selectedServerId = serverIds.contains(selectedServerId) ? selectedServerId : serverIds.get(0);
        }
        serverSelector.setLabel(i18n.text("nav.server"));
        serverSelector.setItems(serverIds);
        serverSelector.setValue(selectedServerId);
        serverSelector.setWidth("260px");
        // The intersection cast with Serializable makes the lambda serializable along with the
        // component.
        serverSelector.setItemLabelGenerator((ItemLabelGenerator<Integer> & Serializable) serverId -> serverSelectorLabel(serverId));
        // The listener is added after setValue, so setting the initial value does not start an
        // extra refresh.
        serverSelector.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<ComboBox<Integer>, Integer>> & Serializable) event -> {
            // A cleared selection gives null; the previous server id is then kept, and no refresh
            // runs.
            if (event.getValue() != null) {
                selectedServerId = event.getValue();
                refreshView();
            }
        });
        // Toggling the filter refreshes only the logs, not metrics or update status.
        moderationOnlyField.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Checkbox, Boolean>> & Serializable) event -> refreshLogs());
    }

    /**
     * All five consoles share one CSS class, so they look the same.
     */
    private void configureLogConsoles() {
        serverLogConsole.addClassName("server-log-console");
        moderationLogConsole.addClassName("server-log-console");
        applicationLogConsole.addClassName("server-log-console");
        resultsLogConsole.addClassName("server-log-console");
        updateOutputConsole.addClassName("server-log-console");
    }

    private void configureUpdateControls() {
        moderationOnlyField.setLabel(i18n.text("adminOps.moderationOnly"));
        steamLoginField.setLabel(i18n.text("adminOps.steamLogin"));
        steamPasswordField.setLabel(i18n.text("adminOps.steamPassword"));
        steamGuardField.setLabel(i18n.text("adminOps.steamGuardCode"));
        submitSteamGuardButton.setText(i18n.text("adminOps.sendCode"));
        updateDedicatedServerButton.setText(i18n.text("adminOps.updateDedicatedServer"));
        checkApplicationUpdateButton.setText(i18n.text("adminOps.checkAppUpdate"));
        downloadApplicationUpdateButton.setText(i18n.text("adminOps.downloadAppUpdate"));
        steamLoginField.setWidthFull();
        steamLoginField.setPlaceholder(i18n.text("adminOps.steamAccountPlaceholder"));
        steamPasswordField.setWidthFull();
        steamPasswordField.setPlaceholder(i18n.text("adminOps.notStored"));
        steamGuardField.setWidthFull();
        steamGuardField.setPlaceholder(i18n.text("adminOps.steamGuardPlaceholder"));
        // Each button delegates to one method of this class; the Serializable casts match the ones
        // used on the selector.
        submitSteamGuardButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event ->
                submitSteamGuardCode());
        updateDedicatedServerButton.addThemeName("primary");
        updateDedicatedServerButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event ->
                startDedicatedServerUpdate());
        checkApplicationUpdateButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event ->
                checkApplicationUpdate());
        downloadApplicationUpdateButton.addThemeName("primary");
        downloadApplicationUpdateButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event ->
                downloadApplicationUpdate());
        applicationUpdateStatusLabel.addClassName("dedicated-update-status");
        applicationUpdateMetaLabel.addClassName("dedicated-update-hint");
        updateStatusLabel.addClassName("dedicated-update-status");
    }

    /**
     * Six metric cards. The thread and process card gets no progress bar because it shows counts,
     * not a ratio.
     */
    private com.vaadin.flow.component.html.Div buildHostMetricsPanel() {
        Div panel = new Div();
        panel.addClassName("server-host-panel");

        Span title = new Span(i18n.text("adminOps.hostLoad"));
        title.addClassName("server-host-title");

        Div meta = new Div(hostOsLabel, hostUptimeLabel);
        meta.addClassName("server-host-meta-grid");

        Div grid = new Div(
                createMetricCard(i18n.text("serverControl.hostCpu"), hostCpuValue, hostCpuBar),
                createMetricCard(i18n.text("serverControl.hostProcessCpu"), hostProcessCpuValue, hostProcessCpuBar),
                createMetricCard(i18n.text("serverControl.hostMemory"), hostMemoryValue, hostMemoryBar),
                createMetricCard(i18n.text("serverControl.hostJvmHeap"), hostHeapValue, hostHeapBar),
                createMetricCard(i18n.text("serverControl.hostDisk"), hostDiskValue, hostDiskBar),
                createMetricCard(i18n.text("serverControl.hostThreads"), hostThreadsValue, null)
        );
        grid.addClassName("server-host-metric-grid");

        hostMetricsChart.addClassName("server-host-chart");

        panel.add(title, meta, grid, hostMetricsChart);
        return panel;
    }

    private com.vaadin.flow.component.html.Div buildDedicatedServerUpdatePanel() {
        Div panel = new Div();
        panel.addClassName("dedicated-update-panel");

        H3 title = new H3(i18n.text("adminOps.dedicatedUpdate"));
        title.addClassName("dedicated-update-title");

        Span hint = new Span(i18n.text("adminOps.updateHint"));
        hint.addClassName("dedicated-update-hint");

        // Login, password and guard code sit in one row, followed by the guard code submit button
        // and the update start button.
        HorizontalLayout fields = new HorizontalLayout(
                steamLoginField,
                steamPasswordField,
                steamGuardField,
                submitSteamGuardButton,
                updateDedicatedServerButton);
        fields.setWidthFull();
        fields.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.END);
        fields.addClassName("dedicated-update-fields");
        // Only the three input fields grow; both buttons keep their natural width.
        fields.expand(steamLoginField, steamPasswordField, steamGuardField);

        panel.add(title, hint, fields, updateStatusLabel, updateOutputConsole);
        return panel;
    }

    private Div buildApplicationUpdatePanel() {
        Div panel = new Div();
        panel.addClassNames("dedicated-update-panel", "application-update-panel");

        H3 title = new H3(i18n.text("adminOps.appUpdate"));
        title.addClassName("dedicated-update-title");

        Span hint = new Span(i18n.text("adminOps.appUpdateHint"));
        hint.addClassName("dedicated-update-hint");

        HorizontalLayout actions = new HorizontalLayout(
                checkApplicationUpdateButton,
                downloadApplicationUpdateButton);
        actions.setWidthFull();
        actions.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.END);
        actions.addClassName("application-update-actions");

        panel.add(title, hint, actions, applicationUpdateStatusLabel, applicationUpdateMetaLabel);
        return panel;
    }

    /**
     * Groups the four log sections in collapsible panels. Only the results panel starts closed.
     */
    private Div buildLogLayout() {
        VerticalLayout serverLogSection = new VerticalLayout(serverLogPathLabel, serverLogConsole);
        serverLogSection.setPadding(false);
        serverLogSection.setSpacing(true);

        VerticalLayout moderationSection = new VerticalLayout(new Span(i18n.text("adminOps.moderationEvents")), moderationLogConsole);
        moderationSection.setPadding(false);
        moderationSection.setSpacing(true);

        VerticalLayout appLogSection = new VerticalLayout(applicationLogSourceLabel, applicationLogConsole);
        appLogSection.setPadding(false);
        appLogSection.setSpacing(true);

        VerticalLayout resultsSection = new VerticalLayout(new Span(i18n.text("dashboard.internalResults")), resultsLogConsole);
        resultsSection.setPadding(false);
        resultsSection.setSpacing(true);

        Details serverLogDetails = new Details(i18n.text("serverControl.steamLog"), serverLogSection);
        serverLogDetails.setOpened(true);
        serverLogDetails.addClassName("server-log-details");

        Details moderationDetails = new Details(i18n.text("adminOps.moderationEvents"), moderationSection);
        moderationDetails.setOpened(true);
        moderationDetails.addClassName("server-log-details");

        Details appLogDetails = new Details(i18n.text("serverControl.applicationLog"), appLogSection);
        appLogDetails.setOpened(true);
        appLogDetails.addClassName("server-log-details");

        Details resultsDetails = new Details(i18n.text("dashboard.internalResults"), resultsSection);
        resultsDetails.setOpened(false);
        resultsDetails.addClassName("server-log-details");

        Div grid = new Div(serverLogDetails, moderationDetails, appLogDetails, resultsDetails);
        grid.addClassNames("server-log-grid", "admin-ops-log-grid");
        return grid;
    }

    /**
     * Mutates the passed-in value Span and progress bar by adding CSS classes. A null progressBar
     * leaves the card with just a label and a value.
     */
    private Div createMetricCard(String labelText, Span value, ProgressBar progressBar) {
        Span label = new Span(labelText);
        label.addClassName("server-host-metric-label");
        value.addClassName("server-host-metric-value");
        Div card = new Div(label, value);
        card.addClassName("server-host-metric-card");
        if (progressBar != null) {
            progressBar.addClassName("server-host-progress");
            card.add(progressBar);
        }
        return card;
    }

    /**
     * Each call reads its services synchronously on the UI thread. Poll events, server selection
     * changes and the constructor all run this full refresh.
     */
    private void refreshView() {
        updateHostMetrics();
        refreshApplicationUpdateStatus();
        refreshDedicatedServerUpdateStatus();
        refreshLogs();
    }

    private void checkApplicationUpdate() {
        // Does nothing when the view is not attached to a UI. Otherwise it runs the background
        // check with a notification.
        getUI().ifPresent(ui -> checkApplicationUpdateInBackground(ui, true));
    }

    private void checkApplicationUpdateInBackground(UI ui, boolean showNotification) {
        // A second request while a check is running is dropped rather than queued.
        if (applicationUpdateCheckRunning) {
            return;
        }
        applicationUpdateCheckRunning = true;
        checkApplicationUpdateButton.setEnabled(false);
        applicationUpdateStatusLabel.setText(i18n.text("adminOps.appUpdateChecking"));
        applicationUpdateStatusLabel.getElement().setAttribute("data-state", "running");
        // checkNow runs off the UI thread, so a slow check does not block the page. Its result is
        // applied inside ui.access, where components may be changed safely.
        Thread thread = new Thread(() -> {
            ApplicationUpdateService.UpdateStatus status = applicationUpdateService.checkNow();
            ui.access((Command & Serializable) () -> {
                // The flag must be cleared before refreshApplicationUpdateStatus, otherwise that
                // method would return early and keep showing the checking state.
                applicationUpdateCheckRunning = false;
                refreshApplicationUpdateStatus(status);
                checkApplicationUpdateButton.setEnabled(true);
                if (showNotification) {
                    Notification.show(applicationUpdateStatusText(status), 4000,
                            Notification.Position.BOTTOM_END);
                }
            });
        }, "acevo-app-update-view-check");
        // A daemon thread does not keep the JVM alive if shutdown starts while a check is pending.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Uses the last known status and starts no new check. With no release, or a blank download
     * URL, only a notification is shown; otherwise the URL opens in a new browser tab.
     */
    private void downloadApplicationUpdate() {
        ApplicationUpdateService.UpdateStatus status = applicationUpdateService.currentStatus();
        if (status.release() == null || status.release().downloadUrl().isBlank()) {
            Notification.show(i18n.text("adminOps.appUpdateNoDownload"), 4000,
                    Notification.Position.BOTTOM_END);
            return;
        }
        getUI().ifPresent(ui -> ui.getPage().open(status.release().downloadUrl(), "_blank"));
    }

    private void refreshApplicationUpdateStatus() {
        refreshApplicationUpdateStatus(applicationUpdateService.currentStatus());
    }

    /**
     * While a check is running, only the status label and check button change; the meta label and
     * download button keep their last values.
     */
    private void refreshApplicationUpdateStatus(ApplicationUpdateService.UpdateStatus status) {
        if (applicationUpdateCheckRunning) {
            applicationUpdateStatusLabel.setText(i18n.text("adminOps.appUpdateChecking"));
            applicationUpdateStatusLabel.getElement().setAttribute("data-state", "running");
            checkApplicationUpdateButton.setEnabled(false);
            return;
        }
        applicationUpdateStatusLabel.setText(applicationUpdateStatusText(status));
        applicationUpdateStatusLabel.getElement().setAttribute("data-state", applicationUpdateState(status));
        applicationUpdateMetaLabel.setText(applicationUpdateMetaText(status));
        // Uses the same test as downloadApplicationUpdate, so the button is enabled only when a
        // download would actually open.
        downloadApplicationUpdateButton.setEnabled(status.release() != null && !status.release().downloadUrl().isBlank());
    }

    /**
     * Tested in order: disabled, not yet checked, failed, update available, up to date. For an
     * enabled, checked, not failed status with updateAvailable true, the text carries the release
     * version.
     */
    private String applicationUpdateStatusText(ApplicationUpdateService.UpdateStatus status) {
        if (!status.enabled()) {
            return i18n.text("adminOps.appUpdateDisabled");
        }
        if (!status.checked()) {
            return i18n.text("adminOps.appUpdateNotChecked");
        }
        if (status.failed()) {
            return i18n.text("adminOps.appUpdateFailed", status.error());
        }
        if (status.updateAvailable()) {
            return i18n.text("adminOps.appUpdateAvailable", status.release().version());
        }
        return i18n.text("adminOps.appUpdateCurrent");
    }

    /**
     * Always includes the current version. When a release is known, the latest version, release
     * date and file name are added after a " | " separator.
     */
    private String applicationUpdateMetaText(ApplicationUpdateService.UpdateStatus status) {
        String current = i18n.text("adminOps.appUpdateCurrentVersion", status.currentVersion());
        if (status.release() == null) {
            return current;
        }
        String release = i18n.text("adminOps.appUpdateLatestVersion",
                status.release().version(),
                status.release().releaseDate(),
                status.release().fileName());
        return current + " | " + release;
    }

    /**
     * Maps the status to the data-state attribute used for styling: failed gives error, an
     * available update gives waiting, checked gives success, and anything else gives idle. The
     * enabled flag is not consulted.
     */
    private String applicationUpdateState(ApplicationUpdateService.UpdateStatus status) {
        if (status.failed()) {
            return "error";
        }
        if (status.updateAvailable()) {
            return "waiting";
        }
        if (status.checked()) {
            return "success";
        }
        return "idle";
    }

    /**
     * Passes the three field values to the service, then clears all three whatever the result, so
     * entered credentials do not remain in the form.
     */
    private void startDedicatedServerUpdate() {
        DedicatedServerUpdateService.UpdateStatus status = dedicatedServerUpdateService
                .startUpdate(steamLoginField.getValue(), steamPasswordField.getValue(), steamGuardField.getValue());
        steamLoginField.clear();
        steamPasswordField.clear();
        steamGuardField.clear();
        refreshDedicatedServerUpdateStatus();
        Notification.show(status.message(), 4000, Notification.Position.BOTTOM_END);
    }

    /**
     * Sends only the guard code and clears that field afterwards, whether or not the code was
     * accepted.
     */
    private void submitSteamGuardCode() {
        DedicatedServerUpdateService.UpdateStatus status = dedicatedServerUpdateService
                .submitSteamGuardCode(steamGuardField.getValue());
        steamGuardField.clear();
        refreshDedicatedServerUpdateStatus();
        Notification.show(status.message(), 4000, Notification.Position.BOTTOM_END);
    }

    /**
     * Login, password and start button are locked while an update runs. The guard code field and
     * its button stay enabled so a code can be sent mid-run.
     */
    private void refreshDedicatedServerUpdateStatus() {
        DedicatedServerUpdateService.UpdateStatus status = dedicatedServerUpdateService.getStatus();
        updateDedicatedServerButton.setEnabled(!status.running());
        steamLoginField.setEnabled(!status.running());
        steamPasswordField.setEnabled(!status.running());
        steamGuardField.setEnabled(true);
        submitSteamGuardButton.setEnabled(true);
        updateStatusLabel.setText(status.message());
        // Precedence: awaiting a code wins over running, and running wins over success. An update
        // that is both running and awaiting a code is therefore shown as waiting.
        updateStatusLabel.getElement().setAttribute("data-state",
                status.awaitingSteamGuard() ? "waiting" : status.running() ? "running" : status.success() ? "success" : "idle");
        updateConsole(updateOutputConsole, status.output());
    }

    private void refreshLogs() {
        // The log tail is read once and used for both the server console and the moderation
        // console. With the filter on, both show the same filtered lines.
        String serverLogTail = serverProcessService.readLogTail(selectedServerId);
        String visibleServerLog = moderationOnlyField.getValue() ? moderationEvents(serverLogTail) : serverLogTail;
        serverLogPathLabel.setText(i18n.text("serverControl.serverLog") + ": " + serverProcessService.getServerLogPath(selectedServerId));
        applicationLogSourceLabel.setText(i18n.text("serverControl.applicationLogPath") + ": " + applicationLogService.getApplicationLogSource());
        updateConsole(serverLogConsole, visibleServerLog);
        updateConsole(moderationLogConsole, moderationEvents(serverLogTail));
        updateConsole(applicationLogConsole, applicationLogService.readApplicationLogTail());
        updateConsole(resultsLogConsole, recentResultsText());
    }

    /**
     * The service reports unavailable values as negatives. formatPercent and formatBytes then show
     * n/a, and updateMetric sets the bar to 0.
     */
    private void updateHostMetrics() {
        HostSystemMetricsService.HostSystemMetrics metrics = hostSystemMetricsService.current();
        hostOsLabel.setText(i18n.text("serverControl.hostOs") + ": " + metrics.operatingSystem()
                + " | " + i18n.text("serverControl.hostCores") + ": " + metrics.availableProcessors());
        hostUptimeLabel.setText(i18n.text("serverControl.hostUptime") + ": " + metrics.formattedUptime()
                + " | Load Avg: " + metrics.formattedLoadAverage());

        updateMetric(hostCpuValue, hostCpuBar, metrics.systemCpuLoad(), formatPercent(metrics.systemCpuLoad()));
        updateMetric(hostProcessCpuValue, hostProcessCpuBar, metrics.processCpuLoad(), formatPercent(metrics.processCpuLoad()));
        updateMetric(hostMemoryValue, hostMemoryBar, metrics.memoryUsageRatio(),
                formatBytes(metrics.usedMemoryBytes()) + " / " + formatBytes(metrics.totalMemoryBytes()));
        updateMetric(hostHeapValue, hostHeapBar, metrics.heapUsageRatio(),
                formatBytes(metrics.heapUsedBytes()) + " / " + formatBytes(metrics.heapMaxBytes()));
        updateMetric(hostDiskValue, hostDiskBar, metrics.diskUsageRatio(),
                formatBytes(metrics.diskUsedBytes()) + " / " + formatBytes(metrics.diskTotalBytes()));
        // Puts the disk path in the hover title; String.valueOf turns a null path into the text
        // null.
        hostDiskValue.getElement().setProperty("title", String.valueOf(metrics.diskPath()));
        // A negative process count is shown as n/a instead of the number.
        String processCount = metrics.processCount() >= 0 ? String.valueOf(metrics.processCount()) : "n/a";
        hostThreadsValue.setText(i18n.text("serverControl.hostJvmThreads") + ": " + metrics.jvmThreadCount()
                + " | " + i18n.text("serverControl.hostProcesses") + ": " + processCount);
        updateMetricHistory(metrics);
    }

    /**
     * Stores clamped ratios so NaN, infinite or out-of-range readings cannot bend the chart. The
     * oldest samples are dropped once more than 90 are held.
     */
    private void updateMetricHistory(HostSystemMetricsService.HostSystemMetrics metrics) {
        metricHistory.addLast(new MetricSample(clampRatio(metrics.systemCpuLoad()),
                clampRatio(metrics.processCpuLoad()),
                clampRatio(metrics.memoryUsageRatio())));
        while (metricHistory.size() > 90) {
            metricHistory.removeFirst();
        }

        // Each series is sent as a comma-joined string of ratios. The script splits it, drops
        // empty entries and maps the rest to numbers. In the 960 by 180 view box with padding 18,
        // x steps by 924/(n-1), about 10.4 per sample at 90 samples, and y is 162 - v*144. A ratio
        // of 0 lies on the bottom axis at 162 and 1 at the top at 18. Each call replaces the
        // element's inner HTML.
        String cpu = metricHistory.stream().map(sample -> String.valueOf(sample.cpu())).collect(Collectors.joining(","));
        String processCpu = metricHistory.stream().map(sample -> String.valueOf(sample.processCpu()))
                .collect(Collectors.joining(","));
        String memory = metricHistory.stream().map(sample -> String.valueOf(sample.memory())).collect(Collectors.joining(","));
        // Renders the sample history client-side as an inline SVG line chart.
        hostMetricsChart.getElement().executeJs(
                "const series = [\n"
                + "  { label: 'CPU', values: $0.split(',').filter(Boolean).map(Number), color: '#42d392' },\n"
                + "  { label: 'Java', values: $1.split(',').filter(Boolean).map(Number), color: '#5bbcff' },\n"
                + "  { label: 'RAM', values: $2.split(',').filter(Boolean).map(Number), color: '#ffcc66' }\n"
                + "];\n"
                + "const w = 960, h = 180, pad = 18;\n"
                + "const max = 1;\n"
                + "const path = values => values.map((v, i) => {\n"
                + "  const x = pad + (values.length <= 1 ? 0 : i * (w - pad * 2) / (values.length - 1));\n"
                + "  const y = h - pad - Math.max(0, Math.min(max, v)) * (h - pad * 2);\n"
                + "  return `${i === 0 ? 'M' : 'L'}${x.toFixed(1)} ${y.toFixed(1)}`;\n"
                + "}).join(' ');\n"
                + "this.innerHTML = `\n"
                + "  <div class=\"server-host-chart-legend\">${series.map(s => `<span style=\"--line:${s.color}\">${s.label}</span>`).join('')}</div>\n"
                + "  <svg viewBox=\"0 0 ${w} ${h}\" preserveAspectRatio=\"none\" role=\"img\" aria-label=\"Host metrics history\">\n"
                + "    <line x1=\"${pad}\" y1=\"${pad}\" x2=\"${pad}\" y2=\"${h-pad}\" class=\"server-host-chart-axis\"></line>\n"
                + "    <line x1=\"${pad}\" y1=\"${h-pad}\" x2=\"${w-pad}\" y2=\"${h-pad}\" class=\"server-host-chart-axis\"></line>\n"
                + "    ${series.map(s => `<path d=\"${path(s.values)}\" fill=\"none\" stroke=\"${s.color}\" stroke-width=\"3\" vector-effect=\"non-scaling-stroke\"></path>`).join('')}\n"
                + "  </svg>`;\n",
                cpu, processCpu, memory);
    }

    /**
     * Negative ratios mean unavailable and set the bar to 0. A null bar leaves only the text
     * updated.
     */
    private void updateMetric(Span valueLabel, ProgressBar progressBar, double ratio, String text) {
        valueLabel.setText(text);
        if (progressBar != null) {
            progressBar.setValue(ratio >= 0 ? ratio : 0d);
        }
    }

    /**
     * The script checks whether the console was scrolled to within 8 pixels of the bottom before
     * replacing its text. If so, it stays pinned to the newest line; otherwise the reader's scroll
     * position is kept. Setting textContent shows the log as plain text, not markup. A null
     * content becomes an empty string.
     */
    private void updateConsole(Div console, String content) {
        console.getElement().executeJs(
                "const wasAtBottom = this.scrollTop + this.clientHeight >= this.scrollHeight - 8;\n"
                        + "this.textContent = $0;\n"
                        + "if (wasAtBottom) {\n"
                        + "    this.scrollTop = this.scrollHeight;\n"
                        + "}\n",
                content == null ? "" : content);
    }

    private String recentResultsText() {
        // Shows at most 20 recent results, one per line, as the timestamp, two spaces and the file
        // name. An empty list gives the localized no-results text.
        List<AceServerResultsService.ResultSummary> results = resultsService.getRecentResults(20);
        if (results.isEmpty()) {
            return i18n.text("dashboard.noResults");
        }
        return results.stream()
                .map(result -> result.timestamp() + "  " + result.fileName())
                .collect(Collectors.joining(System.lineSeparator()));
    }

    /**
     * A null or blank tail gives the no-server-events text. A tail without matching lines gives
     * the no-moderation-events text. Otherwise the matching lines are joined with the platform
     * line separator.
     */
    private String moderationEvents(String logTail) {
        if (logTail == null || logTail.isBlank()) {
            return i18n.text("adminOps.noServerEvents");
        }
        List<String> events = logTail.lines()
                .filter(this::isModerationEvent)
                .toList();
        if (events.isEmpty()) {
            return i18n.text("adminOps.noModerationEvents");
        }
        return String.join(System.lineSeparator(), events);
    }

    /**
     * Lowercases with Locale.ROOT, so matching does not depend on the server locale. The test is a
     * plain substring check, so disconnected also matches connected, and a word such as errors
     * matches error.
     */
    private boolean isModerationEvent(String line) {
        String normalized = line.toLowerCase(Locale.ROOT);
        return normalized.contains("collision")
                || normalized.contains("collided")
                || normalized.contains("damage")
                || normalized.contains("high client ping")
                || normalized.contains("websocket")
                || normalized.contains("backend")
                || normalized.contains("vserver")
                || normalized.contains("voting")
                || normalized.contains("zeitplan")
                || normalized.contains("geplant")
                || normalized.contains("preset")
                || normalized.contains("connected")
                || normalized.contains("disconnected")
                || normalized.contains("new player")
                || normalized.contains("pit_state")
                || normalized.contains("outoftolerance")
                || normalized.contains("couldn't create lap")
                || normalized.contains("fatal")
                || normalized.contains("error");
    }

    /**
     * A null id gives an empty label. A missing server or a blank name falls back to Server plus
     * the id, so id 2 without a record shows Server 2.
     */
    private String serverSelectorLabel(Integer serverId) {
        if (serverId == null) {
            return "";
        }
        return serverInstanceService.findById(serverId.longValue())
                .map(server -> server.getName() == null || server.getName().isBlank()
                        ? "Server " + serverId
                        : server.getName())
                .orElse("Server " + serverId);
    }

    private double clampRatio(double value) {
        // NaN fails the less-than test, so it needs its own check. Examples: -0.2 and NaN give 0,
        // and 1.3 is capped at 1.
        if (value < 0 || Double.isNaN(value) || Double.isInfinite(value)) {
            return 0d;
        }
        return Math.max(0d, Math.min(1d, value));
    }

    /**
     * A negative ratio means unavailable and gives n/a. Otherwise 0.4567 becomes 45.7 %; the
     * doubled percent sign in the format prints one literal percent sign.
     */
    private String formatPercent(double ratio) {
        if (ratio < 0) {
            return "n/a";
        }
        return String.format(Locale.ROOT, "%.1f %%", ratio * 100d);
    }

    /**
     * Divides by 1024 until the value drops below 1024 or the unit reaches TB. Plain bytes get no
     * decimals, so 1023 gives 1023 B, while 1536 gives 1.5 KB and 3221225472 gives 3.0 GB.
     * Negative input gives n/a.
     */
    private String formatBytes(long bytes) {
        if (bytes < 0) {
            return "n/a";
        }
        double value = bytes;
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        int unit = 0;
        while (value >= 1024d && unit < units.length - 1) {
            value /= 1024d;
            unit++;
        }
        return unit == 0
                ? String.format(Locale.ROOT, "%.0f %s", value, units[unit])
                : String.format(Locale.ROOT, "%.1f %s", value, units[unit]);
    }

    /**
     * One chart sample, with each ratio already clamped to the range 0 to 1 by clampRatio.
     */
    private record MetricSample(double cpu, double processCpu, double memory) {
    }
}
