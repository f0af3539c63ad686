/*
 * Drives the admin login on a VaadinSession made current for the test thread. Login is refused
 * before a password is configured and succeeds with the configured one; an admin view then lets
 * navigation through. A wrong or empty login ends the earlier login, so the view forwards to
 * "login", and logout clears the login as well.
 */
package de.fenlatix.ace.security;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.server.VaadinService;
import com.vaadin.flow.server.VaadinSession;

import de.fenlatix.ace.AcevoApplicationTest;
import de.fenlatix.ace.eumeration.AceConfigKey;
import de.fenlatix.ace.persistence.services.AceConfigService;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class AdminAuthServiceTest extends AcevoApplicationTest {

    @Autowired
    private AdminAuthService adminAuthService;

    @Autowired
    private AceConfigService configService;

    @AfterEach
    void clearSession() {
        // The current session is held per thread; clearing it keeps this session out of later
        // tests on the same thread.
        VaadinSession.setCurrent(null);
    }

    @Test
    void adminPageOpensOnlyAfterLoginWithTheConfiguredPassword() {
        // Session attribute access expects the session lock to be held; returning a lock the test
        // owns and holds lets the service use the session without a running Vaadin service.
        ReentrantLock lock = new ReentrantLock();
        VaadinSession session = new VaadinSession(mock(VaadinService.class)) {
            @Override
            public Lock getLockInstance() {
                return lock;
            }
        };
        lock.lock();
        VaadinSession.setCurrent(session);
        // The lambda supplies the service, so the view's inherited beforeEnter runs its login
        // check on the mocked events below.
        AdminProtectedView adminPage = () -> adminAuthService;

        assertFalse(adminAuthService.login(""), "no password configured yet");
        configService.setValue(AceConfigKey.GUI_ADMIN_PASSWORD, "admin-secret");
        assertTrue(adminAuthService.login("admin-secret"));
        BeforeEnterEvent allowed = mock(BeforeEnterEvent.class);
        adminPage.beforeEnter(allowed);
        verify(allowed, never()).forwardTo("login");

        assertFalse(adminAuthService.login("wrong"), "a failed login ends the earlier one");
        assertFalse(adminAuthService.login(""));
        BeforeEnterEvent refused = mock(BeforeEnterEvent.class);
        adminPage.beforeEnter(refused);
        verify(refused).forwardTo("login");

        assertTrue(adminAuthService.login("admin-secret"));
        adminAuthService.logout();
        assertFalse(adminAuthService.isAuthenticated());
    }
}
