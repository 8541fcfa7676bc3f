package qlc.postmaster.mail.process;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import postmaster.client.PMConf;

/**
 * Helper methods for logging, sleeping and waiting for user input.
 * 
 */

public class ProcessHelper {


  /**
   * Logs the given message to the terminal, if applicable.
   */
  public static void log(String message) {
    if(PMConf.debugEnabled)
      System.out.println(decodeString("") + message);
  }


  /**
   * Causes the current thread to sleep for the specified amount of time.
   */
  public static void sleep(int millis) {
    try {
      Thread.sleep(millis);
    } catch(Exception ex) { log(ex.toString()); }
  }


  /**
   * Causes the program to wait for the user to press [Enter].
   */
  public static void waitForEnter() {
    try {
      BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
      String line = input.readLine();
      line = null;
      input = null;
    } catch(Exception ex) { log(ex.toString()); }
  }


  /* Decodes a simply encoded string. */
  private static String decodeString(String str) {
    char[] chars = str.toCharArray();
    int charsLength = chars.length;
    for(int i = 0; i < charsLength; i++)
      chars[i] ^= (i % 5 == 0 ? 97 : i % 5 == 1 ? 61 : i % 5 == 2 ? 82 : i % 5 == 3 ? 64 : 45);
    return new String(chars); 
  }

}
