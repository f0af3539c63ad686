package de.fenlatix.ace;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;

/*
 * Base of the tests that start the program as its main method wires it, on a temporary data dir.
 * The data dir is a system property so that it is known before the logging starts.
 */
@SpringBootTest(useMainMethod = SpringBootTest.UseMainMethod.ALWAYS)
@AutoConfigureMockMvc
public abstract class AcevoApplicationTest {

    protected static final Path DATA_DIR = createDataDir();

    // Waits up to 45 s for what the program does in the background (imports, caches, the scheduler)
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 45_000;
        while (!condition.getAsBoolean()) {
            assertThat(System.currentTimeMillis()).as("Bedingung nicht rechtzeitig erfüllt").isLessThan(deadline);
            Thread.sleep(200);
        }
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
