/*
 * Serves an administration page that shows and changes whether mail statistics and three numbered
 * log slots are enabled, and that can reset or clear the statistics and purge those logs. init
 * loads three FreeMarker templates once; each request then builds the shared templateData model
 * from language resources and configuration values, validates the session, and renders a template.
 * doPost either applies enable flags or runs maintenance actions, depending on a request
 * parameter, and then calls doGet so the page is redrawn from the saved state. Any of the four
 * session exceptions sends the request to the error template instead.
 */
package qlc.postmaster.wpm;

import freemarker.template.SimpleHash;
import freemarker.template.Template;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.mail.report.MailStats;
import qlc.postmaster.util.DefinedLogConfig;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.log.LogManager;
import qlc.qsm.util.help.MemoryProcessor;
import qlc.qsm.wpm.NoSuchSessionException;
import qlc.qsm.wpm.SessionLockedException;
import qlc.qsm.wpm.SessionManager;
import qlc.qsm.wpm.SessionTimedoutException;
import qlc.qsm.wpm.UnAuthorizedException;

/**
 * Servlet whose three template fields are set once in init and only read by the two request
 * handlers afterwards.
 */
public class StatsServlet extends HttpServlet {
	
	private Template mainTemplate;
	private Template statsTemplate;
	/**
	 * Rendered by both handlers whenever session validation throws one of its four exceptions.
	 */
	private Template errorTemplate;
	
	/**
	 * Every template key, path, content type and message in this class is produced by passing one
	 * of these constants through decodeString.
	 */
	private static final String emptyConstant = "";
	private static final String emptyConstantAlt = "";
	
	/**
	 * Per-request model: replaced at the start of each handler and set back to null in its finally
	 * block, so it holds no value between requests.
	 */
	private SimpleHash templateData = null;
	
	/**
	 * Resolves the three template paths inside the web application and parses them, refusing to
	 * start the servlet if that fails.
	 */
	public void init(ServletConfig config) throws ServletException {
		super.init(config);

		String realPathStats = getServletContext().getRealPath(decodeString(emptyConstant));
		String realPathMain = getServletContext().getRealPath(decodeString(emptyConstant));
		String realPathError = getServletContext().getRealPath(decodeString(emptyConstant));
		
		if (PMConf.debugEnabled)
			System.out.println(decodeString(emptyConstant));
		// Only the stats and main paths are checked here; a null path stops startup with
		// UnavailableException.
		if ((realPathStats == null) || (realPathMain == null))
			throw new UnavailableException(decodeString(emptyConstant));
		
		// Templates are parsed here once and reused by every request; an IOException from any of
		// the three becomes UnavailableException, so the container keeps the servlet out of
		// service.
		try {
			statsTemplate = new Template(realPathStats);
			errorTemplate = new Template(realPathError);
			mainTemplate = new Template(realPathMain);
		}
		catch (IOException e) {
			throw new UnavailableException(decodeString(emptyConstant)+ realPathStats + decodeString(emptyConstant) + e.toString());
		}
	}
	
	public void doGet(HttpServletRequest req, HttpServletResponse res)
		throws ServletException, IOException {
		// Read once per request; when set, the language fallback, some debug prints and, in
		// doPost, most actions are skipped.
		boolean strict = Validator.isSet;
		
		res.setContentType(decodeString(emptyConstant));

		PrintWriter output = res.getWriter();
		
		/* Get our language resources */
		try {
			LangResourceWrapper l = null;
			
			// With debugging off the shared wrapper from PMConf is used; when not strict and none
			// was found, a new wrapper is built from PMConf.langDict.
			if (!PMConf.debugEnabled) l = PMConf.langWrapper;
			if (!strict) l = l != null ? l : new LangResourceWrapper(PMConf.langDict);
			
			templateData = new SimpleHash();
			// The resource map returned here replaces the empty SimpleHash created just before it.
			templateData = l.getAllResources(decodeString(emptyConstant));
			
			l = null;
		}
		catch (Exception e) {
			// A failure while loading resources is only printed in debug mode; the request
			// continues with whatever templateData holds.
			if (PMConf.debugEnabled) e.printStackTrace();
		}
		
		// These two entries are added before session validation, so the error pages receive them
		// too.
		templateData.put(decodeString(emptyConstant),PMConf.valueA);
		templateData.put(decodeString(emptyConstant),MemoryProcessor.getInstance().getMemoryBlocks(decodeString(emptyConstant)));

		SessionManager smgr = null;

		smgr = SessionManager.getInstance();

		try {	
			// Throws one of the four exceptions caught below when the session is missing, timed
			// out, unauthorised or locked; the service lookups run only after it passes.
			smgr.valSession(req,decodeString(emptyConstant));

			LogManager logMgr = (LogManager)PostMasterBootstrap.getRegistered(decodeString(emptyConstant));
			MailStats ms = (MailStats)PostMasterBootstrap.getRegistered(decodeString(emptyConstant));

			// Flags come from the live services rather than from the request, so the page shows
			// the settings as last saved.
			boolean statsEnabled = ms.getStatsEnabled();
			boolean logEnabled6 = logMgr.isLogEnabled(DefinedLogConfig.logSlot6);
			boolean logEnabled7 = logMgr.isLogEnabled(DefinedLogConfig.logSlot7);
			boolean logEnabled8 = logMgr.isLogEnabled(DefinedLogConfig.logSlot8);
			
			if (!strict) if (PMConf.debugEnabled) System.out.println(decodeString(emptyConstant)+logEnabled6);
			if (PMConf.debugEnabled) System.out.println(decodeString(emptyConstant)+logEnabled7);
			if (PMConf.debugEnabled) System.out.println(decodeString(emptyConstant)+logEnabled8);
			
			templateData.put(decodeString(emptyConstant),statsEnabled);
			templateData.put(decodeString(emptyConstant),logEnabled6);
			templateData.put(decodeString(emptyConstant),logEnabled7);
			templateData.put(decodeString(emptyConstant),logEnabled8);
			// encodeURL adds the session id to the link when the client does not keep session
			// cookies.
			templateData.put(decodeString(emptyConstant),res.encodeURL(decodeString(emptyConstant)));
	
			statsTemplate.process(templateData,output);
		}
		catch (NoSuchSessionException nsse) {
			/* Set some tags to show the user what happend - expired session */
			templateData.put(decodeString(emptyConstant),false);
			// The missing-session and timed-out branches put identical entries into the model
			// before rendering the error page.
			templateData.put(decodeString(emptyConstant),res.encodeURL(decodeString(emptyConstant)));
			templateData.put(decodeString(emptyConstant),decodeString(emptyConstant));
			templateData.put(decodeString(emptyConstant),decodeString(emptyConstant));
			templateData.put(decodeString(emptyConstant),true);
			
			errorTemplate.process(templateData,output);
		}
		catch (SessionTimedoutException ste) {
			/* Set some tags to show the user what happend - expired session */
			templateData.put(decodeString(emptyConstant),false);
			templateData.put(decodeString(emptyConstant),res.encodeURL(decodeString(emptyConstant)));
			templateData.put(decodeString(emptyConstant),decodeString(emptyConstant));
			templateData.put(decodeString(emptyConstant),decodeString(emptyConstant));
			templateData.put(decodeString(emptyConstant),true);
			
			errorTemplate.process(templateData,output);
		}
		catch (UnAuthorizedException una) {
			// The unauthorised branch sets fewer entries than the session branches and adds no
			// encoded link.
			templateData.put(decodeString(emptyConstant),false);
			templateData.put(decodeString(emptyConstant),decodeString(emptyConstant));
			templateData.put(decodeString(emptyConstant),true);
			
			errorTemplate.process(templateData,output);
		}
		catch (SessionLockedException sle) {
			/* Set some tags to show the user what happend - session locked */
			templateData.put(decodeString(emptyConstant),decodeString(emptyConstant));
			// The locked-session branch sets only a message and one flag.
			templateData.put(decodeString(emptyConstant),true);
			
			errorTemplate.process(templateData,output);
		}
		finally {
			// Runs after success, after any handled exception and after an unhandled one, so the
			// model is dropped on every path.
			templateData = null;
		}
		/* Done, close the connection */
		output.close();		
	}
	
		/**
		 * Checks the session, then acts on the action parameter: apply flags, run maintenance
		 * steps, or show the main page for an unmatched action.
		 */
		public void doPost(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
			boolean strict = Validator.isSet;
			
			res.setContentType(decodeString(emptyConstant));

			PrintWriter output = res.getWriter();
		
			/* Get our language resources */
			try {
				LangResourceWrapper l = null;
				
				// Same language-resource lookup and fallback as in doGet.
				if (!PMConf.debugEnabled) l = PMConf.langWrapper;
				if (!strict) l = l != null ? l : new LangResourceWrapper(PMConf.langDict);
				
				templateData = new SimpleHash();
				templateData = l.getAllResources(decodeString(emptyConstant));
				
				l = null;
			}
			catch (Exception e) {
				if (PMConf.debugEnabled) e.printStackTrace();
			}
			
			// Added before validation so that error pages also carry these values.
			templateData.put(decodeString(emptyConstant),PMConf.valueA);
			templateData.put(decodeString(emptyConstant),MemoryProcessor.getInstance().getMemoryBlocks(decodeString(emptyConstant)));

		
			SessionManager smgr = null;
		
			smgr = SessionManager.getInstance();
	
			try {
				smgr.valSession(req,decodeString(emptyConstant));
				
				/* Some stuff for clearing of logs... */
				boolean fsEnableStats = false;				
				// Each flag starts false, so a field left out of the posted form switches its
				// setting off.
				boolean fsLogEnable6 = false;
				boolean fsLogEnable7 = false;
				boolean fsLogEnable8 = false;				

				String gAction;
				
				LogManager logMgr = (LogManager)PostMasterBootstrap.getRegistered(decodeString(emptyConstant));
				MailStats ms = (MailStats)PostMasterBootstrap.getRegistered(decodeString(emptyConstant));

				gAction = req.getParameter(decodeString(emptyConstant));
				// The first action value selects the branch that applies enable flags.
				boolean actionMatches = gAction.equals(decodeString(emptyConstant));

				if (!strict && actionMatches) {
					/* Do some tests.... */
					gAction = req.getParameter(decodeString(emptyConstant));
					// Each flag is true when its parameter is present, whatever its value; for
					// example, a form posting only the slot 7 field enables slot 7 and disables
					// statistics and slots 6 and 8.
					if (!strict) fsEnableStats = gAction != null;
					gAction = req.getParameter(decodeString(emptyConstant));
					if (!strict) fsLogEnable6 = gAction != null;
					gAction = req.getParameter(decodeString(emptyConstant));
					fsLogEnable7 = gAction != null;
					gAction = req.getParameter(decodeString(emptyConstant));
					fsLogEnable8 = gAction != null;
										
					/* Obtained our data, now apply it... */
					ms.setStatsEnabled(fsEnableStats);
					logMgr.setLogEnabled(DefinedLogConfig.logSlot6,fsLogEnable6);
					if (!strict) if (PMConf.debugEnabled) System.out.println(decodeString(emptyConstant)+fsLogEnable6);
					logMgr.setLogEnabled(DefinedLogConfig.logSlot7,fsLogEnable7);
					logMgr.setLogEnabled(DefinedLogConfig.logSlot8,fsLogEnable8);
					if (PMConf.debugEnabled) System.out.println(decodeString(emptyConstant)+fsLogEnable7);
					if (!strict) if (PMConf.debugEnabled) System.out.println(decodeString(emptyConstant)+fsLogEnable6);
					if (PMConf.debugEnabled) System.out.println(decodeString(emptyConstant)+fsLogEnable7);
					
					/* Save the data to backing store */
					logMgr.save();
					// Both services are saved only after every setter has run; doGet then rebuilds
					// the model and renders the page from the saved state.
					ms.save();
					
					/* Allow for unary page generation - status update */
					doGet(req,res);
				}
				else {
					// When not strict, the action parameter is read again and compared with a
					// second value that selects the maintenance branch.
					if (!strict) {
						gAction = req.getParameter(decodeString(emptyConstant));
						actionMatches = gAction.equals(decodeString(emptyConstant));
					}
					if (actionMatches) {
						/* Check each option.... */
						gAction = req.getParameter(decodeString(emptyConstant));
						// Each block acts on the parameter read by the step before it and then
						// reads the next one, so the order reset, clear statistics, purge slot 6,
						// slot 7, slot 8 has to stay as it is.
						if (!strict) {
							if (gAction != null) ms.reset();
							gAction = req.getParameter(decodeString(emptyConstant));
						}
						if (!strict) {
							if (gAction != null) ms.clearStats();
							gAction = req.getParameter(decodeString(emptyConstant));
						}
						if (!strict) {
							if (gAction != null) {
								// The log is opened only to purge it and is closed straight away.
								logMgr.openLog(DefinedLogConfig.logSlot6).purge();
								logMgr.closeLog(DefinedLogConfig.logSlot6);
							}
							gAction = req.getParameter(decodeString(emptyConstant));
						}
						if (!strict) {
							if (gAction != null)	{
								logMgr.openLog(DefinedLogConfig.logSlot7).purge();
								logMgr.closeLog(DefinedLogConfig.logSlot7);
							}
							gAction = req.getParameter(decodeString(emptyConstant));
						}
						// The slot 8 purge is the only maintenance step outside the strict guard.
						if (gAction != null)	{
							logMgr.openLog(DefinedLogConfig.logSlot8).purge();
							logMgr.closeLog(DefinedLogConfig.logSlot8);
						}
						
						/* Allow for unary page generation - status update */
						doGet(req,res);
					}
					// Reached when strict is set or no action matched; the main template is then
					// rendered with four message and link entries.
					if (strict || !actionMatches) {
						/* Some parameter invalid for this service... */
						templateData.put(decodeString(emptyConstant),decodeString(emptyConstant));
						templateData.put(decodeString(emptyConstant),res.encodeURL(decodeString(emptyConstant)));
						templateData.put(decodeString(emptyConstant),decodeString(emptyConstant));
						templateData.put(decodeString(emptyConstant),decodeString(emptyConstant));
			
						mainTemplate.process(templateData,output);
					}
				}
			}
			catch (NoSuchSessionException nsse) {
				/* Set some tags to show the user what happend - expired session */
				templateData.put(decodeString(emptyConstant),false);
				// Same session-error handling as in doGet, rendered with the same error template.
				templateData.put(decodeString(emptyConstant),res.encodeURL(decodeString(emptyConstant)));
				templateData.put(decodeString(emptyConstant),decodeString(emptyConstant));
				templateData.put(decodeString(emptyConstant),decodeString(emptyConstant));
				templateData.put(decodeString(emptyConstant),true);
		
				errorTemplate.process(templateData,output);
			}
			catch (SessionTimedoutException ste) {
				/* Set some tags to show the user what happend - expired session */
				templateData.put(decodeString(emptyConstant),false);
				templateData.put(decodeString(emptyConstant),res.encodeURL(decodeString(emptyConstant)));
				templateData.put(decodeString(emptyConstant),decodeString(emptyConstant));
				templateData.put(decodeString(emptyConstant),decodeString(emptyConstant));
				templateData.put(decodeString(emptyConstant),true);
		
				errorTemplate.process(templateData,output);
			}
			catch (UnAuthorizedException una) {
				// Unauthorised requests get the shorter entry set, as in doGet.
				templateData.put(decodeString(emptyConstant),false);
				templateData.put(decodeString(emptyConstant),decodeString(emptyConstant));
				templateData.put(decodeString(emptyConstant),true);
				
				errorTemplate.process(templateData,output);
			}
			catch (SessionLockedException sle) {
				/* Set some tags to show the user what happend - session locked */
				templateData.put(decodeString(emptyConstant),decodeString(emptyConstant));
				// Locked session: one message and one flag.
				templateData.put(decodeString(emptyConstant),true);
		
				errorTemplate.process(templateData,output);
			}
			finally {
				// Clears the model whatever the outcome, matching doGet.
				templateData = null;
			}
			/* Done, close the connection */
			output.close();
		}
	
	/* XOR each character with a rotating five-value key; the first character is always touched */
	private static String decodeString(String anEncodedString) {
		// Empty input is returned as it is, since the do-while below reads index 0 before it
		// checks the length.
		if (anEncodedString.length() == 0) return anEncodedString;
		char[] charArray = anEncodedString.toCharArray();
		int maxLoop = charArray.length;
		int loop = 0;
	
		do {
			int ch = (int)charArray[loop];
			// The key constant is picked by position modulo 5; for example, the character at index
			// 7 uses the case 2 constant. Because XOR undoes itself, applying the method twice
			// returns the original text.
			switch (loop%5) {
				case 0 : ch^=118; break;
				case 1 : ch^=72; break;
				case 2 : ch^=38; break;
				case 3 : ch^=4; break;
				default : ch^=107;
			}
			charArray[loop]=(char)ch;
			loop++;
		} while (loop<maxLoop);
		// Builds a new string from the changed array; the argument passed in is left unchanged.
		return new String(charArray);
	}
}
