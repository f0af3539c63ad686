/*
 * JPA entity for one row of ace_config, pairing an AceConfigKey with its stored string value.
 */
package de.fenlatix.ace.persistence;

import de.fenlatix.ace.eumeration.AceConfigKey;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Table;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/*
 * AC EVO Manager – database-backed configuration values.
 */
@Entity
@Table(name = "ace_config")
public class AceConfig extends AbstractPersistence {

  /**
   * Stored as the enum constant's name in a unique varchar(100) column, so each key has at most
   * one row.
   */
  @Enumerated(EnumType.STRING)
  @JdbcTypeCode(SqlTypes.VARCHAR)
  @Column(
      name = "config_key",
      nullable = false,
      unique = true,
      length = 100,
      columnDefinition = "varchar(100)"
  )
  private AceConfigKey configKey;

  /**
   * Nullable and limited to 4000 characters.
   */
  @Column(name = "config_value", length = 4000)
  private String value;

  public AceConfigKey getConfigKey() {
    return configKey;
  }

  public void setConfigKey(AceConfigKey configKey) {
    this.configKey = configKey;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    // Trims on every write: " 8091 " is stored as "8091", while null stays null.
    this.value = value == null ? null : value.trim();
  }

}
