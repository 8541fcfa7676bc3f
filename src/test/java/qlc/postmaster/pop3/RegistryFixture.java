package qlc.postmaster.pop3;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.HashMap;

import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.util.DefinedLogConfig;
import qlc.qsm.log.LogManager;

/**
 * PostMasterBootstrap.initialize() registers every service under one key (its
 * text is hidden, so each lookup answers the service registered last). The
 * listeners read the LogManager from it in their constructors; this sets the
 * registry as initialize() leaves it after its first registration.
 */
final class RegistryFixture
{
    private RegistryFixture()
    {
    }

    static void registerLogManager() throws Exception
    {
        HashMap registry = new HashMap();
        registry.put("", new LogManager(new DefinedLogConfig()));
        Field field = PostMasterBootstrap.class.getDeclaredField("serviceRegistry");
        field.setAccessible(true);
        field.set(null, registry);
    }

    static int freePort() throws Exception
    {
        ServerSocket probe = new ServerSocket(0);
        int port = probe.getLocalPort();
        probe.close();
        return port;
    }
}
