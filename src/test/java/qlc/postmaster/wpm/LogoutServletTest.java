package qlc.postmaster.wpm;

import static org.junit.Assert.assertEquals;

import static qlc.postmaster.wpm.ServletProxies.init;
import static qlc.postmaster.wpm.ServletProxies.proxy;
import static qlc.postmaster.wpm.ServletProxies.write;
import static qlc.postmaster.wpm.ServletProxies.writingTo;

import java.io.StringWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import app.postmaster.lang.LangResourceSource;
import postmaster.client.PMConf;
import qlc.postmaster.mail.delivery.TypedRegistry;
import qlc.postmaster.store.MailRule;
import qlc.postmaster.store.MailStore;
import qlc.qsm.wpm.SessionManager;

public class LogoutServletTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static LangResourceSource savedDict;

    @BeforeClass
    public static void installRegistry() throws Exception {
        TypedRegistry registry = TypedRegistry.install();
        MailRule rule = new MailRule();
        rule.setName("someone");
        ((MailStore) registry.service(MailStore.class)).storeAccount(rule);
        savedDict = PMConf.langDict;
        PMConf.langDict = new LangResourceSource();
    }

    @AfterClass
    public static void restore() {
        PMConf.langDict = savedDict;
    }

    @Test
    public void logoutWithSessionRendersLogoutTemplate() throws Exception {
        // init asks for the page, logout and session-expired templates in that order
        LogoutServlet servlet = new LogoutServlet();
        init(servlet, write(tmp.newFile(), "page"), write(tmp.newFile(), "logout"), write(tmp.newFile(), "expired"));

        final HttpSession session = proxy(HttpSession.class, (p, m, a) ->
                m.getName().equals("getId") ? "logout-1" : m.getName().equals("getAttribute") ? "someone" : null);
        HttpServletRequest request = proxy(HttpServletRequest.class, (p, m, a) ->
                m.getName().equals("getSession") ? session : null);
        SessionManager.getInstance().createSession(request, "someone");
        final StringWriter out = new StringWriter();
        HttpServletResponse response = writingTo(out);
        servlet.doGet(request, response);
        assertEquals("logout", out.toString());
    }
}
