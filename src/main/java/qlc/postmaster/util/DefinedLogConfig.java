/*
 * Supplies the fixed log configuration behind the LogConf interface: fourteen log names, a
 * matching spool-directory path for each, an XML log file under the log directory, and the system
 * log name. Every name and path is built once, at class initialization, by passing encoded
 * literals through decodeString. The class also holds the static debugMode switch that
 * AddressParser2 reads on each call.
 */
package qlc.postmaster.util;

import postmaster.client.PMConf;
import qlc.qsm.log.LogConf;

public class DefinedLogConfig implements LogConf
{
  public DefinedLogConfig ()
  {
    super ();
  }
  
  /**
   * The path is rebuilt on each call, so it follows whatever PMConf.getLogDir returns at that
   * time.
   */
  public String getXmlLogFilePath ()
  {
    return PMConf.getLogDir () + decodeString ("");
  }

  /**
   * Callers get the shared static array itself, so a write to it is seen by every caller; the slot
   * constants below keep the values they read at initialization.
   */
  public String[] getDefinedLogs ()
  {
    return definedLogs;
  }

  public String[] getDefinedLogsPath ()
  {
    return definedLogsPaths;
  }

  public String getDefinedSystemLog ()
  {
    return systemLogName;
  }

  /**
   * Static fields initialize in textual order, so this array must stay above the slot constants
   * that index into it.
   */
  public static final String[] definedLogs =
  { decodeString (""),
      decodeString (""),
      decodeString (""),
      decodeString (""),
      decodeString (""),
      decodeString (""),
      decodeString (""),
      decodeString (""),
      decodeString (""),
      decodeString (""),
      decodeString (""),
      decodeString (""),
      decodeString (""),
      decodeString ("")
  };

  /**
   * PMConf.getSpoolDir is read only once, when the class loads; a later change to the spool
   * directory does not reach these paths.
   */
  public static final String[] definedLogsPaths =
  { PMConf.getSpoolDir () + decodeString (""),
      PMConf.getSpoolDir () + decodeString (""),
      PMConf.getSpoolDir () + decodeString (""),
      PMConf.getSpoolDir () + decodeString (""),
      PMConf.getSpoolDir () + decodeString (""),
      PMConf.getSpoolDir () + decodeString (""),
      PMConf.getSpoolDir () + decodeString (""),
      PMConf.getSpoolDir () + decodeString (""),
      PMConf.getSpoolDir () + decodeString (""),
      PMConf.getSpoolDir () + decodeString (""),
      PMConf.getSpoolDir () + decodeString (""),
      PMConf.getSpoolDir () + decodeString (""),
      PMConf.getSpoolDir () + decodeString (""),
      PMConf.getSpoolDir () + decodeString ("") };

  // array positions within "definedLogs"
  public static final String logSlot0 = definedLogs[0];
  public static final String logSlot1 = definedLogs[1];
  public static final String logSlot2 = definedLogs[2];
  public static final String logSlot3 = definedLogs[3];
  public static final String logSlot4 = definedLogs[4];

  /**
   * Slot 5 is what getDefinedSystemLog returns.
   */
  public static final String systemLogName = definedLogs[5];

  public static final String logSlot6 = definedLogs[6];
  public static final String logSlot7 = definedLogs[7];
  public static final String logSlot8 = definedLogs[8];
  public static final String logSlot9 = definedLogs[9];
  public static final String logSlot10 = definedLogs[10];
  public static final String logSlot11 = definedLogs[11];
  public static final String listenerLog = definedLogs[12];
  public static final String logSlot13 = definedLogs[13];
  
  public static final String emptyPrefix = ""; // EMPTY!
  public static final String emptySuffix = ""; // EMPTY!

  // any value other than 0 switches the parsers to their alternative code paths
  public static int debugMode = 0;

  /**
   * Decodes a string that was XOR-ed with a repeating five-value key.
   * 
   * @param sensitiveData encoded string
   * @return decoded string
   */
  private static String decodeString (String sensitiveData)
  {
    // An empty input is returned unchanged without entering the loop.
    if (sensitiveData.length () == 0) return sensitiveData;
    char[] mystr = sensitiveData.toCharArray ();
    int len = mystr.length;
    boolean keepRunning = ((len <= 1) ? false : true);
    // The two toggles of keepRunning cancel out on each pass, so every character is visited once;
    // with a length of 1, the i == 0 test lets the single character through, and then i becomes 1
    // and ends the loop.
    for (int i = 0; keepRunning ? (i < len) : (i == 0); keepRunning = !keepRunning)
    {
      {
        // This default applies only at the fifth key position, where idx is 4.
        int integ = 0x31;
        int idx = i % 5;

        if (idx == 0)
        {
          integ = 0x10;
        }
        else
        if (idx == 1)
        {
          integ = 0x65;
        }
        else
        if (idx == 2)
        {
          integ = 0x28;
        }
        else
          if (idx == 3) { integ = 0x02; }

        mystr[i] ^= (char) integ;
      }
      i++;
      keepRunning = !keepRunning;
    }

    return new String (mystr);
  }

}
