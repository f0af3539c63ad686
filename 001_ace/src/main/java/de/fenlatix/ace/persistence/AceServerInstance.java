/*
 * A JPA entity holding the settings of one server instance: its ports, start and restart flags,
 * process options, an eagerly loaded profile, a preset restart schedule and community voting
 * limits. Field initializers supply defaults for newly constructed objects, while loading a row
 * overwrites them with the stored column values, so a null column leaves null in the wrapper-typed
 * fields. Most string setters pass the value through trim, and the schedule items JSON goes
 * through trimLimited, which throws instead of storing an oversized value. The two Boolean flags
 * are read through boolean getters that map null to opposite defaults: true for appending the
 * track, false for the schedule.
 */
package de.fenlatix.ace.persistence;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

@Entity
@Table(name = "ace_server_instance")
public class AceServerInstance extends AbstractNamedPersistence {

    /**
     * Upper bound in characters for restartScheduleItemsJson, checked by trimLimited after
     * trimming, so a value of 32768 characters is stored and one of 32769 throws.
     */
    private static final int MAX_SCHEDULE_JSON_LENGTH = 32768;

    /**
     * The 1000 here is only the column size; setDescription trims but does not compare against it.
     */
    @Column(name = "description", length = 1000)
    private String description;

    /**
     * New instances start enabled; sortOrder below starts at 0 as a primitive default.
     */
    @Column(name = "enabled", nullable = false)
    private boolean enabled = true;

    @Column(name = "sort_order", nullable = false)
    private int sortOrder;

    /**
     * Stored trimmed by its setter; no length check happens in Java.
     */
    @Column(name = "server_name_suffix", length = 255)
    private String serverNameSuffix;

    // Wenn true, wird die aktuelle Strecke an den Servernamen angehängt.
    // Ein fehlender Wert (null) zählt ebenfalls als true.
    @Column(name = "append_track_to_server_name")
    private Boolean appendTrackToServerName = Boolean.TRUE;

    // Optionale Veröffentlichung dieser Server-Instanz auf einer öffentlichen Server-Seite.
    @Column(name = "public_server_page", nullable = false)
    private boolean publicServerPage;

    // Optionaler eigener Slug für die öffentliche Server-Seite.
    @Column(name = "public_page_slug", length = 180)
    private String publicPageSlug;

    /**
     * Eager fetching loads the profile together with the instance. The join column is not declared
     * non-null, so getProfile can return null and callers must allow for that.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "profile_id")
    private AceServerProfile profile;

    /**
     * The three ports are primitive and non-nullable, so an unset port reads as 0; the setters
     * accept any int without range or overlap checks.
     */
    @Column(name = "tcp_port", nullable = false)
    private int tcpPort;

    @Column(name = "udp_port", nullable = false)
    private int udpPort;

    @Column(name = "http_port", nullable = false)
    private int httpPort;

    @Column(name = "auto_start", nullable = false)
    private boolean autoStart;

    // Wine- und CPU-Performance-Optionen der Instanz.
    @Column(name = "wine_esync_enabled", nullable = false)
    private boolean wineEsyncEnabled = true;

    /**
     * Unlike esync, which starts true, fsync starts false for a new instance.
     */
    @Column(name = "wine_fsync_enabled", nullable = false)
    private boolean wineFsyncEnabled;

    @Column(name = "cpu_affinity_enabled", nullable = false)
    private boolean cpuAffinityEnabled;

    /**
     * Kept as free text after trimming; nothing here parses or validates the core list.
     */
    @Column(name = "cpu_affinity_cores", length = 100)
    private String cpuAffinityCores;

    /**
     * Primitive flag without nullable=false on the column, defaulting to false for new objects.
     */
    @Column(name = "auto_restart_on_crash")
    private boolean autoRestartOnCrash;

    /**
     * Held as a plain flag that callers set and clear; this class never changes it on its own.
     */
    @Column(name = "restart_required")
    private boolean restartRequired;

    // Preset-Zeitplan für diese Instanz.
    @Column(name = "restart_schedule_enabled")
    private Boolean restartScheduleEnabled = false;

    /**
     * Timezone identifier kept as a string; it is trimmed but not checked as a valid zone here.
     */
    @Column(name = "restart_schedule_timezone", length = 100)
    private String restartScheduleTimezone = "Europe/Berlin";

    /**
     * Boxed value, so it can be null for rows that lack it even though new objects start at 30.
     */
    @Column(name = "restart_schedule_grace_seconds")
    private Integer restartScheduleGraceSeconds = 30;

    /**
     * Seven comma-separated values kept as one string of at most 50 characters; nothing here
     * splits or checks it.
     */
    @Column(name = "restart_schedule_days", length = 50)
    private String restartScheduleDays = "1,2,3,4,5,6,7";

    /**
     * Five characters fit the default form "19:00"; the setter only trims, so a longer value is
     * rejected only when written to the column, not here.
     */
    @Column(name = "restart_schedule_time", length = 5)
    private String restartScheduleTime = "19:00";

    @Column(name = "restart_schedule_preset_name", length = 255)
    private String restartSchedulePresetName;

    /**
     * Mode is a free string; the setter trims it but does not check it against any fixed set of
     * values.
     */
    @Column(name = "restart_schedule_mode", length = 50)
    private String restartScheduleMode = "applyPresetAndRestartIfRunning";

    // Minuten-Slot der letzten Ausführung des Zeitplans.
    @Column(name = "restart_schedule_last_run_minute", length = 32)
    private String restartScheduleLastRunMinute;

    /**
     * TEXT column with no length in the mapping; the 32768-character cap is enforced only by the
     * setter.
     */
    @Column(name = "restart_schedule_items_json", columnDefinition = "TEXT")
    private String restartScheduleItemsJson;

    // Einstellungen für das Community-Voting.
    @Column(name = "community_voting_enabled", nullable = false)
    private boolean communityVotingEnabled;

    /**
     * Voting limits are boxed Integers with defaults for new objects; setters store them
     * unchecked, so null, zero or negative values are accepted.
     */
    @Column(name = "community_voting_target_votes")
    private Integer communityVotingTargetVotes = 5;

    @Column(name = "community_voting_duration_minutes")
    private Integer communityVotingDurationMinutes = 120;

    @Column(name = "community_voting_max_active_per_user")
    private Integer communityVotingMaxActivePerUser = 1;

    @Column(name = "community_voting_max_players")
    private Integer communityVotingMaxPlayers = 24;

    @Column(name = "community_voting_max_qualify_minutes")
    private Integer communityVotingMaxQualifyMinutes = 30;

    @Column(name = "community_voting_max_race_minutes")
    private Integer communityVotingMaxRaceMinutes = 60;

    @Column(name = "community_voting_max_race_laps")
    private Integer communityVotingMaxRaceLaps = 40;

    /**
     * Restart mode for voting, trimmed on write and otherwise unchecked.
     */
    @Column(name = "community_voting_restart_mode", length = 50)
    private String communityVotingRestartMode = "applyPresetRestartAfterRace";

    public String getDescription() { return description; }
    /**
     * Trimming means surrounding whitespace never reaches the database; a whitespace-only input
     * becomes an empty string, not null.
     */
    public void setDescription(String description) { this.description = trim(description); }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public int getSortOrder() { return sortOrder; }
    public void setSortOrder(int sortOrder) { this.sortOrder = sortOrder; }
    public String getServerNameSuffix() { return serverNameSuffix; }
    public void setServerNameSuffix(String serverNameSuffix) { this.serverNameSuffix = trim(serverNameSuffix); }

    /**
     * Only an explicit FALSE yields false; comparing with Boolean.FALSE.equals avoids the
     * NullPointerException that unboxing a null field would throw.
     */
    public boolean isAppendTrackToServerName() {
        return !Boolean.FALSE.equals(appendTrackToServerName);
    }

    /**
     * Stores null unchanged, which the getter above still reports as true.
     */
    public void setAppendTrackToServerName(Boolean appendTrackToServerName) {
        this.appendTrackToServerName = appendTrackToServerName;
    }

    public boolean isPublicServerPage() { return publicServerPage; }
    public void setPublicServerPage(boolean publicServerPage) { this.publicServerPage = publicServerPage; }
    public String getPublicPageSlug() { return publicPageSlug; }
    public void setPublicPageSlug(String publicPageSlug) { this.publicPageSlug = trim(publicPageSlug); }
    public AceServerProfile getProfile() { return profile; }
    public void setProfile(AceServerProfile profile) { this.profile = profile; }
    public int getTcpPort() { return tcpPort; }
    public void setTcpPort(int tcpPort) { this.tcpPort = tcpPort; }
    public int getUdpPort() { return udpPort; }
    public void setUdpPort(int udpPort) { this.udpPort = udpPort; }
    public int getHttpPort() { return httpPort; }
    public void setHttpPort(int httpPort) { this.httpPort = httpPort; }
    public boolean isAutoStart() { return autoStart; }
    public void setAutoStart(boolean autoStart) { this.autoStart = autoStart; }

    public boolean isWineEsyncEnabled() { return wineEsyncEnabled; }
    public void setWineEsyncEnabled(boolean wineEsyncEnabled) { this.wineEsyncEnabled = wineEsyncEnabled; }
    public boolean isWineFsyncEnabled() { return wineFsyncEnabled; }
    public void setWineFsyncEnabled(boolean wineFsyncEnabled) { this.wineFsyncEnabled = wineFsyncEnabled; }
    public boolean isCpuAffinityEnabled() { return cpuAffinityEnabled; }
    public void setCpuAffinityEnabled(boolean cpuAffinityEnabled) { this.cpuAffinityEnabled = cpuAffinityEnabled; }
    public String getCpuAffinityCores() { return cpuAffinityCores; }
    public void setCpuAffinityCores(String cpuAffinityCores) { this.cpuAffinityCores = trim(cpuAffinityCores); }

    public boolean isAutoRestartOnCrash() { return autoRestartOnCrash; }
    public void setAutoRestartOnCrash(boolean autoRestartOnCrash) { this.autoRestartOnCrash = autoRestartOnCrash; }
    public boolean isRestartRequired() { return restartRequired; }
    public void setRestartRequired(boolean restartRequired) { this.restartRequired = restartRequired; }

    /**
     * The opposite null rule to isAppendTrackToServerName: null and FALSE both read as false, so
     * only an explicit TRUE enables the schedule.
     */
    public boolean isRestartScheduleEnabled() { return Boolean.TRUE.equals(restartScheduleEnabled); }
    public void setRestartScheduleEnabled(Boolean restartScheduleEnabled) { this.restartScheduleEnabled = restartScheduleEnabled; }
    public String getRestartScheduleTimezone() { return restartScheduleTimezone; }
    public void setRestartScheduleTimezone(String restartScheduleTimezone) { this.restartScheduleTimezone = trim(restartScheduleTimezone); }
    /**
     * Returns the boxed value, so callers may receive null for a loaded row even though new
     * objects start at 30.
     */
    public Integer getRestartScheduleGraceSeconds() { return restartScheduleGraceSeconds; }
    public void setRestartScheduleGraceSeconds(Integer restartScheduleGraceSeconds) { this.restartScheduleGraceSeconds = restartScheduleGraceSeconds; }
    public String getRestartScheduleDays() { return restartScheduleDays; }
    public void setRestartScheduleDays(String restartScheduleDays) { this.restartScheduleDays = trim(restartScheduleDays); }
    public String getRestartScheduleTime() { return restartScheduleTime; }
    public void setRestartScheduleTime(String restartScheduleTime) { this.restartScheduleTime = trim(restartScheduleTime); }
    public String getRestartSchedulePresetName() { return restartSchedulePresetName; }
    public void setRestartSchedulePresetName(String restartSchedulePresetName) { this.restartSchedulePresetName = trim(restartSchedulePresetName); }
    public String getRestartScheduleMode() { return restartScheduleMode; }
    public void setRestartScheduleMode(String restartScheduleMode) { this.restartScheduleMode = trim(restartScheduleMode); }
    public String getRestartScheduleLastRunMinute() { return restartScheduleLastRunMinute; }
    public void setRestartScheduleLastRunMinute(String restartScheduleLastRunMinute) { this.restartScheduleLastRunMinute = trim(restartScheduleLastRunMinute); }
    public String getRestartScheduleItemsJson() { return restartScheduleItemsJson; }
    /**
     * Trims first, then checks the length; on failure the exception leaves the previous field
     * value untouched.
     */
    public void setRestartScheduleItemsJson(String restartScheduleItemsJson) { this.restartScheduleItemsJson = trimLimited(restartScheduleItemsJson, "restartScheduleItemsJson", MAX_SCHEDULE_JSON_LENGTH); }

    public boolean isCommunityVotingEnabled() { return communityVotingEnabled; }
    public void setCommunityVotingEnabled(boolean communityVotingEnabled) { this.communityVotingEnabled = communityVotingEnabled; }
    public Integer getCommunityVotingTargetVotes() { return communityVotingTargetVotes; }
    public void setCommunityVotingTargetVotes(Integer communityVotingTargetVotes) { this.communityVotingTargetVotes = communityVotingTargetVotes; }
    public Integer getCommunityVotingDurationMinutes() { return communityVotingDurationMinutes; }
    public void setCommunityVotingDurationMinutes(Integer communityVotingDurationMinutes) { this.communityVotingDurationMinutes = communityVotingDurationMinutes; }
    public Integer getCommunityVotingMaxActivePerUser() { return communityVotingMaxActivePerUser; }
    public void setCommunityVotingMaxActivePerUser(Integer communityVotingMaxActivePerUser) { this.communityVotingMaxActivePerUser = communityVotingMaxActivePerUser; }
    public Integer getCommunityVotingMaxPlayers() { return communityVotingMaxPlayers; }
    public void setCommunityVotingMaxPlayers(Integer communityVotingMaxPlayers) { this.communityVotingMaxPlayers = communityVotingMaxPlayers; }
    public Integer getCommunityVotingMaxQualifyMinutes() { return communityVotingMaxQualifyMinutes; }
    public void setCommunityVotingMaxQualifyMinutes(Integer communityVotingMaxQualifyMinutes) { this.communityVotingMaxQualifyMinutes = communityVotingMaxQualifyMinutes; }
    public Integer getCommunityVotingMaxRaceMinutes() { return communityVotingMaxRaceMinutes; }
    public void setCommunityVotingMaxRaceMinutes(Integer communityVotingMaxRaceMinutes) { this.communityVotingMaxRaceMinutes = communityVotingMaxRaceMinutes; }
    public Integer getCommunityVotingMaxRaceLaps() { return communityVotingMaxRaceLaps; }
    public void setCommunityVotingMaxRaceLaps(Integer communityVotingMaxRaceLaps) { this.communityVotingMaxRaceLaps = communityVotingMaxRaceLaps; }
    public String getCommunityVotingRestartMode() { return communityVotingRestartMode; }
    public void setCommunityVotingRestartMode(String communityVotingRestartMode) { this.communityVotingRestartMode = trim(communityVotingRestartMode); }

    /**
     * Null passes through as null, while an all-whitespace string becomes an empty string rather
     * than null.
     */
    private String trim(String value) {
        return value == null ? null : value.trim();
    }

    /**
     * Length is measured after trimming, so 32768 characters padded with spaces on both sides
     * still pass. The message is German and names the field and the limit, and null is returned as
     * null without a check.
     */
    private String trimLimited(String value, String fieldName, int maxLength) {
        String trimmed = trim(value);
        if (trimmed != null && trimmed.length() > maxLength) {
            throw new IllegalArgumentException(fieldName + " darf maximal " + maxLength + " Zeichen enthalten.");
        }
        return trimmed;
    }
}
