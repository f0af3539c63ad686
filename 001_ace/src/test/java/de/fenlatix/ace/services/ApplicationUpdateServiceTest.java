/*
 * Tests the update check end to end against a throwaway local HTTP server that serves one release
 * description. The test runs in order through the context's own service without an address, a
 * newer release against the build version, a pre-release build of the same number, a missing path
 * that answers 404, and an address that cannot be parsed.
 */
package de.fenlatix.ace.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import de.fenlatix.ace.AcevoApplicationTest;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.support.StaticListableBeanFactory;
import org.springframework.boot.info.BuildProperties;

class ApplicationUpdateServiceTest extends AcevoApplicationTest {

    @Autowired
    private ApplicationUpdateService configuredService;

    @Autowired
    private ObjectMapper objectMapper;

    @Autowired
    private ObjectProvider<BuildProperties> buildProperties;

    @Test
    void reportsNotConfiguredThenTheNewerReleaseThenTheFailure() throws Exception {
        // The service from the application context is expected to have no release address, so
        // checkNow returns the disabled initial status.
        assertFalse(configuredService.checkNow().enabled());

        // Port 0 lets the system choose a free port, which is read back below to build the base
        // address; a backlog of 0 selects the system default.
        HttpServer feed = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // The release version is high, so the comparison against the test build's version comes
        // out greater.
        byte[] release = "{\"version\":\"99.1.0\",\"releaseDate\":\"2026-12-01\",\"fileName\":\"acevo-99.1.0.zip\",\"downloadUrl\":\"http://localhost/acevo-99.1.0.zip\"}"
                .getBytes(StandardCharsets.UTF_8);
        // Only this path is registered; any other path, such as /missing.json, gets the server's
        // 404 answer.
        feed.createContext("/latest.json", exchange -> {
            exchange.sendResponseHeaders(200, release.length);
            exchange.getResponseBody().write(release);
            exchange.close();
        });
        feed.start();
        try {
            String base = "http://localhost:" + feed.getAddress().getPort();
            ApplicationUpdateService.UpdateStatus status =
                    new ApplicationUpdateService(objectMapper, buildProperties, base + "/latest.json").checkNow();
            assertTrue(status.updateAvailable());
            assertEquals("http://localhost/acevo-99.1.0.zip", status.release().downloadUrl());

            // a running pre-release of the same number is older than the release
            Properties preRelease = new Properties();
            preRelease.setProperty("version", "99.1.0-beta");
            // StaticListableBeanFactory supplies a provider whose single BuildProperties bean
            // reports 99.1.0-beta, which compareVersions ranks below 99.1.0.
            ObjectProvider<BuildProperties> preReleaseBuild = new StaticListableBeanFactory(
                    Map.of("buildProperties", new BuildProperties(preRelease))).getBeanProvider(BuildProperties.class);
            assertTrue(new ApplicationUpdateService(objectMapper, preReleaseBuild, base + "/latest.json").checkNow().updateAvailable());

            ApplicationUpdateService.UpdateStatus missing =
                    new ApplicationUpdateService(objectMapper, buildProperties, base + "/missing.json").checkNow();
            assertTrue(missing.failed());
            assertEquals("HTTP 404", missing.error());
        } finally {
            // Stopped without delay in finally, so the port is released even when an assertion
            // fails.
            feed.stop(0);
        }
        // Runs after the server has stopped; URI.create rejects the address with spaces, and the
        // exception ends in a failed status.
        assertTrue(new ApplicationUpdateService(objectMapper, buildProperties, "not a url").checkNow().failed());
    }
}
