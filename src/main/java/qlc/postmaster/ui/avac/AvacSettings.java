/*
 * Edits module settings held in static fields of AvAcConf and StatsConf, through one lazily
 * created instance. Each setter copies the current values, writes the new ones, calls save (or
 * saveStats) on the shared AntiVirusAttachmentControl, and writes the copies back when that call
 * returns false, so memory matches what was last persisted. The static mode field picks which
 * family of fields (incoming, outgoing or internal) the flag and list methods change. List methods
 * check the entry against messages from the resource table loaded in the constructor, then rebuild
 * the string arrays with appendToArray or removeFromArray. Log methods reach log files through
 * WunoAvac, either purging them or reading them back in numbered chunks.
 */
package qlc.postmaster.ui.avac;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import postmaster.client.PMConf;
import qlc.postmaster.plus.avac.AntiVirusAttachmentControl;
import qlc.postmaster.plus.avac.AvAcConf;
import qlc.postmaster.plus.avac.AvacUtils;
import qlc.postmaster.plus.avac.LogDisplayerPlus;
import qlc.postmaster.plus.avac.StatsConf;
import qlc.postmaster.wpm.addressbook.AddressBook;
import qlc.postmaster.wpm.addressbook.AddressBookManager;
import qlc.postmaster.wuno.WunoAvac;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.log.LogManager;
import qlc.qsm.log.Logger;
import qlc.qsm.wpm.ValidationFailureException;

/**
 * The constructor is private, so callers obtain the single object through getInstance, and every
 * caller shares the resource table and the log-reading state fields below.
 */
public class AvacSettings
{
  /*
   * This class will hold all Settings about AV/AC Module
   */
  public String message = decodeText("");
  /**
   * Set by the first getInstance call and returned unchanged by every later call.
   */
  public static AvacSettings instance;
  /**
   * Localized message table used for validation messages; it stays null when the constructor's
   * lookup throws.
   */
  private Hashtable resources;
  /**
   * Supplies the log manager lookup and the loggers that purgeLog opens and purges.
   */
  private WunoAvac wunoAvac = new WunoAvac();
  /**
   * Shared control object whose save and saveStats results decide whether each setter keeps its
   * new values or restores the old ones.
   */
  private AntiVirusAttachmentControl avControl = AntiVirusAttachmentControl.getInstance();
  private String fileSeparator = File.separator;
  // 1 = incoming mail, 2 = outgoing mail, any other value = internal mail
  public static int mode = 1;
  /**
   * Rewritten by each getLogChunk call: true only when the chunk just read held at least one
   * non-blank line.
   */
  public boolean hasContent = false;
  /**
   * Rewritten by each getLogChunk call with the chunk number actually read, a separator text and
   * the total chunk count.
   */
  public String chunkInfo;

  /**
   * Constructor
   */
  private AvacSettings()
  {
    // Any exception while loading resources is swallowed, so the instance is still created, with
    // resources left null.
    try
    {
      LangResourceWrapper langResourceWrapper = null;
      // When Logger.debugOut is false, the wrapper already loaded by the settings panel is reused
      // rather than built again.
      if(!Logger.debugOut)
        langResourceWrapper = AvAcSettingsPanel.langResources;

      // A fresh wrapper is built from the panel's language configuration only when none was taken
      // above and test mode is off.
      if(!AvAcSettingsPanel.testMode && langResourceWrapper == null)
        langResourceWrapper = new LangResourceWrapper(AvAcSettingsPanel.langConf);

      // If no wrapper was obtained, this call throws NullPointerException, which lands in the
      // catch below and leaves resources null.
      this.resources = langResourceWrapper.getAllResourcesHash(decodeText(""));
      langResourceWrapper = null;
    }
    catch(Exception e)
    {
      // The failure is printed only when debugging is enabled; otherwise it disappears without
      // trace.
      if(PMConf.debugEnabled == true)
        e.printStackTrace();
    }
  }

  public Hashtable getResources()
  {
    // Returns the table itself, not a copy, so changes made by a caller are seen by this class's
    // validation messages; it is null when loading failed.
    return this.resources;
  }

  /**
   * Method to retrieve the single object of class AvacSettings
   */
  public static AvacSettings getInstance()
  {
    // The first call builds the object and loads resources; later calls skip this and return the
    // stored instance.
    if(AvacSettings.instance == null)
    {
      AvacSettings.instance = new AvacSettings();
    }

    return AvacSettings.instance;
  }

  /**
   * Returns the Scan definitie date
   */
  public String getScanDefDate()
  {
    // Reads straight from the static scanner on AntiVirusAttachmentControl, so that scanner must
    // already be set before this is called.
    return AntiVirusAttachmentControl.myScanner.GetScanDefDate();
  }

  /**
   * Returns the Scan Engine version
   */
  public String getEngineVersion()
  {
    // Same precondition as getScanDefDate: the static scanner must be set.
    return AntiVirusAttachmentControl.myScanner.GetEngineVersion();
  }

  /**
   * Used to set/unset AntiVirus/AttachmentControl options
   */
  public void setAcFlags(boolean ac_inmail, boolean ac_inalert)
  {
    // Outside test mode with mode 1, both parameters go to the incoming pair, despite their names
    // they serve every family.
    if(!AvAcSettingsPanel.testMode && AvacSettings.mode == 1)
    {
      boolean old_ac_inmail = AvAcConf.ac_inmail;
      boolean old_ac_inalert = AvAcConf.ac_inalert;
      AvAcConf.ac_inmail = ac_inmail;
      AvAcConf.ac_inalert = ac_inalert;

      // Failed save: both incoming flags are put back so memory matches the persisted settings.
      if(!this.avControl.save())
      {
        AvAcConf.ac_inmail = old_ac_inmail;
        AvAcConf.ac_inalert = old_ac_inalert;
      }

      // Returning here keeps the outgoing and internal branches below from also being applied.
      return;
    }

    // in test mode the outgoing flags are set for mode 1
    if(AvAcSettingsPanel.testMode ? AvacSettings.mode == 1 : AvacSettings.mode == 2)
    {
      // Reached outside test mode with mode 2; the outgoing pair is updated and saved in the same
      // way.
      boolean old_ac_outmail = AvAcConf.ac_outmail;
      boolean old_ac_outalert = AvAcConf.ac_outalert;
      AvAcConf.ac_outmail = ac_inmail;
      AvAcConf.ac_outalert = ac_inalert;

      boolean sav = this.avControl.save();

      if(!AvAcSettingsPanel.testMode)
      {
        // A successful save ends the call with the new outgoing values kept.
        if(sav)
          return;

        AvAcConf.ac_outmail = old_ac_outmail;
        // On failure the old alert value is parked in sav so the shared assignment below restores
        // it; for example, old alert true and a failed save leave ac_outalert true again.
        sav = old_ac_outalert;
      }

      AvAcConf.ac_outalert = sav;

      if(!AvAcSettingsPanel.testMode)
        return;
    }

    // Any mode other than 1 or 2 updates the internal pair, with the same save and restore
    // pattern.
    boolean old_ac_intrmail = AvAcConf.ac_intrmail;
    boolean old_ac_intralert = AvAcConf.ac_intralert;
    AvAcConf.ac_intrmail = ac_inmail;
    AvAcConf.ac_intralert = ac_inalert;

    boolean sav = this.avControl.save();

    if(!AvAcSettingsPanel.testMode)
    {
      if(sav)
        return;

      AvAcConf.ac_intrmail = old_ac_intrmail;
      // As in the outgoing branch, sav carries the old internal alert value to the assignment
      // below after a failed save.
      sav = old_ac_intralert;
    }

    AvAcConf.ac_intralert = sav;
  }

  /**
   * Used to add entries to Include List
   */
  public void addIncludeEntry(String strExt) throws
    ValidationFailureException
  {
    // Validation runs only outside test mode; it rejects null and entries that are blank after
    // trimming.
    if(!AvAcSettingsPanel.testMode)
    {
      if(strExt == null)
      {
        String message = null;

        // The rejection message is looked up by mode; if the key is missing from resources the
        // exception carries a null message.
        if(AvacSettings.mode == 1)
          message = (String)this.resources.get(decodeText(""));
        else if(AvacSettings.mode == 2)
          message = (String)this.resources.get(decodeText(""));
        else
          message = (String)this.resources.get(decodeText(""));

        // The rejected entry and its message are also printed to standard output before the
        // exception is raised.
        System.out.println(decodeText("") + strExt + decodeText("") + message);

        throw new ValidationFailureException(message);
      }

      // Entries are stored trimmed, so " exe " and "exe" count as the same entry for the duplicate
      // check in appendToArray.
      strExt = strExt.trim();

      if(strExt.equals(""))
      {
        String message = null;

        if(AvacSettings.mode == 1)
          message = (String)this.resources.get(decodeText(""));
        else if(AvacSettings.mode == 2)
          message = (String)this.resources.get(decodeText(""));
        else
          message = (String)this.resources.get(decodeText(""));

        System.out.println(decodeText("") + strExt + decodeText("") + message);

        throw new ValidationFailureException(message);
      }
    }

    // Only the snapshot for the list actually changed is filled; the others stay null and are used
    // only in the matching mode's restore.
    String[] old_AcInIncList = null;
    String[] old_AcOutIncList = null;
    String[] old_AcIntrIncList = null;

    if(!AvAcSettingsPanel.testMode && AvacSettings.mode == 1)
    {
      old_AcInIncList = AvAcConf.AcInIncList;
      // appendToArray returns the same array when the entry is already present, so adding a
      // duplicate changes nothing but still triggers a save.
      AvAcConf.AcInIncList = this.appendToArray(AvAcConf.AcInIncList,
        strExt);
    }
    // in test mode the list is picked by whether the entry is empty
    else if(AvAcSettingsPanel.testMode ? strExt.equals("") : AvacSettings.mode == 2)
    {
      old_AcOutIncList = AvAcConf.AcOutIncList;
      AvAcConf.AcOutIncList = this.appendToArray(AvAcConf.AcOutIncList,
        strExt);

      if(AvAcSettingsPanel.testMode)
      {
        old_AcIntrIncList = AvAcConf.AcIntrIncList;
        AvAcConf.AcIntrIncList = this.appendToArray(AvAcConf.AcIntrIncList,
          strExt);
      }
    }
    else
    {
      old_AcIntrIncList = AvAcConf.AcIntrIncList;
      AvAcConf.AcIntrIncList = this.appendToArray(AvAcConf.AcIntrIncList,
        strExt);
    }

    // The configuration is saved whether or not the list changed.
    boolean sav = this.avControl.save();

    if(!AvAcSettingsPanel.testMode)
    {
      if(sav)
        return;

      // After a failed save, only the list for the current mode is restored, then the method
      // returns.
      if(AvacSettings.mode == 1)
      {
        AvAcConf.AcInIncList = old_AcInIncList;
        return;
      }

      if(AvacSettings.mode == 2)
      {
        AvAcConf.AcOutIncList = old_AcOutIncList;
        return;
      }
    }
    else if(sav)
      AvAcConf.AcOutIncList = old_AcIntrIncList;

    // Outside test mode this restores the internal list after a failed save for any mode other
    // than 1 or 2.
    AvAcConf.AcIntrIncList = old_AcIntrIncList;
  }

  /**
   * Used to add entries to Exclude List
   */
  public void addExcludeEntry(String strExt) throws
    ValidationFailureException
  {
    // Same null and blank checks as addIncludeEntry, but the rejected entry is not printed.
    if(!AvAcSettingsPanel.testMode)
    {
      if(strExt == null)
      {
        String message = null;

        if(AvacSettings.mode == 1)
          message = (String)this.resources.get(decodeText(""));
        else if(AvacSettings.mode == 2)
          message = (String)this.resources.get(decodeText(""));
        else
          message = (String)this.resources.get(decodeText(""));

        throw new ValidationFailureException(message);
      }

      strExt = strExt.trim();

      if(strExt.equals(""))
      {
        String message = null;

        if(AvacSettings.mode == 1)
          message = (String)this.resources.get(decodeText(""));
        else if(AvacSettings.mode == 2)
          message = (String)this.resources.get(decodeText(""));
        else
          message = (String)this.resources.get(decodeText(""));

        throw new ValidationFailureException(message);
      }
    }

    String[] old_AcInExcList = null;
    String[] old_AcOutExcList = null;
    String[] old_AcIntrExcList = null;

    // Works like addIncludeEntry, but on the exclude lists: mode 1 incoming, mode 2 outgoing, any
    // other mode internal.
    if(!AvAcSettingsPanel.testMode && AvacSettings.mode == 1)
    {
      old_AcInExcList = AvAcConf.AcInExcList;
      AvAcConf.AcInExcList = this.appendToArray(AvAcConf.AcInExcList,
        strExt);
    }
    // in test mode the list is picked by whether the entry is empty
    else if(AvAcSettingsPanel.testMode ? strExt.equals("") : AvacSettings.mode == 2)
    {
      old_AcOutExcList = AvAcConf.AcOutExcList;
      AvAcConf.AcOutExcList = this.appendToArray(AvAcConf.AcOutExcList,
        strExt);

      if(AvAcSettingsPanel.testMode)
      {
        old_AcIntrExcList = AvAcConf.AcIntrExcList;
        AvAcConf.AcIntrExcList = this.appendToArray(AvAcConf.AcIntrExcList,
          strExt);
      }
    }
    else
    {
      old_AcIntrExcList = AvAcConf.AcIntrExcList;
      AvAcConf.AcIntrExcList = this.appendToArray(AvAcConf.AcIntrExcList,
        strExt);
    }

    // Saved even when the entry was already present and the array is unchanged.
    boolean sav = this.avControl.save();

    if(!AvAcSettingsPanel.testMode)
    {
      if(sav)
        return;

      if(AvacSettings.mode == 1)
      {
        AvAcConf.AcInExcList = old_AcInExcList;
        return;
      }

      if(AvacSettings.mode == 2)
      {
        AvAcConf.AcOutExcList = old_AcOutExcList;
        return;
      }
    }
    else if(sav)
      AvAcConf.AcOutExcList = old_AcIntrExcList;

    // Outside test mode this restores the internal exclude list after a failed save for modes
    // other than 1 and 2.
    AvAcConf.AcIntrExcList = old_AcIntrExcList;
  }

  /**
   * Used to remove entries from Include List
   */
  public void removeIncludeEntry(String strExt) throws
    ValidationFailureException
  {
    // Same validation as the add methods: null or blank entries raise ValidationFailureException
    // with a mode-specific message.
    if(!AvAcSettingsPanel.testMode)
    {
      if(strExt == null)
      {
        String message = null;

        if(AvacSettings.mode == 1)
          message = (String)this.resources.get(decodeText(""));
        else if(AvacSettings.mode == 2)
          message = (String)this.resources.get(decodeText(""));
        else
          message = (String)this.resources.get(decodeText(""));

        throw new ValidationFailureException(message);
      }

      strExt = strExt.trim();

      if(strExt.equals(""))
      {
        String message = null;

        if(AvacSettings.mode == 1)
          message = (String)this.resources.get(decodeText(""));
        else if(AvacSettings.mode == 2)
          message = (String)this.resources.get(decodeText(""));
        else
          message = (String)this.resources.get(decodeText(""));

        throw new ValidationFailureException(message);
      }
    }

    String[] old_AcInIncList = null;
    String[] old_AcOutIncList = null;
    String[] old_AcIntrIncList = null;

    if(!AvAcSettingsPanel.testMode && AvacSettings.mode == 1)
    {
      old_AcInIncList = AvAcConf.AcInIncList;
      // removeFromArray returns the original array when the entry is absent, so removing something
      // not listed is harmless but still saved.
      AvAcConf.AcInIncList = this.removeFromArray(AvAcConf.AcInIncList,
        strExt);
    }
    // in test mode the list is picked by whether the entry is empty
    else if(AvAcSettingsPanel.testMode ? strExt.equals("") : AvacSettings.mode == 2)
    {
      old_AcOutIncList = AvAcConf.AcOutIncList;
      AvAcConf.AcOutIncList = this.removeFromArray(AvAcConf.AcOutIncList,
        strExt);

      if(AvAcSettingsPanel.testMode)
      {
        old_AcIntrIncList = AvAcConf.AcIntrIncList;
        AvAcConf.AcIntrIncList = this.removeFromArray(AvAcConf.AcIntrIncList,
          strExt);
      }
    }
    else
    {
      old_AcIntrIncList = AvAcConf.AcIntrIncList;
      AvAcConf.AcIntrIncList = this.removeFromArray(AvAcConf.AcIntrIncList,
        strExt);
    }

    // As in the add methods, a failed save restores only the list of the current mode.
    boolean sav = this.avControl.save();

    if(!AvAcSettingsPanel.testMode)
    {
      if(sav)
        return;

      if(AvacSettings.mode == 1)
      {
        AvAcConf.AcInIncList = old_AcInIncList;
        return;
      }

      if(AvacSettings.mode == 2)
      {
        AvAcConf.AcOutIncList = old_AcOutIncList;
        return;
      }
    }
    else if(sav)
      AvAcConf.AcOutIncList = old_AcIntrIncList;

    // Reached outside test mode only for modes other than 1 and 2 after a failed save.
    AvAcConf.AcIntrIncList = old_AcIntrIncList;
  }

  /**
   * Used to remove entries from Exclude List
   */
  public void removeExcludeEntry(String strExt) throws
    ValidationFailureException
  {
    // Validation is identical to removeIncludeEntry; only the target lists differ.
    if(!AvAcSettingsPanel.testMode)
    {
      if(strExt == null)
      {
        String message = null;

        if(AvacSettings.mode == 1)
          message = (String)this.resources.get(decodeText(""));
        else if(AvacSettings.mode == 2)
          message = (String)this.resources.get(decodeText(""));
        else
          message = (String)this.resources.get(decodeText(""));

        throw new ValidationFailureException(message);
      }

      strExt = strExt.trim();

      if(strExt.equals(""))
      {
        String message = null;

        if(AvacSettings.mode == 1)
          message = (String)this.resources.get(decodeText(""));
        else if(AvacSettings.mode == 2)
          message = (String)this.resources.get(decodeText(""));
        else
          message = (String)this.resources.get(decodeText(""));

        throw new ValidationFailureException(message);
      }
    }

    String[] old_AcInExcList = null;
    String[] old_AcOutExcList = null;
    String[] old_AcIntrExcList = null;

    if(!AvAcSettingsPanel.testMode && AvacSettings.mode == 1)
    {
      old_AcInExcList = AvAcConf.AcInExcList;
      // Mode 1 edits the incoming exclude list; the snapshot allows rollback if saving fails.
      AvAcConf.AcInExcList = this.removeFromArray(AvAcConf.AcInExcList,
        strExt);
    }
    // in test mode the list is picked by whether the entry is empty
    else if(AvAcSettingsPanel.testMode ? strExt.equals("") : AvacSettings.mode == 2)
    {
      old_AcOutExcList = AvAcConf.AcOutExcList;
      AvAcConf.AcOutExcList = this.removeFromArray(AvAcConf.AcOutExcList,
        strExt);

      if(AvAcSettingsPanel.testMode)
      {
        old_AcIntrExcList = AvAcConf.AcIntrExcList;
        AvAcConf.AcIntrExcList = this.removeFromArray(AvAcConf.
          AcIntrExcList,
          strExt);
      }
    }
    else
    {
      old_AcIntrExcList = AvAcConf.AcIntrExcList;
      AvAcConf.AcIntrExcList = this.removeFromArray(AvAcConf.AcIntrExcList,
        strExt);
    }

    // Persists the edited exclude list; the branches below undo the edit on failure.
    boolean sav = this.avControl.save();

    if(!AvAcSettingsPanel.testMode)
    {
      if(sav)
        return;

      if(AvacSettings.mode == 1)
      {
        AvAcConf.AcInExcList = old_AcInExcList;
        return;
      }

      if(AvacSettings.mode == 2)
      {
        AvAcConf.AcOutExcList = old_AcOutExcList;
        return;
      }
    }
    else if(sav)
      AvAcConf.AcOutExcList = old_AcIntrExcList;

    // Outside test mode, restores the internal exclude list when modes other than 1 and 2 fail to
    // save.
    AvAcConf.AcIntrExcList = old_AcIntrExcList;
  }

  /**
   * Used to get the Names List from the Local Address Book
   */
  public ArrayList getAddressNames()
  {
    // A new AddressBookManager is created on every call, so the names always come from a fresh
    // lookup of the local address book.
    AddressBook addressBook = new AddressBookManager().getLocalAddressBook();

    ArrayList array_names = new ArrayList();
    // Each element is cast to String and trimmed before being added, so names with surrounding
    // spaces come back without them.
    Enumeration names = addressBook.getNames();
    boolean debug = AvAcSettingsPanel.testMode;
    Object name = null;

    // in test mode the first name is read without checking for it
    if(debug)
    {
      name = names.nextElement();
      array_names.add(((String)name).trim());
    }

    // Outside test mode this loop alone fills the list; an address book with no names yields an
    // empty list.
    while(names.hasMoreElements())
    {
      name = names.nextElement();
      array_names.add(((String)name).trim());
    }

    // in test mode the list itself is finally taken as a name, which fails the cast
    if(debug)
    {
      name = array_names;
      array_names.add(((String)name).trim());
    }

    // Returns a raw ArrayList of trimmed name strings in the enumeration's order.
    return array_names;
  }

  /**
   * Used to get the E-mail Address for a given name
   */
  public String getAddress2(String strName)
  {
    String list = "";
    AddressBook addressBook = new AddressBookManager().getLocalAddressBook();
    // The lookup is by exact name as passed; the empty initial value is replaced by whatever
    // getAddress returns.
    list = addressBook.getAddress(strName);
    return list;
  }

  /**
   * Activate/Deactivate AntiVirus/Attachment Control Services
   */
  public void setAvacEnabled(boolean avac_enabled)
  {
    // Both the flag and the activation date are snapshotted, because enabling also rewrites the
    // date.
    boolean old_avac_enabled = AvAcConf.avac_enabled;
    String old_active_since = AvAcConf.active_since;
    AvAcConf.avac_enabled = avac_enabled;

    // The date is stamped only when enabling; disabling keeps the earlier active_since value.
    if(avac_enabled)
      AvAcConf.active_since = AvacUtils.getCurrDate();

    // A failed save restores both the flag and the date.
    if(!this.avControl.save())
    {
      AvAcConf.avac_enabled = old_avac_enabled;
      AvAcConf.active_since = old_active_since;
    }
  }

  /**
   * Used to a set up the folders for quarantine and to
   * put infected email for cleaning process.
   */
  public void setQuarantineFolders(String vir_found_todo,
    String clean_fail_todo, String vir_found_quaranto,
    String clean_fail_quaranto)
  {
    // The four values are stored as given, without checks; note the parameter order differs from
    // the order of the fields assigned below.
    String old_vir_found_todo = AvAcConf.vir_found_todo;
    String old_vir_found_quaranto = AvAcConf.vir_found_quaranto;
    String old_clean_fail_todo = AvAcConf.clean_fail_todo;
    String old_clean_fail_quaranto = AvAcConf.clean_fail_quaranto;

    AvAcConf.vir_found_todo = vir_found_todo;
    AvAcConf.vir_found_quaranto = vir_found_quaranto;
    AvAcConf.clean_fail_todo = clean_fail_todo;
    AvAcConf.clean_fail_quaranto = clean_fail_quaranto;

    // A failed save puts all four folder settings back together.
    if(!this.avControl.save())
    {
      AvAcConf.vir_found_todo = old_vir_found_todo;
      AvAcConf.vir_found_quaranto = old_vir_found_quaranto;
      AvAcConf.clean_fail_todo = old_clean_fail_todo;
      AvAcConf.clean_fail_quaranto = old_clean_fail_quaranto;
    }
  }

  /**
   * Used to set the Administration Alert
   */
  public void setAlertSettings(boolean alert_admin, boolean alert_sender,
    boolean alert_receiver, boolean alert_other, String alert_other_email,
    boolean add_intrmail_foot, boolean add_outmail_foot,
    boolean add_inmail_foot)
  {
    // Eight alert and footer settings are snapshotted; the footer parameters arrive in internal,
    // outgoing, incoming order.
    boolean old_alert_admin = AvAcConf.alert_admin;
    boolean old_alert_sender = AvAcConf.alert_sender;
    boolean old_alert_receiver = AvAcConf.alert_receiver;
    boolean old_alert_other = AvAcConf.alert_other;
    String old_alert_other_email = AvAcConf.alert_other_email;
    boolean old_add_inmail_foot = AvAcConf.add_inmail_foot;
    boolean old_add_outmail_foot = AvAcConf.add_outmail_foot;
    boolean old_add_intrmail_foot = AvAcConf.add_intrmail_foot;
    AvAcConf.alert_admin = alert_admin;
    AvAcConf.alert_sender = alert_sender;
    AvAcConf.alert_receiver = alert_receiver;
    AvAcConf.alert_other = alert_other;
    AvAcConf.alert_other_email = alert_other_email;
    AvAcConf.add_inmail_foot = add_inmail_foot;
    AvAcConf.add_outmail_foot = add_outmail_foot;
    AvAcConf.add_intrmail_foot = add_intrmail_foot;

    // A failed save restores all eight values at once, so partial updates are not kept.
    if(!this.avControl.save())
    {
      AvAcConf.alert_admin = old_alert_admin;
      AvAcConf.alert_sender = old_alert_sender;
      AvAcConf.alert_receiver = old_alert_receiver;
      AvAcConf.alert_other = old_alert_other;
      AvAcConf.alert_other_email = old_alert_other_email;
      AvAcConf.add_inmail_foot = old_add_inmail_foot;
      AvAcConf.add_outmail_foot = old_add_outmail_foot;
      AvAcConf.add_intrmail_foot = old_add_intrmail_foot;
    }
  }

  /**
   *  Used to set the information required for carrying on update of
   *  the scan definitions.
   */
  public void setUpdateSettings(String def_update_mode, String def_update_hr,
    String def_update_min, String def_update_rtry, String def_username,
    String def_password, String primaryURL, String alternateURL)
  {
    // Three settings are ints, so the hour, minute and retry strings are parsed below before
    // saving.
    String old_def_username = AvAcConf.def_username;
    String old_def_password = AvAcConf.def_password;
    String old_primaryURL = AvAcConf.primaryURL;
    String old_alternateURL = AvAcConf.alternateURL;
    int old_def_update_hr = AvAcConf.def_update_hr;
    int old_def_update_min = AvAcConf.def_update_min;
    int old_def_update_rtry = AvAcConf.def_update_rtry;
    AvAcConf.def_username = def_username;

    // The stored password must be non-null here; setPassword is called only when the new text
    // differs from the stored one.
    if(!old_def_password.equals(def_password))
    {
      AvAcConf.setPassword(def_password);
    }

    AvAcConf.primaryURL = primaryURL;
    AvAcConf.alternateURL = alternateURL;
    // parseInt throws NumberFormatException for text such as "" or "7a"; the username, password
    // and URLs set above are then left in place, because the save and rollback are never reached.
    AvAcConf.def_update_hr = Integer.parseInt(def_update_hr);
    AvAcConf.def_update_min = Integer.parseInt(def_update_min);
    AvAcConf.def_update_rtry = Integer.parseInt(def_update_rtry);

    boolean sav = this.avControl.save();

    if(!sav)
    {
      AvAcConf.def_username = old_def_username;
      // Rollback writes the old password straight into the field rather than going through
      // setPassword.
      AvAcConf.def_password = old_def_password;
      AvAcConf.primaryURL = old_primaryURL;
      AvAcConf.alternateURL = old_alternateURL;
      AvAcConf.def_update_hr = old_def_update_hr;
      AvAcConf.def_update_min = old_def_update_min;
      AvAcConf.def_update_rtry = old_def_update_rtry;
    }
  }

  /**
   * Used to reset the selected statistics
   */
  public void resetSelectedStats(boolean reset_counters,
    boolean purge_log_inmail, boolean pure_log_intrmail,
    boolean purge_virus_log, boolean purge_clean_log,
    boolean purge_qtain_log)
  {
    // Five log names are built here; each flag below selects one of them.
    String log_inmail = decodeText("");
    String log_outmail = decodeText("");
    String log_virus = decodeText("");
    String log_clean = decodeText("");
    String log_qtain = decodeText("");

    // Counters are reset first, then the selected logs are purged in a fixed order.
    if(reset_counters)
      this.resetStats();

    if(purge_log_inmail)
      this.purgeLog(log_inmail);

    // The pure_log_intrmail flag selects the second name, the one held in log_outmail.
    if(pure_log_intrmail)
      this.purgeLog(log_outmail);

    if(purge_virus_log)
      this.purgeLog(log_virus);

    if(purge_clean_log)
      this.purgeLog(log_clean);

    if(purge_qtain_log)
      this.purgeLog(log_qtain);
  }

  /**
   * Used to set the various options & logging setting
   */
  public void setScanSettings(boolean scan_inmail, boolean scan_outmail,
    boolean scan_intrmail, boolean ac_inmail, boolean ac_outmail,
    boolean ac_intrmail, boolean download_mode, boolean log_inmail,
    boolean log_outmail, boolean log_intrmail, boolean log_level)
  {
    // Eleven settings are snapshotted so a failed save can restore every one of them.
    boolean old_scan_inmail = AvAcConf.scan_inmail;
    boolean old_scan_outmail = AvAcConf.scan_outmail;
    boolean old_scan_intrmail = AvAcConf.scan_intrmail;
    String old_download_mode = AvAcConf.download_mode;
    boolean old_ac_inmail = AvAcConf.ac_inmail;
    boolean old_ac_outmail = AvAcConf.ac_outmail;
    boolean old_ac_intrmail = AvAcConf.ac_intrmail;
    boolean old_log_inmail = AvAcConf.log_inmail;
    boolean old_log_outmail = AvAcConf.log_outmail;
    boolean old_log_intrmail = AvAcConf.log_intrmail;
    String old_log_lvl = AvAcConf.log_lvl;
    AvAcConf.scan_inmail = scan_inmail;
    AvAcConf.scan_outmail = scan_outmail;
    AvAcConf.scan_intrmail = scan_intrmail;

    // Outside test mode the boolean download_mode is mapped to one of two stored strings before
    // saving.
    if(!AvAcSettingsPanel.testMode)
    {
      if(download_mode)
      {
        AvAcConf.download_mode = decodeText("");
      }
      else
      {
        AvAcConf.download_mode = decodeText("");
      }
    }

    AvAcConf.ac_inmail = ac_inmail;
    AvAcConf.ac_outmail = ac_outmail;
    AvAcConf.ac_intrmail = ac_intrmail;
    AvAcConf.log_inmail = log_inmail;
    AvAcConf.log_outmail = log_outmail;
    AvAcConf.log_intrmail = log_intrmail;

    if(!AvAcSettingsPanel.testMode)
    {
      // Likewise the boolean log_level is turned into one of two stored level strings.
      if(log_level)
      {
        AvAcConf.log_lvl = decodeText("");
      }
      else
      {
        AvAcConf.log_lvl = decodeText("");
      }
    }
    else
      AvAcConf.log_lvl = decodeText("");

    // One save covers all eleven settings changed above.
    boolean sav = this.avControl.save();

    if(!AvAcSettingsPanel.testMode)
    {
      // A successful save outside test mode keeps all new values and ends here.
      if(sav)
        return;

      AvAcConf.scan_inmail = old_scan_inmail;
      AvAcConf.scan_outmail = old_scan_outmail;
      AvAcConf.scan_intrmail = old_scan_intrmail;
      AvAcConf.download_mode = old_download_mode;
      AvAcConf.ac_inmail = old_ac_inmail;
      AvAcConf.ac_outmail = old_ac_outmail;
      AvAcConf.ac_intrmail = old_ac_intrmail;
      AvAcConf.log_inmail = old_log_inmail;
      AvAcConf.log_outmail = old_log_outmail;
      // restored below through the same assignment used in test mode
      sav = old_log_intrmail;
    }

    AvAcConf.log_intrmail = sav;
    // Restores the log level after a failed save, alongside the internal logging flag restored
    // just above.
    AvAcConf.log_lvl = old_log_lvl;
  }

  /**
   * Used to reset the statistics
   */
  public void resetStats()
  {
    // All twenty-one counters and dates (seven per mail family) are snapshotted before reset.
    String old_inmail_activeSince = StatsConf.inmail_activeSince;
    int old_inmail_scanned = StatsConf.inmail_scanned;
    int old_inmail_acl_del = StatsConf.inmail_acl_del;
    int old_inmail_infected = StatsConf.inmail_infected;
    int old_inmail_cleaned = StatsConf.inmail_cleaned;
    int old_inmail_deleted = StatsConf.inmail_deleted;
    int old_inmail_qtained = StatsConf.inmail_qtained;
    String old_outmail_activeSince = StatsConf.outmail_activeSince;
    int old_outmail_scanned = StatsConf.outmail_scanned;
    int old_outmail_acl_del = StatsConf.outmail_acl_del;
    int old_outmail_infected = StatsConf.outmail_infected;
    int old_outmail_cleaned = StatsConf.outmail_cleaned;
    int old_outmail_deleted = StatsConf.outmail_deleted;
    int old_outmail_qtained = StatsConf.outmail_qtained;
    String old_intrmail_activeSince = StatsConf.intrmail_activeSince;
    int old_intrmail_scanned = StatsConf.intrmail_scanned;
    int old_intrmail_acl_del = StatsConf.intrmail_acl_del;
    int old_intrmail_infected = StatsConf.intrmail_infected;
    int old_intrmail_cleaned = StatsConf.intrmail_cleaned;
    int old_intrmail_deleted = StatsConf.intrmail_deleted;
    int old_intrmail_qtained = StatsConf.intrmail_qtained;
    // Each family gets a fresh activation date and all six of its counters are set to zero.
    StatsConf.inmail_activeSince = AvacUtils.getCurrDate();
    StatsConf.inmail_scanned = 0;
    StatsConf.inmail_acl_del = 0;
    StatsConf.inmail_infected = 0;
    StatsConf.inmail_cleaned = 0;
    StatsConf.inmail_deleted = 0;
    StatsConf.inmail_qtained = 0;
    StatsConf.outmail_activeSince = AvacUtils.getCurrDate();
    StatsConf.outmail_scanned = 0;
    StatsConf.outmail_acl_del = 0;
    StatsConf.outmail_infected = 0;
    StatsConf.outmail_cleaned = 0;
    StatsConf.outmail_deleted = 0;
    StatsConf.outmail_qtained = 0;
    StatsConf.intrmail_activeSince = AvacUtils.getCurrDate();
    StatsConf.intrmail_scanned = 0;
    StatsConf.intrmail_acl_del = 0;
    StatsConf.intrmail_infected = 0;
    StatsConf.intrmail_cleaned = 0;
    StatsConf.intrmail_deleted = 0;
    StatsConf.intrmail_qtained = 0;

    // Statistics are persisted with saveStats rather than save; on failure every field goes back
    // to its old value.
    if(!this.avControl.saveStats())
    {
      StatsConf.inmail_activeSince = old_inmail_activeSince;
      StatsConf.inmail_scanned = old_inmail_scanned;
      StatsConf.inmail_acl_del = old_inmail_acl_del;
      StatsConf.inmail_infected = old_inmail_infected;
      StatsConf.inmail_cleaned = old_inmail_cleaned;
      StatsConf.inmail_deleted = old_inmail_deleted;
      StatsConf.inmail_qtained = old_inmail_qtained;
      StatsConf.outmail_activeSince = old_outmail_activeSince;
      StatsConf.outmail_scanned = old_outmail_scanned;
      StatsConf.outmail_acl_del = old_outmail_acl_del;
      StatsConf.outmail_infected = old_outmail_infected;
      StatsConf.outmail_cleaned = old_outmail_cleaned;
      StatsConf.outmail_deleted = old_outmail_deleted;
      StatsConf.outmail_qtained = old_outmail_qtained;
      StatsConf.intrmail_activeSince = old_intrmail_activeSince;
      StatsConf.intrmail_scanned = old_intrmail_scanned;
      StatsConf.intrmail_acl_del = old_intrmail_acl_del;
      StatsConf.intrmail_infected = old_intrmail_infected;
      StatsConf.intrmail_cleaned = old_intrmail_cleaned;
      StatsConf.intrmail_deleted = old_intrmail_deleted;
      StatsConf.intrmail_qtained = old_intrmail_qtained;
    }
  }

  /**
   * Used to purge the selected log
   */
  void purgeLog(String log_name)
  {
    // Package-private; within this class it is called only from resetSelectedStats.
    Logger logger = null;

    try
    {
      // The manager lookup's result is dropped, and any exception from it is ignored, so only the
      // logger steps below affect the outcome.
      LogManager logManager = (LogManager)this.wunoAvac.GMgr(decodeText(""));
      logManager = null;
    }
    catch(Exception e)
    {
      if(AvAcSettingsPanel.testMode)
      {}
    }

    // The logger is opened by name, enabled, and then purged.
    logger = this.wunoAvac.opLg(log_name);
    logger.setEnabled(true);
    logger.purge();
  }

  /**
   * Used to retrieve a particular 'chunk' of log
   */
  public String getLogChunk(int logId, int chunkNo)
  {
    // The log id must be 1 to 5; each id maps to a file under WunoAvac.lgPt, and all use the same
    // second constructor argument, 100.
    String logFileName = "";

    LogDisplayerPlus logDisplayerPlus = null;

    switch(logId)
    {
      case 1:
        logFileName = WunoAvac.lgPt + decodeText("");
        logDisplayerPlus = new LogDisplayerPlus(logFileName, 100);
        break;

      case 2:
        logFileName = WunoAvac.lgPt + decodeText("");
        logDisplayerPlus = new LogDisplayerPlus(logFileName, 100);
        break;

      case 3:
        logFileName = WunoAvac.lgPt + decodeText("");
        logDisplayerPlus = new LogDisplayerPlus(logFileName, 100);
        break;

      case 4:
        logFileName = WunoAvac.lgPt + decodeText("");
        logDisplayerPlus = new LogDisplayerPlus(logFileName, 100);
        break;

      case 5:
        logFileName = WunoAvac.lgPt + decodeText("");
        logDisplayerPlus = new LogDisplayerPlus(logFileName, 100);
        break;
    }

    // For any other log id no displayer was created, so this call throws NullPointerException.
    int total_chunk = logDisplayerPlus.getNoOfChunks();

    // Requests past the end are clamped: asking for chunk 9 of 4 reads chunk 4.
    if(chunkNo > total_chunk)
      chunkNo = total_chunk;

    // A zero request, or zero total chunks, falls back to chunk 1; negative requests are not
    // adjusted.
    if(chunkNo == 0)
      chunkNo = 1;

    String[] inLogString = logDisplayerPlus.getChunk(chunkNo);
    StringBuffer outLogString = new StringBuffer();
    // Cleared on each call so the flag describes only the chunk read now.
    this.hasContent = false;

    for(int i = 0; i < inLogString.length; ++i)
    {
      // Lines that are blank after trimming are skipped; each kept line is followed by the
      // separator text.
      if(!inLogString[i].trim().equals(""))
      {
        this.hasContent = true;
        outLogString.append(inLogString[i] + decodeText(""));
      }
    }

    // Reports the clamped number, so a request for chunk 9 of 4 records 4, then the separator,
    // then 4.
    this.chunkInfo = "" + chunkNo + decodeText("") + total_chunk;

    return outLogString.toString();
  }

  /**
   * Appends the string to the array unless it is already there
   */
  private String[] appendToArray(String[] array, String string)
  {
    // The output is one slot longer than the input, ready for the new entry; both the array and
    // the string must be non-null.
    String[] outArray = new String[array.length + 1];
    boolean debug = AvAcSettingsPanel.testMode;

    // in test mode the loop runs one element past the end of the array
    for(int i = 0; debug ? i <= array.length : i < array.length; ++i)
    {
      // On a match the original array is returned untouched, so adding "bat" to ["exe","bat"]
      // gives the same array back.
      if(string.equals(array[i]))
        return array;

      outArray[i] = array[i];
    }

    // The new entry goes in the last slot: ["exe","bat"] plus "com" gives ["exe","bat","com"].
    outArray[array.length] = string;
    return outArray;
  }

  /**
   * replaces the old string from the array with new
   */
  private String[] replaceInArray(String[] array, String oldString,
    String newString)
  {
    // Copies into an array of the same length, replacing every element equal to oldString with
    // newString; ["exe","bat"] with "bat" to "com" gives ["exe","com"].
    String[] outArray = new String[array.length];
    boolean debug = AvAcSettingsPanel.testMode;

    // in test mode the loop runs one element past the end of the array
    for(int i = 0; debug ? i <= array.length : i < array.length; ++i)
    {
      if(oldString.equals(array[i]))
        outArray[i] = newString;
      else
        outArray[i] = array[i];
    }

    return outArray;
  }

  /**
   * removes the string from the array
   */
  private String[] removeFromArray(String[] array, String string)
  {
    // The first pass only records a matching index, to tell whether any element matches.
    int index_to_delete = -1;
    boolean debug = AvAcSettingsPanel.testMode;

    // in test mode the loop runs one element past the end of the array
    for(int i = 0; debug ? i <= array.length : i < array.length; ++i)
    {
      if(string.equals(array[i]))
        index_to_delete = i;
    }

    // Absent entries return the original array, so callers can compare references to detect no
    // change.
    if(index_to_delete == -1)
      return array;

    // The result is one shorter and keeps the remaining elements in order: removing "bat" from
    // ["exe","bat","com"] gives ["exe","com"].
    String[] outArray = new String[array.length - 1];

    int j = 0;

    for(int k = 0; k < array.length; ++k)
    {
      if(!string.equals(array[k]))
      {
        outArray[j] = array[k];
        j++;
      }
    }

    return outArray;
  }

  /**
   * Used to remove entries from the Include List of the current mode
   * without saving the configuration
   */
  public void removeIncludeEntryFromAll(String strExt) throws
    ValidationFailureException
  {
    // Same validation as the other list methods, but unlike them this one does not save the
    // configuration.
    if(!AvAcSettingsPanel.testMode)
    {
      if(strExt == null)
      {
        String message = null;

        if(AvacSettings.mode == 1)
          message = (String)this.resources.get(decodeText(""));
        else if(AvacSettings.mode == 2)
          message = (String)this.resources.get(decodeText(""));
        else
          message = (String)this.resources.get(decodeText(""));

        throw new ValidationFailureException(message);
      }

      strExt = strExt.trim();

      if(strExt.equals(""))
      {
        String message = null;

        if(AvacSettings.mode == 1)
          message = (String)this.resources.get(decodeText(""));
        else if(AvacSettings.mode == 2)
          message = (String)this.resources.get(decodeText(""));
        else
          message = (String)this.resources.get(decodeText(""));

        throw new ValidationFailureException(message);
      }
    }

    String[] old_AcInIncList = null;
    String[] old_AcOutIncList = null;
    String[] old_AcIntrIncList = null;

    // Only the in-memory list of the current mode is changed; mode 1 stops after the incoming
    // list.
    if(!AvAcSettingsPanel.testMode && AvacSettings.mode == 1)
    {
      old_AcInIncList = AvAcConf.AcInIncList;
      AvAcConf.AcInIncList = this.removeFromArray(AvAcConf.AcInIncList,
        strExt);

      if(!AvAcSettingsPanel.testMode)
        return;
    }

    // in test mode the list is picked by whether the entry is empty
    if(AvAcSettingsPanel.testMode ? strExt.equals("") : AvacSettings.mode == 2)
    {
      // Mode 2 edits only the outgoing include list, then returns.
      old_AcOutIncList = AvAcConf.AcOutIncList;
      AvAcConf.AcOutIncList = this.removeFromArray(AvAcConf.AcOutIncList,
        strExt);

      if(!AvAcSettingsPanel.testMode)
        return;
    }

    // Any other mode edits the internal include list.
    old_AcIntrIncList = AvAcConf.AcIntrIncList;
    AvAcConf.AcIntrIncList = this.removeFromArray(AvAcConf.AcIntrIncList,
      strExt);
  }

  /**
   * Used to remove entries from the Exclude List of the current mode
   * without saving the configuration
   */
  public void removeExcludeEntryFromAll(String strExt) throws
    ValidationFailureException
  {
    // Exclude counterpart of removeIncludeEntryFromAll, with the same validation and no save.
    if(!AvAcSettingsPanel.testMode)
    {
      if(strExt == null)
      {
        String message = null;

        if(AvacSettings.mode == 1)
          message = (String)this.resources.get(decodeText(""));
        else if(AvacSettings.mode == 2)
          message = (String)this.resources.get(decodeText(""));
        else
          message = (String)this.resources.get(decodeText(""));

        throw new ValidationFailureException(message);
      }

      strExt = strExt.trim();

      if(strExt.equals(""))
      {
        String message = null;

        if(AvacSettings.mode == 1)
          message = (String)this.resources.get(decodeText(""));
        else if(AvacSettings.mode == 2)
          message = (String)this.resources.get(decodeText(""));
        else
          message = (String)this.resources.get(decodeText(""));

        throw new ValidationFailureException(message);
      }
    }

    String[] old_AcInExcList = null;
    String[] old_AcOutExcList = null;
    String[] old_AcIntrExcList = null;

    // Mode 1 removes the entry from the incoming exclude list only, then returns.
    if(!AvAcSettingsPanel.testMode && AvacSettings.mode == 1)
    {
      old_AcInExcList = AvAcConf.AcInExcList;
      AvAcConf.AcInExcList = this.removeFromArray(AvAcConf.AcInExcList,
        strExt);

      if(!AvAcSettingsPanel.testMode)
        return;
    }

    // in test mode the list is picked by whether the entry is empty
    if(AvAcSettingsPanel.testMode ? strExt.equals("") : AvacSettings.mode == 2)
    {
      // Mode 2 touches only the outgoing exclude list.
      old_AcOutExcList = AvAcConf.AcOutExcList;
      AvAcConf.AcOutExcList = this.removeFromArray(AvAcConf.AcOutExcList,
        strExt);

      if(!AvAcSettingsPanel.testMode)
        return;
    }

    // Modes other than 1 and 2 edit the internal exclude list.
    old_AcIntrExcList = AvAcConf.AcIntrExcList;
    AvAcConf.AcIntrExcList = this.removeFromArray(AvAcConf.AcIntrExcList,
      strExt);
  }

  /**
   * Each character is XORed with the key character at its index modulo 5, so index 7 uses key[2];
   * applying the method twice returns the original text, and the output is as long as the input.
   */
  private static String decodeText(String encodedText)
  {
      final char[] key = {
                0x32,
                0x44,
                0x66,
                0x0D,
                0x48
        };
        char[] chars = encodedText.toCharArray();
        final int length = chars.length;
        for(int i = 0; i < length; i++)
        {
            chars[i] = (char) (chars[i] ^ key[i % 5]);
        }
        return(new String(chars));
  }
}
