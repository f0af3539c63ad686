/*
 * Implements Steam sign-in through OpenID 2.0. It builds the URI that sends the browser to the
 * Steam endpoint, then checks the parameters that come back on the callback. The constructor
 * derives realm and return_to once from configuration. The login URI and the callback check both
 * use these values, so a callback passes only if its return_to starts with the same configured
 * address. validateCallback runs local checks first, then posts the parameters back to Steam as
 * check_authentication, and returns a SteamValidationResult holding either the SteamID64 or an
 * error code.
 */
package de.fenlatix.ace.security.steam;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.util.UriComponentsBuilder;

@Service
public class SteamAuthService {

    private static final Logger LOG = LoggerFactory.getLogger(SteamAuthService.class);
    /**
     * The anchors reject any prefix or suffix, so only the exact https Steam community identity
     * URL ending in 15 to 20 digits matches; group 1 captures those digits as the SteamID64.
     */
    private static final Pattern STEAM_IDENTITY_PATTERN = Pattern.compile(
            "^https://steamcommunity\\.com/openid/id/(\\d{15,20})$"
    );

    /**
     * One client is shared by all callbacks and allows 5 seconds to connect; each validation
     * request sets its own separate 10-second timeout.
     */
    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .build();
    private final boolean enabled;
    private final String openIdEndpoint;
    private final String realm;
    private final String returnTo;

    public SteamAuthService(@Value("${acevo.security.steam.enabled:true}") boolean enabled,
                            @Value("${acevo.app.public-url:http://localhost:${server.port:8080}}") String publicUrl,
                            @Value("${acevo.security.steam.realm:}") String realm,
                            @Value("${acevo.security.steam.return-to:}") String returnTo,
                            @Value("${acevo.security.steam.openid-endpoint:https://steamcommunity.com/openid/login}") String openIdEndpoint) {
        this.enabled = enabled;
        this.openIdEndpoint = normalize(openIdEndpoint);
        // Trailing slashes are stripped so that appending "/drivers/steam/callback" below never
        // produces a double slash.
        String baseUrl = trimTrailingSlash(normalize(publicUrl));
        String configuredRealm = trimTrailingSlash(normalize(realm));
        // A blank realm falls back to the public URL, and a blank return_to falls back to realm
        // plus the callback path, so returnTo is never blank.
        this.realm = configuredRealm.isBlank() ? baseUrl : configuredRealm;
        String configuredReturnTo = normalize(returnTo);
        this.returnTo = configuredReturnTo.isBlank()
                ? this.realm + "/drivers/steam/callback"
                : configuredReturnTo;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public URI buildLoginUri() {
        return buildLoginUri("");
    }

    /**
     * A non-blank returnPath travels inside return_to as a "return" query parameter;
     * isExpectedReturnTo accepts this extended form when the callback arrives.
     */
    public URI buildLoginUri(String returnPath) {
        LOG.info("Steam Login wird gestartet: enabled={} realmConfigured={} returnToConfigured={}",
                enabled, !realm.isBlank(), !returnTo.isBlank());
        // Callers should check isEnabled first, because this throws instead of returning a
        // fallback URI.
        if (!enabled) {
            throw new IllegalStateException("Steam login is disabled");
        }
        String callbackReturnTo = callbackReturnTo(returnPath);
        // Setting both identity and claimed_id to identifier_select lets Steam pick the account;
        // the real identity only arrives with the callback.
        return UriComponentsBuilder.fromUriString(openIdEndpoint)
                .queryParam("openid.ns", "http://specs.openid.net/auth/2.0")
                .queryParam("openid.mode", "checkid_setup")
                .queryParam("openid.return_to", callbackReturnTo)
                .queryParam("openid.realm", realm)
                .queryParam("openid.identity", "http://specs.openid.net/auth/2.0/identifier_select")
                .queryParam("openid.claimed_id", "http://specs.openid.net/auth/2.0/identifier_select")
                .build()
                .toUri();
    }

    /**
     * The cheap local checks run before the network call, so malformed callbacks never reach
     * Steam; the two identity checks both report "invalid-identity".
     */
    public SteamValidationResult validateCallback(Map<String, String[]> parameters) {
        LOG.info("Steam Callback erhalten mit {} Parametern", parameters == null ? 0 : parameters.size());
        if (!enabled) {
            LOG.warn("Steam Callback abgelehnt: Steam Login ist deaktiviert");
            return SteamValidationResult.failure("steam-disabled");
        }
        Map<String, String> values = flatten(parameters);
        String mode = values.getOrDefault("openid.mode", "");
        if (!"id_res".equals(mode)) {
            LOG.warn("Steam Callback abgelehnt: unerwarteter OpenID Modus");
            return SteamValidationResult.failure("invalid-mode");
        }
        Optional<String> steamId = extractSteamId64(values.get("openid.identity"));
        if (steamId.isEmpty()) {
            LOG.warn("Steam Callback abgelehnt: openid.identity fehlt oder ist ungueltig");
            return SteamValidationResult.failure("invalid-identity");
        }
        // A missing claimed_id normalizes to "" and never equals an identity that matched the
        // pattern, so it is rejected here.
        if (!normalize(values.get("openid.identity")).equals(normalize(values.get("openid.claimed_id")))) {
            LOG.warn("Steam Callback abgelehnt: openid.claimed_id passt nicht zu openid.identity");
            return SteamValidationResult.failure("invalid-identity");
        }
        // A missing return_to becomes "", which cannot match the non-blank returnTo.
        if (!isExpectedReturnTo(normalize(values.get("openid.return_to")))) {
            LOG.warn("Steam Callback abgelehnt: openid.return_to passt nicht zu dieser Anwendung");
            return SteamValidationResult.failure("invalid-return-to");
        }
        if (!validateWithSteam(values)) {
            LOG.warn("Steam Callback Validierung bei Steam fehlgeschlagen fuer steamSuffix={}", suffix(steamId.get()));
            return SteamValidationResult.failure("steam-validation-failed");
        }
        LOG.info("Steam Callback erfolgreich validiert fuer steamSuffix={}", suffix(steamId.get()));
        return SteamValidationResult.success(steamId.get());
    }

    public Optional<String> extractSteamId64(String identity) {
        String normalized = normalize(identity);
        Matcher matcher = STEAM_IDENTITY_PATTERN.matcher(normalized);
        if (!matcher.matches()) {
            return Optional.empty();
        }
        String steamId64 = matcher.group(1);
        LOG.info("SteamID64 aus OpenID Identity extrahiert: steamSuffix={}", suffix(steamId64));
        return Optional.of(steamId64);
    }

    /**
     * All received fields, including the signature fields, are sent back unchanged except the
     * mode, in the order flatten produced. The request counts as valid only with a 2xx status and
     * a body containing "is_valid:true". I/O failures and interruptions yield false instead of
     * propagating.
     */
    private boolean validateWithSteam(Map<String, String> values) {
        Map<String, String> validationParameters = new LinkedHashMap<>(values);
        validationParameters.put("openid.mode", "check_authentication");
        String body = validationParameters.entrySet().stream()
                .map(entry -> encode(entry.getKey()) + "=" + encode(entry.getValue()))
                .collect(Collectors.joining("&"));
        HttpRequest request = HttpRequest.newBuilder(URI.create(openIdEndpoint))
                .timeout(Duration.ofSeconds(10))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build();
        try {
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            boolean valid = response.statusCode() >= 200
                    && response.statusCode() < 300
                    && response.body() != null
                    && response.body().contains("is_valid:true");
            LOG.info("Steam OpenID check_authentication abgeschlossen: valid={} status={}", valid, response.statusCode());
            return valid;
        } catch (IOException ex) {
            LOG.warn("Steam OpenID Validierung konnte nicht ausgefuehrt werden", ex);
            return false;
        } catch (InterruptedException ex) {
            // Restores the interrupt flag that send cleared, so code further up the stack still
            // sees the interruption.
            Thread.currentThread().interrupt();
            LOG.warn("Steam OpenID Validierung wurde unterbrochen");
            return false;
        }
    }

    /**
     * Only the first value of each multi-valued parameter is kept. Null keys, empty arrays and
     * null first values are dropped, so those fields read as null later and normalize to "".
     */
    private Map<String, String> flatten(Map<String, String[]> parameters) {
        Map<String, String> result = new LinkedHashMap<>();
        if (parameters == null) {
            return result;
        }
        parameters.forEach((key, values) -> {
            if (key != null && values != null && values.length > 0 && values[0] != null) {
                result.put(key, values[0]);
            }
        });
        return result;
    }

    /**
     * A null value is encoded as an empty string, using UTF-8 form encoding.
     */
    private String encode(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    private String normalize(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Removes repeated slashes too: "a//" becomes "a", and a value made only of slashes becomes
     * "".
     */
    private String trimTrailingSlash(String value) {
        String normalized = normalize(value);
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /**
     * The builder adds "?" or "&" depending on whether returnTo already has a query.
     */
    private String callbackReturnTo(String returnPath) {
        String normalizedReturn = normalize(returnPath);
        if (normalizedReturn.isBlank()) {
            return returnTo;
        }
        return UriComponentsBuilder.fromUriString(returnTo)
                .queryParam("return", normalizedReturn)
                .build()
                .toUriString();
    }

    /**
     * Either an exact match or returnTo followed by a query separator is accepted. Example: with
     * returnTo ending in "/callback", "/callback?return=/x" passes but "/callbackX" fails. When
     * returnTo already contains "?", the next parameter must start with "&".
     */
    private boolean isExpectedReturnTo(String value) {
        String separator = returnTo.contains("?") ? "&" : "?";
        return value.equals(returnTo) || value.startsWith(returnTo + separator);
    }

    /**
     * Logs only the last six digits; input of six characters or fewer, or null, logs "unknown".
     */
    private String suffix(String steamId64) {
        return steamId64 == null || steamId64.length() <= 6 ? "unknown" : steamId64.substring(steamId64.length() - 6);
    }

    /**
     * valid tells the two cases apart: success carries the id with an empty errorCode, and failure
     * carries an empty id.
     */
    public record SteamValidationResult(boolean valid, String steamId64, String errorCode) {
        static SteamValidationResult success(String steamId64) {
            return new SteamValidationResult(true, steamId64, "");
        }

        static SteamValidationResult failure(String errorCode) {
            return new SteamValidationResult(false, "", errorCode);
        }
    }
}
