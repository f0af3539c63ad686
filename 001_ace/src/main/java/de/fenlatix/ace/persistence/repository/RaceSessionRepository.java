/*
 * Spring Data repository for race sessions. It supports lookups by result file name or session key
 * and lists filtered by server instance or status. A column projection serves overview lists
 * without loading full entities, and two JPQL queries find sessions an instance completed after a
 * given time. Lists are ordered newest first by start time, with import time breaking ties.
 */
package de.fenlatix.ace.persistence.repository;

import de.fenlatix.ace.persistence.RaceSession;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface RaceSessionRepository extends BasePersistenceRepository<RaceSession> {
    Optional<RaceSession> findByResultFileName(String resultFileName);

    boolean existsByResultFileName(String resultFileName);

    Optional<RaceSession> findBySessionKey(String sessionKey);

    List<RaceSession> findAllByOrderBySessionStartedAtDescImportedAtDesc();


    /**
     * Filled from the aliases of findAllOverviewRows; each getter must match an alias, for example
     * getTrackName reads trackName and isCompleted reads completed.
     */
    interface RaceSessionOverviewProjection {
        Long getId();
        String getResultFileName();
        String getServerName();
        Long getServerInstanceId();
        Long getServerSetupId();
        String getSessionName();
        String getSessionType();
        String getTrackName();
        String getTrackLayoutName();
        boolean isCompleted();
        String getStatus();
        String getDataSource();
        LocalDateTime getSessionStartedAt();
        LocalDateTime getSessionFinishedAt();
        LocalDateTime getImportedAt();
    }

    /**
     * Reads only the listed columns of every session, in the same order as
     * findAllByOrderBySessionStartedAtDescImportedAtDesc, without loading full entities.
     */
    @Query("""
            select session.id as id,
                   session.resultFileName as resultFileName,
                   session.serverName as serverName,
                   session.serverInstanceId as serverInstanceId,
                   session.serverSetupId as serverSetupId,
                   session.sessionName as sessionName,
                   session.sessionType as sessionType,
                   session.trackName as trackName,
                   session.trackLayoutName as trackLayoutName,
                   session.completed as completed,
                   session.status as status,
                   session.dataSource as dataSource,
                   session.sessionStartedAt as sessionStartedAt,
                   session.sessionFinishedAt as sessionFinishedAt,
                   session.importedAt as importedAt
            from RaceSession session
            order by session.sessionStartedAt desc, session.importedAt desc
            """)
    List<RaceSessionOverviewProjection> findAllOverviewRows();

    List<RaceSession> findByServerInstanceIdOrderBySessionStartedAtDescImportedAtDesc(Long serverInstanceId);

    List<RaceSession> findByStatusOrderBySessionStartedAtDescImportedAtDesc(String status);

    List<RaceSession> findByServerInstanceIdAndStatusOrderBySessionStartedAtDescImportedAtDesc(Long serverInstanceId, String status);

    /**
     * Newest session of an instance in one status, or empty when none matches.
     */
    Optional<RaceSession> findTopByServerInstanceIdAndStatusOrderBySessionStartedAtDescImportedAtDesc(Long serverInstanceId, String status);

    /**
     * Sessions in a status whose last event lies before the given time, in no defined order.
     */
    List<RaceSession> findByStatusAndLastEventAtBefore(String status, LocalDateTime lastEventAt);

    /**
     * Race sessions of an instance that finished after since. Each must be flagged completed, have
     * status COMPLETED compared in upper case, and have type race compared in lower case; a null
     * status or type becomes '' and fails. The finish time is sessionFinishedAt, else
     * resultJsonImportedAt, else importedAt. Example: a session of type 'Race' without a finish
     * time, imported at 20:05, is found for since 20:00.
     */
    @Query("""
            select session
            from RaceSession session
            where session.serverInstanceId = :serverInstanceId
              and session.completed = true
              and upper(coalesce(session.status, '')) = 'COMPLETED'
              and lower(coalesce(session.sessionType, '')) = 'race'
              and coalesce(session.sessionFinishedAt, session.resultJsonImportedAt, session.importedAt) > :since
            order by coalesce(session.sessionFinishedAt, session.resultJsonImportedAt, session.importedAt) desc
            """)
    List<RaceSession> findCompletedRacesAfter(@Param("serverInstanceId") Long serverInstanceId,
                                              @Param("since") LocalDateTime since);

    /**
     * Same as findCompletedRacesAfter but without the session type filter, so sessions of every
     * type count. The comparison is strict, so a session finishing exactly at since is left out.
     */
    @Query("""
            select session
            from RaceSession session
            where session.serverInstanceId = :serverInstanceId
              and session.completed = true
              and upper(coalesce(session.status, '')) = 'COMPLETED'
              and coalesce(session.sessionFinishedAt, session.resultJsonImportedAt, session.importedAt) > :since
            order by coalesce(session.sessionFinishedAt, session.resultJsonImportedAt, session.importedAt) desc
            """)
    List<RaceSession> findCompletedSessionsAfter(@Param("serverInstanceId") Long serverInstanceId,
                                                 @Param("since") LocalDateTime since);
}
