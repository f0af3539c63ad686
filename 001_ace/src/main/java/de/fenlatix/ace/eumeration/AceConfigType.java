package de.fenlatix.ace.eumeration;

/*
 * AC EVO Manager – Supported value types for database backed configuration values.
 */
public enum AceConfigType {

  TEXT,
  NUMBER,
  BOOLEAN,
  PASSWORD

}
