package qlc.postmaster.mail.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MailSettingsTest {

    /**
     * The settings files are named by hidden text, so their paths are the log
     * folder itself: IniFile.loadFile cannot read them and loadFilters takes its
     * failure branch, while load still finishes.
     */
    @Test
    public void unreadableFiltersFileCountsAsFailure() {
        MailSettings settings = new MailSettings();

        assertTrue(settings.load());

        assertEquals(10, settings.getFailureCount());
        assertFalse(settings.getEntries().hasMoreElements());
    }
}
