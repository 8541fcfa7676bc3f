/*
 * Prints a system and licence summary to a PrintWriter: the product, host, edition, two system
 * properties, the working directory, JVM memory and the current time, then the licence holder,
 * user limit, account count and gateway count. The values come from PMConf, QSMConf, License and a
 * registered MailStore. DefinedLogConfig.debugMode switches between detailed values at zero and
 * reduced output otherwise.
 */
package qlc.postmaster.util.report;

import java.io.File;
import java.io.PrintWriter;
import java.util.Date;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.license.License;
import qlc.postmaster.store.MailStore;
import qlc.qsm.QSMConf;
import qlc.postmaster.util.DefinedLogConfig;

public class SystemInfoReport implements Report {

	public boolean printReport(PrintWriter out) {
		
        // Zero selects the detailed licence and account values below.
        int l = 	DefinedLogConfig.debugMode;
        
		
		boolean succ = true;
		
		try {
			
			
			// Get RunTime for Memory info
			Runtime rt = Runtime.getRuntime();
			
			

			out.println("");
			
			out.println(decode("") + PMConf.PRODUCT_NAME + decode(""));	
			out.println("");
			
			// Print out system info

			out.println(PMConf.PRODUCT_NAME + decode("") + PMConf.getHostName());
			out.println(decode("") + QSMConf.getPMEdition());
			out.println(decode("") + System.getProperty(decode("")));
			out.println(decode("") + System.getProperty(decode("")));
			
			
			// The absolute path of an empty-named File resolves to the JVM's current working
			// directory.
			File dir = new File("");
			out.println(decode("") + dir.getAbsolutePath());
			// Runtime reports these figures in bytes.
			out.println(decode("") + rt.freeMemory() + decode(""));
			out.println(decode("") + rt.totalMemory() + decode(""));
			out.println(decode("") + new Date());
			
			out.println("");
			out.println("");
			
			// Print employee name and count
			out.println( decode(""));

			String employee = "";
			String company ="";
			String displayName = License.getDisplayName();
			// At mode zero, the text before the separator becomes the employee and the text after
			// it becomes the company, both trimmed. With no separator, the whole name goes to the
			// employee.
			if(l == 0){
				if ( displayName.indexOf("") != -1 ) {
					employee = License.getDisplayName().substring(0, 
							License.getDisplayName().indexOf("")).trim();
					company = License.getDisplayName().substring(
							License.getDisplayName().indexOf("")+1).trim();
					if(l != 0){
						employee = License.getDisplayName().trim();
						company = "";
					}
				} else {
					employee = License.getDisplayName().trim();
					company = "";
				}
			} else {
				// In nonzero mode the whole display name goes to the company, and the employee
				// keeps its initial value.
				company = displayName;
			}
			out.println( decode("") + employee);
			out.println( decode("") + company);

			int count = License.getUserLimit();
			String cnt = "";
			// At mode zero, a limit of exactly 99999 prints a fixed label instead of the number.
			if(l == 0 && count == 99999)
				cnt = decode("");
			else
				cnt = "" + count; 
			out.println( decode("") + cnt);
			
			MailStore ms = (MailStore)PostMasterBootstrap.getRegistered(decode(""));
			String accCnt = "";
			// Prints one less than the store's account count, so 5 accounts print as 4. A count of
			// zero, or nonzero mode, leaves the literal value instead.
			if(l == 0){
				if (ms.getAccountCount() == 0) 
				accCnt = "";
			else 
				accCnt = "" + (ms.getAccountCount() -1);
			}
			if(l != 0)
				accCnt = "";
			out.println( decode("") + accCnt);
			
			
			// keeps the previous value when no case below applies
			String od = accCnt;
			// At mode zero, counts of 0 and 1 get their own values, and any count above 1 builds a
			// label holding the count in either mode.
			int go = License.getMaxGenGateways();
			if(l == 0 ){
				if(go == 0) 
				od = "";
			    if(go == 1) 
				od = decode("");
			}
			if ( go > 1) 
			 od = decode("") + go + "";
			// The gateway line is left out in PM-only mode.
			if(!QSMConf.isPMOnlyMode())
				out.println( decode("") + od);
			
			out.println("");
			out.println("");
			
		

			
		} catch( Exception ex ) {
			// succ is never changed, so the method returns true even after an exception.
			ex.printStackTrace();
		}
		
		return succ;
		
	}

	public boolean isEnabled() {

        
		// This report always reports itself as enabled.
		return true;
		
	}	
	
	public void reset() {
		
		// NA			
		
	}	

	
	
	 /**
	  * Uses the same per-position XOR scheme as LogStatusReport, but with a different set of five
	  * keys.
	  */
	 private static String decode(String s)
	  {
		char[] cA = s.toCharArray();
		int i = 0;
		while (true)
		{
			if (i >= cA.length) {
				return new String(cA);
			}
			
			char c = cA[i];
			switch (i % 5)
			{
			case 0: 
				c = (char)(c ^ 0x20);
				break;
			case 1: 
				c = (char)(c ^ '(');
				break;
			case 2: 
				c = (char)(c ^ 0x2);
				break;
			case 3: 
				c = (char)(c ^ 'T');
				break;
			default: 
				c = (char)(c ^ 0x1E);
			}
			cA[i] = c;
			i++;
		}
	  }

}
