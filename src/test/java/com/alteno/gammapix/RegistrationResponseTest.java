/*
 * Checks how RegistrationResponse reads its JSON reply: a full success fills expiry, group and
 * license, while a non-numeric expiry leaves the response not ok and the fields written after it
 * unset.
 */
package com.alteno.gammapix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegistrationResponseTest {

    @Test
    public void okReplyCarriesExpiryGroupAndLicense() {
        RegistrationResponse r = new RegistrationResponse(
                "{\"version\":1,\"success\":true,\"status_code\":0,\"expires\":\"1700000000\","
                        + "\"group_id\":\"g1\",\"error\":null,\"license\":\"lic\"}");
        assertTrue(r.isOk());
        // The quoted expiry string comes back as a long.
        assertEquals(1700000000L, r.getExpiry());
        assertEquals("g1", r.getGroup());
        assertEquals("lic", r.getLicense());
    }

    @Test
    public void badExpiryStopsParsingAndLeavesLaterFieldsAtDefaults() {
        RegistrationResponse r = new RegistrationResponse(
                "{\"version\":1,\"status_code\":16,\"expires\":\"soon\",\"group_id\":\"g1\",\"license\":\"lic\"}");
        // status_code comes before expires in this text, so status 16 is kept as the invalid-key
        // constant, while group_id and license come after the bad value and stay null.
        assertFalse(r.isOk());
        assertEquals(RegistrationResponse.REGISTRATION_KEY_INVALID, r.getStatus());
        assertNull(r.getGroup());
        assertNull(r.getLicense());
    }
}
