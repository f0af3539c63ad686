/*
 * Runs community voting on race events for game servers. A driver files a proposal against one
 * server, and other drivers toggle their votes on it. When the vote count reaches the target, the
 * proposal becomes a generated server profile plus a rule on that server's restart schedule.
 * Status moves from VOTING_OPEN to SCHEDULED to COMPLETED. Open proposals that expire short of
 * their target are deleted. Scheduled ones complete when their rule reports a last run or 24 hours
 * after their due time, and their rule is then removed. Cleanup runs at the start of every
 * mutating call and every 60 seconds on a background thread.
 */
package de.fenlatix.ace.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.fenlatix.ace.persistence.AceServerInstance;
import de.fenlatix.ace.persistence.AceServerProfile;
import de.fenlatix.ace.persistence.CommunityEventProposal;
import de.fenlatix.ace.persistence.CommunityEventVote;
import de.fenlatix.ace.persistence.DriverProfile;
import de.fenlatix.ace.persistence.repository.CommunityEventProposalRepository;
import de.fenlatix.ace.persistence.repository.CommunityEventVoteRepository;
import de.fenlatix.ace.persistence.services.AceServerInstanceService;
import de.fenlatix.ace.persistence.services.AceServerProfileService;
import de.fenlatix.ace.services.AceServerScheduleService.ScheduleItem;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

@Service
public class CommunityEventVotingService {

    /**
     * Lifecycle values stored on proposals: open for votes, then scheduled once the target is
     * reached, then completed. Only open proposals accept votes or deletion.
     */
    public static final String STATUS_VOTING_OPEN = "VOTING_OPEN";
    public static final String STATUS_SCHEDULED = "SCHEDULED";
    public static final String STATUS_COMPLETED = "COMPLETED";
    /**
     * The two car selection modes accepted by validate. CARS keeps the submitted JSON list, while
     * CLASS derives the car list from the content catalogue when the proposal is scheduled.
     */
    public static final String CAR_SELECTION_CARS = "CARS";
    public static final String CAR_SELECTION_CLASS = "CLASS";

    private static final Logger LOG = LoggerFactory.getLogger(CommunityEventVotingService.class);
    /**
     * Profile names embed the due time down to the minute, so two proposals due in the same minute
     * would collide; uniqueProfileName appends a counter in that case.
     */
    private static final DateTimeFormatter PROFILE_TIME = DateTimeFormatter.ofPattern("yyyyMMdd-HHmm", Locale.ROOT);
    private static final String PROFILE_PREFIX = "Community Vote ";

    private final CommunityEventProposalRepository proposalRepository;
    private final CommunityEventVoteRepository voteRepository;
    private final AceServerInstanceService instanceService;
    private final AceServerProfileService profileService;
    private final AceServerScheduleService scheduleService;
    private final AceServerProcessService processService;
    private final AceServerContentService contentService;
    private final ObjectMapper objectMapper;
    private final TransactionTemplate transactionTemplate;
    /**
     * A single daemon thread that only runs cleanupSafely, so it never keeps the JVM alive on
     * shutdown.
     */
    private final ScheduledExecutorService cleanupExecutor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "acevo-community-voting-cleanup");
        thread.setDaemon(true);
        return thread;
    });

    public CommunityEventVotingService(
            CommunityEventProposalRepository proposalRepository,
            CommunityEventVoteRepository voteRepository,
            AceServerInstanceService instanceService,
            AceServerProfileService profileService,
            AceServerScheduleService scheduleService,
            AceServerProcessService processService,
            AceServerContentService contentService,
            ObjectMapper objectMapper,
            TransactionTemplate transactionTemplate) {
        this.proposalRepository = proposalRepository;
        this.voteRepository = voteRepository;
        this.instanceService = instanceService;
        this.profileService = profileService;
        this.scheduleService = scheduleService;
        this.processService = processService;
        this.contentService = contentService;
        this.objectMapper = objectMapper;
        this.transactionTemplate = transactionTemplate;
    }

    @PostConstruct
    public void startCleanup() {
        // Fixed delay means the next run starts 60 seconds after the previous one finishes, so
        // cleanup runs never overlap. The first run comes 60 seconds after startup.
        this.cleanupExecutor.scheduleWithFixedDelay(this::cleanupSafely, 60, 60, TimeUnit.SECONDS);
    }

    @PreDestroy
    public void stopCleanup() {
        // shutdownNow also interrupts a cleanup that is currently running.
        this.cleanupExecutor.shutdownNow();
    }

    @Transactional
    public CommunityEventProposal createProposal(CreateProposalCommand command) {
        // Cleanup runs first, so expired open proposals no longer count against the per-user limit
        // below.
        cleanupExpiredOpenVotings();
        DriverProfile driver = command.createdBy();
        AceServerInstance server = this.instanceService.findById(command.targetServerInstanceId())
                .orElseThrow(() -> new IllegalArgumentException("Zielserver nicht gefunden."));
        VotingLimits limits = limits(server);
        if (!limits.enabled()) {
            throw new IllegalStateException("Community-Voting ist fuer diesen Server nicht aktiviert.");
        }
        // Counts only this driver's open proposals on this server. With the default limit of 1, a
        // second open proposal on the same server is rejected until the first closes.
        long openUserVotings = this.proposalRepository.countByCreatedByAndStatusAndTargetServerInstanceId(
                driver, STATUS_VOTING_OPEN, server.getId());
        if (openUserVotings >= limits.maxActivePerUser()) {
            throw new IllegalStateException("Du hast die maximale Anzahl offener Votings fuer diesen Server erreicht.");
        }
        // Validation runs only after the enabled and per-user checks, so those errors take
        // precedence over input errors.
        validate(command, limits);
        LocalDateTime now = LocalDateTime.now();
        CommunityEventProposal proposal = new CommunityEventProposal();
        proposal.setCreatedBy(driver);
        proposal.setTitle(command.title());
        proposal.setDescription(command.description());
        proposal.setTrack(command.track());
        proposal.setLayout(command.layout());
        proposal.setEventName(command.eventName());
        proposal.setWeather(command.weather());
        proposal.setWeatherBehaviour(command.weatherBehaviour());
        proposal.setTargetServerInstanceId(server.getId());
        proposal.setTargetServerName(server.getName());
        proposal.setMaxPlayers(command.maxPlayers());
        proposal.setQualifyMinutes(command.qualifyMinutes());
        proposal.setRaceByLaps(command.raceByLaps());
        // Only one race length is kept: laps when raceByLaps is TRUE, minutes otherwise (including
        // null), and the other field is stored as null.
        proposal.setRaceMinutes(Boolean.TRUE.equals(command.raceByLaps()) ? null : command.raceMinutes());
        proposal.setRaceLaps(Boolean.TRUE.equals(command.raceByLaps()) ? command.raceLaps() : null);
        proposal.setCarSelectionType(command.carSelectionType());
        proposal.setSelectedCarsJson(command.selectedCarsJson());
        proposal.setCarClass(command.carClass());
        proposal.setSessionStartHour(command.sessionStartHour());
        proposal.setSessionStartMinute(command.sessionStartMinute());
        proposal.setTimeMultiplierIndex(command.timeMultiplierIndex());
        // The target is copied at creation, so later changes to the server's limit do not affect
        // proposals that already exist.
        proposal.setTargetVotes(limits.targetVotes());
        proposal.setStatus(STATUS_VOTING_OPEN);
        // Without a requested time the proposal is due immediately; scheduleAcceptedProposal also
        // moves any past due time forward to the acceptance moment.
        proposal.setScheduledAt(command.scheduledAt() == null ? now : command.scheduledAt());
        // With the default duration of 120 minutes, a proposal created now expires two hours later
        // unless it reaches its target first.
        proposal.setExpiresAt(now.plusMinutes(limits.votingDurationMinutes()));
        proposal.setCreatedAt(now);
        CommunityEventProposal saved = this.proposalRepository.save(proposal);
        logVoting(server, "Community Voting #" + saved.getId() + " erstellt: " + safe(saved.getTitle()) + " ("
                + saved.getTargetVotes() + " Votes benoetigt).");
        return saved;
    }

    @Transactional
    public VoteResult toggleVote(CommunityEventProposal proposal, DriverProfile driver) {
        cleanupExpiredOpenVotings();
        // Reloads by id so the status check sees the stored state rather than the caller's copy.
        // If the proposal was deleted meanwhile, Optional.orElseThrow raises
        // NoSuchElementException.
        CommunityEventProposal current = this.proposalRepository.findById(proposal.getId()).orElseThrow();
        if (!STATUS_VOTING_OPEN.equals(current.getStatus())) {
            return new VoteResult(false, countVotes(current), "Dieses Voting ist nicht mehr offen.");
        }
        Optional<CommunityEventVote> existing = this.voteRepository.findByProposalAndDriverProfile(current, driver);
        // A second click from the same driver withdraws the vote, and the returned count is taken
        // after the delete.
        if (existing.isPresent()) {
            this.voteRepository.delete(existing.get());
            logVoting(current, "Community Voting #" + current.getId() + ": Stimme zurueckgenommen ("
                    + countVotes(current) + "/" + current.getTargetVotes() + ").");
            return new VoteResult(false, countVotes(current), "Stimme wurde zurueckgenommen.");
        }
        CommunityEventVote vote = new CommunityEventVote();
        vote.setProposal(current);
        vote.setDriverProfile(driver);
        vote.setCreatedAt(LocalDateTime.now());
        this.voteRepository.save(vote);
        long votes = countVotes(current);
        logVoting(current, "Community Voting #" + current.getId() + ": Stimme gespeichert (" + votes + "/"
                + current.getTargetVotes() + ").");
        // Uses >=, so with a target of 5 the fifth vote triggers scheduling. The status then
        // becomes SCHEDULED, and later toggles take the closed branch above.
        if (votes >= current.getTargetVotes()) {
            // This runs inside the same transaction. If scheduling throws a runtime exception,
            // Spring's default rollback also undoes the vote saved above.
            scheduleAcceptedProposal(current);
            return new VoteResult(true, votes, "Voting erreicht. Event wurde eingeplant.");
        }
        return new VoteResult(true, votes, "Stimme gespeichert.");
    }

    @Transactional
    public void deleteOwnOpenProposal(CommunityEventProposal proposal, DriverProfile driver) {
        cleanupExpiredOpenVotings();
        CommunityEventProposal current = this.proposalRepository.findById(proposal.getId())
                .orElseThrow(() -> new IllegalArgumentException("Voting nicht gefunden."));
        if (!STATUS_VOTING_OPEN.equals(current.getStatus())) {
            throw new IllegalStateException("Nur offene Votings koennen geloescht werden.");
        }
        if (!isCreatedBy(current, driver)) {
            throw new IllegalStateException("Du kannst nur eigene Votings loeschen.");
        }
        // Votes are removed before the proposal, so no vote rows are left pointing at it.
        this.voteRepository.deleteByProposal(current);
        this.proposalRepository.delete(current);
        // Logging after deletion still works because the removed entity in memory keeps its id and
        // target server id.
        logVoting(current, "Community Voting #" + current.getId() + " wurde vom Ersteller geloescht.");
    }

    @Transactional(readOnly = true)
    public long countVotes(CommunityEventProposal proposal) {
        return this.voteRepository.countByProposal(proposal);
    }

    @Transactional(readOnly = true)
    public boolean hasVoted(CommunityEventProposal proposal, DriverProfile driver) {
        // A null driver, such as an anonymous viewer, yields false without a query.
        return driver != null && this.voteRepository.existsByProposalAndDriverProfile(proposal, driver);
    }

    @Transactional(readOnly = true)
    public List<CommunityEventProposal> visibleProposals() {
        // Returns at most the 50 newest non-completed proposals, which covers both open and
        // scheduled ones.
        return this.proposalRepository.findTop50ByStatusNotOrderByCreatedAtDesc(STATUS_COMPLETED);
    }

    @Transactional(readOnly = true)
    public List<CommunityEventProposal> archivedProposals() {
        // The archive is likewise capped at the 50 newest completed proposals.
        return this.proposalRepository.findTop50ByStatusOrderByCreatedAtDesc(STATUS_COMPLETED);
    }

    @Transactional(readOnly = true)
    public List<AceServerInstance> votingServers() {
        return this.instanceService.findAllInstances().stream()
                .filter(AceServerInstance::isCommunityVotingEnabled)
                .toList();
    }

    @Transactional(readOnly = true)
    public String restartMode(CommunityEventProposal proposal) {
        if (proposal == null || proposal.getTargetServerInstanceId() == null) {
            // An empty string means no server can be resolved. Otherwise safeMode guarantees a
            // non-blank mode.
            return "";
        }
        Optional<AceServerInstance> server = this.instanceService.findById(proposal.getTargetServerInstanceId());
        if (server.isEmpty()) {
            return "";
        }
        // Prefer the mode of the scheduled rule, fall back to the server default
        String ruleId = safe(proposal.getScheduledRuleId());
        // Once a completed proposal's rule has been removed, the lookup finds nothing and the
        // server's current default is reported instead.
        if (!ruleId.isBlank()) {
            Optional<ScheduleItem> item = this.scheduleService.getScheduleItems(server.get()).stream()
                    .filter(candidate -> ruleId.equals(candidate.id()))
                    .findFirst();
            if (item.isPresent()) {
                return safeMode(item.get().restartMode());
            }
        }
        return safeMode(server.get().getCommunityVotingRestartMode());
    }

    @Transactional(readOnly = true)
    public boolean generatedSetupRunning(CommunityEventProposal proposal) {
        if (proposal == null || proposal.getTargetServerInstanceId() == null || proposal.getGeneratedProfileId() == null) {
            return false;
        }
        Optional<AceServerInstance> server = this.instanceService.findById(proposal.getTargetServerInstanceId());
        if (server.isEmpty() || server.get().getProfile() == null || server.get().getProfile().getId() == null) {
            return false;
        }
        // True only while the server's active profile is the one generated for this proposal and
        // its process is running; a server that has moved on to another profile yields false.
        boolean activeProfile = proposal.getGeneratedProfileId().equals(server.get().getProfile().getId());
        return activeProfile && this.processService.isRunning(server.get().getId().intValue());
    }

    public VotingLimits limits(AceServerInstance server) {
        // Each server setting falls back to a default when null and is then clamped. For example,
        // a null target becomes 5, 0 becomes 1 and 1000 becomes 500. Voting duration is bounded
        // between 5 minutes and one week (10080 minutes).
        return new VotingLimits(
                server.isCommunityVotingEnabled(),
                clamp(server.getCommunityVotingTargetVotes(), 1, 500, 5),
                clamp(server.getCommunityVotingDurationMinutes(), 5, 10080, 120),
                clamp(server.getCommunityVotingMaxActivePerUser(), 1, 50, 1),
                clamp(server.getCommunityVotingMaxPlayers(), 1, 128, 24),
                clamp(server.getCommunityVotingMaxQualifyMinutes(), 0, 180, 30),
                clamp(server.getCommunityVotingMaxRaceMinutes(), 1, 1440, 60),
                clamp(server.getCommunityVotingMaxRaceLaps(), 1, 500, 40),
                safeMode(server.getCommunityVotingRestartMode()));
    }

    /**
     * When called from createProposal or the other methods in this class, it runs inside the
     * caller's transaction. The scheduled task wraps it in its own transaction through
     * cleanupSafely.
     */
    @Transactional
    public void cleanupExpiredOpenVotings() {
        // Syncing first completes scheduled proposals whose rule already ran before the 24-hour
        // fallback below is checked.
        syncScheduledVotingStatuses();
        LocalDateTime now = LocalDateTime.now();
        // Expired votings that did not reach their target are removed entirely
        for (CommunityEventProposal proposal : this.proposalRepository.findByStatusOrderByCreatedAtAsc(STATUS_VOTING_OPEN)) {
            // Only open proposals that are past their expiry and still below target are removed.
            // Proposals without an expiry are never removed here.
            if (proposal.getExpiresAt() != null && proposal.getExpiresAt().isBefore(now)
                    && countVotes(proposal) < proposal.getTargetVotes()) {
                this.voteRepository.deleteByProposal(proposal);
                this.proposalRepository.delete(proposal);
            }
        }
        // Scheduled events are considered completed 24 hours after their due time
        for (CommunityEventProposal proposal : this.proposalRepository.findByStatusOrderByCreatedAtAsc(STATUS_SCHEDULED)) {
            // Completion 24 hours after the due time covers rules that never report a run. When no
            // time was requested, the due time is the creation time.
            if (proposal.getScheduledAt() != null && proposal.getScheduledAt().plusHours(24).isBefore(now)) {
                proposal.setStatus(STATUS_COMPLETED);
                proposal.setCompletedAt(now);
                removeScheduleRule(proposal);
                this.proposalRepository.save(proposal);
            }
        }
    }

    @Transactional
    public void syncScheduledVotingStatuses() {
        LocalDateTime now = LocalDateTime.now();
        for (CommunityEventProposal proposal : this.proposalRepository.findByStatusOrderByCreatedAtAsc(STATUS_SCHEDULED)) {
            // Proposals without a rule id or target server cannot be matched to a schedule entry
            // and are left for the 24-hour fallback.
            if (proposal.getTargetServerInstanceId() == null || safe(proposal.getScheduledRuleId()).isBlank()) {
                continue;
            }
            Optional<AceServerInstance> server = this.instanceService.findById(proposal.getTargetServerInstanceId());
            if (server.isEmpty()) {
                continue;
            }
            Optional<ScheduleItem> rule = this.scheduleService.getScheduleItems(server.get()).stream()
                    .filter(item -> proposal.getScheduledRuleId().equals(item.id()))
                    .findFirst();
            // A set last-run key means the scheduled setup switch has already been executed
            if (rule.isPresent() && !safe(rule.get().lastRunKey()).isBlank()) {
                // The rule is removed from the server schedule at the same moment, so the
                // generated setup is not applied again.
                proposal.setStatus(STATUS_COMPLETED);
                proposal.setCompletedAt(now);
                removeScheduleRule(proposal);
                this.proposalRepository.save(proposal);
                logVoting(proposal, "Community Voting #" + proposal.getId()
                        + " abgeschlossen: geplanter Setup-Wechsel wurde ausgefuehrt.");
            }
        }
    }

    /**
     * Turns an accepted proposal into a saved profile and a schedule rule, then marks the proposal
     * SCHEDULED. All steps share the caller's transaction.
     */
    private void scheduleAcceptedProposal(CommunityEventProposal proposal) {
        AceServerInstance server = this.instanceService.findById(proposal.getTargetServerInstanceId())
                .orElseThrow(() -> new IllegalStateException("Zielserver nicht gefunden."));
        AceServerProfile profile = buildProfile(proposal);
        profile = this.profileService.save(profile);
        // Combining the proposal id with a random UUID makes the id unique, so the removeIf below
        // normally removes nothing and the rule is simply appended.
        String ruleId = "community-" + proposal.getId() + "-" + UUID.randomUUID();
        LocalDateTime now = LocalDateTime.now();
        // A missing or past requested time is replaced by now. For example, a proposal accepted
        // after its requested hour is due immediately.
        LocalDateTime due = proposal.getScheduledAt() == null || proposal.getScheduledAt().isBefore(now)
                ? now
                : proposal.getScheduledAt();
        ScheduleItem item = scheduleItem(server, proposal, profile.getName(), ruleId, due);
        List<ScheduleItem> items = new ArrayList<>(this.scheduleService.getScheduleItems(server));
        items.removeIf(existing -> ruleId.equals(existing.id()));
        items.add(item);
        // Enables the server's restart schedule so the new rule takes effect even if scheduling
        // was switched off before.
        server.setRestartScheduleEnabled(true);
        this.scheduleService.saveScheduleItems(server, items);
        proposal.setStatus(STATUS_SCHEDULED);
        proposal.setAcceptedAt(LocalDateTime.now());
        proposal.setGeneratedProfileId(profile.getId());
        proposal.setGeneratedProfileName(profile.getName());
        proposal.setScheduledRuleId(ruleId);
        this.proposalRepository.save(proposal);
        String message = "Community Voting #" + proposal.getId() + " erreicht und fuer Server " + server.getId()
                + " eingeplant: Preset [" + profile.getName() + "], Modus [" + item.restartMode()
                + "], faellig ab " + due + ".";
        logVoting(server, message);
    }

    private AceServerProfile buildProfile(CommunityEventProposal proposal) {
        AceServerProfile profile = new AceServerProfile();
        // Names the profile from the requested time, not from the adjusted due time used for the
        // rule, so a past request keeps its original time in the name.
        LocalDateTime due = proposal.getScheduledAt() == null ? LocalDateTime.now() : proposal.getScheduledAt();
        profile.setName(uniqueProfileName(due));
        profile.setDescription("Automatisch aus Community-Voting #" + proposal.getId() + ": "
                + safe(proposal.getTitle()));
        profile.setTrack(proposal.getTrack());
        profile.setLayout(proposal.getLayout());
        profile.setEventName(proposal.getEventName());
        profile.setGameMode("GameModeType_RACE_WEEKEND");
        profile.setServerType("MultiplayerServerListSessionType_UNRANKED");
        profile.setMaxPlayers(proposal.getMaxPlayers());
        profile.setMaxPlayersLimit(proposal.getMaxPlayers());
        profile.setCycleEnabled(true);
        // Durations are stored in seconds: 30 minutes of qualifying becomes 1800.
        profile.setQualifyDuration(minutesToSeconds(proposal.getQualifyMinutes()));
        profile.setRaceByLaps(Boolean.TRUE.equals(proposal.getRaceByLaps()));
        // In laps mode the race duration is 0 and the laps are set; in time mode, 60 minutes
        // becomes 3600 seconds and the laps are 0.
        profile.setRaceLaps(Boolean.TRUE.equals(proposal.getRaceByLaps()) ? proposal.getRaceLaps() : 0);
        profile.setRaceDuration(Boolean.TRUE.equals(proposal.getRaceByLaps()) ? 0 : minutesToSeconds(proposal.getRaceMinutes()));
        profile.setPracticeDuration(0);
        profile.setWarmupDuration(0);
        // These clamps repeat the ranges enforced in validate and fall back to 16:00 and index 0
        // when values are null.
        profile.setSessionStartHour(clamp(proposal.getSessionStartHour(), 0, 23, 16));
        profile.setSessionStartMinute(clamp(proposal.getSessionStartMinute(), 0, 59, 0));
        profile.setTimeMultiplierIndex(clamp(proposal.getTimeMultiplierIndex(), 0, 7, 0));
        profile.setMaxWaitToBox(10);
        profile.setOvertimeWaitingNextSession(10);
        profile.setMinWaitingForPlayers(10);
        profile.setMaxWaitingForPlayers(30);
        profile.setWeatherType(proposal.getWeather());
        profile.setWeatherBehaviour(proposal.getWeatherBehaviour());
        profile.setInitialGrip("InitialGrip_GREEN");
        profile.setSelectedCarsJson(selectedCarsJson(proposal));
        profile.setExcludedCarsJson("[]");
        profile.setPublicVisible(false);
        profile.setVotingEnabled(false);
        profile.setArchived(false);
        profile.setCategory("Community");
        profile.setInfoText(safe(proposal.getDescription()));
        return profile;
    }

    private ScheduleItem scheduleItem(AceServerInstance server, CommunityEventProposal proposal, String profileName,
            String ruleId, LocalDateTime due) {
        // The schedule runs in the server's configured zone, or Europe/Berlin if none is set, so
        // the due time is converted from the JVM's default zone into that zone.
        ZoneId zone = ZoneId.of(safe(server.getRestartScheduleTimezone()).isBlank()
                ? "Europe/Berlin"
                : server.getRestartScheduleTimezone());
        ZonedDateTime dueAt = due.atZone(ZoneId.systemDefault()).withZoneSameInstant(zone);
        DayOfWeek day = dueAt.getDayOfWeek();
        // Seconds are dropped, so LocalTime.toString yields an hour-and-minute text such as 15:00.
        LocalTime time = dueAt.toLocalTime().withSecond(0).withNano(0);
        // The day list holds the ISO weekday number of the due time, where Monday is 1 and Sunday
        // is 7. The grace period defaults to 30 seconds when the server has none.
        return new ScheduleItem(
                ruleId,
                "Community #" + proposal.getId(),
                true,
                List.of(day.getValue()),
                time.toString(),
                time.toString(),
                List.of(profileName),
                safeMode(server.getCommunityVotingRestartMode()),
                server.getRestartScheduleGraceSeconds() == null ? 30 : server.getRestartScheduleGraceSeconds(),
                "",
                0,
                null);
    }

    private void removeScheduleRule(CommunityEventProposal proposal) {
        String ruleId = safe(proposal.getScheduledRuleId());
        if (ruleId.isBlank() || proposal.getTargetServerInstanceId() == null) {
            return;
        }
        this.instanceService.findById(proposal.getTargetServerInstanceId()).ifPresent(server -> {
            List<ScheduleItem> items = new ArrayList<>(this.scheduleService.getScheduleItems(server));
            // The schedule is saved only when a matching rule was actually removed, which avoids
            // needless writes.
            if (items.removeIf(item -> ruleId.equals(item.id()))) {
                this.scheduleService.saveScheduleItems(server, items);
            }
        });
    }

    /**
     * Resolves the target server so the message also reaches that server's management log; when no
     * server can be found, it only goes to the application log.
     */
    private void logVoting(CommunityEventProposal proposal, String message) {
        if (proposal == null || proposal.getTargetServerInstanceId() == null) {
            LOG.info("#### INFO #### {}", message);
            return;
        }
        this.instanceService.findById(proposal.getTargetServerInstanceId())
                .ifPresentOrElse(server -> logVoting(server, message), () -> LOG.info("#### INFO #### {}", message));
    }

    private void logVoting(AceServerInstance server, String message) {
        LOG.info("#### INFO #### {}", message);
        if (server != null && server.getId() != null) {
            // The server id is narrowed from Long to int for the process service, as in
            // generatedSetupRunning.
            this.processService.appendManagementLogLine(server.getId().intValue(), message);
        }
    }

    private void validate(CreateProposalCommand command, VotingLimits limits) {
        // Checks run in a fixed order and only the first failure is reported. All text fields are
        // trimmed before the blank check.
        if (safe(command.title()).isBlank()) {
            throw new IllegalArgumentException("Bitte einen Titel angeben.");
        }
        if (safe(command.track()).isBlank() || safe(command.layout()).isBlank() || safe(command.eventName()).isBlank()) {
            throw new IllegalArgumentException("Bitte Strecke und Layout auswaehlen.");
        }
        if (safe(command.weather()).isBlank() || safe(command.weatherBehaviour()).isBlank()) {
            throw new IllegalArgumentException("Bitte Wetter auswaehlen.");
        }
        // Player and duration bounds come from the clamped server limits, so an admin limit of 24
        // rejects 25 players.
        if (command.maxPlayers() == null || command.maxPlayers() < 1 || command.maxPlayers() > limits.maxPlayers()) {
            throw new IllegalArgumentException("Spieleranzahl liegt ausserhalb des Admin-Limits.");
        }
        if (command.qualifyMinutes() == null || command.qualifyMinutes() < 0 || command.qualifyMinutes() > limits.maxQualifyMinutes()) {
            throw new IllegalArgumentException("Quali-Zeit liegt ausserhalb des Admin-Limits.");
        }
        // Only the race length matching the chosen mode is checked; a null raceByLaps is treated
        // as time mode.
        if (Boolean.TRUE.equals(command.raceByLaps())) {
            if (command.raceLaps() == null || command.raceLaps() < 1 || command.raceLaps() > limits.maxRaceLaps()) {
                throw new IllegalArgumentException("Rennrunden liegen ausserhalb des Admin-Limits.");
            }
        } else if (command.raceMinutes() == null || command.raceMinutes() < 1 || command.raceMinutes() > limits.maxRaceMinutes()) {
            throw new IllegalArgumentException("Rennzeit liegt ausserhalb des Admin-Limits.");
        }
        if (!CAR_SELECTION_CARS.equals(command.carSelectionType()) && !CAR_SELECTION_CLASS.equals(command.carSelectionType())) {
            throw new IllegalArgumentException("Bitte Fahrzeugauswahl festlegen.");
        }
        // For CARS, the list text is compared against an empty JSON array after trimming.
        if (CAR_SELECTION_CARS.equals(command.carSelectionType()) && safe(command.selectedCarsJson()).equals("[]")) {
            throw new IllegalArgumentException("Bitte mindestens ein Fahrzeug auswaehlen.");
        }
        if (CAR_SELECTION_CLASS.equals(command.carSelectionType()) && safe(command.carClass()).isBlank()) {
            throw new IllegalArgumentException("Bitte eine Fahrzeugklasse auswaehlen.");
        }
        if (command.sessionStartHour() == null || command.sessionStartHour() < 0 || command.sessionStartHour() > 23
                || command.sessionStartMinute() == null || command.sessionStartMinute() < 0 || command.sessionStartMinute() > 59) {
            throw new IllegalArgumentException("Bitte eine gueltige Session-Startzeit auswaehlen.");
        }
        // The multiplier index range of 0 to 7 matches the clamp in buildProfile.
        if (command.timeMultiplierIndex() == null || command.timeMultiplierIndex() < 0 || command.timeMultiplierIndex() > 7) {
            throw new IllegalArgumentException("Bitte eine gueltige Zeitbeschleunigung auswaehlen.");
        }
    }

    private String selectedCarsJson(CommunityEventProposal proposal) {
        if (CAR_SELECTION_CARS.equals(proposal.getCarSelectionType())) {
            // A blank stored list becomes an empty JSON array.
            return safe(proposal.getSelectedCarsJson()).isBlank() ? "[]" : proposal.getSelectedCarsJson();
        }
        // Class selection: collect all cars whose performance class matches
        String requestedClass = safe(proposal.getCarClass());
        // Matches every catalogue car whose derived class equals the requested one. If none match,
        // the profile gets an empty array.
        List<String> carIds = this.contentService.getCars().stream()
                .filter(car -> requestedClass.equals(performanceClass(car)))
                .map(AceServerContentService.CarDefinition::id)
                .toList();
        return jsonArray(carIds);
    }

    private String uniqueProfileName(LocalDateTime due) {
        String base = PROFILE_PREFIX + due.format(PROFILE_TIME);
        String candidate = base;
        int suffix = 2;
        // The first free name wins: if the base name exists, the base followed by 2 is tried, then
        // 3, and so on.
        while (this.profileService.findByName(candidate).isPresent()) {
            candidate = base + " " + suffix;
            suffix++;
        }
        return candidate;
    }

    private String jsonArray(List<String> values) {
        try {
            // A null list is serialized as an empty array.
            return this.objectMapper.writeValueAsString(values == null ? List.of() : values);
        } catch (JsonProcessingException ex) {
            throw new IllegalStateException("Fahrzeugliste konnte nicht gespeichert werden.", ex);
        }
    }

    private int minutesToSeconds(Integer minutes) {
        // Null or negative minutes give 0 seconds; for example, -5 becomes 0 and 45 becomes 2700.
        return Math.max(0, minutes == null ? 0 : minutes) * 60;
    }

    private int clamp(Integer value, int min, int max, int fallback) {
        // Null is replaced by the fallback before clamping, so clamp(null, 1, 500, 5) is 5 and
        // clamp(900, 1, 500, 5) is 500.
        int effective = value == null ? fallback : value;
        return Math.max(min, Math.min(max, effective));
    }

    private String safeMode(String mode) {
        String value = safe(mode);
        if (value.isBlank()) {
            // Blank or null modes fall back to this name, so callers always get a non-blank mode.
            return "applyPresetRestartAfterRace";
        }
        return value;
    }

    private String performanceClass(AceServerContentService.CarDefinition car) {
        // Thresholds are checked from highest to lowest: 15.2 yields A, 16.0 yields S and 7.9
        // falls through to E.
        double performanceIndicator = car.performanceIndicator();
        if (performanceIndicator >= 16.0) return "S";
        if (performanceIndicator >= 14.0) return "A";
        if (performanceIndicator >= 12.0) return "B";
        if (performanceIndicator >= 10.0) return "C";
        if (performanceIndicator >= 8.0) return "D";
        return "E";
    }

    private void cleanupSafely() {
        // The exception is caught and logged because a scheduled executor cancels all further runs
        // of a task once it throws.
        try {
            this.transactionTemplate.executeWithoutResult(status -> cleanupExpiredOpenVotings());
        } catch (RuntimeException ex) {
            LOG.warn("Community-Voting-Cleanup fehlgeschlagen", ex);
        }
    }

    private boolean isCreatedBy(CommunityEventProposal proposal, DriverProfile driver) {
        // Ownership is decided by comparing driver ids. A missing creator, driver or id on either
        // side means not the owner.
        return proposal != null
                && proposal.getCreatedBy() != null
                && driver != null
                && proposal.getCreatedBy().getId() != null
                && proposal.getCreatedBy().getId().equals(driver.getId());
    }

    private String safe(String value) {
        // Null becomes the empty string and other values are trimmed, so isBlank checks on the
        // result also cover null.
        return value == null ? "" : value.trim();
    }

    /**
     * Raw form input for a new proposal. createProposal checks it against the server's limits
     * through validate before anything is stored.
     */
    public record CreateProposalCommand(
            DriverProfile createdBy,
            Long targetServerInstanceId,
            String title,
            String description,
            String track,
            String layout,
            String eventName,
            String weather,
            String weatherBehaviour,
            Integer maxPlayers,
            Integer qualifyMinutes,
            Boolean raceByLaps,
            Integer raceMinutes,
            Integer raceLaps,
            String carSelectionType,
            String selectedCarsJson,
            String carClass,
            Integer sessionStartHour,
            Integer sessionStartMinute,
            Integer timeMultiplierIndex,
            LocalDateTime scheduledAt) {
    }

    /**
     * Server voting settings after defaults and clamping. maxActivePerUser is checked in
     * createProposal, and the player and duration limits are checked in validate.
     */
    public record VotingLimits(
            boolean enabled,
            int targetVotes,
            int votingDurationMinutes,
            int maxActivePerUser,
            int maxPlayers,
            int maxQualifyMinutes,
            int maxRaceMinutes,
            int maxRaceLaps,
            String restartMode) {
    }

    /**
     * voted is true when this call added a vote and false when it removed one or the proposal was
     * not open; votes is the count after the change.
     */
    public record VoteResult(boolean voted, long votes, String message) {
    }
}
