/*
 * Spring Data repository for analysis source files, answering whether a file with a given content
 * hash is already recorded, either under a source path or under a source type.
 */
package de.fenlatix.ace.persistence.repository;

import de.fenlatix.ace.persistence.AnalysisSourceFile;

import java.util.Optional;

public interface AnalysisSourceFileRepository extends BasePersistenceRepository<AnalysisSourceFile> {
    boolean existsBySourcePathAndContentHash(String sourcePath, String contentHash);

    boolean existsBySourceTypeAndContentHash(String sourceType, String contentHash);

    Optional<AnalysisSourceFile> findBySourcePathAndContentHash(String sourcePath, String contentHash);

}
