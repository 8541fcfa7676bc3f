/*
 * Creates or replaces a text file at a given path plus a decoded suffix, then writes a fixed
 * sequence of lines through a buffered writer. Most line texts pass through xorDecode, which XORs
 * each char against a key cycled by index; the rest are written verbatim.
 */
package qlc.postmaster.ui.avac.lang;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class LangFileWriter2 {

	public static void writeLangFile2(String file_path) throws IOException {
		// Stays null when no path is given, so nothing is opened.
		BufferedWriter writer = null;
		// A null path makes the method return without writing or throwing.
		if(file_path != null){
			File file = new File(file_path + xorDecode(""));
		// Any existing file is deleted before the stream is opened, so the output always starts
		// empty.
		if(file.exists()){
			file.delete();
		}
		FileOutputStream fos = new FileOutputStream(file);
		// OutputStreamWriter without a charset encodes with the platform default.
		writer = new BufferedWriter(new OutputStreamWriter(fos));
		// Each write is paired with newLine, which emits the platform line separator, so every
		// entry ends up on its own line.
		writer.write(xorDecode(""));writer.newLine();
		writer.write(xorDecode(""));writer.newLine();
		writer.write(xorDecode(""));writer.newLine();
		// Literal empty strings bypass decoding and yield blank lines.
		writer.write("");writer.newLine();
		writer.write(xorDecode(""));writer.newLine();
		writer.write(xorDecode(""));writer.newLine();
		writer.write(xorDecode(""));writer.newLine();
		writer.write(xorDecode(""));writer.newLine();
		writer.write(xorDecode(""));writer.newLine();
		writer.write(xorDecode(""));writer.newLine();
		writer.write(xorDecode(""));writer.newLine();
		writer.write("");writer.newLine();
		writer.write(xorDecode(""));writer.newLine();
		writer.write(xorDecode(""));writer.newLine();
		writer.write(xorDecode(""));writer.newLine();
		writer.write(xorDecode(""));writer.newLine();
		writer.write(xorDecode(""));writer.newLine();
		writer.write(xorDecode(""));writer.newLine();
		writer.write(xorDecode(""));writer.newLine();
		writer.write(xorDecode(""));writer.newLine();
		writer.write(xorDecode(""));writer.newLine();
		writer.write(xorDecode(""));writer.newLine();
		writer.write("");writer.newLine();
		writer.write(xorDecode(""));writer.newLine();
		writer.write(xorDecode(""));writer.newLine();
		writer.write(xorDecode(""));writer.newLine();
		writer.write(xorDecode(""));writer.newLine();
		writer.write(xorDecode(""));writer.newLine();
		writer.write("");writer.newLine();
		writer.write(xorDecode(""));writer.newLine();
		writer.write(xorDecode(""));writer.newLine();
		writer.write(xorDecode(""));writer.newLine();
		writer.write(xorDecode(""));writer.newLine();
		writer.write("");writer.newLine();
		writer.write(xorDecode(""));writer.newLine();
		writer.write(xorDecode(""));writer.newLine();
		writer.write(xorDecode(""));writer.newLine();
		writer.write(xorDecode(""));writer.newLine();
		writer.write("");writer.newLine();
		writer.write(xorDecode(""));writer.newLine();
		writer.write(xorDecode(""));writer.newLine();
		writer.write(xorDecode(""));writer.newLine();
		writer.write("");writer.newLine();
		writer.write("");writer.newLine();
		writer.write("");writer.newLine();
		writer.write("");writer.newLine();
		writer.write("");writer.newLine();
		// Closing flushes the buffer; until then written lines may not yet be on disk.
		writer.close();
		}
	}

	// XORs each char with a repeating five-value key; the first char is always processed
	private static String xorDecode(String str) {
		if (str.length() == 0) return str;
		char[] toXor = str.toCharArray();
		int len = str.length();
		// For a single char the condition reduces to i == 0, so one pass runs, matching the
		// general case.
		for(int i = 0; (len > 1 ? i < len : i == 0); i++){
			// target aliases toXor, so each write updates the array returned below.
			char[] target = toXor;
			// The key slot is i % 5, e.g. index 7 uses the third key value; since XOR is its own
			// inverse, the same call reverses itself.
			int decoded = toXor[i] ^ (i % 5 == 0 ? '3' : (i % 5 == 1 ? '#' : (i % 5 == 2 ? '\003' : (i % 5 == 3 ? '\r' : 't'))));
			target[i] = (char) decoded;
		}
		return new String(toXor);
	}

}
