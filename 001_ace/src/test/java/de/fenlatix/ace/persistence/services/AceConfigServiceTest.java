/*
 * Checks that setValue stores a value without its surrounding spaces and that a key not set in
 * this test still reads a default, 9700 for the TCP port.
 */
package de.fenlatix.ace.persistence.services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.fenlatix.ace.AcevoApplicationTest;
import de.fenlatix.ace.eumeration.AceConfigKey;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class AceConfigServiceTest extends AcevoApplicationTest {

    @Autowired
    private AceConfigService configService;

    @Test
    void storesValueAndFallsBackToDefault() {
        configService.setValue(AceConfigKey.SERVER_NAME, "  Monza Night  ");

        assertEquals("Monza Night", configService.getValue(AceConfigKey.SERVER_NAME).orElseThrow());
        assertEquals("9700", configService.getValue(AceConfigKey.TCP_PORT).orElseThrow());
    }
}
