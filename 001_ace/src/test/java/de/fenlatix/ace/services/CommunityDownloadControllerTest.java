/*
 * Checks that a driver profile upload can be downloaded only while it is marked public. The test
 * writes a file into the storage service's profile directory, saves a matching upload record, and
 * then fetches it over HTTP before and after hiding it.
 */
package de.fenlatix.ace.services;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import de.fenlatix.ace.AcevoApplicationTest;
import de.fenlatix.ace.persistence.DriverProfile;
import de.fenlatix.ace.persistence.DriverProfileUpload;
import de.fenlatix.ace.persistence.repository.DriverProfileRepository;
import de.fenlatix.ace.persistence.repository.DriverProfileUploadRepository;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.MockMvc;

class CommunityDownloadControllerTest extends AcevoApplicationTest {

    @Autowired
    private DriverProfileRepository profileRepository;

    @Autowired
    private DriverProfileUploadRepository uploadRepository;

    @Autowired
    private DriverProfileUploadStorageService storageService;

    @Autowired
    private MockMvc mvc;

    @Test
    void uploadIsServedOnlyWhilePublic() throws Exception {
        DriverProfile profile = new DriverProfile();
        // Each test uses its own Steam id and slug, so saving does not clash with profiles stored
        // by other tests.
        profile.setSteamId64("76561190000000301");
        profile.setDisplayName("Upload Driver");
        profile.setSlug("upload-driver");
        profile = profileRepository.save(profile);
        // Created in the directory the storage service gives for this profile, so the stored path
        // points at a real file with known content.
        Path file = Files.createDirectories(storageService.profileDirectory(profile)).resolve("setup.json");
        Files.writeString(file, "{\"setup\":1}");

        DriverProfileUpload upload = new DriverProfileUpload();
        upload.setDriverProfile(profile);
        upload.setOriginalFileName("monza.json");
        upload.setDisplayName("Monza setup");
        // The stored name and path refer to the file written above, while the original name,
        // monza.json, differs from the stored name.
        upload.setStoredFileName("setup.json");
        upload.setStoredPath(file.toString());
        upload.setCategory("setup");
        upload.setSizeBytes(Files.size(file));
        upload.setUploadedAt(LocalDateTime.now());
        // Public at first, so that the first download must succeed.
        upload.setPublicVisible(true);
        upload = uploadRepository.save(upload);

        // The download returns the file body unchanged.
        mvc.perform(get("/community/download/" + upload.getId()))
                .andExpect(status().isOk())
                .andExpect(content().string("{\"setup\":1}"));
        // The same id requested through the media route returns 404, so this upload is served only
        // through the download route.
        mvc.perform(get("/community/media/" + upload.getId())).andExpect(status().isNotFound());

        // Once the flag is cleared and saved, the same download URL returns 404.
        upload.setPublicVisible(false);
        uploadRepository.save(upload);
        mvc.perform(get("/community/download/" + upload.getId())).andExpect(status().isNotFound());
    }
}
