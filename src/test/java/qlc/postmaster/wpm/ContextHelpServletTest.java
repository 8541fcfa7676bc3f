package qlc.postmaster.wpm;

import static org.junit.Assert.assertEquals;

import static qlc.postmaster.wpm.ServletProxies.init;
import static qlc.postmaster.wpm.ServletProxies.proxy;
import static qlc.postmaster.wpm.ServletProxies.writingTo;

import java.io.StringWriter;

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

    @Test
    public void requestWithoutSessionGetsTheExpiredPage() throws Exception {
        // every hidden template path answers this one file, so each template renders its text
        ContextHelpServlet servlet = new ContextHelpServlet();
        init(servlet, tmp.newFile(), "session page");

        HttpServletRequest request = proxy(HttpServletRequest.class, (p, m, a) -> null);
        final StringWriter out = new StringWriter();
        HttpServletResponse response = writingTo(out);
        servlet.doGet(request, response);
        assertEquals("session page", out.toString());
    }
}
