/*
 * Logs out the current driver as soon as this route is entered and sends the browser to the site
 * root.
 */
package de.fenlatix.ace.views;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEnterObserver;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import de.fenlatix.ace.security.CurrentDriverSessionService;

@Route(value = "driver/logout", layout = MainLayout.class)
@PageTitle("Fahrer Logout")
public class DriverLogoutView extends VerticalLayout implements BeforeEnterObserver {

    private final CurrentDriverSessionService currentDriverSessionService;

    public DriverLogoutView(CurrentDriverSessionService currentDriverSessionService) {
        this.currentDriverSessionService = currentDriverSessionService;
    }

    @Override
    public void beforeEnter(BeforeEnterEvent event) {
        // The session is ended before the redirect; setLocation makes the browser load "/" anew
        // instead of navigating inside the current UI.
        currentDriverSessionService.logoutDriver();
        UI.getCurrent().getPage().setLocation("/");
    }
}
