package qlc.postmaster.framework;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.license.License;
import qlc.postmaster.prefs.PostmasterConfig;
import qlc.postmaster.store.MailRule;
import qlc.postmaster.store.MailStore;
import qlc.postmaster.util.DefinedLogConfig;
import qlc.postmaster.util.report.QueueStatusReport;
import qlc.qsm.QSMRuntime;
import qlc.qsm.config.Configuration;
import qlc.qsm.config.Element;
import qlc.qsm.framework.ServiceManager;
import qlc.qsm.log.LogManager;
import qlc.qsm.log.Logger;
import qlc.qsm.server.ldap.ldapv3.LDAPCore;
import qlc.qsm.util.IniFile;

public final class PostmasterSettings extends Observable implements Configurable, Initialisable{
    
    private String userName=decryptString("");
    public static final String EMPTY="";
    public static int guard=0;
    private Vector accounts = new Vector();
    private String defaultAccount=decryptString("");
    private boolean enabled=false;
    private String fallbackAddress=EMPTY;
    private String signature=EMPTY;
    private boolean keepCopy=false;
    private boolean verified=false;
    private boolean active=false;
    private IniFile iniFile=null;
    boolean localOnly=false;
    //Logger
    LogManager logManager=(LogManager)PostMasterBootstrap.getRegistered(
        decryptString(""));
    MailStore addressBook= (MailStore) PostMasterBootstrap.getRegistered(
    		decryptString(""));
    Logger logger;
    //***********************
    //Configuration attributes
    Configuration configuration=null;
    private static String settingsPath = PMConf.getLogDir()+
	decryptString("");
    private static String dataDir = PMConf.getLogDir()+
	decryptString("")+
	File.separator;
    Element rootElement=null;
    private PrintWriter writer=null;

    public PostmasterSettings(){
	logger = logManager.openLog(DefinedLogConfig.systemLogName);
    }

    public boolean load(Configuration config){
    	throw new UnsupportedOperationException(
    		decryptString(""));
    }

    public synchronized boolean load(){
	try{
	    iniFile = new IniFile(settingsPath);
	    iniFile.loadFile();
	    //get the enabled flag
	    try{
		enabled=iniFile.getValueAsBoolean(decryptString(""),decryptString(""));
	    } catch (Exception e){
		enabled=false;
	    }
	    //get the fallback address
	    try{
		fallbackAddress=iniFile.getValue(decryptString(""),decryptString(""));
		if(fallbackAddress==null) fallbackAddress="";
	    } catch (Exception e){
		fallbackAddress="";
	    }
	    String value;
	    try{
		value=iniFile.getValue(decryptString(""),decryptString(""));
	    }
	    catch (Exception e){
		value=decryptString("");
	    }
	    if(enabled){
		defaultAccount=value;
	    } else {
		defaultAccount=decryptString("");
	    }
	    try{
		active=iniFile.getValueAsBoolean(decryptString(""),decryptString(""));
	    } catch (Exception e){
		active=false;
	    }
	    try{
		verified=iniFile.getValueAsBoolean(decryptString(""),decryptString(""));
	    } catch (Exception e){
		verified=false;
	    }
	    try{
		keepCopy=iniFile.getValueAsBoolean(decryptString(""),decryptString(""));
	    } catch (Exception e){
		keepCopy=false;
	    }
	    //getting the signature
	    try{
		if(enabled){
		    signature=readSignature(defaultAccount,true);
		} else {
		    signature=readSignature(fallbackAddress,true);
		    addAccount(new ConfigEntry(decryptString(""),verified,signature,keepCopy,
			    false));
		}
	    } catch (Exception e){
		signature=EMPTY;
	    }
	    //getting the stored accounts
	    setDefaultAccount(defaultAccount);
	    String[] accountSubjects=iniFile.getSubjects();
	    for(int i=0;i<accountSubjects.length;i++){
		if(accountSubjects[i].startsWith(
			decryptString(""))){
		    String accountName=iniFile.getValue(accountSubjects[i],decryptString(""));
		    boolean isReplyAddr=iniFile.getValueAsBoolean(accountSubjects[i],
			    decryptString(""));
		    boolean alwaysSave=iniFile.getValueAsBoolean(accountSubjects[i],
			    decryptString(""));
		    String sigValue=readAccountFile(accountName);
		    addAccount(new ConfigEntry(accountName,isReplyAddr,sigValue,alwaysSave,
			    false));
		}
	    }
	    LDAPCore ldapService=(LDAPCore)((ServiceManager)QSMRuntime.getManager(
		    decryptString(""))).getService(ServiceManager.LDAP);
	    addObserver((Observer)LDAPCore.getListener(decryptString("")));
	    //print out the debug statements
	    if(Logger.debugOut){
		if(PMConf.debugEnabled) System.out.println(decryptString("")+enabled);
		if(PMConf.debugEnabled) System.out.println(decryptString("")+defaultAccount);
		if(PMConf.debugEnabled) System.out.println(decryptString("")+accounts);
	    }
	    logger.log(decryptString(""));
	    //notify all observers
	    setChanged();
	    notifyObservers(getAccountNames());
	    return true;
	} catch(Exception flagsErr){
	    //notify all observers
	    setChanged();
	    notifyObservers(getAccountNames());
	    //clear fields
	    enabled=false;
	    fallbackAddress=EMPTY;
	    defaultAccount=decryptString("");
	    this.setDefaultAccount("");
	    if(PMConf.debugEnabled) flagsErr.printStackTrace();
	    return true;
	}
    }

    public boolean writeConfig(PrintWriter out){
	try {
		QueueStatusReport qsr = new QueueStatusReport();
		qsr.printReport(out);
	} catch (Exception e) {
	    if(PMConf.debugEnabled) e.printStackTrace();
	}
	return true;
    }
    
    public synchronized boolean save(){
	boolean savedOK=false;
	try{
	    IniFile iniFile=new IniFile(settingsPath);
	    iniFile.setValue(decryptString(""),decryptString(""),userName);
	    iniFile.setValue(decryptString(""),decryptString(""),enabled);
	    iniFile.setValue(decryptString(""),decryptString(""),
		    fallbackAddress);
	    iniFile.setValue(decryptString(""),decryptString(""),defaultAccount);
	    iniFile.setValue(decryptString(""),decryptString(""),active);
	    iniFile.setValue(decryptString(""),decryptString(""),isDefaultKeepCopy());
	    for(int i=0;i<accounts.size();i++){
		ConfigEntry account=(ConfigEntry)accounts.get(i);
		if(!defaultAccount.equals(account.getName())){
		    if(!defaultAccount.equals(account.getName())){
			iniFile.setValue(decryptString("")+account.getName(),
				decryptString(""),account.getName());
			iniFile.setValue(decryptString("")+account.getName(),
				decryptString(""),account.isActive());
			iniFile.setValue(decryptString("")+account.getName(),
				decryptString(""),account.isReadOnly());
		    }
		} else {
		    keepCopy=account.isReadOnly();
		    iniFile.setValue(decryptString(""),decryptString(""),account.isReadOnly());
		}
	    }
	    iniFile.saveFile();
	    savedOK=true;
	    if(savedOK && License.checkSmsPeriod())
	    {
	    	String oldSignature = PostmasterConfig.getHeaderText();
	    	if(oldSignature != null && !oldSignature.equals(""))
	    	{
	    		int startIndex = oldSignature.indexOf('@');
	    		String partialSignature = oldSignature.substring(0, startIndex+1);
	    			PostmasterConfig.setHeaderText(partialSignature + getDefaultAccount());
	    			PostmasterConfig.setConfigReady(true);
	    			try
	    			{
	    				PostmasterConfig.save();	    			
	    			}
	    			catch (Exception e)
	    			{
	    			}
	    	}
	    }
	    setChanged();
	    notifyObservers(getAccountNames());
	}
	catch (Exception e)
	{
	    if(PMConf.debugEnabled) e.printStackTrace();
	}
	return savedOK;
    }
    
    public boolean addAccount(ConfigEntry newEntry){
	String name=newEntry.getName();
	newEntry.setName(newEntry.getName());
	try{
	    if(isEnabled())
	    {
	    	if(newEntry.getName().equals(defaultAccount)){
	    		newEntry.setDescription(readSignature(newEntry.getName(),true));
	    	}else{
	    		newEntry.setDescription(readAccountFile(newEntry.getName()));
	    	}
	    } else {
	    	newEntry.setDescription(readSignature(fallbackAddress,true));
	    	signature=readSignature(fallbackAddress,true);
	    }
	}catch(Exception failure){
	    newEntry.setDescription(EMPTY);
	}
	//take the read-only flag over from an existing entry of the same name
	try{
	    if(isEnabled()==false) newEntry.setReadOnly(keepCopy);
	    else if(newEntry.getName().equals(defaultAccount)) newEntry.setReadOnly(keepCopy);
	    else {
		for(int cc=0,limit=accounts.size();cc<limit;cc++){
		    ConfigEntry accountEntry=(ConfigEntry)accounts.elementAt(cc);
		    if(name.equalsIgnoreCase(accountEntry.getName())){
			newEntry.setReadOnly(accountEntry.isReadOnly());
			newEntry.setActive(newEntry.isActive());
			removeAccount(name);
		    }
		}
	    }
	} catch(Exception exc){
	    newEntry.setReadOnly(false);
	}
	//add the entry
	if (findAccount(name)!=null) return false;

	accounts.add(newEntry);
	return true;
    }
    
    public boolean removeAccount(String name){
	ConfigEntry entry = findAccount(name);
	try{
	    if(PMConf.debugEnabled){
		System.out.println(decryptString(""));
		System.out.println(decryptString("")+iniFile.getValueAsBoolean(decryptString(""),
			decryptString("")));
		System.out.println(decryptString("")+
			iniFile.getValueAsBoolean(decryptString(""),decryptString("")));
		System.out.println(decryptString(""));
	    };


	} catch(Exception exc){}
	if(entry!=null){
	    File dataDirFileRemoved=new File(dataDir+name+
		    decryptString(""));
	    dataDirFileRemoved.delete();
	    boolean removed=accounts.remove(entry);
	    try{
		if(PMConf.debugEnabled){
		    System.out.println(decryptString("")+iniFile.getValueAsBoolean(decryptString(""),
			    decryptString("")));
		    System.out.println(decryptString("")+
			    iniFile.getValueAsBoolean(decryptString(""),decryptString("")));
		}
	    }catch(Exception exc){}
	    return removed;
	}
	return false;
    }
    
    public String getDefaultAccount(){
	if(!isEnabled()) defaultAccount=decryptString("");
	return defaultAccount;
    }
    
    public String getDefaultMailbox(){
	return getDefaultAccount();
    }

    public boolean setDefaultAccount(String accountName){
	//just some input-checking to avoid bugs
	if(accountName.trim().length()==0) return false;
	ConfigEntry newEntry = new ConfigEntry(accountName, verified,
	    signature, keepCopy, true);
	if (findAccount(defaultAccount) != null)
	    removeAccount(defaultAccount);
	defaultAccount=accountName;

	removeAccount(defaultAccount);
	addAccount(newEntry);
	if(PMConf.debugEnabled)
	{
	    System.out.println(decryptString(""));
	    System.out.println(decryptString("")+signature+" "+keepCopy);
	    System.out.println(decryptString(""));
	}
	return true;
    }
    
    public String getSignature(String accountName){
	String returnValue=EMPTY;
	if(isEnabled()){
	    ConfigEntry entry = findAccount(accountName);
	    if (entry != null)
		returnValue = entry.getDescription();
	}
	else    {
	    ConfigEntry entry=findAccount(decryptString(""));
	    if (entry!=null) return entry.getDescription();
	}
	return returnValue;
    }
    
    public boolean isAutoSign(String accountName){
	boolean returnValue = false;
	if(isEnabled()){
	    ConfigEntry entry = findAccount(accountName);
	    if (entry != null)
		returnValue = entry.isReadOnly();
	}
	else    {
	    ConfigEntry entry=findAccount(decryptString(""));
	    if (entry!=null) return entry.isReadOnly();
	}
	return returnValue;
    }
    
    public void updateAccount(String account,boolean alwaysSign,String description){
	if(account.equals(decryptString(""))) signature     =description;
	if(isEnabled()){
	    for(int cc=0;cc<accounts.size();cc++){
		ConfigEntry entry=(ConfigEntry)accounts.get(cc);
		if(entry.getName().equals(account)){
			if(entry.getName().equals(defaultAccount))
			{
				writeSignature(account,description,true);
			}
			else
			{
				writeAccountFile(account,description);
			}

		    entry.setDescription(description);
		    entry.setReadOnly(alwaysSign);
		    if(PMConf.debugEnabled)
			{
			    System.out.println(decryptString(""));
			    System.out.println(decryptString("")+
				    entry.getName()+
				    decryptString("")+
				    alwaysSign);
			    System.out.println(decryptString(""));
			}

		    save();
		    return;
		}
	    }
	}
	else    {
	    writeSignature(fallbackAddress,description,true);
	    try{
		ConfigEntry entry=findAccount(decryptString(""));
		entry.setDescription(description);
		entry.setReadOnly(alwaysSign);
	    }catch(Exception exc){
		if(PMConf.debugEnabled) exc.printStackTrace();
	    }
	    save();
	}
    }
    
    public ConfigEntry findAccount(String accountName){
	ConfigEntry account=null;
	for(int idx=0;idx<accounts.size();idx++){
	    ConfigEntry element=(ConfigEntry)accounts.get(idx);
	    if(element.getName().equals(accountName)){
		account=element;
		break;
	    }
	}
	return account;
    }
    
    public Enumeration getAccounts(){
	return accounts.elements();
    }

    public Enumeration getEntries(){
	return getAccounts();
    }
    
    private boolean restoreDefaults(){
	configuration.clear();
	//add defaults
	configuration.addValue(decryptString("")).setValue(decryptString(""));
	configuration.addValue(decryptString(""));
	configuration.addValue(decryptString(""));
	configuration.addValue(decryptString(""))
	.setValue(decryptString(""));
	//restore defaults through setters
	clearFields();
	return true;
    }
    
    private void clearFields(){
	enabled=false;
	fallbackAddress=EMPTY;
	defaultAccount=decryptString("");
	this.setDefaultAccount("");
    }
    
    public boolean init(){
	logger.log(decryptString(""));
	return true;
    }
    
    public boolean destroy(){
	logger.log(decryptString(""));
	logManager.closeLog(DefinedLogConfig.systemLogName);
	return true;
    }

    /**
     * @param enableValue The enabled to set.
     */
    public void setEnabled(boolean enableValue) {
	enabled = enableValue;
	if(enabled) return;
	for(int i=0;i<accounts.size();){
	    ConfigEntry element=(ConfigEntry)accounts.get(i);
	    if(defaultAccount.equals(element.getName())){
		accounts.remove(i);
	        break;
	    }
	    ++i;
	}
	defaultAccount=decryptString("");
    }

    /**
     * @return Returns the enabled.
     */
    public boolean isEnabled() {
	return enabled;
    }

    public boolean isDefaultAccountEnabled() {
	return isEnabled();
    }

    /**
     * @param fallbackAddress The fallbackAddress to set.
     */
    public void setFallbackAddress(String fallbackAddress) {
	//remove the old fallback
	removeAccount(decryptString(""));

	boolean remember=false;
	try{
	    remember = iniFile.getValueAsBoolean(decryptString(""), decryptString(""));
	} catch (Exception e){
	    remember=false;
	}

	String accountSignature="";
	try{
	    accountSignature=readSignature(fallbackAddress,true);
	} catch(Exception fail){
	    accountSignature="";
	}

	ConfigEntry entry=new ConfigEntry(
		decryptString(""),verified,
		accountSignature,remember,true);
	addAccount(entry);
	this.fallbackAddress = fallbackAddress;
    }

    /**
     * @return Returns the fallbackAddress.
     */
    public String getFallbackAddress() {
	return fallbackAddress;
    }
    
    public boolean isActive(){
	return active;
    }
    
    public boolean isKeepCopy(String accName){
	ConfigEntry entry=findAccount(accName);
	if(entry!=null) return entry.isActive();
	return true;
    }
    
    public void setActive(boolean j){
	active = j;
    }
    
    public boolean isDefaultKeepCopy(){
	ConfigEntry entry=findAccount(defaultAccount);
	if(entry!=null) return entry.isActive();
	if(PMConf.debugEnabled) System.out.println(
		decryptString(""));
	return false;
    }
    
    public boolean isValidAddress(String address) throws AddressException {
	boolean isValid=false;
	InternetAddress addressInternet=new InternetAddress(address);
	String from=addressInternet.getAddress();
	String localname="";
	int at=from.indexOf('@');
	if(at==-1){
	    if (addressBook.lookupUser(from)!=null ) return true;
	} else {
	    localname=from.substring(0,at);
	}
	isValid = isLocalDomain(from.substring(at+1));
	if(isValid){
	    if(addressBook.lookupUser(localname)!=null) isValid=true;
	    else isValid=false;
	}
	return isValid;
    }
    
    public boolean isAcceptedAddress(String address) throws AddressException {
	return isValidAddress(address);
    }

    public boolean isValid(String address) throws AddressException {
	return isValidAddress(address);
    }

    public String normalise(String address){
	return normaliseAddress(address);
    }

    public String normaliseAddress(String address){
	try{
	    InternetAddress forward=null;
	    try{
		forward=new InternetAddress(address);
	    } catch(AddressException noAddr){
		if(PMConf.debugEnabled)System.err.println(
			decryptString("")+
			address);
		return address;
	    }
	    String personal=forward.getPersonal();
	    String fwd=forward.getAddress();
	    if(fwd.indexOf('@')==-1) fwd=fwd+
	    ""+
	    getDefaultAccount();
	    return fwd;
	} catch(Exception failure){
	    return decryptString("")
	    +getDefaultAccount();
	}
    }
    
    public boolean isLocalDomain(String domain){
	if(isEnabled()){
	    for(int idx=0;idx<accounts.size();idx++){
		ConfigEntry entry=(ConfigEntry)accounts.get(idx);
		if(entry.getName().equals(domain)) return true;
	    }
	}
	else
	{
	    if(domain.equalsIgnoreCase(decryptString(""))) return true;
	}
	return false;
    }
    
    public boolean isValidLocalAddress(String newEntry){
	boolean isValid=false;
	int dotInDomain;
	if (-1 != newEntry.indexOf('.'))
	    dotInDomain=newEntry.indexOf('.');
	else
	    dotInDomain = -1;
	String	sksAddress=newEntry.substring(dotInDomain+1,newEntry.length());
		try
		{
			PostmasterConfig.load();
		}
		catch (Exception e)
		{

		}
	String hText = PostmasterConfig.getHeaderText();
	if(hText != null)
	{
		hText = hText.trim();
		sksAddress = sksAddress.trim();
	}
	else
	{
		return isValid;
	}

		if(hText.equals(sksAddress))
		{
			if(dotInDomain == -1)
			{
				return false;
			}
			try
			{
				int at = newEntry.indexOf('@');
			    String from=newEntry.substring(dotInDomain+1,at);
			    isValid = isLocalDomain(newEntry.substring(at+1));
			    if(isValid){
			        if(addressBook.lookupUser(from)!=null
			                && addressBook.lookupUser(newEntry.substring(0,at))==null)
			        {
			            String s = newEntry.substring(0, dotInDomain);
			        if(
			                    !(s.length()<10 | s.length()>13)
			            )
			        {
			            isValid= true;
			        }
			        else
			        {
			            isValid= false;
			        }
			        }
			        else
			        {
			            isValid= false;
			        }
			    }
		    }catch(StringIndexOutOfBoundsException crap) { isValid = false; };
		}
		return isValid;
    }
    
    public boolean isLocalUser(String email){
	boolean isValid = false;
	localOnly = false;
	
	int at, dotInDomain;
	if(-1 != (dotInDomain=email.indexOf('.')));
	at = email.indexOf('@');
	String localname=email.substring(0,at);
	isValid = isLocalDomain(email.substring(at+1));
	if(isValid){
	    if(addressBook.lookupUser(localname)!=null){
		Object userEntry = addressBook.getEntry(localname);
		if (userEntry instanceof MailRule) {
		    localOnly = ((MailRule)userEntry).getLogged();
		}
	    }
	}
	return localOnly;
    }
    private Element createRootElement(){
	Element element=new Element();
	element.setName(decryptString(""));
	return element;
    }
    
    public Vector getAccountNames(){
	Vector names=new Vector();
	for(int outerIndex=0;outerIndex<accounts.size();outerIndex++){
	    names.add(((ConfigEntry)accounts.get(outerIndex)).getName());
	}
	return names;
    }
    
    private String readAccountFile(String accountName){
	String outBuffer=EMPTY;
	try{
	    FileReader fileReader=new FileReader(dataDir+accountName+
		    decryptString(""));
	    //a failed read is reported and reading is tried again
	    while(true){
		try{
		    int temp=0;
		    while((temp=fileReader.read())!=-1) outBuffer+=(char)temp;
		    return outBuffer;
		}catch(Exception readingExceptionSource){
		    if(PMConf.debugEnabled) readingExceptionSource.printStackTrace();
		}
	    }
	}catch(Exception ecrap){
	    if(PMConf.debugEnabled) ecrap.printStackTrace();
	}
	return outBuffer;
    }
    
    private String readSignature(String accountName,boolean defaultAccount){
	String outBuffer=EMPTY;
	String signatureFile=EMPTY;
	if(defaultAccount){
	    signatureFile=dataDir+
		    decryptString("");
	} else signatureFile=dataDir+accountName+decryptString("");
	try{
	    FileReader fileReader=new FileReader(signatureFile);
	    //a failed read is reported and reading is tried again
	    while(true){
		try{
		    int temp=0;
		    while((temp=fileReader.read())!=-1) outBuffer+=(char)temp;
		    return outBuffer;
		}catch(Exception readingExceptionSource){
		    if(PMConf.debugEnabled) readingExceptionSource.printStackTrace();
		}
	    }
	}catch(Exception ecrap){
	    if(PMConf.debugEnabled) ecrap.printStackTrace();
	}
	return outBuffer;
    }
    
    private void writeAccountFile(String accountName,String message){
	try{
	    FileWriter fileWriter=new FileWriter(dataDir+accountName+
		    decryptString(""));
	    fileWriter.write(message,0,message.length());
	    fileWriter.flush();
	}catch(Exception non_implentation_of_isMessageInClassExc){
	    if(PMConf.debugEnabled) non_implentation_of_isMessageInClassExc.printStackTrace();
	}
    }
    
    private void writeSignature(String accountName,String message,boolean defaultAccount){
	try{
	FileWriter fileWriter=null;
	String outFile=EMPTY;
	if(defaultAccount){
	    outFile=dataDir+decryptString("");
	} else {
	    outFile=dataDir+accountName+decryptString("");
	}
	fileWriter=new FileWriter(outFile);
	fileWriter.write(message,0,message.length());
	fileWriter.flush();
	}catch(Exception non_implentation_of_isMessageInClassExc){
	    if(PMConf.debugEnabled) non_implentation_of_isMessageInClassExc.printStackTrace();
	}
    }

    // strings are stored XOR-encoded with a key of five values cycling over the characters
    private static String decryptString(String s){
    	if (s.length() == 0) return s;
    	char[] t= s.toCharArray();
    	int len=t.length;
    	int p=0;
    	do{
    		t[p]^=(p%5==0?40:p%5==1?108:p%5==2?15:p%5==3?95:82);
    		p++;
    	}while(p<len);
    	return new String(t);
    }
}
