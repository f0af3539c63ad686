/*
 * Shows a live dashboard on the application's root route. It has one status panel per server
 * process, a live timing grid, a commentary log and a grid of completed session laps. The
 * constructor builds every container once, then adds attach and detach listeners: attaching turns
 * on 5-second UI polling, and each poll calls refreshDashboard, while detaching turns polling off
 * and drops the listener. Each refresh reads one LiveSession snapshot, so the player count, both
 * grids and the commentary always come from the same moment. Status panels and commentary are
 * emptied and rebuilt on every refresh, while the grids only receive new item lists.
 */
package de.fenlatix.ace.views;

import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.shared.Registration;

import de.fenlatix.ace.eumeration.AceConfigKey;
import de.fenlatix.ace.i18n.LocalizationService;
import de.fenlatix.ace.persistence.AceServerProfile;
import de.fenlatix.ace.persistence.services.AceConfigService;
import de.fenlatix.ace.persistence.services.AceServerProfileService;
import de.fenlatix.ace.services.AceServerProcessService;
import de.fenlatix.ace.services.ServerLiveTimingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The empty route value inside MainLayout makes this view the page shown at the application root.
 */
@Route(value = "", layout = MainLayout.class)
@PageTitle("Dashboard")
public class DashboardView extends Div {

    private final AceServerProcessService serverProcessService;
    private final AceServerProfileService profileService;
    private final AceConfigService configService;
    private final LocalizationService i18n;
    private final ServerLiveTimingService liveTimingService;

    /**
     * Automatic column creation is turned off, so only the columns added in configureTimingGrid
     * appear, in the order they are added.
     */
    private final Grid<ServerLiveTimingService.DriverTiming> timingGrid =
            new Grid<>(ServerLiveTimingService.DriverTiming.class, false);

    private final Grid<ServerLiveTimingService.SessionLap> sessionLapsGrid =
            new Grid<>(ServerLiveTimingService.SessionLap.class, false);

    /**
     * These containers are fields because each refresh empties and refills them in place, while
     * the layout built once in the constructor keeps pointing at the same instances.
     */
    private final Div commentaryLog = new Div();
    private final Div serverStatusLayout = new Div();

    /**
     * Set on attach and cleared on detach; it is null whenever the view is not attached, which is
     * why detach checks it before removing.
     */
    private Registration pollRegistration;

    public DashboardView(
            AceServerProcessService serverProcessService,
            AceServerProfileService profileService,
            AceConfigService configService,
            LocalizationService i18n,
            ServerLiveTimingService liveTimingService) {
        this.serverProcessService = serverProcessService;
        this.profileService = profileService;
        this.configService = configService;
        this.i18n = i18n;
        this.liveTimingService = liveTimingService;
        setSizeFull();
        addClassName("dashboard-root");
        // The grids must be configured before buildLiveSessionLayout places them, and the i18n
        // field must already be assigned because every column header is a localized text.
        configureTimingGrid();
        configureSessionLapsGrid();
        configureCommentaryLog();
        configureServerStatusLayout();
        add(serverStatusLayout, buildLiveSessionLayout());
        // A view that is detached and attached again registers a fresh poll listener, because
        // detach removed and cleared the previous one.
        addAttachListener(event -> {
            // The interval is in milliseconds, so the UI polls the server every 5 seconds while
            // this view is shown.
            event.getUI().setPollInterval(5000);
            pollRegistration = event.getUI().addPollListener(pollEvent -> refreshDashboard());
        });
        addDetachListener(event -> {
            // An interval of -1 disables polling for the whole UI, not just for this view.
            event.getUI().setPollInterval(-1);
            if (pollRegistration != null) {
                pollRegistration.remove();
                pollRegistration = null;
            }
        });
        // Fills the view right away, so data shows before the first poll arrives about 5 seconds
        // after attach.
        refreshDashboard();
    }

    private void configureServerStatusLayout() {
        serverStatusLayout.addClassName("dashboard-hero-list");
    }

    private void configureTimingGrid() {
        timingGrid.setWidthFull();
        timingGrid.setHeightFull();
        timingGrid.addClassName("dashboard-timing-grid");

        // Most columns have a fixed width and a flex grow of 0, so only the driver and car columns
        // (flex grow 1) absorb extra width.
        timingGrid.addColumn(ServerLiveTimingService.DriverTiming::position).setHeader(i18n.text("common.position")).setWidth("64px").setFlexGrow(0).setResizable(true);
        timingGrid.addColumn(ServerLiveTimingService.DriverTiming::carNumber).setHeader(i18n.text("common.rankNumber")).setWidth("64px").setFlexGrow(0).setResizable(true);
        timingGrid.addColumn(ServerLiveTimingService.DriverTiming::driverName).setHeader(i18n.text("common.driver")).setWidth("220px").setFlexGrow(1).setResizable(true);
        timingGrid.addColumn(ServerLiveTimingService.DriverTiming::carName).setHeader(i18n.text("common.car")).setWidth("280px").setFlexGrow(1).setResizable(true);
        timingGrid.addColumn(ServerLiveTimingService.DriverTiming::bestLap).setHeader(i18n.text("dashboard.bestLap")).setWidth("130px").setFlexGrow(0).setResizable(true);
        timingGrid.addColumn(ServerLiveTimingService.DriverTiming::lastLap).setHeader(i18n.text("dashboard.lastLap")).setWidth("130px").setFlexGrow(0).setResizable(true);
        // Sector times are rendered as components so that each cell can carry the per-sector CSS
        // class supplied by the timing record.
        timingGrid.addColumn(new ComponentRenderer<>(timing -> sectorCell(timing.sectorOne(), timing.sectorOneClass())))
                .setHeader("S1").setWidth("132px").setFlexGrow(0).setResizable(true);
        timingGrid.addColumn(new ComponentRenderer<>(timing -> sectorCell(timing.sectorTwo(), timing.sectorTwoClass())))
                .setHeader("S2").setWidth("132px").setFlexGrow(0).setResizable(true);
        timingGrid.addColumn(new ComponentRenderer<>(timing -> sectorCell(timing.sectorThree(), timing.sectorThreeClass())))
                .setHeader("S3").setWidth("132px").setFlexGrow(0).setResizable(true);
        timingGrid.addColumn(new ComponentRenderer<>(this::statusCell))
                .setHeader(i18n.text("common.status")).setWidth("150px").setFlexGrow(0).setResizable(true);
        timingGrid.addColumn(new ComponentRenderer<>(this::validCell))
                .setHeader(i18n.text("common.valid")).setWidth("105px").setFlexGrow(0).setResizable(true);
        timingGrid.addColumn(new ComponentRenderer<>(this::connectionCell))
                .setHeader(i18n.text("dashboard.connection")).setWidth("130px").setFlexGrow(0).setResizable(true);
        timingGrid.addColumn(ServerLiveTimingService.DriverTiming::incidents).setHeader(i18n.text("common.incidents")).setWidth("95px").setFlexGrow(0).setResizable(true);
    }

    private Span sectorCell(String value, String sectorClass) {
        Span cell = new Span(value);
        cell.addClassNames("dashboard-sector-cell", sectorClass);
        return cell;
    }

    private Span validCell(ServerLiveTimingService.DriverTiming timing) {
        // The same validLap flag picks both the Yes/No text and the matching ok/invalid CSS class.
        Span badge = new Span(timing.validLap() ? i18n.text("common.yes") : i18n.text("common.no"));
        badge.addClassNames("dashboard-valid-badge",
                timing.validLap() ? "dashboard-valid-ok" : "dashboard-valid-invalid");
        return badge;
    }

    private Span statusCell(ServerLiveTimingService.DriverTiming timing) {
        Span badge = new Span(timing.status());
        // A null status becomes an empty string so that toLowerCase and contains cannot throw.
        String normalized = timing.status() == null ? "" : timing.status().toLowerCase();
        // The status class is chosen by case-insensitive substring match against localized labels,
        // and the first match wins in the order disconnected, box, outlap; anything else counts as
        // on track. For example, if live.status.box translates to "Box", a status of "Box (2)"
        // lowercases to "box (2)" and gets dashboard-status-box. This only works while the status
        // text uses the same localized words.
        String statusClass = normalized.contains(i18n.text("common.disconnected").toLowerCase())
                ? "dashboard-status-disconnected"
                : normalized.contains(i18n.text("live.status.box").toLowerCase())
                ? "dashboard-status-box"
                : normalized.contains(i18n.text("live.status.outlap").toLowerCase())
                ? "dashboard-status-outlap"
                : "dashboard-status-track";
        // Reuses the valid badge base class, so status badges share the badge look and differ only
        // in their color class.
        badge.addClassNames("dashboard-valid-badge", statusClass);
        return badge;
    }

    private Span connectionCell(ServerLiveTimingService.DriverTiming timing) {
        Span badge = new Span(timing.connected() ? i18n.text("common.connected") : i18n.text("common.disconnected"));
        badge.addClassNames("dashboard-valid-badge",
                timing.connected() ? "dashboard-valid-ok" : "dashboard-valid-invalid");
        return badge;
    }

    private void configureCommentaryLog() {
        commentaryLog.addClassName("dashboard-commentary-log");
    }

    private void refreshDashboard() {
        // One snapshot per refresh keeps the drivers, laps, commentary and player count consistent
        // with each other.
        ServerLiveTimingService.LiveSession liveSession = liveTimingService.getLiveSession();
        List<ServerLiveTimingService.DriverTiming> currentTiming = liveSession.drivers();
        // With no active profile this is null, and the status panels then show "-" for every
        // profile detail.
        AceServerProfile activeProfile = profileService.findActiveProfile().orElse(null);
        refreshServerStatus(liveSession.playerCount(), activeProfile);
        // setItems replaces the whole item list on each poll instead of updating rows one by one.
        timingGrid.setItems(currentTiming);
        sessionLapsGrid.setItems(liveSession.sessionLaps());
        refreshCommentary(liveSession.commentary());
    }

    private void refreshCommentary(List<ServerLiveTimingService.CommentaryEntry> commentary) {
        // Old rows are removed first, so each refresh shows exactly the current list and not an
        // accumulating log.
        commentaryLog.removeAll();

        // An empty list shows a single placeholder and returns before any rows are built.
        if (commentary.isEmpty()) {
            Span empty = new Span(i18n.text("dashboard.noLiveEvents"));
            empty.addClassName("dashboard-commentary-empty");
            commentaryLog.add(empty);
            return;
        }

        // Only the latest 30 entries are shown
        commentary.stream()
                .skip(Math.max(0, commentary.size() - 30))
                .forEach(entry -> {
                    // Each kept entry becomes one row of time, driver and event spans. With 45
                    // entries the skip is 45 - 30 = 15, so entries 16 to 45 appear in list order.
                    // With 10 entries the skip is max(0, -20) = 0, so all of them appear.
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
     * Every panel gets the same player count and active profile, so track, event, weather and the
     * player gauge repeat across servers; only the running state and the server number differ.
     */
    private void refreshServerStatus(int playerCount, AceServerProfile activeProfile) {
        serverStatusLayout.removeAll();

        // Panels follow the order of the ids returned by the process service, and each server's
        // status is fetched separately during the loop.
        for (Integer serverId : serverProcessService.getServerIds()) {
            AceServerProcessService.ServerStatus status = serverProcessService.getStatus(serverId);
            serverStatusLayout.add(
                    buildServerStatusPanel(serverId, status, activeProfile, playerCount));
        }
    }

    /**
     * Called once from the constructor; it stacks the timing card, the commentary card and the
     * session laps card in that order.
     */
    private Div buildLiveSessionLayout() {
        Div section = new Div();
        section.addClassName("dashboard-session-stack");

        Div timingCard = new Div();
        timingCard.addClassName("dashboard-timing-card");

        H3 timingTitle = new H3(i18n.text("dashboard.liveTiming"));
        timingTitle.addClassName("dashboard-section-title");

        timingCard.add(timingTitle, timingGrid);

        Div commentaryCard = new Div();
        commentaryCard.addClassName("dashboard-commentary-card");

        H3 commentaryTitle = new H3(i18n.text("dashboard.moderator"));
        commentaryTitle.addClassName("dashboard-section-title");

        commentaryCard.add(commentaryTitle, commentaryLog);

        section.add(timingCard, commentaryCard);

        Div sessionLapsCard = new Div();
        sessionLapsCard.addClassName("dashboard-session-laps-card");

        H3 sessionLapsTitle = new H3(i18n.text("dashboard.sessionLaps"));
        sessionLapsTitle.addClassName("dashboard-section-title");

        sessionLapsCard.add(sessionLapsTitle, sessionLapsGrid);

        section.add(sessionLapsCard);

        return section;
    }

    private void configureSessionLapsGrid() {
        sessionLapsGrid.setWidthFull();
        // The laps grid has a fixed height of 300px, unlike the timing grid, which fills its card.
        sessionLapsGrid.setHeight("300px");
        sessionLapsGrid.addClassName("dashboard-session-laps-grid");

        // Auto width sizes each column to its content; the driver and car columns use flex grow 2
        // to take most of the remaining space.
        sessionLapsGrid.addColumn(ServerLiveTimingService.SessionLap::resultLap)
                .setHeader(i18n.text("results.resultLap"))
                .setAutoWidth(true)
                .setFlexGrow(0)
                .setResizable(true);

        sessionLapsGrid.addColumn(ServerLiveTimingService.SessionLap::driverLap)
                .setHeader(i18n.text("results.driverLap"))
                .setAutoWidth(true)
                .setFlexGrow(0)
                .setResizable(true);

        sessionLapsGrid.addColumn(ServerLiveTimingService.SessionLap::driverName)
                .setHeader(i18n.text("common.driver"))
                .setAutoWidth(true)
                .setFlexGrow(2)
                .setResizable(true);

        sessionLapsGrid.addColumn(ServerLiveTimingService.SessionLap::raceNumber)
                .setHeader(i18n.text("common.rankNumber"))
                .setAutoWidth(true)
                .setFlexGrow(0)
                .setResizable(true);

        sessionLapsGrid.addColumn(ServerLiveTimingService.SessionLap::carName)
                .setHeader(i18n.text("common.car"))
                .setAutoWidth(true)
                .setFlexGrow(2)
                .setResizable(true);

        sessionLapsGrid.addColumn(ServerLiveTimingService.SessionLap::lapTime)
                .setHeader(i18n.text("results.lapTime"))
                .setAutoWidth(true)
                .setFlexGrow(0)
                .setResizable(true);

        sessionLapsGrid.addColumn(ServerLiveTimingService.SessionLap::sectorOne)
                .setHeader("S1")
                .setAutoWidth(true)
                .setFlexGrow(0)
                .setResizable(true);

        sessionLapsGrid.addColumn(ServerLiveTimingService.SessionLap::sectorTwo)
                .setHeader("S2")
                .setAutoWidth(true)
                .setFlexGrow(0)
                .setResizable(true);

        sessionLapsGrid.addColumn(ServerLiveTimingService.SessionLap::sectorThree)
                .setHeader("S3")
                .setAutoWidth(true)
                .setFlexGrow(0)
                .setResizable(true);
    }

    private Div buildServerStatusPanel(
            int serverId,
            AceServerProcessService.ServerStatus status,
            AceServerProfile profile,
            int playerCount) {

        Div panel = new Div();
        panel.addClassName("dashboard-status-panel");

        Span sectionLabel = new Span(i18n.text("dashboard.serverStatus"));
        sectionLabel.addClassNames(
                "dashboard-section-label",
                status.running()
                        ? "dashboard-section-label-online"
                        : "dashboard-section-label-offline");

        Div statusRow = new Div();
        statusRow.addClassName("dashboard-server-status-row");
        statusRow.add(sectionLabel, statusBadge(status.running()));

        Span serverTitle = new Span(serverDisplayName(serverId, profile));
        serverTitle.addClassName("dashboard-server-title");

        // maxPlayers is 0 when there is no profile or no positive limit, which buildPlayerGauge
        // treats as "limit unknown".
        int maxPlayers = profile != null
                && profile.getMaxPlayers() != null
                && profile.getMaxPlayers() > 0
                ? profile.getMaxPlayers()
                : 0;
        Div playerGauge = buildPlayerGauge(playerCount, maxPlayers);

        Div values = new Div();
        values.addClassName("dashboard-hero-info-grid");
        // Each block falls back to "-" when no profile is active; with a profile, infoBlock also
        // turns null or blank values into "-".
        values.add(
                infoBlock(i18n.text("common.track"), profile == null ? "-" : trackText(profile), VaadinIcon.MAP_MARKER),
                infoBlock(i18n.text("common.event"), profile == null ? "-" : value(profile.getEventName()), VaadinIcon.FLAG_O),
                infoBlock(i18n.text("common.mode"), profile == null ? "-" : i18n.value(profile.getGameMode()), VaadinIcon.PLAY_CIRCLE_O),
                infoBlock(i18n.text("common.weather"), profile == null ? "-" : weatherText(profile), VaadinIcon.CLOUD_O),
                infoBlock(i18n.text("common.cars"), profile == null ? "-" : carSelectionText(profile), VaadinIcon.CAR),
                infoBlock(i18n.text("dashboard.sessionTime"), profile == null ? "-" : sessionText(profile), VaadinIcon.TIMER));

        Div content = new Div();
        content.addClassName("dashboard-status-content");
        content.add(values, playerGauge);

        panel.add(statusRow, serverTitle, content);
        return panel;
    }

    private Div buildPlayerGauge(int playerCount, int maxPlayers) {
        // Clamping the divisor to at least 1 avoids division by zero. For example, 7 players of 20
        // gives round(700 / 20) = 35%, and 25 of 20 gives 125, which is capped at 100. With a max
        // of 0, 7 players gives 700, also capped at 100.
        int safeMaxPlayers = Math.max(maxPlayers, 1);
        int percentage = Math.min(100, Math.max(0, Math.round((playerCount * 100.0f) / safeMaxPlayers)));

        Div gauge = new Div();
        gauge.addClassName("player-gauge");
        // The percentage is passed to the stylesheet as a CSS custom property, and the gauge fill
        // is drawn from that variable.
        gauge.getStyle().set("--player-gauge-value", percentage + "%");

        Span value = new Span(String.valueOf(playerCount));
        value.addClassName("player-gauge-value");

        // The label reads "of N" only when a positive limit is known; otherwise it shows the
        // generic players text.
        Span label = new Span(maxPlayers <= 0
                ? i18n.text("common.players")
                : i18n.text("common.of") + " " + maxPlayers);
        label.addClassName("player-gauge-label");

        gauge.add(value, label);
        return gauge;
    }

    private String serverDisplayName(int serverId, AceServerProfile profile) {
        // The name is assembled as base, optional server number, optional suffix, then the track.
        // For example, base "Main", count 3, id 2, suffix "EU" and track "Monza / GP" give "Main 2
        // EU - Monza / GP". With a count of 1 the number is left out.
        String baseName = configService.getValue(AceConfigKey.SERVER_NAME).orElse("ACEvo Server");
        String suffix = configService.getValue(AceConfigKey.SERVER_SUFFIX).orElse("");
        int serverCount = configService.getValue(AceConfigKey.SERVER_COUNT).map(this::parseInt).orElse(1);
        String displayName = serverCount > 1 ? baseName + " " + serverId : baseName;
        if (!suffix.isBlank()) {
            displayName = displayName + " " + suffix;
        }
        if (profile != null) {
            displayName = displayName + " - " + trackText(profile);
        }
        return displayName;
    }

    /**
     * A non-numeric server count falls back to 1, which leaves server numbers out of every display
     * name.
     */
    private int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ex) {
            return 1;
        }
    }

    private Span statusBadge(boolean running) {
        Span badge = new Span(running ? i18n.text("common.on") : i18n.text("common.off"));
        badge.addClassNames(
                "dashboard-status-badge",
                running ? "dashboard-status-online" : "dashboard-status-offline");

        return badge;
    }

    private Div infoBlock(String label, String value, VaadinIcon iconType) {
        Div block = new Div();
        block.addClassName("dashboard-info-card");

        Icon icon = iconType.create();
        icon.addClassName("dashboard-info-icon");

        Span labelSpan = new Span(label);
        labelSpan.addClassName("dashboard-info-label");

        // Null or blank values display as "-" so that every info card keeps the same shape.
        Span valueSpan = new Span(value == null || value.isBlank() ? "-" : value);
        valueSpan.addClassName("dashboard-info-value");

        Div text = new Div(labelSpan, valueSpan);
        text.addClassName("dashboard-info-text");

        block.add(icon, text);
        return block;
    }

    private String weatherText(AceServerProfile profile) {
        // Weather type, behaviour and initial grip are joined with " / ", and each enum-like value
        // is translated through i18n.value.
        return i18n.value(profile.getWeatherType())
                + " / "
                + i18n.value(profile.getWeatherBehaviour())
                + " / "
                + i18n.text("dashboard.grip")
                + " "
                + i18n.value(profile.getInitialGrip());
    }

    /**
     * value() maps null to "-", so a missing track returns only the layout, and with both missing
     * the result is "-". A track stored literally as "-" is handled as missing too.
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

    private String sessionText(AceServerProfile profile) {
        List<String> parts = new ArrayList<>();
        String gameMode = value(profile.getGameMode());
        // The game mode is compared with raw constant names taken from toString. Practice-only
        // mode calls secondsText directly, so a zero or null duration shows the "none" text
        // instead of being left out. Unknown or null modes (null becomes "-") list every phase,
        // the same as a race weekend.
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

        // The time multiplier is always the last part, whatever the mode; parts are joined with "
        // | ".
        parts.add(i18n.text("dashboard.timeMultiplier", timeMultiplier(profile.getTimeMultiplierIndex())));
        return String.join(" | ", parts);
    }

    /**
     * Null or non-positive durations add nothing, so unset phases drop out of the session text.
     */
    private void addDuration(List<String> parts, String label, Integer seconds) {
        if (seconds != null && seconds > 0) {
            parts.add(label + " " + secondsText(seconds));
        }
    }

    private void addRace(List<String> parts, AceServerProfile profile) {
        // A null raceByLaps counts as false, so the race is then shown by duration. By laps, it is
        // listed only when the lap count is positive.
        if (Boolean.TRUE.equals(profile.getRaceByLaps())) {
            if (profile.getRaceLaps() != null && profile.getRaceLaps() > 0) {
                parts.add(i18n.text("dashboard.race") + " " + profile.getRaceLaps() + " " + i18n.text("common.laps"));
            }
        } else {
            addDuration(parts, i18n.text("dashboard.race"), profile.getRaceDuration());
        }
    }

    private String carSelectionText(AceServerProfile profile) {
        // An empty or missing selection is read as "all cars allowed"; otherwise only the number
        // of entries is shown.
        List<String> selectedCars = readJsonStringList(profile.getSelectedCarsJson());
        if (selectedCars.isEmpty()) {
            return i18n.text("dashboard.allCars");
        }
        return i18n.text("dashboard.carCount", selectedCars.size());
    }

    // Simple parse of a flat JSON string array, without a JSON library
    private List<String> readJsonStringList(String json) {
        // Every bracket and double quote is removed and the rest is split on commas. For example,
        // ["a", "b"] becomes a and b, giving 2 entries. Values that contain commas, brackets or
        // quotes themselves are split or changed by this.
        if (json == null || json.isBlank() || json.equals("[]")) {
            return List.of();
        }

        return Arrays.stream(json.replace("[", "").replace("]", "").replace("\"", "").split(","))
                .map(String::trim)
                .filter(value -> !value.isBlank())
                .toList();
    }

    /**
     * Examples: 7200 gives "2 h"; 5400 is not a whole hour but is a whole minute, so it gives "1 h
     * 30 min"; 1800 gives "30 min"; 90 gives "90 s"; and 3690 gives "3690 s", because it is not a
     * whole minute.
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

    private int timeMultiplier(Integer index) {
        // The stored index selects a power of two; for example, index 3 gives 8. A null or
        // out-of-range index falls back to 1.
        int[] values = {1, 2, 4, 8, 16, 32, 64, 128};
        if (index == null || index < 0 || index >= values.length) {
            return 1;
        }
        return values[index];
    }

    private String value(Object value) {
        // This is the single place where null becomes the "-" placeholder that trackText and
        // sessionText compare against.
        return value == null ? "-" : value.toString();
    }
}
