package de.fenlatix.ace.persistence;

import de.fenlatix.ace.persistence.repository.BasePersistenceRepository;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * AC EVO Manager – Base business manager for JPA entities.
 *
 */
public abstract class AbstractPersistenceManager <T extends AbstractPersistence> {

  private final Logger logger = LoggerFactory.getLogger(getClass());

  /*
   * Each concrete manager must provide the repository used by the base manager operations.
   */
  protected abstract BasePersistenceRepository<T> getRepository();

  /*
   * Loads an object by technical database id.
   */
  public Optional<T> findById(Long id) {

    if (id == null || id <= 0L) {
      logger.warn("Load skipped because id is invalid [{}]", id);
      return Optional.empty();
    }

    logger.debug("Load persistence object by id [{}]", id);
    return getRepository().findById(id);

  }

  /*
   * Saves or updates an entity.
   */
  public T save(T entity) {

    if (entity == null) {
      logger.error("Save failed because entity is null");
      throw new IllegalArgumentException("entity must not be null");
    }

    logger.debug("Save persistence object [{}]", entity.getClass().getSimpleName());
    return getRepository().save(entity);

  }

  /*
   * Deletes an entity when it is present.
   */
  public void delete(T entity) {

    if (entity == null) {
      logger.warn("Delete skipped because entity is null");
      return;
    }

    logger.debug("Delete persistence object [{}] with id [{}]", entity.getClass().getSimpleName(), entity.getId());
    getRepository().delete(entity);

  }
  
}
