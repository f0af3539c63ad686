/*
 * Shared parent for repositories of named entities; @NoRepositoryBean keeps Spring Data from
 * creating a bean for this generic interface itself.
 */
package de.fenlatix.ace.persistence.repository;

import de.fenlatix.ace.persistence.AbstractNamedPersistence;

import java.util.Optional;

import org.springframework.data.repository.NoRepositoryBean;

@NoRepositoryBean
public interface BaseNamedPersistenceRepository<T extends AbstractNamedPersistence> extends BasePersistenceRepository<T> {
    Optional<T> findByName(String name);
}
