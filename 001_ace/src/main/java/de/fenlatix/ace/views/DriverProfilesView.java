/*
 * Vaadin page at the "drivers" route inside MainLayout, showing Steam and community entry points
 * and, through a second path, a detail panel for one driver profile. The constructor adds the
 * login card, and beforeEnter raises an error notification when the URL carries a steamError
 * parameter. The profile path runs configureSelector, then reloadProfiles, which fetches profiles
 * from DriverProfileQueryService and selects one; the selector's listener calls renderProfile.
 * renderProfile rebuilds detailPanel from one DriverProfileDetail as info blocks, four ECharts
 * charts, alias badges and two grids. Each chart is a Jackson option tree started by baseOption
 * and wrapped by chart(), with lap times turned into milliseconds by parseMillis.
 */
package de.fenlatix.ace.views;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEnterObserver;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import de.fenlatix.ace.i18n.LocalizationService;
import de.fenlatix.ace.persistence.DriverProfile;
import de.fenlatix.ace.services.DriverProfileQueryService;
import de.fenlatix.ace.views.components.EChartsComponent;

import java.util.List;

@Route(value = "drivers", layout = MainLayout.class)
@PageTitle("Fahrerprofile")
public class DriverProfilesView extends Div implements BeforeEnterObserver {
    /**
     * Shared Jackson node factory that every chart builder uses to create option objects and
     * arrays.
     */
    private static final com.fasterxml.jackson.databind.node.JsonNodeFactory JSON = com.fasterxml.jackson.databind.node.JsonNodeFactory.instance;
    private final DriverProfileQueryService profileQueryService;
    private final LocalizationService i18n;
    private final ComboBox<DriverProfile> profileSelector = new ComboBox<>();
    private final Div detailPanel = new Div();
    /**
     * Last list fetched by reloadProfiles; starts empty so it is never null before the first load.
     */
    private List<DriverProfile> profiles = List.of();

    public DriverProfilesView(DriverProfileQueryService profileQueryService, LocalizationService i18n) {
        this.profileQueryService = profileQueryService;
        this.i18n = i18n;
        addClassName("driver-profile-root");
        setSizeFull();

        detailPanel.addClassName("driver-profile-detail");

        add(communityLoginCard());
    }

    @Override
    public void beforeEnter(BeforeEnterEvent event) {
        // Only the presence of the key counts, so "?steamError" with any value or none triggers
        // the notice.
        boolean steamError = event.getLocation().getQueryParameters().getParameters().containsKey("steamError");
        if (steamError) {
            Notification notification = Notification.show(i18n.text("driver.steamLoginFailed"), 3500,
                    Notification.Position.BOTTOM_END);
            // The extra theme name lets styles mark this notification as a login failure; it stays
            // visible for 3500 ms.
            notification.getElement().getThemeList().add("login-error");
        }
    }

    private Div communityLoginCard() {
        Div card = sectionCard(i18n.text("driver.communityTitle"));
        Paragraph text = new Paragraph(i18n.text("driver.communityLoginHint"));
        text.addClassName("results-empty-text");

        Button steamLoginButton = new Button(i18n.text("community.steamLogin"),
                event -> getUI().ifPresent(ui -> ui.getPage().setLocation("/drivers/steam")));
        steamLoginButton.addThemeName("primary");

        Button communityButton = new Button(i18n.text("driver.viewCommunity"),
                event -> getUI().ifPresent(ui -> ui.navigate(CommunityView.class)));

        card.add(text, new HorizontalLayout(steamLoginButton, communityButton));
        return card;
    }

    /**
     * Must run before reloadProfiles: the value change listener registered here is what renders a
     * profile when reloadProfiles sets a new selection.
     */
    private void configureSelector() {
        profileSelector.setWidthFull();
        profileSelector.setLabel(i18n.text("driver.profile"));
        profileSelector.setItemLabelGenerator(profile -> profile.getDisplayName() + " (" + profile.getSlug() + ")");
        profileSelector.addValueChangeListener(event -> renderProfile(event.getValue()));
    }

    private void reloadProfiles() {
        profiles = profileQueryService.findAllProfiles();
        profileSelector.setItems(profiles);
        if (profiles.isEmpty()) {
            detailPanel.removeAll();
            detailPanel.add(emptyText(i18n.text("driver.noProfiles")));
            return;
        }
        DriverProfile selected = profileSelector.getValue();
        // Compared by id rather than by object equality because the freshly fetched list holds new
        // instances; a stale or missing selection falls back to the first profile.
        if (selected == null || profiles.stream().noneMatch(profile -> profile.getId().equals(selected.getId()))) {
            // Setting the value fires the listener from configureSelector, which calls
            // renderProfile, so no direct render is needed on this branch.
            profileSelector.setValue(profiles.get(0));
        } else {
            renderProfile(selected);
        }
    }

    private void renderProfile(DriverProfile profile) {
        // Clearing first means each call replaces the whole panel; a null profile, such as a
        // cleared selector, shows a hint instead.
        detailPanel.removeAll();
        if (profile == null) {
            detailPanel.add(emptyText(i18n.text("driver.noSelection")));
            return;
        }
        DriverProfileQueryService.DriverProfileDetail detail = profileQueryService.getProfileDetail(profile);
        // Cards are added in a fixed order: overview, charts, aliases, track table, recent laps.
        detailPanel.add(buildOverview(detail), buildProfileCharts(detail), buildAliases(detail.aliases()),
                buildTrackStats(detail.trackStats()), buildRecentLaps(detail.recentLaps()));
    }

    private Div buildOverview(DriverProfileQueryService.DriverProfileDetail detail) {
        Div overview = new Div();
        overview.addClassName("driver-profile-overview");
        // The last three blocks show counts of the lists in the detail, e.g. three aliases show
        // "3".
        overview.add(
            infoBlock(i18n.text("common.driver"), detail.profile().getDisplayName()),
            infoBlock("Name", profileName(detail.profile())),
            infoBlock("Nickname", valueOrFallback(detail.profile().getNickname(), "-")),
            infoBlock("Land", valueOrFallback(detail.profile().getNation(), "-")),
            infoBlock("Alter", ageText(detail.profile())),
            infoBlock(i18n.text("driver.profileVisibility"),detail.profile().isPublicProfile() ? i18n.text("driver.public") : i18n.text("driver.private")),
            infoBlock(i18n.text("driver.aliases"), String.valueOf(detail.aliases().size())),
            infoBlock(i18n.text("common.track"), String.valueOf(detail.trackStats().size())),
            infoBlock(i18n.text("common.laps"), String.valueOf(detail.recentLaps().size()))
        );
        return overview;
    }

    private Div buildAliases(List<String> aliases) {
        Div card = sectionCard(i18n.text("driver.knownNames"));
        if (aliases.isEmpty()) {
            card.add(emptyText(i18n.text("driver.noAliases")));
            return card;
        }

        Div list = new Div();
        list.addClassName("driver-alias-list");
        aliases.forEach(alias -> {
            Span badge = new Span(alias);
            badge.addClassName("driver-alias-badge");
            list.add(badge);
        });
        card.add(list);
        return card;
    }
    private Div buildProfileCharts(DriverProfileQueryService.DriverProfileDetail detail) {
        Div charts = new Div();
        charts.addClassName("driver-profile-chart-grid");

        charts.add(
                chartCard("Persoenliche Bestlaps", bestLapByTrackChart(detail.trackStats())),
                chartCard("Lieblingsstrecken", trackUsageChart(detail.trackStats())),
                chartCard("Fahrzeugnutzung", carUsageChart(detail.recentLaps())),
                chartCard("Letzte Runden", recentLapTrendChart(detail.recentLaps()))
        );
        return charts;
    }

    private Div chartCard(String title, Component body) {
        Div card = sectionCard(title);
        card.add(body);
        return card;
    }

    private Component bestLapByTrackChart(List<DriverProfileQueryService.TrackStats> stats) {
        // Keeps only rows whose best lap parses to more than 0 ms, then takes the first 10 in the
        // order the service returned.
        List<DriverProfileQueryService.TrackStats> rows = stats.stream()
                .filter(row -> parseMillis(row.bestLap()) > 0)
                .limit(10)
                .toList();
        if (rows.isEmpty()) {
            return emptyText("Keine Bestlap-Daten vorhanden.");
        }

        com.fasterxml.jackson.databind.node.ObjectNode options = baseOption();
        // The formatter values are plain string tokens placed in the options, not functions; the
        // bar values they apply to are milliseconds.
        options.putObject("tooltip").put("trigger", "axis").put("formatter", "__acevo_tooltip_ms__");
        // The wide left margin leaves room for track names on the category axis.
        options.putObject("grid").put("left", 180).put("right", 20).put("top", 20).put("bottom", 20);
        options.putObject("xAxis").put("type", "value").putObject("axisLabel").put("formatter", "__acevo_ms_axis__");
        com.fasterxml.jackson.databind.node.ArrayNode categories = JSON.arrayNode();
        com.fasterxml.jackson.databind.node.ArrayNode values = JSON.arrayNode();
        rows.forEach(row -> {
            categories.add(row.track());
            values.add(parseMillis(row.bestLap()));
        });
        // inverse puts the first row at the top of the horizontal bar chart.
        options.putObject("yAxis").put("type", "category").put("inverse", true).set("data", categories);
        options.set("series", JSON.arrayNode().addObject()
                .put("name", "Bestlap")
                .put("type", "bar")
                .set("data", values));
        return chart(options, "300px");
    }

    private Component trackUsageChart(List<DriverProfileQueryService.TrackStats> stats) {
        List<DriverProfileQueryService.TrackStats> rows = stats.stream()
                .filter(row -> parseInt(row.lapCount()) > 0)
                .limit(10)
                .toList();
        if (rows.isEmpty()) {
            return emptyText("Keine Strecken-Daten vorhanden.");
        }

        com.fasterxml.jackson.databind.node.ObjectNode options = baseOption();
        options.putObject("tooltip").put("trigger", "item").put("formatter", "__acevo_tooltip_bar__");
        options.putObject("grid").put("left", 180).put("right", 20).put("top", 20).put("bottom", 20);
        com.fasterxml.jackson.databind.node.ArrayNode categories = JSON.arrayNode();
        com.fasterxml.jackson.databind.node.ArrayNode values = JSON.arrayNode();
        rows.forEach(row -> {
            categories.add(row.track());
            // Each bar is an object so it can carry an extra "detail" field, e.g. "PB 1:23.456",
            // next to its numeric value for the item tooltip.
            values.addObject().put("value", parseInt(row.lapCount())).put("detail", "PB " + row.bestLap());
        });
        options.putObject("xAxis").put("type", "value");
        options.putObject("yAxis").put("type", "category").put("inverse", true).set("data", categories);
        options.set("series", JSON.arrayNode().addObject()
                .put("name", "Runden")
                .put("type", "bar")
                .set("data", values));
        return chart(options, "300px");
    }

    private Component carUsageChart(List<DriverProfileQueryService.RecentLap> laps) {
        // Counts laps per car; LinkedHashMap keeps the order of first appearance, which fixes the
        // order of the pie slices and legend.
        java.util.Map<String, Long> counts = laps.stream()
                .map(DriverProfileQueryService.RecentLap::car)
                .filter(java.util.Objects::nonNull)
                .filter(value -> !value.isBlank() && !"-".equals(value))
                .collect(java.util.stream.Collectors.groupingBy(value -> value, java.util.LinkedHashMap::new, java.util.stream.Collectors.counting()));
        if (counts.isEmpty()) {
            return emptyText("Keine Fahrzeug-Daten vorhanden.");
        }

        com.fasterxml.jackson.databind.node.ObjectNode options = baseOption();
        options.putObject("tooltip").put("trigger", "item");
        options.putObject("legend").put("bottom", 0).put("type", "scroll");
        com.fasterxml.jackson.databind.node.ArrayNode data = JSON.arrayNode();
        counts.forEach((label, count) -> data.addObject().put("name", label).put("value", count));
        options.set("series", JSON.arrayNode().addObject()
                .put("name", "Fahrzeuge")
                .put("type", "pie")
                .put("radius", "62%")
                .set("data", data));
        return chart(options, "300px");
    }

    private Component recentLapTrendChart(List<DriverProfileQueryService.RecentLap> laps) {
        // Copied into an ArrayList because toList() returns an unmodifiable list, which
        // Collections.reverse could not modify.
        List<DriverProfileQueryService.RecentLap> rows = new java.util.ArrayList<>(laps.stream()
                .filter(lap -> parseMillis(lap.lapTime()) > 0)
                .limit(40)
                .toList());
        // Reversing takes up to 40 valid laps from the front of the incoming list and plots them
        // so the first one appears last on the x axis.
        java.util.Collections.reverse(rows);
        if (rows.isEmpty()) {
            return emptyText("Keine Rundenzeiten vorhanden.");
        }

        com.fasterxml.jackson.databind.node.ObjectNode options = baseOption();
        options.putObject("tooltip").put("trigger", "axis").put("formatter", "__acevo_tooltip_ms__");
        com.fasterxml.jackson.databind.node.ArrayNode dataZoom = JSON.arrayNode();
        // Two zoom controls: "inside" for wheel or drag zoom and a slider at the bottom, which is
        // why the grid reserves 50 px there.
        dataZoom.addObject().put("type", "inside");
        dataZoom.addObject().put("type", "slider").put("bottom", 0);
        options.set("dataZoom", dataZoom);
        options.putObject("grid").put("left", 70).put("right", 20).put("top", 20).put("bottom", 50);
        // Category labels are built from lap numbers, e.g. lap 7 becomes "L7".
        options.putObject("xAxis").put("type", "category").set("data", toTextArray(rows.stream().map(lap -> "L" + lap.lapNumber()).toList()));
        options.putObject("yAxis").put("type", "value").putObject("axisLabel").put("formatter", "__acevo_ms_axis__");
        com.fasterxml.jackson.databind.node.ArrayNode values = JSON.arrayNode();
        rows.forEach(lap -> values.add(parseMillis(lap.lapTime())));
        options.set("series", JSON.arrayNode().addObject()
                .put("name", "Rundenzeit")
                .put("type", "line")
                .put("showSymbol", true)
                .set("data", values));
        return chart(options, "300px");
    }

    private Component chart(com.fasterxml.jackson.databind.node.ObjectNode options, String height) {
        EChartsComponent chart = new EChartsComponent(height);
        chart.setOptions(options);
        return chart;
    }

    /**
     * Common options for every chart: 250 ms update animation and a toolbox with restore and
     * save-as-image, each enabled by an empty settings object.
     */
    private com.fasterxml.jackson.databind.node.ObjectNode baseOption() {
        com.fasterxml.jackson.databind.node.ObjectNode options = JSON.objectNode();
        options.put("animationDurationUpdate", 250);
        com.fasterxml.jackson.databind.node.ObjectNode toolbox = options.putObject("toolbox");
        toolbox.put("right", 8);
        com.fasterxml.jackson.databind.node.ObjectNode feature = JSON.objectNode();
        feature.set("restore", JSON.objectNode());
        feature.set("saveAsImage", JSON.objectNode());
        toolbox.set("feature", feature);
        return options;
    }

    private com.fasterxml.jackson.databind.node.ArrayNode toTextArray(java.util.List<String> values) {
        com.fasterxml.jackson.databind.node.ArrayNode array = JSON.arrayNode();
        values.forEach(array::add);
        return array;
    }

    private Div buildTrackStats(List<DriverProfileQueryService.TrackStats> stats) {
        Div card = sectionCard(i18n.text("driver.trackOverview"));
        if (stats.isEmpty()) {
            card.add(emptyText(i18n.text("driver.noTrackStats")));
            return card;
        }

        // Passing false stops the grid from creating columns from the record's properties, so only
        // the columns added below appear.
        Grid<DriverProfileQueryService.TrackStats> grid = new Grid<>(DriverProfileQueryService.TrackStats.class, false);
        grid.addClassName("driver-profile-grid");
        grid.addColumn(DriverProfileQueryService.TrackStats::track).setHeader(i18n.text("common.track")).setAutoWidth(true);
        // Values are shown as the service's strings, not parsed, so the table keeps whatever text
        // the service returns.
        grid.addColumn(DriverProfileQueryService.TrackStats::bestLap).setHeader("PB").setAutoWidth(true);
        grid.addColumn(DriverProfileQueryService.TrackStats::optimalLap).setHeader("Optimal").setAutoWidth(true);
        grid.addColumn(DriverProfileQueryService.TrackStats::bestCar).setHeader(i18n.text("driver.bestCar")).setAutoWidth(true);
        grid.addColumn(DriverProfileQueryService.TrackStats::lapCount).setHeader(i18n.text("common.laps")).setAutoWidth(true);
        grid.addColumn(DriverProfileQueryService.TrackStats::carCount).setHeader(i18n.text("driver.carsShort")).setAutoWidth(true);
        grid.setItems(stats);
        card.add(grid);
        return card;
    }

    private Div buildRecentLaps(List<DriverProfileQueryService.RecentLap> laps) {
        Div card = sectionCard(i18n.text("driver.recentLaps"));
        if (laps.isEmpty()) {
            card.add(emptyText(i18n.text("driver.noLaps")));
            return card;
        }

        Grid<DriverProfileQueryService.RecentLap> grid = new Grid<>(DriverProfileQueryService.RecentLap.class, false);
        grid.addClassName("driver-profile-grid");
        grid.addColumn(DriverProfileQueryService.RecentLap::track).setHeader(i18n.text("common.track")).setAutoWidth(true);
        grid.addColumn(DriverProfileQueryService.RecentLap::car).setHeader(i18n.text("common.car")).setAutoWidth(true);
        grid.addColumn(DriverProfileQueryService.RecentLap::lapNumber).setHeader(i18n.text("common.lap")).setAutoWidth(true);
        grid.addColumn(DriverProfileQueryService.RecentLap::lapTime).setHeader(i18n.text("common.time")).setAutoWidth(true);
        grid.addColumn(DriverProfileQueryService.RecentLap::sectorOne).setHeader("S1").setAutoWidth(true);
        grid.addColumn(DriverProfileQueryService.RecentLap::sectorTwo).setHeader("S2").setAutoWidth(true);
        grid.addColumn(DriverProfileQueryService.RecentLap::sectorThree).setHeader("S3").setAutoWidth(true);
        grid.addColumn(DriverProfileQueryService.RecentLap::flags).setHeader("Flags").setAutoWidth(true);
        grid.setItems(laps);
        card.add(grid);
        return card;
    }

    private Div sectionCard(String title) {
        Div card = new Div();
        card.addClassName("driver-profile-card");
        H3 heading = new H3(title);
        heading.addClassName("dashboard-section-title");
        card.add(heading);
        return card;
    }

    private Div infoBlock(String label, String value) {
        Div block = new Div();
        block.addClassName("results-info-card");
        Span labelSpan = new Span(label);
        labelSpan.addClassName("dashboard-info-label");
        // Null or blank values show "-" so every info card has visible text.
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

    // Converts a "m:ss.fff" lap time into milliseconds; returns 0 for anything unparsable.
    private int parseMillis(String value) {
        if (value == null || value.isBlank() || "-".equals(value)) {
            return 0;
        }
        String[] minuteSplit = value.replace("+", "").split(":");
        if (minuteSplit.length != 2) {
            return 0;
        }
        String[] secondSplit = minuteSplit[1].split("\\.");
        if (secondSplit.length != 2) {
            return 0;
        }
        try {
            // The digits after the dot are added as a raw integer, so the result is only correct
            // when they are three-digit milliseconds.
            return Integer.parseInt(minuteSplit[0]) * 60000
                    + Integer.parseInt(secondSplit[0]) * 1000
                    + Integer.parseInt(secondSplit[1]);
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    private int parseInt(String value) {
        try {
            // Integer.parseInt does not trim, so " 12" falls to the catch and yields 0, as does
            // null.
            return Integer.parseInt(value == null ? "0" : value);
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    private String value(String value) {
        // Normalises null to "" and trims, so callers can test with isBlank without a null check.
        return value == null ? "" : value.trim();
    }

    private String valueOrFallback(String value, String fallback) {
        String text = value(value);
        return text.isBlank() ? fallback : text;
    }

    private String profileName(DriverProfile profile) {
        // Missing parts collapse cleanly: first name "Anna" with a null last name gives "Anna",
        // and both missing give "-".
        String name = (value(profile.getFirstName()) + " " + value(profile.getLastName())).trim();
        return name.isBlank() ? "-" : name;
    }

    private String ageText(DriverProfile profile) {
        Integer yearOfBirth = profile.getYearOfBirth();
        // Years of 1900 or earlier are treated as unset and shown as "-".
        if (yearOfBirth == null || yearOfBirth <= 1900) {
            return "-";
        }
        int age = java.time.LocalDate.now().getYear() - yearOfBirth;
        // Age comes from the calendar year only, so it can be one year high before the birthday.
        // An age outside 1 to 129, e.g. a birth year in the current or a future year, shows just
        // the year.
        return age > 0 && age < 130 ? age + " (" + yearOfBirth + ")" : String.valueOf(yearOfBirth);
    }
}
