/*
 * Spring Data repository for sector times, read per session or per driver, with one exists check
 * over seven values that detects a sector already stored.
 */
package de.fenlatix.ace.persistence.repository;

import de.fenlatix.ace.persistence.DriverProfile;
import de.fenlatix.ace.persistence.DriverSector;
import de.fenlatix.ace.persistence.RaceSession;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface DriverSectorRepository extends BasePersistenceRepository<DriverSector> {
    List<DriverSector> findByRaceSession(RaceSession raceSession);

    List<DriverSector> findByDriverProfileOrderBySectorTimestampDesc(DriverProfile driverProfile);

    /**
     * The parameter named resultLapNumber is bound to the driverLapNumber property, because
     * derived queries bind arguments by position, not by name. A sector counts as present only
     * when all seven values match.
     */
    boolean existsByRaceSessionAndSteamId64AndCarIdAndDriverLapNumberAndSectorIndexAndSectorTimeMsAndSectorSource(
            RaceSession raceSession,
            String steamId64,
            String carId,
            Integer resultLapNumber,
            Integer sectorIndex,
            Integer sectorTimeMs,
            String sectorSource
    );

    /**
     * Explicit JPQL that loads all sectors of the listed sessions in one query.
     */
    @Query("""
            select sector
            from DriverSector sector
            where sector.raceSession in :raceSessions
            """)
    List<DriverSector> findByRaceSessionIn(@Param("raceSessions") List<RaceSession> raceSessions);
}
