/*
 * Starts the Spring Boot application with a Vaadin app shell, and fills each page head with
 * favicons and meta tags taken from acevo.app.meta properties. Before Spring starts, main turns
 * off devtools restart unless it is already set. It then points spring.config.location at the
 * first local application.properties found under the working directory, unless a config location
 * was already given by argument, system property or environment. It also registers built-in
 * defaults, including an H2 file database and a log file, both placed under the data directory.
 */
package de.fenlatix.ace;

import com.vaadin.flow.component.page.AppShellConfigurator;
import com.vaadin.flow.server.AppShellSettings;
import com.vaadin.flow.server.PWA;
import com.vaadin.flow.theme.Theme;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Main Spring Boot entry point of ACE Server Manager.
 */
@SpringBootApplication
@Theme("acevo")
@PWA(name = "ACEvo Server Launcher",
        shortName = "ACEVO",
        description = "Assetto Corsa EVO Server Manager",
        iconPath = "icons/icon-512x512.png",
        themeColor = "#e50914",
        backgroundColor = "#0d1018",
        display = "standalone",
        offlinePath = "offline/offline.html")
public class AcevoServerApplication implements AppShellConfigurator {

    @Value("${acevo.app.meta.title:ACEvo Server Launcher}")
    private String metaTitle;

    @Value("${acevo.app.meta.description:ACEvo Server Launcher is an independent Assetto Corsa EVO Dedicated Server Manager with web UI, live dashboard, live timing, session results, driver profiles, rankings and Linux/Windows deployment.}")
    private String metaDescription;

    @Value("${acevo.app.meta.robots:index,follow}")
    private String metaRobots;

    /**
     * The URL and image defaults are empty, so hasText rejects them and configurePage leaves out
     * the canonical link and the og/twitter URL and image tags until they are configured.
     */
    @Value("${acevo.app.meta.url:}")
    private String metaUrl;

    @Value("${acevo.app.meta.image-url:}")
    private String metaImageUrl;

    @Override
    public void configurePage(AppShellSettings settings) {
        settings.addFavIcon("icon", "icons/favicon.ico", "any");
        settings.addFavIcon("icon", "icons/icon-32x32.png", "32x32");
        settings.addFavIcon("icon", "icons/icon-16x16.png", "16x16");
        settings.addLink("apple-touch-icon", "icons/apple-touch-icon.png");

        settings.addMetaTag("application-name", this.metaTitle);
        settings.addMetaTag("apple-mobile-web-app-title", this.metaTitle);
        settings.addMetaTag("description", this.metaDescription);
        settings.addMetaTag("robots", this.metaRobots);
        settings.addMetaTag("theme-color", "#e50914");
        settings.addMetaTag("color-scheme", "dark light");
        settings.addMetaTag("mobile-web-app-capable", "yes");
        settings.addMetaTag("apple-mobile-web-app-capable", "yes");
        settings.addMetaTag("format-detection", "telephone=no");

        settings.addMetaTag("og:type", "website");
        settings.addMetaTag("og:site_name", "ACEvo Server Launcher");
        settings.addMetaTag("og:title", this.metaTitle);
        settings.addMetaTag("og:description", this.metaDescription);
        // The large-image card is chosen only when an image URL is configured, because that card
        // type needs the image tag added below.
        settings.addMetaTag("twitter:card", hasText(this.metaImageUrl) ? "summary_large_image" : "summary");
        settings.addMetaTag("twitter:title", this.metaTitle);
        settings.addMetaTag("twitter:description", this.metaDescription);

        if (hasText(this.metaUrl)) {
            settings.addLink("canonical", this.metaUrl);
            settings.addMetaTag("og:url", this.metaUrl);
        }
        if (hasText(this.metaImageUrl)) {
            settings.addMetaTag("og:image", this.metaImageUrl);
            settings.addMetaTag("twitter:image", this.metaImageUrl);
        }
    }

    /**
     * Starts the Spring Boot application and the embedded Vaadin server.
     *
     * @param args command-line arguments forwarded to Spring Boot
     */
    public static void main(String[] args) {
        // This must run before SpringApplication is built, because it works by setting JVM system
        // properties that Spring reads during startup.
        configureExternalProperties(args);
        SpringApplication application = new SpringApplication(AcevoServerApplication.class);
        // Spring gives default properties the lowest precedence, so any value from a properties
        // file, the environment or the command line overrides these.
        application.setDefaultProperties(defaultProperties());
        application.run(args);
    }

    private static Map<String, Object> defaultProperties() {
        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("server.port", "8080");
        // The ${...} placeholders are resolved by Spring at startup, so the data directory
        // defaults to the working directory, and the database URL and log file below follow it.
        properties.put("acevo.paths.data-dir", "${user.dir}");
        properties.put("acevo.wine.binary", "${WINE_BINARY:wine}");
        // 5242880 bytes is 5 * 1024 * 1024, which is 5 MiB.
        properties.put("acevo.logs.steam.max-size-bytes", "5242880");
        properties.put("acevo.logs.steam.max-history", "14");
        properties.put("acevo.web-traffic.logging.enabled", "true");
        properties.put("acevo.web-traffic.logging.summary-interval-seconds", "60");
        properties.put("acevo.web-traffic.logging.slow-request-threshold-ms", "1500");
        properties.put("acevo.web-traffic.logging.log-slow-requests", "true");
        properties.put("acevo.web-traffic.logging.anonymize-client-ip", "true");
        // The H2 file database lives at <data-dir>/data/acevo-db and runs in MariaDB compatibility
        // mode with lower-cased, case-insensitive identifiers.
        properties.put("spring.datasource.url", "jdbc:h2:file:${acevo.paths.data-dir}/data/acevo-db;MODE=MariaDB;DATABASE_TO_LOWER=TRUE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
        properties.put("spring.datasource.username", "acevo");
        properties.put("spring.datasource.password", "");
        properties.put("spring.datasource.driver-class-name", "org.h2.Driver");
        properties.put("spring.jpa.hibernate.ddl-auto", "update");
        properties.put("spring.jpa.open-in-view", "false");
        properties.put("spring.h2.console.enabled", "false");
        properties.put("logging.level.de.fenlatix.ace", "INFO");
        properties.put("logging.file.name", "${acevo.paths.data-dir}/logs/acevo-application.log");
        return properties;
    }

    private static void configureExternalProperties(String[] args) {
        // A blank value counts as unset, so it is replaced with false; any explicit value is kept.
        if (!hasText(System.getProperty("spring.devtools.restart.enabled"))) {
            System.setProperty("spring.devtools.restart.enabled", "false");
        }
        // An explicit location in an argument, system property or environment variable always
        // wins, and the local file search is skipped.
        if (hasSpringConfigArgument(args) || hasText(System.getProperty("spring.config.location")) || hasText(System.getenv("SPRING_CONFIG_LOCATION"))) {
            return;
        }
        // The path is set as a file URI; it is set only when a candidate file exists, otherwise
        // Spring keeps its normal lookup.
        findLocalApplicationProperties().ifPresent(config -> System.setProperty("spring.config.location", config.toUri().toString()));
    }

    private static boolean hasSpringConfigArgument(String[] args) {
        // The prefix match accepts both the plain option and the "=value" form, and an
        // additional-location argument also suppresses the local search.
        return Arrays.stream(args).anyMatch(arg -> arg.startsWith("--spring.config.location")
                || arg.startsWith("--spring.config.additional-location"));
    }

    private static Optional<Path> findLocalApplicationProperties() {
        return configCandidatesFrom(Path.of(System.getProperty("user.dir")));
    }

    private static Optional<Path> configCandidatesFrom(Path basePath) {
        // Candidates are checked in order and the first regular file wins; for example, if both
        // config/application.properties and application.properties exist, the one under config is
        // used.
        Path base = basePath.toAbsolutePath().normalize();
        return Arrays.stream(new Path[]{
                        base.resolve("config/application.properties"),
                        base.resolve("application.properties"),
                        base.resolve("src/main/resources/application.properties")
                })
                .filter(Files::isRegularFile)
                .findFirst();
    }

    /**
     * Null and whitespace-only strings are both treated as missing.
     */
    private static boolean hasText(String value) {
        return value != null && !value.isBlank();
    }

}
