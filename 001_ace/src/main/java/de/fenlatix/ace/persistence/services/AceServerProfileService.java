/*
 * Stores, seeds and switches server profiles through the profile repository. Most lookups first
 * call ensureDefaultProfiles in the same transaction: an empty table gets three built-in profiles,
 * and otherwise each stored GameModeType_RACE is rewritten to GameModeType_RACE_WEEKEND. Built-in
 * profiles are upserted by name, so a reset overwrites them instead of adding copies. activate
 * sets the active flag to true on the matching profile and false on every other stored profile.
 * Deleting a profile first detaches server instances that point to it, then reseeds the defaults
 * or picks a new active profile if needed.
 */
package de.fenlatix.ace.persistence.services;

import de.fenlatix.ace.persistence.AceServerInstance;
import de.fenlatix.ace.persistence.AceServerProfile;
import de.fenlatix.ace.persistence.repository.AceServerInstanceRepository;
import de.fenlatix.ace.persistence.repository.AceServerProfileRepository;

import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AceServerProfileService {

    /**
     * Empty JSON array, used as the initial selected-car and excluded-car list for every base
     * profile.
     */
    private static final String DEFAULT_CARS_JSON = "[]";

    /**
     * Legacy mode value; normalizeProfile rewrites it to the race-weekend value below.
     */
    private static final String GAME_MODE_RACE = "GameModeType_RACE";
    private static final String GAME_MODE_RACE_WEEKEND = "GameModeType_RACE_WEEKEND";

    private final AceServerProfileRepository repository;
    private final AceServerInstanceRepository instanceRepository;

    public AceServerProfileService(AceServerProfileRepository repository, AceServerInstanceRepository instanceRepository) {
        this.repository = repository;
        this.instanceRepository = instanceRepository;
    }

    @Transactional
    public List<AceServerProfile> findAllProfiles() {
        // Seeding runs first, so an empty table returns the three built-in profiles instead of an
        // empty list.
        ensureDefaultProfiles();
        return repository.findAllByOrderByNameAsc();
    }

    @Transactional
    public Optional<AceServerProfile> findActiveProfile() {
        ensureDefaultProfiles();
        // Fallback order: the newest active profile by save date, then the newest profile of any
        // kind, then a lookup by a fixed name.
        return repository.findFirstByActiveTrueOrderBySaveDateDesc()
                .or(repository::findFirstByOrderBySaveDateDesc)
                .or(() -> repository.findByName("Default Brands Hatch GP"));
    }

    @Transactional
    public AceServerProfile save(AceServerProfile profile) {
        // Normalizing before saving means a RACE game mode is never written through this path.
        normalizeProfile(profile);
        return repository.save(profile);
    }

    @Transactional
    public AceServerProfile saveAndActivate(AceServerProfile profile) {
        normalizeProfile(profile);
        AceServerProfile savedProfile = repository.save(profile);
        // The id comes from save, so save must run first; activate then clears the flag on every
        // other profile.
        activate(savedProfile.getId());
        return savedProfile;
    }

    @Transactional
    public AceServerProfile saveCurrent(AceServerProfile profile) {
        // Same behaviour as saveAndActivate; the profile being saved always becomes the active
        // one.
        return saveAndActivate(profile);
    }

    @Transactional
    public Optional<AceServerProfile> findById(Long id) {
        ensureDefaultProfiles();
        return repository.findById(id);
    }

    @Transactional
    public Optional<AceServerProfile> findByName(String name) {
        ensureDefaultProfiles();
        // A null name becomes an empty string and surrounding spaces are trimmed, so " GP " finds
        // "GP".
        return repository.findByName(name == null ? "" : name.trim());
    }

    @Transactional
    public AceServerProfile duplicateProfile(Long id) {
        // An unknown id throws NoSuchElementException from orElseThrow; no default seeding happens
        // here.
        AceServerProfile source = repository.findById(id).orElseThrow();
        AceServerProfile copy = new AceServerProfile();
        copyProfileValues(source, copy);
        // Example: copying "GP" gives "GP Kopie", or "GP Kopie 2" if that name already exists.
        copy.setName(uniqueName(source.getName() + " Kopie"));
        // copyProfileValues also copies the active flag, so it is cleared here; the id is not
        // copied, so save inserts a new row.
        copy.setActive(false);
        return repository.save(copy);
    }

    @Transactional
    public void deleteProfile(Long id) {
        // A null id does nothing.
        if (id == null) {
            return;
        }
        // Server instances of the deleted setup fall back to the active setup (AceServerInstanceService)
        for (AceServerInstance instance : instanceRepository.findAll()) {
            // This runs before the delete so that no instance keeps a reference to the removed
            // profile.
            if (instance.getProfile() != null && id.equals(instance.getProfile().getId())) {
                instance.setProfile(null);
            }
        }
        repository.deleteById(id);
        // If the last profile was deleted, the built-in set is reseeded with the Brands Hatch
        // profile active.
        if (repository.count() == 0) {
            createDefaultProfiles(true);
            return;
        }
        // If the deleted profile was the active one, the newest remaining profile by save date
        // becomes active.
        if (repository.findFirstByActiveTrueOrderBySaveDateDesc().isEmpty()) {
            repository.findFirstByOrderBySaveDateDesc().ifPresent(profile -> activate(profile.getId()));
        }
    }

    @Transactional
    public void activate(Long id) {
        if (id == null) {
            return;
        }
        // Every stored profile is loaded and rewritten. An id that matches no profile leaves all
        // profiles inactive.
        List<AceServerProfile> profiles = repository.findAll();
        for (AceServerProfile profile : profiles) {
            profile.setActive(id.equals(profile.getId()));
        }
        repository.saveAll(profiles);
    }

    @Transactional
    public void ensureDefaultProfiles() {
        List<AceServerProfile> profiles = repository.findAll();
        // When profiles exist, only normalization runs; missing built-in profiles are not
        // recreated here.
        if (!profiles.isEmpty()) {
            normalizeAndSave(profiles);
            return;
        }

        createDefaultProfiles(true);
    }

    @Transactional
    public void resetDefaultProfiles() {
        // Built-in profiles are overwritten by name, which also resets their active flags; other
        // profiles keep their flags.
        createDefaultProfiles(true);
    }

    @Transactional
    public AceServerProfile resetToDefaultProfile() {
        createDefaultProfiles(true);
        // findActiveProfile resolves several active profiles by taking the newest active one by
        // save date.
        return findActiveProfile().orElseThrow();
    }

    private void createDefaultProfiles(boolean activateDefaultProfile) {
        // Arguments after the event name are max players, practice, qualify and race duration,
        // then race laps. Here there are 20 laps, so raceByLaps is set to true.
        AceServerProfile defaultProfile = createBaseProfile(
                "Default Brands Hatch GP Race",
                "Stabiles Standard-Setup zum Starttest mit allen Fahrzeugen.",
                "Brands Hatch",
                "GP",
                "GP Race",
                8,
                1200,
                600,
                600,
                20
        );
        // Overrides the PRACTICE mode that createBaseProfile sets on every profile.
        defaultProfile.setGameMode(GAME_MODE_RACE_WEEKEND);
        defaultProfile.setActive(activateDefaultProfile);
        upsertDefaultProfile(defaultProfile);

        // The race duration is 86400 with 0 laps, so raceByLaps is false and the race is timed.
        AceServerProfile endurance = createBaseProfile(
                "24h NBR ohne F1",
                "Langstrecken-Setup als Vorlage: lange Session, hoher Zeitraffer, F1-Fahrzeuge ausgeschlossen.",
                "Nurburgring",
                "24h",
                "24h Race",
                24,
                1200,
                600,
                86400,
                0
        );
        endurance.setGameMode(GAME_MODE_RACE_WEEKEND);
        // A non-zero multiplier index; base profiles use 0.
        endurance.setTimeMultiplierIndex(3);
        // Replaces the empty excluded list with three car ids.
        endurance.setExcludedCarsJson("[\"f1\",\"sf25\",\"f2004\"]");
        endurance.setActive(false);
        upsertDefaultProfile(endurance);

        AceServerProfile f1 = createBaseProfile(
                "Red Bull Ring F1 Sprint",
                "Sprint-Setup mit F1/Ferrari-Formel-Fahrzeugen und normalem Zeitablauf.",
                "Red Bull Ring",
                "GP",
                "GP Race",
                20,
                600,
                300,
                0,
                20
        );
        f1.setGameMode(GAME_MODE_RACE_WEEKEND);
        // Limits the selection to two preset entries instead of the empty default.
        f1.setSelectedCarsJson("[\"preset_sf25_mech_1\",\"preset_f2004_mech_1\"]");
        f1.setActive(false);
        upsertDefaultProfile(f1);
    }

    /**
     * raceByLaps is derived as raceLaps greater than 0. Passwords, category and session start time
     * are not set here.
     */
    private AceServerProfile createBaseProfile(String name, String description, String track, String layout, String eventName,
                                               int maxPlayers, int practiceDuration, int qualifyDuration, int raceDuration, int raceLaps) {
        AceServerProfile profile = new AceServerProfile();
        profile.setName(name);
        profile.setDescription(description);
        profile.setTrack(track);
        profile.setLayout(layout);
        profile.setEventName(eventName);
        profile.setGameMode("GameModeType_PRACTICE");
        profile.setServerType("MultiplayerServerListSessionType_RANKED");
        profile.setMaxPlayers(maxPlayers);
        // The limit is fixed at 40, independent of the maxPlayers argument.
        profile.setMaxPlayersLimit(40);
        profile.setCycleEnabled(true);
        profile.setEntryListPath("");
        profile.setResultsPath("");
        profile.setPracticeDuration(practiceDuration);
        profile.setQualifyDuration(qualifyDuration);
        profile.setRaceDuration(raceDuration);
        profile.setWarmupDuration(0);
        profile.setRaceLaps(raceLaps);
        profile.setRaceByLaps(raceLaps > 0);
        profile.setTimeMultiplierIndex(0);
        profile.setMaxWaitToBox(10);
        profile.setOvertimeWaitingNextSession(10);
        profile.setMinWaitingForPlayers(10);
        profile.setMaxWaitingForPlayers(30);
        profile.setWeatherType("GameModeSelectionWeatherType_CLEAR");
        profile.setWeatherBehaviour("GameModeSelectionWeatherBehaviour_STATIC");
        profile.setInitialGrip("InitialGrip_GREEN");
        profile.setSelectedCarsJson(DEFAULT_CARS_JSON);
        profile.setExcludedCarsJson(DEFAULT_CARS_JSON);
        profile.setInfoText("");
        profile.setImagePath("");
        return profile;
    }

    private void normalizeAndSave(List<AceServerProfile> profiles) {
        boolean changed = false;
        for (AceServerProfile profile : profiles) {
            // The |= operator calls normalizeProfile on every profile without short-circuiting;
            // saveAll runs only if at least one changed, so plain reads cause no writes.
            changed |= normalizeProfile(profile);
        }
        if (changed) {
            repository.saveAll(profiles);
        }
    }

    // Stellt GameModeType_RACE auf GameModeType_RACE_WEEKEND um; liefert true, wenn geändert wurde.
    private boolean normalizeProfile(AceServerProfile profile) {
        if (profile == null) {
            return false;
        }
        // A null game mode and every other value are left unchanged.
        if (GAME_MODE_RACE.equals(profile.getGameMode())) {
            profile.setGameMode(GAME_MODE_RACE_WEEKEND);
            return true;
        }
        return false;
    }

    /**
     * Each try queries the repository again. The suffix starts at 2: "X" is taken, then "X 2",
     * then "X 3", until a free name is found.
     */
    private String uniqueName(String baseName) {
        String candidate = baseName;
        int suffix = 2;
        while (repository.findByName(candidate).isPresent()) {
            candidate = baseName + " " + suffix;
            suffix++;
        }
        return candidate;
    }

    private AceServerProfile upsertDefaultProfile(AceServerProfile source) {
        // A matching name is reused and its values are overwritten; otherwise a new entity is
        // inserted.
        AceServerProfile target = repository.findByName(source.getName())
                .orElseGet(AceServerProfile::new);

        copyProfileValues(source, target);
        normalizeProfile(target);
        return repository.save(target);
    }

    /**
     * Copies every listed field, including passwords and the active flag, but not the id; callers
     * adjust the name and active flag afterwards.
     */
    private void copyProfileValues(AceServerProfile source, AceServerProfile target) {
        target.setName(source.getName());
        target.setDescription(source.getDescription());
        target.setPublicVisible(source.isPublicVisible());
        target.setVotingEnabled(source.isVotingEnabled());
        target.setArchived(source.isArchived());
        target.setCategory(source.getCategory());
        target.setTrack(source.getTrack());
        target.setLayout(source.getLayout());
        target.setEventName(source.getEventName());
        target.setGameMode(source.getGameMode());
        target.setServerType(source.getServerType());
        target.setMaxPlayers(source.getMaxPlayers());
        target.setMaxPlayersLimit(source.getMaxPlayersLimit());
        target.setDriverPassword(source.getDriverPassword());
        target.setSpectatorPassword(source.getSpectatorPassword());
        target.setAdminPassword(source.getAdminPassword());
        target.setCycleEnabled(source.getCycleEnabled());
        target.setEntryListPath(source.getEntryListPath());
        target.setResultsPath(source.getResultsPath());
        target.setPracticeDuration(source.getPracticeDuration());
        target.setQualifyDuration(source.getQualifyDuration());
        target.setRaceDuration(source.getRaceDuration());
        target.setWarmupDuration(source.getWarmupDuration());
        target.setRaceLaps(source.getRaceLaps());
        target.setRaceByLaps(source.getRaceByLaps());
        target.setTimeMultiplierIndex(source.getTimeMultiplierIndex());
        target.setSessionStartHour(source.getSessionStartHour());
        target.setSessionStartMinute(source.getSessionStartMinute());
        target.setMaxWaitToBox(source.getMaxWaitToBox());
        target.setOvertimeWaitingNextSession(source.getOvertimeWaitingNextSession());
        target.setMinWaitingForPlayers(source.getMinWaitingForPlayers());
        target.setMaxWaitingForPlayers(source.getMaxWaitingForPlayers());
        target.setWeatherType(source.getWeatherType());
        target.setWeatherBehaviour(source.getWeatherBehaviour());
        target.setInitialGrip(source.getInitialGrip());
        target.setSelectedCarsJson(source.getSelectedCarsJson());
        target.setExcludedCarsJson(source.getExcludedCarsJson());
        target.setImagePath(source.getImagePath());
        target.setInfoText(source.getInfoText());
        target.setActive(source.isActive());
    }
}
