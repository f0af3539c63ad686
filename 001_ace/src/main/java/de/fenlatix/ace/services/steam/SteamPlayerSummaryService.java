/*
 * Looks up a Steam player's display name, avatar and profile link through the Steam Web API by
 * SteamID64, and turns every failure into an empty Optional instead of an exception. fetchSummary
 * checks the configured key and the id, builds a GET query with both values URL-encoded, sends it
 * on the shared client and reads the first entry of response.players from the JSON body. text
 * pulls each field, and suffix keeps log lines down to the last six characters of the id. Key and
 * endpoint are trimmed once at construction.
 */
package de.fenlatix.ace.services.steam;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Holt Steam Profilinformationen serverseitig ueber den offiziellen Web API Key.
 *
 * <p>Der Key bleibt auf dem Backend und wird nie an das Frontend gesendet. Fehlt der Key oder schlaegt
 * der Steam-Request fehl, faellt die Applikation kontrolliert auf ihre eigenen SteamID-only Daten zurueck.</p>
 */
@Service
public class SteamPlayerSummaryService {

    private static final Logger LOG = LoggerFactory.getLogger(SteamPlayerSummaryService.class);

    /**
     * One client per service instance with a 5 second connect limit; each request adds its own 8
     * second overall limit.
     */
    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .build();
    private final ObjectMapper objectMapper;
    private final String apiKey;
    private final String playerSummaryEndpoint;

    public SteamPlayerSummaryService(
            final ObjectMapper objectMapper,
            @Value("${acevo.security.steam.api-key:}") final String apiKey,
            @Value("${acevo.security.steam.player-summaries-url:https://api.steampowered.com/ISteamUser/GetPlayerSummaries/v0002/}") final String playerSummaryEndpoint) {
        this.objectMapper = objectMapper;
        // A null key becomes empty so the isBlank check in fetchSummary cannot throw.
        this.apiKey = apiKey == null ? "" : apiKey.trim();
        this.playerSummaryEndpoint = playerSummaryEndpoint.trim();
    }

    public Optional<SteamPlayerSummary> fetchSummary(final String steamId64) {
        // The key is checked before the id, so a missing key logs at info even for a null id;
        // suffix turns that null into "unknown".
        if (apiKey.isBlank()) {
            LOG.info("Steam API Key ist nicht gesetzt; fuer steamSuffix={} wird nur SteamID64 verwendet", suffix(steamId64));
            return Optional.empty();
        }
        if (steamId64 == null || steamId64.isBlank()) {
            LOG.warn("Steam Player Summary wurde ohne SteamID64 angefragt");
            return Optional.empty();
        }

        // The endpoint must not already carry a query string, since "?key=" is appended directly;
        // encoding keeps a character such as & inside either value from splitting the query.
        final URI uri = URI.create(playerSummaryEndpoint
                + "?key=" + encode(apiKey)
                + "&steamids=" + encode(steamId64));
        final HttpRequest request = HttpRequest.newBuilder(uri)
                .GET()
                .timeout(Duration.ofSeconds(8))
                .build();

        try {
            final HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            // Any status outside 200 to 299, such as 404 or 500, ends with an empty result and the
            // body is not parsed.
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                LOG.warn("Steam Player Summary Request fehlgeschlagen: status={} steamSuffix={}",
                        response.statusCode(), suffix(steamId64));
                return Optional.empty();
            }

            // path never returns null: a missing response, players or empty array yields a missing
            // node, handled below. Malformed JSON makes readTree throw a Jackson exception, which
            // is an IOException and lands in the catch below.
            final JsonNode player = objectMapper.readTree(response.body())
                    .path("response")
                    .path("players")
                    .path(0);
            if (player.isMissingNode() || player.isNull()) {
                LOG.info("Steam Player Summary enthielt keinen Spieler fuer steamSuffix={}", suffix(steamId64));
                return Optional.empty();
            }
            return Optional.of(new SteamPlayerSummary(
                    text(player, "personaname"),
                    text(player, "avatarfull"),
                    text(player, "profileurl")));
        } catch (final IOException ex) {
            LOG.warn("Steam Player Summary konnte nicht gelesen werden fuer steamSuffix={}", suffix(steamId64), ex);
            return Optional.empty();
        } catch (final InterruptedException ex) {
            // Restores the interrupt flag so code further up the thread can still see the
            // interruption.
            Thread.currentThread().interrupt();
            LOG.warn("Steam Player Summary wurde unterbrochen fuer steamSuffix={}", suffix(steamId64));
            return Optional.empty();
        }
    }

    private String text(final JsonNode node, final String field) {
        final JsonNode value = node.path(field);
        // Missing, null or non-text fields give "" rather than null, so the record never holds
        // null.
        return value.isTextual() ? value.asText().trim() : "";
    }

    private String encode(final String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private String suffix(final String value) {
        // For "12345678901234567" this logs "234567"; values of six characters or fewer log
        // "unknown".
        return value != null && value.length() > 6 ? value.substring(value.length() - 6) : "unknown";
    }

    public record SteamPlayerSummary(
            String personaName,
            String avatarUrl,
            String profileUrl) {
    }
}
