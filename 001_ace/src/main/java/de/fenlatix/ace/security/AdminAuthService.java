/*
 * Keeps admin login state per Vaadin session as a Boolean attribute under a fixed key. login
 * compares the given password with the trimmed configured GUI admin password and stores the
 * result. A failed attempt therefore also clears an earlier success, and an empty or missing
 * configured password never authenticates.
 */
package de.fenlatix.ace.security;

import com.vaadin.flow.server.VaadinSession;

import de.fenlatix.ace.eumeration.AceConfigKey;
import de.fenlatix.ace.persistence.services.AceConfigService;

import org.springframework.stereotype.Service;

@Service
public class AdminAuthService {

    private static final String AUTH_SESSION_KEY = "acevo-admin-authenticated";

    private final AceConfigService configService;

    public AdminAuthService(AceConfigService configService) {
        this.configService = configService;
    }

    public boolean isAuthenticated() {
        // A missing attribute counts as not authenticated.
        return Boolean.TRUE.equals(VaadinSession.getCurrent().getAttribute(AUTH_SESSION_KEY));
    }

    public boolean login(String password) {
        String configuredPassword = configService.getValue(AceConfigKey.GUI_ADMIN_PASSWORD).orElse("").trim();
        boolean authenticated = !configuredPassword.isEmpty() && configuredPassword.equals(password);
        VaadinSession.getCurrent().setAttribute(AUTH_SESSION_KEY, authenticated);
        return authenticated;
    }

    public void logout() {
        VaadinSession.getCurrent().setAttribute(AUTH_SESSION_KEY, false);
    }
}
