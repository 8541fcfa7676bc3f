/*
 * Turns mail delivery statistics, transfer timing and queue counts from registered services into
 * cached display strings. It also maps a transfer's state to and from a separate numbering.
 * Callers get the single instance through getInstance(), call refreshStatus() or refreshCounts(),
 * then read the getters, which return null before any refresh. Service references come from field
 * initializers that run before the constructor body loads resources. transferState's initializer
 * depends on transferService, which is declared, and therefore initialized, ahead of it.
 */
package postmaster.ui;

import java.util.Calendar;
import java.util.Hashtable;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.framework.MailTransfer;
import qlc.postmaster.framework.schedule.TransferManager;
import qlc.postmaster.mail.process.MailQueueProcessor;
import qlc.postmaster.mail.report.MailStatistics;
import qlc.postmaster.mail.report.MailStats;
import qlc.qsm.lang.LangResourceWrapper;

public class MailStatusInfo {

    private MailStatusInfo() {

        try {
            // A failure here leaves resources null. The stack trace is printed only under
            // PMConf.debugEnabled.
            resources = (new LangResourceWrapper(PMConf.langDict).getAllResourcesHash(decodeString("")));
        }

        catch(Exception ex) {
            if (PMConf.debugEnabled) {
                ex.printStackTrace();
            }
        }

    } // constructor

    public static MailStatusInfo getInstance() {

        // The first call constructs the instance, which also resolves the registered services;
        // later calls return that same object.
        if (instance == null) {
            instance = new MailStatusInfo();
        }

        return instance;

    } // getInstance()

    public Hashtable getResources() {

        return resources;

    }

    public void refreshStatus() {

        // Each call takes a fresh statistics snapshot. Its start time, queued bytes, and queue,
        // abort and retry counts are stored as strings.
        MailStatistics stats = mailDescriptor.getCurrentStats();

        lastDate = this.formatDate(stats.getStartTime());
        sizeText = Integer.toString(stats.getQueueBytes());
        countA = Integer.toString(stats.getQueueCount());
        countB = Integer.toString(stats.getAbortCount());
        countC = Integer.toString(stats.getRetryCount());

        // Unlike transferState, this transfer is fetched anew on every refresh, so the elapsed
        // time comes from the current lookup.
        MailTransfer state = (MailTransfer) transferService.getTransfer(decodeString(""));

        long running = state.getElapsed();
        if (PMConf.debugEnabled) {
            System.out.println(decodeString("") + running);
        }

        // Elapsed milliseconds become whole seconds; hours wrap at 100, and minutes and seconds at
        // 60. For example, 3725000 ms gives 3725 s, which is 1 h 2 min 5 s, and 101 hours would
        // show as 1.
        long time = running / 1000l;
        long hrs = time / 3600l % 100l;
        long min = time / 60l % 60l;
        long sec = time % 60l;

        // Joins hours, minutes and seconds, in that order, into elapsedText.
        elapsedText = ((hrs < 10l) ? ("" + hrs) : new Long(hrs).toString()) + "" + ((min < 10l) ? ("" + min) : new Long(min).toString()) + "" + ((sec < 10l) ? ("" + sec) : new Long(sec).toString());

    }

    public String getLastDate() {

        return lastDate;

    }

    public String getSizeText() {

        return sizeText;

    }

    public String getCountA() {

        return countA;

    }

    public String getCountB() {

        return countB;

    }

    public String getCountC() {

        return countC;

    }

    public String getElapsedText() {

        return elapsedText;

    }

    public void refreshCounts() {

        MailQueueProcessor mqp = MailQueueProcessor.getInstance();

        // Reads three counts from the MailQueueProcessor singleton. totalText, sentText and
        // failedText receive getHighCount(), getMedCount() and getLowCount(), and allText gets
        // their sum, so 3, 4 and 5 give 12.
        int a = mqp.getHighCount();
        int b = mqp.getMedCount();
        int c = mqp.getLowCount();
        int d = a + b + c;

        totalText = Integer.toString(a);
        sentText = Integer.toString(b);
        failedText = Integer.toString(c);
        allText = Integer.toString(d);

    }

    public String getTotalText() {

        return totalText;

    }

    public String getSentText() {

        return sentText;

    }

    public String getFailedText() {

        return failedText;

    }

    public String getAllText() {

        return allText;

    }

    public int getTransferState() {

        // Translates the stored state into this class's numbering: 1 becomes 2, 2 becomes 5, 3
        // becomes 1, 4 stays 4, 5 becomes 3, and any other value becomes 0. It reads the
        // MailTransfer captured when the instance was built, not a fresh lookup.
        switch (transferState.getState()) {
        case 1:
            return 2;
        case 2:
            return 5;
        case 3:
            return 1;
        case 4:
            return 4;
        case 5:
            return 3;
        default:
            return 0;
        }

    }

    public void setTransferState(int state) {

        int debugFlag = MainFrame.flowFlag;

        // This is the inverse of getTransferState: 1 stores 3, 2 stores 1, 3 stores 5, 4 stores 4
        // and 5 stores 2, so setTransferState(3) followed by getTransferState() returns 3. Nothing
        // happens unless MainFrame.flowFlag is 0. With flag 0 each case breaks, an unknown value
        // sets no state, and save() runs in both cases.
        if (debugFlag == 0) {
            switch (state) {
            case 1:
                transferState.setState(3);
                if (debugFlag == 0) {
                    break;
                }
            case 2:
                transferState.setState(1);
                if (debugFlag == 0) {
                    break;
                }
            case 3:
                transferState.setState(5);
                if (debugFlag == 0) {
                    break;
                }
            case 4:
                transferState.setState(4);
                if (debugFlag == 0) {
                    break;
                }
            case 5:
                transferState.setState(2);
            }

            transferState.save();
        }

    }

    private String formatDate(Calendar date) {

        String temp = new String();

        // The text is built from day of month, then month, then year.
        temp = Integer.toString(date.get(Calendar.DATE));

        if (PMConf.debugEnabled) {
            System.out.println(decodeString("") + temp);
        }

        if (temp.length() == 1) {
            temp = "" + temp;
        }
        temp += "";

        // Calendar.MONTH counts from 0, so January is read as 0 and written as 1.
        String month = Integer.toString(date.get(Calendar.MONTH) + 1);

        if (PMConf.debugEnabled) {
            System.out.println(decodeString("") + month);
        }

        if (month.length() == 1) {
            month = "" + month;
        }
        temp += month + "";

        String year = Integer.toString(date.get(Calendar.YEAR));

        if (PMConf.debugEnabled) {
            System.out.println(decodeString("") + year);
        }

        if (year.length() == 1) {
            year = "" + year;
        }
        temp += year;

        return temp;

    }

    /**
     * Decodes an obfuscated string
     * @param toDecode
     *     The String to decode
     * @return
     *     The decoded String
     */
    private static String decodeString(String toDecode) {

        // Uses the same index-modulo-5 XOR scheme as MailPrefs, with its own five mask values.
        // Empty input is returned unchanged.
        if (toDecode.length() == 0) return toDecode;
        char[] tmp = toDecode.toCharArray();
        int tmpLength = tmp.length;
        int mask;
        boolean flag = (tmpLength > 1) ? true : false;
        int counter = 0;

        do {

            if (flag) {
                if (counter >= tmpLength) {
                    return new String(tmp);
                }
                flag = false;
            }
            else {
                switch (counter % 5) {
                case 0:
                    mask = 39;
                    break;
                case 1:
                    mask = 6;
                    break;
                case 2:
                    mask = 58;
                    break;
                case 3:
                    mask = 119;
                    break;
                default:
                    mask = 51;
                    break;
                }

                tmp[counter] ^= mask;
                counter++;
                flag = (tmpLength != 0) ? true : false;
            }
        } while (true);

    } // decodeString()

      // private members

    /**
     * Singleton instance of MailStatusInfo
     */
    private static MailStatusInfo instance;

    /**
     * Localized messages container
     */
    private Hashtable resources;

    /**
     * MailStats object
     */
    private MailStats mailDescriptor = (MailStats) PostMasterBootstrap.getRegistered(decodeString(""));

    /**
     * TransferManager Object
     */
    private TransferManager transferService = (TransferManager) PostMasterBootstrap.getRegistered(decodeString(""));

    /**
     * Delivery stats values
     */
    private String lastDate;
    /**
     * These fields are filled by refreshStatus(): sizeText holds the queued bytes, countA the
     * queue count, countB the abort count and countC the retry count.
     */
    private String sizeText;
    private String countA;
    private String countB;
    private String countC;
    private String elapsedText;

    /**
     * Counting transfered status values
     */
    private String totalText;
    /**
     * These fields are filled by refreshCounts() with the results of getMedCount() and
     * getLowCount(), and allText with the sum of all three counts.
     */
    private String sentText;
    private String failedText;
    private String allText;

    /**
     * MailTransfer object referenced to get state information
     */
    private MailTransfer transferState = (MailTransfer) transferService.getTransfer(decodeString(""));

} // MailStatusInfo class
