package qlc.postmaster.wpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import qlc.qsm.server.HTTPServer;

/**
 * The host's web service serves the wpm servlets at /servlet/<class name> on a loopback port;
 * a request reaches the servlet's own init, which ends, with the template paths hidden,
 * in its UnavailableException.
 */
public class ServletHostingTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HTTPServer server;

    @Before
    public void startServer() throws Exception {
        File webApp = tmp.newFolder("webapp");
        File settings = new File(tmp.getRoot(), "host.ini");
        FileWriter w = new FileWriter(settings);
        w.write("[HTTPServer]\nwebapp=" + webApp.getAbsolutePath() + "\n");
        w.close();
        server = new HTTPServer(settings.getAbsolutePath());
        server.start();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    private HttpURLConnection get(String path) throws Exception {
        return (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + path).openConnection();
    }

    private static String body(HttpURLConnection c) throws Exception {
        InputStream in = c.getErrorStream() != null ? c.getErrorStream() : c.getInputStream();
        return new String(in.readAllBytes(), "ISO-8859-1");
    }

    @Test
    public void requestReachesServletInitWhichEndsUnavailable() throws Exception {
        String name = MonitorServlet.class.getName();
        HttpURLConnection c = get("/servlet/" + name);
        // init reads the web-app folder itself as its template (the path is hidden): UnavailableException,
        // permanent, which Jetty answers 404 from that servlet's holder
        assertEquals(404, c.getResponseCode());
        assertTrue(body(c).contains("<th>SERVLET:</th><td>" + name + "</td>"));
    }
}
