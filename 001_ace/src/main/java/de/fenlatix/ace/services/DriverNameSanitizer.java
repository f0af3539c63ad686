/*
 * Decides whether a driver name is a placeholder and, if it is, builds a fallback label from the
 * last six characters of a SteamID64. Before comparison, a name is trimmed, NFKC-normalised,
 * lower-cased and space-collapsed, then checked against a fixed word list and three patterns.
 */
package de.fenlatix.ace.services;

import java.text.Normalizer;
import java.util.Locale;
import java.util.Set;

public final class DriverNameSanitizer {

    private static final Set<String> GENERIC_NAMES = Set.of(
        "unknown",
        "unkown",
        "unbekannt",
        "desconocido",
        "inconnu",
        "sconosciuto",
        "desconhecido",
        "nieznany",
        "onbekend",
        "不明"
    );

    private DriverNameSanitizer() {
    }

    public static boolean isGenericDriverName(String value) {
        String normalized = normalize(value);
        if (normalized.isBlank() || "-".equals(normalized)) {
            return true;
        }
        if (GENERIC_NAMES.contains(normalized)) {
            return true;
        }
        // Examples: "Unknown_12" normalises to "unknown_12" and matches. "Fahrer 42" matches the
        // third pattern. A bare "fahrer" does not match, because \d+ needs at least one digit.
        return normalized.matches("unknown[ _-]*\\d*")
            || normalized.matches("unbekannt[ _-]*\\d*")
            || normalized.matches("fahrer[ _-]*\\d+");
    }

    public static String safeDisplayName(String steamId64, String driverName) {
        if (!isGenericDriverName(driverName)) {
            // Returns the trimmed original text, not the lower-cased normalised form.
            return driverName.trim();
        }
        String id = steamId64 == null ? "" : steamId64.trim();
        // "12345678901234567" gives "Fahrer 234567". An id of six characters or fewer is used
        // whole, and a null or blank id gives plain "Fahrer".
        String suffix = id.length() <= 6 ? id : id.substring(id.length() - 6);
        return suffix.isBlank() ? "Fahrer" : "Fahrer " + suffix;
    }

    private static String normalize(String value) {
        if (value == null) {
            return "";
        }
        // NFKC folds compatibility forms such as full-width letters into their plain equivalents.
        // Non-breaking spaces are replaced first because Java's \s does not match them by default.
        String text = Normalizer.normalize(value.trim(), Normalizer.Form.NFKC)
            .toLowerCase(Locale.ROOT)
            .replace('\u00A0', ' ');
        text = text.replaceAll("\\s+", " ");
        return text;
    }
}
