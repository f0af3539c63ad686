package de.fenlatix.ace.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.fenlatix.ace.AcevoApplicationTest;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/*
 * Texts come from the bundles on the class path: the English bundle of the program and a German test bundle
 * (src/test/resources/i18n/messages_de.properties).
 */
class LocalizationServiceTest extends AcevoApplicationTest {

    @Autowired
    private LocalizationService i18n;

    @Test
    void resolvesActiveLanguageThenEnglishThenGermanThenKey() {
        String previous = i18n.currentLanguage();
        try {
            i18n.setLanguage("de");
            assertEquals("\u00dcbersicht", i18n.text("nav.dashboard"));

            i18n.setLanguage("fr");
            assertEquals("fr", i18n.currentLanguage());
            assertEquals("Dashboard", i18n.text("nav.dashboard"));
            assertEquals("Server 3: running", i18n.text("serverControl.running", 3));
            assertEquals("Nur Deutsch", i18n.text("test.onlyGerman"));
            assertEquals("no.such.key", i18n.text("no.such.key"));
        } finally {
            i18n.setLanguage(previous);
        }
    }
}
