package qlc.postmaster.plus.avac;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The log pager of the AV/AC panel (MessageDialog through AvacSettings.getLogChunk)
 * pages through a log with LogDisplayerPlus, 100 lines a chunk.
 */
public class LogDisplayerPlusTest {

    private static File logOf(int lines) throws Exception {
        File f = Files.createTempFile("avac", ".log").toFile();
        f.deleteOnExit();
        PrintWriter out = new PrintWriter(f, "UTF-8");
        for (int i = 1; i <= lines; i++)
            out.println("line " + i);
        out.close();
        return f;
    }

    @Test
    public void chunksHoldTheNewestLinesFirst() throws Exception {
        LogDisplayerPlus pager = new LogDisplayerPlus(logOf(250).getPath(), 100);
        assertEquals(3, pager.getNoOfChunks());

        String[] first = pager.getChunk(1);
        assertEquals(100, first.length);
        assertEquals("line 250", first[0]);
        assertEquals("line 151", first[99]);

        String[] last = pager.getChunk(3);
        assertEquals(50, last.length);
        assertEquals("line 50", last[0]);
        assertEquals("line 1", last[49]);
    }
}
