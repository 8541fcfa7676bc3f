/*
 * Tracks mail send and receive progress in one shared instance and reports it to the dashboard or,
 * when the dashboard is off, as text lines through the socket status writer. Other code passes
 * counts in through setters and increment methods, and most of these at once push the new value to
 * the dashboard or call the matching show method. A daemon worker thread started by startWorker
 * looks up the registered transfer, stores it in mailTransfer, and polls it to keep the spool
 * display current. showTransferState, showPending, showConnectionStatus and showNextAlarm read
 * mailTransfer, so that thread must have done its lookups first. Many status values are public
 * static fields shared with other classes.
 */
package qlc.postmaster.mail.report;

import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

import postmaster.client.PMConf;
import postmaster.client.PMDashBoard;
import postmaster.client.PostMasterBootstrap;
import postmaster.ui.MailListDialog;
import qlc.postmaster.framework.MailTransfer;
import qlc.postmaster.framework.schedule.AlarmScheduler2;
import qlc.postmaster.framework.schedule.KeyedAlarmEntry;
import qlc.postmaster.framework.schedule.TransferManager;
import qlc.postmaster.mail.process.MailMessage;
import qlc.postmaster.mail.process.MailQueueProcessor;
import qlc.postmaster.mail.process.MailSpool;
import qlc.postmaster.util.IntCounterHolder;
import qlc.postmaster.util.IntValueHolder;
import qlc.postmaster.util.StringValueHolder;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.log.Logger;
import qlc.qsm.log.SocketStatusWriter;

/**
 * The Runnable side is the polling loop in run. The Observer callback does nothing.
 */
public class MailProgressMonitor implements Runnable, Observer
{

  /**
   * Scheduler of the current transfer, fetched again on each showNextAlarm call.
   */
  private AlarmScheduler2 mailQueue;
  /**
   * Localized text table loaded once by the constructor and read by getResource. It stays null if
   * loading throws.
   */
  private Hashtable resources;
  /**
   * Last computed percent of the current message. It keeps its old value when exactly one of the
   * two progress inputs is zero.
   */
  int smtpMsgPercent;
  int popMsgPercent;

  /**
   * These counts are copied from the queue processor's high, low and medium counts by
   * refreshCounts.
   */
  int spoolMailCount;
  int sendMailCount;

  int spoolErrorCount;
  /**
   * Sum of the three queue counts. Zero here together with no active sends selects the idle send
   * line.
   */
  int spoolTotalCount;

  /**
   * Number of sends in progress. It is kept at zero or above and mirrored into IntCounterHolder on
   * every change.
   */
  int activeSendCount;

  int rcveTotalCount;
  int rcveCount;

  private Thread workerThread ;
  TransferManager alarmManager;

  private MailTransfer mailTransfer;
  /**
   * Raw progress figures from which the message percents are derived.
   */
  int smtpTotalProgress;
  int smtpMsgProgress;
  int popTotalProgress;
  int popMsgProgress;

  /**
   * Sum of the sizes of all spooled messages, as computed by countSpoolMails.
   */
  int smtpTotalCount;

  int transferSize;

  /**
   * While set, it keeps the worker loop alive and makes it poll every second instead of every two.
   */
  public static boolean spoolPending;
  /**
   * Decides which pair of lines showConnectionStatus writes, and gates showPending.
   */
  public static boolean recvDetailEnabled;
  public static boolean smtpEnabled;
  public static int retryCount;
  public static boolean connectionActive;
  public static boolean transferAborted;
  public static boolean sendStatusVisible;
  public static boolean recvStatusVisible;
  public static boolean smtpStatusVisible;
  public static boolean popStatusVisible;
  /**
   * Value and visibility pairs written by the setXxxStatus methods and reported by showDebugInfo.
   */
  public static int sendStatusValue;
  public static int recvStatusValue;
  public static int smtpStatusValue;
  public static int popStatusValue;

  private static MailProgressMonitor instance;
  public static boolean statusDirty;
  private PMDashBoard dashboard;

  private MailProgressMonitor()
  {
    try
    {
      LangResourceWrapper wrapper = null;
      // In debug output mode the shared wrapper is skipped and a fresh one is built from the
      // dictionary.
      if (!Logger.debugOut)
      {
        wrapper = PMConf.langWrapper;
      }

      if (wrapper == null)
      {
        wrapper = new LangResourceWrapper(PMConf.langDict);
      }

      resources = wrapper.getAllResourcesHash(decryptString(""));
      wrapper = null;
    }
    catch (Exception e)
    {
      // A failure here leaves resources null, and the instance is still created.
      e.printStackTrace();    
    }
  }
  
  /**
   * Lazy creation under the class lock, so threads that ask first at the same time still share one
   * instance.
   */
  public static synchronized MailProgressMonitor getInstance()
  {
    if (instance == null)
    {
      instance = new MailProgressMonitor();
    }
    return instance;
  }

  //Populate the various counts and values appropriate for the source of this event
  public void refreshCounts(int source)
  {
    try
    {
      if (MailListDialog.getInstance().isShowing())
      {
        MailListDialog.getInstance().refresh();
      }
    }
    catch (Exception e)
    { /* a failed dialog refresh is ignored */
    }

    // The cases fall through on purpose. Source 2 refreshes all three counts, source 1 refreshes
    // medium and low, and source 0 refreshes only low. Any other value refreshes none, but the
    // total is still recomputed. Example: with high 3, medium 1 and low 2 from source 2, the total
    // is 6.
    switch (source)
    {
    case 2:
      spoolMailCount = MailQueueProcessor.getInstance().getHighCount();
    case 1:
      spoolErrorCount = MailQueueProcessor.getInstance().getMedCount();
    case 0:
      sendMailCount = MailQueueProcessor.getInstance().getLowCount();
      break;

    default:
      break;
    }

    // This call matters for its side effect of updating smtpTotalCount and the dashboard SMTP
    // total. Its return value is not used here.
    countSpoolMails();
    spoolTotalCount = spoolMailCount + spoolErrorCount + sendMailCount;
    if (!PMConf.dashboardEnabled())
    {
      return;
    }
    PMDashBoard.getInstance().setTotalCount();
    PMDashBoard.getInstance().setStatusOn();
  }
  //increase active count
  public void incrActiveSend()
  {
    activeSendCount += 1;
    IntCounterHolder.getInstance().setValue(activeSendCount);
  }

  //decrease active count
  public void decrActiveSend()
  {
    // The count stops at zero, so a decrement after a reset leaves 0. The value is still
    // republished.
    if (activeSendCount != 0)
    {
      activeSendCount -= 1;
    }
    IntCounterHolder.getInstance().setValue(activeSendCount);
  }

  //reset the send counters
  public void resetSendStats()
  {
    spoolMailCount = 0;
    sendMailCount = 0;
    spoolErrorCount = 0;
    activeSendCount = 0;
    IntCounterHolder.getInstance().setValue(activeSendCount);
    spoolTotalCount = 0;
    // In dashboard mode the method returns early, so the idle text lines are written only when the
    // dashboard is off. If no dashboard instance exists, the counters are still zeroed but nothing
    // is shown.
    if (PMConf.dashboardEnabled())
    {
      if (PMDashBoard.getInstance() == null)
      {
        return;
      }
      PMDashBoard.getInstance().clearSendMailCountStats();
      PMDashBoard.getInstance().setSpoolCount();
      return;
    } 
    showSendIdle();
    showSpoolStatus();
  }

  //set the receive total
  public void setRcveTotal(int rcveTotal)
  {
    rcveTotalCount = rcveTotal;
    if (!PMConf.dashboardEnabled())
    {
      return;
    }
    PMDashBoard.getInstance().setTotalCount();
    PMDashBoard.getInstance().setStatusOn();
  }

  public void incrRcveCount()
  {
    // The value is mirrored into IntValueHolder so readers of the holder see each increment.
    rcveCount += 1;
    IntValueHolder.getInstance().setValue(rcveCount);
  }

  public void showRcveStatusNone()
  {
  }

  public int getRcveCount()
  {
    return rcveCount;
  }

  public int getRcveTotal()
  {
    return rcveTotalCount;
  }

  public int getActiveSendCount()
  {
    return activeSendCount;
  }

  public int getSpoolTotal()
  {
    return spoolTotalCount;
  }

  /**
   * Besides the counts, this also zeroes the POP progress figures and the transfer size.
   */
  public void resetRcveStats()
  {
    rcveTotalCount = 0;
    rcveCount = 0;
    IntValueHolder.getInstance().setValue(rcveCount);
    popTotalProgress = 0;
    popMsgProgress = 0;
    transferSize = 0;
    if (PMConf.dashboardEnabled())
    {
      if (PMDashBoard.getInstance() == null)
      {
        return;
      }
      PMDashBoard.getInstance().clearRcveMailCountStats();
      PMDashBoard.getInstance().setSpoolCount();
      return;
    }
    showRcveIdle();
    showSpoolStatus();
  }

  /**
   * Unlike resetRcveStats, this touches neither the holder nor any display.
   */
  public void resetRcveTotal()
  {
    rcveTotalCount = 0;
  }

  public void resetRcveCount()
  {
    rcveCount = 0;
    IntValueHolder.getInstance().setValue(rcveCount);
  }

  /**
   * Each call creates a new daemon thread, which does not keep the JVM running. A second call
   * starts a second poller, and the field then refers only to the newest one.
   */
  public void startWorker()
  {
    workerThread = new Thread(this);
    workerThread.setDaemon(true);
    workerThread.start();
  }

  public void stopWorker()
  {
    // The field is cleared so a later startWorker begins from a fresh thread.
    if (workerThread != null)
    {
      workerThread.stop();
      workerThread = null;
    }
  }

  public void run()
  {
    boolean runOnce = true;
    boolean msgFlag = false;
    // Both lookups run once per thread start. The transfer found here is also used by the show
    // methods.
    alarmManager = (TransferManager)PostMasterBootstrap.getRegistered(decryptString(""));
    mailTransfer = (MailTransfer) alarmManager.getTransfer(decryptString(""));
    // polls until activity is first seen, then as long as a transfer is busy or the spool is flagged
    while (runOnce || msgFlag || spoolPending)
    {
      // The busy state is re-read on every pass.
      msgFlag = mailTransfer.isBusy();
      if (msgFlag)
      {
        if (PMConf.dashboardEnabled())
        {
          PMDashBoard.getInstance().setSpoolCount();
          PMDashBoard.getInstance().incrMailCountStats();
          PMDashBoard.getInstance().setStatusOn();
        }
        else
        {
          showSpoolStatus();
          showPending();
        }
      }
      // Any activity ends the initial phase. After that the loop continues only while the transfer
      // is busy or the spool is flagged.
      if (spoolPending || msgFlag)
      {
        runOnce = false;
      }
      // On a spool-pending pass the display is refreshed and the thread waits 1 s. The pass skips
      // the busy handling below.
      if (spoolPending)
      {
        if (PMConf.dashboardEnabled())
        {
          PMDashBoard.getInstance().setSpoolCount();
          PMDashBoard.getInstance().incrMailCountStats();
          PMDashBoard.getInstance().setStatusOn();
        }
        else
        {
          showSpoolStatus();
          showPending();
        }
        runOnce = false;
        try
        {
          Thread.sleep(1000);
        }
        catch (InterruptedException e)
        {
        }
        continue;
      }
      // On an idle pass the thread only sleeps 2 s. Example: pass 1 is busy, so runOnce becomes
      // false. On pass 2 the transfer is idle and the spool is not flagged, so after the sleep the
      // loop condition is false and the thread ends.
      if (!msgFlag)
      {
        try
        {
          Thread.sleep(2000);
        }
        catch (InterruptedException e)
        {
        }
        continue;
      }
      try
      {
        // This branch handles a busy transfer with no spool flag. It refreshes the spool count and
        // waits 2 s before the next check.
        if (PMConf.dashboardEnabled())
        {
          if (PMDashBoard.getInstance() != null)
          {
            PMDashBoard.getInstance().setSpoolCount();
          }
        }
        else
        {
          showSpoolStatus();
        }
        PMDashBoard.getInstance().setSpoolCount();
        Thread.sleep(2000);
      }
      catch (InterruptedException e)
      {
      }
    }
  }

  /**
   * The dashboard gets the total progress and a stats increment. Otherwise both text status lines
   * are rewritten.
   */
  public void setSmtpTotalProgress(int smtpTotalProgress)
  {
    this.smtpTotalProgress = smtpTotalProgress;
    if (PMConf.dashboardEnabled())
    {
      PMDashBoard.getInstance().setSMTPTotProgress();
      PMDashBoard.getInstance().incrMailCountStats();
      return;
    }
    refreshAllStatus();
  }

  public int getSmtpTotalProgress()
  {
    return this.smtpTotalProgress;
  }

  public void setSmtpMsgProgress(int smtpMsgProgress)
  {
    this.smtpMsgProgress = smtpMsgProgress;
    // Unlike the other setters, this one calls both the dashboard and the text update whatever the
    // mode. A failure is printed, and the new value stays stored.
    try
    {
      PMDashBoard.getInstance().setSMTPMsgProgress();
      updateSmtpMsgStatus();
    }
    catch (Exception e1)
    {
      e1.printStackTrace();
    }
  }

  public int getSmtpMsgProgress()
  {
    return this.smtpMsgProgress;
  }

  public void setPopMsgProgress(int popMsgProgress)
  {
    this.popMsgProgress = popMsgProgress;
    if (PMConf.dashboardEnabled())
    {
      PMDashBoard.getInstance().setPOPMsgProgress();
      return;
    }
    updatePopStatus();
  }

  public int getPopMsgProgress()
  {
    return this.popMsgProgress;
  }

  public void setPopTotalProgress(int popTotalProgress)
  {
    this.popTotalProgress = popTotalProgress;
    // With the dashboard off the value is only stored, and no text line is written.
    if (!PMConf.dashboardEnabled())
    {
      return;
    }
    PMDashBoard.getInstance().setPOPTotProgress(false);
  }

  public int getPopTotalProgress()
  {
    return this.popTotalProgress;
  }

  public int getTransferSize()
  {
    return this.transferSize;
  }

  public void setTransferSize(int transferSize)
  {
    this.transferSize = transferSize;
    if (PMConf.dashboardEnabled())
    {
      PMDashBoard.getInstance().setStatusOn();
      // The status text is the resource string, a space and the transfer size.
      StringValueHolder.getInstance().setValue(getResource(decryptString("")) + " " + getTransferSize());
      return;
    }
    showPending();
    refreshAllStatus();
  }

  /**
   * The spool is loaded fresh on each call and the getSize values of every message are summed. An
   * empty spool gives 0. Example: messages of size 100 and 250 give 350.
   */
  public int countSpoolMails()
  {
    int total = 0;
    MailSpool s = new MailSpool();
    s.loadMessages();
    Iterator iter = s.getMessages().iterator();
    while (iter.hasNext())
    {
      MailMessage msg = (MailMessage) iter.next();
      total += msg.getSize();
    }
    smtpTotalCount = total;
    PMDashBoard.getInstance().setSMTPTOT(total);
    return smtpTotalCount;
  }

  public void updateCountText(int visCount)
  {
    if (PMConf.dashboardEnabled())
    {
      // The figure shown comes from countSpoolMails, which reloads the spool on each call.
      StringValueHolder.getInstance().setValue(getResource(decryptString("")) + " " + countSpoolMails());
      PMDashBoard.getInstance().setStatusOn();
      PMDashBoard.getInstance().incrMailCountStats();
      return;
    }
    showPending();
    refreshAllStatus();
  }

  public void showDebugInfo()
  {
    // Each visibility flag is written as 1 or 0 after its value. The three queue counts follow on
    // a second line.
    SocketStatusWriter.getInstance().show(
        decryptString("") + sendStatusValue + "" + boolToInt(sendStatusVisible)
            + "" + smtpStatusValue + "" + boolToInt(smtpStatusVisible) + ""
            + recvStatusValue + "" + boolToInt(recvStatusVisible) + ""
            + popStatusValue + "" + boolToInt(popStatusVisible));
    MailQueueProcessor msgq = MailQueueProcessor.getInstance();
    SocketStatusWriter.getInstance().show(
        decryptString("") + msgq.getHighCount() + ""
            + msgq.getMedCount() + "" + msgq.getLowCount());
  }

  public void setSendStatus(boolean visible, int value)
  {
    sendStatusVisible = visible;
    sendStatusValue = value;
  }

  public void setRcveStatus(boolean visible, int value)
  {
    recvStatusVisible = visible;
    recvStatusValue = value;
  }

  public void setSmtpStatus(boolean visible, int value)
  {
    smtpStatusVisible = visible;
    smtpStatusValue = value;
  }

  public void setPopStatus(boolean visible, int value)
  {
    popStatusVisible = visible;
    popStatusValue = value;
  }

  private int boolToInt(boolean flag)
  {
    if (flag)
    {
      return 1;
    }
    else
    {
      return 0;
    }
  }

  public void showTransferState()
  {
    // Transfer states 1 to 5 each show a fixed message. Any other state shows nothing.
    switch (mailTransfer.getState())
    {
      case 5:
      {
        SocketStatusWriter.getInstance().show(decryptString(""));
        return;
      }
      
      case 4:
      {
        SocketStatusWriter.getInstance().show(decryptString(""));
        return;
      }
      
      case 3:
      {
        SocketStatusWriter.getInstance().show(decryptString(""));
        return;
      }
      
      case 2:
      {
        SocketStatusWriter.getInstance().show(decryptString(""));
        return;
      }
      
      case 1:
      {
        SocketStatusWriter.getInstance().show(decryptString(""));
        return;
      }

      default:
        return;
    }
  }

  public void showStatus(String text)
  {
    SocketStatusWriter.getInstance().show(decryptString("") + text);
  }

  public void showNextAlarm()
  {
    // A disabled scheduler shows one fixed line. Otherwise the alarm entry is looked up, and
    // nothing is shown when none is found.
    mailQueue = mailTransfer.getScheduler();
    if (!mailQueue.isEnabled())
    {
      SocketStatusWriter.getInstance().show(decryptString(""));
      return;
    }
    alarmManager = (TransferManager)PostMasterBootstrap.getRegistered(decryptString(""));
    KeyedAlarmEntry al = alarmManager.getStore().findEntry(decryptString(""));
    if (al != null)
    {
      // The first 19 characters of Date.toString keep weekday, month, day and time, dropping the
      // zone and year.
      showStatus(new Date(al.alarmTime).toString().substring(0, 19));
    }
  }

  public void showConnectionStatus()
  {
    // While a transfer is busy nothing is written. Otherwise the detail flag picks one of two line
    // pairs, and the spool status follows.
    if (mailTransfer.isBusy())
    {
      return;
    }
    if (recvDetailEnabled)
    {
      SocketStatusWriter.getInstance().show(decryptString(""));
      SocketStatusWriter.getInstance().show(decryptString(""));
    }
    else
    {
      SocketStatusWriter.getInstance().show(decryptString(""));
      SocketStatusWriter.getInstance().show(decryptString(""));
    }
    showSpoolStatus();
  }

  public void showPending()
  {
    // Lines are written only when the transfer is busy and receive detail is on.
    if (mailTransfer.isBusy() && recvDetailEnabled)
    {
      SocketStatusWriter.getInstance().show(decryptString(""));
      SocketStatusWriter.getInstance().show(decryptString(""));
    }
  }

  public void updateSmtpMsgStatus()
  {
    int spoolTotal = getSpoolTotal();
    int activeSend = getActiveSendCount();
    // Progress is read through the static instance, which is this object once getInstance has run.
    // Example: message progress 30 of total 120 gives 30 / 120 * 100 = 25. When both are 0 the
    // percent is set to 0.
    int smtpMsg = instance.getSmtpMsgProgress();
    int smtpTot = instance.getSmtpTotalProgress();
    if ((smtpMsg != 0) && (smtpTot != 0))
    {
      smtpMsgPercent = (new Double((double) smtpMsg / smtpTot * 100)).intValue();
    }
    else if (smtpMsg == smtpTot)
    {
      smtpMsgPercent = 0;
    }
    // With no spooled mail one fixed line is shown. Otherwise the line carries the percent, the
    // active sends and the spool total.
    if (spoolTotal == 0)
    {
      SocketStatusWriter.getInstance().show(decryptString(""));
      return;
    }
    SocketStatusWriter.getInstance().show(
        decryptString("") + smtpMsgPercent + ""
            + activeSend + "" + spoolTotal + decryptString(""));
  }

  public void showSendError()
  {
    SocketStatusWriter.getInstance().show(decryptString(""));
  }

  public void showRcveError()
  {
    SocketStatusWriter.getInstance().show(decryptString(""));
  }

  public void updatePopStatus()
  {
    int rcveTotal = getRcveTotal();
    int rcveCount = getRcveCount();
    showPending();
    int popMsg = getPopMsgProgress();
    int popTot = getPopTotalProgress();
    // This uses the same percent rule as the SMTP side. Example: 50 of 200 gives 25.
    if ((popMsg != 0) && (popTot != 0))
    {
      popMsgPercent = (new Double((double) popMsg / popTot * 100)).intValue();
    }
    else if (popMsg == popTot)
    {
      popMsgPercent = 0;
    }
    if (rcveTotal == 0)
    {
      SocketStatusWriter.getInstance().show(decryptString(""));

    }
    SocketStatusWriter.getInstance().show(
        decryptString("") + popMsgPercent + ""
            + rcveCount + "" + rcveTotal + decryptString(""));
  }

  public void showSpoolStatus()
  {
    // Each side gets its idle line only when both of its counters are zero. The queue counts are
    // shown every time, and the dashboard spool count is refreshed when a dashboard instance
    // exists.
    if ((getActiveSendCount() == 0) && (getSpoolTotal() == 0))
      SocketStatusWriter.getInstance().show(decryptString(""));
    if ((getRcveCount() == 0) && (getRcveTotal() == 0))
      SocketStatusWriter.getInstance().show(decryptString(""));
    MailQueueProcessor mque = MailQueueProcessor.getInstance();
    SocketStatusWriter.getInstance().show(
        decryptString("") + mque.getHighCount() + ""
            + mque.getMedCount() + "" + mque.getLowCount());
    if (PMDashBoard.getInstance() != null)
    {
      PMDashBoard.getInstance().setSpoolCount();
    }
  }

  public void showSendIdle()
  {
    SocketStatusWriter.getInstance().show(decryptString(""));
  }

  public void showRcveIdle()
  {
    SocketStatusWriter.getInstance().show(decryptString(""));
  }

  /*
   * Shows the receive and the send status lines from the current counters,
   * or the idle line where both counters of a side are zero.
   */
  public void refreshAllStatus()
  {
    // The stored percents are reused as they are and are not recomputed here.
    int rcveTotal = getRcveTotal();
    int rcveCount = getRcveCount();
    int spoolTotal = getSpoolTotal();
    int activeSend = getActiveSendCount();
    if ((rcveTotal == 0) && (rcveCount == 0))
    {
      SocketStatusWriter.getInstance().show(decryptString(""));
    }
    else
    {
      SocketStatusWriter.getInstance().show(
          decryptString("") + popMsgPercent + ""
              + rcveCount + "" + rcveTotal + decryptString(""));
    }
    if ((spoolTotal == 0) && (activeSend == 0))
    {
      SocketStatusWriter.getInstance().show(decryptString(""));
      return;
    }
    SocketStatusWriter.getInstance().show(
        decryptString("") + smtpMsgPercent + ""
            + activeSend + "" + spoolTotal + decryptString(""));
  }

  @SuppressWarnings("unchecked")
  public String getResource(String key)
  {
    // The key is looked up in the resource table. When the lookup throws, diagnostics are printed
    // only in debug mode, and the value is trimmed before it is returned.
    String value = "";
    try
    {
      value = (String) resources.get(key);
    }
    catch (Exception e)
    {
      //error level, send to stdout if qualified
      if (PMConf.debugEnabled)
      {
        System.out.println(decryptString(""));
        System.out.println(decryptString("") + key);
        System.out.println(decryptString(""));
      }
    }
    if (PMConf.debugEnabled)
    {
      System.out.println(decryptString("") + key
          + decryptString("")
          + value.trim());
    }
    return value.trim();
  }

  private static void setStatusText(String text)
  {
    StringValueHolder.getInstance().setValue(text);
  }

  /**
   * Observer notifications are accepted and ignored.
   */
  public void update(Observable observable, Object arg)
  {
  }
  
  // XOR-decodes an obfuscated string literal; an empty one is returned as it is, one of a single character is decoded at index 0 before any bounds check
  private static String decryptString(String encoded)
  {
    if (encoded.length() == 0) return encoded;
    char[] chars = encoded.toCharArray();
    int length = chars.length;
    int index = 0;
    boolean skipCheck = length <= 1;
    while (skipCheck || index < length)
    {
      skipCheck = false;
      int key;
      // The key repeats every five characters, so positions 0 and 5 share a key. XOR with the same
      // key undoes itself, so applying this twice restores the input.
      switch (index % 5)
      {
      case 0:
        key = 99;
        break;
      case 1:
        key = 61;
        break;
      case 2:
        key = 104;
        break;
      case 3:
        key = 74;
        break;
      default:
        key = 16;
      }
      chars[index] = (char)(chars[index] ^ key);
      index++;
    }
    return new String(chars);
  }
  public static int stepCounter;
}
