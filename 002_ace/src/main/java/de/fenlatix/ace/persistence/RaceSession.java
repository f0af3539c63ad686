/*
 * JPA entity for a single imported results file, stored in ace_race_session. It holds server,
 * season, session and track details, and DriverLap rows refer to it. String setters trim their
 * input, while the completion flag and import time are stored as given.
 */
package de.fenlatix.ace.persistence;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

@Entity
@Table(name = "ace_race_session")
public class RaceSession extends AbstractPersistence {

	/**
	 * Unique and required, so importing the same file name a second time fails at the database.
	 * Because the setter trims, " a.json" and "a.json" count as the same name.
	 */
	@Column(name = "result_file_name", nullable = false, unique = true, length = 255)
	private String resultFileName;

	@Column(name = "server_name", length = 500)
	private String serverName;

	@Column(name = "season_guid", length = 255)
	private String seasonGuid;

	@Column(name = "session_name", length = 255)
	private String sessionName;

	@Column(name = "session_type", length = 100)
	private String sessionType;

	@Column(name = "track_name", length = 255)
	private String trackName;

	@Column(name = "track_layout_name", length = 255)
	private String trackLayoutName;

	/**
	 * A primitive boolean, so a new session counts as not completed until setCompleted(true) is
	 * called.
	 */
	@Column(name = "completed", nullable = false)
	private boolean completed;

	/**
	 * Required, yet nothing here assigns it; it must be set before the entity is persisted.
	 */
	@Column(name = "imported_at", nullable = false)
	private LocalDateTime importedAt;

	public String getResultFileName() {
		return resultFileName;
	}

	public void setResultFileName(String resultFileName) {
		this.resultFileName = trim(resultFileName);
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = trim(serverName);
	}

	public String getSeasonGuid() {
		return seasonGuid;
	}

	public void setSeasonGuid(String seasonGuid) {
		this.seasonGuid = trim(seasonGuid);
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

	public LocalDateTime getImportedAt() {
		return importedAt;
	}

	public void setImportedAt(LocalDateTime importedAt) {
		this.importedAt = importedAt;
	}

	/**
	 * Null is kept as null, so the nullable columns stay empty. A blank string turns into ""
	 * rather than null.
	 */
	private String trim(String value) {
		return value == null ? null : value.trim();
	}

}
