package qlc.postmaster.plus.avac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import qlc.postmaster.mail.delivery.TypedRegistry;

/**
 * Without a licence of the add-on the virus definitions are not downloaded,
 * neither by hand nor on schedule.
 */
public class VdefDownLoaderTest {

    private static HttpServer server;
    private static final AtomicInteger requests = new AtomicInteger();

    @BeforeClass
    public static void definitionServer() throws Exception {
        TypedRegistry.useTempInstallDir();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] body = "defs".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        AvAcConf.primaryURL = "http://127.0.0.1:" + server.getAddress().getPort() + "/vdef";
        AvAcConf.alternateURL = AvAcConf.primaryURL;
        AvAcConf.lst_file = "list.lst";
        AvAcConf.avac_enabled = true;
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Test
    public void noDownloadRunsWithoutALicence() throws Exception {
        VdefDownLoader loader = VdefDownLoader.getInstance();
        assertFalse(loader.checkLicense());

        AvAcConf.vir_update_last_atmpt = "";
        loader.doManualDownload();
        assertFalse(loader.isDownloadActive());

        AvAcConf.def_update_hr = 0;
        AvAcConf.def_update_min = 0;
        loader.doAutoDownload();
        assertEquals("", VdefDownLoader.nextSchedule);

        Thread.sleep(300);
        assertEquals(0, requests.get());
        assertEquals("", AvAcConf.vir_update_last_atmpt);
    }
}
