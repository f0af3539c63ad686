/*
 * Provides the shell shared by the routed views: a navbar with a drawer toggle and logo, and a
 * drawer with the navigation menu above language and theme buttons. The constructor first starts
 * restoring the browser's stored theme, then builds the header and the drawer. Theme state lives
 * in currentTheme on the server and in localStorage plus two root attributes in the browser, and
 * setTheme keeps them in step. Menu items and all labels are read once while the layout is built,
 * so a language change reloads the page to rebuild them.
 */
package de.fenlatix.ace.views;

import com.vaadin.flow.component.applayout.AppLayout;
import com.vaadin.flow.component.applayout.DrawerToggle;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.Scroller;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.sidenav.SideNav;
import com.vaadin.flow.component.sidenav.SideNavItem;
import com.vaadin.flow.router.RouterLayout;

import de.fenlatix.ace.config.ConfigurationView;
import de.fenlatix.ace.i18n.LocalizationService;
import de.fenlatix.ace.security.AdminAuthService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainLayout extends AppLayout implements RouterLayout {

    private static final Logger LOG = LoggerFactory.getLogger(MainLayout.class);
    private final AdminAuthService adminAuthService;
    private final LocalizationService i18n;
    /**
     * Holds either "dark-racing" or "light-racing"; it decides the toggle icon and the next theme.
     */
    private String currentTheme;
    /**
     * Null until createDrawerSettings runs, which is why updateThemeToggle checks it first.
     */
    private Button themeToggle;

    public MainLayout(AdminAuthService adminAuthService, LocalizationService i18n) {
        this.adminAuthService = adminAuthService;
        this.i18n = i18n;
        LOG.info("Baue Hauptlayout mit Navigationsmenü auf");
        applyTheme();
        createHeader();
        createDrawer();
    }

    private void applyTheme() {
        // Restores the theme stored in the browser; the toggle icon is synced once the client answers
        getElement().executeJs(
                "const theme = localStorage.getItem('acevo.theme') || 'dark';\n" +
                        "const normalized = theme === 'light-racing' || theme === 'light' ? 'light-racing' : 'dark-racing';\n" +
                        "document.documentElement.setAttribute('theme', normalized);\n" +
                        "document.documentElement.setAttribute('data-theme', normalized);\n" +
                        "return theme;\n"
        ).then(String.class, theme -> {
            // Runs once the browser answers, after the constructor has finished. Any stored value
            // starting with "light" maps to light-racing, and anything else, including null, maps
            // to dark-racing.
            currentTheme = theme != null && theme.startsWith("light") ? "light-racing" : "dark-racing";
            updateThemeToggle();
        });
        // Set synchronously as a default so themeIcon has a value when the drawer is built; the
        // callback above corrects it later.
        currentTheme = "dark-racing";
    }

    private void createHeader() {
        DrawerToggle toggle = new DrawerToggle();

        Div logo = new Div();
        logo.addClassName("app-logo");

        HorizontalLayout headerContent = new HorizontalLayout(logo);
        headerContent.addClassName("app-header-content");
        headerContent.setWidthFull();
        headerContent.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.CENTER);

        addToNavbar(toggle, headerContent);
        LOG.info("Header wurde erstellt");
    }

    private Button createLanguageButton() {
        // The button label is the flag of the current language, and a click switches to the other
        // one.
        Button languageButton = new Button(languageFlag(i18n.currentLanguage()), event -> toggleLanguage());
        languageButton.addClassName("language-toggle");
        languageButton.setTooltipText(i18n.text("header.language"));
        languageButton.getElement().setAttribute("aria-label", i18n.text("header.language"));
        return languageButton;
    }

    private void toggleLanguage() {
        // Only "en" switches to "de"; any other current language switches to "en".
        changeLanguage("en".equals(i18n.currentLanguage()) ? "de" : "en");
    }

    private void changeLanguage(String language) {
        i18n.setLanguage(language);
        // Reloading rebuilds the layout and views, so every text that was looked up through i18n
        // during construction appears in the new language.
        getUI().ifPresent(ui -> ui.getPage().reload());
    }

    private String languageFlag(String language) {
        // Any language other than "en" gets the German flag.
        return "en".equals(language) ? "🇬🇧" : "🇩🇪";
    }

    private void toggleTheme() {
        // Flips between the two themes; any value other than dark-racing leads to dark-racing
        // next.
        setTheme("dark-racing".equals(currentTheme) ? "light-racing" : "dark-racing");
        LOG.info("Theme wurde auf [{}] umgeschaltet", currentTheme);
    }

    private void setTheme(String theme) {
        // Normalises the argument the same way as the restore callback, e.g. "light" becomes
        // light-racing and null becomes dark-racing.
        currentTheme = theme != null && theme.startsWith("light") ? "light-racing" : "dark-racing";
        getElement().executeJs("document.documentElement.setAttribute('theme', $0)", currentTheme);
        getElement().executeJs("document.documentElement.setAttribute('data-theme', $0)", currentTheme);
        // Stored under the key that applyTheme reads, so this choice is restored on the next page
        // load.
        getElement().executeJs("localStorage.setItem('acevo.theme', $0)", currentTheme);
        updateThemeToggle();
    }

    private Icon themeIcon() {
        // Shows the sun while the dark theme is active and the moon while the light theme is
        // active.
        return "dark-racing".equals(currentTheme) ? VaadinIcon.SUN_RISE.create() : VaadinIcon.MOON_O.create();
    }

    private void updateThemeToggle() {
        if (themeToggle != null) {
            themeToggle.setIcon(themeIcon());
        }
    }

    private void createDrawer() {
        SideNav nav = new SideNav();
        nav.addItem(new SideNavItem(i18n.text("nav.dashboard"), DashboardView.class));
        nav.addItem(new SideNavItem(i18n.text("nav.results"), ResultsView.class));
        nav.addItem(new SideNavItem(i18n.text("nav.drivers"), DriverProfilesView.class));

        // Admin items are chosen only once, while the layout is built. Users who are not
        // authenticated see only the login entry in their place.
        if (adminAuthService.isAuthenticated()) {
            nav.addItem(new SideNavItem(i18n.text("nav.server"), ServerControlView.class));
            nav.addItem(new SideNavItem(i18n.text("nav.profiles"), ServerProfilesView.class));
            nav.addItem(new SideNavItem(i18n.text("nav.help"), ServerSetupHelpView.class));
            nav.addItem(new SideNavItem(i18n.text("nav.configuration"), ConfigurationView.class));
            nav.addItem(new SideNavItem(i18n.text("nav.logout"), LogoutView.class));
        } else {
            nav.addItem(new SideNavItem(i18n.text("nav.login"), LoginView.class));
        }

        nav.addItem(new SideNavItem(i18n.text("nav.fenlatix"), FenlaTixSupportView.class));

        Scroller scroller = new Scroller(nav);
        scroller.addClassName("drawer-nav-scroller");

        VerticalLayout drawerContent = new VerticalLayout(scroller, createDrawerSettings());
        drawerContent.addClassName("drawer-content");
        drawerContent.setSizeFull();
        drawerContent.setPadding(false);
        drawerContent.setSpacing(false);
        // The scroller takes up the free height, which keeps the settings row under the menu at
        // the bottom of the drawer.
        drawerContent.setFlexGrow(1, scroller);

        addToDrawer(drawerContent);
        LOG.info("Menü wurde erstellt; Admin freigeschaltet={}", adminAuthService.isAuthenticated());
    }

    private Div createDrawerSettings() {
        // Assigning the field here lets later theme changes and the restore callback swap this
        // button's icon.
        themeToggle = new Button(themeIcon(), event -> toggleTheme());
        themeToggle.addClassName("theme-toggle");
        themeToggle.setTooltipText(i18n.text("header.theme.toggle"));
        themeToggle.getElement().setAttribute("aria-label", i18n.text("header.theme.toggle"));

        Div settings = new Div();
        settings.addClassName("drawer-settings");
        settings.add(createLanguageButton(), themeToggle);
        return settings;
    }
}
