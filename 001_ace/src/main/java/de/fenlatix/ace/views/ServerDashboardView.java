/*
 * Renders a live dashboard for one game server: a header banner with track, event, a player gauge,
 * top drivers and a moderation summary, followed by a live timing grid, a commentary log, two
 * ECharts charts and a session-laps grid. setParameter picks the server id and triggers the first
 * refresh. While the view is attached, the UI polls every 10 seconds, and each poll runs
 * refreshDashboard. refreshDashboard reads the server status, the instance, a profile and the live
 * session, then rebuilds the header, grids, charts and commentary from scratch. The connected-only
 * toggle flips a flag and refreshes immediately. Helper methods turn "m:ss.fff" lap strings into
 * milliseconds for chart values and sorting.
 */
package de.fenlatix.ace.views;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.router.BeforeEvent;
import com.vaadin.flow.router.HasUrlParameter;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.shared.Registration;

import de.fenlatix.ace.i18n.LocalizationService;
import de.fenlatix.ace.persistence.AceServerInstance;
import de.fenlatix.ace.persistence.AceServerProfile;
import de.fenlatix.ace.persistence.services.AceConfigService;
import de.fenlatix.ace.persistence.services.AceServerInstanceService;
import de.fenlatix.ace.persistence.services.AceServerProfileService;
import de.fenlatix.ace.services.AceServerProcessService;
import de.fenlatix.ace.services.ServerLiveTimingService;
import de.fenlatix.ace.views.components.EChartsComponent;
import de.fenlatix.ace.views.components.TrackAssets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Routed under "server-dashboard" inside MainLayout. The Integer path segment, as in
 * server-dashboard/2, reaches setParameter through HasUrlParameter.
 */
@Route(value = "server-dashboard", layout = MainLayout.class)
@PageTitle("Server Dashboard")
public class ServerDashboardView extends Div implements HasUrlParameter<Integer> {

    /**
     * Shared Jackson factory that builds every ECharts option tree. It holds no per-view state, so
     * a single static instance serves all views.
     */
    private static final JsonNodeFactory JSON = JsonNodeFactory.instance;
    /**
     * Poll interval in milliseconds, so 10,000 means one refresh every 10 seconds. It is applied
     * to the whole UI on attach and switched off with -1 on detach.
     */
    private static final int DASHBOARD_POLL_INTERVAL_MILLIS = 10000;

    /**
     * Collaborators are injected through the constructor. refreshDashboard reads status, instance,
     * profile and live data through these services, and i18n supplies the translated labels.
     */
    private final AceServerProcessService serverProcessService;
    private final AceServerInstanceService serverInstanceService;
    private final AceServerProfileService profileService;
    private final AceConfigService configService;
    private final LocalizationService i18n;
    private final ServerLiveTimingService liveTimingService;

    /**
     * The false argument stops the Grid from creating columns from the bean properties. Every
     * visible column is added explicitly in configureTimingGrid.
     */
    private final Grid<ServerLiveTimingService.DriverTiming> timingGrid =
            new Grid<>(ServerLiveTimingService.DriverTiming.class, false);
    /**
     * Also built without automatic columns. configureSessionLapsGrid defines the nine columns it
     * shows.
     */
    private final Grid<ServerLiveTimingService.SessionLap> sessionLapsGrid =
            new Grid<>(ServerLiveTimingService.SessionLap.class, false);
    /**
     * Container for the commentary rows. refreshCommentary clears and refills it on every refresh.
     */
    private final Div commentaryLog = new Div();
    /**
     * Built once and kept in the layout. refreshHeader removes its children and rebuilds them on
     * every refresh.
     */
    private final Div header = new Div();
    /**
     * Holds the two chart cards. Each refresh replaces them with newly built chart components.
     */
    private final Div liveCharts = new Div();
    /**
     * Toggle for the connected-only filter. Its caption is set in refreshDashboard, so it stays
     * blank until the first refresh.
     */
    private final Button connectedOnlyButton = new Button();
    /**
     * Handle to the current poll listener. It is kept so that a later attach or detach can remove
     * it, which prevents a second listener from refreshing twice per poll.
     */
    private Registration pollRegistration;

    /**
     * Defaults to 1 until setParameter chooses a known server id.
     */
    private int serverId = 1;
    /**
     * Starts as false, so the timing grid shows every driver until the button is clicked.
     */
    private boolean connectedOnly;

    public ServerDashboardView(AceServerProcessService serverProcessService,
            AceServerInstanceService serverInstanceService,
            AceServerProfileService profileService,
            AceConfigService configService,
            LocalizationService i18n,
            ServerLiveTimingService liveTimingService) {
        this.serverProcessService = serverProcessService;
        this.serverInstanceService = serverInstanceService;
        this.profileService = profileService;
        this.configService = configService;
        this.i18n = i18n;
        this.liveTimingService = liveTimingService;

        // The grids, log and button are configured before buildLiveSessionLayout places them. The
        // header stays empty until the first refresh fills it.
        setSizeFull();
        addClassNames("dashboard-root", "server-dashboard-root");
        configureHeader();
        configureTimingGrid();
        configureSessionLapsGrid();
        configureCommentaryLog();
        liveCharts.addClassName("server-dashboard-chart-grid");

        // The layout contains the same component instances that the refresh methods later change,
        // so updates appear without rebuilding the layout.
        add(header, buildLiveSessionLayout());

        // On each attach, the listener sets the UI poll interval and drops any earlier poll
        // listener before registering a new one. Without the removal, attaching twice would leave
        // two listeners, and each poll would run refreshDashboard twice.
        addAttachListener(event -> {
            event.getUI().setPollInterval(DASHBOARD_POLL_INTERVAL_MILLIS);
            removePollRegistration();
            pollRegistration = event.getUI().addPollListener(pollEvent -> refreshDashboard());
        });
        // On detach, the listener removes the poll listener and sets the interval to -1, which
        // turns off polling for the whole UI until another attach turns it back on.
        addDetachListener(event -> {
            removePollRegistration();
            event.getUI().setPollInterval(-1);
        });
    }

    /**
     * Safe to call repeatedly. Clearing the field after remove() makes a second call do nothing.
     */
    private void removePollRegistration() {
        if (pollRegistration != null) {
            pollRegistration.remove();
            pollRegistration = null;
        }
    }

    /**
     * A requested id is used only if getServerIds contains it. Otherwise the first id from that
     * collection is used, or 1 if the collection is empty. For example, with ids [3, 5] and a
     * request for 9, serverId becomes 3. A null parameter takes the same fallback path.
     */
    @Override
    public void setParameter(BeforeEvent event, Integer parameter) {
        if (parameter != null && serverProcessService.getServerIds().contains(parameter)) {
            serverId = parameter;
        } else {
            serverId = serverProcessService.getServerIds().stream().findFirst().orElse(1);
        }
        // Refreshes at once so the page is filled on navigation rather than after the first
        // 10-second poll.
        refreshDashboard();
    }

    private void configureHeader() {
        header.addClassNames("dashboard-status-panel", "server-dashboard-header");
        connectedOnlyButton.addClassName("dashboard-server-open-button");
        // Each click flips the filter and refreshes right away. The refresh also swaps the button
        // caption to match the new state.
        connectedOnlyButton.addClickListener(event -> {
            connectedOnly = !connectedOnly;
            refreshDashboard();
        });
    }

    /**
     * Columns with flexGrow 0 keep their set width. Only the driver and car columns (flexGrow 1)
     * absorb extra space. Every column can still be resized by hand.
     */
    private void configureTimingGrid() {
        timingGrid.setWidthFull();
        timingGrid.setHeightFull();
        timingGrid.addClassName("dashboard-timing-grid");
        timingGrid.addColumn(ServerLiveTimingService.DriverTiming::position)
                .setHeader(i18n.text("common.position")).setWidth("64px").setFlexGrow(0).setResizable(true);
        timingGrid.addColumn(ServerLiveTimingService.DriverTiming::carNumber)
                .setHeader(i18n.text("common.rankNumber")).setWidth("64px").setFlexGrow(0).setResizable(true);
        timingGrid.addColumn(ServerLiveTimingService.DriverTiming::driverName)
                .setHeader(i18n.text("common.driver")).setWidth("220px").setFlexGrow(1).setResizable(true);
        timingGrid.addColumn(ServerLiveTimingService.DriverTiming::carName)
                .setHeader(i18n.text("common.car")).setWidth("280px").setFlexGrow(1).setResizable(true);
        timingGrid.addColumn(ServerLiveTimingService.DriverTiming::bestLap)
                .setHeader(i18n.text("dashboard.bestLap")).setWidth("130px").setFlexGrow(0).setResizable(true);
        timingGrid.addColumn(ServerLiveTimingService.DriverTiming::lastLap)
                .setHeader(i18n.text("dashboard.lastLap")).setWidth("130px").setFlexGrow(0).setResizable(true);
        // The three current-sector columns use ComponentRenderer, so each cell can carry the CSS
        // class supplied by the service, such as a highlight class for a sector time. The plain
        // best-sector columns below show text only.
        timingGrid.addColumn(new ComponentRenderer<>(timing ->
                        sectorCell(timing.sectorOne(), timing.sectorOneClass())))
                .setHeader("S1").setWidth("132px").setFlexGrow(0).setResizable(true);
        timingGrid.addColumn(new ComponentRenderer<>(timing ->
                        sectorCell(timing.sectorTwo(), timing.sectorTwoClass())))
                .setHeader("S2").setWidth("132px").setFlexGrow(0).setResizable(true);
        timingGrid.addColumn(new ComponentRenderer<>(timing ->
                        sectorCell(timing.sectorThree(), timing.sectorThreeClass())))
                .setHeader("S3").setWidth("132px").setFlexGrow(0).setResizable(true);
        timingGrid.addColumn(ServerLiveTimingService.DriverTiming::bestSectorOne).setHeader("Best S1").setWidth("115px").setFlexGrow(0).setResizable(true);
        timingGrid.addColumn(ServerLiveTimingService.DriverTiming::bestSectorTwo).setHeader("Best S2").setWidth("115px").setFlexGrow(0).setResizable(true);
        timingGrid.addColumn(ServerLiveTimingService.DriverTiming::bestSectorThree).setHeader("Best S3").setWidth("115px").setFlexGrow(0).setResizable(true);
        // Status, validity and connection are rendered as badges by statusCell, validCell and
        // connectionCell. Each badge gets a CSS class chosen from the row's values.
        timingGrid.addColumn(new ComponentRenderer<>(this::statusCell))
                .setHeader(i18n.text("common.status")).setWidth("150px").setFlexGrow(0).setResizable(true);
        timingGrid.addColumn(new ComponentRenderer<>(this::validCell))
                .setHeader(i18n.text("common.valid")).setWidth("105px").setFlexGrow(0).setResizable(true);
        timingGrid.addColumn(new ComponentRenderer<>(this::connectionCell))
                .setHeader(i18n.text("dashboard.connection")).setWidth("130px").setFlexGrow(0).setResizable(true);
        timingGrid.addColumn(ServerLiveTimingService.DriverTiming::incidents)
                .setHeader(i18n.text("common.incidents")).setWidth("95px").setFlexGrow(0).setResizable(true);
    }

    /**
     * The laps grid has a fixed height of 300 px and auto-sized columns. The driver and car
     * columns have flexGrow 2, so they take the spare width.
     */
    private void configureSessionLapsGrid() {
        sessionLapsGrid.setWidthFull();
        sessionLapsGrid.setHeight("300px");
        sessionLapsGrid.addClassName("dashboard-session-laps-grid");
        sessionLapsGrid.addColumn(ServerLiveTimingService.SessionLap::resultLap)
                .setHeader(i18n.text("results.resultLap")).setAutoWidth(true).setFlexGrow(0).setResizable(true);
        sessionLapsGrid.addColumn(ServerLiveTimingService.SessionLap::driverLap)
                .setHeader(i18n.text("results.driverLap")).setAutoWidth(true).setFlexGrow(0).setResizable(true);
        sessionLapsGrid.addColumn(ServerLiveTimingService.SessionLap::driverName)
                .setHeader(i18n.text("common.driver")).setAutoWidth(true).setFlexGrow(2).setResizable(true);
        sessionLapsGrid.addColumn(ServerLiveTimingService.SessionLap::raceNumber)
                .setHeader(i18n.text("common.rankNumber")).setAutoWidth(true).setFlexGrow(0).setResizable(true);
        sessionLapsGrid.addColumn(ServerLiveTimingService.SessionLap::carName)
                .setHeader(i18n.text("common.car")).setAutoWidth(true).setFlexGrow(2).setResizable(true);
        sessionLapsGrid.addColumn(ServerLiveTimingService.SessionLap::lapTime)
                .setHeader(i18n.text("results.lapTime")).setAutoWidth(true).setFlexGrow(0).setResizable(true);
        sessionLapsGrid.addColumn(ServerLiveTimingService.SessionLap::sectorOne).setHeader("S1").setAutoWidth(true).setFlexGrow(0).setResizable(true);
        sessionLapsGrid.addColumn(ServerLiveTimingService.SessionLap::sectorTwo).setHeader("S2").setAutoWidth(true).setFlexGrow(0).setResizable(true);
        sessionLapsGrid.addColumn(ServerLiveTimingService.SessionLap::sectorThree).setHeader("S3").setAutoWidth(true).setFlexGrow(0).setResizable(true);
    }

    private void configureCommentaryLog() {
        commentaryLog.addClassName("dashboard-commentary-log");
    }

    /**
     * Builds the fixed order of cards: live timing (title plus the toggle button), commentary, the
     * chart area, then session laps. It runs once from the constructor, and only the contents of
     * the shared containers change afterwards.
     */
    private Div buildLiveSessionLayout() {
        Div section = new Div();
        section.addClassName("dashboard-session-stack");

        Div timingCard = new Div();
        timingCard.addClassName("dashboard-timing-card");
        H3 timingTitle = new H3(i18n.text("dashboard.liveTiming"));
        timingTitle.addClassName("dashboard-section-title");
        Div timingActions = new Div(timingTitle, connectedOnlyButton);
        timingActions.addClassName("server-dashboard-actions");
        timingCard.add(timingActions, timingGrid);

        Div commentaryCard = new Div();
        commentaryCard.addClassName("dashboard-commentary-card");
        H3 commentaryTitle = new H3(i18n.text("dashboard.moderator"));
        commentaryTitle.addClassName("dashboard-section-title");
        commentaryCard.add(commentaryTitle, commentaryLog);

        section.add(timingCard, commentaryCard);

        Div chartsCard = new Div();
        chartsCard.addClassName("dashboard-session-laps-card");
        H3 chartsTitle = new H3("Live-Auswertung");
        chartsTitle.addClassName("dashboard-section-title");
        chartsCard.add(chartsTitle, liveCharts);
        section.add(chartsCard);

        Div sessionLapsCard = new Div();
        sessionLapsCard.addClassName("dashboard-session-laps-card");
        H3 sessionLapsTitle = new H3(i18n.text("dashboard.sessionLaps"));
        sessionLapsTitle.addClassName("dashboard-section-title");
        sessionLapsCard.add(sessionLapsTitle, sessionLapsGrid);
        section.add(sessionLapsCard);
        return section;
    }

    /**
     * Single refresh path used by setParameter, the toggle and every poll. The profile comes from
     * the instance if it has one, otherwise from the active profile, and otherwise it is null, in
     * which case the header shows "-" values. serverId is widened to long for findById.
     */
    private void refreshDashboard() {
        AceServerProcessService.ServerStatus status = serverProcessService.getStatus(serverId);
        AceServerInstance instance = serverInstanceService.findById((long) serverId).orElse(null);
        AceServerProfile profile = instance != null && instance.getProfile() != null
                ? instance.getProfile()
                : profileService.findActiveProfile().orElse(null);
        ServerLiveTimingService.LiveSession liveSession = liveTimingService.getLiveSession(serverId);

        refreshHeader(status, instance, profile, liveSession);
        // The caption names the action the next click will take: "show all drivers" while
        // filtering, and "show connected only" otherwise.
        connectedOnlyButton.setText(connectedOnly
                ? i18n.text("dashboard.showAllDrivers")
                : i18n.text("dashboard.showConnectedOnly"));
        // Only the timing grid is filtered. The header summary and the best-lap chart still
        // receive the full liveSession.drivers() list.
        timingGrid.setItems(filterDrivers(liveSession.drivers()));
        sessionLapsGrid.setItems(liveSession.sessionLaps());
        refreshLiveCharts(liveSession);
        refreshCommentary(liveSession.commentary());
    }

    /**
     * Both charts are rebuilt on each refresh by removing the old components and adding new ones
     * with freshly built options.
     */
    private void refreshLiveCharts(ServerLiveTimingService.LiveSession liveSession) {
        liveCharts.removeAll();
        liveCharts.add(
                chartCard("Top-Bestlaps", bestLapChart(liveSession.drivers())),
                chartCard("Rundenzeiten Verlauf", lapTrendChart(liveSession.sessionLaps()))
        );
    }

    /**
     * Wraps any chart, or its empty-state span, in a titled results-card.
     */
    private Component chartCard(String title, Component body) {
        Div card = new Div();
        card.addClassName("results-card");
        H3 heading = new H3(title);
        heading.addClassName("dashboard-section-title");
        card.add(heading, body);
        return card;
    }

    /**
     * Keeps drivers whose best lap parses to a positive millisecond value, sorts them fastest
     * first, and takes at most 8. For example, "1:32.045" becomes 92045. If no driver qualifies, a
     * text span replaces the chart. The inverse category axis puts the first, fastest row at the
     * top. The 150 px left grid margin leaves room for driver names, and a blank or null name is
     * shown as "-".
     */
    private Component bestLapChart(List<ServerLiveTimingService.DriverTiming> drivers) {
        List<ServerLiveTimingService.DriverTiming> rows = drivers.stream()
                .filter(driver -> parseMillis(driver.bestLap()) > 0)
                .sorted(Comparator.comparingInt(driver -> parseMillis(driver.bestLap())))
                .limit(8)
                .toList();
        if (rows.isEmpty()) {
            Span empty = new Span("Keine Live-Bestlaps vorhanden.");
            empty.addClassName("dashboard-server-summary-empty");
            return empty;
        }
        ObjectNode options = chartBaseOption();
        options.putObject("tooltip").put("trigger", "axis").put("formatter", "__acevo_tooltip_ms__");
        options.putObject("grid").put("left", 150).put("right", 20).put("top", 20).put("bottom", 20);
        options.putObject("xAxis").put("type", "value")
                .putObject("axisLabel").put("formatter", "__acevo_ms_axis__");
        ArrayNode categories = JSON.arrayNode();
        ArrayNode values = JSON.arrayNode();
        rows.forEach(driver -> {
            categories.add(driver.driverName() == null || driver.driverName().isBlank() ? "-" : driver.driverName());
            values.add(parseMillis(driver.bestLap()));
        });
        options.putObject("yAxis").put("type", "category").put("inverse", true).set("data", categories);
        options.set("series", JSON.arrayNode().addObject()
                .put("name", "Bestlap")
                .put("type", "bar")
                .set("data", values));
        return chart(options, "280px");
    }

    /**
     * Drops laps without a positive lap time, then sorts by resultLap in descending order and
     * keeps 80. That keeps the 80 highest-numbered laps. The second, ascending sort then puts them
     * in chronological order for the x-axis. For example, laps 1 to 100 leave laps 21 to 100. A
     * resultLap that fails to parse counts as 0, so it is among the first dropped when there are
     * more than 80 laps.
     */
    private Component lapTrendChart(List<ServerLiveTimingService.SessionLap> laps) {
        List<ServerLiveTimingService.SessionLap> rows = laps.stream()
                .filter(lap -> parseMillis(lap.lapTime()) > 0)
                .sorted(Comparator.comparingInt((ServerLiveTimingService.SessionLap lap) -> parseInt(lap.resultLap())).reversed())
                .limit(80)
                .sorted(Comparator.comparingInt(lap -> parseInt(lap.resultLap())))
                .toList();
        if (rows.isEmpty()) {
            Span empty = new Span("Keine Session-Runden vorhanden.");
            empty.addClassName("dashboard-server-summary-empty");
            return empty;
        }
        ObjectNode options = chartBaseOption();
        options.putObject("tooltip").put("trigger", "axis").put("formatter", "__acevo_tooltip_ms__");
        // An inside zoom handles wheel and drag, and a slider sits at the bottom. The 50 px bottom
        // grid margin leaves room for the slider.
        ArrayNode dataZoom = JSON.arrayNode();
        dataZoom.addObject().put("type", "inside");
        dataZoom.addObject().put("type", "slider").put("bottom", 0);
        options.set("dataZoom", dataZoom);
        options.putObject("grid").put("left", 70).put("right", 20).put("top", 20).put("bottom", 50);
        // Each x-axis label is the driver name plus " L" and the driver's own lap number, for
        // example "Alex L7". A null value is shown as "-".
        options.putObject("xAxis").put("type", "category").set("data", toTextArray(rows.stream()
                .map(lap -> value(lap.driverName()) + " L" + value(lap.driverLap()))
                .toList()));
        options.putObject("yAxis").put("type", "value")
                .putObject("axisLabel").put("formatter", "__acevo_ms_axis__");
        ArrayNode values = JSON.arrayNode();
        rows.forEach(lap -> values.add(parseMillis(lap.lapTime())));
        options.set("series", JSON.arrayNode().addObject()
                .put("name", "Rundenzeit")
                .put("type", "line")
                .put("showSymbol", true)
                .set("data", values));
        return chart(options, "280px");
    }

    /**
     * Wraps the option tree in an EChartsComponent of the given CSS height.
     */
    private Component chart(ObjectNode options, String height) {
        EChartsComponent chart = new EChartsComponent(height);
        chart.setOptions(options);
        return chart;
    }

    /**
     * Builds a fresh option tree on each call, so the two charts never share nodes. It sets a 250
     * ms update animation and a toolbox, 8 px from the right, with restore and save-as-image
     * buttons.
     */
    private ObjectNode chartBaseOption() {
        ObjectNode options = JSON.objectNode();
        options.put("animationDurationUpdate", 250);
        ObjectNode toolbox = options.putObject("toolbox");
        toolbox.put("right", 8);
        ObjectNode feature = JSON.objectNode();
        feature.set("restore", JSON.objectNode());
        feature.set("saveAsImage", JSON.objectNode());
        toolbox.set("feature", feature);
        return options;
    }

    /**
     * Copies the strings into a Jackson array in list order.
     */
    private ArrayNode toTextArray(List<String> values) {
        ArrayNode array = JSON.arrayNode();
        values.forEach(array::add);
        return array;
    }

    /**
     * When the filter is off, the list is returned unchanged. Otherwise a new list holds only the
     * rows whose connected flag is true.
     */
    private List<ServerLiveTimingService.DriverTiming> filterDrivers(List<ServerLiveTimingService.DriverTiming> drivers) {
        if (!connectedOnly) {
            return drivers;
        }
        return drivers.stream().filter(ServerLiveTimingService.DriverTiming::connected).toList();
    }

    /**
     * Clears and rebuilds the whole header on each call. maxPlayers falls back to 0 when the
     * profile or its limit is missing or not positive. The gauge and the banner treat 0 as "no
     * limit known". Every info block shows "-" without a profile, including the mode block, even
     * though the mode value comes from the live session.
     */
    private void refreshHeader(AceServerProcessService.ServerStatus status, AceServerInstance instance,
            AceServerProfile profile, ServerLiveTimingService.LiveSession liveSession) {
        header.removeAll();
        int playerCount = liveSession.playerCount();
        int maxPlayers = profile == null || profile.getMaxPlayers() == null || profile.getMaxPlayers() <= 0
                ? 0
                : profile.getMaxPlayers();
        Div playerGauge = buildPlayerGauge(playerCount, maxPlayers);
        Div values = new Div();
        values.addClassName("dashboard-hero-info-grid");
        values.add(
                infoBlock(i18n.text("common.track"), profile == null ? "-" : trackText(profile), VaadinIcon.MAP_MARKER),
                infoBlock(i18n.text("common.event"), profile == null ? "-" : value(profile.getEventName()), VaadinIcon.FLAG_O),
                infoBlock(i18n.text("common.mode"), profile == null ? "-" : liveSession.currentSessionType(), VaadinIcon.PLAY_CIRCLE_O),
                infoBlock(i18n.text("common.weather"), profile == null ? "-" : weatherText(profile), VaadinIcon.CLOUD_O),
                infoBlock(i18n.text("common.cars"), profile == null ? "-" : carSelectionText(profile), VaadinIcon.CAR),
                infoBlock(i18n.text("dashboard.sessionTime"), profile == null ? "-" : sessionText(profile), VaadinIcon.TIMER)
        );
        Div content = new Div();
        content.addClassName("dashboard-status-content");
        content.add(playerBlock(playerGauge), values);

        // The live summary is built from the unfiltered driver list and the full commentary,
        // independent of the connected-only toggle.
        Div liveSummary = new Div(buildTopDrivers(liveSession.drivers()), buildModerationSummary(liveSession.commentary()));
        liveSummary.addClassName("dashboard-server-live-summary");
        // The banner is added first so it sits above the info content and the live summary.
        header.add(buildTrackBanner(status, instance, profile, liveSession, playerCount, maxPlayers));
        header.add(content, liveSummary);
    }

    /**
     * Uses a gradient that darkens from left to right, laid over the track image from TrackAssets.
     * When there is no profile, the track is an empty string. The title line shows the track
     * title, or the server name when no profile exists. The meta line shows the event, multiplier
     * and player count, or just the session type when no profile exists.
     */
    private Div buildTrackBanner(AceServerProcessService.ServerStatus status, AceServerInstance instance,
            AceServerProfile profile, ServerLiveTimingService.LiveSession liveSession, int playerCount, int maxPlayers) {
        String track = profile == null ? "" : value(profile.getTrack());
        TrackAssets.TrackAsset asset = TrackAssets.assetFor(track);
        Div banner = new Div();
        banner.addClassName("dashboard-track-banner");
        banner.getStyle().set("background-image",
                "linear-gradient(90deg, rgba(4, 10, 18, 0.94) 0%, rgba(4, 10, 18, 0.68) 42%, rgba(4, 10, 18, 0.18) 78%), url('"
                        + TrackAssets.imageUrl(track) + "')");

        Div titleGroup = new Div();
        titleGroup.addClassName("dashboard-track-banner-title-group");
        Span serverName = new Span(serverDisplayName(instance, profile));
        serverName.addClassName("dashboard-track-server-name");
        Span title = new Span(profile == null ? serverDisplayName(instance, profile) : trackTitle(profile, asset));
        title.addClassName("dashboard-track-banner-title");
        Span meta = new Span(profile == null
                ? liveSession.currentSessionType()
                : bannerMeta(profile, liveSession, playerCount, maxPlayers));
        meta.addClassName("dashboard-track-banner-meta");
        Div titleText = new Div(serverName, title, meta);
        titleText.addClassName("dashboard-track-banner-title-text");
        titleGroup.add(titleText);

        Button backButton = new Button(i18n.text("dashboard.globalDashboard"), VaadinIcon.ARROW_BACKWARD.create());
        backButton.addClassName("dashboard-server-open-button");
        // Navigates back to DashboardView when the button is attached to a UI.
        backButton.addClickListener(event -> getUI().ifPresent(ui -> ui.navigate(DashboardView.class)));
        // The badge reflects only status.running(), showing the translated on or off text with
        // matching CSS.
        Div actions = new Div(statusBadge(status.running()), backButton);
        actions.addClassName("dashboard-track-banner-actions");

        banner.add(titleGroup, actions);
        return banner;
    }

    /**
     * Shows only the asset's display name when the layout is missing ("-" from value()), blank, or
     * equal to that name ignoring case. Otherwise the cleaned layout is appended. For example,
     * display name "Ring" and layout "layout_short_loop" give "Ring short loop".
     */
    private String trackTitle(AceServerProfile profile, TrackAssets.TrackAsset asset) {
        String layout = value(profile.getLayout());
        if ("-".equals(layout) || layout.isBlank() || layout.equalsIgnoreCase(asset.displayName())) {
            return asset.displayName();
        }
        return asset.displayName() + " " + cleanLayout(layout);
    }

    /**
     * Joins three parts with " / ": the event name, or the session type if the event is missing;
     * "x" plus the time multiplier; and the player count, with the limit when one is known. For
     * example, event "Cup Night", multiplier index 2, 5 players and a limit of 20 give "Cup Night
     * / x4 / 5 / 20 Fahrer".
     */
    private String bannerMeta(AceServerProfile profile, ServerLiveTimingService.LiveSession liveSession,
            int playerCount, int maxPlayers) {
        List<String> parts = new ArrayList<>();
        String event = value(profile.getEventName());
        parts.add(!"-".equals(event) && !event.isBlank() ? event : liveSession.currentSessionType());
        parts.add("x" + timeMultiplier(profile.getTimeMultiplierIndex()));
        parts.add((maxPlayers <= 0 ? String.valueOf(playerCount) : playerCount + " / " + maxPlayers) + " Fahrer");
        return String.join(" / ", parts);
    }

    /**
     * Removes the "layout_" or "Layout_" prefix text wherever it appears, turns underscores into
     * spaces and trims. For example, "Layout_north_loop" becomes "north loop".
     */
    private String cleanLayout(String layout) {
        String clean = value(layout);
        return clean.replace("layout_", "")
                .replace("Layout_", "")
                .replace('_', ' ')
                .trim();
    }

    /**
     * Rebuilds the log from scratch. An empty list shows a translated placeholder. Otherwise there
     * is one row per entry, with time, driver and event in list order.
     */
    private void refreshCommentary(List<ServerLiveTimingService.CommentaryEntry> commentary) {
        commentaryLog.removeAll();
        if (commentary.isEmpty()) {
            Span empty = new Span(i18n.text("dashboard.noLiveEvents"));
            empty.addClassName("dashboard-commentary-empty");
            commentaryLog.add(empty);
            return;
        }
        commentary.forEach(entry -> {
            Div row = new Div();
            row.addClassName("dashboard-commentary-row");
            Span time = new Span(entry.timestamp());
            time.addClassName("dashboard-commentary-time");
            Span driver = new Span(entry.driver());
            driver.addClassName("dashboard-commentary-driver");
            Span eventText = new Span(entry.event());
            eventText.addClassName("dashboard-commentary-text");
            row.add(time, driver, eventText);
            commentaryLog.add(row);
        });
    }

    /**
     * The CSS class comes straight from the service's sector class value, which lets the
     * stylesheet colour each sector time.
     */
    private Span sectorCell(String value, String sectorClass) {
        Span cell = new Span(value);
        cell.addClassNames("dashboard-sector-cell", sectorClass);
        return cell;
    }

    /**
     * Shows translated yes or no, and adds the ok or invalid CSS class from the same validLap
     * flag.
     */
    private Span validCell(ServerLiveTimingService.DriverTiming timing) {
        Span badge = new Span(timing.validLap() ? i18n.text("common.yes") : i18n.text("common.no"));
        badge.addClassNames("dashboard-valid-badge",
                timing.validLap() ? "dashboard-valid-ok" : "dashboard-valid-invalid");
        return badge;
    }

    /**
     * The lowercased status is checked for the translated disconnected, box and outlap words, in
     * that order, and the first match picks the class. Anything else, including a null status
     * (treated as ""), gets the on-track class.
     */
    private Span statusCell(ServerLiveTimingService.DriverTiming timing) {
        Span badge = new Span(timing.status());
        String normalized = timing.status() == null ? "" : timing.status().toLowerCase();
        String statusClass = normalized.contains(i18n.text("common.disconnected").toLowerCase())
                ? "dashboard-status-disconnected"
                : normalized.contains(i18n.text("live.status.box").toLowerCase())
                ? "dashboard-status-box"
                : normalized.contains(i18n.text("live.status.outlap").toLowerCase())
                        ? "dashboard-status-outlap"
                        : "dashboard-status-track";
        badge.addClassNames("dashboard-valid-badge", statusClass);
        return badge;
    }

    /**
     * Shows translated connected or disconnected text, reusing the ok and invalid badge classes
     * from validCell.
     */
    private Span connectionCell(ServerLiveTimingService.DriverTiming timing) {
        Span badge = new Span(timing.connected() ? i18n.text("common.connected") : i18n.text("common.disconnected"));
        badge.addClassNames("dashboard-valid-badge",
                timing.connected() ? "dashboard-valid-ok" : "dashboard-valid-invalid");
        return badge;
    }

    /**
     * First takes up to three drivers in the order the service lists them, keeping only those with
     * a name and a best lap that is not blank or "-". If none qualify, it falls back to connected,
     * named drivers sorted by numeric position. Positions that do not parse go last, and ties are
     * broken by name, ignoring case. For example, positions "2", "1" and "" give the order 1, 2,
     * then the blank one.
     */
    private Div buildTopDrivers(List<ServerLiveTimingService.DriverTiming> drivers) {
        Div block = new Div();
        block.addClassName("dashboard-server-summary-block");
        Span title = new Span(i18n.text("dashboard.topDrivers"));
        title.addClassName("dashboard-server-summary-title");
        block.add(title);

        List<ServerLiveTimingService.DriverTiming> topDrivers = drivers.stream()
                .filter(driver -> driver.driverName() != null && !driver.driverName().isBlank())
                .filter(driver -> driver.bestLap() != null && !driver.bestLap().isBlank() && !"-".equals(driver.bestLap()))
                .limit(3)
                .toList();
        if (topDrivers.isEmpty()) {
            topDrivers = drivers.stream()
                    .filter(ServerLiveTimingService.DriverTiming::connected)
                    .filter(driver -> driver.driverName() != null && !driver.driverName().isBlank())
                    .sorted(Comparator.comparingInt((ServerLiveTimingService.DriverTiming driver) -> sortPosition(driver.position()))
                            .thenComparing(ServerLiveTimingService.DriverTiming::driverName, String.CASE_INSENSITIVE_ORDER))
                    .limit(3)
                    .toList();
        }

        if (topDrivers.isEmpty()) {
            Span empty = new Span(i18n.text("dashboard.noDrivers"));
            empty.addClassName("dashboard-server-summary-empty");
            block.add(empty);
            return block;
        }

        for (ServerLiveTimingService.DriverTiming driver : topDrivers) {
            Div row = new Div();
            row.addClassName("dashboard-server-top-driver-row");
            // A null or blank position or best lap is shown as "-", so every row has three filled
            // cells.
            Span position = new Span(driver.position() == null || driver.position().isBlank() ? "-" : driver.position());
            position.addClassName("dashboard-server-top-driver-position");
            Span name = new Span(driver.driverName());
            name.addClassName("dashboard-server-top-driver-name");
            Span lap = new Span(driver.bestLap() == null || driver.bestLap().isBlank() ? "-" : driver.bestLap());
            lap.addClassName("dashboard-server-top-driver-lap");
            row.add(position, name, lap);
            block.add(row);
        }
        return block;
    }

    /**
     * Prefers the commentary entries that isModerationEntry accepts. If there are none, it uses
     * the whole commentary. In either case it shows the last three entries. For example, five
     * entries give skip(2), which leaves entries 3 to 5. Math.max keeps the skip count at 0 or
     * above for lists shorter than three, because Stream.skip rejects negative values.
     */
    private Div buildModerationSummary(List<ServerLiveTimingService.CommentaryEntry> commentary) {
        Div block = new Div();
        block.addClassName("dashboard-server-summary-block");
        Span title = new Span(i18n.text("dashboard.moderation"));
        title.addClassName("dashboard-server-summary-title");
        block.add(title);

        List<ServerLiveTimingService.CommentaryEntry> moderationEntries = commentary.stream()
                .filter(this::isModerationEntry)
                .toList();
        List<ServerLiveTimingService.CommentaryEntry> sourceEntries = moderationEntries.isEmpty()
                ? commentary
                : moderationEntries;
        List<ServerLiveTimingService.CommentaryEntry> entries = sourceEntries.stream()
                .skip(Math.max(0, sourceEntries.size() - 3))
                .toList();
        if (entries.isEmpty()) {
            Span empty = new Span(i18n.text("dashboard.noModerationEvents"));
            empty.addClassName("dashboard-server-summary-empty");
            block.add(empty);
            return block;
        }

        for (ServerLiveTimingService.CommentaryEntry entry : entries) {
            Div row = new Div();
            row.addClassName("dashboard-server-moderation-row");
            Span time = new Span(entry.timestamp());
            time.addClassName("dashboard-server-moderation-time");
            Span text = new Span(entry.driver() + ": " + entry.event());
            text.addClassName("dashboard-server-moderation-text");
            row.add(time, text);
            block.add(row);
        }
        return block;
    }

    /**
     * Joins driver and event (nulls become "") and lowercases the result with the UI locale. It
     * then accepts the entry if any German or English keyword, or the translated invalid-lap text,
     * appears anywhere in it. Matching is by substring, so a keyword inside a longer word also
     * counts. For example, "pit" matches "pitlane", and "connected" matches "disconnected".
     */
    private boolean isModerationEntry(ServerLiveTimingService.CommentaryEntry entry) {
        String text = ((entry.driver() == null ? "" : entry.driver()) + " "
                + (entry.event() == null ? "" : entry.event())).toLowerCase(i18n.locale());
        return text.contains("kontakt")
                || text.contains("contact")
                || text.contains("track-limit")
                || text.contains("strecke")
                || text.contains(i18n.text("live.invalidLap").toLowerCase(i18n.locale()))
                || text.contains("invalid")
                || text.contains("disconnected")
                || text.contains("verlassen")
                || text.contains("verbunden")
                || text.contains("connected")
                || text.contains("neue verbindung")
                || text.contains("aktive verbindungen")
                || text.contains("fahrzeug verbindet")
                || text.contains("boxenstatus")
                || text.contains("pit")
                || text.contains("ping")
                || text.contains("spieler online")
                || text.contains("player")
                || text.contains("session-phase")
                || text.contains("session phase")
                || text.contains("strafe")
                || text.contains("penalty")
                || text.contains("crash")
                || text.contains("error")
                || text.contains("fehler");
    }

    /**
     * Wraps the gauge in a block that carries the player-block CSS class.
     */
    private Div playerBlock(Div playerGauge) {
        Div block = new Div(playerGauge);
        block.addClassName("dashboard-player-block");
        return block;
    }

    /**
     * Picks the translated on or off label and the online or offline CSS class from the same flag.
     */
    private Span statusBadge(boolean running) {
        Span badge = new Span(running ? i18n.text("common.on") : i18n.text("common.off"));
        badge.addClassNames("dashboard-status-badge", running ? "dashboard-status-online" : "dashboard-status-offline");
        return badge;
    }

    /**
     * The divisor is raised to at least 1 to avoid dividing by zero, and the percentage is clamped
     * to 0–100. For example, 7 of 20 gives 35%, 25 of 20 gives 100%, and 3 players with no known
     * limit gives 300, clamped to 100. The value goes to the --player-gauge-value CSS property.
     * The label says "of N" only when a limit is known.
     */
    private Div buildPlayerGauge(int playerCount, int maxPlayers) {
        int safeMaxPlayers = Math.max(maxPlayers, 1);
        int percentage = Math.min(100, Math.max(0, Math.round(playerCount * 100f / safeMaxPlayers)));
        Div gauge = new Div();
        gauge.addClassName("player-gauge");
        gauge.getStyle().set("--player-gauge-value", percentage + "%");
        Span value = new Span(String.valueOf(playerCount));
        value.addClassName("player-gauge-value");
        Span label = new Span(maxPlayers <= 0 ? i18n.text("common.players") : i18n.text("common.of") + " " + maxPlayers);
        label.addClassName("player-gauge-label");
        gauge.add(value, label);
        return gauge;
    }

    /**
     * A null or blank value is shown as "-" so that every card has visible content.
     */
    private Div infoBlock(String label, String value, VaadinIcon iconType) {
        Div block = new Div();
        block.addClassName("dashboard-info-card");
        Icon icon = iconType.create();
        icon.addClassName("dashboard-info-icon");
        Span labelSpan = new Span(label);
        labelSpan.addClassName("dashboard-info-label");
        Span valueSpan = new Span(value == null || value.isBlank() ? "-" : value);
        valueSpan.addClassName("dashboard-info-value");
        Div text = new Div(labelSpan, valueSpan);
        text.addClassName("dashboard-info-text");
        block.add(icon, text);
        return block;
    }

    /**
     * Uses the trimmed instance name, or "Server" if it is missing, plus a trimmed suffix if one
     * is present. The track text is appended when a profile exists and either there is no instance
     * or the instance asks for it. For example, name " Alpha ", suffix "EU", the flag set, track
     * "X" and layout "Y" give "Alpha EU - X / Y".
     */
    private String serverDisplayName(AceServerInstance instance, AceServerProfile profile) {
        String instanceName = instance == null || instance.getName() == null ? "" : instance.getName().trim();
        String displayName = instanceName.isBlank() ? "Server" : instanceName;
        String suffix = instance == null || instance.getServerNameSuffix() == null
                ? ""
                : instance.getServerNameSuffix().trim();
        if (!suffix.isBlank()) {
            displayName += " " + suffix;
        }
        if (profile != null && (instance == null || instance.isAppendTrackToServerName())) {
            displayName += " - " + trackText(profile);
        }
        return displayName;
    }

    /**
     * Each raw profile value goes through i18n.value to get a display label, joined as type /
     * behaviour / grip.
     */
    private String weatherText(AceServerProfile profile) {
        return i18n.value(profile.getWeatherType()) + " / "
                + i18n.value(profile.getWeatherBehaviour()) + " / "
                + i18n.text("dashboard.grip") + " " + i18n.value(profile.getInitialGrip());
    }

    /**
     * Chooses the session parts from the game mode string. The practice-only mode always adds
     * practice, showing the "none" text for a missing or zero duration. The other branches use
     * addDuration, which skips such durations. Race weekend and unknown modes list practice,
     * qualify, warm-up and race. The time multiplier is appended last, and all parts are joined
     * with " | ".
     */
    private String sessionText(AceServerProfile profile) {
        List<String> parts = new ArrayList<>();
        String gameMode = value(profile.getGameMode());
        if ("GameModeType_PRACTICE".equals(gameMode)) {
            parts.add(i18n.text("dashboard.practice") + " " + secondsText(profile.getPracticeDuration()));
        } else if ("GameModeType_QUALIFY".equals(gameMode)) {
            addDuration(parts, i18n.text("dashboard.qualify"), profile.getQualifyDuration());
        } else if ("GameModeType_RACE".equals(gameMode)) {
            addRace(parts, profile);
        } else if ("GameModeType_RACE_WEEKEND".equals(gameMode)) {
            addDuration(parts, i18n.text("dashboard.practice"), profile.getPracticeDuration());
            addDuration(parts, i18n.text("dashboard.qualify"), profile.getQualifyDuration());
            addDuration(parts, i18n.text("dashboard.warmup"), profile.getWarmupDuration());
            addRace(parts, profile);
        } else {
            addDuration(parts, i18n.text("dashboard.practice"), profile.getPracticeDuration());
            addDuration(parts, i18n.text("dashboard.qualify"), profile.getQualifyDuration());
            addDuration(parts, i18n.text("dashboard.warmup"), profile.getWarmupDuration());
            addRace(parts, profile);
        }
        parts.add(i18n.text("dashboard.timeMultiplier", timeMultiplier(profile.getTimeMultiplierIndex())));
        return String.join(" | ", parts);
    }

    /**
     * Adds a "label duration" part only for a positive duration. A null or zero duration adds
     * nothing.
     */
    private void addDuration(List<String> parts, String label, Integer seconds) {
        if (seconds != null && seconds > 0) {
            parts.add(label + " " + secondsText(seconds));
        }
    }

    /**
     * A race counted in laps is shown only when the lap count is positive. When raceByLaps is null
     * or false, the race is shown as a duration instead.
     */
    private void addRace(List<String> parts, AceServerProfile profile) {
        if (Boolean.TRUE.equals(profile.getRaceByLaps())) {
            if (profile.getRaceLaps() != null && profile.getRaceLaps() > 0) {
                parts.add(i18n.text("dashboard.race") + " " + profile.getRaceLaps() + " " + i18n.text("common.laps"));
            }
        } else {
            addDuration(parts, i18n.text("dashboard.race"), profile.getRaceDuration());
        }
    }

    /**
     * An empty selection means no restriction and shows the all-cars text. Otherwise only the
     * number of selected cars is shown.
     */
    private String carSelectionText(AceServerProfile profile) {
        List<String> selectedCars = readJsonStringList(profile.getSelectedCarsJson());
        if (selectedCars.isEmpty()) {
            return i18n.text("dashboard.allCars");
        }
        return i18n.text("dashboard.carCount", selectedCars.size());
    }

    /**
     * Splits the text without a JSON parser: it removes brackets and quotes, splits on commas,
     * trims, and drops blank items. For example, ["a", "b"] gives [a, b]. Null, blank or "[]"
     * gives an empty list.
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
     * Uses the largest unit that divides the value evenly. For example, 7200 gives "2 h", 5400
     * gives "1 h 30 min", 1800 gives "30 min", and 3630 or 90 falls through to seconds. A null or
     * non-positive value gives the translated "none" text.
     */
    private String secondsText(Integer seconds) {
        if (seconds == null || seconds <= 0) {
            return i18n.text("common.none");
        }
        if (seconds >= 3600 && seconds % 3600 == 0) {
            return (seconds / 3600) + " h";
        }
        if (seconds >= 3600 && seconds % 60 == 0) {
            return (seconds / 3600) + " h " + ((seconds % 3600) / 60) + " min";
        }
        if (seconds % 60 == 0) {
            return (seconds / 60) + " min";
        }
        return seconds + " s";
    }

    /**
     * Maps index i to 2 to the power i for i from 0 to 7, so index 3 gives 8. A null or
     * out-of-range index gives 1.
     */
    private int timeMultiplier(Integer index) {
        int[] values = new int[]{1, 2, 4, 8, 16, 32, 64, 128};
        if (index == null || index < 0 || index >= values.length) {
            return 1;
        }
        return values[index];
    }

    /**
     * value() turns a null into "-". So a missing track shows only the layout, a missing layout
     * shows only the track, and both missing give "-".
     */
    private String trackText(AceServerProfile profile) {
        String track = value(profile.getTrack());
        String layout = value(profile.getLayout());
        if ("-".equals(track)) {
            return layout;
        }
        if ("-".equals(layout)) {
            return track;
        }
        return track + " / " + layout;
    }

    /**
     * Turns null into "-", the marker that trackText, trackTitle and bannerMeta test for.
     */
    private String value(Object value) {
        return value == null ? "-" : value.toString();
    }

    // Parses a lap time like "m:ss.fff" into milliseconds; unparsable values yield 0.
    private int parseMillis(String value) {
        // Returns 0 for a missing or "-" value, and callers use 0 to drop rows. A leading "+" is
        // removed before splitting.
        if (value == null || value.isBlank() || "-".equals(value)) {
            return 0;
        }
        String[] minuteSplit = value.replace("+", "").split(":");
        // The value must have exactly one colon and one dot. A form with hours, such as
        // "1:02:03.000", therefore gives 0.
        if (minuteSplit.length != 2) {
            return 0;
        }
        String[] secondSplit = minuteSplit[1].split("\\.");
        if (secondSplit.length != 2) {
            return 0;
        }
        // Computes minutes times 60,000, plus seconds times 1,000, plus the fraction read as a
        // whole number. For example, "1:32.045" gives 92045. "1:32.5" gives 92005, because the
        // fraction is taken as a literal integer.
        try {
            return Integer.parseInt(minuteSplit[0]) * 60_000
                    + Integer.parseInt(secondSplit[0]) * 1_000
                    + Integer.parseInt(secondSplit[1]);
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /**
     * Treats null or unparsable text as 0. lapTrendChart relies on this when sorting and limiting
     * by resultLap.
     */
    private int parseInt(String value) {
        try {
            return Integer.parseInt(value == null ? "0" : value.trim());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /**
     * Null becomes "", which fails to parse. Any parse failure returns Integer.MAX_VALUE, so
     * drivers without a numeric position sort after every numbered driver.
     */
    private int sortPosition(String value) {
        try {
            return Integer.parseInt(value == null ? "" : value.trim());
        } catch (RuntimeException ex) {
            return Integer.MAX_VALUE;
        }
    }
}
