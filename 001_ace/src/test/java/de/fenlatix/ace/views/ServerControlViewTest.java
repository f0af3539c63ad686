/*
 * Drives the server admin page through Karibu's mocked Vaadin UI, and the schedule endpoints
 * through MockMvc and real HTTP calls on the random port. A UI test logs in as admin and navigates
 * to the "server" route with a serverId query parameter. It then finds components by label or
 * button text, and checks the notifications and the state that the injected services have stored.
 * Tests that add instances delete them in finally blocks, so later tests see the instance count
 * they expect. The nested StartUp class checks the start-up jobs from the same Spring context.
 */
package de.fenlatix.ace.views;

import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static com.github.mvysny.kaributesting.v10.NotificationsKt.expectNotifications;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.github.mvysny.kaributesting.v10.NavigatorKt;
import com.github.mvysny.kaributesting.v10.Routes;
import com.github.mvysny.kaributesting.v10.spring.MockSpringServlet;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.textfield.IntegerField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.timepicker.TimePicker;
import com.vaadin.flow.router.QueryParameters;

import de.fenlatix.ace.AcevoApplicationTest;
import de.fenlatix.ace.eumeration.AceConfigKey;
import de.fenlatix.ace.persistence.AceServerInstance;
import de.fenlatix.ace.persistence.AceServerProfile;
import de.fenlatix.ace.persistence.services.AceConfigService;
import de.fenlatix.ace.persistence.services.AceSchemaMigrationService;
import de.fenlatix.ace.persistence.services.AceServerInstanceService;
import de.fenlatix.ace.security.AdminAuthService;
import de.fenlatix.ace.services.AceServerProcessService;
import de.fenlatix.ace.services.AceServerScheduleService;
import de.fenlatix.ace.services.AceServerScheduleService.ScheduleItem;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.time.LocalTime;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.ApplicationContext;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

/*
 * The admin page `server` driven through Karibu, the legacy schedule API and the start-up jobs, in a context of their own:
 * its database starts with one server instance (the last one may not be deleted), the Wine and dedicated server
 * stand-ins run the servers, and the web traffic log has short thresholds.
 */
@SpringBootTest(useMainMethod = SpringBootTest.UseMainMethod.ALWAYS, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ServerControlViewTest extends AcevoApplicationTest {

    /**
     * Preset name shared by the profile grid selection, the schedule rules and the JSON request
     * bodies. Grid lookups compare it with equals, so it must match a stored profile name exactly.
     */
    private static final String RED_BULL = "Red Bull Ring F1 Sprint";

    @Autowired
    private ApplicationContext ctx;
    @Autowired
    private AceServerInstanceService instanceService;
    @Autowired
    private AceServerProcessService processService;
    @Autowired
    private AceServerScheduleService scheduleService;
    @Autowired
    private AceConfigService configService;
    @Autowired
    private AdminAuthService adminAuthService;
    @Autowired
    private MockMvc mockMvc;

    /**
     * These properties are registered before the context starts. The 100 ms slow threshold and the
     * 10-second summary interval let the slow-request and summary log lines appear while a test is
     * still running. The server-page data directory gives this context its own data folder under
     * DATA_DIR.
     */
    @DynamicPropertySource
    static void standIns(DynamicPropertyRegistry registry) {
        registry.add("acevo.paths.data-dir", () -> DATA_DIR.resolve("server-page").toString());
        registry.add("acevo.wine.binary", () -> STUBS.resolve("wine").toString());
        registry.add("acevo.web-traffic.logging.slow-request-threshold-ms", () -> "100");
        registry.add("acevo.web-traffic.logging.summary-interval-seconds", () -> "10");
    }

    /**
     * Config values are written before MockVaadin.setup. Auto-discovering routes under the
     * application package lets navigate() resolve both "server" and the login view. LANGUAGE "en"
     * matches the English labels and button texts used below; some notifications are still
     * expected in German.
     */
    @BeforeEach
    void setup() throws IOException {
        // The directory returned by standInServer is stored as STEAM_SERVER_PATH, which the Start,
        // Apply and Restart buttons below work against.
        Path server = standInServer(DATA_DIR.resolve("server-page-standin"), "{\"lap_seconds\": 600}");
        configService.setValue(AceConfigKey.STEAM_SERVER_PATH, server.toString());
        configService.setValue(AceConfigKey.GUI_ADMIN_PASSWORD, "server-page-secret");
        configService.setValue(AceConfigKey.LANGUAGE, "en");
        MockVaadin.setup(UI::new, new MockSpringServlet(new Routes().autoDiscoverViews("de.fenlatix.ace"), ctx, UI::new));
    }

    /**
     * Karibu is torn down first, then every server id the process service still knows is stopped,
     * so a failed test does not leave a running server behind for the next one.
     */
    @AfterEach
    void tearDown() {
        MockVaadin.tearDown();
        processService.getServerIds().forEach(processService::stopServer);
    }

    @Test
    void theServerLinkNeedsTheAdminLoginAndThenSelectsItsServer() {
        int id = instanceService.addInstance().getId().intValue();
        try {
            UI.getCurrent().navigate("server", QueryParameters.of("serverId", String.valueOf(id)));
            NavigatorKt.expectView(LoginView.class);

            openServerPage(id);
            NavigatorKt.expectView(ServerControlView.class);
            assertThat(_get(ComboBox.class, spec -> spec.withLabel("Server")).getValue()).isEqualTo(id);
            assertThat(field("Instance name").getValue()).isEqualTo(instanceService.findById((long) id).orElseThrow().getName());
        } finally {
            // Removed in finally so that an assertion failure does not leave an extra instance
            // behind.
            instanceService.deleteInstance((long) id);
        }
    }

    @Test
    void addsDuplicatesAndDeletesServersButKeepsARunningAndTheLastOne() {
        openServerPage(instanceService.findAllInstances().get(0).getId());
        click("Add server");
        expectNotifications("Server added");
        AceServerInstance added = selected();
        assertThat(added.getName()).isEqualTo(field("Instance name").getValue());
        click("Duplicate server");
        expectNotifications("Server duplicated");
        AceServerInstance copy = selected();
        assertThat(copy.getName()).isEqualTo(added.getName() + " Kopie");
        assertThat(copy.getTcpPort()).isNotEqualTo(added.getTcpPort());

        click("Start Server");
        expectNotifications("ACEvo Steam Server " + copy.getId() + " wurde gestartet.");
        click("Delete server");
        expectNotifications("A running server cannot be deleted. Stop it first.");
        click("Stop Server");
        expectNotifications("ACEvo Steam Server " + copy.getId() + " wurde gestoppt.");
        click("Delete server");
        expectNotifications("Server deleted");
        // The combobox value type is Integer (see selected()), so the Long id is narrowed before
        // it is set.
        _setValue(_get(ComboBox.class, spec -> spec.withLabel("Server")), added.getId().intValue());
        click("Delete server");
        expectNotifications("Server deleted");

        // Only the instance the database started with is left, so the next delete must hit the
        // last-instance rule and change nothing.
        assertThat(instanceService.findAllInstances()).hasSize(1);
        click("Delete server");
        expectNotifications("Mindestens eine Server-Instanz muss bestehen bleiben.");
        assertThat(instanceService.findAllInstances()).hasSize(1);
    }

    @Test
    void votingLimitsAreSavedAndShownAgain() {
        long id = instanceService.addInstance().getId();
        try {
            openServerPage(id);
            _setValue(_get(Checkbox.class, spec -> spec.withLabel("Community votings on this server")), true);
            _setValue(_get(IntegerField.class, spec -> spec.withLabel("Votes required")), 2);
            _setValue(_get(IntegerField.class, spec -> spec.withLabel("Voting duration (minutes)")), 30);
            _setValue(_get(IntegerField.class, spec -> spec.withLabel("Max. race laps")), 12);
            _setValue(_get(ComboBox.class, spec -> spec.withLabel("Switch mode after a successful voting")), "applyPresetRestartWaitEmpty");

            openServerPage(id);
            assertThat(_get(Checkbox.class, spec -> spec.withLabel("Community votings on this server")).getValue()).isTrue();
            assertThat(_get(IntegerField.class, spec -> spec.withLabel("Votes required")).getValue()).isEqualTo(2);
            assertThat(_get(IntegerField.class, spec -> spec.withLabel("Voting duration (minutes)")).getValue()).isEqualTo(30);
            assertThat(_get(IntegerField.class, spec -> spec.withLabel("Max. race laps")).getValue()).isEqualTo(12);
            assertThat(_get(ComboBox.class, spec -> spec.withLabel("Switch mode after a successful voting")).getValue())
                    .isEqualTo("applyPresetRestartWaitEmpty");
        } finally {
            instanceService.deleteInstance(id);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void theScheduleEditorSavesARuleAndValidatesAppliesAndRestartsWithItsSetup() {
        long id = instanceService.addInstance().getId();
        try {
            openServerPage(id);
            _setValue(field("Rule name"), "Evening");
            // an instance setting saved meanwhile keeps the unsaved rule
            _setValue(_get(Checkbox.class, spec -> spec.withLabel("Start with the program")), true);
            _setValue(_get(Checkbox.class, spec -> spec.withLabel("Sa")), false);
            _setValue(_get(Checkbox.class, spec -> spec.withLabel("So")), false);
            _setValue(_get(TimePicker.class, spec -> spec.withLabel("From")), LocalTime.of(19, 0));
            _setValue(_get(TimePicker.class, spec -> spec.withLabel("To")), LocalTime.of(19, 30));
            // The page holds several grids, so the preset grid is picked by bean type
            // AceServerProfile. Its RED_BULL row is then selected, and "Add setup" copies that
            // selection into the rule's preset list.
            Grid<AceServerProfile> presets = _find(Grid.class).stream().filter(grid -> grid.getBeanType() == AceServerProfile.class)
                    .findFirst().orElseThrow();
            presets.select(presets.getListDataView().getItems().filter(profile -> RED_BULL.equals(profile.getName())).findFirst().orElseThrow());
            click("Add setup");
            click("Save rule");
            expectNotifications("Schedule saved");
            AceServerInstance instance = instanceService.findById(id).orElseThrow();
            assertThat(scheduleService.getScheduleItems(instance)).singleElement().satisfies(rule -> {
                assertThat(rule.name()).isEqualTo("Evening");
                assertThat(rule.daysOfWeek()).containsExactly(1, 2, 3, 4, 5);
                assertThat(rule.timeFrom() + "-" + rule.timeTo()).isEqualTo("19:00-19:30");
                assertThat(rule.presetNames()).containsExactly(RED_BULL);
                assertThat(rule.restartMode()).isEqualTo("applyPresetAndRestartIfRunning");
            });
            assertThat(instance.isRestartScheduleEnabled()).isTrue();

            // The saved setup is used three ways in turn: validating the instance config, applying
            // the preset (the server info then reports the preset's track name) and restarting,
            // after which the server must be running.
            click("Validate setup");
            expectNotifications("Konfiguration von ACEvo Steam Server " + id + " ist gültig.");
            click("Apply setup");
            expectNotifications("Preset angewendet: " + RED_BULL);
            assertThat(processService.getServerInfo((int) id).trackDisplayName()).isEqualTo("Red Bull Ring / GP");
            click("Restart with setup");
            expectNotifications("ACEvo Steam Server " + id + " wurde gestartet.");
            assertThat(processService.isRunning((int) id)).isTrue();

            // The schedule toggle persists as soon as it changes, with no extra save.
            _setValue(_get(Checkbox.class, spec -> spec.withLabel("Schedule active")), false);
            assertThat(instanceService.findById(id).orElseThrow().isRestartScheduleEnabled()).isFalse();
        } finally {
            // Stopped before deletion, because the view refuses to delete a running server.
            processService.stopServer((int) id);
            instanceService.deleteInstance(id);
        }
    }

    @Test
    void theLegacyScheduleApiReadsAndWritesTheSingleRule() throws Exception {
        long id = instanceService.findAllInstances().get(0).getId();
        mockMvc.perform(post("/api/servers/{id}/schedule", id).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"enabled\":true,\"daysOfWeek\":\"6,7\",\"time\":\"03:30\",\"presetName\":\"" + RED_BULL + "\",\"graceSeconds\":10}"))
                .andExpect(jsonPath("$.daysOfWeek").value("6,7"));
        mockMvc.perform(get("/api/servers/{id}/schedule", id))
                .andExpect(jsonPath("$.enabled").value(true))
                .andExpect(jsonPath("$.timezone").value("Europe/Berlin"))
                .andExpect(jsonPath("$.graceSeconds").value(10))
                .andExpect(jsonPath("$.time").value("03:30"))
                .andExpect(jsonPath("$.presetName").value(RED_BULL))
                .andExpect(jsonPath("$.restartMode").value("applyPresetAndRestartIfRunning"));
        mockMvc.perform(post("/api/servers/{id}/schedule", id).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"enabled\":false,\"daysOfWeek\":\" \",\"time\":\"\"}"))
                .andExpect(jsonPath("$.enabled").value(false))
                .andExpect(jsonPath("$.daysOfWeek").value("1,2,3,4,5,6,7"))
                .andExpect(jsonPath("$.time").value("19:00"));
        mockMvc.perform(get("/api/servers/{id}/schedule", 9999)).andExpect(status().isNotFound());
        mockMvc.perform(post("/api/servers/{id}/schedule", 9999).contentType(MediaType.APPLICATION_JSON).content("{}"))
                .andExpect(status().isNotFound());
    }

    /**
     * Logs in with the password written in setup, then navigates. Calling it again rebuilds the
     * view from stored data.
     */
    private void openServerPage(long id) {
        adminAuthService.login("server-page-secret");
        UI.getCurrent().navigate("server", QueryParameters.of("serverId", String.valueOf(id)));
    }

    /**
     * Reads the Integer id from the Server combobox and loads that instance. orElseThrow fails the
     * test if the selected id no longer exists.
     */
    private AceServerInstance selected() {
        Integer id = (Integer) _get(ComboBox.class, spec -> spec.withLabel("Server")).getValue();
        return instanceService.findById(id.longValue()).orElseThrow();
    }

    /**
     * Karibu's _get fails unless exactly one TextField carries this label, so labels must stay
     * unique on the page.
     */
    private static TextField field(String label) {
        return _get(TextField.class, spec -> spec.withLabel(label));
    }

    /**
     * Buttons are matched by their visible text, so renaming a button text breaks these tests.
     */
    private static void click(String text) {
        _click(_get(Button.class, spec -> spec.withText(text)));
    }


    /*
     * The jobs that run from the program's start: schema migration, restart scheduler, web traffic log, PWA resources.
     */
    @Nested
    @ExtendWith(OutputCaptureExtension.class)
    class StartUp {

        @Autowired
        private AceSchemaMigrationService migrationService;
        @Autowired
        private JdbcTemplate jdbc;
        @LocalServerPort
        private int port;

        @Test
        void theMigrationBringsADatabaseOfAnEarlierStartUpToDateAndKeepsItsData() {
            int instances = instanceService.findAllInstances().size();
            jdbc.execute("ALTER TABLE ace_server_instance DROP COLUMN community_voting_restart_mode");
            jdbc.update("UPDATE ace_server_instance SET restart_schedule_days = NULL, community_voting_max_race_laps = NULL");

            migrationService.migrate();
            migrationService.migrate();

            // containsExactly on row.values() depends on the order of the columns in this SELECT.
            assertThat(jdbc.queryForList("SELECT community_voting_restart_mode, restart_schedule_days, community_voting_max_race_laps FROM ace_server_instance"))
                    .hasSize(instances)
                    .allSatisfy(row -> assertThat(row.values()).containsExactly("applyPresetRestartAfterRace", "1,2,3,4,5,6,7", 40));
        }

        @Test
        void theSchedulerAppliesADueRule() throws InterruptedException {
            AceServerInstance instance = instanceService.addInstance();
            try {
                instance.setRestartScheduleEnabled(true);
                scheduleService.saveScheduleItems(instance, List.of(new ScheduleItem(null, "Ganzer Tag", true, List.of(), "00:00", "23:59",
                        List.of(RED_BULL), "applyPresetOnly", 0, "", 0, null),
                        new ScheduleItem(null, "Neustart ohne Setup", true, List.of(), "00:00", "23:59", List.of(), "restartOnly", 0, "", 0, null)));

                // Reloads the instance on each poll, because the scheduler updates the stored
                // rules rather than the copy held here.
                await(() -> scheduleService.getScheduleItems(instanceService.findById(instance.getId()).orElseThrow()).stream()
                        .noneMatch(item -> item.lastRunKey().isBlank()));
                assertThat(instanceService.findById(instance.getId()).orElseThrow().getProfile().getName()).isEqualTo(RED_BULL);
            } finally {
                instanceService.deleteInstance(instance.getId());
            }
        }

        @Test
        void webRequestsAreLoggedAsSlowRequestsAndAsSummary(CapturedOutput output) throws Exception {
            long id = instanceService.addInstance().getId();
            try {
                send(HttpRequest.newBuilder(uri("/api/servers/" + id + "/restart-with-preset")).header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString("{\"presetName\":\"" + RED_BULL + "\",\"startIfStopped\":true}")));
                assertThat(output.getOut()).containsPattern(
                        "WEB_TRAFFIC slow method=POST path=/api/servers/\\{id}/restart-with-preset status=200 durationMs=\\d+ client=127\\.0\\.0\\.0/24");
                await(() -> send(HttpRequest.newBuilder(uri("/api/servers/" + id + "/schedule"))).statusCode() == 200
                        && output.getOut().contains("WEB_TRAFFIC summary"));
                assertThat(output.getOut()).containsPattern("WEB_TRAFFIC summary windowSeconds=\\d+ requests=\\d+ rpm=\\d+ active=\\d+ slow=\\d+ "
                        + "statuses=\\[.*200=\\d+.*] topRoutes=\\[.*/api/servers/\\{id}/.*] topClients=\\[.*127\\.0\\.0\\.0/24=\\d+");
            } finally {
                // The restart-with-preset call started this server, so it is stopped before the
                // instance is deleted.
                processService.stopServer((int) id);
                instanceService.deleteInstance(id);
            }
        }

        @Test
        void theAppIsInstallableWithItsManifestAndOfflinePage() {
            HttpResponse<String> manifest = send(HttpRequest.newBuilder(uri("/manifest.webmanifest")));
            assertThat(manifest.statusCode()).isEqualTo(200);
            assertThat(manifest.body()).contains("\"name\":\"ACEvo Server Launcher\"", "\"short_name\":\"ACEVO\"", "\"display\":\"standalone\"",
                    "icons/icon-512x512-512x512.png");
            HttpResponse<String> offline = send(HttpRequest.newBuilder(uri("/offline/offline.html")));
            assertThat(offline.statusCode()).isEqualTo(200);
            assertThat(offline.body()).contains("You are offline");
        }

        private URI uri(String path) {
            return URI.create("http://127.0.0.1:" + port + path);
        }

        /**
         * Each call builds its own HttpClient and closes it with try-with-resources. The checked
         * IOException and InterruptedException are rethrown as IllegalStateException, so send can
         * be called inside the await lambda.
         */
        private HttpResponse<String> send(HttpRequest.Builder request) {
            try (HttpClient client = HttpClient.newHttpClient()) {
                return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
            } catch (IOException | InterruptedException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }
}
