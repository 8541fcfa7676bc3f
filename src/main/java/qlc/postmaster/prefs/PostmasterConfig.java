/*
 * Holds the program's settings in static string fields, reads them from and writes them to an
 * INI-style file at configPath, and builds an Element tree for them. load reads the file through
 * setters that mostly turn null into an empty string, then clears configReady. save writes the
 * fields back only while that flag is set, and buildDefaultTree sets it again. loadTree parses the
 * same path with a SAX parser and falls back to buildDefaultTree when the file is absent. The
 * boolean getters, computeMode and computeCode read the flag strings, and literal names pass
 * through xorText.
 */
package qlc.postmaster.prefs;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.PrintWriter;

import org.xml.sax.InputSource;
import org.xml.sax.Parser;

import postmaster.client.PMConf;
import qlc.postmaster.util.report.SysInfoReport;
import qlc.postmaster.util.session.ConversionSession;
import qlc.qsm.config.Configuration;
import qlc.qsm.config.Element;
import qlc.qsm.config.Populate;
import qlc.qsm.config.WriteConfiguration;
import qlc.qsm.util.IniFile;
import qlc.qsm.util.Utils;

public class PostmasterConfig
{
   private static Element configTree=null;
   private static Configuration configuration=null;
   private static String parserClassName=xorText("");
   /**
    * Built once at class load from PMConf's log directory plus a suffix passed through xorText;
    * load, loadTree and save all use this same path.
    */
   private static String configPath=PMConf.getLogDir()+xorText("");
   /**
    * Starts true so the first load reads the file; load clears it after a read, buildDefaultTree
    * sets it again, and save writes only while it is true.
    */
   private static boolean configReady=true;
   private static String sourceName="";
   private static String targetName="";
   private static String headerText="";
   private static String enabledFlag="";
   private static String verboseFlag="";
   private static String retryFlag="";
   private static String secureFlag="";
   private static String footerText="";
   private static String noteText="";
   private static String labelText="";
   private static String titleText="";
   private static String subtitleText="";
   private static String extraText="";
   private static String otherText="";
   /**
    * Handed to the file by save on every call, before the configReady check.
    */
   private static String fallbackText=xorText("");

   /**
    * While true, load skips reading the file; computeMode flips it and computeCode reads it, so
    * those two methods affect each other through this field and PMConf.checked.
    */
   public static boolean debugMode=false;

  public static boolean load() throws Exception
  {
      boolean retVal=false;

      try
      {
        // A new IniFile is created and loaded on each call; any exception from here on lands in
        // the catch, which empties every field.
        IniFile configFile=new IniFile(configPath);
        configFile.loadFile();
        // flag holds the current ready state and is written back at the end, so when reading is
        // skipped the state stays as it was.
        boolean flag=isConfigReady();

        if ((!debugMode) && (flag))
        {
          // Each value goes through its setter; most setters replace null with an empty string,
          // but setHeaderText and setRetryText store null as given.
          setSourceName(configFile.getValue(xorText(""),xorText("")));
          setTargetName(configFile.getValue(xorText(""),xorText("")));
          setHeaderText(configFile.getValue(xorText(""),xorText("")));
          setEnabledText(configFile.getValue(xorText(""),xorText("")));
          setVerboseText(configFile.getValue(xorText(""),xorText("")));
          setRetryText(configFile.getValue(xorText(""),xorText("")));
          setSecureText(configFile.getValue(xorText(""),xorText("")));
          setFooterText(configFile.getValue(xorText(""),xorText("")));
          setSubtitleText(configFile.getValue(xorText(""),xorText("")));
          setTitleText(configFile.getValue(xorText(""),xorText("")));
          setNoteText(configFile.getValue(xorText(""),xorText("")));
          setLabelText(configFile.getValue(xorText(""),xorText("")));
          setOtherText(configFile.getValue(xorText(""),xorText("")));
          setExtraText(configFile.getValue(xorText(""),xorText("")));
          // Clearing the flag after a read means another load call reads nothing until
          // setConfigReady(true) or buildDefaultTree sets it again; it also stops save from
          // writing.
          flag=false;
          retVal=true;
        }

        setConfigReady(flag);
      }
      catch (Exception e)
      {
        // On failure the fields are emptied, configReady keeps its old value and the method
        // returns false.
        setSourceName("");
        setTargetName("");
        setHeaderText("");
        setEnabledText("");
        setVerboseText("");
        setRetryText("");
        setSecureText("");
        setFooterText("");
        setSubtitleText("");
        setTitleText("");
        setNoteText("");
        setLabelText("");
        setOtherText("");
        setExtraText("");

          if (PMConf.debugEnabled)
          {
              e.printStackTrace();
          }
      }

    return retVal;
  }

  public static boolean writeReport(PrintWriter writer)
  {
      // Builds a SysInfoReport and prints it to the given writer; the result is true whatever the
      // report prints.
      SysInfoReport report=new SysInfoReport();
      report.printReport(writer);
      return true;
  }

  public static Element loadTree() throws Exception
  {
    Element tree=null;
    Populate populater=null;
    Parser parser=null;

    populater=new Populate();
    // the SAX parser class is instantiated by name
    parser=(Parser)Class.forName(parserClassName).newInstance();
    // Builds a ConversionSession from the encrypted WriteConfiguration key; the object is not kept
    // here, so any effect comes from its constructor.
    String path=Utils.encrypt(new String(WriteConfiguration.key));
    new ConversionSession(path);

    try
      {
        // Only FileNotFoundException is caught below; a parse error or other I/O failure
        // propagates to the caller.
        tree=populater.load(new InputSource(new FileInputStream(configPath)),parser);
	populater.reset();
      }
    catch (FileNotFoundException fnfe)
    {
      // When the file is absent the tree comes from buildDefaultTree, which also resets the fields
      // and sets configReady.
      tree=buildDefaultTree();
    }

    return tree;
  }

  public static void setSourceName(String name)
  {
    if (name==null)
    {
        name="";
    }

    sourceName=name;
  }

  /**
   * Replaces a null field on read, so this getter never returns null.
   */
  public static String getSourceName()
  {
    if (sourceName==null)
    {
        sourceName="";
    }

    return sourceName;
  }

  public static void setTargetName(String name)
  {
    if (name==null)
    {
        name="";
    }

    targetName=name;
  }

  public static String getTargetName()
  {
    if (targetName==null)
    {
        targetName="";
    }

    return targetName;
  }

  /**
   * Maps the enabled and verbose flags to a mode: enabled only gives 0, verbose only 1, both 2,
   * and neither keeps the starting 0. For example enabledFlag "true" with verboseFlag "false"
   * yields 0. It also flips debugMode whenever PMConf.checked is set, so repeated calls alternate
   * debugMode.
   */
  public static int computeMode()
  {
    int retVal=0;

    boolean enabledFlag=isEnabled();
    boolean verboseFlag=isVerbose();

    boolean toggle=(enabledFlag)&(!verboseFlag);
    if (toggle)  { retVal=0; }

    toggle=(!enabledFlag)&(verboseFlag);
    if (toggle) { retVal=1; }

    toggle=(enabledFlag)&(verboseFlag);
    if (toggle) { retVal=2; }

    if (PMConf.checked)
    {
      debugMode=!debugMode;
    }

    return retVal;
  }

  public static boolean isEnabled()
  {
    // new Boolean(String) is true only for "true" in any letter case; "yes", "1" or null all give
    // false.
    boolean retFlag=(new Boolean(enabledFlag)).booleanValue();
    return retFlag;
  }

  public static String getEnabledText()
  {
    return enabledFlag;
  }

  public static boolean isVerbose()
  {
    boolean retFlag=(new Boolean(verboseFlag)).booleanValue();
    return retFlag;
  }

  public static String getVerboseText()
  {
    return verboseFlag;
  }

  public static void setEnabledText(String value)
  {
    if (value==null) { value=""; }
    enabledFlag=value;
  }

  public static void setVerboseText(String value)
  {
    if (value==null) { value=""; }
    verboseFlag=value;
  }

  /**
   * Maps the secure and retry flags to a code: secure only gives 10, retry only 12, both 11,
   * neither 15, so the starting 11 is always replaced or set again. For example secureFlag "TRUE"
   * with retryFlag "no" yields 10. When debugMode is set it flips PMConf.checked, which decides
   * whether the next computeMode call flips debugMode.
   */
  public static int computeCode()
  {
    int retVal=11;

    boolean secureText=isSecure();
    boolean retryText=isRetry();

    boolean notSecure=!secureText;
    boolean notRetry=!retryText;

    boolean toggle=(secureText)&(!retryText);

    if (toggle)
    {
      retVal=10;
    }

    toggle=(!secureText)&(retryText);

    if (toggle)
    {
      retVal=12;
    }

    toggle=(secureText)&(retryText);

    if (toggle)
    {
      retVal=11;
    }

    toggle=(notSecure)&(notRetry);

    if (toggle)
    {
      retVal=15;
    }

     if (debugMode)
     {
       PMConf.checked=!PMConf.checked;
     }

    return retVal;
  }

  public static boolean isRetry()
  {
    boolean retFlag=(new Boolean(retryFlag)).booleanValue();
    return retFlag;
  }

  public static String getRetryText()
  {
    return retryFlag;
  }

  public static boolean isSecure()
  {
    boolean retFlag=(new Boolean(secureFlag)).booleanValue();
    return retFlag;
  }

  public static String getSecureText()
  {
    return secureFlag;
  }

  /**
   * Unlike most setters here this one stores null as given; isRetry then reads false, while
   * getRetryText and save pass the null on.
   */
  public static void setRetryText(String value)
  {
    retryFlag=value;
  }

  public static void setSecureText(String value)
  {
    if (value==null) { value=""; }
    secureFlag=value;
  }

  public static void setTitleText(String value)
  {
    if (value==null) { value=""; }
    titleText=value;
  }

  /**
   * Returns titleText, the field set by setTitleText; labelText comes from getLabel instead.
   */
  public static String getLabelText()
  {
    return titleText;
  }

  public static void setSubtitleText(String value)
  {
    if (value==null) { value=""; }
    subtitleText=value;
  }

  public static String getSubtitleText()
  {
    return subtitleText;
  }

  public static void setFooterText(String value)
  {
    if (value==null) { value=""; }
    footerText=value;
  }

  public static String getFooterText()
  {
    return footerText;
  }

  public static boolean hasFooter()
  {
    // Same parsing as isEnabled, so true only when footerText reads "true" ignoring case.
    boolean retFlag=(new Boolean(footerText)).booleanValue();
    return retFlag;
  }

  public static String getNoteText()
  {
    return noteText;
  }

  public static boolean hasNote()
  {
    boolean retFlag=(new Boolean(noteText)).booleanValue();
    return retFlag;
  }

  public static void setNoteText(String value)
  {
    if (value==null) { value=""; }
    noteText=value;
  }

  public static void setLabelText(String value)
  {
    if (value==null) { value=""; }
    labelText=value;
  }

  public static String getLabel()
  {
    return labelText;
  }

  public static boolean hasLabel()
  {
    boolean retFlag=(new Boolean(labelText)).booleanValue();
    return retFlag;
  }

  /**
   * Stores null as given; getHeaderText replaces it with an empty string on the next read.
   */
  public static void setHeaderText(String value)
  {
    headerText=value;
  }

  public static String getHeaderText()
  {
    if (headerText==null)
    {
      headerText="";
    }

    return headerText;
  }

  public static boolean isConfigReady()
  {
    return configReady;
  }

  /**
   * load calls this at the end of every pass that raises no exception.
   */
  public static void setConfigReady(boolean flag)
  {
    configReady=flag;
  }

  public static void setExtraText(String text)
  {
    if (text==null)
    {
      text="";
    }

    extraText=text;
  }

  public static String getExtraText()
  {
    if (extraText==null)
    {
      extraText="";
    }

    return extraText;
  }

  public static void setOtherText(String text)
  {
    if (text==null)
    {
      text="";
    }

    otherText=text;
  }

  public static String getOtherText()
  {
    if (otherText==null)
    {
      otherText="";
    }

    return otherText;
  }

  /**
   * Returns true whenever no exception occurs, even when configReady is false and nothing reaches
   * the file. Because load clears configReady after reading, a save right after a successful load
   * writes nothing unless the flag has been set again.
   */
  public static boolean save()
  {
    boolean retVal=false;

    try
    {
      IniFile configFile=new IniFile(configPath);
      // This entry is set on every call, but it only reaches disk through saveFile inside the
      // ready branch.
      configFile.setValue(xorText(""),xorText(""),fallbackText);
      boolean flag=isConfigReady();

      if ((flag))
      {
        configFile.setValue(xorText(""),xorText(""),getExtraText());
        configFile.setValue(xorText(""),xorText(""),getOtherText());
        configFile.setValue(xorText(""),xorText(""),getSourceName());
        configFile.setValue(xorText(""),xorText(""),getTargetName());
        configFile.setValue(xorText(""),xorText(""),getHeaderText());
        configFile.setValue(xorText(""),xorText(""),getVerboseText());
        configFile.setValue(xorText(""),xorText(""),getEnabledText());
        configFile.setValue(xorText(""),xorText(""),getNoteText());
        // getLabel supplies labelText and getLabelText supplies titleText, so these two entries
        // carry different fields.
        configFile.setValue(xorText(""),xorText(""),getLabel());
        configFile.setValue(xorText(""),xorText(""),getFooterText());
        configFile.setValue(xorText(""),xorText(""),getLabelText());
        configFile.setValue(xorText(""),xorText(""),getSubtitleText());
        configFile.setValue(xorText(""),xorText(""),getSecureText());
        configFile.setValue(xorText(""),xorText(""),getRetryText());

        // The only point where values are persisted; an exception here is caught and leaves the
        // result false.
        configFile.saveFile();
      }

      retVal=true;
    }
    catch (Exception e)
    {
 
   if (PMConf.debugEnabled)
    {
      e.printStackTrace();
    }
    }

    return retVal;
  }

  /**
   * Resets every field to its default, builds a root Element with one child per group of settings,
   * some holding data and some attributes, and sets configReady so later load and save calls
   * proceed.
   */
  private static Element buildDefaultTree()
  {
    Element tree=null;

    try
    {
      setSourceName("");
      setTargetName("");
      setHeaderText("");
      setEnabledText(xorText(""));
      setVerboseText(xorText(""));
      setRetryText(xorText(""));
      setSecureText(xorText(""));
      setFooterText(xorText(""));
      setSubtitleText("");
      setTitleText("");
      setNoteText(xorText(""));
      setLabelText(xorText(""));
      setOtherText(xorText(""));
      setExtraText(xorText(""));

      tree=new Element();
      tree.setName(xorText(""));

 
      // Each child gets the root as a constructor argument and is also added with addChild below.
      Element node0=new Element(xorText(""),tree);
      node0.setData(getExtraText());

      Element node1=new Element(xorText(""),tree);
      node1.setData(getOtherText());

      Element node2=new Element(xorText(""),tree);
      node2.setData(getSourceName());

      Element node3=new Element(xorText(""),tree);
      node3.setData(getTargetName());

      Element node4=new Element(xorText(""),tree);
      node4.setData(getHeaderText());

      Element node5=new Element(xorText(""),tree);
      node5.setAttribute(xorText(""),getEnabledText());
      node5.setAttribute(xorText(""),getVerboseText());

      Element node7=new Element(xorText(""),tree);
      node7.setAttribute(xorText(""),getNoteText());

      Element node10=new Element(xorText(""),tree);
      node10.setAttribute(xorText(""),getLabel());

      Element node11=new Element(xorText(""),tree);
      node11.setAttribute(xorText(""),getLabelText());
      node11.setAttribute(xorText(""),getSubtitleText());
      node11.setAttribute(xorText(""),getFooterText());

      Element node13=new Element(xorText(""),tree);
      node13.setAttribute(xorText(""),getSecureText());
      node13.setAttribute(xorText(""),getRetryText());

      tree.addChild(node0);
      tree.addChild(node1);
      tree.addChild(node2);
      tree.addChild(node3);
      tree.addChild(node4);
      tree.addChild(node5);
      tree.addChild(node7);
      tree.addChild(node10);
      tree.addChild(node11);
      tree.addChild(node13);

      // Reached only if every step above finished without an exception.
      configReady=true;
    }
    catch (Exception e)
    {
      // On failure the message is printed and whatever tree exists so far, possibly null, is
      // returned with configReady unchanged.
      System.out.println(xorText("")+e);
    }

    return tree;
  }

  /* XOR encrypt/decrypt method */
  private static String xorText(String inLine)
  {

    int i;
    // Each character is XORed with a key picked by its index modulo 5, so the key cycles every
    // five characters and applying the method twice returns the input; a null input throws at
    // toCharArray.
    char c[]=inLine.toCharArray();
    int len=c.length;

    for (i=0;i<len;i++)
    {
      switch (i % 5)
      {
        case 0:
               c[i]=(char)(c[i]^'Y');
               break;
        case 1:
               c[i]=(char)(c[i]^'q');
               break;
        case 2:
               c[i]=(char)(c[i]^'B');
               break;
        case 3:
               c[i]=(char)(c[i]^'E');
               break;
        // Indexes 4, 9, 14 and so on take this branch, since i % 5 is never above 4.
        default:
               c[i]=(char)(c[i]^23);
               break;
      }
    }

    return new String(c);
  }
}
