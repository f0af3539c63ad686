/*
 * Serves a public HTML profile page for a server at /servers/{slug}. The slug is looked up through
 * AceServerInstanceService; a match is rendered from a text-block template, and no match yields a
 * minimal 404 page marked noindex. The rendered page combines the server's stored name and
 * description, its most recent race session from RaceSessionRepository, and a running check from
 * AceServerProcessService. Text taken from stored data passes through escapeHtml before going into
 * HTML, and through json before going into the JSON-LD script, which is inserted without HTML
 * escaping. safe and value turn null or blank strings into empty text or fixed fallback texts
 * before anything is shown.
 */
package de.fenlatix.ace.services;

import de.fenlatix.ace.persistence.AceServerInstance;
import de.fenlatix.ace.persistence.RaceSession;
import de.fenlatix.ace.persistence.repository.RaceSessionRepository;
import de.fenlatix.ace.persistence.services.AceServerInstanceService;

import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class PublicServerPageController {

    /**
     * Base address for the canonical link and the structured-data URLs; it has no trailing slash,
     * so "/servers/" + slug is appended directly and jsonLd adds "/" for the site URL.
     */
    private static final String SITE_URL = "https://public-site.example";

    private final AceServerInstanceService serverInstanceService;
    private final RaceSessionRepository raceSessionRepository;
    private final AceServerProcessService serverProcessService;

    public PublicServerPageController(
            AceServerInstanceService serverInstanceService,
            RaceSessionRepository raceSessionRepository,
            AceServerProcessService serverProcessService
    ) {
        this.serverInstanceService = serverInstanceService;
        this.raceSessionRepository = raceSessionRepository;
        this.serverProcessService = serverProcessService;
    }

    @GetMapping(value = "/servers/{slug}", produces = MediaType.TEXT_HTML_VALUE)
    @ResponseBody
    public ResponseEntity<String> serverPage(@PathVariable String slug) {
        // orElseGet builds the not-found page only when no public server matches the slug.
        return serverInstanceService.findPublicServerPage(slug)
                .map(this::renderPublicServerPage)
                .orElseGet(this::renderNotFound);
    }

    private ResponseEntity<String> renderPublicServerPage(AceServerInstance server) {
        // The canonical slug comes from the stored record, trimmed, not from the request path, so
        // the canonical link reflects the stored form.
        String slug = safe(server.getPublicPageSlug());
        // A null or blank name falls back to a fixed label, and this one name feeds the title, the
        // description, the heading and the JSON-LD.
        String serverName = safe(server.getName()).isBlank() ? "ACEvo Server" : safe(server.getName());
        String title = serverName + " - AC EVO Dedicated Server by ACEvo Server";
        String description = "Join " + serverName + ", a self-hosted Assetto Corsa EVO dedicated server "
                + "powered by ACEvo Server Launcher with live timing, results and driver statistics.";
        String canonical = SITE_URL + "/servers/" + slug;

        RaceSession latestSession = latestSession(server);
        String track = latestTrack(latestSession);
        // With no session the status is a fixed placeholder; a session whose status is null or
        // blank shows "Imported result".
        String sessionStatus = latestSession == null
                ? "No public session data yet"
                : value(latestSession.getStatus(), "Imported result");
        // Any failure in the running check counts as offline; see isOnline.
        boolean online = isOnline(server);

        // The template has exactly ten %s slots, filled in order by the arguments below, and no
        // other percent sign. Any literal % added later, for example in the CSS, must be written
        // %% or formatted() will fail or misplace arguments. The status slot gets a CSS class name
        // chosen from a constant, not escaped text.
        String body = """
                <!doctype html>
                <html lang="en">
                <head>
                    <meta charset="utf-8">
                    <meta name="viewport" content="width=device-width, initial-scale=1">
                    <meta name="robots" content="index, follow">
                    <meta name="googlebot" content="index, follow">
                    <title>%s</title>
                    <meta name="description" content="%s">
                    <link rel="canonical" href="%s">
                    <script type="application/ld+json">%s</script>
                    <style>
                        :root { color-scheme: dark; font-family: Inter, system-ui, -apple-system, BlinkMacSystemFont, "Segoe UI", sans-serif; }
                        body { background: #11151c; color: #eef2f7; margin: 0; }
                        main { box-sizing: border-box; margin: 0 auto; max-width: 980px; min-height: 100vh; padding: 56px 22px; }
                        a { color: #ff404b; }
                        .kicker { color: #93a3b8; font-size: 13px; font-weight: 800; letter-spacing: .08em; text-transform: uppercase; }
                        h1 { font-size: clamp(36px, 7vw, 68px); line-height: .96; margin: 14px 0 20px; }
                        h2 { font-size: 24px; margin: 0 0 14px; }
                        p { color: #cbd5e1; font-size: 18px; line-height: 1.65; max-width: 780px; }
                        .panel { background: #1a202b; border: 1px solid rgba(255,255,255,.1); border-radius: 8px; margin-top: 32px; padding: 24px; }
                        .grid { display: grid; gap: 16px; grid-template-columns: repeat(auto-fit, minmax(210px, 1fr)); margin-top: 22px; }
                        .metric { background: #222a37; border: 1px solid rgba(255,255,255,.08); border-radius: 8px; padding: 18px; }
                        .label { color: #93a3b8; display: block; font-size: 13px; font-weight: 800; margin-bottom: 8px; text-transform: uppercase; }
                        .value { font-size: 20px; font-weight: 800; }
                        .online { color: #00d26a; }
                        .offline { color: #f5a400; }
                    </style>
                </head>
                <body>
                    <main>
                        <span class="kicker">Public ACEvo Server Profile</span>
                        <h1>%s</h1>
                        <p>%s</p>
                        <section class="panel" aria-labelledby="server-details">
                            <h2 id="server-details">AC EVO dedicated server profile</h2>
                            <p>This is a public, self-hosted Assetto Corsa EVO dedicated server profile powered by ACEvo Server Launcher.</p>
                            <div class="grid">
                                <div class="metric"><span class="label">Status</span><span class="value %s">%s</span></div>
                                <div class="metric"><span class="label">Current or last track</span><span class="value">%s</span></div>
                                <div class="metric"><span class="label">Last session</span><span class="value">%s</span></div>
                            </div>
                        </section>
                        <section class="panel" aria-labelledby="public-data">
                            <h2 id="public-data">Live timing, results and driver statistics</h2>
                            <p>Public ranking and result links are shown only for server data that the admin has marked as public.</p>
                            <p><a href="/">Back to ACEvo Server Launcher</a></p>
                        </section>
                    </main>
                </body>
                </html>
                """.formatted(
                escapeHtml(title),
                escapeHtml(description),
                escapeHtml(canonical),
                jsonLd(serverName, description, canonical),
                escapeHtml(serverName),
                escapeHtml(publicDescription(server)),
                online ? "online" : "offline",
                online ? "Online" : "Offline or not reported",
                escapeHtml(track),
                escapeHtml(sessionStatus)
        );

        // A found profile returns 200 whether or not the server is running or has sessions.
        return ResponseEntity.ok(body);
    }

    /**
     * The body is fixed text with no request data in it, returned with status 404 and a noindex
     * robots tag.
     */
    private ResponseEntity<String> renderNotFound() {
        String body = """
                <!doctype html>
                <html lang="en">
                <head>
                    <meta charset="utf-8">
                    <meta name="robots" content="noindex, nofollow">
                    <title>Server profile not found</title>
                </head>
                <body><h1>Server profile not found</h1></body>
                </html>
                """;
        return ResponseEntity.status(HttpStatus.NOT_FOUND).body(body);
    }

    /**
     * The derived query orders the server's sessions newest start first and breaks ties by newest
     * import, so the first element is the latest. An empty list gives null, which the callers
     * render as placeholder text.
     */
    private RaceSession latestSession(AceServerInstance server) {
        List<RaceSession> sessions = raceSessionRepository
                .findByServerInstanceIdOrderBySessionStartedAtDescImportedAtDesc(server.getId());
        return sessions.isEmpty() ? null : sessions.get(0);
    }

    /**
     * The layout is appended only when non-blank. Example: track "Track A" with layout "Short"
     * gives "Track A - Short", and a blank track name becomes "Unknown track".
     */
    private String latestTrack(RaceSession session) {
        if (session == null) {
            return "No public track data yet";
        }
        String track = value(session.getTrackName(), "Unknown track");
        String layout = safe(session.getTrackLayoutName());
        return layout.isBlank() ? track : track + " - " + layout;
    }

    /**
     * The process service takes an int id, so a missing id or one above Integer.MAX_VALUE is
     * reported offline rather than being truncated by intValue(). Exceptions from the check also
     * count as offline.
     */
    private boolean isOnline(AceServerInstance server) {
        if (server.getId() == null || server.getId() > Integer.MAX_VALUE) {
            return false;
        }
        try {
            return serverProcessService.isRunning(server.getId().intValue());
        } catch (RuntimeException ex) {
            return false;
        }
    }

    /**
     * A stored description is used as is after trimming; otherwise a sentence is generated from
     * the name, or from "This server" when the name is blank.
     */
    private String publicDescription(AceServerInstance server) {
        String description = safe(server.getDescription());
        if (!description.isBlank()) {
            return description;
        }
        String name = safe(server.getName()).isBlank() ? "This server" : safe(server.getName());
        return name + " is a public ACEvo Server Launcher profile for a self-hosted Assetto Corsa EVO dedicated server.";
    }

    /**
     * The three page values go through json() so that quotes, backslashes and line breaks keep the
     * string literals valid; SITE_URL is inserted unescaped and gets a trailing "/" for the
     * website URL.
     */
    private String jsonLd(String serverName, String description, String canonical) {
        return """
                {
                  "@context": "https://schema.org",
                  "@type": "WebPage",
                  "name": "%s",
                  "description": "%s",
                  "url": "%s",
                  "isPartOf": {
                    "@type": "WebSite",
                    "name": "ACEvo Server Launcher",
                    "url": "%s/"
                  },
                  "about": {
                    "@type": "SoftwareApplication",
                    "name": "ACEvo Server Launcher",
                    "applicationCategory": "GameApplication",
                    "sameAs": ["https://www.vendor-home.example/"]
                  }
                }
                """.formatted(
                json(serverName),
                json(description),
                json(canonical),
                SITE_URL
        );
    }

    /**
     * Example: null or "   " gives the fallback, while " Race " gives "Race".
     */
    private String value(String value, String fallback) {
        String safeValue = safe(value);
        return safeValue.isBlank() ? fallback : safeValue;
    }

    /**
     * Null becomes the empty string and other values are trimmed, so callers can use isBlank and
     * concatenate without null checks.
     */
    private String safe(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * The ampersand is replaced first so that the & in entities added by later replacements is not
     * escaped again; for example, a<b&c becomes a&lt;b&amp;c. Quotes are escaped as well because
     * several values sit inside double-quoted attributes such as content and href.
     */
    private String escapeHtml(String value) {
        return safe(value)
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    // The result is embedded in a <script> element, so "<" is escaped to keep "</script>" out of it.
    private String json(String value) {
        // Backslashes are doubled first so that the backslashes added for quotes and line breaks
        // are not doubled again; for example, a"b becomes a\"b.
        return safe(value)
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\r", "\\r")
                .replace("\n", "\\n")
                .replace("<", "\\u003c");
    }
}
