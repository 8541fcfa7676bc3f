/*
 * Finds plug-in jars in a fixed directory and reads the class name each jar's manifest gives under
 * one attribute. It loads those classes through one shared URLClassLoader and keeps each instance
 * that implements PMPlus in a map keyed by its getName value. getInstance builds the single
 * manager lazily and runs initialise once. initialise runs getJars, which fills classURLHash and
 * returns the jar URLs, then setupClassLoader builds the loader from them, and setupClasses
 * instantiates the recorded class names. Text for status messages comes from a static label table
 * loaded from the language resources.
 */
package qlc.postmaster.framework.plus;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import postmaster.client.PMConf;
import qlc.postmaster.util.StringValueHolder;
import qlc.qsm.QSM;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.log.Logger;
import qlc.qsm.log.SocketStatusWriter;

/**
 * Loads and manages the plug-in services (PMPlus) of the PM.
 */
public class PlusServiceManager {

    /**
     * The directory and the manifest attribute name are built by returnDecode when the class
     * loads, and getJars depends on both.
     */
    private static String PLUSDIRECTORY       = returnDecode("")+File.separator+returnDecode("");
    private static String PMPLUSATTRIBUTE     = returnDecode("");
    private static PlusServiceManager manager = null;
    /**
     * Static so that setupClasses loads through the loader that setupClassLoader built, and
     * replaced each time setupClassLoader runs.
     */
    private static URLClassLoader classLoader = null;
    /**
     * Maps a plug-in's getName value to its PMPlus instance, and the first plug-in loaded under a
     * name keeps it.
     */
    private HashMap serviceHash;
    /**
     * Maps each accepted jar's URL to the class name from its manifest. setupClasses walks its
     * values, so load order follows HashMap iteration, not directory order.
     */
    private HashMap classURLHash;


    private ModuleManager modManager;
    private SocketStatusWriter statWriter = SocketStatusWriter.getInstance();

       /**
        * Label table for getTextforKey, refreshed by every getInstance call. If it was never
        * loaded it stays null, and getTextforKey then returns an empty string.
        */
       private static Hashtable hash_LblProperties;

    private PlusServiceManager () {
        serviceHash  = new HashMap();
        classURLHash = new HashMap();
        modManager   = new ModuleManager();
    }


    /**
     * Reloads the label table on each call, then creates and initialises the manager only when
     * none exists yet. It is synchronized so two threads cannot both see manager as null and build
     * it twice. With debug output on, the cached PMConf wrapper is ignored and a new one is built
     * from PMConf.langDict. If label loading throws, the previous table stays.
     */
    public synchronized static PlusServiceManager getInstance() {
        try {
            LangResourceWrapper wrapper = PMConf.langWrapper;
            if(Logger.debugOut) wrapper = null;

            if(wrapper == null) {
                wrapper = new LangResourceWrapper(PMConf.langDict);
            }
            hash_LblProperties = wrapper.getAllResourcesHash(returnDecode(""));
        }
        catch(Exception ex) {}

        if(manager == null) {
            manager = new PlusServiceManager();
            manager.initialise();
        }
        return manager;
    }


    /**
     * Returns the live values view of serviceHash, not a copy.
     */
    public Collection getPlusServices() {
        return this.serviceHash.values();
    }

    /**
     * Looks up by the plug-in's getName value and returns null when nothing is registered under
     * id.
     */
    public PMPlus getPlusService(String id) {
        return (PMPlus) this.serviceHash.get(id);
    }

    public ModuleManager getModuleManager() {
        return this.modManager;
    }


    /**
     * Order matters: getJars alone fills classURLHash, and the loader must hold the jar URLs
     * before setupClasses asks it for the manifest classes.
     */
    private void initialise() {

        log(getTextforKey(returnDecode("")) + " "+ PMConf.versionInfo +" " +getTextforKey(returnDecode("")) );

        URL [] urls = getJars(PLUSDIRECTORY);

        setupClassLoader(urls);
        setupClasses();

    }


    /**
     * Returns URLs of jars whose name passes the extension filter and whose manifest names a class
     * under PMPLUSATTRIBUTE. Jars without a manifest or that attribute, or that fail to open, are
     * logged and skipped. It returns an empty array when the directory cannot be listed.
     */
    private URL [] getJars(String dir) {
            FilenameFilter filter = new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.toLowerCase().endsWith(decodeExtension(""));
                }

                // Same scheme as returnDecode but with its own key: each char is XORed with one of
                // five values chosen by its index modulo 5.
                private String decodeExtension(String source) {
                    char[] sourceArr = source.toCharArray();
                    char[] targetArr = new char[sourceArr.length];

                    for(int i = 0; i < sourceArr.length; i++) {
                        switch(i%5) {
                            case 0: targetArr[i] = (char)(sourceArr[i]^89); break;
                            case 1: targetArr[i] = (char)(sourceArr[i]^9); break;
                            case 2: targetArr[i] = (char)(sourceArr[i]^118); break;
                            case 3: targetArr[i] = (char)(sourceArr[i]^118); break;
                            default: targetArr[i] = (char)(sourceArr[i]^60);
                        }
                    }

                    return new String(targetArr);
                }
            };

            // listFiles returns null when dir is missing or is not a directory, which leads to the
            // else branch.
            File [] files = new File(dir).listFiles(filter);

            JarFile jarFile;
            Manifest manifest;
            Attributes atts;

            if(files!= null) {

                ArrayList urlList = new ArrayList();

                for(int i = 0; i < files.length; i++) {
                    try {

                        jarFile  = new JarFile(files[i]);
                        manifest = jarFile.getManifest();

                        if(manifest == null) {
                            log(getTextforKey(returnDecode("")) + " "+files[i].getName());
                            continue;
                        }

                        atts = manifest.getMainAttributes();
                        jarFile.close();

                        String className = atts.getValue(new Attributes.Name(PMPLUSATTRIBUTE));

                        if(className == null) {
                            log(getTextforKey(returnDecode("")) + " "+PMPLUSATTRIBUTE + " " +
                            getTextforKey(returnDecode("")) + " "+ files[i]);
                            continue;
                        }

                        // Keyed by URL, so one jar stores one class name, and the same URL also
                        // goes into urlList for the class loader.
                        classURLHash.put(files[i].toURL(), className );

                        urlList.add(files[i].toURL());
                    }
                    catch(IOException exc) {
                       log(getTextforKey(returnDecode("")) + exc.getMessage());
                    }
                }


                // Copied into an array because URLClassLoader.newInstance takes URL[].
                URL [] uRLs = new URL[urlList.size()];

                for (int i = 0; i < uRLs.length; i++) {
                    uRLs[i] = (URL) urlList.get(i);
                }

                return uRLs;
            }
            else {
             log(getTextforKey(returnDecode("")));
            }
        return new URL[0];
    }


    private void setupClassLoader(URL [] urls) {
        // The new loader uses the default parent loader. Making it the thread's context loader
        // lets code on this thread resolve plug-in classes.
        classLoader = URLClassLoader.newInstance(urls);

        Thread.currentThread().setContextClassLoader(classLoader);

        URL [] uRLs = classLoader.getURLs();

        if(uRLs.length == 0) return;

        for (int i = 0; i < uRLs.length; i++) {
        }
    }


    /**
     * Creates each manifest class through its no-argument constructor. A class that does not
     * implement PMPlus, a duplicate name, or any exception while loading or constructing is logged
     * and skipped, and the loop moves on. PMConf.enabled becomes true when any plug-in registers.
     */
    private void setupClasses() {
        Object plusObject;
        String className;

        for(Iterator it = classURLHash.values().iterator(); it.hasNext();) {
            // Reset so that when next() or the cast fails, the catch logs null rather than the
            // previous class name.
            className = null;
            try {
                className = (String) it.next();
                plusObject = classLoader.loadClass(className).newInstance();

                if(plusObject instanceof PMPlus) {
                    PMPlus pmp = (PMPlus) plusObject;
                    String name = pmp.getName();

                        if(serviceHash.containsKey(name)) {
                            log(getTextforKey(returnDecode("")) + " " +name);
                            continue;
                        }
                        else {
                            serviceHash.put(name, plusObject);
                        }

                    PMConf.enabled = true;

                    log (getTextforKey(returnDecode("")) + returnDecode("") + pmp.getFullName() + " "  + ((PMPlus) plusObject).getVersion());
                    QSM.setSplashFooter(
                        getTextforKey(returnDecode("")) + returnDecode("") + pmp.getFullName() + " " + pmp.getVersion());
                }
                else {
                    log(className + " " + getTextforKey(returnDecode("")));
                }
            }
            catch(Exception exc) { log(returnDecode("")+className); }
        }
    }


    private void log(String str) {
            writeIT(str);
    }


       private static void writeIT(String text){
        StringValueHolder.getInstance().setValue(text);
       }




    /**
     * Returns the trimmed label for key. It returns an empty string when the key is absent, the
     * table is null or the value is not a String. Only the last two cases print diagnostics, and
     * only when PMConf.debugEnabled.
     */
    public String getTextforKey(String key){
        Object obj;
        String returnVal = "";
        try {
             obj = hash_LblProperties.get(key);
             returnVal = (String)obj;
        }
        catch(Exception ex){
            if(PMConf.debugEnabled) {
                System.out.println(returnDecode(""));
                System.out.println(returnDecode("")+key);
                System.out.println(returnDecode(""));
            }
        }
        if(returnVal == null) return "";
        return returnVal.trim();
    }

    /**
     * XORs each char with one of five fixed values chosen by its index modulo 5, so the key
     * repeats every five chars. Applying it twice gives back the input, and an empty source gives
     * an empty string.
     */
    private static String returnDecode(String source){

        char[]sourceArr = source.toCharArray();
        char[]targetArr = new char[sourceArr.length];
        int j;

        for(int i = 0; i < sourceArr.length; i++){
            j = i%5;
            switch(j){
                case 0: targetArr[i] = (char)(sourceArr[i]^102); break;
                case 1: targetArr[i] = (char)(sourceArr[i]^122); break;
                case 2: targetArr[i] = (char)(sourceArr[i]^103); break;
                case 3: targetArr[i] = (char)(sourceArr[i]^85); break;
                default: targetArr[i] = (char)(sourceArr[i]^81);
            }
        }

        return new String(targetArr);
    }


}
