/*
 * Signs a driver in by SteamID64 and runs in a single transaction. It loads or creates the
 * profile, enriches it with the Steam player summary, then saves it. A new profile starts private,
 * with the display name "Steam " plus the last six digits and a unique slug; an existing profile
 * only gets its login time refreshed. The persona name is taken from the summary only while the
 * profile has none, whereas avatar and profile URLs are overwritten whenever the summary supplies
 * non-blank values.
 */
package de.fenlatix.ace.services;

import de.fenlatix.ace.persistence.DriverProfile;
import de.fenlatix.ace.persistence.repository.DriverProfileRepository;
import de.fenlatix.ace.services.steam.SteamPlayerSummaryService;

import java.time.LocalDateTime;
import java.util.Locale;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DriverSteamLoginService {

    private static final Logger LOG = LoggerFactory.getLogger(DriverSteamLoginService.class);
    /**
     * Requires 15 to 20 ASCII digits, and matches() applies the pattern to the whole trimmed
     * string.
     */
    private static final Pattern STEAM_ID_PATTERN = Pattern.compile("\\d{15,20}");

    private final DriverProfileRepository driverProfileRepository;
    private final SteamPlayerSummaryService steamPlayerSummaryService;

    public DriverSteamLoginService(DriverProfileRepository driverProfileRepository,
                                   SteamPlayerSummaryService steamPlayerSummaryService) {
        this.driverProfileRepository = driverProfileRepository;
        this.steamPlayerSummaryService = steamPlayerSummaryService;
    }

    @Transactional
    public DriverProfile loginSteamDriver(String steamId64) {
        String normalized = normalizeSteamId64(steamId64);
        // An invalid id throws instead of returning null, and the warning leaves the rejected
        // value out of the log.
        if (!isValidSteamId64(normalized)) {
            LOG.warn("Steam Fahrer-Login abgelehnt: ungueltige SteamID64");
            throw new IllegalArgumentException("Invalid SteamID64");
        }

        LocalDateTime now = LocalDateTime.now();
        // Because of map/orElseGet, createProfile and its slug queries run only when no profile
        // has this SteamID64.
        DriverProfile profile = driverProfileRepository.findBySteamId64(normalized)
            .map(existing -> updateExistingProfile(existing, now))
            .orElseGet(() -> createProfile(normalized, now));

        // When the summary is empty, the profile is saved with only its login time changed.
        steamPlayerSummaryService.fetchSummary(normalized)
            .ifPresent(summary -> applySteamSummary(profile, summary));

        // The caller receives the entity returned by save, which holds the generated id for a new
        // profile.
        return driverProfileRepository.save(profile);
    }

    private DriverProfile createProfile(String steamId64, LocalDateTime now) {
        DriverProfile profile = new DriverProfile();
        profile.setSteamId64(steamId64);
        // Example: "12345678901234567" gives the display name "Steam 234567" and the slug
        // "steam-234567-234567".
        profile.setDisplayName("Steam " + suffix(steamId64));
        profile.setSlug(uniqueSlug(profile.getDisplayName(), steamId64));
        profile.setPublicProfile(false);
        profile.setLastLoginAt(now);
        LOG.info("Neues Fahrerprofil aus Steam Login erstellt fuer steamSuffix={}", suffix(steamId64));
        return profile;
    }

    private DriverProfile updateExistingProfile(DriverProfile profile, LocalDateTime now) {
        profile.setLastLoginAt(now);
        LOG.info("Bestehendes Fahrerprofil aus Steam Login aktualisiert: profileId={} steamSuffix={}",
            profile.getId(), suffix(profile.getSteamId64()));
        return profile;
    }

    private void applySteamSummary(DriverProfile profile, SteamPlayerSummaryService.SteamPlayerSummary summary) {
        boolean changed = false;
        if (isBlank(profile.getSteamPersonaName()) && !isBlank(summary.personaName())) {
            profile.setSteamPersonaName(summary.personaName());
            // The persona name replaces the display name only while that is blank or still begins
            // with the generated "Steam " prefix. The slug is not regenerated here.
            if (isBlank(profile.getDisplayName()) || profile.getDisplayName().startsWith("Steam ")) {
                profile.setDisplayName(summary.personaName());
            }
            changed = true;
        }
        if (!isBlank(summary.avatarUrl())) {
            profile.setSteamAvatarUrl(summary.avatarUrl());
            changed = true;
        }
        if (!isBlank(summary.profileUrl())) {
            profile.setSteamProfileUrl(summary.profileUrl());
            changed = true;
        }
        if (changed) {
            // The sync time is set only when at least one field was written.
            profile.setSteamLastSyncedAt(LocalDateTime.now());
            LOG.info("Steam Player Summary auf Fahrerprofil angewendet: profileId={}", profile.getId());
        }
    }

    private String uniqueSlug(String displayName, String steamId64) {
        String base = slugify(displayName);
        if (base.isBlank()) {
            base = "steam-driver";
        }
        String suffix = suffix(steamId64).toLowerCase(Locale.ROOT);
        String candidate = base + "-" + suffix;
        int counter = 2;
        // Each attempt costs one existsBySlug query. The counter starts at 2, so the first clash
        // becomes "…-2", then "…-3", and so on.
        while (driverProfileRepository.existsBySlug(candidate)) {
            candidate = base + "-" + suffix + "-" + counter++;
        }
        return candidate;
    }

    private String slugify(String value) {
        // Each run of characters outside a-z and 0-9 becomes a single hyphen, then one leading and
        // one trailing hyphen are removed. A name with no ASCII letters or digits slugifies to
        // empty, which uniqueSlug replaces with "steam-driver".
        return value == null ? "" : value.toLowerCase(Locale.ROOT)
            .replaceAll("[^a-z0-9]+", "-")
            .replaceAll("^-|-$", "");
    }

    private boolean isValidSteamId64(String steamId64) {
        return STEAM_ID_PATTERN.matcher(steamId64).matches();
    }

    private String normalizeSteamId64(String steamId64) {
        return steamId64 == null ? "" : steamId64.trim();
    }

    private String suffix(String steamId64) {
        // Strings of six characters or fewer give "unknown". An id that passed validation has at
        // least 15 digits, so it always yields its last six.
        return steamId64 != null && steamId64.length() > 6 ? steamId64.substring(steamId64.length() - 6) : "unknown";
    }

    private boolean isBlank(String value) {
        return value == null || value.isBlank();
    }
}
