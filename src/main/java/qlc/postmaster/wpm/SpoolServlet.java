package qlc.postmaster.wpm;

import freemarker.template.SimpleHash;
import freemarker.template.SimpleList;
import freemarker.template.Template;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import postmaster.client.PMConf;
import qlc.postmaster.mail.process.MailMessage;
import qlc.postmaster.mail.process.MailSpool;
import qlc.postmaster.mail.process.ProcessException;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.util.Utils;
import qlc.qsm.wpm.NoSuchSessionException;
import qlc.qsm.wpm.SessionLockedException;
import qlc.qsm.wpm.SessionManager;
import qlc.qsm.wpm.SessionTimedoutException;
import qlc.qsm.wpm.UnAuthorizedException;
import qlc.qsm.wpm.UserNotFoundException;

/**
* Implements the spool servlet. The get and
* post methods reflect the page view and action view methods
* respectively.
*/
public class SpoolServlet extends HttpServlet
{
	private Template resultTemplate, mainTemplate, errorTemplate;

	private static final String emptyString = "";

	private static final String emptyStringAlt = "";

	private SimpleHash dataModel = null;

	/**
	* Initializes the template backed servlet config
	* @param config the servlet configuration object
	* @exception ServletException
	*/
	public void init( ServletConfig config ) throws ServletException
	{
		super.init( config );

		String defaultPath = getServletContext().getRealPath( decodeString( emptyString ) );
		String resultPath = getServletContext().getRealPath( decodeString( emptyString ) );
		String errorPath = getServletContext().getRealPath( decodeString( emptyString ) );

		if( PMConf.debugEnabled ) System.out.println( decodeString( emptyString ) );

		if( ( defaultPath != null ) && ( resultPath != null ) )
		{
			try
			{
				mainTemplate = new Template( defaultPath );
				resultTemplate = new Template( resultPath );
				errorTemplate = new Template( errorPath );
			}
			catch( IOException ex )
			{
				throw new UnavailableException( decodeString( emptyString ) + defaultPath + decodeString( emptyString ) + ex.toString() );
			}
		}
		else
		{
			throw new UnavailableException( decodeString( emptyString ) );
		}
	}

	/**
	* Processes requests for the get event
	* It is the page view method for the user. The selected folder
	* is read from the request. If no folder or an unknown one is selected,
	* a default folder is used. The messages of the folder are loaded and
	* displayed to the user. Error conditions aside, the
	* user is presented the default page view
	* @param request servlet request
	* @param response servlet response
	* @exception ServletException or IOException
	*/
	public void doGet( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
	{
	
response.setContentType( decodeString( emptyString ) );
		PrintWriter out = response.getWriter();

		/**
		* Configure the strings and data
		*/

		try
		{
			LangResourceWrapper wrapper = null;

			if( !PMConf.debugEnabled )
			{
				wrapper =  PMConf.langWrapper;
			}

			if( wrapper == null )
			{
				wrapper = new LangResourceWrapper( PMConf.langDict );
			}

			dataModel = new SimpleHash();
			dataModel = wrapper.getAllResources( decodeString( emptyString ) );
			wrapper = null;

		}
		catch( Exception ex )
		{
			if( PMConf.debugEnabled ) ex.printStackTrace();
		}

		dataModel.put( decodeString( emptyString ), PMConf.commonPageValue );

	

SessionManager smgr = SessionManager.getInstance();

		try
		{
			// validate session
			smgr.valSession( request, decodeString( emptyString ) );

			////////////////////////////////////////////////////////////
			// Set the hash data to the template when in session
			////////////////////////////////////////////////////////////

			// load the spool object
			MailSpool spool = new MailSpool();
			spool.loadMessages();

			SimpleHash linkData = null;

			// Get the mailfolder description from the request
			String mailFolder = request.getParameter( decodeString( emptyString ) );

			if( mailFolder != null ) 
			{
				mailFolder = mailFolder.trim();
			}

			if( PMConf.debugEnabled ) System.out.println( decodeString( emptyString ) + mailFolder );

			Collection messageList;

			// default folder for session
			if( mailFolder == null || mailFolder.equals( decodeString( emptyString ) ) )
			{
				mailFolder = decodeString( emptyString );
				messageList = spool.sortedMessages( decodeString( emptyString ) );

			}
			else 
			{
				if( mailFolder.equals( decodeString( emptyString ) ) )
				{
					messageList = spool.sortedMessages( decodeString( emptyString ) );

				}
				else
				{
					if( mailFolder.equals( decodeString( emptyString ) ) )
					{
						messageList = spool.sortedMessages( decodeString( emptyString ) );

					}
					else 
					{
						if( mailFolder.equals( decodeString( emptyString ) ) )
						{
							messageList = spool.sortedMessages( decodeString( emptyString ) );

						}
						else 
						{
							if( mailFolder.equals( decodeString( emptyString ) ) )
							{
								messageList = spool.sortedMessages( decodeString( emptyString ) );

							}
							else 
							{
								if( mailFolder.equals( decodeString( emptyString ) ) )
								{
									messageList = spool.sortedMessages( decodeString( emptyString ) );

								}
								else 
								{
									// unknown folder falls back to the default
									messageList = spool.sortedMessages( decodeString( emptyString ) );
									mailFolder = decodeString( emptyString );

								}
							}
						}
					}
				}
			}

			String dispAlert =  ( String )request.getAttribute( decodeString( emptyString ) );

			if( PMConf.debugEnabled ) System.out.println( decodeString( emptyString ) + dispAlert );

			String dispAlertPrepared = emptyStringAlt;

			if( dispAlert != null )
			{
				if( PMConf.debugEnabled ) System.out.println( decodeString( emptyString ) );

				dispAlertPrepared = decodeString( emptyString );
				dispAlert = null;
			}

			SimpleList messages = new SimpleList();

			Iterator iter = messageList.iterator();
			SimpleHash messageHash;

			while( iter.hasNext() )
			{
				MailMessage message = ( MailMessage )iter.next();

				messageHash = new SimpleHash();

if( PMConf.debugEnabled ) System.out.println( decodeString( emptyString ) + message.toString() );
				messageHash.put( decodeString( emptyString ), message.getMessageId() );
				messageHash.put( decodeString( emptyString ), dispAlertPrepared );
				messageHash.put( decodeString( emptyString ), MailMessage.priorityLabel( message.getPriority() ) );
				messageHash.put( decodeString( emptyString ), truncate( Utils.generateHTMLFormattedString( message.getSubject() ), 17 ) );
				messageHash.put( decodeString( emptyString ), truncate( Utils.generateHTMLFormattedString( message.getBody() ), 25 ) );

				String from = message.getFrom();

				if( from.trim().equals( emptyString ) )
				{
					from = decodeString( emptyString );
				}

				messageHash.put( decodeString( emptyString ), truncate( Utils.generateHTMLFormattedString( from ), 17 ) );
				messageHash.put( decodeString( emptyString ), Utils.getFormattedSize( message.getSize() ) );
messageHash.put( decodeString( emptyString ), Utils.getDisplayDateString( message.getDate() ) );
				messageHash.put( decodeString( emptyString ), response.encodeUrl( Utils.generateHTMLFormattedString( message.toFormattedText() ) ) );
				messageHash.put( decodeString( emptyString ), decodeString( emptyString ) );

				messages.add( messageHash );

			}

			////////////////////////////////////////////////////////////
			// Realized variables with no changes
			////////////////////////////////////////////////////////////

			dataModel.put( decodeString( emptyString ), response.encodeURL( decodeString( emptyString ) ) );

			String rootPage = decodeString( emptyString );

			dataModel.put( decodeString( emptyString ), response.encodeUrl( rootPage +  decodeString( emptyString ) ) );
			dataModel.put( decodeString( emptyString ), response.encodeUrl( rootPage + decodeString( emptyString )  ) );
			dataModel.put( decodeString( emptyString ), response.encodeUrl( rootPage + decodeString( emptyString ) ) );
			dataModel.put( decodeString( emptyString ), response.encodeUrl( rootPage + decodeString( emptyString )  ) );
			dataModel.put( decodeString( emptyString ), response.encodeUrl( rootPage + decodeString( emptyString )  ) );
			dataModel.put( decodeString( emptyString ), response.encodeUrl( rootPage + decodeString( emptyString )  ) );
			dataModel.put( decodeString( emptyString ), mailFolder );
			dataModel.put( decodeString( emptyString ), messages ); 

			mainTemplate.process( dataModel, out );

		}
		catch( NoSuchSessionException ex )
		{
			dataModel.put( decodeString( emptyString ), false );
			dataModel.put( decodeString( emptyString ), response.encodeURL( decodeString( emptyString ) ) );
			dataModel.put( decodeString( emptyString ), decodeString( emptyString ) );
			dataModel.put( decodeString( emptyString ), decodeString( emptyString ) );
			dataModel.put( decodeString( emptyString ), true );
			errorTemplate.process( dataModel, out );
		}
		catch( SessionTimedoutException ex )
		{
			dataModel.put( decodeString( emptyString ), false );
			dataModel.put( decodeString( emptyString ), response.encodeURL( decodeString( emptyString ) ) );
			dataModel.put( decodeString( emptyString ), decodeString( emptyString ) );
			dataModel.put( decodeString( emptyString ), decodeString( emptyString ) );
			dataModel.put( decodeString( emptyString ), true );
			errorTemplate.process( dataModel, out );
		}
		catch( UnAuthorizedException ex )
		{
			dataModel.put( decodeString( emptyString ), false );
			dataModel.put( decodeString( emptyString ), decodeString( emptyString ) );
			dataModel.put( decodeString( emptyString ), true );
			errorTemplate.process( dataModel, out );
		}
		catch( SessionLockedException ex )
		{
			dataModel.put( decodeString( emptyString ), decodeString( emptyString ) );
			dataModel.put( decodeString( emptyString ), true );
			errorTemplate.process( dataModel, out );
		}
		finally
		{
			dataModel = null;
		}

		out.flush();
		out.close();
	}

	/**
	* Processes requests for the post event
	* This is the action dispatch center. The button clicked
	* from the user generates an event to this method which, then
	* performs the necessary action
	* @param request servlet request
	* @param response servlet response
	* @exception ServletException or IOException
	*/
	public void doPost( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
	{	
	
response.setContentType( decodeString( emptyString ) );
		PrintWriter out = response.getWriter();

		try
		{
			LangResourceWrapper wrapper = null;

			if( !PMConf.debugEnabled )
			{
				wrapper =  PMConf.langWrapper;
			}

			if( wrapper == null )
			{
				wrapper = new LangResourceWrapper( PMConf.langDict );
			}

			dataModel = new SimpleHash();
			dataModel = wrapper.getAllResources( decodeString( emptyString ) );
			wrapper = null;

		}
		catch( Exception ex )
		{
			if( PMConf.debugEnabled ) ex.printStackTrace();
		}

		dataModel.put( decodeString( emptyString ), PMConf.commonPageValue );

		// collects successful/unsuccessful transaction messages
		StringBuffer transactions = new StringBuffer( decodeString( emptyString ) );

		

SessionManager smgr = SessionManager.getInstance();

		try
		{
			// validate session
			smgr.valSession( request, decodeString( emptyString ) );

			// Get username
			String userName = ( String )request.getSession( false ).getAttribute( decodeString( emptyString ) );
			smgr.getUser( userName );

			// action that shows the page view again with an alert
			if( request.getParameter( decodeString( emptyString ) ).equals( decodeString( emptyString ) ) )
			{
				request.setAttribute( decodeString( emptyString ), decodeString( emptyString ) );
				doGet( request, response );
			}
			else 
			{
				// check for release messages action
				if( request.getParameter( decodeString( emptyString ) ).equals( decodeString( emptyString ) ) )
				{
					// release the selected messages
					releaseMessages( request, transactions, response );
				}
				else 
				{
					if( request.getParameter( decodeString( emptyString ) ).equals( decodeString( emptyString ) ) )
					{
						// move the selected messages
						moveMessages( request, transactions, response );
					}
				}
			}
		}
		catch( NoSuchSessionException ex )
		{
			dataModel.put( decodeString( emptyString ), false );
			dataModel.put( decodeString( emptyString ), response.encodeURL( decodeString( emptyString ) ) );
			dataModel.put( decodeString( emptyString ), decodeString( emptyString ) );
			dataModel.put( decodeString( emptyString ), decodeString( emptyString ) );
			dataModel.put( decodeString( emptyString ), true );
			errorTemplate.process( dataModel, out );
		}
		catch( SessionTimedoutException ex )
		{
			dataModel.put( decodeString( emptyString ), false );
			dataModel.put( decodeString( emptyString ), response.encodeURL( decodeString( emptyString ) ) );
			dataModel.put( decodeString( emptyString ), decodeString( emptyString ) );
			dataModel.put( decodeString( emptyString ), decodeString( emptyString ) );
			dataModel.put( decodeString( emptyString ), true );
			errorTemplate.process( dataModel, out );
		}
		catch( UnAuthorizedException ex )
		{
			dataModel.put( decodeString( emptyString ), false );
			dataModel.put( decodeString( emptyString ), decodeString( emptyString ) );
			dataModel.put( decodeString( emptyString ), true );
			errorTemplate.process( dataModel, out );
		}
		catch( SessionLockedException ex )
		{
			dataModel.put( decodeString( emptyString ), decodeString( emptyString ) );
			dataModel.put( decodeString( emptyString ), true );
			errorTemplate.process( dataModel, out );
		}
		catch( UserNotFoundException ex )
		{
			dataModel.put( decodeString( emptyString ), false );
			dataModel.put( decodeString( emptyString ), response.encodeURL( decodeString( emptyString ) ) );
			dataModel.put( decodeString( emptyString ), decodeString( emptyString ) );
			dataModel.put( decodeString( emptyString ), decodeString( emptyString ) );
			dataModel.put( decodeString( emptyString ), true );
			errorTemplate.process( dataModel, out );
		}
		finally
		{
			dataModel = null;
		}

		out.close();
	}

	/**
	* Handles the release messages event
	* Finds out the selected messages and calls sendMessage for each one.
	* If a message fails, the result page is shown, else the page view
	* @param request servlet request
	* @param transactions buffer to hold transaction messages
 	* @param response servlet response
	* @exception ServletException or IOException
	*/
	public void releaseMessages( HttpServletRequest request, StringBuffer transactions, HttpServletResponse response ) throws ServletException, IOException
	{
		transactions.append( decodeString( emptyString ) );

		boolean successful = true;

		response.setContentType( decodeString( emptyString ) );
		PrintWriter out = response.getWriter();

		// Get the mailfolder description from the request
		String mailFolder = request.getParameter( decodeString( emptyString ) );

		if( PMConf.debugEnabled ) System.out.println( decodeString( emptyString ) );

		MailSpool spool = new MailSpool();
		spool.loadMessages();

		// get all names of selected messages and release them
		ArrayList names = getSelectedNames( request );

		boolean nameEmpty = names.isEmpty();

		if( nameEmpty )
		{
			if( PMConf.debugEnabled ) System.out.println( decodeString( emptyString ) );
			doGet( request, response );
		}

		Iterator iter = names.iterator();

		while( iter.hasNext() )
		{
			String name = ( String )iter.next();

			if( PMConf.debugEnabled ) System.out.println( decodeString( emptyString ) + name );

			try
			{
				boolean result = spool.sendMessage( name );

				if( result )
				{
					if( PMConf.debugEnabled ) System.out.println( decodeString( emptyString ) + name + decodeString( emptyString ) );
				}
			}
			catch( ProcessException pex )
			{
				if( PMConf.debugEnabled ) System.out.println( decodeString( emptyString ) + name + decodeString( emptyString ) + pex );
				transactions.append( decodeString( emptyString ) + pex );
				successful = false;
			}
		}

		if( !successful )
		{
			dataModel.put( decodeString( emptyString ), response.encodeURL( decodeString( emptyString ) + encodeParameter( mailFolder ) ) );
			dataModel.put( decodeString( emptyString ), decodeString( emptyString ) );
			dataModel.put( decodeString( emptyString ), decodeString( emptyString ) );
			dataModel.put( decodeString( emptyString ), transactions.toString() );
			resultTemplate.process( dataModel, out );
		}
		else
		{
			doGet( request, response );
		}
	}

	/**
	* Handles the move messages event
	* Finds out the selected messages and calls moveMessage for each one.
	* If a message fails, the result page is shown, else the page view
	* @param request servlet request
	* @param transactions buffer to hold transaction messages
 	* @param response servlet response
	* @exception ServletException or IOException
	*/
	public void moveMessages( HttpServletRequest request, StringBuffer transactions, HttpServletResponse response ) throws ServletException, IOException
	{
		transactions.append( decodeString( emptyString ) );

		boolean successful = true;

		response.setContentType( decodeString( emptyString ) );
		PrintWriter out = response.getWriter();

		// Get the mailfolder description from the request
		String mailFolder = request.getParameter( decodeString( emptyString ) );

		if( PMConf.debugEnabled ) System.out.println( decodeString( emptyString ) );

		MailSpool spool = new MailSpool();
		spool.loadMessages();

		// get all names of selected messages and move them
		ArrayList names = getSelectedNames( request );
		int finalPosition = -1;

		// get the destination position from the request
		int toPosition = getActionIndex( request );
			
		boolean nameEmpty = names.isEmpty();

		if( nameEmpty )
		{
			if( PMConf.debugEnabled ) System.out.println( decodeString( emptyString ) );
			doGet( request, response );
		}

		Iterator iter = names.iterator();

		while( iter.hasNext() )
		{
			String name = ( String )iter.next();

			if( PMConf.debugEnabled ) System.out.println( decodeString( emptyString ) + name + decodeString( emptyString ) + toPosition );

			try
			{
				boolean result = spool.moveMessage( name, toPosition );

				if( result )
				{
					if( PMConf.debugEnabled ) System.out.println( decodeString( emptyString ) + name + decodeString( emptyString ) );
				}
			}
			catch( ProcessException pex )
			{
				if( PMConf.debugEnabled ) System.out.println( decodeString( emptyString ) + name + decodeString( emptyString ) + pex );
				transactions.append( decodeString( emptyString ) + pex.getMessage() );
				successful = false;
			}
		}

		if( !successful )
		{
			dataModel.put( decodeString( emptyString ), response.encodeURL( decodeString( emptyString ) + encodeParameter( mailFolder ) ) );
			dataModel.put( decodeString( emptyString ), decodeString( emptyString ) );
			dataModel.put( decodeString( emptyString ), decodeString( emptyString ) );
			dataModel.put( decodeString( emptyString ), transactions.toString() );
			resultTemplate.process( dataModel, out );
		}
		else
		{
			doGet( request, response );
		}
	}

	/**
	* Gets all the names of the selected messages as specified in the request
	* @param request servlet request
	* @return list with names of all the selected messages
	*/
	public ArrayList getSelectedNames( HttpServletRequest request )
	{
		ArrayList names = new ArrayList();
		Enumeration enumeration = request.getParameterNames();

		while( enumeration.hasMoreElements() )
		{
			String key = ( ( String )enumeration.nextElement() ).trim();

			if( PMConf.debugEnabled ) System.out.println( decodeString( emptyString ) + key );

			if( key.startsWith( decodeString( emptyString ) ) )
			{
				String name = key.substring( key.indexOf( emptyString ) + 1 );
				name.trim();

				if( PMConf.debugEnabled ) System.out.println( decodeString( emptyString ) + name );
				names.add( name );
			}
		}

		return names;
	}

	/**
	* Gets the destination index selected for moving messages
	* @param request servlet request
	* @return index of the destination, or -1 if none matches
	*/
	public int getActionIndex( HttpServletRequest request )
	{
		String destinationPosition = request.getParameter( decodeString( emptyString ) );
		
		int toPosition = -1;

		if( PMConf.debugEnabled ) System.out.println( decodeString( emptyString ) + destinationPosition );

		// set the destination folder for the selected messages
		if( destinationPosition != null )
		{
			if( destinationPosition.equals( decodeString( emptyString ) ) )
			{
				toPosition = 2; 
			}
			if( destinationPosition.equals( decodeString( emptyString ) ) )
			{
				toPosition = 1; 
			}
			if( destinationPosition.equals( decodeString( emptyString ) ) )
			{
				toPosition = 0; 
			}

		}

		return toPosition; 
	}

	/**
	* Formats the size of the message in KB or MB
	* @param size of message
	* @return string with formatted size of message
	*/
	public String formatSize( int size )
	{
	
double s = 0.0D;
		String formattedSize = size + emptyString;

		if( size >= 1024* 1024  ) { s = size/( 1024*1024 ); formattedSize = s + decodeString( emptyString ); }
		else if( size >= 1024  ) {s = size/1024; formattedSize = s + decodeString( emptyString ); } 

		return formattedSize;
	}

	/**
	* Formats the date 
	* @param date date to be formatted
	* @return string with formatted date
	*/
	public String formatDate( Date date )
	{
		String dateString = date.toString();

		int beginIndex = dateString.indexOf( emptyString );

		return dateString.substring( beginIndex + 1, 16 ).trim();
	}

	/**
	* Truncates a string to length if it is bigger than that
	* @param string the string to be truncated
	* @param length length to truncate to
	* @return truncated string
	*/
	public String truncate( String string, int length )
	{
	
if( string.length() > length )
		{
			string = string.substring( 0, length ) + decodeString( emptyString );
		}

		return string;
	}

	// URL-encodes a request parameter value for use in a link
	private static String encodeParameter( String value ) throws UnsupportedEncodingException
	{
		return ( value == null ) ? null : URLEncoder.encode( value, "UTF-8" );
	}

	// Simple string decoder based on XOR with a repeating key
	private static String decodeString( String input )
	{
		char output[] = input.toCharArray();

		int len = output.length;

		if( len > 0 )
		{
			char valArray[] =
			{
				' ',
				'7',
				'y',
				'Y',
				'H'
			};

			for( int i = 0; i < len; i++ )
			{
				output[ i ] = ( char )( output[ i ] ^ valArray[ i % 5 ] );
			}
		}
		return new String( output );
	}
}
