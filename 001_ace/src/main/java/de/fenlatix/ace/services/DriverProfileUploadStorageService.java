/*
 * Resolves where driver upload files live on disk, and limits reads and deletes to two root
 * directories. The main root is <data-dir>/uploads/drivers, where data-dir comes from the property
 * or falls back to the working directory, and each profile gets a subfolder named after its id. A
 * stored path that lies outside the roots is mapped by relocatedPath. That keeps only its last
 * folder name and file name and re-roots them under the upload root, so records whose absolute
 * paths point elsewhere can still resolve.
 */
package de.fenlatix.ace.services;

import de.fenlatix.ace.persistence.DriverProfile;
import de.fenlatix.ace.persistence.DriverProfileUpload;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class DriverProfileUploadStorageService {

    private final Path uploadRoot;
    /**
     * A LinkedHashSet keeps the configured root first and drops the second entry if both resolve
     * to the same path.
     */
    private final Set<Path> allowedRoots;

    public DriverProfileUploadStorageService(
        @Value("${acevo.paths.data-dir:${user.dir}}") String dataDirectory
    ) {
        // A blank property value falls back to the working directory. Normalising removes "." and
        // ".." segments, so the later startsWith checks compare like with like.
        Path dataRoot = Path.of(blankToDefault(dataDirectory, System.getProperty("user.dir")))
            .toAbsolutePath()
            .normalize();
        this.uploadRoot = dataRoot.resolve("uploads").resolve("drivers").normalize();
        this.allowedRoots = allowedRoots(uploadRoot);
    }

    public Path profileDirectory(DriverProfile profile) {
        // A null id yields a folder named "null", and a null profile throws NullPointerException.
        return uploadRoot.resolve(String.valueOf(profile.getId())).normalize();
    }

    public Optional<Path> readablePath(DriverProfileUpload upload) {
        if (upload == null || isBlank(upload.getStoredPath())) {
            return Optional.empty();
        }

        Path storedPath = Path.of(upload.getStoredPath()).toAbsolutePath().normalize();
        // The stored path is used as-is only when it is inside an allowed root and is a regular
        // file; otherwise the relocated candidate is tried.
        if (isAllowed(storedPath) && Files.isRegularFile(storedPath)) {
            return Optional.of(storedPath);
        }

        return relocatedPath(storedPath)
            .filter(path -> Files.isRegularFile(path));
    }

    public void deleteIfManaged(String storedPath) throws IOException {
        if (isBlank(storedPath)) {
            return;
        }

        Path path = Path.of(storedPath).toAbsolutePath().normalize();
        // Files outside both roots are never deleted directly, and a file that is already missing
        // raises no error.
        if (isAllowed(path)) {
            Files.deleteIfExists(path);
            return;
        }

        Optional<Path> relocated = relocatedPath(path);
        if (relocated.isPresent() && isAllowed(relocated.get())) {
            Files.deleteIfExists(relocated.get());
        }
    }

    private Optional<Path> relocatedPath(Path storedPath) {
        Path fileName = storedPath.getFileName();
        Path parent = storedPath.getParent();
        if (fileName == null || parent == null || parent.getFileName() == null) {
            return Optional.empty();
        }

        // Example: /old/data/uploads/drivers/42/a.png becomes uploadRoot/42/a.png. The result is
        // checked again after normalising, so it is returned only if it still lies under a root.
        Path candidate = uploadRoot.resolve(parent.getFileName().toString()).resolve(fileName).normalize();
        return isAllowed(candidate) ? Optional.of(candidate) : Optional.empty();
    }

    private boolean isAllowed(Path path) {
        Path normalized = path.toAbsolutePath().normalize();
        // Path.startsWith compares whole name elements, so /data/uploads/drivers2 is not treated
        // as inside /data/uploads/drivers.
        return allowedRoots.stream().anyMatch(normalized::startsWith);
    }

    private Set<Path> allowedRoots(Path configuredRoot) {
        Set<Path> roots = new LinkedHashSet<>();
        roots.add(configuredRoot.toAbsolutePath().normalize());
        // The second root is fixed relative to the working directory and does not depend on the
        // configured data directory.
        roots.add(Path.of(System.getProperty("user.dir"), "ACEvo_Server", "uploads", "drivers").toAbsolutePath().normalize());
        return roots;
    }

    private String blankToDefault(String value, String fallback) {
        return isBlank(value) ? fallback : value.trim();
    }

    private boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
