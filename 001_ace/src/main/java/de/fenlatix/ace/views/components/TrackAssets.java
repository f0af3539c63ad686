/*
 * Holds a fixed catalog of race tracks and their display data, and maps a free-text track name to
 * one entry. assetFor normalizes the input and each entry's display name and aliases with the same
 * normalizedTrack steps. It then tests whether the normalized input contains them, and the first
 * entry in list order to match wins. imageUrl builds an image path from the chosen entry's slug.
 */
package de.fenlatix.ace.views.components;

import java.util.List;
import java.util.Locale;

public final class TrackAssets {

    /**
     * List order matters: assetFor returns the first entry that matches, and the first entry,
     * Spa-Francorchamps, is also the fallback for any name that matches nothing.
     */
    private static final List<TrackAsset> ASSETS = List.of(
            new TrackAsset("Spa-Francorchamps", "spa-francorchamps", "Stavelot, Belgium", "7.004 km", "19 Kurven", List.of("spa", "spa francorchamps", "spa-francorchamps")),
            new TrackAsset("Mount Panorama", "mount-panorama", "Bathurst, Australia", "6.213 km", "23 Kurven", List.of("mount panorama", "bathurst", "mount-panorama")),
            new TrackAsset("Nürburgring", "nuerburgring", "Nürburg, Germany", "GP / Nordschleife", "Eifel", List.of("nurburgring", "nuerburgring", "nordschleife", "nürburgring")),
            new TrackAsset("Suzuka", "suzuka", "Suzuka, Japan", "5.807 km", "18 Kurven", List.of("suzuka")),
            new TrackAsset("Red Bull Ring", "red-bull-ring", "Spielberg, Austria", "4.318 km", "10 Kurven", List.of("red bull", "red-bull-ring", "spielberg")),
            new TrackAsset("Circuit of the Americas", "circuit-of-the-americas", "Austin, USA", "5.513 km", "20 Kurven", List.of("circuit of the americas", "cota", "circuit-of-the-americas")),
            new TrackAsset("Monza", "monza", "Monza, Italy", "5.793 km", "11 Kurven", List.of("monza")),
            new TrackAsset("Imola", "imola", "Imola, Italy", "4.909 km", "19 Kurven", List.of("imola")),
            new TrackAsset("Fuji Speedway", "fuji", "Oyama, Japan", "4.563 km", "16 Kurven", List.of("fuji", "fuji speedway")),
            new TrackAsset("Brands Hatch", "brands-hatch", "Kent, United Kingdom", "GP / Indy", "Britischer Klassiker", List.of("brands hatch", "brands-hatch")),
            new TrackAsset("Brands Hatch Indy", "brands-hatch-indy", "Kent, United Kingdom", "1.944 km", "6 Kurven", List.of("brands hatch indy", "brands-hatch-indy")),
            new TrackAsset("Oulton Park", "oulton-park", "Cheshire, United Kingdom", "Layouts", "Parkland Circuit", List.of("oulton", "oulton park", "oulton-park")),
            new TrackAsset("Donington Park", "donington_park", "Leicestershire, United Kingdom", "Layouts", "Historic Circuit", List.of("donington", "donington park", "donington_park")),
            new TrackAsset("Laguna Seca", "laguna_seca", "Monterey, USA", "3.602 km", "Corkscrew", List.of("laguna", "laguna seca", "laguna_seca")),
            new TrackAsset("Paul Ricard", "paul_ricard", "Le Castellet, France", "Layouts", "High Speed", List.of("paul ricard", "paul_ricard", "castellet")),
            new TrackAsset("Road Atlanta", "road_atlanta", "Braselton, USA", "4.088 km", "12 Kurven", List.of("road atlanta", "road_atlanta")),
            new TrackAsset("Sebring", "sebring", "Florida, USA", "6.019 km", "17 Kurven", List.of("sebring")),
            new TrackAsset("Watkins Glen", "watkins_glen", "New York, USA", "Layouts", "Classic Road Course", List.of("watkins", "watkins glen", "watkins_glen"))
    );

    private TrackAssets() {
    }

    public static List<TrackAsset> all() {
        // Returns the shared unmodifiable List.of list, so callers cannot add or remove tracks
        // through it.
        return ASSETS;
    }

    // Falls back to the first asset when no name or alias matches
    public static TrackAsset assetFor(String trackName) {
        String normalized = normalizedTrack(trackName);
        // Matching is a substring test on normalized text. For example, "Autodromo di Monza 2024"
        // normalizes to "autodromo di monza 2024", which contains "monza". A null or blank name
        // normalizes to "", which contains no entry's text, so it falls back to the first entry.
        return ASSETS.stream()
                .filter(asset -> normalized.contains(normalizedTrack(asset.displayName()))
                        || asset.aliases().stream().anyMatch(alias -> normalized.contains(normalizedTrack(alias))))
                .findFirst()
                .orElse(ASSETS.get(0));
    }

    public static String imageUrl(String trackName) {
        // For example, "Road Atlanta" gives "/images/tracks/road_atlanta.png", and an unmatched
        // name gives "/images/tracks/spa-francorchamps.png".
        return "/images/tracks/" + assetFor(trackName).slug() + ".png";
    }

    // Folds umlauts and their two-letter spellings to the same plain vowel, so "Nürburgring" and "Nuerburgring" compare equal
    public static String normalizedTrack(String value) {
        // The umlaut replacements must run before the two-letter folds, so that "ü" first becomes
        // "ue" and then "u". The folds also apply to ordinary words, so "Michael" becomes
        // "michal". After that, every run of characters other than a-z and 0-9 becomes a single
        // space, so "laguna_seca" and "Circuit-of-the-Americas" become "laguna seca" and "circuit
        // of the americas".
        return value(value).toLowerCase(Locale.ROOT)
                .replace("ü", "ue")
                .replace("ö", "oe")
                .replace("ä", "ae")
                .replace("ue", "u")
                .replace("oe", "o")
                .replace("ae", "a")
                .replaceAll("[^a-z0-9]+", " ")
                .trim();
    }

    private static String value(String value) {
        // Mapping null to "" lets normalizedTrack accept null without throwing.
        return value == null ? "" : value.trim();
    }

    /**
     * length and corners are display text, not numbers, and can hold labels such as "GP /
     * Nordschleife" or "Eifel". aliases are further spellings that assetFor also accepts.
     */
    public record TrackAsset(String displayName, String slug, String location, String length, String corners, List<String> aliases) {
    }
}
