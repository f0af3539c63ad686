/*
 * Records one driver's vote on one community event proposal, linking both through required lazy
 * many-to-one relations. The unique constraint on proposal and driver allows at most one vote per
 * driver per proposal, so a second insert for the same pair is refused by the database.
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
        name = "ace_community_event_vote",
        indexes = {
                @Index(name = "idx_community_vote_proposal", columnList = "proposal_id"),
                @Index(name = "idx_community_vote_driver", columnList = "driver_profile_id")
        },
        uniqueConstraints = {
                @UniqueConstraint(name = "uk_community_vote_driver", columnNames = {"proposal_id", "driver_profile_id"})
        }
)
public class CommunityEventVote extends AbstractPersistence {

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "proposal_id", nullable = false)
    private CommunityEventProposal proposal;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "driver_profile_id", nullable = false)
    private DriverProfile driverProfile;

    // Not filled automatically: it is set through setCreatedAt, independently of the inherited
    // createDate that is filled on insert.
    @Column(name = "created_at", nullable = false)
    private LocalDateTime createdAt;

    public void setProposal(CommunityEventProposal proposal) {
        this.proposal = proposal;
    }

    public DriverProfile getDriverProfile() {
        return driverProfile;
    }

    public void setDriverProfile(DriverProfile driverProfile) {
        this.driverProfile = driverProfile;
    }

    public void setCreatedAt(LocalDateTime createdAt) {
        this.createdAt = createdAt;
    }

}
