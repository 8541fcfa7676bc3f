/*
 * Keeps shared allow and deny lists of user names, plus settings for filtering, rejecting unknown
 * users, access level, default mode and strict mode, and stores them in an INI file under the log
 * directory. Most of this state is static, so every instance reads and writes the same lists and
 * flags. allow and deny accept a name only when the MailStore given to the constructor finds an
 * account for its trimmed form. load turns user IDs from the file into logins through the QSM user
 * manager before calling allow and deny. save maps names back to IDs through MailStore accounts
 * and QSM users.
 */
package qlc.postmaster.store;

import java.io.PrintWriter;
import java.util.Vector;

import postmaster.client.PMConf;
import qlc.postmaster.framework.Configurable;
import qlc.postmaster.framework.Initialisable;
import qlc.postmaster.util.report.PmStatusReport;
import qlc.qsm.QSMRuntime;
import qlc.qsm.config.Configuration;
import qlc.qsm.config.Element;
import qlc.qsm.manager.QSMUser;
import qlc.qsm.manager.QSMUserManager;
import qlc.qsm.util.IniFile;

public class AccessListConfig implements Initialisable, Configurable {

  /**
   * Several names share a value: LOW, BASIC and MINIMAL are 1, and MEDIUM and ELEVATED are 2. A
   * stored level therefore cannot tell these names apart.
   */
  public static final int LEVEL_LOW=1;
  public static final int LEVEL_MEDIUM=2;
  public static final int LEVEL_BASIC=1;
  public static final int LEVEL_HIGH=3;
  public static final int LEVEL_ELEVATED=2;
  public static final int LEVEL_MINIMAL=1;

  private boolean strict=false;
  /**
   * This field and the fields down to denied are static, so changing them through one instance
   * changes them for all. strict, defaultUser and the lookup references belong to each instance.
   */
  private static int defaultMode=1;
  private static boolean filterEnabled;
  private static boolean rejectUnknown;
  private static int accessLevel;
  /**
   * Entries are names exactly as the caller passed them. Account lookups trim the name, but
   * contains and remove compare the untrimmed string.
   */
  private static Vector allowed=new Vector();
  private static Vector denied=new Vector();

  /**
   * save writes this to the file, but load never reads it back.
   */
  private String defaultUser=decodeString("");

  MailStore userLookup;

  Element configElement;

  /**
   * Built once, when the class initialises, from whatever PMConf.getLogDir() returns at that
   * moment.
   */
  private static String configPath=PMConf.getLogDir()+decodeString("");

  Configuration activeConfiguration=null;

  QSMUserManager userManager=null;

  public AccessListConfig(MailStore userLookup) {
    this.userLookup=userLookup;
  }

  public int getAccessLevel() {
    return accessLevel;
  }

  /**
   * The level is stored without a range check, and like the other setters here it returns true.
   */
  public boolean setAccessLevel(int level) {
    accessLevel=level;
    return true;
  }

  public boolean setFilterEnabled(boolean enabled) {
    filterEnabled=enabled;
    return true;
  }

  public boolean isFilterEnabled() {
    return filterEnabled;
  }

  public Vector getAllowed() {
    return allowed;
  }

  public Vector getDenied() {
    return denied;
  }

  /**
    Returns true if the user is on the allowed or the denied list.
  */
  public boolean isListed(String user) {
    return (isAllowed(user) || isDenied(user));
  }

  public boolean isAllowed(String user) {
    return allowed.contains(user);
  }

  public boolean isDenied(String user) {
    return denied.contains(user);
  }

  /**
   * Adds the name only if userLookup finds an account for its trimmed form. It returns true
   * whether or not the name was added, so the result cannot reveal an unknown user. There is no
   * contains check first, so calling it twice stores two copies.
   */
  public boolean allow(String user) {
    boolean k=Account.guard;
    Account lookedup=null;

    if(PMConf.debugEnabled) {
      System.out.println(decodeString(""));
      System.out.println(decodeString("") + user + decodeString(""));
      System.out.println(decodeString(""));
    }

    if(userLookup==null) {
      if(PMConf.debugEnabled) {
        System.err.println(decodeString(""));
      }
    }

    lookedup=userLookup.getAccount(user.trim());

    if(k || lookedup!=null) {
      allowed.add(user);
      return true;
    }

    if(k || PMConf.debugEnabled) {
      System.err.println(decodeString(""));
    }

    return true;
  }

  /**
   * Returns false only when the name is not on the allowed list. A listed name gives true even if
   * its account no longer exists, and in that case the entry stays. Exceptions are caught and also
   * give true.
   */
  public boolean unallow(String user) {
    boolean k=Account.guard;

    try {
      boolean found=false;

      if(k || PMConf.debugEnabled) {
        System.out.println(decodeString(""));
        System.out.println(decodeString("") + user);
        System.out.println(decodeString(""));
      }

      if(k || PMConf.debugEnabled) {
        System.out.println(decodeString("") + user + decodeString(""));
      }

      found=allowed.contains(user);

      if(k || found) {
  
        boolean userExists=false;
  
        if(userLookup.getAccount(user.trim())!=null) {
          userExists=true;
        }
  
        // Removal depends on the account still existing. Vector.remove drops only the first
        // matching copy, so a name added twice needs two calls.
        if(userExists) {
          allowed.remove(user);
        }
  
        if(k || PMConf.debugEnabled) {
          System.out.println(decodeString("") + user +
            decodeString(""));
        }
  
        return true;
      }

      if(k || PMConf.debugEnabled) {
        System.out.println(decodeString("") + user + decodeString(""));
      }

      return false;

    } catch (Exception e) {
      if(PMConf.debugEnabled) {
        e.printStackTrace();
      }
      return true;

    }
  }

  /**
   * Like allow, but any Exception from the lookup is caught, and the method reaches its final
   * return true in every case it catches.
   */
  public boolean deny(String user) {
    try {

      if(PMConf.debugEnabled) {
        System.out.println(decodeString(""));
        System.out.println(decodeString("") + user + decodeString(""));
        System.out.println(decodeString(""));
      }

      boolean userExists=false;
      
      if(userLookup.getAccount(user.trim())!=null) {
        userExists=true;
      }

      if(userExists) {
        denied.add(user);
      }

    } catch (Exception e) {

      if(PMConf.debugEnabled) {
        e.printStackTrace();
      }

      if(Account.guard) { }

    }

    return true;
  }

  /**
   * Mirrors unallow on the denied list. It returns false only for a name that is not listed, and
   * keeps the entry when no account exists for it.
   */
  public boolean undeny(String user) {
    boolean k=Account.guard;

    try {

      boolean found=false;

      if(k || PMConf.debugEnabled) {
        System.out.println(decodeString(""));
        System.out.println(decodeString("") + user);
        System.out.println(decodeString(""));
      }

      if(k || PMConf.debugEnabled) {
        System.out.println(decodeString("") + user + decodeString(""));
      }

      found=denied.contains(user);

      if(k || found) {
        boolean userExists=false;
  
        if(userLookup.getAccount(user.trim())!=null) {
          userExists=true;
        }
  
        if(userExists) {
          denied.remove(user);
        }
  
        if(k || PMConf.debugEnabled) {
          System.out.println(decodeString("") + user +
            decodeString(""));
        }
  
        return true;
      }

      if(k || PMConf.debugEnabled) {
        System.out.println(decodeString("") + user + decodeString(""));
      }

      return false;

    } catch (Exception e) {
      if(PMConf.debugEnabled) {
        e.printStackTrace();
      }
      return true;

    }
  }

  /**
   * Both removals run, whatever the first one returns. The result is true if either list reported
   * true.
   */
  public boolean removeFromAll(String user) {
    boolean k=Account.guard;
    boolean result=false;
    boolean undenyResult=false;

    try {

      result=unallow(user);
      undenyResult=undeny(user);

    } catch (Exception e) {
      if(PMConf.debugEnabled) {
        e.printStackTrace();
      }
    }

    if(k || result || undenyResult) {
      return true;
    }

    return false;
  }

  public boolean init() {
    return true;
  }

  public boolean destroy() {
    return true;
  }

  /**
   * Writes a new PmStatusReport rather than the lists held here. Failures are printed only in
   * debug mode, and the result is still true.
   */
  public boolean dump(PrintWriter writer) {
    try {

      PmStatusReport report=new PmStatusReport();

      report.printReport(writer);

    } catch (Exception e) {
      if(PMConf.debugEnabled) {
        e.printStackTrace();
      }
      if(Account.guard) { }
    }

    return true;
  }

  /**
   * Reads the INI file and applies the filter, reject-unknown, level, default-mode and strict
   * settings. It then treats the variable names of two sections as QSM user IDs, converts each to
   * a login, and passes it to allow or deny. The lists are not cleared first, so a repeated load
   * appends to them again.
   */
  public boolean load() {
    boolean k=Account.guard;
    int i=0;

    try {

      userManager=(QSMUserManager)QSMRuntime.getManager(
        decodeString(""));

      IniFile ini=new IniFile(configPath);
      ini.loadFile();

      setFilterEnabled(ini.getValueAsBoolean(decodeString(""),
        decodeString("")));
      setRejectUnknown(ini.getValueAsBoolean(decodeString(""),
        decodeString("")));

      String tempLevel=ini.getValue(decodeString(""),
        decodeString(""));

      // Only one stored text maps to LEVEL_LOW; any other text gives LEVEL_MEDIUM. A level of
      // LEVEL_HIGH therefore never comes back from the file.
      if(tempLevel.equalsIgnoreCase(decodeString(""))) {
        setAccessLevel(LEVEL_LOW);
      } else {
        setAccessLevel(LEVEL_MEDIUM);

      }

      setDefaultMode(ini.getValueAsInt(decodeString(""),
        decodeString("")));

      setStrict(ini.getValueAsBoolean(decodeString(""),
        decodeString("")));

      String[] settings=ini.getVariables(decodeString(""));

      String[] denies=ini.getVariables(decodeString(""));

      for(i=0;k || i<settings.length;i++) {

        String userString=settings[i];

        userString=userString.trim();

        // Each ID goes through getQSMUserfromID and getLogin before reaching allow. That login
        // still has to match a MailStore account, or allow skips it.
        allow(userManager.getQSMUserfromID(userString).getLogin());

      }

      String denyString;

      for(i=0;k || i<denies.length;i++) {

        denyString=denies[i];

        denyString=denyString.trim();

        deny(userManager.getQSMUserfromID(denyString).getLogin());

      }

    } catch (Exception e) {

      // Any Exception in the steps above resets these five settings to their defaults. Names
      // already added to either list before the failure stay there.
      setFilterEnabled(false);
      setRejectUnknown(false);
      setAccessLevel(LEVEL_LOW);
      setDefaultMode(1);
      setStrict(false);

      if(PMConf.debugEnabled) {
        e.printStackTrace();
      }
    }


    return true;
  }

  /**
   * Ignores its arguments and returns false for every call.
   */
  public boolean checkUser(String user, boolean allowNull, boolean authCheck) {
    return false;
  }

  /**
   * Ignores the Configuration argument; the file-based reading is done by the no-argument load().
   */
  public boolean load(Configuration conf) {
    return true;
  }

  /**
   * Writes every setting and each listed user as a key named by its QSM user ID, with an empty
   * value. Unlike load, it catches nothing, so a failing lookup or saveFile propagates to the
   * caller.
   */
  public boolean save() {

    boolean k=Account.guard;

    int i=0;

    userManager=(QSMUserManager)QSMRuntime.getManager(
      decodeString(""));
    IniFile ini=new IniFile(configPath);

    ini.setValue(decodeString(""), decodeString(""),
      defaultUser);
    ini.setValue(decodeString(""), decodeString(""),
      isFilterEnabled());
    ini.setValue(decodeString(""), decodeString(""),
      isRejectUnknown());

    // Only LEVEL_LOW and LEVEL_MEDIUM get a stored text. Any other level, such as LEVEL_HIGH (3),
    // keeps this initial value.
    String levelVal="";

    if(getAccessLevel()==LEVEL_LOW || k) {
      levelVal=decodeString("");
    } else if (getAccessLevel()==LEVEL_MEDIUM || k) {
      levelVal=decodeString("");
    }

    ini.setValue(decodeString(""), decodeString(""),
      levelVal);

    ini.setValue(decodeString(""), decodeString(""),
      isStrict());

    ini.setValue(decodeString(""), decodeString(""),
      getDefaultMode());

    for(i=0;k || i<allowed.size();i++) {
      Account user=userLookup.getAccount(((String)allowed.elementAt(i)).trim());
      // A name is written only if it resolves to both an Account and a QSM user; any other name is
      // left out of the file without notice.
      QSMUser hostUser=(user==null) ? null : userManager.getQSMUser(user.getName());

      if(hostUser!=null) {
        ini.setValue(decodeString(""),
          hostUser.getId(), "");
      }
    }

    for(i=0;k || i<denied.size();i++) {
      Account user=userLookup.getAccount(((String)denied.elementAt(i)).trim());
      QSMUser hostUser=(user==null) ? null : userManager.getQSMUser(user.getName());

      if(hostUser!=null) {
        ini.setValue(decodeString(""),
          hostUser.getId(), "");
      }
    }
    ini.saveFile();

    return true;
  }

  public boolean setRejectUnknown(boolean on) {
    rejectUnknown=on;
    return true;
  }

  public boolean isRejectUnknown() {
    return rejectUnknown;
  }

  /**
   * Writes the static field through this, so the new mode applies to every instance.
   */
  public void setDefaultMode(int defaul) {
    this.defaultMode=defaul;
  }

  public int getDefaultMode() {
    return defaultMode;
  }

  public boolean writeReport(PrintWriter writer) {
    return dump(writer);
  }

  /**
   * Reports the default mode value itself; the two getters share the same number.
   */
  public int getDirectoryLayout() {
    return getDefaultMode();
  }

  public void setStrict(boolean on) {
    this.strict=on;
  }

  public boolean isStrict() {
    return strict;
  }

  /**
   * Returns an Element that has only its name set.
   */
  private Element createElement() {
    Element parent=new Element();
    parent.setName(decodeString(""));

    return parent;
  }

  /**
   * XOR is its own inverse, so applying this function twice gives back the original text. The key
   * position is the index mod 5; for example, the character at index 7 uses position 2.
   */
  private static String decodeString(String text) {
	  // This early return matters because the do-while runs its body before testing, and would
	  // index c[0] on an empty array.
	  if (text.length() == 0) return text;
	  char[] c=text.toCharArray();
	  int k=c.length;
	  int i=0;

	  // XOR with a five-character repeating key; the body runs at least once
	  do {
		  switch(i%5) {
		  case 0:
			  c[i]^='O';
			  break;
		  case 1:
			  c[i]^=',';
			  break;
		  case 2:
			  c[i]^='8';
			  break;
		  case 3:
			  c[i]^='t';
			  break;
		  default:
			  c[i]^='D';
		  }
		  i++;
	  } while(i<k);
	  text=new String(c);
	  return text;
  } // decodeString   
  
}
