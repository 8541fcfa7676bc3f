/*
 * Wraps the mail server's registry, license, log, configuration and account-store services behind
 * one instance, and adds static routines for resetting a stored password and reading an end date.
 * The constructor looks up the settings and log managers in the PostMasterBootstrap registry and
 * stores the MemoryProcessor singleton in a static field that the static date methods also read.
 * Account administration is a staged sequence: prepAcnt fetches the account store and creates a
 * fresh MailRule, the setters fill it in, then addAcnt and sv add and persist it. resetPass runs
 * license loading, sanitizing and server start before it changes the password.
 */
package qlc.postmaster.wuno;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.internet.MimeMessage;

import postmaster.client.PMConf;
import postmaster.client.PostMaster;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.framework.PostmasterSettings;
import qlc.postmaster.framework.plus.ModuleManager;
import qlc.postmaster.framework.plus.PlusServiceManager;
import qlc.postmaster.license.License;
import qlc.postmaster.mail.process.ActionRunner;
import qlc.postmaster.store.Account;
import qlc.postmaster.store.MailRule;
import qlc.postmaster.store.MailStore;
import qlc.postmaster.util.ConfigStore;
import qlc.postmaster.util.Sanitizer;
import qlc.postmaster.util.StringValueHolder;
import qlc.postmaster.util.MailUtils;
import qlc.qsm.config.Element;
import qlc.qsm.config.QSMConfiguration;
import qlc.qsm.config.WriteConfiguration;
import qlc.qsm.license.LicenseException;
import qlc.qsm.log.LogManager;
import qlc.qsm.log.Logger;
import qlc.qsm.log.SocketStatusWriter;
import qlc.qsm.util.Matcher;
import qlc.qsm.util.help.MemoryProcessor;

public class WunoAvac {

	Matcher myMatcher;
	WriteConfiguration writeConfig;

	MailStore accountManager;
	MailRule sysacnt;
	PostmasterSettings  DMManager;
	LogManager logManager;
    /**
     * Static and shared by all instances; it is assigned only in the constructor, so the static
     * avEndDownloadDate and getDownLoadDateDiff need at least one instance to have been built
     * first.
     */
    static MemoryProcessor mpro = null; 
	public static final String gpmn = PMConf.productName;
	public static final String gpmh = PMConf.installDir;
	public static final String gcPt = PMConf.getLogDir();
	public static final String lgPt = PMConf.getSpoolDir();
	public static final String gtp = PMConf.getWorkDir();
	public static final String gpp = PMConf.getDataDir();
	public static final String LGMGR = "";
	public static final String DMMGR = "";
	/**
	 * Mutable flag shared with WunoLogBridge; resetPass, reset, getMProsRtype and getAccountMap
	 * read it, and getMProsRtype can invert it.
	 */
	public static boolean bypassFlag = false ; 

	public static final int acntPrty=2;
	public static final int acntTypA=1;	
	public static final int acntTypG=3;
	/**
	 * If any lookup throws, the exception is printed and swallowed, so later fields stay null and
	 * methods using DMManager or logManager fail when called.
	 */
	public WunoAvac() {
		try {
			myMatcher= new Matcher();
			writeConfig=new WriteConfiguration();
			DMManager = (PostmasterSettings) PostMasterBootstrap
			.getRegistered(decodeText(""));
			logManager = (LogManager) PostMasterBootstrap
			.getRegistered(decodeText(""));
			mpro = MemoryProcessor.getInstance();
		} catch (Exception e) {
			System.out.println(decodeText("")+e);
			if(bypassFlag) {
			}
		}
	}
	/**
	 * Returns a new, empty table on every call.
	 */
	public Hashtable pLS(){
		return new Hashtable();
	}
	public boolean isAVE(){
		return License.checkAvacPeriod();
	}
	public String isAVEv(){
		return License.getAvacEvalText();
	}
	public boolean isMtch(String dom, String recip){
		return myMatcher.match(dom,recip);
	}
	public void mkDoc(Element e){
		writeConfig.makeDocument(e);	
	}
	public void wrDsCl(String s){
		writeConfig.writeToDiskClear(s);
	}
	public Element gtPCC(String s) throws Exception{
		return QSMConfiguration.getQSMConfigurationClear(s);
	}
	/**
	 * With recipients the message is forwarded through a new ActionRunner; the one-argument
	 * overload below saves it instead.
	 */
	public boolean gnAVMg(MimeMessage mime, Address[]recip){
		ActionRunner ar = new ActionRunner();
		return (ar.forwardMessage(mime, recip));
	}
	public boolean gnAVMg(MimeMessage mime){
		ActionRunner ar = new ActionRunner();
		return (ar.saveMessage(mime));
	}
	public ModuleManager PSMGiGmm(){
		return PlusServiceManager.getInstance().getModuleManager();
	}
	/**
	 * Any exception from the lookup, including a null DMManager, is caught and printed, so the
	 * method returns false rather than throwing despite its throws clause.
	 */
	public boolean ISEmLc(String dom) throws Exception{
		boolean result=false;
		try{
			result= DMManager.isValidAddress(dom);
		}catch(Exception x){
			System.out.println(decodeText(""));
			if(bypassFlag){
			}
		}
		return result;
	}
	public String gtDfDn(){
		return DMManager.getDefaultAccount();
	}
	public Object GMgr(String key){
		return PostMasterBootstrap.getRegistered(key);
	}
	public boolean adLTgt(String key, String path){
		return logManager.addLogTarget(key,path);
	}
	public boolean adAlLg(String key){
		return logManager.addAllowedLog(key);
	}
	public Logger opLg(String key){
		return logManager.openLog(key);
	}
	public void clLg(String key){
		logManager.closeLog(key);
	}
	public void cpStr(InputStream in, OutputStream out){
		// Copy failures are swallowed, so the caller cannot tell a partial copy from a complete
		// one.
		try{qlc.qsm.util.Utils.copyStream(in,out);}catch(Exception x){
			if(bypassFlag){
			}
		}
	}
	public boolean pgFl(String dir){
		// The directory is printed only when PMConf.debugEnabled is set; the result is whatever
		// Sanitizer.purgeFiles reports.
		if(PMConf.debugEnabled) System.out.println(decodeText("")+dir+"");
		return Sanitizer.purgeFiles(dir);
	}
	public String rplcstr(String str,String find,String substit){
		return	qlc.qsm.util.Utils.replaceString(str, find, substit);
	}
	public boolean chkUsr(String usr, String pwd){
		return ((MailStore) PostMasterBootstrap.getRegistered(decodeText(""))).checkUser(usr,pwd);
	}

	public static String adte(){
		return MailUtils.asctime();
	}

	/*								AVAC admin							*/
	public void prepAcnt(){
		// Must run before any setter below or addAcnt, since they all dereference sysacnt and
		// accountManager.
		this.accountManager = (MailStore) PostMasterBootstrap.getRegistered(decodeText(""));
		this.sysacnt= new MailRule();
	}
	/**
	 * Each setter forwards one value to the staged sysacnt; nothing reaches the store until
	 * addAcnt and sv run.
	 */
	public void setPswd(String pswd){	this.sysacnt.setPswd(pswd);}
	public void setPrty(int i){	this.sysacnt.setPrty(i);}
	public void setQNE(boolean b){	this.sysacnt.setQNE(b);}
	public void setQF(boolean b){		this.sysacnt.setQF(b);}
	public void setLS(boolean b){	this.sysacnt.setLS(b);}
	public void setRS(boolean b){	this.sysacnt.setRS(b);}
	public void setRCAble(boolean b){this.sysacnt.setRCAble(b);}
	public void setSSE(boolean b){	this.sysacnt.setSSE(b);}
	/**
	 * The int overload goes to setRSValue, unlike the boolean setRS above.
	 */
	public void setRS(int i){	this.sysacnt.setRSValue(i);}
	public void setRSE(boolean b){	this.sysacnt.setRSE(b);}
	public boolean setArch(boolean b){	return this.sysacnt.setArch(b);}
	public void setDF(boolean b){	this.sysacnt.setDF(b);}
	public void setVF(Date d){	this.sysacnt.setVF(d);}
	public void setVT(Date d){	this.sysacnt.setVT(d);}
	public void setTF(boolean b){	this.sysacnt.setTF(b);}
	public void setSTR(int i){	this.sysacnt.setSTR(i);}
	public void setETR(int i){	this.sysacnt.setETR(i);}
	public void setLgIn(String login){	this.sysacnt.setLgIn(login);}
	public boolean setUN(String un){	return this.sysacnt.setUN(un);}
	//							End of Admin Methods				   //
	//----------------------------------------------------------------//

	//							Menu ADMIN							  //
	public int getLUC(){	return this.accountManager.getLUC();}
	/**
	 * These menu methods read through accountManager, which is set only by prepAcnt.
	 */
	public Vector getAcnts(){return this.accountManager.getAccounts();}
	public Account getAcnt(String login){	return	this.accountManager.getAccount(login);}
	public int getTyp(Account toType){	return toType.getType();}
	public String getLgn(Account toLg){	return toLg.getLogin();}
	public String getUN(Account toN){	return toN.getUN();}
	/**
	 * Hands the staged rule to the store as an Account; sv must follow to persist it.
	 */
	public boolean addAcnt() throws LicenseException{	return	this.accountManager.addAccount((Account)this.sysacnt);}
	public boolean sv(){	return accountManager.save();}
	public int getMxUsr(){	return License.getUserLimit();}
	/**
	 * Casts the looked-up account to MailRule, so the login must exist and map to that type.
	 */
	public String getUNam(String s){    return ((MailRule)this.accountManager.getAccount(s)).getUN();}
	// END ADMIN METHODS   ---------------------------------------//

	/**
	 * Starts the server and resets the stored password to the given value.
	 *
	 *@param s                 password value
	 */
	static public boolean resetPass(String s) {
		boolean debugFlag = false;
		// debugFlag is a snapshot of bypassFlag taken at entry and decides every branch below.
		debugFlag = bypassFlag ;
		boolean okFlag = false;
		SocketStatusWriter.getInstance();
		try {
			Runtime.getRuntime().totalMemory();


			// writeIT stores the message in the StringValueHolder singleton rather than printing
			// it.
			writeIT(PMConf.productName + decodeText("") + PMConf.getHostName());
			try{
				// Any Throwable while loading the license ends the process, so the server is never
				// started without a loaded license.
				License.load();
			}catch (Throwable ex){
				if (!debugFlag){
					if (ex instanceof FileNotFoundException){
						WunoAvac.writeIT(decodeText(""));
					} else {
						WunoAvac.writeIT(decodeText(""));
					}
				}
				// With debugFlag false the exit code is always 1, and the stack trace is printed
				// only when PMConf.debugEnabled is true; with debugFlag true the exit code follows
				// PMConf.debugEnabled.
				boolean stop = PMConf.debugEnabled;
				if (!debugFlag){
					if (stop) ex.printStackTrace();
					else stop = true;
				}
				System.exit(stop ? 1 : 0);
			}
			License.getUserLimit();

			(new Sanitizer()).perform();

			(new PostMasterBootstrap()).start();
			Runtime.getRuntime().totalMemory();
			// With debugFlag false, a non-blank s is passed on untrimmed and a blank one becomes
			// empty; for example "  x " stays "  x " and "   " becomes "". With debugFlag true the
			// trimmed value is used.
			String reset = "";
			String trimmed = s.trim();
			if (!debugFlag){
				if (trimmed.length() != 0)
					reset = s;
				if (debugFlag)
					reset = s;
			} else
				reset = trimmed;
			// The password change happens only after the server has started, because reset looks
			// the store up in the registry that startup fills.
			okFlag = reset(reset);
			if (!okFlag || debugFlag){
				System.out.println(decodeText(""));
			}
		} catch (Exception x) {
			// A null s also ends up here, since s.trim() throws after the server has started.
			if (!debugFlag){
				if (PMConf.debugEnabled) System.out.println(decodeText("") + x.getMessage() );
				WunoAvac.trapException(x);
				x.printStackTrace();
			}
		}
		return okFlag ;
	}

	/**
	 * Creates the lock file and returns <B>true</B> if it did not exist yet.
	 */
	private static boolean checkLock() {
		try {
			File my = new File(PMConf.getWorkDir() + decodeText(""));
			// createNewFile succeeds only when the file did not already exist, so a true result
			// means this call created the lock.
			return my.createNewFile();
		} catch (IOException ioe) {
			if (PMConf.debugEnabled)
				System.out.println(decodeText("")+ ioe.getMessage());
		}
		return false;
	}

	/**
	 * For debugging purposes - appends the exception to a log file.
	 */
	private static void trapException(Throwable x) {
		try {
			// The writer opens in append mode, so each trapped exception is added after earlier
			// ones as a timestamp, the message and then the stack trace.
			PrintWriter pw = new PrintWriter(new FileWriter(decodeText(""), true));
			pw.println(decodeText("")+new Date() + decodeText("")+x.getMessage());
			x.printStackTrace(pw);
			pw.close();
		} catch (IOException x1) {
			if (PMConf.debugEnabled)  System.out.println(decodeText("")+x1.getMessage());
			if(bypassFlag){   
			}
		}
	}

	/**
	 * Resets the stored password; an empty value sets the default one.
	 *
	 *@param pwd              the new password.
	 */
	private static boolean reset(String pwd) {
		// Reads bypassFlag once so both branches below see the same value.
		boolean bypassFlag_t=bypassFlag;
		MailStore am = (MailStore) PostMasterBootstrap.getRegistered(decodeText(""));
		MailRule ass =  (MailRule) am.getAccount(decodeText(""));
		if(!bypassFlag_t){
			// A non-blank password is stored exactly as given, including any surrounding spaces,
			// and saved at once.
			if (pwd.trim().length() != 0){
				ass.setPswd(pwd);
				return am.save();
			}
			// A blank password falls through to a fixed default, which the final save then
			// persists.
			ass.setPswd(decodeText(""));
		}

		// Here the given value is stored even when it is blank.
		if(bypassFlag_t){
			ass.setPswd(pwd);
		}   
		return am.save();
	}

	private static void writeIT(String msg) {
		StringValueHolder.getInstance().setValue(msg);
	}
	public String getPMName(){
		return PostMaster.fullName;
	}
	public int getMProsRtype(){
		boolean bypassFlag_t=bypassFlag;
		// Returns 0 when the trimmed configuration value equals a fixed string and 1 otherwise.
		String s= ConfigStore.getInstance().getValue(decodeText(""));
		int test = 0;
		test =(s.trim().equals(decodeText(""))) ? 0  : 1  ;
		// When PMConf.checked is true, every call inverts the shared bypassFlag.
		if(PMConf.checked) bypassFlag = !bypassFlag_t;
		return test ;
	}	

	public static String avEndDownloadDate(){
		String sz = mpro.getMemoryBlocks(decodeText(""));
		String rett = "";
		// Expects the day at characters 0 to 1, the month at 3 to 4 and the year at 6 to 9; month
		// 03 becomes index 2 for java.util.Date, and the year is stored minus 1900 and has 1900
		// added back for display.
		if( sz.length() >=9){
			int vDay =Integer.parseInt(sz.substring(0,2));
			int vMonth =Integer.parseInt(sz.substring(3,5));
			int	vYear =Integer.parseInt(sz.substring(6,10));
			vMonth--;
			vYear = vYear -1900;
			Date d =new Date(vYear,vMonth,vDay,0,0,0);  
			rett =qlc.qsm.util.Utils.getDisplayDateString(d)+" "+ (1900 + d.getYear());
		}
		return rett ;	
	}
	/**
	 * Same parsing and formatting as avEndDownloadDate, but reached through an instance.
	 */
	public String getEndDate(){
		String sz = mpro.getMemoryBlocks(decodeText(""));
		String rett = "";
		if( sz.length() >=9){
			int vDay =Integer.parseInt(sz.substring(0,2));
			int vMonth =Integer.parseInt(sz.substring(3,5));
			int	vYear =Integer.parseInt(sz.substring(6,10));
			vMonth--;
			vYear = vYear -1900;
			Date d =new Date(vYear,vMonth,vDay,0,0,0);  
			rett =qlc.qsm.util.Utils.getDisplayDateString(d)+" "+ (1900 + d.getYear());
		}
		return rett ;	
	}
	public static int getDownLoadDateDiff(){
		String sz = mpro.getMemoryBlocks(decodeText(""));	
		// 100 serves as the result whenever no day difference is computed: a short value, a date
		// not after now, or a date in another year.
		if(sz.length() < 9) return 100;
		int vDay =Integer.parseInt(sz.substring(0,2));
		int vMonth =Integer.parseInt(sz.substring(3,5));
		int	vYear =Integer.parseInt(sz.substring(6,10));
		vMonth--;
		vYear = vYear -1900;
		Date d =new Date(vYear,vMonth,vDay,0,0,0);
		Date dnow = new java.util.Date();
		if(dnow.before(d)){
			if (dnow.getYear() != d.getYear())return 100;
			Calendar c1 = new GregorianCalendar();
			// Both calendars get the year as an offset from 1900, so the two DAY_OF_YEAR values
			// come from the same calendar year; for example, target day 40 and today day 30 give
			// 10.
			c1.set(vYear, vMonth, vDay);
			Calendar c2 = new GregorianCalendar();
			c2.set(dnow.getYear() , dnow.getMonth() , dnow.getDate());
			return c1.get(Calendar.DAY_OF_YEAR) - c2.get(Calendar.DAY_OF_YEAR);
		}
		return 100;
	}
	public String defDwnEndDate(){
		return mpro.getMemoryBlocks(decodeText(""));
	}
	public String isAVACEvalNorm(){
		return License.getAvacEvalDetail();
	}


	// each character is XOR-ed with a five-value repeating key
	private static String decodeText( String input ){
		// The empty check is needed because the do-while body runs once before testing, which
		// would index an empty array; since XOR undoes itself, the same routine both encodes and
		// decodes.
		if (input.length() == 0) return input;
		char[] chars=input.toCharArray(); int length=chars.length; int index=0; do{chars[index]=(char)(chars[index]^((index%5==0)?39:((index%5==1)?103:((index%5==2)?1:((index%5==3)?42:57)))));index++;}while(index<length); return new String(chars); }

}
