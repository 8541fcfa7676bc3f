package qlc.postmaster.store;

import java.text.SimpleDateFormat;
import java.util.Date;

import postmaster.client.PMConf;
import qlc.postmaster.mail.auth.ConnectionInfo;

public class Mailing extends Account implements MailSettings {

    private boolean autoConnect = true;

    private boolean autoDelete = true;

    private boolean sslEnabled = true;

    private boolean connected;

    private int retryCount;

    private int interval;

    private boolean scheduled;

    private int windowStart;

    private int windowEnd;

    private boolean readOnly;

    private boolean keepCopy;

    private boolean compressed;

    private boolean verifyCert;

    private ConnectionInfo transport;

    public Mailing() {
        super();
    }

    public Mailing(String password) {
        super(password);
    }

    public int getKind() {
        return 3;
    }

    public void setBatchSize(int batchSize) {
        retryCount = batchSize;
        if (retryCount == 0) setTracing(false);
    }

    public int getBatchSize() {
        return retryCount;
    }

    public void setTimeout(int timeout) {
        interval = timeout;
    }

    public int getTimeout() {
        return interval;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public int getRetryLimit() {
        return windowStart;
    }

    public void setRetryLimit(int limit) {
        windowStart = limit;
    }

    public int getPriority() {
        return windowEnd;
    }

    public void setPriority(int prio) {
        windowEnd = prio;
    }

    public boolean isQuiet() {
        return autoDelete;
    }

    public void setQuiet(boolean quiet) {
        autoDelete = quiet;
    }

    public boolean isDebug() {
        return autoConnect;
    }

    public void setDebug(boolean tracing) {
        autoConnect = tracing;
    }

    public boolean isSslEnabled() {
        return sslEnabled;
    }

    public void setSslEnabled(boolean sslEnabled) {
        this.sslEnabled = sslEnabled;
    }

    public ConnectionInfo getTransport() {
        return transport;
    }

    public void setTransport(ConnectionInfo info) {
        transport = info;
    }

    public boolean isWithinSchedule() {
        boolean schedvalid = true;
        if (!scheduled) {
            if (PMConf.debug) System.out.println(decryptString2(""));
            return schedvalid;
        }
        String nowAsString = new SimpleDateFormat(decryptString2("")).format(new Date());
        long now = Long.parseLong(nowAsString);
        if (PMConf.debug) System.out.println(decryptString2("") + now);
        if (now >= 2400) {
            System.out.print(decryptString2("") + now);
            now = now - 2400;
            System.out.print(decryptString2("") + now);
        }
        schedvalid = now >= windowStart && now <= windowEnd;
        return schedvalid;
    }

    public String toString() {
        StringBuffer dump = new StringBuffer(super.toString());
        dump.append(decryptString2("") + transport.getDomain());
        dump.append(decryptString2("") + autoConnect);
        dump.append(decryptString2("") + autoDelete);
        dump.append(decryptString2("") + sslEnabled);
        dump.append(decryptString2("") + connected);
        dump.append(decryptString2("") + retryCount);
        dump.append(decryptString2("") + getTimeout2());
        dump.append(decryptString2("") + interval);
        dump.append(decryptString2("") + scheduled);
        dump.append(decryptString2("") + windowStart);
        dump.append(decryptString2("") + windowEnd);
        dump.append(decryptString2(""));
        return dump.toString();
    }

    public boolean isScheduled() {
        return scheduled;
    }

    public void setScheduled(boolean scheduled) {
        this.scheduled = scheduled;
    }

    public boolean isTracing() {
        return connected;
    }

    public void setTracing(boolean flag) {
        connected = flag;
    }

    public void setKeepCopy(boolean keepCopy) {
        this.keepCopy = keepCopy;
    }

    public boolean isKeepCopy() {
        return keepCopy;
    }

    public void setCompressed(boolean compressed) {
        this.compressed = compressed;
    }

    public boolean isCompressed() {
        return compressed;
    }

    public void setVerifyCert(boolean verifyCert) {
        this.verifyCert = verifyCert;
    }

    public boolean isVerifyCert() {
        return verifyCert;
    }

    // XOR-decodes an obfuscated string constant with a five-value cycling key
    private static String decryptString2(String n) {
        char[] n_array = n.toCharArray();
        int limit = n_array.length;
        int i = 0;
        do {
            n_array[i] = (char) (n_array[i] ^ (i % 5 == 0 ? 64 : (i % 5 == 1 ? 101 : (i % 5 == 2 ? 76 : (i % 5 == 3 ? 35 : 29)))));
            i++;
        } while (i < limit);
        return new String(n_array);
    }
}
