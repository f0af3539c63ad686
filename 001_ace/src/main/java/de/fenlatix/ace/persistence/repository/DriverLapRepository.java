/*
 * Spring Data repository for imported laps. Exists checks and the highest lap number per session
 * test what is already stored for a session. JPQL aggregates summarise one driver's laps and
 * return their results through the nested projection interfaces. Other lap lists are fetched per
 * session, per driver, or by import time.
 */
package de.fenlatix.ace.persistence.repository;

import de.fenlatix.ace.persistence.DriverLap;
import de.fenlatix.ace.persistence.DriverProfile;
import de.fenlatix.ace.persistence.RaceSession;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface DriverLapRepository extends BasePersistenceRepository<DriverLap> {
    boolean existsByRaceSessionAndResultLapNumber(RaceSession raceSession, Integer resultLapNumber);

    List<DriverLap> findByDriverProfileOrderByImportedAtDesc(DriverProfile driverProfile);

    List<DriverLap> findByImportedAtGreaterThanEqualOrderByImportedAtAsc(java.time.LocalDateTime importedAt);

    List<DriverLap> findTop10ByOrderByImportedAtDesc();

    /**
     * Returns one row per driver: total laps, laps flagged valid, and the fastest positive lap
     * time. coalesce turns the null sum or min of a driver without matching laps into 0, so a
     * bestLapMs of 0 means no positive lap time exists. Example: laps of 0, 92000 and 90500 ms
     * give lapCount 3 and bestLapMs 90500, because the 0 ms lap is excluded from the minimum.
     */
    @Query("""
            select count(lap) as lapCount,
                   coalesce(sum(case when lap.valid = true then 1 else 0 end), 0) as validLapCount,
                   coalesce(min(case when lap.lapTimeMs > 0 then lap.lapTimeMs else null end), 0) as bestLapMs
            from DriverLap lap
            where lap.driverProfile.id = :driverProfileId
            """)
    DriverProfileLapSummaryProjection summarizeByDriverProfileId(@Param("driverProfileId") Long driverProfileId);

    /**
     * Groups a driver's laps by car name and skips null or empty names. Groups are ordered by use
     * count, most used first, with the name as tiebreak. The Pageable caps the number of groups,
     * for example PageRequest.of(0, 5) for the top five.
     */
    @Query("""
            select lap.carName as label, count(lap) as usageCount
            from DriverLap lap
            where lap.driverProfile.id = :driverProfileId
              and lap.carName is not null
              and lap.carName <> ''
            group by lap.carName
            order by count(lap) desc, lap.carName asc
            """)
    List<LabelUsageProjection> topCarsByDriverProfileId(@Param("driverProfileId") Long driverProfileId, Pageable pageable);

    /**
     * Counts laps per track and layout pair and builds the label from the track name, adding ' / '
     * and the layout when one is set. Example: track 'Monza' with layout 'junior' becomes 'Monza /
     * junior', while a null or empty layout leaves just 'Monza'. Laps without a track name are
     * skipped.
     */
    @Query("""
            select concat(
                       coalesce(lap.trackName, ''),
                       case
                           when lap.trackLayoutName is null or lap.trackLayoutName = '' then ''
                           else concat(' / ', lap.trackLayoutName)
                       end
                   ) as label,
                   count(lap) as usageCount
            from DriverLap lap
            where lap.driverProfile.id = :driverProfileId
              and lap.trackName is not null
              and lap.trackName <> ''
            group by lap.trackName, lap.trackLayoutName
            order by count(lap) desc, lap.trackName asc, lap.trackLayoutName asc
            """)
    List<LabelUsageProjection> topTracksByDriverProfileId(@Param("driverProfileId") Long driverProfileId, Pageable pageable);

    List<DriverLap> findByRaceSessionOrderByResultLapNumberAsc(RaceSession raceSession);

    List<DriverLap> findByRaceSessionIn(List<RaceSession> raceSessions);

    /**
     * Lap count per session for the given session entities. Sessions without laps produce no row,
     * so a missing id means zero laps.
     */
    @Query("""
            select lap.raceSession.id as raceSessionId, count(lap) as lapCount
            from DriverLap lap
            where lap.raceSession in :raceSessions
            group by lap.raceSession.id
            """)
    List<LapCountProjection> countByRaceSessions(@Param("raceSessions") List<RaceSession> raceSessions);

    /**
     * Same count as countByRaceSessions, keyed by session ids instead of entities.
     */
    @Query("""
            select lap.raceSession.id as raceSessionId, count(lap) as lapCount
            from DriverLap lap
            where lap.raceSession.id in :raceSessionIds
            group by lap.raceSession.id
            """)
    List<LapCountProjection> countByRaceSessionIds(@Param("raceSessionIds") List<Long> raceSessionIds);

    /**
     * The 200 highest-numbered laps of a session, highest lap number first.
     */
    List<DriverLap> findTop200ByRaceSessionOrderByResultLapNumberDesc(RaceSession raceSession);

    List<DriverLap> findTop300ByRaceSessionOrderByResultLapNumberDesc(RaceSession raceSession);

    /**
     * coalesce returns 0 rather than null for a session without laps, which the int return type
     * could not carry.
     */
    @Query("select coalesce(max(lap.resultLapNumber), 0) from DriverLap lap where lap.raceSession = :raceSession")
    int maxResultLapNumber(@Param("raceSession") RaceSession raceSession);

    /**
     * True only when the session already holds a lap matching all five values: driver, timestamp,
     * lap time and source.
     */
    boolean existsByRaceSessionAndSteamId64AndLapTimestampAndLapTimeMsAndLapSource(RaceSession raceSession,
                                                                                    String steamId64,
                                                                                    LocalDateTime lapTimestamp,
                                                                                    Integer lapTimeMs,
                                                                                    String lapSource);

    /**
     * Derived delete of a session's laps, loaded and removed one entity at a time.
     */
    void deleteByRaceSession(RaceSession raceSession);

    /**
     * Result row of countByRaceSessions and countByRaceSessionIds; Spring Data maps each getter to
     * the select alias of the same name.
     */
    interface LapCountProjection {
        Long getRaceSessionId();
        long getLapCount();
    }

    /**
     * Result of summarizeByDriverProfileId, matched to the query aliases by getter name.
     */
    interface DriverProfileLapSummaryProjection {
        long getLapCount();
        long getValidLapCount();
        /**
         * Minimum lap time in ms, or 0 when the driver has no positive lap time.
         */
        int getBestLapMs();
    }

    interface LabelUsageProjection {
        String getLabel();
        long getUsageCount();
    }
}
