/*
 * Records one analysed source file as a row: where it lives, its type, size, modification time and
 * content hash, when it was parsed, and how many drivers, sessions and events parsing found. The
 * row is filled only through setters; the string setters trim their input and pass null through
 * unchanged.
 */
package de.fenlatix.ace.persistence;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

@Entity
@Table(name = "ace_analysis_source_file")
public class AnalysisSourceFile extends AbstractPersistence {

    @Column(name = "source_path", nullable = false, length = 1000)
    private String sourcePath;

    @Column(name = "source_type", nullable = false, length = 20)
    private String sourceType;

    /**
     * A plain id column, not a relation, so no join or foreign key to a server instance is mapped
     * from here.
     */
    @Column(name = "server_instance_id")
    private Long serverInstanceId;

    @Column(name = "size_bytes", nullable = false)
    private long sizeBytes;

    @Column(name = "last_modified_at")
    private LocalDateTime lastModifiedAt;

    /**
     * Declared 64 characters long and non-null; the setter trims it, so surrounding whitespace
     * never counts towards that length.
     */
    @Column(name = "content_hash", nullable = false, length = 64)
    private String contentHash;

    @Column(name = "parsed_at")
    private LocalDateTime parsedAt;

    /**
     * The three counts are primitive ints, so a new row stores 0 for any count that was never set,
     * never null.
     */
    @Column(name = "driver_count", nullable = false)
    private int driverCount;

    @Column(name = "session_count", nullable = false)
    private int sessionCount;

    @Column(name = "event_count", nullable = false)
    private int eventCount;

    public void setSourcePath(String sourcePath) {
        this.sourcePath = trim(sourcePath);
    }

    public void setSourceType(String sourceType) {
        this.sourceType = trim(sourceType);
    }

    public void setServerInstanceId(Long serverInstanceId) {
        this.serverInstanceId = serverInstanceId;
    }

    public void setSizeBytes(long sizeBytes) {
        this.sizeBytes = sizeBytes;
    }

    public void setLastModifiedAt(LocalDateTime lastModifiedAt) {
        this.lastModifiedAt = lastModifiedAt;
    }

    public void setContentHash(String contentHash) {
        this.contentHash = trim(contentHash);
    }

    public void setParsedAt(LocalDateTime parsedAt) {
        this.parsedAt = parsedAt;
    }

    public void setDriverCount(int driverCount) {
        this.driverCount = driverCount;
    }

    public void setSessionCount(int sessionCount) {
        this.sessionCount = sessionCount;
    }

    public void setEventCount(int eventCount) {
        this.eventCount = eventCount;
    }

    private String trim(String value) {
        return value == null ? null : value.trim();
    }

}
