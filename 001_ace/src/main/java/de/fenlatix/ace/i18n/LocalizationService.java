/*
 * Resolves user interface text in the language stored under AceConfigKey.LANGUAGE. The property
 * bundles are loaded once from the classpath when the class initializes. Each lookup reads the
 * language again through AceConfigService, so setLanguage takes effect on the next call. A missing
 * key falls back from the active bundle to English, then German, then to the key itself.
 */
package de.fenlatix.ace.i18n;

import de.fenlatix.ace.eumeration.AceConfigKey;
import de.fenlatix.ace.eumeration.AceConfigSection;
import de.fenlatix.ace.persistence.services.AceConfigService;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import org.springframework.stereotype.Service;

/*
 * AC EVO Manager – Text localization and value mapping.
 */
@Service
public class LocalizationService {

  /**
   * Value codes for value(): for example, CAR_DRIVE_EV is looked up as value.CAR_DRIVE_EV.
   */
  public static final String ALL = "ALL";
  public static final String CAR_USAGE_ROAD = "CAR_USAGE_ROAD";
  public static final String CAR_USAGE_RACE = "CAR_USAGE_RACE";
  public static final String CAR_USAGE_TRACK = "CAR_USAGE_TRACK";
  public static final String CAR_AGE_MODERN = "CAR_AGE_MODERN";
  public static final String CAR_AGE_VINTAGE = "CAR_AGE_VINTAGE";
  public static final String CAR_AGE_YOUNGTIMER = "CAR_AGE_YOUNGTIMER";
  public static final String CAR_DRIVE_ICE = "CAR_DRIVE_ICE";
  public static final String CAR_DRIVE_EV = "CAR_DRIVE_EV";
  public static final String CAR_DRIVE_HYBRID = "CAR_DRIVE_HYBRID";
  public static final String UNKNOWN = "UNKNOWN";

  /**
   * Any language outside this set, including null, normalizes to "de".
   */
  private static final Set<String> SUPPORTED_LANGUAGES =
    Set.of("de", "en", "it", "nl", "es", "fr", "pt", "pl", "cs");

  private static final Map<String, Locale> LOCALES = Map.of(
    "de", Locale.GERMAN,
    "en", Locale.ENGLISH,
    "it", Locale.ITALIAN,
    "nl", Locale.forLanguageTag("nl"),
    "es", Locale.forLanguageTag("es"),
    "fr", Locale.FRENCH,
    "pt", Locale.forLanguageTag("pt"),
    "pl", Locale.forLanguageTag("pl"),
    "cs", Locale.forLanguageTag("cs")
  );

  /**
   * Built during static initialization: a missing resource becomes an empty map, but an
   * IOException escapes as UncheckedIOException and makes class initialization fail.
   */
  private static final Map<String, Map<String, String>> BUNDLES = Map.of(
    "de", loadBundle("i18n/messages_de.properties"),
    "en", loadBundle("i18n/messages_en.properties"),
    "it", loadBundle("i18n/messages_it.properties"),
    "nl", loadBundle("i18n/messages_nl.properties"),
    "es", loadBundle("i18n/messages_es.properties"),
    "fr", loadBundle("i18n/messages_fr.properties"),
    "pt", loadBundle("i18n/messages_pt.properties"),
    "pl", loadBundle("i18n/messages_pl.properties"),
    "cs", loadBundle("i18n/messages_cs.properties")
  );

  private final AceConfigService configService;

  public LocalizationService(AceConfigService configService) {
    this.configService = configService;
  }

  /**
   * Example: a key missing from the active, English and German bundles, such as "foo.bar", is
   * returned unchanged as "foo.bar".
   */
  public String text(String key) {

    Map<String, String> activeBundle = bundle();
    String value = activeBundle.get(key);

    if (value != null) {
      return value;
    }

    value = BUNDLES.get("en").get(key);

    if (value != null) {
      return value;
    }

    return BUNDLES.get("de").getOrDefault(key, key);

  }

  public String text(AceConfigKey key) {
    return text("config.key." + key.name());
  }

  public String text(AceConfigSection section) {
    return text("config.section." + section.name());
  }

  /**
   * Placeholders are replaced literally by position: "Port {0}" with argument 9700 becomes "Port
   * 9700", and a null argument is inserted as "null".
   */
  public String text(String key, Object... args) {

    String text = text(key);

    for (int index = 0; index < args.length; index++) {
      text = text.replace("{" + index + "}", String.valueOf(args[index]));
    }

    return text;

  }

  /**
   * Null or blank input returns "" without any bundle lookup.
   */
  public String value(String value) {

    if (value == null || value.isBlank()) {
      return "";
    }

    return text("value." + value);

  }

  public String configKeyLabel(AceConfigKey key) {
    return text("config.key." + key.name());
  }

  public String configSectionLabel(AceConfigSection section) {
    return text("config.section." + section.name());
  }

  public Locale locale() {
    return LOCALES.getOrDefault(currentLanguage(), Locale.GERMAN);
  }

  /**
   * Reads the database on each call: no stored value gives "de", " EN " gives "en", and "xx" gives
   * "de".
   */
  public String currentLanguage() {
    return normalizeLanguage(configService.getValue(AceConfigKey.LANGUAGE).orElse("de"));
  }

  public void setLanguage(String language) {
    configService.setValue(AceConfigKey.LANGUAGE, normalizeLanguage(language));
  }

  private Map<String, String> bundle() {
    return BUNDLES.getOrDefault(currentLanguage(), BUNDLES.get("de"));
  }

  /**
   * Lowercasing with Locale.ROOT keeps the result independent of the JVM's default locale.
   */
  private String normalizeLanguage(String language) {
    if (language == null) {
      return "de";
    }

    String normalized = language.trim().toLowerCase(Locale.ROOT);
    return SUPPORTED_LANGUAGES.contains(normalized) ? normalized : "de";
  }

  /**
   * Reads through a UTF-8 reader, because Properties.load on a raw stream would assume ISO-8859-1.
   * The entries are converted to strings and returned as an immutable copy.
   */
  private static Map<String, String> loadBundle(String resourceName) {

    try (InputStream stream = LocalizationService.class.getClassLoader().getResourceAsStream(resourceName)) {

      if (stream == null) {
        return Map.of();
      }

      Properties properties = new Properties();
      properties.load(new InputStreamReader(stream, StandardCharsets.UTF_8));

      Map<String, String> values = new TreeMap<>();

      properties.forEach(
        (key, value) ->
          values.put(String.valueOf(key), String.valueOf(value))
      );

      return Map.copyOf(values);

    } catch (IOException ex) {
      throw new UncheckedIOException("Could not load localization bundle " + resourceName, ex);
    }
  }
}
