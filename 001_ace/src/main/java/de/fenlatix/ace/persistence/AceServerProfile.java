/*
 * A JPA entity describing a reusable server profile: track and layout, session durations, waiting
 * times, weather, access passwords, car selection lists, an image path and info text, plus
 * visibility, voting, archive and active flags. Its setters store strings trimmed, and the two car
 * JSON fields and the info text go through trimLimited, which throws IllegalArgumentException
 * above 32768 and 8192 characters respectively. Numeric and two Boolean settings are boxed and
 * have no initializers, so null stands for a setting that was never given, and the getters return
 * it as is. Server instances reference a profile through an eagerly fetched many-to-one link.
 */
package de.fenlatix.ace.persistence;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

@Entity
@Table(name = "ace_server_profile")
public class AceServerProfile extends AbstractNamedPersistence {

    /**
     * Cap for both selectedCarsJson and excludedCarsJson, counted after trimming.
     */
    private static final int MAX_SETUP_JSON_LENGTH = 32768;
    /**
     * Cap for infoText, also counted after trimming; 8192 characters pass and 8193 throw.
     */
    private static final int MAX_INFO_TEXT_LENGTH = 8192;

    @Column(name = "description", length = 1000)
    private String description;

    /**
     * These three flags default to false for new objects and carry no nullable=false on their
     * columns.
     */
    @Column(name = "public_visible")
    private boolean publicVisible;

    @Column(name = "voting_enabled")
    private boolean votingEnabled;

    @Column(name = "archived")
    private boolean archived;

    /**
     * Category, track, layout, event name, game mode and server type are stored trimmed; the
     * lengths in the mapping are not checked by the setters.
     */
    @Column(name = "category", length = 100)
    private String category;

    @Column(name = "track", length = 255)
    private String track;

    @Column(name = "layout", length = 255)
    private String layout;

    @Column(name = "event_name", length = 255)
    private String eventName;

    @Column(name = "game_mode", length = 100)
    private String gameMode;

    @Column(name = "server_type", length = 100)
    private String serverType;

    /**
     * maxPlayers and maxPlayersLimit are independent boxed values; nothing here keeps the first at
     * or below the second.
     */
    @Column(name = "max_players")
    private Integer maxPlayers;

    @Column(name = "max_players_limit")
    private Integer maxPlayersLimit;

    /**
     * The three passwords are trimmed like every other string, so " abc " is stored as "abc" and a
     * value made only of spaces becomes empty.
     */
    @Column(name = "driver_password", length = 255)
    private String driverPassword;

    @Column(name = "spectator_password", length = 255)
    private String spectatorPassword;

    @Column(name = "admin_password", length = 255)
    private String adminPassword;

    /**
     * Unlike the boolean getters in AceServerInstance, this returns the raw Boolean, so callers
     * receive null when the value is unset.
     */
    @Column(name = "cycle_enabled")
    private Boolean cycleEnabled;

    /**
     * Both paths are stored as trimmed text without any check that they exist.
     */
    @Column(name = "entry_list_path", length = 1000)
    private String entryListPath;

    @Column(name = "results_path", length = 1000)
    private String resultsPath;

    /**
     * Session durations are boxed and may be null; their units are not fixed by this class, and
     * setters accept any value.
     */
    @Column(name = "practice_duration")
    private Integer practiceDuration;

    @Column(name = "qualify_duration")
    private Integer qualifyDuration;

    @Column(name = "race_duration")
    private Integer raceDuration;

    @Column(name = "warmup_duration")
    private Integer warmupDuration;

    @Column(name = "race_laps")
    private Integer raceLaps;

    /**
     * Boxed like cycleEnabled, so it may read as null alongside a set or unset raceLaps; nothing
     * here ties the two together.
     */
    @Column(name = "race_by_laps")
    private Boolean raceByLaps;

    /**
     * Stored as given with no range check.
     */
    @Column(name = "time_multiplier_index")
    private Integer timeMultiplierIndex;

    /**
     * Hour and minute are kept apart and not range-checked, so values such as 25 or 70 are stored
     * unchanged.
     */
    @Column(name = "session_start_hour")
    private Integer sessionStartHour;

    @Column(name = "session_start_minute")
    private Integer sessionStartMinute;

    /**
     * Waiting times are boxed and unvalidated; minWaitingForPlayers is not checked against
     * maxWaitingForPlayers.
     */
    @Column(name = "max_wait_to_box")
    private Integer maxWaitToBox;

    @Column(name = "overtime_waiting_next_session")
    private Integer overtimeWaitingNextSession;

    @Column(name = "min_waiting_for_players")
    private Integer minWaitingForPlayers;

    @Column(name = "max_waiting_for_players")
    private Integer maxWaitingForPlayers;

    /**
     * Weather and grip settings are free strings, trimmed but not matched against any list of
     * values.
     */
    @Column(name = "weather_type", length = 100)
    private String weatherType;

    @Column(name = "weather_behaviour", length = 100)
    private String weatherBehaviour;

    @Column(name = "initial_grip", length = 100)
    private String initialGrip;

    /**
     * TEXT column holding car JSON; the content is not parsed here, only trimmed and length-capped
     * by the setter.
     */
    @Column(name = "selected_cars_json", columnDefinition = "TEXT")
    private String selectedCarsJson;

    @Column(name = "excluded_cars_json", columnDefinition = "TEXT")
    private String excludedCarsJson;

    @Column(name = "image_path", length = 1000)
    private String imagePath;

    /**
     * TEXT column whose only limit is the 8192-character check in setInfoText.
     */
    @Column(name = "info_text", columnDefinition = "TEXT")
    private String infoText;

    /**
     * Non-nullable primitive, so a new profile starts inactive until setActive(true) is called.
     */
    @Column(name = "active", nullable = false)
    private boolean active;

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = trim(description); }
    public boolean isPublicVisible() { return publicVisible; }
    public void setPublicVisible(boolean publicVisible) { this.publicVisible = publicVisible; }
    public boolean isVotingEnabled() { return votingEnabled; }
    public void setVotingEnabled(boolean votingEnabled) { this.votingEnabled = votingEnabled; }
    public boolean isArchived() { return archived; }
    public void setArchived(boolean archived) { this.archived = archived; }
    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = trim(category); }
    public String getTrack() { return track; }
    public void setTrack(String track) { this.track = trim(track); }
    public String getLayout() { return layout; }
    public void setLayout(String layout) { this.layout = trim(layout); }
    public String getEventName() { return eventName; }
    public void setEventName(String eventName) { this.eventName = trim(eventName); }
    public String getGameMode() { return gameMode; }
    public void setGameMode(String gameMode) { this.gameMode = trim(gameMode); }
    public String getServerType() { return serverType; }
    public void setServerType(String serverType) { this.serverType = trim(serverType); }
    public Integer getMaxPlayers() { return maxPlayers; }
    public void setMaxPlayers(Integer maxPlayers) { this.maxPlayers = maxPlayers; }
    public Integer getMaxPlayersLimit() { return maxPlayersLimit; }
    public void setMaxPlayersLimit(Integer maxPlayersLimit) { this.maxPlayersLimit = maxPlayersLimit; }
    public String getDriverPassword() { return driverPassword; }
    public void setDriverPassword(String driverPassword) { this.driverPassword = trim(driverPassword); }
    public String getSpectatorPassword() { return spectatorPassword; }
    public void setSpectatorPassword(String spectatorPassword) { this.spectatorPassword = trim(spectatorPassword); }
    public String getAdminPassword() { return adminPassword; }
    public void setAdminPassword(String adminPassword) { this.adminPassword = trim(adminPassword); }
    public Boolean getCycleEnabled() { return cycleEnabled; }
    public void setCycleEnabled(Boolean cycleEnabled) { this.cycleEnabled = cycleEnabled; }
    public String getEntryListPath() { return entryListPath; }
    public void setEntryListPath(String entryListPath) { this.entryListPath = trim(entryListPath); }
    public String getResultsPath() { return resultsPath; }
    public void setResultsPath(String resultsPath) { this.resultsPath = trim(resultsPath); }
    public Integer getPracticeDuration() { return practiceDuration; }
    public void setPracticeDuration(Integer practiceDuration) { this.practiceDuration = practiceDuration; }
    public Integer getQualifyDuration() { return qualifyDuration; }
    public void setQualifyDuration(Integer qualifyDuration) { this.qualifyDuration = qualifyDuration; }
    public Integer getRaceDuration() { return raceDuration; }
    public void setRaceDuration(Integer raceDuration) { this.raceDuration = raceDuration; }
    public Integer getWarmupDuration() { return warmupDuration; }
    public void setWarmupDuration(Integer warmupDuration) { this.warmupDuration = warmupDuration; }
    public Integer getRaceLaps() { return raceLaps; }
    public void setRaceLaps(Integer raceLaps) { this.raceLaps = raceLaps; }
    public Boolean getRaceByLaps() { return raceByLaps; }
    public void setRaceByLaps(Boolean raceByLaps) { this.raceByLaps = raceByLaps; }
    public Integer getTimeMultiplierIndex() { return timeMultiplierIndex; }
    public void setTimeMultiplierIndex(Integer timeMultiplierIndex) { this.timeMultiplierIndex = timeMultiplierIndex; }
    public Integer getSessionStartHour() { return sessionStartHour; }
    public void setSessionStartHour(Integer sessionStartHour) { this.sessionStartHour = sessionStartHour; }
    public Integer getSessionStartMinute() { return sessionStartMinute; }
    public void setSessionStartMinute(Integer sessionStartMinute) { this.sessionStartMinute = sessionStartMinute; }
    public Integer getMaxWaitToBox() { return maxWaitToBox; }
    public void setMaxWaitToBox(Integer maxWaitToBox) { this.maxWaitToBox = maxWaitToBox; }
    public Integer getOvertimeWaitingNextSession() { return overtimeWaitingNextSession; }
    public void setOvertimeWaitingNextSession(Integer overtimeWaitingNextSession) { this.overtimeWaitingNextSession = overtimeWaitingNextSession; }
    public Integer getMinWaitingForPlayers() { return minWaitingForPlayers; }
    public void setMinWaitingForPlayers(Integer minWaitingForPlayers) { this.minWaitingForPlayers = minWaitingForPlayers; }
    public Integer getMaxWaitingForPlayers() { return maxWaitingForPlayers; }
    public void setMaxWaitingForPlayers(Integer maxWaitingForPlayers) { this.maxWaitingForPlayers = maxWaitingForPlayers; }
    public String getWeatherType() { return weatherType; }
    public void setWeatherType(String weatherType) { this.weatherType = trim(weatherType); }
    public String getWeatherBehaviour() { return weatherBehaviour; }
    public void setWeatherBehaviour(String weatherBehaviour) { this.weatherBehaviour = trim(weatherBehaviour); }
    public String getInitialGrip() { return initialGrip; }
    public void setInitialGrip(String initialGrip) { this.initialGrip = trim(initialGrip); }
    public String getSelectedCarsJson() { return selectedCarsJson; }
    /**
     * Example: a 40000-character list throws IllegalArgumentException naming selectedCarsJson, and
     * the field keeps its previous value.
     */
    public void setSelectedCarsJson(String selectedCarsJson) { this.selectedCarsJson = trimLimited(selectedCarsJson, "selectedCarsJson", MAX_SETUP_JSON_LENGTH); }
    public String getExcludedCarsJson() { return excludedCarsJson; }
    public void setExcludedCarsJson(String excludedCarsJson) { this.excludedCarsJson = trimLimited(excludedCarsJson, "excludedCarsJson", MAX_SETUP_JSON_LENGTH); }
    public String getImagePath() { return imagePath; }
    public void setImagePath(String imagePath) { this.imagePath = trim(imagePath); }
    public String getInfoText() { return infoText; }
    /**
     * Trailing newlines or spaces are removed before the 8192 limit is applied, so they never
     * count against it.
     */
    public void setInfoText(String infoText) { this.infoText = trimLimited(infoText, "infoText", MAX_INFO_TEXT_LENGTH); }
    public boolean isActive() { return active; }
    public void setActive(boolean active) { this.active = active; }

    /**
     * Null stays null; other values lose leading and trailing whitespace.
     */
    private String trim(String value) {
        return value == null ? null : value.trim();
    }

    /**
     * The same rule as in AceServerInstance: the trimmed length is compared, null is returned
     * unchecked, and the German message names the field and the limit.
     */
    private String trimLimited(String value, String fieldName, int maxLength) {
        String trimmed = trim(value);
        if (trimmed != null && trimmed.length() > maxLength) {
            throw new IllegalArgumentException(fieldName + " darf maximal " + maxLength + " Zeichen enthalten.");
        }
        return trimmed;
    }
}
