package qlc.postmaster.mail.delivery;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import postmaster.client.PMConf;

/**
 * The spool folder (PMConf.getUserDir()) as tests see it: made after a
 * TypedRegistry is installed, and the files a step adds to it.
 */
public final class SpoolFixture
{
    private SpoolFixture()
    {
    }

    /** TypedRegistry.install() and the spool folder made. */
    public static void installWithSpool() throws Exception
    {
        TypedRegistry.install();
        new File(PMConf.getUserDir()).mkdirs();
    }

    /**
     * The files of the spool as they are now. Spool names carry a time stamp
     * of milliseconds, so this first waits for the next one: a file spooled
     * by an earlier test in the same millisecond would be written over.
     */
    public static List spoolFiles() throws InterruptedException
    {
        Thread.sleep(2);
        String[] names = new File(PMConf.getUserDir()).list();
        return names == null ? new ArrayList() : new ArrayList(Arrays.asList(names));
    }

    /** The files added to the spool since spoolFiles() answered before. */
    public static List added(List before) throws InterruptedException
    {
        List now = spoolFiles();
        now.removeAll(before);
        return now;
    }

    /** The text of the spooled file of this name. */
    public static String spooledText(Object name) throws IOException
    {
        return new String(Files.readAllBytes(new File(PMConf.getUserDir() + name).toPath()));
    }
}
