/*
 * Writes the registered PostmasterSettings into the given PrintWriter: enabled flag, fallback
 * address, default account and its signature, keep-copy flag and active flag. Unless QSMConf
 * reports PM-only mode, it then lists every account entry not marked required, with its name,
 * active and read-only flags and description. Labels come from the local decode helper. Exceptions
 * print a stack trace, and the method always returns true.
 */
package qlc.postmaster.util.report;

import java.io.PrintWriter;
import java.util.Enumeration;

import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.framework.ConfigEntry;
import qlc.postmaster.framework.PostmasterSettings;
import qlc.qsm.QSMConf;

/**
 * QueueStatusReport - Generates a report on the postmaster settings and
 * the configured accounts.
 */
public class QueueStatusReport implements Report
{
    public boolean isEnabled()
    {
        return true;
    }

    public void reset()
    {
    }

    public boolean printReport(PrintWriter p)
    {
        // str keeps its initial value unless a fallback address exists and differs from the
        // decoded default, so the fallback line can end up with only its label.
        String str = "";
        try
        {
            PostmasterSettings pms = (PostmasterSettings)PostMasterBootstrap.getRegistered(decode(""));
            p.println(decode(""));
            p.println(decode(""));

            //P #1: isEnabled()
            StringBuffer boolIsEnabled = new StringBuffer();
            boolIsEnabled.append(decode(""));
            boolIsEnabled.append(pms.isEnabled() ? decode("") : decode(""));
            p.println(boolIsEnabled.toString());

            //P #2: getFallbackAddress(), only shown if it differs from the default value
            if (pms.getFallbackAddress() != null)
            {
                String fallback = pms.getFallbackAddress();
                // A fallback equal to the decoded default is treated as unset and not shown.
                if (!fallback.equals(decode("")))
                    str = pms.getFallbackAddress();
            }
            p.println(decode("") + str);

            //P #3: getDefaultAccount()
            p.println(decode("") + pms.getDefaultAccount());

            //P #4: getSignature() of the default account
            p.println(decode("") + pms.getSignature(pms.getDefaultAccount()));

            //P #5: isDefaultKeepCopy()
            StringBuffer boolIsDefaultKeepCopy = new StringBuffer();
            boolIsDefaultKeepCopy.append(decode(""));
            boolIsDefaultKeepCopy.append(pms.isDefaultKeepCopy() ? decode("") : decode(""));
            p.println(boolIsDefaultKeepCopy.toString());
            
            //P #6: isActive(), Yes or No
            StringBuffer boolIsActive = new StringBuffer();
            boolIsActive.append(decode(""));
            boolIsActive.append(pms.isActive() ? decode("") : decode(""));
            p.println(boolIsActive.toString());

            // The accounts enumeration is fetched in every mode but walked only outside PM-only
            // mode.
            Enumeration allAccounts = pms.getAccounts();
            // x counts only printed (non-required) entries, while iteration counts every entry
            // read, so the two diverge once a required entry is skipped.
            int x = 0;
            if (!QSMConf.isPMOnlyMode())
            {
                p.println(decode(""));

                int iteration = 0;
                while(true)
                {
                    ConfigEntry myCE = null;
                    try
                    {
                        myCE = (ConfigEntry)allAccounts.nextElement();
                    }
                    catch (Exception e)
                    {
                        // The label prints only when exactly one entry was read before the
                        // exception; with zero entries, or with two or more, nothing extra is
                        // printed.
                        if( 1 == iteration )
                            p.println(decode(""));
                        break;
                    }

                    // Required entries are skipped here but still raise iteration at the end of
                    // the loop.
                    if( !myCE.isRequired() )
                    {
                        x++;

                        StringBuffer configStringB = new StringBuffer();

                        // With entries [required, optional, optional], the printed numbers are 1
                        // and 2, because x rises only for non-required entries.
                        configStringB.append(x);
                        configStringB.append(decode(""));
                        configStringB.append(myCE.getName());

                        p.println(configStringB.toString());

                        StringBuffer configBoolB = new StringBuffer();
                        configBoolB.append(decode(""));

                        configBoolB.append(myCE.isActive() ? decode("") : decode(""));
                        p.println(configBoolB.toString());

                        // A new buffer is needed for each line; appending to the old one would
                        // repeat the previous text.
                        configBoolB = new StringBuffer();
                        configBoolB.append(decode(""));
                        configBoolB.append(myCE.isReadOnly() ? decode("") : decode(""));
                        p.println(configBoolB.toString());

                        configStringB = new StringBuffer();
                        configStringB.append(decode(""));
                        configStringB.append(myCE.getDescription());

                        p.println(configStringB.toString());
                    }

                    iteration++;
                }
            }   //end if

            p.println("");

            p.println("");

            // Flush happens only when the whole try block completed.
            p.flush();
        }
        catch ( Exception e )
        {
        	e.printStackTrace();
        }

        // Returns true whether or not an exception was caught.
        return true;
    }

	private static String decode(String x) {
		char[] bla = x.toCharArray();
		for (int i=0;i<bla.length;i++) {
			// XOR with the key entry at i%5 reverses itself, so decoding an encoded string twice
			// returns the original.
			bla[i] ^= new int[] {52, 112, 105, 55, 33}[i%5];
		}
		return new String(bla);
	}
}
