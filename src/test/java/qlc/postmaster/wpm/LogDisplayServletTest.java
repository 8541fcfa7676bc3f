package qlc.postmaster.wpm;

import static org.junit.Assert.assertEquals;

import static qlc.postmaster.wpm.ServletProxies.init;
import static qlc.postmaster.wpm.ServletProxies.proxy;
import static qlc.postmaster.wpm.ServletProxies.streamingTo;
import static qlc.postmaster.wpm.ServletProxies.write;

import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import app.postmaster.lang.LangResourceSource;
import postmaster.client.PMConf;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.wpm.SessionManager;

public class LogDisplayServletTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void registry() throws Exception {
        qlc.postmaster.mail.delivery.TypedRegistry.install();
        PMConf.langWrapper = new LangResourceWrapper(new LangResourceSource());
    }

    @After
    public void lenient() {
        Validator.strictMode = false;
    }

    /** Posts in strict mode for the given log (null: the default, an empty log) and answers the page. */
    private String post(final String log) throws Exception {
        LogDisplayServlet servlet = new LogDisplayServlet();
        init(servlet, tmp.newFile(), "page");
        final HttpSession session = proxy(HttpSession.class, (p, m, a) -> m.getName().equals("getId") ? "log-display-1" : null);
        HttpServletRequest request = proxy(HttpServletRequest.class, (p, m, a) ->
                m.getName().equals("getSession") ? session : m.getName().equals("getAttribute") ? log : null);
        SessionManager.getInstance().createSession(request, "log-display-user");
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        HttpServletResponse response = streamingTo(bytes);
        Validator.strictMode = true;
        servlet.doPost(request, response);
        return bytes.toString();
    }

    @Test
    public void strictModeShowsEmptyAndFilledLogs() throws Exception {
        File log = write(new File(PMConf.getSpoolDir(), "strict-display.log"), "first\nsecond\n");
        try {
            assertEquals("page", post(null));
            assertEquals("page", post(log.getAbsolutePath()));
        } finally {
            log.delete();
        }
    }
}
