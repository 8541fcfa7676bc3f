/*
 * Keeps two lists, message ids and alert message ids, and persists both with Java serialization to
 * a single file under the configured home directory. load reads the lists in the same order save
 * writes them and replaces the ones in memory; if the file is missing or unreadable the current
 * lists stay and the error is printed only when debugging is enabled. Getters hand out the live
 * lists and setters replace them, so either kind of change is what the next save writes.
 */
package qlc.postmaster.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import postmaster.client.PMConf;

/**
 * Stores message ids and alert message ids, persisted to a file
 * below the home directory.
 */
public class MsgIdStore
{
    ArrayList msgIDs;
    ArrayList alertMsgIDs;

    File file;

    public MsgIdStore(){
        msgIDs = new ArrayList();
        alertMsgIDs = new ArrayList();

        file = new File(PMConf.getHomeDir() + xorDecode(""));
    }

    public void load(){

        FileInputStream fis;
        ObjectInputStream ois;

        try{

            fis = new FileInputStream(file);
            ois = new ObjectInputStream(fis);

            // Must read in the order save writes: message ids first, then alert ids.
            msgIDs = (ArrayList)ois.readObject();
            alertMsgIDs = (ArrayList)ois.readObject();


            ois.close();

            } catch (IOException e) {
                if (PMConf.debugEnabled) System.out.println(xorDecode("") + file + " " + e); 
            } catch (ClassNotFoundException e) {
                // ignored
        }//catch
    }//load

    public void save(){

        FileOutputStream fos;
        ObjectOutputStream oos;

        try{

            // Opening the stream truncates any earlier file, so each save replaces both lists.
            fos = new FileOutputStream(file);
            oos = new ObjectOutputStream(fos);

            oos.writeObject(msgIDs);
            oos.writeObject(alertMsgIDs);

            oos.close();

            } catch (IOException e) {
                if (PMConf.debugEnabled) System.out.println(xorDecode("") + file + " " + e);
        }//catch
    }//save

    public ArrayList getMsgIDs(){
        return msgIDs;
    }

    public ArrayList getAlertMsgIDs(){
        return alertMsgIDs;
    }

    /**
     * The given list is kept, not copied, so later changes by the caller are saved too.
     */
    public void setMsgIDs(ArrayList MsgIDs){
        this.msgIDs = MsgIDs;
    }

    public void setAlertMsgIDs(ArrayList AlertMsgIDs){
        this.alertMsgIDs = AlertMsgIDs;
    }
    /**
     * XORs each character with one of five keys chosen by its index modulo 5; an empty string
     * comes back unchanged.
     */
    private static String xorDecode(String what){
    	if (what.length() == 0) return what;
    	char[] crypted = what.toCharArray();
    	int lcv = 0;
    	int key;
    	do{
    		switch(lcv % 5){
    			case 0:
    				key = 81;
    				break;
    			case 1:
    				key = 9;
    				break;
    			case 2:
    				key = 72;
    				break;
    			case 3:
    				key = 22;
    				break;
    			default:
    				key = 19;
    				break;
    		}
    		crypted[lcv] = (char)(crypted[lcv] ^ key);
    	} while (++lcv < crypted.length);
    	return new String(crypted);
    }
}
