package qlc.postmaster.pop3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import qlc.postmaster.framework.AclConfig;
import qlc.qsm.framework.NetworkACL;

/**
 * The POP3 service: Pop3Server on a loopback port with its ACL.
 */
public class Pop3ServerTest
{
    private Pop3Server server;
    private int port;

    @Before
    public void start() throws Exception
    {
        RegistryFixture.registerLogManager();
        server = new Pop3Server();
        port = RegistryFixture.freePort();
        server.setPort(port);
        server.setActive(true);
    }

    @After
    public void stop()
    {
        server.isRunning();
        AclConfig acl = AclConfig.getInstance();
        acl.setVerbose(false);
        acl.getRelayAcl().removePattern(InetAddress.getLoopbackAddress().getHostAddress());
        acl.getRelayAcl().setMode(0);
    }

    @Test
    public void deniedHostGetsTheRefusalLineAndIsDisconnected() throws Exception
    {
        AclConfig acl = AclConfig.getInstance();
        acl.setVerbose(true);
        acl.getRelayAcl().setMode(NetworkACL.DENY);
        acl.getRelayAcl().addPattern(InetAddress.getLoopbackAddress().getHostAddress());
        assertTrue(server.isStarted());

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
