/*
 * Builds the statistics page: a filter bar over stored results, a row of headline counts, and a
 * stack of chart cards whose ECharts options are built as Jackson JSON trees. The constructor
 * wires the filters. Then reload fetches every result with an empty filter to fill the option
 * lists, and render queries the statistics service with the current filter values and rebuilds all
 * cards from that one StatisticsData. Any filter change re-runs render, except while reload
 * refills the option lists. Detail cards appear only when the service reports detailsLoaded.
 */
package de.fenlatix.ace.views;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasElement;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.textfield.IntegerField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import de.fenlatix.ace.i18n.LocalizationService;
import de.fenlatix.ace.services.AceServerResultsService;
import de.fenlatix.ace.services.AceServerResultsService.ResultOverview;
import de.fenlatix.ace.services.AceStatisticsService;
import de.fenlatix.ace.services.AceStatisticsService.ActivityRow;
import de.fenlatix.ace.services.AceStatisticsService.BestLapPoint;
import de.fenlatix.ace.services.AceStatisticsService.ConsistencyData;
import de.fenlatix.ace.services.AceStatisticsService.LapPoint;
import de.fenlatix.ace.services.AceStatisticsService.StatisticsData;
import de.fenlatix.ace.services.AceStatisticsService.StatisticsFilter;
import de.fenlatix.ace.views.components.AnalyticsHelpDialog;
import de.fenlatix.ace.views.components.EChartsComponent;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Bound to the statistics route inside MainLayout; the two services arrive through the
 * constructor. Mutable state is limited to the filter components, the cached result list, the
 * refreshingFilters flag and the content div, which render empties and refills on every pass.
 */
@Route(value = "statistics", layout = MainLayout.class)
@PageTitle("Statistics")
public class StatisticsView extends Div {

    /**
     * Shared node factory for every chart option tree; each chart method starts its own fresh
     * ObjectNode from it, so no tree is shared between two charts.
     */
    private static final JsonNodeFactory JSON = JsonNodeFactory.instance;
    /**
     * Pattern for turning BestLapPoint and lap-point timestamp text back into LocalDateTime:
     * two-digit day and month, four-digit year, then 24-hour time down to seconds, separated by
     * dots and colons. Text in any other shape falls back to LocalDateTime.MIN in parseTimestamp.
     */
    private static final DateTimeFormatter RESULT_TIMESTAMP = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");

    /**
     * Palette picked by series position through chartColor, which wraps around: with ten entries,
     * index 10 reuses the first colour and index 13 the fourth.
     */
    private static final List<String> CHART_COLORS = List.of(
            "#42d392",
            "#5bbcff",
            "#ffcc66",
            "#f97316",
            "#e879f9",
            "#f43f5e",
            "#22c55e",
            "#a78bfa",
            "#14b8a6",
            "#fb7185"
    );

    private final AceStatisticsService statisticsService;
    private final LocalizationService i18n;

    /**
     * Combo boxes hold display text. The localized "all" entry is the neutral choice, which
     * neutral() turns into an empty string before the value reaches StatisticsFilter.
     */
    private final ComboBox<String> periodFilter = new ComboBox<>();
    private final ComboBox<String> serverFilter = new ComboBox<>();
    private final ComboBox<String> trackFilter = new ComboBox<>();
    private final ComboBox<String> layoutFilter = new ComboBox<>();
    private final ComboBox<String> sessionTypeFilter = new ComboBox<>();
    /**
     * Optional performance range bounds; an empty field yields null, and currentFilter passes that
     * null on unchanged.
     */
    private final IntegerField performanceFromFilter = new IntegerField();
    private final IntegerField performanceToFilter = new IntegerField();
    private final ComboBox<String> driverFilter = new ComboBox<>();
    private final ComboBox<String> carFilter = new ComboBox<>();
    private final TextField searchField = new TextField();
    private final Checkbox completedOnlyFilter = new Checkbox();
    /**
     * Host for everything render produces; render clears it first so successive renders replace
     * the cards instead of appending to them.
     */
    private final Div content = new Div();

    /**
     * Results from the unfiltered query, kept only to derive the combo box option lists; the
     * charts always come from the filtered query in render.
     */
    private List<ResultOverview> allResults = List.of();
    /**
     * True while reload rewrites combo box items and values. The value-change listeners check it,
     * so one reload causes a single render instead of one per changed filter.
     */
    private boolean refreshingFilters;

    /**
     * configureFilters must run before buildFilters places the components. reload runs last, so
     * the first render sees filled option lists and the default period value.
     */
    public StatisticsView(AceStatisticsService statisticsService, LocalizationService i18n) {
        this.statisticsService = statisticsService;
        this.i18n = i18n;

        addClassName("results-root");
        addClassName("statistics-root");
        setSizeFull();
        configureFilters();

        content.addClassName("results-detail-panel");

        H2 title = new H2(i18n.text("statistics.title"));
        title.addClassName("dashboard-section-title");

        HorizontalLayout titleRow = new HorizontalLayout(
                title,
                AnalyticsHelpDialog.button(i18n, "help.statistics", "/images/help-statistics.svg", 8)
        );
        titleRow.addClassName("results-title-row");
        titleRow.setWidthFull();
        titleRow.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.CENTER);
        titleRow.setJustifyContentMode(FlexComponent.JustifyContentMode.BETWEEN);

        add(titleRow, buildFilters(), content);
        // Runs the first two service queries right away, so the view opens with data instead of an
        // empty panel.
        reload();
    }

    /**
     * Sets labels, the default period and listeners. The period box gets a fixed list of four
     * localized choices. The other six combo boxes get their items later from
     * refreshFilterOptions.
     */
    private void configureFilters() {
        periodFilter.setLabel(i18n.text("results.period"));
        serverFilter.setLabel(i18n.text("results.server"));
        trackFilter.setLabel(i18n.text("common.track"));
        layoutFilter.setLabel(i18n.text("results.layout"));
        sessionTypeFilter.setLabel(i18n.text("common.session"));
        performanceFromFilter.setLabel(i18n.text("results.performanceFrom"));
        performanceToFilter.setLabel(i18n.text("results.performanceTo"));
        driverFilter.setLabel(i18n.text("common.driver"));
        carFilter.setLabel(i18n.text("common.car"));
        searchField.setLabel(i18n.text("results.search"));
        completedOnlyFilter.setLabel(i18n.text("results.completedOnly"));

        periodFilter.setItems(i18n.text("common.all"), i18n.text("common.today"), i18n.text("common.days7"), i18n.text("common.days30"));
        // Starting on "all" makes the first render cover every period. currentFilter passes the
        // period through value(), not neutral(), so the service receives this localized text as it
        // stands.
        periodFilter.setValue(i18n.text("common.all"));
        searchField.setClearButtonVisible(true);
        // Listeners go through renderIfReady rather than render, so value changes made by reload
        // itself stay silent.
        completedOnlyFilter.addValueChangeListener(event -> renderIfReady());
        configurePerformanceFilter(performanceFromFilter);
        configurePerformanceFilter(performanceToFilter);

        // Shared setup for the seven combo boxes: full width, a clear button, and a full re-render
        // on every selection or clearing.
        List.of(periodFilter, serverFilter, trackFilter, layoutFilter, sessionTypeFilter, driverFilter, carFilter)
                .forEach(filter -> {
                    filter.setWidthFull();
                    filter.setClearButtonVisible(true);
                    filter.addValueChangeListener(event -> renderIfReady());
                });

        performanceFromFilter.addValueChangeListener(event -> renderIfReady());
        performanceToFilter.addValueChangeListener(event -> renderIfReady());
        searchField.addValueChangeListener(event -> renderIfReady());
    }

    /**
     * Shared setup for both range ends, so the from and to fields behave alike: full width, a
     * lower limit of zero, step buttons and a clear button.
     */
    private void configurePerformanceFilter(IntegerField filter) {
        filter.setWidthFull();
        filter.setMin(0);
        filter.setStepButtonsVisible(true);
        filter.setClearButtonVisible(true);
    }

    /**
     * Lays the filters out in two rows aligned at their bottom edge. Every field except the
     * completed-only checkbox grows to share the row width.
     */
    private Component buildFilters() {
        HorizontalLayout firstRow = new HorizontalLayout(
                periodFilter,
                serverFilter,
                trackFilter,
                layoutFilter,
                sessionTypeFilter
        );
        firstRow.addClassName("results-filter-row");
        firstRow.setWidthFull();
        firstRow.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.END);
        firstRow.setFlexGrow(1, periodFilter, serverFilter, trackFilter, layoutFilter, sessionTypeFilter);

        HorizontalLayout secondRow = new HorizontalLayout(
                performanceFromFilter,
                performanceToFilter,
                driverFilter,
                carFilter,
                searchField,
                completedOnlyFilter
        );
        secondRow.addClassNames("results-filter-row", "results-filter-row-secondary");
        secondRow.setWidthFull();
        secondRow.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.END);
        secondRow.setFlexGrow(1, performanceFromFilter, performanceToFilter, driverFilter, carFilter, searchField);

        Div filters = new Div(firstRow, secondRow);
        filters.addClassName("results-filter-stack");
        return filters;
    }

    /**
     * The empty filter asks for every result. Only its results list is kept here; the cards come
     * from the filtered call inside render. The try/finally clears the flag even if refreshing an
     * option list throws, because a flag left set would make every later filter change skip
     * rendering.
     */
    private void reload() {
        allResults = statisticsService.statistics(emptyFilter()).results();
        refreshingFilters = true;
        try {
            refreshFilterOptions();
        } finally {
            refreshingFilters = false;
        }
        render();
    }

    /**
     * Entry point for every filter listener; while reload is refilling option lists it does
     * nothing, and reload calls render itself afterwards.
     */
    private void renderIfReady() {
        if (!refreshingFilters) {
            render();
        }
    }

    /**
     * Every option list is derived from allResults, so the options cover all stored results, not
     * the filtered subset: picking a track does not shorten the driver list. Server options come
     * from serverFilterText, which yields "Server <id>" whenever an instance id exists.
     */
    private void refreshFilterOptions() {
        setFilterItems(serverFilter, allResults.stream().map(this::serverFilterText));
        setFilterItems(trackFilter, allResults.stream().map(ResultOverview::trackName));
        setFilterItems(layoutFilter, allResults.stream().map(ResultOverview::trackLayoutName));
        setFilterItems(sessionTypeFilter, allResults.stream().map(this::sessionText));
        setFilterItems(driverFilter, allResults.stream().flatMap(result -> result.driverNames().stream()));
        setFilterItems(carFilter, allResults.stream().flatMap(result -> result.carNames().stream()));
    }

    /**
     * Rebuilds a combo box as the "all" entry followed by the distinct trimmed, non-blank values
     * in natural string order, then restores the previous selection if it is still offered.
     * Example: values " B", "A", null and "B" give items all, A, B; a previous selection of C
     * falls back to all. Nulls are dropped before trimming, so trim never sees null.
     */
    private void setFilterItems(ComboBox<String> filter, Stream<String> values) {
        String currentValue = filter.getValue();
        List<String> items = new ArrayList<>();
        items.add(i18n.text("common.all"));
        Set<String> distinct = values
                .filter(Objects::nonNull)
                .map(String::trim)
                .filter(value -> !value.isBlank())
                .collect(Collectors.toCollection(TreeSet::new));
        items.addAll(distinct);
        // The current value was captured before this call so it can be applied again once the item
        // list has been replaced.
        filter.setItems(items);
        filter.setValue(items.contains(currentValue) ? currentValue : i18n.text("common.all"));
    }

    /**
     * Runs one filtered service query and rebuilds the whole content panel from it. The driver
     * summaries are computed once here and shared by the best-lap card and the benchmark card.
     * Headline counts come from detailed aggregates when detailsLoaded is true, otherwise from
     * fields of the result overviews.
     */
    private void render() {
        StatisticsData data = statisticsService.statistics(currentFilter());
        List<DriverSummary> driverSummaries = driverSummaries(data);
        content.removeAll();

        // With details, laps are summed over the aggregate driver rows. Without them, laps are
        // summed over the results' own lap counts: two results with 12 and 30 laps give 42.
        int lapCount = data.detailsLoaded()
                ? data.drivers().stream().mapToInt(AceStatisticsService.AggregateDriverRow::lapCount).sum()
                : data.results().stream().mapToInt(ResultOverview::lapCount).sum();
        // With details this is the number of aggregate driver rows. Without them the per-result
        // driver counts are added up: two results with 5 drivers each give 10, whether or not the
        // drivers overlap.
        int driverCount = data.detailsLoaded()
                ? data.drivers().size()
                : data.results().stream().mapToInt(ResultOverview::driverCount).sum();
        // Without details, tracks are counted as distinct non-blank track names among the results.
        // Names are compared as given, without trimming.
        int trackCount = data.detailsLoaded()
                ? data.tracks().size()
                : (int) data.results().stream()
                .map(ResultOverview::trackName)
                .filter(Objects::nonNull)
                .filter(value -> !value.isBlank())
                .distinct()
                .count();
        // Without details, car counts are summed per result, the same way as drivers above.
        int carCount = data.detailsLoaded()
                ? data.cars().size()
                : data.results().stream().mapToInt(ResultOverview::carCount).sum();

        Div summary = new Div();
        summary.addClassName("results-detail-header");
        summary.add(
                infoBlock(i18n.text("statistics.results"), String.valueOf(data.results().size())),
                infoBlock(i18n.text("common.laps"), String.valueOf(lapCount)),
                infoBlock(i18n.text("common.drivers"), String.valueOf(driverCount)),
                infoBlock(i18n.text("common.track"), String.valueOf(trackCount)),
                infoBlock(i18n.text("common.cars"), String.valueOf(carCount))
        );
        content.add(summary);
        // The overview row and the PI distribution need only the result list, so they appear in
        // both modes.
        content.add(buildOverviewComparisonRow(data.results()));
        content.add(chartCard(i18n.text("statistics.piDistribution"), performanceDistributionChart(data.results()), buildPerformanceGrid(data.results())));
        // Without per-driver detail the remaining cards would have no input, so a single hint card
        // replaces them and the method stops here.
        if (!data.detailsLoaded()) {
            content.add(chartCard(
                    i18n.text("statistics.detailStats"),
                    null,
                    missing(i18n.text("statistics.detailStatsHint"))
            ));
            return;
        }
        content.add(chartCard(i18n.text("statistics.leaderboardRanking"), leaderboardChart(data.drivers()), buildDriverGrid(data.drivers())));
        content.add(chartCard(i18n.text("statistics.carStats"), carChart(data.cars()), buildCarGrid(data.cars())));
        content.add(buildBestLapSection(data.bestLapEvolution(), driverSummaries));
        content.add(chartCard(i18n.text("trackList.trackStats"), trackChart(data.tracks()), buildTrackGrid(data.tracks())));
        // consistencyChart returns null when no data is available, so in that case the card shows
        // only the service's message below the heading.
        content.add(chartCard(i18n.text("statistics.lapTimesConsistency"), consistencyChart(data.consistency()), data.consistency().available()
                ? consistencySummary(data.consistency())
                : missing(data.consistency().message())));
        content.add(chartCard(i18n.text("statistics.driverBenchmark"), driverBenchmarkChart(driverSummaries), driverBenchmarkSummary(driverSummaries)));
        content.add(chartCard(i18n.text("statistics.driveTimeActivity"), activityChart(data.activity()), buildActivityGrid(data.activity())));
        content.add(chartCard(i18n.text("statistics.incidentsUsage"), incidentChart(data.activity()), null));
    }

    /**
     * A null chart or body is skipped, so callers can pass a chart alone, a message alone, or
     * both.
     */
    private Component chartCard(String title, Component chart, Component body) {
        Div card = new Div();
        card.addClassName("results-card");
        H3 heading = new H3(title);
        heading.addClassName("dashboard-section-title");
        card.add(heading);
        if (chart != null) {
            card.add(chart);
        }
        if (body != null) {
            card.add(body);
        }
        return card;
    }

    /**
     * Places the session mix and the vehicle mix side by side. Only display and gap are set
     * inline; the column layout must come from the statistics-overview-grid class.
     */
    private Component buildOverviewComparisonRow(List<ResultOverview> results) {
        Div grid = new Div();
        grid.addClassName("statistics-overview-grid");
        grid.setWidthFull();
        grid.getStyle().set("display", "grid");
        grid.getStyle().set("gap", "18px");
        grid.add(
                compactChartCard(i18n.text("statistics.sessionMix"), sessionMixChart(results), null),
                compactChartCard(i18n.text("statistics.vehicleComparison"), vehicleMixChart(results), null)
        );
        return grid;
    }

    /**
     * Same structure as chartCard, with an extra class and zero bottom margin, so the surrounding
     * grid gap alone sets the spacing.
     */
    private Component compactChartCard(String title, Component chart, Component body) {
        Div card = new Div();
        card.addClassNames("results-card", "statistics-compact-card");
        card.getStyle().set("margin-bottom", "0");
        H3 heading = new H3(title);
        heading.addClassName("dashboard-section-title");
        card.add(heading);
        if (chart != null) {
            card.add(chart);
        }
        if (body != null) {
            card.add(body);
        }
        return card;
    }

    /**
     * Chooses one of three layouts. With no points it shows an empty-state hint. With at most one
     * distinct named driver it shows a fixed chart plus summary pills. With several drivers it
     * shows a card with a checkbox per driver. Names are trimmed and blanks dropped before
     * counting, so " Ann" and "Ann" count as one driver.
     */
    private Component buildBestLapSection(List<BestLapPoint> points, List<DriverSummary> driverSummaries) {
        if (points.isEmpty()) {
            return chartCard(
                    i18n.text("statistics.bestLapEvolution"),
                    null,
                    missing(i18n.text("statistics.importOrNarrowFilters"))
            );
        }

        Set<String> availableDrivers = points.stream()
                .map(BestLapPoint::driverName)
                .filter(Objects::nonNull)
                .map(String::trim)
                .filter(value -> !value.isBlank())
                .collect(Collectors.toCollection(LinkedHashSet::new));
        // Only drivers that have at least one best-lap point become checkboxes. The order follows
        // driverSummaries, which puts the lowest best lap first.
        List<DriverSummary> selectableDrivers = driverSummaries.stream()
                .filter(driver -> availableDrivers.contains(driver.driverName()))
                .toList();
        long driverCount = points.stream()
                .map(BestLapPoint::driverName)
                .filter(Objects::nonNull)
                .map(String::trim)
                .filter(value -> !value.isBlank())
                .distinct()
                .count();
        if (driverCount <= 1) {
            return chartCard(
                    i18n.text("statistics.bestLapEvolution"),
                    bestLapChart(points),
                    bestLapInsightSummary(points)
            );
        }
        // The first six selectable drivers start checked, and each toggle rebuilds only the
        // progress panel inside this card.
        return buildSelectableDriverChartCard(
                i18n.text("statistics.bestLapEvolution"),
                selectableDrivers,
                6,
                selectedKeys -> buildDriverProgressPanel(points, selectableDrivers, selectedKeys)
        );
    }

    /**
     * Builds a checkbox list next to a chart host that contentFactory refills on every toggle.
     * selectedKeys is local to one card and captured by its listeners, so each card keeps its own
     * selection. The factory only ever receives an immutable copy of that set.
     */
    private Component buildSelectableDriverChartCard(String title, List<DriverSummary> drivers, int defaultSelectionSize,
                                                    Function<Set<String>, Component> contentFactory) {
        Div card = new Div();
        card.addClassNames("results-card", "results-race-stat-card");

        H3 heading = new H3(title);
        heading.addClassName("dashboard-section-title");

        Div layout = new Div();
        layout.addClassName("results-race-stat-layout");

        Div selector = new Div();
        selector.addClassNames("results-race-stat-selector", "statistics-driver-selector");

        Div chartHost = new Div();
        chartHost.addClassNames("results-race-stat-chart", "statistics-driver-chart");

        // Default selection is the first defaultSelectionSize drivers in list order; with 6 and a
        // list of 4 drivers, all four start checked.
        LinkedHashSet<String> selectedKeys = drivers.stream()
                .limit(defaultSelectionSize)
                .map(DriverSummary::driverName)
                .collect(Collectors.toCollection(LinkedHashSet::new));

        // The chart host is emptied before the new content is added, so one panel replaces the
        // previous one instead of stacking under it.
        Runnable renderChart = () -> {
            chartHost.removeAll();
            chartHost.add(contentFactory.apply(Set.copyOf(selectedKeys)));
        };

        for (DriverSummary driver : drivers) {
            Checkbox checkbox = new Checkbox(driverSelectionLabel(driver));
            checkbox.addClassName("results-race-stat-driver-toggle");
            checkbox.setValue(selectedKeys.contains(driver.driverName()));
            // Checking adds the name and unchecking removes it; either way the panel is redrawn
            // from scratch. The order in the set does not matter, because selectedDrivers sorts
            // again by lap time.
            checkbox.addValueChangeListener(event -> {
                if (Boolean.TRUE.equals(event.getValue())) {
                    selectedKeys.add(driver.driverName());
                } else {
                    selectedKeys.remove(driver.driverName());
                }
                renderChart.run();
            });
            selector.add(checkbox);
        }

        // Draws the default selection once, before the card is returned.
        renderChart.run();
        layout.add(selector, chartHost);
        card.add(heading, layout);
        return card;
    }

    /**
     * For a single driver, one line over time is drawn when all points share a track or a track
     * filter is active. Otherwise lap times from different tracks would sit on one line, so
     * bestLapMultiSeriesChart draws one series per track instead.
     */
    private Component bestLapChart(List<BestLapPoint> points) {
        if (points.isEmpty()) {
            return null;
        }
        long driverCount = points.stream()
                .map(BestLapPoint::driverName)
                .filter(Objects::nonNull)
                .map(String::trim)
                .filter(value -> !value.isBlank())
                .distinct()
                .count();
        if (driverCount > 1) {
            return bestLapDriverSeriesChart(points);
        }
        // Points without a track are ignored for this check, so a list with track A and null
        // tracks still counts as a single track.
        boolean singleTrack = points.stream().map(BestLapPoint::track).filter(Objects::nonNull).distinct().count() <= 1;
        if (singleTrack || !neutral(trackFilter.getValue()).isBlank()) {
            // Points keep the order the service delivered here, unlike the multi-track chart,
            // which sorts by parsed timestamp first.
            return lineChart(i18n.text("statistics.lapTime"), points.stream()
                    .map(point -> new ChartPoint(point.timestamp(), point.lapTimeMs()))
                    .toList(), "320px");
        }
        return bestLapMultiSeriesChart(points);
    }

    /**
     * Returns a hint instead of a chart when no checkbox is ticked, so the host never shows an
     * empty chart.
     */
    private Component buildDriverProgressPanel(List<BestLapPoint> points, List<DriverSummary> drivers, Set<String> selectedKeys) {
        List<DriverSummary> selectedDrivers = selectedDrivers(drivers, selectedKeys);
        Div panel = new Div();
        panel.addClassName("statistics-chart-stack");

        if (selectedDrivers.isEmpty()) {
            panel.add(missing(i18n.text("statistics.selectAtLeastOneDriver")));
            return panel;
        }

        panel.add(driverProgressChart(points, selectedDrivers));
        return panel;
    }

    private Component buildDriverRadarPanel(List<DriverSummary> drivers, Set<String> selectedKeys) {
        List<DriverSummary> selectedDrivers = selectedDrivers(drivers, selectedKeys);
        Div panel = new Div();
        panel.addClassName("statistics-chart-stack");

        if (selectedDrivers.isEmpty()) {
            panel.add(missing(i18n.text("statistics.selectAtLeastOneDriver")));
            return panel;
        }

        panel.add(driverRadarChart(drivers, selectedDrivers));
        panel.add(driverSelectionSummary(selectedDrivers));
        return panel;
    }

    private Component buildDriverScatterPanel(List<DriverSummary> drivers, Set<String> selectedKeys) {
        Div panel = new Div();
        panel.addClassName("statistics-chart-stack");

        if (drivers.isEmpty()) {
            panel.add(missing(i18n.text("statistics.noDriverData")));
            return panel;
        }

        panel.add(driverScatterChart(drivers, selectedKeys));
        panel.add(driverSelectionSummary(selectedDrivers(drivers, selectedKeys)));
        return panel;
    }

    /**
     * Draws one line per selected driver on a shared time axis. Points are limited to the selected
     * names and sorted by parsed timestamp. The x-axis holds the distinct timestamps in that
     * order. Each series has one slot per label, holding that driver's fastest lap at that time or
     * null. Example: labels t1 and t2 and a driver with 95000 at t2 give [null, 95000].
     */
    private Component driverProgressChart(List<BestLapPoint> points, List<DriverSummary> selectedDrivers) {
        List<BestLapPoint> filtered = points.stream()
                .filter(point -> selectedDrivers.stream().anyMatch(driver -> driver.driverName().equals(point.driverName())))
                .sorted(Comparator.comparing(point -> parseTimestamp(point.timestamp())))
                .toList();
        if (filtered.isEmpty()) {
            return missing(i18n.text("statistics.noProgressionData"));
        }

        // Deduplicated on the raw text, so points whose timestamp text is identical share one x
        // slot.
        List<String> labels = filtered.stream()
                .map(BestLapPoint::timestamp)
                .distinct()
                .toList();
        ObjectNode options = baseOption();
        options.putObject("tooltip")
                .put("trigger", "axis")
                .put("formatter", "__acevo_tooltip_ms__");
        options.putObject("legend").put("top", 0);
        // Inside zoom lets the user zoom and pan with the mouse inside the plot, and the slider
        // sits at the bottom; the grid's bottom margin of 50 leaves room for the slider.
        ArrayNode dataZoom = JSON.arrayNode();
        dataZoom.addObject().put("type", "inside");
        dataZoom.addObject().put("type", "slider").put("bottom", 0);
        options.set("dataZoom", dataZoom);
        options.putObject("grid").put("left", 70).put("right", 20).put("top", 40).put("bottom", 50);
        options.putObject("xAxis").put("type", "category").set("data", toTextArray(labels));
        options.putObject("yAxis").put("type", "value").putObject("axisLabel").put("formatter", "__acevo_ms_axis__");

        ArrayNode series = JSON.arrayNode();
        for (int index = 0; index < selectedDrivers.size(); index++) {
            DriverSummary driver = selectedDrivers.get(index);
            // Several points of one driver at the same timestamp collapse to the smaller lap time,
            // because merge uses Math::min.
            Map<String, Integer> valuesByTimestamp = new LinkedHashMap<>();
            filtered.stream()
                    .filter(point -> driver.driverName().equals(point.driverName()))
                    .forEach(point -> valuesByTimestamp.merge(point.timestamp(), point.lapTimeMs(), Math::min));
            ArrayNode values = JSON.arrayNode();
            for (String label : labels) {
                Integer value = valuesByTimestamp.get(label);
                // Zero or negative lap times become null. With connectNulls false the line shows a
                // gap at that slot instead of bridging it.
                if (value != null && value > 0) {
                    values.add(value);
                } else {
                    values.addNull();
                }
            }
            ObjectNode seriesNode = JSON.objectNode();
            seriesNode.put("name", driver.driverName());
            seriesNode.put("type", "line");
            seriesNode.put("smooth", false);
            seriesNode.put("connectNulls", false);
            seriesNode.put("showSymbol", true);
            seriesNode.put("symbolSize", 8);
            seriesNode.putObject("lineStyle").put("width", 3);
            // The colour follows the position in the lap-time-sorted selection, so a driver's
            // colour can change when a faster driver is ticked.
            seriesNode.putObject("itemStyle").put("color", chartColor(index));
            seriesNode.putObject("areaStyle").put("opacity", 0.06);
            seriesNode.set("data", values);
            series.add(seriesNode);
        }
        options.set("series", series);
        return chart("320px", options);
    }

    private Component driverRadarChart(List<DriverSummary> allDrivers, List<DriverSummary> selectedDrivers) {
        ObjectNode options = baseOption();
        options.putObject("tooltip").put("trigger", "item");
        options.putObject("legend").put("top", 0);
        ObjectNode radar = options.putObject("radar");
        radar.put("radius", "62%");
        radar.putObject("axisName").put("color", "var(--text-muted)");
        ArrayNode indicators = JSON.arrayNode();
        indicators.addObject().put("name", "Pace").put("max", 100);
        indicators.addObject().put("name", i18n.text("statistics.consistency")).put("max", 100);
        indicators.addObject().put("name", "Laps").put("max", 100);
        indicators.addObject().put("name", "Sessions").put("max", 100);
        indicators.addObject().put("name", i18n.text("common.tracks")).put("max", 100);
        radar.set("indicator", indicators);

        ArrayNode seriesData = JSON.arrayNode();
        int globalBestMin = allDrivers.stream().mapToInt(DriverSummary::bestLapMs).filter(value -> value > 0).min().orElse(0);
        int globalBestMax = allDrivers.stream().mapToInt(DriverSummary::bestLapMs).filter(value -> value > 0).max().orElse(0);
        int globalGapMin = allDrivers.stream().mapToInt(DriverSummary::consistencyGapMs).filter(value -> value >= 0).min().orElse(0);
        int globalGapMax = allDrivers.stream().mapToInt(DriverSummary::consistencyGapMs).filter(value -> value >= 0).max().orElse(0);
        int globalLapMax = allDrivers.stream().mapToInt(DriverSummary::lapCount).max().orElse(1);
        int globalSessionMax = allDrivers.stream().mapToInt(DriverSummary::sessionCount).max().orElse(1);
        int globalTrackMax = allDrivers.stream().mapToInt(DriverSummary::trackCount).max().orElse(1);

        for (int index = 0; index < selectedDrivers.size(); index++) {
            DriverSummary driver = selectedDrivers.get(index);
            ArrayNode values = JSON.arrayNode();
            values.add(normalizeLowerBetter(driver.bestLapMs(), globalBestMin, globalBestMax));
            values.add(normalizeLowerBetter(driver.consistencyGapMs(), globalGapMin, globalGapMax));
            values.add(normalizeHigherBetter(driver.lapCount(), 0, globalLapMax));
            values.add(normalizeHigherBetter(driver.sessionCount(), 0, globalSessionMax));
            values.add(normalizeHigherBetter(driver.trackCount(), 0, globalTrackMax));

            ObjectNode row = JSON.objectNode();
            row.put("name", driver.driverName());
            row.set("value", values);
            row.putObject("lineStyle").put("width", 2).put("color", chartColor(index));
            row.putObject("itemStyle").put("color", chartColor(index));
            row.putObject("areaStyle").put("opacity", 0.08);
            seriesData.add(row);
        }
        options.set("series", JSON.arrayNode().addObject()
                .put("type", "radar")
                .set("data", seriesData));
        return chart("360px", options);
    }

    private Component driverScatterChart(List<DriverSummary> drivers, Set<String> selectedKeys) {
        ObjectNode options = baseOption();
        options.putObject("tooltip")
                .put("trigger", "item")
                .put("formatter", "__acevo_tooltip_driver_scatter__");
        options.putObject("grid").put("left", 70).put("right", 20).put("top", 30).put("bottom", 50);
        options.putObject("xAxis").put("type", "value").put("name", i18n.text("common.laps")).put("nameLocation", "middle").put("nameGap", 28);
        options.putObject("yAxis").put("type", "value").put("name", "Best Lap").put("nameLocation", "middle").put("nameGap", 50)
                .putObject("axisLabel").put("formatter", "__acevo_ms_axis__");

        ArrayNode data = JSON.arrayNode();
        List<DriverSummary> ordered = drivers.stream()
                .sorted(Comparator.comparingInt(DriverSummary::bestLapMs)
                        .thenComparing(DriverSummary::driverName, String.CASE_INSENSITIVE_ORDER))
                .toList();
        for (int index = 0; index < ordered.size(); index++) {
            DriverSummary driver = ordered.get(index);
            ObjectNode point = JSON.objectNode();
            point.put("name", driver.driverName());
            point.set("value", JSON.arrayNode()
                    .add(driver.lapCount())
                    .add(driver.bestLapMs())
                    .add(Math.max(12, Math.min(42, 12 + (driver.sessionCount() * 2)))));
            point.put("symbolSize", Math.max(12, Math.min(42, 12 + (driver.sessionCount() * 2))));
            point.put("sessions", driver.sessionCount());
            point.put("tracks", driver.trackCount());
            point.put("improvement", driver.improvementText());
            point.put("bestLap", driver.bestLap());
            point.putObject("itemStyle").put("color", selectedKeys.contains(driver.driverName()) ? chartColor(index) : "rgba(148, 163, 184, 0.38)");
            point.putObject("label")
                    .put("show", selectedKeys.contains(driver.driverName()))
                    .put("position", "top")
                    .put("color", "var(--text-main)")
                    .put("formatter", driver.driverName());
            data.add(point);
        }
        options.set("series", JSON.arrayNode().addObject().put("type", "scatter").set("data", data));
        return chart("340px", options);
    }

    /**
     * Returns null when there are no usable laps, so the card shows only its body. Candles are
     * preferred. If none can be built, every lap is drawn as a plain line labelled by its lap
     * index.
     */
    private Component consistencyChart(ConsistencyData data) {
        if (!data.available() || data.laps().isEmpty()) {
            return null;
        }

        List<CandleValue> candles = consistencyCandles(data.laps());
        if (candles.isEmpty()) {
            return lineChart("Consistency", data.laps().stream()
                    .map(point -> new ChartPoint(String.valueOf(point.index()), point.lapTimeMs()))
                    .toList(), "320px");
        }

        ObjectNode options = baseOption();
        options.putObject("tooltip")
                .put("trigger", "axis")
                .put("formatter", "__acevo_tooltip_candlestick_ms__");
        ArrayNode dataZoom = JSON.arrayNode();
        dataZoom.addObject().put("type", "inside");
        dataZoom.addObject().put("type", "slider").put("bottom", 0);
        options.set("dataZoom", dataZoom);
        options.putObject("grid").put("left", 70).put("right", 20).put("top", 20).put("bottom", 50);
        options.putObject("xAxis")
                .put("type", "category")
                .set("data", toTextArray(candles.stream().map(CandleValue::label).toList()));
        options.putObject("yAxis").put("type", "value").putObject("axisLabel").put("formatter", "__acevo_ms_axis__");

        // Each candle is given as [q1, q3, min, max], which an ECharts candlestick reads as open,
        // close, lowest, highest. q3 is never below q1, so each box spans the middle half of the
        // lap times and the whiskers reach the extremes.
        ArrayNode values = JSON.arrayNode();
        candles.forEach(candle -> values.add(JSON.arrayNode()
                .add(candle.q1())
                .add(candle.q3())
                .add(candle.min())
                .add(candle.max())));

        ObjectNode seriesNode = JSON.objectNode();
        seriesNode.put("name", i18n.text("statistics.lapTimeConsistency"));
        seriesNode.put("type", "candlestick");
        seriesNode.put("barWidth", "52%");
        seriesNode.set("data", values);
        ObjectNode itemStyle = seriesNode.putObject("itemStyle");
        itemStyle.put("color", "#e94560");
        itemStyle.put("color0", "#2ecc71");
        itemStyle.put("borderColor", "#e94560");
        itemStyle.put("borderColor0", "#2ecc71");
        options.set("series", JSON.arrayNode().add(seriesNode));
        return chart("320px", options);
    }

    /**
     * Groups laps by their timestamp text. When more than one group exists, each group becomes a
     * candle, in first-seen order. A single group is instead cut into consecutive chunks. Groups
     * or chunks with fewer than two positive laps yield no candle.
     */
    private List<CandleValue> consistencyCandles(List<LapPoint> laps) {
        Map<String, List<Integer>> bySession = laps.stream()
                .collect(Collectors.groupingBy(LapPoint::timestamp, LinkedHashMap::new,
                        Collectors.mapping(LapPoint::lapTimeMs, Collectors.toList())));
        if (bySession.size() > 1) {
            return bySession.entrySet().stream()
                    .map(entry -> candle(entry.getKey(), entry.getValue()))
                    .filter(Objects::nonNull)
                    .toList();
        }

        // A single session is split into consecutive lap ranges instead
        List<CandleValue> chunks = new ArrayList<>();
        // Chunks hold about one eighth of the laps, clamped to 5..20. 40 laps give ceil(5.0)=5, so
        // eight candles. 100 laps give ceil(12.5)=13: seven chunks of 13 and one of 9. 300 laps
        // hit the cap of 20, giving fifteen candles. 12 laps give 5: chunks of 5, 5 and 2.
        int chunkSize = Math.max(5, Math.min(20, (int) Math.ceil(laps.size() / 8.0)));
        for (int start = 0; start < laps.size(); start += chunkSize) {
            int end = Math.min(laps.size(), start + chunkSize);
            List<Integer> values = laps.subList(start, end).stream()
                    .map(LapPoint::lapTimeMs)
                    .toList();
            // The label is R followed by the first and last LapPoint index in the chunk, for
            // example R1-5. It uses the laps' own index values, not list positions.
            CandleValue candle = candle("R" + laps.get(start).index() + "-" + laps.get(end - 1).index(), values);
            if (candle != null) {
                chunks.add(candle);
            }
        }
        return chunks;
    }

    /**
     * Non-positive lap times are discarded before sorting. Fewer than two remaining values returns
     * null, which both callers filter out.
     */
    private CandleValue candle(String label, List<Integer> values) {
        List<Integer> sorted = values.stream().filter(value -> value > 0).sorted().toList();
        if (sorted.size() < 2) {
            return null;
        }
        return new CandleValue(
                label,
                percentile(sorted, 25),
                percentile(sorted, 75),
                sorted.getFirst(),
                sorted.getLast()
        );
    }

    /**
     * Nearest-rank percentile: the index is round(p/100 × (n−1)), clamped to the list. With 7
     * values, 25% gives round(1.5)=2, the third value, and 75% gives round(4.5)=5, the sixth
     * value. With 2 values, 25% picks index 0 and 75% index 1.
     */
    private int percentile(List<Integer> sorted, int percentile) {
        int index = Math.min(sorted.size() - 1, Math.max(0, (int) Math.round((percentile / 100.0) * (sorted.size() - 1))));
        return sorted.get(index);
    }

    /**
     * One bar per activity row in the given order, labelled by date and sized by lap count. The
     * localized detail text carries the session, driver and car counts for the tooltip.
     * horizontalBarChart keeps only the first 12 rows.
     */
    private Component activityChart(List<ActivityRow> rows) {
        return horizontalBarChart(i18n.text("common.laps"), rows.stream()
                .map(row -> new BarValue(row.date().toString(), row.lapCount(), i18n.text("statistics.activityTooltip", row.sessionCount(), row.driverCount(), row.carCount())))
                .toList(), "320px", false, false);
    }

    private Component activityCalendarChart(List<ActivityRow> rows) {
        if (rows.isEmpty()) {
            return missing(i18n.text("statistics.noActivityData"));
        }
        List<ActivityRow> sorted = rows.stream()
                .sorted(Comparator.comparing(ActivityRow::date))
                .toList();

        ObjectNode options = baseOption();
        options.putObject("tooltip")
                .put("trigger", "item")
                .put("formatter", "__acevo_tooltip_calendar_activity__");
        ObjectNode visualMap = options.putObject("visualMap");
        visualMap.put("min", 0);
        visualMap.put("max", sorted.stream().mapToInt(ActivityRow::lapCount).max().orElse(1));
        visualMap.put("orient", "horizontal");
        visualMap.put("left", "center");
        visualMap.put("bottom", 0);
        ArrayNode inRange = JSON.arrayNode();
        inRange.add("#1f2937");
        inRange.add("#2dd4bf");
        inRange.add("#f97316");
        visualMap.set("inRange", JSON.objectNode().set("color", inRange));

        ObjectNode calendar = options.putObject("calendar");
        calendar.put("top", 30);
        calendar.put("left", 24);
        calendar.put("right", 24);
        calendar.put("cellSize", "auto");
        calendar.put("range", sorted.getFirst().date() + "/" + sorted.getLast().date());

        ArrayNode data = JSON.arrayNode();
        for (ActivityRow row : sorted) {
            data.add(JSON.arrayNode()
                    .add(row.date().toString())
                    .add(row.lapCount())
                    .add(row.sessionCount())
                    .add(row.driverCount())
                    .add(row.collisionCount()));
        }

        options.set("series", JSON.arrayNode().addObject()
                .put("type", "heatmap")
                .put("coordinateSystem", "calendar")
                .set("data", data));
        return chart("280px", options);
    }

    /**
     * Keeps only days with at least one collision or one session. Collision counts become bars and
     * session counts a smoothed line, both on the same value axis.
     */
    private Component incidentChart(List<ActivityRow> rows) {
        List<ActivityRow> filtered = rows.stream()
                .filter(row -> row.collisionCount() > 0 || row.sessionCount() > 0)
                .toList();
        if (filtered.isEmpty()) {
            return missing(i18n.text("statistics.noIncidentData"));
        }
        ObjectNode options = baseOption();
        options.putObject("tooltip").put("trigger", "axis");
        options.putObject("legend").put("top", 0);
        options.putObject("grid").put("left", 60).put("right", 20).put("top", 40).put("bottom", 40);
        options.putObject("xAxis").put("type", "category").set("data", toTextArray(filtered.stream().map(row -> row.date().toString()).toList()));
        options.putObject("yAxis").put("type", "value");

        ArrayNode collisions = JSON.arrayNode();
        ArrayNode sessions = JSON.arrayNode();
        filtered.forEach(row -> {
            collisions.add(row.collisionCount());
            sessions.add(row.sessionCount());
        });

        ArrayNode series = JSON.arrayNode();
        series.addObject().put("name", "Incidents").put("type", "bar").set("data", collisions);
        series.addObject().put("name", "Sessions").put("type", "line").put("smooth", true).set("data", sessions);
        options.set("series", series);
        return chart("320px", options);
    }

    /**
     * Counts results per display session type in first-seen order, with blank types grouped under
     * "-". sessionText normalizes case first, so "RACE" and "race" fall into one "Race" slice. The
     * map is empty only when there are no results.
     */
    private Component sessionMixChart(List<ResultOverview> results) {
        Map<String, Long> counts = results.stream()
                .collect(Collectors.groupingBy(result -> value(sessionText(result)).isBlank() ? "-" : sessionText(result),
                        LinkedHashMap::new,
                        Collectors.counting()));
        if (counts.isEmpty()) {
            return missing(i18n.text("statistics.noSessionData"));
        }

        ObjectNode options = baseOption();
        options.putObject("tooltip").put("trigger", "item");
        options.putObject("legend").put("bottom", 0);
        ArrayNode data = JSON.arrayNode();
        counts.forEach((label, count) -> data.addObject()
                .put("name", label)
                .put("value", count));
        options.set("series", JSON.arrayNode().addObject()
                .put("type", "pie")
                .put("radius", "62%")
                .put("name", "Sessions")
                .set("data", data));
        return chart("260px", options);
    }

    /**
     * Counts each car name once per result that lists it, then keeps the eight most frequent. Ties
     * are broken alphabetically, ignoring case. Cars after the eighth do not appear in the pie at
     * all.
     */
    private Component vehicleMixChart(List<ResultOverview> results) {
        Map<String, Long> counts = results.stream()
                .flatMap(result -> result.carNames().stream())
                .filter(Objects::nonNull)
                .map(String::trim)
                .filter(value -> !value.isBlank())
                .collect(Collectors.groupingBy(value -> value,
                        LinkedHashMap::new,
                        Collectors.counting()));
        if (counts.isEmpty()) {
            return missing(i18n.text("statistics.noVehicleData"));
        }

        List<Map.Entry<String, Long>> topCars = counts.entrySet().stream()
                .sorted(Map.Entry.<String, Long>comparingByValue().reversed()
                        .thenComparing(Map.Entry::getKey, String.CASE_INSENSITIVE_ORDER))
                .limit(8)
                .toList();

        ObjectNode options = baseOption();
        options.putObject("tooltip").put("trigger", "item");
        options.putObject("legend").put("bottom", 0);
        ArrayNode data = JSON.arrayNode();
        topCars.forEach(entry -> data.addObject()
                .put("name", entry.getKey())
                .put("value", entry.getValue()));
        options.set("series", JSON.arrayNode().addObject()
                .put("type", "pie")
                .put("radius", "52%")
                .put("name", i18n.text("common.cars"))
                .set("data", data));
        return chart("260px", options);
    }

    /**
     * Counts non-null performance indicator values across all results. The TreeMap orders
     * categories numerically, so 400 comes before 500 whatever the input order.
     */
    private Component performanceDistributionChart(List<ResultOverview> results) {
        Map<Integer, Long> counts = results.stream()
                .flatMap(result -> result.performanceIndicators().stream())
                .filter(Objects::nonNull)
                .collect(Collectors.groupingBy(indicator -> indicator, TreeMap::new, Collectors.counting()));
        if (counts.isEmpty()) {
            return missing(i18n.text("statistics.noPiData"));
        }
        ObjectNode options = baseOption();
        options.putObject("tooltip").put("trigger", "axis");
        options.putObject("grid").put("left", 60).put("right", 20).put("top", 20).put("bottom", 40);
        options.putObject("xAxis").put("type", "category").set("data", toTextArray(counts.keySet().stream().map(String::valueOf).toList()));
        options.putObject("yAxis").put("type", "value");
        ArrayNode values = JSON.arrayNode();
        counts.values().forEach(values::add);
        options.set("series", JSON.arrayNode().addObject().put("name", "PI").put("type", "bar").set("data", values));
        return chart("320px", options);
    }

    /**
     * Bar per track sized by lap count, with the best-lap text as tooltip detail; values are plain
     * lap counts, not milliseconds.
     */
    private Component trackChart(List<AceStatisticsService.AggregateTrackRow> rows) {
        return horizontalBarChart(i18n.text("common.laps"), rows.stream()
                .map(row -> new BarValue(row.track(), row.lapCount(), row.bestLap()))
                .toList(), "340px", false, false);
    }

    /**
     * The label joins car name and track, as in "Car A | Track B", so the same car on two tracks
     * appears as two bars.
     */
    private Component carChart(List<AceStatisticsService.AggregateCarRow> rows) {
        return horizontalBarChart(i18n.text("common.laps"), rows.stream()
                .map(row -> new BarValue(row.carName() + " | " + row.track(), row.lapCount(), row.bestLap()))
                .toList(), "340px", false, false);
    }

    /**
     * Drops rows without a positive best lap and takes the first ten in the order the service
     * delivered; no re-sorting happens here. The inverse y-axis puts the first row at the top.
     */
    private Component leaderboardChart(List<AceStatisticsService.AggregateDriverRow> rows) {
        List<AceStatisticsService.AggregateDriverRow> filtered = rows.stream()
                .filter(row -> row.bestLapMs() > 0)
                .limit(10)
                .toList();
        if (filtered.isEmpty()) {
            return missing(i18n.text("statistics.noLeaderboardData"));
        }
        ObjectNode options = baseOption();
        options.putObject("tooltip")
                .put("trigger", "axis")
                .put("formatter", "__acevo_tooltip_ms__");
        options.putObject("grid").put("left", 12).put("right", 20).put("top", 20).put("bottom", 20).put("containLabel", true);
        options.putObject("xAxis").put("type", "value").putObject("axisLabel").put("formatter", "__acevo_ms_axis__");
        ArrayNode categories = JSON.arrayNode();
        ArrayNode data = JSON.arrayNode();
        filtered.forEach(row -> {
            categories.add(row.driverName() + " | " + row.carName());
            data.add(row.bestLapMs());
        });
        // Long labels are cut at 230 px instead of wrapping; containLabel on the grid keeps the
        // label column inside the chart.
        options.putObject("yAxis").put("type", "category").put("inverse", true)
                .putObject("axisLabel")
                .put("width", 230)
                .put("overflow", "truncate");
        ((ObjectNode) options.get("yAxis")).set("data", categories);
        options.set("series", JSON.arrayNode().addObject().put("type", "bar").put("name", "Best Lap").set("data", data));
        return chart("360px", options);
    }

    /**
     * Shows up to twelve drivers with a positive best lap, fastest first, ties by name. Bars are
     * best laps and the line is the weighted average from DriverSummaryBuilder, which stays 0 when
     * no aggregate row had a parsable average.
     */
    private Component driverBenchmarkChart(List<DriverSummary> drivers) {
        List<DriverSummary> filtered = drivers.stream()
                .filter(driver -> driver.bestLapMs() > 0)
                .sorted(Comparator.comparingInt(DriverSummary::bestLapMs)
                        .thenComparing(DriverSummary::driverName, String.CASE_INSENSITIVE_ORDER))
                .limit(12)
                .toList();
        if (filtered.isEmpty()) {
            return missing(i18n.text("statistics.noBenchmarkData"));
        }

        ObjectNode options = baseOption();
        options.putObject("tooltip")
                .put("trigger", "item")
                .put("formatter", "__acevo_tooltip_driver_benchmark__");
        options.putObject("legend").put("top", 0);
        options.putObject("grid").put("left", 70).put("right", 20).put("top", 36).put("bottom", 50);
        options.putObject("xAxis")
                .put("type", "category")
                .set("data", toTextArray(filtered.stream().map(DriverSummary::driverName).toList()));
        options.putObject("yAxis").put("type", "value").putObject("axisLabel").put("formatter", "__acevo_ms_axis__");

        ArrayNode best = JSON.arrayNode();
        ArrayNode average = JSON.arrayNode();
        for (DriverSummary driver : filtered) {
            best.addObject()
                    .put("value", driver.bestLapMs())
                    .put("driver", driver.driverName())
                    .put("label", driver.bestLap());
            average.addObject()
                    .put("value", driver.averageLapMs())
                    .put("driver", driver.driverName())
                    .put("label", driver.averageLap());
        }

        ArrayNode series = JSON.arrayNode();
        series.addObject().put("name", "Best").put("type", "bar").set("data", best);
        series.addObject().put("name", "Durchschnitt").put("type", "line").put("smooth", true).set("data", average);
        options.set("series", series);
        return chart("340px", options);
    }

    /**
     * Gives each point its own x slot in parsed-time order, without deduplication. Each track
     * series holds a value only at its own slots and null elsewhere, so with connectNulls false a
     * track's points join into a line only where they fall in adjacent slots.
     */
    private Component bestLapMultiSeriesChart(List<BestLapPoint> points) {
        List<BestLapPoint> sorted = points.stream().sorted(Comparator.comparing(point -> parseTimestamp(point.timestamp()))).toList();
        List<String> labels = sorted.stream().map(BestLapPoint::timestamp).toList();
        // Tracks become series in natural name order; points with a null track get no series.
        List<String> tracks = sorted.stream().map(BestLapPoint::track).filter(Objects::nonNull).distinct().sorted().toList();
        ObjectNode options = baseOption();
        options.putObject("tooltip")
                .put("trigger", "axis")
                .put("formatter", "__acevo_tooltip_ms__");
        options.putObject("legend").put("top", 0);
        ArrayNode dataZoom = JSON.arrayNode();
        dataZoom.addObject().put("type", "inside");
        dataZoom.addObject().put("type", "slider").put("bottom", 0);
        options.set("dataZoom", dataZoom);
        options.putObject("xAxis").put("type", "category").set("data", toTextArray(labels));
        options.putObject("yAxis").put("type", "value").putObject("axisLabel").put("formatter", "__acevo_ms_axis__");
        options.putObject("grid").put("left", 70).put("right", 20).put("top", 40).put("bottom", 50);
        ArrayNode series = JSON.arrayNode();
        for (String track : tracks) {
            ArrayNode values = JSON.arrayNode();
            for (BestLapPoint point : sorted) {
                if (Objects.equals(track, point.track())) {
                    values.add(point.lapTimeMs());
                } else {
                    values.addNull();
                }
            }
            series.addObject().put("name", track).put("type", "line").put("connectNulls", false).put("showSymbol", true).set("data", values);
        }
        options.set("series", series);
        return chart("360px", options);
    }

    private Component bestLapDriverSeriesChart(List<BestLapPoint> points) {
        List<BestLapPoint> sorted = points.stream().sorted(Comparator.comparing(point -> parseTimestamp(point.timestamp()))).toList();
        List<String> labels = sorted.stream().map(BestLapPoint::timestamp).distinct().toList();
        List<String> drivers = sorted.stream()
                .map(BestLapPoint::driverName)
                .filter(Objects::nonNull)
                .distinct()
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
        ObjectNode options = baseOption();
        options.putObject("tooltip").put("trigger", "axis").put("formatter", "__acevo_tooltip_ms__");
        options.putObject("legend").put("top", 0);
        ArrayNode dataZoom = JSON.arrayNode();
        dataZoom.addObject().put("type", "inside");
        dataZoom.addObject().put("type", "slider").put("bottom", 0);
        options.set("dataZoom", dataZoom);
        options.putObject("xAxis").put("type", "category").set("data", toTextArray(labels));
        options.putObject("yAxis").put("type", "value").putObject("axisLabel").put("formatter", "__acevo_ms_axis__");
        options.putObject("grid").put("left", 70).put("right", 20).put("top", 40).put("bottom", 50);

        ArrayNode series = JSON.arrayNode();
        for (int index = 0; index < drivers.size(); index++) {
            String driver = drivers.get(index);
            Map<String, Integer> valuesByTimestamp = new LinkedHashMap<>();
            sorted.stream()
                    .filter(point -> Objects.equals(driver, point.driverName()))
                    .forEach(point -> valuesByTimestamp.merge(point.timestamp(), point.lapTimeMs(), Math::min));
            ArrayNode values = JSON.arrayNode();
            for (String label : labels) {
                Integer value = valuesByTimestamp.get(label);
                if (value != null && value > 0) {
                    values.add(value);
                } else {
                    values.addNull();
                }
            }
            ObjectNode seriesNode = JSON.objectNode();
            seriesNode.put("name", driver);
            seriesNode.put("type", "line");
            seriesNode.put("connectNulls", false);
            seriesNode.put("showSymbol", true);
            seriesNode.putObject("itemStyle").put("color", chartColor(index));
            seriesNode.set("data", values);
            series.add(seriesNode);
        }
        options.set("series", series);
        return chart("360px", options);
    }

    /**
     * Shared single-series line chart with zoom controls; an empty point list gives the localized
     * no-data text instead of an empty chart.
     */
    private Component lineChart(String seriesName, List<ChartPoint> points, String height) {
        if (points.isEmpty()) {
            return missing(i18n.text("trackList.noData"));
        }
        ObjectNode options = baseOption();
        options.putObject("tooltip")
                .put("trigger", "axis")
                .put("formatter", "__acevo_tooltip_ms__");
        ArrayNode dataZoom = JSON.arrayNode();
        dataZoom.addObject().put("type", "inside");
        dataZoom.addObject().put("type", "slider").put("bottom", 0);
        options.set("dataZoom", dataZoom);
        options.putObject("grid").put("left", 70).put("right", 20).put("top", 20).put("bottom", 50);
        options.putObject("xAxis").put("type", "category").set("data", toTextArray(points.stream().map(ChartPoint::label).toList()));
        options.putObject("yAxis").put("type", "value").putObject("axisLabel").put("formatter", "__acevo_ms_axis__");
        ArrayNode values = JSON.arrayNode();
        points.forEach(point -> values.add(point.value()));
        ObjectNode seriesNode = JSON.objectNode();
        seriesNode.put("name", seriesName);
        seriesNode.put("type", "line");
        seriesNode.put("smooth", false);
        seriesNode.put("showSymbol", true);
        seriesNode.putObject("areaStyle").put("opacity", 0.08);
        seriesNode.set("data", values);
        options.set("series", JSON.arrayNode().add(seriesNode));
        return chart(height, options);
    }

    /**
     * Takes the first 12 rows as given. Each value is an object that also carries the detail text
     * for the tooltip. The y-axis is inverted when sortAscending is false, which every caller here
     * passes, so the first row appears at the top. valueAsMillis switches both the tooltip and
     * axis formatters.
     */
    private Component horizontalBarChart(String seriesName, List<BarValue> rows, String height, boolean sortAscending, boolean valueAsMillis) {
        List<BarValue> limited = rows.stream().limit(12).toList();
        if (limited.isEmpty()) {
            return missing(i18n.text("trackList.noData"));
        }
        ObjectNode options = baseOption();
        options.putObject("tooltip")
                .put("trigger", "item")
                .put("formatter", valueAsMillis ? "__acevo_tooltip_ms__" : "__acevo_tooltip_bar__");
        options.putObject("grid").put("left", 12).put("right", 20).put("top", 20).put("bottom", 20).put("containLabel", true);
        ObjectNode xAxis = options.putObject("xAxis").put("type", "value");
        if (valueAsMillis) {
            xAxis.putObject("axisLabel").put("formatter", "__acevo_ms_axis__");
        }
        ArrayNode categories = JSON.arrayNode();
        ArrayNode values = JSON.arrayNode();
        limited.forEach(row -> {
            categories.add(row.label());
            values.addObject()
                    .put("value", row.value())
                    .put("detail", row.detail());
        });
        options.putObject("yAxis").put("type", "category").put("inverse", !sortAscending)
                .putObject("axisLabel")
                .put("width", 230)
                .put("overflow", "truncate");
        ((ObjectNode) options.get("yAxis")).set("data", categories);
        options.set("series", JSON.arrayNode().addObject()
                .put("name", seriesName)
                .put("type", "bar")
                .set("data", values));
        return chart(height, options);
    }

    /**
     * Wraps finished options in an EChartsComponent with a fixed CSS height such as "320px"; every
     * chart in this view goes through here.
     */
    private Component chart(String height, ObjectNode options) {
        EChartsComponent chart = new EChartsComponent(height);
        chart.setOptions(options);
        return chart;
    }

    /**
     * Common starting point for every chart: a 250 ms update animation and a toolbox with restore
     * and save-as-image buttons at the right.
     */
    private ObjectNode baseOption() {
        ObjectNode options = JSON.objectNode();
        options.put("animationDurationUpdate", 250);
        ObjectNode toolbox = options.putObject("toolbox");
        toolbox.put("right", 8);
        ObjectNode feature = JSON.objectNode();
        feature.set("restore", JSON.objectNode());
        feature.set("saveAsImage", JSON.objectNode());
        toolbox.set("feature", feature);
        return options;
    }

    private ArrayNode toTextArray(List<String> values) {
        ArrayNode array = JSON.arrayNode();
        values.forEach(array::add);
        return array;
    }

    /**
     * All values are text prepared by the service; infoBlock turns blank values into "-". The lap
     * count is the number of lap points received.
     */
    private Component consistencySummary(ConsistencyData data) {
        Div summary = new Div();
        summary.addClassName("results-detail-header");
        summary.addClassName("statistics-chart-summary");
        summary.add(
                infoBlock("Best", data.bestLap()),
                infoBlock("Durchschnitt", data.averageLap()),
                infoBlock("Median", data.medianLap()),
                infoBlock("Spread", data.spreadLap()),
                infoBlock("Abweichung", data.deviationLap()),
                infoBlock(i18n.text("common.laps"), String.valueOf(data.laps().size()))
        );
        return summary;
    }

    /**
     * Shows aggregate driver rows in the order the service delivered; driver, track and car
     * columns take twice the flex share of the others.
     */
    private Component buildDriverGrid(List<AceStatisticsService.AggregateDriverRow> rows) {
        Grid<AceStatisticsService.AggregateDriverRow> grid = new Grid<>(AceStatisticsService.AggregateDriverRow.class, false);
        grid.addClassName("results-detail-grid");
        grid.setHeight("320px");
        grid.addColumn(AceStatisticsService.AggregateDriverRow::driverName).setHeader(i18n.text("common.driver")).setAutoWidth(true).setFlexGrow(2);
        grid.addColumn(AceStatisticsService.AggregateDriverRow::track).setHeader(i18n.text("common.track")).setAutoWidth(true).setFlexGrow(2);
        grid.addColumn(AceStatisticsService.AggregateDriverRow::carName).setHeader(i18n.text("common.car")).setAutoWidth(true).setFlexGrow(2);
        grid.addColumn(AceStatisticsService.AggregateDriverRow::performanceClass).setHeader(i18n.text("serverProfile.performanceClass")).setAutoWidth(true);
        grid.addColumn(AceStatisticsService.AggregateDriverRow::bestLap).setHeader(i18n.text("dashboard.bestLap")).setAutoWidth(true);
        grid.addColumn(AceStatisticsService.AggregateDriverRow::averageLap).setHeader("Durchschnitt").setAutoWidth(true);
        grid.addColumn(AceStatisticsService.AggregateDriverRow::lapCount).setHeader(i18n.text("common.laps")).setAutoWidth(true);
        grid.addColumn(AceStatisticsService.AggregateDriverRow::sessionCount).setHeader("Sessions").setAutoWidth(true);
        grid.setItems(rows);
        return grid;
    }

    private Component buildTrackGrid(List<AceStatisticsService.AggregateTrackRow> rows) {
        Grid<AceStatisticsService.AggregateTrackRow> grid = new Grid<>(AceStatisticsService.AggregateTrackRow.class, false);
        grid.addClassName("results-detail-grid");
        grid.setHeight("260px");
        grid.addColumn(AceStatisticsService.AggregateTrackRow::track).setHeader(i18n.text("common.track")).setAutoWidth(true).setFlexGrow(3);
        grid.addColumn(AceStatisticsService.AggregateTrackRow::lapCount).setHeader(i18n.text("common.laps")).setAutoWidth(true);
        grid.addColumn(AceStatisticsService.AggregateTrackRow::bestLap).setHeader(i18n.text("dashboard.bestLap")).setAutoWidth(true);
        grid.addColumn(AceStatisticsService.AggregateTrackRow::averageLap).setHeader("Durchschnitt").setAutoWidth(true);
        grid.addColumn(AceStatisticsService.AggregateTrackRow::sessionCount).setHeader("Sessions").setAutoWidth(true);
        grid.setItems(rows);
        return grid;
    }

    private Component buildCarGrid(List<AceStatisticsService.AggregateCarRow> rows) {
        Grid<AceStatisticsService.AggregateCarRow> grid = new Grid<>(AceStatisticsService.AggregateCarRow.class, false);
        grid.addClassName("results-detail-grid");
        grid.setHeight("260px");
        grid.addColumn(AceStatisticsService.AggregateCarRow::carName).setHeader(i18n.text("common.car")).setAutoWidth(true).setFlexGrow(3);
        grid.addColumn(AceStatisticsService.AggregateCarRow::track).setHeader(i18n.text("common.track")).setAutoWidth(true).setFlexGrow(2);
        grid.addColumn(AceStatisticsService.AggregateCarRow::performanceClass).setHeader(i18n.text("serverProfile.performanceClass")).setAutoWidth(true);
        grid.addColumn(AceStatisticsService.AggregateCarRow::lapCount).setHeader(i18n.text("common.laps")).setAutoWidth(true);
        grid.addColumn(AceStatisticsService.AggregateCarRow::bestLap).setHeader(i18n.text("dashboard.bestLap")).setAutoWidth(true);
        grid.addColumn(AceStatisticsService.AggregateCarRow::averageLap).setHeader("Durchschnitt").setAutoWidth(true);
        grid.addColumn(AceStatisticsService.AggregateCarRow::sessionCount).setHeader("Sessions").setAutoWidth(true);
        // Sorts by lap count, highest first, then by best lap, lowest first, with non-positive
        // best laps treated as slowest. Example: two cars with 50 laps each and best laps 0 and
        // 90000 list the 90000 car first.
        grid.setItems(rows.stream()
                .sorted(Comparator.comparingInt(AceStatisticsService.AggregateCarRow::lapCount).reversed()
                        .thenComparingInt(row -> row.bestLapMs() <= 0 ? Integer.MAX_VALUE : row.bestLapMs()))
                .toList());
        return grid;
    }

    /**
     * One row per activity entry with its daily counters, shown in the order the service
     * delivered.
     */
    private Component buildActivityGrid(List<ActivityRow> rows) {
        Grid<ActivityRow> grid = new Grid<>(ActivityRow.class, false);
        grid.addClassName("results-detail-grid");
        grid.setHeight("220px");
        grid.addColumn(row -> row.date().toString()).setHeader("Datum").setAutoWidth(true);
        grid.addColumn(ActivityRow::lapCount).setHeader(i18n.text("common.laps")).setAutoWidth(true);
        grid.addColumn(ActivityRow::sessionCount).setHeader("Sessions").setAutoWidth(true);
        grid.addColumn(ActivityRow::driverCount).setHeader(i18n.text("common.drivers")).setAutoWidth(true);
        grid.addColumn(ActivityRow::carCount).setHeader(i18n.text("common.cars")).setAutoWidth(true);
        grid.addColumn(ActivityRow::trackCount).setHeader(i18n.text("common.track")).setAutoWidth(true);
        grid.addColumn(ActivityRow::collisionCount).setHeader(i18n.text("common.incidents")).setAutoWidth(true);
        grid.setItems(rows);
        return grid;
    }

    /**
     * Uses the same counting as performanceDistributionChart, so the table and the bars always
     * agree; counts are narrowed to int for the entries column.
     */
    private Component buildPerformanceGrid(List<ResultOverview> results) {
        Map<Integer, Long> counts = results.stream()
                .flatMap(result -> result.performanceIndicators().stream())
                .filter(Objects::nonNull)
                .collect(Collectors.groupingBy(indicator -> indicator, TreeMap::new, Collectors.counting()));
        Grid<PerformanceRow> grid = new Grid<>(PerformanceRow.class, false);
        grid.addClassName("results-detail-grid");
        grid.setHeight("220px");
        grid.addColumn(PerformanceRow::performanceIndicator).setHeader("PI").setAutoWidth(true);
        grid.addColumn(PerformanceRow::entries).setHeader("Eintraege").setAutoWidth(true);
        grid.setItems(counts.entrySet().stream()
                .map(entry -> new PerformanceRow(entry.getKey(), entry.getValue().intValue()))
                .toList());
        return grid;
    }

    /**
     * Finds the fastest positive lap and names the driver of the first point holding it. Without
     * any positive lap, fastestLap is 0, shown as "-", and the leader lookup matches points whose
     * lap time is 0. Driver and track counts here use names as given, without trimming.
     */
    private Component bestLapInsightSummary(List<BestLapPoint> points) {
        if (points.isEmpty()) {
            return null;
        }

        int fastestLap = points.stream()
                .mapToInt(BestLapPoint::lapTimeMs)
                .filter(value -> value > 0)
                .min()
                .orElse(0);
        String fastestDriver = points.stream()
                .filter(point -> point.lapTimeMs() == fastestLap)
                .map(BestLapPoint::driverName)
                .filter(Objects::nonNull)
                .findFirst()
                .orElse("-");
        long driverCount = points.stream().map(BestLapPoint::driverName).filter(Objects::nonNull).distinct().count();
        long trackCount = points.stream().map(BestLapPoint::track).filter(Objects::nonNull).distinct().count();

        Div summary = new Div();
        summary.addClassNames("results-detail-header", "statistics-chart-summary");
        summary.add(
                statisticPill(i18n.text("common.drivers"), String.valueOf(driverCount)),
                statisticPill(i18n.text("common.tracks"), String.valueOf(trackCount)),
                statisticPill(i18n.text("trackList.fastestLap"), formatMillis(fastestLap)),
                statisticPill("Leader", fastestDriver)
        );
        return summary;
    }

    private Component activitySummary(List<ActivityRow> rows) {
        if (rows.isEmpty()) {
            return null;
        }

        int totalLaps = rows.stream().mapToInt(ActivityRow::lapCount).sum();
        int totalSessions = rows.stream().mapToInt(ActivityRow::sessionCount).sum();
        int peakDayLaps = rows.stream().mapToInt(ActivityRow::lapCount).max().orElse(0);
        String peakDay = rows.stream()
                .filter(row -> row.lapCount() == peakDayLaps)
                .map(row -> row.date().toString())
                .findFirst()
                .orElse("-");

        Div summary = new Div();
        summary.addClassNames("results-detail-header", "statistics-chart-summary");
        summary.add(
                statisticPill("Laps", String.valueOf(totalLaps)),
                statisticPill("Sessions", String.valueOf(totalSessions)),
                statisticPill("Peak Day", peakDay),
                statisticPill("Peak Laps", String.valueOf(peakDayLaps))
        );
        return summary;
    }

    /**
     * Fastest is the lowest positive best lap and most active the highest lap count. On ties the
     * earlier driver in list order wins. The comparable count includes drivers without a timed
     * lap.
     */
    private Component driverBenchmarkSummary(List<DriverSummary> drivers) {
        if (drivers.isEmpty()) {
            return null;
        }

        DriverSummary fastest = drivers.stream()
                .filter(driver -> driver.bestLapMs() > 0)
                .min(Comparator.comparingInt(DriverSummary::bestLapMs))
                .orElse(null);
        DriverSummary mostActive = drivers.stream()
                .max(Comparator.comparingInt(DriverSummary::lapCount))
                .orElse(null);

        Div summary = new Div();
        summary.addClassNames("results-detail-header", "statistics-chart-summary");
        if (fastest != null) {
            summary.add(statisticPill("Fastest", fastest.driverName() + " | " + fastest.bestLap()));
        }
        if (mostActive != null) {
            summary.add(statisticPill(i18n.text("ranking.mostLaps"), mostActive.driverName() + " | " + mostActive.lapCount()));
        }
        summary.add(statisticPill(i18n.text("statistics.comparable"), String.valueOf(drivers.size())));
        return summary;
    }

    private Component driverSelectionSummary(List<DriverSummary> drivers) {
        Div wrap = new Div();
        wrap.addClassName("statistics-driver-summary-grid");
        if (drivers.isEmpty()) {
            wrap.add(statisticPill(i18n.text("ranking.selection"), i18n.text("statistics.noDrivers")));
            return wrap;
        }

        for (DriverSummary driver : drivers) {
            Div item = new Div();
            item.addClassName("statistics-driver-summary-item");
            item.add(
                    summaryLine(driver.driverName(), driver.bestLap()),
                    summaryLine("Delta", driver.improvementText()),
                    summaryLine("Laps", String.valueOf(driver.lapCount())),
                    summaryLine("Sessions", String.valueOf(driver.sessionCount())),
                    summaryLine(i18n.text("common.tracks"), String.valueOf(driver.trackCount()))
            );
            wrap.add(item);
        }
        return wrap;
    }

    private Component statisticPill(String label, String value) {
        Div pill = new Div();
        pill.addClassName("statistics-pill");
        pill.add(summaryLine(label, value));
        return pill;
    }

    /**
     * Label and value spans inside one line; a null or blank value is shown as "-" so the layout
     * never collapses.
     */
    private Component summaryLine(String label, String value) {
        Div line = new Div();
        line.addClassName("statistics-summary-line");
        Span labelSpan = new Span(label);
        labelSpan.addClassName("statistics-summary-label");
        Span valueSpan = new Span(value == null || value.isBlank() ? "-" : value);
        valueSpan.addClassName("statistics-summary-value");
        line.add(labelSpan, valueSpan);
        return line;
    }

    /**
     * Merges aggregate rows and best-lap points into one summary per trimmed driver name. Rows and
     * points with blank names are skipped. The result is ordered by best lap, lowest first. A
     * driver without any positive lap keeps bestLapMs 0 and therefore sorts ahead of all timed
     * drivers.
     */
    private List<DriverSummary> driverSummaries(StatisticsData data) {
        Map<String, DriverSummaryBuilder> summaries = new LinkedHashMap<>();
        for (AceStatisticsService.AggregateDriverRow row : data.drivers()) {
            String driverName = value(row.driverName());
            if (driverName.isBlank()) {
                continue;
            }
            DriverSummaryBuilder builder = summaries.computeIfAbsent(driverName, DriverSummaryBuilder::new);
            builder.addRow(row);
        }
        for (BestLapPoint point : data.bestLapEvolution()) {
            String driverName = value(point.driverName());
            if (driverName.isBlank()) {
                continue;
            }
            DriverSummaryBuilder builder = summaries.computeIfAbsent(driverName, DriverSummaryBuilder::new);
            builder.addPoint(point);
        }
        return summaries.values().stream()
                .map(DriverSummaryBuilder::build)
                .sorted(Comparator.comparingInt(DriverSummary::bestLapMs)
                        .thenComparing(DriverSummary::driverName, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    /**
     * Keeps only ticked drivers and applies the same ordering as driverSummaries, so colours and
     * series order do not depend on the order of clicks.
     */
    private List<DriverSummary> selectedDrivers(List<DriverSummary> drivers, Set<String> selectedKeys) {
        return drivers.stream()
                .filter(driver -> selectedKeys.contains(driver.driverName()))
                .sorted(Comparator.comparingInt(DriverSummary::bestLapMs)
                        .thenComparing(DriverSummary::driverName, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    private String driverSelectionLabel(DriverSummary driver) {
        return driver.driverName();
    }

    /**
     * Null or non-matching text yields LocalDateTime.MIN instead of an exception, so such points
     * sort first. In DriverSummaryBuilder they can become a driver's first lap but never the last.
     */
    private LocalDateTime parseTimestamp(String timestamp) {
        try {
            return LocalDateTime.parse(timestamp, RESULT_TIMESTAMP);
        } catch (DateTimeParseException | NullPointerException ignored) {
            return LocalDateTime.MIN;
        }
    }

    /**
     * Reads text such as 1:23.456 as minutes, seconds and millisecond digits: 1×60000 + 23×1000 +
     * 456 = 83456. Plus signs are removed first. Null, blank, "-", text without exactly one colon
     * and one dot, and non-numeric parts all return 0, which callers treat as no time.
     */
    private int parseMillis(String lapTime) {
        if (lapTime == null || lapTime.isBlank() || "-".equals(lapTime)) {
            return 0;
        }
        String[] minuteSplit = lapTime.replace("+", "").split(":");
        if (minuteSplit.length != 2) {
            return 0;
        }

        String[] secondSplit = minuteSplit[1].split("\\.");
        if (secondSplit.length != 2) {
            return 0;
        }

        try {
            return (Integer.parseInt(minuteSplit[0]) * 60_000)
                    + (Integer.parseInt(secondSplit[0]) * 1000)
                    + Integer.parseInt(secondSplit[1]);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    private int normalizeHigherBetter(int value, int min, int max) {
        if (max <= min) {
            return value > 0 ? 100 : 0;
        }
        return (int) Math.round((Math.max(0, value - min) / (double) (max - min)) * 100.0);
    }

    private int normalizeLowerBetter(int value, int min, int max) {
        if (value <= 0) {
            return 0;
        }
        if (max <= min) {
            return 100;
        }
        return (int) Math.round(((max - value) / (double) (max - min)) * 100.0);
    }

    /**
     * floorMod keeps the index inside the palette even for negative input; with ten colours, index
     * 12 maps to the third.
     */
    private String chartColor(int index) {
        return CHART_COLORS.get(Math.floorMod(index, CHART_COLORS.size()));
    }

    /**
     * Styled paragraph for empty or hint states; several chart methods return it instead of a
     * chart.
     */
    private Paragraph missing(String message) {
        Paragraph paragraph = new Paragraph(message);
        paragraph.addClassName("results-empty-text");
        return paragraph;
    }

    /**
     * Headline card used in the summary row; blank values show as "-".
     */
    private Div infoBlock(String label, String value) {
        Div block = new Div();
        block.addClassName("results-info-card");
        Span labelSpan = new Span(label);
        labelSpan.addClassName("dashboard-info-label");
        Span valueSpan = new Span(value == null || value.isBlank() ? "-" : value);
        valueSpan.addClassName("dashboard-info-value");
        block.add(labelSpan, valueSpan);
        return block;
    }

    /**
     * The argument order must match StatisticsFilter's components. Period and search text are only
     * trimmed; the combo boxes go through neutral() so their "all" entry becomes an empty string.
     * Performance bounds may be null and the checkbox value is passed as is.
     */
    private StatisticsFilter currentFilter() {
        return new StatisticsFilter(
                value(periodFilter.getValue()),
                neutral(serverFilter.getValue()),
                neutral(trackFilter.getValue()),
                neutral(layoutFilter.getValue()),
                neutral(sessionTypeFilter.getValue()),
                performanceFromFilter.getValue(),
                performanceToFilter.getValue(),
                neutral(driverFilter.getValue()),
                neutral(carFilter.getValue()),
                value(searchField.getValue()),
                completedOnlyFilter.getValue()
        );
    }

    /**
     * Blank text, null bounds and completedOnly false, which reload uses to fetch every result for
     * the option lists.
     */
    private StatisticsFilter emptyFilter() {
        return new StatisticsFilter("", "", "", "", "", null, null, "", "", "", false);
    }

    /**
     * Trims the value and maps the localized "all" entry to an empty string; null also becomes an
     * empty string.
     */
    private String neutral(String value) {
        String clean = value(value);
        return clean.equals(i18n.text("common.all")) ? "" : clean;
    }

    private String serverText(ResultOverview result) {
        String serverName = displayServerName(result);
        Long serverId = result.serverInstanceId();
        if (serverId == null) {
            return serverName.isBlank() ? "-" : serverName;
        }
        return serverName.isBlank()
                ? "Server " + serverId
                : "Server " + serverId + " - " + serverName;
    }

    private String sessionText(ResultOverview result) {
        return displaySessionType(result.sessionType());
    }

    /**
     * Matches case-insensitively after trimming: "QUALIFY" and "qualifying" both give Qualifying.
     * Unknown types are returned trimmed but otherwise unchanged, and null gives an empty string.
     */
    private String displaySessionType(String sessionType) {
        String value = value(sessionType);
        return switch (value.toLowerCase(Locale.ROOT)) {
            case "qualify", "qualifying" -> "Qualifying";
            case "practice" -> "Practice";
            case "race" -> "Race";
            default -> value;
        };
    }

    /**
     * Prefers the instance id, so a result with id 3 shows as "Server 3" whatever its name.
     * Without an id it uses the cleaned server name, or "-" when that is blank.
     */
    private String serverFilterText(ResultOverview result) {
        Long serverId = result.serverInstanceId();
        if (serverId != null) {
            return "Server " + serverId;
        }
        String serverName = displayServerName(result);
        return serverName.isBlank() ? "-" : serverName;
    }

    /**
     * Joins track and layout as "Track / Layout". A missing layout gives the track alone, a
     * missing track gives the layout alone, and missing both gives "-".
     */
    private String trackText(ResultOverview result) {
        String track = value(result.trackName());
        String layout = value(result.trackLayoutName());
        if (track.isBlank()) {
            return layout.isBlank() ? "-" : layout;
        }
        return layout.isBlank() ? track : track + " / " + layout;
    }

    /**
     * Removes a trailing " - <track text>" or " | <track text>" from the server name, so "Club -
     * Alpha / Short" with track text "Alpha / Short" becomes "Club". Without a usable track text
     * the trimmed name is returned unchanged.
     */
    private String displayServerName(ResultOverview result) {
        String serverName = value(result.serverName());
        String track = trackText(result);
        if (serverName.isBlank() || track.isBlank() || "-".equals(track)) {
            return serverName;
        }

        // Strip a trailing track suffix that is already shown separately
        for (String separator : List.of(" - ", " | ")) {
            String suffix = separator + track;
            if (serverName.endsWith(suffix)) {
                return serverName.substring(0, serverName.length() - suffix.length()).trim();
            }
        }
        return serverName;
    }

    private String value(String value) {
        return value == null ? "" : value.trim();
    }

    private String escape(String value) {
        return value == null ? "" : value.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;");
    }

    /**
     * Splits milliseconds into minutes, seconds and the millisecond remainder: 83456 gives 1, 23
     * and 456, printed "01:23.456". Zero or negative values print "-". Minutes above 99 simply
     * print more digits.
     */
    private String formatMillis(int millis) {
        if (millis <= 0) {
            return "-";
        }
        int minutes = millis / 60000;
        int seconds = (millis % 60000) / 1000;
        int rest = millis % 1000;
        return String.format("%02d:%02d.%03d", minutes, seconds, rest);
    }

    /**
     * One labelled value for lineChart; the value is in milliseconds when used for lap times.
     */
    private record ChartPoint(String label, int value) {
    }

    /**
     * One bar for horizontalBarChart: category label, bar length and free text handed to the
     * tooltip as detail.
     */
    private record BarValue(String label, int value, String detail) {
    }

    /**
     * Box data for one candlestick: lower and upper quartile plus the smallest and largest
     * positive lap time, all in milliseconds.
     */
    private record CandleValue(String label, int q1, int q3, int min, int max) {
    }

    /**
     * One row of the PI table: an indicator value and how many entries across the results carry
     * it.
     */
    private record PerformanceRow(int performanceIndicator, int entries) {
    }

    /**
     * Per-driver figures built by DriverSummaryBuilder. Millisecond fields are 0 when unknown, and
     * the matching text fields then read "-". improvementMs is first lap minus last lap, so a
     * positive value means the driver got faster.
     */
    private record DriverSummary(
            String driverName,
            String bestLap,
            int bestLapMs,
            String averageLap,
            int averageLapMs,
            int lapCount,
            int sessionCount,
            int trackCount,
            int carCount,
            int consistencyGapMs,
            int improvementMs,
            String improvementText
    ) {
    }

    /**
     * Accumulates one driver's figures from two sources. Aggregate rows add laps, sessions and
     * weighted averages; best-lap points add first and last timed laps. Both sources add best
     * laps, tracks and cars. build turns the totals into a DriverSummary.
     */
    private class DriverSummaryBuilder {

        private final String driverName;
        private final Set<String> tracks = new TreeSet<>();
        private final Set<String> cars = new TreeSet<>();
        private int bestLapMs;
        /**
         * Sum of average lap times multiplied by their lap weights, divided by averageLapSamples
         * in build.
         */
        private int averageLapWeightedMs;
        private int averageLapSamples;
        private int lapCount;
        private int sessionCount;
        /**
         * Null until a timed point arrives, so build can tell "no progression data" apart from a
         * zero difference.
         */
        private Integer firstLapMs;
        private Integer lastLapMs;
        /**
         * Sentinels chosen so the first point with a valid timestamp replaces both ends.
         */
        private LocalDateTime firstTimestamp = LocalDateTime.MAX;
        private LocalDateTime lastTimestamp = LocalDateTime.MIN;

        private DriverSummaryBuilder(String driverName) {
            this.driverName = driverName;
        }

        /**
         * Merges one aggregate row. The average is weighted by lap count, with at least weight 1:
         * averages of 90000 over 10 laps and 92000 over 30 give (900000 + 2760000) / 40 = 91500.
         * Rows with an unparsable average add no weight. Negative counts are clamped to 0.
         */
        private void addRow(AceStatisticsService.AggregateDriverRow row) {
            bestLapMs = mergeBest(bestLapMs, row.bestLapMs());
            int averageLapMs = parseMillis(row.averageLap());
            if (averageLapMs > 0) {
                int weight = Math.max(1, row.lapCount());
                averageLapWeightedMs += averageLapMs * weight;
                averageLapSamples += weight;
            }
            lapCount += Math.max(0, row.lapCount());
            sessionCount += Math.max(0, row.sessionCount());
            if (!value(row.track()).isBlank()) {
                tracks.add(row.track());
            }
            if (!value(row.carName()).isBlank()) {
                cars.add(row.carName());
            }
        }

        /**
         * Points without a positive lap time are ignored entirely. Points never change lapCount or
         * sessionCount; they only affect the best lap, the first and last lap, and the track and
         * car sets.
         */
        private void addPoint(BestLapPoint point) {
            int lapMs = point.lapTimeMs();
            if (lapMs <= 0) {
                return;
            }
            bestLapMs = mergeBest(bestLapMs, lapMs);
            LocalDateTime timestamp = parseTimestamp(point.timestamp());
            // A point replaces the first or last entry only when strictly earlier or later, so
            // among equal timestamps the first one seen is kept.
            if (timestamp.isBefore(firstTimestamp)) {
                firstTimestamp = timestamp;
                firstLapMs = lapMs;
            }
            if (timestamp.isAfter(lastTimestamp)) {
                lastTimestamp = timestamp;
                lastLapMs = lapMs;
            }
            if (!value(point.track()).isBlank()) {
                tracks.add(point.track());
            }
            if (!value(point.carName()).isBlank()) {
                cars.add(point.carName());
            }
        }

        /**
         * Rounds the weighted average. Improvement is first lap minus last lap: 95000 then 93500
         * gives 1500, shown as "-00:01.500"; a slower last lap gets a "+" prefix, and no change
         * gives "-". The consistency gap is the average minus the best lap, never below zero.
         */
        private DriverSummary build() {
            int averageLapMs = averageLapSamples <= 0 ? 0 : Math.round((float) averageLapWeightedMs / averageLapSamples);
            int improvementMs = firstLapMs != null && lastLapMs != null ? firstLapMs - lastLapMs : 0;
            String improvementText = improvementMs > 0
                    ? "-" + formatMillis(improvementMs)
                    : improvementMs < 0 ? "+" + formatMillis(Math.abs(improvementMs)) : "-";
            int consistencyGapMs = averageLapMs > 0 && bestLapMs > 0 ? Math.max(0, averageLapMs - bestLapMs) : 0;
            return new DriverSummary(
                    driverName,
                    formatMillis(bestLapMs),
                    bestLapMs,
                    formatMillis(averageLapMs),
                    averageLapMs,
                    lapCount,
                    sessionCount,
                    tracks.size(),
                    cars.size(),
                    consistencyGapMs,
                    improvementMs,
                    improvementText
            );
        }

        /**
         * Non-positive candidates never replace the current value, and a current value of 0 means
         * "no best yet", so the first positive candidate wins outright.
         */
        private int mergeBest(int current, int candidate) {
            if (candidate <= 0) {
                return current;
            }
            return current <= 0 ? candidate : Math.min(current, candidate);
        }
    }
}
