/*
 * Starts a Steam OpenID login for drivers and finishes it on the callback, answering both steps
 * with browser redirects. The login step stores a cleaned return path in the HTTP session under
 * "driverSteamReturnPath" and redirects to the URI that the auth service builds. The callback
 * validates the request parameters, gets a driver profile for the SteamID64 and logs that driver
 * into the session. It then redirects to the return path, or to "/driver/profile" if there is
 * none. Failures caught here redirect with steamError=true instead of propagating.
 */
package de.fenlatix.ace.security.steam;

import de.fenlatix.ace.persistence.DriverProfile;
import de.fenlatix.ace.security.CurrentDriverSessionService;
import de.fenlatix.ace.services.DriverSteamLoginService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.view.RedirectView;

@Controller
public class SteamLoginController {

    private static final Logger LOG = LoggerFactory.getLogger(SteamLoginController.class);

    private final SteamAuthService steamAuthService;
    private final DriverSteamLoginService driverSteamLoginService;
    private final CurrentDriverSessionService currentDriverSessionService;

    public SteamLoginController(SteamAuthService steamAuthService,
                                DriverSteamLoginService driverSteamLoginService,
                                CurrentDriverSessionService currentDriverSessionService) {
        this.steamAuthService = steamAuthService;
        this.driverSteamLoginService = driverSteamLoginService;
        this.currentDriverSessionService = currentDriverSessionService;
    }

    @GetMapping("/drivers/steam")
    public RedirectView login(@RequestParam(name = "return", required = false) String returnPath,
                              HttpSession session) {
        try {
            String normalizedReturn = safeReturnPath(returnPath);
            // A blank result means the parameter was missing or rejected, so nothing is stored and
            // the callback has no session fallback.
            if (!normalizedReturn.isBlank()) {
                session.setAttribute("driverSteamReturnPath", normalizedReturn);
            }
            URI loginUri = steamAuthService.buildLoginUri(normalizedReturn);
            LOG.info("Authentifizierungsweg gewaehlt: Steam OpenID Redirect fuer Fahrer-Community");
            return new RedirectView(loginUri.toString());
        } catch (RuntimeException ex) {
            LOG.warn("Steam Login konnte nicht gestartet werden", ex);
            return new RedirectView(errorTarget(returnPath));
        }
    }

    @GetMapping("/drivers/steam/callback")
    public RedirectView callback(HttpServletRequest request,
                                 @RequestParam(name = "return", required = false) String returnPath,
                                 HttpSession session) {
        SteamAuthService.SteamValidationResult result = steamAuthService.validateCallback(request.getParameterMap());
        if (!result.valid()) {
            LOG.warn("Steam Callback wird auf Fahrerprofile-Fehler umgeleitet: errorCode={}", result.errorCode());
            // Reading the return path also removes the session attribute, so a stored path is used
            // only once.
            return new RedirectView(errorTarget(returnPath(returnPath, session)));
        }
        try {
            DriverProfile profile = driverSteamLoginService.loginSteamDriver(result.steamId64());
            currentDriverSessionService.loginDriver(profile);
            LOG.info("Steam Fahrer-Login abgeschlossen: profileId={}", profile.getId());
            // The return path is resolved only after the session login succeeds; a value in the
            // request wins over the stored one.
            String target = returnPath(returnPath, session);
            return new RedirectView(target.isBlank() ? "/driver/profile" : target);
        } catch (RuntimeException ex) {
            LOG.warn("Steam Fahrerprofil konnte nach erfolgreichem Callback nicht verarbeitet werden", ex);
            return new RedirectView(errorTarget(returnPath(returnPath, session)));
        }
    }

    /**
     * Appends the flag with the right separator, so "/drivers/list?page=2" becomes
     * "/drivers/list?page=2&steamError=true" and "/a" becomes "/a?steamError=true".
     */
    private String errorTarget(String returnPath) {
        String normalized = safeReturnPath(returnPath);
        if (!normalized.isBlank()) {
            return normalized + (normalized.contains("?") ? "&" : "?") + "steamError=true";
        }
        return "/drivers?steamError=true";
    }

    private String returnPath(String returnPath, HttpSession session) {
        String requestReturnPath = safeReturnPath(returnPath);
        if (!requestReturnPath.isBlank()) {
            // The session copy is cleared even when the request value is used, so it cannot carry
            // over into a later login.
            session.removeAttribute("driverSteamReturnPath");
            return requestReturnPath;
        }
        Object value = session.getAttribute("driverSteamReturnPath");
        session.removeAttribute("driverSteamReturnPath");
        // Session values are cleaned again, and a non-String attribute yields an empty path.
        return value instanceof String text ? safeReturnPath(text) : "";
    }

    private String safeReturnPath(String returnPath) {
        String normalized = returnPath == null ? "" : returnPath.trim();
        if (normalized.startsWith("/") && !normalized.startsWith("//") && !normalized.contains("\\")) {
            return normalized;
        }
        return "";
    }
}
