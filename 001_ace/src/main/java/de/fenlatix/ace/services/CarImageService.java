/*
 * Keeps a catalogue of car pictures in the repository, stores uploaded picture files in a
 * car-images folder under the data directory, and picks one picture for a given car. At startup
 * importSeedImages first disables automatic seed rows whose path left the built-in list, then
 * creates or refreshes one row per seed, skipping rows an admin has taken over. findBestImage
 * filters enabled rows by usage context, scores each one against the car's id, name and class,
 * keeps the best tier and score, and makes a repeatable weighted pick. Uploads, file lookups and
 * admin saves all pass names through safeFileName, so stored names are single sanitized file
 * names.
 */
package de.fenlatix.ace.services;

import de.fenlatix.ace.persistence.AbstractPersistence;
import de.fenlatix.ace.persistence.CarImage;
import de.fenlatix.ace.persistence.repository.CarImageRepository;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring creates the bean named aceSchemaMigrationService before this one, so the startup seed
 * import runs only after that bean exists.
 */
@Service
@DependsOn("aceSchemaMigrationService")
public class CarImageService {

    private static final Logger LOG = LoggerFactory.getLogger(CarImageService.class);
    /**
     * Seed rows carry this note; isAutomaticSeed matches it as a prefix, so a row whose note an
     * admin rewrites at the start is no longer refreshed or disabled by the seed import.
     */
    private static final String AUTO_SEED_NOTE = "Automatisch aus gebuendelten Fahrzeugbildern importiert; bitte bei Bedarf im Admin pruefen.";
    /**
     * Rows whose note starts with this older prefix also count as automatic seeds, so they are
     * refreshed or disabled like current ones.
     */
    private static final String LEGACY_AUTO_SEED_NOTE_PREFIX = "Automatisch aus kfz-Ordner importiert";
    /**
     * Seed rows store paths under this prefix; publicImageUrl returns them unchanged because they
     * start with a slash, and normalizeImagePath keeps the prefix instead of reducing them to a
     * bare file name.
     */
    private static final String BUNDLED_IMAGE_BASE_PATH = "/images/car-images/";
    /**
     * Every character outside letters, digits, dot, underscore and hyphen becomes a hyphen, so a
     * backslash or space cannot reach a stored name.
     */
    private static final Pattern UNSAFE_FILE_CHARS = Pattern.compile("[^a-zA-Z0-9._-]");
    private static final Set<String> IMAGE_EXTENSIONS = Set.of(".jpg", ".jpeg", ".png", ".webp");
    private final CarImageRepository repository;
    /**
     * Absolute and normalized once here, so the startsWith check in resolveImageFile compares two
     * normalized paths.
     */
    private final Path imageDirectory;

    public CarImageService(CarImageRepository repository,
                           @Value("${acevo.paths.data-dir:${user.dir}}") String dataDirectory) {
        this.repository = repository;
        // For example, dataDirectory "data" with working directory /srv/app gives
        // /srv/app/data/car-images; without the property the working directory itself is used.
        imageDirectory = Path.of(dataDirectory).toAbsolutePath().normalize().resolve("car-images");
    }

    @PostConstruct
    @Transactional
    public void importSeedImages() {
        ensureImageDirectory();

        List<SeedImage> seeds = SeedImage.defaults();
        // Only enabled automatic rows whose path is missing from the current seed list are
        // touched; manual rows and already disabled rows are left as they are.
        disableObsoleteAutomaticSeeds(seeds);
        for (SeedImage seed : seeds) {
            String imagePath = BUNDLED_IMAGE_BASE_PATH + seed.storedName();
            // The image path is the lookup key, so each seed maps to at most the first row the
            // repository returns for that path; a fresh CarImage has a null id.
            CarImage image = repository.findByImagePath(imagePath).orElseGet(CarImage::new);
            // An existing row without the automatic note belongs to the admin and keeps all its
            // values.
            if (image.getId() != null && !isAutomaticSeed(image)) {
                continue;
            }
            // applyTo overwrites every field, including enabled and the note, so a seed that was
            // disabled earlier and is back in the list becomes enabled again.
            seed.applyTo(image, imagePath);
            repository.save(image);
        }
    }

    public List<CarImage> findAll() {
        return repository.findAllByOrderByBrandAscModelFamilyAscCarClassAscPriorityDescIdAsc();
    }

    public CarImage save(CarImage image) {
        // Cleans the path, defaults and numeric lower bounds before writing, so rows from the
        // admin follow the same rules the matcher relies on.
        normalize(image);
        return repository.save(image);
    }

    public void delete(Long id) {
        // A null id is ignored instead of being passed to the repository.
        if (id != null) {
            repository.deleteById(id);
        }
    }

    public Path imageDirectory() {
        // Creates the folder on every call, so callers get a directory that exists even if it was
        // removed while running.
        ensureImageDirectory();
        return imageDirectory;
    }

    public Optional<Path> resolveImageFile(String imagePath) {
        // Only the last path element survives, so "/images/car-images/a.jpg" and "a.jpg" both
        // resolve to the same file in imageDirectory.
        String safe = safeFileName(imagePath);
        if (safe.isBlank()) {
            return Optional.empty();
        }
        Path path = imageDirectory().resolve(safe).normalize();
        // A name such as ".." survives sanitizing but normalizes to the parent folder, which fails
        // startsWith and yields empty; missing files and directories also yield empty.
        if (!path.startsWith(imageDirectory) || !Files.isRegularFile(path)) {
            return Optional.empty();
        }
        return Optional.of(path);
    }

    public String storeUpload(String originalFileName, InputStream inputStream) throws IOException {
        ensureImageDirectory();
        // The extension is lowercased, so "Car.JPG" passes as ".jpg", while a name without a dot
        // yields "" and is rejected.
        String extension = extension(originalFileName);
        if (!IMAGE_EXTENSIONS.contains(extension)) {
            throw new IOException("Unsupported image type: " + originalFileName);
        }

        String baseName = safeFileName(stripExtension(originalFileName));
        // A name made only of the extension, such as ".png", leaves an empty base and falls back
        // to "car-image".
        if (baseName.isBlank()) {
            baseName = "car-image";
        }

        String fileName = baseName + extension;
        Path target = imageDirectory.resolve(fileName).normalize();
        int counter = 2;
        // Never overwrites an existing file: if "m4.jpg" and "m4-2.jpg" exist, the loop ends at
        // "m4-3.jpg".
        while (Files.exists(target)) {
            fileName = baseName + "-" + counter + extension;
            target = imageDirectory.resolve(fileName).normalize();
            counter++;
        }

        Files.copy(inputStream, target, StandardCopyOption.REPLACE_EXISTING);
        // Returns the bare file name; stored as an image path it becomes "/car-images/<name>" in
        // publicImageUrl and is found again by resolveImageFile.
        return fileName;
    }

    public Optional<ResolvedCarImage> findBestImage(String seed, String carId, String carName, String performanceClass, String usageContext) {
        // The requested context is normalized the same way as each row's context, so "Hero" and
        // "hero" match.
        String safeUsage = normalizeToken(usageContext);
        List<ScoredImage> scored = repository.findByEnabledTrueOrderByPriorityDescIdAsc().stream()
                .filter(image -> usageMatches(image, safeUsage))
                .map(image -> score(image, carId, carName, performanceClass))
                .toList();
        if (scored.isEmpty()) {
            return Optional.empty();
        }

        // Every image gets tier 1 to 4, and scored is non-empty here, so the maxima always exist
        // and best holds at least one image.
        int bestTier = scored.stream().mapToInt(ScoredImage::tier).max().orElse(0);
        int bestScore = scored.stream()
                .filter(scoredImage -> scoredImage.tier() == bestTier)
                .mapToInt(ScoredImage::score)
                .max()
                .orElse(0);
        // Among equal tier and score, primary images come first, then higher priority, then lower
        // id; this order decides which image each hash range in weightedSelection covers.
        List<CarImage> best = scored.stream()
                .filter(scoredImage -> scoredImage.tier() == bestTier && scoredImage.score() == bestScore)
                .map(ScoredImage::image)
                .sorted(Comparator
                        .comparing(CarImage::isPrimaryImage).reversed()
                        .thenComparing(Comparator.comparingInt(CarImage::getPriority).reversed())
                        .thenComparing(AbstractPersistence::getId, Comparator.nullsLast(Long::compareTo)))
                .toList();

        // The same seed and car values always build the same string, so repeated requests for one
        // car return the same picture until the candidates change.
        CarImage selected = weightedSelection(best, seed + "|" + carId + "|" + carName + "|" + performanceClass);
        // The matchScore component receives the winning tier (1 to 4), not the point score; a
        // blank object position falls back to "center".
        return Optional.of(new ResolvedCarImage(publicImageUrl(selected.getImagePath()), blankDefault(selected.getObjectPosition(), "center"), selected, bestTier));
    }

    /**
     * Returns an empty string instead of a URL when the image or its path is missing or blank.
     */
    public String imageUrl(CarImage image) {
        return image != null && image.getImagePath() != null && !image.getImagePath().isBlank()
                ? publicImageUrl(image.getImagePath())
                : "";
    }

    private void normalize(CarImage image) {
        image.setImagePath(normalizeImagePath(image.getImagePath()));
        // Blank values get the defaults the matcher and renderer expect: usage "any" matches every
        // request, and "center" is the fallback position.
        image.setUsageContext(blankDefault(image.getUsageContext(), "any"));
        image.setObjectPosition(blankDefault(image.getObjectPosition(), "center"));
        // Weight is kept at least 1 and priority at least 0, so a row can neither drop out of
        // weighted selection nor lower its own score.
        image.setWeight(Math.max(1, image.getWeight()));
        image.setPriority(Math.max(0, image.getPriority()));
        if (image.getRotationGroup() == null || image.getRotationGroup().isBlank()) {
            // Only filled when empty; for example "Aston Martin", "Vantage", "GT3" becomes
            // "aston-martin-vantage-gt3".
            image.setRotationGroup(rotationGroup(image.getBrand(), image.getModelFamily(), image.getCarClass()));
        }
    }

    private void disableObsoleteAutomaticSeeds(List<SeedImage> currentSeeds) {
        Set<String> currentPaths = new HashSet<>();
        for (SeedImage seed : currentSeeds) {
            currentPaths.add(BUNDLED_IMAGE_BASE_PATH + seed.storedName());
        }

        for (CarImage image : repository.findAll()) {
            if (!isAutomaticSeed(image) || currentPaths.contains(image.getImagePath()) || !image.isEnabled()) {
                continue;
            }
            image.setEnabled(false);
            // The suffix keeps the automatic prefix intact, so the row still counts as a seed and
            // is re-enabled with a fresh note if its path returns to the list.
            image.setAdminNote(image.getAdminNote() + " Deaktiviert, weil die Seed-Zuordnung ersetzt wurde.");
            repository.save(image);
        }
    }

    private boolean isAutomaticSeed(CarImage image) {
        // A null note is treated as empty, which never matches, so such rows count as admin rows.
        String note = image.getAdminNote() == null ? "" : image.getAdminNote();
        return note.startsWith(AUTO_SEED_NOTE) || note.startsWith(LEGACY_AUTO_SEED_NOTE_PREFIX);
    }

    private boolean usageMatches(CarImage image, String usageContext) {
        String configured = normalizeToken(image.getUsageContext());
        // A row matches when it allows any usage (blank or "any"), when the request names none, or
        // when both normalize to the same word.
        return configured.isBlank()
                || "any".equals(configured)
                || usageContext.isBlank()
                || configured.equals(usageContext);
    }

    private ScoredImage score(CarImage image, String carId, String carName, String performanceClass) {
        // For carId "bmw_m4_gt3", name "BMW M4 GT3" and class "GT3" the haystack is "bmw m4 gt3
        // bmw m4 gt3 gt3", which every containment check below searches.
        String haystack = normalizeToken(carId + " " + carName + " " + performanceClass);
        String normalizedCarId = normalizeToken(carId);
        String normalizedClass = normalizeToken(performanceClass);
        boolean brandMatch = containsAll(haystack, image.getBrand());
        boolean modelMatch = containsAll(haystack, image.getModelFamily());
        boolean patternMatch = containsAll(haystack, image.getCarNamePattern());
        boolean keyMatch = matchesExact(normalizeToken(image.getCarKey()), normalizedCarId, haystack);
        boolean classMatch = classMatches(image.getCarClass(), normalizedClass, haystack);
        boolean variantMatch = containsAll(haystack, image.getVariant());

        // Tier 4: key or name pattern matches and the class fits (or none is configured); lower tiers fall back to model, then brand.
        int tier;
        if ((keyMatch || patternMatch) && (classMatch || normalizeToken(image.getCarClass()).isBlank())) {
            tier = 4;
        } else if (modelMatch) {
            tier = 3;
        } else if (brandMatch) {
            tier = 2;
        } else {
            tier = 1;
        }

        // Priority plus fixed points per matching field; the BMW seed against the example haystack
        // gets 180+700 pattern+300 model+150 brand+120 class = 1450, with no variant points
        // because "evo" is absent.
        int score = image.getPriority();
        score += keyMatch ? 1000 : 0;
        score += patternMatch ? 700 : 0;
        score += modelMatch ? 300 : 0;
        score += brandMatch ? 150 : 0;
        score += classMatch ? 120 : 0;
        score += variantMatch ? 60 : 0;
        return new ScoredImage(image, tier, score);
    }

    private boolean matchesExact(String configuredKey, String carId, String haystack) {
        // A blank key never matches; otherwise it matches when it equals the normalized id exactly
        // or appears anywhere in the haystack.
        return !configuredKey.isBlank() && (configuredKey.equals(carId) || haystack.contains(configuredKey));
    }

    private boolean classMatches(String configuredClass, String performanceClass, String haystack) {
        String normalized = normalizeToken(configuredClass);
        // A blank configured class never matches, but the tier-4 rule above accepts a blank class
        // separately.
        return !normalized.isBlank() && (normalized.equals(performanceClass) || haystack.contains(normalized));
    }

    private boolean containsAll(String haystack, String needleText) {
        String needle = normalizeToken(needleText);
        if (needle.isBlank()) {
            return false;
        }
        // Each word of the needle must occur in the haystack as a substring, not as a whole word,
        // so "m4" also matches inside "m40"; an empty needle counts as no match.
        for (String part : needle.split(" ")) {
            if (!part.isBlank() && !haystack.contains(part)) {
                return false;
            }
        }
        return true;
    }

    // Deterministic weighted pick: the same seed always yields the same image.
    private CarImage weightedSelection(List<CarImage> images, String seed) {
        if (images.size() == 1) {
            return images.getFirst();
        }
        // Uses the same lower bound of 1 as normalize, so a row with weight 0 or less still gets
        // one share.
        int totalWeight = images.stream().mapToInt(candidate -> Math.max(1, candidate.getWeight())).sum();
        // floorMod keeps a negative hashCode in the range 0 to total minus 1; with weights [3, 1,
        // 1] the total is 5, values 0–2 pick the first image, 3 the second and 4 the third.
        int value = Math.floorMod(seed.hashCode(), totalWeight);
        int cursor = 0;
        for (CarImage image : images) {
            cursor += Math.max(1, image.getWeight());
            if (value < cursor) {
                return image;
            }
        }
        // The loop always returns first, because value is below the final cursor, which equals the
        // total weight.
        return images.getFirst();
    }

    private String publicImageUrl(String imagePath) {
        String trimmed = imagePath == null ? "" : imagePath.trim();
        // Paths with a leading slash are already URLs; bare upload names are served under
        // "/car-images/".
        return trimmed.startsWith("/") ? trimmed : "/car-images/" + trimmed;
    }

    private void ensureImageDirectory() {
        try {
            // createDirectories succeeds when the folder already exists; any failure becomes an
            // unchecked exception, so startup or the calling request stops.
            Files.createDirectories(imageDirectory);
        } catch (IOException ex) {
            throw new IllegalStateException("Car image directory could not be created: " + imageDirectory, ex);
        }
    }

    private String safeFileName(String value) {
        // Path.of drops every folder part, so "../x/evil.png" becomes "evil.png" before unsafe
        // characters are replaced.
        String fileName = value == null ? "" : Path.of(value).getFileName().toString().trim();
        return UNSAFE_FILE_CHARS.matcher(fileName).replaceAll("-");
    }

    private String normalizeImagePath(String value) {
        String trimmed = value == null ? "" : value.trim();
        if (trimmed.startsWith(BUNDLED_IMAGE_BASE_PATH)) {
            // The query is split off first because safeFileName would turn "?" and "=" into
            // hyphens; "/images/car-images/a b.jpg?v=2" becomes "/images/car-images/a-b.jpg?v=2".
            int queryIndex = trimmed.indexOf('?');
            String pathPart = queryIndex < 0 ? trimmed : trimmed.substring(0, queryIndex);
            String queryPart = queryIndex < 0 ? "" : trimmed.substring(queryIndex);
            String fileName = safeFileName(pathPart);
            return fileName.isBlank() ? "" : BUNDLED_IMAGE_BASE_PATH + fileName + safeQuery(queryPart);
        }
        // Any other value, including a full URL or a foreign path, is reduced to a bare file name
        // in imageDirectory.
        return safeFileName(trimmed);
    }

    private String safeQuery(String query) {
        if (query == null || query.isBlank()) {
            return "";
        }
        // Keeps letters, digits and ? & = . _ - and replaces everything else with a hyphen.
        return query.replaceAll("[^a-zA-Z0-9?&=._-]", "-");
    }

    private String extension(String fileName) {
        // Only the last dot counts, so "photo.tar.PNG" yields ".png".
        String safe = safeFileName(fileName).toLowerCase(Locale.ROOT);
        int index = safe.lastIndexOf('.');
        return index < 0 ? "" : safe.substring(index);
    }

    private String stripExtension(String fileName) {
        String safe = safeFileName(fileName);
        int index = safe.lastIndexOf('.');
        // Without a dot the whole sanitized name is the base.
        return index < 0 ? safe : safe.substring(0, index);
    }

    private String rotationGroup(String brand, String modelFamily, String carClass) {
        return normalizeToken(brand + "-" + modelFamily + "-" + carClass).replace(' ', '-');
    }

    private String normalizeToken(String value) {
        // NFD plus mark removal strips accents, so "Huracán GT3!" becomes "huracan gt3"; runs of
        // other characters collapse into single spaces.
        String normalized = value == null ? "" : Normalizer.normalize(value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", " ")
                .trim();
        return normalized.replaceAll("\\s+", " ");
    }

    private String blankDefault(String value, String defaultValue) {
        // Non-blank values come back trimmed, so stored values lose surrounding spaces.
        return value == null || value.isBlank() ? defaultValue : value.trim();
    }

    /**
     * Result of findBestImage: public URL, CSS-style object position, the chosen row and its match
     * tier.
     */
    public record ResolvedCarImage(String url, String objectPosition, CarImage image, int matchScore) {
    }

    /**
     * Pairs an image with its tier (1 to 4, compared first) and its point score (compared within a
     * tier).
     */
    private record ScoredImage(CarImage image, int tier, int score) {
    }

    /**
     * One built-in picture: the stored name forms the image path that identifies the row, and the
     * remaining fields are copied onto the entity by applyTo.
     */
    private record SeedImage(String relativeSource,
                             String storedName,
                             String displayName,
                             String carKey,
                             String carNamePattern,
                             String brand,
                             String modelFamily,
                             String carClass,
                             String variant,
                             String objectPosition,
                             String rotationGroup,
                             int priority,
                             int weight,
                             boolean primaryImage,
                             String adminNote) {

        /**
         * Usage is fixed to "hero", so seed rows match only requests for "hero" or requests
         * without a context.
         */
        private void applyTo(CarImage image, String imagePath) {
            image.setEnabled(true);
            image.setPrimaryImage(primaryImage);
            image.setDisplayName(displayName);
            image.setCarKey(carKey);
            image.setCarNamePattern(carNamePattern);
            image.setBrand(brand);
            image.setModelFamily(modelFamily);
            image.setCarClass(carClass);
            image.setVariant(variant);
            image.setImagePath(imagePath);
            image.setObjectPosition(objectPosition);
            image.setUsageContext("hero");
            image.setRotationGroup(rotationGroup);
            image.setPriority(priority);
            image.setWeight(weight);
            image.setAdminNote(adminNote);
        }

        /**
         * Each brand helper gives all its pictures the same match fields; the one flagged primary
         * per car sorts first among ties and weighs three times as much in the pick.
         */
        private static List<SeedImage> defaults() {
            List<SeedImage> seeds = new ArrayList<>();
            addAstonMartin(seeds, "aston/_DSC3923-Verbessert-RR.jpg", false);
            addAstonMartin(seeds, "aston/_DSC4093-Verbessert-RR.jpg", true);
            addAudi(seeds, "audi/_DSC6583-Verbessert-RR.jpg", true);
            addBmwM4(seeds, "bmw/_DSC0397-Verbessert-RR-2.jpg", false);
            addBmwM4(seeds, "bmw/_DSC0621-Verbessert-RR.jpg", false);
            addBmwM4(seeds, "bmw/_DSC4063-Verbessert-RR.jpg", true);
            addBmwM4(seeds, "bmw/_DSC4391-Verbessert-RR.jpg", false);
            addBmwM4(seeds, "bmw/_DSC6861-Verbessert-RR.jpg", false);
            addBmwM4(seeds, "bmw/_DSC9893-Verbessert-RR.jpg", false);
            addFerrari296(seeds, "ferrari/_DSC0114-Verbessert-RR.jpg", true);
            addFerrari296(seeds, "ferrari/_DSC0609-Verbessert-RR.jpg", false);
            addFerrari296(seeds, "ferrari/_DSC5283-Verbessert-RR.jpg", false);
            addFerrari296(seeds, "ferrari/_DSC5855-Verbessert-RR.jpg", false);
            addFerrari296(seeds, "ferrari/_DSC7017-Verbessert-RR.jpg", false);
            addFerrari296(seeds, "ferrari/_DSC9767-Verbessert-RR.jpg", false);
            addLamborghini(seeds, "lambo/_DSC0148-Verbessert-RR.jpg", false);
            addLamborghini(seeds, "lambo/_DSC0676-Verbessert-RR.jpg", true);
            addLamborghini(seeds, "lambo/_DSC4616-Verbessert-RR.jpg", false);
            addLamborghini(seeds, "lambo/_DSC5012-Verbessert-RR.jpg", false);
            addLamborghini(seeds, "lambo/_DSC6998-Verbessert-RR.jpg", false);
            addMercedesAmg(seeds, "mercedes/_DSC0551-Verbessert-RR.jpg", false);
            addMercedesAmg(seeds, "mercedes/_DSC3845-Verbessert-RR.jpg", false);
            addMercedes190(seeds, "mercedes/_DSC4678-Verbessert-RR.jpg", true);
            addMercedes190(seeds, "mercedes/_DSC4720-Verbessert-RR.jpg", false);
            addMercedesAmg(seeds, "mercedes/_DSC4807-Verbessert-RR.jpg", true);
            addMercedes190(seeds, "mercedes/_DSC5113-Verbessert-RR.jpg", false);
            addMercedes190(seeds, "mercedes/_DSC5379-Verbessert-RR.jpg", false);
            addMercedesAmg(seeds, "mercedes/_DSC6608-Verbessert-RR.jpg", false);
            addMercedesAmg(seeds, "mercedes/_DSC6795-Verbessert-RR.jpg", false);
            addMercedesAmg(seeds, "mercedes/_DSC7190-Verbessert-RR.jpg", false);
            addMercedesAmg(seeds, "mercedes/_DSC8264-Verbessert-RR.jpg", false);
            addMustang(seeds, "mustang/_DSC4279-Verbessert-RR.jpg", true);
            addPorsche911(seeds, "porsche/_DSC4526-Verbessert-RR.jpg", false);
            addPorsche911(seeds, "porsche/_DSC4598-Verbessert-RR.jpg", true);
            addPorsche911(seeds, "porsche/_DSC5048-Verbessert-RR.jpg", false);
            addPorsche911(seeds, "porsche/_DSC5460-Verbessert-RR.jpg", false);
            addPorsche911(seeds, "porsche/_DSC5518-Verbessert-RR.jpg", false);
            addPorsche911(seeds, "porsche/_DSC6482-Verbessert-RR.jpg", false);
            addPorsche911(seeds, "porsche/_DSC7071-Verbessert-RR.jpg", false);
            addSubaru(seeds, "subaro/_DSC4426-Verbessert-RR.jpg", true);
            addVolkswagenGolf(seeds, "vw/_DSC7535-Verbessert-RR.jpg", true);
            return seeds;
        }

        private static void addBmwM4(List<SeedImage> seeds, String source, boolean primary) {
            // The same arguments are used by every helper: an empty car key, a name pattern whose
            // words must all appear, brand, model, class, variant, position, rotation group,
            // priority, and weight 3 for the primary picture or 1 otherwise.
            seeds.add(seed(source, "BMW M4 GT3", "", "m4 gt3", "BMW", "M4", "GT3", "Evo", "center 58%", "bmw-m4-gt3", 180, primary ? 3 : 1, primary));
        }

        private static void addPorsche911(List<SeedImage> seeds, String source, boolean primary) {
            seeds.add(seed(source, "Porsche 911 GT3 R", "", "911 gt3", "Porsche", "911", "GT3", "GT3 R", "center 55%", "porsche-911-gt3", 170, primary ? 3 : 1, primary));
        }

        private static void addMercedesAmg(List<SeedImage> seeds, String source, boolean primary) {
            seeds.add(seed(source, "Mercedes-AMG GT3", "", "amg gt3", "Mercedes", "AMG", "GT3", "", "center 58%", "mercedes-amg-gt3", 160, primary ? 3 : 1, primary));
        }

        private static void addMercedes190(List<SeedImage> seeds, String source, boolean primary) {
            seeds.add(seed(source, "Mercedes-Benz 190E Evo II", "", "190 e evo", "Mercedes", "190E", "Classic", "Evo II", "center 55%", "mercedes-190e-evo", 120, primary ? 3 : 1, primary));
        }

        private static void addLamborghini(List<SeedImage> seeds, String source, boolean primary) {
            seeds.add(seed(source, "Lamborghini Huracan GT3", "", "huracan gt3", "Lamborghini", "Huracan", "GT3", "", "center 58%", "lamborghini-huracan-gt3", 160, primary ? 3 : 1, primary));
        }

        private static void addAudi(List<SeedImage> seeds, String source, boolean primary) {
            seeds.add(seed(source, "Audi R8 LMS GT3", "", "r8 lms gt3", "Audi", "R8", "GT3", "LMS", "center 58%", "audi-r8-gt3", 150, primary ? 3 : 1, primary));
        }

        private static void addAstonMartin(List<SeedImage> seeds, String source, boolean primary) {
            seeds.add(seed(source, "Aston Martin Vantage GT3", "", "vantage gt3", "Aston Martin", "Vantage", "GT3", "", "center 55%", "aston-vantage-gt3", 150, primary ? 3 : 1, primary));
        }

        private static void addFerrari296(List<SeedImage> seeds, String source, boolean primary) {
            seeds.add(seed(source, "Ferrari 296 GT3", "", "296 gt3", "Ferrari", "296", "GT3", "", "center 58%", "ferrari-296-gt3", 165, primary ? 3 : 1, primary));
        }

        private static void addMustang(List<SeedImage> seeds, String source, boolean primary) {
            seeds.add(seed(source, "Ford Mustang GT3", "", "mustang gt3", "Ford", "Mustang", "GT3", "", "center 58%", "ford-mustang-gt3", 140, primary ? 3 : 1, primary));
        }

        private static void addSubaru(List<SeedImage> seeds, String source, boolean primary) {
            seeds.add(seed(source, "Subaru WRX STI", "", "wrx sti", "Subaru", "WRX", "Touring", "STI", "center 55%", "subaru-wrx-sti", 100, primary ? 3 : 1, primary));
        }

        private static void addVolkswagenGolf(List<SeedImage> seeds, String source, boolean primary) {
            seeds.add(seed(source, "Volkswagen Golf GTI", "", "golf gti", "Volkswagen", "Golf", "Touring", "GTI", "center 55%", "volkswagen-golf-gti", 100, primary ? 3 : 1, primary));
        }

        private static SeedImage seed(String source,
                                      String displayName,
                                      String carKey,
                                      String pattern,
                                      String brand,
                                      String model,
                                      String carClass,
                                      String variant,
                                      String objectPosition,
                                      String group,
                                      int priority,
                                      int weight,
                                      boolean primary) {
            // Prefixing the group keeps names distinct across cars;
            // "bmw/_DSC0397-Verbessert-RR-2.jpg" becomes
            // "bmw-m4-gt3-_DSC0397-Verbessert-RR-2.jpg".
            String stored = group + "-" + Path.of(source).getFileName();
            return new SeedImage(source, stored, displayName, carKey, pattern, brand, model, carClass, variant, objectPosition, group, priority, weight, primary, AUTO_SEED_NOTE);
        }
    }
}
