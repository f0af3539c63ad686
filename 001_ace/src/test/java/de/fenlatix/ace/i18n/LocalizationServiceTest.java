/*
 * Checks that texts follow the active language: German and English bundles fill arguments into
 * messages, a language without a bundle keeps its code but gets English texts, and an unknown key
 * comes back as the key itself.
 */
package de.fenlatix.ace.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.fenlatix.ace.AcevoApplicationTest;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/*
 * Texts come from the program's bundles: German, English, and the English fallback of a language without a bundle.
 */
class LocalizationServiceTest extends AcevoApplicationTest {

    @Autowired
    private LocalizationService i18n;

    @Test
    void resolvesGermanThenEnglishThenEnglishFallbackThenKey() {
        // The language is state of the shared application context, so it is restored in finally to
        // keep other tests from seeing a changed language.
        String previous = i18n.currentLanguage();
        try {
            i18n.setLanguage("de");
            assertEquals("Server 3: läuft", i18n.text("serverControl.running", 3));
            assertEquals("Neustart-Zeitplan", i18n.text("serverControl.schedule"));

            i18n.setLanguage("en");
            assertEquals("Server 3: running", i18n.text("serverControl.running", 3));

            i18n.setLanguage("fr");
            assertEquals("fr", i18n.currentLanguage());
            assertEquals("Restart schedule", i18n.text("serverControl.schedule"));
            assertEquals("no.such.key", i18n.text("no.such.key"));
        } finally {
            i18n.setLanguage(previous);
        }
    }
}
