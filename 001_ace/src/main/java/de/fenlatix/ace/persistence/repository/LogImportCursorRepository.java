/*
 * Spring Data repository that looks up the log import cursor of a server instance by the instance
 * id.
 */
package de.fenlatix.ace.persistence.repository;

import de.fenlatix.ace.persistence.LogImportCursor;

import java.util.Optional;

public interface LogImportCursorRepository extends BasePersistenceRepository<LogImportCursor> {

    Optional<LogImportCursor> findByServerInstanceId(Long serverInstanceId);
}
