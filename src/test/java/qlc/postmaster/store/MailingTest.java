package qlc.postmaster.store;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import qlc.postmaster.mail.auth.ConnectionInfo;
import qlc.postmaster.mail.delivery.TypedRegistry;

public class MailingTest
{
    @BeforeClass
    public static void installDir() throws Exception
    {
        TypedRegistry.install();
    }

    /** A mailing whose transport was never set dumps like one whose transport has no domain. */
    @Test
    public void toStringWithoutTransportShowsNoDomain()
    {
        Mailing withTransport = new Mailing();
        withTransport.setTransport(new ConnectionInfo());

        assertEquals(withTransport.toString(), new Mailing().toString());
    }
}
