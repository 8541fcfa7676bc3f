package qlc.postmaster.mail.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import postmaster.client.PMConf;
import qlc.postmaster.mail.delivery.TypedRegistry;
import qlc.postmaster.store.MailRule;

public class FolderFactoryTest {

    @BeforeClass
    public static void useTempInstallDir() throws Exception {
        TypedRegistry.installDirectory();
    }

    @Test
    public void storedMessageIsListedReadBackAndDeleted() throws Exception {
        // an installation that keeps its mail in folders on disk
        int mode = PMConf.mode;
        PMConf.mode = PMConf.fileStoreMode;
        try {
            storeListReadDelete();
        } finally {
            PMConf.mode = mode;
        }
    }

    private void storeListReadDelete() throws Exception {
        MailRule rule = new MailRule();
        rule.setName("carol");
        byte[] message = "Subject: hello\r\n\r\nbody\r\n".getBytes("US-ASCII");

        MessageStore folder = FolderFactory.getMessageStore(rule);
        int before = folder.count();
        assertTrue(folder.addMessage(new ByteArrayInputStream(message)));
        assertEquals(before + 1, folder.count());
        assertEquals(message.length, folder.sizeOf(before + 1));

        InputStream in = folder.getMessageStream(before + 1);
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1; b = in.read()) read.write(b);
        in.close();
        assertEquals(new String(message, "US-ASCII"), read.toString("US-ASCII"));

        File onDisk = new File(((FileMailFolder) folder).getPath2(before + 1));
        assertTrue(onDisk.isFile());
        assertTrue(folder.deleteMessages(new int[] {before + 1}));
        assertEquals(before, folder.count());
        assertFalse(onDisk.exists());
    }

    @Test(expected = StoreException.class)
    public void openWithoutAccountIsRefused() throws Exception {
        FolderFactory.open(null, true);
    }
}
