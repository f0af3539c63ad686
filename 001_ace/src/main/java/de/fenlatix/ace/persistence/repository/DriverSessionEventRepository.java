/*
 * Spring Data repository for driver session events: an exists check on session, type, time, car
 * and payload hash, and the 100 newest events of one server instance.
 */
package de.fenlatix.ace.persistence.repository;

import de.fenlatix.ace.persistence.DriverSessionEvent;
import de.fenlatix.ace.persistence.RaceSession;

import java.time.LocalDateTime;
import java.util.List;

public interface DriverSessionEventRepository extends BasePersistenceRepository<DriverSessionEvent> {

    boolean existsByRaceSessionAndEventTypeAndEventTimeAndCarIdAndPayloadHash(
            RaceSession raceSession,
            String eventType,
            LocalDateTime eventTime,
            String carId,
            String payloadHash
    );

    List<DriverSessionEvent> findTop100ByServerInstanceIdOrderByEventTimeDesc(Long serverInstanceId);
}
