/*
 * Spring Data repository for server profiles, listing them by name and picking the most recently
 * saved one, either among all profiles or among active ones.
 */
package de.fenlatix.ace.persistence.repository;

import de.fenlatix.ace.persistence.AceServerProfile;

import java.util.List;
import java.util.Optional;

public interface AceServerProfileRepository extends BasePersistenceRepository<AceServerProfile> {
    List<AceServerProfile> findAllByOrderByNameAsc();

    Optional<AceServerProfile> findByName(String name);

    Optional<AceServerProfile> findFirstByActiveTrueOrderBySaveDateDesc();

    Optional<AceServerProfile> findFirstByOrderBySaveDateDesc();
}
