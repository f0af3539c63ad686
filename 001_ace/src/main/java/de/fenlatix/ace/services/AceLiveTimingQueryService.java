/*
 * Keeps an in-memory snapshot of the live-timing dashboard for each enabled server instance and
 * serves it to readers without touching the database. After startup, a single daemon thread runs
 * every 10 seconds. On each run it loads the newest running session with its participants, recent
 * laps and recent events, and turns them into a driver table, a commentary feed and a lap list
 * with localized, display-ready text. `getLiveSession` only reads the map that this refresh
 * writes. A server gets the empty placeholder until its first refresh completes, and again after
 * it stops being enabled.
 */
package de.fenlatix.ace.services;

import de.fenlatix.ace.i18n.LocalizationService;
import de.fenlatix.ace.persistence.DriverLap;
import de.fenlatix.ace.persistence.LiveEvent;
import de.fenlatix.ace.persistence.RaceSession;
import de.fenlatix.ace.persistence.SessionParticipant;
import de.fenlatix.ace.persistence.repository.DriverLapRepository;
import de.fenlatix.ace.persistence.repository.LiveEventRepository;
import de.fenlatix.ace.persistence.repository.RaceSessionRepository;
import de.fenlatix.ace.persistence.repository.SessionParticipantRepository;
import de.fenlatix.ace.persistence.services.AceServerInstanceService;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class AceLiveTimingQueryService {
    private static final Logger LOG = LoggerFactory.getLogger(AceLiveTimingQueryService.class);
    /**
     * Used only for the commentary timestamps, so the date part of an event time is dropped.
     */
    private static final DateTimeFormatter TIME_ONLY = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static final int LIVE_SESSION_REFRESH_SECONDS = 10;
    /**
     * Shared placeholder with zero connected drivers and "-" as session type, returned for servers
     * that have no cache entry yet.
     */
    private static final ServerLiveTimingService.LiveSession EMPTY_LIVE_SESSION =
            new ServerLiveTimingService.LiveSession(0, List.of(), List.of(), List.of(), "-");

    private final AceServerInstanceService instanceService;
    private final RaceSessionRepository raceSessionRepository;
    private final SessionParticipantRepository participantRepository;
    private final DriverLapRepository driverLapRepository;
    private final LiveEventRepository liveEventRepository;
    private final LocalizationService i18n;
    /**
     * Written only by the refresh thread and read by request threads, hence the concurrent map;
     * each value is replaced as a whole, so readers never see a half-built session.
     */
    private final Map<Integer, ServerLiveTimingService.LiveSession> liveSessionCache = new ConcurrentHashMap<>();
    /**
     * Single thread, so refreshes never overlap; daemon, so a pending refresh does not keep the
     * JVM alive.
     */
    private final ScheduledExecutorService liveSessionRefreshExecutor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "acevo-live-dashboard-cache");
        thread.setDaemon(true);
        return thread;
    });

    public AceLiveTimingQueryService(AceServerInstanceService instanceService,
                                RaceSessionRepository raceSessionRepository,
                                SessionParticipantRepository participantRepository,
                                DriverLapRepository driverLapRepository,
                                LiveEventRepository liveEventRepository,
                                LocalizationService i18n) {
        this.instanceService = instanceService;
        this.raceSessionRepository = raceSessionRepository;
        this.participantRepository = participantRepository;
        this.driverLapRepository = driverLapRepository;
        this.liveEventRepository = liveEventRepository;
        this.i18n = i18n;
    }

    @PostConstruct
    public void startLiveSessionRefresh() {
        // Delay 0 runs the first refresh as soon as the bean is ready; fixed delay means a slow
        // refresh pushes the next one back instead of queueing runs.
        liveSessionRefreshExecutor.scheduleWithFixedDelay(this::refreshLiveSessionCacheSafely, 0, LIVE_SESSION_REFRESH_SECONDS, TimeUnit.SECONDS);
    }

    @PreDestroy
    public void stopLiveSessionRefresh() {
        // Interrupts any refresh in progress and cancels the scheduled ones.
        liveSessionRefreshExecutor.shutdownNow();
    }

    /**
     * Never returns null: an unknown or not yet loaded server id yields the shared empty session.
     */
    public ServerLiveTimingService.LiveSession getLiveSession(int serverId) {
        return liveSessionCache.getOrDefault(serverId, EMPTY_LIVE_SESSION);
    }

    /**
     * Exceptions are caught here because an exception escaping a scheduled task would cancel all
     * later runs of it.
     */
    private void refreshLiveSessionCacheSafely() {
        try {
            List<Integer> serverIds = instanceService.findEnabledInstances().stream()
                    .map(instance -> instance.getId().intValue())
                    .toList();
            // Stale entries are pruned only after all puts. Example: if servers 1 and 2 were
            // cached and only 2 is still enabled, 2 is refreshed and then 1 is removed.
            Set<Integer> enabledServerIds = Set.copyOf(serverIds);
            for (Integer serverId : serverIds) {
                liveSessionCache.put(serverId, loadLiveSession(serverId));
            }
            // If a load throws part way through, this removal is skipped and the entries not yet
            // refreshed keep their previous snapshot until the next run.
            liveSessionCache.keySet().removeIf(serverId -> !enabledServerIds.contains(serverId));
        } catch (RuntimeException ex) {
            LOG.warn("ACEvo Live-Dashboard-Cache konnte nicht aktualisiert werden", ex);
        }
    }

    private ServerLiveTimingService.LiveSession loadLiveSession(int serverId) {
        // Picks the most recently started RUNNING session, with the import time breaking ties.
        RaceSession session = raceSessionRepository
                .findTopByServerInstanceIdAndStatusOrderBySessionStartedAtDescImportedAtDesc((long) serverId, "RUNNING")
                .orElse(null);
        if (session == null) {
            return new ServerLiveTimingService.LiveSession(0, List.of(), List.of(), List.of(), "-");
        }

        List<SessionParticipant> participants = participantRepository.findByRaceSessionOrderByDriverNameAscCarNameAsc(session);
        // The repository returns the newest 300 laps by result lap number. Re-sorting them
        // ascending (laps without a number last) gives later code chronological order, which the
        // last-lap lookup in `mapDrivers` depends on.
        List<DriverLap> laps = driverLapRepository.findTop300ByRaceSessionOrderByResultLapNumberDesc(session).stream()
                .sorted(Comparator.comparingInt(lap -> lap.getResultLapNumber() == null ? Integer.MAX_VALUE : lap.getResultLapNumber()))
                .toList();
        // Likewise the newest 250 events, put back into oldest-first order so the commentary reads
        // top to bottom in time order.
        List<LiveEvent> events = liveEventRepository.findTop250ByRaceSessionOrderByEventTimeDesc(session).stream()
                .sorted(Comparator.comparing(LiveEvent::getEventTime))
                .toList();

        return new ServerLiveTimingService.LiveSession(
                (int) participants.stream().filter(SessionParticipant::isConnected).count(),
                mapDrivers(participants, laps),
                mapCommentary(events, participants),
                mapSessionLaps(laps),
                formatSessionType(session.getSessionType())
        );
    }

    /**
     * Builds one timing row per participant, ranked by the participant's stored best lap, with
     * sector colours taken from laps in the loaded window.
     */
    private List<ServerLiveTimingService.DriverTiming> mapDrivers(List<SessionParticipant> participants,
                                                                  List<DriverLap> laps) {
        Map<String, DriverLap> lastLapByKey = new HashMap<>();
        Map<String, DriverLap> bestLapByKey = new HashMap<>();
        for (DriverLap lap : laps) {
            // A lap and a participant are matched on the trimmed steam id, car name and race
            // number, so the same driver in another car is a separate row.
            String key = key(lap.getSteamId64(), lap.getCarName(), lap.getRaceNumber());
            // Laps arrive in ascending lap order, so the last put leaves the highest-numbered lap
            // as the driver's last lap.
            lastLapByKey.put(key, lap);
            // Only a positive time counts as a best-lap candidate, and the lap must not be
            // explicitly invalid: a null validity flag is treated as valid. A strictly smaller
            // time replaces the stored one, so on a tie the earlier lap is kept.
            if (lap.getLapTimeMs() != null
                    && lap.getLapTimeMs() > 0
                    && !Boolean.FALSE.equals(lap.getValid())
                    && (bestLapByKey.get(key) == null || lap.getLapTimeMs() < bestLapByKey.get(key).getLapTimeMs())) {
                bestLapByKey.put(key, lap);
            }
        }

        // Participants without a positive best lap sort to the end. The sort is stable, so ties
        // keep the driver-then-car name order from the repository.
        List<SessionParticipant> sorted = participants.stream()
                .sorted(Comparator.comparingInt(participant -> participant.getBestLapMs() == null || participant.getBestLapMs() <= 0
                        ? Integer.MAX_VALUE
                        : participant.getBestLapMs()))
                .toList();
        List<ServerLiveTimingService.DriverTiming> timings = new ArrayList<>();
        int position = 1;
        for (SessionParticipant participant : sorted) {
            String key = key(participant.getSteamId64(), participant.getCarName(), participant.getRaceNumber());
            DriverLap lastLap = lastLapByKey.get(key);
            DriverLap bestLap = bestLapByKey.get(key);
            // A sector shows the live value while it is positive and otherwise falls back to the
            // same sector of the last completed lap.
            Integer sectorOne = displaySector(participant.getCurrentSector1Ms(), lastLap == null ? null : lastLap.getSector1Ms());
            Integer sectorTwo = displaySector(participant.getCurrentSector2Ms(), lastLap == null ? null : lastLap.getSector2Ms());
            Integer sectorThree = displaySector(participant.getCurrentSector3Ms(), lastLap == null ? null : lastLap.getSector3Ms());

            // Positions are numbered only for drivers with a best lap. Example: best laps 90000,
            // none and 91000 give "1", "2" and "-" once sorted.
            String positionText = participant.getBestLapMs() == null || participant.getBestLapMs() <= 0
                    ? "-"
                    : String.valueOf(position++);
            timings.add(new ServerLiveTimingService.DriverTiming(
                    positionText,
                    safe(participant.getDriverName()),
                    safe(participant.getRaceNumber()),
                    displayCarName(participant.getCarName()),
                    formatMillis(participant.getBestLapMs()),
                    formatMillis(lastLap == null ? null : lastLap.getLapTimeMs()),
                    formatMillis(sectorOne),
                    formatMillis(sectorTwo),
                    formatMillis(sectorThree),
                    formatMillis(bestLap == null ? null : bestLap.getSector1Ms()),
                    formatMillis(bestLap == null ? null : bestLap.getSector2Ms()),
                    formatMillis(bestLap == null ? null : bestLap.getSector3Ms()),
                    sectorClass(sectorOne, bestLap == null ? null : bestLap.getSector1Ms()),
                    sectorClass(sectorTwo, bestLap == null ? null : bestLap.getSector2Ms()),
                    sectorClass(sectorThree, bestLap == null ? null : bestLap.getSector3Ms()),
                    statusText(participant),
                    false,
                    lastLap == null || !Boolean.FALSE.equals(lastLap.getValid()),
                    participant.isConnected(),
                    participant.getCollisionCount()
            ));
        }
        return timings;
    }

    private List<ServerLiveTimingService.CommentaryEntry> mapCommentary(List<LiveEvent> events,
                                                                        List<SessionParticipant> participants) {
        // On duplicate car ids the later participant wins. Ids are normalized so event ids in
        // another spelling still match.
        Map<String, SessionParticipant> participantsByCarId = new HashMap<>();
        for (SessionParticipant participant : participants) {
            participantsByCarId.put(normalizeCarId(participant.getCarId()), participant);
        }
        // Used by `commentaryDriver` to attribute events when exactly one driver is online.
        List<SessionParticipant> connectedParticipants = participants.stream()
                .filter(SessionParticipant::isConnected)
                .toList();
        return events.stream()
                .filter(this::showInCommentary)
                .map(event -> new ServerLiveTimingService.CommentaryEntry(
                        event.getEventTime() == null ? "-" : event.getEventTime().format(TIME_ONLY),
                        commentaryDriver(event, participantsByCarId, connectedParticipants),
                        localizedEventMessage(event)
                ))
                .toList();
    }

    /**
     * Every typed event is shown. An UNKNOWN event is shown only when
     * `localizedUnknownEventMessage` finds something readable in it, so noise lines drop out of
     * the feed.
     */
    private boolean showInCommentary(LiveEvent event) {
        return !"UNKNOWN".equals(safe(event.getEventType())) || !localizedUnknownEventMessage(event).isBlank();
    }

    /**
     * Tries sources in order and stops at the first non-blank driver name: the event's own name, a
     * participant matched by the event's car id, and a participant matched by a car id parsed from
     * the raw log line.
     */
    private String commentaryDriver(LiveEvent event,
                                    Map<String, SessionParticipant> participantsByCarId,
                                    List<SessionParticipant> connectedParticipants) {
        String direct = safe(event.getDriverName());
        // A stored name equal to the localized or the German "unknown" placeholder is treated as
        // missing, so the lookups below still run.
        if (!direct.isBlank() && !i18n.text("live.unknown").equalsIgnoreCase(direct) && !"Unbekannt".equalsIgnoreCase(direct)) {
            return direct;
        }

        SessionParticipant byCarId = participantsByCarId.get(normalizeCarId(event.getCarId()));
        if (byCarId != null && !safe(byCarId.getDriverName()).isBlank()) {
            return safe(byCarId.getDriverName());
        }

        String rawCarId = extractCarId(event.getRawMessage());
        SessionParticipant byRawCarId = participantsByCarId.get(normalizeCarId(rawCarId));
        if (byRawCarId != null && !safe(byRawCarId.getDriverName()).isBlank()) {
            return safe(byRawCarId.getDriverName());
        }

        // As a last guess, HIGH_PING and UNKNOWN events are credited to the only connected driver
        // when there is exactly one. Any other case is attributed to the system.
        if (("HIGH_PING".equals(event.getEventType()) || "UNKNOWN".equals(event.getEventType()))
                && connectedParticipants.size() == 1
                && !safe(connectedParticipants.get(0).getDriverName()).isBlank()) {
            return safe(connectedParticipants.get(0).getDriverName());
        }

        return i18n.text("live.system");
    }

    /**
     * The laps are already in ascending order; the sort repeats it so the lap list does not rely
     * on the caller's order.
     */
    private List<ServerLiveTimingService.SessionLap> mapSessionLaps(List<DriverLap> laps) {
        return laps.stream()
                .sorted(Comparator.comparingInt(lap -> lap.getResultLapNumber() == null ? Integer.MAX_VALUE : lap.getResultLapNumber()))
                .map(lap -> new ServerLiveTimingService.SessionLap(
                        String.valueOf(lap.getResultLapNumber()),
                        String.valueOf(lap.getDriverLapNumber()),
                        safe(lap.getDriverName()),
                        safe(lap.getRaceNumber()),
                        displayCarName(lap.getCarName()),
                        formatMillis(lap.getLapTimeMs()),
                        formatMillis(lap.getSector1Ms()),
                        formatMillis(lap.getSector2Ms()),
                        formatMillis(lap.getSector3Ms())
                ))
                .toList();
    }

    /**
     * A connected driver is shown as in the box only if they have pitted at least once and were
     * seen within the last two minutes; otherwise as on track.
     */
    private String statusText(SessionParticipant participant) {
        if (!participant.isConnected()) {
            return i18n.text("common.disconnected");
        }
        return participant.getPitCount() > 0 && participant.getLastSeenAt() != null && participant.getLastSeenAt().isAfter(LocalDateTime.now().minusMinutes(2))
                ? i18n.text("live.status.box")
                : i18n.text("live.status.track");
    }

    /**
     * Turns each event type into a localized sentence. Types without a case fall back to the
     * stored message, or to the raw log line when the message is blank.
     */
    private String localizedEventMessage(LiveEvent event) {
        String eventType = safe(event.getEventType());
        return switch (eventType) {
            case "SESSION_STARTED" -> i18n.text("live.newSession", formatSessionType(event.getMessage()));
            case "CONNECTED" -> i18n.text("live.connected", displayCarName(event.getCarName()));
            case "DRIVER" -> i18n.text("live.driverAssigned");
            case "LAP" -> i18n.text("live.validLap", formatMillis(event.getNumericValue()));
            case "INVALID_LAP" -> i18n.text("live.invalidLap");
            case "COLLISION" -> i18n.text("live.contactWith", collisionTarget(event));
            case "DISCONNECTED" -> i18n.text("live.leftServer");
            case "PIT" -> i18n.text("live.pitUpdate");
            case "PENALTY" -> i18n.text("live.penaltyDetected", eventDetail(event));
            // The numeric value is passed unformatted here, unlike LAP, where it is rendered as a
            // lap time.
            case "HIGH_PING" -> i18n.text("live.highPing", event.getNumericValue() == null ? "-" : event.getNumericValue());
            case "SESSION_PHASE" -> i18n.text("live.sessionPhase", phaseText(event));
            case "PLAYER_COUNT" -> i18n.text("live.playerCount", event.getNumericValue() == null ? "-" : event.getNumericValue());
            case "RESTART_SEASON" -> i18n.text("live.restartSeason");
            case "SESSION_EXIT" -> i18n.text("live.sessionExit");
            case "CONNECTION_CLOSED" -> event.getNumericValue() == null
                    ? i18n.text("live.connectionClosedCar")
                    : i18n.text("live.connectionClosed", event.getNumericValue());
            case "SPLIT_ANOMALY" -> i18n.text("live.unexpectedSplit");
            // A grid event without a numeric value is reported as taken from results.
            case "RACE_GRID" -> event.getNumericValue() == null ? i18n.text("live.raceGridFromResults") : i18n.text("live.raceGridAssigned");
            case "RESULT_SENT" -> i18n.text("live.resultSent");
            case "UNKNOWN" -> localizedUnknownEventMessage(event);
            default -> event.getMessage() == null || event.getMessage().isBlank() ? safe(event.getRawMessage()) : event.getMessage();
        };
    }

    /**
     * Returns an empty string for anything not worth showing; `showInCommentary` relies on that to
     * hide the event.
     */
    private String localizedUnknownEventMessage(LiveEvent event) {
        String raw = safe(event.getRawMessage());
        String lower = raw.toLowerCase(i18n.locale());
        if (lower.isBlank() || isInternalServerNoise(lower)) {
            return "";
        }
        // Both spellings are checked, so log lines using either spelling are recognized.
        if (lower.contains("outplap split") || lower.contains("outlap split")) {
            return i18n.text("live.outlapSplitDetected");
        }

        // The regexes run on the original text with case-insensitive flags, so the captured id
        // keeps its original form.
        Matcher newConnection = Pattern.compile("new connection received\\s+(?<id>\\d+)", Pattern.CASE_INSENSITIVE).matcher(raw);
        if (newConnection.find()) {
            return i18n.text("live.connectionReceived", newConnection.group("id"));
        }
        Matcher aliveConnections = Pattern.compile("alive connections:\\s*(?<count>\\d+)", Pattern.CASE_INSENSITIVE).matcher(raw);
        if (aliveConnections.find()) {
            return i18n.text("live.aliveConnections", aliveConnections.group("count"));
        }
        if (lower.startsWith("connecting gamecar")) {
            return i18n.text("live.gameCarConnecting");
        }
        Matcher pitSlot = Pattern.compile("assigning pit slot\\s+(?<slot>\\d+)", Pattern.CASE_INSENSITIVE).matcher(raw);
        if (pitSlot.find()) {
            return i18n.text("live.pitSlotAssigned", pitSlot.group("slot"));
        }
        // A stored message that is only the generic unknown-event text carries no information, so
        // it is treated as empty as well.
        return safe(event.getMessage()).equals(i18n.text("live.unknownRelevantEvent")) ? "" : safe(event.getMessage());
    }

    /**
     * Takes an already lower-cased message; trims it and tests it against fixed prefixes and
     * substrings. Lines that look like fragments of JSON, or that contain "ks_" or ".kn5", are
     * also treated as noise.
     */
    private boolean isInternalServerNoise(String lowerMessage) {
        String lower = lowerMessage == null ? "" : lowerMessage.trim();
        return lower.startsWith("remote onconnectiontcpmessage")
                || lower.startsWith("init connection tcp socket")
                || lower.startsWith("websocket ")
                || lower.startsWith("vserver connecting")
                || lower.startsWith("result server url")
                || lower.startsWith("car def found")
                || lower.startsWith("create pitzone")
                || lower.startsWith("outbound msg to backend:")
                || lower.startsWith("incoming msg from backend with type_url:")
                || lower.startsWith("leaderboard generated")
                || lower.startsWith("generatingleaderboard")
                || lower.startsWith("lastheartbeat")
                || lower.startsWith("tcp socket send buffer set")
                || lower.startsWith("tcp socket recv buffer set")
                || lower.startsWith("ranked server: correct car")
                || lower.startsWith("allowed cars:")
                || lower.startsWith("teleporting ")
                || lower.startsWith("on split ")
                || lower.startsWith("split now ")
                || lower.startsWith("crossed entry, crossed exit")
                || lower.contains("pitboxes used")
                || lower.startsWith("\"")
                || lower.startsWith("{")
                || lower.startsWith("}")
                || lower.startsWith("[")
                || lower.startsWith("]")
                || lower.startsWith(",")
                || lower.contains("\"results_post_url\"")
                || lower.contains("\"track\"")
                || lower.contains("\"session\"")
                || lower.contains("ks_")
                || lower.contains(".kn5");
    }

    /**
     * Returns the last space-separated word of the message. Example: "Penalty detected
     * DriveThrough" gives "DriveThrough". A message without a space is returned whole, and a
     * message that is blank after trimming gives "".
     */
    private String eventDetail(LiveEvent event) {
        String message = safe(event.getMessage());
        int separator = message.lastIndexOf(' ');
        return separator >= 0 && separator + 1 < message.length() ? message.substring(separator + 1) : message;
    }

    /**
     * Example: "Phase Qualify" gives "Qualify"; any other message is returned as it is.
     */
    private String phaseText(LiveEvent event) {
        String message = safe(event.getMessage());
        return message.startsWith("Phase ") ? message.substring("Phase ".length()) : message;
    }

    /**
     * Tries the raw log line first. Example: "Collision between 12 and 7, damage 0.4" gives "7".
     * If the line lacks a damage part, the target runs to the end of the line.
     */
    private String collisionTarget(LiveEvent event) {
        String message = safe(event.getRawMessage());
        String prefix = "Collision with ";
        Matcher matcher = Pattern.compile("Collision between \\S+ and (?<target>.*?)(?:, damage .*|$)").matcher(message);
        if (matcher.find()) {
            return matcher.group("target").trim();
        }
        message = safe(event.getMessage());
        if (message.startsWith(prefix)) {
            return message.substring(prefix.length());
        }
        // Renders the localized contact sentence with an empty argument to get its fixed prefix,
        // so messages stored in already-localized form can be reduced to the target name.
        String localizedPrefix = i18n.text("live.contactWith", "");
        return message.startsWith(localizedPrefix) ? message.substring(localizedPrefix.length()).trim() : message;
    }

    /**
     * The first keyword found wins, checked in the order practice, qualify, warmup, race. Text
     * matching none is returned unchanged, in its original case.
     */
    private String formatSessionType(String rawSessionType) {
        if (rawSessionType == null || rawSessionType.isBlank()) return "-";
        String normalized = rawSessionType.toLowerCase(i18n.locale());
        if (normalized.contains("practice")) return i18n.text("dashboard.practice");
        if (normalized.contains("qualify")) return i18n.text("dashboard.qualify");
        if (normalized.contains("warmup")) return i18n.text("dashboard.warmup");
        if (normalized.contains("race")) return i18n.text("dashboard.race");
        return rawSessionType;
    }

    private Integer displaySector(Integer currentSector, Integer lastLapSector) {
        return currentSector != null && currentSector > 0 ? currentSector : lastLapSector;
    }

    /**
     * Equal to the best sector also counts as faster. When either value is missing or not
     * positive, the sector is neutral.
     */
    private String sectorClass(Integer current, Integer bestReference) {
        if (current == null || current <= 0 || bestReference == null || bestReference <= 0) return "dashboard-sector-neutral";
        return current <= bestReference ? "dashboard-sector-faster" : "dashboard-sector-slower";
    }

    /**
     * Example: 83456 ms gives 1 minute, 23 seconds and 456 ms, shown as "01:23.456". Null, zero
     * and negative values show "-".
     */
    private String formatMillis(Integer millis) {
        if (millis == null || millis <= 0) return "-";
        int minutes = millis / 60000;
        int seconds = (millis % 60000) / 1000;
        int rest = millis % 1000;
        return String.format("%02d:%02d.%03d", minutes, seconds, rest);
    }

    /**
     * Null parts become empty strings, so two laps that both lack a steam id still share a key if
     * car name and race number match.
     */
    private String key(String steamId64, String carName, String raceNumber) {
        return safe(steamId64) + "|" + safe(carName) + "|" + safe(raceNumber);
    }

    /**
     * The patterns are tried in list order and the first match wins. When none matches, an empty
     * id is returned.
     */
    private String extractCarId(String rawMessage) {
        String raw = safe(rawMessage);
        List<Pattern> patterns = List.of(
                Pattern.compile("\\[SERVER]\\[(?<carId>[^]]+)]"),
                Pattern.compile("carId (?<carId>[^:)\\s]+)"),
                Pattern.compile("Collision between (?<carId>\\S+) and"),
                Pattern.compile("connecting gamecar (?<carId>\\S+)")
        );
        for (Pattern pattern : patterns) {
            Matcher matcher = pattern.matcher(raw);
            if (matcher.find()) {
                return matcher.group("carId");
            }
        }
        return "";
    }

    /**
     * Hyphens are removed and the text is lower-cased. Example: "A1-B2" and "a1b2" normalize to
     * the same key.
     */
    private String normalizeCarId(String carId) {
        return safe(carId).replace("-", "").toLowerCase(i18n.locale());
    }

    /**
     * Removes a leading "ks_" in any case and turns underscores into spaces. Words of three
     * characters or fewer, and words containing a digit, are upper-cased; others are capitalized.
     * Example: "ks_porsche_911_gt3_r" gives "Porsche 911 GT3 R".
     */
    private String displayCarName(String carName) {
        String clean = safe(carName);
        if (clean.isBlank()) return "";
        clean = clean.replaceFirst("(?i)^ks_", "").replace('_', ' ').trim();
        if (clean.isBlank()) return "";
        StringBuilder result = new StringBuilder();
        for (String part : clean.split("\\s+")) {
            if (part.isBlank()) continue;
            if (!result.isEmpty()) result.append(' ');
            String lower = part.toLowerCase(i18n.locale());
            if (lower.length() <= 3 || lower.matches(".*\\d.*")) {
                result.append(lower.toUpperCase(i18n.locale()));
            } else {
                result.append(Character.toUpperCase(lower.charAt(0))).append(lower.substring(1));
            }
        }
        return result.toString();
    }

    /**
     * Every text read from entities goes through here, so later code never sees null or
     * surrounding whitespace.
     */
    private String safe(String value) {
        return value == null ? "" : value.trim();
    }
}
