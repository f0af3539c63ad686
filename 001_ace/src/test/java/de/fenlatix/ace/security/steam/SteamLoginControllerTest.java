/*
 * Runs the Steam sign-in through MockMvc against a local HttpServer that answers the OpenID
 * verification and player-summary requests; dynamic properties point the application at it. The
 * first test follows a sign-in from the redirect to Steam through the callback to a stored driver
 * profile and a driver session, then logs the driver out. The second shows that a refused
 * signature or a cancelled sign-in stores nothing and ends on the driver page with an error flag,
 * and that return paths pointing off the site are dropped.
 */
package de.fenlatix.ace.security.steam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.fenlatix.ace.AcevoApplicationTest;
import de.fenlatix.ace.persistence.DriverProfile;
import de.fenlatix.ace.persistence.repository.DriverProfileRepository;
import de.fenlatix.ace.security.CurrentDriverSessionService;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

class SteamLoginControllerTest extends AcevoApplicationTest {

    private static final String STEAM_ID = "76561190000000401";
    /**
     * The summaries answer returns this avatar for every player, and the stored profile must carry
     * it.
     */
    private static final String AVATAR = "http://localhost/avatar/401.png";
    // Stands in for Steam: check_authentication trusts only the test's signature, summaries name every player
    private static final HttpServer STEAM = startSteam();

    @Autowired
    private MockMvc mvc;

    @Autowired
    private DriverProfileRepository profileRepository;

    @Autowired
    private CurrentDriverSessionService driverSession;

    /**
     * Runs before the context starts, when the static server is already listening, so its port can
     * go into the endpoint and summaries properties.
     */
    @DynamicPropertySource
    static void steam(DynamicPropertyRegistry registry) {
        String base = "http://localhost:" + STEAM.getAddress().getPort();
        registry.add("acevo.security.steam.openid-endpoint", () -> base + "/openid/login");
        registry.add("acevo.security.steam.player-summaries-url", () -> base + "/summaries");
        registry.add("acevo.security.steam.api-key", () -> "test-key");
    }

    @Test
    void steamSignInCreatesProfileAndDriverSession() throws Exception {
        MockHttpSession session = new MockHttpSession();
        // The same MockHttpSession goes to the callback, so the driver id it stores can be read
        // back from it afterwards.
        String steamLogin = mvc.perform(get("/drivers/steam").param("return", "/community").session(session))
                .andReturn().getResponse().getRedirectedUrl();
        assertTrue(steamLogin.startsWith("http://localhost:" + STEAM.getAddress().getPort() + "/openid/login?"), steamLogin);
        // The return parameter travels inside openid.return_to, which is how the callback later
        // knows where to send the driver.
        assertTrue(steamLogin.contains("openid.return_to=http://localhost:8080/drivers/steam/callback?return=/community"), steamLogin);

        // This signature is the one the local server reports as valid, so verification passes and
        // the callback redirects to the saved return path.
        mvc.perform(callback(STEAM_ID, "signed-by-steam").session(session)).andExpect(redirectedUrl("/community"));

        DriverProfile profile = profileRepository.findBySteamId64(STEAM_ID).orElseThrow();
        // Name and avatar come from the summaries answer, whose personaname is "Player " plus the
        // requested id.
        assertEquals("Player " + STEAM_ID, profile.getDisplayName());
        assertEquals(AVATAR, profile.getSteamAvatarUrl());
        assertEquals(profile.getId(), session.getAttribute(CurrentDriverSessionService.DRIVER_PROFILE_ID_ATTRIBUTE));

        // CurrentDriverSessionService reads the session of the current request, so a request bound
        // to the same session is registered for this thread and removed again in finally.
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setSession(session);
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        try {
            assertEquals(profile.getId(), driverSession.getCurrentDriverProfileId().orElseThrow());
            driverSession.logoutDriver();
            assertFalse(driverSession.isDriverAuthenticated());
        } finally {
            RequestContextHolder.resetRequestAttributes();
        }
    }

    @Test
    void refusedSignInAndUnsafeReturnPathsEndOnDriverPages() throws Exception {
        MockHttpSession session = new MockHttpSession();
        // The local server answers is_valid:false for this signature, so the driver lands on the
        // error page and no profile is created.
        mvc.perform(callback("76561190000000402", "forged").session(session))
                .andExpect(redirectedUrl("/drivers?steamError=true"));
        assertTrue(profileRepository.findBySteamId64("76561190000000402").isEmpty());
        // A cancelled sign-in ends on the same error page, whatever return path it carries.
        mvc.perform(get("/drivers/steam/callback").param("openid.mode", "cancel").param("return", "//evil.example"))
                .andExpect(redirectedUrl("/drivers?steamError=true"));
        // Checks the session of the refused sign-in: no driver id was stored in it.
        assertEquals(null, session.getAttribute(CurrentDriverSessionService.DRIVER_PROFILE_ID_ATTRIBUTE));

        // A return value starting with two slashes is not passed on to the sign-in redirect at
        // all.
        String steamLogin = mvc.perform(get("/drivers/steam").param("return", "//evil.example"))
                .andReturn().getResponse().getRedirectedUrl();
        assertFalse(steamLogin.contains("evil"), steamLogin);
        // A verified sign-in whose return path starts with slash and backslash falls back to the
        // driver profile page.
        mvc.perform(callback("76561190000000403", "signed-by-steam").param("return", "/\\evil.example"))
                .andExpect(redirectedUrl("/driver/profile"));
    }

    /**
     * Builds an id_res callback with the given id in both identity and claimed id and the given
     * signature; callers add the return parameter themselves.
     */
    private static MockHttpServletRequestBuilder callback(String steamId, String signature) {
        return get("/drivers/steam/callback")
                .param("openid.mode", "id_res")
                .param("openid.identity", "https://steamcommunity.com/openid/id/" + steamId)
                .param("openid.claimed_id", "https://steamcommunity.com/openid/id/" + steamId)
                .param("openid.return_to", "http://localhost:8080/drivers/steam/callback")
                .param("openid.sig", signature);
    }

    private static HttpServer startSteam() {
        try {
            // Port 0 lets the system pick a free port, read later through getAddress.
            HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            // Answers check_authentication in OpenID key-value form; is_valid is true only when
            // the posted form has that mode and the test's signature.
            server.createContext("/openid/login", exchange -> {
                String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                boolean valid = form.contains("openid.mode=check_authentication") && form.contains("openid.sig=signed-by-steam");
                answer(exchange, "ns:http://specs.openid.net/auth/2.0\nis_valid:" + valid + "\n");
            });
            server.createContext("/summaries", exchange -> {
                // Takes the digits after steamids= as the player id; without that parameter the
                // regex leaves the whole query unchanged.
                String steamId = exchange.getRequestURI().getQuery().replaceAll(".*steamids=(\\d+).*", "$1");
                answer(exchange, "{\"response\":{\"players\":[{\"steamid\":\"" + steamId + "\",\"personaname\":\"Player " + steamId
                        + "\",\"avatarfull\":\"" + AVATAR + "\"}]}}");
            });
            server.start();
            return server;
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * The declared length equals the byte count of the UTF-8 body, and close ends the exchange.
     */
    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
