package qlc.postmaster.wpm;

import static org.junit.Assert.assertEquals;

import static qlc.postmaster.wpm.ServletProxies.init;
import static qlc.postmaster.wpm.ServletProxies.proxy;
import static qlc.postmaster.wpm.ServletProxies.write;
import static qlc.postmaster.wpm.ServletProxies.writingTo;

import java.io.File;
import java.io.StringWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReturnServletTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void installDir() throws Exception {
        qlc.postmaster.mail.delivery.TypedRegistry.install();
    }

    @After
    public void lenient() {
        Validator.strictMode = false;
    }

    @Test
    public void strictModeRendersThePageForARestoredSession() throws Exception {
        // init asks for the first, second, page and error templates in this order
        File other = write(tmp.newFile(), "other");
        ReturnServlet servlet = new ReturnServlet();
        init(servlet, other, other, write(tmp.newFile(), "page"), other);
        SessionStorer.getInstance().put("", "return-user");
        final HttpSession session = proxy(HttpSession.class, (p, m, a) -> m.getName().equals("getId") ? "return-1" : null);
        HttpServletRequest request = proxy(HttpServletRequest.class, (p, m, a) ->
                m.getName().equals("getSession") ? session : null);
        final StringWriter out = new StringWriter();
        HttpServletResponse response = writingTo(out);
        Validator.strictMode = true;
        servlet.doGet(request, response);
        assertEquals("page", out.toString());
    }
}
