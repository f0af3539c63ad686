/*
 * Turns free-form social profile input (a full link, a bare domain path, or a handle) into a
 * canonical https profile URL for a named platform, and turns website input into an https link.
 * socialUrl first tries to read the input as a link on one of the platform's own hosts. If that
 * yields nothing, it treats the whole input as a handle. Every path returns an empty string, never
 * null, when nothing usable is found.
 */
package de.fenlatix.ace.services;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.Set;

public final class SocialProfileUrlNormalizer {

    private SocialProfileUrlNormalizer() {
    }

    /**
     * The platform is lowercased, so "YouTube" and "youtube" match the same switch cases; an
     * unknown platform ends in "".
     */
    public static String socialUrl(String value, String platform) {
        String text = clean(value);
        if (text.isBlank()) {
            return "";
        }
        String normalizedPlatform = clean(platform).toLowerCase(Locale.ROOT);
        String platformUrl = platformUrl(text, normalizedPlatform);
        if (!platformUrl.isBlank()) {
            return platformUrl;
        }
        return fromHandle(text, normalizedPlatform);
    }

    public static String websiteUrl(String value) {
        String text = clean(value);
        if (text.isBlank() || text.startsWith("@")) {
            return "";
        }
        // Input is trimmed, and a leading "@" is read as a handle rather than a site; only http
        // and https count as schemes here.
        return hasScheme(text) ? text : "https://" + text;
    }

    private static String platformUrl(String text, String platform) {
        String candidate = hasScheme(text) ? text : "https://" + text;
        URI uri = parseUri(candidate);
        if (uri == null || uri.getHost() == null) {
            return "";
        }
        String host = stripWww(uri.getHost().toLowerCase(Locale.ROOT));
        String path = clean(uri.getPath());
        if (isPlatformHost(platform, host)) {
            // A bare platform root such as "instagram.com/" has no profile, so it yields "" and
            // socialUrl falls back to fromHandle on the raw text.
            return path.isBlank() || "/".equals(path) ? "" : "https://" + canonicalHost(platform) + cleanPath(path);
        }
        return host.contains(".") || (!path.isBlank() && !"/".equals(path)) ? "" : fromHandle(host, platform);
    }

    /**
     * Reduces the input to a handle by dropping any query or fragment, leading slashes and one
     * leading "@"; any space rejects it.
     */
    private static String fromHandle(String value, String platform) {
        String handle = clean(value);
        if (hasScheme(handle)) {
            URI uri = parseUri(handle);
            // A link whose host has a dot is not a handle, so it is rejected here.
            if (uri == null || uri.getHost() == null || uri.getHost().contains(".")) {
                return "";
            }
            handle = uri.getHost();
        }
        handle = handle.replace('\\', '/');
        int queryIndex = handle.indexOf('?');
        if (queryIndex >= 0) {
            handle = handle.substring(0, queryIndex);
        }
        int hashIndex = handle.indexOf('#');
        if (hashIndex >= 0) {
            handle = handle.substring(0, hashIndex);
        }
        while (handle.startsWith("/")) {
            handle = handle.substring(1);
        }
        if (handle.startsWith("@")) {
            handle = handle.substring(1);
        }
        if (handle.isBlank() || handle.contains(" ")) {
            return "";
        }
        return switch (platform) {
            case "instagram" -> "https://www.instagram.com/" + handle;
            case "twitch" -> "https://www.twitch.tv/" + handle;
            case "tiktok" -> "https://www.tiktok.com/@" + handle;
            case "youtube" -> youtubeUrl(handle);
            case "x" -> "https://x.com/" + handle;
            case "facebook" -> "https://www.facebook.com/" + handle;
            case "discord" -> "https://discord.com/users/" + handle;
            default -> "";
        };
    }

    private static String youtubeUrl(String handle) {
        String lower = handle.toLowerCase(Locale.ROOT);
        return lower.startsWith("channel/") || lower.startsWith("c/")
                || lower.startsWith("user/") || handle.startsWith("@")
                ? "https://www.youtube.com/" + handle
                : "https://www.youtube.com/@" + handle;
    }

    private static boolean isPlatformHost(String platform, String host) {
        return switch (platform) {
            case "instagram" -> Set.of("instagram.com").contains(host);
            case "twitch" -> Set.of("twitch.tv").contains(host);
            case "tiktok" -> Set.of("tiktok.com").contains(host);
            case "youtube" -> Set.of("youtube.com", "youtu.be").contains(host);
            case "x" -> Set.of("x.com", "twitter.com").contains(host);
            case "facebook" -> Set.of("facebook.com", "fb.com").contains(host);
            case "discord" -> Set.of("discord.com").contains(host);
            default -> false;
        };
    }

    /**
     * Output host for each platform; alternate hosts such as "twitter.com" or "youtu.be" are
     * rewritten to it, keeping the path.
     */
    private static String canonicalHost(String platform) {
        return switch (platform) {
            case "instagram" -> "www.instagram.com";
            case "twitch" -> "www.twitch.tv";
            case "tiktok" -> "www.tiktok.com";
            case "youtube" -> "www.youtube.com";
            case "x" -> "x.com";
            case "facebook" -> "www.facebook.com";
            case "discord" -> "discord.com";
            default -> "";
        };
    }

    /**
     * Collapses a run of leading slashes to one, so "//name" becomes "/name" and is not read as an
     * authority.
     */
    private static String cleanPath(String path) {
        String clean = path.trim();
        while (clean.startsWith("//")) {
            clean = clean.substring(1);
        }
        return clean;
    }

    private static String stripWww(String host) {
        return host.startsWith("www.") ? host.substring(4) : host;
    }

    private static boolean hasScheme(String value) {
        return value.startsWith("http://") || value.startsWith("https://");
    }

    /**
     * A syntax error gives null, which callers treat the same as an input with no host.
     */
    private static URI parseUri(String value) {
        try {
            return new URI(value);
        } catch (URISyntaxException ex) {
            return null;
        }
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
