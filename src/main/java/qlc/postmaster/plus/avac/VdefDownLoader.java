package qlc.postmaster.plus.avac;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.SwingUtilities;

import postmaster.client.PMConf;
import qlc.postmaster.license.License;
import qlc.postmaster.ui.avac.VDefDownloadDlg;
import qlc.postmaster.util.Base64Codec;
import qlc.qsm.util.Utils;

/**
 * Downloads the virus definition list from the configured URLs (the primary
 * one first, then the alternate one), by hand or every day at the configured
 * time. Nothing is downloaded without a licence of the add-on.
 */
public class VdefDownLoader
{
  /** the time of the next automatic download, as shown; "" when there is none */
  public static String nextSchedule = "";
  /** set by the dialog that starts a download by hand */
  public static String calledFrom = null;
  /** the dialog that shows the progress of a download started by hand */
  public static VDefDownloadDlg dWriter = null;

  // fields of a progress message: bar shown (1/0), bar maximum, bar value, text line
  private static final String SEPARATOR = "|";
  private static final int TIMEOUT = 30000;

  private static VdefDownLoader instance;

  private Thread worker;
  private volatile boolean active = false;
  private volatile boolean stopRequested = false;
  private Timer timer;

  private VdefDownLoader()
  {
  }

  public static synchronized VdefDownLoader getInstance()
  {
    if (instance == null)
      instance = new VdefDownLoader();
    return instance;
  }

  public boolean isDownloadActive()
  {
    return this.active;
  }

  /**
   * The add-on's licence: a licence must be loaded and its anti-virus period
   * must hold
   */
  public boolean checkLicense()
  {
    if (!License.isConfigured())
      return false;
    return License.checkAvacPeriod();
  }

  /**
   * Stops the daily download
   */
  public synchronized void endAutomode()
  {
    if (this.timer != null)
      this.timer.cancel();
    this.timer = null;
    nextSchedule = "";
  }

  /**
   * Schedules the download every day at the configured hour and minute
   */
  public synchronized void doAutoDownload()
  {
    endAutomode();
    if (!checkLicense())
      return;
    this.timer = new Timer(true);
    schedule(nextRun(AvAcConf.def_update_hr, AvAcConf.def_update_min));
  }

  /**
   * Starts a download now; its progress goes to the dialog set in dWriter
   */
  public synchronized void doManualDownload()
  {
    if (this.active)
      return;
    if (dWriter != null)
      dWriter.clearMsgBuffer();
    if (!checkLicense())
      return;

    this.active = true;
    this.stopRequested = false;
    this.worker = new Thread(new Runnable()
    {
      public void run()
      {
        try
        {
          download(true);
        }
        finally
        {
          active = false;
        }
      }
    });
    this.worker.setDaemon(true);
    this.worker.start();
  }

  /**
   * Stops a running download
   */
  public synchronized void stopDownload()
  {
    this.stopRequested = true;
    if (this.worker != null)
      this.worker.interrupt();
  }

  private synchronized void schedule(Date when)
  {
    if (this.timer == null)
      return;
    nextSchedule = display(when);
    this.timer.schedule(new TimerTask()
    {
      public void run()
      {
        runScheduled();
      }
    }, when);
  }

  private void runScheduled()
  {
    if (!checkLicense())
    {
      endAutomode();
      return;
    }

    boolean done = false;
    if (claim())
    {
      try
      {
        done = download(false);
      }
      finally
      {
        this.active = false;
      }
    }

    if (!done && AvAcConf.def_update_rtry > 0)
    {
      Calendar retry = Calendar.getInstance();
      retry.add(Calendar.MINUTE, AvAcConf.def_update_rtry);
      schedule(retry.getTime());
    }
    else
      schedule(nextRun(AvAcConf.def_update_hr, AvAcConf.def_update_min));
  }

  // marks a download as running unless one already is
  private synchronized boolean claim()
  {
    if (this.active)
      return false;
    this.active = true;
    this.stopRequested = false;
    return true;
  }

  /**
   * Fetches the definition list from the primary URL, else from the
   * alternate one, and records the outcome in the settings
   *
   * @return true when the list was stored
   */
  private boolean download(boolean manual)
  {
    AvAcConf.vir_update_last_atmpt = AvacUtils.getCurrDate();
    String status = "";
    boolean done = false;
    String[] bases = { AvAcConf.primaryURL, AvAcConf.alternateURL };

    for (int i = 0; i < bases.length && !done && !this.stopRequested; i++)
    {
      if (bases[i] == null || bases[i].trim().length() == 0)
        continue;
      String address = listAddress(bases[i].trim());
      report(manual, 0, 0, 0, address);
      try
      {
        File stored = fetch(address, manual);
        report(manual, 0, 0, 0, stored.getPath());
        status = "OK";
        done = true;
      }
      catch (IOException e)
      {
        status = "FAILED: " + e.getMessage();
        report(manual, 0, 0, 0, status);
      }
    }

    if (this.stopRequested && !done)
      status = "STOPPED";
    if (done)
      AvAcConf.vir_update_last_scs = AvAcConf.vir_update_last_atmpt;
    AvAcConf.vir_update_last_atmpt_stat = status;
    AntiVirusAttachmentControl.getInstance().save();
    return done;
  }

  // the list file under the base URL; the base URL itself when no list file is set
  private static String listAddress(String base)
  {
    String list = (AvAcConf.lst_file == null) ? "" : AvAcConf.lst_file.trim();
    if (list.length() == 0)
      return base;
    if (base.endsWith("/") || list.startsWith("/"))
      return base + list;
    return base + "/" + list;
  }

  private File fetch(String address, boolean manual) throws IOException
  {
    URLConnection connection = new URL(address).openConnection();
    connection.setConnectTimeout(TIMEOUT);
    connection.setReadTimeout(TIMEOUT);
    if (AvAcConf.def_username != null && AvAcConf.def_username.length() > 0)
    {
      String account = AvAcConf.def_username + ":" + AvAcConf.def_password;
      connection.setRequestProperty("Authorization",
          "Basic " + new String(Base64Codec.encode(account.getBytes(StandardCharsets.UTF_8))));
    }

    String path = new URL(address).getPath();
    String name = path.substring(path.lastIndexOf('/') + 1);
    if (name.length() == 0)
      throw new IOException(address);
    File target = new File(PMConf.getDataDir() + name);
    File part = new File(target.getPath() + ".part");
    if (part.getParentFile() != null)
      part.getParentFile().mkdirs();

    int length = connection.getContentLength();
    InputStream in = connection.getInputStream();
    OutputStream out;
    try
    {
      out = new FileOutputStream(part);
    }
    catch (IOException e)
    {
      in.close();
      throw e;
    }
    try
    {
      byte[] buffer = new byte[8192];
      int total = 0;
      int n;
      while ((n = in.read(buffer)) != -1)
      {
        if (this.stopRequested)
          throw new InterruptedIOException(address);
        out.write(buffer, 0, n);
        total += n;
        if (length > 0)
          report(manual, 1, length, total, "");
      }
    }
    finally
    {
      out.close();
      in.close();
    }

    if (this.stopRequested)
    {
      part.delete();
      throw new InterruptedIOException(address);
    }
    target.delete();
    if (!part.renameTo(target))
      throw new IOException(target.getPath());
    return target;
  }

  // progress goes to the dialog of a download started by hand
  private static void report(boolean manual, int barShown, int barMax, int barValue, String line)
  {
    final VDefDownloadDlg writer = dWriter;
    if (!manual || writer == null || calledFrom == null)
      return;
    final String message = barShown + SEPARATOR + barMax + SEPARATOR + barValue + SEPARATOR + line + SEPARATOR;
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        writer.show(message);
      }
    });
  }

  private static Date nextRun(int hour, int minute)
  {
    Calendar now = Calendar.getInstance();
    Calendar next = (Calendar) now.clone();
    next.set(Calendar.HOUR_OF_DAY, hour);
    next.set(Calendar.MINUTE, minute);
    next.set(Calendar.SECOND, 0);
    next.set(Calendar.MILLISECOND, 0);
    if (!next.after(now))
      next.add(Calendar.DAY_OF_MONTH, 1);
    return next.getTime();
  }

  private static String display(Date date)
  {
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    return Utils.getDisplayDateString(date) + " " + cal.get(Calendar.YEAR);
  }
}
