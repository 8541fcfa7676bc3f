package qlc.postmaster.pop3;

import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Hashtable;

import org.junit.Test;

import qlc.postmaster.framework.AclConfig;
import qlc.postmaster.framework.ServiceStatus;
import qlc.qsm.framework.NetworkACL;

/**
 * The POP3 service: Pop3Server on a loopback port with its ACL.
 */
public class Pop3ServerTest extends ListenerAclFixture
{
    ServiceStatus startService(int port)
    {
        Pop3Server server = new Pop3Server();
        server.setPort(port);
        server.setActive(true);
        return server;
    }

    void checkAcl(boolean on)
    {
        AclConfig.getInstance().setVerbose(on);
    }

    NetworkACL acl()
    {
        return AclConfig.getInstance().getRelayAcl();
    }

    /** The status text of a failed start is a language text that the table lacks (its key is hidden). */
    @Test
    public void startOnABusyPortAnswersFalse() throws Exception
    {
        ServerSocket busy = new ServerSocket(0);
        try
        {
            ServiceStatus server = startService(busy.getLocalPort());
            Field resources = Pop3Server.class.getDeclaredField("resources");
            resources.setAccessible(true);
            resources.set(server, new Hashtable());
            assertFalse(server.isStarted());
        }
        finally
        {
            busy.close();
        }
    }
}
