/*
 * Shows a filterable list of session results from AceServerResultsService and a detail panel for
 * the selected row. The constructor builds the filters, the grid and the panel, then loads the
 * full list into allResults. Each filter change runs applyFilters, which narrows and sorts that
 * list, keeps or picks a selection and redraws the detail panel through renderSelectedResult.
 * While the view is attached, a five-second UI poll checks the service's results version string
 * and reloads only when it differs. Each redraw fetches a ResultDetail by file name and shows it
 * in three tabs, whose grids are rebuilt on every tab switch.
 */
package de.fenlatix.ace.views;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.tabs.Tab;
import com.vaadin.flow.component.tabs.Tabs;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.shared.Registration;

import de.fenlatix.ace.i18n.LocalizationService;
import de.fenlatix.ace.services.AceServerResultsService;
import de.fenlatix.ace.services.AceServerResultsService.ResultDetail;
import de.fenlatix.ace.services.AceServerResultsService.ResultLap;
import de.fenlatix.ace.services.AceServerResultsService.ResultOptimalLap;
import de.fenlatix.ace.services.AceServerResultsService.ResultOverview;
import de.fenlatix.ace.services.AceServerResultsService.ResultParticipant;
import de.fenlatix.ace.services.AceServerResultsService.ResultStanding;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

@Route(value = "results", layout = MainLayout.class)
@PageTitle("Ergebnisse")
public class ResultsView extends Div {

    /**
     * Parses ResultOverview timestamp strings for sorting and period filtering. The pattern is
     * day.month.year followed by 24-hour time with seconds; a string in any other form is treated
     * as having no time.
     */
    private static final DateTimeFormatter RESULT_TIMESTAMP = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");

    private final AceServerResultsService resultsService;
    private final LocalizationService i18n;
    /**
     * false turns off automatic column creation, so only the columns added in configureResultsGrid
     * appear.
     */
    private final Grid<ResultOverview> resultsGrid = new Grid<>(ResultOverview.class, false);
    private final Div detailPanel = new Div();

    /**
     * These combo boxes hold localized strings. The localized all text (common.all) is the first
     * item of each and means no restriction, so the matching code compares against that text
     * rather than against an empty value.
     */
    private final ComboBox<String> periodFilter = new ComboBox<>();
    private final ComboBox<String> trackFilter = new ComboBox<>();
    private final ComboBox<String> layoutFilter = new ComboBox<>();
    private final ComboBox<String> sessionTypeFilter = new ComboBox<>();
    private final ComboBox<String> driverFilter = new ComboBox<>();
    private final ComboBox<String> carFilter = new ComboBox<>();
    private final TextField searchField = new TextField();
    private final Checkbox completedOnlyFilter = new Checkbox();

    /**
     * Unfiltered list from the last reload. applyFilters always starts from this list, so clearing
     * a filter brings rows back without calling the service again.
     */
    private List<ResultOverview> allResults = List.of();
    /**
     * Row whose details are shown. After each reload it is found again by file name, because the
     * reloaded list holds new objects.
     */
    private ResultOverview selectedResult;
    /**
     * Version string fetched together with the last full reload; each poll compares the service's
     * current version with it.
     */
    private String resultVersion = "";
    /**
     * Handle of the poll listener, kept so that a detach or a repeated attach can remove it.
     */
    private Registration pollRegistration;

    public ResultsView(AceServerResultsService resultsService, LocalizationService i18n) {
        this.resultsService = resultsService;
        this.i18n = i18n;
        addClassName("results-root");
        setSizeFull();

        configureFilters();
        configureResultsGrid();

        detailPanel.addClassName("results-detail-panel");

        Div listCard = new Div();
        listCard.addClassName("results-card");
        H3 listTitle = new H3(i18n.text("results.selection"));
        listTitle.addClassName("dashboard-section-title");
        Button refreshButton = new Button(i18n.text("common.refresh"), VaadinIcon.REFRESH.create());
        refreshButton.addClickListener(event -> reloadResults());
        HorizontalLayout titleRow = new HorizontalLayout(listTitle, refreshButton);
        titleRow.setWidthFull();
        titleRow.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.CENTER);
        titleRow.setJustifyContentMode(FlexComponent.JustifyContentMode.BETWEEN);
        listCard.add(titleRow, buildFilters(), resultsGrid);

        // The detail panel sits below the list card and is refilled on every selection change.
        add(listCard, detailPanel);
        // Poll while attached and reload only when the results version changed
        addAttachListener(event -> {
            // The poll interval belongs to the UI, not to this view. 5000 ms means one
            // reloadResultsIfChanged call about every five seconds.
            event.getUI().setPollInterval(5000);
            // Removing any earlier registration first keeps at most one poll listener, so a
            // repeated attach does not check the version twice per poll.
            if (pollRegistration != null) {
                pollRegistration.remove();
            }
            pollRegistration = event.getUI().addPollListener(pollEvent -> reloadResultsIfChanged());
        });
        addDetachListener(event -> {
            // A negative interval stops polling for the UI. The listener is also dropped, so the
            // view no longer reacts once it leaves the page.
            event.getUI().setPollInterval(-1);
            if (pollRegistration != null) {
                pollRegistration.remove();
                pollRegistration = null;
            }
        });
        // Runs last because reloadResults touches the filters, the grid and the detail panel, and
        // all of them must already be set up.
        reloadResults();
    }

    private void configureFilters() {
        periodFilter.setLabel(i18n.text("results.period"));
        trackFilter.setLabel(i18n.text("common.track"));
        layoutFilter.setLabel(i18n.text("results.layout"));
        sessionTypeFilter.setLabel(i18n.text("common.session"));
        driverFilter.setLabel(i18n.text("common.driver"));
        carFilter.setLabel(i18n.text("common.car"));
        searchField.setLabel(i18n.text("results.search"));
        completedOnlyFilter.setLabel(i18n.text("results.completedOnly"));

        // The period options are the localized labels themselves. matchesPeriod recognises them by
        // comparing against the same i18n keys, so both places must use the same keys.
        periodFilter.setItems(i18n.text("common.all"), i18n.text("common.today"), i18n.text("common.days7"), i18n.text("common.days30"));
        periodFilter.setValue(i18n.text("common.all"));
        searchField.setPlaceholder(i18n.text("results.searchPlaceholder"));
        searchField.setClearButtonVisible(true);
        completedOnlyFilter.addValueChangeListener(event -> applyFilters());

        // The six combo boxes share full width, a clear button and the refilter listener. Clearing
        // one sets its value to null, which value() turns into a blank string, and that blank
        // counts as no restriction.
        List.of(periodFilter, trackFilter, layoutFilter, sessionTypeFilter, driverFilter, carFilter)
                .forEach(filter -> {
                    filter.setWidthFull();
                    filter.setClearButtonVisible(true);
                    filter.addValueChangeListener(event -> applyFilters());
                });
        searchField.addValueChangeListener(event -> applyFilters());
    }

    private Component buildFilters() {
        // Fields with flex grow 1 share the row width equally. The checkbox in the second row gets
        // no grow and keeps its natural width.
        HorizontalLayout firstRow = new HorizontalLayout(periodFilter, trackFilter, layoutFilter, sessionTypeFilter);
        firstRow.addClassName("results-filter-row");
        firstRow.setWidthFull();
        firstRow.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.END);
        firstRow.setFlexGrow(1, periodFilter, trackFilter, layoutFilter, sessionTypeFilter);

        HorizontalLayout secondRow = new HorizontalLayout(driverFilter, carFilter, searchField, completedOnlyFilter);
        secondRow.addClassName("results-filter-row");
        secondRow.setWidthFull();
        secondRow.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.END);
        secondRow.setFlexGrow(1, driverFilter, carFilter, searchField);

        Div filters = new Div(firstRow, secondRow);
        filters.addClassName("results-filter-stack");
        return filters;
    }

    private void configureResultsGrid() {
        resultsGrid.setWidthFull();
        // A fixed height keeps the list card the same size however many results pass the filters.
        resultsGrid.setHeight("360px");
        resultsGrid.addClassName("results-grid");
        fixedColumn(resultsGrid.addColumn(ResultOverview::timestamp)
                .setHeader(i18n.text("common.time")));
        fixedColumn(resultsGrid.addColumn(ResultOverview::sessionType)
                .setHeader(i18n.text("common.session")));
        // The track column shows trackText, which merges track and layout. With flex grow 2 it
        // takes twice the spare width of the name column.
        wideColumn(resultsGrid.addColumn(this::trackText)
                .setHeader(i18n.text("common.track")), 2);
        wideColumn(resultsGrid.addColumn(ResultOverview::sessionName)
                .setHeader(i18n.text("common.name")), 1);
        fixedColumn(resultsGrid.addColumn(ResultOverview::driverCount)
                .setHeader(i18n.text("common.drivers")));
        fixedColumn(resultsGrid.addColumn(ResultOverview::lapCount)
                .setHeader(i18n.text("common.laps")));
        fixedColumn(resultsGrid.addColumn(new ComponentRenderer<Span, ResultOverview>(this::completedBadge))
                .setHeader(i18n.text("common.completed")));
        // getFirstSelectedItem is empty when the grid is deselected, so a deselect shows the
        // no-selection message in the detail panel.
        resultsGrid.addSelectionListener(event -> {
            selectedResult = event.getFirstSelectedItem().orElse(null);
            renderSelectedResult();
        });
    }

    /**
     * Badge text and CSS class both follow completed(): yes goes with the ok class, no with the
     * invalid class.
     */
    private Span completedBadge(ResultOverview result) {
        Span badge = new Span(result.completed() ? i18n.text("common.yes") : i18n.text("common.no"));
        badge.addClassNames("dashboard-valid-badge", result.completed() ? "dashboard-valid-ok" : "dashboard-valid-invalid");
        return badge;
    }

    /**
     * Order matters here. Filter items are rebuilt from the new list before applyFilters reads
     * their values, and setFilterItems may reset a filter whose value no longer occurs. Setting a
     * filter value can fire its listener and run applyFilters early, so the final call makes sure
     * the grid reflects every new filter value.
     */
    private void reloadResults() {
        allResults = resultsService.listResultOverviews();
        resultVersion = resultsService.currentResultsVersion();
        refreshFilterOptions();
        applyFilters();
    }

    /**
     * Called on every poll. It fetches only the version string and reloads the full list only when
     * that string differs from the one stored at the last reload.
     */
    private void reloadResultsIfChanged() {
        String currentVersion = resultsService.currentResultsVersion();
        if (!currentVersion.equals(resultVersion)) {
            reloadResults();
        }
    }

    /**
     * Options come only from the loaded results, so a filter offers no value without a matching
     * row. The driver and car filters collect names from the lists of every result.
     */
    private void refreshFilterOptions() {
        setFilterItems(trackFilter, allResults.stream().map(ResultOverview::trackName));
        setFilterItems(layoutFilter, allResults.stream().map(ResultOverview::trackLayoutName));
        setFilterItems(sessionTypeFilter, allResults.stream().map(ResultOverview::sessionType));
        setFilterItems(driverFilter, allResults.stream().flatMap(result -> result.driverNames().stream()));
        setFilterItems(carFilter, allResults.stream().flatMap(result -> result.carNames().stream()));
    }

    /**
     * Builds the items as the all text followed by the distinct, trimmed, non-blank values in
     * natural string order. For example, " Spa", "Monza", "Spa", null and "  " give the all text,
     * then "Monza", then "Spa".
     */
    private void setFilterItems(ComboBox<String> filter, java.util.stream.Stream<String> values) {
        // The value is read before setItems, which may clear it. Afterwards it is restored if it
        // is still an item; otherwise the filter falls back to the all text.
        String currentValue = filter.getValue();
        List<String> items = new ArrayList<>();
        items.add(i18n.text("common.all"));
        Set<String> distinct = values
                .filter(Objects::nonNull)
                .map(String::trim)
                .filter(value -> !value.isBlank())
                .collect(java.util.stream.Collectors.toCollection(java.util.TreeSet::new));
        items.addAll(distinct);
        filter.setItems(items);
        filter.setValue(items.contains(currentValue) ? currentValue : i18n.text("common.all"));
    }

    private void applyFilters() {
        // A row stays only if every filter passes it. The sort on the parsed timestamp is
        // reversed, so the newest results come first.
        List<ResultOverview> filtered = allResults.stream()
                .filter(this::matchesPeriod)
                .filter(result -> matchesSelection(trackFilter, result.trackName()))
                .filter(result -> matchesSelection(layoutFilter, result.trackLayoutName()))
                .filter(result -> matchesSelection(sessionTypeFilter, result.sessionType()))
                .filter(result -> matchesListSelection(driverFilter, result.driverNames()))
                .filter(result -> matchesListSelection(carFilter, result.carNames()))
                .filter(result -> !completedOnlyFilter.getValue() || result.completed())
                .filter(this::matchesSearch)
                .sorted(Comparator.comparing(this::timestampSortKey).reversed())
                .toList();

        // setItems can reset the grid selection and fire the selection listener, which would
        // overwrite selectedResult, so the old selection is saved first.
        ResultOverview previousSelection = selectedResult;
        resultsGrid.setItems(filtered);
        // The previous row is found again by file name. If it no longer passes the filters, the
        // first row (the newest) is selected instead, and only an empty list leaves nothing
        // selected.
        selectedResult = previousSelection == null ? null : filtered.stream()
                .filter(result -> result.fileName().equals(previousSelection.fileName()))
                .findFirst().orElse(null);
        if (selectedResult == null) {
            selectedResult = filtered.isEmpty() ? null : filtered.get(0);
        }
        // select fires the selection listener only when the selection changes. The explicit render
        // below redraws the panel even when the same row stays selected, so details of a reloaded
        // file are refreshed.
        if (selectedResult == null) {
            resultsGrid.deselectAll();
        } else {
            resultsGrid.select(selectedResult);
        }
        renderSelectedResult();
    }

    /**
     * Rows whose timestamp cannot be parsed pass any period. For the 7- and 30-day options the
     * bound is inclusive: a row dated exactly seven days before today passes, and one dated eight
     * days before does not. Today comes from LocalDate.now in the system default time zone.
     */
    private boolean matchesPeriod(ResultOverview result) {
        String value = value(periodFilter.getValue());
        if (value.isBlank() || i18n.text("common.all").equals(value)) {
            return true;
        }
        LocalDateTime timestamp = parseTimestamp(result.timestamp());
        if (timestamp == null) {
            return true;
        }

        LocalDate today = LocalDate.now();
        // The labels are localized, so guarded patterns compare the selected text with each label.
        // An unknown label lets every row through.
        return switch (value) {
            case String ignored when ignored.equals(i18n.text("common.today")) -> timestamp.toLocalDate().equals(today);
            case String ignored when ignored.equals(i18n.text("common.days7")) -> !timestamp.toLocalDate().isBefore(today.minusDays(7));
            case String ignored when ignored.equals(i18n.text("common.days30")) -> !timestamp.toLocalDate().isBefore(today.minusDays(30));
            default -> true;
        };
    }

    /**
     * A blank, null or all-text selection means no restriction. Otherwise the trimmed field must
     * equal the selection exactly, which fits the trimmed items built by setFilterItems.
     */
    private boolean matchesSelection(ComboBox<String> filter, String value) {
        String selected = value(filter.getValue());
        return selected.isBlank() || i18n.text("common.all").equals(selected) || selected.equals(value(value));
    }

    /**
     * Passes the row when any name in its list equals the selection.
     */
    private boolean matchesListSelection(ComboBox<String> filter, List<String> values) {
        String selected = value(filter.getValue());
        return selected.isBlank() || i18n.text("common.all").equals(selected)
                || values.stream().anyMatch(selected::equals);
    }

    /**
     * Case-insensitive substring search over seven text fields plus every driver and car name.
     * Locale.ROOT keeps lower-casing independent of the user's locale, and null scalar fields are
     * skipped.
     */
    private boolean matchesSearch(ResultOverview result) {
        String search = value(searchField.getValue()).toLowerCase(Locale.ROOT);
        if (search.isBlank()) {
            return true;
        }

        return Stream.of(
                        result.serverName(),
                        result.sessionName(),
                        result.sessionType(),
                        result.trackName(),
                        result.trackLayoutName(),
                        result.source(),
                        result.fileName())
                .filter(Objects::nonNull)
                .anyMatch(value -> value.toLowerCase(Locale.ROOT).contains(search))
                || result.driverNames().stream().anyMatch(value -> value.toLowerCase(Locale.ROOT).contains(search))
                || result.carNames().stream().anyMatch(value -> value.toLowerCase(Locale.ROOT).contains(search));
    }

    /**
     * Unparseable timestamps map to LocalDateTime.MIN, so after the reversed sort in applyFilters
     * they end up at the bottom.
     */
    private LocalDateTime timestampSortKey(ResultOverview result) {
        LocalDateTime timestamp = parseTimestamp(result.timestamp());
        return timestamp == null ? LocalDateTime.MIN : timestamp;
    }

    /**
     * Returns null instead of throwing, so callers can treat an odd timestamp as unknown.
     */
    private LocalDateTime parseTimestamp(String timestamp) {
        try {
            return LocalDateTime.parse(timestamp, RESULT_TIMESTAMP);
        } catch (DateTimeParseException ex) {
            return null;
        }
    }

    /**
     * Rebuilds the whole panel each time: header cards, tabs and tab content. Details are read
     * from the service by the row's file name, so a file that can no longer be read shows the
     * read-failed message.
     */
    private void renderSelectedResult() {
        detailPanel.removeAll();
        if (selectedResult == null) {
            detailPanel.add(emptyText(i18n.text("results.noSelection")));
            return;
        }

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
                infoBlock(i18n.text("common.session"), detail.overview().sessionType()),
                infoBlock(i18n.text("common.drivers"), String.valueOf(detail.overview().driverCount())),
                infoBlock(i18n.text("common.cars"), String.valueOf(detail.overview().carCount())),
                infoBlock(i18n.text("common.laps"), String.valueOf(detail.overview().lapCount())));

        Div tabContent = new Div();
        tabContent.addClassName("results-tab-content");

        // The tabs are created anew on every render, so the participants tab starts selected. The
        // listener below captures this render's detail and content div.
        Tab participantsTab = new Tab(i18n.text("results.participantsTab"));
        Tab optimalLapsTab = new Tab(i18n.text("results.optimalLapsTab"));
        Tab lapsTab = new Tab(i18n.text("results.lapsTab"));
        Tabs tabs = new Tabs(participantsTab, optimalLapsTab, lapsTab);
        tabs.addClassName("results-tabs");
        // Any tab other than laps or optimal laps renders the participants grid.
        tabs.addSelectedChangeListener(event -> {
            Tab selectedTab = event.getSelectedTab();
            if (selectedTab == lapsTab) {
                renderTab(detail, "laps", tabContent);
            } else if (selectedTab == optimalLapsTab) {
                renderTab(detail, "optimal", tabContent);
            } else {
                renderTab(detail, "participants", tabContent);
            }
        });

        detailPanel.add(header, tabs, tabContent);
        // The listener reacts only to later tab changes, so the first tab's content is drawn here.
        renderTab(detail, "participants", tabContent);
        // Scrolls the tab strip so the first tab is visible. block 'nearest' keeps vertical page
        // movement to the minimum needed.
        participantsTab.getElement().executeJs("this.scrollIntoView({block: 'nearest', inline: 'start'});");
    }

    /**
     * The tab keys are plain strings, and an unknown key falls back to participants.
     */
    private void renderTab(ResultDetail detail, String selectedTab, Div tabContent) {
        tabContent.removeAll();
        if ("participants".equals(selectedTab)) {
            tabContent.add(buildParticipantsGrid(detail.participants()));
        } else if ("optimal".equals(selectedTab)) {
            tabContent.add(buildOptimalLapsGrid(detail.optimalLaps()));
        } else if ("laps".equals(selectedTab)) {
            tabContent.add(buildLapsGrid(detail.laps()));
        } else {
            tabContent.add(buildParticipantsGrid(detail.participants()));
        }
    }

    /**
     * Built anew on every tab switch, so no grid state survives between tabs. The S1 to S3 headers
     * are fixed text and are not localized.
     */
    private Component buildParticipantsGrid(List<ResultParticipant> participants) {
        Grid<ResultParticipant> grid = new Grid<>(ResultParticipant.class, false);
        grid.addClassName("results-detail-grid");
        configureDetailGrid(grid);
        wideColumn(grid.addColumn(ResultParticipant::driverName)
                .setHeader(i18n.text("common.driver")), 2);
        fixedColumn(grid.addColumn(ResultParticipant::nation)
                .setHeader(i18n.text("common.nation")));
        fixedColumn(grid.addColumn(ResultParticipant::raceNumber)
                .setHeader(i18n.text("common.rankNumber")));
        wideColumn(grid.addColumn(ResultParticipant::carName)
                .setHeader(i18n.text("common.car")), 2);
        fixedColumn(grid.addColumn(ResultParticipant::bestLap)
                .setHeader(i18n.text("dashboard.bestLap")));
        fixedColumn(grid.addColumn(ResultParticipant::bestLapNumber)
                .setHeader(i18n.text("results.bestInLap")));
        fixedColumn(grid.addColumn(ResultParticipant::bestSectorOne)
                .setHeader("S1"));
        fixedColumn(grid.addColumn(ResultParticipant::bestSectorTwo)
                .setHeader("S2"));
        fixedColumn(grid.addColumn(ResultParticipant::bestSectorThree)
                .setHeader("S3"));
        fixedColumn(grid.addColumn(ResultParticipant::lapCount)
                .setHeader(i18n.text("common.laps")));
        grid.setItems(participants);
        // A message is passed only for an empty list; resultsGridBlock then shows it under the
        // still-visible empty grid.
        return resultsGridBlock(grid, participants.isEmpty() ? i18n.text("results.noParticipants") : "");
    }

    /**
     * Shows, per driver, the best sectors, optimal lap and delta to best lap exactly as the
     * service delivers them; nothing is computed here.
     */
    private Component buildOptimalLapsGrid(List<ResultOptimalLap> optimalLaps) {
        Grid<ResultOptimalLap> grid = new Grid<>(ResultOptimalLap.class, false);
        grid.addClassName("results-detail-grid");
        configureDetailGrid(grid);
        wideColumn(grid.addColumn(ResultOptimalLap::driverName)
                .setHeader(i18n.text("common.driver")), 2);
        fixedColumn(grid.addColumn(ResultOptimalLap::nation)
                .setHeader(i18n.text("common.nation")));
        fixedColumn(grid.addColumn(ResultOptimalLap::raceNumber)
                .setHeader(i18n.text("common.rankNumber")));
        wideColumn(grid.addColumn(ResultOptimalLap::carName)
                .setHeader(i18n.text("common.car")), 2);
        fixedColumn(grid.addColumn(ResultOptimalLap::bestSectorOne)
                .setHeader(i18n.text("results.bestSectorOne")));
        fixedColumn(grid.addColumn(ResultOptimalLap::bestSectorTwo)
                .setHeader(i18n.text("results.bestSectorTwo")));
        fixedColumn(grid.addColumn(ResultOptimalLap::bestSectorThree)
                .setHeader(i18n.text("results.bestSectorThree")));
        fixedColumn(grid.addColumn(ResultOptimalLap::optimalLap)
                .setHeader(i18n.text("results.optimalLap")));
        fixedColumn(grid.addColumn(ResultOptimalLap::deltaToBestLap)
                .setHeader(i18n.text("common.reserve")));
        grid.setItems(optimalLaps);
        return resultsGridBlock(grid, optimalLaps.isEmpty() ? i18n.text("results.noOptimalLaps") : "");
    }

    /**
     * Lap rows keep the list order from the service; this method does no sorting.
     */
    private Component buildLapsGrid(List<ResultLap> laps) {
        Grid<ResultLap> grid = new Grid<>(ResultLap.class, false);
        grid.addClassName("results-detail-grid");
        configureDetailGrid(grid);
        fixedColumn(grid.addColumn(ResultLap::resultLap)
                .setHeader(i18n.text("results.resultLap")));
        fixedColumn(grid.addColumn(ResultLap::driverLap)
                .setHeader(i18n.text("results.driverLap")));
        wideColumn(grid.addColumn(ResultLap::driver)
                .setHeader(i18n.text("common.driver")), 2);
        fixedColumn(grid.addColumn(ResultLap::raceNumber)
                .setHeader(i18n.text("common.rankNumber")));
        wideColumn(grid.addColumn(ResultLap::car)
                .setHeader(i18n.text("common.car")), 2);
        fixedColumn(grid.addColumn(ResultLap::lapTime)
                .setHeader(i18n.text("results.lapTime")));
        fixedColumn(grid.addColumn(ResultLap::sectorOne).setHeader("S1"));
        fixedColumn(grid.addColumn(ResultLap::sectorTwo).setHeader("S2"));
        fixedColumn(grid.addColumn(ResultLap::sectorThree).setHeader("S3"));
        fixedColumn(grid.addColumn(ResultLap::personalBest)
                .setHeader(i18n.text("results.personalBest")));
        grid.setItems(laps);
        return resultsGridBlock(grid, laps.isEmpty() ? i18n.text("results.noLaps") : "");
    }

    /**
     * Follows the same pattern as the other detail grids, for standings with distance, fuel and
     * energy type columns.
     */
    private Component buildStandingsGrid(List<ResultStanding> standings) {
        Grid<ResultStanding> grid = new Grid<>(ResultStanding.class, false);
        grid.addClassName("results-detail-grid");
        configureDetailGrid(grid);
        fixedColumn(grid.addColumn(ResultStanding::position)
                .setHeader(i18n.text("common.position")));
        fixedColumn(grid.addColumn(ResultStanding::startingPosition)
                .setHeader(i18n.text("results.startPosition")));
        fixedColumn(grid.addColumn(ResultStanding::totalKm).setHeader("KM"));
        fixedColumn(grid.addColumn(ResultStanding::fuelLiters)
                .setHeader(i18n.text("results.fuel")));
        fixedColumn(grid.addColumn(ResultStanding::consumed)
                .setHeader(i18n.text("results.consumption")));
        wideColumn(grid.addColumn(ResultStanding::energyType)
                .setHeader(i18n.text("results.type")), 1);
        grid.setItems(standings);
        return resultsGridBlock(grid, standings.isEmpty() ? i18n.text("results.noStandings") : "");
    }

    /**
     * Common size for all detail grids: full width and 320 px high.
     */
    private <T> void configureDetailGrid(Grid<T> grid) {
        grid.setWidthFull();
        grid.setHeight("320px");
    }

    /**
     * Flex grow 0 keeps the column at its content width. Auto width measures the content, and
     * resizable lets the user drag the border.
     */
    private <T> Grid.Column<T> fixedColumn(Grid.Column<T> column) {
        return column.setAutoWidth(true).setFlexGrow(0).setResizable(true);
    }

    /**
     * Columns with flex grow share the leftover width by ratio. With 2 each for driver and car,
     * each takes half of what the fixed columns leave.
     */
    private <T> Grid.Column<T> wideColumn(Grid.Column<T> column, int flexGrow) {
        return column.setAutoWidth(true).setFlexGrow(flexGrow).setResizable(true);
    }

    /**
     * With a null or blank message, only the grid is added.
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

    /**
     * Null or blank values show as "-", so missing data still fills the card layout.
     */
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

    private Paragraph emptyText(String text) {
        Paragraph paragraph = new Paragraph(text);
        paragraph.addClassName("results-empty-text");
        return paragraph;
    }

    /**
     * Examples: "Spa" and "GP" give "Spa / GP"; "Spa" alone gives "Spa"; only "GP" gives "GP";
     * neither gives "-".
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
     * Null-safe trim used by every comparison, so null, blank and padded values are handled alike.
     */
    private String value(String value) {
        return value == null ? "" : value.trim();
    }
}
