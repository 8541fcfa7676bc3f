package qlc.postmaster.wpm.addressbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;

import org.junit.Test;

public class FileAddressBookTest {

    private static ArrayList names(AddressBook book) {
        ArrayList list = new ArrayList();
        for (Enumeration e = book.getNames(); e.hasMoreElements();) {
            list.add(e.nextElement());
        }
        return list;
    }

    @Test
    public void addFindRemoveAndSaveLoadRoundTrip() throws Exception {
        File dir = Files.createTempDirectory("pm-book").toFile();
        File file = new File(dir, "dora.book");
        try {
            FileAddressBook book = new FileAddressBook(file.getPath());
            book.addAddress("emil", "emil@localhost");
            book.addAddress("Anna", "anna@localhost");
            book.addAddress("carl", "carl@localhost");

            assertTrue(book.containsName("emil"));
            assertEquals("emil@localhost", book.getAddress("emil"));
            assertTrue(book.isSameAddress("emil", "EMIL@localhost"));
            assertFalse(book.isSameAddress("emil", "anna@localhost"));
            assertFalse(book.isSameAddress("nobody", "anna@localhost"));

            book.removeAddress("carl");
            assertFalse(book.containsName("carl"));
            assertNull(book.getAddress("carl"));

            // written out and read back by a new book on the same file
            book.save();
            FileAddressBook reread = new FileAddressBook(file.getPath());
            assertEquals("[Anna, emil]", names(reread).toString());
            assertEquals("anna@localhost", reread.getAddress("Anna"));
            assertEquals("emil@localhost", reread.getAddress("emil"));

            assertTrue(reread.delete());
            assertFalse(file.exists());
            assertEquals(0, names(new FileAddressBook(file.getPath())).size());
        } finally {
            file.delete();
            dir.delete();
        }
    }
}
