package qlc.postmaster.mail.delivery;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import postmaster.client.PostMaster;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.util.DefinedLogConfig;
import qlc.qsm.log.LogManager;

/**
 * PostMasterBootstrap registers every service under one key (its text is
 * hidden, so each lookup answers the service registered last). Classes that
 * look up several services in a row can only be set up with a registry that
 * answers each lookup with the service its caller expects: this one reads the
 * cast in front of the calling getRegistered(..) in the caller's source and
 * answers with the object given for that type (made with its no-argument
 * constructor when none was given).
 */
public final class TypedRegistry extends HashMap
{
    private static final Pattern CAST =
        Pattern.compile("\\(\\s*(\\w+)\\s*\\)\\s*PostMasterBootstrap\\s*\\.\\s*getRegistered");

    private final HashMap services = new HashMap();

    /** One registry per run, as the program has: classes keep what they looked up in static fields. */
    private static TypedRegistry current;

    private TypedRegistry()
    {
    }

    /**
     * A fresh install directory (once per JVM) and this registry (one per
     * JVM, holding a LogManager) in place of PostMasterBootstrap's.
     */
    public static TypedRegistry install() throws Exception
    {
        installDirectory();
        if (current == null)
        {
            current = new TypedRegistry();
            current.give(new LogManager(new DefinedLogConfig()));
        }
        Field field = PostMasterBootstrap.class.getDeclaredField("serviceRegistry");
        field.setAccessible(true);
        field.set(null, current);
        return current;
    }

    /**
     * A fresh install directory (once per JVM) and a new PostMasterBootstrap,
     * with the empty registry it makes.
     */
    public static void installDirectory() throws Exception
    {
        useTempInstallDir();
        new PostMasterBootstrap();
    }

    /** PMConf takes its install directory from PostMaster.serviceName when it is first loaded. */
    public static void useTempInstallDir() throws Exception
    {
        if (PostMaster.serviceName.length() == 0)
        {
            File dir = Files.createTempDirectory("pm-n").toFile();
            dir.deleteOnExit();
            PostMaster.serviceName = dir.getAbsolutePath();
        }
    }

    /** The object answered to lookups cast to its class. */
    public void give(Object service)
    {
        this.services.put(service.getClass().getSimpleName(), service);
    }

    public Object service(Class type)
    {
        return get(type.getSimpleName(), true);
    }

    public Object get(Object key)
    {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        for (int i = 1; i < stack.length; i++)
        {
            if (stack[i].getClassName().equals(PostMasterBootstrap.class.getName()))
            {
                continue;
            }
            String type = castAt(stack[i]);
            return type == null ? null : get(type, true);
        }
        return null;
    }

    private synchronized Object get(String simpleName, boolean make)
    {
        Object service = this.services.get(simpleName);
        if (service == null && make)
        {
            service = make(simpleName);
            if (service != null)
            {
                this.services.put(simpleName, service);
            }
        }
        return service;
    }

    private static final String[] PACKAGES = {
        "qlc.postmaster.framework.", "qlc.postmaster.framework.schedule.",
        "qlc.postmaster.framework.file.", "qlc.postmaster.store.",
        "qlc.postmaster.mail.report.", "qlc.postmaster.mail.auth.",
        "qlc.postmaster.util.", "qlc.qsm.log."};

    private static Object make(String simpleName)
    {
        for (int i = 0; i < PACKAGES.length; i++)
        {
            try
            {
                Constructor c = Class.forName(PACKAGES[i] + simpleName).getDeclaredConstructor();
                c.setAccessible(true);
                return c.newInstance();
            }
            catch (ClassNotFoundException e)
            {
                continue;
            }
            catch (Exception e)
            {
                throw new IllegalStateException(simpleName + ": " + e, e);
            }
        }
        return null;
    }

    /** The class name of the cast in front of the lookup at this source line (or up to two lines above). */
    private static String castAt(StackTraceElement caller)
    {
        String cls = caller.getClassName();
        String pkg = cls.substring(0, cls.lastIndexOf('.') + 1).replace('.', '/');
        File source = new File("src/main/java/" + pkg + caller.getFileName());
        if (!source.exists())
        {
            source = new File("stubs/" + pkg + caller.getFileName());
        }
        try
        {
            List lines = Files.readAllLines(source.toPath());
            int line = caller.getLineNumber() - 1;
            StringBuffer text = new StringBuffer();
            for (int i = Math.max(0, line - 2); i <= line && i < lines.size(); i++)
            {
                text.append(lines.get(i)).append(' ');
            }
            Matcher m = CAST.matcher(text);
            String type = null;
            while (m.find())
            {
                type = m.group(1);
            }
            return type;
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
