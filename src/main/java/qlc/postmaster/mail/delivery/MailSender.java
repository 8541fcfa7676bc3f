/*
 * Delivers spooled mail through a sender picked by createSender from the transfer settings. The
 * picked sender is a QueueDeliverer in queued mode and a DirectSender otherwise. processSpool
 * walks three spool directories from PMConf and hands each directory listing to the subclass's
 * sendSpoolFiles. Subclasses can use sendEach, which locks each queued message, sends it through
 * their sendQueued, then has finishQueued update or remove its control and message files. transmit
 * hands a message to an SMTP server through javax.mail, and deliverMessage/deliverMessageSimple
 * load a message file and pass it to an ActionRunner. Every instance shares the static counter and
 * the static transfer settings.
 */
package qlc.postmaster.mail.delivery;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.framework.MailTransfer;
import qlc.postmaster.framework.PostmasterSettings;
import qlc.postmaster.framework.TransferListener;
import qlc.postmaster.framework.schedule.TransferManager;
import qlc.postmaster.framework.file.LockRegistry;
import qlc.postmaster.framework.file.MemoryLock;
import qlc.postmaster.mail.process.ActionRunner;
import qlc.postmaster.mail.process.CTLFile;
import qlc.postmaster.mail.process.MailQueueProcessor;
import qlc.postmaster.mail.report.MailProgressMonitor;
import qlc.postmaster.mail.report.MailStats;
import qlc.postmaster.store.MailStore;
import qlc.postmaster.util.DefinedLogConfig;
import qlc.qsm.log.LogManager;
import qlc.qsm.log.Logger;
import qlc.qsm.util.Utils;

public abstract class MailSender implements TransferListener {
    private boolean active;
    protected ArrayList queue = new ArrayList();
    protected ArrayList entries;
    protected String hostName;
    protected Pop3Client options;
    MailQueueProcessor registry;
    /**
     * Java runs static initializers in textual order, so transferFactory must stay declared above
     * transfer, which is built from it at class load.
     */
    private static TransferManager transferFactory =
            (TransferManager) PostMasterBootstrap.getRegistered
                    (decodeLabel(""));
    private static PostmasterSettings addressHelper =
            (PostmasterSettings) PostMasterBootstrap.getRegistered
                    (decodeLabel(""));
    protected static MailTransfer transfer =
            (MailTransfer) transferFactory.getTransfer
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
    /**
     * Holds the inverse of the flag given to setActive; processSpool reads it to decide whether to
     * stop after a directory.
     */
    protected boolean finished;
    protected ActionRunner processor;

    /**
     * OPT_FIRST and OPT_SECOND are the values of the `to` argument of deliverMessage and
     * deliverMessageSimple; they pick routing code 13 or 6 for the ActionRunner.
     */
    protected final static int OPT_FIRST = 1;
    protected final static int OPT_SECOND = 2;
    String logPrefix;
    String logSuffix;
    private String separator;
    public final static int OP_SEND = 3;
    public final static int OP_RELAY = 4;
    /**
     * Shared by all instances and by MxLookup; each method copies it into a local first, and a
     * value of zero selects the normal paths below.
     */
    public static int counter = 0;

    /**
     * The counter is read before any setup and raised by one per construction only while
     * PMConf.checked is set; the three logs come from different DefinedLogConfig slots of the same
     * LogManager.
     */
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
        // The raise goes through the local copy, so the new counter is the value read on entry
        // plus one.
        if (PMConf.checked) {
            ++skipVal;
            counter = skipVal;
        }
    }


    /**
     * The queued branch returns without calling setActive or setRetryCount; only the direct sender
     * takes the active flag and retry count from transfer.
     */
    public static MailSender createSender() {
        if (transfer.isQueued()) {
            // The progress monitor's smtpEnabled flag is set here, before either sender is built,
            // so it always matches the sender returned.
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


    /**
     * The directories are tried in the order key, lib, bin, and refreshCounts gets 2, 1 and 0 for
     * them. An early return skips resetSendStats and updateAllStats at the end.
     */
    public void processSpool() {
        int skipMailCnt = counter;

        String key = PMConf.getKeyDir();
        String lib = PMConf.getLibDir();
        String bindir = PMConf.getBinDir();
        MailProgressMonitor mpm = MailProgressMonitor.getInstance();
        String[] pathValue = {key, lib, bindir};


        for (int i = 0; i < pathValue.length; i++) {
            File nextFile = new File(pathValue[i]);
            // With a zero counter, a missing directory or one with fewer than two entries is
            // skipped, e.g. a directory holding a single file is not sent from.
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

                // When Pop3Client.verbose is set the directory is always sent; otherwise it is
                // sent only while the progress monitor's statusDirty is false.
                boolean header = Pop3Client.verbose;
                if (header) {
                    sendSpoolFiles(values, pathValue[i]);
                } else if (!MailProgressMonitor.statusDirty) {
                    sendSpoolFiles(values, pathValue[i]);
                }
                // An inactive sender, i.e. finished true, stops after the first directory it
                // handled unless verbose is set.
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


        // Reached only when every directory was walked without an early return.
        mpm.resetSendStats();

        queueStore.updateAllStats();
    }

    public abstract void sendSpoolFiles(String[] values, String dir);

    /**
     * Empty hook; subclasses may override it.
     */
    public void finish() {
    }


    /**
     * Parses the message file, sets From to the normalised servName and routes the message through
     * the ActionRunner with cc as the limit argument. Any `to` other than OPT_FIRST or OPT_SECOND
     * returns true without routing. finishQueued calls this with OPT_SECOND to notify the sender.
     */
    protected boolean deliverMessage(
            File msgFile, String servName, HashMap headers,
            int to, int cc) {
        int skipMailCnt = counter;
        // Session.getDefaultInstance returns the process-wide default session, so the empty
        // Properties only take effect on the first call in the process.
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
            // The finally block closes the stream again; a second close of a FileInputStream has
            // no effect, and the finally close covers exceptions thrown before this line.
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

    /**
     * A false argument sets finished, so processSpool returns after the first directory it sends.
     */
    public void setActive(boolean b) {
        finished = !b;
    }

    public void setSender(String snd) {
        sender = snd;
    }

    public void setRetryCount(int count) {
        retryCount = count;
    }

    /**
     * The buffer adds nothing around the trimmed text, so the result equals value.trim(); a null
     * value throws NullPointerException.
     */
    protected String trimValue(String value) {
        String trimmed = value.trim();
        StringBuffer trimmedBuf = new StringBuffer(
                "");
        trimmedBuf.append(trimmed);
        trimmedBuf.append("");
        return trimmedBuf.toString();
    }

    /**
     * Same loading as deliverMessage, but routes with dispatch and takes no limit argument.
     * OPT_FIRST dispatches without the headers, and OPT_SECOND dispatches with them.
     */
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

    /**
     * The queue level of a spool directory, as MailQueueProcessor counts them.
     */
    protected static int levelOf(String dir) {
        // Directories are matched with String.equals, so dir must be spelled exactly as PMConf
        // returns it; the bin directory and any unmatched path both count as LEVEL_LOW.
        if (dir.equals(PMConf.getKeyDir())) {
            return MailQueueProcessor.LEVEL_HIGH;
        }
        if (dir.equals(PMConf.getLibDir())) {
            return MailQueueProcessor.LEVEL_MEDIUM;
        }
        return MailQueueProcessor.LEVEL_LOW;
    }

    /**
     * The queue id of a control file of the spool, or null when the file is
     * not the control file of a queued message (the same test as the queue
     * counts of MailQueueProcessor).
     */
    protected static String queueIdOf(String fileName, String dir) {
        if (!fileName.endsWith(decodeLabel(""))) {
            return null;
        }
        // Names that do not split into exactly three parts are not control files; the id is
        // rebuilt from the first two parts.
        String[] name = Utils.split(fileName, "");
        if (name.length != 3) {
            return null;
        }
        // dir is concatenated without a separator, so it must already end with one, as the PMConf
        // directories passed by processSpool are expected to.
        if (!new File(dir + name[0] + "" + name[1] + decodeLabel("")).exists()) {
            return null;
        }
        return name[0] + "" + name[1];
    }

    /**
     * The message file of a queued message.
     */
    protected static File messageFileOf(String queueId, String dir) {
        // Built by plain concatenation like queueIdOf, so dir must end with a separator.
        return new File(dir + queueId + decodeLabel(""));
    }

    /**
     * Sends one queued message on to an SMTP server (javax.mail's SMTP transport).
     *
     * @param msgFile the message file
     * @param from    the envelope sender (none when empty)
     * @param rcpts   the recipient addresses
     * @param host    the SMTP server
     * @param port    its port
     * @param failed  takes the reason for each recipient the sending failed for
     * @return true if the server took the message (for the recipients not in failed)
     */
    protected boolean transmit(File msgFile, String from, ArrayList rcpts,
                               String host, int port, HashMap failed) {
        Properties props = new Properties();
        props.put("mail.smtp.host", host);
        props.put("mail.smtp.port", String.valueOf(port));
        // With sendpartial, javax.mail's SMTP transport still sends to the accepted recipients
        // when some are rejected, and then throws SendFailedException listing the valid ones.
        props.put("mail.smtp.sendpartial", "true");
        if (from != null && from.length() > 0) {
            props.put("mail.smtp.from", from);
        }
        if (transfer.isSmtpAuth()) {
            props.put("mail.smtp.auth", "true");
        }
        // A new session per call rather than the default instance, so this call's host, port and
        // sender properties are the ones used.
        Session sess = Session.getInstance(props, null);
        FileInputStream fstream = null;
        Transport transport = null;
        try {
            fstream = new FileInputStream(msgFile);
            MimeMessage msg = new MimeMessage(sess, fstream);
            Address[] to = new Address[rcpts.size()];
            for (int i = 0; i < to.length; i++) {
                to[i] = new InternetAddress((String) rcpts.get(i));
            }
            transport = sess.getTransport("smtp");
            if (transfer.isSmtpAuth()) {
                transport.connect(host, port, transfer.getUser(), transfer.getPassword());
            } else {
                transport.connect(host, port, null, null);
            }
            transport.sendMessage(msg, to);
            primaryLog.log(7, host + " " + rcpts);
            return true;
        } catch (Exception e) {
            if (PMConf.debugEnabled) e.printStackTrace();
            // All recipients start as refused, and only those the SendFailedException reports as
            // sent are taken off.
            ArrayList refused = new ArrayList(rcpts);
            Address[] taken = e instanceof SendFailedException
                    ? ((SendFailedException) e).getValidSentAddresses() : null;
            for (int i = 0; taken != null && i < taken.length; i++) {
                // Removal uses String.equals, so a sent address counts only if spelled exactly as
                // in rcpts.
                refused.remove(((InternetAddress) taken[i]).getAddress());
            }
            for (int i = 0; i < refused.size(); i++) {
                // String.valueOf turns a null exception message into the text "null" instead of
                // failing.
                failed.put(refused.get(i), String.valueOf(e.getMessage()));
            }
            primaryLog.log(7, host + " " + e);
            // True when at least one recipient was taken. For example, with three recipients of
            // which two were accepted, one lands in failed and the result is true. After a
            // connection failure all three land in failed and the result is false.
            return refused.size() < rcpts.size();
        } finally {
            try {
                if (transport != null) transport.close();
            } catch (MessagingException ignore) {
            }
            try {
                if (fstream != null) fstream.close();
            } catch (IOException ignore) {
            }
        }
    }

    /**
     * Ends a queued message: the sender is told of the recipients that failed
     * after the first try and, for good, when the tries are used up; the files of a message that is done are
     * removed and the queue count released; otherwise the control file keeps
     * the recipients left for the next run.
     *
     * @return true if the message left the queue
     */
    protected boolean finishQueued(String queueId, String dir, CTLFile ctl,
                                   ArrayList sent, HashMap failed) {
        File msgFile = messageFileOf(queueId, dir);
        try {
            // Sent recipients are dropped first, so a saved control file keeps only those still to
            // try.
            ctl.removeRcpts(CTLFile.RCPT_REMOTE, sent);
            if (failed.isEmpty()) {
                ctl.delete();
                msgFile.delete();
                // Releasing the count for the directory's level keeps the MailQueueProcessor
                // counts in step with the files removed.
                registry.release(levelOf(dir));
                return true;
            }
            ctl.incTries();
            // After all domains are added, those whose recipients were all sent are removed again.
            // For example, with a@x and b@y sent and c@y failed, x is removed and y stays.
            ctl.addAllDomains();
            for (int i = 0; i < sent.size(); i++) {
                String domain = Utils.getDomainFromEmail((String) sent.get(i));
                if (!hasDomain(failed, domain)) {
                    ctl.removeDomain(domain);
                }
            }
            for (Iterator it = failed.keySet().iterator(); it.hasNext(); ) {
                ctl.incTries(Utils.getDomainFromEmail((String) it.next()));
            }
            // Once canBeDeleted holds for retryCount, the sender gets the TYPE_FOUR notice about
            // the failed recipients and the message leaves the queue.
            if (ctl.canBeDeleted(retryCount)) {
                deliverMessage(msgFile, ctl.getSender(), failed, OPT_SECOND,
                        ActionRunner.TYPE_FOUR);
                ctl.delete();
                msgFile.delete();
                registry.release(levelOf(dir));
                return true;
            }
            // The TYPE_THREE notice goes out only on the run that made the try count one, so the
            // sender is told once per message before the final notice.
            if (ctl.getTries() == 1) {
                deliverMessage(msgFile, ctl.getSender(), failed, OPT_SECOND,
                        ActionRunner.TYPE_THREE);
            }
            ctl.save();
        } catch (IOException e) {
            if (PMConf.debugEnabled) e.printStackTrace();
        }
        return false;
    }

    /**
     * Domains are compared ignoring case against the domain of each failed recipient.
     */
    private static boolean hasDomain(HashMap rcpts, String domain) {
        for (Iterator it = rcpts.keySet().iterator(); it.hasNext(); ) {
            if (domain.equalsIgnoreCase(Utils.getDomainFromEmail((String) it.next()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the sending of each queued message of a spool directory under its
     * lock; the subclass sends one message.
     */
    protected void sendEach(String[] values, String dir) {
        for (int i = 0; i < values.length; i++) {
            String queueId = queueIdOf(values[i], dir);
            // Files that are not control files and messages already locked elsewhere are passed
            // over.
            if (queueId == null || config.isRegistered(queueId)) {
                continue;
            }
            MemoryLock lock = new MemoryLock(queueId);
            // register can still fail if another thread took the same id after the isRegistered
            // check, so its result is tested too.
            if (!config.register(lock)) {
                continue;
            }
            try {
                CTLFile ctl = CTLFile.getInstance(dir + values[i]);
                ArrayList rcpts = ctl.getRcpts(CTLFile.RCPT_REMOTE);
                if (rcpts == null || rcpts.isEmpty()) {
                    // A continue inside the try still runs the finally block, so a message with no
                    // remote recipients does not keep its lock.
                    continue;
                }
                HashMap failed = new HashMap();
                // sendQueued gets a copy, so it may change its list without touching what the
                // control file returned.
                ArrayList sent = sendQueued(messageFileOf(queueId, dir),
                        ctl.getSender(), new ArrayList(rcpts), failed);
                finishQueued(queueId, dir, ctl, sent, failed);
            } catch (IOException e) {
                if (PMConf.debugEnabled) e.printStackTrace();
            } finally {
                config.unregister(lock);
            }
        }
    }

    /**
     * Sends one queued message to its remote recipients.
     *
     * @return the recipients the message was sent to; the others are in failed
     */
    protected abstract ArrayList sendQueued(File msgFile, String from, ArrayList rcpts,
                                            HashMap failed);

    private static String decodeLabel(String value) {
        // An empty value returns at once, because the do-while below would otherwise index
        // position 0.
        if (value.length() == 0) return value;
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
