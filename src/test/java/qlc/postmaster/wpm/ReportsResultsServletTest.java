package qlc.postmaster.wpm;

import static org.junit.Assert.assertEquals;

import static qlc.postmaster.wpm.ServletProxies.init;
import static qlc.postmaster.wpm.ServletProxies.proxy;
import static qlc.postmaster.wpm.ServletProxies.streamingTo;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import freemarker.template.SimpleHash;
import freemarker.template.SimpleList;
import freemarker.template.SimpleScalar;
import freemarker.template.TemplateModel;
import postmaster.client.PMConf;
import qlc.postmaster.mail.delivery.TypedRegistry;
import qlc.postmaster.mail.report.MailStatistics;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.wpm.SessionManager;

public class ReportsResultsServletTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /** Answers the summary with 2 failed messages of a fail total of 7 (named so the registry hands it out for MailStats). */
    static class MailStats extends qlc.postmaster.mail.report.MailStats {
        public MailStatistics getStatsBetween(Calendar start, Calendar end) {
            MailStatistics ms = new MailStatistics();
            ms.setFailCount(2);
            ms.setFailTotal(7);
            return ms;
        }
    }

    /** The lists the servlet puts into its data model, in order. */
    private static final List<SimpleList> lists = new ArrayList<SimpleList>();

    private static LangResourceWrapper savedWrapper;

    @BeforeClass
    public static void installRegistry() throws Exception {
        TypedRegistry.install().give(new MailStats());
        savedWrapper = PMConf.langWrapper;
        PMConf.langWrapper = new LangResourceWrapper(null) {
            public SimpleHash getAllResources(String section) {
                return new SimpleHash() {
                    public void put(String key, TemplateModel value) {
                        if (value instanceof SimpleList)
                            lists.add((SimpleList) value);
                        super.put(key, value);
                    }
                };
            }
        };
    }

    @AfterClass
    public static void restore() {
        PMConf.langWrapper = savedWrapper;
    }

    @Test
    public void summaryFailTotalColumnShowsFailTotal() throws Exception {
        ReportsResultsServlet servlet = new ReportsResultsServlet();
        init(servlet, tmp.newFile(), "report");
        final HttpSession session = proxy(HttpSession.class, (p, m, a) ->
                m.getName().equals("getId") ? "reports-1" : null);
        // every (hidden) parameter answers "1": a summary request for day 1, month 1, year 1
        HttpServletRequest request = proxy(HttpServletRequest.class, (p, m, a) -> {
            switch (m.getName()) {
                case "getSession": return session;
                case "getParameter": return "1";
                default: return null;
            }
        });
        SessionManager.getInstance().createSession(request, "reporter");
        HttpServletResponse response = streamingTo(OutputStream.nullOutputStream());
        servlet.doPost(request, response);

        // the lists in order: total, fail count, fail total, ...
        Field items = SimpleList.class.getDeclaredField("items");
        items.setAccessible(true);
        SimpleScalar failTotal = (SimpleScalar) ((Vector) items.get(lists.get(2))).elementAt(0);
        assertEquals("7", failTotal.getAsString());
    }
}
