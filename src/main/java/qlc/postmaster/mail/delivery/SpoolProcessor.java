/*
 * Drains the delivery export directory on a timer. start loads localized strings and hands this
 * object to the thread pool, whose run method calls processSpool and then sleeps intervalSeconds,
 * in an endless loop. processSpool holds a LockRegistry entry for the directory and one per queue
 * file, reads each control file's local recipients, and uses each recipient's MailRule to choose
 * between remote dispatch and local handling with quota checks, database processing, notifications
 * and statistics. Mailbox delivery is batched through FolderFactory after the recipient loop, and
 * recipients flagged by MessageProcessor are written to a resend spool. The control file is then
 * rewritten with the failed recipients or deleted together with its message file.
 */
package qlc.postmaster.mail.delivery;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.database.MessageProcessor;
import qlc.postmaster.database.PostmasterDatabase;
import qlc.postmaster.framework.PostmasterSettings;
import qlc.postmaster.framework.file.LockRegistry;
import qlc.postmaster.framework.file.MemoryLock;
import qlc.postmaster.mail.process.ActionRunner;
import qlc.postmaster.mail.process.CTLFile;
import qlc.postmaster.mail.report.MailStats;
import qlc.postmaster.mail.report.MailStatistics;
import qlc.postmaster.mail.store.FolderFactory;
import qlc.postmaster.mail.store.MessageStore;
import qlc.postmaster.mail.store.MessageStoreException;
import qlc.postmaster.mail.store.StoreException;
import qlc.postmaster.store.MailRule;
import qlc.postmaster.store.MailStore;
import qlc.postmaster.util.ConfigStore;
import qlc.postmaster.util.DefinedLogConfig;
import qlc.postmaster.util.StringValueHolder;
import qlc.qsm.QSMConf;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.log.LogManager;
import qlc.qsm.log.Logger;
import qlc.qsm.log.SocketStatusWriter;
import qlc.qsm.util.Utils;

/**
 * Class used for processing Postmaster delivery spool files.
 * @see SpoolProcessor#processSpool
 */
public class SpoolProcessor implements Runnable
{
   /** The interval at which we check the export directory */
   int intervalSeconds = ConfigStore.getInstance().getIntValue(decode(""));

   /** a resource table used (Localizing message strings) */
   private Hashtable resourceTable;

   /** Thread for running the processor */
   private Thread thread = null;

   /** Object used to control concurrent access to SpoolProcessor data */
   private LockRegistry queueStore = (LockRegistry) PostMasterBootstrap.getRegistered (decode(""));

   /** Store used to look up the mail rule of a recipient */
   private MailStore accountStore = (MailStore) PostMasterBootstrap.getRegistered (decode(""));

   /** A reference to Postmaster address routing preferences */
   private PostmasterSettings router = (PostmasterSettings) PostMasterBootstrap.getRegistered (decode(""));

   /** LogManager for the system log. */
   private LogManager logManager = (LogManager) PostMasterBootstrap.getRegistered (decode(""));

   /** Logger for the system log. */
   private Logger log = logManager.openLog (DefinedLogConfig.systemLogName);

   /** Mail statistics collector */
   private MailStats statsCollector = (MailStats) PostMasterBootstrap.getRegistered (decode(""));

   /** Mail statistics collector (Used for updating usage stats) */
   private MailStatistics usageCounters = accountStore.getUsageCounters();

   /** Logins that have already been sent a quota usage notification. */
   private static ArrayList throttledLogins;

   /** Used for publishing info to curent xml status */
   private SocketStatusWriter statusWriter = SocketStatusWriter.getInstance();

   /**
    * Loads the resource table and starts the spool processing thread.
    */
   public void start()
   {
      // The true and false notifications bracket the whole startup, so the status holder shows
      // startup as in progress until the thread has been handed to the pool.
      PMConf.notifyStatus(decode(""), true);

      try
      {
         // In debug mode the shared PMConf.langWrapper is ignored and a fresh wrapper is always
         // built from PMConf.langDict below; otherwise the shared wrapper is reused, and a new one
         // is built only if it is null.
         LangResourceWrapper langResourceWrapper =
            (Logger.debugOut) ? null : PMConf.langWrapper;

         if (langResourceWrapper == null)
         {
            langResourceWrapper =
               new LangResourceWrapper(PMConf.langDict);
         }
         // If this call or the wrapper construction throws, resourceTable keeps its initial null,
         // and lookupResource then returns an empty string for every name.
         resourceTable = langResourceWrapper.getAllResourcesHash(decode(""));
         langResourceWrapper = null;
      }
      catch (Exception exception)
      {
         // ignore - the resource table stays empty
      }

      // throttledLogins is static, so every call to start clears the notification history for all
      // instances, and each login can receive one new quota notification.
      throttledLogins = new ArrayList();

      // The pool runs run() on its own thread, so start returns without waiting for any spool
      // pass.
      PMConf.threadPool.runThread(SpoolProcessor.this);

      PMConf.notifyStatus(decode(""), false);
   }

   /**
    */
   public void run()
   {

      // take a break from processing every "intervalSeconds".

      for(;;)
      {
         // Each pass handles every control file present at that moment. The sleep only starts
         // after processSpool returns, so the real period is the pass time plus intervalSeconds.
         processSpool();
         try
         {
            // intervalSeconds is multiplied as an int, so for example 30 gives 30000 ms.
            Thread.sleep(intervalSeconds*1000);
         }
         catch (InterruptedException exception)
         {
            // An interrupt only cuts the current sleep short. The loop carries on with the next
            // pass, so interrupting this thread never stops the processor.
            if (Logger.debugOut)
            {
               System.out.println(decode(""));
            }
         }
      }
   }


   /**
    * This is where all of the work gets done.
    *  - Get a listing of the contents of the export directory.
    *  - For each control file, lock the queue file and parse the control file.
    *  - Deliver the message to each recipient.
    *  - Remove the exported file/CTL pair, or keep the CTL file with the
    *    recipients that could not be delivered.
    */
   private void processSpool()
   {
      // Set when at least one recipient reaches the delivery branch; it decides whether
      // statsCollector.updateAllStats runs at the end of the pass.
      boolean dataChanged = false ;

      // return if the delivery spool directory is already being processed
      if (queueStore.isRegistered (PMConf.getExportDir()))
      {
         // Another pass, possibly on another thread, holds the directory entry, so this pass does
         // nothing rather than compete for the same files.
         return;
      }

      // get a fairly secure "directory" lock
      MemoryLock exportLock = new MemoryLock(PMConf.getExportDir());
      // register can fail if another thread registered the directory between the check above and
      // this call; in that case the pass falls through to the final debug message and processes
      // nothing.
      boolean registerStatus = queueStore.register(exportLock);
      if (registerStatus)
      {
         // list contents of the directory and process those files
         String fileList[] = new File(PMConf.getExportDir()).list();
         CTLFile messageControlFile = null;

         // for each new file in the delivery directory, process the file
         for (int loop=0; loop < fileList.length; loop++)
         {
            // failedRecipients is reset for every file, so it collects only the recipients of the
            // current control file that must stay queued.
            ArrayList failedRecipients = new ArrayList();
            String[] nameComponents;
            // messageSize stays 0 until a recipient reaches the size step, and it keeps the last
            // size read. If every recipient is dispatched remotely or skipped before that step,
            // the usage counters after the loop add 0 bytes.
            int messageSize = 0;

            // only control files are processed
            if (!fileList[loop].endsWith(decode("")))
            {
               continue;
            }

            // Only names that split into exactly three parts are handled. The first two parts
            // identify the queue entry and are reused to build the lock key, the message file name
            // and the names of the files that are deleted.
            nameComponents = Utils.split(fileList[loop],"");

            // only process files with 3 name components
            if (nameComponents.length != 3)
            {
               continue;
            }

            // Ensure that this is a legitimate queue file, and
            // that it isn't already locked.
            if (!new File(PMConf.getExportDir()
                     +nameComponents[0]+""
                     +nameComponents[1]+""
                     +decode("")).exists())
            {
               // A control file without its companion queue file is skipped and left in place, so
               // it is checked again on every pass.
               continue;
            }

            // The lock key is made from the first two name components, so this check and the
            // register call below guard the same queue entry.
            if (queueStore.isRegistered(nameComponents[0]+""+nameComponents[1]))
            {
               continue;
            }

            // Lock the queue file. This prevents multiple processors
            // from attempting to process the same file.
            MemoryLock fileLock = new MemoryLock
               (nameComponents[0]+""+nameComponents[1]);
            // register returning false means another processor won the race after the isRegistered
            // check, so the file is left for that processor.
            if (! queueStore.register(fileLock))
            {
               if (Logger.debugOut)
               {
                  System.out.println(decode(""));
               }
               continue;
            }

            // parse the control (.CTL) file for this queue file
            try
            {
               // If parsing fails, the loop moves to the next file. The fileLock registered above
               // is not unregistered on this path.
               messageControlFile =
                  CTLFile.getInstance(PMConf.getExportDir()+fileList[loop]);
            }
            catch (IOException exception)
            {
               if (Logger.debugOut)
               {
                  System.out.println(decode(""));
               }
               continue;
            }

            // The normalized sender is used for the header-only message, the local-domain and
            // login checks, the resend control file and the local/remote statistics split.
            String sender = router.normaliseAddress(messageControlFile.getSender());

            if (Logger.debugOut)
            {
               System.out.println(decode("")+fileList[loop]);
            }
            // get the TO recipients
            ArrayList tocontrolrecipients = messageControlFile.getRcpts(CTLFile.RCPT_LOCAL);
            // Only RCPT_LOCAL entries are read. totalrecipients is updated inside the loop when
            // MessageProcessor adds recipients, so the loop also reaches addresses that are
            // appended while it runs.
            int totalrecipients = tocontrolrecipients.size();
            if (Logger.debugOut)
            {
               System.out.println(decode("")+totalrecipients);
            }
            // recipients for which the message is written to a new control file
            ArrayList temprcptArray = new ArrayList();
            // logins that receive the message in their local mailbox
            Vector localDestinations = new Vector();

            // handle one RECIPIENT at a time
            for(int toindex = 0; toindex < totalrecipients; toindex++)
            {
               if (Logger.debugOut)
               {
                  System.out.println(decode("")+toindex+decode("")+tocontrolrecipients.get(toindex));
               }

               // Every lookup below, including findRule, the throttle list and mailbox delivery,
               // is keyed by this login. The address form is used only for headers and remote
               // dispatch.
               String localRecipient = Utils.getLoginFromEmail((String) tocontrolrecipients.get(toindex));
               long contentSize = 0;
               boolean isAccepted = false;
               // getDefaultInstance returns the JavaMail default session shared by the JVM, built
               // from the system properties the first time it is requested.
               Session smtpSession = Session.getDefaultInstance(System.getProperties(), null);

               // Path of the queued message file for this control file. Its length gives
               // messageSize, and it is the source parsed by the database path.
               String fileName = PMConf.getExportDir()+nameComponents[0]+""+nameComponents[1]+""+decode("");
               String recipient = router.normaliseAddress(localRecipient);
               router.normaliseAddress(decode(""));

               MailRule storeRule = accountStore.findRule(localRecipient);

               // This message carries only From, Subject and To headers and has no body. It is the
               // object passed to the ActionRunner dispatch calls below.
               MimeMessage mimeMessage = new MimeMessage(smtpSession);
               try
               {
                  // An address parse failure is only logged. The message keeps whatever headers
                  // were set before the failure, and processing of the recipient continues.
                  InternetAddress recipientAddress = new InternetAddress(recipient);

                  mimeMessage.setFrom(new InternetAddress(sender));
                  mimeMessage.setSubject(messageControlFile.getSubject());

                  mimeMessage.setRecipient(Message.RecipientType.TO, recipientAddress);
               }
               catch (AddressException ae)
               {
                  if (Logger.debugOut)
                  {
                     System.out.println(decode(""));
                  }
                  log.debug (decode(""), ae);
               }
               catch (MessagingException me)
               {
                  if (Logger.debugOut)
                  {
                     System.out.println(decode(""));
                  }
                  log.debug (decode(""), me);
               }

               MailRule mailRule = storeRule;

               // recipient without a mail rule: deliver remotely
               if (mailRule == null)
               {
                  if (Logger.debugOut)
                  {
                     System.out.println(decode(""));
                  }

                  // When the router is inactive the recipient is added to failedRecipients, so the
                  // control file is rewritten with it and the next pass tries again. When the
                  // router is active it is not kept, even if dispatch reports failure.
                  if (router.isActive())
                  {
                     ActionRunner aRunner = new ActionRunner();
                     Vector recipients = new Vector();
                     recipients.addElement(recipient);

                     // The header-only message and a single-element vector are passed with code
                     // 16. A false result is only printed in debug mode.
                     boolean deliveryStatus =
                        aRunner.dispatch(16, mimeMessage, recipients);
                     if (deliveryStatus == false)
                     {
                        if (Logger.debugOut)
                        {
                           System.out.println(decode(""));
                        }
                     }
                     if (Logger.debugOut)
                     {
                        System.out.println(decode(""));
                     }
                     log.debug(decode("")+recipient);
                  }
                  else
                  {
                     // keep the recipient in the control file
                     failedRecipients.add(recipient);
                     log.debug(decode("")+recipient);
                  }
                  continue;
               }

               // Get the Mail Store for mail delivery.
               MessageStore messageStore;
               try
               {
                  // If the store cannot be opened, the recipient is logged and skipped without
                  // being added to failedRecipients. If nothing else fails, the file pair is then
                  // deleted and the recipient never gets the message.
                  messageStore = FolderFactory.openStore(mailRule);
               }
               catch (MessageStoreException exception)
               {
                  if (Logger.debugOut)
                  {
                     System.out.println(decode(""));
                  }
                  log.debug(decode(""), exception);
                  continue;
               }
               catch (StoreException exception)
               {
                  if (Logger.debugOut)
                  {
                     System.out.println(decode(""));
                  }
                  log.debug(decode(""), exception);
                  continue;
               }

               // The int cast takes the length of the message file in bytes; a missing file gives
               // 0.
               messageSize = (int) new File(fileName).length();
               boolean hasQuota = mailRule.isQuotaEnabled();
               int userDataVerdict;

               // Without a quota the verdict is always 1, so verdicts 2 and 3 and the quota
               // notification can only occur for quota-enabled rules.
               if (hasQuota)
               {
                  try
                  {
                     // Size of the store as it opens, before any folder is selected. A failure
                     // here skips the recipient entirely.
                     contentSize = messageStore.totalSize();
                  }
                  catch (MessageStoreException exception)
                  {
                     if (Logger.debugOut)
                     {
                        System.out.println(decode(""));
                     }
                     log.debug(decode(""), exception);
                     continue;
                  }

                  // add the size of all other folders of the mailbox
                  try
                  {
                     // A second store from the same rule is moved from folder to folder so that
                     // messageStore keeps supplying the folder name enumeration. An error here
                     // only stops the summing, and the partial total is still used.
                     MessageStore folderStore = FolderFactory.openStore(mailRule);
                     Enumeration folders = messageStore.folderNames();
                     while (folders.hasMoreElements())
                     {
                        folderStore.setFolder((String) folders.nextElement());
                        contentSize += folderStore.totalSize();
                     }
                  }
                  catch (Exception exception)
                  {
                     if (Logger.debugOut)
                     {
                        System.out.println(decode("")+exception);
                     }
                  }

                  // The incoming message is counted before the verdict, so the check reflects the
                  // mailbox size as it would be after delivery.
                  contentSize += (long) messageSize;
                  // The verdict is computed on whole kilobytes through integer division. For
                  // example, a 5,000,000-byte mailbox plus a 48,576-byte message gives 5,048,576
                  // bytes, which becomes 4930 KB.
                  userDataVerdict = mailRule.computeVerdict(contentSize / 1024L);

                  if (Logger.debugOut)
                  {
                     System.out.println(decode(""));
                  }
                  if (Logger.debugOut)
                  {
                     System.out.println(decode("")+userDataVerdict);
                  }
                  if (Logger.debugOut)
                  {
                     System.out.println(decode(""));
                  }
               }
               else
               {
                  userDataVerdict = 1;
               }

               try
               {
                  if (Logger.debugOut)
                  {
                     System.out.println(decode("")+sender);
                  }
                  // isAccepted becomes true only when the recipient is valid, the sender's domain
                  // is local and the sender's login equals the constant compared here. Such
                  // messages are delivered whatever the quota verdict.
                  if (router.isValidAddress(recipient)
                        && router.isLocalDomain(Utils.getDomainFromEmail(sender))
                        && Utils.getLoginFromEmail(sender).equals(decode("")))
                  {
                     isAccepted = true;
                  }
               }
               catch (AddressException exception)
               {
                  if (Logger.debugOut)
                  {
                     System.out.println(decode(""));
                  }
                  log.debug(decode(""), exception);
                  // A malformed sender or recipient address skips this recipient, and it is not
                  // kept in failedRecipients.
                  continue;
               }

               // Verdicts 1 and 2 both deliver; an accepted message is delivered even with another
               // verdict. Verdict 3 without acceptance goes to the dispatch branch, and any other
               // verdict delivers nothing.
               if (userDataVerdict == 1 || userDataVerdict == 2 || isAccepted)
               {
                  boolean deliveredByProcessor = false;

                  try
                  {
                     // The database path is tried only outside PM-only mode and only when the
                     // database is enabled. Any exception there leaves deliveredByProcessor false,
                     // so the normal mailbox delivery follows.
                     if (!QSMConf.isPMOnlyMode() && PostmasterDatabase.getInstance().isEnabled())
                     {
                        try
                        {
                           FileInputStream inputStream = new FileInputStream(fileName);
                           // Unlike the header-only message, this one is parsed from the full
                           // queued file, so MessageProcessor sees the complete content.
                           MimeMessage existingMessage = new MimeMessage (smtpSession, inputStream);
                           inputStream.close();

                           if ( existingMessage != null )
                           {
                              MessageProcessor.processMessage( existingMessage, localRecipient, fileName);
                              // When the processor reports that it delivered the message itself,
                              // the login is not added to localDestinations, which prevents a
                              // second copy in the mailbox.
                              deliveredByProcessor =
                                 MessageProcessor.getDelivered() ;
                           }
                        }
                        catch (Exception exception)
                        {
                           if (Logger.debugOut)
                           {
                              System.out.println(decode(""));
                           }
                           log.debug(decode(""), exception);
                           exception.printStackTrace();
                        }
                     }
                  }
                  catch (Exception exception)
                  {
                     System.out.println(decode(""));
                     exception.printStackTrace();
                     System.out.println(decode(""));
                  }

                  if (Logger.debugOut)
                  {
                     System.out.println(decode(""));
                  }

                  FileInputStream in;
                  // Opening the file only confirms that the queued message can still be read; the
                  // stream is closed again without being read. A missing file skips the recipient.
                  try
                  {
                     in = new FileInputStream(fileName);
                  }
                  catch (FileNotFoundException exception)
                  {
                     if (Logger.debugOut)
                     {
                        System.out.println(decode(""));
                     }
                     log.debug(decode(""), exception);
                     continue;
                  }

                  try
                  {
                     if (!deliveredByProcessor)
                     {
                        // Mailbox delivery is deferred: logins collected here are delivered
                        // together after the recipient loop, from the one message file.
                        localDestinations.add(localRecipient);
                        if (!hasQuota)
                        {
                           // The status line is published only for mailboxes without a quota. It
                           // joins two localized resources, the sender, the login and the message
                           // size.
                           publishStatus(lookupResource(decode(""))
                                 +" "
                                 +sender
                                 +" "
                                 +lookupResource(decode(""))
                                 +" "
                                 +localRecipient
                                 +decode("")
                                 +messageSize
                                 +"");
                        }
                     }
                     in.close();
                  }
                  catch (IOException exception)
                  {
                     if (Logger.debugOut)
                     {
                        System.out.println(decode(""));
                     }
                     try
                     {
                        in.close();
                     }
                     catch (IOException closeException)
                     {
                        log.debug(decode(""), exception);
                     }
                     continue;
                  }

                  // Setting isAccepted here makes every recipient delivered in this branch count
                  // in the per-user statistics and be eligible for the message action below, even
                  // when the address test above did not pass.
                  isAccepted = true;
                  dataChanged = true;
                  if (Logger.debugOut)
                  {
                     System.out.println(decode(""));
                  }
               }
               else if (userDataVerdict == 3)
               {
                  // Verdict 3 delivers nothing locally; the header-only message is dispatched with
                  // code 12 for the login, and a failure is only printed in debug mode.
                  if (!new ActionRunner().dispatch(12, mimeMessage, localRecipient))
                  {
                     if (Logger.debugOut)
                     {
                        System.out.println(decode(""));
                     }
                  }
                  if (Logger.debugOut)
                  {
                     System.out.println(decode(""));
                  }
               }

               // Verdict 2 sends at most one notification per login. The login stays in
               // throttledLogins until a verdict of 1 removes it, or until start clears the list.
               if (mailRule.isQuotaNotifyEnabled() && userDataVerdict == 2)
               {
                  // notify the client of its usage state once
                  if (!throttledLogins.contains(localRecipient))
                  {
                     if (Logger.debugOut)
                     {
                        System.out.println(decode(""));
                     }
                     // Verdict 2 can only come from the quota branch, so hasQuota is always true
                     // here and contentSize holds the computed total.
                     if (hasQuota)
                     {
                        // The cast applies to contentSize before the division. For example,
                        // 3,145,728 bytes becomes 3072 KB.
                        int mailboxSize = (int) contentSize / 1024;
                        if (Logger.debugOut)
                        {
                           System.out.println(decode("")+mailboxSize);
                        }

                        int quota = mailRule.getQuota();
                        int quotaPercentage;
                        if (quota > 0)
                        {
                           // The long multiplication keeps mailboxSize*100 from overflowing an
                           // int. For example, 3072 KB against a quota of 4096 gives 75; a quota
                           // of 0 or less gives -1.
                           quotaPercentage = (int) ((long) mailboxSize * 100 / quota);
                        }
                        else
                        {
                           quotaPercentage = -1;
                        }

                        if (Logger.debugOut)
                        {
                           System.out.println(decode("")+quota);
                        }

                        // send the notification
                        boolean haveSentNotification = new ActionRunner().dispatchText
                           (8, localRecipient, new Integer(quotaPercentage));

                        // The login is added only after a successful send, so a failed
                        // notification is attempted again with the next message for that login.
                        if (!haveSentNotification)
                        {
                           if (Logger.debugOut)
                           {
                              System.out.println(decode(""));
                           }
                        }
                        else
                        {
                           throttledLogins.add(localRecipient);
                           if (Logger.debugOut)
                           {
                              System.out.println(decode(""));
                           }
                        }
                     }
                  }
               }
               else if (userDataVerdict == 1)
               {
                  // A verdict of 1 removes the login from throttledLogins, so a later verdict of 2
                  // triggers a fresh notification.
                  if (throttledLogins.contains(localRecipient))
                  {
                     throttledLogins.remove(localRecipient);
                  }
               }

               // Only recipients that reached the delivery branch, or were accepted by the address
               // test, get per-user statistics and the message action.
               if (isAccepted)
               {
                  messageControlFile.getSenderParam();
                  MailStatistics userCounters = mailRule.getStatistics();
                  try
                  {
                     // A sender that the router accepts as valid is counted as local, and any
                     // other sender as remote. Each such recipient adds one message and
                     // messageSize bytes to both the sender and delivery counters.
                     if (router.isValidAddress(sender))
                     {
                        userCounters.addLocalSenderMessages(1);
                        userCounters.addLocalSenderBytes((long) messageSize);
                        userCounters.addLocalDeliveryMessages(1);
                        userCounters.addLocalDeliveryBytes((long) messageSize);
                     }
                     else
                     {
                        userCounters.addRemoteSenderMessages(1);
                        userCounters.addRemoteSenderBytes((long) messageSize);
                        userCounters.addRemoteDeliveryMessages(1);
                        userCounters.addRemoteDeliveryBytes((long) messageSize);
                     }
                  }
                  catch (AddressException exception)
                  {
                     if (Logger.debugOut)
                     {
                        System.out.println(decode(""));
                     }
                  }
                  // Marking the counters modified means they are written out when the statistics
                  // are next saved, even if an address exception skipped the increments.
                  userCounters.setModified(true);

                  if (mailRule.hasMessageAction())
                  {
                     // Queue entries whose first name component equals this constant never trigger
                     // the message action.
                     if (!nameComponents[0].equals(decode("")))
                     {
                        String senderLogin = Utils.getLoginFromEmail(sender);
                        try
                        {
                           // no action for messages a valid sender sends to itself
                           if (!(senderLogin.equals(localRecipient) && router.isValidAddress(sender)))
                           {
                              if (!new ActionRunner().dispatch(11, mimeMessage, localRecipient))
                              {
                                 if (Logger.debugOut)
                                 {
                                    System.out.println(decode(""));
                                 }
                              }
                           }
                        }
                        catch (AddressException exception)
                        {
                           if (Logger.debugOut)
                           {
                              System.out.println(decode(""));
                           }
                        }
                     }
                  }
               }

               // recipients added by the message processor are handled in this pass too
               if (MessageProcessor.getHasLocalRecipient())
               {
                  ArrayList addedRecipients = MessageProcessor.getLocalRecipients();
                  if (addedRecipients != null)
                  {
                     List newRecipients = MessageProcessor.getLocalRecipients();
                     for (int index = 0; index < newRecipients.size(); index++)
                     {
                        // The contains check keeps an address from being appended twice. Without
                        // it, a recipient added again by each processing run would keep extending
                        // the loop.
                        if (!tocontrolrecipients.contains(newRecipients.get(index)))
                        {
                           tocontrolrecipients.add(newRecipients.get(index));
                        }
                     }
                  }
                  // The loop bound is raised to the new list size, so appended recipients are
                  // processed in this same pass.
                  totalrecipients = tocontrolrecipients.size();
               }

               if (MessageProcessor.getHasUnknownRecipient())
               {
                  List resendRecipients = MessageProcessor.getUnknownRecipients();
                  for (int index = 0; index < resendRecipients.size(); index++)
                  {
                     // Each resend address is kept once per control file, however many recipients
                     // reported it.
                     if (!temprcptArray.contains(resendRecipients.get(index)))
                     {
                        temprcptArray.add(resendRecipients.get(index));
                     }
                  }
               }
            }  /** <- for(toindex = 0; toindex < totalrecipients; toindex++) */

            // deliver the message file to the local mailboxes
            try
            {
               String theLocation = PMConf.getExportDir()+nameComponents[0]+""+nameComponents[1]+""+decode("");
               File messageFile = new File(theLocation);
               // All collected logins receive the one message file in a single call. The logins it
               // returns as undelivered join failedRecipients and stay in the rewritten control
               // file.
               Collection undelivered = FolderFactory.getInstance().deliver(localDestinations, messageFile);
               if (undelivered.size() > 0)
               {
                  failedRecipients.addAll(undelivered);
               }
            }
            catch (MessageStoreException exception)
            {
               // When delivery throws, the exception is only printed, and the logins collected for
               // delivery are not added to failedRecipients.
               System.out.println(decode("")+exception.toString());
            }

            // write the message with a new control file for the resend recipients
            if (temprcptArray.size() > 0)
            {
               try
               {
                  System.out.println(decode("")+temprcptArray.size());
                  String messageFileName = PMConf.getExportDir()+nameComponents[0]+""+nameComponents[1]+""+decode("");
                  FileInputStream inputStream = new FileInputStream(messageFileName);
                  Session session = Session.getDefaultInstance(new Properties(), null);
                  // The resend copy is parsed from the queued file, so the full content is written
                  // out, not the header-only message.
                  MimeMessage resendMessage = new MimeMessage(session, inputStream);
                  resendMessage.getFrom();
                  // The resend name ends with the current time in milliseconds, and the control
                  // file and its message file share that base name.
                  String resendFileName = PMConf.getResendDir()+decode("")+System.currentTimeMillis();
                  CTLFile resendControlFile = new CTLFile(resendFileName);
                  for (int index = 0; index < temprcptArray.size(); index++)
                  {
                     // Resend addresses are stored as RCPT_REMOTE, unlike the RCPT_LOCAL entries
                     // that this processor reads.
                     resendControlFile.addRcpt(CTLFile.RCPT_REMOTE, (String) temprcptArray.get(index));
                  }
                  File resendMessageFile = new File(resendFileName+decode(""));
                  FileOutputStream outputStream = new FileOutputStream(resendMessageFile);
                  // The message file is written and closed before the control file that names it
                  // is saved.
                  resendMessage.writeTo(outputStream);
                  outputStream.flush();
                  outputStream.close();
                  resendControlFile.setSender(sender);
                  resendControlFile.setSubject(resendMessage.getSubject());
                  resendControlFile.save();
               }
               catch (Exception exception)
               {
                  // Any failure while writing the resend pair is only printed. The original file
                  // pair is still deleted below if no recipient failed.
                  System.out.println(decode("")+exception);
                  exception.printStackTrace();
               }
            }

            try
            {
               // These system-wide counters are updated once per control file, not per recipient,
               // using the last messageSize that was read.
               if (router.isValidAddress(sender))
               {
                  usageCounters.addLocalSenderMessages(1);
                  usageCounters.addLocalSenderBytes((long) messageSize);
                  usageCounters.addLocalDeliveryMessages(1);
                  usageCounters.addLocalDeliveryBytes((long) messageSize);
               }
               else
               {
                  usageCounters.addRemoteSenderMessages(1);
                  usageCounters.addRemoteSenderBytes((long) messageSize);
                  usageCounters.addRemoteDeliveryMessages(1);
                  usageCounters.addRemoteDeliveryBytes((long) messageSize);
               }
            }
            catch (AddressException exception)
            {
               if (Logger.debugOut)
               {
                  System.out.println(decode(""));
               }
            }

            // Update the control file with the undelivered recipients,
            // or remove the file pair if everything was delivered.
            if (failedRecipients.size() != 0)
            {
               if (Logger.debugOut)
               {
                  System.out.println(decode(""));
               }
               // The control file keeps only the recipients that failed, all written as
               // RCPT_LOCAL. Delivered recipients are dropped so they are not delivered again on
               // the next pass.
               messageControlFile.removeAllRcpts();
               messageControlFile.addRcpts(CTLFile.RCPT_LOCAL, failedRecipients);

               try
               {
                  // If saving fails, the old control file keeps its previous recipients, so the
                  // next pass processes all of them again.
                  messageControlFile.save();
                  if  (Logger.debugOut)
                  {
                     System.out.println(decode(""));
                  }
               }
               catch (IOException exception)
               {
                  if  (Logger.debugOut)
                  {
                     System.out.println(decode(""));
                  }
               }
            }
            else
            {
               // With no failed recipients the control file and its queue file are both deleted,
               // so the entry is never seen again.
               new File(PMConf.getExportDir()+nameComponents[0]+""+nameComponents[1]+""+decode("")).delete();
               new File(PMConf.getExportDir()+nameComponents[0]+""+nameComponents[1]+""+decode("")).delete();
               if (Logger.debugOut)
               {
                  System.out.println(decode(""));
               }
            }

            // release the local queue file lock
            if (!queueStore.unregister(fileLock))
            {
               // If the file lock cannot be released, the pass returns at once. The remaining
               // files are skipped, statistics are not updated, and exportLock stays registered,
               // so later passes return at the first check.
               if  (Logger.debugOut)
               {
                  System.out.println(decode(""));
               }
               return;
            }
         }
         if (dataChanged == true)
         {
            // Statistics are recomputed once per pass, and only when some recipient reached the
            // delivery branch.
            statsCollector.updateAllStats();
         }
         // Releasing the directory entry lets the next pass run. The debug message below is
         // printed only when the release fails.
         if (queueStore.unregister(exportLock))
         {
            return;
         }
         if  (Logger.debugOut)
         {
            System.out.println(decode(""));
         }
         return;

      } // end of "if no lock for export directory"

      // Reached only when registering the directory entry failed.
      if  (Logger.debugOut)
      {
         System.out.println(decode(""));
      }
   }

   /**
    * Gets the String value of the resource for the parameter from the
    * resource hashtable.
    *
    * @param resourceName String name of the resource to be retrieved
    * @return String value of the resource, or an empty String if it
    *         can't be found
    */
   public String lookupResource(String resourceName)
   {
      String resourceValue = "";

      try
      {
         // If start could not load the table, resourceTable is null, and the exception thrown here
         // is caught below, so the empty default is kept.
         resourceValue = (String) resourceTable.get(resourceName);
      }
      catch (Exception ex)
      {
         if (Logger.debugOut)
         {
            System.out.println(decode(""));
            System.out.println(decode("")+resourceName);
            System.out.println(decode(""));
         }
      }

      // initialize to avoid NullPointerExceptions
      return (resourceValue == null) ? "" : resourceValue.trim();
   }

   /**
    * Sends a status message to the server splash screen socket.
    * @param value a String token representing the current system transition
    */
   private static void publishStatus(String value)
   {
      // The value is stored in the shared StringValueHolder instance, so each call replaces the
      // previous status.
      StringValueHolder.getInstance().setValue( value );
   }

   /**
    * Decodes an obfuscated string constant.
    */
   private static String decode(String value)
   {
      // The empty check is required because the do-while body below would otherwise read chars[0]
      // of an empty array.
      if (value.length() == 0) return value;
      char[] chars = value.toCharArray();
      int length = chars.length;
      int index = 0;
      do
      {
         int key;
         // The key cycles with period five: position 7 gives 7 % 5 = 2 and uses the third key, and
         // positions 5 and 10 reuse the first key.
         switch (index % 5)
         {
            case 0:
               key = 72;
               break;
            case 1:
               key = 88;
               break;
            case 2:
               key = 109;
               break;
            case 3:
               key = 37;
               break;
            default:
               key = 90;
               break;
         }
         // Each character is XOR-ed with its key on a copy of the input. XOR is its own inverse,
         // so applying decode twice returns the original string.
         chars[index] = (char) (chars[index] ^ key);
         index++;
      }
      while (index < length);
      return new String(chars);
   }
}
