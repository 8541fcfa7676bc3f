/*
 * Writes each incoming message stream to its own file under a date-based subdirectory of the
 * configured cache directory. The remaining query and folder operations either throw
 * MessageStoreException or return fixed values. The constructor reads the cache directory, then
 * builds the target folder from today's date and the archive layout code of a registered
 * MailStore, and keeps it in the directory field. storeStream is the single write path:
 * saveStream, importFile and importFiles all reach it. It names each file from the clock, a static
 * shared sequence and a lazily cached machine id, then copies the stream into that file. The
 * folder is fixed at construction, so an instance kept past midnight keeps writing into the folder
 * for the day it was created.
 */
package qlc.postmaster.mail.store;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;

import javax.mail.internet.MimeMessage;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.framework.PostmasterSettings;
import qlc.postmaster.mail.store2.MailHeaders;
import qlc.postmaster.mail.store2.MailRecord;
import qlc.postmaster.store.MailStore;
import qlc.qsm.util.Sequence;
import qlc.qsm.util.Utils;

public class FileMessageStore implements MessageStore {
    /**
     * Replaced by the cache directory in the constructor and used as a raw string prefix: no
     * separator is inserted between it and the date part when the folder path is built.
     */
    private String baseDir = "";

    public FileMessageStore() {
        baseDir = PMConf.getCacheDir();
        // Must run after baseDir is set, because the folder path is built from it.
        createDateDirectories();
    }

    private void createDateDirectories() {
        // Takes the archive layout code from the registered MailStore; the cast throws
        // ClassCastException if the registered object is of another type.
        int createType = ((MailStore) PostMasterBootstrap.getRegistered(xorDecode(""))).getArchiveSettings().getDirectoryLayout();
        Calendar calendar = Calendar.getInstance();
        int yy = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so March gives 2 and the +1 turns it into 3.
        int mm = calendar.get(Calendar.MONTH) + 1;
        int dd = calendar.get(Calendar.DATE);
        String theMonth = EMPTY;
        String theDate = EMPTY;
        if (mm > 9) {
            theMonth = mm + EMPTY;
        } else {
            theMonth = mm + EMPTY;
        }
        if (dd > 9) {
            theDate = dd + EMPTY;
        } else {
            theDate = dd + EMPTY;
        }
        // Layout 3 gives one folder per year, 2 one per year and month, and 1 one per year, month
        // and day; any other code creates nothing and leaves directory null.
        switch (createType) {
            case 3:
                String dir = yy + EMPTY;
                String daily = baseDir + dir;
                directory = new File(daily);
                // mkdirs also creates missing parents and its result is ignored, so a folder left
                // by an earlier instance on the same day is simply reused.
                directory.mkdirs();
                break;
            case 2:
                dir = yy + EMPTY + theMonth;
                daily = baseDir + dir;
                directory = new File(daily);
                directory.mkdirs();
                break;
            case 1:
                dir = yy + EMPTY + theMonth + EMPTY + theDate;
                daily = baseDir + dir;
                directory = new File(daily);
                directory.mkdirs();
                break;
        }
    }

    /**
     * Returns false without reading the input when no folder was chosen, true when a file of the
     * generated name already exists or the copy finished, and throws when writing fails.
     */
    public boolean storeStream(InputStream input) throws MessageStoreException {

        String uniqueFileName = uniqueFileName();
        boolean success = false;
        // directory is null only when the layout code matched no case in createDateDirectories.
        if (directory == null) {
            System.out.println(xorDecode(""));
            return false;
        }
        File file = new File(directory.getAbsolutePath() + File.separator + uniqueFileName);

        // A name collision counts as already stored: nothing is written and true is returned.
        if (file.exists()) {
            System.out.println(xorDecode("") + directory.getAbsolutePath() + File.separator + uniqueFileName);
            return true;
        } else {
            System.out.println(xorDecode("") + file.getAbsolutePath());
            try {
                // The input stream is not closed here, so its owner must close it, as importFile
                // does in its finally block.
                FileOutputStream output = new FileOutputStream(file);
                Utils.copyStream(input, output);
                output.close();
                success = true;
            } catch (IOException e) {
                System.out.println(xorDecode("") + e);
                // The IOException is printed and replaced, so callers get a MessageStoreException
                // carrying no cause.
                throw new MessageStoreException(xorDecode(""));
            }
        }

        return success;
    }

    /**
     * Same write as storeStream, but its boolean is discarded, so a caller cannot tell a skipped
     * write from a completed one.
     */
    public void saveStream(InputStream input) throws MessageStoreException {
        storeStream(input);
    }

    /**
     * Static, so every instance in the class loader draws from the same counter.
     */
    private static Sequence idSequence = new Sequence(1L);
    /**
     * Filled on the first uniqueFileName call from the PostmasterSettings default account; later
     * changes to that setting are not picked up.
     */
    private static String machineId = null;

    /**
     * Joins the current time in milliseconds, the next sequence number and the machine id, so two
     * names made in the same millisecond differ only through the sequence number.
     */
    private String uniqueFileName() {
        if (machineId == null) {
            PostmasterSettings pmSettings = (PostmasterSettings) PostMasterBootstrap.getRegistered(xorDecode(""));
            machineId = pmSettings.getDefaultAccount();
        }
        String dot = EMPTY;
        return new Long(System.currentTimeMillis()).toString() + dot + Long.toString(idSequence.nextNumber()) + dot + machineId;
    }

    /**
     * Count, size and index-based queries are not supported by this file-only store; each call
     * throws MessageStoreException.
     */
    public int size() throws MessageStoreException {
        throw new MessageStoreException(xorDecode(""));
    }

    public boolean isLocked(int arg0) throws MessageStoreException {
        throw new MessageStoreException(xorDecode(""));
    }

    /**
     * Unlike the queries around it, this one returns 0 instead of throwing.
     */
    public long lastModified() throws MessageStoreException {
        return 0L;
    }

    public long sizeOfEntry(int arg0) throws MessageStoreException {
        throw new MessageStoreException(xorDecode(""));
    }

    public String typeOf(int arg0) throws MessageStoreException {
        throw new MessageStoreException(xorDecode(""));
    }

    public Enumeration listEntries(String arg0) throws MessageStoreException {
        throw new MessageStoreException(xorDecode(""));
    }

    public String getName2() throws MessageStoreException {
        throw new MessageStoreException(xorDecode(""));
    }

    public MessageStore createFolder(String arg0, String arg1) throws MessageStoreException {
        throw new MessageStoreException(xorDecode(""));
    }

    /**
     * Overrides the interface default, which would call setFolder and return this; here opening a
     * folder always throws.
     */
    public MessageStore openFolder(String arg0) throws MessageStoreException {
        throw new MessageStoreException(xorDecode(""));
    }

    public boolean isRoot() throws MessageStoreException {
        throw new MessageStoreException(xorDecode(""));
    }

    /**
     * Only raw streams and files can be stored; a MimeMessage is rejected with an exception.
     */
    public void storeMessage(MimeMessage arg0) throws MessageStoreException {
        throw new MessageStoreException(xorDecode(""));
    }

    public boolean hasMessage(int arg0) throws MessageStoreException {
        throw new MessageStoreException(xorDecode(""));
    }

    public boolean putEntry(String arg0, String arg1) throws MessageStoreException {
        throw new MessageStoreException(xorDecode(""));
    }

    public boolean deleteMessages(int[] arg0) throws MessageStoreException {
        throw new MessageStoreException(xorDecode(""));
    }

    public boolean moveMessage(MessageStore arg0, int arg1) throws MessageStoreException {
        throw new MessageStoreException(xorDecode(""));
    }

    public boolean moveFolder(MessageStore arg0, String arg1) throws MessageStoreException {
        throw new MessageStoreException(xorDecode(""));
    }

    public String nameAt(int arg0) throws MessageStoreException {
        throw new MessageStoreException(xorDecode(""));
    }

    public boolean linkMessage(MessageStore arg0, int arg1) throws MessageStoreException {
        throw new MessageStoreException(xorDecode(""));
    }

    public boolean isSealed(int arg0) throws MessageStoreException {
        throw new MessageStoreException(xorDecode(""));
    }

    public InputStream openMessage(int arg0) throws MessageStoreException {
        throw new MessageStoreException(xorDecode(""));
    }

    public InputStream openEntry(String arg0, String arg1) throws MessageStoreException {
        throw new MessageStoreException(xorDecode(""));
    }

    /**
     * Constant flags: the store reports itself as not read-only, not deleted and not secure.
     */
    public boolean isReadOnly() {
        return false;
    }

    public boolean isDeleted() {
        return false;
    }

    public boolean isSecure() {
        return false;
    }

    public String getDescription() {
        return xorDecode("");
    }

    public void setOwner(String arg0) throws MessageStoreException {
        throw new MessageStoreException(xorDecode(""));
    }

    /**
     * storeStream closes each file after writing it, so there is nothing buffered for flush to
     * write.
     */
    public void flush() {
    }

    public int count() throws MessageStoreException {
        throw new MessageStoreException(xorDecode(""));
    }

    /**
     * Target folder chosen at construction, or null when the layout code matched no case; it is
     * package-private, so code in the same package can read or replace it.
     */
    File directory;

    /**
     * The interface defaults setFolder and selectFolder call this, so they throw on this store
     * too.
     */
    public void makeDirectory(String arg0) throws MessageStoreException {
        throw new MessageStoreException(xorDecode(""));
    }

    /**
     * No-op, so the interface default setName has no effect here.
     */
    public void setLabel(String arg0) {
    }

    public boolean deleteMessage(int arg0) throws MessageStoreException {
        throw new MessageStoreException(xorDecode(""));
    }

    public long totalSize() throws MessageStoreException {
        throw new MessageStoreException(xorDecode(""));
    }

    public long sizeOf(int arg0) throws MessageStoreException {
        throw new MessageStoreException(xorDecode(""));
    }

    public String nameOf(int arg0) throws MessageStoreException {
        throw new MessageStoreException(xorDecode(""));
    }

    public boolean exists(String arg0) throws MessageStoreException {
        throw new MessageStoreException(xorDecode(""));
    }

    public boolean isEmpty() throws MessageStoreException {
        throw new MessageStoreException(xorDecode(""));
    }


    /**
     * Opens the file and passes it to storeStream, then closes it in finally whether or not
     * storing succeeded; an error while closing is ignored.
     */
    public boolean importFile(File io) throws MessageStoreException {
        FileInputStream fIn = null;
        try {
            fIn = new FileInputStream(io);
            storeStream(fIn);

        } catch (IOException e) {
            // MessageStoreException extends IOException, so this catch also takes what storeStream
            // throws. A missing file and a failed write therefore both surface as a new exception
            // whose detail comes from put.
            MessageStoreException mx = new MessageStoreException();
            mx.put(xorDecode(""), xorDecode(""));
            throw mx;
        } finally {
            try {
                if (fIn != null) {
                    fIn.close();
                }
            } catch (IOException e) {
            }
        }
        return true;
    }

    /**
     * Reads only the messages file, exactly as importFile does; the errors list starts empty and
     * nothing here adds to it.
     */
    public ArrayList importFiles(Vector files, File messages) throws MessageStoreException {
        FileInputStream fIn = null;
        ArrayList errors = new ArrayList();
        try {
            fIn = new FileInputStream(messages);
            storeStream(fIn);

        } catch (IOException e) {
            MessageStoreException mx = new MessageStoreException();
            mx.put(xorDecode(""), xorDecode(""));
            throw mx;
        } finally {
            try {
                if (fIn != null) {
                    fIn.close();
                }
            } catch (IOException e) {
            }
        }
        return errors;
    }

    public boolean hasFolder(String arg0) throws MessageStoreException {
        throw new MessageStoreException(xorDecode(""));
    }

    public boolean deleteFolders(String[] arg0) throws MessageStoreException {
        throw new MessageStoreException(xorDecode(""));
    }

    public boolean copyMessage(MessageStore arg0, MessageStore arg1, int arg2) throws MessageStoreException {
        throw new MessageStoreException(xorDecode(""));
    }

    public boolean copyMessages(MessageStore arg0, MessageStore arg1, int[] arg2) throws MessageStoreException {
        throw new MessageStoreException(xorDecode(""));
    }

    public boolean copyRange(MessageStore arg0, MessageStore arg1, int arg2, int arg3) throws MessageStoreException {
        throw new MessageStoreException(xorDecode(""));
    }

    public boolean copyFolder(MessageStore arg0, MessageStore arg1, String arg2) throws MessageStoreException {
        throw new MessageStoreException(xorDecode(""));
    }

    public boolean copyFolders(MessageStore arg0, MessageStore arg1, String[] arg2) throws MessageStoreException {
        throw new MessageStoreException(xorDecode(""));
    }

    public boolean linkMessageAt(MessageStore arg0, MessageStore arg1, int arg2) throws MessageStoreException {
        throw new MessageStoreException(xorDecode(""));
    }

    public boolean linkMessages(MessageStore arg0, MessageStore arg1, int[] arg2) throws MessageStoreException {
        throw new MessageStoreException(xorDecode(""));
    }

    public boolean linkRange(MessageStore arg0, MessageStore arg1, int arg2, int arg3) throws MessageStoreException {
        throw new MessageStoreException(xorDecode(""));
    }

    public boolean linkFolder(MessageStore arg0, MessageStore arg1, String arg2) throws MessageStoreException {
        throw new MessageStoreException(xorDecode(""));
    }

    public boolean linkFolders(MessageStore arg0, MessageStore arg1, String[] arg2) throws MessageStoreException {
        throw new MessageStoreException(xorDecode(""));
    }

    public boolean isReadable(int arg0) throws MessageStoreException {
        throw new MessageStoreException(xorDecode(""));
    }

    public String getPath2() throws MessageStoreException {
        throw new MessageStoreException(xorDecode(""));
    }

    public void setPath(String arg0) throws MessageStoreException {
        throw new MessageStoreException(xorDecode(""));
    }

    public long[] messageSizes(int arg0, int arg1) throws MessageStoreException {
        throw new MessageStoreException(xorDecode(""));
    }

    public String[] messageNames(int arg0, int arg1) throws MessageStoreException {
        throw new MessageStoreException(xorDecode(""));
    }

    public Enumeration listNames() throws MessageStoreException {
        throw new MessageStoreException(xorDecode(""));
    }

    public boolean isWritable() throws MessageStoreException {
        throw new MessageStoreException(xorDecode(""));
    }

    /**
     * No-op, so setAccount, configure and setFilter from the interface defaults do nothing on this
     * store.
     */
    public void setAttribute(String arg0, String arg1) {
    }

    /**
     * Header and tree queries return fixed results instead of throwing: an empty array here, and
     * null from childAt, rootInfo and childNamed.
     */
    public MailHeaders[] listMessages(int i, int j) {
        return new MailHeaders[0];
    }

    public MailHeaders childAt(int i) {
        return null;
    }

    /**
     * The interface default getSummary delegates here, so it yields null as well.
     */
    public MailRecord rootInfo() {
        return null;
    }

    public MailHeaders childNamed(String s) {
        return null;
    }

    public boolean isDirty() {
        return false;
    }

    // Decodes a string literal obfuscated with a repeating five-value XOR key.
    private static String xorDecode(String argString) {
        // Returning early keeps the do-while from indexing position 0 of an empty array, which
        // would throw ArrayIndexOutOfBoundsException.
        if (argString.length() == 0) return argString;
        char[] encodedValue = argString.toCharArray();
        int len = encodedValue.length;
        int i = 0;
        do {
            char xor;

            // The key is picked by character position modulo 5, so positions 0, 5 and 10 share one
            // key and position 7 uses the case 2 key.
            switch (i % 5) {
                case 4:
                    xor = 113;
                    break;
                case 3:
                    xor = 69;
                    break;
                case 2:
                    xor = 75;
                    break;
                case 1:
                    xor = 14;
                    break;
                case 0: default:
                    xor = 121;
                    break;
            }

            // XOR is its own inverse, so applying the same key again gives back the input; the
            // result has the same length as the input.
            encodedValue[i] ^= xor;
            i++;
        } while (i < len);

        return new String(encodedValue);
    }
}
