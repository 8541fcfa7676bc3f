/*
 * Runs one mail-submission session over a SocketConnection on a pooled thread. The constructor
 * wires up registered services and hands the object to the thread pool, and run sends a greeting
 * and passes each line read to processLine until it returns false. processLine dispatches on the
 * first token, and its branches share state through the sessionState table, which holds greeting
 * values, the authenticated login, the sender, its parameters and the recipient list; a sender
 * must be recorded before recipients are accepted, and both before the body is spooled.
 * checkSender, checkRecipient and authenticate consult MailStore and PostmasterSettings and leave
 * a reason in errorMessage when they refuse. spoolMessage copies the body into a data file, writes
 * a CTLFile listing classified recipients and updates statistics, while resetSession clears
 * per-message state but keeps an authenticated login.
 */
package qlc.postmaster.pop3;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.mail.internet.AddressException;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.framework.file.LockRegistry;
import qlc.postmaster.framework.file.MemoryLock;
import qlc.postmaster.framework.AtWildcardAclAlt;
import qlc.postmaster.framework.PostmasterSettings;
import qlc.postmaster.license.License;
import qlc.postmaster.mail.process.CTLFile;
import qlc.postmaster.mail.process.MailProcessor2;
import qlc.postmaster.mail.report.MailStatistics;
import qlc.postmaster.mail.report.MailStats;
import qlc.postmaster.net.SocketConnection;
import qlc.postmaster.prefs.PostmasterConfig;
import qlc.postmaster.store.Account;
import qlc.postmaster.store.AccessSettings;
import qlc.postmaster.store.MailRule;
import qlc.postmaster.store.Mailing;
import qlc.postmaster.store.MailStore;
import qlc.postmaster.util.DefinedLogConfig;
import qlc.postmaster.util.MailDataWriter;
import qlc.postmaster.util.MailUtils;
import qlc.postmaster.util.StringValueHolder;
import qlc.qsm.QSMConf;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.log.LogManager;
import qlc.qsm.log.Logger;
import qlc.qsm.log.SocketStatusWriter;
import qlc.postmaster.util.Base64Codec;
import qlc.qsm.util.PMCrypto;
import qlc.qsm.util.Utils;

/**
 * Each instance holds the state of exactly one connection, which it receives in the constructor
 * and closes when run finishes.
 */
class SmtpSessionHandler implements Runnable
{
    /**
     * Language resources loaded by initialize; they stay null when loading fails, and getResource
     * then falls back to an empty string.
     */
    private Hashtable resources;
    public static final String emptyReply = "";
    private static final String emptyText = "";
    private static final String emptyValue = "";
    private static final String emptySuffix = "";
    private static final String emptyPrefix = "";
    public static final String emptyStatus = "";
    public static final String emptyCode = "";
    public static final String emptyLine = "";
    public static final String emptyHost = "";
    public static final String emptyUser = "";
    public static final String emptyDomain = "";
    public static final String emptyParam = "";
    public static final String emptyHeader = "";
    public static final String emptyNote = "";
    private static final char[] keyChars = {};
    private String remoteHost;
    /**
     * Registered MailStats service; spoolMessage calls its update after changing counters for a
     * sender that has a local account.
     */
    private MailStats mailQueue;
    /**
     * Both greeting texts are built once from the server name and host name, and initialize and
     * resetSession put them into sessionState so the greeting branches can read them back.
     */
    private String greeting;
    private String extendedGreeting;
    private SocketConnection connection;
    /**
     * Maps a lower-cased recipient address to the text after '>' on its recipient line; entries
     * are recorded only in extended mode, and spoolMessage copies each one into the control file.
     */
    private Hashtable rcptParams;
    private MailStore addressBook;
    /**
     * Registry in which spoolMessage registers a MemoryLock named after the spool timestamp while
     * it writes and unregisters it afterwards; a failed register or unregister is only logged.
     */
    private LockRegistry accessPolicy;
    private PostmasterSettings domainPolicy;
    private LogManager logManager;
    /**
     * Per-session table shared by all command branches; its keys come from decodeString, and
     * whether a key is present gates each step, e.g. the recipient branch refuses until the sender
     * branch has stored its entry.
     */
    private Hashtable sessionState;
    private Vector recipients;
    private Logger logger;
    private Logger auxLogger;
    /**
     * When set, the authentication branch is enabled, an extra line is sent in the extended
     * greeting reply, and a sender must match the authenticated login unless it resolves to a
     * Mailing account.
     */
    private boolean allowRelay;
    /**
     * Gates passesScan; while it is false, the spam checker never rejects a sender.
     */
    private boolean scanEnabled;
    private int flags;
    private String senderDomain;
    /**
     * Lock for the message being spooled; it is null until the first spoolMessage call.
     */
    private MemoryLock transaction;
    /**
     * Reason text left by the last check that refused; callers append it to the reply and log line
     * that report the refusal.
     */
    private String errorMessage;
    /**
     * Read only by checkRecipient: for a non-local recipient while accountKnown is true, a set
     * value means accept and a clear value means refuse.
     */
    private boolean strictMode;
    /**
     * Starts true. checkSender sets it false once it looks up an account for a sender in a local
     * domain, and back to true when no such account exists and default keep-copy is off; an empty
     * sender also sets it true. While it is false, checkRecipient applies the sender's send rights
     * and spoolMessage applies the size limit and statistics.
     */
    private boolean accountKnown;
    /**
     * Set by a successful handleAuth and cleared when a sender does not match the login;
     * resetSession carries the authentication entries over only while it is true.
     */
    private boolean loggedIn;
    /**
     * Set once the extended greeting branch succeeds; from then on the sender and recipient
     * branches keep the text that follows '>' on their lines as parameters.
     */
    private boolean esmtpMode;
    private boolean pending;
    /**
     * Paths of the control and data files for the message being spooled; spoolMessage sets them
     * and cleanupFiles reads them, so they keep their initial value until the first spool.
     */
    String controlFilePath;
    String dataFilePath;
    private static long lastSequence;
    private AtWildcardAclAlt spamChecker;
    /**
     * Default account name from PostmasterSettings, shown in the extended greeting reply.
     */
    private String localDomain;
    private int status;
    
    /**
     * The session starts running as soon as the constructor hands it to the thread pool, so every
     * field that run uses must be assigned before that call. initialize runs first because it
     * reads the connection to record the remote address. allowRelay, scanEnabled and b become
     * allowRelay, scanEnabled and strictMode, and n is stored in flags.
     */
    SmtpSessionHandler(final SocketConnection serverSocket, final int n, final boolean allowRelay, final AtWildcardAclAlt spamChecker, final boolean scanEnabled, final boolean b) {
        this.mailQueue = (MailStats)PostMasterBootstrap.getRegistered(decodeString(""));
        this.greeting = new StringBuffer().append(PMConf.serverName).append(" ").append(PMConf.getHostName()).toString();
        this.extendedGreeting = new StringBuffer().append(PMConf.serverName).append(decodeString("")).append(PMConf.getHostName()).toString();
        this.transaction = null;
        this.errorMessage = new String();
        this.auxLogger = ((LogManager)PostMasterBootstrap.getRegistered(decodeString(""))).openLog(DefinedLogConfig.logSlot0);
        this.senderDomain = "";
        this.accountKnown = true;
        this.pending = false;
        this.controlFilePath = "";
        this.dataFilePath = "";
        if (PMConf.debugEnabled) {
            System.out.println(decodeString(""));
        }
        this.connection = serverSocket;
        this.flags = n;
        this.allowRelay = allowRelay;
        this.initialize();
        this.spamChecker = spamChecker;
        this.scanEnabled = scanEnabled;
        this.strictMode = b;
        // Starting the thread here means run can begin before the constructor returns; the debug
        // line after this call may print while the session is already talking to the client.
        PMConf.threadPool.runThread(this);
        if (PMConf.debugEnabled) {
            System.out.println(new StringBuffer().append(decodeString("")).append(System.currentTimeMillis()).toString());
        }
    }
    
    /**
     * Loads language resources, looks up the registered services, records the client's address and
     * seeds sessionState with the two greeting strings and the remote address. resetSession
     * restores these same three entries.
     */
    private void initialize() {
        try {
            LangResourceWrapper langWrapper = null;
            // When Logger.debugOut is set, the shared wrapper is skipped and a new one is built
            // from PMConf.langDict; a new wrapper is also built when the shared one is null.
            if (!Logger.debugOut) {
                langWrapper = PMConf.langWrapper;
            }
            if (langWrapper == null) {
                langWrapper = new LangResourceWrapper(PMConf.langDict);
            }
            this.resources = langWrapper.getAllResourcesHash(decodeString(""));
        }
        catch (Exception ex) {
            if (PMConf.debugEnabled) {
                ex.printStackTrace();
            }
        }
        this.recipients = new Vector();
        this.sessionState = new Hashtable();
        this.rcptParams = new Hashtable();
        this.addressBook = (MailStore)PostMasterBootstrap.getRegistered(decodeString(""));
        this.logManager = (LogManager)PostMasterBootstrap.getRegistered(decodeString(""));
        this.logger = this.logManager.openLog(DefinedLogConfig.logSlot0);
        this.domainPolicy = (PostmasterSettings)PostMasterBootstrap.getRegistered(decodeString(""));
        this.localDomain = this.domainPolicy.getDefaultAccount();
        this.accessPolicy = (LockRegistry)PostMasterBootstrap.getRegistered(decodeString(""));
        this.remoteHost = this.connection.getRemote().getHostAddress();
        // The table is new at this point, so clearing it changes nothing on first use but keeps
        // the seeding sequence identical to resetSession.
        this.sessionState.clear();
        this.sessionState.put(decodeString(""), this.greeting);
        this.sessionState.put(decodeString(""), this.extendedGreeting);
        this.sessionState.put(decodeString(""), this.remoteHost);
    }
    
    /**
     * Sends the greeting, then loops on processLine until it returns false. That happens at end of
     * stream, when readLine gives null, or after the closing command. Each exception type is
     * logged separately, only an IOException deletes the spool files, and the finally block closes
     * the socket on every path.
     */
    public void run() {
        try {
            this.sendReply(new StringBuffer().append(decodeString("")).append(this.greeting).append(decodeString("")).toString());
            this.logger.log(8, new StringBuffer().append(decodeString("")).append(this.remoteHost).append(decodeString("")).toString());
            // The loop body is empty because processLine does all the work and its boolean result
            // decides whether to keep reading.
            while (this.processLine(this.connection.readLine())) {
                // keep reading commands until the session ends
            }
            this.connection.closeSocket();
        }
        catch (SocketException obj) {
            this.logger.log(8, new StringBuffer().append(decodeString("")).append(this.remoteHost).append(decodeString("")).toString());
        }
        catch (InterruptedIOException e) {
            this.logger.log(8, new StringBuffer().append(decodeString("")).append(this.remoteHost).append(decodeString("")).toString());
        }
        catch (IOException e) {
            // An IOException can arise in the middle of spooling, so the partly written control
            // and data files are removed before logging.
            this.cleanupFiles();
            this.logger.log(8, new StringBuffer().append(decodeString("")).append(this.remoteHost).append("").append(e.getMessage()).toString());
        }
        catch (Exception ex) {
            if (PMConf.debugEnabled) {
                ex.printStackTrace();
            }
            this.logger.log(8, new StringBuffer().append(decodeString("")).append(ex.getMessage()).toString());
        }
        finally {
            // closeSocket runs on every exit, including after the normal close above; an
            // IOException it throws is only logged.
            try {
                this.connection.closeSocket();
            }
            catch (IOException ex2) {
                this.logger.log(8, new StringBuffer().append(decodeString("")).append(ex2.getMessage()).toString());
            }
        }
    }
    
    /**
     * Handles one client line. A null line means the stream ended and returns false, and a blank
     * line is ignored. The line is split into at most three tokens, and the first one picks the
     * branch. Every branch replies through sendReply and returns true, except the closing command,
     * which returns false to end run's loop. A first token that matches no branch falls through to
     * the final reply, which echoes it back.
     */
    private boolean processLine(String s) throws Exception {
        if (s == null) {
            return false;
        }
        if (PMConf.debugEnabled) {
            System.out.println(new StringBuffer().append(decodeString("")).append(s).toString());
        }
        this.logger.log(8, new StringBuffer().append(decodeString("")).append(s).toString());
        // Only the first three tokens are taken. Any further text is reached only through s
        // itself, as the parameter handling in the sender and recipient branches does.
        StringTokenizer stringTokenizer = new StringTokenizer(s.trim(), decodeString(""));
        int countTokens = stringTokenizer.countTokens();
        // A blank or whitespace-only line yields no tokens and gets no reply.
        if (countTokens == 0) {
            return true;
        }
        String nextToken = null;
        if (countTokens > 0) {
            nextToken = stringTokenizer.nextToken();
        }
        String nextToken2 = null;
        if (countTokens > 1) {
            nextToken2 = stringTokenizer.nextToken();
        }
        String nextToken3 = null;
        if (countTokens > 2) {
            nextToken3 = stringTokenizer.nextToken();
        }
        // First greeting branch. When the checked entry is absent and an argument is present, the
        // command and argument are stored and a reply built from stored greeting values and the
        // argument is sent. Without an argument an error reply is sent, and when the entry already
        // exists a different reply is sent and nothing is stored.
        if (nextToken.equalsIgnoreCase(decodeString(""))) {
            if (!this.sessionState.containsKey(decodeString(""))) {
                if (nextToken2 == null) {
                    this.sendReply(decodeString(""));
                    this.logger.log(8, decodeString(""));
                    return true;
                }
                this.sessionState.put(decodeString(""), nextToken);
                this.sessionState.put(decodeString(""), nextToken2);
                this.sendReply(new StringBuffer().append(decodeString("")).append(this.sessionState.get(decodeString(""))).append(decodeString("")).append(nextToken2).append(decodeString("")).append(this.sessionState.get(decodeString(""))).append("").toString());
                this.logger.log(new StringBuffer().append(decodeString("")).append(this.sessionState.get(decodeString(""))).append(decodeString("")).append(nextToken2).append(decodeString("")).append(this.sessionState.get(decodeString(""))).append("").toString());
                return true;
            }
            this.sendReply(new StringBuffer().append(decodeString("")).append(this.sessionState.get(decodeString(""))).append(decodeString("")).toString());
            this.logger.log(8, new StringBuffer().append(decodeString("")).append(this.sessionState.get(decodeString(""))).append(decodeString("")).toString());
            return true;
        }
        // Extended greeting branch, gated like the branch above. Its reply names localDomain and
        // adds further lines, one of them only when allowRelay is set, and it turns on esmtpMode
        // so that later sender and recipient lines have their parameters kept.
        if (nextToken.equalsIgnoreCase(decodeString(""))) {
            if (!this.sessionState.containsKey(decodeString(""))) {
                if (nextToken2 == null) {
                    this.sendReply(new StringBuffer().append(decodeString("")).append(stringTokenizer).toString());
                    this.logger.log(8, new StringBuffer().append(decodeString("")).append(stringTokenizer).toString());
                    return true;
                }
                this.sessionState.put(decodeString(""), nextToken);
                this.sessionState.put(decodeString(""), nextToken2);
                this.sendReply(new StringBuffer().append(decodeString("")).append(this.localDomain).append(" ").append(decodeString("")).append(nextToken2).append(decodeString("")).append(this.sessionState.get(decodeString(""))).append("").toString());
                this.logger.log(8, new StringBuffer().append(decodeString("")).append(this.localDomain).append(" ").append(decodeString("")).append(nextToken2).append(decodeString("")).append(this.sessionState.get(decodeString(""))).append("").toString());
                if (this.allowRelay) {
                    this.sendReply(decodeString(""));
                }
                this.sendReply(decodeString(""));
                this.esmtpMode = true;
                return true;
            }
            this.sendReply(new StringBuffer().append(decodeString("")).append(this.sessionState.get(decodeString(""))).append(decodeString("")).toString());
            this.logger.log(8, new StringBuffer().append(decodeString("")).append(this.sessionState.get(decodeString(""))).append(decodeString("")).toString());
            return true;
        }
        // The authentication branch is taken only with allowRelay set; otherwise the line falls
        // through to the remaining comparisons. handleAuth sends its own replies, and its return
        // value is ignored here.
        if (nextToken.equalsIgnoreCase(decodeString(""))) {
            if (this.allowRelay) {
                this.handleAuth(s);
                return true;
            }
        }
        // Sender branch: it needs at least three tokens, a matching second token and an address in
        // the third.
        if (nextToken.equalsIgnoreCase(decodeString(""))) {
            if (countTokens > 2 && nextToken2 != null && nextToken2.equalsIgnoreCase(decodeString("")) && nextToken3 != null) {
                String trim = nextToken3;
                int index = trim.indexOf(60);
                int index2 = trim.indexOf(62);
                if (index != -1 && index2 != -1 && index < index2 && index2 < trim.length()) {
                    trim = trim.substring(index, index2 + 1);
                }
                if (trim.indexOf(60) != -1) {
                    trim = nextToken3.replace('<', ' ').replace('>', ' ').trim();
                }
                // isRelayDomain is true only when the address's login names a Mailing account. It
                // then records a state entry, and that result later exempts the sender from the
                // login match check.
                boolean b = this.isRelayDomain(trim);
                if (b) {
                    this.sessionState.put(decodeString(""), decodeString(""));
                }
                // These two early refusals depend only on which sessionState entries exist, so
                // they come before the address itself is validated.
                if (this.allowRelay && !this.sessionState.containsKey(decodeString(""))) {
                    this.sendReply(decodeString(""));
                    this.logger.log(8, decodeString(""));
                    return true;
                }
                if (this.sessionState.containsKey(decodeString(""))) {
                    this.sendReply(decodeString(""));
                    this.logger.log(8, decodeString(""));
                    return true;
                }
                int index3 = nextToken3.indexOf(60);
                int index4 = nextToken3.indexOf(62);
                if (index3 != -1 && index4 != -1 && index3 < index4 && index4 < nextToken3.length()) {
                    nextToken3 = nextToken3.substring(index3, index4 + 1);
                }
                String lowerCase = nextToken3.replace('<', ' ').replace('>', ' ').trim().toLowerCase();
                this.logger.log(8, new StringBuffer().append(decodeString("")).append(lowerCase).toString());
                // An empty address such as "<>" skips every check and sets accountKnown true, so
                // checkRecipient treats the sender as having no local account.
                if (lowerCase.equals("")) {
                    this.accountKnown = true;
                }
                else {
                    // passesScan returns true when the spam checker flags the address, and the
                    // sender is then refused.
                    if (this.passesScan(lowerCase)) {
                        this.sendReply(new StringBuffer().append(decodeString("")).append(lowerCase).append(decodeString("")).toString());
                        this.logger.log(8, new StringBuffer().append(decodeString("")).append(lowerCase).append(decodeString("")).toString());
                        return true;
                    }
                    // 64 is '@'; an address without a domain part is refused with its own message.
                    if (lowerCase.indexOf(64) == -1) {
                        this.errorMessage = decodeString("");
                        this.sendReply(new StringBuffer().append(decodeString("")).append(lowerCase).append(" ").append(this.errorMessage).toString());
                        this.logger.log(8, new StringBuffer().append(decodeString("")).append(lowerCase).append(" ").append(this.errorMessage).toString());
                        return true;
                    }
                    // checkSender sets errorMessage and accountKnown, and checkRecipient and
                    // spoolMessage read both later.
                    if (!this.checkSender(lowerCase)) {
                        this.logger.log(7, new StringBuffer().append("").append(lowerCase).append("").append(this.errorMessage).toString());
                        this.sendReply(new StringBuffer().append(decodeString("")).append(this.errorMessage).toString());
                        return true;
                    }
                    // senderDomain is passed to spoolMessage when the body arrives.
                    this.senderDomain = Utils.getDomainFromEmail(lowerCase);
                    // With allowRelay, a sender that is not a Mailing account must have the
                    // authenticated login as its local part, compared case-insensitively. On a
                    // mismatch the login is dropped (loggedIn is cleared and two entries are
                    // removed), so the client must authenticate again.
                    if (this.allowRelay && !b) {
                        final String login = (String)this.sessionState.get(decodeString(""));
                        final String loginFromEmail = Utils.getLoginFromEmail(lowerCase);
                        if (PMConf.debugEnabled) {
                            System.out.println(new StringBuffer().append(decodeString("")).append(login).append(decodeString("")).append(loginFromEmail).toString());
                        }
                        if (!login.equalsIgnoreCase(loginFromEmail)) {
                            this.loggedIn = false;
                            this.sessionState.remove(decodeString(""));
                            this.sessionState.remove(decodeString(""));
                            this.sendReply(decodeString(""));
                            this.logger.log(8, decodeString(""));
                            return true;
                        }
                    }
                }
                // Storing the sender is what lets the recipient branch proceed.
                this.sessionState.put(decodeString(""), lowerCase);
                this.sendReply(new StringBuffer().append(decodeString("")).append(lowerCase).append(decodeString("")).toString());
                this.logger.log(8, new StringBuffer().append(decodeString("")).append(lowerCase).append(decodeString("")).toString());
                if (this.esmtpMode) {
                    // keep whatever parameters follow the address
                    this.logger.log(new StringBuffer().append(decodeString("")).append(s).toString());
                    final String trim2 = s.substring(s.indexOf(62) + 1, s.length()).trim();
                    this.logger.log(new StringBuffer().append(decodeString("")).append(trim2).toString());
                    if (!trim2.equals("")) {
                        this.sessionState.put(decodeString(""), trim2);
                    }
                }
                return true;
            }
            // Reached when the sender line lacks the required tokens.
            this.sendReply(decodeString(""));
            this.logger.log(8, decodeString(""));
            return true;
        }
        // Recipient branch: allowed only once the checked sender entry exists. The address in the
        // third token is validated by checkRecipient and appended to the recipient list kept in
        // sessionState.
        if (nextToken.equalsIgnoreCase(decodeString(""))) {
            if (PMConf.debugEnabled) {
                System.out.println(new StringBuffer().append(decodeString("")).append(s).toString());
            }
            if (this.sessionState.containsKey(decodeString(""))) {
                String string;
                if ((string = nextToken2) == null) {
                    this.sendReply(decodeString(""));
                    if (PMConf.debugEnabled) {
                        System.out.println(decodeString(""));
                    }
                    this.logger.log(8, decodeString(""));
                    return true;
                }
                if (string.equalsIgnoreCase(decodeString("")) && nextToken3 != null) {
                    if (PMConf.debugEnabled) {
                        System.out.println(decodeString(""));
                    }
                    // The list is created on the first accepted recipient and written back after
                    // each addition; duplicates are kept here and collapsed later in spoolMessage.
                    Vector<String> vector = (Vector<String>)this.sessionState.get(decodeString(""));
                    if (vector == null) {
                        vector = new Vector<String>();
                    }
                    // Unlike the sender branch, this uses the whole third token with its brackets
                    // blanked, so any trailing text in that token stays in the address.
                    final String lowerCase2 = nextToken3.replace('<', ' ').replace('>', ' ').trim().toLowerCase();
                    this.logger.log(8, new StringBuffer().append(decodeString("")).append(lowerCase2).toString());
                    if (PMConf.debugEnabled) {
                        System.out.println(new StringBuffer().append(decodeString("")).append(this.domainPolicy.isValidAddress(lowerCase2)).toString());
                    }
                    this.logger.log(8, new StringBuffer().append(decodeString("")).append(this.domainPolicy.isValidAddress(lowerCase2)).toString());
                    if (PMConf.debugEnabled) {
                        // In debug mode checkRecipient runs twice, and each run may overwrite
                        // errorMessage.
                        System.out.println(new StringBuffer().append(decodeString("")).append(this.checkRecipient(lowerCase2)).toString());
                    }
                    final boolean b2 = this.checkRecipient(lowerCase2);
                    // On refusal, the reply and log carry errorMessage from checkRecipient, and
                    // the recipient is not added.
                    if (!b2) {
                        this.sendReply(new StringBuffer().append(decodeString("")).append(lowerCase2).append(decodeString("")).append(this.errorMessage).toString());
                        this.logger.log(7, new StringBuffer().append(" ").append(lowerCase2).append(decodeString("")).append(this.errorMessage).toString());
                        return true;
                    }
                    if (this.esmtpMode) {
                        // Same parameter extraction as for the sender, keyed by the recipient
                        // address so that spoolMessage can attach the parameters to that
                        // recipient.
                        final String trim3 = s.substring(s.indexOf(62) + 1, s.length()).trim();
                        this.logger.log(new StringBuffer().append(decodeString("")).append(trim3).append(decodeString("")).append(lowerCase2).toString());
                        if (!trim3.equals("")) {
                            this.rcptParams.put(lowerCase2, trim3);
                        }
                    }
                    vector.addElement(lowerCase2);
                    this.sessionState.put(decodeString(""), vector);
                    this.sendReply(new StringBuffer().append(decodeString("")).append(lowerCase2).append(decodeString("")).toString());
                    return true;
                }
                else {
                    // Reached when the second token does not match or no address follows it.
                    this.sendReply(decodeString(""));
                    if (PMConf.debugEnabled) {
                        System.out.println(decodeString(""));
                    }
                    this.logger.log(8, decodeString(""));
                    return true;
                }
            }
            else {
                // Reached when no sender has been recorded yet.
                this.sendReply(decodeString(""));
                if (PMConf.debugEnabled) {
                    System.out.println(decodeString(""));
                }
                this.logger.log(8, decodeString(""));
                return true;
            }
        }
        // Answered with a fixed reply and no change of state.
        if (nextToken.equalsIgnoreCase(decodeString(""))) {
            this.sendReply(decodeString(""));
            return true;
        }
        // Clears per-message state through resetSession, which keeps an authenticated login.
        if (nextToken.equalsIgnoreCase(decodeString(""))) {
            this.resetSession();
            this.sendReply(decodeString(""));
            return true;
        }
        // Body branch: two sessionState entries must be present, and each missing one gets its own
        // refusal. An intermediate reply is sent before spoolMessage reads the body from the
        // connection, and the session is reset whether spooling succeeds or fails, with a separate
        // reply for each outcome.
        if (nextToken.equalsIgnoreCase(decodeString(""))) {
            if (!this.sessionState.containsKey(decodeString(""))) {
                this.sendReply(decodeString(""));
                this.logger.log(8, decodeString(""));
                return true;
            }
            if (!this.sessionState.containsKey(decodeString(""))) {
                this.sendReply(decodeString(""));
                return true;
            }
            this.sendReply(decodeString(""));
            this.logger.log(8, decodeString(""));
            final boolean spoolMessage = this.spoolMessage(this.senderDomain.trim());
            if (spoolMessage) {
                this.resetSession();
                this.sendReply(decodeString(""));
                this.logger.log(8, decodeString(""));
                return true;
            }
            this.resetSession();
            this.sendReply(decodeString(""));
            this.logger.log(8, decodeString(""));
            return true;
        }
        // Closing branch: it replies with a stored greeting value and returns false, which ends
        // run's loop and leads to the socket being closed.
        if (nextToken.equalsIgnoreCase(decodeString(""))) {
            this.sendReply(new StringBuffer().append(decodeString("")).append(this.sessionState.get(decodeString(""))).append(decodeString("")).toString());
            this.logManager.openLog(DefinedLogConfig.logSlot0);
            return false;
        }
        // Any first token not matched above gets this reply, which echoes the token.
        this.sendReply(new StringBuffer().append(decodeString("")).append(this.sessionState.get(decodeString(""))).append(decodeString("")).append(nextToken).toString());
        this.logger.log(8, new StringBuffer().append(decodeString("")).append(this.sessionState.get(decodeString(""))).append(decodeString("")).append(nextToken).toString());
        return true;
    }
    
    /**
     * Runs one authentication exchange for the mechanism named by the token at position 2 of the
     * line, which must match one of two keywords; a session that already holds the checked entry
     * is refused. Both mechanisms leave a base64 user name in s2 and an encoded password in
     * initLogPriv, and the shared tail decodes them and passes them to authenticate. The method
     * returns false when it stops early and true once authenticate has run, whatever the outcome.
     */
    private boolean handleAuth(final String s) {
        String s2 = "";
        String initLogPriv = "";
        final String token = Utils.getToken(s, " ", 2);
        if (!decodeString("").equalsIgnoreCase(token) && !decodeString("").equalsIgnoreCase(token)) {
            this.sendReply(decodeString(""));
            return false;
        }
        if (this.sessionState.containsKey(decodeString(""))) {
            this.sendReply(decodeString(""));
            return false;
        }
        // First mechanism: the initial response is the base64 token at position 3. After a
        // challenge, the client's next line goes through PMCrypto.decrypt, and its last occurrence
        // in the decoded response marks where the user name ends. For example, if the response
        // decodes to "\0ann\0pw" and the line decrypts to "pw", lastIndex is 5 and the prefix
        // "\0ann\0" is re-encoded so that it passes through the same decoding as the other
        // mechanism.
        if (token.equalsIgnoreCase(decodeString(""))) {
            try {
                final String token2 = Utils.getToken(s, " ", 3);
                final String s3 = new String(Base64Codec.decode(token2.toCharArray()));
                this.sendReply(new StringBuffer().append(decodeString("")).append(new String(Base64Codec.encode(decodeString("").getBytes()))).toString());
                try {
                    initLogPriv = this.connection.readLine();
                    final int lastIndex = s3.lastIndexOf(new String(PMCrypto.decrypt(initLogPriv)));
                    // When the password text is not found, the method returns without sending any
                    // reply.
                    if (lastIndex == -1) {
                        return false;
                    }
                    s2 = new String(Base64Codec.encode(s3.substring(0, lastIndex).getBytes()));
                }
                catch (IOException obj) {
                    this.logger.log(6, new StringBuffer().append(decodeString("")).append(obj).toString());
                    if (PMConf.debugEnabled) {
                        System.out.println(new StringBuffer().append(decodeString("")).append(obj).toString());
                    }
                    return false;
                }
            }
            catch (Exception e) {
                this.logger.info(new StringBuffer().append(decodeString("")).append(e).toString());
                return false;
            }
        }
        else if (token.equalsIgnoreCase(decodeString(""))) {
            this.sendReply(new StringBuffer().append(decodeString("")).append(new String(Base64Codec.encode(decodeString("").getBytes()))).toString());
            this.sendReply(new StringBuffer().append(decodeString("")).append(new String(Base64Codec.encode(decodeString("").getBytes()))).toString());
            try {
                s2 = this.connection.readLine();
                initLogPriv = this.connection.readLine();
            }
            catch (IOException e) {
                this.logger.log(6, new StringBuffer().append(decodeString("")).append(e).toString());
                if (PMConf.debugEnabled) {
                    System.out.println(new StringBuffer().append(decodeString("")).append(e).toString());
                }
                return false;
            }
        }
        final char[] charArray = s2.toCharArray();
        final char[] charArray2 = initLogPriv.toCharArray();
        if (PMConf.debugEnabled) {
            System.out.println(new StringBuffer().append(decodeString("")).append(s2).append(decodeString("")).append("********").toString());
        }
        // The user name is base64-decoded and its NUL characters removed, so "\0ann\0" becomes
        // "ann"; the password line goes through PMCrypto.decrypt and the same NUL removal. Debug
        // output masks the password.
        final String s4 = s2 = this.stripNulls(new String(Base64Codec.decode(charArray)));
        if (PMConf.debugEnabled) {
            System.out.println(decodeString(""));
            System.out.println(new StringBuffer().append(decodeString("")).append((Object)charArray2).toString());
            System.out.println(decodeString(""));
        }
        final String s5 = initLogPriv = this.stripNulls(new String(PMCrypto.decrypt(String.valueOf(charArray2))));
        if (PMConf.debugEnabled) {
            System.out.println(decodeString(""));
            System.out.println(new StringBuffer().append(decodeString("")).append("********").toString());
            System.out.println(decodeString(""));
        }
        if (PMConf.debugEnabled) {
            System.out.println(new StringBuffer().append(decodeString("")).append(s4).append(decodeString("")).append("********").toString());
        }
        // On success, the mechanism and user name are stored and loggedIn is set, which
        // resetSession honours; on failure, errorMessage from authenticate is sent and logged.
        boolean b = this.authenticate(s4, s5);
        if (b) {
            this.loggedIn = true;
            this.sessionState.put(decodeString(""), token);
            this.sessionState.put(decodeString(""), s4);
            this.sendReply(decodeString(""));
            return true;
        }
        this.sendReply(new StringBuffer().append(decodeString("")).append(this.errorMessage).toString());
        this.logger.log(6, new StringBuffer().append(decodeString("")).append(s4).append("").append(this.errorMessage).toString());
        return true;
    }
    
    /**
     * Receives the message body and queues it. It writes a data file holding a generated trace
     * header followed by the body, then a CTLFile with the sender, its parameters, the subject,
     * each distinct recipient classified by domain policy, per-recipient parameters and the size.
     * Failures while writing the body, closing the writers or creating the control file delete
     * both files through cleanupFiles, send an error reply and return false. For a sender with a
     * local account, it also enforces the size limit and updates statistics.
     */
    private boolean spoolMessage(final String s) {
        if (PMConf.debugEnabled) {
            System.out.println(decodeString(""));
        }
        final String userDir = PMConf.getUserDir();
        // Both file names share this timestamp-based stem and differ only in their suffix, so the
        // two files of one message can be paired; the same stem names the lock.
        final String timeStamp = MailProcessor2.appendTimeStamp(decodeString(""));
        this.controlFilePath = new StringBuffer().append(userDir).append(timeStamp).append(decodeString("")).toString();
        this.dataFilePath = new StringBuffer().append(userDir).append(timeStamp).append(decodeString("")).toString();
        final MailDataWriter mailDataWriter = new MailDataWriter();
        FileWriter fileWriter = null;
        BufferedWriter bufferedWriter = null;
        final Hashtable<String, String> hashtable = new Hashtable<String, String>();
        new MailProcessor2();
        this.transaction = new MemoryLock(timeStamp);
        // A failed registration is only logged, and spooling continues.
        if (!this.accessPolicy.register(this.transaction)) {
            this.logger.log(6, new StringBuffer().append(decodeString("")).append(timeStamp).toString());
        }
        try {
            fileWriter = new FileWriter(this.dataFilePath);
            bufferedWriter = new BufferedWriter(fileWriter);
            if (PMConf.debugEnabled) {
                System.out.println(decodeString(""));
            }
            // The trace header combines a sessionState value, the client's address, the default
            // account, the server name, the local address and the current time in asctime form.
            final String header = new StringBuffer().append(decodeString("")).append((String)this.sessionState.get(decodeString(""))).append(decodeString("")).append(this.connection.getRemote().getHostAddress()).append(decodeString("")).append(this.domainPolicy.getDefaultAccount()).append(decodeString("")).append(PMConf.serverName).append(decodeString("")).append(this.connection.getLocal().getHostAddress()).append(decodeString("")).append(MailUtils.asctime()).toString();
            bufferedWriter.write(new StringBuffer().append(header).append(decodeString("")).toString());
            // copyDataStream reads the body from the connection into the writer. Its boolean
            // result is only printed in debug mode, and the subject it captured is read later for
            // the control file.
            final boolean copyDataStream = mailDataWriter.copyDataStream(this.connection, bufferedWriter, false, true);
            if (PMConf.debugEnabled) {
                System.out.println(new StringBuffer().append(decodeString("")).append(copyDataStream).toString());
            }
        }
        catch (IOException obj) {
            this.cleanupFiles();
            this.sendReply(decodeString(""));
            this.logger.log(6, new StringBuffer().append(decodeString("")).append(this.sessionState.get(decodeString(""))).append("").append(obj).toString());
            if (PMConf.debugEnabled) {
                System.out.println(new StringBuffer().append(decodeString("")).append(obj).toString());
            }
            return false;
        }
        // The writers are flushed and closed before the file length is taken below, so the size
        // covers the whole body.
        try {
            if (bufferedWriter != null) {
                bufferedWriter.flush();
            }
            if (bufferedWriter != null) {
                bufferedWriter.close();
            }
            if (fileWriter != null) {
                fileWriter.close();
            }
        }
        catch (IOException ex) {
            this.cleanupFiles();
            this.sendReply(decodeString(""));
            this.logger.log(6, new StringBuffer().append(decodeString("")).append(this.sessionState.get(decodeString(""))).append("").append(ex).toString());
            if (PMConf.debugEnabled) {
                System.out.println(decodeString(""));
            }
            return false;
        }
        CTLFile ctlFile;
        try {
            ctlFile = new CTLFile(this.controlFilePath);
        }
        catch (IOException e) {
            if (PMConf.debugEnabled) {
                System.out.println(new StringBuffer().append(decodeString("")).append(e).toString());
            }
            this.sendReply(decodeString(""));
            this.cleanupFiles();
            this.logger.log(6, new StringBuffer().append(decodeString("")).append(this.sessionState.get(decodeString(""))).append("").append(e).toString());
            return false;
        }
        // This is the sender stored by the sender branch; the optional entry added next holds its
        // extended parameters.
        ctlFile.setSender((String)this.sessionState.get(decodeString("")));
        if (this.sessionState.get(decodeString("")) != null) {
            ctlFile.setSenderParam((String)this.sessionState.get(decodeString("")));
        }
        ctlFile.setSubject(mailDataWriter.getMailSubject());
        // Copying the list into a Hashtable's keys removes duplicates, so the same address
        // accepted twice yields a single control entry; the cast relies on the recipient branch
        // having stored a Vector.
        final Enumeration<String> elements = ((Vector<String>)this.sessionState.get(decodeString(""))).elements();
        while (elements.hasMoreElements()) {
            hashtable.put(elements.nextElement(), "");
        }
        if (PMConf.debugEnabled) {
            System.out.println(decodeString(""));
        }
        final Enumeration<String> keys = hashtable.keys();
        while (keys.hasMoreElements()) {
            final String recipient = keys.nextElement();
            try {
                if (PMConf.debugEnabled) {
                    System.out.println(decodeString(""));
                }
                // Classification order matters: isValidLocalAddress is tried first and gives
                // RCPT_THIRD, then isValidAddress gives RCPT_LOCAL, and anything else becomes
                // RCPT_REMOTE.
                if (this.domainPolicy.isValidLocalAddress(recipient)) {
                    if (PMConf.debugEnabled) {
                        System.out.println(decodeString(""));
                    }
                    if (PMConf.debugEnabled) {
                        System.out.println(new StringBuffer().append(recipient).append(decodeString("")).toString());
                    }
                    ctlFile.addRcpt(CTLFile.RCPT_THIRD, recipient);
                    System.out.println(new StringBuffer().append(recipient).append(decodeString("")).append(this.domainPolicy.isValidLocalAddress(recipient)).toString());
                }
                else if (this.domainPolicy.isValidAddress(recipient)) {
                    ctlFile.addRcpt(CTLFile.RCPT_LOCAL, recipient);
                }
                else {
                    ctlFile.addRcpt(CTLFile.RCPT_REMOTE, recipient);
                }
            }
            catch (AddressException e) {
                if (PMConf.debugEnabled) {
                    System.out.println(new StringBuffer().append(decodeString("")).append(e).toString());
                }
            }
        }
        if (PMConf.debugEnabled) {
            System.out.println(decodeString(""));
        }
        // Parameters kept in extended mode are attached to the control file by recipient address.
        final Enumeration keys2 = this.rcptParams.keys();
        while (keys2.hasMoreElements()) {
            final String paramName = (String)keys2.nextElement();
            ctlFile.setRcptParam(paramName, (String)this.rcptParams.get(paramName));
        }
        final File file = new File(this.dataFilePath);
        final long length = file.length();
        // The file length is narrowed to int, so only lengths up to 2,147,483,647 bytes are
        // recorded unchanged.
        ctlFile.setSize((int)length);
        try {
            ctlFile.save();
        }
        catch (IOException e) {
            this.sendReply(decodeString(""));
            this.logger.log(6, new StringBuffer().append(decodeString("")).append(this.sessionState.get(decodeString(""))).append("").append(e).toString());
            if (PMConf.debugEnabled) {
                System.out.println(decodeString(""));
            }
            return false;
        }
        // Runs only when the sender has a local account, that is when accountKnown is false.
        if (!this.accountKnown) {
            final AccessSettings accessSettings = (AccessSettings)this.addressBook.findAccount(this.normalizeLogin((String)this.sessionState.get(decodeString(""))));
            if (accessSettings != null && accessSettings.hasSizeLimit()) {
                // The limit is in kilobytes: a limit of 100 gives 102400 bytes. A 102401-byte data
                // file yields n2 = 1, so both files are deleted and the message is refused, while
                // exactly 102400 bytes gives 0 and passes.
                final long n = accessSettings.getSizeLimit() * 1024;
                int n2 = 0;
                if (length < n) {
                    n2 = -1;
                }
                else if (length == n) {
                    n2 = 0;
                }
                else if (length > n) {
                    n2 = 1;
                }
                if (n2 > 0) {
                    file.delete();
                    new File(this.controlFilePath).delete();
                    this.sendReply(decodeString(""));
                    return false;
                }
            }
            // The sender's account is looked up again through the saved control file; without an
            // account or a mailbox, the method returns false with no reply.
            final Account account = this.addressBook.findAccount(this.normalizeLogin(ctlFile.getSender()));
            if (account == null) {
                return false;
            }
            final MailStatistics mailbox = account.getMailbox();
            final MailStatistics statistics = this.addressBook.getStatistics();
            if (mailbox == null) {
                return false;
            }
            final int size = ctlFile.getSize();
            // Counters change only when the control file has RCPT_LOCAL recipients. The server
            // totals and the sender's mailbox each gain one message and its size, and the mailbox
            // is marked changed.
            if (ctlFile.getRcpts(CTLFile.RCPT_LOCAL).size() > 0) {
                statistics.addSentMessages(1);
                statistics.addSentBytes(size);
                statistics.addMessages(1);
                statistics.addBytes(size);
                mailbox.addSentMessages(1);
                mailbox.addSentBytes(size);
                mailbox.addMessages(1);
                mailbox.addBytes(ctlFile.getSize());
                mailbox.setChanged(true);
            }
            this.mailQueue.update();
        }
        // A failed unregister is only logged; the message stays queued.
        if (!this.accessPolicy.unregister(this.transaction)) {
            this.logger.log(6, new StringBuffer().append(decodeString("")).append(timeStamp).toString());
        }
        SocketStatusWriter.getInstance();
        // For each recipient, a line built from two resource strings, the sender and the recipient
        // is passed to the shared StringValueHolder.
        final Iterator iterator = ctlFile.getRcpts().iterator();
        while (iterator.hasNext()) {
            StringValueHolder.getInstance().setValue(new StringBuffer().append(this.getResource(decodeString(""))).append(" ").append(ctlFile.getSender()).append(" ").append(this.getResource(decodeString(""))).append(" ").append((String)iterator.next()).toString());
        }
        return true;
    }
    
    /**
     * Clears all entries and restores the three that initialize seeded. The two authentication
     * entries read beforehand are put back only when loggedIn is true, so an authenticated client
     * stays authenticated across messages while sender and recipients are dropped.
     */
    private void resetSession() {
        final String s = (String)this.sessionState.get(decodeString(""));
        final String s2 = (String)this.sessionState.get(decodeString(""));
        this.sessionState.clear();
        this.sessionState.put(decodeString(""), this.greeting);
        this.sessionState.put(decodeString(""), this.extendedGreeting);
        this.sessionState.put(decodeString(""), this.remoteHost);
        if (this.loggedIn) {
            this.sessionState.put(decodeString(""), s2);
            this.sessionState.put(decodeString(""), s);
        }
    }
    
    private String normalizeLogin(final String s) {
        if (s.indexOf(64) == -1) {
            return s.toLowerCase();
        }
        String substring = s.substring(0, s.indexOf(64));
        if (License.checkSmsPeriod()) {
            final int dot = substring.indexOf(46);
            if (dot != -1) {
                final String substring2 = substring.substring(dot + 1, substring.length());
                try {
                    // The configuration is reloaded on every call that reaches this point.
                    PostmasterConfig.load();
                }
                catch (Exception ex) {
                    // a failed reload leaves the current settings in place
                }
                final String headerText = PostmasterConfig.getHeaderText();
                // An empty header text turns the substitution off.
                if (headerText.length() > 0) {
                    if (substring2.equals(headerText.substring(0, headerText.indexOf(64)))) {
                        substring = substring2;
                    }
                }
            }
        }
        return substring.toLowerCase();
    }
    
    /**
     * Accepts only when checkSender passes for the user name, an account exists for the name
     * exactly as given, that account is a MailRule, and MailStore.checkPassword confirms the
     * password. A Mailing account or a wrong password returns false without setting errorMessage,
     * so the reply carries whatever text an earlier check left.
     */
    private boolean authenticate(final String s, final String s2) {
        if (!this.checkSender(s)) {
            return false;
        }
        final Account account = this.addressBook.findAccount(s);
        if (account == null) {
            if (PMConf.debugEnabled) {
                System.out.println(new StringBuffer().append(decodeString("")).append(s).toString());
            }
            this.errorMessage = new StringBuffer().append(decodeString("")).append(s).append(decodeString("")).toString();
            return false;
        }
        if (account instanceof MailRule) {
            if (this.addressBook.checkPassword(s, s2)) {
                this.errorMessage = decodeString("");
                return true;
            }
        }
        return false;
    }
    
    /**
     * Decides whether an address may send. An empty local part is refused, and a domain that is
     * not local is accepted without touching accountKnown. For a local domain, accountKnown is
     * cleared. If no account exists, the sender is refused when default keep-copy is set and
     * otherwise accepted with accountKnown set true. An existing account must be a Mailing or
     * MailRule, valid at the current date, allowed to send externally or locally, and inside its
     * schedule window; each refusal sets errorMessage.
     */
    private boolean checkSender(final String s) {
        final String normalizeLogin = this.normalizeLogin(s);
        final String domainFromEmail = Utils.getDomainFromEmail(s);
        if (normalizeLogin.trim().equals("")) {
            return false;
        }
        if (!this.domainPolicy.isLocalDomain(domainFromEmail)) {
            return true;
        }
        final Account account = this.addressBook.findAccount(normalizeLogin);
        this.accountKnown = false;
        if (account == null) {
            if (this.domainPolicy.isDefaultKeepCopy()) {
                if (PMConf.debugEnabled) {
                    System.out.println(new StringBuffer().append(decodeString("")).append(normalizeLogin).toString());
                }
                this.errorMessage = new StringBuffer().append(decodeString("")).append(normalizeLogin).append("").toString();
                return false;
            }
            this.accountKnown = true;
            return true;
        }
        if (!(account instanceof Mailing) && !(account instanceof MailRule)) {
            if (PMConf.debugEnabled) {
                System.out.println(new StringBuffer().append(decodeString("")).append(normalizeLogin).toString());
            }
            this.errorMessage = decodeString("");
            return false;
        }
        if (!account.isValidAt(new Date())) {
            this.errorMessage = decodeString("");
            return false;
        }
        // The schedule result is computed before the rights check but decides last, so a refusal
        // for missing rights takes precedence over one for timing.
        boolean inSchedule = false;
        if (account instanceof MailRule) {
            inSchedule = ((MailRule)account).inWindowNow();
        }
        else if (account instanceof Mailing) {
            inSchedule = ((Mailing)account).isWithinSchedule();
        }
        final AccessSettings accessSettings = (AccessSettings)account;
        if (!accessSettings.canSendExternal() && !accessSettings.canSendLocal()) {
            this.errorMessage = decodeString("");
            return false;
        }
        if (inSchedule) {
            return true;
        }
        this.errorMessage = decodeString("");
        return false;
    }
    
    /**
     * Decides whether recipient s may receive mail from the stored sender. A recipient without '@'
     * counts as local. For a non-local recipient, strictMode decides while accountKnown is true,
     * and otherwise the sender needs the external-send right. For a local recipient, a sender with
     * a local account needs the local-send right. Then a missing recipient account is refused only
     * when its domain keeps copies, and an existing one must be valid now, accept mail if it is a
     * MailRule, and be receiving if it is a Mailing.
     */
    private boolean checkRecipient(final String s) {
        // s3 is the sender stored by the sender branch, which may be empty.
        final String s3 = (String)this.sessionState.get(decodeString(""));
        AccessSettings accessSettings = null;
        if (PMConf.debugEnabled) {
            System.out.println(new StringBuffer().append(decodeString("")).append(s).toString());
        }
        // If the sender lookup throws, the recipient is refused only when the sender's domain is
        // local; otherwise checking continues with accessSettings left null.
        try {
            accessSettings = (AccessSettings)this.addressBook.findAccount(this.normalizeLogin(s3));
        }
        catch (Exception ex) {
            if (this.domainPolicy.isLocalDomain(Utils.getDomainFromEmail(s3))) {
                if (PMConf.debugEnabled) {
                    System.out.println(decodeString(""));
                }
                return false;
            }
        }
        final String normalizeLogin = this.normalizeLogin(s);
        final String domainFromEmail = Utils.getDomainFromEmail(s);
        if (PMConf.debugEnabled) {
            System.out.println(new StringBuffer().append(decodeString("")).append(domainFromEmail).toString());
        }
        if (normalizeLogin.trim().equals("")) {
            return false;
        }
        boolean localRecipient;
        if (s.indexOf(64) != -1) {
            localRecipient = this.domainPolicy.isLocalDomain(domainFromEmail);
            if (PMConf.debugEnabled) {
                System.out.println(new StringBuffer().append(decodeString("")).append(s).append(decodeString("")).append(localRecipient).toString());
            }
        }
        else {
            localRecipient = true;
        }
        if (!localRecipient) {
            if (this.accountKnown) {
                // With strictMode set, both conditions lead to acceptance, and without it the
                // recipient is refused, so strictMode alone decides here.
                if (s3.equals("") && this.strictMode) {
                    return true;
                }
                if (!this.strictMode) {
                    this.errorMessage = decodeString("");
                    return false;
                }
                return true;
            }
            if (!accessSettings.canSendExternal()) {
                this.errorMessage = new StringBuffer().append(decodeString("")).append(s3).append(decodeString("")).append(decodeString("")).toString();
                return false;
            }
            return true;
        }
        if (!this.accountKnown) {
            if (!accessSettings.canSendLocal()) {
                this.errorMessage = new StringBuffer().append(decodeString("")).append(s3).append(decodeString("")).append(decodeString("")).toString();
                return false;
            }
        }
        final Account account2 = this.addressBook.findAccount(normalizeLogin);
        if (account2 == null) {
            final boolean keepCopy = this.domainPolicy.isKeepCopy(domainFromEmail);
            if (keepCopy) {
                this.errorMessage = new StringBuffer().append(decodeString("")).append(s3).append(decodeString("")).append(decodeString("")).append(normalizeLogin).append(decodeString("")).toString();
                return false;
            }
            return true;
        }
        else {
            if (!account2.isValidAt(new Date())) {
                this.errorMessage = new StringBuffer().append(decodeString("")).append(s3).append(decodeString("")).append(decodeString("")).toString();
                return false;
            }
            if (account2 instanceof MailRule) {
                if (!((MailRule)account2).acceptsMail()) {
                    this.errorMessage = new StringBuffer().append(decodeString("")).append(s3).append(decodeString("")).append(decodeString("")).toString();
                    return false;
                }
                return true;
            }
            else {
                if (account2 instanceof Mailing) {
                    if (!((Mailing)account2).isReceiving()) {
                        this.errorMessage = new StringBuffer().append(decodeString("")).append(s3).append(decodeString("")).append(decodeString("")).toString();
                        return false;
                    }
                }
                return true;
            }
        }
    }
    
    /**
     * Returns true only when the address's normalized login belongs to a Mailing account; unknown
     * addresses and other account types give false.
     */
    private boolean isRelayDomain(final String s) {
        final String normalizeLogin = this.normalizeLogin(s);
        final Account account = this.addressBook.findAccount(normalizeLogin);
        if (account == null) {
            return false;
        }
        if (account instanceof Mailing) {
            return true;
        }
        return false;
    }
    
    /**
     * Writes one reply line. An IOException is swallowed, with a stack trace only in debug mode,
     * so callers carry on as if the reply had been sent.
     */
    private void sendReply(final String s) {
        try {
            if (PMConf.debugEnabled) {
                System.out.println(new StringBuffer().append(decodeString("")).append(s).toString());
            }
            this.connection.println(s);
        }
        catch (IOException obj) {
            if (PMConf.debugEnabled) {
                System.out.println(decodeString(""));
            }
            if (PMConf.debugEnabled) {
                obj.printStackTrace();
            }
        }
    }
    
    /**
     * Returns false for an unknown login. For MailRule or Mailing accounts, s2 is compared with
     * two keywords, each tied to one permission (external or local sending), and a match without
     * that permission refuses; every other case returns true.
     */
    private boolean checkAccess(final String s, final String s2) {
        final String normalizeLogin = this.normalizeLogin(s);
        final Account account = this.addressBook.findAccount(normalizeLogin);
        if (account == null) {
            if (PMConf.debugEnabled) {
                System.out.println(new StringBuffer().append(decodeString("")).append(normalizeLogin).toString());
            }
            return false;
        }
        if (account instanceof MailRule) {
            final MailRule mailRule = (MailRule)account;
            if (decodeString("").equals(s2) && !mailRule.canSendExternal()) {
                return false;
            }
            if (decodeString("").equals(s2) && !mailRule.canSendLocal()) {
                return false;
            }
        }
        if (account instanceof Mailing) {
            final Mailing mailing = (Mailing)account;
            if (decodeString("").equals(s2) && !mailing.canSendExternal()) {
                return false;
            }
            if (decodeString("").equals(s2) && !mailing.canSendLocal()) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * True only when PM-only mode is off, scanning is enabled and spamChecker.check flags the
     * address; a null address is checked as an empty string. A true result makes the sender branch
     * refuse.
     */
    private boolean passesScan(String s) {
        if (QSMConf.isPMOnlyMode()) {
            return false;
        }
        boolean checkResult = false;
        if (!this.scanEnabled) {
            return false;
        }
        if (s == null) {
            s = "";
        }
        if (this.spamChecker.check(s)) {
            checkResult = true;
        }
        if (PMConf.debugEnabled) {
            System.out.println(new StringBuffer().append(decodeString("")).append(checkResult).toString());
        }
        return checkResult;
    }
    
    /**
     * Closes log slot 0, then deletes the current spool's control and data files if they exist;
     * the result of deleting the control file is printed only in debug mode.
     */
    private void cleanupFiles() {
        final File file = new File(this.controlFilePath);
        final File file2 = new File(this.dataFilePath);
        this.logManager.closeLog(DefinedLogConfig.logSlot0);
        if (file.exists()) {
            final boolean delete = file.delete();
            if (PMConf.debugEnabled) {
                System.out.println(new StringBuffer().append(decodeString("")).append(delete).toString());
            }
        }
        if (file2.exists()) {
            if (PMConf.debugEnabled) {
                System.out.println(decodeString(""));
            }
            file2.delete();
        }
    }
    
    /**
     * Removes NUL characters; a string that is empty or made only of NULs is returned unchanged.
     */
    private final String stripNulls(final String s) {
        final char[] charArray = s.toCharArray();
        int n;
        // n counts leading NUL characters; when it reaches the length, the input is returned as
        // is.
        for (n = 0; n < s.length() && s.charAt(n) == '\0'; ++n) {}
        if (n == s.length()) {
            return s;
        }
        final StringBuffer sb = new StringBuffer();
        // Copying starts one position before the first non-NUL character, which changes nothing
        // because every NUL is filtered; for example, "\0ann\0pw" gives n = 1, starts at 0 and
        // yields "annpw".
        for (int i = (n > 0) ? (n - 1) : 0; i < s.length(); ++i) {
            if (s.charAt(i) != '\0') {
                sb.append(charArray[i]);
            }
        }
        return sb.toString();
    }
    
    /**
     * True only when License.getSmsFlag returns 1.
     */
    private boolean isLicensed() {
        return License.getSmsFlag() == 1;
    }
    
    /**
     * Looks the key up in the language resources and trims the result; a failure inside the try,
     * such as resources being null, leaves the empty default.
     */
    public String getResource(final String s) {
        String s2 = "";
        try {
            s2 = (String)this.resources.get(s);
        }
        catch (Exception obj) {
            if (PMConf.debugEnabled) {
                System.out.println(decodeString(""));
                System.out.println(new StringBuffer().append(decodeString("")).append(s).toString());
                System.out.println(decodeString(""));
            }
        }
        return s2.trim();
    }
    
    /**
     * XORs each character with a rotating five-value key.
     */
    private static String decodeString(final String s) {
        // The guard is needed because the do-while body runs before its condition and would
        // otherwise index position 0 of an empty array.
        if (s.length() == 0) return s;
        final char[] charArray = s.toCharArray();
        final int length = charArray.length;
        int i = 0;
        do {
            int n3;
            // The key position is the character index modulo 5, so index 7 uses the value from
            // case 2 and index 10 starts the cycle again.
            switch (i % 5) {
                case 0: {
                    n3 = 14;
                    break;
                }
                case 1: {
                    n3 = 65;
                    break;
                }
                case 2: {
                    n3 = 37;
                    break;
                }
                case 3: {
                    n3 = 44;
                    break;
                }
                default: {
                    n3 = 75;
                    break;
                }
            }
            charArray[i] = (char)(charArray[i] ^ n3);
            ++i;
        } while (i < length);
        return new String(charArray);
    }
}
