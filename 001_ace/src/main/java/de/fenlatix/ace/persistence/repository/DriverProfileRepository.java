/*
 * Spring Data repository for driver profiles. It looks up profiles by Steam id or slug and offers
 * two JPQL queries that rank profiles by activity, one over all profiles and one filtered by
 * search text.
 */
package de.fenlatix.ace.persistence.repository;

import de.fenlatix.ace.persistence.DriverProfile;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface DriverProfileRepository extends BasePersistenceRepository<DriverProfile> {
    Optional<DriverProfile> findBySteamId64(String steamId64);

    Optional<DriverProfile> findBySlug(String slug);

    List<DriverProfile> findAllByOrderByDisplayNameAsc();

    /**
     * Ranks profiles by lap count, then by latest activity, then by display name. Activity is the
     * newest lap import time, falling back to last login, then save date, then creation date when
     * earlier values are null. Example: profiles without laps all share count 0 and are then
     * ordered by last login. The Pageable limits the number of results.
     */
    @Query("""
            select profile
            from DriverProfile profile
            order by (
                        select count(lap)
                        from DriverLap lap
                        where lap.driverProfile = profile
                     ) desc,
                     coalesce((
                        select max(lap.importedAt)
                        from DriverLap lap
                        where lap.driverProfile = profile
                     ), profile.lastLoginAt, profile.saveDate, profile.createDate) desc,
                     profile.displayName asc
            """)
    List<DriverProfile> findCommunityProfilesByActivity(Pageable pageable);

    /**
     * Uses the same ordering as findCommunityProfilesByActivity, but keeps only profiles whose
     * display name, Steam persona name, team or nickname contains the query text, ignoring case.
     * coalesce turns null optional fields into '', so they simply fail to match. The query text is
     * placed between % wildcards as given, so % or _ inside it also act as wildcards.
     */
    @Query("""
            select profile
            from DriverProfile profile
            where lower(profile.displayName) like lower(concat('%', :query, '%'))
               or lower(coalesce(profile.steamPersonaName, '')) like lower(concat('%', :query, '%'))
               or lower(coalesce(profile.team, '')) like lower(concat('%', :query, '%'))
               or lower(coalesce(profile.nickname, '')) like lower(concat('%', :query, '%'))
            order by (
                        select count(lap)
                        from DriverLap lap
                        where lap.driverProfile = profile
                     ) desc,
                     coalesce((
                        select max(lap.importedAt)
                        from DriverLap lap
                        where lap.driverProfile = profile
                     ), profile.lastLoginAt, profile.saveDate, profile.createDate) desc,
                     profile.displayName asc
            """)
    List<DriverProfile> searchCommunityProfilesByActivity(@Param("query") String query, Pageable pageable);

    /**
     * Slug availability check.
     */
    boolean existsBySlug(String slug);
}
