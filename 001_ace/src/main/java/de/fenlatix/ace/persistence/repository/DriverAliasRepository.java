/*
 * Spring Data repository for a driver's known in-game names: one alias by profile and name, and
 * all aliases of a profile, most recently seen first.
 */
package de.fenlatix.ace.persistence.repository;

import de.fenlatix.ace.persistence.DriverAlias;
import de.fenlatix.ace.persistence.DriverProfile;

import java.util.List;
import java.util.Optional;

public interface DriverAliasRepository extends BasePersistenceRepository<DriverAlias> {
    Optional<DriverAlias> findByDriverProfileAndDriverName(DriverProfile driverProfile, String driverName);

    List<DriverAlias> findByDriverProfileOrderByLastSeenAtDesc(DriverProfile driverProfile);
}
