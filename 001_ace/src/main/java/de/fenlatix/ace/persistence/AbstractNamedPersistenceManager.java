package de.fenlatix.ace.persistence;

import de.fenlatix.ace.persistence.repository.BaseNamedPersistenceRepository;
import de.fenlatix.ace.persistence.repository.BasePersistenceRepository;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * AC EVO Manager – Base business manager for JPA entities with a unique name.
 *
 */
public abstract class AbstractNamedPersistenceManager <T extends AbstractNamedPersistence> extends AbstractPersistenceManager<T> {

  private final Logger logger = LoggerFactory.getLogger(getClass());

  /*
   * Named persistence objects must provide a named repository for name based operations.
   */
  protected abstract BaseNamedPersistenceRepository<T> getNamedRepository();

  /*
   * Named persistence objects can still use the generic save/delete/findById logic from the parent manager by returning them as a basic repository.
   */
  @Override
  protected BasePersistenceRepository<T> getRepository() {
    return getNamedRepository();
  }

  /*
   * Loads an object by name.
   */
  public Optional<T> findByName(String name) {

    if (name == null || name.trim().isEmpty()) {
      logger.warn("Load skipped because name is empty");
      return Optional.empty();
    }

    String cleanName = name.trim();
    logger.debug("Load named persistence object by name [{}]", cleanName);
    return getNamedRepository().findByName(cleanName);

  }

}
