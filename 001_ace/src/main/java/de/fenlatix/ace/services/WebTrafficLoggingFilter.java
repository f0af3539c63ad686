/*
 * Times every HTTP request except OPTIONS that passes through the servlet filter chain, and
 * tallies counts per method-and-route key, per response status and per client address in shared
 * concurrent maps. After each request, doFilterInternal records the duration, may log one
 * slow-request warning, then checks whether the summary window has run out. The single thread that
 * wins the compare-and-set on windowStartedNanos snapshots all three maps, clears them and logs
 * one summary line with totals and the top routes and clients. Map growth is bounded by the size
 * constants.
 */
package de.fenlatix.ace.services;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

@Component
public class WebTrafficLoggingFilter extends OncePerRequestFilter {

    private static final Logger LOG = LoggerFactory.getLogger(WebTrafficLoggingFilter.class);
    /**
     * Once this many route keys exist, a request for an unseen route is counted under "<METHOD>
     * other" instead of getting its own key.
     */
    private static final int MAX_BUCKETS = 256;
    /**
     * At or above this size, no client is counted at all, including ones already in the map, until
     * the next summary clears it.
     */
    private static final int MAX_CLIENT_BUCKETS = 128;
    /**
     * Number of routes and clients shown in each summary line.
     */
    private static final int TOP_LIMIT = 8;

    private final boolean enabled;
    private final boolean logSlowRequests;
    private final boolean anonymizeClientIp;
    private final long summaryIntervalNanos;
    private final long slowRequestNanos;
    /**
     * Start of the current summary window, moved forward by the compare-and-set in
     * maybeLogSummary.
     */
    private final AtomicLong windowStartedNanos = new AtomicLong(System.nanoTime());
    /**
     * Requests currently inside the chain, shown in slow warnings and summaries.
     */
    private final AtomicInteger activeRequests = new AtomicInteger();
    private final ConcurrentHashMap<String, RequestBucket> buckets = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, AtomicLong> clients = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Integer, AtomicLong> statuses = new ConcurrentHashMap<>();

    public WebTrafficLoggingFilter(
            @Value("${acevo.web-traffic.logging.enabled:true}") boolean enabled,
            @Value("${acevo.web-traffic.logging.summary-interval-seconds:60}") long summaryIntervalSeconds,
            @Value("${acevo.web-traffic.logging.slow-request-threshold-ms:1500}") long slowRequestThresholdMs,
            @Value("${acevo.web-traffic.logging.log-slow-requests:true}") boolean logSlowRequests,
            @Value("${acevo.web-traffic.logging.anonymize-client-ip:true}") boolean anonymizeClientIp
    ) {
        this.enabled = enabled;
        // Both settings have floors: a configured interval of 5 seconds becomes 10, a threshold of
        // 50 ms becomes 100.
        this.summaryIntervalNanos = TimeUnit.SECONDS.toNanos(Math.max(10, summaryIntervalSeconds));
        this.slowRequestNanos = TimeUnit.MILLISECONDS.toNanos(Math.max(100, slowRequestThresholdMs));
        this.logSlowRequests = logSlowRequests;
        this.anonymizeClientIp = anonymizeClientIp;
    }

    @Override
    protected boolean shouldNotFilter(HttpServletRequest request) {
        // When disabled, nothing is timed or counted, and CORS preflight OPTIONS requests never
        // enter the statistics.
        return !enabled || "OPTIONS".equalsIgnoreCase(request.getMethod());
    }

    @Override
    protected void doFilterInternal(
            HttpServletRequest request,
            HttpServletResponse response,
            FilterChain filterChain
    ) throws ServletException, IOException {
        long started = System.nanoTime();
        activeRequests.incrementAndGet();
        // The finally block records the request even when the chain throws; the status is then
        // whatever the response holds at that point.
        try {
            filterChain.doFilter(request, response);
        } finally {
            long duration = System.nanoTime() - started;
            // Decremented before logging, so the active count in the slow warning excludes this
            // request.
            activeRequests.decrementAndGet();
            record(request, response.getStatus(), duration);
            maybeLogSlowRequest(request, response.getStatus(), duration);
            maybeLogSummary();
        }
    }

    private void record(HttpServletRequest request, int status, long durationNanos) {
        bucketFor(request).record(durationNanos);
        statuses.computeIfAbsent(status, ignored -> new AtomicLong()).incrementAndGet();
        // The size check comes first, so a full map stops counting every client, not just new
        // ones.
        if (clients.size() < MAX_CLIENT_BUCKETS) {
            clients.computeIfAbsent(clientAddress(request), ignored -> new AtomicLong()).incrementAndGet();
        }
    }

    /**
     * Keys that already exist keep their own bucket even after the cap is reached; only new keys
     * fall back to "<METHOD> other".
     */
    private RequestBucket bucketFor(HttpServletRequest request) {
        String key = request.getMethod() + " " + routeBucket(request.getRequestURI());
        RequestBucket bucket = buckets.get(key);
        if (bucket != null) {
            return bucket;
        }
        if (buckets.size() >= MAX_BUCKETS) {
            key = request.getMethod() + " other";
        }
        return buckets.computeIfAbsent(key, ignored -> new RequestBucket());
    }

    private void maybeLogSlowRequest(HttpServletRequest request, int status, long durationNanos) {
        // The threshold is inclusive: a request lasting exactly the threshold is logged.
        if (!logSlowRequests || durationNanos < slowRequestNanos) {
            return;
        }
        LOG.warn(
                "WEB_TRAFFIC slow method={} path={} status={} durationMs={} client={} active={}",
                request.getMethod(),
                routeBucket(request.getRequestURI()),
                status,
                millis(durationNanos),
                clientAddress(request),
                activeRequests.get()
        );
    }

    /**
     * Many threads may see the window expire, but only the one whose compare-and-set succeeds goes
     * on to log; the others return at once.
     */
    private void maybeLogSummary() {
        long now = System.nanoTime();
        long started = windowStartedNanos.get();
        if (now - started < summaryIntervalNanos || !windowStartedNanos.compareAndSet(started, now)) {
            return;
        }

        Map<String, RequestBucketSnapshot> bucketSnapshot = snapshotBuckets();
        Map<Integer, Long> statusSnapshot = snapshotStatuses();
        Map<String, Long> clientSnapshot = snapshotClients();
        // Clearing starts a fresh window, so each summary reports only the traffic since the
        // previous one.
        buckets.clear();
        statuses.clear();
        clients.clear();

        long total = bucketSnapshot.values().stream().mapToLong(RequestBucketSnapshot::count).sum();
        // An idle window logs nothing, yet the window start has already been reset above.
        if (total == 0L) {
            return;
        }
        // Elapsed seconds are rounded down with a floor of 1, and the rate is scaled to a minute:
        // 45 requests over 30 seconds gives rpm 90.
        long elapsedSeconds = Math.max(1L, Duration.ofNanos(now - started).toSeconds());
        long slowCount = bucketSnapshot.values().stream().mapToLong(RequestBucketSnapshot::slowCount).sum();
        LOG.info(
                "WEB_TRAFFIC summary windowSeconds={} requests={} rpm={} active={} slow={} statuses={} topRoutes={} topClients={}",
                elapsedSeconds,
                total,
                total * 60 / elapsedSeconds,
                activeRequests.get(),
                slowCount,
                statusText(statusSnapshot),
                topRoutes(bucketSnapshot),
                topClients(clientSnapshot)
        );
    }

    /**
     * Copies current counter values into an insertion-ordered map and drops buckets with a zero
     * count.
     */
    private Map<String, RequestBucketSnapshot> snapshotBuckets() {
        Map<String, RequestBucketSnapshot> snapshot = new LinkedHashMap<>();
        buckets.forEach((key, bucket) -> {
            RequestBucketSnapshot item = bucket.snapshot();
            if (item.count() > 0L) {
                snapshot.put(key, item);
            }
        });
        return snapshot;
    }

    private Map<Integer, Long> snapshotStatuses() {
        Map<Integer, Long> snapshot = new LinkedHashMap<>();
        statuses.forEach((status, count) -> {
            long value = count.get();
            if (value > 0L) {
                snapshot.put(status, value);
            }
        });
        return snapshot;
    }

    private Map<String, Long> snapshotClients() {
        Map<String, Long> snapshot = new LinkedHashMap<>();
        clients.forEach((client, count) -> {
            long value = count.get();
            if (value > 0L) {
                snapshot.put(client, value);
            }
        });
        return snapshot;
    }

    /**
     * Sorts by request count, highest first, and formats each entry like "GET
     * /api/orders/{id}{count=12,avgMs=40,maxMs=310,slow=0}".
     */
    private String topRoutes(Map<String, RequestBucketSnapshot> snapshot) {
        return snapshot.entrySet().stream()
                .sorted(Comparator.comparingLong((Map.Entry<String, RequestBucketSnapshot> entry) ->
                        entry.getValue().count()).reversed())
                .limit(TOP_LIMIT)
                .map(entry -> entry.getKey()
                        + "{count=" + entry.getValue().count()
                        + ",avgMs=" + entry.getValue().avgMillis()
                        + ",maxMs=" + entry.getValue().maxMillis()
                        + ",slow=" + entry.getValue().slowCount() + "}")
                .toList()
                .toString();
    }

    /**
     * Sorts clients by request count, highest first, as "address=count" entries.
     */
    private String topClients(Map<String, Long> snapshot) {
        return snapshot.entrySet().stream()
                .sorted(Map.Entry.<String, Long>comparingByValue().reversed())
                .limit(TOP_LIMIT)
                .map(entry -> entry.getKey() + "=" + entry.getValue())
                .toList()
                .toString();
    }

    /**
     * Lists statuses in ascending numeric order, such as [200=40, 404=3].
     */
    private String statusText(Map<Integer, Long> snapshot) {
        ArrayList<Integer> keys = new ArrayList<>(snapshot.keySet());
        keys.sort(Integer::compareTo);
        return keys.stream()
                .map(status -> status + "=" + snapshot.get(status))
                .toList()
                .toString();
    }

    /**
     * A null or blank URI counts as "/". Static asset prefixes collapse to one wildcard key each,
     * and purely numeric path segments become {id}, so "/api/orders/42/items" maps to
     * "/api/orders/{id}/items" while "/v2" stays as it is.
     */
    private String routeBucket(String uri) {
        String path = uri == null || uri.isBlank() ? "/" : uri;
        if (path.startsWith("/VAADIN/")) {
            return "/VAADIN/**";
        }
        if (path.startsWith("/icons/")) {
            return "/icons/**";
        }
        if (path.startsWith("/images/")) {
            return "/images/**";
        }
        if (path.startsWith("/line-awesome/")) {
            return "/line-awesome/**";
        }
        if (path.startsWith("/frontend/")) {
            return "/frontend/**";
        }
        if (path.startsWith("/api/")) {
            return path.replaceAll("/\\d+(?=/|$)", "/{id}");
        }
        // Any non-API path containing UIDL anywhere shares one key.
        if (path.contains("UIDL")) {
            return "/UIDL";
        }
        return path.replaceAll("/\\d+(?=/|$)", "/{id}");
    }

    private String clientAddress(HttpServletRequest request) {
        // Uses the first entry of X-Forwarded-For when that header is present; otherwise the
        // socket peer address.
        String forwardedFor = request.getHeader("X-Forwarded-For");
        String client = forwardedFor == null || forwardedFor.isBlank()
                ? request.getRemoteAddr()
                : forwardedFor.split(",", 2)[0].trim();
        if (client == null || client.isBlank()) {
            return "unknown";
        }
        return anonymizeClientIp ? anonymize(client) : client;
    }

    private String anonymize(String client) {
        if (client.indexOf('.') >= 0) {
            int lastDot = client.lastIndexOf('.');
            return lastDot > 0 ? client.substring(0, lastDot) + ".0/24" : client;
        }
        int firstColon = client.indexOf(':');
        int secondColon = firstColon < 0 ? -1 : client.indexOf(':', firstColon + 1);
        int thirdColon = secondColon < 0 ? -1 : client.indexOf(':', secondColon + 1);
        return thirdColon > 0 ? client.substring(0, thirdColon) + "::/48" : client;
    }

    private long millis(long nanos) {
        return TimeUnit.NANOSECONDS.toMillis(nanos);
    }

    /**
     * Non-static so that record can read the filter's slowRequestNanos; each counter is atomic on
     * its own, with no lock across the four.
     */
    private final class RequestBucket {
        private final AtomicLong count = new AtomicLong();
        private final AtomicLong totalNanos = new AtomicLong();
        private final AtomicLong maxNanos = new AtomicLong();
        private final AtomicLong slowCount = new AtomicLong();

        private void record(long durationNanos) {
            count.incrementAndGet();
            totalNanos.addAndGet(durationNanos);
            // Keeps the largest duration seen, using an atomic accumulate instead of a
            // read-then-write.
            maxNanos.accumulateAndGet(durationNanos, Math::max);
            // Uses the same inclusive threshold as maybeLogSlowRequest, so slow counts match the
            // warnings when slow logging is on.
            if (durationNanos >= slowRequestNanos) {
                slowCount.incrementAndGet();
            }
        }

        /**
         * The average is taken in nanoseconds and then truncated to milliseconds: 3 requests
         * totalling 900 ms give 300. A zero count gives 0 and avoids dividing by zero.
         */
        private RequestBucketSnapshot snapshot() {
            long currentCount = count.get();
            long total = totalNanos.get();
            return new RequestBucketSnapshot(
                    currentCount,
                    currentCount == 0L ? 0L : millis(total / currentCount),
                    millis(maxNanos.get()),
                    slowCount.get()
            );
        }
    }

    private record RequestBucketSnapshot(long count, long avgMillis, long maxMillis, long slowCount) {
    }
}
