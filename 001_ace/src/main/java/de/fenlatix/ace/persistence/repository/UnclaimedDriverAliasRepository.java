/*
 * Spring Data repository for driver names not yet tied to a profile: lookup by name ignoring case,
 * open aliases by last sighting, and the aliases a profile has claimed.
 */
package de.fenlatix.ace.persistence.repository;

import de.fenlatix.ace.persistence.DriverProfile;
import de.fenlatix.ace.persistence.UnclaimedDriverAlias;

import java.util.List;
import java.util.Optional;

public interface UnclaimedDriverAliasRepository extends BasePersistenceRepository<UnclaimedDriverAlias> {

    Optional<UnclaimedDriverAlias> findByDriverNameIgnoreCase(String driverName);

    /**
     * Open aliases only, those with no claim time, most recently seen first.
     */
    List<UnclaimedDriverAlias> findByClaimedAtIsNullOrderByLastSeenAtDesc();

    List<UnclaimedDriverAlias> findByClaimedByProfileOrderByClaimedAtDesc(DriverProfile claimedByProfile);
}
