/*
 * Checks that the application log service reports its log file under DATA_DIR and that the tail it
 * reads already holds the startup line logged once the context is up.
 */
package de.fenlatix.ace.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.fenlatix.ace.AcevoApplicationTest;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class ApplicationLogServiceTest extends AcevoApplicationTest {

    @Autowired
    private ApplicationLogService applicationLogService;

    @Test
    void readsTheLogFileTheProgramWrites() {
        assertEquals(DATA_DIR.resolve("logs/acevo-application.log").toString(), applicationLogService.getApplicationLogSource());
        assertTrue(applicationLogService.readApplicationLogTail().contains("Started "));
    }
}
