/*
 * Runs timed preset changes and server restarts for each server instance, and backs the manual
 * restart and preset actions, which share the same schedule data. Rules are stored as a JSON list
 * on the instance; when that list is empty, one rule is built from the instance's single-rule
 * fields. A daemon thread calls checkSchedulesSafely every 30 seconds, which evaluates each rule
 * in the instance's time zone. When the mode requires it, a rule waits for an empty server or a
 * finished race or session. The rule then applies a preset by assigning and validating a profile,
 * and stops, pauses and starts the process. Each executed rule has its run key and preset index
 * written back, so it fires at most once per day (fixed rules) or per interval (random rules).
 */
package de.fenlatix.ace.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.fenlatix.ace.persistence.AceServerInstance;
import de.fenlatix.ace.persistence.AceServerProfile;
import de.fenlatix.ace.persistence.repository.RaceSessionRepository;
import de.fenlatix.ace.persistence.services.AceServerInstanceService;
import de.fenlatix.ace.persistence.services.AceServerProfileService;
import de.fenlatix.ace.services.AceServerProcessService.ServerActionResult;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class AceServerScheduleService {

    /**
     * Pause between stop and start when a rule sets no grace seconds; restartOrStart raises
     * negative stored values to 0.
     */
    public static final int DEFAULT_GRACE_SECONDS = 30;
    /**
     * Interval for the random modes when a rule sets none; intervalMinutes raises anything below 1
     * to 1, so null gives 120 and 0 gives 1.
     */
    public static final int DEFAULT_INTERVAL_MINUTES = 120;
    /**
     * Time used for both ends of the rule built from instance fields when the instance stores no
     * time. This gives a one-minute window, because evaluate compares whole minutes.
     */
    public static final String DEFAULT_SCHEDULE_TIME = "19:00";
    /**
     * Used when the instance's zone is blank. ZoneId.of throws on an invalid stored zone;
     * checkSchedules catches that per instance, but nextTrackChange lets it propagate.
     */
    public static final String DEFAULT_TIMEZONE = "Europe/Berlin";
    /**
     * ISO numbering, Monday 1 to Sunday 7, matching DayOfWeek.getValue in dayMatches. Used when
     * the stored day string yields no valid day.
     */
    public static final List<Integer> DEFAULT_DAYS_OF_WEEK = List.of(1, 2, 3, 4, 5, 6, 7);

    /**
     * Der Hintergrunddienst (Thread) prüft alle 30 Sekunden alle Zeitpläne auf Fälligkeit.
     */
    private static final int SCHEDULER_CHECK_INTERVAL_SECONDS = 30;

    /**
     * Stored values of a rule's restartMode; restartMode reads a blank value as
     * MODE_APPLY_PRESET_AND_RESTART_IF_RUNNING. The three random modes fire on an interval since
     * their last run instead of in a daily time window.
     */
    public static final String MODE_APPLY_PRESET_ONLY = "applyPresetOnly";
    public static final String MODE_APPLY_PRESET_AND_RESTART_IF_RUNNING = "applyPresetAndRestartIfRunning";
    public static final String MODE_APPLY_PRESET_AND_START = "applyPresetAndStart";
    /**
     * Fixed-time mode that holds the restart while any player is online; evaluate keeps it due at
     * any time after timeFrom on a matching day until it runs.
     */
    public static final String MODE_APPLY_PRESET_RESTART_WAIT_EMPTY = "applyPresetRestartWaitEmpty";
    /**
     * Fixed-time mode that restarts once nobody is online or a race has completed since today's
     * timeFrom.
     */
    public static final String MODE_APPLY_PRESET_RESTART_AFTER_RACE = "applyPresetRestartAfterRace";
    public static final String MODE_APPLY_PRESET_RESTART_AFTER_SESSION = "applyPresetRestartAfterSession";
    /**
     * The only mode that needs no preset: nothing is applied, the preset name stays empty and
     * nextPresetIndex is kept.
     */
    public static final String MODE_RESTART_ONLY = "restartOnly";
    public static final String MODE_RANDOM_PRESET_HARD = "randomPresetHard";
    public static final String MODE_RANDOM_PRESET_WAIT_EMPTY = "randomPresetWaitEmpty";
    public static final String MODE_RANDOM_PRESET_AFTER_RACE = "randomPresetAfterRace";

    private final Logger logger = LoggerFactory.getLogger(AceServerScheduleService.class);

    private final AceServerInstanceService instanceService;
    private final AceServerProfileService profileService;
    private final AceServerProcessService processService;
    private final ServerLiveTimingService liveTimingService;
    private final RaceSessionRepository raceSessionRepository;
    private final ObjectMapper objectMapper;
    /**
     * When false, start() schedules nothing, so rules are only touched by the manual methods and
     * saveScheduleItems.
     */
    private final boolean schedulerEnabled;
    /**
     * Single daemon thread, so it does not keep the JVM alive. The same thread also sleeps through
     * the grace period during restarts, which delays the next check by that long.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "acevo-server-scheduler");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Set while a check runs; a call that finds it already set returns at once instead of running
     * a second check.
     */
    private final AtomicBoolean checkRunning = new AtomicBoolean(false);
    /**
     * Maps a status key to the clock minute in which it was last logged, to throttle repeated
     * status lines. Entries are only ever replaced, never removed.
     */
    private final Map<String, String> scheduleStatusLogKeys = new ConcurrentHashMap<>();

    public AceServerScheduleService(AceServerInstanceService instanceService,
                                    AceServerProfileService profileService,
                                    AceServerProcessService processService,
                                    ServerLiveTimingService liveTimingService,
                                    ObjectMapper objectMapper,
                                    RaceSessionRepository raceSessionRepository,
                                    @Value("${acevo.server.scheduler.enabled:true}") boolean schedulerEnabled) {
        this.instanceService = instanceService;
        this.profileService = profileService;
        this.processService = processService;
        this.liveTimingService = liveTimingService;
        this.raceSessionRepository = raceSessionRepository;
        this.objectMapper = objectMapper;
        this.schedulerEnabled = schedulerEnabled;
    }

    /**
     * Runs once after injection. The first check comes 30 seconds after startup, and each later
     * one 30 seconds after the previous check finished, because scheduleWithFixedDelay measures
     * from the end of a run.
     */
    @PostConstruct
    public void start() {
        if (!schedulerEnabled) {
            logger.info("ACEvo Scheduler ist per Konfiguration deaktiviert.");
            return;
        }
        scheduler.scheduleWithFixedDelay(this::checkSchedulesSafely,
                SCHEDULER_CHECK_INTERVAL_SECONDS,
                SCHEDULER_CHECK_INTERVAL_SECONDS,
                TimeUnit.SECONDS);
    }

    /**
     * shutdownNow interrupts a running check. A grace sleep then ends early and re-sets the
     * interrupt flag, so the start that follows the sleep is still attempted.
     */
    @PreDestroy
    public void stop() {
        scheduler.shutdownNow();
    }

    /**
     * Returns the JSON rules when they parse to a non-empty list; otherwise returns at most one
     * rule built from the instance's single-rule fields. Unreadable JSON also takes this fallback.
     */
    public List<ScheduleItem> getScheduleItems(AceServerInstance instance) {
        List<ScheduleItem> items = readScheduleItems(instance);
        if (!items.isEmpty()) {
            return items;
        }
        return legacyScheduleItem(instance).map(List::of).orElseGet(List::of);
    }

    /**
     * Gives blank ids a random UUID, stores the list as JSON and persists the instance. Saving an
     * empty or null list writes an empty array, which lets getScheduleItems fall back to the
     * single-rule fields again.
     */
    public void saveScheduleItems(AceServerInstance instance, List<ScheduleItem> items) {
        instance.setRestartScheduleItemsJson(writeScheduleItems(normalizeItems(items)));
        instanceService.save(instance);
    }

    /**
     * Earliest upcoming change among enabled rules with a non-empty preset list, computed in the
     * instance's zone. It is empty when the master switch is off or no rule yields a time, so a
     * restartOnly rule with no presets is never reported.
     */
    public Optional<NextTrackChange> nextTrackChange(AceServerInstance instance) {
        if (instance == null || !instance.isRestartScheduleEnabled()) {
            return Optional.empty();
        }

        ZoneId zoneId = ZoneId.of(scheduleTimezone(instance));
        ZonedDateTime now = ZonedDateTime.now(zoneId);

        return getScheduleItems(instance).stream()
                .filter(item -> Boolean.TRUE.equals(item.enabled()))
                .filter(item -> item.presetNames() != null && !item.presetNames().isEmpty())
                .map(item -> nextTrackChange(item, now))
                .flatMap(Optional::stream)
                .min(Comparator.comparing(NextTrackChange::dueAt));
    }

    /**
     * Id-based entry point: looks up the instance and returns an error result when the id is
     * unknown.
     */
    public ServerActionResult applyPreset(Long serverId, String presetName) {
        Optional<AceServerInstance> instance = instanceService.findById(serverId);
        if (instance.isEmpty()) {
            return ServerActionResult.error("Server-Instanz nicht gefunden: " + serverId);
        }
        return applyPreset(instance.get(), presetName);
    }

    /**
     * If the instance has an enabled random rule with presets, that rule's random pick replaces
     * presetName. The preset is applied and validated first; then a running server is restarted, a
     * stopped one is started only when startIfStopped, and otherwise the apply result is returned.
     * Any successful outcome, including the no-start case, resets the interval start of every
     * enabled random rule.
     */
    public ServerActionResult restartWithPreset(Long serverId, String presetName, boolean startIfStopped) {
        Optional<AceServerInstance> instance = instanceService.findById(serverId);
        if (instance.isEmpty()) {
            return ServerActionResult.error("Server-Instanz nicht gefunden: " + serverId);
        }

        Optional<ManualRandomPreset> randomPreset = randomPresetForManualRestart(instance.get());
        String effectivePresetName = randomPreset.map(ManualRandomPreset::presetName).orElse(presetName);
        randomPreset.ifPresent(selected -> logger.info("#### INFO #### Manueller Preset-Restart fuer Server [{}] nutzt Zufallsmodus [{}]: zufaellig gewaehltes Preset [{}] aus {} Kandidaten",
                serverId,
                selected.item().name(),
                selected.presetName(),
                selected.candidateCount()));

        ServerActionResult applyResult = applyPreset(instance.get(), effectivePresetName);
        if (!applyResult.success()) {
            return applyResult;
        }

        // toIntExact throws ArithmeticException for ids outside the int range instead of wrapping.
        int sid = Math.toIntExact(serverId);
        logger.info("#### INFO #### Manueller Restart mit Preset [{}] fuer Server [{}] angefordert",
                effectivePresetName, sid);
        ServerActionResult restartResult;
        if (processService.isRunning(sid)) {
            restartResult = processService.restartServer(sid);
        } else {
            restartResult = startIfStopped ? processService.startServer(sid) : applyResult;
        }
        if (restartResult.success()) {
            markRandomIntervalStart(instance.get());
        }
        return restartResult;
    }

    /**
     * With no enabled random rule, this is a plain process restart with the current profile and
     * leaves the interval counters alone. With one, a random preset is applied and validated
     * before the restart, and a successful restart resets every random interval.
     */
    public ServerActionResult restartServer(Long serverId) {
        Optional<AceServerInstance> instance = instanceService.findById(serverId);
        if (instance.isEmpty()) {
            return ServerActionResult.error("Server-Instanz nicht gefunden: " + serverId);
        }

        Optional<ManualRandomPreset> randomPreset = randomPresetForManualRestart(instance.get());
        if (randomPreset.isEmpty()) {
            return processService.restartServer(Math.toIntExact(serverId));
        }

        ManualRandomPreset selected = randomPreset.get();
        logger.info("#### INFO #### Manueller Server-Restart fuer Server [{}] nutzt Zufallsmodus [{}]: zufaellig gewaehltes Preset [{}] aus {} Kandidaten",
                serverId,
                selected.item().name(),
                selected.presetName(),
                selected.candidateCount());

        ServerActionResult applyResult = applyPreset(instance.get(), selected.presetName());
        if (!applyResult.success()) {
            return applyResult;
        }

        ServerActionResult restartResult = processService.restartServer(Math.toIntExact(serverId));
        if (restartResult.success()) {
            markRandomIntervalStart(instance.get());
        }
        return restartResult;
    }

    /**
     * Public and static so that NextTrackChange and outside callers classify modes the same way
     * the scheduler does.
     */
    public static boolean isRandomIntervalMode(String mode) {
        return MODE_RANDOM_PRESET_HARD.equals(mode)
                || MODE_RANDOM_PRESET_WAIT_EMPTY.equals(mode)
                || MODE_RANDOM_PRESET_AFTER_RACE.equals(mode);
    }

    /**
     * True for both the fixed and the random wait-empty modes.
     */
    public static boolean isWaitEmptyMode(String mode) {
        return MODE_APPLY_PRESET_RESTART_WAIT_EMPTY.equals(mode)
                || MODE_RANDOM_PRESET_WAIT_EMPTY.equals(mode);
    }

    public static boolean isAfterRaceMode(String mode) {
        return MODE_APPLY_PRESET_RESTART_AFTER_RACE.equals(mode)
                || MODE_RANDOM_PRESET_AFTER_RACE.equals(mode);
    }

    public static boolean isAfterSessionMode(String mode) {
        return MODE_APPLY_PRESET_RESTART_AFTER_SESSION.equals(mode);
    }

    /**
     * Catching RuntimeException keeps the repeating task alive, because an exception escaping a
     * scheduleWithFixedDelay task cancels all later runs. The finally block releases the guard
     * even after a failure.
     */
    private void checkSchedulesSafely() {
        if (!checkRunning.compareAndSet(false, true)) {
            return;
        }

        try {
            checkSchedules();
        } catch (RuntimeException ex) {
            logger.warn("ACEvo Zeitplan-Pruefung fehlgeschlagen", ex);
        } finally {
            checkRunning.set(false);
        }
    }

    /**
     * Checks each enabled instance on its own; a failing instance is logged and skipped so the
     * remaining instances are still checked. Instances whose master switch is off only get a
     * throttled status line.
     */
    private void checkSchedules() {
        for (AceServerInstance instance : instanceService.findEnabledInstances()) {
            if (!instance.isRestartScheduleEnabled()) {
                logScheduleDisabled(instance);
                continue;
            }

            try {
                checkSchedule(instance);
            } catch (RuntimeException ex) {
                logger.warn("ACEvo Zeitplan fuer Server [{}] wurde uebersprungen", instance.getId(), ex);
            }
        }
    }

    /**
     * Walks the rules in order and swaps changed rules into the list by id; the list is saved once
     * at the end if anything changed. A due rule blocked by players, a missing preset, a failed
     * apply or a failed stop or start keeps its old run key, so it is due again on the next check
     * 30 seconds later.
     */
    private void checkSchedule(AceServerInstance instance) {
        ZoneId zoneId = ZoneId.of(scheduleTimezone(instance));
        ZonedDateTime now = ZonedDateTime.now(zoneId);
        List<ScheduleItem> items = getScheduleItems(instance);
        boolean changed = false;

        for (ScheduleItem item : items) {
            ScheduleEvaluation evaluation = evaluate(item, now);
            if (!evaluation.due()) {
                logScheduleNotDue(instance, item, now);
                continue;
            }

            // A random rule without a parseable last run only stores the current instant as its
            // interval start. No preset is applied and no restart happens, so its first change
            // comes one interval later.
            if (evaluation.initializeOnly()) {
                item = item.withRun(evaluation.runKey(), item.nextPresetIndex());
                items = replaceItem(items, item);
                changed = true;
                int intervalMinutes = intervalMinutes(item);
                ZonedDateTime dueAt = now.plusMinutes(intervalMinutes);
                logger.info("#### INFO #### Zufallsmodus [{}] fuer Server [{}] startet Intervallzaehler: Intervall {} Minuten, faellig ab {}",
                        item.name(),
                        instance.getId(),
                        intervalMinutes,
                        dueAt);
                continue;
            }

            // Resolved once per rule; a blank mode behaves as applyPresetAndRestartIfRunning in
            // every check below.
            String mode = restartMode(item);
            List<String> presets = item.presetNames();
            boolean presetRequired = presetRequired(mode);
            if (presetRequired && (presets == null || presets.isEmpty())) {
                logger.warn("#### INFO #### Zeitplan [{}] fuer Server [{}] uebersprungen: kein Preset konfiguriert",
                        item.name(), instance.getId());
                continue;
            }

            // Player count is read for every due rule, including rules whose mode ignores players.
            int playerCount = activePlayers(instance);
            if (waitEmptyMode(mode) && playerCount > 0) {
                logger.info("#### INFO #### Zufallsmodus [{}] fuer Server [{}] wartet: noch {} Spieler online",
                        item.name(),
                        instance.getId(),
                        playerCount);
                logManagement(instance, "Voting/Zeitplan [" + item.name() + "] wartet: noch " + playerCount + " Spieler online.");
                continue;
            }
            // Also reached with playerCount 0, in which case afterRaceModeReadyForRestart returns
            // true without a repository query.
            if (afterRaceMode(mode) && !afterRaceModeReadyForRestart(instance, item, now, playerCount)) {
                logger.info("#### INFO #### Zufallsmodus [{}] fuer Server [{}] wartet: Intervall ist faellig, aber {} Spieler online und seit dem letzten Wechsel wurde noch kein Rennen abgeschlossen",
                        item.name(),
                        instance.getId(),
                        playerCount);
                logManagement(instance, "Voting/Zeitplan [" + item.name() + "] wartet: " + playerCount + " Spieler online, noch kein Rennen abgeschlossen.");
                continue;
            }
            if (afterSessionMode(mode) && !afterSessionModeReadyForRestart(instance, item, now, playerCount)) {
                logger.info("#### INFO #### Zeitplan [{}] fuer Server [{}] wartet: faellig, aber {} Spieler online und seit dem letzten Wechsel wurde noch keine Session abgeschlossen",
                        item.name(),
                        instance.getId(),
                        playerCount);
                logManagement(instance, "Voting/Zeitplan [" + item.name() + "] wartet: " + playerCount + " Spieler online, noch keine Session abgeschlossen.");
                continue;
            }

            // Example: nextPresetIndex 5 with 3 presets gives index 2; a negative stored index is
            // clamped to 0 first. restartOnly uses 0 and never reads the preset list.
            int presetIndex = presetRequired ? Math.floorMod(Math.max(0, item.nextPresetIndex()), presets.size()) : 0;
            boolean randomMode = randomPresetMode(mode);
            String presetName = "";
            if (presetRequired) {
                // Random modes draw a name, preferring one other than the active profile, and
                // ignore the stored index; fixed modes take the rotating index.
                presetName = randomMode ? randomPresetName(instance, presets) : presets.get(presetIndex);
                if (randomMode) {
                    logger.info("#### INFO #### Zufallsmodus [{}] fuer Server [{}] faellig: zufaellig gewaehltes Preset [{}] aus {} Kandidaten",
                            item.name(),
                            instance.getId(),
                            presetName,
                            randomCandidateCount(instance, presets));
                } else {
                    logger.info("#### INFO #### Zeitplan [{}] fuer Server [{}] faellig: {} bis {}, naechstes Preset [{}]",
                            item.name(), instance.getId(), item.timeFrom(), item.timeTo(), presetName);
                }

                // The preset is applied and validated before any stop, so when a preset is missing
                // or fails validation the process is not stopped and the rule stays unmarked.
                ServerActionResult applyResult = applyPreset(instance, presetName);
                if (!applyResult.success()) {
                    logger.warn("#### INFO #### Zeitplan [{}] fuer Server [{}] verhindert: {}",
                            item.name(), instance.getId(), applyResult.message());
                    continue;
                }
            } else {
                logger.info("#### INFO #### Zeitplan [{}] fuer Server [{}] faellig: geplanter Server-Neustart ohne Preset",
                        item.name(), instance.getId());
            }

            // Counts as executed for applyPresetOnly and for a stopped server whose mode does not
            // start it; false only when stop or start failed.
            boolean executed = executeRestartMode(instance, item, presetName);
            if (!executed) {
                logger.warn("#### INFO #### Zeitplan [{}] fuer Server [{}] wird nicht als erledigt markiert, weil Stop/Start fehlgeschlagen ist",
                        item.name(), instance.getId());
                logManagement(instance, "Voting/Zeitplan [" + item.name() + "] fehlgeschlagen; wird erneut versucht. Preset [" + presetName + "], Modus [" + mode + "].");
                continue;
            }
            logManagement(instance, "Voting/Zeitplan [" + item.name() + "] ausgefuehrt. Preset [" + presetName + "], Modus [" + mode + "].");
            // Fixed rules advance cyclically, for example index 2 of 3 presets becomes 0; random
            // and restartOnly rules keep their index. The new run key is the date-plus-id key for
            // fixed rules and the current instant for interval rules.
            item = item.withRun(evaluation.runKey(), !presetRequired ? item.nextPresetIndex()
                    : randomMode ? presetIndex : Math.floorMod(presetIndex + 1, presets.size()));
            items = replaceItem(items, item);
            changed = true;
        }

        if (changed) {
            saveScheduleItems(instance, items);
        }
    }

    /**
     * Decides whether a rule fires now. Interval modes go to evaluateInterval. Every other mode
     * needs a matching weekday, a parseable timeFrom, a current minute inside its window and a run
     * key not yet used today.
     */
    private ScheduleEvaluation evaluate(ScheduleItem item, ZonedDateTime now) {
        if (!Boolean.TRUE.equals(item.enabled())) {
            return ScheduleEvaluation.notDue();
        }

        if (randomIntervalMode(restartMode(item))) {
            return evaluateInterval(item, now);
        }

        if (!dayMatches(item, now.getDayOfWeek())) {
            return ScheduleEvaluation.notDue();
        }

        LocalTime from = parseTime(item.timeFrom()).orElse(null);
        // An unparseable timeTo falls back to timeFrom, which gives a one-minute window.
        LocalTime to = parseTime(item.timeTo()).orElse(from);
        if (from == null || to == null) {
            return ScheduleEvaluation.notDue();
        }

        // Seconds are dropped, so at 19:00:45 with from and to both 19:00 the rule is in window.
        // With checks 30 seconds apart, that minute is normally seen at least once.
        LocalTime current = now.toLocalTime().withSecond(0).withNano(0);
        // Deferred fixed modes ignore timeTo: once timeFrom has passed they stay due until they
        // run or the date changes, which lets them wait for players or races. Example: from 19:00,
        // to 19:30, at 20:15 a wait-empty rule is in window and a plain restart rule is not.
        boolean inWindow = fixedDeferredMode(restartMode(item))
                ? !current.isBefore(from)
                : !current.isBefore(from) && !current.isAfter(to);
        if (!inWindow) {
            return ScheduleEvaluation.notDue();
        }

        // One run per rule per local date in the schedule zone; the key is that date, a colon and
        // the rule id.
        String runKey = now.toLocalDate() + ":" + item.id();
        if (runKey.equals(item.lastRunKey())) {
            return ScheduleEvaluation.notDue();
        }
        return new ScheduleEvaluation(true, runKey, false);
    }

    /**
     * Example: last run at 18:00 with a 120-minute interval is not due at 19:59:30 but is due at
     * 20:00:00. Without a parseable last run, the rule is due with initializeOnly set. The run key
     * is the current instant in UTC ISO form.
     */
    private ScheduleEvaluation evaluateInterval(ScheduleItem item, ZonedDateTime now) {
        int intervalMinutes = intervalMinutes(item);
        Optional<ZonedDateTime> lastRun = parseRunTime(item.lastRunKey(), now.getZone());
        if (lastRun.isEmpty()) {
            return new ScheduleEvaluation(true, now.toInstant().toString(), true);
        }
        if (now.isBefore(lastRun.get().plusMinutes(intervalMinutes))) {
            return ScheduleEvaluation.notDue();
        }
        return new ScheduleEvaluation(true, now.toInstant().toString(), false);
    }

    /**
     * For interval modes, the due time is the last run plus the interval, or now plus the interval
     * when there is none; it can lie in the past while a deferred restart is still pending. For
     * fixed modes, the first matching day from today on whose timeFrom is not before now and whose
     * run key is unused wins. Example: a daily rule at 19:00 checked at 20:00 skips today and
     * returns tomorrow at 19:00.
     */
    private Optional<NextTrackChange> nextTrackChange(ScheduleItem item, ZonedDateTime now) {
        String mode = restartMode(item);
        if (randomIntervalMode(mode)) {
            int intervalMinutes = intervalMinutes(item);
            ZonedDateTime dueAt = parseRunTime(item.lastRunKey(), now.getZone())
                    .map(lastRun -> lastRun.plusMinutes(intervalMinutes))
                    .orElseGet(() -> now.plusMinutes(intervalMinutes));
            return Optional.of(new NextTrackChange(dueAt, mode, item.name()));
        }

        LocalTime from = parseTime(item.timeFrom()).orElse(null);
        if (from == null) {
            return Optional.empty();
        }

        // Offsets 0 to 8 reach every weekday at least once; if no day matches, the result is
        // empty.
        for (int offset = 0; offset <= 8; offset++) {
            ZonedDateTime candidateDay = now.plusDays(offset);
            if (!dayMatches(item, candidateDay.getDayOfWeek())) {
                continue;
            }

            ZonedDateTime dueAt = candidateDay.toLocalDate().atTime(from).atZone(now.getZone());
            String runKey = dueAt.toLocalDate() + ":" + item.id();
            if (!dueAt.isBefore(now) && !runKey.equals(item.lastRunKey())) {
                return Optional.of(new NextTrackChange(dueAt, mode, item.name()));
            }
        }
        return Optional.empty();
    }

    /**
     * Decides what follows an applied preset. startIfStopped is true for applyPresetAndStart and
     * all three random modes, so these also start a server that is stopped.
     */
    private boolean executeRestartMode(AceServerInstance instance, ScheduleItem item, String presetName) {
        int sid = instance.getId().intValue();
        String mode = restartMode(item);
        boolean running = processService.isRunning(sid);
        boolean startIfStopped = MODE_APPLY_PRESET_AND_START.equals(mode) || randomPresetMode(mode);

        if (MODE_APPLY_PRESET_ONLY.equals(mode)) {
            logger.info("#### INFO #### Server [{}] Preset [{}] angewendet, kein Restart konfiguriert", sid, presetName);
            return true;
        }

        if (!running && !startIfStopped) {
            logger.info("#### INFO #### Server [{}] ist gestoppt, Preset [{}] angewendet, kein Start konfiguriert", sid, presetName);
            return true;
        }

        return restartOrStart(sid, item, startIfStopped);
    }

    /**
     * Validation receives only the id, so the profile is assigned and saved first. A failed
     * validation returns its result without undoing that assignment.
     */
    private ServerActionResult applyPreset(AceServerInstance instance, String presetName) {
        Optional<AceServerProfile> preset = profileService.findByName(presetName);
        if (preset.isEmpty()) {
            return ServerActionResult.error("Preset nicht gefunden: " + presetName);
        }

        instance.setProfile(preset.get());
        instanceService.save(instance);
        ServerActionResult validation = processService.validateServerConfiguration(instance.getId().intValue());
        if (!validation.success()) {
            return validation;
        }

        logger.info("#### INFO #### Server [{}] Preset [{}] angewendet und validiert", instance.getId(), presetName);
        return ServerActionResult.success("Preset angewendet: " + presetName);
    }

    /**
     * Stops a running server, sleeps the grace seconds, then starts it; a stopped server gets the
     * same pause and start only when startIfStopped. Grace example: null gives 30 seconds, -5
     * gives 0. The result is false on a failed stop or start, which leaves the rule unmarked for a
     * retry.
     */
    private boolean restartOrStart(int sid, ScheduleItem item, boolean startIfStopped) {
        int graceSeconds = Math.max(0, item.graceSeconds() == null ? DEFAULT_GRACE_SECONDS : item.graceSeconds());
        // Running state is read again here rather than taken from executeRestartMode.
        boolean running = processService.isRunning(sid);

        if (running) {
            if (waitEmptyMode(restartMode(item))) {
                logger.info("#### INFO #### Server [{}] Zufallsmodus-Restart startet jetzt: 0 Spieler online", sid);
            } else if (afterRaceMode(restartMode(item))) {
                logger.info("#### INFO #### Server [{}] Zufallsmodus-Restart startet jetzt: Intervall faellig und Rennen abgeschlossen oder 0 Spieler online", sid);
            } else if (MODE_RESTART_ONLY.equals(restartMode(item))) {
                logger.info("#### INFO #### Server [{}] geplanter Restart ohne Preset startet jetzt", sid);
            } else {
                logger.info("#### INFO #### Server [{}] geplanter Restart startet jetzt. Aktive Fahrer verhindern den Restart nicht.", sid);
            }
            ServerActionResult stopResult = processService.stopServer(sid);
            if (!stopResult.success()) {
                logger.warn("#### INFO #### Server [{}] geplanter Restart Stop fehlgeschlagen: {}", sid, stopResult.message());
                return false;
            }
        } else if (!startIfStopped) {
            logger.info("#### INFO #### Server [{}] geplanter Restart uebersprungen, Server ist gestoppt", sid);
            return true;
        }

        logger.info("#### INFO #### Server [{}] wartet {} Sekunden vor Start", sid, graceSeconds);
        sleepGrace(graceSeconds);
        logger.info("#### INFO #### Server [{}] geplanter Start wird ausgefuehrt", sid);
        ServerActionResult startResult = processService.startServer(sid);
        if (startResult.success()) {
            logger.info("#### INFO #### Server [{}] geplanter Restart abgeschlossen", sid);
            return true;
        }

        logger.warn("#### INFO #### Server [{}] geplanter Start verhindert: {}", sid, startResult.message());
        return false;
    }

    /**
     * Logs at most once per clock minute per instance, and only when rules are stored; with no
     * rules it stays silent.
     */
    private void logScheduleDisabled(AceServerInstance instance) {
        List<ScheduleItem> items = getScheduleItems(instance);
        if (items.isEmpty()) {
            return;
        }
        if (!shouldLogScheduleStatus(instance.getId() + ":disabled",
                ZonedDateTime.now(ZoneId.of(scheduleTimezone(instance))))) {
            return;
        }
        logger.info("#### INFO #### Zeitplan fuer Server [{}] wird nicht geprueft: Hauptschalter ist deaktiviert, {} Regel(n) gespeichert",
                instance.getId(), items.size());
    }

    /**
     * Logs only for enabled interval rules that have a last run and whose due time still lies
     * ahead, at most once per clock minute per rule.
     */
    private void logScheduleNotDue(AceServerInstance instance, ScheduleItem item, ZonedDateTime now) {
        if (!Boolean.TRUE.equals(item.enabled())) {
            return;
        }
        if (!randomIntervalMode(restartMode(item))) {
            return;
        }

        Optional<ZonedDateTime> lastRun = parseRunTime(item.lastRunKey(), now.getZone());
        if (lastRun.isEmpty()) {
            return;
        }
        int intervalMinutes = intervalMinutes(item);
        ZonedDateTime dueAt = lastRun.get().plusMinutes(intervalMinutes);
        if (!now.isBefore(dueAt)) {
            return;
        }

        String key = instance.getId() + ":" + item.id() + ":random-not-due";
        if (!shouldLogScheduleStatus(key, now)) {
            return;
        }
        logger.info("#### INFO #### Zufallsmodus [{}] fuer Server [{}] noch nicht faellig: letzter Start/Wechsel {}, Intervall {} Minuten, faellig ab {}",
                item.name(), instance.getId(), lastRun.get(), intervalMinutes, dueAt);
    }

    /**
     * put stores the current minute and returns the previous one. An equal value means this minute
     * was already logged, so with 30-second checks roughly every second check writes the line.
     */
    private boolean shouldLogScheduleStatus(String key, ZonedDateTime now) {
        String minuteKey = now.truncatedTo(ChronoUnit.MINUTES).toString();
        String previous = scheduleStatusLogKeys.put(key, minuteKey);
        return !minuteKey.equals(previous);
    }

    /**
     * Falls back to the default for null and raises anything below 1 to 1 minute.
     */
    private int intervalMinutes(ScheduleItem item) {
        return Math.max(1, item.intervalMinutes() == null ? DEFAULT_INTERVAL_MINUTES : item.intervalMinutes());
    }

    private boolean randomIntervalMode(String mode) {
        return isRandomIntervalMode(mode);
    }

    /**
     * Random preset choice and interval timing apply to the same three modes.
     */
    private boolean randomPresetMode(String mode) {
        return randomIntervalMode(mode);
    }

    /**
     * Every mode except restartOnly, including unknown mode strings, needs a preset.
     */
    private boolean presetRequired(String mode) {
        return !MODE_RESTART_ONLY.equals(mode);
    }

    private boolean waitEmptyMode(String mode) {
        return isWaitEmptyMode(mode);
    }

    private boolean afterRaceMode(String mode) {
        return isAfterRaceMode(mode);
    }

    private boolean afterSessionMode(String mode) {
        return isAfterSessionMode(mode);
    }

    /**
     * The fixed-time modes that may defer their restart; evaluate ignores their timeTo and
     * waitStartTime uses today's timeFrom for them.
     */
    private boolean fixedDeferredMode(String mode) {
        return MODE_APPLY_PRESET_RESTART_WAIT_EMPTY.equals(mode)
                || MODE_APPLY_PRESET_RESTART_AFTER_RACE.equals(mode)
                || MODE_APPLY_PRESET_RESTART_AFTER_SESSION.equals(mode);
    }

    /**
     * True when the repository returns any completed race for this server after the wait start,
     * compared as a local date-time in the schedule zone. False when there is no wait start.
     */
    private boolean completedRaceSinceIntervalStart(AceServerInstance instance, ScheduleItem item, ZonedDateTime now) {
        Optional<ZonedDateTime> waitStart = waitStartTime(item, now);
        if (waitStart.isEmpty()) {
            return false;
        }

        LocalDateTime since = waitStart.get().toLocalDateTime();
        return raceSessionRepository.findCompletedRacesAfter(instance.getId(), since).stream().findFirst().isPresent();
    }

    /**
     * Same as the race check, but any completed session counts.
     */
    private boolean completedSessionSinceIntervalStart(AceServerInstance instance, ScheduleItem item, ZonedDateTime now) {
        Optional<ZonedDateTime> waitStart = waitStartTime(item, now);
        if (waitStart.isEmpty()) {
            return false;
        }

        LocalDateTime since = waitStart.get().toLocalDateTime();
        return raceSessionRepository.findCompletedSessionsAfter(instance.getId(), since).stream().findFirst().isPresent();
    }

    /**
     * Uses the last run when it parses as a timestamp. Fixed rules store a date-plus-id key that
     * does not parse, so deferred fixed modes fall back to today's timeFrom; for example, with
     * from 19:00, races completed after 19:00 today count.
     */
    private Optional<ZonedDateTime> waitStartTime(ScheduleItem item, ZonedDateTime now) {
        Optional<ZonedDateTime> lastRun = parseRunTime(item.lastRunKey(), now.getZone());
        if (lastRun.isPresent()) {
            return lastRun;
        }

        if (!fixedDeferredMode(restartMode(item))) {
            return Optional.empty();
        }

        return parseTime(item.timeFrom())
                .map(from -> now.toLocalDate().atTime(from).atZone(now.getZone()));
    }

    /**
     * A count of zero or less is ready at once; otherwise a race finished since the wait start is
     * required.
     */
    private boolean afterRaceModeReadyForRestart(AceServerInstance instance, ScheduleItem item, ZonedDateTime now, int playerCount) {
        if (playerCount <= 0) {
            return true;
        }
        return completedRaceSinceIntervalStart(instance, item, now);
    }

    private boolean afterSessionModeReadyForRestart(AceServerInstance instance, ScheduleItem item, ZonedDateTime now, int playerCount) {
        if (playerCount <= 0) {
            return true;
        }
        return completedSessionSinceIntervalStart(instance, item, now);
    }

    /**
     * Skips instances without an id so that intValue is never called on null.
     */
    private void logManagement(AceServerInstance instance, String message) {
        if (instance == null || instance.getId() == null) {
            return;
        }
        processService.appendManagementLogLine(instance.getId().intValue(), message);
    }

    /**
     * Uses only the first enabled random rule with presets, in list order; other random rules are
     * ignored. Empty when the master switch is off. The preset name and the candidate count are
     * computed separately from the same inputs.
     */
    private Optional<ManualRandomPreset> randomPresetForManualRestart(AceServerInstance instance) {
        if (!instance.isRestartScheduleEnabled()) {
            return Optional.empty();
        }

        return getScheduleItems(instance).stream()
                .filter(item -> Boolean.TRUE.equals(item.enabled()))
                .filter(item -> randomPresetMode(restartMode(item)))
                .filter(item -> item.presetNames() != null && !item.presetNames().isEmpty())
                .findFirst()
                .map(item -> new ManualRandomPreset(item,
                        randomPresetName(instance, item.presetNames()),
                        randomCandidateCount(instance, item.presetNames())));
    }

    /**
     * Sets the last run to now for every enabled random rule, so each becomes due one interval
     * after this manual action; other rules are copied unchanged. Nothing is saved when no such
     * rule exists.
     */
    private void markRandomIntervalStart(AceServerInstance instance) {
        List<ScheduleItem> items = getScheduleItems(instance);
        if (items.isEmpty()) {
            return;
        }

        ZoneId zoneId = ZoneId.of(scheduleTimezone(instance));
        ZonedDateTime now = ZonedDateTime.now(zoneId);
        boolean changed = false;
        List<ScheduleItem> updatedItems = new ArrayList<>();
        for (ScheduleItem item : items) {
            if (randomIntervalMode(restartMode(item)) && Boolean.TRUE.equals(item.enabled())) {
                item = item.withRun(now.toInstant().toString(), item.nextPresetIndex());
                changed = true;
                logger.info("#### INFO #### Zufallsmodus [{}] fuer Server [{}] Intervallzaehler durch manuellen Restart gesetzt: Intervall {} Minuten, faellig ab {}",
                        item.name(), instance.getId(), intervalMinutes(item), now.plusMinutes(intervalMinutes(item)));
            }
            updatedItems.add(item);
        }

        if (changed) {
            saveScheduleItems(instance, updatedItems);
        }
    }

    /**
     * Builds a new list in which every element with the replacement's id is swapped. Ids are
     * non-null here because rules pass through normalizeItems or get a UUID when built from
     * instance fields.
     */
    private List<ScheduleItem> replaceItem(List<ScheduleItem> items, ScheduleItem replacement) {
        List<ScheduleItem> result = new ArrayList<>();
        for (ScheduleItem item : items) {
            result.add(item.id().equals(replacement.id()) ? replacement : item);
        }
        return result;
    }

    /**
     * A null list becomes empty, and null or blank ids get a random UUID. Ids assigned while
     * reading are not persisted until the list is saved, so they can differ between reads.
     */
    private List<ScheduleItem> normalizeItems(List<ScheduleItem> items) {
        if (items == null) {
            return List.of();
        }
        return items.stream()
                .map(item -> item.id() == null || item.id().isBlank()
                        ? item.withId(UUID.randomUUID().toString())
                        : item)
                .toList();
    }

    /**
     * Blank JSON or a parse error gives an empty list, which makes getScheduleItems use the
     * single-rule fields; parse errors are also logged.
     */
    private List<ScheduleItem> readScheduleItems(AceServerInstance instance) {
        String json = safe(instance.getRestartScheduleItemsJson());
        if (json.isBlank()) {
            return List.of();
        }

        try {
            JavaType type = objectMapper.getTypeFactory().constructCollectionType(List.class, ScheduleItem.class);
            return normalizeItems(objectMapper.readValue(json, type));
        } catch (JsonProcessingException ex) {
            logger.warn("ACEvo Zeitplan JSON fuer Server [{}] konnte nicht gelesen werden", instance.getId(), ex);
            return List.of();
        }
    }

    /**
     * Wraps serialization errors in IllegalStateException; inside a scheduled check,
     * checkSchedules catches it for that instance.
     */
    private String writeScheduleItems(List<ScheduleItem> items) {
        try {
            return objectMapper.writeValueAsString(items == null ? List.of() : items);
        } catch (JsonProcessingException ex) {
            throw new IllegalStateException("Zeitplan konnte nicht serialisiert werden", ex);
        }
    }

    /**
     * Builds one enabled rule named Legacy from the instance's single preset, days, time, mode,
     * grace and last-run fields, with timeFrom equal to timeTo. A new random id is created on
     * every call, so the id is not stable between reads.
     */
    private Optional<ScheduleItem> legacyScheduleItem(AceServerInstance instance) {
        String preset = safe(instance.getRestartSchedulePresetName());
        if (preset.isBlank()) {
            return Optional.empty();
        }
        List<Integer> days = parseLegacyDays(instance.getRestartScheduleDays());
        String time = safe(instance.getRestartScheduleTime()).isBlank() ? DEFAULT_SCHEDULE_TIME : instance.getRestartScheduleTime();
        return Optional.of(new ScheduleItem(
                UUID.randomUUID().toString(),
                "Legacy",
                true,
                days,
                time,
                time,
                List.of(preset),
                instance.getRestartScheduleMode(),
                instance.getRestartScheduleGraceSeconds(),
                instance.getRestartScheduleLastRunMinute(),
                0,
                null
        ));
    }

    /**
     * A null or empty day list matches every day.
     */
    private boolean dayMatches(ScheduleItem item, DayOfWeek dayOfWeek) {
        List<Integer> days = item.daysOfWeek();
        return days == null || days.isEmpty() || days.contains(dayOfWeek.getValue());
    }

    /**
     * Example: "1, 3,x,9" gives [1, 3], because the non-number and the out-of-range 9 are dropped.
     * If no valid day remains, all seven days are used.
     */
    private List<Integer> parseLegacyDays(String value) {
        List<Integer> days = new ArrayList<>();
        for (String part : safe(value).split(",")) {
            try {
                int day = Integer.parseInt(part.trim());
                if (day >= 1 && day <= 7) {
                    days.add(day);
                }
            } catch (NumberFormatException ignore) {
                // Ungueltige alte Eintraege werden ignoriert.
            }
        }
        return days.isEmpty() ? DEFAULT_DAYS_OF_WEEK : days;
    }

    /**
     * Accepts ISO times such as 19:00 or 19:00:30; null or blank input fails to parse and gives
     * empty.
     */
    private Optional<LocalTime> parseTime(String value) {
        try {
            return Optional.of(LocalTime.parse(safe(value)));
        } catch (DateTimeParseException ex) {
            return Optional.empty();
        }
    }

    /**
     * Tries an ISO date-time with an offset or zone first, then an ISO instant; either result is
     * converted to the schedule zone. Anything else, such as a date-plus-id run key, gives empty.
     */
    private Optional<ZonedDateTime> parseRunTime(String value, ZoneId zoneId) {
        String safeValue = safe(value);
        if (safeValue.isBlank()) {
            return Optional.empty();
        }
        try {
            return Optional.of(ZonedDateTime.parse(safeValue).withZoneSameInstant(zoneId));
        } catch (DateTimeParseException ignore) {
            // Kein ZonedDateTime, daher als ISO-Instant versuchen.
        }
        try {
            return Optional.of(ZonedDateTime.ofInstant(Instant.parse(safeValue), zoneId));
        } catch (DateTimeParseException ignore) {
            return Optional.empty();
        }
    }

    private String restartMode(ScheduleItem item) {
        return safe(item.restartMode()).isBlank() ? MODE_APPLY_PRESET_AND_RESTART_IF_RUNNING : item.restartMode();
    }

    /**
     * Player count of the live session for this server id, as reported by the live timing service.
     */
    private int activePlayers(AceServerInstance instance) {
        return liveTimingService.getLiveSession(instance.getId().intValue()).playerCount();
    }

    /**
     * Prefers presets other than the active profile. Example: [A, B, C] with B active picks A or C
     * uniformly. If every entry equals the active name, the whole list is used, and a single-entry
     * list returns its only entry even when it is active.
     */
    private String randomPresetName(AceServerInstance instance, List<String> presets) {
        if (presets.size() == 1) {
            return presets.get(0);
        }
        String activePresetName = instance.getProfile() == null ? "" : safe(instance.getProfile().getName());
        List<String> candidates = presets.stream()
                .filter(preset -> !preset.equals(activePresetName))
                .toList();
        List<String> source = candidates.isEmpty() ? presets : candidates;
        return source.get(ThreadLocalRandom.current().nextInt(source.size()));
    }

    /**
     * Mirrors the filter in randomPresetName so that the logged count matches the pool the pick
     * came from.
     */
    private int randomCandidateCount(AceServerInstance instance, List<String> presets) {
        if (presets.size() == 1) {
            return 1;
        }
        String activePresetName = instance.getProfile() == null ? "" : safe(instance.getProfile().getName());
        long candidateCount = presets.stream()
                .filter(preset -> !preset.equals(activePresetName))
                .count();
        return candidateCount == 0 ? presets.size() : Math.toIntExact(candidateCount);
    }

    /**
     * The fallback covers both a null and a whitespace-only stored zone.
     */
    private String scheduleTimezone(AceServerInstance instance) {
        String timezone = safe(instance.getRestartScheduleTimezone());
        return timezone.isBlank() ? DEFAULT_TIMEZONE : timezone;
    }

    /**
     * An interrupt ends the pause early and restores the interrupt flag instead of throwing, so
     * the caller goes on to start the server.
     */
    private void sleepGrace(int graceSeconds) {
        try {
            TimeUnit.SECONDS.sleep(graceSeconds);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Null-safe trimmed value used for every blank check and comparison in this class.
     */
    private String safe(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * due false means the rule is skipped; initializeOnly marks the first sighting of an interval
     * rule, which only records its start time.
     */
    private record ScheduleEvaluation(boolean due, String runKey, boolean initializeOnly) {
        private static ScheduleEvaluation notDue() {
            return new ScheduleEvaluation(false, "", false);
        }
    }

    /**
     * One stored rule. lastRunKey holds either a date-plus-id key (fixed modes) or an ISO instant
     * (interval modes); nextPresetIndex is the rotation position into presetNames; intervalMinutes
     * matters only for random modes; a null enabled counts as disabled.
     */
    public record ScheduleItem(
            String id,
            String name,
            Boolean enabled,
            List<Integer> daysOfWeek,
            String timeFrom,
            String timeTo,
            List<String> presetNames,
            String restartMode,
            Integer graceSeconds,
            String lastRunKey,
            int nextPresetIndex,
            Integer intervalMinutes
    ) {
        private ScheduleItem withId(String id) {
            return new ScheduleItem(id, name, enabled, daysOfWeek, timeFrom, timeTo, presetNames, restartMode,
                    graceSeconds, lastRunKey, nextPresetIndex, intervalMinutes);
        }

        /**
         * Copy with a new run key and preset index; every other field is kept.
         */
        private ScheduleItem withRun(String lastRunKey, int nextPresetIndex) {
            return new ScheduleItem(id, name, enabled, daysOfWeek, timeFrom, timeTo, presetNames, restartMode,
                    graceSeconds, lastRunKey, nextPresetIndex, intervalMinutes);
        }
    }

    /**
     * Summary of the next scheduled change for outside callers; the predicates expose what that
     * change will wait for, using the same mode rules as the scheduler.
     */
    public record NextTrackChange(ZonedDateTime dueAt, String mode, String scheduleName) {
        public boolean waitsForEmptyServer() {
            return isWaitEmptyMode(mode);
        }

        public boolean waitsForCompletedRace() {
            return isAfterRaceMode(mode);
        }

        public boolean waitsForCompletedSession() {
            return isAfterSessionMode(mode);
        }
    }

    /**
     * The random rule chosen for a manual restart, together with its picked preset and the size of
     * the pool it was drawn from.
     */
    private record ManualRandomPreset(ScheduleItem item, String presetName, int candidateCount) {
    }
}
