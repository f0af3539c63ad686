package de.fenlatix.ace.security;

import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEnterObserver;

/**
 * Marks an admin page: it is shown only to a logged-in admin, anyone else is forwarded to the login page.
 */
public interface AdminProtectedView extends BeforeEnterObserver {

    /**
     * @return the login/session service that decides whether the admin is logged in
     */
    AdminAuthService getAdminAuthService();

    @Override
    default void beforeEnter(BeforeEnterEvent event) {
        if (!getAdminAuthService().isAuthenticated()) {
            event.forwardTo("login");
        }
    }
}
