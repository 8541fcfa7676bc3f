// Stand-in for the QSM host's qlc.qsm.log.LogManager (no registry serves the host
// program). Written from the callers: opens the named logs that its LogConf defines (plus targets added at run
// time), and keeps which logs are allowed/enabled and the log level in the LogConf's settings file (JDK XML
// properties).
package qlc.qsm.log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import qlc.qsm.config.ConfigurationException;

public class LogManager
{
  private static final String KEY_ENABLED = "enabled";
  private static final String KEY_LEVEL = "level";
  private static final String KEY_COUNT = "allowed.count";
  private static final String KEY_ALLOWED = "allowed.";
  private static final String KEY_LOG_ENABLED = "log.enabled.";

  private final LogConf conf;
  private final Map<String, String> targets = new LinkedHashMap<String, String> ();
  private final Hashtable<String, Logger> open = new Hashtable<String, Logger> ();
  private final Hashtable<String, Integer> openCount = new Hashtable<String, Integer> ();
  private final Vector<String> allowed = new Vector<String> ();
  private final Hashtable<String, Boolean> logEnabled = new Hashtable<String, Boolean> ();
  private boolean enabled = true;
  private int logLevel = 2;

  public LogManager (LogConf conf)
  {
    this.conf = conf;
    String[] names = conf.getDefinedLogs ();
    String[] paths = conf.getDefinedLogsPath ();
    for (int i = 0; i < names.length && i < paths.length; i++)
    {
      if (!targets.containsKey (names[i]))
        targets.put (names[i], paths[i]);
      if (!allowed.contains (names[i]))
        allowed.addElement (names[i]);
    }
  }

  /**
   * Reads the settings file of the LogConf; without one the defaults stay (every defined log allowed and
   * enabled, level 2) and are written out.
   * @throws ConfigurationException when the file cannot be read or its settings are not valid
   */
  public synchronized boolean load ()
  {
    File f = new File (conf.getXmlLogFilePath ());
    if (!f.isFile ())
    {
      if (!save ())
        System.err.println ("LogManager: cannot write " + f.getPath ());
      return true;
    }
    Properties p = new Properties ();
    try (InputStream in = new FileInputStream (f))
    {
      p.loadFromXML (in);
    }
    catch (IOException e)
    {
      throw new ConfigurationException (f.getPath () + ": " + e.getMessage ());
    }
    try
    {
      enabled = Boolean.valueOf (p.getProperty (KEY_ENABLED, "true")).booleanValue ();
      logLevel = Integer.parseInt (p.getProperty (KEY_LEVEL, "2"));
      allowed.removeAllElements ();
      int n = Integer.parseInt (p.getProperty (KEY_COUNT, "0"));
      for (int i = 0; i < n; i++)
      {
        String name = p.getProperty (KEY_ALLOWED + i);
        if (name != null && !allowed.contains (name))
          allowed.addElement (name);
      }
      logEnabled.clear ();
      for (String key : p.stringPropertyNames ())
      {
        if (key.startsWith (KEY_LOG_ENABLED))
          logEnabled.put (key.substring (KEY_LOG_ENABLED.length ()),
              Boolean.valueOf (p.getProperty (key)));
      }
    }
    catch (NumberFormatException e)
    {
      throw new ConfigurationException (f.getPath () + ": " + e.getMessage ());
    }
    return true;
  }

  /** makes sure every log file can be written; false when one cannot */
  public synchronized boolean init ()
  {
    boolean ok = true;
    for (String path : targets.values ())
    {
      File f = new File (path).getAbsoluteFile ();
      File dir = f.getParentFile ();
      if (dir != null && !dir.isDirectory () && !dir.mkdirs ())
      {
        ok = false;
        continue;
      }
      try
      {
        if (!f.exists ())
          f.createNewFile ();
      }
      catch (IOException e)
      {
        ok = false;
      }
      if (!f.canWrite ())
        ok = false;
    }
    return ok;
  }

  /** writes the settings to the LogConf's settings file */
  public synchronized boolean save ()
  {
    Properties p = new Properties ();
    p.setProperty (KEY_ENABLED, String.valueOf (enabled));
    p.setProperty (KEY_LEVEL, String.valueOf (logLevel));
    p.setProperty (KEY_COUNT, String.valueOf (allowed.size ()));
    for (int i = 0; i < allowed.size (); i++)
      p.setProperty (KEY_ALLOWED + i, allowed.elementAt (i));
    for (Map.Entry<String, Boolean> e : logEnabled.entrySet ())
      p.setProperty (KEY_LOG_ENABLED + e.getKey (), e.getValue ().toString ());
    File f = new File (conf.getXmlLogFilePath ()).getAbsoluteFile ();
    if (f.getParentFile () != null)
      f.getParentFile ().mkdirs ();
    try (OutputStream out = new FileOutputStream (f))
    {
      p.storeToXML (out, null);
      return true;
    }
    catch (IOException e)
    {
      if (Logger.debugOut)
        e.printStackTrace ();
      return false;
    }
  }

  /** the log of that name (the same object while it is open); unknown names write to the system log's file */
  public synchronized Logger openLog (String name)
  {
    Logger log = open.get (name);
    if (log == null)
    {
      log = new Logger (name, getLogPath (name), this);
      open.put (name, log);
      openCount.put (name, Integer.valueOf (0));
    }
    openCount.put (name, Integer.valueOf (openCount.get (name).intValue () + 1));
    return log;
  }

  /** one close for each open; the log is let go at the last */
  public synchronized void closeLog (String name)
  {
    Integer n = openCount.get (name);
    if (n == null)
      return;
    if (n.intValue () <= 1)
    {
      open.remove (name);
      openCount.remove (name);
    }
    else
      openCount.put (name, Integer.valueOf (n.intValue () - 1));
  }

  /** file of the named log */
  public synchronized String getLogPath (String name)
  {
    String path = targets.get (name);
    if (path == null)
      path = targets.get (conf.getDefinedSystemLog ());
    if (path == null)
      path = new File (new File (conf.getXmlLogFilePath ()).getAbsoluteFile ().getParentFile (), name + ".log")
          .getPath ();
    return path;
  }

  /** @return false when the name was already a target of another file */
  public synchronized boolean addLogTarget (String name, String path)
  {
    String old = targets.put (name, path);
    return old == null || old.equals (path);
  }

  /** @return false when the log was allowed already */
  public synchronized boolean addAllowedLog (String name)
  {
    if (allowed.contains (name))
      return false;
    allowed.addElement (name);
    return true;
  }

  /** @return false when the log was not allowed */
  public synchronized boolean removeAllowedLog (String name)
  {
    return allowed.removeElement (name);
  }

  public synchronized Enumeration getAllowedLogs ()
  {
    return ((Vector) allowed.clone ()).elements ();
  }

  public synchronized void setLogEnabled (boolean enabled)
  {
    this.enabled = enabled;
  }

  public synchronized boolean isLogEnabled ()
  {
    return enabled;
  }

  public synchronized void setLogEnabled (String name, boolean enabled)
  {
    logEnabled.put (name, Boolean.valueOf (enabled));
  }

  public synchronized boolean isLogEnabled (String name)
  {
    Boolean b = logEnabled.get (name);
    return b == null || b.booleanValue ();
  }

  /** 1 = verbose (debug lines written), 2 = normal */
  public synchronized int getLogLevel ()
  {
    return logLevel;
  }

  public synchronized void setLogLevel (int level)
  {
    logLevel = level;
  }

  /** a line goes to the file when logging is on and the log is allowed and enabled */
  synchronized boolean isLogWritable (String name)
  {
    return enabled && allowed.contains (name) && isLogEnabled (name);
  }
}
