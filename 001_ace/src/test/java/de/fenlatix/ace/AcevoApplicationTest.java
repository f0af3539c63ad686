package de.fenlatix.ace;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/*
 * Base of the tests that start the program as its main method wires it, on a temporary data dir and a real port,
 * with the Wine stand-in from stubs/.
 */
@SpringBootTest(useMainMethod = SpringBootTest.UseMainMethod.ALWAYS, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
public abstract class AcevoApplicationTest {

    protected static final Path DATA_DIR = createDataDir();
    protected static final Path STUBS = Path.of("..", "stubs").toAbsolutePath().normalize();

    @DynamicPropertySource
    static void dataDir(DynamicPropertyRegistry registry) {
        registry.add("acevo.paths.data-dir", DATA_DIR::toString);
        registry.add("acevo.wine.binary", () -> STUBS.resolve("wine").toString());
        registry.add("vaadin.skip.dev.bundle", () -> "true");
    }

    private static Path createDataDir() {
        try {
            return Files.createTempDirectory("acevo-test");
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
