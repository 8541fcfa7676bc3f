package qlc.postmaster.plus.avac;

import java.io.File;
import java.io.IOException;

import postmaster.client.PMConf;
import qlc.qsm.util.IniFile;
import qlc.qsm.util.PMCrypto;
import scanengine.VirusScanner;

/**
 * The anti-virus / attachment-control add-on: holds the scanning engine and
 * loads and saves the settings (AvAcConf) and the counters (StatsConf).
 */
public class AntiVirusAttachmentControl
{
  private static final String SETTINGS_FILE = "avac.ini";
  private static final String STATS_FILE = "avacstats.ini";
  private static final String SETTINGS = "settings";
  private static final String INMAIL = "inmail";
  private static final String OUTMAIL = "outmail";
  private static final String INTRMAIL = "intrmail";

  public static VirusScanner myScanner = new VirusScanner();

  private static AntiVirusAttachmentControl instance;

  private AntiVirusAttachmentControl()
  {
    load();
  }

  public static synchronized AntiVirusAttachmentControl getInstance()
  {
    if (instance == null)
      instance = new AntiVirusAttachmentControl();
    return instance;
  }

  /**
   * Reads the settings and the counters from their files; what a file does
   * not hold keeps its value
   *
   * @return true when both files were read
   */
  public synchronized boolean load()
  {
    boolean settingsRead = false;
    boolean statsRead = false;

    IniFile ini = new IniFile(settingsPath());
    try
    {
      ini.loadFile();
      settingsRead = true;

      AvAcConf.AcInIncList = getList(ini, "AcInIncList", AvAcConf.AcInIncList);
      AvAcConf.AcInExcList = getList(ini, "AcInExcList", AvAcConf.AcInExcList);
      AvAcConf.AcOutIncList = getList(ini, "AcOutIncList", AvAcConf.AcOutIncList);
      AvAcConf.AcOutExcList = getList(ini, "AcOutExcList", AvAcConf.AcOutExcList);
      AvAcConf.AcIntrIncList = getList(ini, "AcIntrIncList", AvAcConf.AcIntrIncList);
      AvAcConf.AcIntrExcList = getList(ini, "AcIntrExcList", AvAcConf.AcIntrExcList);

      AvAcConf.avac_enabled = getBoolean(ini, "avac_enabled", AvAcConf.avac_enabled);
      AvAcConf.active_since = getString(ini, "active_since", AvAcConf.active_since);
      AvAcConf.ac_inmail = getBoolean(ini, "ac_inmail", AvAcConf.ac_inmail);
      AvAcConf.ac_outmail = getBoolean(ini, "ac_outmail", AvAcConf.ac_outmail);
      AvAcConf.ac_intrmail = getBoolean(ini, "ac_intrmail", AvAcConf.ac_intrmail);
      AvAcConf.ac_inalert = getBoolean(ini, "ac_inalert", AvAcConf.ac_inalert);
      AvAcConf.ac_outalert = getBoolean(ini, "ac_outalert", AvAcConf.ac_outalert);
      AvAcConf.ac_intralert = getBoolean(ini, "ac_intralert", AvAcConf.ac_intralert);
      AvAcConf.scan_inmail = getBoolean(ini, "scan_inmail", AvAcConf.scan_inmail);
      AvAcConf.scan_outmail = getBoolean(ini, "scan_outmail", AvAcConf.scan_outmail);
      AvAcConf.scan_intrmail = getBoolean(ini, "scan_intrmail", AvAcConf.scan_intrmail);
      AvAcConf.log_inmail = getBoolean(ini, "log_inmail", AvAcConf.log_inmail);
      AvAcConf.log_outmail = getBoolean(ini, "log_outmail", AvAcConf.log_outmail);
      AvAcConf.log_intrmail = getBoolean(ini, "log_intrmail", AvAcConf.log_intrmail);
      AvAcConf.log_lvl = getString(ini, "log_lvl", AvAcConf.log_lvl);
      AvAcConf.download_mode = getString(ini, "download_mode", AvAcConf.download_mode);
      AvAcConf.vir_found_todo = getString(ini, "vir_found_todo", AvAcConf.vir_found_todo);
      AvAcConf.vir_found_quaranto = getString(ini, "vir_found_quaranto", AvAcConf.vir_found_quaranto);
      AvAcConf.clean_fail_todo = getString(ini, "clean_fail_todo", AvAcConf.clean_fail_todo);
      AvAcConf.clean_fail_quaranto = getString(ini, "clean_fail_quaranto", AvAcConf.clean_fail_quaranto);
      AvAcConf.alert_admin = getBoolean(ini, "alert_admin", AvAcConf.alert_admin);
      AvAcConf.alert_sender = getBoolean(ini, "alert_sender", AvAcConf.alert_sender);
      AvAcConf.alert_receiver = getBoolean(ini, "alert_receiver", AvAcConf.alert_receiver);
      AvAcConf.alert_other = getBoolean(ini, "alert_other", AvAcConf.alert_other);
      AvAcConf.alert_other_email = getString(ini, "alert_other_email", AvAcConf.alert_other_email);
      AvAcConf.add_inmail_foot = getBoolean(ini, "add_inmail_foot", AvAcConf.add_inmail_foot);
      AvAcConf.add_outmail_foot = getBoolean(ini, "add_outmail_foot", AvAcConf.add_outmail_foot);
      AvAcConf.add_intrmail_foot = getBoolean(ini, "add_intrmail_foot", AvAcConf.add_intrmail_foot);
      AvAcConf.vir_update_last_scs = getString(ini, "vir_update_last_scs", AvAcConf.vir_update_last_scs);
      AvAcConf.vir_update_last_atmpt = getString(ini, "vir_update_last_atmpt", AvAcConf.vir_update_last_atmpt);
      AvAcConf.vir_update_last_atmpt_stat = getString(ini, "vir_update_last_atmpt_stat", AvAcConf.vir_update_last_atmpt_stat);
      AvAcConf.def_username = getString(ini, "def_username", AvAcConf.def_username);
      String secret = ini.getValue(SETTINGS, "def_password");
      if (secret.length() > 0)
      {
        try
        {
          AvAcConf.def_password = new String(PMCrypto.decrypt(secret));
        }
        catch (IllegalArgumentException e)
        {
          // a stored password that cannot be decrypted is left out
          if (PMConf.debugEnabled)
            e.printStackTrace();
        }
      }
      AvAcConf.primaryURL = getString(ini, "primaryURL", AvAcConf.primaryURL);
      AvAcConf.alternateURL = getString(ini, "alternateURL", AvAcConf.alternateURL);
      AvAcConf.lst_file = getString(ini, "lst_file", AvAcConf.lst_file);
      AvAcConf.def_update_hr = getInt(ini, SETTINGS, "def_update_hr", AvAcConf.def_update_hr);
      AvAcConf.def_update_min = getInt(ini, SETTINGS, "def_update_min", AvAcConf.def_update_min);
      AvAcConf.def_update_rtry = getInt(ini, SETTINGS, "def_update_rtry", AvAcConf.def_update_rtry);
    }
    catch (IOException e)
    {
      if (PMConf.debugEnabled)
        System.out.println(e.getMessage());
    }

    IniFile stats = new IniFile(statsPath());
    try
    {
      stats.loadFile();
      statsRead = true;

      StatsConf.inmail_activeSince = getString(stats, INMAIL, "activeSince", StatsConf.inmail_activeSince);
      StatsConf.inmail_scanned = getInt(stats, INMAIL, "scanned", StatsConf.inmail_scanned);
      StatsConf.inmail_acl_del = getInt(stats, INMAIL, "acl_del", StatsConf.inmail_acl_del);
      StatsConf.inmail_infected = getInt(stats, INMAIL, "infected", StatsConf.inmail_infected);
      StatsConf.inmail_cleaned = getInt(stats, INMAIL, "cleaned", StatsConf.inmail_cleaned);
      StatsConf.inmail_deleted = getInt(stats, INMAIL, "deleted", StatsConf.inmail_deleted);
      StatsConf.inmail_qtained = getInt(stats, INMAIL, "qtained", StatsConf.inmail_qtained);
      StatsConf.outmail_activeSince = getString(stats, OUTMAIL, "activeSince", StatsConf.outmail_activeSince);
      StatsConf.outmail_scanned = getInt(stats, OUTMAIL, "scanned", StatsConf.outmail_scanned);
      StatsConf.outmail_acl_del = getInt(stats, OUTMAIL, "acl_del", StatsConf.outmail_acl_del);
      StatsConf.outmail_infected = getInt(stats, OUTMAIL, "infected", StatsConf.outmail_infected);
      StatsConf.outmail_cleaned = getInt(stats, OUTMAIL, "cleaned", StatsConf.outmail_cleaned);
      StatsConf.outmail_deleted = getInt(stats, OUTMAIL, "deleted", StatsConf.outmail_deleted);
      StatsConf.outmail_qtained = getInt(stats, OUTMAIL, "qtained", StatsConf.outmail_qtained);
      StatsConf.intrmail_activeSince = getString(stats, INTRMAIL, "activeSince", StatsConf.intrmail_activeSince);
      StatsConf.intrmail_scanned = getInt(stats, INTRMAIL, "scanned", StatsConf.intrmail_scanned);
      StatsConf.intrmail_acl_del = getInt(stats, INTRMAIL, "acl_del", StatsConf.intrmail_acl_del);
      StatsConf.intrmail_infected = getInt(stats, INTRMAIL, "infected", StatsConf.intrmail_infected);
      StatsConf.intrmail_cleaned = getInt(stats, INTRMAIL, "cleaned", StatsConf.intrmail_cleaned);
      StatsConf.intrmail_deleted = getInt(stats, INTRMAIL, "deleted", StatsConf.intrmail_deleted);
      StatsConf.intrmail_qtained = getInt(stats, INTRMAIL, "qtained", StatsConf.intrmail_qtained);
    }
    catch (IOException e)
    {
      if (PMConf.debugEnabled)
        System.out.println(e.getMessage());
    }

    return settingsRead && statsRead;
  }

  /**
   * Writes the settings to their file
   *
   * @return true when the file was written
   */
  public synchronized boolean save()
  {
    IniFile ini = new IniFile(settingsPath());

    setList(ini, "AcInIncList", AvAcConf.AcInIncList);
    setList(ini, "AcInExcList", AvAcConf.AcInExcList);
    setList(ini, "AcOutIncList", AvAcConf.AcOutIncList);
    setList(ini, "AcOutExcList", AvAcConf.AcOutExcList);
    setList(ini, "AcIntrIncList", AvAcConf.AcIntrIncList);
    setList(ini, "AcIntrExcList", AvAcConf.AcIntrExcList);

    ini.setValue(SETTINGS, "avac_enabled", AvAcConf.avac_enabled);
    ini.setValue(SETTINGS, "active_since", AvAcConf.active_since);
    ini.setValue(SETTINGS, "ac_inmail", AvAcConf.ac_inmail);
    ini.setValue(SETTINGS, "ac_outmail", AvAcConf.ac_outmail);
    ini.setValue(SETTINGS, "ac_intrmail", AvAcConf.ac_intrmail);
    ini.setValue(SETTINGS, "ac_inalert", AvAcConf.ac_inalert);
    ini.setValue(SETTINGS, "ac_outalert", AvAcConf.ac_outalert);
    ini.setValue(SETTINGS, "ac_intralert", AvAcConf.ac_intralert);
    ini.setValue(SETTINGS, "scan_inmail", AvAcConf.scan_inmail);
    ini.setValue(SETTINGS, "scan_outmail", AvAcConf.scan_outmail);
    ini.setValue(SETTINGS, "scan_intrmail", AvAcConf.scan_intrmail);
    ini.setValue(SETTINGS, "log_inmail", AvAcConf.log_inmail);
    ini.setValue(SETTINGS, "log_outmail", AvAcConf.log_outmail);
    ini.setValue(SETTINGS, "log_intrmail", AvAcConf.log_intrmail);
    ini.setValue(SETTINGS, "log_lvl", AvAcConf.log_lvl);
    ini.setValue(SETTINGS, "download_mode", AvAcConf.download_mode);
    ini.setValue(SETTINGS, "vir_found_todo", AvAcConf.vir_found_todo);
    ini.setValue(SETTINGS, "vir_found_quaranto", AvAcConf.vir_found_quaranto);
    ini.setValue(SETTINGS, "clean_fail_todo", AvAcConf.clean_fail_todo);
    ini.setValue(SETTINGS, "clean_fail_quaranto", AvAcConf.clean_fail_quaranto);
    ini.setValue(SETTINGS, "alert_admin", AvAcConf.alert_admin);
    ini.setValue(SETTINGS, "alert_sender", AvAcConf.alert_sender);
    ini.setValue(SETTINGS, "alert_receiver", AvAcConf.alert_receiver);
    ini.setValue(SETTINGS, "alert_other", AvAcConf.alert_other);
    ini.setValue(SETTINGS, "alert_other_email", AvAcConf.alert_other_email);
    ini.setValue(SETTINGS, "add_inmail_foot", AvAcConf.add_inmail_foot);
    ini.setValue(SETTINGS, "add_outmail_foot", AvAcConf.add_outmail_foot);
    ini.setValue(SETTINGS, "add_intrmail_foot", AvAcConf.add_intrmail_foot);
    ini.setValue(SETTINGS, "vir_update_last_scs", AvAcConf.vir_update_last_scs);
    ini.setValue(SETTINGS, "vir_update_last_atmpt", AvAcConf.vir_update_last_atmpt);
    ini.setValue(SETTINGS, "vir_update_last_atmpt_stat", AvAcConf.vir_update_last_atmpt_stat);
    ini.setValue(SETTINGS, "def_username", AvAcConf.def_username);
    ini.setValue(SETTINGS, "def_password",
        (AvAcConf.def_password == null || AvAcConf.def_password.length() == 0)
        ? "" : new String(PMCrypto.encrypt(AvAcConf.def_password)));
    ini.setValue(SETTINGS, "primaryURL", AvAcConf.primaryURL);
    ini.setValue(SETTINGS, "alternateURL", AvAcConf.alternateURL);
    ini.setValue(SETTINGS, "lst_file", AvAcConf.lst_file);
    ini.setValue(SETTINGS, "def_update_hr", AvAcConf.def_update_hr);
    ini.setValue(SETTINGS, "def_update_min", AvAcConf.def_update_min);
    ini.setValue(SETTINGS, "def_update_rtry", AvAcConf.def_update_rtry);

    return write(ini, settingsPath());
  }

  /**
   * Writes the counters to their file
   *
   * @return true when the file was written
   */
  public synchronized boolean saveStats()
  {
    IniFile stats = new IniFile(statsPath());

    stats.setValue(INMAIL, "activeSince", StatsConf.inmail_activeSince);
    stats.setValue(INMAIL, "scanned", StatsConf.inmail_scanned);
    stats.setValue(INMAIL, "acl_del", StatsConf.inmail_acl_del);
    stats.setValue(INMAIL, "infected", StatsConf.inmail_infected);
    stats.setValue(INMAIL, "cleaned", StatsConf.inmail_cleaned);
    stats.setValue(INMAIL, "deleted", StatsConf.inmail_deleted);
    stats.setValue(INMAIL, "qtained", StatsConf.inmail_qtained);
    stats.setValue(OUTMAIL, "activeSince", StatsConf.outmail_activeSince);
    stats.setValue(OUTMAIL, "scanned", StatsConf.outmail_scanned);
    stats.setValue(OUTMAIL, "acl_del", StatsConf.outmail_acl_del);
    stats.setValue(OUTMAIL, "infected", StatsConf.outmail_infected);
    stats.setValue(OUTMAIL, "cleaned", StatsConf.outmail_cleaned);
    stats.setValue(OUTMAIL, "deleted", StatsConf.outmail_deleted);
    stats.setValue(OUTMAIL, "qtained", StatsConf.outmail_qtained);
    stats.setValue(INTRMAIL, "activeSince", StatsConf.intrmail_activeSince);
    stats.setValue(INTRMAIL, "scanned", StatsConf.intrmail_scanned);
    stats.setValue(INTRMAIL, "acl_del", StatsConf.intrmail_acl_del);
    stats.setValue(INTRMAIL, "infected", StatsConf.intrmail_infected);
    stats.setValue(INTRMAIL, "cleaned", StatsConf.intrmail_cleaned);
    stats.setValue(INTRMAIL, "deleted", StatsConf.intrmail_deleted);
    stats.setValue(INTRMAIL, "qtained", StatsConf.intrmail_qtained);

    return write(stats, statsPath());
  }

  private static String settingsPath()
  {
    return PMConf.getConfigDir() + SETTINGS_FILE;
  }

  private static String statsPath()
  {
    return PMConf.getConfigDir() + STATS_FILE;
  }

  // IniFile reports a failed write only on stderr: the file must be there and writable afterwards
  private static boolean write(IniFile ini, String path)
  {
    File file = new File(path).getAbsoluteFile();
    if (file.exists() && !file.canWrite())
      return false;
    ini.saveFile();
    return file.isFile() && file.length() > 0;
  }

  // a list is kept as its own section, one entry per numbered key
  private static void setList(IniFile ini, String name, String[] list)
  {
    ini.deleteSubject(name);
    ini.setValue(name, "count", list.length);
    for (int i = 0; i < list.length; i++)
      ini.setValue(name, "entry" + i, list[i]);
  }

  private static String[] getList(IniFile ini, String name, String[] current)
  {
    if (ini.getVariables(name).length == 0)
      return current;
    int count = getInt(ini, name, "count", 0);
    String[] list = new String[count];
    for (int i = 0; i < count; i++)
      list[i] = ini.getValue(name, "entry" + i);
    return list;
  }

  private static String getString(IniFile ini, String key, String current)
  {
    return getString(ini, SETTINGS, key, current);
  }

  private static String getString(IniFile ini, String section, String key, String current)
  {
    for (String name : ini.getVariables(section))
      if (name.equals(key))
        return ini.getValue(section, key);
    return current;
  }

  private static boolean getBoolean(IniFile ini, String key, boolean current)
  {
    String value = getString(ini, key, null);
    return (value == null) ? current : Boolean.valueOf(value).booleanValue();
  }

  private static int getInt(IniFile ini, String section, String key, int current)
  {
    try
    {
      return Integer.parseInt(ini.getValue(section, key));
    }
    catch (NumberFormatException e)
    {
      return current;
    }
  }
}
