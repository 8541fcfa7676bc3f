/*
 * Writes a fixed multi-line text file whose name is the given path prefix plus a decoded suffix.
 * Any file already there is replaced, most lines are decoded by decodeString before writing, and
 * each line is ended by newLine, which uses the platform line separator.
 */
package qlc.postmaster.ui.avac.lang;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class LogFileWriter
{
	public static void writeLogFile(String fileNam) throws IOException
	{
		File f = null;
		FileOutputStream fos = null;
		BufferedWriter bw = null;

		// A null prefix makes the method return without creating or touching any file.
		if (fileNam != null)
		{
			// The suffix is appended directly, so the prefix must end in a separator to land
			// inside a directory, as the path from AVACLangConf.getPropPath does.
			f = new File(fileNam + (decodeString("")));

			// A FileOutputStream opened without append would overwrite the file regardless of
			// whether this delete succeeds.
			if (f.exists())
				f.delete();

			fos = new FileOutputStream(f);
			// The text is encoded with the platform default charset.
			bw = new BufferedWriter(new OutputStreamWriter(fos));

			// Lines are written in three groups of eleven, and this call order is the line order
			// of the resulting file.
			bw.write(decodeString(""));
			bw.newLine();
			bw.write(decodeString(""));
			bw.newLine();
			bw.write(decodeString(""));
			bw.newLine();
			bw.write(decodeString(""));
			bw.newLine();
			bw.write(decodeString(""));
			bw.newLine();
			bw.write(decodeString(""));
			bw.newLine();
			bw.write(decodeString(""));
			bw.newLine();
			bw.write(decodeString(""));
			bw.newLine();
			bw.write(decodeString(""));
			bw.newLine();
			bw.write(decodeString(""));
			bw.newLine();
			bw.write(decodeString(""));
			bw.newLine();

			bw.write(decodeString(""));
			bw.newLine();
			bw.write(decodeString(""));
			bw.newLine();
			bw.write(decodeString(""));
			bw.newLine();
			bw.write(decodeString(""));
			bw.newLine();
			bw.write(decodeString(""));
			bw.newLine();
			bw.write(decodeString(""));
			bw.newLine();
			bw.write(decodeString(""));
			bw.newLine();
			bw.write(decodeString(""));
			bw.newLine();
			bw.write(decodeString(""));
			bw.newLine();
			bw.write(decodeString(""));
			bw.newLine();
			bw.write(decodeString(""));
			bw.newLine();

			bw.write(decodeString(""));
			bw.newLine();
			bw.write(decodeString(""));
			bw.newLine();
			bw.write(decodeString(""));
			bw.newLine();
			bw.write(decodeString(""));
			bw.newLine();
			bw.write(decodeString(""));
			bw.newLine();
			bw.write(decodeString(""));
			bw.newLine();
			bw.write(decodeString(""));
			bw.newLine();
			bw.write(decodeString(""));
			bw.newLine();
			bw.write(decodeString(""));
			bw.newLine();
			bw.write(decodeString(""));
			bw.newLine();
			bw.write(decodeString(""));
			bw.newLine();

			// This last line is written without decoding, so the file ends with one more line
			// separator.
			bw.write("");
			bw.newLine();

			// Closing flushes the buffered text and closes the underlying stream; until then part
			// of the file may not be on disk.
			bw.close();
		}
	}

	// XORs each character with a repeating five-value key
	private static String decodeString(String data)
	{
		// Empty input is returned as is, which keeps the do-while from reading index 0 of an empty
		// array.
		if (data.length() == 0) return data;
		final char[] charrarray = data.toCharArray();
		int index = 0;

		do
		{
			char encoded = charrarray[index];
			char decodechar;

			// The key position cycles with index modulo 5, so index 7 takes case 2 and index 10
			// starts again at case 0.
			switch (index % 5)
			{
			case 0:
				decodechar = (char) 35;
				break;

			case 1:
				decodechar = (char) 13;
				break;

			case 2:
				decodechar = (char) 45;
				break;

			case 3:
				decodechar = (char) 25;
				break;

			default:
			{
				decodechar = (char) 67;
			}
			}

			// XOR undoes itself, so running the same key over the result gives back the input.
			charrarray[index] = (char) (encoded ^ decodechar);
			index++;
		}
		while (index < charrarray.length);

		return new String(charrarray);
	}
}
