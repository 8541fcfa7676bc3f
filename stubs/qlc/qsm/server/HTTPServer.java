// Stand-in for the QSM host's qlc.qsm.server.HTTPServer (the host program is not served by any registry):
// the host's web service, handed on to Jetty 9.4. It serves every servlet class of package
// qlc.postmaster.wpm in one context, each at /servlet/<fully qualified class name> (the servlet 2.2
// invoker convention), with sessions, on this machine only (loopback). Its settings (port, enabled,
// network ACL, web-app folder) live in the host's settings file given to the constructor.
package qlc.qsm.server;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.JarURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLDecoder;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletResponse;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import qlc.qsm.framework.NetworkACL;
import qlc.qsm.util.IniFile;

public class HTTPServer {

    /** the package whose servlets are served */
    public static final String SERVLET_PACKAGE = "qlc.postmaster.wpm";
    /** where each servlet is mapped: SERVLET_PATH + its fully qualified class name */
    public static final String SERVLET_PATH = "/servlet/";

    static final String SECTION = "HTTPServer";
    static final String ACL_SECTION = "HTTPServerACL";
    static final String BIND_ADDRESS = "127.0.0.1";

    private String settingsPath;
    private int port;
    private boolean enabled;
    private boolean aclEnabled;
    private NetworkACL acl = new NetworkACL();
    private String webAppRoot;
    private Server server;

    /**
     * @param settingsPath the host's settings file; missing settings get their defaults
     *                     (a free non-privileged port, which is then written to the file)
     */
    public HTTPServer(String settingsPath) {
        this.settingsPath = settingsPath;
        IniFile ini = new IniFile(settingsPath);
        try {
            ini.loadFile();
        } catch (IOException e) {
            // no settings yet: defaults below
        }
        boolean known = ini.getValue(SECTION, "port").length() > 0;
        port = known ? ini.getValueAsInt(SECTION, "port") : freePort();
        enabled = ini.getValue(SECTION, "enabled").length() == 0 || ini.getValueAsBoolean(SECTION, "enabled");
        aclEnabled = ini.getValueAsBoolean(SECTION, "acl");
        if (ini.getValue(SECTION, "aclmode").length() > 0)
            acl.setMode(ini.getValueAsInt(SECTION, "aclmode"));
        String[] patterns = ini.getVariables(ACL_SECTION);
        for (int i = 0; i < patterns.length; i++)
            acl.addPattern(patterns[i]);
        webAppRoot = ini.getValue(SECTION, "webapp");
        if (webAppRoot.length() == 0)
            webAppRoot = new File(System.getProperty("user.dir")).getAbsolutePath();
        if (!known)
            save();
    }

    private static int freePort() {
        try {
            ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName(BIND_ADDRESS));
            int p = s.getLocalPort();
            s.close();
            return p;
        } catch (IOException e) {
            throw new IllegalStateException("no free port on " + BIND_ADDRESS + ": " + e);
        }
    }

    public int getPort() {
        return port;
    }

    /** the new port is used from the next start */
    public void setPort(int port) {
        this.port = port;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isACLEnabled() {
        return aclEnabled;
    }

    public NetworkACL getACL() {
        return acl;
    }

    public String getWebAppRoot() {
        return webAppRoot;
    }

    public synchronized boolean isRunning() {
        return server != null && server.isStarted();
    }

    /** writes port, enabled, ACL and web-app folder to the host's settings file, keeping its other settings */
    public synchronized void save() {
        IniFile ini = new IniFile(settingsPath);
        try {
            ini.loadFile();
        } catch (IOException e) {
            // a new file
        }
        ini.setValue(SECTION, "port", port);
        ini.setValue(SECTION, "enabled", enabled);
        ini.setValue(SECTION, "acl", aclEnabled);
        ini.setValue(SECTION, "aclmode", acl.getMode());
        ini.setValue(SECTION, "webapp", webAppRoot);
        ini.deleteSubject(ACL_SECTION);
        for (Enumeration e = acl.elements(); e.hasMoreElements();)
            ini.setValue(ACL_SECTION, String.valueOf(e.nextElement()), "");
        ini.saveFile();
    }

    /** starts Jetty on the loopback address with every servlet of SERVLET_PACKAGE mapped */
    public synchronized void start() throws Exception {
        if (isRunning())
            return;
        Server s = new Server();
        ServerConnector connector = new ServerConnector(s);
        connector.setHost(BIND_ADDRESS);
        connector.setPort(port);
        s.addConnector(connector);

        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        context.setResourceBase(webAppRoot);
        context.addFilter(new FilterHolder(new AclFilter()), "/*", EnumSet.of(DispatcherType.REQUEST));
        String[] names = servletClassNames();
        for (int i = 0; i < names.length; i++) {
            ServletHolder holder = new ServletHolder();
            holder.setName(names[i]);
            holder.setClassName(names[i]);
            context.addServlet(holder, SERVLET_PATH + names[i]);
        }
        s.setHandler(context);
        s.start();
        server = s;
    }

    public synchronized void stop() throws Exception {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** the concrete HttpServlet classes of SERVLET_PACKAGE found where the class loader finds the package */
    static String[] servletClassNames() throws IOException {
        ClassLoader loader = HTTPServer.class.getClassLoader();
        String dir = SERVLET_PACKAGE.replace('.', '/');
        TreeSet names = new TreeSet();
        for (Enumeration urls = loader.getResources(dir); urls.hasMoreElements();) {
            URL url = (URL) urls.nextElement();
            if ("file".equals(url.getProtocol())) {
                String[] files = new File(URLDecoder.decode(url.getPath(), "UTF-8")).list();
                for (int i = 0; files != null && i < files.length; i++)
                    addIfServlet(loader, SERVLET_PACKAGE + "." + files[i], names);
            } else if ("jar".equals(url.getProtocol())) {
                JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                for (Enumeration e = jar.entries(); e.hasMoreElements();) {
                    String entry = ((JarEntry) e.nextElement()).getName();
                    if (entry.startsWith(dir + "/") && entry.indexOf('/', dir.length() + 1) < 0)
                        addIfServlet(loader, entry.replace('/', '.'), names);
                }
            }
        }
        return (String[]) names.toArray(new String[names.size()]);
    }

    private static void addIfServlet(ClassLoader loader, String fileName, TreeSet names) {
        if (!fileName.endsWith(".class") || fileName.indexOf('$') >= 0)
            return;
        String name = fileName.substring(0, fileName.length() - ".class".length());
        try {
            Class c = Class.forName(name, false, loader);
            if (HttpServlet.class.isAssignableFrom(c) && !Modifier.isAbstract(c.getModifiers())
                    && Modifier.isPublic(c.getModifiers()))
                names.add(name);
        } catch (Throwable t) {
            // a class that cannot be loaded is not served
        }
    }

    /** refuses requests from addresses the network ACL denies, when the ACL is enabled */
    private class AclFilter implements Filter {

        public void init(FilterConfig config) {
        }

        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
                throws IOException, ServletException {
            if (aclEnabled && !acl.check(InetAddress.getByName(request.getRemoteAddr()))) {
                ((HttpServletResponse) response).sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }
            chain.doFilter(request, response);
        }

        public void destroy() {
        }
    }
}
