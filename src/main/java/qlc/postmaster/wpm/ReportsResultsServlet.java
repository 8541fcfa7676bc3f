/*
 * Handles posted report requests for mail statistics. doPost passes the request to
 * SessionManager.valSession, then uses one form parameter to choose a system-wide summary or a
 * per-account report, and renders the choice through a FreeMarker template. The three templates
 * are built once in init. dataModel is filled on each request: first with language resources, then
 * with labels, counts and URLs by renderSummary or processReport, and it is cleared afterwards.
 * Session, authorization, lock and validation exceptions are caught in doPost and rendered with
 * the session-error or error template instead. Counts come from a MailStats object and account
 * data from a MailStore, both fetched by name from PostMasterBootstrap.
 */
package qlc.postmaster.wpm;

import freemarker.template.SimpleHash;
import freemarker.template.SimpleList;
import freemarker.template.SimpleScalar;
import freemarker.template.Template;
import freemarker.template.TemplateModelException;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.mail.report.MailStatistics;
import qlc.postmaster.mail.report.MailStats;
import qlc.postmaster.store.Account;
import qlc.postmaster.store.MailStore;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.wpm.NoSuchSessionException;
import qlc.qsm.wpm.SessionLockedException;
import qlc.qsm.wpm.SessionManager;
import qlc.qsm.wpm.SessionTimedoutException;
import qlc.qsm.wpm.UnAuthorizedException;
import qlc.qsm.wpm.ValidationFailureException;

/**
 * Web servlet that will return report results to a web page
 */
public class ReportsResultsServlet extends HttpServlet {

	/**
	 * Parsed once in init and reused by every request; reportTemplate renders both the summary and
	 * the per-account report.
	 */
	private Template reportTemplate;
	private Template errorTemplate;
	private Template sessionErrorTemplate;
	/**
	 * Per-request model shared by doPost, processReport and renderSummary. doPost replaces it at
	 * the start of each request and sets it to null when done; doPost is synchronized, so only one
	 * request uses this field at a time.
	 */
	private SimpleHash dataModel = null;


	/**
	 * Resolves three template paths inside the web application with getRealPath and parses each
	 * into a Template. If any parse throws IOException, the servlet is reported unavailable with a
	 * message built from the report path and the exception text.
	 */
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		
        String ss = this.getServletContext().getRealPath(ReportsResultsServlet.decodeString(""));
        String ess = this.getServletContext().getRealPath(ReportsResultsServlet.decodeString(""));
        String sess = this.getServletContext().getRealPath(ReportsResultsServlet.decodeString(""));
        
        // Only the report template path is printed, and only in debug mode.
        if(PMConf.debugEnabled)
        	System.out.println(ss);
        try {
        	reportTemplate = new Template(ss);
        	errorTemplate = new Template(ess);
        	sessionErrorTemplate = new Template(sess);
        } catch (IOException e) {
            throw new UnavailableException(this, ReportsResultsServlet.decodeString("") + ss + ReportsResultsServlet.decodeString("") + e.toString());
         }
	}
    private static final String emptyValueA = "" ;
    private static final String emptyValueB = "" ;


	/**
	 * Builds the language model, validates the session, then dispatches to renderSummary or
	 * processReport. The catch clauses turn each session or validation exception into a rendered
	 * error page, and the finally block discards the model on every path.
	 */
	public synchronized void doPost(HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException {
		
		boolean dontKnow = Validator.strictMode;
		SessionManager sm = SessionManager.getInstance();

		try {
			LangResourceWrapper langResources = null ;
			// Outside debug mode the shared PMConf.langWrapper is used. When dontKnow
			// (Validator.strictMode) is false and no wrapper was set yet, one is built from
			// PMConf.langDict.
			if ( ! PMConf.debugEnabled ) {
				langResources = PMConf.langWrapper ;
			}
			if ( ! dontKnow ) { 
				if ( langResources == null ) {
					langResources = new LangResourceWrapper ( PMConf.langDict );
				}
			}
			// getAllResources supplies the whole model for this request. Any exception in this
			// block is only printed, and only in debug mode, so processing continues to the
			// session check.
			dataModel = langResources.getAllResources ( ReportsResultsServlet.decodeString("") ) ;
		} catch ( Exception e ) {
			if ( PMConf.debugEnabled ) {
				e.printStackTrace() ;
			}
		}
		
		try{
			// Any of the session exceptions caught below ends the request at this point, before
			// either report branch runs.
			sm.valSession(req, ReportsResultsServlet.decodeString(""));

			// A case-insensitive mismatch on this parameter selects the summary; a match selects
			// the per-account report.
			if( ! req.getParameter(ReportsResultsServlet.decodeString("")).equalsIgnoreCase(ReportsResultsServlet.decodeString(""))){
				renderSummary ( req, res ) ;
			}
			else {
				String[] account = req.getParameterValues(ReportsResultsServlet.decodeString(""));

				// A form with no account values at all is a validation failure. Its message is
				// read from the language resources in dataModel, and a failed lookup leaves the
				// message null.
				if ( account == null ) {
					String errorMessage = null ;
					try {
						errorMessage = ((SimpleScalar)dataModel.get ( ReportsResultsServlet.decodeString("") )).getAsString();
					} catch ( TemplateModelException tme ) {
						if ( PMConf.debugEnabled ) {
							tme.printStackTrace() ;
						}
					}
					throw new ValidationFailureException(errorMessage);
				} else {
					account = req.getParameterValues(ReportsResultsServlet.decodeString(""));
				}
				// before we go any further, make sure that some accounts were actually selected.
				if ( account.length != 1 || ! account[0].equals( "" ) ) {
					processReport(req, res);
				} else {
					String errorMessage = null ;
					try {
						errorMessage = ((SimpleScalar)dataModel.get ( ReportsResultsServlet.decodeString("") )).getAsString();
					} catch ( TemplateModelException tme ) {
						if ( PMConf.debugEnabled ) {
							tme.printStackTrace() ;
						}
					}
					throw new ValidationFailureException(errorMessage);
				}
			} 
		} catch (NoSuchSessionException nsse) {
			// The session-error page gets a flag, a URL passed through encodeURL so the session id
			// can be rewritten into it, two fixed strings and a second flag. Closing the
			// PrintWriter flushes it to the response stream.
			res.setContentType(ReportsResultsServlet.decodeString(""));
			PrintWriter pw = new PrintWriter(res.getOutputStream());

			dataModel.put(ReportsResultsServlet.decodeString(""), false);
			dataModel.put(ReportsResultsServlet.decodeString(""), res.encodeURL(ReportsResultsServlet.decodeString("")));
			dataModel.put(ReportsResultsServlet.decodeString(""), ReportsResultsServlet.decodeString(""));
			dataModel.put(ReportsResultsServlet.decodeString(""), ReportsResultsServlet.decodeString(""));
			dataModel.put(ReportsResultsServlet.decodeString(""), true);
			sessionErrorTemplate.process(dataModel, pw);
			pw.close();
		} catch(SessionTimedoutException ste){
			// A timed-out session gets the same page setup as a missing session.
			res.setContentType(ReportsResultsServlet.decodeString(""));
			PrintWriter pw = new PrintWriter(res.getOutputStream());

			dataModel.put(ReportsResultsServlet.decodeString(""), false);
			dataModel.put(ReportsResultsServlet.decodeString(""), res.encodeURL(ReportsResultsServlet.decodeString("")));
			dataModel.put(ReportsResultsServlet.decodeString(""), ReportsResultsServlet.decodeString(""));
			dataModel.put(ReportsResultsServlet.decodeString(""), ReportsResultsServlet.decodeString(""));
			dataModel.put(ReportsResultsServlet.decodeString(""), true);
			sessionErrorTemplate.process(dataModel, pw);
			pw.close();
		} catch (UnAuthorizedException uae) {
			// An unauthorized request gets a shorter model: one message and the two flags, with no
			// link.
			res.setContentType(ReportsResultsServlet.decodeString(""));
			PrintWriter pw = new PrintWriter(res.getOutputStream());

			dataModel.put(ReportsResultsServlet.decodeString(""), false);
			dataModel.put(ReportsResultsServlet.decodeString(""), ReportsResultsServlet.decodeString(""));
			dataModel.put(ReportsResultsServlet.decodeString(""), true);
			sessionErrorTemplate.process(dataModel, pw);
			pw.close();
		} catch ( SessionLockedException ile ) {
			// A locked session sets only one message and one flag before rendering.
			res.setContentType ( ReportsResultsServlet.decodeString("") ) ;
			PrintWriter pw = new PrintWriter( res.getOutputStream() ) ;
			dataModel.put ( ReportsResultsServlet.decodeString("") , ReportsResultsServlet.decodeString("") ) ;
			dataModel.put ( ReportsResultsServlet.decodeString("") , true ) ;
			sessionErrorTemplate.process( dataModel, pw ) ;
			pw.close() ;
		// this handles validation failures.
		} catch (ValidationFailureException vfe) {
			res.setContentType(ReportsResultsServlet.decodeString(""));
			PrintWriter pw = new PrintWriter(res.getOutputStream());

			dataModel.put(ReportsResultsServlet.decodeString(""), false);
			dataModel.put(ReportsResultsServlet.decodeString(""), ReportsResultsServlet.decodeString(""));
			dataModel.put(ReportsResultsServlet.decodeString(""), res.encodeURL(ReportsResultsServlet.decodeString("")));
			// Throwable.toString gives the class name, ": " and the message, so for a message "bad
			// input" the text after the first colon is " bad input", with a leading space. If the
			// message is null there is no colon, indexOf returns -1, and substring(0) keeps the
			// whole class name.
			int colon = vfe.toString().indexOf(':');
			String message = vfe.toString().substring(colon + 1);
			dataModel.put ( ReportsResultsServlet.decodeString(""), message );
			errorTemplate.process(dataModel, pw);
			pw.close();
		} finally {
			// Runs after every branch, including exceptions that are not caught here, so no model
			// outlives the request.
			dataModel = null ;
		}
	}

	/**
	 * Builds a per-account report. It reads the account list and the start and end date fields,
	 * fetches statistics for each kept account over that range, and stores them as parallel lists
	 * in dataModel before rendering reportTemplate. It expects doPost to have filled dataModel
	 * already.
	 */
	private void processReport(HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException {
		
		boolean dontKnow = Validator.strictMode;
		res.setContentType(ReportsResultsServlet.decodeString(""));
		PrintWriter pw = new PrintWriter(res.getOutputStream());
		MailStats stats = (MailStats)PostMasterBootstrap.getRegistered(ReportsResultsServlet.decodeString(""));
		MailStore m = (MailStore)PostMasterBootstrap.getRegistered(ReportsResultsServlet.decodeString(""));

		String[] AcctValues = req.getParameterValues(ReportsResultsServlet.decodeString(""));
		int maxAddress = 0;
		String startDay = new String();
		String startMo = new String();
		String startYear  = new String();
		String endDay = new String();
		String endMo = new String();
		String endYear = new String();
		startDay = req.getParameter ( ReportsResultsServlet.decodeString("") ) ;
		startMo = req.getParameter ( ReportsResultsServlet.decodeString("") ) ;
		startYear  = req.getParameter ( ReportsResultsServlet.decodeString("") ) ;
		endDay = req.getParameter ( ReportsResultsServlet.decodeString("") ) ;
		endMo = req.getParameter ( ReportsResultsServlet.decodeString("") ) ;
		endYear = req.getParameter ( ReportsResultsServlet.decodeString("") ) ;
		// The labels come straight from request parameters, so they are escaped. A missing
		// parameter is concatenated as the text "null".
		dataModel.put ( ReportsResultsServlet.decodeString("") , escapeHtml ( endMo + "" + endYear ) );
		dataModel.put ( ReportsResultsServlet.decodeString("") , escapeHtml ( startMo + "" + startYear ) );
		int len = AcctValues.length;
		// get the largest address string
		for ( int i = 0; i < len; i++ ) {
			// With dontKnow false, empty entries are skipped and maxAddress keeps the longest
			// address. With dontKnow true, every entry is looked up and maxAddress ends as the
			// last one's length. For lengths 5, 12 and 7, that gives 12 and 7 respectively.
			if ( AcctValues[i].equals ( "" ) && ! dontKnow ) {
				continue;
			}
			String tempAddr = m.getAccount (AcctValues[i]).getAddress();
			int tempInt = tempAddr.length();
			if ( ! dontKnow ) {
				if ( tempInt > maxAddress ) {
					maxAddress  = tempAddr.length();
				}
			} else {
				maxAddress = tempInt;
			}
		}
		// Each list gets one entry per kept account, in the same order, so index k in every list
		// describes the same account.
		SimpleList sAcct = new SimpleList();
		SimpleList sAddr = new SimpleList();
		SimpleList sTot = new SimpleList();
		SimpleList sFC = new SimpleList();
		SimpleList sFBC = new SimpleList();
		SimpleList sSC = new SimpleList();
		SimpleList sBC = new SimpleList();
		SimpleList sSTC = new SimpleList();
		SimpleList sRTC = new SimpleList();
		SimpleList sOCC = new SimpleList();
		SimpleList sBCC = new SimpleList();
		SimpleList sCCC = new SimpleList();

		for ( int j = 0; j < len; j++ ) {
			if ( (dontKnow == false)  && (AcctValues[j].equals( "" )) ) {
				continue;
			}
				
			Account acct = m.getAccount ( AcctValues[j] );
			System.out.println( ReportsResultsServlet.decodeString("") ) ;				
			System.out.println( ReportsResultsServlet.decodeString("") ) ;				
			System.out.println( ReportsResultsServlet.decodeString("") ) ;				
			acct.getMailbox();
			// The dates are parsed again for each account. A missing or non-numeric field throws
			// NumberFormatException, which none of doPost's catch clauses handle.
			int startDayInt = Integer.parseInt ( startDay ) ;
			int startMoInt = parseMonth ( startMo ) ;
			int startYearInt = Integer.parseInt ( startYear ) ;
			// This Date constructor takes the year minus 1900 and a zero-based month, and it rolls
			// values that are out of range into the next unit. Whatever parseMonth returns is used
			// in that zero-based sense.
			Date sDate = new Date( startYearInt - 1900, startMoInt, startDayInt );
			int endDayInt = Integer.parseInt ( endDay ) ;
			int endMoInt = parseMonth ( endMo ) ;
			int endYearInt = Integer.parseInt ( endYear ) ;
			Date eDate = new Date(endYearInt - 1900, endMoInt, endDayInt ); 
			Calendar start = new GregorianCalendar();
			Calendar end = new GregorianCalendar();
			start.setTime ( sDate );
			end.setTime( eDate );
			// Debug!
			if ( PMConf.debugEnabled ) {
				System.out.println( ReportsResultsServlet.decodeString("") + AcctValues[j]);
			}

			// Statistics are looked up by the raw account value, while the page shows the escaped
			// form of that value.
			MailStatistics ms = stats.getStatsForRange ( AcctValues[j] , start, end);
	
			sAcct.add ( escapeHtml ( AcctValues[j] ) );
			sAddr.add ( acct.getAddress() );
			// The numbers are added before the string is appended, because evaluation runs left to
			// right: a fail count of 3 and a sent count of 4 give "7".
			sTot.add( ms.getFailCount() +  ms.getSentCount() + "");
			sFC.add( ms.getFailCount() + "");
			sFBC.add( ms.getFailTotal() + "");
			sSC.add( ms.getSentCount() + "");
			sBC.add( ms.getSentTotal() + "");
			sSTC .add( ms.getBytesSent() + ms.getRecvCount() + "");
			sRTC .add( ms.getBytesSent() + "");
			sOCC .add( ms.getBytesSentTotal() + "");
			sBCC .add( ms.getRecvCount() + "");
			sCCC .add( ms.getRecvTotal() + "");
		}

		dataModel.put ( ReportsResultsServlet.decodeString("") , sAcct);
		dataModel.put ( ReportsResultsServlet.decodeString("") , sAddr);
		dataModel.put ( ReportsResultsServlet.decodeString("") , ReportsResultsServlet.decodeString(""));
		dataModel.put ( ReportsResultsServlet.decodeString("") , ReportsResultsServlet.decodeString("") );
		// The row count is the number of submitted values, skipped empties included. So ["a", ""]
		// with dontKnow false yields "2" while the lists hold one entry.
		String rowString = Integer.toString ( AcctValues.length ) ;
		dataModel.put ( ReportsResultsServlet.decodeString("") , new SimpleScalar(rowString));
		dataModel.put ( ReportsResultsServlet.decodeString("") , sTot);
		dataModel.put ( ReportsResultsServlet.decodeString("") , sFC);
		dataModel.put ( ReportsResultsServlet.decodeString("") , sFBC);
		dataModel.put ( ReportsResultsServlet.decodeString("") , sSC);
		dataModel.put ( ReportsResultsServlet.decodeString("") , sBC);
		dataModel.put ( ReportsResultsServlet.decodeString("") , sSTC);
		dataModel.put ( ReportsResultsServlet.decodeString("") , sRTC);
		dataModel.put ( ReportsResultsServlet.decodeString("") , sOCC);
		dataModel.put ( ReportsResultsServlet.decodeString("") , sBCC);
		dataModel.put ( ReportsResultsServlet.decodeString("") , sCCC);
		dataModel.put ( ReportsResultsServlet.decodeString("") , res.encodeURL ( ReportsResultsServlet.decodeString("") ) );
		// Each account adds 150 to a base of 460: three values give 910 here and 450 for the next
		// entry.
		int tableHeight = ( AcctValues.length * 150 ) + 460 ;
		dataModel.put ( ReportsResultsServlet.decodeString("") , tableHeight + "" );
		dataModel.put ( ReportsResultsServlet.decodeString("") , 
			(AcctValues.length * 150) + "" );
		dataModel.put ( ReportsResultsServlet.decodeString("") , ReportsResultsServlet.decodeString("") );
		dataModel.put ( ReportsResultsServlet.decodeString("") , ReportsResultsServlet.decodeString("") );
		reportTemplate.process ( dataModel, pw ) ;
		pw.close();
		// Clears the model here too; doPost's finally block clears it again.
		dataModel = null ;
	}
	
	/**
	 * Builds one system-wide report. It parses the same six date fields once, asks MailStats for
	 * totals between the two dates, and wraps each figure in a one-entry list. This keeps the
	 * model shaped like processReport's, so reportTemplate can render both.
	 */
	private void renderSummary(HttpServletRequest req, HttpServletResponse res)
		throws ServletException, IOException {
			
		res.setContentType(ReportsResultsServlet.decodeString(""));
		PrintWriter pw = new PrintWriter(res.getOutputStream());
		String startDay = req.getParameter ( ReportsResultsServlet.decodeString("") ) ;
		String startMo = req.getParameter ( ReportsResultsServlet.decodeString("") ) ;
		String startYear  = req.getParameter ( ReportsResultsServlet.decodeString("") ) ;
		dataModel.put ( ReportsResultsServlet.decodeString("") , escapeHtml ( startMo + "" + startYear ) );
		int startDayInt = Integer.parseInt ( startDay ) ;
		int startMoInt = parseMonth ( startMo ) ;
		int startYearInt = Integer.parseInt ( startYear ) ;
		Date bDate = new Date(startYearInt - 1900, startMoInt, startDayInt ); 
		String endDay = req.getParameter ( ReportsResultsServlet.decodeString("") ) ;
		String endMo = req.getParameter ( ReportsResultsServlet.decodeString("") ) ;
		String endYear = req.getParameter ( ReportsResultsServlet.decodeString("") ) ;
		dataModel.put ( ReportsResultsServlet.decodeString("") , escapeHtml ( endMo + "" + endYear ) );
		int endDayInt = Integer.parseInt ( endDay ) ;
		int endMoInt = parseMonth ( endMo ) ;
		int endYearInt = Integer.parseInt ( endYear ) ;
		Date eDate = new Date(endYearInt - 1900, endMoInt, endDayInt ); 

		Calendar start = new GregorianCalendar();
		Calendar end = new GregorianCalendar();
		start.setTime ( bDate );
		end.setTime( eDate );
		// The MailStats instance is fetched by name from PostMasterBootstrap for each request, and
		// getStatsBetween covers all accounts rather than one.
		MailStatistics ms = ((MailStats)PostMasterBootstrap.getRegistered(ReportsResultsServlet.decodeString(""))).getStatsBetween(start, end);
		
		SimpleList sTotUploaded = new SimpleList();
		SimpleList sTotFail =new SimpleList();
		SimpleList sFailTotal =new SimpleList();
		SimpleList sTotSuccess = new SimpleList();
		SimpleList sSuccessTotal = new SimpleList();
		SimpleList sTotUpDown =new SimpleList();
		SimpleList sUpCount = new SimpleList();
		SimpleList sUpTotal = new SimpleList();
		SimpleList sDownCount =new SimpleList();
		SimpleList sDownTotal =new SimpleList();
		// The parentheses are needed here because the string comes first: without them, "" + 3 + 4
		// would give "34" instead of "7".
		sTotUploaded.add( "" + ( ms.getFailCount() +  ms.getSentCount() ) ) ;
		sTotFail.add( ms.getFailCount() + "" ) ;
		sFailTotal.add( "" + ms.getFailTotal() ) ;
		sTotSuccess.add( "" + ms.getSentCount() ) ;
		sSuccessTotal.add( "" + ms.getSentTotal() ) ;
		sTotUpDown.add( "" + (ms.getBytesSent() + ms.getRecvCount() ) ) ;
		sUpCount .add( "" + ms.getBytesSent() ) ;
		sUpTotal .add( "" + ms.getBytesSentTotal() ) ;
		sDownCount .add( "" + ms.getRecvCount() ) ;
		sDownTotal  .add( "" + ms.getRecvTotal() ) ;


		dataModel.put ( ReportsResultsServlet.decodeString("") , sTotUploaded);
		dataModel.put ( ReportsResultsServlet.decodeString("") , sTotFail);
		dataModel.put ( ReportsResultsServlet.decodeString("") , sFailTotal);
		dataModel.put ( ReportsResultsServlet.decodeString("") , sTotSuccess);
		dataModel.put ( ReportsResultsServlet.decodeString("") , sSuccessTotal);
		dataModel.put ( ReportsResultsServlet.decodeString("") , sTotUpDown);
		dataModel.put ( ReportsResultsServlet.decodeString("") , sUpCount);
		dataModel.put ( ReportsResultsServlet.decodeString("") , sUpTotal);
		dataModel.put ( ReportsResultsServlet.decodeString("") , sDownCount);
		dataModel.put ( ReportsResultsServlet.decodeString("") , sDownTotal);
		// The summary always renders as a single row.
		String rowString = Integer.toString ( 1 ) ;
		dataModel.put ( ReportsResultsServlet.decodeString("") , new SimpleScalar(rowString));
  		dataModel.put ( ReportsResultsServlet.decodeString("") , res.encodeURL ( ReportsResultsServlet.decodeString("") ) );
  		dataModel.put ( ReportsResultsServlet.decodeString("") , res.encodeURL ( ReportsResultsServlet.decodeString("") ) );
		dataModel.put ( ReportsResultsServlet.decodeString("") , ReportsResultsServlet.decodeString("") );
		dataModel.put ( ReportsResultsServlet.decodeString("") , ReportsResultsServlet.decodeString("") );
		dataModel.put ( ReportsResultsServlet.decodeString("") , ReportsResultsServlet.decodeString("") );
		// Rendering uses the same template as the per-account report, told apart only by the
		// values put into the model.
		this.reportTemplate.process ( dataModel, pw ) ;
   		pw.close();
   		dataModel = null;
	}

	/**
	 * Compares the input case-insensitively against twelve fixed labels in turn and replaces it
	 * with a numeric string on a match; all twelve checks run even after a match. The result goes
	 * to Integer.parseInt. Input that matches no label must already be numeric, or
	 * NumberFormatException is thrown. A null input throws NullPointerException at the first
	 * comparison.
	 */
	private int parseMonth ( String MoString ) {
		if ( MoString.equalsIgnoreCase( ReportsResultsServlet.decodeString("") ) ) {
			MoString = ReportsResultsServlet.decodeString("") ;
		}
		if ( MoString.equalsIgnoreCase( ReportsResultsServlet.decodeString("") ) ) {
			MoString = ReportsResultsServlet.decodeString("") ;
		}
		if ( MoString.equalsIgnoreCase( ReportsResultsServlet.decodeString("") ) ) {
			MoString = ReportsResultsServlet.decodeString("") ;
		}
		if ( MoString.equalsIgnoreCase( ReportsResultsServlet.decodeString("") ) ) {
			MoString = ReportsResultsServlet.decodeString("") ;
		}
		if ( MoString.equalsIgnoreCase( ReportsResultsServlet.decodeString("") ) ) {
			MoString = ReportsResultsServlet.decodeString("") ;
		}
		if ( MoString.equalsIgnoreCase( ReportsResultsServlet.decodeString("") ) ) {
			MoString = ReportsResultsServlet.decodeString("") ;
		}
		if ( MoString.equalsIgnoreCase( ReportsResultsServlet.decodeString("") ) ) {
			MoString = ReportsResultsServlet.decodeString("") ;
		}
		if ( MoString.equalsIgnoreCase( ReportsResultsServlet.decodeString("") ) ) {
			MoString = ReportsResultsServlet.decodeString("") ;
		}
		if ( MoString.equalsIgnoreCase( ReportsResultsServlet.decodeString("") ) ) {
			MoString = ReportsResultsServlet.decodeString("") ;
		}
		if ( MoString.equalsIgnoreCase( ReportsResultsServlet.decodeString("") ) ) {
			MoString = ReportsResultsServlet.decodeString("") ;
		}
		if ( MoString.equalsIgnoreCase( ReportsResultsServlet.decodeString("") ) ) {
			MoString = ReportsResultsServlet.decodeString("") ;
		}
		if ( MoString.equalsIgnoreCase( ReportsResultsServlet.decodeString("") ) ) {
			MoString = ReportsResultsServlet.decodeString("") ;
		}
		return Integer.parseInt( MoString ) ;
	}

	/**
	 * Returns null for null input; otherwise it replaces the five characters significant in HTML
	 * with entities. For example, "a<b&c" becomes "a&lt;b&amp;c".
	 */
	private static String escapeHtml(String input) {
		if ( input == null ) {
			return null;
		}
		// The builder starts at the input length and grows as entities lengthen the text.
		StringBuilder sb = new StringBuilder( input.length() );
		for ( int i = 0; i < input.length(); i++ ) {
			char c = input.charAt( i );
			switch ( c ) {
				case '<': sb.append( "&lt;" ); break;
				case '>': sb.append( "&gt;" ); break;
				case '&': sb.append( "&amp;" ); break;
				case '"': sb.append( "&quot;" ); break;
				case '\'': sb.append( "&#39;" ); break;
				default: sb.append( c );
			}
		}
		return sb.toString();
	}

	private static String decodeString(String input) {
		// An empty input is returned at once; without this check, the do-while would read index 0
		// of an empty array.
		if (input.length() == 0) return input;
		char[] stringByteArray = input.toCharArray() ;
		int byteLength = stringByteArray.length ;
		char tempByte ;
		int i = 0 ;
		// every character is xored with a mask repeating every five positions
		do {
			tempByte = stringByteArray[i];
            // The mask is chosen by position alone: index 7 falls in case 2 because 7 % 5 is 2.
            // Applying the method twice restores the input, since xor with the same value cancels
            // out.
            switch(i % 5) {
                case 0: tempByte = (char)( tempByte ^ 8 );
                break;
                case 1: tempByte = (char) ( tempByte ^ 91 );
                break;
                case 2: tempByte = (char) ( tempByte ^ 18 );
                break;
                case 3: tempByte = (char) ( tempByte ^ 13 );
                break;
                default: tempByte = (char) ( tempByte ^ 16 );
            }
            stringByteArray[i] = tempByte ;
			i++;
		} while ( i < byteLength );
		// The result always has the same length as the input.
		return new String( stringByteArray ) ;
	}

}
