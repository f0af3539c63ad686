/*
 * Shared Spring Data JPA repository contract for AbstractPersistence subclasses, whose ids are
 * Long.
 */
package de.fenlatix.ace.persistence.repository;

import de.fenlatix.ace.persistence.AbstractPersistence;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.repository.NoRepositoryBean;

/**
 * Keeps Spring from creating a repository bean for this generic base interface itself.
 */
@NoRepositoryBean
public interface BasePersistenceRepository<T extends AbstractPersistence> extends JpaRepository<T, Long> {
}
