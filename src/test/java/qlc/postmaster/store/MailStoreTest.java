package qlc.postmaster.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import postmaster.client.PMConf;
import postmaster.client.PostMaster;
import qlc.postmaster.license.License;
import qlc.qsm.QSMHost;
import qlc.qsm.QSMRuntime;
import qlc.qsm.license.LicenseException;
import qlc.qsm.manager.QSMUser;
import qlc.qsm.manager.QSMUserManager;
import qlc.postmaster.mail.delivery.TypedRegistry;

public class MailStoreTest {

    @BeforeClass
    public static void useTempInstallDir() throws Exception {
        TypedRegistry.installDirectory();
    }

    @Before
    public void emptyStore() {
        new File(PMConf.getLogDir() + "mailstore.ini").delete();
    }

    @Test
    public void createdAccountIsSavedReloadedAndAuthenticated() throws Exception {
        MailStore store = new MailStore();
        assertTrue(store.load());
        MailRule rule = new MailRule();
        rule.setName("alice");
        rule.setPassword("s3cret");
        rule.setAddress("Alice Example");
        rule.setQuota(2048);
        rule.setStopped(true);
        assertTrue(store.addAccount(rule));

        MailStore reloaded = new MailStore();
        assertTrue(reloaded.load());
        Account account = reloaded.getAccount("alice");
        assertNotNull(account);
        assertEquals(2, account.getKind());
        assertEquals(2048, ((MailRule) account).getQuota());
        assertTrue(((MailRule) account).isQuotaEnabled());
        assertTrue(reloaded.checkPassword("alice", "s3cret"));
        assertFalse(reloaded.checkPassword("alice", "wrong"));
        assertFalse(reloaded.checkPassword("nobody", "s3cret"));
        assertTrue(reloaded.findBySqName("aliceexample") == account);
    }

    @Test
    public void secondAccountOfTheSameNameIsRefused() throws Exception {
        MailStore store = new MailStore();
        store.load();
        Account first = new Account();
        first.setName("bob");
        assertTrue(store.addAccount(first));
        Account second = new Account();
        second.setName("BOB");
        assertFalse(store.addAccount(second));
        assertEquals(1, store.getUserCount());
    }

    @Test
    public void licenceUserLimitStopsAddAccount() throws Exception {
        MailStore store = new MailStore();
        store.load();
        int allowed = License.getUserLimit() + 1;
        for (int i = 0; i < allowed; i++) {
            Account account = new Account();
            account.setName("user" + i);
            assertTrue(store.addAccount(account, false));
        }
        Account extra = new Account();
        extra.setName("extra");
        try {
            store.addAccount(extra, false);
            fail("the licence's user limit was passed");
        } catch (LicenseException expected) {
        }
        assertNull(store.getAccount("extra"));
    }

    @Test
    public void accountWithoutPasswordLogsInThroughTheHostsUserDirectory() throws Exception {
        QSMUserManager users = new QSMUserManager(new File(PMConf.getLogDir(), "host.users").getPath());
        QSMUser dave = new QSMUser();
        dave.setLogin("dave");
        dave.setPassword("hostpw");
        users.addUserToQSM(dave);
        QSMRuntime.setManager(QSMHost.USER_MANAGER, users);
        MailStore store = new MailStore();
        store.load();
        assertTrue(store.bindUser("dave", MailStore.KIND_ACCOUNT));
        assertTrue(store.checkPassword("dave", "hostpw"));
        assertFalse(store.checkPassword("dave", "wrong"));
    }
}
