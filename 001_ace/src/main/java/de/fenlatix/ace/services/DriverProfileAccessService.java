/*
 * Decides whether the current viewer may see a driver profile. An admin session always may, then
 * the profile's public flag decides, and otherwise only the logged-in driver who owns the profile
 * may.
 */
package de.fenlatix.ace.services;

import de.fenlatix.ace.persistence.DriverProfile;
import de.fenlatix.ace.security.AdminAuthService;
import de.fenlatix.ace.security.CurrentDriverSessionService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class DriverProfileAccessService {

    private static final Logger LOG = LoggerFactory.getLogger(DriverProfileAccessService.class);

    private final CurrentDriverSessionService currentDriverSessionService;
    private final AdminAuthService adminAuthService;

    public DriverProfileAccessService(CurrentDriverSessionService currentDriverSessionService,
                                      AdminAuthService adminAuthService) {
        this.currentDriverSessionService = currentDriverSessionService;
        this.adminAuthService = adminAuthService;
    }

    public boolean canViewProfile(DriverProfile profile) {
        if (profile == null) {
            return false;
        }
        // The admin check comes first, so admins also see private profiles.
        if (adminAuthService.isAuthenticated()) {
            LOG.debug("Fahrerprofil-Zugriff erlaubt durch Admin-Session: profileId={}", profile.getId());
            return true;
        }
        if (profile.isPublicProfile()) {
            return true;
        }

        // Compares the session's profile id with this profile's id. With no driver session the
        // result is false. A profile with a null id never matches, because id.equals(null) is
        // false.
        boolean ownProfile = currentDriverSessionService.getCurrentDriverProfileId()
            .map(id -> id.equals(profile.getId()))
            .orElse(false);
        if (!ownProfile) {
            LOG.info("Privates Fahrerprofil verborgen: profileId={}", profile.getId());
        }
        return ownProfile;
    }
}
