package postmaster.client;

import java.awt.Frame;
import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.TimeZone;

import qlc.postmaster.framework.ServiceRegistry;
import app.postmaster.lang.LangResourceSource;
import qlc.postmaster.pop3.ConnectionListener;
import qlc.postmaster.pop3.Pop3Server;
import qlc.postmaster.util.ConfigStore;
import qlc.qsm.QSMConf;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.log.SocketStatusWriter;
import qlc.postmaster.util.pool.ThreadPool;

public final class PMConf
{
    public static final String installDir = PostMaster.serviceName;
    
    public static ThreadPool threadPool = null;
    public static LangResourceSource langDict = null;
    public static LangResourceWrapper langWrapper = null;
    
    private static final String keyE = "";
    private static final String keyF = "";
    
    private static boolean active = false;
    
    private static final String pathSeparator = File.separator;
    public static final String fileSeparator = File.separator;
    
    private static Hashtable settingsTable = new Hashtable();

    private static String[] settingKeys = { decode(""), 
                                     decode(""), 
                                     decode(""), 
                                     decode(""), 
                                     decode(""), 
                                     decode(""), 
                                     decode(""), 
                                     decode(""), 
                                     decode(""), 
                                     decode(""), 
                                     decode(""), 
                                     decode(""), 
                                     decode(""), 
                                     decode(""), 
                                     decode("") 
                                  };
    
    public static boolean enabled = false;
    public static boolean debugEnabled = System.getProperties().getProperty(decode("")) != null;
    public static boolean licensed = ! ConfigStore.getInstance().getValue(decode("")).trim().equalsIgnoreCase(decode(""));
    
    public static final int fileStoreMode = 1;
    public static final int databaseStoreMode = 2;
    public static int mode = fileStoreMode;

    static String stateValue = ConfigStore.getInstance().getValue(decode(""));
    
    static {
        if (stateValue != null) {
            if (stateValue.equals(decode(""))) {
                mode = databaseStoreMode;
            }
        }
        if (debugEnabled) {
            System.out.println(decode("") + mode);
        }
    }
    
    public static final String partS = "";
    public static final String partT = "";
    public static final String partU = "";
    public static final String partV = "";
    public static final String partW = "";
    public static final String partX = "";
    public static final String partY = "";
    public static final int limit = 10;
    
    public static String valueA = decode("");
    public static String valueB = decode("");

    public static boolean checked;
    public static boolean debug = debugEnabled;
    public static boolean toggleGuard = false;
    public static boolean flipFlag = false;
    public static boolean raiseDatabaseFlag = false;
    public static boolean flowCheck = false;
    public static boolean m = debugEnabled;

    public static String productName = decode("");
    public static String PRODUCT_NAME = productName;
    public static String appName = decode("");
    public static String serverName = decode("");
    public static String messagePrefix = decode("");
    public static String statusPrefix = decode("");
    public static String headerPrefix = decode("");
    public static String consolePrefix = decode("");
    public static String logPrefix = decode("");

    // values the web pages put in their models where other pages use valueA
    public static String commonModelValue = valueA;
    public static String sharedPageValue = valueA;
    public static String commonTemplateValue = valueA;
    public static String sharedModelValue = valueA;
    public static String commonPageValue = valueA;
    public static String globalModelValue = valueA;
    public static String globalTemplateValue = valueA;
    public static String templateValue = valueA;
    public static String sharedTemplateValue = valueA;
    public static String sharedValue = valueA;
    public static String templateSetting = valueA;
    public static String templateInfo = valueA;
    public static String valid = valueA;
    public static String A = valueA;

    public static String pageTitle = decode("");
    public static String productLabel = decode("");
    public static String siteTitle = decode("");
    public static String errorPageTitle = decode("");
    public static String edition = decode("");
    public static String styleSheet = decode("");
    public static String basePath = decode("");
    public static String prefix = decode("");
    public static String pageState = decode("");
    public static String advDisplay = decode("");
    public static String messageArgument = decode("");
    public static String messageParameter = decode("");
    public static String replacementValue = decode("");
    public static String configName = decode("");
    public static String versionInfo = decode("");
    public static boolean validatorSwitch = false;
    public static boolean stateToggle = false;

    PMConf()
    {
    }

    public static void setActive(boolean state)
    {
        active = state;
    }
    
    public static boolean dashboardEnabled()
    {
        return QSMConf.getDashBoardState();
    }
    
    public static String getTempDir()
    {
        return decode("");
    }
    
    public static String getInstallRoot()
    {
        return installDir + pathSeparator;
    }
    
    public static String getConfigDir()
    {
        return installDir + pathSeparator + decode("") + pathSeparator;
    }
    
    public static String getDefaultDir()
    {
        return getDataDir();
    }
    
    public static String getDataDir()
    {
        return installDir + pathSeparator + decode("") + pathSeparator;
    }
    
   
    public static String getLogDir()
    {
        return installDir + pathSeparator + decode("") + pathSeparator;
    }
    
    public static String getSubDir(String dir)
    {
        return installDir + pathSeparator + decode("") + pathSeparator + decode("") + pathSeparator + dir + pathSeparator + decode("") + pathSeparator;
    }
    
    public static String getCacheDir()
    {
        return installDir + pathSeparator + decode("") + pathSeparator + decode("") + pathSeparator;
    }
    
    public static String getBackupDir()
    {
        return installDir + pathSeparator + decode("") + pathSeparator + decode("") + pathSeparator + decode("") + pathSeparator;
    }
    
    public static String getModuleDir(String dir)
    {
        return installDir + pathSeparator + decode("") + pathSeparator + decode("") + pathSeparator + dir + pathSeparator;
    }
    
    public static String getPluginDir(String dir)
    {
        return installDir + pathSeparator + decode("") + pathSeparator + decode("") + pathSeparator + dir + pathSeparator;
    }
    
   
    public static String getWorkDir()
    {
        return installDir + pathSeparator + decode("") + pathSeparator;
    }
    
    public static String getSpoolDir()
    {
        return installDir + pathSeparator + decode("") + pathSeparator;
    }

    public static String getResendDir()
    {
        return installDir + pathSeparator + decode("") + pathSeparator;
    }

    public static String getQueueDir()
    {
        return installDir + pathSeparator + decode("") + pathSeparator;
    }
    

    public static String getArchiveDir()
    {
        return installDir + pathSeparator + decode("") + pathSeparator + decode("") + pathSeparator;
    }
    

    public static String getOutboxDir()
    {
        return installDir + pathSeparator + decode("") + pathSeparator + decode("") + pathSeparator + decode("") + pathSeparator;
    }
  

    public static String getInboxDir()
    {
        return installDir + pathSeparator + decode("") + pathSeparator + decode("") + pathSeparator + decode("") ;
    }
    
    public static String getSentDir()
    {
        return installDir + pathSeparator + decode("") + pathSeparator + decode("") + pathSeparator;
    }
    

    public static String getErrorDir()
    {
        return installDir + pathSeparator + decode("") + pathSeparator + decode("") + pathSeparator;
    }
    

    public static String getTrashDir()
    {
        return installDir + pathSeparator + decode("") + pathSeparator + decode("") + pathSeparator;
    }
    
    public static String getReportDir()
    {
        return installDir + pathSeparator + decode("") + pathSeparator + decode("") + pathSeparator;
    }
    
    public static String getUserDir()
    {
        return getHomeDir() + decode("") + pathSeparator;
    }
    
    public static String getHomeDir()
    {
        return installDir + pathSeparator + decode("") + pathSeparator;
    }
    
    public static String getTempRootDir()
    {
        return installDir + pathSeparator + decode("") + pathSeparator + decode("") + pathSeparator;
    }

    public static String getUserSubDir(String name)
    {
        return installDir + pathSeparator + decode("") + pathSeparator + decode("") + pathSeparator + name + pathSeparator;
    }
       
    public static String getExportDir()
    {
        return installDir + pathSeparator + decode("") + pathSeparator + decode("") + pathSeparator;
    }
    
    public static String getImportDir()
    {
        return installDir + pathSeparator + decode("") + pathSeparator + decode("") + pathSeparator;
    }
    
    public static String getKeyDir()
    {
        return installDir + pathSeparator + decode("") + pathSeparator + decode("") + pathSeparator + decode("") + pathSeparator;
    }

    public static String getLibDir()
    {
        return installDir + pathSeparator + decode("") + pathSeparator + decode("") + pathSeparator + decode("") + pathSeparator;
    }

    public static String getBinDir()
    {
        return installDir + pathSeparator + decode("") + pathSeparator + decode("") + pathSeparator + decode("") + pathSeparator;
    }

    
    public static String getSysDir()
    {
        return installDir + pathSeparator + decode("") + fileSeparator + decode("") + fileSeparator;
    }

    public static String getHostName()
    {
        return decode("");
    }

    public static String getUserName()
    {
        return decode("");
    }

    public static String getPassword()
    {
        return decode("");
    }

    public static String getFileName()
    {
        return decode("");
    }

    public static String getStatusDir()
    {
        return installDir + pathSeparator + decode("") + pathSeparator + decode("") + pathSeparator;
    }

    
    public static boolean isGuiAvailable()
    {
        boolean result = true;
        
        try {
            Frame testFrame = new Frame();
        } catch (Throwable t) {
            result = false; // GUI not available
            System.out.println(decode(""));
            System.out.println(decode(""));
            System.out.println(decode(""));

            try {
                Runtime.getRuntime().exec(installDir + pathSeparator + 
                                          decode("") + pathSeparator 
                                          + decode("") + pathSeparator 
                                          + decode(""));
            } catch (Exception ex) {
            }
        }

        return result;
    }
    
      
    public static void loadSettings()
    {
        String value;
        ConfigStore configStore = ConfigStore.getInstance();
        
        for (int i = 0; i < settingKeys.length; i++) {
            
            // A JVM system property takes precedence over the stored value
            value = System.getProperties().getProperty(settingKeys[i]);
            if (value != null) {
                value = System.getProperties().getProperty(settingKeys[i]).trim();
            } else {
                value = configStore.getValue(settingKeys[i]);
            }
            
            settingsTable.put(settingKeys[i], value);
            if (debugEnabled) {
                System.out.println(decode("")
                        + settingKeys[i] + decode("")
                        + value);
            }
        }
    }
        
   
    public static String getSetting(String name)
    {
        return ((String)settingsTable.get(name)).trim();
    }

    public static ArrayList buildStatusList()
    {
        ServiceRegistry r = (ServiceRegistry)PostMasterBootstrap.getRegistered(decode(""));

        ConnectionListener connectionListener = (ConnectionListener)r.getService(decode(""));
        Pop3Server pop3Server = (Pop3Server)r.getService(ServiceRegistry.secondaryServiceName);

        int listenerPort = connectionListener.getPort();
        int pop3Port = pop3Server.getPort();

        String listenerStatus = (connectionListener.isReady()) ? "" : "";
        String pop3Status = (pop3Server.isReady()) ? "" : "";

        ArrayList statusList;
        statusList = new ArrayList();             
        
        statusList.add(decode("") + pop3Port + "" + pop3Status);
        statusList.add(decode("") + listenerPort + "" + listenerStatus);
        SocketStatusWriter.getInstance().show(decode("") + pop3Port + "" + pop3Status, decode(""));
        SocketStatusWriter.getInstance().show(decode("") + listenerPort + "" + listenerStatus, decode(""));
        
        return statusList;        
    }
    
    public static void notifyStatus(String message, boolean doLog)
    {
    }


    public static String getTimeZoneCode()
    {
        String result = TimeZone.getDefault().getID();
        result = result.substring(Math.max(0, result.length()-6));
        
        // Cut out the first occurrence of the marker
        if (result.indexOf("") != -1) {
            result = result.substring(0, result.indexOf("")) 
            		+ result.substring(result.indexOf("") + 1);
        }

        return result;
    }

    // Decodes an obfuscated string literal
    private static String decode(String data)
    {
        char[] chars = data.toCharArray();
        int len = chars.length;
        char b;
        
        for (int i = 0, j = len; i < j; i++) {
            
                int idx = i % 5;
            
                switch (idx) { 
                
                    case 0:
                            b = 0x2B;
                            break;
                            
                    case 1:
                            b = 0x55;
                            break;
                            
                    case 2:
                            b = 0x60;
                            break;

                    case 3:
                            b = 0x10;
                            break;
                            
                    default:    b = 0x07;
                }
                chars[i] = (char)(chars[i] ^ b); // XOR with the key byte
        }
        
        return new String(chars);
    }
}
