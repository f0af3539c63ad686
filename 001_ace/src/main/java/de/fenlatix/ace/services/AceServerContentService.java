/*
 * Builds selection lists of cars and track events by parsing cars.json and the event JSON files in
 * the directory configured under STEAM_SERVER_PATH. It also supplies fixed lists of game modes,
 * server types, weather and grip values. Cars and track events each have a 60-second cache, held
 * in a volatile field together with the path it was read from. A changed path or an expired entry
 * triggers a fresh parse, and clearCache drops both at once. Files that are missing or can't be
 * read are logged, and the caller gets an empty or partial list instead of an exception.
 */
package de.fenlatix.ace.services;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.fenlatix.ace.eumeration.AceConfigKey;
import de.fenlatix.ace.persistence.services.AceConfigService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Liest serverbezogene Auswahldaten aus den JSON-Dateien im ACEvo-Serververzeichnis.
 */
@Service
public class AceServerContentService {

    /**
     * The files are read in this order. Because duplicate events keep their first entry, an event
     * listed in both files is attributed to events_practice.json.
     */
    private static final List<String> EVENT_FILES = List.of(
            "events_practice.json",
            "events_race_weekend.json"
    );

    /**
     * Kurzes Cache-Zeitfenster fuer JSON-Auswahllisten, damit cars.json und Eventdateien
     * nicht bei jedem Aufruf neu geparst werden.
     */
    private static final long CONTENT_CACHE_MILLIS = 60_000;

    private final Logger logger = LoggerFactory.getLogger(AceServerContentService.class);

    private final AceConfigService configService;
    private final ObjectMapper objectMapper;

    /**
     * Each cache is one immutable record swapped in whole, so readers see either the old snapshot
     * or the new one. Concurrent misses may parse twice, and the last write wins.
     */
    private volatile CachedCars cachedCars;
    private volatile CachedTrackEvents cachedTrackEvents;

    public AceServerContentService(AceConfigService configService, ObjectMapper objectMapper) {
        this.configService = configService;
        this.objectMapper = objectMapper;
    }

    /** Löscht alle gecachten ACEvo-Inhaltslisten. */
    public void clearCache() {
        cachedCars = null;
        cachedTrackEvents = null;
    }

    public List<CarDefinition> getCars() {
        // With no configured path, this resolves against the empty path, giving a cars.json
        // relative to the working directory.
        Path carsPath = getSteamServerPath().resolve("cars.json");

        long now = System.currentTimeMillis();
        CachedCars cached = cachedCars;
        // The path is computed before the cache check, so a changed server directory invalidates
        // the cache even inside the 60-second window.
        if (cached != null && cached.path().equals(carsPath) && (now - cached.createdAtMillis()) <= CONTENT_CACHE_MILLIS) {
            return cached.cars();
        }

        // A missing file is not cached, so every call checks the file again and logs the warning
        // again.
        if (!Files.isRegularFile(carsPath)) {
            logger.warn("cars.json wurde nicht gefunden: {}", carsPath);
            return List.of();
        }

        try {
            // path() yields a missing node instead of null when "cars" is absent, so isArray is
            // false and the empty result is returned uncached.
            JsonNode cars = objectMapper.readTree(carsPath.toFile()).path("cars");
            if (!cars.isArray()) {
                return List.of();
            }

            List<CarDefinition> result = new ArrayList<>();
            for (JsonNode car : cars) {
                // The name is both the id and the fallback display name, so entries whose name is
                // missing or blank are skipped.
                String id = car.path("name").asText("");
                if (id.isBlank()) {
                    continue;
                }
                result.add(new CarDefinition(
                        id,
                        car.path("display_name").asText(id),
                        car.path("performance_indicator").asDouble(0.0),
                        car.path("property_1").asInt(0),
                        car.path("property_2").asInt(0),
                        car.path("property_3").asInt(0),
                        ""
                ));
            }
            // This is natural String order and case-sensitive, so "Zeta" sorts before "alpha".
            List<CarDefinition> carDefinitions = result.stream().sorted(Comparator.comparing(CarDefinition::displayName)).toList();
            cachedCars = new CachedCars(carsPath, carDefinitions, now);
            return carDefinitions;
        } catch (IOException ex) {
            logger.warn("cars.json konnte nicht gelesen werden: {}", carsPath, ex);
            return List.of();
        }
    }

    public List<TrackEventDefinition> getTrackEvents() {
        // The cache key is the server directory rather than a single file, because several event
        // files are read from it.
        Path serverPath = getSteamServerPath();

        long now = System.currentTimeMillis();
        CachedTrackEvents cached = cachedTrackEvents;
        if (cached != null && cached.serverPath().equals(serverPath) && (now - cached.createdAtMillis()) <= CONTENT_CACHE_MILLIS) {
            return cached.trackEvents();
        }

        // Keyed by track|layout|event_name so that the same event from both files is kept once;
        // the final order comes from the sort below.
        Map<String, TrackEventDefinition> result = new LinkedHashMap<>();
        for (String eventFileName : EVENT_FILES) {
            Path eventPath = serverPath.resolve(eventFileName);
            // Missing event files are skipped without a log. If both are missing, the empty list
            // is still cached for 60 seconds, unlike a missing cars.json.
            if (!Files.isRegularFile(eventPath)) {
                continue;
            }
            readTrackEvents(eventPath, result);
        }
        List<TrackEventDefinition> trackEvents = result.values().stream()
                .sorted(Comparator.comparing(TrackEventDefinition::track)
                        .thenComparing(TrackEventDefinition::layout)
                        .thenComparing(TrackEventDefinition::eventName))
                .toList();
        cachedTrackEvents = new CachedTrackEvents(serverPath, trackEvents, now);
        return trackEvents;
    }

    /**
     * These fixed values do not depend on the server directory and are not cached.
     */
    public List<String> getGameModes() {
        return List.of(
                "GameModeType_A_TO_B",
                "GameModeType_DRIFT",
                "GameModeType_FREEROAM",
                "GameModeType_HOTLAP",
                "GameModeType_HOTSTINT",
                "GameModeType_INSTANT_RACE",
                "GameModeType_PRACTICE",
                "GameModeType_RACE_WEEKEND",
                "GameModeType_RALLY",
                "GameModeType_SRO_RACE",
                "GameModeType_SUPERPOLE",
                "GameModeType_TEST_DRIVE"
        );
    }

    public List<String> getServerTypes() {
        return List.of(
                "MultiplayerServerListSessionType_BOTH",
                "MultiplayerServerListSessionType_RANKED",
                "MultiplayerServerListSessionType_UNRANKED"
        );
    }

    public List<String> getWeatherTypes() {
        return List.of(
                "GameModeSelectionWeatherType_BROKEN_CLOUDS",
                "GameModeSelectionWeatherType_CLEAR",
                "GameModeSelectionWeatherType_CUSTOM",
                "GameModeSelectionWeatherType_DAMP",
                "GameModeSelectionWeatherType_DRIZZLE",
                "GameModeSelectionWeatherType_HEAVY_RAIN",
                "GameModeSelectionWeatherType_OVERCAST",
                "GameModeSelectionWeatherType_RAIN",
                "GameModeSelectionWeatherType_SCATTERED_CLOUDS"
        );
    }

    public List<String> getWeatherBehaviours() {
        return List.of(
                "GameModeSelectionWeatherBehaviour_STATIC",
                "GameModeSelectionWeatherBehaviour_DYNAMIC"
        );
    }

    public List<String> getInitialGrips() {
        return List.of(
                "InitialGrip_GREEN",
                "InitialGrip_FAST",
                "InitialGrip_OPTIMUM"
        );
    }

    /**
     * Adds each complete event from one file to target. readTree parses the whole file first, so a
     * read or parse error adds nothing from that file but leaves entries from earlier files in
     * place.
     */
    private void readTrackEvents(Path eventPath, Map<String, TrackEventDefinition> target) {
        try {
            JsonNode events = objectMapper.readTree(eventPath.toFile()).path("events");
            if (!events.isArray()) {
                return;
            }

            for (JsonNode event : events) {
                String track = event.path("track").asText("");
                String layout = event.path("layout").asText("");
                String eventName = event.path("event_name").asText("");
                // All three fields are required because together they form the duplicate key and
                // the sort order.
                if (track.isBlank() || layout.isBlank() || eventName.isBlank()) {
                    continue;
                }
                // For example, track "T", layout "L" and event "E" give the key "T|L|E";
                // putIfAbsent then ignores any later event with the same key.
                String key = track + "|" + layout + "|" + eventName;
                target.putIfAbsent(key, new TrackEventDefinition(
                        track,
                        layout,
                        eventName,
                        event.path("track_length").asInt(0),
                        event.path("max_pit_slot").asInt(0),
                        eventPath.getFileName().toString(),
                        ""
                ));
            }
        } catch (IOException ex) {
            logger.warn("Event-Datei konnte nicht gelesen werden: {}", eventPath, ex);
        }
    }

    private Path getSteamServerPath() {
        // getValue yields an optional string. Path.of throws InvalidPathException for a value that
        // is not a valid path on this platform, and that exception reaches the calling getter.
        return configService.getValue(AceConfigKey.STEAM_SERVER_PATH)
                .map(Path::of)
                .orElseGet(() -> Path.of(""));
    }

    public record CarDefinition(
            String id,
            String displayName,
            double performanceIndicator,
            int propertyOne,
            int propertyTwo,
            int propertyThree,
            String imagePath
    ) {
    }

    public record TrackEventDefinition(
            String track,
            String layout,
            String eventName,
            int trackLength,
            int maxPitSlot,
            String sourceFile,
            String imagePath
    ) {
        /**
         * For track "T", layout "L" and event "E", this gives "T / L - E".
         */
        public String label() {
            return track + " / " + layout + " - " + eventName;
        }
    }

    private record CachedCars(Path path, List<CarDefinition> cars, long createdAtMillis) {
    }

    private record CachedTrackEvents(Path serverPath, List<TrackEventDefinition> trackEvents, long createdAtMillis) {
    }
}
