/*
 * Shows a page where one driver profile is picked from a combo box and its details are drawn below
 * it. On construction the view imports all results, loads every profile and selects one. Picking a
 * value triggers renderProfile, which fetches a single detail object and hands its parts to four
 * section builders. The shared detailPanel is cleared and refilled on every render. Each section
 * falls back to a short text paragraph when its list is empty.
 */
package de.fenlatix.ace.views;

import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import de.fenlatix.ace.i18n.LocalizationService;
import de.fenlatix.ace.persistence.DriverProfile;
import de.fenlatix.ace.persistence.services.AceResultImportService;
import de.fenlatix.ace.services.DriverProfileQueryService;

import java.util.List;

@Route(value = "drivers", layout = MainLayout.class)
@PageTitle("Fahrerprofile")
public class DriverProfilesView extends Div {

    private final DriverProfileQueryService profileQueryService;
    private final AceResultImportService resultImportService;
    private final LocalizationService i18n;
    private final ComboBox<DriverProfile> profileSelector = new ComboBox<>();
    private final Div detailPanel = new Div();
    /**
     * Starts as an empty list so the field is never null before reloadProfiles replaces it with
     * the query result.
     */
    private List<DriverProfile> profiles = List.of();

    public DriverProfilesView(DriverProfileQueryService profileQueryService,
                              AceResultImportService resultImportService,
                              LocalizationService i18n) {
        this.profileQueryService = profileQueryService;
        this.resultImportService = resultImportService;
        this.i18n = i18n;
        addClassName("driver-profile-root");
        setSizeFull();

        // Must run before reloadProfiles, because the value change listener added here is what
        // renders the profile that reloadProfiles selects.
        configureSelector();

        Div selectionCard = new Div();
        selectionCard.addClassName("driver-profile-card");
        selectionCard.add(profileSelector);

        detailPanel.addClassName("driver-profile-detail");

        add(selectionCard, detailPanel);
        reloadProfiles();
    }

    private void configureSelector() {
        profileSelector.setWidthFull();
        profileSelector.setLabel(i18n.text("driver.profile"));
        profileSelector.setItemLabelGenerator(profile ->
                profile.getDisplayName() + " (" + profile.getSlug() + ")");
        profileSelector.addValueChangeListener(event -> renderProfile(event.getValue()));
    }

    private void reloadProfiles() {
        // Results are imported before profiles are queried, so profiles created by the import
        // already appear in the list; this happens each time the view is constructed.
        resultImportService.importAllResults();
        profiles = profileQueryService.findAllProfiles();
        profileSelector.setItems(profiles);
        // With no profiles, no value is set and the detail panel holds only a notice.
        if (profiles.isEmpty()) {
            detailPanel.removeAll();
            detailPanel.add(emptyText(i18n.text("driver.noProfiles")));
            return;
        }

        DriverProfile selected = profileSelector.getValue();
        // Ids are compared rather than objects because the list holds fresh instances from the
        // query. Without a valid selection, setting the first profile fires the change listener,
        // which renders it. A selection that is still valid is rendered directly, since no value
        // change happens to trigger the listener.
        if (selected == null || profiles.stream().noneMatch(profile -> profile.getId().equals(selected.getId()))) {
            profileSelector.setValue(profiles.get(0));
        } else {
            renderProfile(selected);
        }
    }

    private void renderProfile(DriverProfile profile) {
        // Clearing first keeps sections from piling up across selections. A null profile arrives
        // when the combo box is cleared.
        detailPanel.removeAll();
        if (profile == null) {
            detailPanel.add(emptyText(i18n.text("driver.noSelection")));
            return;
        }

        // The detail is fetched once, and its lists feed both the overview counts and the three
        // sections. The sections appear in the order they are passed to add.
        DriverProfileQueryService.DriverProfileDetail detail = profileQueryService.getProfileDetail(profile);
        detailPanel.add(
                buildOverview(detail),
                buildAliases(detail.aliases()),
                buildTrackStats(detail.trackStats()),
                buildRecentLaps(detail.recentLaps())
        );
    }

    /**
     * Summarises the detail as label/value blocks: the name, a visibility text chosen by
     * isPublicProfile, and the sizes of the alias, track and lap lists. For example, three track
     * entries show the value 3.
     */
    private Div buildOverview(DriverProfileQueryService.DriverProfileDetail detail) {
        Div overview = new Div();
        overview.addClassName("driver-profile-overview");
        overview.add(
                infoBlock(i18n.text("common.driver"), detail.profile().getDisplayName()),
                infoBlock(i18n.text("driver.profileVisibility"), detail.profile().isPublicProfile() ? i18n.text("driver.public") : i18n.text("driver.private")),
                infoBlock(i18n.text("driver.aliases"), String.valueOf(detail.aliases().size())),
                infoBlock(i18n.text("common.track"), String.valueOf(detail.trackStats().size())),
                infoBlock(i18n.text("common.laps"), String.valueOf(detail.recentLaps().size()))
        );
        return overview;
    }

    private Div buildAliases(List<String> aliases) {
        Div card = sectionCard(i18n.text("driver.knownNames"));
        // An empty alias list shows a notice instead of an empty row of badges.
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

    private Div buildTrackStats(List<DriverProfileQueryService.TrackStats> stats) {
        Div card = sectionCard(i18n.text("driver.trackOverview"));
        if (stats.isEmpty()) {
            card.add(emptyText(i18n.text("driver.noTrackStats")));
            return card;
        }

        // Passing false turns off automatic column creation, so only the columns added below
        // appear, in this order.
        Grid<DriverProfileQueryService.TrackStats> grid = new Grid<>(DriverProfileQueryService.TrackStats.class, false);
        grid.addClassName("driver-profile-grid");
        grid.addColumn(DriverProfileQueryService.TrackStats::track).setHeader(i18n.text("common.track")).setAutoWidth(true);
        // The PB and Optimal headers are fixed strings and do not change with the selected
        // language.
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

        // Same setup as the track grid: only the eight explicitly added columns are shown, with
        // fixed S1, S2, S3 and Flags headers.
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

    /**
     * Returns a card whose first child is the heading, so callers append their content after it.
     */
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
        // Null or blank values render as a dash so every block keeps a value line. For example, an
        // empty display name shows "-".
        Span valueSpan = new Span(value != null && !value.isBlank() ? value : "-");
        valueSpan.addClassName("dashboard-info-value");
        block.add(labelSpan, valueSpan);
        return block;
    }

    /**
     * Shared by the whole-panel notices and by the per-section notices, so all empty states get
     * the same style class.
     */
    private Paragraph emptyText(String text) {
        Paragraph paragraph = new Paragraph(text);
        paragraph.addClassName("results-empty-text");
        return paragraph;
    }
}
