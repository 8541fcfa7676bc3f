package qlc.postmaster.wpm;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletResponse;

/** The container's objects for servlet tests, made as proxies (no mock library is used). */
final class ServletProxies {

    private ServletProxies() {
    }

    static <T> T proxy(Class<T> type, InvocationHandler h) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, h));
    }

    /** Writes {@code text} into the file and answers it. */
    static File write(File file, String text) throws IOException {
        FileWriter w = new FileWriter(file);
        w.write(text);
        w.close();
        return file;
    }

    /** Runs the servlet's init with every (hidden) template path answering {@code page}, which holds {@code text}. */
    static void init(HttpServlet servlet, File page, String text) throws Exception {
        init(servlet, write(page, text));
    }

    /** Runs the servlet's init with its n-th (hidden) template path answering the n-th page, or the last page. */
    static void init(HttpServlet servlet, File... pages) throws Exception {
        final int[] calls = { 0 };
        final ServletContext context = proxy(ServletContext.class, (p, m, a) -> m.getName().equals("getRealPath")
                ? pages[Math.min(calls[0]++, pages.length - 1)].getAbsolutePath() : null);
        servlet.init(proxy(ServletConfig.class, (p, m, a) ->
                m.getName().equals("getServletContext") ? context : null));
    }

    /** A response whose writer writes into {@code out} and whose URLs stay as they are. */
    static HttpServletResponse writingTo(StringWriter out) {
        return proxy(HttpServletResponse.class, (p, m, a) -> {
            switch (m.getName()) {
                case "getWriter": return new PrintWriter(out);
                case "encodeURL": return a[0];
                default: return null;
            }
        });
    }

    /** A response whose output stream writes into {@code out} and whose URLs stay as they are. */
    static HttpServletResponse streamingTo(OutputStream out) {
        final ServletOutputStream stream = new ServletOutputStream() {
            public void write(int b) throws IOException {
                out.write(b);
            }
            public boolean isReady() {
                return true;
            }
            public void setWriteListener(WriteListener l) {
            }
        };
        return proxy(HttpServletResponse.class, (p, m, a) -> {
            switch (m.getName()) {
                case "getOutputStream": return stream;
                case "encodeURL": return a[0];
                default: return null;
            }
        });
    }
}
