package qlc.postmaster.mail.report;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.Test;

import qlc.postmaster.mail.delivery.TypedRegistry;
import qlc.qsm.config.Element;

public class MailConfigTest
{
    @BeforeClass
    public static void setUp() throws Exception
    {
        TypedRegistry.useTempInstallDir();
    }

    @Test
    public void idNoEntryHasFindsNoEntry()
    {
        MailConfig config = MailConfig.getInstance();
        Element entry = config.addEntry("1");
        assertSame(entry, config.findEntry("1"));
        assertNull(config.findEntry("2"));
    }
}
