/*
 * Shows a password field and an unlock button; a click passes the entered value to
 * AdminAuthService.login. On success the browser loads the server path as a full page, so
 * MainLayout is built anew and its drawer can show the admin entries. On failure a short error
 * notification appears and the field keeps what was typed.
 */
package de.fenlatix.ace.views;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import de.fenlatix.ace.i18n.LocalizationService;
import de.fenlatix.ace.security.AdminAuthService;

@Route(value = "login", layout = MainLayout.class)
@PageTitle("ACEvo Server Launcher Login")
public class LoginView extends VerticalLayout {

    public LoginView(AdminAuthService adminAuthService, LocalizationService i18n) {
        setSizeFull();
        setPadding(true);
        setSpacing(true);
        addClassName("login-root");

        PasswordField passwordField = new PasswordField(i18n.text("login.password"));
        passwordField.setWidth("320px");
        // Focus is requested while the view is being built, so the field is ready for typing when
        // it appears.
        passwordField.focus();

        Button loginButton = new Button(i18n.text("login.unlock"), event -> {
            boolean loggedIn = adminAuthService.login(passwordField.getValue());
            if (loggedIn) {
                // setLocation performs a full browser navigation rather than router navigation,
                // which is what makes MainLayout rebuild its drawer; ifPresent skips the redirect
                // when the view is not attached to a UI.
                getUI().ifPresent(ui -> ui.getPage().setLocation("server"));
            } else {
                // Stays for 2500 ms at the bottom end; the theme name and class let styles mark it
                // as an error.
                Notification notification = Notification.show(i18n.text("login.invalid"), 2500, Notification.Position.BOTTOM_END);
                notification.getElement().getThemeList().add("login-error");
                notification.addClassName("login-error-notification");
            }
        });
        loginButton.addThemeName("primary");

        H2 title = new H2(i18n.text("login.title"));
        title.addClassName("login-title");
        add(title, passwordField, loginButton);
    }
}
