package qlc.postmaster.wpm;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;

/** The container's objects for servlet tests, made as proxies (no mock library is used). */
final class ServletProxies {

    private ServletProxies() {
    }

    static <T> T proxy(Class<T> type, InvocationHandler h) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, h));
    }

    /** Runs the servlet's init with every (hidden) template path answering {@code page}, which holds {@code text}. */
    static void init(HttpServlet servlet, File page, String text) throws Exception {
        FileWriter w = new FileWriter(page);
        w.write(text);
        w.close();
        final ServletContext context = proxy(ServletContext.class, (p, m, a) ->
                m.getName().equals("getRealPath") ? page.getAbsolutePath() : null);
        servlet.init(proxy(ServletConfig.class, (p, m, a) ->
                m.getName().equals("getServletContext") ? context : null));
    }
}
