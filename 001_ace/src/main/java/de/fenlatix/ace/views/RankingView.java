/*
 * Builds a routed Vaadin page that ranks drivers from the RankingData returned by
 * AceRankingService for an optional date range. The page shows a filterable grid, podium and
 * metric cards, a focus-driver card and a set of ECharts dashboards. reload() fetches data and
 * resets the selection. render() rebuilds the page content from the chosen mode list and the
 * search text, and renderDashboard() rebuilds only the focus card and the charts, which is what
 * checkbox ticks and row clicks trigger. The selected driver keys, the focused driver, the
 * user-cleared flag and a driver requested through the URL are shared state that
 * seedDefaultSelection() reconciles on every render. Chart options are built as Jackson JSON trees
 * and handed to EChartsComponent.
 */
package de.fenlatix.ace.views;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.datepicker.DatePicker;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEnterObserver;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import de.fenlatix.ace.i18n.LocalizationService;
import de.fenlatix.ace.persistence.DriverProfile;
import de.fenlatix.ace.persistence.repository.DriverProfileRepository;
import de.fenlatix.ace.services.AceRankingService;
import de.fenlatix.ace.views.components.AnalyticsHelpDialog;
import de.fenlatix.ace.views.components.EChartsComponent;

import java.io.Serializable;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Mounted at the "ranking" route inside MainLayout. Implementing BeforeEnterObserver lets a
 * navigation that carries a driver query parameter preselect that driver after the constructor has
 * already loaded and rendered data.
 */
@Route(value = "ranking", layout = MainLayout.class)
@PageTitle("Ranking")
public class RankingView extends Div implements BeforeEnterObserver {
    /**
     * Shared node factory from which every chart option tree in this view is built.
     */
    private static final JsonNodeFactory JSON = JsonNodeFactory.instance;
    /**
     * Formats history timestamps for the category x axis of the timeline charts as day, month,
     * hour and minute, with no year, in the German locale.
     */
    private static final DateTimeFormatter CHART_DATE = DateTimeFormatter.ofPattern("dd.MM. HH:mm", Locale.GERMANY);
    /**
     * Used only by formatDate to show the filter period in the summary header as day.month.year.
     */
    private static final DateTimeFormatter FILTER_DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy", Locale.GERMANY);
    /**
     * The mode constants are both the ComboBox items and the keys compared in modeLabel,
     * selectedRows and historyScore. Those three switches must list the same modes, because any
     * unmatched value, null included, falls through to the overall branch.
     */
    private static final String MODE_OVERALL = "Overall";
    private static final String MODE_PUBLIC = "Public";
    private static final String MODE_PACE = "Pace";
    private static final String MODE_ACTIVITY = "Activity";
    private static final String MODE_SAFETY = "Safety";
    private static final String MODE_RESULT = "Result";
    /**
     * Set as the top-level ECharts "color" option in baseOption. Series without an explicit colour
     * take these in order, so with more than ten drivers the colours repeat.
     */
    private static final List<String> CHART_COLORS = List.of(
            "#42d392",
            "#5bbcff",
            "#22c55e",
            "#f97316",
            "#e879f9",
            "#f43f5e",
            "#14b8a6",
            "#a78bfa",
            "#38bdf8",
            "#facc15");

    private final AceRankingService rankingService;
    private final LocalizationService i18n;
    private final DriverProfileRepository driverProfileRepository;
    private final ComboBox<String> modeFilter = new ComboBox<>();
    private final DatePicker fromDate = new DatePicker();
    private final DatePicker toDate = new DatePicker();
    private final TextField searchField = new TextField();
    /**
     * Passing false turns off automatic column creation from the record type, so only the columns
     * added in configureGrid appear.
     */
    private final Grid<AceRankingService.RankingRow> grid = new Grid<>(AceRankingService.RankingRow.class, false);
    /**
     * Emptied and refilled on every render(). The grid and the filter fields are long-lived
     * instances that get re-added into it.
     */
    private final Div content = new Div();
    /**
     * Refilled by renderDashboard() and appended to content at the end of render().
     */
    private final Div chartsHost = new Div();
    /**
     * Holds the focus-driver card below the grid. It is rebuilt by renderDashboard() without
     * touching the grid itself.
     */
    private final Div selectedSummaryHost = new Div();
    /**
     * Its text is the driver count, set inside selectedCompareRows() each time the dashboard is
     * rebuilt.
     */
    private final Span selectionStatus = new Span();
    /**
     * German grouping and decimal comma. The constructor limits it to at most one fraction digit,
     * so 1234.56 is shown as "1.234,6" and 12.0 as "12".
     */
    private final NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.GERMANY);
    /**
     * Holds driver keys (see driverKey) chosen for the charts. Keys not present in the current
     * mode list are pruned by keepOnlyAvailableSelections before each render.
     */
    private final Set<String> selectedDriverKeys = new LinkedHashSet<>();

    /**
     * Null until the first reload(). render() returns early while it is null, and selectedRows()
     * dereferences it directly.
     */
    private AceRankingService.RankingData data;
    /**
     * The mode list after search filtering. It feeds the grid, the podium, the metric cards and
     * the level distribution chart, while most charts use the selection instead.
     */
    private List<AceRankingService.RankingRow> currentRows = List.of();
    /**
     * The driver shown in the focus card. It may be outside the selection, because a plain row
     * click sets it without ticking the checkbox.
     */
    private AceRankingService.RankingRow focusedDriver;
    /**
     * Set only by the Clear button. While true, neither seedDefaultSelection nor
     * selectedCompareRows refills the selection with the default top ten, so the charts stay
     * empty.
     */
    private boolean selectionClearedByUser;
    /**
     * The raw "driver" query value from the last navigation. It is kept across reloads, so every
     * later default seeding adds that driver again.
     */
    private String requestedDriverKey;

    public RankingView(
            AceRankingService rankingService,
            LocalizationService i18n,
            DriverProfileRepository driverProfileRepository) {
        this.rankingService = rankingService;
        this.i18n = i18n;
        this.driverProfileRepository = driverProfileRepository;
        // Minimum and maximum fraction digits together give 7 as "7", 7.25 as "7,3" and 7.04 as
        // "7".
        this.numberFormat.setMaximumFractionDigits(1);
        this.numberFormat.setMinimumFractionDigits(0);
        addClassName("results-root");
        addClassName("ranking-root");
        setSizeFull();

        H2 title = new H2(i18n.text("ranking.title"));
        title.addClassName("dashboard-section-title");
        HorizontalLayout titleRow = new HorizontalLayout(
                title,
                AnalyticsHelpDialog.button(i18n, "help.ranking", "/images/help-ranking.svg", 8));
        titleRow.addClassName("results-title-row");
        titleRow.setWidthFull();
        titleRow.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.CENTER);
        titleRow.setJustifyContentMode(FlexComponent.JustifyContentMode.BETWEEN);

        // The filters and grid are configured once here. render() only re-attaches these same
        // instances into freshly built layouts.
        configureModeFilter();
        configureDateFilters();
        configureSearch();
        configureGrid();

        chartsHost.addClassName("ranking-chart-grid");
        selectedSummaryHost.addClassName("ranking-driver-overview");

        content.addClassName("results-detail-panel");
        add(titleRow, content);

        // The first load happens during construction with no requested driver yet. beforeEnter may
        // then reset the selection and render again.
        reload();
    }

    @Override
    public void beforeEnter(BeforeEnterEvent event) {
        // Takes the first value of the "driver" query parameter. When the parameter is absent the
        // field becomes null, which also forgets any request from an earlier navigation.
        requestedDriverKey = event.getLocation().getQueryParameters().getParameters().getOrDefault("driver", List.of())
                .stream()
                .findFirst()
                .orElse(null);
        // A non-blank request clears the selection and the cleared-by-user flag so that
        // seedDefaultSelection takes its default path, selecting the top ten plus the requested
        // driver and focusing that driver. A blank request leaves the current selection untouched.
        if (!value(requestedDriverKey).isBlank()) {
            selectionClearedByUser = false;
            selectedDriverKeys.clear();
            focusedDriver = null;
            render();
        }
    }

    private void configureModeFilter() {
        modeFilter.setLabel(i18n.text("ranking.mode"));
        modeFilter.setItems(MODE_OVERALL, MODE_PUBLIC, MODE_PACE, MODE_ACTIVITY, MODE_SAFETY, MODE_RESULT);
        // The intersection cast with Serializable makes the method-reference instance itself
        // serializable. The same pattern is used for every listener in this class.
        modeFilter.setItemLabelGenerator((ItemLabelGenerator<String> & Serializable) this::modeLabel);
        modeFilter.setValue(MODE_OVERALL);
        modeFilter.setWidth("220px");
        // Switching the mode changes which row list selectedRows() returns, so selections for
        // drivers missing from the new list are dropped before the page is rebuilt.
        modeFilter.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<ComboBox<String>, String>> & Serializable) event -> {
            keepOnlyAvailableSelections();
            render();
        });
    }

    private void configureDateFilters() {
        fromDate.setLabel(i18n.text("common.from"));
        fromDate.setPlaceholder(i18n.text("ranking.start"));
        fromDate.setClearButtonVisible(true);
        fromDate.setWidth("150px");
        fromDate.setLocale(Locale.GERMANY);
        // Both pickers route through applyDateFilter, which validates the range before it fetches
        // new data.
        fromDate.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<DatePicker, LocalDate>> & Serializable) event -> applyDateFilter());
        toDate.setLabel(i18n.text("common.to"));
        toDate.setPlaceholder(i18n.text("ranking.end"));
        toDate.setClearButtonVisible(true);
        toDate.setWidth("150px");
        toDate.setLocale(Locale.GERMANY);
        toDate.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<DatePicker, LocalDate>> & Serializable) event -> applyDateFilter());
    }

    private void configureSearch() {
        searchField.setLabel(i18n.text("ranking.searchDriver"));
        searchField.setPlaceholder(i18n.text("ranking.searchPlaceholder"));
        searchField.setClearButtonVisible(true);
        searchField.setWidthFull();
        // In LAZY mode the value-change event fires only after typing pauses for the timeout set
        // below, 2000 ms, so render() does not run on every keystroke.
        searchField.setValueChangeMode(ValueChangeMode.LAZY);
        searchField.setValueChangeTimeout(2000);
        // render() removes the field from its old toolbar and attaches it to a new one, so the
        // caret is put back at the end of the text afterwards.
        searchField.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<TextField, String>> & Serializable) event -> {
            render();
            refocusSearchField();
        });
    }

    /**
     * Called on every render(), so the buttons and layouts are new each time. The mode, date and
     * search fields are the same long-lived instances, moved into the new toolbar.
     */
    private Component buildToolbar() {
        Button refresh = new Button(
                VaadinIcon.REFRESH.create(),
                (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> reload());
        refresh.getElement().setAttribute("title", i18n.text("common.refresh"));
        refresh.getElement().setAttribute("aria-label", i18n.text("common.refresh"));

        HorizontalLayout toolbar = new HorizontalLayout(modeFilter, fromDate, toDate, searchField);
        toolbar.addClassNames("results-filter-row", "ranking-table-filter-row");
        toolbar.setWidthFull();
        toolbar.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.END);
        toolbar.setFlexGrow(1, searchField);

        // Clearing each picker fires its own value-change listener, which runs applyDateFilter and
        // its reload. The explicit reload then loads the whole range once more.
        Button resetPeriod = new Button(i18n.text("ranking.season"), VaadinIcon.CALENDAR.create(),
                (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                    fromDate.clear();
                    toDate.clear();
                    reload();
                });
        // Selects the first ten drivers of the unfiltered mode list, ignoring the search text, and
        // focuses the first of them. Resetting the cleared flag lets the default fallback work
        // again later.
        Button top10 = new Button("Top 10", VaadinIcon.TROPHY.create(),
                (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                    selectionClearedByUser = false;
                    selectedDriverKeys.clear();
                    selectedRows().stream().limit(10).map(this::driverKey).forEach(selectedDriverKeys::add);
                    focusedDriver = selectedRows().isEmpty() ? null : selectedRows().get(0);
                    render();
                });
        // Sets the cleared flag so that the next render does not reseed the default top ten. The
        // charts and the focus card then stay empty until a driver is ticked.
        Button clear = new Button(i18n.text("common.clear"), VaadinIcon.CLOSE_SMALL.create(),
                (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                    selectionClearedByUser = true;
                    selectedDriverKeys.clear();
                    focusedDriver = null;
                    render();
                });
        selectionStatus.addClassName("ranking-selection-status");
        HorizontalLayout actions = new HorizontalLayout(selectionStatus, resetPeriod, top10, clear, refresh);
        actions.addClassName("ranking-filter-actions");
        actions.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.CENTER);
        toolbar.add(actions);
        return toolbar;
    }

    private void configureGrid() {
        grid.addClassName("results-detail-grid");
        grid.setWidthFull();
        grid.setHeight("520px");
        // Grid selection is off. Chart selection lives in selectedDriverKeys through the checkbox
        // column, and focus is set by clicking a row.
        grid.setSelectionMode(Grid.SelectionMode.NONE);
        // Gives each row a CSS part name from its selection and focus state. The combined name
        // wins when a row is both selected and focused, and other rows get an empty string.
        grid.setPartNameGenerator((SerializableFunction<AceRankingService.RankingRow, String> & Serializable) row -> {
            String key = driverKey(row);
            boolean selected = selectedDriverKeys.contains(key);
            boolean focused = focusedDriver != null && driverKey(focusedDriver).equals(key);
            if (selected && focused) {
                return "ranking-grid-selected-focused";
            }
            if (selected) {
                return "ranking-grid-selected";
            }
            return focused ? "ranking-grid-focused" : "";
        });
        // A frozen first column with one checkbox per row. Each checkbox is built by
        // selectionCheckbox with its initial state read from selectedDriverKeys.
        grid.addColumn(new ComponentRenderer<>((SerializableFunction<AceRankingService.RankingRow, Component> & Serializable) this::selectionCheckbox))
                .setHeader(i18n.text("ranking.charts"))
                .setAutoWidth(true)
                .setFlexGrow(0)
                .setFrozen(true);
        // Every data column has an explicit comparator so that sorting compares the underlying
        // numbers or lowercased names, not the rendered strings.
        grid.addColumn((ValueProvider<AceRankingService.RankingRow, Integer>) AceRankingService.RankingRow::rank)
                .setHeader("#")
                .setAutoWidth(true)
                .setFlexGrow(0)
                .setResizable(true)
                .setSortable(true)
                .setComparator(Comparator.comparingInt(AceRankingService.RankingRow::rank));
        grid.addColumn((ValueProvider<AceRankingService.RankingRow, String>) AceRankingService.RankingRow::driverName)
                .setHeader(i18n.text("common.driver"))
                .setAutoWidth(true)
                .setFlexGrow(2)
                .setResizable(true)
                .setSortable(true)
                .setComparator(Comparator.comparing(row -> row.driverName().toLowerCase(Locale.ROOT)));
        grid.addColumn((ValueProvider<AceRankingService.RankingRow, Integer>) AceRankingService.RankingRow::level)
                .setHeader("Level")
                .setAutoWidth(true)
                .setFlexGrow(0)
                .setResizable(true)
                .setSortable(true)
                .setComparator(Comparator.comparingInt(AceRankingService.RankingRow::level));
        // This column shows German-formatted text. Sorting that text would put "9" after "12,5",
        // so the comparator reads the raw double.
        grid.addColumn((ValueProvider<AceRankingService.RankingRow, String> & Serializable) row -> format(row.xp()))
                .setHeader("XP")
                .setAutoWidth(true)
                .setResizable(true)
                .setSortable(true)
                .setComparator(Comparator.comparingDouble(AceRankingService.RankingRow::xp));
        grid.addColumn((ValueProvider<AceRankingService.RankingRow, String> & Serializable) row -> format(row.overallPoints()))
                .setHeader(i18n.text("ranking.overall"))
                .setAutoWidth(true)
                .setResizable(true)
                .setSortable(true)
                .setComparator(Comparator.comparingDouble(AceRankingService.RankingRow::overallPoints));
        grid.addColumn((ValueProvider<AceRankingService.RankingRow, String> & Serializable) row -> format(row.paceScore()))
                .setHeader("Pace")
                .setAutoWidth(true)
                .setResizable(true)
                .setSortable(true)
                .setComparator(Comparator.comparingDouble(AceRankingService.RankingRow::paceScore));
        grid.addColumn((ValueProvider<AceRankingService.RankingRow, String> & Serializable) row -> format(row.activityScore()))
                .setHeader("Activity")
                .setAutoWidth(true)
                .setResizable(true)
                .setSortable(true)
                .setComparator(Comparator.comparingDouble(AceRankingService.RankingRow::activityScore));
        grid.addColumn((ValueProvider<AceRankingService.RankingRow, String> & Serializable) row -> format(row.safetyScore()))
                .setHeader("Safety")
                .setAutoWidth(true)
                .setResizable(true)
                .setSortable(true)
                .setComparator(Comparator.comparingDouble(AceRankingService.RankingRow::safetyScore));
        grid.addColumn((ValueProvider<AceRankingService.RankingRow, String> & Serializable) row -> format(row.resultScore()))
                .setHeader("Result")
                .setAutoWidth(true)
                .setResizable(true)
                .setSortable(true)
                .setComparator(Comparator.comparingDouble(AceRankingService.RankingRow::resultScore));
        grid.addColumn((ValueProvider<AceRankingService.RankingRow, String> & Serializable) row -> format(row.confidence()))
                .setHeader("Confidence")
                .setAutoWidth(true)
                .setResizable(true)
                .setSortable(true)
                .setComparator(Comparator.comparingDouble(AceRankingService.RankingRow::confidence));
        // Lap columns show m:ss.mmm text and "-" for non-positive times, while the comparator
        // sorts the raw milliseconds, so rows shown as "-" with 0 sort first in ascending order.
        grid.addColumn((ValueProvider<AceRankingService.RankingRow, String> & Serializable) row -> formatLap(row.bestLapMs()))
                .setHeader("Bestlap")
                .setAutoWidth(true)
                .setResizable(true)
                .setSortable(true)
                .setComparator(Comparator.comparingInt(AceRankingService.RankingRow::bestLapMs));
        grid.addColumn((ValueProvider<AceRankingService.RankingRow, String> & Serializable) row -> formatLap(row.top5AverageLapMs()))
                .setHeader("Top5 Avg")
                .setAutoWidth(true)
                .setResizable(true)
                .setSortable(true)
                .setComparator(Comparator.comparingInt(AceRankingService.RankingRow::top5AverageLapMs));
        grid.addColumn((ValueProvider<AceRankingService.RankingRow, Integer>) AceRankingService.RankingRow::validLaps)
                .setHeader(i18n.text("ranking.validLaps"))
                .setAutoWidth(true)
                .setResizable(true)
                .setSortable(true)
                .setComparator(Comparator.comparingInt(AceRankingService.RankingRow::validLaps));
        grid.addColumn((ValueProvider<AceRankingService.RankingRow, String> & Serializable) row -> format(row.validKm()))
                .setHeader("KM")
                .setAutoWidth(true)
                .setResizable(true)
                .setSortable(true)
                .setComparator(Comparator.comparingDouble(AceRankingService.RankingRow::validKm));
        grid.addColumn((ValueProvider<AceRankingService.RankingRow, Integer>) AceRankingService.RankingRow::raceStarts)
                .setHeader("Starts")
                .setAutoWidth(true)
                .setResizable(true)
                .setSortable(true)
                .setComparator(Comparator.comparingInt(AceRankingService.RankingRow::raceStarts));
        grid.addColumn((ValueProvider<AceRankingService.RankingRow, Integer>) AceRankingService.RankingRow::classifiedRaces)
                .setHeader(i18n.text("ranking.finished"))
                .setAutoWidth(true)
                .setResizable(true)
                .setSortable(true)
                .setComparator(Comparator.comparingInt(AceRankingService.RankingRow::classifiedRaces));
        grid.addColumn((ValueProvider<AceRankingService.RankingRow, Integer>) AceRankingService.RankingRow::wins)
                .setHeader(i18n.text("ranking.wins"))
                .setAutoWidth(true)
                .setResizable(true)
                .setSortable(true)
                .setComparator(Comparator.comparingInt(AceRankingService.RankingRow::wins));
        grid.addColumn((ValueProvider<AceRankingService.RankingRow, Integer>) AceRankingService.RankingRow::podiums)
                .setHeader(i18n.text("ranking.podiums"))
                .setAutoWidth(true)
                .setResizable(true)
                .setSortable(true)
                .setComparator(Comparator.comparingInt(AceRankingService.RankingRow::podiums));
        grid.addColumn((ValueProvider<AceRankingService.RankingRow, Integer>) AceRankingService.RankingRow::poles)
                .setHeader("Poles")
                .setAutoWidth(true)
                .setResizable(true)
                .setSortable(true)
                .setComparator(Comparator.comparingInt(AceRankingService.RankingRow::poles));
        grid.addColumn((ValueProvider<AceRankingService.RankingRow, Integer>) AceRankingService.RankingRow::fastestLaps)
                .setHeader("Fastest")
                .setAutoWidth(true)
                .setResizable(true)
                .setSortable(true)
                .setComparator(Comparator.comparingInt(AceRankingService.RankingRow::fastestLaps));
        grid.addColumn((ValueProvider<AceRankingService.RankingRow, Integer>) AceRankingService.RankingRow::collisions)
                .setHeader(i18n.text("ranking.collisions"))
                .setAutoWidth(true)
                .setResizable(true)
                .setSortable(true)
                .setComparator(Comparator.comparingInt(AceRankingService.RankingRow::collisions));
        grid.addColumn((ValueProvider<AceRankingService.RankingRow, Integer>) AceRankingService.RankingRow::penalties)
                .setHeader(i18n.text("ranking.penalties"))
                .setAutoWidth(true)
                .setResizable(true)
                .setSortable(true)
                .setComparator(Comparator.comparingInt(AceRankingService.RankingRow::penalties));
        // A row click changes only the focus, not the chart selection, and rebuilds just the focus
        // card and charts, not the whole page.
        grid.addItemClickListener((ComponentEventListener<ItemClickEvent<AceRankingService.RankingRow>> & Serializable) event -> {
            focusedDriver = event.getItem();
            renderDashboard();
        });
    }

    /**
     * The listener captures this row. Ticking selects the driver, focuses it and clears the
     * user-cleared flag. Unticking removes the driver and drops the focus only when this driver
     * held it.
     */
    private Checkbox selectionCheckbox(AceRankingService.RankingRow row) {
        Checkbox checkbox = new Checkbox();
        checkbox.addClassName("ranking-chart-checkbox");
        checkbox.setAriaLabel(i18n.text("ranking.showDriverInCharts", row.driverName()));
        checkbox.setValue(selectedDriverKeys.contains(driverKey(row)));
        checkbox.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Checkbox, Boolean>> & Serializable) event -> {
            if (event.getValue()) {
                selectionClearedByUser = false;
                selectedDriverKeys.add(driverKey(row));
                focusedDriver = row;
            } else {
                selectedDriverKeys.remove(driverKey(row));
                if (focusedDriver != null && driverKey(focusedDriver).equals(driverKey(row))) {
                    focusedDriver = null;
                }
            }
            renderDashboard();
        });
        return checkbox;
    }

    /**
     * Fetches data for the current picker values, either of which may be null, and resets all
     * selection state, so every reload returns to the default top-ten seeding.
     */
    private void reload() {
        data = rankingService.ranking(fromDate.getValue(), toDate.getValue());
        selectionClearedByUser = false;
        selectedDriverKeys.clear();
        focusedDriver = null;
        render();
    }

    /**
     * The order matters. currentRows is computed first, seedDefaultSelection then fixes selection
     * and focus against the mode list, and only then are the grid items and dependent sections
     * built.
     */
    private void render() {
        if (data == null) {
            return;
        }
        content.removeAll();
        currentRows = filteredRows(selectedRows());
        seedDefaultSelection();
        // Setting new items also makes the grid ask the part-name generator again with the
        // just-seeded selection.
        grid.setItems(currentRows);

        content.add(summaryHeader(data));
        content.add(topStatistics(currentRows));
        content.add(buildRankingSection());
        // Filling chartsHost happens before it is appended, so the charts appear after the ranking
        // section.
        renderDashboard();
        content.add(chartsHost);
    }

    /**
     * Shows the grid and the focus card only when the search leaves at least one row. Otherwise
     * the toolbar stays so that the search can be changed, followed by a no-drivers message.
     */
    private Component buildRankingSection() {
        Div card = new Div();
        card.addClassName("results-card");
        H3 heading = new H3(i18n.text(
                "ranking.modeHeading",
                modeLabel((String) modeFilter.getValue())));
        heading.addClassName("dashboard-section-title");
        card.add(heading, buildToolbar());
        if (currentRows.isEmpty()) {
            card.add(emptyText(i18n.text("ranking.noDriversFound")));
        } else {
            card.add(grid, selectedSummaryHost);
        }
        return card;
    }

    /**
     * The comparison rows are computed once and shared by the focus card and every chart built
     * from the selection, which keeps them in step.
     */
    private void renderDashboard() {
        List<AceRankingService.RankingRow> compareRows = selectedCompareRows();
        selectedSummaryHost.removeAll();
        selectedSummaryHost.add(driverOverview(selectedOverviewDriver(compareRows), compareRows));
        chartsHost.removeAll();
        // Most charts take the selected comparison rows. The track activity, favourite car and
        // collision-by-track or by-car charts use the service's usage rows whatever the selection,
        // and the level distribution uses the search-filtered rows. Any builder that returns null
        // becomes a no-data card.
        chartsHost.add(
                chartCard(i18n.text("ranking.chart.scoreTimeline"), pointsTimelineChart(compareRows), "ranking-feature-card"),
                chartCard(i18n.text("ranking.chart.scoreDistribution"), pointsDistributionChart(compareRows)),
                chartCard(i18n.text("ranking.chart.xpLevel"), xpLevelChart(compareRows)),
                chartCard(i18n.text("ranking.chart.kmByUser"), kmTimelineChart(compareRows)),
                chartCard(i18n.text("ranking.chart.driverProfile"), driverRadarChart(compareRows), "ranking-feature-card"),
                chartCard(i18n.text("ranking.chart.scoreByCategory"), categoryPointsChart(compareRows)),
                chartCard(i18n.text("ranking.chart.pointsByTrack"), trackPointsChart(compareRows), "ranking-feature-card"),
                chartCard(i18n.text("ranking.chart.trackActivity"), trackActivityChart(data.trackRows())),
                chartCard("Pace vs Activity", paceActivityChart(compareRows)),
                chartCard("Safety vs Incidents", safetyIncidentChart(compareRows), "ranking-feature-card"),
                chartCard(i18n.text("ranking.chart.collisionsByDriver"), driverCollisionChart(compareRows)),
                chartCard("Safety Verlauf", safetyTimelineChart(compareRows)),
                chartCard(i18n.text("ranking.chart.favoriteCars"), usagePopularityChart(data.carRows(), i18n.text("common.car")), "ranking-feature-card"),
                chartCard(i18n.text("ranking.chart.startVsWin"), startWinChart(compareRows)),
                chartCard(i18n.text("ranking.chart.raceCompletion"), raceCompletionChart(compareRows)),
                chartCard(i18n.text("ranking.chart.collisionsByTrack"), usageCollisionChart(data.trackRows(), true), "ranking-feature-card"),
                chartCard(i18n.text("ranking.chart.collisionRateByCar"), usageCollisionChart(data.carRows(), false)),
                chartCard(i18n.text("ranking.chart.levelDistribution"), levelDistributionChart(currentRows)));
    }

    /**
     * Header figures come from the service summary. Blank values, such as an absent season start,
     * are shown as "-" by infoBlock.
     */
    private Component summaryHeader(AceRankingService.RankingData data) {
        Div summary = new Div();
        summary.addClassName("results-detail-header");
        summary.add(
                infoBlock(i18n.text("common.drivers"), String.valueOf(data.summary().drivers())),
                infoBlock("Sessions", String.valueOf(data.summary().sessions())),
                infoBlock(i18n.text("ranking.races"), String.valueOf(data.summary().raceSessions())),
                infoBlock("Qualifying", String.valueOf(data.summary().qualifyingSessions())),
                infoBlock("Public", String.valueOf(data.summary().publicSessions())),
                infoBlock(i18n.text("ranking.period"), formatDateRange(data.summary().filterStart(), data.summary().filterEnd())),
                infoBlock(i18n.text("ranking.seasonStart"), data.summary().seasonStart()));
        return summary;
    }

    /**
     * Leaders are taken from the search-filtered rows, so typing a search changes who appears as
     * top driver in these cards.
     */
    private Component topStatistics(List<AceRankingService.RankingRow> rows) {
        Div layout = new Div();
        layout.addClassName("ranking-top-stats");

        Div metrics = new Div();
        metrics.addClassName("ranking-metric-row");
        metrics.add(
                metricCard(i18n.text("ranking.mostPoles"), rows, AceRankingService.RankingRow::poles, false),
                metricCard(i18n.text("ranking.mostLaps"), rows, AceRankingService.RankingRow::validLaps, false),
                metricCard(i18n.text("ranking.bestSafety"), rows, AceRankingService.RankingRow::safetyScore, true),
                metricCard(i18n.text("ranking.mostKm"), rows, AceRankingService.RankingRow::validKm, true));

        layout.add(podiumCard(rows), metrics);
        return layout;
    }

    /**
     * The first three rows of the list, in list order, fill the places. Places with no row, for
     * example two and three when the search matches one driver, show "-" values.
     */
    private Component podiumCard(List<AceRankingService.RankingRow> rows) {
        Div card = new Div();
        card.addClassNames("results-card", "ranking-top3-card");
        H3 title = new H3(i18n.text("ranking.top3Cards"));
        title.addClassName("dashboard-section-title");
        Div list = new Div();
        list.addClassName("ranking-top3-list");
        List<AceRankingService.RankingRow> top = rows.stream().limit(3).toList();
        list.add(
                podiumDriver(1, top.isEmpty() ? null : top.get(0)),
                podiumDriver(2, top.size() > 1 ? top.get(1) : null),
                podiumDriver(3, top.size() > 2 ? top.get(2) : null));
        card.add(title, list);
        return card;
    }

    /**
     * A null row gives placeholder text for every field but still shows the helmet for its place.
     */
    private Component podiumDriver(int place, AceRankingService.RankingRow row) {
        Div item = new Div();
        item.addClassNames("ranking-top3-row", "ranking-top3-place-" + place);
        Span rank = new Span(String.valueOf(place));
        rank.addClassName("ranking-top3-rank");
        Div helmet = new Div();
        helmet.addClassName("ranking-top3-helmet");
        helmet.add(largeDriverGraphic(place));
        Div identity = new Div();
        identity.addClassName("ranking-top3-identity");
        Span name = new Span(row == null ? "-" : row.driverName());
        name.addClassName("ranking-top3-name");
        Span level = new Span(row == null ? "Level -" : "Level " + row.level());
        level.addClassName("ranking-top3-level");
        identity.add(name, level);

        Div stats = new Div();
        stats.addClassName("ranking-top3-stats");
        stats.add(
                leaderboardStat(i18n.text("ranking.overall"), row == null ? "-" : format(row.overallPoints())),
                leaderboardStat("Pace", row == null ? "-" : format(row.paceScore())),
                leaderboardStat("Activity", row == null ? "-" : format(row.activityScore())),
                leaderboardStat("Safety", row == null ? "-" : format(row.safetyScore())));

        Span award = new Span();
        award.addClassName("ranking-top3-award");
        award.add(VaadinIcon.TROPHY.create());
        item.add(rank, helmet, identity, stats, award);
        return item;
    }

    private Component leaderboardStat(String label, String value) {
        Div stat = new Div();
        stat.addClassName("ranking-top3-stat");
        Span labelSpan = new Span(label);
        labelSpan.addClassName("ranking-top3-stat-label");
        Span valueSpan = new Span(value);
        valueSpan.addClassName("ranking-top3-stat-value");
        stat.add(labelSpan, valueSpan);
        return stat;
    }

    /**
     * The alt text is localized with the place number as its argument.
     */
    private Component largeDriverGraphic(int place) {
        Div wrap = new Div();
        wrap.addClassName("ranking-top3-helmet-frame");
        Image image = new Image(helmetAsset(place), i18n.text("ranking.helmetAlt", place));
        image.addClassName("ranking-driver-helmet-image");
        image.getElement().setAttribute("draggable", "false");
        wrap.add(image);
        return wrap;
    }

    /**
     * Place 1 gives gold and place 2 silver. Every other value, including 0 or 4, gets the bronze
     * image.
     */
    private String helmetAsset(int place) {
        if (place == 1) {
            return "/images/ranking/helmet-gold.png";
        }
        if (place == 2) {
            return "/images/ranking/helmet-silver.png";
        }
        return "/images/ranking/helmet-bronze.png";
    }

    /**
     * The leader is the row with the highest mapped value. Stream.max keeps the earlier row on
     * ties, so with equal values the driver listed first wins. An empty list shows "--".
     */
    private Component metricCard(String title, List<AceRankingService.RankingRow> rows, java.util.function.Function<AceRankingService.RankingRow, ? extends Number> mapper, boolean decimal) {
        Div card = new Div();
        card.addClassNames("results-info-card", "ranking-metric-card");
        AceRankingService.RankingRow leader = rows.stream().max(Comparator.comparingDouble(row -> mapper.apply(row).doubleValue())).orElse(null);
        Span heading = new Span(title);
        heading.addClassName("dashboard-info-label");
        // Decimal metrics go through the German formatter, for example 812.34 km as "812,3".
        // Integer metrics print the int value directly.
        Span value = new Span(leader == null ? "--" : decimal ? format(mapper.apply(leader).doubleValue()) : String.valueOf(mapper.apply(leader).intValue()));
        value.addClassName("dashboard-info-value");
        Span name = new Span(leader == null ? "-" : leader.driverName());
        name.addClassName("ranking-metric-name");
        card.add(heading, value, name);
        return card;
    }

    /**
     * Ranks 1 to 3 keep their place, while higher ranks or a null row use place 0 for the CSS
     * graphic.
     */
    private Component metricDriverGraphic(AceRankingService.RankingRow row) {
        Div wrap = new Div();
        wrap.addClassName("ranking-metric-driver");
        int place = row != null && row.rank() <= 3 ? row.rank() : 0;
        wrap.add(driverGraphic(place));
        return wrap;
    }

    /**
     * A helmet drawn purely from spans, styled by a "ranking-driver-place-N" class for the given
     * place.
     */
    private Component driverGraphic(int place) {
        Div graphic = new Div();
        graphic.addClassNames("ranking-driver-graphic", "ranking-driver-place-" + place);
        Span visor = new Span();
        visor.addClassName("ranking-driver-visor");
        Span stripe = new Span();
        stripe.addClassName("ranking-driver-stripe");
        Span chin = new Span();
        chin.addClassName("ranking-driver-chin");
        graphic.add(visor, stripe, chin);
        return graphic;
    }

    /**
     * A profile image wins when one exists. Otherwise places 1 to 3 get the podium helmet image
     * and every other place gets the CSS graphic.
     */
    private Component driverAvatar(AceRankingService.RankingRow row, int place) {
        String imageUrl = rankingAvatarUrl(row);
        if (!imageUrl.isBlank()) {
            Image image = new Image(imageUrl, row.driverName());
            image.addClassName("ranking-driver-avatar");
            // The no-referrer policy asks the browser not to send a Referer header when it fetches
            // the external image.
            image.getElement().setAttribute("referrerpolicy", "no-referrer");
            image.getElement().setAttribute("draggable", "false");
            return image;
        }
        if (place >= 1 && place <= 3) {
            return largeDriverGraphic(place);
        }
        return driverGraphic(place);
    }

    /**
     * Returns an empty string when the row or its Steam ID is blank. Otherwise it queries the
     * repository each time it is called, which happens once per focus-card rebuild.
     */
    private String rankingAvatarUrl(AceRankingService.RankingRow row) {
        if (row == null || value(row.steamId64()).isBlank()) {
            return "";
        }
        return driverProfileRepository.findBySteamId64(row.steamId64())
                .map(this::profileAvatarUrl)
                .orElse("");
    }

    /**
     * The profile image URL is preferred, and the Steam avatar is used only when it is blank.
     */
    private String profileAvatarUrl(DriverProfile profile) {
        String image = value(profile.getProfileImageUrl());
        return image.isBlank() ? value(profile.getSteamAvatarUrl()) : image;
    }

    private Component chartCard(String title, Component chart) {
        return chartCard(title, chart, "");
    }

    /**
     * A null chart, which every chart builder returns for empty input, is replaced by a no-data
     * paragraph so that the card keeps its place in the layout.
     */
    private Component chartCard(String title, Component chart, String className) {
        Div card = new Div();
        card.addClassNames("results-card", "statistics-compact-card");
        if (!value(className).isBlank()) {
            card.addClassName(className);
        }
        H3 heading = new H3(title);
        heading.addClassName("dashboard-section-title");
        card.add(heading, chart == null ? emptyText(i18n.text("trackList.noData")) : chart);
        return card;
    }

    /**
     * Plots overall points from the history even when a different mode is chosen.
     */
    private Component pointsTimelineChart(List<AceRankingService.RankingRow> rows) {
        return lineHistoryChart(
                rows,
                i18n.text("ranking.points"),
                AceRankingService.RankingHistoryPoint::overallPoints,
                i18n.text("ranking.points"),
                "320px");
    }

    private Component kmTimelineChart(List<AceRankingService.RankingRow> rows) {
        return lineHistoryChart(
                rows,
                "KM",
                AceRankingService.RankingHistoryPoint::validKm,
                "KM",
                "320px");
    }

    /**
     * History safety scores are brought into 0 to 100 by chartScore before plotting, so that
     * values above 100 are divided by ten.
     */
    private Component safetyTimelineChart(List<AceRankingService.RankingRow> rows) {
        return lineHistoryChart(
                rows,
                "Safety",
                point -> chartScore(point.safetyScore()),
                "Safety",
                "320px");
    }

    /**
     * Builds one line per row over a shared, sorted set of distinct timestamps. It returns null
     * when there are no rows, no matching history, or no non-null timestamps.
     */
    private Component lineHistoryChart(List<AceRankingService.RankingRow> rows, String seriesSuffix, java.util.function.Function<AceRankingService.RankingHistoryPoint, Double> mapper, String yName, String height) {
        List<AceRankingService.RankingHistoryPoint> history = selectedHistory(rows);
        if (rows.isEmpty() || history.isEmpty()) {
            return null;
        }
        // Points with null timestamps are left out of the axis, so they are never looked up below.
        List<LocalDateTime> timestamps = history.stream()
                .map(AceRankingService.RankingHistoryPoint::timestamp)
                .filter(Objects::nonNull)
                .distinct()
                .sorted()
                .toList();
        if (timestamps.isEmpty()) {
            return null;
        }
        // Groups history by driver key and then indexes it by timestamp. When one driver has two
        // points at the same timestamp the later one in sorted order replaces the earlier.
        Map<String, Map<LocalDateTime, AceRankingService.RankingHistoryPoint>> byDriver = history.stream()
                .collect(Collectors.groupingBy(
                        AceRankingService.RankingHistoryPoint::driverKey,
                        LinkedHashMap::new,
                        Collectors.toMap(
                                AceRankingService.RankingHistoryPoint::timestamp,
                                java.util.function.Function.identity(),
                                (left, right) -> right,
                                LinkedHashMap::new)));

        ObjectNode options = baseOption();
        tooltip(options).put("trigger", "axis");
        legend(options).put("top", 0);
        options.putObject("grid").put("left", 56).put("right", 18).put("top", 44).put("bottom", 54);
        // Labels use CHART_DATE without a year, so points from the same minute on different years
        // would share one label text.
        options.putObject("xAxis").put("type", "category").set("data", toTextArray(timestamps.stream().map(CHART_DATE::format).toList()));
        options.putObject("yAxis").put("type", "value").put("name", yName);

        ArrayNode series = JSON.arrayNode();
        for (AceRankingService.RankingRow row : rows) {
            ArrayNode values = JSON.arrayNode();
            // Carry the last known value forward across timestamps without a data point.
            Double last = null;
            // A driver with no history gets an empty map and therefore an all-null series. With
            // timestamps t1 to t3 and points only at t1 = 5 and t3 = 9, the series is [5, 5, 9]. A
            // driver whose first point is at t2 = 4 gives [null, 4, 4].
            Map<LocalDateTime, AceRankingService.RankingHistoryPoint> driverHistory = byDriver.getOrDefault(driverKey(row), Map.of());
            for (LocalDateTime timestamp : timestamps) {
                AceRankingService.RankingHistoryPoint point = driverHistory.get(timestamp);
                if (point != null) {
                    last = mapper.apply(point);
                }
                if (last == null) {
                    values.addNull();
                } else {
                    values.add(last);
                }
            }
            // Series names combine driver and suffix, for example "Alex Points".
            series.addObject()
                    .put("name", row.driverName() + " " + seriesSuffix)
                    .put("type", "line")
                    .put("smooth", true)
                    .put("connectNulls", true)
                    .set("data", values);
        }
        options.set("series", series);
        return chart(options, height);
    }

    /**
     * A horizontal bar chart with drivers on the category y axis in comparison-row order. The wide
     * left margin leaves room for names.
     */
    private Component pointsDistributionChart(List<AceRankingService.RankingRow> rows) {
        if (rows.isEmpty()) {
            return null;
        }
        ObjectNode options = baseOption();
        tooltip(options).put("trigger", "axis");
        options.putObject("grid").put("left", 126).put("right", 24).put("top", 20).put("bottom", 28);
        options.putObject("xAxis").put("type", "value");
        options.putObject("yAxis").put("type", "category").set("data", toTextArray(rows.stream().map(AceRankingService.RankingRow::driverName).toList()));
        options.set("series", JSON.arrayNode().add(
                barSeries(i18n.text("ranking.overall"), toNumberArray(rows, AceRankingService.RankingRow::overallPoints), "#ff1f1f", "#fff0f0")));
        return chart(options, "340px");
    }

    /**
     * XP bars use the left axis and level markers the right axis, whose range starts at 1.
     */
    private Component xpLevelChart(List<AceRankingService.RankingRow> rows) {
        if (rows.isEmpty()) {
            return null;
        }
        ObjectNode options = baseOption();
        tooltip(options).put("trigger", "axis");
        legend(options).put("top", 0);
        options.putObject("grid").put("left", 68).put("right", 52).put("top", 46).put("bottom", 74);
        options.putObject("xAxis").put("type", "category").set("data", toTextArray(rows.stream().map(AceRankingService.RankingRow::driverName).toList()));
        ArrayNode yAxis = JSON.arrayNode();
        yAxis.addObject().put("type", "value").put("name", "XP");
        // The level axis maximum is the highest level but at least 2, so all-level-1 rows still
        // get a 1 to 2 range. Levels 3 and 7 give a maximum of 7.
        yAxis.addObject().put("type", "value").put("name", "Level").put("min", 1).put("max", Math.max(2, rows.stream().mapToInt(AceRankingService.RankingRow::level).max().orElse(1)));
        options.set("yAxis", yAxis);
        // Inside zoom with filterMode "none" lets the user zoom without data points being dropped
        // from the other series.
        options.putObject("dataZoom").put("type", "inside").put("filterMode", "none");

        ArrayNode series = JSON.arrayNode();
        ObjectNode xpSeries = barSeries("XP", toNumberArray(rows, AceRankingService.RankingRow::xp), "#ff2323", "#ffd8d8");
        xpSeries.put("barMaxWidth", 34);
        series.add(xpSeries);
        ObjectNode levelSeries = series.addObject();
        levelSeries.put("name", "Level");
        levelSeries.put("type", "line");
        levelSeries.put("yAxisIndex", 1);
        levelSeries.put("symbolSize", 8);
        levelSeries.putObject("lineStyle").put("width", 3).put("color", "#ffffff");
        levelSeries.putObject("itemStyle").put("color", "#ffffff").put("borderColor", "#ff3b3b").put("borderWidth", 2);
        levelSeries.set("data", toLevelMarkerArray(rows));
        options.set("series", series);
        return chart(options, "340px");
    }

    /**
     * The four score series share the stack "points", so each bar is the sum of the driver's pace,
     * activity, safety and result scores.
     */
    private Component categoryPointsChart(List<AceRankingService.RankingRow> rows) {
        if (rows.isEmpty()) {
            return null;
        }
        ObjectNode options = baseOption();
        tooltip(options).put("trigger", "axis");
        legend(options).put("top", 0);
        options.putObject("grid").put("left", 56).put("right", 18).put("top", 44).put("bottom", 54);
        options.putObject("xAxis").put("type", "category").set("data", toTextArray(rows.stream().map(AceRankingService.RankingRow::driverName).toList()));
        options.putObject("yAxis").put("type", "value");
        ArrayNode series = JSON.arrayNode();
        series.add(barSeries("Pace", toNumberArray(rows, AceRankingService.RankingRow::paceScore), "#ff2b2b", "#ff9f9f").put("stack", "points"));
        series.add(barSeries("Activity", toNumberArray(rows, AceRankingService.RankingRow::activityScore), "#5bbcff", "#d8efff").put("stack", "points"));
        series.add(barSeries("Safety", toNumberArray(rows, AceRankingService.RankingRow::safetyScore), "#22c55e", "#bbf7d0").put("stack", "points"));
        series.add(barSeries("Result", toNumberArray(rows, AceRankingService.RankingRow::resultScore), "#ff8c42", "#ffd9b8").put("stack", "points"));
        options.set("series", series);
        return chart(options, "320px");
    }

    /**
     * Categories are the up to twelve tracks with the most points gained, and each driver is one
     * stacked series across them.
     */
    private Component trackPointsChart(List<AceRankingService.RankingRow> rows) {
        List<TrackPointsRow> trackRows = trackPoints(rows);
        if (trackRows.isEmpty()) {
            return null;
        }
        ObjectNode options = baseOption();
        tooltip(options).put("trigger", "axis");
        legend(options).put("top", 0);
        options.putObject("grid").put("left", 64).put("right", 24).put("top", 48).put("bottom", 84).put("containLabel", true);
        // putObject("axisLabel") returns the label node, so xAxis is fetched again to attach the
        // category data.
        options.putObject("xAxis").put("type", "category")
                .putObject("axisLabel").put("rotate", 24).put("interval", 0).put("width", 120).put("overflow", "truncate");
        ((ObjectNode) options.get("xAxis")).set("data", toTextArray(trackRows.stream().map(TrackPointsRow::track).toList()));
        options.putObject("yAxis").put("type", "value").put("name", i18n.text("ranking.points"));
        ArrayNode series = JSON.arrayNode();
        for (AceRankingService.RankingRow row : rows) {
            ArrayNode values = JSON.arrayNode();
            for (TrackPointsRow trackRow : trackRows) {
                // A driver with no gain on a track gets 0. Values are rounded to one decimal, so
                // 12.345 becomes 12.3.
                values.add(Math.round(trackRow.pointsByDriver().getOrDefault(driverKey(row), 0.0) * 10.0) / 10.0);
            }
            // The chained put on itemStyle returns that inner node, so the last series is re-read
            // by index to attach its data.
            series.addObject()
                    .put("name", row.driverName())
                    .put("type", "bar")
                    .put("stack", "points")
                    .put("barMaxWidth", 34)
                    .putObject("itemStyle")
                    .put("borderRadius", 5);
            ((ObjectNode) series.get(series.size() - 1)).set("data", values);
        }
        options.set("series", series);
        return chart(options, "360px");
    }

    /**
     * Keeps tracks with any laps or sessions and shows the twelve with the most valid laps, ties
     * ordered by label regardless of case. It does not depend on the driver selection.
     */
    private Component trackActivityChart(List<AceRankingService.RankingUsageRow> rows) {
        List<AceRankingService.RankingUsageRow> trackRows = rows.stream()
                .filter(row -> row.validLaps() > 0 || row.sessions() > 0)
                .sorted(Comparator.comparingInt(AceRankingService.RankingUsageRow::validLaps).reversed()
                        .thenComparing(AceRankingService.RankingUsageRow::label, String.CASE_INSENSITIVE_ORDER))
                .limit(12)
                .toList();
        if (trackRows.isEmpty()) {
            return null;
        }
        ObjectNode options = baseOption();
        tooltip(options).put("trigger", "axis");
        legend(options).put("top", 0);
        options.putObject("grid").put("left", 64).put("right", 54).put("top", 48).put("bottom", 88).put("containLabel", true);
        options.putObject("xAxis").put("type", "category")
                .putObject("axisLabel").put("rotate", 24).put("interval", 0).put("width", 120).put("overflow", "truncate");
        ((ObjectNode) options.get("xAxis")).set("data", toTextArray(trackRows.stream().map(AceRankingService.RankingUsageRow::label).toList()));
        // Laps use the left axis. Sessions and drivers share the right axis through yAxisIndex 1.
        ArrayNode yAxis = JSON.arrayNode();
        yAxis.addObject().put("type", "value").put("name", i18n.text("common.laps"));
        yAxis.addObject().put("type", "value").put("name", i18n.text("ranking.sessionsDrivers"));
        options.set("yAxis", yAxis);

        ArrayNode series = JSON.arrayNode();
        series.add(barSeries(i18n.text("common.laps"), toUsageIntegerArray(trackRows, AceRankingService.RankingUsageRow::validLaps), "#5bbcff", "#d8efff"));
        ObjectNode sessions = lineSeries("Sessions", toUsageIntegerArray(trackRows, AceRankingService.RankingUsageRow::sessions), "#ff8c42");
        sessions.put("yAxisIndex", 1);
        series.add(sessions);
        ObjectNode drivers = lineSeries(i18n.text("common.drivers"), toUsageIntegerArray(trackRows, AceRankingService.RankingUsageRow::drivers), "#22c55e");
        drivers.put("yAxisIndex", 1);
        series.add(drivers);
        options.set("series", series);
        return chart(options, "340px");
    }

    /**
     * Pace and activity appear as adjacent, unstacked bars per driver.
     */
    private Component paceActivityChart(List<AceRankingService.RankingRow> rows) {
        if (rows.isEmpty()) {
            return null;
        }
        ObjectNode options = baseOption();
        tooltip(options).put("trigger", "axis");
        legend(options).put("top", 0);
        options.putObject("grid").put("left", 56).put("right", 18).put("top", 44).put("bottom", 54);
        options.putObject("xAxis").put("type", "category").set("data", toTextArray(rows.stream().map(AceRankingService.RankingRow::driverName).toList()));
        options.putObject("yAxis").put("type", "value");
        ArrayNode series = JSON.arrayNode();
        series.add(barSeries("Pace", toNumberArray(rows, AceRankingService.RankingRow::paceScore), "#ff2b2b", "#ff9f9f"));
        series.add(barSeries("Activity", toNumberArray(rows, AceRankingService.RankingRow::activityScore), "#5bbcff", "#d8efff"));
        options.set("series", series);
        return chart(options, "300px");
    }

    /**
     * Limited to the first eight comparison rows, which are sorted by rank. All five axes run 0 to
     * 100.
     */
    private Component driverRadarChart(List<AceRankingService.RankingRow> rows) {
        if (rows.isEmpty()) {
            return null;
        }
        List<AceRankingService.RankingRow> radarRows = rows.stream().limit(8).toList();
        ObjectNode options = baseOption();
        tooltip(options).put("trigger", "item");
        legend(options).put("top", 0);
        ArrayNode indicators = JSON.arrayNode();
        indicators.addObject().put("name", "Pace").put("max", 100);
        indicators.addObject().put("name", "Activity").put("max", 100);
        indicators.addObject().put("name", "Safety").put("max", 100);
        indicators.addObject().put("name", "Result").put("max", 100);
        indicators.addObject().put("name", "Confidence").put("max", 100);
        ObjectNode radar = options.putObject("radar");
        radar.put("radius", "66%");
        // The centre sits slightly below the middle, leaving room for the legend at the top.
        radar.put("center", JSON.arrayNode().add("50%").add("56%"));
        radar.put("splitNumber", 4);
        radar.set("indicator", indicators);
        radar.putObject("axisName").put("color", "#f4f8fb").put("fontWeight", 900);
        radar.putObject("splitLine").putObject("lineStyle").put("color", "rgba(148, 163, 184, 0.28)");
        radar.putObject("splitArea").putObject("areaStyle").set("color", JSON.arrayNode().add("rgba(255, 255, 255, 0.02)").add("rgba(66, 211, 146, 0.035)"));
        radar.putObject("axisLine").putObject("lineStyle").put("color", "rgba(148, 163, 184, 0.28)");

        ArrayNode dataValues = JSON.arrayNode();
        for (AceRankingService.RankingRow row : radarRows) {
            ObjectNode item = JSON.objectNode();
            item.put("name", row.driverName());
            // Scores go through chartScore and confidence through confidencePercent, so each value
            // fits the 0 to 100 indicator range.
            item.set("value", JSON.arrayNode()
                    .add(chartScore(row.paceScore()))
                    .add(chartScore(row.activityScore()))
                    .add(chartScore(row.safetyScore()))
                    .add(chartScore(row.resultScore()))
                    .add(confidencePercent(row.confidence())));
            dataValues.add(item);
        }
        ObjectNode series = JSON.objectNode()
                .put("name", i18n.text("common.driver"))
                .put("type", "radar")
                .put("symbolSize", 5);
        series.putObject("areaStyle").put("opacity", 0.10);
        series.putObject("lineStyle").put("width", 2);
        series.set("data", dataValues);
        options.set("series", JSON.arrayNode().add(series));
        return chart(options, "360px");
    }

    /**
     * Keeps drivers with laps or any incident and plots incident rate against safety score as a
     * scatter chart.
     */
    private Component safetyIncidentChart(List<AceRankingService.RankingRow> rows) {
        List<AceRankingService.RankingRow> incidentRows = rows.stream()
                .filter(row -> row.validLaps() > 0 || row.collisions() > 0 || row.penalties() > 0)
                .toList();
        if (incidentRows.isEmpty()) {
            return null;
        }
        ObjectNode options = baseOption();
        tooltip(options).put("trigger", "item");
        options.putObject("grid").put("left", 62).put("right", 28).put("top", 32).put("bottom", 56);
        options.putObject("xAxis").put("type", "value").put("name", i18n.text("ranking.incidentsPer100Laps"));
        options.putObject("yAxis").put("type", "value").put("name", "Safety").put("min", 0).put("max", 100);
        ArrayNode values = JSON.arrayNode();
        for (AceRankingService.RankingRow row : incidentRows) {
            // With laps the rate is incidents per 100 valid laps, so 3 collisions plus 1 penalty
            // over 80 laps gives 5.0. With zero laps the raw incident count is used, here 4.
            double incidentRate = row.validLaps() <= 0
                    ? row.collisions() + row.penalties()
                    : ((double) (row.collisions() + row.penalties()) / (double) row.validLaps()) * 100.0;
            // Each point is an array of rate rounded to one decimal, safety score, driver name and
            // size. The size is 18 + 2.8 times the square root of the laps, clamped to 18 to 44,
            // so 25 laps gives 32 and 100 laps gives 44.
            values.add(JSON.arrayNode()
                    .add(Math.round(incidentRate * 10.0) / 10.0)
                    .add(chartScore(row.safetyScore()))
                    .add(row.driverName())
                    .add(Math.max(18.0, Math.min(44.0, 18.0 + Math.sqrt(Math.max(0, row.validLaps())) * 2.8))));
        }
        // Labels stay hidden until emphasis. The formatter here and symbolSize below are fixed
        // marker strings passed unchanged in the options to EChartsComponent, while the point size
        // itself travels as the fourth data element.
        ObjectNode label = JSON.objectNode()
                .put("show", false)
                .put("position", "top")
                .put("formatter", "__acevo_scatter_driver_label__");
        label.put("color", "#f4f8fb");
        ObjectNode series = JSON.objectNode()
                .put("name", "Safety")
                .put("type", "scatter")
                .put("symbolSize", "__acevo_scatter_size__");
        series.set("label", label);
        series.putObject("itemStyle").put("opacity", 0.92).put("borderWidth", 2).put("borderColor", "rgba(5, 11, 18, 0.88)");
        series.putObject("emphasis").putObject("label")
                .put("show", true)
                .put("formatter", "__acevo_scatter_driver_label__")
                .put("position", "top")
                .put("color", "#f4f8fb")
                .put("fontWeight", 900);
        series.set("data", values);
        options.set("series", JSON.arrayNode().add(series));
        return chart(options, "340px");
    }

    /**
     * Counts drivers per level across the search-filtered list, ascending by level. Levels 3, 3
     * and 5 give "Level 3" with 2 and "Level 5" with 1, and levels with no drivers, such as 4,
     * have no bar.
     */
    private Component levelDistributionChart(List<AceRankingService.RankingRow> rows) {
        if (rows.isEmpty()) {
            return null;
        }
        Map<Integer, Long> counts = rows.stream()
                .collect(Collectors.groupingBy(AceRankingService.RankingRow::level, LinkedHashMap::new, Collectors.counting()));
        List<Integer> levels = counts.keySet().stream().sorted().toList();
        ObjectNode options = baseOption();
        tooltip(options).put("trigger", "axis");
        options.putObject("grid").put("left", 56).put("right", 18).put("top", 28).put("bottom", 48);
        options.putObject("xAxis").put("type", "category").set("data", toTextArray(levels.stream().map(level -> "Level " + level).toList()));
        options.putObject("yAxis").put("type", "value");
        ArrayNode values = JSON.arrayNode();
        levels.forEach(level -> values.add(counts.get(level)));
        options.set("series", JSON.arrayNode().addObject()
                .put("name", i18n.text("common.driver"))
                .put("type", "bar")
                .set("data", values));
        return chart(options, "300px");
    }

    /**
     * Keeps drivers with laps or collisions and shows the twelve with the most collisions, ties by
     * name regardless of case.
     */
    private Component driverCollisionChart(List<AceRankingService.RankingRow> rows) {
        List<AceRankingService.RankingRow> collisionRows = rows.stream()
                .filter(row -> row.collisions() > 0 || row.validLaps() > 0)
                .sorted(Comparator.comparingInt(AceRankingService.RankingRow::collisions).reversed()
                        .thenComparing(AceRankingService.RankingRow::driverName, String.CASE_INSENSITIVE_ORDER))
                .limit(12)
                .toList();
        if (collisionRows.isEmpty()) {
            return null;
        }
        ObjectNode options = baseOption();
        tooltip(options).put("trigger", "axis");
        legend(options).put("top", 0);
        options.putObject("grid").put("left", 126).put("right", 52).put("top", 44).put("bottom", 38);
        options.putObject("xAxis").put("type", "value").put("name", i18n.text("ranking.collisions"));
        options.putObject("yAxis").put("type", "category").set("data", toTextArray(collisionRows.stream().map(AceRankingService.RankingRow::driverName).toList()));
        ArrayNode series = JSON.arrayNode();
        series.add(barSeries(i18n.text("ranking.collisions"), toIntegerArray(collisionRows, AceRankingService.RankingRow::collisions), "#ff2525", "#ffe0e0"));
        options.set("series", series);
        return chart(options, "320px");
    }

    /**
     * Only entries with valid laps count. The twelve with the most laps form a rose pie whose
     * radius grows with lap count, and minAngle keeps small slices visible.
     */
    private Component usagePopularityChart(List<AceRankingService.RankingUsageRow> rows, String label) {
        List<AceRankingService.RankingUsageRow> usageRows = rows.stream()
                .filter(row -> row.validLaps() > 0)
                .sorted(Comparator.comparingInt(AceRankingService.RankingUsageRow::validLaps).reversed()
                        .thenComparing(AceRankingService.RankingUsageRow::label, String.CASE_INSENSITIVE_ORDER))
                .limit(12)
                .toList();
        if (usageRows.isEmpty()) {
            return null;
        }
        ObjectNode options = baseOption();
        tooltip(options).put("trigger", "item");
        legend(options).put("type", "scroll").put("orient", "vertical").put("right", 0).put("top", 24).put("bottom", 12);
        ArrayNode values = JSON.arrayNode();
        usageRows.forEach(row -> values.addObject().put("name", row.label()).put("value", row.validLaps()));
        ObjectNode series = JSON.objectNode()
                .put("name", label + " " + i18n.text("common.laps"))
                .put("type", "pie")
                .put("roseType", "radius")
                .put("minAngle", 4);
        series.set("radius", JSON.arrayNode().add("18%").add("72%"));
        series.set("center", JSON.arrayNode().add("38%").add("54%"));
        series.putObject("label").put("color", "#f4f8fb").put("fontWeight", 900).put("formatter", "{b}");
        series.putObject("itemStyle").put("borderColor", "rgba(5, 11, 18, 0.92)").put("borderWidth", 2);
        series.set("data", values);
        options.set("series", JSON.arrayNode().add(series));
        return chart(options, "380px");
    }

    /**
     * Ranks tracks or cars by collisions per 100 laps, then by collision count, then by label.
     * Only entries with collisions and enough laps count, and at most twelve are shown.
     */
    private Component usageCollisionChart(List<AceRankingService.RankingUsageRow> rows, boolean trackChart) {
        // Tracks need at least 20 valid laps and cars at least 30. Entries below the threshold are
        // left out, so that a single collision in a few laps cannot top the rate ranking.
        int minimumLaps = trackChart ? 20 : 30;
        List<AceRankingService.RankingUsageRow> collisionRows = rows.stream()
                .filter(row -> row.validLaps() >= minimumLaps)
                .filter(row -> row.collisions() > 0)
                .sorted(Comparator.comparingDouble(AceRankingService.RankingUsageRow::collisionsPer100Laps).reversed()
                        .thenComparing(Comparator.comparingInt(AceRankingService.RankingUsageRow::collisions).reversed())
                        .thenComparing(AceRankingService.RankingUsageRow::label, String.CASE_INSENSITIVE_ORDER))
                .limit(12)
                .toList();
        if (collisionRows.isEmpty()) {
            return null;
        }
        ObjectNode options = baseOption();
        tooltip(options).put("trigger", "axis");
        legend(options).put("top", 0);
        options.putObject("grid").put("left", 138).put("right", 62).put("top", 44).put("bottom", 54);
        options.putObject("xAxis").put("type", "category").set("data", toTextArray(collisionRows.stream().map(AceRankingService.RankingUsageRow::label).toList()));
        ArrayNode yAxis = JSON.arrayNode();
        yAxis.addObject().put("type", "value").put("name", i18n.text("ranking.collisions"));
        yAxis.addObject().put("type", "value").put("name", i18n.text("ranking.per100Laps"));
        options.set("yAxis", yAxis);
        ArrayNode series = JSON.arrayNode();
        series.add(barSeries(i18n.text("ranking.collisions"), toUsageIntegerArray(collisionRows, AceRankingService.RankingUsageRow::collisions), "#ff2727", "#ffe5e5"));
        ObjectNode rateSeries = series.addObject();
        rateSeries.put("name", i18n.text("ranking.per100ValidLaps"));
        rateSeries.put("type", "line");
        rateSeries.put("yAxisIndex", 1);
        rateSeries.put("symbolSize", 8);
        rateSeries.putObject("lineStyle").put("width", 3).put("color", "#ffffff");
        rateSeries.putObject("itemStyle").put("color", "#ffffff").put("borderColor", "#ff3b3b").put("borderWidth", 2);
        rateSeries.set("data", toUsageNumberArray(collisionRows, AceRankingService.RankingUsageRow::collisionsPer100Laps));
        options.set("series", series);
        return chart(options, "360px");
    }

    /**
     * Race starts and wins appear side by side per driver on the shared grouped-bar base.
     */
    private Component startWinChart(List<AceRankingService.RankingRow> rows) {
        if (rows.isEmpty()) {
            return null;
        }
        ObjectNode options = groupedBarBase(rows);
        ArrayNode series = JSON.arrayNode();
        series.add(barSeries("Starts", toIntegerArray(rows, AceRankingService.RankingRow::raceStarts), "#5bbcff", "#d8efff"));
        series.add(barSeries(i18n.text("ranking.wins"), toIntegerArray(rows, AceRankingService.RankingRow::wins), "#ffb11f", "#ffe3a6"));
        options.set("series", series);
        return chart(options, "300px");
    }

    /**
     * Races started and races classified appear side by side per driver.
     */
    private Component raceCompletionChart(List<AceRankingService.RankingRow> rows) {
        if (rows.isEmpty()) {
            return null;
        }
        ObjectNode options = groupedBarBase(rows);
        ArrayNode series = JSON.arrayNode();
        series.add(barSeries(i18n.text("ranking.started"), toIntegerArray(rows, AceRankingService.RankingRow::raceStarts), "#8d9fb3", "#dfe7ef"));
        series.add(barSeries(i18n.text("ranking.finished"), toIntegerArray(rows, AceRankingService.RankingRow::classifiedRaces), "#42d392", "#c9f6e4"));
        options.set("series", series);
        return chart(options, "300px");
    }

    /**
     * A common base for the driver-category bar charts. Callers add their own series to it.
     */
    private ObjectNode groupedBarBase(List<AceRankingService.RankingRow> rows) {
        ObjectNode options = baseOption();
        tooltip(options).put("trigger", "axis");
        legend(options).put("top", 0);
        options.putObject("grid").put("left", 56).put("right", 18).put("top", 44).put("bottom", 54);
        options.putObject("xAxis").put("type", "category").set("data", toTextArray(rows.stream().map(AceRankingService.RankingRow::driverName).toList()));
        options.putObject("yAxis").put("type", "value");
        // With more than twelve drivers, inside and slider zoom are added over the full range, and
        // the bottom margin grows from 54 to 72 to make room for the slider.
        if (rows.size() > 12) {
            ArrayNode dataZoom = JSON.arrayNode();
            dataZoom.addObject().put("type", "inside").put("start", 0).put("end", 100);
            dataZoom.addObject().put("type", "slider").put("height", 16).put("bottom", 8).put("start", 0).put("end", 100);
            options.set("dataZoom", dataZoom);
            ((ObjectNode) options.get("grid")).put("bottom", 72);
        }
        return options;
    }

    /**
     * The focus card for one driver. Its bars are scaled against the highest value among the
     * comparison rows.
     */
    private Component driverOverview(AceRankingService.RankingRow row, List<AceRankingService.RankingRow> compareRows) {
        Div card = new Div();
        card.addClassNames("ranking-focus-card", "ranking-selected-summary");
        // With no driver, the card shows only a selection count of "0".
        if (row == null) {
            card.add(infoBlock(i18n.text("ranking.selection"), "0"));
            return card;
        }

        Div hero = new Div();
        hero.addClassName("ranking-focus-hero");
        // Ranks above 3 pass place 0, so driverAvatar falls back to the CSS graphic when the
        // driver has no profile image.
        hero.add(driverAvatar(row, row.rank() > 3 ? 0 : row.rank()));

        Div identity = new Div();
        identity.addClassName("ranking-focus-identity");
        Span label = new Span(i18n.text("ranking.focusDriver"));
        label.addClassName("dashboard-info-label");
        Span name = new Span(row.driverName());
        name.addClassName("ranking-focus-name");
        Span meta = new Span(i18n.text("ranking.focusMeta",
                row.rank(),
                row.level(),
                compareRows.size()));
        meta.addClassName("ranking-focus-meta");
        // The Steam ID is URL-encoded, and a blank ID gives an empty driver parameter.
        Anchor profileLink = new Anchor(
                "/community?driver=" + url(row.steamId64()),
                i18n.text("ranking.communityProfile"));
        profileLink.addClassName("ranking-profile-link");
        identity.add(label, name, meta, profileLink);
        hero.add(identity);

        Div bars = new Div();
        bars.addClassName("ranking-focus-bars");
        // Each bar's maximum comes from max(), which is at least 1.0, so comparison rows that all
        // score 0 yield empty bars and no division by zero.
        bars.add(
                focusBar(i18n.text("ranking.overall"), row.overallPoints(), max(compareRows, AceRankingService.RankingRow::overallPoints), format(row.overallPoints())),
                focusBar("Pace", row.paceScore(), max(compareRows, AceRankingService.RankingRow::paceScore), format(row.paceScore())),
                focusBar("Activity", row.activityScore(), max(compareRows, AceRankingService.RankingRow::activityScore), format(row.activityScore())),
                focusBar("Safety", row.safetyScore(), max(compareRows, AceRankingService.RankingRow::safetyScore), format(row.safetyScore())),
                focusBar("Result", row.resultScore(), max(compareRows, AceRankingService.RankingRow::resultScore), format(row.resultScore())));

        Div stats = new Div();
        stats.addClassName("ranking-focus-stats");
        stats.add(
                infoBlock("XP", format(row.xp())),
                infoBlock("Confidence", format(row.confidence())),
                infoBlock("KM", format(row.validKm())),
                infoBlock(i18n.text("common.laps"), String.valueOf(row.validLaps())),
                infoBlock("Starts", String.valueOf(row.raceStarts())),
                infoBlock(i18n.text("ranking.winsPodiums"), row.wins() + " / " + row.podiums()),
                infoBlock("Poles / Fastest", row.poles() + " / " + row.fastestLaps()));
        card.add(hero, bars, stats);
        return card;
    }

    /**
     * The fill width is passed to CSS as the custom property "--value", a percentage from 0 to
     * 100. A value of 40 against a maximum of 80 gives 50.0.
     */
    private Component focusBar(String label, double value, double max, String displayValue) {
        Div row = new Div();
        row.addClassName("ranking-focus-bar-row");
        Span labelSpan = new Span(label);
        labelSpan.addClassName("ranking-focus-bar-label");
        Div track = new Div();
        track.addClassName("ranking-focus-bar-track");
        Span fill = new Span();
        fill.addClassName("ranking-focus-bar-fill");
        fill.getStyle().set("--value", String.valueOf(percent(value, max)));
        track.add(fill);
        Span valueSpan = new Span(displayValue);
        valueSpan.addClassName("ranking-focus-bar-value");
        row.add(labelSpan, track, valueSpan);
        return row;
    }

    /**
     * Maps a mode constant to its localized label. Null or any unknown mode gets the overall
     * label.
     */
    private String modeLabel(String mode) {
        if (MODE_PUBLIC.equals(mode)) return i18n.text("ranking.mode.public");
        if (MODE_PACE.equals(mode)) return i18n.text("ranking.mode.pace");
        if (MODE_ACTIVITY.equals(mode)) return i18n.text("ranking.mode.activity");
        if (MODE_SAFETY.equals(mode)) return i18n.text("ranking.mode.safety");
        if (MODE_RESULT.equals(mode)) return i18n.text("ranking.mode.result");
        return i18n.text("ranking.mode.overall");
    }

    /**
     * Returns the service's list for the chosen mode, unfiltered by the search. Selection,
     * seeding, Top 10 and comparison all work on this list rather than on currentRows.
     */
    private List<AceRankingService.RankingRow> selectedRows() {
        String mode = modeFilter.getValue();
        if (MODE_PUBLIC.equals(mode)) return data.publicRows();
        if (MODE_PACE.equals(mode)) return data.paceRows();
        if (MODE_ACTIVITY.equals(mode)) return data.activityRows();
        if (MODE_SAFETY.equals(mode)) return data.safetyRows();
        if (MODE_RESULT.equals(mode)) return data.resultRows();
        return data.overallRows();
    }

    /**
     * Matches the search text, lowercased and trimmed, as a substring of the name or Steam ID, or
     * as an exact rank or level. The search "3" therefore matches rank 3, level 3 and any name or
     * ID containing "3".
     */
    private List<AceRankingService.RankingRow> filteredRows(List<AceRankingService.RankingRow> rows) {
        String search = value(searchField.getValue()).toLowerCase(Locale.ROOT);
        if (search.isBlank()) {
            return rows;
        }
        return rows.stream()
                .filter(row -> row.driverName().toLowerCase(Locale.ROOT).contains(search)
                        || row.steamId64().toLowerCase(Locale.ROOT).contains(search)
                        || String.valueOf(row.rank()).equals(search)
                        || String.valueOf(row.level()).equals(search))
                .toList();
    }

    /**
     * Keeps an existing selection and only re-picks the focus when the old one left the mode list.
     * After an explicit clear, focus is dropped. Otherwise it seeds the top ten and focuses the
     * requested driver, or the first row when none is requested.
     */
    private void seedDefaultSelection() {
        keepOnlyAvailableSelections();
        if (!selectedDriverKeys.isEmpty()) {
            // The new focus is the first selected driver in list order of the current mode.
            if (focusedDriver == null || !isAvailable(focusedDriver)) {
                focusedDriver = selectedRows().stream()
                        .filter(row -> selectedDriverKeys.contains(driverKey(row)))
                        .findFirst()
                        .orElse(null);
            }
            return;
        }
        if (selectionClearedByUser) {
            focusedDriver = null;
            return;
        }
        // A requested driver outside the top ten is added as an eleventh key.
        selectedRows().stream().limit(10).map(this::driverKey).forEach(selectedDriverKeys::add);
        AceRankingService.RankingRow requested = requestedDriver();
        if (requested != null) {
            selectedDriverKeys.add(driverKey(requested));
            focusedDriver = requested;
            return;
        }
        focusedDriver = selectedRows().isEmpty() ? null : selectedRows().get(0);
    }

    /**
     * Matches the request against the lowercased driver key, against the Steam ID regardless of
     * case, or against the name regardless of case. The first matching row of the mode list wins,
     * and a blank request returns null.
     */
    private AceRankingService.RankingRow requestedDriver() {
        String key = value(requestedDriverKey).toLowerCase(Locale.ROOT);
        if (key.isBlank()) {
            return null;
        }
        return selectedRows().stream()
                .filter(row -> driverKey(row).equals(key)
                        || value(row.steamId64()).equalsIgnoreCase(key)
                        || value(row.driverName()).equalsIgnoreCase(value(requestedDriverKey)))
                .findFirst()
                .orElse(null);
    }

    /**
     * Removes keys for drivers absent from the current mode list. For example, switching to the
     * public mode drops drivers that have no public row.
     */
    private void keepOnlyAvailableSelections() {
        Set<String> availableKeys = selectedRows().stream()
                .map(this::driverKey)
                .collect(Collectors.toSet());
        selectedDriverKeys.removeIf(key -> !availableKeys.contains(key));
    }

    /**
     * A linear scan of the mode list, comparing by driver key rather than by row identity, so a
     * row from an older reload still counts if the driver is present.
     */
    private boolean isAvailable(AceRankingService.RankingRow row) {
        String key = driverKey(row);
        return selectedRows().stream().anyMatch(candidate -> driverKey(candidate).equals(key));
    }

    /**
     * Turns the selected keys into rows of the current mode, sorted by rank, and updates the count
     * label. An empty result falls back to the top ten unless the user cleared the selection.
     */
    private List<AceRankingService.RankingRow> selectedCompareRows() {
        Map<String, AceRankingService.RankingRow> rowsByKey = selectedRows().stream()
                .collect(Collectors.toMap(this::driverKey, java.util.function.Function.identity(), (left, right) -> left, LinkedHashMap::new));
        List<AceRankingService.RankingRow> selected = selectedDriverKeys.stream()
                .map(rowsByKey::get)
                .filter(Objects::nonNull)
                .sorted(Comparator.comparingInt(AceRankingService.RankingRow::rank))
                .toList();
        selectionStatus.setText(i18n.text("ranking.driverCount", selected.size()));
        if (!selected.isEmpty()) {
            return selected;
        }
        if (selectionClearedByUser) {
            return List.of();
        }
        // The fallback is shown in the charts but not written into selectedDriverKeys, so the
        // checkboxes stay unticked for it.
        List<AceRankingService.RankingRow> fallback = selectedRows().stream().limit(10).toList();
        selectionStatus.setText(i18n.text("ranking.driverCount", fallback.size()));
        return fallback;
    }

    /**
     * Selected drivers that survived the current search, in grid order.
     */
    private List<AceRankingService.RankingRow> selectedVisibleRows() {
        return currentRows.stream()
                .filter(row -> selectedDriverKeys.contains(driverKey(row)))
                .toList();
    }

    /**
     * History points for the given drivers, ordered by timestamp with null timestamps last.
     */
    private List<AceRankingService.RankingHistoryPoint> selectedHistory(List<AceRankingService.RankingRow> rows) {
        Set<String> keys = rows.stream().map(this::driverKey).collect(Collectors.toSet());
        return data.history().stream()
                .filter(point -> keys.contains(point.driverKey()))
                .sorted(Comparator.comparing(AceRankingService.RankingHistoryPoint::timestamp, Comparator.nullsLast(Comparator.naturalOrder())))
                .toList();
    }

    /**
     * Credits positive score gains to the track named in each history point, per driver, for the
     * current mode's score. It returns the up to twelve tracks with the highest total, ties by
     * name regardless of case.
     */
    private List<TrackPointsRow> trackPoints(List<AceRankingService.RankingRow> rows) {
        if (rows.isEmpty() || data == null) {
            return List.of();
        }
        Set<String> selectedKeys = rows.stream().map(this::driverKey).collect(Collectors.toSet());
        Map<String, Map<String, Double>> pointsByTrack = new LinkedHashMap<>();
        Map<String, List<AceRankingService.RankingHistoryPoint>> historyByDriver = selectedHistory(rows).stream()
                .collect(Collectors.groupingBy(AceRankingService.RankingHistoryPoint::driverKey, LinkedHashMap::new, Collectors.toList()));
        for (Map.Entry<String, List<AceRankingService.RankingHistoryPoint>> entry : historyByDriver.entrySet()) {
            String key = entry.getKey();
            if (!selectedKeys.contains(key)) {
                continue;
            }
            double previous = 0.0;
            List<AceRankingService.RankingHistoryPoint> points = new ArrayList<>(entry.getValue());
            points.sort(Comparator.comparing(AceRankingService.RankingHistoryPoint::timestamp, Comparator.nullsLast(Comparator.naturalOrder())));
            // Each score increase over the previous history point is credited to that session's track.
            for (AceRankingService.RankingHistoryPoint point : points) {
                // Scores 10, 25, 20 and 30 give gains of 10, 15, 0 and 10. A drop gives no gain
                // but still resets the baseline, so the rise from 20 to 30 counts as 10, not as 5
                // over the earlier 25.
                double current = historyScore(point);
                double gain = Math.max(0.0, current - previous);
                previous = current;
                if (gain <= 0.0) {
                    continue;
                }
                // Points without a session label are grouped under "-".
                String track = value(point.sessionLabel()).isBlank() ? "-" : point.sessionLabel();
                pointsByTrack.computeIfAbsent(track, ignored -> new LinkedHashMap<>())
                        .merge(key, gain, Double::sum);
            }
        }
        // Each track row carries its per-driver gains and their sum. Tracks whose sum is zero are
        // dropped.
        return pointsByTrack.entrySet().stream()
                .map(entry -> new TrackPointsRow(
                        entry.getKey(),
                        entry.getValue(),
                        entry.getValue().values().stream().mapToDouble(Double::doubleValue).sum()))
                .filter(row -> row.totalPoints() > 0.0)
                .sorted(Comparator.comparingDouble(TrackPointsRow::totalPoints).reversed()
                        .thenComparing(TrackPointsRow::track, String.CASE_INSENSITIVE_ORDER))
                .limit(12)
                .toList();
    }

    /**
     * Picks the history field that matches the chosen mode and must stay in step with
     * selectedRows, so that track gains measure the same score as the ranking shown.
     */
    private double historyScore(AceRankingService.RankingHistoryPoint point) {
        String mode = modeFilter.getValue();
        if (MODE_PUBLIC.equals(mode)) return point.publicPoints();
        if (MODE_PACE.equals(mode)) return point.paceScore();
        if (MODE_ACTIVITY.equals(mode)) return point.activityScore();
        if (MODE_SAFETY.equals(mode)) return point.safetyScore();
        if (MODE_RESULT.equals(mode)) return point.resultScore();
        return point.overallPoints();
    }

    /**
     * The focused driver wins while it is still in the mode list. Otherwise the best-ranked
     * comparison row is used, or null when there is none.
     */
    private AceRankingService.RankingRow selectedOverviewDriver(List<AceRankingService.RankingRow> compareRows) {
        if (focusedDriver != null && isAvailable(focusedDriver)) {
            return focusedDriver;
        }
        return compareRows.isEmpty() ? null : compareRows.get(0);
    }

    /**
     * Wraps a finished option tree in a new chart component with the given CSS height.
     */
    private Component chart(ObjectNode options, String height) {
        EChartsComponent chart = new EChartsComponent(height);
        chart.addClassName("ranking-chart");
        chart.setOptions(options);
        return chart;
    }

    /**
     * Sets shared styling and the palette. It creates the tooltip and legend objects up front so
     * that the tooltip() and legend() helpers extend them instead of replacing them.
     */
    private ObjectNode baseOption() {
        ObjectNode options = JSON.objectNode();
        options.put("backgroundColor", "transparent");
        options.putObject("textStyle").put("color", "#d6e4f0").put("fontWeight", 700);
        options.putObject("tooltip")
                .put("backgroundColor", "rgba(10, 16, 24, 0.96)")
                .put("borderColor", "rgba(148, 163, 184, 0.32)")
                .put("textStyle", JSON.objectNode().put("color", "#f8fafc").put("fontWeight", 700));
        ObjectNode legend = options.putObject("legend");
        legend.put("type", "scroll");
        legend.put("itemWidth", 16);
        legend.put("itemHeight", 10);
        legend.put("pageIconColor", "#e5edf7");
        legend.put("pageIconInactiveColor", "rgba(148, 163, 184, 0.35)");
        legend.put("pageTextStyle", JSON.objectNode().put("color", "#d6e4f0"));
        legend.put("textStyle", JSON.objectNode().put("color", "#f4f8fb").put("fontWeight", 800));
        legend.put("inactiveColor", "rgba(214, 228, 240, 0.34)");
        options.set("color", toTextArray(CHART_COLORS));
        return options;
    }

    /**
     * Returns the existing legend object so that callers add to its styling. A new object is
     * created only when the key is missing or is not an object node.
     */
    private ObjectNode legend(ObjectNode options) {
        if (options.get("legend") instanceof ObjectNode legend) {
            return legend;
        }
        return options.putObject("legend");
    }

    private ObjectNode tooltip(ObjectNode options) {
        if (options.get("tooltip") instanceof ObjectNode tooltip) {
            return tooltip;
        }
        return options.putObject("tooltip");
    }

    private ArrayNode toTextArray(List<String> values) {
        ArrayNode array = JSON.arrayNode();
        values.forEach(array::add);
        return array;
    }

    /**
     * A bar series with a top-to-bottom gradient fill from the first colour to the second, rounded
     * corners, and bars no wider than 34 px.
     */
    private ObjectNode barSeries(String name, ArrayNode data, String from, String to) {
        ObjectNode series = JSON.objectNode();
        series.put("name", name);
        series.put("type", "bar");
        series.put("barMaxWidth", 34);
        series.set("data", data);
        ObjectNode itemStyle = series.putObject("itemStyle");
        itemStyle.set("color", gradient(from, to));
        itemStyle.put("borderRadius", 6);
        return series;
    }

    /**
     * A smooth line series with one colour for both line and markers, and markers outlined in
     * white.
     */
    private ObjectNode lineSeries(String name, ArrayNode data, String color) {
        ObjectNode series = JSON.objectNode();
        series.put("name", name);
        series.put("type", "line");
        series.put("smooth", true);
        series.put("symbolSize", 8);
        series.putObject("lineStyle").put("width", 3).put("color", color);
        series.putObject("itemStyle").put("color", color).put("borderColor", "#ffffff").put("borderWidth", 2);
        series.set("data", data);
        return series;
    }

    /**
     * With x and x2 at 0 and y from 0 to 1 the gradient runs vertically, so "from" is at the top
     * of the bar. The extra flag key is passed unchanged in the options to EChartsComponent.
     */
    private ObjectNode gradient(String from, String to) {
        ObjectNode gradient = JSON.objectNode();
        gradient.put("__acevoLinearGradient", true);
        gradient.put("x", 0.0);
        gradient.put("y", 0.0);
        gradient.put("x2", 0.0);
        gradient.put("y2", 1.0);
        ArrayNode stops = gradient.putArray("stops");
        stops.addObject().put("offset", 0.0).put("color", from);
        stops.addObject().put("offset", 1.0).put("color", to);
        return gradient;
    }

    /**
     * Each helper maps rows to values in list order, so the data lines up with category labels
     * built from the same list.
     */
    private ArrayNode toNumberArray(List<AceRankingService.RankingRow> rows, java.util.function.Function<AceRankingService.RankingRow, Double> mapper) {
        ArrayNode array = JSON.arrayNode();
        rows.stream().map(mapper).forEach(array::add);
        return array;
    }

    private ArrayNode toIntegerArray(List<AceRankingService.RankingRow> rows, java.util.function.Function<AceRankingService.RankingRow, Integer> mapper) {
        ArrayNode array = JSON.arrayNode();
        rows.stream().map(mapper).forEach(array::add);
        return array;
    }

    private ArrayNode toUsageIntegerArray(List<AceRankingService.RankingUsageRow> rows, java.util.function.Function<AceRankingService.RankingUsageRow, Integer> mapper) {
        ArrayNode array = JSON.arrayNode();
        rows.stream().map(mapper).forEach(array::add);
        return array;
    }

    private ArrayNode toUsageNumberArray(List<AceRankingService.RankingUsageRow> rows, java.util.function.Function<AceRankingService.RankingUsageRow, Double> mapper) {
        ArrayNode array = JSON.arrayNode();
        rows.stream().map(mapper).forEach(array::add);
        return array;
    }

    /**
     * Each point carries the level as its value plus an always-visible label above it, so level 7
     * is labelled "L7".
     */
    private ArrayNode toLevelMarkerArray(List<AceRankingService.RankingRow> rows) {
        ArrayNode array = JSON.arrayNode();
        for (AceRankingService.RankingRow row : rows) {
            ObjectNode item = JSON.objectNode();
            item.put("value", row.level());
            item.put("level", row.level());
            item.set("label", JSON.objectNode()
                    .put("show", true)
                    .put("position", "top")
                    .put("formatter", "L" + row.level()));
            array.add(item);
        }
        return array;
    }

    /**
     * The highest non-null value, never below 1.0. An empty list or all-zero scores give 1.0, and
     * a top score of 0.5 also gives 1.0.
     */
    private double max(List<AceRankingService.RankingRow> rows, java.util.function.Function<AceRankingService.RankingRow, Double> mapper) {
        return Math.max(1.0, rows.stream().map(mapper).filter(Objects::nonNull).mapToDouble(Double::doubleValue).max().orElse(1.0));
    }

    /**
     * Averages the non-null mapped values and returns 0.0 for an empty list.
     */
    private double average(List<AceRankingService.RankingRow> rows, java.util.function.Function<AceRankingService.RankingRow, Double> mapper) {
        return rows.stream()
                .map(mapper)
                .filter(Objects::nonNull)
                .mapToDouble(Double::doubleValue)
                .average()
                .orElse(0.0);
    }

    /**
     * Returns value as a share of max clamped to 0 to 100, and 0 when max is not positive. Value
     * 120 against 80 gives 100, and -5 gives 0.
     */
    private double percent(double value, double max) {
        if (max <= 0) {
            return 0.0;
        }
        return Math.max(0.0, Math.min(100.0, (value / max) * 100.0));
    }

    /**
     * Values above 100 are divided by ten before clamping to 0 to 100. So 850 becomes 85, 120
     * becomes 12, 45 stays 45, 1500 is capped at 100 and -3 becomes 0.
     */
    private double chartScore(double value) {
        double normalized = value > 100.0 ? value / 10.0 : value;
        return Math.max(0.0, Math.min(100.0, normalized));
    }

    /**
     * Values up to 1.0 are read as fractions and scaled by 100, larger values as percentages, then
     * clamped. So 0.72 becomes 72, 1.0 becomes 100 and 85 stays 85.
     */
    private double confidencePercent(double value) {
        double normalized = value <= 1.0 ? value * 100.0 : value;
        return Math.max(0.0, Math.min(100.0, normalized));
    }

    /**
     * A null or blank value is shown as "-".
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

    private Paragraph emptyText(String text) {
        Paragraph paragraph = new Paragraph(text);
        paragraph.addClassName("results-empty-text");
        return paragraph;
    }

    /**
     * Uses the trimmed Steam ID when present, otherwise the lowercased driver name. Two drivers
     * without IDs and with names differing only in case therefore share one key.
     */
    private String driverKey(AceRankingService.RankingRow row) {
        String steamId = value(row.steamId64());
        return steamId.isBlank() ? row.driverName().toLowerCase(Locale.ROOT) : steamId;
    }

    /**
     * Null becomes an empty string and any other text is trimmed, so callers can test isBlank()
     * without null checks.
     */
    private String value(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Encodes for a query parameter in UTF-8, with null giving an empty string.
     */
    private String url(String value) {
        return URLEncoder.encode(value(value), StandardCharsets.UTF_8);
    }

    /**
     * Each picker limits the other: the end date caps the start and the start date floors the end.
     * When the start falls after the end, both are marked invalid with messages and nothing is
     * reloaded.
     */
    private void applyDateFilter() {
        LocalDate start = fromDate.getValue();
        LocalDate end = toDate.getValue();
        fromDate.setMax(end);
        toDate.setMin(start);
        boolean invalid = start != null && end != null && start.isAfter(end);
        fromDate.setInvalid(invalid);
        toDate.setInvalid(invalid);
        if (invalid) {
            fromDate.setErrorMessage(i18n.text("ranking.invalidStart"));
            toDate.setErrorMessage(i18n.text("ranking.invalidEnd"));
            return;
        }
        fromDate.setErrorMessage(null);
        toDate.setErrorMessage(null);
        reload();
    }

    /**
     * Runs in the browser on the field element, reaching its inner input either through
     * inputElement or a query for the input. It focuses the input and moves the caret to the end
     * of the current text.
     */
    private void refocusSearchField() {
        searchField.getElement().executeJs(
                """
                const input = this.inputElement || this.querySelector('input');
                if (input) {
                    const length = input.value ? input.value.length : 0;
                    input.focus();
                    if (input.setSelectionRange) {
                        input.setSelectionRange(length, length);
                    }
                }
                """);
    }

    /**
     * Blank start and end give "-", a single bound uses a localized "from" or "to" phrase, and two
     * bounds are joined with " - ".
     */
    private String formatDateRange(String start, String end) {
        String left = formatDate(start);
        String right = formatDate(end);
        if (left.isBlank() && right.isBlank()) {
            return "-";
        }
        if (right.isBlank()) {
            return i18n.text("common.fromDate", left);
        }
        if (left.isBlank()) {
            return i18n.text("common.toDate", right);
        }
        return left + " - " + right;
    }

    /**
     * Tries an ISO date, then an ISO date-time, whose date part is kept, and reformats either as
     * day.month.year. Text that parses as neither is returned as trimmed, so the header still
     * shows something.
     */
    private String formatDate(String raw) {
        String clean = value(raw);
        if (clean.isBlank()) {
            return "";
        }
        try {
            return LocalDate.parse(clean).format(FILTER_DATE);
        } catch (RuntimeException ignored) {
            try {
                return LocalDateTime.parse(clean).toLocalDate().format(FILTER_DATE);
            } catch (RuntimeException ignoredAgain) {
                return clean;
            }
        }
    }

    /**
     * Uses the shared German formatter with at most one fraction digit.
     */
    private String format(double value) {
        return numberFormat.format(value);
    }

    /**
     * Splits milliseconds into minutes, seconds and milliseconds, so 83456 gives 1, 23 and 456,
     * shown as "1:23.456". Zero or negative times show "-".
     */
    private String formatLap(int millis) {
        if (millis <= 0) {
            return "-";
        }
        int minutes = millis / 60000;
        int seconds = (millis % 60000) / 1000;
        int ms = millis % 1000;
        return String.format(Locale.ROOT, "%d:%02d.%03d", minutes, seconds, ms);
    }

    /**
     * One track's per-driver gains keyed by driver key, with their sum stored for sorting and
     * filtering in trackPoints.
     */
    private record TrackPointsRow(String track, Map<String, Double> pointsByDriver, double totalPoints) {
    }
}
