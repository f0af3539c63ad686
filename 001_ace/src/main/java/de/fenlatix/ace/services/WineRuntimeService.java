/*
 * Probes the host for facts relevant to running Wine and computes or checks CPU-affinity lists for
 * server instances. current() starts external processes (uname, the wine binary and bash probes)
 * on every call and fills fixed values on Windows. recommendedCpuAffinity calls current() only for
 * its processor count, then gives an instance a contiguous slice of CPUs by its position among the
 * enabled instances. normalizeCpuAffinity checks user input against a given processor count and
 * rewrites it in a compact form.
 */
package de.fenlatix.ace.services;

import com.sun.management.OperatingSystemMXBean;

import de.fenlatix.ace.persistence.AceServerInstance;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class WineRuntimeService {

    private static final Logger LOG = LoggerFactory.getLogger(WineRuntimeService.class);
    /**
     * The hard open-file limit must be at least this value for esync to be reported as available.
     */
    private static final int ESYNC_FILE_LIMIT = 524288;

    private final String wineBinary;

    public WineRuntimeService(@Value("${acevo.wine.binary:${WINE_BINARY:wine}}") String wineBinary) {
        // A null or blank setting falls back to "wine"; other values are trimmed.
        this.wineBinary = wineBinary == null || wineBinary.isBlank() ? "wine" : wineBinary.trim();
    }

    public WineRuntimeInfo current() {
        boolean windows = isWindows();
        String kernelVersion = windows
                ? System.getProperty("os.version", "")
                : firstLine(runCommand(List.of("uname", "-r"), 5), System.getProperty("os.version", ""));
        String wineVersion = windows
                ? "native"
                : firstLine(runCommand(List.of(wineBinary, "--version"), 5), "unbekannt");
        int availableProcessors = Runtime.getRuntime().availableProcessors();
        long totalMemoryBytes = totalMemoryBytes();
        // Runs through a login shell because ulimit is a shell builtin. Output such as "unlimited"
        // does not parse, so the limit becomes -1 and esync is reported unavailable.
        int hardNoFileLimit = windows ? -1 : parseInt(firstLine(runCommand(List.of("bash", "-lc", "ulimit -Hn"), 5), ""));
        boolean esyncAvailable = !windows && hardNoFileLimit >= ESYNC_FILE_LIMIT;
        // grep -q exits 0 only when the symbol appears in the kernel symbol table.
        boolean fsyncAvailable = !windows && commandSucceeds(List.of("bash", "-lc", "grep -q futex_waitv /proc/kallsyms"));
        // ntsync is taken as present when its kernel module directory exists.
        boolean ntsyncAvailable = !windows && Files.exists(Path.of("/sys/module/ntsync"));
        boolean xvfbRunAvailable = !windows && hasCommand("xvfb-run");
        boolean tasksetAvailable = !windows && hasCommand("taskset");
        return new WineRuntimeInfo(
                wineVersion,
                kernelVersion,
                availableProcessors,
                totalMemoryBytes,
                esyncAvailable,
                fsyncAvailable,
                ntsyncAvailable,
                xvfbRunAvailable,
                tasksetAvailable,
                hardNoFileLimit
        );
    }

    /**
     * Instances are ordered by sortOrder, then by name ignoring case, and serverId is matched
     * against each id's int value. An unmatched id falls back to serverId - 1, with a floor of 0.
     * With 8 CPUs and 3 instances, positions 0, 1 and 2 get "0-1", "2-4" and "5-7". With more
     * instances than CPUs, each gets a single CPU by wrap-around: position 5 of 6 on 4 CPUs gets
     * "1".
     */
    public String recommendedCpuAffinity(int serverId, List<AceServerInstance> enabledInstances) {
        WineRuntimeInfo runtimeInfo = current();
        int processors = Math.max(1, runtimeInfo.availableProcessors());
        // current() has already run all its probes before this early return.
        if (enabledInstances == null || enabledInstances.isEmpty()) {
            return "0";
        }
        List<AceServerInstance> orderedInstances = enabledInstances.stream()
                .sorted(Comparator.comparingInt(AceServerInstance::getSortOrder)
                        .thenComparing(instance -> value(instance.getName()), String.CASE_INSENSITIVE_ORDER))
                .toList();
        int index = -1;
        for (int position = 0; position < orderedInstances.size(); position++) {
            Long instanceId = orderedInstances.get(position).getId();
            if (instanceId != null && instanceId.intValue() == serverId) {
                index = position;
                break;
            }
        }
        if (index < 0) {
            index = Math.max(0, serverId - 1);
        }
        int serverCount = Math.max(1, orderedInstances.size());
        if (serverCount >= processors) {
            return String.valueOf(index % processors);
        }
        int start = (int) Math.floor((double) (index * processors) / serverCount);
        int end = (int) Math.floor((double) ((index + 1) * processors) / serverCount) - 1;
        // Clamping keeps a fallback position beyond the list inside the CPU range, and end is
        // never below start.
        start = Math.max(0, Math.min(start, processors - 1));
        end = Math.max(start, Math.min(end, processors - 1));
        return start == end ? String.valueOf(start) : start + "-" + end;
    }

    /**
     * Spaces are removed and empty segments skipped, so " 0, 2-3,,5 " becomes "0,2-3,5". Segment
     * order and duplicates are kept as given. Input that is blank, or made only of commas, yields
     * "".
     */
    public String normalizeCpuAffinity(String rawAffinity, int availableProcessors) {
        String normalized = value(rawAffinity).replace(" ", "");
        if (normalized.isBlank()) {
            return "";
        }
        if (!normalized.matches("[0-9,-]+")) {
            throw new IllegalArgumentException("CPU-Affinity darf nur Zahlen, Kommas und Bindestriche enthalten.");
        }
        List<String> normalizedSegments = new ArrayList<>();
        int processorLimit = Math.max(1, availableProcessors);
        for (String segment : normalized.split(",")) {
            if (segment.isBlank()) {
                continue;
            }
            if (segment.contains("-")) {
                // The -1 limit keeps trailing empty parts, so "2-" splits into two parts and then
                // fails to parse, and "1-2-3" is rejected for having three parts.
                String[] parts = segment.split("-", -1);
                if (parts.length != 2) {
                    throw new IllegalArgumentException("CPU-Affinity Bereich ist ungueltig: " + segment);
                }
                int start = parsePositive(parts[0], segment);
                int end = parsePositive(parts[1], segment);
                if (end < start) {
                    throw new IllegalArgumentException("CPU-Affinity Bereich ist rueckwaerts: " + segment);
                }
                // Only end is checked against the limit; start is already known to be no larger
                // than end.
                if (end >= processorLimit) {
                    throw new IllegalArgumentException("CPU-Affinity " + segment + " ueberschreitet CPU " + (processorLimit - 1) + ".");
                }
                normalizedSegments.add(start + "-" + end);
            } else {
                int cpu = parsePositive(segment, segment);
                if (cpu >= processorLimit) {
                    throw new IllegalArgumentException("CPU-Affinity CPU " + cpu + " existiert nicht.");
                }
                normalizedSegments.add(String.valueOf(cpu));
            }
        }
        if (normalizedSegments.isEmpty()) {
            return "";
        }
        return String.join(",", normalizedSegments);
    }

    /**
     * Uses the com.sun extension of the management bean; any runtime failure, such as the cast
     * failing, reports -1.
     */
    private long totalMemoryBytes() {
        try {
            OperatingSystemMXBean os = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
            return os.getTotalMemorySize();
        } catch (RuntimeException ex) {
            return -1L;
        }
    }

    private boolean hasCommand(String command) {
        return commandSucceeds(List.of("bash", "-lc", "command -v " + command + " >/dev/null 2>&1"));
    }

    /**
     * Waits for the process to exit with no timeout and never reads its output. Only exit code 0
     * counts as success; a start failure gives false, and an interrupt restores the flag and gives
     * false.
     */
    private boolean commandSucceeds(List<String> command) {
        try {
            Process process = new ProcessBuilder(command).start();
            return process.waitFor() == 0;
        } catch (IOException ex) {
            LOG.debug("Command failed: {}", command, ex);
            return false;
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * stderr is merged into stdout, so error text can become the first line. A process still
     * running after the timeout is killed and yields an empty list, as do start failures and
     * interrupts.
     */
    private List<String> runCommand(List<String> command, int timeoutSeconds) {
        try {
            Process process = new ProcessBuilder(command)
                    .redirectErrorStream(true)
                    .start();
            boolean finished = process.waitFor(timeoutSeconds, TimeUnit.SECONDS);
            if (!finished) {
                process.destroyForcibly();
                return List.of();
            }
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            return output.lines().toList();
        } catch (IOException ex) {
            LOG.debug("Command failed: {}", command, ex);
            return List.of();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return List.of();
        }
    }

    /**
     * Returns the first non-blank line, trimmed, or the fallback when no such line exists.
     */
    private String firstLine(List<String> lines, String fallback) {
        return lines.stream()
                .map(String::trim)
                .filter(line -> !line.isBlank())
                .findFirst()
                .orElse(fallback);
    }

    /**
     * Non-numeric or empty input gives -1, the marker current() uses for an unknown limit.
     */
    private int parseInt(String rawValue) {
        try {
            return Integer.parseInt(value(rawValue));
        } catch (NumberFormatException ex) {
            return -1;
        }
    }

    /**
     * Accepts zero and above; non-numeric text, or a number too large for an int such as
     * "99999999999", becomes an IllegalArgumentException naming the segment.
     */
    private int parsePositive(String rawValue, String segment) {
        try {
            int value = Integer.parseInt(rawValue);
            if (value < 0) {
                throw new IllegalArgumentException("CPU-Affinity Bereich ist ungueltig: " + segment);
            }
            return value;
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("CPU-Affinity Bereich ist ungueltig: " + segment);
        }
    }

    private String value(String value) {
        return value == null ? "" : value.trim();
    }

    private boolean isWindows() {
        // Any os.name containing "win", ignoring case, counts as Windows.
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }

    /**
     * totalMemoryBytes and hardNoFileLimit are -1 when unknown, and hardNoFileLimit is also -1 on
     * Windows.
     */
    public record WineRuntimeInfo(
            String wineVersion,
            String kernelVersion,
            int availableProcessors,
            long totalMemoryBytes,
            boolean esyncAvailable,
            boolean fsyncAvailable,
            boolean ntsyncAvailable,
            boolean xvfbRunAvailable,
            boolean tasksetAvailable,
            int hardNoFileLimit
    ) {
    }
}
