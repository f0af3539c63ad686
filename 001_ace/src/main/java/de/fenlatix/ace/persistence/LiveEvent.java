/*
 * Stores one live event record in ace_live_event through JPA, tied to a server instance and
 * optionally to a RaceSession. Each row keeps a message, a rawMessage and a payloadHash. Unlike
 * DriverSessionEvent, this table has no unique constraint, so the database accepts repeated rows.
 * All String setters trim their input, and the id, time and number setters store it as given.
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
 * The two indexes give time-ordered reads either per session or per server. The server index also
 * covers rows whose race_session_id is NULL.
 */
@Entity
@Table(
        name = "ace_live_event",
        indexes = {
                @Index(name = "idx_live_event_session_time", columnList = "race_session_id, event_time"),
                @Index(name = "idx_live_event_server_time", columnList = "server_instance_id, event_time")
        }
)
public class LiveEvent extends AbstractPersistence {

    // Lazy and nullable, so an event can be saved before any session is linked. serverInstanceId
    // below is required.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "race_session_id")
    private RaceSession raceSession;

    // A plain id with no foreign-key mapping in this entity. It is required, so every row can be
    // found through the server-time index.
    @Column(name = "server_instance_id", nullable = false)
    private Long serverInstanceId;

    @Column(name = "event_time", nullable = false)
    private LocalDateTime eventTime;

    @Column(name = "event_type", nullable = false, length = 40)
    private String eventType;

    @Column(name = "steam_id64", length = 32)
    private String steamId64;

    @Column(name = "driver_name", length = 255)
    private String driverName;

    @Column(name = "car_id", length = 100)
    private String carId;

    @Column(name = "car_name", length = 255)
    private String carName;

    @Column(name = "race_number", length = 50)
    private String raceNumber;

    // Nullable integer stored as given, with no unit fixed by this class.
    @Column(name = "numeric_value")
    private Integer numericValue;

    // Holds up to 1000 characters, half the width of rawMessage, and is set independently of it.
    @Column(name = "message", length = 1000)
    private String message;

    @Column(name = "raw_message", length = 2000)
    private String rawMessage;

    // Nullable and not unique here, so it identifies a payload only for code that compares it
    // explicitly.
    @Column(name = "payload_hash", length = 64)
    private String payloadHash;

    public RaceSession getRaceSession() {
        return raceSession;
    }

    public void setRaceSession(RaceSession raceSession) {
        this.raceSession = raceSession;
    }

    public Long getServerInstanceId() {
        return serverInstanceId;
    }

    public void setServerInstanceId(Long serverInstanceId) {
        this.serverInstanceId = serverInstanceId;
    }

    public LocalDateTime getEventTime() {
        return eventTime;
    }

    public void setEventTime(LocalDateTime eventTime) {
        this.eventTime = eventTime;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = trim(eventType);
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

    public Integer getNumericValue() {
        return numericValue;
    }

    public void setNumericValue(Integer numericValue) {
        this.numericValue = numericValue;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = trim(message);
    }

    public String getRawMessage() {
        return rawMessage;
    }

    public void setRawMessage(String rawMessage) {
        this.rawMessage = trim(rawMessage);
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
