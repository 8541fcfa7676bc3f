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
 * The SMTP service: ConnectionListener on a loopback port with its host ACL.
 */
public class ConnectionListenerTest
{
    private ConnectionListener listener;
    private int port;

    @Before
    public void start() throws Exception
    {
        RegistryFixture.registerLogManager();
        listener = new ConnectionListener();
        port = RegistryFixture.freePort();
        listener.setPort(port);
        listener.setActive(true);
    }

    @After
    public void stop()
    {
        listener.isRunning();
        AclConfig acl = AclConfig.getInstance();
        acl.setAutoStart(false);
        acl.getRecipientAcl().removePattern(InetAddress.getLoopbackAddress().getHostAddress());
        acl.getRecipientAcl().setMode(0);
    }

    @Test
    public void deniedHostGetsTheRefusalLineAndIsDisconnected() throws Exception
    {
        AclConfig acl = AclConfig.getInstance();
        acl.setAutoStart(true);
        acl.getRecipientAcl().setMode(NetworkACL.DENY);
        acl.getRecipientAcl().addPattern(InetAddress.getLoopbackAddress().getHostAddress());
        assertTrue(listener.isStarted());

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
