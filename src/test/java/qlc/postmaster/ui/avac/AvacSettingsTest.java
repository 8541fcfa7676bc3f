package qlc.postmaster.ui.avac;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import postmaster.client.PMConf;
import postmaster.client.PostMaster;
import qlc.postmaster.plus.avac.AntiVirusAttachmentControl;
import qlc.postmaster.plus.avac.AvAcConf;
import qlc.postmaster.plus.avac.StatsConf;
import qlc.qsm.wpm.ValidationFailureException;
import qlc.postmaster.mail.delivery.TypedRegistry;

/**
 * The settings of the AV/AC panel and its dialogs go through AvacSettings,
 * which has AntiVirusAttachmentControl save them; what was saved is read back.
 * AvacSettings is also the model behind MailFilterDialog's include/exclude lists
 * (the dialog itself needs a display).
 */
public class AvacSettingsTest {

    private static AvacSettings settings;
    private static AntiVirusAttachmentControl control;

    @BeforeClass
    public static void useTempInstallDir() throws Exception {
        TypedRegistry.useTempInstallDir();
        control = AntiVirusAttachmentControl.getInstance();
        // the language files' names are hidden text: their writer aims at the folder itself, which it leaves
        // alone only while the folder holds files
        assertTrue(control.save());
        settings = AvacSettings.getInstance();
    }

    @Before
    public void freshSettings() {
        AvAcSettingsPanel.testMode = false;
        AvacSettings.mode = 1;
        settingsFile().delete();
        AvAcConf.AcInIncList = new String[0];
        AvAcConf.AcInExcList = new String[0];
        AvAcConf.AcOutIncList = new String[0];
        AvAcConf.AcOutExcList = new String[0];
        AvAcConf.AcIntrIncList = new String[0];
        AvAcConf.AcIntrExcList = new String[0];
    }

    @After
    public void writableAgain() {
        File f = settingsFile();
        if (f.isDirectory())
            f.delete();
    }

    private static File settingsFile() {
        return new File(PMConf.getConfigDir() + "avac.ini");
    }

    @Test
    public void settingsSavedThroughAvacSettingsAreReadBack() {
        settings.setAvacEnabled(true);
        settings.setScanSettings(true, false, true, false, true, false, true, true, false, true, false);
        settings.setAlertSettings(true, false, true, true, "admin@localhost", false, true, false);
        settings.setUpdateSettings("", "07", "30", "15", "updater", "pa55", "http://127.0.0.1/defs", "http://127.0.0.1/alt");
        settings.setQuarantineFolders("clean", "delete", "q1", "q2");
        assertTrue(settingsFile().isFile());
        String since = AvAcConf.active_since;
        assertTrue(since.length() > 0);

        // forget everything, then read the file back
        AvAcConf.avac_enabled = false;
        AvAcConf.active_since = "";
        AvAcConf.scan_inmail = false;
        AvAcConf.scan_intrmail = false;
        AvAcConf.ac_outmail = false;
        AvAcConf.log_inmail = false;
        AvAcConf.log_intrmail = false;
        AvAcConf.alert_admin = false;
        AvAcConf.alert_other_email = "";
        AvAcConf.add_outmail_foot = false;
        AvAcConf.def_update_hr = 0;
        AvAcConf.def_update_min = 0;
        AvAcConf.def_update_rtry = 0;
        AvAcConf.def_username = "";
        AvAcConf.def_password = "";
        AvAcConf.primaryURL = "";
        AvAcConf.alternateURL = "";
        AvAcConf.clean_fail_quaranto = "";
        control.load();

        assertTrue(AvAcConf.avac_enabled);
        assertEquals(since, AvAcConf.active_since);
        assertTrue(AvAcConf.scan_inmail);
        assertFalse(AvAcConf.scan_outmail);
        assertTrue(AvAcConf.scan_intrmail);
        assertTrue(AvAcConf.ac_outmail);
        assertTrue(AvAcConf.log_inmail);
        assertTrue(AvAcConf.log_intrmail);
        assertTrue(AvAcConf.alert_admin);
        assertEquals("admin@localhost", AvAcConf.alert_other_email);
        assertTrue(AvAcConf.add_outmail_foot);
        assertEquals(7, AvAcConf.def_update_hr);
        assertEquals(30, AvAcConf.def_update_min);
        assertEquals(15, AvAcConf.def_update_rtry);
        assertEquals("updater", AvAcConf.def_username);
        assertEquals("pa55", AvAcConf.def_password);
        assertEquals("http://127.0.0.1/defs", AvAcConf.primaryURL);
        assertEquals("http://127.0.0.1/alt", AvAcConf.alternateURL);
        assertEquals("q2", AvAcConf.clean_fail_quaranto);
    }

    @Test
    public void settingsAreRolledBackWhenTheyCannotBeSaved() {
        settings.setAlertSettings(false, false, false, false, "", false, false, false);
        // a folder where the file should be: the save fails
        assertTrue(settingsFile().delete());
        assertTrue(settingsFile().mkdir());
        settings.setAlertSettings(true, true, true, true, "x@localhost", true, true, true);
        assertFalse(AvAcConf.alert_admin);
        assertFalse(AvAcConf.alert_other);
        assertEquals("", AvAcConf.alert_other_email);
    }

    @Test
    public void includeAndExcludeEntriesGoToTheListsOfTheSelectedMail() {
        AvacSettings.mode = 1;
        settings.addIncludeEntry(" exe ");
        settings.addExcludeEntry("zip");
        AvacSettings.mode = 2;
        settings.addIncludeEntry("com");
        AvacSettings.mode = 3;
        settings.addExcludeEntry("bat");

        assertArrayEquals(new String[] {"exe"}, AvAcConf.AcInIncList);
        assertArrayEquals(new String[] {"zip"}, AvAcConf.AcInExcList);
        assertArrayEquals(new String[] {"com"}, AvAcConf.AcOutIncList);
        assertArrayEquals(new String[0], AvAcConf.AcOutExcList);
        assertArrayEquals(new String[0], AvAcConf.AcIntrIncList);
        assertArrayEquals(new String[] {"bat"}, AvAcConf.AcIntrExcList);

        // saved: a reload brings the same lists
        AvAcConf.AcInIncList = new String[0];
        AvAcConf.AcIntrExcList = new String[0];
        control.load();
        assertArrayEquals(new String[] {"exe"}, AvAcConf.AcInIncList);
        assertArrayEquals(new String[] {"bat"}, AvAcConf.AcIntrExcList);
    }

    @Test
    public void anEntryIsListedOnceAndRemovedFromItsOwnList() {
        AvacSettings.mode = 1;
        settings.addIncludeEntry("exe");
        settings.addIncludeEntry("exe");
        settings.addIncludeEntry("scr");
        assertArrayEquals(new String[] {"exe", "scr"}, AvAcConf.AcInIncList);

        AvacSettings.mode = 2;
        settings.addIncludeEntry("exe");
        AvacSettings.mode = 1;
        settings.removeIncludeEntry("exe");
        assertArrayEquals(new String[] {"scr"}, AvAcConf.AcInIncList);
        assertArrayEquals(new String[] {"exe"}, AvAcConf.AcOutIncList);

        // removing what is not listed leaves the list as it is
        settings.removeExcludeEntry("none");
        assertArrayEquals(new String[0], AvAcConf.AcInExcList);
    }

    @Test
    public void anEntryTakenOutForEditingIsNotSaved() {
        AvacSettings.mode = 3;
        settings.addExcludeEntry("doc");
        settings.removeExcludeEntryFromAll("doc");
        assertArrayEquals(new String[0], AvAcConf.AcIntrExcList);
        control.load();
        assertArrayEquals(new String[] {"doc"}, AvAcConf.AcIntrExcList);
    }

    @Test
    public void anEmptyEntryIsRefusedAndChangesNothing() {
        AvacSettings.mode = 1;
        try {
            settings.addIncludeEntry("   ");
            fail("empty entry accepted");
        } catch (ValidationFailureException expected) {
        }
        try {
            settings.removeExcludeEntry(null);
            fail("missing entry accepted");
        } catch (ValidationFailureException expected) {
        }
        assertArrayEquals(new String[0], AvAcConf.AcInIncList);
        assertFalse(settingsFile().exists());
    }

    @Test
    public void resetCountersAreSavedAndReadBack() {
        StatsConf.inmail_scanned = 5;
        StatsConf.outmail_infected = 2;
        StatsConf.intrmail_activeSince = "";
        settings.resetSelectedStats(true, false, false, false, false, false);
        assertEquals(0, StatsConf.inmail_scanned);
        assertTrue(StatsConf.intrmail_activeSince.length() > 0);

        StatsConf.inmail_scanned = 9;
        StatsConf.outmail_infected = 9;
        control.load();
        assertEquals(0, StatsConf.inmail_scanned);
        assertEquals(0, StatsConf.outmail_infected);
    }
}
