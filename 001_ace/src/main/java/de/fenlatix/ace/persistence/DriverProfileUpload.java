/*
 * Describes one file a driver uploaded to their profile: the original name, a display name, the
 * name and path it was stored under, content type, size, optional category and description, a
 * public-visibility flag and the upload time. The owning profile is a required relation loaded
 * lazily. Both indexes start with driver_profile_id, one adding uploaded_at and one adding
 * category, which fits listing a profile's uploads by time or by category. String setters trim and
 * keep null.
 */
package de.fenlatix.ace.persistence;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

@Entity
@Table(
        name = "ace_driver_profile_upload",
        indexes = {
                @Index(name = "idx_driver_upload_profile_time", columnList = "driver_profile_id, uploaded_at"),
                @Index(name = "idx_driver_upload_category", columnList = "driver_profile_id, category")
        }
)
public class DriverProfileUpload extends AbstractPersistence {

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "driver_profile_id", nullable = false)
    private DriverProfile driverProfile;

    // originalFileName keeps the name the file arrived with, while storedFileName and storedPath
    // record where it was saved; the entity keeps them apart and does not check that they agree.
    @Column(name = "original_file_name", nullable = false, length = 500)
    private String originalFileName;

    @Column(name = "display_name", nullable = false, length = 255)
    private String displayName;

    @Column(name = "stored_file_name", nullable = false, length = 500)
    private String storedFileName;

    @Column(name = "stored_path", nullable = false, length = 1000)
    private String storedPath;

    // Optional and trimmed; nothing here checks it against the file's actual content.
    @Column(name = "content_type", length = 255)
    private String contentType;

    // Primitive long, so an upload records 0 bytes until setSizeBytes is called.
    @Column(name = "size_bytes", nullable = false)
    private long sizeBytes;

    @Column(name = "category", length = 80)
    private String category;

    @Column(name = "description", length = 1000)
    private String description;

    // Primitive boolean: a new upload is not public until setPublicVisible(true) is called.
    @Column(name = "public_visible", nullable = false)
    private boolean publicVisible;

    // Set by the caller through setUploadedAt and declared non-null; unlike the inherited
    // createDate it is not filled on insert.
    @Column(name = "uploaded_at", nullable = false)
    private LocalDateTime uploadedAt;

    public void setDriverProfile(DriverProfile driverProfile) {
        this.driverProfile = driverProfile;
    }

    public String getOriginalFileName() {
        return originalFileName;
    }

    public void setOriginalFileName(String originalFileName) {
        this.originalFileName = trim(originalFileName);
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = trim(displayName);
    }

    public void setStoredFileName(String storedFileName) {
        this.storedFileName = trim(storedFileName);
    }

    public String getStoredPath() {
        return storedPath;
    }

    public void setStoredPath(String storedPath) {
        this.storedPath = trim(storedPath);
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = trim(contentType);
    }

    public long getSizeBytes() {
        return sizeBytes;
    }

    public void setSizeBytes(long sizeBytes) {
        this.sizeBytes = sizeBytes;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = trim(category);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = trim(description);
    }

    public boolean isPublicVisible() {
        return publicVisible;
    }

    public void setPublicVisible(boolean publicVisible) {
        this.publicVisible = publicVisible;
    }

    public LocalDateTime getUploadedAt() {
        return uploadedAt;
    }

    public void setUploadedAt(LocalDateTime uploadedAt) {
        this.uploadedAt = uploadedAt;
    }

    // Trims and passes null through; an all-whitespace value becomes an empty string, which still
    // satisfies the non-null columns.
    private String trim(String value) {
        return value == null ? null : value.trim();
    }

}
