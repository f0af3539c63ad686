/*
 * Checks whether a newer release than the running build exists by fetching a small JSON
 * description over HTTP and comparing the version strings part by part. The constructor fixes the
 * trimmed release address and the running version, then seeds a status that is marked enabled only
 * when an address is set. checkNow sends the request, reads the fields through text and compares
 * them with compareVersions, then replaces the shared status; each failure path goes through
 * failed, which also replaces it. currentStatus returns the last stored status without any network
 * access.
 */
package de.fenlatix.ace.services;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigInteger;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.info.BuildProperties;
import org.springframework.stereotype.Service;

/**
 * Vergleicht die laufende Version mit dem neuesten veroeffentlichten Release und bietet dessen Download-Link an.
 *
 * <p>Die Release-Beschreibung ({@code {"version","releaseDate","fileName","downloadUrl"}}) wird von
 * {@code acevo.app.update.release-url} gelesen; ohne Adresse ist die Pruefung aus. Es wird nichts installiert.</p>
 */
@Service
public class ApplicationUpdateService {

    private static final Logger LOG = LoggerFactory.getLogger(ApplicationUpdateService.class);

    /**
     * One client serves every check of this instance; the 5-second limit covers only connection
     * setup, and each request adds its own 10-second overall timeout.
     */
    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .build();
    private final ObjectMapper objectMapper;
    private final String releaseUrl;
    private final String currentVersion;
    /**
     * Volatile so that a check on another thread hands a complete new record to readers of
     * currentStatus; each update swaps the whole immutable record and never changes single fields.
     */
    private volatile UpdateStatus status;

    public ApplicationUpdateService(ObjectMapper objectMapper,
                                    ObjectProvider<BuildProperties> buildProperties,
                                    @Value("${acevo.app.update.release-url:}") String releaseUrl) {
        this.objectMapper = objectMapper;
        // A null or whitespace-only address becomes empty, which checkNow treats as switched off.
        this.releaseUrl = releaseUrl == null ? "" : releaseUrl.trim();
        BuildProperties build = buildProperties.getIfAvailable();
        // With no BuildProperties bean, or no version in it, the version is "dev". A release 1.0
        // against "dev" compares "1" with "dev" as text, which is negative, so no update is
        // reported.
        this.currentVersion = build == null || build.getVersion() == null ? "dev" : build.getVersion();
        // Initial status: enabled reflects whether an address exists, checked and failed are
        // false, and no release is known yet.
        this.status = new UpdateStatus(!this.releaseUrl.isBlank(), false, false, "", false, currentVersion, null);
    }

    public UpdateStatus currentStatus() {
        return status;
    }

    // Laeuft in einem eigenen Thread der Admin-Ansicht: darf nie eine Exception werfen.
    public UpdateStatus checkNow() {
        // Without an address nothing is fetched and the status returned is the one set in the
        // constructor.
        if (releaseUrl.isBlank()) {
            return status;
        }
        try {
            // URI.create throws IllegalArgumentException on an unparseable address; the generic
            // catch below turns that into a failed status.
            HttpRequest request = HttpRequest.newBuilder(URI.create(releaseUrl))
                    .GET()
                    .timeout(Duration.ofSeconds(10))
                    .build();
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            // Any code outside 2xx is a failure; a 404, for example, yields the error text "HTTP
            // 404".
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                return failed("HTTP " + response.statusCode());
            }
            // Invalid JSON throws here and ends in the generic catch; missing or non-scalar fields
            // read as empty strings, so a body without a version reaches the check below instead
            // of throwing.
            JsonNode json = objectMapper.readTree(response.body());
            Release release = new Release(text(json, "version"), text(json, "releaseDate"),
                    text(json, "fileName"), text(json, "downloadUrl"));
            if (release.version().isBlank()) {
                return failed("Release ohne Version");
            }
            // The release must be strictly greater; an equal version reports no update.
            boolean available = compareVersions(release.version(), currentVersion) > 0;
            LOG.info("Update-Pruefung: laufende Version {}, neuestes Release {}, Update verfuegbar={}",
                    currentVersion, release.version(), available);
            // Success clears the error and stores the release, so callers of currentStatus can
            // read its downloadUrl.
            status = new UpdateStatus(true, true, false, "", available, currentVersion, release);
            return status;
        } catch (InterruptedException ex) {
            // Catching InterruptedException clears the thread's interrupt flag, so it is set again
            // for the calling thread to notice.
            Thread.currentThread().interrupt();
            return failed("unterbrochen");
        } catch (Exception ex) {
            // Falls back to the exception's simple class name when the exception has no message,
            // so the error text is never null.
            return failed(ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage());
        }
    }

    /**
     * Keeps enabled and checked true, but drops any release found earlier and sets updateAvailable
     * to false.
     */
    private UpdateStatus failed(String error) {
        LOG.warn("Update-Pruefung fehlgeschlagen ({}): {}", releaseUrl, error);
        status = new UpdateStatus(true, true, true, error, false, currentVersion, null);
        return status;
    }

    private String text(JsonNode node, String field) {
        JsonNode value = node.path(field);
        // Only scalar JSON values count; path returns a missing node rather than null, so objects,
        // arrays and absent fields all give an empty string.
        return value.isValueNode() ? value.asText().trim() : "";
    }

    // Vergleicht Teil fuer Teil: Zahlen numerisch, sonst als Text ohne Gross-/Kleinschreibung.
    private static int compareVersions(String left, String right) {
        // Splits on dots and hyphens, so 99.1.0-beta becomes 99, 1, 0 and beta.
        String[] leftParts = left.split("[.-]");
        String[] rightParts = right.split("[.-]");
        for (int i = 0; i < Math.max(leftParts.length, rightParts.length); i++) {
            // The shorter version is padded with "0", so 1.2 equals 1.2.0.
            String a = i < leftParts.length ? leftParts[i] : "0";
            String b = i < rightParts.length ? rightParts[i] : "0";
            // Ein fehlender Teil gegen einen Text-Zusatz: die Version ohne Zusatz (1.2.0) ist neuer als 1.2.0-beta.
            if (i >= leftParts.length && !b.matches("\\d+")) {
                return 1;
            }
            // Mirror case: the right side lacks this part while the left has a text suffix, so the
            // left is the older one and -1 is returned.
            if (i >= rightParts.length && !a.matches("\\d+")) {
                return -1;
            }
            // BigInteger keeps long numeric parts from overflowing. A mix of digits and text, such
            // as 10 against rc1, compares as text, and there "10" sorts before "rc1".
            int result = a.matches("\\d+") && b.matches("\\d+")
                    ? new BigInteger(a).compareTo(new BigInteger(b))
                    : a.compareToIgnoreCase(b);
            if (result != 0) {
                return result;
            }
        }
        // Every part was equal after padding, so the versions count as the same.
        return 0;
    }

    /**
     * failed implies checked, and release is non-null only after a successful check.
     */
    public record UpdateStatus(boolean enabled,
                               boolean checked,
                               boolean failed,
                               String error,
                               boolean updateAvailable,
                               String currentVersion,
                               Release release) {
    }

    public record Release(String version, String releaseDate, String fileName, String downloadUrl) {
    }
}
