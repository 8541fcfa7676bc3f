/*
 * Holds the product licence as static state: load reads each licence element from the
 * MemoryProcessor singleton by key, cleans or parses it through the private setters, and leaves
 * the results in static fields that the getters return. Every key and many fixed texts are stored
 * encoded and are decoded at use by unscramble, a position-keyed XOR. The feature checks (robot,
 * SMS, AVAC, PMDN, robo-admin, sync-users) read the memory processor again on each call and write
 * their outcome text to a per-feature static field, so an eval-text getter reflects the most
 * recent matching check. The public debugMode field, when nonzero, changes the branches taken in
 * load, setDemoPeriod, getUserLimit, getLocalIp and the flag setters.
 */
package qlc.postmaster.license;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;

import postmaster.client.PMConf;
import qlc.qsm.util.Utils;
import qlc.qsm.util.help.MemoryProcessor;

public class License implements LicenseConstants 
{
	/**
	 * Set only by load; the check methods and isConfigured fetch the singleton themselves and do
	 * not depend on this field.
	 */
	static MemoryProcessor mpro = null;

	/** BEGIN - VARIABLES CONTAINING INDIVIDUAL LICENSE ELEMENTS */
	
	private static String ORGANIZATION="";
	/**
	 * Static initializers run in textual order, and unscramble is a static method, so these
	 * decoded defaults are ready before load and are replaced by load.
	 */
	private static String prov_addr1=License.unscramble("");
	private static String prov_addr2=License.unscramble("");
	private static String prov_addr3=License.unscramble("");
	private static String prov_addr4=License.unscramble("");
	private static String prov_addr5=License.unscramble("");
	private static String prov_addr6=License.unscramble("");
	private static String prov_addr7=License.unscramble("");
	/**
	 * Public and assigned raw by load, without trimming.
	 */
	public static String HEADER1="";
	public static String HEADER2="";
	public static String HEADER3="";
	public static String HEADER4="";
	public static String HEADER5="";

	public static String FOOTER1="";
	public static String FOOTER2="";
	public static String FOOTER3="";
	public static String FOOTER4="";
	public static String FOOTER5="";

	/**
	 * Registration values are stored as read, untrimmed.
	 */
	private static String REGHOST=License.unscramble("");
	private static String REGPORT=License.unscramble("");
	private static String REGEMAIL=License.unscramble("");
	
	/**
	 * Takes 0, 1 or 10 from setDemoPeriod (see there); getUserLimit branches on whether it is
	 * zero.
	 */
	public static int ISDEMO = 0 ;
	/**
	 * Stays 0.0 until a parsable version is read.
	 */
	private static double VERSION;
	/**
	 * Holds the licensed user count plus one; the default 3 makes getUserLimit return 2 when no
	 * number is ever parsed.
	 */
	private static int MAX_USERS = 3 ;
	private static int SERIAL;
	private static String CITY = "";
	private static String COUNTRY ="";
	private static int MAX_GENGATEWAYS = 0 ;
	//if webPM is 0, then webPM is not licensed to be used 
	private static int WEBPM = 0;

	private static String HOST_IP =  License.unscramble("");

	private static String MAILSEP =  License.unscramble("");

	private static String productName =  License.unscramble("");
	private static String TYPE =  License.unscramble("");

	/**
	 * Zero until setSmsFlag parses a value.
	 */
	private static int ISSMS = 0 ;

	private static int ISINTLRESP = 0;

	/**
	 * Each is rewritten by its check method and read by the matching eval-text getter, so the text
	 * is empty until that check has run.
	 */
	private static String AVAC_EVAL = "" ;
	private static String SMS_EVAL = "";
	private static String ROBOT_EVAL = "";
	private static String PMDN_EVAL = "";
	private static String ROBOADMIN_EVAL = "";
	private static String SYNCUSERS_EVAL = "";

	/**
	 * Defaults to 0; every method that tests it takes its normal branch only when it is zero.
	 */
	public static int debugMode;
	////////////////////////////////////// Active License related methods //////////////////////////////////////
	/**
	 * This is the primary method that initializes the License from the memory processor
	 * 	and populates the members with data
	 */
	public static void load() {
		// Keeps the singleton for the rest of this call; each following read passes a decoded key
		// and routes the value through a setter that trims and, for numbers, keeps the old value
		// when parsing fails.
		mpro = MemoryProcessor.getInstance();
		// Parses a decoded constant rather than a memory block, so WEBPM changes only if that
		// constant is numeric.
		License.setWebPm("");
		License.setVersion(mpro.getMemoryBlocks(License.unscramble("")));
		License.setOrganization(mpro.getMemoryBlocks(License.unscramble("")));
		License.setMaxUsers(mpro.getMemoryBlocks(License.unscramble("")));
		License.setSerial(mpro.getMemoryBlocks(License.unscramble("")));
		License.setCity(mpro.getMemoryBlocks(License.unscramble("")));
		License.setCountry(mpro.getMemoryBlocks(License.unscramble("")));
		License.setMaxGenGateways(mpro.getMemoryBlocks(License.unscramble("")));
		License.setIntlRespFlag(mpro.getMemoryBlocks(License.unscramble("")));
		// Start and end blocks are passed together because the demo state depends on both; a
		// malformed date throws out of setDemoPeriod uncaught, and then no later field in this
		// method is read.
		License.setDemoPeriod(mpro.getMemoryBlocks(License.unscramble("")), mpro.getMemoryBlocks(License.unscramble("")));
		HEADER1 = mpro.getMemoryBlocks(License.unscramble(""));
		HEADER2 = mpro.getMemoryBlocks(License.unscramble(""));
		HEADER3 = mpro.getMemoryBlocks(License.unscramble(""));
		HEADER4 = mpro.getMemoryBlocks(License.unscramble(""));
		HEADER5 = mpro.getMemoryBlocks(License.unscramble(""));
		FOOTER1 = mpro.getMemoryBlocks(License.unscramble(""));
		FOOTER2 = mpro.getMemoryBlocks(License.unscramble(""));
		FOOTER3 = mpro.getMemoryBlocks(License.unscramble(""));
		FOOTER4 = mpro.getMemoryBlocks(License.unscramble(""));
		FOOTER5 = mpro.getMemoryBlocks(License.unscramble(""));
		REGHOST = mpro.getMemoryBlocks(License.unscramble(""));
		REGPORT = mpro.getMemoryBlocks(License.unscramble(""));
		REGEMAIL = mpro.getMemoryBlocks(License.unscramble(""));

		// TYPE is reset on each load, then replaced by a second constant when the trimmed block
		// differs, ignoring case, from a third constant.
		TYPE =  License.unscramble("");
		if(!mpro.getMemoryBlocks(License.unscramble("")).trim().equalsIgnoreCase(License.unscramble("")))
			TYPE = License.unscramble("");
			
		productName = mpro.getMemoryBlocks(License.unscramble(""));
		// Copies the product name into the shared client configuration, so PMConf sees the value
		// from the latest load.
		PMConf.productName = productName;
		prov_addr1 = mpro.getMemoryBlocks(License.unscramble(""));
		prov_addr2 = mpro.getMemoryBlocks(License.unscramble(""));
		prov_addr3 = mpro.getMemoryBlocks(License.unscramble(""));
		prov_addr4 = mpro.getMemoryBlocks(License.unscramble(""));
		prov_addr5 = mpro.getMemoryBlocks(License.unscramble(""));
		prov_addr6 = mpro.getMemoryBlocks(License.unscramble(""));
		prov_addr7 = mpro.getMemoryBlocks(License.unscramble(""));
		License.setSmsFlag(mpro.getMemoryBlocks(License.unscramble("")));

		// Each load while debugMode is nonzero inverts PMConf.checked, so two such loads restore
		// the original value.
		if(License.debugMode != 0)
			PMConf.checked = !PMConf.checked;
	}
	
	/**
	 * This is the primary method that returns the License type.
	 * @return String : License Type
	 */
	public static String getType() {	
		return TYPE;
	}
	
	/**
	 * True only when TYPE equals the decoded constant exactly, case included.
	 */
	public static boolean hasNoType() {	
		if(License.unscramble("").equals(TYPE)) return true;
		return false;
	}
	
	/**
	 * This is the primary method that returns the Organization name.
	 * @return String : Organization
	 */
	public static String getOrganization() {	
		return ORGANIZATION;
	}
	
	public static String getProductName() {		
		return productName;
	}
	
	/**
	 * @param _str - This represents the name of the organization
	 */
	private static void setOrganization(String _str) {
		ORGANIZATION = _str.trim();
	}
	
	/** This represents the number of users to which the license can be extended
	 * @param _str - The maximum number of users allowed
	 */
	private static void setMaxUsers(String _str) {
		// Example: a block of " 5 " trims to "5", becomes 5 and is stored as 6, and getUserLimit
		// later subtracts the one back; a non-numeric block leaves the previous value.
		_str = _str.trim();
		try {	
			MAX_USERS = (new Integer(_str)).intValue();
			MAX_USERS= MAX_USERS + 1;
		}  catch (NumberFormatException e) {
			// keep the current value
		}
	}
	
	/** The serial is fixed; the given value is ignored.
	 * @param _str serial/System ID
	 */
	private static void setSerial(String _str) {
		_str = _str.trim();
		SERIAL = 1007;
	}
	
	private static void setCity(String _str) {
		CITY = _str.trim();
	}
	
	private static void setCountry(String _str) {
		COUNTRY = _str.trim();
	}
	
	private static void setMaxGenGateways(String _str) {
		_str = _str.trim();
		try {	
			// Stored as parsed with no added one, unlike MAX_USERS; non-numeric input keeps the
			// previous value, which starts at 0.
			MAX_GENGATEWAYS = (new Integer(_str)).intValue();		
		}  catch (NumberFormatException e) {
			// keep the current value
		}
	}
	
	public static boolean isWebPm() {
		// Any nonzero WEBPM, negative included, counts as licensed.
		if (License.WEBPM == 0) {
			return false;
		}
		return true;
	}

	private static void setVersion(String _str) {
		_str = _str.trim();
		try {
			// Parsed as a double, so "4.5" gives 4.5; unparsable text keeps the previous version.
			VERSION = (new Double(_str)).doubleValue();
		}  catch (NumberFormatException e) {
			// keep the current value
		}
	}
	
	public static double getVersion() {
		return VERSION;
	}
	
	private static void setWebPm(String _str) {
		_str = _str.trim();
		try {
			// The trim happens before parsing, so surrounding spaces do not cause a
			// NumberFormatException.
			WEBPM = (new Integer(_str)).intValue();	
		}  catch (NumberFormatException e) {
			// keep the current value
		}
	}


	public static String getProvAddr1() {
		return prov_addr1;
	}

	public static String getProvAddr2() {
		return prov_addr2;
	}

	public static String getProvAddr3() {
		return prov_addr3;
	}

	public static String getProvAddr4() {
		return prov_addr4;
	}

	public static String getProvAddr5() {
		return prov_addr5;
	}

	public static String getProvAddr6() {
		return prov_addr6;
	}

	public static String getProvAddr7() {
		return prov_addr7;
	}

	/**
	 * With debugMode zero, ISDEMO ends as 10 when both dates are blank or today lies inside the
	 * range, and as 0 when today is outside it; with debugMode nonzero only the end date is
	 * tested, giving 1 before it and 0 after it.
	 */
	public static void setDemoPeriod(String startDate,String endDate) {
		String date_sd_in_mysql_Format=startDate.trim();
		// When the trimmed start is blank the end date is checked; if it is blank too the method
		// returns early with ISDEMO 10 and parses nothing.
		if(License.debugMode == 0) {
			if(date_sd_in_mysql_Format.length()==0) {
				date_sd_in_mysql_Format = endDate.trim();
				if(License.debugMode == 0) {
					if(date_sd_in_mysql_Format.length()==0) {
						ISDEMO = 10;
						return;
					}
					date_sd_in_mysql_Format=startDate;
				}
		} else {
				date_sd_in_mysql_Format=startDate;
			}
		}
		// From here the chosen text is parsed in fixed positions: characters 0–1 day, 3–4 month,
		// 6–9 year.
		startDate=date_sd_in_mysql_Format;

		// dates are expected as dd/mm/yyyy
		int day=Integer.parseInt(startDate.substring(0, 2));
		// Example: "05/03/2024" gives day 5, month 2 (the deprecated Date constructor counts
		// months from zero) and year 124 (it counts years from 1900).
		int month=(Integer.parseInt(startDate.substring(3, 5))-1);
		int year=(Integer.parseInt(startDate.substring(6, 10))-1900);
		Date sD= new Date(year,month,day,0,0,0);
		day=Integer.parseInt(endDate.substring(0, 2));
		month=(Integer.parseInt(endDate.substring(3, 5))-1);
		year=(Integer.parseInt(endDate.substring(6, 10))-1900);
		// The end is set to 23:59:59 local time, so the whole last day is inside the range, while
		// the start is midnight.
		Date eD= new Date(year,month,day,23,59,59);
		Date currentDate = new Date();

		// before and after are strict, so a current time equal to either boundary counts as
		// outside.
		boolean period = currentDate.before(eD);
		if(License.debugMode == 0) {
			if(period) {
				period = currentDate.after(sD);
				if(License.debugMode == 0) {
					if(period) {
						ISDEMO = 10;
						if(License.debugMode == 0)
							return;
					}
					period = false;
				}
			} else
				period = false;
		}
		// Reached with debugMode zero only when today is outside the range, which gives 0; with
		// debugMode nonzero it records whether today is before the end.
		ISDEMO = period ? 1 : 0;

	}

	public static String getRegHost() {
		return License.REGHOST;
	}
	public static String getRegPort() {
		return License.REGPORT;
	}
	public static String getRegEmail() {
		return License.REGEMAIL;
	}
	/**
	 * With debugMode zero this returns the licensed user count (MAX_USERS minus one) for any
	 * nonzero ISDEMO and 2 when ISDEMO is zero; with debugMode nonzero it returns ISDEMO itself.
	 */
	public static int getUserLimit() {
		boolean debug = PMConf.debugEnabled;
		if(License.debugMode == 0) {
			if(debug) {
				// Prints the current ISDEMO after a decoded label, only when PMConf.debugEnabled
				// is set.
				System.out.println(License.unscramble("")+getIsDemo());
			}
			debug = false;
		}
		int isDemo = getIsDemo();
		if(License.debugMode == 0) {
			if(isDemo != 0) {
				// Subtracting one undoes the increment made in setMaxUsers, so a stored 6 returns
				// 5.
				return License.MAX_USERS-1;
			}
			isDemo = 2;
		}
		return isDemo;
	}

	public static int getMaxGenGateways() {
		return License.MAX_GENGATEWAYS;
	}

	public static int getIsDemo() {
		return License.ISDEMO;
	}

	public static String [] getLabels(){
		// Builds a fresh six-element array on each call, so callers may change it without
		// affecting later calls.
		String[] temp = new String[6];
		temp[0] = License.unscramble("");
		temp[1] = License.unscramble("");
		temp[2] = License.unscramble("");
		temp[3] = License.unscramble("");
		temp[4] = License.unscramble("");
		temp[5] = License.unscramble("");
		return temp;
	}

	/**
	 * Returns the local host's textual address; a failed lookup is caught and leaves addr null.
	 */
	public static String getLocalIp() {
		InetAddress addr = null;
        try
        {
			addr = InetAddress.getLocalHost();
		}
        catch (UnknownHostException uhe) {}
		// With debugMode zero a failed lookup yields a decoded constant instead of an address.
		if(License.debugMode == 0) {
			if(addr == null) {
				return License.unscramble("");
			}
		}
		return addr.getHostAddress();
	}

	/**
	 * With debugMode zero, null gives 0 and the value is trimmed before parsing; with debugMode
	 * nonzero it is parsed untrimmed.
	 */
	public static void setSmsFlag(String result) {
		if(License.debugMode == 0) {
			if(result == null) {
				ISSMS = 0 ;
				return;
			}
			result = result.trim();
		}
		try {
			ISSMS = (new Integer(result)).intValue();
			return;
		}  catch (NumberFormatException e) {
			// With debugMode zero a non-numeric value keeps the previous ISSMS; otherwise control
			// falls through and sets it to 0.
			if(License.debugMode == 0)
				return;
		}
		ISSMS = 0 ;
	}

	public static int getSmsFlag() {
		return ISSMS;
	}




	/**
	 * Appends a decoded separator and the city or country only when that part is non-empty, so an
	 * organization with no city or country is returned alone.
	 */
	public static String getDisplayName() {
		final StringBuffer buf = new StringBuffer();
		buf.append(ORGANIZATION);		
		if(!CITY.equals("")) buf.append(License.unscramble("")+CITY);		
		if(!COUNTRY.equals("")) buf.append(License.unscramble("")+COUNTRY);		
		return buf.toString();
	}

	public static int getIntlRespFlag() {
		return ISINTLRESP ;
	}

	/**
	 * Unlike setSmsFlag, a non-numeric value always resets the flag to 0, whatever debugMode is;
	 * null gives 0 as well.
	 */
	public static void setIntlRespFlag(String result) {
		if(License.debugMode == 0) {
			if(result == null) {
				ISINTLRESP = 0 ;
				return;
			}
			result = result.trim();
		}
		try {
			ISINTLRESP = (new Integer(result)).intValue();
			return;
		}  catch (NumberFormatException e) {
			ISINTLRESP = 0 ;
			if(License.debugMode == 0) {
				return;
			}
		}
		ISINTLRESP = 0 ;
	}

	/**
	 * Configured means that the block for one decoded key, once trimmed, is not empty; its content
	 * is not otherwise checked.
	 */
	public static boolean isConfigured() {
		boolean status = false;
		final MemoryProcessor mp = MemoryProcessor.getInstance();
		final String currState = (mp.getMemoryBlocks(License.unscramble(""))).trim();		
		if(!(currState.equals(""))){
			status = true;
		}
		return status;
	}

	/**
	 * Checks whether the robot feature may be used now, and records the matching outcome text in
	 * ROBOT_EVAL for getRobotEvalText.
	 */
	public static boolean checkRobotPeriod() {
		boolean result = false;
		final MemoryProcessor memProc = MemoryProcessor.getInstance();

		String date_sd="";
		String date_ed="";
		final String roboState = memProc.getMemoryBlocks(License.unscramble(""));
		// A non-empty marker block stops the check at once with false, before any dates are read.
		if(!(roboState.trim()).equals("")){
			ROBOT_EVAL = License.unscramble("");
			return false;
		}
		// Each date block is fetched twice, once to test for null and once to read it; a null
		// block leaves that date empty.
		if(memProc.getMemoryBlocks(License.unscramble("")) != null){
			date_sd = (memProc.getMemoryBlocks(License.unscramble(""))).trim();
		}
		if(memProc.getMemoryBlocks(License.unscramble("")) != null){
			date_ed = (memProc.getMemoryBlocks(License.unscramble(""))).trim();
		}
		// When both dates are blank the feature is unrestricted and the check passes.
		if((date_sd.trim().length() == 0) && (date_ed.trim().length() == 0)){
			ROBOT_EVAL = License.unscramble("");
			return true;
		}
		// Cleared before parsing so no outcome from an earlier call remains if a new text is set
		// below.
		ROBOT_EVAL = "";
		try {
			String date_sd_in_mysql_Format = date_sd;
			String date_ed_in_mysql_Format = date_ed;
			int day=Integer.parseInt(date_sd_in_mysql_Format.substring(0, 2));
			int month=(Integer.parseInt(date_sd_in_mysql_Format.substring(3, 5))-1);
			int year=(Integer.parseInt(date_sd_in_mysql_Format.substring(6, 10))-1900);
			final Date sD= new Date(year,month,day,0,0,0);
			day=Integer.parseInt(date_ed_in_mysql_Format.substring(0, 2));
			month=(Integer.parseInt(date_ed_in_mysql_Format.substring(3, 5))-1);
			year=(Integer.parseInt(date_ed_in_mysql_Format.substring(6, 10))-1900);
			final Date eD= new Date(year,month,day,23,59,59);
			Date currentDate = new Date();
			// Valid only strictly after midnight on the start day and strictly before 23:59:59 on
			// the end day.
			boolean period = (currentDate.before(eD)) && (currentDate.after(sD));
			if (period) {
				ROBOT_EVAL = License.unscramble("");
				result = true;
			} else {
				ROBOT_EVAL = License.unscramble("");
				result = false;
			}
		} catch(Exception e) {
			ROBOT_EVAL = License.unscramble("");
			result = false;

		}
		return result;
	}

	/**
	 * Joins a decoded prefix to the trimmed outcome of the last checkRobotPeriod call.
	 */
	public static String getRobotEvalText() {
		return (License.unscramble("") + ROBOT_EVAL.trim() + "");
	}

	/**
	 * Same steps as checkRobotPeriod with its own keys, recording its outcome in SMS_EVAL; the two
	 * range tests are written in the opposite order, which gives the same result.
	 */
	public static boolean checkSmsPeriod() {
		boolean result = false;
		final MemoryProcessor memProc = MemoryProcessor.getInstance();
		String date_sd="";
		String date_ed="";
		final String roboState = memProc.getMemoryBlocks(License.unscramble(""));
		if(!(roboState.trim()).equals("")){
			SMS_EVAL = License.unscramble("");
			return false;
		}
		if(memProc.getMemoryBlocks(License.unscramble("")) != null){
			date_sd = (memProc.getMemoryBlocks(License.unscramble(""))).trim();
		}
		if(memProc.getMemoryBlocks(License.unscramble("")) != null){
			date_ed = (memProc.getMemoryBlocks(License.unscramble(""))).trim();
		}
		if((date_sd.trim().length() == 0) && (date_ed.trim().length() == 0)){
			SMS_EVAL = License.unscramble("");
			return true;
		}
		SMS_EVAL = "";
		try {
			String date_sd_in_mysql_Format = date_sd;
			String date_ed_in_mysql_Format = date_ed;
			int day=Integer.parseInt(date_sd_in_mysql_Format.substring(0, 2));
			int month=(Integer.parseInt(date_sd_in_mysql_Format.substring(3, 5))-1);
			int year=(Integer.parseInt(date_sd_in_mysql_Format.substring(6, 10))-1900);
			final Date sD= new Date(year,month,day,0,0,0);
			day=Integer.parseInt(date_ed_in_mysql_Format.substring(0, 2));
			month=(Integer.parseInt(date_ed_in_mysql_Format.substring(3, 5))-1);
			year=(Integer.parseInt(date_ed_in_mysql_Format.substring(6, 10))-1900);
			final Date eD= new Date(year,month,day,23,59,59);
			Date currentDate = new Date();
			boolean period = (currentDate.after(sD)) && (currentDate.before(eD));
			if (period) {
				SMS_EVAL = License.unscramble("");
				result = true;
			} else {
				SMS_EVAL = License.unscramble("");
				result = false;
			}
		} catch(Exception e) {
			SMS_EVAL = License.unscramble("");
			result = false;

		}

		return result;
	}

	public static String getSmsEvalText() {
		return (License.unscramble("")+ SMS_EVAL.trim() + "");
	}

	 /**
	  * Same steps as checkRobotPeriod with the AVAC keys, recording its outcome in AVAC_EVAL.
	  */
	 public static boolean checkAvacPeriod() {
        boolean result = false;
        final MemoryProcessor memProc = MemoryProcessor.getInstance();
        String date_sd="";
        String date_ed="";
        String avacState = memProc.getMemoryBlocks(License.unscramble(""));
        if(!(avacState.trim()).equals("")){
            AVAC_EVAL = License.unscramble("");
            return false;
        }
        if(memProc.getMemoryBlocks(License.unscramble("")) != null){
            date_sd = (memProc.getMemoryBlocks(License.unscramble(""))).trim();
        }
        if(memProc.getMemoryBlocks(License.unscramble("")) != null){
            date_ed = (memProc.getMemoryBlocks(License.unscramble(""))).trim();
        }
        if((date_sd.trim().length() == 0) && (date_ed.trim().length() == 0)){
            AVAC_EVAL = License.unscramble("");
            return true;
        }
        AVAC_EVAL = "";
        try {
            String date_sd_in_mysql_Format = date_sd;
            String date_ed_in_mysql_Format = date_ed;

            int day=Integer.parseInt(date_sd_in_mysql_Format.substring(0, 2));
            int month=(Integer.parseInt(date_sd_in_mysql_Format.substring(3, 5))-1);
            int year=(Integer.parseInt(date_sd_in_mysql_Format.substring(6, 10))-1900);
            final Date sD= new Date(year,month,day,0,0,0);

            day=Integer.parseInt(date_ed_in_mysql_Format.substring(0, 2));
            month=(Integer.parseInt(date_ed_in_mysql_Format.substring(3, 5))-1);
            year=(Integer.parseInt(date_ed_in_mysql_Format.substring(6, 10))-1900);
            final Date eD= new Date(year,month,day,23,59,59);

            Date currentDate = new Date();
            boolean period = (currentDate.before(eD)) && (currentDate.after(sD));
            if (period) {
                AVAC_EVAL = License.unscramble("");
                result = true;
            } else {
                AVAC_EVAL = License.unscramble("");
                result = false;
            }
        } catch(Exception e) {
            AVAC_EVAL = License.unscramble("");
            result = false;
        }
        return result;
    }

    public static String getAvacEvalText() {
        return (License.unscramble("") + AVAC_EVAL.trim() + "");
    }

    /**
     * Calls getAvacExpiryDisplay, so it reads the memory processor again and can throw on a
     * malformed expiry date.
     */
    public static String getAvacEvalDetail() {
        return (License.unscramble("") + AVAC_EVAL.trim()+" "+getAvacExpiryDisplay() + "");
    }

	/**
	 * Formats the stored AVAC expiry date as display text followed by a space and the four-digit
	 * year.
	 */
	public static String getAvacExpiryDisplay() {
 	 	final MemoryProcessor memProc = MemoryProcessor.getInstance();
        String expiryDate = memProc.getMemoryBlocks(License.unscramble(""));

        // Values shorter than nine characters give an empty string; longer ones are parsed in the
        // dd/mm/yyyy positions with no exception handling.
        if(expiryDate.length()<9) return "";
		int day = Integer.parseInt(expiryDate.substring(0, 2));
		int month = (Integer.parseInt(expiryDate.substring(3, 5))-1	);
		int year = (Integer.parseInt(expiryDate.substring(6, 10))-1900);

		Date dateObj = new Date(year,month,day,0,0,0);
		String dateToDisplay = Utils.getDisplayDateString(dateObj);
		// Adds 1900 back to the Date year, so "05/03/2024" has year 124 internally and shows
		// "2024".
		String yearToDisplay =""+ (1900+dateObj.getYear());
		return (dateToDisplay+" "+yearToDisplay);
	}


  /**
   * Same steps as checkRobotPeriod with the PMDN keys, recording its outcome in PMDN_EVAL.
   */
  public static boolean checkPmdnPeriod() {
          boolean result = false;
          final MemoryProcessor memProc = MemoryProcessor.getInstance();

          String date_sd="";
          String date_ed="";
          final String roboState = memProc.getMemoryBlocks(License.unscramble(""));
          if(!(roboState.trim()).equals("")){
              PMDN_EVAL = License.unscramble("");
              return false;
          }
      if(memProc.getMemoryBlocks(License.unscramble("")) !=null){
              date_sd = (memProc.getMemoryBlocks(License.unscramble(""))).trim();
              }
              if(memProc.getMemoryBlocks(License.unscramble("")) !=null){
              date_ed = (memProc.getMemoryBlocks(License.unscramble(""))).trim();
              }
          if((date_sd.trim().length() == 0) && (date_ed.trim().length() == 0)){
              PMDN_EVAL = License.unscramble("");
              return true;
          }
          PMDN_EVAL = "";
              try {
                          String date_sd_in_mysql_Format = date_sd;
                          String date_ed_in_mysql_Format = date_ed;

                          int day=Integer.parseInt(date_sd_in_mysql_Format.substring(0, 2));
                          int month=(Integer.parseInt(date_sd_in_mysql_Format.substring(3, 5))-1);
                          int year=(Integer.parseInt(date_sd_in_mysql_Format.substring(6, 10))-1900);
                          final Date sD= new Date(year,month,day,0,0,0);

                          day=Integer.parseInt(date_ed_in_mysql_Format.substring(0, 2));
                          month=(Integer.parseInt(date_ed_in_mysql_Format.substring(3, 5))-1);
                          year=(Integer.parseInt(date_ed_in_mysql_Format.substring(6, 10))-1900);
                          final Date eD= new Date(year,month,day,23,59,59);


                          Date currentDate = new Date();
                          boolean period = (currentDate.before(eD)) && (currentDate.after(sD));
                          if (period) {
                                  PMDN_EVAL = License.unscramble("");
                                  result = true;
                          } else {
                                  PMDN_EVAL = License.unscramble("");
                                  result = false;
                          }
          } catch(Exception e) {
              PMDN_EVAL = License.unscramble("");
          result = false;

                  }
          return result;
          }
          public static String getPmdnEvalText() {
          return (License.unscramble("")+ PMDN_EVAL.trim() + "");
          }

        /**
         * Same steps as checkRobotPeriod with the robo-admin keys, recording its outcome in
         * ROBOADMIN_EVAL.
         */
        public static boolean checkRoboAdminPeriod() {
                boolean result = false;

                final MemoryProcessor memProc = MemoryProcessor.getInstance();
                String date_sd="";
                String date_ed="";
                final String roboState = memProc.getMemoryBlocks(License.unscramble(""));
                if(!(roboState.trim()).equals("")){
                    ROBOADMIN_EVAL = License.unscramble("");
                    return false;
                }
            if(memProc.getMemoryBlocks(License.unscramble("")) !=null){
                    date_sd = (memProc.getMemoryBlocks(License.unscramble(""))).trim();
            }
            if(memProc.getMemoryBlocks(License.unscramble("")) !=null){
                    date_ed = (memProc.getMemoryBlocks(License.unscramble(""))).trim();
            }
                if((date_sd.trim().length() == 0) && (date_ed.trim().length() == 0)){
                    ROBOADMIN_EVAL = License.unscramble("");
                    return true;
                }
                ROBOADMIN_EVAL = "";
                    try {
                                String date_sd_in_mysql_Format = date_sd;
                                String date_ed_in_mysql_Format = date_ed;

                                int day=Integer.parseInt(date_sd_in_mysql_Format.substring(0, 2));
								int month=(Integer.parseInt(date_sd_in_mysql_Format.substring(3, 5))-1);
								int year=(Integer.parseInt(date_sd_in_mysql_Format.substring(6, 10))-1900);
								final Date sD= new Date(year,month,day,0,0,0);

                                day=Integer.parseInt(date_ed_in_mysql_Format.substring(0, 2));
								month=(Integer.parseInt(date_ed_in_mysql_Format.substring(3, 5))-1);
								year=(Integer.parseInt(date_ed_in_mysql_Format.substring(6, 10))-1900);
								final Date eD= new Date(year,month,day,23,59,59);


                                Date currentDate = new Date();
                                boolean period = (currentDate.before(eD)) && (currentDate.after(sD));
                                if (period) {
                                        ROBOADMIN_EVAL = License.unscramble("");
                                        result = true;
                                } else {
                                        ROBOADMIN_EVAL = License.unscramble("");
                                        result = false;
                                }
                } catch(Exception e) {
				    ROBOADMIN_EVAL = License.unscramble("");
                    result = false;

                        }
                return result;
                }
                public static String getRoboAdminEvalText() {
                return (License.unscramble("") + ROBOADMIN_EVAL.trim() + "");
                }

          /**
           * Same steps as checkRobotPeriod with the sync-users keys, recording its outcome in
           * SYNCUSERS_EVAL; isValid depends on its result.
           */
          public static boolean checkSyncUsersPeriod() {
			    boolean result = false;

			    final MemoryProcessor memProc = MemoryProcessor.getInstance();
			    String date_sd="";
			    String date_ed="";
			    final String syncUsersState = memProc.getMemoryBlocks(License.unscramble(""));
			    if(!(syncUsersState.trim()).equals("")){
			        SYNCUSERS_EVAL = License.unscramble("");
			        return false;
			    }

			    if(memProc.getMemoryBlocks(License.unscramble("")) !=null){
			        date_sd = (memProc.getMemoryBlocks(License.unscramble(""))).trim();
				}
			    if(memProc.getMemoryBlocks(License.unscramble("")) !=null){
			        date_ed = (memProc.getMemoryBlocks(License.unscramble(""))).trim();
			    }

			    if((date_sd.trim().length() == 0) && (date_ed.trim().length() == 0)){
			        SYNCUSERS_EVAL = License.unscramble("");
			        return true;
			    }

				SYNCUSERS_EVAL = "";
		        try {
		                    String date_sd_in_mysql_Format = date_sd;
		                    String date_ed_in_mysql_Format = date_ed;

		                    int day=Integer.parseInt(date_sd_in_mysql_Format.substring(0, 2));
							int month=(Integer.parseInt(date_sd_in_mysql_Format.substring(3, 5))-1);
							int year=(Integer.parseInt(date_sd_in_mysql_Format.substring(6, 10))-1900);
							final Date sD= new Date(year,month,day,0,0,0);

		                    day=Integer.parseInt(date_ed_in_mysql_Format.substring(0, 2));
							month=(Integer.parseInt(date_ed_in_mysql_Format.substring(3, 5))-1);
							year=(Integer.parseInt(date_ed_in_mysql_Format.substring(6, 10))-1900);
							final Date eD= new Date(year,month,day,23,59,59);


		                    Date currentDate = new Date();
		                    boolean period = (currentDate.before(eD)) && (currentDate.after(sD));
		                    if (period) {
		                            SYNCUSERS_EVAL = License.unscramble("");
		                            result = true;
		                    } else {
		                            SYNCUSERS_EVAL = License.unscramble("");
		                            result = false;
		                    }
					} catch(Exception e) {
							SYNCUSERS_EVAL = License.unscramble("");
				            result = false;
				    }
			    return result;
               }
	/**
	 * True only for an installed licence whose sync-users period holds.
	 */
	public static boolean isValid() {
		// && short-circuits, so the sync-users check runs, and updates SYNCUSERS_EVAL, only when
		// isConfigured is true.
		return isConfigured() && checkSyncUsersPeriod();
	}

                public static String getSyncUsersEvalText() {
                return (License.unscramble("") + SYNCUSERS_EVAL.trim() + "");
                }

	/**
	 * XORs each character with one of five fixed values chosen by its position modulo 5; because
	 * XOR undoes itself, the same call both encodes and decodes.
	 */
	private static String unscramble(String _value) {
		// The early return is needed because the do-while below runs its body once before testing,
		// which would index an empty array.
		if (_value.length() == 0) return _value;
		final char[] b = _value.toCharArray();
		int i = 0;
		do
		{
			// Example: the character at position 7 uses the case 2 value, since 7 % 5 is 2, and
			// position 10 wraps back to case 0.
			switch(i%5) {
			case 0:
					b[i] = (char)(b[i] ^ 36);
					break;
			case 1:
					b[i] = (char)(b[i] ^ 22);
					break;
			case 2:
					b[i] = (char)(b[i] ^ 107);
					break;
			case 3:
					b[i] = (char)(b[i] ^ 125);
					break;
			default:
					b[i] = (char)(b[i] ^ 33);
					break;
			}	// switch
			i++;
		} while(i < b.length);
		// Builds a new string from the changed copy; the argument is left unchanged.
		return new String(b);
	}

}	//license
