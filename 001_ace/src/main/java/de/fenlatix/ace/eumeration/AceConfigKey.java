/*
 * Defines every configuration setting the application keeps in the database. Each constant carries
 * the section it belongs to, a German label, a value type, a position within its section and a
 * default string. Constant names are persisted as text in the ace_config table and also form
 * localization keys of the form config.key.NAME, so renaming a constant changes both.
 */
package de.fenlatix.ace.eumeration;

/*
 * AC EVO Manager – Database-backed configuration keys.
 */
public enum AceConfigKey {

  /*
   * General/Application.
   */
  LANGUAGE(AceConfigSection.GENERAL, "Sprache", AceConfigType.TEXT, 20, "de"),
  SERVER_COUNT(AceConfigSection.GENERAL, "Server Anzahl", AceConfigType.NUMBER, 30, "1"),
  /**
   * Sort order 35 places this key between SERVER_COUNT (30) and SERVER_SUFFIX (40); numbering
   * restarts in every section, so 10 appears once per section.
   */
  MAX_SERVER_INSTANCES(AceConfigSection.GENERAL, "Maximale Server Instanzen", AceConfigType.NUMBER, 35, "5"),
  /**
   * An empty default here, as for ACTIVE_PROFILE_ID and the passwords, is the empty string, so
   * callers must treat blank as "not set".
   */
  SERVER_SUFFIX(AceConfigSection.GENERAL, "Server Suffix", AceConfigType.TEXT, 40, ""),
  COMMUNITY_ACTIVITY_DAYS(AceConfigSection.GENERAL, "Community Aktivitaets-Tage", AceConfigType.NUMBER, 50, "14"),

  /*
   * Server/Settings.
   */
  SERVER_NAME(AceConfigSection.SERVER, "Server Name", AceConfigType.TEXT, 10, "AC EVO by RaceHost"),
  APPEND_TRACK_TO_SERVER_NAME(AceConfigSection.SERVER, "Rennstrecke an Server Name anhaengen", AceConfigType.BOOLEAN, 20, "true"),
  MAX_PLAYERS(AceConfigSection.SERVER, "Maximale Spieler", AceConfigType.NUMBER, 30, "8"),
  SERVER_TYPE(AceConfigSection.SERVER, "Server Typ", AceConfigType.TEXT, 40, "MultiplayerServerListSessionType_RANKED"),
  /**
   * A NUMBER key whose default is blank, so code parsing it as a number has to handle the empty
   * string first.
   */
  ACTIVE_PROFILE_ID(AceConfigSection.SERVER, "Aktives Server Setup", AceConfigType.NUMBER, 50, ""),

  /*
   * Network.
   */
  TCP_PORT(AceConfigSection.NETWORK, "TCP Port", AceConfigType.NUMBER, 10, "9700"),
  /**
   * Shares its default 9700 with TCP_PORT; the two only differ once one of them is configured.
   */
  UDP_PORT(AceConfigSection.NETWORK, "UDP Port", AceConfigType.NUMBER, 20, "9700"),
  HTTP_PORT(AceConfigSection.NETWORK, "HTTP Port", AceConfigType.NUMBER, 30, "8091"),

  /*
   * Paths.
   */
  STEAM_SERVER_PATH(AceConfigSection.PATHS, "ACEvo Steam Server Pfad", AceConfigType.TEXT, 10),

  /*
   * Security.
   */
  GUI_ADMIN_PASSWORD(AceConfigSection.SECURITY, "Web Admin Passwort", AceConfigType.PASSWORD, 10, ""),
  ADMIN_PASSWORD(AceConfigSection.SECURITY, "Game Admin Passwort", AceConfigType.PASSWORD, 20, ""),
  DRIVER_PASSWORD(AceConfigSection.SECURITY, "Fahrer Passwort", AceConfigType.PASSWORD, 30, ""),
  SPECTATOR_PASSWORD(AceConfigSection.SECURITY, "Zuschauer Passwort", AceConfigType.PASSWORD, 40, "");

  /**
   * All attributes are final and fixed per constant at class load, so they cannot be changed at
   * runtime.
   */
  private final AceConfigSection section;
  private final String label;
  private final AceConfigType type;
  private final int sortOrder;
  private final String defaultValue;

  /**
   * Used only by STEAM_SERVER_PATH; it passes an empty default, so every constant's
   * getDefaultValue is non-null.
   */
  AceConfigKey(AceConfigSection section, String label, AceConfigType type, int sortOrder) {
    this(section, label, type, sortOrder, "");
  }

  AceConfigKey(AceConfigSection section, String label, AceConfigType type, int sortOrder, String defaultValue) {
    this.section = section;
    this.label = label;
    this.type = type;
    this.sortOrder = sortOrder;
    this.defaultValue = defaultValue;
  }
  
  public AceConfigSection getSection() {
    return section;
  }

  public String getLabel() {
    return label;
  }

  public AceConfigType getType() {
    return type;
  }

  public int getSortOrder() {
    return sortOrder;
  }
  
  public String getDefaultValue() {
    return defaultValue;
  }

}
