/*
 * Imports the JSON result files that the game server writes into a results directory and turns
 * them into race sessions, driver profiles, aliases, laps and session participants.
 * importAllResults first moves result files from the parent directory into the results directory.
 * It then passes every regular, non-empty .json file that has been unchanged for at least three
 * seconds to importResultFile, each inside its own TransactionTemplate transaction.
 * importResultFile asks needsRefresh whether the file must be imported again, creates or updates
 * the RaceSession, then replaces the session's laps and then its participants, copying sector
 * times over from the laps it is about to delete. Files whose outcome counts as processed are
 * moved to the archive directory; all others stay for the next run.
 */
package de.fenlatix.ace.persistence.services;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.fenlatix.ace.persistence.DriverAlias;
import de.fenlatix.ace.persistence.DriverLap;
import de.fenlatix.ace.persistence.DriverProfile;
import de.fenlatix.ace.persistence.RaceSession;
import de.fenlatix.ace.persistence.SessionParticipant;
import de.fenlatix.ace.persistence.repository.DriverAliasRepository;
import de.fenlatix.ace.persistence.repository.DriverLapRepository;
import de.fenlatix.ace.persistence.repository.DriverProfileRepository;
import de.fenlatix.ace.persistence.repository.RaceSessionRepository;
import de.fenlatix.ace.persistence.repository.SessionParticipantRepository;
import de.fenlatix.ace.services.AceServerProcessService;
import de.fenlatix.ace.services.DriverAliasClaimService;
import de.fenlatix.ace.services.DriverNameSanitizer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.Normalizer;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Spring service whose only fields are the injected collaborators and constants, so each import
 * reads everything it needs from the file system and the repositories.
 */
@Service
public class AceResultImportService {

    private static final Logger LOG = LoggerFactory.getLogger(
        AceResultImportService.class
    );

    /**
     * Parses the session_started_at and timestamp fields of a result file; a value in any other
     * format is treated as absent by parseTimestamp and does not fail the import.
     */
    private static final DateTimeFormatter DISPLAY_TIMESTAMP =
        DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");

    /**
     * Finds a server number inside server_name when the result has no explicit instance id. It
     * matches either the word Server followed by digits anywhere, ignoring case, captured as group
     * server, or digits after a leading #, captured as group hash. For example 'Fun Server 7 GT3'
     * yields 7 and '#12 Endurance' yields 12.
     */
    private static final Pattern SERVER_ID_IN_NAME_PATTERN =
        Pattern.compile(
            "(?:^|\\b)Server\\s+(?<server>\\d+)\\b|^#(?<hash>\\d+)\\b",
            Pattern.CASE_INSENSITIVE
        );

    /**
     * Minimum time since the last modification before a file is touched, so a file the server is
     * still writing is left for a later run; a file modified 1,500 ms ago is skipped this time.
     */
    private static final long MIN_BACKGROUND_FILE_AGE_MILLIS = 3_000L;

    private final AceServerProcessService serverProcessService;
    private final ObjectMapper objectMapper;
    private final DriverProfileRepository driverProfileRepository;
    private final DriverAliasRepository driverAliasRepository;
    private final RaceSessionRepository raceSessionRepository;
    private final DriverLapRepository driverLapRepository;
    private final SessionParticipantRepository participantRepository;
    private final DriverAliasClaimService aliasClaimService;
    /**
     * Gives every result file its own transaction, so a failure while importing one file rolls
     * back only that file's changes and the loop goes on with the next one.
     */
    private final TransactionTemplate transactionTemplate;

    public AceResultImportService(
        AceServerProcessService serverProcessService,
        ObjectMapper objectMapper,
        DriverProfileRepository driverProfileRepository,
        DriverAliasRepository driverAliasRepository,
        RaceSessionRepository raceSessionRepository,
        DriverLapRepository driverLapRepository,
        SessionParticipantRepository participantRepository,
        DriverAliasClaimService aliasClaimService,
        TransactionTemplate transactionTemplate
    ) {
        this.serverProcessService = serverProcessService;
        this.objectMapper = objectMapper;
        this.driverProfileRepository = driverProfileRepository;
        this.driverAliasRepository = driverAliasRepository;
        this.raceSessionRepository = raceSessionRepository;
        this.driverLapRepository = driverLapRepository;
        this.participantRepository = participantRepository;
        this.aliasClaimService = aliasClaimService;
        this.transactionTemplate = transactionTemplate;
    }

    /**
     * Returns how many files were newly imported in this pass, not how many were archived: files
     * judged already imported or empty are archived but add 0. A missing results directory returns
     * 0 before any legacy file is moved.
     */
    public int importAllResults() {
        Path resultsDirectory =
            serverProcessService.getResultsDirectory();

        if (!Files.isDirectory(resultsDirectory)) {
            return 0;
        }

        // Alte Result-JSON-Dateien aus dem übergeordneten App-Verzeichnis werden
        // zuerst ins Results-Verzeichnis verschoben und dort mit verarbeitet.
        moveLegacyRootResultFiles(resultsDirectory);

        // The listing stream holds an open directory handle and is closed by try-with-resources;
        // each file is archived right after its own import, while the listing is still being
        // consumed.
        try (Stream<Path> stream = Files.list(resultsDirectory)) {

            // The filters run in order for each entry: regular file, a case-sensitive .json suffix
            // (so .JSON is skipped), at least one byte, then the age check, so size and time
            // lookups are done only for candidate names.
            return stream
                .filter(Files::isRegularFile)
                .filter(path ->
                    path
                        .getFileName()
                        .toString()
                        .endsWith(".json")
                )
                .filter(this::hasContent)
                .filter(this::isStableBackgroundFile)
                .mapToInt(path -> {

                    // Exceptions never leave this call; any failure comes back as a not-imported
                    // result.
                    ImportResult result =
                        importResultFileInOwnTransaction(path);

                    // Only processed outcomes are archived; a failed read or an exception leaves
                    // the file in place so it is tried again on the next call.
                    if (result.processed()) {
                        archiveResultFile(path);
                    }

                    return result.imported()
                        ? 1
                        : 0;
                })
                .sum();

        } catch (IOException ex) {

            LOG.warn(
                "ACEvo Result Import konnte das Results-Verzeichnis nicht lesen: {}",
                resultsDirectory,
                ex
            );

            return 0;
        }
    }

    /**
     * Looks for files named result*.json in the directory that contains the results directory,
     * resolved as an absolute normalized path, and moves each one into the results directory so
     * the following listing picks them up. Errors while listing are logged and do not stop the
     * regular import.
     */
    private void moveLegacyRootResultFiles(Path resultsDirectory) {

        Path applicationDirectory = resultsDirectory
            .toAbsolutePath()
            .normalize()
            .getParent();

        // A results directory at the file system root has no parent, and then nothing is moved.
        if (applicationDirectory == null
            || !Files.isDirectory(applicationDirectory)) {
            return;
        }

        try (Stream<Path> stream = Files.list(applicationDirectory)) {

            stream
                .filter(Files::isRegularFile)
                .filter(this::hasContent)
                .filter(this::isStableBackgroundFile)
                .filter(path -> {
                    String fileName = path.getFileName().toString();
                    // Both checks are case-sensitive: 'result_42.json' qualifies, while
                    // 'Result_42.json' and 'results.txt' do not.
                    return fileName.startsWith("result")
                        && fileName.endsWith(".json");
                })
                .forEach(path -> moveLegacyRootResultFile(path, resultsDirectory));

        } catch (IOException ex) {

            LOG.warn(
                "ACEvo Result Import konnte das App-Verzeichnis nicht nach alten Result-Dateien durchsuchen: {}",
                applicationDirectory,
                ex
            );
        }
    }

    /**
     * Moves one legacy file into the results directory under a name not yet used there, so an
     * existing result of the same name is never overwritten; failures are logged and the file
     * stays where it was.
     */
    private void moveLegacyRootResultFile(
        Path resultFile,
        Path resultsDirectory
    ) {

        Path source = resultFile.toAbsolutePath().normalize();
        Path target = uniqueArchivePath(
            resultsDirectory,
            source.getFileName().toString()
        );

        try {
            Files.createDirectories(resultsDirectory);

            // An atomic move is tried first; if the file system refuses it, a plain move without
            // REPLACE_EXISTING is used, which throws instead of overwriting when the target
            // exists.
            try {
                Files.move(
                    source,
                    target,
                    StandardCopyOption.ATOMIC_MOVE
                );
            } catch (IOException atomicMoveFailed) {
                Files.move(
                    source,
                    target
                );
            }

            LOG.info(
                "ACEvo altes Result [{}] wurde ins Results-Verzeichnis verschoben: {}",
                source,
                target
            );

        } catch (IOException ex) {

            LOG.warn(
                "ACEvo altes Result [{}] konnte nicht ins Results-Verzeichnis verschoben werden.",
                source,
                ex
            );
        }
    }

    /**
     * Runs importResultFile inside a fresh transaction and turns every failure into a not-imported
     * result whose message is not one of the processed prefixes, so the caller neither counts nor
     * archives the file.
     */
    private ImportResult importResultFileInOwnTransaction(
        Path resultFile
    ) {

        try {

            // execute returns the callback's value; a RuntimeException thrown inside rolls that
            // transaction back before it reaches the catch below.
            ImportResult result = transactionTemplate.execute(status ->
                importResultFile(resultFile)
            );

            // A null from execute is mapped to the same failure result as an exception.
            if (result == null) {

                return new ImportResult(
                    false,
                    "Result konnte nicht importiert werden."
                );
            }

            return result;

        } catch (RuntimeException ex) {

            LOG.warn(
                "ACEvo Result [{}] konnte nicht importiert werden",
                resultFile,
                ex
            );

            return new ImportResult(
                false,
                "Result konnte nicht importiert werden."
            );
        }
    }

    /**
     * Compares the file's last-modified time with the current clock: a file last changed 5,000 ms
     * ago returns true, one changed 2,000 ms ago returns false. A file whose timestamp cannot be
     * read counts as not stable and is skipped.
     */
    private boolean isStableBackgroundFile(Path resultFile) {

        try {

            // A modification time in the future gives a negative age and therefore also returns
            // false.
            long ageMillis = System.currentTimeMillis()
                - Files.getLastModifiedTime(resultFile).toMillis();

            // Nur Dateien, die seit mindestens 3 Sekunden unverändert sind,
            // werden verarbeitet.
            return ageMillis >= MIN_BACKGROUND_FILE_AGE_MILLIS;

        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Verschiebt eine verarbeitete Result-JSON-Datei ins konfigurierte Archivverzeichnis.
     * Das entfernt die Datei aus dem laufenden Results-Verzeichnis, ohne sie zu löschen.
     * Falls eine Datei gleichen Namens bereits im Archiv liegt, wird mit Zeitstempel umbenannt.
     */
    public Optional<Path> archiveResultFile(Path resultFile) {

        // Returns empty for null or for a path that is not a regular file, so a second call for a
        // file that has already been moved finds nothing to do.
        if (resultFile == null
            || !Files.isRegularFile(resultFile)) {
            return Optional.empty();
        }

        Path source = resultFile.toAbsolutePath().normalize();
        // The archive directory comes from the server process service and is created on demand
        // below; the target name is made unique first, so an archived file with the same name is
        // kept.
        Path archiveDirectory = serverProcessService.getArchivedResultsDirectory();
        Path target = uniqueArchivePath(
            archiveDirectory,
            source.getFileName().toString()
        );

        try {
            Files.createDirectories(archiveDirectory);

            // Returns the path that Files.move reports; the same atomic-then-plain fallback as for
            // legacy files applies, and only a failure of both moves yields empty.
            try {
                return Optional.of(
                    Files.move(
                        source,
                        target,
                        StandardCopyOption.ATOMIC_MOVE
                    )
                );
            } catch (IOException atomicMoveFailed) {
                return Optional.of(
                    Files.move(
                        source,
                        target
                    )
                );
            }

        } catch (IOException ex) {

            LOG.warn(
                "ACEvo Result [{}] konnte nicht ins Archiv verschoben werden.",
                source,
                ex
            );

            return Optional.empty();
        }
    }

    /**
     * Resolves fileName inside the given directory and returns it as is when that name is free;
     * otherwise it inserts a millisecond timestamp and a counter before the extension. For
     * 'result.json' with that name taken, the candidates are 'result-<yyyyMMddHHmmssSSS>-1.json',
     * then the same with -2, and so on until one does not exist. It serves both the archive and
     * the legacy move into the results directory.
     */
    private Path uniqueArchivePath(
        Path archiveDirectory,
        String fileName
    ) {

        Path target = archiveDirectory
            .resolve(fileName)
            .toAbsolutePath()
            .normalize();

        if (!Files.exists(target)) {
            return target;
        }

        String baseName = fileName;
        String extension = "";
        int dotIndex = fileName.lastIndexOf('.');

        // dotIndex > 0 keeps a leading dot as part of the base name: '.json' gets no extension,
        // and 'a.b.json' splits into 'a.b' and '.json'.
        if (dotIndex > 0) {
            baseName = fileName.substring(0, dotIndex);
            extension = fileName.substring(dotIndex);
        }

        // The suffix is computed once per call, so the candidates inside the loop differ only by
        // their counter.
        String suffix = LocalDateTime.now().format(
            DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS")
        );

        int counter = 1;

        // A do-while is used because the plain name is already known to exist; the first suffixed
        // candidate uses counter 1.
        do {

            target = archiveDirectory
                .resolve(
                    baseName
                        + "-"
                        + suffix
                        + "-"
                        + counter
                        + extension
                )
                .toAbsolutePath()
                .normalize();

            counter++;

        } while (Files.exists(target));

        return target;
    }

    /**
     * Imports one result file and returns an ImportResult whose message decides, through
     * ImportResult.processed, whether the file gets archived. The steps are: reject missing or
     * empty files, skip files that needsRefresh considers up to date, parse the JSON, discard
     * results with neither drivers nor laps, then write session, profiles, laps and participants.
     * Only IOException is caught here; any other exception propagates, and under
     * importResultFileInOwnTransaction that rolls back everything done for this file.
     */
    @Transactional
    public ImportResult importResultFile(
        Path resultFile
    ) {

        if (resultFile == null
            || !Files.isRegularFile(resultFile)
            || !hasContent(resultFile)) {

            return new ImportResult(
                false,
                "Keine auswertbare Result-Datei."
            );
        }

        String fileName =
            resultFile.getFileName().toString();

        // Sessions are matched by the bare file name, so a file with the same name from another
        // directory is treated as the same result.
        Optional<RaceSession> existingByFileName =
            raceSessionRepository.findByResultFileName(fileName);

        try {

            long fileSizeBytes =
                Files.size(resultFile);

            RaceSession existingSession =
                existingByFileName.orElse(null);

            // The stored size is compared with the current size, so a file rewritten with a
            // different length is imported again even after its session was completed.
            if (!needsRefresh(existingSession, fileSizeBytes)) {

                return new ImportResult(
                    false,
                    "Result wurde bereits importiert."
                );
            }

            // readTree parses the whole file into memory; malformed JSON raises an IOException
            // subtype and ends in the 'could not be read' result, which leaves the file
            // unarchived.
            JsonNode root =
                objectMapper.readTree(resultFile.toFile());

            // Discarded empty results return the message prefix that processed() recognises, so
            // they are archived and not parsed again.
            if (isEmptyResult(root)) {

                LOG.info(
                    "ACEvo Result [{}] wurde verworfen: keine Fahrer und keine Runden.",
                    fileName
                );

                return new ImportResult(
                    false,
                    "Result enthaelt keine Fahrer und keine Runden."
                );
            }

            // Passes the session found by file name, or null so that createOrUpdateRaceSession may
            // take over a running live session instead.
            RaceSession raceSession =
                createOrUpdateRaceSession(
                    fileName,
                    root,
                    fileSizeBytes,
                    existingByFileName.orElse(null)
                );

            Map<String, DriverProfile> profilesByDriverKey =
                importDrivers(root.path("drivers"));

            Map<String, String> driverNamesByKey =
                readDriverNames(root.path("drivers"));

            Map<String, CarData> carsByKey =
                readCars(root.path("cars"), root.path("drivers"));

            // The existing laps must be indexed before deleteByRaceSession below, because they
            // supply the sector times that a new lap lacks through mergeSector.
            ExistingLapIndex existingLaps = ExistingLapIndex.of(
                driverLapRepository.findByRaceSessionOrderByResultLapNumberAsc(
                    raceSession
                )
            );

            // Laps are replaced as a whole, so importing a file again does not add a second copy
            // of its laps to the session.
            driverLapRepository.deleteByRaceSession(
                raceSession
            );

            importLaps(
                root.path("laps"),
                raceSession,
                profilesByDriverKey,
                driverNamesByKey,
                carsByKey,
                existingLaps
            );

            // Participants are deleted after the laps have been rebuilt and are then recreated
            // from the JSON; importParticipants computes counts and positions from scratch.
            participantRepository.deleteByRaceSession(
                raceSession
            );

            importParticipants(
                root,
                raceSession,
                profilesByDriverKey,
                driverNamesByKey,
                carsByKey
            );

            LOG.info(
                "ACEvo Result [{}] wurde in Fahrerprofil-Daten importiert.",
                fileName
            );

            return new ImportResult(
                true,
                "Result importiert."
            );

        } catch (IOException ex) {

            LOG.warn(
                "ACEvo Result [{}] konnte nicht importiert werden",
                resultFile,
                ex
            );

            return new ImportResult(
                false,
                "Result konnte nicht gelesen werden."
            );
        }
    }

    /**
     * Returns true when the file must be imported again. That is the case for a file without a
     * session, a session not marked completed by status or by flag, an unknown or different stored
     * size, a session whose participants repeat a steam id, or any lap with a positive lap time
     * that lacks one of its three sectors. For example, a completed session of the same size whose
     * third lap has sector2Ms 0 is imported again, and mergeSector can then fill the gap from the
     * file.
     */
    private boolean needsRefresh(
        RaceSession existingSession,
        long fileSizeBytes
    ) {

        if (existingSession == null) {
            return true;
        }

        // Nicht als abgeschlossen markierte Sessions werden erneut importiert.
        if (!"COMPLETED".equalsIgnoreCase(value(existingSession.getStatus()))) {
            return true;
        }

        if (!existingSession.isCompleted()) {
            return true;
        }

        // getResultFileSizeBytes is a boxed Long compared with a primitive long, so it is unboxed
        // and the sizes are compared by value; the null check before it keeps the unboxing from
        // failing.
        if (
            existingSession.getResultFileSizeBytes() == null
                || existingSession.getResultFileSizeBytes()
                    != fileSizeBytes
        ) {
            return true;
        }

        if (hasDuplicateParticipants(existingSession)) {
            return true;
        }

        // Gewertete Runden ohne vollständige Sektoren lösen einen erneuten Import aus.
        return driverLapRepository
            .findByRaceSessionOrderByResultLapNumberAsc(
                existingSession
            )
            .stream()
            .filter(lap ->
                lap.getLapTimeMs() != null
                    && lap.getLapTimeMs() > 0
            )
            .anyMatch(lap ->
                missingSector(lap.getSector1Ms())
                    || missingSector(
                        lap.getSector2Ms()
                    )
                    || missingSector(
                        lap.getSector3Ms()
                    )
            );
    }

    /**
     * Reports whether any non-blank steam id appears on more than one participant of the session;
     * HashSet.add returns false at the second sighting and anyMatch stops there. A driver listed
     * with two different cars also counts as a duplicate.
     */
    private boolean hasDuplicateParticipants(
        RaceSession session
    ) {

        java.util.Set<String> seenDrivers =
            new java.util.HashSet<>();

        return participantRepository
            .findByRaceSession(session)
            .stream()
            .map(participant ->
                value(participant.getSteamId64())
            )
            .filter(steamId -> !steamId.isBlank())
            .anyMatch(steamId ->
                !seenDrivers.add(steamId)
            );
    }

    /**
     * Null, zero and negative sector values all count as missing; mergeSector uses the same rule
     * when it picks which value to keep.
     */
    private boolean missingSector(
        Integer sectorMs
    ) {

        return sectorMs == null
            || sectorMs <= 0;
    }

    /**
     * A result is empty only when drivers and laps are each absent, not an array or an empty
     * array; a file with drivers but no laps, or laps but no drivers, is still imported.
     */
    private boolean isEmptyResult(
        JsonNode root
    ) {

        JsonNode drivers =
            root.path("drivers");

        JsonNode laps =
            root.path("laps");

        return (
            !drivers.isArray()
                || drivers.isEmpty()
        )
            && (
                !laps.isArray()
                    || laps.isEmpty()
            );
    }

    /**
     * Picks the session to fill: the one already linked to this file name, else the newest
     * matching RUNNING session, else a new one. It then copies the result's header fields and
     * marks the session completed with data source RESULT. A key, an import time and a start time
     * already on the session are kept, while the finish time and last event time always come from
     * the file or, failing that, from the current time.
     */
    private RaceSession createOrUpdateRaceSession(
        String fileName,
        JsonNode root,
        long fileSizeBytes,
        RaceSession existingByFileName
    ) {

        LocalDateTime now =
            LocalDateTime.now();

        RaceSession raceSession =
            existingByFileName != null
                ? existingByFileName
                : findMatchingRunningSession(root)
                    .orElseGet(RaceSession::new);

        String sessionKey =
            raceSession.getSessionKey();

        // A session taken over from a live run keeps its key; only a session without a key gets
        // one built from the result.
        if (
            sessionKey == null
                || sessionKey.isBlank()
        ) {
            sessionKey =
                buildResultSessionKey(
                    fileName,
                    root
                );
        }

        raceSession.setSessionKey(
            sessionKey
        );

        raceSession.setResultFileName(
            fileName
        );

        raceSession.setServerName(
            text(root, "server_name")
        );

        Long serverInstanceId =
            resultServerInstanceId(root);

        // Instance and setup ids are written only when the result provides them, so values set
        // while the session was running survive a result that lacks them.
        if (serverInstanceId != null) {
            raceSession.setServerInstanceId(
                serverInstanceId
            );
        }

        Long serverSetupId =
            longValue(
                root,
                "acevo_server_setup_id"
            );

        if (serverSetupId != null) {
            raceSession.setServerSetupId(
                serverSetupId
            );
        }

        // season_guid may be an object, which compositeKey turns into 'a:b'.
        raceSession.setSeasonGuid(
            compositeKey(
                root.path("season_guid")
            )
        );

        raceSession.setSessionName(
            text(root, "session_name")
        );

        raceSession.setSessionType(
            text(root, "session_type")
        );

        raceSession.setTrackName(
            text(root, "track_name")
        );

        raceSession.setTrackLayoutName(
            text(root, "track_layout_name")
        );

        raceSession.setCompleted(
            true
        );

        raceSession.setStatus(
            "COMPLETED"
        );

        raceSession.setDataSource(
            "RESULT"
        );

        raceSession.setResultJsonImportedAt(
            now
        );

        raceSession.setResultFileSizeBytes(
            fileSizeBytes
        );

        raceSession.setPlannedDurationMs(
            plannedDurationMs(root)
        );

        raceSession.setImportedAt(
            raceSession.getImportedAt() == null
                ? now
                : raceSession.getImportedAt()
        );

        // For a session without a start time and a result without a parseable one, the start falls
        // back to now, so it then equals the finish fallback.
        raceSession.setSessionStartedAt(
            raceSession
                .getSessionStartedAt() != null
                    ? raceSession
                        .getSessionStartedAt()
                    : sessionStartedAt(root)
                        .orElse(now)
        );

        raceSession.setSessionFinishedAt(
            sessionFinishedAt(root)
                .orElse(now)
        );

        raceSession.setLastEventAt(
            raceSession
                .getSessionFinishedAt()
        );

        // The saved instance is returned because the laps and participants created next reference
        // it.
        return raceSessionRepository.save(
            raceSession
        );
    }

    /**
     * Resolves each driver of the result to a DriverProfile, keyed by the flattened guid so the
     * lap and participant imports can find it. A driver without player_id gets no profile: its
     * name is recorded as an unclaimed alias unless it is generic, and its laps are skipped later.
     * When two drivers share a guid, the later profile stays in the map.
     */
    private Map<String, DriverProfile> importDrivers(
        JsonNode driversNode
    ) {

        Map<String, DriverProfile> profilesByDriverKey =
            new HashMap<>();

        if (!driversNode.isArray()) {
            return profilesByDriverKey;
        }

        for (JsonNode driverNode : driversNode) {

            String steamId64 =
                text(driverNode, "player_id");

            String driverName =
                driverName(driverNode);

            if (steamId64.isBlank()) {

                if (
                    !DriverNameSanitizer
                        .isGenericDriverName(
                            driverName
                        )
                ) {
                    aliasClaimService
                        .recordUnclaimedAlias(
                            driverName,
                            "RESULT",
                            LocalDateTime.now()
                        );
                }

                continue;
            }

            // Existing profiles are found by steam id; an unknown id creates and saves a profile
            // right away, so the alias below can reference a persisted entity.
            DriverProfile profile =
                driverProfileRepository
                    .findBySteamId64(
                        steamId64
                    )
                    .orElseGet(() ->
                        createDriverProfile(
                            steamId64,
                            driverName
                        )
                    );

            updateProfileFromResult(
                profile,
                driverNode
            );

            updateAlias(
                profile,
                driverName
            );

            // The map is keyed by guid while profiles are found by steam id; it links the two for
            // this file only.
            profilesByDriverKey.put(
                compositeKey(
                    driverNode.path("guid")
                ),
                profile
            );
        }

        return profilesByDriverKey;
    }

    /**
     * Maps every driver, including those without player_id, to the name from driverName, so a name
     * is available even where no profile exists.
     */
    private Map<String, String> readDriverNames(
        JsonNode driversNode
    ) {

        Map<String, String> driverNamesByKey =
            new HashMap<>();

        if (!driversNode.isArray()) {
            return driverNamesByKey;
        }

        for (JsonNode driverNode : driversNode) {

            driverNamesByKey.put(
                compositeKey(
                    driverNode.path("guid")
                ),
                driverName(driverNode)
            );
        }

        return driverNamesByKey;
    }

    /**
     * Public, so other components can create a profile the same way: a sanitized display name, a
     * unique slug derived from it and a non-public profile. The entity is saved before it is
     * returned.
     */
    public DriverProfile createDriverProfile(
        String steamId64,
        String driverName
    ) {

        DriverProfile profile =
            new DriverProfile();

        profile.setSteamId64(
            steamId64
        );

        profile.setDisplayName(
            DriverNameSanitizer.safeDisplayName(
                steamId64,
                driverName
            )
        );

        profile.setSlug(
            uniqueSlug(
                profile.getDisplayName(),
                steamId64
            )
        );

        profile.setPublicProfile(
            false
        );

        return driverProfileRepository.save(
            profile
        );
    }

    /**
     * Fills personal fields only where the profile has none, so data a driver already has is not
     * overwritten by a result file. The year of birth is accepted only strictly between 1900 and
     * 2200: 1985 is stored, while 0 or 1900 is ignored. The profile is saved only when at least
     * one field changed.
     */
    private void updateProfileFromResult(
        DriverProfile profile,
        JsonNode driverNode
    ) {

        if (
            profile == null
                || driverNode == null
                || driverNode.isMissingNode()
        ) {
            return;
        }

        boolean changed = false;

        if (
            isBlank(
                profile.getFirstName()
            )
                && !text(
                    driverNode,
                    "first_name"
                ).isBlank()
        ) {

            profile.setFirstName(
                text(
                    driverNode,
                    "first_name"
                )
            );

            changed = true;
        }

        if (
            isBlank(
                profile.getLastName()
            )
                && !text(
                    driverNode,
                    "last_name"
                ).isBlank()
        ) {

            profile.setLastName(
                text(
                    driverNode,
                    "last_name"
                )
            );

            changed = true;
        }

        if (
            isBlank(
                profile.getNickname()
            )
                && !text(
                    driverNode,
                    "nickname"
                ).isBlank()
        ) {

            profile.setNickname(
                text(
                    driverNode,
                    "nickname"
                )
            );

            changed = true;
        }

        if (
            isBlank(
                profile.getNation()
            )
                && !text(
                    driverNode,
                    "nation"
                ).isBlank()
        ) {

            profile.setNation(
                text(
                    driverNode,
                    "nation"
                )
            );

            changed = true;
        }

        if (
            profile.getYearOfBirth()
                == null
        ) {

            Integer yearOfBirth =
                intValue(
                    driverNode,
                    "year_of_birth"
                );

            if (
                yearOfBirth != null
                    && yearOfBirth > 1900
                    && yearOfBirth < 2200
            ) {

                profile.setYearOfBirth(
                    yearOfBirth
                );

                changed = true;
            }
        }

        if (changed) {
            driverProfileRepository.save(
                profile
            );
        }
    }

    /**
     * Records a name the profile was seen under: an existing alias with exactly this name gets a
     * new lastSeenAt; otherwise a new alias gets firstSeenAt and lastSeenAt set to the same
     * instant. Blank and generic names are not recorded.
     */
    private void updateAlias(
        DriverProfile profile,
        String driverName
    ) {

        if (
            driverName == null
                || driverName.isBlank()
                || DriverNameSanitizer
                    .isGenericDriverName(
                        driverName
                    )
        ) {
            return;
        }

        LocalDateTime now =
            LocalDateTime.now();

        DriverAlias alias =
            driverAliasRepository
                .findByDriverProfileAndDriverName(
                    profile,
                    driverName
                )
                .orElseGet(() -> {

                    DriverAlias newAlias =
                        new DriverAlias();

                    newAlias.setDriverProfile(
                        profile
                    );

                    newAlias.setDriverName(
                        driverName
                    );

                    newAlias.setFirstSeenAt(
                        now
                    );

                    return newAlias;
                });

        alias.setLastSeenAt(
            now
        );

        driverAliasRepository.save(
            alias
        );
    }

    /**
     * Builds car data keyed by the flattened car_id. A car without driver_guid is paired with the
     * driver at the same array position, so the third car without driver_guid takes the guid of
     * the third driver. A later car with the same id replaces an earlier one.
     */
    private Map<String, CarData> readCars(
        JsonNode carsNode,
        JsonNode driversNode
    ) {

        Map<String, CarData> carsByKey =
            new HashMap<>();

        if (!carsNode.isArray()) {
            return carsByKey;
        }

        int carIndex = 0;

        for (JsonNode carNode : carsNode) {

            String driverKey =
                compositeKey(
                    carNode.path(
                        "driver_guid"
                    )
                );

            if (
                driverKey.isBlank()
                    && driversNode.isArray()
                    && driversNode.size() > carIndex
            ) {

                driverKey =
                    compositeKey(
                        driversNode
                            .get(carIndex)
                            .path("guid")
                    );
            }

            // car_id is flattened twice, once as the map key and once as CarData.carId, so the two
            // always agree.
            carsByKey.put(
                compositeKey(
                    carNode.path("car_id")
                ),
                new CarData(
                    compositeKey(
                        carNode.path(
                            "car_id"
                        )
                    ),
                    driverKey,
                    text(
                        carNode,
                        "model_displayname"
                    ),
                    text(
                        carNode,
                        "model_mechanical_preset"
                    ),
                    text(
                        carNode,
                        "race_number"
                    ),
                    intValue(
                        carNode,
                        "performance_indicator"
                    )
                )
            );

            carIndex++;
        }

        return carsByKey;
    }

    /**
     * Writes one DriverLap per lap entry whose driver_key resolves to a profile. resultLapNumber
     * is the 1-based position in the laps array and advances for skipped entries too, so stored
     * numbers always match array positions across imports. driverLapNumber counts the saved laps
     * for each pair of driver key and car key.
     */
    private void importLaps(
        JsonNode lapsNode,
        RaceSession raceSession,
        Map<String, DriverProfile> profilesByDriverKey,
        Map<String, String> driverNamesByKey,
        Map<String, CarData> carsByKey,
        ExistingLapIndex existingLaps
    ) {

        if (!lapsNode.isArray()) {
            return;
        }

        Map<String, Integer> driverLapNumbers =
            new HashMap<>();

        int resultLapNumber = 1;

        for (JsonNode lapNode : lapsNode) {

            String driverKey =
                compositeKey(
                    lapNode.path("driver_key")
                );

            String carKey =
                compositeKey(
                    lapNode.path("car_key")
                );

            DriverProfile profile =
                profilesByDriverKey.get(
                    driverKey
                );

            // Laps of drivers without a profile, such as drivers lacking player_id, are dropped
            // but still use up their result lap number.
            if (profile == null) {
                resultLapNumber++;
                continue;
            }

            // A lap already stored under this result lap number for the session is not written
            // again, and its driver lap number is not advanced.
            if (
                !driverLapRepository
                    .existsByRaceSessionAndResultLapNumber(
                        raceSession,
                        resultLapNumber
                    )
            ) {

                CarData carData =
                    carsByKey.getOrDefault(
                        carKey,
                        CarData.empty()
                    );

                String driverName =
                    driverNamesByKey.getOrDefault(
                        driverKey,
                        profile.getDisplayName()
                    );

                // merge returns the new count: the first lap for 'g1|c1' gets 1 and the next gets
                // 2, while laps for 'g1|c2' are counted separately, starting from 1.
                int driverLapNumber =
                    driverLapNumbers.merge(
                        driverKey + "|" + carKey,
                        1,
                        Integer::sum
                    );

                // The previous lap is looked up first by the same result lap number, then by steam
                // id, car name, race number and driver lap number; its sectors fill the gaps in
                // the imported split.
                DriverLap previousLap =
                    existingLaps.find(
                        resultLapNumber,
                        profile.getSteamId64(),
                        carData.name(),
                        carData.raceNumber(),
                        driverLapNumber
                    );

                driverLapRepository.save(
                    createDriverLap(
                        raceSession,
                        profile,
                        driverName,
                        lapNode,
                        carData,
                        resultLapNumber,
                        driverLapNumber,
                        previousLap
                    )
                );
            }

            resultLapNumber++;
        }
    }

    /**
     * Builds a lap from the JSON entry plus session and car context, without saving it. A missing
     * time gives 0 and each sector comes from mergeSector. flags and valid are stored only when
     * the JSON holds a number or a boolean, and are null otherwise. Every lap gets the session's
     * finish time as its timestamp.
     */
    private DriverLap createDriverLap(
        RaceSession raceSession,
        DriverProfile profile,
        String driverName,
        JsonNode lapNode,
        CarData carData,
        int resultLapNumber,
        int driverLapNumber,
        DriverLap previousLap
    ) {

        DriverLap lap =
            new DriverLap();

        lap.setRaceSession(
            raceSession
        );

        lap.setDriverProfile(
            profile
        );

        lap.setSteamId64(
            profile.getSteamId64()
        );

        lap.setDriverName(
            driverName
        );

        lap.setTrackName(
            raceSession.getTrackName()
        );

        lap.setTrackLayoutName(
            raceSession.getTrackLayoutName()
        );

        lap.setCarName(
            carData.name()
        );

        lap.setRaceNumber(
            carData.raceNumber()
        );

        lap.setPerformanceIndicator(
            carData.performanceIndicator()
        );

        lap.setPerformanceClass(
            performanceClass(
                carData.performanceIndicator()
            )
        );

        lap.setResultLapNumber(
            resultLapNumber
        );

        lap.setDriverLapNumber(
            driverLapNumber
        );

        lap.setLapTimeMs(
            lapNode.path("time")
                .asInt(0)
        );

        lap.setSector1Ms(
            mergeSector(
                splitMillis(lapNode, 0),
                previousLap == null
                    ? null
                    : previousLap.getSector1Ms()
            )
        );

        lap.setSector2Ms(
            mergeSector(
                splitMillis(lapNode, 1),
                previousLap == null
                    ? null
                    : previousLap.getSector2Ms()
            )
        );

        lap.setSector3Ms(
            mergeSector(
                splitMillis(lapNode, 2),
                previousLap == null
                    ? null
                    : previousLap.getSector3Ms()
            )
        );

        lap.setFlags(
            lapNode.path("flags").isNumber()
                ? lapNode
                    .path("flags")
                    .asInt()
                : null
        );

        lap.setValid(
            lapNode.path("valid").isBoolean()
                ? lapNode
                    .path("valid")
                    .asBoolean()
                : null
        );

        lap.setLapSource(
            "RESULT"
        );

        lap.setLapTimestamp(
            raceSession.getSessionFinishedAt()
        );

        lap.setImportedAt(
            LocalDateTime.now()
        );

        return lap;
    }

    /**
     * Prefers a positive imported value, else a positive previous value, else null. Imported 30500
     * with previous 31000 gives 30500; imported 0 with previous 31000 gives 31000; imported 0 with
     * previous null or 0 gives null.
     */
    private Integer mergeSector(
        int importedSectorMs,
        Integer previousSectorMs
    ) {

        if (importedSectorMs > 0) {
            return importedSectorMs;
        }

        return previousSectorMs != null
            && previousSectorMs > 0
                ? previousSectorMs
                : null;
    }

    /**
     * Rebuilds participants from four views of the result: lap statistics by driver and car key,
     * and standings, collision counts and penalties by car id. The participant keys are the union
     * of the driver|car keys seen in laps and the standing cars whose car data names a driver;
     * only when both are empty are bare driver keys used. Each participant is filled in, positions
     * are derived across all of them, and only then are they saved.
     */
    private void importParticipants(
        JsonNode root,
        RaceSession raceSession,
        Map<String, DriverProfile> profilesByDriverKey,
        Map<String, String> driverNamesByKey,
        Map<String, CarData> carsByKey
    ) {

        Map<String, ParticipantStats> statsByKey =
            readParticipantStats(
                root.path("laps")
            );

        Map<String, StandingData> standingsByCarKey =
            readStandings(
                root.path("car_standings")
            );

        Map<String, Integer> collisionsByCarKey =
            readCollisionCounts(
                root.path("collisions")
            );

        Map<String, PenaltyData> penaltiesByCarKey =
            readPenalties(
                root.path("penalty_collection")
                    .path("session_penalties")
            );

        java.util.List<String> participantKeys =
            new java.util.ArrayList<>(
                statsByKey.keySet()
            );

        for (String carKey : standingsByCarKey.keySet()) {

            CarData carData =
                carsByKey.getOrDefault(
                    carKey,
                    CarData.empty()
                );

            if (!carData.driverKey().isBlank()) {
                participantKeys.add(
                    carData.driverKey()
                        + "|"
                        + carKey
                );
            }
        }

        java.util.List<SessionParticipant> importedParticipants =
            new java.util.ArrayList<>();

        // Bare driver keys have no '|' part, so those participants get an empty car key and
        // therefore empty car, standing and penalty data.
        if (participantKeys.isEmpty()) {
            participantKeys.addAll(
                driverNamesByKey.keySet()
            );
        }

        // distinct removes a key that appears both in the lap statistics and in the standings;
        // sorting makes the creation order independent of HashMap iteration.
        for (String participantKey : participantKeys
            .stream()
            .distinct()
            .sorted()
            .toList()) {

            // split with limit 2 keeps any further '|' in the car part; the key 'g1|c1' gives
            // driver 'g1' and car 'c1'.
            String[] parts =
                participantKey.split(
                    "\\|",
                    2
                );

            String driverKey =
                parts[0];

            String carKey =
                parts.length > 1
                    ? parts[1]
                    : "";

            DriverProfile profile =
                profilesByDriverKey.get(
                    driverKey
                );

            String steamId64 =
                profile == null
                    ? ""
                    : profile.getSteamId64();

            String importedDriverName =
                driverNamesByKey.getOrDefault(
                    driverKey,
                    ""
                );

            // A generic imported name is replaced by the profile's display name or, without a
            // profile, by the sanitizer's safe display name; any other imported name is used as it
            // is.
            String driverName =
                DriverNameSanitizer
                        .isGenericDriverName(
                            importedDriverName
                        )
                    ? profile == null
                        ? DriverNameSanitizer
                            .safeDisplayName(
                                steamId64,
                                importedDriverName
                            )
                        : profile
                            .getDisplayName()
                    : importedDriverName;

            CarData carData =
                carsByKey.getOrDefault(
                    carKey,
                    CarData.empty()
                );

            ParticipantStats stats =
                statsByKey.getOrDefault(
                    participantKey,
                    ParticipantStats.empty()
                );

            StandingData standing =
                standingsByCarKey.getOrDefault(
                    carKey,
                    StandingData.empty()
                );

            // participant() substitutes a placeholder steam id and car id when they are blank, so
            // the lookup key is never empty.
            SessionParticipant participant =
                participant(
                    raceSession,
                    steamId64,
                    driverName,
                    carData.carId()
                );

            participant.setDriverProfile(
                profile
            );

            participant.setDriverName(
                driverName
            );

            // Keeps the car id from participant(), such as 'unknown-car', when the car data has
            // none.
            participant.setCarId(
                carData.carId().isBlank()
                    ? participant.getCarId()
                    : carData.carId()
            );

            participant.setCarName(
                carData.name()
            );

            participant.setCarPreset(
                carData.preset()
            );

            participant.setRaceNumber(
                carData.raceNumber()
            );

            participant.setPerformanceIndicator(
                carData.performanceIndicator()
            );

            participant.setPerformanceClass(
                performanceClass(
                    carData.performanceIndicator()
                )
            );

            participant.setConnected(
                false
            );

            participant.setBestLapMs(
                stats.bestLapMs()
            );

            participant.setAverageLapMs(
                stats.averageLapMs()
            );

            participant.setLapCount(
                stats.lapCount()
            );

            participant.setValidLapCount(
                stats.validLapCount()
            );

            participant.setTotalKm(
                standing.totalKm()
            );

            participant.setTotalFuelLiters(
                standing.totalFuelLiters()
            );

            participant.setEnergyConsumed(
                standing.energyConsumed()
            );

            participant.setEnergyType(
                standing.energyType()
            );

            participant.setCollisionCount(
                collisionsByCarKey.getOrDefault(
                    carKey,
                    0
                )
            );

            PenaltyData penaltyData =
                penaltiesByCarKey.getOrDefault(
                    carKey,
                    PenaltyData.empty()
                );

            participant.setPendingPenaltyCount(
                penaltyData.pendingPenaltyCount()
            );

            participant.setClearedPenaltyCount(
                penaltyData.clearedPenaltyCount()
            );

            participant.setPenaltyCount(
                penaltyData.totalPenaltyCount()
            );

            participant.setPenaltyTimeMs(
                penaltyData.penaltyTimeMs()
            );

            participant.setStartingPosition(
                standing.startingPosition()
            );

            participant.setDnf(
                false
            );

            // A participant without any timed lap is marked as did-not-start, which also moves it
            // to the end of the derived order.
            participant.setDns(
                stats.lapCount() <= 0
            );

            // firstSeenAt is set only when empty, so a participant that participant() found in the
            // repository keeps its earlier value.
            if (
                participant.getFirstSeenAt()
                    == null
            ) {
                participant.setFirstSeenAt(
                    raceSession
                        .getSessionStartedAt()
                );
            }

            participant.setLastSeenAt(
                raceSession.getSessionFinishedAt()
            );

            importedParticipants.add(
                participant
            );
        }

        // Positions must be assigned before saving, because the assignment only changes the
        // objects in memory.
        assignDerivedFinishPositions(
            importedParticipants,
            statsByKey
        );

        for (SessionParticipant participant : importedParticipants) {
            participantRepository.save(
                participant
            );
        }
    }

    /**
     * Numbers the participants from 1 in this order: participants with laps before DNS or lap-less
     * ones, then more laps, more total km (null counts as 0), less total lap time, a faster best
     * lap (null or non-positive last), a lower starting position (null last), then driver name and
     * car name. For example, A and B with 10 laps and equal km are separated by total time, so A
     * at 900000 ms is first ahead of B at 905000 ms.
     */
    private void assignDerivedFinishPositions(
        List<SessionParticipant> participants,
        Map<String, ParticipantStats> statsByKey
    ) {

        // The total lap time is looked up with the participant's steam id and car id joined by
        // '|'; when no statistics entry has that key the total is 0.
        List<SessionParticipant> sortedParticipants =
            participants
                .stream()
                .sorted(
                    Comparator
                        .comparingInt(
                            (
                                SessionParticipant participant
                            ) ->
                                participant.isDns()
                                    || participant.getLapCount() <= 0
                                    ? 1
                                    : 0
                        )
                        .thenComparing(
                            Comparator
                                .comparingInt(
                                    (
                                        SessionParticipant participant
                                    ) ->
                                        participant.getLapCount()
                                )
                                .reversed()
                        )
                        .thenComparing(
                            Comparator
                                .comparingDouble(
                                    (
                                        SessionParticipant participant
                                    ) ->
                                        safeDouble(
                                            participant
                                                .getTotalKm()
                                        )
                                )
                                .reversed()
                        )
                        .thenComparingInt(
                            participant ->
                                statsByKey
                                    .getOrDefault(
                                        participantImportKey(
                                            participant
                                        ),
                                        ParticipantStats
                                            .empty()
                                    )
                                    .totalLapMs()
                        )
                        .thenComparingInt(
                            participant ->
                                positiveOrMax(
                                    participant
                                        .getBestLapMs()
                                )
                        )
                        .thenComparingInt(
                            participant ->
                                participant
                                        .getStartingPosition()
                                        == null
                                    ? Integer.MAX_VALUE
                                    : participant
                                        .getStartingPosition()
                        )
                        .thenComparing(
                            participant ->
                                value(
                                    participant
                                        .getDriverName()
                                )
                        )
                        .thenComparing(
                            participant ->
                                value(
                                    participant
                                        .getCarName()
                                )
                        )
                )
                .toList();

        for (
            int index = 0;
            index < sortedParticipants.size();
            index++
        ) {
            sortedParticipants
                .get(index)
                .setFinishPosition(
                    index + 1
                );
        }
    }

    /**
     * Adds up the laps array per 'driver_key|car_key'; entries with a non-positive time add to no
     * count. valid is taken as true when the field is missing. For example, times 90000, 0 and
     * 88000, with valid false on the last one, give lapCount 2, validLapCount 1, best 88000 and
     * total 178000.
     */
    private Map<String, ParticipantStats> readParticipantStats(
        JsonNode lapsNode
    ) {

        Map<String, ParticipantStats> statsByKey =
            new HashMap<>();

        if (!lapsNode.isArray()) {
            return statsByKey;
        }

        for (JsonNode lapNode : lapsNode) {

            String driverKey =
                compositeKey(
                    lapNode.path("driver_key")
                );

            String carKey =
                compositeKey(
                    lapNode.path("car_key")
                );

            ParticipantStats current =
                statsByKey.getOrDefault(
                    driverKey + "|" + carKey,
                    ParticipantStats.empty()
                );

            int lapTimeMs =
                lapNode.path("time")
                    .asInt(0);

            int lapCount =
                current.lapCount()
                    + (lapTimeMs > 0
                        ? 1
                        : 0);

            int validLapCount =
                current.validLapCount()
                    + (
                        lapNode.path("valid")
                                .asBoolean(true)
                            && lapTimeMs > 0
                            ? 1
                            : 0
                    );

            // While best is still 0, the current time is taken even when it is 0, so a leading
            // zero-time lap leaves best at 0 until a timed lap arrives.
            int bestLapMs =
                current.bestLapMs() <= 0
                    || (
                        lapTimeMs > 0
                            && lapTimeMs
                                < current.bestLapMs()
                    )
                        ? lapTimeMs
                        : current.bestLapMs();

            // Math.max keeps negative times from lowering the total.
            int totalLapMs =
                current.totalLapMs()
                    + Math.max(
                        0,
                        lapTimeMs
                    );

            statsByKey.put(
                driverKey + "|" + carKey,
                new ParticipantStats(
                    lapCount,
                    validLapCount,
                    bestLapMs,
                    totalLapMs
                )
            );
        }

        return statsByKey;
    }

    /**
     * Maps standings by the flattened car_id and stores the 1-based array position as finish
     * position, together with starting position, distance, fuel and energy. A repeated car id
     * keeps the later entry, but both entries advance the position counter.
     */
    private Map<String, StandingData> readStandings(
        JsonNode standingsNode
    ) {

        Map<String, StandingData> standingsByCarKey =
            new HashMap<>();

        if (!standingsNode.isArray()) {
            return standingsByCarKey;
        }

        int finishPosition = 1;

        for (JsonNode standingNode : standingsNode) {

            String carKey =
                compositeKey(
                    standingNode.path("car_id")
                );

            standingsByCarKey.put(
                carKey,
                new StandingData(
                    intValue(
                        standingNode,
                        "starting_position"
                    ),
                    finishPosition++,
                    doubleValue(
                        standingNode,
                        "total_km"
                    ),
                    doubleValue(
                        standingNode,
                        "total_fuel_liters"
                    ),
                    doubleValue(
                        standingNode,
                        "energy_source_consumed"
                    ),
                    text(
                        standingNode,
                        "energy_source_type"
                    )
                )
            );
        }

        return standingsByCarKey;
    }

    /**
     * Counts collision entries per car_id; each entry adds one to its own car only, and entries
     * without a car id are ignored.
     */
    private Map<String, Integer> readCollisionCounts(
        JsonNode collisionsNode
    ) {

        Map<String, Integer> collisionsByCarKey =
            new HashMap<>();

        if (!collisionsNode.isArray()) {
            return collisionsByCarKey;
        }

        for (JsonNode collisionNode : collisionsNode) {

            String carKey =
                compositeKey(
                    collisionNode.path("car_id")
                );

            if (!carKey.isBlank()) {
                collisionsByCarKey.merge(
                    carKey,
                    1,
                    Integer::sum
                );
            }
        }

        return collisionsByCarKey;
    }

    /**
     * For each entry with a car_id, counts pending and cleared penalties and adds up their times.
     * One pending penalty of 5000 ms and two cleared ones of 3000 ms and -1 ms give counts 1 and
     * 2, a total of 3 and 8000 ms. A later entry for the same car replaces the earlier one and is
     * not added to it.
     */
    private Map<String, PenaltyData> readPenalties(
        JsonNode penaltiesNode
    ) {

        Map<String, PenaltyData> penaltiesByCarKey =
            new HashMap<>();

        if (!penaltiesNode.isArray()) {
            return penaltiesByCarKey;
        }

        for (JsonNode penaltyNode : penaltiesNode) {

            String carKey =
                compositeKey(
                    penaltyNode.path("car_id")
                );

            if (carKey.isBlank()) {
                continue;
            }

            int pendingCount =
                penaltyNode
                        .path("pending_penalties")
                        .isArray()
                    ? penaltyNode
                        .path("pending_penalties")
                        .size()
                    : 0;

            int clearedCount =
                penaltyNode
                        .path("cleared_penalties")
                        .isArray()
                    ? penaltyNode
                        .path("cleared_penalties")
                        .size()
                    : 0;

            int penaltyTimeMs =
                sumPenaltyTimeMs(
                    penaltyNode.path(
                        "pending_penalties"
                    )
                )
                    + sumPenaltyTimeMs(
                        penaltyNode.path(
                            "cleared_penalties"
                        )
                    );

            penaltiesByCarKey.put(
                carKey,
                new PenaltyData(
                    pendingCount,
                    clearedCount,
                    penaltyTimeMs
                )
            );
        }

        return penaltiesByCarKey;
    }

    /**
     * Adds up penalty_data.penalty_time_ms over an array, treating missing or negative values as
     * 0; a node that is not an array yields 0.
     */
    private int sumPenaltyTimeMs(
        JsonNode penaltiesNode
    ) {

        if (!penaltiesNode.isArray()) {
            return 0;
        }

        int sum = 0;

        for (JsonNode penaltyNode : penaltiesNode) {

            sum += Math.max(
                0,
                penaltyNode
                    .path("penalty_data")
                    .path(
                        "penalty_time_ms"
                    )
                    .asInt(0)
            );
        }

        return sum;
    }

    /**
     * Returns the stored participant for session, steam id and car id, or a new unsaved one. A
     * blank steam id is replaced by 'unknown-' plus the absolute hash of 'name|carId', so a driver
     * without a profile gets the same key for the same name and car each time. A blank car id
     * becomes 'unknown-car'.
     */
    private SessionParticipant participant(
        RaceSession raceSession,
        String steamId64,
        String driverName,
        String carId
    ) {

        String safeSteamId =
            steamId64 == null
                    || steamId64.isBlank()
                ? "unknown-"
                    + Math.abs(
                        (driverName + "|" + carId)
                            .hashCode()
                    )
                : steamId64;

        String safeCarId =
            carId == null
                    || carId.isBlank()
                ? "unknown-car"
                : carId;

        return participantRepository
            .findByRaceSessionAndSteamId64AndCarId(
                raceSession,
                safeSteamId,
                safeCarId
            )
            .orElseGet(() -> {

                SessionParticipant participant =
                    new SessionParticipant();

                participant.setRaceSession(
                    raceSession
                );

                participant.setSteamId64(
                    safeSteamId
                );

                participant.setDriverName(
                    DriverNameSanitizer
                        .safeDisplayName(
                            safeSteamId,
                            driverName
                        )
                );

                participant.setCarId(
                    safeCarId
                );

                return participant;
            });
    }

    /**
     * Finds the live session this result belongs to: RUNNING sessions, restricted to the server
     * instance when one is known, filtered by session type, track and layout, then the latest by
     * start time, where a missing start time ranks lowest. Through matches, a blank value on
     * either side matches anything.
     */
    private Optional<RaceSession> findMatchingRunningSession(
        JsonNode root
    ) {

        Long serverInstanceId =
            resultServerInstanceId(root);

        String sessionType =
            text(
                root,
                "session_type"
            );

        String trackName =
            text(
                root,
                "track_name"
            );

        String trackLayoutName =
            text(
                root,
                "track_layout_name"
            );

        List<RaceSession> candidates =
            serverInstanceId != null
                ? raceSessionRepository
                    .findByServerInstanceIdAndStatusOrderBySessionStartedAtDescImportedAtDesc(
                        serverInstanceId,
                        "RUNNING"
                    )
                : raceSessionRepository
                    .findByStatusOrderBySessionStartedAtDescImportedAtDesc(
                        "RUNNING"
                    );

        return candidates
            .stream()
            .filter(session ->
                matches(
                    session.getSessionType(),
                    sessionType
                )
            )
            .filter(session ->
                matches(
                    session.getTrackName(),
                    trackName
                )
            )
            .filter(session ->
                matches(
                    session.getTrackLayoutName(),
                    trackLayoutName
                )
            )
            .max(
                Comparator.comparing(session ->
                    session.getSessionStartedAt() == null
                        ? LocalDateTime.MIN
                        : session.getSessionStartedAt()
                )
            );
    }

    /**
     * Prefers acevo_server_instance_id, given as a number or as numeric text; otherwise it
     * extracts the number from server_name with SERVER_ID_IN_NAME_PATTERN. Returns null when
     * neither gives a number, including digit runs too long for a long.
     */
    private Long resultServerInstanceId(
        JsonNode root
    ) {

        Long explicit =
            longValue(
                root,
                "acevo_server_instance_id"
            );

        if (explicit != null) {
            return explicit;
        }

        String serverName =
            text(
                root,
                "server_name"
            );

        Matcher matcher =
            SERVER_ID_IN_NAME_PATTERN.matcher(
                serverName
            );

        if (!matcher.find()) {
            return null;
        }

        // Exactly one group is set per match: the one from the server alternative or the one from
        // the hash alternative.
        String value =
            matcher.group("server") != null
                ? matcher.group("server")
                : matcher.group("hash");

        try {
            return Long.parseLong(
                value
            );
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * Trims both values and treats a blank one as a wildcard, so 'Race' matches 'race', '' and
     * null, but not 'Qualify'.
     */
    private boolean matches(
        String left,
        String right
    ) {

        String safeLeft =
            left == null
                ? ""
                : left.trim();

        String safeRight =
            right == null
                ? ""
                : right.trim();

        return safeLeft.isBlank()
            || safeRight.isBlank()
            || safeLeft.equalsIgnoreCase(
                safeRight
            );
    }

    /**
     * Joins the participant's trimmed steam id and car id with '|'; this is the key used to look
     * up total lap time while sorting.
     */
    private String participantImportKey(
        SessionParticipant participant
    ) {

        return value(
            participant.getSteamId64()
        )
            + "|"
            + value(
                participant.getCarId()
            );
    }

    /**
     * Null becomes '' and any other text is trimmed, so callers can compare and sort without null
     * checks.
     */
    private String value(
        String text
    ) {

        return text == null
            ? ""
            : text.trim();
    }

    /**
     * Null and whitespace-only text both count as blank.
     */
    private boolean isBlank(
        String text
    ) {

        return text == null
            || text.trim().isBlank();
    }

    /**
     * Null becomes 0.0, which ranks a participant without distance last among those with equal lap
     * counts.
     */
    private double safeDouble(
        Double value
    ) {

        return value == null
            ? 0.0
            : value;
    }

    /**
     * Null and non-positive values become Integer.MAX_VALUE, so a participant without a best lap
     * sorts after every timed one.
     */
    private int positiveOrMax(
        Integer value
    ) {

        return value != null
            && value > 0
                ? value
                : Integer.MAX_VALUE;
    }

    /**
     * Builds a readable key 'result-<server>-<type>-<track>-<layout>-<time>' from sanitized header
     * fields. The time is the start formatted as yyyyMMddHHmmss or, without a parseable start, the
     * file name with each run of other characters replaced by '-', so 'result 7.json' becomes
     * 'result-7-json'. server is String.valueOf of the instance id, which gives the text null when
     * the field is absent.
     */
    private String buildResultSessionKey(
        String fileName,
        JsonNode root
    ) {

        String server =
            String.valueOf(
                longValue(
                    root,
                    "acevo_server_instance_id"
                )
            );

        String sessionType =
            sanitize(
                text(
                    root,
                    "session_type"
                )
            );

        String track =
            sanitize(
                text(
                    root,
                    "track_name"
                )
            );

        String layout =
            sanitize(
                text(
                    root,
                    "track_layout_name"
                )
            );

        String timestamp =
            sessionStartedAt(root)
                .map(time ->
                    time.format(
                        DateTimeFormatter.ofPattern(
                            "yyyyMMddHHmmss"
                        )
                    )
                )
                .orElse(
                    fileName.replaceAll(
                        "[^0-9A-Za-z]+",
                        "-"
                    )
                );

        return "result-"
            + server
            + "-"
            + sessionType
            + "-"
            + track
            + "-"
            + layout
            + "-"
            + timestamp;
    }

    /**
     * The start time comes from session_started_at and falls back to timestamp; either must match
     * dd.MM.yyyy HH:mm:ss.
     */
    private Optional<LocalDateTime> sessionStartedAt(
        JsonNode root
    ) {

        return parseTimestamp(
            text(
                root,
                "session_started_at"
            )
        )
            .or(() ->
                parseTimestamp(
                    text(
                        root,
                        "timestamp"
                    )
                )
            );
    }

    /**
     * The finish time prefers timestamp and falls back to the start fields, so when only one of
     * the two is present, start and finish are equal.
     */
    private Optional<LocalDateTime> sessionFinishedAt(
        JsonNode root
    ) {

        return parseTimestamp(
            text(
                root,
                "timestamp"
            )
        )
            .or(() -> sessionStartedAt(root));
    }

    /**
     * Reads specialization.base.session_duration_ms; a missing value gives 0.
     */
    private long plannedDurationMs(
        JsonNode root
    ) {

        return root.path("specialization")
            .path("base")
            .path(
                "session_duration_ms"
            )
            .asLong(0L);
    }

    /**
     * Returns empty for blank input or text that does not match DISPLAY_TIMESTAMP, so callers pick
     * their own fallback.
     */
    private Optional<LocalDateTime> parseTimestamp(
        String value
    ) {

        if (value == null || value.isBlank()) {
            return Optional.empty();
        }

        try {
            return Optional.of(
                LocalDateTime.parse(
                    value,
                    DISPLAY_TIMESTAMP
                )
            );
        } catch (DateTimeParseException ex) {
            return Optional.empty();
        }
    }

    /**
     * Joins first and last name and trims the result, so a lone first or last name is used; only
     * when both are blank is the nickname returned, which may itself be empty.
     */
    private String driverName(
        JsonNode driverNode
    ) {

        String firstName =
            text(
                driverNode,
                "first_name"
            );

        String lastName =
            text(
                driverNode,
                "last_name"
            );

        String displayName =
            (firstName + " " + lastName)
                .trim();

        if (!displayName.isBlank()) {
            return displayName;
        }

        return text(
            driverNode,
            "nickname"
        );
    }

    /**
     * Reads the entry at the given index of the split array as milliseconds; a missing or too
     * short array, or a non-numeric entry, yields 0, which mergeSector treats as no value.
     */
    private int splitMillis(
        JsonNode lapNode,
        int index
    ) {

        JsonNode splitNode =
            lapNode.path("split");

        if (
            splitNode.isArray()
                && splitNode.size() > index
                && splitNode.get(index)
                    .isNumber()
        ) {
            return splitNode
                .get(index)
                .asInt();
        }

        return 0;
    }

    /**
     * Snapshot of the session's laps taken before they are deleted, with two lookups for copying
     * sector times over: by result lap number, and by steam id, car name, race number and driver
     * lap number.
     */
    private record ExistingLapIndex(
        Map<Integer, DriverLap> byResultLapNumber,
        Map<String, DriverLap> byParticipantLapKey
    ) {

        private static ExistingLapIndex of(
            List<DriverLap> laps
        ) {

            Map<Integer, DriverLap> byResultLapNumber =
                new HashMap<>();

            Map<String, DriverLap> byParticipantLapKey =
                new HashMap<>();

            for (DriverLap lap : laps) {

                if (lap.getResultLapNumber() != null) {
                    // putIfAbsent keeps the first lap per key in the order the repository returned
                    // them, which is ascending result lap number.
                    byResultLapNumber.putIfAbsent(
                        lap.getResultLapNumber(),
                        lap
                    );
                }

                byParticipantLapKey.putIfAbsent(
                    participantLapKey(
                        lap.getSteamId64(),
                        lap.getCarName(),
                        lap.getRaceNumber(),
                        lap.getDriverLapNumber()
                    ),
                    lap
                );
            }

            return new ExistingLapIndex(
                byResultLapNumber,
                byParticipantLapKey
            );
        }

        /**
         * A hit by result lap number is returned without comparing driver or car; the participant
         * key is consulted only when no lap had that number.
         */
        private DriverLap find(
            int resultLapNumber,
            String steamId64,
            String carName,
            String raceNumber,
            int driverLapNumber
        ) {

            DriverLap byResultLap =
                byResultLapNumber.get(
                    resultLapNumber
                );

            if (byResultLap != null) {
                return byResultLap;
            }

            return byParticipantLapKey.get(
                participantLapKey(
                    steamId64,
                    carName,
                    raceNumber,
                    driverLapNumber
                )
            );
        }

        /**
         * Nulls become '' and a null driver lap number becomes 0: steam id '765', car 'GT3', no
         * race number and lap 2 give '765|GT3||2'.
         */
        private static String participantLapKey(
            String steamId64,
            String carName,
            String raceNumber,
            Integer driverLapNumber
        ) {

            return valueOf(
                steamId64
            )
                + "|"
                + valueOf(
                    carName
                )
                + "|"
                + valueOf(
                    raceNumber
                )
                + "|"
                + (
                    driverLapNumber == null
                        ? 0
                        : driverLapNumber
                );
        }

        private static String valueOf(
            String value
        ) {

            return value == null
                ? ""
                : value.trim();
        }
    }

    /**
     * Size above 0 means content; a file whose size cannot be read is treated as empty and
     * skipped.
     */
    private boolean hasContent(Path path) {

        try {
            return Files.size(
                path
            ) > 0L;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Returns the field as trimmed text, '' when missing or null; an object value is flattened
     * with compositeKey, so {a:1,b:2} becomes '1:2'.
     */
    private String text(
        JsonNode node,
        String fieldName
    ) {

        JsonNode value =
            node.path(fieldName);

        if (value.isObject()) {
            return compositeKey(value);
        }

        return value.asText("").trim();
    }

    /**
     * Accepts a JSON number or numeric text such as '42'; unparseable text and blank or missing
     * values give null. A fractional number is truncated by asLong.
     */
    private Long longValue(
        JsonNode node,
        String fieldName
    ) {

        JsonNode value =
            node.path(fieldName);

        if (value.isNumber()) {
            return value.asLong();
        }

        if (!value.asText("").isBlank()) {
            try {
                return Long.parseLong(
                    value.asText()
                );
            } catch (NumberFormatException ex) {
                return null;
            }
        }

        return null;
    }

    /**
     * Same rules as longValue for int: the number 12.9 becomes 12, while the text '12.9' fails to
     * parse and gives null.
     */
    private Integer intValue(
        JsonNode node,
        String fieldName
    ) {

        JsonNode value =
            node.path(fieldName);

        if (value.isNumber()) {
            return value.asInt();
        }

        if (!value.asText("").isBlank()) {
            try {
                return Integer.parseInt(
                    value.asText()
                );
            } catch (NumberFormatException ex) {
                return null;
            }
        }

        return null;
    }

    /**
     * Same rules as longValue for double; numeric text such as '12.5' is parsed, and blank or
     * unparseable text gives null.
     */
    private Double doubleValue(
        JsonNode node,
        String fieldName
    ) {

        JsonNode value =
            node.path(fieldName);

        if (value.isNumber()) {
            return value.asDouble();
        }

        if (!value.asText("").isBlank()) {
            try {
                return Double.parseDouble(
                    value.asText()
                );
            } catch (NumberFormatException ex) {
                return null;
            }
        }

        return null;
    }

    /**
     * Maps the performance indicator onto letter bands: 16 and above S, 14 to 15 A, 12 to 13 B, 10
     * to 11 C, 8 to 9 D, below 8 E; for example 13 gives B, and null gives ''.
     */
    private String performanceClass(
        Integer performanceIndicator
    ) {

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
     * Flattens an object node to 'a:b' from its a and b fields, each '' when missing, so {a:'x'}
     * gives 'x:'; any other node returns its text, or '' when missing.
     */
    private String compositeKey(
        JsonNode node
    ) {

        if (!node.isObject()) {
            return node.asText("");
        }

        return node.path("a")
            .asText("")
            + ":"
            + node.path("b")
                .asText("");
    }

    /**
     * Lower-cases with Locale.ROOT, turns each run of characters outside a-z and 0-9, accented
     * letters included, into one '-', and trims one leading and one trailing '-'; 'Monza GP '
     * gives 'monza-gp'.
     */
    private String sanitize(
        String value
    ) {

        return (
            value == null
                ? ""
                : value
                    .trim()
                    .toLowerCase(
                        Locale.ROOT
                    )
        )
            .replaceAll(
                "[^a-z0-9]+",
                "-"
            )
            .replaceAll(
                "(^-|-$)",
                ""
            );
    }

    /**
     * Returns the first free slug: the slug of the name, or 'fahrer-' plus the last six characters
     * of the steam id when the name yields none, then the same with -2, -3 and so on; with 'max'
     * taken the result is 'max-2'. A steam id shorter than six characters is used whole.
     */
    private String uniqueSlug(
        String displayName,
        String steamId64
    ) {

        String baseSlug =
            slug(displayName);

        if (baseSlug.isBlank()) {

            baseSlug =
                "fahrer-"
                    + steamId64.substring(
                        Math.max(
                            0,
                            steamId64.length()
                                - 6
                        )
                    );
        }

        String candidate =
            baseSlug;

        int index =
            2;

        // Each probe is a repository query, so n existing variants cost n+1 queries.
        while (
            driverProfileRepository.existsBySlug(
                candidate
            )
        ) {

            candidate =
                baseSlug
                    + "-"
                    + index;

            index++;
        }

        return candidate;
    }

    /**
     * Decomposes with NFD and drops combining marks so 'Élan Racing' becomes 'elan-racing', then
     * collapses the remaining characters the same way sanitize does; letters outside a-z without a
     * plain base letter turn into separators.
     */
    private String slug(
        String value
    ) {

        String normalized =
            Normalizer.normalize(
                value == null
                    ? ""
                    : value,
                Normalizer.Form.NFD
            )
                .replaceAll(
                    "\\p{M}",
                    ""
                )
                .toLowerCase(
                    Locale.ROOT
                )
                .replaceAll(
                    "[^a-z0-9]+",
                    "-"
                )
                .replaceAll(
                    "(^-|-$)",
                    ""
                );

        // Cuts at 80 characters and removes the single trailing '-' that the cut may leave.
        return normalized.length() > 80
            ? normalized
                .substring(0, 80)
                .replaceAll("-$", "")
            : normalized;
    }

    /**
     * Outcome of one file import: imported marks newly written data, while the message also serves
     * as a status code for processed.
     */
    public record ImportResult(
        boolean imported,
        String message
    ) {

        /**
         * True für alle Result-Dateien, die als dauerhaft erledigt gelten und daher
         * ins Archiv verschoben werden dürfen: neu importierte Runden, bereits
         * importierte Duplikate und bewusst verworfene leere Sessions.
         */
        public boolean processed() {

            // processed() matches on message prefixes, so the texts importResultFile returns for
            // already imported and empty results must keep these exact beginnings; otherwise such
            // files stay in the results directory and are checked again on every run.
            return imported
                || (
                    message != null
                        && (
                            message.startsWith(
                                "Result wurde bereits importiert"
                            )
                                || message.startsWith(
                                    "Result enthaelt keine Fahrer und keine Runden"
                                )
                        )
                );
        }
    }

    /**
     * Car details from the cars array; empty() supplies blank strings and a null indicator, so a
     * lookup with an unknown car key needs no null checks.
     */
    private record CarData(
        String carId,
        String driverKey,
        String name,
        String preset,
        String raceNumber,
        Integer performanceIndicator
    ) {

        private static CarData empty() {

            return new CarData(
                "",
                "",
                "",
                "",
                "",
                null
            );
        }
    }

    /**
     * Lap aggregates per driver|car key; only laps with a positive time add to the counts.
     */
    private record ParticipantStats(
        int lapCount,
        int validLapCount,
        int bestLapMs,
        int totalLapMs
    ) {

        /**
         * Rounds the float average to the nearest millisecond: a total of 185001 over 2 laps gives
         * 92501, because 92500.5 rounds up; zero laps gives 0.
         */
        private int averageLapMs() {

            return lapCount <= 0
                ? 0
                : Math.round(
                    (float)
                        totalLapMs
                            / lapCount
                );
        }

        private static ParticipantStats empty() {

            return new ParticipantStats(
                0,
                0,
                0,
                0
            );
        }
    }

    /**
     * Standing fields per car; empty() leaves the numeric fields null, which the sort treats as 0
     * km and as no starting position.
     */
    private record StandingData(
        Integer startingPosition,
        Integer finishPosition,
        Double totalKm,
        Double totalFuelLiters,
        Double energyConsumed,
        String energyType
    ) {

        private static StandingData empty() {

            return new StandingData(
                null,
                null,
                null,
                null,
                null,
                ""
            );
        }
    }

    /**
     * Penalty counts and time per car; totalPenaltyCount is pending plus cleared, so one pending
     * and two cleared penalties give 3.
     */
    private record PenaltyData(
        int pendingPenaltyCount,
        int clearedPenaltyCount,
        int penaltyTimeMs
    ) {

        private int totalPenaltyCount() {

            return pendingPenaltyCount
                + clearedPenaltyCount;
        }

        private static PenaltyData empty() {

            return new PenaltyData(
                0,
                0,
                0
            );
        }
    }
}
