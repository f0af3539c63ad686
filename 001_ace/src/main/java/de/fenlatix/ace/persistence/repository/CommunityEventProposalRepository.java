/*
 * Spring Data repository for community event proposals. Most list queries return the newest
 * proposals first and cap the result at 50 or 100, optionally filtered by status. Per-driver
 * lookups and counts are keyed by author, status and target server instance.
 */
package de.fenlatix.ace.persistence.repository;

import de.fenlatix.ace.persistence.CommunityEventProposal;
import de.fenlatix.ace.persistence.DriverProfile;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.EntityGraph;

public interface CommunityEventProposalRepository extends BasePersistenceRepository<CommunityEventProposal> {

    /**
     * The entity graph loads createdBy in the same query as each proposal, so reading authors does
     * not trigger one extra select per row.
     */
    @EntityGraph(attributePaths = "createdBy")
    List<CommunityEventProposal> findTop50ByOrderByCreatedAtDesc();

    @EntityGraph(attributePaths = "createdBy")
    List<CommunityEventProposal> findTop100ByOrderByCreatedAtDesc();

    @EntityGraph(attributePaths = "createdBy")
    List<CommunityEventProposal> findTop50ByStatusNotOrderByCreatedAtDesc(String status);

    @EntityGraph(attributePaths = "createdBy")
    List<CommunityEventProposal> findTop50ByStatusOrderByCreatedAtDesc(String status);

    /**
     * Uncapped, and oldest first, unlike the other status queries.
     */
    @EntityGraph(attributePaths = "createdBy")
    List<CommunityEventProposal> findByStatusOrderByCreatedAtAsc(String status);

    Optional<CommunityEventProposal> findFirstByCreatedByAndStatus(
            DriverProfile createdBy,
            String status
    );

    /**
     * Counts a driver's proposals that are in one status and aimed at one server instance.
     */
    long countByCreatedByAndStatusAndTargetServerInstanceId(
            DriverProfile createdBy,
            String status,
            Long targetServerInstanceId
    );

    /**
     * Counts proposals whose status differs from the given one.
     */
    long countByStatusNot(String status);
}
