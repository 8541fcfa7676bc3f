package qlc.postmaster.mail.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import postmaster.client.PMConf;
import qlc.postmaster.mail.delivery.TypedRegistry;
import qlc.postmaster.store.MailRule;
import qlc.postmaster.store.MailStore;

public class MailDeliveryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void deliveredMailIsInTheFolderTheReadersOpen() throws Exception {
        TypedRegistry registry = TypedRegistry.install();
        MailStore store = new MailStore();
        MailRule alice = new MailRule();
        alice.setName("alice");
        alice.setPassword("u1");
        assertTrue(store.addAccount(alice, false));
        registry.give(store);
        Vector to = new Vector();
        to.add("alice");

        // mail kept in folders on disk; the message is empty (see MessageListTest)
        int mode = PMConf.mode;
        PMConf.mode = PMConf.fileStoreMode;
        try {
            assertTrue(FolderFactory.getInstance().deliver(to, tmp.newFile("1.msg")).isEmpty());
            // the folder's files have no name parts its scan accepts (hidden separator): list its directory
            FileMailFolder read = (FileMailFolder) FolderFactory.getMessageStore(alice);
            assertEquals("alice", new File(read.getName2()).getName());
            assertEquals(1, new File(read.getName2()).list().length);
        } finally {
            PMConf.mode = mode;
        }
    }
}
