/*
 * Updates the dedicated server files with SteamCMD while stopping and restarting the servers that
 * were running, and publishes progress as an immutable UpdateStatus that callers poll. startUpdate
 * checks the credentials and hands the work to one background thread. That thread records the
 * running servers, stops them, and drives SteamCMD through its stdin. A second thread reads
 * SteamCMD's output, masks the credentials in it, and sets login flags that the first thread
 * polls. When a Steam Guard prompt appears, the update waits until submitSteamGuardCode delivers a
 * code through a shared field and lock. At the end it clears the content cache, restarts the
 * recorded servers and stores a final status.
 */
package de.fenlatix.ace.services;

import jakarta.annotation.PreDestroy;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class DedicatedServerUpdateService {

    private static final int APP_ID = 4564210;
    /**
     * Cap on kept output lines; append drops the oldest lines once the deque grows past this.
     */
    private static final int MAX_OUTPUT_LINES = 160;
    /**
     * Matches ANSI colour sequences such as ESC[1;32m so they are removed from captured output
     * before it is stored or scanned.
     */
    private static final Pattern ANSI_PATTERN = Pattern.compile("\\x1B\\[[;\\d]*m");

    private final Logger logger = LoggerFactory.getLogger(DedicatedServerUpdateService.class);
    private final AceServerProcessService serverProcessService;
    private final AceServerContentService contentService;
    /**
     * A single daemon worker, so updates run one at a time off the caller's thread and never keep
     * the JVM alive.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "acevo-dedicated-server-update");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Guard that lets only one update start; it is set by the compare-and-set in startUpdate and
     * cleared in the final block of runUpdate.
     */
    private final AtomicBoolean updateRunning = new AtomicBoolean(false);
    /**
     * Snapshot that getStatus returns; each change replaces the whole record instead of mutating
     * it.
     */
    private final AtomicReference<UpdateStatus> status = new AtomicReference<>(UpdateStatus.idle());
    /**
     * Monitor used by submitSteamGuardCode to signal the update thread blocked in
     * waitForSubmittedSteamGuardCode.
     */
    private final Object steamGuardLock = new Object();
    private final String steamCmdPath;
    private final long timeoutMinutes;
    private volatile BufferedWriter activeSteamCmdWriter;
    /**
     * Steam Guard code handed over from a request thread; it is cleared before and after each
     * update and after each code is written to SteamCMD, so a stale code is never replayed.
     */
    private volatile String submittedSteamGuardCode = "";

    /**
     * A blank configured path falls back to "steamcmd". The timeout is raised to at least five
     * minutes, so a configured 2 becomes 5.
     */
    public DedicatedServerUpdateService(AceServerProcessService serverProcessService,
                                        AceServerContentService contentService,
                                        @Value("${acevo.steamcmd.path:${STEAMCMD_PATH:steamcmd}}") String steamCmdPath,
                                        @Value("${acevo.steamcmd.update-timeout-minutes:30}") long timeoutMinutes) {
        this.serverProcessService = serverProcessService;
        this.contentService = contentService;
        this.steamCmdPath = steamCmdPath == null || steamCmdPath.isBlank() ? "steamcmd" : steamCmdPath.trim();
        this.timeoutMinutes = Math.max(5, timeoutMinutes);
    }

    public UpdateStatus getStatus() {
        return status.get();
    }

    /**
     * Input is validated before the running flag is claimed, so a rejected request never blocks
     * later updates. The failed status returned here is not stored, so getStatus still shows the
     * previous state.
     */
    public UpdateStatus startUpdate(String steamLogin, String steamPassword, String steamGuardCode) {
        String login = steamLogin == null ? "" : steamLogin.trim();
        String password = steamPassword == null ? "" : steamPassword;
        String guardCode = steamGuardCode == null ? "" : steamGuardCode.trim();
        if (login.isBlank()) {
            return UpdateStatus.failed("Steam-Login fehlt.");
        }
        if (password.isBlank()) {
            return UpdateStatus.failed("Steam-Passwort fehlt.");
        }
        // A second call while an update runs gets the current status back instead of starting
        // another run.
        if (!updateRunning.compareAndSet(false, true)) {
            return status.get();
        }

        UpdateStatus started = UpdateStatus.running("Update wurde gestartet.", "");
        status.set(started);
        executorService.submit(() -> runUpdate(login, password, guardCode));
        return started;
    }

    /**
     * Codes are only accepted while the update is running and waiting on a Steam Guard prompt; at
     * any other time the current status is returned and the code is dropped.
     */
    public UpdateStatus submitSteamGuardCode(String steamGuardCode) {
        String guardCode = steamGuardCode == null ? "" : steamGuardCode.trim();
        if (guardCode.isBlank()) {
            return UpdateStatus.failed("Steam-Guard-Code fehlt.");
        }
        UpdateStatus current = status.get();
        if (!current.running() || !current.awaitingSteamGuard()) {
            return current;
        }

        // The write and notifyAll happen under the same lock the waiting thread holds, so a code
        // cannot be missed between its blank check and its wait.
        synchronized (steamGuardLock) {
            submittedSteamGuardCode = guardCode;
            steamGuardLock.notifyAll();
        }
        return status.get();
    }

    /**
     * Runs on the executor thread. The finally blocks always try to restart the servers that were
     * stopped and always release the running flag, even when SteamCMD or a stop call throws.
     */
    private void runUpdate(String login, String password, String guardCode) {
        ArrayDeque<String> output = new ArrayDeque<>();
        // Captured before anything is stopped, so only servers that were running beforehand are
        // restarted afterwards.
        List<Integer> runningServers = runningServerIds();
        int exitCode = -1;
        boolean steamUpdateSucceeded = false;
        try {
            submittedSteamGuardCode = "";
            updateStatus("Stoppe laufende Dedicated-Server.", output);
            stopServers(runningServers, output);

            updateStatus("Fuehre SteamCMD-Update aus.", output);
            exitCode = runSteamCmd(login, password, guardCode, output);
            // A nonzero or -1 exit ends the update early. The cache is not cleared, and
            // steamUpdateSucceeded stays false, so the final status reports an unsuccessful
            // finish.
            if (exitCode != 0) {
                updateStatus("SteamCMD ist mit Code " + exitCode + " fehlgeschlagen.", output);
                return;
            }

            // Reached only after SteamCMD exits with 0, so cached content is dropped only when new
            // files may have been installed.
            contentService.clearCache();
            append(output, "Content-Cache geleert.");
            steamUpdateSucceeded = true;
        } catch (RuntimeException | IOException ex) {
            logger.warn("Dedicated-Server-Update ist fehlgeschlagen", ex);
            append(output, sanitize("Fehler: " + ex.getMessage(), login, password, guardCode));
            status.set(UpdateStatus.failed("Dedicated-Server-Update ist fehlgeschlagen.", outputText(output)));
        } finally {
            try {
                updateStatus("Starte vorher laufende Dedicated-Server wieder.", output);
                startServers(runningServers, output);
            } finally {
                // The restart step has just set a running status. This check therefore picks
                // success when SteamCMD succeeded, and otherwise a finished-unsuccessful status
                // that carries the full output.
                UpdateStatus current = status.get();
                if (steamUpdateSucceeded) {
                    status.set(UpdateStatus.success("Dedicated Server wurde erfolgreich aktualisiert.", outputText(output)));
                } else if (current.running()) {
                    status.set(UpdateStatus.finished(false, "Dedicated-Server-Update wurde beendet.", outputText(output)));
                }
                updateRunning.set(false);
                activeSteamCmdWriter = null;
                submittedSteamGuardCode = "";
            }
        }
    }

    private List<Integer> runningServerIds() {
        return serverProcessService.getServerIds().stream()
                .filter(serverProcessService::isRunning)
                .toList();
    }

    /**
     * Each server's stop result message is logged to the output; a failing result does not stop
     * the loop.
     */
    private void stopServers(List<Integer> serverIds, ArrayDeque<String> output) {
        for (Integer serverId : serverIds) {
            AceServerProcessService.ServerActionResult result = serverProcessService.stopServer(serverId);
            append(output, "Stop Server " + serverId + ": " + result.message());
        }
    }

    private void startServers(List<Integer> serverIds, ArrayDeque<String> output) {
        for (Integer serverId : serverIds) {
            AceServerProcessService.ServerActionResult result = serverProcessService.startServer(serverId);
            append(output, "Start Server " + serverId + ": " + result.message());
        }
    }

    /**
     * The process gets no arguments; every SteamCMD command is written to its stdin, so the
     * password never appears on the command line. The working directory is the steam server path,
     * which is created first if it does not exist.
     */
    private int runSteamCmd(String login, String password, String guardCode, ArrayDeque<String> output) throws IOException {
        Path steamServerPath = serverProcessService.getSteamServerPath();
        Files.createDirectories(steamServerPath);
        List<String> command = new ArrayList<>();
        command.add(resolveSteamCmdBinary());

        ProcessBuilder processBuilder = new ProcessBuilder(command);
        // Merging stderr into stdout lets one reader thread see every line, which avoids a blocked
        // pipe on an unread stream.
        processBuilder.redirectErrorStream(true);
        processBuilder.directory(steamServerPath.toFile());

        Process process = processBuilder.start();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8));
        activeSteamCmdWriter = writer;
        SteamCmdLoginState loginState = new SteamCmdLoginState();
        // The reader runs in parallel because waitForSteamLogin needs the login flags while
        // SteamCMD is still running.
        Thread outputReader = new Thread(
                () -> readProcessOutput(process.getInputStream(), output, login, password, loginState),
                "acevo-steamcmd-output"
        );
        outputReader.setDaemon(true);
        outputReader.start();

        try {
            writeLine(writer, "@sSteamCmdForcePlatformType windows");
            writeLine(writer, "force_install_dir " + quoteSteamCmd(steamServerPath.toString()));
            writeLine(writer, loginCommand(login, password, guardCode));
            // When login does not succeed, quit is sent and the process gets 30 seconds before it
            // is killed.
            if (!waitForSteamLogin(process, writer, loginState, output)) {
                writeLineQuietly(writer, "quit");
                boolean exitedWithinGrace = process.waitFor(30, TimeUnit.SECONDS);
                if (!exitedWithinGrace) {
                    process.destroyForcibly();
                }
                // Maps a failed login to a nonzero result. If the process exits with 5, 5 is
                // returned. An exit of 0, or a process still alive, gives -1, so runUpdate never
                // treats a failed login as success.
                return process.isAlive() || process.exitValue() == 0 ? -1 : process.exitValue();
            }
            writeLine(writer, "app_update " + APP_ID + " validate");
            writeLine(writer, "quit");
            // The same timeout limits the app update; the reader then gets up to five seconds to
            // drain the remaining output.
            boolean finished = process.waitFor(timeoutMinutes, TimeUnit.MINUTES);
            outputReader.join(TimeUnit.SECONDS.toMillis(5));

            if (!finished) {
                process.destroyForcibly();
                append(output, "SteamCMD-Update nach " + timeoutMinutes + " Minuten abgebrochen.");
                return -1;
            }
            return process.exitValue();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            process.destroyForcibly();
            return -1;
        } finally {
            try {
                writer.close();
            } catch (IOException ignored) {
                // Failures while closing stdin are ignored.
            }
            activeSteamCmdWriter = null;
        }
    }

    /**
     * Polls every 250 ms until the login flags set by the reader thread resolve, or until
     * timeoutMinutes pass. A success flag is checked before a failure flag, so a success seen
     * first wins. A Steam Guard request blocks in waitForSubmittedSteamGuardCode and then writes
     * the code as a line to SteamCMD.
     */
    private boolean waitForSteamLogin(Process process,
                                      BufferedWriter writer,
                                      SteamCmdLoginState loginState,
                                      ArrayDeque<String> output) throws InterruptedException, IOException {
        long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(timeoutMinutes);
        boolean promptAnnounced = false;
        while (System.nanoTime() < deadline) {
            if (!process.isAlive()) {
                append(output, "SteamCMD wurde vor dem App-Update beendet.");
                return false;
            }
            if (loginState.loginSucceeded.get()) {
                status.set(UpdateStatus.running("Steam-Login erfolgreich. Starte App-Update.", outputText(output)));
                return true;
            }
            if (loginState.loginFailed.get()) {
                status.set(UpdateStatus.running("Steam-Login fehlgeschlagen.", outputText(output)));
                return false;
            }
            if (loginState.steamGuardRequested.get()) {
                // Announces the prompt once, even though the loop may come back here several times
                // while waiting for a code.
                if (!promptAnnounced) {
                    append(output, "Steam Guard Code wird benoetigt. Bitte Code im Admin-Menue eingeben und senden.");
                    status.set(UpdateStatus.awaitingSteamGuard("Warte auf Steam Guard Code.", outputText(output)));
                    promptAnnounced = true;
                }
                String code = waitForSubmittedSteamGuardCode(deadline);
                if (!code.isBlank()) {
                    writeLine(writer, code);
                    append(output, "Steam Guard Code wurde an SteamCMD gesendet.");
                    status.set(UpdateStatus.running("Steam Guard Code gesendet. Warte auf Steam-Login.", outputText(output)));
                    // Clearing the request flag lets a second prompt, for example after a wrong
                    // code, wait for a fresh code.
                    loginState.steamGuardRequested.set(false);
                    submittedSteamGuardCode = "";
                }
            }
            Thread.sleep(250);
        }

        append(output, "Steam-Login hat das Zeitlimit von " + timeoutMinutes + " Minuten erreicht.");
        return false;
    }

    /**
     * Waits in slices of at most five seconds and at least one millisecond. With 12000 ms left the
     * wait is 5000 ms; with 0 ms left it is 1 ms. Returns a blank string if the deadline passes
     * without a code.
     */
    private String waitForSubmittedSteamGuardCode(long deadlineNanos) throws InterruptedException {
        synchronized (steamGuardLock) {
            while (submittedSteamGuardCode.isBlank() && System.nanoTime() < deadlineNanos) {
                long remainingMillis = TimeUnit.NANOSECONDS.toMillis(deadlineNanos - System.nanoTime());
                steamGuardLock.wait(Math.min(Math.max(remainingMillis, 1), TimeUnit.SECONDS.toMillis(5)));
            }
            return submittedSteamGuardCode;
        }
    }

    /**
     * Flushes after each line so SteamCMD receives the command at once instead of when the buffer
     * fills.
     */
    private void writeLine(BufferedWriter writer, String line) throws IOException {
        writer.write(line);
        writer.newLine();
        writer.flush();
    }

    private void writeLineQuietly(BufferedWriter writer, String line) {
        try {
            writeLine(writer, line);
        } catch (IOException ignored) {
            // Best-effort shutdown command.
        }
    }

    /**
     * A path that is absolute or contains a separator is used as given. A bare name such as
     * "steamcmd" is tried at three common install locations first; if none is executable, the name
     * is left for the process launch to resolve through PATH.
     */
    private String resolveSteamCmdBinary() {
        Path configured = Path.of(steamCmdPath);
        if (configured.isAbsolute() || steamCmdPath.contains("/") || steamCmdPath.contains("\\")) {
            return steamCmdPath;
        }

        for (Path candidate : List.of(
                Path.of("/usr/games/steamcmd"),
                Path.of("/usr/bin/steamcmd"),
                Path.of("/usr/local/bin/steamcmd")
        )) {
            if (Files.isExecutable(candidate)) {
                return candidate.toString();
            }
        }
        return steamCmdPath;
    }

    /**
     * The Steam Guard code from the start request is appended only when one was given; otherwise
     * SteamCMD can prompt for it later.
     */
    private String loginCommand(String login, String password, String guardCode) {
        String command = "login " + quoteSteamCmd(login) + " " + quoteSteamCmd(password);
        if (!guardCode.isBlank()) {
            command = command + " " + quoteSteamCmd(guardCode);
        }
        return command;
    }

    /**
     * Escapes backslashes first and then quotes, so pa"ss\ becomes "pa\"ss\\", and spaces or
     * quotes cannot split the argument.
     */
    private String quoteSteamCmd(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * Reads one character at a time because SteamCMD's Steam Guard prompt waits for input without
     * ending the line. A readLine call would block there, but this loop checks the partial buffer
     * after every character.
     */
    private void readProcessOutput(InputStream inputStream,
                                   ArrayDeque<String> output,
                                   String login,
                                   String password,
                                   SteamCmdLoginState loginState) {
        try (inputStream) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            StringBuilder buffer = new StringBuilder();
            int next;
            boolean guardPromptAppended = false;
            while ((next = reader.read()) >= 0) {
                char character = (char) next;
                if (character == '\r' || character == '\n') {
                    flushOutputBuffer(buffer, output, login, password, loginState);
                    guardPromptAppended = false;
                    continue;
                }
                buffer.append(character);
                // The partial line is masked before it is scanned or stored, so a password echoed
                // mid-line never reaches the output.
                String sanitizedBuffer = sanitize(buffer.toString(), login, password, submittedSteamGuardCode);
                updateLoginState(sanitizedBuffer, loginState);
                // The unfinished prompt is appended only once per line; a later newline still
                // appends the complete line through flushOutputBuffer.
                if (!guardPromptAppended && isSteamGuardPrompt(sanitizedBuffer)) {
                    append(output, sanitizedBuffer);
                    guardPromptAppended = true;
                }
            }
            flushOutputBuffer(buffer, output, login, password, loginState);
        } catch (IOException ex) {
            append(output, "SteamCMD-Ausgabe konnte nicht gelesen werden: " + ex.getMessage());
        }
    }

    /**
     * Called at each CR or LF and at end of stream. Empty segments, such as the empty one between
     * CR and LF, are skipped.
     */
    private void flushOutputBuffer(StringBuilder buffer,
                                   ArrayDeque<String> output,
                                   String login,
                                   String password,
                                   SteamCmdLoginState loginState) {
        String sanitized = sanitize(buffer.toString(), login, password, submittedSteamGuardCode);
        buffer.setLength(0);
        if (!sanitized.isBlank()) {
            append(output, sanitized);
            updateLoginState(sanitized, loginState);
        }
    }

    /**
     * Matches lowercased text against known SteamCMD phrases. Success phrases are tested first,
     * then the Steam Guard prompt, then failure phrases, and the first match returns. The flags
     * only ever become true here; waitForSteamLogin resets the Steam Guard flag.
     */
    private void updateLoginState(String line, SteamCmdLoginState loginState) {
        String normalized = line.toLowerCase(java.util.Locale.ROOT);
        if (normalized.contains("waiting for user info") && normalized.contains("ok")) {
            loginState.loginSucceeded.set(true);
            return;
        }
        if (normalized.contains("post-logon") && normalized.contains("ok")) {
            loginState.loginSucceeded.set(true);
            return;
        }
        if (normalized.contains("logged in ok")) {
            loginState.loginSucceeded.set(true);
            return;
        }
        if (isSteamGuardPrompt(normalized)) {
            loginState.steamGuardRequested.set(true);
            return;
        }
        if (normalized.contains("login failure")
                || normalized.contains("invalid password")
                || normalized.contains("failed (invalid password)")
                || normalized.contains("failed (account logon denied)")
                || normalized.contains("no cached credentials")) {
            loginState.loginFailed.set(true);
        }
    }

    private boolean isSteamGuardPrompt(String line) {
        String normalized = line.toLowerCase(java.util.Locale.ROOT);
        return normalized.contains("steam guard")
                || normalized.contains("two-factor")
                || normalized.contains("authenticator")
                || normalized.contains("enter the current code")
                || normalized.contains("code from your email");
    }

    /**
     * Removes ANSI codes and then masks the password, the guard code and the login. The callers
     * check that the login and password are non-blank, and a blank guard code is skipped, which
     * keeps an empty search string out of replace.
     */
    private String sanitize(String line, String login, String password, String guardCode) {
        String sanitized = ANSI_PATTERN.matcher(line == null ? "" : line).replaceAll("");
        sanitized = sanitized.replace(password, "********");
        if (!guardCode.isBlank()) {
            sanitized = sanitized.replace(guardCode, "******");
        }
        return sanitized.replace(login, maskLogin(login));
    }

    /**
     * Keeps the first and last characters, so "alice" becomes "a***e"; logins of one or two
     * characters become "**".
     */
    private String maskLogin(String login) {
        if (login.length() <= 2) {
            return "**";
        }
        return login.charAt(0) + "***" + login.charAt(login.length() - 1);
    }

    /**
     * Synchronized because the output reader thread and the update thread both append to the same
     * deque. The output is copied into the current status only while it is running, and the
     * awaiting-Steam-Guard flag is kept.
     */
    private synchronized void append(ArrayDeque<String> output, String line) {
        output.addLast(line);
        while (output.size() > MAX_OUTPUT_LINES) {
            output.removeFirst();
        }
        UpdateStatus current = status.get();
        if (current.running()) {
            status.set(current.awaitingSteamGuard()
                    ? UpdateStatus.awaitingSteamGuard(current.message(), outputText(output))
                    : UpdateStatus.running(current.message(), outputText(output)));
        }
    }

    /**
     * The status is set before the message is appended, so append copies the output with this
     * message into the status.
     */
    private void updateStatus(String message, ArrayDeque<String> output) {
        status.set(UpdateStatus.running(message, outputText(output)));
        append(output, message);
    }

    /**
     * Synchronized with append so the deque is not changed while it is joined.
     */
    private synchronized String outputText(ArrayDeque<String> output) {
        return String.join(System.lineSeparator(), output);
    }

    /**
     * Interrupts a running update when the container shuts down; the update thread then kills
     * SteamCMD and runs its final restart steps.
     */
    @PreDestroy
    public void shutdown() {
        executorService.shutdownNow();
    }

    /**
     * Flags shared between the output reader thread, which sets them, and waitForSteamLogin, which
     * polls them.
     */
    private record SteamCmdLoginState(
            AtomicBoolean loginSucceeded,
            AtomicBoolean steamGuardRequested,
            AtomicBoolean loginFailed
    ) {
        private SteamCmdLoginState() {
            this(new AtomicBoolean(false), new AtomicBoolean(false), new AtomicBoolean(false));
        }
    }

    /**
     * Immutable snapshot for callers. running statuses carry startedAt, and final statuses carry
     * finishedAt with startedAt null.
     */
    public record UpdateStatus(
            boolean running,
            boolean success,
            String message,
            String output,
            LocalDateTime startedAt,
            LocalDateTime finishedAt,
            boolean awaitingSteamGuard
    ) {
        static UpdateStatus idle() {
            return new UpdateStatus(false, false, "Kein Update aktiv.", "", null, null, false);
        }

        /**
         * startedAt is the moment this status object is created, which is not the start of the
         * update, because every progress change builds a new status.
         */
        static UpdateStatus running(String message, String output) {
            return new UpdateStatus(true, false, message, output, LocalDateTime.now(), null, false);
        }

        static UpdateStatus awaitingSteamGuard(String message, String output) {
            return new UpdateStatus(true, false, message, output, LocalDateTime.now(), null, true);
        }

        static UpdateStatus success(String message, String output) {
            return new UpdateStatus(false, true, message, output, null, LocalDateTime.now(), false);
        }

        static UpdateStatus failed(String message) {
            return failed(message, "");
        }

        static UpdateStatus failed(String message, String output) {
            return new UpdateStatus(false, false, message, output, null, LocalDateTime.now(), false);
        }

        static UpdateStatus finished(boolean success, String message, String output) {
            return new UpdateStatus(false, success, message, output, null, LocalDateTime.now(), false);
        }

        /**
         * Wraps the nullable timestamps; an idle status has neither, and a running status has no
         * finishedAt.
         */
        public java.util.Optional<LocalDateTime> optionalStartedAt() {
            return java.util.Optional.ofNullable(startedAt);
        }

        public java.util.Optional<LocalDateTime> optionalFinishedAt() {
            return java.util.Optional.ofNullable(finishedAt);
        }
    }
}
