package de.fenlatix.ace.persistence;

import jakarta.persistence.Column;
import jakarta.persistence.MappedSuperclass;

/*
 * AC EVO Manager – Base class of JPA entities with a unique name.
 *
 */
@MappedSuperclass
public abstract class AbstractNamedPersistence extends AbstractPersistence {

  @Column(name = "name", nullable = false, unique = true, length = 255)
  private String name;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name == null ? null : name.trim();
  }

}
