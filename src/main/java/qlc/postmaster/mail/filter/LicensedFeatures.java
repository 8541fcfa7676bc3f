/*
 * Holds static constants and shared state for the mail filter: log levels, numeric limits, string
 * constants, and a mutable toggled flag that MailProcessor reads and inverts. Class initialisation
 * first computes versionDelta from two config texts parsed as integers, then builds signature from
 * decoded parts, PMConf.valueA and that delta. getLicensedNames returns a fresh list, given two
 * decoded names only while License.checkSmsPeriod() holds. Every member is static, so instances
 * carry no state.
 */
package qlc.postmaster.mail.filter;

import java.util.ArrayList;

import postmaster.client.PMConf;
import qlc.postmaster.license.License;
import qlc.postmaster.prefs.PostmasterConfig;

public  class LicensedFeatures {
    public static final String  noSubjectPrefix = "";
    public static final int        levelOff     = 0;
    public static final int        levelError   = 1;
    public static final int        levelInfo    = 2;
    public static final int        recipientLimit                              = 10;
    public static final int        subjectLimit                                = 11;
    public static final int        bodyLimit                                   = 12;
    public static final int        timeout                                     = 15;
    public static final int        maxLength                                   = 140;
    public static final String  headerName    = "";
    public static final String  contentType    = "";
    public static final String  headerValue    = "";
    public static final String  mimeType    = "";
    /**
     * Shared across the program; MailProcessor inverts it at the end of processMail while
     * PMConf.flipFlag is set.
     */
    public static boolean                  toggled  = false;
    public static final String defaultSender  = "";
    public static final String defaultSubject = "";
    public static final String defaultBody    = "";

    /**
     * Parsed once at class load; a non-numeric text in either config value makes Integer.parseInt
     * throw and fails class initialisation. Example: subtitle " 12 " and label "10" trim to 12 and
     * 10, giving 2.
     */
    private static int versionDelta =
            Integer.parseInt(PostmasterConfig.getSubtitleText().trim())
            - Integer.parseInt(PostmasterConfig.getLabelText().trim());
    
    /**
     * Must stay below versionDelta, since static initialisers run top to bottom and an earlier
     * position would read it as zero.
     */
    public static final String signature  = decodeString("")
                                            + PMConf.valueA
                                            + decodeString("")
                                            + versionDelta
                                            + decodeString("");
    public static final String  footer = "";
    public static final String  prefix = "";
    public static final String  sufffix = "";
    public static final String  separator = "";

    /**
     * Builds a new list on each call, so callers may change it without affecting others; it stays
     * empty when the license period check fails.
     */
    public static final ArrayList getLicensedNames() {
        ArrayList list = new ArrayList();
        if (License.checkSmsPeriod()) {
            list.add(decodeString(""));
            list.add(decodeString(""));
        }
        return list;
    }

    /**
     * Returns empty input unchanged; otherwise XORs each character with one of five fixed keys
     * chosen by position modulo 5. Position 3 gives key 79, position 8 gives 8 % 5 = 3, so key 79
     * again.
     */
    private static String decodeString(String str) {
        if (str.length() == 0) return str;
        char[] b = str.toCharArray();
        int i = 0;
        do {
            int encKey;
            switch(i % 5) {
            case 0:
                encKey = 6;
                break;
            case 1:
                encKey = 8;
                break;
            case 2:
                encKey = 48;
                break;
            case 3:
                encKey = 79;
                break;
            default:
                encKey = 71;
                break;
            }
            b[i] = (char)(b[i] ^ encKey);
            i++;
        } while (i < b.length);
        
        return new String(b);
    }
    
    public LicensedFeatures() {
    }
}
