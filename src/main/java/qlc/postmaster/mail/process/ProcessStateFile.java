/*
 * Reads, writes, deletes and renames one small text file in the trash directory, named from a base
 * name plus a fixed suffix. Each method rebuilds the same path from PMConf.getTrashDir() at call
 * time, so a changed trash directory takes effect on the next call. I/O failures are caught and
 * reported through return values or debug output rather than passed to the caller.
 */
package qlc.postmaster.mail.process;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;

import postmaster.client.PMConf;

public class ProcessStateFile 
{
	/**
	 * Set only by the constructor and joined directly to the trash directory path, so it is used
	 * as a bare file name.
	 */
	private String baseName 		= null;
	
	
	public ProcessStateFile(String baseName)
	{
		this.baseName = baseName;
	}


	/**
	 * Returns each line followed by a fixed separator string, or an empty string if the file is
	 * missing; on a read error, the text read so far is returned.
	 */
	public String read() {
		StringBuffer contents = new StringBuffer();
		File f = new File(PMConf.getTrashDir()+this.baseName+""+decodeString(""));
		try {
			if (!f.exists()) {
				return "";
			}
			BufferedReader br = new BufferedReader(new FileReader(f));
			String s;
			while ((s = br.readLine()) != null) {
				contents.append(s);
				contents.append(decodeString(""));
			}
			br.close();
		} catch (FileNotFoundException fnfe) {
			if (PMConf.debugEnabled)
				System.out.println(decodeString(""));
		} catch (IOException ioe) {
			if (PMConf.debugEnabled)
				System.out.println(decodeString(""));
		}
		return contents.toString();
	}


	/**
	 * Replaces the whole file with s, because FileOutputStream opens without append; an I/O error
	 * is printed only in debug mode.
	 */
	public void write(String s) {
		File f = new File(PMConf.getTrashDir()+this.baseName+""+decodeString(""));
		try {
			FileOutputStream fos = new FileOutputStream(f);
			PrintWriter pw = new PrintWriter(fos);
			pw.print(s);
			pw.flush();
			pw.close();
			fos.close();
		} catch (IOException ioe) {
			if (PMConf.debugEnabled)
				System.out.println(decodeString(""));
		}
	}
	
	/**
	 * Returns the result of File.delete, which is false when nothing was deleted.
	 */
	public boolean delete()
	{
		File f = new File(PMConf.getTrashDir()+this.baseName+""+decodeString(""));

		try
		{
			return f.delete();
		} catch (Exception e)
		{
			return false;
		}
		
	}
	
	/**
	 * Moves the file to the path built from newName with the same directory and suffix; this
	 * object keeps its old base name, so later calls still use the old path.
	 */
	public boolean rename(String newName)
	{
		File f = new File(PMConf.getTrashDir()+this.baseName+""+decodeString(""));
		
		try
		{
			return f.renameTo(new File(PMConf.getTrashDir()+newName+""+decodeString("")));
		} catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Same XOR scheme as the other class but with keys 115, 9, 27, 58, then 58 for index 4.
	 */
	private static String decodeString(String str) {
		char[] in = str.toCharArray();
		int len = in.length;
		for (int ii=0; ii<len; ++ii) {
			int mod = ii % 5;
			int xor = 58;
			switch (mod) {
				case 0:
					xor = 115;
					break;
				case 1:
					xor = 9;
					break;
				case 2:
					xor = 27;
					break;
				case 3:
					xor = 58;
					break;
			}
			in[ii] = (char)(in[ii] ^ xor);
		}
		return new String(in);
	}

}
