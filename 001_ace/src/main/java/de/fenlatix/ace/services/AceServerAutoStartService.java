/*
 * Starts the configured ACEvo servers once the Spring application is fully ready, unless the
 * acevo.server.autostart.enabled property turns this off. The property defaults to true when
 * unset. The start itself is done by AceServerProcessService, and only its result message is
 * logged here.
 */
package de.fenlatix.ace.services;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

@Service
public class AceServerAutoStartService {

    private static final Logger LOG = LoggerFactory.getLogger(AceServerAutoStartService.class);

    private final AceServerProcessService processService;
    private final boolean autoStartEnabled;

    public AceServerAutoStartService(
            AceServerProcessService processService,
            @Value("${acevo.server.autostart.enabled:true}") boolean autoStartEnabled
    ) {
        this.processService = processService;
        this.autoStartEnabled = autoStartEnabled;
    }

    /**
     * ApplicationReadyEvent fires after startup has completed, so the servers are launched only
     * once the context is fully initialized.
     */
    @EventListener(ApplicationReadyEvent.class)
    public void startConfiguredServers() {
        if (!autoStartEnabled) {
            LOG.info("ACEvo AutoStart ist per Konfiguration deaktiviert.");
            return;
        }

        AceServerProcessService.ServerActionResult result = processService.startAutoStartServers();
        LOG.info("ACEvo AutoStart: {}", result.message());
    }
}
