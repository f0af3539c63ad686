/*
 * Stores one per-driver event from a session in ace_driver_session_event through JPA. It has
 * optional links to a RaceSession and a DriverProfile and a plain serverInstanceId column. The
 * unique constraint on session, event type, event time, car and payloadHash lets the database
 * reject a repeated insert of the same event. All String setters trim their input before storing
 * it, which also applies to payloadHash and so to the values the constraint compares.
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
 * Under standard SQL rules NULL values never compare equal in a unique constraint. Because
 * race_session_id and car_id are nullable, two identical events with no session or no car are both
 * accepted.
 */
@Entity
@Table(
        name = "ace_driver_session_event",
        indexes = {
                @Index(name = "idx_driver_session_event_server_time", columnList = "server_instance_id, event_time")
        },
        uniqueConstraints = {
                @UniqueConstraint(
                        name = "uk_driver_session_event_source",
                        columnNames = {"race_session_id", "event_type", "event_time", "car_id", "payload_hash"}
                )
        }
)
public class DriverSessionEvent extends AbstractPersistence {

    // Both relations are lazy and nullable, so an event can be stored before a session or profile
    // is known. The linked row is loaded only on access.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "race_session_id")
    private RaceSession raceSession;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "driver_profile_id")
    private DriverProfile driverProfile;

    // A plain id rather than a relation. Together with event_time it backs the server-time index.
    @Column(name = "server_instance_id")
    private Long serverInstanceId;

    @Column(name = "event_type", nullable = false, length = 40)
    private String eventType;

    // Required and part of the unique key, so two events that differ only in time are both kept.
    // LocalDateTime carries no zone.
    @Column(name = "event_time", nullable = false)
    private LocalDateTime eventTime;

    @Column(name = "steam_id64", length = 32)
    private String steamId64;

    @Column(name = "driver_name", length = 255)
    private String driverName;

    @Column(name = "car_id", length = 100)
    private String carId;

    @Column(name = "car_name", length = 255)
    private String carName;

    @Column(name = "target", length = 255)
    private String target;

    // Nullable integer stored as given. Nothing in this class ties it to a specific eventType.
    @Column(name = "numeric_value")
    private Integer numericValue;

    @Column(name = "damage", length = 100)
    private String damage;

    @Column(name = "payload", length = 2000)
    private String payload;

    // A required 64-character value that keeps otherwise identical events distinct in the unique
    // key. It is set separately from payload, so this class does not check that the two match.
    @Column(name = "payload_hash", nullable = false, length = 64)
    private String payloadHash;

    public RaceSession getRaceSession() {
        return raceSession;
    }

    public void setRaceSession(RaceSession raceSession) {
        this.raceSession = raceSession;
    }

    public DriverProfile getDriverProfile() {
        return driverProfile;
    }

    public void setDriverProfile(DriverProfile driverProfile) {
        this.driverProfile = driverProfile;
    }

    public Long getServerInstanceId() {
        return serverInstanceId;
    }

    public void setServerInstanceId(Long serverInstanceId) {
        this.serverInstanceId = serverInstanceId;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = trim(eventType);
    }

    public LocalDateTime getEventTime() {
        return eventTime;
    }

    public void setEventTime(LocalDateTime eventTime) {
        this.eventTime = eventTime;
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

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = trim(target);
    }

    public Integer getNumericValue() {
        return numericValue;
    }

    public void setNumericValue(Integer numericValue) {
        this.numericValue = numericValue;
    }

    public String getDamage() {
        return damage;
    }

    public void setDamage(String damage) {
        this.damage = trim(damage);
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = trim(payload);
    }

    public String getPayloadHash() {
        return payloadHash;
    }

    public void setPayloadHash(String payloadHash) {
        this.payloadHash = trim(payloadHash);
    }

    private String trim(String value) {
        return value == null ? null : value.trim();
    }
}
