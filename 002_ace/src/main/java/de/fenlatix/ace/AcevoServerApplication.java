/*
 * Starts the Spring Boot application, which also serves as the Vaadin app shell with the "acevo"
 * theme. Before Spring starts, main sets JVM system properties: it turns off devtools restart
 * unless that is already set, and it points spring.config.location at a local
 * application.properties when no config location comes from the arguments, a system property or
 * the environment. It then registers built-in defaults, which Spring ranks below property files
 * and arguments, so any of those can override them.
 */
package de.fenlatix.ace;

import com.vaadin.flow.component.page.AppShellConfigurator;
import com.vaadin.flow.theme.Theme;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
@Theme("acevo")
public class AcevoServerApplication implements AppShellConfigurator {

    /**
     * configureExternalProperties must run first, because the system properties it sets are only
     * seen if they exist when SpringApplication runs.
     */
    public static void main(String[] args) {
        configureExternalProperties(args);

		SpringApplication application = new SpringApplication(AcevoServerApplication.class);
		application.setDefaultProperties(defaultProperties());
        application.run(args);
    }

	/**
	 * The datasource URL nests the data-dir placeholder, so overriding acevo.paths.data-dir to
	 * /srv/ace moves the database to jdbc:h2:file:/srv/ace/data/acevo-db; without an override it
	 * lands under the working directory.
	 */
	private static java.util.Map<String, Object> defaultProperties() {
		java.util.Map<String, Object> properties = new java.util.LinkedHashMap<>();
		properties.put("server.port", "8080");
		properties.put("acevo.paths.data-dir", "${user.dir}");
		// Uses the WINE_BINARY environment variable when it is set, otherwise the plain command
		// name wine.
		properties.put("acevo.wine.binary", "${WINE_BINARY:wine}");
		// 52428800 is 50 * 1024 * 1024, so 50 MiB per Steam log file.
		properties.put("acevo.logs.steam.max-size-bytes", "52428800");
		properties.put("acevo.logs.steam.max-history", "14");
		properties.put("spring.datasource.url", "jdbc:h2:file:${acevo.paths.data-dir}/data/acevo-db;MODE=MariaDB;DATABASE_TO_LOWER=TRUE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
		properties.put("spring.datasource.username", "acevo");
		properties.put("spring.datasource.password", "");
		properties.put("spring.datasource.driver-class-name", "org.h2.Driver");
		properties.put("spring.jpa.hibernate.ddl-auto", "update");
		properties.put("spring.jpa.open-in-view", "false");
		properties.put("spring.h2.console.enabled", "false");
		properties.put("logging.level.de.fenlatix.ace", "INFO");
		return properties;
	}

    private static void configureExternalProperties(String[] args) {
        // Only fills in false when nothing was given, so an explicit
        // -Dspring.devtools.restart.enabled=true still wins.
        if (!hasText(System.getProperty("spring.devtools.restart.enabled"))) {
            System.setProperty("spring.devtools.restart.enabled", "false");
        }

        // an explicitly given configuration location takes precedence over a local properties file
        if (hasSpringConfigArgument(args)
                || hasText(System.getProperty("spring.config.location"))
                || hasText(System.getenv("SPRING_CONFIG_LOCATION"))) {
            return;
        }

        Optional<Path> config = findLocalApplicationProperties();
        // The path is passed as a file URI, which Spring accepts as a config location.
        config.ifPresent(path -> System.setProperty("spring.config.location", path.toUri().toString()));
    }

    /**
     * Matches by prefix, so both --spring.config.location=... and
     * --spring.config.additional-location=... count as an explicit choice.
     */
    private static boolean hasSpringConfigArgument(String[] args) {
        return Arrays.stream(args)
                .anyMatch(arg -> arg.startsWith("--spring.config.location")
                        || arg.startsWith("--spring.config.additional-location"));
    }

    private static Optional<Path> findLocalApplicationProperties() {
        return configCandidatesFrom(Path.of(System.getProperty("user.dir")));
    }

    /**
     * Candidates are tried in the listed order and the first existing regular file wins: if both
     * config/application.properties and application.properties exist, the config one is used; a
     * directory with one of these names is skipped.
     */
    private static Optional<Path> configCandidatesFrom(Path basePath) {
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
     * A null, empty or whitespace-only value counts as not set.
     */
    private static boolean hasText(String value) {
        return value != null && !value.isBlank();
    }
}
