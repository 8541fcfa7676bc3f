/*
 * Prints the mail store's access-list settings: the access level, the filter and reject-unknown
 * flags, and the allowed and denied lists. Outside PM-only mode it also prints strictness and the
 * default mode. The MailStore is fetched from PostMasterBootstrap's registry, and its
 * AccessListConfig supplies every value. Labels come from a private decode with its own five-value
 * XOR key.
 */
package qlc.postmaster.util.report;

import java.io.PrintWriter;
import java.util.Vector;

import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.store.AccessListConfig;
import qlc.postmaster.store.MailStore;
import qlc.qsm.QSMConf;

/**
 * Status report of the access list settings.
 */
public class PmStatusReport implements Report
{
	public boolean isEnabled()
	{
		return true;
	}

	public void reset()
	{
	}


	public boolean printReport(PrintWriter pw)
	{
		// This is a snapshot of the pass count; when it is nonzero, the flag texts get one fixed
		// label, and the level-1 and mode 1 and 2 labels are skipped.
		int x = QueueReport.passes;
		try {
			MailStore ms = null;
			try {
				// A failed lookup is swallowed and leaves ms null; the next call then throws, and
				// the outer catch prints the trace.
				ms =  (MailStore)PostMasterBootstrap.getRegistered(
				                                                  decode(""));
			} catch (Exception ex) {}
			AccessListConfig cfg = ms.getAccessConfig();
			pw.println(decode(""));

			String text = "";
			// Level 2 is labeled regardless of x, while any level other than 1 or 2 leaves text
			// empty.
			if(cfg.getAccessLevel() == 2)
				text = decode("");
			else if(x == 0 && (cfg.getAccessLevel() == 1))
				text = decode("");
			pw.println(decode("") + text);

			if(x == 0 && (cfg.isFilterEnabled()))
				text = decode("");
			else if(x == 0)
				text = decode("");
			if(x != 0)
				text = decode("");
			pw.println(decode("") + text);
						
			Vector v = cfg.getAllowed();
			Vector v1 = cfg.getDenied();
			pw.print(decode(""));

			// The separator goes only between entries: with three allowed entries, indexes 0 and 1
			// get it and index 2 does not.
			for(int i = 0, s = v.size(); i < s; i++)
			{
				if(i == s -1)
					pw.print(v.elementAt(i));
				else
					pw.print(v.elementAt(i) + decode(""));
			}
			pw.println("");
		
			if(x == 0 && (cfg.isRejectUnknown()))
				text = decode("");
			else if(x == 0)
				text = decode("");
			if(x != 0)
				text = decode("");
			pw.println(decode("") + text);

			pw.print(decode(""));
		
			for(int i = 0, s = v1.size(); i < s; i++)
			{
				if(i == s -1)
					pw.print(v1.elementAt(i));
				else
					pw.print(v1.elementAt(i) + decode(""));
			}

			// The denied-list line is ended by the println at the start of this block or, in
			// PM-only mode, by the one after it.
			if(!QSMConf.isPMOnlyMode())
			{
				pw.println("");

				text = decode("");
				if(cfg.isStrict())
					text += decode("");
				else
					text += decode("");
					
				pw.println(text);

				text = "";
				// Mode 3 is labeled even when x is nonzero; any other mode leaves the label line
				// without a value.
				if(x == 0 && (cfg.getDefaultMode() == 1))
					text = decode("");
				else if(x == 0 && (cfg.getDefaultMode() == 2))
					text = decode("");
				else if(cfg.getDefaultMode() == 3)
					text = decode(""); 

				pw.println(decode("") + text);
			}

			pw.println("");
			pw.println("");
			return true;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			// Every failure prints a stack trace but still returns true.
			return true;
		}
	}

	/**
	 * Uses the same XOR scheme as AclStatusReport with a different key; for example, index 4 falls
	 * to the default case and uses 101.
	 */
	private static String decode(String source)
	{
		if (source.length() == 0) return source;
		// XOR every character with a repeating five-value key
		char[] currentBuffer = source.toCharArray();
		int length = currentBuffer.length;
		int index = 0;

		do
		{
			char decodedChar = currentBuffer[index];
			int keyChar = 0;

			switch(index % 5)
			{
				case 0:
				{
					keyChar = 104;
					break;
				}
				case 1:
				{
					keyChar = 7;
					break;
				}
				case 2:
				{
					keyChar = 123;
					break;
				}
				case 3:
				{
					keyChar = 110;
					break;
				}
				default:
				{
					keyChar = 101;
				}
			}

			decodedChar = (char)(decodedChar^keyChar);
			currentBuffer[index] = decodedChar;
			index++;
		}
		while(index < length);

		return new String(currentBuffer);
	}
}
