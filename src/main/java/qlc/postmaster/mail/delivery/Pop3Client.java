/*
 * Talks to a mail server over a line-based socket: it opens the connection and reads the greeting,
 * sends single-line commands, and classifies each reply by the prefix it starts with. connect()
 * has to run first, because every command method writes to the connection it creates; quit() or
 * disconnect() closes it. Most command methods store the first reply line through setLastResponse
 * and log traffic through logLine or logError, which switch to the debug log when verbose is set.
 * On I/O failure they mostly clear active and publish a status line built from logTag, a localized
 * resource and host and port. retrieveList() fills the lines vector that hasMatch(), isMatched()
 * and getLines() read later, and retrieveMessage() streams message text while reporting progress
 * to the shared MailProgressMonitor.
 */
package qlc.postmaster.mail.delivery;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.util.Hashtable;
import java.util.Vector;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.framework.PostmasterSettings;
import qlc.postmaster.mail.report.MailProgressMonitor;
import qlc.postmaster.net.SocketConnection;
import qlc.postmaster.util.DefinedLogConfig;
import qlc.postmaster.util.StringValueHolder;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.log.LogManager;
import qlc.qsm.log.Logger;
import qlc.qsm.log.SocketStatusWriter;
import qlc.postmaster.util.Base64Codec;

/**
 * This class does the socket connection to the mail server and parses its
 * replies.
 */

public class Pop3Client {

    /**
     * Static, so every instance shares one port; the first constructor and setPort overwrite it
     * for all of them, and connect() throws while it is 0.
     */
    public static int port;

    /**
     * Static like port, so it is shared by every instance; connect() throws while it is null.
     */
    public static String host;

    /**
     * Last response read from the server
     */
    public String lastResponse;

    /**
     * Set to true by retrieveList when a collected line matches; nothing here sets it back to
     * false, and isMatched reports it.
     */
    private boolean matched;

    /**
     * Stays null until connect() creates it; setTimeout and getTimeout check for that, but the
     * command methods and disconnect() use it directly and so need a prior connect().
     */
    private SocketConnection connection;

    private boolean connected;

    // message status writer
    private SocketStatusWriter statusWriter;

    // cleared when the communication with the server fails
    public boolean active;

    /**
     * Settings object looked up from the bootstrap registry; its default account name is appended
     * to the login and list commands.
     */
    private PostmasterSettings account;

    private LogManager logManager;

    /**
     * Normal log for protocol traffic; logError and logLine use it unless verbose is set.
     */
    private Logger log;

    /**
     * Log used instead of log while verbose is set.
     */
    protected Logger debugLog;

    private final boolean loggingEnabled = true;

    /**
     * Lines collected from the multi-line reply read by retrieveList().
     */
    private Vector lines;

    /**
     * Shared switch that sends logging to debugLog, takes precedence when logTag is chosen, and in
     * retrieveMessage turns off progress updates and the statusDirty abort.
     */
    public static boolean verbose = false;

    /**
     * Maps resource names to localized text and is filled once in the constructor; if loading
     * fails it stays null, and getResource then returns an empty string for every name.
     */
    private Hashtable resources = null;

    /**
     * Prefix for status lines; the constructor replaces its first value at the end, depending on
     * verbose and MailProgressMonitor.smtpEnabled.
     */
    private String logTag;

    /**
     * Resolves the settings object and the log manager from the bootstrap registry, opens the
     * normal and debug logs, loads the localized resources, stores the server address in the
     * shared static fields and finally chooses logTag.
     */
    public Pop3Client(String server, int serverPort) {
        logTag = decryptString("");
        matched = false;
        statusWriter = SocketStatusWriter.getInstance();
        active = true;

        account = (PostmasterSettings) (PostMasterBootstrap.getRegistered(decryptString("")));
        logManager = (LogManager) PostMasterBootstrap
        .getRegistered(decryptString(""));
        log = logManager.openLog(DefinedLogConfig.logSlot2);

        debugLog = ((LogManager) PostMasterBootstrap
        .getRegistered(decryptString(""))).openLog(DefinedLogConfig.logSlot11);

        lines = new Vector();
        try {
            LangResourceWrapper langOb = null;
            // With Logger.debugOut set, the shared PMConf.langWrapper is passed over and a new
            // wrapper is built from PMConf.langDict; the same happens when the shared wrapper is
            // null.
            if (!Logger.debugOut) {
                langOb = PMConf.langWrapper;
            }
            if (langOb == null)
                langOb = new LangResourceWrapper(PMConf.langDict);
            resources = langOb.getAllResourcesHash(decryptString(""));
            langOb = null;
        } catch (Exception ex) {
            // A failed resource load is swallowed so construction still completes; the stack trace
            // is printed only in debug mode.
            if (PMConf.debugEnabled)
                ex.printStackTrace();
        }
        // Assign the server address
        this.port = serverPort;
        this.host = server;
        // verbose is tested first, so it decides the tag even when smtpEnabled is also set.
        if (verbose) {
            logTag = decryptString("");
        } else if (MailProgressMonitor.smtpEnabled) {
            logTag = decryptString("");
        } else {
            logTag = decryptString("");
        }
    }

    /**
     * Same setup as the public constructor, but it leaves the shared host and port unchanged, so
     * setHost and setPort, or an earlier constructor call, must have supplied them before
     * connect().
     */
    Pop3Client() {
        logTag = decryptString("");
        matched = false;
        statusWriter = SocketStatusWriter.getInstance();
        active = true;

        account = (PostmasterSettings) (PostMasterBootstrap.getRegistered(decryptString("")));
        logManager = (LogManager) PostMasterBootstrap
        .getRegistered(decryptString(""));
        log = logManager.openLog(DefinedLogConfig.logSlot2);

        debugLog = ((LogManager) PostMasterBootstrap
        .getRegistered(decryptString(""))).openLog(DefinedLogConfig.logSlot11);

        lines = new Vector();
        try {
            LangResourceWrapper langOb = null;
            if (!Logger.debugOut) {
                langOb = PMConf.langWrapper;
            }
            if (langOb == null)
                langOb = new LangResourceWrapper(PMConf.langDict);
            resources = langOb.getAllResourcesHash(decryptString(""));
            langOb = null;
        } catch (Exception ex) {
            if (PMConf.debugEnabled)
                ex.printStackTrace();
        }

        if (verbose) {
            logTag = decryptString("");
        } else if (MailProgressMonitor.smtpEnabled) {
            logTag = decryptString("");
        } else {
            logTag = decryptString("");
        }
    }

    /**
     * Sends the login command with the default account and reads the
     * (possibly multi-line) reply.
     *
     * @return true if login is successful and false otherwise.
     */
    public boolean login() {

        // Sends one command and needs a multi-line answer: success requires a first line with the
        // continuation prefix and a final line with the success prefix.
        String temp = null;

        try {

            // The command is a decoded prefix followed by the default account name, and the same
            // text goes to the log through logError, not at level 6.
            connection.println(decryptString("") + account.getDefaultAccount());
            logError(decryptString("") + account.getDefaultAccount());

            // read from server
            temp = connection.readLine();
            // readLine returns null once the stream has ended; login then returns false but leaves
            // active and the status line untouched.
            if (temp == null) {
                logError(decryptString(""));
                return false;
            }
            setLastResponse(temp);
            logLine(6, temp);

            // A first line without the continuation prefix falls through to the final return
            // false; otherwise lines are read until one no longer has that prefix, and that line
            // alone decides the result.
            if (temp.startsWith(decryptString(""))) {
                // skip the continuation lines
                while (temp.startsWith(decryptString(""))) {
                    temp = connection.readLine();
                    logLine(6, temp);
                }
                if (temp.startsWith(decryptString(""))) {
                    return true;
                }
                // A rejected final line is logged a second time before the method returns false.
                logLine(6, temp);
                return false;
            }

        } catch (IOException e) {
            // On an I/O error login publishes a status and returns false but, unlike most other
            // commands, leaves active set.
            setStatus(logTag
                    + getResource(decryptString(""))
                    + decryptString("")
                    + host
                    + ""
                    + port
                    + "");
            logError(decryptString("") + e);
            return false;
        }

        // return
        return false;

    }

    /**
     * Sends the list command and collects the continuation lines of the reply
     * in the lines vector.
     *
     * @return true if the list could be retrieved and false otherwise.
     */
    public boolean retrieveList() {

        // Sends the list command for the default account and expects a multi-line reply whose body
        // lines are stored in lines, then scans them to set matched.
        String temp = null;

        try {

            connection.println(decryptString("") + account.getDefaultAccount());
            logLine(6, decryptString("") + account.getDefaultAccount());

            // read the server's response
            temp = connection.readLine();
            // End of stream here counts as a lost connection: the status is published and active
            // is cleared.
            if (temp == null) {
                logError(decryptString(""));
                setStatus((logTag
                        + getResource(decryptString(""))
                        + decryptString("")
                        + host
                        + ""
                        + port
                        + ""));
                active = false;
                return false;
            }
            setLastResponse(temp);
            logLine(6, temp);

            // Without the continuation prefix on the first line nothing is added to lines and the
            // method returns false.
            if (!temp.startsWith(decryptString(""))) {
                return false;
            }

            // collect the continuation lines without their four-character prefix
            while (temp.startsWith(decryptString(""))) {
                temp = connection.readLine();
                logLine(6, temp);
                StringBuffer sb = new StringBuffer(temp);
                sb.delete(0, 4);
                lines.addElement(sb.toString());
            }

            // The terminating line has to carry the success prefix; otherwise the lines already
            // collected stay in the vector and the result is false.
            if (!temp.startsWith(decryptString(""))) {
                logLine(6, temp);
                return false;
            }

            String str = null;
            // Each stored line is upper-cased and checked for a leading constant plus either of
            // two other constants. A match only sets matched, because both paths return true once
            // the reply was accepted.
            for (int i = 0; i < lines.size(); i++) {

                str = new String((String) lines.elementAt(i));
                str = str.toUpperCase();
                if (str.startsWith(decryptString(""))) {
                    if ((str.toUpperCase().indexOf(decryptString("")) != -1)
                            || (str.toUpperCase().indexOf(decryptString("")) != -1)) {
                        matched = true;
                        return true;
                    }
                }
            }

            return true;

        } catch (IOException e) {
            logError(decryptString("") + e);
            setStatus((logTag
                    + getResource(decryptString(""))
                    + decryptString("")
                    + host
                    + ""
                    + port
                    + ""));
            return false;
        }
    }

    /**
     * Sends the quit command and closes the socket on success.
     *
     * @return true if quit command is success and false otherwise.
     */
    public boolean quit() {

        // isSuccess stays false unless the reply carries the success prefix, and only then is the
        // socket closed.
        String temp = null;
        boolean isSuccess = false;

        try {

            // send the command
            connection.println(decryptString(""));
            logLine(6, decryptString(""));

            // retrieve the data
            temp = connection.readLine();

            if (temp == null) {
                logError(decryptString(""));
                setStatus(logTag + getResource(decryptString(""))
                        + decryptString("") + host + "" + port
                        + "");
                active = false;
                return isSuccess;
            }
            setLastResponse(temp);
            logLine(6, temp);
            logMessage(decryptString("") + temp);

            // On a rejected quit the raw reply goes into the status and the socket stays open, so
            // a caller may still call disconnect().
            if (temp.startsWith(decryptString(""))) {
                // Close the socket
                connection.closeSocket();
                isSuccess = true;
            } else
                setStatus(logTag + " " + temp);

        }

        catch (IOException e) {
            logError(decryptString("") + e);
            setStatus(logTag
                    + getResource(decryptString(""))
                    + decryptString("")
                    + host
                    + ""
                    + port
                    + "");
            // After an I/O error the socket is not closed here; active is cleared and false is
            // returned.
            active = false;
        }

        return isSuccess;
    }

    /**
     * True once any retrieveList call on this instance found a matching line.
     */
    public boolean isMatched() {
        return matched;
    }

    // Authenticate the user
    public boolean authenticate(String login, String password) {

        // The first reply chooses the scheme. Without the expected prefix, one line with login, a
        // literal and the password Base64-encoded together is sent. With it, login and password
        // are sent as two separate Base64 lines, and the reply after the password decides.
        String temp = null;
        boolean isAuthenticated = false;

        try {
            connection.println(decryptString(""));
            logLine(6, decryptString(""));
            temp = connection.readLine();
            // If the first reply is missing the method returns false and publishes a status, but
            // active stays set on this path.
            if (temp == null) {
                logError(decryptString(""));
                setStatus(logTag
                        + getResource(decryptString(""))
                        + decryptString("")
                        + host
                        + ""
                        + port
                        + "");
                setStatus(logTag + temp);
                return isAuthenticated;
            }
            setLastResponse(temp);
            logMessage(decryptString("")
                    + temp);
            logLine(6, temp);
            if (!temp.startsWith(decryptString(""))) {
                String auth = "";
                auth += login + "" + password;
                // getBytes() uses the platform default charset before encoding; for example the
                // two bytes of "ab" encode to the four characters "YWI=".
                char[] userPass = Base64Codec.encode(auth.getBytes());
                connection.println(decryptString("") + new String(userPass));
                // Only the command prefix is logged, never the encoded credentials.
                logLine(6, decryptString(""));
                temp = connection.readLine();
                logLine(6, temp);
                if (temp.startsWith(decryptString(""))) {
                    isAuthenticated = true;
                }
            } else {
                char[] username = Base64Codec.encode(login.getBytes());
                char[] pass = Base64Codec.encode(password.getBytes());

                connection.println(new String(username));
                // The reply to the username line is read but not checked; only the reply after the
                // password decides the result.
                temp = connection.readLine();

                logLine(6, new String(username));
                connection.println(new String(pass));

                // The password line is logged as a fixed mask so the secret never reaches the log.
                logLine(6, "********");

                temp = connection.readLine();
                if (temp == null) {
                    logError(decryptString(""));
                    setStatus(logTag
                            + getResource(decryptString(""))
                            + decryptString("")
                            + host
                            + ""
                            + port
                            + "");
                    active = false;
                    return isAuthenticated;
                }
                logLine(6, temp);

                // A rejected password puts the server's reply into the status line; a missing
                // reply was already handled above by clearing active.
                if (temp.startsWith(decryptString("")))
                    isAuthenticated = true;
                else {
                    isAuthenticated = false;
                    setStatus(logTag + temp);
                }
            }
        } catch (IOException e) {
            logError(decryptString("") + e);
            setStatus(logTag
                    + getResource(decryptString(""))
                    + decryptString("")
                    + host
                    + ""
                    + port
                    + "");
            active = false;
        }
        return isAuthenticated;
    }

    /**
     * Sends the transfer command, then writes the lines of the given stream to
     * the server and reads the final reply.
     *
     * @param in1 stream with the message content
     * @return boolean has the result TRUE in case of success and FALSE in case
     *         of failure
     */
    public boolean retrieveMessage(InputStream in1) {

        // Sends the transfer command, copies the stream line by line once the reply is accepted,
        // ends the data with two lines and then reads a final reply that decides the result.
        String temp = null;

        try {

            connection.println(decryptString(""));
            logLine(6, decryptString(""));

            // read the reply
            temp = connection.readLine();
            // A blank reply is treated as no reply at all, so it takes the lost-connection path
            // below.
            if (temp != null && temp.trim().equals("")) {
                if (PMConf.debugEnabled) {
                    System.out.println(logTag
                            + decryptString(""));
                }
                temp = null;
            }

            if (temp == null) {
                // Log Error
                logError(decryptString(""));
                setStatus((getResource(decryptString("")) + " " + getResource(decryptString(""))
                        + decryptString("") + host + "" + port
                        + ""));

                active = false;
                return false;
            }

            logLine(6, temp);
            setLastResponse(temp);

            if (!temp.startsWith(decryptString(""))) {
                setStatus(getResource(decryptString("")) + " " + temp);
                return false;
            }

            // The stream is decoded with the platform default charset, and readLine strips each
            // line terminator before println adds its own.
            BufferedReader br = new BufferedReader(new InputStreamReader(
                    in1));

            String line = "";

            // number of characters sent so far
            int sentChars = 0;
            // lines sent since the last progress update
            int linesSinceUpdate = 0;

            MailProgressMonitor prog = MailProgressMonitor.getInstance();

            if (!verbose) {
                prog.setSmtpMsgProgress(sentChars);
            }

            while ((line = br.readLine()) != null) {
                if (line.startsWith("")) {
                    line = "" + line;
                }

                // stop sending once the monitor flags a status change
                if (MailProgressMonitor.statusDirty && !verbose) {
                    // The abort check runs before the current line is sent, so the line that sees
                    // the flag is never transmitted.
                    break;
                }

                // Send the line
                connection.println(line);
                // Counts characters, not bytes, and excludes line terminators; for example the
                // lines "Hello" and "World!" leave sentChars at 11.
                sentChars = sentChars + line.length();

                if (!verbose) {
                    if (linesSinceUpdate == 10) {
                        prog.setSmtpMsgProgress(sentChars);
                        linesSinceUpdate = 0;
                    } else {
                        linesSinceUpdate++;
                    }
                    if (PMConf.debugEnabled) {
                        System.out.println(logTag
                                + decryptString("") + sentChars);
                    }
                }
            }

            // After an abort the method returns false without sending the two terminating lines.
            if (MailProgressMonitor.statusDirty && !verbose) {
                setStatus(logTag + " "
                        + getResource(decryptString("")));
                return false;
            }

            // Both terminating lines are sent, but only one log entry is written for them.
            connection.println("");
            connection.println("");
            logLine(6, "");

            if (!verbose) {
                // Without smtpEnabled, the monitor first receives the final total and is then
                // reset to 0 for the next message.
                if (!MailProgressMonitor.smtpEnabled) {
                    MailProgressMonitor.getInstance().setSmtpMsgProgress(sentChars);
                    MailProgressMonitor.getInstance().setSmtpMsgProgress(0);
                } else if (PMConf.debugEnabled) {
                    setStatus(" " + logTag + " "
                            + getResource(decryptString("")));
                }
            }

            String response;
            // This inner try separates a read timeout (SocketTimeoutException is a subclass of
            // InterruptedIOException) from other failures; the status lines here leave out host
            // and port.
            try {
                response = connection.readLine();

            } catch (InterruptedIOException tex) {
                // Log the error
                logError(decryptString(""));
                // raise an error
                setStatus(decryptString(""));
                active = false;
                return false;
            } catch (Exception intex) {
                logError(decryptString("") + intex);
                setStatus(decryptString("") + intex);
                active = false;
                return false;
            }

            // A blank final reply is handled like a missing one: it is logged and active is
            // cleared.
            if (response != null && response.trim().equals("")) {
                if (PMConf.debugEnabled) {
                    System.out.println(logTag
                            + decryptString(""));
                }
                response = null;
            }

            if (response == null) {
                logError(decryptString(""));
                active = false;
                return false;
            }

            setLastResponse(response);
            logLine(6, response);
            if (PMConf.debugEnabled)
                System.out.println(" " + logTag + decryptString(""));

            // The transfer counts as successful only when the final reply has the success prefix.
            if (!response.startsWith(decryptString(""))) {
                setStatus(logTag + " " + temp);
                return false;
            }

            if (PMConf.debugEnabled) {
                System.out
                .println(" "
                        + logTag
                        + decryptString(""));
            }
            return true;

        }

        catch (InterruptedIOException tex) {
            // These handlers come before the IOException handler because both exception types
            // extend IOException and would otherwise never be reached; all three clear active and
            // append the exception text to the status.
            logError(decryptString("") + tex);
            setStatus(logTag
                    + getResource(decryptString(""))
                    + decryptString("")
                    + host
                    + ""
                    + port
                    + ""
                    + tex);
            active = false;
            return false;
        } catch (SocketException ex) {
            logError(decryptString("") + ex);
            setStatus(logTag
                    + getResource(decryptString(""))
                    + decryptString("")
                    + host
                    + ""
                    + port
                    + ""
                    + ex);
            active = false;
            return false;
        } catch (IOException e) {
            logError(decryptString("") + e);
            setStatus(logTag
                    + getResource(decryptString(""))
                    + decryptString("")
                    + host
                    + ""
                    + port
                    + ""
                    + e);
            active = false;
            return false;
        }
    }

    /**
     * The Connect method is used to make a socket connection to the server.
     *
     * @throws IOException Throws when no host or port is set.
     */
    public boolean connect() throws IOException {

        String temp = null;
        // Missing address data raises an IOException outside the try block, so the caller receives
        // it, whereas connection failures below return false.
        if (host == null || port == 0)
            throw new IOException();
        try {

            // Connect to the server
            connection = new SocketConnection(host, port);
            // The connection exists from this point, so disconnect() can close it even when the
            // greeting is rejected.
            logLine(6, decryptString("") + host + "" + port);
            setStatus(logTag + " "
                    + getResource(decryptString("")) + " " + host + "" + port);

            // Read the greeting
            temp = connection.readLine();
            // A greeting that never arrives clears active and returns false, but the new socket is
            // left open.
            if (temp == null) {
                logError(decryptString(""));
                setStatus(logTag + getResource(decryptString(""))
                        + decryptString("") + host + "" + port
                        + "");
                active = false;
                return false;
            }
            logLine(6, temp);
            // lastMsg holds the first greeting line plus a decoded suffix, and each further
            // greeting line adds only another suffix; the text of those later lines goes only to
            // the log.
            String lastMsg = temp + decryptString("");

            // Skip the continuation lines of the greeting
            if (temp.startsWith(decryptString(""))) {
                while (temp.startsWith(decryptString(""))) {
                    temp = connection.readLine();
                    logLine(6, temp);
                    lastMsg = lastMsg + decryptString("");
                }
            }
            setLastResponse(lastMsg);

            // Check whether the connection is successful or not
            if (!temp.startsWith(decryptString(""))) {
                setStatus(logTag + " " + temp);
                disconnect();
                return false;
            }

            return true;

        } catch (IOException e) {
            logError(decryptString("") + e);
            setStatus(logTag
                    + getResource(decryptString(""))
                    + decryptString("")
                    + host
                    + ""
                    + port
                    + "");
            active = false;
            return false;
        }

    }

    /**
     * This method closes the resource associated with socket connection.
     *
     * @return true on successfully disconnecting from the server. Returns false
     *         on any IO error;
     */
    public boolean disconnect() {
        // Closes whatever connect() created; when that close throws, active is cleared and false
        // is returned.
        boolean isDisconnected = false;

        try {
            connection.closeSocket();
            isDisconnected = true;
        } catch (IOException e) {
            logError(decryptString("") + e);
            setStatus(logTag
                    + getResource(decryptString(""))
                    + decryptString("")
                    + host
                    + ""
                    + port
                    + "");
            active = false;
        }
        return isDisconnected;

    }

    /**
     * Sets the host of the server to connect to.
     *
     * @param server The name of the host (or IP address in string form).
     */
    public void setHost(String server) {
        host = server;
    }

    /**
     * Sets the port of the server to connect to.
     *
     * @param serverPort The port number.
     */
    public void setPort(int serverPort) {
        port = serverPort;
    }

    /**
     * Sets the timeout on the socket connection, if there is one.
     *
     * @param timeout The timeout value.
     */
    public void setTimeout(int timeout) {
        // Before connect() this does nothing; if the socket rejects the value, the status line is
        // published and active is cleared.
        if (connection != null) {
            try {
                connection.setTimeout(timeout);
            } catch (SocketException e) {
                logError(decryptString(""));
                setStatus(logTag
                        + getResource(decryptString(""))
                        + decryptString("")
                        + host
                        + ""
                        + port
                        + "");
                active = false;
            }
        }
    }

    /**
     * Gets the timeout on the socket connection.
     *
     * @return The timeout, or 0 if there is no connection or it cannot be read.
     */
    public int getTimeout() {
        // A failed read is only logged; the caller gets 0, the same value as when no connection
        // exists.
        if (connection != null) {
            try {
                return connection.getTimeout();
            } catch (SocketException e) {
                logError(decryptString(""));
            }
        }
        return 0;
    }

    /******************************************************************
     *
     * To send the commands to the server
     *
     *****************************************************************/
    public boolean sendCommand(String cmd) {

        // In debug mode the command is printed to standard output before it is sent.
        if (PMConf.debugEnabled) {
            System.out.println(decryptString("") + cmd);
        }

        // Strings
        String temp = null;
        boolean isSuccess = false;

        try {
            // Send the command to server
            connection.println(decryptString("") + cmd);
            logLine(6, decryptString("") + cmd);

            // Read the response
            temp = connection.readLine();
            // A blank reply counts as no reply and takes the lost-connection path.
            if (temp != null && temp.trim().equals("")) {
                if (PMConf.debugEnabled) {
                    System.out.println(logTag
                            + decryptString(""));
                }
                temp = null;
            }
            if (temp == null) {
                logError(decryptString(""));
                setStatus(logTag + getResource(decryptString(""))
                        + decryptString("") + host + "" + port
                        + "");
                active = false;
                return isSuccess;
            }
            setLastResponse(temp);
            logLine(6, temp);
            if (PMConf.debugEnabled) {
                System.out.println(decryptString("")
                        + temp);
            }

            // A reply without the success prefix returns false without publishing a status, unlike
            // sendCheck.
            if (temp.startsWith(decryptString(""))) {
                isSuccess = true;
            } else
                isSuccess = false;

            // Free
            temp = null;

        } catch (IOException e) {
            logError(decryptString("") + e);
            setStatus((logTag
                    + getResource(decryptString("")) + decryptString("") + host + ""
                    + port
                    + ""));
            active = false;
        }

        // return
        return isSuccess;

    }

    /******************************************************************
     *
     * To send the commands to the server, accepting either of two replies
     *
     *****************************************************************/
    public boolean sendCheck(String cmd) {

        // Strings
        String temp = null;
        // Behaves like sendCommand, but accepts a reply that starts with either of two prefixes
        // and publishes the reply text when neither matches.
        boolean isSuccess = false;

        try {
            // Send the command to server
            connection.println(decryptString("") + cmd);
            logLine(6, decryptString("") + cmd);

            // Read the response
            temp = connection.readLine();
            if (temp != null && temp.trim().equals("")) {
                if (PMConf.debugEnabled) {
                    System.out.println(logTag + decryptString(""));
                }
                temp = null;
            }
            if (temp == null) {
                logError(decryptString(""));
                setStatus((logTag
                        + getResource(decryptString(""))
                        + decryptString("")
                        + host
                        + ""
                        + port
                        + ""));

                active = false;
                return isSuccess;
            }
            setLastResponse(temp);
            logLine(6, temp);
            // Either prefix counts as success; any other reply goes into the status line.
            if (temp.startsWith(decryptString("")) || temp.startsWith(decryptString(""))) {
                isSuccess = true;
            } else {
                setStatus(logTag + " " + temp);
            }
            temp = null;

        } catch (IOException e) {
            logError(decryptString("") + e);
            setStatus((logTag
                    + getResource(decryptString("")) + decryptString("") + host + ""
                    + port + ""));
            active = false;
        }
        // return
        return isSuccess;

    }

    /**
     * Scans the lines collected by every earlier retrieveList call on this instance for an
     * upper-cased line that starts with a constant; with an empty vector the result is false.
     */
    public boolean hasMatch() throws IllegalStateException {


        for (int i = 0; i < lines.size(); i++) {

            String str = new String((String) lines.elementAt(i));
            str = str.toUpperCase();

            if (str.startsWith(decryptString(""))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Sends a fixed command with no argument and reports whether the single reply line has the
     * success prefix.
     */
    public boolean verify() {

        String temp = null;
        boolean isSuccess = false;

        try {
            connection.println(decryptString(""));
            logLine(6, decryptString(""));

            // read the server's response
            temp = connection.readLine();
            if (temp == null) {
                logError(decryptString(""));
                setStatus(logTag
                        + getResource(decryptString(""))
                        + decryptString("")
                        + host
                        + ""
                        + port
                        + "");

                active = false;
                return isSuccess;
            }
            setLastResponse(temp);
            logLine(6, temp);

            if (temp.startsWith(decryptString(""))) {
                isSuccess = true;
            }

        } catch (IOException e) {
            logError(decryptString("") + e);
            setStatus(logTag
                    + getResource(decryptString(""))
                    + decryptString("")
                    + host
                    + ""
                    + port
                    + "");
            active = false;
        }
        // return
        return isSuccess;
    }

    /**
     * Returns the field itself, not a copy, so changes the caller makes also affect hasMatch and
     * later retrieveList scans.
     */
    public Vector getLines() {
        return lines;
    }

    /**
     * Returns the raw first reply line without classifying it. At end of stream active is cleared
     * and null is stored as lastResponse and returned; an I/O error also returns null but leaves
     * lastResponse unchanged.
     */
    public String sendForResponse(String cmd) {

        // Strings
        String temp = null;

        try {
            // Send the command to server
            connection.println(decryptString("") + cmd);
            logLine(6, decryptString("") + cmd);

            // Read the response
            temp = connection.readLine();
            if (temp == null) {
                logError(decryptString(""));
                setStatus(logTag
                        + getResource(decryptString(""))
                        + decryptString("")
                        + host
                        + ""
                        + port
                        + "");
                active = false;
            }
            setLastResponse(temp);
            logLine(6, temp);

        } catch (IOException e) {
            logError(decryptString("") + e);
            setStatus(logTag
                    + getResource(decryptString(""))
                    + decryptString("")
                    + host
                    + ""
                    + port
                    + "");
            active = false;
            return null;
        }

        // return
        return temp;

    }

    /**
     * Forwards to logError, so these messages are logged without a level.
     */
    private void logMessage(String msg) {
        logError(msg);
    }

    /*
     * Sets the last response
     */
    public void setLastResponse(String temp) {
        lastResponse = temp;
    }

    /*
     * Gets the last response from the server for a request
     */
    public String getLastResponse() {
        return lastResponse;
    }

    /**
     * Returns the trimmed localized text, or an empty string when the name is absent or resources
     * never loaded; for example a stored value "  Sent " comes back as "Sent".
     */
    public String getResource(String resName) {
        String resourceValue = "";
        try {
            // If resources is null this throws a NullPointerException, which the catch below
            // absorbs, leaving the empty default.
            resourceValue = (String) resources.get(resName);
        } catch (Exception ex) {
            if (PMConf.debugEnabled) {
                System.out.println(decryptString(""));
                System.out.println(decryptString("") + resName);
                System.out.println(decryptString(""));
            }
        }
        if (resourceValue == null) {
            resourceValue = "";
        }

        if (PMConf.debugEnabled)
            System.out.println(decryptString("") + resName + decryptString("")
                    + resourceValue.trim());
        return resourceValue.trim();
    }

    /**
     * Message status writer function
     */
    private static void setStatus(String statusLine) {
        // Static and written to a shared StringValueHolder instance, so the most recent status
        // from any client replaces the previous one.
        StringValueHolder temp = StringValueHolder.getInstance();
        temp.setValue(statusLine);
    }

    private void logError(String msg) {
        // verbose sends the message to debugLog and returns early, so it never reaches both logs.
        if (verbose) {
            debugLog.log(msg);
            return;
        }
        log.log(msg);
    }

    private void logLine(int level, String msg) {
        // Same routing as logError but keeps the level; every call in this class passes 6.
        if (verbose) {
            debugLog.log(level, msg);
            return;
        }
        log.log(level, msg);
    }

    // decodes the XOR-obfuscated string constants; the first character is
    // decoded before the length is checked
    private static String decryptString(String s) {
        // The early return is needed because the do-while body reads cArray[0] before it checks
        // the length.
        if (s.length() == 0) return s;
        char[] cArray = s.toCharArray();
        int n1 = cArray.length;
        int i = 0;
        int key;
        do {
            // The key repeats every five characters by position, so characters 0, 5 and 10 use the
            // same key; applying this method twice to a string gives back the original, because
            // XOR with the same key undoes itself.
            switch (i % 5) {
            case 0:
                key = 63;
                break;
            case 1:
                key = 85;
                break;
            case 2:
                key = 88;
                break;
            case 3:
                key = 67;
                break;
            default:
                key = 32;
            }
            cArray[i] = (char) (cArray[i] ^ key);
            i++;
        } while (i < n1);
        return new String(cArray);
    }

}
