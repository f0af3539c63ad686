/*
 * Builds read-only display data for driver profiles. getProfileDetail loads a profile's aliases
 * and laps, then derives per-track statistics and a list of recent laps from the same lap list.
 * All values become preformatted strings, with "-" marking a missing or non-positive value. Track
 * statistics accumulate in one TrackAccumulator per track key, then are converted and sorted by
 * track text.
 */
package de.fenlatix.ace.services;

import de.fenlatix.ace.persistence.DriverAlias;
import de.fenlatix.ace.persistence.DriverLap;
import de.fenlatix.ace.persistence.DriverProfile;
import de.fenlatix.ace.persistence.repository.DriverAliasRepository;
import de.fenlatix.ace.persistence.repository.DriverLapRepository;
import de.fenlatix.ace.persistence.repository.DriverProfileRepository;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DriverProfileQueryService {

	private final DriverProfileRepository driverProfileRepository;
	private final DriverAliasRepository driverAliasRepository;
	private final DriverLapRepository driverLapRepository;

	public DriverProfileQueryService(
			DriverProfileRepository driverProfileRepository,
			DriverAliasRepository driverAliasRepository,
			DriverLapRepository driverLapRepository) {
		this.driverProfileRepository = driverProfileRepository;
		this.driverAliasRepository = driverAliasRepository;
		this.driverLapRepository = driverLapRepository;
	}

	@Transactional(readOnly = true)
	public List<DriverProfile> findAllProfiles() {
		return driverProfileRepository.findAllByOrderByDisplayNameAsc();
	}

	@Transactional(readOnly = true)
	public DriverProfileDetail getProfileDetail(DriverProfile profile) {
		List<DriverAlias> aliases = driverAliasRepository.findByDriverProfileOrderByLastSeenAtDesc(profile);
		// Laps arrive newest import first; buildRecentLaps relies on this order when it keeps only
		// the first 100.
		List<DriverLap> laps = driverLapRepository.findByDriverProfileOrderByImportedAtDesc(profile);
		return new DriverProfileDetail(
				profile,
				aliases.stream().map(DriverAlias::getDriverName).toList(),
				buildTrackStats(laps),
				buildRecentLaps(laps));
	}

	private List<TrackStats> buildTrackStats(List<DriverLap> laps) {
		Map<String, TrackAccumulator> statsByTrack = new LinkedHashMap<>();
		for (DriverLap lap : laps) {
			// The key joins track and layout, so different layouts of the same track are counted
			// separately.
			String trackKey = trackText(lap);
			TrackAccumulator stats = statsByTrack.computeIfAbsent(trackKey, ignored -> new TrackAccumulator(trackKey));
			stats.lapCount++;
			// The map serves as an insertion-ordered set. Names are stored untrimmed, so names
			// differing only in surrounding whitespace count as different cars.
			stats.carNames.put(lap.getCarName(), true);
			// Only positive lap times compete. Because the comparison is strict, the earliest such
			// lap in list order wins a tie.
			if (lap.getLapTimeMs() != null && lap.getLapTimeMs() > 0
					&& (stats.bestLap == null || lap.getLapTimeMs() < stats.bestLap.getLapTimeMs())) {
				stats.bestLap = lap;
			}
			// Each sector best is tracked on its own and may come from a different lap; 0 means no
			// positive sector time has been seen yet.
			if (lap.getSector1Ms() != null && lap.getSector1Ms() > 0
					&& (stats.bestSectorOneMs == 0 || lap.getSector1Ms() < stats.bestSectorOneMs)) {
				stats.bestSectorOneMs = lap.getSector1Ms();
			}
			if (lap.getSector2Ms() != null && lap.getSector2Ms() > 0
					&& (stats.bestSectorTwoMs == 0 || lap.getSector2Ms() < stats.bestSectorTwoMs)) {
				stats.bestSectorTwoMs = lap.getSector2Ms();
			}
			if (lap.getSector3Ms() != null && lap.getSector3Ms() > 0
					&& (stats.bestSectorThreeMs == 0 || lap.getSector3Ms() < stats.bestSectorThreeMs)) {
				stats.bestSectorThreeMs = lap.getSector3Ms();
			}
		}

		return statsByTrack.values().stream()
				.map(stats -> new TrackStats(
						stats.track,
						stats.bestLap == null ? "-" : formatMillis(stats.bestLap.getLapTimeMs()),
						stats.bestLap == null ? "-" : value(stats.bestLap.getCarName()),
						formatMillis(sumPositive(stats.bestSectorOneMs, stats.bestSectorTwoMs, stats.bestSectorThreeMs)),
						String.valueOf(stats.lapCount),
						String.valueOf(stats.carNames.size())))
				.sorted(Comparator.comparing(TrackStats::track))
				.toList();
	}

	/**
	 * Each lap becomes one row of preformatted strings, with missing times and flags shown as "-".
	 */
	private List<RecentLap> buildRecentLaps(List<DriverLap> laps) {
		return laps.stream()
				.limit(100)
				.map(lap -> new RecentLap(
						trackText(lap),
						value(lap.getCarName()),
						String.valueOf(lap.getDriverLapNumber()),
						formatMillis(lap.getLapTimeMs()),
						formatMillis(lap.getSector1Ms()),
						formatMillis(lap.getSector2Ms()),
						formatMillis(lap.getSector3Ms()),
						lap.getFlags() == null ? "-" : String.valueOf(lap.getFlags())))
				.toList();
	}

	/**
	 * "Monza" with layout "GP" gives "Monza / GP" and with a blank layout gives "Monza". Both
	 * blank gives "-", while a blank track with layout "GP" gives " / GP".
	 */
	private String trackText(DriverLap lap) {
		String track = value(lap.getTrackName());
		String layout = value(lap.getTrackLayoutName());
		if (layout.isBlank()) {
			return track.isBlank() ? "-" : track;
		}
		return track + " / " + layout;
	}

	private String formatMillis(Integer millis) {
		if (millis == null || millis <= 0) {
			return "-";
		}
		// For 83456 ms this gives 1 minute, 23 seconds and 456 ms, shown as "01:23.456". Minutes
		// above 99 simply print more digits.
		int minutes = millis / 60000;
		int seconds = (millis % 60000) / 1000;
		int rest = millis % 1000;
		return String.format("%02d:%02d.%03d", minutes, seconds, rest);
	}

	// Returns 0 as soon as one value is missing, so an incomplete sum is shown as "-"
	private int sumPositive(int... values) {
		int sum = 0;
		for (int value : values) {
			if (value <= 0) {
				return 0;
			}
			sum += value;
		}
		return sum;
	}

	/**
	 * Maps null to "" and trims, so callers can test isBlank without a null check.
	 */
	private String value(String value) {
		return value == null ? "" : value.trim();
	}

	public record DriverProfileDetail(
			DriverProfile profile,
			List<String> aliases,
			List<TrackStats> trackStats,
			List<RecentLap> recentLaps) {
	}

	public record TrackStats(String track, String bestLap, String bestCar, String optimalLap, String lapCount, String carCount) {
	}

	public record RecentLap(
			String track,
			String car,
			String lapNumber,
			String lapTime,
			String sectorOne,
			String sectorTwo,
			String sectorThree,
			String flags) {
	}

	/**
	 * Mutable per-track running state, used only inside buildTrackStats.
	 */
	private static class TrackAccumulator {
		private final String track;
		private final Map<String, Boolean> carNames = new LinkedHashMap<>();
		private DriverLap bestLap;
		private int bestSectorOneMs;
		private int bestSectorTwoMs;
		private int bestSectorThreeMs;
		private int lapCount;

		private TrackAccumulator(String track) {
			this.track = track;
		}
	}
}
