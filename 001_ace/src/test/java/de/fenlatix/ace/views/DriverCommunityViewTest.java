/*
 * Exercises the public community profile and the driver hub in a mocked Vaadin UI backed by the
 * Spring context. Results are posted with MockMvc, rows are read back through the repositories,
 * and the pages are driven with Karibu locators. setup builds a fresh mocked UI before each test
 * and tearDown discards it. The first test finds a driver by steam id, slug or name and checks
 * best laps, downloads and search. The second signs a driver in by writing the profile id into the
 * HTTP session, then edits links, uploads media and files, publishes, deletes and logs out.
 */
package de.fenlatix.ace.views;

import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static com.github.mvysny.kaributesting.v10.NotificationsKt.clearNotifications;
import static com.github.mvysny.kaributesting.v10.NotificationsKt.expectNotifications;
import static com.github.mvysny.kaributesting.v10.UploadKt._upload;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.github.mvysny.kaributesting.v10.Routes;
import com.github.mvysny.kaributesting.v10.spring.MockSpringServlet;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.router.QueryParameters;
import com.vaadin.flow.server.VaadinSession;

import de.fenlatix.ace.AcevoApplicationTest;
import de.fenlatix.ace.persistence.DriverProfile;
import de.fenlatix.ace.persistence.DriverProfileUpload;
import de.fenlatix.ace.persistence.repository.DriverProfileRepository;
import de.fenlatix.ace.persistence.repository.DriverProfileUploadRepository;
import de.fenlatix.ace.security.CurrentDriverSessionService;
import de.fenlatix.ace.services.DriverProfileQueryService.BestLapRow;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

/*
 * The driver pages: the public community profile and the own driver hub.
 */
class DriverCommunityViewTest extends AcevoApplicationTest {

    /**
     * Used as player_id inside RESULT and again as the repository lookup key, so the posted result
     * must be what creates the profile for this id.
     */
    private static final String STEAM_ID = "76561190000000931";
    /**
     * DRIVER and CAR are pasted raw through %1$s and %2$s into RESULT, so they must stay valid
     * JSON objects; every lap repeats the same two objects to link it to the driver and car.
     */
    private static final String DRIVER = "{\"a\":\"9311\",\"b\":\"1\"}";
    private static final String CAR = "{\"a\":\"9312\",\"b\":\"1\"}";
    /**
     * The two valid laps take 88000 ms and 87300 ms; the lower one, 87300 ms, is 1 min 27.300 s,
     * which the best-lap grid must show as "01:27.300".
     */
    private static final String RESULT = """
            {"server_name":"Community Test","session_name":"Race","session_type":"RACE","track_name":"Spa","track_layout_name":"GP",
             "session_started_at":"01.12.2026 20:00:00","timestamp":"01.12.2026 20:20:00","season_guid":{"a":"4564210","b":"931"},
             "drivers":[{"guid":%1$s,"player_id":"%3$s","first_name":"Nora","last_name":"Lindqvist","nickname":"nlind","nation":"SE"}],
             "cars":[{"car_id":%2$s,"driver_guid":%1$s,"model_mechanical_preset":"preset_992c_mech_1","model_displayname":"Porsche 911 GT3 Cup (992)","race_number":9}],
             "laps":[{"driver_key":%1$s,"car_key":%2$s,"time":88000,"split":[29300,29300,29400],"flags":0,"valid":true},
                     {"driver_key":%1$s,"car_key":%2$s,"time":87300,"split":[29000,29100,29200],"flags":0,"valid":true}],
             "car_standings":[{"car_id":%2$s,"starting_position":1,"total_km":14}],"collisions":[],"penalty_collection":{"session_penalties":[]}}
            """.formatted(DRIVER, CAR, STEAM_ID);

    @Autowired
    private ApplicationContext ctx;
    @Autowired
    private MockMvc mvc;
    @Autowired
    private DriverProfileRepository profileRepository;
    @Autowired
    private DriverProfileUploadRepository uploadRepository;
    @Autowired
    private CurrentDriverSessionService driverSession;

    @BeforeEach
    void setup() {
        // Views are discovered from the de.fenlatix.ace package, and MockSpringServlet lets them
        // take their beans from ctx; each test gets its own UI and session.
        MockVaadin.setup(UI::new, new MockSpringServlet(new Routes().autoDiscoverViews("de.fenlatix.ace"), ctx, UI::new));
    }

    @AfterEach
    void tearDown() {
        MockVaadin.tearDown();
    }

    @Test
    void driverProfileBySteamIdSlugOrNameWithBestLapsAndPublicDownloads() throws Exception {
        // The status is asserted before the lookup below, so a rejected post fails here rather
        // than as a missing profile.
        mvc.perform(post("/api/acevo/results").contentType(MediaType.APPLICATION_JSON).content(RESULT)).andExpect(status().isOk());
        DriverProfile nora = profileRepository.findBySteamId64(STEAM_ID).orElseThrow();
        // One public and one private download with identical files, so only the visibility flag
        // separates what the profile may list.
        upload(nora, "Nora public setup", true);
        upload(nora, "Nora private setup", false);

        open(STEAM_ID);
        @SuppressWarnings("unchecked")
        Grid<BestLapRow> bestLaps = _get(Grid.class);
        // Only the first row of the best-lap grid is checked; the single posted session gives
        // exactly one car.
        assertEquals("01:27.300", bestLaps.getGenericDataView().getItems().findFirst().orElseThrow().bestLap());
        String downloads = text("community-profile-downloads");
        assertTrue(downloads.contains("Nora public setup"), downloads);
        assertFalse(downloads.contains("Nora private setup"), downloads);
        // The same card must appear when the driver parameter is the slug or the full display
        // name.
        for (String key : List.of(nora.getSlug(), "Nora Lindqvist")) {
            open(key);
            assertTrue(text("community-profile-card").contains("Nora Lindqvist"), key);
        }
        // An unknown id must show no card; _find returns an empty list where _get would fail on no
        // match.
        open("76561190000009999");
        assertTrue(_find(Div.class, spec -> spec.withClasses("community-profile-card")).isEmpty());

        // The text field is looked up inside the search box div, so only that box's field is
        // matched.
        TextField search = _get(_get(Div.class, spec -> spec.withClasses("community-search-box")), TextField.class);
        // "Lindq" is a prefix of the last name and must suggest Nora; "Lindqxx" matches no part of
        // the name and must not.
        _setValue(search, "Lindq");
        assertTrue(text("community-suggestions").contains("Nora Lindqvist"));
        _setValue(search, "Lindqxx");
        assertFalse(text("community-suggestions").contains("Nora Lindqvist"));
    }

    private void open(String driver) {
        // Opens the community route with the key as the driver query parameter, the same way a
        // link would.
        UI.getCurrent().navigate("community", QueryParameters.of("driver", driver));
    }

    private static String text(String className) {
        // getTextRecursively joins the text of the div and all its children, so callers can check
        // with contains.
        return _get(Div.class, spec -> spec.withClasses(className)).getElement().getTextRecursively();
    }

    /**
     * Saves a download row straight through the repository, skipping the upload UI; the stored
     * path points at spa.json in DATA_DIR.
     */
    private void upload(DriverProfile profile, String name, boolean publicVisible) {
        DriverProfileUpload upload = new DriverProfileUpload();
        upload.setDriverProfile(profile);
        upload.setOriginalFileName("spa.json");
        upload.setDisplayName(name);
        upload.setStoredFileName("spa.json");
        upload.setStoredPath(DATA_DIR.resolve("spa.json").toString());
        upload.setCategory("setup");
        upload.setDescription("Spa setup");
        upload.setUploadedAt(LocalDateTime.now());
        upload.setPublicVisible(publicVisible);
        uploadRepository.save(upload);
    }

    @Test
    void driverEditsProfileUploadsMediaAndFilesAndPublishesThem() throws Exception {
        // Opening the hub before a driver is signed in must still render DriverProfilesView.
        UI.getCurrent().navigate("driver/profile");
        _get(DriverProfilesView.class);

        DriverProfile profile = new DriverProfile();
        profile.setSteamId64("76561190000000941");
        profile.setDisplayName("Mira Hub");
        profile.setSlug("mira-hub");
        profile = profileRepository.save(profile);
        // Signs the driver in by putting the profile id into the HTTP session under the attribute
        // the session service reads; navigating again reloads the hub for that profile.
        VaadinSession.getCurrent().getSession().setAttribute(CurrentDriverSessionService.DRIVER_PROFILE_ID_ATTRIBUTE, profile.getId());
        UI.getCurrent().navigate("driver/profile");

        _setValue(_get(TextField.class, spec -> spec.withLabel("Twitch")), "mira_tv");
        _setValue(_get(TextField.class, spec -> spec.withLabel("X")), "twitter.com/mira");
        _setValue(_get(TextField.class, spec -> spec.withLabel("Website")), "mira.example");
        _click(_get(Button.class, spec -> spec.withText("Profil speichern")));
        DriverProfile saved = profileRepository.findById(profile.getId()).orElseThrow();
        assertEquals("https://www.twitch.tv/mira_tv", saved.getTwitchUrl());
        assertEquals("https://x.com/mira", saved.getXUrl());
        assertEquals("https://mira.example", saved.getWebsiteUrl());

        // Upload components are picked by position: 0 is the avatar, 1 the banner and 2 the
        // download file, so changing their order on the page breaks these lookups.
        _upload(_find(Upload.class).get(0), "avatar.png", "image/png", new byte[] {1, 2, 3});
        _upload(_find(Upload.class).get(1), "banner.png", "image/png", new byte[] {4, 5, 6});
        saved = profileRepository.findById(profile.getId()).orElseThrow();
        assertTrue(saved.getProfileImageUrl().startsWith("/community/media/"), saved.getProfileImageUrl());
        assertTrue(saved.getProfileBannerUrl().startsWith("/community/media/"), saved.getProfileBannerUrl());

        // Clears earlier notifications so that expectNotifications sees only the two rejections,
        // in this order.
        clearNotifications();
        // An empty download name and an empty description are each rejected with their own
        // message.
        uploadFile("", "Wet setup");
        uploadFile("Spa setup", "");
        expectNotifications("Upload fehlgeschlagen: Bitte einen Download-Namen angeben.",
                "Upload fehlgeschlagen: Bitte eine Beschreibung angeben.");
        // The checkbox is set before the upload so the new row is saved as public straight away.
        _setValue(_get(Checkbox.class, spec -> spec.withLabel("In der Community als Download anzeigen")), true);
        // The download is named "Banner" on purpose, so the banner upload below can be checked
        // against a row of the same name.
        uploadFile("Banner", "Wet setup");
        DriverProfileUpload file = files(profile).get(0);
        assertTrue(file.isPublicVisible());
        // The stored file must hold exactly the uploaded bytes.
        assertEquals("{\"spa\":1}", Files.readString(Path.of(file.getStoredPath())));
        // a new banner replaces the old one, not a download of the same name
        _upload(_find(Upload.class).get(1), "banner.png", "image/png", new byte[] {7, 8});
        // Exactly one setup row remains, and it keeps its original id.
        assertEquals(List.of(file.getId()), files(profile).stream().map(DriverProfileUpload::getId).toList());

        // the publish toggle saves the same row again and again
        Checkbox publish = _get(Checkbox.class, spec -> spec.withLabel("In Community veroeffentlichen"));
        // Each value is read back from a fresh repository query, so a stale or duplicated row
        // would fail the check.
        for (boolean visible : List.of(false, true, false)) {
            _setValue(publish, visible);
            assertEquals(visible, files(profile).get(0).isPublicVisible());
        }

        // Deleting must remove both the row and the stored file on disk.
        _click(_get(Button.class, spec -> spec.withClasses("driver-hub-upload-delete")));
        assertTrue(files(profile).isEmpty());
        assertFalse(Files.exists(Path.of(file.getStoredPath())));

        // Navigating to the logout route alone must end the driver's authentication.
        UI.getCurrent().navigate("driver/logout");
        assertFalse(driverSession.isDriverAuthenticated());
    }

    private void uploadFile(String name, String description) {
        // Name and description must be set before the upload, since the upload uses the field
        // values present when it arrives.
        _setValue(_get(TextField.class, spec -> spec.withLabel("Download-Name")), name);
        _setValue(_get(TextArea.class, spec -> spec.withLabel("Beschreibung")), description);
        _upload(_find(Upload.class).get(2), "spa.json", "application/json", "{\"spa\":1}".getBytes(StandardCharsets.UTF_8));
    }

    private List<DriverProfileUpload> files(DriverProfile profile) {
        // Rows come newest first, and only category "setup" is kept, so get(0) is the latest
        // download file.
        return uploadRepository.findByDriverProfileOrderByUploadedAtDesc(profile).stream()
                .filter(upload -> "setup".equals(upload.getCategory()))
                .toList();
    }
}
