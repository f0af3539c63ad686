/*
 * Runs one external server process per enabled server instance: it validates the instance, builds
 * a launch command that passes two compressed, Base64-encoded JSON payloads (off Windows wrapped
 * in wine and optionally taskset), and copies process output into a size-rotated log per server.
 * State lives in concurrent maps keyed by server id: the live process, the last failure message, a
 * lock object and a pending crash restart. Start and stop of one id are serialized on that id's
 * lock, while all log writes share one lock. An exit outside the start window and without a stop
 * request counts as a crash and may schedule a restart.
 */
package de.fenlatix.ace.services;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.fenlatix.ace.eumeration.AceConfigKey;
import de.fenlatix.ace.persistence.AceServerInstance;
import de.fenlatix.ace.persistence.AceServerProfile;
import de.fenlatix.ace.persistence.services.AceConfigService;
import de.fenlatix.ace.persistence.services.AceServerInstanceService;

import jakarta.annotation.PreDestroy;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.ToIntFunction;
import java.util.stream.Stream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

/**
 * Startet, stoppt und überwacht die ACEvo Dedicated Server (ein Prozess je aktiver Server-Instanz, unter Linux über Wine)
 * und schreibt ihre Ausgabe in ein rotierendes Log je Server.
 */
@Service
public class AceServerProcessService {

    private static final Logger LOG = LoggerFactory.getLogger(AceServerProcessService.class);

    private static final String SERVER_EXECUTABLE = "AssettoCorsaEVOServer.exe";
    private static final DateTimeFormatter LOG_TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    private static final DateTimeFormatter ARCHIVE_TIMESTAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS");
    /**
     * Number of lines readLogTail returns from the end of the log.
     */
    private static final int LOG_TAIL_LINES = 500;
    /**
     * How long startServer waits after launching; a process that ends within this window is
     * reported as failing to start.
     */
    private static final long START_CHECK_MILLIS = 2_000;
    /**
     * Grace period after the normal destroy before stopServer kills the process and its
     * descendants forcibly.
     */
    private static final long STOP_TIMEOUT_SECONDS = 20;
    private static final long CRASH_RESTART_DELAY_SECONDS = 5;
    /**
     * Indexed by the profile's time multiplier index, which seasonDefinition clamps to 0..7; e.g.
     * index 3 sends 8, and index 12 is clamped to 7 and sends 128.
     */
    private static final int[] TIME_MULTIPLIERS = {1, 2, 4, 8, 16, 32, 64, 128};

    private final AceServerInstanceService instanceService;
    private final AceConfigService configService;
    private final AceServerContentService contentService;
    private final WineRuntimeService wineRuntimeService;
    private final ObjectMapper objectMapper;
    private final Environment environment;
    private final Path dataDirectory;
    private final String wineBinary;
    private final long maxLogBytes;
    private final int maxLogHistory;

    /**
     * Holds only the latest process per id; entries are removed with remove(key, value), so the
     * exit of an older process never drops a newer one registered under the same id.
     */
    private final Map<Integer, ServerProcess> processes = new ConcurrentHashMap<>();
    /**
     * Last start or crash message per id, cleared by a successful start or stop and reported by
     * getStatus, where a missing entry reads as an empty string.
     */
    private final Map<Integer, String> failureMessages = new ConcurrentHashMap<>();
    /**
     * One monitor per server id, created on first use and kept, so start and stop of the same id
     * never interleave while different ids proceed in parallel.
     */
    private final Map<Integer, Object> locks = new ConcurrentHashMap<>();
    /**
     * Crash restarts scheduled but not yet run; stopServer cancels and removes the entry so a
     * manual stop is not followed by an automatic start.
     */
    private final Map<Integer, ScheduledFuture<?>> pendingRestarts = new ConcurrentHashMap<>();
    /**
     * One lock for every server's log, so pumped lines and management lines never interleave
     * within a write and rotation never overlaps a write.
     */
    private final Object logLock = new Object();
    /**
     * Single daemon thread: scheduled crash restarts run one after another and do not keep the JVM
     * alive.
     */
    private final ScheduledExecutorService restartExecutor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "acevo-server-crash-restart");
        thread.setDaemon(true);
        return thread;
    });

    public AceServerProcessService(AceServerInstanceService instanceService,
                                   AceConfigService configService,
                                   AceServerContentService contentService,
                                   WineRuntimeService wineRuntimeService,
                                   ObjectMapper objectMapper,
                                   Environment environment,
                                   @Value("${acevo.paths.data-dir:${user.dir}}") String dataDirectory,
                                   @Value("${acevo.wine.binary:${WINE_BINARY:wine}}") String wineBinary,
                                   @Value("${acevo.logs.steam.max-size-bytes:5242880}") long maxLogBytes,
                                   @Value("${acevo.logs.steam.max-history:14}") int maxLogHistory) {
        this.instanceService = instanceService;
        this.configService = configService;
        this.contentService = contentService;
        this.wineRuntimeService = wineRuntimeService;
        this.objectMapper = objectMapper;
        this.environment = environment;
        // Resolved once to an absolute, normalized path, so later resolves of logs and results do
        // not depend on the working directory changing.
        this.dataDirectory = Path.of(dataDirectory).toAbsolutePath().normalize();
        // A missing or blank property falls back to the plain command name "wine", found through
        // the PATH.
        this.wineBinary = wineBinary == null || wineBinary.isBlank() ? "wine" : wineBinary.trim();
        // Clamped to at least 1 byte; a history of 0 means rotation deletes every archive,
        // including the one it just wrote.
        this.maxLogBytes = Math.max(1, maxLogBytes);
        this.maxLogHistory = Math.max(0, maxLogHistory);
    }

    public List<Integer> getServerIds() {
        return instanceService.findEnabledInstances().stream()
                .map(instance -> instance.getId().intValue())
                .toList();
    }

    public boolean isRunning(int serverId) {
        ServerProcess serverProcess = processes.get(serverId);
        // A process that has ended but is still in the map reads as not running.
        return serverProcess != null && serverProcess.process.isAlive();
    }

    public ServerStatus getStatus(int serverId) {
        return new ServerStatus(isRunning(serverId), failureMessages.getOrDefault(serverId, ""));
    }

    public ServerActionResult startServer(int serverId) {
        synchronized (lock(serverId)) {
            // Starting a server that is already running is reported as success, so startAllServers
            // can be called repeatedly without errors.
            if (isRunning(serverId)) {
                return ServerActionResult.success("ACEvo Steam Server " + serverId + " läuft bereits.");
            }
            Optional<AceServerInstance> instance = findInstance(serverId);
            if (instance.isEmpty()) {
                return startFailed(serverId, notFound(serverId));
            }
            AceServerInstance server = instance.get();
            WineRuntimeService.WineRuntimeInfo runtime = wineRuntimeService.current();
            // Validation runs before anything is launched; all problems found are joined with "; "
            // into one failure message.
            List<String> problems = configurationProblems(server, runtime);
            if (!problems.isEmpty()) {
                return startFailed(serverId, "ACEvo Steam Server " + serverId + " wurde nicht gestartet: " + String.join("; ", problems));
            }
            try {
                // The working directory is the configured server directory, and stderr is merged
                // into stdout so one pump thread captures all output.
                ProcessBuilder builder = new ProcessBuilder(launchCommand(server, runtime))
                        .directory(getSteamServerPath().toFile())
                        .redirectErrorStream(true);
                // Off Windows, wine debug output is turned off, and esync or fsync is switched on
                // only when the instance asks for it and the runtime reports support.
                if (!isWindows()) {
                    builder.environment().put("WINEDEBUG", "-all");
                    if (server.isWineEsyncEnabled() && runtime.esyncAvailable()) {
                        builder.environment().put("WINEESYNC", "1");
                    }
                    if (server.isWineFsyncEnabled() && runtime.fsyncAvailable()) {
                        builder.environment().put("WINEFSYNC", "1");
                    }
                }
                appendManagementLogLine(serverId, "Starte ACEvo Steam Server " + serverId + " (Sync " + syncMode(server, runtime)
                        + ", CPU-Affinity " + value(cpuAffinity(server, runtime), "aus") + ")");
                // The restart-required flag is cleared and saved before launching, so it stays
                // cleared even if the launch below then fails.
                server.setRestartRequired(false);
                instanceService.save(server);
                Process process = builder.start();
                // The process is registered and its pump started before the start check, so output
                // is logged from the first line and handleExit can find this exact entry.
                ServerProcess serverProcess = new ServerProcess(process,
                        new Thread(() -> pumpOutput(serverId, process), "acevo-server-" + serverId + "-log"));
                processes.put(serverId, serverProcess);
                failureMessages.remove(serverId);
                serverProcess.pump.setDaemon(true);
                serverProcess.pump.start();
                // handleExit runs on whichever thread completes onExit; while starting is still
                // true it does not treat the exit as a crash.
                process.onExit().thenRun(() -> handleExit(serverId, serverProcess));
                // A true result means the process already ended inside the start window: the pump
                // gets up to 2 seconds to flush, and the last log line is added to the failure
                // message.
                if (process.waitFor(START_CHECK_MILLIS, TimeUnit.MILLISECONDS)) {
                    awaitOutput(serverProcess);
                    return startFailed(serverId, "ACEvo Steam Server " + serverId + " beendet sich sofort (Exit-Code "
                            + process.exitValue() + "): " + lastLogLine(serverId));
                }
                // From here on an exit without a stop request is treated by handleExit as a crash.
                serverProcess.starting = false;
                LOG.info("ACEvo Steam Server [{}] wurde gestartet (PID {})", serverId, serverProcess.process.pid());
                return ServerActionResult.success("ACEvo Steam Server " + serverId + " wurde gestartet.");
            } catch (InterruptedException ex) {
                // Restores the interrupt flag before reporting the interrupted start as a failure.
                Thread.currentThread().interrupt();
                return startFailed(serverId, "Start von ACEvo Steam Server " + serverId + " wurde unterbrochen.");
            } catch (IOException | RuntimeException ex) {
                return startFailed(serverId, "ACEvo Steam Server " + serverId + " konnte nicht gestartet werden: " + ex.getMessage());
            }
        }
    }

    public ServerActionResult stopServer(int serverId) {
        synchronized (lock(serverId)) {
            // Any scheduled crash restart is cancelled first, even when the process is already
            // gone.
            Optional.ofNullable(pendingRestarts.remove(serverId)).ifPresent(restart -> restart.cancel(false));
            ServerProcess serverProcess = processes.get(serverId);
            if (serverProcess == null || !serverProcess.process.isAlive()) {
                return ServerActionResult.success("ACEvo Steam Server " + serverId + " ist bereits gestoppt.");
            }
            // Set before killing so handleExit treats the coming exit as intended and neither
            // records a failure nor schedules a restart.
            serverProcess.stopRequested = true;
            appendManagementLogLine(serverId, "Stoppe ACEvo Steam Server " + serverId);
            // Descendants are listed before the parent is destroyed, because once the parent ends
            // its children are no longer found through it; both get the normal destroy first.
            List<ProcessHandle> descendants = serverProcess.process.descendants().toList();
            serverProcess.process.toHandle().destroy();
            descendants.forEach(ProcessHandle::destroy);
            try {
                // If the process has not ended after 20 seconds, the saved descendants and the
                // process are killed forcibly, and the second waitFor has no time limit.
                if (!serverProcess.process.waitFor(STOP_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                    LOG.warn("ACEvo Steam Server [{}] reagiert nicht auf SIGTERM, Prozess wird beendet", serverId);
                    descendants.forEach(ProcessHandle::destroyForcibly);
                    serverProcess.process.destroyForcibly().waitFor();
                }
                awaitOutput(serverProcess);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return ServerActionResult.error("Stop von ACEvo Steam Server " + serverId + " wurde unterbrochen.");
            }
            // Removes only this exact entry, leaving any process registered meanwhile under the
            // same id.
            processes.remove(serverId, serverProcess);
            failureMessages.remove(serverId);
            LOG.info("ACEvo Steam Server [{}] wurde gestoppt", serverId);
            return ServerActionResult.success("ACEvo Steam Server " + serverId + " wurde gestoppt.");
        }
    }

    public ServerActionResult restartServer(int serverId) {
        // Stop then start, each taking the per-id lock on its own; a stop that returns an error
        // (only on interrupt) is returned without starting.
        ServerActionResult stopResult = stopServer(serverId);
        return stopResult.success() ? startServer(serverId) : stopResult;
    }

    public ServerActionResult startAllServers() {
        return startServers(instanceService.findEnabledInstances(), "Keine aktive Server-Instanz vorhanden.");
    }

    /**
     * Only enabled instances that are also marked for auto start are passed on.
     */
    public ServerActionResult startAutoStartServers() {
        return startServers(instanceService.findEnabledInstances().stream().filter(AceServerInstance::isAutoStart).toList(),
                "Keine Server-Instanz für AutoStart markiert.");
    }

    /**
     * Runs the same checks as startServer without launching or recording a failure message.
     */
    public ServerActionResult validateServerConfiguration(int serverId) {
        Optional<AceServerInstance> instance = findInstance(serverId);
        if (instance.isEmpty()) {
            return ServerActionResult.error(notFound(serverId));
        }
        List<String> problems = configurationProblems(instance.get(), wineRuntimeService.current());
        return problems.isEmpty()
                ? ServerActionResult.success("Konfiguration von ACEvo Steam Server " + serverId + " ist gültig.")
                : ServerActionResult.error(String.join("; ", problems));
    }

    public void appendManagementLogLine(int serverId, String message) {
        writeLogLine(serverId, "[" + LocalDateTime.now().format(LOG_TIMESTAMP) + "] [ACEvo] [INFO] " + message);
    }

    public String readLogTail(int serverId) {
        Path logPath = getServerLogPath(serverId);
        if (!Files.isRegularFile(logPath)) {
            return "Server Log wurde noch nicht gefunden: " + logPath;
        }
        try {
            List<String> lines = new String(Files.readAllBytes(logPath), logCharset()).replace("\0", "").lines().toList();
            return String.join(System.lineSeparator(), lines.subList(Math.max(0, lines.size() - LOG_TAIL_LINES), lines.size()));
        } catch (IOException ex) {
            return "Server Log konnte nicht gelesen werden: " + logPath;
        }
    }

    public Path getServerLogPath() {
        // Uses the first enabled instance's id, or 1 when none is enabled.
        return getServerLogPath(getServerIds().stream().findFirst().orElse(1));
    }

    public Path getServerLogPath(int serverId) {
        // Creates the logs directory on every call, so callers get a path whose parent exists if
        // creation succeeded.
        return existingDirectory(dataDirectory.resolve("logs")).resolve("acevo-server-" + serverId + ".log");
    }

    public Path getResultsDirectory() {
        return existingDirectory(dataDirectory.resolve("results"));
    }

    public Path getArchivedResultsDirectory() {
        return existingDirectory(getResultsDirectory().resolve("archive"));
    }

    public Path getSteamServerPath() {
        // An unset path becomes the empty string, which resolves to the current working directory.
        return Path.of(configService.getValue(AceConfigKey.STEAM_SERVER_PATH).orElse("")).toAbsolutePath().normalize();
    }

    public Path getServerExecutablePath() {
        return getSteamServerPath().resolve(SERVER_EXECUTABLE);
    }

    public ServerInfo getServerInfo(int serverId) {
        // For an unknown or disabled id the name and ports come from the global configuration
        // keys, with "-" for track and event.
        return findInstance(serverId)
                .map(instance -> new ServerInfo(
                        serverName(instance),
                        trackDisplayName(instance.getProfile()),
                        instance.getProfile() == null ? "-" : value(instance.getProfile().getEventName(), "-"),
                        instance.getTcpPort(),
                        instance.getUdpPort(),
                        instance.getHttpPort()))
                .orElseGet(() -> new ServerInfo(config(AceConfigKey.SERVER_NAME), "-", "-",
                        configInt(AceConfigKey.TCP_PORT), configInt(AceConfigKey.UDP_PORT), configInt(AceConfigKey.HTTP_PORT)));
    }

    public String getNetworkDiagnostics(int serverId) {
        ServerInfo info = getServerInfo(serverId);
        // Each port is tested by briefly binding it on this host; "belegt" is also reported when
        // binding fails for another reason, such as missing permission.
        return "TCP " + info.tcpPort() + " " + portState(tcpPortFree(info.tcpPort()))
                + ", UDP " + info.udpPort() + " " + portState(udpPortFree(info.udpPort()))
                + ", HTTP " + info.httpPort() + " " + portState(tcpPortFree(info.httpPort()));
    }

    public WineLaunchDetails getWineLaunchDetails(int serverId) {
        WineRuntimeService.WineRuntimeInfo runtime = wineRuntimeService.current();
        Optional<AceServerInstance> instance = findInstance(serverId);
        String affinity;
        try {
            // An invalid core list makes cpuAffinity throw IllegalArgumentException; here that
            // yields an empty affinity instead of failing the whole details.
            affinity = instance.map(server -> cpuAffinity(server, runtime)).orElse("");
        } catch (IllegalArgumentException ex) {
            affinity = "";
        }
        return new WineLaunchDetails(runtime.wineVersion(), runtime.kernelVersion(),
                instance.map(server -> syncMode(server, runtime)).orElse("standard"),
                value(System.getenv("WINEPREFIX"), Path.of(System.getProperty("user.home"), ".wine").toString()),
                affinity);
    }

    public String recommendedCpuAffinity(int serverId) {
        return wineRuntimeService.recommendedCpuAffinity(serverId, instanceService.findEnabledInstances());
    }

    @PreDestroy
    public void stopAllServers() {
        // The restart executor is shut down first so no crash restart starts a server during
        // shutdown; then a snapshot of the registered ids is stopped one by one.
        restartExecutor.shutdownNow();
        List.copyOf(processes.keySet()).forEach(this::stopServer);
    }

    private ServerActionResult startServers(List<AceServerInstance> instances, String emptyMessage) {
        if (instances.isEmpty()) {
            return ServerActionResult.success(emptyMessage);
        }
        // Every instance is attempted even after a failure; the combined result is success only if
        // all starts succeeded, and messages are joined with " | ".
        boolean success = true;
        List<String> messages = new ArrayList<>();
        for (AceServerInstance instance : instances) {
            ServerActionResult result = startServer(instance.getId().intValue());
            success &= result.success();
            messages.add(result.message());
        }
        return new ServerActionResult(success, String.join(" | ", messages));
    }

    private ServerActionResult startFailed(int serverId, String message) {
        // The failure goes to the status map, the application log and the server's own log, so it
        // shows in getStatus and in readLogTail.
        failureMessages.put(serverId, message);
        LOG.warn("ACEvo Steam Server [{}]: {}", serverId, message);
        appendManagementLogLine(serverId, message);
        return ServerActionResult.error(message);
    }

    private void handleExit(int serverId, ServerProcess serverProcess) {
        try {
            // Waits for the pump first so the process's last output is in the log before the exit
            // is judged.
            awaitOutput(serverProcess);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        processes.remove(serverId, serverProcess);
        // An exit after a stop request, or during the start window, is not a crash; the
        // start-window case is reported by startServer itself.
        if (serverProcess.stopRequested || serverProcess.starting) {
            return;
        }
        String message = "Prozess unerwartet beendet (Exit-Code " + serverProcess.process.exitValue() + ")";
        failureMessages.put(serverId, message);
        LOG.warn("ACEvo Steam Server [{}]: {}", serverId, message);
        appendManagementLogLine(serverId, message);
        // Only an instance that is still enabled and set to restart on crash gets one, scheduled 5
        // seconds out; the future is stored so stopServer can cancel it.
        if (findInstance(serverId).map(AceServerInstance::isAutoRestartOnCrash).orElse(false)) {
            appendManagementLogLine(serverId, "Automatischer Neustart nach Absturz in " + CRASH_RESTART_DELAY_SECONDS + " Sekunden");
            pendingRestarts.put(serverId, restartExecutor.schedule(() -> {
                // The task removes its own entry before calling startServer, which then takes the
                // per-id lock like any manual start.
                pendingRestarts.remove(serverId);
                LOG.info("ACEvo Steam Server [{}] Neustart nach Absturz: {}", serverId, startServer(serverId).message());
            }, CRASH_RESTART_DELAY_SECONDS, TimeUnit.SECONDS));
        }
    }

    private List<String> configurationProblems(AceServerInstance instance, WineRuntimeService.WineRuntimeInfo runtime) {
        List<String> problems = new ArrayList<>();
        AceServerProfile profile = instance.getProfile();
        Path steamServerPath = getSteamServerPath();
        // Checks do not stop at the first problem: a missing profile is recorded and the
        // directory, wine, port and affinity checks still run.
        if (profile == null) {
            problems.add("Kein Server Setup zugewiesen.");
        }
        // The directory, executable and event checks are chained, so only the first failing one of
        // these three is reported.
        if (!Files.isDirectory(steamServerPath)) {
            problems.add("ACEvo Server Verzeichnis fehlt: " + steamServerPath);
        } else if (!Files.isRegularFile(getServerExecutablePath())) {
            problems.add("Server EXE fehlt: " + getServerExecutablePath());
        } else if (profile != null && findEvent(profile).isEmpty()) {
            problems.add("Strecke/Event nicht in events_*.json gefunden: " + trackDisplayName(profile) + " - " + value(profile.getEventName(), "-"));
        }
        // A wine version of "unbekannt" from the runtime is taken as wine not answering; Windows
        // hosts skip this check.
        if (!isWindows() && "unbekannt".equals(runtime.wineVersion())) {
            problems.add("Wine antwortet nicht auf --version: " + wineBinary);
        }
        // Port clashes are checked only against other enabled instances, so a disabled instance
        // may share ports.
        List<AceServerInstance> others = instanceService.findEnabledInstances().stream()
                .filter(other -> !other.getId().equals(instance.getId()))
                .toList();
        checkPort(problems, "TCP", instance, others, AceServerInstance::getTcpPort);
        checkPort(problems, "UDP", instance, others, AceServerInstance::getUdpPort);
        checkPort(problems, "HTTP", instance, others, AceServerInstance::getHttpPort);
        // cpuAffinity and allowedCars are called only for their exceptions; the first
        // IllegalArgumentException ends the block, so a bad affinity hides a bad car list.
        try {
            cpuAffinity(instance, runtime);
            if (profile != null) {
                allowedCars(profile);
            }
        } catch (IllegalArgumentException ex) {
            problems.add(ex.getMessage());
        }
        return problems;
    }

    private void checkPort(List<String> problems, String label, AceServerInstance instance, List<AceServerInstance> others,
                           ToIntFunction<AceServerInstance> port) {
        int value = port.applyAsInt(instance);
        // A port outside 1..65535 is reported and not compared further; otherwise only the first
        // other instance with the same port is named.
        if (value < 1 || value > 65535) {
            problems.add(label + " Port ist ungültig: " + value);
            return;
        }
        others.stream().filter(other -> port.applyAsInt(other) == value).findFirst()
                .ifPresent(other -> problems.add(label + " Port " + value + " wird auch von " + other.getName() + " genutzt."));
    }

    private List<String> launchCommand(AceServerInstance instance, WineRuntimeService.WineRuntimeInfo runtime) throws IOException {
        List<String> command = new ArrayList<>();
        // Off Windows the command is [taskset -c cores] wine exe -serverconfig payload
        // -seasondefinition payload; taskset is added only for a non-blank affinity when taskset
        // is available, and on Windows the exe runs directly.
        if (!isWindows()) {
            String affinity = cpuAffinity(instance, runtime);
            if (!affinity.isBlank() && runtime.tasksetAvailable()) {
                command.addAll(List.of("taskset", "-c", affinity));
            }
            command.add(wineBinary);
        }
        command.add(getServerExecutablePath().toString());
        command.add("-serverconfig");
        // serverConfig and seasonDefinition read the profile without null checks; startServer gets
        // here only after configurationProblems has found a profile assigned.
        command.add(encodePayload(serverConfig(instance)));
        command.add("-seasondefinition");
        command.add(encodePayload(seasonDefinition(instance.getProfile())));
        return command;
    }

    private ObjectNode serverConfig(AceServerInstance instance) {
        AceServerProfile profile = instance.getProfile();
        ObjectNode config = objectMapper.createObjectNode();
        config.put("server_name", serverName(instance));
        config.put("server_tcp_listener_port", instance.getTcpPort());
        // Listener and internal ports are both set to the instance's own port.
        config.put("server_tcp_internal_port", instance.getTcpPort());
        config.put("server_udp_listener_port", instance.getUdpPort());
        config.put("server_udp_internal_port", instance.getUdpPort());
        config.put("server_http_port", instance.getHttpPort());
        // Profile values take precedence; a null or blank profile value falls back to the global
        // configuration and then to the key's default.
        config.put("max_players", profile.getMaxPlayers() == null ? configInt(AceConfigKey.MAX_PLAYERS) : profile.getMaxPlayers());
        // Only an explicit FALSE turns cycling off; null counts as enabled.
        config.put("cycle", !Boolean.FALSE.equals(profile.getCycleEnabled()));
        config.put("type", value(profile.getServerType(), config(AceConfigKey.SERVER_TYPE)));
        config.put("driver_password", value(profile.getDriverPassword(), config(AceConfigKey.DRIVER_PASSWORD)));
        config.put("spectator_password", value(profile.getSpectatorPassword(), config(AceConfigKey.SPECTATOR_PASSWORD)));
        config.put("admin_password", value(profile.getAdminPassword(), config(AceConfigKey.ADMIN_PASSWORD)));
        ArrayNode cars = config.putArray("allowed_cars_list_full");
        // Every allowed car is listed with ballast 0 and restrictor 0.0.
        allowedCars(profile).forEach(car -> cars.addObject().put("car_name", car).put("ballast", 0).put("restrictor", 0.0));
        config.put("entry_list_path", value(profile.getEntryListPath(), ""));
        String resultsPath = value(profile.getResultsPath(), getResultsDirectory().toString());
        // Off Windows an absolute Unix path is turned into a Z: drive path for the process run
        // under wine, e.g. /data/results becomes Z:\data\results; relative paths are passed
        // unchanged.
        config.put("results_path", isWindows() || !resultsPath.startsWith("/") ? resultsPath : "Z:" + resultsPath.replace('/', '\\'));
        // Results are posted back to this application on the loopback address, using
        // local.server.port (the port actually bound), then server.port, then 8080, with the
        // instance id as query parameter.
        config.put("results_post_url", "http://127.0.0.1:" + environment.getProperty("local.server.port",
                environment.getProperty("server.port", "8080")) + "/api/acevo/results?serverId=" + instance.getId());
        return config;
    }

    private ObjectNode seasonDefinition(AceServerProfile profile) {
        ObjectNode season = objectMapper.createObjectNode();
        season.put("game_type", value(profile.getGameMode(), "GameModeType_PRACTICE"));
        season.putObject("event")
                .put("track", value(profile.getTrack(), ""))
                .put("layout", value(profile.getLayout(), ""))
                .put("event_name", value(profile.getEventName(), ""))
                .put("track_length", findEvent(profile).map(AceServerContentService.TrackEventDefinition::trackLength).orElse(0));
        // Only an explicit TRUE switches to laps; race_duration then carries the lap count instead
        // of the race time.
        boolean raceByLaps = Boolean.TRUE.equals(profile.getRaceByLaps());
        ObjectNode game = season.putObject("game_config")
                .put("practice_duration", number(profile.getPracticeDuration(), 0))
                .put("qualify_duration", number(profile.getQualifyDuration(), 0))
                .put("warmup_duration", number(profile.getWarmupDuration(), 0))
                .put("race_duration_type", raceByLaps ? "GameModeSelectionDuration_LAPS" : "GameModeSelectionDuration_TIME")
                .put("race_duration", raceByLaps ? number(profile.getRaceLaps(), 0) : number(profile.getRaceDuration(), 0))
                .put("max_wait_to_box", number(profile.getMaxWaitToBox(), 0))
                .put("overtime_waiting_next_session", number(profile.getOvertimeWaitingNextSession(), 0))
                .put("min_waiting_for_players", number(profile.getMinWaitingForPlayers(), 0))
                .put("max_waiting_for_players", number(profile.getMaxWaitingForPlayers(), 0))
                .put("weather_type", value(profile.getWeatherType(), ""))
                .put("weather_behaviour", value(profile.getWeatherBehaviour(), ""))
                .put("initial_grip", value(profile.getInitialGrip(), ""));
        // Clamped into the array bounds: null or negative becomes 0 (multiplier 1), anything above
        // 7 becomes 7 (multiplier 128).
        int multiplierIndex = Math.max(0, Math.min(TIME_MULTIPLIERS.length - 1, number(profile.getTimeMultiplierIndex(), 0)));
        game.putObject("time_of_day")
                .put("hour", number(profile.getSessionStartHour(), 16))
                .put("minute", number(profile.getSessionStartMinute(), 0))
                .put("time_multiplier", TIME_MULTIPLIERS[multiplierIndex]);
        return season;
    }

    // Base64 von (4 Byte Länge des JSON, big-endian) + zlib-komprimiertem JSON, so wie der Dedicated Server es erwartet.
    private String encodePayload(ObjectNode payload) throws IOException {
        byte[] json = objectMapper.writeValueAsBytes(payload);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // For a 300-byte JSON the prefix is the four bytes 00 00 01 2C; the length counts the
        // uncompressed bytes, not the compressed ones.
        output.write(ByteBuffer.allocate(4).putInt(json.length).array());
        // Closing the deflater writes the end of the compressed stream into output, so toByteArray
        // must come after this block or the tail would be missing.
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(output)) {
            deflater.write(json);
        }
        return Base64.getEncoder().encodeToString(output.toByteArray());
    }

    private List<String> allowedCars(AceServerProfile profile) {
        // An explicit selection is used as is; exclusions apply only when the selection is empty
        // or unset.
        List<String> selectedCars = jsonStrings(profile.getSelectedCarsJson(), "Fahrzeugauswahl");
        if (!selectedCars.isEmpty()) {
            return selectedCars;
        }
        List<String> excludedCars = jsonStrings(profile.getExcludedCarsJson(), "Ausgeschlossene Fahrzeuge");
        // Exclusion is a case-insensitive substring match on the car id: excluding "gt3" drops
        // every car whose id contains "GT3" anywhere.
        return contentService.getCars().stream()
                .map(AceServerContentService.CarDefinition::id)
                .filter(car -> excludedCars.stream().noneMatch(excluded -> car.toLowerCase(Locale.ROOT).contains(excluded.toLowerCase(Locale.ROOT))))
                .toList();
    }

    private List<String> jsonStrings(String json, String label) {
        if (json == null || json.isBlank()) {
            return List.of();
        }
        try {
            // Text that is not a JSON array of strings becomes an IllegalArgumentException naming
            // the label, which configurationProblems turns into a message.
            return List.of(objectMapper.readValue(json, String[].class));
        } catch (IOException ex) {
            throw new IllegalArgumentException(label + " ist kein gültiges JSON-Array: " + json);
        }
    }

    private Optional<AceServerContentService.TrackEventDefinition> findEvent(AceServerProfile profile) {
        // Track, layout and event name must all match ignoring case; a null or blank profile value
        // matches only an event whose field is empty, and the first match wins.
        return contentService.getTrackEvents().stream()
                .filter(event -> event.track().equalsIgnoreCase(value(profile.getTrack(), ""))
                        && event.layout().equalsIgnoreCase(value(profile.getLayout(), ""))
                        && event.eventName().equalsIgnoreCase(value(profile.getEventName(), "")))
                .findFirst();
    }

    private String cpuAffinity(AceServerInstance instance, WineRuntimeService.WineRuntimeInfo runtime) {
        // A disabled affinity yields an empty string, which launchCommand treats as no taskset.
        if (!instance.isCpuAffinityEnabled()) {
            return "";
        }
        String cores = instance.getCpuAffinityCores();
        // A blank core list takes the recommendation for this id; otherwise the list is normalized
        // against the processor count, and callers catch the IllegalArgumentException this path
        // can raise.
        return cores == null || cores.isBlank()
                ? recommendedCpuAffinity(instance.getId().intValue())
                : wineRuntimeService.normalizeCpuAffinity(cores, runtime.availableProcessors());
    }

    private String syncMode(AceServerInstance instance, WineRuntimeService.WineRuntimeInfo runtime) {
        // fsync is preferred over esync when both are enabled and supported.
        if (instance.isWineFsyncEnabled() && runtime.fsyncAvailable()) {
            return "fsync";
        }
        return instance.isWineEsyncEnabled() && runtime.esyncAvailable() ? "esync" : "standard";
    }

    private String serverName(AceServerInstance instance) {
        // E.g. name "Main", suffix "EU" and track "x" with layout "y" and append set give "Main EU
        // - x / y"; a blank name becomes "Server " plus the id.
        String name = value(instance.getName(), "Server " + instance.getId());
        if (instance.getServerNameSuffix() != null && !instance.getServerNameSuffix().isBlank()) {
            name += " " + instance.getServerNameSuffix().trim();
        }
        if (instance.getProfile() != null && instance.isAppendTrackToServerName()) {
            name += " - " + trackDisplayName(instance.getProfile());
        }
        return name;
    }

    private String trackDisplayName(AceServerProfile profile) {
        return profile == null ? "-" : value(profile.getTrack(), "-") + " / " + value(profile.getLayout(), "-");
    }

    private void pumpOutput(int serverId, Process process) {
        // Runs on the per-process daemon thread until the output stream ends; each line goes
        // through writeLogLine and its lock.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), logCharset()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                writeLogLine(serverId, line);
            }
        } catch (IOException ex) {
            LOG.debug("Ausgabe von ACEvo Steam Server [{}] beendet", serverId, ex);
        }
    }

    // Wartet kurz, bis die letzte Ausgabe des beendeten Prozesses im Log steht.
    private void awaitOutput(ServerProcess serverProcess) throws InterruptedException {
        // Waits at most 2 seconds; if the pump is still reading, the caller carries on.
        serverProcess.pump.join(2_000);
    }

    private void writeLogLine(int serverId, String line) {
        Path logPath = getServerLogPath(serverId);
        synchronized (logLock) {
            try {
                // Rotation is checked before every line under the shared lock, so a file passes
                // maxLogBytes by at most the one line written after the check.
                rotateIfNeeded(logPath);
                Files.writeString(logPath, line + System.lineSeparator(), logCharset(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException | RuntimeException ex) {
                // Write failures are only logged, so a log problem never stops the pump or a start
                // or stop.
                LOG.warn("ACEvo Steam-Log konnte nicht geschrieben werden: {}", logPath, ex);
            }
        }
    }

    private void rotateIfNeeded(Path logPath) throws IOException {
        if (!Files.isRegularFile(logPath) || Files.size(logPath) < maxLogBytes) {
            return;
        }
        // E.g. acevo-server-3.log gives the prefix acevo-server-3- and archives like
        // acevo-server-3-yyyyMMdd-HHmmss-SSS.log.gz; the trailing dash keeps server 31's archives
        // out of server 3's list.
        String prefix = logPath.getFileName().toString().replace(".log", "-");
        Path archive = logPath.resolveSibling(prefix + LocalDateTime.now().format(ARCHIVE_TIMESTAMP) + ".log.gz");
        try (OutputStream output = new GZIPOutputStream(Files.newOutputStream(archive))) {
            Files.copy(logPath, output);
        }
        // The live log is deleted after copying; the next write recreates it through the CREATE
        // option.
        Files.delete(logPath);
        try (Stream<Path> files = Files.list(logPath.getParent())) {
            List<Path> archives = files
                    .filter(path -> path.getFileName().toString().startsWith(prefix) && path.getFileName().toString().endsWith(".log.gz"))
                    .sorted()
                    .toList();
            // The timestamp format sorts by time, so the oldest archives come first and all but
            // the newest maxLogHistory are deleted; e.g. 16 archives with history 14 delete the
            // first 2.
            for (Path oldArchive : archives.subList(0, Math.max(0, archives.size() - maxLogHistory))) {
                Files.deleteIfExists(oldArchive);
            }
        }
    }

    private String lastLogLine(int serverId) {
        // Goes through readLogTail, so a missing or unreadable log returns that message as the
        // "last line".
        List<String> lines = readLogTail(serverId).lines().toList();
        return lines.isEmpty() ? "" : lines.get(lines.size() - 1);
    }

    private Charset logCharset() {
        // Reading and writing the log both use this charset: the platform default on Windows,
        // UTF-8 elsewhere.
        return isWindows() ? Charset.defaultCharset() : StandardCharsets.UTF_8;
    }

    private Path existingDirectory(Path directory) {
        try {
            // A failure only logs a warning and the path is still returned, so later file
            // operations surface the problem.
            Files.createDirectories(directory);
        } catch (IOException ex) {
            LOG.warn("Verzeichnis konnte nicht angelegt werden: {}", directory, ex);
        }
        return directory;
    }

    private boolean tcpPortFree(int port) {
        try (ServerSocket socket = new ServerSocket(port)) {
            return true;
        } catch (IOException | RuntimeException ex) {
            return false;
        }
    }

    private boolean udpPortFree(int port) {
        try (DatagramSocket socket = new DatagramSocket(port)) {
            return true;
        } catch (IOException | RuntimeException ex) {
            return false;
        }
    }

    private String portState(boolean free) {
        return free ? "frei" : "belegt";
    }

    private Optional<AceServerInstance> findInstance(int serverId) {
        // Disabled instances count as not found for every caller of this helper.
        return instanceService.findById((long) serverId).filter(AceServerInstance::isEnabled);
    }

    private String notFound(int serverId) {
        return "Server-Instanz nicht gefunden oder deaktiviert: " + serverId;
    }

    private Object lock(int serverId) {
        // Returns the same object for an id on every call, which is what makes the synchronized
        // blocks in start and stop exclusive per id.
        return locks.computeIfAbsent(serverId, id -> new Object());
    }

    private String config(AceConfigKey key) {
        return configService.getValue(key).orElse(key.getDefaultValue());
    }

    private int configInt(AceConfigKey key) {
        try {
            // Surrounding spaces are trimmed before parsing; a non-numeric value falls back to
            // parsing the key's default.
            return Integer.parseInt(config(key).trim());
        } catch (NumberFormatException ex) {
            return Integer.parseInt(key.getDefaultValue());
        }
    }

    private int number(Integer value, int defaultValue) {
        return value == null ? defaultValue : value;
    }

    private String value(String value, String defaultValue) {
        // Blank counts as unset; a present value is returned trimmed.
        return value == null || value.isBlank() ? defaultValue : value.trim();
    }

    private boolean isWindows() {
        // Any os.name containing "win", in any case, counts as Windows.
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }

    private static final class ServerProcess {
        /**
         * The process and the thread pumping its output belong together; awaitOutput joins that
         * thread after an exit.
         */
        private final Process process;
        private final Thread pump;
        /**
         * Volatile because the flags are written by the starting or stopping thread and read by
         * the onExit thread; starting stays true until the start check passes.
         */
        private volatile boolean starting = true;
        private volatile boolean stopRequested;

        private ServerProcess(Process process, Thread pump) {
            this.process = process;
            this.pump = pump;
        }
    }

    /**
     * success and message are returned to callers as is; startServers combines several of them
     * into one.
     */
    public record ServerActionResult(boolean success, String message) {
        public static ServerActionResult success(String message) {
            return new ServerActionResult(true, message);
        }

        public static ServerActionResult error(String message) {
            return new ServerActionResult(false, message);
        }
    }

    public record ServerStatus(boolean running, String failureMessage) {
    }

    public record ServerInfo(String serverName, String trackDisplayName, String eventName, int tcpPort, int udpPort, int httpPort) {
    }

    public record WineLaunchDetails(String wineVersion, String kernelVersion, String syncMode, String winePrefix, String cpuAffinity) {
    }
}
