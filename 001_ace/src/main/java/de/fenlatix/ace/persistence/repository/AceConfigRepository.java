/*
 * Spring Data repository for AceConfig rows, adding a derived lookup of a single entry by its
 * AceConfigKey value.
 */
package de.fenlatix.ace.persistence.repository;

import de.fenlatix.ace.eumeration.AceConfigKey;
import de.fenlatix.ace.persistence.AceConfig;

import java.util.Optional;

public interface AceConfigRepository extends BasePersistenceRepository<AceConfig> {
    Optional<AceConfig> findByConfigKey(AceConfigKey configKey);
}
