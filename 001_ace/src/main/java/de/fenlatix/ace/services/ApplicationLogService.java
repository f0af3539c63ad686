/*
 * Returns the last 500 lines of the application log file as one string for display. The
 * constructor turns the configured logging file name, or its default when the property is unset,
 * into one absolute, normalized path that every later call reuses. readApplicationLogTail reads
 * and decodes the whole file, then keeps only the tail. When the file is absent or unreadable, it
 * returns a message instead of the log text.
 */
package de.fenlatix.ace.services;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class ApplicationLogService {

	/**
	 * Upper bound on how many trailing lines readApplicationLogTail returns.
	 */
	private static final int MAX_LOG_LINES = 500;

	private final Logger logger = LoggerFactory.getLogger(ApplicationLogService.class);
	private final Path applicationLogPath;

	public ApplicationLogService(
			@Value("${logging.file.name:logs/acevo-application.log}") String applicationLogPath) {
		Path configuredPath = Path.of(applicationLogPath);
		if (configuredPath.isAbsolute()) {
			this.applicationLogPath = configuredPath.normalize();
		} else {
			// A relative name is resolved against the JVM working directory, so the resulting path
			// depends on where the process was started.
			this.applicationLogPath = Path.of(System.getProperty("user.dir")).toAbsolutePath().resolve(configuredPath).normalize();
		}
	}

	public String readApplicationLogTail() {
		// A missing file, or a path that is not a regular file, gives a message string rather than
		// an exception.
		if (!Files.isRegularFile(applicationLogPath)) {
			return "Application Log wurde noch nicht gefunden: " + applicationLogPath;
		}

		try {
			List<String> lines = readAllLines(applicationLogPath);
			int fromIndex = Math.max(0, lines.size() - MAX_LOG_LINES);
			return String.join(System.lineSeparator(), lines.subList(fromIndex, lines.size()));
		} catch (IOException ex) {
			// The read failure is logged and returned as text, so callers never receive the
			// IOException.
			logger.warn("Application log file [{}] konnte nicht gelesen werden", applicationLogPath, ex);
			return "Application Log konnte nicht gelesen werden: " + ex.getMessage();
		}
	}

	public String getApplicationLogSource() {
		return applicationLogPath.toString();
	}

	private List<String> readAllLines(Path path) throws IOException {
		// The whole file is loaded into memory before the tail is cut, so a large log is read in
		// full.
		byte[] bytes = Files.readAllBytes(path);
		// On Windows the log is read with the platform charset, elsewhere as UTF-8
		Charset charset = System.getProperty("os.name", "").toLowerCase().contains("win")
				? Charset.defaultCharset()
				: StandardCharsets.UTF_8;
		String content = new String(bytes, charset);
		return content.lines().toList();
	}
}
