package qlc.postmaster.util;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.mail.internet.InternetAddress;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.framework.PostmasterSettings;
import qlc.postmaster.net.SocketConnection;
import qlc.qsm.util.Sequence;
import qlc.qsm.util.Utils;

/**
 * The <code>MessageStoreReader</code> copies message data line by line,
 * keeps the subject of the copied message and builds message ids and
 * recipient address lists.
 */
public class MailDataWriter
{
	private String mailSubject = new String();

	private static Sequence idSeq = new Sequence();

	/**
	 * Copies the data read from the connection to the writer line by line,
	 * ending every line with a two character line separator. Lines starting
	 * with "From " are quoted with a leading '>' when needFromLine is set, and
	 * the first subject line is remembered.
	 * 
	 * @param inFromPipe - connection to read from 
	 * @param out -writer to use. 
	 * @param needFromLine - whether lines starting with "From " are quoted with '>'. 
	 * @param needDotForDot - whether a line holding only "." ends the copy
	 * @return boolean - true once the end of the stream or the ending dot is reached 
	 * @throws IOException - thrown
	 */
	public boolean copyDataStream(SocketConnection inFromPipe,
			BufferedWriter out, boolean needFromLine,
			boolean needDotForDot) throws IOException
	{
		boolean endIsDot = false;
		boolean needRead = true;
		int readLength = 0;
		boolean needSubject = true;

		final int BUFFER_SIZE=1024;

		char[] buf = new char[BUFFER_SIZE];
		LineBuffer lineChar = new LineBuffer(this,BUFFER_SIZE);
		String tempString = new String();

		while (true)
		{
			if (needRead)
			{
				if ((readLength = inFromPipe.read(buf,0,BUFFER_SIZE)) != -1)
				{
					needRead = false;
				} else
				{
					endIsDot = true;
					out.close();
					break;
				}
			}

			for (int charIndex = 0; ; charIndex = charIndex
					+ lineChar.consumed)
			{
				// a line left unfinished by the previous read is continued
				if (!lineChar.endOfInput)
				{
					lineChar.length = 0;
					lineChar = makeLine(buf, readLength, charIndex, lineChar);
				} else
				{
					lineChar = makeLine(buf, readLength, charIndex, lineChar);
				}

				// check for the end.
				if (lineChar.endOfInput)
				{
					break;
				}

				if (needDotForDot)
				{
					if (PMConf.debugEnabled)
					{
						if (lineChar.length > 1)
						{
							System.out.println(decodeString("") + lineChar
									+ decodeString("") + lineChar.length
									+ decodeString("") + lineChar.buffer[0]
									+ decodeString("") + (int) lineChar.buffer[1]
									+ "\n");
						} else
						{
							System.out.println(decodeString("") + lineChar
									+ decodeString("") + lineChar.length
									+ decodeString("") + lineChar.buffer[0]
									+ "\n");
						}
					}

					// a line holding only "." ends the message
					if ((lineChar.length == 1 && lineChar.buffer[0] == '.')
							|| (lineChar.length == 2 && lineChar.buffer[0] == '.'
									&& lineChar.buffer[1] == '\r'))
					{
						if (PMConf.debugEnabled)
							System.out.println(decodeString(""));
						endIsDot = true;
						return endIsDot;
					}
				}

				if (needFromLine)
				{
					if (lineChar.length >= 5 && lineChar.buffer[0] == 'F'
							&& lineChar.buffer[1] == 'r'
							&& lineChar.buffer[2] == 'o'
							&& lineChar.buffer[3] == 'm'
							&& lineChar.buffer[4] == ' ')

					{
						// quote the line as ">From "
						out.write('>');
					}
				}

				if (lineChar.length >= 8 && needSubject)
				{

					if (String.copyValueOf(lineChar.buffer, 0,lineChar.length).toUpperCase().startsWith(decodeString("")))
					{
						mailSubject = String.copyValueOf(lineChar.buffer,8,lineChar.length-8 );

						if (PMConf.debugEnabled)
							System.out.println(decodeString("") + mailSubject);
						needSubject = false;
					}
				}

				out.write(lineChar.buffer, 0, lineChar.length);
				if (PMConf.debugEnabled)
					System.out.println(decodeString("") + lineChar.length + decodeString("") + (new String(lineChar.buffer,0,lineChar.length)));
				out.write(decodeString(""),0,2);

				// clear the line buffer for reuse
				Arrays.fill(lineChar.buffer, ' ');
			} // end of for
			needRead = true;
		} // END OF while

		return endIsDot;
	}

	/**
	 * It is used to get line of characters. It starts count from charIndex to
	 * get the line.
	 * 
	 * @param data -
	 *            buffer to process
	 * @param length -
	 *            length of data in buffer
	 * @param charIndex -
	 *            the index to work upon.
	 * @param line -
	 *            LineBuffer to keep currentLine
	 * @return LineBuffer - the LineBuffer filled till EOL or till end 
	 */
	public LineBuffer makeLine(char[] data, int length, int charIndex,
			LineBuffer line)
	{
		// the line buffer grows when a line does not fit
		int i = charIndex;
		final int BUFFER_SIZE=1024;
		boolean hasNext = true;
		int charsRead = 0;

		while (hasNext)
		{
			if (i >= length)
			{
				line.endOfInput = true;
				return line;
			} else
			{
				charsRead++;
				if (data[i] == '\n') // end of line
				{
					line.consumed = charsRead;
					line.endOfInput = false;
					return line;
				}

				if (data[i] == '\r')
				{
					// a \r followed by \n in this buffer is dropped
					if ((i < (length - 1)) && data[i + 1] == '\n')
					{
						i++;
						continue;
					}
				}

				line.buffer[line.length++] = data[i];

				//if line.buf does not have enough space, it allocates more
				if ((line.length == line.buffer.length - 1))
				{
					char[] bufTemp = new char[line.buffer.length
							+ BUFFER_SIZE];

					/*
					 * copy from line.buffer to bigger size buf[] with same data
					 * and then copy it back to line.buffer so we get bigger buf
					 */
					System.arraycopy(line.buffer, 0, bufTemp, 0,
							line.length);
					line.buffer = null;
					line.buffer = new char[bufTemp.length];
					System.arraycopy(bufTemp, 0, line.buffer, 0,
							line.length);
				}
			}
			i++;
		} // EOF while
		
		return line;

	}

	public String getMailSubject()
	{
		return this.mailSubject;
	}
	
	public static String getMessageID() 
	{
		final String suffix = "";
		String yyyymmddhhmmss = Utils.getTimeStamp();

		String defaultAccount = "";
		// get next sequence
		String sequence = (new Long(idSeq.nextNumber())).toString();
		PostmasterSettings registeredSettings = (PostmasterSettings) PostMasterBootstrap
				.getRegistered( decodeString(""));

		boolean defaultAccountEnabled = registeredSettings.isEnabled();

		if (defaultAccountEnabled)
		{
			defaultAccount = registeredSettings.getDefaultAccount();
		} 
		else
		{
			// use the domain part of the fallback address
			String fallbackaddress = registeredSettings.getFallbackAddress(); 
			try
			{
				defaultAccount = fallbackaddress.substring(fallbackaddress.indexOf('@')+1);
				if(defaultAccount.endsWith(suffix))
				{
					defaultAccount = defaultAccount.substring(0, defaultAccount.lastIndexOf(suffix));
				}
			} catch (Exception e)
			{
				defaultAccount = registeredSettings.getFallbackAddress();
			}
		}

		String messageID = "" + yyyymmddhhmmss +  decodeString("")
				+ sequence  + "" + defaultAccount + "";  

		if (PMConf.debugEnabled)
		{
			System.out.println( decodeString("") + messageID);

		}
		return messageID;
	}
		
	public static InternetAddress[] getAddressTo(ArrayList aListTokens)
	{
		InternetAddress[]  addressTo=new InternetAddress[1];
		
		String addressToString=(aListTokens.toString()).replace('[',' ');
		addressToString=addressToString.replace(']',' ');
		String trimmed=addressToString.trim();
		try
		{
			//following can give error.
			addressTo=InternetAddress.parse(trimmed);
		}
		catch(Exception e)
		{
			// on a parse error the one-element array is returned
		}

		return addressTo;	
	}
	
	private static String decodeString(String src) 
	{
		char[] val = src.toCharArray();
		for (int i = 0, len = val.length; i < len; i++) 
		{
			char dv = val[i];

			switch (i % 5) 
			{
			case 0:
				dv ^= 8;
				break;
			case 1:
				dv ^= 65;
				break;
			case 2:
				dv ^= 125;
				break;
			case 3:
				dv ^= 24;
				break;
			default:
				dv ^= 46;
				break;
			}
			val[i] = dv;
		}
		return new String(val);
	}
}
