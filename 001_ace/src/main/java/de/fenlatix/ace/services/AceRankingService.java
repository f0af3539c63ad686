/*
 * Serves driver ranking data through a short-lived in-memory cache keyed by the optional date
 * filter, and leaves the scoring itself to AceRankingScoreService. ranking(from, to) builds a key
 * from the two bounds and returns the cached result if it is at most 30 seconds old. Otherwise it
 * asks the score service and stores the fresh result under the same key. The nested records carry
 * the result: per-category row lists, history points, track and car usage rows and a summary.
 * Their alias accessors map race points to result scores and qualifying points to pace scores.
 */
package de.fenlatix.ace.services;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

@Service
public class AceRankingService {

    /** Gültigkeitsdauer eines gecachten Rankings pro Datumsfilter. */
    private static final long RANKING_CACHE_MILLIS = 30_000;

    private final AceRankingScoreService scoreService;
    /**
     * One entry per distinct date-filter key, replaced on refresh and never removed.
     * ConcurrentHashMap lets parallel requests read and write without locking, but two requests
     * that miss at the same moment may both compute, and the later put wins.
     */
    private final Map<String, CachedRankingData> cache = new ConcurrentHashMap<>();

    public AceRankingService(AceRankingScoreService scoreService) {
        this.scoreService = scoreService;
    }

    public RankingData ranking() {
        // Null bounds map to the key "-|-", so every unfiltered call shares one cache entry.
        return ranking(null, null);
    }

    public RankingData ranking(LocalDate from, LocalDate to) {
        long now = System.currentTimeMillis();
        String key = cacheKey(from, to);
        CachedRankingData cached = cache.get(key);
        // The age check is inclusive: an entry created at 1000 ms is still returned at 31000 ms
        // (age 30000) and recomputed at 31001.
        if (cached != null && (now - cached.createdAtMillis()) <= RANKING_CACHE_MILLIS) {
            return cached.data();
        }

        // Reached on a miss or a stale entry. The new entry is stamped with the time read before
        // computing, so the time spent in the score service counts toward its 30-second lifetime.
        RankingData data = scoreService.ranking(from, to);
        cache.put(key, new CachedRankingData(data, now));
        return data;
    }

    private String cacheKey(LocalDate from, LocalDate to) {
        // A missing bound becomes "-", so a start-only filter gives "<start>|-" and an end-only
        // filter gives "-|<end>". Both stay distinct from each other and from the unfiltered
        // "-|-".
        return (from == null ? "-" : from.toString()) + "|" + (to == null ? "-" : to.toString());
    }

    public record RankingData(
            List<RankingRow> overallRows,
            List<RankingRow> publicRows,
            List<RankingRow> paceRows,
            List<RankingRow> activityRows,
            List<RankingRow> safetyRows,
            List<RankingRow> resultRows,
            List<RankingHistoryPoint> history,
            List<RankingUsageRow> trackRows,
            List<RankingUsageRow> carRows,
            RankingSummary summary
    ) {
        // Aliase auf die Ergebnis- und Pace-Listen.
        public List<RankingRow> raceRows() {
            return resultRows;
        }

        public List<RankingRow> qualifyingRows() {
            return paceRows;
        }
    }

    public record RankingSummary(
            int drivers,
            int sessions,
            int raceSessions,
            int qualifyingSessions,
            int publicSessions,
            String seasonStart,
            String filterStart,
            String filterEnd
    ) {}

    public record RankingUsageRow(
            String label,
            int validLaps,
            int sessions,
            int drivers,
            int collisions,
            double collisionsPer100Laps
    ) {}

    public record RankingRow(
            int rank,
            String driverName,
            String steamId64,
            boolean publicProfile,

            double overallPoints,
            double paceScore,
            double activityScore,
            double safetyScore,
            double resultScore,

            double publicOverallScore,
            double publicPaceScore,
            double publicActivityScore,
            double publicSafetyScore,
            double publicResultScore,

            double xp,
            int level,
            double confidence,

            int bestLapMs,
            int top5AverageLapMs,
            int validLaps,
            int invalidLaps,
            double validKm,

            int raceStarts,
            int classifiedRaces,
            int sessionCount,
            int wins,
            int podiums,
            int top5Finishes,
            int poles,
            int fastestLaps,
            int cleanRaces,

            int collisions,
            int disconnects,
            int penalties,
            double collisionsPer100Km,
            double penaltiesPer100Km
    ) {

        /**
         * These alias accessors return existing scores under other names: publicPoints is
         * publicOverallScore, racePoints is resultScore and qualifyingPoints is paceScore.
         */
        public double publicPoints() {
            return publicOverallScore;
        }

        public double racePoints() {
            return resultScore;
        }

        public double qualifyingPoints() {
            return paceScore;
        }

        /**
         * Returns a copy that matches in every component except rank, because the record is
         * immutable. The constructor call is positional, so a component added to or reordered in
         * the record must be mirrored here.
         */
        RankingRow withRank(int rank) {
            return new RankingRow(
                    rank,
                    driverName,
                    steamId64,
                    publicProfile,
                    overallPoints,
                    paceScore,
                    activityScore,
                    safetyScore,
                    resultScore,
                    publicOverallScore,
                    publicPaceScore,
                    publicActivityScore,
                    publicSafetyScore,
                    publicResultScore,
                    xp,
                    level,
                    confidence,
                    bestLapMs,
                    top5AverageLapMs,
                    validLaps,
                    invalidLaps,
                    validKm,
                    raceStarts,
                    classifiedRaces,
                    sessionCount,
                    wins,
                    podiums,
                    top5Finishes,
                    poles,
                    fastestLaps,
                    cleanRaces,
                    collisions,
                    disconnects,
                    penalties,
                    collisionsPer100Km,
                    penaltiesPer100Km
            );
        }
    }

    public record RankingHistoryPoint(
            LocalDateTime timestamp,
            String sessionLabel,
            String driverKey,
            String driverName,

            double overallPoints,
            double paceScore,
            double activityScore,
            double safetyScore,
            double resultScore,
            double publicOverallScore,

            double confidence,
            int level,

            double validKm,
            int raceStarts,
            int classifiedRaces
    ) {

        /**
         * Same aliases as on RankingRow, so history points and rows can be read through the same
         * accessor names.
         */
        public double publicPoints() {
            return publicOverallScore;
        }

        public double racePoints() {
            return resultScore;
        }

        public double qualifyingPoints() {
            return paceScore;
        }
    }

    /**
     * Pairs a computed result with the wall-clock milliseconds taken before it was computed;
     * ranking compares that stamp against RANKING_CACHE_MILLIS.
     */
    private record CachedRankingData(RankingData data, long createdAtMillis) {}
}
