/*
 * Builds a per-track leaderboard page. The results service supplies session overviews, the toolbar
 * combo picks one track, and three detail filters (layout, car, and a driver/car text search)
 * narrow the laps that feed the page. Every change ends in render, which clears the content area
 * and rebuilds hero, KPI cards, filters, highlight cards, grid and four charts from a fresh
 * TrackData built by trackData. trackData loads each matching session's laps, folds them into one
 * MutableTrackRow per driver, car and layout, then ranks them into immutable TrackLeaderboardRow
 * records. The shared refreshingFilters flag suppresses renders while reload or resetDetailFilters
 * set combo values in code, so each of those ends in one explicit render of its own.
 */
package de.fenlatix.ace.views;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import de.fenlatix.ace.i18n.LocalizationService;
import de.fenlatix.ace.services.AceServerResultsService;
import de.fenlatix.ace.views.components.EChartsComponent;
import de.fenlatix.ace.views.components.TrackAssets;

import java.time.LocalDate;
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
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Shown at the "trackList" route inside MainLayout, with a fixed browser title.
 */
@Route(value = "trackList", layout = MainLayout.class)
@PageTitle("Track List")
public class TrackListView extends Div {

    /**
     * Shared Jackson mapper, used here only as a factory for the object and array nodes that make
     * up chart options.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Expected shape of ResultOverview.timestamp (day.month.year hour:minute:second); any other
     * text parses to LocalDateTime.MIN in parseTimestamp.
     */
    private static final DateTimeFormatter RESULT_TIMESTAMP = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");
    /**
     * Used for the grid's date column, which shows when a row's best lap was driven.
     */
    private static final DateTimeFormatter SHORT_TIMESTAMP = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
    /**
     * Activity chart labels use SHORT_DATE for days in the current year and FULL_DATE otherwise;
     * FULL_DATE also formats dateRange.
     */
    private static final DateTimeFormatter SHORT_DATE = DateTimeFormatter.ofPattern("dd.MM", Locale.GERMANY);
    private static final DateTimeFormatter FULL_DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy", Locale.GERMANY);

    private final AceServerResultsService resultsService;
    private final LocalizationService i18n;

    /**
     * The selected track decides which sessions every other part of the page reads.
     */
    private final ComboBox<TrackOption> trackSelector = new ComboBox<>();
    /**
     * Both combos always hold the localized "all" label as their first item, which neutral() maps
     * back to no filter.
     */
    private final ComboBox<String> layoutFilter = new ComboBox<>();
    private final ComboBox<String> carFilter = new ComboBox<>();
    private final TextField driverSearch = new TextField();
    /**
     * Built without automatic columns; configureGrid adds each column by hand.
     */
    private final Grid<TrackLeaderboardRow> grid = new Grid<>(TrackLeaderboardRow.class, false);
    /**
     * Created in the constructor because its label needs the i18n service.
     */
    private final Button resetButton;
    /**
     * Everything below the toolbar; render empties and refills it on each change.
     */
    private final Div content = new Div();

    /**
     * Session overviews cached by reload; trackOptions, selectedOverviews and so every render read
     * this list, so new results show up only after reload runs.
     */
    private List<AceServerResultsService.ResultOverview> overviews = List.of();
    /**
     * True while reload or resetDetailFilters set values in code, so value-change listeners skip
     * rendering half-updated state.
     */
    private boolean refreshingFilters;

    public TrackListView(AceServerResultsService resultsService, LocalizationService i18n) {
        this.resultsService = resultsService;
        this.i18n = i18n;
        this.resetButton = new Button(i18n.text("common.reset"),
                VaadinIcon.REFRESH.create(),
                (ComponentEventListener<ClickEvent<Button>>) (ClickEvent<Button> e) -> resetDetailFilters());

        addClassName("results-root");
        addClassName("track-list-root");
        setSizeFull();

        // Order matters: selectors and grid must be configured before the toolbar embeds
        // trackSelector and before reload fills them and renders.
        configureSelectors();
        configureGrid();

        content.addClassName("track-list-content");
        add(buildStickyToolbar(), content);

        // Loads results, selects a track and renders the first view.
        reload();
    }

    private void configureSelectors() {
        layoutFilter.setLabel(i18n.text("results.layout"));
        carFilter.setLabel(i18n.text("common.car"));
        driverSearch.setLabel(i18n.text("trackList.searchUser"));

        trackSelector.setItemLabelGenerator(TrackOption::displayName);
        trackSelector.setWidthFull();
        // Ignored during reload, which refreshes and renders by itself; a user pick rebuilds the
        // layout and car lists for the new track before rendering.
        trackSelector.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<ComboBox<TrackOption>, TrackOption>>) event -> {
            if (refreshingFilters) {
                return;
            }
            refreshDependentFilters();
            render();
        });

        layoutFilter.setWidthFull();
        layoutFilter.setClearButtonVisible(true);
        // Layout, car and search changes only re-render, through renderIfReady, so guarded resets
        // don't render at each step.
        layoutFilter.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<ComboBox<String>, String>>) event -> renderIfReady());

        carFilter.setWidthFull();
        carFilter.setClearButtonVisible(true);
        carFilter.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<ComboBox<String>, String>>) event -> renderIfReady());

        driverSearch.setWidthFull();
        driverSearch.setPlaceholder(i18n.text("trackList.searchPlaceholder"));
        driverSearch.setClearButtonVisible(true);
        // LAZY mode with a 450 ms timeout fires the search only after typing pauses that long, so
        // single keystrokes don't rebuild the page.
        driverSearch.setValueChangeMode(ValueChangeMode.LAZY);
        driverSearch.setValueChangeTimeout(450);
        driverSearch.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<TextField, String>>) event -> renderIfReady());

        resetButton.addClassName("track-list-reset-button");
    }

    private void configureGrid() {
        grid.addClassName("results-detail-grid");
        grid.addClassName("track-list-grid");
        grid.setWidthFull();
        grid.setHeight("360px");
        // Position comes from withRank; it is the 1-based place in the sorted leaderboard.
        grid.addColumn((ValueProvider<TrackLeaderboardRow, Integer>) TrackLeaderboardRow::position).setHeader("#").setAutoWidth(true).setFlexGrow(0);
        // The driver column renders a two-line component from driverCell.
        grid.addColumn(new ComponentRenderer<Component, TrackLeaderboardRow>((SerializableFunction<TrackLeaderboardRow, Component>) (TrackLeaderboardRow row) -> driverCell(row))).setHeader(i18n.text("trackList.user")).setAutoWidth(true).setFlexGrow(2).setResizable(true);
        grid.addColumn((ValueProvider<TrackLeaderboardRow, String>) TrackLeaderboardRow::car).setHeader(i18n.text("common.car")).setAutoWidth(true).setFlexGrow(2);
        grid.addColumn((ValueProvider<TrackLeaderboardRow, String>) TrackLeaderboardRow::bestLap).setHeader(i18n.text("common.time")).setAutoWidth(true);
        grid.addColumn((ValueProvider<TrackLeaderboardRow, String>) TrackLeaderboardRow::gap).setHeader(i18n.text("trackList.gap")).setAutoWidth(true);
        grid.addColumn((ValueProvider<TrackLeaderboardRow, String>) TrackLeaderboardRow::sectorOne).setHeader("S1").setAutoWidth(true);
        grid.addColumn((ValueProvider<TrackLeaderboardRow, String>) TrackLeaderboardRow::sectorTwo).setHeader("S2").setAutoWidth(true);
        grid.addColumn((ValueProvider<TrackLeaderboardRow, String>) TrackLeaderboardRow::sectorThree).setHeader("S3").setAutoWidth(true);
        // The three best-sector columns show each row's fastest sector over all its laps, while S1
        // to S3 show the sectors of its single best lap.
        grid.addColumn((ValueProvider<TrackLeaderboardRow, String>) TrackLeaderboardRow::bestSectorOne).setHeader(i18n.text("trackList.bestSector", "S1")).setAutoWidth(true);
        grid.addColumn((ValueProvider<TrackLeaderboardRow, String>) TrackLeaderboardRow::bestSectorTwo).setHeader(i18n.text("trackList.bestSector", "S2")).setAutoWidth(true);
        grid.addColumn((ValueProvider<TrackLeaderboardRow, String>) TrackLeaderboardRow::bestSectorThree).setHeader(i18n.text("trackList.bestSector", "S3")).setAutoWidth(true);
        // Optimal lap is the sum of the three best sectors, as computed in MutableTrackRow.toRow.
        grid.addColumn((ValueProvider<TrackLeaderboardRow, String>) TrackLeaderboardRow::optimalLap).setHeader(i18n.text("trackList.optimalLap")).setAutoWidth(true);
        grid.addColumn((ValueProvider<TrackLeaderboardRow, Integer>) TrackLeaderboardRow::lapCount).setHeader(i18n.text("common.laps")).setAutoWidth(true);
        grid.addColumn((ValueProvider<TrackLeaderboardRow, String>) TrackLeaderboardRow::date).setHeader(i18n.text("trackList.date")).setAutoWidth(true);
        // Rows ranked 1 to 3 get a part name for styling; all others get an empty part name.
        grid.setPartNameGenerator((SerializableFunction<TrackLeaderboardRow, String>) (TrackLeaderboardRow row) -> row.position() <= 3 ? "track-list-top-row" : "");
    }

    private Component buildStickyToolbar() {
        Div toolbar = new Div();
        toolbar.addClassName("track-list-toolbar");

        Span label = new Span(i18n.text("trackList.raceTrack"));
        label.addClassName("track-list-toolbar-label");

        // The badge text is fixed; nothing in this view changes it.
        Span live = new Span("Live");
        live.addClassName("track-list-live-badge");

        // The time is formatted when the toolbar is built, which happens once in the constructor.
        Span update = new Span(i18n.text("trackList.lastUpdate", LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"))));
        update.addClassName("track-list-update-text");

        // Refresh re-reads results from the service and keeps the selected track where it can
        // still be matched.
        Button refresh = new Button(i18n.text("common.refresh"),
                VaadinIcon.REFRESH.create(),
                (ComponentEventListener<ClickEvent<Button>>) (ClickEvent<Button> e) -> reload());
        refresh.addClassName("track-list-refresh-button");

        toolbar.add(label, trackSelector, live, update, refresh);
        return toolbar;
    }

    /**
     * The meta line is the localized session count, prefixed by the layout name and " / " when the
     * row has a layout.
     */
    private Component driverCell(TrackLeaderboardRow row) {
        Div cell = new Div();
        cell.addClassName("track-list-driver-cell");
        Span name = new Span(row.driver());
        name.addClassName("track-list-driver-name");
        Span meta = new Span(row.layout().isBlank()
                ? i18n.text("trackList.sessionsCount", row.sessions())
                : row.layout() + " / " + i18n.text("trackList.sessionsCount", row.sessions()));
        meta.addClassName("track-list-driver-meta");
        cell.add(name, meta);
        return cell;
    }

    private void reload() {
        // Both the internal and the display name of the old selection are kept, so it can be
        // matched again after the option list is rebuilt.
        TrackOption previousTrack = trackSelector.getValue();
        String previousTrackName = previousTrack == null ? "" : previousTrack.trackName();
        String previousDisplayName = previousTrack == null ? "" : previousTrack.displayName();
        overviews = resultsService.listResultOverviews();

        List<TrackOption> options = trackOptions();
        // Guard on: setItems and setValue below fire value-change events that must not render yet.
        refreshingFilters = true;
        try {
            trackSelector.setItems(options);
            if (!options.isEmpty()) {
                // Matches the old track by normalized name or alias, or by case-insensitive
                // display name; if nothing matches, the first option in alphabetical order is
                // chosen.
                TrackOption current = options.stream()
                        .filter(option -> sameTrack(previousTrackName, option.trackName()) || (!previousDisplayName.isBlank() && previousDisplayName.equalsIgnoreCase(option.displayName())))
                        .findFirst()
                        .orElse(options.get(0));
                trackSelector.setValue(current);
            }
            // Layout and car lists are rebuilt for the chosen track while still guarded.
            refreshDependentFilters();
        } finally {
            refreshingFilters = false;
        }

        // One render once all values are settled.
        render();
    }

    /**
     * Renders unless a guarded update is in progress.
     */
    private void renderIfReady() {
        if (!refreshingFilters) {
            render();
        }
    }

    /**
     * Refills the layout and car combos from the sessions of the selected track; setItems keeps
     * each current choice if it is still offered.
     */
    private void refreshDependentFilters() {
        TrackOption selected = trackSelector.getValue();
        setItems(layoutFilter, selected == null ? java.util.stream.Stream.empty() : selectedOverviews(selected).map(AceServerResultsService.ResultOverview::trackLayoutName));
        setItems(carFilter, selected == null ? java.util.stream.Stream.empty() : selectedOverviews(selected).flatMap(result -> result.carNames().stream()));
    }

    /**
     * Rebuilds the whole content area from scratch; the grid and filter fields are the same
     * instances each time, so their values and items carry over.
     */
    private void render() {
        content.removeAll();
        TrackOption selected = trackSelector.getValue();
        // With no selected track, only a message is shown.
        if (selected == null) {
            content.add(emptyText(i18n.text("trackList.noTracks")));
            return;
        }

        TrackData data = trackData(selected);
        // Filters are added before the empty check, so the user can loosen them when nothing
        // matches.
        content.add(buildHero(data), buildKpiCards(data), buildFilters());

        if (data.rows().isEmpty()) {
            // Clears old rows so the grid holds nothing stale when it is next added.
            grid.setItems(List.of());
            content.add(emptyText(i18n.text("trackList.noMatchingLaps")));
            return;
        }

        content.add(buildHighlights(data));

        grid.setItems(data.rows());
        Div tableCard = card(i18n.text("trackList.leaderboard"), grid);
        content.add(tableCard, buildStatistics(data));
    }

    private Component buildHero(TrackData data) {
        TrackAssets.TrackAsset asset = data.asset();
        Div hero = new Div();
        hero.addClassName("track-list-hero");

        // Image URL and location come from TrackAssets, keyed by the track's display name.
        Image image = new Image(TrackAssets.imageUrl(data.trackName()), data.trackName());
        image.addClassName("track-list-hero-image");
        // The image loads eagerly, and the decoding hint lets the browser decode it
        // asynchronously.
        image.getElement().setAttribute("loading", "eager");
        image.getElement().setAttribute("decoding", "async");

        Div panel = new Div();
        panel.addClassName("track-list-hero-panel");

        Span label = new Span(i18n.text("common.track"));
        label.addClassName("dashboard-info-label");
        Span name = new Span(data.trackName());
        name.addClassName("track-list-hero-title");
        Span location = new Span(asset.location());
        location.addClassName("track-list-hero-location");

        Div chips = new Div();
        chips.addClassName("track-list-layout-chips");
        // One chip per entry from heroLayouts, so at most four.
        data.layouts().forEach(layout -> chips.add(chip(layout)));

        panel.add(label, name, location, chips);
        hero.add(image, panel);
        return hero;
    }

    /**
     * Each of the four cards pairs a total for the filtered data with the part from today; the
     * tone string picks a CSS modifier class.
     */
    private Component buildKpiCards(TrackData data) {
        Div row = new Div();
        row.addClassName("track-list-kpi-row");

        row.add(
                kpiCard(i18n.text("trackList.participants"), String.valueOf(data.driverCount()), i18n.text("trackList.todayDelta", data.todayDriverCount()), VaadinIcon.GROUP, "red"),
                kpiCard(i18n.text("common.cars"), String.valueOf(data.carCount()), i18n.text("trackList.todayDelta", data.todayCarCount()), VaadinIcon.CAR, "blue"),
                kpiCard(i18n.text("common.laps"), formatInteger(data.lapCount()), i18n.text("trackList.todayDelta", formatInteger(data.todayLapCount())), VaadinIcon.CLOCK, "violet"),
                kpiCard(i18n.text("trackList.sessions"), String.valueOf(data.sessionCount()), i18n.text("trackList.todayDelta", data.todaySessionCount()), VaadinIcon.CALENDAR, "orange")
        );
        return row;
    }

    private Component buildFilters() {
        Div wrapper = new Div();
        wrapper.addClassName("track-list-filter-card");

        Span label = new Span(i18n.text("trackList.detailFilter"));
        label.addClassName("track-list-filter-title");

        // The same filter field instances are moved into a new row on every render; only the three
        // inputs grow, and the reset button keeps its width.
        HorizontalLayout row = new HorizontalLayout(layoutFilter, carFilter, driverSearch, resetButton);
        row.addClassNames("results-filter-row", "track-list-filter-row");
        row.setWidthFull();
        row.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.END);
        row.setFlexGrow(1, layoutFilter, carFilter, driverSearch);

        wrapper.add(label, row);
        return wrapper;
    }

    /**
     * Four cards: fastest lap, best sectors, best optimal lap and most laps.
     */
    private Component buildHighlights(TrackData data) {
        Div row = new Div();
        row.addClassName("track-list-highlight-row");
        row.add(
                leaderCard(i18n.text("trackList.fastestLap"), data.fastest(), TrackLeaderboardRow::bestLap, r -> r.driver() + " / " + r.car()),
                sectorCard(data),
                leaderCard(i18n.text("trackList.optimalLap"), data.bestOptimal(), TrackLeaderboardRow::optimalLap, r -> i18n.text("trackList.theoreticalBestLap")),
                leaderCard(i18n.text("trackList.mostLaps"), data.mostLaps(), r -> String.valueOf(r.lapCount()), r -> r.driver() + " / " + r.car())
        );
        return row;
    }

    /**
     * The value and detail functions run only when a row is present; otherwise "-" and the
     * localized no-data text are shown.
     */
    private Component leaderCard(String label, Optional<TrackLeaderboardRow> row, Function<TrackLeaderboardRow, String> value, Function<TrackLeaderboardRow, String> detail) {
        Div card = new Div();
        card.addClassName("track-list-leader-card");
        card.add(summaryLine(label, row.map(value).orElse("-")), detailLine(row.map(detail).orElse(i18n.text("trackList.noData"))));
        return card;
    }

    /**
     * The summary shows the three best sector times, and the detail line shows who holds each one.
     */
    private Component sectorCard(TrackData data) {
        Div card = new Div();
        card.addClassName("track-list-leader-card");
        card.add(summaryLine(i18n.text("trackList.bestSectors"), data.bestSectorBundle()), detailLine(data.bestSectorOwners()));
        return card;
    }

    private Component buildStatistics(TrackData data) {
        Div stats = new Div();
        stats.addClassName("track-list-statistics");
        stats.add(
                chartPanel(i18n.text("trackList.lapDistribution"), lapsDistributionChart(data)),
                chartPanel(i18n.text("trackList.popularCars"), popularCarsChart(data)),
                chartPanel(i18n.text("trackList.topTimesTrend"), topTimesChart(data)),
                chartPanel(i18n.text("trackList.activityByDay"), activityChart(data))
        );
        // The four chart panels are wrapped in one titled card.
        return card(i18n.text("trackList.trackStats"), stats);
    }

    /**
     * A single pass turns the selected track's sessions into ranked rows and counters, reading the
     * current filter values straight from the combos and the search field.
     */
    private TrackData trackData(TrackOption option) {
        // Loads full details for each session of the track; sessions the service can't return are
        // skipped.
        List<AceServerResultsService.ResultDetail> details = selectedOverviews(option)
                .map(AceServerResultsService.ResultOverview::fileName)
                .map(resultsService::getResultDetail)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .toList();
        // The "all" label and an empty value both mean no filter.
        String layout = neutral(layoutFilter.getValue());
        String car = neutral(carFilter.getValue());
        // The search text is compared in lower case against driver and car, so matching ignores
        // case.
        String search = value(driverSearch.getValue()).toLowerCase(Locale.ROOT);

        // Insertion-ordered accumulators keyed by driver, car and layout.
        Map<String, MutableTrackRow> rows = new LinkedHashMap<>();
        // File-name and name sets dedupe, so a session or driver counts once however many laps it
        // has.
        Set<String> sessions = new TreeSet<>();
        Set<String> layouts = new TreeSet<>();
        // TreeMap keeps days in calendar order for the activity chart.
        Map<LocalDate, Integer> sessionsByDate = new TreeMap<>();
        LocalDate today = LocalDate.now();
        Set<String> todaySessions = new TreeSet<>();
        Set<String> todayDrivers = new TreeSet<>();
        Set<String> todayCars = new TreeSet<>();
        // Sentinels: any timestamp moves them, and if no session passes they stay put and
        // dateRange prints "-".
        LocalDateTime first = LocalDateTime.MAX;
        LocalDateTime last = LocalDateTime.MIN;
        int lapCount = 0;
        int todayLapCount = 0;

        for (AceServerResultsService.ResultDetail detail : details) {
            AceServerResultsService.ResultOverview overview = detail.overview();
            // The layout filter drops whole sessions, so session counts, dates and layouts respect
            // it; the car and search filters act per lap only.
            if (!layout.isBlank() && !layout.equals(value(overview.trackLayoutName()))) {
                continue;
            }

            // Unparsable timestamps become LocalDateTime.MIN and still take part in the first/last
            // comparison.
            LocalDateTime timestamp = parseTimestamp(overview.timestamp());
            if (timestamp.isBefore(first)) {
                first = timestamp;
            }
            if (timestamp.isAfter(last)) {
                last = timestamp;
            }

            // A session counts once it passes the layout filter, even if none of its laps pass the
            // car or search filter.
            sessions.add(overview.fileName());
            // Sessions without a usable timestamp are left out of the per-day counts.
            if (!timestamp.equals(LocalDateTime.MIN)) {
                sessionsByDate.merge(timestamp.toLocalDate(), 1, Integer::sum);
            }
            if (!value(overview.trackLayoutName()).isBlank()) {
                layouts.add(overview.trackLayoutName());
            }

            for (AceServerResultsService.ResultLap lap : detail.laps()) {
                String lapDriver = value(lap.driver());
                String lapCar = value(lap.car());
                // Laps with no driver, or with a time parseMillis can't read, are ignored
                // everywhere, lap counts included.
                if (lapDriver.isBlank()) {
                    continue;
                }
                if (parseMillis(lap.lapTime()) <= 0) {
                    continue;
                }
                // The car filter compares trimmed names exactly; the combo items come from the
                // same trimmed names.
                if (!car.isBlank() && !car.equals(lapCar)) {
                    continue;
                }
                // A lap matches if the lower-case search text occurs in either the driver or the
                // car, e.g. "gt" matches any car whose name contains "GT".
                if (!search.isBlank()
                        && !lapDriver.toLowerCase(Locale.ROOT).contains(search)
                        && !lapCar.toLowerCase(Locale.ROOT).contains(search)) {
                    continue;
                }

                // The same driver in two cars or on two layouts gets separate rows; driver D in
                // car C on layout L has the key "D|C|L".
                String key = lapDriver + "|" + lapCar + "|" + value(overview.trackLayoutName());
                MutableTrackRow row = rows.computeIfAbsent(key, ignored -> new MutableTrackRow(lapDriver, lapCar, value(overview.trackLayoutName())));
                row.addSession(overview.fileName());
                row.addLap(lap, timestamp);
                lapCount++;
                // Today counters see only laps that passed every filter and carry a parsed
                // timestamp from the current local date.
                if (!timestamp.equals(LocalDateTime.MIN) && today.equals(timestamp.toLocalDate())) {
                    todayLapCount++;
                    todaySessions.add(overview.fileName());
                    todayDrivers.add(lapDriver);
                    // Blank car names are not counted among today's cars.
                    if (!lapCar.isBlank()) {
                        todayCars.add(lapCar);
                    }
                }
            }
        }

        // Ranking sorts by best lap ascending, then by driver and car case-insensitively, so equal
        // times still get a fixed order.
        List<TrackLeaderboardRow> leaderboard = rows.values().stream()
                .map(MutableTrackRow::toRow)
                .filter(row -> row.bestLapMs() > 0)
                .sorted(Comparator.comparingInt(TrackLeaderboardRow::bestLapMs)
                        .thenComparing(TrackLeaderboardRow::driver, String.CASE_INSENSITIVE_ORDER)
                        .thenComparing(TrackLeaderboardRow::car, String.CASE_INSENSITIVE_ORDER))
                .toList();

        // Gaps are measured against the leader, whose own gap is 0 and shows as "-"; e.g. a leader
        // at 83456 ms and a row at 84000 ms give "+00:00.544".
        int bestMs = leaderboard.stream().mapToInt(TrackLeaderboardRow::bestLapMs).min().orElse(0);
        List<TrackLeaderboardRow> ranked = new ArrayList<>();
        for (int index = 0; index < leaderboard.size(); index++) {
            TrackLeaderboardRow row = leaderboard.get(index);
            // Position is the 1-based list index, so equal times still get distinct positions.
            ranked.add(row.withRank(index + 1, bestMs <= 0 ? "-" : formatDelta(row.bestLapMs() - bestMs)));
        }

        Map<String, Integer> sessionsByDay = new LinkedHashMap<>();
        // Days of the current year use "dd.MM" and others "dd.MM.yyyy", so labels stay short and
        // still unique.
        sessionsByDate.forEach((day, count) -> sessionsByDay.put(day.format(day.getYear() == today.getYear()
                ? SHORT_DATE
                : FULL_DATE), count));

        TrackAssets.TrackAsset asset = TrackAssets.assetFor(option.trackName());
        // The display name becomes the hero title and the image key.
        return new TrackData(option.displayName(), asset, ranked, heroLayouts(layouts), sessions.size(), lapCount, dateRange(first, last), sessionsByDay, todaySessions.size(), todayDrivers.size(), todayCars.size(), todayLapCount);
    }

    /**
     * Layouts arrive sorted from the TreeSet; up to four are shown, and the localized standard
     * label stands in when there are none.
     */
    private List<String> heroLayouts(Set<String> layouts) {
        List<String> clean = layouts.stream().map(this::value).filter(value -> !value.isBlank()).limit(4).toList();
        return clean.isEmpty() ? List.of(i18n.text("trackList.standard")) : clean;
    }

    /**
     * Sets both combos to "all" and clears the search under the guard, then renders once.
     */
    private void resetDetailFilters() {
        refreshingFilters = true;
        try {
            layoutFilter.setValue(allLabel());
            carFilter.setValue(allLabel());
            driverSearch.clear();
        } finally {
            refreshingFilters = false;
        }
        render();
    }

    /**
     * Merges tracks seen in results with all known track assets, so tracks without results can
     * still be picked. Keys are lower-cased names and putIfAbsent keeps the first entry, so the
     * spelling from results wins over the asset's. Excluded tracks are skipped in both loops.
     */
    private List<TrackOption> trackOptions() {
        Map<String, TrackOption> options = new LinkedHashMap<>();
        for (AceServerResultsService.ResultOverview overview : overviews) {
            String track = value(overview.trackName());
            if (!track.isBlank() && !isExcludedTrack(track)) {
                options.putIfAbsent(track.toLowerCase(Locale.ROOT), new TrackOption(track, track));
            }
        }
        for (TrackAssets.TrackAsset asset : TrackAssets.all()) {
            if (isExcludedTrack(asset.displayName())) {
                continue;
            }
            options.putIfAbsent(asset.displayName().toLowerCase(Locale.ROOT), new TrackOption(asset.displayName(), asset.displayName()));
        }
        // Sorted case-insensitively by display name; reload falls back to the first entry.
        return options.values().stream()
                .sorted(Comparator.comparing(TrackOption::displayName, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    /**
     * All cached overviews whose track matches the option through sameTrack, minus excluded
     * tracks; empty for a null option.
     */
    private java.util.stream.Stream<AceServerResultsService.ResultOverview> selectedOverviews(TrackOption option) {
        if (option == null) {
            return java.util.stream.Stream.empty();
        }
        String selected = value(option.trackName());
        return overviews.stream()
                .filter(result -> !isExcludedTrack(result.trackName()))
                .filter(result -> sameTrack(selected, result.trackName()));
    }

    /**
     * Rebuilds a filter's items as the "all" label followed by the distinct, trimmed, non-blank
     * values in natural string order.
     */
    private void setItems(ComboBox<String> filter, java.util.stream.Stream<String> values) {
        String current = filter.getValue();
        List<String> items = new ArrayList<>();
        items.add(allLabel());
        values.filter(Objects::nonNull)
                .map(String::trim)
                .filter(value -> !value.isBlank())
                .collect(Collectors.toCollection(TreeSet::new))
                .forEach(items::add);
        filter.setItems(items);
        // Keeps the user's choice if it is still offered, else falls back to "all"; this setValue
        // fires the combo's listener, so callers either hold the guard or accept a render.
        filter.setValue(items.contains(current) ? current : allLabel());
    }

    /**
     * Names match if their normalized forms are equal, or if the normalized result name contains
     * the normalized form of any alias of the selected track's asset, so a longer result name that
     * holds an alias still counts.
     */
    private boolean sameTrack(String selected, String track) {
        String left = normalizedTrack(selected);
        String right = normalizedTrack(track);
        if (left.equals(right)) {
            return true;
        }
        TrackAssets.TrackAsset asset = TrackAssets.assetFor(selected);
        return asset.aliases().stream().anyMatch(alias -> right.contains(normalizedTrack(alias)));
    }

    /**
     * A normalized name containing either of the two listed spellings hides the track from options
     * and from selectedOverviews.
     */
    private boolean isExcludedTrack(String track) {
        String normalized = normalizedTrack(track);
        return normalized.contains("sachsenring") || normalized.contains("sachenring");
    }

    private String normalizedTrack(String value) {
        return TrackAssets.normalizedTrack(value);
    }

    private String trackText(AceServerResultsService.ResultOverview result) {
        String track = value(result.trackName());
        String layout = value(result.trackLayoutName());
        if (track.isBlank()) {
            return layout.isBlank() ? "-" : layout;
        }
        return layout.isBlank() ? track : track + " / " + layout;
    }

    /**
     * Maps the localized "all" item to an empty string, which trackData treats as no filter.
     */
    private String neutral(String value) {
        String clean = value(value);
        return allLabel().equals(clean) ? "" : clean;
    }

    /**
     * Reads "m:ss.mmm" into milliseconds, e.g. "01:23.456" gives 60000 + 23000 + 456 = 83456. A
     * "+" is removed first, so gap strings parse too. Any other shape (no colon, two colons, no
     * dot) or a non-numeric part yields 0, which callers treat as no time.
     */
    private int parseMillis(String lapTime) {
        if (lapTime == null || lapTime.isBlank() || "-".equals(lapTime)) {
            return 0;
        }
        String[] minuteSplit = lapTime.replace("+", "").split(":");
        String[] secondSplit = minuteSplit.length == 2 ? minuteSplit[1].split("\\.") : new String[0];
        if (minuteSplit.length != 2 || secondSplit.length != 2) {
            return 0;
        }
        try {
            return Integer.parseInt(minuteSplit[0]) * 60_000
                    + Integer.parseInt(secondSplit[0]) * 1000
                    + Integer.parseInt(secondSplit[1]);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Returns LocalDateTime.MIN as a no-timestamp marker for null or malformed input; callers
     * compare against MIN to skip such sessions.
     */
    private LocalDateTime parseTimestamp(String timestamp) {
        try {
            return LocalDateTime.parse(timestamp, RESULT_TIMESTAMP);
        } catch (DateTimeParseException | NullPointerException ignored) {
            return LocalDateTime.MIN;
        }
    }

    /**
     * Prints a single date when first and last fall on the same day, otherwise "start - end".
     */
    private String dateRange(LocalDateTime first, LocalDateTime last) {
        if (first.equals(LocalDateTime.MAX) || last.equals(LocalDateTime.MIN)) {
            return "-";
        }
        String start = first.format(FULL_DATE);
        String end = last.format(FULL_DATE);
        return start.equals(end) ? start : start + " - " + end;
    }

    /**
     * A zero gap, which only the leader has, shows as "-"; any other gap gets a "+" prefix.
     */
    private String formatDelta(int millis) {
        return millis <= 0 ? "-" : "+" + formatMillis(millis);
    }

    /**
     * Inverse of parseMillis: 83456 splits into 1 min, 23 s and 456 ms, giving "01:23.456"; zero
     * or negative values print "-".
     */
    private String formatMillis(int millis) {
        if (millis <= 0) {
            return "-";
        }
        int minutes = millis / 60_000;
        int seconds = (millis % 60_000) / 1000;
        int rest = millis % 1000;
        return String.format(Locale.ROOT, "%02d:%02d.%03d", minutes, seconds, rest);
    }

    private String formatInteger(int value) {
        return String.format(Locale.GERMANY, "%,d", value).replace(',', '.');
    }

    /**
     * Wraps a body in a results card with a section heading.
     */
    private Div card(String title, Component body) {
        Div card = new Div();
        card.addClassName("results-card");
        H3 heading = new H3(title);
        heading.addClassName("dashboard-section-title");
        card.add(heading, body);
        return card;
    }

    private Div infoBlock(String label, String value) {
        Div block = new Div();
        block.addClassName("results-info-card");
        Span labelSpan = new Span(label);
        labelSpan.addClassName("dashboard-info-label");
        Span valueSpan = new Span(value(value).isBlank() ? "-" : value);
        valueSpan.addClassName("dashboard-info-value");
        block.add(labelSpan, valueSpan);
        return block;
    }

    private Component chip(String text) {
        Span chip = new Span(text);
        chip.addClassName("track-list-chip");
        return chip;
    }

    /**
     * The delta line is prefixed with "^ "; the tone adds the CSS class "track-list-kpi-" plus the
     * tone.
     */
    private Component kpiCard(String label, String value, String delta, VaadinIcon iconType, String tone) {
        Div card = new Div();
        card.addClassNames("track-list-kpi-card", "track-list-kpi-" + tone);

        Icon icon = iconType.create();
        icon.addClassName("track-list-kpi-icon");

        Div text = new Div();
        text.addClassName("track-list-kpi-text");
        Span labelSpan = new Span(label);
        labelSpan.addClassName("track-list-kpi-label");
        Span valueSpan = new Span(value);
        valueSpan.addClassName("track-list-kpi-value");
        Span deltaSpan = new Span("^ " + delta);
        deltaSpan.addClassName("track-list-kpi-delta");
        text.add(labelSpan, valueSpan, deltaSpan);

        card.add(icon, text);
        return card;
    }

    /**
     * Titled panel for one chart inside the statistics card.
     */
    private Component chartPanel(String title, Component body) {
        Div panel = new Div();
        panel.addClassName("track-list-chart-panel");
        Span heading = new Span(title);
        heading.addClassName("track-list-chart-title");
        panel.add(heading, body);
        return panel;
    }

    /**
     * Buckets leaderboard rows, not drivers, by lap count: up to 5, 6 to 15, 16 to 30 and over 30;
     * the pie sits left of a vertical legend.
     */
    private Component lapsDistributionChart(TrackData data) {
        int oneToFive = (int) data.rows().stream().filter(row -> row.lapCount() <= 5).count();
        int sixToFifteen = (int) data.rows().stream().filter(row -> row.lapCount() > 5 && row.lapCount() <= 15).count();
        int sixteenToThirty = (int) data.rows().stream().filter(row -> row.lapCount() > 15 && row.lapCount() <= 30).count();
        int overThirty = (int) data.rows().stream().filter(row -> row.lapCount() > 30).count();

        ObjectNode options = chartBaseOption();
        options.putObject("tooltip").put("trigger", "item");
        options.set("legend", JSON.createObjectNode().put("right", 0).put("top", "middle").put("orient", "vertical"));
        ArrayNode seriesData = JSON.createArrayNode();
        seriesData.addObject().put("name", i18n.text("trackList.lapBucket1")).put("value", oneToFive);
        seriesData.addObject().put("name", i18n.text("trackList.lapBucket2")).put("value", sixToFifteen);
        seriesData.addObject().put("name", i18n.text("trackList.lapBucket3")).put("value", sixteenToThirty);
        seriesData.addObject().put("name", i18n.text("trackList.lapBucket4")).put("value", overThirty);

        ObjectNode series = JSON.createObjectNode();
        series.put("type", "pie");
        series.put("radius", "68%");
        series.set("center", JSON.createArrayNode().add("32%").add("54%"));
        series.set("data", seriesData);
        options.set("series", JSON.createArrayNode().add(series));
        return chart("150px", options);
    }

    /**
     * Sums laps per car over all rows and keeps the five cars with the most laps; the stable sort
     * leaves ties in leaderboard order.
     */
    private Component popularCarsChart(TrackData data) {
        Map<String, Integer> counts = data.rows().stream()
                .collect(Collectors.groupingBy(TrackLeaderboardRow::car, LinkedHashMap::new, Collectors.summingInt(TrackLeaderboardRow::lapCount)));
        List<Map.Entry<String, Integer>> top = counts.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .limit(5)
                .toList();

        ObjectNode options = chartBaseOption();
        options.putObject("grid").put("left", 118).put("right", 24).put("top", 10).put("bottom", 18);
        options.putObject("xAxis").put("type", "value").put("show", false);
        // inverse puts the car with the most laps at the top of the category axis.
        options.putObject("yAxis").put("type", "category").put("inverse", true).set("data", toTextArray(top.stream().map(Map.Entry::getKey).toList()));
        ArrayNode values = JSON.createArrayNode();
        top.forEach(entry -> values.add(entry.getValue()));
        options.set("series", JSON.createArrayNode().addObject().put("type", "bar").set("data", values));
        return chart("150px", options);
    }

    /**
     * Plots the best lap, in milliseconds, of the first ten ranked rows against their positions.
     */
    private Component topTimesChart(TrackData data) {
        List<TrackLeaderboardRow> top = data.rows().stream().limit(10).toList();
        ObjectNode options = chartBaseOption();
        options.putObject("tooltip").put("trigger", "axis").put("formatter", "__acevo_tooltip_ms__");
        options.putObject("grid").put("left", 42).put("right", 14).put("top", 14).put("bottom", 28);
        options.putObject("xAxis").put("type", "category").set("data", toTextArray(top.stream().map(row -> String.valueOf(row.position())).toList()));
        options.putObject("yAxis").put("type", "value").putObject("axisLabel").put("formatter", "__acevo_ms_axis__");
        ArrayNode values = JSON.createArrayNode();
        top.forEach(row -> values.add(row.bestLapMs()));
        options.set("series", JSON.createArrayNode().addObject().put("type", "line").put("smooth", true).set("data", values));
        return chart("150px", options);
    }

    /**
     * One bar per day with at least one session; the labels were already formatted in trackData.
     */
    private Component activityChart(TrackData data) {
        ObjectNode options = chartBaseOption();
        options.putObject("tooltip").put("trigger", "axis");
        options.putObject("grid").put("left", 34).put("right", 12).put("top", 14).put("bottom", 28);
        options.putObject("xAxis").put("type", "category").set("data", toTextArray(new ArrayList<>(data.sessionsByDate().keySet())));
        options.putObject("yAxis").put("type", "value");
        ArrayNode values = JSON.createArrayNode();
        data.sessionsByDate().values().forEach(values::add);
        options.set("series", JSON.createArrayNode().addObject().put("type", "bar").set("data", values));
        return chart("150px", options);
    }

    /**
     * Creates a chart of the given CSS height and hands it the finished options.
     */
    private Component chart(String height, ObjectNode options) {
        EChartsComponent chart = new EChartsComponent(height);
        chart.addClassName("track-list-chart");
        chart.setOptions(options);
        return chart;
    }

    /**
     * Each chart gets a fresh options object with a 250 ms update animation and a four-colour
     * palette that the series cycle through.
     */
    private ObjectNode chartBaseOption() {
        ObjectNode options = JSON.createObjectNode();
        options.put("animationDurationUpdate", 250);
        options.set("color", JSON.createArrayNode().add("#ef4444").add("#2563eb").add("#7c3aed").add("#10b981"));
        return options;
    }

    /**
     * Copies strings into a JSON array for axis category data.
     */
    private ArrayNode toTextArray(List<String> values) {
        ArrayNode array = JSON.createArrayNode();
        values.forEach(array::add);
        return array;
    }

    private Component statBlock(String label, String value) {
        Div block = new Div();
        block.addClassName("statistics-pill");
        block.add(summaryLine(label, value));
        return block;
    }

    /**
     * Null or blank values display as "-".
     */
    private Component summaryLine(String label, String value) {
        Div line = new Div();
        line.addClassName("statistics-summary-line");
        Span labelSpan = new Span(label);
        labelSpan.addClassName("statistics-summary-label");
        Span valueSpan = new Span(value(value).isBlank() ? "-" : value);
        valueSpan.addClassName("statistics-summary-value");
        line.add(labelSpan, valueSpan);
        return line;
    }

    /**
     * Null or blank values display as "-".
     */
    private Component detailLine(String value) {
        Span span = new Span(value(value).isBlank() ? "-" : value);
        span.addClassName("track-list-card-detail");
        return span;
    }

    /**
     * Styled paragraph for the no-track and no-lap messages.
     */
    private Paragraph emptyText(String text) {
        Paragraph paragraph = new Paragraph(text);
        paragraph.addClassName("results-empty-text");
        return paragraph;
    }

    /**
     * Null-safe trim used throughout, so missing strings compare as empty.
     */
    private String value(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * The localized "all" text also serves as the no-filter item in both combos and is compared by
     * equality in setItems and neutral.
     */
    private String allLabel() {
        return i18n.text("common.all");
    }

    /**
     * trackName is matched against result names, and displayName is shown and used for asset
     * lookups; trackOptions fills both with the same text.
     */
    private record TrackOption(String trackName, String displayName) {
    }

    /**
     * Read-only result of one trackData pass; rows are already ranked, so the helpers below see
     * the fastest rows first.
     */
    private record TrackData(
            String trackName,
            TrackAssets.TrackAsset asset,
            List<TrackLeaderboardRow> rows,
            List<String> layouts,
            int sessionCount,
            int lapCount,
            String dateRange,
            Map<String, Integer> sessionsByDate,
            int todaySessionCount,
            int todayDriverCount,
            int todayCarCount,
            int todayLapCount
    ) {
        /**
         * The minimum best lap, which is the first ranked row.
         */
        private Optional<TrackLeaderboardRow> fastest() {
            return rows.stream().min(Comparator.comparingInt(TrackLeaderboardRow::bestLapMs));
        }

        /**
         * On equal lap counts, max keeps the earlier, faster row.
         */
        private Optional<TrackLeaderboardRow> mostLaps() {
            return rows.stream().max(Comparator.comparingInt(TrackLeaderboardRow::lapCount));
        }

        /**
         * Rows missing any sector have an optimal of 0 and are skipped.
         */
        private Optional<TrackLeaderboardRow> bestOptimal() {
            return rows.stream().filter(row -> row.optimalLapMs() > 0).min(Comparator.comparingInt(TrackLeaderboardRow::optimalLapMs));
        }

        /**
         * A driver with several cars or layouts counts once.
         */
        private int driverCount() {
            return (int) rows.stream().map(TrackLeaderboardRow::driver).distinct().count();
        }

        /**
         * Blank car names are not counted.
         */
        private int carCount() {
            return (int) rows.stream().map(TrackLeaderboardRow::car).filter(value -> !value.isBlank()).distinct().count();
        }

        private int topAverageMs() {
            return Math.round((float) rows.stream().limit(10).mapToInt(TrackLeaderboardRow::bestLapMs).average().orElse(0));
        }

        /**
         * The fastest S1, S2 and S3 across all rows, joined as "S1 / S2 / S3"; they can come from
         * different drivers.
         */
        private String bestSectorBundle() {
            return Stream.of(
                            bestSector(TrackLeaderboardRow::bestSectorOneMs),
                            bestSector(TrackLeaderboardRow::bestSectorTwoMs),
                            bestSector(TrackLeaderboardRow::bestSectorThreeMs))
                    .map(value -> value <= 0 ? "-" : formatStaticMillis(value))
                    .collect(Collectors.joining(" / "));
        }

        private String bestSectorOwners() {
            return Stream.of(
                            bestSectorOwner("S1", TrackLeaderboardRow::bestSectorOneMs),
                            bestSectorOwner("S2", TrackLeaderboardRow::bestSectorTwoMs),
                            bestSectorOwner("S3", TrackLeaderboardRow::bestSectorThreeMs))
                    .collect(Collectors.joining(" | "));
        }

        /**
         * Smallest positive value of one sector over all rows, or 0 when none is recorded.
         */
        private int bestSector(Function<TrackLeaderboardRow, Integer> mapper) {
            return rows.stream().map(mapper).filter(value -> value > 0).mapToInt(Integer::intValue).min().orElse(0);
        }

        /**
         * Names the first row, in ranking order, that holds the best time, e.g. "S2 D / C"; the ==
         * unboxes the mapper's Integer and compares it with the int best.
         */
        private String bestSectorOwner(String label, Function<TrackLeaderboardRow, Integer> mapper) {
            int best = bestSector(mapper);
            // Without a recorded sector time there is no owner to show
            return rows.stream()
                    .filter(row -> best > 0 && mapper.apply(row) == best)
                    .map(row -> label + " " + row.driver() + " / " + row.car())
                    .findFirst()
                    .orElse(label + " -");
        }

        /**
         * Same as formatMillis, repeated because a nested record is implicitly static and can't
         * call the view's instance method.
         */
        private static String formatStaticMillis(int millis) {
            if (millis <= 0) {
                return "-";
            }
            int minutes = millis / 60_000;
            int seconds = (millis % 60_000) / 1000;
            int rest = millis % 1000;
            return String.format(Locale.ROOT, "%02d:%02d.%03d", minutes, seconds, rest);
        }
    }

    /**
     * Accumulator for one driver, car and layout; it is an inner class so it can use the view's
     * parseMillis and formatMillis. A time of 0 means no time yet.
     */
    private class MutableTrackRow {
        private final String driver;
        private final String car;
        private final String layout;
        /**
         * Distinct session file names in first-seen order; the count becomes the row's sessions
         * value.
         */
        private final Set<String> sessions = new LinkedHashSet<>();
        /**
         * Lap time and sectors of the single fastest lap.
         */
        private int bestLapMs;
        private int bestLapS1;
        private int bestLapS2;
        private int bestLapS3;
        /**
         * Fastest sector times over all laps, possibly taken from different laps.
         */
        private int bestS1;
        private int bestS2;
        private int bestS3;
        private int lapCount;
        /**
         * When the fastest lap was driven; MIN shows as "-" in the date column.
         */
        private LocalDateTime bestTimestamp = LocalDateTime.MIN;

        private MutableTrackRow(String driver, String car, String layout) {
            this.driver = driver;
            this.car = car;
            this.layout = layout;
        }

        /**
         * Blank or null session names are not counted.
         */
        private void addSession(String session) {
            if (session != null && !session.isBlank()) {
                sessions.add(session);
            }
        }

        /**
         * Skips laps parseMillis can't read. Each counted lap updates the per-sector minima, and
         * only a strictly faster lap replaces the best lap with its own sectors and time, so on
         * equal times the earlier lap stays.
         */
        private void addLap(AceServerResultsService.ResultLap lap, LocalDateTime timestamp) {
            int lapMs = parseMillis(lap.lapTime());
            if (lapMs <= 0) {
                return;
            }

            lapCount++;
            int s1 = parseMillis(lap.sectorOne());
            int s2 = parseMillis(lap.sectorTwo());
            int s3 = parseMillis(lap.sectorThree());
            bestS1 = minPositive(bestS1, s1);
            bestS2 = minPositive(bestS2, s2);
            bestS3 = minPositive(bestS3, s3);

            if (bestLapMs <= 0 || lapMs < bestLapMs) {
                bestLapMs = lapMs;
                bestLapS1 = s1;
                bestLapS2 = s2;
                bestLapS3 = s3;
                bestTimestamp = timestamp;
            }
        }

        private TrackLeaderboardRow toRow() {
            // Needs all three best sectors: laps with sectors 30.000/28.000/26.000 and
            // 29.500/28.500/26.200 give 29.500 + 28.000 + 26.000 = 83.500 s; if any sector is
            // missing the result is 0 and shows as "-".
            int optimal = bestS1 > 0 && bestS2 > 0 && bestS3 > 0 ? bestS1 + bestS2 + bestS3 : 0;
            return new TrackLeaderboardRow(
                    0,
                    driver,
                    car,
                    layout,
                    formatMillis(bestLapMs),
                    bestLapMs,
                    "-",
                    formatMillis(bestLapS1),
                    formatMillis(bestLapS2),
                    formatMillis(bestLapS3),
                    formatMillis(bestS1),
                    bestS1,
                    formatMillis(bestS2),
                    bestS2,
                    formatMillis(bestS3),
                    bestS3,
                    formatMillis(optimal),
                    optimal,
                    lapCount,
                    sessions.size(),
                    bestTimestamp.equals(LocalDateTime.MIN) ? "-" : bestTimestamp.format(SHORT_TIMESTAMP));
        }

        /**
         * Keeps the smaller positive value and treats non-positive values as absent, e.g. (0,
         * 28000) and (28000, 0) both give 28000.
         */
        private int minPositive(int current, int candidate) {
            if (candidate <= 0) {
                return current;
            }
            return current <= 0 || candidate < current ? candidate : current;
        }
    }

    /**
     * Immutable grid row; each time is held both as display text and as milliseconds for sorting
     * and comparison.
     */
    private record TrackLeaderboardRow(
            int position,
            String driver,
            String car,
            String layout,
            String bestLap,
            int bestLapMs,
            String gap,
            String sectorOne,
            String sectorTwo,
            String sectorThree,
            String bestSectorOne,
            int bestSectorOneMs,
            String bestSectorTwo,
            int bestSectorTwoMs,
            String bestSectorThree,
            int bestSectorThreeMs,
            String optimalLap,
            int optimalLapMs,
            int lapCount,
            int sessions,
            String date
    ) {
        /**
         * Copy with only position and gap replaced.
         */
        private TrackLeaderboardRow withRank(int position, String gap) {
            return new TrackLeaderboardRow(
                    position,
                    driver,
                    car,
                    layout,
                    bestLap,
                    bestLapMs,
                    gap,
                    sectorOne,
                    sectorTwo,
                    sectorThree,
                    bestSectorOne,
                    bestSectorOneMs,
                    bestSectorTwo,
                    bestSectorTwoMs,
                    bestSectorThree,
                    bestSectorThreeMs,
                    optimalLap,
                    optimalLapMs,
                    lapCount,
                    sessions,
                    date);
        }
    }
}
