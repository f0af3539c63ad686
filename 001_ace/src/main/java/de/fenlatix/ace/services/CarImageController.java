/*
 * Answers GET requests for a car image by having CarImageService resolve the file name to a path,
 * then streams that file, or returns 404 when no path comes back.
 */
package de.fenlatix.ace.services;

import java.nio.file.Path;

import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.MediaType;
import org.springframework.http.MediaTypeFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

/**
 * Serves the uploaded car images stored in {@code <data-dir>/car-images/} under {@code /car-images/<file>}.
 */
@RestController
public class CarImageController {

    private final CarImageService carImageService;

    public CarImageController(CarImageService carImageService) {
        this.carImageService = carImageService;
    }

    @GetMapping("/car-images/{fileName}")
    public ResponseEntity<Resource> image(@PathVariable String fileName) {
        // An empty Optional from the service becomes null here, so any name it resolves to nothing
        // yields a bodiless 404.
        Path path = carImageService.resolveImageFile(fileName).orElse(null);
        if (path == null) {
            return ResponseEntity.notFound().build();
        }
        Resource resource = new FileSystemResource(path);
        // The content type is guessed from the file extension, so photo.jpg is sent as image/jpeg,
        // while an unknown extension falls back to application/octet-stream.
        return ResponseEntity.ok()
                .contentType(MediaTypeFactory.getMediaType(resource).orElse(MediaType.APPLICATION_OCTET_STREAM))
                .body(resource);
    }
}
