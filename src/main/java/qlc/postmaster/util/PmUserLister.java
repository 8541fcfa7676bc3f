/*
 * Reads user property files and builds a map from user name to account for the files that pass a
 * field check. getAllPMUsers joins three decodeString results with the platform separator into a
 * folder path and gets a list of file paths from PropFileManager. It then loads each file and
 * reads its fields with keys from decodeString. main runs the scan and discards the result.
 */
package qlc.postmaster.util;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

public class PmUserLister
{
    
    public static void main(String[] args)
    {

        try
        {
            PmUserLister userLister = new PmUserLister();
            userLister.getAllPMUsers();
        } catch (Exception e)
        {
        }
    }

    /**
     * An exception while building the path list propagates; one while reading the files is
     * printed, and the map built so far is returned.
     */
    public HashMap getAllPMUsers() throws Exception
    {
        String fileSeparator = File.separator;
        PropFileManager propFileManager = new PropFileManager();
        String userPropertyPath  = decodeString("") + fileSeparator + decodeString("")
                + fileSeparator + decodeString("");


        HashMap hm = new  HashMap();
        
        Vector vectOfPropPaths = propFileManager.populateFolder(userPropertyPath);
        try
        {
            for (int i = 0; i < vectOfPropPaths.size(); i++)
            {
                // load property file
                Properties props = propFileManager
                        .loadPropFromAbsPath((String) vectOfPropPaths.get(i));

        		// Fields start empty, so a missing property leaves them blank and the later check
        		// rejects the file instead of failing on null.
        		String userName = "";
        		String pmPassword = "";
        		String pmAccount = "";
        		String pmState = "";
            	Date creationDate = new Date();
                String creationDateString = creationDate.toString();

                String lastlogin="";
                decodeString("");

                //get user name
                String tempName = props.getProperty(decodeString(""));
                // The same key is fetched twice, once for the null test and once for the
                // assignment.
                if(tempName != null)
                {
                	userName = props.getProperty(decodeString(""));
                }

                //get user account
                tempName = props.getProperty(decodeString(""));
                if(tempName != null)
                {
                	pmAccount = props.getProperty(decodeString(""));
                }

                //get password
                tempName = props.getProperty(decodeString(""));
                if(tempName != null)
                {
                	pmPassword = props.getProperty(decodeString(""));
                }

                // read but not used
                tempName = props.getProperty(decodeString(""));
                if(tempName != null)
                {
                	props.getProperty(decodeString(""));
                }

                // read but not used
                tempName = props.getProperty(decodeString(""));
                if(tempName != null)
                {
                	props.getProperty(decodeString(""));
                }

                //get user state
                tempName = props.getProperty(decodeString(""));
                if(tempName != null)
                {
                	pmState = props.getProperty(decodeString(""));
                }

                // read but not used
                tempName = props.getProperty(decodeString(""));
                if(tempName != null)
                {
                	props.getProperty(decodeString(""));
                }

                // A file is kept only if name, account and password are non-blank after trimming
                // and the state contains the string from decodeString; an account of "  " trims to
                // length 0, so that file is skipped.
                if(userName.trim().length() == 0 
                        || pmAccount.trim().length() == 0 
                        	|| pmPassword.trim().length() == 0 
                        		|| pmState.indexOf( decodeString("")) == -1)
                {
                    continue;
                }
                // A later file with the same user name replaces the earlier account.
                hm.put(userName,pmAccount);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return hm;
    }
    
    /**
     * XORs each character with a mask picked by its index modulo 5; index 7 gives 7 % 5 = 2, so it
     * is XORed with 124. Applying the function twice returns the input.
     */
    private static String decodeString(String src)
    {
        char val[] = src.toCharArray();
        for (int i = 0, len = val.length; i < len; i++)
        {
            char dv = val[i];
         
            switch (i % 5)
            {
                
            case 0:
                dv ^= 111;
                break;
            case 1:
                dv ^= 26;
                break;
            case 2:
                dv ^= 124;
                break;
            case 3:
                dv ^= 61;
                break;
            default:
                dv ^= 4;
            }
            val[i] = dv;
        }
        return new String(val);
    }

}
