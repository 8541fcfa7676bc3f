package qlc.postmaster.plus.avac;

/**
 * Counters of the anti-virus / attachment-control add-on for incoming,
 * outgoing and internal mail; AntiVirusAttachmentControl loads and saves them.
 */
public class StatsConf
{
  public static String inmail_activeSince = "";
  public static int inmail_scanned = 0;
  public static int inmail_acl_del = 0;
  public static int inmail_infected = 0;
  public static int inmail_cleaned = 0;
  public static int inmail_deleted = 0;
  public static int inmail_qtained = 0;

  public static String outmail_activeSince = "";
  public static int outmail_scanned = 0;
  public static int outmail_acl_del = 0;
  public static int outmail_infected = 0;
  public static int outmail_cleaned = 0;
  public static int outmail_deleted = 0;
  public static int outmail_qtained = 0;

  public static String intrmail_activeSince = "";
  public static int intrmail_scanned = 0;
  public static int intrmail_acl_del = 0;
  public static int intrmail_infected = 0;
  public static int intrmail_cleaned = 0;
  public static int intrmail_deleted = 0;
  public static int intrmail_qtained = 0;
}
