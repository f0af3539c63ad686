/*
 * Imports race result JSON files and per-server log files into the database as race sessions,
 * participants, driver profiles, aliases and events. importAllAnalysis handles the result files
 * from the active and archived directories first and then one log per server. Each file is SHA-256
 * hashed and skipped when a source record with that hash already exists; otherwise its rows are
 * written and a source record is stored through saveSource. Result files are turned into
 * participants by grouping laps and reading car standings, and their collisions become events. Log
 * files get join, leave, lap and collision events from parsed log sessions, then pit, penalty and
 * high-ping events from regex matches on raw lines, each placed in a session by start time.
 * Participants, profiles, aliases and events are looked up before they are created, so an import
 * that runs again updates rows and does not duplicate them.
 */
package de.fenlatix.ace.persistence.services;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.fenlatix.ace.persistence.AnalysisSourceFile;
import de.fenlatix.ace.persistence.DriverAlias;
import de.fenlatix.ace.persistence.DriverProfile;
import de.fenlatix.ace.persistence.DriverSessionEvent;
import de.fenlatix.ace.persistence.RaceSession;
import de.fenlatix.ace.persistence.SessionParticipant;
import de.fenlatix.ace.persistence.repository.AnalysisSourceFileRepository;
import de.fenlatix.ace.persistence.repository.DriverAliasRepository;
import de.fenlatix.ace.persistence.repository.DriverProfileRepository;
import de.fenlatix.ace.persistence.repository.DriverSessionEventRepository;
import de.fenlatix.ace.persistence.repository.RaceSessionRepository;
import de.fenlatix.ace.persistence.repository.SessionParticipantRepository;
import de.fenlatix.ace.services.AceServerLogAnalysisService;
import de.fenlatix.ace.services.AceServerProcessService;
import de.fenlatix.ace.services.DriverAliasClaimService;
import de.fenlatix.ace.services.DriverNameSanitizer;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring singleton service whose collaborators all come in through the constructor; it keeps no
 * mutable state between calls.
 */
@Service
public class AceResultAnalysisService {

    private static final Logger LOG = LoggerFactory.getLogger(AceResultAnalysisService.class);
    /**
     * Day.month.year with 24-hour time and seconds; used for the result file "timestamp" field and
     * as the first choice for log-session timestamps.
     */
    private static final DateTimeFormatter DISPLAY_TIMESTAMP = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");
    /**
     * Year-month-day with milliseconds; the format of the first bracketed field in each raw server
     * log line.
     */
    private static final DateTimeFormatter LOG_TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    /**
     * Splits a raw log line of the form "[timestamp] [category] [level] message"; readLogLines
     * drops every line that does not match.
     */
    private static final Pattern LOG_LINE_PATTERN = Pattern.compile("^\\[(?<timestamp>[^]]+)] \\[(?<category>[^]]+)] \\[(?<level>[^]]+)] (?<message>.*)$");
    /**
     * Searched anywhere in the message; the car id is the text in the second bracket pair, and the
     * rest of the line goes to pitMillis as the payload.
     */
    private static final Pattern PIT_PATTERN = Pattern.compile("\\[SERVER]\\[(?<carId>[^]]+)] Received pit_state:(?<payload>.*)");
    /**
     * Captures the first non-whitespace token after "Penalty Type", which is stored in the event's
     * damage field.
     */
    private static final Pattern PENALTY_PATTERN = Pattern.compile("Penalty Type (?<type>\\S+)");
    /**
     * Only the digits after "High client ping" are captured and stored as the event's numeric
     * value.
     */
    private static final Pattern HIGH_PING_PATTERN = Pattern.compile("High client ping (?<ping>\\d+)");

    private final AceServerProcessService serverProcessService;
    private final AceServerLogAnalysisService logAnalysisService;
    private final ObjectMapper objectMapper;
    private final AnalysisSourceFileRepository sourceFileRepository;
    private final RaceSessionRepository raceSessionRepository;
    private final DriverProfileRepository driverProfileRepository;
    private final DriverAliasRepository driverAliasRepository;
    private final SessionParticipantRepository participantRepository;
    private final DriverSessionEventRepository eventRepository;
    /**
     * Records driver names from result files that have no player id, so they can later be tied to
     * a profile.
     */
    private final DriverAliasClaimService aliasClaimService;

    public AceResultAnalysisService(AceServerProcessService serverProcessService,
            AceServerLogAnalysisService logAnalysisService,
            ObjectMapper objectMapper,
            AnalysisSourceFileRepository sourceFileRepository,
            RaceSessionRepository raceSessionRepository,
            DriverProfileRepository driverProfileRepository,
            DriverAliasRepository driverAliasRepository,
            SessionParticipantRepository participantRepository,
            DriverSessionEventRepository eventRepository,
            DriverAliasClaimService aliasClaimService) {
        this.serverProcessService = serverProcessService;
        this.logAnalysisService = logAnalysisService;
        this.objectMapper = objectMapper;
        this.sourceFileRepository = sourceFileRepository;
        this.raceSessionRepository = raceSessionRepository;
        this.driverProfileRepository = driverProfileRepository;
        this.driverAliasRepository = driverAliasRepository;
        this.participantRepository = participantRepository;
        this.eventRepository = eventRepository;
        this.aliasClaimService = aliasClaimService;
    }

    /**
     * Runs both imports in one transaction. Read errors are caught per file and only lower the
     * count, while unchecked exceptions from the repositories roll back everything written in the
     * run. The summary counts the files that were newly imported, not files skipped by their hash.
     */
    @Transactional
    public AnalysisImportSummary importAllAnalysis() {
        int resultFiles = importResultFiles();
        int logFiles = importLogFiles();
        return new AnalysisImportSummary(resultFiles, logFiles);
    }

    /**
     * Joins the active and archived result directories into one stream, drops zero-length files
     * and adds the 0 or 1 that each file import returns. The try-with-resources closes both
     * directory listings as well as the joined stream.
     */
    private int importResultFiles() {
        Path resultsDirectory = serverProcessService.getResultsDirectory();
        Path archivedResultsDirectory = serverProcessService.getArchivedResultsDirectory();
        try (Stream<Path> activeStream = resultFileStream(resultsDirectory);
                Stream<Path> archivedStream = resultFileStream(archivedResultsDirectory);
                Stream<Path> stream = Stream.concat(activeStream, archivedStream)) {
            return stream
                    .filter(this::hasContent)
                    .mapToInt(this::importResultFile)
                    .sum();
        } catch (IOException ex) {
            // The IOException may come from either listing, but the warning names only the active
            // directory.
            LOG.warn("ACEvo Analyse konnte das Results-Verzeichnis nicht lesen: {}", resultsDirectory, ex);
            return 0;
        }
    }

    /**
     * A missing directory yields an empty stream instead of an IOException. Only regular files
     * whose name ends with ".json" (case-sensitive) are kept.
     */
    private Stream<Path> resultFileStream(Path directory) throws IOException {
        if (!Files.isDirectory(directory)) {
            return Stream.empty();
        }
        return Files.list(directory)
                .filter(Files::isRegularFile)
                .filter(path -> path.getFileName().toString().endsWith(".json"));
    }

    /**
     * Returns 1 when the file was imported and 0 when it was skipped or could not be read.
     * Duplicates are checked by source type and hash, not by path, so identical content in the
     * active and archived directories is imported once. If JSON parsing fails, no source record is
     * written and the file is tried again on the next run.
     */
    private int importResultFile(Path path) {
        try {
            String hash = sha256(Files.readAllBytes(path));
            if (sourceFileRepository.existsBySourceTypeAndContentHash("RESULT", hash)) {
                return 0;
            }
            JsonNode root = objectMapper.readTree(path.toFile());
            // The session is looked up by bare file name, so changed content under a known name
            // reuses its session, and participant() then finds and updates the existing
            // participant rows.
            RaceSession session = raceSessionRepository.findByResultFileName(path.getFileName().toString())
                    .orElseGet(() -> createRaceSession(path.getFileName().toString(), root));
            ResultStats stats = importResultParticipants(session, root);
            importResultCollisions(session, root);
            // A result file always counts as one session in its source record.
            saveSource(path, "RESULT", session.getServerInstanceId(), hash, stats.driverCount(), 1, stats.eventCount());
            LOG.info("ACEvo Analyse: Result [{}] gelesen, Fahrer={}, Events={}", path.getFileName(), stats.driverCount(), stats.eventCount());
            return 1;
        } catch (IOException ex) {
            LOG.warn("ACEvo Analyse konnte Result nicht lesen: {}", path, ex);
            return 0;
        }
    }

    /**
     * Copies top-level header fields. Missing text fields become "" through text() and missing
     * numbers become null. Result sessions are always marked completed. The session is saved at
     * once so participants and events can refer to it.
     */
    private RaceSession createRaceSession(String fileName, JsonNode root) {
        RaceSession session = new RaceSession();
        session.setResultFileName(fileName);
        session.setServerName(text(root, "server_name"));
        session.setServerInstanceId(longValue(root, "acevo_server_instance_id"));
        session.setServerSetupId(longValue(root, "acevo_server_setup_id"));
        session.setSeasonGuid(compositeKey(root.path("season_guid")));
        session.setSessionName(text(root, "session_name"));
        session.setSessionType(text(root, "session_type"));
        session.setTrackName(text(root, "track_name"));
        session.setTrackLayoutName(text(root, "track_layout_name"));
        session.setCompleted(true);
        session.setImportedAt(LocalDateTime.now());
        return raceSessionRepository.save(session);
    }

    /**
     * Builds one accumulator per driver_key|car_key pair in lap order, attaches distance and
     * starting position from the car standings, and then writes one participant per pair. Example:
     * laps of 90000 and 92000 ms for one pair give lapCount 2, totalLapMs 182000, bestLapMs 90000
     * and an average of 91000.
     */
    private ResultStats importResultParticipants(RaceSession session, JsonNode root) {
        Map<String, DriverData> driversByKey = readDrivers(root.path("drivers"));
        Map<String, CarData> carsByKey = readCars(root.path("cars"));
        Map<String, MutableParticipantStats> statsByKey = new LinkedHashMap<>();

        for (JsonNode lapNode : root.path("laps")) {
            String driverKey = compositeKey(lapNode.path("driver_key"));
            String carKey = compositeKey(lapNode.path("car_key"));
            // The entry is created before the lap time is checked, so a pair whose laps all have a
            // time of zero or below still becomes a participant with zero laps.
            MutableParticipantStats stats = statsByKey.computeIfAbsent(driverKey + "|" + carKey, ignored -> new MutableParticipantStats(driverKey, carKey));
            int lapMs = lapNode.path("time").asInt(0);
            if (lapMs <= 0) {
                continue;
            }
            stats.lapCount++;
            // A lap with no "valid" field counts as valid.
            stats.validLapCount += lapNode.path("valid").asBoolean(true) ? 1 : 0;
            stats.totalLapMs += lapMs;
            stats.bestLapMs = stats.bestLapMs == null || lapMs < stats.bestLapMs ? lapMs : stats.bestLapMs;
        }

        // Each standing is matched by car key to the first accumulator with that car. When several
        // drivers share a car, only the first one gets total_km and starting_position, and a later
        // standing for the same car overwrites them.
        for (JsonNode standingNode : root.path("car_standings")) {
            String carKey = compositeKey(standingNode.path("car_id"));
            statsByKey.values().stream()
                    .filter(stats -> stats.carKey.equals(carKey))
                    .findFirst()
                    .ifPresent(stats -> {
                        // A missing or non-numeric total_km sets null instead of keeping an
                        // earlier value.
                        stats.totalKm = standingNode.path("total_km").isNumber() ? standingNode.path("total_km").asDouble() : null;
                        stats.startingPosition = intOrNull(standingNode.path("starting_position"));
                    });
        }

        // With no laps at all, participants are seeded by pairing the driver and car lists. The
        // reported driver count is the larger list size, and no events are reported.
        if (statsByKey.isEmpty()) {
            seedParticipantsWithoutLaps(session, driversByKey, carsByKey);
            return new ResultStats(Math.max(driversByKey.size(), carsByKey.size()), 0);
        }

        int events = 0;
        for (MutableParticipantStats stats : statsByKey.values()) {
            // A driver key missing from the drivers list gives an empty steam id and the name
            // "Unbekannt"; participant() then derives an "unknown-" id from that name and the car
            // key.
            DriverData driver = driversByKey.getOrDefault(stats.driverKey, DriverData.empty());
            CarData car = carsByKey.getOrDefault(stats.carKey, CarData.empty());
            // The lap's car key becomes the participant's car id, which is also the key used to
            // match collisions and standings.
            SessionParticipant participant = participant(session, driver.steamId(), driver.name(), stats.carKey);
            participant.setDriverProfile(driver.profile());
            participant.setCarName(car.name());
            participant.setRaceNumber(car.raceNumber());
            participant.setPerformanceIndicator(car.performanceIndicator());
            participant.setPerformanceClass(performanceClass(car.performanceIndicator()));
            participant.setBestLapMs(stats.bestLapMs);
            // Float division and then rounding: 182001 ms over 2 laps gives 91000.5, which rounds
            // to 91001.
            participant.setAverageLapMs(stats.lapCount <= 0 ? null : Math.round((float) stats.totalLapMs / stats.lapCount));
            participant.setLapCount(stats.lapCount);
            participant.setValidLapCount(stats.validLapCount);
            participant.setTotalKm(stats.totalKm);
            participant.setStartingPosition(stats.startingPosition);
            participantRepository.save(participant);
            // The file's event count is the number of laps with a positive time; this method
            // writes no lap events.
            events += stats.lapCount;
        }
        return new ResultStats(statsByKey.size(), events);
    }

    /**
     * Pairs drivers and cars by their position in JSON order, as kept by the LinkedHashMaps, and
     * pads the shorter list with empty records. Example: 3 drivers and 2 cars give a third
     * participant whose empty car id becomes "unknown-car" in participant(). No lap fields are
     * set.
     */
    private void seedParticipantsWithoutLaps(RaceSession session, Map<String, DriverData> driversByKey, Map<String, CarData> carsByKey) {
        List<DriverData> drivers = List.copyOf(driversByKey.values());
        List<CarData> cars = List.copyOf(carsByKey.values());
        int count = Math.max(drivers.size(), cars.size());
        for (int index = 0; index < count; index++) {
            DriverData driver = index < drivers.size() ? drivers.get(index) : DriverData.empty();
            CarData car = index < cars.size() ? cars.get(index) : CarData.empty();
            SessionParticipant participant = participant(session, driver.steamId(), driver.name(), car.carId());
            participant.setDriverProfile(driver.profile());
            participant.setCarName(car.name());
            participant.setRaceNumber(car.raceNumber());
            participant.setPerformanceIndicator(car.performanceIndicator());
            participant.setPerformanceClass(performanceClass(car.performanceIndicator()));
            participantRepository.save(participant);
        }
    }

    /**
     * Every collision of the file gets the same time, because per-collision times are not read
     * here. saveEvent drops an event whose type, time, car id and payload hash already exist. The
     * collision counter of the first participant whose normalized car id equals the "driver" field
     * is raised whether or not saveEvent skipped the event.
     */
    private void importResultCollisions(RaceSession session, JsonNode root) {
        // The file's display timestamp is used when it parses; otherwise the session's import time
        // is used.
        LocalDateTime baseTime = parseDisplayTimestamp(text(root, "timestamp")).orElse(session.getImportedAt());
        for (JsonNode collisionNode : root.path("collisions")) {
            String carId = text(collisionNode, "driver");
            String payload = collisionNode.toString();
            saveEvent(session, session.getServerInstanceId(), "COLLISION", baseTime, "", "",
                    carId, "", text(collisionNode, "target"), null, text(collisionNode, "damage"), payload);
            // Participants are reloaded for each collision, so a count saved in an earlier loop
            // pass is seen by later ones.
            participantRepository.findByRaceSession(session).stream()
                    .filter(participant -> sameCarId(participant.getCarId(), carId))
                    .findFirst()
                    .ifPresent(participant -> {
                        participant.setCollisionCount(participant.getCollisionCount() + 1);
                        participantRepository.save(participant);
                    });
        }
    }

    /**
     * Takes one log path per configured server id and adds the 0 or 1 that each log import
     * returns.
     */
    private int importLogFiles() {
        int imported = 0;
        for (Integer serverId : serverProcessService.getServerIds()) {
            imported += importLogFile(serverId, serverProcessService.getServerLogPath(serverId));
        }
        return imported;
    }

    /**
     * Unlike result files, logs are deduplicated by path and hash, so a log that has grown since
     * the last run is imported again in full, and the lookups and event checks stop duplicates.
     * The session structure comes from the log analysis service for the server id; the bytes read
     * here only serve the hash, and importRawLogEvents reads the file again.
     */
    private int importLogFile(int serverId, Path path) {
        if (!Files.isRegularFile(path)) {
            return 0;
        }
        try {
            byte[] bytes = Files.readAllBytes(path);
            String hash = sha256(bytes);
            if (sourceFileRepository.existsBySourcePathAndContentHash(path.toString(), hash)) {
                return 0;
            }
            List<AceServerLogAnalysisService.LogSession> sessions = logAnalysisService.readSessions(serverId);
            Map<String, RaceSession> raceSessionsByLogId = new HashMap<>();
            int drivers = 0;
            int events = 0;
            for (AceServerLogAnalysisService.LogSession logSession : sessions) {
                RaceSession raceSession = raceSessionForLog(serverId, logSession);
                raceSessionsByLogId.put(logSession.id(), raceSession);
                events += importLogSession(serverId, raceSession, logSession);
                // Drivers are counted per session, so a driver present in two sessions counts
                // twice.
                drivers += logSession.drivers().size();
            }
            events += importRawLogEvents(serverId, path, sessions, raceSessionsByLogId);
            saveSource(path, "LOG", (long) serverId, hash, drivers, sessions.size(), events);
            LOG.info("ACEvo Analyse: Log [{}] gelesen, Fahrer={}, Sessions={}, Events={}", path.getFileName(), drivers, sessions.size(), events);
            return 1;
        } catch (IOException ex) {
            LOG.warn("ACEvo Analyse konnte Log nicht lesen: {}", path, ex);
            return 0;
        }
    }

    /**
     * Gives each log session a made-up result file name so the same session is found again on
     * later imports. Example: id "log-7" becomes "logresult-7.json"; every "log-" in the id is
     * replaced. Setup id and season are not set for sessions created from logs.
     */
    private RaceSession raceSessionForLog(int serverId, AceServerLogAnalysisService.LogSession logSession) {
        String fileName = logSession.id().replace("log-", "logresult-") + ".json";
        return raceSessionRepository.findByResultFileName(fileName).orElseGet(() -> {
            RaceSession session = new RaceSession();
            session.setResultFileName(fileName);
            session.setServerName(logSession.serverName());
            session.setServerInstanceId((long) serverId);
            session.setSessionName(logSession.sessionType());
            session.setSessionType(logSession.sessionType());
            session.setTrackName(logSession.trackName());
            session.setTrackLayoutName(logSession.trackLayoutName());
            session.setCompleted(logSession.completed());
            session.setImportedAt(LocalDateTime.now());
            return raceSessionRepository.save(session);
        });
    }

    /**
     * Writes participants and join or leave events for the listed drivers, then adds lap
     * statistics and lap events, then collision events, and returns how many events it passed to
     * saveEvent.
     */
    private int importLogSession(int serverId, RaceSession raceSession, AceServerLogAnalysisService.LogSession logSession) {
        Map<String, SessionParticipant> participantsByDriverCar = new HashMap<>();
        int events = 0;
        // All join, leave and lap events of the session share this time. It is the session
        // timestamp in either known format, or the current time when neither parses.
        LocalDateTime sessionTime = parseAnyTimestamp(logSession.timestamp()).orElse(LocalDateTime.now());
        for (AceServerLogAnalysisService.LogDriver driver : logSession.drivers()) {
            DriverProfile profile = profile(driver.steamId64(), driver.driverName());
            // Log participants use "driverName|carName" as their car id, the same key that
            // participantsByDriverCar uses below.
            SessionParticipant participant = participant(raceSession, driver.steamId64(), driver.driverName(), driver.driverName() + "|" + driver.carName());
            participant.setDriverProfile(profile);
            participant.setRaceNumber(driver.raceNumber());
            participant.setCarName(driver.carName());
            participant.setConnected(driver.connected());
            // First-seen and last-seen are both overwritten with the session time on every import.
            participant.setFirstSeenAt(sessionTime);
            participant.setLastSeenAt(sessionTime);
            participantRepository.save(participant);
            participantsByDriverCar.put(driver.driverName() + "|" + driver.carName(), participant);
            // The payload is the record's toString, so deduplication in saveEvent depends on that
            // string staying the same between runs.
            saveEvent(raceSession, (long) serverId, driver.connected() ? "JOIN" : "LEAVE", sessionTime,
                    driver.steamId64(), driver.driverName(), participant.getCarId(), driver.carName(),
                    "", null, "", driver.toString());
            events++;
        }
        Set<String> lapStatsReset = new HashSet<>();
        for (AceServerLogAnalysisService.LogLap lap : logSession.laps()) {
            String key = lap.driverName() + "|" + lap.carName();
            // A lap from a driver missing in the driver list creates a participant with no steam
            // id, so participant() gives it an "unknown-" id. It is first saved below, after its
            // lap fields are set.
            SessionParticipant participant = participantsByDriverCar.computeIfAbsent(key,
                    ignored -> participant(raceSession, "", lap.driverName(), key));
            // The first lap for each key in this call clears the stored counters, so importing a
            // whole log again recomputes the statistics instead of adding to stored totals.
            if (lapStatsReset.add(key)) {
                participant.setLapCount(0);
                participant.setValidLapCount(0);
                participant.setBestLapMs(null);
                participant.setAverageLapMs(null);
            }
            participant.setLapCount(participant.getLapCount() + 1);
            participant.setValidLapCount(participant.getValidLapCount() + (lap.valid() ? 1 : 0));
            // Invalid laps also count toward the best lap.
            participant.setBestLapMs(participant.getBestLapMs() == null || lap.lapTimeMs() < participant.getBestLapMs() ? lap.lapTimeMs() : participant.getBestLapMs());
            // Running average over all laps so far; see average() for the arithmetic.
            participant.setAverageLapMs(average(participant.getAverageLapMs(), participant.getLapCount(), lap.lapTimeMs()));
            participantRepository.save(participant);
            // The steam id may be an "unknown-" placeholder; saveEvent links no profile for those
            // ids.
            saveEvent(raceSession, (long) serverId, "LAP", sessionTime,
                    participant.getSteamId64(), lap.driverName(), participant.getCarId(), lap.carName(),
                    "", lap.lapTimeMs(), "", lap.toString());
            events++;
        }
        // Collisions keep their own time when it parses. They carry no car id, so no participant
        // counter changes.
        for (AceServerLogAnalysisService.LogCollision collision : logSession.collisions()) {
            saveEvent(raceSession, (long) serverId, "COLLISION",
                    parseAnyTimestamp(collision.time()).orElse(sessionTime),
                    "", collision.driverName(), "", "", collision.target(),
                    null, collision.damage(), collision.toString());
            events++;
        }
        return events;
    }

    /**
     * Reads the raw log lines, gives each line the session whose window has started by then, and
     * turns pit, penalty and high-ping lines into events. A session timestamp that cannot be
     * parsed gets LocalDateTime.MIN as its start, so its window covers every line.
     */
    private int importRawLogEvents(int serverId, Path path, List<AceServerLogAnalysisService.LogSession> sessions, Map<String, RaceSession> raceSessionsByLogId) throws IOException {
        List<ParsedLogLine> lines = readLogLines(path);
        List<SessionWindow> windows = sessions.stream()
                .map(logSession -> new SessionWindow(parseAnyTimestamp(logSession.timestamp()).orElse(LocalDateTime.MIN), raceSessionsByLogId.get(logSession.id())))
                .toList();
        // Teilnehmer aus dem Log tragen "Fahrer|Auto" als carId; Pit-Zeilen nennen die carId des Servers.
        Map<String, String> participantCarIds = new HashMap<>();
        // When the same server car id appears in several sessions, the mapping from the last
        // session wins.
        sessions.forEach(logSession -> logSession.drivers().forEach(driver ->
                participantCarIds.put(driver.carId(), driver.driverName() + "|" + driver.carName())));
        int events = 0;
        for (ParsedLogLine line : lines) {
            // Lines before every window start get a null session; their events are still saved,
            // but incrementParticipant ignores them.
            RaceSession session = sessionFor(windows, line.timestamp()).orElse(null);
            Matcher pitMatcher = PIT_PATTERN.matcher(line.message());
            // The patterns are tried in the order pit, penalty, ping; the first match ends
            // handling for the line, so each line produces at most one event.
            if (pitMatcher.find()) {
                saveEvent(session, (long) serverId, "PIT", line.timestamp(), "", "",
                        pitMatcher.group("carId"), "", "", pitMillis(pitMatcher.group("payload")), "", line.message());
                events++;
                // A car id missing from the map is used as it stands, which matches participants
                // whose car id is the same after normalization.
                incrementParticipant(session, participantCarIds.getOrDefault(pitMatcher.group("carId"), pitMatcher.group("carId")), "PIT");
                continue;
            }
            Matcher penaltyMatcher = PENALTY_PATTERN.matcher(line.message());
            if (penaltyMatcher.find()) {
                saveEvent(session, (long) serverId, "PENALTY", line.timestamp(), "", "",
                        "", "", "", null, penaltyMatcher.group("type"), line.message());
                events++;
                continue;
            }
            Matcher pingMatcher = HIGH_PING_PATTERN.matcher(line.message());
            // A ping too large for an int becomes 0 through parseInt.
            if (pingMatcher.find()) {
                saveEvent(session, (long) serverId, "HIGH_PING", line.timestamp(), "", "",
                        "", "", "", parseInt(pingMatcher.group("ping")), "", line.message());
                events++;
            }
        }
        return events;
    }

    /**
     * Only the type "PIT" changes a counter; for other types the first matching participant is
     * saved unchanged. A null session does nothing.
     */
    private void incrementParticipant(RaceSession session, String carId, String type) {
        if (session == null) {
            return;
        }
        participantRepository.findByRaceSession(session).stream()
                .filter(participant -> sameCarId(participant.getCarId(), carId))
                .findFirst()
                .ifPresent(participant -> {
                    if ("PIT".equals(type)) {
                        participant.setPitCount(participant.getPitCount() + 1);
                    }
                    participantRepository.save(participant);
                });
    }

    /**
     * Finds the participant for a session, steam id and car id, or builds an unsaved one that the
     * caller must save. A blank steam id becomes "unknown-" plus 12 hex characters hashed from the
     * name and car id, so the same driver and car map to the same row on every run. A blank car id
     * becomes "unknown-car". The display name is set only when the row is created.
     */
    private SessionParticipant participant(RaceSession session, String steamId64, String driverName, String carId) {
        String safeSteamId = steamId64 == null || steamId64.isBlank() ? "unknown-" + stableKey(driverName, carId) : steamId64;
        String safeCarId = carId == null || carId.isBlank() ? "unknown-car" : carId;
        String safeDriverName = DriverNameSanitizer.safeDisplayName(safeSteamId, driverName);
        return participantRepository.findByRaceSessionAndSteamId64AndCarId(session, safeSteamId, safeCarId)
                .orElseGet(() -> {
                    SessionParticipant participant = new SessionParticipant();
                    participant.setRaceSession(session);
                    participant.setSteamId64(safeSteamId);
                    participant.setDriverName(safeDriverName);
                    participant.setCarId(safeCarId);
                    return participant;
                });
    }

    /**
     * Writes one event unless the time is null or an event with the same session, type, time, car
     * id and payload hash exists. The hash covers the full payload even when the stored text is
     * shortened.
     */
    private void saveEvent(RaceSession session, Long serverId, String type, LocalDateTime eventTime, String steamId64,
            String driverName, String carId, String carName, String target, Integer numericValue, String damage, String payload) {
        if (eventTime == null) {
            return;
        }
        String safePayload = payload == null ? "" : payload;
        String payloadHash = sha256(safePayload.getBytes(StandardCharsets.UTF_8));
        if (eventRepository.existsByRaceSessionAndEventTypeAndEventTimeAndCarIdAndPayloadHash(
                session, type, eventTime, carId == null ? "" : carId, payloadHash)) {
            return;
        }
        DriverSessionEvent event = new DriverSessionEvent();
        event.setRaceSession(session);
        event.setServerInstanceId(serverId);
        event.setEventType(type);
        event.setEventTime(eventTime);
        event.setSteamId64(steamId64);
        event.setDriverName(driverName);
        event.setCarId(carId == null ? "" : carId);
        event.setCarName(carName);
        event.setTarget(target);
        event.setNumericValue(numericValue);
        event.setDamage(damage);
        // Stored payloads are cut to 1900 characters; the hash still covers the full text.
        event.setPayload(safePayload.length() > 1900 ? safePayload.substring(0, 1900) : safePayload);
        event.setPayloadHash(payloadHash);
        // Linking a real steam id also creates or updates the driver's profile and alias through
        // profile().
        if (steamId64 != null && !steamId64.isBlank() && !steamId64.startsWith("unknown-")) {
            event.setDriverProfile(profile(steamId64, driverName));
        }
        eventRepository.save(event);
    }

    /**
     * Maps each driver's composite guid to its data, keeping JSON order; a repeated guid
     * overwrites the earlier entry. A driver without a player id gets no profile, and its name is
     * recorded as an unclaimed alias unless it is generic.
     */
    private Map<String, DriverData> readDrivers(JsonNode driversNode) {
        Map<String, DriverData> drivers = new LinkedHashMap<>();
        if (!driversNode.isArray()) {
            return drivers;
        }
        for (JsonNode driverNode : driversNode) {
            String steamId = text(driverNode, "player_id");
            String name = driverName(driverNode);
            DriverProfile profile = steamId.isBlank() ? null : profile(steamId, name);
            if (profile == null && !DriverNameSanitizer.isGenericDriverName(name)) {
                aliasClaimService.recordUnclaimedAlias(name, "ANALYSIS", LocalDateTime.now());
            }
            // Does nothing when no profile was found or created.
            updateProfileFromResult(profile, driverNode);
            drivers.put(compositeKey(driverNode.path("guid")), new DriverData(steamId, DriverNameSanitizer.safeDisplayName(steamId, name), profile));
        }
        return drivers;
    }

    /**
     * Maps each car's composite car_id to its model name, race number as text and performance
     * indicator, keeping JSON order.
     */
    private Map<String, CarData> readCars(JsonNode carsNode) {
        Map<String, CarData> cars = new LinkedHashMap<>();
        if (!carsNode.isArray()) {
            return cars;
        }
        for (JsonNode carNode : carsNode) {
            String carId = compositeKey(carNode.path("car_id"));
            cars.put(carId, new CarData(carId, text(carNode, "model_displayname"), text(carNode, "race_number"),
                    intOrNull(carNode.path("performance_indicator"))));
        }
        return cars;
    }

    /**
     * Finds a profile by steam id or creates a non-public one with a unique slug. Every call also
     * updates the alias for the given name, so lookups from events and participants also refresh
     * alias timestamps. A blank steam id returns null.
     */
    private DriverProfile profile(String steamId64, String driverName) {
        if (steamId64 == null || steamId64.isBlank()) {
            return null;
        }
        String safeDriverName = DriverNameSanitizer.safeDisplayName(steamId64, driverName);
        DriverProfile profile = driverProfileRepository.findBySteamId64(steamId64).orElseGet(() -> {
            DriverProfile created = new DriverProfile();
            created.setSteamId64(steamId64);
            created.setDisplayName(safeDriverName);
            created.setSlug(uniqueSlug(created.getDisplayName(), steamId64));
            created.setPublicProfile(false);
            return driverProfileRepository.save(created);
        });
        updateAlias(profile, driverName);
        return profile;
    }

    /**
     * Only fills profile fields that are empty, so values set earlier or by hand are never
     * overwritten. A year of birth is accepted only strictly between 1900 and 2200, and the
     * profile is saved only if something changed.
     */
    private void updateProfileFromResult(DriverProfile profile, JsonNode driverNode) {
        if (profile == null || driverNode == null || driverNode.isMissingNode()) {
            return;
        }
        boolean changed = false;
        if (isBlank(profile.getFirstName()) && !text(driverNode, "first_name").isBlank()) {
            profile.setFirstName(text(driverNode, "first_name"));
            changed = true;
        }
        if (isBlank(profile.getLastName()) && !text(driverNode, "last_name").isBlank()) {
            profile.setLastName(text(driverNode, "last_name"));
            changed = true;
        }
        if (isBlank(profile.getNickname()) && !text(driverNode, "nickname").isBlank()) {
            profile.setNickname(text(driverNode, "nickname"));
            changed = true;
        }
        if (isBlank(profile.getNation()) && !text(driverNode, "nation").isBlank()) {
            profile.setNation(text(driverNode, "nation"));
            changed = true;
        }
        if (profile.getYearOfBirth() == null) {
            Integer yearOfBirth = intOrNull(driverNode.path("year_of_birth"));
            if (yearOfBirth != null && yearOfBirth > 1900 && yearOfBirth < 2200) {
                profile.setYearOfBirth(yearOfBirth);
                changed = true;
            }
        }
        if (changed) {
            driverProfileRepository.save(profile);
        }
    }

    /**
     * Aliases are matched on the exact name string per profile. First-seen is set only when the
     * alias is created, and last-seen is set on every call. Blank or generic names are ignored.
     */
    private void updateAlias(DriverProfile profile, String driverName) {
        if (profile == null || driverName == null || driverName.isBlank() || DriverNameSanitizer.isGenericDriverName(driverName)) {
            return;
        }
        LocalDateTime now = LocalDateTime.now();
        DriverAlias alias = driverAliasRepository.findByDriverProfileAndDriverName(profile, driverName).orElseGet(() -> {
            DriverAlias created = new DriverAlias();
            created.setDriverProfile(profile);
            created.setDriverName(driverName);
            created.setFirstSeenAt(now);
            return created;
        });
        alias.setLastSeenAt(now);
        driverAliasRepository.save(alias);
    }

    /**
     * Inserts or updates the source record by path and hash. Size and modification time are read
     * from disk now, so a file that is gone at this point throws, and the caller logs it and
     * returns 0 while rows already written stay in the transaction.
     */
    private void saveSource(Path path, String type, Long serverId, String hash, int drivers, int sessions, int events) throws IOException {
        AnalysisSourceFile source = sourceFileRepository.findBySourcePathAndContentHash(path.toString(), hash).orElseGet(AnalysisSourceFile::new);
        source.setSourcePath(path.toString());
        source.setSourceType(type);
        source.setServerInstanceId(serverId);
        source.setSizeBytes(Files.size(path));
        source.setLastModifiedAt(LocalDateTime.ofInstant(Files.getLastModifiedTime(path).toInstant(), ZoneId.systemDefault()));
        source.setContentHash(hash);
        source.setParsedAt(LocalDateTime.now());
        source.setDriverCount(drivers);
        source.setSessionCount(sessions);
        source.setEventCount(events);
        sourceFileRepository.save(source);
    }

    /**
     * Uses the platform default charset on Windows and UTF-8 elsewhere, and removes NUL characters
     * before splitting lines. Lines that do not match the log line pattern are dropped, and
     * unparsable timestamps become LocalDateTime.MIN.
     */
    private List<ParsedLogLine> readLogLines(Path path) throws IOException {
        Charset charset = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")
                ? Charset.defaultCharset()
                : StandardCharsets.UTF_8;
        return new String(Files.readAllBytes(path), charset).replace("\0", "").lines()
                .map(LOG_LINE_PATTERN::matcher)
                .filter(Matcher::find)
                .map(matcher -> new ParsedLogLine(parseLogTimestamp(matcher.group("timestamp")), matcher.group("message")))
                .toList();
    }

    /**
     * Returns the last window in list order whose start is not after the timestamp, which is the
     * latest-started session when windows are in chronological order. Example: windows starting at
     * 10:00 and 11:00 give the first for 10:30, the second for 11:15 and none for 09:00.
     */
    private Optional<RaceSession> sessionFor(List<SessionWindow> windows, LocalDateTime timestamp) {
        RaceSession current = null;
        for (SessionWindow window : windows) {
            if (!timestamp.isBefore(window.startedAt())) {
                current = window.session();
            }
        }
        return Optional.ofNullable(current);
    }

    private Optional<LocalDateTime> parseAnyTimestamp(String timestamp) {
        // The display format is tried first and the log format only when that fails.
        return parseDisplayTimestamp(timestamp).or(() -> parseLogTimestampOptional(timestamp));
    }

    /**
     * A null input is caught like a parse failure and gives an empty result.
     */
    private Optional<LocalDateTime> parseDisplayTimestamp(String timestamp) {
        try {
            return Optional.of(LocalDateTime.parse(timestamp, DISPLAY_TIMESTAMP));
        } catch (DateTimeParseException | NullPointerException ex) {
            return Optional.empty();
        }
    }

    private Optional<LocalDateTime> parseLogTimestampOptional(String timestamp) {
        try {
            return Optional.of(LocalDateTime.parse(timestamp, LOG_TIMESTAMP));
        } catch (DateTimeParseException | NullPointerException ex) {
            return Optional.empty();
        }
    }

    private LocalDateTime parseLogTimestamp(String timestamp) {
        // The MIN fallback puts such lines before every real window start, so they only fall into
        // windows whose own start also failed to parse.
        return parseLogTimestampOptional(timestamp).orElse(LocalDateTime.MIN);
    }

    /**
     * Converts the file's modification time to local date and time in the system time zone.
     */
    private LocalDateTime modifiedTime(Path path) throws IOException {
        Instant instant = Files.getLastModifiedTime(path).toInstant();
        return LocalDateTime.ofInstant(instant, ZoneId.systemDefault());
    }

    /**
     * A file whose size cannot be read is treated as empty and skipped.
     */
    private boolean hasContent(Path path) {
        try {
            return Files.size(path) > 0;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Joins first and last name, trimmed, so a lone first or last name works; the nickname is used
     * only when both are blank.
     */
    private String driverName(JsonNode driverNode) {
        String firstName = text(driverNode, "first_name");
        String lastName = text(driverNode, "last_name");
        String name = (firstName + " " + lastName).trim();
        return name.isBlank() ? text(driverNode, "nickname") : name;
    }

    /**
     * Missing or null fields give "" instead of null, and surrounding whitespace is removed.
     */
    private String text(JsonNode node, String fieldName) {
        return node.path(fieldName).asText("").trim();
    }

    private boolean isBlank(String text) {
        return text == null || text.trim().isBlank();
    }

    /**
     * Accepts JSON numbers and numeric strings; blank, missing or non-numeric values give null.
     */
    private Long longValue(JsonNode node, String fieldName) {
        JsonNode value = node.path(fieldName);
        if (value.isNumber()) {
            return value.asLong();
        }
        try {
            return value.asText("").isBlank() ? null : Long.parseLong(value.asText());
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * Same rules as longValue for int values: blank, missing or unparsable values give null.
     */
    private Integer intOrNull(JsonNode value) {
        if (value.isNumber()) {
            return value.asInt();
        }
        try {
            return value.asText("").isBlank() ? null : Integer.parseInt(value.asText());
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * Any unparsable value, including digits too large for an int, gives 0.
     */
    private int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /**
     * Reads the first "total_pit_time_ms:" value from the pit payload, allowing whitespace after
     * the colon; without it the result is null.
     */
    private Integer pitMillis(String payload) {
        Matcher matcher = Pattern.compile("total_pit_time_ms:\\s*(\\d+)").matcher(payload == null ? "" : payload);
        return matcher.find() ? parseInt(matcher.group(1)) : null;
    }

    /**
     * Object keys become the text of fields "a" and "b" joined by a colon, for example
     * {"a":1,"b":2} gives "1:2"; scalar nodes give their text, and missing nodes give "".
     */
    private String compositeKey(JsonNode node) {
        if (!node.isObject()) {
            return node.asText("");
        }
        return node.path("a").asText("") + ":" + node.path("b").asText("");
    }

    /**
     * Bands of two: 16 and above is S, 14–15 A, 12–13 B, 10–11 C, 8–9 D, and anything lower,
     * including negatives, E. No indicator gives "".
     */
    private String performanceClass(Integer performanceIndicator) {
        if (performanceIndicator == null) {
            return "";
        }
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

    /**
     * Compares car ids without hyphens and surrounding spaces, so "12-34" equals "1234"; null
     * counts as "".
     */
    private boolean sameCarId(String left, String right) {
        return normalizeCarId(left).equals(normalizeCarId(right));
    }

    private String normalizeCarId(String carId) {
        return carId == null ? "" : carId.replace("-", "").trim();
    }

    /**
     * Rebuilds the sum from the rounded previous average and divides by the new count. Example:
     * average 91000 over 2 laps plus 94000 gives (182000 + 94000) / 3 = 92000. Rounding at each
     * step can drift slightly from an exact mean.
     */
    private int average(Integer previousAverage, int newCount, int newValue) {
        if (newCount <= 1 || previousAverage == null) {
            return newValue;
        }
        return Math.round(((previousAverage * (newCount - 1f)) + newValue) / newCount);
    }

    /**
     * First 12 hex characters of the SHA-256 of "name|carId", with null parts as "", so the key is
     * the same on every run.
     */
    private String stableKey(String driverName, String carId) {
        return sha256(((driverName == null ? "" : driverName) + "|" + (carId == null ? "" : carId)).getBytes(StandardCharsets.UTF_8)).substring(0, 12);
    }

    /**
     * Returns 64 lowercase hex characters. SHA-256 is required on every Java platform, so the
     * exception branch only turns the checked exception into an unchecked one.
     */
    private String sha256(byte[] bytes) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(bytes);
            StringBuilder builder = new StringBuilder();
            for (byte value : hash) {
                builder.append(String.format("%02x", value));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException("SHA-256 nicht verfuegbar", ex);
        }
    }

    /**
     * Falls back to "fahrer-" plus the last six characters of the steam id when the name gives an
     * empty slug, then appends -2, -3 and so on until no saved profile uses the candidate.
     */
    private String uniqueSlug(String displayName, String steamId64) {
        String baseSlug = slug(displayName);
        if (baseSlug.isBlank()) {
            baseSlug = "fahrer-" + steamId64.substring(Math.max(0, steamId64.length() - 6));
        }
        String candidate = baseSlug;
        int index = 2;
        while (driverProfileRepository.existsBySlug(candidate)) {
            candidate = baseSlug + "-" + index;
            index++;
        }
        return candidate;
    }

    /**
     * Removes accents by decomposing and dropping combining marks, lowercases, turns each run of
     * other characters into one hyphen and trims edge hyphens. Example: "Über Fahrer!" gives
     * "uber-fahrer".
     */
    private String slug(String value) {
        return Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", "-")
                .replaceAll("(^-|-$)", "");
    }

    /**
     * Numbers of result files and log files imported in this run; skipped files are not counted.
     */
    public record AnalysisImportSummary(int resultFiles, int logFiles) {
    }

    /**
     * Per driver-and-car accumulator for result-file laps, later joined with standings data before
     * it is written to a participant.
     */
    private static class MutableParticipantStats {

        private final String driverKey;
        private final String carKey;
        private int lapCount;
        private int validLapCount;
        private int totalLapMs;
        /**
         * Null until the first lap with a positive time.
         */
        private Integer bestLapMs;
        private Double totalKm;
        private Integer startingPosition;

        private MutableParticipantStats(String driverKey, String carKey) {
            this.driverKey = driverKey;
            this.carKey = carKey;
        }
    }

    /**
     * Driver entry from a result file; the empty entry uses the display name "Unbekannt" and no
     * profile.
     */
    private record DriverData(String steamId, String name, DriverProfile profile) {

        private static DriverData empty() {
            return new DriverData("", "Unbekannt", null);
        }
    }

    /**
     * Car entry from a result file; the empty entry has blank strings and no performance
     * indicator, which gives an empty performance class.
     */
    private record CarData(String carId, String name, String raceNumber, Integer performanceIndicator) {

        private static CarData empty() {
            return new CarData("", "", "", null);
        }
    }

    /**
     * Log line reduced to its timestamp, MIN when unparsable, and the message text.
     */
    private record ParsedLogLine(LocalDateTime timestamp, String message) {
    }

    /**
     * Start time of a log session and the race session that raw log lines from then on belong to.
     */
    private record SessionWindow(LocalDateTime startedAt, RaceSession session) {
    }

    /**
     * Counts written to the source record of a result file.
     */
    private record ResultStats(int driverCount, int eventCount) {
    }
}
