package qlc.postmaster.wpm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import postmaster.client.PMConf;
import qlc.postmaster.mail.delivery.TypedRegistry;
import qlc.qsm.lang.LangConf;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.wpm.SessionManager;

/**
 * These servlets keep a request's page data in fields of their one instance, so a second request
 * must not enter doGet/doPost while the first is still in it. The first request is held at its first
 * step: reading its page texts or using its request or response outside the session manager, which
 * serializes its own calls.
 */
public class RequestSerializationTest {

    private static final Class<?>[] SERVLETS = {
        ACLServlet.class, AddAddressEntryServlet.class, AddressExportServlet.class, AntiSpamServlet.class,
        ArchivingServlet.class, AttachmentServlet.class, AutoResponseServlet.class, ComposeServlet.class,
        ConfirmServlet.class, ConsoleServlet.class, ConvertUserServlet.class, DialerServlet.class,
        FailureServlet.class, FoldersServlet.class, IncomingServlet.class, InternetDomainsServlet.class,
        InternetOutgoingServlet.class, LeftFrameServlet.class, MessageSummaryServlet.class, OpenFolderServlet.class,
        ReportsStatsServlet.class, RulesetConfigurationServlet.class, SMSComposeServlet.class, SchedulerServlet.class,
        ServicesGatewaysServlet.class, ServicesLoggingServlet.class, ServicesPMDSNServlet.class,
        ServicesSMSServlet.class, ServicesServersServlet.class, ServicesSignatureServlet.class,
        ShowRulesetsServlet.class, ShutdownServlet.class, SmtpAdvancedServlet.class };

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static volatile CountDownLatch firstIn, releaseFirst, secondIn;

    /** page texts from an empty language folder; reading them marks which request got in */
    @BeforeClass
    public static void heldLanguage() throws Exception {
        TypedRegistry.install();
        final String dir = tmp.newFolder("lang").getPath() + File.separator;
        PMConf.langWrapper = new LangResourceWrapper(new LangConf() {
            public String getPropPath() {
                enter();
                return dir;
            }
            public void createDisplayFile() { }
            public void createMessageFile() { }
            public void createLogFile() { }
        });
    }

    /** the first request's first step waits here until it is released; the second request's steps are marked */
    private static void enter() {
        if (Thread.currentThread().getName().equals("first") && firstIn.getCount() > 0) {
            firstIn.countDown();
            try {
                releaseFirst.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } else if (Thread.currentThread().getName().equals("second")) {
            secondIn.countDown();
        }
    }

    @AfterClass
    public static void noLanguage() {
        PMConf.langWrapper = null;
    }

    private static Thread call(String name, HttpServlet servlet, Method m) {
        java.lang.reflect.InvocationHandler fails = (proxy, method, args) -> {
            if (!Thread.holdsLock(SessionManager.getInstance())) {
                enter();
            }
            throw new IllegalStateException("request ended by the test");
        };
        HttpServletRequest req = ServletProxies.proxy(HttpServletRequest.class, fails);
        HttpServletResponse res = ServletProxies.proxy(HttpServletResponse.class, fails);
        Thread t = new Thread(() -> {
            try {
                m.invoke(servlet, req, res);
            } catch (Exception expected) {
                // the test's request fails on purpose
            }
        }, name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    @Test
    public void secondRequestWaitsUntilTheFirstHasLeftTheServlet() throws Exception {
        for (Class<?> type : SERVLETS) {
            HttpServlet servlet = (HttpServlet) type.getDeclaredConstructor().newInstance();
            for (String name : new String[] { "doGet", "doPost" }) {
                Method m;
                try {
                    m = type.getDeclaredMethod(name, HttpServletRequest.class, HttpServletResponse.class);
                } catch (NoSuchMethodException notHandled) {
                    continue;
                }
                String what = type.getSimpleName() + "." + name;
                firstIn = new CountDownLatch(1);
                releaseFirst = new CountDownLatch(1);
                secondIn = new CountDownLatch(1);
                Thread first = call("first", servlet, m);
                assertTrue(what + " first request", firstIn.await(5, TimeUnit.SECONDS));
                Thread second = call("second", servlet, m);
                assertFalse(what + " let a second request in", secondIn.await(300, TimeUnit.MILLISECONDS));
                releaseFirst.countDown();
                assertTrue(what + " second request", secondIn.await(5, TimeUnit.SECONDS));
                first.join(5000);
                second.join(5000);
            }
        }
    }
}
