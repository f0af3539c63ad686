/*
 * Builds the signed-in driver's personal hub page. On each navigation it looks up the driver
 * profile from the session, or forwards to the profile list if there is none, and computes a stats
 * summary. It then renders a hero header with media uploads, KPI cards, an activity feed, charts
 * and a best-lap table, and settings cards for editing the profile, uploading files, showing Steam
 * account data and listing aliases. The page state lives in the profile and summary fields, which
 * every builder reads. Each save, upload or delete writes through the repositories and then calls
 * render(), which rebuilds all content from that state. Visible text comes from hubText, which
 * picks a per-language map and falls back to German.
 */
package de.fenlatix.ace.views;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.component.upload.receivers.MemoryBuffer;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEnterObserver;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import de.fenlatix.ace.i18n.LocalizationService;
import de.fenlatix.ace.persistence.DriverAlias;
import de.fenlatix.ace.persistence.DriverProfile;
import de.fenlatix.ace.persistence.DriverProfileUpload;
import de.fenlatix.ace.persistence.repository.DriverAliasRepository;
import de.fenlatix.ace.persistence.repository.DriverProfileRepository;
import de.fenlatix.ace.persistence.repository.DriverProfileUploadRepository;
import de.fenlatix.ace.security.CurrentDriverSessionService;
import de.fenlatix.ace.services.DriverProfileQueryService;
import de.fenlatix.ace.services.DriverProfileUploadStorageService;
import de.fenlatix.ace.services.SocialProfileUrlNormalizer;
import de.fenlatix.ace.views.components.EChartsComponent;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Routed under the main layout; implementing BeforeEnterObserver lets the view load its data at
 * navigation time rather than at construction, because only then is the current session's driver
 * known.
 */
@Route(value = "driver/profile", layout = MainLayout.class)
@PageTitle("Driver Hub")
public class DriverAccountView extends Div implements BeforeEnterObserver {

    /**
     * Shared node factory used by every chart builder to assemble the ECharts option trees as
     * Jackson nodes.
     */
    private static final JsonNodeFactory JSON = JsonNodeFactory.instance;
    /**
     * Limit for general profile files, 2 * 1024 * 1024 = 2,097,152 bytes. It is set on the upload
     * component and checked again in storeProfileUpload against the reported content length.
     */
    private static final long MAX_UPLOAD_BYTES = 2L * 1024L * 1024L;
    /**
     * Limit for the avatar image, 1,048,576 bytes; passed through mediaUpload into
     * storeProfileMedia, whose error message shows it as 1048576 / 1024 / 1024 = 1 MB.
     */
    private static final long MAX_PROFILE_IMAGE_BYTES = 1L * 1024L * 1024L;
    /**
     * Limit for the banner image, 2,097,152 bytes; shown as 2 MB in the size error by the same
     * integer division.
     */
    private static final long MAX_PROFILE_BANNER_BYTES = 2L * 1024L * 1024L;

    /**
     * Collaborators arrive through the constructor and are only used after beforeEnter has set the
     * profile.
     */
    private final CurrentDriverSessionService currentDriverSessionService;
    private final DriverProfileRepository driverProfileRepository;
    private final DriverAliasRepository driverAliasRepository;
    private final DriverProfileUploadRepository uploadRepository;
    private final DriverProfileQueryService profileQueryService;
    private final DriverProfileUploadStorageService uploadStorageService;
    private final LocalizationService i18n;
    /**
     * Single container whose children are all replaced on each render; the view itself keeps only
     * this one child.
     */
    private final Div content = new Div();
    /**
     * The driver being edited. It is null until beforeEnter succeeds, and is replaced by the
     * instance the repository returns after saves or reloads, so later edits operate on the latest
     * stored copy.
     */
    private DriverProfile profile;
    /**
     * Computed stats read by the hero, KPI and chart builders. It is recomputed in beforeEnter and
     * after a profile save only; media uploads and file deletions re-render with the existing
     * summary.
     */
    private DriverProfileQueryService.DriverHubSummary summary;

    /**
     * Sets up only the static root and container; no data is loaded here because the profile is
     * resolved per navigation in beforeEnter.
     */
    public DriverAccountView(
            CurrentDriverSessionService currentDriverSessionService,
            DriverProfileRepository driverProfileRepository,
            DriverAliasRepository driverAliasRepository,
            DriverProfileUploadRepository uploadRepository,
            DriverProfileQueryService profileQueryService,
            DriverProfileUploadStorageService uploadStorageService,
            LocalizationService i18n
    ) {
        this.currentDriverSessionService = currentDriverSessionService;
        this.driverProfileRepository = driverProfileRepository;
        this.driverAliasRepository = driverAliasRepository;
        this.uploadRepository = uploadRepository;
        this.profileQueryService = profileQueryService;
        this.uploadStorageService = uploadStorageService;
        this.i18n = i18n;

        addClassName("driver-profile-root");
        addClassName("driver-hub-root");
        setSizeFull();

        content.addClassName("driver-profile-detail");
        content.addClassName("driver-hub-detail");
        // The container is attached once; render() later swaps its contents without touching the
        // root.
        add(content);
    }

    @Override
    public void beforeEnter(BeforeEnterEvent event) {
        profile = currentDriverSessionService.getCurrentDriverProfileId()
                .flatMap(driverProfileRepository::findById)
                .orElse(null);
        if (profile == null) {
            event.forwardTo(DriverProfilesView.class);
            return;
        }
        // The summary must exist before render(), because hero(), kpiStrip() and mainHubGrid() all
        // read it.
        summary = profileQueryService.getDriverHubSummary(profile);
        render();
    }

    /**
     * removeAll comes first so that repeated renders after saves replace the sections instead of
     * appending duplicates; the argument order fixes the vertical order of the four sections.
     */
    private void render() {
        content.removeAll();
        content.add(
                hero(),
                kpiStrip(),
                mainHubGrid(),
                profileSettingsGrid()
        );
    }

    /**
     * Header section: an optional banner, identity block, media uploaders and three pulse values.
     */
    private Div hero() {
        Div hero = new Div();
        hero.addClassName("driver-hub-hero");

        String bannerUrl = value(profile.getProfileBannerUrl());
        // The banner is only added when the stored URL is non-blank after trimming; otherwise the
        // hero starts directly with the identity block.
        if (!bannerUrl.isBlank()) {
            Image banner = new Image(bannerUrl, hubText("bannerAlt", profile.getDisplayName()));
            banner.addClassName("driver-hub-banner");
            // no-referrer stops the browser from sending the page address in a Referer header when
            // it fetches the image.
            banner.getElement().setAttribute("referrerpolicy", "no-referrer");
            hero.add(banner);
        }

        Div identity = new Div();
        identity.addClassName("driver-hub-identity");
        identity.add(avatar(), identityCopy(), heroActions());

        Div pulse = new Div();
        pulse.addClassName("driver-hub-pulse");
        // Level and XP are numbers in the summary and are turned into text with String.valueOf
        // before display.
        pulse.add(
                pulseItem(hubText("driverDna"), summary.driverDna(), VaadinIcon.USER_STAR),
                pulseItem(i18n.text("common.level"), String.valueOf(summary.level()), VaadinIcon.STAR),
                pulseItem(i18n.text("common.xp"), String.valueOf(summary.xp()), VaadinIcon.TRENDING_UP)
        );

        hero.add(identity, mediaPanel(), pulse);
        return hero;
    }

    /**
     * Picks the avatar source in order: the uploaded profile image, then the Steam avatar, then a
     * text badge with initials. Each URL is trimmed and blank counts as missing.
     */
    private Component avatar() {
        String avatarUrl = value(profile.getProfileImageUrl());
        if (avatarUrl.isBlank()) {
            avatarUrl = value(profile.getSteamAvatarUrl());
        }
        if (!avatarUrl.isBlank()) {
            Image avatar = new Image(avatarUrl, hubText("avatarAlt", profile.getDisplayName()));
            avatar.addClassName("driver-hub-avatar");
            avatar.getElement().setAttribute("referrerpolicy", "no-referrer");
            return avatar;
        }
        // Fallback badge; for the display name "night racer" initials() yields "NR", and both CSS
        // classes let it take the avatar's place in the layout.
        Span initials = new Span(initials(profile.getDisplayName()));
        initials.addClassName("driver-hub-avatar");
        initials.addClassName("driver-hub-avatar-fallback");
        return initials;
    }

    private Div identityCopy() {
        Div copy = new Div();
        copy.addClassName("driver-hub-identity-copy");
        Span kicker = new Span(hubText("kicker"));
        kicker.addClassName("driver-hub-kicker");
        H2 title = new H2(profile.getDisplayName());
        // The Steam ID is substituted into the {0} placeholder of the localized "steamId" text.
        Span steam = new Span(hubText("steamId", profile.getSteamId64()));
        steam.addClassName("driver-hub-steam");
        Paragraph text = new Paragraph(hubText("lead"));
        text.addClassName("driver-hub-lead");
        copy.add(kicker, title, steam, text);
        return copy;
    }

    /**
     * Results is filtered by display name and ranking by Steam ID, each URL-encoded; a display
     * name "Ana B" becomes "/results?driver=Ana+B". Community uses router navigation instead of a
     * page load.
     */
    private Div heroActions() {
        Div actions = new Div();
        actions.addClassName("driver-hub-actions");
        actions.add(
        	locationButton(i18n.text("nav.results"), VaadinIcon.FLAG_O, "/results?driver=" + url(profile.getDisplayName())),
            locationButton(i18n.text("nav.ranking"), VaadinIcon.TROPHY, "/ranking?driver=" + url(profile.getSteamId64())),
            actionButton(i18n.text("nav.community"), VaadinIcon.GROUP, CommunityView.class)
        );
        return actions;
    }

    /**
     * Sets the browser location, which triggers a full page load and lets the target read its
     * query parameter. getUI().ifPresent skips the click when the button is no longer attached to
     * a UI.
     */
    private Button locationButton(String label, VaadinIcon icon, String location) {
        Button button = new Button(label, icon.create(), event -> getUI().ifPresent(ui -> ui.getPage().setLocation(location)));
        button.addClassName("driver-hub-action-button");
        return button;
    }

    /**
     * Navigates inside the current Vaadin UI by view class, without reloading the page.
     */
    private Button actionButton(String label, VaadinIcon icon, Class<? extends Component> target) {
        Button button = new Button(label, icon.create(), event -> getUI().ifPresent(ui -> ui.navigate(target)));
        button.addClassName("driver-hub-action-button");
        return button;
    }

    /**
     * One label/value pair with an icon for the hero pulse row; the value is already text when it
     * arrives.
     */
    private Div pulseItem(String label, String value, VaadinIcon iconType) {
        Div item = new Div();
        item.addClassName("driver-hub-pulse-item");
        Icon icon = iconType.create();
        icon.addClassName("driver-hub-pulse-icon");
        Span labelSpan = new Span(label);
        labelSpan.addClassName("driver-hub-pulse-label");
        Span valueSpan = new Span(value);
        valueSpan.addClassName("driver-hub-pulse-value");
        item.add(icon, labelSpan, valueSpan);
        return item;
    }

    /**
     * Five KPI cards. Pace and safety pass through rating(), so 0 shows "-" and 73 shows "73/100".
     * Kilometres pass through formatNumber(). Incidents add collisions and penalties, so 3 and 2
     * show "5".
     */
    private Div kpiStrip() {
        Div grid = new Div();
        grid.addClassName("driver-hub-kpi-grid");
        grid.add(
                kpi(hubText("pace"), rating(summary.paceRating()), hubText("fromBestLaps"), VaadinIcon.BAR_CHART),
                kpi(i18n.text("common.safety"), rating(summary.safetyRating()), hubText("validLaps", summary.validLapCount()), VaadinIcon.SHIELD),
                kpi(hubText("bestLap"), summary.bestLap(), summary.favoriteTrack(), VaadinIcon.CLOCK),
                kpi(i18n.text("common.km"), formatNumber(summary.totalKm()), hubText("importedLaps", summary.lapCount()), VaadinIcon.ROAD),
                kpi(i18n.text("common.incidents"), String.valueOf(summary.collisions() + summary.penalties()), hubText("collisionsAndPenalties"), VaadinIcon.WARNING)
        );
        return grid;
    }

    /**
     * Builds one KPI card; a null or blank detail line is shown as "-" so every card keeps the
     * same four rows.
     */
    private Div kpi(String label, String value, String detail, VaadinIcon iconType) {
        Div card = new Div();
        card.addClassName("driver-hub-kpi-card");
        Icon icon = iconType.create();
        icon.addClassName("driver-hub-kpi-icon");
        Span labelSpan = new Span(label);
        labelSpan.addClassName("dashboard-info-label");
        Span valueSpan = new Span(value);
        valueSpan.addClassName("dashboard-info-value");
        Span detailSpan = new Span(detail == null || detail.isBlank() ? "-" : detail);
        detailSpan.addClassName("driver-hub-kpi-detail");
        card.add(icon, labelSpan, valueSpan, detailSpan);
        return card;
    }

    /**
     * Pairs the activity feed with the garage card in one grid row.
     */
    private Div mainHubGrid() {
        Div grid = new Div();
        grid.addClassName("driver-hub-main-grid");
        grid.add(
                activityFeed(),
                garageCard()
        );
        return grid;
    }

    /**
     * Shows one row per activity in the order the summary holds them, or a placeholder paragraph
     * when the list is empty.
     */
    private Div activityFeed() {
        Div card = card(hubText("currentDriverStatus"));
        card.addClassName("driver-hub-feed-card");
        Div list = new Div();
        list.addClassName("driver-hub-feed");
        if (summary.activities().isEmpty()) {
            list.add(empty(hubText("noActivities")));
        } else {
            summary.activities().forEach(activity -> list.add(activityRow(activity)));
        }
        card.add(list);
        return card;
    }

    /**
     * Each activity row shows its type as a badge beside a stacked title and text.
     */
    private Div activityRow(DriverProfileQueryService.HubActivity activity) {
        Div row = new Div();
        row.addClassName("driver-hub-feed-row");
        Span type = new Span(activity.type());
        type.addClassName("driver-hub-feed-type");
        Div copy = new Div();
        copy.addClassName("driver-hub-feed-copy");
        Span title = new Span(activity.title());
        title.addClassName("driver-hub-feed-title");
        Span text = new Span(activity.text());
        text.addClassName("driver-hub-feed-text");
        copy.add(title, text);
        row.add(type, copy);
        return row;
    }

    /**
     * Holds four chart cards followed by the best-lap table. Each chart builder returns a
     * placeholder paragraph when its data list is empty, so the chart grid always gets four cards.
     */
    private Div garageCard() {
        Div card = card(hubText("personalGarage"));
        card.addClassName("driver-hub-garage-card");
        Div charts = new Div();
        charts.addClassName("driver-hub-chart-grid");
        charts.add(
                chartCard(hubText("kmByCar"), kmSeriesChart(summary.kmSeries())),
                chartCard(hubText("trackActivity"), trackActivityChart(summary.trackActivity())),
                chartCard(hubText("lapTimesByTrack"), trackTimeCandleChart(summary.trackTimeBoxes())),
                chartCard(hubText("incidentsAndPenalties"), usageBar(summary.incidentUsage(), i18n.text("common.incidents")))
        );
        card.add(charts, bestLapTable());
        return card;
    }

    /**
     * Builds a filterable table of the summary's best laps. The grid first shows the full list,
     * and any change in a filter field rebuilds the shown items from that full list.
     */
    private Component bestLapTable() {
        Div block = new Div();
        block.addClassName("driver-hub-bestlap-block");
        H3 title = new H3(hubText("bestLapTableTitle"));
        title.addClassName("dashboard-section-title");

        TextField trackFilter = new TextField(i18n.text("common.track"));
        TextField layoutFilter = new TextField(i18n.text("results.layout"));
        TextField carFilter = new TextField(i18n.text("common.car"));
        // Each filter can be cleared with one click and stretches across its column in the filter
        // row.
        List.of(trackFilter, layoutFilter, carFilter).forEach(field -> {
            field.setClearButtonVisible(true);
            field.setWidthFull();
        });
        Div filters = new Div(trackFilter, layoutFilter, carFilter);
        filters.addClassName("driver-hub-bestlap-filters");

        // autoCreateColumns is false, so only the three columns added below appear.
        Grid<DriverProfileQueryService.BestLapRow> grid = new Grid<>(DriverProfileQueryService.BestLapRow.class, false);
        grid.addClassName("driver-profile-grid");
        grid.addThemeName("wrap-cell-content");
        // Track and car share the spare width equally with flex grow 2; the best-lap column uses
        // flex grow 0 and stays at its automatic width.
        grid.addColumn(DriverProfileQueryService.BestLapRow::track).setHeader(hubText("trackLayout")).setAutoWidth(true).setFlexGrow(2);
        grid.addColumn(DriverProfileQueryService.BestLapRow::car).setHeader(i18n.text("common.car")).setAutoWidth(true).setFlexGrow(2);
        grid.addColumn(DriverProfileQueryService.BestLapRow::bestLap).setHeader(hubText("bestLap")).setAutoWidth(true).setFlexGrow(0);
        grid.setItems(summary.bestLaps());

        // Filters always start from the full summary.bestLaps() list, so clearing a field widens
        // the result again and all filters combine with AND. Each test is a case-insensitive
        // substring match in contains(), and a blank field matches every row; for example the text
        // "mon" keeps a track "Monza".
        Runnable applyFilters = () -> grid.setItems(summary.bestLaps().stream()
                .filter(row -> contains(row.track(), trackFilter.getValue()))
                .filter(row -> contains(row.track(), layoutFilter.getValue()))
                .filter(row -> contains(row.car(), carFilter.getValue()))
                .toList());
        trackFilter.addValueChangeListener(event -> applyFilters.run());
        layoutFilter.addValueChangeListener(event -> applyFilters.run());
        carFilter.addValueChangeListener(event -> applyFilters.run());

        block.add(title, filters);
        // With no best laps a placeholder replaces the grid, while the filter fields are still
        // added above it.
        if (summary.bestLaps().isEmpty()) {
            block.add(empty(hubText("noBestLaps")));
        } else {
            block.add(grid);
        }
        return block;
    }

    /**
     * Wraps a chart or its placeholder under a section heading.
     */
    private Div chartCard(String title, Component chart) {
        Div card = new Div();
        card.addClassName("driver-hub-chart-card");
        H3 heading = new H3(title);
        heading.addClassName("dashboard-section-title");
        card.add(heading, chart);
        return card;
    }

    /**
     * Horizontal bar chart: labels go on an inverted category y-axis so the first row is drawn at
     * the top, and values go on the x-axis. The 150 px left margin leaves room for long labels.
     */
    private Component usageBar(List<DriverProfileQueryService.UsageStat> rows, String seriesName) {
        if (rows.isEmpty()) {
            return empty(hubText("noData"));
        }
        ObjectNode options = baseChartOption();
        options.putObject("grid").put("left", 150).put("right", 16).put("top", 18).put("bottom", 24);
        options.putObject("xAxis").put("type", "value");
        options.putObject("yAxis")
                .put("type", "category")
                .put("inverse", true)
                .set("data", toTextArray(rows.stream().map(DriverProfileQueryService.UsageStat::label).toList()));
        ArrayNode values = JSON.arrayNode();
        // Values are added in the same order as the labels, so bar i belongs to label i.
        rows.forEach(row -> values.add(row.value()));
        options.set("series", JSON.arrayNode().addObject()
                .put("name", seriesName)
                .put("type", "bar")
                .set("data", values));
        return chart(options);
    }

    private Component kmBar(List<DriverProfileQueryService.KmStat> rows) {
        if (rows.isEmpty()) {
            return empty(hubText("noKilometerData"));
        }
        ObjectNode options = baseChartOption();
        options.putObject("grid").put("left", 150).put("right", 16).put("top", 18).put("bottom", 24);
        options.putObject("xAxis").put("type", "value");
        options.putObject("yAxis")
                .put("type", "category")
                .put("inverse", true)
                .set("data", toTextArray(rows.stream().map(DriverProfileQueryService.KmStat::label).toList()));
        ArrayNode values = JSON.arrayNode();
        rows.forEach(row -> values.add(row.kilometers()));
        options.set("series", JSON.arrayNode().addObject()
                .put("name", "KM")
                .put("type", "bar")
                .set("data", values));
        return chart(options);
    }

    /**
     * Line chart of kilometres over time: one highlighted total line plus up to six car lines, all
     * sharing one date axis. For points (d1, car A, 10 km, total 10) and (d2, car B, 5 km, total
     * 15), the dates are [d1, d2], the total is [10, 15], A is [10, 10] and B is [0, 5], because
     * lineSeries carries values forward.
     */
    private Component kmSeriesChart(List<DriverProfileQueryService.KmSeriesPoint> points) {
        if (points.isEmpty()) {
            return empty(hubText("noKilometerData"));
        }
        ObjectNode options = baseChartOption();
        options.putObject("tooltip").put("trigger", "axis");
        options.putObject("legend").put("type", "scroll").put("bottom", 0);
        options.putObject("grid").put("left", 54).put("right", 18).put("top", 18).put("bottom", 58);

        // distinct() keeps the first occurrence of each date, so the axis follows the order in
        // which the service returns the points.
        List<String> dates = points.stream()
                .map(DriverProfileQueryService.KmSeriesPoint::date)
                .distinct()
                .toList();
        options.putObject("xAxis").put("type", "category").set("data", toTextArray(dates));
        options.putObject("yAxis").put("type", "value");

        ArrayNode series = JSON.arrayNode();
        // LinkedHashMap keeps cars in first-appearance order, which decides which six cars survive
        // the limit below; a repeated car and date pair keeps the last value.
        Map<String, Map<String, Double>> byCar = new LinkedHashMap<>();
        for (DriverProfileQueryService.KmSeriesPoint point : points) {
            byCar.computeIfAbsent(point.car(), ignored -> new LinkedHashMap<>()).put(point.date(), point.carKm());
        }
        // Totals are keyed by date only, so when several points share a date the last one's total
        // wins.
        Map<String, Double> totals = new LinkedHashMap<>();
        for (DriverProfileQueryService.KmSeriesPoint point : points) {
            totals.put(point.date(), point.totalKm());
        }
        series.add(lineSeries(hubText("totalKm"), dates, totals, true));
        // Entries whose car name equals the localized word for "total" (ignoring case) are skipped
        // so the total is not drawn twice. The limit comes after this filter, so up to six real
        // cars remain.
        byCar.entrySet().stream()
                .filter(entry -> !hubText("total").equalsIgnoreCase(entry.getKey()))
                .limit(6)
                .forEach(entry -> series.add(lineSeries(entry.getKey(), dates, entry.getValue(), false)));
        options.set("series", series);
        return chart(options);
    }

    /**
     * Same construction as the kilometre chart but with lap counts per track, cast to double so
     * lineSeries can treat both charts alike. Here no entry is filtered out before the first six
     * tracks are taken.
     */
    private Component trackActivityChart(List<DriverProfileQueryService.ActivitySeriesPoint> points) {
        if (points.isEmpty()) {
            return empty(hubText("noTrackActivity"));
        }
        ObjectNode options = baseChartOption();
        options.putObject("tooltip").put("trigger", "axis");
        options.putObject("legend").put("type", "scroll").put("bottom", 0);
        options.putObject("grid").put("left", 54).put("right", 18).put("top", 18).put("bottom", 58);

        List<String> dates = points.stream()
                .map(DriverProfileQueryService.ActivitySeriesPoint::date)
                .distinct()
                .toList();
        options.putObject("xAxis").put("type", "category").set("data", toTextArray(dates));
        options.putObject("yAxis").put("type", "value");

        ArrayNode series = JSON.arrayNode();
        Map<String, Map<String, Double>> byTrack = new LinkedHashMap<>();
        for (DriverProfileQueryService.ActivitySeriesPoint point : points) {
            byTrack.computeIfAbsent(point.track(), ignored -> new LinkedHashMap<>()).put(point.date(), (double) point.trackLaps());
        }
        Map<String, Double> totals = new LinkedHashMap<>();
        for (DriverProfileQueryService.ActivitySeriesPoint point : points) {
            totals.put(point.date(), (double) point.totalLaps());
        }
        series.add(lineSeries(hubText("totalLaps"), dates, totals, true));
        byTrack.entrySet().stream()
                .limit(6)
                .forEach(entry -> series.add(lineSeries(entry.getKey(), dates, entry.getValue(), false)));
        options.set("series", series);
        return chart(options);
    }

    /**
     * Candlestick chart with one candle per track. Each data item is [q1, q3, min, max], which the
     * candlestick series reads as open, close, lowest and highest. The body therefore spans the
     * middle quartiles and the wicks span the extremes.
     */
    private Component trackTimeCandleChart(List<DriverProfileQueryService.TrackTimeBox> rows) {
        if (rows.isEmpty()) {
            return empty(hubText("noCandlestickData"));
        }
        ObjectNode options = baseChartOption();
        // This tooltip object replaces the one from baseChartOption, because putObject overwrites
        // an existing field of the same name.
        options.putObject("tooltip").put("trigger", "axis").put("formatter", "__acevo_tooltip_candlestick_ms__");
        // The large bottom margin together with the rotated axis labels leaves space for long
        // track names under the candles.
        options.putObject("grid").put("left", 70).put("right", 18).put("top", 18).put("bottom", 76);
        ObjectNode xAxis = options.putObject("xAxis");
        xAxis.put("type", "category");
        xAxis.putObject("axisLabel").put("rotate", 24);
        xAxis.set("data", toTextArray(rows.stream().map(DriverProfileQueryService.TrackTimeBox::track).toList()));
        options.putObject("yAxis")
                .put("type", "value")
                .putObject("axisLabel")
                .put("formatter", "__acevo_ms_axis__");
        ArrayNode values = JSON.arrayNode();
        rows.forEach(row -> values.addArray().add(row.q1Ms()).add(row.q3Ms()).add(row.minMs()).add(row.maxMs()));
        // The series is assembled as a separate node so that its item styles can be added before
        // it is placed into the series array.
        var seriesNode = JSON.objectNode();
        seriesNode.put("name", hubText("lapTimeDistribution"));
        seriesNode.put("type", "candlestick");
        seriesNode.put("barWidth", "52%");
        seriesNode.set("data", values);
        // color and borderColor style candles whose close is above the open; color0 and
        // borderColor0 style the others.
        var itemStyle = seriesNode.putObject("itemStyle");
        itemStyle.put("color", "#ff3540");
        itemStyle.put("color0", "#42d392");
        itemStyle.put("borderColor", "#ff3540");
        itemStyle.put("borderColor0", "#42d392");
        options.set("series", JSON.arrayNode().add(seriesNode));
        return chart(options);
    }

    /**
     * Builds one line series aligned to the shared date axis. The total flag gives a wider line
     * with a fixed colour so the total stands out from the per-car or per-track lines.
     */
    private com.fasterxml.jackson.databind.node.ObjectNode lineSeries(String name, List<String> dates, Map<String, Double> valuesByDate, boolean total) {
        var series = JSON.objectNode();
        series.put("name", name);
        series.put("type", "line");
        series.put("smooth", true);
        series.put("showSymbol", false);
        if (total) {
            series.set("lineStyle", JSON.objectNode().put("width", 4).put("color", "#42d392"));
            series.set("itemStyle", JSON.objectNode().put("color", "#42d392"));
        }
        ArrayNode data = JSON.arrayNode();
        // Starts at 0 so a series with no value yet on the first dates begins at zero instead of
        // leaving gaps.
        double last = 0;
        for (String date : dates) {
            // A missing date repeats the last known value. With dates [d1, d2, d3] and values {d2:
            // 4} the data becomes [0, 4, 4].
            last = valuesByDate.getOrDefault(date, last);
            data.add(last);
        }
        series.set("data", data);
        return series;
    }

    /**
     * Every chart gets a fixed height of 300px so the cards in the chart grid line up.
     */
    private EChartsComponent chart(ObjectNode options) {
        EChartsComponent chart = new EChartsComponent("300px");
        chart.setOptions(options);
        return chart;
    }

    /**
     * Shared defaults for all charts: a transparent background, text style, axis tooltip and a
     * four-colour palette that series use in turn. Callers add or overwrite fields on the returned
     * node.
     */
    private ObjectNode baseChartOption() {
        ObjectNode options = JSON.objectNode();
        options.put("backgroundColor", "transparent");
        options.putObject("textStyle").put("color", "#d6e4f0").put("fontWeight", 700);
        options.putObject("tooltip").put("trigger", "axis");
        options.set("color", toTextArray(List.of("#ff3540", "#5bbcff", "#42d392", "#ffcc66")));
        return options;
    }

    /**
     * Turns a list of labels or dates into a JSON array, keeping the list order.
     */
    private ArrayNode toTextArray(List<String> values) {
        ArrayNode array = JSON.arrayNode();
        values.forEach(array::add);
        return array;
    }

    /**
     * Trims and lower-cases both sides with the ROOT locale and treats null as empty. A blank
     * filter matches everything; the value "Spa-Francorchamps" with the filter " SPA " gives the
     * needle "spa" and matches.
     */
    private boolean contains(String value, String filter) {
        String needle = value(filter).toLowerCase(java.util.Locale.ROOT);
        return needle.isBlank() || value(value).toLowerCase(java.util.Locale.ROOT).contains(needle);
    }

    /**
     * Order of the settings cards: editor, file uploads, Steam account data, aliases.
     */
    private Div profileSettingsGrid() {
        Div grid = new Div();
        grid.addClassName("driver-hub-settings-grid");
        grid.add(profileEditor(), uploadCard(), overview(), aliasesCard());
        return grid;
    }

    /**
     * Two image uploaders with their own size limits. The category strings decide the stored file
     * name, the upload record's category and which profile field gets the resulting URL.
     */
    private Div mediaPanel() {
        Div mediaUploads = new Div();
        mediaUploads.addClassName("driver-hub-media-upload-grid");
        mediaUploads.add(
                mediaUpload(hubText("uploadProfileImage"), hubText("uploadProfileImageHint"), MAX_PROFILE_IMAGE_BYTES, "PROFILE_IMAGE"),
                mediaUpload(hubText("uploadBanner"), hubText("uploadBannerHint"), MAX_PROFILE_BANNER_BYTES, "PROFILE_BANNER")
        );
        return mediaUploads;
    }

    /**
     * Form prefilled from the stored profile. Save copies every field back, running social links
     * through socialUrl with a network key and the website through websiteUrl. It then persists
     * the profile, recomputes the summary and rebuilds the page.
     */
    private Div profileEditor() {
        Div card = card(hubText("editProfile"));
        Div form = new Div();
        form.addClassName("driver-hub-profile-form");

        TextField displayName = textField(hubText("driverName"), profile.getDisplayName());
        TextField nation = textField(i18n.text("common.nation"), profile.getNation());
        TextField team = textField(i18n.text("community.team"), profile.getTeam());
        TextField sponsor = textField(i18n.text("community.sponsor"), profile.getSponsor());
        TextField favoriteCar = textField(i18n.text("community.favoriteCar"), profile.getFavoriteCar());
        TextField favoriteTrack = textField(i18n.text("community.favoriteTrack"), profile.getFavoriteTrack());
        TextField twitch = textField("Twitch", profile.getTwitchUrl());
        TextField youtube = textField("YouTube", profile.getYoutubeUrl());
        TextField tiktok = textField("TikTok", profile.getTiktokUrl());
        TextField instagram = textField("Instagram", profile.getInstagramUrl());
        TextField x = textField("X", profile.getXUrl());
        TextField facebook = textField("Facebook", profile.getFacebookUrl());
        TextField discord = textField("Discord", profile.getDiscordName());
        TextField website = textField(i18n.text("community.website"), profile.getWebsiteUrl());
        TextField rig = textField(i18n.text("community.rig"), profile.getRig());
        TextField wheelbase = textField(i18n.text("community.wheelbase"), profile.getWheelbase());
        TextField wheel = textField(i18n.text("community.wheel"), profile.getWheel());
        TextField pedals = textField(i18n.text("community.pedals"), profile.getPedals());
        TextField displaySetup = textField(i18n.text("community.displaySetup"), profile.getDisplaySetup());
        // The two text areas cap input at 1000 and 2000 characters through the component's max
        // length.
        TextArea hardware = textArea(i18n.text("community.hardware"), profile.getHardware(), 1000);
        TextArea bio = textArea(hubText("shortBio"), profile.getProfileBio(), 2000);

        form.add(displayName, nation, team, sponsor, favoriteCar, favoriteTrack, twitch, youtube, tiktok, instagram, x, facebook, discord, website, rig, wheelbase, wheel, pedals, displaySetup, hardware, bio);

        // Every field is written on save, including unchanged ones, so clearing a field stores an
        // empty value.
        Button save = new Button(hubText("saveProfile"), VaadinIcon.CHECK.create(), event -> {
            profile.setDisplayName(displayName.getValue());
            profile.setNation(nation.getValue());
            profile.setTeam(team.getValue());
            profile.setSponsor(sponsor.getValue());
            profile.setFavoriteCar(favoriteCar.getValue());
            profile.setFavoriteTrack(favoriteTrack.getValue());
            profile.setTwitchUrl(SocialProfileUrlNormalizer.socialUrl(twitch.getValue(), "twitch"));
            profile.setYoutubeUrl(SocialProfileUrlNormalizer.socialUrl(youtube.getValue(), "youtube"));
            profile.setTiktokUrl(SocialProfileUrlNormalizer.socialUrl(tiktok.getValue(), "tiktok"));
            profile.setInstagramUrl(SocialProfileUrlNormalizer.socialUrl(instagram.getValue(), "instagram"));
            profile.setXUrl(SocialProfileUrlNormalizer.socialUrl(x.getValue(), "x"));
            profile.setFacebookUrl(SocialProfileUrlNormalizer.socialUrl(facebook.getValue(), "facebook"));
            profile.setDiscordName(discord.getValue());
            profile.setWebsiteUrl(SocialProfileUrlNormalizer.websiteUrl(website.getValue()));
            profile.setRig(rig.getValue());
            profile.setWheelbase(wheelbase.getValue());
            profile.setWheel(wheel.getValue());
            profile.setPedals(pedals.getValue());
            profile.setDisplaySetup(displaySetup.getValue());
            profile.setHardware(hardware.getValue());
            profile.setProfileBio(bio.getValue());
            // The returned instance is kept so that later saves and uploads work on the stored
            // copy.
            profile = driverProfileRepository.save(profile);
            // Recomputed because edited fields such as the display name feed the hero and summary
            // data.
            summary = profileQueryService.getDriverHubSummary(profile);
            notifySuccess(hubText("profileSaved"));
            // Rebuilds the whole page, so this form is recreated with the newly stored values.
            render();
        });
        save.addThemeName("primary");

        card.add(form, save);
        return card;
    }

    /**
     * Null stored values show as an empty field, and surrounding spaces are removed through
     * value().
     */
    private TextField textField(String label, String value) {
        TextField field = new TextField(label);
        field.setWidthFull();
        field.setClearButtonVisible(true);
        field.setValue(value(value));
        return field;
    }

    /**
     * Like textField but multi-line and with a character limit; the clear button is not enabled
     * here.
     */
    private TextArea textArea(String label, String value, int maxLength) {
        TextArea field = new TextArea(label);
        field.setWidthFull();
        field.setValue(value(value));
        field.setMaxLength(maxLength);
        return field;
    }

    /**
     * Form for general profile files. Name, description and visibility are read only when an
     * upload succeeds. The file itself is held in a MemoryBuffer and written to disk by
     * storeProfileUpload. Rejections, failures and validation errors appear in a hidden status
     * line and in a notification; success reloads the profile and re-renders.
     */
    private Div uploadCard() {
        Div card = card(hubText("profileFiles"));
        Paragraph hint = empty(hubText("profileFilesHint"));

        TextField uploadName = textField(hubText("downloadName"), "");
        TextArea uploadDescription = textArea(i18n.text("serverProfile.description"), "", 1000);
        Checkbox publicVisible = new Checkbox(hubText("showInCommunityDownloads"));
        // Status line for errors; it stays hidden until showUploadError fills it, and a later
        // success empties and hides it again.
        Paragraph uploadStatus = empty("");
        uploadStatus.addClassName("driver-hub-upload-error");
        uploadStatus.setVisible(false);

        MemoryBuffer buffer = new MemoryBuffer();
        Upload upload = new Upload(buffer);
        upload.addClassName("driver-hub-upload");
        upload.setMaxFiles(1);
        // The 2 MiB limit fits in an int, so the cast keeps its value.
        upload.setMaxFileSize((int) MAX_UPLOAD_BYTES);
        upload.setAcceptedFileTypes(".json", ".ini", ".setup", ".png", ".jpg", ".jpeg", ".webp", ".log", ".txt", ".replay", ".rpl");
        // A rejection message that is null or blank is replaced by the generic "not allowed or too
        // large" text.
        upload.addFileRejectedListener(event -> showUploadError(uploadStatus, hubText("uploadRejected", valueOrFallback(event.getErrorMessage(), hubText("fileNotAllowed")))));
        upload.addFailedListener(event -> {
            // A failure with no exception yields an empty reason, which valueOrFallback replaces
            // with the "incomplete upload" text.
            String reason = event.getReason() == null ? "" : event.getReason().getMessage();
            showUploadError(uploadStatus, hubText("uploadFailed", valueOrFallback(reason, hubText("fileUploadIncomplete"))));
        });
        upload.addSucceededListener(event -> {
            try {
                // Any validation or I/O problem arrives as an IOException whose message is already
                // localized and goes into the error line.
                storeProfileUpload(event.getFileName(), event.getMIMEType(), event.getContentLength(), buffer, uploadName.getValue(), uploadDescription.getValue(), publicVisible.getValue());
                uploadStatus.setText("");
                uploadStatus.setVisible(false);
                notifySuccess(hubText("fileUploaded"));
                // Reloads the profile so the rebuilt page reflects the stored state; if the row is
                // not found the current instance is kept.
                profile = driverProfileRepository.findById(profile.getId()).orElse(profile);
                render();
            } catch (IOException ex) {
                showUploadError(uploadStatus, hubText("uploadFailed", ex.getMessage()));
            }
        });

        card.add(hint, uploadName, uploadDescription, publicVisible, upload, uploadStatus, uploadedFiles());
        return card;
    }

    /**
     * One image uploader per category. On success storeProfileMedia writes the file and returns
     * its media URL. Any category other than PROFILE_IMAGE sets the banner URL. The profile is
     * then saved and the page re-rendered without recomputing the summary.
     */
    private Component mediaUpload(String title, String hint, long maxBytes, String category) {
        Div box = new Div();
        box.addClassName("driver-hub-media-upload");
        Span titleSpan = new Span(title);
        titleSpan.addClassName("driver-hub-upload-title");
        Paragraph hintText = empty(hint);
        Paragraph status = empty("");
        status.addClassName("driver-hub-upload-error");
        status.setVisible(false);

        MemoryBuffer buffer = new MemoryBuffer();
        Upload upload = new Upload(buffer);
        upload.addClassName("driver-hub-upload");
        upload.setMaxFiles(1);
        // The limit comes from the caller, so the avatar and the banner each keep their own
        // maximum.
        upload.setMaxFileSize((int) maxBytes);
        upload.setAcceptedFileTypes(".png", ".jpg", ".jpeg", ".webp");
        upload.addFileRejectedListener(event -> showUploadError(status, hubText("uploadRejected", valueOrFallback(event.getErrorMessage(), hubText("imageNotAllowed")))));
        upload.addFailedListener(event -> {
            String reason = event.getReason() == null ? "" : event.getReason().getMessage();
            showUploadError(status, hubText("uploadFailed", valueOrFallback(reason, hubText("imageUploadIncomplete"))));
        });
        upload.addSucceededListener(event -> {
            try {
                // The returned URL has the form "/community/media/<id>", built from the saved
                // upload record's id.
                String url = storeProfileMedia(event.getFileName(), event.getMIMEType(), event.getContentLength(), buffer, category, maxBytes);
                if ("PROFILE_IMAGE".equals(category)) {
                    profile.setProfileImageUrl(url);
                } else {
                    profile.setProfileBannerUrl(url);
                }
                profile = driverProfileRepository.save(profile);
                notifySuccess(hubText("mediaSaved", title));
                render();
            } catch (IOException ex) {
                showUploadError(status, hubText("uploadFailed", ex.getMessage()));
            }
        });

        box.add(titleSpan, hintText, upload, status);
        return box;
    }

    /**
     * Reports the error twice: as persistent text in the status line and as a short notification.
     */
    private void showUploadError(Paragraph uploadStatus, String message) {
        uploadStatus.setText(message);
        uploadStatus.setVisible(true);
        notifyError(message);
    }

    /**
     * Lists the driver's uploads newest first, leaving out anything isProfileMediaUpload
     * recognises as avatar or banner. At most 25 rows are shown, each with a visibility checkbox
     * and a delete button.
     */
    private Component uploadedFiles() {
        Div list = new Div();
        list.addClassName("driver-hub-upload-list");
        List<DriverProfileUpload> uploads = uploadRepository.findByDriverProfileOrderByUploadedAtDesc(profile);
        uploads = uploads.stream()
                .filter(upload -> !isProfileMediaUpload(upload))
                .toList();
        if (uploads.isEmpty()) {
            list.add(empty(hubText("noUploadedFiles")));
            return list;
        }
        // Only the 25 newest remaining uploads are shown; older ones are not reachable from this
        // list.
        uploads.stream().limit(25).forEach(upload -> {
            Div item = new Div();
            item.addClassName("driver-hub-upload-item");
            Div copy = new Div();
            copy.addClassName("driver-hub-upload-copy");
            Span title = new Span(value(upload.getDisplayName()));
            title.addClassName("driver-hub-upload-title");
            // The upload time is shown in LocalDateTime's ISO-style text form and the size as raw
            // bytes.
            Span meta = new Span(upload.getUploadedAt() + " | " + upload.getOriginalFileName() + " | " + upload.getSizeBytes() + " bytes");
            meta.addClassName("driver-hub-upload-meta");
            copy.add(title, meta);

            Checkbox visible = new Checkbox(hubText("publishInCommunity"));
            visible.setValue(upload.isPublicVisible());
            // Saves the visibility flag immediately without a re-render; Boolean.TRUE.equals turns
            // a null value into false.
            visible.addValueChangeListener(event -> {
                upload.setPublicVisible(Boolean.TRUE.equals(event.getValue()));
                uploadRepository.save(upload);
                if (upload.isPublicVisible()) {
                    notifySuccess(hubText("downloadPublic"));
                } else {
                    notifyInfo(hubText("downloadPrivate"));
                }
            });

            Button delete = new Button(i18n.text("common.delete"), VaadinIcon.TRASH.create(), event -> {
                deleteUpload(upload);
            });
            delete.addThemeName("error");
            delete.addClassName("driver-hub-upload-delete");

            item.add(copy, visible, delete);
            list.add(item);
        });
        return list;
    }

    /**
     * Removes the stored file, clears the avatar or banner URL if it points at this upload's media
     * URL, saves the profile, deletes the record, then reloads and re-renders. An IOException from
     * the file step skips all database changes and only shows an error notification.
     */
    private void deleteUpload(DriverProfileUpload upload) {
        try {
            uploadStorageService.deleteIfManaged(upload.getStoredPath());
            // Same URL form that storeProfileMedia hands out, so a match means the profile
            // currently shows this upload.
            String mediaUrl = "/community/media/" + upload.getId();
            if (mediaUrl.equals(value(profile.getProfileImageUrl()))) {
                profile.setProfileImageUrl("");
            }
            if (mediaUrl.equals(value(profile.getProfileBannerUrl()))) {
                profile.setProfileBannerUrl("");
            }
            // The profile is saved even when neither URL matched; only after that is the upload
            // record deleted.
            driverProfileRepository.save(profile);
            uploadRepository.delete(upload);
            notifySuccess(hubText("fileDeleted"));
            profile = driverProfileRepository.findById(profile.getId()).orElse(profile);
            render();
        } catch (IOException ex) {
            notifyError(hubText("fileDeleteFailed", ex.getMessage()));
        }
    }

    /**
     * Read-only Steam account data; null dates show "-", and info() turns blank values into "-".
     */
    private Div overview() {
        Div card = card(hubText("steamAccount"));
        Div overview = new Div();
        overview.addClassName("driver-profile-overview");
        // Only the date part of the creation and last-login timestamps is shown, in ISO form.
        overview.add(
                info(hubText("steamId64"), profile.getSteamId64()),
                info(hubText("displayName"), profile.getDisplayName()),
                info("Persona", value(profile.getSteamPersonaName())),
                info(hubText("profileUrl"), value(profile.getSteamProfileUrl())),
                info(hubText("memberSince"), profile.getCreateDate() == null ? "-" : profile.getCreateDate().toLocalDate().toString()),
                info(hubText("lastLogin"), profile.getLastLoginAt() == null ? "-" : profile.getLastLoginAt().toLocalDate().toString())
        );
        card.add(overview);
        return card;
    }

    /**
     * Aliases ordered by last-seen time, newest first; with none a placeholder replaces the grid.
     */
    private Div aliasesCard() {
        Div card = card(hubText("ownAliases"));
        List<DriverAlias> aliases = driverAliasRepository.findByDriverProfileOrderByLastSeenAtDesc(profile);
        if (aliases.isEmpty()) {
            card.add(empty(hubText("noConfirmedAliases")));
            return card;
        }

        Grid<DriverAlias> grid = new Grid<>(DriverAlias.class, false);
        grid.addClassName("driver-profile-grid");
        grid.addColumn(DriverAlias::getDriverName).setHeader(hubText("driverName")).setAutoWidth(true);
        // Alias timestamps show their full ISO-style text, and null becomes "-".
        grid.addColumn(alias -> alias.getFirstSeenAt() == null ? "-" : alias.getFirstSeenAt().toString()).setHeader(hubText("firstSeen")).setAutoWidth(true);
        grid.addColumn(alias -> alias.getLastSeenAt() == null ? "-" : alias.getLastSeenAt().toString()).setHeader(hubText("lastSeen")).setAutoWidth(true);
        grid.setItems(aliases);
        card.add(grid);
        return card;
    }

    /**
     * Base card with a heading; callers append their own content below it.
     */
    private Div card(String title) {
        Div card = new Div();
        card.addClassName("driver-profile-card");
        H3 heading = new H3(title);
        heading.addClassName("dashboard-section-title");
        card.add(heading);
        return card;
    }

    /**
     * Label/value block; a null or blank value shows as "-".
     */
    private Div info(String label, String value) {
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
     * Styled paragraph used for empty-state messages and also for hints and the upload status
     * lines.
     */
    private Paragraph empty(String text) {
        Paragraph paragraph = new Paragraph(text);
        paragraph.addClassName("results-empty-text");
        return paragraph;
    }

    /**
     * Validates in order: name, description, reported size, then video check. Each failure throws
     * an IOException carrying the localized message the caller displays. It then writes the
     * buffered bytes into the driver's directory under a timestamped name and saves a new upload
     * record.
     */
    private void storeProfileUpload(String originalFileName, String contentType, long sizeBytes, MemoryBuffer buffer, String displayName, String description, boolean publicVisible) throws IOException {
        if (value(displayName).isBlank()) {
            throw new IOException(hubText("downloadNameRequired"));
        }
        if (value(description).isBlank()) {
            throw new IOException(hubText("descriptionRequired"));
        }
        // Checks the content length reported with the upload event, in addition to the limit set
        // on the upload component.
        if (sizeBytes > MAX_UPLOAD_BYTES) {
            throw new IOException(hubText("fileTooLarge"));
        }
        String safeName = safeFileName(originalFileName);
        // Runs on the cleaned name plus the MIME type, so either a video extension or a video/
        // type is enough to refuse the file.
        if (isVideoFile(safeName, contentType)) {
            throw new IOException(hubText("videoUploadDenied"));
        }
        Path directory = uploadStorageService.profileDirectory(profile);
        // Creates the driver's directory and any missing parents on first use; an existing
        // directory is left as is.
        Files.createDirectories(directory);

        LocalDateTime now = LocalDateTime.now();
        // LocalDateTime text such as "...T10:15:30.123" becomes "...T10-15-30.123", since some
        // file systems reject colons. With "setup.json" the stored name ends in
        // "T10-15-30.123-setup.json".
        String storedFileName = now.toString().replace(":", "-") + "-" + safeName;
        Path target = directory.resolve(storedFileName);
        // REPLACE_EXISTING makes an identical stored name overwrite the earlier file instead of
        // throwing.
        Files.copy(buffer.getInputStream(), target, StandardCopyOption.REPLACE_EXISTING);

        DriverProfileUpload upload = createUpload(
                safeName,
                contentType,
                sizeBytes,
                displayName,
                storedFileName,
                target,
                uploadCategory(safeName),
                description,
                publicVisible,
                now
        );
        uploadRepository.save(upload);
    }

    /**
     * Stores an avatar or banner image and returns its media URL. The size check reports the limit
     * in whole megabytes, and the image check passes on either an image/ MIME type or a known
     * image extension. Earlier media of the same category is removed first. The new record is
     * private and gets a fixed localized name and description.
     */
    private String storeProfileMedia(String originalFileName, String contentType, long sizeBytes, MemoryBuffer buffer, String category, long maxBytes) throws IOException {
        if (sizeBytes > maxBytes) {
            throw new IOException(hubText("imageTooLarge", maxBytes / 1024 / 1024));
        }
        String safeName = safeFileName(originalFileName);
        if (!isImageFile(safeName, contentType)) {
            throw new IOException(hubText("onlyImagesAllowed"));
        }
        Path directory = uploadStorageService.profileDirectory(profile);
        Files.createDirectories(directory);

        // Runs before the new file is written, so the existing files and records for this category
        // are gone by the time the new one is stored.
        deleteExistingProfileMedia(category);

        LocalDateTime now = LocalDateTime.now();
        // The lower-cased category, for example "profile_banner", is part of the name, keeping
        // banner and avatar files apart even within the same millisecond.
        String storedFileName = now.toString().replace(":", "-") + "-" + category.toLowerCase(Locale.ROOT) + "-" + safeName;
        Path target = directory.resolve(storedFileName);
        Files.copy(buffer.getInputStream(), target, StandardCopyOption.REPLACE_EXISTING);

        DriverProfileUpload upload = createUpload(
                safeName,
                contentType,
                sizeBytes,
                "PROFILE_IMAGE".equals(category) ? hubText("profileImage") : hubText("banner"),
                storedFileName,
                target,
                category,
                hubText("autoUploadedProfileMedia"),
                false,
                now
        );
        // The saved instance is used because its id, needed for the URL, is available only after
        // saving.
        upload = uploadRepository.save(upload);
        return "/community/media/" + upload.getId();
    }

    /**
     * Removes every upload of this driver whose category equals the given one, or that
     * legacyProfileMediaCategory matches by name and description. Each match has its file removed
     * through the storage service before its record is deleted.
     */
    private void deleteExistingProfileMedia(String category) throws IOException {
        List<DriverProfileUpload> uploads = uploadRepository.findByDriverProfileOrderByUploadedAtDesc(profile);
        for (DriverProfileUpload upload : uploads) {
            if (category.equals(value(upload.getCategory())) || legacyProfileMediaCategory(upload, category)) {
                uploadStorageService.deleteIfManaged(upload.getStoredPath());
                uploadRepository.delete(upload);
            }
        }
    }

    /**
     * Builds an unsaved upload record owned by the current profile; callers save it themselves.
     */
    private DriverProfileUpload createUpload(
            String safeName,
            String contentType,
            long sizeBytes,
            String displayName,
            String storedFileName,
            Path target,
            String category,
            String description,
            boolean publicVisible,
            LocalDateTime now
    ) {
        DriverProfileUpload upload = new DriverProfileUpload();
        upload.setDriverProfile(profile);
        upload.setOriginalFileName(safeName);
        upload.setDisplayName(displayName);
        upload.setStoredFileName(storedFileName);
        upload.setStoredPath(target.toString());
        upload.setContentType(contentType);
        // A negative content length is stored as 0, so sizes in the record are never below zero.
        upload.setSizeBytes(Math.max(0, sizeBytes));
        upload.setCategory(category);
        upload.setDescription(description);
        upload.setPublicVisible(publicVisible);
        upload.setUploadedAt(now);
        return upload;
    }

    /**
     * Decides whether an upload is avatar or banner media so the file list can hide it. It checks
     * the category first, then whether the profile currently points at its media URL, and finally
     * the name and description test below.
     */
    private boolean isProfileMediaUpload(DriverProfileUpload upload) {
        String category = value(upload.getCategory());
        if ("PROFILE_IMAGE".equals(category) || "PROFILE_BANNER".equals(category)) {
            return true;
        }
        String mediaUrl = "/community/media/" + upload.getId();
        if (mediaUrl.equals(value(profile.getProfileImageUrl())) || mediaUrl.equals(value(profile.getProfileBannerUrl()))) {
            return true;
        }
        // Older profile media uploads are recognised by their generated name and description
        String displayName = value(upload.getDisplayName()).toLowerCase(Locale.ROOT);
        String description = value(upload.getDescription()).toLowerCase(Locale.ROOT);
        // Name and description must both match: an ordinary upload named "banner" with a different
        // description stays in the file list.
        return ("profilbild".equals(displayName) || "profile image".equals(displayName) || "banner".equals(displayName))
                && (description.contains("profilmedium") || description.contains("profile media"));
    }

    /**
     * Matching for records recognised by name and description only. The description test comes
     * first; then PROFILE_IMAGE accepts the two image names, and any other category accepts only
     * "banner".
     */
    private boolean legacyProfileMediaCategory(DriverProfileUpload upload, String category) {
        String displayName = value(upload.getDisplayName()).toLowerCase(Locale.ROOT);
        String description = value(upload.getDescription()).toLowerCase(Locale.ROOT);
        if (!description.contains("profilmedium") && !description.contains("profile media")) {
            return false;
        }
        if ("PROFILE_IMAGE".equals(category)) {
            return "profilbild".equals(displayName) || "profile image".equals(displayName);
        }
        return "banner".equals(displayName);
    }

    /**
     * Path separators become hyphens, then every character other than letters, digits, dot,
     * underscore, space and hyphen does too, and the result is trimmed. "../my setup?.json"
     * becomes "..-my setup-.json"; an empty result becomes "upload.bin".
     */
    private String safeFileName(String fileName) {
        String clean = value(fileName).replace("\\", "-").replace("/", "-");
        clean = clean.replaceAll("[^a-zA-Z0-9._ -]", "-").trim();
        return clean.isBlank() ? "upload.bin" : clean;
    }

    /**
     * Maps the extension, case-insensitively, to a stored category: "Race.RPL" gives "replay", and
     * an unknown extension gives "file".
     */
    private String uploadCategory(String fileName) {
        String lower = value(fileName).toLowerCase(java.util.Locale.ROOT);
        if (lower.endsWith(".json") || lower.endsWith(".ini") || lower.endsWith(".setup")) {
            return "setup";
        }
        if (lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".webp")) {
            return "image";
        }
        if (lower.endsWith(".log") || lower.endsWith(".txt")) {
            return "log";
        }
        if (lower.endsWith(".replay") || lower.endsWith(".rpl")) {
            return "replay";
        }
        return "file";
    }

    /**
     * True when either the MIME type starts with video/ or the name ends in one of five video
     * extensions.
     */
    private boolean isVideoFile(String fileName, String contentType) {
        String lower = value(fileName).toLowerCase(java.util.Locale.ROOT);
        String type = value(contentType).toLowerCase(java.util.Locale.ROOT);
        return type.startsWith("video/")
                || lower.endsWith(".mp4")
                || lower.endsWith(".mov")
                || lower.endsWith(".webm")
                || lower.endsWith(".avi")
                || lower.endsWith(".mkv");
    }

    /**
     * True when either test passes, so "cover.png" with an empty MIME type is accepted through its
     * extension alone.
     */
    private boolean isImageFile(String fileName, String contentType) {
        String lower = value(fileName).toLowerCase(java.util.Locale.ROOT);
        String type = value(contentType).toLowerCase(java.util.Locale.ROOT);
        return type.startsWith("image/")
                || lower.endsWith(".png")
                || lower.endsWith(".jpg")
                || lower.endsWith(".jpeg")
                || lower.endsWith(".webp");
    }

    /**
     * The three notify helpers differ only in the theme names that style the notification.
     */
    private void notifySuccess(String message) {
        notify(message, "server-action success");
    }

    private void notifyError(String message) {
        notify(message, "server-action error");
    }

    private void notifyInfo(String message) {
        notify(message, "server-action");
    }

    /**
     * Shows a notification for 3200 ms in the bottom-right corner and tags it with the given
     * themes.
     */
    private void notify(String message, String themeName) {
        Notification notification = Notification.show(message, 3200, Notification.Position.BOTTOM_END);
        notification.addThemeName(themeName);
    }

    /**
     * Picks the bundle by the current language code, with any unknown code using German. A key
     * missing from the chosen bundle falls back to the German text and then to the key itself.
     * Arguments replace {0}, {1} and so on in order via String.valueOf, so hubText("validLaps",
     * 42) in English gives "42 valid laps".
     */
    private String hubText(String key, Object... args) {
        Map<String, String> bundle = switch (i18n.currentLanguage()) {
            case "en" -> HUB_EN;
            case "it" -> HUB_IT;
            case "nl" -> HUB_NL;
            case "es" -> HUB_ES;
            default -> HUB_DE;
        };
        String text = bundle.getOrDefault(key, HUB_DE.getOrDefault(key, key));
        for (int i = 0; i < args.length; i++) {
            text = text.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return text;
    }

    /**
     * German bundle; it also serves as the fallback for unknown languages and missing keys.
     * Map.ofEntries rejects duplicate keys when the class is initialised.
     */
    private static final Map<String, String> HUB_DE = Map.ofEntries(
            Map.entry("bannerAlt", "Profilbanner von {0}"),
            Map.entry("avatarAlt", "Profilbild von {0}"),
            Map.entry("driverDna", "Fahrer-DNA"),
            Map.entry("kicker", "ACEvo Fahrer-Hub"),
            Map.entry("steamId", "Steam-ID {0}"),
            Map.entry("lead", "Dein zentrales Zuhause fuer Rennen, Setups, Community, Dateien, Achievements und Fortschritt."),
            Map.entry("pace", "Pace"), Map.entry("fromBestLaps", "Aus deinen Bestlaps"), Map.entry("validLaps", "{0} gueltige Runden"),
            Map.entry("bestLap", "Beste Runde"), Map.entry("importedLaps", "{0} Runden importiert"), Map.entry("collisionsAndPenalties", "Kollisionen und Strafen"),
            Map.entry("currentDriverStatus", "Aktueller Fahrerstatus"), Map.entry("noActivities", "Noch keine Aktivitaeten. Importierte Rennen, Aliase und Bestzeiten erscheinen hier automatisch."),
            Map.entry("personalGarage", "Persoenliche Garage"), Map.entry("kmByCar", "KM nach Auto"), Map.entry("trackActivity", "Streckenaktivitaet"),
            Map.entry("lapTimesByTrack", "Rundenzeiten je Strecke"), Map.entry("incidentsAndPenalties", "Unfaelle und Strafen"),
            Map.entry("bestLapTableTitle", "Layouts, Autos und persoenliche Bestzeiten"), Map.entry("trackLayout", "Strecke / Layout"),
            Map.entry("noBestLaps", "Noch keine Bestlap je Strecke und Auto vorhanden."), Map.entry("noData", "Keine Daten vorhanden."),
            Map.entry("noKilometerData", "Noch keine Kilometerdaten vorhanden."), Map.entry("totalKm", "Gesamt KM"), Map.entry("total", "Gesamt"),
            Map.entry("noTrackActivity", "Noch keine Streckenaktivitaet vorhanden."), Map.entry("totalLaps", "Gesamt Runden"),
            Map.entry("noCandlestickData", "Noch nicht genug Rundenzeiten fuer Candlesticks vorhanden."), Map.entry("lapTimeDistribution", "Rundenzeit-Verteilung"),
            Map.entry("uploadProfileImage", "Profilbild hochladen"), Map.entry("uploadProfileImageHint", "Maximal 1 MB. PNG, JPG oder WebP."),
            Map.entry("uploadBanner", "Banner hochladen"), Map.entry("uploadBannerHint", "Maximal 2 MB. PNG, JPG oder WebP."),
            Map.entry("editProfile", "Profil bearbeiten"), Map.entry("driverName", "Fahrername"), Map.entry("shortBio", "Kurzbeschreibung"),
            Map.entry("saveProfile", "Profil speichern"), Map.entry("profileSaved", "Profil gespeichert."), Map.entry("profileFiles", "Profil-Dateien"),
            Map.entry("profileFilesHint", "Setups, JSON, Replays, Screenshots oder Logfiles hochladen. Maximal 2 MB, keine Videos."),
            Map.entry("downloadName", "Download-Name"), Map.entry("showInCommunityDownloads", "In der Community als Download anzeigen"),
            Map.entry("uploadRejected", "Upload abgelehnt: {0}"), Map.entry("fileNotAllowed", "Datei ist nicht erlaubt oder zu gross."),
            Map.entry("uploadFailed", "Upload fehlgeschlagen: {0}"), Map.entry("fileUploadIncomplete", "Die Datei konnte nicht vollstaendig hochgeladen werden."),
            Map.entry("fileUploaded", "Datei hochgeladen."), Map.entry("imageNotAllowed", "Bild ist nicht erlaubt oder zu gross."),
            Map.entry("imageUploadIncomplete", "Das Bild konnte nicht vollstaendig hochgeladen werden."), Map.entry("mediaSaved", "{0} gespeichert."),
            Map.entry("noUploadedFiles", "Noch keine Dateien hochgeladen."), Map.entry("publishInCommunity", "In Community veroeffentlichen"),
            Map.entry("downloadPublic", "Download ist in der Community sichtbar."), Map.entry("downloadPrivate", "Download ist jetzt privat."),
            Map.entry("fileDeleted", "Datei geloescht."), Map.entry("fileDeleteFailed", "Datei konnte nicht geloescht werden: {0}"),
            Map.entry("steamAccount", "Steam Konto"), Map.entry("steamId64", "SteamID64"), Map.entry("displayName", "Anzeigename"),
            Map.entry("profileUrl", "Profil URL"), Map.entry("memberSince", "Mitglied seit"), Map.entry("lastLogin", "Letzter Login"),
            Map.entry("ownAliases", "Eigene Aliase"), Map.entry("noConfirmedAliases", "Noch keine bestaetigten Aliase."),
            Map.entry("firstSeen", "Erstmals gesehen"), Map.entry("lastSeen", "Zuletzt gesehen"),
            Map.entry("downloadNameRequired", "Bitte einen Download-Namen angeben."),
            Map.entry("descriptionRequired", "Bitte eine Beschreibung angeben."),
            Map.entry("fileTooLarge", "Datei ist groesser als 2 MB."),
            Map.entry("videoUploadDenied", "Videos duerfen nicht hochgeladen werden."),
            Map.entry("imageTooLarge", "Bild ist groesser als {0} MB."),
            Map.entry("onlyImagesAllowed", "Nur PNG, JPG oder WebP sind erlaubt."),
            Map.entry("profileImage", "Profilbild"),
            Map.entry("banner", "Banner"),
            Map.entry("autoUploadedProfileMedia", "Automatisch hochgeladenes Profilmedium.")
    );

    /**
     * English texts, keyed like the German bundle; a key missing here would show the German text.
     */
    private static final Map<String, String> HUB_EN = Map.ofEntries(
            Map.entry("bannerAlt", "Profile banner for {0}"),
            Map.entry("avatarAlt", "Profile image for {0}"),
            Map.entry("driverDna", "Driver DNA"),
            Map.entry("kicker", "ACEvo Driver Hub"),
            Map.entry("steamId", "Steam ID {0}"),
            Map.entry("lead", "Your central home for races, setups, community, files, achievements and progress."),
            Map.entry("pace", "Pace"), Map.entry("fromBestLaps", "From your best laps"), Map.entry("validLaps", "{0} valid laps"),
            Map.entry("bestLap", "Best Lap"), Map.entry("importedLaps", "{0} imported laps"), Map.entry("collisionsAndPenalties", "Collisions and penalties"),
            Map.entry("currentDriverStatus", "Current Driver Status"), Map.entry("noActivities", "No activities yet. Imported races, aliases and best laps appear here automatically."),
            Map.entry("personalGarage", "Personal Garage"), Map.entry("kmByCar", "KM by Car"), Map.entry("trackActivity", "Track Activity"),
            Map.entry("lapTimesByTrack", "Lap Times by Track"), Map.entry("incidentsAndPenalties", "Incidents and Penalties"),
            Map.entry("bestLapTableTitle", "Layouts, cars and personal bests"), Map.entry("trackLayout", "Track / Layout"),
            Map.entry("noBestLaps", "No best lap per track and car yet."), Map.entry("noData", "No data available."),
            Map.entry("noKilometerData", "No kilometer data yet."), Map.entry("totalKm", "Total KM"), Map.entry("total", "Total"),
            Map.entry("noTrackActivity", "No track activity yet."), Map.entry("totalLaps", "Total Laps"),
            Map.entry("noCandlestickData", "Not enough lap times for candlesticks yet."), Map.entry("lapTimeDistribution", "Lap Time Distribution"),
            Map.entry("uploadProfileImage", "Upload Profile Image"), Map.entry("uploadProfileImageHint", "Maximum 1 MB. PNG, JPG or WebP."),
            Map.entry("uploadBanner", "Upload Banner"), Map.entry("uploadBannerHint", "Maximum 2 MB. PNG, JPG or WebP."),
            Map.entry("editProfile", "Edit Profile"), Map.entry("driverName", "Driver Name"), Map.entry("shortBio", "Short Bio"),
            Map.entry("saveProfile", "Save Profile"), Map.entry("profileSaved", "Profile saved."), Map.entry("profileFiles", "Profile Files"),
            Map.entry("profileFilesHint", "Upload setups, JSON, replays, screenshots or log files. Maximum 2 MB, no videos."),
            Map.entry("downloadName", "Download Name"), Map.entry("showInCommunityDownloads", "Show as download in the community"),
            Map.entry("uploadRejected", "Upload rejected: {0}"), Map.entry("fileNotAllowed", "File is not allowed or too large."),
            Map.entry("uploadFailed", "Upload failed: {0}"), Map.entry("fileUploadIncomplete", "The file could not be uploaded completely."),
            Map.entry("fileUploaded", "File uploaded."), Map.entry("imageNotAllowed", "Image is not allowed or too large."),
            Map.entry("imageUploadIncomplete", "The image could not be uploaded completely."), Map.entry("mediaSaved", "{0} saved."),
            Map.entry("noUploadedFiles", "No files uploaded yet."), Map.entry("publishInCommunity", "Publish in community"),
            Map.entry("downloadPublic", "Download is visible in the community."), Map.entry("downloadPrivate", "Download is now private."),
            Map.entry("fileDeleted", "File deleted."), Map.entry("fileDeleteFailed", "File could not be deleted: {0}"),
            Map.entry("steamAccount", "Steam Account"), Map.entry("steamId64", "SteamID64"), Map.entry("displayName", "Display Name"),
            Map.entry("profileUrl", "Profile URL"), Map.entry("memberSince", "Member since"), Map.entry("lastLogin", "Last Login"),
            Map.entry("ownAliases", "Own Aliases"), Map.entry("noConfirmedAliases", "No confirmed aliases yet."),
            Map.entry("firstSeen", "First seen"), Map.entry("lastSeen", "Last seen"),
            Map.entry("downloadNameRequired", "Please enter a download name."),
            Map.entry("descriptionRequired", "Please enter a description."),
            Map.entry("fileTooLarge", "File is larger than 2 MB."),
            Map.entry("videoUploadDenied", "Videos may not be uploaded."),
            Map.entry("imageTooLarge", "Image is larger than {0} MB."),
            Map.entry("onlyImagesAllowed", "Only PNG, JPG or WebP are allowed."),
            Map.entry("profileImage", "Profile image"),
            Map.entry("banner", "Banner"),
            Map.entry("autoUploadedProfileMedia", "Automatically uploaded profile media.")
    );

    /**
     * Italian texts, keyed like the German bundle.
     */
    private static final Map<String, String> HUB_IT = Map.ofEntries(
            Map.entry("bannerAlt", "Banner profilo di {0}"),
            Map.entry("avatarAlt", "Immagine profilo di {0}"),
            Map.entry("driverDna", "DNA pilota"),
            Map.entry("kicker", "Hub pilota ACEvo"),
            Map.entry("steamId", "Steam ID {0}"),
            Map.entry("lead", "La tua area centrale per gare, setup, community, file, obiettivi e progressi."),
            Map.entry("pace", "Passo"), Map.entry("fromBestLaps", "Dai tuoi migliori giri"), Map.entry("validLaps", "{0} giri validi"),
            Map.entry("bestLap", "Miglior giro"), Map.entry("importedLaps", "{0} giri importati"), Map.entry("collisionsAndPenalties", "Collisioni e penalita"),
            Map.entry("currentDriverStatus", "Stato attuale del pilota"), Map.entry("noActivities", "Ancora nessuna attivita. Gare importate, alias e migliori giri appariranno qui automaticamente."),
            Map.entry("personalGarage", "Garage personale"), Map.entry("kmByCar", "KM per auto"), Map.entry("trackActivity", "Attivita in pista"),
            Map.entry("lapTimesByTrack", "Tempi sul giro per pista"), Map.entry("incidentsAndPenalties", "Incidenti e penalita"),
            Map.entry("bestLapTableTitle", "Layout, auto e record personali"), Map.entry("trackLayout", "Pista / Layout"),
            Map.entry("noBestLaps", "Ancora nessun miglior giro per pista e auto."), Map.entry("noData", "Nessun dato disponibile."),
            Map.entry("noKilometerData", "Ancora nessun dato sui chilometri."), Map.entry("totalKm", "KM totali"), Map.entry("total", "Totale"),
            Map.entry("noTrackActivity", "Ancora nessuna attivita in pista."), Map.entry("totalLaps", "Giri totali"),
            Map.entry("noCandlestickData", "Non ci sono ancora abbastanza tempi sul giro per i candlestick."), Map.entry("lapTimeDistribution", "Distribuzione dei tempi sul giro"),
            Map.entry("uploadProfileImage", "Carica immagine profilo"), Map.entry("uploadProfileImageHint", "Massimo 1 MB. PNG, JPG o WebP."),
            Map.entry("uploadBanner", "Carica banner"), Map.entry("uploadBannerHint", "Massimo 2 MB. PNG, JPG o WebP."),
            Map.entry("editProfile", "Modifica profilo"), Map.entry("driverName", "Nome pilota"), Map.entry("shortBio", "Breve biografia"),
            Map.entry("saveProfile", "Salva profilo"), Map.entry("profileSaved", "Profilo salvato."), Map.entry("profileFiles", "File profilo"),
            Map.entry("profileFilesHint", "Carica setup, JSON, replay, screenshot o file log. Massimo 2 MB, niente video."),
            Map.entry("downloadName", "Nome download"), Map.entry("showInCommunityDownloads", "Mostra come download nella community"),
            Map.entry("uploadRejected", "Upload rifiutato: {0}"), Map.entry("fileNotAllowed", "File non consentito o troppo grande."),
            Map.entry("uploadFailed", "Upload non riuscito: {0}"), Map.entry("fileUploadIncomplete", "Il file non e stato caricato completamente."),
            Map.entry("fileUploaded", "File caricato."), Map.entry("imageNotAllowed", "Immagine non consentita o troppo grande."),
            Map.entry("imageUploadIncomplete", "L'immagine non e stata caricata completamente."), Map.entry("mediaSaved", "{0} salvato."),
            Map.entry("noUploadedFiles", "Ancora nessun file caricato."), Map.entry("publishInCommunity", "Pubblica nella community"),
            Map.entry("downloadPublic", "Il download e visibile nella community."), Map.entry("downloadPrivate", "Il download ora e privato."),
            Map.entry("fileDeleted", "File eliminato."), Map.entry("fileDeleteFailed", "Impossibile eliminare il file: {0}"),
            Map.entry("steamAccount", "Account Steam"), Map.entry("steamId64", "SteamID64"), Map.entry("displayName", "Nome visualizzato"),
            Map.entry("profileUrl", "URL profilo"), Map.entry("memberSince", "Membro dal"), Map.entry("lastLogin", "Ultimo accesso"),
            Map.entry("ownAliases", "Alias personali"), Map.entry("noConfirmedAliases", "Ancora nessun alias confermato."),
            Map.entry("firstSeen", "Visto per la prima volta"), Map.entry("lastSeen", "Visto l'ultima volta"),
            Map.entry("downloadNameRequired", "Inserisci un nome per il download."),
            Map.entry("descriptionRequired", "Inserisci una descrizione."),
            Map.entry("fileTooLarge", "Il file supera 2 MB."),
            Map.entry("videoUploadDenied", "Non e consentito caricare video."),
            Map.entry("imageTooLarge", "L'immagine supera {0} MB."),
            Map.entry("onlyImagesAllowed", "Sono consentiti solo PNG, JPG o WebP."),
            Map.entry("profileImage", "Immagine profilo"),
            Map.entry("banner", "Banner"),
            Map.entry("autoUploadedProfileMedia", "Media profilo caricato automaticamente.")
    );

    /**
     * Dutch texts, keyed like the German bundle.
     */
    private static final Map<String, String> HUB_NL = Map.ofEntries(
            Map.entry("bannerAlt", "Profielbanner van {0}"),
            Map.entry("avatarAlt", "Profielafbeelding van {0}"),
            Map.entry("driverDna", "Coureurs-DNA"),
            Map.entry("kicker", "ACEvo coureurshub"),
            Map.entry("steamId", "Steam-ID {0}"),
            Map.entry("lead", "Je centrale plek voor races, setups, community, bestanden, prestaties en voortgang."),
            Map.entry("pace", "Tempo"), Map.entry("fromBestLaps", "Uit je beste rondes"), Map.entry("validLaps", "{0} geldige rondes"),
            Map.entry("bestLap", "Beste ronde"), Map.entry("importedLaps", "{0} geimporteerde rondes"), Map.entry("collisionsAndPenalties", "Botsingen en straffen"),
            Map.entry("currentDriverStatus", "Huidige coureurstatus"), Map.entry("noActivities", "Nog geen activiteiten. Geimporteerde races, aliassen en beste rondes verschijnen hier automatisch."),
            Map.entry("personalGarage", "Persoonlijke garage"), Map.entry("kmByCar", "KM per auto"), Map.entry("trackActivity", "Circuitactiviteit"),
            Map.entry("lapTimesByTrack", "Rondetijden per circuit"), Map.entry("incidentsAndPenalties", "Incidenten en straffen"),
            Map.entry("bestLapTableTitle", "Layouts, auto's en persoonlijke records"), Map.entry("trackLayout", "Circuit / Layout"),
            Map.entry("noBestLaps", "Nog geen beste ronde per circuit en auto."), Map.entry("noData", "Geen gegevens beschikbaar."),
            Map.entry("noKilometerData", "Nog geen kilometergegevens."), Map.entry("totalKm", "Totale KM"), Map.entry("total", "Totaal"),
            Map.entry("noTrackActivity", "Nog geen circuitactiviteit."), Map.entry("totalLaps", "Totale rondes"),
            Map.entry("noCandlestickData", "Nog niet genoeg rondetijden voor candlesticks."), Map.entry("lapTimeDistribution", "Verdeling van rondetijden"),
            Map.entry("uploadProfileImage", "Profielafbeelding uploaden"), Map.entry("uploadProfileImageHint", "Maximaal 1 MB. PNG, JPG of WebP."),
            Map.entry("uploadBanner", "Banner uploaden"), Map.entry("uploadBannerHint", "Maximaal 2 MB. PNG, JPG of WebP."),
            Map.entry("editProfile", "Profiel bewerken"), Map.entry("driverName", "Coureurnaam"), Map.entry("shortBio", "Korte bio"),
            Map.entry("saveProfile", "Profiel opslaan"), Map.entry("profileSaved", "Profiel opgeslagen."), Map.entry("profileFiles", "Profielbestanden"),
            Map.entry("profileFilesHint", "Upload setups, JSON, replays, screenshots of logbestanden. Maximaal 2 MB, geen video's."),
            Map.entry("downloadName", "Downloadnaam"), Map.entry("showInCommunityDownloads", "Als download in de community tonen"),
            Map.entry("uploadRejected", "Upload geweigerd: {0}"), Map.entry("fileNotAllowed", "Bestand is niet toegestaan of te groot."),
            Map.entry("uploadFailed", "Upload mislukt: {0}"), Map.entry("fileUploadIncomplete", "Het bestand kon niet volledig worden geupload."),
            Map.entry("fileUploaded", "Bestand geupload."), Map.entry("imageNotAllowed", "Afbeelding is niet toegestaan of te groot."),
            Map.entry("imageUploadIncomplete", "De afbeelding kon niet volledig worden geupload."), Map.entry("mediaSaved", "{0} opgeslagen."),
            Map.entry("noUploadedFiles", "Nog geen bestanden geupload."), Map.entry("publishInCommunity", "Publiceren in community"),
            Map.entry("downloadPublic", "Download is zichtbaar in de community."), Map.entry("downloadPrivate", "Download is nu prive."),
            Map.entry("fileDeleted", "Bestand verwijderd."), Map.entry("fileDeleteFailed", "Bestand kon niet worden verwijderd: {0}"),
            Map.entry("steamAccount", "Steam-account"), Map.entry("steamId64", "SteamID64"), Map.entry("displayName", "Weergavenaam"),
            Map.entry("profileUrl", "Profiel-URL"), Map.entry("memberSince", "Lid sinds"), Map.entry("lastLogin", "Laatste login"),
            Map.entry("ownAliases", "Eigen aliassen"), Map.entry("noConfirmedAliases", "Nog geen bevestigde aliassen."),
            Map.entry("firstSeen", "Eerst gezien"), Map.entry("lastSeen", "Laatst gezien"),
            Map.entry("downloadNameRequired", "Voer een downloadnaam in."),
            Map.entry("descriptionRequired", "Voer een beschrijving in."),
            Map.entry("fileTooLarge", "Bestand is groter dan 2 MB."),
            Map.entry("videoUploadDenied", "Video's mogen niet worden geupload."),
            Map.entry("imageTooLarge", "Afbeelding is groter dan {0} MB."),
            Map.entry("onlyImagesAllowed", "Alleen PNG, JPG of WebP is toegestaan."),
            Map.entry("profileImage", "Profielafbeelding"),
            Map.entry("banner", "Banner"),
            Map.entry("autoUploadedProfileMedia", "Automatisch geuploade profielmedia.")
    );

    /**
     * Spanish texts, keyed like the German bundle.
     */
    private static final Map<String, String> HUB_ES = Map.ofEntries(
            Map.entry("bannerAlt", "Banner de perfil para {0}"),
            Map.entry("avatarAlt", "Imagen de perfil de {0}"),
            Map.entry("driverDna", "ADN del piloto"),
            Map.entry("kicker", "Hub de pilotos ACEvo"),
            Map.entry("steamId", "Steam ID {0}"),
            Map.entry("lead", "Tu hogar central para carreras, configuraciones, comunidad, archivos, logros y progreso."),
            Map.entry("pace", "ritmo"), Map.entry("fromBestLaps", "De tus mejores vueltas"), Map.entry("validLaps", "{0} vueltas válidas"),
            Map.entry("bestLap", "Mejor vuelta"), Map.entry("importedLaps", "{0} vueltas importadas"), Map.entry("collisionsAndPenalties", "Colisiones y sanciones"),
            Map.entry("currentDriverStatus", "Estado actual del piloto"), Map.entry("noActivities", "Aún no hay actividades. Las carreras importadas, los alias y las mejores vueltas aparecen aquí automáticamente."),
            Map.entry("personalGarage", "Garaje personal"), Map.entry("kmByCar", "KM por coche"), Map.entry("trackActivity", "Actividad en pista"),
            Map.entry("lapTimesByTrack", "Tiempos de vuelta por pista"), Map.entry("incidentsAndPenalties", "Incidencias y Sanciones"),
            Map.entry("bestLapTableTitle", "Diseños, coches y récords personales."), Map.entry("trackLayout", "Pista/diseño"),
            Map.entry("noBestLaps", "Aún no hay mejor vuelta por pista y coche."), Map.entry("noData", "No hay datos disponibles."),
            Map.entry("noKilometerData", "Aún no hay datos de kilómetros."), Map.entry("totalKm", "Kilómetros totales"), Map.entry("total", "totales"),
            Map.entry("noTrackActivity", "Aún no hay actividad en la pista."), Map.entry("totalLaps", "Vueltas totales"),
            Map.entry("noCandlestickData", "Aún no hay suficientes tiempos de vuelta para las velas."), Map.entry("lapTimeDistribution", "Distribución del tiempo de vuelta"),
            Map.entry("uploadProfileImage", "Subir imagen de perfil"), Map.entry("uploadProfileImageHint", "Máximo 1 MB. PNG, JPG o WebP."),
            Map.entry("uploadBanner", "Subir banner"), Map.entry("uploadBannerHint", "Máximo 2 MB. PNG, JPG o WebP."),
            Map.entry("editProfile", "Editar perfil"), Map.entry("driverName", "Nombre del piloto"), Map.entry("shortBio", "Breve biografía"),
            Map.entry("saveProfile", "Guardar perfil"), Map.entry("profileSaved", "Perfil guardado."), Map.entry("profileFiles", "Archivos de perfil"),
            Map.entry("profileFilesHint", "Cargue configuraciones, JSON, repeticiones, capturas de pantalla o archivos de registro. Máximo 2 MB, sin vídeos."),
            Map.entry("downloadName", "Descargar Nombre"), Map.entry("showInCommunityDownloads", "Mostrar como descarga en la comunidad"),
            Map.entry("uploadRejected", "Subida rechazada: {0}"), Map.entry("fileNotAllowed", "El archivo no está permitido o es demasiado grande."),
            Map.entry("uploadFailed", "Error de carga: {0}"), Map.entry("fileUploadIncomplete", "El archivo no se pudo cargar por completo."),
            Map.entry("fileUploaded", "Archivo subido."), Map.entry("imageNotAllowed", "La imagen no está permitida o es demasiado grande."),
            Map.entry("imageUploadIncomplete", "La imagen no se pudo cargar por completo."), Map.entry("mediaSaved", "{0} guardado."),
            Map.entry("noUploadedFiles", "Aún no se han subido archivos."), Map.entry("publishInCommunity", "Publicar en comunidad"),
            Map.entry("downloadPublic", "La descarga es visible en la comunidad."), Map.entry("downloadPrivate", "La descarga ahora es privada."),
            Map.entry("fileDeleted", "Archivo eliminado."), Map.entry("fileDeleteFailed", "No se pudo eliminar el archivo: {0}"),
            Map.entry("steamAccount", "Cuenta de Steam"), Map.entry("steamId64", "SteamID64"), Map.entry("displayName", "Nombre para mostrar"),
            Map.entry("profileUrl", "URL del perfil"), Map.entry("memberSince", "Miembro desde"), Map.entry("lastLogin", "Último inicio de sesión"),
            Map.entry("ownAliases", "Alias propios"), Map.entry("noConfirmedAliases", "Aún no hay alias confirmados."),
            Map.entry("firstSeen", "visto por primera vez"), Map.entry("lastSeen", "visto por última vez"),
            Map.entry("downloadNameRequired", "Introduzca un nombre de descarga."),
            Map.entry("descriptionRequired", "Por favor ingrese una descripción."),
            Map.entry("fileTooLarge", "El archivo tiene más de 2 MB."),
            Map.entry("videoUploadDenied", "Es posible que no se carguen vídeos."),
            Map.entry("imageTooLarge", "La imagen es más grande que {0} MB."),
            Map.entry("onlyImagesAllowed", "Sólo se permiten PNG, JPG o WebP."),
            Map.entry("profileImage", "Imagen de perfil"),
            Map.entry("banner", "pancarta"),
            Map.entry("autoUploadedProfileMedia", "Medios de perfil cargados automáticamente.")
    );

    /**
     * Null-safe trim used throughout, so null and whitespace-only values both become the empty
     * string.
     */
    private String value(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Returns the trimmed value, or the fallback when that is blank.
     */
    private String valueOrFallback(String value, String fallback) {
        String text = value(value);
        return text.isBlank() ? fallback : text;
    }

    /**
     * Form-encodes the trimmed value as UTF-8 for a query parameter; spaces become "+".
     */
    private String url(String value) {
        return URLEncoder.encode(value(value), StandardCharsets.UTF_8);
    }

    /**
     * Zero or negative shows "-". Otherwise one decimal place with the German decimal comma and no
     * grouping, so 1234.56 gives "1234,6".
     */
    private String formatNumber(double value) {
        if (value <= 0) {
            return "-";
        }
        return String.format(Locale.GERMANY, "%.1f", value);
    }

    /**
     * Zero or negative shows "-"; 87 gives "87/100".
     */
    private String rating(int value) {
        return value <= 0 ? "-" : value + "/100";
    }

    /**
     * Trims the name and splits it on whitespace runs. The first letter of the first two words is
     * taken and upper-cased, so "night racer" gives "NR" and "solo" gives "S". An empty or null
     * name splits into a single blank part and returns "AC".
     */
    private String initials(String value) {
        String[] parts = value(value).split("\\s+");
        if (parts.length == 0 || parts[0].isBlank()) {
            return "AC";
        }
        String first = parts[0].substring(0, 1);
        String second = parts.length > 1 && !parts[1].isBlank() ? parts[1].substring(0, 1) : "";
        return (first + second).toUpperCase(java.util.Locale.ROOT);
    }

}
