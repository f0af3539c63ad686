/*
 * Lap queries: one tells whether a session already has a lap at a given result position, the other
 * lists a driver's laps with the newest import first.
 */
package de.fenlatix.ace.persistence.repository;

import de.fenlatix.ace.persistence.DriverLap;
import de.fenlatix.ace.persistence.DriverProfile;
import de.fenlatix.ace.persistence.RaceSession;

import java.util.List;

public interface DriverLapRepository extends BasePersistenceRepository<DriverLap> {

    boolean existsByRaceSessionAndResultLapNumber(RaceSession raceSession, Integer resultLapNumber);

    List<DriverLap> findByDriverProfileOrderByImportedAtDesc(DriverProfile driverProfile);
}
