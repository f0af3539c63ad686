/*
 * Maps one imported race session to a row of ace_race_session, keyed uniquely by its result file
 * name and, when present, by a session key. Fields are plain columns with no links to other
 * entities. Every String setter goes through the private trim helper, so stored text never has
 * leading or trailing whitespace, while null passes through unchanged. Wrapper-typed fields may
 * stay null. The primitive completed and the NOT NULL importedAt and resultFileName must hold
 * values before the entity is flushed.
 */
package de.fenlatix.ace.persistence;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

/**
 * Each index is composite, and the database can use it only for filters on its leading columns.
 * For example, a lookup by status with ordering on session_started_at can use
 * idx_race_session_status_started. A filter on session_started_at alone can use only
 * idx_race_session_started_imported.
 */
@Entity
@Table(name = "ace_race_session", indexes = {
    @Index(name = "idx_race_session_started_imported", columnList = "session_started_at, imported_at"),
    @Index(name = "idx_race_session_server_status_started", columnList = "server_instance_id, status, session_started_at"),
    @Index(name = "idx_race_session_status_started", columnList = "status, session_started_at"),
    @Index(name = "idx_race_session_status_last_event", columnList = "status, last_event_at")
})
public class RaceSession extends AbstractPersistence {

    // Required and unique. Because the setter trims, " a.json" and "a.json" are stored as the same
    // value, so a second row with that name is rejected by the unique constraint on flush.
    @Column(name = "result_file_name", nullable = false, unique = true, length = 255)
    private String resultFileName;

    @Column(name = "server_name", length = 500)
    private String serverName;

    @Column(name = "server_instance_id")
    private Long serverInstanceId;

    @Column(name = "server_setup_id")
    private Long serverSetupId;

    @Column(name = "season_guid", length = 255)
    private String seasonGuid;

    // Unique, but unlike resultFileName it is nullable. Uniqueness is checked on the trimmed value
    // the setter stores.
    @Column(name = "session_key", length = 255, unique = true)
    private String sessionKey;

    @Column(name = "session_name", length = 255)
    private String sessionName;

    @Column(name = "session_type", length = 100)
    private String sessionType;

    @Column(name = "track_name", length = 255)
    private String trackName;

    @Column(name = "track_layout_name", length = 255)
    private String trackLayoutName;

    // Being a primitive, it is false on a new instance and can never be written as null.
    @Column(name = "completed", nullable = false)
    private boolean completed;

    // A free-form string of at most 40 characters. Nothing in this entity limits which values are
    // accepted.
    @Column(name = "status", length = 40)
    private String status;

    @Column(name = "data_source", length = 40)
    private String dataSource;

    @Column(name = "session_started_at")
    private LocalDateTime sessionStartedAt;

    @Column(name = "session_finished_at")
    private LocalDateTime sessionFinishedAt;

    @Column(name = "last_event_at")
    private LocalDateTime lastEventAt;

    @Column(name = "result_json_imported_at")
    private LocalDateTime resultJsonImportedAt;

    @Column(name = "result_file_size_bytes")
    private Long resultFileSizeBytes;

    @Column(name = "planned_duration_ms")
    private Long plannedDurationMs;

    // Declared NOT NULL, so persisting a session without this timestamp fails.
    @Column(name = "imported_at", nullable = false)
    private LocalDateTime importedAt;

    public String getResultFileName() {
        return resultFileName;
    }

    public void setResultFileName(String resultFileName) {
        // With the trim helper, " x " becomes "x" and a blank string becomes empty rather than
        // null. The stored text must also fit the 255-character column.
        this.resultFileName = trim(resultFileName);
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = trim(serverName);
    }

    public Long getServerInstanceId() {
        return serverInstanceId;
    }

    public void setServerInstanceId(Long serverInstanceId) {
        this.serverInstanceId = serverInstanceId;
    }

    public Long getServerSetupId() {
        return serverSetupId;
    }

    public void setServerSetupId(Long serverSetupId) {
        this.serverSetupId = serverSetupId;
    }

    public String getSeasonGuid() {
        return seasonGuid;
    }

    public void setSeasonGuid(String seasonGuid) {
        this.seasonGuid = trim(seasonGuid);
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = trim(sessionKey);
    }

    public String getSessionName() {
        return sessionName;
    }

    public void setSessionName(String sessionName) {
        this.sessionName = trim(sessionName);
    }

    public String getSessionType() {
        return sessionType;
    }

    public void setSessionType(String sessionType) {
        this.sessionType = trim(sessionType);
    }

    public String getTrackName() {
        return trackName;
    }

    public void setTrackName(String trackName) {
        this.trackName = trim(trackName);
    }

    public String getTrackLayoutName() {
        return trackLayoutName;
    }

    public void setTrackLayoutName(String trackLayoutName) {
        this.trackLayoutName = trim(trackLayoutName);
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        // Trimmed like the other text fields, so queries comparing status against an exact value
        // are not thrown off by surrounding spaces.
        this.status = trim(status);
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = trim(dataSource);
    }

    public LocalDateTime getSessionStartedAt() {
        return sessionStartedAt;
    }

    public void setSessionStartedAt(LocalDateTime sessionStartedAt) {
        this.sessionStartedAt = sessionStartedAt;
    }

    public LocalDateTime getSessionFinishedAt() {
        return sessionFinishedAt;
    }

    public void setSessionFinishedAt(LocalDateTime sessionFinishedAt) {
        this.sessionFinishedAt = sessionFinishedAt;
    }

    public LocalDateTime getLastEventAt() {
        return lastEventAt;
    }

    public void setLastEventAt(LocalDateTime lastEventAt) {
        this.lastEventAt = lastEventAt;
    }

    public LocalDateTime getResultJsonImportedAt() {
        return resultJsonImportedAt;
    }

    public void setResultJsonImportedAt(LocalDateTime resultJsonImportedAt) {
        this.resultJsonImportedAt = resultJsonImportedAt;
    }

    public Long getResultFileSizeBytes() {
        return resultFileSizeBytes;
    }

    public void setResultFileSizeBytes(Long resultFileSizeBytes) {
        this.resultFileSizeBytes = resultFileSizeBytes;
    }

    public Long getPlannedDurationMs() {
        return plannedDurationMs;
    }

    public void setPlannedDurationMs(Long plannedDurationMs) {
        this.plannedDurationMs = plannedDurationMs;
    }

    public LocalDateTime getImportedAt() {
        return importedAt;
    }

    public void setImportedAt(LocalDateTime importedAt) {
        this.importedAt = importedAt;
    }

    // Null-safe trim shared by every String setter. A null argument returns null instead of
    // throwing.
    private String trim(String value) {
        return value == null ? null : value.trim();
    }
}
