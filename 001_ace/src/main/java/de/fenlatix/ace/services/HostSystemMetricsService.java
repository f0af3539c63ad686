/*
 * Collects a fresh snapshot of host, JVM and disk figures on each call to current(). It reads the
 * platform management beans, system memory, the filesystem of the results directory's parent and
 * the process table, then packs them into an immutable HostSystemMetrics record. System memory
 * comes from /proc/meminfo when that file can be read and parsed, and otherwise from the
 * operating-system bean. The CPU, system-memory and process-count readings are wrapped so that a
 * failure becomes a negative value rather than an exception. The record's ratio helpers and
 * formattedLoadAverage turn those negatives into -1.0 or "n/a".
 */
package de.fenlatix.ace.services;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

import org.springframework.stereotype.Service;

@Service
public class HostSystemMetricsService {

    /**
     * Kernel memory file; when it is missing, as on non-Linux hosts, resolveMemorySnapshot falls
     * back to the management bean.
     */
    private static final Path PROC_MEMINFO = Path.of("/proc/meminfo");

    /**
     * Used only to locate the results directory, whose parent is the directory whose filesystem
     * the disk figures describe.
     */
    private final AceServerProcessService serverProcessService;

    public HostSystemMetricsService(AceServerProcessService serverProcessService) {
        this.serverProcessService = serverProcessService;
    }

    public HostSystemMetrics current() {
        OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();
        MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
        ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
        RuntimeMXBean runtimeBean = ManagementFactory.getRuntimeMXBean();

        Path dataDirectory = serverProcessService.getResultsDirectory().getParent();
        File dataDirectoryFile = dataDirectory.toFile();
        MemorySnapshot memorySnapshot = resolveMemorySnapshot(osBean);

        // The cast to the JDK-specific bean interface throws ClassCastException when the runtime's
        // bean does not implement it; runtimeBeanValue turns that, or any other runtime failure,
        // into -1.0.
        double cpuLoad = runtimeBeanValue(
                () -> ((com.sun.management.OperatingSystemMXBean) osBean).getCpuLoad(),
                -1.0
        );
        double processCpuLoad = runtimeBeanValue(
                () -> ((com.sun.management.OperatingSystemMXBean) osBean).getProcessCpuLoad(),
                -1.0
        );

        // Used and max come from two separate getHeapMemoryUsage calls, so they are read at
        // slightly different moments.
        long heapUsedBytes = memoryBean.getHeapMemoryUsage().getUsed();
        long heapMaxBytes = memoryBean.getHeapMemoryUsage().getMax();
        long diskTotalBytes = dataDirectoryFile.getTotalSpace();
        long diskFreeBytes = dataDirectoryFile.getUsableSpace();
        // Used space is total minus space usable by this JVM, so space not available to it counts
        // as used; a total of 0 marks the figure unknown as -1. Example: 500 GB total and 120 GB
        // usable gives 380 GB used.
        long diskUsedBytes = diskTotalBytes > 0 ? diskTotalBytes - diskFreeBytes : -1L;

        return new HostSystemMetrics(
                osBean.getName() + " " + osBean.getVersion() + " (" + osBean.getArch() + ")",
                osBean.getAvailableProcessors(),
                cpuLoad,
                processCpuLoad,
                osBean.getSystemLoadAverage(),
                memorySnapshot.usedMemoryBytes(),
                memorySnapshot.totalMemoryBytes(),
                heapUsedBytes,
                heapMaxBytes,
                diskUsedBytes,
                diskTotalBytes,
                dataDirectory,
                threadBean.getThreadCount(),
                safeProcessCount(),
                Duration.ofMillis(runtimeBean.getUptime())
        );
    }

    /**
     * Prefers the /proc reading, which treats reclaimable memory as available; the fallback uses
     * total minus free memory from the bean, and if either side is negative, used becomes -1 while
     * total keeps whatever the bean returned.
     */
    private static MemorySnapshot resolveMemorySnapshot(OperatingSystemMXBean osBean) {
        MemorySnapshot procSnapshot = readProcMeminfo();
        if (procSnapshot != null) {
            return procSnapshot;
        }

        long totalMemoryBytes = runtimeBeanValue(
                () -> ((com.sun.management.OperatingSystemMXBean) osBean).getTotalMemorySize(),
                -1L
        );
        long freeMemoryBytes = runtimeBeanValue(
                () -> ((com.sun.management.OperatingSystemMXBean) osBean).getFreeMemorySize(),
                -1L
        );
        long usedMemoryBytes = totalMemoryBytes >= 0 && freeMemoryBytes >= 0
                ? totalMemoryBytes - freeMemoryBytes
                : -1L;

        return new MemorySnapshot(usedMemoryBytes, totalMemoryBytes);
    }

    /**
     * Every failure returns null instead of throwing, so the caller can fall back: a missing file,
     * a read error, a missing or non-positive MemTotal, or a missing MemAvailable. Used memory is
     * clamped at 0 in case available exceeds total.
     */
    private static MemorySnapshot readProcMeminfo() {
        if (!Files.isRegularFile(PROC_MEMINFO)) {
            return null;
        }

        try {
            List<String> lines = Files.readAllLines(PROC_MEMINFO);
            long totalBytes = parseMeminfoValue(lines, "MemTotal:");
            long availableBytes = parseMeminfoValue(lines, "MemAvailable:");
            if (totalBytes <= 0 || availableBytes < 0) {
                return null;
            }
            return new MemorySnapshot(Math.max(0L, totalBytes - availableBytes), totalBytes);
        } catch (IOException | RuntimeException ex) {
            return null;
        }
    }

    /**
     * Takes the first line that starts with the key, colon included, and reads its second
     * whitespace-separated token as kibibytes. Example: "MemTotal:  16384 kB" splits into
     * MemTotal:, 16384 and kB, giving 16384 * 1024 = 16777216 bytes. A missing key, a missing
     * number or a non-numeric token gives -1.
     */
    private static long parseMeminfoValue(List<String> lines, String key) {
        for (String line : lines) {
            if (!line.startsWith(key)) {
                continue;
            }

            String[] parts = line.trim().split("\\s+");
            if (parts.length < 2) {
                return -1L;
            }

            try {
                return Long.parseLong(parts[1]) * 1024L;
            } catch (NumberFormatException ex) {
                return -1L;
            }
        }
        return -1L;
    }

    /**
     * Counts every process visible to the JVM through ProcessHandle; any runtime failure becomes
     * -1.
     */
    private long safeProcessCount() {
        try {
            return ProcessHandle.allProcesses().count();
        } catch (RuntimeException ex) {
            return -1L;
        }
    }

    /**
     * Only unchecked exceptions are caught, since the supplier methods declare no checked ones;
     * this long overload serves the memory sizes and the double overload below serves the CPU
     * loads.
     */
    private static long runtimeBeanValue(LongSupplierWithException supplier, long fallback) {
        try {
            return supplier.getAsLong();
        } catch (RuntimeException ex) {
            return fallback;
        }
    }

    private static double runtimeBeanValue(DoubleSupplierWithException supplier, double fallback) {
        try {
            return supplier.getAsDouble();
        } catch (RuntimeException ex) {
            return fallback;
        }
    }

    /**
     * Immutable result of current(). Negative numbers mean the figure could not be read, and
     * diskPath is the directory whose filesystem the disk figures describe.
     */
    public record HostSystemMetrics(
            String operatingSystem,
            int availableProcessors,
            double systemCpuLoad,
            double processCpuLoad,
            double systemLoadAverage,
            long usedMemoryBytes,
            long totalMemoryBytes,
            long heapUsedBytes,
            long heapMaxBytes,
            long diskUsedBytes,
            long diskTotalBytes,
            Path diskPath,
            int jvmThreadCount,
            long processCount,
            Duration uptime
    ) {
        public double memoryUsageRatio() {
            return ratio(usedMemoryBytes, totalMemoryBytes);
        }

        public double heapUsageRatio() {
            return ratio(heapUsedBytes, heapMaxBytes);
        }

        public double diskUsageRatio() {
            return ratio(diskUsedBytes, diskTotalBytes);
        }

        /**
         * Seconds are dropped, and days appear only when nonzero. Example: 26 h 5 min gives "1 d
         * 02 h 05 min", while 90 minutes gives "01 h 30 min".
         */
        public String formattedUptime() {
            long days = uptime.toDays();
            long hours = uptime.toHoursPart();
            long minutes = uptime.toMinutesPart();

            if (days > 0) {
                return "%d d %02d h %02d min".formatted(days, hours, minutes);
            }
            return "%02d h %02d min".formatted(hours, minutes);
        }

        /**
         * Locale.ROOT keeps a dot as the decimal separator whatever the default locale is; for
         * example, 1.5 becomes "1.50".
         */
        public String formattedLoadAverage() {
            if (systemLoadAverage < 0) {
                return "n/a";
            }
            return String.format(Locale.ROOT, "%.2f", systemLoadAverage);
        }

        /**
         * An unknown used value or a non-positive total gives -1.0, which also avoids dividing by
         * zero; otherwise the quotient is clamped into 0..1. For example, 3 of 4 gives 0.75 and 5
         * of 4 gives 1.0.
         */
        private static double ratio(long used, long total) {
            if (used < 0 || total <= 0) {
                return -1.0;
            }
            return Math.max(0.0, Math.min(1.0, (double) used / total));
        }
    }

    @FunctionalInterface
    private interface LongSupplierWithException {
        long getAsLong();
    }

    @FunctionalInterface
    private interface DoubleSupplierWithException {
        double getAsDouble();
    }

    /**
     * Lets both memory sources return through one type; -1 in either field marks an unknown value.
     */
    private record MemorySnapshot(
            long usedMemoryBytes,
            long totalMemoryBytes
    ) {
    }
}
