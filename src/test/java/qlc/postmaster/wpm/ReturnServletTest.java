package qlc.postmaster.wpm;

import static org.junit.Assert.assertEquals;

import static qlc.postmaster.wpm.ServletProxies.proxy;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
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

    private File template(String text) throws Exception {
        File f = tmp.newFile();
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
        return f;
    }

    @Test
    public void strictModeRendersThePageForARestoredSession() throws Exception {
        // init asks for the first, second, page and error templates in this order
        final File page = template("page");
        final File other = template("other");
        final int[] calls = { 0 };
        final ServletContext context = proxy(ServletContext.class, (p, m, a) ->
                (++calls[0] == 3 ? page : other).getAbsolutePath());
        ReturnServlet servlet = new ReturnServlet();
        servlet.init(proxy(ServletConfig.class, (p, m, a) -> m.getName().equals("getServletContext") ? context : null));
        SessionStorer.getInstance().put("", "return-user");
        final HttpSession session = proxy(HttpSession.class, (p, m, a) -> m.getName().equals("getId") ? "return-1" : null);
        HttpServletRequest request = proxy(HttpServletRequest.class, (p, m, a) ->
                m.getName().equals("getSession") ? session : null);
        final StringWriter out = new StringWriter();
        HttpServletResponse response = proxy(HttpServletResponse.class, (p, m, a) -> {
            switch (m.getName()) {
                case "getWriter": return new PrintWriter(out);
                case "encodeURL": return a[0];
                default: return null;
            }
        });
        Validator.strictMode = true;
        servlet.doGet(request, response);
        assertEquals("page", out.toString());
    }
}
