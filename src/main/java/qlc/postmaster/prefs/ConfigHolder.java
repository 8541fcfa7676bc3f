/*
 * Keeps class-level configuration state: a path built from the log directory plus a decoded
 * suffix, a root element, two Configuration references and a Hashtable cache, with a private
 * decoder that turns stored literals into usable strings.
 */
package qlc.postmaster.prefs;

import java.util.Hashtable;

import postmaster.client.PMConf;
import qlc.qsm.config.Configuration;
import qlc.qsm.config.Element;

/**
 * This class only hold ups the config object
 *
 */
public class ConfigHolder {

	/**
	 * The config path
	 */
	static String configPath = PMConf.getLogDir()
			+ decodeString("");
	/**
	 * The root element of the config
	 */
	static Element rootElement = null;

	static Configuration primaryConfig = null;

	static Configuration secondaryConfig = null;

	static Hashtable cache = new Hashtable();

	 /**
	  * Each character is XORed with one of five key values, chosen by its index mod 5, so index 7
	  * uses the third key; empty input is returned as is.
	  */
	 private static String decodeString(String ds) {
	        if (ds.length() == 0) return ds;
	        char[] cca = ds.toCharArray();
	        int i = 0;
	        int last = cca.length;
	        boolean valid = last > 1;
	        for (;;) {
	            if (valid) {
	                if (i < last) {
	                    valid = false;
	                } else {
	                    return new String(cca);
	                }

	            } else {
	                int j = i++;
	                char ccj = cca[j];
	                char tmp=0;
	                switch (j % 5) {
	                    case 0: tmp=(char)28;break;
	                    case 1: tmp=(char)94;break;
	                    case 2: tmp=(char)108;break;
	                    case 3: tmp=(char)60;break;
	                    default: tmp=(char)54;
	                }
	                cca[j] = (char) (ccj ^ tmp);

	                valid = last != 0;
	            }
	        }
	    }
}
