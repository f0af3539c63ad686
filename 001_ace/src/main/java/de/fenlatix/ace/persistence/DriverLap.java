/*
 * JPA entity for one timed lap, stored in table ace_driver_lap and tied to both a DriverProfile
 * and a RaceSession. Besides those two links, the row keeps its own copies of the driver's steam
 * id and name and of the track, layout and car, so a lap can be read without loading either
 * parent. String setters pass values through the private trim helper, while numbers, flags and
 * timestamps are stored exactly as given.
 */
package de.fenlatix.ace.persistence;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.time.LocalDateTime;

/**
 * A session can hold only one row per result lap number, so saving a second lap with the same
 * race_session_id and result_lap_number fails with a constraint violation at the database.
 */
@Entity
@Table(name = "ace_driver_lap", uniqueConstraints = {@UniqueConstraint(name = "uk_driver_lap_session_result_lap", columnNames = {"race_session_id", "result_lap_number"})})
public class DriverLap extends AbstractPersistence {

	// With optional = false and nullable = false, a profile must be set before persisting. LAZY
	// means the profile is fetched only when its data is first read.
	@ManyToOne(fetch = FetchType.LAZY, optional = false)
	@JoinColumn(name = "driver_profile_id", nullable = false)
	private DriverProfile driverProfile;

	// Also part of the unique key, so the session must be set before saving.
	@ManyToOne(fetch = FetchType.LAZY, optional = false)
	@JoinColumn(name = "race_session_id", nullable = false)
	private RaceSession raceSession;

	// Nothing here checks that this value matches the linked profile's own steam id.
	@Column(name = "steam_id64", nullable = false, length = 32)
	private String steamId64;

	@Column(name = "driver_name", nullable = false, length = 255)
	private String driverName;

	@Column(name = "track_name", length = 255)
	private String trackName;

	@Column(name = "track_layout_name", length = 255)
	private String trackLayoutName;

	@Column(name = "car_name", length = 255)
	private String carName;

	@Column(name = "race_number", length = 50)
	private String raceNumber;

	// This number is the key part used for the uniqueness rule; driverLapNumber below has no such
	// constraint.
	@Column(name = "result_lap_number", nullable = false)
	private Integer resultLapNumber;

	@Column(name = "driver_lap_number", nullable = false)
	private Integer driverLapNumber;

	// Sector columns are nullable and nothing checks their sum, so 30000 + 31000 + 29500 = 90500
	// need not equal this value. An Integer of milliseconds holds up to about 24.8 days.
	@Column(name = "lap_time_ms", nullable = false)
	private Integer lapTimeMs;

	@Column(name = "sector_1_ms")
	private Integer sector1Ms;

	@Column(name = "sector_2_ms")
	private Integer sector2Ms;

	@Column(name = "sector_3_ms")
	private Integer sector3Ms;

	@Column(name = "performance_indicator")
	private Integer performanceIndicator;

	@Column(name = "performance_class", length = 20)
	private String performanceClass;

	@Column(name = "flags")
	private Integer flags;

	// A Boolean wrapper, so the value may be null, and unboxing a null into a plain boolean throws
	// a NullPointerException.
	@Column(name = "valid_lap")
	private Boolean valid;

	@Column(name = "lap_source", length = 20)
	private String lapSource;

	@Column(name = "lap_timestamp")
	private LocalDateTime lapTimestamp;

	// Required, but not filled automatically here; callers must set it before persisting.
	@Column(name = "imported_at", nullable = false)
	private LocalDateTime importedAt;

	public DriverProfile getDriverProfile() {
		return driverProfile;
	}

	public void setDriverProfile(DriverProfile driverProfile) {
		this.driverProfile = driverProfile;
	}

	public RaceSession getRaceSession() {
		return raceSession;
	}

	public void setRaceSession(RaceSession raceSession) {
		this.raceSession = raceSession;
	}

	public String getSteamId64() {
		return steamId64;
	}

	public void setSteamId64(String steamId64) {
		// Trimming keeps a blank value as an empty string rather than null. For example, "  "
		// becomes "", which still satisfies nullable = false.
		this.steamId64 = trim(steamId64);
	}

	public String getDriverName() {
		return driverName;
	}

	public void setDriverName(String driverName) {
		this.driverName = trim(driverName);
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

	public String getCarName() {
		return carName;
	}

	public void setCarName(String carName) {
		this.carName = trim(carName);
	}

	public String getRaceNumber() {
		return raceNumber;
	}

	public void setRaceNumber(String raceNumber) {
		this.raceNumber = trim(raceNumber);
	}

	public Integer getResultLapNumber() {
		return resultLapNumber;
	}

	public void setResultLapNumber(Integer resultLapNumber) {
		this.resultLapNumber = resultLapNumber;
	}

	public Integer getDriverLapNumber() {
		return driverLapNumber;
	}

	public void setDriverLapNumber(Integer driverLapNumber) {
		this.driverLapNumber = driverLapNumber;
	}

	public Integer getLapTimeMs() {
		return lapTimeMs;
	}

	public void setLapTimeMs(Integer lapTimeMs) {
		this.lapTimeMs = lapTimeMs;
	}

	public Integer getSector1Ms() {
		return sector1Ms;
	}

	public void setSector1Ms(Integer sector1Ms) {
		this.sector1Ms = sector1Ms;
	}

	public Integer getSector2Ms() {
		return sector2Ms;
	}

	public void setSector2Ms(Integer sector2Ms) {
		this.sector2Ms = sector2Ms;
	}

	public Integer getSector3Ms() {
		return sector3Ms;
	}

	public void setSector3Ms(Integer sector3Ms) {
		this.sector3Ms = sector3Ms;
	}

	public Integer getPerformanceIndicator() {
		return performanceIndicator;
	}

	public void setPerformanceIndicator(Integer performanceIndicator) {
		this.performanceIndicator = performanceIndicator;
	}

	public String getPerformanceClass() {
		return performanceClass;
	}

	public void setPerformanceClass(String performanceClass) {
		this.performanceClass = trim(performanceClass);
	}

	public Integer getFlags() {
		return flags;
	}

	public void setFlags(Integer flags) {
		this.flags = flags;
	}

	public Boolean getValid() {
		return valid;
	}

	public void setValid(Boolean valid) {
		this.valid = valid;
	}

	public void setLapSource(String lapSource) {
		this.lapSource = trim(lapSource);
	}

	public void setLapTimestamp(LocalDateTime lapTimestamp) {
		this.lapTimestamp = lapTimestamp;
	}

	public LocalDateTime getImportedAt() {
		return importedAt;
	}

	public void setImportedAt(LocalDateTime importedAt) {
		this.importedAt = importedAt;
	}

	// Null passes through unchanged, so optional columns stay null instead of becoming empty.
	// String.trim strips leading and trailing characters up to U+0020.
	private String trim(String value) {
		return value == null ? null : value.trim();
	}

}
