/*
 * Serves stored driver profile uploads over HTTP, either as file downloads or as inline images.
 * Both handlers look up the upload record by id, ask the storage service for a readable path, and
 * stream the file with a content type from the record and a length from the file on disk. A
 * missing record, a failed filter or an unreadable path all give a 404.
 */
package de.fenlatix.ace.services;

import de.fenlatix.ace.persistence.DriverProfileUpload;
import de.fenlatix.ace.persistence.repository.DriverProfileUploadRepository;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import org.springframework.core.io.InputStreamResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class CommunityDownloadController {

    private final DriverProfileUploadRepository uploadRepository;
    private final DriverProfileUploadStorageService uploadStorageService;

    public CommunityDownloadController(
            DriverProfileUploadRepository uploadRepository,
            DriverProfileUploadStorageService uploadStorageService
    ) {
        this.uploadRepository = uploadRepository;
        this.uploadStorageService = uploadStorageService;
    }

    /**
     * This lookup finds only uploads flagged publicly visible, so a private upload's id gets a 404
     * even if its file exists.
     */
    @GetMapping("/community/download/{id}")
    public ResponseEntity<InputStreamResource> download(@PathVariable Long id) throws IOException {
        DriverProfileUpload upload = uploadRepository.findByIdAndPublicVisibleTrue(id).orElse(null);
        if (upload == null) {
            return ResponseEntity.notFound().build();
        }
        Path path = uploadStorageService.readablePath(upload).orElse(null);
        if (path == null) {
            return ResponseEntity.notFound().build();
        }
        // A null or blank stored type falls back to the generic binary type, so parseMediaType
        // always receives a non-blank value.
        String contentType = upload.getContentType() == null || upload.getContentType().isBlank()
                ? "application/octet-stream"
                : upload.getContentType();
        // The attachment disposition makes browsers save the file rather than display it.
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + safeHeader(upload.getOriginalFileName()) + "\"")
                .contentType(MediaType.parseMediaType(contentType))
                .contentLength(Files.size(path))
                .body(new InputStreamResource(Files.newInputStream(path)));
    }

    /**
     * Unlike download, this also serves private uploads that are images in a profile image or
     * banner category.
     */
    @GetMapping("/community/media/{id}")
    public ResponseEntity<InputStreamResource> media(@PathVariable Long id) throws IOException {
        DriverProfileUpload upload = uploadRepository.findById(id).orElse(null);
        // The checks run left to right, so a null record never reaches isImage.
        if (upload == null || !isImage(upload) || !isPublicMedia(upload)) {
            return ResponseEntity.notFound().build();
        }
        Path path = uploadStorageService.readablePath(upload).orElse(null);
        if (path == null) {
            return ResponseEntity.notFound().build();
        }
        String contentType = upload.getContentType() == null || upload.getContentType().isBlank()
                ? "application/octet-stream"
                : upload.getContentType();
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, "inline; filename=\"" + safeHeader(upload.getOriginalFileName()) + "\"")
                .contentType(MediaType.parseMediaType(contentType))
                .contentLength(Files.size(path))
                .body(new InputStreamResource(Files.newInputStream(path)));
    }

    /**
     * An image/ content type or one of four extensions qualifies, both compared lowercased, so
     * "PHOTO.JPG" stored as text/plain still passes.
     */
    private boolean isImage(DriverProfileUpload upload) {
        String contentType = upload.getContentType() == null ? "" : upload.getContentType().toLowerCase(java.util.Locale.ROOT);
        String name = upload.getOriginalFileName() == null ? "" : upload.getOriginalFileName().toLowerCase(java.util.Locale.ROOT);
        return contentType.startsWith("image/")
                || name.endsWith(".png")
                || name.endsWith(".jpg")
                || name.endsWith(".jpeg")
                || name.endsWith(".webp");
    }

    private boolean isPublicMedia(DriverProfileUpload upload) {
        if (upload.isPublicVisible()) {
            return true;
        }
        // A null category becomes empty and so matches neither profile category.
        String category = upload.getCategory() == null ? "" : upload.getCategory();
        return "PROFILE_IMAGE".equals(category) || "PROFILE_BANNER".equals(category);
    }

    /**
     * Removes double quotes and turns backslashes and slashes into hyphens so the name fits the
     * quoted filename parameter; a\b/"c".png becomes a-b-c.png.
     */
    private String safeHeader(String value) {
        return value == null ? "download.bin" : value.replace("\"", "").replace("\\", "-").replace("/", "-");
    }
}
