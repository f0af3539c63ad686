/*
 * Stores one driver's participation with one car in one race session as a row of
 * ace_session_participant. Each row must point to a RaceSession and may point to a DriverProfile.
 * Both links load lazily, so reading them needs an open persistence context. Primitive int and
 * boolean fields start at zero or false and are never null. Nullable Integer and Double fields
 * mark values that may be missing. Text setters trim through a private helper, so the unique key
 * columns are compared after trimming.
 */
package de.fenlatix.ace.persistence;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.time.LocalDateTime;

/**
 * A session can hold one row per driver and car. A driver who uses cars A and B in one session
 * gets two rows. Saving the same session, steam_id64 and car_id triple twice breaks
 * uk_session_participant_driver_car on flush.
 */
@Entity
@Table(name = "ace_session_participant",
    indexes = {
        @Index(name = "idx_session_participant_session", columnList = "race_session_id"),
        @Index(name = "idx_session_participant_profile", columnList = "driver_profile_id"),
        @Index(name = "idx_session_participant_performance", columnList = "performance_indicator")
    },
    uniqueConstraints = {
        @UniqueConstraint(name = "uk_session_participant_driver_car", columnNames = {"race_session_id", "steam_id64", "car_id"})
    }
)
public class SessionParticipant extends AbstractPersistence {

    // Required: optional=false together with the NOT NULL join column means a participant cannot
    // be persisted without its session. LAZY means the session is loaded only on first access.
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "race_session_id", nullable = false)
    private RaceSession raceSession;

    // Nullable, so a participant row can exist with no linked DriverProfile and be matched to one
    // later.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "driver_profile_id")
    private DriverProfile driverProfile;

    // Required and part of the unique key. The setter trims it, and the trimmed value must fit 32
    // characters.
    @Column(name = "steam_id64", nullable = false, length = 32)
    private String steamId64;

    @Column(name = "driver_name", nullable = false, length = 255)
    private String driverName;

    // Required and part of the unique key alongside the session and steam_id64.
    @Column(name = "car_id", nullable = false, length = 100)
    private String carId;

    @Column(name = "car_name", length = 255)
    private String carName;

    @Column(name = "race_number", length = 50)
    private String raceNumber;

    // Nullable and indexed on its own, so lookups or ordering by this value do not have to scan
    // every participant.
    @Column(name = "performance_indicator")
    private Integer performanceIndicator;

    @Column(name = "performance_class", length = 20)
    private String performanceClass;

    @Column(name = "car_preset", length = 255)
    private String carPreset;

    // A primitive that is false on a new instance. It is kept separate from disconnectCount, which
    // counts events instead of holding a current state.
    @Column(name = "connected", nullable = false)
    private boolean connected;

    @Column(name = "first_seen_at")
    private LocalDateTime firstSeenAt;

    @Column(name = "last_seen_at")
    private LocalDateTime lastSeenAt;

    // Lap and sector times are held as Integer milliseconds. For example, a lap of 1:42.350 is
    // stored as 102350. The largest value an Integer can hold is 2,147,483,647 ms, about 24.8
    // days.
    @Column(name = "best_lap_ms")
    private Integer bestLapMs;

    @Column(name = "average_lap_ms")
    private Integer averageLapMs;

    // The three sector columns are independent nullable values, and nothing here requires them to
    // add up to a lap time.
    @Column(name = "current_sector_1_ms")
    private Integer currentSector1Ms;

    @Column(name = "current_sector_2_ms")
    private Integer currentSector2Ms;

    @Column(name = "current_sector_3_ms")
    private Integer currentSector3Ms;

    // A primitive defaulting to 0. Nothing in this entity ties validLapCount to lapCount, so
    // keeping the two consistent is up to the code that sets them.
    @Column(name = "lap_count", nullable = false)
    private int lapCount;

    @Column(name = "valid_lap_count", nullable = false)
    private int validLapCount;

    // Distance, fuel and energy are nullable Doubles, so a missing value stays null instead of
    // reading as 0.0.
    @Column(name = "total_km")
    private Double totalKm;

    @Column(name = "total_fuel_liters")
    private Double totalFuelLiters;

    @Column(name = "energy_consumed")
    private Double energyConsumed;

    @Column(name = "energy_type", length = 50)
    private String energyType;

    // Counter columns are NOT NULL primitives that start at 0, so a new participant counts as
    // having no collisions, pits or penalties until set.
    @Column(name = "collision_count", nullable = false)
    private int collisionCount;

    @Column(name = "pit_count", nullable = false)
    private int pitCount;

    // penaltyCount, pendingPenaltyCount and clearedPenaltyCount are stored separately. This entity
    // does not derive one from the others.
    @Column(name = "penalty_count", nullable = false)
    private int penaltyCount;

    @Column(name = "pending_penalty_count", nullable = false)
    private int pendingPenaltyCount;

    @Column(name = "cleared_penalty_count", nullable = false)
    private int clearedPenaltyCount;

    // A total penalty of 5 seconds is stored as 5000. As an int, it starts at 0 rather than null.
    @Column(name = "penalty_time_ms", nullable = false)
    private int penaltyTimeMs;

    @Column(name = "disconnect_count", nullable = false)
    private int disconnectCount;

    // Positions are nullable Integers, so a participant without a recorded grid or finish place
    // keeps null rather than 0.
    @Column(name = "starting_position")
    private Integer startingPosition;

    @Column(name = "finish_position")
    private Integer finishPosition;

    // dnf and dns are independent booleans that both default to false. The entity does not stop
    // both from being true.
    @Column(name = "dnf", nullable = false)
    private boolean dnf;

    @Column(name = "dns", nullable = false)
    private boolean dns;

    public RaceSession getRaceSession() {
        return raceSession;
    }

    // Must be set before persisting, because the join column is NOT NULL.
    public void setRaceSession(RaceSession raceSession) {
        this.raceSession = raceSession;
    }

    public DriverProfile getDriverProfile() {
        return driverProfile;
    }

    public void setDriverProfile(DriverProfile driverProfile) {
        this.driverProfile = driverProfile;
    }

    public String getSteamId64() {
        return steamId64;
    }

    public void setSteamId64(String steamId64) {
        // Trimming here keeps the unique key stable when the same steam id arrives with
        // surrounding spaces.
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
        // Trimmed for the same reason as steamId64, since carId is part of the unique key.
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

    public String getCarPreset() {
        return carPreset;
    }

    public void setCarPreset(String carPreset) {
        this.carPreset = trim(carPreset);
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public LocalDateTime getFirstSeenAt() {
        return firstSeenAt;
    }

    public void setFirstSeenAt(LocalDateTime firstSeenAt) {
        this.firstSeenAt = firstSeenAt;
    }

    public LocalDateTime getLastSeenAt() {
        return lastSeenAt;
    }

    public void setLastSeenAt(LocalDateTime lastSeenAt) {
        this.lastSeenAt = lastSeenAt;
    }

    public Integer getBestLapMs() {
        return bestLapMs;
    }

    public void setBestLapMs(Integer bestLapMs) {
        this.bestLapMs = bestLapMs;
    }

    public Integer getAverageLapMs() {
        return averageLapMs;
    }

    public void setAverageLapMs(Integer averageLapMs) {
        this.averageLapMs = averageLapMs;
    }

    public Integer getCurrentSector1Ms() {
        return currentSector1Ms;
    }

    public void setCurrentSector1Ms(Integer currentSector1Ms) {
        this.currentSector1Ms = currentSector1Ms;
    }

    public Integer getCurrentSector2Ms() {
        return currentSector2Ms;
    }

    public void setCurrentSector2Ms(Integer currentSector2Ms) {
        this.currentSector2Ms = currentSector2Ms;
    }

    public Integer getCurrentSector3Ms() {
        return currentSector3Ms;
    }

    public void setCurrentSector3Ms(Integer currentSector3Ms) {
        this.currentSector3Ms = currentSector3Ms;
    }

    public int getLapCount() {
        return lapCount;
    }

    public void setLapCount(int lapCount) {
        this.lapCount = lapCount;
    }

    public int getValidLapCount() {
        return validLapCount;
    }

    public void setValidLapCount(int validLapCount) {
        this.validLapCount = validLapCount;
    }

    public Double getTotalKm() {
        return totalKm;
    }

    public void setTotalKm(Double totalKm) {
        this.totalKm = totalKm;
    }

    public Double getTotalFuelLiters() {
        return totalFuelLiters;
    }

    public void setTotalFuelLiters(Double totalFuelLiters) {
        this.totalFuelLiters = totalFuelLiters;
    }

    public Double getEnergyConsumed() {
        return energyConsumed;
    }

    public void setEnergyConsumed(Double energyConsumed) {
        this.energyConsumed = energyConsumed;
    }

    public String getEnergyType() {
        return energyType;
    }

    public void setEnergyType(String energyType) {
        this.energyType = trim(energyType);
    }

    public int getCollisionCount() {
        return collisionCount;
    }

    public void setCollisionCount(int collisionCount) {
        this.collisionCount = collisionCount;
    }

    public int getPitCount() {
        return pitCount;
    }

    public void setPitCount(int pitCount) {
        this.pitCount = pitCount;
    }

    public int getPenaltyCount() {
        return penaltyCount;
    }

    public void setPenaltyCount(int penaltyCount) {
        this.penaltyCount = penaltyCount;
    }

    public int getPendingPenaltyCount() {
        return pendingPenaltyCount;
    }

    public void setPendingPenaltyCount(int pendingPenaltyCount) {
        this.pendingPenaltyCount = pendingPenaltyCount;
    }

    public int getClearedPenaltyCount() {
        return clearedPenaltyCount;
    }

    public void setClearedPenaltyCount(int clearedPenaltyCount) {
        this.clearedPenaltyCount = clearedPenaltyCount;
    }

    public int getPenaltyTimeMs() {
        return penaltyTimeMs;
    }

    public void setPenaltyTimeMs(int penaltyTimeMs) {
        this.penaltyTimeMs = penaltyTimeMs;
    }

    public int getDisconnectCount() {
        return disconnectCount;
    }

    public void setDisconnectCount(int disconnectCount) {
        this.disconnectCount = disconnectCount;
    }

    public Integer getStartingPosition() {
        return startingPosition;
    }

    public void setStartingPosition(Integer startingPosition) {
        this.startingPosition = startingPosition;
    }

    public Integer getFinishPosition() {
        return finishPosition;
    }

    public void setFinishPosition(Integer finishPosition) {
        this.finishPosition = finishPosition;
    }

    public boolean isDnf() {
        return dnf;
    }

    public void setDnf(boolean dnf) {
        this.dnf = dnf;
    }

    public boolean isDns() {
        return dns;
    }

    public void setDns(boolean dns) {
        this.dns = dns;
    }

    // Same null-safe trim as in RaceSession, kept as a private copy. A null argument returns null,
    // and anything else loses leading and trailing whitespace.
    private String trim(String value) {
        return value == null ? null : value.trim();
    }
}
