package de.fenlatix.ace.persistence;

import jakarta.persistence.Column;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;

import java.time.LocalDateTime;

/*
 * AC EVO Manager – Base class of all JPA entities: technical id and the create/save dates.
 *
 */
@MappedSuperclass
public abstract class AbstractPersistence {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Long id;

  /*
   * No caller sets the dates: the entity fills them itself on insert and update.
   */
  @Column(name = "create_date", updatable = false)
  private LocalDateTime createDate;

  @Column(name = "save_date")
  private LocalDateTime saveDate;

  @PrePersist
  protected void onCreate() {
    LocalDateTime now = LocalDateTime.now();
    if (createDate == null) {
      createDate = now;
    }
    saveDate = now;
  }

  @PreUpdate
  protected void onUpdate() {
    saveDate = LocalDateTime.now();
  }

  public Long getId() {
    return id;
  }

  public LocalDateTime getCreateDate() {
    return createDate;
  }

}
