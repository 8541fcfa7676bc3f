/*
 * Processes one queued mail item: it reads the control file under a temporary directory for one
 * recipient, collects the sender and recipient parameters into a shared map, parses the stored
 * message file as MIME, and hands both to an ActionRunner. processFile drives the flow and calls
 * parseRecipient first, so the map is filled before any action runs. The static CTLFile.skip flag
 * decides whether parameters are parsed and whether actions are dispatched.
 */
package qlc.postmaster.mail.process;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import postmaster.client.PMConf;

public class   MailProcessor {
	/**
	 * Holds the entries that processFile and parseRecipient add; it belongs to the instance, so
	 * entries from earlier calls stay unless a later call overwrites the same key.
	 */
	HashMap values;

	public MailProcessor( )
	{
		super();
		values = new HashMap();
	}

	public boolean processFile( String xFileName, String tempDir )
	{
		// The flag is read once here, so the whole call sees one value even if it changes while
		// the call runs.
		final boolean skip = CTLFile.skip;
		String mfName = tempDir + decode( "" );
		values.put( decode( "" ), xFileName);
		Properties rCTLFileProperties = null;
		// Runs before the message is opened, so the recipient properties are in the map before any
		// action reads them.
		rCTLFileProperties = parseRecipient(mfName, xFileName, values);// parse ctl file to get the parameters for the recipient
		values.put( decode( "" ), rCTLFileProperties );
			
        // Any exception while opening, parsing or dispatching is caught below, and the method
        // still returns true.
        try
        {
			if( PMConf.debugEnabled )
			{
				if( !skip )
				{
					System.out.println( decode( "" ) + rCTLFileProperties );
				}
				System.out.println( decode( "" ) );
			}
			String fileName= tempDir+decode( "" );
			FileInputStream fis = new FileInputStream( fileName );
			if( PMConf.debugEnabled )
			{
				System.out.println( decode( "" ) );
			}
            // An empty Properties object is enough for the session, which is used only to parse
            // the stream into a message.
            MimeMessage lMessage = new MimeMessage( Session.getInstance(new Properties(), null), fis);
			if( PMConf.debugEnabled )
			{
				System.out.println(decode( "" ) ) ;
			}
			ActionRunner lActionRunner = new ActionRunner();
			if( !skip )
			{
				if( PMConf.debugEnabled )
				{
					System.out.println(decode( "" ) ) ;
				}
				// Both dispatches share one message and one map, and they run in this fixed order.
				lActionRunner.dispatch( 9, lMessage, values );
				lActionRunner.dispatch( 18, lMessage, values );
			}
        }
        catch( Exception e )
        {                        
            if( PMConf.debugEnabled )
			{
				System.out.println( decode( "" ) + tempDir + decode( "" ) ) ;
			}
        }
        return true;
	}

	/**=============================================================================
	**I read the ctl file. I find the sender param line and the param line of the recipient.
	**if there are sender params I read and store each parm of the line.
	**the recipient param line is stored under the recipient.
	**=============================================================================
	*/

	private Properties parseRecipient( String xtarget, String xRcpt, HashMap values )
	{
		final boolean skip = CTLFile.skip;
		Properties rCTLrecipientParmMap = new Properties();
		CTLFile lCTLFile = null;
		try
		{
			// If reading fails, the exception is only printed when debug output is on, and
			// lCTLFile stays null.
			lCTLFile = CTLFile.getInstance( xtarget );
		}
		catch( IOException io )
		{
			if( PMConf.debugEnabled )
			{
				System.out.println( decode( "" )+io );
			}
		}

		if( PMConf.debugEnabled )
		{
			System.out.println(decode( "" ));
		}

		String  lLastSender =lCTLFile.getSender();
		values.put(decode( "" ),lLastSender);
		String  lCTLSenderparmLine= lCTLFile.getSenderParam(); 
		String  lLineParm= lCTLFile.getRcptParam( xRcpt );
		if( !skip && PMConf.debugEnabled )
		{
			System.out.println( decode( "" )+lLineParm+decode( "" )+xRcpt+decode( "" )+lCTLSenderparmLine);
		}

		// Sender parameters are parsed only when skip is off and both the sender and recipient
		// lines are present.
		if( !skip && ! lCTLSenderparmLine.equals( "" ) && lCTLSenderparmLine!=null && lLineParm!=null )
		{
			StringTokenizer lTokenizerParm = new StringTokenizer(lCTLSenderparmLine);
			if( lTokenizerParm!=null ) 
			{
				if(PMConf.debugEnabled)
				{
					System.out.println(decode( "" )+ lTokenizerParm);
				}
				while ( lTokenizerParm.hasMoreTokens() )
				{
					// Tokens are split on whitespace and lowercased before being split into key
					// and value, so keys that differ only in case end up as one entry.
					String lParmPair= lTokenizerParm.nextToken().toLowerCase() ;
					String lparamKey =lParmPair.substring(0,lParmPair.indexOf( "" ));
					String lparamValue =lParmPair.substring(lParmPair.indexOf( "" )+1);
					if(PMConf.debugEnabled)
					{
						System.out.println( decode( "" )+lparamKey +decode( "" ) +lparamValue);
					}
					rCTLrecipientParmMap.put(lparamKey,lparamValue  ); 
				}
			}
		}
		if( PMConf.debugEnabled )
		{
			System.out.println(decode( "" ) +lLineParm +decode( "" )+xRcpt);
		}
		boolean showMap;
		if( !skip )
		{
			if( lLineParm!=null && !"".equals( lLineParm ) )
			{
				if( PMConf.debugEnabled )
				{
					System.out.println( decode( "" ) + lLineParm +decode( "" )+xRcpt );
				}
				// The whole recipient line is stored under the recipient's own address, next to
				// the sender keys.
				rCTLrecipientParmMap.put(xRcpt,lLineParm);
			}
			showMap = PMConf.debugEnabled;
		}
		else
		{
			// When skip is set, the map is printed only if the recipient line is empty, whatever
			// the debug flag says.
			showMap = lLineParm.equals( "" );
		}
		
		if( showMap )
		{
			System.out.println( decode( "" ) +rCTLrecipientParmMap );
		}
		return rCTLrecipientParmMap;
	}


	// decodes an obfuscated string by XOR-ing each char with a five-value key
	private static String decode( String xin )
	{
		// Empty input is returned at once without entering the loop.
		if (xin.length() == 0) return xin;
		char rw[] = xin.toCharArray();
		int s = rw.length;
		int w = 0;
		int mlen = (s > 1)?1:0;
		// Alternates between a check state and a transform state; each transform pass XORs the
		// character at position w with a key chosen by w modulo 5, then advances w, until w
		// reaches the length.
		while (true)
		{
			if( mlen != 0 )
			{
				if( w < s )
				{
					mlen = 0;
					continue;
				}
				return new String( rw );
			}
			char[] rW=rw;
			int i=w;
			while (true)
			{
				rW[i] = (char) ( rW[i]^( ((w%5)==0)?114:((w%5)==1)?120:((w%5)==2)?107:((w%5)==3)?7:27));
				w++;
				if( s != 0 )
				{
					break;
				}
				rW=rw;
				i=s;
			}
			mlen = 1;
		}
	}
	
}
