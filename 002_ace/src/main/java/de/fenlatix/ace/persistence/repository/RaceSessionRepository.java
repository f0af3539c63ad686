/*
 * Session queries by result file name, which the importer uses to recognize files it has already
 * stored.
 */
package de.fenlatix.ace.persistence.repository;

import de.fenlatix.ace.persistence.RaceSession;

import java.util.Optional;

public interface RaceSessionRepository extends BasePersistenceRepository<RaceSession> {

    Optional<RaceSession> findByResultFileName(String resultFileName);

    boolean existsByResultFileName(String resultFileName);
}
