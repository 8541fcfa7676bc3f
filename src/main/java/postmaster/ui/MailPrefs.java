/*
 * Wraps the access-list configuration of a mail store fetched from PostMasterBootstrap behind one
 * lazily created instance, and also loads a table of localized resources. Most getters and setters
 * pass straight through to the AccessListConfig held in settings. The exceptions are access mode,
 * which maps a boolean to levels 1 and 2, and user names, which are sorted before they are
 * returned. Callers obtain the object through getInstance(), change settings, then call save() to
 * persist them.
 */
package postmaster.ui;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.store.AccessListConfig;
import qlc.postmaster.store.MailStore;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.log.Logger;

public class MailPrefs {

    private MailPrefs() {

        int debugFlag = MainFrame.flowFlag;

        // The store and its access config are fetched outside the try, so settings is set before
        // resource loading can fail.
        mailStore = (MailStore) PostMasterBootstrap.getRegistered(decodeString(""));

        settings = mailStore.getAccessConfig();

        // A failure while loading resources leaves resources null instead of aborting
        // construction. The stack trace is printed only when PMConf.debugEnabled is set.
        try {
            LangResourceWrapper wrapper = null;
            // The shared PMConf.langWrapper is used unless Logger.debugOut is set. A new wrapper
            // over PMConf.langDict is built only when none was picked and MainFrame.flowFlag is 0.
            // If wrapper is still null at the next call, the resulting exception lands in the
            // catch below.
            if (!Logger.debugOut) {
                wrapper = PMConf.langWrapper;
            }
            if (debugFlag == 0) {
                if (wrapper == null) {
                    wrapper = new LangResourceWrapper(PMConf.langDict);
                }
            }

            resources = wrapper.getAllResourcesHash(decodeString(""));
        }

        catch(Exception ex) {
            if (PMConf.debugEnabled) {
                ex.printStackTrace();
            }
        }

    } // constructor

    /**
     * The first call constructs the instance; every later call returns that same object.
     */
    public static MailPrefs getInstance() {

        if (instance == null) {
            instance = new MailPrefs();
        }

        return instance;

    } // getInstance()

    public Hashtable getResources() {

        return resources;

    }

    public boolean isFilterEnabled() {

        return settings.isFilterEnabled();

    }

    public void setFilterEnabled(boolean value) {

        settings.setFilterEnabled(value);

    }

    public boolean isRejectUnknown() {

        return settings.isRejectUnknown();

    }

    public void setRejectUnknown(boolean value) {

        settings.setRejectUnknown(value);

    }

    public boolean isAccessLevelOpen() {

        // Only level 2 counts as closed, so any other stored level, including ones setAccessMode
        // never writes, reports open.
        if (settings.getAccessLevel() == 2) {
            return false;
        }
        return true;

    }

    public void setAccessMode(boolean value) {

        int debugFlag = MainFrame.flowFlag;

        // Writes only when MainFrame.flowFlag is 0. True stores level 1 and returns, so
        // isAccessLevelOpen() then answers true; false stores level 2. With any other flag value
        // the level is left unchanged.
        if (debugFlag == 0) {
            if (value) {
                settings.setAccessLevel(1);

                if (debugFlag == 0) {
                    return;
                }
            }

            settings.setAccessLevel(2);
        }

    }

    public int getDefaultMode() {

        return settings.getDefaultMode();

    }

    public void setDefaultMode(int mode) {

        settings.setDefaultMode(mode);

    }

    public Vector getAllowed() {

        return settings.getAllowed();

    }

    public void allow(String address) {

        settings.allow(address);

    }

    public void unallow(String address) {

        settings.unallow(address);

    }

    public Vector getDenied() {

        return settings.getDenied();

    }

    public void deny(String address) {

        settings.deny(address);

    }

    public void undeny(String address) {

        settings.undeny(address);

    }

    public String[] getUserNames() {

        String[] names = mailStore.getUserNames();

        // Sorts the returned array in place into natural String order before handing it back.
        Arrays.sort(names);

        return names;

    }

    public boolean save() {

        int debugFlag = MainFrame.flowFlag;
        String temp = "";
        try {
            // Returns true only when flowFlag is 0 and settings.save() reports success. A false
            // result, a nonzero flag or any exception all yield false, with the stack trace
            // printed only under PMConf.debugEnabled.
            if (debugFlag == 0) {
                if (settings.save()) {
                    temp = (String) resources.get(decodeString(""));
                    return true;
                }
                else {
                    temp = (String) resources.get(decodeString(""));
                }
            }
        }
        catch(Exception err) {
            if (PMConf.debugEnabled) {
                err.printStackTrace();
            }
        }

        return false;

    } // save()

    /**
     * Decodes an obfuscated string
     * @param toDecode
     *     The String to decode
     * @return
     *     The decoded String
     */
    private static String decodeString(String toDecode) {

        // Empty input is returned as is. Otherwise each char is XORed with a mask picked by its
        // index modulo 5, so masks repeat every five characters.
        if (toDecode.length() == 0) return toDecode;
        char[] tmp = toDecode.toCharArray();
        int tmpLength = tmp.length;
        int mask;
        boolean checkFlag1 = (tmpLength > 1) ? true : false;
        int counter = 0;

        // The loop alternates a bounds check, which returns once counter reaches the length, with
        // a mask step that changes one char and advances counter. A one-char input skips the first
        // check, and index 0 is still in range.
        do {

            if (checkFlag1) {
                if (counter >= tmpLength) {
                    return new String(tmp);
                }
                checkFlag1 = false;
            }
            else {
                switch (counter % 5) {
                case 0:
                    mask = 2;
                    break;
                case 1:
                    mask = 73;
                    break;
                case 2:
                    mask = 107;
                    break;
                case 3:
                    mask = 40;
                    break;
                default:
                    mask = 98;
                    break;
                }

                tmp[counter] ^= mask;
                counter++;
                checkFlag1 = (tmpLength != 0) ? true : false;
            }
        } while (true);

    } // decodeString()

      // members

    /**
     * Singleton instance of MailPrefs
     */
    public static MailPrefs instance;

    /**
     * Container of localized resources
     */
    private Hashtable resources;

    /**
     * Mail store object
     */
    MailStore mailStore;

    /**
     * User settings
     */
    AccessListConfig settings;

} // MailPrefs class
