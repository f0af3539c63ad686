/*
 * Imports race result JSON files from the server's results directory into sessions, driver
 * profiles, aliases and laps. importAllResults lists the directory and hands each non-empty .json
 * file to importResultFile. That method skips files whose name is already stored as a session,
 * parses the JSON and saves the session first. It then resolves drivers by their player_id, reads
 * names and cars, and finally stores one lap row per lap entry that belongs to a known driver.
 * Drivers, cars and laps are joined through keys that all pass through compositeKey, and failures
 * are reported through ImportResult instead of being thrown.
 */
package de.fenlatix.ace.persistence.services;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.fenlatix.ace.persistence.DriverAlias;
import de.fenlatix.ace.persistence.DriverLap;
import de.fenlatix.ace.persistence.DriverProfile;
import de.fenlatix.ace.persistence.RaceSession;
import de.fenlatix.ace.persistence.repository.DriverAliasRepository;
import de.fenlatix.ace.persistence.repository.DriverLapRepository;
import de.fenlatix.ace.persistence.repository.DriverProfileRepository;
import de.fenlatix.ace.persistence.repository.RaceSessionRepository;
import de.fenlatix.ace.services.AceServerProcessService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AceResultImportService {

    private static final Logger LOG = LoggerFactory.getLogger(AceResultImportService.class);

    /**
     * Supplies the results directory; the repositories below are the ones written during an
     * import.
     */
    private final AceServerProcessService serverProcessService;
    private final ObjectMapper objectMapper;
    private final DriverProfileRepository driverProfileRepository;
    private final DriverAliasRepository driverAliasRepository;
    private final RaceSessionRepository raceSessionRepository;
    private final DriverLapRepository driverLapRepository;

    public AceResultImportService(AceServerProcessService serverProcessService,
                                  ObjectMapper objectMapper,
                                  DriverProfileRepository driverProfileRepository,
                                  DriverAliasRepository driverAliasRepository,
                                  RaceSessionRepository raceSessionRepository,
                                  DriverLapRepository driverLapRepository) {
        this.serverProcessService = serverProcessService;
        this.objectMapper = objectMapper;
        this.driverProfileRepository = driverProfileRepository;
        this.driverAliasRepository = driverAliasRepository;
        this.raceSessionRepository = raceSessionRepository;
        this.driverLapRepository = driverLapRepository;
    }

    /**
     * Returns how many files were newly imported: rejected or already imported files are not
     * counted, and a missing directory or a listing error yields 0. Because importResultFile is
     * called on this object rather than through the Spring proxy, all files of one run share this
     * method's single transaction.
     */
    @Transactional
    public int importAllResults() {
        Path resultsDirectory = serverProcessService.getResultsDirectory();
        if (!Files.isDirectory(resultsDirectory)) {
            return 0;
        }

        // The stream is lazy and closed by try-with-resources; the filters run per file in order,
        // so the import only happens for regular, non-empty .json files, and its boolean decides
        // whether the file is counted.
        try (Stream<Path> files = Files.list(resultsDirectory)) {
            return (int) files
                    .filter(path -> Files.isRegularFile(path))
                    .filter(path -> path.getFileName().toString().endsWith(".json"))
                    .filter(this::hasContent)
                    .filter(path -> importResultFile(path).imported())
                    .count();
        } catch (IOException ex) {
            LOG.warn("ACEvo Result Import konnte das Results-Verzeichnis nicht lesen: {}", resultsDirectory, ex);
            return 0;
        }
    }

    /**
     * Guards against null, non-files and empty files, then rejects a file whose name already
     * exists as a session, so running the import again over the same directory adds nothing. The
     * JSON is parsed before anything is saved, so a parse error leaves no session behind.
     */
    @Transactional
    public ImportResult importResultFile(Path resultFile) {
        if (resultFile == null || !Files.isRegularFile(resultFile) || !hasContent(resultFile)) {
            return new ImportResult(false, "Keine auswertbare Result-Datei.");
        }

        String fileName = resultFile.getFileName().toString();
        if (raceSessionRepository.existsByResultFileName(fileName)) {
            return new ImportResult(false, "Result wurde bereits importiert.");
        }

        try {
            JsonNode root = objectMapper.readTree(resultFile.toFile());
            RaceSession raceSession = createRaceSession(fileName, root);
            // Drivers are read in two passes over the same array: the profile map leaves out
            // drivers without a player_id, while the name map keeps every driver.
            Map<String, DriverProfile> profilesByDriverKey = importDrivers(root.path("drivers"));
            Map<String, String> driverNamesByKey = readDriverNames(root.path("drivers"));
            Map<String, CarData> carsByKey = readCars(root.path("cars"));

            importLaps(root.path("laps"), raceSession, profilesByDriverKey, driverNamesByKey, carsByKey);
            LOG.info("ACEvo Result [{}] wurde in Fahrerprofil-Daten importiert.", fileName);
            return new ImportResult(true, "Result importiert.");
        } catch (IOException ex) {
            LOG.warn("ACEvo Result [{}] konnte nicht importiert werden", resultFile, ex);
            return new ImportResult(false, "Result konnte nicht gelesen werden.");
        }
    }

    /**
     * Builds and saves the session header; text() turns missing or null fields into empty strings
     * and object values into an a:b key, and is_completed defaults to false when missing.
     */
    private RaceSession createRaceSession(String fileName, JsonNode root) {
        RaceSession raceSession = new RaceSession();
        raceSession.setResultFileName(fileName);
        raceSession.setServerName(text(root, "server_name"));
        raceSession.setSeasonGuid(compositeKey(root.path("season_guid")));
        raceSession.setSessionName(text(root, "session_name"));
        raceSession.setSessionType(text(root, "session_type"));
        raceSession.setTrackName(text(root, "track_name"));
        raceSession.setTrackLayoutName(text(root, "track_layout_name"));
        raceSession.setCompleted(root.path("is_completed").asBoolean(false));
        raceSession.setImportedAt(LocalDateTime.now());
        return raceSessionRepository.save(raceSession);
    }

    /**
     * Maps each driver's guid key to a profile, found by player_id (stored as steamId64) or newly
     * created, and records the current name as an alias. Drivers with a blank player_id are
     * skipped, so their laps are dropped later; if two drivers share a guid key, the later one
     * wins.
     */
    private Map<String, DriverProfile> importDrivers(JsonNode driversNode) {
        Map<String, DriverProfile> profilesByDriverKey = new HashMap<>();
        if (!driversNode.isArray()) {
            return profilesByDriverKey;
        }

        for (JsonNode driverNode : driversNode) {
            String steamId64 = text(driverNode, "player_id");
            String driverName = driverName(driverNode);
            if (steamId64.isBlank()) {
                continue;
            }

            DriverProfile profile = driverProfileRepository.findBySteamId64(steamId64)
                    .orElseGet(() -> createDriverProfile(steamId64, driverName));
            updateAlias(profile, driverName);
            profilesByDriverKey.put(compositeKey(driverNode.path("guid")), profile);
        }
        return profilesByDriverKey;
    }

    /**
     * Keeps the name for every guid key, including drivers without a player_id; a driver with no
     * name maps to an empty string, and importLaps then uses that empty string rather than the
     * profile name.
     */
    private Map<String, String> readDriverNames(JsonNode driversNode) {
        Map<String, String> driverNamesByKey = new HashMap<>();
        if (!driversNode.isArray()) {
            return driverNamesByKey;
        }

        for (JsonNode driverNode : driversNode) {
            driverNamesByKey.put(compositeKey(driverNode.path("guid")), driverName(driverNode));
        }
        return driverNamesByKey;
    }

    /**
     * New profiles start non-public. With a blank name, the display name uses the last six
     * characters of the id, e.g. id 12345678 gives Fahrer 345678; Math.max makes an id shorter
     * than six be used whole.
     */
    private DriverProfile createDriverProfile(String steamId64, String driverName) {
        DriverProfile profile = new DriverProfile();
        profile.setSteamId64(steamId64);
        profile.setDisplayName(driverName.isBlank() ? "Fahrer " + steamId64.substring(Math.max(0, steamId64.length() - 6)) : driverName);
        profile.setSlug(uniqueSlug(profile.getDisplayName(), steamId64));
        profile.setPublicProfile(false);
        return driverProfileRepository.save(profile);
    }

    /**
     * Blank names create no alias. Otherwise the alias for this profile and exact name is looked
     * up or created with firstSeenAt now, and lastSeenAt moves to now on every import, so a
     * returning name keeps its first sighting.
     */
    private void updateAlias(DriverProfile profile, String driverName) {
        if (driverName == null || driverName.isBlank()) {
            return;
        }

        LocalDateTime now = LocalDateTime.now();
        DriverAlias alias = driverAliasRepository.findByDriverProfileAndDriverName(profile, driverName)
                .orElseGet(() -> {
                    DriverAlias newAlias = new DriverAlias();
                    newAlias.setDriverProfile(profile);
                    newAlias.setDriverName(driverName);
                    newAlias.setFirstSeenAt(now);
                    return newAlias;
                });
        alias.setLastSeenAt(now);
        driverAliasRepository.save(alias);
    }

    /**
     * Indexes cars by their car_id key with display name and race number; when two cars share a
     * key, the last one wins.
     */
    private Map<String, CarData> readCars(JsonNode carsNode) {
        Map<String, CarData> carsByKey = new HashMap<>();
        if (!carsNode.isArray()) {
            return carsByKey;
        }

        for (JsonNode carNode : carsNode) {
            carsByKey.put(compositeKey(carNode.path("car_id")), new CarData(
                    text(carNode, "model_displayname"),
                    text(carNode, "race_number")
            ));
        }
        return carsByKey;
    }

    /**
     * Stores laps in file order. resultLapNumber is the 1-based position in the laps array and
     * advances for every entry, skipped ones included, so numbers match the file: for entries A,
     * unknown driver, C the stored laps get 1 and 3.
     */
    private void importLaps(JsonNode lapsNode,
                            RaceSession raceSession,
                            Map<String, DriverProfile> profilesByDriverKey,
                            Map<String, String> driverNamesByKey,
                            Map<String, CarData> carsByKey) {
        if (!lapsNode.isArray()) {
            return;
        }

        Map<String, Integer> driverLapNumbers = new HashMap<>();
        int resultLapNumber = 1;
        for (JsonNode lapNode : lapsNode) {
            String driverKey = compositeKey(lapNode.path("driver_key"));
            String carKey = compositeKey(lapNode.path("car_key"));
            DriverProfile profile = profilesByDriverKey.get(driverKey);
            if (profile == null) {
                resultLapNumber++;
                continue;
            }

            // Skips a position that already has a lap in this session, so no position is stored
            // twice.
            if (driverLapRepository.existsByRaceSessionAndResultLapNumber(raceSession, resultLapNumber)) {
                resultLapNumber++;
                continue;
            }

            // A lap whose car key is unknown is still stored, with empty car name and race number.
            CarData carData = carsByKey.getOrDefault(carKey, new CarData("", ""));
            String driverName = driverNamesByKey.getOrDefault(driverKey, profile.getDisplayName());
            // Counts laps per driver and car pair: merge inserts 1 for the first lap and adds 1
            // after that, so a driver's second lap in the same car gets 2, while a change of car
            // starts again at 1.
            int driverLapNumber = driverLapNumbers.merge(driverKey + "|" + carKey, 1, Integer::sum);

            driverLapRepository.save(createDriverLap(
                    raceSession,
                    profile,
                    driverName,
                    lapNode,
                    carData,
                    resultLapNumber,
                    driverLapNumber
            ));
            resultLapNumber++;
        }
    }

    /**
     * Copies the track names from the session and the steam id from the profile onto the lap row.
     * Time and sectors default to 0 when missing, while flags and valid stay null unless the JSON
     * holds a number or boolean, which keeps missing data apart from 0 or false.
     */
    private DriverLap createDriverLap(RaceSession raceSession,
                                      DriverProfile profile,
                                      String driverName,
                                      JsonNode lapNode,
                                      CarData carData,
                                      int resultLapNumber,
                                      int driverLapNumber) {
        DriverLap lap = new DriverLap();
        lap.setRaceSession(raceSession);
        lap.setDriverProfile(profile);
        lap.setSteamId64(profile.getSteamId64());
        lap.setDriverName(driverName);
        lap.setTrackName(raceSession.getTrackName());
        lap.setTrackLayoutName(raceSession.getTrackLayoutName());
        lap.setCarName(carData.name());
        lap.setRaceNumber(carData.raceNumber());
        lap.setResultLapNumber(resultLapNumber);
        lap.setDriverLapNumber(driverLapNumber);
        lap.setLapTimeMs(lapNode.path("time").asInt(0));
        lap.setSector1Ms(splitMillis(lapNode, 0));
        lap.setSector2Ms(splitMillis(lapNode, 1));
        lap.setSector3Ms(splitMillis(lapNode, 2));
        lap.setFlags(lapNode.path("flags").isNumber() ? lapNode.path("flags").asInt() : null);
        lap.setValid(lapNode.path("valid").isBoolean() ? lapNode.path("valid").asBoolean() : null);
        lap.setImportedAt(LocalDateTime.now());
        return lap;
    }

    /**
     * Joins first and last name and trims, so a missing part leaves no stray space (Max plus empty
     * gives Max); only when both are empty does the nickname apply, and it may itself be empty.
     */
    private String driverName(JsonNode driverNode) {
        String firstName = text(driverNode, "first_name");
        String lastName = text(driverNode, "last_name");
        String displayName = (firstName + " " + lastName).trim();
        if (!displayName.isBlank()) {
            return displayName;
        }
        return text(driverNode, "nickname");
    }

    /**
     * Reads one sector from the split array; a missing array, an array that is too short or a
     * non-numeric entry gives 0.
     */
    private int splitMillis(JsonNode lapNode, int index) {
        JsonNode splitNode = lapNode.path("split");
        if (!splitNode.isArray() || splitNode.size() <= index || !splitNode.get(index).isNumber()) {
            return 0;
        }
        return splitNode.get(index).asInt();
    }

    /**
     * A size that cannot be read counts as empty, so such a file is skipped instead of failing the
     * import.
     */
    private boolean hasContent(Path path) {
        try {
            return Files.size(path) > 0;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Returns a trimmed string and never null: missing and null fields give an empty string, and
     * an object value becomes its a:b key.
     */
    private String text(JsonNode node, String fieldName) {
        JsonNode value = node.path(fieldName);
        if (value.isObject()) {
            return compositeKey(value);
        }
        return value.asText("").trim();
    }

    /**
     * Turns a key node into a string: an object like {a: 7, b: 3} becomes 7:3, any other value its
     * text, and a missing node an empty string. Unlike text(), the result is not trimmed.
     */
    private String compositeKey(JsonNode node) {
        if (!node.isObject()) {
            return node.asText("");
        }
        return node.path("a").asText("") + ":" + node.path("b").asText("");
    }

    /**
     * Picks the first free slug, trying the base and then base-2, base-3 and so on, with one
     * existsBySlug query per try. A name that slugs to nothing falls back to fahrer plus the last
     * six characters of the id.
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
     * Strips accents by decomposing to NFD and removing marks, lower-cases, folds each run of
     * other characters into one hyphen and trims hyphens at both ends: Élan Racer! becomes
     * elan-racer. Results over 80 characters are cut to 80, and a hyphen left at the cut is
     * dropped.
     */
    private String slug(String value) {
        String normalized = Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", "-")
                .replaceAll("(^-|-$)", "");
        return normalized.length() > 80 ? normalized.substring(0, 80).replaceAll("-$", "") : normalized;
    }

    /**
     * Outcome for callers: whether a new session was stored, plus a German status message.
     */
    public record ImportResult(boolean imported, String message) {
    }

    /**
     * Car fields looked up by car key while laps are built.
     */
    private record CarData(String name, String raceNumber) {
    }
}
