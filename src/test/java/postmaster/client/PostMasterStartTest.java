package postmaster.client;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import qlc.qsm.QSMHost;

/**
 * The start and stop of the whole service as the host runs it, in a JVM of its own (PostMaster's
 * settings are static, and its start clears its folders): QSMHost registers its managers, creates
 * PostMaster in the working directory, calls load(), init(), startService(), starts its HTTP and LDAP services on loopback
 * ports; a SIGTERM (as Ctrl-C) runs its shutdown hook, which calls stopService().
 */
public class PostMasterStartTest {

    private static final Pattern LISTENING = Pattern.compile("QSM host: (HTTP|LDAP) server listening on 127\\.0\\.0\\.1:(\\d+)");

    @Test(timeout = 60000)
    public void hostStartsPostMasterAndStopsItOnTerm() throws Exception {
        File install = Files.createTempDirectory("pm-host").toFile();
        ProcessBuilder pb = new ProcessBuilder(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Djava.awt.headless=true",
            "-cp", System.getProperty("java.class.path"),
            QSMHost.class.getName());
        pb.directory(install);
        pb.redirectErrorStream(true);
        Process p = pb.start();
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
        StringBuffer log = new StringBuffer();
        int httpPort = -1;
        int ldapPort = -1;
        try {
            String line;
            while ((httpPort < 0 || ldapPort < 0) && (line = out.readLine()) != null) {
                log.append(line).append('\n');
                Matcher m = LISTENING.matcher(line);
                if (m.find()) {
                    if (m.group(1).equals("HTTP")) httpPort = Integer.parseInt(m.group(2));
                    else ldapPort = Integer.parseInt(m.group(2));
                }
            }
            assertTrue(log.toString(), log.indexOf("QSM host: startService() answered true") >= 0);
            assertTrue(log.toString(), httpPort > 0 && ldapPort > 0);
            new Socket(InetAddress.getByName("127.0.0.1"), httpPort).close();
            new Socket(InetAddress.getByName("127.0.0.1"), ldapPort).close();
        } finally {
            p.toHandle().destroy();
        }
        String line;
        while ((line = out.readLine()) != null) {
            log.append(line).append('\n');
        }
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        // the launch got past its (hidden, absent) language texts and started its PostMasterBootstrap, whose
        // initialize() prints the failed load of its log settings (hidden file name, so the path is a folder)
        assertTrue(log.toString(), log.indexOf("at postmaster.client.PostMasterBootstrap.start(") >= 0);
        // the hook ran stopService(): initialize() ended before the transfer manager was registered, so
        // stopService() fails on it
        assertTrue(log.toString(), log.indexOf("QSM host: stopService() failed: java.lang.NullPointerException") >= 0);
        assertTrue(log.toString(), log.indexOf("QSM host: stopped") >= 0);
        try {
            new Socket(InetAddress.getByName("127.0.0.1"), httpPort).close();
            fail("the HTTP server still listens");
        } catch (IOException e) {
            // stopped
        }
    }
}
