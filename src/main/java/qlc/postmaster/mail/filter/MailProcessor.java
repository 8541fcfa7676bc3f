/*
 * Turns a Mail into a text body of at most 140 characters, choosing the subject, the message text,
 * or both by the mode from PostmasterConfig.computeMode(). A shared instance comes from
 * getInstance. processMail stores the mail and its CTL file, which getSender, getRecipients and
 * removeRecipients then read, so it should run first. isTooLong records its last result in
 * truncated for isTruncated. Construction and processMail also read LicensedFeatures.toggled and
 * PMConf.flipFlag and may invert them.
 */
package qlc.postmaster.mail.filter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Message;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.framework.plus.Mail;
import qlc.postmaster.mail.process.CTLFile;
import qlc.postmaster.prefs.PostmasterConfig;
import qlc.postmaster.util.DefinedLogConfig;
import qlc.qsm.config.Configuration;
import qlc.qsm.config.Element;
import qlc.qsm.log.LogManager;
import qlc.qsm.log.Logger;

public  class MailProcessor {

    private Configuration configuration;
    private Element element;
    private static final String logTag;
    private boolean     truncated;
    private CTLFile     ctlFile;
    private Mail        mail;
    private Logger      logger;
    private static MailProcessor instance;

    static {
        instance = null;
        logTag =   PMConf.fileSeparator;
    }

    /**
     * Opens the log from the LogManager registered with PostMasterBootstrap under a decoded name,
     * using logSlot9, and writes one level-2 entry.
     */
    public MailProcessor() throws Exception {
        boolean flag = LicensedFeatures.toggled;
        this.truncated = false;
        this.ctlFile = null;
        this.mail = null;
        this.logger = null;
        this.logger =
            ((LogManager)PostMasterBootstrap
        .getRegistered(decodeString(""))).
        openLog( DefinedLogConfig.logSlot9 );
        this.logger.log(2,decodeString(""));
        // the shared PMConf flag is flipped while the toggle is set
        if (flag) PMConf.flipFlag = !PMConf.flipFlag;
    }

    /**
     * Creates the shared instance on the first call and returns that same instance afterwards.
     */
    public static MailProcessor getInstance() throws Exception {
        if (instance == null) instance = new MailProcessor();
        return instance;
    }

    /**
     * Uses the cached CTL file when present; otherwise fetches it from the current mail, which
     * must already have been set by processMail.
     */
    public String getSender() {
        String sender = null;
        if (this.ctlFile != null) sender = this.ctlFile.getSender();
        else {
            this.ctlFile = this.mail.getCTLFile();
            sender = this.ctlFile.getSender();
        }
        return sender;
    }

    /**
     * Stores mail and CTL file, then picks the body by mode: 0 uses the subject, 1 the message
     * content, 2 the subject followed by the content. Any other mode, or mode 1 with non-String
     * content, returns null.
     */
    public String processMail(Mail mail) throws Exception {
        boolean flag = LicensedFeatures.toggled;
        String body = null;
        int mode = PostmasterConfig.computeMode();
        if (PMConf.debugEnabled) System.out.println(decodeString("") + mode);
        this.mail = mail;
        // Clearing first means a throwing getCTLFile leaves no CTL file from the previous mail
        // cached.
        this.ctlFile = null;
        this.ctlFile = mail.getCTLFile();
        Message message;
        switch (mode) {
            case 0:
                if (PMConf.debugEnabled) System.out.println(decodeString(""));
                this.logger.log(2,decodeString(""));
                body = this.ctlFile.getSubject();
                // Example: a 150-character subject is over 140, so it becomes its first 139
                // characters.
                body =
                        (isTooLong(body)) ? truncate(body) : body;
                break;
            case 1:
                if (PMConf.debugEnabled)System.out.println(decodeString(""));
                this.logger.log(2,decodeString(""));
                message = mail.getMessage();
                if (message.getContent() instanceof String) {
                    body = (String)message.getContent();
                    body =
                            (isTooLong(body)) ? truncate(body) : body;
                }
                break;
            case 2:
                if (PMConf.debugEnabled)System.out.println(decodeString(""));
                this.logger.log(2,decodeString(""));
                body = this.ctlFile.getSubject();
                // a subject that had to be cut is sent without the body
                if (isTooLong(body)) {
                    body = truncate(body);
                    break;
                }
                message = mail.getMessage();
                if (message.getContent() instanceof String) {
                    // Content equal to the subject is not appended again, so the body stays the
                    // subject alone.
                    if (!body.equals((String)message.getContent())) {
                        // Example: a 100-character subject plus 50 characters of content is 150,
                        // over 140, so the joined text is cut to 139.
                        body =
                                (isTooLong(body + (String)message.getContent())) ?
                                        truncate(body + (String)message.getContent()) : body
                                + (String)message.getContent();
                    }
                }
                break;
            default:
                break;
        }
        // Only while PMConf.flipFlag is set, the toggle ends as the inverse of its value at entry.
        if (PMConf.flipFlag) LicensedFeatures.toggled = !flag;
        return body;
    }

    /**
     * Returns the RCPT_THIRD recipients of the held CTL file, or an empty list when no mail has
     * been processed.
     */
    public List getRecipients() {
        List list = new ArrayList();
        if (this.ctlFile != null) list = this.ctlFile.getRcpts(CTLFile.RCPT_THIRD);
        return list;
    }

    /**
     * Keeps characters 0 to 138, one below the 140 limit; callers pass only strings already over
     * 140, so substring stays in range.
     */
    private String truncate(String str) {
        return str.substring(0,139);
    }

    /**
     * Over 140 characters counts as too long and exactly 140 passes. Each call overwrites
     * truncated, so isTruncated reflects only the last check, which in mode 2 may be the joined
     * subject and content.
     */
    private boolean isTooLong(String str) {
        if (PMConf.debugEnabled)
            System.out.println(decodeString(""));
        if (str.length() > 140) {
            this.logger.log(2,decodeString(""));
            this.truncated = true;
            return truncated;
        }
        this.truncated = false;
        return truncated;
    }

    public boolean isTruncated() {
        return truncated;
    }

    /**
     * Returns false without saving when no CTL file is held or removeRcpts returns false;
     * otherwise saves the CTL file and returns true.
     */
    public boolean removeRecipients(ArrayList recipients) throws IOException {
        boolean remove = false;
        if ((this.ctlFile == null) ||
                (!(remove =
                        this.ctlFile.removeRcpts(CTLFile.RCPT_THIRD,recipients)))) return remove;
        this.ctlFile.save();
        return remove;
    }

    /**
     * Returns empty input unchanged; otherwise XORs each character with one of five fixed keys
     * chosen by position modulo 5. Position 9 gives 9 % 5 = 4, so the default key 1.
     */
    private static String decodeString(String str) {
        if (str.length() == 0) return str;
        char[] b = str.toCharArray();
        int i = 0;
        do {
            int encKey;
            switch(i % 5) {
            case 0:
                encKey = 121;
                break;
            case 1:
                encKey = 114;
                break;
            case 2:
                encKey = 43;
                break;
            case 3:
                encKey = 73;
                break;
            default:
                encKey = 1;
                break;
            }
            b[i] = (char)(b[i] ^ encKey);
            i++;
        } while (i < b.length);
        
        return new String(b);
    }
}
