/*
 * Builds the community page as a server-side Vaadin view with two tabs that share one content
 * container: a driver profile directory and event voting. Every tab render clears that container
 * and rebuilds it from repository and service queries. The selected profile is shared between the
 * query-parameter handler, driver-card clicks and the profiles tab, so setting it and re-rendering
 * is how a profile opens. The events tab gathers form values into a proposal command for the
 * voting service. It then lists proposals, whose displayed state comes from stored status, vote
 * count and schedule, and re-renders after each create, vote or delete.
 */
package de.fenlatix.ace.views;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.Html;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.datepicker.DatePicker;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.textfield.IntegerField;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEnterObserver;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import de.fenlatix.ace.i18n.LocalizationService;
import de.fenlatix.ace.persistence.AceServerInstance;
import de.fenlatix.ace.persistence.CommunityEventProposal;
import de.fenlatix.ace.persistence.CommunityEventVote;
import de.fenlatix.ace.persistence.DriverProfile;
import de.fenlatix.ace.persistence.DriverProfileUpload;
import de.fenlatix.ace.persistence.repository.CommunityEventProposalRepository;
import de.fenlatix.ace.persistence.repository.CommunityEventVoteRepository;
import de.fenlatix.ace.persistence.repository.DriverLapRepository;
import de.fenlatix.ace.persistence.repository.DriverProfileRepository;
import de.fenlatix.ace.persistence.repository.DriverProfileUploadRepository;
import de.fenlatix.ace.security.CurrentDriverSessionService;
import de.fenlatix.ace.services.AceServerContentService;
import de.fenlatix.ace.services.CommunityEventVotingService;
import de.fenlatix.ace.services.DriverProfileQueryService;
import de.fenlatix.ace.services.SocialProfileUrlNormalizer;
import de.fenlatix.ace.views.components.EChartsComponent;
import de.fenlatix.ace.views.components.TrackAssets;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Served under the "community" route inside MainLayout. The constructor already renders the
 * profiles tab, and beforeEnter may then render it again once the "driver" query parameter has
 * been read.
 */
@Route(value = "community", layout = MainLayout.class)
@PageTitle("Community")
public class CommunityView extends Div implements BeforeEnterObserver {

    /**
     * Shared node factory for building the chart options tree and the JSON arrays inside it.
     */
    private static final JsonNodeFactory JSON = JsonNodeFactory.instance;
    /**
     * Formats proposal timestamps as day.month.year followed by 24-hour hours and minutes, for
     * example "05.03.2031 20:00". Used by the moderation, status, settings and meta texts.
     */
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm", Locale.GERMANY);
    /**
     * Item values of the event-start radio group. They are only compared against the selected
     * value in the form and never reach the voting service; a planned start is sent as a date-time
     * instead.
     */
    private static final String SCHEDULE_NOW = "now";
    private static final String SCHEDULE_PLANNED = "planned";

    private final DriverProfileQueryService profileQueryService;
    private final DriverProfileUploadRepository uploadRepository;
    private final DriverProfileRepository driverProfileRepository;
    private final DriverLapRepository driverLapRepository;
    private final CurrentDriverSessionService currentDriverSessionService;
    private final CommunityEventProposalRepository eventProposalRepository;
    private final CommunityEventVoteRepository eventVoteRepository;
    private final AceServerContentService contentService;
    private final CommunityEventVotingService votingService;
    private final LocalizationService i18n;

    /**
     * Single mount point for both tabs. renderProfilesTab and renderEventsTab each call removeAll
     * on it before adding their own sections, and toggle the events-specific CSS class.
     */
    private final Div tabContent = new Div();
    /**
     * Created once per view and re-parented into a new search card on every profiles-tab render.
     * Because of that, typed text and its listener survive tab switches and profile selection.
     */
    private final TextField search = new TextField();
    /**
     * Result container for the search field, also reused across renders. updateSuggestions empties
     * and refills it on each query change and on each profiles-tab render.
     */
    private final Div suggestions = new Div();
    /**
     * Profile shown in detail on the profiles tab, or null to show the overview. It is set by
     * beforeEnter and by driver-card clicks, and read only in renderProfilesTab.
     */
    private DriverProfile selectedProfile;

    /**
     * Receives its repositories and services by constructor injection and builds the fixed page
     * frame once. Only the content below the tabs is rebuilt later.
     */
    public CommunityView(
            DriverProfileQueryService profileQueryService,
            DriverProfileUploadRepository uploadRepository,
            DriverProfileRepository driverProfileRepository,
            DriverLapRepository driverLapRepository,
            CurrentDriverSessionService currentDriverSessionService,
            CommunityEventProposalRepository eventProposalRepository,
            CommunityEventVoteRepository eventVoteRepository,
            AceServerContentService contentService,
            CommunityEventVotingService votingService,
            LocalizationService i18n
    ) {
        this.profileQueryService = profileQueryService;
        this.uploadRepository = uploadRepository;
        this.driverProfileRepository = driverProfileRepository;
        this.driverLapRepository = driverLapRepository;
        this.currentDriverSessionService = currentDriverSessionService;
        this.eventProposalRepository = eventProposalRepository;
        this.eventVoteRepository = eventVoteRepository;
        this.contentService = contentService;
        this.votingService = votingService;
        this.i18n = i18n;
        addClassNames("driver-profile-root", "community-root");
        setSizeFull();
        configureSearch();
        tabContent.addClassName("community-tab-content");
        // The hero and tab bar are added once. Only tabContent changes afterwards, so the tab
        // buttons keep their "active" classes across re-renders.
        add(hero(), tabs(), tabContent);
        // Renders the directory state straight away, so the page has content even when beforeEnter
        // returns early because no driver parameter was given.
        renderProfilesTab();
    }

    /**
     * Resolves the optional "driver" query parameter to a visible profile and re-renders the
     * profiles tab with it. If the parameter occurs more than once, only its first value is used.
     */
    @Override
    public void beforeEnter(BeforeEnterEvent event) {
        String driver = event.getLocation()
                .getQueryParameters()
                .getParameters()
                .getOrDefault("driver", List.of())
                .stream()
                .findFirst()
                .orElse("");
        // A missing or blank parameter leaves selectedProfile untouched and skips the second
        // render.
        if (value(driver).isBlank()) {
            return;
        }

        // The parameter is tried first as a 64-bit Steam id, then as a slug, and finally as a
        // community search with a limit of one. Each fallback runs only when the previous lookup
        // came back empty; when every lookup fails, the result is null.
        selectedProfile = driverProfileRepository.findBySteamId64(driver)
                .or(() -> driverProfileRepository.findBySlug(driver))
                .orElseGet(() -> profileQueryService.searchCommunityProfiles(driver, 1).stream()
                        .findFirst()
                        .orElse(null));
        // A profile found by id or slug may still be hidden from the community. The visibility
        // check clears the selection in that case, and the page falls back to the overview.
        if (!profileQueryService.isVisibleCommunityProfile(selectedProfile)) {
            selectedProfile = null;
        }
        renderProfilesTab();
    }

    /**
     * Static page header: the localized kicker, title and lead text on one side and the sign-in
     * badge on the other. It is built once, so the badge reflects the session at the time the view
     * was constructed.
     */
    private Component hero() {
        Div hero = new Div();
        hero.addClassName("community-hero");

        Div copy = new Div();
        copy.addClassName("community-hero-copy");
        Span kicker = new Span(i18n.text("community.kicker"));
        kicker.addClassName("driver-hub-kicker");
        H2 title = new H2(i18n.text("community.title"));
        Paragraph text = new Paragraph(i18n.text("community.lead"));
        text.addClassName("driver-hub-lead");
        copy.add(kicker, title, text);

        hero.add(copy, currentDriverBadge());
        return hero;
    }

    /**
     * Shows the signed-in driver's display name when the session resolves to a stored profile.
     * Otherwise it shows a hint and a sign-in link.
     */
    private Component currentDriverBadge() {
        Div badge = new Div();
        badge.addClassName("community-login-badge");

        Optional<DriverProfile> current = currentDriverProfile();
        if (current.isPresent()) {
            badge.add(
                    new Span(i18n.text("community.steamSignedIn")),
                    new Span(current.get().getDisplayName())
            );
        } else {
            // The return parameter brings the driver back to this page after sign-in.
            // router-ignore makes the Vaadin router leave the link to the browser, so it triggers
            // a full request to the server endpoint instead of a client-side route change.
            Anchor login = new Anchor("/drivers/steam?return=/community", i18n.text("community.steamLogin"));
            login.addClassName("dashboard-server-open-button");
            login.getElement().setAttribute("router-ignore", true);
            badge.add(new Span(i18n.text("community.steamRequired")), login);
        }
        return badge;
    }

    /**
     * Two plain buttons act as tabs. Each click moves the "active" class to the clicked button and
     * rebuilds tabContent for that tab.
     */
    private Component tabs() {
        Div tabs = new Div();
        tabs.addClassName("community-main-tabs");
        Button profiles = new Button(i18n.text("community.tabProfiles"));
        Button events = new Button(i18n.text("community.tabEvents"));
        profiles.addClassNames("community-main-tab", "active");
        events.addClassName("community-main-tab");
        // Switching back to profiles keeps selectedProfile, so a previously opened profile
        // reappears rather than the overview.
        profiles.addClickListener(event -> {
            profiles.addClassName("active");
            events.removeClassName("active");
            renderProfilesTab();
        });
        // Each visit to the events tab re-renders it, which also re-runs the voting cleanup and
        // status sync that renderEventsTab and eventList perform.
        events.addClickListener(event -> {
            events.addClassName("active");
            profiles.removeClassName("active");
            renderEventsTab();
        });
        tabs.add(profiles, events);
        return tabs;
    }

    /**
     * Configures the shared search field once. Both the label and the search card heading use the
     * same localized driver-search text.
     */
    private void configureSearch() {
        search.setLabel(i18n.text("community.driverSearch"));
        search.setPlaceholder(i18n.text("community.driverSearchPlaceholder"));
        search.setClearButtonVisible(true);
        search.setWidthFull();
        // In LAZY mode the value change fires only after typing has paused for the 350 ms timeout
        // set next, so a burst of keystrokes leads to one profile query.
        search.setValueChangeMode(ValueChangeMode.LAZY);
        search.setValueChangeTimeout(350);

        suggestions.addClassName("community-suggestions");
        suggestions.addClassName("community-driver-card-grid");

        // The listener ignores the event's value and reads the field again through
        // updateSuggestions, which trims the text.
        search.addValueChangeListener(event -> updateSuggestions());
    }

    /**
     * Rebuilds the profiles tab. With no selection it shows the search card, the overview counters
     * and the activity section. With a selection, the profile sections come first and a compact
     * search card is appended below them.
     */
    private void renderProfilesTab() {
        tabContent.removeAll();
        // Removes the layout class that renderEventsTab adds, so the profiles tab is not styled as
        // the events tab after a tab switch.
        tabContent.removeClassName("community-events-tab-content");
        Div searchCard = card(i18n.text("community.driverSearch"));
        // Re-parents the persistent search field and suggestion container into this render's new
        // card; the previous card was discarded by removeAll.
        Div searchBox = new Div(search, suggestions);
        searchBox.addClassName("community-search-box");
        searchCard.add(empty(i18n.text("community.searchHint")), searchBox);
        // Refreshes the suggestions on every render, because the field may still hold text from
        // before, and the results must match that text.
        updateSuggestions();

        if (selectedProfile == null) {
            tabContent.add(searchCard, communityOverview());
            tabContent.add(communityActivitySection());
        } else {
            // renderProfile adds its sections to tabContent directly, before the search card is
            // added below, which places the card after the profile.
            renderProfile(selectedProfile);
            searchCard.addClassName("community-search-card-compact");
            tabContent.add(searchCard);
        }
    }

    /**
     * Fills the suggestion container from the trimmed search text and turns each profile into a
     * clickable driver card with its preview summary.
     */
    private void updateSuggestions() {
        suggestions.removeAll();
        String query = value(search.getValue());
        // Queries shorter than two characters show recent profiles instead of search hits. For
        // example, "a" lists up to 4 recent drivers, while "ab" runs a search capped at 8 results.
        if (query.length() < 2) {
            profileQueryService.findRecentCommunityProfiles(4).forEach(profile -> {
                DriverProfileQueryService.DriverHubSummary summary = profileQueryService.getCommunityPreviewSummary(profile);
                suggestions.add(driverCard(profile, summary, false));
            });
            return;
        }

        List<DriverProfile> rows = profileQueryService.searchCommunityProfiles(query, 8);
        // An empty search result shows a plain text line rather than leaving the container blank.
        if (rows.isEmpty()) {
            suggestions.add(new Span(i18n.text("community.noMatches")));
            return;
        }
        rows.forEach(profile -> suggestions.add(driverCard(profile, profileQueryService.getCommunityPreviewSummary(profile), false)));
    }

    /**
     * Builds the detail view for one profile from its hub summary: a banner and header card, a
     * body with profile info and the best-lap table, public downloads, and usage insight panels.
     * Each part is appended to tabContent in that order.
     */
    private void renderProfile(DriverProfile profile) {
        DriverProfileQueryService.DriverHubSummary summary = profileQueryService.getDriverHubSummary(profile);
        Div profileCard = new Div();
        profileCard.addClassName("community-profile-card");

        String bannerUrl = value(profile.getProfileBannerUrl());
        // The banner is optional. A blank URL leaves the card with just the header, while a set
        // URL becomes a clickable image that opens in a new tab.
        if (!bannerUrl.isBlank()) {
            Image banner = new Image(bannerUrl, i18n.text("community.bannerAlt", profile.getDisplayName()));
            banner.addClassName("community-profile-banner");
            // no-referrer keeps the browser from sending this page's address when it loads the
            // externally hosted banner image.
            banner.getElement().setAttribute("referrerpolicy", "no-referrer");
            profileCard.add(mediaLink(bannerUrl, banner, "community-profile-banner-link"));
        }

        Div header = new Div();
        header.addClassName("community-profile-header");
        Component avatar = avatar(profile);
        // The class goes onto the avatar itself, before any wrapping. If the avatar is wrapped
        // next, the anchor gets its own class and the inner avatar keeps this one.
        avatar.addClassName("community-profile-avatar");
        String avatarUrl = profileImageUrl(profile);
        // profileImageUrl applies the same custom-image-then-Steam-avatar fallback as avatar().
        // The link is therefore added exactly when an image is shown, and an initials fallback
        // stays unlinked.
        if (!avatarUrl.isBlank()) {
            avatar = mediaLink(avatarUrl, avatar, "community-profile-avatar-link");
        }
        header.add(avatar, profileCopy(profile, summary), profileStats(summary));
        profileCard.add(header);

        Div body = new Div();
        body.addClassName("community-profile-body");
        body.add(profileInfo(profile), bestLapTable(summary));

        Component downloads = downloads(profile);
        downloads.addClassName("community-profile-downloads");
        Component insights = profileInsights(summary);

        tabContent.add(profileCard, body, downloads, insights);
    }

    /**
     * Three headline counters for the directory page. Non-completed votings are counted by status,
     * while profiles and laps are total row counts from their repositories.
     */
    private Component communityOverview() {
        Div overview = new Div();
        overview.addClassName("community-overview-grid");
        // countByStatusNot("COMPLETED") counts every proposal whose status differs from COMPLETED,
        // including scheduled and running ones, not just those still open for votes.
        overview.add(
                overviewCard(i18n.text("community.activeVotings"), String.valueOf(eventProposalRepository.countByStatusNot("COMPLETED")), i18n.text("community.votingOpen")),
                overviewCard(i18n.text("community.driverSearch"), String.valueOf(driverProfileRepository.count()), i18n.text("community.profileDirectory")),
                overviewCard(i18n.text("community.bestLaps"), String.valueOf(driverLapRepository.count()), i18n.text("community.importedLaps"))
        );
        return overview;
    }

    /**
     * Label, large value and caption in one card; the value is passed in as an already formatted
     * string.
     */
    private Component overviewCard(String title, String value, String text) {
        Div card = new Div();
        card.addClassName("community-overview-card");
        Span titleSpan = new Span(title);
        titleSpan.addClassName("dashboard-info-label");
        Span valueSpan = new Span(value);
        valueSpan.addClassName("dashboard-info-value");
        Span textSpan = new Span(text);
        textSpan.addClassName("results-empty-text");
        card.add(titleSpan, valueSpan, textSpan);
        return card;
    }

    /**
     * Fetches one activity summary and splits it into the chart card and the latest-laps card, so
     * both show data from the same query.
     */
    private Component communityActivitySection() {
        DriverProfileQueryService.CommunityActivitySummary activity = profileQueryService.getCommunityActivitySummary();
        Div grid = new Div();
        grid.addClassName("community-activity-grid");

        Div chartCard = card(i18n.text("community.activity"));
        chartCard.addClassName("community-activity-chart-card");
        chartCard.add(communityActivityChart(activity.points()));

        Div latestCard = card(i18n.text("community.latestLaps"));
        latestCard.addClassName("community-latest-laps-card");
        latestCard.add(latestLapsList(activity.latestLaps()));

        grid.add(chartCard, latestCard);
        return grid;
    }

    /**
     * Turns the daily activity points into a line-chart options tree for the chart component. An
     * empty list yields a text message instead of an empty chart.
     */
    private Component communityActivityChart(List<DriverProfileQueryService.CommunityActivityPoint> points) {
        if (points.isEmpty()) {
            return empty(i18n.text("community.noChartData"));
        }

        ObjectNode options = JSON.objectNode();
        options.put("backgroundColor", "transparent");
        options.putObject("textStyle").put("color", "#d6e4f0").put("fontWeight", 700);
        options.putObject("tooltip").put("trigger", "axis");
        options.putObject("legend").put("type", "scroll").put("bottom", 0);
        // The generous bottom margin leaves room for the scrollable legend, which is pinned to the
        // bottom edge.
        options.putObject("grid").put("left", 54).put("right", 18).put("top", 18).put("bottom", 58);
        // The palette lists the same three colours, in the same order, as the drivers, laps and
        // crashes series below. The legend and tooltip markers therefore match the per-series line
        // colours.
        options.set("color", toTextArray(List.of("#5bbcff", "#42d392", "#ff3540")));
        // Dates become category labels in point order, and every series holds the same number of
        // values in the same order, so the n-th value of each line lines up with the n-th date.
        options.putObject("xAxis").put("type", "category").set("data", toTextArray(points.stream()
                .map(DriverProfileQueryService.CommunityActivityPoint::date)
                .toList()));
        options.putObject("yAxis").put("type", "value");
        ArrayNode series = JSON.arrayNode();
        // Each series maps one field of the same point list. Adding a metric means adding a series
        // here and a colour in the palette above.
        series.add(communityLineSeries(i18n.text("common.drivers"), points.stream().map(DriverProfileQueryService.CommunityActivityPoint::drivers).toList(), "#5bbcff"));
        series.add(communityLineSeries(i18n.text("common.laps"), points.stream().map(DriverProfileQueryService.CommunityActivityPoint::laps).toList(), "#42d392"));
        series.add(communityLineSeries(i18n.text("community.crashes"), points.stream().map(DriverProfileQueryService.CommunityActivityPoint::crashes).toList(), "#ff3540"));
        options.set("series", series);

        // The chart height is fixed at 340 px; the width follows the card's CSS.
        EChartsComponent chart = new EChartsComponent("340px");
        chart.addClassName("community-activity-chart");
        chart.setOptions(options);
        return chart;
    }

    /**
     * Builds one smoothed line series without point markers. The colour is set on both the line
     * style and the item style, so the legend and tooltip use it too.
     */
    private ObjectNode communityLineSeries(String name, List<Integer> values, String color) {
        ObjectNode series = JSON.objectNode();
        series.put("name", name);
        series.put("type", "line");
        series.put("smooth", true);
        series.put("showSymbol", false);
        series.set("lineStyle", JSON.objectNode().put("width", 3).put("color", color));
        series.set("itemStyle", JSON.objectNode().put("color", color));
        ArrayNode data = JSON.arrayNode();
        values.forEach(data::add);
        series.set("data", data);
        return series;
    }

    /**
     * One row per recent lap, with driver, track and lap time. Blank values show "-", and an empty
     * list gets the shared no-laps message.
     */
    private Component latestLapsList(List<DriverProfileQueryService.LatestCommunityLap> rows) {
        Div list = new Div();
        list.addClassName("community-latest-laps-list");
        if (rows.isEmpty()) {
            list.add(empty(i18n.text("driver.noLaps")));
            return list;
        }

        rows.forEach(row -> {
            Div item = new Div();
            item.addClassName("community-latest-lap-row");
            Span driver = new Span(valueOrFallback(row.driver(), "-"));
            driver.addClassName("community-latest-lap-driver");
            Span track = new Span(valueOrFallback(row.track(), "-"));
            track.addClassName("community-latest-lap-track");
            Span time = new Span(valueOrFallback(row.lapTime(), "-"));
            time.addClassName("community-latest-lap-time");
            item.add(driver, track, time);
            list.add(item);
        });
        return list;
    }

    /**
     * Copies strings into a JSON array node, keeping list order.
     */
    private ArrayNode toTextArray(List<String> values) {
        ArrayNode array = JSON.arrayNode();
        values.forEach(array::add);
        return array;
    }

    /**
     * Card with up to four recent profiles as driver cards. It follows the same steps as the
     * short-query branch of updateSuggestions, but uses its own grid and empty message.
     */
    private Component featuredDrivers() {
        Div card = card(i18n.text("community.driverDiscovery"));
        Div grid = new Div();
        grid.addClassName("community-driver-card-grid");
        List<DriverProfile> rows = profileQueryService.findRecentCommunityProfiles(4);
        if (rows.isEmpty()) {
            card.add(empty(i18n.text("community.noMatches")));
            return card;
        }

        rows.forEach(profile -> grid.add(driverCard(
                profile,
                profileQueryService.getCommunityPreviewSummary(profile),
                false
        )));
        card.add(grid);
        return card;
    }

    /**
     * Convenience overload that always builds the non-compact card.
     */
    private Component driverCard(DriverProfile profile, DriverProfileQueryService.DriverHubSummary summary) {
        return driverCard(profile, summary, false);
    }

    /**
     * Clickable summary card for one profile, showing identity, level, lap count, XP and favourite
     * car and track. A click opens the full profile through selectProfile.
     */
    private Component driverCard(DriverProfile profile, DriverProfileQueryService.DriverHubSummary summary, boolean compact) {
        Div card = new Div();
        // The listener captures this profile instance. Clicking a card opens the profile as it was
        // loaded when the suggestions were built.
        card.addClickListener(event -> selectProfile(profile));
        card.addClassName("community-driver-card");
        if (compact) {
            card.addClassName("community-driver-card-compact");
        }
        // role and tabindex let assistive technology announce the div as a button and let it take
        // keyboard focus.
        card.getElement().setAttribute("role", "button");
        card.getElement().setAttribute("tabindex", "0");

        Div identity = new Div();
        identity.addClassName("community-driver-card-identity");
        Div copy = new Div();
        copy.addClassName("community-driver-card-copy");
        Span name = new Span(profile.getDisplayName());
        name.addClassName("community-driver-card-name");
        // Profiles without a team show the localized free-driver label.
        Span meta = new Span(valueOrFallback(profile.getTeam(), i18n.text("community.freeDriver")));
        meta.addClassName("community-event-meta");
        copy.add(name, meta);
        identity.add(avatar(profile), copy);

        Div stats = new Div();
        stats.addClassName("community-driver-card-stats");
        stats.add(
                compactStat(i18n.text("common.level"), String.valueOf(summary.level())),
                compactStat(i18n.text("common.laps"), String.valueOf(summary.lapCount())),
                compactStat(i18n.text("common.xp"), String.valueOf(summary.xp()))
        );

        Div garage = new Div();
        garage.addClassName("community-driver-card-garage");
        garage.add(
                new Span(valueOrFallback(summary.favoriteCar(), i18n.text("community.carOpen"))),
                new Span(valueOrFallback(summary.favoriteTrack(), i18n.text("community.trackOpen")))
        );

        card.add(identity, stats, garage);
        return card;
    }

    /**
     * Stores the clicked profile, rebuilds the tab so the detail card exists, then scrolls the
     * browser to it.
     */
    private void selectProfile(DriverProfile profile) {
        selectedProfile = profile;
        renderProfilesTab();
        // The script waits for the next animation frame so that the newly rendered profile card is
        // laid out before scrolling. If no card is found, the script does nothing.
        getUI().ifPresent(ui -> ui.getPage().executeJs("""
                requestAnimationFrame(() => {
                    const target = document.querySelector('.community-profile-card');
                    if (target) {
                        target.scrollIntoView({ block: 'start', behavior: 'smooth' });
                    }
                });
                """));
    }

    private Component compactStat(String label, String value) {
        Div stat = new Div();
        stat.addClassName("community-compact-stat");
        stat.add(new Span(label), new Span(valueOrFallback(value, "-")));
        return stat;
    }

    /**
     * Uses the custom profile image first and the Steam avatar second. With neither, it shows a
     * span of initials such as "RD" for "race driver".
     */
    private Component avatar(DriverProfile profile) {
        String image = value(profile.getProfileImageUrl());
        if (image.isBlank()) {
            image = value(profile.getSteamAvatarUrl());
        }
        if (!image.isBlank()) {
            Image avatar = new Image(image, i18n.text("community.avatarAlt", profile.getDisplayName()));
            avatar.addClassName("community-avatar");
            // Avatars may be loaded from an external host; no-referrer keeps this page's address
            // out of those requests.
            avatar.getElement().setAttribute("referrerpolicy", "no-referrer");
            return avatar;
        }

        Span fallback = new Span(initials(profile.getDisplayName()));
        fallback.addClassNames("community-avatar", "driver-hub-avatar-fallback");
        return fallback;
    }

    /**
     * Header text block: display name, a "team | driver type" line, the bio or a no-bio text, and
     * the social icon row.
     */
    private Component profileCopy(DriverProfile profile, DriverProfileQueryService.DriverHubSummary summary) {
        Div copy = new Div();
        copy.addClassName("community-profile-copy");
        H2 name = new H2(profile.getDisplayName());
        // The second part comes from driverDnaLabel, which maps the summary's driver-DNA string to
        // a localized award title.
        Span meta = new Span(valueOrFallback(profile.getTeam(), i18n.text("community.freeDriver")) + " | " + driverDnaLabel(summary.driverDna()));
        meta.addClassName("driver-hub-steam");
        Paragraph bio = new Paragraph(valueOrFallback(profile.getProfileBio(), i18n.text("community.noBio")));
        bio.addClassName("driver-hub-lead");
        copy.add(name, meta, bio, socialLinks(profile));
        return copy;
    }

    /**
     * Four headline numbers. Total km is formatted by format, so 0 km shows "-", and safety is
     * shown out of 100, for example "87/100".
     */
    private Component profileStats(DriverProfileQueryService.DriverHubSummary summary) {
        Div stats = new Div();
        stats.addClassName("community-stat-grid");
        stats.add(
                stat(i18n.text("common.level"), String.valueOf(summary.level())),
                stat(i18n.text("common.km"), format(summary.totalKm())),
                stat(i18n.text("common.laps"), String.valueOf(summary.lapCount())),
                stat(i18n.text("common.safety"), summary.safetyRating() + "/100")
        );
        return stats;
    }

    /**
     * Fixed list of profile fields. info shows "-" for blank values, and the free-text hardware
     * field gets a wider paragraph block.
     */
    private Component profileInfo(DriverProfile profile) {
        Div card = card(i18n.text("community.profile"));
        card.add(
                info(i18n.text("community.favoriteCar"), profile.getFavoriteCar()),
                info(i18n.text("community.favoriteTrack"), profile.getFavoriteTrack()),
                info(i18n.text("community.team"), profile.getTeam()),
                info(i18n.text("community.sponsor"), profile.getSponsor()),
                info(i18n.text("common.nation"), profile.getNation()),
                info(i18n.text("community.rig"), profile.getRig()),
                info(i18n.text("community.wheelbase"), profile.getWheelbase()),
                info(i18n.text("community.wheel"), profile.getWheel()),
                info(i18n.text("community.pedals"), profile.getPedals()),
                info(i18n.text("community.displaySetup"), profile.getDisplaySetup()),
                hardwareInfo(profile.getHardware())
        );
        return card;
    }

    /**
     * Adds one icon link per usable social value. The row is hidden when none was added, so
     * profiles without links leave no empty strip.
     */
    private Component socialLinks(DriverProfile profile) {
        Div links = new Div();
        links.addClassName("community-social-list");
        addSocialLink(links, "Twitch", profile.getTwitchUrl(), "twitch");
        addSocialLink(links, "YouTube", profile.getYoutubeUrl(), "youtube");
        addSocialLink(links, "TikTok", profile.getTiktokUrl(), "tiktok");
        addSocialLink(links, "Instagram", profile.getInstagramUrl(), "instagram");
        addSocialLink(links, "X", profile.getXUrl(), "x");
        addSocialLink(links, "Facebook", profile.getFacebookUrl(), "facebook");
        // Discord passes the stored name rather than a URL. Turning it into a link is left to the
        // normalizer's "discord" handling.
        addSocialLink(links, "Discord", profile.getDiscordName(), "discord");
        addSocialLink(links, i18n.text("community.website"), profile.getWebsiteUrl(), "website");
        links.setVisible(links.getComponentCount() > 0);
        return links;
    }

    /**
     * Normalizes the stored value into a link and appends an icon-only anchor. A blank normalized
     * result means no link is added.
     */
    private void addSocialLink(Div links, String label, String url, String brand) {
        // The "website" key goes through the generic website normalizer. Every other brand key is
        // passed to the social normalizer, which receives the brand so it can build a URL for that
        // platform.
        String value = "website".equals(brand)
                ? SocialProfileUrlNormalizer.websiteUrl(url)
                : SocialProfileUrlNormalizer.socialUrl(url, brand);
        if (value.isBlank()) {
            return;
        }
        // The anchor's text is empty because it shows only an icon. title gives a hover tooltip
        // and aria-label supplies the accessible name.
        Anchor anchor = new Anchor(value, "");
        anchor.setTarget("_blank");
        // noopener stops the opened page from reaching this window through window.opener;
        // noreferrer also omits the Referer header.
        anchor.getElement().setAttribute("rel", "noopener noreferrer");
        anchor.getElement().setAttribute("title", label);
        anchor.getElement().setAttribute("aria-label", label);
        anchor.addClassName("community-social-link");
        anchor.add(brandIcon(brand));
        links.add(anchor);
    }

    /**
     * Picks a 16 by 16 SVG path for the brand key. Any key without its own case, including
     * "website", gets the default path.
     */
    private Component brandIcon(String brand) {
        String path = switch (brand) {
            case "twitch" -> "M3.857 0 1 2.857v10.286h3.429V16l2.857-2.857h2.286L15 8.714V0H3.857zm9.714 8-2.286 2.286H9l-2.857 2.857v-2.857H3.286V1.714h10.285V8zM9.714 4h1.715v3.429H9.714V4zm-3.143 0h1.715v3.429H6.571V4z";
            case "youtube" -> "M8.051 1.999h.089c.822.003 4.987.033 6.11.335a2.01 2.01 0 0 1 1.415 1.42c.18.67.303 1.72.334 3.15v2.19c-.031 1.43-.154 2.48-.334 3.15a2.01 2.01 0 0 1-1.415 1.42c-1.123.302-5.288.332-6.11.335h-.18c-.822-.003-4.987-.033-6.11-.335a2.01 2.01 0 0 1-1.415-1.42C.255 11.574.132 10.524.101 9.094v-2.19c.031-1.43.154-2.48.334-3.15a2.01 2.01 0 0 1 1.415-1.42c1.123-.302 5.288-.332 6.11-.335h.091zM6.4 5.209v5.582L11.2 8 6.4 5.209z";
            case "tiktok" -> "M9 0h2.4c.18 1.37.94 2.53 2.06 3.25.7.45 1.52.71 2.4.74v2.42a6.4 6.4 0 0 1-3.95-1.38v5.65A5.32 5.32 0 1 1 7.17 5.4v2.47a2.9 2.9 0 1 0 1.84 2.7L9 0z";
            case "instagram" -> "M8 0C5.829 0 5.556.01 4.703.048 3.85.088 3.269.222 2.76.42a3.9 3.9 0 0 0-1.417.923A3.9 3.9 0 0 0 .42 2.76C.222 3.268.087 3.85.048 4.7.01 5.555 0 5.827 0 8.001c0 2.172.01 2.444.048 3.297.04.852.174 1.433.372 1.942.205.526.478.972.923 1.417.444.445.89.719 1.416.923.51.198 1.09.333 1.942.372C5.555 15.99 5.827 16 8 16s2.445-.01 3.298-.048c.852-.04 1.433-.174 1.942-.372a3.9 3.9 0 0 0 1.417-.923 3.9 3.9 0 0 0 .923-1.416c.198-.51.333-1.09.372-1.942C15.99 10.445 16 10.173 16 8s-.01-2.445-.048-3.298c-.04-.852-.174-1.433-.372-1.942a3.9 3.9 0 0 0-.923-1.417A3.9 3.9 0 0 0 13.24.42c-.51-.198-1.09-.333-1.942-.372C10.445.01 10.173 0 8 0zm0 1.441c2.136 0 2.389.009 3.233.047.78.036 1.204.166 1.486.276.374.145.64.319.92.598.28.28.453.546.598.92.11.282.24.706.276 1.486.038.844.047 1.097.047 3.233s-.009 2.389-.047 3.233c-.036.78-.166 1.204-.276 1.486-.145.374-.318.64-.598.92-.28.28-.546.453-.92.598-.282.11-.706.24-1.486.276-.844.038-1.097.047-3.233.047s-2.389-.009-3.233-.047c-.78-.036-1.204-.166-1.486-.276a2.5 2.5 0 0 1-.92-.598 2.5 2.5 0 0 1-.598-.92c-.11-.282-.24-.706-.276-1.486C1.45 10.389 1.441 10.136 1.441 8s.009-2.389.047-3.233c.036-.78.166-1.204.276-1.486.145-.374.319-.64.598-.92.28-.28.546-.453.92-.598.282-.11.706-.24 1.486-.276C5.611 1.45 5.864 1.441 8 1.441zm0 2.45a4.109 4.109 0 1 0 0 8.218 4.109 4.109 0 0 0 0-8.218zm0 6.777A2.668 2.668 0 1 1 8 5.332a2.668 2.668 0 0 1 0 5.336zm4.27-6.94a.96.96 0 1 1-1.92 0 .96.96 0 0 1 1.92 0z";
            case "facebook" -> "M16 8.049C16 3.603 12.418 0 8 0S0 3.603 0 8.049c0 4.016 2.925 7.346 6.75 7.951v-5.625H4.719V8.049H6.75V6.275c0-2.017 1.194-3.132 3.022-3.132.875 0 1.79.157 1.79.157v1.98h-1.009c-.994 0-1.303.621-1.303 1.258v1.511h2.219l-.355 2.326H9.25V16C13.075 15.395 16 12.065 16 8.049z";
            case "x" -> "M12.6.75h2.454L9.692 6.883 16 15.25h-4.937l-3.867-5.07-4.425 5.07H.316l5.733-6.56L0 .75h5.063l3.495 4.633L12.6.75zm-.861 13.028h1.36L4.323 2.145H2.865l8.874 11.633z";
            case "discord" -> "M13.545 2.907A13.2 13.2 0 0 0 10.252 1.9a.05.05 0 0 0-.052.025c-.141.25-.297.577-.406.833a12.2 12.2 0 0 0-3.588 0 8.3 8.3 0 0 0-.412-.833.05.05 0 0 0-.052-.025c-1.14.197-2.247.535-3.293 1.007a.04.04 0 0 0-.021.018C.343 6.045-.226 9.09.054 12.098c.002.015.01.03.022.039a13.3 13.3 0 0 0 4.031 2.037.05.05 0 0 0 .056-.019c.31-.423.586-.87.818-1.34a.05.05 0 0 0-.028-.069 8.8 8.8 0 0 1-1.263-.602.05.05 0 0 1-.005-.083c.085-.064.17-.13.25-.196a.05.05 0 0 1 .052-.007c2.647 1.208 5.512 1.208 8.127 0a.05.05 0 0 1 .053.006c.08.067.164.133.25.197a.05.05 0 0 1-.004.083c-.4.234-.822.436-1.264.602a.05.05 0 0 0-.027.07c.237.469.51.916.817 1.339a.05.05 0 0 0 .056.019 13.2 13.2 0 0 0 4.031-2.037.05.05 0 0 0 .021-.037c.335-3.477-.56-6.497-2.48-9.176a.04.04 0 0 0-.02-.017zM5.348 10.3c-.797 0-1.453-.732-1.453-1.633s.643-1.633 1.453-1.633c.817 0 1.466.738 1.453 1.633 0 .901-.643 1.633-1.453 1.633zm5.316 0c-.797 0-1.453-.732-1.453-1.633s.643-1.633 1.453-1.633c.817 0 1.466.738 1.453 1.633 0 .901-.636 1.633-1.453 1.633z";
            default -> "M8 1.333a6.667 6.667 0 1 0 0 13.334A6.667 6.667 0 0 0 8 1.333zm4.6 4H10.7a10.5 10.5 0 0 0-.9-2.02 5.36 5.36 0 0 1 2.8 2.02zM8 2.69c.48.7.86 1.59 1.08 2.64H6.92C7.14 4.28 7.52 3.39 8 2.69zM2.84 9.333a5.3 5.3 0 0 1 0-2.666h2.15a11.8 11.8 0 0 0 0 2.666H2.84zm.56 1.334h1.9c.2.77.51 1.450.9 2.02a5.36 5.36 0 0 1-2.8-2.02zm1.9-5.334H3.4a5.36 5.36 0 0 1 2.8-2.02 10.5 10.5 0 0 0-.9 2.02zM8 13.31c-.48-.7-.86-1.59-1.08-2.64h2.16c-.22 1.05-.6 1.940-1.08 2.64zm1.37-3.977H6.63a10.1 10.1 0 0 1 0-2.666h2.74a10.1 10.1 0 0 1 0 2.666zm.43 3.354c.39-.57.7-1.25.9-2.02h1.9a5.36 5.36 0 0 1-2.8 2.02zm1.21-3.354a11.8 11.8 0 0 0 0-2.666h2.15a5.3 5.3 0 0 1 0 2.666h-2.15z";
        };
        // Html needs exactly one root element, which here is the svg. The markup is assembled only
        // from the constant paths above, never from profile data. currentColor lets the icon take
        // the link's text colour.
        return new Html("<svg class=\"community-social-icon\" viewBox=\"0 0 16 16\" aria-hidden=\"true\" focusable=\"false\" style=\"fill: currentColor;\"><path fill=\"currentColor\" d=\"" + path + "\"></path></svg>");
    }

    /**
     * Best-lap card with a grid and two filter boxes. Their options are the distinct non-blank
     * tracks and cars from the summary, sorted without regard to case.
     */
    private Component bestLapTable(DriverProfileQueryService.DriverHubSummary summary) {
        Div card = card(i18n.text("community.bestLaps"));
        card.addClassName("community-bestlap-card");

        ComboBox<String> trackFilter = new ComboBox<>(i18n.text("common.track"));
        ComboBox<String> carFilter = new ComboBox<>(i18n.text("common.car"));
        // Values are trimmed and blanks dropped before de-duplication, so "Monza" and "Monza "
        // become one option.
        trackFilter.setItems(summary.bestLaps().stream()
                .map(DriverProfileQueryService.BestLapRow::track)
                .map(this::value)
                .filter(text -> !text.isBlank())
                .distinct()
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList());
        carFilter.setItems(summary.bestLaps().stream()
                .map(DriverProfileQueryService.BestLapRow::car)
                .map(this::value)
                .filter(text -> !text.isBlank())
                .distinct()
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList());
        // Clear buttons let a filter be reset to null, which contains() treats as "no filter".
        List.of(trackFilter, carFilter).forEach(field -> {
            field.setClearButtonVisible(true);
            field.setWidthFull();
        });
        Div filters = new Div(trackFilter, carFilter);
        filters.addClassName("driver-hub-bestlap-filters");

        // The filters are built before this check, but with no laps only the empty message is
        // added and the filters are never attached.
        if (summary.bestLaps().isEmpty()) {
            card.add(empty(i18n.text("community.noBestLaps")));
            return card;
        }

        // Columns are declared by hand; the false flag stops the grid from creating columns
        // automatically from the row type's properties.
        Grid<DriverProfileQueryService.BestLapRow> grid = new Grid<>(DriverProfileQueryService.BestLapRow.class, false);
        grid.addClassName("driver-profile-grid");
        grid.addThemeName("wrap-cell-content");
        grid.addColumn(DriverProfileQueryService.BestLapRow::track)
                .setHeader(i18n.text("community.trackLayout")).setAutoWidth(true).setFlexGrow(2);
        grid.addColumn(DriverProfileQueryService.BestLapRow::car)
                .setHeader(i18n.text("common.car")).setAutoWidth(true).setFlexGrow(1);
        grid.addColumn(DriverProfileQueryService.BestLapRow::bestLap)
                .setHeader(i18n.text("dashboard.bestLap")).setWidth("118px").setFlexGrow(0);
        grid.setHeightFull();
        grid.setItems(summary.bestLaps());
        // Re-filters the full summary list on every change, so the two filters combine. Matching
        // is a case-insensitive substring test: a track filter of "spa" also keeps a track named
        // "Spa-Francorchamps".
        Runnable applyFilters = () -> grid.setItems(
                summary.bestLaps().stream()
                        .filter(row -> contains(row.track(), trackFilter.getValue()))
                        .filter(row -> contains(row.car(), carFilter.getValue()))
                        .toList()
        );
        // Both filters share one runnable, so changing either applies the current values of both.
        trackFilter.addValueChangeListener(event -> applyFilters.run());
        carFilter.addValueChangeListener(event -> applyFilters.run());
        card.add(filters, grid);
        return card;
    }

    /**
     * Lists a profile's public uploads, newest first as returned by the repository. Profile images
     * and banners are removed, and at most 20 rows are shown.
     */
    private Component downloads(DriverProfile profile) {
        Div card = card(i18n.text("community.downloads"));
        List<DriverProfileUpload> rows = uploadRepository.findByDriverProfileAndPublicVisibleTrueOrderByUploadedAtDesc(profile);
        // Filtering happens before the empty check, so a profile whose only public uploads are its
        // avatar and banner shows the no-downloads message.
        rows = rows.stream()
                .filter(upload -> !isProfileMediaUpload(upload, profile))
                .toList();
        if (rows.isEmpty()) {
            card.add(empty(i18n.text("community.noDownloads")));
            return card;
        }

        Div list = new Div();
        list.addClassName("community-download-list");
        rows.stream().limit(20).forEach(upload -> {
            Div row = new Div();
            row.addClassName("community-download-row");
            Div copy = new Div(
                    new Span(valueOrFallback(upload.getDisplayName(), upload.getOriginalFileName())),
                    new Span(valueOrFallback(upload.getDescription(), upload.getCategory()))
            );
            copy.addClassName("community-download-copy");
            // Downloads go through the server's download endpoint by upload id. The download
            // attribute asks the browser to save the file rather than open it.
            Anchor download = new Anchor("/community/download/" + upload.getId(), i18n.text("community.download"));
            download.getElement().setAttribute("download", true);
            download.addClassName("community-download-button");
            // The inline grid styles make the button span every grid column and stretch across the
            // row, below the preview, text and size cells.
            download.getStyle().set("grid-column", "1 / -1");
            download.getStyle().set("justify-self", "stretch");
            // Image uploads also get a preview loaded from the media endpoint for the same id. The
            // extra row class switches the row to its preview layout.
            if (isImageUpload(upload)) {
                row.addClassName("community-download-row-has-preview");
                Image preview = new Image(
                        "/community/media/" + upload.getId(),
                        valueOrFallback(upload.getDisplayName(), upload.getOriginalFileName())
                );
                preview.addClassName("community-download-preview");
                row.add(preview);
            }
            // Sizes use formatBytes, so 512 shows "512 B" and 1536 shows "1,5 KB".
            row.add(copy, new Span(formatBytes(upload.getSizeBytes())), download);
            list.add(row);
        });
        card.add(list);
        return card;
    }

    /**
     * Wraps a banner or avatar in a link that opens the full-size media in a new tab, with opener
     * and referrer suppressed.
     */
    private Anchor mediaLink(String url, Component media, String className) {
        Anchor link = new Anchor(url, "");
        link.setTarget("_blank");
        link.getElement().setAttribute("rel", "noopener noreferrer");
        link.addClassName(className);
        link.add(media);
        return link;
    }

    /**
     * Three usage panels from the hub summary: cars, tracks and incidents.
     */
    private Component profileInsights(DriverProfileQueryService.DriverHubSummary summary) {
        Div grid = new Div();
        grid.addClassName("community-profile-insights");
        grid.add(
                usagePanel(i18n.text("community.favoriteCars"), summary.carUsage()),
                usagePanel(i18n.text("community.favoriteTracks"), summary.trackUsage()),
                usagePanel(i18n.text("community.incidentMap"), summary.incidentUsage())
        );
        return grid;
    }

    /**
     * Horizontal bar list for one usage statistic. Only the first six rows are shown, in the order
     * supplied, each scaled against the largest value.
     */
    private Component usagePanel(String title, List<DriverProfileQueryService.UsageStat> rows) {
        Div card = card(title);
        card.addClassName("community-usage-card");
        if (rows.isEmpty()) {
            card.add(empty(i18n.text("community.noChartData")));
            return card;
        }

        // The maximum is taken over all rows, not just the six displayed, so every bar is measured
        // against the overall largest value.
        int max = rows.stream().mapToInt(DriverProfileQueryService.UsageStat::value).max().orElse(1);
        Div list = new Div();
        list.addClassName("community-usage-list");
        rows.stream().limit(6).forEach(row -> list.add(usageRow(row, max)));
        card.add(list);
        return card;
    }

    /**
     * One labelled bar. The fill width is handed to CSS as a percentage in the --value custom
     * property.
     */
    private Component usageRow(DriverProfileQueryService.UsageStat row, int max) {
        Div item = new Div();
        item.addClassName("community-usage-row");
        Span label = new Span(row.label());
        label.addClassName("community-usage-label");
        Span value = new Span(String.valueOf(row.value()));
        value.addClassName("community-usage-value");
        Div bar = new Div();
        bar.addClassName("community-usage-bar");
        Span fill = new Span();
        fill.addClassName("community-usage-fill");
        // Percentage relative to the maximum: value 3 with max 12 gives 25.0. A maximum of zero or
        // less yields 0 instead of dividing by zero, which in double arithmetic would give NaN or
        // Infinity.
        fill.getStyle().set("--value", String.valueOf(max <= 0 ? 0 : row.value() * 100.0 / max));
        bar.add(fill);
        item.add(label, value, bar);
        return item;
    }

    // Profile image and banner uploads are not listed as downloads.
    private boolean isProfileMediaUpload(DriverProfileUpload upload, DriverProfile profile) {
        // The category test catches uploads explicitly tagged as profile image or banner.
        String category = value(upload.getCategory());
        if ("PROFILE_IMAGE".equals(category) || "PROFILE_BANNER".equals(category)) {
            return true;
        }

        // The URL test catches uploads the profile currently uses as avatar or banner, whose
        // stored URLs point at this media path.
        String mediaUrl = "/community/media/" + upload.getId();
        if (mediaUrl.equals(value(profile.getProfileImageUrl())) || mediaUrl.equals(value(profile.getProfileBannerUrl()))) {
            return true;
        }

        // Last heuristic: both the lower-cased display name and the description must match, so an
        // ordinary upload named "banner" stays listed unless its description also carries the
        // marker word.
        String displayName = value(upload.getDisplayName()).toLowerCase(Locale.ROOT);
        String description = value(upload.getDescription()).toLowerCase(Locale.ROOT);
        return ("profilbild".equals(displayName) || "banner".equals(displayName))
                && description.contains("profilmedium");
    }

    /**
     * Decides whether a preview image is shown. A declared image content type is enough; otherwise
     * the file-name extension decides, for example "LAP.JPG" matches after lower-casing.
     */
    private boolean isImageUpload(DriverProfileUpload upload) {
        String contentType = value(upload.getContentType()).toLowerCase(Locale.ROOT);
        if (contentType.startsWith("image/")) {
            return true;
        }

        String fileName = value(upload.getOriginalFileName()).toLowerCase(Locale.ROOT);
        return fileName.endsWith(".png")
                || fileName.endsWith(".jpg")
                || fileName.endsWith(".jpeg")
                || fileName.endsWith(".webp")
                || fileName.endsWith(".gif");
    }

    /**
     * Case-insensitive substring test where a null or blank filter matches everything, and a null
     * value is treated as empty text.
     */
    private boolean contains(String value, String filter) {
        String needle = value(filter).toLowerCase(Locale.ROOT);
        return needle.isBlank() || value(value).toLowerCase(Locale.ROOT).contains(needle);
    }

    /**
     * Maps the fixed driver-DNA strings from the summary to localized award titles. Any other
     * value, including blank, gets the rookie title.
     */
    private String driverDnaLabel(String driverDna) {
        return switch (value(driverDna)) {
            case "Track Explorer" -> i18n.text("awards.trackExplorer.title");
            case "Konstanter Fahrer" -> i18n.text("awards.constantDriver.title");
            case "Fair Racer" -> i18n.text("awards.fairRacer.title");
            case "Qualifying Spezialist" -> i18n.text("awards.qualifyingSpecialist.title");
            default -> i18n.text("awards.rookieProfile.title");
        };
    }

    /**
     * Display state of a proposal, derived by votingUiState. The css value becomes the suffix of
     * state-specific class names, and the constant order matters because votingProgress compares
     * ordinals.
     */
    private enum VotingUiState {
        VOTING_OPEN("offen", "Voting offen"),
        VOTING_REACHED("reached", "Voting erreicht"),
        SCHEDULED("scheduled", "Event eingeplant"),
        DUE_WAITING("waiting", "Termin faellig - wartet auf Wechsel"),
        RUNNING("running", "Gestartet / laeuft"),
        COMPLETED("completed", "Setup ausgefuehrt");

        /**
         * Suffix for classes such as "community-event-proposal-running" and
         * "community-waiting-room-running".
         */
        private final String css;
        /**
         * Fixed, non-localized text used only by votingStatusHead for states other than
         * VOTING_OPEN.
         */
        private final String headline;

        VotingUiState(String css, String headline) {
            this.css = css;
            this.headline = headline;
        }

        private String css() {
            return css;
        }

        private String headline() {
            return headline;
        }
    }

    /**
     * Rebuilds the events tab. The service's expired-voting cleanup runs first, before the form
     * and the proposal lists read any data.
     */
    private void renderEventsTab() {
        tabContent.removeAll();
        // Adds the class that renderProfilesTab removes again, so events styling applies only
        // while this tab is shown.
        tabContent.addClassName("community-events-tab-content");
        votingService.cleanupExpiredOpenVotings();
        tabContent.add(eventIntro(), eventCreateCard(), eventList());
    }

    /**
     * Placeholder card with a coming-soon title and text.
     */
    private Component eventComingSoon() {
        Div card = card(i18n.text("community.events"));
        card.add(emptyState(i18n.text("community.eventsComingSoon"), i18n.text("community.eventsComingSoonText")));
        return card;
    }

    private Component eventIntro() {
        Div card = card(i18n.text("community.events"));
        card.add(empty(i18n.text("community.eventsIntro")));
        return card;
    }

    /**
     * Builds the proposal form, in five panels, and its save button. Drivers who are not signed
     * in, or servers with no voting targets, get a message instead of the form.
     */
    private Component eventCreateCard() {
        Div card = card(i18n.text("community.createVoting"));
        // The profile is read once here and captured by the save handler, so the creator is the
        // driver who was signed in when the form was rendered.
        Optional<DriverProfile> current = currentDriverProfile();
        if (current.isEmpty()) {
            card.add(empty(i18n.text("community.loginForVoting")));
            return card;
        }

        List<AceServerInstance> votingServers = votingService.votingServers();
        if (votingServers.isEmpty()) {
            card.add(empty(i18n.text("community.noVotingTargetServers")));
            return card;
        }

        ComboBox<AceServerInstance> server = new ComboBox<>(i18n.text("community.targetServer"));
        server.setItems(votingServers);
        // Servers without a name are labelled with their id, for example "Server 3".
        server.setItemLabelGenerator(item -> valueOrFallback(item.getName(), "Server " + item.getId()));
        server.setWidthFull();
        // Preselects the first server, so server.getValue() is set by default and applyLimits has
        // a server to work from.
        server.setValue(votingServers.get(0));
        // With a single target server there is nothing to choose, so the box is locked and a help
        // text explains why.
        if (votingServers.size() == 1) {
            server.setEnabled(false);
            server.setHelperText(i18n.text("community.singleTargetServerHelp"));
        }

        Paragraph serverHelp = new Paragraph(i18n.text("community.targetServerHelp"));
        serverHelp.addClassName("community-form-help");
        Div limitsPanel = new Div();
        limitsPanel.addClassName("community-voting-limits");
        Div serverPanel = formPanel(i18n.text("community.formTargetServer"), serverHelp, server, limitsPanel);
        serverPanel.addClassName("community-server-panel");

        TextField title = new TextField(i18n.text("community.eventTitle"));
        title.setWidthFull();
        TextArea description = new TextArea(i18n.text("serverProfile.description"));
        description.setWidthFull();
        // The description is capped at 1000 characters in the field itself.
        description.setMaxLength(1000);

        ComboBox<AceServerContentService.TrackEventDefinition> track = new ComboBox<>(i18n.text("community.trackLayout"));
        List<AceServerContentService.TrackEventDefinition> trackEvents = contentService.getTrackEvents();
        track.setItems(trackEvents);
        track.setItemLabelGenerator(AceServerContentService.TrackEventDefinition::label);
        track.setWidthFull();
        // Without track events the box is disabled; the save handler then sends empty track,
        // layout and event names.
        if (trackEvents.isEmpty()) {
            track.setPlaceholder(i18n.text("community.noServerEvents"));
            track.setEnabled(false);
        }

        ComboBox<String> weather = new ComboBox<>(i18n.text("common.weather"));
        weather.setItems(contentService.getWeatherTypes());
        // Weather and behaviour keys are shown through i18n.value, and the first entry of each
        // list is preselected, or null if the list is empty.
        weather.setItemLabelGenerator(i18n::value);
        weather.setValue(contentService.getWeatherTypes().stream().findFirst().orElse(null));
        weather.setWidthFull();
        ComboBox<String> weatherBehaviour = new ComboBox<>(i18n.text("community.weatherBehaviour"));
        weatherBehaviour.setItems(contentService.getWeatherBehaviours());
        weatherBehaviour.setItemLabelGenerator(i18n::value);
        weatherBehaviour.setValue(contentService.getWeatherBehaviours().stream().findFirst().orElse(null));
        weatherBehaviour.setWidthFull();
        ComboBox<Integer> maxPlayers = new ComboBox<>(i18n.text("community.players"));
        maxPlayers.setWidthFull();
        IntegerField qualifyMinutes = new IntegerField(i18n.text("community.qualifyMinutes"));
        IntegerField raceMinutes = new IntegerField(i18n.text("community.raceMinutes"));
        IntegerField raceLaps = new IntegerField(i18n.text("community.raceLaps"));
        ComboBox<Integer> sessionStartHour = hourComboBox(i18n.text("community.sessionStartHour"));
        ComboBox<Integer> sessionStartMinute = minuteComboBox(i18n.text("community.minute"));
        // Defaults for the in-game session start time: 16:00.
        sessionStartHour.setValue(16);
        sessionStartMinute.setValue(0);
        ComboBox<Integer> timeMultiplier = new ComboBox<>(i18n.text("community.timeMultiplier"));
        // The box stores indices 0 to 7, not factors. The label shows the factor from
        // timeMultiplierValue, so index 3 is shown as "x8", and the index is what gets saved.
        timeMultiplier.setItems(0, 1, 2, 3, 4, 5, 6, 7);
        timeMultiplier.setItemLabelGenerator(item -> "x" + timeMultiplierValue(item));
        timeMultiplier.setValue(0);
        timeMultiplier.setWidthFull();
        timeMultiplier.setHelperText(i18n.text("community.timeMultiplierHelp"));
        Checkbox raceByLaps = new Checkbox(i18n.text("community.raceByLaps"));
        // Common setup for the three duration fields. All start with minimum 0; applyLimits then
        // sets the maxima and defaults per server.
        List.of(qualifyMinutes, raceMinutes, raceLaps).forEach(field -> {
            field.setWidthFull();
            field.setStepButtonsVisible(true);
            field.setMin(0);
        });
        // These overrides come after the loop so they replace its minimum of 0; a race needs at
        // least one minute or one lap.
        raceMinutes.setMin(1);
        raceLaps.setMin(1);
        // Checking the box enables the laps field and disables the minutes field, and unchecking
        // reverses it. Both values are still sent, with raceByLaps telling which one applies.
        raceByLaps.addValueChangeListener(event -> {
            raceMinutes.setEnabled(!Boolean.TRUE.equals(event.getValue()));
            raceLaps.setEnabled(Boolean.TRUE.equals(event.getValue()));
        });
        raceByLaps.setValue(false);

        // Chooses between an explicit car list and a performance class. Only the controls of the
        // chosen mode are visible.
        ComboBox<String> carMode = new ComboBox<>(i18n.text("community.carClass"));
        carMode.setItems("CARS", "CLASS");
        carMode.setItemLabelGenerator(item -> "CLASS".equals(item) ? i18n.text("community.usePerformanceClass") : i18n.text("community.selectCars"));
        carMode.setValue("CARS");
        carMode.setWidthFull();
        carMode.setHelperText(i18n.text("community.carModeHelp"));
        List<AceServerContentService.CarDefinition> cars = contentService.getCars();
        // Source of truth for the explicit car list. The car selector grid writes to it, and the
        // save handler serializes it. Insertion order is kept but the save handler sorts the ids
        // anyway.
        Set<String> selectedCarIds = new LinkedHashSet<>();
        Div carsSelector = votingCarSelector(cars, selectedCarIds);
        ComboBox<String> carClass = new ComboBox<>(i18n.text("community.performanceClass"));
        carClass.setItems("S", "A", "B", "C", "D", "E");
        carClass.setItemLabelGenerator(item -> performanceClassLabel(item));
        carClass.setWidthFull();
        carClass.setHelperText(i18n.text("community.performanceClassHelp"));
        Div carClassHints = performanceClassHints();
        Div carClassPreview = new Div();
        carClassPreview.addClassName("community-car-class-preview");
        // Rebuilds the class preview from the full car list and the currently chosen class; it
        // runs on every class change.
        Runnable updateClassPreview = () -> updateClassPreview(carClassPreview, cars, carClass.getValue());
        // Shows the class box, class hints and class preview in class mode, and the car selector
        // otherwise.
        carMode.addValueChangeListener(event -> {
            boolean classMode = "CLASS".equals(event.getValue());
            carsSelector.setVisible(!classMode);
            carClass.setVisible(classMode);
            carClassHints.setVisible(classMode);
            carClassPreview.setVisible(classMode);
        });
        carClass.addValueChangeListener(event -> updateClassPreview.run());
        // Initial visibility matching the default "CARS" mode, set explicitly because
        // setValue("CARS") above ran before this listener existed.
        carClass.setVisible(false);
        carClassHints.setVisible(false);
        carClassPreview.setVisible(false);
        // Runs once with no class chosen, so the preview starts with the choose-a-class prompt.
        updateClassPreview.run();

        DatePicker scheduledDate = new DatePicker(i18n.text("community.scheduledDate"));
        scheduledDate.setWidthFull();
        ComboBox<Integer> scheduledHour = hourComboBox(i18n.text("community.hour"));
        ComboBox<Integer> scheduledMinute = minuteComboBox(i18n.text("community.minute"));
        // Defaults for a planned start: 20:00 on the chosen date.
        scheduledHour.setValue(20);
        scheduledMinute.setValue(0);
        Div scheduleTimeRow = new Div(scheduledHour, scheduledMinute);
        scheduleTimeRow.addClassName("community-time-combo-row");
        RadioButtonGroup<String> scheduleMode = new RadioButtonGroup<>(i18n.text("community.eventStart"));
        // "Now" and "planned" are the radio items; "now" is preselected, so the date and time
        // fields start hidden.
        scheduleMode.setItems(SCHEDULE_NOW, SCHEDULE_PLANNED);
        scheduleMode.setItemLabelGenerator(item -> SCHEDULE_PLANNED.equals(item)
                ? i18n.text("community.schedulePlanned")
                : i18n.text("community.scheduleNow"));
        scheduleMode.setValue(SCHEDULE_NOW);
        scheduleMode.addClassName("community-schedule-mode");
        Paragraph scheduleHelp = new Paragraph(i18n.text("community.scheduleHelp"));
        scheduleHelp.addClassName("community-form-help");
        Div schedulePanel = formPanel(i18n.text("community.formSchedule"), scheduleHelp, scheduleMode, scheduledDate, scheduleTimeRow);
        schedulePanel.addClassName("community-schedule-panel");
        // Dates before today, on the server's clock, cannot be picked. The time of day is not
        // checked against the current time here.
        scheduledDate.setMin(LocalDate.now());
        scheduledDate.setHelperText(i18n.text("community.scheduledDateHelp"));
        scheduledDate.setVisible(false);
        scheduleTimeRow.setVisible(false);
        // The date and time fields are shown only for a planned start. When hidden they keep their
        // values, but the save handler ignores them unless "planned" is selected.
        scheduleMode.addValueChangeListener(event -> {
            boolean planned = SCHEDULE_PLANNED.equals(event.getValue());
            scheduledDate.setVisible(planned);
            scheduleTimeRow.setVisible(planned);
        });

        // Field ranges and defaults follow the limits of the selected target server.
        Runnable applyLimits = () -> {
            // The server box can be cleared when it has more than one item, and a cleared value
            // leaves the previous limits and defaults in place.
            AceServerInstance selectedServer = server.getValue();
            if (selectedServer == null) {
                return;
            }
            CommunityEventVotingService.VotingLimits limits = votingService.limits(selectedServer);
            // Player counts are offered from 1 to the server maximum. The default is 8, or the
            // maximum if lower: a 6-player server offers 1 to 6 and preselects 6.
            maxPlayers.setItems(IntStream.rangeClosed(1, limits.maxPlayers()).boxed().toList());
            maxPlayers.setValue(Math.min(8, limits.maxPlayers()));
            qualifyMinutes.setMin(0);
            qualifyMinutes.setMax(limits.maxQualifyMinutes());
            // Duration defaults are 10 qualifying minutes, 20 race minutes and 10 race laps, each
            // capped at the server's maximum. Switching servers overwrites anything already
            // entered.
            qualifyMinutes.setValue(Math.min(10, limits.maxQualifyMinutes()));
            raceMinutes.setMax(limits.maxRaceMinutes());
            raceMinutes.setValue(Math.min(20, limits.maxRaceMinutes()));
            raceLaps.setMax(limits.maxRaceLaps());
            raceLaps.setValue(Math.min(10, limits.maxRaceLaps()));
            // The info panel is rebuilt on each server change, so it shows only the selected
            // server's voting rules.
            limitsPanel.removeAll();
            // Server time is taken from the JVM default zone and printed with its zone name. The
            // voting duration is given in minutes and printed by durationLabel, so 90 shows "1h
            // 30m".
            limitsPanel.add(
                    compactInfo(i18n.text("community.serverTime"), ZonedDateTime.now(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm z", Locale.GERMANY))),
                    compactInfo(i18n.text("community.votesRequired"), String.valueOf(limits.targetVotes())),
                    compactInfo(i18n.text("community.votingOpenDuration"), durationLabel(Duration.ofMinutes(limits.votingDurationMinutes()))),
                    compactInfo(i18n.text("community.openPerDriver"), String.valueOf(limits.maxActivePerUser())),
                    compactInfo(i18n.text("community.switchMode"), scheduleModeLabel(limits.restartMode()))
            );
        };
        // Registered before the initial run; later picks re-apply the limits.
        server.addValueChangeListener(event -> applyLimits.run());
        // Applies the preselected server's limits once, since setValue above ran before the
        // listener existed.
        applyLimits.run();

        Div basicsPanel = formPanel(
                i18n.text("community.formEventData"),
                null,
                title,
                description,
                track,
                weather,
                weatherBehaviour,
                maxPlayers
        );
        Div timingPanel = formPanel(
                i18n.text("community.formSessionRace"),
                null,
                qualifyMinutes,
                raceByLaps,
                raceMinutes,
                raceLaps,
                sessionStartHour,
                sessionStartMinute,
                timeMultiplier
        );
        Div carPanel = formPanel(
                i18n.text("community.formCars"),
                null,
                carMode,
                carsSelector,
                carClass,
                carClassHints,
                carClassPreview
        );
        // Panel order on the page: target server, event data, session and race, schedule, cars.
        Div form = new Div(serverPanel, basicsPanel, timingPanel, schedulePanel, carPanel);
        form.addClassName("community-event-form");

        // Collects the form values into one create command. Two cases are checked here, a blank
        // title and a planned start without a date; every other rule is left to the voting
        // service, whose exception message is shown as an error.
        Button save = new Button(i18n.text("community.createVoting"), event -> {
            if (value(title.getValue()).isBlank()) {
                notifyError(i18n.text("community.titleRequired"));
                return;
            }
            AceServerContentService.TrackEventDefinition selected = track.getValue();
            String carSelectionType = carMode.getValue();
            // Explicit mode sends the selected ids, sorted, as a JSON text array: selecting "b"
            // then "a" sends ["a","b"]. Class mode always sends "[]" and relies on the carClass
            // value.
            String selectedCarsJson = "CARS".equals(carSelectionType)
                    ? jsonArray(selectedCarIds.stream().sorted().toList())
                    : "[]";
            // A cleared hour or minute box falls back to the 16:00 default.
            LocalTime selectedSessionStart = LocalTime.of(
                    sessionStartHour.getValue() == null ? 16 : sessionStartHour.getValue(),
                    sessionStartMinute.getValue() == null ? 0 : sessionStartMinute.getValue()
            );
            boolean plannedSchedule = SCHEDULE_PLANNED.equals(scheduleMode.getValue());
            // A planned start without a date is rejected before anything is sent, and no proposal
            // is created.
            if (plannedSchedule && scheduledDate.getValue() == null) {
                notifyError(i18n.text("community.scheduledDateRequired"));
                return;
            }
            // A planned start becomes the chosen date at the chosen hour and minute, with cleared
            // boxes falling back to 20:00. "Start now" sends null.
            LocalDateTime selectedSchedule = plannedSchedule && scheduledDate.getValue() != null
                    ? LocalDateTime.of(
                            scheduledDate.getValue(),
                            LocalTime.of(
                                    scheduledHour.getValue() == null ? 20 : scheduledHour.getValue(),
                                    scheduledMinute.getValue() == null ? 0 : scheduledMinute.getValue()
                            )
                    )
                    : null;
            try {
                // The command's argument order must match CreateProposalCommand's record
                // components. Track, layout and event name come from one selected track event, or
                // are empty strings when none is chosen.
                votingService.createProposal(new CommunityEventVotingService.CreateProposalCommand(
                        current.get(),
                        server.getValue().getId(),
                        title.getValue(),
                        description.getValue(),
                        selected == null ? "" : selected.track(),
                        selected == null ? "" : selected.layout(),
                        selected == null ? "" : selected.eventName(),
                        weather.getValue(),
                        weatherBehaviour.getValue(),
                        maxPlayers.getValue(),
                        qualifyMinutes.getValue(),
                        raceByLaps.getValue(),
                        raceMinutes.getValue(),
                        raceLaps.getValue(),
                        carSelectionType,
                        selectedCarsJson,
                        carClass.getValue(),
                        selectedSessionStart.getHour(),
                        selectedSessionStart.getMinute(),
                        timeMultiplier.getValue(),
                        selectedSchedule
                ));
                notifySuccess(i18n.text("community.votingCreated"));
                // After a successful create, the whole tab is rebuilt. This gives a fresh empty
                // form and a list that includes the new proposal.
                renderEventsTab();
            } catch (RuntimeException ex) {
                notifyError(ex.getMessage());
            }
        });
        save.addThemeName("primary");

        card.add(form, save);
        return card;
    }

    /**
     * Active proposals plus the archive. Scheduled statuses are synced before the visible list is
     * read, so the states shown match the current time.
     */
    private Component eventList() {
        votingService.syncScheduledVotingStatuses();
        Div card = card(i18n.text("community.activeVotings"));
        List<CommunityEventProposal> proposals = votingService.visibleProposals();
        if (proposals.isEmpty()) {
            card.add(emptyState(i18n.text("community.noVotings"), i18n.text("community.noVotingsText")));
        } else {
            Div list = new Div();
            list.addClassName("community-event-list");
            // The signed-in profile is read once and shared by all cards for their vote and
            // own-proposal checks.
            Optional<DriverProfile> current = currentDriverProfile();
            proposals.forEach(proposal -> list.add(eventProposalCard(proposal, current)));
            card.add(list);
        }

        Component archive = eventArchive();
        Div wrapper = new Div(card, archive);
        wrapper.addClassName("community-event-sections");
        return wrapper;
    }

    /**
     * Second card with archived proposals, rendered with the same proposal card as active ones.
     * Buttons and countdowns therefore follow each proposal's derived state.
     */
    private Component eventArchive() {
        Div card = card(i18n.text("community.votingArchive"));
        card.addClassName("community-event-archive-card");
        List<CommunityEventProposal> proposals = votingService.archivedProposals();
        if (proposals.isEmpty()) {
            card.add(emptyState(i18n.text("community.noArchivedVotings"), i18n.text("community.noArchivedVotingsText")));
            return card;
        }

        Div list = new Div();
        list.addClassNames("community-event-list", "community-event-archive-list");
        Optional<DriverProfile> current = currentDriverProfile();
        proposals.forEach(proposal -> list.add(eventProposalCard(proposal, current)));
        card.add(list);
        return card;
    }

    /**
     * Filterable multi-select grid of cars. The grid shows a filtered subset, while selectedCarIds
     * holds the full selection, so selections hidden by a filter are kept.
     */
    private Div votingCarSelector(List<AceServerContentService.CarDefinition> cars, Set<String> selectedCarIds) {
        Div wrapper = new Div();
        wrapper.addClassName("community-car-selector");
        TextField search = new TextField(i18n.text("community.searchCars"));
        search.setWidthFull();
        search.setPlaceholder(i18n.text("community.searchCarsPlaceholder"));
        ComboBox<String> classFilter = new ComboBox<>(i18n.text("community.performanceClassShort"));
        // The empty string is a real item, labelled "all", meaning no class filter. It is
        // preselected below.
        classFilter.setItems("", "S", "A", "B", "C", "D", "E");
        classFilter.setItemLabelGenerator(item -> value(item).isBlank() ? i18n.text("common.all") : item);
        classFilter.setValue("");
        classFilter.setWidthFull();
        Checkbox selectedOnly = new Checkbox(i18n.text("community.selectedOnly"));
        Grid<AceServerContentService.CarDefinition> grid = new Grid<>(AceServerContentService.CarDefinition.class, false);
        grid.setSelectionMode(Grid.SelectionMode.MULTI);
        grid.setWidthFull();
        grid.setHeight("360px");
        // The image column shows the car's image path as text, or a no-image text when the path is
        // blank.
        grid.addComponentColumn(car -> buildCarImage(car))
                .setHeader(i18n.text("community.image")).setAutoWidth(true).setFlexGrow(0);
        grid.addColumn(AceServerContentService.CarDefinition::displayName)
                .setHeader(i18n.text("common.car")).setAutoWidth(true).setFlexGrow(2);
        // The PI column shows a rounded value, while the class is computed from the exact value:
        // 13.6 shows as 14 but is class B, since B covers 12 up to below 14.
        grid.addColumn(car -> Math.round(car.performanceIndicator()))
                .setHeader(i18n.text("community.performanceIndexShort")).setAutoWidth(true).setFlexGrow(0);
        grid.addColumn(car -> performanceClass(car))
                .setHeader(i18n.text("community.performanceClassShort")).setAutoWidth(true).setFlexGrow(0);
        grid.addColumn(AceServerContentService.CarDefinition::id).setHeader("ID").setAutoWidth(true).setFlexGrow(1);

        Span selectedInfo = new Span();
        selectedInfo.addClassName("community-car-selected-info");
        // Set while refresh rewrites the grid selection, so the selection listener ignores those events.
        boolean[] syncing = {false};
        // Re-applies the three filters, then rebuilds the grid's checked rows from selectedCarIds,
        // so the checkboxes reflect the stored set rather than the previous grid state.
        Runnable refresh = () -> {
            String query = value(search.getValue()).toLowerCase(Locale.ROOT);
            String selectedClass = value(classFilter.getValue());
            // Text search matches the name, id or class letter as a substring, ignoring case.
            // Typing "s" therefore also lists every class-S car whose name or id lacks an "s".
            List<AceServerContentService.CarDefinition> filtered = cars.stream()
                    .filter(car -> query.isBlank()
                            || value(car.displayName()).toLowerCase(Locale.ROOT).contains(query)
                            || value(car.id()).toLowerCase(Locale.ROOT).contains(query)
                            || performanceClass(car).toLowerCase(Locale.ROOT).contains(query))
                    .filter(car -> selectedClass.isBlank() || selectedClass.equals(performanceClass(car)))
                    .filter(car -> !Boolean.TRUE.equals(selectedOnly.getValue()) || selectedCarIds.contains(car.id()))
                    .toList();
            // The guard spans setItems, deselectAll and every select call, since each of them may
            // fire selection events.
            syncing[0] = true;
            grid.setItems(filtered);
            // Clearing first ensures that only cars in the set are checked after a refresh,
            // including after the clear button empties the set.
            grid.deselectAll();
            filtered.stream()
                    .filter(car -> selectedCarIds.contains(car.id()))
                    .forEach(grid::select);
            syncing[0] = false;
            // The count text shows the selected total against all cars, not just the filtered
            // ones.
            selectedInfo.setText(selectedCarIds.isEmpty()
                    ? i18n.text("community.noCarsSelected")
                    : i18n.text("community.carsSelectedCount", selectedCarIds.size(), cars.size()));
        };
        // Merges user checkbox changes back into the set; programmatic changes during refresh are
        // skipped.
        grid.addSelectionListener(event -> {
            if (syncing[0]) {
                return;
            }
            // Only the cars currently shown in the grid take their state from the grid selection.
            List<AceServerContentService.CarDefinition> visible = event.getAllSelectedItems().stream().toList();
            // The visible ids come from the grid's current items. Removing them all and then
            // re-adding the checked ones updates only the shown cars: with {a, b} selected and
            // only a shown, unchecking a leaves {b}.
            Set<String> visibleIds = new HashSet<>();
            grid.getGenericDataView().getItems().forEach(car -> visibleIds.add(car.id()));
            visibleIds.forEach(selectedCarIds::remove);
            visible.stream().map(AceServerContentService.CarDefinition::id).forEach(selectedCarIds::add);
            selectedInfo.setText(selectedCarIds.isEmpty()
                    ? i18n.text("community.noCarsSelected")
                    : i18n.text("community.carsSelectedCount", selectedCarIds.size(), cars.size()));
        });
        // LAZY mode waits for a pause in typing before running refresh, instead of filtering on
        // every keystroke.
        search.setValueChangeMode(ValueChangeMode.LAZY);
        search.addValueChangeListener(event -> refresh.run());
        classFilter.addValueChangeListener(event -> refresh.run());
        selectedOnly.addValueChangeListener(event -> refresh.run());
        // Adds every car the current filters show, whether checked or not, and then refreshes to
        // check them in the grid.
        Button selectVisible = new Button(i18n.text("community.selectFiltered"), event -> {
            grid.getGenericDataView().getItems()
                    .map(AceServerContentService.CarDefinition::id)
                    .forEach(selectedCarIds::add);
            refresh.run();
        });
        // Adds every car from the full list that isRaceCarWithoutFormula accepts, regardless of
        // the active filters.
        Button raceNoF1 = new Button(i18n.text("community.raceCarsNoF1"), event -> {
            cars.stream()
                    .filter(this::isRaceCarWithoutFormula)
                    .map(AceServerContentService.CarDefinition::id)
                    .forEach(selectedCarIds::add);
            refresh.run();
        });
        // Empties the whole selection, including cars hidden by filters.
        Button clear = new Button(i18n.text("common.clear"), event -> {
            selectedCarIds.clear();
            refresh.run();
        });
        Div filters = new Div(search, classFilter, selectedOnly);
        filters.addClassName("community-car-filters");
        Div actions = new Div(selectVisible, raceNoF1, clear);
        actions.addClassName("community-car-actions");
        wrapper.add(selectedInfo, filters, actions, grid);
        // Initial fill of the grid and count text with the full car list.
        refresh.run();
        return wrapper;
    }

    /**
     * One proposal card: a hero banner with vote controls, the settings and status blocks, and an
     * action column. It derives the UI state once and passes it down.
     */
    private Component eventProposalCard(CommunityEventProposal proposal, Optional<DriverProfile> current) {
        Div row = new Div();
        row.addClassName("community-event-proposal");
        VotingUiState state = votingUiState(proposal);
        boolean open = state == VotingUiState.VOTING_OPEN;
        // Without a signed-in driver, both flags are false, and the service is not asked about
        // votes.
        boolean voted = current.isPresent() && votingService.hasVoted(proposal, current.get());
        boolean ownProposal = current.isPresent() && isOwnProposal(proposal, current.get());
        row.addClassName("community-event-proposal-" + state.css());
        if (voted) {
            row.addClassName("community-event-proposal-voted");
        }
        long votes = votingService.countVotes(proposal);
        Component hero = eventProposalHero(proposal, current, state, open, voted, votes);

        Div copy = new Div();
        copy.addClassName("community-event-copy");
        Paragraph description = new Paragraph(valueOrFallback(proposal.getDescription(), i18n.text("community.noDescription")));
        description.addClassName("community-event-text");
        copy.add(description, eventSettingsGrid(proposal), eventVehicleList(proposal), waitingRoomStatus(proposal, state), eventVotingSummary(proposal, state));

        Div actions = new Div();
        actions.addClassName("community-event-actions");
        // Shows the current vote count against the target, for example "3 / 5".
        actions.add(stat(i18n.text("community.yesVotes"), votes + " / " + proposal.getTargetVotes()));
        // The voting countdown appears only while votes are still being collected and an expiry is
        // set.
        if (proposal.getExpiresAt() != null && open) {
            actions.add(countdownStat(i18n.text("community.votingEnds"), proposal.getExpiresAt(), i18n.text("community.votingEnded")));
        }
        // The schedule countdown stays visible in every state except completed, including while
        // waiting or running.
        if (proposal.getScheduledAt() != null && state != VotingUiState.COMPLETED) {
            actions.add(countdownStat(i18n.text("community.schedule"), proposal.getScheduledAt(), i18n.text("community.scheduleDue")));
        }
        // Only the creator may delete, and only while voting is open. The dialog asks for
        // confirmation before the service is called.
        if (ownProposal && open) {
            Button delete = new Button(i18n.text("community.deleteVoting"), VaadinIcon.TRASH.create(), event ->
                    confirmDeleteVoting(proposal, current.get()));
            delete.addThemeName("error");
            delete.addClassName("community-event-delete-button");
            actions.add(delete);
        }
        row.add(hero, copy, actions);
        return row;
    }

    /**
     * Banner with the track image behind a dark gradient: vote badge, server, title and meta line
     * on the left, and the status badge plus vote button or sign-in link on the right.
     */
    private Component eventProposalHero(
            CommunityEventProposal proposal,
            Optional<DriverProfile> current,
            VotingUiState state,
            boolean open,
            boolean voted,
            long votes
    ) {
        Div banner = new Div();
        banner.addClassName("community-event-hero-banner");
        // The fixed track name is used only to pick a background image when the proposal has no
        // track.
        String track = valueOrFallback(proposal.getTrack(), "Nuerburgring");
        // The gradient is layered over the image in one background-image value, darkening the left
        // side where the text sits.
        banner.getStyle().set("background-image", "linear-gradient(90deg, rgba(4, 10, 18, 0.96) 0%, rgba(4, 10, 18, 0.74) 42%, rgba(4, 10, 18, 0.22) 78%), url('" + TrackAssets.imageUrl(track) + "')");

        Div titleGroup = new Div();
        titleGroup.addClassName("community-event-hero-title-group");
        Span voteBadge = new Span(votes + "/" + proposal.getTargetVotes());
        voteBadge.addClassName("community-event-hero-vote-badge");
        Div titleText = new Div();
        titleText.addClassName("community-event-hero-title-text");
        Span server = new Span(valueOrFallback(proposal.getTargetServerName(), i18n.text("community.communityVoting")));
        server.addClassName("dashboard-track-server-name");
        // The title falls back to the track name, then to a generic event label.
        Span title = new Span(valueOrFallback(proposal.getTitle(), valueOrFallback(proposal.getTrack(), i18n.text("common.event"))));
        title.addClassName("community-event-hero-title");
        Div meta = new Div();
        meta.addClassName("dashboard-track-banner-meta");
        List.of(trackText(proposal), eventCarText(proposal), raceText(proposal)).forEach(item -> {
            Span span = new Span(item);
            span.addClassName("dashboard-track-banner-meta-item");
            meta.add(span);
        });
        titleText.add(server, title, meta);
        titleGroup.add(voteBadge, titleText);

        Div heroActions = new Div();
        heroActions.addClassName("community-event-hero-actions");
        Span status = new Span(heroStatusText(proposal, state));
        status.addClassNames("dashboard-status-badge", "community-event-hero-status", "community-event-hero-status-" + state.css());
        heroActions.add(status);
        if (current.isPresent()) {
            // The same button casts or retracts a vote depending on whether this driver has
            // already voted; it is disabled outside the open state.
            Button vote = new Button(voted ? i18n.text("community.retractVote") : i18n.text("community.voteYes"),
                    event -> voteFor(proposal, current.get()));
            vote.setEnabled(open);
            vote.addClassName("dashboard-server-open-button");
            heroActions.add(vote);
        } else {
            // Visitors who are not signed in get the sign-in link in place of a vote button, with
            // the same return target as the page badge.
            Anchor login = new Anchor("/drivers/steam?return=/community", i18n.text("community.steamLogin"));
            login.addClassName("dashboard-server-open-button");
            login.getElement().setAttribute("router-ignore", true);
            heroActions.add(login);
        }

        banner.add(titleGroup, heroActions);
        return banner;
    }

    /**
     * Footer pairing the voter list with the moderation text.
     */
    private Component eventVotingSummary(CommunityEventProposal proposal, VotingUiState state) {
        Div footer = new Div();
        footer.addClassName("community-event-summary-footer");
        footer.add(voterSummary(proposal), moderationSummary(proposal, state));
        return footer;
    }

    /**
     * Lists voters in order of vote time, oldest first. A vote without a loaded profile is shown
     * with the generic driver label.
     */
    private Component voterSummary(CommunityEventProposal proposal) {
        Div block = new Div();
        block.addClassName("dashboard-server-summary-block");
        Span title = new Span(i18n.text("community.voters"));
        title.addClassName("dashboard-server-summary-title");

        List<CommunityEventVote> votes = eventVoteRepository.findByProposalOrderByCreatedAtAsc(proposal);
        if (votes.isEmpty()) {
            Span empty = new Span(i18n.text("community.noVotesYet"));
            empty.addClassName("dashboard-server-summary-empty");
            block.add(title, empty);
            return block;
        }

        Div list = new Div();
        list.addClassName("community-event-voter-list");
        votes.forEach(vote -> {
            DriverProfile driver = vote.getDriverProfile();
            Span row = new Span(valueOrFallback(driver == null ? "" : driver.getDisplayName(), i18n.text("common.driver")));
            row.addClassName("community-event-voter-chip");
            list.add(row);
        });
        block.add(title, list);
        return block;
    }

    /**
     * Wraps moderationText under a moderation heading.
     */
    private Component moderationSummary(CommunityEventProposal proposal, VotingUiState state) {
        Div block = new Div();
        block.addClassName("dashboard-server-summary-block");
        Span title = new Span(i18n.text("dashboard.moderation"));
        title.addClassName("dashboard-server-summary-title");
        Span text = new Span(moderationText(proposal, state));
        text.addClassName("dashboard-server-moderation-text");
        block.add(title, text);
        return block;
    }

    /**
     * Moderation note per state. When there is no schedule, reached and scheduled proposals
     * describe how the target server's restart mode will apply the setup.
     */
    private String moderationText(CommunityEventProposal proposal, VotingUiState state) {
        return switch (state) {
            case COMPLETED -> i18n.text("community.moderationCompleted");
            case RUNNING -> i18n.text("community.moderationRunning");
            case VOTING_REACHED -> proposal.getScheduledAt() != null
                    ? i18n.text("community.moderationVotingCompletedStart", proposal.getScheduledAt().format(DATE_TIME))
                    : restartModeWaitingText(votingService.restartMode(proposal));
            case SCHEDULED -> proposal.getScheduledAt() == null
                    ? restartModeWaitingText(votingService.restartMode(proposal))
                    : i18n.text("community.moderationWaitingScheduledStart", proposal.getScheduledAt().format(DATE_TIME));
            case DUE_WAITING -> restartModeWaitingText(votingService.restartMode(proposal));
            case VOTING_OPEN -> proposal.getExpiresAt() == null
                    ? i18n.text("community.moderationVotingOpen")
                    : i18n.text("community.moderationVotingOpenUntil", proposal.getExpiresAt().format(DATE_TIME));
        };
    }

    /**
     * Track plus layout, separated by " / ". A blank layout or the "-" placeholder is omitted, so
     * "Monza" with layout "-" shows just "Monza".
     */
    private String trackText(CommunityEventProposal proposal) {
        String track = valueOrFallback(proposal.getTrack(), i18n.text("community.trackOpen"));
        String layout = value(proposal.getLayout());
        return layout.isBlank() || "-".equals(layout) ? track : track + " / " + layout;
    }

    /**
     * Short status badge text. A reached voting without a schedule reads as waiting for the server
     * switch.
     */
    private String heroStatusText(CommunityEventProposal proposal, VotingUiState state) {
        return switch (state) {
            case VOTING_OPEN -> i18n.text("community.votingOpen");
            case VOTING_REACHED -> proposal.getScheduledAt() != null
                    ? i18n.text("community.votingCompleted")
                    : i18n.text("community.waitingForSwitch");
            case SCHEDULED -> i18n.text("community.waitingForStart");
            case DUE_WAITING -> i18n.text("community.scheduleDue");
            case RUNNING -> i18n.text("community.running");
            case COMPLETED -> i18n.text("community.completed");
        };
    }

    /**
     * Vote headline. Closed states show the enum's fixed headline; open ones depend on whether the
     * viewer voted or is signed in, and the viewer's own proposals get a suffix.
     */
    private Component votingStatusHead(CommunityEventProposal proposal, Optional<DriverProfile> current, boolean voted, boolean ownProposal) {
        VotingUiState state = votingUiState(proposal);
        boolean open = state == VotingUiState.VOTING_OPEN;
        Span head = new Span();
        head.addClassName("community-event-vote-head");
        if (!open) {
            head.addClassName("community-event-vote-head-closed");
            head.setText(state.headline());
            return head;
        }
        if (voted) {
            head.addClassName("community-event-vote-head-voted");
            head.setText(i18n.text("community.voteHeadVoted"));
        } else if (current.isPresent()) {
            head.addClassName("community-event-vote-head-open");
            head.setText(i18n.text("community.voteHeadOpen"));
        } else {
            head.addClassName("community-event-vote-head-login");
            head.setText(i18n.text("community.voteHeadLogin"));
        }
        if (ownProposal) {
            head.setText(head.getText() + " | " + i18n.text("community.ownVoting"));
        }
        return head;
    }

    /**
     * Inline status box with a title and detail per state. For reached and scheduled proposals, a
     * start time still in the future is shown; once it has passed, the text turns to the
     * waiting-for-switch wording.
     */
    private Component waitingRoomStatus(CommunityEventProposal proposal, VotingUiState state) {
        String title = switch (state) {
            case VOTING_OPEN -> i18n.text("community.votingOpen");
            case VOTING_REACHED -> proposal.getScheduledAt() != null && proposal.getScheduledAt().isAfter(LocalDateTime.now())
                    ? i18n.text("community.waitingForStart")
                    : i18n.text("community.votingCompleted");
            case SCHEDULED -> proposal.getScheduledAt() != null && proposal.getScheduledAt().isAfter(LocalDateTime.now())
                    ? i18n.text("community.waitingForStart")
                    : i18n.text("community.waitingForSetupSwitch");
            case DUE_WAITING -> i18n.text("community.waitingForSetupSwitch");
            case RUNNING -> i18n.text("community.startedRunning");
            case COMPLETED -> i18n.text("community.finishedCompleted");
        };
        String detail = switch (state) {
            case VOTING_OPEN -> proposal.getExpiresAt() == null
                    ? i18n.text("community.statusVotingOpen")
                    : i18n.text("community.statusVotingOpenUntil", proposal.getExpiresAt().format(DATE_TIME));
            // When the votes are reached without a future start, the restart-mode text is embedded
            // inside the votes-reached detail.
            case VOTING_REACHED -> proposal.getScheduledAt() != null && proposal.getScheduledAt().isAfter(LocalDateTime.now())
                    ? i18n.text("community.statusVotingCompletedStart", proposal.getScheduledAt().format(DATE_TIME))
                    : i18n.text("community.statusVotesReached", restartModeWaitingText(votingService.restartMode(proposal)));
            case SCHEDULED -> proposal.getScheduledAt() != null && proposal.getScheduledAt().isAfter(LocalDateTime.now())
                    ? i18n.text("community.statusStartScheduled", proposal.getScheduledAt().format(DATE_TIME))
                    : restartModeWaitingText(votingService.restartMode(proposal));
            case DUE_WAITING -> restartModeWaitingText(votingService.restartMode(proposal));
            case RUNNING -> i18n.text("community.statusRunning");
            case COMPLETED -> i18n.text("community.statusCompleted");
        };

        Div box = new Div();
        // The state's css suffix gives each state its own box class, for example
        // "community-waiting-room-waiting".
        box.addClassNames("community-waiting-room-inline", "community-waiting-room-" + state.css());
        Span label = new Span(i18n.text("common.status"));
        label.addClassName("dashboard-info-label");
        Span titleSpan = new Span(title);
        titleSpan.addClassName("community-status-title");
        Span detailSpan = new Span(detail);
        detailSpan.addClassName("community-status-detail");
        box.add(label, titleSpan, detailSpan);
        return box;
    }

    /**
     * Four-step progress strip. A step is done when the state's ordinal reaches that step's
     * constant, so RUNNING marks the first three steps done with none active, and the last step is
     * done only for COMPLETED.
     */
    private Component votingProgress(CommunityEventProposal proposal, VotingUiState state) {
        Div progress = new Div();
        progress.addClassName("community-voting-state-machine");
        progress.add(statusStep("Voting", state.ordinal() >= VotingUiState.VOTING_OPEN.ordinal(), state == VotingUiState.VOTING_OPEN));
        progress.add(statusStep("Setup", state.ordinal() >= VotingUiState.VOTING_REACHED.ordinal(), state == VotingUiState.VOTING_REACHED));
        progress.add(statusStep("Termin", state.ordinal() >= VotingUiState.SCHEDULED.ordinal(), state == VotingUiState.SCHEDULED || state == VotingUiState.DUE_WAITING));
        progress.add(statusStep("Ausgefuehrt", state == VotingUiState.COMPLETED, state == VotingUiState.COMPLETED));
        // The completion time is exposed as a tooltip on the whole strip.
        if (proposal.getCompletedAt() != null) {
            progress.getElement().setProperty("title", "Abgeschlossen am " + proposal.getCompletedAt().format(DATE_TIME));
        }
        return progress;
    }

    /**
     * One step with a dot; the done or pending class is always set, and active adds a highlight.
     */
    private Component statusStep(String label, boolean done, boolean active) {
        Div step = new Div();
        step.addClassNames("community-voting-step", done ? "community-voting-step-done" : "community-voting-step-pending");
        if (active) {
            step.addClassName("community-voting-step-active");
        }
        Span dot = new Span();
        dot.addClassName("community-voting-step-dot");
        Span text = new Span(label);
        step.add(dot, text);
        return step;
    }

    /**
     * Settings summary of the proposal. Blank fields show localized "open" labels, and a missing
     * schedule reads as starting right after the voting.
     */
    private Component eventSettingsGrid(CommunityEventProposal proposal) {
        Div grid = new Div();
        grid.addClassName("community-event-settings-grid");
        grid.add(
                compactInfo(i18n.text("results.server"), valueOrFallback(proposal.getTargetServerName(), i18n.text("community.serverOpen"))),
                compactInfo(i18n.text("common.track"), valueOrFallback(proposal.getTrack(), i18n.text("community.trackOpen")) + " / " + valueOrFallback(proposal.getLayout(), i18n.text("community.layoutOpen"))),
                compactInfo(i18n.text("common.cars"), eventCarText(proposal)),
                compactInfo(i18n.text("common.weather"), valueOrFallback(i18n.value(proposal.getWeather()), i18n.text("community.weatherOpen"))),
                compactInfo(i18n.text("dashboard.race"), raceText(proposal)),
                compactInfo(i18n.text("common.session"), sessionTimeText(proposal)),
                compactInfo(i18n.text("community.schedule"), proposal.getScheduledAt() == null ? i18n.text("community.immediatelyAfterVoting") : proposal.getScheduledAt().format(DATE_TIME))
        );
        return grid;
    }

    /**
     * Chip list of the proposal's vehicles, as built by vehicleLabels.
     */
    private Component eventVehicleList(CommunityEventProposal proposal) {
        Div block = new Div();
        block.addClassName("community-event-vehicle-list");
        Span label = new Span(i18n.text("community.vehicleList"));
        label.addClassName("dashboard-info-label");
        Div chips = new Div();
        chips.addClassName("community-event-vehicle-chips");
        vehicleLabels(proposal).forEach(vehicle -> {
            Span chip = new Span(vehicle);
            chip.addClassName("community-event-vehicle-chip");
            chips.add(chip);
        });
        block.add(label, chips);
        return block;
    }

    /**
     * In class mode, lists the current content's cars in that class with their rounded PI, so the
     * list follows the installed cars, not a stored snapshot. Otherwise it maps stored ids to
     * display names.
     */
    private List<String> vehicleLabels(CommunityEventProposal proposal) {
        if ("CLASS".equals(proposal.getCarSelectionType())) {
            String carClass = value(proposal.getCarClass());
            List<String> labels = contentService.getCars().stream()
                    .filter(car -> carClass.equals(performanceClass(car)))
                    .map(car -> car.displayName() + " | PI " + Math.round(car.performanceIndicator()))
                    .toList();
            return labels.isEmpty()
                    ? List.of(i18n.text("community.noCarsForClass", valueOrFallback(carClass, "-")))
                    : labels;
        }
        // An empty stored list falls back to the single car field, and then to the car-open label.
        List<String> ids = parseCarIds(proposal.getSelectedCarsJson());
        if (ids.isEmpty()) {
            String fallback = value(proposal.getCar());
            return fallback.isBlank() ? List.of(i18n.text("community.carOpen")) : List.of(fallback);
        }
        // On duplicate ids the first display name wins, since toMap would otherwise throw. Ids
        // missing from the content are shown as the raw id.
        Map<String, String> names = contentService.getCars().stream()
                .collect(Collectors.toMap(AceServerContentService.CarDefinition::id, AceServerContentService.CarDefinition::displayName, (a, b) -> a));
        return ids.stream().map(id -> names.getOrDefault(id, id)).toList();
    }

    /**
     * Reads ids from the stored text array by stripping brackets and quotes and splitting on
     * commas: ["a", "b"] becomes [a, b]. Blank text or "[]" gives an empty list.
     */
    private List<String> parseCarIds(String carsJson) {
        String clean = value(carsJson).replace("[", "").replace("]", "").replace("\"", "");
        if (clean.isBlank()) {
            return List.of();
        }
        return Arrays.stream(clean.split(","))
                .map(String::trim)
                .filter(id -> !id.isBlank())
                .toList();
    }

    /**
     * Maps the service's restart-mode keys to waiting texts. Unknown or blank modes read as "after
     * the race".
     */
    private String restartModeWaitingText(String mode) {
        return switch (value(mode)) {
            case "applyPresetOnly" -> i18n.text("community.restartModePresetOnly");
            case "applyPresetAndRestartIfRunning" -> i18n.text("community.restartModeRestartIfRunning");
            case "applyPresetAndStart" -> i18n.text("community.restartModeStart");
            case "applyPresetRestartWaitEmpty" -> i18n.text("community.restartModeWaitEmpty");
            case "applyPresetRestartAfterSession" -> i18n.text("community.restartModeAfterSession");
            default -> i18n.text("community.restartModeAfterRace");
        };
    }

    /**
     * Label and value pair; a blank value shows "-".
     */
    private Component compactInfo(String label, String value) {
        Div block = new Div();
        block.addClassName("community-compact-info");
        Span labelSpan = new Span(label);
        labelSpan.addClassName("dashboard-info-label");
        Span valueSpan = new Span(valueOrFallback(value, "-"));
        valueSpan.addClassName("dashboard-info-value");
        block.add(labelSpan, valueSpan);
        return block;
    }

    /**
     * Panel with a heading, an optional help paragraph (skipped when null) and a grid of the given
     * components in argument order.
     */
    private Div formPanel(String title, Paragraph help, Component... components) {
        Div panel = new Div();
        panel.addClassName("community-form-panel");
        H3 heading = new H3(title);
        heading.addClassName("community-form-panel-title");
        panel.add(heading);
        if (help != null) {
            panel.add(help);
        }
        Div grid = new Div();
        grid.addClassName("community-form-panel-grid");
        grid.add(components);
        panel.add(grid);
        return panel;
    }

    /**
     * Label plus a live countdown value, styled as an info card.
     */
    private Component countdownStat(String label, LocalDateTime target, String expiredText) {
        Div block = new Div();
        block.addClassNames("results-info-card", "community-countdown-card");
        Span labelSpan = new Span(label);
        labelSpan.addClassName("dashboard-info-label");
        Span valueSpan = countdownSpan(target, expiredText);
        valueSpan.addClassName("dashboard-info-value");
        block.add(labelSpan, valueSpan);
        return block;
    }

    /**
     * Server-rendered countdown text that the browser then keeps current. A null target shows "-"
     * and gets no script.
     */
    private Span countdownSpan(LocalDateTime target, String expiredText) {
        Span span = new Span(countdownLabel(target, expiredText));
        span.addClassName("community-countdown");
        if (target == null) {
            return span;
        }
        // The client ticks the countdown every second while the span is attached.
        span.addAttachListener(event -> span.getElement().executeJs("""
                const el = this;
                const target = new Date($0).getTime();
                const expired = $1;
                if (el.__aceCountdown) {
                  clearInterval(el.__aceCountdown);
                }
                const render = () => {
                  const diff = target - Date.now();
                  if (diff <= 0) {
                    el.textContent = expired;
                    clearInterval(el.__aceCountdown);
                    return;
                  }
                  const totalSeconds = Math.floor(diff / 1000);
                  const days = Math.floor(totalSeconds / 86400);
                  const hours = Math.floor((totalSeconds % 86400) / 3600);
                  const minutes = Math.floor((totalSeconds % 3600) / 60);
                  const seconds = totalSeconds % 60;
                  el.textContent = days > 0
                    ? `${days}d ${String(hours).padStart(2, '0')}h ${String(minutes).padStart(2, '0')}m`
                    : `${String(hours).padStart(2, '0')}:${String(minutes).padStart(2, '0')}:${String(seconds).padStart(2, '0')}`;
                };
                render();
                el.__aceCountdown = setInterval(render, 1000);
                """, target.atZone(ZoneId.systemDefault()).toInstant().toString(), expiredText));
        // Stops the interval on detach, so that removed cards, for instance after removeAll, do
        // not keep timers running.
        span.addDetachListener(event -> span.getElement().executeJs("""
                if (this.__aceCountdown) {
                  clearInterval(this.__aceCountdown);
                  this.__aceCountdown = null;
                }
                """));
        return span;
    }

    /**
     * Initial text before the script runs: "-" without a target, the expired text once the target
     * is now or past, otherwise durationLabel.
     */
    private String countdownLabel(LocalDateTime target, String expiredText) {
        if (target == null) {
            return "-";
        }
        Duration duration = Duration.between(LocalDateTime.now(), target);
        if (!duration.isPositive()) {
            return expiredText;
        }
        return durationLabel(duration);
    }

    /**
     * Coarse label in whole minutes with seconds truncated: 1505 minutes gives "1d 1h 5m", 65
     * gives "1h 5m", 45 gives "45m". Negative durations clamp to "0m".
     */
    private String durationLabel(Duration duration) {
        long minutes = Math.max(0, duration.toMinutes());
        long days = minutes / 1440;
        long hours = (minutes % 1440) / 60;
        long remainingMinutes = minutes % 60;
        if (days > 0) {
            return days + "d " + hours + "h " + remainingMinutes + "m";
        }
        if (hours > 0) {
            return hours + "h " + remainingMinutes + "m";
        }
        return remainingMinutes + "m";
    }

    /**
     * Derives the display state by precedence: a running generated setup wins, then a completed
     * status, then a scheduled status, and only after that the vote count.
     */
    private VotingUiState votingUiState(CommunityEventProposal proposal) {
        String status = value(proposal.getStatus());
        if (votingService.generatedSetupRunning(proposal)) {
            return VotingUiState.RUNNING;
        }
        if ("COMPLETED".equals(status)) {
            return VotingUiState.COMPLETED;
        }
        if ("SCHEDULED".equals(status)) {
            // A scheduled proposal whose start time is now or past becomes DUE_WAITING; a future
            // or missing time stays SCHEDULED.
            return proposal.getScheduledAt() != null && !proposal.getScheduledAt().isAfter(LocalDateTime.now())
                    ? VotingUiState.DUE_WAITING
                    : VotingUiState.SCHEDULED;
        }
        long votes = votingService.countVotes(proposal);
        // Any other status with votes at or above the target shows as reached. With 5 votes and a
        // target of 5, the state is VOTING_REACHED before the service has changed the stored
        // status.
        if (votes >= proposal.getTargetVotes()) {
            return VotingUiState.VOTING_REACHED;
        }
        return VotingUiState.VOTING_OPEN;
    }

    /**
     * Casts or retracts the driver's vote through the service, shows the service's message, and
     * rebuilds the tab so counts and buttons update.
     */
    private void voteFor(CommunityEventProposal proposal, DriverProfile driverProfile) {
        try {
            CommunityEventVotingService.VoteResult result = votingService.toggleVote(proposal, driverProfile);
            notifyInfo(result.message());
            renderEventsTab();
        } catch (RuntimeException ex) {
            notifyError(ex.getMessage());
        }
    }

    /**
     * Asks for confirmation in a dialog; only the delete button calls deleteVoting, and both
     * buttons close the dialog.
     */
    private void confirmDeleteVoting(CommunityEventProposal proposal, DriverProfile driverProfile) {
        Dialog dialog = new Dialog();
        dialog.addClassName("profile-dialog");
        dialog.setHeaderTitle(i18n.text("community.deleteVotingTitle"));
        Span text = new Span(i18n.text("community.deleteVotingQuestion", value(proposal.getTitle())));
        text.addClassName("profile-dialog-text");
        Button deleteButton = new Button(i18n.text("common.delete"), VaadinIcon.TRASH.create(), event -> {
            deleteVoting(proposal, driverProfile);
            dialog.close();
        });
        deleteButton.addThemeName("error");
        Button cancelButton = new Button(i18n.text("common.cancel"), event -> dialog.close());
        HorizontalLayout actions = new HorizontalLayout(deleteButton, cancelButton);
        actions.addClassName("profile-dialog-actions");
        VerticalLayout content = new VerticalLayout(text, actions);
        content.addClassName("profile-dialog-content");
        content.setPadding(false);
        content.setWidth("420px");
        dialog.add(content);
        dialog.open();
    }

    /**
     * Deletion rules are enforced by the service; a rejection is shown as an error and the tab is
     * left as it is.
     */
    private void deleteVoting(CommunityEventProposal proposal, DriverProfile driverProfile) {
        try {
            votingService.deleteOwnOpenProposal(proposal, driverProfile);
            notifySuccess(i18n.text("community.votingDeleted"));
            renderEventsTab();
        } catch (RuntimeException ex) {
            notifyError(ex.getMessage());
        }
    }

    /**
     * One-line summary of a proposal, nine parts joined by " | ", with "-" or "open" labels for
     * missing parts.
     */
    private String eventMeta(CommunityEventProposal proposal) {
        return String.join(" | ", List.of(
                valueOrFallback(proposal.getTargetServerName(), i18n.text("community.serverOpen")),
                valueOrFallback(proposal.getTrack(), i18n.text("community.trackOpen")),
                valueOrFallback(proposal.getLayout(), i18n.text("community.layoutOpen")),
                eventCarText(proposal),
                valueOrFallback(i18n.value(proposal.getWeather()), i18n.text("community.weatherOpen")),
                raceText(proposal),
                sessionTimeText(proposal),
                votingEndsText(proposal),
                proposal.getScheduledAt() == null ? "-" : i18n.text("community.schedule") + " " + proposal.getScheduledAt().format(DATE_TIME)
        ));
    }

    /**
     * Formats the in-game start time and speed factor. A missing hour defaults to 16 and a missing
     * minute to 0, and out-of-range values are clamped: an hour of 25 prints as "23". Example
     * output "09:05" with factor 4.
     */
    private String sessionTimeText(CommunityEventProposal proposal) {
        int hour = proposal.getSessionStartHour() == null ? 16 : proposal.getSessionStartHour();
        int minute = proposal.getSessionStartMinute() == null ? 0 : proposal.getSessionStartMinute();
        return i18n.text("community.sessionTimeValue", "%02d:%02d".formatted(Math.max(0, Math.min(23, hour)), Math.max(0, Math.min(59, minute))), timeMultiplierValue(proposal.getTimeMultiplierIndex()));
    }

    private String votingEndsText(CommunityEventProposal proposal) {
        // The raw status must equal "VOTING_OPEN" exactly, untrimmed, and an expiry must be set;
        // otherwise the no-end text is used.
        if ("VOTING_OPEN".equals(proposal.getStatus()) && proposal.getExpiresAt() != null) {
            return i18n.text("community.votingEndAt", proposal.getExpiresAt().format(DATE_TIME));
        }
        return i18n.text("community.votingEndNone");
    }

    /**
     * Short car description: the class with its current car count in class mode, the single stored
     * car when the id list is empty, that car's label for one id, or a count for several.
     */
    private String eventCarText(CommunityEventProposal proposal) {
        if ("CLASS".equals(proposal.getCarSelectionType())) {
            String carClass = valueOrFallback(proposal.getCarClass(), "-");
            long count = contentService.getCars().stream().filter(car -> carClass.equals(performanceClass(car))).count();
            return i18n.text("community.carClassCount", carClass, count);
        }
        String carsJson = value(proposal.getSelectedCarsJson());
        if (carsJson.isBlank() || "[]".equals(carsJson)) {
            return valueOrFallback(proposal.getCar(), i18n.text("community.carOpen"));
        }
        List<String> ids = parseCarIds(carsJson);
        if (ids.size() == 1) {
            // A single id is shown by name through vehicleLabels, which resolves it against the
            // content's car list.
            return vehicleLabels(proposal).get(0);
        }
        return i18n.text("community.carsSelected", ids.size());
    }

    /**
     * Qualifying minutes (0 when missing) followed by either laps or race minutes, depending on
     * the race-by-laps flag; a missing value in the chosen mode shows "-".
     */
    private String raceText(CommunityEventProposal proposal) {
        String qualify = i18n.text("community.qualifyShort", proposal.getQualifyMinutes() == null ? 0 : proposal.getQualifyMinutes());
        if (Boolean.TRUE.equals(proposal.getRaceByLaps())) {
            return qualify + " / " + i18n.text("community.raceLapsShort", valueOrFallback(Objects.toString(proposal.getRaceLaps(), null), "-"));
        }
        return qualify + " / " + i18n.text("community.raceMinutesShort", valueOrFallback(Objects.toString(proposal.getRaceMinutes(), null), "-"));
    }

    /**
     * Converts the stored multiplier index into its factor, 2 to the power of the index for 1 to
     * 7: index 3 gives 8. Null, 0 and any other index give 1.
     */
    private int timeMultiplierValue(Integer index) {
        return switch (index == null ? 0 : index) {
            case 1 -> 2;
            case 2 -> 4;
            case 3 -> 8;
            case 4 -> 16;
            case 5 -> 32;
            case 6 -> 64;
            case 7 -> 128;
            default -> 1;
        };
    }

    /**
     * Coarse status label from the stored status string; anything other than completed or
     * scheduled reads as open.
     */
    private String statusText(CommunityEventProposal proposal) {
        return switch (value(proposal.getStatus())) {
            case "COMPLETED" -> i18n.text("community.completed");
            case "SCHEDULED" -> i18n.text("community.planned");
            default -> i18n.text("community.votingOpen");
        };
    }

    /**
     * Ownership is decided by comparing profile ids with equals. A missing proposal, creator,
     * current profile or creator id means the driver is not the owner.
     */
    private boolean isOwnProposal(CommunityEventProposal proposal, DriverProfile current) {
        return proposal != null
                && proposal.getCreatedBy() != null
                && current != null
                && proposal.getCreatedBy().getId() != null
                && proposal.getCreatedBy().getId().equals(current.getId());
    }

    /**
     * Builds the message key from the restart mode. A blank mode uses the after-race key, and
     * unknown modes produce whatever key results from appending them.
     */
    private String scheduleModeLabel(String mode) {
        String safeMode = value(mode).isBlank() ? "applyPresetRestartAfterRace" : value(mode);
        return i18n.text("serverControl.scheduleMode." + safeMode);
    }

    /**
     * Localized names for classes S to E; any other value is shown as is, or "-" when blank.
     */
    private String performanceClassLabel(String performanceClass) {
        return switch (value(performanceClass)) {
            case "S" -> i18n.text("community.performanceClassS");
            case "A" -> i18n.text("community.performanceClassA");
            case "B" -> i18n.text("community.performanceClassB");
            case "C" -> i18n.text("community.performanceClassC");
            case "D" -> i18n.text("community.performanceClassD");
            case "E" -> i18n.text("community.performanceClassE");
            default -> valueOrFallback(performanceClass, "-");
        };
    }

    /**
     * Static chips for all six classes, shown next to the class box as a legend.
     */
    private Div performanceClassHints() {
        Div hints = new Div();
        hints.addClassName("community-class-hints");
        List.of("S", "A", "B", "C", "D", "E").forEach(key -> {
            Span chip = new Span(performanceClassLabel(key));
            chip.addClassName("community-class-chip");
            hints.add(chip);
        });
        return hints;
    }

    /**
     * Lists the cars in the chosen class with their rounded PI and a count line. A blank class
     * shows only the prompt.
     */
    private void updateClassPreview(Div preview, List<AceServerContentService.CarDefinition> cars, String carClass) {
        preview.removeAll();
        String selectedClass = value(carClass);
        if (selectedClass.isBlank()) {
            preview.add(new Span(i18n.text("community.chooseClassPreview")));
            return;
        }
        List<AceServerContentService.CarDefinition> rows = cars.stream()
                .filter(car -> selectedClass.equals(performanceClass(car)))
                .toList();
        Span summary = new Span(i18n.text("community.carsInClass", rows.size(), selectedClass));
        summary.addClassName("community-car-selected-info");
        Div chips = new Div();
        chips.addClassName("community-car-chip-list");
        rows.forEach(car -> {
            Span chip = new Span(car.displayName() + " | PI " + Math.round(car.performanceIndicator()));
            chip.addClassName("community-car-preview-chip");
            chips.add(chip);
        });
        preview.add(summary, chips);
    }

    /**
     * Hours 0 to 23, shown with two digits, for example "07". Custom typed values are refused, so
     * the value is always a listed hour or null.
     */
    private ComboBox<Integer> hourComboBox(String label) {
        ComboBox<Integer> comboBox = new ComboBox<>(label);
        comboBox.setItems(IntStream.rangeClosed(0, 23).boxed().toList());
        comboBox.setItemLabelGenerator(hour -> "%02d".formatted(hour));
        comboBox.setWidthFull();
        comboBox.setAllowCustomValue(false);
        return comboBox;
    }

    /**
     * Minutes in steps of five, from 0 to 55, twelve items in all. Minutes that are not multiples
     * of five cannot be chosen.
     */
    private ComboBox<Integer> minuteComboBox(String label) {
        ComboBox<Integer> comboBox = new ComboBox<>(label);
        comboBox.setItems(IntStream.iterate(0, minute -> minute + 5).limit(12).boxed().toList());
        comboBox.setItemLabelGenerator(minute -> "%02d".formatted(minute));
        comboBox.setWidthFull();
        comboBox.setAllowCustomValue(false);
        return comboBox;
    }

    /**
     * Shows the car's image path as text, or a no-image label when the path is blank.
     */
    private Span buildCarImage(AceServerContentService.CarDefinition car) {
        Span imagePlaceholder = new Span(value(car.imagePath()).isBlank() ? i18n.text("community.noImage") : car.imagePath());
        imagePlaceholder.addClassName("community-car-image-placeholder");
        return imagePlaceholder;
    }

    /**
     * A car qualifies when propertyOne equals 1 and isFormulaCar rejects it.
     */
    private boolean isRaceCarWithoutFormula(AceServerContentService.CarDefinition car) {
        return car.propertyOne() == 1 && !isFormulaCar(car);
    }

    /**
     * Substring matches on the lower-cased id and name. Any id or name containing "f1" or
     * "formula" counts, along with the two other fixed id fragments.
     */
    private boolean isFormulaCar(AceServerContentService.CarDefinition car) {
        String id = value(car.id()).toLowerCase(Locale.ROOT);
        String displayName = value(car.displayName()).toLowerCase(Locale.ROOT);
        return id.contains("f2004")
                || id.contains("sf25")
                || id.contains("formula")
                || id.contains("f1")
                || displayName.contains("formula")
                || displayName.contains("f1");
    }

    /**
     * Class thresholds on the exact performance indicator: 16 and up is S, 14 is A, 12 is B, 10 is
     * C, 8 is D, and anything lower is E. For example, 13.9 gives B.
     */
    private String performanceClass(AceServerContentService.CarDefinition car) {
        double performanceIndicator = car.performanceIndicator();
        if (performanceIndicator >= 16.0) {
            return "S";
        }
        if (performanceIndicator >= 14.0) {
            return "A";
        }
        if (performanceIndicator >= 12.0) {
            return "B";
        }
        if (performanceIndicator >= 10.0) {
            return "C";
        }
        if (performanceIndicator >= 8.0) {
            return "D";
        }
        return "E";
    }

    /**
     * Writes trimmed values as a JSON string array. Backslashes are escaped before quotes so that
     * the escapes added for quotes are not doubled: a"b becomes "a\"b". Null or empty input gives
     * "[]".
     */
    private String jsonArray(List<String> values) {
        if (values == null || values.isEmpty()) {
            return "[]";
        }
        return values.stream()
                .map(value -> "\"" + value(value).replace("\\", "\\\\").replace("\"", "\\\"") + "\"")
                .collect(Collectors.joining(",", "[", "]"));
    }

    /**
     * The session holds only a profile id; the profile is re-read from the repository on every
     * call. The result is empty when there is no id or no matching row.
     */
    private Optional<DriverProfile> currentDriverProfile() {
        return currentDriverSessionService.getCurrentDriverProfileId()
                .flatMap(driverProfileRepository::findById);
    }

    /**
     * Base card with a section heading; callers append their content below it.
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
     * Title plus explanatory paragraph for empty lists.
     */
    private Component emptyState(String title, String text) {
        Div state = new Div();
        state.addClassName("community-empty-state");
        Span titleSpan = new Span(title);
        titleSpan.addClassName("community-event-title");
        Paragraph textNode = new Paragraph(text);
        textNode.addClassName("results-empty-text");
        state.add(titleSpan, textNode);
        return state;
    }

    /**
     * Label and value info card; the value is used as is, so callers handle blanks themselves, as
     * info() does.
     */
    private Component stat(String label, String value) {
        Div stat = new Div();
        stat.addClassName("results-info-card");
        Span labelSpan = new Span(label);
        labelSpan.addClassName("dashboard-info-label");
        Span valueSpan = new Span(value);
        valueSpan.addClassName("dashboard-info-value");
        stat.add(labelSpan, valueSpan);
        return stat;
    }

    private Component info(String label, String value) {
        return stat(label, valueOrFallback(value, "-"));
    }

    /**
     * Wider info card for free-text hardware; a paragraph lets long text wrap.
     */
    private Component hardwareInfo(String value) {
        Div block = new Div();
        block.addClassNames("results-info-card", "community-profile-long-info");
        Span labelSpan = new Span(i18n.text("community.hardware"));
        labelSpan.addClassName("dashboard-info-label");
        Paragraph valueNode = new Paragraph(valueOrFallback(value, "-"));
        valueNode.addClassName("community-profile-long-text");
        block.add(labelSpan, valueNode);
        return block;
    }

    private Paragraph empty(String text) {
        Paragraph paragraph = new Paragraph(text);
        paragraph.addClassName("results-empty-text");
        return paragraph;
    }

    /**
     * Null-safe trim used throughout: null becomes "", and "  x " becomes "x".
     */
    private String value(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Same fallback as avatar(): the custom image first, then the Steam avatar, otherwise "".
     */
    private String profileImageUrl(DriverProfile profile) {
        String image = value(profile.getProfileImageUrl());
        return image.isBlank() ? value(profile.getSteamAvatarUrl()) : image;
    }

    private String valueOrFallback(String value, String fallback) {
        String text = value(value);
        return text.isBlank() ? fallback : text;
    }

    /**
     * Up to two upper-cased initials from the first two words: "race driver" gives "RD", "racer"
     * gives "R", and a blank name gives "AC".
     */
    private String initials(String value) {
        String[] parts = value(value).split("\\s+");
        if (parts.length == 0 || parts[0].isBlank()) {
            return "AC";
        }
        String first = parts[0].substring(0, 1);
        String second = parts.length > 1 && !parts[1].isBlank() ? parts[1].substring(0, 1) : "";
        return (first + second).toUpperCase(Locale.ROOT);
    }

    /**
     * One decimal in German format, so 1234.56 becomes "1234,6". Zero or negative values show "-".
     */
    private String format(double value) {
        return value <= 0 ? "-" : String.format(Locale.GERMANY, "%.1f", value);
    }

    /**
     * Bytes below 1024 are shown as is; larger sizes use KB with one decimal and no MB step, so 5
     * MiB shows "5120,0 KB".
     */
    private String formatBytes(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        return String.format(Locale.GERMANY, "%.1f KB", bytes / 1024.0);
    }

    /**
     * Trims and form-encodes with UTF-8, so "a b" becomes "a+b".
     */
    private String url(String value) {
        return URLEncoder.encode(value(value), StandardCharsets.UTF_8);
    }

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
     * Shows a notification for 3.2 seconds at the bottom end of the page. The theme names select
     * the success, error or neutral styling.
     */
    private void notify(String message, String themeName) {
        Notification notification = Notification.show(message, 3200, Notification.Position.BOTTOM_END);
        notification.addThemeName(themeName);
    }
}
