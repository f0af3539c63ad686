/*
 * JPA entity for a driver, stored in ace_driver_profile. Both the steam id and the slug must be
 * unique across rows. The string setters trim their input before storing it.
 */
package de.fenlatix.ace.persistence;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

@Entity
@Table(name = "ace_driver_profile")
public class DriverProfile extends AbstractPersistence {

	@Column(name = "steam_id64", nullable = false, unique = true, length = 32)
	private String steamId64;

	@Column(name = "display_name", nullable = false, length = 255)
	private String displayName;

	@Column(name = "slug", nullable = false, unique = true, length = 255)
	private String slug;

	/**
	 * A primitive boolean, so a new profile starts as false until setPublicProfile is called.
	 */
	@Column(name = "public_profile", nullable = false)
	private boolean publicProfile;

	/**
	 * Nullable and never set here; it stays null until a caller assigns it.
	 */
	@Column(name = "last_login_at")
	private LocalDateTime lastLoginAt;

	public String getSteamId64() {
		return steamId64;
	}

	public void setSteamId64(String steamId64) {
		this.steamId64 = trim(steamId64);
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = trim(displayName);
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

	/**
	 * Null stays null; other values lose surrounding whitespace.
	 */
	private String trim(String value) {
		return value == null ? null : value.trim();
	}

}
