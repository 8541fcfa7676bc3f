/*
 * Spools an incoming MimeMessage to disk as a control file plus a message file, sorts each
 * recipient into one of three recipient kinds, and then updates mail statistics. The constructor
 * resolves a lock registry, a settings object and a log manager through PostMasterBootstrap.
 * storeMessage first registers a MemoryLock named from a timestamped label and gives up if that
 * name is already held. It then writes both files, adjusts the statistics and releases the lock.
 * Bcc recipients are taken out before the message is written and put back afterwards, so the
 * in-memory message keeps them.
 */
package qlc.postmaster.mail.process;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.mail.Address;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.framework.PostmasterSettings;
import qlc.postmaster.framework.file.LockRegistry;
import qlc.postmaster.framework.file.MemoryLock;
import qlc.postmaster.mail.report.MailStatistics;
import qlc.postmaster.mail.report.MailStats;
import qlc.postmaster.store.Account;
import qlc.postmaster.store.MailStore;
import qlc.postmaster.util.DefinedLogConfig;
import qlc.qsm.log.LogManager;
import qlc.qsm.log.Logger;
import qlc.qsm.util.Utils;

public class MailProcessor2  {
	 public final static String ISPLabel    = "";
	 public final static String SpoolLabel  = "";
	 public final static String RouteLabel  = "";
	 public final static String LogLabel    = "";
	 public final static String ErrorLabel  = "";
	 public final static String SubjectLabel= "";
	 public final static String SenderLabel = "";
	 public final static String RecipientLabel = "";
	 public final static String BccLabel    = "";
	 private LogManager logManager;
	 private Logger logger;
  
	 private LockRegistry store;
	 PostmasterSettings addressFilter;
  
	 private static Session mailSession = Session.getDefaultInstance(System.getProperties(),null);
	 /**
	  * Lock for the message storeMessage is handling; each call overwrites it, so an instance
	  * holds only the latest one.
	  */
	 private MemoryLock currentEnvelope = null;
  

	 public MailProcessor2() 
	 {
		 // Each lookup is cast to its expected type, so registering a different type throws
		 // ClassCastException; logManager must be non-null because openLog is called on it at
		 // once.
		 store = (LockRegistry)PostMasterBootstrap.getRegistered(xorDecode(""));
		 addressFilter = (PostmasterSettings) PostMasterBootstrap.getRegistered(xorDecode(""));
		 logManager = (LogManager)PostMasterBootstrap.getRegistered(xorDecode(""));
		 logger = logManager.openLog(DefinedLogConfig.systemLogName);
	 }
  
	 public static String appendTimeStamp(String s) 
	 {
		 // Label, separator and Utils timestamp are joined into the base name that storeMessage
		 // uses for its lock and both file paths.
		 return s + "" + Utils.getTimeStamp();
	 }
  
	 public boolean copyAndClose(InputStream inputstream, OutputStream outputstream) throws IOException
	 {
		 // Copies, then closes input, then closes output; any IOException is logged and rethrown
		 // carrying only its message, and a failure at one step skips the later steps; returns
		 // true only when all three succeed.
		 try { 
			 Utils.copyStream(inputstream,outputstream);
		 } 
		 catch (IOException ioexception) 
		 {
			 logger.log(xorDecode(""));
			 throw new IOException(ioexception.getMessage());
		 }
		 try 
		 {
			 inputstream.close();
		 }
		 catch (IOException ioexception1) 
		 {
			 logger.log(xorDecode(""));
			 throw new IOException(ioexception1.getMessage());
		 }
		 try 
		 {
			 outputstream.close();
		 }
		 catch (IOException ioexception2) 
		 {
			 logger.log(xorDecode(""));
			 throw new IOException(ioexception2.getMessage());
		 }
		 return true;
	 }
  
	 public boolean storeMessage(MimeMessage mimemessage)
	 {
		 String s = appendTimeStamp(xorDecode(""));
		 currentEnvelope = new MemoryLock(s);
		 // Short-circuit: register is tried only when the name is not already registered, and
		 // either failure returns false before any file is written.
		 if (store.isRegistered(currentEnvelope.getName()) || !store.register(currentEnvelope)) 
		 {
			 if (PMConf.debugEnabled) 
			 { 
				 System.out.println(xorDecode("")); 
			 }
			 return false;
		 }
		 try 
		 {
			 // Both paths append a suffix to the same timestamped base name under the user
			 // directory.
			 String messagePath = PMConf.getUserDir().concat(s.concat(xorDecode("")));
			 String controlPath = PMConf.getUserDir().concat(s.concat(xorDecode("")));
			 CTLFile ctlfile = new CTLFile(controlPath);
			 ctlfile.setSender(InternetAddress.toString(mimemessage.getFrom()));
			 ctlfile.setSubject(mimemessage.getSubject());
			 Address aaddress[] = mimemessage.getAllRecipients();
			 Address aaddress1[] = null;
			 boolean flag = false;
			 int l = 0;
			 // Classification: a valid address becomes RCPT_LOCAL; otherwise one failing
			 // isValidLocalAddress becomes RCPT_REMOTE and one passing it becomes RCPT_THIRD. If
			 // getAllRecipients returns null, length throws and the outer catch returns false.
			 while (l < aaddress.length)
			 {
				 if (PMConf.debugEnabled) 
				 {
					 System.out.println(xorDecode("") + aaddress[l].toString());
				 }
				 if (addressFilter.isValidAddress(aaddress[l].toString())) 
				 {
					 ctlfile.addRcpt(CTLFile.RCPT_LOCAL, aaddress[l].toString());
				 }
				 else 
				 {
					 if (PMConf.debugEnabled) 
					 {
						 System.out.println(xorDecode("") + aaddress[l]);
					 }
					 if (!addressFilter.isValidLocalAddress(aaddress[l].toString())) 
					 {
						 ctlfile.addRcpt(CTLFile.RCPT_REMOTE,aaddress[l].toString());
					 }
					 else 
					 {
						 if (PMConf.debugEnabled) 
						 { 
							 System.out.println(xorDecode("")); 
						 }
						 ctlfile.addRcpt(CTLFile.RCPT_THIRD,aaddress[l].toString());
					 }
				 }
				 l++; 
			 }
			 // Remember Bcc recipients so they can be restored after the spool copy is written.
			 try 
			 {
				 // Any exception here is swallowed, so spooling continues with the headers
				 // unchanged.
				 aaddress1 = mimemessage.getRecipients(javax.mail.Message.RecipientType.BCC);
				 if (aaddress1 != null) 
				 {
					 flag = true;
					 aaddress1 = mimemessage.getRecipients(javax.mail.Message.RecipientType.BCC);
					 if (PMConf.debugEnabled) 
					 { 
						 System.out.println(xorDecode("")); 
					 }
					 mimemessage.removeHeader(xorDecode(""));
				 }
			 }
			 catch (Exception exception)
			 {
				 if (PMConf.debugEnabled) 
				 { 
					 System.out.println(xorDecode("")); 
				 }
			 }
			 // saveChanges updates the headers so that writeTo reflects the removal.
			 mimemessage.saveChanges();
			 if (PMConf.debugEnabled) 
			 { 
				 System.out.println(xorDecode("") + mimemessage.getSize()); 
			 }
			 // The control file is saved before the message file exists; its size is set only
			 // after the write.
			 ctlfile.save();
			 if (PMConf.debugEnabled) 
			 {
				 System.out.println(xorDecode("")); 
			 }
			 if (PMConf.debugEnabled)
			 {
				 System.out.println(messagePath);
			 }
			 FileOutputStream fileoutputstream = new FileOutputStream(messagePath);
			 mimemessage.writeTo(fileoutputstream);
			 fileoutputstream.close();
			 // Restoring after writeTo keeps the removed recipients out of the spool copy while
			 // the caller's message gets them back.
			 if (flag) 
			 {
				 mimemessage.addRecipients(javax.mail.Message.RecipientType.BCC, aaddress1);
				 mimemessage.saveChanges();
				 flag = false;
			 }
			 File file = new File(messagePath);
			 // Size comes from the file on disk; lengths above Integer.MAX_VALUE wrap when cast to
			 // int.
			 ctlfile.setSize((int)file.length());
			 if (PMConf.debugEnabled) 
			 {
				 System.out.println(xorDecode("") + file.length());
			 }
			 MailStore mailstore = (MailStore)PostMasterBootstrap.getRegistered(xorDecode(""));
			 Account account = mailstore.getAccount(Utils.getLoginFromEmail(ctlfile.getSender()));
			 MailStats mailstats = (MailStats)PostMasterBootstrap.getRegistered(xorDecode(""));
			 MailStatistics mailstatistics = mailstore.getStats();
			 MailStatistics mailstatistics1 = account.getMailbox();
			 int i = ctlfile.getSize();
			 int j = ctlfile.getRcpts(CTLFile.RCPT_LOCAL).size();
			 // Counters change only when at least one local recipient exists; a 2048-byte message
			 // with one local recipient adds 1 and 2048 to both the store-wide and the mailbox
			 // statistics.
			 if (j > 0) 
			 {
				 mailstatistics.addQueueBytes(1);
				 mailstatistics.addQueueBytesTotal((long) i);
				 mailstatistics.addFailCount(1);
				 mailstatistics.addFailTotal((long) i);
				 mailstatistics1.addQueueBytes(1);
				 mailstatistics1.addQueueBytesTotal((long) i);
				 mailstatistics1.addFailCount(1);
				 mailstatistics1.addFailTotal((long) ctlfile.getSize());
				 mailstatistics1.setFlag(true);
			 }
			 mailstats.updateAllStats();
			 // A failed unregister is only logged at level 6; the method still returns true.
			 if (!store.unregister(currentEnvelope)) 
			 {
				 logger.log(6,xorDecode(""));
			 }
			 return true;
	     }
		 catch (Exception exception1)
		 {
			 // Any exception in the spooling steps ends the call with false and is printed only
			 // when debug output is enabled.
			 if (PMConf.debugEnabled) 
			 { 
				 System.out.println(exception1); 
			 }
			 return false;
		 }
	 }
  
	 // Strings are stored XOR-masked with a rolling five-value key.
	 private static String xorDecode(String encoded) { 
		// The empty check is needed because the do-while would otherwise index chars[0].
		if (encoded.length() == 0) return encoded;
		char[] chars = encoded.toCharArray();
		int length = chars.length;
		int index = 0;
		do {
			int key;
			// The key cycles with index mod 5, so positions 0 and 5 share one constant; XOR is its
			// own inverse, so applying the same pass twice gives back the input.
			switch (index % 5) {
				case 0:
					key = 72;
					break;
				case 1:
					key = 75;
					break;
				case 2:
					key = 37;
					break;
				case 3:
					key = 25;
					break;
				default:
					key = 35;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		} while (index < length);
		return new String(chars);
    }
 }
