/*
 * Spring Data repository for server instances, with derived queries for sorted listing, lookup of
 * a public server page by slug, and a slug uniqueness check.
 */
package de.fenlatix.ace.persistence.repository;

import de.fenlatix.ace.persistence.AceServerInstance;

import java.util.List;
import java.util.Optional;

public interface AceServerInstanceRepository extends BaseNamedPersistenceRepository<AceServerInstance> {
    List<AceServerInstance> findAllByOrderBySortOrderAscNameAsc();

    List<AceServerInstance> findByEnabledTrueOrderBySortOrderAscNameAsc();

    Optional<AceServerInstance> findByPublicServerPageTrueAndPublicPageSlug(String publicPageSlug);

    /**
     * True when an instance other than the one with this id already uses the slug.
     */
    boolean existsByPublicPageSlugAndIdNot(String publicPageSlug, Long id);
}
