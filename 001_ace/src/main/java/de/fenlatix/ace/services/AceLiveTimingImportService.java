/*
 * Tails the log of each enabled server on one daemon scheduler thread and turns its new lines into
 * a RUNNING race session with participants, laps and live events, then starts the result-file
 * import and aborts live sessions that have stopped receiving lines. For each server, a stored
 * LogImportCursor keeps the byte offset, the log path and the current session key. An in-memory
 * LogState in the states map keeps per-car identities, pending split times and the session being
 * written, and can be rebuilt from the cursor. Each server's log runs in its own transaction.
 * LineEvents stores every event of a line only once, keyed by a hash of the line, and participants
 * and laps change only when such an event is newly stored.
 */
package de.fenlatix.ace.services;

import static de.fenlatix.ace.services.AceServerLogAnalysisService.CAR_DRIVER_PATTERN;
import static de.fenlatix.ace.services.AceServerLogAnalysisService.COLLISION_PATTERN;
import static de.fenlatix.ace.services.AceServerLogAnalysisService.CONNECTED_PATTERN;
import static de.fenlatix.ace.services.AceServerLogAnalysisService.DISCONNECTED_PATTERN;
import static de.fenlatix.ace.services.AceServerLogAnalysisService.LAP_ERROR_PATTERN;
import static de.fenlatix.ace.services.AceServerLogAnalysisService.LOG_LINE_PATTERN;
import static de.fenlatix.ace.services.AceServerLogAnalysisService.LOG_TIMESTAMP;
import static de.fenlatix.ace.services.AceServerLogAnalysisService.NEW_LAP_PATTERN;
import static de.fenlatix.ace.services.AceServerLogAnalysisService.SESSION_CREATED_PATTERN;
import static de.fenlatix.ace.services.AceServerLogAnalysisService.SPLIT_PATTERN;
import static de.fenlatix.ace.services.AceServerLogAnalysisService.START_SERVER_PATTERN;

import de.fenlatix.ace.persistence.AceServerInstance;
import de.fenlatix.ace.persistence.DriverLap;
import de.fenlatix.ace.persistence.DriverProfile;
import de.fenlatix.ace.persistence.LiveEvent;
import de.fenlatix.ace.persistence.LogImportCursor;
import de.fenlatix.ace.persistence.RaceSession;
import de.fenlatix.ace.persistence.SessionParticipant;
import de.fenlatix.ace.persistence.repository.DriverLapRepository;
import de.fenlatix.ace.persistence.repository.DriverProfileRepository;
import de.fenlatix.ace.persistence.repository.LiveEventRepository;
import de.fenlatix.ace.persistence.repository.LogImportCursorRepository;
import de.fenlatix.ace.persistence.repository.RaceSessionRepository;
import de.fenlatix.ace.persistence.repository.SessionParticipantRepository;
import de.fenlatix.ace.persistence.services.AceResultImportService;
import de.fenlatix.ace.persistence.services.AceServerInstanceService;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.persistence.EntityManager;
import jakarta.persistence.LockModeType;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Schreibt die Live-Session der Dashboards: liest den neuen Teil jedes Server-Logs, legt daraus die laufende
 * Session (Status RUNNING) mit Teilnehmern, Live-Runden und Live-Ereignissen an, die AceLiveTimingQueryService
 * anzeigt, importiert danach Result-Dateien aus dem Results-Verzeichnis und beendet Live-Sessions, die keine
 * Zeilen mehr bekommen.
 */
@Service
public class AceLiveTimingImportService {

    private static final Logger LOG = LoggerFactory.getLogger(AceLiveTimingImportService.class);
    /**
     * Millisecond precision in the session key means two sessions created on the same server in
     * different milliseconds get different keys.
     */
    private static final DateTimeFormatter SESSION_KEY_TIMESTAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");
    /**
     * One read takes at most 8 MiB. A larger backlog is read over later runs, or in a loop during
     * the first read of a log.
     */
    private static final int MAX_READ_BYTES = 8 * 1024 * 1024;
    /**
     * New live sessions get this status, and writable hands back a session only while it still has
     * it.
     */
    private static final String RUNNING = "RUNNING";
    /**
     * Marks live sessions and laps as coming from the log. It is also part of the duplicate-lap
     * check in saveLap.
     */
    private static final String LOG_SOURCE = "LOG";

    // dieselben Muster wie in AceResultAnalysisService
    private static final Pattern PIT_PATTERN = Pattern.compile("\\[SERVER]\\[(?<carId>[^]]+)] Received pit_state:(?<payload>.*)");
    /**
     * Only the penalty type is taken from the line. The event gets no identity, because the
     * pattern captures no car.
     */
    private static final Pattern PENALTY_PATTERN = Pattern.compile("Penalty Type (?<type>\\S+)");
    /**
     * The captured ping is stored as the event's numeric value, with no car attached.
     */
    private static final Pattern HIGH_PING_PATTERN = Pattern.compile("High client ping (?<ping>\\d+)");

    private final AceServerProcessService processService;
    private final AceServerInstanceService instanceService;
    private final AceResultImportService resultImportService;
    private final RaceSessionRepository raceSessionRepository;
    private final SessionParticipantRepository participantRepository;
    private final DriverLapRepository driverLapRepository;
    private final LiveEventRepository liveEventRepository;
    private final LogImportCursorRepository cursorRepository;
    private final DriverProfileRepository driverProfileRepository;
    private final TransactionTemplate transactionTemplate;
    private final EntityManager entityManager;
    /**
     * When this is false, start returns early and nothing is scheduled.
     */
    private final boolean enabled;
    private final long intervalSeconds;
    private final long staleSessionMinutes;
    /**
     * One LogState per server id, kept between runs. An entry is replaced on bootstrap and removed
     * after a failed import, so the next run rebuilds it from the cursor.
     */
    private final Map<Integer, LogState> states = new ConcurrentHashMap<>();
    /**
     * With a single thread and a fixed delay, two runs never overlap. The daemon flag keeps this
     * thread from holding the JVM open at shutdown.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "acevo-live-timing-import");
        thread.setDaemon(true);
        return thread;
    });

    public AceLiveTimingImportService(AceServerProcessService processService,
                                      AceServerInstanceService instanceService,
                                      AceResultImportService resultImportService,
                                      RaceSessionRepository raceSessionRepository,
                                      SessionParticipantRepository participantRepository,
                                      DriverLapRepository driverLapRepository,
                                      LiveEventRepository liveEventRepository,
                                      LogImportCursorRepository cursorRepository,
                                      DriverProfileRepository driverProfileRepository,
                                      TransactionTemplate transactionTemplate,
                                      EntityManager entityManager,
                                      @Value("${acevo.live-timing.import.enabled:true}") boolean enabled,
                                      @Value("${acevo.live-timing.import.interval-seconds:5}") long intervalSeconds,
                                      @Value("${acevo.live-timing.import.stale-session-minutes:5}") long staleSessionMinutes) {
        this.processService = processService;
        this.instanceService = instanceService;
        this.resultImportService = resultImportService;
        this.raceSessionRepository = raceSessionRepository;
        this.participantRepository = participantRepository;
        this.driverLapRepository = driverLapRepository;
        this.liveEventRepository = liveEventRepository;
        this.cursorRepository = cursorRepository;
        this.driverProfileRepository = driverProfileRepository;
        this.transactionTemplate = transactionTemplate;
        this.entityManager = entityManager;
        this.enabled = enabled;
        // scheduleWithFixedDelay rejects a delay that is not positive, so values of 0 or less
        // become 1 second.
        this.intervalSeconds = Math.max(1, intervalSeconds);
        // A negative setting becomes 0. Then every RUNNING session whose last event lies before
        // the current moment is a candidate for aborting.
        this.staleSessionMinutes = Math.max(0, staleSessionMinutes);
    }

    @PostConstruct
    public void start() {
        if (!enabled) {
            LOG.info("ACEvo Live-Timing-Import ist per Konfiguration deaktiviert.");
            return;
        }
        // Erst nach 10 s: der erste Lauf des Live-Dashboard-Caches legt die Standardinstanzen an.
        executor.scheduleWithFixedDelay(this::runSafely, 10, intervalSeconds, TimeUnit.SECONDS);
    }

    @PreDestroy
    public void stop() {
        // shutdownNow also interrupts a run that is in progress, so an import can stop part-way
        // through.
        executor.shutdownNow();
    }

    /**
     * An exception that escapes a task run by a ScheduledExecutorService cancels all later runs of
     * that task. Catching it here keeps the import repeating.
     */
    private void runSafely() {
        try {
            runOnce();
        } catch (RuntimeException ex) {
            LOG.warn("ACEvo Live-Timing-Import fehlgeschlagen", ex);
        }
    }

    // Reihenfolge: erst die Logs, dann die Result-Dateien (sie finden so ihre laufende Session), dann der Abschluss alter Sessions.
    private void runOnce() {
        // Each server gets its own transaction. A failure rolls back only that server's rows and
        // its cursor, and the other servers are still imported.
        for (AceServerInstance instance : instanceService.findEnabledInstances()) {
            int serverId = instance.getId().intValue();
            try {
                transactionTemplate.executeWithoutResult(status -> importLog(serverId));
            } catch (RuntimeException ex) {
                // The in-memory state may hold changes that were just rolled back. Dropping it
                // makes the next run restore the state from the committed cursor.
                states.remove(serverId);
                LOG.warn("ACEvo Server-Log [{}] konnte nicht in die Live-Session übernommen werden", serverId, ex);
            }
        }
        resultImportService.importAllResults();
        // The status changes in abortStaleSessions are made on entities loaded inside this
        // transaction, so they are written at commit without an explicit save.
        transactionTemplate.executeWithoutResult(status -> abortStaleSessions());
    }

    private void importLog(int serverId) {
        // The log path comes from the process service. If the path is not a regular file, fileSize
        // reports 0 and no lines are read.
        Path logPath = processService.getServerLogPath(serverId);
        LogImportCursor cursor = cursorRepository.findByServerInstanceId((long) serverId).orElseGet(LogImportCursor::new);
        // Ohne Cursor (oder mit anderem Log) beginnt das Lesen am Dateianfang; geschrieben wird dann nur die noch offene Session.
        boolean bootstrap = !logPath.toString().equals(cursor.getLogPath());
        long size = fileSize(logPath);
        // If the file is now smaller than the stored position, reading starts over from the
        // beginning. Example: a stored position of 5000 with a file of 1200 bytes gives a start of
        // 0.
        long start = bootstrap || size < cursor.getLastReadPosition() ? 0 : cursor.getLastReadPosition();
        List<String> lines = new ArrayList<>();
        // end advances only up to the last complete line. A partly written trailing line is read
        // again on the next run.
        long end = start + readLines(logPath, start, size, lines);
        // Beim ersten Lesen wird das ganze Log gelesen, damit die offene Session über alle Zeilen bestimmt wird.
        for (long read = end - start; bootstrap && read > 0 && end < size; end += read) {
            read = readLines(logPath, end, size, lines);
        }
        // On bootstrap the state is built fresh from the lines. Otherwise the in-memory state is
        // used, or it is restored from the cursor when the map has none.
        LogState state = bootstrap ? new LogState(serverId) : states.computeIfAbsent(serverId, id -> restoreState(id, cursor));
        // Needed for the bootstrap case, where the fresh state replaces any older entry for this
        // server.
        states.put(serverId, state);

        // Without bootstrap every line may write. If the server is not running, openSessionLine
        // returns the line count, so the lines only rebuild the state and nothing is written.
        int writeFrom = bootstrap ? openSessionLine(lines, processService.isRunning(serverId)) : 0;
        // The lock is taken only when there are new lines. If the session is no longer RUNNING,
        // state.session stays null and LineEvents.save refuses every event.
        if (!lines.isEmpty() && state.sessionKey != null) {
            state.session = raceSessionRepository.findBySessionKey(state.sessionKey).map(this::writable).orElse(null);
        }
        for (int index = 0; index < lines.size(); index++) {
            readLine(state, lines.get(index), index >= writeFrom);
        }
        // The entity is cleared so it is not carried across transactions. The next run fetches it
        // again and locks it again.
        state.session = null;

        cursor.setServerInstanceId((long) serverId);
        cursor.setLogPath(logPath.toString());
        cursor.setLastReadPosition(end);
        cursor.setLastFileSize(size);
        cursor.setLastModifiedAt(lastModified(logPath));
        cursor.setLastImportAt(LocalDateTime.now());
        // restoreState reads this key after a restart, and abortStaleSessions reads it to spare
        // the current session of a running server.
        cursor.setCurrentSessionKey(state.sessionKey);
        cursorRepository.save(cursor);
    }

    // Index der letzten "created"-Zeile ohne folgendes Session-Ende; ältere Sessions sind schon erledigt.
    private int openSessionLine(List<String> lines, boolean serverRunning) {
        // Example: lines with a server start at 0, created at 3, Result sent at 10 and created at
        // 12 give 12. If no created line follows the last session end, the result is the line
        // count.
        int open = lines.size();
        for (int index = 0; serverRunning && index < lines.size(); index++) {
            String message = message(lines.get(index));
            if (SESSION_CREATED_PATTERN.matcher(message).find()) {
                open = index;
            } else if (START_SERVER_PATTERN.matcher(message).find() || message.contains("Result sent successful")
                    || message.contains("OnExitGamemode") || message.contains("Restart Season")) {
                open = lines.size();
            }
        }
        return open;
    }

    private void readLine(LogState state, String line, boolean open) {
        Matcher parts = LOG_LINE_PATTERN.matcher(line);
        // Lines without a parsable timestamp are skipped completely, so they change neither the
        // state nor the database.
        LocalDateTime time = parts.find() ? parseTime(parts.group("timestamp")) : null;
        if (time == null) {
            return;
        }
        String message = parts.group("message");
        // The hash covers the server id and the whole raw line, timestamp included. Re-reading a
        // line yields the same hash, while the same message at another time yields a different
        // one.
        LineEvents events = new LineEvents(state, time, message, hash(state.serverId + "|" + line));
        Matcher matcher;
        // A server start ends the current session and replaces the banner fields. Cars and pending
        // splits from the previous run are forgotten.
        if ((matcher = START_SERVER_PATTERN.matcher(message)).find()) {
            endSession(state, time);
            state.serverName = matcher.group("server").trim();
            state.trackName = matcher.group("track").trim();
            state.trackLayoutName = matcher.group("layout").trim();
            state.identities.clear();
            state.splits.clear();
        } else if ((matcher = SESSION_CREATED_PATTERN.matcher(message)).find()) {
            // The previous session always ends. A new one starts only when the line is open, which
            // outside bootstrap is every line; otherwise sessionKey stays null and later events
            // are not stored.
            endSession(state, time);
            state.splits.clear();
            if (open) {
                startSession(state, time, matcher.group("type"), events);
            }
        } else if (message.contains("Result sent successful")) {
            // Erst nach dem angenommenen POST geloggt: ist die Session noch RUNNING, steht ihr Result schon in einer anderen.
            if (state.session != null) {
                // The session is removed together with its events, laps and participants.
                // state.sessionKey stays set.
                deleteSession(state.session);
                state.session = null;
            }
        } else if (message.contains("OnExitGamemode") || message.contains("Restart Season")) {
            // The event is stored before endSession, because endSession clears state.session and
            // save needs it.
            events.save(message.contains("OnExitGamemode") ? "SESSION_EXIT" : "RESTART_SEASON", null, null, null);
            endSession(state, time);
        } else if ((matcher = CONNECTED_PATTERN.matcher(message)).find()) {
            // The identity is updated even when the event is a duplicate, so a re-read keeps the
            // in-memory state current.
            Identity identity = state.identity(matcher.group("carId"));
            identity.steamId64 = matcher.group("steamId");
            // Every "ks_" is removed and underscores become spaces. Example: "ks_porsche_911"
            // becomes "porsche 911".
            identity.carName = matcher.group("car").replace("ks_", "").replace("_", " ").trim();
            identity.connected = true;
            if (events.save("CONNECTED", identity, null, null)) {
                seen(participant(state, identity, time), time).setConnected(true);
            }
        } else if ((matcher = CAR_DRIVER_PATTERN.matcher(message)).find()) {
            Identity identity = state.identity(matcher.group("carId"));
            identity.driverName = matcher.group("driver").trim();
            identity.raceNumber = matcher.group("number");
            identity.steamId64 = matcher.group("steamId");
            identity.connected = true;
            if (events.save("DRIVER", identity, null, null)) {
                seen(participant(state, identity, time), time).setConnected(true);
            }
        } else if ((matcher = SPLIT_PATTERN.matcher(message)).find()) {
            // Splits are collected without a car and are handed to the next lap by takeSectors.
            state.addSplit(Integer.parseInt(matcher.group("split")), Integer.parseInt(matcher.group("time")));
        } else if ((matcher = NEW_LAP_PATTERN.matcher(message)).find()) {
            Identity identity = state.identity(matcher.group("carId"));
            identity.connected = true;
            String lap = matcher.group("lap");
            // Assumes the mm:ss.SSS layout. Example: "01:23.456" gives 1·60000 + 23·1000 + 456 =
            // 83456 ms.
            int lapMillis = Integer.parseInt(lap.substring(0, 2)) * 60_000 + Integer.parseInt(lap.substring(3, 5)) * 1_000
                    + Integer.parseInt(lap.substring(6, 9));
            // The sectors are taken before the duplicate check, so a re-read lap still uses up its
            // splits and the queue stays in step.
            int[] sectors = state.takeSectors();
            if (events.save("LAP", identity, lapMillis, null)) {
                saveLap(state, identity, time, lapMillis, sectors);
            }
        } else if ((matcher = LAP_ERROR_PATTERN.matcher(message)).find()) {
            // An invalid lap is only recorded as an event, with no lap row and no participant
            // change.
            events.save("INVALID_LAP", state.identity(matcher.group("carId")), null, null);
        } else if ((matcher = DISCONNECTED_PATTERN.matcher(message)).find()) {
            Identity identity = state.identity(matcher.group("carId"));
            identity.connected = false;
            if (events.save("DISCONNECTED", identity, null, null)) {
                SessionParticipant participant = seen(participant(state, identity, time), time);
                participant.setConnected(false);
                // Counts only newly stored disconnect events, so re-reading the log does not
                // inflate the count.
                participant.setDisconnectCount(participant.getDisconnectCount() + 1);
            }
        } else if ((matcher = COLLISION_PATTERN.matcher(message)).find()) {
            Identity identity = state.identity(matcher.group("carId"));
            if (events.save("COLLISION", identity, null, "Collision with " + matcher.group("target").trim())) {
                // Unlike the other car events, a collision does not update the participant's
                // last-seen time.
                SessionParticipant participant = participant(state, identity, time);
                participant.setCollisionCount(participant.getCollisionCount() + 1);
            }
        } else if ((matcher = PIT_PATTERN.matcher(message)).find()) {
            Identity identity = state.identity(matcher.group("carId"));
            if (events.save("PIT", identity, null, null)) {
                SessionParticipant participant = seen(participant(state, identity, time), time);
                participant.setPitCount(participant.getPitCount() + 1);
            }
        } else if ((matcher = PENALTY_PATTERN.matcher(message)).find()) {
            events.save("PENALTY", null, null, "Penalty " + matcher.group("type"));
        } else if ((matcher = HIGH_PING_PATTERN.matcher(message)).find()) {
            events.save("HIGH_PING", null, Integer.parseInt(matcher.group("ping")), null);
        }
    }

    private void startSession(LogState state, LocalDateTime time, String sessionType, LineEvents events) {
        // Example: server 3 yields "live-3-" followed by the creation time in the key format.
        String sessionKey = "live-" + state.serverId + "-" + time.format(SESSION_KEY_TIMESTAMP);
        state.sessionKey = sessionKey;
        RaceSession existing = raceSessionRepository.findBySessionKey(sessionKey).orElse(null);
        // After a bootstrap, the same created line yields the same key. The existing row is reused
        // only if writable still finds it RUNNING, otherwise nothing is written.
        state.session = existing != null ? writable(existing) : newSession(state, time, sessionType, sessionKey);
        if (events.save("SESSION_STARTED", null, null, sessionType)) {
            // Der Server meldet Fahrer nur beim Verbinden: wer noch verbunden ist, fährt in der neuen Session weiter.
            state.identities.values().stream()
                    .filter(identity -> identity.connected)
                    .forEach(identity -> participant(state, identity, time));
        }
    }

    private RaceSession newSession(LogState state, LocalDateTime time, String sessionType, String sessionKey) {
        // The start time comes from the log line, while the last-event and import times use the
        // wall clock. The stale check therefore counts from the moment of import.
        LocalDateTime now = LocalDateTime.now();
        RaceSession session = new RaceSession();
        session.setSessionKey(sessionKey);
        // The session key also stands in the result file name column for live sessions.
        session.setResultFileName(sessionKey);
        session.setServerInstanceId((long) state.serverId);
        session.setServerName(state.serverName);
        session.setSessionName(sessionType);
        session.setSessionType(sessionType);
        session.setTrackName(state.trackName);
        session.setTrackLayoutName(state.trackLayoutName);
        session.setCompleted(false);
        session.setStatus(RUNNING);
        session.setDataSource(LOG_SOURCE);
        session.setSessionStartedAt(time);
        session.setLastEventAt(now);
        session.setImportedAt(now);
        // The entity returned by save is the one that is kept and modified in later steps.
        return raceSessionRepository.save(session);
    }

    // Ende im Log: die Session bleibt RUNNING, damit ein später eintreffendes Result sie noch findet.
    private void endSession(LogState state, LocalDateTime time) {
        // The finish time is set only once, so a second end keeps the first one. Using the wall
        // clock for lastEventAt restarts the stale timer.
        if (state.session != null) {
            if (state.session.getSessionFinishedAt() == null) {
                state.session.setSessionFinishedAt(time);
            }
            state.session.setLastEventAt(LocalDateTime.now());
        }
        state.session = null;
        // With the key cleared, later lines find no session until the next created line.
        state.sessionKey = null;
    }

    // Sperrt die Session-Zeile bis zum Commit, damit ein gleichzeitiger Result-Import nicht mit altem Stand überschrieben wird.
    private RaceSession writable(RaceSession session) {
        // refresh replaces in-memory values with the stored row and holds a write lock until the
        // transaction ends. A session that is no longer RUNNING yields null.
        entityManager.refresh(session, LockModeType.PESSIMISTIC_WRITE);
        return RUNNING.equals(session.getStatus()) ? session : null;
    }

    private void deleteSession(RaceSession session) {
        List<LiveEvent> events;
        // Events are deleted in batches of 250, newest first, until none remain. Laps,
        // participants and finally the session follow, so nothing still points at the deleted
        // session.
        while (!(events = liveEventRepository.findTop250ByRaceSessionOrderByEventTimeDesc(session)).isEmpty()) {
            liveEventRepository.deleteAll(events);
        }
        driverLapRepository.deleteByRaceSession(session);
        participantRepository.deleteByRaceSession(session);
        raceSessionRepository.delete(session);
    }

    // Teilnehmer gibt es nur für Fahrer mit bekannter SteamID; ohne sie bleibt der gelieferte Teilnehmer ungespeichert.
    private SessionParticipant participant(LogState state, Identity identity, LocalDateTime time) {
        // Callers may still set counters on the unsaved object returned here; it is never
        // persisted.
        if (identity.steamId64 == null) {
            return new SessionParticipant();
        }
        SessionParticipant participant = participantRepository
                .findByRaceSessionAndSteamId64AndCarId(state.session, identity.steamId64, identity.carId)
                .orElseGet(() -> {
                    SessionParticipant created = new SessionParticipant();
                    created.setRaceSession(state.session);
                    created.setSteamId64(identity.steamId64);
                    created.setCarId(identity.carId);
                    created.setConnected(true);
                    created.setFirstSeenAt(time);
                    created.setLastSeenAt(time);
                    return created;
                });
        // The name, race number and car are overwritten from the identity on every call, so the
        // latest log values win.
        participant.setDriverName(DriverNameSanitizer.safeDisplayName(identity.steamId64, identity.driverName));
        participant.setRaceNumber(identity.raceNumber);
        participant.setCarName(identity.carName);
        return participantRepository.save(participant);
    }

    /**
     * Returns the same participant so the call can be chained.
     */
    private SessionParticipant seen(SessionParticipant participant, LocalDateTime time) {
        participant.setLastSeenAt(time);
        return participant;
    }

    private void saveLap(LogState state, Identity identity, LocalDateTime time, int lapMillis, int[] sectors) {
        RaceSession session = state.session;
        // A lap is skipped without a SteamID or if the same lap is already stored, meaning the
        // same session, driver, timestamp, time and source.
        if (identity.steamId64 == null
                || driverLapRepository.existsByRaceSessionAndSteamId64AndLapTimestampAndLapTimeMsAndLapSource(
                        session, identity.steamId64, time, lapMillis, LOG_SOURCE)) {
            return;
        }
        SessionParticipant participant = participant(state, identity, time);
        DriverProfile profile = profile(identity.steamId64, participant.getDriverName());
        // The per-driver lap number comes from the participant's count. The result lap number is a
        // running number across the whole session.
        int driverLap = participant.getLapCount() + 1;
        DriverLap lap = new DriverLap();
        lap.setRaceSession(session);
        lap.setDriverProfile(profile);
        lap.setSteamId64(identity.steamId64);
        lap.setDriverName(participant.getDriverName());
        lap.setCarName(participant.getCarName());
        lap.setRaceNumber(participant.getRaceNumber());
        lap.setTrackName(session.getTrackName());
        lap.setTrackLayoutName(session.getTrackLayoutName());
        // Numbered after the highest lap number already stored for this session.
        lap.setResultLapNumber(driverLapRepository.maxResultLapNumber(session) + 1);
        lap.setDriverLapNumber(driverLap);
        lap.setLapTimeMs(lapMillis);
        // A split of 0, which is never received, is stored as null.
        lap.setSector1Ms(sector(sectors[0]));
        lap.setSector2Ms(sector(sectors[1]));
        lap.setSector3Ms(sector(sectors[2]));
        lap.setValid(true);
        lap.setLapSource(LOG_SOURCE);
        lap.setLapTimestamp(time);
        lap.setImportedAt(LocalDateTime.now());
        driverLapRepository.save(lap);

        participant.setDriverProfile(profile);
        participant.setLapCount(driverLap);
        participant.setValidLapCount(participant.getValidLapCount() + 1);
        participant.setBestLapMs(participant.getBestLapMs() == null ? lapMillis : Math.min(participant.getBestLapMs(), lapMillis));
        participant.setAverageLapMs(participant.getAverageLapMs() == null ? lapMillis
                : (int) Math.round((participant.getAverageLapMs() * (double) (driverLap - 1) + lapMillis) / driverLap));
        participant.setCurrentSector1Ms(sector(sectors[0]));
        participant.setCurrentSector2Ms(sector(sectors[1]));
        participant.setCurrentSector3Ms(sector(sectors[2]));
        // The participant is a managed entity, so these changes are written at commit without
        // another save.
        participant.setConnected(true);
    }

    private DriverProfile profile(String steamId64, String driverName) {
        // An existing profile is used when one is found. Otherwise resultImportService creates one
        // from the SteamID and the participant's name.
        return driverProfileRepository.findBySteamId64(steamId64)
                .orElseGet(() -> resultImportService.createDriverProfile(steamId64, driverName));
    }

    // Live-Sessions ohne neue Zeilen werden ABORTED, außer der aktuellen Session eines laufenden Servers.
    private void abortStaleSessions() {
        // Example: with 5 minutes, a RUNNING session whose last event is more than 5 minutes old
        // is aborted, unless it is the cursor's current session on a running server.
        LocalDateTime staleBefore = LocalDateTime.now().minusMinutes(staleSessionMinutes);
        for (RaceSession session : raceSessionRepository.findByStatusAndLastEventAtBefore(RUNNING, staleBefore)) {
            Long serverId = session.getServerInstanceId();
            if (serverId != null && processService.isRunning(serverId.intValue()) && session.getSessionKey() != null
                    && session.getSessionKey().equals(cursorRepository.findByServerInstanceId(serverId)
                            .map(LogImportCursor::getCurrentSessionKey).orElse(null))) {
                continue;
            }
            session.setStatus("ABORTED");
            session.setCompleted(false);
            if (session.getSessionFinishedAt() == null) {
                // Without a finish time from the log, the last event time serves as the end.
                session.setSessionFinishedAt(session.getLastEventAt());
            }
            LOG.info("ACEvo Live-Session [{}] bekam keine Zeilen mehr und wurde beendet.", session.getSessionKey());
        }
    }

    // Nach Neustart der App: Banner und Fahrer der aktuellen Session aus der Datenbank.
    private LogState restoreState(int serverId, LogImportCursor cursor) {
        LogState state = new LogState(serverId);
        // Pending splits are not restored. They begin empty after a restart.
        state.sessionKey = cursor.getCurrentSessionKey();
        if (state.sessionKey == null) {
            return state;
        }
        // If the stored session no longer exists, the banner fields stay empty strings and no
        // identities are loaded.
        raceSessionRepository.findBySessionKey(state.sessionKey).ifPresent(session -> {
            state.serverName = session.getServerName();
            state.trackName = session.getTrackName();
            state.trackLayoutName = session.getTrackLayoutName();
            for (SessionParticipant participant : participantRepository.findByRaceSession(session)) {
                Identity identity = state.identity(participant.getCarId());
                identity.steamId64 = participant.getSteamId64();
                identity.driverName = participant.getDriverName();
                identity.raceNumber = participant.getRaceNumber();
                identity.carName = participant.getCarName();
                identity.connected = participant.isConnected();
            }
        });
        return state;
    }

    // Liest ab start bis zur letzten vollständigen Zeile; liefert die Zahl der gelesenen Bytes.
    private long readLines(Path logPath, long start, long size, List<String> lines) {
        // The method returns a byte count, not a character count, so the cursor stays a byte
        // offset into the file.
        if (size <= start) {
            return 0;
        }
        byte[] bytes = new byte[(int) Math.min(size - start, MAX_READ_BYTES)];
        try (RandomAccessFile file = new RandomAccessFile(logPath.toFile(), "r")) {
            file.seek(start);
            file.readFully(bytes);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        int length = bytes.length;
        // Cuts the data back to the last newline. A chunk with no newline gives 0 bytes, and the
        // position does not move.
        while (length > 0 && bytes[length - 1] != '\n') {
            length--;
        }
        // On Windows the platform default charset is used for decoding, on every other system
        // UTF-8.
        Charset charset = System.getProperty("os.name", "").toLowerCase().contains("win")
                ? Charset.defaultCharset()
                : StandardCharsets.UTF_8;
        // NUL characters are removed before the text is split into lines.
        lines.addAll(new String(bytes, 0, length, charset).replace("\0", "").lines().toList());
        return length;
    }

    private long fileSize(Path path) {
        try {
            // A missing file counts as size 0, so no lines are read, and an I/O error fails this
            // server's import.
            return Files.isRegularFile(path) ? Files.size(path) : 0;
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    private LocalDateTime lastModified(Path path) {
        try {
            return Files.isRegularFile(path)
                    ? LocalDateTime.ofInstant(Files.getLastModifiedTime(path).toInstant(), ZoneId.systemDefault())
                    : null;
        } catch (IOException ex) {
            // An I/O error only leaves the cursor's modification time empty; the import continues.
            return null;
        }
    }

    private String message(String line) {
        Matcher matcher = LOG_LINE_PATTERN.matcher(line);
        // Lines that do not match yield an empty message, which matches no session pattern in
        // openSessionLine.
        return matcher.find() ? matcher.group("message") : "";
    }

    private LocalDateTime parseTime(String timestamp) {
        try {
            return LocalDateTime.parse(timestamp, LOG_TIMESTAMP);
        } catch (DateTimeParseException ex) {
            // A bad timestamp gives null, and readLine then skips the line.
            return null;
        }
    }

    private static Integer sector(int millis) {
        // Values of 0 or less mean no split was received and become null.
        return millis > 0 ? millis : null;
    }

    private static String hash(String value) {
        try {
            // The SHA-256 digest is written as 64 hex characters.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException("SHA-256 nicht verfuegbar", ex);
        }
    }

    /**
     * Die Ereignisse einer Logzeile: jedes wird nur einmal gespeichert, auch wenn die Zeile erneut gelesen wird.
     * Nur ein neu gespeichertes Ereignis ändert Teilnehmer und Runden.
     */
    private final class LineEvents {
        /**
         * Holds the data of one line so that several events can be stored from it with the same
         * time, raw text and hash.
         */
        private final LogState state;
        private final LocalDateTime time;
        private final String message;
        private final String payloadHash;

        private LineEvents(LogState state, LocalDateTime time, String message, String payloadHash) {
            this.state = state;
            this.time = time;
            this.message = message;
            this.payloadHash = payloadHash;
        }

        private boolean save(String eventType, Identity identity, Integer numericValue, String text) {
            RaceSession session = state.session;
            // Returns false when no session is being written or when this session already has an
            // event of the same type with this hash. Callers apply their changes only on true.
            if (session == null || liveEventRepository.existsByRaceSessionAndEventTypeAndPayloadHash(session, eventType, payloadHash)) {
                return false;
            }
            LiveEvent event = new LiveEvent();
            event.setRaceSession(session);
            event.setServerInstanceId((long) state.serverId);
            event.setEventTime(time);
            event.setEventType(eventType);
            if (identity != null) {
                event.setSteamId64(identity.steamId64);
                event.setDriverName(identity.driverName);
                event.setCarId(identity.carId);
                event.setCarName(identity.carName);
                event.setRaceNumber(identity.raceNumber);
            }
            event.setNumericValue(numericValue);
            event.setMessage(text);
            // The raw message is cut to 2000 characters.
            event.setRawMessage(message.length() > 2000 ? message.substring(0, 2000) : message);
            event.setPayloadHash(payloadHash);
            liveEventRepository.save(event);
            // Each new event moves lastEventAt forward, which keeps the session out of the stale
            // abort.
            session.setLastEventAt(LocalDateTime.now());
            return true;
        }
    }

    /**
     * Mutable per-server state, used only from the import thread and rebuilt when a bootstrap or
     * failure occurs.
     */
    private static final class LogState {
        private final int serverId;
        /**
         * Keyed by car id. Entries survive session changes and are cleared only on a server start.
         */
        private final Map<String, Identity> identities = new LinkedHashMap<>();
        private final List<int[]> splits = new ArrayList<>();
        private String sessionKey;
        private RaceSession session;
        /**
         * Remains empty until a server start line or restoreState fills it, and newSession copies
         * it as it stands.
         */
        private String serverName = "";
        private String trackName = "";
        private String trackLayoutName = "";

        private LogState(int serverId) {
            this.serverId = serverId;
        }

        private Identity identity(String carId) {
            return identities.computeIfAbsent(carId, Identity::new);
        }

        // Splits tragen keine carId: das erste vollständige Tripel gehört zur nächsten Runde (wie AceServerLogAnalysisService).
        private void addSplit(int split, int millis) {
            // Indexes above 2 are ignored. Example: the splits 0, 1, 2, 0 fill the first triple
            // and then begin a second one.
            if (split > 2) {
                return;
            }
            int[] sectors = splits.stream().filter(open -> open[split] <= 0).findFirst().orElse(null);
            if (sectors == null) {
                sectors = new int[3];
                splits.add(sectors);
            }
            sectors[split] = millis;
        }

        /**
         * Takes the first complete triple, otherwise the oldest partial one, otherwise zeros.
         * Removing the array found drops exactly that entry, and removing a fresh array of zeros
         * changes nothing.
         */
        private int[] takeSectors() {
            int[] sectors = splits.stream()
                    .filter(open -> open[0] > 0 && open[1] > 0 && open[2] > 0)
                    .findFirst()
                    .orElse(splits.isEmpty() ? new int[3] : splits.get(0));
            splits.remove(sectors);
            return sectors;
        }
    }

    /**
     * One per car id in the log. Its fields are filled from connect and driver lines, or from
     * stored participants after a restart.
     */
    private static final class Identity {
        private final String carId;
        private String steamId64;
        private String driverName;
        private String raceNumber;
        private String carName;
        private boolean connected;

        private Identity(String carId) {
            this.carId = carId;
        }
    }
}
