/*
 * Describes one car image as a row: the keys it can match on (car key, name pattern, brand, model
 * family, class, variant), the image path and display hints, plus an enabled flag, priority and
 * weight. Both table indexes begin with the enabled column, one adding car_key and one adding
 * brand, model family and class, which fits lookups that first narrow to enabled rows. Every
 * string setter trims and keeps null as null. The boolean and numeric fields start at fixed
 * values, so a freshly built image already has a usable enabled state, priority and weight.
 */
package de.fenlatix.ace.persistence;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

@Entity
@Table(
        name = "ace_car_image",
        indexes = {
                @Index(name = "idx_car_image_enabled_key", columnList = "enabled, car_key"),
                @Index(name = "idx_car_image_match", columnList = "enabled, brand, model_family, car_class")
        }
)
public class CarImage extends AbstractPersistence {

    // Starts as true, so a newly built image is enabled unless setEnabled(false) is called before
    // saving.
    @Column(name = "enabled", nullable = false)
    private boolean enabled = true;

    // Primitive boolean, so a new image is not primary until setPrimaryImage(true) is called.
    @Column(name = "primary_image", nullable = false)
    private boolean primaryImage;

    @Column(name = "display_name", length = 255)
    private String displayName;

    @Column(name = "car_key", length = 180)
    private String carKey;

    @Column(name = "car_name_pattern", length = 255)
    private String carNamePattern;

    @Column(name = "brand", length = 100)
    private String brand;

    @Column(name = "model_family", length = 120)
    private String modelFamily;

    @Column(name = "car_class", length = 50)
    private String carClass;

    @Column(name = "variant", length = 120)
    private String variant;

    // The only string column declared non-null in this entity; every other text field may stay
    // null.
    @Column(name = "image_path", nullable = false, length = 500)
    private String imagePath;

    @Column(name = "object_position", length = 50)
    private String objectPosition;

    @Column(name = "usage_context", length = 50)
    private String usageContext;

    @Column(name = "rotation_group", length = 180)
    private String rotationGroup;

    // Defaults to 100 for a new image; because the field is a primitive int, a value is always
    // written, never null.
    @Column(name = "priority", nullable = false)
    private int priority = 100;

    // Defaults to 1 for a new image and, like priority, can never be null.
    @Column(name = "weight", nullable = false)
    private int weight = 1;

    @Column(name = "admin_note", length = 1000)
    private String adminNote;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isPrimaryImage() {
        return primaryImage;
    }

    public void setPrimaryImage(boolean primaryImage) {
        this.primaryImage = primaryImage;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = trim(displayName);
    }

    public String getCarKey() {
        return carKey;
    }

    public void setCarKey(String carKey) {
        this.carKey = trim(carKey);
    }

    public String getCarNamePattern() {
        return carNamePattern;
    }

    public void setCarNamePattern(String carNamePattern) {
        this.carNamePattern = trim(carNamePattern);
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = trim(brand);
    }

    public String getModelFamily() {
        return modelFamily;
    }

    public void setModelFamily(String modelFamily) {
        this.modelFamily = trim(modelFamily);
    }

    public String getCarClass() {
        return carClass;
    }

    public void setCarClass(String carClass) {
        this.carClass = trim(carClass);
    }

    public String getVariant() {
        return variant;
    }

    public void setVariant(String variant) {
        this.variant = trim(variant);
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = trim(imagePath);
    }

    public String getObjectPosition() {
        return objectPosition;
    }

    public void setObjectPosition(String objectPosition) {
        this.objectPosition = trim(objectPosition);
    }

    public String getUsageContext() {
        return usageContext;
    }

    public void setUsageContext(String usageContext) {
        this.usageContext = trim(usageContext);
    }

    public String getRotationGroup() {
        return rotationGroup;
    }

    public void setRotationGroup(String rotationGroup) {
        this.rotationGroup = trim(rotationGroup);
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public String getAdminNote() {
        return adminNote;
    }

    public void setAdminNote(String adminNote) {
        this.adminNote = trim(adminNote);
    }

    // Shared by all string setters: trims both ends and returns null unchanged, so an
    // all-whitespace value such as "   " is stored as an empty string, not as null.
    private String trim(String value) {
        return value == null ? null : value.trim();
    }

}
