package qlc.postmaster.pop3;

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
}
