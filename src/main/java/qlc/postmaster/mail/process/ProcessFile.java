package qlc.postmaster.mail.process;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import postmaster.client.PMConf;

/**
 * <p>
 * <code>ProcessFile</code> represents a named file used during message
 * processing, which can be read, written, appended to, renamed and deleted.
 * </p>
 * 
 */

public class ProcessFile {

	// The name of this process file.
	private String fileName;

	/**
	 * Creates a new <code>ProcessFile</code>.
	 * @param string the name of this process file.
	 */
	public ProcessFile(String string) {
		this.fileName = string;
	}

	/*
	 * Reads the text out of this process file.
	 * @return the text of this process file, or an empty string if it does not exist.
	 */
	public String read() {
		StringBuffer text = new StringBuffer();
		File processFile = new File(PMConf.getErrorDir() + this.fileName + "" + decodeString(""));
		try {
			String textLine = null;
			if (!processFile.exists()) {
				return "";
			}
			BufferedReader processReader = new BufferedReader(new FileReader(processFile));
			while ((textLine = processReader.readLine()) != null) {
				text.append(textLine);
				text.append(decodeString(""));
			}
			textLine = null;
		} catch (FileNotFoundException ex) {
			if (PMConf.debugEnabled) {
				System.out.println(decodeString(""));
			}
		} catch (IOException e) {
			if (PMConf.debugEnabled) {
				System.out.println(decodeString(""));
			}
		}
		processFile = null;
		return text.toString();
	}

	/**
	 * Stores the given text into this process file.
	 * @param text the text to store in this process file.
	 */
	public void write(String text) {
		File processFile = new File(PMConf.getErrorDir() + this.fileName + "" + decodeString(""));
		try {
			FileOutputStream processStream = new FileOutputStream(processFile);
			PrintWriter processWriter = new PrintWriter(processStream);
			processWriter.print(text);
			processWriter.flush();
			processWriter.close();
			processWriter = null;
			processStream.close();
			processStream = null;
			processFile = null;
		} catch (IOException ex) {
			if (PMConf.debugEnabled) {
				System.out.println(decodeString(""));
			}
		}
	}

	/**
	 * Checks if the given line appears in this process file.
	 * @param textLine the line of text to search the process file for.
	 */
	public boolean contains(String textLine) {
		File processFile = new File(PMConf.getErrorDir() + this.fileName + "" + decodeString(""));
		try {
			String fileLine = null;
			if (!processFile.exists()) {
				return false;
			}
			BufferedReader processReader = new BufferedReader(new FileReader(processFile));
			while ((fileLine = processReader.readLine()) != null) {
				if (fileLine.equals(textLine)) {
					processReader.close();
					processReader = null;
					fileLine = null;
					processFile = null;
					return true;
				}
			}
			fileLine = null;
		} catch (FileNotFoundException ex) {
			if (PMConf.debugEnabled) {
				System.out.println(decodeString(""));
			}
		} catch (IOException ex) {
			if (PMConf.debugEnabled) {
				System.out.println(decodeString(""));
			}
		}
		processFile = null;
		return false;
	}

	/**
	 * Appends the given line to the contents of this process file.
	 * @param textLine the line of text to append to the end of the file.
	 * @return <code>true</code> if lines was appended okay, else <code>false</code>.
	 */
	public boolean appendLine(String textLine) {
		StringBuffer text = new StringBuffer();
		File processFile = new File(PMConf.getErrorDir() + this.fileName + "" + decodeString(""));
		try {
			if (!processFile.exists()) {
				new FileOutputStream(processFile).close();
			}
			BufferedReader processReader = new BufferedReader(new FileReader(processFile));
			String fileLine = null;
			while ((fileLine = processReader.readLine()) != null) {
				text.append(fileLine);
				text.append(decodeString(""));
			}
			processReader.close();
			PrintWriter processWriter = new PrintWriter(new BufferedWriter(new FileWriter(processFile)));
			processWriter.print(text.toString());
			processWriter.println(textLine);
			processWriter.close();
			processWriter = null;
			processReader = null;
			fileLine = null;
			processFile = null;
			return true;
		} catch (FileNotFoundException ex) {
			if (PMConf.debugEnabled) {
				System.out.println(decodeString(""));
			}
		} catch (IOException ex) {
			if (PMConf.debugEnabled) {
				System.out.println(decodeString(""));
			}
		}
		processFile = null;
		return false;
	}

	/**
	 * Removes this process file from the file system.
	 */
	public void removeFile() {
		File processFile = new File(PMConf.getErrorDir() + this.fileName + "" + decodeString(""));
		processFile.delete();
	}

	/**
	 * Deletes this process file, along with any other associated files with it.
	 * @return <code>true</code> if the files were all deleted.
	 */
	public boolean deleteFiles() {
		try {
			/* Delete the first file. */
			File processFile = new File(PMConf.getErrorDir() + this.fileName + "" + decodeString(""));
			boolean result;
			boolean deletedFirst = true;
			if (processFile.exists()) {
				deletedFirst = processFile.delete();
			}
			/* Delete the second file. */
			processFile = null;
			processFile = new File(PMConf.getErrorDir() + this.fileName + "" + decodeString(""));
			boolean deletedSecond = true;
			if (processFile.exists()) {
				deletedSecond = processFile.delete();
			}
			/* Handle results of deletions. */
			if (!deletedFirst || !deletedSecond) {
				result = false;
			} else {
				result = true;
			}
			/* Clean up and return the result. */
			processFile = null;
			return result;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Renames this process file, along with any other associated files with it.
	 * @param newName the new name to use for the process file. 
	 * @return <code>true</code> if the files were all renamed.
	 */
	public boolean renameFile(String newName) {
		try {
			/* Rename the first file. */
			File processFile = new File(PMConf.getErrorDir() + this.fileName + "" + decodeString(""));
			boolean result;
			boolean renamedFirst = true;
			if (processFile.exists()) {
				renamedFirst = processFile.renameTo(new File(PMConf.getErrorDir() + newName + "" + decodeString("")));
			}
			/* Rename the second file. */
			processFile = null;
			processFile = new File(PMConf.getErrorDir() + this.fileName + "" + decodeString(""));
			boolean renamedSecond = true;
			if (processFile.exists()) {
				renamedSecond = processFile.renameTo(new File(PMConf.getErrorDir() + newName + "" + decodeString("")));
			}
			/* Handle results of renames. */
			if (!renamedFirst || !renamedSecond) {
				result = false;
			} else {
				result = true;
			}
			/* Clean up and return the result. */
			processFile = null;
			return result;
		} catch (Exception ex) {
			return false;
		}
	}

	/* Decodes a simply encoded string. */
	private static String decodeString(String str) {
		char[] chars = str.toCharArray();
		int charsLength = chars.length;
		for (int i = 0; i < charsLength; i++)
			chars[i] ^= (i % 5 == 0 ? 28 : i % 5 == 1 ? 71 : i % 5 == 2 ? 90 : i % 5 == 3 ? 56 : 97);
		return new String(chars);
	}
}
