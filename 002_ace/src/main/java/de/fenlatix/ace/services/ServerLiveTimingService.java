/*
 * Builds a live-timing snapshot of the game server by re-reading the tail of the server log on
 * every call and replaying it line by line. getLiveSession reads at most 1200 lines and matches
 * each message against a fixed, ordered set of patterns. The matches update per-car DriverState
 * objects, a player count and a commentary list, and a session-created line resets the drivers and
 * the count. The driver table comes from the analysis service's current session when it has laps,
 * and otherwise from the replayed states sorted by best lap. No mutable state is kept in the
 * service between calls, so each call starts from scratch.
 */
package de.fenlatix.ace.services;

import de.fenlatix.ace.i18n.LocalizationService;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ServerLiveTimingService {

    /**
     * Only the last 1200 lines are replayed, so earlier events, including an earlier
     * session-created line, have no effect on the result.
     */
    private static final int MAX_LOG_LINES = 1200;
    /**
     * Upper bound on returned commentary; trimCommentary keeps the newest 80 entries.
     */
    private static final int MAX_COMMENTARY_ENTRIES = 80;

    /**
     * Expects "[timestamp] [category] [level] message"; each bracket group stops at its first
     * closing bracket, and lines of any other shape are skipped by getLiveSession.
     */
    private static final Pattern LOG_LINE_PATTERN = Pattern
            .compile("^\\[(?<timestamp>[^]]+)] \\[(?<category>[^]]+)] \\[(?<level>[^]]+)] (?<message>.*)$");
    /**
     * The driver group is lazy, so it ends at the first " [digits]" after "for driver", and
     * surrounding spaces are trimmed later.
     */
    private static final Pattern CAR_DRIVER_PATTERN = Pattern
            .compile("Car \\[(?<carId>[^]]+)] #(?<number>\\d+) for driver (?<driver>.*?) \\[(?<steamId>\\d+)]");
    /**
     * The connection group accepts digits or true/false; the car name runs to the first comma and
     * the new carId runs to the next whitespace.
     */
    private static final Pattern CONNECTED_PATTERN = Pattern
            .compile("\\d+ connected \\((?<connection>\\d+|true|false)\\) on car (?<car>[^,]+), with new carId (?<carId>\\S+)");
    private static final Pattern CAR_DEF_PATTERN = Pattern
            .compile("Car def found comp (?<competitorId>\\S+) pit (?<pit>\\d+)");
    /**
     * The lap time must be exactly mm:ss.mmm with two-digit minutes, the same shape that lapMillis
     * and bestLapMillis parse.
     */
    private static final Pattern NEW_LAP_PATTERN = Pattern
            .compile("New lap carId (?<carId>[^:]+): (?<lap>\\d{2}:\\d{2}\\.\\d{3})");
    private static final Pattern LAP_ERROR_PATTERN = Pattern
            .compile("Couldn't create lap from opensplits \\(carId (?<carId>[^)]+)\\): (?<reason>.*)");
    private static final Pattern PLAYER_COUNT_PATTERN = Pattern
            .compile("Server updated: (?<players>\\d+) players");
    /**
     * Only the split id and the raw millisecond split time are captured, and both are handed to
     * setSector.
     */
    private static final Pattern SPLIT_PATTERN = Pattern
            .compile("On Split start \\d+ end \\d+ id (?<split>\\d+) splittime (?<time>\\d+)");
    /**
     * The carId group accepts only lowercase hex digits and dashes; the target is everything up to
     * ", damage".
     */
    private static final Pattern COLLISION_PATTERN = Pattern
            .compile("Collision between (?<carId>[0-9a-f-]+) and (?<target>.*?), damage (?<damage>\\w+)");
    private static final Pattern DISCONNECTED_PATTERN = Pattern
            .compile("Disconnected carId (?<carId>\\S+)");
    /**
     * Matches a word ending in "Remote" followed by one non-space token before "created"; this
     * match resets the replay state.
     */
    private static final Pattern SESSION_CREATED_PATTERN = Pattern
            .compile("(?<session>[A-Za-z]+Remote\\s+[^\\s]+) created");

    private final Logger logger = LoggerFactory.getLogger(ServerLiveTimingService.class);
    private final AceServerProcessService serverProcessService;
    private final AceServerLogAnalysisService logAnalysisService;
    private final LocalizationService i18n;

    public ServerLiveTimingService(AceServerProcessService serverProcessService,
                                   AceServerLogAnalysisService logAnalysisService,
                                   LocalizationService i18n) {
        this.serverProcessService = serverProcessService;
        this.logAnalysisService = logAnalysisService;
        this.i18n = i18n;
    }

    /**
     * Runs the full log read and replay, then keeps only the driver rows.
     */
    public List<DriverTiming> getCurrentTiming() {
        return getLiveSession().drivers();
    }

    /**
     * The matchers are tried in a fixed order, and the first that matches ends handling of the
     * line through continue, so a message that would fit two patterns only gets the earlier
     * branch. The player count check is the exception: it falls through to the rest.
     */
    public LiveSession getLiveSession() {
        // Fetched up front because its laps, when present, replace the replayed driver table and
        // supply the session lap list.
        var parsedCurrentSession = logAnalysisService.currentSession();
        List<String> lines = readServerLogLines();
        Map<String, DriverState> driversByCarId = new LinkedHashMap<>();
        List<CommentaryEntry> commentary = new ArrayList<>();
        int playerCount = 0;
        for (String line : lines) {
            // Lines that don't match LOG_LINE_PATTERN, such as blank or wrapped lines, yield empty
            // and are skipped.
            ParsedLogLine parsed = parseLogLine(line).orElse(null);
            if (parsed == null) {
                continue;
            }
            var playerCountMatcher = PLAYER_COUNT_PATTERN.matcher(parsed.message());
            if (playerCountMatcher.find()) {
                // The latest count wins; digits too large for an int become 0 through parseInt.
                playerCount = parseInt(playerCountMatcher.group("players"));
            }
            var sessionCreatedMatcher = SESSION_CREATED_PATTERN.matcher(parsed.message());
            if (sessionCreatedMatcher.find()) {
                // Clears the drivers collected so far, so only cars seen after the last
                // session-created line in the window reach the fallback table; commentary is kept
                // across sessions.
                driversByCarId.clear();
                playerCount = 0;
                addCommentary(commentary, parsed.timestamp(), i18n.text("live.system"), i18n.text("live.newSession", sessionCreatedMatcher.group("session")));
                continue;
            }

            var connectedMatcher = CONNECTED_PATTERN.matcher(parsed.message());
            if (connectedMatcher.find()) {
                String carId = connectedMatcher.group("carId");
                // computeIfAbsent makes the carId the single key for this car, and later lines
                // with the same id update this same object.
                DriverState state = driversByCarId.computeIfAbsent(carId, DriverState::new);
                state.carName = connectedMatcher.group("car").trim();
                state.connection = connectedMatcher.group("connection");
                state.connected = true;
                state.status = i18n.text("common.connected");
                continue;
            }

            var driverMatcher = CAR_DRIVER_PATTERN.matcher(parsed.message());
            if (driverMatcher.find()) {
                String carId = driverMatcher.group("carId");
                DriverState state = driversByCarId.computeIfAbsent(carId, DriverState::new);
                state.driverName = driverMatcher.group("driver").trim();
                state.carNumber = driverMatcher.group("number");
                // A driver line puts the car in the box status, which PositionMapper reports as
                // inPit while status still equals statusBox().
                state.status = statusBox();
                state.connected = true;
                // carName is known only if a connected line for this carId came earlier; otherwise
                // displayCarName gives the unknown-car text.
                addCommentary(commentary, parsed.timestamp(), state.driverName, i18n.text("live.connectedWithCar", state.carNumber, displayCarName(state.carName)));
                continue;
            }

            var carDefMatcher = CAR_DEF_PATTERN.matcher(parsed.message());
            if (carDefMatcher.find()) {
                // The competitor id can differ in form from the stored carIds, so resolveCarId
                // maps it onto an existing key when it can, and otherwise a new state is created.
                String carId = resolveCarId(driversByCarId, carDefMatcher.group("competitorId"));
                driversByCarId.computeIfAbsent(carId, DriverState::new).status = statusTrack();
                continue;
            }

            // The outlap line carries no car id, so it is credited to the first active driver in
            // the LinkedHashMap's insertion order; with no active driver only a system entry is
            // added.
            if (parsed.message().contains("Outplap split")) {
                driversByCarId.values().stream()
                        .filter(DriverState::isActive)
                        .findFirst()
                        .ifPresentOrElse(
                                state -> {
                                    state.status = statusOutlap();
                                    addCommentary(commentary, parsed.timestamp(), driverLabel(state), i18n.text("live.outlapSplitPassed"));
                                },
                                () -> addCommentary(commentary, parsed.timestamp(), i18n.text("live.system"), i18n.text("live.outlapSplitDetected"))
                        );
                continue;
            }

            var splitMatcher = SPLIT_PATTERN.matcher(parsed.message());
            if (splitMatcher.find()) {
                // Split lines carry no car id either, so the sector goes to the first active
                // driver in insertion order; with no active driver the split is dropped.
                driversByCarId.values().stream()
                        .filter(DriverState::isActive)
                        .findFirst()
                        .ifPresent(state -> {
                            state.status = statusTrack();
                            state.setSector(splitMatcher.group("split"), parseInt(splitMatcher.group("time")));
                        });
                continue;
            }

            var lapMatcher = NEW_LAP_PATTERN.matcher(parsed.message());
            if (lapMatcher.find()) {
                String carId = lapMatcher.group("carId");
                DriverState state = driversByCarId.computeIfAbsent(carId, DriverState::new);
                state.lastLap = lapMatcher.group("lap");
                state.validLap = true;
                state.status = statusTrack();
                // A blank bestLap means no lap yet. Otherwise both strings are compared as millis:
                // "01:32.500" (92500) beats "01:33.010" (93010), so it becomes the best; an equal
                // time does not replace the best.
                if (state.bestLap.isBlank() || compareLapTimes(state.lastLap, state.bestLap) < 0) {
                    state.bestLap = state.lastLap;
                    // Runs only after bestLap changes; the sectors stored from the preceding split
                    // lines become the reference for later sector colouring.
                    state.storeBestLapSectors();
                }
                addCommentary(commentary, parsed.timestamp(), driverLabel(state), i18n.text("live.validLap", state.lastLap));
                continue;
            }

            var lapErrorMatcher = LAP_ERROR_PATTERN.matcher(parsed.message());
            if (lapErrorMatcher.find()) {
                String carId = lapErrorMatcher.group("carId");
                DriverState state = driversByCarId.computeIfAbsent(carId, DriverState::new);
                state.validLap = false;
                state.status = i18n.text("live.invalidLap");
                // The reason text is not shown; splitErrorText only checks whether it is blank to
                // choose the message.
                addCommentary(commentary, parsed.timestamp(), driverLabel(state), i18n.text("live.invalidLapFinished", splitErrorText(lapErrorMatcher.group("reason"))));
                continue;
            }

            var collisionMatcher = COLLISION_PATTERN.matcher(parsed.message());
            if (collisionMatcher.find()) {
                // The collision id is matched against known keys with dashes ignored; an unknown
                // id creates a new state, so the incident is still counted.
                DriverState state = findDriverByCarId(driversByCarId, collisionMatcher.group("carId"));
                state.incidents++;
                addCommentary(commentary, parsed.timestamp(), driverLabel(state), i18n.text("live.contactWith", collisionMatcher.group("target").trim()));
                continue;
            }

            var disconnectedMatcher = DISCONNECTED_PATTERN.matcher(parsed.message());
            if (disconnectedMatcher.find()) {
                DriverState state = driversByCarId.computeIfAbsent(disconnectedMatcher.group("carId"), DriverState::new);
                state.connected = false;
                state.status = i18n.text("common.disconnected");
                addCommentary(commentary, parsed.timestamp(), driverLabel(state), i18n.text("live.leftServer"));
                continue;
            }

            // Reached only when no earlier branch matched; it looks for track-limit keywords in
            // the free text.
            addTrackLimitCommentary(commentary, parsed);
        }

        List<DriverTiming> drivers;
        // Analysis laps take priority; the log replay is used only when there is no current
        // session or the session has no laps.
        if (parsedCurrentSession.isPresent() && !parsedCurrentSession.get().laps().isEmpty()) {
            drivers = mapParsedSession(parsedCurrentSession.get());
        } else {
            // bestLapMillis gives Integer.MAX_VALUE for a blank best lap, so cars without a lap
            // sort last, and ties are broken by name or short carId. A single PositionMapper
            // instance serves the whole stream, so its position map spans all rows of this call.
            drivers = driversByCarId.values().stream()
                    .filter(DriverState::shouldShow)
                    .sorted(Comparator.comparingInt(DriverState::bestLapMillis).thenComparing(DriverState::driverNameSortKey))
                    .map(new PositionMapper()::map)
                    .toList();
        }
        // Session laps come only from the analysis service; without a current session the list is
        // empty even if the log replay found laps.
        List<SessionLap> sessionLaps = parsedCurrentSession
                .map(this::mapSessionLaps)
                .orElse(List.of());
        // trimCommentary returns a subList view of the last 80 entries of this call's list.
        return new LiveSession(playerCount, drivers, trimCommentary(commentary), sessionLaps);
    }

    /**
     * One SessionLap per analysed lap in the service's order; non-positive times become "-"
     * through formatMillis.
     */
    private List<SessionLap> mapSessionLaps(AceServerLogAnalysisService.LogSession session) {
        return session.laps().stream()
                .map(lap -> new SessionLap(
                        lap.resultLap(),
                        lap.driverLap(),
                        lap.driverName(),
                        lap.raceNumber(),
                        lap.carName(),
                        formatMillis(lap.lapTimeMs()),
                        formatMillis(lap.sectorOneMs()),
                        formatMillis(lap.sectorTwoMs()),
                        formatMillis(lap.sectorThreeMs())
                ))
                .toList();
    }

    /**
     * Groups laps by driver name plus car name joined with "|", so the same driver in two cars
     * gives two rows. Within a group the last lap seen supplies the last-lap data, and the fastest
     * valid lap supplies the best lap and best sectors.
     */
    private List<DriverTiming> mapParsedSession(AceServerLogAnalysisService.LogSession session) {
        Map<String, ParsedDriverState> statesByDriverCar = new LinkedHashMap<>();
        Map<String, Boolean> connectedByDriverCar = new HashMap<>();
        for (AceServerLogAnalysisService.LogDriver driver : session.drivers()) {
            // When a driver/car key appears twice in the driver list, the later connected flag
            // overwrites the earlier one.
            connectedByDriverCar.put(driver.driverName() + "|" + driver.carName(), driver.connected());
        }
        for (AceServerLogAnalysisService.LogLap lap : session.laps()) {
            String key = lap.driverName() + "|" + lap.carName();
            ParsedDriverState state = statesByDriverCar.computeIfAbsent(key, ignored -> new ParsedDriverState(lap.driverName(), lap.raceNumber(), lap.carName()));
            state.lastLap = formatMillis(lap.lapTimeMs());
            state.lastSectorOne = lap.sectorOneMs();
            state.lastSectorTwo = lap.sectorTwoMs();
            state.lastSectorThree = lap.sectorThreeMs();
            state.validLap = lap.valid();
            // Keys missing from the session's driver list count as disconnected.
            state.connected = connectedByDriverCar.getOrDefault(key, false);
            // Invalid laps never set a best, and bestLapMillis 0 means none yet. For example,
            // valid 95000 then valid 93000 gives a best of 93000, and a later invalid 90000 leaves
            // it unchanged.
            if (lap.valid() && (state.bestLapMillis == 0 || lap.lapTimeMs() < state.bestLapMillis)) {
                state.bestLapMillis = lap.lapTimeMs();
                state.bestSectorOne = lap.sectorOneMs();
                state.bestSectorTwo = lap.sectorTwoMs();
                state.bestSectorThree = lap.sectorThreeMs();
            }
        }

        // Cars without a valid best are mapped to MAX_VALUE and sort last; the sort is stable, so
        // they keep their first-lap order.
        List<ParsedDriverState> states = statesByDriverCar.values().stream()
                .sorted(Comparator.comparingInt(state -> state.bestLapMillis <= 0 ? Integer.MAX_VALUE : state.bestLapMillis))
                .toList();
        List<DriverTiming> drivers = new ArrayList<>();
        // Counts only rows that have a best lap.
        int position = 1;
        for (ParsedDriverState state : states) {
            // Cars with a best lap come first after sorting, so they take positions 1..n without
            // gaps and the rest show "-". Each last sector is coloured against the sector of the
            // best lap: 31000 against 31200 is faster, and equal also counts as faster. On this
            // path inPit is always false and incidents is always 0.
            drivers.add(new DriverTiming(
                    state.bestLapMillis <= 0 ? "-" : String.valueOf(position++),
                    state.driverName,
                    state.raceNumber,
                    state.carName,
                    state.bestLapMillis <= 0 ? "-" : formatMillis(state.bestLapMillis),
                    state.lastLap.isBlank() ? "-" : state.lastLap,
                    formatMillis(state.lastSectorOne),
                    formatMillis(state.lastSectorTwo),
                    formatMillis(state.lastSectorThree),
                    sectorClass(state.lastSectorOne, state.bestSectorOne),
                    sectorClass(state.lastSectorTwo, state.bestSectorTwo),
                    sectorClass(state.lastSectorThree, state.bestSectorThree),
                    state.connected ? statusTrack() : i18n.text("common.disconnected"),
                    false,
                    state.validLap,
                    state.connected,
                    0
            ));
        }
        return drivers;
    }

    private List<String> readServerLogLines() {
        Path path = serverProcessService.getServerLogPath();
        // A missing path or a directory yields no lines, and the snapshot is still built from the
        // analysis service alone.
        if (!Files.isRegularFile(path)) {
            return List.of();
        }

        try {
            // On Windows the file is decoded with the platform default charset, and elsewhere as
            // UTF-8.
            byte[] bytes = Files.readAllBytes(path);
            Charset charset = System.getProperty("os.name", "").toLowerCase().contains("win")
                    ? Charset.defaultCharset()
                    : StandardCharsets.UTF_8;
            // NUL characters are removed before the content is split on \n, \r or \r\n.
            String content = new String(bytes, charset).replace("\0", "");
            List<String> lines = content.lines().toList();
            int fromIndex = Math.max(0, lines.size() - MAX_LOG_LINES);
            return lines.subList(fromIndex, lines.size());
        } catch (IOException ex) {
            // A read failure is logged and treated like a missing file.
            logger.warn("ACEvo Live Timing Log konnte nicht gelesen werden: {}", path, ex);
            return List.of();
        }
    }

    private Optional<ParsedLogLine> parseLogLine(String line) {
        Matcher matcher = LOG_LINE_PATTERN.matcher(line);
        if (!matcher.find()) {
            return Optional.empty();
        }

        return Optional.of(new ParsedLogLine(
                matcher.group("timestamp"),
                matcher.group("category"),
                matcher.group("level"),
                matcher.group("message")
        ));
    }

    /**
     * Keywords are checked case-insensitively in priority order, and only the first match adds an
     * entry. The wheel and invalid-lap entries use the unknown label because these lines name no
     * driver.
     */
    private void addTrackLimitCommentary(List<CommentaryEntry> commentary, ParsedLogLine parsed) {
        String lowerMessage = parsed.message().toLowerCase();
        if (lowerMessage.contains("out_of_track")) {
            addCommentary(commentary, parsed.timestamp(), i18n.text("live.system"), i18n.text("live.trackLimit"));
            return;
        }

        if (lowerMessage.contains("2 wheels") || lowerMessage.contains("two wheels")) {
            addCommentary(commentary, parsed.timestamp(), i18n.text("live.unknown"), i18n.text("live.twoWheels"));
            return;
        }

        if (lowerMessage.contains("4 wheels") || lowerMessage.contains("four wheels")) {
            addCommentary(commentary, parsed.timestamp(), i18n.text("live.unknown"), i18n.text("live.fourWheelsInvalid"));
            return;
        }

        if (lowerMessage.contains("invalid lap")) {
            addCommentary(commentary, parsed.timestamp(), i18n.text("live.unknown"), i18n.text("live.invalidLap"));
        }
    }

    /**
     * An entry is skipped when its driver and event equal the previous entry's, even if the
     * timestamps differ; a repeat that follows some other entry is added again. A null or blank
     * driver becomes the system label.
     */
    private void addCommentary(List<CommentaryEntry> commentary, String timestamp, String driver, String event) {
        String displayTime = displayTimestamp(timestamp);
        String displayDriver = driver == null || driver.isBlank() ? i18n.text("live.system") : driver;
        if (commentary.isEmpty()
                || !commentary.get(commentary.size() - 1).driver().equals(displayDriver)
                || !commentary.get(commentary.size() - 1).event().equals(event)) {
            commentary.add(new CommentaryEntry(displayTime, displayDriver, event));
        }
    }

    /**
     * For a timestamp with a date, a space and hh:mm:ss with an optional fraction, only hh:mm:ss
     * is returned. Otherwise the text before the first dot is returned, or the whole string when
     * there is no dot or the dot is the first character.
     */
    private String displayTimestamp(String timestamp) {
        Matcher matcher = Pattern.compile("\\d{4}-\\d{2}-\\d{2} (?<time>\\d{2}:\\d{2}:\\d{2})(?:\\.\\d+)?").matcher(timestamp);
        if (matcher.find()) {
            return matcher.group("time");
        }
        int dotIndex = timestamp.indexOf('.');
        return dotIndex > 0 ? timestamp.substring(0, dotIndex) : timestamp;
    }

    /**
     * With 95 entries, fromIndex is 15 and the last 80 are returned as a view of the given list.
     */
    private List<CommentaryEntry> trimCommentary(List<CommentaryEntry> commentary) {
        int fromIndex = Math.max(0, commentary.size() - MAX_COMMENTARY_ENTRIES);
        return commentary.subList(fromIndex, commentary.size());
    }

    /**
     * Ids are compared with dashes removed, and the first stored key whose normalized form occurs
     * inside the normalized competitor id is returned; the endsWith test is covered by contains.
     * Keys that normalize to blank are skipped, because a blank string is contained in every id.
     */
    private String resolveCarId(Map<String, DriverState> driversByCarId, String competitorId) {
        String normalizedCompetitorId = normalizeCarId(competitorId);
        for (String knownCarId : driversByCarId.keySet()) {
            String normalizedKnownCarId = normalizeCarId(knownCarId);
            if (!normalizedKnownCarId.isBlank()
                    && (normalizedCompetitorId.endsWith(normalizedKnownCarId) || normalizedCompetitorId.contains(normalizedKnownCarId))) {
                return knownCarId;
            }
        }
        // Without a match, an id longer than 17 characters whose first 17 are digits is cut after
        // those 17; any other id is returned unchanged.
        if (competitorId != null && competitorId.length() > 17 && competitorId.substring(0, 17).chars().allMatch(Character::isDigit)) {
            return competitorId.substring(17);
        }
        return competitorId;
    }

    /**
     * Finds the state whose key equals the id with dashes ignored, taking the first in insertion
     * order; if none matches, a state is created under the raw id.
     */
    private DriverState findDriverByCarId(Map<String, DriverState> driversByCarId, String carId) {
        String normalized = normalizeCarId(carId);
        return driversByCarId.entrySet().stream()
                .filter(entry -> normalizeCarId(entry.getKey()).equals(normalized))
                .map(Map.Entry::getValue)
                .findFirst()
                .orElseGet(() -> driversByCarId.computeIfAbsent(carId, DriverState::new));
    }

    private String normalizeCarId(String carId) {
        return carId == null ? "" : carId.replace("-", "");
    }

    /**
     * Cars without a driver name are labelled through live.driverPrefix with the first 8
     * characters of their carId.
     */
    private String driverLabel(DriverState state) {
        return state.driverName.isBlank() ? i18n.text("live.driverPrefix", state.shortCarId()) : state.driverName;
    }

    private String displayCarName(String carName) {
        if (carName == null || carName.isBlank()) {
            return i18n.text("live.unknownCar");
        }
        // Removes every "ks_" and turns underscores into spaces, so "ks_some_car" becomes "some
        // car".
        return carName.replace("ks_", "").replace("_", " ");
    }

    /**
     * Any non-blank reason is reported as an invalid split sequence, whatever its text.
     */
    private String splitErrorText(String reason) {
        if (reason == null || reason.isBlank()) {
            return i18n.text("live.invalidLapGeneric");
        }
        return i18n.text("live.invalidSplitSequence");
    }

    private String statusBox() {
        return i18n.text("live.status.box");
    }

    private String statusTrack() {
        return i18n.text("live.status.track");
    }

    private String statusOutlap() {
        return i18n.text("live.status.outlap");
    }

    /**
     * 92500 gives 1 minute, 32 seconds and 500 ms, so "01:32.500"; zero or negative gives "-".
     * Times of 100 minutes or more get three minute digits.
     */
    private static String formatMillis(int millis) {
        if (millis <= 0) {
            return "-";
        }
        int minutes = millis / 60_000;
        int seconds = (millis % 60_000) / 1_000;
        int rest = millis % 1_000;
        return String.format("%02d:%02d.%03d", minutes, seconds, rest);
    }

    /**
     * Zero or negative on either side means no data, giving neutral; an equal time counts as
     * faster.
     */
    private String sectorClass(int currentMillis, int bestReferenceMillis) {
        if (currentMillis <= 0 || bestReferenceMillis <= 0) {
            return "dashboard-sector-neutral";
        }
        return currentMillis <= bestReferenceMillis
                ? "dashboard-sector-faster"
                : "dashboard-sector-slower";
    }

    private int compareLapTimes(String left, String right) {
        return Integer.compare(lapMillis(left), lapMillis(right));
    }

    /**
     * Parses the first mm:ss.mmm in the text; text without one gives Integer.MAX_VALUE, which
     * compares slower than any real time.
     */
    private int lapMillis(String lapTime) {
        Matcher matcher = Pattern.compile("(?<minutes>\\d{2}):(?<seconds>\\d{2})\\.(?<millis>\\d{3})").matcher(lapTime);
        if (!matcher.find()) {
            return Integer.MAX_VALUE;
        }
        return parseInt(matcher.group("minutes")) * 60_000
                + parseInt(matcher.group("seconds")) * 1_000
                + parseInt(matcher.group("millis"));
    }

    /**
     * Any parse failure, including a value too large for an int, gives 0.
     */
    private int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /**
     * One timing-table row; missing text values are "-", and the sector class fields hold CSS
     * class names chosen by sectorClass.
     */
    public record DriverTiming(
            String position,
            String driverName,
            String carNumber,
            String carName,
            String bestLap,
            String lastLap,
            String sectorOne,
            String sectorTwo,
            String sectorThree,
            String sectorOneClass,
            String sectorTwoClass,
            String sectorThreeClass,
            String status,
            boolean inPit,
            boolean validLap,
            boolean connected,
            int incidents
    ) {
    }

    /**
     * The timestamp holds the display form produced by displayTimestamp, not the raw log value.
     */
    public record CommentaryEntry(String timestamp, String driver, String event) {
    }

    public record SessionLap(String resultLap,
                             String driverLap,
                             String driverName,
                             String raceNumber,
                             String carName,
                             String lapTime,
                             String sectorOne,
                             String sectorTwo,
                             String sectorThree) {
    }

    /**
     * The snapshot returned by getLiveSession: the latest player count, the driver rows, at most
     * 80 commentary entries and the analysed session laps.
     */
    public record LiveSession(int playerCount, List<DriverTiming> drivers, List<CommentaryEntry> commentary, List<SessionLap> sessionLaps) {
    }

    /**
     * Category and level are captured, but only timestamp and message are read in this service.
     */
    private record ParsedLogLine(String timestamp, String category, String level, String message) {
    }

    /**
     * Mutable per-car state for one replay. It is an inner class so that its field initialisers
     * and methods can use statusTrack and i18n; status starts as the on-track text.
     */
    private class DriverState {
        private final String carId;
        private String driverName = "";
        private String carNumber = "";
        private String carName = "";
        private String connection = "";
        private String bestLap = "";
        private String lastLap = "";
        private String sectorOne = "";
        private String sectorTwo = "";
        private String sectorThree = "";
        private int sectorOneMillis = 0;
        private int sectorTwoMillis = 0;
        private int sectorThreeMillis = 0;
        private int bestLapSectorOneMillis = 0;
        private int bestLapSectorTwoMillis = 0;
        private int bestLapSectorThreeMillis = 0;
        private String sectorOneClass = "dashboard-sector-neutral";
        private String sectorTwoClass = "dashboard-sector-neutral";
        private String sectorThreeClass = "dashboard-sector-neutral";
        private String status = statusTrack();
        private boolean validLap = true;
        private boolean connected = false;
        private int incidents = 0;

        private DriverState(String carId) {
            this.carId = carId;
        }

        /**
         * Ids of 8 characters or fewer are returned whole.
         */
        private String shortCarId() {
            return carId.length() <= 8 ? carId : carId.substring(0, 8);
        }

        /**
         * Uses the same mm:ss.mmm parsing as lapMillis; a blank best lap gives Integer.MAX_VALUE,
         * which places the car last in the fallback sort.
         */
        private int bestLapMillis() {
            Matcher matcher = Pattern.compile("(?<minutes>\\d{2}):(?<seconds>\\d{2})\\.(?<millis>\\d{3})").matcher(bestLap);
            if (!matcher.find()) {
                return Integer.MAX_VALUE;
            }
            return Integer.parseInt(matcher.group("minutes")) * 60_000
                    + Integer.parseInt(matcher.group("seconds")) * 1_000
                    + Integer.parseInt(matcher.group("millis"));
        }

        private String driverNameSortKey() {
            return driverName.isBlank() ? shortCarId() : driverName;
        }

        /**
         * A car counts as active when it is connected and its status is not the disconnected text;
         * only active cars receive outlap and split lines.
         */
        private boolean isActive() {
            return connected && !i18n.text("common.disconnected").equals(status);
        }

        /**
         * Hides states with no name, car name, lap or incident, such as those created only by a
         * car-def or disconnect line.
         */
        private boolean shouldShow() {
            return !driverName.isBlank() || !carName.isBlank() || !bestLap.isBlank() || !lastLap.isBlank() || incidents > 0;
        }

        /**
         * Split ids "0", "1" and "2" map to sectors one to three, and other ids are ignored. Each
         * sector is coloured against the sector stored with the best lap: 30500 against 31000 is
         * faster.
         */
        private void setSector(String split, int millis) {
            String time = ServerLiveTimingService.formatMillis(millis);
            switch (split) {
                case "0" -> {
                    sectorOne = time;
                    sectorOneMillis = millis;
                    sectorOneClass = sectorClass(millis, bestLapSectorOneMillis);
                }
                case "1" -> {
                    sectorTwo = time;
                    sectorTwoMillis = millis;
                    sectorTwoClass = sectorClass(millis, bestLapSectorTwoMillis);
                }
                case "2" -> {
                    sectorThree = time;
                    sectorThreeMillis = millis;
                    sectorThreeClass = sectorClass(millis, bestLapSectorThreeMillis);
                }
                default -> {
                }
            }
        }

        /**
         * Stores only sectors with a positive time, so a sector missing on the new best lap keeps
         * the earlier reference; each stored sector is marked faster.
         */
        private void storeBestLapSectors() {
            if (sectorOneMillis > 0) {
                bestLapSectorOneMillis = sectorOneMillis;
                sectorOneClass = "dashboard-sector-faster";
            }
            if (sectorTwoMillis > 0) {
                bestLapSectorTwoMillis = sectorTwoMillis;
                sectorTwoClass = "dashboard-sector-faster";
            }
            if (sectorThreeMillis > 0) {
                bestLapSectorThreeMillis = sectorThreeMillis;
                sectorThreeClass = "dashboard-sector-faster";
            }
        }

        /**
         * Applies the same rule as the service-level sectorClass, using this car's best-lap sector
         * as the reference.
         */
        private String sectorClass(int currentMillis, int bestReferenceMillis) {
            if (currentMillis <= 0 || bestReferenceMillis <= 0) {
                return "dashboard-sector-neutral";
            }
            return currentMillis <= bestReferenceMillis
                    ? "dashboard-sector-faster"
                    : "dashboard-sector-slower";
        }
    }

    /**
     * Assigns positions by distinct best-lap string in arrival order, so it must receive drivers
     * already sorted by best lap.
     */
    private class PositionMapper {
        private final Map<String, Integer> positions = new HashMap<>();

        private DriverTiming map(DriverState state) {
            // Equal best-lap strings share one position, and each new time gets the map size plus
            // one: times A, A, B give 1, 1, 2. A blank best lap gives "-" and takes no slot.
            String position = state.bestLap.isBlank()
                    ? "-"
                    : String.valueOf(positions.computeIfAbsent(state.bestLap, ignored -> positions.size() + 1));
            // Missing values become "-", an unnamed car is shown as the unknown text plus its
            // short carId, and inPit is true only while the status equals the box text.
            return new DriverTiming(
                    position,
                    state.driverName.isBlank() ? i18n.text("live.unknown") + " " + state.shortCarId() : state.driverName,
                    state.carNumber.isBlank() ? "-" : state.carNumber,
                    state.carName.isBlank() ? "-" : displayCarName(state.carName),
                    state.bestLap.isBlank() ? "-" : state.bestLap,
                    state.lastLap.isBlank() ? "-" : state.lastLap,
                    state.sectorOne.isBlank() ? "-" : state.sectorOne,
                    state.sectorTwo.isBlank() ? "-" : state.sectorTwo,
                    state.sectorThree.isBlank() ? "-" : state.sectorThree,
                    state.sectorOneClass,
                    state.sectorTwoClass,
                    state.sectorThreeClass,
                    state.status,
                    statusBox().equals(state.status),
                    state.validLap,
                    state.connected,
                    state.incidents
            );
        }
    }

    /**
     * Aggregates one driver/car pair for mapParsedSession. Null or blank identity fields become
     * "-" in the constructor, and zero millis means no value.
     */
    private static class ParsedDriverState {
        private final String driverName;
        private final String raceNumber;
        private final String carName;
        private String lastLap = "";
        private int bestLapMillis;
        private int bestSectorOne;
        private int bestSectorTwo;
        private int bestSectorThree;
        private int lastSectorOne;
        private int lastSectorTwo;
        private int lastSectorThree;
        private boolean validLap = true;
        private boolean connected;

        private ParsedDriverState(String driverName, String raceNumber, String carName) {
            this.driverName = driverName == null || driverName.isBlank() ? "-" : driverName;
            this.raceNumber = raceNumber == null || raceNumber.isBlank() ? "-" : raceNumber;
            this.carName = carName == null || carName.isBlank() ? "-" : carName;
        }
    }
}
