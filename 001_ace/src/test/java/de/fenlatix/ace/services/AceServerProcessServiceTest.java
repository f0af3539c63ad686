/*
 * Drives the server process service end to end against the scripts under STUBS: start, restart and
 * stop, bulk and auto start, setup validation, presets over the HTTP API, import of a played
 * session, the public page, crash handling and SteamCMD updates. Most tests first call useStandIn,
 * which builds a server directory in the temp dir from JSON settings such as crash delay or lap
 * time and stores its path in STEAM_SERVER_PATH. They then call testServer, which reuses or adds
 * the one instance named TEST_SERVER and resets its flags before applying the test's own.
 * Asynchronous outcomes such as imports, crashes and updates are polled with await. After each
 * test every server is stopped and the path cleared, so the next test starts from stopped servers
 * and an unset path.
 */
package de.fenlatix.ace.services;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import de.fenlatix.ace.AcevoApplicationTest;
import de.fenlatix.ace.eumeration.AceConfigKey;
import de.fenlatix.ace.persistence.AceServerInstance;
import de.fenlatix.ace.persistence.repository.RaceSessionRepository;
import de.fenlatix.ace.persistence.services.AceConfigService;
import de.fenlatix.ace.persistence.services.AceServerInstanceService;
import de.fenlatix.ace.persistence.services.AceServerProfileService;
import de.fenlatix.ace.services.AceServerProcessService.ServerActionResult;
import de.fenlatix.ace.services.AceServerProcessService.ServerStatus;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

/*
 * The jobs of the server process service, played with the Wine and dedicated server stand-ins from stubs/.
 * Its own context on a real port (the stand-in server posts its results to it) and with its own database,
 * since it runs beside the shared one.
 */
@SpringBootTest(useMainMethod = SpringBootTest.UseMainMethod.ALWAYS, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class AceServerProcessServiceTest extends AcevoApplicationTest {

    /**
     * Looked up by testServer, so every test edits the same instance instead of adding a new one.
     * It also appears in the start line that the first test expects in the log.
     */
    private static final String TEST_SERVER = "Prozess-Test";

    @Autowired
    private AceServerProcessService processService;
    @Autowired
    private AceServerScheduleService scheduleService;
    @Autowired
    private AceServerAutoStartService autoStartService;
    @Autowired
    private AceServerInstanceService instanceService;
    @Autowired
    private AceServerProfileService profileService;
    @Autowired
    private AceConfigService configService;
    @Autowired
    private AceServerResultsService resultsService;
    @Autowired
    private AceStatisticsService statisticsService;
    @Autowired
    private AceRankingService rankingService;
    @Autowired
    private AceServerLogAnalysisService logAnalysisService;
    @Autowired
    private RaceSessionRepository raceSessionRepository;
    @Autowired
    private DedicatedServerUpdateService updateService;
    @Autowired
    private MockMvc mockMvc;
    /**
     * JUnit gives each test method a fresh directory, so the server built by useStandIn, and the
     * cars.json that the update test deletes, never carry over between tests.
     */
    @TempDir
    private Path tempDir;

    /**
     * Registered before the context is built. Starting a server runs the wine script and an update
     * runs the steamcmd script, both from STUBS, instead of installed programs.
     */
    @DynamicPropertySource
    static void standIns(DynamicPropertyRegistry registry) {
        registry.add("acevo.paths.data-dir", () -> DATA_DIR.resolve("process-test").toString());
        registry.add("acevo.wine.binary", () -> STUBS.resolve("wine").toString());
        registry.add("acevo.steamcmd.path", () -> STUBS.resolve("steamcmd/steamcmd").toString());
    }

    @AfterEach
    void stopServers() {
        // Runs over all known ids, running or not. A second stop only returns a result message, as
        // the first test checks, so no isRunning filter is needed.
        processService.getServerIds().forEach(processService::stopServer);
        // Cleared so that a test which never calls useStandIn, such as the wrong-password update,
        // does not inherit the previous test's server directory.
        configService.setValue(AceConfigKey.STEAM_SERVER_PATH, "");
    }

    @Test
    void serverPageStartsRestartsAndStopsTheServerAndShowsItsLog() throws IOException {
        // The server directory must exist and be configured before startServer, or there is
        // nothing to launch.
        useStandIn("{}");
        int id = testServer(instance -> { });

        ServerActionResult start = processService.startServer(id);
        assertThat(start.success()).as(start.message()).isTrue();
        // A running server carries an empty failure message.
        assertThat(processService.getStatus(id)).isEqualTo(new ServerStatus(true, ""));
        // The schedule service takes a Long id, hence the cast. The restart must leave the server
        // running, which the next line checks.
        assertThat(scheduleService.restartServer((long) id).success()).isTrue();
        assertThat(processService.isRunning(id)).isTrue();
        assertThat(processService.stopServer(id).success()).isTrue();
        assertThat(processService.isRunning(id)).isFalse();
        // Stopping an already stopped server is not an error; the result only says so in its
        // message.
        assertThat(processService.stopServer(id).message()).contains("bereits gestoppt");
        // The tail must hold the start line with the name and the track of the Brands Hatch GP
        // profile, the stop line with the id, and the shutdown line written by the server script.
        assertThat(processService.readLogTail(id))
                .contains("[Server] [Info] Start Server " + TEST_SERVER + " - Brands Hatch / GP", "Stoppe ACEvo Steam Server " + id, "Server shutdown");
    }

    @Test
    void startAllStartsEveryEnabledServer() throws IOException {
        useStandIn("{}");
        testServer(instance -> { });

        ServerActionResult result = processService.startAllServers();

        assertThat(result.success()).as(result.message()).isTrue();
        // Checks every id the service knows, not only TEST_SERVER, so any other instance that
        // startAll should start but does not fails the test.
        assertThat(processService.getServerIds()).allMatch(processService::isRunning);
    }

    @Test
    void startUpStartsTheInstancesMarkedForAutoStart() throws IOException {
        useStandIn("{}");
        int id = testServer(instance -> instance.setAutoStart(true));

        autoStartService.startConfiguredServers();

        // Each id passes only when its running state equals whether it is the test instance: that
        // one must run and all others must stay stopped.
        assertThat(processService.getServerIds()).allMatch(serverId -> processService.isRunning(serverId) == (serverId == id));
    }

    @Test
    void validationNamesTheProblemsAndPassesAGoodSetup() throws Exception {
        // A path inside the temp dir that is never created, so the directory check must fail.
        configService.setValue(AceConfigKey.STEAM_SERVER_PATH, tempDir.resolve("missing").toString());
        int id = testServer(instance -> {
            instance.setCpuAffinityEnabled(true);
            // A descending range; the message below calls it rueckwaerts.
            instance.setCpuAffinityCores("3-1");
            // Above the TCP maximum of 65535, so it must be reported as invalid.
            instance.setHttpPort(70000);
        });
        // All three problems are expected inside the first entry of errors, not as separate
        // entries.
        mockMvc.perform(get("/api/servers/{id}/validation", id))
                .andExpect(jsonPath("$.ok").value(false))
                .andExpect(jsonPath("$.errors[0]").value(allOf(containsString("ACEvo Server Verzeichnis fehlt"),
                        containsString("HTTP Port ist ungültig: 70000"), containsString("CPU-Affinity Bereich ist rueckwaerts: 3-1"))));

        useStandIn("{}");
        // Same name, so the same id is reused. The reset puts affinity back to off and the port
        // back to 18091, which clears every error found above.
        testServer(instance -> { });
        mockMvc.perform(get("/api/servers/{id}/validation", id))
                .andExpect(jsonPath("$.ok").value(true))
                .andExpect(jsonPath("$.errors").isEmpty());
        // Validating a setup must not launch it.
        assertThat(processService.isRunning(id)).isFalse();
    }

    @Test
    void managementApiAppliesAPresetAndRestartsWithIt() throws Exception {
        useStandIn("{}");
        int id = testServer(instance -> { });

        // Applying a preset to a stopped server changes its configured track, and getServerInfo
        // shows it.
        mockMvc.perform(post("/api/servers/{id}/apply-preset", id).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"presetName\":\"Red Bull Ring F1 Sprint\"}"))
                .andExpect(jsonPath("$.ok").value(true))
                .andExpect(jsonPath("$.message").value("Preset angewendet: Red Bull Ring F1 Sprint"));
        assertThat(processService.getServerInfo(id).trackDisplayName()).isEqualTo("Red Bull Ring / GP");
        // The server is stopped at this point; startIfStopped makes the restart launch it with the
        // other preset, which switches the track back to Brands Hatch.
        mockMvc.perform(post("/api/servers/{id}/restart-with-preset", id).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"presetName\":\"Default Brands Hatch GP Race\",\"startIfStopped\":true}"))
                .andExpect(jsonPath("$.ok").value(true));

        assertThat(processService.isRunning(id)).isTrue();
        assertThat(processService.getServerInfo(id).trackDisplayName()).isEqualTo("Brands Hatch / GP");
    }

    @Test
    void aSessionPlayedByTheStandInIsImportedAndShownInResultsStatisticsAndRanking() throws Exception {
        // Settings for the server script, so that one short session is played and posted back to
        // this context's port.
        useStandIn("{\"lap_seconds\": 0.3, \"cycles\": 1}");
        int id = testServer(instance -> { });

        assertThat(processService.startServer(id).success()).isTrue();
        // Polls until a RACE session of this instance is stored with status COMPLETED.
        await(() -> raceSessionRepository.findByServerInstanceIdOrderBySessionStartedAtDescImportedAtDesc((long) id).stream()
                .anyMatch(session -> "RACE".equals(session.getSessionType()) && "COMPLETED".equals(session.getStatus())));
        // Waited for separately: the overview must already count laps before its contents are
        // checked.
        await(() -> races(id).stream().anyMatch(race -> race.lapCount() > 0));

        List<AceServerResultsService.ResultOverview> races = races(id);
        // singleElement requires exactly one race overview for this instance, with six laps and
        // both drivers.
        assertThat(races).singleElement().satisfies(race -> {
            assertThat(race.trackName()).isEqualTo("Brands Hatch");
            assertThat(race.lapCount()).isEqualTo(6);
            assertThat(race.driverNames()).contains("Max Mustermann", "Erika Beispiel");
        });
        // Null filters aggregate over all given races. The track row uses the track and layout
        // label, unlike trackName in the overview.
        assertThat(statisticsService.aggregate(races, null, null).tracks())
                .extracting(AceStatisticsService.AggregateTrackRow::track).contains("Brands Hatch / GP");
        // A window from yesterday to tomorrow includes today's session whatever the clock time.
        assertThat(rankingService.ranking(LocalDate.now().minusDays(1), LocalDate.now().plusDays(1)).overallRows())
                .extracting(AceRankingService.RankingRow::driverName).contains("Max Mustermann");
        // a result whose post loses the race with the live import of the same new drivers still comes in as a file
        await(() -> logAnalysisService.readSessions(id).stream().anyMatch(AceServerLogAnalysisService.LogSession::resultSent));
    }

    @Test
    void thePublicServerPageShowsTheServerOnlineWhileItRuns() throws Exception {
        useStandIn("{}");
        int id = testServer(instance -> {
            instance.setPublicServerPage(true);
            instance.setPublicPageSlug("prozess-test");
        });

        // The page is reached through the slug set above, and only because publicServerPage is
        // true.
        processService.startServer(id);
        mockMvc.perform(get("/servers/prozess-test")).andExpect(content().string(containsString(">Online<")));
        processService.stopServer(id);
        // Once the server is stopped, the same page falls back to the offline text.
        mockMvc.perform(get("/servers/prozess-test")).andExpect(content().string(containsString("Offline or not reported")));
    }

    @Test
    void aStartThatExitsAtOnceFailsWithTheExitCode() throws IOException {
        // Makes the server script exit right away, so the start check sees the process already
        // ended.
        useStandIn("{\"crash_after_seconds\": 0}");
        int id = testServer(instance -> { });

        ServerActionResult result = processService.startServer(id);

        assertThat(result.success()).isFalse();
        // The failure message carries both the exit code and the script's own error output.
        assertThat(result.message()).contains("beendet sich sofort (Exit-Code 3)", "Fatal error: simulated crash");
        // The failed start is kept as the status, with the same message as the start result.
        assertThat(processService.getStatus(id)).isEqualTo(new ServerStatus(false, result.message()));
    }

    @Test
    void aCrashIsShownAsFailureAndRestartsTheServerWhereConfigured() throws Exception {
        // Here the script ends only after the start has succeeded, so the exit counts as a crash
        // and not as a failed start.
        useStandIn("{\"crash_after_seconds\": 3}");
        int id = testServer(instance -> instance.setAutoRestartOnCrash(true));

        assertThat(processService.startServer(id).success()).isTrue();
        // Waits until the monitor records the unexpected exit with its code.
        await(() -> processService.getStatus(id).failureMessage().equals("Prozess unerwartet beendet (Exit-Code 3)"));
        // Directly after the crash the server is down; only the configured auto restart brings it
        // back, which the next wait checks.
        assertThat(processService.isRunning(id)).isFalse();
        await(() -> processService.isRunning(id));
    }

    @Test
    void theDedicatedServerUpdateLogsInWithSteamGuardInstallsAndRestartsTheRunningServer() throws Exception {
        useStandIn("{}");
        int id = testServer(instance -> { });
        assertThat(processService.startServer(id).success()).isTrue();
        // Removed so that its return proves the update wrote the server files again.
        Files.delete(tempDir.resolve("server/cars.json"));

        // The update runs in the background; its state is read by polling getStatus.
        updateService.startUpdate("guarded", "steam", "");
        // The update pauses for a Steam Guard code, which the next line supplies.
        await(() -> updateService.getStatus().awaitingSteamGuard());
        updateService.submitSteamGuardCode("AB12C");
        await(() -> !updateService.getStatus().running());

        DedicatedServerUpdateService.UpdateStatus status = updateService.getStatus();
        assertThat(status.success()).as(status.output()).isTrue();
        // The output shows that the running server was stopped before the install and started
        // again after it.
        assertThat(status.output()).contains("Stop Server " + id, "Success! App '4564210' fully installed.", "Start Server " + id);
        assertThat(tempDir.resolve("server/cars.json")).exists();
        assertThat(processService.isRunning(id)).isTrue();
    }

    @Test
    void aWrongSteamPasswordEndsTheUpdateAsFailed() throws Exception {
        useStandIn("{}");

        // Nothing is started here; the update alone must fail on the login.
        updateService.startUpdate("tester", "wrong", "");
        await(() -> !updateService.getStatus().running());

        DedicatedServerUpdateService.UpdateStatus status = updateService.getStatus();
        assertThat(status.success()).isFalse();
        // The SteamCMD login error and the non-zero exit code both end up in the output.
        assertThat(status.output()).contains("FAILED (Invalid Password)", "SteamCMD ist mit Code 5 fehlgeschlagen.");
    }

    /**
     * Long.valueOf(id).equals(...) returns false when serverInstanceId is null, so overviews
     * without an instance are skipped without a NullPointerException.
     */
    private List<AceServerResultsService.ResultOverview> races(int id) {
        return resultsService.listResultOverviews().stream()
                .filter(result -> Long.valueOf(id).equals(result.serverInstanceId()) && "RACE".equals(result.sessionType()))
                .toList();
    }

    /**
     * Always rebuilds the server under tempDir/server with the given settings and points
     * STEAM_SERVER_PATH at it.
     */
    private void useStandIn(String settings) throws IOException {
        Path server = standInServer(tempDir.resolve("server"), settings);
        configService.setValue(AceConfigKey.STEAM_SERVER_PATH, server.toString());
    }

    /**
     * Every flag the tests change is reset first, and the caller's settings are applied last, so a
     * test sees only its own changes. save returns the stored entity, whose Long id is narrowed to
     * int.
     */
    private int testServer(Consumer<AceServerInstance> settings) {
        AceServerInstance instance = instanceService.findAllInstances().stream()
                .filter(existing -> TEST_SERVER.equals(existing.getName()))
                .findFirst()
                .orElseGet(instanceService::addInstance);
        instance.setName(TEST_SERVER);
        instance.setProfile(profileService.findByName("Default Brands Hatch GP Race").orElseThrow());
        instance.setAutoStart(false);
        instance.setAutoRestartOnCrash(false);
        instance.setCpuAffinityEnabled(false);
        instance.setPublicServerPage(false);
        instance.setHttpPort(18091);
        settings.accept(instance);
        return instanceService.save(instance).getId().intValue();
    }

}
