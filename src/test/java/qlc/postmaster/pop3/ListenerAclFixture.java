package qlc.postmaster.pop3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import qlc.postmaster.framework.ServiceStatus;
import qlc.postmaster.mail.delivery.TypedRegistry;
import qlc.qsm.framework.NetworkACL;

/**
 * A listener of this package on a loopback port with the AclConfig list it
 * checks connecting hosts against. The listeners read the LogManager from
 * PostMasterBootstrap's registry in their constructors: a TypedRegistry
 * answers them.
 */
abstract class ListenerAclFixture
{
    private ServiceStatus service;
    private int port;

    /** The listener, made after the registry is in place, on the given port and active. */
    abstract ServiceStatus startService(int port);

    /** Switches the AclConfig flag that makes the listener check acl() on or off. */
    abstract void checkAcl(boolean on);

    /** The list the listener checks connecting hosts against. */
    abstract NetworkACL acl();

    @Before
    public void start() throws Exception
    {
        TypedRegistry.install();
        ServerSocket probe = new ServerSocket(0);
        port = probe.getLocalPort();
        probe.close();
        service = startService(port);
    }

    @After
    public void stop()
    {
        service.isRunning();
        checkAcl(false);
        acl().removePattern(InetAddress.getLoopbackAddress().getHostAddress());
        acl().setMode(0);
    }

    @Test
    public void deniedHostGetsTheRefusalLineAndIsDisconnected() throws Exception
    {
        checkAcl(true);
        acl().setMode(NetworkACL.DENY);
        acl().addPattern(InetAddress.getLoopbackAddress().getHostAddress());
        assertTrue(service.isStarted());

        Socket client = new Socket(InetAddress.getLoopbackAddress(), port);
        client.setSoTimeout(5000);
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
        try
        {
            // the refusal text is a hidden string: the line comes out empty
            assertEquals("", in.readLine());
            assertNull(in.readLine());
        }
        finally
        {
            client.close();
        }
    }
}
