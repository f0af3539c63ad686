/*
 * Turns stored race sessions, participants, laps and sectors into display-ready result records:
 * overview lists, short summaries, a change-detection version string, and per-file details with
 * participant, optimal-lap, sector, lap and standings tables. The overview list comes from bulk
 * projection rows for all sessions. It keeps only sessions that have participants or laps, sorts
 * them newest first and caches them as one volatile snapshot. Details are looked up by result file
 * name and cached per trimmed name in a concurrent map. Inside a detail, participants, laps and
 * sectors are matched by a composite key of steam id, car name and race number, and times are
 * shown as mm:ss.fff text with "-" for missing values.
 */
package de.fenlatix.ace.services;

import de.fenlatix.ace.persistence.DriverLap;
import de.fenlatix.ace.persistence.DriverSector;
import de.fenlatix.ace.persistence.RaceSession;
import de.fenlatix.ace.persistence.SessionParticipant;
import de.fenlatix.ace.persistence.repository.DriverLapRepository;
import de.fenlatix.ace.persistence.repository.DriverSectorRepository;
import de.fenlatix.ace.persistence.repository.RaceSessionRepository;
import de.fenlatix.ace.persistence.repository.SessionParticipantRepository;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stateful singleton. Its two caches are shared by every caller, so all public reads within the
 * cache windows see the same snapshots.
 */
@Service
public class AceResultQueryService {

    /**
     * Used both to format timestamps and to parse them back in timestampSortKey. Changing the
     * pattern changes display and sort order together.
     */
    private static final DateTimeFormatter DISPLAY_TIMESTAMP = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");
    /**
     * Overview freshness window. The check uses <=, so a snapshot is still served exactly 15000 ms
     * after it was created.
     */
    private static final long RESULT_OVERVIEW_CACHE_MILLIS = 15000L;
    /**
     * Detail freshness window, also compared with <=. It applies both when serving entries and
     * when pruning them.
     */
    private static final long RESULT_DETAIL_CACHE_MILLIS = 60000L;

    private final RaceSessionRepository raceSessionRepository;
    private final SessionParticipantRepository participantRepository;
    private final DriverLapRepository driverLapRepository;
    private final DriverSectorRepository driverSectorRepository;
    /**
     * Holds the list and its creation time in one record. A reader therefore never pairs a new
     * list with an old timestamp.
     */
    private volatile CachedResultOverviews cachedResultOverviews;
    /**
     * Keyed by the trimmed result file name. Only details that were found are stored.
     */
    private final Map<String, CachedResultDetail> resultDetailCache = new ConcurrentHashMap<>();

    public AceResultQueryService(RaceSessionRepository raceSessionRepository,
                                 SessionParticipantRepository participantRepository,
                                 DriverLapRepository driverLapRepository,
                                 DriverSectorRepository driverSectorRepository) {
        this.raceSessionRepository = raceSessionRepository;
        this.participantRepository = participantRepository;
        this.driverLapRepository = driverLapRepository;
        this.driverSectorRepository = driverSectorRepository;
    }

    public List<AceServerResultsService.ResultOverview> listResultOverviews() {
        long now = System.currentTimeMillis();
        // The volatile field is read once, so the freshness check and the returned list come from
        // the same snapshot.
        CachedResultOverviews cached = cachedResultOverviews;
        // Serve the cached overview list while it is still fresh
        if (cached != null && now - cached.createdAtMillis() <= RESULT_OVERVIEW_CACHE_MILLIS) {
            return cached.overviews();
        }
        List<AceServerResultsService.ResultOverview> overviews = loadResultOverviews();
        // Stamped with the time taken before loading, so the time spent loading counts toward the
        // 15-second window.
        cachedResultOverviews = new CachedResultOverviews(overviews, now);
        return overviews;
    }

    /**
     * Uses three bulk queries (sessions, participants, lap counts) instead of one query per
     * session. The results are joined in memory by session id.
     */
    private List<AceServerResultsService.ResultOverview> loadResultOverviews() {
        List<RaceSessionRepository.RaceSessionOverviewProjection> sessions = raceSessionRepository.findAllOverviewRows();
        // Returning early avoids issuing the participant and lap-count queries with an empty id
        // list.
        if (sessions.isEmpty()) return List.of();
        List<Long> sessionIds = sessions.stream().map(RaceSessionRepository.RaceSessionOverviewProjection::getId).toList();
        Map<Long, List<SessionParticipantRepository.ParticipantOverviewProjection>> participantsBySession = participantRepository
                .findOverviewRowsByRaceSessionIds(sessionIds)
                .stream()
                .collect(Collectors.groupingBy(SessionParticipantRepository.ParticipantOverviewProjection::getRaceSessionId));
        // Collectors.toMap throws on duplicate keys, so each session id may appear at most once in
        // the count rows. Math.toIntExact throws ArithmeticException if a count exceeds the int
        // range.
        Map<Long, Integer> lapCountsBySession = driverLapRepository.countByRaceSessionIds(sessionIds).stream()
                .collect(Collectors.toMap(
                        DriverLapRepository.LapCountProjection::getRaceSessionId,
                        projection -> Math.toIntExact(projection.getLapCount())));
        // Sessions with no participant rows get an empty list, and sessions with no count row get
        // 0 laps. A session with neither is then filtered out. Sorting parses the display
        // timestamp back, and any that fail to parse map to LocalDateTime.MIN, so they end up last
        // after the reversal.
        return sessions.stream()
                .map(session -> toOverview(
                        session,
                        participantsBySession.getOrDefault(session.getId(), Collections.emptyList()),
                        lapCountsBySession.getOrDefault(session.getId(), 0)))
                .filter(overview -> overview.driverCount() > 0 || overview.lapCount() > 0)
                .sorted(Comparator.comparing(this::timestampSortKey).reversed())
                .toList();
    }

    /**
     * The read-only transaction spans every repository call made by toDetail on a cache miss. A
     * cache hit returns before any query runs. Expired entries are pruned only on the non-hit
     * path. For example, an entry created at t=0 is still served at t=60000, and the next miss at
     * t=60001 removes it. Unknown file names are not cached, so each lookup of one queries again.
     */
    @Transactional(readOnly = true)
    public Optional<AceServerResultsService.ResultDetail> getResultDetail(String fileName) {
        if (fileName == null || fileName.isBlank()) return Optional.empty();
        // Trimming makes " a.json" and "a.json" share one cache entry and one lookup.
        String safeFileName = fileName.trim();
        long now = System.currentTimeMillis();
        CachedResultDetail cached = resultDetailCache.get(safeFileName);
        if (cached != null && now - cached.createdAtMillis() <= RESULT_DETAIL_CACHE_MILLIS) {
            return Optional.of(cached.detail());
        }
        Optional<AceServerResultsService.ResultDetail> detail = raceSessionRepository.findByResultFileName(safeFileName)
                .map(this::toDetail);
        detail.ifPresent(value -> resultDetailCache.put(safeFileName, new CachedResultDetail(value, now)));
        // Drop expired cache entries
        resultDetailCache.entrySet().removeIf(entry -> now - entry.getValue().createdAtMillis() > RESULT_DETAIL_CACHE_MILLIS);
        return detail;
    }

    /**
     * A limit below 1 is raised to 1, so limit 0 or -5 still returns the newest session if there
     * is one. The data comes from the cached overview list.
     */
    public List<AceServerResultsService.ResultSummary> getRecentResults(int limit) {
        return listResultOverviews().stream()
                .limit(Math.max(1, limit))
                .map(ro -> new AceServerResultsService.ResultSummary(ro.timestamp(), ro.fileName(), ro.sizeBytes()))
                .toList();
    }

    /**
     * Builds one string from fileName:timestamp:lapCount:completed| per overview, in overview
     * order. It changes when a session is added, removed or reordered, or when any of those four
     * fields change. It is empty when there are no sessions. It comes from the 15-second cache, so
     * it can lag behind stored data by up to that long.
     */
    public String currentResultsVersion() {
        StringBuilder sb = new StringBuilder();
        for (AceServerResultsService.ResultOverview ro : listResultOverviews()) {
            sb.append(ro.fileName()).append(':')
              .append(ro.timestamp()).append(':')
              .append(ro.lapCount()).append(':')
              .append(ro.completed()).append('|');
        }
        return sb.toString();
    }

    /**
     * Runs three queries for the one session. The overview's lap count is the number of stored lap
     * rows, whether valid or not. The participant table and the optimal-lap table each build their
     * own sector aggregates from the same laps and sectors.
     */
    private AceServerResultsService.ResultDetail toDetail(RaceSession session) {
        List<SessionParticipant> participants = participantRepository.findByRaceSessionOrderByDriverNameAscCarNameAsc(session);
        List<DriverLap> laps = driverLapRepository.findByRaceSessionOrderByResultLapNumberAsc(session);
        List<DriverSector> sectors = driverSectorRepository.findByRaceSession(session);
        AceServerResultsService.ResultOverview overview = toOverview(session, participants, laps.size());
        return new AceServerResultsService.ResultDetail(
                overview,
                participants(session, participants, laps, sectors),
                optimalLaps(participants, laps, sectors),
                sectors(sectors),
                laps(laps),
                standings(participants, laps)
        );
    }

    /**
     * Wraps the entity in the projection interface through an anonymous class, so the detail path
     * and the bulk overview path share one toOverview. The cast only widens each
     * ParticipantAdapter to the list's element type.
     */
    private AceServerResultsService.ResultOverview toOverview(RaceSession session, List<SessionParticipant> participants, int lapCount) {
        return toOverview(new RaceSessionRepository.RaceSessionOverviewProjection() {
            @Override public Long getId() { return session.getId(); }
            @Override public String getResultFileName() { return session.getResultFileName(); }
            @Override public String getServerName() { return session.getServerName(); }
            @Override public Long getServerInstanceId() { return session.getServerInstanceId(); }
            @Override public Long getServerSetupId() { return session.getServerSetupId(); }
            @Override public String getSessionName() { return session.getSessionName(); }
            @Override public String getSessionType() { return session.getSessionType(); }
            @Override public String getTrackName() { return session.getTrackName(); }
            @Override public String getTrackLayoutName() { return session.getTrackLayoutName(); }
            @Override public boolean isCompleted() { return session.isCompleted(); }
            @Override public String getStatus() { return session.getStatus(); }
            @Override public String getDataSource() { return session.getDataSource(); }
            @Override public LocalDateTime getSessionStartedAt() { return session.getSessionStartedAt(); }
            @Override public LocalDateTime getSessionFinishedAt() { return session.getSessionFinishedAt(); }
            @Override public LocalDateTime getImportedAt() { return session.getImportedAt(); }
        }, participants.stream()
                .map(ParticipantAdapter::new)
                .map(SessionParticipantRepository.ParticipantOverviewProjection.class::cast)
                .toList(), lapCount);
    }

    /**
     * The LinkedHashSets drop duplicates but keep first-seen order, and addIfPresent trims values
     * and skips blank ones. participants.size() is passed as the count of participants, not of
     * distinct names. For example, one driver in two cars gives a count of 2 but one entry in the
     * driver list. The finish time is shown if present, otherwise the start time. A data source of
     * "RESULT" in any case maps to "Result-JSON", and anything else, including null, maps to
     * "Serverlog".
     */
    private AceServerResultsService.ResultOverview toOverview(RaceSessionRepository.RaceSessionOverviewProjection session,
                                                              List<SessionParticipantRepository.ParticipantOverviewProjection> participants,
                                                              int lapCount) {
        Set<String> driverNames = new LinkedHashSet<>();
        Set<String> carNames = new LinkedHashSet<>();
        Set<String> performanceClasses = new LinkedHashSet<>();
        Set<Integer> performanceIndicators = new LinkedHashSet<>();
        int collisionCount = 0;
        for (var participant : participants) {
            addIfPresent(driverNames, participant.getDriverName());
            addIfPresent(carNames, participant.getCarName());
            addIfPresent(performanceClasses, participant.getPerformanceClass());
            if (participant.getPerformanceIndicator() != null) performanceIndicators.add(participant.getPerformanceIndicator());
            collisionCount += participant.getCollisionCount();
        }
        return new AceServerResultsService.ResultOverview(
                safe(session.getResultFileName()),
                displayTimestamp(session.getSessionFinishedAt() != null ? session.getSessionFinishedAt() : session.getSessionStartedAt()),
                safe(session.getServerName()),
                session.getServerInstanceId(),
                session.getServerSetupId(),
                safe(session.getSessionName()),
                safe(session.getSessionType()),
                safe(session.getTrackName()),
                safe(session.getTrackLayoutName()),
                isCompleted(session),
                participants.size(),
                carNames.size(),
                lapCount,
                collisionCount,
                0L,
                "RESULT".equalsIgnoreCase(session.getDataSource()) ? "Result-JSON" : "Serverlog",
                List.copyOf(driverNames),
                List.copyOf(carNames),
                List.copyOf(performanceClasses),
                List.copyOf(performanceIndicators)
        );
    }

    /**
     * A session counts as completed if its flag is set or its trimmed status equals COMPLETED,
     * ignoring case. A null session is never completed.
     */
    private boolean isCompleted(RaceSessionRepository.RaceSessionOverviewProjection session) {
        if (session == null) return false;
        if (session.isCompleted()) return true;
        return "COMPLETED".equalsIgnoreCase(safe(session.getStatus()));
    }

    /**
     * For each participant key, the best lap is the lap with the smallest positive time. Laps with
     * null or non-positive times are skipped, and because the comparison is strict, the first of
     * two equal times stays. Each sector column takes the smaller positive value of the aggregated
     * best sector and that lap's own split. A participant with no laps gets an empty aggregate, so
     * the cells show "-".
     */
    private List<AceServerResultsService.ResultParticipant> participants(RaceSession session,
                                                                         List<SessionParticipant> participants,
                                                                         List<DriverLap> laps,
                                                                         List<DriverSector> sectors) {
        Map<String, DriverLap> bestLapByParticipant = new HashMap<>();
        for (DriverLap lap : laps) {
            String key = key(lap.getSteamId64(), lap.getCarName(), lap.getRaceNumber());
            DriverLap current = bestLapByParticipant.get(key);
            if (lap.getLapTimeMs() == null || lap.getLapTimeMs() <= 0) continue;
            if (current == null || current.getLapTimeMs() == null || lap.getLapTimeMs() < current.getLapTimeMs()) {
                bestLapByParticipant.put(key, lap);
            }
        }
        Map<String, SectorAggregate> sectorBestByParticipant = sectorAggregates(laps, sectors);
        return participants.stream()
                .map(p -> {
                    DriverLap bestLap = bestLapByParticipant.get(key(p.getSteamId64(), p.getCarName(), p.getRaceNumber()));
                    SectorAggregate sectorBest = sectorBestByParticipant.getOrDefault(
                            key(p.getSteamId64(), p.getCarName(), p.getRaceNumber()),
                            new SectorAggregate()
                    );
                    return new AceServerResultsService.ResultParticipant(
                            safe(p.getDriverName()),
                            p.getDriverProfile() == null ? "-" : safe(p.getDriverProfile().getNation()),
                            safe(p.getRaceNumber()),
                            safe(p.getCarId()),
                            safe(p.getCarName()),
                            safe(p.getCarPreset()),
                            p.getPerformanceIndicator(),
                            safe(p.getPerformanceClass()),
                            formatMillis(p.getBestLapMs()),
                            bestLap == null ? "-" : String.valueOf(bestLap.getDriverLapNumber()),
                            formatMillis(bestPositive(sectorBest.bestS1, bestLap == null ? null : bestLap.getSector1Ms())),
                            formatMillis(bestPositive(sectorBest.bestS2, bestLap == null ? null : bestLap.getSector2Ms())),
                            formatMillis(bestPositive(sectorBest.bestS3, bestLap == null ? null : bestLap.getSector3Ms())),
                            String.valueOf(p.getLapCount()),
                            String.valueOf(p.getValidLapCount()),
                            String.valueOf(p.getCollisionCount()),
                            String.valueOf(p.getPenaltyCount()),
                            formatMillis(p.getPenaltyTimeMs())
                    );
                })
                .sorted(Comparator.comparingInt(participant -> sortLap(participant.bestLap())))
                .toList();
    }

    /**
     * The optimal lap is the sum of a participant's best S1, S2 and S3. If any sector is missing,
     * sumPositive returns 0, and both the sum and the delta show "-". For example, 30000 + 31000 +
     * 29500 = 90500 gives "01:30.500". A best lap of 91200 gives a delta of 700, shown as
     * "+00:00.700". The rows stay in repository order.
     */
    private List<AceServerResultsService.ResultOptimalLap> optimalLaps(List<SessionParticipant> participants,
                                                                       List<DriverLap> laps,
                                                                       List<DriverSector> sectors) {
        Map<String, SectorAggregate> sectorsByParticipant = sectorAggregates(laps, sectors);
        return participants.stream()
                .map(p -> {
                    SectorAggregate aggregate = sectorsByParticipant.getOrDefault(
                            key(p.getSteamId64(), p.getCarName(), p.getRaceNumber()),
                            new SectorAggregate()
                    );
                    int optimalMs = sumPositive(aggregate.bestS1, aggregate.bestS2, aggregate.bestS3);
                    int bestLapMs = p.getBestLapMs() == null ? 0 : p.getBestLapMs();
                    return new AceServerResultsService.ResultOptimalLap(
                            safe(p.getDriverName()),
                            p.getDriverProfile() == null ? "-" : safe(p.getDriverProfile().getNation()),
                            safe(p.getRaceNumber()),
                            safe(p.getCarName()),
                            p.getPerformanceIndicator(),
                            safe(p.getPerformanceClass()),
                            formatMillis(aggregate.bestS1),
                            formatMillis(aggregate.bestS2),
                            formatMillis(aggregate.bestS3),
                            formatMillis(optimalMs),
                            optimalMs > 0 && bestLapMs > 0 ? formatDelta(Math.max(0, bestLapMs - optimalMs)) : "-"
                    );
                })
                .toList();
    }

    /**
     * Combines two sources into one mutable aggregate per key: the split times stored on each lap,
     * and the separate sector rows. Keys that appear only in laps or sectors still get entries,
     * and callers simply never look them up.
     */
    private Map<String, SectorAggregate> sectorAggregates(List<DriverLap> laps, List<DriverSector> sectors) {
        Map<String, SectorAggregate> sectorsByParticipant = new HashMap<>();
        for (DriverLap lap : laps) {
            String key = key(lap.getSteamId64(), lap.getCarName(), lap.getRaceNumber());
            SectorAggregate aggregate = sectorsByParticipant.computeIfAbsent(key, ignored -> new SectorAggregate());
            aggregate.bestS1 = bestPositive(aggregate.bestS1, lap.getSector1Ms());
            aggregate.bestS2 = bestPositive(aggregate.bestS2, lap.getSector2Ms());
            aggregate.bestS3 = bestPositive(aggregate.bestS3, lap.getSector3Ms());
        }
        for (DriverSector sector : sectors) {
            String key = key(sector.getSteamId64(), sector.getCarName(), sector.getRaceNumber());
            SectorAggregate aggregate = sectorsByParticipant.computeIfAbsent(key, ignored -> new SectorAggregate());
            // A null sector index becomes 0. That value, and any other value outside 1 to 3,
            // matches no branch, so the row is ignored.
            int index = sector.getSectorIndex() == null ? 0 : sector.getSectorIndex();
            if (index == 1) aggregate.bestS1 = bestPositive(aggregate.bestS1, sector.getSectorTimeMs());
            else if (index == 2) aggregate.bestS2 = bestPositive(aggregate.bestS2, sector.getSectorTimeMs());
            else if (index == 3) aggregate.bestS3 = bestPositive(aggregate.bestS3, sector.getSectorTimeMs());
        }
        return sectorsByParticipant;
    }

    /**
     * Orders sector rows chronologically, with rows missing a timestamp last. A true complete-lap
     * flag shows "Ja", and false or null shows "Teilsektor".
     */
    private List<AceServerResultsService.ResultSector> sectors(List<DriverSector> sectors) {
        return sectors.stream()
                .sorted(Comparator.comparing(DriverSector::getSectorTimestamp, Comparator.nullsLast(Comparator.naturalOrder())))
                .map(s -> new AceServerResultsService.ResultSector(
                        safe(s.getDriverName()),
                        safe(s.getRaceNumber()),
                        safe(s.getCarName()),
                        s.getPerformanceIndicator(),
                        safe(s.getPerformanceClass()),
                        String.valueOf(s.getDriverLapNumber()),
                        "S" + s.getSectorIndex(),
                        formatMillis(s.getSectorTimeMs()),
                        safe(s.getSectorSource()),
                        Boolean.TRUE.equals(s.getCompleteLap()) ? "Ja" : "Teilsektor",
                        s.getSectorTimestamp() == null ? "-" : s.getSectorTimestamp().format(DISPLAY_TIMESTAMP)
                ))
                .toList();
    }

    /**
     * Orders laps by their session-wide number, with null numbers last. Only a true valid flag
     * shows "Ja", otherwise the cell is empty.
     */
    private List<AceServerResultsService.ResultLap> laps(List<DriverLap> laps) {
        return laps.stream()
                .sorted(Comparator.comparingInt(lap -> lap.getResultLapNumber() == null ? Integer.MAX_VALUE : lap.getResultLapNumber()))
                .map(lap -> new AceServerResultsService.ResultLap(
                        String.valueOf(lap.getResultLapNumber()),
                        String.valueOf(lap.getDriverLapNumber()),
                        safe(lap.getDriverName()),
                        safe(lap.getRaceNumber()),
                        safe(lap.getCarName()),
                        lap.getPerformanceIndicator(),
                        safe(lap.getPerformanceClass()),
                        formatMillis(lap.getLapTimeMs()),
                        formatMillis(lap.getSector1Ms()),
                        formatMillis(lap.getSector2Ms()),
                        formatMillis(lap.getSector3Ms()),
                        Boolean.TRUE.equals(lap.getValid()) ? "Ja" : ""
                ))
                .toList();
    }

    /**
     * Ranks participants for the derived result table. Anyone who is not DNS and has at least one
     * lap comes before DNS or zero-lap entries. Within each group the order is: more laps, then
     * more km, then lower summed lap time, then faster positive best lap, then lower starting
     * position, then driver name, then car name.
     */
    private List<AceServerResultsService.ResultStanding> standings(List<SessionParticipant> participants, List<DriverLap> laps) {
        Map<String, StandingMetrics> metricsByParticipant = standingMetricsByParticipant(laps);
        List<SessionParticipant> sortedParticipants = participants.stream()
                .sorted(Comparator.comparingInt((SessionParticipant p) -> p.isDns() ? 1 : p.getLapCount() > 0 ? 0 : 1)
                        .thenComparing(Comparator.comparingInt((SessionParticipant p) -> p.getLapCount()).reversed())
                        .thenComparing(Comparator.comparingDouble((SessionParticipant p) -> safeDouble(p.getTotalKm())).reversed())
                        .thenComparingInt(p -> metricsByParticipant.getOrDefault(standingKey(p), StandingMetrics.empty()).totalLapMs())
                        .thenComparingInt(p -> positiveOrMax(p.getBestLapMs()))
                        .thenComparingInt(p -> p.getStartingPosition() == null ? Integer.MAX_VALUE : p.getStartingPosition())
                        .thenComparing(p -> safe(p.getDriverName()))
                        .thenComparing(p -> safe(p.getCarName())))
                .toList();

        List<AceServerResultsService.ResultStanding> standings = new ArrayList<>();
        // The displayed position is the 1-based index in this sort, not a position read from the
        // session.
        int derivedPosition = 1;
        for (SessionParticipant participant : sortedParticipants) {
            String startingPosition = participant.getStartingPosition() == null
                    ? "-"
                    : String.valueOf(participant.getStartingPosition());
            standings.add(new AceServerResultsService.ResultStanding(
                    String.valueOf(derivedPosition),
                    startingPosition,
                    safe(participant.getDriverName()),
                    safe(participant.getRaceNumber()),
                    safe(participant.getCarId()),
                    safe(participant.getCarName()),
                    participant.getPerformanceIndicator(),
                    safe(participant.getPerformanceClass()),
                    participant.getTotalKm() == null ? "-" : String.format(Locale.GERMANY, "%.2f", participant.getTotalKm()),
                    participant.getTotalFuelLiters() == null ? "-" : String.format(Locale.GERMANY, "%.2f", participant.getTotalFuelLiters()),
                    participant.getEnergyConsumed() == null ? "-" : String.format(Locale.GERMANY, "%.2f", participant.getEnergyConsumed()),
                    safe(participant.getEnergyType()).isBlank()
                            ? (participant.isDnf() ? "DNF" : (participant.isDns() ? "DNS" : "-"))
                            : safe(participant.getEnergyType()),
                    String.valueOf(participant.getCollisionCount()),
                    String.valueOf(participant.getPenaltyCount()),
                    formatMillis(participant.getPenaltyTimeMs())
            ));
            derivedPosition++;
        }
        return standings;
    }

    /**
     * Sums positive lap times per participant key. A lap with a null or non-positive time leaves
     * the total unchanged, so a key whose laps all lack times keeps the sentinel
     * Integer.MAX_VALUE.
     */
    private Map<String, StandingMetrics> standingMetricsByParticipant(List<DriverLap> laps) {
        Map<String, StandingMetrics> metricsByParticipant = new HashMap<>();
        for (DriverLap lap : laps) {
            String key = standingKey(lap);
            StandingMetrics current = metricsByParticipant.getOrDefault(key, StandingMetrics.empty());
            int lapTimeMs = lap.getLapTimeMs() == null ? 0 : Math.max(0, lap.getLapTimeMs());
            metricsByParticipant.put(key, current.addLap(lapTimeMs));
        }
        return metricsByParticipant;
    }

    /**
     * Must build the same key as the lap overload so that participants find their own lap totals.
     */
    private String standingKey(SessionParticipant participant) {
        return key(participant.getSteamId64(), participant.getCarName(), participant.getRaceNumber());
    }

    private String standingKey(DriverLap lap) {
        return key(lap.getSteamId64(), lap.getCarName(), lap.getRaceNumber());
    }

    private double safeDouble(Double value) {
        return value == null ? 0.0d : value;
    }

    /**
     * Sends missing or non-positive best laps to the end of an ascending sort.
     */
    private int positiveOrMax(Integer value) {
        return value == null || value <= 0 ? Integer.MAX_VALUE : value;
    }

    /**
     * Any parse failure maps to LocalDateTime.MIN, so broken timestamps sort as the oldest.
     */
    private LocalDateTime timestampSortKey(AceServerResultsService.ResultOverview overview) {
        try {
            return LocalDateTime.parse(overview.timestamp(), DISPLAY_TIMESTAMP);
        } catch (Exception ignored) {
            return LocalDateTime.MIN;
        }
    }

    /**
     * A null time is formatted as LocalDateTime.MIN rather than throwing.
     */
    private String displayTimestamp(LocalDateTime value) {
        return (value == null ? LocalDateTime.MIN : value).format(DISPLAY_TIMESTAMP);
    }

    /**
     * Reverses formatMillis. It expects exactly one colon and one dot, as in "m:ss.fff", so
     * "01:32.456" gives 1*60000 + 32*1000 + 456 = 92456. Any other shape, including "-", gives
     * Integer.MAX_VALUE.
     */
    private int sortLap(String value) {
        if (value == null || value.isBlank() || "-".equals(value)) return Integer.MAX_VALUE;
        String[] m = value.split(":");
        String[] s = m.length == 2 ? m[1].split("\\.") : new String[0];
        if (m.length != 2 || s.length != 2) return Integer.MAX_VALUE;
        try {
            return Integer.parseInt(m[0]) * 60000 + Integer.parseInt(s[0]) * 1000 + Integer.parseInt(s[1]);
        } catch (NumberFormatException ex) {
            return Integer.MAX_VALUE;
        }
    }

    private void addIfPresent(Set<String> values, String value) {
        if (value != null && !value.isBlank()) values.add(value.trim());
    }

    /**
     * Treats 0 and negative values as "no time". With current 0 and candidate 31000 the result is
     * 31000. With current 31000 and candidate 30500 it is 30500. With a null or non-positive
     * candidate, current is kept.
     */
    private int bestPositive(int current, Integer candidate) {
        int value = candidate == null ? 0 : candidate;
        if (value <= 0) return current;
        return current <= 0 || value < current ? value : current;
    }

    /**
     * Joins the trimmed fields with "|", turning null into an empty string. For example, (null,
     * "Car", "7") gives "|Car|7", so entries without a steam id match only on car and number.
     */
    private String key(String steamId64, String carName, String raceNumber) {
        return safe(steamId64) + "|" + safe(carName) + "|" + safe(raceNumber);
    }

    /**
     * Null and non-positive values show "-". For example, 92456 gives 1 minute, 32 seconds and 456
     * ms, shown as "01:32.456". Minutes beyond 99 simply print more digits.
     */
    private String formatMillis(Integer millis) {
        if (millis == null || millis <= 0) return "-";
        int minutes = millis / 60000;
        int seconds = (millis % 60000) / 1000;
        int rest = millis % 1000;
        return String.format("%02d:%02d.%03d", minutes, seconds, rest);
    }

    /**
     * All or nothing: if any value is 0 or negative, the result is 0. This keeps a partial sum
     * from looking like a full lap.
     */
    private int sumPositive(int... values) {
        int sum = 0;
        for (int value : values) {
            if (value <= 0) return 0;
            sum += value;
        }
        return sum;
    }

    private String formatDelta(int millis) {
        return millis <= 0 ? "-" : "+" + formatMillis(millis);
    }

    /**
     * Null becomes an empty string and other values are trimmed, so callers can compare and
     * concatenate without null checks.
     */
    private String safe(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Mutable best sector times per participant, where 0 means no time has been seen yet.
     * Instances are updated in place inside sectorAggregates.
     */
    private static class SectorAggregate {
        private int bestS1;
        private int bestS2;
        private int bestS3;
    }

    /**
     * Integer.MAX_VALUE marks "no timed laps". The first positive lap replaces the sentinel rather
     * than adding to it. For example, empty plus 90000 gives 90000, and plus 91000 gives 181000.
     */
    private record StandingMetrics(int totalLapMs) {
        private static StandingMetrics empty() {
            return new StandingMetrics(Integer.MAX_VALUE);
        }

        private StandingMetrics addLap(int lapTimeMs) {
            if (lapTimeMs <= 0) return this;
            if (totalLapMs == Integer.MAX_VALUE) return new StandingMetrics(lapTimeMs);
            return new StandingMetrics(totalLapMs + lapTimeMs);
        }
    }

    /**
     * Exposes an entity participant through the projection interface, covering only the fields
     * toOverview reads. The session id is null when the participant has no linked session.
     */
    private static class ParticipantAdapter implements SessionParticipantRepository.ParticipantOverviewProjection {
        private final SessionParticipant participant;

        private ParticipantAdapter(SessionParticipant participant) {
            this.participant = participant;
        }

        @Override
        public Long getRaceSessionId() {
            return participant.getRaceSession() == null ? null : participant.getRaceSession().getId();
        }

        @Override
        public String getDriverName() {
            return participant.getDriverName();
        }

        @Override
        public String getCarName() {
            return participant.getCarName();
        }

        @Override
        public String getPerformanceClass() {
            return participant.getPerformanceClass();
        }

        @Override
        public Integer getPerformanceIndicator() {
            return participant.getPerformanceIndicator();
        }

        @Override
        public int getCollisionCount() {
            return participant.getCollisionCount();
        }
    }

    /**
     * The overview snapshot together with the time it was taken, used by the freshness check.
     */
    private record CachedResultOverviews(List<AceServerResultsService.ResultOverview> overviews, long createdAtMillis) {}

    /**
     * One cached detail together with its creation time, used both to serve it and to prune it.
     */
    private record CachedResultDetail(AceServerResultsService.ResultDetail detail, long createdAtMillis) {}
}
