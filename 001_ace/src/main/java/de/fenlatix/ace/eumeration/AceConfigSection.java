/*
 * Groups the configuration keys into five sections, each with a German label and an explicit
 * display position. getSortedSections orders them by that position rather than by declaration
 * order.
 */
package de.fenlatix.ace.eumeration;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/*
 * AC EVO Manager – Logical section of the configuration keys.
 */
public enum AceConfigSection {

  GENERAL("Allgemein", 10),
  SERVER("Server", 20),
  NETWORK("Netzwerk", 30),
  PATHS("Pfade", 40),
  SECURITY("Sicherheit", 50);

  private final String label;
  private final int sortOrder;

  AceConfigSection(String label, int sortOrder) {

    this.label = label;
    this.sortOrder = sortOrder;

  }

  public String getLabel() {
    return label;
  }

  public int getSortOrder() {
    return sortOrder;
  }

  /**
   * With the current positions 10 to 50 the result matches declaration order; changing a number is
   * enough to move a section.
   */
  public static List<AceConfigSection> getSortedSections() {
    return Arrays
        .stream(values())
        .sorted(Comparator.comparingInt(AceConfigSection::getSortOrder))
        .toList();
  }
  
}
