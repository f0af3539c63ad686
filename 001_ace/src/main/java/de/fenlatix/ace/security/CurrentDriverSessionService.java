package de.fenlatix.ace.security;

import com.vaadin.flow.server.VaadinSession;
import com.vaadin.flow.server.WrappedHttpSession;
import com.vaadin.flow.server.WrappedSession;

import de.fenlatix.ace.persistence.DriverProfile;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Holds the signed-in driver of the current browser session.
 *
 * <p>The id lives in the HTTP session: the Steam callback writes it as a Spring MVC request, the Vaadin views read it.</p>
 */
@Service
public class CurrentDriverSessionService {

    public static final String DRIVER_PROFILE_ID_ATTRIBUTE = "acevo-driver-profile-id";

    private static final Logger LOG = LoggerFactory.getLogger(CurrentDriverSessionService.class);

    public void loginDriver(DriverProfile profile) {
        if (profile == null || profile.getId() == null) {
            throw new IllegalArgumentException("Driver profile must be persisted before login");
        }
        session(true)
                .orElseThrow(() -> new IllegalStateException("No HTTP session available for driver login"))
                .setAttribute(DRIVER_PROFILE_ID_ATTRIBUTE, profile.getId());
        LOG.info("Fahrer angemeldet: profileId={}", profile.getId());
    }

    public void logoutDriver() {
        session(false).ifPresent(session -> session.removeAttribute(DRIVER_PROFILE_ID_ATTRIBUTE));
        LOG.info("Fahrer abgemeldet");
    }

    public boolean isDriverAuthenticated() {
        return getCurrentDriverProfileId().isPresent();
    }

    public Optional<Long> getCurrentDriverProfileId() {
        return session(false)
                .map(session -> session.getAttribute(DRIVER_PROFILE_ID_ATTRIBUTE))
                .filter(Number.class::isInstance)
                .map(id -> ((Number) id).longValue());
    }

    // The Vaadin session wraps the same HTTP session; outside Vaadin the current servlet request leads to it
    private Optional<WrappedSession> session(boolean create) {
        VaadinSession vaadinSession = VaadinSession.getCurrent();
        if (vaadinSession != null && vaadinSession.getSession() != null) {
            return Optional.of(vaadinSession.getSession());
        }
        if (RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes attributes) {
            return Optional.ofNullable(attributes.getRequest().getSession(create)).map(WrappedHttpSession::new);
        }
        return Optional.empty();
    }
}
