/*
 * Reads message header lines from a BufferedReader until a blank line or the end of input, joins
 * folded continuation lines and hands each complete line to doPut, which splits it and stores it
 * through putHeader on the given HeaderSink. parse loops over a switch in which states 0 and 1
 * share the reading code and state 2 returns; the reader and sink are kept in fields so doPut can
 * reach them.
 */
package qlc.postmaster.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import postmaster.client.PMConf;
import qlc.qsm.util.Utils;

public class HeaderParser
{
	/**
	 * Cleared at the start of each parse and set once doPut finds the delimiter in a line; being
	 * static, it is shared by all instances.
	 */
	public static boolean colonFound = false;	

	HeaderSink headers;
	BufferedReader reader;	
	boolean hasMoreLines = true;

	/**
	 * Reads header lines, joins folded lines and stores each header.
	 */
	public void parse(BufferedReader reader, HeaderSink headers) throws IOException {	
        colonFound = false;
		this.headers=headers;
		this.reader=reader;
		String line = "";
		String nextLine = "";

		try {
			line = this.reader.readLine();
		} catch(IOException ex) {
			if (PMConf.debugEnabled) System.out.println(decode(""));
		}

		// hasMoreLines stays false once an earlier call on this instance reached the end, so such
		// a call stops right after this first read.
		int state = !hasMoreLines || line == null ? 2 : 0;

		while(true) {
		  switch(state) {

			case 0:

			// Each break below leaves only the switch, so the loop comes back with the same state
			// and the updated line.
			case 1:
			  int count = line.length();

			  if (count == 0 || line.equals("")) {
			    hasMoreLines = false;
			    state = 2;
			    break;
			  }
			  if (line.startsWith("")) {
			    line = " ";
			    break;
			  }
			  
			  try {
			  	nextLine = this.reader.readLine();
			  
				if (nextLine == null) {
					hasMoreLines = false;
					doPut(line);
					state = 2;			
					break;
				}
			    
			    if (nextLine.trim().length() == 0 || nextLine.trim().equals("")) {
			      hasMoreLines = false;
			      doPut(line);
			      state = 2;
			      break;
			    }
			  } catch(IOException ex) {
			    // a failed read keeps the previous next line
			  }

			  // a next line with this prefix is skipped
			  if (nextLine.startsWith("")) {
			    break;
			  }
			  // A next line starting with a space or tab continues the current header; it is
			  // appended with its leading whitespace kept, and the next pass reads again.
			  if (nextLine.startsWith(" ") || nextLine.startsWith("\t")) {
			    line = line + nextLine;
			    break;
			  }
			  
			  doPut(line);
			  line = nextLine;
			  break;

			case 2:
			  return;
				
		  }
			
		}
	}

	/**
	 * The key is the trimmed text before the first delimiter and the value is the trimmed text
	 * from index key.length()+1 on; a line without the delimiter is dropped.
	 */
	private void doPut(String cmd) {
		String delimiter = "";
		if (cmd.indexOf("") == -1) {
			return;
		}
		colonFound = true;
		String key = cmd.substring(0,cmd.indexOf(delimiter))
                    .trim();
		String value = cmd.substring(key.length()+1).trim();

		if (key != null && value != null) {
			headers.putHeader(key,value);
		}else{
			if (PMConf.debugEnabled) System.out.println
							(decode(""));
			
			// copies the rest of the input to a file in the user directory
      
			File f = null;
			BufferedWriter writer = null; 
			
			try{
				f =	new File (PMConf.getUserDir()+ decode(""));
				writer = new BufferedWriter(new FileWriter(f)); 
				Utils r = new Utils();

        r.copyStream(this.reader, writer); 
			} catch(Exception ex){
			}
 		}
	}

	/**
	 * XORs each character with a key chosen by its index mod 5, so index 7 uses 41; running it
	 * twice returns the input.
	 */
	private static String decode(String command)
	{
		char[] ch = command.toCharArray();
		for (int i = 0, length = ch.length; i < length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 41;
					break;
				case 1:
					key = 100;
					break;
				case 2:
					key = 41;
					break;
				case 3:
					key = 37;
					break;
				default:
					key = 50;
					break;
			}
			ch[i] ^= key;
		}

		return new String(ch);
	}
}
