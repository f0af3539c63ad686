/*
 * Builds an admin page at route "server" that starts and stops numbered server processes and shows
 * their status, paths, host metrics and several log tails. Every refresh, whether from
 * construction, a button click, a server switch or the two-second UI poll, goes through
 * refreshConsole, which rereads all services and rewrites every label, console and the chart.
 * selectedServerId is the shared state that decides which server all per-server calls target, and
 * metricHistory keeps samples across refreshes so the chart shows a trend. Polling is registered
 * in onAttach and torn down in onDetach, so it runs only while the view is attached.
 */
package de.fenlatix.ace.views;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.PollEvent;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.details.Details;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.progressbar.ProgressBar;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.shared.Registration;

import de.fenlatix.ace.i18n.LocalizationService;
import de.fenlatix.ace.security.AdminAuthService;
import de.fenlatix.ace.security.AdminProtectedView;
import de.fenlatix.ace.services.AceServerProcessService;
import de.fenlatix.ace.services.AceServerResultsService;
import de.fenlatix.ace.services.ApplicationLogService;
import de.fenlatix.ace.services.HostSystemMetricsService;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Route(value = "server", layout = MainLayout.class)
@PageTitle("Server")
public class ServerControlView extends VerticalLayout implements AdminProtectedView {

	private static final Logger LOG = LoggerFactory.getLogger(ServerControlView.class);

	private final AceServerProcessService serverProcessService;
	private final ApplicationLogService applicationLogService;
	private final AceServerResultsService resultsService;
	private final HostSystemMetricsService hostSystemMetricsService;
	private final AdminAuthService adminAuthService;
	private final LocalizationService i18n;

	/**
	 * Lists the IDs returned by getServerIds, and its value change is the only place
	 * selectedServerId changes.
	 */
	private final ComboBox<Integer> serverSelector = new ComboBox<>();

	// Status ------------------------------------------------------------
	private final Span statusLabel = new Span();
	private final Span serverNameLabel = new Span();
	private final Span trackLabel = new Span();
	private final Span portLabel = new Span();
	private final Span networkDiagnosticsLabel = new Span();
	private final Span steamPathLabel = new Span();
	private final Span executableLabel = new Span();
	private final Span serverLogPathLabel = new Span();
	private final Span applicationLogPathLabel = new Span();

	private final Span hostOsLabel = new Span();
	private final Span hostUptimeLabel = new Span();
	private final Span hostCpuValue = new Span();
	private final Span hostProcessCpuValue = new Span();
	private final Span hostMemoryValue = new Span();
	private final Span hostHeapValue = new Span();
	private final Span hostDiskValue = new Span();
	private final Span hostThreadsValue = new Span();
	/**
	 * All progress bars use the range 0 to 1, so the values given to them are ratios, not
	 * percentages.
	 */
	private final ProgressBar hostCpuBar = new ProgressBar(0, 1);
	private final ProgressBar hostProcessCpuBar = new ProgressBar(0, 1);
	private final ProgressBar hostMemoryBar = new ProgressBar(0, 1);
	private final ProgressBar hostHeapBar = new ProgressBar(0, 1);
	private final ProgressBar hostDiskBar = new ProgressBar(0, 1);
	private final Div hostMetricsChart = new Div();

	// Konsolen ----------------------------------------------------------
	private final Div serverLogConsole = new Div();
	private final Div applicationLogConsole = new Div();
	private final Div resultsLog = new Div();
	private final Div moderationLog = new Div();
	/**
	 * Rolling buffer of clamped ratio samples that feeds the chart. updateMetricHistory appends
	 * one sample per refresh and trims the oldest entries beyond 90.
	 */
	private final ArrayDeque<MetricSample> metricHistory = new ArrayDeque<>();

	private final Button startButton;
	private final Button stopButton;

	/**
	 * Guards against registering a second poll listener if onAttach runs again without a detach in
	 * between. onDetach resets it.
	 */
	private boolean pollingConfigured;
	private Registration pollRegistration;
	/**
	 * Starts at 1 and is also pushed into the selector as its initial value, so the first refresh
	 * targets server 1.
	 */
	private int selectedServerId = 1;

	public ServerControlView(AceServerProcessService serverProcessService,
							 ApplicationLogService applicationLogService,
							 AceServerResultsService resultsService,
							 HostSystemMetricsService hostSystemMetricsService,
							 AdminAuthService adminAuthService,
							 LocalizationService i18n) {
		this.serverProcessService = serverProcessService;
		this.applicationLogService = applicationLogService;
		this.resultsService = resultsService;
		this.hostSystemMetricsService = hostSystemMetricsService;
		this.adminAuthService = adminAuthService;
		this.i18n = i18n;
		// The intersection cast with Serializable makes the listener lambda serializable, so it
		// can be stored with a serialized Vaadin session. The same pattern is used for every
		// listener in this class.
		this.startButton = new Button(i18n.text("serverControl.start"), (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> startServer());
		this.stopButton = new Button(i18n.text("serverControl.stop"), (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> stopServer());

		setSizeFull();
		setPadding(true);
		setSpacing(true);
		addClassName("server-control-root");

		startButton.addThemeName("primary");
		stopButton.addThemeName("error");

		Button refreshButton = new Button(i18n.text("serverControl.refreshLog"), (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> refreshConsole());
		serverSelector.setLabel(i18n.text("nav.server"));
		serverSelector.setItems(serverProcessService.getServerIds());
		serverSelector.setValue(selectedServerId);
		serverSelector.setWidth("140px");
		// A null value, which occurs when the selection is cleared, is ignored. The previous
		// server stays selected and no refresh happens.
		serverSelector.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<ComboBox<Integer>, Integer>> & Serializable) event -> {
			if (event.getValue() != null) {
				selectedServerId = event.getValue();
				LOG.info("Serverauswahl wurde auf ACEvo Steam Server [{}] geaendert", selectedServerId);
				// Refreshes right away, so labels, buttons and logs switch to the new server
				// without waiting for the next poll.
				refreshConsole();
			}
		});

		HorizontalLayout actions = new HorizontalLayout(serverSelector, startButton, stopButton, refreshButton);
		actions.setWidthFull();
		actions.setSpacing(true);
		actions.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.END);

		statusLabel.addClassName("server-status");
		serverNameLabel.addClassName("server-info");
		trackLabel.addClassName("server-info");
		portLabel.addClassName("server-info");
		networkDiagnosticsLabel.addClassName("server-info");
		steamPathLabel.addClassName("server-path-info");
		executableLabel.addClassName("server-path-info");
		serverLogPathLabel.addClassName("server-path-info");
		applicationLogPathLabel.addClassName("server-path-info");
		hostOsLabel.addClassName("server-host-meta");
		hostUptimeLabel.addClassName("server-host-meta");
		serverLogConsole.addClassName("server-log-console");
		applicationLogConsole.addClassName("server-log-console");
		resultsLog.addClassName("dashboard-results-log");
		moderationLog.addClassName("server-log-console");

		VerticalLayout serverLogSection = new VerticalLayout(steamPathLabel, executableLabel, serverLogPathLabel, serverLogConsole);
		serverLogSection.setPadding(false);
		serverLogSection.setSpacing(true);

		VerticalLayout applicationLogSection = new VerticalLayout(applicationLogPathLabel, applicationLogConsole);
		applicationLogSection.setPadding(false);
		applicationLogSection.setSpacing(true);

		Details serverLogDetails = new Details(i18n.text("serverControl.steamLog"), serverLogSection);
		serverLogDetails.setOpened(true);
		serverLogDetails.addClassName("server-log-details");

		Details applicationLogDetails = new Details(i18n.text("serverControl.applicationLog"), applicationLogSection);
		applicationLogDetails.setOpened(false);
		applicationLogDetails.addClassName("server-log-details");

		Details resultsDetails = new Details(i18n.text("dashboard.internalResults"), resultsLog);
		resultsDetails.setOpened(false);
		resultsDetails.addClassName("server-log-details");

		// Unlike the other sections, this title is a fixed string and is not looked up through
		// i18n.
		Details moderationDetails = new Details("Moderation / Ereignisse", moderationLog);
		moderationDetails.setOpened(true);
		moderationDetails.addClassName("server-log-details");

		Div logGrid = new Div(serverLogDetails, moderationDetails, applicationLogDetails, resultsDetails);
		logGrid.addClassName("server-log-grid");

		Div infoPanel = new Div(statusLabel, serverNameLabel, trackLabel, portLabel, networkDiagnosticsLabel);
		infoPanel.addClassName("server-info-panel");

		Div hostPanel = createHostMetricsPanel();

		add(new H2(i18n.text("serverControl.title")), infoPanel, actions, hostPanel, logGrid);

		// Fills every label and console before the first render. It must run last because it reads
		// the buttons and all components that were built above.
		refreshConsole();
		LOG.info("ServerControlView wurde initialisiert");
	}

	@Override
	public AdminAuthService getAdminAuthService() {
		return adminAuthService;
	}

	@Override
	protected void onAttach(AttachEvent attachEvent) {
		super.onAttach(attachEvent);
		if (!pollingConfigured) {
			// Makes the browser poll the server every 2000 ms. Each poll fires the listener below,
			// which reruns refreshConsole.
			attachEvent.getUI().setPollInterval(2_000);
			pollRegistration = attachEvent.getUI().addPollListener((ComponentEventListener<PollEvent> & Serializable) event -> refreshConsole());
			pollingConfigured = true;
		}
	}

	@Override
	protected void onDetach(DetachEvent detachEvent) {
		if (pollRegistration != null) {
			pollRegistration.remove();
			pollRegistration = null;
		}
		// A poll interval of -1 turns polling off for the whole UI, not just for this view, and
		// reset of the flag lets a later attach set it up again.
		detachEvent.getUI().setPollInterval(-1);
		pollingConfigured = false;
		super.onDetach(detachEvent);
	}

	private void startServer() {
		LOG.info("Start button fuer ACEvo Steam Server [{}] wurde gedrueckt", selectedServerId);
		AceServerProcessService.ServerActionResult result = serverProcessService.startServer(selectedServerId);
		handleResult(result);
	}

	private void stopServer() {
		LOG.info("Stop button fuer ACEvo Steam Server [{}] wurde gedrueckt", selectedServerId);
		AceServerProcessService.ServerActionResult result = serverProcessService.stopServer(selectedServerId);
		handleResult(result);
	}

	private void handleResult(AceServerProcessService.ServerActionResult result) {
		// Failures stay visible for 10 seconds, while successes stay for only 3. The refresh
		// afterwards updates status and button states to reflect the action.
		Notification.show(result.message(), result.success() ? 3000 : 10000, Notification.Position.BOTTOM_END);
		refreshConsole();
	}

	/**
	 * Reads the server log tail once and uses it for both the raw console and the moderation
	 * filter. Both views therefore show the same snapshot.
	 */
	private void refreshConsole() {
		updateStatus();
		updatePathInfo();
		updateHostMetrics();
		String serverLogTail = serverProcessService.readLogTail(selectedServerId);
		updateConsole(serverLogConsole, serverLogTail);
		updateConsole(moderationLog, moderationEvents(serverLogTail));
		updateConsole(applicationLogConsole, applicationLogService.readApplicationLogTail());
		refreshResultsLog();
	}

	private void updateStatus() {
		AceServerProcessService.ServerStatus status = serverProcessService.getStatus(selectedServerId);
		// Only one of start and stop is enabled at a time, matching the reported running state.
		// This prevents starting a running server or stopping a stopped one from the UI.
		if (status.running()) {
			statusLabel.setText(i18n.text("serverControl.running", selectedServerId));
			startButton.setEnabled(false);
			stopButton.setEnabled(true);
		} else {
			startButton.setEnabled(true);
			stopButton.setEnabled(false);
			String statusText = i18n.text("serverControl.stopped", selectedServerId);
			// failureMessage must be non-null here, because isBlank is called on it. A blank
			// message adds nothing to the status text.
			if (!status.failureMessage().isBlank()) {
				statusText += " | " + i18n.text("serverControl.lastError") + ": " + status.failureMessage();
			}
			statusLabel.setText(statusText);
		}
	}

	/**
	 * Refreshes the identity, ports and network diagnostics of the selected server together with
	 * the file paths. The Steam path, the executable path and the application log path do not
	 * depend on the selected server.
	 */
	private void updatePathInfo() {
		AceServerProcessService.ServerInfo serverInfo = serverProcessService.getServerInfo(selectedServerId);
		serverNameLabel.setText(i18n.text("serverControl.serverName") + ": " + serverInfo.serverName());
		trackLabel.setText(i18n.text("serverControl.trackEvent", serverInfo.trackDisplayName(), serverInfo.eventName()));
		portLabel.setText(i18n.text("config.ports") + ": TCP " + serverInfo.tcpPort()
			+ " / UDP " + serverInfo.udpPort()
			+ " / HTTP " + serverInfo.httpPort());
		networkDiagnosticsLabel.setText(i18n.text("serverControl.network") + ": "
			+ serverProcessService.getNetworkDiagnostics(selectedServerId));
		steamPathLabel.setText(i18n.text("serverControl.steamPath") + ": " + serverProcessService.getSteamServerPath());
		executableLabel.setText(i18n.text("serverControl.executable") + ": " + serverProcessService.getServerExecutablePath());
		serverLogPathLabel.setText(i18n.text("serverControl.serverLog") + ": " + serverProcessService.getServerLogPath(selectedServerId));
		applicationLogPathLabel.setText(
			i18n.text("serverControl.applicationLogPath") + ": " + applicationLogService.getApplicationLogPath());
	}

	private Div createHostMetricsPanel() {
		Div panel = new Div();
		panel.addClassName("server-host-panel");

		Span title = new Span(i18n.text("serverControl.hostMetrics"));
		title.addClassName("server-host-title");

		Div meta = new Div(hostOsLabel, hostUptimeLabel);
		meta.addClassName("server-host-meta-grid");

		Div grid = new Div(
			createMetricCard(i18n.text("serverControl.hostCpu"), hostCpuValue, hostCpuBar),
			createMetricCard(i18n.text("serverControl.hostProcessCpu"), hostProcessCpuValue, hostProcessCpuBar),
			createMetricCard(i18n.text("serverControl.hostMemory"), hostMemoryValue, hostMemoryBar),
			createMetricCard(i18n.text("serverControl.hostJvmHeap"), hostHeapValue, hostHeapBar),
			createMetricCard(i18n.text("serverControl.hostDisk"), hostDiskValue, hostDiskBar),
			createMetricCard(i18n.text("serverControl.hostThreads"), hostThreadsValue, null));
		grid.addClassName("server-host-metric-grid");
		hostMetricsChart.addClassName("server-host-chart");

		panel.add(title, meta, grid, hostMetricsChart);
		return panel;
	}

	/**
	 * Adds the shared value style to the passed-in span, which stays a field, so later
	 * updateMetric calls change the text shown in this card.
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
	 * Takes one snapshot from current() and fills all host labels from it, so the values in a
	 * single refresh are consistent. The snapshot is then added to the chart history.
	 */
	private void updateHostMetrics() {
		HostSystemMetricsService.HostSystemMetrics metrics = hostSystemMetricsService.current();

		hostOsLabel.setText(i18n.text("serverControl.hostOs") + ": " + metrics.operatingSystem()
			+ " | " + i18n.text("serverControl.hostCores") + ": " + metrics.availableProcessors());
		hostUptimeLabel.setText(i18n.text("serverControl.hostUptime") + ": " + metrics.formattedUptime()
			+ " | Load Avg: " + metrics.formattedLoadAverage());

		// A negative load is treated as unavailable: formatPercent shows "n/a" and updateMetric
		// puts the bar at 0.
		updateMetric(hostCpuValue, hostCpuBar, metrics.systemCpuLoad(), formatPercent(metrics.systemCpuLoad()));
		updateMetric(hostProcessCpuValue, hostProcessCpuBar, metrics.processCpuLoad(), formatPercent(metrics.processCpuLoad()));
		updateMetric(hostMemoryValue, hostMemoryBar, metrics.memoryUsageRatio(),
			formatBytes(metrics.usedMemoryBytes()) + " / " + formatBytes(metrics.totalMemoryBytes()));
		updateMetric(hostHeapValue, hostHeapBar, metrics.heapUsageRatio(),
			formatBytes(metrics.heapUsedBytes()) + " / " + formatBytes(metrics.heapMaxBytes()));
		updateMetric(hostDiskValue, hostDiskBar, metrics.diskUsageRatio(),
			formatBytes(metrics.diskUsedBytes()) + " / " + formatBytes(metrics.diskTotalBytes()) + " | " + metrics.diskPath());

		// A negative process count means the value is unavailable and is shown as "n/a".
		String processCount = metrics.processCount() >= 0 ? String.valueOf(metrics.processCount()) : "n/a";
		hostThreadsValue.setText(i18n.text("serverControl.hostJvmThreads") + ": " + metrics.jvmThreadCount()
			+ " | " + i18n.text("serverControl.hostProcesses") + ": " + processCount);
		updateMetricHistory(metrics);
	}

	private void updateMetricHistory(HostSystemMetricsService.HostSystemMetrics metrics) {
		// Samples are clamped before they are stored, so the chart only receives finite values
		// from 0 to 1.
		metricHistory.addLast(new MetricSample(
			clampRatio(metrics.systemCpuLoad()),
			clampRatio(metrics.processCpuLoad()),
			clampRatio(metrics.memoryUsageRatio())));
		// Keeps the last 90 samples. With the two-second poll this is about three minutes,
		// although clicks and server switches add extra samples.
		while (metricHistory.size() > 90) {
			metricHistory.removeFirst();
		}

		// Each series is sent as a comma-joined string. The script splits it back with split(','),
		// and filter(Boolean) drops empty pieces before Number converts them.
		String cpu = metricHistory.stream().map(sample -> String.valueOf(sample.cpu())).collect(Collectors.joining(","));
		String processCpu = metricHistory.stream().map(sample -> String.valueOf(sample.processCpu())).collect(Collectors.joining(","));
		String memory = metricHistory.stream().map(sample -> String.valueOf(sample.memory())).collect(Collectors.joining(","));
		// The script redraws the whole SVG on each call. Points are spread evenly across the
		// width, and the ratio is mapped to height. For example, three values give x positions 18,
		// 360 and 702, and a value of 0.5 gives y = 150 - 18 - 0.5 * 114 = 75.
		hostMetricsChart.getElement().executeJs(
			"""
				const series = [
				  { label: 'CPU', values: $0.split(',').filter(Boolean).map(Number), color: '#42d392' },
				  { label: 'Java', values: $1.split(',').filter(Boolean).map(Number), color: '#5bbcff' },
				  { label: 'RAM', values: $2.split(',').filter(Boolean).map(Number), color: '#ffcc66' }
				];
				const w = 720, h = 150, pad = 18;
				const max = 1;
				const path = values => values.map((v, i) => {
				  const x = pad + (values.length <= 1 ? 0 : i * (w - pad * 2) / (values.length - 1));
				  const y = h - pad - Math.max(0, Math.min(max, v)) * (h - pad * 2);
				  return `${i === 0 ? 'M' : 'L'}${x.toFixed(1)} ${y.toFixed(1)}`;
				}).join(' ');
				this.innerHTML = `
				  <div class="server-host-chart-legend">${series.map(s => `<span style="--line:${s.color}">${s.label}</span>`).join('')}</div>
				  <svg viewBox="0 0 ${w} ${h}" preserveAspectRatio="none" role="img" aria-label="Host metrics history">
				    <line x1="${pad}" y1="${pad}" x2="${pad}" y2="${h-pad}" class="server-host-chart-axis"></line>
				    <line x1="${pad}" y1="${h-pad}" x2="${w-pad}" y2="${h-pad}" class="server-host-chart-axis"></line>
				    ${series.map(s => `<path d="${path(s.values)}" fill="none" stroke="${s.color}" stroke-width="3" vector-effect="non-scaling-stroke"></path>`).join('')}
				  </svg>`;
				""", cpu, processCpu, memory);
	}

	/**
	 * Negative, NaN and infinite values become 0, and values above 1 are capped at 1. For example,
	 * 1.3 becomes 1.
	 */
	private double clampRatio(double value) {
		if (value < 0 || Double.isNaN(value) || Double.isInfinite(value)) {
			return 0;
		}
		return Math.max(0, Math.min(1, value));
	}

	/**
	 * Holds one chart point: system CPU, process CPU and memory, each already clamped to the range
	 * 0 to 1.
	 */
	private record MetricSample(double cpu, double processCpu, double memory) {
	}

	/**
	 * The text and the bar are set independently, so the text can say "n/a" while the bar shows 0
	 * for a negative ratio.
	 */
	private void updateMetric(Span valueLabel, ProgressBar progressBar, double ratio, String text) {
		valueLabel.setText(text);
		if (progressBar != null) {
			progressBar.setValue(ratio >= 0 ? ratio : 0);
		}
	}

	/**
	 * Locale.ROOT fixes the decimal point, so 0.256 always gives "25.6 %" whatever the server
	 * locale is. A negative ratio means unavailable.
	 */
	private String formatPercent(double ratio) {
		if (ratio < 0) {
			return "n/a";
		}
		return String.format(Locale.ROOT, "%.1f %%", ratio * 100.0);
	}

	/**
	 * Divides by 1024 until the value is below 1024 or the unit reaches TB. For example, 1536
	 * gives "1.5 KB" and 512 gives "512 B" with no decimal. A value of 1024^5 bytes stays at
	 * "1024.0 TB", and negative input gives "n/a".
	 */
	private String formatBytes(long bytes) {
		if (bytes < 0) {
			return "n/a";
		}
		double value = bytes;
		String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
		int unit = 0;
		while (value >= 1024.0 && unit < units.length - 1) {
			value /= 1024.0;
			unit++;
		}
		return unit == 0
			? String.format(Locale.ROOT, "%.0f %s", value, units[unit])
			: String.format(Locale.ROOT, "%.1f %s", value, units[unit]);
	}

	private void updateConsole(Div console, String content) {
		// Assigning textContent shows log text literally instead of parsing it as HTML. The view
		// scrolls to the new bottom only if the user was within 8 pixels of it before, so reading
		// earlier lines is not interrupted.
		console.getElement().executeJs(
			"""
				const wasAtBottom = this.scrollTop + this.clientHeight >= this.scrollHeight - 8;
				this.textContent = $0;
				if (wasAtBottom) {
				    this.scrollTop = this.scrollHeight;
				}
				""",
			content);
	}

	/**
	 * A null or blank tail and a tail with no matching lines each return a different fixed German
	 * message. This keeps the moderation console from showing an empty box.
	 */
	private String moderationEvents(String logTail) {
		if (logTail == null || logTail.isBlank()) {
			return "Keine Serverereignisse im aktuellen Logauszug.";
		}
		// Keeps matching lines in their original order and joins them with the platform line
		// separator.
		List<String> events = logTail.lines()
			.filter(this::isModerationEvent)
			.collect(Collectors.toList());
		if (events.isEmpty()) {
			return "Keine auffälligen Serverereignisse im aktuellen Logauszug.";
		}
		return String.join(System.lineSeparator(), events);
	}

	private boolean isModerationEvent(String line) {
		// Matching is a lowercase substring test, so "Player Disconnected" matches both
		// "connected" and "disconnected". Any line that contains "error" anywhere is also
		// included.
		String normalized = line.toLowerCase(Locale.ROOT);
		return normalized.contains("collision")
			|| normalized.contains("collided")
			|| normalized.contains("damage")
			|| normalized.contains("high client ping")
			|| normalized.contains("websocket")
			|| normalized.contains("backend")
			|| normalized.contains("vserver")
			|| normalized.contains("connected")
			|| normalized.contains("disconnected")
			|| normalized.contains("new player")
			|| normalized.contains("pit_state")
			|| normalized.contains("outoftolerance")
			|| normalized.contains("couldn't create lap")
			|| normalized.contains("fatal")
			|| normalized.contains("error");
	}

	private void refreshResultsLog() {
		// Clears and rebuilds the list on every refresh, so only the current result set is shown.
		resultsLog.removeAll();
		// Asks the results service for 12 entries. An empty list shows the localized "no results"
		// placeholder instead of rows.
		List<AceServerResultsService.ResultSummary> results = resultsService.getRecentResults(12);
		if (results.isEmpty()) {
			Span empty = new Span(i18n.text("dashboard.noResults"));
			empty.addClassName("dashboard-commentary-empty");
			resultsLog.add(empty);
			return;
		}
		// Each row pairs the result timestamp with its file name, using the services' strings as
		// they are.
		results.forEach(result -> {
			Div row = new Div();
			row.addClassName("dashboard-results-row");
			Span time = new Span(result.timestamp());
			time.addClassName("dashboard-commentary-time");
			Span file = new Span(result.fileName());
			file.addClassName("dashboard-commentary-text");
			row.add(time, file);
			resultsLog.add(row);
		});
	}
}
