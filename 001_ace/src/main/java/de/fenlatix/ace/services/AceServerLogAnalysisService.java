/*
 * Reads the server log path supplied by AceServerProcessService, plus rotated .log.gz siblings in
 * nearby prodLog directories, and turns them into per-session summaries. Raw lines are split into
 * timestamp, category, level and message, and lines without that prefix are glued onto the
 * previous entry. readSessionsFromLog walks the messages in order. It remembers the latest server,
 * track and layout from start lines and opens a MutableLogSession at each "created" line. Other
 * lines go to readDriverEvent, which fills drivers, laps, sector buffers and collisions. Every
 * public call rereads the files, and sessions without useful data are dropped before being frozen
 * into LogSession records.
 */
package de.fenlatix.ace.services;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Liest ACEvo-Serverlogs und erzeugt daraus lesbare Auswertungen.
 * Rotierte Server-Logs aus der Steam-Downloadstruktur werden direkt
 * ausgewertet, gz-Dateien entpackt eingelesen und auf die wichtigsten
 * Ereignisse zurückgeführt.
 */
@Service
public class AceServerLogAnalysisService {

    /**
     * After sorting by modification time, only this many of the newest matching files are read;
     * older rotations are skipped.
     */
    private static final int MAX_LOG_FILES = 8;
    /**
     * Format of the first bracketed field; if parsing fails, parseTimestamp returns
     * LocalDateTime.MIN so the raw text is shown instead.
     */
    static final DateTimeFormatter LOG_TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    private static final DateTimeFormatter DISPLAY_TIMESTAMP = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");

    /**
     * A line starts a new entry only if it begins with three bracketed fields, each followed by
     * one space, and then the message; any other line is treated as a continuation of the previous
     * entry.
     */
    static final Pattern LOG_LINE_PATTERN = Pattern.compile(
            "^\\[(?<timestamp>[^]]+)] \\[(?<category>[^]]+)] \\[(?<level>[^]]+)] (?<message>.*)$");

    /**
     * DOTALL lets the lazy server name span appended continuation lines, while track stops at a
     * slash or line break; for example "Start Server Alpha - Ring / Full" yields "Alpha", "Ring "
     * and "Full", which are trimmed later.
     */
    static final Pattern START_SERVER_PATTERN = Pattern.compile(
            "Start\\s+Server\\s+(?<server>.+?)\\s+-\\s+(?<track>[^/\\r\\n]+)\\s*/\\s*(?<layout>[^\\r\\n]+)",
            Pattern.DOTALL);

    /**
     * Only the type group is used; for example "SessionRemote Practice created" yields the type
     * "Practice".
     */
    static final Pattern SESSION_CREATED_PATTERN = Pattern.compile(
            "(?<session>[A-Za-z]+Remote\\s+(?<type>[^\\s]+)) created");

    /**
     * The connection flag may be digits, true or false but is not read; car runs up to the first
     * comma, and carId is the token used as the driver key.
     */
    static final Pattern CONNECTED_PATTERN = Pattern.compile(
            "(?<steamId>\\d+) connected \\((?<connection>\\d+|true|false)\\) on car (?<car>[^,]+), with new carId (?<carId>\\S+)");

    /**
     * The driver name is lazy, so it ends at the first bracketed all-digit id that follows it.
     */
    static final Pattern CAR_DRIVER_PATTERN = Pattern.compile(
            "Car \\[(?<carId>[^]]+)] #(?<number>\\d+) for driver (?<driver>.*?) \\[(?<steamId>\\d+)]");

    /**
     * Split lines carry no car id, only a split id and a time; ids 0 to 2 fill the three sector
     * slots.
     */
    static final Pattern SPLIT_PATTERN = Pattern.compile(
            "On Split start \\d+ end \\d+ id (?<split>\\d+) splittime (?<time>\\d+)");

    /**
     * The lap time must be exactly mm:ss.mmm with two minute digits, and carId is everything
     * before the colon.
     */
    static final Pattern NEW_LAP_PATTERN = Pattern.compile(
            "New lap carId (?<carId>[^:]+): (?<lap>\\d{2}:\\d{2}\\.\\d{3})");

    /**
     * Only the car id is used to count an invalid lap; the captured reason is not read.
     */
    static final Pattern LAP_ERROR_PATTERN = Pattern.compile(
            "Couldn't create lap from opensplits \\(carId (?<carId>[^)]+)\\): (?<reason>.*)");

    static final Pattern DISCONNECTED_PATTERN = Pattern.compile(
            "Disconnected carId (?<carId>\\S+)");

    /**
     * The initiating car id may contain only lowercase hex digits and hyphens; the target is free
     * text up to ", damage".
     */
    static final Pattern COLLISION_PATTERN = Pattern.compile(
            "Collision between (?<carId>[0-9a-f-]+) and (?<target>.*?), damage (?<damage>\\w+)");

    private final Logger logger = LoggerFactory.getLogger(AceServerLogAnalysisService.class);
    /**
     * Source of the log file locations; only its getServerLogPath methods are used here.
     */
    private final AceServerProcessService serverProcessService;

    public AceServerLogAnalysisService(AceServerProcessService serverProcessService) {
        this.serverProcessService = serverProcessService;
    }

    /**
     * Uses the log path returned by the parameterless getServerLogPath.
     */
    public List<LogSession> readSessions() {
        return readSessionsFromLog(serverProcessService.getServerLogPath());
    }

    /**
     * Same parsing, but for the log path belonging to the given server id.
     */
    public List<LogSession> readSessions(int serverId) {


        return readSessionsFromLog(serverProcessService.getServerLogPath(serverId));
    }

    /**
     * Searches only the log of the default server. Ids come from the digits of the start
     * timestamp, so if two sessions start at the same millisecond they share an id and the first
     * one wins.
     */
    public Optional<LogSession> findSession(String sessionId) {

        if (sessionId == null || sessionId.isBlank()) {
            return Optional.empty();
        }

        return readSessions()
                .stream()
                .filter(s -> s.id().equals(sessionId))
                .findFirst();
    }

    /**
     * Returns the last session in log order that has useful data; it may already be finished.
     */
    public Optional<LogSession> currentSession() {

        List<LogSession> sessions = readSessions();

        if (sessions.isEmpty()) {
            return Optional.empty();
        }

        return Optional.of(sessions.get(sessions.size() - 1));
    }

    /**
     * Per-server variant of currentSession, with the same last-in-list rule.
     */
    public Optional<LogSession> currentSession(int serverId) {

        List<LogSession> sessions = readSessions(serverId);

        if (sessions.isEmpty()) {
            return Optional.empty();
        }

        return Optional.of(sessions.get(sessions.size() - 1));
    }

    /**
     * Single pass holding the open session in current; server, track and layout carry over to
     * every later session until the next start line.
     */
    private List<LogSession> readSessionsFromLog(Path currentLogPath) {


        List<ParsedLogLine> lines = readParsedLines(currentLogPath);
        List<MutableLogSession> sessions = new ArrayList<>();
        MutableLogSession current = null;
        String serverName = "";
        String trackName = "";
        String trackLayoutName = "";

        for (ParsedLogLine line : lines) {
            Matcher startServerMatcher = START_SERVER_PATTERN.matcher(line.message());

            if (startServerMatcher.find()) {
                serverName = startServerMatcher.group("server").trim();
                trackName = startServerMatcher.group("track").trim();
                trackLayoutName = startServerMatcher.group("layout").trim();
                // A session that still has data and no sent result is closed as incomplete when
                // the server restarts.
                if (current != null && current.hasUsefulData() && !current.resultSent) {
                    current.finish(line.timestamp(), false);
                }

                // Clearing current makes every line up to the next "created" line be ignored.
                current = null;

                 continue;
            }

            Matcher sessionMatcher = SESSION_CREATED_PATTERN.matcher(line.message());

            if (sessionMatcher.find()) {

                // A new session closes the previous one, counting it as completed only if its
                // result was sent. A previous session without useful data is not closed but stays
                // in the list until the final filter.
                if (current != null
                        && current.hasUsefulData()) {

                    current.finish(
                            line.timestamp(),
                            current.resultSent
                    );
                }

                current =
                        new MutableLogSession(
                                line.timestamp(),
                                serverName,
                                trackName,
                                trackLayoutName,
                                sessionMatcher.group("type")
                        );

                // Every session is listed at once; sessions that never gain data are removed by
                // the filter at the end.
                sessions.add(current);

                continue;
            }

            // Lines before the first session, or after a start line, have no session to belong to.
            if (current == null) {
                continue;
            }

            // Matches either spelling. The session stays current after it is closed, so later
            // driver lines still add to it.
            if (line.message().contains("Result sent successfull")
                    || line.message().contains("Result sent successful")) {

                current.resultSent = true;

                current.finish(
                        line.timestamp(),
                        true
                );

                continue;
            }

            // Closing keeps current, so finish may run several times; the last call sets endedAt
            // and completed.
            if (
                    line.message().contains("Restart Season")
                            || line.message().contains("OnExitGamemode")
            ) {

                current.finish(
                        line.timestamp(),
                        current.resultSent
                );

                continue;
            }

            readDriverEvent(current, line);

        }

        // hasUsefulData is checked here, after all lines are read, because drivers and laps may be
        // added after the session was opened.
        return sessions.stream()
                .filter(MutableLogSession::hasUsefulData)
                .map(MutableLogSession::toSession)
                .toList();
    }
    /**
     * Wertet Verbindungs-, Fahrer-, Sektor-, Runden- und Kollisionsereignisse
     * einer Logzeile für die übergebene Session aus.
     */
    private void readDriverEvent(MutableLogSession session, ParsedLogLine line) {
        // The patterns are tried in a fixed order; the first match updates the session and
        // returns.
        Matcher connected = CONNECTED_PATTERN.matcher(line.message());
        if (connected.find()) {
            // driver creates the entry on first sight, and each later connect line overwrites the
            // Steam id and car name.
            MutableDriver driver = session.driver(connected.group("carId"));
            driver.steamId64 = connected.group("steamId");
            driver.carName = displayCarName(connected.group("car"));
            driver.connected = true;
            return;
        }

        Matcher carDriver = CAR_DRIVER_PATTERN.matcher(line.message());
        if (carDriver.find()) {
            MutableDriver driver = session.driver(carDriver.group("carId"));
            driver.driverName = carDriver.group("driver").trim();
            driver.raceNumber = carDriver.group("number");
            driver.steamId64 = carDriver.group("steamId");
            driver.connected = true;
            return;
        }

        Matcher split = SPLIT_PATTERN.matcher(line.message());
        if (split.find()) {
            // Sector times are buffered per session, not per car, and are later handed to
            // whichever car next reports a lap.
            session.setPendingSector(split.group("split"), parseInt(split.group("time")));
            return;
        }

        Matcher newLap = NEW_LAP_PATTERN.matcher(line.message());
        if (newLap.find()) {
            MutableDriver driver = session.driver(newLap.group("carId"));
            // For example, "01:23.456" becomes 60000 + 23000 + 456 = 83456.
            int lapMillis = lapMillis(newLap.group("lap"));
            // Takes the oldest complete sector buffer, otherwise the oldest partial one, otherwise
            // zeros.
            PendingSectors sectors = session.consumePendingSectors();
            driver.lapCounter++;
            // resultLap is the position in the session-wide lap list, while driverLap comes from
            // the per-car counter incremented above.
            session.laps.add(new LogLap(
                    String.valueOf(session.laps.size() + 1),
                    String.valueOf(driver.lapCounter),
                    driver.displayName(),
                    driver.raceNumber.isBlank() ? "-" : driver.raceNumber,
                    driver.carName.isBlank() ? "-" : driver.carName,
                    lapMillis,
                    sectors.sectorOneMillis(),
                    sectors.sectorTwoMillis(),
                    sectors.sectorThreeMillis(),
                    true
            ));
            // A reported lap also marks the car as connected, even if no connect line was seen.
            driver.connected = true;
            return;
        }

        Matcher lapError = LAP_ERROR_PATTERN.matcher(line.message());
        if (lapError.find()) {
            MutableDriver driver = session.driver(lapError.group("carId"));
            // An unseen car id gets an entry here, which stays a placeholder driver unless other
            // lines name it.
            driver.invalidLaps++;
            return;
        }

        Matcher disconnected = DISCONNECTED_PATTERN.matcher(line.message());
        if (disconnected.find()) {
            MutableDriver driver = session.driver(disconnected.group("carId"));
            driver.connected = false;
            return;
        }

        Matcher collision = COLLISION_PATTERN.matcher(line.message());
        if (collision.find()) {
            // Only the initiating car is resolved to a display name; the target stays raw text.
            MutableDriver driver = session.driver(collision.group("carId"));
            session.collisions.add(new LogCollision(
                    displayTimestamp(line.timestamp()),
                    driver.displayName(),
                    collision.group("target").trim(),
                    collision.group("damage")
            ));
        }
    }

    /**
     * Turns raw text lines into entries, folding lines without a prefix into the entry before
     * them.
     */
    private List<ParsedLogLine> readParsedLines(Path currentLogPath) {
        List<String> lines = readRawLines(currentLogPath);
        List<ParsedLogLine> parsedLines = new ArrayList<>();

        for (String line : lines) {
            Matcher matcher = LOG_LINE_PATTERN.matcher(line);
            // Because of the ^ and $ anchors without MULTILINE, the whole raw line must match.
            if (matcher.find()) {
                parsedLines.add(new ParsedLogLine(
                        matcher.group("timestamp"),
                        matcher.group("category"),
                        matcher.group("level"),
                        matcher.group("message")
                ));
            }
            // mehrzeilige Nachricht an letzter Zeile anhaengen
            else if (!parsedLines.isEmpty()) {
                // The previous entry is replaced by a copy whose message has the line appended
                // after a newline; continuation lines before any prefixed line are dropped.
                ParsedLogLine previous = parsedLines.remove(parsedLines.size() - 1);
                parsedLines.add(new ParsedLogLine(
                        previous.timestamp(),
                        previous.category(),
                        previous.level(),
                        previous.message() + "\n" + line
                ));
            }
        }

        return parsedLines;
    }

    private List<String> readRawLines(Path currentLogPath) {
        // Returns an empty list when there is no path or its parent is not a directory, so callers
        // get no sessions.
        if (currentLogPath == null || currentLogPath.getParent() == null || !Files.isDirectory(currentLogPath.getParent())) {
            return List.of();
        }

        List<Path> logDirectories = logDirectories(currentLogPath);
        List<Path> logFiles = new ArrayList<>();

        for (Path logDirectory : logDirectories) {
            try (Stream<Path> stream = Files.list(logDirectory)) {
                logFiles.addAll(stream
                        .filter(Files::isRegularFile)
                        .filter(path -> isSteamLogFile(currentLogPath, path))
                        .toList());
            } catch (IOException ex) {
                logger.warn("ACEvo Steam-Log-Verzeichnis konnte nicht gelesen werden: {}", logDirectory, ex);
            }
        }

        // Sorted oldest first, so the joined lines run roughly in chronological order; the skip
        // keeps only the last MAX_LOG_FILES entries.
        logFiles = logFiles.stream()
                .distinct()
                .sorted(Comparator.comparing(this::lastModified))
                .skip(Math.max(0, logFiles.size() - MAX_LOG_FILES))
                .toList();

        List<String> lines = new ArrayList<>();
        for (Path logFile : logFiles) {
            // Files are joined back to back, so a first line without a prefix is appended to the
            // last entry of the previous file.
            lines.addAll(readTextLines(logFile));
        }

        return lines;
    }

    /**
     * For a/b/logs/server.log this checks a/b/logs, a/b/prodLog and a/prodLog, each only if it
     * exists.
     */
    private List<Path> logDirectories(Path currentLogPath) {
        List<Path> directories = new ArrayList<>();
        addDirectory(directories, currentLogPath.getParent());

        Path base = currentLogPath.getParent().getParent();
        if (base != null) {
            addDirectory(directories, base.resolve("prodLog"));

            Path parentBase = base.getParent();
            if (parentBase != null) {
                addDirectory(directories, parentBase.resolve("prodLog"));
            }
        }

        return directories;
    }

    private void addDirectory(List<Path> directories, Path directory) {
        // Missing directories are skipped, and a repeated path is added once while the first-seen
        // order is kept.
        if (directory != null && Files.isDirectory(directory) && !directories.contains(directory)) {
            directories.add(directory);
        }
    }

    /**
     * For the name server.log this accepts server.log itself and names such as server-1.log.gz;
     * the replace call changes every ".log" in the name.
     */
    private boolean isSteamLogFile(Path currentLogPath, Path path) {
        String currentName = currentLogPath.getFileName().toString();
        String fileName = path.getFileName().toString();

        if (fileName.equals(currentName)) {
            return true;
        }

        return fileName.startsWith(currentName.replace(".log", "-")) && fileName.endsWith(".log.gz");
    }

    private List<String> readTextLines(Path path) {
        try {
            byte[] bytes = readBytes(path);
            // On Windows the platform default charset is used and UTF-8 elsewhere; NUL characters
            // are stripped, and lines() splits on \n, \r and \r\n.
            Charset charset = System.getProperty("os.name", "").toLowerCase().contains("win")
                    ? Charset.defaultCharset()
                    : StandardCharsets.UTF_8;
            return new String(bytes, charset).replace("\0", "").lines().toList();
        } catch (IOException ex) {
            // A failing file yields no lines, so the remaining files are still read.
            logger.warn("ACEvo Steam-Log konnte nicht gelesen werden: {}", path, ex);
            return List.of();
        }
    }

    private byte[] readBytes(Path path) throws IOException {
        // Any name ending in .gz is decompressed fully into memory; other files are read as raw
        // bytes.
        if (path.getFileName().toString().endsWith(".gz")) {
            try (InputStream input = new GZIPInputStream(Files.newInputStream(path))) {
                return input.readAllBytes();
            }
        }

        return Files.readAllBytes(path);
    }

    private long lastModified(Path path) {
        try {
            return Files.getLastModifiedTime(path).toMillis();
        } catch (IOException ex) {
            // Unreadable times count as 0, so such files sort as the oldest and are the first to
            // be dropped.
            return 0L;
        }
    }

    private String displayCarName(String carName) {
        // Removes every "ks_" and turns underscores into spaces; for example "ks_car_model"
        // becomes "car model".
        return carName == null ? "" : carName.replace("ks_", "").replace("_", " ").trim();
    }

    /**
     * Returns 0 for unparsable text, including digit runs too large for an int.
     */
    private int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /**
     * Allows at most 99 minutes; text that does not match gives 0.
     */
    private int lapMillis(String lapTime) {
        Matcher matcher = Pattern.compile("(?<minutes>\\d{2}):(?<seconds>\\d{2})\\.(?<millis>\\d{3})").matcher(lapTime);
        if (!matcher.find()) {
            return 0;
        }

        return parseInt(matcher.group("minutes")) * 60_000
                + parseInt(matcher.group("seconds")) * 1_000
                + parseInt(matcher.group("millis"));
    }

    private LocalDateTime parseTimestamp(String timestamp) {
        try {
            return LocalDateTime.parse(timestamp, LOG_TIMESTAMP);
        } catch (DateTimeParseException ex) {
            return LocalDateTime.MIN;
        }
    }

    /**
     * Shows the time as dd.MM.yyyy HH:mm:ss, or the raw text if it could not be parsed.
     */
    private String displayTimestamp(String timestamp) {
        LocalDateTime parsed = parseTimestamp(timestamp);
        return parsed.equals(LocalDateTime.MIN) ? timestamp : parsed.format(DISPLAY_TIMESTAMP);
    }

    /**
     * One log entry after its continuation lines have been merged; only timestamp and message are
     * read afterwards.
     */
    private record ParsedLogLine(
            String timestamp,
            String category,
            String level,
            String message
    ) {
    }

    /**
     * Immutable result handed to callers; id is "log-" plus the digits of the start timestamp, and
     * timestamp is already in display format.
     */
    public record LogSession(
            String id,
            String timestamp,
            String serverName,
            String sessionType,
            String trackName,
            String trackLayoutName,
            boolean completed,
            boolean resultSent,
            List<LogDriver> drivers,
            List<LogLap> laps,
            List<LogCollision> collisions
    ) {
    }

    /**
     * A blank race number or car name is exported as "-".
     */
    public record LogDriver(
            String driverName,
            String raceNumber,
            String carName,
            String steamId64,
            boolean connected,
            String carId
    ) {
    }

    /**
     * A sector value of 0 means no split time was available for that lap.
     */
    public record LogLap(
            String resultLap,
            String driverLap,
            String driverName,
            String raceNumber,
            String carName,
            int lapTimeMs,
            int sectorOneMs,
            int sectorTwoMs,
            int sectorThreeMs,
            boolean valid
    ) {
    }

    public record LogCollision(
            String time,
            String driverName,
            String target,
            String damage
    ) {
    }

    /**
     * One buffered set of split times, where 0 marks an empty slot; sector ids "0", "1" and "2"
     * map to the three slots.
     */
    public record PendingSectors(
            int sectorOneMillis,
            int sectorTwoMillis,
            int sectorThreeMillis
    ) {
        /**
         * Unknown ids report true, so setPendingSector never fills them into an existing buffer
         * and appends an all-zero one instead.
         */
        private boolean hasSector(String split) {
            return switch (split) {
                case "0" -> sectorOneMillis > 0;
                case "1" -> sectorTwoMillis > 0;
                case "2" -> sectorThreeMillis > 0;
                default -> true;
            };
        }

        /**
         * Returns a new record with one slot changed, or the record itself for an unknown id.
         */
        private PendingSectors withSector(String split, int millis) {
            return switch (split) {
                case "0" -> new PendingSectors(millis, sectorTwoMillis, sectorThreeMillis);
                case "1" -> new PendingSectors(sectorOneMillis, millis, sectorThreeMillis);
                case "2" -> new PendingSectors(sectorOneMillis, sectorTwoMillis, millis);
                default -> this;
            };
        }

        /**
         * A stored time of 0 counts as missing, so such a buffer is never complete.
         */
        private boolean complete() {
            return sectorOneMillis > 0
                    && sectorTwoMillis > 0
                    && sectorThreeMillis > 0;
        }
    }

    /**
     * Non-static so toSession can use the outer displayTimestamp; it collects one session's data
     * while lines are read.
     */
    private class MutableLogSession {

        private final String startedAt;
        private final String serverName;
        private final String trackName;
        private final String trackLayoutName;
        private final String sessionType;
        /**
         * A LinkedHashMap keeps drivers in first-seen order, which becomes the exported driver
         * order.
         */
        private final Map<String, MutableDriver> driversByCarId = new LinkedHashMap<>();
        private final List<LogLap> laps = new ArrayList<>();
        private final List<LogCollision> collisions = new ArrayList<>();
        /**
         * First-in, first-out queue of sector buffers waiting for the next reported lap.
         */
        private final List<PendingSectors> pendingSectors = new ArrayList<>();
        private String endedAt = "";
        private boolean completed;
        private boolean resultSent;

        private MutableLogSession(
                String startedAt,
                String serverName,
                String trackName,
                String trackLayoutName,
                String sessionType
        ) {
            this.startedAt = startedAt;
            this.serverName = serverName;
            this.trackName = trackName;
            this.trackLayoutName = trackLayoutName;
            this.sessionType = sessionType;
        }

        private MutableDriver driver(String carId) {
            return driversByCarId.computeIfAbsent(carId, MutableDriver::new);
        }

        /**
         * Fills the first buffer whose slot is still empty, or else starts a new one; for example
         * splits 0, 1, 0 give [(a, b, 0), (c, 0, 0)].
         */
        private void setPendingSector(String split, int millis) {
            for (int index = 0; index < pendingSectors.size(); index++) {
                PendingSectors sectors = pendingSectors.get(index);
                if (!sectors.hasSector(split)) {
                    pendingSectors.set(index, sectors.withSector(split, millis));
                    return;
                }
            }

            pendingSectors.add(new PendingSectors(0, 0, 0).withSector(split, millis));
        }

        /**
         * Prefers the first complete buffer, then the oldest partial one; the buffer it returns is
         * removed.
         */
        private PendingSectors consumePendingSectors() {
            for (int index = 0; index < pendingSectors.size(); index++) {
                PendingSectors sectors = pendingSectors.get(index);
                if (sectors.complete()) {
                    pendingSectors.remove(index);
                    return sectors;
                }
            }

            return pendingSectors.isEmpty()
                    ? new PendingSectors(0, 0, 0)
                    : pendingSectors.remove(0);
        }

        private void finish(
                String timestamp,
                boolean completed
        ) {

            this.endedAt = timestamp;

            this.completed = completed;
        }

        /**
         * A session is useful if it has a lap or any driver with a real name; placeholder names
         * start with "Fahrer ".
         */
        private boolean hasUsefulData() {
            return !laps.isEmpty()
                    || driversByCarId.values().stream().anyMatch(driver -> !driver.displayName().startsWith("Fahrer "));
        }

        /**
         * Drivers that have only a placeholder name and no car are left out; a start timestamp
         * with digits 1 to 9 in order becomes "log-123456789".
         */
        private LogSession toSession() {
            String id = "log-" + startedAt.replaceAll("[^0-9]", "");
            List<LogDriver> drivers = driversByCarId.values().stream()
                    .filter(driver -> !driver.displayName().startsWith("Fahrer ") || !driver.carName.isBlank())
                    .map(driver -> new LogDriver(
                            driver.displayName(),
                            driver.raceNumber.isBlank() ? "-" : driver.raceNumber,
                            driver.carName.isBlank() ? "-" : driver.carName,
                            driver.steamId64,
                            driver.connected,
                            driver.carId
                    ))
                    .toList();

            return new LogSession(
                    id,
                    displayTimestamp(startedAt),
                    serverName,
                    sessionType,
                    trackName,
                    trackLayoutName,
                    completed,
                    resultSent,
                    drivers,
                    List.copyOf(laps),
                    List.copyOf(collisions)
            );
        }
    }

    /**
     * Per-car state keyed by carId; empty strings mean the value was never seen.
     */
    private static class MutableDriver {
        private final String carId;
        private String driverName = "";
        private String raceNumber = "";
        private String carName = "";
        private String steamId64 = "";
        private boolean connected;
        private int lapCounter;
        private int invalidLaps;

        private MutableDriver(String carId) {
            this.carId = carId;
        }

        /**
         * Without a name the first eight characters of carId are used, so "1a2b3c4d-..." becomes
         * "Fahrer 1a2b3c4d".
         */
        private String displayName() {
            if (driverName != null && !driverName.isBlank()) {
                return driverName;
            }

            String fallback = carId != null && carId.length() > 8 ? carId.substring(0, 8) : carId;
            return "Fahrer " + fallback;
        }
    }
}
