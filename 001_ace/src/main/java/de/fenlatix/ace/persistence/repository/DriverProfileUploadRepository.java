/*
 * Spring Data repository for files uploaded to a driver profile. It lists a profile's uploads
 * newest first, either all or only public ones, and fetches one upload by id only when it is
 * public.
 */
package de.fenlatix.ace.persistence.repository;

import de.fenlatix.ace.persistence.DriverProfile;
import de.fenlatix.ace.persistence.DriverProfileUpload;

import java.util.List;
import java.util.Optional;

public interface DriverProfileUploadRepository extends BasePersistenceRepository<DriverProfileUpload> {
    List<DriverProfileUpload> findByDriverProfileOrderByUploadedAtDesc(DriverProfile driverProfile);

    List<DriverProfileUpload> findByDriverProfileAndPublicVisibleTrueOrderByUploadedAtDesc(DriverProfile driverProfile);

    Optional<DriverProfileUpload> findByIdAndPublicVisibleTrue(Long id);
}
