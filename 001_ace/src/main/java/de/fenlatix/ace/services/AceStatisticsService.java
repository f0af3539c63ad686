/*
 * Builds lap-time statistics from the race result overviews and details supplied by
 * AceServerResultsService. statistics first narrows the overviews with filterResults. Only when
 * requiresDetails finds a narrowing filter does it load each result's detail and derive, from that
 * one detail list, a best-lap series, consistency figures, per-driver/track/car aggregates and
 * daily activity. aggregate reuses the three aggregators for a caller-supplied overview list with
 * only a performance range applied. Lap times travel as "m:ss.mmm" strings parsed into
 * milliseconds, where 0 means no usable time.
 */
package de.fenlatix.ace.services;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class AceStatisticsService {

    /**
     * Results whose timestamp does not match this pattern parse to LocalDateTime.MIN in
     * parseTimestamp, so they sort as oldest and fail every period filter except "all".
     */
    private static final DateTimeFormatter RESULT_TIMESTAMP = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");
    /**
     * Returned as the consistency message when driver and track are selected but no lap survives
     * the lap filters.
     */
    private static final String MISSING_DATA_MESSAGE = "Diese Auswertung ist vorbereitet, benoetigt aber noch zusaetzliche Daten aus Results oder Logs.";

    private final Logger logger = LoggerFactory.getLogger(AceStatisticsService.class);
    /**
     * Source of all overviews and of per-file details; every detail load in this class looks up
     * getResultDetail by the overview's file name.
     */
    private final AceServerResultsService resultsService;

    public AceStatisticsService(AceServerResultsService resultsService) {
        this.resultsService = resultsService;
    }

    /**
     * Details whose lookup yields an empty Optional are dropped without notice, so details.size()
     * can be smaller than the filtered count while the results list still holds every filtered
     * overview.
     */
    public StatisticsData statistics(StatisticsFilter filter) {
        List<AceServerResultsService.ResultOverview> filtered =
                filterResults(resultsService.listResultOverviews(), filter);
        // Period and completedOnly are not counted as narrowing, so a filter using only those
        // returns overviews with empty sections and detailsLoaded false.
        if (!requiresDetails(filter)) {
            logger.info("ACEvo Statistik: {} Results gefiltert, Detaildaten werden erst nach Auswahl geladen [{}]", filtered.size(), filter);
            return new StatisticsData(filtered, List.of(), ConsistencyData.missing("Bitte zuerst Fahrer und Strecke waehlen."),
                    List.of(), List.of(), List.of(), List.of(), false);
        }
        // Details come out in the order filterResults produced, newest first; the best-lap and
        // activity sections re-sort on their own.
        List<AceServerResultsService.ResultDetail> details = filtered.stream()
                .map(AceServerResultsService.ResultOverview::fileName)
                .map(resultsService::getResultDetail)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .toList();

        logger.info("ACEvo Statistik: {} Results fuer Filter [{}] beruecksichtigt", details.size(), filter);
        // Each section receives the same detail list and applies the participant-level driver, car
        // and performance filters again itself.
        return new StatisticsData(filtered,
                bestLapEvolution(details, filter),
                consistency(details, filter),
                aggregateDrivers(details, filter),
                aggregateTracks(details, filter),
                aggregateCars(details, filter),
                activity(details),
                true);
    }

    /**
     * Driver and car match when any name in the overview's lists equals the selection, and the
     * performance range matches when any indicator lies inside it. The result is sorted newest
     * first by parsed timestamp, so unparsable timestamps end up last.
     */
    public List<AceServerResultsService.ResultOverview> filterResults(
            List<AceServerResultsService.ResultOverview> overviews,
            StatisticsFilter filter) {
        // The server selection is compared with serverFilterText, e.g. "Server 3" for instance id
        // 3, not with the longer serverText label, which only the free-text search looks at.
        return overviews.stream()
                .filter(result -> matchesPeriod(result, filter.period()))
                .filter(result -> matches(filter.server(), serverFilterText(result)))
                .filter(result -> matches(filter.track(), result.trackName()))
                .filter(result -> matches(filter.layout(), result.trackLayoutName()))
                .filter(result -> matches(filter.sessionType(), sessionText(result)))
                .filter(result -> matchesPerformanceRange(filter, result.performanceIndicators()))
                .filter(result -> matchesList(filter.driver(), result.driverNames()))
                .filter(result -> matchesList(filter.car(), result.carNames()))
                .filter(result -> !filter.completedOnly() || result.completed())
                .filter(result -> matchesSearch(result, filter.search()))
                .sorted(Comparator.comparing(this::timestampSortKey).reversed())
                .toList();
    }

    /**
     * The given overviews are used as they are; only the performance range narrows participants,
     * and details whose lookup is empty are skipped.
     */
    public AggregateData aggregate(
            List<AceServerResultsService.ResultOverview> filteredResults,
            Integer performanceFrom,
            Integer performanceTo) {
        // In component order: blank period, server, track, layout and session type, the two
        // bounds, then blank driver, car and search, and completedOnly false.
        StatisticsFilter filter = new StatisticsFilter("", "", "", "", "", performanceFrom, performanceTo, "", "", "", false);
        List<AceServerResultsService.ResultDetail> details = filteredResults.stream()
                .map(AceServerResultsService.ResultOverview::fileName)
                .map(resultsService::getResultDetail)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .toList();
        return new AggregateData(aggregateDrivers(details, filter), aggregateTracks(details, filter), aggregateCars(details, filter));
    }

    /**
     * One point per participant passing the driver, car and performance filters. Track, layout and
     * session type are not rechecked here because filterResults already applied them to the
     * overview.
     */
    private List<BestLapPoint> bestLapEvolution(
            List<AceServerResultsService.ResultDetail> details,
            StatisticsFilter filter) {
        return details.stream()
                .flatMap(detail -> detail.participants().stream()
                        .filter(participant -> matches(filter.driver(), participant.driverName()))
                        .filter(participant -> matches(filter.car(), participant.carName()))
                        .filter(participant -> matchesPerformanceRange(filter, participant.performanceIndicator()))
                        .map(participant -> new BestLapPoint(
                                detail.overview().timestamp(),
                                trackText(detail.overview()),
                                participant.carName(),
                                participant.driverName(),
                                participant.bestLap(),
                                parseResultMillis(participant.bestLap()))))
                .filter(point -> point.lapTimeMs() > 0)
                .sorted(Comparator.comparing(point -> parseTimestamp(point.timestamp())))
                .toList();
    }

    /**
     * Collects every single lap of the selected driver on the selected track and summarizes them.
     * The driver check comes first, so with both missing the driver prompt is returned. A wildcard
     * such as "Alle" is not blank, passes these checks and then matches every driver.
     */
    private ConsistencyData consistency(
            List<AceServerResultsService.ResultDetail> details,
            StatisticsFilter filter) {
        if (filter.driver().isBlank()) {
            logger.info("ACEvo Statistik: Consistency nicht verfuegbar, Fahrerfilter fehlt");
            return ConsistencyData.missing("Bitte zuerst einen Fahrer waehlen.");
        }
        if (filter.track().isBlank()) {
            logger.info("ACEvo Statistik: Consistency nicht verfuegbar, Streckenfilter fehlt");
            return ConsistencyData.missing("Bitte fuer Consistency zuerst eine Strecke waehlen.");
        }

        List<LapPoint> points = new ArrayList<>();
        // Numbering starts at 1 and increases only for kept laps, so the indexes have no gaps when
        // laps are skipped.
        int index = 1;
        for (AceServerResultsService.ResultDetail detail : details) {
            for (AceServerResultsService.ResultLap lap : detail.laps()) {
                // The overview-level conditions are constant within one detail but are tested per
                // lap together with the lap's own driver, car and indicator.
                if (!matches(filter.driver(), lap.driver())
                        || !matches(filter.track(), detail.overview().trackName())
                        || !matches(filter.layout(), detail.overview().trackLayoutName())
                        || !matches(filter.sessionType(), sessionText(detail.overview()))
                        || !matches(filter.car(), lap.car())
                        || !matchesPerformanceRange(filter, lap.performanceIndicator())) {
                    continue;
                }
                // Laps with an unparsable or zero time are skipped without using up an index.
                int lapMs = parseResultMillis(lap.lapTime());
                if (lapMs <= 0) {
                    continue;
                }
                // personalBest is true only when the lap's text equals "Ja", ignoring case.
                points.add(new LapPoint(index++, detail.overview().timestamp(), lap.driver(), lap.car(), lap.lapTime(), lapMs,
                        "Ja".equalsIgnoreCase(lap.personalBest())));
            }
        }

        if (points.isEmpty()) {
            return ConsistencyData.missing(MISSING_DATA_MESSAGE);
        }

        // Example: laps of 90000, 91000, 93000 and 100000 ms give best 01:30.000, average 93500,
        // median sorted.get(2) = 93000 (with an even count the upper middle is taken), and spread
        // 10000.
        List<Integer> sorted = points.stream().map(LapPoint::lapTimeMs).sorted().toList();
        int average = Math.round((float) sorted.stream().mapToInt(Integer::intValue).average().orElse(0));
        int median = sorted.get(sorted.size() / 2);
        int best = sorted.get(0);
        int worst = sorted.get(sorted.size() - 1);
        // A spread of 0, when all laps are equal, is shown as "-" because formatMillis prints "-"
        // for any value of 0 or less.
        int spread = Math.max(0, worst - best);
        // Deviation is measured around the rounded average: laps of 90000 and 92000 give average
        // 91000 and deviation 1000, shown as "00:01.000".
        int deviation = standardDeviation(sorted, average);
        return new ConsistencyData(true, "", points,
                formatMillis(best),
                formatMillis(average),
                formatMillis(median),
                formatMillis(spread),
                formatMillis(deviation));
    }

    /**
     * One row per combination of driver, car, performance class and track text. Each matching
     * participant adds its lap count, its best lap as one sample, and its file as a session. Rows
     * sort by fastest best lap, and rows with no usable time go last through Integer.MAX_VALUE.
     * The stable sort keeps first-seen order for ties.
     */
    private List<AggregateDriverRow> aggregateDrivers(
            List<AceServerResultsService.ResultDetail> details,
            StatisticsFilter filter) {
        Map<String, MutableAggregate> aggregates = new LinkedHashMap<>();
        for (AceServerResultsService.ResultDetail detail : details) {
            for (AceServerResultsService.ResultParticipant participant : detail.participants()) {
                if (!matchesPerformanceRange(filter, participant.performanceIndicator())
                        || !matches(filter.driver(), participant.driverName())
                        || !matches(filter.car(), participant.carName())) {
                    continue;
                }
                String key = participant.driverName() + "|" + participant.carName() + "|" + participant.performanceClass()
                        + "|" + trackText(detail.overview());
                // The key keeps raw names, while MutableAggregate shows blank driver or car names
                // as "-".
                MutableAggregate aggregate = aggregates.computeIfAbsent(key,
                        ignored -> new MutableAggregate(participant.driverName(), participant.carName(), participant.performanceClass(),
                                trackText(detail.overview())));
                aggregate.addSession(detail.overview().fileName());
                aggregate.addLaps(parseIntValue(participant.lapCount()));
                aggregate.addLapTime(parseResultMillis(participant.bestLap()));
            }
        }
        return aggregates.values().stream()
                .map(MutableAggregate::driverRow)
                .sorted(Comparator.comparingInt(row -> row.bestLapMs() <= 0 ? Integer.MAX_VALUE : row.bestLapMs()))
                .toList();
    }

    /**
     * One row per track text. Every loaded detail counts as a session for its track even when none
     * of its participants pass the filters. Laps and best-lap samples come only from matching
     * participants. Rows sort by total lap count, highest first.
     */
    private List<AggregateTrackRow> aggregateTracks(
            List<AceServerResultsService.ResultDetail> details,
            StatisticsFilter filter) {
        Map<String, MutableAggregate> aggregates = new LinkedHashMap<>();
        for (AceServerResultsService.ResultDetail detail : details) {
            String track = trackText(detail.overview());
            MutableAggregate aggregate = aggregates.computeIfAbsent(track,
                    ignored -> new MutableAggregate(track, "", "", track));
            aggregate.addSession(detail.overview().fileName());
            for (AceServerResultsService.ResultParticipant participant : detail.participants()) {
                if (!matchesPerformanceRange(filter, participant.performanceIndicator())
                        || !matches(filter.driver(), participant.driverName())
                        || !matches(filter.car(), participant.carName())) {
                    continue;
                }
                aggregate.addLaps(parseIntValue(participant.lapCount()));
                aggregate.addLapTime(parseResultMillis(participant.bestLap()));
            }
        }
        return aggregates.values().stream()
                .map(MutableAggregate::trackRow)
                .sorted(Comparator.comparingInt(AggregateTrackRow::lapCount).reversed())
                .toList();
    }

    /**
     * One row per car, performance class and track text. The car name fills both label and carName
     * of the accumulator. Rows sort by total lap count, highest first.
     */
    private List<AggregateCarRow> aggregateCars(
            List<AceServerResultsService.ResultDetail> details,
            StatisticsFilter filter) {
        Map<String, MutableAggregate> aggregates = new LinkedHashMap<>();
        for (AceServerResultsService.ResultDetail detail : details) {
            for (AceServerResultsService.ResultParticipant participant : detail.participants()) {
                if (!matchesPerformanceRange(filter, participant.performanceIndicator())
                        || !matches(filter.driver(), participant.driverName())
                        || !matches(filter.car(), participant.carName())) {
                    continue;
                }
                String track = trackText(detail.overview());
                String key = participant.carName() + "|" + participant.performanceClass() + "|" + track;
                MutableAggregate aggregate = aggregates.computeIfAbsent(key,
                        ignored -> new MutableAggregate(participant.carName(), participant.carName(), participant.performanceClass(), track));
                aggregate.addSession(detail.overview().fileName());
                aggregate.addLaps(parseIntValue(participant.lapCount()));
                aggregate.addLapTime(parseResultMillis(participant.bestLap()));
            }
        }
        return aggregates.values().stream()
                .map(MutableAggregate::carRow)
                .sorted(Comparator.comparingInt(AggregateCarRow::lapCount).reversed())
                .toList();
    }

    /**
     * Groups details by the calendar day of their timestamp; an unparsable timestamp falls under
     * LocalDate.MIN. No driver, car or performance filter applies here, so every participant of a
     * loaded detail is counted. Rows come out in ascending date order.
     */
    private List<ActivityRow> activity(List<AceServerResultsService.ResultDetail> details) {
        Map<LocalDate, MutableActivity> rows = new LinkedHashMap<>();
        for (AceServerResultsService.ResultDetail detail : details) {
            LocalDate date = parseTimestamp(detail.overview().timestamp()).toLocalDate();
            MutableActivity activity = rows.computeIfAbsent(date, key -> new MutableActivity(key));
            activity.sessions.add(detail.overview().fileName());
            // Laps and collisions are taken from the overview totals, not summed from
            // participants.
            activity.laps += detail.overview().lapCount();
            activity.collisions += detail.overview().collisionCount();
            activity.tracks.add(trackText(detail.overview()));
            // Drivers and cars count as distinct non-blank names per day, since they land in sets.
            detail.participants().forEach(participant -> {
                if (participant.driverName() != null && !participant.driverName().isBlank()) {
                    activity.drivers.add(participant.driverName());
                }
                if (participant.carName() != null && !participant.carName().isBlank()) {
                    activity.cars.add(participant.carName());
                }
            });
        }
        return rows.values().stream()
                .map(MutableActivity::row)
                .sorted(Comparator.comparing(ActivityRow::date))
                .toList();
    }

    /**
     * German labels match exactly, English ones ignoring case. "7 days" keeps results dated on or
     * after today minus 7 days: on the 10th, the 3rd through the 10th pass, as do later dates.
     * Unknown labels let every result through. "Today" uses the system default time zone.
     */
    private boolean matchesPeriod(AceServerResultsService.ResultOverview result, String period) {
        String value = value(period);
        if (value.isBlank() || "Alle".equals(value) || "All".equalsIgnoreCase(value)) {
            return true;
        }
        LocalDateTime timestamp = parseTimestamp(result.timestamp());
        LocalDate today = LocalDate.now();
        if ("Heute".equals(value) || "Today".equalsIgnoreCase(value)) {
            return timestamp.toLocalDate().equals(today);
        }
        if ("7 Tage".equals(value) || "7 days".equalsIgnoreCase(value)) {
            return !timestamp.toLocalDate().isBefore(today.minusDays(7));
        }
        if ("30 Tage".equals(value) || "30 days".equalsIgnoreCase(value)) {
            return !timestamp.toLocalDate().isBefore(today.minusDays(30));
        }
        return true;
    }

    // Detail data is only loaded once at least one narrowing filter is set.
    private boolean requiresDetails(StatisticsFilter filter) {
        return !value(filter.server()).isBlank()
                || !value(filter.track()).isBlank()
                || !value(filter.layout()).isBlank()
                || !value(filter.sessionType()).isBlank()
                || !value(filter.driver()).isBlank()
                || !value(filter.car()).isBlank()
                || !value(filter.search()).isBlank()
                || hasPerformanceRange(filter);
    }

    /**
     * Both sides are trimmed and compared exactly and case-sensitively; a null value becomes ""
     * and so matches only a wildcard. Blank, "Alle" (exact case) and "All" (any case) are
     * wildcards.
     */
    private boolean matches(String selected, String value) {
        String filter = value(selected);
        return filter.isBlank() || "Alle".equals(filter) || "All".equalsIgnoreCase(filter) || filter.equals(value(value));
    }

    /**
     * The selection is trimmed, but list entries are compared as stored, untrimmed and
     * case-sensitive.
     */
    private boolean matchesList(String selected, List<String> values) {
        String filter = value(selected);
        return filter.isBlank() || "Alle".equals(filter) || "All".equalsIgnoreCase(filter) || values.stream()
                .anyMatch(filter::equals);
    }

    /**
     * With a range set, an empty or all-null indicator list fails.
     */
    private boolean matchesPerformanceRange(StatisticsFilter filter, List<Integer> indicators) {
        if (!hasPerformanceRange(filter)) {
            return true;
        }
        return indicators.stream()
                .filter(Objects::nonNull)
                .anyMatch(indicator -> matchesPerformanceRange(filter, indicator));
    }

    /**
     * Both bounds are inclusive and either may be null for an open end: with from 500 and no upper
     * bound, 500 passes and 499 fails. A null indicator fails whenever any bound is set.
     */
    private boolean matchesPerformanceRange(StatisticsFilter filter, Integer indicator) {
        if (!hasPerformanceRange(filter)) {
            return true;
        }
        if (indicator == null) {
            return false;
        }
        if (filter.performanceFrom() != null && indicator < filter.performanceFrom()) {
            return false;
        }
        return filter.performanceTo() == null || indicator <= filter.performanceTo();
    }

    private boolean hasPerformanceRange(StatisticsFilter filter) {
        return filter.performanceFrom() != null || filter.performanceTo() != null;
    }

    /**
     * The search is a case-insensitive substring test using Locale.ROOT. Null overview fields are
     * skipped, and the three name lists are searched as well.
     */
    private boolean matchesSearch(AceServerResultsService.ResultOverview result, String searchValue) {
        String search = value(searchValue).toLowerCase(Locale.ROOT);
        if (search.isBlank()) {
            return true;
        }
        return Stream.of(result.serverName(), result.sessionName(), result.sessionType(), sessionText(result),
                        result.trackName(), result.trackLayoutName(), serverText(result), result.source(), result.fileName())
                .filter(Objects::nonNull)
                .anyMatch(value -> value.toLowerCase(Locale.ROOT).contains(search))
                || result.driverNames().stream().anyMatch(value -> value.toLowerCase(Locale.ROOT).contains(search))
                || result.carNames().stream().anyMatch(value -> value.toLowerCase(Locale.ROOT).contains(search))
                || result.performanceClasses().stream().anyMatch(value -> value.toLowerCase(Locale.ROOT).contains(search));
    }

    /**
     * Examples: track "Imola" with layout "Full" gives "Imola / Full"; blank track with layout
     * "Full" gives "Full"; both blank gives "-". This text is the track label and grouping key in
     * the aggregates, best-lap points and activity.
     */
    private String trackText(AceServerResultsService.ResultOverview result) {
        String track = value(result.trackName());
        String layout = value(result.trackLayoutName());
        if (track.isBlank()) {
            return layout.isBlank() ? "-" : layout;
        }
        return layout.isBlank() ? track : track + " / " + layout;
    }

    /**
     * Examples: id 3 with name "Club" gives "Server 3 - Club"; id 3 with a blank name gives
     * "Server 3"; no id gives the name or "-". Only the free-text search uses this.
     */
    private String serverText(AceServerResultsService.ResultOverview result) {
        String serverName = displayServerName(result);
        Long serverId = result.serverInstanceId();
        if (serverId == null) {
            return serverName.isBlank() ? "-" : serverName;
        }
        return serverName.isBlank() ? "Server " + serverId : "Server " + serverId + " - " + serverName;
    }

    private String sessionText(AceServerResultsService.ResultOverview result) {
        return displaySessionType(result.sessionType());
    }

    /**
     * Known types are normalized ignoring case, e.g. "RACE" to "Race" and "qualify" to
     * "Qualifying". Other values are trimmed but keep their case. Session filters are compared
     * against this form.
     */
    private String displaySessionType(String sessionType) {
        String value = value(sessionType);
        return switch (value.toLowerCase(Locale.ROOT)) {
            case "race" -> "Race";
            case "qualifying", "qualify" -> "Qualifying";
            case "practice" -> "Practice";
            default -> value;
        };
    }

    /**
     * When an instance id exists it alone decides the filter text; the name is used only without
     * an id.
     */
    private String serverFilterText(AceServerResultsService.ResultOverview result) {
        Long serverId = result.serverInstanceId();
        if (serverId != null) {
            return "Server " + serverId;
        }
        String serverName = displayServerName(result);
        return serverName.isBlank() ? "-" : serverName;
    }

    /**
     * Strips one trailing " - <track>" or " | <track>", built with trackText, from the server
     * name. Example: "Club - Imola / Full" for track Imola, layout Full gives "Club". The first
     * separator that matches wins.
     */
    private String displayServerName(AceServerResultsService.ResultOverview result) {
        String serverName = value(result.serverName());
        String track = trackText(result);
        if (serverName.isBlank() || track.isBlank() || "-".equals(track)) {
            return serverName;
        }
        for (String separator : List.of(" - ", " | ")) {
            String suffix = separator + track;
            if (serverName.endsWith(suffix)) {
                return serverName.substring(0, serverName.length() - suffix.length()).trim();
            }
        }
        return serverName;
    }

    private LocalDateTime timestampSortKey(AceServerResultsService.ResultOverview result) {
        return parseTimestamp(result.timestamp());
    }

    /**
     * A null timestamp makes parse throw NullPointerException, which is caught like a format
     * error, so callers always get a value to sort and group by.
     */
    private LocalDateTime parseTimestamp(String timestamp) {
        try {
            return LocalDateTime.parse(timestamp, RESULT_TIMESTAMP);
        } catch (DateTimeParseException | NullPointerException ex) {
            return LocalDateTime.MIN;
        }
    }

    // Parses "minutes:seconds.millis"; '+' signs are ignored, anything unparsable yields 0.
    private int parseResultMillis(String value) {
        if (value == null || value.isBlank() || "-".equals(value)) {
            return 0;
        }
        // Example: "1:23.456" gives 1*60000 + 23*1000 + 456 = 83456; "+0:01.200" gives 1200 after
        // the plus sign is removed.
        String[] minuteSplit = value.replace("+", "").split(":");
        if (minuteSplit.length != 2) {
            return 0;
        }
        String[] secondSplit = minuteSplit[1].split("\\.");
        if (secondSplit.length != 2) {
            return 0;
        }
        try {
            return Integer.parseInt(minuteSplit[0]) * 60000
                    + Integer.parseInt(secondSplit[0]) * 1000
                    + Integer.parseInt(secondSplit[1]);
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /**
     * Null counts as 0, and so does text that Integer.parseInt rejects, including padded numbers.
     * Negative values pass through, but addLaps clamps them to 0.
     */
    private int parseIntValue(String value) {
        try {
            return Integer.parseInt(value == null ? "0" : value);
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /**
     * Example: 83456 gives "01:23.456". Minutes are not capped, so 3600000 gives "60:00.000".
     */
    private String formatMillis(int millis) {
        if (millis <= 0) {
            return "-";
        }
        int minutes = millis / 60000;
        int seconds = (millis % 60000) / 1000;
        int rest = millis % 1000;
        return "%02d:%02d.%03d".formatted(minutes, seconds, rest);
    }

    /**
     * Null-safe trim used before every blank check and comparison on filter and result text.
     */
    private String value(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Population variance, dividing by the number of values, around the caller's rounded average.
     * The square root is rounded to whole milliseconds.
     */
    private int standardDeviation(List<Integer> values, int average) {
        if (values.isEmpty()) {
            return 0;
        }
        double variance = values.stream()
                .mapToDouble(value -> Math.pow(value - average, 2))
                .average()
                .orElse(0);
        return (int) Math.round(Math.sqrt(variance));
    }

    /**
     * Text fields may be null or blank, and blank or "Alle"/"All" means no restriction. The bounds
     * are nullable and inclusive.
     */
    public record StatisticsFilter(
            String period,
            String server,
            String track,
            String layout,
            String sessionType,
            Integer performanceFrom,
            Integer performanceTo,
            String driver,
            String car,
            String search,
            boolean completedOnly) {
    }

    /**
     * When detailsLoaded is false, only results is filled and consistency carries a prompt to
     * choose driver and track.
     */
    public record StatisticsData(
            List<AceServerResultsService.ResultOverview> results,
            List<BestLapPoint> bestLapEvolution,
            ConsistencyData consistency,
            List<AggregateDriverRow> drivers,
            List<AggregateTrackRow> tracks,
            List<AggregateCarRow> cars,
            List<ActivityRow> activity,
            boolean detailsLoaded) {
    }

    public record AggregateData(
            List<AggregateDriverRow> drivers,
            List<AggregateTrackRow> tracks,
            List<AggregateCarRow> cars) {
    }

    public record BestLapPoint(
            String timestamp,
            String track,
            String carName,
            String driverName,
            String lapTime,
            int lapTimeMs) {
    }

    public record LapPoint(
            int index,
            String timestamp,
            String driverName,
            String carName,
            String lapTime,
            int lapTimeMs,
            boolean personalBest) {
    }

    /**
     * When available is false, laps is empty and every formatted figure is "-"; message is empty
     * only for available data.
     */
    public record ConsistencyData(
            boolean available,
            String message,
            List<LapPoint> laps,
            String bestLap,
            String averageLap,
            String medianLap,
            String spreadLap,
            String deviationLap) {

        private static ConsistencyData missing(String message) {
            return new ConsistencyData(false, message, List.of(), "-", "-", "-", "-", "-");
        }
    }

    /**
     * kilometers is always "-" as built by driverRow. bestLapMs is the raw best time used for
     * sorting and is 0 when no time was usable.
     */
    public record AggregateDriverRow(
            String driverName,
            String track,
            String carName,
            String performanceClass,
            String bestLap,
            String averageLap,
            int lapCount,
            int sessionCount,
            String kilometers,
            int bestLapMs) {
    }

    public record AggregateTrackRow(String track, String bestLap, String averageLap, int lapCount, int sessionCount) {
    }

    public record AggregateCarRow(
            String carName,
            String track,
            String performanceClass,
            String bestLap,
            String averageLap,
            int lapCount,
            int sessionCount,
            int bestLapMs) {
    }

    public record ActivityRow(
            LocalDate date,
            int lapCount,
            int sessionCount,
            int driverCount,
            int carCount,
            int trackCount,
            int collisionCount) {
    }

    /**
     * Accumulator shared by the three aggregators; label holds a driver, track or car name
     * depending on the caller. The average is taken over participants' best laps, not over all
     * laps driven.
     */
    private class MutableAggregate {
        private final String label;
        private final String carName;
        private final String performanceClass;
        private final String track;
        /**
         * A set, so a result file counts once per aggregate even when several of its participants
         * land in the same row.
         */
        private final Set<String> sessions = new TreeSet<>();
        /**
         * 0 means no usable best lap yet; formatMillis then prints "-".
         */
        private int bestLapMs;
        private int lapCount;
        /**
         * Kept as long so that summing many lap times cannot overflow int.
         */
        private long bestLapSumMs;
        private int bestLapSamples;

        private MutableAggregate(String label, String carName, String performanceClass, String track) {
            this.label = label == null || label.isBlank() ? "-" : label;
            this.carName = carName == null || carName.isBlank() ? "-" : carName;
            this.performanceClass = performanceClass == null ? "" : performanceClass;
            this.track = track == null || track.isBlank() ? "-" : track;
        }

        private void addSession(String fileName) {
            if (fileName != null && !fileName.isBlank()) {
                sessions.add(fileName);
            }
        }

        private void addLaps(int count) {
            lapCount += Math.max(0, count);
        }

        private void addLapTime(int lapMs) {
            if (lapMs <= 0) {
                return;
            }
            // The first positive time, or any faster one, becomes the best: 85000 then 83000
            // leaves 83000.
            bestLapMs = bestLapMs <= 0 || lapMs < bestLapMs ? lapMs : bestLapMs;
            bestLapSumMs += lapMs;
            bestLapSamples++;
        }

        /**
         * The average is rounded through float: a sum of 250000 over 3 samples gives 83333, shown
         * as "01:23.333"; with no samples it is "-".
         */
        private AggregateDriverRow driverRow() {
            return new AggregateDriverRow(label, track, carName, performanceClass, formatMillis(bestLapMs),
                    bestLapSamples <= 0 ? "-" : formatMillis(Math.round((float) bestLapSumMs / bestLapSamples)),
                    lapCount, sessions.size(), "-", bestLapMs);
        }

        private AggregateTrackRow trackRow() {
            return new AggregateTrackRow(label, formatMillis(bestLapMs),
                    bestLapSamples <= 0 ? "-" : formatMillis(Math.round((float) bestLapSumMs / bestLapSamples)),
                    lapCount, sessions.size());
        }

        private AggregateCarRow carRow() {
            return new AggregateCarRow(label, track, performanceClass, formatMillis(bestLapMs),
                    bestLapSamples <= 0 ? "-" : formatMillis(Math.round((float) bestLapSumMs / bestLapSamples)),
                    lapCount, sessions.size(), bestLapMs);
        }
    }

    /**
     * activity() writes the fields directly; the sets turn names and file names into distinct
     * counts per day.
     */
    private class MutableActivity {
        private final LocalDate date;
        private final Set<String> sessions = new TreeSet<>();
        private final Set<String> drivers = new TreeSet<>();
        private final Set<String> cars = new TreeSet<>();
        private final Set<String> tracks = new TreeSet<>();
        private int laps;
        private int collisions;

        private MutableActivity(LocalDate date) {
            this.date = date;
        }

        private ActivityRow row() {
            return new ActivityRow(date, laps, sessions.size(), drivers.size(), cars.size(), tracks.size(), collisions);
        }
    }
}
