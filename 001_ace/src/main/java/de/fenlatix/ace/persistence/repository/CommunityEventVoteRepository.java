/*
 * Spring Data repository for votes on community event proposals. It counts votes, checks for or
 * fetches one driver's vote on a proposal, lists the voters, and removes all votes of a proposal.
 */
package de.fenlatix.ace.persistence.repository;

import de.fenlatix.ace.persistence.CommunityEventProposal;
import de.fenlatix.ace.persistence.CommunityEventVote;
import de.fenlatix.ace.persistence.DriverProfile;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.EntityGraph;

public interface CommunityEventVoteRepository extends BasePersistenceRepository<CommunityEventVote> {

    long countByProposal(CommunityEventProposal proposal);

    boolean existsByProposalAndDriverProfile(
            CommunityEventProposal proposal,
            DriverProfile driverProfile
    );

    Optional<CommunityEventVote> findByProposalAndDriverProfile(
            CommunityEventProposal proposal,
            DriverProfile driverProfile
    );

    /**
     * Loads driverProfile together with each vote, oldest vote first.
     */
    @EntityGraph(attributePaths = "driverProfile")
    List<CommunityEventVote> findByProposalOrderByCreatedAtAsc(CommunityEventProposal proposal);

    /**
     * Derived delete: Spring Data loads the matching votes and removes them one entity at a time.
     */
    void deleteByProposal(CommunityEventProposal proposal);
}
