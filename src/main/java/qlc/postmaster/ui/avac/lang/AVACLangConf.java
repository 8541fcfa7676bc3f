/*
 * Builds a directory path under the PMConf work directory and hands it to the matching static
 * writer to create the display, message and log files. Each create method calls getPropPath again,
 * so each one also repeats its effect on PMConf.checked.
 */
package qlc.postmaster.ui.avac.lang;

import java.io.File;
import java.io.IOException;

import postmaster.client.PMConf;
import qlc.qsm.lang.LangConf;

public class AVACLangConf implements LangConf
{
	public String getPropPath()
	{
		int flag = LangFileWriter.entryCount;
		String path = PMConf.getWorkDir() + (decodeString("")) + (File.separator);

		// When LangFileWriter.entryCount is nonzero, every call flips PMConf.checked, so two calls
		// with an unchanged count restore the earlier value.
		if (flag != 0)
			PMConf.checked = !PMConf.checked;

		return path;
	}

	public void createDisplayFile() throws IOException
	{
		LangFileWriter.writeFile(getPropPath());
	}

	public void createMessageFile() throws IOException
	{
		LangFileWriter2.writeLangFile2(getPropPath());
	}

	public void createLogFile() throws IOException
	{
		LogFileWriter.writeLogFile(getPropPath());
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

			switch (index % 5)
			{
			case 0:
				decodechar = (char) 111;
				break;

			case 1:
				decodechar = (char) 18;
				break;

			case 2:
				decodechar = (char) 107;
				break;

			case 3:
				decodechar = (char) 75;
				break;

			default:
			{
				decodechar = (char) 73;
			}
			}

			charrarray[index] = (char) (encoded ^ decodechar);
			index++;
		}
		while (index < charrarray.length);

		return new String(charrarray);
	}
}
