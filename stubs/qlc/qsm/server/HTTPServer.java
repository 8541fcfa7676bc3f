// Stand-in for the QSM host's qlc.qsm.server.HTTPServer (the host program is not served by any registry):
// the host's web service, handed on to Jetty 9.4. It serves every servlet class of package
// qlc.postmaster.wpm in one context, each at /servlet/<fully qualified class name> (the servlet 2.2
// invoker convention), with sessions, on this machine only (loopback), and the host's web login at /login.
// Its settings (those of HostServer, and
// whether the ACL is enabled and the web-app folder) live in the host's settings file given to the constructor.
package qlc.qsm.server;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.JarURLConnection;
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
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import qlc.qsm.QSMHost;
import qlc.qsm.QSMRuntime;
import qlc.qsm.manager.QSMUserManager;
import qlc.qsm.util.IniFile;
import qlc.qsm.wpm.SessionInUseException;
import qlc.qsm.wpm.SessionManager;

public class HTTPServer extends HostServer {

    /** the package whose servlets are served */
    public static final String SERVLET_PACKAGE = "qlc.postmaster.wpm";
    /** where each servlet is mapped: SERVLET_PATH + its fully qualified class name */
    public static final String SERVLET_PATH = "/servlet/";
    /** the host's web login (parameters user, password, and page to go on to) */
    public static final String LOGIN_PATH = "/login";

    static final String SECTION = "HTTPServer";

    private boolean aclEnabled;
    private String webAppRoot;
    private Server server;

    /**
     * @param settingsPath the host's settings file
     */
    public HTTPServer(String settingsPath) {
        super(settingsPath, SECTION);
    }

    /** whether the ACL is enabled, and the web-app folder (by default the working folder) */
    protected void load(IniFile ini, String section) {
        aclEnabled = ini.getValueAsBoolean(section, "acl");
        webAppRoot = ini.getValue(section, "webapp");
        if (webAppRoot.length() == 0)
            webAppRoot = new File(System.getProperty("user.dir")).getAbsolutePath();
    }

    protected void save(IniFile ini, String section) {
        ini.setValue(section, "acl", aclEnabled);
        ini.setValue(section, "webapp", webAppRoot);
    }

    public boolean isACLEnabled() {
        return aclEnabled;
    }

    public synchronized boolean isRunning() {
        return server != null && server.isStarted();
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
        context.addServlet(new ServletHolder(new LoginServlet()), LOGIN_PATH);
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

    /** The host's web login: a user of the host's directory with the right password gets a session; no one else. */
    private static class LoginServlet extends HttpServlet {

        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String user = request.getParameter("user");
            QSMUserManager users = (QSMUserManager) QSMRuntime.getManager(QSMHost.USER_MANAGER);
            if (user == null || users == null || !users.authenticate(user, request.getParameter("password"))) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN, "login refused");
                return;
            }
            try {
                SessionManager.getInstance().createSession(request, user);
            } catch (SessionInUseException e) {
                response.sendError(HttpServletResponse.SC_CONFLICT, "user has another session");
                return;
            }
            String page = request.getParameter("page");
            response.sendRedirect(response.encodeRedirectURL(page == null ? "/" : page));
        }

        protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
            doGet(request, response);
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
