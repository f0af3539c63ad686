/*
 * Builds read-only driver views for a racing community site from stored laps, sector splits,
 * session participants, aliases and the ranking service: a profile detail page, a compact
 * community preview, a full driver hub dashboard and a site-wide activity chart. The transactional
 * query methods load their rows from the repositories and then fold them in memory through private
 * helpers that share the text normalisers value, valueOrFallback, trackText and formatMillis.
 * Distances come from participant totals, or from lap counts times track lengths read from the
 * server content service's track events, with one kilometre per lap as the last resort. Profile
 * details are held in a sixty-second in-memory cache keyed by profile id; no other result is
 * cached.
 */
package de.fenlatix.ace.services;

import de.fenlatix.ace.eumeration.AceConfigKey;
import de.fenlatix.ace.persistence.DriverAlias;
import de.fenlatix.ace.persistence.DriverLap;
import de.fenlatix.ace.persistence.DriverProfile;
import de.fenlatix.ace.persistence.DriverSector;
import de.fenlatix.ace.persistence.RaceSession;
import de.fenlatix.ace.persistence.SessionParticipant;
import de.fenlatix.ace.persistence.repository.DriverAliasRepository;
import de.fenlatix.ace.persistence.repository.DriverLapRepository;
import de.fenlatix.ace.persistence.repository.DriverProfileRepository;
import de.fenlatix.ace.persistence.repository.DriverSectorRepository;
import de.fenlatix.ace.persistence.repository.SessionParticipantRepository;
import de.fenlatix.ace.persistence.services.AceConfigService;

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
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DriverProfileQueryService {

    /**
     * Lifetime of a cached profile detail in milliseconds, sixty seconds; getProfileDetail serves
     * an entry while its age is at most this value and purges older entries after each rebuild.
     */
    private static final long PROFILE_DETAIL_CACHE_MILLIS = 60000L;

    private final DriverProfileRepository driverProfileRepository;
    private final DriverAliasRepository driverAliasRepository;
    private final DriverLapRepository driverLapRepository;
    private final DriverSectorRepository driverSectorRepository;
    private final SessionParticipantRepository participantRepository;
    /**
     * Consulted by rankingRow; when a ranking row is found, its XP, level and valid kilometres
     * take precedence over the locally computed values.
     */
    private final AceRankingService rankingService;
    /**
     * Supplies the track events whose lengths feed trackLengths, which the distance helpers need.
     */
    private final AceServerContentService contentService;
    /**
     * Read only for the community activity window length in configuredCommunityActivityDays.
     */
    private final AceConfigService configService;
    /**
     * Per-instance cache of built profile details, keyed by profile id; a ConcurrentHashMap
     * because the service is shared across request threads. Two concurrent misses for one id both
     * rebuild, and the later put wins. Entries leave only through the removeIf sweep that runs
     * after a miss, so a stale entry can stay in memory until some other profile misses.
     */
    private final Map<Long, CachedProfileDetail> profileDetailCache = new ConcurrentHashMap<>();

    public DriverProfileQueryService(DriverProfileRepository driverProfileRepository,
                                     DriverAliasRepository driverAliasRepository,
                                     DriverLapRepository driverLapRepository,
                                     DriverSectorRepository driverSectorRepository,
                                     SessionParticipantRepository participantRepository,
                                     AceRankingService rankingService,
                                     AceServerContentService contentService,
                                     AceConfigService configService) {
        this.driverProfileRepository = driverProfileRepository;
        this.driverAliasRepository = driverAliasRepository;
        this.driverLapRepository = driverLapRepository;
        this.driverSectorRepository = driverSectorRepository;
        this.participantRepository = participantRepository;
        this.rankingService = rankingService;
        this.contentService = contentService;
        this.configService = configService;
    }

    @Transactional(readOnly = true)
    public List<DriverProfile> findAllProfiles() {
        return driverProfileRepository.findAllByOrderByDisplayNameAsc();
    }

    @Transactional(readOnly = true)
    public List<DriverProfile> findRecentCommunityProfiles(int limit) {
        // Clamps the request to 1..25 and over-fetches up to three times that, capped at 25,
        // because isVisibleCommunityProfile may drop rows afterwards. For example limit 5 gives
        // size 5 and fetchSize 15; limit 10 gives fetchSize 25; limit 0 or less gives size 1 and
        // fetchSize 3. Fewer than size rows come back when too many fetched profiles are hidden.
        int size = Math.max(1, Math.min(25, limit));
        int fetchSize = Math.max(size, Math.min(25, size * 3));
        return driverProfileRepository.findCommunityProfilesByActivity(PageRequest.of(0, fetchSize)).stream()
                .filter(this::isVisibleCommunityProfile)
                .limit(size)
                .toList();
    }

    @Transactional(readOnly = true)
    public List<DriverProfile> searchCommunityProfiles(String query, int limit) {
        String search = value(query);
        // Queries shorter than two characters after trimming, including null, return an empty list
        // without touching the repository.
        if (search.length() < 2) {
            return List.of();
        }
        return driverProfileRepository.searchCommunityProfilesByActivity(search, PageRequest.of(0, Math.max(1, Math.min(25, limit)))).stream()
                .filter(this::isVisibleCommunityProfile)
                .toList();
    }

    @Transactional(readOnly = true)
    public DriverHubSummary getCommunityPreviewSummary(DriverProfile profile) {
        if (profile == null || profile.getId() == null) {
            return DriverHubSummary.empty();
        }
        // A null projection is treated as a profile with no laps; every value read from it below
        // is guarded for that case.
        DriverLapRepository.DriverProfileLapSummaryProjection lapSummary = driverLapRepository.summarizeByDriverProfileId(profile.getId());
        AceRankingService.RankingRow rankingRow = rankingRow(profile);
        int lapCount = safeInt(lapSummary == null ? 0 : lapSummary.getLapCount());
        long validLaps = lapSummary == null ? 0 : lapSummary.getValidLapCount();
        int bestLapMs = lapSummary == null ? 0 : lapSummary.getBestLapMs();
        String bestLap = formatMillis(bestLapMs);
        // A favourite stored on the profile wins; only a blank stored value triggers the top-usage
        // query, which itself yields "-" when no laps exist.
        String favoriteCar = valueOrFallback(profile.getFavoriteCar(), topPreviewCar(profile.getId()));
        String favoriteTrack = valueOrFallback(profile.getFavoriteTrack(), topPreviewTrack(profile.getId()));
        // Local XP estimate: four points per lap plus six per valid lap, capped at 999999 so
        // toIntExact cannot overflow. For example 10 laps with 8 valid give 40 + 48 = 88 XP and
        // level 88 / 500 + 1 = 1; 1000 laps with 1000 valid give 10000 XP and level 21.
        int xp = Math.toIntExact(Math.min(999999, lapCount * 4L + validLaps * 6L));
        int level = Math.max(1, xp / 500 + 1);
        // A ranking row replaces both XP and level, so the local formula applies only to profiles
        // without a Steam id or not present in the overall ranking.
        if (rankingRow != null) {
            xp = (int) Math.round(rankingRow.xp());
            level = rankingRow.level();
        }
        int paceRating = ratingFromBestLapMs(bestLapMs);
        // Percentage of valid laps, rounded; 8 valid out of 10 laps gives 80, and zero laps gives
        // 0 instead of dividing by zero.
        int safetyRating = lapCount == 0 ? 0 : (int) Math.round((validLaps * 100.0) / lapCount);
        return new DriverHubSummary(
                level,
                xp,
                paceRating,
                safetyRating,
                0,
                driverDna(lapCount, validLaps, 0, paceRating),
                lapCount,
                validLaps,
                0,
                0,
                bestLap,
                valueOrFallback(favoriteCar, "-"),
                valueOrFallback(favoriteTrack, "-"),
                0,
                0,
                rankingRow == null ? 0.0 : rankingRow.validKm(),
                0,
                0,
                List.of(),
                List.of(),
                List.of(),
                List.of(),
                List.of(),
                List.of(),
                List.of(),
                List.of(),
                List.of(),
                List.of()
        );
    }

    /**
     * Hides a profile when its display name is generic per DriverNameSanitizer, or when a
     * non-blank Steam persona name is generic; a null profile is never visible. Used as a filter
     * by both community list methods.
     */
    public boolean isVisibleCommunityProfile(DriverProfile profile) {
        String steamPersona = value(profile == null ? "" : profile.getSteamPersonaName());
        return profile != null
                && !DriverNameSanitizer.isGenericDriverName(profile.getDisplayName())
                && (steamPersona.isBlank() || !DriverNameSanitizer.isGenericDriverName(steamPersona));
    }

    @Transactional(readOnly = true)
    public DriverProfileDetail getProfileDetail(DriverProfile profile) {
        if (profile == null || profile.getId() == null) {
            return new DriverProfileDetail(profile, List.of(), List.of(), List.of());
        }
        long now = System.currentTimeMillis();
        CachedProfileDetail cached = profileDetailCache.get(profile.getId());
        // The comparison is inclusive, so an entry exactly 60000 ms old is still returned; the
        // cached object is shared between callers.
        if (cached != null && (now - cached.createdAtMillis()) <= PROFILE_DETAIL_CACHE_MILLIS) {
            return cached.detail();
        }

        // Aliases whose driver name is generic are dropped before they reach the alias list.
        List<DriverAlias> aliases = driverAliasRepository.findByDriverProfileOrderByLastSeenAtDesc(profile).stream()
                .filter(alias -> !DriverNameSanitizer.isGenericDriverName(alias.getDriverName()))
                .toList();
        // Laps and sectors are expected newest first, because buildRecentLaps keeps only the first
        // 100 of each list.
        List<DriverLap> laps = driverLapRepository.findByDriverProfileOrderByImportedAtDesc(profile);
        List<DriverSector> sectors = driverSectorRepository.findByDriverProfileOrderBySectorTimestampDesc(profile);

        DriverProfileDetail detail = new DriverProfileDetail(
                profile,
                aliases.stream().map(DriverAlias::getDriverName).toList(),
                buildTrackStats(laps, sectors),
                buildRecentLaps(laps, sectors)
        );
        // The entry is stamped with the time taken before the queries ran, so its effective
        // lifetime is slightly under sixty seconds.
        profileDetailCache.put(profile.getId(), new CachedProfileDetail(detail, now));
        // Sweeps every expired entry, not just this profile's, which bounds the cache to profiles
        // viewed within the last minute plus any entries that expired since the last miss.
        profileDetailCache.entrySet().removeIf(entry -> (now - entry.getValue().createdAtMillis()) > PROFILE_DETAIL_CACHE_MILLIS);
        return detail;
    }

    @Transactional(readOnly = true)
    public CommunityActivitySummary getCommunityActivitySummary() {
        int days = configuredCommunityActivityDays();
        LocalDate today = LocalDate.now();
        // The window includes today: with 14 days and today being day D, startDate is D minus 13,
        // and start is midnight of that day in the system default time zone.
        LocalDate startDate = today.minusDays(days - 1L);
        LocalDateTime start = startDate.atStartOfDay();

        Map<LocalDate, Set<String>> driversByDate = new LinkedHashMap<>();
        Map<LocalDate, Integer> lapsByDate = new LinkedHashMap<>();
        Map<LocalDate, Integer> crashesByDate = new LinkedHashMap<>();
        // Pre-seeding every day keeps days without data in the chart as zeros and, through
        // LinkedHashMap, keeps the keys in chronological order for the points list below.
        for (int index = 0; index < days; index++) {
            LocalDate date = startDate.plusDays(index);
            driversByDate.put(date, new HashSet<>());
            lapsByDate.put(date, 0);
            crashesByDate.put(date, 0);
        }

        for (DriverLap lap : driverLapRepository.findByImportedAtGreaterThanEqualOrderByImportedAtAsc(start)) {
            LocalDate date = lap.getImportedAt() == null ? null : lap.getImportedAt().toLocalDate();
            // Laps dated after today are skipped because only pre-seeded dates are accepted; the
            // same map lookup also guards the get on driversByDate below.
            if (date == null || !lapsByDate.containsKey(date)) {
                continue;
            }
            lapsByDate.merge(date, 1, Integer::sum);
            // Drivers are identified by Steam id when present, otherwise by lap driver name, and
            // collected in a set so several laps by one driver on the same day count once.
            String driverKey = valueOrFallback(lap.getSteamId64(), lap.getDriverName());
            if (!driverKey.isBlank() && !DriverNameSanitizer.isGenericDriverName(driverKey)) {
                driversByDate.get(date).add(driverKey);
            }
        }

        for (SessionParticipant participant : participantRepository.findByLastSeenAtGreaterThanEqualOrderByLastSeenAtAsc(start)) {
            LocalDate date = participant.getLastSeenAt() == null ? null : participant.getLastSeenAt().toLocalDate();
            // Crashes are attributed to the participant's last-seen date, and participants with
            // zero or negative collision counts are ignored.
            if (date == null || !crashesByDate.containsKey(date) || participant.getCollisionCount() <= 0) {
                continue;
            }
            crashesByDate.merge(date, participant.getCollisionCount(), Integer::sum);
        }

        // Iterating driversByDate yields the pre-seeded dates in order, so points always has
        // exactly days entries.
        List<CommunityActivityPoint> points = driversByDate.keySet().stream()
                .map(date -> new CommunityActivityPoint(
                        date.toString(),
                        driversByDate.get(date).size(),
                        lapsByDate.getOrDefault(date, 0),
                        crashesByDate.getOrDefault(date, 0)
                ))
                .toList();
        List<LatestCommunityLap> latestLaps = driverLapRepository.findTop10ByOrderByImportedAtDesc().stream()
                .map(lap -> new LatestCommunityLap(
                        latestLapDriver(lap),
                        trackText(lap),
                        formatMillis(lap.getLapTimeMs())
                ))
                .toList();
        return new CommunityActivitySummary(days, points, latestLaps);
    }

    private int configuredCommunityActivityDays() {
        // Missing value falls back to 14; an unparsable value also becomes 14; any number is then
        // clamped to 1..60, so "0" gives 1 and "90" gives 60.
        return configService.getValue(AceConfigKey.COMMUNITY_ACTIVITY_DAYS)
                .map(value -> {
                    try {
                        return Integer.parseInt(value);
                    } catch (NumberFormatException ex) {
                        return 14;
                    }
                })
                .map(value -> Math.max(1, Math.min(60, value)))
                .orElse(14);
    }

    /**
     * Prefers the linked profile's display name when it is non-blank and not generic, otherwise
     * the raw driver name on the lap, and "-" when that is blank.
     */
    private String latestLapDriver(DriverLap lap) {
        if (lap.getDriverProfile() != null
                && !value(lap.getDriverProfile().getDisplayName()).isBlank()
                && !DriverNameSanitizer.isGenericDriverName(lap.getDriverProfile().getDisplayName())) {
            return lap.getDriverProfile().getDisplayName();
        }
        return valueOrFallback(lap.getDriverName(), "-");
    }

    @Transactional(readOnly = true)
    public DriverHubSummary getDriverHubSummary(DriverProfile profile) {
        if (profile == null || profile.getId() == null) {
            return DriverHubSummary.empty();
        }
        List<DriverAlias> aliases = driverAliasRepository.findByDriverProfileOrderByLastSeenAtDesc(profile).stream()
                .filter(alias -> !DriverNameSanitizer.isGenericDriverName(alias.getDriverName()))
                .toList();
        List<DriverLap> laps = driverLapRepository.findByDriverProfileOrderByImportedAtDesc(profile);
        List<DriverSector> sectors = driverSectorRepository.findByDriverProfileOrderBySectorTimestampDesc(profile);
        // Participant rows are matched by Steam id when the profile has one, so they can include
        // rows not linked to this profile.
        List<SessionParticipant> participants = participantsFor(profile);
        AceRankingService.RankingRow rankingRow = rankingRow(profile);
        Map<String, Double> trackLengths = trackLengths();

        List<TrackStats> trackStats = buildTrackStats(laps, sectors);
        int lapCount = laps.size();
        long validLaps = laps.stream().filter(lap -> Boolean.TRUE.equals(lap.getValid())).count();
        // Counts distinct session ids and distinct server instance ids among the driver's laps;
        // laps without a session contribute to neither count.
        long sessionCount = laps.stream().map(DriverLap::getRaceSession).filter(session -> session != null && session.getId() != null).map(RaceSession::getId).distinct().count();
        long serverCount = laps.stream().map(DriverLap::getRaceSession).filter(session -> session != null && session.getServerInstanceId() != null).map(RaceSession::getServerInstanceId).distinct().count();
        // Distance falls back in order: participant distances, then lap-based distances, then the
        // ranking row's valid kilometres, taking the first one that is positive.
        double totalKm = participantTotalKm(participants, trackLengths);
        if (totalKm <= 0) {
            totalKm = lapTotalKm(laps, trackLengths);
        }
        if (totalKm <= 0 && rankingRow != null) {
            totalKm = rankingRow.validKm();
        }
        // Collision and penalty totals cover only participant rows, so they stay zero when no
        // participant rows were found.
        int collisions = participants.stream().mapToInt(SessionParticipant::getCollisionCount).sum();
        int penalties = participants.stream().mapToInt(SessionParticipant::getPenaltyCount).sum();
        // Fastest lap with a positive time, formatted; "-" when no lap has a usable time.
        String bestLap = laps.stream()
                .filter(lap -> lap.getLapTimeMs() != null && lap.getLapTimeMs() > 0)
                .min(Comparator.comparingInt(DriverLap::getLapTimeMs))
                .map(lap -> formatMillis(lap.getLapTimeMs()))
                .orElse("-");
        String favoriteCar = topValue(laps, DriverLap::getCarName);
        String favoriteTrack = topValue(laps, this::trackText);

        // Local XP adds per-lap, per-valid-lap, per-session, per-track and per-alias points; for
        // example 30 laps, 25 valid, 3 sessions, 2 tracks and 1 alias give 120 + 150 + 240 + 70 +
        // 25 = 605 XP and level 605 / 500 + 1 = 2. The 999999 cap keeps toIntExact from
        // overflowing.
        int xp = Math.toIntExact(Math.min(999999, lapCount * 4L + validLaps * 6L + sessionCount * 80L + trackStats.size() * 35L + aliases.size() * 25L));
        int level = Math.max(1, xp / 500 + 1);
        if (rankingRow != null) {
            xp = (int) Math.round(rankingRow.xp());
            level = rankingRow.level();
        }
        int paceRating = ratingFromBestLap(laps);
        int safetyRating = lapCount == 0 ? 0 : (int) Math.round((validLaps * 100.0) / lapCount);
        // Starts at 20 and adds 10 per alias and 4 per track, capped at 100; one alias on two
        // tracks gives 20 + 10 + 8 = 38.
        int communityRating = Math.min(100, 20 + aliases.size() * 10 + trackStats.size() * 4);
        String driverDna = driverDna(lapCount, validLaps, trackStats.size(), paceRating);

        List<HubActivity> activities = buildHubActivities(laps, trackStats, aliases);
        List<HubAction> actions = buildHubActions(trackStats, lapCount, aliases.size(), favoriteCar, favoriteTrack);

        // Usage and distance lists are already sorted largest first by their helpers, so limit(12)
        // keeps the top twelve.
        List<UsageStat> carUsage = usageStats(laps, DriverLap::getCarName).stream().limit(12).toList();
        List<UsageStat> trackUsage = usageStats(laps, this::trackText).stream().limit(12).toList();
        List<UsageStat> incidentUsage = incidentStats(participants).stream().limit(12).toList();
        List<KmStat> kmStats = kmStats(participants, trackLengths, laps).stream().limit(12).toList();
        List<BestLapRow> bestLaps = bestLapRows(laps);
        // The ranking row is passed so the series can show a single total point when neither
        // participants nor laps yield any distance.
        List<KmSeriesPoint> kmSeries = kmSeries(participants, trackLengths, laps, rankingRow);
        List<ActivitySeriesPoint> trackActivity = trackActivity(laps);
        List<TrackTimeBox> trackTimeBoxes = trackTimeBoxes(laps);

        return new DriverHubSummary(
                level,
                xp,
                paceRating,
                safetyRating,
                communityRating,
                driverDna,
                lapCount,
                validLaps,
                sessionCount,
                serverCount,
                bestLap,
                favoriteCar,
                favoriteTrack,
                trackStats.size(),
                aliases.size(),
                totalKm,
                collisions,
                penalties,
                activities,
                actions,
                carUsage,
                trackUsage,
                incidentUsage,
                kmStats,
                bestLaps,
                kmSeries,
                trackActivity,
                trackTimeBoxes
        );
    }

    private List<SessionParticipant> participantsFor(DriverProfile profile) {
        // A non-blank Steam id takes precedence over the profile link when loading participant
        // rows; the profile link is used only when no Steam id exists.
        String steamId64 = value(profile.getSteamId64());
        if (!steamId64.isBlank()) {
            return participantRepository.findBySteamId64OrderByLastSeenAtDesc(steamId64);
        }
        return participantRepository.findByDriverProfileOrderByLastSeenAtDesc(profile);
    }

    /**
     * Returns null when the profile has no Steam id; otherwise scans the full overall ranking for
     * the first row with the same Steam id, which costs one ranking computation or lookup per
     * call.
     */
    private AceRankingService.RankingRow rankingRow(DriverProfile profile) {
        String steamId64 = value(profile.getSteamId64());
        if (steamId64.isBlank()) {
            return null;
        }
        return rankingService.ranking().overallRows().stream()
                .filter(row -> steamId64.equals(row.steamId64()))
                .findFirst()
                .orElse(null);
    }

    /**
     * Counts laps per label and sorts by count descending, then label case-insensitively; blank
     * labels and "-" are excluded, so laps without a car or track are not counted. Example: cars
     * A, B, A give [A=2, B=1].
     */
    private List<UsageStat> usageStats(List<DriverLap> laps, Function<DriverLap, String> labelExtractor) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (DriverLap lap : laps) {
            String label = valueOrFallback(labelExtractor.apply(lap), "-");
            if (!"-".equals(label)) {
                counts.merge(label, 1, Integer::sum);
            }
        }
        return counts.entrySet().stream()
                .map(entry -> new UsageStat(entry.getKey(), entry.getValue()))
                .sorted(Comparator.comparingInt(UsageStat::value).reversed()
                        .thenComparing(UsageStat::label, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    private List<UsageStat> incidentStats(List<SessionParticipant> participants) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (SessionParticipant participant : participants) {
            // Collisions and penalties are summed together per track; participants with no
            // incidents are skipped, so a track appears only if it had at least one.
            int incidents = participant.getCollisionCount() + participant.getPenaltyCount();
            if (incidents <= 0) {
                continue;
            }
            String label = valueOrFallback(trackText(participant), "Unbekannte Strecke");
            counts.merge(label, incidents, Integer::sum);
        }
        return counts.entrySet().stream()
                .map(entry -> new UsageStat(entry.getKey(), entry.getValue()))
                .sorted(Comparator.comparingInt(UsageStat::value).reversed()
                        .thenComparing(UsageStat::label, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    /**
     * Sums distance per car from participant rows; only when no participant yields a positive
     * distance are the laps used instead, so the two sources are never mixed.
     */
    private List<KmStat> kmStats(List<SessionParticipant> participants, Map<String, Double> trackLengths, List<DriverLap> laps) {
        Map<String, Double> counts = new LinkedHashMap<>();
        for (SessionParticipant participant : participants) {
            double km = participantDistanceKm(participant, trackLengths);
            if (km <= 0) {
                continue;
            }
            String label = valueOrFallback(participant.getCarName(), "Unbekanntes Auto");
            counts.merge(label, km, Double::sum);
        }
        if (counts.isEmpty()) {
            for (DriverLap lap : laps) {
                double km = lapDistanceKm(lap, trackLengths);
                if (km <= 0) {
                    continue;
                }
                String label = valueOrFallback(lap.getCarName(), "Unbekanntes Auto");
                counts.merge(label, km, Double::sum);
            }
        }
        return counts.entrySet().stream()
                .map(entry -> new KmStat(entry.getKey(), Math.round(entry.getValue() * 10.0) / 10.0))
                .sorted(Comparator.comparingDouble(KmStat::kilometers).reversed()
                        .thenComparing(KmStat::label, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    private List<BestLapRow> bestLapRows(List<DriverLap> laps) {
        // Keyed by track text plus car name, keeping the fastest positive lap per combination; on
        // equal times the first lap seen stays.
        Map<String, DriverLap> bestByTrackCar = new LinkedHashMap<>();
        for (DriverLap lap : laps) {
            if (lap.getLapTimeMs() == null || lap.getLapTimeMs() <= 0) {
                continue;
            }
            String key = trackText(lap) + "|" + valueOrFallback(lap.getCarName(), "-");
            DriverLap current = bestByTrackCar.get(key);
            if (current == null || lap.getLapTimeMs() < current.getLapTimeMs()) {
                bestByTrackCar.put(key, lap);
            }
        }
        return bestByTrackCar.values().stream()
                .map(lap -> new BestLapRow(
                        trackText(lap),
                        valueOrFallback(lap.getCarName(), "-"),
                        formatMillis(lap.getLapTimeMs()),
                        lap.getLapTimeMs()
                ))
                .sorted(Comparator.comparing(BestLapRow::track, String.CASE_INSENSITIVE_ORDER)
                        .thenComparing(BestLapRow::car, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    /**
     * Builds a cumulative distance series in chronological order: each point carries that car's
     * running total and the overall running total, both rounded to one decimal. For example A 5
     * km, B 3 km, A 2 km give (A, 5, 5), (B, 3, 8), (A, 7, 10). Participants without any usable
     * date are left out.
     */
    private List<KmSeriesPoint> kmSeries(List<SessionParticipant> participants,
                                         Map<String, Double> trackLengths,
                                         List<DriverLap> laps,
                                         AceRankingService.RankingRow rankingRow) {
        Map<String, Double> totalsByCar = new LinkedHashMap<>();
        double total = 0;
        List<KmSeriesPoint> points = new ArrayList<>();
        for (SessionParticipant participant : participants.stream()
                .filter(row -> participantDate(row) != null)
                .sorted(Comparator.comparing(this::participantDate))
                .toList()) {
            double km = participantDistanceKm(participant, trackLengths);
            if (km <= 0) {
                continue;
            }
            String car = valueOrFallback(participant.getCarName(), "Unbekanntes Auto");
            totalsByCar.merge(car, km, Double::sum);
            total += km;
            points.add(new KmSeriesPoint(
                    participantDate(participant).toLocalDate().toString(),
                    car,
                    round(totalsByCar.get(car)),
                    round(total)
            ));
        }
        // Laps are used only when no participant produced a point, and the ranking total only when
        // both sources are empty; that last point is dated today and labelled "Gesamt".
        if (points.isEmpty()) {
            points.addAll(kmSeriesFromLaps(laps, trackLengths));
        }
        if (points.isEmpty() && rankingRow != null && rankingRow.validKm() > 0) {
            points.add(new KmSeriesPoint(LocalDateTime.now().toLocalDate().toString(), "Gesamt", round(rankingRow.validKm()), round(rankingRow.validKm())));
        }
        return points;
    }

    /**
     * Same cumulative series as kmSeries but driven by lap import time; laps without an import
     * time or with zero distance, such as those explicitly invalid, are skipped.
     */
    private List<KmSeriesPoint> kmSeriesFromLaps(List<DriverLap> laps, Map<String, Double> trackLengths) {
        Map<String, Double> totalsByCar = new LinkedHashMap<>();
        double total = 0;
        List<KmSeriesPoint> points = new ArrayList<>();
        for (DriverLap lap : laps.stream()
                .filter(row -> row.getImportedAt() != null)
                .sorted(Comparator.comparing(DriverLap::getImportedAt))
                .toList()) {
            double km = lapDistanceKm(lap, trackLengths);
            if (km <= 0) {
                continue;
            }
            String car = valueOrFallback(lap.getCarName(), "Unbekanntes Auto");
            totalsByCar.merge(car, km, Double::sum);
            total += km;
            points.add(new KmSeriesPoint(
                    lap.getImportedAt().toLocalDate().toString(),
                    car,
                    round(totalsByCar.get(car)),
                    round(total)
            ));
        }
        return points;
    }

    /**
     * Cumulative lap counts per track by import time, one point per lap; laps whose track text is
     * "-" are skipped and not counted in the overall total either.
     */
    private List<ActivitySeriesPoint> trackActivity(List<DriverLap> laps) {
        Map<String, Integer> totalsByTrack = new LinkedHashMap<>();
        int total = 0;
        List<ActivitySeriesPoint> points = new ArrayList<>();
        for (DriverLap lap : laps.stream()
                .filter(row -> row.getImportedAt() != null)
                .sorted(Comparator.comparing(DriverLap::getImportedAt))
                .toList()) {
            String track = trackText(lap);
            if ("-".equals(track)) {
                continue;
            }
            totalsByTrack.merge(track, 1, Integer::sum);
            total++;
            points.add(new ActivitySeriesPoint(
                    lap.getImportedAt().toLocalDate().toString(),
                    track,
                    totalsByTrack.get(track),
                    total
            ));
        }
        return points;
    }

    private List<TrackTimeBox> trackTimeBoxes(List<DriverLap> laps) {
        // Groups positive lap times by track and builds a five-number summary for tracks with at
        // least two laps, after outlier filtering; tracks are ordered by median time, fastest
        // first, and at most 14 are kept.
        return laps.stream()
                .filter(lap -> lap.getLapTimeMs() != null && lap.getLapTimeMs() > 0)
                .collect(Collectors.groupingBy(
                        this::trackText,
                        java.util.LinkedHashMap::new,
                        Collectors.mapping(DriverLap::getLapTimeMs, Collectors.toList())
                ))
                .entrySet().stream()
                .filter(entry -> !"-".equals(entry.getKey()) && entry.getValue().size() >= 2)
                .map(entry -> trackTimeBox(entry.getKey(), filterLapTimeOutliers(entry.getValue())))
                .filter(box -> box.laps() >= 2)
                .sorted(Comparator.comparingInt(TrackTimeBox::medianMs))
                .limit(14)
                .toList();
    }

    /**
     * Expects a non-empty list; sorts a copy and reads min, quartiles, median and max by index, so
     * with times 90, 91, 92, 95, 99 seconds it yields min 90, q1 91, median 92, q3 95, max 99.
     */
    private TrackTimeBox trackTimeBox(String track, List<Integer> values) {
        List<Integer> sorted = values.stream().sorted().toList();
        return new TrackTimeBox(
                track,
                sorted.get(0),
                percentile(sorted, 0.25),
                percentile(sorted, 0.50),
                percentile(sorted, 0.75),
                sorted.get(sorted.size() - 1),
                sorted.size()
        );
    }

    // Drops lap times slower than 120% of the median, unless fewer than two would remain.
    private List<Integer> filterLapTimeOutliers(List<Integer> values) {
        // Two values are returned sorted and unfiltered, since a median of two says little about
        // outliers.
        if (values.size() < 3) {
            return values.stream().sorted().toList();
        }
        List<Integer> sorted = values.stream().sorted().toList();
        // The median uses the lower middle for even sizes; for 90000, 92000, 95000, 200000 it is
        // 92000, the limit is 110400, and 200000 is dropped.
        int reference = percentile(sorted, 0.50);
        if (reference <= 0) {
            return sorted;
        }
        double maxAccepted = reference * 1.2;
        List<Integer> filtered = sorted.stream()
                .filter(value -> value <= maxAccepted)
                .toList();
        // If filtering would leave fewer than two values the full sorted list is kept, so a box
        // can always be drawn.
        return filtered.size() >= 2 ? filtered : sorted;
    }

    /**
     * Uses floor of (size - 1) * p as the index with no interpolation; for five values p 0.25
     * picks index 1 and p 0.75 index 3, for four values p 0.5 picks index 1. The clamp keeps the
     * index inside the list for p between 0 and 1; an empty list still fails.
     */
    private int percentile(List<Integer> values, double percentile) {
        int index = (int) Math.floor((values.size() - 1) * percentile);
        return values.get(Math.max(0, Math.min(values.size() - 1, index)));
    }

    private String topPreviewCar(Long profileId) {
        return topPreviewLabel(driverLapRepository.topCarsByDriverProfileId(profileId, PageRequest.of(0, 1)));
    }

    private String topPreviewTrack(Long profileId) {
        return topPreviewLabel(driverLapRepository.topTracksByDriverProfileId(profileId, PageRequest.of(0, 1)));
    }

    /**
     * Reads the label of the single top row requested with PageRequest.of(0, 1); "-" when no row
     * or a blank label.
     */
    private String topPreviewLabel(List<DriverLapRepository.LabelUsageProjection> rows) {
        if (rows == null || rows.isEmpty()) {
            return "-";
        }
        return valueOrFallback(rows.get(0).getLabel(), "-");
    }

    private double participantTotalKm(List<SessionParticipant> participants, Map<String, Double> trackLengths) {
        return participants.stream()
                .mapToDouble(participant -> participantDistanceKm(participant, trackLengths))
                .sum();
    }

    private double lapTotalKm(List<DriverLap> laps, Map<String, Double> trackLengths) {
        return laps.stream()
                .mapToDouble(lap -> lapDistanceKm(lap, trackLengths))
                .sum();
    }

    /**
     * A positive stored total wins; otherwise valid laps, or all laps when none are valid, times
     * the track length from trackKm. For example 12 valid laps on a 5.8 km track give 69.6 km;
     * zero laps give 0.
     */
    private double participantDistanceKm(SessionParticipant participant, Map<String, Double> trackLengths) {
        if (participant == null) {
            return 0;
        }
        if (participant.getTotalKm() != null && participant.getTotalKm() > 0) {
            return participant.getTotalKm();
        }
        int laps = participant.getValidLapCount() > 0 ? participant.getValidLapCount() : participant.getLapCount();
        if (laps <= 0) {
            return 0;
        }
        return laps * trackKm(participant, trackLengths);
    }

    private double lapDistanceKm(DriverLap lap, Map<String, Double> trackLengths) {
        // Laps with no positive time or explicitly marked invalid count zero; a null validity flag
        // still counts the lap.
        if (lap == null || lap.getLapTimeMs() == null || lap.getLapTimeMs() <= 0 || Boolean.FALSE.equals(lap.getValid())) {
            return 0;
        }
        RaceSession session = lap.getRaceSession();
        // Without a session the lap is counted as one kilometre without consulting the track map.
        if (session == null) {
            return 1.0;
        }
        // The session's track and layout are tried first, then the lap's own; unknown tracks fall
        // back to one kilometre per lap.
        double configured = trackLengths.getOrDefault(trackKey(session.getTrackName(), session.getTrackLayoutName()), 0.0);
        if (configured > 0) {
            return configured;
        }
        configured = trackLengths.getOrDefault(trackKey(lap.getTrackName(), lap.getTrackLayoutName()), 0.0);
        return configured > 0 ? configured : 1.0;
    }

    private double trackKm(SessionParticipant participant, Map<String, Double> trackLengths) {
        RaceSession session = participant.getRaceSession();
        if (session != null) {
            // A configured length for the session's track wins; otherwise the average per lap from
            // the stored total is used, and one kilometre is the final default.
            double configured = trackLengths.getOrDefault(trackKey(session.getTrackName(), session.getTrackLayoutName()), 0.0);
            if (configured > 0) {
                return configured;
            }
        }
        if (participant.getTotalKm() != null && participant.getTotalKm() > 0) {
            int laps = participant.getValidLapCount() > 0 ? participant.getValidLapCount() : participant.getLapCount();
            if (laps > 0) {
                return participant.getTotalKm() / laps;
            }
        }
        return 1.0;
    }

    /**
     * Builds a lookup from lowercased track and layout to kilometres from all track events; for
     * duplicate keys the first event with a positive length wins because of putIfAbsent.
     */
    private Map<String, Double> trackLengths() {
        Map<String, Double> result = new HashMap<>();
        for (AceServerContentService.TrackEventDefinition event : contentService.getTrackEvents()) {
            double km = normalizeTrackLength(event.trackLength());
            if (km > 0) {
                result.putIfAbsent(trackKey(event.track(), event.layout()), km);
            }
        }
        return result;
    }

    /**
     * Values above 1000 are divided by 1000, so 5793 becomes 5.793 km, while values from 1 to 1000
     * are taken as kilometres unchanged; zero or negative yields 0, which trackLengths skips.
     */
    private double normalizeTrackLength(int length) {
        if (length <= 0) {
            return 0;
        }
        return length > 1000 ? length / 1000.0 : length;
    }

    /**
     * Both parts are trimmed and lowercased with the root locale so lookups match regardless of
     * case; null parts become empty, so a missing layout gives a key ending in "|".
     */
    private String trackKey(String track, String layout) {
        return value(track).toLowerCase(Locale.ROOT) + "|" + value(layout).toLowerCase(Locale.ROOT);
    }

    /**
     * Fallback chain for ordering participants: last-seen time, then session finish, start and
     * import times; null only when all are missing or there is no session.
     */
    private LocalDateTime participantDate(SessionParticipant participant) {
        if (participant.getLastSeenAt() != null) {
            return participant.getLastSeenAt();
        }
        RaceSession session = participant.getRaceSession();
        if (session == null) {
            return null;
        }
        if (session.getSessionFinishedAt() != null) {
            return session.getSessionFinishedAt();
        }
        if (session.getSessionStartedAt() != null) {
            return session.getSessionStartedAt();
        }
        return session.getImportedAt();
    }

    /**
     * Rounds half up to one decimal via Math.round, so 7.46 becomes 7.5 and 7.44 becomes 7.4.
     */
    private double round(double value) {
        return Math.round(value * 10.0) / 10.0;
    }

    /**
     * Assembles up to seven German dashboard cards: the latest lap, up to three personal bests
     * from trackStats, up to two linked aliases and two fixed cards. With all eight present, the
     * final limit drops the last fixed card.
     */
    private List<HubActivity> buildHubActivities(List<DriverLap> laps, List<TrackStats> trackStats, List<DriverAlias> aliases) {
        List<HubActivity> activities = new ArrayList<>();
        if (!laps.isEmpty()) {
            // Takes the first lap as the latest, which depends on the laps arriving newest first.
            DriverLap latest = laps.get(0);
            activities.add(new HubActivity("Neue Runde importiert", trackText(latest) + " mit " + valueOrFallback(latest.getCarName(), "unbekanntem Fahrzeug") + " in " + formatMillis(latest.getLapTimeMs()), "Rennen"));
        }
        trackStats.stream()
                .filter(row -> !"-".equals(row.bestLap()))
                .limit(3)
                .forEach(row -> activities.add(new HubActivity("Persoenliche Bestzeit", row.track() + " / " + row.bestCar() + " / " + row.bestLap(), "PB")));
        aliases.stream()
                .limit(2)
                .forEach(alias -> activities.add(new HubActivity("Fahrername verknuepft", alias.getDriverName() + " gehoert jetzt dauerhaft zu deinem Steam-Profil.", "Profil")));
        activities.add(new HubActivity("Setup Workshop bereit", "Verknuepfe Setups kuenftig mit Fahrzeug, Strecke, Wetter und Community-Bewertungen.", "Setup"));
        activities.add(new HubActivity("Community Home vorbereitet", "Feed, Events, Voting, Dateien und Achievements sind als Hub-Bereiche sichtbar.", "Community"));
        return activities.stream().limit(7).toList();
    }

    /**
     * Suggested next steps in German: an import hint when there are no laps, otherwise a
     * personal-best goal on the favourite track, followed by two fixed actions and optional alias
     * and DNA prompts.
     */
    private List<HubAction> buildHubActions(List<TrackStats> trackStats, int lapCount, int aliasCount,
                                            String favoriteCar, String favoriteTrack) {
        List<HubAction> actions = new ArrayList<>();
        if (lapCount == 0) {
            actions.add(new HubAction("Erstes Rennen importieren", "Sobald Result-Dateien vorhanden sind, fuellt sich dein Hub automatisch.", "Results"));
        } else {
            actions.add(new HubAction("Naechstes Ziel", "Verbessere deine PB auf " + favoriteTrack + ".", "Rennen"));
        }
        actions.add(new HubAction("Setup teilen", "Publiziere ein " + favoriteCar + "-Setup mit Changelog und Screenshots.", "Workshop"));
        actions.add(new HubAction("Community Event", "Erstelle oder abonniere Rennen mit Teilnehmern, Warteliste und Replay.", "Events"));
        if (aliasCount == 0) {
            actions.add(new HubAction("Alias bestaetigen", "Uebernimm deine Fahrernamen, damit alte Ergebnisse am Profil haengen.", "Profil"));
        }
        if (trackStats.size() >= 3) {
            actions.add(new HubAction("Driver DNA pruefen", "Deine Streckenhistorie reicht fuer erste Fahrer-Tendenzen.", "DNA"));
        }
        return actions.stream().limit(5).toList();
    }

    /**
     * Returns the most frequent non-blank label other than "-", or "-" when none exists. Ties go
     * to the label that sorts last, so with A and B both used three times the result is B.
     */
    private String topValue(List<DriverLap> laps, Function<DriverLap, String> extractor) {
        return laps.stream()
                .map(extractor)
                .map(this::value)
                .filter(value -> !value.isBlank() && !"-".equals(value))
                .collect(Collectors.groupingBy(value -> value, java.util.LinkedHashMap::new, Collectors.counting()))
                .entrySet().stream()
                .max(Map.Entry.<String, Long>comparingByValue().thenComparing(Map.Entry.comparingByKey()))
                .map(Map.Entry::getKey)
                .orElse("-");
    }

    private int ratingFromBestLap(List<DriverLap> laps) {
        // Takes the fastest positive lap time, or 0 when no lap has one, which ratingFromBestLapMs
        // turns into a rating of 0.
        int best = laps.stream().filter(lap -> lap.getLapTimeMs() != null && lap.getLapTimeMs() > 0)
                .mapToInt(DriverLap::getLapTimeMs)
                .min()
                .orElse(0);
        return ratingFromBestLapMs(best);
    }

    private int ratingFromBestLapMs(int best) {
        if (best <= 0) {
            return 0;
        }
        // Subtracts one point per full 20000 ms of the best lap from 100 and clamps to 35..99;
        // 90000 ms gives 100 - 4 = 96, 19999 ms gives 99, and 1400000 ms gives 30, raised to 35.
        return Math.max(35, Math.min(99, 100 - best / 20000));
    }

    /**
     * The first matching rule wins: no laps, then at least 90 percent valid with 25 or more laps,
     * then pace 85 or higher, then five or more tracks, otherwise "Fair Racer". A consistent
     * driver is therefore never labelled by pace even if fast.
     */
    private String driverDna(int lapCount, long validLaps, int trackCount, int paceRating) {
        if (lapCount == 0) {
            return "Rookie Profil";
        }
        double validRatio = validLaps * 1.0 / lapCount;
        if (validRatio >= 0.90 && lapCount >= 25) {
            return "Konstanter Fahrer";
        }
        if (paceRating >= 85) {
            return "Qualifying Spezialist";
        }
        if (trackCount >= 5) {
            return "Track Explorer";
        }
        return "Fair Racer";
    }

    private List<TrackStats> buildTrackStats(List<DriverLap> laps, List<DriverSector> sectors) {
        // One accumulator per track text in first-seen order; laps supply counts, best lap and
        // sector bests, then sector splits can improve the sector bests.
        Map<String, TrackAccumulator> statsByTrack = new LinkedHashMap<>();

        for (DriverLap lap : laps) {
            String trackKey = trackText(lap);
            TrackAccumulator stats = statsByTrack.computeIfAbsent(trackKey, ignored -> new TrackAccumulator(trackKey));
            stats.lapCount += 1;
            // The map is used as an ordered set of car names; a null car name becomes one entry of
            // its own.
            stats.carNames.put(lap.getCarName(), true);
            if (lap.getLapTimeMs() != null && lap.getLapTimeMs() > 0
                    && (stats.bestLap == null || lap.getLapTimeMs().intValue() < stats.bestLap.getLapTimeMs())) {
                stats.bestLap = lap;
            }
            // A zero sector best means none recorded yet, so the first positive value always
            // replaces it.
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

        for (DriverSector sector : sectors) {
            String trackKey = trackText(sector);
            // Tracks seen only in sector splits still get a row, with lap count 0 and bestLap "-".
            TrackAccumulator stats = statsByTrack.computeIfAbsent(trackKey, ignored -> new TrackAccumulator(trackKey));
            stats.carNames.put(sector.getCarName(), true);
            // Only indexes 1 to 3 update a best; a null index becomes 0 and matches none of them.
            int sectorIndex = sector.getSectorIndex() == null ? 0 : sector.getSectorIndex();
            int sectorMs = sector.getSectorTimeMs() == null ? 0 : sector.getSectorTimeMs();
            if (sectorIndex == 1 && sectorMs > 0 && (stats.bestSectorOneMs == 0 || sectorMs < stats.bestSectorOneMs)) {
                stats.bestSectorOneMs = sectorMs;
            } else if (sectorIndex == 2 && sectorMs > 0 && (stats.bestSectorTwoMs == 0 || sectorMs < stats.bestSectorTwoMs)) {
                stats.bestSectorTwoMs = sectorMs;
            } else if (sectorIndex == 3 && sectorMs > 0 && (stats.bestSectorThreeMs == 0 || sectorMs < stats.bestSectorThreeMs)) {
                stats.bestSectorThreeMs = sectorMs;
            }
        }

        return statsByTrack.values().stream()
                .map(stats -> new TrackStats(
                        stats.track,
                        stats.bestLap == null ? "-" : formatMillis(stats.bestLap.getLapTimeMs()),
                        stats.bestLap == null ? "-" : value(stats.bestLap.getCarName()),
                        formatMillis(sumPositive(stats.bestSectorOneMs, stats.bestSectorTwoMs, stats.bestSectorThreeMs)),
                        String.valueOf(stats.lapCount),
                        String.valueOf(stats.carNames.size())
                ))
                .sorted(Comparator.comparing(TrackStats::track))
                .toList();
    }

    /**
     * Merges up to 100 laps and up to 100 sector splits into one newest-first table capped at 100
     * rows. Sector rows show "Teilsektor" as the lap time and fill only the column of their own
     * sector index.
     */
    private List<RecentLap> buildRecentLaps(List<DriverLap> laps, List<DriverSector> sectors) {
        List<RecentEntry> rows = new ArrayList<>();
        laps.stream().limit(100).forEach(lap -> rows.add(new RecentEntry(lap.getImportedAt(), new RecentLap(
                trackText(lap),
                value(lap.getCarName()),
                String.valueOf(lap.getDriverLapNumber()),
                formatMillis(lap.getLapTimeMs()),
                formatMillis(lap.getSector1Ms()),
                formatMillis(lap.getSector2Ms()),
                formatMillis(lap.getSector3Ms()),
                lap.getFlags() == null ? "-" : String.valueOf(lap.getFlags())
        ))));
        sectors.stream().limit(100).forEach(sector -> rows.add(new RecentEntry(sector.getSectorTimestamp(), new RecentLap(
                trackText(sector),
                value(sector.getCarName()),
                String.valueOf(sector.getDriverLapNumber()),
                "Teilsektor",
                sector.getSectorIndex() != null && sector.getSectorIndex() == 1 ? formatMillis(sector.getSectorTimeMs()) : "-",
                sector.getSectorIndex() != null && sector.getSectorIndex() == 2 ? formatMillis(sector.getSectorTimeMs()) : "-",
                sector.getSectorIndex() != null && sector.getSectorIndex() == 3 ? formatMillis(sector.getSectorTimeMs()) : "-",
                valueOrFallback(sector.getSectorSource(), "Split")
        ))));
        return rows.stream()
                .sorted(Comparator.comparing(RecentEntry::timestamp, Comparator.nullsLast(Comparator.naturalOrder())).reversed())
                .limit(100)
                .map(RecentEntry::lap)
                .toList();
    }

    /**
     * Joins track and layout as "track / layout"; without a layout it is the track alone, and "-"
     * when both are blank. The same text serves as grouping key and label throughout.
     */
    private String trackText(DriverLap lap) {
        String track = value(lap.getTrackName());
        String layout = value(lap.getTrackLayoutName());
        if (layout.isBlank()) {
            return track.isBlank() ? "-" : track;
        }
        return track + " / " + layout;
    }

    private String trackText(DriverSector sector) {
        String track = value(sector.getTrackName());
        String layout = value(sector.getTrackLayoutName());
        if (layout.isBlank()) {
            return track.isBlank() ? "-" : track;
        }
        return track + " / " + layout;
    }

    /**
     * Participants read track and layout from their session; no session gives "-".
     */
    private String trackText(SessionParticipant participant) {
        if (participant == null || participant.getRaceSession() == null) {
            return "-";
        }
        String track = value(participant.getRaceSession().getTrackName());
        String layout = value(participant.getRaceSession().getTrackLayoutName());
        if (layout.isBlank()) {
            return track.isBlank() ? "-" : track;
        }
        return track + " / " + layout;
    }

    /**
     * Formats as MM:SS.mmm, so 83456 gives 01:23.456; minutes are not capped, so 3723000 gives
     * 62:03.000. Null or non-positive input gives "-".
     */
    private String formatMillis(Integer millis) {
        if (millis == null || millis <= 0) {
            return "-";
        }
        int minutes = millis / 60000;
        int seconds = (millis % 60000) / 1000;
        int rest = millis % 1000;
        return String.format("%02d:%02d.%03d", minutes, seconds, rest);
    }

    /**
     * All-or-nothing sum: any non-positive value makes the result 0, so a partial set of sectors
     * never yields an optimal lap.
     */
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
     * Null-safe trim used before every blank check, so null and whitespace-only strings behave the
     * same.
     */
    private String value(String value) {
        return value == null ? "" : value.trim();
    }

    private String valueOrFallback(String value, String fallback) {
        String text = value(value);
        return text.isBlank() ? fallback : text;
    }

    /**
     * Clamps a long to 0..Integer.MAX_VALUE before converting, so negative counts become 0 and
     * huge ones saturate instead of throwing.
     */
    private int safeInt(long value) {
        return Math.toIntExact(Math.min(Integer.MAX_VALUE, Math.max(0, value)));
    }

    /**
     * Cached result of getProfileDetail: the profile, its non-generic alias names, per-track
     * statistics and the merged recent-lap table.
     */
    public record DriverProfileDetail(
            DriverProfile profile,
            List<String> aliases,
            List<TrackStats> trackStats,
            List<RecentLap> recentLaps
    ) {
    }

    /**
     * All values are preformatted strings; counts are stored as text and missing times as "-".
     */
    public record TrackStats(
            String track,
            String bestLap,
            String bestCar,
            String optimalLap,
            String lapCount,
            String carCount
    ) {
    }

    public record RecentLap(
            String track,
            String car,
            String lapNumber,
            String lapTime,
            String sectorOne,
            String sectorTwo,
            String sectorThree,
            String flags
    ) {
    }

    /**
     * Dashboard payload shared by the preview and the full hub; the preview fills only the
     * headline numbers and leaves the lists empty.
     */
    public record DriverHubSummary(
            int level,
            int xp,
            int paceRating,
            int safetyRating,
            int communityRating,
            String driverDna,
            int lapCount,
            long validLapCount,
            long sessionCount,
            long serverCount,
            String bestLap,
            String favoriteCar,
            String favoriteTrack,
            int trackCount,
            int aliasCount,
            double totalKm,
            int collisions,
            int penalties,
            List<HubActivity> activities,
            List<HubAction> actions,
            List<UsageStat> carUsage,
            List<UsageStat> trackUsage,
            List<UsageStat> incidentUsage,
            List<KmStat> kmStats,
            List<BestLapRow> bestLaps,
            List<KmSeriesPoint> kmSeries,
            List<ActivitySeriesPoint> trackActivity,
            List<TrackTimeBox> trackTimeBoxes
    ) {
        /**
         * Placeholder for a missing profile: level 1, zero counts, "-" texts, the "Rookie Profil"
         * label and empty lists.
         */
        private static DriverHubSummary empty() {
            return new DriverHubSummary(1, 0, 0, 0, 0, "Rookie Profil", 0, 0, 0, 0, "-", "-", "-",
                    0, 0, 0.0, 0, 0, List.of(), List.of(), List.of(), List.of(), List.of(), List.of(),
                    List.of(), List.of(), List.of(), List.of());
        }
    }

    public record HubActivity(String title, String text, String type) {
    }

    public record HubAction(String title, String text, String type) {
    }

    public record UsageStat(String label, int value) {
    }

    public record KmStat(String label, double kilometers) {
    }

    public record CommunityActivitySummary(
            int days,
            List<CommunityActivityPoint> points,
            List<LatestCommunityLap> latestLaps
    ) {
    }

    public record CommunityActivityPoint(String date, int drivers, int laps, int crashes) {
    }

    public record LatestCommunityLap(String driver, String track, String lapTime) {
    }

    /**
     * carKm and totalKm are running totals up to this point, rounded to one decimal.
     */
    public record KmSeriesPoint(String date, String car, double carKm, double totalKm) {
    }

    /**
     * trackLaps and totalLaps are running lap counts up to this point.
     */
    public record ActivitySeriesPoint(String date, String track, int trackLaps, int totalLaps) {
    }

    /**
     * Five-number summary of one track's lap times in milliseconds after outlier filtering; laps
     * is the number of times kept.
     */
    public record TrackTimeBox(String track, int minMs, int q1Ms, int medianMs, int q3Ms, int maxMs, int laps) {
    }

    public record BestLapRow(String track, String car, String bestLap, int bestLapMs) {
    }

    /**
     * Mutable per-track working state for buildTrackStats; sector bests of 0 mean none recorded
     * yet.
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

    /**
     * createdAtMillis is the wall-clock time taken before the detail was built, and it is compared
     * against PROFILE_DETAIL_CACHE_MILLIS.
     */
    private record CachedProfileDetail(DriverProfileDetail detail, long createdAtMillis) {
    }

    /**
     * Pairs a display row with the timestamp used only for sorting in buildRecentLaps; the
     * timestamp may be null.
     */
    private record RecentEntry(java.time.LocalDateTime timestamp, RecentLap lap) {
    }
}
