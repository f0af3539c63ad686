/*
 * Admin-protected Vaadin view at route "config" that shows an input for each config key, grouped
 * by section, plus a panel of live server details. The constructor builds everything once: it
 * loads all stored values, creates one input per key according to its type and records each input
 * in the fields map. The save button reads every recorded input back as a string, saves the whole
 * map through the config service and then rebuilds the server-details panel.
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
import de.fenlatix.ace.services.AceServerProcessService;
import de.fenlatix.ace.views.AbstractActionView;
import de.fenlatix.ace.views.MainLayout;

import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

@Route(value = "config", layout = MainLayout.class)
public class ConfigurationView extends AbstractActionView implements AdminProtectedView {

	private final AceConfigService configService;
	private final AceServerProcessService serverProcessService;
	private final AdminAuthService adminAuthService;
	private final LocalizationService i18n;
	/**
	 * Filled only while sections are built, so keys whose section is not returned by
	 * getSortedSections get no input and are left out of every save.
	 */
	private final Map<AceConfigKey, Component> fields = new EnumMap<>(AceConfigKey.class);
	/**
	 * One layout kept for the view's lifetime; refreshCurrentValues clears and refills it rather
	 * than replacing it.
	 */
	private final VerticalLayout currentValuesLayout = new VerticalLayout();

	public ConfigurationView(AceConfigService configService, AceServerProcessService serverProcessService, AdminAuthService adminAuthService, LocalizationService i18n) {
		this.configService = configService;
		this.serverProcessService = serverProcessService;
		this.adminAuthService = adminAuthService;
		this.i18n = i18n;
		buildView();
		buildButtons();
	}

	@Override
	public AdminAuthService getAdminAuthService() {
		return adminAuthService;
	}

	private void buildView() {
		addContent(new H2(i18n.text("config.title")));

		// Values are read once when the view is built; a key missing from the map reaches
		// createField as null and is shown as empty.
		Map<AceConfigKey, String> values = configService.getAllValues();
		for (AceConfigSection section : AceConfigSection.getSortedSections()) {
			addContent(buildSection(section, values));
		}
		addContent(buildCurrentValuesSection());
	}

	private void buildButtons() {
		Button saveButton = new Button(i18n.text("common.save"), event -> saveConfig());
		saveButton.addThemeName("primary");
		addButton(saveButton);
	}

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

		// Picks only this section's keys and orders them by sort order, so keys with orders 20 and
		// 10 show the 10 key first.
		List<AceConfigKey> keys = Arrays.stream(AceConfigKey.values())
				.filter(configKey -> configKey.getSection() == section)
				.sorted(Comparator.comparingInt(AceConfigKey::getSortOrder))
				.toList();

		for (AceConfigKey key : keys) {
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
		// Filled before the section is returned, so the first render already shows the values.
		refreshCurrentValues();
		return sectionLayout;
	}

	private void refreshCurrentValues() {
		currentValuesLayout.removeAll();
		// Details are read for server 1 only; the network diagnostics and log path below use the
		// same number.
		AceServerProcessService.ServerInfo serverInfo = serverProcessService.getServerInfo(1);
		addCurrentValue(i18n.text("config.serverName"), serverInfo.serverName());
		addCurrentValue(i18n.text("common.track"), serverInfo.trackDisplayName());
		addCurrentValue(i18n.text("common.event"), serverInfo.eventName());
		addCurrentValue(i18n.text("config.ports"), "TCP " + serverInfo.tcpPort() + " / UDP " + serverInfo.udpPort() + " / HTTP " + serverInfo.httpPort());
		addCurrentValue(i18n.text("config.network"), serverProcessService.getNetworkDiagnostics(1));
		// String.valueOf shows a null path as the text "null" instead of throwing.
		addCurrentValue(i18n.text("config.steamServerPath"), String.valueOf(serverProcessService.getSteamServerPath()));
		addCurrentValue(i18n.text("config.serverExe"), String.valueOf(serverProcessService.getServerExecutablePath()));
		addCurrentValue(i18n.text("config.serverLog"), String.valueOf(serverProcessService.getServerLogPath(1)));
	}

	private void addCurrentValue(String label, String value) {
		Span row = new Span(label + ": " + value);
		row.addClassName("config-current-value");
		currentValuesLayout.add(row);
	}

	private Component createField(AceConfigKey key, String value) {
		// Null becomes an empty string so the isBlank checks and setValue calls below always get a
		// non-null value.
		String safeValue = value == null ? "" : value;
		switch (key.getType()) {
			case NUMBER -> {
				IntegerField numberField = new IntegerField(i18n.configKeyLabel(key));
				numberField.setWidthFull();
				try {
					// A blank value leaves the field empty; text such as "abc" or "12.5" also
					// leaves it empty but marked invalid, and saving an empty number field stores
					// "" in place of the old text.
					numberField.setValue(safeValue.isBlank() ? null : Integer.valueOf(safeValue));
				} catch (NumberFormatException ex) {
					numberField.setInvalid(true);
					numberField.setErrorMessage(i18n.text("config.invalidNumber"));
				}
				return numberField;
			}
			case BOOLEAN -> {
				Checkbox checkbox = new Checkbox(i18n.configKeyLabel(key));
				// parseBoolean is true only for "true" in any case; anything else, including an
				// empty value, leaves the box unchecked.
				checkbox.setValue(Boolean.parseBoolean(safeValue));
				return checkbox;
			}
			case PASSWORD -> {
				PasswordField passwordField = new PasswordField(i18n.configKeyLabel(key));
				passwordField.setWidthFull();
				passwordField.setValue(safeValue);
				return passwordField;
			}
			default -> {
				// LANGUAGE gets a choice box only when its type falls into this default branch; a
				// blank stored value preselects "de".
				if (key == AceConfigKey.LANGUAGE) {
					ComboBox<String> languageField = new ComboBox<>(i18n.configKeyLabel(key));
					languageField.setItems("de", "en");
					// Each language code is shown with the label i18n.value returns for it.
					languageField.setItemLabelGenerator(i18n::value);
					languageField.setWidthFull();
					languageField.setValue(safeValue.isBlank() ? "de" : safeValue);
					return languageField;
				}
				TextField textField = new TextField(i18n.configKeyLabel(key));
				textField.setWidthFull();
				textField.setValue(safeValue);
				return textField;
			}
		}
	}

	/**
	 * Every recorded input is saved, changed or not, in one call; the panel is refreshed
	 * afterwards so it shows the details as they read after the save, and the notice stays for
	 * 3000 ms.
	 */
	private void saveConfig() {
		Map<AceConfigKey, String> values = new EnumMap<>(AceConfigKey.class);
		for (Map.Entry<AceConfigKey, Component> entry : fields.entrySet()) {
			values.put(entry.getKey(), getValueFromField(entry.getValue()));
		}
		configService.saveValues(values);
		refreshCurrentValues();
		Notification.show(i18n.text("config.saved"), 3000, Notification.Position.BOTTOM_END);
	}

	/**
	 * Reverses createField: a checkbox gives "true" or "false", an empty number or choice box
	 * gives "", and any other component type also gives "".
	 */
	private String getValueFromField(Component field) {
		if (field instanceof TextField textField) {
			return textField.getValue();
		}
		if (field instanceof IntegerField integerField) {
			Integer value = integerField.getValue();
			return value == null ? "" : String.valueOf(value);
		}
		if (field instanceof Checkbox checkbox) {
			return String.valueOf(checkbox.getValue());
		}
		if (field instanceof PasswordField passwordField) {
			return passwordField.getValue();
		}
		if (field instanceof ComboBox<?> comboBox) {
			Object value = comboBox.getValue();
			return value == null ? "" : value.toString();
		}
		return "";
	}
}
