package de.fenlatix.ace;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;

/*
 * Base of the tests that start the program as its main method wires it, on a temporary data dir.
 * The data dir is a system property so that it is known before the logging starts.
 */
@SpringBootTest(useMainMethod = SpringBootTest.UseMainMethod.ALWAYS)
@AutoConfigureMockMvc
public abstract class AcevoApplicationTest {

    /**
     * This runs when the class is loaded, before the test context is built. All subclasses share
     * this one directory.
     */
    protected static final Path DATA_DIR = createDataDir();
    /**
     * Resolved against the working directory, so the tests must run from the module folder with
     * stubs/ beside it.
     */
    protected static final Path STUBS = Path.of("..", "stubs").toAbsolutePath().normalize();

    // Waits up to 45 s for what the program does in the background (imports, caches, the scheduler)
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 45_000;
        while (!condition.getAsBoolean()) {
            // The deadline is checked before each 200 ms sleep. The test fails only on a poll that
            // is still false after the deadline.
            assertThat(System.currentTimeMillis()).as("Bedingung nicht rechtzeitig erfüllt").isLessThan(deadline);
            Thread.sleep(200);
        }
    }

    // A copy of the stand-in dedicated server (stubs/acevo-server) with its own settings, for STEAM_SERVER_PATH
    protected static Path standInServer(Path folder, String settings) throws IOException {
        // Existing files are overwritten, so the same folder can be reused with other settings.
        // Files.list copies only the top level of the folder.
        Path server = Files.createDirectories(folder);
        try (Stream<Path> files = Files.list(STUBS.resolve("acevo-server"))) {
            for (Path file : files.toList()) {
                Files.copy(file, server.resolve(file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // Written after the copy, so these settings replace any standin.json that came from
        // stubs/.
        Files.writeString(server.resolve("standin.json"), settings);
        return server;
    }

    private static Path createDataDir() {
        try {
            Path dataDir = Files.createTempDirectory("acevo-test");
            System.setProperty("acevo.paths.data-dir", dataDir.toString());
            return dataDir;
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
