/*
 * Maps one driver's profile to the ace_driver_profile table through JPA, with base fields
 * inherited from AbstractPersistence. The stored data falls into groups: identity (steamId64,
 * displayName, slug, real names), steam-prefixed values with their sync time, profile text and
 * images, racing hardware, and social links. Every String setter passes its argument through the
 * private trim helper before storing it, while the Integer, boolean and LocalDateTime setters
 * store their argument unchanged. Getters return the stored value as it is. No setter checks
 * lengths or required columns, so those limits are enforced only by the schema when the entity is
 * flushed.
 */
package de.fenlatix.ace.persistence;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

@Entity
@Table(name = "ace_driver_profile")
public class DriverProfile extends AbstractPersistence {

    /**
     * Unique and required, so the database rejects a second profile with the same value. Because
     * the setter trims, " abc" and "abc" both store as "abc" and collide.
     */
    @Column(name = "steam_id64", nullable = false, unique = true, length = 32)
    private String steamId64;

    /**
     * Required by the schema only. A whitespace-only name still passes this class, because trim
     * turns it into an empty string rather than null.
     */
    @Column(name = "display_name", nullable = false, length = 255)
    private String displayName;

    @Column(name = "first_name", length = 255)
    private String firstName;

    @Column(name = "last_name", length = 255)
    private String lastName;

    @Column(name = "nickname", length = 255)
    private String nickname;

    /**
     * Only 10 characters wide. The setter trims surrounding spaces but never shortens longer text,
     * so anything still over 10 characters is left for the database to handle.
     */
    @Column(name = "nation", length = 10)
    private String nation;

    /**
     * Nullable wrapper, so an unknown year is stored as NULL. The setter applies no range check.
     */
    @Column(name = "year_of_birth")
    private Integer yearOfBirth;

    /**
     * A second unique key next to steamId64, and also required. It is trimmed like the other
     * strings, so two slugs that differ only in surrounding spaces store the same value and
     * conflict.
     */
    @Column(name = "slug", nullable = false, unique = true, length = 255)
    private String slug;

    /**
     * Primitive boolean, so a freshly constructed profile is not public until
     * setPublicProfile(true) is called. This entity can never write NULL to the column.
     */
    @Column(name = "public_profile", nullable = false)
    private boolean publicProfile;

    /**
     * LocalDateTime carries no zone or offset, so the meaning of the stored time depends on the
     * clock the caller used; the same holds for steamLastSyncedAt.
     */
    @Column(name = "last_login_at")
    private LocalDateTime lastLoginAt;

    @Column(name = "steam_persona_name", length = 255)
    private String steamPersonaName;

    @Column(name = "steam_avatar_url", length = 512)
    private String steamAvatarUrl;

    @Column(name = "steam_profile_url", length = 512)
    private String steamProfileUrl;

    @Column(name = "profile_image_url", length = 512)
    private String profileImageUrl;

    @Column(name = "profile_banner_url", length = 512)
    private String profileBannerUrl;

    /**
     * Nullable and stays NULL until a caller records a sync. It is set independently of
     * lastLoginAt.
     */
    @Column(name = "steam_last_synced_at")
    private LocalDateTime steamLastSyncedAt;

    @Column(name = "team", length = 255)
    private String team;

    @Column(name = "sponsor", length = 255)
    private String sponsor;

    /**
     * The widest text column of this entity at 2000 characters. Trimming removes only leading and
     * trailing whitespace, so inner line breaks of a multi-line bio are kept.
     */
    @Column(name = "profile_bio", length = 2000)
    private String profileBio;

    @Column(name = "favorite_car", length = 255)
    private String favoriteCar;

    @Column(name = "favorite_track", length = 255)
    private String favoriteTrack;

    @Column(name = "rig", length = 512)
    private String rig;

    @Column(name = "wheelbase", length = 255)
    private String wheelbase;

    @Column(name = "wheel", length = 255)
    private String wheel;

    @Column(name = "pedals", length = 255)
    private String pedals;

    @Column(name = "display_setup", length = 255)
    private String displaySetup;

    /**
     * A free-text field of 1000 characters held alongside the separate rig, wheelbase, wheel,
     * pedals and displaySetup columns. Nothing in this class keeps it in step with them.
     */
    @Column(name = "hardware", length = 1000)
    private String hardware;

    @Column(name = "twitch_url", length = 512)
    private String twitchUrl;

    @Column(name = "youtube_url", length = 512)
    private String youtubeUrl;

    @Column(name = "tiktok_url", length = 512)
    private String tiktokUrl;

    @Column(name = "instagram_url", length = 512)
    private String instagramUrl;

    @Column(name = "x_url", length = 512)
    private String xUrl;

    @Column(name = "facebook_url", length = 512)
    private String facebookUrl;

    @Column(name = "discord_name", length = 255)
    private String discordName;

    @Column(name = "website_url", length = 512)
    private String websiteUrl;

    public String getSteamId64() {
        return steamId64;
    }

    public void setSteamId64(String steamId64) {
        // Since the stored value is trimmed, lookups by steamId64 must also use trimmed input, or
        // a padded query value will not match.
        this.steamId64 = trim(steamId64);
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = trim(displayName);
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = trim(firstName);
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = trim(lastName);
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = trim(nickname);
    }

    public String getNation() {
        return nation;
    }

    public void setNation(String nation) {
        this.nation = trim(nation);
    }

    public Integer getYearOfBirth() {
        return yearOfBirth;
    }

    public void setYearOfBirth(Integer yearOfBirth) {
        this.yearOfBirth = yearOfBirth;
    }

    public String getSlug() {
        return slug;
    }

    public void setSlug(String slug) {
        this.slug = trim(slug);
    }

    public boolean isPublicProfile() {
        return publicProfile;
    }

    public void setPublicProfile(boolean publicProfile) {
        this.publicProfile = publicProfile;
    }

    public LocalDateTime getLastLoginAt() {
        return lastLoginAt;
    }

    public void setLastLoginAt(LocalDateTime lastLoginAt) {
        this.lastLoginAt = lastLoginAt;
    }

    public String getSteamPersonaName() {
        return steamPersonaName;
    }

    public void setSteamPersonaName(String steamPersonaName) {
        this.steamPersonaName = trim(steamPersonaName);
    }

    public String getSteamAvatarUrl() {
        return steamAvatarUrl;
    }

    public void setSteamAvatarUrl(String steamAvatarUrl) {
        this.steamAvatarUrl = trim(steamAvatarUrl);
    }

    public String getSteamProfileUrl() {
        return steamProfileUrl;
    }

    public void setSteamProfileUrl(String steamProfileUrl) {
        this.steamProfileUrl = trim(steamProfileUrl);
    }

    public LocalDateTime getSteamLastSyncedAt() {
        return steamLastSyncedAt;
    }

    public void setSteamLastSyncedAt(LocalDateTime steamLastSyncedAt) {
        this.steamLastSyncedAt = steamLastSyncedAt;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }

    public void setProfileImageUrl(String profileImageUrl) {
        this.profileImageUrl = trim(profileImageUrl);
    }

    public String getProfileBannerUrl() {
        return profileBannerUrl;
    }

    public void setProfileBannerUrl(String profileBannerUrl) {
        this.profileBannerUrl = trim(profileBannerUrl);
    }

    public String getTeam() {
        return team;
    }

    public void setTeam(String team) {
        this.team = trim(team);
    }

    public String getSponsor() {
        return sponsor;
    }

    public void setSponsor(String sponsor) {
        this.sponsor = trim(sponsor);
    }

    public String getProfileBio() {
        return profileBio;
    }

    public void setProfileBio(String profileBio) {
        this.profileBio = trim(profileBio);
    }

    public String getFavoriteCar() {
        return favoriteCar;
    }

    public void setFavoriteCar(String favoriteCar) {
        this.favoriteCar = trim(favoriteCar);
    }

    public String getFavoriteTrack() {
        return favoriteTrack;
    }

    public void setFavoriteTrack(String favoriteTrack) {
        this.favoriteTrack = trim(favoriteTrack);
    }

    public String getRig() {
        return rig;
    }

    public void setRig(String rig) {
        this.rig = trim(rig);
    }

    public String getWheelbase() {
        return wheelbase;
    }

    public void setWheelbase(String wheelbase) {
        this.wheelbase = trim(wheelbase);
    }

    public String getWheel() {
        return wheel;
    }

    public void setWheel(String wheel) {
        this.wheel = trim(wheel);
    }

    public String getPedals() {
        return pedals;
    }

    public void setPedals(String pedals) {
        this.pedals = trim(pedals);
    }

    public String getDisplaySetup() {
        return displaySetup;
    }

    public void setDisplaySetup(String displaySetup) {
        this.displaySetup = trim(displaySetup);
    }

    public String getHardware() {
        return hardware;
    }

    public void setHardware(String hardware) {
        this.hardware = trim(hardware);
    }

    public String getTwitchUrl() {
        return twitchUrl;
    }

    public void setTwitchUrl(String twitchUrl) {
        this.twitchUrl = trim(twitchUrl);
    }

    public String getYoutubeUrl() {
        return youtubeUrl;
    }

    public void setYoutubeUrl(String youtubeUrl) {
        this.youtubeUrl = trim(youtubeUrl);
    }

    public String getTiktokUrl() {
        return tiktokUrl;
    }

    public void setTiktokUrl(String tiktokUrl) {
        this.tiktokUrl = trim(tiktokUrl);
    }

    public String getInstagramUrl() {
        return instagramUrl;
    }

    public void setInstagramUrl(String instagramUrl) {
        this.instagramUrl = trim(instagramUrl);
    }

    public String getXUrl() {
        return xUrl;
    }

    public void setXUrl(String xUrl) {
        this.xUrl = trim(xUrl);
    }

    public String getFacebookUrl() {
        return facebookUrl;
    }

    public void setFacebookUrl(String facebookUrl) {
        this.facebookUrl = trim(facebookUrl);
    }

    public String getDiscordName() {
        return discordName;
    }

    public void setDiscordName(String discordName) {
        this.discordName = trim(discordName);
    }

    public String getWebsiteUrl() {
        return websiteUrl;
    }

    public void setWebsiteUrl(String websiteUrl) {
        this.websiteUrl = trim(websiteUrl);
    }

    /**
     * Returns null for null and otherwise String.trim(). That call strips leading and trailing
     * characters up to U+0020, such as spaces, tabs and line breaks, but not other Unicode
     * whitespace. For example " Max" followed by a tab becomes "Max", and "   " becomes an empty
     * string.
     */
    private String trim(String value) {
        return value == null ? null : value.trim();
    }
}
