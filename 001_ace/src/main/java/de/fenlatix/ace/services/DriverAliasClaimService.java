/*
 * Tracks driver names seen with no owning profile, and lets a driver profile claim or release
 * them. recordUnclaimedAlias creates or refreshes an UnclaimedDriverAlias row, matched
 * case-insensitively on the trimmed name. suggestedAliases lists the rows with no claim time,
 * newest sighting first. claimAlias stamps the claim on that row and also creates or refreshes a
 * DriverAlias row that ties the name to the profile. releaseAlias clears the claim fields but
 * leaves any DriverAlias row in place. Each write runs in its own transaction, and a rejection
 * comes back as a ClaimResult rather than an exception.
 */
package de.fenlatix.ace.services;

import de.fenlatix.ace.persistence.DriverAlias;
import de.fenlatix.ace.persistence.DriverProfile;
import de.fenlatix.ace.persistence.UnclaimedDriverAlias;
import de.fenlatix.ace.persistence.repository.DriverAliasRepository;
import de.fenlatix.ace.persistence.repository.UnclaimedDriverAliasRepository;

import java.time.LocalDateTime;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DriverAliasClaimService {

    private static final Logger LOG = LoggerFactory.getLogger(DriverAliasClaimService.class);

    private final UnclaimedDriverAliasRepository unclaimedAliasRepository;
    private final DriverAliasRepository driverAliasRepository;

    public DriverAliasClaimService(UnclaimedDriverAliasRepository unclaimedAliasRepository,
                                   DriverAliasRepository driverAliasRepository) {
        this.unclaimedAliasRepository = unclaimedAliasRepository;
        this.driverAliasRepository = driverAliasRepository;
    }

    @Transactional(readOnly = true)
    public List<UnclaimedDriverAlias> suggestedAliases(DriverProfile profile) {
        // A profile with no id is treated the same as a missing one, so an unsaved profile gets an
        // immutable empty list.
        if (profile == null || profile.getId() == null) {
            LOG.warn("Alias-Vorschlaege abgelehnt: Fahrerprofil fehlt");
            return List.of();
        }

        // The query does not use the profile: every open alias is offered to every profile, and
        // the profile only appears in the log line.
        List<UnclaimedDriverAlias> aliases = unclaimedAliasRepository.findByClaimedAtIsNullOrderByLastSeenAtDesc();
        LOG.info("{} offene Alias-Vorschlaege fuer profileId={} geladen", aliases.size(), profile.getId());
        return aliases;
    }

    @Transactional(readOnly = true)
    public List<UnclaimedDriverAlias> claimedAliases(DriverProfile profile) {
        if (profile == null || profile.getId() == null) {
            return List.of();
        }
        // Returns the rows whose claimedByProfile is this profile, latest claim first, as the
        // derived query name states.
        return unclaimedAliasRepository.findByClaimedByProfileOrderByClaimedAtDesc(profile);
    }

    @Transactional
    public ClaimResult claimAlias(DriverProfile profile, Long aliasId) {
        if (profile == null || profile.getId() == null || aliasId == null) {
            LOG.warn("Alias-Uebernahme abgelehnt: Profil oder Alias-ID fehlt");
            return ClaimResult.rejected("Profil oder Alias fehlt.");
        }

        UnclaimedDriverAlias alias = unclaimedAliasRepository.findById(aliasId).orElse(null);
        if (alias == null) {
            LOG.warn("Alias-Uebernahme abgelehnt: Alias-ID {} existiert nicht", aliasId);
            return ClaimResult.rejected("Alias wurde nicht gefunden.");
        }
        // The claim is rejected only when another profile holds it. A repeat claim by the same
        // profile (as judged by DriverProfile.equals) falls through and just refreshes claimedAt
        // and the DriverAlias lastSeenAt.
        if (alias.isClaimed() && !profile.equals(alias.getClaimedByProfile())) {
            LOG.warn("Alias bereits vergeben: aliasId={} profileId={}", aliasId, profile.getId());
            return ClaimResult.rejected("Alias ist bereits vergeben.");
        }

        // One timestamp serves as the claim time, as the lastSeenAt of the DriverAlias, and as its
        // firstSeenAt when the unclaimed row has none.
        LocalDateTime now = LocalDateTime.now();
        alias.setClaimedAt(now);
        alias.setClaimedByProfile(profile);
        unclaimedAliasRepository.save(alias);

        // The lookup matches on both the profile and the exact driver name. Claiming the same name
        // twice therefore reuses one DriverAlias row instead of adding a duplicate.
        DriverAlias driverAlias = driverAliasRepository
            .findByDriverProfileAndDriverName(profile, alias.getDriverName())
            .orElseGet(() -> {
                DriverAlias created = new DriverAlias();
                created.setDriverProfile(profile);
                created.setDriverName(alias.getDriverName());
                created.setFirstSeenAt(alias.getFirstSeenAt() == null ? now : alias.getFirstSeenAt());
                return created;
            });
        driverAlias.setLastSeenAt(now);
        driverAliasRepository.save(driverAlias);

        LOG.info("Alias uebernommen: aliasId={} profileId={}", aliasId, profile.getId());
        return ClaimResult.success("Alias wurde uebernommen.");
    }

    @Transactional
    public ClaimResult releaseAlias(DriverProfile profile, Long aliasId) {
        if (profile == null || profile.getId() == null || aliasId == null) {
            LOG.warn("Alias-Loesen abgelehnt: Profil oder Alias-ID fehlt");
            return ClaimResult.rejected("Profil oder Alias fehlt.");
        }

        UnclaimedDriverAlias alias = unclaimedAliasRepository.findById(aliasId).orElse(null);
        // Ownership is checked by comparing profile ids. A missing row, an unclaimed row and a row
        // held by another profile all get the same rejection message.
        if (alias == null || alias.getClaimedByProfile() == null || !profile.getId().equals(alias.getClaimedByProfile().getId())) {
            LOG.warn("Alias-Loesen abgelehnt: aliasId={} profileId={}", aliasId, profile.getId());
            return ClaimResult.rejected("Alias gehoert nicht zu diesem Fahrer.");
        }

        // Clearing both fields puts the row back into suggestedAliases, which filters on a null
        // claimedAt.
        alias.setClaimedAt(null);
        alias.setClaimedByProfile(null);
        unclaimedAliasRepository.save(alias);

        LOG.info("Alias geloest: aliasId={} profileId={}", aliasId, profile.getId());
        return ClaimResult.success("Alias wurde geloest.");
    }

    @Transactional
    public void recordUnclaimedAlias(String driverName, String source, LocalDateTime seenAt) {
        // Null, empty and whitespace-only names return without writing anything.
        String normalizedName = driverName == null ? "" : driverName.trim();
        if (normalizedName.isBlank()) {
            return;
        }

        LocalDateTime timestamp = seenAt == null ? LocalDateTime.now() : seenAt;
        // The lookup ignores case, so "Max" and " max " update the same row. The stored name keeps
        // the casing of the first sighting.
        UnclaimedDriverAlias alias = unclaimedAliasRepository
            .findByDriverNameIgnoreCase(normalizedName)
            .orElseGet(() -> {
                UnclaimedDriverAlias created = new UnclaimedDriverAlias();
                created.setDriverName(normalizedName);
                created.setFirstSeenAt(timestamp);
                created.setSource(source);
                LOG.info("Unbekannter Fahrer-Alias registriert: source={}", source);
                return created;
            });

        // Every call writes timestamp into lastSeenAt, for new and existing rows alike.
        alias.setLastSeenAt(timestamp);
        // The source is filled only while it is empty, so the first non-blank source recorded
        // stays.
        if (alias.getSource() == null || alias.getSource().isBlank()) {
            alias.setSource(source);
        }
        unclaimedAliasRepository.save(alias);
    }

    /**
     * A success flag plus a German message meant for display. The factory methods are
     * package-private, so only code in this package creates results.
     */
    public record ClaimResult(boolean success, String message) {

        static ClaimResult success(String message) {
            return new ClaimResult(true, message);
        }

        static ClaimResult rejected(String message) {
            return new ClaimResult(false, message);
        }
    }
}
