/*
 * Spring Data repository for car images: enabled images by descending priority with id as
 * tiebreak, a full catalogue sort, and lookup by image path.
 */
package de.fenlatix.ace.persistence.repository;

import de.fenlatix.ace.persistence.CarImage;

import java.util.List;
import java.util.Optional;

public interface CarImageRepository extends BasePersistenceRepository<CarImage> {
    List<CarImage> findByEnabledTrueOrderByPriorityDescIdAsc();

    List<CarImage> findAllByOrderByBrandAscModelFamilyAscCarClassAscPriorityDescIdAsc();

    Optional<CarImage> findByImagePath(String imagePath);

}
