/*
 * Manages the dedicated server instances. Every finder except the public-page lookup first runs
 * ensureDefaultInstances, so a read can create rows. On an empty table it seeds instances from the
 * SERVER_COUNT and port settings; otherwise it repairs missing profiles, ports, blank core lists
 * and slugs on existing rows. New and duplicated instances get the next sort order, a unique name
 * and the lowest free TCP, UDP and HTTP ports. Every path through save, and every repair of a
 * public instance, makes the public page slug unique. Limits and port bases come from
 * AceConfigService values, and invalid values fall back to fixed defaults.
 */
package de.fenlatix.ace.persistence.services;

import de.fenlatix.ace.eumeration.AceConfigKey;
import de.fenlatix.ace.persistence.AceServerInstance;
import de.fenlatix.ace.persistence.AceServerProfile;
import de.fenlatix.ace.persistence.repository.AceServerInstanceRepository;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AceServerInstanceService {

	/**
	 * TCP and UDP share a default number. Each port type is checked only against the same type on
	 * other instances, so a TCP and a UDP port may be equal.
	 */
	private static final int DEFAULT_TCP_PORT = 9700;
	private static final int DEFAULT_UDP_PORT = 9700;
	private static final int DEFAULT_HTTP_PORT = 8091;

	private final AceServerInstanceRepository repository;
	private final AceConfigService configService;
	private final AceServerProfileService profileService;

	public AceServerInstanceService(AceServerInstanceRepository repository, AceConfigService configService, AceServerProfileService profileService) {
		this.repository = repository;
		this.configService = configService;
		this.profileService = profileService;
	}

	/**
	 * The finders are not read-only because ensureDefaultInstances may insert or update rows
	 * before the query runs.
	 */
	@Transactional
	public List<AceServerInstance> findAllInstances() {
		ensureDefaultInstances();
		return repository.findAllByOrderBySortOrderAscNameAsc();
	}

	@Transactional
	public List<AceServerInstance> findEnabledInstances() {
		ensureDefaultInstances();
		return repository.findByEnabledTrueOrderBySortOrderAscNameAsc();
	}

	@Transactional
	public Optional<AceServerInstance> findById(Long id) {
		ensureDefaultInstances();
		return Objects.isNull(id) ? Optional.empty() : repository.findById(id);
	}

	/**
	 * No default seeding here. The slug is trimmed and lowercased to match the lowercase form that
	 * slugify gives stored slugs.
	 */
	@Transactional(readOnly = true)
	public Optional<AceServerInstance> findPublicServerPage(String slug) {
		if (Objects.isNull(slug) || slug.isBlank()) {
			return Optional.empty();
		}

		return repository.findByPublicServerPageTrueAndPublicPageSlug(slug.trim().toLowerCase(java.util.Locale.ROOT));
	}

	/**
	 * The new sort order is the highest existing one plus one, so orders 1, 2, 5 give 6 and the
	 * name "Server 6", or "Server 6 2" if that name is taken. Ports start at the built-in
	 * defaults, not at the configured ones, and fill gaps. With TCP ports 9700 and 9702 in use,
	 * the new instance gets 9701.
	 */
	@Transactional
	public AceServerInstance addInstance() {
		List<AceServerInstance> instances = findAllInstances();
		if (instances.size() >= maxInstances()) {
			throw new IllegalStateException("Maximale Server-Instanzanzahl erreicht: " + maxInstances());
		}

		AceServerProfile profile = profileService.findActiveProfile().orElse(null);
		int nextOrder = instances.stream().mapToInt(AceServerInstance::getSortOrder).max().orElse(0) + 1;
		AceServerInstance instance = new AceServerInstance();
		instance.setName(uniqueName("Server " + nextOrder));
		instance.setAppendTrackToServerName(true);
		instance.setEnabled(true);
		instance.setSortOrder(nextOrder);
		instance.setProfile(profile);
		instance.setTcpPort(nextAvailablePort(instances, DEFAULT_TCP_PORT, AceServerInstance::getTcpPort));
		instance.setUdpPort(nextAvailablePort(instances, DEFAULT_UDP_PORT, AceServerInstance::getUdpPort));
		instance.setHttpPort(nextAvailablePort(instances, DEFAULT_HTTP_PORT, AceServerInstance::getHttpPort));

		return repository.save(instance);
	}

	/**
	 * Creating the copy through addInstance applies the instance limit and gives it its own sort
	 * order and ports, which are not copied from the source. The public page is switched off so
	 * two instances never end up with the same slug. An unknown or null id makes orElseThrow throw
	 * NoSuchElementException.
	 */
	@Transactional
	public AceServerInstance duplicateInstance(Long sourceId) {
		AceServerInstance source = findById(sourceId).orElseThrow();
		AceServerInstance copy = addInstance();
		copy.setName(uniqueName(source.getName() + " Kopie"));
		copy.setDescription(source.getDescription());
		copy.setServerNameSuffix(source.getServerNameSuffix());
		copy.setAppendTrackToServerName(source.isAppendTrackToServerName());
		copy.setPublicServerPage(false);
		copy.setPublicPageSlug(null);
		copy.setEnabled(source.isEnabled());
		copy.setProfile(source.getProfile());
		copy.setAutoStart(source.isAutoStart());
		copy.setCommunityVotingEnabled(source.isCommunityVotingEnabled());
		copy.setCommunityVotingTargetVotes(source.getCommunityVotingTargetVotes());
		copy.setCommunityVotingDurationMinutes(source.getCommunityVotingDurationMinutes());
		copy.setCommunityVotingMaxActivePerUser(source.getCommunityVotingMaxActivePerUser());
		copy.setCommunityVotingMaxPlayers(source.getCommunityVotingMaxPlayers());
		copy.setCommunityVotingMaxQualifyMinutes(source.getCommunityVotingMaxQualifyMinutes());
		copy.setCommunityVotingMaxRaceMinutes(source.getCommunityVotingMaxRaceMinutes());
		copy.setCommunityVotingMaxRaceLaps(source.getCommunityVotingMaxRaceLaps());
		copy.setCommunityVotingRestartMode(source.getCommunityVotingRestartMode());
		copy.setWineEsyncEnabled(source.isWineEsyncEnabled());
		copy.setWineFsyncEnabled(source.isWineFsyncEnabled());
		copy.setCpuAffinityEnabled(source.isCpuAffinityEnabled());
		copy.setCpuAffinityCores(source.getCpuAffinityCores());
		copy.setAutoRestartOnCrash(source.isAutoRestartOnCrash());
		copy.setRestartRequired(source.isRestartRequired());
		return repository.save(copy);
	}

	/**
	 * The count check runs after default seeding, so the last remaining instance cannot be
	 * deleted. The id itself is not checked before deleteById.
	 */
	@Transactional
	public void deleteInstance(Long id) {
		List<AceServerInstance> instances = findAllInstances();
		if (instances.size() <= 1) {
			throw new IllegalStateException("Mindestens eine Server-Instanz muss bestehen bleiben.");
		}
		repository.deleteById(id);
	}

	/**
	 * Changing the profile sets restartRequired. The save goes through save so that the name and
	 * slug rules still apply.
	 */
	@Transactional
	public AceServerInstance activateProfile(Long instanceId, Long profileId) {
		AceServerInstance instance = findById(instanceId).orElseThrow();
		AceServerProfile profile = profileService.findById(profileId).orElseThrow();
		instance.setProfile(profile);
		instance.setRestartRequired(true);
		return save(instance);
	}

	@Transactional
	public AceServerInstance save(AceServerInstance instance) {
		if (Objects.isNull(instance)) {
			throw new IllegalArgumentException("instance must not be null");
		}

		// A missing name falls back to the sort order with a floor of 1, so sort order 0 gives
		// "Server 1". This fallback name is not checked for uniqueness.
		if (Objects.isNull(instance.getName()) || instance.getName().isBlank()) {
			instance.setName("Server " + Math.max(1, instance.getSortOrder()));
		}

		normalizePublicPage(instance);
		return repository.save(instance);
	}

	/**
	 * A missing, non-numeric, zero or negative MAX_SERVER_INSTANCES value gives a limit of 5.
	 */
	public int maxInstances() {
		return configService.getValue(de.fenlatix.ace.eumeration.AceConfigKey.MAX_SERVER_INSTANCES)
				.map(this::parseInt).filter(value -> value > 0).orElse(5);
	}

	/**
	 * Seeding happens only when the table has no rows at all. The count is capped by the instance
	 * limit: SERVER_COUNT 8 with limit 5 creates five instances on ports base through base+4 for
	 * each type.
	 */
	private void ensureDefaultInstances() {
		List<AceServerInstance> existingInstances = repository.findAll();
		if (!existingInstances.isEmpty()) {
			normalizeExistingInstances(existingInstances);
			return;
		}

		AceServerProfile activeProfile = profileService.findActiveProfile().orElse(null);
		int serverCount = configService.getValue(de.fenlatix.ace.eumeration.AceConfigKey.SERVER_COUNT)
				.map(this::parseInt).filter(value -> value > 0).orElse(1);
		int safeCount = Math.min(serverCount, maxInstances());
		int tcpPort = portConfig(de.fenlatix.ace.eumeration.AceConfigKey.TCP_PORT, DEFAULT_TCP_PORT);
		int udpPort = portConfig(de.fenlatix.ace.eumeration.AceConfigKey.UDP_PORT, DEFAULT_UDP_PORT);
		int httpPort = portConfig(de.fenlatix.ace.eumeration.AceConfigKey.HTTP_PORT, DEFAULT_HTTP_PORT);

		for (int index = 1; index <= safeCount; index++) {
			AceServerInstance instance = new AceServerInstance();
			instance.setName(uniqueName("Server " + index));
			instance.setAppendTrackToServerName(true);
			instance.setDescription("Lokale ACEvo Dedicated Server Instanz " + index);
			instance.setEnabled(true);
			instance.setSortOrder(index);
			instance.setProfile(activeProfile);
			instance.setTcpPort(tcpPort + index - 1);
			instance.setUdpPort(udpPort + index - 1);
			instance.setHttpPort(httpPort + index - 1);
			repository.save(instance);
		}
	}

	/**
	 * Only rows with gaps are changed. saveAll runs once, and only when at least one field was
	 * changed.
	 */
	private void normalizeExistingInstances(List<AceServerInstance> instances) {
		AceServerProfile activeProfile = profileService.findActiveProfile().orElse(null);
		boolean changed = false;
		for (AceServerInstance instance : instances) {
			if (Objects.isNull(instance.getProfile()) && Objects.nonNull(activeProfile)) {
				instance.setProfile(activeProfile);
				changed = true;
			}
			if (instance.getTcpPort() <= 0) {
				instance.setTcpPort(portConfig(de.fenlatix.ace.eumeration.AceConfigKey.TCP_PORT, DEFAULT_TCP_PORT));
				changed = true;
			}
			if (instance.getUdpPort() <= 0) {
				instance.setUdpPort(portConfig(de.fenlatix.ace.eumeration.AceConfigKey.UDP_PORT, DEFAULT_UDP_PORT));
				changed = true;
			}
			if (instance.getHttpPort() <= 0) {
				instance.setHttpPort(portConfig(de.fenlatix.ace.eumeration.AceConfigKey.HTTP_PORT, DEFAULT_HTTP_PORT));
				changed = true;
			}
			if (Objects.nonNull(instance.getCpuAffinityCores()) && instance.getCpuAffinityCores().isBlank()) {
				instance.setCpuAffinityCores(null);
				changed = true;
			}
			if (instance.isPublicServerPage()) {
				String before = instance.getPublicPageSlug();
				normalizePublicPage(instance);
				// The slugs are compared after trimming, with null read as "", so a null slug that
				// stays empty does not count as a change.
				if (!safe(before).equals(safe(instance.getPublicPageSlug()))) changed = true;
			}
		}
		if (changed) repository.saveAll(instances);
	}

	private int portConfig(de.fenlatix.ace.eumeration.AceConfigKey key, int defaultValue) {
		return configService.getValue(key).map(this::parseInt).filter(value -> value > 0).orElse(defaultValue);
	}

	/**
	 * Parse failures return 0, which every caller filters out with value > 0 so that its default
	 * applies.
	 */
	private int parseInt(String value) {
		try {
			return Integer.parseInt(value == null ? "" : value.trim());
		} catch (NumberFormatException ex) {
			return 0;
		}
	}

	/**
	 * Appends " 2", " 3" and so on until no row has the name. "Server 1" taken gives "Server 1 2",
	 * and if that is taken too, "Server 1 3". Each candidate costs one repository query.
	 */
	private String uniqueName(String baseName) {
		String safeBaseName = Objects.nonNull(baseName) && !baseName.isBlank() ? baseName.trim() : "Server Kopie";
		String candidate = safeBaseName;
		int suffix = 2;
		while (repository.findByName(candidate).isPresent()) {
			candidate = safeBaseName + " " + suffix;
			suffix++;
		}
		return candidate;
	}

	/**
	 * With the page off, a blank slug becomes null. With it on, the base slug comes from the slug,
	 * then the name, then "server-" plus the sort order, and gets "-2", "-3" and so on while
	 * another row holds it. An unsaved instance uses -1 as its id, so its own row is never
	 * excluded from the check.
	 */
	private void normalizePublicPage(AceServerInstance instance) {
		if (!instance.isPublicServerPage()) {
			if (Objects.nonNull(instance.getPublicPageSlug()) && instance.getPublicPageSlug().isBlank()) {
				instance.setPublicPageSlug(null);
			}
			return;
		}

		String baseSlug = slugify(instance.getPublicPageSlug());
		if (baseSlug.isBlank()) baseSlug = slugify(instance.getName());
		if (baseSlug.isBlank()) baseSlug = "server-" + Math.max(1, instance.getSortOrder());
		String candidate = baseSlug;
		int suffix = 2;
		Long id = Objects.isNull(instance.getId()) ? -1L : instance.getId();
		while (repository.existsByPublicPageSlugAndIdNot(candidate, id)) {
			candidate = baseSlug + "-" + suffix;
			suffix++;
		}
		instance.setPublicPageSlug(candidate);
	}

	/**
	 * Umlauts are replaced after lowercasing, so capitals are covered too. "Grüne Hölle #1"
	 * becomes "gruene-hoelle-1". The result is cut to 180 characters, and any dashes left at the
	 * cut are removed.
	 */
	private String slugify(String value) {
		String normalized = safe(value).toLowerCase(java.util.Locale.ROOT)
				.replace("ä", "ae").replace("ö", "oe").replace("ü", "ue").replace("ß", "ss")
				.replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", "");
		return normalized.length() > 180 ? normalized.substring(0, 180).replaceAll("-+$", "") : normalized;
	}

	private String safe(String value) { return value == null ? "" : value.trim(); }

	/**
	 * Counts upward from the base port until no instance in the list uses the port.
	 */
	private int nextAvailablePort(List<AceServerInstance> instances, int basePort, PortReader reader) {
		int port = basePort;
		while (containsPort(instances, port, reader)) {
			port++;
		}
		return port;
	}

	private boolean containsPort(List<AceServerInstance> instances, int port, PortReader reader) {
		return instances.stream().anyMatch(instance -> reader.port(instance) == port);
	}

	/**
	 * Lets one port search serve the TCP, UDP and HTTP getters through method references.
	 */
	@FunctionalInterface
	private interface PortReader {
		int port(AceServerInstance instance);
	}
}
