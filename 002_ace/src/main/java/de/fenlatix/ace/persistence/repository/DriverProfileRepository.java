/*
 * Profile queries: lookup by steamId64, all profiles sorted by display name, and a check whether a
 * slug is already taken.
 */
package de.fenlatix.ace.persistence.repository;

import de.fenlatix.ace.persistence.DriverProfile;

import java.util.List;
import java.util.Optional;

public interface DriverProfileRepository extends BasePersistenceRepository<DriverProfile> {

    Optional<DriverProfile> findBySteamId64(String steamId64);

    List<DriverProfile> findAllByOrderByDisplayNameAsc();

    boolean existsBySlug(String slug);
}
