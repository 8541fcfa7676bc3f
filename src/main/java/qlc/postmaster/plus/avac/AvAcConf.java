package qlc.postmaster.plus.avac;

/**
 * Settings of the anti-virus / attachment-control add-on. They are held here
 * statically; AntiVirusAttachmentControl loads and saves them.
 */
public class AvAcConf
{
  // attachment control: include and exclude lists of incoming, outgoing and internal mail
  public static String[] AcInIncList = new String[0];
  public static String[] AcInExcList = new String[0];
  public static String[] AcOutIncList = new String[0];
  public static String[] AcOutExcList = new String[0];
  public static String[] AcIntrIncList = new String[0];
  public static String[] AcIntrExcList = new String[0];

  public static boolean avac_enabled = false;
  public static String active_since = "";

  public static boolean ac_inmail = false;
  public static boolean ac_outmail = false;
  public static boolean ac_intrmail = false;
  public static boolean ac_inalert = false;
  public static boolean ac_outalert = false;
  public static boolean ac_intralert = false;

  public static boolean scan_inmail = false;
  public static boolean scan_outmail = false;
  public static boolean scan_intrmail = false;

  public static boolean log_inmail = false;
  public static boolean log_outmail = false;
  public static boolean log_intrmail = false;
  public static String log_lvl = "";

  public static String download_mode = "";

  // what is done with infected mail and mail that could not be cleaned
  public static String vir_found_todo = "";
  public static String vir_found_quaranto = "";
  public static String clean_fail_todo = "";
  public static String clean_fail_quaranto = "";

  public static boolean alert_admin = false;
  public static boolean alert_sender = false;
  public static boolean alert_receiver = false;
  public static boolean alert_other = false;
  public static String alert_other_email = "";

  public static boolean add_inmail_foot = false;
  public static boolean add_outmail_foot = false;
  public static boolean add_intrmail_foot = false;

  // virus definition updates
  public static String vir_update_last_scs = "";
  public static String vir_update_last_atmpt = "";
  public static String vir_update_last_atmpt_stat = "";
  public static String def_username = "";
  public static String def_password = "";
  public static String primaryURL = "";
  public static String alternateURL = "";
  public static String lst_file = "";
  public static int def_update_hr = 0;
  public static int def_update_min = 0;
  public static int def_update_rtry = 0;

  /**
   * Sets the password of the definition download account
   */
  public static void setPassword(String password)
  {
    def_password = (password == null) ? "" : password;
  }
}
