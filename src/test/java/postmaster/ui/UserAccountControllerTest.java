package postmaster.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import postmaster.client.PMConf;
import postmaster.client.PostMaster;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.store.MailRule;
import qlc.postmaster.store.MailStore;
import qlc.qsm.wpm.ValidationFailureException;
import qlc.postmaster.mail.delivery.TypedRegistry;

/**
 * The account list of the administration client (EntryManagerPanel) works through
 * UserAccountController on the MailStore the bootstrap registry answers. Every key of
 * that registry, and of the tables the dialogs fill, is hidden and so "".
 */
public class UserAccountControllerTest {

    private MailStore store;

    private MailRule rule;

    @BeforeClass
    public static void useTempInstallDir() throws Exception {
        TypedRegistry.useTempInstallDir();
        // PostMaster keeps its own accounts (not the host's user directory)
        System.setProperty("qsm.pmonly", "false");
        // the language files' folder is the install folder (hidden names); a file in it keeps
        // the language source from writing its files in the folder's place
        new File(PMConf.getWorkDir(), "keep").createNewFile();
        new PostMaster();
        new PostMasterBootstrap();
    }

    @Before
    public void registerStore() throws Exception {
        new File(PMConf.getLogDir() + "mailstore.ini").delete();
        HashMap registry = new HashMap();
        Field field = PostMasterBootstrap.class.getDeclaredField("serviceRegistry");
        field.setAccessible(true);
        field.set(null, registry);
        // an account reads the registry when made; made before the store is registered
        rule = new MailRule();
        store = new MailStore();
        assertTrue(store.load());
        registry.put("", store);
    }

    /** EntryManagerPanel's delete button: deleteUser(address, keepMails), then the list is reloaded. */
    @Test
    public void deletedAccountLeavesTheList() throws Exception {
        rule.setName("alice");
        rule.setPassword("s3cret");
        rule.setAddress("alice");
        assertTrue(store.addAccount(rule));
        UserAccountController controller = new UserAccountController();
        assertTrue(controller.listNames(null).containsKey("alice"));

        controller.deleteUser("alice", false);

        assertFalse(controller.listNames(null).containsKey("alice"));
        assertNull(store.findAccount("alice"));
        try {
            controller.deleteUser("alice", false);
            fail("an account that is gone cannot be deleted again");
        } catch (ValidationFailureException expected) {
        }
    }

    /**
     * AccountDialog's save puts every field under the one hidden key; the e-mail list is
     * put last, so the controller reads a list where it wants the login: nothing is added.
     */
    @Test
    public void accountDialogTableIsNotTurnedIntoAnAccount() throws Exception {
        Hashtable saved = new Hashtable();
        saved.put("", "bob");
        saved.put("", new ArrayList());
        try {
            new UserAccountController().createAccount("", saved, "");
            fail("the dialog's table cannot make an account");
        } catch (ClassCastException expected) {
        }
        assertTrue(new UserAccountController().listNames(null).isEmpty());
    }

    /** The login check refuses an address with '@' (and, its hidden first test matching any text, every login). */
    @Test
    public void invalidAddressIsRefused() throws Exception {
        Hashtable details = new Hashtable();
        details.put("", "bob@ex ample");
        try {
            new UserAccountController().createAccount("", details, "");
            fail("an invalid address must be refused");
        } catch (ValidationFailureException expected) {
        }
        assertTrue(new UserAccountController().listNames(null).isEmpty());
    }
}
