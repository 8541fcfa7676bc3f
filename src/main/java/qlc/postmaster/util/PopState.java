/*
 * Keeps per-user POP retrieval bookkeeping on disk between runs. One file holds the UIDL list, the
 * skipped UIDLs, the message IDs and the alert message IDs, and a second file holds the marker of
 * the message currently being retrieved. The constructor forms both paths; load fills the fields
 * from them, with a missing file leaving the defaults; save and saveCurrentRETR write the two
 * files independently. The getters hand out the live lists, so changes a caller makes through them
 * between load and save are persisted.
 */
package qlc.postmaster.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import postmaster.client.PMConf;
import qlc.qsm.util.Utils;

public class PopState {
    ArrayList uidl;
    ArrayList skippedUIDL;
    ArrayList msgIDs = new ArrayList();
    ArrayList alertMsgIDs = new ArrayList();
    /**
     * Marker for the retrieval in progress. It starts as "" and lives in its own file so it can be
     * saved on its own, more often than the lists.
     */
    String currentRETR;
    File stateFile;
    File retrFile;
    /**
     * Prefixed user name, sanitised as a whole; it names the retrieval file so that file stays
     * separate from the state file named by the bare user.
     */
    String cacheKey;
    String userName;

    /**
     * The raw user name is used to build cacheKey before either is sanitised. Each path is the
     * home directory concatenated directly with the name, with no separator added.
     */
    public PopState(String user) {
        userName = user;
        StringBuffer b = new StringBuffer();
        b.append(xorDecode("")).append(user);
        cacheKey = b.toString();
        user = Utils.sanitiseUserName(user);
        cacheKey = Utils.sanitiseUserName(cacheKey);
        stateFile =
            new File(new StringBuffer().append(PMConf.getHomeDir()).append
                     (user).toString());
        retrFile =
            new File(new StringBuffer().append(PMConf.getHomeDir()).append
                     (cacheKey).toString());
        uidl = new ArrayList();
        skippedUIDL = new ArrayList();
        currentRETR = "";
    }

    /**
     * Reads the state file first, then the retrieval file, each inside its own try. Any failure in
     * the first does not stop the second. A list read before a failure keeps the value it read,
     * while a list not reached keeps its previous value.
     */
    public void load() {
        ObjectInputStream in = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(stateFile);
            in = new ObjectInputStream(fis);
            // Reads are sequential, so this order has to match the writes in save exactly.
            uidl = (ArrayList) in.readObject();
            if (DefinedLogConfig.debugMode == 0) {
                if (PMConf.debugEnabled)
                    System.out.println
                        (new StringBuffer().append(xorDecode("")).append
                             (uidl.toString()).toString());
                skippedUIDL = (ArrayList) in.readObject();
            }
            if (DefinedLogConfig.debugMode == 0) {
                if (PMConf.debugEnabled)
                    System.out.println
                        (new StringBuffer().append(xorDecode("")).append
                             (skippedUIDL.toString()).toString());
                msgIDs = (ArrayList) in.readObject();
            }
            if (DefinedLogConfig.debugMode == 0) {
                if (PMConf.debugEnabled)
                    System.out.println
                        (new StringBuffer().append(xorDecode("")).append
                             (msgIDs.toString()).toString());
                alertMsgIDs = (ArrayList) in.readObject();
            }
            if (PMConf.debugEnabled)
                System.out.println
                    (new StringBuffer().append(xorDecode("")).append
                         (alertMsgIDs.toString()).toString());
            in.close();
            printList(xorDecode(""), uidl);
            printList(xorDecode(""), skippedUIDL);
            printList(xorDecode(""), msgIDs);
            printList(xorDecode(""), alertMsgIDs);
        } catch (IOException i) {
            // A missing file only means nothing was saved yet, so it is not reported and the
            // constructor defaults stay.
            if (!(i instanceof FileNotFoundException))
                System.out.println(new StringBuffer().append
                                       (xorDecode(""))
                                       .append(stateFile).append
                                       (" ").append
                                       (i).toString());
        } catch (ClassNotFoundException c) {
            System.out.println(new StringBuffer().append
                                   (xorDecode(""))
                                   .append(stateFile).append
                                   (" ").append
                                   (c).toString());
        } finally {
            try {
                if (DefinedLogConfig.debugMode == 0) {
                    if (in != null)
                        in.close();
                    if (fis != null)
                        fis.close();
                } else {
                    in.close();
                    fis.close();
                }
                in = null;
                fis = null;
            } catch (IOException e) {
                /* empty */
            }
        }
        try {
            fis = new FileInputStream(retrFile);
            if (DefinedLogConfig.debugMode == 0) {
                in = new ObjectInputStream(fis);
                // The cast must match the single String written by saveCurrentRETR.
                currentRETR = (String) in.readObject();
            }
        } catch (IOException e) {
            if (!(e instanceof FileNotFoundException))
                System.out.println(new StringBuffer().append
                                       (xorDecode(""))
                                       .append(retrFile).append
                                       (" ").append
                                       (e).toString());
        } catch (ClassNotFoundException c) {
            System.out.println(new StringBuffer().append
                                   (xorDecode(""))
                                   .append(retrFile).append
                                   (" ").append
                                   (c).toString());
        } finally {
            try {
                if (DefinedLogConfig.debugMode == 0) {
                    if (in != null)
                        in.close();
                    if (fis != null)
                        fis.close();
                } else {
                    in.close();
                    fis.close();
                }
                in = null;
                fis = null;
            } catch (IOException e) {
                /* empty */
            }
        }
    }

    /**
     * Overwrites the state file with the lists in the order load reads them. Errors are printed,
     * not thrown, so a caller cannot tell whether the save succeeded.
     */
    public void save() {
        FileOutputStream fos = null;
        ObjectOutputStream out = null;
        try {
            fos = new FileOutputStream(stateFile);
            out = new ObjectOutputStream(fos);
            out.writeObject(uidl);
            out.writeObject(skippedUIDL);
            out.writeObject(msgIDs);
            if (DefinedLogConfig.debugMode == 0)
                out.writeObject(alertMsgIDs);
        } catch (IOException i) {
            System.out.println(new StringBuffer().append
                                   (xorDecode(""))
                                   .append(stateFile).append
                                   (" ").append
                                   (i).toString());
        } finally {
            try {
                if (DefinedLogConfig.debugMode == 0) {
                    if (fos != null)
                        fos.close();
                    if (out != null)
                        out.close();
                } else {
                    fos.close();
                    out.close();
                }
                fos = null;
                out = null;
            } catch (IOException e) {
                /* empty */
            }
        }
    }

    /**
     * Replaces only the retrieval file with currentRETR and leaves the lists untouched. A failure
     * is printed and not thrown.
     */
    public void saveCurrentRETR() {
        FileOutputStream fos = null;
        ObjectOutputStream out = null;
        try {
            fos = new FileOutputStream(retrFile);
            out = new ObjectOutputStream(fos);
            out.writeObject(currentRETR);
            out.close();
        } catch (IOException i) {
            System.out.println(new StringBuffer().append
                                   (xorDecode("")).append
                                   (retrFile).append
                                   (" ").append
                                   (i).toString());
        }
    }

    /**
     * Returns the live list, not a copy, so edits through it are written by the next save.
     */
    public ArrayList getUIDL() {
        return uidl;
    }

    /**
     * Replaces the reference wholesale; the new list is what save writes.
     */
    public void setUIDL(ArrayList uids) {
        uidl = uids;
    }

    public String getCurrentRETR() {
        return currentRETR;
    }

    public void setCurrentRETR(String s) {
        currentRETR = s;
    }

    public ArrayList getSkippedUIDL() {
        return skippedUIDL;
    }

    public void setSkippedUIDL(ArrayList uids) {
        skippedUIDL = uids;
    }

    public ArrayList getMsgIDs() {
        return msgIDs;
    }

    public ArrayList getAlertMsgIDs() {
        return alertMsgIDs;
    }

    public void setMsgIDs(ArrayList uids) {
        msgIDs = uids;
    }

    public void setAlertMsgIDs(ArrayList uids) {
        alertMsgIDs = uids;
    }

    // Only walks the list and casts each entry to String; nothing is printed.
    private void printList(String msg, ArrayList list) {
        int size = list.size();
        for (int i = 0; i < size; i++) {
            String uid = (String) list.get(i);
        }
    }

    // Decodes an obfuscated string constant with a five-byte XOR key.
    private static String xorDecode(String s) {
        // The do-while touches array[0] before any length test, so empty input must return first.
        if (s.length() == 0) return s;
        char[] array = s.toCharArray();
        int i = 0;
        do {
            int key;
            switch (i % 5) {
            case 0:
                key = 84;
                break;
            case 1:
                key = 41;
                break;
            case 2:
                key = 87;
                break;
            case 3:
                key = 111;
                break;
            default:
                key = 8;
                break;
            }
            array[i] = (char) (array[i] ^ key);
            i++;
        } while (i < array.length);
        return new String(array);
    }
}
