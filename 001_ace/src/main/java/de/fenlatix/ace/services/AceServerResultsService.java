/*
 * Saves incoming result JSON payloads as timestamped files in the results directory that the
 * process service provides, and can tag them with server instance and setup IDs on the way. Each
 * file is then passed to the import service and archived when the import reports it processed. The
 * read methods hand calls straight to the query service. The nested records are the shapes the
 * query service returns: short summaries, overviews, and detail tables for participants, laps,
 * sectors, optimal laps and standings.
 */
package de.fenlatix.ace.services;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.fenlatix.ace.persistence.AceServerInstance;
import de.fenlatix.ace.persistence.services.AceResultImportService;
import de.fenlatix.ace.persistence.services.AceServerInstanceService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class AceServerResultsService {
    /**
     * Gives file names such as result-yyyyMMdd-HHmmss-SSS.json, so names differ only down to the
     * millisecond; a second write with the same name overwrites the first, because
     * Files.writeString truncates an existing file by default.
     */
    private static final DateTimeFormatter FILE_TIMESTAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS");

    private final Logger logger = LoggerFactory.getLogger(AceServerResultsService.class);
    private final AceServerProcessService serverProcessService;
    private final ObjectMapper objectMapper;
    private final AceResultImportService resultImportService;
    private final AceServerInstanceService serverInstanceService;
    private final AceResultQueryService resultQueryService;

    public AceServerResultsService(
            AceServerProcessService serverProcessService,
            ObjectMapper objectMapper,
            AceResultImportService resultImportService,
            AceServerInstanceService serverInstanceService,
            AceResultQueryService resultQueryService) {
        this.serverProcessService = serverProcessService;
        this.objectMapper = objectMapper;
        this.resultImportService = resultImportService;
        this.serverInstanceService = serverInstanceService;
        this.resultQueryService = resultQueryService;
    }

    /**
     * Passes a null serverId, so the payload is written exactly as received with no ID fields
     * added.
     */
    public Optional<Path> storeResult(String payload) throws IOException {
        return storeResult(payload, null);
    }

    /**
     * A null or blank payload returns empty and touches no file. Otherwise the steps run write,
     * import, then archive, and the returned path points to wherever the file ended up.
     */
    public Optional<Path> storeResult(String payload, Integer serverId) throws IOException {
        if (payload == null || payload.isBlank()) {
            logger.warn("Leeres ACEvo Result wurde ignoriert.");
            return Optional.empty();
        }
        Path resultsDirectory = serverProcessService.getResultsDirectory();
        String timestamp = LocalDateTime.now().format(FILE_TIMESTAMP);
        Path resultFile = resultsDirectory.resolve("result-" + timestamp + ".json");
        // Enrichment is evaluated as an argument before anything is written, so malformed JSON
        // throws from readTree and no file is created. Writing the enriched text first means the
        // importer reads the added IDs from the file itself.
        Files.writeString(resultFile, enrichResultPayload(payload, serverId), StandardCharsets.UTF_8);
        AceResultImportService.ImportResult importResult = resultImportService.importResultFile(resultFile);
        // When the import is not processed, or archiving yields no path, the file stays in the
        // results directory and that location is returned.
        Path storedFile = importResult.processed()
                ? resultImportService.archiveResultFile(resultFile).orElse(resultFile)
                : resultFile;
        logger.info("ACEvo Result wurde gespeichert: {}", storedFile);
        return Optional.of(storedFile);
    }

    public List<ResultSummary> getRecentResults(int limit) {
        return resultQueryService.getRecentResults(limit);
    }

    public List<ResultOverview> listResultOverviews() {
        return resultQueryService.listResultOverviews();
    }

    public String currentResultsVersion() {
        return resultQueryService.currentResultsVersion();
    }

    public Optional<ResultDetail> getResultDetail(String fileName) {
        return resultQueryService.getResultDetail(fileName);
    }

    /**
     * Returns the payload unchanged when serverId is null or when the JSON root is not an object,
     * for example an array. Only an object root is modified and then re-serialized.
     */
    private String enrichResultPayload(String payload, Integer serverId) throws IOException {
        if (serverId == null) {
            return payload;
        }
        JsonNode root = objectMapper.readTree(payload);
        if (root instanceof ObjectNode objectNode) {
            // The instance ID is added even when no instance with that ID exists. The setup ID is
            // added only when the lookup finds an instance whose profile is non-null, because
            // Optional.map turns a null profile into empty.
            objectNode.put("acevo_server_instance_id", serverId.longValue());
            serverInstanceService.findById(serverId.longValue())
                    .map(AceServerInstance::getProfile)
                    .ifPresent(profile -> objectNode.put("acevo_server_setup_id", profile.getId()));
            // Re-serialized with pretty printing, so an enriched file's whitespace and layout
            // differ from the payload that came in, even though the fields are the same.
            return objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(objectNode);
        }
        return payload;
    }

    /**
     * One row of the recent-results list built by the query service, with the file size in bytes.
     */
    public record ResultSummary(String timestamp, String fileName, long sizeBytes) {
    }

    /**
     * Fields that may be absent in a result are boxed Longs and can be null. The counts are
     * primitives, and the name lists run alongside driverCount and carCount.
     */
    public record ResultOverview(
            String fileName,
            String timestamp,
            String serverName,
            Long serverInstanceId,
            Long serverSetupId,
            String sessionName,
            String sessionType,
            String trackName,
            String trackLayoutName,
            boolean completed,
            int driverCount,
            int carCount,
            int lapCount,
            int collisionCount,
            long sizeBytes,
            String source,
            List<String> driverNames,
            List<String> carNames,
            List<String> performanceClasses,
            List<Integer> performanceIndicators
    ) {
    }

    /**
     * Combines an overview with the per-section tables of a single result file, looked up by file
     * name.
     */
    public record ResultDetail(
            ResultOverview overview,
            List<ResultParticipant> participants,
            List<ResultOptimalLap> optimalLaps,
            List<ResultSector> sectors,
            List<ResultLap> laps,
            List<ResultStanding> standings
    ) {
    }

    /**
     * Lap times, sector times and lap numbers are held as Strings. performanceIndicator is a
     * nullable Integer, and the same pattern holds in the participant, sector and standing records
     * below.
     */
    public record ResultLap(
            String resultLap,
            String driverLap,
            String driver,
            String raceNumber,
            String car,
            Integer performanceIndicator,
            String performanceClass,
            String lapTime,
            String sectorOne,
            String sectorTwo,
            String sectorThree,
            String personalBest
    ) {
    }

    public record ResultParticipant(
            String driverName,
            String nation,
            String raceNumber,
            String carId,
            String carName,
            String carPreset,
            Integer performanceIndicator,
            String performanceClass,
            String bestLap,
            String bestLapNumber,
            String bestSectorOne,
            String bestSectorTwo,
            String bestSectorThree,
            String lapCount,
            String validLaps,
            String collisions,
            String penalties,
            String penaltyTime
    ) {
    }

    public record ResultOptimalLap(
            String driverName,
            String nation,
            String raceNumber,
            String carName,
            Integer performanceIndicator,
            String performanceClass,
            String bestSectorOne,
            String bestSectorTwo,
            String bestSectorThree,
            String optimalLap,
            String deltaToBestLap
    ) {
    }

    public record ResultSector(
            String driverName,
            String raceNumber,
            String carName,
            Integer performanceIndicator,
            String performanceClass,
            String lapNumber,
            String sector,
            String sectorTime,
            String source,
            String completeLap,
            String timestamp
    ) {
    }

    /**
     * One row of the final classification, with both the finishing and starting positions stored
     * as Strings.
     */
    public record ResultStanding(
            String position,
            String startingPosition,
            String driverName,
            String raceNumber,
            String carId,
            String carName,
            Integer performanceIndicator,
            String performanceClass,
            String totalKm,
            String fuelLiters,
            String consumed,
            String energyType,
            String collisions,
            String penalties,
            String penaltyTime
    ) {
    }
}
