package qlc.postmaster.wpm;

import static org.junit.Assert.assertEquals;

import static qlc.postmaster.wpm.ServletProxies.init;
import static qlc.postmaster.wpm.ServletProxies.proxy;

import java.io.PrintWriter;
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
import qlc.qsm.wpm.SessionManager;

public class AvAcLogoutServletTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static Object savedDict;

    @BeforeClass
    public static void installDir() throws Exception {
        qlc.postmaster.mail.delivery.TypedRegistry.useTempInstallDir();
        savedDict = PMConf.langDict;
        PMConf.langDict = new LangResourceSource();
    }

    @AfterClass
    public static void restore() {
        PMConf.langDict = (LangResourceSource) savedDict;
    }

    @Test
    public void logoutWithoutQueryStringRedirectsToContextRoot() throws Exception {
        AvAcLogoutServlet servlet = new AvAcLogoutServlet();
        init(servlet, tmp.newFile(), "page");
        final HttpSession session = proxy(HttpSession.class, (p, m, a) ->
                m.getName().equals("getId") ? "avac-logout-1" : m.getName().equals("getAttribute") ? "someone" : null);
        HttpServletRequest request = proxy(HttpServletRequest.class, (p, m, a) -> {
            switch (m.getName()) {
                case "getSession": return session;
                case "getContextPath": return "/ctx";
                case "getServerName": return "localhost";
                default: return null;
            }
        });
        SessionManager.getInstance().createSession(request, "someone");
        final String[] redirect = { "none" };
        final StringWriter out = new StringWriter();
        HttpServletResponse response = proxy(HttpServletResponse.class, (p, m, a) -> {
            switch (m.getName()) {
                case "getWriter": return new PrintWriter(out);
                case "sendRedirect": redirect[0] = (String) a[0]; return null;
                case "encodeURL": return a[0];
                default: return null;
            }
        });
        servlet.doGet(request, response);
        assertEquals("/ctx/", redirect[0]);
    }
}
