/*
 * Keeps a driver name that was seen but not yet tied to a profile, with when it was first and last
 * seen and a source label. The unique constraint on driver_name allows one row per name. A claim
 * is recorded in claimedAt and the optional claimedByProfile, and isClaimed reads those two
 * fields.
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

@Entity
@Table(
        name = "ace_unclaimed_driver_alias",
        indexes = {
                @Index(name = "idx_unclaimed_alias_name_claimed", columnList = "driver_name, claimed_at"),
                @Index(name = "idx_unclaimed_alias_profile", columnList = "claimed_by_profile_id")
        },
        uniqueConstraints = {
                @UniqueConstraint(name = "uk_unclaimed_driver_alias_name", columnNames = {"driver_name"})
        }
)
public class UnclaimedDriverAlias extends AbstractPersistence {

    // Unique across the table and trimmed on set, so " abc" and "abc" both store "abc" and collide
    // on the unique constraint.
    @Column(name = "driver_name", nullable = false, length = 255)
    private String driverName;

    @Column(name = "first_seen_at", nullable = false)
    private LocalDateTime firstSeenAt;

    @Column(name = "last_seen_at", nullable = false)
    private LocalDateTime lastSeenAt;

    @Column(name = "source", length = 80)
    private String source;

    @Column(name = "claimed_at")
    private LocalDateTime claimedAt;

    // Optional, unlike the profile links of the other alias and vote entities, so the column stays
    // null while the name is unclaimed.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "claimed_by_profile_id")
    private DriverProfile claimedByProfile;

    public String getDriverName() {
        return driverName;
    }

    public void setDriverName(String driverName) {
        this.driverName = trim(driverName);
    }

    public LocalDateTime getFirstSeenAt() {
        return firstSeenAt;
    }

    public void setFirstSeenAt(LocalDateTime firstSeenAt) {
        this.firstSeenAt = firstSeenAt;
    }

    public void setLastSeenAt(LocalDateTime lastSeenAt) {
        this.lastSeenAt = lastSeenAt;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = trim(source);
    }

    public void setClaimedAt(LocalDateTime claimedAt) {
        this.claimedAt = claimedAt;
    }

    public DriverProfile getClaimedByProfile() {
        return claimedByProfile;
    }

    public void setClaimedByProfile(DriverProfile claimedByProfile) {
        this.claimedByProfile = claimedByProfile;
    }

    // Either field alone counts as claimed: a row with only claimedAt set, or only a profile set,
    // returns true; both null returns false.
    public boolean isClaimed() {
        return claimedAt != null || claimedByProfile != null;
    }

    private String trim(String value) {
        return value == null ? null : value.trim();
    }

}
