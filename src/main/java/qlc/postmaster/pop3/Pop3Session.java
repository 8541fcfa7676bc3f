/*
 * Serves one client of a POP3-style mail retrieval dialogue over a socket connection, from the
 * greeting to the end of the session. The constructor takes shared services from the bootstrap
 * registry and hands the session to the thread pool. The pool's call to run drives serve, which
 * reads lines and passes each to processCommand until it returns false. processCommand checks each
 * command against the current state, then reads or updates the per-session fields: the mailbox,
 * the deleted flags and totalSize. Login moves the session from the initial to the authorized
 * state by registering a per-user lock and opening the mailbox. run releases that lock and closes
 * the socket when serving ends, and flagged deletions reach the store only through commitDeletions
 * on quit.
 */
package qlc.postmaster.pop3;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.framework.PostmasterSettings;
import qlc.postmaster.framework.file.LockRegistry;
import qlc.postmaster.framework.file.MemoryLock;
import qlc.postmaster.mail.store.FolderFactory;
import qlc.postmaster.mail.store.MessageStore;
import qlc.postmaster.mail.store.MessageStoreException;
import qlc.postmaster.mail.store.StoreException;
import qlc.postmaster.net.SocketConnection;
import qlc.postmaster.store.Account;
import qlc.postmaster.store.MailRule;
import qlc.postmaster.store.MailStore;
import qlc.postmaster.util.DefinedLogConfig;
import qlc.postmaster.util.StringValueHolder;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.log.LogManager;
import qlc.qsm.log.Logger;
import qlc.qsm.log.SocketStatusWriter;
import qlc.qsm.util.Sequence;
import qlc.qsm.util.Utils;

/**
 * A POP3 server session.
 */
public class Pop3Session implements Runnable
{
    /** Socket connection to client. */
    private SocketConnection connection;

    /** User login name for session. */
    private String userName;

    /** User login password for session. */
    private String password;

    /** Indicates if messages were deleted during the current session. */
    private boolean[] deleted;

    /** Message collection for current session. */
    private MessageStore mailbox;

    /** Server connection name. */
    private String serverName;

    /** Socket read timeout in milliseconds. */
    private static int timeoutMillis = 20000;

    /** Log manager. */
    private LogManager logManager;

    /** Account service. */
    private MailStore accountStore;

    /** Authentication lock policy. */
    private LockRegistry authPolicy;

    /** Authenticated remote endpoint principal. */
    private MemoryLock principal;

    /** Total size of message collection for current session. */
    long totalSize;

    /** Initial session state. */
    private static String STATE_INITIAL = unscramble("");

    /** User authorized session state. */
    private static String STATE_AUTHORIZED = unscramble("");

    /** The current session state. */
    private String state = "";

    /** The logger to use for this class. */
    private Logger logger;

    /** The remote client's IP address. */
    private String remoteAddress;

    /**
     * The unique-id sequence manager.
     */
    private static Sequence sequence = new Sequence();

    /**
     * The timestamp that prefixes the password digest.
     */
    private String timestamp;

    /**
     * The three fixed lines that one processCommand branch sends after its positive status line;
     * this array is static, so every session shares it.
     */
    private static String[] responseLines = { unscramble(""),
        unscramble(""),
        unscramble("")
    };

    /**
     * Filled once in the constructor; it stays null if loading fails, and getResource tolerates
     * that by returning an empty string.
     */
    private Hashtable resources; // The language resources for this session

    private SocketStatusWriter statusWriter;

   /**
    * Constructs this POP3 session.
    * @param connection The socket connection from this session to the
    * remote client
    */
    public Pop3Session(SocketConnection connection)
    {
        // The log manager, account store, settings and lock registry are shared objects looked up
        // by key in the bootstrap registry rather than passed in.
        logManager = (LogManager)PostMasterBootstrap.getRegistered(unscramble(""));
        accountStore = (MailStore)PostMasterBootstrap.getRegistered(unscramble(""));

        // serverName is taken from the settings' default account and appears in the greeting and
        // in the quit reply.
        serverName =
            ((PostmasterSettings)PostMasterBootstrap.getRegistered(unscramble("")))
            .getDefaultAccount();

        userName = null;

        password = null;

        authPolicy = (LockRegistry)PostMasterBootstrap.getRegistered(unscramble(""));

        // principal stays null until openMailbox sets it, and run passes it to unregister even
        // when it is still null.
        principal = null;

        totalSize = 0;

        this.connection = connection;

        remoteAddress = connection.getRemote().getHostAddress();

        // The log slot opened here is closed at the end of run on the normal path.
        this.logger = logManager.openLog(DefinedLogConfig.logSlot1);

        statusWriter = SocketStatusWriter.getInstance();

        // Fill the language resources
        try
        {
            LangResourceWrapper rw = null;

            // When debugOut is set, the shared PMConf.langWrapper is bypassed and a fresh wrapper
            // is built from PMConf.langDict; otherwise the shared one is used unless it is null.
            if(!Logger.debugOut)
                rw = PMConf.langWrapper;

            if (rw == null)
            {
                rw = new LangResourceWrapper(PMConf.langDict);
            }

            // Any failure in this block is swallowed, leaving resources null.
            resources = rw.getAllResourcesHash(unscramble(""));
            rw = null;
        }
        catch(Exception e) {}

        // Start a worker thread for this session
        PMConf.threadPool.runThread(this);
    }

    /**
     * Thread run method to service client socket connection.
     */
    public void run()
    {
        // Serve commands from client
        try
        {
            // serve handles its own I/O failures and closes the socket itself; anything it still
            // throws lands in the catch below.
            serve();
        }
        catch (Throwable t)
        {
            // The account lock is released on both the failure path and the normal path, so a
            // later login for the same user is not refused by openMailbox's isRegistered check. A
            // false result is only logged, with the lock name when a lock exists.
            if (!authPolicy.unregister(principal))
            {
                if (principal != null)
                    logger.info(unscramble("") + principal.getName());
                else
                    logger.info(unscramble(""));
            }

            // The throwable is rethrown after the lock is released, so on this path the socket
            // close and closeLog below do not run.
            throw t;
        }

        if (!authPolicy.unregister(principal))
        {
            if (principal != null)
                logger.info(unscramble("") + principal.getName());
            else
                logger.info(unscramble(""));
        }

        // serve may already have closed the socket, so closing it again here is allowed and any
        // IOException is ignored.
        try
        {
            connection.closeSocket();
        }
        catch (IOException e) {}

        logManager.closeLog(DefinedLogConfig.logSlot1);
    }

    /**
     * Sends a positive response line to the client and logs it.
     * @param s Line to send to client.
     * @return true if successful
     */
    private boolean writeLine(String s)
    {
        // Both writers return false instead of throwing on a failed write. Most callers ignore
        // that result, so a broken link is noticed at the next readLine in serve.
        try
        {
            connection.println(unscramble("") + s);
            logger.log(unscramble("") + s);
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * Sends an error response line to the client and logs it.
     * @param s Line to send to client.
     * @return true if successful
     */
    private boolean writeResponse(String s)
    {
        // As in writeLine, the log entry is made only after println succeeds, so a failed send is
        // never logged as sent.
        try
        {
            connection.println(unscramble("") + s);
            logger.log(unscramble("") + s);
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * Serves the connection. Responds to client input until a session
     * quit or timeout occurs, or the communication link degrades.
     */
    private void serve()
    {
        String lineRead;

        // Send welcome to client
        writeLine(unscramble("") + serverName
                + " " + PMConf.getHostName()
                + unscramble(""));

        try
        {
            // The read timeout makes readLine give up after timeoutMillis of silence, 20 seconds
            // by default. A failure to set it is logged and serving continues without a timeout.
            connection.setTimeout(timeoutMillis);
        }
        catch (SocketException e)
        {
            if (PMConf.debug) System.out.println(unscramble("") + e);
            logger.log(6, unscramble(""));
        }

        try
        {
            // The state field starts as an empty string, so until this line isAllowedCommand
            // rejects every command.
            state = STATE_INITIAL;

            // processCommand returns false on end of stream (a null line) or after quit, which
            // ends this loop normally.
            do
            {
                lineRead = connection.readLine();
            }
            while (processCommand(lineRead));
        }
        catch (SocketException e)
        {
            // The catch order is required: SocketException and InterruptedIOException are
            // subclasses of IOException and must be caught before it.
            if (PMConf.debug) System.out.println(unscramble("") + e);
            logger.log(6, unscramble(""));

            writeResponse(unscramble(""));

            try
            {
                connection.closeSocket();
            }
            catch (IOException e1) {}
        }
        catch (InterruptedIOException e)
        {
            // A read timeout arrives as an InterruptedIOException; the client gets a final
            // response before the socket is closed.
            try
            {
                writeResponse(unscramble(""));
                connection.closeSocket();
            }
            catch (IOException e1) {}

            logger.log(6, unscramble(""));
        }
        catch (IOException e)
        {
            // Any other I/O failure closes the socket without a reply and logs the peer address.
            if (PMConf.debug) e.printStackTrace();

            logger.log(6, unscramble("")
                    + connection.getRemote().getHostAddress());

            try
            {
                connection.closeSocket();
            }
            catch (IOException e1) {}
        }
        catch (Exception e)
        {
            // Remaining exceptions, including store exceptions rethrown out of a command, are
            // logged and the socket is closed.
            if (PMConf.debug) System.out.println(unscramble("") + e);
            logger.log(6, unscramble(""));

            try
            {
                connection.closeSocket();
            }
            catch (Exception e1) {}
        }
    }

    /**
     * Commits pending deletions for this session.
     * @return true if successful
     */
    private boolean commitDeletions()
    {
        // mailbox.count() minus the undeleted count gives the number of flagged messages, so the
        // array fits exactly. For example, 5 messages with flags at indexes 1 and 3 give 5 - 3 = 2
        // and the array [2, 4], because store numbers are 1-based.
        try
        {
            int deletionCount = mailbox.count() - countMessages();
            int[] messagesToDelete = new int[deletionCount];
            int msgIndex = 0;

            for (int i = 0; i < deleted.length; i++)
            {
                if (deleted[i])
                {
                    messagesToDelete[msgIndex++] = i + 1;
                }
            }

            // All deletions go to the store in one call. On failure the error is logged with the
            // user name, and false makes the quit branch send an error and end the session.
            mailbox.deleteMessages(messagesToDelete);
        }
        catch (MessageStoreException e)
        {
            logger.log(6, unscramble("") + userName +
                    unscramble("") + e);
            return false;
        }

        return true;
    }

    /**
     * Processes a client command and writes a response.
     * @param line Command received from client
     * @return true if the session should continue, false to finish
     */
    private boolean processCommand(String line)
    throws IOException
    {
        String delimiters;

        StringTokenizer st;

        String command, commandArgument1 = null,
            commandArgument2 = null;

        int numArgs;

        // A null line means the client closed the stream, and returning false ends serve's loop.
        if (line == null) return false;

        // Matching uses the upper-cased copy, so commands are case-insensitive, while arguments
        // come from the original line and keep their case.
        command = line.toUpperCase();

        // Commands carrying credentials are logged without their arguments
        if (command.startsWith(unscramble("")))
        {
            logger.log(unscramble(""));
        }
        else
        {
            logger.log(unscramble("") + line);
        }

        // A command not permitted in the current state gets an error reply, but the session stays
        // open.
        if (isAllowedCommand(command))
        {
            // Parse out the command and any arguments
            delimiters = " ";
            // Arguments are split on spaces in the trimmed original line. The first token is the
            // command itself and is discarded, and tokens beyond the third are ignored.
            st = new StringTokenizer(line.trim(), delimiters);

            numArgs = st.countTokens();

            if (numArgs > 0)
            {
                st.nextToken();
            }

            if (numArgs > 1) commandArgument1 = st.nextToken();
            if (numArgs > 2) commandArgument2 = st.nextToken();

            if (command.startsWith(unscramble("")))
            {
                // The positive status line is sent first, then each entry of responseLines and a
                // closing line, each one logged.
                writeLine(unscramble(""));

                for (int i = 0; i < responseLines.length; i++)
                {
                    connection.println(responseLines[i]);
                    logger.log(unscramble("") + responseLines[i]);
                }

                connection.println("");
                logger.log(unscramble(""));

                return true;
            }
            else if (command.startsWith(unscramble("")))
            {
                if (commandArgument1 != null)
                {
                    // The name is only stored here; it is checked against the account store later,
                    // when the password arrives.
                    userName = commandArgument1;
                    writeLine(userName + unscramble(""));
                    return true;
                }

                writeResponse(unscramble(""));
                return true;
            }
            else if (command.startsWith(unscramble("")))
            {
                // A password is rejected until a name has been given.
                if (userName == null)
                {
                    writeResponse(unscramble(""));
                    return true;
                }

                if (commandArgument1 == null)
                {
                    password = null;
                    writeResponse(unscramble(""));
                    return true;
                }

                // The password is everything after the first five characters of the raw line, so
                // spaces inside it survive where the tokenizer would split them. commandArgument1
                // only proves that some argument exists.
                password = line.substring(5,line.length());

                // loginUser sends its own success or error reply, and the session continues either
                // way.
                loginUser();

                return true;
            }
            else if (command.startsWith(unscramble("")))
            {
                // Reports the undeleted count together with totalSize, which already excludes the
                // sizes of messages flagged in this session.
                writeLine(countMessages() + " " + totalSize);
                return true;
            }
            else if (command.startsWith(unscramble("")))
            {
                if (commandArgument1 == null)
                {
                    listSizes();
                    return true;
                }

                try
                {
                    // Out-of-range numbers are turned into NumberFormatException so they share the
                    // non-numeric error reply. With 5 messages, 0 and 6 both fail, while 1 to 5 go
                    // on to sendSize, which still refuses flagged messages.
                    int messageNumber = Integer.parseInt(commandArgument1);
                    if (messageNumber <= 0 || messageNumber > deleted.length)
                        throw new NumberFormatException();

                    sendSize(messageNumber);
                    return true;
                }
                catch (NumberFormatException e)
                {
                    writeResponse(unscramble(""));
                    return true;
                }
            }
            else if (command.startsWith(unscramble("")))
            {
                if (commandArgument1 == null)
                {
                    listUniqueIds();
                    return true;
                }

                try
                {
                    // The same range rule applies here; sendUniqueId replies with the number and
                    // the store's name for the message.
                    int messageNumber = Integer.parseInt(commandArgument1);
                    if (messageNumber <= 0 || messageNumber > deleted.length)
                        throw new NumberFormatException();

                    sendUniqueId(messageNumber);
                    return true;
                }
                catch (NumberFormatException e)
                {
                    writeResponse(unscramble(""));
                    return true;
                }
            }
            else if (command.startsWith(unscramble("")))
            {
                if ((commandArgument1 == null) || (commandArgument2 == null))
                {
                    writeResponse(unscramble(""));
                    return true;
                }

                try
                {
                    // The first argument must be a message number in range. The second is parsed
                    // only so that a non-numeric line count falls into the same error reply, and
                    // both are parsed again for the call below. A line count of zero or less sends
                    // just the headers.
                    int messageNumber = Integer.parseInt(commandArgument1);
                    if ((messageNumber > 0) && (messageNumber <= deleted.length))
                    {
                        messageNumber = Integer.parseInt(commandArgument2);
                    }
                    else throw new NumberFormatException();

                    sendMessageTop(Integer.parseInt(commandArgument1),
                            Integer.parseInt(commandArgument2));

                    return true;
                }
                catch (NumberFormatException e)
                {
                    writeResponse(unscramble(""));
                    return true;
                }
            }
            else if (command.startsWith(unscramble("")))
            {
                // commandArgument2 can only be set when commandArgument1 is, so this test amounts
                // to checking for a missing first argument.
                if ((commandArgument1 == null) && (commandArgument2 == null))
                {
                    writeResponse(unscramble(""));
                    return true;
                }

                int messageNumber;
                int skipCount = 0;

                try
                {
                    messageNumber = Integer.parseInt(commandArgument1);
                    if (messageNumber <= 0 || messageNumber > deleted.length)
                        throw new NumberFormatException();

                    // The optional second argument is a character offset. With it,
                    // sendMessageBytes sends the message from that offset; without it, sendMessage
                    // sends from the start.
                    if (commandArgument2 != null)
                        skipCount = Integer.parseInt(commandArgument2);
                }
                catch (NumberFormatException e)
                {
                    writeResponse(unscramble(""));
                    return true;
                }

                if (commandArgument2 == null)
                {
                    sendMessage(messageNumber);
                }
                else
                {
                    sendMessageBytes(messageNumber, (long) skipCount);
                }
                return true;
            }
            else if (command.startsWith(unscramble("")))
            {
                if (commandArgument1 == null)
                {
                    writeResponse(unscramble(""));
                    return true;
                }

                try
                {
                    int messageNumber = Integer.parseInt(commandArgument1);
                    // A message can be flagged only once, and a second attempt gets an error.
                    // Flagging subtracts the message's size from totalSize: sizes 100 and 200 give
                    // 300, and flagging message 2 leaves 100. The store is untouched until
                    // commitDeletions.
                    if (messageNumber > 0 && messageNumber <= deleted.length)
                    {
                        if (deleted[messageNumber - 1] == true)
                        {
                            writeResponse(unscramble(""));
                            return true;
                        }
                        else
                        {
                            deleted[messageNumber - 1] = true;
                            totalSize -= mailbox.sizeOf(messageNumber);
                            writeLine(unscramble("") +
                                    messageNumber +
                                    unscramble(""));
                            return true;
                        }
                    }
                    else throw new NumberFormatException();
                }
                catch (NumberFormatException e)
                {
                    writeResponse(unscramble(""));
                    return true;
                }
            }
            else if (command.startsWith(unscramble("")))
            {
                writeLine("");
                return true;
            }
            else if (command.startsWith(unscramble("")))
            {
                // Clears every deletion flag and recomputes totalSize from the store, undoing all
                // flagging done in this session.
                for (int i = 0; i < deleted.length; i++)
                {
                    deleted[i] = false;
                }

                totalSize = mailbox.totalSize();

                writeLine(unscramble(""));
                return true;
            }
            else if (command.startsWith(unscramble("")))
            {
                // Deletions are committed only when a mailbox was opened; a failed commit sends an
                // error and still ends the session.
                if (state.equals(STATE_AUTHORIZED))
                {
                    if (!commitDeletions())
                    {
                        writeResponse(unscramble("") +
                                userName);
                        return false;
                    }
                }

                writeLine(serverName + unscramble("") +
                        PMConf.getHostName() +
                        unscramble(""));
                // Returning false stops serve's loop, and run then closes the socket.
                return false;
            }

            // Reached by an allowed command that matches none of the branches above.
            writeResponse(unscramble(""));
            return true;
        }
        else
        {
            writeResponse(unscramble(""));
            return true;
        }
    }

    /**
     * Determines if a command is allowed in the current state.
     * @param command Command to check
     * @return true if command is allowed in the current state
     */
    private boolean isAllowedCommand(String command)
    {
        // Each state has its own fixed set of command prefixes, matched with startsWith on the
        // upper-cased line, so text after a prefix does not affect the check. Any other state
        // allows nothing, including the empty string held before serve sets STATE_INITIAL.
        if (state.equals(STATE_INITIAL))
        {
            return (command.startsWith(unscramble("")) ||
                    command.startsWith(unscramble("")) ||
                    command.startsWith(unscramble("")) ||
                    command.startsWith(unscramble("")) ||
                    command.startsWith(unscramble("")));
        }
        else if (state.equals(STATE_AUTHORIZED))
        {
            return (command.startsWith(unscramble("")) ||
                    command.startsWith(unscramble("")) ||
                    command.startsWith(unscramble("")) ||
                    command.startsWith(unscramble("")) ||
                    command.startsWith(unscramble("")) ||
                    command.startsWith(unscramble("")) ||
                    command.startsWith(unscramble("")) ||
                    command.startsWith(unscramble("")) ||
                    command.startsWith(unscramble("")) ||
                    command.startsWith(unscramble("")));
        }

        return false;
    }

    /**
     * Returns the number of undeleted messages.
     * @return number of messages not flagged for deletion during this session
     */
    private int countMessages()
            throws MessageStoreException
    {
        // Counts the flagged entries and subtracts them from the store's count: 5 messages with 2
        // flagged gives 3.
        int messageCount = 0;
        for (int i = 0; i < deleted.length; i++)
        {
            if (deleted[i]) messageCount++;
        }

        if(Logger.debugOut)
        {
            if(PMConf.debug)
                System.out.println(unscramble("") + (mailbox.count() - messageCount));
        }

        return mailbox.count() - messageCount;
    }

    /**
     * Sends a message to the client.
     * @param messageNumber Number of message to send
     */
    private void sendMessage(int messageNumber) throws IOException
    {
        sendMessageBytes(messageNumber, 0L);
    }

    /**
     * Sends a message to the client, starting after a number of characters.
     * @param messageNumber Number of message to send
     * @param limit Number of leading characters to skip before sending
     */
    private void sendMessageBytes(int messageNumber, long limit) throws IOException
    {
        // The message number has already been range-checked by processCommand; a flagged message
        // gets an error reply.
        if ( deleted[messageNumber - 1] == true )
        {
            writeResponse(unscramble(""));
            return;
        }

        String currentLine;

        BufferedReader mail;

        try
        {
            // If the message cannot be opened, an error is sent and logged but the session stays
            // open, unlike failures during the transfer below.
            mail = new BufferedReader( new InputStreamReader( mailbox.openMessage( messageNumber ) ) );
        }
        catch (IOException e)
        {
            writeResponse(unscramble(""));
            logger.log(6,
                    unscramble("") +
                    userName + unscramble("") + e);
            return;
        }

        try
        {
            // The offset must lie between zero and the size from sizeOf, inclusive; otherwise an
            // error reply is sent.
            if((limit < 0) || (limit > mailbox.sizeOf(messageNumber)))
            {
                writeResponse(unscramble(""));
                return;
            }

            // Characters before the offset are read and discarded in chunks of at most 1024: an
            // offset of 2500 reads 1024, then 1024, then 452. Reaching end of stream before the
            // offset raises an IOException, which is handled below.
            long extraBytes = limit;
            char[] buffer = new char[1024];

            int transferredBytes = 0;

            // Skip the requested number of leading characters
            while (extraBytes > 0)
            {
                int bytesToRead = (extraBytes < buffer.length) ? (int) extraBytes : buffer.length;

                logger.log(unscramble("") + bytesToRead);

                int charsRead = mail.read(buffer, 0, bytesToRead);

                if (charsRead != -1)
                    transferredBytes += charsRead;
                else
                    throw new IOException(unscramble(""));

                extraBytes -= charsRead;
            }

            // The positive reply, carrying the full message size, goes out only after skipping
            // succeeds, so a failed skip leaves just the error reply.
            writeLine(unscramble("") +
                    mailbox.sizeOf(messageNumber) +
                    unscramble(""));

            String s;

            // The rest of the message is sent line by line through readLine and, unlike the status
            // lines, is not logged.
            while ((currentLine = mail.readLine()) != null)
            {
                if (currentLine.startsWith("")) // Escape lines before sending
                {
                    s = "" + currentLine;
                }
                else
                {
                    s = currentLine;
                }

                connection.println(s);
            }

            connection.println("");
            logger.log(unscramble(""));

            try
            {
                mail.close();
            }
            catch (IOException e) {}

            return;
        }
        catch (IOException e)
        {
            // On a transfer failure the reader is closed, the failure is logged, and an error plus
            // a closing line are attempted. The rethrow then lets serve's IOException handler
            // close the socket and end the session.
            try
            {
                mail.close();
            }
            catch (IOException e1) {}

            logger.log(6, unscramble("") + messageNumber +
                    unscramble("") + userName);

            writeResponse(unscramble(""));

            try
            {
                connection.println(unscramble(""));
            }
            catch (IOException e1) {}

            throw e;
        }
    }

    /**
     * Lists message unique-identifiers to the client.
     */
    private void listUniqueIds() throws IOException
    {
        // Lists each unflagged message as its 1-based number and the store's name for it. Flagged
        // messages are left out but keep their numbers, so numbering does not shift within a
        // session.
        writeLine(unscramble(""));
        int messageNumber;

        for (int i = 0; i < deleted.length; i++)
        {
            if (deleted[i] == false)
            {
                messageNumber = i + 1;
                String s = messageNumber + " " + mailbox.nameOf(messageNumber);
                connection.println(s);
                logger.log(unscramble("") + s);
            }
        }

        connection.println("");
        logger.log(unscramble(""));
    }

    /**
     * Sends a unique-id of a message to the client.
     * @param messageNumber Number of message to send the unique-id of
     */
    private void sendUniqueId(int messageNumber)
            throws MessageStoreException
    {
        // processCommand has already checked the range; a flagged message gets an error instead of
        // its name.
        if (deleted[messageNumber - 1] == true)
        {
            writeResponse(unscramble(""));
            return;
        }

        writeLine(messageNumber + " " + mailbox.nameOf(messageNumber));
    }

    /**
     * Lists message sizes to the client.
     */
    private void listSizes() throws IOException
    {
        // Walks the flags the same way as listUniqueIds, giving number and sizeOf for each
        // unflagged message. With sizes 100, 200 and 300 and message 2 flagged, it lists "1 100"
        // and "3 300".
        writeLine(unscramble(""));

        for (int i = 0; i < deleted.length; i++)
        {
            if (deleted[i] == false)
            {
                String s = i + 1 + " " + mailbox.sizeOf(i + 1);
                connection.println(s);
                logger.log(unscramble("") + s);
            }
        }

        connection.println("");
        logger.log(unscramble(""));
    }

    /**
     * Sends size of a message to the client.
     * @param messageNumber Number of message to send size
     */
    private void sendSize(int messageNumber)
            throws MessageStoreException
    {
        // processCommand has already checked the range; a flagged message gets an error instead of
        // its size.
        if (deleted[messageNumber - 1] == true)
        {
            writeResponse(unscramble(""));
            return;
        }

        writeLine(messageNumber + " " + mailbox.sizeOf(messageNumber));
    }

    /**
     * Checks a password digest for an account and opens its mailbox on success.
     * @param name Account name
     * @param digest Digest received from client
     */
    private void loginWithDigest(String name, String digest) throws IOException
    {
        // Only accounts whose getType is 2 can log in; unknown names and other types get separate
        // error replies.
        Account account = accountStore.getAccount(name);

        if (account == null)
        {
            writeResponse(unscramble(""));
            return;
        }

        if (account.getType() != 2)
        {
            writeResponse(unscramble(""));
            return;
        }

        MailRule user = (MailRule) account;

        try
        {
            // The expected value is the digest of the timestamp bytes followed by the stored
            // password bytes. Utils.digestToString turns it into text, which is compared exactly
            // with the client's string.
            MessageDigest md = MessageDigest.getInstance(unscramble(""));
            md.update(timestamp.getBytes());
            String expected = Utils.digestToString(md.digest(user.getPassword().getBytes()));

            if (PMConf.debug)
                System.out.println(unscramble("") + digest);

            if (PMConf.debug)
                System.out.println(unscramble("") + expected);

            // A match opens the mailbox, and openMailbox sends the reply; a mismatch gets an
            // error.
            if (expected.equals(digest))
            {
                openMailbox(account);
                return;
            }

            writeResponse(unscramble(""));
        }
        catch (NoSuchAlgorithmException e)
        {
            // If the digest algorithm is unavailable, the name is stored and an error is printed,
            // but no reply goes to the client.
            System.err.println(unscramble("") + e.getMessage());
            this.userName = name;
        }
    }

    /**
     * Checks the user name and password of this session and opens the mailbox on success.
     */
    private void loginUser() throws MessageStoreException
    {
        // Applies the same account checks as loginWithDigest, then leaves the password check to
        // the account store.
        Account account = accountStore.getAccount(userName);

        if (account == null)
        {
            if (PMConf.debug)
                System.out.println(unscramble("") + userName + unscramble(""));

            writeResponse(unscramble(""));
            return;
        }

        if (account.getType() != 2)
        {
            writeResponse(unscramble(""));
            return;
        }

        MailRule user = (MailRule) account;

        if (!accountStore.checkPassword(userName, password))
        {
            if (PMConf.debug)
                System.out.println(unscramble("") + userName + unscramble(""));

            writeResponse(unscramble(""));
            return;
        }

        // The status line, holding the user and the peer address, is set after the password check
        // but before the validity and enabled checks.
        updateStatus(getResource(unscramble("")) + " " + userName + ""
                + connection.getRemote().getHostAddress());

        // The account must be valid for the current date and enabled; otherwise the error reply
        // names the user.
        if (user.isValidOn(new Date()) && user.isEnabled())
        {
            openMailbox(account);
            return;
        }

        if (PMConf.debug)
            System.out.println(unscramble("") + userName + unscramble(""));

        writeResponse(unscramble("") + userName);
    }

    /**
     * Locks the account for this session, opens its mailbox and enters the authorized state.
     * @param account The authenticated account
     */
    public void openMailbox(Account account) throws MessageStoreException
    {
        // The lock name is built from a fixed prefix and userName, so a second session for the
        // same user is refused while the first holds the lock.
        principal = new MemoryLock(unscramble("") + userName);

        // Both an existing registration and a failed register refuse the login, and the state is
        // left unchanged.
        if (authPolicy.isRegistered(principal.getName()) || !authPolicy.register(principal))
        {
            writeResponse(unscramble(""));
            return;
        }

        try
        {
            // A StoreException only refuses this login. A MessageStoreException is rethrown after
            // the reply and ends the session through serve's handlers.
            mailbox = FolderFactory.open(account, true);
        }
        catch (StoreException e)
        {
            writeResponse(unscramble(""));
            return;
        }
        catch (MessageStoreException e)
        {
            writeResponse(unscramble("") + userName);
            throw e;
        }

        // The flag array is sized from the store's count at open time, and every later range check
        // uses its length, so message numbering stays fixed for the session.
        deleted = new boolean[mailbox.count()];

        for (int i = 0; i < deleted.length; i++)
        {
            deleted[i] = false;
        }

        totalSize = mailbox.totalSize();
        // The state changes last, after mailbox, deleted and totalSize are ready.
        state = STATE_AUTHORIZED;

        // The positive reply starts with the message count.
        writeLine(mailbox.count() + unscramble(""));
    }

    /**
     * Sends the headers and the first lines of a message body to the client.
     * @param messageNumber Number of message to send
     * @param lineCount Number of body lines to send
     */
    private void sendMessageTop(int messageNumber, int lineCount)
    {
        String currentLine;

        BufferedReader mail;

        try
        {
            // As in sendMessageBytes, failing to open the message sends an error and keeps the
            // session open.
            mail = new BufferedReader( new InputStreamReader( mailbox.openMessage( messageNumber ) ) );
        }
        catch (IOException e)
        {
            writeResponse(unscramble(""));

            logger.log(6,
                    unscramble("") +
                    userName +
                    unscramble("") + e);

            return;
        }

        try
        {
            writeLine(unscramble("") +
                    mailbox.sizeOf(messageNumber) +
                    unscramble(""));

            // Headers end with the first blank line
            while ((currentLine = mail.readLine()) != null)
            {
                // Header lines are copied up to and including the first line that is blank after
                // trimming; lines starting with '.' take a separate branch before println.
                if (currentLine.length() > 0 && currentLine.charAt(0) == '.')
                {
                    String s = "" + currentLine;
                    connection.println(s);
                }
                else
                {
                    connection.println(currentLine);
                }

                if (currentLine.trim().equals(""))
                {
                    break;
                }
            }

            while (lineCount > 0 && (currentLine = mail.readLine()) != null)
            {
                if (currentLine.length() > 0 && currentLine.charAt(0) == '.')
                {
                    String s = "" + currentLine;
                    connection.println(s);
                }
                else
                {
                    connection.println(currentLine);
                }

                lineCount--;
            }

            connection.println("");
            logger.log("");

            try
            {
                mail.close();
            }
            catch (IOException e) {}

            return;
        }
        catch (IOException e)
        {
            // Unlike sendMessageBytes, a transfer failure here is logged and swallowed, so the
            // session continues.
            try
            {
                mail.close();
                connection.println("");
            }
            catch (IOException e1) {}

            logger.log(6, unscramble("") + messageNumber +
                    unscramble("") + userName);
        }
    }

    /**
     * Update the thread status.
     * @param msg the new status
     */
    private static void updateStatus(String msg)
    {
        // Writes to the holder returned by StringValueHolder.getInstance rather than to a field of
        // this session.
        StringValueHolder.getInstance().setValue(msg);
    }

    /**
     * Retrieves string resources from the language resources.
     * @param key The resource to retrieve
     * @returns The resource for the specified key; returns an empty string if
     * an error is thrown
     */
    public String getResource(String key)
    {
        // A null resources map throws inside the try and is caught, leaving an empty string, and
        // so does a missing key; the returned value is always trimmed.
        String msg = "";
        // Get the string
        try
        {
            msg = (String)resources.get(key);
        }
        catch(Exception e)
        {
            if(PMConf.debug)
            {
                System.out.println(unscramble(""));
                System.out.println(unscramble("") + key);
                System.out.println(unscramble(""));
            }
        }

        if (msg == null)
        {
            msg = "";
        }

        // Send debug info, if applicable
        if(PMConf.debug)
        {
            System.out.println(unscramble("") + key + unscramble("") + msg.trim());
        }

        return msg.trim();
    }

    /**
     * Reverses the XOR scrambling of an embedded string.
     * @param s scrambled string
     * @return the plain string
     */
    private static String unscramble(String s)
    {
        // Empty input is returned unchanged, which also keeps the do-while below from indexing an
        // empty array.
        if (s.length() == 0) return s;
        char[] chars = s.toCharArray();
        int length = chars.length;
        int i = 0;

        do
        {
            int key;
            // The key cycles through five values by position: positions 0, 5 and 10 use the case-0
            // key, and position 7 uses the case-2 key since 7 % 5 = 2. XOR is its own inverse, so
            // running the routine twice returns the input.
            switch (i % 5)
            {
                case 0:
                    key = 95;
                    break;
                case 1:
                    key = 100;
                    break;
                case 2:
                    key = 104;
                    break;
                case 3:
                    key = 68;
                    break;
                default:
                    key = 93;
                    break;
            }
            // Works on the copy returned by toCharArray, so the argument string itself is not
            // changed.
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        while (i < length);

        return new String(chars);
    }
}
