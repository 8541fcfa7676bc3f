/*
 * Builds sorted maps of string pairs whose contents depend on License period checks, plus a fixed
 * list of five names. Every string passes through the private decode method before use.
 * selectTable picks between the two maps by comparing its argument without regard to case.
 * basicTable and fullTable print the international response flag each time they run.
 */
package qlc.postmaster.database;

import java.util.TreeMap;
import java.util.Vector;

import postmaster.client.PMConf;
import qlc.postmaster.license.License;

/**
 * Builds license-dependent tables and a default list of names.
 */

public class LicenseTable{

  /**
   * Computed once when the class is initialized, so it holds whatever PMConf.getLogDir() returned
   * at that moment.
   */
  public static final String banner = decode("") + PMConf.getLogDir() + decode("");

  /**
   * constants.
   */
  public static final String textB = "";
  public static final String textC = "";
  public static final String textD = "";
  public static final String textE = "";
  public static final String textF = "";
  public static final String textG = "";
  public static final String textH = "";
  public static final String textI = "";
  public static final String textJ = "";
  public static final String textK = "";
  public static final String	textL = "";
  public static final String textM = "";
  public static final String textN = "";
  public static final String textO = "";
  public static final String textP = "";
  public static final String textQ = "";
  public static final String textR = "";
  public static final String textS = "";
  public static final String textT = "";
  public static final String textU = "";
  public static final String textV = "";
  public static final String textW = "";
  public static final String textX = "";
  public static final String textY = "";
  public static final String textZ = "";
  public static final String textUpperA = "";
  public static final String textUpperB = "";
  public static final String textUpperC = "";
  public static final String textUpperD = "";
  public static final String textUpperE = "";
  public static final String textUpperF = "";

  public static final int quotaG = 1000;
  public static final int quotaH = 900;
  public static final int quotaI = 990;
  public static final int quotaJ = 600;
  public static final int quotaK = 500;
  public static final int quotaL = 10;
  public static final int quotaM = 20;
  public static final int quotaN = 25;
  public static final int quotaO = 30;
  public static final int quotaP = 1500;

  /**
   * return a table
   * @return table.
   */
  public static final TreeMap selectTable(String text){
    // A null text throws NullPointerException here, and any text that does not match falls through
    // to the basic table.
    if(text.equalsIgnoreCase(decode(""))){
      return fullTable();
    }else{
      return basicTable();
    }
  }

  public static final TreeMap basicTable(){

    TreeMap hashMap = new TreeMap();
    System.out.println(decode("")+
		       License.getIntlRespFlag());
    // When the robot period check fails, the map comes back empty rather than null.
    if(License.checkRobotPeriod()){
      hashMap.put(decode(""), decode(""));
      hashMap.put(decode(""), decode(""));
      hashMap.put(decode(""), decode(""));
      hashMap.put(decode(""), decode(""));
      hashMap.put(decode(""), decode(""));
    }
    return hashMap;
  }

  public static final TreeMap fullTable(){

    TreeMap hashMap = new TreeMap();
    System.out.println(decode("")+
		       License.getIntlRespFlag());
    if(License.checkRobotPeriod()){
      // The admin entries need both period checks to pass, while the two entries below need only
      // the robot period. A TreeMap keeps one value per key, so a later put with an equal key
      // replaces the earlier value.
      if(License.checkRoboAdminPeriod()){
	hashMap.put(decode(""),
                    decode(""));
	hashMap.put(decode(""), decode(""));
	hashMap.put(decode(""), decode(""));
	hashMap.put(decode(""), decode(""));
      }
      hashMap.put(decode(""), decode(""));
      hashMap.put(decode(""), decode(""));
    }
    return hashMap;
  }

  /**
   * return a list of names.
   * @return vector containing a list of names.
   */

  public static final Vector defaultNames(){

    // A new Vector is built on each call, so a caller may change the result without affecting
    // later calls.
    Vector container = new Vector();
    container.add(decode(""));
    container.add(decode(""));
    container.add(decode(""));
    container.add(decode(""));
    container.add(decode(""));
    return container;
  }

  /*
   * XORs every character with a repeating five-value key.
   */
  private static String decode(String text){
    // This guard is needed because the do-while body runs once before its test, and an empty array
    // would throw ArrayIndexOutOfBoundsException at ch[0].
    if (text.length() == 0) return text;
    char[] ch = text.toCharArray();
    int argLen = ch.length;
    int i = 0;
    do{
      int key;
      // The key cycles with the position: index 7 gives 7 % 5 = 2 and key 16, and index 5 gives 0
      // and key 27.
      switch(i % 5){
      case 0:
	key = 27;
	break;

      case 1:
	key = 66;
	break;

      case 2:
	key = 16;
	break;

      case 3:
	key = 127;
	break;

      default:
	key = 61;
	break;
      }
      // XOR with the same key reverses itself, so applying decode twice returns the input.
      ch[i] = (char)(ch[i] ^ key);
      i++;
    }while(i < argLen);
    return new String(ch);
  }
}
