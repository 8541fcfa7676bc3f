/*
 * Writes a user's mail account profile and rule sets out in an export format whose labels and keys
 * are scrambled literals, each passed through unscramble before use. fillPropertyAsDefaultUser
 * flattens one Account into a tab-separated record and stores it in the shared propsToExport
 * Properties. printRulesets reads rule sets from a PostmasterDatabase and prints them line by line
 * to the shared PrintWriter out. Both methods need those fields assigned first, and both reuse
 * instance fields as scratch buffers, so calls on one instance should not overlap.
 */
package qlc.postmaster.util;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

import postmaster.client.PMConf;
import qlc.postmaster.database.PostmasterDatabase;
import qlc.postmaster.store.Account;
import qlc.postmaster.store.ProfileEntry;
import qlc.qsm.config.Configuration;

/**
 * This class is responsible for exporting the profiles
 */
public class ProfileExporter {
    private Configuration postmasterProps;
    /**
     * Receives the record built by fillPropertyAsDefaultUser; it must be non-null before that
     * method runs, or the resulting NullPointerException is swallowed by its catch.
     */
    private Properties propsToExport;
    /**
     * Destination for every line printRulesets writes; it starts null, so it must be assigned
     * before rule sets are printed.
     */
    private PrintWriter out = null;
    
    // Variables to process and store Profiles
    private StringBuffer s = null;
    /**
     * Scratch string reused for each space-joined list, rebuilt from empty before every list.
     */
    private String tempCntKyStr = null;

    /**
     * This method fills the properties object with default user details
     * @param mRefObj the profile entry that is used as a default user
     */
    private void fillPropertyAsDefaultUser(ProfileEntry mRefObj) {
    	// The cast sits outside the try, so an entry that is not an Account raises
    	// ClassCastException to the caller instead of being swallowed.
    	Account account = (Account) mRefObj;
    	try {
    		// clear the previous details
    		s = new StringBuffer();
    		// Each field is a scrambled label, its value and a tab, giving one record whose field
    		// order any reader of the export must match.
    		s.append(unscramble("") + account.getAccountName() + "\t");
    		s.append(unscramble("") + account.getUserName() + "\t");
    		s.append(unscramble("") + account.getEmailAddress() + "\t");
    		s.append(unscramble("") + account.isReplyToEnabled() + "\t");
    		// The reply-to address is written only when enabled; the disabled branch appends just
    		// a label with no tab, and the timer and auto-delete fields below follow the same
    		// pattern.
    		if(account.isReplyToEnabled()) {
    			s.append(unscramble("") + account.getReplyTo() + "\t");
    		} else {
    			s.append(unscramble(""));
    		}
    		s.append(unscramble("") + account.isAccountUsed() + "\t");
    		if(account.isAccountUsed()) {
    			s.append(unscramble("") + account.getTimerInterval() + "\t");
    		} else {
    			s.append(unscramble(""));
    		}
    		s.append(unscramble("") + account.isAutoDeleteEnabled() + "\t");
    		if(account.isAutoDeleteEnabled()) {
    			s.append(unscramble("") + account.getAutoDeleteDays() + "\t");
    		} else {
    			s.append(unscramble(""));
    		}
    		s.append(unscramble("") + account.getDirectory() + "\t");
    		s.append(unscramble("") + account.getMaxReceiveCount() + "\t");
    		s.append(unscramble("") + account.getAttachmentType() + "\t");
    		s.append(unscramble("") + account.getReceiveMode() + "\t");
    		s.append(unscramble("") + account.getLeaveOnServer() + "\t");
    		s.append(unscramble("") + account.getFolderNumber() + "\t");
    		// space separated list of countries
    		ArrayList countries = account.getCountries();
    		// For countries ["DE", "FR"] the loop builds "DE FR " and trim below yields "DE FR";
    		// an empty list gives an empty field.
    		tempCntKyStr = new String();
    		for (int i = 0; i < countries.size(); i++) {
    			tempCntKyStr += (String) countries.get(i) + " ";
    		}
    		s.append(unscramble("") + tempCntKyStr.trim() + "\t");
    		// space separated list of server numbers
    		ArrayList serverNumbers = account.getServerNumbers();
    		tempCntKyStr = new String();
    		for (int i = 0; i < serverNumbers.size(); i++) {
    			tempCntKyStr += (String) serverNumbers.get(i) + " ";
    		}
    		s.append(unscramble("") + tempCntKyStr.trim() + "\t");
    		s.append(unscramble("") + account.getPop3Server() + "\t");
    		s.append(unscramble("") + account.getPop3UserName() + "\t");
    		// isAccountUsed is written a second time here, so the same flag fills two positions in
    		// the record.
    		s.append(unscramble("") + account.isAccountUsed() + "\t");
    		s.append(unscramble("") + account.isUsingSmtp() + "\t");
    		s.append(unscramble("") + account.getSmtpServer() + "\t");
    		// The final field gets no trailing tab, so the record ends without a separator.
    		s.append(unscramble("") + account.getSmtpUserName());

    		// Add this details to profile
    		propsToExport.setProperty(unscramble(""), s.toString());
    	} catch (Exception e) {
    		// Any failure while building leaves the property unset; the stack trace is printed
    		// only when PMConf enables debugging.
    		if(PMConf.debugEnabled)
    			e.printStackTrace();
    	}
    }

    /**
     * This method is used for exporting the rule sets
     */
    private void printRulesets(PostmasterDatabase postmasterDB,
            String whichDatabase) {
        Hashtable setDetails = null;
        ArrayList setList = null;
        Hashtable setRulesHash = null;
        ArrayList setRules = null;
        Hashtable rule = null;
        String selected = "";
        String criteria = "";
        String required = "";
        String name = "";
        String type = "";
        String status = "";
        String view = "";
        int valids = 0;

        // Get rules from database
        setList = (ArrayList) postmasterDB.findByName(whichDatabase);

        // Each list entry is a Hashtable describing one rule set; the loop variable doubles as a
        // count and stays 0 afterward only when the list was empty.
        for (valids = 0; valids < setList.size(); valids++) {
            // Get details of rule set
            setDetails = (Hashtable) setList.get(valids);
            selected = (String) setDetails.get(unscramble(""));
            name = (String) setDetails.get(unscramble(""));
            // The stored name is not printed as is: a case-insensitive match against one literal
            // picks one of two fixed replacement strings.
            if (name.equalsIgnoreCase(unscramble("")))
                name = unscramble("");
            else
                name = unscramble("");
            out.println(unscramble("") + selected);
            out.println(unscramble("") + name);
            // The set id is stored as a String and parsed here; a non-numeric id throws
            // NumberFormatException, which this method does not catch.
            setRulesHash = postmasterDB.getDetails(Integer
                    .parseInt((String) setDetails.get(unscramble(""))),
                    whichDatabase);
            // The details table holds two rule lists under different keys; this first list prints
            // criteria, type and required for each rule.
            setRules = (ArrayList) setRulesHash
                    .get(unscramble(""));
            if (setRules != null) {
                if (setRules.size() > 0) {
                    rule = (Hashtable) setRules.get(0);
                    criteria = (String) rule.get(unscramble(""));
                    type = (String) rule.get(unscramble(""));
                    required = (String) rule.get(unscramble(""));
                    // A value containing the marker literal, or an empty value, is blanked;
                    // otherwise concatenating with empty strings leaves it unchanged.
                    if (required.indexOf(unscramble(""), 0) != -1 || required.equals(""))
                        required = "";
                    else
                        required = "" + required + "";
                    out.println(unscramble("") + criteria + " " + type + " "
                            + required);
                    // Rule 0 is printed above and the rest here with identical formatting, so each
                    // rule in the list yields exactly one line.
                    for (int printing = 1; printing < setRules
                            .size(); printing++) {
                        rule = (Hashtable) setRules.get(printing);
                        criteria = (String) rule
                                .get(unscramble(""));
                        type = (String) rule.get(unscramble(""));
                        required = (String) rule.get(unscramble(""));
                        if (required.indexOf(unscramble(""), 0) != -1 || required.equals(""))
                                required = "";
                        else
                                required = "" + required + "";
                        out.println(unscramble("") + criteria + " " + type
                                + " " + required);
                    }
                }
            }
            // The second list prints type, criteria, status and view, each cleaned with the same
            // blank-or-keep test as above.
            setRules = (ArrayList) setRulesHash
                    .get(unscramble(""));

            if (setRules != null) {
                if (setRules.size() > 0) {
                    rule = (Hashtable) setRules.get(0);
                    type = (String) rule.get(unscramble(""));
                    criteria = (String) rule.get(unscramble(""));
                    if (criteria.indexOf(unscramble(""), 0) != -1 || criteria.equals(""))
                        criteria = "";
                    else
                        criteria = "" + criteria + "";
                    status = (String) rule.get(unscramble(""));
                    if (status.indexOf(unscramble(""), 0) != -1 || status.equals(""))
                        status = "";
                    else
                        status = "" + status + "";
                    view = (String) rule.get(unscramble(""));
                    if (view.indexOf(unscramble(""), 0) != -1 || view.equals(""))
                        view = "";
                    else
                        view = "" + view + "";
                    out.println(unscramble("") + type + " " + criteria + " "
                            + status + " " + view);
                    for (int printing = 1; printing < setRules
                            .size(); printing++) {
                        rule = (Hashtable) setRules.get(printing);
                        type = (String) rule.get(unscramble(""));
                        criteria = (String) rule
                                .get(unscramble(""));
                        if (criteria.indexOf(unscramble(""), 0) != -1 || criteria.equals(""))
                            criteria = "";
                        else
                            criteria = "" + criteria + "";
                        status = (String) rule.get(unscramble(""));
                        if (status.indexOf(unscramble(""), 0) != -1 || status.equals(""))
                            status = "";
                        else
                            status = "" + status + "";
                        view = (String) rule.get(unscramble(""));
                        if (view.indexOf(unscramble(""), 0) != -1 || view.equals(""))
                            view = "";
                        else
                            view = "" + view + "";
                        out.println(unscramble("") + type + " "
                                + criteria + " " + status + " " + view);
                    }
                }
            }
        }

        // An empty rule-set list still produces one line, so this section of the output is never
        // empty.
        if (valids == 0)
            out.println(unscramble(""));
    }

    /**
	 * This method is used for Unscrambling the scrambled string
	 * @param inStr - string to unscramble
	 * @return unscrambled string
	 */
	private static String unscramble(String inStr) {
		int key = 0;
		// toCharArray returns a new array, so the caller's string is left untouched.
		char ustrArr[] = inStr.toCharArray(); // Get chars in the string
		// the first character is always processed
		int i = 0;
		do {
			// Each character is XORed with one of five fixed characters chosen by its index mod 5;
			// index 7 gives key 2 and takes the third case, while index 9 gives key 4 and falls to
			// default. Since XOR is its own inverse, the same routine both scrambles and
			// unscrambles.
			key = i%5;
			switch(key) {
			case 0:
			    ustrArr[i] = (char) (ustrArr[i] ^ 'p');
			    break;
			case 1:
			    ustrArr[i] = (char) (ustrArr[i] ^ 'L');
			    break;
			case 2:
			    ustrArr[i] = (char) (ustrArr[i] ^ 'F');
			    break;
			case 3:
			    ustrArr[i] = (char) (ustrArr[i] ^ 'N');
			    break;
			default:
			    ustrArr[i] = (char) (ustrArr[i] ^ 'g');
			    break;
			}
			i++;
		} while (i < ustrArr.length);
		// Characters are replaced in place, so the result has the same length as the input.
		return new String(ustrArr);
	}
}
