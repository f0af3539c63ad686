/*
 * Checks that startup seeds the car image catalogue and matches a car to one of its images, and
 * that an uploaded image is stored, gets a URL and is served over HTTP while an unknown file
 * returns 404.
 */
package de.fenlatix.ace.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import de.fenlatix.ace.AcevoApplicationTest;
import de.fenlatix.ace.persistence.CarImage;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.MockMvc;

class CarImageServiceTest extends AcevoApplicationTest {

    @Autowired
    private CarImageService carImageService;

    @Autowired
    private MockMvc mvc;

    @Test
    void startupSeedsTheCatalogueAndPicksTheImageOfACar() {
        // Counts only the seeded images, which live under /images/car-images/, so uploads from
        // other tests do not change the count of 41.
        assertEquals(41, carImageService.findAll().stream()
                .filter(image -> image.getImagePath().startsWith("/images/car-images/"))
                .count());

        // The car id and name must lead to one of the BMW M4 GT3 files; orElseThrow fails the test
        // if no image matches.
        String url = carImageService.findBestImage("s1", "ks_bmw_m4_gt3", "BMW M4 GT3", "A", "hero").orElseThrow().url();
        assertTrue(url.startsWith("/images/car-images/bmw-m4-gt3-"), url);
    }

    @Test
    void uploadedImageIsStoredAndShown() throws Exception {
        // These are the first bytes of the PNG signature; the served body must be byte for byte
        // the same.
        byte[] bytes = {(byte) 0x89, 'P', 'N', 'G'};
        CarImage image = new CarImage();
        // storeUpload turns the file name into the stored name, for example "Test Car.png" into
        // "Test-Car.png", and returns the path for the entity.
        image.setImagePath(carImageService.storeUpload("Test Car.png", new ByteArrayInputStream(bytes)));
        String url = carImageService.imageUrl(carImageService.save(image));

        assertEquals("/car-images/Test-Car.png", url);
        mvc.perform(get(url)).andExpect(status().isOk()).andExpect(content().bytes(bytes));
        // A name that was never stored returns 404.
        mvc.perform(get("/car-images/missing.png")).andExpect(status().isNotFound());
    }
}
