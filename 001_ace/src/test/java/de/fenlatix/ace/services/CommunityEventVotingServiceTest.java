/*
 * Runs one proposal lifecycle on a server with community voting enabled: the limits per user and
 * for race minutes, toggling and deleting votes, and scheduling once the vote target is reached.
 * It then covers completion after the scheduler has run the rule, and deletion of an open proposal
 * that has expired. The instance is added disabled and deleted in finally, so that neither the
 * scheduler nor later tests see it.
 */
package de.fenlatix.ace.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.fenlatix.ace.AcevoApplicationTest;
import de.fenlatix.ace.persistence.AceServerInstance;
import de.fenlatix.ace.persistence.CommunityEventProposal;
import de.fenlatix.ace.persistence.DriverProfile;
import de.fenlatix.ace.persistence.repository.CommunityEventProposalRepository;
import de.fenlatix.ace.persistence.repository.DriverProfileRepository;
import de.fenlatix.ace.persistence.services.AceServerInstanceService;
import de.fenlatix.ace.persistence.services.AceServerProfileService;
import de.fenlatix.ace.services.AceServerScheduleService.ScheduleItem;
import de.fenlatix.ace.services.CommunityEventVotingService.CreateProposalCommand;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class CommunityEventVotingServiceTest extends AcevoApplicationTest {

    @Autowired
    private CommunityEventVotingService votingService;
    @Autowired
    private CommunityEventProposalRepository proposalRepository;
    @Autowired
    private DriverProfileRepository profileRepository;
    @Autowired
    private AceServerInstanceService instanceService;
    @Autowired
    private AceServerProfileService profileService;
    @Autowired
    private AceServerScheduleService scheduleService;

    @Test
    void votingWithinServerLimitsSchedulesTheEventAndCleansUp() {
        // disabled, so the scheduler leaves the test server alone
        AceServerInstance added = instanceService.addInstance();
        added.setEnabled(false);
        added.setCommunityVotingEnabled(true);
        // Two votes schedule the event, so the second distinct voter completes it.
        added.setCommunityVotingTargetVotes(2);
        // One open proposal per user on this server.
        added.setCommunityVotingMaxActivePerUser(1);
        // 15 minutes is the upper bound, so 15 passes and 16 is rejected.
        added.setCommunityVotingMaxRaceMinutes(15);
        added.setCommunityVotingRestartMode("applyPresetAndStart");
        AceServerInstance server = instanceService.save(added);
        DriverProfile lena = driver("76561190000000921", "Vote Lena");
        DriverProfile tom = driver("76561190000000922", "Vote Tom");
        try {
            // Exactly at the 15 minute limit, which is allowed.
            CommunityEventProposal first = votingService.createProposal(command(lena, server, 15));
            // Lena already has one open proposal, so a second one breaks the per-user limit, even
            // though its 10 minutes are within the time limit.
            assertEquals("Du hast die maximale Anzahl offener Votings fuer diesen Server erreicht.",
                    assertThrows(IllegalStateException.class, () -> votingService.createProposal(command(lena, server, 10))).getMessage());
            // Tom has no open proposal yet, so only the 16 minutes break a rule here.
            assertEquals("Rennzeit liegt ausserhalb des Admin-Limits.",
                    assertThrows(IllegalArgumentException.class, () -> votingService.createProposal(command(tom, server, 16))).getMessage());

            // Toggling adds the vote, and the same toggle again removes it, so a user never counts
            // twice.
            assertEquals(1, votingService.toggleVote(first, lena).votes());
            assertEquals(0, votingService.toggleVote(first, lena).votes());
            // Only the creator may delete an open proposal.
            assertThrows(IllegalStateException.class, () -> votingService.deleteOwnOpenProposal(first, tom));
            votingService.deleteOwnOpenProposal(first, lena);
            assertTrue(proposalRepository.findById(first.getId()).isEmpty());

            // After her deletion Lena has no open proposal left, so she may create one again.
            CommunityEventProposal second = votingService.createProposal(command(lena, server, 15));
            // Taken at minute precision in the zone the test expects for the server schedule, just
            // before and after the vote. If the minute rolls over in between, the rule time still
            // equals one of the two values.
            LocalTime before = LocalTime.now(ZoneId.of("Europe/Berlin")).withSecond(0).withNano(0);
            votingService.toggleVote(second, lena);
            // The second distinct vote reaches the target of 2 and schedules the event at once.
            assertEquals("Voting erreicht. Event wurde eingeplant.", votingService.toggleVote(second, tom).message());
            LocalTime after = LocalTime.now(ZoneId.of("Europe/Berlin")).withSecond(0).withNano(0);
            CommunityEventProposal scheduled = proposalRepository.findById(second.getId()).orElseThrow();
            assertEquals(CommunityEventVotingService.STATUS_SCHEDULED, scheduled.getStatus());
            // Scheduling generates a server profile with the proposal's track.
            assertEquals("Brands Hatch", profileService.findById(scheduled.getGeneratedProfileId()).orElseThrow().getTrack());
            AceServerInstance target = instanceService.findById(server.getId()).orElseThrow();
            // Scheduling also turns on the restart schedule of the target instance.
            assertTrue(target.isRestartScheduleEnabled());
            // The instance starts with no rules, so the rule from the proposal is the first item.
            ScheduleItem rule = scheduleService.getScheduleItems(target).get(0);
            assertEquals(scheduled.getScheduledRuleId(), rule.id());
            // the rule is due now in the server's schedule time zone
            assertTrue(List.of(before.toString(), after.toString()).contains(rule.timeFrom()), rule.timeFrom());

            // once the scheduler has run the rule, the voting is completed and its rule removed
            scheduleService.saveScheduleItems(target, List.of(new ScheduleItem(rule.id(), rule.name(), true, rule.daysOfWeek(),
                    rule.timeFrom(), rule.timeTo(), rule.presetNames(), rule.restartMode(), 30, "ran", 0, null)));
            // This cleanup sees the rule as run, completes the proposal and removes the rule from
            // the schedule.
            votingService.cleanupExpiredOpenVotings();
            assertEquals(CommunityEventVotingService.STATUS_COMPLETED, proposalRepository.findById(second.getId()).orElseThrow().getStatus());
            assertTrue(scheduleService.getScheduleItems(instanceService.findById(server.getId()).orElseThrow()).stream()
                    .noneMatch(item -> item.id().equals(rule.id())));

            // Tom has no open proposal yet, so his 15 minute proposal is accepted; its expiry is
            // then moved into the past.
            CommunityEventProposal expired = votingService.createProposal(command(tom, server, 15));
            expired.setExpiresAt(LocalDateTime.now().minusMinutes(1));
            proposalRepository.save(expired);
            votingService.cleanupExpiredOpenVotings();
            // An open proposal past its expiry is deleted, not completed.
            assertTrue(proposalRepository.findById(expired.getId()).isEmpty());
        } finally {
            // Deleted even when an assertion fails, so later tests do not find this voting-enabled
            // instance.
            instanceService.deleteInstance(server.getId());
        }
    }

    private DriverProfile driver(String steamId, String name) {
        DriverProfile profile = new DriverProfile();
        profile.setSteamId64(steamId);
        profile.setDisplayName(name);
        // Built from the display name, for example "Vote Lena" becomes "vote-lena".
        profile.setSlug(name.toLowerCase().replace(' ', '-'));
        return profileRepository.save(profile);
    }

    /**
     * Every field of the proposal is fixed except the driver, the server and the race minutes, so
     * each limit check above varies only those.
     */
    private static CreateProposalCommand command(DriverProfile driver, AceServerInstance server, int raceMinutes) {
        return new CreateProposalCommand(driver, server.getId(), "Brands sprint", "", "Brands Hatch", "GP", "GP Race",
                "WeatherType_CLEAR", "WeatherBehaviour_STATIC", 8, 10, false, raceMinutes, null,
                CommunityEventVotingService.CAR_SELECTION_CARS, "[\"preset_992c_mech_1\"]", null, 16, 0, 0, null);
    }
}
