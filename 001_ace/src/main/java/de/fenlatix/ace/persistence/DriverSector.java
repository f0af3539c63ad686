/*
 * Records one timed sector of one driver's lap in a race session, stored in ace_driver_sector
 * through JPA. Each row must point to a RaceSession, while the link to a DriverProfile may be
 * empty, so steamId64 and driverName on the row identify the driver even without a profile. Car,
 * track and performance values are stored on each row as plain columns rather than reached through
 * a relation. All String setters trim their input with the private helper, and the numeric,
 * Boolean and time setters store what they get.
 */
package de.fenlatix.ace.persistence;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

/**
 * The first two indexes serve time-ordered reads per session and per profile. The lookup index
 * covers session, steamId64, car, driver lap and sector index in that order, so queries that
 * filter on a leading prefix of those columns can use it. It is a plain index, not a unique
 * constraint, so the database accepts two rows with the same five values.
 */
@Entity
@Table(
        name = "ace_driver_sector",
        indexes = {
                @Index(name = "idx_driver_sector_session", columnList = "race_session_id, sector_timestamp"),
                @Index(name = "idx_driver_sector_profile", columnList = "driver_profile_id, sector_timestamp"),
                @Index(name = "idx_driver_sector_lookup", columnList = "race_session_id, steam_id64, car_id, driver_lap_number, sector_index")
        }
)
public class DriverSector extends AbstractPersistence {

    // Lazy and optional, so a sector can be saved with no profile. The profile is loaded only when
    // accessed, which needs an open persistence context.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "driver_profile_id")
    private DriverProfile driverProfile;

    // Required on both the JPA side (optional = false) and the schema side, so persisting a sector
    // without a session fails.
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "race_session_id", nullable = false)
    private RaceSession raceSession;

    @Column(name = "steam_id64", nullable = false, length = 32)
    private String steamId64;

    @Column(name = "driver_name", nullable = false, length = 255)
    private String driverName;

    @Column(name = "car_id", length = 80)
    private String carId;

    @Column(name = "car_name", length = 255)
    private String carName;

    @Column(name = "race_number", length = 50)
    private String raceNumber;

    @Column(name = "track_name", length = 255)
    private String trackName;

    @Column(name = "track_layout_name", length = 255)
    private String trackLayoutName;

    @Column(name = "performance_indicator")
    private Integer performanceIndicator;

    @Column(name = "performance_class", length = 20)
    private String performanceClass;

    // The lap and sector positions are both required. Nothing here fixes whether counting starts
    // at 0 or 1, so the code that writes the row decides.
    @Column(name = "driver_lap_number", nullable = false)
    private Integer driverLapNumber;

    @Column(name = "sector_index", nullable = false)
    private Integer sectorIndex;

    // Stored as whole milliseconds in an Integer; for example, a 1:02.345 split is stored as
    // 62345. The int range tops out near 24.8 days.
    @Column(name = "sector_time_ms", nullable = false)
    private Integer sectorTimeMs;

    // Boolean wrapper with three states: true, false, or NULL when completeness was not recorded.
    @Column(name = "complete_lap")
    private Boolean completeLap;

    @Column(name = "sector_source", length = 30)
    private String sectorSource;

    @Column(name = "sector_timestamp")
    private LocalDateTime sectorTimestamp;

    // Required, so every saved row records when it was written even if sectorTimestamp is NULL.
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
        this.steamId64 = trim(steamId64);
    }

    public String getDriverName() {
        return driverName;
    }

    public void setDriverName(String driverName) {
        this.driverName = trim(driverName);
    }

    public String getCarId() {
        return carId;
    }

    public void setCarId(String carId) {
        this.carId = trim(carId);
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

    public Integer getDriverLapNumber() {
        return driverLapNumber;
    }

    public void setDriverLapNumber(Integer driverLapNumber) {
        this.driverLapNumber = driverLapNumber;
    }

    public Integer getSectorIndex() {
        return sectorIndex;
    }

    public void setSectorIndex(Integer sectorIndex) {
        this.sectorIndex = sectorIndex;
    }

    public Integer getSectorTimeMs() {
        return sectorTimeMs;
    }

    public void setSectorTimeMs(Integer sectorTimeMs) {
        this.sectorTimeMs = sectorTimeMs;
    }

    public Boolean getCompleteLap() {
        return completeLap;
    }

    public void setCompleteLap(Boolean completeLap) {
        this.completeLap = completeLap;
    }

    public String getSectorSource() {
        return sectorSource;
    }

    public void setSectorSource(String sectorSource) {
        this.sectorSource = trim(sectorSource);
    }

    public LocalDateTime getSectorTimestamp() {
        return sectorTimestamp;
    }

    public void setSectorTimestamp(LocalDateTime sectorTimestamp) {
        this.sectorTimestamp = sectorTimestamp;
    }

    public LocalDateTime getImportedAt() {
        return importedAt;
    }

    public void setImportedAt(LocalDateTime importedAt) {
        this.importedAt = importedAt;
    }

    private String trim(String value) {
        return value == null ? null : value.trim();
    }
}
