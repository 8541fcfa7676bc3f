/*
 * Loads queued mail from three spool directories into an in-memory map keyed by message id, then
 * lets callers list, sort, move a message between directories, or hand it off for sending.
 * loadMessages must run first, because moveMessage and sendMessage look messages up in the map it
 * fills and use the dashboard reference it sets. Each directory maps to a priority number
 * (incoming 2, queue 1, sent 0) through swapDirectoryIndex, and getDirectory maps a priority back
 * to a directory so the files can be found again. Moves and sends refuse an id held in the lock
 * registry, and after changing files they report the old and new priorities to the shared
 * MailQueueProcessor.
 */
package qlc.postmaster.mail.process;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import postmaster.client.PMConf;
import postmaster.client.PMDashBoard;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.framework.file.LockRegistry;
import qlc.qsm.util.Utils;

/**
* The spool is a set of directories containing control files and message
* files which queue the mail to be sent.
* All these files get into memory as MailMessage objects holding
* sender, recipients, subject, priority, date, size and so on.
* Minimal checking is done at this entry point.
*/
public class MailSpool {
	/**
	 * Keyed by message id, so a later file with the same id replaces the earlier entry.
	 * moveMessage and sendMessage change only files; the map entry, including its priority, stays
	 * as loaded.
	 */
	private HashMap entries = new HashMap();

	/**
	 * The three paths are read once when the class loads. File paths are built by plain
	 * concatenation with file names, so each value is expected to end with a separator.
	 */
	static String incomingDir = PMConf.getKeyDir(); 
	static String sentDir = PMConf.getBinDir(); 
	static String queueDir = PMConf.getLibDir(); 

	public static final String EMPTY_E = ""; 
	public static final String EMPTY_F = ""; 
	public static final String EMPTY_G = ""; 
	public static final String EMPTY_H = ""; 
	public static final String EMPTY_I = ""; 
	public static final String EMPTY_J2 = ""; 
	/**
	 * Shared processor that is told, by priority number, when a message leaves one directory or
	 * enters another.
	 */
	public static final MailQueueProcessor stats = MailQueueProcessor.getInstance(); 
	/**
	 * Fetched once when the class loads; an id registered here makes moveMessage and sendMessage
	 * throw instead of touching the files.
	 */
	private static final LockRegistry lookup = (LockRegistry) PostMasterBootstrap.getRegistered(decryptString("")); 

	/**
	 * Assigned by loadMessages while it scans each directory.
	 */
	File incomingDirFile = null; 
	File sentDirFile = null; 
	File queueDirFile = null; 

	String[] incomingFileNames = null; 
	String[] queueFileNames = null; 
	String[] sentFileNames = null; 

	/**
	 * Set only if the dashboard was enabled when loadMessages ran; moveMessage and sendMessage use
	 * it whenever the dashboard is enabled.
	 */
	private PMDashBoard dashBoard;

	public MailSpool() {}

	/**
	 * Scans incoming, then queue, then sent, and always returns true. A directory that cannot be
	 * listed is skipped whole; a control file that cannot be read skips only that message.
	 */
	public boolean loadMessages() {
		if (PMConf.dashboardEnabled()) {
			dashBoard = PMDashBoard.getInstance(); 
		}
		// dirType 1, 2 and 3 select incoming, queue and sent; swapDirectoryIndex turns them into
		// priorities 2, 1 and 0.
		for (int dirType = 1; dirType <= 3; dirType++) {
			String dir = null; 
			String[] fileNames = null; 
			if (dirType == 1) {
				if (PMConf.debugEnabled) System.out.println(decryptString("")); 
				incomingDirFile = new File(incomingDir); 
				fileNames = incomingDirFile.list(); 
				// File.list returns null when the path is not a directory or cannot be read, so
				// continue moves on to the next directory.
				if (fileNames == null) {
					if (PMConf.debugEnabled) {
						System.out.println(decryptString("")); 
						continue; 
					} else continue; 
				} else dir = incomingDir; 
			}
			if (dirType == 2) {
				if (PMConf.debugEnabled) System.out.println(decryptString("")); 
				queueDirFile = new File(queueDir); 
				fileNames = queueDirFile.list(); 
				if (fileNames == null) {
					if (PMConf.debugEnabled) {
						System.out.println(decryptString("")); 
						continue; 
					} else continue; 
				} else dir = queueDir; 
			}
			if (dirType == 3) {
				if (PMConf.debugEnabled) System.out.println(decryptString("")); 
				sentDirFile = new File(sentDir); 
				fileNames = sentDirFile.list(); 
				if (fileNames == null) {
					if (PMConf.debugEnabled) {
						System.out.println(decryptString("")); 
						continue; 
					} else continue; 
				} else dir = sentDir; 
			}
			for (int f = 0; f < fileNames.length; f ++) {
				String fileName = fileNames[f];  
				// A name is used only if it ends with the expected suffix and containsFile finds
				// its partner file in the same listing; every other name is ignored.
				if (fileName.endsWith(decryptString("")) && containsFile(fileName, fileNames)) {
					String[] splitArray = Utils.split(fileName, ""); 
					// The id joins the first two split parts, so a name that splits into fewer
					// than two parts makes the array indexing throw, which ends the whole load.
					String msgId = splitArray[0] + "" + splitArray[1]; 
					if (PMConf.debugEnabled)  {
						System.out.println(decryptString("") + msgId); 
					}
					if (PMConf.debugEnabled)  {
						System.out.println(decryptString("") + dir); 
					}
					String msgFileName = msgId + decryptString(""); 
					CTLFile ctlFile = null; 
					try {
						// An IOException skips just this message, and the loop goes on with the
						// next file name.
						ctlFile = CTLFile.getInstance(dir + msgFileName); 
					} catch (IOException ioe) {
						if (PMConf.debugEnabled) System.out.println(decryptString("") +
								dir + msgFileName + decryptString("")); 
						continue; 
					}
					MailMessage message = new MailMessage(); 
					message.setSubject(ctlFile.getSender()); 
					if (PMConf.debugEnabled)  {
						System.out.println(decryptString("") + message.getSubject()); 
					}
					// Separators go between recipients but not after the last one, so three
					// recipients give two separators and an empty list gives an empty string.
					StringBuffer recipients = new StringBuffer(); 
					Iterator rcpts = ctlFile.getRcpts().iterator(); 
					while (rcpts.hasNext()) {
						recipients.append((String) rcpts.next()); 
						if (rcpts.hasNext()) {
							recipients.append(decryptString("")); 
						}
					}
					message.setBody(recipients.toString()); 
					if (PMConf.debugEnabled)  {
						System.out.println(decryptString("") + message.getBody()); 
					}
					// The second part of the name becomes the date; Date(long) reads it as
					// milliseconds. A non-numeric part throws NumberFormatException, which is not
					// caught and ends loadMessages.
					long lSeconds = Long.parseLong(splitArray[1].trim()); 
					Date dateReceived = new Date(lSeconds); 
					message.setDate(dateReceived); 
					if (PMConf.debugEnabled) {
						System.out.println(decryptString("") + message.getDate()); 
					}
					// For example, a file found in the queue directory (dirType 2) gets priority
					// 1, and getDirectory(1) leads back to queueDir.
					int priority = swapDirectoryIndex(dirType); 
					message.setPriority(priority); 
					if (PMConf.debugEnabled)  {
						System.out.println(decryptString("") + message.getPriority()); 
					}
					int msgSize = ctlFile.getSize(); 
					message.setSize(msgSize); 
					if (PMConf.debugEnabled) {
						System.out.println(decryptString("") + message.getSize()); 
					}
					message.setFrom(ctlFile.getSubject()); 
					if (PMConf.debugEnabled) {
						System.out.println(decryptString("") + message.getFrom()); 
					}
					message.setMessageId(msgId); 
					if (PMConf.debugEnabled)  {
						System.out.println(decryptString("") + message.getMessageId()); 
					}
					if (PMConf.debugEnabled)  {
						System.out.println(decryptString("") + message.toString()); 
					}
					entries.put(message.getMessageId(), message); 
				}
			}
		}
		return true; 
	}

	/**
	 * Returns the map's live view rather than a copy, so a later loadMessages shows through it.
	 */
	public Collection getMessages() {
		return entries.values(); 
	}

	/**
	 * Sorts a copy of the values, so the map itself is not reordered. Four field names use
	 * MailFieldComparator and two use MailIndexComparator; any other name falls back to
	 * MailIndexComparator with a default key. A null field throws NullPointerException at the
	 * first equals.
	 */
	public Collection sortedMessages(String field) {
		if (PMConf.debugEnabled) {
			System.out.println(decryptString("") + field); 
		}
		ArrayList list = new ArrayList(entries.values()); 
		if (field.equals(decryptString("")) || field.equals(decryptString("")) || field.equals(decryptString("")) || field.equals(decryptString(""))) {
			Collections.sort(list, new MailFieldComparator(this, field)); 
		} else {
			if (field.equals(decryptString("")) || field.equals(decryptString(""))) {
				Collections.sort(list, new MailIndexComparator(this, field)); 
			} else {
				Collections.sort(list, new MailIndexComparator(this, decryptString(""))); 
			}
		}
		return list; 
	}

	/**
	 * Copies the message file and then the control file into the target priority's directory,
	 * deletes the originals and updates the counts. An unknown id throws, an unchanged priority
	 * returns true without touching files, and a locked id throws.
	 */
	public boolean moveMessage(String msgId, int priority) throws ProcessException {
		MailMessage msg = (MailMessage) entries.get(msgId); 
		if (msg == null) {
			if (PMConf.debugEnabled) System.out.println(decryptString("")); 
			throw new ProcessException(decryptString("")); 
		}
		int currentPriority = msg.getPriority(); 
		if (currentPriority == priority) {
			return true; 
		}
		else {
			if (lookup.isRegistered(msgId)) {
				if (PMConf.debugEnabled)  {
					System.out.println(decryptString("") + msgId + decryptString("")); 
				}
				throw new ProcessException(decryptString("")); 
			} 
			// getDirectory maps an unknown priority to queueDir, so an out-of-range target still
			// names a directory.
			String currentDir = getDirectory(currentPriority); 
			String targetDir = getDirectory(priority); 
			File currMsgFile = new File(currentDir + msgId + decryptString("")); 
			if (!currMsgFile.exists()) {
				if (PMConf.debugEnabled)  {
					System.out.println(decryptString("") +  currMsgFile); 
				}
				throw new ProcessException(decryptString("")); 
			}
			File currCtlFile = new File(currentDir + msgId + decryptString("")); 
			if (!currCtlFile.exists()) {
				if (PMConf.debugEnabled)  {
					System.out.println(decryptString("") +  currCtlFile);
				}
				throw new ProcessException(decryptString("")); 
			}
			FileInputStream fis = null; 
			FileOutputStream fos = null; 
			// If this copy fails, both streams are closed, close errors are ignored, and the
			// originals stay in place before the exception is rethrown.
			try {
				fis = new FileInputStream(currMsgFile); 
				fos = new FileOutputStream(new File(targetDir + msgId + decryptString(""))); 
				Utils.copyStream(fis,fos); 
				fos.close(); 
				fis.close(); 
			} catch (IOException ioe) {
				if (PMConf.debugEnabled) System.out.println(decryptString("")); 
				try {
					if (fis != null) fis.close(); 
				} catch (IOException ioe2) { 
				}
				try {
					if (fos != null) fos.close(); 
				} catch (IOException ioe2) { 
				}
				if (PMConf.debugEnabled) {
					System.out.println(decryptString("") + ioe.getMessage()); 
				}  
				throw new ProcessException(ioe.getMessage()); 
			}
			// The control file is copied second; if this copy fails, the message copy already
			// written to the target stays there and the originals are kept.
			try {
				fis = new FileInputStream(currCtlFile); 
				fos = new FileOutputStream(new File(targetDir + msgId + decryptString(""))); 
				Utils.copyStream(fis,fos); 
				fis.close(); 
				fos.close(); 
			} catch (IOException ioe) {
				if (PMConf.debugEnabled) System.out.println(decryptString("")); 
				try {
					if (fis != null) fis.close(); 
				} catch (IOException ioe2) {
				}
				try {
					if (fos != null) fos.close(); 
				} catch (IOException ioe2) { 
				}
				if (PMConf.debugEnabled) {
					System.out.println(decryptString("") + ioe.getMessage());
				}
				throw new ProcessException(ioe.getMessage()); 
			}
			// A failed delete is only logged; the method still updates the counts and returns
			// true.
			boolean deleted = currMsgFile.delete(); 
			if (!deleted) {
				if (PMConf.debugEnabled) System.out.println(decryptString("")); 
			}
			deleted = currCtlFile.delete(); 
			if (!deleted) {
				if (PMConf.debugEnabled) System.out.println(decryptString("")); 
			}
			// Releases the old priority before acquiring the new one.
			stats.release(currentPriority); 
			stats.acquire(priority); 
			if (PMConf.dashboardEnabled()) {
				dashBoard.setSpoolCount(); 
			}
			return true; 
		}
	}

	/**
	 * Parses the message file as MIME, sets its From from the control file's sender, and
	 * dispatches action 7 through ActionRunner. Parse or dispatch failures are only logged and the
	 * files are deleted anyway. It returns false if a delete fails, and in that case the count is
	 * not released.
	 */
	public boolean sendMessage(String msgId)  throws ProcessException {
		MailMessage msg = (MailMessage) entries.get(msgId); 
		if (msg == null) {
			if (PMConf.debugEnabled) {
				System.out.println(decryptString("")); 
			}
			throw new ProcessException(decryptString("")); 
		}
		if (lookup.isRegistered(msgId)) {
			if (PMConf.debugEnabled)  {
				System.out.println(decryptString("") + msgId + decryptString("")); 
			}
			throw new ProcessException(decryptString("")); 
		}
		int currentPriority = msg.getPriority(); 
		String currentDir = getDirectory(currentPriority); 
		File currMsgFile = new File(currentDir + msgId + decryptString("")); 
		if (!currMsgFile.exists()) {
			if (PMConf.debugEnabled)  {
				System.out.println(decryptString("") +  currMsgFile); 
			}
			throw new ProcessException(decryptString("")); 
		}
		File currCtlFile = new File(currentDir + msgId + decryptString("")); 
		if (!currCtlFile.exists()) {
			if (PMConf.debugEnabled)  { 
				System.out.println(decryptString("") +  currCtlFile); 
			}
			throw new ProcessException(decryptString("")); 
		}
		CTLFile ctlFile = null; 
		try {
			// Reads the control file again from disk rather than using the map, so the sender
			// comes from the file as it is now.
			ctlFile = CTLFile.getInstance(currentDir + msgId + decryptString("")); 
		} catch (Exception ex) {
			throw new ProcessException(decryptString("") + ex); 
		}
		FileInputStream fis = null;
		try {
			Properties props = new Properties(); 
			// In JavaMail, getDefaultInstance returns one shared session, so the properties from
			// its first call stay in force.
			Session session = Session.getDefaultInstance(props, null); 
			session.setDebug(false); 
			fis = new FileInputStream(currMsgFile); 
			MimeMessage msgObj = new MimeMessage(session, fis); 
			msgObj.setFrom(new InternetAddress(ctlFile.getSender())); 
			ActionRunner runner = new ActionRunner(); 
			if (!runner.dispatch(7, msgObj, null)) { 
				if (PMConf.debugEnabled) System.out.println(decryptString("")); 
			}
			fis.close(); 
		} catch (Exception mex) {
			try {
				if (fis != null) fis.close(); 
			} catch (Exception ioe2) {
				if (PMConf.debugEnabled) System.out.println(decryptString("") + ioe2); 
			}
			if (PMConf.debugEnabled) { 
				System.out.println(decryptString("") + mex); 
			}
		}
		// If the message file cannot be deleted, the method returns before trying the control
		// file, so both files remain and the count is untouched.
		boolean deleted = currMsgFile.delete(); 
		if (!deleted) {
			if (PMConf.debugEnabled) System.out.println(decryptString("") +  currMsgFile); 
			return deleted; 
		}
		deleted = currCtlFile.delete(); 
		if (!deleted) {
			if (PMConf.debugEnabled) System.out.println(decryptString("") +  currCtlFile); 
			return deleted; 
		}
		stats.release(currentPriority); 
		if (PMConf.dashboardEnabled()) {
			dashBoard.setSpoolCount();
		}
		return true; 
	}

	/**
	 * Builds the partner file name from the first two split parts plus a suffix and compares it
	 * without regard to case. Because it scans the whole listing for each candidate, loadMessages
	 * grows with the square of the file count; 1000 files means about a million comparisons. It
	 * returns false when no match is found.
	 */
	public boolean containsFile(String fileName, String[] fileNames) {
		boolean diff = false; 
		String[] splitArray = Utils.split(fileName, ""); 
		String ctlMsgFileName = splitArray[0] + "" + splitArray[1] + decryptString(""); 
		if (PMConf.debugEnabled)  {
			System.out.println(decryptString("") + ctlMsgFileName + decryptString("")); 
		}
		for (int f = 0; f < fileNames.length; f++) {
			if (PMConf.debugEnabled) System.out.println(decryptString("") +  fileNames[f] + decryptString("") + ctlMsgFileName + decryptString("")); 
			if (fileNames[f].equalsIgnoreCase(ctlMsgFileName)) {
				if (PMConf.debugEnabled) System.out.println(decryptString("")); 
				return true; 
			}
		}
		return diff; 
	}

	/**
	 * Maps 0 to sent, 1 to queue and 2 to incoming; any other value is logged and gives queueDir.
	 */
	public String getDirectory(int priority) {
		String result = null; 
		switch (priority) {
		case 0:
			{
				result = sentDir; 
				break; 
			}
		case 1:
			{
				result = queueDir; 
				break; 
			}
		case 2:
			{
				result = incomingDir; 
				break; 
			}
		default:
			{
				if (PMConf.debugEnabled) System.out.println(decryptString("")); 
				return queueDir; 
			}
		}
		return result; 
	}

	/**
	 * Turns scan order into priority: 1 gives 2, 2 gives 1, 3 gives 0, and anything else gives 1.
	 */
	private int swapDirectoryIndex(int dirIndex) {
		switch (dirIndex) {
		case 1:
			{
				return 2; 
			}
		case 2:
			{
				return 1; 
			}
		case 3:
			{
				return 0; 
			}
		default:
			{
				return 1; 
			}
		}
	}

	// XORs every char with a repeating five-value key; the first char is
	// processed before the length is checked
	private static String decryptString(String encrypted) {
		if (encrypted.length() == 0) return encrypted;
		char[] output = encrypted.toCharArray(); 
		int len = output.length; 
		int pos = 0; 
		// With a single char, the first pass skips the bound check; the flag then becomes true, so
		// at pos 1 the loop returns.
		boolean checkBounds = len > 1; 
		while (true) {
			if (checkBounds && pos >= len) {
				return new String(output); 
			}
			int key; 
			// The key follows pos modulo 5; for example pos 7 gives 7 % 5 = 2 and key 92.
			switch (pos % 5) {
			case 0:
				{
					key = 63; 
					break; 
				}
			case 1:
				{
					key = 25; 
					break; 
				}
			case 2:
				{
					key = 92; 
					break; 
				}
			case 3:
				{
					key = 59; 
					break; 
				}
			default:
				{
					key = 33; 
					break; 
				}
			}
			// XOR with the same key undoes itself, so running the output through again restores
			// the input.
			output[pos] = (char) (output[pos] ^ key); 
			pos++; 
			checkBounds = true; 
		}
	}

}
