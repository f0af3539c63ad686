/*
 * Spring Data repository for session participants. It finds a participant by session, Steam id and
 * car, and lists participants per session, per driver or per Steam id. A projection query returns
 * lightweight overview rows keyed by session id.
 */
package de.fenlatix.ace.persistence.repository;

import de.fenlatix.ace.persistence.DriverProfile;
import de.fenlatix.ace.persistence.RaceSession;
import de.fenlatix.ace.persistence.SessionParticipant;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface SessionParticipantRepository extends BasePersistenceRepository<SessionParticipant> {
    /**
     * Optional result: more than one participant with the same session, Steam id and car would
     * make the call fail.
     */
    Optional<SessionParticipant> findByRaceSessionAndSteamId64AndCarId(RaceSession raceSession, String steamId64, String carId);

    List<SessionParticipant> findByRaceSessionIn(List<RaceSession> raceSessions);

    /**
     * Returns one flat row per participant of the given sessions, carrying the session id so rows
     * can be grouped per session; only the selected columns are read.
     */
    @Query("""
            select participant.raceSession.id as raceSessionId,
                   participant.driverName as driverName,
                   participant.carName as carName,
                   participant.performanceClass as performanceClass,
                   participant.performanceIndicator as performanceIndicator,
                   participant.collisionCount as collisionCount
            from SessionParticipant participant
            where participant.raceSession.id in :raceSessionIds
            """)
    List<ParticipantOverviewProjection> findOverviewRowsByRaceSessionIds(@Param("raceSessionIds") List<Long> raceSessionIds);

    List<SessionParticipant> findByRaceSession(RaceSession raceSession);

    /**
     * Fetches driverProfile with each participant, sorted by driver name and then car name.
     */
    @EntityGraph(attributePaths = "driverProfile")
    List<SessionParticipant> findByRaceSessionOrderByDriverNameAscCarNameAsc(RaceSession raceSession);

    List<SessionParticipant> findByDriverProfileOrderByLastSeenAtDesc(DriverProfile driverProfile);

    List<SessionParticipant> findBySteamId64OrderByLastSeenAtDesc(String steamId64);

    /**
     * Participants seen at or after the given time, oldest first.
     */
    List<SessionParticipant> findByLastSeenAtGreaterThanEqualOrderByLastSeenAtAsc(LocalDateTime lastSeenAt);

    void deleteByRaceSession(RaceSession raceSession);

    /**
     * Result row of findOverviewRowsByRaceSessionIds; getters match the select aliases.
     */
    interface ParticipantOverviewProjection {
        Long getRaceSessionId();
        String getDriverName();
        String getCarName();
        String getPerformanceClass();
        Integer getPerformanceIndicator();
        /**
         * Primitive int, so a null collisionCount column cannot be returned through it, while
         * performanceIndicator uses Integer and may be null.
         */
        int getCollisionCount();
    }
}
