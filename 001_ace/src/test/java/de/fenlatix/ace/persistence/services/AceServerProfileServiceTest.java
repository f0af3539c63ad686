package de.fenlatix.ace.persistence.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.fenlatix.ace.AcevoApplicationTest;
import de.fenlatix.ace.persistence.AceServerProfile;

import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class AceServerProfileServiceTest extends AcevoApplicationTest {

    @Autowired
    private AceServerProfileService profileService;

    @Test
    void duplicatesUnderANewUniqueName() {
        AceServerProfile source = profileService.findByName("Red Bull Ring F1 Sprint").orElseThrow();

        AceServerProfile copy = profileService.duplicateProfile(source.getId());
        AceServerProfile secondCopy = profileService.duplicateProfile(source.getId());

        assertEquals("Red Bull Ring F1 Sprint Kopie", copy.getName());
        assertEquals("Red Bull Ring F1 Sprint Kopie 2", secondCopy.getName());
        assertEquals(source.getSelectedCarsJson(), copy.getSelectedCarsJson());
        assertFalse(copy.isActive());
        assertThrows(NoSuchElementException.class, () -> profileService.duplicateProfile(-5L));
    }
}
