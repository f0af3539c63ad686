/*
 * Renders the dashboard's landing route as one status panel per server id from the process
 * service. Each panel is rebuilt from scratch on every refresh. The constructor renders once.
 * Attaching registers a 10-second UI poll whose listener calls refreshDashboard; detaching removes
 * that listener and turns polling off. Each refresh walks the server ids in order, resolves the
 * stored instance and its profile (falling back to the active profile), fetches the live session,
 * and hands them to buildServerStatusPanel. That method composes the banner, player gauge, info
 * grid and live summary. Formatter helpers turn nullable profile fields into text, using "-" as
 * the missing-value marker.
 */
package de.fenlatix.ace.views;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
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
import de.fenlatix.ace.services.AceServerScheduleService;
import de.fenlatix.ace.services.ServerLiveTimingService;
import de.fenlatix.ace.views.components.TrackAssets;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

@Route(value = "", layout = MainLayout.class)
@PageTitle("Dashboard")
public class DashboardView extends Div {

	/**
	 * Poll period in milliseconds passed to UI.setPollInterval on attach. Every tick triggers a
	 * full rebuild of all panels, so a lower value means more work per open dashboard.
	 */
	private static final int DASHBOARD_POLL_INTERVAL_MILLIS = 10_000;

	private final AceServerProcessService serverProcessService;
	private final AceServerInstanceService serverInstanceService;
	private final AceServerProfileService profileService;
	private final AceConfigService configService;
	private final LocalizationService i18n;
	private final ServerLiveTimingService liveTimingService;
	private final AceServerScheduleService scheduleService;

	/**
	 * Container that refreshServerStatus empties and refills. It is added to the view once in the
	 * constructor, so refreshes replace its children, not the container itself.
	 */
	private final Div serverStatusLayout = new Div();

	/**
	 * Handle of the poll listener currently on the UI, or null when none is registered. Keeping it
	 * lets attach and detach remove exactly this listener.
	 */
	private Registration pollRegistration;

	public DashboardView(
			AceServerProcessService serverProcessService,
			AceServerInstanceService serverInstanceService,
			AceServerProfileService profileService,
			AceConfigService configService,
			LocalizationService i18n,
			ServerLiveTimingService liveTimingService,
			AceServerScheduleService scheduleService) {
		this.serverProcessService = serverProcessService;
		this.serverInstanceService = serverInstanceService;
		this.profileService = profileService;
		this.configService = configService;
		this.i18n = i18n;
		this.liveTimingService = liveTimingService;
		this.scheduleService = scheduleService;

		setSizeFull();
		addClassName("dashboard-root");

		configureServerStatusLayout();

		add(serverStatusLayout);

		// Any earlier listener is removed before a new one is added, so repeated attaches never
		// stack listeners that would each rebuild the panels per poll.
		addAttachListener(event -> {
			event.getUI().setPollInterval(DASHBOARD_POLL_INTERVAL_MILLIS);
			removePollRegistration();
			pollRegistration = event.getUI().addPollListener(ignored -> refreshDashboard());
		});
		// The listener is removed first, then the interval is set to -1, which tells Vaadin to
		// stop polling this UI.
		addDetachListener(event -> {
			removePollRegistration();
			event.getUI().setPollInterval(-1);
		});

		// Initial render, so the list is filled immediately rather than staying empty until the
		// first poll tick.
		refreshDashboard();
	}

	/**
	 * Does nothing when no listener is registered. Nulling the field afterwards keeps a second
	 * call from removing the same registration again.
	 */
	private void removePollRegistration() {
		if (pollRegistration != null) {
			pollRegistration.remove();
			pollRegistration = null;
		}
	}

	private void configureServerStatusLayout() {
		serverStatusLayout.addClassName("dashboard-hero-list");
	}

	/**
	 * Shared entry point for the constructor and the poll listener; it delegates to the server
	 * status rebuild.
	 */
	private void refreshDashboard() {
		refreshServerStatus();
	}

	private void refreshServerStatus() {
		// Panels are recreated on each poll rather than updated in place, so component state
		// inside them does not carry over between refreshes.
		serverStatusLayout.removeAll();
		// Rank is the 1-based position in the order getServerIds returns: the first id shows "#1",
		// the second "#2". It does not reflect players or status.
		int rank = 1;

		for (Integer instanceId : serverProcessService.getServerIds()) {
			AceServerProcessService.ServerStatus status = serverProcessService.getStatus(instanceId);
			// Ids arrive as Integer, but the lookup takes a long, hence the widening.
			var instance = serverInstanceService.findById(instanceId.longValue());
			// Without a stored instance, the globally active profile is shown. If that is absent
			// too, profile is null and the panel falls back to "-" placeholders.
			AceServerProfile profile = instance
					.map(AceServerInstance::getProfile)
					.orElseGet(() -> profileService.findActiveProfile().orElse(null));

			// The session is dereferenced without a null check in buildServerStatusPanel, so
			// getLiveSession has to return a value for every id listed.
			ServerLiveTimingService.LiveSession session = liveTimingService.getLiveSession(instanceId);

			serverStatusLayout.add(buildServerStatusPanel(
					instanceId,
					rank++,
					status,
					profile,
					session,
					instance.flatMap(scheduleService::nextTrackChange)));
		}
	}

	private Div buildServerStatusPanel(
			int instanceId,
			int rank,
			AceServerProcessService.ServerStatus status,
			AceServerProfile profile,
			ServerLiveTimingService.LiveSession session,
			Optional<AceServerScheduleService.NextTrackChange> nextTrackChange) {
		Div panel = new Div();
		panel.addClassName("dashboard-status-panel");

		int playerCount = session.playerCount();
		// A null profile, a null limit or a non-positive limit all become 0, meaning "unknown".
		// With 0, the gauge shows only the count and the banner omits the "/ max" part.
		int maxPlayers = profile == null || profile.getMaxPlayers() == null || profile.getMaxPlayers() <= 0
				? 0
				: profile.getMaxPlayers();
		Div playerGauge = buildPlayerGauge(playerCount, maxPlayers);

		Div values = new Div();
		values.addClassName("dashboard-hero-info-grid");
		// Every block shows "-" when profile is null, including mode, even though mode comes from
		// the session rather than the profile.
		values.add(
				infoBlock(i18n.text("common.track"), profile == null ? "-" : trackText(profile), VaadinIcon.MAP_MARKER),
				infoBlock(i18n.text("common.event"), profile == null ? "-" : value(profile.getEventName()), VaadinIcon.FLAG_O),
				infoBlock(i18n.text("common.mode"), profile == null ? "-" : session.currentSessionType(), VaadinIcon.PLAY_CIRCLE_O),
				infoBlock(i18n.text("common.weather"), profile == null ? "-" : weatherText(profile), VaadinIcon.CLOUD_O),
				infoBlock(i18n.text("common.cars"), profile == null ? "-" : carSelectionText(profile), VaadinIcon.CAR),
				infoBlock(i18n.text("dashboard.sessionTime"), profile == null ? "-" : sessionText(profile), VaadinIcon.TIMER));

		Div content = new Div();
		content.addClassName("dashboard-status-content");
		content.add(playerBlock(playerGauge), values);

		// The footer pairs the top drivers with recent moderation lines, both taken from the same
		// session snapshot.
		Div liveSummary = new Div(
				buildTopDrivers(session.drivers()),
				buildModerationSummary(session.commentary()));
		liveSummary.addClassName("dashboard-server-live-summary");

		Div footer = new Div(liveSummary);
		footer.addClassName("dashboard-server-card-footer");

		panel.add(buildTrackBanner(instanceId, rank, status, profile, session, playerCount, maxPlayers, nextTrackChange), content, footer);
		return panel;
	}

	private Div buildTrackBanner(
			int instanceId,
			int rank,
			AceServerProcessService.ServerStatus status,
			AceServerProfile profile,
			ServerLiveTimingService.LiveSession session,
			int playerCount,
			int maxPlayers,
			Optional<AceServerScheduleService.NextTrackChange> nextTrackChange) {
		// With no profile, the track code is the empty string, and the asset and background image
		// are still resolved from it.
		String trackCode = profile == null ? "" : value(profile.getTrack());
		TrackAssets.TrackAsset asset = TrackAssets.assetFor(trackCode);
		Div banner = new Div();
		banner.addClassName("dashboard-track-banner");
		// The dark gradient is layered over the track image, fading from left to right, so the
		// title text on the left stays readable.
		banner.getStyle().set(
				"background-image",
				"linear-gradient(90deg, rgba(4, 10, 18, 0.94) 0%, rgba(4, 10, 18, 0.68) 42%, rgba(4, 10, 18, 0.18) 78%), url('"
						+ TrackAssets.imageUrl(trackCode) + "')");

		Div titleGroup = new Div();
		titleGroup.addClassName("dashboard-track-banner-title-group");
		Span rankBadge = new Span("#" + rank);
		rankBadge.addClassName("dashboard-track-rank-badge");
		Span serverName = new Span(serverDisplayName(instanceId, profile));
		serverName.addClassName("dashboard-track-server-name");
		// Without a profile there is no track to show, so the title repeats the server name.
		Span title = new Span(profile == null
				? serverDisplayName(instanceId, profile)
				: trackTitle(profile, asset));
		title.addClassName("dashboard-track-banner-title");
		Div meta = profile == null
				? bannerMetaFallback(serverDisplayName(instanceId, profile))
				: bannerMeta(profile, session, playerCount, maxPlayers);
		Div titleText = new Div(serverName, title, meta);
		// The note is added only when the schedule reports an upcoming track change.
		nextTrackChange.map(this::nextTrackChangeBannerText).ifPresent(text -> {
			Span note = new Span(text);
			note.addClassName("dashboard-track-change-note");
			titleText.add(note);
		});
		titleText.addClassName("dashboard-track-banner-title-text");
		titleGroup.add(rankBadge, titleText);

		Div actions = new Div();
		actions.addClassName("dashboard-track-banner-actions");
		actions.add(statusBadge(status.running()));
		Button openServerDashboardButton = new Button(i18n.text("dashboard.openServerDashboard"), VaadinIcon.GRID_SMALL.create());
		openServerDashboardButton.addClassName("dashboard-server-open-button");
		// The instance id is the route parameter of ServerDashboardView. getUI is empty while
		// detached, and then the click does nothing.
		openServerDashboardButton.addClickListener(event ->
				getUI().ifPresent(ui -> ui.navigate(ServerDashboardView.class, instanceId)));
		actions.add(openServerDashboardButton);

		banner.add(titleGroup, actions);
		return banner;
	}

	private String trackTitle(AceServerProfile profile, TrackAssets.TrackAsset asset) {
		String layout = value(profile.getLayout());
		// The layout is dropped when missing ("-" from value), blank, or equal to the display name
		// ignoring case. For example, name "Foo" with layout "foo" yields just "Foo".
		if ("-".equals(layout) || layout.isBlank() || layout.equalsIgnoreCase(asset.displayName())) {
			return asset.displayName();
		}
		// Example: display name "Alpha" with layout "layout_short_loop" yields "Alpha short loop".
		return asset.displayName() + " " + cleanLayout(layout);
	}

	private Div bannerMeta(
			AceServerProfile profile,
			ServerLiveTimingService.LiveSession session,
			int playerCount,
			int maxPlayers) {
		List<String> parts = new ArrayList<>();
		String event = value(profile.getEventName());
		// The event name takes priority; the current session type is the fallback label.
		if (!"-".equals(event) && !event.isBlank()) {
			parts.add(event);
		} else {
			parts.add(session.currentSessionType());
		}
		// Example: a time multiplier index of 3 maps to 8 and renders as "x8".
		parts.add("x" + timeMultiplier(profile.getTimeMultiplierIndex()));
		return bannerMetaElements(parts, playerCountText(playerCount, maxPlayers));
	}

	private Div bannerMetaFallback(String text) {
		// Fallback meta has no player count; the empty player text is discarded by
		// bannerMetaElements.
		return bannerMetaElements(List.of(value(text)), "");
	}

	private Div bannerMetaElements(List<String> parts, String playerText) {
		Div meta = new Div();
		meta.addClassName("dashboard-track-banner-meta");
		// Null parts become "-" through value, and blank parts are skipped, so no empty chips
		// appear.
		parts.stream()
				.map(this::value)
				.filter(part -> !part.isBlank())
				.forEach(part -> {
					Span item = new Span(part);
					item.addClassName("dashboard-track-banner-meta-item");
					meta.add(item);
				});
		String cleanPlayerText = value(playerText);
		if (!cleanPlayerText.isBlank()) {
			Span players = new Span(cleanPlayerText);
			players.addClassNames("dashboard-track-banner-meta-item", "dashboard-track-banner-player-count");
			meta.add(players);
		}
		return meta;
	}

	private String playerCountText(int playerCount, int maxPlayers) {
		if (maxPlayers <= 0) {
			// Non-breaking spaces keep number and word on one line when wrapping, and the word is
			// a literal rather than an i18n text. Example: 5 and 24 give "5 / 24 Fahrer".
			return playerCount + "\u00A0Fahrer";
		}
		return playerCount + "\u00A0/\u00A0" + maxPlayers + "\u00A0Fahrer";
	}

	private String cleanLayout(String layout) {
		String clean = value(layout);
		// The prefixes "layout_" and "Layout_" are removed wherever they occur, and remaining
		// underscores become spaces. Example: "Layout_gp_2" gives "gp 2".
		return clean.replace("layout_", "")
				.replace("Layout_", "")
				.replace('_', ' ')
				.trim();
	}

	private Div buildTopDrivers(List<ServerLiveTimingService.DriverTiming> drivers) {
		Div block = new Div();
		block.addClassName("dashboard-server-summary-block");
		Span title = new Span(i18n.text("dashboard.topDrivers"));
		title.addClassName("dashboard-server-summary-title");
		block.add(title);

		// First choice is named drivers with a real best lap, ordered by numeric position.
		// Positions that do not parse sort after every numeric one.
		List<ServerLiveTimingService.DriverTiming> topDrivers = drivers.stream()
				.filter(driver -> driver.driverName() != null && !driver.driverName().isBlank())
				.filter(driver -> driver.bestLap() != null && !driver.bestLap().isBlank() && !"-".equals(driver.bestLap()))
				.sorted(Comparator.comparingInt(driver -> sortPosition(driver.position())))
				.limit(3)
				.toList();
		// When nobody has a lap yet, connected named drivers are used instead. Equal positions are
		// ordered by name ignoring case, so the list stays stable before any laps are set.
		if (topDrivers.isEmpty()) {
			topDrivers = drivers.stream()
					.filter(ServerLiveTimingService.DriverTiming::connected)
					.filter(driver -> driver.driverName() != null && !driver.driverName().isBlank())
					.sorted(Comparator
							.comparingInt((ServerLiveTimingService.DriverTiming driver) -> sortPosition(driver.position()))
							.thenComparing(ServerLiveTimingService.DriverTiming::driverName, String.CASE_INSENSITIVE_ORDER))
					.limit(3)
					.toList();
		}

		// When both passes are empty, a placeholder text replaces the rows.
		if (topDrivers.isEmpty()) {
			Span empty = new Span(i18n.text("dashboard.noDrivers"));
			empty.addClassName("dashboard-server-summary-empty");
			block.add(empty);
			return block;
		}

		for (ServerLiveTimingService.DriverTiming driver : topDrivers) {
			Div row = new Div();
			row.addClassName("dashboard-server-top-driver-row");
			// Position and lap fall back to "-"; in the fallback pass, drivers may have no lap.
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

	private Div playerBlock(Div playerGauge) {
		Div block = new Div(playerGauge);
		block.addClassName("dashboard-player-block");
		return block;
	}

	private Div buildModerationSummary(List<ServerLiveTimingService.CommentaryEntry> commentary) {
		Div block = new Div();
		block.addClassName("dashboard-server-summary-block");
		Span title = new Span(i18n.text("dashboard.moderation"));
		title.addClassName("dashboard-server-summary-title");
		block.add(title);

		// Entries are chosen by keyword filter. If none match, the tail of the raw commentary is
		// shown instead, so the block is empty only when there is no commentary at all.
		List<ServerLiveTimingService.CommentaryEntry> moderationEntries = commentary.stream()
				.filter(this::isModerationEntry)
				.toList();
		List<ServerLiveTimingService.CommentaryEntry> sourceEntries = moderationEntries.isEmpty() ? commentary : moderationEntries;
		// Keeps the last three entries in list order. Math.max covers short lists: size 2 skips 0,
		// size 5 skips 2.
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
			// Each row shows the timestamp, then driver and event joined by a colon.
			Span text = new Span(entry.driver() + ": " + entry.event());
			text.addClassName("dashboard-server-moderation-text");
			row.add(time, text);
			block.add(row);
		}
		return block;
	}

	private boolean isModerationEntry(ServerLiveTimingService.CommentaryEntry entry) {
		// Driver and event are joined and lowercased with the UI locale, so matching ignores case.
		// Null fields count as empty strings.
		String text = ((entry.driver() == null ? "" : entry.driver()) + " "
				+ (entry.event() == null ? "" : entry.event())).toLowerCase(i18n.locale());
		// Substring checks in German and English, plus the localized invalid-lap text; a single
		// hit is enough. Because they are substrings, short keys such as "pit" or "ping" also
		// match inside longer words.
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

	private Div buildPlayerGauge(int playerCount, int maxPlayers) {
		// The divisor is clamped to 1 so a limit of 0 cannot divide by zero, and the result is
		// clamped to 0..100. Example: 7 of 24 gives round(29.17) = 29%; 30 of 24 is capped at
		// 100%.
		int safeMaxPlayers = Math.max(maxPlayers, 1);
		int percentage = Math.min(100, Math.max(0, Math.round((playerCount * 100f) / safeMaxPlayers)));

		Div gauge = new Div();
		gauge.addClassName("player-gauge");
		// The percentage is exposed as a CSS custom property, and the stylesheet draws the fill
		// from it.
		gauge.getStyle().set("--player-gauge-value", percentage + "%");

		Span value = new Span(String.valueOf(playerCount));
		value.addClassName("player-gauge-value");

		Span label = new Span(maxPlayers <= 0
				? i18n.text("common.players")
				: i18n.text("common.of") + " " + maxPlayers);
		label.addClassName("player-gauge-label");

		gauge.add(value, label);
		return gauge;
	}

	/**
	 * Performs its own findById on every call, and buildTrackBanner can call it up to three times
	 * per panel. When no instance is stored, the name is "Server <id>".
	 */
	private String serverDisplayName(int instanceId, AceServerProfile profile) {
		return serverInstanceService.findById((long) instanceId)
				.map(instance -> serverDisplayName(instance, profile))
				.orElse("Server " + instanceId);
	}

	// Non-numeric positions sort last.
	private int sortPosition(String value) {
		try {
			// Null becomes "", which also fails to parse and reaches the catch, since
			// NumberFormatException is a RuntimeException. Example: " 3 " gives 3; "DNF" gives
			// Integer.MAX_VALUE.
			return Integer.parseInt(value == null ? "" : value.trim());
		} catch (RuntimeException ex) {
			return Integer.MAX_VALUE;
		}
	}

	private String serverDisplayName(AceServerInstance instance, AceServerProfile profile) {
		// Name, suffix and track are appended in that order, and a blank name becomes "Server
		// <id>". Example: name "Main", suffix "EU", flag set, track "t", layout "l" gives "Main EU
		// - t / l".
		String instanceName = instance.getName() == null ? "" : instance.getName().trim();
		String displayName = instanceName.isBlank() ? "Server " + instance.getId() : instanceName;
		String suffix = instance.getServerNameSuffix() == null ? "" : instance.getServerNameSuffix().trim();
		if (!suffix.isBlank()) {
			displayName += " " + suffix;
		}
		// The track is appended only when a profile was resolved and the instance has the append
		// flag set.
		if (profile != null && instance.isAppendTrackToServerName()) {
			displayName += " - " + trackText(profile);
		}
		return displayName;
	}

	private Span statusBadge(boolean running) {
		Span badge = new Span(running ? i18n.text("common.on") : i18n.text("common.off"));
		badge.addClassNames("dashboard-status-badge", running ? "dashboard-status-online" : "dashboard-status-offline");
		return badge;
	}

	private Div infoBlock(String label, String value, VaadinIcon iconType) {
		Div block = new Div();
		block.addClassName("dashboard-info-card");

		Icon icon = iconType.create();
		icon.addClassName("dashboard-info-icon");

		Span labelSpan = new Span(label);
		labelSpan.addClassName("dashboard-info-label");
		// Null or blank values render as "-", so every card shows some value text.
		Span valueSpan = new Span(value == null || value.isBlank() ? "-" : value);
		valueSpan.addClassName("dashboard-info-value");

		Div text = new Div(labelSpan, valueSpan);
		text.addClassName("dashboard-info-text");
		block.add(icon, text);
		return block;
	}

	/**
	 * The time is formatted as HH:mm in dueAt's own zone. Only one qualifier is added, and waiting
	 * for an empty server takes precedence over waiting for a finished race.
	 */
	private String nextTrackChangeText(AceServerScheduleService.NextTrackChange change) {
		ZonedDateTime dueAt = change.dueAt();
		String text = i18n.text(
				"dashboard.nextTrackChangeAt",
				dueAt.format(DateTimeFormatter.ofPattern("HH:mm", i18n.locale())));
		if (change.waitsForEmptyServer()) {
			return text + " | " + i18n.text("dashboard.nextTrackChangeWaitEmpty");
		}
		if (change.waitsForCompletedRace()) {
			return text + " | " + i18n.text("dashboard.nextTrackChangeAfterRace");
		}
		return text;
	}

	private String nextTrackChangeBannerText(AceServerScheduleService.NextTrackChange change) {
		return i18n.text("dashboard.nextTrackChange") + ": " + nextTrackChangeText(change);
	}

	private String weatherText(AceServerProfile profile) {
		// Each weather field goes through i18n.value and is shown as type / behaviour / grip label
		// and value.
		return i18n.value(profile.getWeatherType())
				+ " / " + i18n.value(profile.getWeatherBehaviour())
				+ " / " + i18n.text("dashboard.grip") + " " + i18n.value(profile.getInitialGrip());
	}

	private String trackText(AceServerProfile profile) {
		String track = value(profile.getTrack());
		String layout = value(profile.getLayout());
		// A missing track shows only the layout and vice versa. When both are missing, the result
		// is "-".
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

		// Practice mode always shows its duration, using the "none" text when unset. The other
		// branches drop unset durations through addDuration.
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

		// The multiplier is always appended, so the joined text is never empty.
		parts.add(i18n.text("dashboard.timeMultiplier", timeMultiplier(profile.getTimeMultiplierIndex())));
		return String.join(" | ", parts);
	}

	private void addDuration(List<String> parts, String label, Integer seconds) {
		// Null, zero and negative durations add nothing.
		if (seconds != null && seconds > 0) {
			parts.add(label + " " + secondsText(seconds));
		}
	}

	private void addRace(List<String> parts, AceServerProfile profile) {
		// A null raceByLaps counts as false, so the race duration is used. A lap count is listed
		// only when it is positive.
		if (Boolean.TRUE.equals(profile.getRaceByLaps())) {
			if (profile.getRaceLaps() != null && profile.getRaceLaps() > 0) {
				parts.add(i18n.text("dashboard.race") + " " + profile.getRaceLaps() + " " + i18n.text("common.laps"));
			}
		} else {
			addDuration(parts, i18n.text("dashboard.race"), profile.getRaceDuration());
		}
	}

	private String carSelectionText(AceServerProfile profile) {
		// An empty selection shows the all-cars text; otherwise only the number of selected cars
		// is shown.
		List<String> selectedCars = readJsonStringList(profile.getSelectedCarsJson());
		if (selectedCars.isEmpty()) {
			return i18n.text("dashboard.allCars");
		}
		return i18n.text("dashboard.carCount", selectedCars.size());
	}

	private List<String> readJsonStringList(String json) {
		// This is plain string splitting rather than a JSON parser: brackets and quotes are
		// stripped and the rest is split on commas. Example: ["a", "b"] yields [a, b].
		if (json == null || json.isBlank() || json.equals("[]")) {
			return List.of();
		}
		return Arrays.stream(json
						.replace("[", "")
						.replace("]", "")
						.replace("\"", "")
						.split(","))
				.map(String::trim)
				.filter(value -> !value.isBlank())
				.toList();
	}

	private String secondsText(Integer seconds) {
		if (seconds == null || seconds <= 0) {
			return i18n.text("common.none");
		}
		// Examples: 7200 gives "2 h"; 5400 gives "1 h 30 min"; 120 gives "2 min"; 90 gives "90 s".
		// 3630 is not a whole number of minutes, so it also ends as "3630 s".
		if (seconds >= 3600 && seconds % 3600 == 0) {
			return seconds / 3600 + " h";
		}
		if (seconds >= 3600 && seconds % 60 == 0) {
			return seconds / 3600 + " h " + (seconds % 3600 / 60) + " min";
		}
		if (seconds % 60 == 0) {
			return seconds / 60 + " min";
		}
		return seconds + " s";
	}

	private int timeMultiplier(Integer index) {
		// The index selects a power of two from 1 to 128. Null, negative or too-large indexes fall
		// back to 1.
		int[] values = new int[]{1, 2, 4, 8, 16, 32, 64, 128};
		if (index == null || index < 0 || index >= values.length) {
			return 1;
		}
		return values[index];
	}

	private String value(Object value) {
		// Null becomes "-", which callers compare against to detect missing values. Blank strings
		// pass through unchanged, so callers check isBlank separately.
		return value == null ? "-" : value.toString();
	}

}
