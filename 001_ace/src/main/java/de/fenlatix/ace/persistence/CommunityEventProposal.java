/*
 * Stores a driver's proposal for a community event: its creator, the suggested track, layout, car
 * choice, weather, session timings and target server, plus a status string, a vote target and
 * timestamps for scheduling, expiry, acceptance and completion. The creator is a required lazy
 * many-to-one link to a driver profile, so loading a proposal does not load the profile until it
 * is touched. The three indexes (status with created_at, creator, target server with status) fit
 * listing proposals by those keys. String setters trim and keep null, and the session settings use
 * wrapper types so an unset value stays null.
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

@Entity
@Table(
        name = "ace_community_event_proposal",
        indexes = {
                @Index(name = "idx_community_event_status_created", columnList = "status, created_at"),
                @Index(name = "idx_community_event_creator", columnList = "created_by_profile_id"),
                @Index(name = "idx_community_event_server_status", columnList = "target_server_instance_id, status")
        }
)
public class CommunityEventProposal extends AbstractPersistence {

    // Required and fetched lazily: the profile row is read only when this field is first accessed,
    // not when the proposal is loaded.
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "created_by_profile_id", nullable = false)
    private DriverProfile createdBy;

    @Column(name = "title", nullable = false, length = 180)
    private String title;

    @Column(name = "description", length = 1000)
    private String description;

    @Column(name = "track", length = 180)
    private String track;

    @Column(name = "layout", length = 180)
    private String layout;

    @Column(name = "event_name", length = 255)
    private String eventName;

    @Column(name = "car", length = 180)
    private String car;

    @Column(name = "weather", length = 120)
    private String weather;

    @Column(name = "weather_behaviour", length = 120)
    private String weatherBehaviour;

    // A plain id column, not a relation; targetServerName is stored alongside it as separate text,
    // and the entity keeps the two in step only as far as callers set both.
    @Column(name = "target_server_instance_id")
    private Long targetServerInstanceId;

    @Column(name = "target_server_name", length = 255)
    private String targetServerName;

    // Boxed Integer, like the other session settings below, so a proposal can leave a value unset
    // (null) instead of storing 0.
    @Column(name = "max_players")
    private Integer maxPlayers;

    @Column(name = "qualify_minutes")
    private Integer qualifyMinutes;

    // Has three states: true, false or null. raceMinutes and raceLaps are both stored
    // independently of it, so the entity does not clear the one that does not apply.
    @Column(name = "race_by_laps")
    private Boolean raceByLaps;

    @Column(name = "race_minutes")
    private Integer raceMinutes;

    @Column(name = "race_laps")
    private Integer raceLaps;

    @Column(name = "car_selection_type", length = 40)
    private String carSelectionType;

    // Mapped as TEXT, so the chosen cars are kept as one JSON string without the length limits of
    // the other columns; this entity stores the string as given (after trimming) and does not
    // parse it.
    @Column(name = "selected_cars_json", columnDefinition = "TEXT")
    private String selectedCarsJson;

    // Only 40 characters, shorter than the 50 allowed for the class column of the car image
    // entity, so longer class values would not fit here.
    @Column(name = "car_class", length = 40)
    private String carClass;

    @Column(name = "session_start_hour")
    private Integer sessionStartHour;

    @Column(name = "session_start_minute")
    private Integer sessionStartMinute;

    // Stored as an index, not as a multiplier value, and without any range check in this entity.
    @Column(name = "time_multiplier_index")
    private Integer timeMultiplierIndex;

    // Free-form string of up to 40 characters, trimmed on set; the entity itself does not restrict
    // which status values are used.
    @Column(name = "status", nullable = false, length = 40)
    private String status;

    // Primitive int, so it is 0 until setTargetVotes is called.
    @Column(name = "target_votes", nullable = false)
    private int targetVotes;

    @Column(name = "scheduled_at")
    private LocalDateTime scheduledAt;

    @Column(name = "expires_at")
    private LocalDateTime expiresAt;

    @Column(name = "accepted_at")
    private LocalDateTime acceptedAt;

    @Column(name = "completed_at")
    private LocalDateTime completedAt;

    // Separate from the inherited createDate: this column is filled only through setCreatedAt and
    // is declared non-null, while createDate is filled automatically on insert.
    @Column(name = "created_at", nullable = false)
    private LocalDateTime createdAt;

    // Plain id column, not a relation; the matching name is kept in generatedProfileName, which
    // only has a setter here.
    @Column(name = "generated_profile_id")
    private Long generatedProfileId;

    @Column(name = "generated_profile_name", length = 255)
    private String generatedProfileName;

    // Kept as a string id of up to 100 characters, trimmed by its setter.
    @Column(name = "scheduled_rule_id", length = 100)
    private String scheduledRuleId;

    public DriverProfile getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(DriverProfile createdBy) {
        this.createdBy = createdBy;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = trim(title);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = trim(description);
    }

    public String getTrack() {
        return track;
    }

    public void setTrack(String track) {
        this.track = trim(track);
    }

    public String getLayout() {
        return layout;
    }

    public void setLayout(String layout) {
        this.layout = trim(layout);
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = trim(eventName);
    }

    public String getCar() {
        return car;
    }

    public String getWeather() {
        return weather;
    }

    public void setWeather(String weather) {
        this.weather = trim(weather);
    }

    public String getWeatherBehaviour() {
        return weatherBehaviour;
    }

    public void setWeatherBehaviour(String weatherBehaviour) {
        this.weatherBehaviour = trim(weatherBehaviour);
    }

    public Long getTargetServerInstanceId() {
        return targetServerInstanceId;
    }

    public void setTargetServerInstanceId(Long targetServerInstanceId) {
        this.targetServerInstanceId = targetServerInstanceId;
    }

    public String getTargetServerName() {
        return targetServerName;
    }

    public void setTargetServerName(String targetServerName) {
        this.targetServerName = trim(targetServerName);
    }

    public Integer getMaxPlayers() {
        return maxPlayers;
    }

    public void setMaxPlayers(Integer maxPlayers) {
        this.maxPlayers = maxPlayers;
    }

    public Integer getQualifyMinutes() {
        return qualifyMinutes;
    }

    public void setQualifyMinutes(Integer qualifyMinutes) {
        this.qualifyMinutes = qualifyMinutes;
    }

    public Boolean getRaceByLaps() {
        return raceByLaps;
    }

    public void setRaceByLaps(Boolean raceByLaps) {
        this.raceByLaps = raceByLaps;
    }

    public Integer getRaceMinutes() {
        return raceMinutes;
    }

    public void setRaceMinutes(Integer raceMinutes) {
        this.raceMinutes = raceMinutes;
    }

    public Integer getRaceLaps() {
        return raceLaps;
    }

    public void setRaceLaps(Integer raceLaps) {
        this.raceLaps = raceLaps;
    }

    public String getCarSelectionType() {
        return carSelectionType;
    }

    public void setCarSelectionType(String carSelectionType) {
        this.carSelectionType = trim(carSelectionType);
    }

    public String getSelectedCarsJson() {
        return selectedCarsJson;
    }

    public void setSelectedCarsJson(String selectedCarsJson) {
        this.selectedCarsJson = trim(selectedCarsJson);
    }

    public String getCarClass() {
        return carClass;
    }

    public void setCarClass(String carClass) {
        this.carClass = trim(carClass);
    }

    public Integer getSessionStartHour() {
        return sessionStartHour;
    }

    public void setSessionStartHour(Integer sessionStartHour) {
        this.sessionStartHour = sessionStartHour;
    }

    public Integer getSessionStartMinute() {
        return sessionStartMinute;
    }

    public void setSessionStartMinute(Integer sessionStartMinute) {
        this.sessionStartMinute = sessionStartMinute;
    }

    public Integer getTimeMultiplierIndex() {
        return timeMultiplierIndex;
    }

    public void setTimeMultiplierIndex(Integer timeMultiplierIndex) {
        this.timeMultiplierIndex = timeMultiplierIndex;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = trim(status);
    }

    public int getTargetVotes() {
        return targetVotes;
    }

    public void setTargetVotes(int targetVotes) {
        this.targetVotes = targetVotes;
    }

    public LocalDateTime getScheduledAt() {
        return scheduledAt;
    }

    public void setScheduledAt(LocalDateTime scheduledAt) {
        this.scheduledAt = scheduledAt;
    }

    public LocalDateTime getExpiresAt() {
        return expiresAt;
    }

    public void setExpiresAt(LocalDateTime expiresAt) {
        this.expiresAt = expiresAt;
    }

    public void setAcceptedAt(LocalDateTime acceptedAt) {
        this.acceptedAt = acceptedAt;
    }

    public LocalDateTime getCompletedAt() {
        return completedAt;
    }

    public void setCompletedAt(LocalDateTime completedAt) {
        this.completedAt = completedAt;
    }

    public void setCreatedAt(LocalDateTime createdAt) {
        this.createdAt = createdAt;
    }

    public Long getGeneratedProfileId() {
        return generatedProfileId;
    }

    public void setGeneratedProfileId(Long generatedProfileId) {
        this.generatedProfileId = generatedProfileId;
    }

    public void setGeneratedProfileName(String generatedProfileName) {
        this.generatedProfileName = trim(generatedProfileName);
    }

    public String getScheduledRuleId() {
        return scheduledRuleId;
    }

    public void setScheduledRuleId(String scheduledRuleId) {
        this.scheduledRuleId = trim(scheduledRuleId);
    }

    // Trims both ends and passes null through, so a blank title or description is stored as an
    // empty string rather than null.
    private String trim(String value) {
        return value == null ? null : value.trim();
    }

}
