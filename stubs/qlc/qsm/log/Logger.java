// Stand-in for the QSM host's qlc.qsm.log.Logger (no registry serves the host program).
// Written from the callers: a named log that appends time-stamped lines to its file.
package qlc.qsm.log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger
{
  /** host-wide switch for debug output to the console */
  public static boolean debugOut = false;

  /** type of the lines written by log(String) and info(String) */
  public static final int INFO = 2;

  private final String name;
  private final File file;
  private final LogManager manager;
  private boolean enabled = true;

  public Logger (String name, String path, LogManager manager)
  {
    this.name = name;
    this.file = new File (path);
    this.manager = manager;
  }

  public void setEnabled (boolean enabled)
  {
    this.enabled = enabled;
  }

  /** writes a line of the given type (the callers' numbers) */
  public void log (int level, String message)
  {
    write (level + " " + message);
  }

  public void log (String message)
  {
    log (INFO, message);
  }

  public void info (String message)
  {
    log (INFO, message);
  }

  /** written only when the manager is at the verbose log level (1) */
  public void debug (String message)
  {
    if (debugOut)
      System.out.println (message);
    if (manager == null || manager.getLogLevel () == 1)
      write ("debug " + message);
  }

  public void debug (String message, Throwable t)
  {
    debug (message + " " + t);
    if (debugOut)
      t.printStackTrace ();
  }

  /** empties the log file */
  public synchronized void purge ()
  {
    try
    {
      new FileWriter (file, false).close ();
    }
    catch (IOException e)
    {
      if (debugOut)
        e.printStackTrace ();
    }
  }

  /** current size of the log file in bytes */
  public long size ()
  {
    return file.length ();
  }

  private synchronized void write (String message)
  {
    if (!enabled || (manager != null && !manager.isLogWritable (name)))
      return;
    File dir = file.getAbsoluteFile ().getParentFile ();
    if (dir != null && !dir.isDirectory ())
      dir.mkdirs ();
    try (PrintWriter out = new PrintWriter (new FileWriter (file, true)))
    {
      out.println (new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss").format (new Date ()) + " " + message);
    }
    catch (IOException e)
    {
      if (debugOut)
        e.printStackTrace ();
    }
  }
}
