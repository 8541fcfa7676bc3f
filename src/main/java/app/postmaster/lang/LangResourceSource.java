package app.postmaster.lang;

import java.io.File;
import java.io.IOException;

import postmaster.client.PMConf;
import qlc.qsm.lang.LangConf;

/**
 * Where the mail server's language files are; FileGenerator writes them when
 * they are missing.
 */
public class LangResourceSource implements LangConf
{
	public String getPropPath()
	{
		return PMConf.getWorkDir() + File.separator;
	}

	public void createDisplayFile() throws IOException
	{
		FileGenerator.createFile(getPropPath());
	}

	public void createMessageFile() throws IOException
	{
		FileGenerator.createFile(getPropPath());
	}

	public void createLogFile() throws IOException
	{
		FileGenerator.createFile(getPropPath());
	}
}
