package qlc.postmaster.util;

import static org.junit.Assert.assertEquals;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DBCheckTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DBCheck checker;
    private StringWriter logged;

    @Before
    public void setUp() throws Exception
    {
        // DBCheck's constructor lists users from the hidden path "//" (the whole file system),
        // so the instance is made without it and given what the constructor would set
        Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        f.setAccessible(true);
        checker = (DBCheck) ((sun.misc.Unsafe) f.get(null)).allocateInstance(DBCheck.class);
        checker.separator = File.separator;
        checker.rootPath = tmp.getRoot().getPath();
        checker.userInfo = new HashMap();
        checker.userInfo.put("u1", "alice");
        checker.diskFiles = new HashMap();
        checker.dbFiles = new HashMap();
        logged = new StringWriter();
        checker.logWriter = new BufferedWriter(logged);
    }

    /** alice's folder, holding 1.msg and 2.msg */
    private void twoMessages() throws IOException
    {
        File folder = tmp.newFolder("u1");
        new File(folder, "1.msg").createNewFile();
        new File(folder, "2.msg").createNewFile();
    }

    @Test
    public void folderAgainstListLogsWhatIsMissingOnEitherSide() throws IOException
    {
        twoMessages();
        // the database query fails (hidden driver and URL), so the list stays as given
        checker.dbFiles.put("1.msg", "");
        checker.dbFiles.put("gone.msg", "");

        assertEquals(1, checker.check("alice"));
        checker.logWriter.flush();
        assertEquals("u1alice" + "1" + "\tgone.msg" + "1" + "\t2.msg", logged.toString());
    }

    @Test
    public void wholeCheckLogsTheDiskCountThenTheDatabaseCount() throws IOException
    {
        twoMessages();
        // the database lists one of them (its query fails, so the list stays as given)
        checker.dbFiles.put("1.msg", "");

        assertEquals(1, checker.check());
        checker.logWriter.flush();
        assertEquals("u1alice" + "2" + "1" + "0" + "1" + "\t2.msg", logged.toString());
    }

    @Test
    public void unknownUserOrMissingFolderIsRefused() throws IOException
    {
        assertEquals(-1, checker.check("bob"));
        assertEquals(-1, checker.check("alice"));
        checker.logWriter.flush();
        assertEquals("bob" + "u1alice", logged.toString());
    }
}
