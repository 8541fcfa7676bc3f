/*
 * Produces a plain-text report from the PostmasterDatabase singleton: printReport writes a heading
 * and an enabled or disabled status line, then hands off to writeSection, which looks up the
 * tables stored under one section name and prints each table's name and kind, followed by its data
 * rows and activity rows. Every literal label and map key passes through decode, an XOR transform,
 * before use. The target PrintWriter is kept in a field that printReport sets, so writeSection
 * must only run after that assignment.
 */
package qlc.postmaster.util.report;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;

import postmaster.client.PMConf;
import qlc.postmaster.database.PostmasterDatabase;

/**
 * Writes a report of the database entries to a PrintWriter.
 */
public class ReportWriter implements Report
{
	/**
	 * Set by printReport on each call and written to by writeSection, so it stays null until a
	 * report has started.
	 */
	PrintWriter out = null;
   
	public boolean isEnabled()
    {
		return true;
    }

	
	/**
	 * Nothing to clear; the only state, out, is replaced on the next printReport call.
	 */
	public void reset()
	{
		
	}
	
	/**
	 * Any exception thrown while reading the database or writing is caught and printed only when
	 * debugging is on, so the method returns true even when the report stops part way.
	 */
	public boolean printReport(PrintWriter out)
	{
		try{
			this.out = out;
			PostmasterDatabase db = PostmasterDatabase.getInstance();
			out.println(decode(""));
			String  status = null; 
			// The status label depends on whether the database reports itself enabled.
			if(db.isEnabled()){
				status = 
				decode("");
			}else{
				status = 
				decode("");
			}
			out.println(decode("")+status);
			
			
			writeSection(db,decode(""));
			out.println("");
			out.println("");
		}catch(Exception e){
			if(PMConf.debugEnabled){
			   e.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * Walks every table that findByName returns for the section. Each entry is a Hashtable whose
	 * id value is parsed as an int and passed to getDetails with the section, and the returned
	 * Hashtable supplies a list of data rows and a list of activity rows. A non-numeric id throws
	 * NumberFormatException, which printReport catches.
	 */
	private void writeSection(PostmasterDatabase db, String section){
		boolean activities = false;
		Hashtable queuesToProcess = null;
		ArrayList dataRow         = null; 
		ArrayList activitiesArray = null;
		
		int           tcounter    = 0;
		String        tableName = "",
		              db_name = "",
		              field_name = "",
		              month_name = "";
		              
		
		ArrayList tablesToProcess =
		      (ArrayList)db.findByName(section);
		
		for(int j=0; j<tablesToProcess.size(); j++){
			queuesToProcess  = (Hashtable)tablesToProcess.get(j);
			tableName = (String)queuesToProcess.get(decode(""));
			db_name = (String)queuesToProcess.get(decode(""));
			// The stored kind is matched case-insensitively, then replaced by one of two display
			// labels.
			activities = db_name.equalsIgnoreCase(decode(""));
			db_name = activities ? decode("") : decode("");
			
			
			out.println(decode("")+tableName);
			out.println(decode("")+db_name);
			
			queuesToProcess = 
			 db.getDetails(Integer.parseInt(
					 (String)queuesToProcess.get(decode(""))),
					  					section);
			
			dataRow = (ArrayList)queuesToProcess.get(decode(""));
			// The first row is printed before the loop, which starts at index 1 and prints the
			// remaining rows the same way.
			if(dataRow != null && dataRow.size() > 0){
				Hashtable tempTable = 
						(Hashtable)dataRow.get(0);
				month_name = (String)tempTable.get(decode(""));
				
				db_name = (String)tempTable.get(decode(""));
				
				field_name = (String)tempTable.get(decode(""));
				
				// values containing the marker, and empty values, are printed as empty
				if(field_name.indexOf(decode(""),0) == -1){
					if(field_name.equals("") == false){
						field_name = ""+field_name+"";
					}else{
						field_name = "";
					}
				}else{
					field_name = "";
				}
				out.println(decode("")+month_name+" "+db_name+" "+field_name);
				
				
				for(int i=1; i<dataRow.size(); i++){
					tempTable = (Hashtable)dataRow.get(i);

					month_name = (String)tempTable.get(decode(""));
					
					db_name = (String)tempTable.get(decode(""));
						

					field_name = (String)tempTable.get(decode(""));
					if(field_name.indexOf(decode(""),0) == -1){
						if(field_name.equals("") == false){
							field_name = ""+field_name+"";
						}else{
							field_name = "";
						}
					}else{
						field_name = "";
					}
					
					out.println(decode("")+month_name+" "+db_name+" "+field_name);
				}
			}
			
			activitiesArray =
		      (ArrayList)queuesToProcess.get(decode(""));
			
			// Each activity row prints its integrity value plus three fields, each blanked when it
			// contains the marker string; the first row is handled before the loop from index 1.
			if(activitiesArray != null && activitiesArray.size() > 0){
				Hashtable healthFlavor = 
						(Hashtable)activitiesArray.get(0);
				String integrity = (String)healthFlavor.get(decode(""));
				
				String damages = 
						(String)healthFlavor.get(decode(""));
				if(damages.indexOf(decode(""),0) == -1){
					if(!damages.equals(""))
						damages = ""+damages+"";
						else damages = "";
				}else{
					damages = "";
				}
				
				String system = (String)healthFlavor.get(decode(""));
				if(system.indexOf(decode(""),0) == -1){
						if(!system.equals(""))
							system = ""+system+"";
							else system = "";
				}else{
					system = "";
				}
				
				String program = (String)healthFlavor.get(decode(""));
				if(program.indexOf(decode(""),0) == -1){
					if(!program.equals(""))
							program = ""+program+"";
							else program = "";
				}else{
					program = "";
				}
				
				out.println(decode("")+
							integrity+" "+
							damages  +" "+
							system  +" "+
							program);
				
			
				for(int y = 1; y<activitiesArray.size(); y++){
					healthFlavor = 
							(Hashtable)activitiesArray.get(y);
					integrity = (String)healthFlavor.get(decode(""));
					
					damages = 
							(String)healthFlavor.get(decode(""));
					if(damages.indexOf(decode(""),0) == -1){
						if(!damages.equals(""))
							damages = ""+damages+"";
							else damages = "";
					}else{
						damages = "";
					}
					
					system = (String)healthFlavor.get(decode(""));
					if(system.indexOf(decode(""),0) == -1){
							if(!system.equals(""))
								system = ""+system+"";
								else system = "";
					}else{
						system = "";
					}
					
					program = (String)healthFlavor.get(decode(""));
					if(program.indexOf(decode(""),0) == -1){
						if(!program.equals(""))
								program = ""+program+"";
								else program = "";
					}else{
						program = "";
					}
					
					out.println(decode("")+integrity+" "+damages+" "+
								system+" "+program);
				}
			}
			
			// Any processed table sets the flag, so the fallback line below prints only when
			// findByName returned an empty list.
			tcounter = 1;
		}
			
		if(tcounter == 0){
				out.println(decode(""));
		}
		return;
	}
	
	/**
	 * XORs each char with a key that cycles through five values by position, so applying it twice
	 * returns the input. An empty string returns at once, because the do-while would otherwise
	 * read chars[0] and throw.
	 */
	private static String decode(String value){
		if (value.length() == 0) return value;
		char[] chars = value.toCharArray();
		int length = chars.length;
		int i = 0;
		do{
			int key;
			switch(i % 5){
			case 0:
				key = 16;
				break;
			case 1:
				key = 59;
				break;
			case 2:
				key = 9;
				break;
			case 3:
				key = 69;
				break;
			default:
				key = 127;
				break;
			}
			chars[i] = (char)(chars[i] ^ key);
			i++;
		}while(i < length);
		return new String(chars);
	}
	
	
}
