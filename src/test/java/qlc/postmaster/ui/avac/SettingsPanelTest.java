package qlc.postmaster.ui.avac;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;

import qlc.postmaster.mail.delivery.TypedRegistry;
import qlc.postmaster.plus.avac.AntiVirusAttachmentControl;

/**
 * SettingsPanel is a tab of TabbedSettingsDialog, whose own OK/Apply buttons call its save();
 * the quarantine folders save() stores are chosen in the panel's two combo boxes.
 */
public class SettingsPanelTest {

    @BeforeClass
    public static void useTempInstallDir() throws Exception {
        TypedRegistry.useTempInstallDir();
        // as in AvacSettingsTest: a first save fills the config folder before the panel's settings load the language
        assertTrue(AntiVirusAttachmentControl.getInstance().save());
    }

    @Test
    public void bothQuarantineCombosAreShownInThePanel() {
        SettingsPanel panel = new SettingsPanel(new Hashtable());
        assertSame(panel, panel.virFoundQuarantineCombo.getParent());
        assertSame(panel, panel.cleanFailQuarantineCombo.getParent());
    }
}
