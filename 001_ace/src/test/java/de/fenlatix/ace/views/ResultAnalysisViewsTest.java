/*
 * Tests the result analysis pages and their services against a shared Spring context, using
 * results posted through the results endpoint. setup posts the three sessions only on its first
 * run, guarded by a static flag, and then waits until the cached overviews and ranking contain
 * them. It then builds a fresh mocked Vaadin UI, which tearDown removes. Each test either drives
 * the views through Karibu lookups and clicks or calls the services directly. Overviews are
 * narrowed through mine to this class's server name, so results with any other server name do not
 * change the expected sets.
 */
package de.fenlatix.ace.views;

import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.mvysny.kaributesting.v10.ComboBoxKt;
import com.github.mvysny.kaributesting.v10.GridKt;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.github.mvysny.kaributesting.v10.Routes;
import com.github.mvysny.kaributesting.v10.UploadKt;
import com.github.mvysny.kaributesting.v10.spring.MockSpringServlet;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.tabs.Tab;
import com.vaadin.flow.component.tabs.Tabs;
import com.vaadin.flow.component.textfield.IntegerField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.router.QueryParameters;

import de.fenlatix.ace.AcevoApplicationTest;
import de.fenlatix.ace.eumeration.AceConfigKey;
import de.fenlatix.ace.i18n.LocalizationService;
import de.fenlatix.ace.persistence.CarImage;
import de.fenlatix.ace.persistence.services.AceConfigService;
import de.fenlatix.ace.persistence.services.AceServerInstanceService;
import de.fenlatix.ace.security.AdminAuthService;
import de.fenlatix.ace.services.AceRankingService;
import de.fenlatix.ace.services.AceRankingService.RankingRow;
import de.fenlatix.ace.services.AceServerResultsService;
import de.fenlatix.ace.services.AceServerResultsService.ResultOptimalLap;
import de.fenlatix.ace.services.AceServerResultsService.ResultOverview;
import de.fenlatix.ace.services.AceServerResultsService.ResultStanding;
import de.fenlatix.ace.services.AceStatisticsService;
import de.fenlatix.ace.services.AceStatisticsService.StatisticsData;
import de.fenlatix.ace.services.AceStatisticsService.StatisticsFilter;
import de.fenlatix.ace.services.CarImageService;
import de.fenlatix.ace.views.components.EChartsComponent;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

/*
 * The result analysis pages (results, statistics, trackList, ranking, car images) on three posted sessions of two drivers:
 * a race in the season, a qualifying of today and a race before the season start (Anna alone).
 */
class ResultAnalysisViewsTest extends AcevoApplicationTest {

    /**
     * The format of the posted start and end times; shown relies on the overview timestamps
     * beginning with the day in this same pattern.
     */
    private static final DateTimeFormatter RESULT_TIME = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");
    private static final String SERVER = "Analyse-Test";
    private static final String ANNA = "Anna Analyse";
    private static final String BRUNO = "Bruno Bestzeit";
    private static final String SEASON_RACE = "01.07.2026";
    private static final String EARLY_RACE = "05.06.2026";
    /**
     * Today's day in the same pattern, matching the qualifying posted two minutes before now.
     */
    private static final String TODAY = LocalDate.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
    /**
     * Static because JUnit creates a new test instance for each method; it stops the three results
     * from being posted again for every test of the class.
     */
    private static boolean posted;

    @Autowired
    private ApplicationContext ctx;
    @Autowired
    private MockMvc mockMvc;
    @Autowired
    private ObjectMapper objectMapper;
    @Autowired
    private AceServerResultsService resultsService;
    @Autowired
    private AceStatisticsService statisticsService;
    @Autowired
    private AceRankingService rankingService;
    @Autowired
    private AceServerInstanceService instanceService;
    @Autowired
    private CarImageService carImageService;
    @Autowired
    private AceConfigService configService;
    @Autowired
    private AdminAuthService adminAuthService;
    @Autowired
    private LocalizationService i18n;

    /**
     * One car entry: pi is the performance indicator, lapMs is the first lap time in milliseconds
     * and laps is the number of laps generated.
     */
    private record Entry(String first, String last, String steamId, String preset, String car, int pi, int lapMs, int laps) {
    }

    @BeforeEach
    void setup() throws Exception {
        if (!posted) {
            // The season race pairs a slower first driver, 107000 ms with indicator 24, with a
            // faster second driver, 106000 ms with indicator 17, and is posted with the first
            // server instance's id.
            Entry annaBmw = new Entry("Anna", "Analyse", "76561198090000001", "preset_m4gt3_mech_1", "BMW M4 GT3", 24, 107000, 3);
            Entry brunoCup = new Entry("Bruno", "Bestzeit", "76561198090000002", "preset_992c_mech_1", "Porsche 911 GT3 Cup (992)", 17, 106000, 3);
            postResult("race", "Monza", LocalDateTime.of(2026, 7, 1, 21, 0), 25, instanceService.findAllInstances().getFirst().getId(),
                    annaBmw, brunoCup);
            // Today's qualifying has no server id; both drivers use the same car with indicator 6,
            // and the second is faster at 85000 ms against 86000 ms despite fewer laps.
            postResult("qualify", "Brands Hatch", LocalDateTime.now().minusMinutes(2), 1, null,
                    new Entry("Anna", "Analyse", annaBmw.steamId(), "preset_gr86_mech_1", "Toyota GR86", 6, 86000, 6),
                    new Entry("Bruno", "Bestzeit", brunoCup.steamId(), "preset_gr86_mech_1", "Toyota GR86", 6, 85000, 3));
            // The early race has a single entry, so postResult adds no collision or penalty; its
            // 100000 ms first lap later appears as this driver's best at the track.
            postResult("race", "Monza", LocalDateTime.of(2026, 6, 5, 20, 0), 25, null,
                    new Entry("Anna", "Analyse", annaBmw.steamId(), annaBmw.preset(), annaBmw.car(), 24, 100000, 3));
            posted = true;
        }
        // the overviews and the ranking are cached for a few seconds
        await(() -> mine(resultsService.listResultOverviews()).size() == 3);
        // Waits until the second driver shows up in the cached ranking, as a sign that the cache
        // includes the posted results.
        await(() -> rankingService.ranking().overallRows().stream().anyMatch(row -> BRUNO.equals(row.driverName())));
        // Routes are discovered from the application package, so navigate works without a browser.
        MockVaadin.setup(UI::new, new MockSpringServlet(new Routes().autoDiscoverViews("de.fenlatix.ace"), ctx, UI::new));
    }

    @AfterEach
    void tearDown() {
        MockVaadin.tearDown();
    }

    @Test
    void aBlankResultIsIgnoredAndThePostedOnesAreListed() throws Exception {
        // A whitespace-only body is answered with 204 No Content, where the real posts receive 200
        // with "OK".
        mockMvc.perform(post("/api/acevo/results").contentType(MediaType.APPLICATION_JSON).content(" "))
                .andExpect(status().isNoContent());
        // The file name of today's qualifying comes from the service and must then appear in the
        // REST list, matched with a JSONPath filter expression.
        String todaysResult = mine(resultsService.listResultOverviews()).stream()
                .filter(result -> result.timestamp().startsWith(TODAY)).findFirst().orElseThrow().fileName();
        mockMvc.perform(get("/api/acevo/results"))
                .andExpect(jsonPath("$[?(@.fileName == '" + todaysResult + "')]").exists());
    }

    @Test
    void resultsAreFilteredAndTheSelectedSessionShowsStandingsLapsAndCharts() {
        // The driver query parameter preselects the second driver, who did not drive the early
        // race, so only two days show.
        UI.getCurrent().navigate("results", QueryParameters.of("driver", BRUNO));
        Grid<ResultOverview> grid = _get(Grid.class, spec -> spec.withClasses("results-grid"));
        assertThat(shown(grid)).containsOnly(SEASON_RACE, TODAY);

        // Setting the driver filter to the "all" entry brings the early race back.
        _get(ComboBox.class, spec -> spec.withLabel(i18n.text("common.driver"))).setValue(i18n.text("common.all"));
        assertThat(shown(grid)).containsOnly(SEASON_RACE, TODAY, EARLY_RACE);
        // Each assertFilter sets one field, checks the visible days and restores the field's
        // earlier value, so every check starts again from all three sessions.
        assertFilter(grid, ComboBox.class, "results.period", i18n.text("common.today"), TODAY);
        assertFilter(grid, ComboBox.class, "common.track", "Monza", SEASON_RACE, EARLY_RACE);
        assertFilter(grid, ComboBox.class, "common.session", "Qualifying", TODAY);
        // Only the season race was posted with a server id, so it alone matches the first
        // instance.
        assertFilter(grid, ComboBox.class, "results.server", "Server " + instanceService.findAllInstances().getFirst().getId(), SEASON_RACE);
        // With 10 as the lower bound, the two races with indicators 24 and 17 stay and the
        // qualifying with 6 drops out; with 10 as the upper bound only the qualifying remains.
        assertFilter(grid, IntegerField.class, "results.performanceFrom", 10, SEASON_RACE, EARLY_RACE);
        assertFilter(grid, IntegerField.class, "results.performanceTo", 10, TODAY);
        // The lower-case term still matches the second driver's name, who drove in the season race
        // and today.
        assertFilter(grid, TextField.class, "results.search", "bestzeit", SEASON_RACE, TODAY);

        selectSeasonRace(grid);
        assertThat(_get(Image.class, spec -> spec.withClasses("results-race-hero-image")).getSrc()).isNotBlank();
        assertThat(_find(Tab.class).stream().map(Tab::getLabel)).contains(i18n.text("results.standingsTab"), i18n.text("results.lapsTab"));
        // The second driver is expected first in the standings, having each generated lap one
        // second faster than the first driver.
        assertThat(detailRows(ResultStanding.class)).extracting(ResultStanding::driverName).containsExactly(BRUNO, ANNA);
        assertThat(_find(Span.class, spec -> spec.withClasses("results-race-status-badge"))).extracting(Span::getText)
                .containsOnly(i18n.text("results.finished"));
        selectTab("results.optimalLapsTab");
        // The optimal lap 01:46.000 equals the best lap of 106000 ms, because the three splits
        // 35333, 35333 and 35334 of that lap sum to it.
        assertThat(detailRows(ResultOptimalLap.class)).extracting(ResultOptimalLap::driverName, ResultOptimalLap::optimalLap)
                .contains(tuple(BRUNO, "01:46.000"));
        selectTab("results.lapsTab");
        // Six lap rows: three generated laps for each of the two drivers.
        assertThat(detailRows(AceServerResultsService.ResultLap.class)).hasSize(6);
        assertThat(_find(EChartsComponent.class)).hasSizeGreaterThanOrEqualTo(4);

        // Searching by the server name still matches the season race, and the selection is kept
        // after the grid is filtered again.
        _get(TextField.class, spec -> spec.withLabel(i18n.text("results.search"))).setValue(SERVER);
        assertThat(grid.asSingleSelect().getValue().timestamp()).startsWith(SEASON_RACE);
        _click(_get(Button.class, spec -> spec.withText(i18n.text("results.overall"))));
        // Overall rows aggregate per driver and track: two drivers at two tracks give four rows.
        // The first driver's Monza row covers the season and early races, and the first row is the
        // second driver with a best lap of 85000 ms, shown as 01:25.000.
        assertThat(detailRows(Object.class)).extracting(Object::toString).hasSize(4)
                .anyMatch(row -> row.contains("driverName=" + ANNA) && row.contains("track=Monza / GP") && row.contains("sessionCount=2"))
                .first().asString().contains("driverName=" + BRUNO, "bestLap=01:25.000");
    }

    @Test
    void statisticsFollowTheFiltersPerDriverAndTrack() {
        // For the first driver at this track, the season race and the early race give two results
        // and six laps; the best of them is the 100000 ms lap from the early race.
        StatisticsData annaAtMonza = statisticsService.statistics(filter("", "Monza", ANNA, ""));
        assertThat(annaAtMonza.detailsLoaded()).isTrue();
        assertThat(annaAtMonza.results()).hasSize(2);
        assertThat(annaAtMonza.drivers()).singleElement().satisfies(row -> {
            assertThat(row.track()).isEqualTo("Monza / GP");
            assertThat(row.bestLap()).isEqualTo("01:40.000");
            assertThat(row.sessionCount()).isEqualTo(2);
        });
        assertThat(annaAtMonza.consistency().laps()).hasSize(6);
        assertThat(annaAtMonza.consistency().bestLap()).isEqualTo("01:40.000");

        // The period value "Today" together with the server-name search leaves only the
        // qualifying, and the faster second driver is expected first.
        StatisticsData today = statisticsService.statistics(filter("Today", "", "", SERVER));
        assertThat(today.results()).singleElement().extracting(ResultOverview::sessionType).isEqualTo("qualify");
        assertThat(today.tracks()).extracting(AceStatisticsService.AggregateTrackRow::track).containsExactly("Brands Hatch / GP");
        assertThat(today.drivers()).extracting(AceStatisticsService.AggregateDriverRow::driverName).containsExactly(BRUNO, ANNA);

        // A filter with everything empty does not load details, unlike the narrowed queries above.
        assertThat(statisticsService.statistics(filter("", "", "", "")).detailsLoaded()).isFalse();
    }

    @Test
    void theTrackLeaderboardIsSortedByTheBestLapOfEveryDriver() {
        UI.getCurrent().navigate("trackList");
        // The track combo box is looked up inside the toolbar div, which keeps other combo boxes
        // on the page out of the search.
        ComboBoxKt.selectByLabel(_get(_get(Div.class, spec -> spec.withClasses("track-list-toolbar")), ComboBox.class), "Monza");

        Grid<?> leaderboard = _get(Grid.class, spec -> spec.withClasses("track-list-grid"));
        // Rows are matched through their toString, so the check depends on the row text containing
        // driver= and bestLap=; rows of any other driver are filtered out.
        List<String> rows = GridKt._findAll(leaderboard).stream()
                .map(Object::toString)
                .filter(row -> row.contains("driver=" + ANNA) || row.contains("driver=" + BRUNO))
                .toList();
        assertThat(rows).hasSize(2);
        // The first driver leads with 01:40.000 from the early race, although the second was
        // faster in the race both drove, at 01:46.000.
        assertThat(rows.get(0)).contains("driver=" + ANNA, "bestLap=01:40.000");
        assertThat(rows.get(1)).contains("driver=" + BRUNO, "bestLap=01:46.000");
    }

    @Test
    void theRankingCountsOnlySeasonSessionsRanksEveryModeAndFocusesTheRequestedDriver() {
        // A season start between the early race and the season race leaves the early race out; the
        // second argument is passed as null.
        AceRankingService.RankingData ranking = rankingService.ranking(LocalDate.of(2026, 6, 1), null);
        // The second driver leads on pace and results, and the first leads on activity and safety.
        // In every two-driver session, postResult attaches the collision and the penalty to the
        // last entry, which is the second driver.
        assertThat(leader(ranking.paceRows())).isEqualTo(BRUNO);
        assertThat(leader(ranking.resultRows())).isEqualTo(BRUNO);
        assertThat(leader(ranking.activityRows())).isEqualTo(ANNA);
        assertThat(leader(ranking.safetyRows())).isEqualTo(ANNA);
        RankingRow anna = ranking.overallRows().stream().filter(row -> ANNA.equals(row.driverName())).findFirst().orElseThrow();
        assertThat(anna.sessionCount()).as("the race before the season start is left out").isEqualTo(2);
        // Ranks must run 1, 2, 3 and on with no gaps or repeats across the whole overall list.
        assertThat(ranking.overallRows()).extracting(RankingRow::rank)
                .isEqualTo(IntStream.rangeClosed(1, ranking.overallRows().size()).boxed().toList());

        // Here the driver parameter carries the second driver's player id, not a name, and the
        // focus card must show that driver.
        UI.getCurrent().navigate("ranking", QueryParameters.of("driver", "76561198090000002"));
        assertThat(_get(Div.class, spec -> spec.withClasses("ranking-focus-card")).getElement().getTextRecursively()).contains(BRUNO);
    }

    @Test
    void anUploadedCarImageIsSavedShownInTheResultHeroAndDeleted() {
        // A known password is set only for the login and restored in finally right after it; a
        // value that was absent is written back as an empty string.
        String password = configService.getValue(AceConfigKey.GUI_ADMIN_PASSWORD).orElse("");
        configService.setValue(AceConfigKey.GUI_ADMIN_PASSWORD, "analyse-admin");
        try {
            adminAuthService.login("analyse-admin");
        } finally {
            configService.setValue(AceConfigKey.GUI_ADMIN_PASSWORD, password);
        }
        UI.getCurrent().navigate("car-images-admin");
        // Uploads a few bytes typed image/png under a file name that contains a space.
        UploadKt._upload(_get(Upload.class), "analyse cup.png", "image/png", new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        _get(TextField.class, spec -> spec.withLabel(i18n.text("carImages.field.displayName"))).setValue("Analyse Cup");
        // The pattern matches the second driver's car name in the season race, whose hero image is
        // checked below.
        _get(TextField.class, spec -> spec.withLabel(i18n.text("carImages.field.pattern"))).setValue("Porsche 911 GT3 Cup");
        _get(IntegerField.class, spec -> spec.withLabel(i18n.text("carImages.field.priority"))).setValue(5000);
        _click(_get(Button.class, spec -> spec.withText(i18n.text("common.save"))));
        assertThat(carImageService.findAll()).extracting(CarImage::getDisplayName).contains("Analyse Cup");

        // The stored path is derived from the uploaded name, lower-cased with the space replaced
        // by a hyphen: "analyse cup.png" becomes analyse-cup.png.
        assertThat(seasonRaceHero()).isEqualTo("/car-images/analyse-cup.png");

        UI.getCurrent().navigate("car-images-admin");
        Grid<CarImage> images = _get(Grid.class);
        // The image is found by display name among all grid rows and selected before delete is
        // clicked.
        images.select(GridKt._findAll(images).stream().filter(image -> "Analyse Cup".equals(image.getDisplayName())).findFirst().orElseThrow());
        _click(_get(Button.class, spec -> spec.withText(i18n.text("common.delete"))));
        assertThat(carImageService.findAll()).extracting(CarImage::getDisplayName).doesNotContain("Analyse Cup");
        // After the deletion the hero only has to show some other source, not a particular one.
        assertThat(seasonRaceHero()).isNotEqualTo("/car-images/analyse-cup.png");
    }

    @Test
    void theAwardsAndSupportPagesOpen() {
        UI.getCurrent().navigate("awards");
        assertThat(_get(H2.class, spec -> spec.withText(i18n.text("awards.title")))).isNotNull();
        // The support route is checked through the href values of its anchors.
        UI.getCurrent().navigate("fenlatix");
        assertThat(_find(Anchor.class)).extracting(Anchor::getHref).contains("https://www.paypal.com/paypalme/exampledonor");
    }

    // the better of the two drivers in a ranking mode
    private static String leader(List<RankingRow> rows) {
        // Takes the first of the two test drivers to appear in the list, so other drivers in the
        // shared ranking are skipped.
        return rows.stream().map(RankingRow::driverName).filter(name -> name.equals(ANNA) || name.equals(BRUNO)).findFirst().orElseThrow();
    }

    /**
     * Opens the results page fresh and selects the season race, so the hero reflects whichever car
     * image applies at this moment.
     */
    private String seasonRaceHero() {
        UI.getCurrent().navigate("results");
        selectSeasonRace(_get(Grid.class, spec -> spec.withClasses("results-grid")));
        return _get(Image.class, spec -> spec.withClasses("results-race-hero-image")).getSrc();
    }

    private static void selectSeasonRace(Grid<ResultOverview> grid) {
        // Rows come from the grid's data through Karibu and are narrowed to this server before the
        // season race is picked by its day.
        grid.select(mine(GridKt._findAll(grid)).stream().filter(result -> result.timestamp().startsWith(SEASON_RACE)).findFirst().orElseThrow());
    }

    @SuppressWarnings("unchecked")
    private <V> void assertFilter(Grid<ResultOverview> grid, Class<? extends AbstractField> type,
                                  String labelKey, V value, String... expected) {
        // The field is located by its localized label; the unchecked type lets a single helper
        // serve combo boxes, number fields and text fields alike.
        AbstractField<?, V> field = _get(type, spec -> spec.withLabel(i18n.text(labelKey)));
        V before = field.getValue();
        field.setValue(value);
        assertThat(shown(grid)).as(labelKey).containsOnly(expected);
        // Restores the earlier value, so the next filter check starts without this filter.
        field.setValue(before);
    }

    private Set<String> shown(Grid<ResultOverview> grid) {
        // Reduces each row to its first ten characters, the day, so sessions are compared by date
        // only and duplicates collapse in the set.
        return mine(GridKt._findAll(grid)).stream().map(result -> result.timestamp().substring(0, 10)).collect(Collectors.toSet());
    }

    private void selectTab(String labelKey) {
        _get(Tabs.class, spec -> spec.withClasses("results-tabs")).setSelectedTab(_find(Tab.class).stream()
                .filter(tab -> i18n.text(labelKey).equals(tab.getLabel())).findFirst().orElseThrow());
    }

    @SuppressWarnings("unchecked")
    private <T> List<T> detailRows(Class<T> type) {
        // Reads the grid inside the last results-tab-content div; type.cast throws if a row has
        // another type.
        Grid<Object> grid = _get(_find(Div.class, spec -> spec.withClasses("results-tab-content")).getLast(), Grid.class);
        List<T> rows = new ArrayList<>();
        GridKt._findAll(grid).forEach(row -> rows.add(type.cast(row)));
        return rows;
    }

    private static List<ResultOverview> mine(List<ResultOverview> results) {
        return results.stream().filter(result -> SERVER.equals(result.serverName())).toList();
    }

    private static StatisticsFilter filter(String period, String track, String driver, String search) {
        // Only period, track, driver and search vary; the other filter fields stay empty or null
        // and the final flag stays false.
        return new StatisticsFilter(period, "", track, "", "", null, null, driver, "", search, false);
    }

    // A result as the dedicated server posts it; the last entry collides with the first and gets a penalty.
    private void postResult(String type, String track, LocalDateTime start, int minutes, Long serverId, Entry... entries)
            throws Exception {
        List<Object> drivers = new ArrayList<>();
        List<Object> cars = new ArrayList<>();
        List<Object> laps = new ArrayList<>();
        List<Object> standings = new ArrayList<>();
        for (int index = 0; index < entries.length; index++) {
            Entry entry = entries[index];
            // Keys are small maps of player id and session type, so the same driver gets a
            // different key in each session.
            Map<String, String> driverKey = Map.of("a", entry.steamId(), "b", type);
            Map<String, String> carKey = Map.of("a", "car-" + entry.steamId(), "b", type);
            drivers.add(Map.of("guid", driverKey, "player_id", entry.steamId(), "first_name", entry.first(),
                    "last_name", entry.last(), "nation", "DE"));
            cars.add(Map.of("car_id", carKey, "driver_guid", driverKey, "model_mechanical_preset", entry.preset(),
                    "model_displayname", entry.car(), "race_number", 7 + index, "performance_indicator", entry.pi()));
            for (int lap = 0; lap < entry.laps(); lap++) {
                // Each lap is 100 ms slower than the one before, for example 107000, 107100 and
                // 107200 over three laps.
                int time = entry.lapMs() + lap * 100;
                laps.add(Map.of("driver_key", driverKey, "car_key", carKey, "time", time,
                        "split", List.of(time / 3, time / 3, time - 2 * (time / 3)), "flags", 0, "valid", true));
            }
            // Starting positions follow the order of the entries, beginning at 1.
            standings.add(Map.of("car_id", carKey, "starting_position", index + 1, "energy_source_type", "Fuel"));
        }
        // Copied into a LinkedHashMap because Map.of is immutable and has overloads for at most
        // ten pairs. The end timestamp is the start plus the session length, for example 25
        // minutes after the season race starts.
        Map<String, Object> result = new LinkedHashMap<>(Map.of("server_name", SERVER, "session_name", type, "session_type", type,
                "track_name", track, "track_layout_name", "GP", "session_started_at", start.format(RESULT_TIME),
                "timestamp", start.plusMinutes(minutes).format(RESULT_TIME), "drivers", drivers, "cars", cars, "laps", laps));
        result.put("car_standings", standings);
        // Sessions with one entry get no collision and no penalty.
        if (entries.length > 1) {
            Object lastCar = ((Map<?, ?>) cars.getLast()).get("car_id");
            // The last car collides with the first, and below it receives one cleared penalty of
            // 5000 ms.
            result.put("collisions", List.of(Map.of("car_id", lastCar, "driver", entries[entries.length - 1].first(),
                    "target", entries[0].first(), "damage", "LOW")));
            result.put("penalty_collection", Map.of("session_penalties", List.of(Map.of("car_id", lastCar,
                    "pending_penalties", List.of(), "cleared_penalties", List.of(Map.of("penalty_data", Map.of("penalty_time_ms", 5000)))))));
        }
        // The optional serverId query parameter ties the result to a server instance; each post
        // must be answered with 200 and the body "OK".
        mockMvc.perform(post("/api/acevo/results" + (serverId == null ? "" : "?serverId=" + serverId))
                        .contentType(MediaType.APPLICATION_JSON).content(objectMapper.writeValueAsString(result)))
                .andExpect(status().isOk())
                .andExpect(content().string("OK"));
    }

}
