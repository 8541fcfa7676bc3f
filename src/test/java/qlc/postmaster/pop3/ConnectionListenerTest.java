package qlc.postmaster.pop3;

import qlc.postmaster.framework.AclConfig;
import qlc.postmaster.framework.ServiceStatus;
import qlc.qsm.framework.NetworkACL;

/**
 * The SMTP service: ConnectionListener on a loopback port with its host ACL.
 */
public class ConnectionListenerTest extends ListenerAclFixture
{
    ServiceStatus startService(int port)
    {
        ConnectionListener listener = new ConnectionListener();
        listener.setPort(port);
        listener.setActive(true);
        return listener;
    }

    void checkAcl(boolean on)
    {
        AclConfig.getInstance().setAutoStart(on);
    }

    NetworkACL acl()
    {
        return AclConfig.getInstance().getRecipientAcl();
    }
}
