/*
 * Provides the application shell that the views in these files sit in: a header with a drawer
 * toggle and logo, and a drawer holding the navigation list, a language selector and a theme
 * toggle. Drawer entries are decided once, in the constructor, from the driver and admin session
 * states. A change in either state therefore shows up only when a new layout is built, which the
 * login, logout and language paths get through full page reloads. The theme lives in browser
 * localStorage: applyTheme reads it asynchronously, while toggleTheme and setTheme write it back
 * and keep currentTheme and the toggle icon in step.
 */
package de.fenlatix.ace.views;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.applayout.AppLayout;
import com.vaadin.flow.component.applayout.DrawerToggle;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Image;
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
import de.fenlatix.ace.security.CurrentDriverSessionService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainLayout extends AppLayout implements RouterLayout {

    private static final Logger LOG = LoggerFactory.getLogger(MainLayout.class);

    private final AdminAuthService adminAuthService;
    private final CurrentDriverSessionService currentDriverSessionService;
    private final LocalizationService i18n;
    /**
     * Always holds either "light-racing" or "dark-racing"; every assignment in this class
     * normalizes to one of those two values.
     */
    private String currentTheme;
    /**
     * Stays null until createDrawerSettings runs, so updateThemeToggle checks for null before
     * touching it.
     */
    private Button themeToggle;

    public MainLayout(AdminAuthService adminAuthService,
                      CurrentDriverSessionService currentDriverSessionService,
                      LocalizationService i18n) {
        this.adminAuthService = adminAuthService;
        this.currentDriverSessionService = currentDriverSessionService;
        this.i18n = i18n;
        LOG.info("Baue Hauptlayout mit Navigationsmenue auf");

        // applyTheme must run before createDrawer: it sets currentTheme synchronously, so
        // themeIcon has a value when the toggle is built. Its async callback later corrects the
        // icon through the toggle field, which by then exists.
        applyTheme();
        createHeader();
        createDrawer();
    }

    @Override
    protected void onAttach(AttachEvent attachEvent) {
        // The superclass attach handling runs first; the script then waits one animation frame so
        // the shadow DOM content part exists before it gets the main role and label.
        super.onAttach(attachEvent);
        // Marks the layout's content part as the page's main landmark
        getElement().executeJs(
                """
                requestAnimationFrame(() => {
                    const content = this.shadowRoot?.querySelector('[part="content"]');
                    if (content) {
                        content.setAttribute('role', 'main');
                        content.setAttribute('aria-label', 'Main content');
                    }
                });
                """
        );
    }

    // Applies the theme stored in the browser and syncs the server-side state once it is known
    private void applyTheme() {
        // In the browser, a missing stored value falls back to 'dark', and anything other than
        // 'light' or 'light-racing' becomes 'dark-racing'. The script applies the theme at once
        // and returns the raw stored value to the server.
        getElement().executeJs(
                """
                const theme = localStorage.getItem('acevo.theme') || 'dark';
                const normalized = theme === 'light-racing' || theme === 'light' ? 'light-racing' : 'dark-racing';
                document.documentElement.setAttribute('theme', normalized);
                document.documentElement.setAttribute('data-theme', normalized);
                return theme;
                """
        ).then(String.class, theme -> {
            // A null result or any value not starting with "light" maps to dark-racing.
            currentTheme = theme != null && theme.startsWith("light") ? "light-racing" : "dark-racing";
            updateThemeToggle();
        });
        // This runs before the callback, which arrives only after a browser round trip, so the
        // server assumes dark-racing until then. For example, a stored "light" first shows the sun
        // icon, then switches to the moon when the callback lands.
        currentTheme = "dark-racing";
    }

    private void createHeader() {
        DrawerToggle toggle = new DrawerToggle();

        Image logoImage = new Image("themes/acevo/acevo_banner.png", "ACEvo Server Launcher");
        logoImage.addClassName("app-header-logo-image");
        // These hints load the logo early without blocking decoding, and the fixed width and
        // height reserve its space before it loads.
        logoImage.getElement().setAttribute("fetchpriority", "high");
        logoImage.getElement().setAttribute("loading", "eager");
        logoImage.getElement().setAttribute("decoding", "async");
        logoImage.getElement().setAttribute("width", "360");
        logoImage.getElement().setAttribute("height", "74");

        Div logo = new Div(logoImage);
        logo.addClassName("app-header-logo");

        HorizontalLayout headerContent = new HorizontalLayout(logo);
        headerContent.addClassName("app-header-content");
        headerContent.setWidthFull();
        headerContent.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.CENTER);

        // The drawer toggle comes before the logo in the navbar.
        addToNavbar(toggle, headerContent);
        LOG.info("Header wurde erstellt");
    }

    private ComboBox<String> createLanguageSelector() {
        ComboBox<String> languageSelector = new ComboBox<>();
        languageSelector.addClassName("language-selector");
        languageSelector.setAriaLabel(i18n.text("header.language"));
        languageSelector.setTooltipText(i18n.text("header.language"));
        // Nine language codes; each label is a flag plus the localized name from the key
        // "header.language." followed by the code.
        languageSelector.setItems("de", "en", "it", "nl", "es", "fr", "pt", "pl", "cs");
        languageSelector.setItemLabelGenerator(language -> languageFlag(language) + " " + i18n.text("header.language." + language));
        // The value is set before the listener is attached, so setting the initial language does
        // not trigger a reload.
        languageSelector.setValue(i18n.currentLanguage());
        languageSelector.setWidth("100%");
        languageSelector.setClearButtonVisible(false);
        languageSelector.addValueChangeListener(event -> {
            String language = event.getValue();
            // A null value or the already active language is ignored, which avoids a pointless
            // page reload.
            if (language != null && !language.equals(i18n.currentLanguage())) {
                changeLanguage(language);
            }
        });
        return languageSelector;
    }

    private void changeLanguage(String language) {
        i18n.setLanguage(language);
        // The reload builds a new layout, so every text fetched in the constructor appears in the
        // new language.
        getUI().ifPresent(ui -> ui.getPage().reload());
    }

    private String languageFlag(String language) {
        // "de" has no case of its own: it and any code not listed here take the default branch.
        return switch (language) {
            case "en" -> "\ud83c\uddec\ud83c\udde7";
            case "it" -> "\ud83c\uddee\ud83c\uddf9";
            case "nl" -> "\ud83c\uddf3\ud83c\uddf1";
            case "es" -> "\ud83c\uddea\ud83c\uddf8";
            case "fr" -> "\ud83c\uddeb\ud83c\uddf7";
            case "pt" -> "\ud83c\uddf5\ud83c\uddf9";
            case "pl" -> "\ud83c\uddf5\ud83c\uddf1";
            case "cs" -> "\ud83c\udde8\ud83c\uddff";
            default -> "\ud83c\udde9\ud83c\uddea";
        };
    }

    private void toggleTheme() {
        // Flips between the two values; with currentTheme at dark-racing the result is
        // light-racing, and anything else gives dark-racing.
        setTheme("dark-racing".equals(currentTheme) ? "light-racing" : "dark-racing");
        LOG.info("Theme wurde auf [{}] umgeschaltet", currentTheme);
    }

    private void setTheme(String theme) {
        currentTheme = theme != null && theme.startsWith("light") ? "light-racing" : "dark-racing";
        // Sets the same two document attributes as the applyTheme script. The normalized name is
        // stored, so a later applyTheme reads "light-racing" or "dark-racing" back.
        getElement().executeJs("document.documentElement.setAttribute('theme', $0)", currentTheme);
        getElement().executeJs("document.documentElement.setAttribute('data-theme', $0)", currentTheme);
        getElement().executeJs("localStorage.setItem('acevo.theme', $0)", currentTheme);
        updateThemeToggle();
    }

    private Icon themeIcon() {
        // Shows a sun while dark-racing is active and a moon otherwise.
        return "dark-racing".equals(currentTheme)
                ? VaadinIcon.SUN_RISE.create()
                : VaadinIcon.MOON_O.create();
    }

    private void updateThemeToggle() {
        if (themeToggle != null) {
            themeToggle.setIcon(themeIcon());
        }
    }

    private void createDrawer() {
        SideNav nav = new SideNav();
        nav.addItem(navItem(i18n.text("nav.dashboard"), DashboardView.class, VaadinIcon.DASHBOARD));
        nav.addItem(navItem(i18n.text("nav.results"), ResultsView.class, VaadinIcon.FLAG_O));
        nav.addItem(navItem(i18n.text("nav.statistics"), StatisticsView.class, VaadinIcon.CHART));
        nav.addItem(navItem(i18n.text("nav.trackList"), TrackListView.class, VaadinIcon.MAP_MARKER));
        nav.addItem(navItem(i18n.text("nav.ranking"), RankingView.class, VaadinIcon.TROPHY));
        nav.addItem(navItem(i18n.text("nav.community"), CommunityView.class, VaadinIcon.USERS));
        // The drivers entry leads to the account view when a driver is signed in and to the public
        // profiles otherwise.
        nav.addItem(navItem(i18n.text("nav.drivers"),
                currentDriverSessionService.isDriverAuthenticated() ? DriverAccountView.class : DriverProfilesView.class,
                VaadinIcon.GROUP));
        // Driver logout appears only for a signed-in driver, independent of the admin state below.
        if (currentDriverSessionService.isDriverAuthenticated()) {
            nav.addItem(navItem(i18n.text("nav.driverLogout"), DriverLogoutView.class, VaadinIcon.SIGN_OUT));
        }
        // An admin sees the admin views and logout; everyone else gets the login entry in their
        // place.
        if (adminAuthService.isAuthenticated()) {
            nav.addItem(navItem(i18n.text("nav.server"), ServerControlView.class, VaadinIcon.SERVER));
            nav.addItem(navItem(i18n.text("nav.adminOps"), AdminOperationsView.class, VaadinIcon.TOOLS));
            nav.addItem(navItem(i18n.text("nav.carImages"), CarImagesView.class, VaadinIcon.PICTURE));
            nav.addItem(navItem(i18n.text("nav.profiles"), ServerProfilesView.class, VaadinIcon.COGS));
            nav.addItem(navItem(i18n.text("nav.help"), ServerSetupHelpView.class, VaadinIcon.QUESTION_CIRCLE_O));
            nav.addItem(navItem(i18n.text("nav.configuration"), ConfigurationView.class, VaadinIcon.SLIDERS));
            nav.addItem(navItem(i18n.text("nav.logout"), LogoutView.class, VaadinIcon.SIGN_OUT));
        } else {
            nav.addItem(navItem(i18n.text("nav.login"), LoginView.class, VaadinIcon.SIGN_IN));
        }
        nav.addItem(navItem(i18n.text("nav.awards"), AwardsView.class, VaadinIcon.STAR));
        nav.addItem(navItem(i18n.text("nav.fenlatix"), FenlaTixSupportView.class, VaadinIcon.HEART_O));

        Scroller scroller = new Scroller(nav);
        scroller.addClassName("drawer-nav-scroller");

        // The scroller takes the free height, which keeps the settings block at the bottom of the
        // drawer.
        VerticalLayout drawerContent = new VerticalLayout(scroller, createDrawerSettings());
        drawerContent.addClassName("drawer-content");
        drawerContent.setSizeFull();
        drawerContent.setPadding(false);
        drawerContent.setSpacing(false);
        drawerContent.setFlexGrow(1, scroller);

        addToDrawer(drawerContent);
        LOG.info("Menue wurde erstellt; Admin freigeschaltet={}", adminAuthService.isAuthenticated());
    }

    /**
     * Each icon gets a shared class so drawer icons can be styled together.
     */
    private SideNavItem navItem(String label, Class<? extends Component> navigationTarget, VaadinIcon iconType) {
        var icon = iconType.create();
        icon.addClassName("drawer-nav-icon");
        return new SideNavItem(label, navigationTarget, icon);
    }

    private Div createDrawerSettings() {
        // This assigns the themeToggle field; until this runs, updateThemeToggle does nothing.
        themeToggle = new Button(themeIcon(), event -> toggleTheme());
        themeToggle.addClassName("theme-toggle");
        themeToggle.setTooltipText(i18n.text("header.theme.toggle"));
        themeToggle.getElement().setAttribute("aria-label", i18n.text("header.theme.toggle"));

        Div settings = new Div();
        settings.addClassName("drawer-settings");
        settings.add(createLanguageSelector(), themeToggle);
        return settings;
    }
}
