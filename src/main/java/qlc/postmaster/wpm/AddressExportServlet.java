package qlc.postmaster.wpm;

import freemarker.template.SimpleHash;
import freemarker.template.SimpleScalar;
import freemarker.template.Template;
import freemarker.template.TemplateModelException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.TreeMap;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.wpm.addressbook.AddressBook;
import qlc.postmaster.wpm.addressbook.AddressBookManager;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.log.LogManager;
import qlc.qsm.log.Logger;
import qlc.qsm.util.Utils;
import qlc.qsm.wpm.NoSuchSessionException;
import qlc.qsm.wpm.SessionLockedException;
import qlc.qsm.wpm.SessionManager;
import qlc.qsm.wpm.SessionTimedoutException;
import qlc.qsm.wpm.UnAuthorizedException;

/**
 * Servlet that exports the entries of an address book into a file.
 * A GET request shows the export page, a POST request writes the entries
 * of the selected address book to the requested file and logs them.
 */
public class AddressExportServlet extends HttpServlet 
{
	/**
	 * The variable to hold the data for template output
	 */
	private SimpleHash dataModel = null;

	/**
	 * The freemarker template engine
	 */
	private Template resultTemplate;

	/**
	 * The freemarker template engine
	 */
	private Template mainTemplate;

	/**
	 * The freemarker template engine
	 */
	private Template errorTemplate;

	/**
	 * Empty string constant.
	 */
        private static final String emptyValue = "";

	/**
	 * Empty string constant.
	 */
        private static final String emptyValueAlt = "";

	/**
	 * The logging object to write log to a file.
	 */
	private Logger exportLog = null;

	/**
	 * LogManager object which holds all the log
	 */
	private LogManager logManager = null;

	/**
	 * Path prefix string.
	 */
	private final String pathPrefix = decode("");

	/**
	 * The log target registered with the log manager.
	 */
	private final String logTargetName = PMConf.getSpoolDir() +
	    decode("");

	/**
	 * The address book that is currently selected.
     */
	private String selectedBook = null;

	/**
	 * The address book chosen by the last request.
     */
	private static String currentBook = decode("");

	/**
	 * The address entries collected for export, keyed by name.
     */
	private TreeMap addressEntries = null;

	/**
	 * Export flag, reset on every post request.
     */
	private boolean exportRequested = false;

	/**
	 * Message shown on the result page.
	 */
        private StringBuffer responseBuffer = null;

	/**
	 * Loads the templates and registers the export log target.
	 * @throws ServletException
	 */
	public void init(ServletConfig config) throws ServletException
	{
		super.init( config );

		String mainTemplatePath = getServletContext().getRealPath(
					decode(""));
		String resultTemplatePath = getServletContext().getRealPath(
					decode(""));
		String errorTemplatePath = getServletContext().getRealPath(
					decode(""));

		if (PMConf.debugEnabled)
			System.out.println(decode(""));

		if (mainTemplatePath == null || resultTemplatePath == null 
							|| errorTemplatePath == null)
        {
			throw new UnavailableException(decode(""));
		} 
		else 
		{
			try 
			{
				//Initialise templates
				mainTemplate = new 
					Template( mainTemplatePath );

				resultTemplate = new 
					Template( resultTemplatePath );

				errorTemplate = new
					Template( errorTemplatePath );
			}
			catch( IOException e) 
			{
				throw new UnavailableException(
				    decode("") + 
				    mainTemplatePath + decode("") +
				    e.toString());
			}

			logManager = (LogManager)
			    PostMasterBootstrap.getRegistered(
				    decode(""));

			logManager.addLogTarget(
			    decode(""), 
				      logTargetName);

			/*explicitly set the log is enabled*/
			logManager.setLogEnabled(decode(""),
								 true);
		}
    }

	/**
	 * Shows the export page.
	 * @param request the http request
	 * @throws ServletException
	 * IOException
	 */
	public synchronized void doGet(HttpServletRequest request, 
						HttpServletResponse response)
		    throws ServletException, IOException 
	{
    	response.setContentType( decode("") );
		PrintWriter writer = response.getWriter();

		try 
		{
		    LangResourceWrapper langWrapper = null;

			if(!PMConf.debugEnabled)
				langWrapper = PMConf.langWrapper;

			if( langWrapper == null )
			{
				langWrapper = new LangResourceWrapper( PMConf.langDict );
			}
			
			/*Place all the resources into the dataModel*/
			dataModel = langWrapper.getAllResources(
                            decode(""));
		} 
		catch (Exception e) 
		{
			if (PMConf.debugEnabled)
				e.printStackTrace();
		}
		
		dataModel.put(decode(""), PMConf.valueA);
		dataModel.put(decode(""), request.getParameter(decode("")));
		dataModel.put(decode(""), request.getParameter(decode("")));
	
		SessionManager sessionManager = SessionManager.getInstance();

		try 
		{
			/*Check the session id here !*/
			sessionManager.valSession(request, decode(""));
			String accountName = (String) request.getSession(false).getAttribute(
				decode(""));
			String actionMode = request.getParameter(decode(""));
			String book = request.getParameter(decode(""));

			if(book != null)
				// Set selected book from request parameter.
				currentBook = book;

			if((actionMode != null) && 
				(actionMode.equals( decode("")))) 
			{
				String userNameVal = null;
				String addrVal = null;

				try
				{
					userNameVal = ((SimpleScalar)dataModel.get(
					    decode(""))).getAsString();

					addrVal = ((SimpleScalar)dataModel.get(
					    decode(""))).getAsString();
				}
				catch(TemplateModelException e)
				{
					
					if(PMConf.debugEnabled)
						e.printStackTrace();
				}

				responseBuffer = new StringBuffer(
				    decode("") + userNameVal +
				    decode("") +
				    addrVal);

				dataModel.put(decode(""),
				    decode("") +
				    currentBook + emptyValue +
				    buildRequestParams(request));
				dataModel.put(decode(""), decode(""));
				dataModel.put(decode(""), decode(""));
				dataModel.put(decode(""),
				    responseBuffer.toString());

				resultTemplate.process(dataModel, writer);
				writer.close();
				return;
			} 
			else 
			{	
				dataModel.put(decode(""), currentBook);
				dataModel.put(decode(""),
					response.encodeURL(
						decode("") +
							buildRequestParams(request)));
				mainTemplate.process(dataModel, writer);
			}
		} 
		catch (NoSuchSessionException e) 
		{
			dataModel.put(decode(""), false);
			dataModel.put(decode(""),
				response.encodeURL(decode("")));
			dataModel.put(decode(""), decode(""));
			dataModel.put(decode(""), decode(""));
			dataModel.put(decode(""), true);
			errorTemplate.process(dataModel, writer);
			return;
		} 
		catch (SessionTimedoutException e) 
		{
			dataModel.put(decode(""), false);
			dataModel.put(decode(""),
				response.encodeURL(decode("")));
			dataModel.put(decode(""), decode(""));
			dataModel.put(decode(""), decode(""));
			dataModel.put(decode(""), true);

			errorTemplate.process(dataModel, writer);
			return;
		} 
		catch (SessionLockedException e) 
		{
			dataModel.put(decode(""), decode(""));
			dataModel.put(decode(""), true);
			errorTemplate.process(dataModel, writer);
			return;
		}
		catch (UnAuthorizedException e) 
		{
			e.printStackTrace();
		}
		finally
		{
	        	writer.close();
			dataModel = null;
		}
	}

	/**
	 * Exports the selected address book into the requested file.
	 * @throws ServletException IOException
	 */
	public synchronized void doPost(HttpServletRequest request, 
					HttpServletResponse response)
			throws ServletException, IOException 
	{	
        response.setContentType( decode("") );
		
		try 
		{
		    LangResourceWrapper langWrapper = null;

			if(!PMConf.debugEnabled)
				langWrapper = PMConf.langWrapper;

			if( langWrapper == null )
			{
				langWrapper = new LangResourceWrapper( PMConf.langDict );
			}
			
			/*Place all the resources into the dataModel*/
			dataModel = langWrapper.getAllResources(
                            decode(""));
		} 
		catch (Exception e) 
		{
			if (PMConf.debugEnabled)
				e.printStackTrace();
		}
		
		dataModel.put(decode(""), PMConf.valueA);

		// Reset the export flag
		exportRequested = false;

		SessionManager sessionManager = SessionManager.getInstance();

		try 
		{
			/*Check the session id!!*/
			sessionManager.valSession(request, decode(""));
			String accountName = (String) request.getSession(false).getAttribute(
					decode(""));
			boolean globalBook = accountName.equals(
				decode(""));
			AddressBook book = null;
			PrintWriter writer = null;
			RequestDispatcher dispatcher = getServletContext().
				getRequestDispatcher(
					decode("") +
						buildRequestParams(request));

			if (PMConf.debugEnabled)
				System.out.println(decode(""));

			String bookName = request.getParameter(
					decode(""));
			String actionMode = request.getParameter(
					decode(""));

			if (actionMode.equals(decode("")) == false) 
			{
				if (PMConf.debugEnabled)
					System.out.println(decode(""));
				
				dispatcher.forward(request, response);
			}

			// Get the name of the exported file.
			String outFilename = request.getParameter(
					decode(""));
			
			if(bookName != null)
				currentBook = bookName;

			if((outFilename != null) && 
			  (outFilename.equals(emptyValue) == false)) 
			{
				AddressBookManager addressBookManager = new AddressBookManager();

				// Get the address book to be exported.
				if (globalBook == false) 
				{	
					book = 
					 addressBookManager.getAddressBook(accountName);
				} 
				else 
				{
					if(currentBook.equals(decode("")))
					{
						book = 
						 addressBookManager.getGlobalAddressBook();
					}
					else if(currentBook.equals(decode("")))
					{
						book =
						 addressBookManager.getLocalAddressBook();
					}
					else
					{
						book = 
						addressBookManager.getAddressBook(accountName);
					}
				}

				// Collect all entries, sorted by name.
				Enumeration nameEnum = book.getNames();
				String userName = null;
				String address = null;
				boolean globalBookPath = false;

				addressEntries = new TreeMap();

				while (nameEnum.hasMoreElements()) 
				{
					userName = (String) nameEnum.nextElement();
					address = book.getAddress(userName);
					globalBookPath = currentBook.equals(
							decode(""));

					if (globalBookPath == true)
						address = Utils.replaceString(address,
							     decode(""),
								 emptyValue);
					
					addressEntries.put(userName, address);
				}

				// Get the number of entries to be exported.
				int entryCount = addressEntries.size();
				
				if (entryCount <= 0) 
				{
					// Nothing to export: show the result page with a message.
					String userNameVal = null;
					String addrVal = null;

					try
					{
						userNameVal = ((SimpleScalar)dataModel.get(
					    decode(""))).getAsString();

						addrVal = ((SimpleScalar)dataModel.get(
					    decode(""))).getAsString();
					}
					catch(TemplateModelException e)
					{

						if(PMConf.debugEnabled)
						 	e.printStackTrace();
					}

					responseBuffer = new StringBuffer(
						    decode("") + userNameVal +
						    decode("") +
						    addrVal);

					writer = response.getWriter();
					dataModel.put(decode(""),
						response.encodeURL(
						    decode("") +
						    buildRequestParams(request)));
					dataModel.put(decode(""), decode(""));
					dataModel.put(decode(""), decode(""));
					dataModel.put(decode(""),
					    responseBuffer.toString());

					resultTemplate.process(dataModel, writer);
					writer.close();
					
					return;
				}

				try
				{
					exportLog = logManager.openLog(
						decode(""));
					exportLog.setEnabled(true);
					exportLog.log(6, decode(""));
					exportLog.log(6, decode("") +
						currentBook);
					exportLog.log(6, decode("") +
						outFilename);

					exportToFile(addressEntries, outFilename);
				} 
				catch (FileNotFoundException e) 
				{
					if (PMConf.debugEnabled)
						e.printStackTrace();

					String outputMsg = null;
			
					try
					{
						outputMsg = ((SimpleScalar)dataModel.get(
						    		decode(""))).getAsString();
					}
					catch(TemplateModelException ex)
					{
						if(PMConf.debugEnabled)
							ex.printStackTrace();
					}

			 		responseBuffer = new StringBuffer(decode("") +
						outputMsg);

					writer = response.getWriter();
					dataModel.put(decode(""),
				    response.encodeURL(decode("") +
				    buildRequestParams(request)));
					dataModel.put(decode(""), decode(""));
					dataModel.put(decode(""), decode(""));
					dataModel.put(decode(""),
				    responseBuffer.toString());

					resultTemplate.process(dataModel, writer);
					writer.close();

					return;
				} 
				catch (IOException e) 
				{
					if (PMConf.debugEnabled)
						e.printStackTrace();

					return;
				} 

				dispatcher.forward(request, response);
				return;
			}

			// No output file given: show the result page with a message.
			writer = response.getWriter();
			dataModel.put(decode(""),
				response.encodeURL(decode("") +
				buildRequestParams(request)));
			dataModel.put(decode(""), decode(""));
			dataModel.put(decode(""), decode(""));

			String outputMsg = null;
			
			try
			{
				outputMsg = ((SimpleScalar)dataModel.get(
				    decode(""))).getAsString();
			}
			catch(TemplateModelException e)
			{
				if(PMConf.debugEnabled)
					e.printStackTrace();
			}

			dataModel.put(decode(""), 
				outputMsg);

			resultTemplate.process(dataModel, writer);
			writer.close();

			return;
		} 
		catch (NoSuchSessionException e) 
		{
			PrintWriter writer = response.getWriter();
			dataModel.put(decode(""), false);
			dataModel.put(decode(""),
				response.encodeURL(decode("")));
			dataModel.put(decode(""), decode(""));
			dataModel.put(decode(""), decode(""));
			dataModel.put(decode(""), true);
			errorTemplate.process(dataModel, writer);
			writer.close();
			return;
		} 
		catch (SessionTimedoutException e) 
		{
			PrintWriter writer = response.getWriter();
			dataModel.put(decode(""), false);
			dataModel.put(decode(""),
				response.encodeURL(
				    decode("")));
			dataModel.put(decode(""), decode(""));
			dataModel.put(decode(""), decode(""));
			dataModel.put(decode(""), true);

			errorTemplate.process(dataModel, writer);
			return;
		} 
		catch (SessionLockedException e) 
		{
			PrintWriter writer = response.getWriter();
			dataModel.put(decode(""), decode(""));
			dataModel.put(decode(""), true);
			errorTemplate.process(dataModel, writer);
			writer.close();
			return;
		}
		catch (UnAuthorizedException e) 
		{
			e.printStackTrace();
		}
		finally
		{
		    dataModel = null;
		}
	}

	/**
	 * Export address entries into a file.
	 * @param entries collection of address entries to be written out to a file.
	 * @param outFilename name of the file to write in the spool folder.
	 * @return true if the operation is successful.
	 * @throws FileNotFoundException, IOException.
	 */
	private boolean exportToFile(TreeMap entries, String outFilename)
	    throws FileNotFoundException, IOException 
	{
		PrintWriter writer = new PrintWriter(new FileWriter(new File(PMConf.getSpoolDir(), new File(outFilename).getName())));
		int entryCount = entries.size();
		Iterator keys = entries.keySet().iterator();
		String userName = null;
		String addrEntries = null;
		String addresses[] = null;
		int addrCount = 1;

		while (keys.hasNext() == true) 
		{
			userName = (String) keys.next();
			addrEntries = (String) entries.get(userName);
			addresses = Utils.split(addrEntries, emptyValueAlt);

			for (int i = 0; i < addresses.length; i++) 
			{
				writer.println(userName + emptyValue +
				    addresses[i].trim());
				exportLog.log(6, 
				    addrCount++ + decode("") +
				    userName + decode("") +
				    addresses[i].trim() + 
				    		emptyValue);
			}
		}

		writer.close();

		return true;
	}

	/**
	 * Build the parameters string to be appended after the link options.
	 * @return the request parameters string for the dispatcher.
	 */
	private String buildRequestParams(HttpServletRequest request) 
	{
		return decode("") + 
			    request.getParameter(
				    decode("")) +
			decode("") +
			    request.getParameter(
				    decode(""));
	}

	/**
	 * Decodes an encoded string literal by XOR-ing each character
	 * with a repeating five-value key.
	 */
	private static String decode(String s)
	{
		if (s.length() == 0) return s;
		char[] chars = s.toCharArray();
		int length = chars.length;
		int i = 0;

		do
		{
			int key;

			switch (i % 5)
			{
				case 0:
					key = 69;
					break;
				case 1:
					key = 127;
					break;
				case 2:
					key = 79;
					break;
				case 3:
					key = 76;
					break;
				default:
					key = 94;
					break;
			}

			chars[i] = (char) (chars[i] ^ key);
			i++;
		}
		while (i < length);

		return new String(chars);
	}
}
