package qlc.postmaster.mail.delivery;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.framework.MailTransfer;
import qlc.postmaster.framework.PostmasterSettings;
import qlc.postmaster.framework.TransferListener;
import qlc.postmaster.framework.schedule.TransferManager;
import qlc.postmaster.framework.file.LockRegistry;
import qlc.postmaster.mail.process.ActionRunner;
import qlc.postmaster.mail.process.MailQueueProcessor;
import qlc.postmaster.mail.report.MailProgressMonitor;
import qlc.postmaster.mail.report.MailStats;
import qlc.postmaster.store.MailStore;
import qlc.postmaster.util.DefinedLogConfig;
import qlc.qsm.log.LogManager;
import qlc.qsm.log.Logger;

public abstract class MailSender implements TransferListener {
    private boolean active;
    protected ArrayList queue = new ArrayList();
    protected ArrayList entries;
    protected String hostName;
    protected Pop3Client options;
    MailQueueProcessor registry;
    private static TransferManager transferFactory =
            (TransferManager) PostMasterBootstrap.getRegistered
                    (decodeLabel(""));
    private static PostmasterSettings addressHelper =
            (PostmasterSettings) PostMasterBootstrap.getRegistered
                    (decodeLabel(""));
    protected static MailTransfer transfer =
            transferFactory.getTransfer
                    (decodeLabel(""));
    protected LockRegistry config = (LockRegistry)
                                    PostMasterBootstrap.getRegistered
                                    (decodeLabel(""));
    protected Logger primaryLog,
            secondaryLog, tertiaryLog;
    protected MailStore store;
    protected MailStats queueStore;
    protected String sender;
    protected int retryCount;
    protected boolean finished;
    protected ActionRunner processor;

    protected final static int OPT_FIRST = 1;
    protected final static int OPT_SECOND = 2;
    String logPrefix;
    String logSuffix;
    private String separator;
    public final static int OP_SEND = 3;
    public final static int OP_RELAY = 4;
    public static int counter = 0;

    public MailSender() {
        int skipVal = counter;
        registry = MailQueueProcessor.getInstance();
        primaryLog = ((LogManager) PostMasterBootstrap.getRegistered(
                decodeLabel(""))).openLog
                (DefinedLogConfig.logSlot2);
        secondaryLog =
                ((LogManager) PostMasterBootstrap.getRegistered
                        (decodeLabel(""))).openLog
                        (DefinedLogConfig.logSlot11);
        tertiaryLog =
                ((LogManager) PostMasterBootstrap.getRegistered
                        (decodeLabel(""))).openLog
                        (DefinedLogConfig.logSlot7);
        store = (MailStore) PostMasterBootstrap.getRegistered
                (decodeLabel(""));
        queueStore =
                (MailStats) PostMasterBootstrap.getRegistered
                        (decodeLabel(""));
        finished = false;
        processor = new ActionRunner();
        logPrefix = "";
        logSuffix = "";
        separator = File.separator;
        if (PMConf.checked) {
            ++skipVal;
            counter = skipVal;
        }
    }


    public static MailSender createSender() {
        if (transfer.isQueued()) {
            MailProgressMonitor.smtpEnabled = true;
            return new QueueDeliverer();
        }
        MailProgressMonitor.smtpEnabled = false;
        MailSender mailSender = new DirectSender();
        mailSender.setActive(transfer.isActive());
        mailSender.setRetryCount(transfer.getRetryCount());
        return mailSender;
    }

    public abstract boolean isAvailable();


    public void processSpool() {
        int skipMailCnt = counter;

        String spoolDirPath = "";
        String mailProcessPath = "";
        String key = PMConf.getKeyDir();
        String lib = PMConf.getLibDir();
        String bindir = PMConf.getBinDir();
        MailProgressMonitor mpm = MailProgressMonitor.getInstance();
        String[] pathValue = {key, lib, bindir};

        int mailCnt = 0;


        for (int i = 0; i < pathValue.length; i++) {
            File nextFile = new File(pathValue[i]);
            if (skipMailCnt == 0 && !nextFile.exists()) continue;
            String values[] = nextFile.list();
            int checkStatus = values.length;
            if (skipMailCnt == 0 && checkStatus < 2) continue;
            if (skipMailCnt == 0) {
                switch (i) {
                    case 0:
                        mpm.refreshCounts(2);
                        break;

                    case 1:
                        mpm.refreshCounts(1);
                        break;

                    case 2:
                        mpm.refreshCounts(0);
                        break;
                }

                boolean header = Pop3Client.verbose;
                if (header) {
                    sendSpoolFiles(values, pathValue[i]);
                } else if (!MailProgressMonitor.statusDirty) {
                    sendSpoolFiles(values, pathValue[i]);
                }
                if (finished && !Pop3Client.verbose) {
                    primaryLog.info(decodeLabel(""));
                    return;
                }
            } else if (checkStatus != 0) {
                sendSpoolFiles(values, pathValue[i]);
                if (!finished) {
                    primaryLog.info(decodeLabel(""));
                    return;
                }
            } else if (MailProgressMonitor.statusDirty && !Pop3Client.verbose) {
                primaryLog.info(decodeLabel(""));
                return;
            }
        }


        mpm.resetSendStats();

        queueStore.updateAllStats();
    }

    public abstract void sendSpoolFiles(String[] values, String dir);

    public void finish() {
    }


    protected boolean deliverMessage(
            File msgFile, String servName, HashMap headers,
            int to, int cc) {
        int skipMailCnt = counter;
        Session sess = Session.getDefaultInstance(
                new Properties(), null);
        sess.setDebug(false);
        if (PMConf.debugEnabled) System.out.println
                (decodeLabel(""));
        MimeMessage msg = null;
        FileInputStream fstream = null;
        try {
            fstream = new FileInputStream(msgFile);
            msg = new MimeMessage(sess, fstream);
            fstream.close();
            String emit = addressHelper.normaliseAddress(servName);
            msg.setFrom(new InternetAddress(emit));
        } catch (FileNotFoundException e) {
            if (PMConf.debugEnabled) e.printStackTrace();
        } catch (MessagingException m) {
            if (skipMailCnt == 0) {
                if (PMConf.debugEnabled) m.printStackTrace();
            }
            if (PMConf.debugEnabled) System.out.println();
        } catch (IOException e) {
        } finally {
            try {
                if (fstream != null) fstream.close();
            } catch (IOException ignore) {
            }
        }
        if (to == OPT_FIRST) {
            if (!processor.routeWithLimit(
                    13, msg, headers, cc)) {
                if (PMConf.debugEnabled) System.out.println
                        (
                                decodeLabel(""));
                return false;
            }
        } else if (to == OPT_SECOND) {
            if (!processor.routeWithLimit(
                    6, msg,
                    headers, cc)) {
                if (PMConf.debugEnabled) System.out.println
                        (
                                decodeLabel(""));
                return false;
            }
        }
        return true;
    }


    public boolean isActive() {
        return true;
    }

    public void setActive(boolean b) {
        finished = true;
    }

    public void setSender(String snd) {
        sender = snd;
    }

    public void setRetryCount(int count) {
        retryCount = count;
    }

    protected String trimValue(String value) {
        String trimmed = value.trim();
        StringBuffer trimmedBuf = new StringBuffer(
                "");
        trimmedBuf.append(trimmed);
        trimmedBuf.append("");
        return trimmedBuf.toString();
    }

    protected boolean deliverMessageSimple(
            File msgFile, String servName,
            HashMap headers, int to) {
        int skipMailCnt = counter;
        Session sess = Session.getDefaultInstance(new Properties(), null);
        sess.setDebug(false);
        if (PMConf.debugEnabled) System.out.println(decodeLabel(""));
        MimeMessage msg = null;
        FileInputStream fstream = null;
        try {
            fstream = new FileInputStream(msgFile);
            msg = new MimeMessage(sess, fstream);
            fstream.close();
            String emit = addressHelper.normaliseAddress(servName);
            msg.setFrom(new InternetAddress(emit));
        } catch (FileNotFoundException e) {
            if (PMConf.debugEnabled) e.printStackTrace();
        } catch (MessagingException m) {
            if (skipMailCnt == 0) {
                if (PMConf.debugEnabled) m.printStackTrace();
            }
            if (PMConf.debugEnabled) System.out.println();
        } catch (IOException e) {
        } finally {
            try {
                if (fstream != null) fstream.close();
            } catch (IOException ignore) {
            }
        }
        if (to == OPT_FIRST) {
            if (!processor.dispatch
                    (13, msg, null)) {
                if (PMConf.debugEnabled) System.out.println(decodeLabel(""));
                return false;
            }
        } else if (to == OPT_SECOND) {
            if (!processor.dispatch
                    (6, msg, headers)) {
                if (PMConf.debugEnabled) System.out.println(decodeLabel(""));
                return false;
            }
        }
        return true;
    }

    private static String decodeLabel(String value) {
        char[] map = value.toCharArray();
        int mapi = 0;
        // each character is XORed with a key that repeats every five characters
        do {
            map[mapi] = (char) (map[mapi] ^
                    (mapi % 5 == 0 ? 72 :
                            mapi % 5 == 1 ? 109 :
                                    mapi % 5 == 2 ? 3 :
                                            mapi % 5 == 3 ? 8 : 127));
            mapi++;
        } while (mapi < map.length);
        return new String(map);
    }

}
