/*
 * Runs profile operations against the profiles already present in the started application.
 * Duplicating names the copy after its source with a "Kopie" suffix, adds a counter when that name
 * is taken, copies the car selection and leaves the copy inactive; an unknown id throws. Deleting
 * a profile that a server instance uses moves that instance to the active profile.
 */
package de.fenlatix.ace.persistence.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.fenlatix.ace.AcevoApplicationTest;
import de.fenlatix.ace.persistence.AceServerInstance;
import de.fenlatix.ace.persistence.AceServerProfile;

import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class AceServerProfileServiceTest extends AcevoApplicationTest {

    @Autowired
    private AceServerProfileService profileService;

    @Autowired
    private AceServerInstanceService instanceService;

    @Test
    void duplicatesUnderANewUniqueName() {
        AceServerProfile source = profileService.findByName("Red Bull Ring F1 Sprint").orElseThrow();

        AceServerProfile copy = profileService.duplicateProfile(source.getId());
        // The first copy already holds the " Kopie" name, so the second copy of the same source
        // gets " Kopie 2".
        AceServerProfile secondCopy = profileService.duplicateProfile(source.getId());

        assertEquals("Red Bull Ring F1 Sprint Kopie", copy.getName());
        assertEquals("Red Bull Ring F1 Sprint Kopie 2", secondCopy.getName());
        assertEquals(source.getSelectedCarsJson(), copy.getSelectedCarsJson());
        assertFalse(copy.isActive());
        assertThrows(NoSuchElementException.class, () -> profileService.duplicateProfile(-5L));
    }

    @Test
    void deletingASetupInUseMovesItsServerToTheActiveSetup() {
        AceServerProfile source = profileService.findByName("24h NBR ohne F1").orElseThrow();
        AceServerProfile inUse = profileService.duplicateProfile(source.getId());
        // Uses the first instance of the shared context and remembers its profile so the old
        // assignment can be put back at the end for other tests.
        AceServerInstance instance = instanceService.findAllInstances().getFirst();
        Long previousProfileId = instance.getProfile().getId();
        instanceService.activateProfile(instance.getId(), inUse.getId());

        profileService.deleteProfile(inUse.getId());

        assertTrue(profileService.findById(inUse.getId()).isEmpty());
        // After the delete the instance points at whichever profile is active, not at a missing
        // one.
        assertEquals(profileService.findActiveProfile().orElseThrow().getId(),
                instanceService.findById(instance.getId()).orElseThrow().getProfile().getId());
        instanceService.activateProfile(instance.getId(), previousProfileId);
    }
}
