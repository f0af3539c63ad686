/*
 * Stores, for one server instance, a log path, a read position, the last recorded file size and
 * modification time, the time of the last import and a current session key, in
 * ace_log_import_cursor. Only logPath and currentSessionKey are trimmed, and the other setters
 * store values unchanged.
 */
package de.fenlatix.ace.persistence;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

@Entity
@Table(name = "ace_log_import_cursor")
public class LogImportCursor extends AbstractPersistence {

    /**
     * Unique, so there is at most one cursor row per server instance.
     */
    @Column(name = "server_instance_id", nullable = false, unique = true)
    private Long serverInstanceId;

    @Column(name = "log_path", length = 1000)
    private String logPath;

    /**
     * Primitive long, so a new cursor starts at 0 and the column never receives NULL from this
     * entity.
     */
    @Column(name = "last_read_position", nullable = false)
    private long lastReadPosition;

    /**
     * This and the wrapper-typed fields below stay NULL until a first value is recorded.
     */
    @Column(name = "last_file_size")
    private Long lastFileSize;

    @Column(name = "last_modified_at")
    private LocalDateTime lastModifiedAt;

    @Column(name = "last_import_at")
    private LocalDateTime lastImportAt;

    @Column(name = "current_session_key", length = 255)
    private String currentSessionKey;

    public Long getServerInstanceId() {
        return serverInstanceId;
    }

    public void setServerInstanceId(Long serverInstanceId) {
        this.serverInstanceId = serverInstanceId;
    }

    public String getLogPath() {
        return logPath;
    }

    public void setLogPath(String logPath) {
        this.logPath = trim(logPath);
    }

    public long getLastReadPosition() {
        return lastReadPosition;
    }

    public void setLastReadPosition(long lastReadPosition) {
        this.lastReadPosition = lastReadPosition;
    }

    public Long getLastFileSize() {
        return lastFileSize;
    }

    public void setLastFileSize(Long lastFileSize) {
        this.lastFileSize = lastFileSize;
    }

    public LocalDateTime getLastModifiedAt() {
        return lastModifiedAt;
    }

    public void setLastModifiedAt(LocalDateTime lastModifiedAt) {
        this.lastModifiedAt = lastModifiedAt;
    }

    public LocalDateTime getLastImportAt() {
        return lastImportAt;
    }

    public void setLastImportAt(LocalDateTime lastImportAt) {
        this.lastImportAt = lastImportAt;
    }

    public String getCurrentSessionKey() {
        return currentSessionKey;
    }

    public void setCurrentSessionKey(String currentSessionKey) {
        this.currentSessionKey = trim(currentSessionKey);
    }

    private String trim(String value) {
        return value == null ? null : value.trim();
    }
}
