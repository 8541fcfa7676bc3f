package qlc.postmaster.wpm.folder;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import postmaster.client.PMConf;
import qlc.postmaster.mail.delivery.TypedRegistry;
import qlc.postmaster.mail.store.FolderFactory;
import qlc.postmaster.mail.store.MessageStore;
import qlc.postmaster.store.MailRule;
import qlc.postmaster.wpm.list.MessageList;

public class HeaderListTest {

    @Test
    public void databaseListCountsItsFolder() throws Exception {
        TypedRegistry.installDirectory();
        MailRule rule = new MailRule();
        rule.setName("dave");
        rule.setPassword("u4");
        int mode = PMConf.mode;
        try {
            // a folder on disk: there is no database here
            PMConf.mode = PMConf.fileStoreMode;
            MessageStore folder = FolderFactory.getMessageStore(rule);

            PMConf.mode = PMConf.databaseStoreMode;
            MessageList list = MessageList.create(folder, MessageList.SORT_DATE, 1, "");
            assertEquals(folder.count(), list.getCount());
        } finally {
            PMConf.mode = mode;
        }
    }
}
