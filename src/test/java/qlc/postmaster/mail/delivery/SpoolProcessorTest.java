package qlc.postmaster.mail.delivery;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

import postmaster.client.PMConf;
import qlc.postmaster.framework.file.LockRegistry;
import qlc.postmaster.framework.file.MemoryLock;
import qlc.postmaster.mail.process.CTLFile;

public class SpoolProcessorTest
{
    private static TypedRegistry registry;

    @BeforeClass
    public static void setUp() throws Exception
    {
        registry = TypedRegistry.install();
        new MailInitializer();
    }

    /** One pass over the spool, as the processor's thread runs it at every interval. */
    private static void processSpool(SpoolProcessor processor) throws Exception
    {
        Method pass = SpoolProcessor.class.getDeclaredMethod("processSpool");
        pass.setAccessible(true);
        pass.invoke(processor);
    }

    /** A message and its control file dropped into the spool, as SMTP spools them. */
    private static File[] drop(String name, String to) throws Exception
    {
        File data = new File(PMConf.getExportDir() + name + ".msg");
        FileWriter out = new FileWriter(data);
        out.write("From: writer@far.example\r\nTo: " + to + "\r\nSubject: spooled\r\n\r\nhello\r\n");
        out.close();
        File ctl = new File(new CTLFile(PMConf.getExportDir() + name).getCtlPath());
        out = new FileWriter(ctl);
        out.write("rcpt1=" + to + "\n");
        out.close();
        return new File[] {data, ctl};
    }

    /**
     * The spool file names are split at a separator whose text is hidden
     * (empty), so no file has the three name parts of a queued message: the
     * pass leaves the files for the next one and releases the spool lock.
     */
    @Test
    public void passLeavesFilesWithoutHiddenNamePartsAndReleasesTheSpool() throws Exception
    {
        File[] files = drop("m" + System.nanoTime(), "local@here.example");
        SpoolProcessor processor = new SpoolProcessor();
        processSpool(processor);

        assertTrue(files[0].exists());
        assertTrue(files[1].exists());
        LockRegistry locks = (LockRegistry) registry.service(LockRegistry.class);
        assertFalse(locks.isRegistered(PMConf.getExportDir()));
    }

    @Test
    public void spoolLockedByAnotherPassIsLeftAlone() throws Exception
    {
        LockRegistry locks = (LockRegistry) registry.service(LockRegistry.class);
        MemoryLock other = new MemoryLock(PMConf.getExportDir());
        assertTrue(locks.register(other));
        try
        {
            processSpool(new SpoolProcessor());
            assertTrue(locks.isRegistered(PMConf.getExportDir()));
        }
        finally
        {
            locks.unregister(other);
        }
    }
}
