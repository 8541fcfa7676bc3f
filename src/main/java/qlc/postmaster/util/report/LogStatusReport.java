/*
 * Writes a text report of log settings to a PrintWriter. It prints a statistics section from a
 * registered MailStats, then a list of selected logs with their enabled state from a registered
 * LogManager, then the global log state, the log level and the remaining logs. printReport stores
 * the writer in a field and then calls isEnabled, which does all of the printing, so the field
 * must be set before isEnabled runs. The output depends on DefinedLogConfig.debugMode: at zero,
 * the labels and filters follow the managers and PM-only mode, and otherwise fixed labels are
 * printed.
 */
package qlc.postmaster.util.report;

import java.io.PrintWriter;
import java.util.Hashtable;

import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.mail.report.MailStats;
import qlc.postmaster.util.DefinedLogConfig;
import qlc.qsm.QSMConf;
import qlc.qsm.log.LogManager;

public class LogStatusReport implements Report {
	
	/**
	 * Holds the writer from the most recent printReport call, and isEnabled prints to it.
	 */
	PrintWriter writer = null;
	
	
	public boolean printReport(PrintWriter wr) {
		
		writer = wr;

		boolean succ = true;
		// The report is produced as a side effect of isEnabled, whose result is passed back
		// unchanged.
		succ = isEnabled();
		
		return succ;
		
	}

	public boolean isEnabled() {
		
		
		// A value of zero selects the detailed branch in every section below.
		int l = 	DefinedLogConfig.debugMode;
		
		
		try{
			LogManager lm = (LogManager)PostMasterBootstrap.getRegistered(decode(""));
			
			// Maps each defined log name to the display text that both loops pad and print.
			Hashtable ht = new Hashtable();

			ht.put(decode(""), decode(""));
			ht.put(decode(""), decode(""));
			ht.put(decode(""), decode(""));
			ht.put(decode(""), decode(""));
			ht.put(decode(""), decode(""));
			ht.put(decode(""), decode(""));
			ht.put(decode(""), decode(""));
			ht.put(decode(""), decode(""));
			ht.put(decode(""), decode(""));
			ht.put(decode(""), decode(""));
			ht.put(decode(""), decode(""));
			ht.put(decode(""), decode(""));
			
			
			String logX = "";

			
			
			writer.println(decode(""));
			
			MailStats stats = (MailStats)PostMasterBootstrap.getRegistered(decode(""));
			
			// At mode zero this appends an enabled or disabled label taken from the statistics
			// flag.
			writer.println((l == 0) ? decode("") + (stats.getStatsEnabled() ? decode("") : decode("")) : decode(""));
			
			// The unbraced if covers only the period print, so the blank lines are written even
			// when statistics are off.
			if(l == 0){
				if(stats.getStatsEnabled())
				writer.print(decode("") + stats.getPeriod());
				writer.println("");
				writer.println("");
				
				writer.println("");
			}
			
			
			String[] definedLogs = (new DefinedLogConfig()).getDefinedLogs();
			
			String text = "";
			
			writer.println(decode(""));
			// In nonzero mode the first pass runs even when index 0 is past the array length; at
			// mode zero every defined log is visited.
			for(int i=0;(l != 0 && i == 0) || i < definedLogs.length;i++){
					String logName = definedLogs[i];
					logX = (String)ht.get(logName);
					
					// pad the log name to a fixed column width
					int l1 = logX.length();
					if(l != 0){
						logX = logX + " ";
						l1++;
					}
					// Pads the name to a width of 25 characters, so a 10-character name gets 15
					// spaces and a name of 25 or more gets none. In nonzero mode the extra space
					// is counted, so the width stays the same.
					for(;l1 <= 24;l1++) logX = logX + " ";

					// Each line joins the padded name with that log's own enabled state from the
					// LogManager.
					String line = logX + ((l == 0) ? decode("") + (lm.isLogEnabled(logName) ? decode("") : decode("")) : decode(""));
					
					// only some logs are listed, depending on PM-only mode
					if((l == 0)?
							(!QSMConf.isPMOnlyMode() ?
								(logName.equals(decode("")) ||
								logName.equals(decode("")) ||
								logName.equals(decode("")) ||
								logName.equals(decode("")))
							:	(logName.equals(decode("")) ||
								logName.equals(decode(""))))
						:	QSMConf.isPMOnlyMode()){
						
						writer.println(line);

					}
					}
			
			writer.println("");
			writer.println("");

			writer.println(decode(""));
			// Reports the global logging state, as distinct from the per-log states listed above.
			writer.println((l == 0) ? decode("") + (lm.isLogEnabled() ? decode("") : decode("")) : decode(""));
			
			int logLevel = lm.getLogLevel();
			// At mode zero, levels 1 and 2 each get a label; in nonzero mode only level 1 does,
			// and any other level leaves text at its initial value.
			if(l == 0){
				if(logLevel == 1) 
					text = decode("");
				else if(lm.getLogLevel() == 2) 
					text = decode("");
			} else if(logLevel == 1){
				text = decode("");
			}
			
			writer.println(decode("") + text);
			
			// Walks the logs the same way as the first loop and pads them the same way, but prints
			// the ones the first loop's filter skipped.
			for(int i=0;(l != 0 && i == 0) || i < definedLogs.length;i++){
				String logName = definedLogs[i];
				logX = (String)ht.get(logName);
				
				// pad the log name to a fixed column width
				int l1 = logX.length();
				if(l != 0){
					logX = logX + " ";
					l1++;
				}
				for(;l1 <= 24;l1++) logX = logX + " ";

				String line = logX + ((l == 0) ? decode("") + (lm.isLogEnabled(logName) ? decode("") : decode("")) : decode(""));
				
				// skip logs already listed above, and more of them in PM-only mode
				if((l == 0)?
						!(logName.equals(decode("")) ||
						logName.equals(decode("")) ||
						logName.equals(decode("")) ||
						logName.equals(decode("")) ||
						(QSMConf.isPMOnlyMode() &&
							(logName.equals(decode("")) ||
							logName.equals(decode("")))))
					:	!(logName.equals(decode("")) ||
						logName.equals(decode("")) ||
						logName.equals(decode("")))){
				
					writer.println(line);
					// In nonzero mode each accepted line is written twice.
					if(l != 0)
						writer.println(line);
				
			}
				
			}
			
			writer.println(decode(""));
			writer.println("");
			writer.println("");
			
			writer.flush();
			
			
			
		}catch(Exception e){
		}
		
		
		
		
		// Any Exception thrown while printing is caught and discarded, so the output can stop
		// partway, yet true is still returned.
		return true;
		
	}	
	
	public void reset() {
		
		// NA
		
	}	

	 /**
	  * Transforms a string by XOR-ing each character with one of five keys, chosen by its index
	  * modulo 5; the result has the same length.
	  */
	 private static String decode(String s)
	  {
		char[] cA = s.toCharArray();
		int i = 0;
		while (true)
		{
			if (i >= cA.length)
				return new String(cA);
			char c = cA[i];
			switch (i % 5)
			{
			case 0: 
				c = (char)(c ^ 0x16);
				break;
			case 1: 
				c = (char)(c ^ 'W');
				break;
			case 2: 
				c = (char)(c ^ '?');
				break;
			case 3: 
				c = (char)(c ^ 0xB);
				break;
			default: 
				c = (char)(c ^ 0x7F);
			}
			cA[i] = c;
			i++;
		}
	  }

	
	
}
