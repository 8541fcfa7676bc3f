package qlc.postmaster.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The licence checks on an install without a licence: the host's MemoryProcessor holds no
 * licence fields, so every field License reads is "". Each check answers what the code
 * computes from that.
 */
public class LicenseTest {

    @BeforeClass
    public static void loadWithoutLicence() {
        License.load();
    }

    @Test
    public void noLicenceDataIsNotConfigured() {
        assertFalse(License.isConfigured());
    }

    @Test
    public void periodChecksWithNoDatesAnswerTrue() {
        // no state field and neither a start nor an end date: each check returns true
        assertTrue(License.checkPmdnPeriod());
        assertTrue(License.checkSmsPeriod());
        assertTrue(License.checkAvacPeriod());
        assertTrue(License.checkRobotPeriod());
        assertTrue(License.checkRoboAdminPeriod());
        assertTrue(License.checkSyncUsersPeriod());
    }

    @Test
    public void emptyDemoPeriodKeepsTheDefaultUserLimit() {
        // setDemoPeriod("", "") marks the demo state; setMaxUsers("") keeps 3, less the one it adds
        assertEquals(10, License.getIsDemo());
        assertEquals(2, License.getUserLimit());
        assertEquals(0, License.getMaxGenGateways());
        assertEquals("", License.getDisplayName());
        assertTrue(License.hasNoType());
        assertFalse(License.isWebPm());
    }
}
