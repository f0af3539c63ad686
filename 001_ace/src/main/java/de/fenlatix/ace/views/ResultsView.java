/*
 * Shows the server's stored race results as a filterable grid and, below it, a detail panel for
 * either the selected file or a summary of every file that still passes the filters. The
 * constructor builds the filters and the grid and then calls reloadResults. That method loads
 * overviews from AceServerResultsService, rebuilds the combo box options, applies a driver
 * requested through the URL and runs applyFilters once. applyFilters narrows allResults into
 * filteredResults, keeps the selection if the same file is still listed and calls
 * renderSelectedResult, which builds one ResultDetail view or, in aggregate mode, combines all
 * filtered details. The PI range fields filter whole results in the list and also filter the
 * participants, laps, sectors and optimal laps inside every detail view and chart.
 */
package de.fenlatix.ace.views;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.tabs.Tab;
import com.vaadin.flow.component.tabs.Tabs;
import com.vaadin.flow.component.textfield.IntegerField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEnterObserver;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import de.fenlatix.ace.i18n.LocalizationService;
import de.fenlatix.ace.persistence.AceServerProfile;
import de.fenlatix.ace.persistence.services.AceServerProfileService;
import de.fenlatix.ace.services.AceServerResultsService;
import de.fenlatix.ace.services.AceServerResultsService.ResultDetail;
import de.fenlatix.ace.services.AceServerResultsService.ResultLap;
import de.fenlatix.ace.services.AceServerResultsService.ResultOptimalLap;
import de.fenlatix.ace.services.AceServerResultsService.ResultOverview;
import de.fenlatix.ace.services.AceServerResultsService.ResultParticipant;
import de.fenlatix.ace.services.AceServerResultsService.ResultSector;
import de.fenlatix.ace.services.AceServerResultsService.ResultStanding;
import de.fenlatix.ace.services.CarImageService;
import de.fenlatix.ace.services.CarImageService.ResolvedCarImage;
import de.fenlatix.ace.views.components.AnalyticsHelpDialog;
import de.fenlatix.ace.views.components.EChartsComponent;
import de.fenlatix.ace.views.components.TrackAssets;
import de.fenlatix.ace.views.components.TrackAssets.TrackAsset;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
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

import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

/**
 * Registered under the "results" route inside MainLayout; the page title is fixed text and does
 * not come from the localization service.
 */
@Route(value = "results", layout = MainLayout.class)
@PageTitle("Ergebnisse")
public class ResultsView extends Div implements BeforeEnterObserver {

    /**
     * Timestamp pattern that overview timestamps must match; a string that does not fit parses to
     * null, then passes every period filter and sorts after all dated results.
     */
    private static final DateTimeFormatter RESULT_TIMESTAMP = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");
    /**
     * Shared Jackson node factory; every chart option tree in this view is assembled from it
     * before being handed to EChartsComponent.
     */
    private static final JsonNodeFactory JSON = JsonNodeFactory.instance;
    /**
     * Series colors used by chartColor in order; with ten entries the eleventh series wraps to the
     * first color (index 10 % 10 = 0).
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
            "#fb7185");

    /**
     * Services injected by the constructor: results access, localized texts, server profiles (for
     * setup images) and car image lookup.
     */
    private final AceServerResultsService resultsService;
    private final LocalizationService i18n;
    private final AceServerProfileService profileService;
    private final CarImageService carImageService;

    /**
     * Overview grid; the false argument turns off automatic columns, so configureResultsGrid adds
     * each column itself.
     */
    private final Grid<ResultOverview> resultsGrid = new Grid<>(ResultOverview.class, false);
    /**
     * Emptied and rebuilt on every renderSelectedResult call; it holds either one result's detail
     * or the aggregate summary.
     */
    private final Div detailPanel = new Div();
    /**
     * Switches aggregateMode; its caption is kept in step by updateAggregateButton.
     */
    private final Button aggregateButton = new Button();
    /**
     * Period choices are localized labels, and matchesPeriod compares the chosen value against the
     * same i18n keys, so labels and checks share one source.
     */
    private final ComboBox<String> periodFilter = new ComboBox<>();
    private final ComboBox<String> serverFilter = new ComboBox<>();
    private final ComboBox<String> trackFilter = new ComboBox<>();
    private final ComboBox<String> layoutFilter = new ComboBox<>();
    private final ComboBox<String> sessionTypeFilter = new ComboBox<>();
    /**
     * Inclusive PI bounds; either may be null, and a range filter is active as soon as one of them
     * holds a value.
     */
    private final IntegerField performanceFromFilter = new IntegerField();
    private final IntegerField performanceToFilter = new IntegerField();
    private final ComboBox<String> driverFilter = new ComboBox<>();
    private final ComboBox<String> carFilter = new ComboBox<>();
    /**
     * Free-text search, matched case-insensitively as a substring in matchesSearch.
     */
    private final TextField searchField = new TextField();
    /**
     * When ticked, only results whose overview reports completed pass applyFilters.
     */
    private final Checkbox completedOnlyFilter = new Checkbox();

    /**
     * Full list from the service, replaced on each reload; it also supplies the combo box options,
     * so those options do not shrink while filters narrow the list.
     */
    private List<ResultOverview> allResults = List.of();
    /**
     * Subset currently shown in the grid, newest first; aggregate mode reads its details from this
     * list, not from allResults.
     */
    private List<ResultOverview> filteredResults = List.of();
    /**
     * Track image lookups keyed by base path, track, layout and extensions; empty results are
     * cached too, so a missing asset is not scanned for again while this view instance lives.
     */
    private final Map<String, Optional<String>> trackAssetUrlCache = new LinkedHashMap<>();
    /**
     * Server setup image URLs keyed by setup id, with misses cached as empty Optionals so a
     * profile without an image is loaded once.
     */
    private final Map<Long, Optional<String>> profileImageUrlCache = new LinkedHashMap<>();
    /**
     * Current row selection; across reloads it is matched by file name in applyFilters.
     */
    private ResultOverview selectedResult;
    /**
     * When true the detail panel shows the summary over filteredResults instead of the selected
     * file.
     */
    private boolean aggregateMode;
    /**
     * Set while reloadResults rebuilds the options, so the value-change events fired by
     * setFilterItems and setValue do not each run applyFilters; one applyFilters follows
     * afterwards.
     */
    private boolean refreshingFilters;
    /**
     * Raw "driver" query parameter from the last navigation; kept so reloadResults can apply it
     * again after the driver options are rebuilt.
     */
    private String requestedDriverFilter;

    /**
     * Builds the complete layout: the card with title, action buttons, filters and grid, followed
     * by the detail panel, then loads data.
     */
    public ResultsView(
            AceServerResultsService resultsService,
            LocalizationService i18n,
            AceServerProfileService profileService,
            CarImageService carImageService) {
        this.resultsService = resultsService;
        this.i18n = i18n;
        this.profileService = profileService;
        this.carImageService = carImageService;
        addClassName("results-root");
        addClassName("results-view-root");
        setSizeFull();
        // Labels, items and listeners are set here before buildFilters places the fields and
        // before reloadResults sets their values under the refreshingFilters guard.
        configureFilters();

        configureResultsGrid();

        detailPanel.addClassName("results-detail-panel");

        Div listCard = new Div();
        listCard.addClassName("results-card");
        H3 listTitle = new H3(i18n.text("results.selection"));
        listTitle.addClassName("dashboard-section-title");

        Button refreshButton = new Button(i18n.text("common.refresh"), VaadinIcon.REFRESH.create());
        refreshButton.addClickListener(event -> reloadResults());
        // Toggling only re-renders the detail panel; the filtered list stays as it is, and the
        // aggregate view reads the current filteredResults.
        aggregateButton.addClickListener(event -> {
            aggregateMode = !aggregateMode;
            updateAggregateButton();
            renderSelectedResult();
        });
        // Sets the first caption, since aggregateMode starts false.
        updateAggregateButton();

        HorizontalLayout titleRow = new HorizontalLayout(listTitle);
        titleRow.addClassName("results-title-row");
        titleRow.setWidthFull();
        titleRow.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.CENTER);
        Button helpButton = AnalyticsHelpDialog.button(
                i18n,
                "help.results",
                "/images/help-results.svg",
                5);

        HorizontalLayout actionRow = new HorizontalLayout(helpButton, aggregateButton, refreshButton);
        actionRow.addClassName("results-action-row");
        actionRow.setWidthFull();
        actionRow.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.CENTER);
        actionRow.setJustifyContentMode(FlexComponent.JustifyContentMode.END);

        listCard.add(
                titleRow,
                actionRow,
                buildFilters(),
                resultsGrid);

        add(listCard, detailPanel);
        // Runs after every component exists, so applyFilters can fill the grid and the detail
        // panel. beforeEnter runs later, so during this first load requestedDriverFilter is still
        // null and beforeEnter applies the driver itself.
        reloadResults();
    }

    @Override
    public void beforeEnter(BeforeEnterEvent event) {
        // Only the first "driver" value is used; if the parameter is missing the field becomes
        // null, and a later blank check skips applying it.
        requestedDriverFilter = event.getLocation().getQueryParameters()
                .getParameters()
                .getOrDefault("driver", List.of())
                .stream()
                .findFirst()
                .orElse(null);
        // This runs outside the refreshingFilters guard, so when a matching driver is found,
        // setValue fires the driver filter's listener and the list is filtered at once. If no
        // listed driver matches, the current filter value stays as it was.
        if (!value(requestedDriverFilter).isBlank()) {
            applyRequestedDriverFilter();
        }
    }

    /**
     * Sets labels, period choices and the listeners for every filter; each listener goes through
     * applyFiltersIfReady so that updates made during a reload are suppressed.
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
        // Four fixed period choices with "all" preselected, so the first load shows every result
        // regardless of date.
        periodFilter.setItems(
                i18n.text("common.all"),
                i18n.text("common.today"),
                i18n.text("common.days7"),
                i18n.text("common.days30"));
        periodFilter.setValue(i18n.text("common.all"));
        completedOnlyFilter.setValue(false);
        searchField.setWidthFull();
        searchField.addClassName("results-filter-search");
        completedOnlyFilter.addClassName("results-filter-completed");
        searchField.setPlaceholder(i18n.text("results.searchPlaceholder"));
        searchField.setClearButtonVisible(true);
        // The completed checkbox is registered separately because it is not a ComboBox and is not
        // part of the shared loop below.
        completedOnlyFilter.addValueChangeListener(event -> applyFiltersIfReady());
        configurePerformanceFilter(performanceFromFilter);
        configurePerformanceFilter(performanceToFilter);
        // The seven string combo boxes share full width, a clear button and the same listener;
        // clearing sets the value to null, which the match helpers treat like "all".
        List.of(periodFilter, serverFilter, trackFilter, layoutFilter, sessionTypeFilter, driverFilter,
                carFilter).forEach(filter -> {
            filter.setWidthFull();
            filter.setClearButtonVisible(true);
            filter.addValueChangeListener(event -> applyFiltersIfReady());
        });
        performanceFromFilter.addValueChangeListener(event -> applyFiltersIfReady());
        performanceToFilter.addValueChangeListener(event -> applyFiltersIfReady());
        searchField.addValueChangeListener(event -> applyFiltersIfReady());
    }

    /**
     * Minimum 0, step buttons and a clear button; clearing gives null, which
     * hasPerformanceRangeFilter reads as no bound on that side.
     */
    private void configurePerformanceFilter(IntegerField filter) {
        filter.setWidthFull();
        filter.setMin(0);
        filter.setStepButtonsVisible(true);
        filter.setClearButtonVisible(true);
    }

    /**
     * Arranges the filters in two flex rows: location and session filters first, then PI range,
     * driver, car, search and the completed checkbox.
     */
    private Component buildFilters() {
        HorizontalLayout firstRow = new HorizontalLayout(
                periodFilter,
                serverFilter,
                trackFilter,
                layoutFilter,
                sessionTypeFilter);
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
                completedOnlyFilter);
        secondRow.addClassNames("results-filter-row", "results-filter-row-secondary");
        secondRow.setWidthFull();
        secondRow.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.END);
        secondRow.setFlexGrow(1, performanceFromFilter, performanceToFilter, driverFilter, carFilter);
        // The search field grows at 1.2 against 1 for its neighbours, so it takes a little more of
        // the spare width.
        secondRow.setFlexGrow(1.2, searchField);

        Div filters = new Div(firstRow, secondRow);
        filters.addClassName("results-filter-stack");
        return filters;
    }

    /**
     * Columns show the raw timestamp, session type, track, counts, completed badge and server; row
     * order is fixed by applyFilters, not by the columns.
     */
    private void configureResultsGrid() {
        resultsGrid.setWidthFull();
        resultsGrid.setHeight("360px");
        resultsGrid.addClassName("results-grid");
        // Shows the timestamp string exactly as stored; it is parsed only for sorting and for the
        // period filter.
        fixedColumn(resultsGrid.addColumn(ResultOverview::timestamp).setHeader(i18n.text("common.time")));
        fixedColumn(resultsGrid.addColumn(this::sessionText).setHeader(i18n.text("common.session")));
        wideColumn(resultsGrid.addColumn(this::trackText).setHeader(i18n.text("common.track")), 2);
        fixedColumn(resultsGrid.addColumn(ResultOverview::driverCount).setHeader(i18n.text("common.drivers")));
        fixedColumn(resultsGrid.addColumn(ResultOverview::lapCount).setHeader(i18n.text("common.laps")));
        fixedColumn(resultsGrid.addColumn(new ComponentRenderer<>(this::completedBadge))
                .setHeader(i18n.text("common.completed")));
        wideColumn(resultsGrid.addColumn(this::serverText).setHeader(i18n.text("results.server")), 1);
        // Deselecting a row sets selectedResult to null, and renderSelectedResult then shows the
        // no-selection text, unless aggregate mode overrides it.
        resultsGrid.addSelectionListener(event -> {
            selectedResult = event.getFirstSelectedItem().orElse(null);
            renderSelectedResult();
        });
    }

    /**
     * Green or red badge for the completed flag, using localized yes and no texts.
     */
    private Span completedBadge(ResultOverview result) {
        Span badge = new Span(result.completed() ? i18n.text("common.yes") : i18n.text("common.no"));
        badge.addClassNames(
                "dashboard-valid-badge",
                result.completed() ? "dashboard-valid-ok" : "dashboard-valid-invalid");
        return badge;
    }

    /**
     * Order matters: load data, rebuild options and apply the requested driver under the guard so
     * no partial filtering happens, then run applyFilters exactly once.
     */
    private void reloadResults() {
        allResults = resultsService.listResultOverviews();
        // Raising the guard before the option rebuild keeps each setItems or setValue call from
        // starting a full filter and render pass.
        refreshingFilters = true;
        try {
            refreshFilterOptions();
            // Runs after refreshFilterOptions because the requested driver must already be one of
            // the rebuilt driver items to be selectable.
            applyRequestedDriverFilter();
        } finally {
            refreshingFilters = false;
        }
        // Runs after the guard is cleared so the grid and detail panel reflect the new data and
        // every filter value.
        applyFilters();
    }

    /**
     * Picks the driver option for the query parameter, trying an exact match before a
     * case-insensitive one; for example, a request for "max" with only "Max" listed selects "Max".
     */
    private void applyRequestedDriverFilter() {
        String requested = value(requestedDriverFilter);
        if (requested.isBlank()) {
            return;
        }
        // Candidates are trimmed, non-blank, distinct names from every result, the same
        // normalization setFilterItems uses, so a found candidate is also a valid combo box item.
        List<String> candidates = allResults.stream()
                .flatMap(result -> result.driverNames().stream())
                .filter(Objects::nonNull)
                .map(String::trim)
                .filter(value -> !value.isBlank())
                .distinct()
                .toList();
        // Optional.or runs the case-insensitive search only when no exact match exists; if neither
        // matches, driverFilter is left unchanged.
        candidates.stream()
                .filter(candidate -> candidate.equals(requested))
                .findFirst()
                .or(() -> candidates.stream()
                        .filter(candidate -> candidate.equalsIgnoreCase(requested))
                        .findFirst())
                .ifPresent(driverFilter::setValue);
    }

    /**
     * Listener target for all filter fields; skips work while reloadResults is rebuilding options.
     */
    private void applyFiltersIfReady() {
        if (!refreshingFilters) {
            applyFilters();
        }
    }

    /**
     * Options come from allResults, not the filtered list, so choosing one filter never removes
     * the choices of another.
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
     * Rebuilds a combo box's items as "all" followed by the distinct, trimmed, non-blank values in
     * natural String order (case-sensitive, uppercase before lowercase).
     */
    private void setFilterItems(ComboBox<String> filter, Stream<String> values) {
        String currentValue = filter.getValue();
        List<String> items = new ArrayList<>();
        items.add(i18n.text("common.all"));
        // The TreeSet removes duplicates and sorts in one step; for example " B", "a" and "B"
        // become ["B", "a"].
        Set<String> distinct = values
                .filter(Objects::nonNull)
                .map(String::trim)
                .filter(value -> !value.isBlank())
                .collect(Collectors.toCollection(TreeSet::new));
        items.addAll(distinct);
        filter.setItems(items);
        // The value read before setItems is restored if it is still among the new items; otherwise
        // the filter falls back to "all", for example when a server no longer has any results.
        filter.setValue(items.contains(currentValue) ? currentValue : i18n.text("common.all"));
    }

    /**
     * Applies every filter in turn, sorts the result newest first, replaces the grid items and
     * keeps the selection only when the same file is still listed.
     */
    private void applyFilters() {
        List<ResultOverview> filtered = allResults.stream()
                .filter(this::matchesPeriod)
                .filter(result -> matchesSelection(serverFilter, serverFilterText(result)))
                .filter(result -> matchesSelection(trackFilter, result.trackName()))
                .filter(result -> matchesSelection(layoutFilter, result.trackLayoutName()))
                .filter(result -> matchesSelection(sessionTypeFilter, sessionText(result)))
                .filter(result -> matchesPerformanceRange(result.performanceIndicators()))
                .filter(result -> matchesListSelection(driverFilter, result.driverNames()))
                .filter(result -> matchesListSelection(carFilter, result.carNames()))
                .filter(result -> !completedOnlyFilter.getValue() || result.completed())
                .filter(this::matchesSearch)
                .sorted(java.util.Comparator.comparing(this::timestampSortKey).reversed())
                .toList();
        filteredResults = filtered;
        // setItems can reset the grid selection, and the selection listener would then overwrite
        // selectedResult, so the value is saved first and restored afterwards.
        ResultOverview previousSelection = selectedResult;
        resultsGrid.setItems(filteredResults);
        selectedResult = previousSelection;
        // Matching by file name lets a selection survive a reload that creates new overview
        // objects for the same file; otherwise the selection and detail panel are cleared.
        if (selectedResult == null
                || filteredResults.stream().noneMatch(result -> result.fileName().equals(selectedResult.fileName()))) {
            selectedResult = null;
            resultsGrid.deselectAll();
        } else {
            resultsGrid.select(selectedResult);
        }
        // Always re-renders so the detail panel, including the aggregate view, reflects the new
        // filter state.
        renderSelectedResult();
    }

    /**
     * Keeps results inside the chosen period, measured in whole days against the local system
     * date.
     */
    private boolean matchesPeriod(ResultOverview result) {
        String value = value(periodFilter.getValue());
        // A blank value (cleared filter) or "all" lets every result through.
        if (value.isBlank() || i18n.text("common.all").equals(value)) {
            return true;
        }
        // Results whose timestamp cannot be parsed are kept for every period instead of being
        // hidden.
        LocalDateTime timestamp = parseTimestamp(result.timestamp());
        if (timestamp == null) {
            return true;
        }
        // With the 7-day choice, a result from exactly 7 days ago passes because its date is not
        // before today minus 7; one from 8 days ago fails.
        LocalDate today = LocalDate.now();
        // Guarded pattern cases compare against localized labels; a value matching none of them
        // falls to the default and passes.
        return switch (value) {
            case String selected when selected.equals(i18n.text("common.today")) ->
                timestamp.toLocalDate().equals(today);
            case String selected when selected.equals(i18n.text("common.days7")) ->
                !timestamp.toLocalDate().isBefore(today.minusDays(7));
            case String selected when selected.equals(i18n.text("common.days30")) ->
                !timestamp.toLocalDate().isBefore(today.minusDays(30));
            default -> true;
        };
    }

    /**
     * Passes when the filter is blank or "all"; otherwise it needs exact, case-sensitive equality
     * with the trimmed value. A null value becomes "" and so never matches a real selection.
     */
    private boolean matchesSelection(ComboBox<String> filter, String value) {
        String selected = value(filter.getValue());
        return selected.isBlank()
                || i18n.text("common.all").equals(selected)
                || selected.equals(value(value));
    }

    /**
     * Passes when the filter is blank or "all", or when any of the result's names equals the
     * selection exactly.
     */
    private boolean matchesListSelection(ComboBox<String> filter, List<String> values) {
        String selected = value(filter.getValue());
        return selected.isBlank()
                || i18n.text("common.all").equals(selected)
                || values.stream().anyMatch(selected::equals);
    }

    /**
     * Returns the input list itself when no PI bound is set; otherwise keeps only participants
     * whose PI lies inside the range, dropping those with no PI.
     */
    private List<ResultParticipant> filterByPerformanceClass(List<ResultParticipant> participants) {
        if (!hasPerformanceRangeFilter()) {
            return participants;
        }
        return participants.stream()
                .filter(participant -> matchesPerformanceRange(participant.performanceIndicator()))
                .toList();
    }

    /**
     * Same PI range rule as for participants, applied to the optimal-lap rows.
     */
    private List<ResultOptimalLap> filterOptimalByPerformanceClass(List<ResultOptimalLap> optimalLaps) {
        if (!hasPerformanceRangeFilter()) {
            return optimalLaps;
        }
        return optimalLaps.stream()
                .filter(optimal -> matchesPerformanceRange(optimal.performanceIndicator()))
                .toList();
    }

    /**
     * Same PI range rule applied to laps; lap totals, charts and the laps tab all read laps
     * through this, so the PI bounds change those numbers.
     */
    private List<ResultLap> filterLapsByPerformanceClass(List<ResultLap> laps) {
        if (!hasPerformanceRangeFilter()) {
            return laps;
        }
        return laps.stream()
                .filter(lap -> matchesPerformanceRange(lap.performanceIndicator()))
                .toList();
    }

    /**
     * Same PI range rule applied to partial sector records.
     */
    private List<ResultSector> filterSectorsByPerformanceClass(List<ResultSector> sectors) {
        if (!hasPerformanceRangeFilter()) {
            return sectors;
        }
        return sectors.stream()
                .filter(sector -> matchesPerformanceRange(sector.performanceIndicator()))
                .toList();
    }

    /**
     * The range counts as active when either bound holds a value; a single bound gives an
     * open-ended range.
     */
    private boolean hasPerformanceRangeFilter() {
        return performanceFromFilter.getValue() != null || performanceToFilter.getValue() != null;
    }

    /**
     * A result passes when at least one of its non-null PI values lies inside the range, so a
     * result with mixed classes is kept if any class fits. An empty list fails while a range is
     * active.
     */
    private boolean matchesPerformanceRange(List<Integer> indicators) {
        if (!hasPerformanceRangeFilter()) {
            return true;
        }
        return indicators.stream()
                .filter(Objects::nonNull)
                .anyMatch(this::matchesPerformanceRange);
    }

    /**
     * Both bounds are inclusive: with from 500 and to 600, the values 500 and 600 pass while 499
     * and 601 fail; with only from 700, the value 900 passes. A null PI fails whenever a range is
     * set.
     */
    private boolean matchesPerformanceRange(Integer indicator) {
        if (!hasPerformanceRangeFilter()) {
            return true;
        }
        if (indicator == null) {
            return false;
        }
        Integer from = performanceFromFilter.getValue();
        Integer to = performanceToFilter.getValue();
        // A lower-bound failure returns early; the remaining check treats a missing upper bound as
        // unlimited.
        if (from != null && indicator < from) {
            return false;
        }
        return to == null || indicator <= to;
    }

    /**
     * Matches the trimmed, lower-cased search text as a substring of the result's text fields, the
     * formatted session and server texts, and every driver, car and performance class name.
     */
    private boolean matchesSearch(ResultOverview result) {
        String search = value(searchField.getValue()).toLowerCase(Locale.ROOT);
        if (search.isBlank()) {
            return true;
        }
        // Null fields are dropped before lower-casing; Locale.ROOT keeps lower-casing independent
        // of the server locale.
        return Stream.of(
                result.serverName(),
                result.sessionName(),
                result.sessionType(),
                sessionText(result),
                result.trackName(),
                result.trackLayoutName(),
                serverText(result),
                result.source(),
                result.fileName())
                .filter(Objects::nonNull)
                .anyMatch(value -> value.toLowerCase(Locale.ROOT).contains(search))
                || result.driverNames().stream().anyMatch(value -> value.toLowerCase(Locale.ROOT).contains(search))
                || result.carNames().stream().anyMatch(value -> value.toLowerCase(Locale.ROOT).contains(search))
                || result.performanceClasses().stream().anyMatch(value -> value.toLowerCase(Locale.ROOT).contains(search));
    }

    /**
     * Sort key for applyFilters; unparseable timestamps become LocalDateTime.MIN so that the
     * newest-first order puts them last.
     */
    private LocalDateTime timestampSortKey(ResultOverview result) {
        LocalDateTime value = parseTimestamp(result.timestamp());
        return value == null ? LocalDateTime.MIN : value;
    }

    /**
     * Parses with RESULT_TIMESTAMP and returns null for strings that do not fit the pattern, which
     * callers treat as "no date".
     */
    private LocalDateTime parseTimestamp(String timestamp) {
        try {
            return LocalDateTime.parse(timestamp, RESULT_TIMESTAMP);
        } catch (DateTimeParseException ex) {
            return null;
        }
    }

    /**
     * Rebuilds the detail panel from scratch: the aggregate view when that mode is on, a hint when
     * nothing is selected, and otherwise the full detail of one result file loaded from the
     * service.
     */
    private void renderSelectedResult() {
        detailPanel.removeAll();
        // Aggregate mode takes precedence over any selection; the selected row stays selected but
        // is not shown.
        if (aggregateMode) {
            renderAggregateResults();
            return;
        }
        if (selectedResult == null) {
            detailPanel.add(emptyText(i18n.text("results.noSelection")));
            return;
        }

        // The detail is read again on every render, even for a file that was already shown; an
        // empty Optional shows the read-failed message.
        ResultDetail detail = resultsService.getResultDetail(selectedResult.fileName()).orElse(null);
        if (detail == null) {
            detailPanel.add(emptyText(i18n.text("results.readFailed")));
            return;
        }

        Div header = new Div();
        header.addClassName("results-detail-header");
        header.add(
                infoBlock(i18n.text("common.track"), trackText(detail.overview())),
                infoBlock(i18n.text("common.time"), detail.overview().timestamp()),
                infoBlock(i18n.text("common.session"), sessionText(detail.overview())),
                infoBlock(i18n.text("common.drivers"), String.valueOf(detail.overview().driverCount())),
                infoBlock(i18n.text("common.cars"), String.valueOf(detail.overview().carCount())),
                infoBlock(i18n.text("common.laps"), String.valueOf(detail.overview().lapCount())));

        Div tabContent = new Div();
        tabContent.addClassName("results-tab-content");
        // Race results (standings present and a session type containing "race") get a standings
        // tab in first place and the race-styled header tiles.
        boolean raceResult = isRaceResult(detail);
        Tab standingsTab = new Tab(i18n.text("results.standingsTab"));
        Tab participantsTab = new Tab(i18n.text("results.participantsTab"));
        Tab optimalLapsTab = new Tab(i18n.text("results.optimalLapsTab"));
        Tab sectorsTab = new Tab("Teilsektoren");
        Tab lapsTab = new Tab(i18n.text("results.lapsTab"));
        // Tabs selects its first tab when built, so race results open on standings and other
        // sessions open on participants.
        Tabs tabs = raceResult
                ? new Tabs(standingsTab, participantsTab, optimalLapsTab, sectorsTab, lapsTab)
                : new Tabs(participantsTab, optimalLapsTab, sectorsTab, lapsTab);
        tabs.addClassName("results-tabs");
        // Tabs are compared by identity; any tab not matched explicitly, which here is the
        // participants tab, renders participants.
        tabs.addSelectedChangeListener(event -> {
            Tab selectedTab = event.getSelectedTab();
            if (raceResult && selectedTab == standingsTab) {
                renderTab(detail, "standings", tabContent);
            } else if (selectedTab == lapsTab) {
                renderTab(detail, "laps", tabContent);
            } else if (selectedTab == optimalLapsTab) {
                renderTab(detail, "optimal", tabContent);
            } else if (selectedTab == sectorsTab) {
                renderTab(detail, "sectors", tabContent);
            } else {
                renderTab(detail, "participants", tabContent);
            }
        });

        if (raceResult) {
            header.addClassName("results-race-info-tiles");
        }
        // Sections are added in this order: track stage with the header tiles, winner showcase,
        // tabs with their content, then the statistics charts.
        detailPanel.add(buildResultTrackStage(detail, header));
        detailPanel.add(buildRaceResultShowcase(detail));
        detailPanel.add(tabs, tabContent);
        // The first tab is already selected before the listener exists, so its content is rendered
        // directly here.
        renderTab(detail, raceResult ? "standings" : "participants", tabContent);
        // Charts are built once per render and read the PI filter values as they are at this
        // moment.
        detailPanel.add(buildFilteredStatisticsSection(detail));
    }

    /**
     * Wraps the hero banner and the info tiles in one container so they can be styled as one
     * stage.
     */
    private Component buildResultTrackStage(ResultDetail detail, Component tiles) {
        Div stage = new Div();
        stage.addClassName("results-track-stage");
        stage.add(buildResultTrackHero(detail), tiles);
        return stage;
    }

    /**
     * Builds the banner with the track image behind a gradient, plus label, title and meta line;
     * the track name falls back to the combined track text when trackName is blank.
     */
    private Component buildResultTrackHero(ResultDetail detail) {
        ResultOverview overview = detail.overview();
        String track = valueOrFallback(overview.trackName(), trackText(overview));
        TrackAsset asset = TrackAssets.assetFor(track);
        Div hero = new Div();
        hero.addClassName("results-track-hero");
        // The gradient runs from nearly opaque dark at the left edge to mostly transparent at 82%,
        // laid over the track image URL from TrackAssets.
        hero.getStyle().set(
                "background-image",
                "linear-gradient(90deg, rgba(5, 12, 20, 0.96) 0%, rgba(5, 12, 20, 0.70) 44%, rgba(5, 12, 20, 0.18) 82%), url('"
                        + TrackAssets.imageUrl(track)
                        + "')");

        Div text = new Div();
        text.addClassName("results-track-hero-text");
        Span label = new Span(valueOrFallback(sessionText(overview), i18n.text("common.session")));
        label.addClassName("results-track-hero-label");
        Span title = new Span(resultTrackTitle(overview, asset));
        title.addClassName("results-track-hero-title");
        Span meta = new Span(resultTrackMeta(overview));
        meta.addClassName("results-track-hero-meta");
        text.add(label, title, meta);
        hero.add(text);
        return hero;
    }

    /**
     * Appends the cleaned layout to the asset's display name unless the layout is blank or equals
     * that name ignoring case; for example, "Ring" with "layout_Short_Loop" gives "Ring Short
     * Loop".
     */
    private String resultTrackTitle(ResultOverview overview, TrackAsset asset) {
        String layout = value(overview.trackLayoutName());
        // The comparison uses the raw trimmed layout, before cleanLayout removes prefixes and
        // underscores.
        if (!layout.isBlank() && !layout.equalsIgnoreCase(asset.displayName())) {
            return asset.displayName() + " " + cleanLayout(layout);
        }
        return asset.displayName();
    }

    /**
     * Joins timestamp, driver count, car count and lap count with " / ", e.g. "… / 12 Fahrer / 10
     * Fahrzeuge / 240 Runden"; a blank timestamp shows "-".
     */
    private String resultTrackMeta(ResultOverview overview) {
        List<String> parts = new ArrayList<>();
        parts.add(valueOrFallback(overview.timestamp(), "-"));
        parts.add(overview.driverCount() + " Fahrer");
        parts.add(overview.carCount() + " Fahrzeuge");
        parts.add(overview.lapCount() + " Runden");
        return String.join(" / ", parts);
    }

    /**
     * Removes "layout_" and "Layout_", turns underscores into spaces and trims, so
     * "layout_grand_prix" becomes "grand prix"; other casings of the prefix are kept.
     */
    private String cleanLayout(String layout) {
        return value(layout)
                .replace("layout_", "")
                .replace("Layout_", "")
                .replace('_', ' ')
                .trim();
    }

    /**
     * Builds the winner banner and ranking: with race standings it uses the first standing and
     * that driver's lap totals; otherwise it ranks PI-filtered participants by best lap and uses
     * the fastest.
     */
    private Component buildRaceResultShowcase(ResultDetail detail) {
        boolean raceResult = isRaceResult(detail);
        // Sorted by numeric position; non-numeric positions map to Integer.MAX_VALUE and go last.
        // Standings are not PI-filtered here.
        List<ResultStanding> standings = detail.standings().stream()
                .sorted(java.util.Comparator.comparingInt(standing -> sortPosition(standing.position())))
                .toList();
        List<ResultParticipant> rankedParticipants = displayParticipants(detail);
        // An empty Div is returned when there are neither race standings nor participants left
        // after the PI filter, so no empty banner is shown.
        if ((!raceResult || standings.isEmpty()) && rankedParticipants.isEmpty()) {
            return new Div();
        }
        // When this is false, the check above guarantees rankedParticipants is non-empty, so
        // getFirst and the leader's best lap are safe.
        boolean hasStandings = raceResult && !standings.isEmpty();
        ResultStanding winner = hasStandings ? standings.getFirst() : null;
        // For races, leader is the participant row matching the winner by race number, car and
        // driver; it can be null when no row matches, and the best-lap cell then shows "-".
        ResultParticipant leader = hasStandings
                ? findParticipant(detail, winner).orElse(null)
                : rankedParticipants.getFirst();
        Optional<ResolvedCarImage> heroImage = resolveHeroCarImage(detail, winner, leader);
        String sideTrackImageUrl = resolveSideTrackImageUrl(detail.overview()).orElse(null);
        // Races use the winner's summed lap times, e.g. laps of 1:30.000 and 1:31.500 give 90000 +
        // 91500 = 181500 ms, shown as "03:01.500"; other sessions use the leader's best lap. At 0,
        // races fall back to totalKm text.
        int winnerTotalMs = hasStandings
                ? calculateTotalLapTime(detail, winner)
                : parseResultMillis(leader.bestLap());

        Div showcase = new Div();
        showcase.addClassName("results-race-showcase");

        Div hero = new Div();
        hero.addClassName("results-race-hero");
        Div winnerBlock = new Div();
        winnerBlock.addClassName("results-race-winner");
        // The position badge shows the winner's stored position, or "#1" when it is blank or when
        // there are no standings.
        Span position = new Span("#" + (hasStandings ? valueOrFallback(winner.position(), "1") : "1"));
        position.addClassName("results-race-position");
        Span winnerLabel = new Span(hasStandings ? i18n.text("results.winner") : valueOrFallback(sessionText(detail.overview()), i18n.text("common.session")));
        winnerLabel.addClassName("results-race-winner-label");
        Span driverName = new Span(valueOrFallback(hasStandings ? winner.driverName() : leader.driverName(), "-"));
        driverName.addClassName("results-race-winner-driver");
        Span carName = new Span(valueOrFallback(hasStandings ? winner.carName() : leader.carName(), "-"));
        carName.addClassName("results-race-winner-car");
        Div meta = new Div();
        meta.addClassName("results-race-meta");
        meta.add(
                raceMetaBlock(i18n.text("common.time"), winnerTotalMs > 0
                        ? formatMillis(winnerTotalMs)
                        : hasStandings ? valueOrFallback(winner.totalKm(), "-") : "-"),
                raceMetaBlock(i18n.text("dashboard.bestLap"), leader != null ? valueOrFallback(leader.bestLap(), "-") : "-"));
        winnerBlock.add(position, winnerLabel, driverName, carName, meta);
        hero.add(winnerBlock);
        // The car image is added only when CarImageService resolves one; its object position is
        // passed as a CSS custom property for the stylesheet.
        if (heroImage.isPresent()) {
            ResolvedCarImage resolved = heroImage.get();
            Image image = new Image(resolved.url(), valueOrFallback(hasStandings ? winner.carName() : leader.carName(), "Race Car"));
            image.addClassName("results-race-hero-image");
            image.getStyle().set("--car-image-position", resolved.objectPosition());
            hero.add(image);
        }

        Div body = new Div();
        body.addClassName("results-race-body");
        // The body holds the race standing table or the best-lap session ranking, plus the sidebar
        // with track image and session facts.
        body.add(hasStandings
                ? buildRaceStandingList(standings, detail)
                : buildSessionStandingList(rankedParticipants));
        body.add(buildRaceSidebar(detail, Optional.ofNullable(sideTrackImageUrl)));

        showcase.add(hero, body);
        return showcase;
    }

    /**
     * Adds four selectable chart cards sharing one driver list ordered by finishing position; the
     * position chart is added only when the file has standings.
     */
    private Component buildFilteredStatisticsSection(ResultDetail detail) {
        Div section = new Div();
        section.addClassName("results-race-statistics-section");
        List<ResultParticipant> drivers = statisticsDrivers(detail);
        // Only the presence of standings is checked here, not the session type, so a non-race file
        // with standings still gets a position chart.
        if (!detail.standings().isEmpty()) {
            section.add(buildSelectableChartCard(
                    "Positionsverlauf",
                    drivers,
                    8,
                    selectedKeys -> buildPositionChangeChart(detail, selectedKeys)));
        }
        section.add(
                buildSelectableChartCard("Rundenzeit-Verlauf", drivers, 8,
                        selectedKeys -> buildLapTimeEvolutionChart(detail, selectedKeys)),
                buildSelectableChartCard("Rundenzeit-Konsistenz", drivers, 8,
                        selectedKeys -> buildLapConsistencyCandlestickChart(detail, selectedKeys)),
                buildSelectableChartCard("Sektorvergleich", drivers, 6,
                        selectedKeys -> buildSectorComparisonChart(detail, selectedKeys)));
        return section;
    }

    /**
     * Builds a card with one checkbox per participant and a chart that is rebuilt on each toggle;
     * the first defaultSelectionSize participants start ticked.
     */
    private Component buildSelectableChartCard(
            String title,
            List<ResultParticipant> participants,
            int defaultSelectionSize,
            Function<Set<String>, Component> chartFactory) {
        Div card = new Div();
        card.addClassNames("results-card", "results-race-stat-card");
        H3 heading = new H3(title);
        heading.addClassName("dashboard-section-title");
        Div layout = new Div();
        layout.addClassName("results-race-stat-layout");
        Div selector = new Div();
        selector.addClassName("results-race-stat-selector");
        Div chartHost = new Div();
        chartHost.addClassName("results-race-stat-chart");
        // A LinkedHashSet keeps insertion order and ignores participants that share a key; it is
        // captured and mutated by the checkbox listeners.
        LinkedHashSet<String> selectedKeys = participants.stream()
                .limit(defaultSelectionSize)
                .map(this::participantKey)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        // Each render passes an immutable copy to the chart factory. Every factory used here
        // treats an empty set as "all drivers", so unticking every box shows all of them again.
        Runnable renderChart = () -> {
            chartHost.removeAll();
            chartHost.add(chartFactory.apply(Set.copyOf(selectedKeys)));
        };
        // Without participants no checkboxes are built and the chart factory is never called.
        if (participants.isEmpty()) {
            chartHost.add(emptyText("Keine Daten vorhanden."));
        } else {
            for (ResultParticipant participant : participants) {
                String key = participantKey(participant);
                Checkbox checkbox = new Checkbox(participantLabel(participant));
                checkbox.addClassName("results-race-stat-driver-toggle");
                checkbox.setValue(selectedKeys.contains(key));
                // Adding or removing the key and then rebuilding keeps the chart in step with the
                // ticked boxes.
                checkbox.addValueChangeListener(event -> {
                    if (event.getValue()) {
                        selectedKeys.add(key);
                    } else {
                        selectedKeys.remove(key);
                    }
                    renderChart.run();
                });
                selector.add(checkbox);
            }
            renderChart.run();
        }
        layout.add(selector, chartHost);
        card.add(heading, layout);
        return card;
    }

    /**
     * Generic titled card used by the aggregate dashboard.
     */
    private Component dashboardCard(String title, Component body) {
        Div card = new Div();
        card.addClassName("results-card");
        H3 heading = new H3(title);
        heading.addClassName("dashboard-section-title");
        card.add(heading, body);
        return card;
    }

    /**
     * Lists the first three standings by numeric position, each as "driver | car | PI value |
     * class" with "-" for blanks.
     */
    private Component buildPodiumCard(List<ResultStanding> standings) {
        List<ResultStanding> podium = standings.stream()
                .sorted(java.util.Comparator.comparingInt(standing -> sortPosition(standing.position())))
                .limit(3)
                .toList();
        if (podium.isEmpty()) {
            return emptyText(i18n.text("results.noStandings"));
        }
        Div body = new Div();
        body.getStyle().set("display", "grid");
        body.getStyle().set("gap", "var(--lumo-space-s)");
        for (ResultStanding standing : podium) {
            Div block = new Div();
            block.addClassName("results-info-card");
            Span label = new Span("#" + standing.position());
            label.addClassName("dashboard-info-label");
            String driver = value(standing.driverName()).isBlank() ? "-" : standing.driverName();
            String car = value(standing.carName()).isBlank() ? "-" : standing.carName();
            String pi = formatPerformanceIndicator(standing.performanceIndicator());
            String klass = value(standing.performanceClass()).isBlank() ? "-" : standing.performanceClass();
            Span valueSpan = new Span(driver + " | " + car + " | PI " + pi + " | " + klass);
            valueSpan.addClassName("dashboard-info-value");
            block.add(label, valueSpan);
            body.add(block);
        }
        return body;
    }

    /**
     * Race table: the leader row shows its total time, lapped rows show the lap deficit and the
     * others show their time gap. The caller passes it only when standings is non-empty, as
     * getFirst requires.
     */
    private Component buildRaceStandingList(List<ResultStanding> standings, ResultDetail detail) {
        Div standingsCard = new Div();
        standingsCard.addClassName("results-race-standings");
        Div header = new Div();
        header.addClassName("results-race-standings-header");
        header.add(
                raceTableCell(i18n.text("common.position"), "results-race-pos-cell"),
                raceTableCell(i18n.text("common.driver"), "results-race-driver-cell"),
                raceTableCell(i18n.text("common.car"), "results-race-car-cell"),
                raceTableCell(i18n.text("common.time"), "results-race-lap-cell"),
                raceTableCell(i18n.text("dashboard.bestLap"), "results-race-lap-cell"),
                raceTableCell(i18n.text("common.laps"), "results-race-laps-cell"),
                raceTableCell(i18n.text("common.status"), "results-race-status-cell"));
        standingsCard.add(header);

        // The first sorted standing is the reference for all gaps; its total uses PI-filtered
        // laps, so with a PI filter the reference can drop to 0 and gaps show "-".
        ResultStanding leader = standings.getFirst();
        int leaderMs = calculateTotalLapTime(detail, leader);
        // The leader's lap count comes from the matching participant row and is 0 when no row
        // matches, which turns off the lap-deficit branch.
        int leaderLaps = findParticipant(detail, leader)
                .map(participant -> parseIntValue(participant.lapCount()))
                .orElse(0);
        for (ResultStanding standing : standings) {
            ResultParticipant participant = findParticipant(detail, standing).orElse(null);
            int totalMs = calculateTotalLapTime(detail, standing);
            int lapCount = participant == null ? 0 : parseIntValue(participant.lapCount());
            String timeText = "-";
            // A driver with fewer laps shows the deficit, e.g. leader 20 and driver 18 give "+2
            // Runden", 19 gives "+1 Runde"; otherwise the gap is total minus leader, floored at 0,
            // e.g. 1805250 − 1800000 gives "+00:05.250".
            if (leaderLaps > 0 && lapCount > 0 && lapCount < leaderLaps) {
                int lapGap = leaderLaps - lapCount;
                timeText = "+" + lapGap + (lapGap == 1 ? " Runde" : " Runden");
            } else if (totalMs > 0 && leaderMs > 0) {
                timeText = standing == leader ? formatMillis(totalMs) : "+" + formatMillis(Math.max(0, totalMs - leaderMs));
            }
            Div row = new Div();
            row.addClassName("results-race-standings-row");
            // Status cell: "DNF" or "DNS" from energyType is shown as is; any other value shows
            // the localized finished text.
            row.add(
                    raceTableCell(valueOrFallback(standing.position(), "-"), "results-race-pos-cell"),
                    raceTableCell(valueOrFallback(standing.driverName(), "-"), "results-race-driver-cell"),
                    raceTableCell(valueOrFallback(standing.carName(), "-"), "results-race-car-cell"),
                    raceTableCell(timeText, "results-race-lap-cell"),
                    raceTableCell(participant != null ? valueOrFallback(participant.bestLap(), "-") : "-", "results-race-lap-cell"),
                    raceTableCell(participant != null ? valueOrFallback(participant.lapCount(), "-") : "-", "results-race-laps-cell"),
                    raceStatusCell(resultStatus(List.of("DNF", "DNS").contains(standing.energyType()) ? standing.energyType() : "", i18n.text("results.finished"))));
            standingsCard.add(row);
        }
        return standingsCard;
    }

    /**
     * Non-race ranking in list order, position = index + 1, with gaps measured against the first
     * participant's best lap; the status is always the localized finished text. Requires a
     * non-empty list.
     */
    private Component buildSessionStandingList(List<ResultParticipant> participants) {
        Div standingsCard = new Div();
        standingsCard.addClassName("results-race-standings");
        Div header = new Div();
        header.addClassName("results-race-standings-header");
        header.add(
                raceTableCell(i18n.text("common.position"), "results-race-pos-cell"),
                raceTableCell(i18n.text("common.driver"), "results-race-driver-cell"),
                raceTableCell(i18n.text("common.car"), "results-race-car-cell"),
                raceTableCell(i18n.text("common.time"), "results-race-lap-cell"),
                raceTableCell(i18n.text("dashboard.bestLap"), "results-race-lap-cell"),
                raceTableCell(i18n.text("common.laps"), "results-race-laps-cell"),
                raceTableCell(i18n.text("common.status"), "results-race-status-cell"));
        standingsCard.add(header);

        // Reference best lap from the first row; if it is missing (0), every gap shows "-".
        int leaderBestLap = parseResultMillis(participants.getFirst().bestLap());
        for (int index = 0; index < participants.size(); index++) {
            ResultParticipant participant = participants.get(index);
            int bestLap = parseResultMillis(participant.bestLap());
            String timeText = "-";
            // Example: leader 1:39.600 and this row 1:40.100 give "+00:00.500"; the first row
            // shows its own best lap.
            if (bestLap > 0 && leaderBestLap > 0) {
                timeText = index == 0 ? formatMillis(bestLap) : "+" + formatMillis(Math.max(0, bestLap - leaderBestLap));
            }
            Div row = new Div();
            row.addClassName("results-race-standings-row");
            row.add(
                    raceTableCell(String.valueOf(index + 1), "results-race-pos-cell"),
                    raceTableCell(valueOrFallback(participant.driverName(), "-"), "results-race-driver-cell"),
                    raceTableCell(valueOrFallback(participant.carName(), "-"), "results-race-car-cell"),
                    raceTableCell(timeText, "results-race-lap-cell"),
                    raceTableCell(valueOrFallback(participant.bestLap(), "-"), "results-race-lap-cell"),
                    raceTableCell(valueOrFallback(participant.lapCount(), "-"), "results-race-laps-cell"),
                    raceStatusCell(i18n.text("results.finished")));
            standingsCard.add(row);
        }
        return standingsCard;
    }

    /**
     * Applies the PI filter; race participants keep the order the service returned, while other
     * sessions are sorted by best lap, then driver, then car, both case-insensitively.
     */
    private List<ResultParticipant> displayParticipants(ResultDetail detail) {
        List<ResultParticipant> participants = filterByPerformanceClass(detail.participants());
        if (isRaceResult(detail)) {
            return participants;
        }
        // participantBestLapSortKey puts participants without a valid best lap at the end; blank
        // names compare as "-".
        return participants.stream()
                .sorted(java.util.Comparator
                        .comparingInt(this::participantBestLapSortKey)
                        .thenComparing(participant -> valueOrFallback(participant.driverName(), "-"), String.CASE_INSENSITIVE_ORDER)
                        .thenComparing(participant -> valueOrFallback(participant.carName(), "-"), String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    /**
     * Valid best lap in milliseconds, or Integer.MAX_VALUE when the text is missing or
     * unparseable, so such rows sort last.
     */
    private int participantBestLapSortKey(ResultParticipant participant) {
        int bestLap = parseResultMillis(participant.bestLap());
        return bestLap > 0 ? bestLap : Integer.MAX_VALUE;
    }

    /**
     * Sidebar card with the optional track image followed by track, session, server, time and lap
     * count.
     */
    private Component buildRaceSidebar(ResultDetail detail, Optional<String> sideTrackImageUrl) {
        Div sidebar = new Div();
        sidebar.addClassName("results-race-sidebar");
        Div trackCard = new Div();
        trackCard.addClassName("results-race-side-card");
        // The image is added only when the URL is present and not blank.
        sideTrackImageUrl.filter(this::hasText).ifPresent(url -> {
            Image image = new Image(url, trackText(detail.overview()));
            image.addClassName("results-race-track-image");
            trackCard.add(image);
        });
        trackCard.add(
                raceSideHeading(i18n.text("common.track")),
                raceSideValue(trackText(detail.overview())),
                raceSidePair(i18n.text("common.session"), valueOrFallback(sessionText(detail.overview()), "-")),
                raceSidePair(i18n.text("results.server"), serverText(detail.overview())),
                raceSidePair(i18n.text("common.time"), valueOrFallback(detail.overview().timestamp(), "-")),
                raceSidePair(i18n.text("common.laps"), String.valueOf(detail.overview().lapCount())));
        sidebar.add(trackCard);
        return sidebar;
    }

    /**
     * Joins a standing to its participant row by trimmed "raceNumber|car|driver" key; the first
     * match wins when several rows share a key.
     */
    private Optional<ResultParticipant> findParticipant(ResultDetail detail, ResultStanding standing) {
        String standingKey = participantKey(standing.driverName(), standing.raceNumber(), standing.carName());
        return detail.participants().stream()
                .filter(participant -> participantKey(participant.driverName(), participant.raceNumber(), participant.carName()).equals(standingKey))
                .findFirst();
    }

    private Div raceMetaBlock(String label, String value) {
        Div block = new Div();
        block.addClassName("results-race-meta-block");
        block.add(raceSideHeading(label), raceSideValue(value));
        return block;
    }

    private Span raceSideHeading(String text) {
        Span span = new Span(text);
        span.addClassName("results-race-side-heading");
        return span;
    }

    private Span raceSideValue(String text) {
        Span span = new Span(valueOrFallback(text, "-"));
        span.addClassName("results-race-side-value");
        return span;
    }

    private Div raceSidePair(String label, String value) {
        Div pair = new Div();
        pair.addClassName("results-race-side-pair");
        pair.add(raceSideHeading(label), raceSideValue(value));
        return pair;
    }

    private Span raceTableCell(String value, String className) {
        Span span = new Span(valueOrFallback(value, "-"));
        span.addClassName(className);
        return span;
    }

    /**
     * Adds the ok class when the status is "finished" or the localized finished text (ignoring
     * case), otherwise the invalid class, so "DNF" and "DNS" render as invalid.
     */
    private Span raceStatusCell(String value) {
        String status = valueOrFallback(value, "-");
        Span span = new Span(status);
        span.addClassNames("results-race-status-cell", "results-race-status-badge",
                isFinishedStatus(status) ? "results-race-status-ok" : "results-race-status-invalid");
        return span;
    }

    /**
     * Blank or "-" raw status falls back to the given default.
     */
    private String resultStatus(String rawStatus, String defaultStatus) {
        String normalized = value(rawStatus);
        return normalized.isBlank() || "-".equals(normalized) ? defaultStatus : normalized;
    }

    /**
     * Comparison is case-insensitive and accepts both the English word and the localized finished
     * text.
     */
    private boolean isFinishedStatus(String status) {
        String normalized = value(status).toLowerCase(Locale.ROOT);
        String finished = value(i18n.text("results.finished")).toLowerCase(Locale.ROOT);
        return normalized.equals("finished") || normalized.equals(finished);
    }

    /**
     * Sums the driver's PI-filtered lap times by participant key; unparseable laps count as 0, so
     * a driver whose laps are all filtered out totals 0.
     */
    private int calculateTotalLapTime(ResultDetail detail, ResultStanding standing) {
        String key = participantKey(standing.driverName(), standing.raceNumber(), standing.carName());
        return filterLapsByPerformanceClass(detail.laps()).stream()
                .filter(lap -> participantKey(lap.driver(), lap.raceNumber(), lap.car()).equals(key))
                .map(ResultLap::lapTime)
                .mapToInt(this::parseResultMillis)
                .sum();
    }

    /**
     * Uses the winner's car when there is one, otherwise the leader's, and empty strings when both
     * are null; the "hero" argument selects the banner variant from CarImageService.
     */
    private Optional<ResolvedCarImage> resolveHeroCarImage(ResultDetail detail, ResultStanding winner, ResultParticipant leader) {
        String carId = winner != null ? winner.carId() : leader == null ? "" : leader.carId();
        String carName = winner != null ? winner.carName() : leader == null ? "" : leader.carName();
        String performanceClass = winner != null ? winner.performanceClass() : leader == null ? "" : leader.performanceClass();
        return carImageService.findBestImage(detail.overview().fileName(), carId, carName, performanceClass, "hero");
    }

    /**
     * Looks for a track map under images/tracks/maps, trying svg first, then png, jpg, jpeg and
     * webp.
     */
    private Optional<String> resolveTrackMapImageUrl(ResultOverview overview) {
        return findTrackAssetUrl(overview, "images/tracks/maps", List.of("svg", "png", "jpg", "jpeg", "webp"));
    }

    /**
     * The image stored on the server setup profile wins; only without one is a side image searched
     * under images/tracks/side.
     */
    private Optional<String> resolveSideTrackImageUrl(ResultOverview overview) {
        Optional<String> setupImage = resolveProfileImageUrl(overview.serverSetupId());
        if (setupImage.isPresent()) {
            return setupImage;
        }
        return findTrackAssetUrl(overview, "images/tracks/side", List.of("jpg", "jpeg", "png", "webp"));
    }

    /**
     * Loads the profile once per setup id and turns its image path into a display URL; a missing
     * profile or unusable path is cached as empty.
     */
    private Optional<String> resolveProfileImageUrl(Long serverSetupId) {
        if (serverSetupId == null) {
            return Optional.empty();
        }
        // computeIfAbsent stores the Optional, empty or not, so repeated renders reuse the first
        // lookup.
        return profileImageUrlCache.computeIfAbsent(serverSetupId, id -> profileService.findById(id)
                .map(AceServerProfile::getImagePath)
                .flatMap(this::normalizeDisplayImageUrl));
    }

    /**
     * The cache key combines base path, trimmed track, layout and extension list, so map and side
     * lookups for the same track are cached separately.
     */
    private Optional<String> findTrackAssetUrl(ResultOverview overview, String basePath, List<String> extensions) {
        String cacheKey = basePath + "|" + value(overview.trackName()) + "|" + value(overview.trackLayoutName()) + "|"
                + String.join(",", extensions);
        return trackAssetUrlCache.computeIfAbsent(cacheKey,
                ignored -> findTrackAssetUrlUncached(overview, basePath, extensions));
    }

    /**
     * Tries each name candidate with each extension in order and returns the first public path
     * that exists as a classpath resource; the search scans every jar for that resource.
     */
    private Optional<String> findTrackAssetUrlUncached(ResultOverview overview, String basePath, List<String> extensions) {
        PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
        for (String candidate : trackImageCandidates(overview)) {
            for (String extension : extensions) {
                // Example: track "Red Hill" with layout "GP" first tries
                // "/images/tracks/side/red-hill-gp.jpg".
                String publicPath = "/" + basePath + "/" + candidate + "." + extension;
                // Static web files are looked up under META-INF/resources, while the returned URL
                // is the public path without that prefix.
                String classpathPattern = "classpath*:/META-INF/resources" + publicPath;
                try {
                    if (resolver.getResources(classpathPattern).length > 0) {
                        return Optional.of(publicPath);
                    }
                } catch (IOException ignored) {
                    // A failed lookup is treated like a missing asset.
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Name candidates, most specific first: "track-layout", then layout alone, then track alone,
     * all as slugs.
     */
    private List<String> trackImageCandidates(ResultOverview overview) {
        java.util.Set<String> candidates = new LinkedHashSet<>();
        String track = slug(overview.trackName());
        String layout = slug(overview.trackLayoutName());
        // The LinkedHashSet drops repeats while keeping order, e.g. when the layout slug equals
        // the track slug.
        if (hasText(track) && hasText(layout)) {
            candidates.add(track + "-" + layout);
        }
        if (hasText(layout)) {
            candidates.add(layout);
        }
        if (hasText(track)) {
            candidates.add(track);
        }
        return new ArrayList<>(candidates);
    }

    /**
     * Turns a stored image path into a URL the browser can load, or empty when the path is not
     * accepted.
     */
    private Optional<String> normalizeDisplayImageUrl(String rawPath) {
        String normalized = value(rawPath);
        if (!hasText(normalized)) {
            return Optional.empty();
        }
        // Absolute http(s) URLs and root-relative paths are used unchanged.
        if (normalized.startsWith("http://") || normalized.startsWith("https://") || normalized.startsWith("/")) {
            return Optional.of(normalized);
        }
        // Relative paths under images/, themes/ or icons/ get a leading slash, so
        // "images/setups/a.png" becomes "/images/setups/a.png"; other relative paths such as
        // "uploads/a.png" return empty.
        if (normalized.startsWith("images/") || normalized.startsWith("themes/") || normalized.startsWith("icons/")) {
            return Optional.of("/" + normalized);
        }
        return Optional.empty();
    }

    /**
     * An empty key set means "all drivers" for the position chart.
     */
    private Component buildPositionChangeChart(ResultDetail detail) {
        return buildPositionChangeChart(detail, java.util.Set.of());
    }

    /**
     * Line chart of each selected driver's position after every result lap, built from
     * positionEvolution and keyed by the same participantKey the checkboxes use.
     */
    private Component buildPositionChangeChart(ResultDetail detail, java.util.Set<String> selectedKeys) {
        List<PositionSeries> series = positionEvolution(detail).stream()
                .filter(driverSeries -> selectedKeys.isEmpty() || selectedKeys.contains(driverSeries.key()))
                .toList();
        // Also reached when the file has no standings, because positionEvolution then returns an
        // empty list.
        if (series.isEmpty()) {
            return emptyText("Keine Positionsdaten fuer den Rennverlauf vorhanden.");
        }
        var options = chartBaseOption();
        options.putObject("tooltip").put("trigger", "axis").put("formatter", "__acevo_tooltip_position__");
        options.putObject("legend").put("type", "scroll").put("top", 0);
        var dataZoom = JSON.arrayNode();
        dataZoom.addObject().put("type", "inside");
        dataZoom.addObject().put("type", "slider").put("bottom", 0);
        options.set("dataZoom", dataZoom);
        options.putObject("grid").put("left", 70).put("right", 20).put("top", 40).put("bottom", 50);
        // Taking the labels from the first series is enough because positionEvolution gives every
        // series the same labels list.
        options.putObject("xAxis").put("type", "category").set("data", toTextArray(series.get(0).labels()));
        // The inverted axis puts position 1 at the top; its maximum is the highest position in any
        // selected series, e.g. 14 when the last car ran 14th.
        options.putObject("yAxis")
                .put("type", "value")
                .put("inverse", true)
                .put("min", 1)
                .put("max", series.stream().flatMap(driverSeries -> driverSeries.positions().stream())
                        .filter(Objects::nonNull).mapToInt(Integer::intValue).max().orElse(1))
                .putObject("axisLabel")
                .put("formatter", "__acevo_position_axis__");
        // connectNulls bridges gaps, and smooth lines without symbols keep dense lap data
        // readable.
        var chartSeries = JSON.arrayNode();
        for (PositionSeries driverSeries : series) {
            var values = JSON.arrayNode();
            driverSeries.positions().forEach(values::add);
            chartSeries.addObject()
                    .put("name", driverSeries.driver())
                    .put("type", "line")
                    .put("smooth", true)
                    .put("connectNulls", true)
                    .put("showSymbol", false)
                    .set("data", values);
        }
        options.set("series", chartSeries);
        EChartsComponent chart = new EChartsComponent("420px");
        chart.setOptions(options);
        return chart;
    }

    private Component buildLapTimeEvolutionChart(ResultDetail detail) {
        return buildLapTimeEvolutionChart(detail, java.util.Set.of());
    }

    /**
     * One line per selected participant across laps L1 to the highest driver lap, with the y value
     * being that lap's time in milliseconds.
     */
    private Component buildLapTimeEvolutionChart(ResultDetail detail, java.util.Set<String> selectedKeys) {
        List<ResultParticipant> topParticipants = filterByPerformanceClass(detail.participants()).stream()
                .sorted(java.util.Comparator.comparingInt(participant ->
                        parseResultMillis(participant.bestLap()) <= 0 ? Integer.MAX_VALUE : parseResultMillis(participant.bestLap())))
                .filter(participant -> selectedKeys.isEmpty() || selectedKeys.contains(participantKey(participant)))
                .toList();
        if (topParticipants.isEmpty()) {
            return emptyText("Keine Rundenzeiten fuer den Verlauf vorhanden.");
        }
        // Keyed by participant key in best-lap order; if two rows share a key, the first (faster)
        // one is kept.
        Map<String, ResultParticipant> selected = topParticipants.stream()
                .collect(Collectors.toMap(
                        participant -> participantKey(participant.driverName(), participant.raceNumber(), participant.carName()),
                        participant -> participant,
                        (left, right) -> left,
                        LinkedHashMap::new));
        // Keeps only PI-filtered laps belonging to the selected participants; the sort by driver
        // lap number feeds maxLap and gives stable order.
        List<ResultLap> laps = filterLapsByPerformanceClass(detail.laps()).stream()
                .filter(lap -> selected.containsKey(participantKey(lap.driver(), lap.raceNumber(), lap.car())))
                .sorted(java.util.Comparator.comparingInt(lap -> parseIntValue(lap.driverLap())))
                .toList();
        if (laps.isEmpty()) {
            return emptyText("Keine Rundenzeiten fuer den Verlauf vorhanden.");
        }
        // maxLap sets the x-axis length; 0 means no lap had a parseable number, so no chart is
        // drawn.
        int maxLap = laps.stream()
                .map(ResultLap::driverLap)
                .mapToInt(this::parseIntValue)
                .max()
                .orElse(0);
        if (maxLap <= 0) {
            return emptyText("Keine Rundenzeiten fuer den Verlauf vorhanden.");
        }
        // Labels L1 to Ln always start at lap 1, even if the data begins later.
        List<String> labels = new ArrayList<>();
        for (int lapNumber = 1; lapNumber <= maxLap; lapNumber++) {
            labels.add("L" + lapNumber);
        }
        var options = chartBaseOption();
        options.putObject("tooltip").put("trigger", "axis").put("formatter", "__acevo_tooltip_ms__");
        options.putObject("legend").put("type", "scroll").put("top", 0);
        var dataZoom = JSON.arrayNode();
        dataZoom.addObject().put("type", "inside");
        dataZoom.addObject().put("type", "slider").put("bottom", 0);
        options.set("dataZoom", dataZoom);
        options.putObject("grid").put("left", 70).put("right", 20).put("top", 40).put("bottom", 50);
        options.putObject("xAxis").put("type", "category").set("data", toTextArray(labels));
        options.putObject("yAxis").put("type", "value").putObject("axisLabel").put("formatter", "__acevo_ms_axis__");

        var series = JSON.arrayNode();
        int colorIndex = 0;
        for (Map.Entry<String, ResultParticipant> entry : selected.entrySet()) {
            String key = entry.getKey();
            ResultParticipant participant = entry.getValue();
            // Maps lap number to lap time; for a duplicate lap number the first entry wins.
            Map<Integer, Integer> lapTimesByLap = laps.stream()
                    .filter(lap -> key.equals(participantKey(lap.driver(), lap.raceNumber(), lap.car())))
                    .collect(Collectors.toMap(
                            lap -> parseIntValue(lap.driverLap()),
                            lap -> parseResultMillis(lap.lapTime()),
                            (left, right) -> left,
                            LinkedHashMap::new));
            var values = JSON.arrayNode();
            // Missing or zero laps become null, e.g. laps 1, 2 and 4 with maxLap 4 give [t1, t2,
            // null, t4], and connectNulls draws across lap 3.
            for (int lapNumber = 1; lapNumber <= maxLap; lapNumber++) {
                Integer lapTime = lapTimesByLap.get(lapNumber);
                if (lapTime != null && lapTime > 0) {
                    values.add(lapTime);
                } else {
                    values.addNull();
                }
            }
            // Colors follow the map's order, so the fastest selected driver gets the first palette
            // color.
            String color = chartColor(colorIndex++);
            ObjectNode line = series.addObject()
                    .put("name", value(participant.driverName()).isBlank() ? "-" : participant.driverName())
                    .put("type", "line")
                    .put("smooth", false)
                    .put("connectNulls", true)
                    .put("showSymbol", true)
                    .set("data", values);
            line.putObject("lineStyle").put("width", 3).put("color", color);
            line.putObject("itemStyle").put("color", color);
        }
        options.set("series", series);
        EChartsComponent chart = new EChartsComponent("420px");
        chart.setOptions(options);
        return chart;
    }

    /**
     * Consistency chart over a plain lap list with every driver included; the aggregate dashboard
     * passes laps merged from several files.
     */
    private Component buildLapConsistencyCandlestickChart(List<ResultLap> sourceLaps) {
        return buildLapConsistencyCandlestickChart(sourceLaps, java.util.Set.of());
    }

    /**
     * Detail-view entry point: applies the PI filter to this file's laps, then builds the chart
     * for the selected keys.
     */
    private Component buildLapConsistencyCandlestickChart(ResultDetail detail, java.util.Set<String> selectedKeys) {
        return buildLapConsistencyCandlestickChart(filterLapsByPerformanceClass(detail.laps()), selectedKeys);
    }

    /**
     * Despite the candlestick name, this draws one line per driver showing each lap's gap to that
     * driver's own best lap; for example, best 1:30.000 and lap 1:31.250 give 1250 ms.
     */
    private Component buildLapConsistencyCandlestickChart(List<ResultLap> sourceLaps, java.util.Set<String> selectedKeys) {
        List<ResultLap> laps = sourceLaps.stream()
                .filter(lap -> selectedKeys.isEmpty() || selectedKeys.contains(participantKey(lap.driver(), lap.raceNumber(), lap.car())))
                .filter(lap -> parseResultMillis(lap.lapTime()) > 0)
                .toList();
        // At least two valid laps in total are needed; a single lap has nothing to compare
        // against.
        if (laps.size() < 2) {
            return emptyText("Keine ausreichenden Rundenzeiten fuer den Konsistenzvergleich vorhanden.");
        }
        int maxLap = laps.stream()
                .map(ResultLap::driverLap)
                .mapToInt(this::parseIntValue)
                .max()
                .orElse(0);
        if (maxLap <= 0) {
            return emptyText("Keine ausreichenden Rundenzeiten fuer den Konsistenzvergleich vorhanden.");
        }
        var options = chartBaseOption();
        options.putObject("tooltip").put("trigger", "axis").put("formatter", "__acevo_tooltip_ms__");
        options.putObject("legend").put("type", "scroll").put("top", 0);
        options.putObject("grid").put("left", 70).put("right", 20).put("top", 40).put("bottom", 80);
        var xAxis = options.putObject("xAxis").put("type", "category");
        List<String> labels = new ArrayList<>();
        for (int lapNumber = 1; lapNumber <= maxLap; lapNumber++) {
            labels.add("L" + lapNumber);
        }
        xAxis.set("data", toTextArray(labels));
        options.putObject("yAxis").put("type", "value").putObject("axisLabel").put("formatter", "__acevo_ms_axis__");
        var series = JSON.arrayNode();
        // Laps are grouped by display label, so rows with the same driver, race number and car
        // merge into one line, also across files in the aggregate view.
        Map<String, List<ResultLap>> lapsByDriver = laps.stream()
                .collect(Collectors.groupingBy(
                        lap -> participantLabel(lap.driver(), lap.raceNumber(), lap.car()),
                        LinkedHashMap::new,
                        Collectors.toList()));
        int colorIndex = 0;
        for (Map.Entry<String, List<ResultLap>> entry : lapsByDriver.entrySet()) {
            // The driver's fastest positive lap is the zero line of their series.
            int bestLap = entry.getValue().stream()
                    .map(ResultLap::lapTime)
                    .mapToInt(this::parseResultMillis)
                    .filter(value -> value > 0)
                    .min()
                    .orElse(0);
            if (bestLap <= 0) {
                continue;
            }
            // Gap per lap number, floored at 0; if several laps share a number, such as merged
            // files, the first one wins.
            Map<Integer, Integer> deltasByLap = entry.getValue().stream()
                    .collect(Collectors.toMap(
                            lap -> parseIntValue(lap.driverLap()),
                            lap -> Math.max(0, parseResultMillis(lap.lapTime()) - bestLap),
                            (left, right) -> left,
                            LinkedHashMap::new));
            var values = JSON.arrayNode();
            for (int lapNumber = 1; lapNumber <= maxLap; lapNumber++) {
                Integer delta = deltasByLap.get(lapNumber);
                if (delta != null) {
                    values.add(delta);
                } else {
                    values.addNull();
                }
            }
            String color = chartColor(colorIndex++);
            ObjectNode line = series.addObject()
                    .put("name", entry.getKey())
                    .put("type", "line")
                    .put("smooth", false)
                    .put("connectNulls", true)
                    .put("showSymbol", true)
                    .set("data", values);
            line.putObject("lineStyle").put("width", 3).put("color", color);
            line.putObject("itemStyle").put("color", color);
        }
        // Returns the empty text when no group produced a series.
        if (series.isEmpty()) {
            return emptyText("Keine ausreichenden Rundenzeiten fuer den Konsistenzvergleich vorhanden.");
        }
        options.set("series", series);
        EChartsComponent chart = new EChartsComponent("420px");
        chart.setOptions(options);
        return chart;
    }

    private Component buildSectorComparisonChart(ResultDetail detail) {
        return buildSectorComparisonChart(detail, java.util.Set.of());
    }

    /**
     * Compares each selected driver's best S1, S2 and S3 times, taken from laps with all three
     * sectors and from separate sector records, and adds a note on how much data was used.
     */
    private Component buildSectorComparisonChart(ResultDetail detail, java.util.Set<String> selectedKeys) {
        List<ResultLap> laps = filterLapsByPerformanceClass(detail.laps()).stream()
                .filter(lap -> selectedKeys.isEmpty() || selectedKeys.contains(participantKey(lap.driver(), lap.raceNumber(), lap.car())))
                .toList();
        // Sector records go through the same PI and selection filters as laps, using their own
        // driver, number and car fields.
        List<ResultSector> sectors = filterSectorsByPerformanceClass(detail.sectors()).stream()
                .filter(sector -> selectedKeys.isEmpty() || selectedKeys.contains(participantKey(sector.driverName(), sector.raceNumber(), sector.carName())))
                .toList();
        // Only laps where all three sectors parse to a positive value count as full sector laps.
        List<ResultLap> completeSectorLaps = laps.stream().filter(this::hasCompleteSectors).toList();
        if (completeSectorLaps.isEmpty() && sectors.isEmpty()) {
            return emptyText("Keine Sektordaten vorhanden.");
        }
        var options = chartBaseOption();
        options.putObject("tooltip").put("trigger", "axis").put("formatter", "__acevo_tooltip_ms__");
        options.putObject("legend").put("type", "scroll").put("top", 0);
        options.putObject("grid").put("left", 70).put("right", 20).put("top", 40).put("bottom", 60);
        options.putObject("xAxis").put("type", "category").set("data", toTextArray(List.of("S1", "S2", "S3")));
        options.putObject("yAxis").put("type", "value").putObject("axisLabel").put("formatter", "__acevo_ms_axis__");

        var series = JSON.arrayNode();
        // Both sources feed one map keyed by display label, so a driver's full-lap and
        // partial-sector bests merge into one series.
        Map<String, SectorBest> sectorBestByDriver = new LinkedHashMap<>();
        Map<String, List<ResultLap>> lapsByDriver = completeSectorLaps.stream()
                .collect(Collectors.groupingBy(
                        lap -> participantLabel(lap.driver(), lap.raceNumber(), lap.car()),
                        LinkedHashMap::new,
                        Collectors.toList()));
        // bestPositive keeps the smaller positive value, so sectors missing in one source do not
        // erase the other.
        for (Map.Entry<String, List<ResultLap>> entry : lapsByDriver.entrySet()) {
            SectorBest best = sectorBestByDriver.computeIfAbsent(entry.getKey(), ignored -> new SectorBest());
            best.s1 = bestPositive(best.s1, bestSector(entry.getValue(), ResultLap::sectorOne));
            best.s2 = bestPositive(best.s2, bestSector(entry.getValue(), ResultLap::sectorTwo));
            best.s3 = bestPositive(best.s3, bestSector(entry.getValue(), ResultLap::sectorThree));
        }
        // Separate sector records can improve a best time even when no lap of that driver had all
        // three sectors.
        for (ResultSector sector : sectors) {
            String label = participantLabel(sector.driverName(), sector.raceNumber(), sector.carName());
            SectorBest best = sectorBestByDriver.computeIfAbsent(label, ignored -> new SectorBest());
            int value = parseResultMillis(sector.sectorTime());
            // Sector names match "S1", "S2" or "S3" ignoring case; other names still create an
            // empty entry, which the all-zero check below skips.
            if ("S1".equalsIgnoreCase(sector.sector())) {
                best.s1 = bestPositive(best.s1, value);
            } else if ("S2".equalsIgnoreCase(sector.sector())) {
                best.s2 = bestPositive(best.s2, value);
            } else if ("S3".equalsIgnoreCase(sector.sector())) {
                best.s3 = bestPositive(best.s3, value);
            }
        }
        // A driver with no positive sector time gets no series; gaps inside a series become nulls
        // via addNumberOrNull.
        int colorIndex = 0;
        for (Map.Entry<String, SectorBest> entry : sectorBestByDriver.entrySet()) {
            SectorBest best = entry.getValue();
            // All three sectors at 0 means nothing usable was found for this label.
            if (best.s1 <= 0 && best.s2 <= 0 && best.s3 <= 0) {
                continue;
            }
            var values = JSON.arrayNode();
            addNumberOrNull(values, best.s1);
            addNumberOrNull(values, best.s2);
            addNumberOrNull(values, best.s3);
            String color = chartColor(colorIndex++);
            ObjectNode line = series.addObject()
                    .put("name", entry.getKey())
                    .put("type", "line")
                    .put("smooth", false)
                    .put("connectNulls", true)
                    .put("showSymbol", true)
                    .set("data", values);
            line.putObject("lineStyle").put("width", 3).put("color", color);
            line.putObject("itemStyle").put("color", color);
        }
        if (series.isEmpty()) {
            return emptyText("Keine Sektordaten vorhanden.");
        }
        options.set("series", series);
        EChartsComponent chart = new EChartsComponent("460px");
        chart.setOptions(options);
        var wrapper = new Div();
        wrapper.addClassName("results-chart-stack");
        // The note counts full sector laps against all selected laps, plus the number of separate
        // sector records.
        wrapper.add(chart, buildSectorCoverageNote(laps, completeSectorLaps.size(), sectors.size()));
        return wrapper;
    }

    /**
     * Bar chart counting PI-filtered participants per PI value in ascending order; for example PIs
     * 600, 600 and 650 give labels ["600", "650"] with values [2, 1].
     */
    private Component buildPerformanceDistributionChart(ResultDetail detail) {
        Map<Integer, Long> counts = filterByPerformanceClass(detail.participants()).stream()
                .map(ResultParticipant::performanceIndicator)
                .filter(Objects::nonNull)
                .collect(Collectors.groupingBy(indicator -> indicator, TreeMap::new, Collectors.counting()));
        if (counts.isEmpty()) {
            return emptyText("Keine PI-Daten vorhanden.");
        }
        var options = chartBaseOption();
        options.putObject("tooltip").put("trigger", "axis");
        options.putObject("grid").put("left", 60).put("right", 20).put("top", 20).put("bottom", 40);
        options.putObject("xAxis").put("type", "category").set("data",
                toTextArray(counts.keySet().stream().map(String::valueOf).toList()));
        options.putObject("yAxis").put("type", "value");
        var values = JSON.arrayNode();
        counts.values().forEach(values::add);
        options.set("series", JSON.arrayNode().addObject()
                .put("name", "PI")
                .put("type", "bar")
                .set("data", values));
        EChartsComponent chart = new EChartsComponent("340px");
        chart.setOptions(options);
        return chart;
    }

    /**
     * One chart line: participant key for selection, display name, shared x labels and the
     * position after each label.
     */
    private record PositionSeries(String key, String driver, List<String> labels, List<Integer> positions) {
    }

    /**
     * Replays laps in result-lap order and re-ranks every driver after each lap, starting from the
     * start grid, to record a position history per driver. Returns nothing when the file has no
     * standings.
     */
    private List<PositionSeries> positionEvolution(ResultDetail detail) {
        List<ResultStanding> sortedStandings = detail.standings().stream()
                .sorted(java.util.Comparator.comparingInt(standing -> sortPosition(standing.position())))
                .toList();
        if (sortedStandings.isEmpty()) {
            return List.of();
        }
        Map<String, RaceState> states = new LinkedHashMap<>();
        // Fallback start is the standing's index in finishing order, used for drivers whose
        // starting position is missing or not numeric.
        int fallbackStart = 1;
        for (ResultStanding standing : sortedStandings) {
            // sortPosition returns Integer.MAX_VALUE for blank or non-numeric input, which marks
            // "no start position".
            int startPosition = sortPosition(standing.startingPosition());
            if (startPosition == Integer.MAX_VALUE) {
                startPosition = fallbackStart;
            }
            String key = participantKey(standing.driverName(), standing.raceNumber(), standing.carName());
            states.put(key, new RaceState(standing.driverName(), startPosition, startPosition));
            fallbackStart++;
        }
        List<String> labels = new ArrayList<>();
        labels.add("Start");
        Map<String, List<Integer>> history = new LinkedHashMap<>();
        states.forEach((key, state) -> history.put(key, new ArrayList<>(List.of(state.position))));
        // Sorted by result lap number; unparseable numbers become 0 and are replayed first.
        List<ResultLap> sortedLaps = detail.laps().stream()
                .sorted(java.util.Comparator.comparingInt(lap -> parseIntValue(lap.resultLap())))
                .toList();
        for (ResultLap lap : sortedLaps) {
            String key = participantKey(lap.driver(), lap.raceNumber(), lap.car());
            // A driver seen only in laps is added at the next free position, with history padded
            // by one entry per label so far, so it lines up with the others.
            RaceState state = states.computeIfAbsent(key, ignored -> {
                int next = states.size() + 1;
                history.put(key, repeatPosition(labels.size(), next));
                return new RaceState(lap.driver(), next, next);
            });
            // Completed laps is the highest driver lap seen, so laps replayed out of order cannot
            // reduce it.
            state.completedLaps = Math.max(state.completedLaps, parseIntValue(lap.driverLap()));
            // Unparseable lap times add 0, which can rank that driver ahead of others on the same
            // lap count.
            state.cumulativeMs += Math.max(0, parseResultMillis(lap.lapTime()));

            // Re-rank everyone after each lap: most laps first, then lowest cumulative time.
            List<RaceState> ranked = states.values().stream()
                    .sorted(java.util.Comparator
                            .comparingInt(RaceState::completedLaps).reversed()
                            .thenComparingLong(RaceState::cumulativeMs)
                            .thenComparingInt(RaceState::startPosition)
                            .thenComparing(RaceState::driver, String.CASE_INSENSITIVE_ORDER))
                    .toList();
            // Example: A with 2 laps and 180000 ms, B with 2 laps and 179500 ms and C with 1 lap
            // rank as B 1, A 2, C 3.
            for (int index = 0; index < ranked.size(); index++) {
                ranked.get(index).position = index + 1;
            }
            // One label per replayed lap, so label count stays one more than the number of laps
            // (for "Start").
            labels.add("RL " + lap.resultLap());
            // Every driver gets an entry for this lap, keeping all histories the same length as
            // labels.
            states.forEach((driverKey, driverState) -> history.computeIfAbsent(driverKey, ignored -> new ArrayList<>())
                    .add(driverState.position));
        }
        // Series are ordered by final replayed position, so the legend lists the leader first.
        return states.entrySet().stream()
                .sorted(java.util.Comparator.comparingInt(entry -> entry.getValue().position))
                .map(entry -> new PositionSeries(
                        entry.getKey(),
                        entry.getValue().driver,
                        labels,
                        history.getOrDefault(entry.getKey(), List.of())))
                .toList();
    }

    /**
     * Returns a mutable list of count copies of value; the lap replay appends to it afterwards.
     */
    private ArrayList<Integer> repeatPosition(int count, int value) {
        ArrayList<Integer> positions = new ArrayList<>();
        for (int index = 0; index < count; index++) {
            positions.add(value);
        }
        return positions;
    }

    /**
     * Trimmed "raceNumber|car|driver" key that ties standings, participants, laps and sectors
     * together; ("A", "7", "GT") gives "7|GT|A", and null parts become empty, as in "||A".
     */
    private String participantKey(String driver, String raceNumber, String carName) {
        return value(raceNumber) + "|" + value(carName) + "|" + value(driver);
    }

    private String participantKey(ResultParticipant participant) {
        return participantKey(participant.driverName(), participant.raceNumber(), participant.carName());
    }

    private String participantLabel(ResultParticipant participant) {
        return participantLabel(participant.driverName(), participant.raceNumber(), participant.carName());
    }

    /**
     * Display text "driver #number - car", leaving out blank parts, e.g. "A #7 - GT"; a blank
     * driver shows "-".
     */
    private String participantLabel(String driver, String raceNumber, String carName) {
        String driverValue = valueOrFallback(driver, "-");
        String carValue = value(carName);
        String raceNumberValue = value(raceNumber);
        StringBuilder label = new StringBuilder(driverValue);
        if (!raceNumberValue.isBlank()) {
            label.append(" #").append(raceNumberValue);
        }
        if (!carValue.isBlank()) {
            label.append(" - ").append(carValue);
        }
        return label.toString();
    }

    /**
     * Participants for the chart selectors, ordered by finishing position from the standings and
     * then by driver name ignoring case; participants without a standing come after all ranked
     * ones.
     */
    private List<ResultParticipant> statisticsDrivers(ResultDetail detail) {
        Map<String, Integer> positionByKey = detail.standings().stream()
                .collect(Collectors.toMap(
                        standing -> participantKey(standing.driverName(), standing.raceNumber(), standing.carName()),
                        standing -> sortPosition(standing.position()),
                        (left, right) -> left,
                        LinkedHashMap::new));
        // The same PI filter as the detail grids is applied, so the checkbox list matches what the
        // tabs show.
        return filterByPerformanceClass(detail.participants()).stream()
                .sorted(java.util.Comparator
                        .comparingInt((ResultParticipant participant) ->
                                positionByKey.getOrDefault(participantKey(participant), Integer.MAX_VALUE))
                        .thenComparing(ResultParticipant::driverName, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    /**
     * Mutable per-driver state for the lap replay; position is overwritten after every re-rank,
     * and startPosition breaks ties.
     */
    private static class RaceState {
        private final String driver;
        private final int startPosition;
        private int position;
        private int completedLaps;
        private long cumulativeMs;

        private RaceState(String driver, int startPosition, int position) {
            this.driver = driver == null || driver.isBlank() ? "-" : driver;
            this.startPosition = startPosition;
            this.position = position;
        }

        private String driver() {
            return driver;
        }

        private int startPosition() {
            return startPosition;
        }

        private int completedLaps() {
            return completedLaps;
        }

        private long cumulativeMs() {
            return cumulativeMs;
        }
    }

    /**
     * True only when S1, S2 and S3 all parse to a positive time.
     */
    private boolean hasCompleteSectors(ResultLap lap) {
        return parseResultMillis(lap.sectorOne()) > 0
                && parseResultMillis(lap.sectorTwo()) > 0
                && parseResultMillis(lap.sectorThree()) > 0;
    }

    /**
     * Fastest positive time for one sector across the given laps, or 0 when none parse.
     */
    private int bestSector(List<ResultLap> laps, java.util.function.Function<ResultLap, String> sectorExtractor) {
        return laps.stream()
                .map(sectorExtractor)
                .mapToInt(this::parseResultMillis)
                .filter(value -> value > 0)
                .min()
                .orElse(0);
    }

    /**
     * Best S1 to S3 times in milliseconds for one label; 0 means no time found yet.
     */
    private static class SectorBest {
        private int s1;
        private int s2;
        private int s3;
    }

    /**
     * Non-positive values become null so the chart leaves a gap instead of drawing zero.
     */
    private void addNumberOrNull(com.fasterxml.jackson.databind.node.ArrayNode values, int value) {
        if (value > 0) {
            values.add(value);
        } else {
            values.addNull();
        }
    }

    /**
     * Wraps around the palette by modulo, so any non-negative index is valid.
     */
    private String chartColor(int index) {
        return CHART_COLORS.get(index % CHART_COLORS.size());
    }

    private Component buildSectorCoverageNote(List<ResultLap> allLaps, int completeSectorLapCount) {
        return buildSectorCoverageNote(allLaps, completeSectorLapCount, 0);
    }

    /**
     * Plain-text coverage summary shown under the sector chart.
     */
    private Component buildSectorCoverageNote(List<ResultLap> allLaps, int completeSectorLapCount, int partialSectorCount) {
        Span note = new Span("Volle Sektorrunden: " + completeSectorLapCount + " / " + allLaps.size()
                + " | Teilsektoren: " + partialSectorCount);
        note.addClassName("results-chart-note");
        return note;
    }

    /**
     * Keeps the smaller positive value: (0, 31200) → 31200, (31200, 30900) → 30900, and a
     * candidate ≤ 0 keeps the current value.
     */
    private int bestPositive(int current, int candidate) {
        if (candidate <= 0) {
            return current;
        }
        return current <= 0 || candidate < current ? candidate : current;
    }

    /**
     * Common root for every chart: 250 ms update animation and a toolbox with restore and
     * save-as-image at the right edge.
     */
    private ObjectNode chartBaseOption() {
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

    /**
     * Copies strings into a JSON array for axis data.
     */
    private com.fasterxml.jackson.databind.node.ArrayNode toTextArray(List<String> values) {
        var array = JSON.arrayNode();
        values.forEach(array::add);
        return array;
    }

    /**
     * Shows the results.allResults text while aggregate mode is on and results.overall otherwise.
     */
    private void updateAggregateButton() {
        aggregateButton.setText(aggregateMode ? i18n.text("results.allResults") : i18n.text("results.overall"));
    }

    /**
     * Summary view over every file in filteredResults: loads each detail, builds driver, track and
     * car aggregates, and shows a header, a dashboard of charts and tabbed grids.
     */
    private void renderAggregateResults() {
        List<ResultDetail> details = filteredResults.stream()
                .map(ResultOverview::fileName)
                .map(resultsService::getResultDetail)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .toList();
        if (details.isEmpty()) {
            detailPanel.add(emptyText("Keine gefilterten Results für die Zusammenfassung vorhanden."));
            return;
        }
        // Driver rows honour the PI range via matchesAggregatePerformanceClass, so the driver and
        // lap counts in the header are filtered counts.
        List<AggregateDriverRow> drivers = aggregateDrivers(details);

        Div header = new Div();
        header.addClassName("results-detail-header");
        // The laps tile sums the driver rows' lap counts; tracks and sessions show up to three
        // distinct values plus a "+n" count.
        header.add(
                infoBlock("Results", String.valueOf(details.size())),
                infoBlock(i18n.text("common.drivers"), String.valueOf(drivers.size())),
                infoBlock(i18n.text("common.laps"), String.valueOf(drivers.stream().mapToInt(AggregateDriverRow::lapCount).sum())),
                infoBlock(i18n.text("common.track"), aggregateDistinct(details.stream().map(detail -> trackText(detail.overview())).toList())),
                infoBlock(i18n.text("common.session"), aggregateDistinct(details.stream().map(detail -> sessionText(detail.overview())).toList())));

        List<AggregateTrackRow> tracks = aggregateTracks(details);
        List<AggregateCarRow> cars = aggregateCars(details);

        Tab driversTab = new Tab("Fahrer");
        Tab tracksTab = new Tab("Strecken");
        Tab carsTab = new Tab("Fahrzeuge");
        Tabs tabs = new Tabs(driversTab, tracksTab, carsTab);
        tabs.addClassName("results-tabs");

        Div tabContent = new Div();
        tabContent.addClassName("results-tab-content");
        // Each tab change swaps the content for the matching grid; rows were computed once above
        // and are reused.
        tabs.addSelectedChangeListener(event -> {
            if (event.getSelectedTab() == tracksTab) {
                tabContent.removeAll();
                tabContent.add(buildAggregateTrackGrid(tracks));
            } else if (event.getSelectedTab() == carsTab) {
                tabContent.removeAll();
                tabContent.add(buildAggregateCarGrid(cars));
            } else {
                tabContent.removeAll();
                tabContent.add(buildAggregateDriverGrid(drivers));
            }
        });

        detailPanel.add(
                header,
                buildAggregateDashboard(details, drivers, tracks, cars),
                tabs,
                tabContent);
        // The drivers tab is selected from the start, so its grid is added directly because no
        // change event fires for it.
        tabContent.add(buildAggregateDriverGrid(drivers));
    }

    /**
     * Stacks five cards: driver ranking, track use, car use, lap consistency over the merged laps
     * of every file, and PI distribution.
     */
    private Component buildAggregateDashboard(
            List<ResultDetail> details,
            List<AggregateDriverRow> drivers,
            List<AggregateTrackRow> tracks,
            List<AggregateCarRow> cars) {
        Div row = new Div();
        row.addClassName("results-tab-content");
        row.addClassName("results-dashboard-stack");
        // The consistency card passes laps from every file into one chart, so laps from different
        // files with the same label and lap number share a point.
        row.add(
                dashboardCard("Fahrer-Ranking", buildAggregateDriverChart(drivers)),
                dashboardCard("Strecken-Nutzung", buildAggregateTrackChart(tracks)),
                dashboardCard("Fahrzeug-Nutzung", buildAggregateCarChart(cars)),
                dashboardCard("Rundenzeiten-Konsistenz", buildLapConsistencyCandlestickChart(
                        details.stream().flatMap(detail -> filterLapsByPerformanceClass(detail.laps()).stream()).toList())),
                dashboardCard("PI-Verteilung", buildAggregatePerformanceChart(details)));
        return row;
    }

    /**
     * Splits laps into consecutive chunks and summarizes each as a candle labelled by lap range.
     */
    private List<CandleValue> lapChunks(List<ResultLap> laps) {
        List<CandleValue> chunks = new ArrayList<>();
        // The chunk size is about an eighth of the laps, kept between 5 and 20: 100 laps give
        // ceil(12.5) = 13 (R1-13 … R92-100), 30 laps give 5 and 400 laps give 20.
        int chunkSize = Math.max(5, Math.min(20, (int) Math.ceil(laps.size() / 8.0)));
        for (int start = 0; start < laps.size(); start += chunkSize) {
            int end = Math.min(laps.size(), start + chunkSize);
            List<Integer> values = laps.subList(start, end).stream()
                    .map(lap -> parseResultMillis(lap.lapTime()))
                    .toList();
            CandleValue candle = candle("R" + (start + 1) + "-" + end, values);
            if (candle != null) {
                chunks.add(candle);
            }
        }
        return chunks;
    }

    /**
     * Builds quartiles, min and max from the positive values; fewer than two valid values give
     * null, and the chunk is skipped.
     */
    private CandleValue candle(String label, List<Integer> values) {
        List<Integer> sorted = values.stream().filter(value -> value > 0).sorted().toList();
        if (sorted.size() < 2) {
            return null;
        }
        return new CandleValue(label, percentile(sorted, 25), percentile(sorted, 75), sorted.get(0), sorted.get(sorted.size() - 1));
    }

    /**
     * Index by rounding: for 5 sorted values, the 25th percentile is index round(0.25 × 4) = 1 and
     * the 75th is index 3; the index is clamped to the list.
     */
    private int percentile(List<Integer> sorted, int percentile) {
        int index = Math.min(sorted.size() - 1, Math.max(0, (int) Math.round((percentile / 100.0) * (sorted.size() - 1))));
        return sorted.get(index);
    }

    /**
     * Lap-time summary for one chunk in milliseconds.
     */
    private record CandleValue(String label, int q1, int q3, int min, int max) {
    }

    /**
     * One row per driver, car, class and track, across the filtered files: distinct sessions,
     * summed laps, fastest best lap, and the average of the best laps. Rows without a best lap
     * sort last.
     */
    private List<AggregateDriverRow> aggregateDrivers(List<ResultDetail> details) {
        Map<String, MutableAggregate> aggregates = new LinkedHashMap<>();
        for (ResultDetail detail : details) {
            for (ResultParticipant participant : detail.participants()) {
                if (!matchesAggregatePerformanceClass(participant.performanceIndicator())) {
                    continue;
                }
                // The key joins raw values, so the same driver on a different car, class or track
                // gets a separate row.
                String key = participant.driverName() + "|" + participant.carName() + "|"
                        + participant.performanceClass() + "|" + trackText(detail.overview());
                MutableAggregate aggregate = aggregates.computeIfAbsent(key, ignored -> new MutableAggregate(
                        participant.driverName(),
                        participant.carName(),
                        participant.performanceClass(),
                        trackText(detail.overview())));
                // Sessions are counted by distinct file name, so a driver listed twice in one file
                // counts one session.
                aggregate.addSession(detail.overview().fileName());
                aggregate.addLaps(parseIntValue(participant.lapCount()));
                aggregate.addLapTime(parseResultMillis(participant.bestLap()));
            }
        }
        // Example: best laps of 90000 and 92001 ms in two files give best "01:30.000", average
        // 91000.5 → 91001 ("01:31.001") and 2 sessions.
        return aggregates.values().stream()
                .map(MutableAggregate::driverRow)
                .sorted(java.util.Comparator.comparingInt(row -> row.bestLapMs() <= 0 ? Integer.MAX_VALUE : row.bestLapMs()))
                .toList();
    }

    /**
     * One row per combined track text, sorted by total laps in descending order.
     */
    private List<AggregateTrackRow> aggregateTracks(List<ResultDetail> details) {
        Map<String, MutableAggregate> aggregates = new LinkedHashMap<>();
        for (ResultDetail detail : details) {
            String track = trackText(detail.overview());
            // The session is counted even when every participant of that file falls outside the PI
            // range.
            MutableAggregate aggregate = aggregates.computeIfAbsent(track, ignored -> new MutableAggregate(track, "", "", track));
            aggregate.addSession(detail.overview().fileName());
            for (ResultParticipant participant : detail.participants()) {
                if (!matchesAggregatePerformanceClass(participant.performanceIndicator())) {
                    continue;
                }
                aggregate.addLaps(parseIntValue(participant.lapCount()));
                aggregate.addLapTime(parseResultMillis(participant.bestLap()));
            }
        }
        // Sorted by lap count; the track chart then shows the first 12 rows.
        return aggregates.values().stream()
                .map(MutableAggregate::trackRow)
                .sorted(java.util.Comparator.comparingInt(AggregateTrackRow::lapCount).reversed())
                .toList();
    }

    /**
     * One row per car and performance class across files, sorted by lap count in descending order.
     */
    private List<AggregateCarRow> aggregateCars(List<ResultDetail> details) {
        Map<String, MutableAggregate> aggregates = new LinkedHashMap<>();
        for (ResultDetail detail : details) {
            for (ResultParticipant participant : detail.participants()) {
                if (!matchesAggregatePerformanceClass(participant.performanceIndicator())) {
                    continue;
                }
                // The same car in two classes gives two rows.
                String key = participant.carName() + "|" + participant.performanceClass();
                MutableAggregate aggregate = aggregates.computeIfAbsent(key, ignored -> new MutableAggregate(
                        participant.carName(),
                        participant.carName(),
                        participant.performanceClass(),
                        ""));
                aggregate.addSession(detail.overview().fileName());
                aggregate.addLaps(parseIntValue(participant.lapCount()));
                aggregate.addLapTime(parseResultMillis(participant.bestLap()));
            }
        }
        return aggregates.values().stream()
                .map(MutableAggregate::carRow)
                .sorted(java.util.Comparator.comparingInt(AggregateCarRow::lapCount).reversed())
                .toList();
    }

    /**
     * Driver summary grid; the KM column always shows "-" because driverRow fills it that way.
     */
    private Component buildAggregateDriverGrid(List<AggregateDriverRow> rows) {
        Grid<AggregateDriverRow> grid = new Grid<>(AggregateDriverRow.class, false);
        grid.addClassName("results-detail-grid");
        configureDetailGrid(grid);
        wideColumn(grid.addColumn(AggregateDriverRow::driverName).setHeader(i18n.text("common.driver")), 2);
        wideColumn(grid.addColumn(AggregateDriverRow::track).setHeader(i18n.text("common.track")), 2);
        wideColumn(grid.addColumn(AggregateDriverRow::carName).setHeader(i18n.text("common.car")), 2);
        fixedColumn(grid.addColumn(AggregateDriverRow::performanceClass).setHeader(i18n.text("serverProfile.performanceClass")));
        fixedColumn(grid.addColumn(AggregateDriverRow::bestLap).setHeader(i18n.text("dashboard.bestLap")));
        fixedColumn(grid.addColumn(AggregateDriverRow::averageLap).setHeader("Durchschnitt"));
        fixedColumn(grid.addColumn(AggregateDriverRow::lapCount).setHeader(i18n.text("common.laps")));
        fixedColumn(grid.addColumn(AggregateDriverRow::sessionCount).setHeader("Sessions"));
        fixedColumn(grid.addColumn(AggregateDriverRow::kilometers).setHeader("KM"));
        grid.setItems(rows);
        return resultsGridBlock(grid, rows.isEmpty() ? "Keine aggregierten Fahrerwerte." : "");
    }

    /**
     * Bar chart of the ten fastest driver rows with a best lap; the rows arrive sorted by best
     * lap, and the inverted category axis puts the fastest at the top.
     */
    private Component buildAggregateDriverChart(List<AggregateDriverRow> rows) {
        // Rows without a best lap are dropped before the limit, so they never take one of the ten
        // places.
        List<AggregateDriverRow> filtered = rows.stream()
                .filter(row -> row.bestLapMs() > 0)
                .limit(10)
                .toList();
        if (filtered.isEmpty()) {
            return emptyText("Keine aggregierten Fahrerdaten vorhanden.");
        }
        var options = chartBaseOption();
        options.putObject("tooltip").put("trigger", "axis").put("formatter", "__acevo_tooltip_ms__");
        options.putObject("grid").put("left", 180).put("right", 20).put("top", 20).put("bottom", 20);
        options.putObject("xAxis").put("type", "value").putObject("axisLabel").put("formatter", "__acevo_ms_axis__");
        var categories = JSON.arrayNode();
        var values = JSON.arrayNode();
        filtered.forEach(row -> {
            categories.add(row.driverName() + " | " + row.carName());
            values.add(row.bestLapMs());
        });
        // Categories read "driver | car" to keep rows for the same driver apart.
        options.putObject("yAxis").put("type", "category").put("inverse", true).set("data", categories);
        options.set("series", JSON.arrayNode().addObject()
                .put("name", "Best Lap")
                .put("type", "bar")
                .set("data", values));
        EChartsComponent chart = new EChartsComponent("340px");
        chart.setOptions(options);
        return chart;
    }

    private Component buildAggregateTrackGrid(List<AggregateTrackRow> rows) {
        Grid<AggregateTrackRow> grid = new Grid<>(AggregateTrackRow.class, false);
        grid.addClassName("results-detail-grid");
        configureDetailGrid(grid);
        wideColumn(grid.addColumn(AggregateTrackRow::track).setHeader(i18n.text("common.track")), 3);
        fixedColumn(grid.addColumn(AggregateTrackRow::bestLap).setHeader(i18n.text("dashboard.bestLap")));
        fixedColumn(grid.addColumn(AggregateTrackRow::averageLap).setHeader("Durchschnitt"));
        fixedColumn(grid.addColumn(AggregateTrackRow::lapCount).setHeader(i18n.text("common.laps")));
        fixedColumn(grid.addColumn(AggregateTrackRow::sessionCount).setHeader("Sessions"));
        grid.setItems(rows);
        return resultsGridBlock(grid, rows.isEmpty() ? "Keine aggregierten Streckenwerte." : "");
    }

    /**
     * Track-use bars: value is the lap count, detail is the formatted best lap.
     */
    private Component buildAggregateTrackChart(List<AggregateTrackRow> rows) {
        return buildAggregateUsageChart("Laps", rows.stream()
                .map(row -> new AggregateBarValue(row.track(), row.lapCount(), row.bestLap()))
                .toList());
    }

    private Component buildAggregateCarGrid(List<AggregateCarRow> rows) {
        Grid<AggregateCarRow> grid = new Grid<>(AggregateCarRow.class, false);
        grid.addClassName("results-detail-grid");
        configureDetailGrid(grid);
        wideColumn(grid.addColumn(AggregateCarRow::carName).setHeader(i18n.text("common.car")), 3);
        fixedColumn(grid.addColumn(AggregateCarRow::performanceClass).setHeader(i18n.text("serverProfile.performanceClass")));
        fixedColumn(grid.addColumn(AggregateCarRow::bestLap).setHeader(i18n.text("dashboard.bestLap")));
        fixedColumn(grid.addColumn(AggregateCarRow::averageLap).setHeader("Durchschnitt"));
        fixedColumn(grid.addColumn(AggregateCarRow::lapCount).setHeader(i18n.text("common.laps")));
        fixedColumn(grid.addColumn(AggregateCarRow::sessionCount).setHeader("Sessions"));
        grid.setItems(rows);
        return resultsGridBlock(grid, rows.isEmpty() ? "Keine aggregierten Fahrzeugwerte." : "");
    }

    private Component buildAggregateCarChart(List<AggregateCarRow> rows) {
        return buildAggregateUsageChart("Laps", rows.stream()
                .map(row -> new AggregateBarValue(row.carName(), row.lapCount(), row.bestLap()))
                .toList());
    }

    /**
     * Horizontal bars for the first 12 entries; each data point carries its value and a detail
     * string for the tooltip.
     */
    private Component buildAggregateUsageChart(String seriesName, List<AggregateBarValue> values) {
        List<AggregateBarValue> limited = values.stream().limit(12).toList();
        if (limited.isEmpty()) {
            return emptyText("Keine aggregierten Chart-Daten vorhanden.");
        }
        var options = chartBaseOption();
        options.putObject("tooltip").put("trigger", "item").put("formatter", "__acevo_tooltip_bar__");
        options.putObject("grid").put("left", 180).put("right", 20).put("top", 20).put("bottom", 20);
        var categories = JSON.arrayNode();
        var data = JSON.arrayNode();
        // Objects instead of plain numbers let each bar carry the extra detail text.
        limited.forEach(value -> {
            categories.add(value.label());
            data.addObject().put("value", value.value()).put("detail", value.detail());
        });
        options.putObject("xAxis").put("type", "value");
        options.putObject("yAxis").put("type", "category").put("inverse", true).set("data", categories);
        options.set("series", JSON.arrayNode().addObject()
                .put("name", seriesName)
                .put("type", "bar")
                .set("data", data));
        EChartsComponent chart = new EChartsComponent("340px");
        chart.setOptions(options);
        return chart;
    }

    /**
     * Counts PI values over participants of every filtered file, so a driver appearing in three
     * files counts three times.
     */
    private Component buildAggregatePerformanceChart(List<ResultDetail> details) {
        Map<Integer, Long> counts = details.stream()
                .flatMap(detail -> filterByPerformanceClass(detail.participants()).stream())
                .map(ResultParticipant::performanceIndicator)
                .filter(Objects::nonNull)
                .collect(Collectors.groupingBy(indicator -> indicator, TreeMap::new, Collectors.counting()));
        if (counts.isEmpty()) {
            return emptyText("Keine aggregierten PI-Daten vorhanden.");
        }
        var options = chartBaseOption();
        options.putObject("tooltip").put("trigger", "axis");
        options.putObject("grid").put("left", 60).put("right", 20).put("top", 20).put("bottom", 40);
        options.putObject("xAxis").put("type", "category").set("data",
                toTextArray(counts.keySet().stream().map(String::valueOf).toList()));
        options.putObject("yAxis").put("type", "value");
        var values = JSON.arrayNode();
        counts.values().forEach(values::add);
        options.set("series", JSON.arrayNode().addObject()
                .put("name", "PI")
                .put("type", "bar")
                .set("data", values));
        EChartsComponent chart = new EChartsComponent("340px");
        chart.setOptions(options);
        return chart;
    }

    /**
     * Delegates to the single-value range check: a null PI is excluded only while a range is set.
     */
    private boolean matchesAggregatePerformanceClass(Integer performanceIndicator) {
        return matchesPerformanceRange(performanceIndicator);
    }

    /**
     * Shows up to three distinct non-blank, non-"-" values joined by commas, plus "+n" for the
     * rest; for example tracks A, B, C, D give "A, B, C +1".
     */
    private String aggregateDistinct(List<String> values) {
        List<String> distinct = values.stream()
                .filter(Objects::nonNull)
                .map(String::trim)
                .filter(value -> !value.isBlank() && !"-".equals(value))
                .distinct()
                .limit(3)
                .toList();
        if (distinct.isEmpty()) {
            return "-";
        }
        // The total is counted on the raw values, while the shown list uses trimmed ones.
        long count = values.stream()
                .filter(value -> value != null && !value.isBlank() && !"-".equals(value))
                .distinct()
                .count();
        return count > distinct.size()
                ? String.join(", ", distinct) + " +" + (count - distinct.size())
                : String.join(", ", distinct);
    }

    /**
     * Parses "m:ss.mmm" lap text to milliseconds; null, blank, "-" or other shapes give 0, which
     * every caller treats as "no time".
     */
    private int parseResultMillis(String value) {
        if (value == null || value.isBlank() || "-".equals(value)) {
            return 0;
        }
        // A leading "+" is removed, so gap texts like "+0:01.200" parse to 1200; exactly one colon
        // is required, so "83.456" or "1:02:03.000" give 0.
        String[] minuteSplit = value.replace("+", "").split(":");
        if (minuteSplit.length != 2) {
            return 0;
        }
        // Exactly one dot is required after the minutes.
        String[] secondSplit = minuteSplit[1].split("\\.");
        if (secondSplit.length != 2) {
            return 0;
        }
        try {
            // Example: "1:23.456" → 1 × 60000 + 23 × 1000 + 456 = 83456.
            return (Integer.parseInt(minuteSplit[0]) * 60_000)
                    + (Integer.parseInt(secondSplit[0]) * 1_000)
                    + Integer.parseInt(secondSplit[1]);
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /**
     * Integer parse that returns 0 for null or non-numeric text, so unknown lap numbers and counts
     * act as 0.
     */
    private int parseIntValue(String value) {
        try {
            return Integer.parseInt(value == null ? "0" : value);
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /**
     * Formats milliseconds as "mm:ss.SSS": 83456 → "01:23.456"; minutes are not capped at 59, so
     * 3723000 → "62:03.000"; zero or less shows "-".
     */
    private String formatMillis(int millis) {
        if (millis <= 0) {
            return "-";
        }
        int minutes = millis / 60_000;
        int seconds = (millis % 60_000) / 1_000;
        int rest = millis % 1_000;
        return String.format("%02d:%02d.%03d", minutes, seconds, rest);
    }

    /**
     * Display row for a driver aggregate; bestLapMs keeps the raw number for sorting and for the
     * driver chart.
     */
    private record AggregateDriverRow(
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

    /**
     * Display row for one track: formatted best and average lap, total laps and distinct sessions.
     */
    private record AggregateTrackRow(String track, String bestLap, String averageLap, int lapCount, int sessionCount) {
    }

    private record AggregateCarRow(
            String carName,
            String performanceClass,
            String bestLap,
            String averageLap,
            int lapCount,
            int sessionCount) {
    }

    /**
     * One bar in a usage chart: category label, numeric value and a detail string.
     */
    private record AggregateBarValue(String label, int value, String detail) {
    }

    /**
     * Accumulator shared by the driver, track and car aggregates; it is an inner class so it can
     * call formatMillis.
     */
    private class MutableAggregate {
        private final String label;
        private final String carName;
        private final String performanceClass;
        private final String track;
        /**
         * A TreeSet of file names makes the session count distinct.
         */
        private final java.util.Set<String> sessions = new java.util.TreeSet<>();
        private int bestLapMs;
        private int lapCount;
        /**
         * Sum and count of best-lap samples give the average; the sum is long so many samples
         * cannot overflow int.
         */
        private long bestLapSumMs;
        private int bestLapSamples;

        private MutableAggregate(String label, String carName, String performanceClass, String track) {
            // Blank label, car and track become "-"; a null class becomes "" and shows as an empty
            // cell.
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

        /**
         * Ignores non-positive times, keeps the minimum and adds the time to the average sample.
         */
        private void addLapTime(int lapMs) {
            if (lapMs <= 0) {
                return;
            }
            bestLapMs = bestLapMs <= 0 || lapMs < bestLapMs ? lapMs : bestLapMs;
            bestLapSumMs += lapMs;
            bestLapSamples++;
        }

        private AggregateDriverRow driverRow() {
            // The average is rounded to whole milliseconds and shows "-" when no sample was added.
            return new AggregateDriverRow(
                    label,
                    track,
                    carName,
                    performanceClass,
                    formatMillis(bestLapMs),
                    bestLapSamples <= 0 ? "-" : formatMillis(Math.round((float) bestLapSumMs / bestLapSamples)),
                    lapCount,
                    sessions.size(),
                    "-",
                    bestLapMs);
        }

        private AggregateTrackRow trackRow() {
            return new AggregateTrackRow(
                    label,
                    formatMillis(bestLapMs),
                    bestLapSamples <= 0 ? "-" : formatMillis(Math.round((float) bestLapSumMs / bestLapSamples)),
                    lapCount,
                    sessions.size());
        }

        private AggregateCarRow carRow() {
            return new AggregateCarRow(
                    label,
                    performanceClass,
                    formatMillis(bestLapMs),
                    bestLapSamples <= 0 ? "-" : formatMillis(Math.round((float) bestLapSumMs / bestLapSamples)),
                    lapCount,
                    sessions.size());
        }
    }

    /**
     * Fills the tab area for the given key; unknown keys fall back to participants. Standings are
     * shown unfiltered, while the other tabs apply the PI range.
     */
    private void renderTab(ResultDetail detail, String selectedTab, Div tabContent) {
        tabContent.removeAll();
        if ("standings".equals(selectedTab)) {
            tabContent.add(buildStandingsGrid(detail.standings()));
        } else if ("participants".equals(selectedTab)) {
            tabContent.add(buildParticipantsGrid(displayParticipants(detail)));
        } else if ("optimal".equals(selectedTab)) {
            tabContent.add(buildOptimalLapsGrid(filterOptimalByPerformanceClass(detail.optimalLaps())));
        } else if ("sectors".equals(selectedTab)) {
            tabContent.add(buildSectorsGrid(filterSectorsByPerformanceClass(detail.sectors())));
        } else if ("laps".equals(selectedTab)) {
            tabContent.add(buildLapsGrid(filterLapsByPerformanceClass(detail.laps())));
        } else {
            tabContent.add(buildParticipantsGrid(displayParticipants(detail)));
        }
    }

    /**
     * Participant detail grid with PI, class, best lap and sectors, lap counts and penalties; the
     * empty message appears under the grid when the list is empty.
     */
    private Component buildParticipantsGrid(List<ResultParticipant> participants) {
        Grid<ResultParticipant> grid = new Grid<>(ResultParticipant.class, false);
        grid.addClassName("results-detail-grid");
        configureDetailGrid(grid);
        wideColumn(grid.addColumn(ResultParticipant::driverName).setHeader(i18n.text("common.driver")), 2);
        fixedColumn(grid.addColumn(ResultParticipant::nation).setHeader(i18n.text("common.nation")));
        fixedColumn(grid.addColumn(ResultParticipant::raceNumber).setHeader(i18n.text("common.rankNumber")));
        wideColumn(grid.addColumn(ResultParticipant::carName).setHeader(i18n.text("common.car")), 2);
        wideColumn(grid.addColumn(ResultParticipant::carPreset).setHeader("Preset"), 1);
        fixedColumn(grid.addColumn(participant -> formatPerformanceIndicator(participant.performanceIndicator())).setHeader("PI"));
        fixedColumn(grid.addColumn(ResultParticipant::performanceClass).setHeader(i18n.text("serverProfile.performanceClass")));
        fixedColumn(grid.addColumn(ResultParticipant::bestLap).setHeader(i18n.text("dashboard.bestLap")));
        fixedColumn(grid.addColumn(ResultParticipant::bestLapNumber).setHeader(i18n.text("results.bestInLap")));
        fixedColumn(grid.addColumn(ResultParticipant::bestSectorOne).setHeader("S1"));
        fixedColumn(grid.addColumn(ResultParticipant::bestSectorTwo).setHeader("S2"));
        fixedColumn(grid.addColumn(ResultParticipant::bestSectorThree).setHeader("S3"));
        fixedColumn(grid.addColumn(ResultParticipant::lapCount).setHeader(i18n.text("common.laps")));
        fixedColumn(grid.addColumn(ResultParticipant::validLaps).setHeader("Valid"));
        fixedColumn(grid.addColumn(ResultParticipant::collisions).setHeader(i18n.text("results.collisions")));
        fixedColumn(grid.addColumn(ResultParticipant::penalties).setHeader(i18n.text("results.penalties")));
        fixedColumn(grid.addColumn(ResultParticipant::penaltyTime).setHeader("Penalty Zeit"));
        grid.setItems(participants);
        return resultsGridBlock(grid, participants.isEmpty() ? i18n.text("results.noParticipants") : "");
    }

    /**
     * Optimal-lap grid: best sectors, their sum as optimal lap and the delta to the best lap, as
     * delivered by the service.
     */
    private Component buildOptimalLapsGrid(List<ResultOptimalLap> optimalLaps) {
        Grid<ResultOptimalLap> grid = new Grid<>(ResultOptimalLap.class, false);
        grid.addClassName("results-detail-grid");
        configureDetailGrid(grid);
        wideColumn(grid.addColumn(ResultOptimalLap::driverName).setHeader(i18n.text("common.driver")), 2);
        fixedColumn(grid.addColumn(ResultOptimalLap::nation).setHeader(i18n.text("common.nation")));
        fixedColumn(grid.addColumn(ResultOptimalLap::raceNumber).setHeader(i18n.text("common.rankNumber")));
        wideColumn(grid.addColumn(ResultOptimalLap::carName).setHeader(i18n.text("common.car")), 2);
        fixedColumn(grid.addColumn(optimal -> formatPerformanceIndicator(optimal.performanceIndicator())).setHeader("PI"));
        fixedColumn(grid.addColumn(ResultOptimalLap::performanceClass).setHeader(i18n.text("serverProfile.performanceClass")));
        fixedColumn(grid.addColumn(ResultOptimalLap::bestSectorOne).setHeader(i18n.text("results.bestSectorOne")));
        fixedColumn(grid.addColumn(ResultOptimalLap::bestSectorTwo).setHeader(i18n.text("results.bestSectorTwo")));
        fixedColumn(grid.addColumn(ResultOptimalLap::bestSectorThree).setHeader(i18n.text("results.bestSectorThree")));
        fixedColumn(grid.addColumn(ResultOptimalLap::optimalLap).setHeader(i18n.text("results.optimalLap")));
        fixedColumn(grid.addColumn(ResultOptimalLap::deltaToBestLap).setHeader(i18n.text("common.reserve")));
        grid.setItems(optimalLaps);
        return resultsGridBlock(grid, optimalLaps.isEmpty() ? i18n.text("results.noOptimalLaps") : "");
    }

    /**
     * Lap grid listing result lap and driver lap numbers, lap and sector times and the
     * personal-best flag for each lap.
     */
    private Component buildLapsGrid(List<ResultLap> laps) {
        Grid<ResultLap> grid = new Grid<>(ResultLap.class, false);
        grid.addClassName("results-detail-grid");
        configureDetailGrid(grid);
        fixedColumn(grid.addColumn(ResultLap::resultLap).setHeader(i18n.text("results.resultLap")));
        fixedColumn(grid.addColumn(ResultLap::driverLap).setHeader(i18n.text("results.driverLap")));
        wideColumn(grid.addColumn(ResultLap::driver).setHeader(i18n.text("common.driver")), 2);
        fixedColumn(grid.addColumn(ResultLap::raceNumber).setHeader(i18n.text("common.rankNumber")));
        wideColumn(grid.addColumn(ResultLap::car).setHeader(i18n.text("common.car")), 2);
        fixedColumn(grid.addColumn(lap -> formatPerformanceIndicator(lap.performanceIndicator())).setHeader("PI"));
        fixedColumn(grid.addColumn(ResultLap::performanceClass).setHeader(i18n.text("serverProfile.performanceClass")));
        fixedColumn(grid.addColumn(ResultLap::lapTime).setHeader(i18n.text("results.lapTime")));
        fixedColumn(grid.addColumn(ResultLap::sectorOne).setHeader("S1"));
        fixedColumn(grid.addColumn(ResultLap::sectorTwo).setHeader("S2"));
        fixedColumn(grid.addColumn(ResultLap::sectorThree).setHeader("S3"));
        fixedColumn(grid.addColumn(ResultLap::personalBest).setHeader(i18n.text("results.personalBest")));
        grid.setItems(laps);
        return resultsGridBlock(grid, laps.isEmpty() ? i18n.text("results.noLaps") : "");
    }

    /**
     * Grid of separate sector records with their lap, split name, time, completeness, source and
     * timestamp.
     */
    private Component buildSectorsGrid(List<ResultSector> sectors) {
        Grid<ResultSector> grid = new Grid<>(ResultSector.class, false);
        grid.addClassName("results-detail-grid");
        configureDetailGrid(grid);
        wideColumn(grid.addColumn(ResultSector::driverName).setHeader(i18n.text("common.driver")), 2);
        fixedColumn(grid.addColumn(ResultSector::raceNumber).setHeader(i18n.text("common.rankNumber")));
        wideColumn(grid.addColumn(ResultSector::carName).setHeader(i18n.text("common.car")), 2);
        fixedColumn(grid.addColumn(sector -> formatPerformanceIndicator(sector.performanceIndicator())).setHeader("PI"));
        fixedColumn(grid.addColumn(ResultSector::performanceClass).setHeader(i18n.text("serverProfile.performanceClass")));
        fixedColumn(grid.addColumn(ResultSector::lapNumber).setHeader(i18n.text("results.driverLap")));
        fixedColumn(grid.addColumn(ResultSector::sector).setHeader("Split"));
        fixedColumn(grid.addColumn(ResultSector::sectorTime).setHeader(i18n.text("common.time")));
        fixedColumn(grid.addColumn(ResultSector::completeLap).setHeader("Status"));
        fixedColumn(grid.addColumn(ResultSector::source).setHeader("Quelle"));
        fixedColumn(grid.addColumn(ResultSector::timestamp).setHeader(i18n.text("common.time")));
        grid.setItems(sectors);
        return resultsGridBlock(grid, sectors.isEmpty() ? "Keine Teilsektoren vorhanden." : "");
    }

    /**
     * Standings grid sorted by numeric position, with non-numeric positions last.
     */
    private Component buildStandingsGrid(List<ResultStanding> standings) {
        List<ResultStanding> sortedStandings = standings.stream()
                .sorted(java.util.Comparator.comparingInt(standing -> sortPosition(standing.position())))
                .toList();
        Grid<ResultStanding> grid = new Grid<>(ResultStanding.class, false);
        grid.addClassName("results-detail-grid");
        configureDetailGrid(grid);
        fixedColumn(grid.addColumn(ResultStanding::position).setHeader(i18n.text("common.position")));
        fixedColumn(grid.addColumn(ResultStanding::startingPosition).setHeader(i18n.text("results.startPosition")));
        wideColumn(grid.addColumn(ResultStanding::driverName).setHeader(i18n.text("common.driver")), 2);
        fixedColumn(grid.addColumn(ResultStanding::raceNumber).setHeader(i18n.text("common.rankNumber")));
        wideColumn(grid.addColumn(ResultStanding::carName).setHeader(i18n.text("common.car")), 2);
        fixedColumn(grid.addColumn(standing -> formatPerformanceIndicator(standing.performanceIndicator())).setHeader("PI"));
        fixedColumn(grid.addColumn(ResultStanding::performanceClass).setHeader(i18n.text("serverProfile.performanceClass")));
        fixedColumn(grid.addColumn(ResultStanding::totalKm).setHeader("KM"));
        fixedColumn(grid.addColumn(ResultStanding::fuelLiters).setHeader(i18n.text("results.fuel")));
        fixedColumn(grid.addColumn(ResultStanding::consumed).setHeader(i18n.text("results.consumption")));
        wideColumn(grid.addColumn(ResultStanding::energyType).setHeader(i18n.text("results.type")), 1);
        fixedColumn(grid.addColumn(ResultStanding::collisions).setHeader(i18n.text("results.collisions")));
        fixedColumn(grid.addColumn(ResultStanding::penalties).setHeader(i18n.text("results.penalties")));
        fixedColumn(grid.addColumn(ResultStanding::penaltyTime).setHeader("Penalty Zeit"));
        grid.setItems(sortedStandings);
        return resultsGridBlock(grid, sortedStandings.isEmpty() ? i18n.text("results.noStandings") : "");
    }

    /**
     * Detail grids share full width and a fixed 320px height, so long tables scroll inside the
     * grid.
     */
    private <T> void configureDetailGrid(Grid<T> grid) {
        grid.setWidthFull();
        grid.setHeight("320px");
    }

    /**
     * Auto width without flex growth: the column keeps its content width and can be resized by the
     * user.
     */
    private <T> Grid.Column<T> fixedColumn(Grid.Column<T> column) {
        return column.setAutoWidth(true).setFlexGrow(0).setResizable(true);
    }

    /**
     * Auto width plus a flex weight, so spare width is shared among wide columns in proportion to
     * flexGrow.
     */
    private <T> Grid.Column<T> wideColumn(Grid.Column<T> column, int flexGrow) {
        return column.setAutoWidth(true).setFlexGrow(flexGrow).setResizable(true);
    }

    /**
     * The grid is always shown; a non-blank message is added below it, so an empty grid is
     * explained.
     */
    private Component resultsGridBlock(Grid<?> grid, String emptyMessage) {
        Div block = new Div();
        block.addClassName("results-grid-block");
        block.add(grid);
        if (emptyMessage != null && !emptyMessage.isBlank()) {
            block.add(emptyText(emptyMessage));
        }
        return block;
    }

    private H3 sectionTitle(String title) {
        H3 heading = new H3(title);
        heading.addClassName("dashboard-section-title");
        return heading;
    }

    /**
     * Three stacked values: driver, car and best lap, with "-" for blanks.
     */
    private Div sessionResultCard(ResultParticipant participant) {
        Div card = new Div();
        card.addClassNames("results-info-card", "results-session-result-card");
        card.add(
                infoValue(valueOrFallback(participant.driverName(), "-")),
                infoValue(valueOrFallback(participant.carName(), "-")),
                infoValue(valueOrFallback(participant.bestLap(), "-")));
        return card;
    }

    private Div infoBlock(String label, String value) {
        return infoBlock(label, value, null);
    }

    /**
     * Label and value card; a blank value shows "-", and an extra class is added only when given.
     */
    private Div infoBlock(String label, String value, String className) {
        Div block = new Div();
        block.addClassName("results-info-card");
        if (className != null && !className.isBlank()) {
            block.addClassName(className);
        }
        Span labelSpan = new Span(label);
        labelSpan.addClassName("dashboard-info-label");
        Span valueSpan = infoValue(value(value).isBlank() ? "-" : value);
        block.add(labelSpan, valueSpan);
        return block;
    }

    private Span infoValue(String value) {
        Span valueSpan = new Span(value);
        valueSpan.addClassName("dashboard-info-value");
        return valueSpan;
    }

    private Paragraph emptyText(String text) {
        Paragraph paragraph = new Paragraph(text);
        paragraph.addClassName("results-empty-text");
        return paragraph;
    }

    /**
     * "track / layout", or whichever of the two is present, or "-" when both are blank.
     */
    private String trackText(ResultOverview result) {
        String track = value(result.trackName());
        String layout = value(result.trackLayoutName());
        if (track.isBlank()) {
            return layout.isBlank() ? "-" : layout;
        }
        if (layout.isBlank()) {
            return track;
        }
        return track + " / " + layout;
    }

    /**
     * "Server id - name", "Server id", the plain name, or "-" when neither id nor name exists; the
     * name has the track suffix removed first.
     */
    private String serverText(ResultOverview result) {
        String serverName = displayServerName(result);
        Long serverId = result.serverInstanceId();
        if (serverId == null) {
            return serverName.isBlank() ? "-" : serverName;
        }
        return serverName.isBlank() ? "Server " + serverId : "Server " + serverId + " - " + serverName;
    }

    private String sessionText(ResultOverview result) {
        return displaySessionType(result.sessionType());
    }

    /**
     * Normalizes known session types regardless of case, e.g. "QUALIFY" → "Qualifying"; unknown
     * types are shown trimmed but unchanged.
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
     * Filter key by server id when there is one, so results from one instance group together even
     * if their names differ.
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
     * Removes a trailing " - track" or " | track" from the server name; for example "Club Night -
     * Ring / GP" with track text "Ring / GP" gives "Club Night".
     */
    private String displayServerName(ResultOverview result) {
        String serverName = value(result.serverName());
        String track = trackText(result);
        if (serverName.isBlank() || track.isBlank() || "-".equals(track)) {
            return serverName;
        }
        // The first separator that matches wins, and the rest is trimmed.
        for (String separator : List.of(" - ", " | ")) {
            String suffix = separator + track;
            if (serverName.endsWith(suffix)) {
                return serverName.substring(0, serverName.length() - suffix.length()).trim();
            }
        }
        return serverName;
    }

    /**
     * Race view needs standings and a session type containing "race" in any case; a race file
     * without standings gets the session layout.
     */
    private boolean isRaceResult(ResultDetail detail) {
        return detail != null
                && !detail.standings().isEmpty()
                && value(detail.overview().sessionType()).toLowerCase(Locale.ROOT).contains("race");
    }

    /**
     * Numeric position, or Integer.MAX_VALUE for blank or non-numeric text so such rows sort last.
     */
    private int sortPosition(String value) {
        try {
            return Integer.parseInt(value(value));
        } catch (RuntimeException ex) {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Null-safe trim used for every comparison in this view; null becomes "".
     */
    private String value(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Trimmed value, or the fallback when the trimmed value is empty.
     */
    private String valueOrFallback(String value, String fallback) {
        String normalized = value(value);
        return normalized.isBlank() ? fallback : normalized;
    }

    /**
     * True when the string is non-null and has a non-space character.
     */
    private boolean hasText(String value) {
        return value != null && !value.trim().isBlank();
    }

    /**
     * Lower-cases, spells out German umlauts and ß, and joins other characters with hyphens:
     * "Große Kurve" → "grosse-kurve"; leading and trailing hyphens are removed.
     */
    private String slug(String value) {
        return value(value)
                .toLowerCase(Locale.ROOT)
                .replace("ä", "ae")
                .replace("ö", "oe")
                .replace("ü", "ue")
                .replace("ß", "ss")
                .replaceAll("[^a-z0-9]+", "-")
                .replaceAll("(^-|-$)", "");
    }

    /**
     * Formats a PI for grids, with "-" for a missing value.
     */
    private String formatPerformanceIndicator(Integer value) {
        return value == null ? "-" : String.valueOf(value);
    }
}
