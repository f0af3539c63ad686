/*
 * Admin page for managing vehicle image records, with a grid listing every record from
 * CarImageService on the left and a form editing one record on the right. Selecting a row,
 * pressing New, saving and deleting all go through edit, which copies a record into the fields and
 * remembers it as selectedImage. The save action copies the fields back into that same object and
 * hands it to the service. Image files arrive through an upload that stores the file and writes
 * the returned path into the read-only path field, which both the preview and save read.
 */
package de.fenlatix.ace.views;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.notification.NotificationVariant;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.IntegerField;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.component.upload.receivers.MemoryBuffer;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import de.fenlatix.ace.i18n.LocalizationService;
import de.fenlatix.ace.persistence.CarImage;
import de.fenlatix.ace.security.AdminAuthService;
import de.fenlatix.ace.security.AdminProtectedView;
import de.fenlatix.ace.services.CarImageService;

import java.io.IOException;
import java.util.Objects;

@Route(value = "car-images-admin", layout = MainLayout.class)
@PageTitle("Vehicle Images")
public class CarImagesView extends VerticalLayout implements AdminProtectedView {

    /**
     * Injected through the constructor; the auth service is held only so the AdminProtectedView
     * contract can return it.
     */
    private final CarImageService carImageService;
    private final AdminAuthService adminAuthService;
    private final LocalizationService i18n;

    /**
     * Passing false turns off automatic columns, so only the columns added in configureGrid
     * appear.
     */
    private final Grid<CarImage> grid = new Grid<>(CarImage.class, false);

    private final Checkbox enabledField = new Checkbox();
    private final Checkbox primaryField = new Checkbox();
    private final TextField displayNameField = new TextField();
    private final TextField carKeyField = new TextField();
    private final TextField patternField = new TextField();
    private final TextField brandField = new TextField();
    private final TextField modelField = new TextField();
    private final TextField classField = new TextField();
    private final TextField variantField = new TextField();
    private final TextField imagePathField = new TextField();
    private final TextField objectPositionField = new TextField();
    private final TextField usageContextField = new TextField();
    private final TextField rotationGroupField = new TextField();
    private final IntegerField priorityField = new IntegerField();
    private final IntegerField weightField = new IntegerField();
    private final TextArea noteField = new TextArea();

    /**
     * Rebuilt by updatePreview each time the path or the loaded record changes.
     */
    private final Div preview = new Div();
    /**
     * The record the form is bound to; after construction it holds either a fresh unsaved CarImage
     * or the object returned by the last save or selection.
     */
    private CarImage selectedImage;

    public CarImagesView(CarImageService carImageService, AdminAuthService adminAuthService, LocalizationService i18n) {
        this.carImageService = carImageService;
        this.adminAuthService = adminAuthService;
        this.i18n = i18n;

        setSizeFull();
        addClassName("car-images-admin-view");
        // Labels are set and the grid is configured before buildContent adds the components, so
        // they appear already localized.
        localizeFields();
        configureGrid();
        configureForm();

        H2 title = new H2(i18n.text("carImages.title"));
        title.addClassName("dashboard-section-title");
        add(title, buildContent());

        // Loads the grid, then starts with an empty record so that selectedImage is not null and
        // save has an object to fill.
        refresh();
        edit(new CarImage());
    }

    @Override
    public AdminAuthService getAdminAuthService() {
        return adminAuthService;
    }

    private Component buildContent() {
        Div tableCard = new Div(grid);
        tableCard.addClassName("results-card");

        Div formCard = new Div(buildForm(), buildActions());
        formCard.addClassName("results-card");

        HorizontalLayout layout = new HorizontalLayout(tableCard, formCard);
        layout.setSizeFull();
        // The table gets two thirds of the free width and the form one third.
        layout.setFlexGrow(2, tableCard);
        layout.setFlexGrow(1, formCard);
        layout.addClassName("car-images-admin-layout");
        return layout;
    }

    private void configureGrid() {
        grid.setSizeFull();
        // The thumbnail column has flex grow 0, so it keeps its auto width while the text columns
        // share the remaining space.
        grid.addColumn(new ComponentRenderer<>(this::previewCell)).setHeader(i18n.text("carImages.grid.image")).setAutoWidth(true).setFlexGrow(0);
        grid.addColumn(CarImage::getDisplayName).setHeader(i18n.text("common.name")).setAutoWidth(true).setSortable(true);
        grid.addColumn(CarImage::getCarNamePattern).setHeader(i18n.text("carImages.grid.pattern")).setAutoWidth(true);
        grid.addColumn(CarImage::getCarClass).setHeader(i18n.text("carImages.field.class")).setAutoWidth(true).setSortable(true);
        grid.addColumn(CarImage::getPriority).setHeader(i18n.text("carImages.grid.priority")).setAutoWidth(true).setSortable(true);
        // The enabled flag is shown as localized yes or no text rather than a raw boolean.
        grid.addColumn(image -> image.isEnabled() ? i18n.text("common.yes") : i18n.text("common.no")).setHeader(i18n.text("carImages.field.enabled")).setAutoWidth(true);
        // A null value means the row was deselected; the form then keeps its contents instead of
        // being cleared.
        grid.asSingleSelect().addValueChangeListener(event -> {
            if (event.getValue() != null) {
                edit(event.getValue());
            }
        });
    }

    private void configureForm() {
        // The path is filled only by an upload or by loading a record, so it cannot be typed in by
        // hand.
        imagePathField.setReadOnly(true);
        objectPositionField.setPlaceholder("center 58%");
        usageContextField.setPlaceholder("hero oder any");
        priorityField.setMin(0);
        weightField.setMin(1);
        noteField.setMaxLength(1000);
        noteField.setHeight("90px");

        displayNameField.setWidthFull();
        carKeyField.setWidthFull();
        patternField.setWidthFull();
        brandField.setWidthFull();
        modelField.setWidthFull();
        classField.setWidthFull();
        variantField.setWidthFull();
        imagePathField.setWidthFull();
        objectPositionField.setWidthFull();
        usageContextField.setWidthFull();
        rotationGroupField.setWidthFull();
    }

    private void localizeFields() {
        enabledField.setLabel(i18n.text("carImages.field.enabled"));
        primaryField.setLabel(i18n.text("carImages.field.primary"));
        displayNameField.setLabel(i18n.text("carImages.field.displayName"));
        carKeyField.setLabel(i18n.text("carImages.field.carId"));
        patternField.setLabel(i18n.text("carImages.field.pattern"));
        brandField.setLabel(i18n.text("carImages.field.brand"));
        modelField.setLabel(i18n.text("carImages.field.modelFamily"));
        classField.setLabel(i18n.text("carImages.field.class"));
        variantField.setLabel(i18n.text("carImages.field.variant"));
        imagePathField.setLabel(i18n.text("carImages.field.imageFile"));
        objectPositionField.setLabel(i18n.text("carImages.field.imagePosition"));
        usageContextField.setLabel(i18n.text("carImages.field.usage"));
        rotationGroupField.setLabel(i18n.text("carImages.field.rotationGroup"));
        priorityField.setLabel(i18n.text("carImages.field.priority"));
        weightField.setLabel(i18n.text("carImages.field.weight"));
        noteField.setLabel(i18n.text("carImages.field.adminNote"));
    }

    private Component buildForm() {
        // MemoryBuffer keeps the uploaded bytes in memory, and setMaxFiles(1) limits the upload to
        // a single file.
        MemoryBuffer buffer = new MemoryBuffer();
        Upload upload = new Upload(buffer);
        upload.setAcceptedFileTypes(".jpg", ".jpeg", ".png", ".webp");
        upload.setMaxFiles(1);
        upload.addSucceededListener(event -> {
            try {
                // The service stores the file and returns a path string; putting it in the field
                // lets the next save persist it and lets updatePreview show it before saving.
                imagePathField.setValue(carImageService.storeUpload(event.getFileName(), buffer.getInputStream()));
                updatePreview();
                notify(i18n.text("carImages.uploaded"), false);
            } catch (IOException exception) {
                // The exception message is passed into the localized text so the admin sees the
                // cause.
                notify(i18n.text("carImages.uploadFailed", exception.getMessage()), true);
            }
        });

        preview.addClassName("car-images-preview");

        FormLayout form = new FormLayout();
        // One column below 640px of width and two columns from there up; note, upload and preview
        // span both columns.
        form.setResponsiveSteps(new FormLayout.ResponsiveStep("0", 1), new FormLayout.ResponsiveStep("640px", 2));
        form.add(enabledField, primaryField, displayNameField, carKeyField, patternField, brandField,
                modelField, classField, variantField, objectPositionField, usageContextField,
                rotationGroupField, priorityField, weightField, imagePathField, noteField, upload, preview);
        form.setColspan(noteField, 2);
        form.setColspan(upload, 2);
        form.setColspan(preview, 2);
        return form;
    }

    private Component buildActions() {
        Button newButton = new Button(i18n.text("common.new"), event -> edit(new CarImage()));
        Button saveButton = new Button(i18n.text("common.save"), event -> save());
        Button deleteButton = new Button(i18n.text("common.delete"), event -> deleteSelected());
        HorizontalLayout actions = new HorizontalLayout(newButton, saveButton, deleteButton);
        actions.addClassName("car-images-actions");
        return actions;
    }

    private Component previewCell(CarImage image) {
        // Rows without an image path show a dash instead of a broken image.
        if (image == null || image.getImagePath() == null || image.getImagePath().isBlank()) {
            return new Span("-");
        }
        Image previewImage = new Image(carImageService.imageUrl(image), image.getDisplayName());
        previewImage.setWidth("96px");
        previewImage.setHeight("54px");
        previewImage.getStyle().set("object-fit", "cover");
        // Falls back to "center" when no position is stored, the same default updatePreview uses
        // for a blank field.
        previewImage.getStyle().set("object-position", Objects.toString(image.getObjectPosition(), "center"));
        return previewImage;
    }

    /**
     * Loads every field from the record; string getters pass through value, so null becomes an
     * empty string.
     */
    private void edit(CarImage image) {
        selectedImage = image;
        enabledField.setValue(image.isEnabled());
        primaryField.setValue(image.isPrimaryImage());
        displayNameField.setValue(value(image.getDisplayName()));
        carKeyField.setValue(value(image.getCarKey()));
        patternField.setValue(value(image.getCarNamePattern()));
        brandField.setValue(value(image.getBrand()));
        modelField.setValue(value(image.getModelFamily()));
        classField.setValue(value(image.getCarClass()));
        variantField.setValue(value(image.getVariant()));
        imagePathField.setValue(value(image.getImagePath()));
        objectPositionField.setValue(value(image.getObjectPosition()));
        usageContextField.setValue(value(image.getUsageContext()));
        rotationGroupField.setValue(value(image.getRotationGroup()));
        priorityField.setValue(image.getPriority());
        // A weight of 0 or below is shown as 1, matching the field minimum set in configureForm;
        // for example, a stored weight of -2 shows 1.
        weightField.setValue(image.getWeight() <= 0 ? 1 : image.getWeight());
        noteField.setValue(value(image.getAdminNote()));
        // The preview is rebuilt last because it reads the path, name and position fields set just
        // above.
        updatePreview();
    }

    private void save() {
        // A record without an image file is rejected before any field is copied, so the bound
        // object stays unchanged.
        if (imagePathField.getValue().isBlank()) {
            notify(i18n.text("carImages.saveMissingImage"), true);
            return;
        }
        // Fills the bound object in place, so a row selected from the grid is updated rather than
        // copied.
        CarImage image = selectedImage == null ? new CarImage() : selectedImage;
        // Checkbox values are Boolean, and comparing with Boolean.TRUE maps null to false.
        image.setEnabled(Boolean.TRUE.equals(enabledField.getValue()));
        image.setPrimaryImage(Boolean.TRUE.equals(primaryField.getValue()));
        image.setDisplayName(displayNameField.getValue());
        image.setCarKey(carKeyField.getValue());
        image.setCarNamePattern(patternField.getValue());
        image.setBrand(brandField.getValue());
        image.setModelFamily(modelField.getValue());
        image.setCarClass(classField.getValue());
        image.setVariant(variantField.getValue());
        image.setImagePath(imagePathField.getValue());
        image.setObjectPosition(objectPositionField.getValue());
        image.setUsageContext(usageContextField.getValue());
        image.setRotationGroup(rotationGroupField.getValue());
        // Empty number fields fall back to a priority of 100 and a weight of 1.
        image.setPriority(priorityField.getValue() == null ? 100 : priorityField.getValue());
        image.setWeight(weightField.getValue() == null ? 1 : weightField.getValue());
        image.setAdminNote(noteField.getValue());
        // Reloads the form from the object the service returns, so any id or values it sets become
        // selectedImage and a second save targets the same record; the grid is reloaded afterwards
        // to show the change.
        edit(carImageService.save(image));
        refresh();
        notify(i18n.text("carImages.saved"), false);
    }

    private void deleteSelected() {
        // An unsaved record has no id, so pressing Delete on a new form does nothing.
        if (selectedImage == null || selectedImage.getId() == null) {
            return;
        }
        carImageService.delete(selectedImage.getId());
        // The grid is reloaded so the removed row disappears, and the form is reset so the deleted
        // object no longer backs it.
        refresh();
        edit(new CarImage());
        notify(i18n.text("carImages.deleted"), false);
    }

    private void updatePreview() {
        // Clears the old content first, so each call leaves exactly one child, either the message
        // or the image.
        preview.removeAll();
        if (imagePathField.getValue().isBlank()) {
            preview.add(new Span(i18n.text("carImages.noImageSelected")));
            return;
        }
        // A throwaway record carries the current, possibly unsaved, path and name only so that
        // imageUrl can build the URL.
        CarImage transientImage = new CarImage();
        transientImage.setImagePath(imagePathField.getValue());
        transientImage.setDisplayName(displayNameField.getValue());
        Image image = new Image(carImageService.imageUrl(transientImage), displayNameField.getValue());
        image.setWidth("100%");
        image.setHeight("220px");
        image.getStyle().set("object-fit", "cover");
        // A blank position falls back to "center"; a value such as the placeholder "center 58%"
        // goes straight into CSS object-position.
        image.getStyle().set("object-position", objectPositionField.getValue().isBlank() ? "center" : objectPositionField.getValue());
        preview.add(image);
    }

    private void refresh() {
        // Replaces the whole item list with a fresh result from the service.
        grid.setItems(carImageService.findAll());
    }

    private void notify(String message, boolean error) {
        // Messages stay for 3500 ms at the top center, and errors get the Lumo error theme.
        Notification notification = Notification.show(message, 3500, Notification.Position.TOP_CENTER);
        if (error) {
            notification.addThemeVariants(NotificationVariant.LUMO_ERROR);
        }
    }

    private String value(String value) {
        // Turns null into an empty string, so text fields are never given null.
        return value == null ? "" : value;
    }
}
