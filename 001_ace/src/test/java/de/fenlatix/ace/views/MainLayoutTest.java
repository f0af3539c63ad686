/*
 * Drives the drawer shared by every page in a mocked Vaadin UI opened on the "fenlatix" route:
 * switching the language selector between English and German and clicking the theme button. The
 * language test checks the selector, the service and a side navigation label, and restores the
 * previous language afterwards. The theme test reads the JavaScript calls queued for the browser
 * to see which scheme was stored and applied.
 */
package de.fenlatix.ace.views;

import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static org.assertj.core.api.Assertions.assertThat;

import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.github.mvysny.kaributesting.v10.Routes;
import com.github.mvysny.kaributesting.v10.spring.MockSpringServlet;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.sidenav.SideNavItem;

import de.fenlatix.ace.AcevoApplicationTest;
import de.fenlatix.ace.i18n.LocalizationService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/*
 * The language selector and the colour scheme switch that every page carries in its drawer.
 */
class MainLayoutTest extends AcevoApplicationTest {

    @Autowired
    private ApplicationContext ctx;
    @Autowired
    private LocalizationService i18n;

    @BeforeEach
    void setup() {
        MockVaadin.setup(UI::new, new MockSpringServlet(new Routes().autoDiscoverViews("de.fenlatix.ace"), ctx, UI::new));
        UI.getCurrent().navigate("fenlatix");
    }

    @AfterEach
    void tearDown() {
        MockVaadin.tearDown();
    }

    @Test
    void theLanguageSelectorSwitchesTheLanguageOfEveryPage() {
        // The language lives in the service, not in the mocked UI, so it is saved here and
        // restored in finally, and a failed assertion cannot leave later tests in English.
        String previous = i18n.currentLanguage();
        try {
            assertThat(languageSelector().getValue()).isEqualTo(previous);
            _setValue(languageSelector(), "en");
            // The second side navigation item serves as the sample label: "Results" in English,
            // "Ergebnisse" in German.
            assertThat(_find(SideNavItem.class).get(1).getLabel()).isEqualTo("Results");
            _setValue(languageSelector(), "de");
            assertThat(i18n.currentLanguage()).isEqualTo("de");
            assertThat(languageSelector().getValue()).isEqualTo("de");
            assertThat(_find(SideNavItem.class).get(1).getLabel()).isEqualTo("Ergebnisse");
        } finally {
            i18n.setLanguage(previous);
        }
    }

    @Test
    void theThemeSwitchTogglesBetweenTheDarkAndTheLightScheme() {
        Button toggle = _get(Button.class, spec -> spec.withClasses("theme-toggle"));
        // The first click must store and apply "light-racing" and the second must switch back to
        // "dark-racing".
        toggle.click();
        assertThat(themeCalls()).anyMatch(call -> call.contains("localStorage.setItem('acevo.theme', $0)") && call.contains("light-racing"))
                .anyMatch(call -> call.contains("setAttribute('theme', $0)") && call.contains("light-racing"));
        toggle.click();
        assertThat(themeCalls()).anyMatch(call -> call.contains("localStorage.setItem('acevo.theme', $0)") && call.contains("dark-racing"));
    }

    @SuppressWarnings("unchecked")
    private static ComboBox<String> languageSelector() {
        return _get(ComboBox.class, spec -> spec.withClasses("language-selector"));
    }

    // Element.executeJs waits for the response to the browser; the calls it then sends are the ones listed here
    private static java.util.List<String> themeCalls() {
        // Runs the tasks queued for the next response so the executeJs calls become pending; each
        // call is shown as expression plus parameters, so one contains check covers both.
        UI.getCurrent().getInternals().getStateTree().runExecutionsBeforeClientResponse();
        return UI.getCurrent().getInternals().dumpPendingJavaScriptInvocations().stream()
                .map(call -> call.getInvocation().getExpression() + " " + call.getInvocation().getParameters())
                .toList();
    }
}
