/*
 * Admin-only Vaadin view at route "config" that edits persisted configuration values and shows the
 * active server settings. When the view is built, it reads all stored values once and renders one
 * card per section. Each visible key gets an input field chosen by its type, and the field is
 * registered in the fields map. Saving reads a string back from every registered field, hands the
 * whole map to the config service, and then rebuilds the read-only panel of current values and
 * runtime paths for server instance 1.
 */
package de.fenlatix.ace.config;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.IntegerField;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.router.Route;

import de.fenlatix.ace.eumeration.AceConfigKey;
import de.fenlatix.ace.eumeration.AceConfigSection;
import de.fenlatix.ace.i18n.LocalizationService;
import de.fenlatix.ace.persistence.services.AceConfigService;
import de.fenlatix.ace.security.AdminAuthService;
import de.fenlatix.ace.security.AdminProtectedView;
import de.fenlatix.ace.services.AceServerContentService;
import de.fenlatix.ace.services.AceServerProcessService;
import de.fenlatix.ace.services.ApplicationLogService;
import de.fenlatix.ace.views.AbstractActionView;
import de.fenlatix.ace.views.MainLayout;

import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

@Route(value = "config", layout = MainLayout.class)
/**
 * Administrative view for editing persisted application settings.
 */
public class ConfigurationView extends AbstractActionView implements AdminProtectedView {

    private final AceConfigService configService;
    private final AceServerContentService contentService;
    private final AceServerProcessService serverProcessService;
    private final ApplicationLogService applicationLogService;
    private final AdminAuthService adminAuthService;
    private final LocalizationService i18n;
    /**
     * The map is filled only while the sections are built, so it holds exactly the rendered
     * fields. Hidden keys never enter it and are therefore never part of a save.
     */
    private final Map<AceConfigKey, Component> fields = new EnumMap<>(AceConfigKey.class);
    /**
     * This layout is created once and cleared and refilled on every refresh, so the same panel
     * stays attached after each save.
     */
    private final VerticalLayout currentValuesLayout = new VerticalLayout();

    /**
     * Creates the configuration editor and its save action.
     *
     * @param configService configuration persistence service
     * @param contentService content service used for dropdown values
     * @param serverProcessService server path and log access service
     * @param applicationLogService application log access service
     * @param adminAuthService login/session service
     * @param i18n localization service
     */
    public ConfigurationView(AceConfigService configService, AceServerContentService contentService,
                             AceServerProcessService serverProcessService, ApplicationLogService applicationLogService,
                             AdminAuthService adminAuthService, LocalizationService i18n) {
        this.configService = configService;
        this.contentService = contentService;
        this.serverProcessService = serverProcessService;
        this.applicationLogService = applicationLogService;
        this.adminAuthService = adminAuthService;
        this.i18n = i18n;
        // buildView fills the fields map that the save button's handler reads, so the form is
        // built before the save action is added.
        buildView();
        buildButtons();
    }

    /**
     * Returns the login/session service used to protect this view.
     *
     * @return administrator authentication service
     */
    @Override
    public AdminAuthService getAdminAuthService() {
        return adminAuthService;
    }

    /**
     * Builds the configuration form with one card per section.
     */
    private void buildView() {
        addContent(new H2(i18n.text("config.title")));
        // The stored values are read once, as a snapshot, and every field is seeded from it.
        Map<AceConfigKey, String> values = configService.getAllValues();
        // Sections are rendered in the order returned by getSortedSections.
        for (AceConfigSection section : AceConfigSection.getSortedSections()) {
            addContent(buildSection(section, values));
        }
        addContent(buildCurrentValuesSection());
    }

    /**
     * Adds the save button.
     */
    private void buildButtons() {
        Button saveButton = new Button(i18n.text("common.save"), event -> saveConfig());
        saveButton.addThemeName("primary");
        addButton(saveButton);
    }

    /**
     * Builds one configuration section.
     *
     * @param section section to render
     * @param values persisted configuration values
     * @return section layout
     */
    private Component buildSection(AceConfigSection section, Map<AceConfigKey, String> values) {
        VerticalLayout sectionLayout = new VerticalLayout();
        sectionLayout.setPadding(false);
        sectionLayout.setSpacing(false);
        sectionLayout.setWidthFull();
        sectionLayout.addClassName("config-section");

        H3 title = new H3(i18n.configSectionLabel(section));
        title.addClassName("config-section-title");

        FlexLayout grid = new FlexLayout();
        grid.setWidthFull();
        grid.setFlexWrap(FlexLayout.FlexWrap.WRAP);
        grid.addClassName("config-grid");

        // Each pass picks the keys of this section, drops the hidden ones and orders the rest by
        // their sort order.
        List<AceConfigKey> keys = Arrays.stream(AceConfigKey.values())
                .filter(configKey -> configKey.getSection() == section)
                .filter(this::isVisibleConfigurationKey)
                .sorted(Comparator.comparingInt(AceConfigKey::getSortOrder))
                .toList();

        // A section whose keys are all hidden renders as an empty Span, so no title is shown for
        // it, but the caller still gets a component to add.
        if (keys.isEmpty()) {
            return new Span();
        }

        for (AceConfigKey key : keys) {
            // Keys with no stored value give null here, which createField treats as an empty
            // string.
            Component field = createField(key, values.get(key));
            fields.put(key, field);
            VerticalLayout fieldWrapper = new VerticalLayout(field);
            fieldWrapper.setPadding(false);
            fieldWrapper.setSpacing(false);
            fieldWrapper.addClassName("config-field-wrapper");
            grid.add(fieldWrapper);
        }
        sectionLayout.add(title, grid);
        return sectionLayout;
    }

    /**
     * Builds the informational section with current configuration and derived absolute runtime paths.
     *
     * @return current values section
     */
    private Component buildCurrentValuesSection() {
        VerticalLayout sectionLayout = new VerticalLayout();
        sectionLayout.setPadding(false);
        sectionLayout.setSpacing(false);
        sectionLayout.setWidthFull();
        sectionLayout.addClassName("config-section");

        H3 title = new H3(i18n.text("config.currentValues"));
        title.addClassName("config-section-title");

        currentValuesLayout.setPadding(false);
        currentValuesLayout.setSpacing(false);
        currentValuesLayout.addClassName("config-current-values");
        sectionLayout.add(title, currentValuesLayout);
        // The panel is filled once here, and again by saveConfig after each save.
        refreshCurrentValues();
        return sectionLayout;
    }

    /**
     * Refreshes the currently active values and resolved runtime paths.
     */
    private void refreshCurrentValues() {
        currentValuesLayout.removeAll();
        // The panel always reports server instance 1.
        var serverInfo = serverProcessService.getServerInfo(1);
        addCurrentValue(i18n.text("config.serverName"), serverInfo.serverName());
        addCurrentValue(i18n.text("common.track"), serverInfo.trackDisplayName());
        addCurrentValue(i18n.text("common.event"), serverInfo.eventName());
        // The ports are joined into one line, for example "TCP 1 / UDP 2 / HTTP 3".
        addCurrentValue(i18n.text("config.ports"), "TCP " + serverInfo.tcpPort() + " / UDP " + serverInfo.udpPort() + " / HTTP " + serverInfo.httpPort());
        addCurrentValue(i18n.text("config.network"), serverProcessService.getNetworkDiagnostics(1));
        // String.valueOf renders a null path as the text "null" instead of failing.
        addCurrentValue(i18n.text("config.steamServerPath"), String.valueOf(serverProcessService.getSteamServerPath()));
        addCurrentValue(i18n.text("config.serverExe"), String.valueOf(serverProcessService.getServerExecutablePath()));
        addCurrentValue(i18n.text("config.serverLog"), String.valueOf(serverProcessService.getServerLogPath(1)));
        addCurrentValue(i18n.text("serverControl.applicationLogPath"), applicationLogService.getApplicationLogSource());
    }

    /**
     * Adds one current value row.
     *
     * @param label value label
     * @param value active value
     */
    private void addCurrentValue(String label, String value) {
        Span row = new Span(label + ": " + value);
        row.addClassName("config-current-value");
        currentValuesLayout.add(row);
    }

    /**
     * Server identity and profile keys are not editable in this view.
     *
     * @param key configuration key
     * @return true when the key should be visible in the configuration view
     */
    private boolean isVisibleConfigurationKey(AceConfigKey key) {
        // These four keys are excluded here and so get no field; saving from this view never
        // includes them.
        return key != AceConfigKey.SERVER_NAME
                && key != AceConfigKey.SERVER_SUFFIX
                && key != AceConfigKey.APPEND_TRACK_TO_SERVER_NAME
                && key != AceConfigKey.ACTIVE_PROFILE_ID;
    }

    /**
     * Creates an appropriate input field for one configuration key.
     *
     * @param key configuration key
     * @param value current persisted value
     * @return field component
     */
    private Component createField(AceConfigKey key, String value) {
        // A missing stored value is treated as an empty string, so every branch below can call
        // isBlank without a null check.
        String safeValue = value == null ? "" : value;
        return switch (key.getType()) {
            case NUMBER -> {
                IntegerField numberField = new IntegerField(i18n.configKeyLabel(key));
                numberField.setWidthFull();
                numberField.setHelperText(configHelperText(key));
                try {
                    // A blank value leaves the field empty. A non-numeric value such as "abc"
                    // throws, so the field stays empty and is marked invalid; saving without
                    // editing then stores "" for that key.
                    numberField.setValue(safeValue.isBlank() ? null : Integer.valueOf(safeValue));
                } catch (NumberFormatException ex) {
                    numberField.setInvalid(true);
                    numberField.setErrorMessage(i18n.text("config.invalidNumber"));
                }
                yield numberField;
            }
            case BOOLEAN -> {
                Checkbox checkbox = new Checkbox(i18n.configKeyLabel(key));
                // Only "true", in any letter case, checks the box; empty or any other text leaves
                // it unchecked.
                checkbox.setValue(Boolean.parseBoolean(safeValue));
                yield checkbox;
            }
            case PASSWORD -> {
                PasswordField passwordField = new PasswordField(i18n.configKeyLabel(key));
                passwordField.setWidthFull();
                passwordField.setHelperText(configHelperText(key));
                passwordField.setValue(safeValue);
                yield passwordField;
            }
            default -> {
                if (key == AceConfigKey.LANGUAGE) {
                    ComboBox<String> languageField = new ComboBox<>(i18n.configKeyLabel(key));
                    // The language list is fixed to these five codes, and each label comes from
                    // i18n.value for its code.
                    languageField.setItems("de", "en", "it", "nl", "es");
                    languageField.setItemLabelGenerator(i18n::value);
                    languageField.setWidthFull();
                    languageField.setHelperText(configHelperText(key));
                    // A blank stored language falls back to "de".
                    languageField.setValue(safeValue.isBlank() ? "de" : safeValue);
                    yield languageField;
                }
                if (key == AceConfigKey.SERVER_TYPE) {
                    ComboBox<String> serverTypeField = new ComboBox<>(i18n.configKeyLabel(key));
                    List<String> serverTypes = contentService.getServerTypes();
                    String defaultType = AceConfigKey.SERVER_TYPE.getDefaultValue();
                    serverTypeField.setItems(serverTypes);
                    serverTypeField.setItemLabelGenerator(i18n::value);
                    serverTypeField.setWidthFull();
                    serverTypeField.setHelperText(configHelperText(key));
                    // A blank value shows the key's default type, and a known type is kept as is.
                    // An unknown value such as "xyz" marks the box invalid and shows the default
                    // instead, so saving without editing writes the default.
                    if (safeValue.isBlank() || serverTypes.contains(safeValue)) {
                        serverTypeField.setValue(safeValue.isBlank() ? defaultType : safeValue);
                    } else {
                        serverTypeField.setInvalid(true);
                        serverTypeField.setErrorMessage(i18n.text("config.invalidServerType"));
                        serverTypeField.setValue(defaultType);
                    }
                    yield serverTypeField;
                }

                // Every other key falls back to a plain text field holding its raw stored value.
                TextField textField = new TextField(i18n.configKeyLabel(key));
                textField.setWidthFull();
                textField.setHelperText(configHelperText(key));
                textField.setValue(safeValue);
                yield textField;
            }
        };
    }

    /**
     * Returns the localized helper text for a configuration key.
     *
     * @param key configuration key
     * @return localized help text
     */
    private String configHelperText(AceConfigKey key) {
        // Keys without a case here get an empty helper text.
        return switch (key) {
            case LANGUAGE -> i18n.text("config.helper.LANGUAGE");
            case SERVER_COUNT -> i18n.text("config.helper.SERVER_COUNT");
            case MAX_SERVER_INSTANCES -> i18n.text("config.helper.MAX_SERVER_INSTANCES");
            case COMMUNITY_ACTIVITY_DAYS -> i18n.text("config.helper.COMMUNITY_ACTIVITY_DAYS");
            case MAX_PLAYERS -> i18n.text("config.helper.MAX_PLAYERS");
            case SERVER_TYPE -> i18n.text("config.helper.SERVER_TYPE");
            case TCP_PORT -> i18n.text("config.helper.TCP_PORT");
            case UDP_PORT -> i18n.text("config.helper.UDP_PORT");
            case HTTP_PORT -> i18n.text("config.helper.HTTP_PORT");
            case STEAM_SERVER_PATH -> i18n.text("config.helper.STEAM_SERVER_PATH");
            case GUI_ADMIN_PASSWORD -> i18n.text("config.helper.GUI_ADMIN_PASSWORD");
            case ADMIN_PASSWORD -> i18n.text("config.helper.ADMIN_PASSWORD");
            case DRIVER_PASSWORD -> i18n.text("config.helper.DRIVER_PASSWORD");
            case SPECTATOR_PASSWORD -> i18n.text("config.helper.SPECTATOR_PASSWORD");
            default -> "";
        };
    }

    /**
     * Stores all form values through the configuration service.
     */
    private void saveConfig() {
        // A fresh map is built from every registered field, so each visible key is sent, including
        // unchanged ones.
        Map<AceConfigKey, String> values = new EnumMap<>(AceConfigKey.class);
        for (Map.Entry<AceConfigKey, Component> entry : fields.entrySet()) {
            values.put(entry.getKey(), getValueFromField(entry.getValue()));
        }
        configService.saveValues(values);

        // The current-values panel is rebuilt so it shows the state as read back after the save.
        refreshCurrentValues();
        // The confirmation is shown for 3000 ms in the bottom-end corner.
        Notification.show(i18n.text("config.saved"), 3000, Notification.Position.BOTTOM_END);
    }

    /**
     * Reads the current value from one field type.
     *
     * @param field field component
     * @return string value for persistence
     */
    private String getValueFromField(Component field) {
        if (field instanceof TextField textField) {
            return textField.getValue();
        }
        if (field instanceof IntegerField integerField) {
            Integer value = integerField.getValue();
            // An empty number field is stored as an empty string, the same form createField reads
            // back as blank.
            return value == null ? "" : String.valueOf(value);
        }
        if (field instanceof Checkbox checkbox) {
            // The checkbox is saved as "true" or "false", which Boolean.parseBoolean in
            // createField reads back.
            return String.valueOf(checkbox.getValue());
        }
        if (field instanceof PasswordField passwordField) {
            return passwordField.getValue();
        }
        if (field instanceof ComboBox<?>) {
            Object value = ((ComboBox<?>) field).getValue();
            // A combo box with no selection is stored as an empty string.
            return value == null ? "" : value.toString();
        }
        // Component types not handled above are stored as an empty string.
        return "";
    }

}
