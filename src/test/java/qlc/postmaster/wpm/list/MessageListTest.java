package qlc.postmaster.wpm.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import postmaster.client.PMConf;
import qlc.postmaster.mail.delivery.TypedRegistry;
import qlc.postmaster.mail.store.FileMailFolder;
import qlc.postmaster.mail.store.FolderFactory;
import qlc.postmaster.mail.store.MessageStore;
import qlc.postmaster.store.MailRule;

public class MessageListTest {

    private static int counter = 0;

    private int mode;

    @BeforeClass
    public static void useTempInstallDir() throws Exception {
        TypedRegistry.installDirectory();
    }

    @Before
    public void fileMode() {
        // an installation that keeps its mail in folders on disk
        mode = PMConf.mode;
        PMConf.mode = PMConf.fileStoreMode;
    }

    @After
    public void restoreMode() {
        PMConf.mode = mode;
    }

    /*
     * The messages are stored empty: the header reader the list runs on each
     * message (util.HeaderParser) does not come back from a header line while
     * its hidden literals are empty, so only messages without lines can be listed.
     */
    private static MessageStore newFolder(String name, int messages) throws Exception {
        MailRule rule = new MailRule();
        rule.setName(name + (counter++) + System.nanoTime());
        MessageStore folder = FolderFactory.getMessageStore(rule);
        for (int i = 1; i <= messages; i++) {
            assertTrue(folder.addMessage(new ByteArrayInputStream(new byte[0])));
        }
        return folder;
    }

    private static HashSet ids(ArrayList page) {
        HashSet ids = new HashSet();
        for (int i = 0; i < page.size(); i++) {
            ids.add(((MailMessage) page.get(i)).getUniqueId());
        }
        return ids;
    }

    @Test
    public void pagesHoldTenMessagesEach() throws Exception {
        MessageStore folder = newFolder("paging", 12);

        MessageList first = MessageList.create(folder, MessageList.SORT_SIZE, 1, "");
        MessageList second = MessageList.create(folder, MessageList.SORT_SIZE, 2, "");
        assertEquals(12, first.getCount());
        assertEquals(MessageList.PAGE_SIZE, first.getPage().size());
        assertEquals(2, second.getPage().size());
        // the two pages together list every message once
        HashSet all = ids(first.getPage());
        all.addAll(ids(second.getPage()));
        assertEquals(12, all.size());

        // the list numbers its messages in order; a number off the page is not found
        MailMessage third = first.findByStatus(3);
        assertNotNull(third);
        assertEquals(3, third.getIndex());
        assertEquals(third, first.findByName(third.getUniqueId()));
        assertNull(first.findByStatus(11));
        assertNotNull(second.findByStatus(11));
    }

    private static File fileOf(MessageStore folder, MailMessage message) throws Exception {
        return new File(((FileMailFolder) folder).getPath2(Integer.parseInt(message.getNumber())));
    }

    @Test
    public void deletingRemovesTheMessageFromListAndStore() throws Exception {
        MessageStore folder = newFolder("deleting", 3);
        MessageList list = MessageList.create(folder, MessageList.SORT_SIZE, 1, "");
        MailMessage second = list.findByStatus(2);
        File onDisk = fileOf(folder, second);
        assertTrue(onDisk.isFile());

        assertTrue(list.removeByStatus(2));
        assertEquals(2, list.getPage().size());
        assertNull(list.findByName(second.getUniqueId()));
        assertFalse(onDisk.exists());
        // a number no message of the list has removes nothing
        assertFalse(list.removeByStatus(7));
    }

    @Test
    public void movingTakesTheMessageToTheOtherStore() throws Exception {
        MessageStore source = newFolder("source", 2);
        MessageStore target = newFolder("target", 1);
        MessageList list = MessageList.create(source, MessageList.SORT_SIZE, 1, "");
        MailMessage first = list.findByStatus(1);
        File onDisk = fileOf(source, first);

        list.addMessage(target, first.getUniqueId());

        assertFalse(onDisk.exists());
        assertEquals(2, target.count());
        assertEquals(0, target.sizeOf(2));
    }
}
