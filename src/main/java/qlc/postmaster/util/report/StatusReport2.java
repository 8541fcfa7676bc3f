/*
 * Writes a schedule report for the mail transfer's alarm scheduler. printReport stores the writer
 * in a field and then calls isEnabled, which does all the printing, so the writer must be set
 * before isEnabled runs. isEnabled looks up the transfer manager, the transfer and its scheduler.
 * It prints the scheduler's enabled and host states, then one row of Times per repeat key and one
 * row of start time and repeat interval per start key. Last it prints the active flag and three
 * slots. Any exception ends the output early, and true is returned regardless.
 */
package qlc.postmaster.util.report;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.framework.MailTransfer;
import qlc.postmaster.framework.schedule.AlarmScheduler2;
import qlc.postmaster.framework.schedule.TransferManager;
import qlc.qsm.config.Element;
import qlc.qsm.util.Repeat;
import qlc.qsm.util.Times;

public class StatusReport2 implements Report {
	
	Properties props = null;

	private String title = null;
	private String subtitle = null;
	private String summary = null;
	private String firstLine = null;
	private String secondLine = null;
	private String thirdLine = null;
	private String footer = null;
	private String header = null;
	private String footerNote = null;
	private String trailer = null;
	
	private String date = null;
	private String email = null;
	private String startDate = null;
	private String endDate = null;
	private String location = null;
	private String shortCode = null;
	private String longCode = null;
	private String shortText = null;
	private String longText = null;
	private String contact = null;
	private String phone = null;
	
	private String status = null;
	
	private String currentKey = "";
	private String currentLine = "";
	private String currentTag = "";
	private String currentValue = "";
	
	private PrintWriter writer = null;
	
	private Element config = null;
	
	private Enumeration keys = null;
	
	private StringBuffer buffer = null;
	
	private final String separator = "\t";
	
	private StringTokenizer tokenizer = null;
	
	private int lastIndex = -1;
	
	private int counter = 0;
		
	/**
	 * Each of the seven entries is translated through dayLabels into a key of the scheduler's
	 * repeat table.
	 */
	private String[] startKeys = {
			decode(""), decode(""),
			decode(""), decode(""),
			decode(""), decode(""),
			decode("")
	};
	
	/**
	 * Each of the seven entries is translated through keyLabels into a key of the scheduler's time
	 * map.
	 */
	String[] repeatKeys = {
			decode(""), decode(""),
			decode(""), decode(""),
			decode(""), decode(""),
			decode("")
	};
	
	Hashtable timesByName = new Hashtable();
	Hashtable repeatsByName = new Hashtable();
	Hashtable vectorsByKey = null;
	Hashtable repeatsByKey = null;
	
	
	public StatusReport2() { }

	/**
	 * Does the report's actual printing through the writer field. It returns true both after
	 * success and after a caught exception.
	 */
	public boolean isEnabled() {
		try {
			TransferManager tm = (TransferManager) PostMasterBootstrap.getRegistered(decode(""));
			MailTransfer transfer = (MailTransfer) tm.getTransfer(decode(""));
			AlarmScheduler2 scheduler = transfer.getScheduler();
			writer.println(decode(""));
			// Both tables are read fresh from the scheduler on every call, replacing whatever an
			// earlier call stored.
			vectorsByKey = scheduler.getTimeMap();
			repeatsByKey = scheduler.getRepeats();
			// Each repeat key maps to one label, and that label serves both as the printed name
			// and as the lookup key into the time map.
			Hashtable keyLabels = new Hashtable();
			keyLabels.put(decode(""), decode(""));
			keyLabels.put(decode(""), decode(""));
			keyLabels.put(decode(""), decode(""));
			keyLabels.put(decode(""), decode(""));
			keyLabels.put(decode(""), decode(""));
			keyLabels.put(decode(""), decode(""));
			keyLabels.put(decode(""), decode(""));
			
			Hashtable dayLabels = new Hashtable();
			dayLabels.put(decode(""), decode(""));
			dayLabels.put(decode(""), decode(""));
			dayLabels.put(decode(""), decode(""));
			dayLabels.put(decode(""), decode(""));
			dayLabels.put(decode(""), decode(""));
			dayLabels.put(decode(""), decode(""));
			dayLabels.put(decode(""), decode(""));
			
			String key = "";
			String value = "";
			String code = "";
			
			{
				if(scheduler.isEnabled()){
					value = decode("");
				}else{ value = decode(""); }
				}
				writer.println(decode("") + value);
				
				{
				// Host state is compared with 1 here and with 3 further down. Any other value
				// takes the second label in each case.
				if(scheduler.getHostState() == 1) {
					value = decode(""); 
				} else {
					value = decode(""); 
					}
				}
				writer.println(decode("") + value);
							
			for(int i = 0; i < repeatKeys.length; i++) {
				key = (String) keyLabels.get(repeatKeys[i]);
				
				// Rows are numbered from 1, so the first key (i = 0) prints as row 1.
				writer.print(decode("") + (i + 1) +
						decode("") + key.toUpperCase());
				
				// A label or time-map entry that is missing causes an exception. That jumps to the
				// catch block and skips every remaining line.
				Vector times = (Vector) vectorsByKey.get((String) keyLabels.get(repeatKeys[i]));
			
				// All Times for one key are printed on the same line, and the println after the
				// loop ends the row.
				for(int j = 0; j < times.size(); j++) {
					Times entry = (Times) times.elementAt(j);
					writer.print(decode("") + entry.toString());
				}
				writer.println("");
				
			}
		if(scheduler.getHostState() == 3) {
						code = decode(""); 
					}else{
						code = decode(""); 
					}
					writer.println(decode("") + code);
					
					// The row counter advances in step with i, which gives start rows the same
					// 1-based numbering as the time rows.
					int row = 0;
			for(int i = 0; i < startKeys.length; i++) {
				key = (String) dayLabels.get(startKeys[i]);
				
				Repeat repeat = (Repeat) repeatsByKey.get((String) dayLabels.get(startKeys[i]));
				
				{
										// A repeat that runs on start-up prints a fixed label in
										// place of a start time.
										if(repeat.isOnStartUp()) {
							value = decode("");
						}else{
							value = repeat.getStartTime().toString();
						}
					}
				
				writer.println(decode("") + (row + 1) + decode("") + key.toUpperCase() +
						decode("") + value + decode("") +
						repeat.getRepeatAfter() + decode(""));
				
				row++;
			}
			writer.println(decode("") + (scheduler.isActive() ? decode("") : decode("")));
			// The slots are printed in descending order: 2, then 1, then 0.
			writer.println(decode("") + scheduler.getSlot(2)
				);
			writer.println(decode("") + scheduler.getSlot(1)
				);
			writer.println(decode("") + scheduler.getSlot(0)
				);
			writer.println("");
			writer.println("");
		} catch(Exception e) { e.printStackTrace(); }
			{
		return true; }
	}
	
	public void reset() {
	}
	
	/**
	 * Entry point for the report. The writer must be stored before isEnabled is called, because
	 * isEnabled prints through the field.
	 */
	public boolean printReport(PrintWriter writer) { {
		this.writer = writer;
		isEnabled();
		return true; }
	}
	
	
	/**
	 * Parses each string into a Times and appends it to the container passed in, then trims its
	 * capacity. If a parse fails, the entries added before the failure stay in the container,
	 * which is returned.
	 */
	private Vector toTimes(String[] times, Vector container) {
		try {
			for(int i = 0; i < times.length; i++) {
				container.add(new Times(times[i]));
			}
			container.trimToSize();
 {
		return container; } 
		}
		catch(Exception e) { 
			{
		e.printStackTrace();
		return container; }
		}
	}
	

	// XOR-decodes an obfuscated string literal
	private static String decode(String toDecode) {
		// Uses the same position-modulo-5 XOR as the other report's helper, but with a different
		// set of key characters.
		char[] chars = toDecode.toCharArray();
		for(int i = 0, size = chars.length; i < size; i++) {
			switch(i % 5) {
				case 0 : chars[i] ^= '`'; break;
				case 1 : chars[i] ^= 5; break;
				case 2 : chars[i] ^= '2'; break;
				case 3 : chars[i] ^= 'm'; break;
				default : chars[i] ^= '~'; break;
			}
		}
		return new String(chars);
	}

	
}
