/*
 * Ends the admin session as soon as the route is entered, then sends the browser to the root path
 * with a full page load, so a fresh MainLayout is built without the admin entries. The view never
 * adds content of its own.
 */
package de.fenlatix.ace.views;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEnterObserver;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import de.fenlatix.ace.security.AdminAuthService;

@Route(value = "logout", layout = MainLayout.class)
@PageTitle("Logout")
public class LogoutView extends VerticalLayout implements BeforeEnterObserver {

    private final AdminAuthService adminAuthService;

    public LogoutView(AdminAuthService adminAuthService) {
        this.adminAuthService = adminAuthService;
    }

    @Override
    public void beforeEnter(BeforeEnterEvent event) {
        adminAuthService.logout();
        UI.getCurrent().getPage().setLocation("/");
    }
}
