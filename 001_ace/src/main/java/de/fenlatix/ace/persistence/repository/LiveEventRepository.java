/*
 * Spring Data repository for live events: the 250 newest per session or per server instance, a
 * duplicate check by session, type and payload hash, and removal by age.
 */
package de.fenlatix.ace.persistence.repository;

import de.fenlatix.ace.persistence.LiveEvent;
import de.fenlatix.ace.persistence.RaceSession;

import java.time.LocalDateTime;
import java.util.List;

public interface LiveEventRepository extends BasePersistenceRepository<LiveEvent> {

    List<LiveEvent> findTop250ByRaceSessionOrderByEventTimeDesc(RaceSession raceSession);

    List<LiveEvent> findTop250ByServerInstanceIdOrderByEventTimeDesc(Long serverInstanceId);

    boolean existsByRaceSessionAndEventTypeAndPayloadHash(
            RaceSession raceSession,
            String eventType,
            String payloadHash
    );

    /**
     * Deletes every event whose event time is strictly before the cutoff.
     */
    void deleteByEventTimeBefore(LocalDateTime eventTime);
}
