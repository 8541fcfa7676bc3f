/*
 * Serves a statistics page and handles its form posts: a GET shows the current mail figures and
 * account list, and a POST either checks a date-range search and forwards it, or writes a
 * configuration dump that is forwarded or mailed as a report. Both handlers first fill the shared
 * templateData model with language resources and the product label, check the session through
 * SessionManager, then add figures from the registered MailStats and MailStore objects before
 * processing a FreeMarker template. Session, authorisation, validation and messaging exceptions
 * caught by the handlers are rendered through the error or validation template. Both handlers set
 * the model to null in their finally blocks, so it is rebuilt at the start of every request. Most
 * string constants pass through xorChars before use.
 */
package qlc.postmaster.wpm;

import freemarker.template.SimpleHash;
import freemarker.template.SimpleScalar;
import freemarker.template.Template;
import freemarker.template.TemplateModelException;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.framework.PostmasterSettings;
import qlc.postmaster.license.License;
import qlc.postmaster.mail.process.MailProcessor2;
import qlc.postmaster.mail.report.MailStats;
import qlc.postmaster.mail.report.MailStatistics;
import qlc.postmaster.store.Account;
import qlc.postmaster.store.MailStore;
import qlc.postmaster.util.ConfigDumper;
import qlc.postmaster.wpm.list.MessageException;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.wpm.NoSuchSessionException;
import qlc.qsm.wpm.SessionLockedException;
import qlc.qsm.wpm.SessionManager;
import qlc.qsm.wpm.SessionTimedoutException;
import qlc.qsm.wpm.UnAuthorizedException;
import qlc.qsm.wpm.ValidationFailureException;

/**
 * Get the current statistics.
 * 
 */
public class ReportsStatsServlet extends HttpServlet
{
	/**
	 * The data model for the templates
	 */
	private SimpleHash templateData = null;

	/**
	 * The main template
	 * 
	 */
	private Template mainTemplate;

	/**
	 * The validation error template
	 */
	private Template validationTemplate;

	/**
	 * The servlet error template
	 */
	private Template errorTemplate;

	private static final String blankPrefix = "";

	private static final String blankSuffix = "";

	/**
	 * The initialisation
	 */
    public void init(ServletConfig config) throws ServletException
	{
        // super.init must run first because it stores the config that getServletContext relies on
        // below.
        super.init(config);

        // getRealPath maps a path inside the web application to a filesystem path, which is then
        // handed to the Template constructor.
        String fileName = getServletContext().getRealPath(
                                  xorChars(""));

        String validationTemplateFilename = getServletContext().getRealPath(
        										xorChars(""));

        String errorTemplateFilename =
        		getServletContext().getRealPath(xorChars(""));

        // Only the main template path is printed in debug mode.
        if (PMConf.debugEnabled) { System.out.println(fileName);}

        // All three templates are loaded once here and then shared by every request; an I/O
        // failure loading any of them makes the servlet unavailable.
        try
        {
            // get the template file
            mainTemplate = new Template(fileName);

            // get the template for validation errors
            validationTemplate = new Template(validationTemplateFilename);

            // get the template for miscellaneous errors
            errorTemplate = new Template(errorTemplateFilename);
        }
        catch(IOException IOE)
        {
            // UnavailableException tells the container the servlet cannot serve requests; the
            // message carries the main template path and the I/O error text.
            throw new UnavailableException(this, xorChars("") +
											fileName + xorChars("") + IOE.toString());
        }
    }

	/**
	 * Handle a GET request and render the statistics page
	 *
	 * @param req servlet request
	 * @param res servlet response
	 */
	public synchronized void doGet(HttpServletRequest req,
					HttpServletResponse res)
	throws ServletException,
			IOException
	{
		// doGet and doPost are synchronized on this servlet, so only one request at a time fills
		// and renders the shared templateData field; a slow render holds up other requests. The
		// content type is set before the writer is created so it is in place before any body
		// bytes.
		res.setContentType(xorChars(""));
        // The writer wraps the raw output stream and is closed in the finally block, which flushes
        // the rendered page.
        PrintWriter out = new PrintWriter(res.getOutputStream());

        // load the language resources
       	LangResourceWrapper lrw = null;
       	try
       	{
       		// In debug mode the cached PMConf.langWrapper is skipped and a new wrapper is built
       		// from the dictionary on every request.
       		if (!(PMConf.debugEnabled) )
       		{
       			lrw = PMConf.langWrapper;
     		}
       		// Also covers a cached wrapper that has not been set yet.
       		if (lrw == null)
       		{
       			lrw = new LangResourceWrapper(PMConf.langDict);
       		}

       		// set it into the template
       		templateData = lrw.getAllResources(xorChars(""));


       	}
       	catch (Exception ex)
       	{
        	// Failures loading resources are only reported in debug mode; processing carries on.
        	if (PMConf.debugEnabled) {ex.printStackTrace();}
        }

	    // The product label is stored twice, as given and upper-cased, under two keys so a
	    // template can use either form.
	    templateData.put(xorChars(""),
	                                PMConf.productLabel);
	    templateData.put(xorChars(""),
	                                PMConf.productLabel.toUpperCase());


        // check this session is valid
        SessionManager sessionManager = SessionManager.getInstance();

		// Everything that needs a valid session sits inside this try, so any session exception
		// skips straight to its error page without rendering the main template.
		try
		{
			// check the user is logged in
			// throws if there is any problem with the session
			sessionManager.valSession(req, xorChars(""));

			// MailStats is looked up from the bootstrap registry by key; the cast assumes the
			// registered object is a MailStats.
			MailStats msd = (MailStats) PostMasterBootstrap.getRegistered(xorChars(""));

			// The enabled flag is only added when statistics are on; otherwise the key is left out
			// of the model.
			if (msd.getStatsEnabled())
			{
				templateData.put(xorChars(""), new SimpleScalar(true));
			}

			// The current statistics supply the start and end times and the queue, abort and retry
			// figures used below.
			MailStatistics ms = msd.getCurrentStats();
            // Get the times.
			Calendar sTime = ms.getStartTime();
        	// formatDate builds the text from day of month, month plus one and year, in that
        	// order.
        	String st = formatDate(sTime);
        	templateData.put(xorChars(""), new SimpleScalar(st));
			Calendar eTime = ms.getEndTime();
			st = formatDate(sTime);
        	templateData.put(xorChars(""), new SimpleScalar(st));
			// queue data
			int qc = ms.getQueueBytes();
			// Casting to double before dividing keeps the fraction: a total of 1536 bytes gives
			// 1.5.
			double qd = (double)ms.getQueueBytesTotal()/1024;
        	int qt = ms.getQueueCount();
        	double qtd = (double)ms.getQueueTotal()/1024;
        	// format to 2 decimal places
			BigDecimal bd = new BigDecimal(qd);
			// ROUND_CEILING rounds toward positive infinity at two places, so 1.001 becomes 1.01
			// while 1.5 becomes 1.50.
			bd = bd.setScale(2, BigDecimal.ROUND_CEILING);
			BigDecimal btd = new BigDecimal(qtd);
			btd = btd.setScale(2, BigDecimal.ROUND_CEILING);
			// Counts are stored as plain integer strings and sizes as the two-place decimals built
			// above.
			templateData.put(xorChars(""), new SimpleScalar(Integer.toString(qc)));
			templateData.put(xorChars(""), new SimpleScalar(bd.toString()));
			templateData.put(xorChars(""), new SimpleScalar(Integer.toString(qt)));
			templateData.put(xorChars(""), new SimpleScalar(btd.toString()));
			// abort data
			int ac = ms.getAbortCount();
			// The abort total is divided the same way as the queue totals and rounded with the
			// same rule below.
			double ad = (double)ms.getAbortTotal()/1024;
			bd = new BigDecimal(ad);
			bd = bd.setScale(2, BigDecimal.ROUND_CEILING);
			templateData.put(xorChars(""), new SimpleScalar(Integer.toString(ac)));
			templateData.put(xorChars(""), new SimpleScalar(bd.toString()));
			// retry data
        	int rc = ms.getRetryCount();
        	double rd = ms.getRetryTotal() / 1024;
        	// format to 2 decimal places
			bd = new BigDecimal(rd);
			bd = bd.setScale(2, BigDecimal.ROUND_CEILING);
        	templateData.put(xorChars(""), new SimpleScalar(Integer.toString(rc)));
			templateData.put(xorChars(""), new SimpleScalar(bd.toString()));
			// accounts
			MailStore store = (MailStore) PostMasterBootstrap.getRegistered(xorChars(""));
            Vector accounts = store.getAccounts();
            ArrayList accountArray = new ArrayList();
            // The map turns the sorted address list back into names; a duplicate address appears
            // twice in the list but both entries map to the last name seen.
            HashMap accountAddressHash = new HashMap();

            StringBuffer sb = new StringBuffer();

			// collect the accounts
			for (Enumeration e = accounts.elements (); e.hasMoreElements (); )
			{
            	Account a = (Account) e.nextElement ();
            	String name = a.getName();
                String address = a.getAddress();
                accountAddressHash.put(address, name);
                accountArray.add(address);
            }
            // The list holds address strings, so those are what AliasOrderComparator is asked to
            // order.
            Collections.sort(accountArray, new AliasOrderComparator(this));
			// build the account list
			for (int i = 0; i < accountArray.size(); i++)
			{
				String address = (String) accountArray.get(i);
				String name = (String) accountAddressHash.get(address);
				if (PMConf.debugEnabled) {System.out.println(xorChars("") + name);}

				// Each account adds three pieces: a constant followed by the name, a constant
				// followed by the address, and a closing constant.
				sb.append(xorChars("") + name);
				sb.append(xorChars("") + address);
				sb.append(xorChars(""));
			}
			// An empty store gives an empty string here, not null.
			String top = new String(sb);
			templateData.put(xorChars(""), new SimpleScalar(top));

			// date selections
        	String StartDate_dd = Integer.toString(sTime.get(Calendar.DATE));
        	// Calendar.MONTH is zero-based, so January is stored as 0; unlike formatDate, no one
        	// is added to these form values.
        	String StartDate_mm = Integer.toString(sTime.get(Calendar.MONTH));
        	int year = sTime.get(Calendar.YEAR);
			String StartDate_yyyy = Integer.toString(year);
			String EndDate_dd;
        	String EndDate_mm;
        	String EndDate_yyyy;
        	if (PMConf.debugEnabled) {System.out.println(xorChars("") + StartDate_dd + StartDate_mm + StartDate_yyyy);}
            // create the options
			StringBuffer dSb = new StringBuffer();
			// The start year is appended first, on its own, so it heads the year options.
			dSb.append(xorChars(""));
			dSb.append(StartDate_yyyy);
			dSb.append(xorChars(""));
			// The loop covers year to year + 30 inclusive, 31 passes, and skips the start year
			// already added; for a start year of 2005 it appends 2006 through 2035.
			int i = year;
			do
			{
            	Integer ii = new Integer(i++);
            	String Is = ii.toString();
            	if (!(Is.equals(StartDate_yyyy)) )
            	{
            		dSb.append(xorChars(""));
            		dSb.append(Is);
            		dSb.append(xorChars(""));
				}
            }while(i <= (year + 30));
			// Day and month go into the model as plain numbers for the form fields.
			templateData.put(xorChars(""), new SimpleScalar(StartDate_dd));
			templateData.put(xorChars(""), new SimpleScalar(StartDate_mm));
			templateData.put(xorChars(""), new SimpleScalar(new String(dSb)));

			// The end-date options repeat the same pattern, starting from the end time's year.
			EndDate_dd = Integer.toString(eTime.get(Calendar.DATE));
        	EndDate_mm = Integer.toString(eTime.get(Calendar.MONTH));
        	year = eTime.get(Calendar.YEAR);
			EndDate_yyyy = Integer.toString(year);
			dSb = new StringBuffer();
			dSb.append(xorChars(""));
			dSb.append(EndDate_yyyy);
			dSb.append(xorChars(""));
        	i = year;
			do
			{
            	Integer ii = new Integer(i++);
            	String Is = ii.toString();
            	if (!(Is.equals(EndDate_yyyy)) )
            	{
            		dSb.append(xorChars(""));
            		dSb.append(Is);
            		dSb.append(xorChars(""));
				}
            }while(i <= (year + 30));
			templateData.put(xorChars(""), new SimpleScalar(EndDate_dd));
			templateData.put(xorChars(""), new SimpleScalar(EndDate_mm));
			templateData.put(xorChars(""), new SimpleScalar(new String(dSb)));

			templateData.put(xorChars(""), new SimpleScalar(true));

			// encodeURL adds the session id to the URL when the client does not return cookies, so
			// the session survives the form post.
			String handlerUrl =
		                res.encodeURL(xorChars(""));

			templateData.put(xorChars(""),
				                 handlerUrl);
			// render the page
			mainTemplate.process(templateData, out);

		}
		catch (NoSuchSessionException nse)
		{
			// SimpleHash.put is called with a boolean or String directly here, so no SimpleScalar
			// is built in the error branches.
			templateData.put(xorChars(""), false);
			// The return link URL is session-encoded in the same way as the handler URL.
			String indexUrl = res.encodeURL(xorChars(""));

			templateData.put(xorChars(""),
			   indexUrl);
			templateData.put(xorChars(""),
				   xorChars(""));
			templateData.put(xorChars(""),
									  xorChars(""));
			templateData.put(xorChars(""), true);

			// The error template writes into the same writer, which the finally block closes.
			errorTemplate.process(templateData, out);
		}
		catch (SessionTimedoutException ste)
		{
			// Same page as the missing-session case, with its own message keys.
			templateData.put(xorChars(""), false);

			String indexUrl = res.encodeURL(xorChars(""));
			templateData.put(xorChars(""),
																	  indexUrl);
			templateData.put(xorChars(""),
				   xorChars(""));
			templateData.put(xorChars(""),
									  xorChars(""));
			templateData.put(xorChars(""), true);

			errorTemplate.process(templateData, out);
		}
		catch (UnAuthorizedException uae)
		{
			// No return link is added for an unauthorised user.
			templateData.put(xorChars(""), false);

			templateData.put(xorChars(""),
				   xorChars(""));
			templateData.put(xorChars(""), true);

			errorTemplate.process(templateData, out);
		}
		catch (SessionLockedException sle)
		{
			// Unlike the other branches, a locked session clears no flag and adds no return link.
			templateData.put(xorChars(""),
				   xorChars(""));
			templateData.put(xorChars(""), true);
			errorTemplate.process(templateData, out);
		}
		finally
		{
			// Runs even when processing throws, so the writer is always flushed and closed.
			out.close();

			// release the data model
			templateData = null;
		}
	}

	/**
	 * Handle a POST request: send the report or validate the search
	 *
	 * @param req servlet request
	 * @param res servlet response
	 */
	public synchronized void doPost(HttpServletRequest req,
					HttpServletResponse res)
  	throws ServletException,
			IOException
	{
  		// load the language resources
       	LangResourceWrapper lrw = null;
       	// Resource loading is repeated here because doGet's finally block sets the shared model to
       	// null.
       	try
       	{
       		if (!(PMConf.debugEnabled) )
       		{
       			lrw = PMConf.langWrapper;
     		}
       		if (lrw == null)
       		{
       			lrw = new LangResourceWrapper(PMConf.langDict);
       		 }

       		// set it into the template
       		templateData = lrw.getAllResources(xorChars(""));


       	}
       	catch (Exception ex)
       	{
        	if (PMConf.debugEnabled) {ex.printStackTrace();}
        }

	    templateData.put(xorChars(""),
	                                PMConf.productLabel);
	    templateData.put(xorChars(""),
	                                PMConf.productLabel.toUpperCase());

        // check this session is valid
        SessionManager sessionManager = SessionManager.getInstance();
		try
		{
			// check the user is logged in
			// throws if there is any problem with the session
			sessionManager.valSession(req, xorChars(""));

			// One request parameter, compared with a constant, chooses the configuration dump
			// branch; any other value goes to date validation.
			if (req.getParameter(xorChars("")).equals(xorChars("")) )
			{
				dumpAndRedirect(req, res);
			}
			else
			{
				validateAndForward(req, res);
			}
		}
		catch (NoSuchSessionException nse)
		{
	        // The writer is opened only in the error branches, because the success paths forward
	        // the request or throw, and forwarding needs a response that has not been committed.
	        res.setContentType(xorChars(""));
  			PrintWriter out = new PrintWriter(res.getOutputStream());

			templateData.put(xorChars(""), false);

			String indexUrl = res.encodeURL(xorChars(""));

			templateData.put(xorChars(""),
			   indexUrl);
			templateData.put(xorChars(""),
				   xorChars(""));
			templateData.put(xorChars(""),
									  xorChars(""));
			templateData.put(xorChars(""), true);

			errorTemplate.process(templateData, out);

   			// Each error branch closes its own writer, since this method's finally block only
   			// clears the model.
   			out.close();
		}
		catch (SessionTimedoutException ste)
		{
	        res.setContentType(xorChars(""));
  			PrintWriter out = new PrintWriter(res.getOutputStream());

			templateData.put(xorChars(""), false);

			String indexUrl = res.encodeURL(xorChars(""));

			templateData.put(xorChars(""),
																	  indexUrl);
			templateData.put(xorChars(""),
				   xorChars(""));
			templateData.put(xorChars(""),
									  xorChars(""));
			templateData.put(xorChars(""), true);

			errorTemplate.process(templateData, out);

   			out.close();
		}
		catch (UnAuthorizedException uae)
		{
	        res.setContentType(xorChars(""));
  			PrintWriter out = new PrintWriter(res.getOutputStream());

			templateData.put(xorChars(""), false);

			templateData.put(xorChars(""),
				   xorChars(""));
			templateData.put(xorChars(""), true);

			errorTemplate.process(templateData, out);

   			out.close();
		}
		catch (SessionLockedException sle)
		{
	        res.setContentType(xorChars(""));
  			PrintWriter out = new PrintWriter(res.getOutputStream());

			templateData.put(xorChars(""),
				   xorChars(""));
			templateData.put(xorChars(""), true);
			errorTemplate.process(templateData, out);

   			out.close();
		}
		catch (ValidationFailureException vfe)
		{
	        res.setContentType(xorChars(""));
  			PrintWriter out = new PrintWriter(res.getOutputStream());

			templateData.put(xorChars(""), false);

			templateData.put(xorChars(""),
				   xorChars(""));

			String indexUrl = res.encodeURL(xorChars(""));

			templateData.put(xorChars(""),
			   indexUrl);

			// keep only the text after the first colon
			int colonAt = vfe.toString().indexOf(':');
			// Throwable.toString gives the class name, a colon and the message, so
			// "ValidationFailureException: End before start" becomes " End before start" with its
			// leading space; with a null message there is no colon, indexOf returns -1 and
			// substring(0) keeps the whole text.
			String goodMessage = vfe.toString().substring(colonAt + 1);

			templateData.put(xorChars(""),
									  goodMessage);

			// Validation problems use the validation template, not the generic error template.
			validationTemplate.process(templateData, out);

   			out.close();
		}
		catch (MessageException me)
		{
	        res.setContentType(xorChars(""));
  			PrintWriter out = new PrintWriter(res.getOutputStream());

			// MessageException comes from dumpAndRedirect, including its outcome message after a
			// report is mailed, and its text is shown as is through getMessage.
			templateData.put(xorChars(""),
				   xorChars(""));
			templateData.put(xorChars(""),
				   xorChars(""));

			String indexUrl = res.encodeURL(xorChars(""));

			templateData.put(xorChars(""),
			   indexUrl);

			templateData.put(xorChars(""),
									  me.getMessage());

			validationTemplate.process(templateData, out);

   			out.close();
		}
		finally
		{
			// release the data model
			templateData = null;
		}
	}

	/**
	 * Validate the input and forward onto the correct servlet
	 */
	private void validateAndForward(HttpServletRequest req,
					HttpServletResponse res)
	  	throws ServletException,
	  			IOException,
	  			ValidationFailureException
	{

		/**
		 * Put all the date values in strings
		 */
		String StartDate_dd = req.getParameter(xorChars(""));
		// A parameter that was not sent gives null, and parseInt then throws
		// NumberFormatException.
		String StartDate_mm = req.getParameter(xorChars(""));
		String StartDate_yyyy = req.getParameter(xorChars(""));

		/**
		 *	Put them all into numbers
		 */
		int iStartDate_dd = Integer.parseInt(StartDate_dd);
		// Months go through parseDatePart, which maps some constant spellings before parsing; days
		// and years are parsed directly.
		int iStartDate_mm = parseDatePart(StartDate_mm);
		int iStartDate_yyyy = Integer.parseInt(StartDate_yyyy);

		String EndDate_dd = req.getParameter(xorChars(""));
		String EndDate_mm = req.getParameter(xorChars(""));
		String EndDate_yyyy = req.getParameter(xorChars(""));

		/**
		 *	Put them all into numbers
		 */
		int iEndDate_dd = Integer.parseInt(EndDate_dd);
		int iEndDate_mm = parseDatePart(EndDate_mm);
		int iEndDate_yyyy = Integer.parseInt(EndDate_yyyy);
		String EndDate_MM = Integer.toString(iEndDate_mm);
		String StartDate_MM = Integer.toString(iStartDate_mm);

		// Date(int, int, int) takes years since 1900 and a zero-based month and rolls over
		// out-of-range days, so day 31 of month 1 in 2005 becomes 3 March 2005.
		Date ExtractDate = new Date(iEndDate_yyyy - 1900, iEndDate_mm, iEndDate_dd);
		Date BaseDate = new Date(iStartDate_yyyy - 1900, iStartDate_mm, iStartDate_dd);

		// you gotta start before you end
		boolean bStartBeforeEnd = (BaseDate.compareTo(ExtractDate) <= 0);
		// Equal dates pass because compareTo returns 0; only a start strictly after the end raises
		// the error.
		if(!(bStartBeforeEnd))
		{
			/**
			 * oops, generate an error
			*/
			String validateError = null;
			try
			{
				// The error text comes from the language resources already in templateData; the
				// cast assumes that entry is a SimpleScalar, and if getAsString fails the
				// exception carries a null message.
				validateError = ((SimpleScalar)templateData.get(xorChars(""))).getAsString();
			}
			catch (TemplateModelException tme)
			{
				if (PMConf.debugEnabled) {tme.printStackTrace();}
			}
			throw new ValidationFailureException(validateError);

		}

		boolean bConfirm = false;

		// A second parameter, compared case-insensitively, decides whether to forward at once
		// without checking the selection parameter.
		bConfirm = (req.getParameter(xorChars("")).equalsIgnoreCase(xorChars("")) );
    	if(!(bConfirm))
    	{
	    	// forward hands the request to another path in this web application; nothing may have
	    	// been written to the response before this call.
	    	getServletContext().getRequestDispatcher(xorChars("")).
	    											forward(req, res);
    		return;
    	}


		String [] names = null;

		// getParameterValues returns null when the parameter was not sent at all, which is
		// reported as a validation error.
		names = req.getParameterValues(xorChars(""));

		if (names == null)
		{
			/**
			 * oops, generate an error
			*/
			String validateError = null;
			try
			{
				validateError = ((SimpleScalar)templateData.get(xorChars(""))).getAsString();
			}
			catch (TemplateModelException tme)
			{
				if (PMConf.debugEnabled) {tme.printStackTrace();}
			}
			throw new ValidationFailureException(validateError);

		}

		// check to see if they clicked nothing
		names = req.getParameterValues(xorChars(""));

		boolean bAllBlank = true;

		// Any count other than one forwards at once; with exactly one value, that value alone
		// decides whether the error below is raised.
		if(names.length != 1)
		{
			getServletContext().getRequestDispatcher(xorChars("")).
												forward(req, res);
			return;
		}
		else
		{
			bAllBlank = names[0].equals("");
		}

		// The checks run in order: date order, presence of the selection parameter, then the
		// single value; each raises the same exception type with text from a different resource
		// key.
		if(bAllBlank)
		{
			/**
			 * oops, generate an error
			*/
			String validateError = null;
			try
			{
				validateError = ((SimpleScalar)templateData.get(xorChars(""))).getAsString();
			}
			catch (TemplateModelException tme)
			{
				if (PMConf.debugEnabled) {tme.printStackTrace();}
			}
			throw new ValidationFailureException(validateError);
		}
		// if we get here then send the post on its way
        getServletContext().getRequestDispatcher(xorChars("")).
                                            forward(req, res);
	}


	/**
	 * Renders the statistics page for all accounts
	 */
	private void renderReport(HttpServletRequest req,
					HttpServletResponse res)
				throws ServletException,
			        IOException
	{
	    // Set the content type of the response
        res.setContentType(xorChars(""));

	    // Get an output stream.
	    PrintWriter out = new PrintWriter(res.getOutputStream());


		// set up the data
		MailStats msd = (MailStats) PostMasterBootstrap.getRegistered(xorChars(""));

		// This method writes into the shared templateData without loading it, so a caller must
		// have filled the model first; it closes the writer and clears the model itself.
		if (msd.getStatsEnabled())
		{
			templateData.put(xorChars(""), new SimpleScalar(true));
		}

		MailStatistics ms = msd.getCurrentStats();
		// Get the times.
		Calendar sTime = ms.getStartTime();
    	String st = formatDate(sTime);
    	templateData.put(xorChars(""), new SimpleScalar(st));
		Calendar eTime = ms.getEndTime();
		st = formatDate(sTime);
    	templateData.put(xorChars(""), new SimpleScalar(st));
		// queue data
		int qc = ms.getQueueBytes();
		float qd = ms.getQueueBytesTotal()/1024;
    	int qt = ms.getQueueCount();
    	float qtd = ms.getQueueTotal()/1024;
		// The queue byte figure and queue count are added into one value, and the two totals into
		// another, instead of the four separate values doGet stores.
		templateData.put(xorChars(""), new SimpleScalar(Integer.toString(qc + qt )));
		// Float.toString prints the sum without the two-place rounding used in doGet.
		templateData.put(xorChars(""), new SimpleScalar(Float.toString(qd + qtd) ));
		// abort data
		int ac = ms.getAbortCount();
		float ad = ms.getAbortTotal()/1024;
		templateData.put(xorChars(""), new SimpleScalar(Integer.toString(ac)));
		templateData.put(xorChars(""), new SimpleScalar(Float.toString(ad) ));
		// retry data
    	int rc = ms.getRetryCount();
    	float rd = ms.getRetryTotal() / 1024;
    	templateData.put(xorChars(""), new SimpleScalar(Integer.toString(rc)));
		templateData.put(xorChars(""), new SimpleScalar(Float.toString(rd) ));
		// accounts
		MailStore store = (MailStore) PostMasterBootstrap.getRegistered(xorChars(""));
        Vector accounts = store.getAccounts();
        ArrayList accountArray = new ArrayList();
        HashMap accountAddressHash = new HashMap();

        StringBuffer sb = new StringBuffer();

		// collect the accounts
		for (Enumeration e = accounts.elements (); e.hasMoreElements (); )
		{
        	Account a = (Account) e.nextElement ();
        	String name = a.getName();
            String address = a.getAddress();
            accountAddressHash.put(address, name);
            accountArray.add(address);
        }
        // Same ordering and account fragments as doGet.
        Collections.sort(accountArray, new AliasOrderComparator(this));
		// build the account list
		for (int i = 0; i < accountArray.size(); i++)
		{
			String address = (String) accountArray.get(i);
			String name = (String) accountAddressHash.get(address);
			if (PMConf.debugEnabled) {	System.out.println(xorChars("") + name);}

			sb.append(xorChars("") + name);
			sb.append(xorChars("") + address);
			sb.append(xorChars(""));
		}
		String top = new String(sb);
		templateData.put(xorChars(""), new SimpleScalar(top));

		// date selections
    	String StartDate_dd = Integer.toString(sTime.get(Calendar.DATE));
    	String StartDate_mm = Integer.toString(sTime.get(Calendar.MONTH));
    	int year = sTime.get(Calendar.YEAR);
		String StartDate_yyyy = Integer.toString(year);
		String EndDate_dd;
    	String EndDate_mm;
    	String EndDate_yyyy;
    	if (PMConf.debugEnabled) {System.out.println(xorChars("") + StartDate_dd + StartDate_mm + StartDate_yyyy);}
        // create the options
		StringBuffer dSb = new StringBuffer();
		dSb.append(xorChars(""));
		dSb.append(StartDate_yyyy);
		dSb.append(xorChars(""));
		int i = year;
		do
		{
        	Integer ii = new Integer(i++);
        	String Is = ii.toString();
        	if (!(Is.equals(StartDate_yyyy)) )
        	{
        		dSb.append(xorChars(""));
        		dSb.append(Is);
        		dSb.append(xorChars(""));
			}
        }while(i <= (year + 30));
		templateData.put(xorChars(""), new SimpleScalar(StartDate_dd));
		templateData.put(xorChars(""), new SimpleScalar(StartDate_mm));
		templateData.put(xorChars(""), new SimpleScalar(new String(dSb)));

		EndDate_dd = Integer.toString(eTime.get(Calendar.DATE));
    	EndDate_mm = Integer.toString(eTime.get(Calendar.MONTH));
    	year = eTime.get(Calendar.YEAR);
		EndDate_yyyy = Integer.toString(year);
		dSb = new StringBuffer();
		dSb.append(xorChars(""));
		dSb.append(EndDate_yyyy);
		dSb.append(xorChars(""));
    	i = year;
		do
		{
        	Integer ii = new Integer(i++);
        	String Is = ii.toString();
        	if (!(Is.equals(EndDate_yyyy)) )
        	{
        		dSb.append(xorChars(""));
        		dSb.append(Is);
        		dSb.append(xorChars(""));
			}
        }while(i <= (year + 30));
		templateData.put(xorChars(""), new SimpleScalar(EndDate_dd));
		templateData.put(xorChars(""), new SimpleScalar(EndDate_mm));
		templateData.put(xorChars(""), new SimpleScalar(new String(dSb)));

		templateData.put(xorChars(""), new SimpleScalar(true));
		// render the page
        mainTemplate.process(templateData, out);

		// Closing the writer flushes the rendered page.
		out.close();

   		// release the data model
   		templateData = null;
	}

	/**
	 * Builds the statistics page for one account named by a request parameter: that account is
	 * added to the list before the others, the whole list is then sorted with
	 * SearchOrderComparator, and the date fields come from that account's own statistics.
	 */
	private void renderSearchReport(HttpServletRequest req,
					HttpServletResponse res)
				throws ServletException,
			        IOException
	{
	    // Set the content type of the response
        res.setContentType(xorChars(""));

	    // Get an output stream.
	    PrintWriter out = new PrintWriter(res.getOutputStream());


		// set up the data
		MailStats msd = (MailStats) PostMasterBootstrap.getRegistered(xorChars(""));

		if (msd.getStatsEnabled())
		{
			templateData.put(xorChars(""), new SimpleScalar(true));
		}

		MailStatistics ms = msd.getCurrentStats();
		// Get the times.
		Calendar sTime = ms.getStartTime();
    	String st = formatDate(sTime);
    	templateData.put(xorChars(""), new SimpleScalar(st));
		Calendar eTime = ms.getEndTime();
		st = formatDate(sTime);
    	templateData.put(xorChars(""), new SimpleScalar(st));
		// queue data
		int qc = ms.getQueueBytes();
		float qd = ms.getQueueBytesTotal()/1024;
    	int qt = ms.getQueueCount();
    	float qtd = ms.getQueueTotal()/1024;
		templateData.put(xorChars(""), new SimpleScalar(Integer.toString(qc + qt )));
		templateData.put(xorChars(""), new SimpleScalar(Float.toString(qd + qtd) ));
		// abort data
		int ac = ms.getAbortCount();
		float ad = ms.getAbortTotal()/1024;
		templateData.put(xorChars(""), new SimpleScalar(Integer.toString(ac)));
		templateData.put(xorChars(""), new SimpleScalar(Float.toString(ad) ));
		// retry data
    	int rc = ms.getRetryCount();
    	float rd = ms.getRetryTotal() / 1024;
    	templateData.put(xorChars(""), new SimpleScalar(Integer.toString(rc)));
		templateData.put(xorChars(""), new SimpleScalar(Float.toString(rd) ));
		// accounts
		MailStore store = (MailStore) PostMasterBootstrap.getRegistered(xorChars(""));
        Vector accounts = store.getAccounts();
        ArrayList accountArray = new ArrayList();
        HashMap accountAddressHash = new HashMap();
		String NAME = req.getParameter(xorChars(""));
		// getParameter returns null when the parameter is absent, in which case trim throws
		// NullPointerException.
		NAME = NAME.trim();
		StringBuffer sb = new StringBuffer();
		// the requested account goes first
		Account m = store.findAccount(NAME);
		// The requested account is keyed by its address but mapped to the trimmed request name
		// rather than the stored account name.
		accountAddressHash.put(m.getAddress(), NAME);
		accountArray.add(m.getAddress());

		// collect the other accounts
		for (Enumeration e = accounts.elements (); e.hasMoreElements (); )
		{
        	Account a = (Account) e.nextElement ();
        	String name = a.getName();
			// The match ignores case, so an account whose name differs from the request only in
			// case is also skipped and not listed twice.
			if (name.equalsIgnoreCase(NAME) ) {continue;}
			String address = a.getAddress();
            accountAddressHash.put(address, name);
            accountArray.add(address);
        }
        Collections.sort(accountArray, new SearchOrderComparator(this));
        // build the account options, selecting the requested one
        String name;
		for (int i = 0; i < accountArray.size(); i++)
		{
			// Here name holds the list entry, which is an address, and address holds the mapped
			// account name, so the test below compares the account name with the request.
			name = (String) accountArray.get(i);
			String address = (String) accountAddressHash.get(name);
			if (PMConf.debugEnabled) {System.out.println(xorChars("") + address);}
			// The two branches differ only in the constant text written around the value.
			if (NAME.equalsIgnoreCase(address) )
			{
				sb.append(xorChars("") + address + xorChars(""));
				sb.append(name);
				sb.append(xorChars(""));
			}
			else
			{
				sb.append(xorChars("") + address + xorChars(""));
				sb.append(name);
				sb.append(xorChars(""));
			}
		}
		String top = new String(sb);
		templateData.put(xorChars(""), new SimpleScalar(top));
		// The date fields come from the per-account statistics, while the counts above still come
		// from the global current statistics.
		MailStatistics userStats = msd.getStatsByName(NAME);
		sTime = userStats.getStartTime();
		eTime = userStats.getEndTime();
    	String StartDate_dd = Integer.toString(sTime.get(Calendar.DATE));
    	String StartDate_mm = Integer.toString(sTime.get(Calendar.MONTH));
    	int year = sTime.get(Calendar.YEAR);
		String StartDate_yyyy = Integer.toString(year);
		String EndDate_dd;
    	String EndDate_mm;
    	String EndDate_yyyy;
    	if (PMConf.debugEnabled) {System.out.println(xorChars("") + StartDate_dd + StartDate_mm + StartDate_yyyy);}
        // create the options
		StringBuffer dSb = new StringBuffer();
		dSb.append(xorChars(""));
		dSb.append(StartDate_yyyy);
		dSb.append(xorChars(""));
		int i = year;
		do
		{
        	Integer ii = new Integer(i++);
        	String Is = ii.toString();
        	if (!(Is.equals(StartDate_yyyy)) )
        	{
        		dSb.append(xorChars(""));
        		dSb.append(Is);
        		dSb.append(xorChars(""));
			}
        }while(i <= (year + 30));
		templateData.put(xorChars(""), new SimpleScalar(StartDate_dd));
		templateData.put(xorChars(""), new SimpleScalar(StartDate_mm));
		templateData.put(xorChars(""), new SimpleScalar(new String(dSb)));

		EndDate_dd = Integer.toString(eTime.get(Calendar.DATE));
    	EndDate_mm = Integer.toString(eTime.get(Calendar.MONTH));
    	year = eTime.get(Calendar.YEAR);
		EndDate_yyyy = Integer.toString(year);
		dSb = new StringBuffer();
		dSb.append(xorChars(""));
		dSb.append(EndDate_yyyy);
		dSb.append(xorChars(""));
    	i = year;
		do
		{
        	Integer ii = new Integer(i++);
        	String Is = ii.toString();
        	if (!(Is.equals(EndDate_yyyy)) )
        	{
        		dSb.append(xorChars(""));
        		dSb.append(Is);
        		dSb.append(xorChars(""));
			}
        }while(i <= (year + 30));
		templateData.put(xorChars(""), new SimpleScalar(EndDate_dd));
		templateData.put(xorChars(""), new SimpleScalar(EndDate_mm));
		templateData.put(xorChars(""), new SimpleScalar(new String(dSb)));

		templateData.put(xorChars(""), new SimpleScalar(true));
		// render the page
        mainTemplate.process(templateData, out);

   		// release the data model
   		templateData = null;

	}


	/**
	 * Converts a submitted date part to a number
	 */
	private int parseDatePart(String part)
	{

		// Twelve case-insensitive checks run in sequence, each replacing a matching input with
		// another constant, so a replacement that matches a later check is rewritten again; input
		// matching none is parsed unchanged, and non-numeric text throws NumberFormatException.
		if (part.equalsIgnoreCase(xorChars("")) )
		{
			part = xorChars("");
		}
		if (part.equalsIgnoreCase(xorChars("")) )
		{
			part = xorChars("");
		}
		if (part.equalsIgnoreCase(xorChars("")) )
		{
			part = xorChars("");
		}
		if (part.equalsIgnoreCase(xorChars("")) )
		{
			part = xorChars("");
		}
		if (part.equalsIgnoreCase(xorChars("")) )
		{
			part = xorChars("");
		}
		if (part.equalsIgnoreCase(xorChars("")) )
		{
			part = xorChars("");
		}
		if (part.equalsIgnoreCase(xorChars("")) )
		{
			part = xorChars("");
		}
		if (part.equalsIgnoreCase(xorChars("")) )
		{
			part = xorChars("");
		}
		if (part.equalsIgnoreCase(xorChars("")) )
		{
			part = xorChars("");
		}
		if (part.equalsIgnoreCase(xorChars("")) )
		{
			part = xorChars("");
		}
		if (part.equalsIgnoreCase(xorChars("")) )
		{
			part = xorChars("");
		}
		if (part.equalsIgnoreCase(xorChars("")) )
		{
			part = xorChars("");
		}
		// validateAndForward uses the result as a zero-based month, so 12 would roll over into
		// January of the following year.
		return Integer.parseInt(part);
	}

	/**
	 * Builds the date text from day of month, month plus one and year, adding fixed text after the
	 * day and after the month, and placing fixed text in front of any part that has a single
	 * digit.
	 */
	private String formatDate(Calendar day)
	{
		String temp = new String();
		//get the different components
		int ca = day.get(Calendar.DAY_OF_MONTH);
		String s = Integer.toString(ca);
		if(PMConf.debugEnabled) {System.out.println(xorChars("") + s );}
		StringBuffer sb = new StringBuffer();
		if(s.length() == 1)
		{
			sb.append("");
			sb.append(s);
			s = new String(sb);
		}
		sb = new StringBuffer();
		sb.append(s);
		sb.append("");
		s = new String(sb);
		// Calendar.MONTH is zero-based, so one is added: March, stored as 2, gives 3.
		ca = day.get(Calendar.MONTH) + 1;
		String s2 = Integer.toString(ca);
		if(PMConf.debugEnabled) {System.out.println(xorChars("") + s2 );}
		if(s2.length() == 1)
		{
			sb = new StringBuffer();
			sb.append("");
			sb.append(s2);
			s2 = new String(sb);
		}
		sb = new StringBuffer();
		sb.append(s);
		sb.append(s2);
		sb.append("");
		s = new String(sb);
		ca = day.get(Calendar.YEAR);
		s2 = Integer.toString(ca);
		if(PMConf.debugEnabled) {System.out.println(xorChars("") + s2 );}
		// Only a year from 1 to 9 has a single digit, so this branch applies to those years alone.
		if(s2.length() == 1)
		{
			sb = new StringBuffer();
			sb.append("");
			sb.append(s2);
			s2 = new String(sb);
		}
		sb = new StringBuffer();
		sb.append(s);
		sb.append(s2);
		s = new String(sb);
		return s;
	}

	/**
	 * Dumps the configuration, then either forwards the request or mails the dump as a report.
	 */
	private void dumpAndRedirect(HttpServletRequest req,
					HttpServletResponse res)
			throws ServletException,
			     IOException,
			     MessageException
	{
		String makeDump = req.getParameter(xorChars(""));
		if (PMConf.debugEnabled) { System.out.println(xorChars("") + makeDump);}
		// do the config file dump
		try
		{
			// ConfigDumper writes the file that buildReportMessage later reads through
			// ConfigDumper.dumpPath, so the dump must run before the mail is built.
			ConfigDumper cq = new ConfigDumper();
			cq.doDump();
		}
		catch (Exception ex)
		{
			if (PMConf.debugEnabled) {ex.printStackTrace();}
			// Any dump failure becomes a MessageException, which doPost shows on the validation
			// template.
			throw new MessageException(xorChars(""));
		}

		// There are two constant choices: one forwards the request, the other mails the dump; any
		// other value does neither, and doPost returns without writing a response.
		if (makeDump.equalsIgnoreCase(xorChars("")) )
 		{
			if (PMConf.debugEnabled) {System.out.println(xorChars(""));}
			getServletContext().getRequestDispatcher(xorChars("")).
											forward(req, res);
		}
		else if (makeDump.equalsIgnoreCase(xorChars("")) )
		{
			deliverMessage(buildReportMessage());
			// The exception is thrown after delivery too, so its text is what the user sees as the
			// outcome, whatever deliverMessage returns.
			throw new MessageException(xorChars(""));
		}
	}

	private MimeMessage buildReportMessage() throws MessageException
	{
		boolean useDefaultAccount = false;
		String fbAddress = null;
        // getDefaultInstance returns the shared JavaMail session built from system properties;
        // here it only backs the message, which is handed to the mail processor rather than sent
        // through Transport.
        Session session = Session.getDefaultInstance(System.getProperties(), null);
        MimeMessage message = new MimeMessage(session);
        // The settings object comes from the registry, and its enabled flag picks the sender
        // below.
        PostmasterSettings psett = (PostmasterSettings) PostMasterBootstrap.getRegistered(xorChars(""));

        try
        {
        	InternetAddress from;
        	if (psett.isEnabled() )
        	{
        		fbAddress = psett.getDefaultAccount();
				// When enabled, the sender is a constant prefix followed by the default account;
				// InternetAddress parses that text and throws AddressException if it is malformed.
				from = new InternetAddress(xorChars("") + fbAddress);
        	}
        	else
        	{
            	// Otherwise a fixed address and personal name are used; this two-argument
            	// constructor can throw UnsupportedEncodingException.
            	from = new InternetAddress(xorChars(""), xorChars(""));
        	}
			message.setFrom(from);

			// Given a String, setRecipients parses it as a comma-separated address list.
			message.setRecipients(Message.RecipientType.TO, xorChars(""));

			// get the display name and cut it at the marker
			String nameID = License.getDisplayName().trim();
			int firstBracket = nameID.indexOf("");
			// If the fixed marker occurs, only the text before its first occurrence is kept,
			// trimmed; otherwise the whole trimmed name is kept.
			if (firstBracket != -1){nameID = nameID.substring(0, nameID.indexOf("")).trim();}

			if (useDefaultAccount)
			{
				message.setSubject(xorChars("") + nameID + " " +
						  fbAddress);
			}
			else
			{
				message.setSubject(xorChars("") + nameID + " " +
						   psett.getFallbackAddress());
			}
			// build up the text
			StringBuffer sb = new StringBuffer(xorChars(""));
			// The body starts with constants, then the trimmed name and the address ending in a
			// newline, then two more constants.
			sb.append(xorChars("") + nameID + " ");
			// get the email address
			if (useDefaultAccount)
			{
				sb.append(fbAddress + "\n");
			}
			else
			{
				sb.append(psett.getFallbackAddress() + "\n");
			}
			sb.append(xorChars(""));
			sb.append(xorChars(""));

			// create and fill the first message part
			MimeMultipart mp = new MimeMultipart();
			MimeBodyPart mbp = new MimeBodyPart();
			// setContent with a String and a MIME type makes this the text part; the attachment
			// follows as a second part.
			mbp.setContent(sb.toString(), xorChars(""));
			mp.addBodyPart(mbp);

			// attach an actual file
			String dumpFilename = (ConfigDumper.dumpPath);
			// get the filename from the full path
			String attachmentFilename = dumpFilename.substring(dumpFilename.lastIndexOf(File.separator)+1,dumpFilename.length());
			// FileDataSource opens the file only when its content is read, so the dump file must
			// still exist when the processor stores the message. The name above comes from
			// lastIndexOf, which gives -1 when no separator is present, so +1 gives 0 and the
			// whole path becomes the file name.
			FileDataSource fds = new FileDataSource(dumpFilename);
			DataHandler dh = new DataHandler(fds);

			mbp = new MimeBodyPart();
			mbp.setDataHandler(dh);
			mbp.setFileName(attachmentFilename);

			mp.addBodyPart(mbp);

			message.setContent(mp);

			return message;
		}
		catch (AddressException ae)
		{
			// AddressException is a subclass of MessagingException, so its catch must come before
			// the general one; each failure becomes a MessageException with its own constant text.
			throw new MessageException(xorChars(""));
		}
		catch (UnsupportedEncodingException uee)
		{
			throw new MessageException(xorChars(""));
		}
		catch (MessagingException me)
		{
			throw new MessageException(xorChars(""));
		}
	}

	// hand the message to the mail processor
	private boolean deliverMessage(MimeMessage m)
	{
        // A new processor is made on each call, and its storeMessage result is returned unchanged.
        MailProcessor2 mp = new MailProcessor2();
        if (mp.storeMessage(m))
        {
			return true;
        }
        else
        {
        	return false;
        }
	}

    /**
     * Decodes an obfuscated string constant.
     * @param in the encoded text
     * @return the decoded text
     */
    private static String xorChars(String in)
    {
    	// Empty input is returned at once, because the do-while below would otherwise read the
    	// first character of an empty array.
    	if (in.length() == 0) return in;
    	String output = null;

    	// toCharArray gives a fresh array, so the input string itself is left unchanged.
    	char[] inChars = in.toCharArray();
    	int finish = inChars.length;

    	// the first character is always processed, even for short input
    	int i = 0;
    	do
    	{
			char out = inChars[i];
			// Each character is XORed with one of five values chosen by its position modulo 5, so
			// position 7 uses the third value; XOR with a fixed value is its own inverse, so
			// applying the method twice restores the text.
			switch(i%5)
			{
				case 0:	out = (char) (out ^ 'H'); break;
				case 1: out = (char) (out ^ 'c'); break;
				case 2: out = (char) (out ^ 0x05); break;
				case 3: out = (char) (out ^ 0x39); break;
				default:out = (char) (out ^ ' '); break;
			}
			inChars[i] = out;
			i++;
		}
		while (i < finish);
		output = new String(inChars);
    	return output;
	}
}
