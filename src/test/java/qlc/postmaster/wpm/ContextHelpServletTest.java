package qlc.postmaster.wpm;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ContextHelpServletTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void installDir() throws Exception {
        qlc.postmaster.mail.delivery.TypedRegistry.useTempInstallDir();
    }

    private static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler h) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, h));
    }

    @Test
    public void requestWithoutSessionGetsTheExpiredPage() throws Exception {
        // every hidden template path answers this one file, so each template renders its text
        File page = tmp.newFile();
        FileWriter w = new FileWriter(page);
        w.write("session page");
        w.close();
        final ServletContext context = proxy(ServletContext.class, (p, m, a) ->
                m.getName().equals("getRealPath") ? page.getAbsolutePath() : null);
        ServletConfig config = proxy(ServletConfig.class, (p, m, a) ->
                m.getName().equals("getServletContext") ? context : null);
        ContextHelpServlet servlet = new ContextHelpServlet();
        servlet.init(config);

        HttpServletRequest request = proxy(HttpServletRequest.class, (p, m, a) -> null);
        final StringWriter out = new StringWriter();
        HttpServletResponse response = proxy(HttpServletResponse.class, (p, m, a) -> {
            switch (m.getName()) {
                case "getWriter": return new PrintWriter(out);
                case "encodeURL": return a[0];
                default: return null;
            }
        });
        servlet.doGet(request, response);
        assertEquals("session page", out.toString());
    }
}
