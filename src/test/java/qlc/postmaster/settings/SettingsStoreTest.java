package qlc.postmaster.settings;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import qlc.postmaster.framework.ServiceRegistry;
import qlc.postmaster.framework.schedule.TransferManager;
import qlc.postmaster.mail.delivery.TypedRegistry;
import qlc.postmaster.pop3.ConnectionListener;
import qlc.postmaster.pop3.Pop3Server;
import qlc.qsm.QSMRuntime;
import qlc.qsm.framework.ServiceManager;
import qlc.qsm.server.ldap.ldapv3.LDAPCore;

/**
 * SettingsStore.applyEntry stops the SMTP and POP3 listeners and the host's
 * LDAP server while the entry is applied.
 */
public class SettingsStoreTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static TypedRegistry registry;

    @BeforeClass
    public static void installDir() throws Exception
    {
        registry = TypedRegistry.install();
    }

    private static int freePort() throws Exception
    {
        ServerSocket probe = new ServerSocket(0);
        int port = probe.getLocalPort();
        probe.close();
        return port;
    }

    /**
     * The services running before the entry is applied run again afterwards.
     * Every hidden service name is the same text, so the POP3 server is
     * registered under a name of its own here.
     */
    @Test
    public void servicesRunningBeforeApplyingAnEntryRunAfterIt() throws Exception
    {
        registry.give(new TransferManager());
        ConnectionListener mail = new ConnectionListener();
        mail.setPort(freePort());
        mail.setActive(true);
        Pop3Server bus = new Pop3Server();
        bus.setPort(freePort());
        bus.setActive(true);
        LDAPCore ldap = new LDAPCore(new File(tmp.getRoot(), "host.ini").getPath());
        ServiceManager manager = new ServiceManager();
        manager.addService(ServiceManager.LDAP, ldap);
        QSMRuntime.setManager("", manager);

        String busName = ServiceRegistry.secondaryServiceName;
        ServiceRegistry.secondaryServiceName = "bus";
        try
        {
            ServiceRegistry services = (ServiceRegistry) registry.service(ServiceRegistry.class);
            Field f = ServiceRegistry.class.getDeclaredField("services");
            f.setAccessible(true);
            Hashtable table = (Hashtable) f.get(services);
            table.put("", mail);
            table.put("bus", bus);

            assertTrue(mail.isStarted());
            assertTrue(bus.isStarted());
            ldap.start();

            ConfigEntry entry = new ConfigEntry();
            entry.setUserName("alice");
            assertTrue(SettingsStore.getInstance().applyEntry(entry));

            assertTrue(mail.isReady());
            assertTrue(bus.isReady());
            assertTrue(ldap.isRunning());
        }
        finally
        {
            ServiceRegistry.secondaryServiceName = busName;
            mail.isRunning();
            bus.isRunning();
            ldap.stop();
        }
    }
}
