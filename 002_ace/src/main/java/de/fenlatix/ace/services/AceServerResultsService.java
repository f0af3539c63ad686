/*
 * Stores, lists and shows session result JSON files in the results directory supplied by
 * AceServerProcessService. storeResult writes an incoming payload to a timestamp-named file and
 * passes it to the import service. listResultOverviews first moves legacy result files in from the
 * parent directory, writes JSON files for log sessions that never sent a result, and runs a full
 * import before it scans and sorts the directory. A version string built from file names, sizes
 * and modification times, plus the server log, guards a cached overview list so that an unchanged
 * directory is not rescanned. Detail views parse one file into participants, optimal laps, laps
 * and standings, linking laps to drivers and cars through "a:b" composite keys.
 */
package de.fenlatix.ace.services;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.fenlatix.ace.persistence.services.AceResultImportService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class AceServerResultsService {

	/**
	 * Millisecond file-name stamp. Its dashes are stripped again by parseCompactTimestamp, which
	 * leaves exactly 17 digits.
	 */
	private static final DateTimeFormatter FILE_TIMESTAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS");
	/**
	 * Second-precision format used three ways: to show overview timestamps, to parse them back for
	 * sorting, and to read session timestamps stored inside result JSON.
	 */
	private static final DateTimeFormatter DISPLAY_TIMESTAMP = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");

	private final Logger logger = LoggerFactory.getLogger(AceServerResultsService.class);
	private final AceServerProcessService serverProcessService;
	private final ObjectMapper objectMapper;
	private final AceResultImportService resultImportService;
	private final AceServerLogAnalysisService logAnalysisService;
	/**
	 * Cached result of the last full scan. It is served as is while the directory version matches
	 * cachedResultsVersion, and it is replaced as a whole list after each rescan.
	 */
	private volatile List<ResultOverview> cachedOverviews = List.of();
	/**
	 * Starts empty, and listResultOverviews never treats a blank version as a match, so the first
	 * call always does a full scan.
	 */
	private volatile String cachedResultsVersion = "";

	public AceServerResultsService(AceServerProcessService serverProcessService, ObjectMapper objectMapper, AceResultImportService resultImportService, AceServerLogAnalysisService logAnalysisService) {
		this.serverProcessService = serverProcessService;
		this.objectMapper = objectMapper;
		this.resultImportService = resultImportService;
		this.logAnalysisService = logAnalysisService;
	}

	/**
	 * A null or blank payload writes nothing and returns empty. Otherwise the file is written
	 * before the import runs, so the importer reads the saved file. The new file also changes the
	 * directory version, so the next listing rescans.
	 */
	public Optional<Path> storeResult(String payload) throws IOException {
		if (payload == null || payload.isBlank()) {
			logger.warn("Leeres ACEvo Result wurde ignoriert.");
			return Optional.empty();
		}
		Path resultsDirectory = serverProcessService.getResultsDirectory();
		String timestamp = LocalDateTime.now().format(FILE_TIMESTAMP);
		Path resultFile = resultsDirectory.resolve("result-" + timestamp + ".json");
		Files.writeString(resultFile, payload, StandardCharsets.UTF_8);
		resultImportService.importResultFile(resultFile);
		logger.info("ACEvo Result wurde gespeichert: {}", resultFile);
		return Optional.of(resultFile);
	}

	/**
	 * The limit is clamped to at least 1, so 0 or a negative value still returns the newest entry.
	 * Because it goes through listResultOverviews, a changed directory triggers maintenance and a
	 * rescan here too.
	 */
	public List<ResultSummary> getRecentResults(int limit) {
		return listResultOverviews().stream().limit(Math.max(1, limit)).map(overview -> new ResultSummary(overview.timestamp(), overview.fileName(), overview.sizeBytes())).toList();
	}

	/**
	 * If the results directory is missing, this returns an empty list and does no maintenance or
	 * import.
	 */
	public List<ResultOverview> listResultOverviews() {
		Path resultsDirectory = serverProcessService.getResultsDirectory();
		if (!Files.isDirectory(resultsDirectory)) {
			return List.of();
		}
		// The version is taken before migration and log materialization, because those steps can
		// add or move files. Comparing after them would hide the fact that the directory changed
		// since the last scan.
		String versionBeforeMaintenance = currentResultsVersion();
		if (!versionBeforeMaintenance.isBlank() && versionBeforeMaintenance.equals(cachedResultsVersion)) {
			return cachedOverviews;
		}
		// Order matters: legacy files are moved in and log results are written first, so the full
		// import and the scan below both see them.
		migrateLegacyResults(resultsDirectory);
		materializeMissingLogResults(resultsDirectory);
		resultImportService.importAllResults();
		try (Stream<Path> stream = Files.list(resultsDirectory)) {
			// Keeps only non-empty regular .json files. Files that cannot be parsed drop out
			// through an empty Optional. The rest are sorted newest first by their parsed display
			// timestamp, and entries whose timestamp does not parse sort last as
			// LocalDateTime.MIN.
			List<ResultOverview> overviews = stream.filter(Files::isRegularFile).filter(path -> path.getFileName().toString().endsWith(".json")).filter(this::hasContent).map(this::toOverview).filter(Optional::isPresent).map(Optional::get).sorted(Comparator.comparing(this::timestampSortKey).reversed()).toList();
			cachedOverviews = overviews;
			// The version is recomputed after maintenance rather than reusing
			// versionBeforeMaintenance. The files written above would otherwise make the next call
			// miss the cache even though nothing changed since.
			cachedResultsVersion = currentResultsVersion();
			return overviews;
		} catch (IOException ex) {
			logger.warn("ACEvo Results konnten nicht gelesen werden: {}", resultsDirectory, ex);
			return List.of();
		}
	}

	/**
	 * Builds "name:size:mtime|" for each .json file in name order, then "log:path:size:mtime" for
	 * the server log. A missing log path gives "log::0:0". Any change to a file's name, size or
	 * modification time therefore changes the string.
	 */
	public String currentResultsVersion() {
		Path resultsDirectory = serverProcessService.getResultsDirectory();
		if (!Files.isDirectory(resultsDirectory)) {
			return "";
		}
		StringBuilder version = new StringBuilder();
		try (Stream<Path> stream = Files.list(resultsDirectory)) {
			stream.filter(Files::isRegularFile).filter(path -> path.getFileName().toString().endsWith(".json")).sorted(Comparator.comparing(path -> path.getFileName().toString())).forEach(
					path -> version.append(path.getFileName()).append(':').append(fileSize(path)).append(':').append(lastModified(path)).append('|'));
		} catch (IOException ex) {
			logger.warn("ACEvo Result-Version konnte nicht gelesen werden: {}", resultsDirectory, ex);
		}
		Path logPath = serverProcessService.getServerLogPath();
		version.append("log:").append(logPath == null ? "" : logPath).append(':').append(logPath == null ? 0 : fileSize(logPath)).append(':').append(logPath == null ? 0 : lastModified(logPath));
		return version.toString();
	}

	/**
	 * Names containing / or \ are rejected, so only a plain file name is resolved against the
	 * results directory. Empty or non-regular files and files that fail to parse give an empty
	 * result.
	 */
	public Optional<ResultDetail> getResultDetail(String fileName) {
		if (fileName == null || fileName.isBlank() || fileName.contains("/") || fileName.contains("\\")) {
			return Optional.empty();
		}
		Path resultFile = serverProcessService.getResultsDirectory().resolve(fileName).normalize();
		if (!Files.isRegularFile(resultFile) || !hasContent(resultFile)) {
			return Optional.empty();
		}
		return parseDetail(resultFile);
	}

	/**
	 * Scans the parent of the results directory for non-empty files whose lower-cased name starts
	 * with "result" and ends with ".json", and moves each one into the results directory. A
	 * missing parent is a no-op.
	 */
	private void migrateLegacyResults(Path resultsDirectory) {
		Path sourceDirectory = resultsDirectory.getParent();
		if (sourceDirectory == null || !Files.isDirectory(sourceDirectory)) {
			return;
		}
		try (Stream<Path> stream = Files.list(sourceDirectory)) {
			stream.filter(Files::isRegularFile).filter(this::isLegacyResultFile).filter(this::hasContent).forEach(path -> moveLegacyResult(path, resultsDirectory));
		} catch (IOException ex) {
			logger.warn("Legacy Results konnten nicht migriert werden: {}", sourceDirectory, ex);
		}
	}

	private boolean isLegacyResultFile(Path path) {
		String fileName = path.getFileName().toString().toLowerCase();
		return fileName.startsWith("result") && fileName.endsWith(".json");
	}

	private void moveLegacyResult(Path sourceFile, Path resultsDirectory) {
		try {
			Path targetFile = uniqueTargetFile(resultsDirectory.resolve(sourceFile.getFileName()));
			// With ATOMIC_MOVE, a move the file system cannot do atomically throws an IOException.
			// The catch below logs it and leaves that file where it was, and the remaining files
			// are still processed.
			Files.move(sourceFile, targetFile, StandardCopyOption.ATOMIC_MOVE);
			logger.info("Legacy ACEvo Result wurde nach [{}] verschoben: {}", resultsDirectory, targetFile.getFileName());
		} catch (IOException ex) {
			logger.warn("Legacy ACEvo Result konnte nicht verschoben werden: {}", sourceFile, ex);
		}
	}

	/**
	 * Returns the path unchanged if it is free. Otherwise it inserts -2, -3 and so on before the
	 * extension: if result-x.json exists, it tries result-x-2.json, then result-x-3.json. A name
	 * whose only dot is at index 0 keeps the whole name as the base and gets no extension.
	 */
	private Path uniqueTargetFile(Path targetFile) {
		if (!Files.exists(targetFile)) {
			return targetFile;
		}
		String fileName = targetFile.getFileName().toString();
		int dotIndex = fileName.lastIndexOf('.');
		String baseName = dotIndex > 0 ? fileName.substring(0, dotIndex) : fileName;
		String extension = dotIndex > 0 ? fileName.substring(dotIndex) : "";
		Path directory = targetFile.getParent();
		int index = 2;
		Path candidate;
		do {
			candidate = directory.resolve(baseName + "-" + index + extension);
			index++;
		} while (Files.exists(candidate));
		return candidate;
	}

	/**
	 * Writes a logresult JSON file for each log session that has at least one lap and has not sent
	 * a result itself. The file name comes from the session id with "log-" replaced by
	 * "logresult-".
	 */
	private void materializeMissingLogResults(Path resultsDirectory) {
		for (AceServerLogAnalysisService.LogSession session : logAnalysisService.readSessions()) {
			if (session.resultSent() || session.laps().isEmpty()) {
				continue;
			}
			Path targetFile = resultsDirectory.resolve(session.id().replace("log-", "logresult-") + ".json");
			try {
				ObjectNode root = toLogResultJson(session);
				String content = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(root);
				// Skips the write when the file already holds identical content. This keeps its
				// modification time stable, so the version string, and with it the overview cache,
				// stays valid across listings.
				if (Files.isRegularFile(targetFile) && Files.readString(targetFile, StandardCharsets.UTF_8).equals(content)) {
					continue;
				}
				Files.writeString(targetFile, content, StandardCharsets.UTF_8);
			} catch (IOException ex) {
				logger.warn("ACEvo Log-Result konnte nicht materialisiert werden: {}", targetFile, ex);
			}
		}
	}

	/**
	 * Produces the same field layout that toOverview and parseDetail read from received result
	 * files, with source set to "Serverlog". The session timestamp is stored in both timestamp
	 * fields, where sessionTimestamp can parse it with DISPLAY_TIMESTAMP if it matches that
	 * pattern. car_standings is written as an empty array.
	 */
	private ObjectNode toLogResultJson(AceServerLogAnalysisService.LogSession session) {
		ObjectNode root = objectMapper.createObjectNode();
		root.put("source", "Serverlog");
		root.put("timestamp", session.timestamp());
		root.put("session_started_at", session.timestamp());
		root.put("server_name", session.serverName());
		root.put("session_name", session.sessionType());
		root.put("session_type", session.sessionType());
		root.put("track_name", session.trackName());
		root.put("track_layout_name", session.trackLayoutName());
		root.put("is_completed", session.completed());

		Map<String, ObjectNode> driverKeys = new HashMap<>();
		Map<String, ObjectNode> carKeys = new HashMap<>();
		ArrayNode drivers = root.putArray("drivers");
		ArrayNode cars = root.putArray("cars");
		ArrayNode laps = root.putArray("laps");
		ArrayNode collisions = root.putArray("collisions");
		root.putArray("car_standings");

		for (AceServerLogAnalysisService.LogLap lap : session.laps()) {
			String driverKey = lap.driverName();
			// The first lap of each driver name creates that driver's entry. Its guid's a is the
			// map size before insertion plus one and its b is "1", so the first driver gets key
			// "1:1" and the second gets "2:1".
			ObjectNode driverGuid = driverKeys.computeIfAbsent(driverKey, key -> {
				ObjectNode guid = guid(driverKeys.size() + 1, 1);
				ObjectNode driver = drivers.addObject();
				// The map keeps its own guid node to reuse for every later lap, so each JSON
				// parent receives a separate deep copy.
				driver.set("guid", guid.deepCopy());
				driver.put("player_id", logDriverSteamId(session, lap.driverName()));
				driver.put("first_name", "");
				driver.put("last_name", lap.driverName());
				driver.put("nickname", lap.driverName());
				driver.put("nation", "");
				return guid;
			});
			// The car key includes the driver name, so two drivers in the same model with the same
			// number produce two car entries. Cars use b = 2, so car key "1:2" never equals driver
			// key "1:1".
			String carKey = lap.driverName() + "|" + lap.carName() + "|" + lap.raceNumber();
			ObjectNode carGuid = carKeys.computeIfAbsent(carKey, key -> {
				ObjectNode guid = guid(carKeys.size() + 1, 2);
				ObjectNode car = cars.addObject();
				car.set("car_id", guid.deepCopy());
				car.put("model_displayname", lap.carName());
				car.put("model_mechanical_preset", "");
				// A race number that is not numeric is stored as 0.
				car.put("race_number", parseInt(lap.raceNumber()));
				car.put("performance_indicator", 0);
				return guid;
			});
			ObjectNode lapNode = laps.addObject();
			lapNode.set("driver_key", driverGuid.deepCopy());
			lapNode.set("car_key", carGuid.deepCopy());
			lapNode.put("time", lap.lapTimeMs());
			// Sector times go into the split array in order 0 to 2, which is where
			// firstSplitMillis reads them back first.
			ArrayNode split = lapNode.putArray("split");
			split.add(lap.sectorOneMs());
			split.add(lap.sectorTwoMs());
			split.add(lap.sectorThreeMs());
			lapNode.put("valid", lap.valid());
		}
		for (AceServerLogAnalysisService.LogCollision collision : session.collisions()) {
			ObjectNode collisionNode = collisions.addObject();
			collisionNode.put("time", collision.time());
			collisionNode.put("driver", collision.driverName());
			collisionNode.put("target", collision.target());
			collisionNode.put("damage", collision.damage());
		}
		return root;
	}

	private ObjectNode guid(int firstPart, int secondPart) {
		ObjectNode guid = objectMapper.createObjectNode();
		guid.put("a", String.valueOf(firstPart));
		guid.put("b", String.valueOf(secondPart));
		return guid;
	}

	/**
	 * Returns the first non-blank steamId64 among session drivers whose name matches exactly, or
	 * "" if there is none.
	 */
	private String logDriverSteamId(AceServerLogAnalysisService.LogSession session, String driverName) {
		return session.drivers().stream().filter(driver -> driver.driverName().equals(driverName)).map(AceServerLogAnalysisService.LogDriver::steamId64).filter(value -> value != null && !value.isBlank()).findFirst().orElse("");
	}

	/**
	 * Any text that Integer.parseInt rejects, including null, becomes 0.
	 */
	private int parseInt(String value) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException ex) {
			return 0;
		}
	}

	/**
	 * Counts come from array sizes, so a missing array counts as 0. source falls back to
	 * "Result-JSON" when blank. Any IOException, including JSON parse errors from Jackson, is
	 * logged and gives an empty result, which removes the file from listings.
	 */
	private Optional<ResultOverview> toOverview(Path path) {
		long size = 0;
		LocalDateTime timestamp = LocalDateTime.MIN;
		try {
			size = Files.size(path);
			JsonNode root = objectMapper.readTree(path.toFile());
			timestamp = resultTimestamp(path, root);
			List<String> drivers = readDrivers(root.path("drivers")).stream().map(ResultDriver::displayName).toList();
			List<String> cars = readCars(root.path("cars")).stream().map(ResultCar::modelDisplayName).toList();
			return Optional.of(new ResultOverview(path.getFileName().toString(), timestamp.format(DISPLAY_TIMESTAMP), text(root, "server_name"), text(root, "session_name"), text(root, "session_type"),
					text(root, "track_name"), text(root, "track_layout_name"), root.path("is_completed").asBoolean(false), root.path("drivers").size(), root.path("cars").size(), root.path("laps").size(),
					root.path("collisions").size(), size, text(root, "source").isBlank() ? "Result-JSON" : text(root, "source"), drivers, cars));
		} catch (IOException ex) {
			logger.warn("ACEvo Result konnte nicht gelesen werden: {}", path, ex);
			return Optional.empty();
		}
	}

	/**
	 * Builds an overview straight from a log session. fileName holds the session id, collisions
	 * and size are 0, and the counts are the sizes of the filtered lists, which drop names
	 * starting with "Fahrer " and cars shown as "-".
	 */
	private ResultOverview toLogOverview(AceServerLogAnalysisService.LogSession session) {
		List<String> drivers = session.drivers().stream().map(AceServerLogAnalysisService.LogDriver::driverName).filter(value -> value != null && !value.isBlank() && !value.startsWith("Fahrer ")).toList();
		List<String> cars = session.drivers().stream().map(AceServerLogAnalysisService.LogDriver::carName).filter(value -> value != null && !value.isBlank() && !"-".equals(value)).toList();
		return new ResultOverview(session.id(), session.timestamp(), session.serverName(), session.sessionType(), session.sessionType(), session.trackName(), session.trackLayoutName(), session.completed(),
				drivers.size(), cars.size(), session.laps().size(), 0, 0, "Serverlog", drivers, cars);
	}

	/**
	 * Log details have no standings, so that list is always empty.
	 */
	private ResultDetail toLogDetail(AceServerLogAnalysisService.LogSession session) {
		ResultOverview overview = toLogOverview(session);
		return new ResultDetail(overview, readLogParticipants(session), readLogOptimalLaps(session), readLogLaps(session), List.of());
	}

	/**
	 * Nation is not known for log drivers and shows "-". Rows are sorted by best lap, parsed back
	 * to milliseconds, so rows without a timed best lap ("-") sort last, and ties are ordered by
	 * driver name.
	 */
	private List<ResultParticipant> readLogParticipants(AceServerLogAnalysisService.LogSession session) {
		return readLogStats(session).values().stream()
				.map(stats -> new ResultParticipant(stats.driverName, "-", stats.raceNumber, stats.carName, formatResultTime(stats.bestLapMillis), stats.bestLapNumber <= 0 ? "-" : String.valueOf(stats.bestLapNumber),
						formatResultTime(stats.bestSectorOneMillis), formatResultTime(stats.bestSectorTwoMillis), formatResultTime(stats.bestSectorThreeMillis), String.valueOf(stats.lapCount)))
				.sorted(Comparator.comparingInt((ResultParticipant participant) -> resultTimeSortKey(participant.bestLap())).thenComparing(ResultParticipant::driverName)).toList();
	}

	/**
	 * Only driver and car pairs with a positive best in all three sectors get an optimal lap. For
	 * example, sectors 30000 + 40000 + 35000 ms give 105000, shown as "01:45.000". A best lap of
	 * 106200 then gives a delta of "+00:01.200", and a delta of zero or less shows "-".
	 */
	private List<ResultOptimalLap> readLogOptimalLaps(AceServerLogAnalysisService.LogSession session) {
		return readLogStats(session).values().stream()
				.filter(stats -> stats.optimalSectorOneMillis > 0 && stats.optimalSectorTwoMillis > 0 && stats.optimalSectorThreeMillis > 0).map(stats -> {
					int optimalLapMillis = stats.optimalSectorOneMillis + stats.optimalSectorTwoMillis + stats.optimalSectorThreeMillis;
					return new ResultOptimalLap(stats.driverName, "-", stats.raceNumber, stats.carName, formatResultTime(stats.optimalSectorOneMillis), formatResultTime(stats.optimalSectorTwoMillis),
							formatResultTime(stats.optimalSectorThreeMillis), formatResultTime(optimalLapMillis), formatDelta(stats.bestLapMillis - optimalLapMillis));
				}).sorted(Comparator.comparingInt((ResultOptimalLap optimal) -> resultTimeSortKey(optimal.optimalLap())).thenComparing(ResultOptimalLap::driverName)).toList();
	}

	/**
	 * The first pass finds the fastest positive lap per driver and car name. The second pass marks
	 * every lap equal to that time with "Ja", so tied laps are all marked.
	 */
	private List<ResultLap> readLogLaps(AceServerLogAnalysisService.LogSession session) {
		Map<String, Integer> bestLapByDriverCar = new HashMap<>();
		for (AceServerLogAnalysisService.LogLap lap : session.laps()) {
			String key = lap.driverName() + "|" + lap.carName();
			if (lap.lapTimeMs() > 0 && (!bestLapByDriverCar.containsKey(key) || lap.lapTimeMs() < bestLapByDriverCar.get(key))) {
				bestLapByDriverCar.put(key, lap.lapTimeMs());
			}
		}
		return session.laps().stream().map(lap -> {
			String key = lap.driverName() + "|" + lap.carName();
			boolean personalBest = bestLapByDriverCar.getOrDefault(key, 0) == lap.lapTimeMs() && lap.lapTimeMs() > 0;
			return new ResultLap(lap.resultLap(), lap.driverLap(), lap.driverName(), lap.raceNumber(), lap.carName(), formatResultTime(lap.lapTimeMs()), formatResultTime(lap.sectorOneMs()),
					formatResultTime(lap.sectorTwoMs()), formatResultTime(lap.sectorThreeMs()), personalBest ? "Ja" : "");
		}).toList();
	}

	/**
	 * Keyed by driver and car name rather than composite ids. The race number is overwritten by
	 * each lap, so the last lap's value is shown. Every lap counts toward lapCount, and a lap
	 * replaces the stored best when no best is set yet or its time is lower. bestLapNumber is that
	 * lap's position among this pair's laps.
	 */
	private Map<String, ParticipantStats> readLogStats(AceServerLogAnalysisService.LogSession session) {
		Map<String, ParticipantStats> statsByDriverCar = new HashMap<>();
		for (AceServerLogAnalysisService.LogLap lap : session.laps()) {
			String statsKey = lap.driverName() + "|" + lap.carName();
			ParticipantStats stats = statsByDriverCar.computeIfAbsent(statsKey, ignored -> new ParticipantStats(lap.driverName(), lap.carName()));
			stats.driverName = lap.driverName();
			stats.carName = lap.carName();
			stats.raceNumber = lap.raceNumber();
			stats.lapCount++;
			stats.optimalSectorOneMillis = bestPositive(stats.optimalSectorOneMillis, lap.sectorOneMs());
			stats.optimalSectorTwoMillis = bestPositive(stats.optimalSectorTwoMillis, lap.sectorTwoMs());
			stats.optimalSectorThreeMillis = bestPositive(stats.optimalSectorThreeMillis, lap.sectorThreeMs());
			if (stats.bestLapMillis != 0 && lap.lapTimeMs() >= stats.bestLapMillis) {
				continue;
			}
			stats.bestLapMillis = lap.lapTimeMs();
			stats.bestLapNumber = stats.lapCount;
			stats.bestSectorOneMillis = lap.sectorOneMs();
			stats.bestSectorTwoMillis = lap.sectorTwoMs();
			stats.bestSectorThreeMillis = lap.sectorThreeMs();
		}
		return statsByDriverCar;
	}

	/**
	 * The overview goes through toOverview, so the detail header matches the list entry. If that
	 * fails, the whole detail is empty even though the tree parsed.
	 */
	private Optional<ResultDetail> parseDetail(Path path) {
		try {
			JsonNode root = objectMapper.readTree(path.toFile());
			ResultOverview overview = toOverview(path).orElse(null);
			if (overview == null) {
				return Optional.empty();
			}
			return Optional.of(new ResultDetail(overview, readParticipants(root), readOptimalLaps(root), readLaps(root), readCarStandings(root.path("car_standings"))));
		} catch (IOException ex) {
			logger.warn("ACEvo Result Detail konnte nicht gelesen werden: {}", path, ex);
			return Optional.empty();
		}
	}

	/**
	 * The display name is "first last" trimmed. If that is blank, the nickname is used, and "-" if
	 * the nickname is blank too. A blank first name and a last name X therefore give X.
	 */
	private List<ResultDriver> readDrivers(JsonNode driversNode) {
		List<ResultDriver> drivers = new ArrayList<>();
		if (!driversNode.isArray()) {
			return drivers;
		}
		for (JsonNode driverNode : driversNode) {
			String firstName = text(driverNode, "first_name");
			String lastName = text(driverNode, "last_name");
			String nickname = text(driverNode, "nickname");
			String displayName = (firstName + " " + lastName).trim();
			if (displayName.isBlank()) {
				displayName = nickname.isBlank() ? "-" : nickname;
			}
			drivers.add(new ResultDriver(displayName, nickname, text(driverNode, "nation")));
		}
		return drivers;
	}

	/**
	 * Keyed by the guid's composite key. Drivers with duplicate keys overwrite earlier ones, and
	 * drivers without a guid object all share the key "".
	 */
	private Map<String, ResultDriver> readDriversByKey(JsonNode driversNode) {
		Map<String, ResultDriver> drivers = new HashMap<>();
		if (!driversNode.isArray()) {
			return drivers;
		}
		for (JsonNode driverNode : driversNode) {
			ResultDriver driver = readDriver(driverNode);
			drivers.put(compositeKey(driverNode.path("guid")), driver);
		}
		return drivers;
	}

	private ResultDriver readDriver(JsonNode driverNode) {
		String firstName = text(driverNode, "first_name");
		String lastName = text(driverNode, "last_name");
		String nickname = text(driverNode, "nickname");
		String displayName = (firstName + " " + lastName).trim();
		if (displayName.isBlank()) {
			displayName = nickname.isBlank() ? "-" : nickname;
		}
		return new ResultDriver(displayName, nickname, text(driverNode, "nation"));
	}

	/**
	 * The entries keep array order, which readParticipants relies on when it pairs drivers and
	 * cars by index.
	 */
	private List<ResultCar> readCars(JsonNode carsNode) {
		List<ResultCar> cars = new ArrayList<>();
		if (!carsNode.isArray()) {
			return cars;
		}
		for (JsonNode carNode : carsNode) {
			cars.add(readCar(carNode));
		}
		return cars;
	}

	/**
	 * Keyed by car_id. As with drivers, a later duplicate key wins and a missing car_id maps to
	 * "".
	 */
	private Map<String, ResultCar> readCarsByKey(JsonNode carsNode) {
		Map<String, ResultCar> cars = new HashMap<>();
		if (!carsNode.isArray()) {
			return cars;
		}
		for (JsonNode carNode : carsNode) {
			ResultCar car = readCar(carNode);
			cars.put(compositeKey(carNode.path("car_id")), car);
		}
		return cars;
	}

	private ResultCar readCar(JsonNode carNode) {
		String displayName = displayCarName(carNode);
		return new ResultCar(intText(carNode, "race_number"), displayName, text(carNode, "model_mechanical_preset"), intText(carNode, "performance_indicator"));
	}

	/**
	 * Tries the display-name fields first, then the model fields, then the car_id composite key.
	 * Only when car_id is not an object, giving "", does it return "-". A car_id object without a
	 * and b still yields ":" and is used.
	 */
	private String displayCarName(JsonNode carNode) {
		String displayName = firstText(carNode, "model_displayname", "model_display_name", "display_name", "displayName", "name");
		if (!"-".equals(displayName)) {
			return displayName;
		}
		String fallback = firstText(carNode, "model", "model_name", "modelName", "car_model", "carModel", "car_model_id", "carModelId", "vehicle_model", "vehicleModel");
		if ("-".equals(fallback)) {
			fallback = compositeKey(carNode.path("car_id"));
		}
		if (fallback.isBlank()) {
			logger.warn("ACEvo Result car entry without display name and without fallback key: {}", carNode);
			return "-";
		}
		logger.warn("ACEvo Result car display name missing. Using fallback [{}] for car entry: {}", fallback, carNode);
		return fallback;
	}

	/**
	 * Rows come from readParticipantStats. If there are no laps at all, drivers and cars are
	 * paired by array index instead, padding the shorter list with placeholders: 3 drivers and 2
	 * cars give 3 rows, the last with car "-", and every row shows lap count "0".
	 */
	private List<ResultParticipant> readParticipants(JsonNode root) {
		Map<String, ResultDriver> driversByKey = readDriversByKey(root.path("drivers"));
		Map<String, ResultCar> carsByKey = readCarsByKey(root.path("cars"));
		Map<String, ParticipantStats> statsByDriverCar = readParticipantStats(root);
		if (statsByDriverCar.isEmpty()) {
			List<ResultDriver> drivers = readDrivers(root.path("drivers"));
			List<ResultCar> cars = readCars(root.path("cars"));
			int count = Math.max(drivers.size(), cars.size());
			List<ResultParticipant> participants = new ArrayList<>();
			for (int index = 0; index < count; index++) {
				ResultDriver driver = index < drivers.size() ? drivers.get(index) : emptyDriver();
				ResultCar car = index < cars.size() ? cars.get(index) : emptyCar();
				participants.add(new ResultParticipant(driver.displayName(), driver.nation(), car.raceNumber(), car.modelDisplayName(), "-", "-", "-", "-", "-", "0"));
			}
			return participants;
		}
		return statsByDriverCar.values().stream().map(stats -> {
			// Stats hold composite keys, and a key that matches no driver or car entry shows
			// placeholder values instead of failing.
			ResultDriver driver = driversByKey.getOrDefault(stats.driverKey, emptyDriver());
			ResultCar car = carsByKey.getOrDefault(stats.carKey, emptyCar());
			return new ResultParticipant(driver.displayName(), driver.nation(), car.raceNumber(), car.modelDisplayName(), formatResultTime(stats.bestLapMillis),
					stats.bestLapNumber <= 0 ? "-" : String.valueOf(stats.bestLapNumber), formatResultTime(stats.bestSectorOneMillis), formatResultTime(stats.bestSectorTwoMillis),
					formatResultTime(stats.bestSectorThreeMillis), String.valueOf(stats.lapCount));
		}).sorted(Comparator.comparingInt((ResultParticipant participant) -> resultTimeSortKey(participant.bestLap())).thenComparing(ResultParticipant::driverName)).toList();
	}

	private List<ResultOptimalLap> readOptimalLaps(JsonNode root) {
		Map<String, ResultDriver> driversByKey = readDriversByKey(root.path("drivers"));
		Map<String, ResultCar> carsByKey = readCarsByKey(root.path("cars"));
		// Built from the same stats as the participants. The sum and delta follow the same example
		// as readLogOptimalLaps.
		return readParticipantStats(root).values().stream().filter(stats -> stats.optimalSectorOneMillis > 0 && stats.optimalSectorTwoMillis > 0 && stats.optimalSectorThreeMillis > 0).map(stats -> {
			ResultDriver driver = driversByKey.getOrDefault(stats.driverKey, emptyDriver());
			ResultCar car = carsByKey.getOrDefault(stats.carKey, emptyCar());
			int optimalLapMillis = stats.optimalSectorOneMillis + stats.optimalSectorTwoMillis + stats.optimalSectorThreeMillis;
			return new ResultOptimalLap(driver.displayName(), driver.nation(), car.raceNumber(), car.modelDisplayName(), formatResultTime(stats.optimalSectorOneMillis),
					formatResultTime(stats.optimalSectorTwoMillis), formatResultTime(stats.optimalSectorThreeMillis), formatResultTime(optimalLapMillis),
					formatDelta(stats.bestLapMillis - optimalLapMillis));
		}).sorted(Comparator.comparingInt((ResultOptimalLap optimal) -> resultTimeSortKey(optimal.optimalLap())).thenComparing(ResultOptimalLap::driverName)).toList();
	}

	/**
	 * A stats entry is created before the time check, so a pair whose laps are all untimed still
	 * appears, with lapCount 0 and "-" times. lapCount counts only laps with a positive time, so
	 * bestLapNumber is a position among timed laps.
	 */
	private Map<String, ParticipantStats> readParticipantStats(JsonNode root) {
		Map<String, ParticipantStats> statsByDriverCar = new HashMap<>();
		if (!root.path("laps").isArray()) {
			return statsByDriverCar;
		}
		for (JsonNode lapNode : root.path("laps")) {
			String driverKey = compositeKey(lapNode.path("driver_key"));
			String carKey = compositeKey(lapNode.path("car_key"));
			String statsKey = driverKey + "|" + carKey;
			ParticipantStats stats = statsByDriverCar.computeIfAbsent(statsKey, ignored -> new ParticipantStats(driverKey, carKey));
			// Accepts several lap-time field names, and the first one present decides the value.
			int lapTimeMillis = firstMillis(lapNode, "lap_time", "time", "laptime", "lapTime");
			if (lapTimeMillis <= 0) {
				continue;
			}
			stats.lapCount++;

			// Sector values come from the split array by index first, and from named sector fields
			// only when the array has no positive value there.
			int sectorOneMillis = firstSplitMillis(lapNode, 0, "sector_1", "sector1", "split_1", "split1");
			int sectorTwoMillis = firstSplitMillis(lapNode, 1, "sector_2", "sector2", "split_2", "split2");
			int sectorThreeMillis = firstSplitMillis(lapNode, 2, "sector_3", "sector3", "split_3", "split3");
			stats.optimalSectorOneMillis = bestPositive(stats.optimalSectorOneMillis, sectorOneMillis);
			stats.optimalSectorTwoMillis = bestPositive(stats.optimalSectorTwoMillis, sectorTwoMillis);
			stats.optimalSectorThreeMillis = bestPositive(stats.optimalSectorThreeMillis, sectorThreeMillis);

			// A lap becomes the best when no best is set yet or its time is strictly lower, so an
			// equal time keeps the earlier lap's number and sectors.
			if (stats.bestLapMillis != 0 && lapTimeMillis >= stats.bestLapMillis) {
				continue;
			}
			stats.bestLapMillis = lapTimeMillis;
			stats.bestLapNumber = stats.lapCount;
			stats.bestSectorOneMillis = sectorOneMillis;
			stats.bestSectorTwoMillis = sectorTwoMillis;
			stats.bestSectorThreeMillis = sectorThreeMillis;
		}
		return statsByDriverCar;
	}

	/**
	 * lapIndex numbers all laps in file order. personalLap counts every lap of a driver and car
	 * pair, untimed laps included, so it can run higher than the lap count shown for participants.
	 */
	private List<ResultLap> readLaps(JsonNode root) {
		List<ResultLap> laps = new ArrayList<>();
		JsonNode lapsNode = root.path("laps");
		if (!lapsNode.isArray()) {
			return laps;
		}
		Map<String, ResultDriver> driversByKey = readDriversByKey(root.path("drivers"));
		Map<String, ResultCar> carsByKey = readCarsByKey(root.path("cars"));
		Map<String, Integer> bestLapByDriverCar = bestLapByDriverCar(lapsNode);
		Map<String, Integer> personalLapCounts = new HashMap<>();
		int lapIndex = 1;
		for (JsonNode lapNode : lapsNode) {
			String driverKey = compositeKey(lapNode.path("driver_key"));
			String carKey = compositeKey(lapNode.path("car_key"));
			String statsKey = driverKey + "|" + carKey;
			int personalLap = personalLapCounts.merge(statsKey, 1, Integer::sum);
			ResultDriver driver = driversByKey.getOrDefault(driverKey, emptyDriver());
			ResultCar car = carsByKey.getOrDefault(carKey, emptyCar());
			int lapTimeMillis = firstMillis(lapNode, "lap_time", "time", "laptime", "lapTime");
			// Every lap whose positive time equals the pair's best is flagged, so tied laps are
			// all marked "Ja".
			boolean personalBest = bestLapByDriverCar.getOrDefault(statsKey, 0) == lapTimeMillis && lapTimeMillis > 0;
			laps.add(new ResultLap(String.valueOf(lapIndex++), String.valueOf(personalLap), driver.displayName(), car.raceNumber(), car.modelDisplayName(), formatResultTime(lapTimeMillis),
					formatResultTime(firstSplitMillis(lapNode, 0, "sector_1", "sector1", "split_1", "split1")), formatResultTime(firstSplitMillis(lapNode, 1, "sector_2", "sector2", "split_2", "split2")),
					formatResultTime(firstSplitMillis(lapNode, 2, "sector_3", "sector3", "split_3", "split3")), personalBest ? "Ja" : ""));
		}
		return laps;
	}

	/**
	 * Holds the lowest positive lap time per "driverKey|carKey". A pair with no positive lap has
	 * no entry, and the caller's getOrDefault of 0 then matches no positive lap.
	 */
	private Map<String, Integer> bestLapByDriverCar(JsonNode lapsNode) {
		Map<String, Integer> bestLaps = new HashMap<>();
		for (JsonNode lapNode : lapsNode) {
			String statsKey = compositeKey(lapNode.path("driver_key")) + "|" + compositeKey(lapNode.path("car_key"));
			int lapTimeMillis = firstMillis(lapNode, "lap_time", "time", "laptime", "lapTime");
			if (lapTimeMillis > 0 && (!bestLaps.containsKey(statsKey) || lapTimeMillis < bestLaps.get(statsKey))) {
				bestLaps.put(statsKey, lapTimeMillis);
			}
		}
		return bestLaps;
	}

	/**
	 * Position is the 1-based index in array order, not a field from the JSON.
	 */
	private List<ResultStanding> readCarStandings(JsonNode standingsNode) {
		List<ResultStanding> standings = new ArrayList<>();
		if (!standingsNode.isArray()) {
			return standings;
		}
		int position = 1;
		for (JsonNode standingNode : standingsNode) {
			standings.add(new ResultStanding(String.valueOf(position++), intText(standingNode, "starting_position"), decimalText(standingNode, "total_km"), decimalText(standingNode, "total_fuel_liters"),
					decimalText(standingNode, "energy_source_consumed"), text(standingNode, "energy_source_type")));
		}
		return standings;
	}

	/**
	 * Numbers collisions from 1 in array order, and each column takes the first non-blank of its
	 * alternative field names or shows "-".
	 */
	private List<ResultCollision> readCollisions(JsonNode collisionsNode) {
		List<ResultCollision> collisions = new ArrayList<>();
		if (!collisionsNode.isArray()) {
			return collisions;
		}
		int index = 1;
		for (JsonNode collisionNode : collisionsNode) {
			collisions.add(new ResultCollision(String.valueOf(index++), firstText(collisionNode, "time", "timestamp", "session_time"), firstText(collisionNode, "driver", "driver_name", "car"),
					firstText(collisionNode, "target", "other_driver", "other_car"), firstText(collisionNode, "damage", "type", "severity")));
		}
		return collisions;
	}

	/**
	 * Missing fields and object or array values give "".
	 */
	private String text(JsonNode node, String fieldName) {
		return node.path(fieldName).asText("");
	}

	/**
	 * Returns the first field that is present, not JSON null and not blank, or "-" if none
	 * qualifies.
	 */
	private String firstText(JsonNode node, String... fieldNames) {
		for (String fieldName : fieldNames) {
			JsonNode value = node.path(fieldName);
			if (!value.isMissingNode() && !value.isNull() && !value.asText("").isBlank()) {
				return value.asText();
			}
		}
		return "-";
	}

	/**
	 * Numbers are cut to an int (12.7 becomes "12"). Any other value goes through firstText, so
	 * text is kept as is and absent values show "-".
	 */
	private String intText(JsonNode node, String fieldName) {
		JsonNode value = node.path(fieldName);
		return value.isNumber() ? String.valueOf(value.asInt()) : firstText(node, fieldName);
	}

	/**
	 * A whole number is shown without decimals (42.0 becomes "42"). Any other number gets two
	 * decimals with a German comma (3.5 becomes "3,50").
	 */
	private String decimalText(JsonNode node, String fieldName) {
		JsonNode value = node.path(fieldName);
		if (!value.isNumber()) {
			return firstText(node, fieldName);
		}
		double number = value.asDouble();
		if (Math.rint(number) == number) {
			return String.valueOf((long) number);
		}
		return String.format(Locale.GERMANY, "%.2f", number);
	}

	/**
	 * Uses the first boolean among the validity field names, shown as "Ja" or "Nein". Without one
	 * it returns "-".
	 */
	private String validText(JsonNode node) {
		for (String fieldName : List.of("valid", "is_valid", "valid_lap", "isValid")) {
			JsonNode value = node.path(fieldName);
			if (value.isBoolean()) {
				return value.asBoolean() ? "Ja" : "Nein";
			}
		}
		return "-";
	}

	/**
	 * The first numeric field wins, cut to an int. The first non-blank text field is parsed, and
	 * if that text is not an integer the result is 0 without trying later names. With no such
	 * field the result is 0.
	 */
	private int firstMillis(JsonNode node, String... fieldNames) {
		for (String fieldName : fieldNames) {
			JsonNode value = node.path(fieldName);
			if (value.isNumber()) {
				return value.asInt();
			}
			if (!value.asText("").isBlank()) {
				try {
					return Integer.parseInt(value.asText());
				} catch (NumberFormatException ex) {
					return 0;
				}
			}
		}
		return 0;
	}

	/**
	 * Only a positive value from the split array is used. Zero, negative, missing or non-numeric
	 * entries fall back to the named fields.
	 */
	private int firstSplitMillis(JsonNode lapNode, int splitIndex, String... fieldNames) {
		int splitMillis = splitMillis(lapNode, splitIndex);
		return splitMillis > 0 ? splitMillis : firstMillis(lapNode, fieldNames);
	}

	/**
	 * Returns 0 when the split array is missing, too short, or has a non-numeric entry at the
	 * index.
	 */
	private int splitMillis(JsonNode lapNode, int splitIndex) {
		JsonNode splitNode = lapNode.path("split");
		if (splitNode.isArray() && splitNode.size() > splitIndex && splitNode.get(splitIndex).isNumber()) {
			return splitNode.get(splitIndex).asInt();
		}
		return 0;
	}

	/**
	 * A value of zero or less shows "-". For 83456 ms: minutes 1, seconds 23, rest 456, giving
	 * "01:23.456". resultTimeSortKey parses this format back.
	 */
	private String formatResultTime(int millis) {
		if (millis <= 0) {
			return "-";
		}
		int minutes = millis / 60_000;
		int seconds = (millis % 60_000) / 1000;
		int rest = millis % 1000;
		return String.format("%02d:%02d.%03d", minutes, seconds, rest);
	}

	private String formatDelta(int millis) {
		if (millis <= 0) {
			return "-";
		}
		return "+" + formatResultTime(millis);
	}

	/**
	 * Keeps the smallest positive time and ignores candidates of zero or less. Starting from 0, a
	 * candidate of 31000 gives 31000, and a later 30500 replaces it.
	 */
	private int bestPositive(int currentMillis, int candidateMillis) {
		if (candidateMillis <= 0) {
			return currentMillis;
		}
		if (currentMillis <= 0 || candidateMillis < currentMillis) {
			return candidateMillis;
		}
		return currentMillis;
	}

	/**
	 * {"a":"3","b":"1"} becomes "3:1". A numeric a or b is turned into its text form, and a node
	 * that is not an object gives "".
	 */
	private String compositeKey(JsonNode node) {
		if (!node.isObject()) {
			return "";
		}
		return node.path("a").asText("") + ":" + node.path("b").asText("");
	}

	private ResultDriver emptyDriver() {
		return new ResultDriver("-", "-", "-");
	}

	private ResultCar emptyCar() {
		return new ResultCar("-", "-", "-", "-");
	}

	/**
	 * The file's modification instant is converted to local time using the system default zone.
	 */
	private LocalDateTime modifiedTime(Path path) throws IOException {
		Instant instant = Files.getLastModifiedTime(path).toInstant();
		return LocalDateTime.ofInstant(instant, ZoneId.systemDefault());
	}

	/**
	 * The sources are tried in order: file name, then session timestamps in the JSON, then file
	 * modification time, with LocalDateTime.MIN if even that cannot be read.
	 */
	private LocalDateTime resultTimestamp(Path path, JsonNode root) throws IOException {
		return fileNameTimestamp(path).or(() -> sessionTimestamp(root)).orElseGet(() -> {
			try {
				return modifiedTime(path);
			} catch (IOException ex) {
				return LocalDateTime.MIN;
			}
		});
	}

	/**
	 * Only names starting with "result-" or "logresult-" are tried. Other names, such as legacy
	 * files moved in under different names, fall through to the session timestamps.
	 */
	private Optional<LocalDateTime> fileNameTimestamp(Path path) {
		String fileName = path.getFileName().toString();
		for (String prefix : List.of("result-", "logresult-")) {
			if (fileName.startsWith(prefix) && fileName.endsWith(".json")) {
				String rawTimestamp = fileName.substring(prefix.length(), fileName.length() - ".json".length());
				Optional<LocalDateTime> parsed = parseCompactTimestamp(rawTimestamp);
				if (parsed.isPresent()) {
					return parsed;
				}
			}
		}
		return Optional.empty();
	}

	private Optional<LocalDateTime> sessionTimestamp(JsonNode root) {
		return parseDisplayTimestamp(text(root, "session_started_at")).or(() -> parseDisplayTimestamp(text(root, "timestamp")));
	}

	/**
	 * All non-digits are stripped, and at least 14 digits are needed. More than 17 are cut to 17,
	 * and exactly 14 get "000" appended as milliseconds. Since the pattern needs exactly 17
	 * digits, 15 or 16 digits fail to parse and give empty, as do out-of-range values.
	 */
	private Optional<LocalDateTime> parseCompactTimestamp(String rawTimestamp) {
		String digits = rawTimestamp == null ? "" : rawTimestamp.replaceAll("[^0-9]", "");
		if (digits.length() < 14) {
			return Optional.empty();
		}
		String normalized = digits.substring(0, Math.min(digits.length(), 17));
		if (normalized.length() == 14) {
			normalized = normalized + "000";
		}
		try {
			return Optional.of(LocalDateTime.parse(normalized, DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS")));
		} catch (DateTimeParseException ex) {
			return Optional.empty();
		}
	}

	private Optional<LocalDateTime> parseDisplayTimestamp(String timestamp) {
		if (timestamp == null || timestamp.isBlank()) {
			return Optional.empty();
		}
		try {
			return Optional.of(LocalDateTime.parse(timestamp, DISPLAY_TIMESTAMP));
		} catch (DateTimeParseException ex) {
			return Optional.empty();
		}
	}

	/**
	 * Returns 0 when the time cannot be read, so the version string still builds.
	 */
	private long lastModified(Path path) {
		try {
			return Files.getLastModifiedTime(path).toMillis();
		} catch (IOException ex) {
			return 0;
		}
	}

	private long fileSize(Path path) {
		try {
			return Files.size(path);
		} catch (IOException ex) {
			return 0;
		}
	}

	/**
	 * Parses the displayed string again, so the sort has only second precision. Entries that fall
	 * in the same second compare as equal.
	 */
	private LocalDateTime timestampSortKey(ResultOverview overview) {
		try {
			return LocalDateTime.parse(overview.timestamp(), DISPLAY_TIMESTAMP);
		} catch (DateTimeParseException ex) {
			return LocalDateTime.MIN;
		}
	}

	/**
	 * Empty files and files whose size cannot be read are treated as having no content and are
	 * skipped everywhere.
	 */
	private boolean hasContent(Path path) {
		try {
			return Files.size(path) > 0;
		} catch (IOException ex) {
			return false;
		}
	}

	/**
	 * Turns "mm:ss.SSS", optionally with a leading "+", back into milliseconds: "01:23.456"
	 * becomes 60000 + 23000 + 456 = 83456. "-", blank and malformed values give Integer.MAX_VALUE,
	 * so they sort after every real time.
	 */
	private int resultTimeSortKey(String value) {
		if (value == null || value.isBlank() || "-".equals(value)) {
			return Integer.MAX_VALUE;
		}
		String normalized = value.startsWith("+") ? value.substring(1) : value;
		String[] minuteSplit = normalized.split(":");
		if (minuteSplit.length != 2) {
			return Integer.MAX_VALUE;
		}
		String[] secondSplit = minuteSplit[1].split("\\.");
		if (secondSplit.length != 2) {
			return Integer.MAX_VALUE;
		}
		try {
			return Integer.parseInt(minuteSplit[0]) * 60_000 + Integer.parseInt(secondSplit[0]) * 1000 + Integer.parseInt(secondSplit[1]);
		} catch (NumberFormatException ex) {
			return Integer.MAX_VALUE;
		}
	}

	/**
	 * The compact view returned by getRecentResults, taken from an overview's timestamp, file name
	 * and size.
	 */
	public record ResultSummary(String timestamp, String fileName, long sizeBytes) {
	}

	/**
	 * For overviews built from log sessions, fileName holds the session id and timestamp holds the
	 * session's own timestamp text.
	 */
	public record ResultOverview(String fileName, String timestamp, String serverName, String sessionName, String sessionType, String trackName, String trackLayoutName, boolean completed,
			int driverCount, int carCount, int lapCount, int collisionCount, long sizeBytes, String source, List<String> driverNames, List<String> carNames) {
	}

	/**
	 * The standings list is empty for log sessions and for result files without a car_standings
	 * array.
	 */
	public record ResultDetail(ResultOverview overview, List<ResultParticipant> participants, List<ResultOptimalLap> optimalLaps, List<ResultLap> laps, List<ResultStanding> standings) {
	}

	public record ResultDriver(String displayName, String nickname, String nation) {
	}

	public record ResultCar(String raceNumber, String modelDisplayName, String preset, String performanceIndicator) {
	}

	/**
	 * resultLap is the index across all laps, and driverLap is the index within one driver and car
	 * pair. personalBest is "Ja" or "".
	 */
	public record ResultLap(String resultLap, String driverLap, String driver, String raceNumber, String car, String lapTime, String sectorOne, String sectorTwo, String sectorThree, String personalBest) {
	}

	public record ResultParticipant(String driverName, String nation, String raceNumber, String carName, String bestLap, String bestLapNumber, String bestSectorOne, String bestSectorTwo,
			String bestSectorThree, String lapCount) {
	}

	public record ResultOptimalLap(String driverName, String nation, String raceNumber, String carName, String bestSectorOne, String bestSectorTwo, String bestSectorThree, String optimalLap,
			String deltaToBestLap) {
	}

	public record ResultStanding(String position, String startingPosition, String totalKm, String fuelLiters, String consumed, String energyType) {
	}

	public record ResultCollision(String number, String time, String driver, String target, String damage) {
	}

	/**
	 * A mutable accumulator shared by the JSON path and the log path. A millisecond field of 0
	 * means no value has been recorded yet.
	 */
	private static class ParticipantStats {

		/**
		 * Holds the composite driver key in the JSON path and the driver name in the log path. The
		 * JSON readers look up display data with driverKey and carKey, while the log readers use
		 * driverName and carName.
		 */
		private final String driverKey;
		private final String carKey;
		private String driverName = "-";
		private String carName = "-";
		private String raceNumber = "-";
		private int lapCount;
		private int bestLapMillis;
		private int bestLapNumber;
		private int bestSectorOneMillis;
		private int bestSectorTwoMillis;
		private int bestSectorThreeMillis;
		private int optimalSectorOneMillis;
		private int optimalSectorTwoMillis;
		private int optimalSectorThreeMillis;

		private ParticipantStats(String driverKey, String carKey) {
			this.driverKey = driverKey;
			this.carKey = carKey;
		}
	}
}
