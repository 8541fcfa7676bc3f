package qlc.postmaster.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Enumeration;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import postmaster.client.PMConf;
import qlc.postmaster.license.License;
import qlc.postmaster.mail.store.QueuedItem;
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
        assertEquals(MailStore.KIND_RULE, account.getKind());
        assertEquals(2048, ((MailRule) account).getQuota());
        assertTrue(((MailRule) account).isQuotaEnabled());
        assertTrue(reloaded.checkPassword("alice", "s3cret"));
        assertFalse(account.toString().contains("s3cret"));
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

    @Test
    public void mailingIsFoundAndReplacedByAddress() throws Exception {
        MailStore store = new MailStore();
        store.load();
        Mailing old = new Mailing();
        old.setName("list1");
        old.setAddress("list@example.org");
        store.addAccount(old, false);
        assertSame(old, store.getMailing("LIST@example.org"));
        assertNull(store.getMailing("other@example.org"));

        Mailing renamed = new Mailing();
        renamed.setName("list2");
        renamed.setAddress("team@example.org");
        assertTrue(store.replaceMailing("list@example.org", renamed));
        assertNull(store.getMailing("list1"));
        assertFalse(store.hasAddress("list@example.org"));
        assertTrue(store.hasAddress("team@example.org"));

        MailStore reloaded = new MailStore();
        reloaded.load();
        assertEquals(1, reloaded.getUserCount());
        assertEquals("list2", reloaded.getMailing("team@example.org").getName());
    }

    @Test
    public void queuedMessageIsListedWithItsRecipient() throws Exception {
        File queue = new File(PMConf.getQueueDir());
        queue.mkdirs();
        File queued = new File(queue, "msg-test-1");
        String text = "From: a@example.org\r\nTo: b@example.org\r\nStatus: RO\r\nSubject: hi\r\n\r\nbody\r\n";
        Files.write(queued.toPath(), text.getBytes("US-ASCII"));
        try {
            MailStore store = new MailStore();
            store.load();
            QueuedItem found = null;
            for (Enumeration e = store.getItems(4); e.hasMoreElements();) {
                QueuedItem item = (QueuedItem) e.nextElement();
                if (item.getId().equals("msg-test-1")) found = item;
            }
            assertEquals("b@example.org", found.getTarget());
            assertEquals(queued.length(), found.getSize());
            assertEquals("RO", found.getStatus());
            assertFalse(store.getItems(1).hasMoreElements());
        } finally {
            queued.delete();
        }
    }

    @Test
    public void ruleOfAStoreOverTheLicenceIsNotUpdated() throws Exception {
        MailStore store = new MailStore();
        store.load();
        int allowed = License.getUserLimit() + 1;
        for (int i = 0; i < allowed; i++) {
            MailRule rule = new MailRule();
            rule.setName("user" + i);
            store.addAccount(rule, false);
        }
        MailRule first = store.findRule("user0");
        first.setPassword("within");
        assertTrue(store.updateRule(first));

        MailRule over = new MailRule();
        over.setName("over");
        assertTrue(store.storeAccount(over));
        first.setPassword("beyond");
        try {
            store.updateRule(first);
            fail("a rule was updated in a store holding more users than the licence allows");
        } catch (LicenseException expected) {
        }
        MailStore reloaded = new MailStore();
        reloaded.load();
        assertTrue(reloaded.checkPassword("user0", "within"));
    }
}
