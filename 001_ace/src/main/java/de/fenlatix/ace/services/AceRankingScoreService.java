/*
 * Builds season driver rankings from stored sessions. Sessions are filtered to the season and an
 * optional day range, then sorted oldest first. Each session's participants and laps are folded
 * into per-driver accumulators keyed by Steam ID or by lowercased name. Session kind (race,
 * qualifying or public) decides which kind-specific scoring adds to the raw pace, activity and
 * result totals, while common stats and lap pace are scored for every kind. After each session a
 * history snapshot normalises the touched drivers against the maxima reached so far. At the end,
 * rows normalised against the final maxima are ranked separately per score, and returned with
 * track and car usage tables and a summary.
 */
package de.fenlatix.ace.services;

import de.fenlatix.ace.persistence.DriverLap;
import de.fenlatix.ace.persistence.DriverProfile;
import de.fenlatix.ace.persistence.RaceSession;
import de.fenlatix.ace.persistence.SessionParticipant;
import de.fenlatix.ace.persistence.repository.DriverLapRepository;
import de.fenlatix.ace.persistence.repository.RaceSessionRepository;
import de.fenlatix.ace.persistence.repository.SessionParticipantRepository;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AceRankingScoreService {

    /**
     * Indexed by finish position minus one, so P3 uses 0.62. Positions past the tenth entry are
     * never classified and earn no finish points.
     */
    private static final List<Double> RACE_FINISH_FACTORS = List.of(
            1.00, 0.78, 0.62, 0.50, 0.42, 0.35, 0.29, 0.24, 0.20, 0.16);

    /**
     * The four weights sum to 1.0 (0.30 + 0.25 + 0.25 + 0.20), so the overall score stays within
     * 0–1000 and confidence within 0–1.
     */
    private static final double OVERALL_PACE_WEIGHT = 0.30;
    private static final double OVERALL_ACTIVITY_WEIGHT = 0.25;
    private static final double OVERALL_SAFETY_WEIGHT = 0.25;
    private static final double OVERALL_RESULT_WEIGHT = 0.20;
    /**
     * Upper bound of every normalised score; the field's best raw value maps to this.
     */
    private static final double SCORE_SCALE = 1000.0;
    /**
     * A race of exactly this many kilometres gets a distance factor of 1.0.
     */
    private static final double STANDARD_RACE_KM = 100.0;
    /**
     * XP at which each next level starts. Below 5,000 is level 1, 5,000 reaches level 2, and
     * 1,300,000 reaches level 10.
     */
    private static final double[] LEVEL_XP_THRESHOLDS = {
            5_000.0,
            15_000.0,
            35_000.0,
            75_000.0,
            150_000.0,
            275_000.0,
            475_000.0,
            800_000.0,
            1_300_000.0
    };

    private final RaceSessionRepository raceSessionRepository;
    private final SessionParticipantRepository participantRepository;
    private final DriverLapRepository driverLapRepository;
    private final AceServerContentService contentService;
    /**
     * Sessions dated before this are dropped. Sessions with no date at all still pass the season
     * filter.
     */
    private final LocalDateTime seasonStart;

    /**
     * The season start is parsed once here. Text that is neither a date-time nor a date makes
     * LocalDate.parse throw, so construction fails.
     */
    public AceRankingScoreService(
            RaceSessionRepository raceSessionRepository,
            SessionParticipantRepository participantRepository,
            DriverLapRepository driverLapRepository,
            AceServerContentService contentService,
            @Value("${ace.ranking.season-start:2026-06-12T00:00:00}") String seasonStart) {
        this.raceSessionRepository = raceSessionRepository;
        this.participantRepository = participantRepository;
        this.driverLapRepository = driverLapRepository;
        this.contentService = contentService;
        this.seasonStart = parseSeasonStart(seasonStart);
    }

    /**
     * The whole season, with no day bounds.
     */
    @Transactional(readOnly = true)
    public AceRankingService.RankingData ranking() {
        return ranking(null, null);
    }

    @Transactional(readOnly = true)
    public AceRankingService.RankingData ranking(LocalDate from, LocalDate to) {
        // The repository order is replaced by an ascending date sort with undated sessions last,
        // so accumulators and history grow chronologically.
        List<RaceSession> sessions = raceSessionRepository.findAllByOrderBySessionStartedAtDescImportedAtDesc()
                .stream()
                .filter(this::isInCurrentSeason)
                .filter(session -> isWithinRange(session, from, to))
                .sorted(Comparator.comparing(this::sessionDate, Comparator.nullsLast(Comparator.naturalOrder())))
                .toList();

        // These labels only feed the summary. With no upper bound, the end is the latest session
        // day, or an empty string when no session has a date.
        String filterStart = from == null ? seasonStart.toLocalDate().toString() : from.toString();
        String filterEnd = to == null ? latestSessionDate(sessions) : to.toString();

        // With no sessions, all nine lists are empty and every count is zero, but the season start
        // and filter window are still reported.
        if (sessions.isEmpty()) {
            return new AceRankingService.RankingData(
                    List.of(), List.of(), List.of(), List.of(), List.of(), List.of(), List.of(), List.of(), List.of(),
                    new AceRankingService.RankingSummary(0, 0, 0, 0, 0, seasonStart.toString(), filterStart, filterEnd)
            );
        }

        // Participants and laps come from one bulk query each and are grouped by session id for
        // lookups inside the loop.
        Map<Long, List<SessionParticipant>> participantsBySession = participantRepository.findByRaceSessionIn(sessions)
                .stream()
                .collect(Collectors.groupingBy(participant -> participant.getRaceSession().getId()));
        Map<Long, List<DriverLap>> lapsBySession = driverLapRepository.findByRaceSessionIn(sessions)
                .stream()
                .collect(Collectors.groupingBy(lap -> lap.getRaceSession().getId()));
        // Configured lap lengths in km, keyed by lowercased "track|layout".
        Map<String, Double> trackLengths = trackLengths();

        // Insertion-ordered maps keep first-seen order; the final lists are re-sorted anyway.
        Map<String, RankingAccumulator> accumulators = new LinkedHashMap<>();
        Map<String, UsageAccumulator> trackUsage = new LinkedHashMap<>();
        Map<String, UsageAccumulator> carUsage = new LinkedHashMap<>();
        List<AceRankingService.RankingHistoryPoint> history = new ArrayList<>();
        int raceSessions = 0;
        int qualifyingSessions = 0;
        int publicSessions = 0;

        // A session without participants is skipped: no kind count, usage or history. It still
        // counts in the summary's session total, which uses sessions.size().
        for (RaceSession session : sessions) {
            List<SessionParticipant> participants = participantsBySession.getOrDefault(session.getId(), List.of());
            if (participants.isEmpty()) {
                continue;
            }

            SessionKind kind = sessionKind(session);
            double trackKm = trackKm(session, participants, trackLengths);
            List<DriverLap> laps = lapsBySession.getOrDefault(session.getId(), List.of());
            accumulateUsage(session, participants, trackUsage, carUsage);
            // The keys are captured before scoring so the snapshot covers only this session's
            // drivers.
            Set<String> touchedKeys = participants.stream()
                    .map(this::participantKey)
                    .collect(Collectors.toSet());

            // Every participant gets an accumulator before any scoring. scorePace then ignores lap
            // keys that match no participant.
            participants.forEach(participant -> accumulator(accumulators, participant));

            if (kind == SessionKind.RACE) {
                raceSessions++;
                scoreRace(session, participants, trackKm, accumulators);
            } else if (kind == SessionKind.QUALIFYING) {
                qualifyingSessions++;
                scoreQualifying(participants, trackKm, accumulators);
            } else {
                publicSessions++;
                scorePublic(participants, trackKm, accumulators);
            }
            // Pace is scored for every session kind, after the kind-specific points.
            scorePace(participants, laps, accumulators);

            // The snapshot is taken after scoring, so each point includes this session.
            addHistorySnapshot(history, session, kind, accumulators, touchedKeys);
        }

        // Every row is normalised against the final maxima across all drivers. maxRaw gives the
        // same values for each row.
        List<AceRankingService.RankingRow> rows = accumulators.values().stream()
                .map(row -> row.toRow(
                        maxRaw(accumulators, value -> value.rawPace),
                        maxRaw(accumulators, value -> value.rawActivity),
                        maxRaw(accumulators, value -> value.rawResult)))
                .toList();

        // The overall and category boards rank all rows. The public board keeps only
        // public-profile rows and ranks them by publicOverallScore.
        List<AceRankingService.RankingRow> overall = rankedRows(rows, AceRankingService.RankingRow::overallPoints);
        return new AceRankingService.RankingData(
                overall,
                rankedRows(rows.stream().filter(AceRankingService.RankingRow::publicProfile).toList(), AceRankingService.RankingRow::publicOverallScore),
                rankedRows(rows, AceRankingService.RankingRow::paceScore),
                rankedRows(rows, AceRankingService.RankingRow::activityScore),
                rankedRows(rows, AceRankingService.RankingRow::safetyScore),
                rankedRows(rows, AceRankingService.RankingRow::resultScore),
                history,
                rankedUsageRows(trackUsage),
                rankedUsageRows(carUsage),
                new AceRankingService.RankingSummary(
                        overall.size(),
                        sessions.size(),
                        raceSessions,
                        qualifyingSessions,
                        publicSessions,
                        seasonStart.toString(),
                        filterStart,
                        filterEnd)
        );
    }

    /**
     * Usage is tallied per track label and per car name, with sessions counted by id and drivers
     * by participant key. A track entry is always created, falling back to "-" as its label, while
     * blank car names are skipped.
     */
    private void accumulateUsage(RaceSession session,
                                 List<SessionParticipant> participants,
                                 Map<String, UsageAccumulator> trackUsage,
                                 Map<String, UsageAccumulator> carUsage) {
        String sessionKey = String.valueOf(session.getId());
        String trackLabel = trackLabel(session);
        UsageAccumulator track = trackUsage.computeIfAbsent(trackLabel, UsageAccumulator::new);

        for (SessionParticipant participant : participants) {
            // Negative counts are clamped to zero before they are added to usage.
            int validLaps = Math.max(0, participant.getValidLapCount());
            int collisions = Math.max(0, participant.getCollisionCount());
            String driverKey = participantKey(participant);

            track.add(sessionKey, driverKey, validLaps, collisions);

            String carLabel = value(participant.getCarName());
            if (!carLabel.isBlank()) {
                UsageAccumulator car = carUsage.computeIfAbsent(carLabel, UsageAccumulator::new);
                car.add(sessionKey, driverKey, validLaps, collisions);
            }
        }
    }

    /**
     * Most valid laps first; equal lap counts are ordered by label, ignoring case.
     */
    private List<AceRankingService.RankingUsageRow> rankedUsageRows(Map<String, UsageAccumulator> rows) {
        return rows.values().stream()
                .map(UsageAccumulator::toRow)
                .sorted(Comparator.comparingInt(AceRankingService.RankingUsageRow::validLaps).reversed()
                        .thenComparing(AceRankingService.RankingUsageRow::label, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    /**
     * Public sessions only add common stats; there are no placing or pole points.
     */
    private void scorePublic(List<SessionParticipant> participants,
                             double trackKm,
                             Map<String, RankingAccumulator> accumulators) {
        for (SessionParticipant participant : participants) {
            RankingAccumulator row = accumulator(accumulators, participant);
            addCommonStats(row, participant, trackKm, SessionKind.PUBLIC);
        }
    }

    /**
     * After the common stats, pole goes to the lowest positive best lap and adds 35 raw pace and
     * 50 raw result. The sort is stable, so on equal times the earlier participant in the list
     * takes pole. Participants with no best lap are excluded.
     */
    private void scoreQualifying(List<SessionParticipant> participants,
                                 double trackKm,
                                 Map<String, RankingAccumulator> accumulators) {
        for (SessionParticipant participant : participants) {
            RankingAccumulator row = accumulator(accumulators, participant);
            addCommonStats(row, participant, trackKm, SessionKind.QUALIFYING);
        }

        List<SessionParticipant> sorted = participants.stream()
                .filter(participant -> participant.getBestLapMs() != null && participant.getBestLapMs() > 0)
                .sorted(Comparator.comparingInt(SessionParticipant::getBestLapMs))
                .toList();
        if (!sorted.isEmpty()) {
            RankingAccumulator pole = accumulator(accumulators, sorted.get(0));
            pole.poles++;
            pole.rawPace += 35;
            pole.rawResult += 50;
        }
    }

    private void scoreRace(RaceSession session,
                           List<SessionParticipant> participants,
                           double trackKm,
                           Map<String, RankingAccumulator> accumulators) {
        // The leader's lap count is the highest valid lap count of any participant, whether
        // classified or not. It sets the classification threshold and the race distance.
        int leaderValidLaps = participants.stream()
                .mapToInt(SessionParticipant::getValidLapCount)
                .max()
                .orElse(0);
        long plannedDurationMs = plannedDurationMs(session);
        // Classification is decided once per session and kept as a set of participant keys.
        Set<String> classifiedKeys = participants.stream()
                .filter(participant -> isClassified(session, participant, leaderValidLaps, plannedDurationMs))
                .map(this::participantKey)
                .collect(Collectors.toSet());

        for (SessionParticipant participant : participants) {
            RankingAccumulator row = accumulator(accumulators, participant);
            addCommonStats(row, participant, trackKm, SessionKind.RACE);
            // Any participant not marked DNS counts as a race start.
            if (!participant.isDns()) {
                row.raceStarts++;
            }

            Integer finishPosition = participant.getFinishPosition();
            boolean classified = classifiedKeys.contains(participantKey(participant));
            // Only classified P1–P10 finishers score placing points. Example with a 5 km track and
            // 20 leader laps (factor 1.0): P2 earns 35 + 450 × 0.78 = 386, plus 120 for the podium
            // and 60 for the top five, making 566. P1 earns 485 + 250 + 120 + 60 = 915. A starter
            // who is not classified loses 25, which can make rawResult negative.
            if (classified && finishPosition != null && finishPosition >= 1 && finishPosition <= RACE_FINISH_FACTORS.size()) {
                double distanceFactor = raceDistanceFactor(trackKm, leaderValidLaps);
                row.classifiedRaces++;
                row.rawResult += 35 + (450 * distanceFactor * RACE_FINISH_FACTORS.get(finishPosition - 1));

                if (finishPosition == 1) {
                    row.wins++;
                    row.rawResult += 250;
                }
                if (finishPosition <= 3) {
                    row.podiums++;
                    row.rawResult += 120;
                }
                if (finishPosition <= 5) {
                    row.top5Finishes++;
                    row.rawResult += 60;
                }
                // A clean race needs zero collisions and zero penalties; it is only counted for
                // classified finishes.
                if (participant.getCollisionCount() <= 0 && participant.getPenaltyCount() <= 0) {
                    row.cleanRaces++;
                }
            } else if (!participant.isDns()) {
                // Started but not classified
                row.rawResult -= 25;
            }
        }

        // The fastest-lap bonus (+30 pace, +45 result) goes only to the classified finisher with
        // the lowest positive best lap.
        fastestClassifiedKey(participants, classifiedKeys).ifPresent(key -> {
            RankingAccumulator fastest = accumulators.get(key);
            if (fastest == null) {
                return;
            }
            fastest.fastestLaps++;
            fastest.rawPace += 30;
            fastest.rawResult += 45;
        });
    }

    /**
     * Valid lap times are grouped per driver. If the session has no usable laps, each
     * participant's best lap is used instead. Each driver's best lap and the mean of their five
     * fastest laps are then scored against the session's fastest values.
     */
    private void scorePace(List<SessionParticipant> participants,
                           List<DriverLap> laps,
                           Map<String, RankingAccumulator> accumulators) {
        Map<String, List<Integer>> lapTimesByDriver = new HashMap<>();
        for (DriverLap lap : laps) {
            // Laps with a null or non-positive time are skipped. A null validity flag counts as
            // valid; only an explicit FALSE is dropped.
            if (lap.getLapTimeMs() == null || lap.getLapTimeMs() <= 0 || Boolean.FALSE.equals(lap.getValid())) {
                continue;
            }
            lapTimesByDriver.computeIfAbsent(lapKey(lap), ignored -> new ArrayList<>()).add(lap.getLapTimeMs());
        }
        // Without recorded laps, fall back to each participant's best lap
        if (lapTimesByDriver.isEmpty()) {
            for (SessionParticipant participant : participants) {
                if (participant.getBestLapMs() != null && participant.getBestLapMs() > 0) {
                    lapTimesByDriver.put(participantKey(participant), List.of(participant.getBestLapMs()));
                }
            }
        }
        if (lapTimesByDriver.isEmpty()) {
            return;
        }

        Map<String, PaceSample> samples = new HashMap<>();
        for (Map.Entry<String, List<Integer>> entry : lapTimesByDriver.entrySet()) {
            List<Integer> sorted = entry.getValue().stream().filter(value -> value > 0).sorted().toList();
            if (sorted.isEmpty()) {
                continue;
            }
            int best = sorted.get(0);
            // Mean of up to five fastest laps, rounded to whole ms; for example, 90000, 91000 and
            // 92000 give 91000.
            int top5 = (int) Math.round(sorted.stream().limit(5).mapToInt(Integer::intValue).average().orElse(best));
            samples.put(entry.getKey(), new PaceSample(best, top5));
        }

        // The two references are the session's lowest best lap and lowest top-five average, and
        // they may come from different drivers.
        int referenceBest = samples.values().stream().mapToInt(PaceSample::bestLapMs).min().orElse(0);
        int referenceTop5 = samples.values().stream().mapToInt(PaceSample::top5AverageLapMs).min().orElse(0);
        if (referenceBest <= 0 || referenceTop5 <= 0) {
            return;
        }

        for (Map.Entry<String, PaceSample> entry : samples.entrySet()) {
            RankingAccumulator row = accumulators.get(entry.getKey());
            if (row == null) {
                continue;
            }
            PaceSample sample = entry.getValue();
            // Across sessions the row keeps its smallest positive best lap and top-five average.
            row.bestLapMs = bestPositive(row.bestLapMs, sample.bestLapMs());
            row.top5AverageLapMs = bestPositive(row.top5AverageLapMs, sample.top5AverageLapMs());

            // Scores are relative to the references. With a reference of 90000 ms, a driver at
            // 92000 ms scores 1000 × 90000 / 92000 ≈ 978.3, and the reference holder scores 1000.
            // The 70/30 blend adds up to 1000 per session, and it sums across sessions, so more
            // sessions raise rawPace.
            double bestLapScore = SCORE_SCALE * referenceBest / sample.bestLapMs();
            double top5Score = SCORE_SCALE * referenceTop5 / sample.top5AverageLapMs();
            row.rawPace += bestLapScore * 0.70 + top5Score * 0.30;
        }
    }

    /**
     * Snapshot scores are normalised against the maxima of all drivers seen so far. A point shows
     * the standing right after that session, not the final standing.
     */
    private void addHistorySnapshot(List<AceRankingService.RankingHistoryPoint> history,
                                    RaceSession session,
                                    SessionKind kind,
                                    Map<String, RankingAccumulator> accumulators,
                                    Set<String> touchedKeys) {
        LocalDateTime timestamp = sessionDate(session);
        // The label falls back from track name to session name to the kind name.
        String label = value(session.getTrackName());
        if (label.isBlank()) {
            label = value(session.getSessionName());
        }
        if (label.isBlank()) {
            label = kind.name();
        }

        double maxPace = maxRaw(accumulators, row -> row.rawPace);
        double maxActivity = maxRaw(accumulators, row -> row.rawActivity);
        double maxResult = maxRaw(accumulators, row -> row.rawResult);
        for (String key : touchedKeys) {
            RankingAccumulator accumulator = accumulators.get(key);
            if (accumulator == null) {
                continue;
            }
            AceRankingService.RankingRow row = accumulator.toRow(maxPace, maxActivity, maxResult);
            history.add(new AceRankingService.RankingHistoryPoint(
                    timestamp,
                    label,
                    key,
                    row.driverName(),
                    row.overallPoints(),
                    row.paceScore(),
                    row.activityScore(),
                    row.safetyScore(),
                    row.resultScore(),
                    row.publicOverallScore(),
                    row.confidence(),
                    row.level(),
                    row.validKm(),
                    row.raceStarts(),
                    row.classifiedRaces()
            ));
        }
    }

    /**
     * Adds counts, distance and activity for any session kind. Example: 10 valid laps on a 4 km
     * track give 10 × 2 + 10 × 4 × 6 + 15 = 275 raw activity, plus 20 for a non-DNS race start.
     */
    private void addCommonStats(RankingAccumulator row,
                                SessionParticipant participant,
                                double trackKm,
                                SessionKind kind) {
        // Public status is OR-ed, so one public appearance keeps the driver public.
        row.publicProfile = row.publicProfile || isPublicProfile(participant);
        // Session ids go into a set, so a driver listed twice in one session counts it once.
        row.sessionKeys.add(String.valueOf(participant.getRaceSession().getId()));
        int validLaps = Math.max(0, participant.getValidLapCount());
        // Total laps are never below valid laps, so invalid laps cannot go negative.
        int totalLaps = Math.max(validLaps, participant.getLapCount());
        row.validLaps += validLaps;
        row.invalidLaps += Math.max(0, totalLaps - validLaps);
        row.validKm += validLaps * trackKm;
        row.collisions += Math.max(0, participant.getCollisionCount());
        row.disconnects += Math.max(0, participant.getDisconnectCount());
        row.penalties += Math.max(0, participant.getPenaltyCount());

        row.rawActivity += validLaps * 2.0 + validLaps * trackKm * 6.0 + 15;
        if (kind == SessionKind.RACE && !participant.isDns()) {
            row.rawActivity += 20;
        }

        if (participant.getBestLapMs() != null && participant.getBestLapMs() > 0) {
            row.bestLapMs = bestPositive(row.bestLapMs, participant.getBestLapMs());
        }
    }

    /**
     * The first participant seen for a key fixes the stored name. Later appearances reuse that
     * accumulator.
     */
    private RankingAccumulator accumulator(Map<String, RankingAccumulator> rows, SessionParticipant participant) {
        String key = participantKey(participant);
        return rows.computeIfAbsent(key, ignored -> new RankingAccumulator(key, displayName(participant), isPublicProfile(participant)));
    }

    /**
     * Sorted by score descending, with ties broken by name ignoring case. Equal scores share a
     * rank, and the next distinct score takes its position: scores 900, 900, 850 rank as 1, 1, 3.
     */
    private List<AceRankingService.RankingRow> rankedRows(List<AceRankingService.RankingRow> rows, java.util.function.Function<AceRankingService.RankingRow, Double> score) {
        List<AceRankingService.RankingRow> sorted = rows.stream()
                .sorted(Comparator.comparing(score).reversed()
                        .thenComparing(AceRankingService.RankingRow::driverName, String.CASE_INSENSITIVE_ORDER))
                .toList();

        // Equal scores share the same rank
        List<AceRankingService.RankingRow> ranked = new ArrayList<>();
        int rank = 0;
        double previousScore = Double.NaN;
        for (int i = 0; i < sorted.size(); i++) {
            AceRankingService.RankingRow row = sorted.get(i);
            double currentScore = score.apply(row);
            if (i == 0 || Double.compare(currentScore, previousScore) != 0) {
                rank = i + 1;
                previousScore = currentScore;
            }
            ranked.add(row.withRank(rank));
        }
        return ranked;
    }

    /**
     * No classified drivers means no fastest-lap award. Among equal best laps, min keeps the
     * earlier participant.
     */
    private Optional<String> fastestClassifiedKey(List<SessionParticipant> participants,
                                                  Set<String> classifiedKeys) {
        if (classifiedKeys.isEmpty()) {
            return Optional.empty();
        }
        return participants.stream()
                .filter(participant -> participant.getBestLapMs() != null && participant.getBestLapMs() > 0)
                .filter(participant -> classifiedKeys.contains(participantKey(participant)))
                .min(Comparator.comparingInt(SessionParticipant::getBestLapMs))
                .map(this::participantKey);
    }

    /**
     * A classified driver is not DNS or DNF, finished P1–P10, drove at least max(3, ceil(half the
     * leader's valid laps)) valid laps, and was active long enough. A 25-lap leader needs 13 laps,
     * a 4-lap leader needs 3.
     */
    private boolean isClassified(RaceSession session,
                                 SessionParticipant participant,
                                 int leaderValidLaps,
                                 long plannedDurationMs) {
        Integer finishPosition = participant.getFinishPosition();
        if (participant.isDns() || participant.isDnf() || finishPosition == null || finishPosition < 1 || finishPosition > RACE_FINISH_FACTORS.size()) {
            return false;
        }

        // At least half the leader's valid laps, minimum three
        int minimumLaps = Math.max(3, (int) Math.ceil(leaderValidLaps * 0.5));
        if (participant.getValidLapCount() < minimumLaps) {
            return false;
        }

        long minutes = activeMinutes(session, participant);
        // Races planned at 45 minutes or more need 20 active minutes. Shorter races, or those with
        // no planned duration, need 15.
        int minimumMinutes = plannedDurationMs >= Duration.ofMinutes(45).toMillis() ? 20 : 15;
        return minutes >= minimumMinutes;
    }

    /**
     * Race km is the lap length times the leader's laps (at least one lap), divided by 100 and
     * clamped to 0.35–3.0. A 3 km track × 10 laps gives 0.30, raised to 0.35; 6 km × 60 laps gives
     * 3.6, capped at 3.0.
     */
    private double raceDistanceFactor(double trackKm, int leaderValidLaps) {
        double raceKm = Math.max(0, trackKm) * Math.max(1, leaderValidLaps);
        double factor = raceKm / STANDARD_RACE_KM;
        return Math.max(0.35, Math.min(3.00, factor));
    }

    private Map<String, Double> trackLengths() {
        Map<String, Double> result = new HashMap<>();
        // When several events share a track and layout, the first positive length kept by
        // putIfAbsent wins.
        for (AceServerContentService.TrackEventDefinition event : contentService.getTrackEvents()) {
            double km = normalizeTrackLength(event.trackLength());
            if (km > 0) {
                result.putIfAbsent(trackKey(event.track(), event.layout()), km);
            }
        }
        return result;
    }

    /**
     * The configured length is used first. Otherwise the length is estimated as the mean of
     * totalKm / validLaps over participants with both values positive. With no such data it is 1.0
     * km.
     */
    private double trackKm(RaceSession session,
                           List<SessionParticipant> participants,
                           Map<String, Double> trackLengths) {
        double configured = trackLengths.getOrDefault(trackKey(session.getTrackName(), session.getTrackLayoutName()), 0.0);
        if (configured > 0) {
            return configured;
        }

        // Estimate the lap length from the distance driven per valid lap
        return participants.stream()
                .filter(participant -> participant.getTotalKm() != null && participant.getTotalKm() > 0 && participant.getValidLapCount() > 0)
                .mapToDouble(participant -> participant.getTotalKm() / participant.getValidLapCount())
                .filter(value -> value > 0)
                .average()
                .orElse(1.0);
    }

    // Lengths above 1000 are taken as metres
    private double normalizeTrackLength(int length) {
        // Non-positive lengths become 0, so trackLengths skips the event. For example, 4500
        // becomes 4.5 km and 7 stays 7 km.
        if (length <= 0) {
            return 0;
        }
        return length > 1000 ? length / 1000.0 : length;
    }

    /**
     * A null or non-positive planned duration becomes 0, which selects the 15-minute minimum.
     */
    private long plannedDurationMs(RaceSession session) {
        Long duration = session.getPlannedDurationMs();
        return duration == null || duration <= 0 ? 0 : duration;
    }

    /**
     * Uses the participant's first and last seen times, falling back to the session start and
     * finish. Missing or reversed times give 0 minutes, which fails classification. Partial
     * minutes are truncated.
     */
    private long activeMinutes(RaceSession session, SessionParticipant participant) {
        LocalDateTime start = participant.getFirstSeenAt() != null ? participant.getFirstSeenAt() : session.getSessionStartedAt();
        LocalDateTime end = participant.getLastSeenAt() != null ? participant.getLastSeenAt() : session.getSessionFinishedAt();
        if (start == null || end == null || end.isBefore(start)) {
            return 0;
        }
        return Math.max(0, Duration.between(start, end).toMinutes());
    }

    private boolean isInCurrentSeason(RaceSession session) {
        LocalDateTime date = sessionDate(session);
        return date == null || !date.isBefore(seasonStart);
    }

    /**
     * Both bounds are inclusive calendar days. Undated sessions are excluded as soon as any bound
     * is given.
     */
    private boolean isWithinRange(RaceSession session, LocalDate from, LocalDate to) {
        if (from == null && to == null) {
            return true;
        }

        LocalDateTime date = sessionDate(session);
        if (date == null) {
            return false;
        }

        LocalDate sessionDay = date.toLocalDate();
        if (from != null && sessionDay.isBefore(from)) {
            return false;
        }
        return to == null || !sessionDay.isAfter(to);
    }

    /**
     * The session date prefers the start time, then the finish time, then the import time; it may
     * still be null.
     */
    private LocalDateTime sessionDate(RaceSession session) {
        if (session.getSessionStartedAt() != null) {
            return session.getSessionStartedAt();
        }
        if (session.getSessionFinishedAt() != null) {
            return session.getSessionFinishedAt();
        }
        return session.getImportedAt();
    }

    /**
     * Blank input uses a built-in default. A full date-time is tried first, then a plain date at
     * midnight.
     */
    private LocalDateTime parseSeasonStart(String value) {
        String clean = value(value);
        if (clean.isBlank()) {
            return LocalDate.of(2026, 6, 12).atStartOfDay();
        }
        try {
            return LocalDateTime.parse(clean);
        } catch (RuntimeException ignored) {
            return LocalDate.parse(clean).atStartOfDay();
        }
    }

    private String latestSessionDate(List<RaceSession> sessions) {
        return sessions.stream()
                .map(this::sessionDate)
                .filter(Objects::nonNull)
                .max(Comparator.naturalOrder())
                .map(LocalDateTime::toLocalDate)
                .map(LocalDate::toString)
                .orElse("");
    }

    /**
     * Matches substrings of the lowercased type and name together. Qualifying is checked first, so
     * "race qualifying" counts as QUALIFYING. Anything without "qual", "superpole" or "race" is
     * PUBLIC.
     */
    private SessionKind sessionKind(RaceSession session) {
        String type = value(session.getSessionType()).toLowerCase(Locale.ROOT);
        String name = value(session.getSessionName()).toLowerCase(Locale.ROOT);
        String text = type + " " + name;
        if (text.contains("qual") || text.contains("superpole")) {
            return SessionKind.QUALIFYING;
        }
        if (text.contains("race")) {
            return SessionKind.RACE;
        }
        return SessionKind.PUBLIC;
    }

    /**
     * The Steam ID is the key unless it is blank or "-". Otherwise the key is "name:" plus the
     * lowercased display name. lapKey builds the same form from the lap's own fields so lap times
     * can match accumulators.
     */
    private String participantKey(SessionParticipant participant) {
        String steamId = value(participant.getSteamId64());
        if (!steamId.isBlank() && !steamId.equals("-")) {
            return steamId;
        }
        return "name:" + displayName(participant).toLowerCase(Locale.ROOT);
    }

    private String lapKey(DriverLap lap) {
        String steamId = value(lap.getSteamId64());
        if (!steamId.isBlank() && !steamId.equals("-")) {
            return steamId;
        }
        return "name:" + value(lap.getDriverName()).toLowerCase(Locale.ROOT);
    }

    /**
     * Names flagged as generic by DriverNameSanitizer are replaced with its safeDisplayName
     * result, built from the Steam ID and the name.
     */
    private String displayName(SessionParticipant participant) {
        String value = value(participant.getDriverName());
        if (DriverNameSanitizer.isGenericDriverName(value)) {
            return DriverNameSanitizer.safeDisplayName(participant.getSteamId64(), value);
        }
        return value;
    }

    private boolean isPublicProfile(SessionParticipant participant) {
        DriverProfile profile = participant.getDriverProfile();
        return profile != null && profile.isPublicProfile();
    }

    /**
     * Sessions and configured events both go through this key, so matching ignores case and
     * surrounding spaces.
     */
    private String trackKey(String track, String layout) {
        return value(track).toLowerCase(Locale.ROOT) + "|" + value(layout).toLowerCase(Locale.ROOT);
    }

    /**
     * Examples: "Monza" and "GP" give "Monza / GP"; a blank layout gives "Monza"; a blank track
     * gives the layout, or "-" when both are blank.
     */
    private String trackLabel(RaceSession session) {
        String track = value(session.getTrackName());
        String layout = value(session.getTrackLayoutName());
        if (track.isBlank()) {
            return layout.isBlank() ? "-" : layout;
        }
        return layout.isBlank() ? track : (track + " / " + layout);
    }

    private String value(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Returns 0 for an empty map, and normalize then yields 0 for every row.
     */
    private double maxRaw(Map<String, RankingAccumulator> rows, java.util.function.Function<RankingAccumulator, Double> mapper) {
        return rows.values().stream()
                .map(mapper)
                .filter(Objects::nonNull)
                .mapToDouble(Double::doubleValue)
                .max()
                .orElse(0);
    }

    // Smaller positive value wins; non-positive values count as unset
    private int bestPositive(int current, int candidate) {
        // For example, current 0 and candidate 90000 give 90000, while current 88000 and candidate
        // 90000 keep 88000.
        if (candidate <= 0) {
            return current;
        }
        return current <= 0 || candidate < current ? candidate : current;
    }

    /**
     * Chooses the scoring branch for a session and the fallback history label.
     */
    private enum SessionKind {
        PUBLIC,
        RACE,
        QUALIFYING
    }

    /**
     * One driver's best lap and top-five average in ms for a single session.
     */
    private record PaceSample(int bestLapMs, int top5AverageLapMs) {
    }

    /**
     * Mutable per-driver running totals. The raw pace, activity and result sums are unbounded and
     * only become 0–1000 scores in toRow.
     */
    private static class RankingAccumulator {
        private final String steamId64;
        private final String driverName;
        private final Set<String> sessionKeys = new HashSet<>();
        private boolean publicProfile;
        private double rawPace;
        private double rawActivity;
        private double rawResult;
        private int bestLapMs;
        private int top5AverageLapMs;
        private int validLaps;
        private int invalidLaps;
        private double validKm;
        private int raceStarts;
        private int classifiedRaces;
        private int wins;
        private int podiums;
        private int top5Finishes;
        private int poles;
        private int fastestLaps;
        private int cleanRaces;
        private int collisions;
        private int disconnects;
        private int penalties;

        /**
         * The first argument is the participant key, so steamId64 can hold a "name:" key. The name
         * passes through DriverNameSanitizer again.
         */
        private RankingAccumulator(String steamId64, String driverName, boolean publicProfile) {
            this.steamId64 = Objects.requireNonNullElse(steamId64, "");
            this.driverName = DriverNameSanitizer.safeDisplayName(steamId64, driverName);
            this.publicProfile = publicProfile;
        }

        /**
         * Each category is scaled by a confidence ramp: full pace confidence at 5 valid laps,
         * activity and safety at 50 km, result at 3 race starts. Two valid laps give 0.4 pace
         * confidence. Rank is left at 0 until rankedRows sets it, and the public score fields stay
         * 0 for non-public drivers.
         */
        private AceRankingService.RankingRow toRow(double maxPace, double maxActivity, double maxResult) {
            double paceConfidence = clamp(validLaps / 5.0, 0, 1);
            double activityConfidence = clamp(validKm / 50.0, 0, 1);
            double safetyConfidence = clamp(validKm / 50.0, 0, 1);
            double resultConfidence = clamp(raceStarts / 3.0, 0, 1);
            double confidence = (paceConfidence * OVERALL_PACE_WEIGHT)
                    + (activityConfidence * OVERALL_ACTIVITY_WEIGHT)
                    + (safetyConfidence * OVERALL_SAFETY_WEIGHT)
                    + (resultConfidence * OVERALL_RESULT_WEIGHT);

            double paceScore = normalize(rawPace, maxPace) * paceConfidence;
            double activityScore = normalize(rawActivity, maxActivity) * activityConfidence;
            double safetyScore = safetyScore() * safetyConfidence;
            // A negative raw result is floored to zero before normalising.
            double resultScore = normalize(Math.max(0, rawResult), maxResult) * resultConfidence;
            double overall = paceScore * OVERALL_PACE_WEIGHT
                    + activityScore * OVERALL_ACTIVITY_WEIGHT
                    + safetyScore * OVERALL_SAFETY_WEIGHT
                    + resultScore * OVERALL_RESULT_WEIGHT;
            // XP ignores confidence and normalisation, and none of its terms is negative.
            double xp = xp();

            return new AceRankingService.RankingRow(
                    0,
                    driverName,
                    steamId64,
                    publicProfile,
                    round(overall),
                    round(paceScore),
                    round(activityScore),
                    round(safetyScore),
                    round(resultScore),
                    publicProfile ? round(overall) : 0.0,
                    publicProfile ? round(paceScore) : 0.0,
                    publicProfile ? round(activityScore) : 0.0,
                    publicProfile ? round(safetyScore) : 0.0,
                    publicProfile ? round(resultScore) : 0.0,
                    round(xp),
                    level(xp),
                    round(confidence),
                    bestLapMs,
                    top5AverageLapMs,
                    validLaps,
                    invalidLaps,
                    round(validKm),
                    raceStarts,
                    classifiedRaces,
                    sessionKeys.size(),
                    wins,
                    podiums,
                    top5Finishes,
                    poles,
                    fastestLaps,
                    cleanRaces,
                    collisions,
                    disconnects,
                    penalties,
                    round(collisionsPer100Km()),
                    round(penaltiesPer100Km()));
        }

        /**
         * The incident part is worth up to 800, and the valid-lap and clean-race ratios up to 100
         * each. Example: 2 collisions in 100 km cost 16, giving an incident score of 84 (672
         * points). With all laps valid (+100) and 1 clean race out of 2 classified (+50), the
         * total is 822.
         */
        private double safetyScore() {
            double incidentPenalty = collisionsPer100Km() * 8.0 + penaltiesPer100Km() * 12.0 + disconnects * 3.0;
            double incidentScore = clamp(100.0 - incidentPenalty, 0, 100);
            double totalLaps = validLaps + invalidLaps;
            double validLapRatio = totalLaps <= 0 ? 1.0 : (validLaps / totalLaps);
            double cleanRaceRatio = classifiedRaces <= 0 ? 0.0 : ((double) cleanRaces / classifiedRaces);
            return clamp((incidentScore * 8.0) + (validLapRatio * 100.0) + (cleanRaceRatio * 100.0), 0, SCORE_SCALE);
        }

        /**
         * No distance means no rate, so collisions alone do not lower the incident score until km
         * is recorded.
         */
        private double collisionsPer100Km() {
            if (validKm <= 0) {
                return 0;
            }
            return collisions / validKm * 100.0;
        }

        private double penaltiesPer100Km() {
            if (validKm <= 0) {
                return 0;
            }
            return penalties / validKm * 100.0;
        }

        /**
         * Example: 100 km, 20 laps and 1 session give 800 + 80 + 30 = 910 XP.
         */
        private double xp() {
            return validKm * 8.0
                    + validLaps * 4.0
                    + sessionKeys.size() * 30.0
                    + raceStarts * 80.0
                    + classifiedRaces * 120.0
                    + wins * 300.0
                    + podiums * 150.0
                    + top5Finishes * 75.0
                    + poles * 80.0
                    + fastestLaps * 80.0
                    + cleanRaces * 50.0;
        }

        /**
         * After the last threshold, each further million XP adds a level: 2,300,000 XP is level
         * 11.
         */
        private int level(double xp) {
            int level = 1;
            for (double threshold : LEVEL_XP_THRESHOLDS) {
                if (xp < threshold) {
                    return level;
                }
                level++;
            }
            // Beyond the last threshold, one more level per million XP
            return level + (int) Math.floor((xp - LEVEL_XP_THRESHOLDS[LEVEL_XP_THRESHOLDS.length - 1]) / 1_000_000.0);
        }

        /**
         * The value's share of the field maximum, scaled to 1000. Non-positive inputs score 0.
         */
        private double normalize(double value, double max) {
            if (value <= 0 || max <= 0) {
                return 0;
            }
            return clamp(value / max * SCORE_SCALE, 0, SCORE_SCALE);
        }

        private double clamp(double value, double min, double max) {
            return Math.max(min, Math.min(max, value));
        }

        /**
         * Rounds to one decimal place: 12.345 becomes 12.3.
         */
        private double round(double value) {
            return Math.round(value * 10.0) / 10.0;
        }
    }

    /**
     * Per-track or per-car usage, counting distinct sessions and distinct drivers through sets.
     */
    private static class UsageAccumulator {
        private final String label;
        private final Set<String> sessions = new HashSet<>();
        private final Set<String> drivers = new HashSet<>();
        private int validLaps;
        private int collisions;

        private UsageAccumulator(String label) {
            this.label = Objects.requireNonNullElse(label, "-");
        }

        /**
         * Blank or null keys are not counted as sessions or drivers, but their laps and collisions
         * still add.
         */
        private void add(String sessionKey, String driverKey, int validLaps, int collisions) {
            if (sessionKey != null && !sessionKey.isBlank()) {
                sessions.add(sessionKey);
            }
            if (driverKey != null && !driverKey.isBlank()) {
                drivers.add(driverKey);
            }
            this.validLaps += Math.max(0, validLaps);
            this.collisions += Math.max(0, collisions);
        }

        private AceRankingService.RankingUsageRow toRow() {
            // Collisions per 100 valid laps: 3 collisions in 60 laps give 5.0, and zero laps give
            // 0.
            double rate = validLaps <= 0 ? 0.0 : (collisions / (double) validLaps * 100.0);
            return new AceRankingService.RankingUsageRow(
                    label,
                    validLaps,
                    sessions.size(),
                    drivers.size(),
                    collisions,
                    round(rate));
        }

        private double round(double value) {
            return Math.round(value * 10.0) / 10.0;
        }
    }
}
