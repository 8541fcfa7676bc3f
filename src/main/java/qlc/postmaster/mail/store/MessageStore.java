/*
 * Defines what a message store offers: storing streams, files and MIME messages, index-based
 * queries, and copying, moving or linking messages and folders between stores. The default methods
 * are aliases that only forward to the abstract ones, so an implementation defines each behaviour
 * once and every alias follows it, including when the target throws. Some aliases chain, such as
 * getFolderNames to folderNames to listNames, so overriding the middle step changes both outer
 * names as well.
 */
package qlc.postmaster.mail.store;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

import javax.mail.internet.MimeMessage;

import qlc.postmaster.mail.store2.MailHeaders;
import qlc.postmaster.mail.store2.MailRecord;

public interface MessageStore
{
    /**
     * Shared constant that implementations and MessageStoreException use as a starting value and
     * as a joining piece when building strings.
     */
    public final static String EMPTY = "";
    
    public abstract void makeDirectory(String parm1) throws MessageStoreException;
    public abstract String getName2() throws MessageStoreException;
    public abstract void setLabel(String parm1)  throws MessageStoreException;
    public abstract int count() throws MessageStoreException;
    public abstract int size() throws MessageStoreException;
    public abstract boolean deleteMessage(int parm1) throws MessageStoreException;
    public abstract long totalSize()  throws MessageStoreException;
    public abstract long sizeOf(int parm1)  throws MessageStoreException;
    public abstract String nameOf(int parm1)  throws MessageStoreException;
    public abstract boolean exists(String parm1) throws MessageStoreException;
    public abstract boolean isEmpty() throws MessageStoreException;
    public abstract boolean importFile(File f) throws MessageStoreException;
    /**
     * Returns a result, while saveStream returns nothing; callers that need to know whether
     * anything was written should use this method.
     */
    public abstract boolean storeStream(InputStream input) throws MessageStoreException;
    public abstract void saveStream(InputStream input) throws MessageStoreException;
    public abstract ArrayList importFiles(Vector parm1, File parm2) throws MessageStoreException;
    public abstract void storeMessage(MimeMessage arg0) throws MessageStoreException;
    public abstract boolean hasMessage(int arg0) throws MessageStoreException;
    public abstract boolean putEntry(String arg0, String arg1) throws MessageStoreException;
    public abstract boolean deleteMessages(int[] arg0) throws MessageStoreException;
    public abstract boolean hasFolder(String arg0) throws MessageStoreException;
    public abstract boolean deleteFolders(String[] arg0) throws MessageStoreException;
    public abstract boolean moveMessage(MessageStore arg0, int arg1) throws MessageStoreException;
    public abstract boolean moveFolder(MessageStore arg0, String arg1) throws MessageStoreException;
    public abstract boolean copyMessage(MessageStore arg0, MessageStore arg1, int arg2) throws MessageStoreException;
    public abstract boolean copyMessages(MessageStore arg0, MessageStore arg1, int[] arg2) throws MessageStoreException;
    public abstract boolean copyRange(MessageStore arg0, MessageStore arg1, int arg2, int arg3) throws MessageStoreException;
    public abstract boolean copyFolder(MessageStore arg0, MessageStore arg1, String arg2) throws MessageStoreException;
    public abstract boolean copyFolders(MessageStore arg0, MessageStore arg1, String[] arg2) throws MessageStoreException;
    public abstract boolean linkMessage(MessageStore arg0, int arg1) throws MessageStoreException;
    public abstract boolean linkMessageAt(MessageStore arg0, MessageStore arg1, int arg2) throws MessageStoreException;
    public abstract boolean linkMessages(MessageStore arg0, MessageStore arg1, int[] arg2) throws MessageStoreException;
    public abstract boolean linkRange(MessageStore arg0, MessageStore arg1, int arg2, int arg3) throws MessageStoreException;
    public abstract boolean linkFolder(MessageStore arg0, MessageStore arg1, String arg2) throws MessageStoreException;
    public abstract boolean linkFolders(MessageStore arg0, MessageStore arg1, String[] arg2) throws MessageStoreException;
    public abstract boolean isReadable(int arg0) throws MessageStoreException;
    public abstract InputStream openMessage(int arg0) throws MessageStoreException;
    public abstract InputStream openEntry(String arg0, String arg1) throws MessageStoreException;
    public abstract String getPath2() throws MessageStoreException;
    public abstract void setPath(String arg0) throws MessageStoreException;
    public abstract void flush();
    public abstract long[] messageSizes(int arg0, int arg1) throws MessageStoreException;
    public abstract String[] messageNames(int arg0, int arg1) throws MessageStoreException;
    public abstract Enumeration listNames() throws MessageStoreException;
    public abstract boolean isWritable() throws MessageStoreException;
    public abstract void setAttribute(String name, String value);

    public MailHeaders[] listMessages(int from, int to);

    public MailHeaders childAt(int index);

    public MailRecord rootInfo();

    public MailHeaders childNamed(String name);
    public abstract String nameAt(int arg0) throws MessageStoreException;

    public boolean isDirty();

    /**
     * Folder selection goes through makeDirectory, so a store whose makeDirectory throws also
     * fails on setFolder, selectFolder and the default openFolder.
     */
    default void setFolder(String name) throws MessageStoreException { makeDirectory(name); }
    default Enumeration folderNames() throws MessageStoreException { return listNames(); }
    default int getMessageCount() throws MessageStoreException { return count(); }
    /**
     * The addMessage overloads choose importFile, storeStream or storeMessage by argument type;
     * the File and stream versions pass the boolean on, and the MimeMessage version returns
     * nothing.
     */
    default boolean addMessage(File file) throws MessageStoreException { return importFile(file); }
    default boolean addMessage(InputStream input) throws MessageStoreException { return storeStream(input); }
    default void addMessage(MimeMessage message) throws MessageStoreException { storeMessage(message); }
    default InputStream getMessageStream(int index) throws MessageStoreException { return openMessage(index); }
    /**
     * Returns whatever nameOf gives for the index; no header is parsed here.
     */
    default String getSubject(int index) throws MessageStoreException { return nameOf(index); }
    /**
     * Null whenever the implementation's rootInfo returns null.
     */
    default MailRecord getSummary() { return rootInfo(); }
    default String getName() throws MessageStoreException { return getName2(); }
    default void setName(String name) throws MessageStoreException { setLabel(name); }
    /**
     * Hands back this same object after selecting the folder, not a separate store;
     * implementations can override it, as FileMessageStore does.
     */
    default MessageStore openFolder(String name) throws MessageStoreException { setFolder(name); return this; }
    default void selectFolder(String name) throws MessageStoreException { setFolder(name); }
    /**
     * setAccount, configure and setFilter each reduce to one setAttribute call with the same pair,
     * so callers can use them interchangeably.
     */
    default void setAccount(String name, String value) { setAttribute(name, value); }
    default void configure(String name, String value) { setAttribute(name, value); }
    default void setFilter(String name, String value) { setAttribute(name, value); }
    default Enumeration getFolderNames() throws MessageStoreException { return folderNames(); }
    default Enumeration listFolderNames() throws MessageStoreException { return folderNames(); }
    /**
     * Identical to getMessageCount; both call count directly.
     */
    default int getTotalMessageCount() throws MessageStoreException { return count(); }
}
