/*
 * Reads and writes configuration values stored per AceConfigKey through AceConfigRepository and
 * falls back to built-in defaults when a value is missing. getValue is the single read path:
 * getAllValues and other services go through it, so trimming and default resolution behave the
 * same everywhere. Writes go through setValue, which updates the existing row for a key or creates
 * one, so each key keeps at most one row written by this class.
 */
package de.fenlatix.ace.persistence.services;

import de.fenlatix.ace.eumeration.AceConfigKey;
import de.fenlatix.ace.persistence.AbstractPersistenceManager;
import de.fenlatix.ace.persistence.AceConfig;
import de.fenlatix.ace.persistence.repository.AceConfigRepository;
import de.fenlatix.ace.persistence.repository.BasePersistenceRepository;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class AceConfigService extends AbstractPersistenceManager<AceConfig> {

	private final Logger logger = LoggerFactory.getLogger(AceConfigService.class);

	private final AceConfigRepository repository;

	public AceConfigService(AceConfigRepository repository) {
		this.repository = repository;
	}

	@Override
	protected BasePersistenceRepository<AceConfig> getRepository() {
		return repository;
	}

	/**
	 * A stored value is trimmed and a blank result counts as missing, so "  " and no row both
	 * resolve to the default. For STEAM_SERVER_PATH the default depends on the operating system;
	 * every other key uses its enum default.
	 */
	public Optional<String> getValue(AceConfigKey key) {
		if (Objects.isNull(key)) {
			logger.warn("Config load skipped because key is null");
			return Optional.empty();
		}

		logger.debug("Load config value for key [{}]", key);
		return repository.findByConfigKey(key).map(AceConfig::getValue)
				.map(String::trim)
				.filter(value -> !value.isBlank())
				.or(() -> Optional.of(resolveDefaultValue(key)));
	}

	/**
	 * Looking up the existing row first lets repeated saves for one key overwrite that row instead
	 * of inserting a duplicate. The value is stored as given, untrimmed; trimming happens only
	 * when it is read.
	 */
	public AceConfig setValue(AceConfigKey key, String value) {
		if (Objects.isNull(key)) {
			logger.error("Config save failed because key is null");
			throw new IllegalArgumentException("key must not be null");
		}

		AceConfig config = repository.findByConfigKey(key).orElseGet(AceConfig::new);
		config.setConfigKey(key);
		config.setValue(value);

		logger.info("Save config key [{}] with value [{}]", key, value);
		return repository.save(config);
	}

	/**
	 * The map holds an entry for every enum constant, and an empty Optional becomes "".
	 */
	public Map<AceConfigKey, String> getAllValues() {
		Map<AceConfigKey, String> values = new EnumMap<>(AceConfigKey.class);
		for (AceConfigKey key : AceConfigKey.values()) {
			values.put(key, getValue(key).orElse(""));
		}
		return values;
	}

	public void saveValues(Map<AceConfigKey, String> values) {
		if (Objects.isNull(values) || values.isEmpty()) {
			logger.warn("Config save skipped because values are empty");
			return;
		}
		// Each entry is saved by its own setValue call, so a null key inside the map throws
		// IllegalArgumentException, and entries saved before it stay saved.
		values.forEach(this::setValue);
	}

	private String resolveDefaultValue(AceConfigKey key) {
		return switch (key) {
			case STEAM_SERVER_PATH -> defaultSteamServerPath();
			default -> key.getDefaultValue();
		};
	}

	/**
	 * The check is a lowercase substring match for "win" on the os.name property. A missing
	 * property counts as a non-Windows system.
	 */
	private String defaultSteamServerPath() {
		if (System.getProperty("os.name", "").toLowerCase().contains("win")) {
			return "C:\\Program Files (x86)\\Steam\\steamapps\\common\\Assetto Corsa EVO Dedicated Server";
		}
		return "/opt/acevo/server";
	}
}
