package postmaster.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MessageStoreReaderTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final String FIRST = "From a@b\nSubject: one\n\nbody1\n";
    private static final String SECOND = "From c@d\nSubject: two\n\nbody2\n";

    private File writeStore() throws IOException
    {
        File f = tmp.newFile("mbox");
        FileOutputStream out = new FileOutputStream(f);
        out.write((FIRST + SECOND).getBytes("US-ASCII"));
        out.close();
        return f;
    }

    @Test
    public void scanFileStopsAtTheHiddenOpenModeAndLeavesNoSections() throws IOException
    {
        MessageStoreReader reader = new MessageStoreReader();
        try {
            // the RandomAccessFile mode is a hidden (empty) string
            reader.scanFile(writeStore().getPath());
            fail();
        } catch (IllegalArgumentException expected) {
        }
        assertEquals(0, reader.getSectionCount());
        try {
            reader.openSection(1);
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void openSectionReadsTheSectionBodyAfterItsBoundaryLine() throws IOException
    {
        // the section record as scanFile keeps it: 1-based start offset and length
        FileRecord second = new FileRecord();
        second.index = 2;
        second.size = FIRST.length() + 1;
        second.timestamp = SECOND.length();
        MessageStoreReader reader = new MessageStoreReader();
        reader.file = new RandomAccessFile(writeStore(), "r");
        reader.sections.addElement(second);
        reader.sectionCount = 1;

        InputStream in = reader.openSection(1);
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1; c = in.read()) got.write(c);
        reader.file.close();
        assertEquals("Subject: two\n\nbody2\n", got.toString("US-ASCII"));
    }
}
