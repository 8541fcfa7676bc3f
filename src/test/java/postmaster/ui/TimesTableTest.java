package postmaster.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;

import postmaster.client.PMConf;
import postmaster.client.PostMaster;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.framework.MailTransfer;
import qlc.postmaster.framework.schedule.AlarmScheduler2;
import qlc.postmaster.framework.schedule.TransferManager;
import qlc.qsm.wpm.ValidationFailureException;
import qlc.postmaster.mail.delivery.TypedRegistry;

/**
 * The transfer time windows of TimesEditorPanel are read and saved through TimesTable on the
 * scheduler of the mail transfer the bootstrap registry answers (its TransferManager is
 * registered last, and every key is hidden, so "").
 */
public class TimesTableTest {

    private static AlarmScheduler2 scheduler;

    @BeforeClass
    public static void registerTransferManager() throws Exception {
        TypedRegistry.useTempInstallDir();
        new File(PMConf.getWorkDir(), "keep").createNewFile();
        new PostMaster();
        new PostMasterBootstrap();
        TransferManager manager = new TransferManager();
        // the first step of the manager's load(): the transfer reads its settings and timetable
        assertTrue(manager.mailTransfer.load());
        HashMap registry = new HashMap();
        registry.put("", manager);
        Field field = PostMasterBootstrap.class.getDeclaredField("serviceRegistry");
        field.setAccessible(true);
        field.set(null, registry);
        scheduler = ((MailTransfer) manager.getTransfer("")).getScheduler();
    }

    /** Every setting goes under the one hidden key: the table holds the last, the start-up-only flag. */
    @Test
    public void loadedTableHoldsTheLastSetting() throws Exception {
        Hashtable table = TimesTable.getInstance().loadTimes(null, null);
        assertEquals(1, table.size());
        assertEquals(String.valueOf(scheduler.isStartupOnly()), table.get(""));
    }

    /** The panel's save table ends with its "active" flag, which is no number: the save is refused. */
    @Test
    public void savedPanelTableIsRefusedAndSchedulerKept() throws Exception {
        int slot = scheduler.getSlot(0);
        boolean enabled = scheduler.isEnabled();
        Hashtable settings = new Hashtable();
        settings.put("", "10");
        settings.put("", "true");
        try {
            TimesTable.getInstance().saveTimes(settings);
            fail("the save must be refused");
        } catch (ValidationFailureException expected) {
        }
        assertEquals(slot, scheduler.getSlot(0));
        assertEquals(enabled, scheduler.isEnabled());
        assertTrue(((MailTransfer) ((TransferManager) PostMasterBootstrap.getRegistered("")).getTransfer(""))
            .getScheduler() == scheduler);
    }
}
