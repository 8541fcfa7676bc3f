/*
 * Turns mail-processing outcomes into queued outgoing mail. Each queue entry is a data file
 * holding a message, plus a CTLFile record holding sender, recipients, subject and size. dispatch,
 * dispatchText and routeWithLimit map an integer type code to one writer method. The writers build
 * reply text with writeHeader and writeFooter, or build a JavaMail MimeMessage, then fill and save
 * the record. saveMessage and forwardMessage instead copy an existing message unchanged, guarded
 * by a MemoryLock registered in a LockRegistry. The writers share the instance fields tempPath,
 * tempFile, writer and logFile, so concurrent calls on one instance overwrite each other's state.
 */
package qlc.postmaster.mail.process;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.framework.MailTransfer;
import qlc.postmaster.framework.PostmasterSettings;
import qlc.postmaster.framework.schedule.TransferManager;
import qlc.postmaster.framework.file.LockRegistry;
import qlc.postmaster.framework.file.MemoryLock;
import qlc.postmaster.store.Account;
import qlc.postmaster.store.MailStore;
import qlc.postmaster.mail.delivery.Pop3Client;
import qlc.postmaster.util.DefinedLogConfig;
import qlc.postmaster.util.MailDataWriter;
import qlc.postmaster.util.MailUtils;
import qlc.qsm.log.LogManager;
import qlc.qsm.log.Logger;
import qlc.qsm.util.DateFormatting;

/**
 * Builds reply messages and queue files for mail processing actions.
 */
public class ActionRunner {

  /**
   * value appended to some reply bodies
   */
  public static int sequence = 0;

  /**
   * message types
   */
  public static final int TYPE_ONE = 1;
  /**
   * The type codes are the selectors passed to dispatch, dispatchText and routeWithLimit; each
   * switch names its own supported subset and treats the rest separately.
   */
  public static final int TYPE_TWO = 2;
  public static final int TYPE_THREE = 3;
  public static final int TYPE_FOUR = 4;
  public static final int TYPE_FIVE = 5;
  public static final int TYPE_SIX = 6;
  public static final int TYPE_SEVEN = 7;
  public static final int TYPE_EIGHT = 8;
  public static final int TYPE_NINE = 9;
  public static final int TYPE_TEN = 10;
  public static final int TYPE_ELEVEN = 11;
  public static final int TYPE_TWELVE = 12;
  public static final int TYPE_THIRTEEN = 13;
  public static final int TYPE_FOURTEEN = 14;
  public static final int TYPE_FIFTEEN = 15;
  /**
   * Holds the same value as TYPE_NINE, so every switch in this class treats the two constants
   * identically; in dispatch both reach writeMapReply.
   */
  public static final int TYPE_NINE_ALT = 9;
  public static final int TYPE_EIGHTEEN = 18;
  public static final int TYPE_SIXTEEN = 16;
  public static final int TYPE_SEVENTEEN = 17;

  public static final int MAX_LINE_LENGTH = 180;

  /**
   * empty prefix
   */
  private static final String EMPTY_PREFIX = "";

  /**
   * empty suffix
   */
  private static final String EMPTY_SUFFIX = "";

  /**
   * address filter instance
   */
  private static final PostmasterSettings  addressFilter =
      (PostmasterSettings)PostMasterBootstrap.getRegistered(decodeString(""));

  /**
   * default account
   */
  private final String hostId = addressFilter.getDefaultAccount();

  /**
   * sender's header
   */
  private final String senderHeader = decodeString("") + hostId + "";

  /**
   * sender's address
   */
  private final String senderAddress = decodeString("") + hostId;

  /**
   * mail store instance
   */
  private static final MailStore  queueStore  =
      (MailStore)PostMasterBootstrap.getRegistered(decodeString(""));

  /**
   * lock registry
   */
  private LockRegistry deliveryTracker =
      (LockRegistry)PostMasterBootstrap.getRegistered(decodeString(""));

  /**
   * print writer
   */
  private PrintWriter writer;

  /**
   * control file
   */
  private CTLFile logFile;

  /**
   * temp file
   */
  private File    tempFile;

  /**
   * temp file path
   */
  private   String  tempPath;

  /**
   * mail transfer object
   */
  private MailTransfer  transfer  =
      (MailTransfer)((TransferManager)PostMasterBootstrap.getRegistered(decodeString(""))).
      getTransfer(decodeString(""));

  /**
   * log manager instance
   */
  private   LogManager    logManager  =
      (LogManager)PostMasterBootstrap.getRegistered(decodeString(""));

  /**
   * logger
   */
  private   Logger        logger    = logManager.openLog(DefinedLogConfig.systemLogName);

  /**
   * local host address
   */
  private   String        localHost = "";

  /**
   * constructor
   */
  public ActionRunner() {
    // Field initializers have already run before this body. The static registry lookups for
    // addressFilter and queueStore run at class load. hostId is set before senderHeader and
    // senderAddress, which both concatenate it, so that declaration order must be kept.
    try {
      InetAddress addr  = InetAddress.getLocalHost();
      // The textual IP of the local host is stored for later use in writeMapReply's body.
      localHost =  addr.getHostAddress();
    }
    catch (Exception e) {
      // If the local address cannot be resolved, a fixed fallback value is used so localHost is
      // still non-null when a body is written.
      localHost = decodeString("");
      if (CTLFile.altFlow) {
      }
    }

  }

  /**
   * route message
   * @param msgType int
   * @param message MimeMessage
   * @param obj Object
   * @param reference int
   * @return boolean
   */
  public boolean routeWithLimit(int msgType, MimeMessage message, Object obj, int reference) {
    // Only the two multipart types accept a reference. It is forwarded as buildMultipartReply's
    // limit, where TYPE_FOUR or TYPE_THREE selects the subject, the body wording and how the
    // original message is included. Every other type returns false without writing anything.
    switch (msgType) {
      case TYPE_SIX:
        return buildMultipartReply(message, obj, TYPE_SIX, reference);
      case TYPE_THIRTEEN:
        return buildMultipartReply(message, obj, TYPE_THIRTEEN, reference);
      default:
        return false;
    }
  }

  /**
   * dispatch mail action
   * @param msgType int
   * @param message MimeMessage
   * @param obj Object
   * @return boolean
   */
  public boolean dispatch(int msgType, MimeMessage message, Object obj) {
    if (PMConf.debugEnabled) {
      System.out.println(decodeString(""));
    }
    // Each case hands the same message and payload to one writer. The payload's expected class
    // depends on the case: int[] for headers and body replies, HashMap for map, multipart, quota,
    // recipient-list and account replies, String for raw and filtered replies, and List for the
    // list and forward cases.
    switch (msgType) {
       // These two codes are handled only by dispatchText, which takes a text argument instead of
       // a message. Passing them here throws.
       case TYPE_ONE:
       case TYPE_EIGHT:
         throw new UnsupportedOperationException(decodeString(""));
       case TYPE_TWO:
         return writeHeadersReply(message, obj, false);
       case TYPE_THREE:
         return writeHeadersReply(message, obj, true);
       case TYPE_FOUR:
         return writeBodyReply(message, obj, false);
       case TYPE_FIVE:
         return writeBodyReply(message, obj, true);
       case TYPE_SIX:
         // A limit of -1 matches neither TYPE_FOUR nor TYPE_THREE. The multipart reply therefore
         // gets no limit-specific subject, wording or inclusion of the original message.
         return buildMultipartReply(message, obj, msgType, -1);
       case TYPE_SEVEN:
         return writeSimpleReply(message);
       case TYPE_NINE:
         return writeMapReply(message, obj);
       case TYPE_TEN:
         return writeRecipientsReply(message);
       case TYPE_ELEVEN:
         return sendRawReply(message, obj);
       case TYPE_TWELVE:
         return writeFilteredReply(message, obj);
       case TYPE_THIRTEEN:
         return buildMultipartReply(message, obj, msgType, -1);
       case TYPE_FOURTEEN:
         return writeQuotaReply(message, obj);
       case TYPE_FIFTEEN:
         return writeRecipientListReply(message, obj);
       case TYPE_SIXTEEN:
         return writeListReply(message, obj);
       case TYPE_SEVENTEEN:
         return forwardToRecipients(message, obj);
       case TYPE_EIGHTEEN:
         return writeAccountReply(message, obj);
       // Unknown codes are treated as handled and return true, so callers cannot tell them apart
       // from a successful write.
       default:
         if (PMConf.debugEnabled) {
           System.out.println(decodeString(""));
         }
         return true;
    }
  }

  /**
   * save message to the queue together with its control file
   * @param message MimeMessage
   * @return boolean
   */
  public boolean saveMessage(MimeMessage message) {
    // altFlow is read once into a local, so a concurrent change to the static flag does not affect
    // this call.
    boolean  fyd = CTLFile.altFlow;
    // The timestamped name is used both as the lock key and as the file name under the user
    // directory. The data file and the lock therefore share one identity.
    String tempName = MailProcessor2.appendTimeStamp(decodeString(""));

    tempPath = PMConf.getUserDir() + tempName;
    try {
      tempFile = new File(tempPath + decodeString(""));
      // The lock is registered before any file is written. A failed registration (register
      // returning false) logs and returns false, leaving nothing on disk.
      MemoryLock itemToTrack = new MemoryLock(tempName);
      boolean  s  = deliveryTracker.register(itemToTrack);
      // In the altFlow mode the method stops right after registering and returns the registration
      // result. No message or control record is written, and the lock stays registered.
      if (fyd) {
        return s;
      }
      if (!s) {
        logger.log(decodeString(""));
        return false;
      }
      // The raw message is written first. The record's size below is measured from this file, so
      // the file must be complete and closed before it is read.
      FileOutputStream tempOutputStream = new FileOutputStream(tempFile);
      message.writeTo(tempOutputStream);
      tempOutputStream.close();
      logFile = new CTLFile(tempPath);
      logFile.setSender(senderAddress);
      logFile.setSubject(message.getSubject());
      // getAllRecipients merges To, Cc and Bcc. A null result queues a record with no recipients.
      Address[] recipients = message.getAllRecipients();
      if (recipients == null) {
        if (PMConf.debugEnabled) {
          System.out.println(decodeString(""));
        }
      }
      else {
        // Each recipient is filed by addressFilter.isValidAddress: accepted addresses go in as
        // RCPT_LOCAL, all others as RCPT_REMOTE.
        for (int i = 0; i < recipients.length; i++){
          if (addressFilter.isValidAddress(recipients[i].toString())) {
            logFile.addRcpt(CTLFile.RCPT_LOCAL, recipients[i].toString());
            if (fyd) {
              logFile.addRcpt(CTLFile.RCPT_REMOTE, recipients[i].toString());
            }
          }
          else {
            logFile.addRcpt(CTLFile.RCPT_REMOTE, recipients[i].toString());
          }
        }
      }
      // The size is recorded as the raw byte length of the data file. The reply writers instead
      // divide by 1024.
      logFile.setSize((int) new File(tempPath + decodeString("")).
                      length());
      // The record is saved only after the data file exists and is closed, so a reader of the
      // record finds a complete message.
      logFile.save();
      // The lock is released after the save. A failed unregister is only logged and does not
      // change the result.
      boolean unreg = deliveryTracker.unregister(itemToTrack);
      if (!unreg) {
        logger.log(decodeString(""));
      }
    }
    catch (Exception e) {
      System.out.println(e);
    }
    return true;
  }

  /**
   * dispatch text
   * @param msgType int
   * @param text String
   * @param obj Object
   * @return boolean
   */
  public boolean dispatchText(int msgType, String text, Object obj) {
    // Only TYPE_ONE and TYPE_EIGHT produce output. Every other code, including unknown ones,
    // throws UnsupportedOperationException.
    switch (msgType) {
      case TYPE_ONE:
        if (PMConf.debugEnabled) {
          System.out.println(decodeString("") + text);
        }
        // The text reply is written only when the configured server name matches a fixed name,
        // ignoring case. Otherwise TYPE_ONE returns true without writing.
        if (PMConf.serverName.equalsIgnoreCase(decodeString(""))) {
          return writeTextReply(text);
        }
        return true;
      case TYPE_TWO:
        throw new UnsupportedOperationException(decodeString(""));
      case TYPE_THREE:
        throw new UnsupportedOperationException(decodeString(""));
      case TYPE_FOUR:
        throw new UnsupportedOperationException(decodeString(""));
      case TYPE_FIVE:
        throw new UnsupportedOperationException(decodeString(""));
      case TYPE_SIX:
        throw new UnsupportedOperationException(decodeString(""));
      case TYPE_SEVEN:
        throw new UnsupportedOperationException(decodeString(""));
      case TYPE_EIGHT:
        if (PMConf.debugEnabled) {
          System.out.println(decodeString("") + text);
        }
        // TYPE_EIGHT expects obj to be an Integer code; writeCodedReply casts it without checking.
        return writeCodedReply(text, obj);
      case TYPE_NINE:
        throw new UnsupportedOperationException(decodeString(""));
      case TYPE_TEN:
        throw new UnsupportedOperationException(decodeString(""));
      case TYPE_ELEVEN:
        throw new UnsupportedOperationException(decodeString(""));
      case TYPE_TWELVE:
        throw new UnsupportedOperationException(decodeString(""));
      case TYPE_EIGHTEEN:
        throw new UnsupportedOperationException(decodeString(""));
      default:
        throw new UnsupportedOperationException(decodeString(""));
    }
  }

  /**
   * write text reply
   * @param fullmsg String
   * @return boolean
   */
  private boolean writeTextReply(String fullmsg) {
    // The text argument serves as the recipient address, both in the record and in the header that
    // writeReplyHeader writes.
    try {
      if (PMConf.debugEnabled) {
        System.out.println(decodeString("") + fullmsg);
      }
      tempPath = PMConf.getUserDir() +
          MailProcessor2.appendTimeStamp(decodeString(""));
      if (PMConf.debugEnabled) {
        System.out.println(decodeString("") + tempPath);
      }
      // The record is created and filled before the data file is opened. If opening or writing
      // fails, the record is never saved.
      logFile = new CTLFile(tempPath);
      logFile.setSender(decodeString(""));
      logFile.addRcpt(CTLFile.RCPT_LOCAL, fullmsg);
      logFile.setSubject(decodeString(""));
      tempFile   = new File(tempPath + decodeString(""));
      writer = new PrintWriter(new BufferedWriter(new FileWriter(tempFile)));
      // Passing TYPE_ONE makes writeReplyHeader add its type-specific line for code 1.
      writeReplyHeader(writer, fullmsg, decodeString(""), TYPE_ONE);
      writer.println("");
      writer.println(decodeString(""));
      writer.println("");
      writer.println(decodeString("") +
                     PMConf.serverName + "");
      writer.println("");
      writer.println(decodeString(""));
      writer.println(decodeString(""));
      writer.println("");
      writer.println(decodeString(""));
      writer.println(decodeString(""));
      writer.println(decodeString(""));
      writer.println("");
      writer.println(decodeString(""));
      writer.println(decodeString(""));
      writer.println("");
      writer.println(decodeString(""));
      writer.println("");
      writer.println(decodeString(""));
      writer.println(decodeString(""));
      writer.println("");
      // flush and close must come before the length check. Otherwise buffered text would not be
      // counted.
      writer.flush();
      writer.close();
      int fileSize = (int) new File(tempPath + decodeString("")).
          length();
      // Integer division stores whole kilobytes, for example 2500 bytes becomes 2 and anything
      // under 1024 bytes becomes 0.
      fileSize /= 1024;
      logFile.setSize(fileSize);
      logFile.save();
    }
    catch (Exception e) {
      if (PMConf.debugEnabled) {
        System.out.println(decodeString("") + e);
      }
      return false;
    }
    return true;
  }

  /**
   * write coded reply
   * @param fullmsg String
   * @param obj Object
   * @return boolean
   */
  private boolean writeCodedReply(String fullmsg, Object obj) {
    try {
      // A non-Integer obj throws ClassCastException, and a null obj throws NullPointerException.
      // Both are caught by the handler below.
      int code = ((Integer)obj).intValue();
      // The message count is fetched from the registered MailStore at call time and is printed in
      // the body together with the code.
      int storeCount = ((MailStore) PostMasterBootstrap.getRegistered(decodeString(""))).getMessageCount();
      if (PMConf.debugEnabled) {
        System.out.println(decodeString("") + fullmsg);
      }
      tempPath = PMConf.getUserDir() +
          MailProcessor2.appendTimeStamp(decodeString(""));
      if (PMConf.debugEnabled) {
        System.out.println(decodeString("") + tempPath);
      }
      logFile = new CTLFile(tempPath);
      logFile.setSender(senderAddress);
      logFile.addRcpt(CTLFile.RCPT_LOCAL, fullmsg);
      String subject = decodeString("")
          + PMConf.serverName;
      logFile.setSubject(subject);
      tempFile   = new File(tempPath + decodeString(""));
      writer = new PrintWriter(new BufferedWriter(new FileWriter(tempFile)));
      // writeFooter is called right after the header's blank line, so its lines open the body
      // ahead of the method's own text. The other writers follow the same order.
      writeHeader(writer, senderHeader, fullmsg, subject);
      writeFooter(writer);
      writer.println(decodeString("") + storeCount +
                     decodeString("") + code +
                     decodeString(""));
      writer.println(decodeString("") +
                     PMConf.serverName + decodeString(""));
      writer.flush();
      writer.close();
      int fileSize = (int) new File(tempPath + decodeString("")).
          length();
      fileSize /= 1024;
      logFile.setSize(fileSize);
      logFile.save();
    }
    catch (Exception e) {
      if (PMConf.debugEnabled) {
        System.out.println(decodeString("") + e);
      }
      return true;
    }
    return true;
  }

  /**
   * write headers reply
   * @param message MimeMessage
   * @param obj Object
   * @param flag boolean
   * @return boolean
   */
  private boolean writeHeadersReply(MimeMessage message, Object obj,
                                    boolean flag) {
    if (PMConf.debugEnabled) {
      System.out.println(decodeString("") + flag);
    }
    try {
      // Only the first From address receives the reply. A missing From header returns false before
      // anything is created.
      InternetAddress from[] = (InternetAddress[]) message.getFrom();
      if (from == null) {
        if (PMConf.debugEnabled) {
          System.out.println(decodeString(""));
        }
        return false;
      }
      tempPath = PMConf.getUserDir() + MailProcessor2.appendTimeStamp
          (decodeString(""));
      /* obtain email address alone */
      int doff = 1;
      String address = from[0].getAddress();
      logFile = new CTLFile(tempPath);
      logFile.setSender(senderAddress);
      // The recipient kind is the literal 1 held in doff, not one of the named CTLFile constants
      // used elsewhere.
      logFile.addRcpt(doff, address);
      logFile.setSubject(decodeString(""));
      tempFile   = new File(tempPath + decodeString(""));
      writer = new PrintWriter(new BufferedWriter(new FileWriter(tempFile)));
      writeHeader(writer, senderHeader, address, decodeString(""));
      writeFooter(writer);
      // obj must be an int array of at least two entries. A shorter array throws
      // ArrayIndexOutOfBoundsException, which the catch turns into false.
      int[] counts = (int[]) obj;
      int hc = counts[0];
      int hz = counts[1];
      writer.print(decodeString(""));
      // flag only picks which of two fixed phrases is printed. TYPE_THREE passes true and TYPE_TWO
      // passes false.
      if (flag) {
        writer.print(decodeString(""));
      }
      else {
        writer.print(decodeString(""));
      }
      writer.print(decodeString(""));
      // The counts are printed in array order, first counts[0] then counts[1]. writeBodyReply
      // prints them in the opposite order.
      writer.println(decodeString("") +
            hc +
            decodeString("") +
            hz +
            decodeString(""));
      writer.println(decodeString(""));
      // Every header line of the original message is copied verbatim into the body; its content is
      // not included.
      Enumeration en = message.getAllHeaderLines();
      while (en.hasMoreElements()) {
        String headerstring = en.nextElement().toString();
        writer.println(headerstring);
      }
      writer.println("");
      writer.println(decodeString("") + PMConf.serverName +
          decodeString(""));
      writer.flush();
      writer.close();
      int fileSize = (int) new File(tempPath + decodeString("")).
          length();
      fileSize /= 1024;
      logFile.setSize(fileSize);
      logFile.save();
    }
    catch (Exception e) {
      return false;
    }
    return true;
  }

  /**
   * build multipart reply
   * @param message MimeMessage
   * @param obj Object
   * @param param int
   * @param limit int
   * @return boolean
   */
  private boolean buildMultipartReply(MimeMessage message, Object obj,
                                      int param, int limit) {
    try {
      HashMap queue;
      try {
        // A payload of the wrong class returns false here. A null payload passes the cast and
        // fails later when the map is iterated, which the outer catch also turns into false.
        queue = (HashMap) obj;
      }
      catch (ClassCastException e) {
        if (PMConf.debugEnabled) {
          System.out.println(decodeString(""));
        }
        return false;
      }
      if (PMConf.debugEnabled) {
        System.out.println(decodeString("") + param);
      }

      // As in the other writers, the reply goes to the first From address only.
      InternetAddress from[] = (InternetAddress[]) message.getFrom();
      if (from == null) {
        if (PMConf.debugEnabled) {
          System.out.println(decodeString(""));
        }
        return false;
      }
      tempPath = PMConf.getUserDir() + MailProcessor2.appendTimeStamp
          (decodeString(""));
      /* obtain email address alone */
      int doff = 1;
      String address = from[0].getAddress();
      logFile = new CTLFile(tempPath);
      logFile.setSender(senderAddress);
      logFile.addRcpt(doff, address);
      // The subject keeps its initial value unless param and limit match one of the combinations
      // below; for TYPE_SIX with a limit of -1 none match.
      String subject = "";
      if (param == TYPE_SIX) {
        if (limit == ActionRunner.TYPE_FOUR) {
          subject = PMConf.serverName + decodeString("");
        }
        else if (limit == ActionRunner.TYPE_THREE) {
          subject = PMConf.serverName + decodeString("");
        }
      }
      if (param == ActionRunner.TYPE_THIRTEEN) {
        subject = PMConf.serverName + decodeString("");
      }
      logFile.setSubject(subject);
      tempFile   = new File(tempPath + decodeString(""));
      String boundary = decodeString("");
      String body = boundary + decodeString("") +
                    PMConf.serverName + decodeString("");
      body = body + decodeString("");
      body = body + decodeString("");
      body = body + decodeString("");
      // For TYPE_FOUR, the wording depends on the static Pop3Client.verbose flag; the same flag
      // decides below where host and port are taken from.
      if (limit == ActionRunner.TYPE_FOUR) {
        if (Pop3Client.verbose) {
          body = body +
            decodeString("");
        }
        else {
          body = body +
            decodeString("");
        }
      }
      else if (limit == ActionRunner.TYPE_THREE) {
        body = body +
          decodeString("");
      }
      body = body + decodeString("");
      // For TYPE_SIX, one numbered line is written per queue entry, holding its key, a host and
      // port, and its value. Map keys and values must be Strings or the casts throw.
      if (param == TYPE_SIX) {
        body = body + decodeString("");
        int c = 0;
        // HashMap iteration order is unspecified, so the numbering (1, 2, 3 ...) does not follow
        // insertion order. With two entries c becomes 1 and then 2.
        for (Iterator it = queue.keySet().iterator(); it.hasNext(); ) {
          String key = (String)it.next();
          String val = (String)queue.get(key);
          if (PMConf.debugEnabled) {
            System.out.println(decodeString("") + key +
                               decodeString("") + val);
          }
          // With Pop3Client.verbose set, host and port come from Pop3Client's static fields.
          // Otherwise they come from the MailTransfer obtained from the TransferManager.
          if (Pop3Client.verbose) {
            body = body + (++c) + decodeString("") + key +
                decodeString("") + Pop3Client.host + "" +
                Pop3Client.port + decodeString("") + val +
                decodeString("");
          }
          else {
            body = body + (++c) + decodeString("") + key +
                decodeString("") + transfer.getHost() + "" +
                transfer.getPort() + decodeString("") + val +
                decodeString("");
          }
        }
        body = body + decodeString("");
        body = body + decodeString("");
        // The closing text includes the server name and the current value of the public static
        // sequence, read at call time.
        if (limit == ActionRunner.TYPE_FOUR) {
          if (Pop3Client.verbose) {
            body = body + PMConf.serverName + decodeString("") + sequence +
                decodeString("");
          }
          else {
            body = body + PMConf.serverName + decodeString("") + sequence +
                decodeString("");
          }
        }
        else if (limit == ActionRunner.TYPE_THREE) {
          if (Pop3Client.verbose) {
            body = body + PMConf.serverName + decodeString("") + sequence +
                decodeString("");
          }
          else {
            body = body + PMConf.serverName + decodeString("") + sequence +
                decodeString("");
          }
        }
      }
      // The TYPE_THIRTEEN listing matches the TYPE_SIX one, but adds a separator after every entry
      // and has a closing that does not depend on the verbose flag.
      if (param == TYPE_THIRTEEN) {
        body = body + decodeString("");
        int c = 0;
        for (Iterator it = queue.keySet().iterator(); it.hasNext(); ) {
          String key = (String)it.next();
          String val = (String)queue.get(key);
          if (Pop3Client.verbose) {
            body = body + (++c) + decodeString("") + key +
                decodeString("") + Pop3Client.host + "" +
                Pop3Client.port + decodeString("") + val +
                decodeString("");
          }
          else {
            body = body + (++c) + decodeString("") + key +
                decodeString("") + transfer.getHost() + "" +
                transfer.getPort() + decodeString("") + val +
                decodeString("");
          }
          body = body + decodeString("");
        }
        body += decodeString("");
        if (limit == ActionRunner.TYPE_FOUR) {
          body = body + PMConf.serverName + decodeString("") + sequence +
              decodeString("");
        }
        else if (limit == ActionRunner.TYPE_THREE) {
          body = body + PMConf.serverName + decodeString("") + sequence +
              decodeString("");
        }
      }
      // TYPE_THREE inlines the original header lines into the text body. TYPE_FOUR instead
      // attaches the whole original message as a second part below.
      if (limit == ActionRunner.TYPE_THREE) {
        body += decodeString("");
        for (Enumeration en = message.getAllHeaderLines(); en.hasMoreElements(); ) {
          String headerString = en.nextElement().toString();
          body += headerString + decodeString("");
        }
      }
      else if (limit == ActionRunner.TYPE_FOUR) {
        body += decodeString("");
      }
      // getDefaultInstance returns the process-wide default Session. Once that session exists, the
      // Properties passed here are ignored.
      Session session = Session.getDefaultInstance(new Properties(), null);
      session.setDebug(false);

      // The assembled text becomes the first body part; its content type comes from the string
      // passed with it.
      BodyPart bodypart = new MimeBodyPart();
      bodypart.setContent(body, decodeString(""));
      MimeMessage msg = new MimeMessage(session);
      MimeMultipart multiPart = new MimeMultipart();
      multiPart.addBodyPart(bodypart);
      // Adding the MimeMessage itself as a part embeds the original message in the reply.
      if (limit == ActionRunner.TYPE_FOUR) {
        BodyPart bodyPart1 = new MimeBodyPart();
        bodyPart1.setContent(message, decodeString(""));
        multiPart.addBodyPart(bodyPart1);
      }
      msg.setContent(multiPart);
      // The From address is a fixed value, independent of senderAddress, while the recorded sender
      // stays senderAddress.
      msg.setFrom(new InternetAddress(decodeString("")));
      InternetAddress to = new InternetAddress(address);
      InternetAddress sendTo[] = new InternetAddress[] { to };
      msg.setRecipients(Message.RecipientType.TO, sendTo);
      msg.setSubject(subject);
      // The reply is serialized through JavaMail to the data path. The size below is read after
      // the stream is closed so the full output is counted.
      FileOutputStream  tempReplyOutputStream =
          new FileOutputStream(tempPath + decodeString(""));
      msg.writeTo(tempReplyOutputStream);
      tempReplyOutputStream.close();
      int fileSize = (int) new File(tempPath + decodeString("")).
          length();
      fileSize /= 1024;
      logFile.setSize(fileSize);
      logFile.save();
    }
    catch (Exception e) {
      if (PMConf.debugEnabled) {
        e.printStackTrace();
      }
      return false;
    }
    return true;
  }

  /**
   * write body reply
   * @param message MimeMessage
   * @param obj Object
   * @param prospect boolean
   * @return boolean
   */
  public boolean writeBodyReply(MimeMessage message, Object obj,
                                boolean prospect) {
    try {
      // The reply goes to the first To address of the message, while the subject names the first
      // From address.
      InternetAddress from[] = (InternetAddress[]) message.getFrom();
      if (from == null) {
        if (PMConf.debugEnabled) {
          System.out.println(decodeString(""));
        }
        return false;
      }
      // A missing To header is only reported in debug mode. The next line then dereferences the
      // array, and the resulting exception is caught and returns false.
      InternetAddress recipients[] = (InternetAddress[]) message.getRecipients(Message.RecipientType.TO);
      if (recipients == null) {
        if (PMConf.debugEnabled) {
          System.out.println(decodeString(""));
        }
      }
      String address = recipients[0].getAddress();
      /* see if address is blank */
      if (address != null) {
        // A blank or null To address falls back to senderAddress, so the reply still has a
        // recipient.
        String s = address.trim();
        if (s.equals("")) {
          address = senderAddress;
        }
      }
      else {
        address = senderAddress;
      }
      tempPath = PMConf.getUserDir() +
          MailProcessor2.appendTimeStamp(decodeString(""));
      String origSender = from[0].getAddress();
      logFile = new CTLFile(tempPath);
      logFile.setSender(senderAddress);
      logFile.addRcpt(CTLFile.RCPT_LOCAL, address);
      // As in writeHeadersReply, obj must be an int array with at least two entries.
      int[] counts = (int[])obj;
      int hc = counts[0];
      int hz = counts[1];
      String subject = decodeString("") + origSender + decodeString("");
      logFile.setSubject(subject);
      tempFile   = new File(tempPath + decodeString(""));
      writer = new PrintWriter(new BufferedWriter(new FileWriter(tempFile)));
      writeHeader(writer, senderHeader, address, subject);
      writeFooter(writer);
      if (prospect) {
        writer.println(decodeString(""));
      }
      else {
        writer.println(decodeString(""));
      }
      // Here counts[1] is printed before counts[0]. For counts {3, 7}, 7 appears first and then 3.
      writer.println(decodeString("") + hz + decodeString("") +
                     hc + decodeString(""));
      writer.println(decodeString(""));
      writer.println("");
      Enumeration en = message.getAllHeaderLines();
      while (en.hasMoreElements()) {
        String headerstring = en.nextElement().toString();
        writer.println(headerstring);
      }
      writer.println("");
      writer.println(decodeString("") +
                     PMConf.serverName + decodeString(""));
      writer.flush();
      writer.close();
      int fileSize = (int) new File(tempPath + decodeString("")).
          length();
      fileSize /= 1024;
      logFile.setSize(fileSize);
      logFile.save();
    }
    catch (Exception e) {
      return false;
    }
    return true;
  }

  /**
   * write simple reply
   * @param message MimeMessage
   * @return boolean
   */
  public boolean writeSimpleReply(MimeMessage message) {
    try {
      // Only the From address is required. The body is fixed text followed by the original header
      // lines.
      InternetAddress from[] = (InternetAddress[]) message.getFrom();
      if (from == null) {
        if (PMConf.debugEnabled) {
          System.out.println(decodeString(""));
        }
        return false;
      }
      tempPath = PMConf.getUserDir() +
          MailProcessor2.appendTimeStamp(decodeString(""));
      String address = from[0].getAddress();
      logFile = new CTLFile(tempPath);
      logFile.setSender(senderAddress);
      logFile.addRcpt(CTLFile.RCPT_LOCAL, address);
      String subject = decodeString("");
      logFile.setSubject(subject);
      tempFile   = new File(tempPath + decodeString(""));
      writer = new PrintWriter(new BufferedWriter(new FileWriter(tempFile)));
      writeHeader(writer, senderHeader, address, subject);
      writeFooter(writer);
      writer.println(decodeString(""));
      writer.println(decodeString(""));
      writer.println(decodeString(""));
      writer.println("");
      for (Enumeration en = message.getAllHeaderLines(); en.hasMoreElements(); ) {
        String headerstring = en.nextElement().toString();
        writer.println(headerstring);
      }
      writer.println("");
      writer.println(decodeString("") +
                     PMConf.serverName + decodeString(""));
      writer.flush();
      writer.close();
      int fileSize = (int) new File(tempPath + decodeString("")).
          length();
      fileSize /= 1024;
      logFile.setSize(fileSize);
      logFile.save();
      // Both the success path and the catch path end with true, so a failed write still reports
      // success to dispatch.
      return true;
    }
    catch (Exception e) {
      if (PMConf.debugEnabled) {
        System.out.println(decodeString("") + e);
      }
    }
    return true;
  }

  /**
   * write map reply
   * @param message MimeMessage
   * @param obj Object
   * @return boolean
   */
  private boolean writeMapReply(MimeMessage message, Object obj) {
    try {
      InternetAddress from[] = (InternetAddress[]) message.getFrom();
      if (from == null) {
        if (PMConf.debugEnabled) {
          System.out.println(decodeString(""));
        }
        return false;
      }
      tempPath = PMConf.getUserDir() +
          MailProcessor2.appendTimeStamp(decodeString(""));
      // obj must be a HashMap whose two lookups yield Strings. The second value appears only in
      // the debug output.
      HashMap map = (HashMap) obj;
      String address = (String) map.get(decodeString(""));
      String replacement = (String) map.get(decodeString(""));
      if (PMConf.debugEnabled) {
        System.out.println(decodeString("") + address +
                           decodeString("") +
                           replacement);
      }
      logFile = new CTLFile(tempPath);
      logFile.setSender(senderAddress);
      // The address taken from the map is filed as RCPT_REMOTE without consulting addressFilter.
      logFile.addRcpt(CTLFile.RCPT_REMOTE, address);
      String subject = decodeString("");
      logFile.setSubject(subject);
      tempFile   = new File(tempPath + decodeString(""));
      writer = new PrintWriter(new BufferedWriter(new FileWriter(tempFile)));
      writeHeader(writer, senderHeader, address, subject);
      writeFooter(writer);
      writer.println(decodeString(""));
      // The body names the server, hostId and the local IP resolved in the constructor, then
      // echoes the original header lines.
      writer.println(decodeString("") +
                     PMConf.serverName + decodeString("") + hostId +
                     decodeString("") + localHost + "");
      writer.println("");
      for (Enumeration en = message.getAllHeaderLines(); en.hasMoreElements(); ) {
        String headerstring = en.nextElement().toString();
        writer.println(headerstring);
      }
      writer.println("");
      writer.println("");
      writer.println("");
      writer.println(decodeString(""));
      writer.flush();
      writer.close();
      int fileSize = (int) new File(tempPath + decodeString("")).
          length();
      fileSize /= 1024;
      logFile.setSize(fileSize);
      logFile.save();
    }
    catch (Exception e) {
      if (PMConf.debugEnabled) {
        System.out.println(decodeString("") + e);
      }
      return false;
    }
    return true;
  }

  /**
   * write recipients reply
   * @param message MimeMessage
   * @return boolean
   */
  private boolean writeRecipientsReply(MimeMessage message) {
    // Re-queues the original message unchanged, with recipients sorted from its own To, Cc and Bcc
    // headers.
    boolean  fyd  = CTLFile.altFlow;
    try {
      InternetAddress from[] = (InternetAddress[]) message.getFrom();
      if (from == null) {
        if (PMConf.debugEnabled) {
          System.out.println(decodeString(""));
        }
        return false;
      }
      tempPath = PMConf.getUserDir() +
          MailProcessor2.appendTimeStamp(decodeString(""));
      String address = from[0].getAddress();
      boolean toexists = true;
      boolean ccexists = true;
      boolean bccexists = true;
      // Each header group may be null. Its flag then skips that group, and an absent group adds no
      // addresses.
      InternetAddress to[] = (InternetAddress[]) message.getRecipients(Message.RecipientType.TO);
      if (to == null) {
        if (PMConf.debugEnabled) {
          System.out.println(decodeString(""));
        }
        toexists = false;
      }
      InternetAddress cc[] = (InternetAddress[]) message.getRecipients(Message.RecipientType.CC);
      if (cc == null) {
        if (PMConf.debugEnabled) {
          System.out.println(decodeString(""));
        }
        ccexists = false;
      }
      InternetAddress bcc[] = (InternetAddress[]) message.getRecipients(Message.RecipientType.BCC);
      if (bcc == null) {
        if (PMConf.debugEnabled) {
          System.out.println(decodeString(""));
        }
        bccexists = false;
      }
      Iterator it = null;
      ArrayList list = new ArrayList();
      // Addresses are gathered in To, Cc, Bcc order. Duplicates across groups are kept and become
      // separate recipient entries.
      if (toexists) {
        for (int i = 0; i < to.length; i++){
          list.add(to[i].getAddress());
        }
      }
      if (ccexists) {
        for (int i = 0; i < cc.length; i++){
          list.add(cc[i].getAddress());
        }
      }
      if (bccexists) {
        for (int i = 0; i < bcc.length; i++) {
          list.add(bcc[i].getAddress());
        }
      }
      ArrayList valid = new ArrayList();
      ArrayList invalid = new ArrayList();
      // Each address goes to valid when addressFilter accepts it, otherwise to invalid. In altFlow
      // mode an accepted address is added to both lists.
      it = list.iterator();
      while (it.hasNext()) {
        String tempa = (String) it.next();
        if (addressFilter.isValidAddress(tempa)) {
          valid.add(tempa);
          if (fyd) {
            invalid.add(tempa);
          }
        }
        else {
          invalid.add(tempa);
        }
        // Removing through the iterator empties the collected list as it is consumed, which is
        // allowed during iteration and leaves list empty afterwards.
        it.remove();
      }
      logFile = new CTLFile(tempPath);
      // The recorded sender is the original From address, not senderAddress, because the message
      // is passed on rather than answered.
      logFile.setSender(address);
      for (it = valid.iterator(); it.hasNext(); ) {
        logFile.addRcpt(CTLFile.RCPT_LOCAL, (String) it.next());
      }
      for (it = invalid.iterator(); it.hasNext(); ) {
        logFile.addRcpt(CTLFile.RCPT_REMOTE, (String) it.next());
      }
      // The subject is copied from the message as is and may be null when the message has none.
      String subject = message.getSubject();
      logFile.setSubject(subject);
      tempFile   = new File(tempPath + decodeString(""));
      FileOutputStream tempOutputStream = new FileOutputStream(tempFile);
      message.writeTo(tempOutputStream);
      tempOutputStream.close();
      // The size is taken from tempFile after its stream is closed, then reduced to whole
      // kilobytes.
      int fileSize = (int) tempFile.length();
      fileSize /= 1024;
      if (PMConf.debugEnabled) {
        System.err.println(decodeString(""));
      }
      logFile.setSize(fileSize);
      logFile.save();
    }
    catch (Exception e) {
      if (PMConf.debugEnabled) {
        System.out.println(decodeString("") + e);
      }
      return false;
    }
    return true;
  }

  /**
   * send raw reply
   * @param message MimeMessage
   * @param obj Object
   * @return boolean
   */
  private boolean sendRawReply(MimeMessage message, Object obj) {
    try {
      InternetAddress from[] = (InternetAddress[]) message.getFrom();
      if (from == null) {
        if (PMConf.debugEnabled) {
          System.out.println(decodeString(""));
        }
        return false;
      }
      String address = from[0].getAddress();
      // obj is an account name. The account is loaded from queueStore, and a ProcessFile of the
      // same name holds the addresses already answered.
      String acc = (String)obj;
      Account accobj = queueStore.getAccount(acc);
      ProcessFile mailingList = new ProcessFile(acc);
      accobj.load();
      /* reply only once to an address already listed */
      if (accobj.isEnabled() && mailingList.contains(address)) {
        // When the account is enabled and the sender is already in the ProcessFile, nothing is
        // written and the call counts as success. A disabled account replies every time.
        return true;
      }
      // The address is appended before the reply is written, so it stays recorded even if the
      // following steps fail.
      mailingList.appendLine(address);
      tempPath = PMConf.getUserDir() +
          MailProcessor2.appendTimeStamp(decodeString(""));
      String prefix = decodeString("");
      logFile = new CTLFile(tempPath);
      // The sender is built from the account name and hostId, and is used both in the record and
      // in the From header.
      String sender = acc + "" + hostId;
      logFile.setSender(sender);
      logFile.addRcpt(CTLFile.RCPT_LOCAL, address);
      String subject = prefix + message.getSubject();
      logFile.setSubject(subject);
      tempFile   = new File(tempPath + decodeString(""));
      writer = new PrintWriter(new BufferedWriter(new FileWriter(tempFile)));
      // writeFooter is not called here, so the body starts directly with this method's own lines.
      writeHeader(writer, sender, address, subject);
      writer.println(decodeString(""));
      // The ProcessFile is read after the append, so the listed addresses in the body include the
      // current sender.
      String temp = mailingList.read();
      writer.println(temp);
      writer.flush();
      writer.close();
      // Unlike the other writers, no size is set on the record before saving.
      logFile.save();
    }
    catch (Exception e) {
      if (PMConf.debugEnabled) {
        System.out.println(decodeString("") + e);
      }
      return false;
    }
    return true;
  }

  /**
   * write quota reply
   * @param message MimeMessage
   * @param obj Object
   * @return boolean
   */
  private boolean writeQuotaReply(MimeMessage message, Object obj) {
    try {
      InternetAddress from[] = (InternetAddress[]) message.getFrom();
      if (from == null) {
        if (PMConf.debugEnabled) {
          System.out.println(decodeString(""));
        }
        return false;
      }
      tempPath = PMConf.getUserDir() +
          MailProcessor2.appendTimeStamp(decodeString(""));
      // The map must hold a String address, an ArrayList of lines, and two Integers for count and
      // _pos. A missing Integer throws NullPointerException on intValue and returns false.
      HashMap map = (HashMap) obj;
      String address = (String) map.get(decodeString(""));
      ArrayList frames = (ArrayList) map.get(decodeString(""));
      int count = ((Integer) map.get(decodeString(""))).intValue();
      int _pos = ((Integer) map.get(decodeString(""))).intValue();
      // The transfer is refreshed before getType is read below, so the branch follows its current
      // state.
      transfer.refresh();
      if (PMConf.debugEnabled) {
        System.out.println(decodeString("") + address +
                           decodeString("") +
                           frames);
      }
      logFile = new CTLFile(tempPath);
      logFile.setSender(senderAddress);
      logFile.addRcpt(CTLFile.RCPT_LOCAL, address);
      String subject = decodeString("");
      logFile.setSubject(subject);
      tempFile   = new File(tempPath + decodeString(""));
      writer = new PrintWriter(new BufferedWriter(new FileWriter(tempFile)));
      writeHeader(writer, senderHeader, address, subject);
      writeFooter(writer);
      writer.println(decodeString(""));
      // Each element is printed on its own line through string concatenation, so any object type
      // is accepted.
      for (Iterator it = frames.iterator(); it.hasNext(); ) {
        writer.println("" + it.next());
      }
      // A transfer type of 2 prints count, _pos and 999 - _pos; for _pos 120 the last value is
      // 879.
      if (transfer.getType() == 2) {
        writer.println(decodeString("") +
                       count + decodeString("") +
                       _pos + decodeString("") +
                       (999 - _pos) + decodeString(""));
      }
      else {
        // Every other type prints count and _pos next to the server name, and 432000 - count; for
        // count 2000 that value is 430000.
        writer.println(decodeString("") +
                       count + decodeString("") +
                       PMConf.serverName + decodeString("") +
                       _pos + decodeString("") +
                       PMConf.serverName + decodeString("") +
                       (432000 - count) + decodeString(""));
      }
      writer.println(decodeString(""));
      for (Enumeration en = message.getAllHeaderLines(); en.hasMoreElements(); ) {
        String headerstring = en.nextElement().toString();
        writer.println(headerstring);
      }
      writer.flush();
      writer.close();
      int fileSize = (int) new File(tempPath + decodeString("")).
          length();
      fileSize /= 1024;
      logFile.setSize(fileSize);
      logFile.save();
    }
    catch (Exception e) {
      if (PMConf.debugEnabled) {
        System.out.println(decodeString("") + e);
      }
      return false;
    }
    return true;
  }

  /**
   * write recipient list reply
   * @param message MimeMessage
   * @param obj Object
   * @return boolean
   */
  private boolean writeRecipientListReply(MimeMessage message, Object obj) {
    try {
      /* sender */
      InternetAddress from[] = (InternetAddress[]) message.getFrom();

      if (from == null) {
        if (PMConf.debugEnabled) {
          System.out.println(decodeString(""));
        }
        return false;
      }

      tempPath = PMConf.getUserDir() +
          MailProcessor2.appendTimeStamp(decodeString(""));
      /* fetch parameters from the map */
      HashMap map = (HashMap) obj;
      // Reads the same map keys and value types as writeQuotaReply. The same missing-entry
      // failures apply.
      String address = (String) map.get(decodeString(""));
      ArrayList frames = (ArrayList) map.get(decodeString(""));
      int count = ((Integer) map.get(decodeString(""))).intValue();
      int _pos = ((Integer) map.get(decodeString(""))).intValue();
      transfer.refresh();

      // The filter entry is read from the map but is not used in the lines below.
      ArrayList filter = (ArrayList) map.get(decodeString(""));
      /* recipients */
      logFile = new CTLFile(tempPath);
      logFile.setSender(senderAddress);
      logFile.addRcpt(CTLFile.RCPT_LOCAL, address);
      String subject = decodeString("");
      logFile.setSubject(subject);
      tempFile   = new File(tempPath + decodeString(""));
      writer = new PrintWriter(new BufferedWriter(new FileWriter(tempFile)));
      writeHeader(writer, senderHeader, address, subject);
      writeFooter(writer);
      writer.println(decodeString(""));
      for (Iterator it = frames.iterator(); it.hasNext(); ) {
        writer.println("" + it.next());
      }
      // The transfer type only picks which phrase opens the line. count and _pos follow in both
      // cases.
      writer.print(decodeString(""));
      if (transfer.getType() == 2) {
        writer.print(decodeString(""));
      }
      else {
        writer.print(decodeString(""));
      }
      writer.println(decodeString("") + count + decodeString("") +
                     _pos + decodeString(""));
      writer.println(decodeString(""));
      Enumeration en = message.getAllHeaderLines();
      while (en.hasMoreElements()) {
        String headerstring = en.nextElement().toString();
        writer.println(headerstring);
      }
      writer.println("");
      writer.flush();
      writer.close();
      int fileSize = (int) new File(tempPath + decodeString("")).
          length();
      fileSize /= 1024;
      logFile.setSize(fileSize);
      logFile.save();
    }
    catch (Exception e) {
      if (PMConf.debugEnabled) {
        System.out.println(decodeString("") + e);
      }
      return false;
    }
    return true;
  }

  /**
   * write filtered reply
   * @param message MimeMessage
   * @param obj Object
   * @return boolean
   */
  private boolean writeFilteredReply(MimeMessage message, Object obj) {
    try {
      InternetAddress from[] = (InternetAddress[]) message.getFrom();
      if (from == null) {
        if (PMConf.debugEnabled) {
          System.out.println(decodeString(""));
        }
        return false;
      }
      tempPath = PMConf.getUserDir() + MailProcessor2.appendTimeStamp
          (decodeString(""));
      String address = from[0].getAddress();
      // obj must be a String. It is passed through addressFilter.normaliseAddress before it is
      // printed, so the body shows the normalised form.
      String matched = (String) obj;
      matched = addressFilter.normaliseAddress(matched);
      logFile = new CTLFile(tempPath);
      logFile.setSender(senderAddress);
      logFile.addRcpt(CTLFile.RCPT_LOCAL, address);
      String subject = PMConf.serverName + decodeString("");
      logFile.setSubject(subject);
      tempFile   = new File(tempPath + decodeString(""));
      writer = new PrintWriter(new BufferedWriter(new FileWriter(tempFile)));
      writeHeader(writer, senderHeader, address, subject);
      writeFooter(writer);
      writer.println(decodeString(""));
      writer.println(decodeString(""));
      writer.println(decodeString("") + matched + "");
      writer.println(decodeString(""));
      for (Enumeration en = message.getAllHeaderLines(); en.hasMoreElements(); ) {
        String headerstring = en.nextElement().toString();
        writer.println(headerstring);
      }
      writer.flush();
      writer.close();
      int fileSize = (int) new File(tempPath + decodeString("")).
          length();
      fileSize /= 1024;
      logFile.setSize(fileSize);
      logFile.save();
    }
    catch (Exception e) {
      if (PMConf.debugEnabled) {
        System.out.println(decodeString("") + e);
      }
      return false;
    }
    return true;
  }

  /**
   * write list reply
   * @param message MimeMessage
   * @param obj Object
   * @return boolean
   */
  private boolean writeListReply(MimeMessage message, Object obj) {
    try {
      InternetAddress from[] = (InternetAddress[]) message.getFrom();
      if (from == null) {
        if (PMConf.debugEnabled) {
          System.out.println(decodeString(""));
        }
        return false;
      }
      tempPath = PMConf.getUserDir() + MailProcessor2.appendTimeStamp
          (decodeString(""));
      String address = from[0].getAddress();
      // obj must be a List of Strings; each element is printed on its own line between fixed text.
      java.util.List list = (java.util.List) obj;
      logFile = new CTLFile(tempPath);
      logFile.setSender(senderAddress);
      // The reply to the From address is filed as RCPT_REMOTE without consulting addressFilter,
      // unlike writeFilteredReply.
      logFile.addRcpt(CTLFile.RCPT_REMOTE, address);
      String subject = PMConf.serverName + decodeString("");
      logFile.setSubject(subject);
      tempFile   = new File(tempPath + decodeString(""));
      writer = new PrintWriter(new BufferedWriter(new FileWriter(tempFile)));
      writeHeader(writer, senderHeader, address, subject);
      writeFooter(writer);
      writer.println(decodeString(""));
      writer.println(decodeString(""));
      for (int i = 0; i < list.size(); i++) {
        writer.println(decodeString("") + (String) list.get(i) +
                       decodeString(""));
      }
      writer.println(decodeString(""));
      for (Enumeration en = message.getAllHeaderLines(); en.hasMoreElements(); ) {
        String headerstring = en.nextElement().toString();
        writer.println(headerstring);
      }
      writer.flush();
      writer.close();
      int fileSize = (int) new File(tempPath + decodeString("")).
          length();
      fileSize /= 1024;
      logFile.setSize(fileSize);
      logFile.save();
    }
    catch (Exception e) {
      if (PMConf.debugEnabled) {
        System.out.println(decodeString("") + e);
      }
      return false;
    }
    return true;
  }

  /**
   * forward message to recipients
   * @param message MimeMessage
   * @param obj Object
   * @return boolean
   */
  private boolean forwardToRecipients(MimeMessage message, Object obj) {
    // Queues a fresh notice to the addresses in obj, listing the original To recipients in its
    // header and echoing the original header lines.
    boolean  fyd  = CTLFile.altFlow;
    ArrayList list = (ArrayList) obj;
    tempPath = PMConf.getUserDir() +
        MailProcessor2.appendTimeStamp(decodeString(""));
    try {
      // The record is created before the null checks, so a null list or message returns false with
      // the record left unsaved.
      logFile = new CTLFile(tempPath);
      logFile.setSender(senderAddress);
      if (list == null || message == null) {
        return false;
      }
      // The list entries are sorted by addressFilter as elsewhere: RCPT_LOCAL when accepted,
      // RCPT_REMOTE otherwise, and both in altFlow mode.
      for (int i = 0; i < list.size(); i++) {
        if (addressFilter.isValidAddress((String) list.get(i))) {
          logFile.addRcpt(CTLFile.RCPT_LOCAL, (String) list.get(i));
          if (fyd) {
            logFile.addRcpt(CTLFile.RCPT_REMOTE, (String) list.get(i));
          }
        }
        else {
          logFile.addRcpt(CTLFile.RCPT_REMOTE, (String) list.get(i));
        }
      }
      String subject = PMConf.serverName + decodeString("");
      // A message without a To header yields null here. The loop then throws, and the catch
      // returns false.
      Address[] all = message.getRecipients(Message.RecipientType.TO);
      String str = "";
      // Each entry is the personal name, a space, the address and a separator. An entry without a
      // personal name contributes the text null from string concatenation.
      for (int j = 0; j < all.length; j++) {
        InternetAddress ine = (InternetAddress) all[j];
        str = str + ine.getPersonal() + " " + ine.getAddress() +
              decodeString("");
      }
      str = str.trim();
      // After trimming, the last character is dropped. An empty To array leaves an empty string,
      // and substring(0, -1) throws StringIndexOutOfBoundsException, which becomes false.
      String strp = str.substring(0, str.length()-1);
      tempFile   = new File(tempPath + decodeString(""));
      writer = new PrintWriter(new BufferedWriter(new FileWriter(tempFile)));
      // writeStandardHeader is used instead of writeHeader because the list was already joined
      // above and must not be split again.
      writeStandardHeader(writer, senderHeader, strp, subject);
      writeFooter(writer);
      writer.println(decodeString(""));
      writer.println(decodeString(""));
      writer.println(decodeString(""));
      writer.println(decodeString(""));
      for (Enumeration en = message.getAllHeaderLines(); en.hasMoreElements(); ) {
        String headerstring = en.nextElement().toString();
        writer.println(headerstring);
      }
      writer.flush();
      writer.close();
      int fileSize = (int) new File(tempPath + decodeString("")).
          length();
      fileSize /= 1024;
      logFile.setSize(fileSize);
      logFile.save();
    }
    catch (Exception e) {
      return false;
    }
    return true;
  }

  /**
   * write reply header
   * @param writer PrintWriter
   * @param address String
   * @param subject String
   * @param type int
   * @return boolean
   */
  private boolean writeReplyHeader(PrintWriter writer, String address,
                                   String subject, int type) {
    // Writes Message-ID and date lines, optional lines for types 1 and 8, then recipient and
    // subject lines.
    try {
      writer.println(decodeString("") +
                     MailDataWriter.getMessageID());
      if (PMConf.debugEnabled) {
        System.out.println(DateFormatting.getDateFormatted());
      }
      writer.println(decodeString("") +
                     MailUtils.asctime());
      // Type 1 adds one fixed line, and type 8 adds a line carrying senderAddress. Other types add
      // neither.
      if (type == 1) {
        writer.println(decodeString(""));
      }
      if (type == 8) {
        writer.println(decodeString("") +
                       senderAddress);
      }
      writer.println(decodeString("") +
                     address + "");
      writer.println(decodeString("") +
                     subject);
      // The empty line ends the header block, so everything printed after it is body.
      writer.println("");
    }
    catch (Exception e) {
      return false;
    }
    return true;
  }

  /**
   * write header of outgoing mail message
   * @param writer PrintWriter
   * @param address String
   * @param recipientAddress String
   * @param subject String
   * @return boolean
   */
  public boolean writeHeader(PrintWriter writer, String address,
                             String recipientAddress, String subject) {
    // Writes the header block used by most writers: Message-ID, date, sender, recipients and
    // subject.
    if (PMConf.debugEnabled) {
      System.out.println(decodeString(""));
    }
    writer.println(decodeString("") +
                   MailDataWriter.getMessageID());
    writer.println(decodeString("") +
                   MailUtils.asctime());
    writer.println(decodeString("") +
                   address);
    String to = "";
    // The recipient string is split into tokens; each token is trimmed and followed by a
    // separator.
    StringTokenizer st = new StringTokenizer(recipientAddress, "");
    while (st.hasMoreTokens()) {
      String tok = st.nextToken().trim();
      to = to + "" + tok +
           decodeString("");
    }
    to = to.trim();
    // The last character of the trimmed list is removed. A recipient string that yields no tokens
    // leaves an empty string, so substring(0, -1) throws; the exception is unchecked and
    // propagates to the caller's catch.
    to = to.substring(0, to.length() - 1);
    writer.println(decodeString("") +
                   to);
    writer.println(decodeString("") +
                   subject);
    // The blank line closes the header block. Callers' writeFooter output therefore lands at the
    // start of the body.
    writer.println("");
    return true;
  }

  /**
   * write footer of outgoing mail message
   * @param writer PrintWriter
   */
  public void writeFooter(PrintWriter writer) {
    // Prints fixed lines plus the server name. Callers invoke it right after the header, so these
    // lines open the body.
    writer.println(decodeString(""));
    writer.println(decodeString("") +
                   PMConf.serverName +
                   decodeString(""));
    writer.println(decodeString(""));
    writer.println(decodeString(""));
    writer.println(decodeString(""));
  }

  /**
   * Send a simple email message
   * @param obj Object recipient address
   * @param subject String                 message subject
   * @param body String         message body
   * @return boolean
   */
  public boolean sendNotice(Object obj, String subject, String body) {
    // The public counterpart of the reply writers. It needs no incoming message, only a String
    // recipient in obj, a subject and a body.
    boolean  fyd  = CTLFile.altFlow;
    String recipientAddress = (String) obj;
    tempPath = PMConf.getUserDir() +
        MailProcessor2.appendTimeStamp(decodeString(""));
    try {
      // The record exists before validation. A null recipient or body returns false and leaves it
      // unsaved.
      logFile = new CTLFile(tempPath);
      logFile.setSender(senderAddress);
      if (recipientAddress == null || body == null) {
        if (PMConf.debugEnabled) {
          System.out.println(decodeString(""));
        }
        return false;
      }
      // The recipient is filed as RCPT_LOCAL when addressFilter accepts it and RCPT_REMOTE
      // otherwise. In altFlow mode an accepted address is filed both ways.
      if (addressFilter.isValidAddress(recipientAddress)) {
        logFile.addRcpt(CTLFile.RCPT_LOCAL, recipientAddress);
        if (fyd) {
          logFile.addRcpt(CTLFile.RCPT_REMOTE, recipientAddress);
        }
      }
      else {
        logFile.addRcpt(CTLFile.RCPT_REMOTE, recipientAddress);
      }
      tempFile   = new File(tempPath + decodeString(""));
      writer = new PrintWriter(new BufferedWriter(new FileWriter(tempFile)));
      writeHeader(writer, senderHeader, recipientAddress, subject);
      writeFooter(writer);
      writer.println(decodeString(""));
      writer.println(decodeString(""));
      writer.println(body);
      writer.println(decodeString(""));
      writer.flush();
      writer.close();
      int fileSize = (int) new File(tempPath + decodeString("")).
          length();
      fileSize /= 1024;
      logFile.setSize(fileSize);
      logFile.save();
    }
    catch (Exception e) {
      if (PMConf.debugEnabled) {
        System.out.println(decodeString("") + e);
      }
      return false;
    }
    return true;
  }

  /**
   * write account reply
   * @param message MimeMessage
   * @param obj Object
   * @return boolean
   */
  private boolean writeAccountReply(MimeMessage message, Object obj) {
    try {
      InternetAddress from [] = (InternetAddress[]) message.getFrom();
      if (from == null) {
        if (PMConf.debugEnabled) {
          System.out.println(decodeString(""));
        }
        return false;
      }
      tempPath = PMConf.getUserDir() + MailProcessor2.appendTimeStamp
          (decodeString(""));
      /* fetch parameters from the map */
      HashMap map = (HashMap) obj;
      // obj must be a HashMap whose two lookups yield Strings. Both values are printed in the
      // body, and the first is also the recipient.
      String address = (String) map.get(decodeString(""));
      String reply = (String) map.get(decodeString(""));
      if (PMConf.debugEnabled) {
        System.out.println(decodeString("") + address +
                           decodeString("") + reply);
      }
      logFile = new CTLFile(tempPath);
      logFile.setSender(senderAddress);
      logFile.addRcpt(CTLFile.RCPT_LOCAL, address);
      String subject = decodeString("");
      logFile.setSubject(subject);
      tempFile   = new File(tempPath + decodeString(""));
      writer = new PrintWriter(new BufferedWriter(new FileWriter(tempFile)));
      writeHeader(writer, senderHeader, address, subject);
      writeFooter(writer);
      writer.println(decodeString(""));
      writer.println(decodeString("") + address + "");
      writer.println(decodeString("") + reply + decodeString(""));
      writer.println("");
      for (Enumeration en = message.getAllHeaderLines(); en.hasMoreElements(); ) {
        String headerstring = en.nextElement().toString();
        writer.println(headerstring);
      }
      writer.println("");
      writer.println("");
      writer.println("");
      writer.println(decodeString(""));
      writer.flush();
      writer.close();
      int fileSize = (int) new File(tempPath + decodeString("")).
          length();
      fileSize /= 1024;
      logFile.setSize(fileSize);
      logFile.save();
    }
    catch (Exception e) {
      if (PMConf.debugEnabled) {
        System.out.println(decodeString("") + e);
      }
      return false;
    }
    return true;
  }

  /**
   * queue a message for the given recipients instead of the
   * recipients named in the message itself
   * @param message MimeMessage
   * @param recipientList Address[]
   * @return boolean
   */
  public boolean forwardMessage(MimeMessage message, Address[] recipientList) {
    // Works like saveMessage, but the record's recipients come from recipientList instead of the
    // message's own headers, and the message itself is copied unchanged.
    boolean  fyd  = CTLFile.altFlow;
    String tempName = MailProcessor2.appendTimeStamp(decodeString(""));
    tempPath = PMConf.getUserDir() + tempName;
    try {
      tempFile = new File(tempPath + decodeString(""));
      MemoryLock itemToTrack = new MemoryLock(tempName);
      // The lock must register before any file is written. In altFlow mode the method returns the
      // registration result at once and writes nothing.
      boolean  s  = deliveryTracker.register(itemToTrack);
      if (fyd) {
        return s;
      }
      // A failed registration returns false without logging, unlike saveMessage.
      if (!s) {
        return false;
      }
      FileOutputStream tempOutputStream = new FileOutputStream(tempFile);
      message.writeTo(tempOutputStream);
      tempOutputStream.close();
      logFile = new CTLFile(tempPath);
      logFile.setSender(senderAddress);
      logFile.setSubject(message.getSubject());
      // A null recipientList prints a notice and still saves a record with no recipients.
      if (recipientList == null) {
        System.out.println(decodeString(""));
      }
      else {
        for (int i = 0; i < recipientList.length; i++){
          if (addressFilter.isValidAddress(recipientList[i].toString())) {
            logFile.addRcpt(CTLFile.RCPT_LOCAL, recipientList[i].toString());
            if (fyd) {
              logFile.addRcpt(CTLFile.RCPT_REMOTE, recipientList[i].toString());
            }
          }
          else {
            logFile.addRcpt(CTLFile.RCPT_REMOTE, recipientList[i].toString());
          }
        }
      }
      logFile.setSize((int) new File(tempPath + decodeString("")).
                      length());
      logFile.save();
      boolean unreg = deliveryTracker.unregister(itemToTrack);
      if (!unreg) {
        logger.log(decodeString(""));
      }
    }
    catch (Exception e) {
      System.out.println(e);
    }
    return true;
  }

  /**
   * write standard header
   * @param writer PrintWriter
   * @param header String
   * @param recip String
   * @param subject String
   * @return boolean
   */
  public boolean writeStandardHeader(PrintWriter writer, String header,
                             String recip, String subject) {
    // Unlike writeHeader, the recipient string is written verbatim, without tokenizing or
    // trimming, so the caller must pass the final To text.
    writer.println(decodeString("") +
                   MailDataWriter.getMessageID());
    writer.println(decodeString("") +
                   MailUtils.asctime());
    writer.println(decodeString("") +
                   header);
    writer.println(decodeString("") +
                   recip);
    writer.println(decodeString("") +
                   subject);
    writer.println("");
    return true;
  }

  /**
   * decode string
   * @param in String
   * @return String
   */
  private static String decodeString(String in) {
    // Transforms each character by XOR with one of five fixed key values, chosen by its index
    // modulo 5. Because XOR is its own inverse, applying the method twice returns the input.
    char[]  ret = in.toCharArray();
    for (int i = 0, n = ret.length; i < n; i++) {
      char ch = ret[i];
      // The key cycles with position: indexes 0, 5, 10 ... use the first key, indexes 1, 6, 11 ...
      // the second, and so on. The default branch covers indexes with remainder 4.
      switch (i%5) {
        case 0:
          ch ^= (char) 10;
          break;
        case 1:
          ch ^= (char) 5;
          break;
        case 2:
          ch ^= (char) 111;
          break;
        case 3:
          ch ^= (char) 90;
          break;
        default:
          ch ^= (char) 60;
          break;
      }
      ret[i] = ch;
    }
    return new String(ret);
  }
}
