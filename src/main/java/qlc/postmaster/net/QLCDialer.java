package qlc.postmaster.net;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

import postmaster.client.PMConf;

/**
 * The dial-up connection of the mail transfer: runs the dial command of the
 * settings with the name of the connection entry. A command that keeps running
 * holds the line until it is disconnected; one that ends does the dialling and
 * its exit value tells whether it worked. Its output goes to the dialer's log.
 */
public class QLCDialer implements Dialer {

    /** The file of the dialer's log. */
    public static String logTargetName = PMConf.getLogDir() + "dialer.log";

    /** How long a dial command may take before it is taken to hold the line. */
    private static final long DIAL_WAIT_SECONDS = 10;

    private String command;
    private Process process;
    private boolean invoked = false;

    public QLCDialer(String command) {
        this.command = command;
    }

    public synchronized void setCommand(String command) {
        this.command = command;
    }

    public synchronized boolean isAlive(String entry) {
        return this.process != null && this.process.isAlive();
    }

    public synchronized void connect(String entry) throws DialerException {
        if (!isISPPresent()) {
            throw new DialerException("no dial command");
        }
        if (isAlive(entry)) {
            return;
        }
        ArrayList args = new ArrayList();
        StringTokenizer st = new StringTokenizer(this.command);
        while (st.hasMoreTokens()) {
            args.add(st.nextToken());
        }
        if (entry != null && entry.trim().length() > 0) {
            args.add(entry.trim());
        }
        log("dial " + args);
        try {
            ProcessBuilder pb = new ProcessBuilder(args);
            pb.redirectErrorStream(true);
            this.process = pb.start();
            final Process dial = this.process;
            Thread output = new Thread(new Runnable() {
                public void run() {
                    copyOutput(dial);
                }
            });
            output.setDaemon(true);
            output.start();
            if (this.process.waitFor(DIAL_WAIT_SECONDS, TimeUnit.SECONDS)) {
                int exit = this.process.exitValue();
                this.process = null;
                if (exit != 0) {
                    log("dial failed: " + exit);
                    throw new DialerException("dial command ended with " + exit);
                }
            }
            this.invoked = true;
        } catch (IOException e) {
            this.process = null;
            log("dial failed: " + e);
            throw new DialerException(e.toString());
        } catch (InterruptedException e) {
            urgentClose(entry);
            throw new DialerException(e.toString());
        }
    }

    public synchronized void disconnect(String entry) throws DialerException {
        close(entry);
    }

    public synchronized void close(String entry) throws DialerException {
        if (this.process != null) {
            this.process.destroy();
            try {
                this.process.waitFor(DIAL_WAIT_SECONDS, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new DialerException(e.toString());
            }
            log("hung up");
        }
        this.process = null;
        this.invoked = false;
    }

    public synchronized void urgentClose(String entry) {
        if (this.process != null) {
            this.process.destroyForcibly();
            log("hung up at once");
        }
        this.process = null;
        this.invoked = false;
    }

    public synchronized boolean isISPPresent() {
        return this.command != null && this.command.trim().length() > 0;
    }

    public synchronized boolean isDialerInvoked() {
        return this.invoked;
    }

    private static void copyOutput(Process dial) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(dial.getInputStream()));
            String line;
            while ((line = in.readLine()) != null) {
                log(line);
            }
        } catch (IOException e) {
            if (PMConf.debugEnabled) {
                e.printStackTrace();
            }
        }
    }

    private static synchronized void log(String line) {
        try {
            PrintWriter out = new PrintWriter(new FileWriter(logTargetName, true));
            out.println(new Date() + " " + line);
            out.close();
        } catch (IOException e) {
            if (PMConf.debugEnabled) {
                e.printStackTrace();
            }
        }
    }
}
