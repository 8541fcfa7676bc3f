package qlc.postmaster.mail.store;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import postmaster.client.PMConf;
import qlc.postmaster.mail.store2.MailHeaders;
import qlc.postmaster.mail.store2.MailRecord;
import qlc.qsm.log.Logger;
import qlc.qsm.util.Sequence;
import qlc.qsm.util.Utils;

/**
	Stores email messages in a directory on disk. These messages are stored as
	files. MailFolder object methods throw a checked exception,
	MessageStoreException, if errors arise.
	<br>
	<br>
	An email message can be imported into an open FileMailFolder object with any
	one of the following methods:
	<br>
	<br>
	importFile(File)<br>
	storeStream(InputStream)<br>
	saveStream(InputStream)<br>
	storeMessage(MimeMessage)
*/
public class FileMailFolder implements MessageStore {
	private static final boolean debug = false;

	private File rootDir;
	private File primaryDir;
	private File secondaryDir;
	private File tempDir;
	
	private File[] files;

	private int fileCount = 0;
	private int dirCount = 0;
	private long totalBytes = 0;
	private String folderPath = null;

	private static String separator = File.separator;
	private static String suffix = "";
	
	private boolean scanned = false;

	private static Sequence sequence;
	private static String lastSuffix;
	
	static {
		if (PMConf.getTempDir().startsWith(decodeString(""))) {
			suffix = "";
		}

		sequence = new Sequence(1);
		lastSuffix = null;
	}

	/**
		Initializes a MailFolder object from a directory on disk. If one does not
		exist, then one is created that is capable of holding email messages.
	*/
	public void setPath(String label) throws MessageStoreException {
		this.scanned = false;

		folderPath = PMConf.getPluginDir(label);
		
		makeDirectory(decodeString(""));
	}

	/**
		Returns the full path for the MailFolder. This can be used to access the
		directory using standard Java file IO operations.
	*/
	public String getName2() {
		if (folderPath == null) {
			throw new IllegalStateException(decodeString(""));
		}
		return folderPath;
	}

	/**
		Opens the named sub-folder of the folder path, creating its directories
		if they do not exist yet.
	*/
	public void makeDirectory(String name) throws MessageStoreException {
		String temp = folderPath + separator + name + separator;
		rootDir = new File(temp);
		primaryDir = new File(temp + File.separator + decodeString(""));
		secondaryDir = new File(temp + File.separator + decodeString(""));
		tempDir = new File(temp + File.separator + decodeString(""));
		
		if (!initDirs()) {
			folderPath = null;
			MessageStoreException mEx = new MessageStoreException();
			mEx.put(rootDir.getName(), name + decodeString(""));
			throw mEx;
		}
	}

	/**
		Builds a list of files actively contained in the store.
	*/
	private boolean scanFiles() {
		String primaryPath = primaryDir.getAbsolutePath() + File.separator;
		String secondaryPath = secondaryDir.getAbsolutePath() + File.separator;
		String tempPath = tempDir.getAbsolutePath() + File.separator;
		
		String[] primaryNames = null;
		String[] secondaryNames = null;
		MessageFileFilter filter = new MessageFileFilter(this);
		
		primaryNames = primaryDir.list(filter);
		if (primaryNames == null) {
			primaryNames = new String[0];
		}
		secondaryNames = secondaryDir.list(filter);
		if (secondaryNames == null) {
			secondaryNames = new String[0];
		}
		
		Arrays.sort(primaryNames);
		Arrays.sort(secondaryNames);

		dirCount = primaryNames.length;
		fileCount = secondaryNames.length;
		
		files = new File[primaryNames.length + secondaryNames.length];
		
		for(int count = 0; count < primaryNames.length; count++) {
			files[count] = new File(primaryPath + primaryNames[count]);
		}
		
		for(int count = primaryNames.length; count < files.length; count++) {
			files[count] = new File(secondaryPath + secondaryNames[count - dirCount]);
		}
		
		for(int count = 0; count < files.length; count++) {
			totalBytes += files[count].length();
		}
		scanned = true;

		return true;
	}
	
	/**
		Counts the number of messages stored in the default folder. If the files have not
		been scanned yet, then the file names will be scanned and the total will be tallied.
	*/
	public int count() throws MessageStoreException {
		if (folderPath == null) {
			throw new IllegalStateException(decodeString(""));
		}
		
		if (!scanned) {
			scanFiles();
		}

		if (!scanned) {
			MessageStoreException mEx = new MessageStoreException();
			mEx.put(rootDir.getName(), decodeString(""));
			throw mEx;
		}
		
		return files.length;
	}

	/**
		Returns true if the name of the message at the supplied index carries the suffix.
	*/
	public boolean isReadable(int index) throws MessageStoreException {
		if (folderPath == null) {
			throw new IllegalStateException(decodeString(""));
		}

		if (!scanned) {
			scanFiles();
		}
		
		if (index <= 0 || index > files.length) {
			MessageStoreException mEx = new MessageStoreException();
			mEx.put(rootDir.getName(), decodeString("") + index);
			throw mEx;
		}

		String tempTag = extractTag(files[index - 1].getName());
		if (tempTag == null) {
			return false;
		}

		return true;
	}

	/**
		Returns the total size of all the files in the directory. If the folder
		has not been scanned, then scanFiles() will be called to tally the files and
		return the size.
	*/
	public long totalSize() throws MessageStoreException {
		if (folderPath == null) {
			throw new IllegalStateException(decodeString(""));
		}

		if (!scanned) {
			scanFiles();
		}
		
		if (!scanned) {
			MessageStoreException mEx = new MessageStoreException();
			mEx.put(rootDir.getName(), decodeString(""));
			throw mEx;
			
		}
		
		return totalBytes;
	}

	/**
		If no files cached, scan files. Returns the size of the file at
		the supplied index in the message list.
	*/
	public long sizeOf(int index) throws MessageStoreException {
		if (folderPath == null) {
			throw new IllegalStateException(decodeString(""));
		}

		if (!scanned) {
			scanFiles();
		}
		
		if (index <= 0 || index > files.length) {
			MessageStoreException mEx = new MessageStoreException();
			mEx.put(rootDir.getName(), decodeString("") + index);
			throw mEx;
		}
		
		return files[index - 1].length();
	}
	
	/**
		Returns the sizes (in bytes) of the indexed files.
		
		@param	start	Index of starting file to measure.
		@param	end		Index of the ending file to measure.
		
		@return			long[] array of the file sizes.
	*/
	public long[] messageSizes(int start, int end) throws MessageStoreException {
		if (folderPath == null) {
			throw new IllegalStateException(decodeString(""));
		}

		if (!scanned) {
			scanFiles();
		}
		
		if (start <= 0 || end > files.length) {
			MessageStoreException mEx = new MessageStoreException();
			mEx.put(rootDir.getName(), decodeString("") + start + "" + end);
			throw mEx;
		}

		long[] sizes = new long[(end - start) + 1];
			
		for(int count = start; count <= end; count++) {
			sizes[count - start] = sizeOf(count);
		}
		return sizes;
	}

	/**
		Returns the names (unique identifiers) of the stored files.
		
		@param	start	Index of starting file name to be returned.
		@param	end		Index of the ending file name to be returned.
		
		@return names	String[] array of names for the indexed files.
	*/
	public String[] messageNames(int start, int end) throws MessageStoreException {
		if (folderPath == null) {
			throw new IllegalStateException(decodeString(""));
		}

		String[] names = new String[(end - start) + 1];
		
		if (!scanned) {
			scanFiles();
		}
		
		if (start <= 0 || end > files.length) {
			MessageStoreException mEx = new MessageStoreException();
			mEx.put(rootDir.getName(), decodeString("") + start + "" + end);
			throw mEx;
		}

		for(int count = start; count <= end; count++) {
			names[count - start] = extractBaseName(files[count - 1].getName());
		}
		
		return names;
	}

	/**
		Returns the name of the file at the indexed position.
	*/
	public String nameOf(int position) throws MessageStoreException {
		if (folderPath == null) {
			throw new IllegalStateException(decodeString(""));
		}

	if (!scanned) {
			scanFiles();
		}
		
		if (position <= 0 || position > files.length) {
			MessageStoreException mEx = new MessageStoreException();
			mEx.put(rootDir.getName(), decodeString("") + position);
			throw mEx;
		}

		String fileName = files[position - 1].getName();

		return extractBaseName(fileName);
	}
	
	/**
		Lists the names of all sub-directories contained in the folder path.
	*/
	public Enumeration listNames() throws MessageStoreException {
		Vector dirs = new Vector();
		File root = new File(folderPath);
		String[] listing = root.list();
		
		if (listing == null) {
			return dirs.elements();
		}
		
		String parent = root.getAbsolutePath() + File.separator;
		File[] dirsArray = new File[listing.length];

		for(int count = 0; count < dirsArray.length; count++) {
			dirsArray[count] = new File(parent + listing[count]);
			if (dirsArray[count].isDirectory()) {
				dirs.addElement(dirsArray[count].getName());
			}
		}		

		return dirs.elements();
	}

	/**
		Returns the number of messages kept in the secondary directory.
	*/
	public int size() throws MessageStoreException {
		if (folderPath == null) {
			throw new IllegalStateException(decodeString(""));
		}
		if (!scanned) {
			scanFiles();
		}
		if (!scanned) {
			MessageStoreException mEx = new MessageStoreException();
			mEx.put(rootDir.getName(), decodeString(""));
			throw mEx;
		}
		return fileCount;
	}

	/**
		Creates a sub-folder with the given name. Throws if a sub-folder with that
		name (ignoring case) already exists or if its directories can't be created.
	*/
	public boolean exists(String name) throws MessageStoreException {
		if (folderPath == null) {
			throw new IllegalStateException(decodeString(""));
		}
		System.out.println(decodeString("") + rootDir.getAbsolutePath());
		Enumeration enumeration = listNames();
		while (enumeration.hasMoreElements()) {
			String tempFolderName = (String)enumeration.nextElement();
			System.out.println(decodeString("") + tempFolderName + decodeString("") + name);
			if (tempFolderName.equalsIgnoreCase(name)) {
				MessageStoreException mEx = new MessageStoreException();
				mEx.put(rootDir.getName(), decodeString("") + tempFolderName + decodeString(""));
				throw mEx;
			}
		}
		
		if (!createFolderTree(folderPath + separator + name + separator)) {
			MessageStoreException mEx = new MessageStoreException();
			mEx.put(rootDir.getName(), decodeString(""));
			throw mEx;
		}
		return true;
	}

	/**
		Deletes all messages of the folder together with its directories.
	*/
	public boolean isEmpty() throws MessageStoreException {
		if (folderPath == null) {
			throw new IllegalStateException(decodeString(""));
		}
		if (!scanned) {
			scanFiles();
		}
		String[] temps = tempDir.list();
		for (int c = 0; c < temps.length; c++) {
			(new File(tempDir.getAbsolutePath() + File.separator + temps[c])).delete();
		}
		tempDir.delete();
		for (int c = 0; c < files.length; c++) {
			files[c].delete();
		}
		primaryDir.delete();
		secondaryDir.delete();
		boolean deleted = rootDir.delete();
		
		if (!deleted) {
			MessageStoreException mEx = new MessageStoreException();
			mEx.put(rootDir.getName(), decodeString("") + folderPath);
			throw mEx;
		}
		else {
			return true;
		}
	}

	/**
		Deletes all files contained in the MailFolder. This results most often in
		deleting the MailFolder itself, as well as all sub-MailFolders.
	*/
	public boolean isDirty2() throws MessageStoreException {
		if (folderPath == null) {
			throw new IllegalStateException(decodeString(""));
		}
		Enumeration enumeration = listNames();
		while (enumeration.hasMoreElements()) {
			String tempFolderName = (String)enumeration.nextElement();
			makeDirectory(tempFolderName);
			isEmpty();
		}
		boolean deleted = new File(folderPath).delete();
		flush();		
		return deleted;
	}
	
	/**
		Creates a new file in the folder and stores an email message into that file. The
		message is written to disk as a stream of bytes.
	*/
	public boolean storeStream(InputStream stream) throws MessageStoreException {
		if (folderPath == null) {
			throw new IllegalStateException(decodeString(""));
		}
		
		if (!scanned) {
			scanFiles();
		}
		
		String tempName = nextFileName();
		File tempFile = new File(tempDir.getAbsolutePath() + File.separator + tempName);
		File realFile = new File(secondaryDir.getAbsolutePath() + File.separator + tempName);
		FileOutputStream tempFileOut = null;

		try {
			tempFileOut = new FileOutputStream(tempFile);
			Utils.copyStream(stream, tempFileOut);
			tempFileOut.close();
			if (!tempFile.renameTo(realFile)) {
				MessageStoreException mEx = new MessageStoreException();
				mEx.put(rootDir.getName(), decodeString(""));
				throw mEx;
			}
		}
		catch (IOException e) {
			MessageStoreException mEx = new MessageStoreException();
			mEx.put(rootDir.getName(), decodeString(""));
			throw mEx;
		}
		finally {
			if (tempFileOut != null) {
				try {
					System.out.println(decodeString(""));
					tempFileOut.close();
				}
				catch (IOException e) {
				}
			}
		}

		fileCount ++;
		totalBytes += realFile.length();

		File[] temp = new File[files.length + 1];
		System.arraycopy(files, 0, temp, 0, files.length);
		temp[files.length] = realFile;
		files = temp;
		return true;

	}

	/**
		Imports an existing email message file (or any other file) into the message store.
	*/
	public boolean importFile(File message) throws MessageStoreException {
		if (folderPath == null) {
			throw new IllegalStateException(decodeString(""));
		}
		
		if (!scanned) {
			scanFiles();
		}

		FileInputStream mailStream = null;
		FileOutputStream tempFileOut = null;
		String tempName = nextFileName();
		
		File tempFile = new File(tempDir.getAbsolutePath() + File.separator + tempName);
		File realFile = new File(secondaryDir.getAbsolutePath() + File.separator + tempName);
		
		try {
			mailStream = new FileInputStream(message);
			tempFileOut = new FileOutputStream(tempFile);
			Utils.copyStream((InputStream)mailStream, tempFileOut);
			tempFileOut.close();
			mailStream.close();
			
			if (!tempFile.renameTo(realFile)) {
				MessageStoreException mEx = new MessageStoreException();
				mEx.put(rootDir.getName(), decodeString(""));
				throw mEx;
			}
		}
		catch (IOException e) {
			MessageStoreException mEx = new MessageStoreException();
			mEx.put(rootDir.getName(), decodeString(""));
			throw mEx;
		}
		finally {
			if (mailStream != null) {
				try {
					mailStream.close();
				}
				catch (IOException ioEx) {
				}
			}
			if (tempFileOut != null) {
				try {
					tempFileOut.close();
				}
				catch (IOException ioEx) {
				}
			}
		}

		fileCount ++;
		totalBytes += realFile.length();

		File[] temp = new File[files.length + 1];
		System.arraycopy(files, 0, temp, 0, files.length);
		temp[files.length] = realFile;
		files = temp;
		
		return true;
	}

	/**
		Writes the stream as a new message file without updating the file cache. May
		only be called while the folder has not been scanned.
	*/
	public void saveStream(InputStream stream) throws MessageStoreException {
		if (folderPath == null) {
			throw new IllegalStateException(decodeString(""));
		}

		if (scanned) {
			throw new IllegalStateException(decodeString(""));
		}
		
		String tempName = nextFileName();
		File tempFile = new File(tempDir.getAbsolutePath() + File.separator + tempName);
		File realFile = new File(secondaryDir.getAbsolutePath() + File.separator + tempName);
		FileOutputStream tempFileOut = null;

		try {
			tempFileOut = new FileOutputStream(tempFile);
			Utils.copyStream(stream, tempFileOut);
			tempFileOut.close();
			if (!tempFile.renameTo(realFile)) {
				MessageStoreException mEx = new MessageStoreException();
				mEx.put(rootDir.getName(), decodeString(""));
				throw mEx;
			}
		}
		catch (IOException e) {
			MessageStoreException mEx = new MessageStoreException();
			mEx.put(rootDir.getName(), decodeString(""));
			throw mEx;
		}
		finally {
			if (tempFileOut != null) {
				try {
					tempFileOut.close();
				}
				catch (IOException e) {
				}
			}
		}
	}

	/**
		Writes a MIME message as a new message file without updating the file cache.
		May only be called while the folder has not been scanned.
	*/
	public void storeMessage(MimeMessage mime) throws MessageStoreException {
		if (folderPath == null) {
			throw new IllegalStateException(decodeString(""));
		}

		if (scanned) {
			throw new IllegalStateException(decodeString(""));
		}
		
		String tempName = nextFileName();
		File tempFile = new File(tempDir.getAbsolutePath() + File.separator + tempName);
		File realFile = new File(secondaryDir.getAbsolutePath() + File.separator + tempName);
		FileOutputStream tempFileOut = null;

		try {
			tempFileOut = new FileOutputStream(tempFile);
			mime.writeTo(tempFileOut);
			tempFileOut.close();
			if (!tempFile.renameTo(realFile)) {
				MessageStoreException mEx = new MessageStoreException();
				mEx.put(rootDir.getName(), decodeString(""));
				throw mEx;
			}
		}
		catch (IOException e) {
			MessageStoreException mEx = new MessageStoreException();
			mEx.put(rootDir.getName(), decodeString(""));
			throw mEx;
		}
		catch (MessagingException e) {
			MessageStoreException mEx = new MessageStoreException();
			mEx.put(rootDir.getName(), decodeString(""));
			throw mEx;
		}
		finally {
			if (tempFileOut != null) {
				try {
					tempFileOut.close();
				}
				catch (IOException e) {
				}
			}
		}
	}
	
	/**
		Imports the file into the folder of each label. Returns the labels whose
		folder did not accept the file; errors are collected and thrown at the end.
	*/
	public ArrayList importFiles(Vector labels, File filePath) throws MessageStoreException {
		MessageStore tempStore = new FileMailFolder();
		ArrayList hopefuls = new ArrayList();
		MessageStoreException mEx = null;
		Enumeration enumeration = labels.elements();
		while (enumeration.hasMoreElements()) {
			String label = (String)enumeration.nextElement();
			try {
				tempStore.setPath(label);

				boolean stored = tempStore.importFile(filePath);

				if (!stored) {
					hopefuls.add(label);
				}
			}
			catch (MessageStoreException store) {
				if (mEx == null) {
					mEx = new MessageStoreException();
				}
				mEx.put(label, store.getMessage());
			}
		}
		if (mEx != null) {
			throw mEx;
		}
		else {
			return hopefuls;
		}
	}
	
	/**
		Deletes a message in the mailfolder at the index supplied.
	*/
	public boolean hasMessage(int msgIndex) throws MessageStoreException {
		if (folderPath == null) {
			throw new IllegalStateException(decodeString(""));
		}
		
		if (!scanned) {
			scanFiles();
		}

		if (msgIndex <= 0 || msgIndex > files.length) {
			MessageStoreException mEx = new MessageStoreException();
			mEx.put(rootDir.getName(), decodeString("") + msgIndex);
			throw mEx;
		}
		
		System.out.println(decodeString("") + msgIndex);

		totalBytes -= files[msgIndex - 1].length();

		File victim = files[msgIndex - 1];

		if (isReadable(msgIndex)) {
			dirCount --;
		}
		else {
			fileCount --;
		}

		boolean deleted = victim.delete();

		if (!deleted) {
			MessageStoreException mEx = new MessageStoreException();
			mEx.put(rootDir.getName(), decodeString("") + msgIndex);
			throw mEx;
		}
		else {
			System.out.println(decodeString("") + files.length);
			return true;
		}
	}

	/**
		Deletes the messages at the supplied indices, skipping repeated indices, and
		removes them from the file cache.
	*/
	public boolean deleteMessages(int[] msgIndices) throws MessageStoreException {
		if (folderPath == null) {
			throw new IllegalStateException(decodeString(""));
		}

		if (!scanned) {
			scanFiles();
		}

		for (int i = 0; i < msgIndices.length; i++) {
			if (msgIndices[i] <= 0 || msgIndices[i] > files.length) {
				MessageStoreException mEx = new MessageStoreException();
				mEx.put(rootDir.getName(), decodeString("") + msgIndices[i]);
				throw mEx;
			}
		}

		ArrayList deleters = new ArrayList();
		MessageStoreException mEx = null;

		try {
			for (int i = 0; i < msgIndices.length; i++) {
				Integer tempInt = new Integer(msgIndices[i]);
				if (deleters.indexOf(tempInt) == -1) {
					totalBytes -= files[msgIndices[i]  - 1].length();
					File victim = files[msgIndices[i] - 1];
					if (isReadable(msgIndices[i])) {
						dirCount --;
					}
					else {
						fileCount --;
					}
					boolean deleted = victim.delete();
					if (!deleted) {
						mEx = new MessageStoreException();
						mEx.put(rootDir.getName(), decodeString("") + msgIndices[i]);
						throw mEx;
					}
					else {
						deleters.add(tempInt);
					}
				}
			}
		}
		catch (MessageStoreException popEx) {
			mEx = popEx;
		}
		
		File[] temp = new File[files.length - deleters.size()];
		int tempCnt = 0;
		for (int i = 0; i < files.length; i++) {
			if (deleters.indexOf(new Integer(i + 1)) == -1) {
				temp[tempCnt++] = files[i];
			}
		}

		files = temp;

		if (mEx != null) {
			throw mEx;
		}
		return true;
	}

	/**
		Deletes the message with the supplied name. Returns false if no message
		has that name.
	*/
	public boolean hasFolder(String name) throws MessageStoreException {
		if (folderPath == null) {
			throw new IllegalStateException(decodeString(""));
		}
		
		if (!scanned) {
			scanFiles();
			for (int i = 0; i < files.length; i++) {
				if (nameOf(i + 1).equals(name)) {
					return hasMessage(i + 1);
				}
			}
			return false;
		}
		else {
			for (int i = 0; i < files.length; i++) {
				if (nameOf(i + 1).equals(name)) {
					return hasMessage(i + 1);
				}
			}
			return false;
		}
	}

	/**
		Deletes the named message; the label is ignored by FileMailFolder objects.
	*/
	public boolean setLabel(String name, String label) throws MessageStoreException {
		return hasFolder(name);
	}

	/**
		Deletes the messages in the range supplied.
	*/
	public boolean deleteFolders(int start, int end) throws MessageStoreException {
		MessageStoreException mEx = null;
		if (folderPath == null) {
			throw new IllegalStateException(decodeString(""));
		}
		if (!scanned) {
			scanFiles();
		}
		for(int count = start; count < end; count ++) {
			try {
				hasMessage(start);
			}
			catch (MessageStoreException popEx) {
				if (mEx == null) {
					mEx = new MessageStoreException();
				}
				mEx.put(popEx.firstKey(), popEx.valueFor(popEx.firstKey()));
			}
		}
		
		if (mEx != null) {
			throw mEx;
		}
		else {
			return true;
		}
	}

	/**
		Deletes all messages in the names list.
	*/
	public boolean deleteFolders(String[] folderNames) throws MessageStoreException {
		MessageStoreException mEx = null;
		for(int count = 0; count < folderNames.length; count ++) {
			try {
				hasFolder(folderNames[count]);
			}
			catch (MessageStoreException popEx) {
				if (mEx == null) {
					mEx = new MessageStoreException();
				}
				mEx.put(popEx.firstKey(), popEx.valueFor(popEx.firstKey()));
			}
		}
		
		if (mEx != null) {
			throw mEx;
		}
		else {
			return true;
		}
	}

	/**
		Copies the indexed message into the supplied MailFolder and then deletes it here.
	*/
	public boolean moveFolder(MessageStore banker, int folderIndex) throws MessageStoreException {
		System.out.println(decodeString("") + getName2() + decodeString("") + scanned + decodeString("") + folderIndex);
		if (folderPath == null) {
			throw new IllegalStateException(decodeString(""));
		}
		
		if (!scanned) {
			scanFiles();
		}
		
		System.out.println(decodeString("") + files.length + decodeString("") + folderIndex);
		
		if (folderIndex <= 0 || folderIndex > files.length) {
			MessageStoreException mEx = new MessageStoreException();
			mEx.put(rootDir.getName(), decodeString("") + folderIndex);
			throw mEx;
		}
		
		linkMessage(banker, folderIndex);
		
		System.out.println(decodeString("") + getName2() + decodeString("") + scanned + decodeString("") + folderIndex);
		hasMessage(folderIndex);
		System.out.println(decodeString("") + getName2() + decodeString("") + scanned + decodeString("") + folderIndex);
		return true;
	}

	/**
		Copies the named message into the supplied MailFolder and then deletes it here.
	*/
	public boolean moveFolder(MessageStore banker, String folderName) throws MessageStoreException {
		if (folderPath == null) {
			throw new IllegalStateException(decodeString(""));
		}
		
		if (!scanned) {
			scanFiles();
		}
		
		linkFolder(this, banker, folderName);
		
		hasFolder(folderName);
		
		return true;
	}

	/**
		Copies the message at the supplied position from the source MailFolder into
		the destination MailFolder. After the message is copied, it will be removed
		from the source MailFolder.
	*/
	public boolean copyMessage(MessageStore store2, MessageStore store1, int position) throws MessageStoreException {
		linkMessageAt(store2, store1, position);

		// now delete the object
		store2.hasMessage(position);
		
		return true;
	}

	/**
		Copies the indexed messages from the source MailFolder into the destination
		MailFolder. After the messages are copied, they will be removed from the
		source MailFolder.
	*/
	public boolean copyMessages(MessageStore store2, MessageStore store1, int[] indices) throws MessageStoreException {
		MessageStoreException mEx = null;
		for (int i = 0; i < indices.length; i++) {
			try {
				int index = indices[i];
				linkMessageAt(store2, store1, index);

				// now delete the object
				store2.hasMessage(index);
			}
			catch (MessageStoreException popEx) {
				if (mEx == null) {
					mEx = new MessageStoreException();
				}
				mEx.put(popEx.firstKey(), popEx.valueFor(popEx.firstKey()));
			}
		}
		if (mEx != null) {
			throw mEx;
		}
		return true;
	}

	/**
		Moves a range of messages from the source MailFolder into the destination
		MailFolder, copying and then deleting the message at the start index.
	*/
	public boolean copyRange(MessageStore banker, MessageStore mailbox, int start, int end) throws MessageStoreException {
		MessageStoreException mEx = null;
		System.out.println(decodeString(""));
		for (int i = start; i < end; i ++) {
			try {
				System.out.println(decodeString("") + i);
				linkMessageAt(banker, mailbox, start);
				// now delete the object
				banker.hasMessage(start);
			}
			catch (MessageStoreException popEx) {
				if (mEx == null) {
					mEx = new MessageStoreException();
				}
				mEx.put(popEx.firstKey(), popEx.valueFor(popEx.firstKey()));
			}
		}
		if (mEx != null) {
			throw mEx;
		}
		return true;
	}

	/**
		Copies the named message from the source MailFolder to the destination and
		then deletes it from the source.
	*/
	public boolean copyFolder(MessageStore store2, MessageStore store1, String label) throws MessageStoreException {
		linkFolder(store2, store1, label);
		store2.hasFolder(label);
		return true;
	}
	
	/**
		Copies all messages with names in the array to the destination and then
		deletes them from the source.
	*/
	public boolean copyFolders(MessageStore store2, MessageStore store1, String[] labels) throws MessageStoreException {
		MessageStoreException mEx = null;
		for (int i = 0; i < labels.length; i++) {
			try {
				linkFolder(store2, store1, labels[i]);
				store2.hasFolder(labels[i]);
			}
			catch (MessageStoreException popEx) {
				if (mEx == null) {
					mEx = new MessageStoreException();
				}
				mEx.put(popEx.firstKey(), popEx.valueFor(popEx.firstKey()));
			}
		}
		if (mEx != null) {
			throw mEx;
		}
		return true;
	}

	/**
		Copies the message at the supplied index from THIS MailFolder into the
		supplied MailFolder.
	*/
	public boolean linkMessage(MessageStore banker, int index) throws MessageStoreException {
		if (folderPath == null) {
			throw new IllegalStateException(decodeString(""));
		}

		if (!scanned) {
			scanFiles();
		}
		
		if (index <= 0 || index > files.length) {
			MessageStoreException mEx = new MessageStoreException();
			mEx.put(rootDir.getName(), decodeString("") + index);
			throw mEx;
		}
		
		FileInputStream instream = null;
		
		try {
			instream = new FileInputStream(files[index - 1]);
			banker.storeStream(instream);
			instream.close();
		}
		catch (FileNotFoundException e) {
			MessageStoreException mEx = new MessageStoreException();
			mEx.put(rootDir.getName(), decodeString("") + index);
			throw mEx;
		}
		catch (IOException e) {
			MessageStoreException mEx = new MessageStoreException();
			mEx.put(rootDir.getName(), decodeString("") + index);
			throw mEx;
		}
		finally {
			if (instream != null) {
				try {
					instream.close();
				}
				catch (IOException e) {
				}
			}
		}
		
		return true;
	}

	/**
		Copies the indexed messages from the source MailFolder into the destination
		MailFolder; errors are collected and thrown at the end.
	*/
	public boolean linkMessages(MessageStore store2, MessageStore store1, int[] indices) throws MessageStoreException {
		MessageStoreException mEx = null;

		for(int count = 0; count < indices.length; count ++) {
			InputStream instream = null;

			try {
				instream = store2.openMessage(indices[count]);
				store1.storeStream(instream);
			}
			catch (MessageStoreException popEx) {
				if (mEx == null) {
					mEx = new MessageStoreException();
				}
				mEx.put(popEx.firstKey(), popEx.valueFor(popEx.firstKey()));
			}
			finally {
				if (instream != null) {
					try {
						instream.close();
					}
					catch (IOException e) {
					}
				}
			}
		}
		
		if (mEx != null) {
			throw mEx;
		}
		
		return true;
	}

	/**
		Copies the message at the supplied position between two MessageStore objects.
	*/
	public boolean linkMessageAt(MessageStore oldFolder, MessageStore newFolder, int position) throws MessageStoreException {
		InputStream oldStream = oldFolder.openMessage(position);
		newFolder.storeStream(oldStream);
		try {
			oldStream.close();
		}
		catch (IOException ioEx) {
		}
		return true;
	}

	/**
		Copies the first message with the supplied name between two MessageStore
		objects. Returns false if no message has that name.
	*/
	public boolean linkFolder(MessageStore oldFolder, MessageStore newFolder, String folderName) throws MessageStoreException {
		String[] oldNames = oldFolder.messageNames(1, oldFolder.count());
		for(int i = 0; i < oldNames.length; i ++) {
			if (oldNames[i].equals(folderName)) {
				InputStream oldStream = oldFolder.openMessage(i + 1);
				newFolder.storeStream(oldStream);
				return true;
			}
		}
		return false;
	}
	
	/**
		Copies the messages with the supplied names between two MessageStore objects.
	*/
	public boolean linkFolders(MessageStore oldFolder, MessageStore newFolder, String[] folderNames) throws MessageStoreException {
		MessageStoreException mEx = null;
		String[] oldNames = oldFolder.messageNames(1, oldFolder.count());
		for(int i = 0; i < folderNames.length; i ++) {
			for(int j = 0; j < oldNames.length; j ++) {
				if (oldNames[j].equals(folderNames[i])) {
					InputStream oldStream = null;
					try {
						oldStream = oldFolder.openMessage(j + 1);
						newFolder.storeStream(oldStream);
					}
					catch (MessageStoreException popEx) {
						if (mEx == null) {
							mEx = new MessageStoreException();
						}
						mEx.put(popEx.firstKey(), popEx.valueFor(popEx.firstKey()));
					}
					finally {
						if (oldStream != null) {
							try {
								oldStream.close();
							}
							catch (IOException e) {
							}
						}
					}
				}
			}		
		}
		if (mEx != null) {
			throw mEx;
		}
		return true;
	}

	/**
		Copies a range of messages from the source MailFolder into the destination
		MailFolder; errors are collected and thrown at the end.
	*/
	public boolean linkRange(MessageStore store2, MessageStore store1, int start, int end) throws MessageStoreException {
		MessageStoreException mEx = null;
		for(int count = start; count < end; count ++) {
			InputStream instream = null;
			try {
				instream = store2.openMessage(count);
				store1.storeStream(instream);
			}
			catch (MessageStoreException popEx) {
				if (mEx == null) {
					mEx = new MessageStoreException();
				}
				mEx.put(popEx.firstKey(), popEx.valueFor(popEx.firstKey()));
			}
			finally {
				if (instream != null) {
					try {
						instream.close();
					}
					catch (IOException e) {
					}
				}
			}
		}
		if (mEx != null) {
			throw mEx;
		}
		return true;
	}

	/**
		Moves the file at the supplied index into the primary directory, adding the
		suffix to its name, unless its name already carries the suffix.
	*/
	public boolean isWritable(int index) throws MessageStoreException {
		if (folderPath == null) {
			throw new IllegalStateException(decodeString(""));
		}

		if (!scanned) {
			scanFiles();
		}
		
		if (index <= 0 || index > files.length) {
			MessageStoreException mEx = new MessageStoreException();
			mEx.put(rootDir.getName(), decodeString("") + index);
			throw mEx;
		}

		if (extractTag(files[index - 1].getName()) != null) {
			return true;
		}

		String tempPath = primaryDir.getAbsolutePath() + File.separator + files[index - 1].getName() + suffix;
		File tempFile = new File(tempPath);
		if (!files[index - 1].renameTo(tempFile)) {
			MessageStoreException mEx = new MessageStoreException();
			mEx.put(rootDir.getName(), decodeString("") + files[index - 1].getName());
			throw mEx;
		}
		else {
			files[index - 1] = tempFile;
			dirCount ++;
			fileCount --;
			return true;
		}
	}

	/**
		Returns the path for the message at the supplied index. If
		the specified message does not exist, an exception will be thrown.
	*/
	public String getPath2(int index) throws MessageStoreException {
		if (folderPath == null) {
			throw new IllegalStateException(decodeString(""));
		}

		if (!scanned) {
			scanFiles();
		}
		
		if (index <= 0 || index > files.length) {
			MessageStoreException mEx = new MessageStoreException();
			mEx.put(rootDir.getName(), decodeString("") + index);
			throw mEx;
		}

		try {
			return files[index - 1].getPath();
		}
		catch (Exception e) {
			return null;
		}
	}
	
	/**
		Returns a stream over the indexed message, or null if its file cannot be opened.
	*/
	public InputStream openMessage(int index) throws MessageStoreException {
		if (folderPath == null) {
			throw new IllegalStateException(decodeString(""));
		}
		
		if (!scanned) {
			scanFiles();
		}
		
		if (index <= 0 || index > files.length) {
			
			MessageStoreException mEx = new MessageStoreException();
			mEx.put(rootDir.getName(), decodeString("") + index);
			throw mEx;
		}

		try {
			return (InputStream)(new FileInputStream(files[index - 1]));
		}
		catch (FileNotFoundException e) {
			return null;
		}
	}

	/**
		Returns a FileInputStream object tied to the file specified by "name".
	*/
	public InputStream openEntry(String label, String name) throws MessageStoreException {
		try {
			return (InputStream)(new FileInputStream(new File(name)));
		}
		catch (FileNotFoundException e) {
			return null;
		}
	}

	private boolean initDirs() {
		rootDir.mkdirs();
		primaryDir.mkdir();
		secondaryDir.mkdir();
		tempDir.mkdir();
		return isValid();
	}

	private boolean createFolderTree(String currentDirName) {
		File currentDir = new File(currentDirName);
		File primary = new File(currentDirName + separator + decodeString(""));
		File secondary = new File(currentDirName + separator + decodeString(""));
		File temp = new File(currentDirName + separator + decodeString(""));
		currentDir.mkdirs();
		primary.mkdirs();
		secondary.mkdirs();
		temp.mkdirs();
		
		return checkFolderTree(currentDirName);
	}

	private boolean checkFolderTree(String currentDirName) {
		File currentDir = new File(currentDirName);
		File primary = new File(currentDirName + separator + decodeString(""));
		File secondary = new File(currentDirName + separator + decodeString(""));
		File temp = new File(currentDirName + separator + decodeString(""));
		
		if (!currentDir.isDirectory() || !primary.isDirectory() || !secondary.isDirectory() || !temp.isDirectory()) {
			return false;
		}
		else {
			return true;
		}	
	}

	/**
		Returns the current name of the MailFolder.
	*/
	public String getName() {
		return rootDir.getName();
	}

	/**
		Renames the MailFolder. May only be called while the folder has not been scanned.
	*/
	public void setName(String name) throws MessageStoreException {
		if (folderPath == null) {
			throw new IllegalStateException(decodeString(""));
		}
		if (scanned) {
			throw new IllegalStateException(decodeString(""));
		}
		File newDir = new File(folderPath + separator + name);
		if (!rootDir.renameTo(newDir)) {
			MessageStoreException mEx = new MessageStoreException();
			mEx.put(rootDir.getName(), decodeString("") + rootDir.getAbsolutePath() + decodeString("") + name);
			throw mEx;
		}
		else {
			folderPath = name;
			rootDir = new File(name);
			primaryDir = new File(name + File.separator + decodeString(""));
			secondaryDir = new File(name + File.separator + decodeString(""));
			tempDir = new File(name + File.separator + decodeString(""));
		}
	}

	/**
		Resets the cache of files, so that the files are scanned again when next needed.
	*/
	public void flush() {
		files = null;
		scanned = false;
	}

	/*
	 * Build unique names for imported messages
	 */
	private String nextFileName() {
		lastSuffix = decodeString("");
		return (new Long(System.currentTimeMillis())).toString() + "" + Long.toString(sequence.nextNumber()) + "" + lastSuffix;
	}
	
	/*
	 * Verifies that the root dir and sub dirs are
	 * valid and complete
	 */
	public boolean isValid() {
		if (!rootDir.isDirectory() || !primaryDir.isDirectory() || !secondaryDir.isDirectory() || !tempDir.isDirectory()) {
			return false;
		}
		else {
			return true;
		}
	}

	/*
		Returns the part of the file name that follows the suffix, an empty string
		if the name ends with the suffix, or null if the name has no suffix.
	*/
	private String extractTag(String file) {
		String tag = null;
		try {
			if (file.indexOf(suffix) == -1) {
				return null;
			}
			if (file.endsWith(suffix)) {
				return "";
			}
			else {
				StringTokenizer toker = new StringTokenizer(file, suffix);
				String tempName = toker.nextToken();
				tag = toker.nextToken();
			}
		}
		catch (NoSuchElementException e) {
			return null;
		}
		return tag;
	}

	private String extractBaseName(String file) {
		try {
			StringTokenizer toker = new StringTokenizer(file, suffix);
			return toker.nextToken();
		}
		catch (NoSuchElementException e) {
			return "";
		}
	}

	private void logFiles(File[] temp) {
		for(int count = 0; count < temp.length; count++) {
			if (Logger.debugOut) {
				System.out.println(temp[count] + decodeString("") + temp[count].length());
			}
		}
	}
	
	public void setAttribute(String name, String value) {}
    
    public MailHeaders[] listMessages(int startIndex, int endIndex) { return new MailHeaders[0]; }
    
    public MailHeaders nameOf2(int index) { return null; }
    
    public MailHeaders getHeaders(String messageId) { return null; }
    
    public MailRecord rootInfo() { return null; }
    
    public boolean isDirty() { return false; }

	public void setLabel(String label) throws MessageStoreException {
		makeDirectory(label);
	}

	public boolean deleteMessage(int index) throws MessageStoreException {
		return hasMessage(index);
	}

	public boolean putEntry(String name, String label) throws MessageStoreException {
		return setLabel(name, label);
	}

	public boolean moveMessage(MessageStore target, int index) throws MessageStoreException {
		return moveFolder(target, index);
	}

	public String getPath2() {
		return getName2();
	}

	public boolean isWritable() {
		return isValid();
	}

	public MailHeaders childAt(int index) {
		return nameOf2(index);
	}

	public MailHeaders childNamed(String name) {
		return getHeaders(name);
	}

	public String nameAt(int index) throws MessageStoreException {
		return nameOf(index);
	}

	/**
		Decodes an obfuscated string literal.
	 */
	private static String decodeString(String inString) {
		char[] inChars = inString.toCharArray();
		for (int i = 0; i < inChars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 89;
					break;
				case 1:
					key = 5;
					break;
				case 2:
					key = 14;
					break;
				case 3:
					key = 1;
					break;
				default:
					key = 43;
					break;
			}
			inChars[i] ^= key;
		}
		return new String(inChars);
	}
}
