/*
 * Extends Account with transfer, limit and daily time-window settings and reports kind 3. Many
 * accessors touch fields whose names differ from their own: getRetryLimit and getStartTime read
 * windowStart, getPriority and getEndTime read windowEnd, isQuiet reads autoDelete, isDebug reads
 * autoConnect, and isTracing reads connected. To find the state a method really uses, follow the
 * field. It inherits the shared static guard flag and the lazy statistics cache from Account.
 */
package qlc.postmaster.store;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import postmaster.client.PMConf;
import qlc.postmaster.mail.auth.ConnectionInfo;

public class Mailing extends Account implements AccessSettings {

    private boolean autoConnect = true;

    private boolean autoDelete = true;

    private boolean sslEnabled = true;

    /**
     * Read as isTracing, hasSizeLimit and hasMaxCount; setBatchSize(0) clears it.
     */
    private boolean connected;

    /**
     * Used as batch size, size limit and record limit through the delegating methods below.
     */
    private int retryCount;

    /**
     * Backs getTimeout and getScheduleType; it is separate from Account's timeout, which
     * getTimeout2 reads.
     */
    private int interval;

    private boolean scheduled;

    /**
     * Inclusive lower bound of the time window tested by isWithinSchedule.
     */
    private int windowStart;

    /**
     * Inclusive upper bound of the time window tested by isWithinSchedule.
     */
    private int windowEnd;

    private boolean readOnly;

    private boolean keepCopy;

    private boolean compressed;

    private boolean verifyCert;

    private ConnectionInfo transport;

    private boolean listed;

    private boolean shared;

    private boolean dayLimitEnabled;

    private int dayLimit;

    private boolean moderated;

    private boolean filtered;

    private boolean strictFiltered;

    public Mailing() {
        super();
    }

    public Mailing(String password) {
        super(password);
    }

    public int getKind() {
        return 3;
    }

    /**
     * Zero also clears connected, so hasSizeLimit turns false. A nonzero value does not set it
     * again.
     */
    public void setBatchSize(int batchSize) {
        retryCount = batchSize;
        if (retryCount == 0) setTracing(false);
    }

    public int getBatchSize() {
        return retryCount;
    }

    /**
     * Writes interval only; unlike Account.setTimeout2, zero here leaves the account enabled.
     */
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

    /**
     * Unscheduled mailings always pass. Otherwise the current time is formatted, parsed as a
     * number and compared inclusively with the window. For example, 2530 is reduced to 130, which
     * lies inside 100..200. A window whose start is above its end, such as 2200..200, never
     * matches. Text that is not a plain integer makes Long.parseLong throw NumberFormatException.
     */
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
            // These two prints run even when PMConf.debug is off.
            System.out.print(decryptString2("") + now);
            now = now - 2400;
            System.out.print(decryptString2("") + now);
        }
        schedvalid = now >= windowStart && now <= windowEnd;
        return schedvalid;
    }

    /**
     * Begins with Account's text, so it also flips the shared guard when PMConf.toggleGuard is
     * set. A null transport is printed as null instead of calling getDomain.
     */
    public String toString() {
        StringBuffer dump = new StringBuffer(super.toString());
        dump.append(decryptString2("") + (transport != null ? transport.getDomain() : null));
        dump.append(decryptString2("") + autoConnect);
        dump.append(decryptString2("") + autoDelete);
        dump.append(decryptString2("") + sslEnabled);
        dump.append(decryptString2("") + connected);
        dump.append(decryptString2("") + retryCount);
        // This is Account's timeout field; the next line prints this class's interval.
        dump.append(decryptString2("") + getTimeout2());
        dump.append(decryptString2("") + interval);
        dump.append(decryptString2("") + scheduled);
        dump.append(decryptString2("") + windowStart);
        dump.append(decryptString2("") + windowEnd);
        dump.append(decryptString2(""));
        return dump.toString();
    }

    public boolean isPeriodic() {
        return isScheduled();
    }

    /**
     * Evaluates the clock check on each call; the result is not cached.
     */
    public boolean isReceiving() {
        return isWithinSchedule();
    }

    public boolean canSendLocal() {
        return isQuiet();
    }

    public boolean canSendExternal() {
        return isDebug();
    }

    public boolean hasSizeLimit() {
        return isTracing();
    }

    public int getSizeLimit() {
        return getBatchSize();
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

    public boolean isRepeating() {
        return listed;
    }

    public void setListed(boolean listed) {
        this.listed = listed;
    }

    public boolean isHtml() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public boolean hasPriority() {
        return dayLimitEnabled;
    }

    public void setDayLimitEnabled(boolean dayLimitEnabled) {
        this.dayLimitEnabled = dayLimitEnabled;
    }

    public int getDayLimit() {
        return dayLimit;
    }

    public void setDayLimit(int dayLimit) {
        this.dayLimit = dayLimit;
    }

    public boolean isTracked() {
        return moderated;
    }

    public void setModerated(boolean moderated) {
        this.moderated = moderated;
    }

    public boolean isTest() {
        return filtered;
    }

    public void setFiltered(boolean filtered) {
        this.filtered = filtered;
    }

    public boolean isConfirmed() {
        return strictFiltered;
    }

    public void setStrictFiltered(boolean strictFiltered) {
        this.strictFiltered = strictFiltered;
    }

    public ConnectionInfo getConnection() {
        return getTransport();
    }

    public String getSubject() {
        return getAddress();
    }

    public ArrayList getPropertyNames() {
        return getWhitelist();
    }

    public void setReservedWords(ArrayList words) {
        setWhitelist(words);
    }

    public ArrayList getPropertyValues() {
        return getBlacklist();
    }

    public void setPermWords(ArrayList words) {
        setBlacklist(words);
    }

    public int getScheduleType() {
        return getTimeout();
    }

    public void setFormat(int format) {
        setTimeout(format);
    }

    /**
     * Writes the same enabled flag that Account.setTimeout2(0) clears.
     */
    public void setActive(boolean active) {
        setEnabled2(active);
    }

    public boolean hasMaxCount() {
        return hasSizeLimit();
    }

    public int getMaxCount() {
        return getSizeLimit();
    }

    public void setRecordLimitEnabled(boolean flag) {
        setTracing(flag);
    }

    public void setRecordLimit(int limit) {
        setBatchSize(limit);
    }

    /**
     * Same flag that makes isValidAt compare dates.
     */
    public boolean hasDateRange() {
        return isDirty();
    }

    public void setDateRangeEnabled(boolean flag) {
        setDirty(flag);
    }

    public boolean hasTimeWindow() {
        return isScheduled();
    }

    public void setTimeRangeEnabled(boolean flag) {
        setScheduled(flag);
    }

    /**
     * Start and end times map onto windowStart and windowEnd, the same fields as the retry limit
     * and priority.
     */
    public int getStartTime() {
        return getRetryLimit();
    }

    public void setStartTime(int time) {
        setRetryLimit(time);
    }

    public int getEndTime() {
        return getPriority();
    }

    public void setEndTime(int time) {
        setPriority(time);
    }

    // XOR-decodes an obfuscated string constant with a five-value cycling key
    private static String decryptString2(String n) {
        if (n.length() == 0) return n;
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
