/*
 * Serves one form for creating and editing mailing entries, with their connection, word lists,
 * flags, limits and date and time ranges, and renders FreeMarker templates for the form,
 * confirmation and error pages. GET and POST both run through doPost, which loads language
 * resources into the model, picks at most one handler from a request parameter, and may then
 * render the page template. The list handlers (addItem, removeItem, registerUser, removeUser)
 * rebuild HTML fragments from numbered request parameters, then pass the model to showMessageList
 * or processRequest, which validate the session, fill the remaining fields and render.
 * saveUserForm checks the whole form and writes a Mailing to the MailStore. Validation failures
 * travel as ValidationFailureException, whose text is read from language entries already in the
 * model, so resources must be loaded before any handler runs.
 */
package qlc.postmaster.wpm;

import freemarker.template.SimpleHash;
import freemarker.template.SimpleScalar;
import freemarker.template.Template;
import freemarker.template.TemplateModelException;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import postmaster.client.PMConf;
import qlc.postmaster.license.License;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.license.LicenseException;
import qlc.qsm.util.help.MemoryProcessor;
import qlc.qsm.wpm.ValidationFailureException;
import freemarker.template.utility.StringUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.framework.PostmasterSettings;
import qlc.postmaster.mail.auth.ConnectionInfo;
import qlc.postmaster.mail.auth.MailSettings;
import qlc.postmaster.store.MailRule;
import qlc.postmaster.store.MailStore;
import qlc.postmaster.store.Mailing;
import qlc.qsm.util.Utils;
import qlc.qsm.wpm.NoSuchSessionException;
import qlc.qsm.wpm.SessionLockedException;
import qlc.qsm.wpm.SessionManager;
import qlc.qsm.wpm.SessionTimedoutException;
import qlc.qsm.wpm.UnAuthorizedException;

/**
 * Keeps three templates loaded once in init and a model field that doPost replaces on every
 * request and clears in its finally block; handlers get the model as a parameter and add their
 * entries to it before rendering.
 */
public class UsersGatewayServlet extends HttpServlet {

    private static final String EMPTY = "";
    /**
     * doPost assigns this value to inBuiltLanguageFlag in each branch that touches the flag.
     */
    private static final String BLANK = "";

    // Objects initialized in servlet's init method
    private Template pageTemplate;
    /**
     * Rendered by processRequest and showMessageList when session validation throws, with a link
     * and flags set in the catch blocks.
     */
    private Template confirmTemplate;
    /**
     * Used for LicenseException and ValidationFailureException output, and also by saveUserForm as
     * the page shown after a successful save.
     */
    private Template errorTemplate;

    // This data model will be made available to all requests
    private SimpleHash model = null;

	/** Whether the licence has no type. */
	private static boolean debugFlag;
  /**
   * When true, processRequest uses rule action 2 whatever type is submitted and skips the month
   * mapping, so both month values go to the template as null.
   */
  private static boolean skipChecks;

    /**
     * Initializes the servlet by preparing the templates.
     */
    public void init(ServletConfig config) throws ServletException {
        // super.init(config) has to run first, because getServletContext below reads the stored
        // config.
        super.init(config);

		// Read once per servlet instance; when set, showMessageList forces action 2 and skips
		// month mapping, and saveUserForm forces format 2, turns on the active, listed and shared
		// flags, and turns off both limits and both ranges.
		debugFlag=License.hasNoType();
		if (PMConf.debugEnabled)
			System.out.println(decodeString("")+debugFlag);

        // getRealPath maps a web-application path to a file-system path and returns null when the
        // container cannot map it, for example when it serves straight from an archive.
        String pagePath = getServletContext()
                .getRealPath(decodeString(""));
        String errorPath = getServletContext()
                .getRealPath(decodeString(""));
        String confirmPath = getServletContext()
                .getRealPath(decodeString(""));

        if (PMConf.debugEnabled)
            System.out.println(decodeString(""));

        // A null path here becomes UnavailableException, so the container takes the servlet out of
        // service instead of failing on each request.
        if (pagePath!=null && errorPath!=null) {
            try {
                // Each template is parsed from its file once; all requests share these three
                // instances.
                pageTemplate = new Template(pagePath);
                confirmTemplate = new Template(confirmPath);
                errorTemplate = new Template(errorPath);
            } catch (IOException ex) {
                // The message joins fixed text, the page path and the IOException text, so the log
                // shows which file could not be read.
                throw new UnavailableException(
                decodeString("")+pagePath+
                decodeString("")+ex.toString());
            }
        }
        else throw new UnavailableException(
            decodeString(""));
    }


    /**
     * <code>doGet</code> just hands over the get request to
     * doPost - which is where everything we do is.
	 * @param request HTTP servlet request.
	 * @param response HTTP servlet response.
     */
    public void doGet(HttpServletRequest request,
            HttpServletResponse response)
            throws ServletException, IOException {
        // GET requests are logged in debug mode and then handled exactly like POST.
        if (PMConf.debugEnabled)
            System.out.println(decodeString(""));
        // Delegating means the same parameters drive both methods; nothing depends on the HTTP
        // verb.
        doPost(request, response);
    }

    /**
     * <code>doPost</code> does all of the work for the servlet,
     * creating objects for the first time, and processing all
     * requests.
	 * @param request HTTP servlet request.
	 * @param response HTTP servlet response.
     */
    public void doPost(HttpServletRequest request,
            HttpServletResponse response)
            throws ServletException, IOException {
    	
    	// Read on every request; when true, only the two actions in the first branch below are
    	// handled and no language dictionary wrapper is built.
    	boolean development = Validator.strictMode;

        // Specify the content type of the page we will be displaying
        response.setContentType(decodeString(""));

		// The writer is taken after setContentType, because the servlet API fixes the character
		// encoding when getWriter is first called.
		PrintWriter writer = response.getWriter();

        // PHASE 1:
        // Populate the data model with words in appropriate language.
        try {

			LangResourceWrapper langWrapper = null;
			
			// Outside debug mode the shared PMConf.langWrapper is reused; a new wrapper over
			// PMConf.langDict is built only in non-development mode and only when none is
			// available.
			if (!PMConf.debugEnabled) {
				langWrapper = PMConf.langWrapper;
			}

			if (development) {
			} else {
				if (langWrapper==null)
					langWrapper = new LangResourceWrapper(PMConf.langDict);
			}

			// Replaces the model with all resources for this page, so each request starts from
			// fresh language strings; every localized error message thrown later is read back from
			// these entries.
			model = langWrapper.getAllResources(decodeString(""));
			// Only the local reference is dropped; the shared wrapper in PMConf stays in place for
			// the next request.
			langWrapper = null;

        } catch (Exception ex) {
            // Any failure while loading resources is swallowed and only printed in debug mode; the
            // request carries on with the model as it stands.
            if (PMConf.debugEnabled)
                ex.printStackTrace();
        }

        if (PMConf.debugEnabled)
            System.out.println(decodeString(""));

        // Always make the path of this Servlet visible to the template, which
        // needs it to define the form tag
        model.put(decodeString(""),
                response.
                encodeURL(decodeString("")));

        // Information about memory usage.
		String memoryBlocks = MemoryProcessor.getInstance()
			.getMemoryBlocks(decodeString("")); 
        // The memory usage text from MemoryProcessor goes into the model next to the servlet path
        // that the form tag needs.
        model.put(decodeString(""),
            memoryBlocks);


		// Identify whether we are running in Language Pack mode.
		String inBuiltLanguageFlag = BLANK;

		if (!development) {
			if (License.getIntlRespFlag()==1) {
				if(development)
					inBuiltLanguageFlag=BLANK;
			} else {
				inBuiltLanguageFlag=BLANK;
			}
		}

        // Identify the present configuration status, used by template.
        model.put(decodeString(""),
            License.isConfigured());

        // PHASE 2:
        // Initialize, collect and validate information about the
        // current request.
        String saveNow = null;

        // Handlers either render through the writer themselves or throw ValidationFailureException
        // or LicenseException, which the catch blocks below render through errorTemplate.
        try {

			if (development) {
				// Only these two actions are handled in development mode
				if (request.getParameter(decodeString("")).equals(decodeString(""))) {
					removeItem(request, response, model, writer);
				}
				if (request.getParameter(decodeString("")).equals(decodeString(""))) {
					saveUserForm(request, response, writer, model);
				}
			} else if (request.getParameter(decodeString("")).equals(decodeString(""))) {
				// The process view and the message-list view both need at least one connection
				// entry; hasEntries checks this before either view is built.
				if (hasEntries()) {
					processRequest(request, response, writer, model);
				} else {
					// A non-null saveNow marks that the failure came from the missing-entries
					// check, which makes the catch block below pick a fixed return link instead of
					// one based on the submitted action.
					saveNow = "";
					String message = null;
					try {
						message = ((SimpleScalar) model.get(decodeString(""))).
								getAsString();
					} catch (TemplateModelException ex) {
						if (PMConf.debugEnabled)
							ex.printStackTrace();
					}
					// If the message lookup failed, the exception is thrown with a null message.
					throw new ValidationFailureException(message);
				}
			} else if (request.getParameter(decodeString("")).equals(decodeString(""))) {
				// Same guard as the branch above, but a present connection leads to
				// showMessageList.
				if (hasEntries()) {
					showMessageList(request, response, writer, model);
				} else {
					// Same marker and message lookup as the process branch above.
					saveNow = "";
					String message = null;
					try {
						message = ((SimpleScalar) model.get(decodeString(""))).
								getAsString();
					} catch (TemplateModelException ex) {
						if (PMConf.debugEnabled)
							ex.printStackTrace();
					}
					throw new ValidationFailureException(message);
				}
			} else if (request.getParameter(decodeString(""))
					.equals(decodeString(""))) {
				// The else-if chain runs at most one handler; an action value that matches none of
				// them falls through to the page rendering below.
				removeItem(request, response, model, writer);
			} else if (request.getParameter(decodeString("")).equals(decodeString(""))) {
                addItem(request, response, model, writer);
            } else if (request.getParameter(decodeString("")).equals(decodeString(""))) {
                removeUser(request, response, model, writer);
            } else if (request.getParameter(decodeString("")).equals(decodeString(""))) {
                registerUser(request, response, model, writer);
            } else if (request.getParameter(decodeString("")).equals(decodeString(""))) {
                saveUserForm(request, response, writer, model);
            }
            
            // Show the form unless the action asks otherwise
            if (!request.getParameter(decodeString(""))
                .equals(decodeString(""))) {
                
                // Unless the action parameter holds one particular value, the main page is
                // rendered after the handler with a fresh encoded form URL.
                model.put(decodeString(""),
                        response.
                        encodeURL(decodeString("")));
                // encodeURL adds the session id to the URL when the container tracks sessions by
                // URL rewriting.
                pageTemplate.process(model, writer);
            }

        } catch (LicenseException e) {

            // LicenseException goes through the error template with fixed text, the exception
            // message and an encoded return link.
            model.put(decodeString(""), decodeString(""));
            model.put(decodeString(""), e.getMessage());
            model.put(decodeString(""),
                        response.encodeURL(decodeString("")));
            errorTemplate.process(model, writer);

        } catch (ValidationFailureException ex) {

            // For validation failures the model gets a flag, fixed text, a return link chosen
            // below and the message text that follows the exception's class name.
            model.put(decodeString(""),
                        false);
            model.put(decodeString(""), decodeString(""));

            // lastAction is non-null here only when the missing-entries branch set saveNow, and
            // then the link points to one fixed page; in development mode lastAction stays null,
            // so the parameter-based link is used along with the extra development link.
            String lastAction = saveNow;
            if (!development && lastAction!=null) {
                model.put(decodeString(""),
                        response.
                        encodeURL(decodeString("")));
            } else {
                if (!development) {
                    lastAction = request.getParameter(decodeString(""));
                }
                // With no submitted action the link is a fixed prefix plus the value of a request
                // parameter; with an action present a single fixed link is used.
                if (lastAction==null) {
                    model.put(decodeString(""),
                    response.encodeURL(decodeString("")+
                    request.getParameter(decodeString(""))));

					if (development) {
						model.put(decodeString(""),
						response.encodeURL(decodeString("")));
					}
                } else {
                    model.put(decodeString(""),
                    response.encodeURL(decodeString("")));
                }
            }

            // With Throwable's standard toString format "Name: text" this keeps " text" with its
            // leading space; if there is no colon, indexOf returns -1 and substring(0) keeps the
            // whole string.
            int index = ex.toString().indexOf(':');
            String exMessage = ex.toString().substring(index+1);
            String intlMessage = exMessage;

            model.put(decodeString(""), intlMessage);

            errorTemplate.process(model, writer);

        }  finally {
            // Clearing the field in finally drops the per-request model whether rendering
            // succeeded or threw.
            model = null;
        }

        // Closing flushes everything the templates wrote to the response.
        writer.close();
    }

  /**
   * Fills the model for the rule form and renders pageTemplate. It builds the sender option list,
   * validates the session, then either loads every field from the stored MailRule or echoes the
   * submitted values back, escaped. Session failures render confirmTemplate and validation
   * failures errorTemplate here, so callers only ever see ServletException or IOException.
   */
  private void processRequest(HttpServletRequest request,
                              HttpServletResponse response,
                              PrintWriter out,
                              SimpleHash root)
  throws ServletException, IOException {

    response.setContentType(decodeString(""));
    
    // SessionManager is a singleton; valSession below throws one of the four session exceptions
    // that the catch blocks at the end handle.
    SessionManager sm = SessionManager.getInstance();

    try {
      // senderList keeps connection names in registry order, the order in which the options are
      // written.
      ArrayList senderList = new ArrayList();

      StringBuffer mailListAll = new StringBuffer();
      // Connection entries of type 3 come from the registered MailSettings, the same entry type
      // that hasEntries counts.
      MailSettings ms = (MailSettings) PostMasterBootstrap.getRegistered(decodeString("")); 
      
      root.put(decodeString(""), decodeString(""));
      
      // collect the names of all configured profiles
      for (Enumeration e = ms.getEntriesOfType(3); e.hasMoreElements(); ) {
        // Each entry's name becomes one option, and the order follows the enumeration.
        ConnectionInfo info = (ConnectionInfo) e.nextElement();
        senderList.add(info.getName());
        
        if (PMConf.debugEnabled) {
          System.out.println("" + info.getName());
        }
      }

      // Unless this parameter holds one fixed value, the previous sender named in the request gets
      // a different prefix from the other options; otherwise every option gets the same prefix.
      if (!request.getParameter(decodeString("")).equals(decodeString(""))) {
        String oldFrom = request.getParameter(decodeString(""));
        for (int i=0; i<senderList.size(); i++) {
          String currentSender = (String) senderList.get(i);
          
          if (!oldFrom.equals(currentSender)) {
            mailListAll.append(decodeString(""));
          } else {
            mailListAll.append(decodeString(""));
          }
          
          mailListAll.append(currentSender);
          mailListAll.append(decodeString(""));
        }
      } else {
        for (int i=0; i<senderList.size(); i++) {
          mailListAll.append(decodeString(""));
          mailListAll.append((String) senderList.get(i));
          mailListAll.append(decodeString(""));
        }
      }
      root.put(decodeString(""), mailListAll.toString());
        
      // The session is checked after the sender list is built but before any rule data is read; on
      // failure the catch blocks render the confirmation page with the partly filled model.
      sm.valSession(request, decodeString(""));
	  
      MailStore ms1 = (MailStore) PostMasterBootstrap.getRegistered(decodeString(""));
            
      // A single MailRule from the MailStore supplies every stored field in the branch below.
      MailRule mailRule = ms1.getMailRule();

      // forType selects where the form values come from: the stored rule when it matches one
      // value, the submitted request otherwise.
      final String forType = request.getParameter(decodeString(""));
        
      if (forType.equals(decodeString(""))) {

	    // The local lists keep the trimmed names, so the membership tests and numbered fields
	    // below match what was displayed.
	    ArrayList senderListLocal = new ArrayList();
	    ArrayList mailingListLocal = new ArrayList();

	    StringBuffer fromlist = new StringBuffer();
	    StringBuffer senders = new StringBuffer();
	    StringBuffer mailingList = new StringBuffer();

	    String tempStr = new String();
	    String  currentmailrulelist;
	    String  currentmailruledeny;

	    // Sender entries are trimmed, wrapped in fixed markup for the display string and also kept
	    // in senderListLocal.
	    ArrayList tempList =  mailRule.getSenderList();
	    for (int i=0; i<tempList.size(); i++) {

	      tempStr = new String((String)tempList.get(i));
	      tempStr = tempStr.trim();

	      senders.
		append(decodeString("")).
		append(tempStr).
		append(decodeString(""));

	      senderListLocal.add(tempStr);
	    }

	    currentmailrulelist = new String(senders);

	    // The mailing list is handled the same way: trimmed entries go into a display string and
	    // into mailingListLocal.
	    tempList = mailRule.getMailingList();

	    for (int i=0; i<tempList.size(); i++) {

	      tempStr = new String((String)tempList.get(i));
	      tempStr = tempStr.trim();

	      mailingList.
		append(decodeString("")).
		append(tempStr).
		append(decodeString(""));

	      mailingListLocal.add(tempStr);
	    }

	    currentmailruledeny = new String(mailingList);
            
	    if (PMConf.debugEnabled) {
		System.out.println(decodeString("")+currentmailrulelist);
	    }

	    if (PMConf.debugEnabled) {
		System.out.println(decodeString("")+currentmailruledeny);
	    }

	    // Both strings are exported as SimpleScalar, so the template gets ready-made markup.
	    root.put(decodeString(""), new SimpleScalar(currentmailrulelist));
	    root.put(decodeString(""), new SimpleScalar(currentmailruledeny));

	    // addresses that are not yet among the rule's senders
	    String[] recipients = ms1.getAddresses();
	    // Sorting gives an alphabetical option order, and addresses already among the senders are
	    // left out; addresses {c, a, b} with sender b produce a then c.
	    Arrays.sort(recipients);

	    for (int i=0; i<recipients.length; i++) {
		if (!senderListLocal.contains(recipients[i]))
		    fromlist.
			append(decodeString("")).
			append(recipients[i]).
			append(decodeString(""));
	    }

	    currentmailrulelist = new String(fromlist);
	    root.put(decodeString(""), new SimpleScalar(currentmailrulelist));

	    // A fresh buffer is used for each numbered list so the fragments do not run together.
	    StringBuffer profilelist = new StringBuffer();
	    // Each sender becomes a numbered entry whose name is a fixed prefix plus its index from 0,
	    // one per line; the third sender gets index 2.
	    for (int i=0; i<senderListLocal.size(); i++) {
		profilelist.append(decodeString("")).
		    append(new String(decodeString("")).
			   concat(new Integer(i).toString())).
		    append(decodeString("")).
		    append((String)senderListLocal.get(i)).
		    append(decodeString("")).append("\n");
	    }

	    currentmailrulelist = new String(profilelist);
	    root.put(decodeString(""), new SimpleScalar(currentmailrulelist));

	    profilelist = new StringBuffer();
	    for (int i=0; i<mailingListLocal.size(); i++) {
		profilelist.append(decodeString("")).
		    append(new String(decodeString("")).
			   concat(new Integer(i).toString())).
		    append(decodeString("")).
		    append((String)mailingListLocal.get(i)).
		    append(decodeString("")).append("\n");
	    }

	    currentmailrulelist = new String(profilelist);
	    root.put(decodeString(""), new SimpleScalar(currentmailrulelist));
            
	    // The stored action 1, 2 or 3 sets one template entry with a fixed value; any other value
	    // sets none.
	    int error = mailRule.getAction();

	    if (error==1)
		root.put(decodeString(""), new SimpleScalar(decodeString("")));

	    if (error==3)
		root.put(decodeString(""), new SimpleScalar(decodeString("")));

	    if (error==2)
		root.put(decodeString(""), new SimpleScalar(decodeString("")));

	    // Limits are exported as decimal strings only when enabled, so a disabled limit leaves the
	    // template without that entry.
	    if (mailRule.isSizeLimitEnabled()) {
		String strLimit = Integer.toString(mailRule.getSizeLimit());
		root.put(decodeString(""), new SimpleScalar(strLimit));
	    }

	    if (mailRule.isNotifySender())
		root.put(decodeString(""), new SimpleScalar(true));

	    if (mailRule.isNotifyRecipient())
		root.put(decodeString(""), new SimpleScalar(true));

	    if (mailRule.isNotifyAdmin())
		root.put(decodeString(""), new SimpleScalar(true));

	    if (mailRule.isCountLimitEnabled()) {
		String strLimit = Integer.toString(mailRule.getCountLimit());
		root.put(decodeString(""), new SimpleScalar(strLimit));
	    }

	    if (mailRule.isRateLimitEnabled()) {
		String strLimit = Integer.toString(mailRule.getRateLimit());
		root.put(decodeString(""), new SimpleScalar(strLimit));
	    }

	    // Set every time, whatever the rule holds.
	    root.put(decodeString(""), new SimpleScalar(true));

	    if (mailRule.isForwardEnabled())
		root.put(decodeString(""), new SimpleScalar(true));

	    if (mailRule.isArchiveEnabled())
		root.put(decodeString(""), new SimpleScalar(true));

	    if (mailRule.isLogEnabled())
		root.put(decodeString(""), new SimpleScalar(true));

	    // Two calendars hold the start and end dates that feed the day, month and year pickers.
	    Calendar tempCalendar = new GregorianCalendar();
	    Calendar possibleCalendar = new GregorianCalendar();
            
	    // With a date range the calendars take the rule's start and end dates; without one both
	    // take the current time, so the pickers show today.
	    if (mailRule.isDateRangeEnabled()) {
		root.put(decodeString(""), new SimpleScalar(true));
		tempCalendar.setTime(mailRule.getStartDate());
		possibleCalendar.setTime(mailRule.getEndDate());
	    } else {
		Date now = new Date();
		tempCalendar.setTime(now);
		possibleCalendar.setTime(now);
	    }

	    // Calendar.MONTH counts from 0, so January is exported as 0 and December as 11; day of
	    // month and year are exported as they are.
	    String   strMonthname = new Integer(tempCalendar.get(Calendar.MONTH)).toString();
	    String   strDocname = new Integer(tempCalendar.get(Calendar.DATE)).toString();
	    String   strYearname = new Integer(tempCalendar.get(Calendar.YEAR)).toString();
	    
	    StringBuffer formWrite = new StringBuffer();

	    Calendar today = new GregorianCalendar();
	    today.setTime(new Date());

	    // Year choices for both pickers start at the current year, not at the stored year.
	    int possibleStartDate = today.get(Calendar.YEAR);
	    int possibleEndDate = possibleStartDate;

	    // year choices from the current year on, the selected one first
	    formWrite.
		append(decodeString("")).
		append(strYearname).
		append(decodeString(""));

	    // The selected year is written first and skipped inside the loop, so it appears once. With
	    // current year Y and stored year Y+2 the order is Y+2, Y, Y+1, Y+3 … Y+30; a stored year
	    // before Y shows up only as that first entry.
	    for (int i=possibleStartDate; i<=(possibleStartDate+30); i++) {
		String correctedStartDate = new Integer(i).toString();

		if (!correctedStartDate.equals(strYearname)) {
		    formWrite.
			append(decodeString("")).
			append(correctedStartDate).
			append(decodeString(""));
		}
	    }

	    root.put(decodeString(""), new SimpleScalar(strDocname));
	    root.put(decodeString(""), new SimpleScalar(strMonthname));
	    root.put(decodeString(""), new SimpleScalar(new String(formWrite)));

	    // The end picker repeats the same steps with the end calendar.
	    strMonthname = new Integer(possibleCalendar.get(Calendar.MONTH)).toString();
	    strDocname = new Integer(possibleCalendar.get(Calendar.DATE)).toString();
	    strYearname = new Integer(possibleCalendar.get(Calendar.YEAR)).toString();
	    
	    formWrite = new StringBuffer();
	    formWrite.
		append(decodeString("")).
		append(strYearname).
		append(decodeString(""));

	    for (int i=possibleEndDate; i<=(possibleEndDate+30); i++) {

		String correctedEndDate = new Integer(i).toString();

		if (!correctedEndDate.equals(strYearname)) {
		    formWrite.
			append(decodeString("")).
			append(correctedEndDate).
			append(decodeString(""));
		}
	    }

	    root.put(decodeString(""), new SimpleScalar(strDocname));
	    root.put(decodeString(""), new SimpleScalar(strMonthname));
	    root.put(decodeString(""), new SimpleScalar(new String(formWrite)));
            
	    // With a time range the stored start and end times are split into hour and minute fields;
	    // without one both fields default to the current time.
	    if (mailRule.isTimeRangeEnabled()) {
		root.put(decodeString(""), new SimpleScalar(true));

		// Stored times are integers in hhmm form, so 1745 stands for 17:45 and is split after the
		// second digit.
		String strDays = new Integer(mailRule.getStartTime()).toString();
		String strTimes = new Integer(mailRule.getEndTime()).toString();

		// pad the times to four digits (hhmm)
		if (strDays.length()==3)
		    strDays = ""+strDays;

		// Strings of length 2, 1 or 0 get a fixed prefix; the check below rejects any result that
		// is not exactly four characters long.
		if (strDays.length()==2)
		    strDays = decodeString("")+strDays;

		if (strDays.length()==1)
		    strDays = decodeString("")+strDays;

		if (strDays.length()==0)
		    strDays = decodeString("");


		if (strTimes.length()==3)
		    strTimes = ""+strTimes;

		if (strTimes.length()==2)
		    strTimes = decodeString("")+strTimes;

		if (strTimes.length()==1)
		    strTimes = decodeString("")+strTimes;

		if (strTimes.length()==0)
		    strTimes = decodeString("");

		String startHrs, startMin, endHrs, endMin;

		// A time that is not four characters long after padding is rejected with a localized
		// message taken from the model.
		if (strDays.length()!=4) {
		    String errorMsg = null;
		    try {
			errorMsg = ((SimpleScalar) root.get(decodeString(""))).getAsString();
		    } catch (TemplateModelException tme) {
			if (PMConf.debugEnabled) {
			    tme.printStackTrace();
			}
		    }
		    throw new ValidationFailureException(errorMsg);
		}

		if (strTimes.length()!=4) {
		    String errorMsg = null;
		    try {
			errorMsg = ((SimpleScalar) root.get(decodeString(""))).getAsString();
		    } catch (TemplateModelException tme) {
			if (PMConf.debugEnabled) {
			    tme.printStackTrace();
			}
		    }
		    throw new ValidationFailureException(errorMsg);
		}

		// With "1745" the hour is "17" and the minute "45"; the end time is split the same way.
		startHrs = strDays.substring(0,2);
		startMin = strDays.substring(2,4);
		endHrs = strTimes.substring(0,2);
		endMin = strTimes.substring(2,4);

		root.put(decodeString(""), new SimpleScalar(startHrs));
		root.put(decodeString(""), new SimpleScalar(startMin));
		root.put(decodeString(""), new SimpleScalar(endHrs));
		root.put(decodeString(""), new SimpleScalar(endMin));
	    } else {
		// Without a time range, start and end both default to the current hour and minute,
		// unpadded, so 09:05 is exported as 9 and 5.
		Date currDateForAdmin = new Date();
		Calendar currCalForAdmin = new GregorianCalendar();

		currCalForAdmin.setTime(currDateForAdmin);

		String currHrsForAdmin = new Integer(currCalForAdmin.get(Calendar.HOUR_OF_DAY)).toString();
		String currMinsForAdmin = new Integer(currCalForAdmin.get(Calendar.MINUTE)).toString();

		root.put(decodeString(""), currHrsForAdmin);
		root.put(decodeString(""), currMinsForAdmin);

		root.put(decodeString(""), currHrsForAdmin);
		root.put(decodeString(""), currMinsForAdmin);
	    }
      } else {
	    // redisplay the values submitted with the form
	    String ruleType = request.getParameter(decodeString(""));
	    // ruleAction 0 means no recognised type, and then no action entry is set.
	    int ruleAction = 0;

	    // ruleType is matched against three fixed values, giving 1, 2 or 3; skipChecks bypasses
	    // the matching and uses 2.
	    if (skipChecks) {
		ruleAction = 2;
	    } else {
		if (ruleType.equals(decodeString("")))
		    ruleAction = 1;
		if (ruleType.equals(decodeString("")))
		    ruleAction = 2;
		if (ruleType.equals(decodeString("")))
		    ruleAction = 3;
	    }

	    // The flags are the same as in the stored branch, so the template sees one layout for both
	    // sources.
	    if (ruleAction==1)
		root.put(decodeString(""), new SimpleScalar(decodeString("")));

	    if (ruleAction==3)
		root.put(decodeString(""), new SimpleScalar(decodeString("")));

	    if (ruleAction==2)
		root.put(decodeString(""), new SimpleScalar(decodeString("")));

	    // A checkbox counts as checked whenever its parameter is present, whatever its value,
	    // since browsers do not send unchecked boxes.
	    if (request.getParameter(decodeString("")) != null)
		root.put(decodeString(""), new SimpleScalar(true));

	    if (request.getParameter(decodeString("")) != null)
		root.put(decodeString(""), new SimpleScalar(true));

	    if (request.getParameter(decodeString("")) != null)
		root.put(decodeString(""), new SimpleScalar(true));

	    String sizeLimit = request.getParameter(decodeString(""));
	    // Submitted text is escaped with escapeHtml before it goes back into the page, and a
	    // missing parameter stays null.
	    root.put(decodeString(""), new SimpleScalar(escapeHtml(sizeLimit)));

	    String countLimit = request.getParameter(decodeString(""));
	    root.put(decodeString(""), new SimpleScalar(escapeHtml(countLimit)));

	    if (request.getParameter(decodeString("")) != null)
		root.put(decodeString(""), new SimpleScalar(true));

	    if (request.getParameter(decodeString("")) != null)
		root.put(decodeString(""), new SimpleScalar(true));

	    if (request.getParameter(decodeString("")) != null)
		root.put(decodeString(""), new SimpleScalar(true));

	    if (request.getParameter(decodeString("")) != null)
		root.put(decodeString(""), new SimpleScalar(true));

	    if (request.getParameter(decodeString("")) != null)
		root.put(decodeString(""), new SimpleScalar(true));

	    // The year list is rebuilt from the submitted start year, so a failed submission shows the
	    // user's choice again.
	    StringBuffer startYearList = new StringBuffer();
	    String startYear = request.getParameter(decodeString(""));

	    GregorianCalendar today = new GregorianCalendar();
	    today.setTime(new Date());
	    int currentYear = today.get(Calendar.YEAR);

	    startYearList.
		append(decodeString("")).
		append(escapeHtml(startYear)).
		append(decodeString(""));

	    // The loop is the same as in the stored branch, but the first entry is the submitted year,
	    // escaped, and the skip test compares the raw submitted string; a submitted year outside
	    // the range appears only first.
	    for (int i=currentYear; i<=(currentYear+30); i++) {
		String year = new Integer(i).toString();

		if (!year.equals(startYear)) {
		    startYearList.
			append(decodeString("")).
			append(year).
			append(decodeString(""));
		}
	    }

	    String startDay = request.getParameter(decodeString(""));
	    String startMonth = request.getParameter(decodeString(""));
	    String startMonthValue = null;

	    // Twelve submitted month values each map to a value for the template; a value that matches
	    // none leaves startMonthValue null.
	    if (!skipChecks) {
		if (startMonth.equals(decodeString("")))
		    startMonthValue = "";
		if (startMonth.equals(decodeString("")))
		    startMonthValue = "";
		if (startMonth.equals(decodeString("")))
		    startMonthValue = "";
		if (startMonth.equals(decodeString("")))
		    startMonthValue = "";
		if (startMonth.equals(decodeString("")))
		    startMonthValue = "";
		if (startMonth.equals(decodeString("")))
		    startMonthValue = "";
		if (startMonth.equals(decodeString("")))
		    startMonthValue = "";
		if (startMonth.equals(decodeString("")))
		    startMonthValue = "";
		if (startMonth.equals(decodeString("")))
		    startMonthValue = "";
		if (startMonth.equals(decodeString("")))
		    startMonthValue = "";
		if (startMonth.equals(decodeString("")))
		    startMonthValue = decodeString("");
		if (startMonth.equals(decodeString("")))
		    startMonthValue = decodeString("");
	    }

	    // The day is escaped, while the mapped month value comes from this method's own constants
	    // and is not escaped.
	    root.put(decodeString(""), new SimpleScalar(escapeHtml(startDay)));
	    root.put(decodeString(""), new SimpleScalar(startMonthValue));
	    root.put(decodeString(""), new SimpleScalar(new String(startYearList)));

	    String endYear = request.getParameter(decodeString(""));
	    StringBuffer endYearList = new StringBuffer();

	    endYearList.
		append(decodeString("")).
		append(escapeHtml(endYear)).
		append(decodeString(""));

	    // The end-year list follows the same rule from the current year, with the submitted end
	    // year first.
	    for (int i=currentYear; i<=(currentYear+30); i++) {
		String year = new Integer(i).toString();

		if (!year.equals(endYear)) {
		    endYearList.
			append(decodeString("")).
			append(year).
			append(decodeString(""));
		}
	    }

	    String endDay = request.getParameter(decodeString(""));
	    String endMonth = request.getParameter(decodeString(""));
	    String endMonthValue = null;

	    // End months use the same twelve-way mapping as the start month, also skipped when
	    // skipChecks is set.
	    if (!skipChecks) {
		if (endMonth.equals(decodeString("")))
		    endMonthValue = "";
		if (endMonth.equals(decodeString("")))
		    endMonthValue = "";
		if (endMonth.equals(decodeString("")))
		    endMonthValue = "";
		if (endMonth.equals(decodeString("")))
		    endMonthValue = "";
		if (endMonth.equals(decodeString("")))
		    endMonthValue = "";
		if (endMonth.equals(decodeString("")))
		    endMonthValue = "";
		if (endMonth.equals(decodeString("")))
		    endMonthValue = "";
		if (endMonth.equals(decodeString("")))
		    endMonthValue = "";
		if (endMonth.equals(decodeString("")))
		    endMonthValue = "";
		if (endMonth.equals(decodeString("")))
		    endMonthValue = "";
		if (endMonth.equals(decodeString("")))
		    endMonthValue = decodeString("");
		if (endMonth.equals(decodeString("")))
		    endMonthValue = decodeString("");
	    }

	    root.put(decodeString(""), new SimpleScalar(escapeHtml(endDay)));
	    root.put(decodeString(""), new SimpleScalar(endMonthValue));
	    root.put(decodeString(""), new SimpleScalar(new String(endYearList)));

	    // The time-range checkbox is echoed back by presence, and the four time fields are echoed
	    // back as submitted, escaped.
	    if (request.getParameter(decodeString("")) != null)
		root.put(decodeString(""), new SimpleScalar(true));

	    String startHrs = request.getParameter(decodeString(""));
	    String startMin = request.getParameter(decodeString(""));
	    String endHrs = request.getParameter(decodeString(""));
	    String endMin = request.getParameter(decodeString(""));

	    root.put(decodeString(""), new SimpleScalar(escapeHtml(startHrs)));
	    root.put(decodeString(""), new SimpleScalar(escapeHtml(startMin)));
	    root.put(decodeString(""), new SimpleScalar(escapeHtml(endHrs)));
	    root.put(decodeString(""), new SimpleScalar(escapeHtml(endMin)));

	    // This one field goes through Utils.generateHTMLFormattedString rather than escapeHtml;
	    // the three after it are escaped.
	    root.put(decodeString(""),
		     new SimpleScalar(Utils.generateHTMLFormattedString(request.getParameter(decodeString("")))));
	    root.put(decodeString(""), new SimpleScalar(escapeHtml(request.getParameter(decodeString("")))));
	    root.put(decodeString(""), new SimpleScalar(escapeHtml(request.getParameter(decodeString("")))));
	    root.put(decodeString(""), new SimpleScalar(escapeHtml(request.getParameter(decodeString("")))));
      }
      
      // The form target is set last so that it sits next to all fields when the page renders.
      root.put(decodeString(""), response.encodeURL(decodeString("")));

      // Success path: the page is rendered and the writer closed inside the try.
      pageTemplate.process(root, out);
      out.close();
    } catch (NoSuchSessionException nssEx) {
      // A missing or expired session renders the confirmation page with a false flag, an encoded
      // link, two fixed texts and a true flag.
      root.put(decodeString(""), false);
      root.put(decodeString(""), response.encodeURL(decodeString("")));
      root.put(decodeString(""), decodeString(""));
      root.put(decodeString(""), decodeString(""));
      root.put(decodeString(""), true);
      confirmTemplate.process(root, out);
    } catch (SessionTimedoutException stEx) {
      root.put(decodeString(""), false);
      root.put(decodeString(""), response.encodeURL(decodeString("")));
      root.put(decodeString(""), decodeString(""));
      root.put(decodeString(""), decodeString(""));
      root.put(decodeString(""), true);
      confirmTemplate.process(root, out);
    } catch (UnAuthorizedException uae) {
      // UnAuthorizedException sets fewer entries (no link), and SessionLockedException sets only
      // the text and the flag.
      root.put(decodeString(""), false);
      root.put(decodeString(""), decodeString(""));
      root.put(decodeString(""), true);
      confirmTemplate.process(root, out);
    } catch (SessionLockedException sloe) {
      root.put(decodeString(""), decodeString(""));
      root.put(decodeString(""), true);
      confirmTemplate.process(root, out);
    } catch (ValidationFailureException validationEx) {
      // The error page gets fixed texts and the part of the message after the first colon of the
      // exception's toString.
      root.put(decodeString(""), false);
      root.put(decodeString(""), decodeString(""));
      root.put(decodeString(""), decodeString(""));

      // Same extraction as in doPost: "Name: text" gives " text", and with no colon the whole
      // string is kept.
      int index = validationEx.toString().indexOf(':');
      String errorMsg = validationEx.toString().substring(index + 1);
      root.put(decodeString(""), errorMsg);

      errorTemplate.process(root, out);
    }

    // This runs only after one of the catch blocks, since the success path has already closed the
    // writer.
    out.close();
  }

  /**
   * Replaces the five characters with special meaning in HTML by entities and keeps every other
   * character, so a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. A null input returns null, letting
   * optional parameters pass through.
   */
  private static String escapeHtml(String value) {
    if (value == null) {
      return null;
    }
    // The buffer starts at the input length and grows by a few characters for each entity written.
    StringBuffer sb = new StringBuffer(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

    /**
     * Fills the model for one mailing, looked up by an id from the request, and renders
     * pageTemplate. It builds the connection option list, then one parameter decides whether the
     * remaining fields come from the stored Mailing or are echoed back from the submitted form.
     * Session and validation failures are rendered here in the same way as in processRequest.
     */
    private void showMessageList(HttpServletRequest request, HttpServletResponse response, PrintWriter out, SimpleHash model) throws ServletException, IOException {
        response.setContentType(decode(""));
        SessionManager sM = SessionManager.getInstance();
        try {
            ArrayList availableConnections = new ArrayList();
            StringBuffer sbConnections = new StringBuffer();
            // The session is validated before any mailing is read, so a failed check renders the
            // confirmation page without touching the store.
            sM.valSession(request, decode(""));
            String errMsg = request.getParameter(decode(""));
            String mailingID;
            // Depending on one parameter, the mailing id comes from one of two parameters; both
            // branches export it escaped.
            if (errMsg.equals(decode(""))) {
                mailingID = request.getParameter(decode(""));
                model.put(decode(""), escapeHtml(mailingID));
                model.put(decode(""), escapeHtml(mailingID));
                if (PMConf.debugEnabled) {
                    System.out.println(decode("") + mailingID);
                }
            }
            else {
                mailingID = request.getParameter(decode(""));
                model.put(decode(""), escapeHtml(mailingID));
                model.put(decode(""), escapeHtml(request.getParameter(decode(""))));
            }

            MailStore store = (MailStore)PostMasterBootstrap.getRegistered(decode(""));
            // The mailing found under this id supplies the description, the name and the default
            // connection, and the code that follows uses it directly.
            Mailing msg = store.getMailing(mailingID);
            model.put(decode(""), Utils.generateHTMLFormattedString(msg.getDescription()));
            model.put(decode(""), msg.getName());
            model.put(decode(""), msg.getName());
            // When this parameter holds one fixed value, the mailing's stored connection name is
            // used; otherwise the submitted connection name is used.
            String connection = new String();
            connection = request.getParameter(decode(""));
            if (connection.equals(decode(""))) {
                connection = msg.getConnection().getName();
            }
            else {
                connection = request.getParameter(decode(""));
            }

            // With no connection name the method returns without rendering or closing the writer,
            // leaving the response to the caller.
            if (connection == null) {
                return;
            }

            MailSettings connSet = (MailSettings)PostMasterBootstrap.getRegistered(decode(""));
            // The options list every connection entry of type 3, in registry order.
            Enumeration connectionIterator = connSet.getEntriesOfType(3);
            while(connectionIterator.hasMoreElements()) {
                ConnectionInfo connectionDetails = (ConnectionInfo)connectionIterator.nextElement();
                availableConnections.add(connectionDetails.getName());
                if (PMConf.debugEnabled) {
                    System.out.println("" + connectionDetails.getName());
                }
            }

            // option list of connections, the current one marked
            for(int cCounter = 0; cCounter < availableConnections.size(); ++cCounter) {
                String connectionName = (String)availableConnections.get(cCounter);
                sbConnections.append(decode(""));
                // The connection in use gets a different prefix from the others, so it can be told
                // apart in the list.
                if (connection.equals(connectionName)) {
                    sbConnections.append(decode(""));
                }
                else {
                    sbConnections.append(decode(""));
                }

                sbConnections.append(connectionName);
                sbConnections.append(decode(""));
            }

            model.put(decode(""), sbConnections.toString());
            String action = request.getParameter(decode(""));
            // One fixed action value fills the form from the stored mailing; any other value
            // echoes back the submitted form.
            if (action.equals(decode(""))) {
                // form filled from the stored mailing
                ArrayList names = new ArrayList();
                ArrayList values = new ArrayList();
                StringBuffer sbMapMessageNames = new StringBuffer();
                StringBuffer sbProperties = new StringBuffer();
                StringBuffer sbPropValues = new StringBuffer();
                String subject = new String();
                subject = msg.getSubject().trim();
                if (PMConf.debugEnabled) {
                    System.out.println(decode("") + subject);
                }

                // Property names and values are read from two separate lists in their stored
                // order, so the i-th name and the i-th value get the same index below.
                ArrayList props = msg.getPropertyNames();
                int propCount = props.size();
                for(int count = 0; count < propCount; ++count) {
                    String propName = new String((String)props.get(count));
                    sbProperties.append(decode(""));
                    propName.trim();
                    sbProperties.append(propName);
                    sbProperties.append(decode(""));
                    names.add(propName);
                }

                // Values are wrapped in fixed markup for the display string and kept in values for
                // the numbered fields.
                ArrayList propValues = msg.getPropertyValues();
                int valueCount = propValues.size();
                for(int count = 0; count < valueCount; ++count) {
                    String propValue = new String((String)propValues.get(count));
                    sbPropValues.append(decode(""));
                    propValue.trim();
                    sbPropValues.append(propValue);
                    sbPropValues.append(decode(""));
                    values.add(propValue);
                }

                String piecesString1 = new String(sbProperties);
                String piecesString2 = new String(sbPropValues);
                if (PMConf.debugEnabled) {
                    System.out.println(decode("") + piecesString1);
                }

                if (PMConf.debugEnabled) {
                    System.out.println(decode("") + piecesString2);
                }

                model.put(decode(""), new SimpleScalar(piecesString1));
                model.put(decode(""), new SimpleScalar(piecesString2));
                // Store names are sorted and offered as options, leaving out the one named in the
                // request and any name already among the property names.
                String msgIds[] = store.getNames();
                Arrays.sort(msgIds);
                int idCount = msgIds.length;
                for(int idsCounter1 = 0; idsCounter1 < idCount; ++idsCounter1) {
                    // The name to leave out is found in two steps: one parameter gives the name of
                    // a second parameter, and that second parameter's value is compared.
                    boolean doit = msgIds[idsCounter1].equals(request.getParameter(request.getParameter(decode(""))));
                    if (doit) {
                        continue;
                    }

                    if (!names.contains(msgIds[idsCounter1])) {
                        sbMapMessageNames.append(decode(""));
                        sbMapMessageNames.append(msgIds[idsCounter1]);
                        sbMapMessageNames.append(decode(""));
                    }
                }

                String nonMapMessageNames = new String(sbMapMessageNames);
                model.put(decode(""), new SimpleScalar(nonMapMessageNames));
                StringBuffer sbNames = new StringBuffer();
                // Names and values become numbered entries from index 0, one per line, in the same
                // order as the stored lists.
                for(int loop = 0; loop < names.size(); ++loop) {
                    sbNames.append(decode(""));
                    sbNames.append(new String(decode("")).concat(new Integer(loop).toString()));
                    sbNames.append(decode(""));
                    sbNames.append((String)names.get(loop));
                    sbNames.append(decode(""));
                    sbNames.append("\n");
                }

                String namesString = new String(sbNames);
                model.put(decode(""), new SimpleScalar(namesString));
                StringBuffer sbValues = new StringBuffer();
                for(int loop = 0; loop < values.size(); ++loop) {
                    sbValues.append(decode(""));
                    sbValues.append(new String(decode("")).concat(new Integer(loop).toString()));
                    sbValues.append(decode(""));
                    sbValues.append((String)values.get(loop));
                    sbValues.append(decode(""));
                    sbValues.append("\n");
                }

                String valuesString = new String(sbValues);
                model.put(decode(""), new SimpleScalar(valuesString));
                // Schedule type 1, 2 or 3 sets one template entry; any other value sets none.
                int timeValue = msg.getScheduleType();
                if (timeValue == 1) {
                    model.put(decode(""), new SimpleScalar(decode("")));
                }

                if (timeValue == 3) {
                    model.put(decode(""), new SimpleScalar(decode("")));
                }

                if (timeValue == 2) {
                    model.put(decode(""), new SimpleScalar(decode("")));
                }

                // Each boolean property is exported only when true, so the template sees no entry
                // for false.
                if (msg.isEnabled()) {
                    model.put(decode(""), new SimpleScalar(true));
                }

                if (msg.isRepeating()) {
                    model.put(decode(""), new SimpleScalar(true));
                }

                if (msg.isHtml()) {
                    model.put(decode(""), new SimpleScalar(true));
                }

                if (msg.hasMaxCount()) {
                    String countStr = Integer.toString(msg.getMaxCount());
                    model.put(decode(""), new SimpleScalar(countStr));
                }

                if (msg.hasPriority()) {
                    String priStr = Integer.toString(msg.getPriority());
                    model.put(decode(""), new SimpleScalar(priStr));
                }

                if (msg.isTracked()) {
                    model.put(decode(""), new SimpleScalar(true));
                }

                if (msg.isArchived()) {
                    model.put(decode(""), new SimpleScalar(true));
                }

                if (msg.isTest()) {
                    model.put(decode(""), new SimpleScalar(true));
                }

                if (msg.isConfirmed()) {
                    model.put(decode(""), new SimpleScalar(true));
                }

                // With a date range the calendars take the mailing's dates; otherwise both use
                // now, so the pickers default to today.
                Calendar startCal = new GregorianCalendar();
                Calendar endCal = new GregorianCalendar();
                if (msg.hasDateRange()) {
                    model.put(decode(""), new SimpleScalar(true));
                    startCal.setTime(msg.getStartDate());
                    endCal.setTime(msg.getEndDate());
                }
                else {
                    Date now = new Date();
                    startCal.setTime(now);
                    endCal.setTime(now);
                }

                // Calendar field numbers 2, 5 and 1 are MONTH, DATE and YEAR; the month counts
                // from 0.
                String choices = (new Integer(startCal.get(2))).toString();
                String choices1 = (new Integer(startCal.get(5))).toString();
                GregorianCalendar iCal = new GregorianCalendar();
                Date nowDate = new Date();
                iCal.setTime(nowDate);
                // The year range is anchored on the current year, as in processRequest.
                int currentYear = iCal.get(1);
                int startYear = startCal.get(1);
                String startYearString = (new Integer(startYear)).toString();
                StringBuffer sbStartYears = new StringBuffer();
                sbStartYears.append(decode(""));
                sbStartYears.append(startYearString);
                sbStartYears.append(decode(""));
                // year options from this year on, the selected one first
                for(int startYear1 = currentYear; startYear1 <= currentYear + 30; ++startYear1) {
                    String startYearString1 = (new Integer(startYear1)).toString();
                    if (!startYearString1.equals(startYearString)) {
                        sbStartYears.append(decode(""));
                        sbStartYears.append(startYearString1);
                        sbStartYears.append(decode(""));
                    }
                }

                model.put(decode(""), new SimpleScalar(choices1));
                model.put(decode(""), new SimpleScalar(choices));
                model.put(decode(""), new SimpleScalar(new String(sbStartYears)));
                String endMonthString = (new Integer(endCal.get(2))).toString();
                String endDayString = (new Integer(endCal.get(5))).toString();
                int endYearI = endCal.get(1);
                String endYearString = (new Integer(endYearI)).toString();
                StringBuffer sbEndYears = new StringBuffer();
                sbEndYears.append(decode(""));
                sbEndYears.append(endYearString);
                sbEndYears.append(decode(""));
                // End years use the same range from the current year, with the stored end year
                // written first and skipped in the loop.
                for(int endYear = currentYear; endYear <= currentYear + 30; ++endYear) {
                    String yearString = (new Integer(endYear)).toString();
                    if (!yearString.equals(endYearString)) {
                        sbEndYears.append(decode(""));
                        sbEndYears.append(yearString);
                        sbEndYears.append(decode(""));
                    }
                }

                model.put(decode(""), new SimpleScalar(endDayString));
                model.put(decode(""), new SimpleScalar(endMonthString));
                model.put(decode(""), new SimpleScalar(new String(sbEndYears)));
                // Start and end times are handled as in processRequest: stored in hhmm form,
                // padded, checked for four characters and split after the second digit.
                if (msg.hasTimeWindow()) {
                    model.put(decode(""), new SimpleScalar(true));
                    String mDateString = (new Integer(msg.getStartTime())).toString();
                    String mTimeString = (new Integer(msg.getEndTime())).toString();
                    // pad both times to four digits
                    if (mDateString.length() == 3) {
                        mDateString = "" + mDateString;
                    }

                    if (mDateString.length() == 2) {
                        mDateString = decode("") + mDateString;
                    }

                    if (mDateString.length() == 1) {
                        mDateString = decode("") + mDateString;
                    }

                    if (mDateString.length() == 0) {
                        mDateString = decode("");
                    }

                    if (mTimeString.length() == 3) {
                        mTimeString = "" + mTimeString;
                    }

                    if (mTimeString.length() == 2) {
                        mTimeString = decode("") + mTimeString;
                    }

                    if (mTimeString.length() == 1) {
                        mTimeString = decode("") + mTimeString;
                    }

                    if (mTimeString.length() == 0) {
                        mTimeString = decode("");
                    }

                    // A time that is not four characters long is rejected with a localized message
                    // from the model.
                    if (mDateString.length() != 4) {
                        String errorText = null;
                        try {
                            errorText = ((SimpleScalar)model.get(decode(""))).getAsString();
                        }
                        catch(TemplateModelException ex) {
                            if (PMConf.debugEnabled) {
                                ex.printStackTrace();
                            }
                        }
                        throw new ValidationFailureException(errorText);
                    }

                    if (mTimeString.length() != 4) {
                        String errorText = null;
                        try {
                            errorText = ((SimpleScalar)model.get(decode(""))).getAsString();
                        }
                        catch(TemplateModelException ex) {
                            if (PMConf.debugEnabled) {
                                ex.printStackTrace();
                            }
                        }
                        throw new ValidationFailureException(errorText);
                    }

                    // "1745" gives the hour "17" and the minute "45".
                    String startHour = mDateString.substring(0, 2);
                    String startMinute = mDateString.substring(2, 4);
                    String endHour = mTimeString.substring(0, 2);
                    String endMinute = mTimeString.substring(2, 4);
                    model.put(decode(""), new SimpleScalar(startHour));
                    model.put(decode(""), new SimpleScalar(startMinute));
                    model.put(decode(""), new SimpleScalar(endHour));
                    model.put(decode(""), new SimpleScalar(endMinute));
                }
                else {
                    Date gDate = new Date();
                    Calendar gCal = new GregorianCalendar();
                    gCal.setTime(gDate);
                    // Fields 11 and 12 are HOUR_OF_DAY and MINUTE; the current time is exported
                    // unpadded for both start and end.
                    String hours = (new Integer(gCal.get(11))).toString();
                    String mins = (new Integer(gCal.get(12))).toString();
                    model.put(decode(""), hours);
                    model.put(decode(""), mins);
                    model.put(decode(""), hours);
                    model.put(decode(""), mins);
                }
            }
            else {
                // form filled from the request
                action = request.getParameter(decode(""));
                // The action re-read from another parameter maps to 1, 2 or 3 by three fixed
                // values; debugFlag skips the matching and uses 2.
                String act = action;
                byte actNo = 0;
                // Any other value leaves actNo at 0, and then no action entry is set.
                if (!debugFlag) {
                    if (act.equals(decode("")))
                        actNo = 1;

                    if (act.equals(decode("")))
                        actNo = 2;

                    if (act.equals(decode("")))
                        actNo = 3;
                }
                else {
                    actNo = 2;
                }

                if (actNo == 1) {
                    model.put(decode(""), new SimpleScalar(decode("")));
                }

                if (actNo == 3) {
                    model.put(decode(""), new SimpleScalar(decode("")));
                }

                if (actNo == 2) {
                    model.put(decode(""), new SimpleScalar(decode("")));
                }

                // Each option counts as set when its parameter is present, whatever its value.
                String messageText = request.getParameter(decode(""));
                if (messageText != null) {
                    model.put(decode(""), new SimpleScalar(true));
                }

                messageText = request.getParameter(decode(""));
                if (messageText != null) {
                    model.put(decode(""), new SimpleScalar(true));
                }

                messageText = request.getParameter(decode(""));
                if (messageText != null) {
                    model.put(decode(""), new SimpleScalar(true));
                }

                // Message text and subject are escaped before they are put back into the form.
                messageText = request.getParameter(decode(""));
                model.put(decode(""), new SimpleScalar(escapeHtml(messageText)));
                String subjectText = request.getParameter(decode(""));
                model.put(decode(""), new SimpleScalar(escapeHtml(subjectText)));
                String option = request.getParameter(decode(""));
                if (option != null) {
                    model.put(decode(""), new SimpleScalar(true));
                }

                option = request.getParameter(decode(""));
                if (option != null) {
                    model.put(decode(""), new SimpleScalar(true));
                }

                option = request.getParameter(decode(""));
                if (option != null) {
                    model.put(decode(""), new SimpleScalar(true));
                }

                option = request.getParameter(decode(""));
                if (option != null) {
                    model.put(decode(""), new SimpleScalar(true));
                }

                option = request.getParameter(decode(""));
                if (option != null) {
                    model.put(decode(""), new SimpleScalar(true));
                }

                // The start-year list puts the submitted year, escaped, first and then adds the
                // current year to 30 years on, skipping the submitted one.
                StringBuffer sbYears = new StringBuffer();
                String startYearString = request.getParameter(decode(""));
                GregorianCalendar calInit = new GregorianCalendar();
                calInit.setTime(new Date());
                int currYear = calInit.get(1);
                sbYears.append(decode(""));
                sbYears.append(escapeHtml(startYearString));
                sbYears.append(decode(""));
                for(int year = currYear; year <= currYear + 30; ++year) {
                    String yearString = (new Integer(year)).toString();
                    if (!yearString.equals(startYearString)) {
                        sbYears.append(decode(""));
                        sbYears.append(yearString);
                        sbYears.append(decode(""));
                    }
                }

                String startDay = request.getParameter(decode(""));
                String startMonth = request.getParameter(decode(""));
                String startMonthValue = null;
                // debugFlag skips the twelve-way month mapping, so the template gets a null start
                // month.
                if (!debugFlag) {
                    if (startMonth.equals(decode(""))) {
                        startMonthValue = "";
                    }

                    if (startMonth.equals(decode(""))) {
                        startMonthValue = "";
                    }

                    if (startMonth.equals(decode(""))) {
                        startMonthValue = "";
                    }

                    if (startMonth.equals(decode(""))) {
                        startMonthValue = "";
                    }

                    if (startMonth.equals(decode(""))) {
                        startMonthValue = "";
                    }

                    if (startMonth.equals(decode(""))) {
                        startMonthValue = "";
                    }

                    if (startMonth.equals(decode(""))) {
                        startMonthValue = "";
                    }

                    if (startMonth.equals(decode(""))) {
                        startMonthValue = "";
                    }

                    if (startMonth.equals(decode(""))) {
                        startMonthValue = "";
                    }

                    if (startMonth.equals(decode(""))) {
                        startMonthValue = "";
                    }

                    if (startMonth.equals(decode(""))) {
                        startMonthValue = decode("");
                    }

                    if (startMonth.equals(decode(""))) {
                        startMonthValue = decode("");
                    }
                }

                // Day values are escaped; the mapped month value comes from constants.
                model.put(decode(""), new SimpleScalar(escapeHtml(startDay)));
                model.put(decode(""), new SimpleScalar(startMonthValue));
                model.put(decode(""), new SimpleScalar(new String(sbYears)));
                String endYearString = request.getParameter(decode(""));
                StringBuffer sbEndYears = new StringBuffer();
                sbEndYears.append(decode(""));
                sbEndYears.append(escapeHtml(endYearString));
                sbEndYears.append(decode(""));
                // End years use the same range and the same skip rule against the raw submitted
                // end year.
                for(int year = currYear; year <= currYear + 30; ++year) {
                    String yearString = (new Integer(year)).toString();
                    if (!yearString.equals(endYearString)) {
                        sbEndYears.append(decode(""));
                        sbEndYears.append(yearString);
                        sbEndYears.append(decode(""));
                    }
                }

                String endDay = request.getParameter(decode(""));
                String endMonth = request.getParameter(decode(""));
                String endMonthValue = null;
                if (!debugFlag) {
                    if (endMonth.equals(decode(""))) {
                        endMonthValue = "";
                    }

                    if (endMonth.equals(decode(""))) {
                        endMonthValue = "";
                    }

                    if (endMonth.equals(decode(""))) {
                        endMonthValue = "";
                    }

                    if (endMonth.equals(decode(""))) {
                        endMonthValue = "";
                    }

                    if (endMonth.equals(decode(""))) {
                        endMonthValue = "";
                    }

                    if (endMonth.equals(decode(""))) {
                        endMonthValue = "";
                    }

                    if (endMonth.equals(decode(""))) {
                        endMonthValue = "";
                    }

                    if (endMonth.equals(decode(""))) {
                        endMonthValue = "";
                    }

                    if (endMonth.equals(decode(""))) {
                        endMonthValue = "";
                    }

                    if (endMonth.equals(decode(""))) {
                        endMonthValue = "";
                    }

                    if (endMonth.equals(decode(""))) {
                        endMonthValue = decode("");
                    }

                    if (endMonth.equals(decode(""))) {
                        endMonthValue = decode("");
                    }
                }

                model.put(decode(""), new SimpleScalar(escapeHtml(endDay)));
                model.put(decode(""), new SimpleScalar(endMonthValue));
                model.put(decode(""), new SimpleScalar(new String(sbEndYears)));
                String timeOption = request.getParameter(decode(""));
                if (timeOption != null) {
                    model.put(decode(""), new SimpleScalar(true));
                }

                // timeOption is reused to hold the submitted start hour.
                timeOption = request.getParameter(decode(""));
                String startHour = timeOption;
                String startMinute = request.getParameter(decode(""));
                String endHour = request.getParameter(decode(""));
                String endMinute = request.getParameter(decode(""));
                model.put(decode(""), new SimpleScalar(escapeHtml(startHour)));
                model.put(decode(""), new SimpleScalar(escapeHtml(startMinute)));
                model.put(decode(""), new SimpleScalar(escapeHtml(endHour)));
                model.put(decode(""), new SimpleScalar(escapeHtml(endMinute)));
                // The description goes through Utils.generateHTMLFormattedString; the last two
                // fields are plain strings, escaped.
                model.put(decode(""), new SimpleScalar(Utils.generateHTMLFormattedString(request.getParameter(decode("")))));
                model.put(decode(""), escapeHtml(request.getParameter(decode(""))));
                model.put(decode(""), escapeHtml(request.getParameter(decode(""))));
            }

            // The success path renders, closes and returns, so the close at the end runs only
            // after a catch block.
            model.put(decode(""), response.encodeURL(decode("")));
            pageTemplate.process(model, out);
            out.close();
            return;
        }
        catch(NoSuchSessionException ex) {
            // Session failures fill the model exactly as in processRequest before the confirmation
            // page is rendered.
            model.put(decode(""), false);
            model.put(decode(""), response.encodeURL(decode("")));
            model.put(decode(""), decode(""));
            model.put(decode(""), decode(""));
            model.put(decode(""), true);
            confirmTemplate.process(model, out);
        }
        catch(SessionTimedoutException ex) {
            model.put(decode(""), false);
            model.put(decode(""), response.encodeURL(decode("")));
            model.put(decode(""), decode(""));
            model.put(decode(""), decode(""));
            model.put(decode(""), true);
            confirmTemplate.process(model, out);
        }
        catch(UnAuthorizedException ex) {
            model.put(decode(""), false);
            model.put(decode(""), decode(""));
            model.put(decode(""), true);
            confirmTemplate.process(model, out);
        }
        catch(SessionLockedException ex) {
            model.put(decode(""), decode(""));
            model.put(decode(""), true);
            confirmTemplate.process(model, out);
        }
        catch(ValidationFailureException ex) {
            // Validation failures show fixed texts and the exception text after the first colon.
            model.put(decode(""), false);
            model.put(decode(""), decode(""));
            model.put(decode(""), decode(""));
            // With the standard toString format, "Name: text" gives " text"; with no colon the
            // whole string is kept.
            String justValue = ex.toString();
            int end = justValue.indexOf(':');
            justValue = justValue.substring(end + 1);
            model.put(decode(""), justValue);
            errorTemplate.process(model, out);
        }

        // Reached only after one of the catch blocks.
        out.close();
    }

  // Collects the trimmed values of a numbered series of request parameters.
  public ArrayList getNumberedParameters
    (HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException
  {
    // The first value is read under a fixed name and the following ones under a prefix plus 1, 2
    // and so on; the loop stops at the first missing name, so a value under index 3 is never read
    // when index 2 is missing. Values are trimmed, duplicates are kept, and the response argument
    // is not used.
    int i = 0;
    String paramName = new String(decodeString(""));
    String paramValue;
    ArrayList values = new ArrayList();

    // A present but empty parameter is still added as an empty string; only a missing one ends the
    // series.
    while ((paramValue = req.getParameter(paramName)) != null) {
      paramValue = paramValue.trim();

      if (PMConf.debugEnabled)
        System.out.println(decodeString("") + paramValue);

      values.add(paramValue);
      // The counter is pre-incremented, so the second name read uses index 1.
      paramName = decodeString("").concat(new Integer(++i).toString());
    }
    return values;
  }

  public ArrayList getNumberedParameterValues
    (HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException
  {
    // Reads a second numbered series with the same stopping rule: values are trimmed and read
    // until the first missing name.
    int i = 0;
    String paramName = new String(decodeString(""));
    String paramValue;
    ArrayList values = new ArrayList();

    while ((paramValue = req.getParameter(paramName)) != null) {
      paramValue = paramValue.trim();

      if (PMConf.debugEnabled)
        System.out.println(decodeString("") + paramValue);

      values.add(paramValue);
      paramName = decodeString("").concat(new Integer(++i).toString());
    }
    return values;
  }

  /**
   * Adds one name to the numbered item list carried in the form, then rebuilds the fragments
   * listing the items, the store names not yet used and the numbered hidden fields, and passes the
   * model to showMessageList or processRequest, which render the page. An empty new name returns
   * without rendering, and a name already present is not added again.
   */
  public void addItem(HttpServletRequest req, HttpServletResponse res,
    SimpleHash root, PrintWriter w)
      throws ServletException, IOException, ValidationFailureException
  {
    // Registry lookup of the MailStore that supplies the sorted names offered as choices.
    MailStore ms = (MailStore)
      PostMasterBootstrap.getRegistered(decodeString(""));
    String newItem;
    
    if (PMConf.debugEnabled)
      System.out.println(decodeString(""));
    
    // When this parameter is present a fixed model entry is set, before any check below can fail.
    String paramValue = req.getParameter(decodeString("")); 
    if (paramValue != null){
      root.put(decodeString(""), decodeString(""));
    }
    paramValue = req.getParameter(decodeString("")); 
    // An empty value here stops with a localized validation message read from the model.
    if (paramValue.equals("")){
      String exceptionMsg = null; 
      try{
        exceptionMsg = ((SimpleScalar)root.get(decodeString(""))).getAsString();
      } catch(TemplateModelException ex){
        if (PMConf.debugEnabled)
          ex.printStackTrace();
      }
      throw new ValidationFailureException(exceptionMsg);
    }

  
    StringBuffer pageBuffer = new StringBuffer();

    String newItemParam = decodeString("");
    res.setContentType(decodeString(""));
    // newItem is compared as submitted, without trimming, while the existing items were trimmed by
    // getNumberedParameters.
    newItem = req.getParameter(newItemParam);
    
    // Both numbered series are read before the early return, and then carried through unchanged
    // except for the new item.
    ArrayList items = getNumberedParameters(req, res);
    ArrayList values = getNumberedParameterValues(req, res);
    // An empty new name returns without putting anything in the model or rendering.
    if (newItem.length() == 0) {
      return;
    }
    else if (items.contains(newItem)) {

      if (PMConf.debugEnabled) {
        System.out.println(decodeString("") + newItem);
        System.out.println(decodeString(""));
      }
    }
    else {
      if (PMConf.debugEnabled)
        System.out.println(decodeString("")
          + items.size());

      // The loop runs one step past the end: indices 0 to size-1 write the existing items, and at
      // i == size the new name is written, added and the loop stops. Items [a, b] plus c give a
      // fragment listing a, b, c.
      for (int i = 0; i <= items.size(); i++) {
        if (i == items.size()) {
          pageBuffer.append(decodeString(""));
          pageBuffer.append(escapeHtml(newItem));
          pageBuffer.append(decodeString(""));
          items.add(newItem);

          if (PMConf.debugEnabled)
            System.out.println(decodeString("")
              + newItem);
          break;
        }
        if (PMConf.debugEnabled)
          System.out.println(decodeString("") + i);

        pageBuffer.append(decodeString(""));
        pageBuffer.append(escapeHtml((String) items.get(i)));
        pageBuffer.append(decodeString(""));
      }
    }
    // bufferHost stays empty when the name was a duplicate, since only the last branch writes to
    // the buffer.
    String bufferHost = new String(pageBuffer);
    pageBuffer = new StringBuffer();
    // Store names are sorted and offered unless the request selects them or they are already in
    // the item list, which by now includes the new name.
    String[] accountList = ms.getNames();
    Arrays.sort(accountList);

    for (int i = 0, s = accountList.length; i < s; i++) {
      // canAdd is true when the name is the one selected in the request; such a name is skipped,
      // just like a name already in the list.
      boolean canAdd = accountList[i].equals(req.getParameter(decodeString("")));

      if (canAdd || items.contains(accountList[i])) {
      }
      else {
        pageBuffer.append(decodeString(""));
        pageBuffer.append(accountList[i]);
        pageBuffer.append(decodeString(""));
      }
    }
    String nameListHost = new String(pageBuffer);
    pageBuffer = new StringBuffer();

    // Indexed entries follow list order from 0, so after adding c to [a, b], c gets index 2.
    for (int i = 0; i < items.size(); i++) {
      pageBuffer.append(decodeString(""));
      pageBuffer.append(decodeString(""));
      pageBuffer.append(new Integer(i).toString());
      pageBuffer.append(decodeString(""));
      pageBuffer.append(escapeHtml((String) items.get(i)));
      pageBuffer.append(decodeString(""));
      pageBuffer.append("\n");
    }
    String listHost = pageBuffer.toString();
    pageBuffer = new StringBuffer();
    StringBuffer valuesHost = new StringBuffer();

    // Values are copied unchanged into two fragments: numbered fields for resubmission and a plain
    // list for display.
    for (int i = 0; i < values.size(); i++) {
      pageBuffer.append(decodeString(""));
      String valueParamName = new String(decodeString(""))
          .concat(new Integer(i).toString());
      pageBuffer.append(valueParamName);
      pageBuffer.append(decodeString(""));
      pageBuffer.append(escapeHtml((String) values.get(i)));
      pageBuffer.append(decodeString(""));
      pageBuffer.append("\n");
      valuesHost.append(decodeString(""));
      valuesHost.append(escapeHtml((String) values.get(i)));
      valuesHost.append(decodeString(""));
    }

    String ret1 = new String(pageBuffer);
    String ret2 = new String(valuesHost);
    // Five fragments go into the model; the template reads them under these keys when the
    // dispatched view renders.
    root.put(decodeString(""), new SimpleScalar(ret2));
    root.put(decodeString(""), new SimpleScalar(ret1));
    ret1 = new String(nameListHost);
    ret2 = new String(listHost);
    root.put(decodeString(""), new SimpleScalar(ret2));
    root.put(decodeString(""), new SimpleScalar(bufferHost));
    root.put(decodeString(""), new SimpleScalar(ret1));
    // A missing dispatch parameter sends the request to showMessageList, otherwise to
    // processRequest; either one renders and closes the writer.
    String dispatchParam = req.getParameter(decodeString(""));

    if (dispatchParam == null) {
      showMessageList(req, res, w, root);
    }
    else {
      processRequest(req, res, w, root);
    }
  }

  /**
   * The reverse of addItem: it drops one name from the numbered item list, rebuilds the same
   * fragments and dispatches in the same way. The parameter checked at the start must be present,
   * or a localized validation message stops the request.
   */
  public void removeItem(HttpServletRequest req,
    HttpServletResponse res, SimpleHash root, PrintWriter w)
      throws ServletException, IOException, ValidationFailureException
  {
    StringBuffer pageBuffer;
    MailStore ms = (MailStore)
          PostMasterBootstrap.getRegistered(decodeString(""));
   
    // A fixed model entry is set whenever this parameter is present, before the required-parameter
    // check.
    String paramValue = req.getParameter(decodeString("")); 
    if (paramValue != null){
      root.put(decodeString(""), decodeString(""));
    }
    paramValue = req.getParameter(decodeString("")); 
    // A missing parameter is rejected with a message from the model's language entries.
    if (paramValue == null){
      String exceptionMsg = null; 
      try{
        exceptionMsg = ((SimpleScalar)root.get(decodeString(""))).getAsString();
      } catch(TemplateModelException ex){
        if (PMConf.debugEnabled)
          ex.printStackTrace();
      }
      throw new ValidationFailureException(exceptionMsg);
    }
    
    res.setContentType(decodeString(""));
    String itemToRemove = req.getParameter(decodeString(""));
    
    // With no item to remove, nothing is put in the model and nothing is rendered here.
    if (itemToRemove != null) {
      ArrayList items = getNumberedParameters(req, res);
      ArrayList values = getNumberedParameterValues(req, res);
      // indexOf finds the first occurrence, so with duplicates only that one goes; the remaining
      // items are renumbered from 0, and removing b from [a, b, c] leaves a at 0 and c at 1.
      int index = items.indexOf(itemToRemove);
      items.remove(index);
      pageBuffer = new StringBuffer();

      // Numbered fields are rebuilt from the shortened list, so the next submission carries the
      // new numbering.
      for (int i = 0; i < items.size(); i++) {
        pageBuffer.append(decodeString(""));
        pageBuffer.append(new String(decodeString(""))
            .concat(new Integer(i).toString()));
        pageBuffer.append(decodeString(""));
        pageBuffer.append(escapeHtml((String) items.get(i)));
        pageBuffer.append(decodeString(""));
        pageBuffer.append("\n");
      }
      String listHost = new String(pageBuffer);
      pageBuffer = new StringBuffer();

      for (int i = 0; i < items.size(); i++) {
        if (PMConf.debugEnabled) {
          System.out.println(decodeString("")
            + i);
        }
        pageBuffer.append(decodeString(""));
        pageBuffer.append(escapeHtml((String) items.get(i)));
        pageBuffer.append(decodeString(""));
      }
      String itemsHost = new String(pageBuffer);
      pageBuffer = new StringBuffer();
      StringBuffer valueItemsBuffer = new StringBuffer();

      for (int i = 0; i < values.size(); i++) {
        pageBuffer.append(decodeString(""));
        pageBuffer.append(new String(decodeString(""))
            .concat(new Integer(i).toString()));
        pageBuffer.append(decodeString(""));
        pageBuffer.append(escapeHtml((String) values.get(i)));
        pageBuffer.append(decodeString(""));
        pageBuffer.append("\n");
        valueItemsBuffer.append(decodeString(""));
        valueItemsBuffer.append(escapeHtml((String) values.get(i)));
        valueItemsBuffer.append(decodeString(""));
      }
      String valuesHost = new String(pageBuffer);
      String valueItemsHost = new String(valueItemsBuffer);
      pageBuffer = new StringBuffer();
      // After removal the removed name is offered again among the store names, unless the request
      // selects it.
      String[] accountList = ms.getNames();
      Arrays.sort(accountList);

      for (int i = 0, s = accountList.length; i < s; i++) {
        boolean canAdd = accountList[i].equals(req.getParameter
              (decodeString("")));

        if (canAdd || items.contains(accountList[i])) {
        }
        else {
          pageBuffer.append(decodeString(""));
          pageBuffer.append(accountList[i]);
          pageBuffer.append(decodeString(""));
        }
      }
      String nameListHost = new String(pageBuffer);
      // The values series is not changed by removal and is passed through as read.
      root.put(decodeString(""), new SimpleScalar(valueItemsHost));
      root.put(decodeString(""), new SimpleScalar(valuesHost));

      if (PMConf.debugEnabled) {
        System.out.println(
          decodeString("") + nameListHost);
      }
      root.put(decodeString(""), new SimpleScalar(listHost));
      root.put(decodeString(""), new SimpleScalar(itemsHost));
      root.put(decodeString(""), new SimpleScalar(nameListHost));

      // Dispatch follows the same rule as addItem: a missing parameter leads to showMessageList,
      // otherwise to processRequest.
      if (req.getParameter(
        decodeString("")) == null) {
        showMessageList(req, res, w, root);
      }
      else {
        processRequest(req, res, w, root);
      }
    }
  }

	/**
	 * Adds a mailbox address to the numbered value list. The address must be non-empty, pass
	 * Validator.validateEmail and not be reported as valid by PostmasterSettings.isValidAddress.
	 * After that it rebuilds the value, polling and unused-address fragments, escaped with
	 * FreeMarker's StringUtil.HTMLEnc, and dispatches like addItem.
	 */
	public void registerUser(HttpServletRequest request,
			HttpServletResponse response, SimpleHash root, PrintWriter out)
			throws ServletException, IOException, ValidationFailureException {

		// PostmasterSettings is looked up first because the address check below needs it.
		PostmasterSettings postmasterSettings = ((PostmasterSettings) PostMasterBootstrap.getRegistered(decodeString("")));

		String registered_mbox = request.getParameter(decodeString(""));
		String safe = request.getParameter(decodeString(""));

		if (safe != null) {
			root.put(decodeString(""), decodeString(""));
		}
		// safe is reused to hold the submitted mailbox from here on.
		safe = registered_mbox;

		// An empty mailbox is rejected before the format check.
		if (safe.equals("")) {
			
			String message = null;
			
			try
			{
				message = ((freemarker.template.SimpleScalar)root.get(decodeString(""))).getAsString();
			}
			catch (freemarker.template.TemplateModelException e)
			{
				if ( PMConf.debugEnabled ) e.printStackTrace();
			}
			
			throw new ValidationFailureException(message);
		}

		boolean valid = false;
		// Validator.validateEmail decides the format; a false result stops with a localized
		// message.
		valid = Validator.validateEmail(registered_mbox);

		if (valid == false) {
			
			String message = null;
			
			try
			{
				message = ((freemarker.template.SimpleScalar)root.get(decodeString(""))).getAsString();
			}
			catch (freemarker.template.TemplateModelException e)
			{
				if (PMConf.debugEnabled ) e.printStackTrace();
			}
			
			throw new ValidationFailureException(message);
		}
		
		// any failure here, the rejection below included, ends in the generic message
		try {
			valid = postmasterSettings.isValidAddress(registered_mbox);

			if (valid) {
				
				String message = null;
				
				try
				{
					message = ((freemarker.template.SimpleScalar)root.get(decodeString(""))).getAsString();
				}
				catch (freemarker.template.TemplateModelException e)
				{
					if (PMConf.debugEnabled ) e.printStackTrace();
				}
				
				throw new ValidationFailureException(message);
			}
		} catch (Exception ex) {
			throw new ValidationFailureException(decodeString(""));
		}

		// The MailStore supplies the addresses offered below as not yet polled.
		MailStore mailStore = (MailStore) PostMasterBootstrap.getRegistered(decodeString(""));

		// pvn holds the polling names and vl the value series; only vl changes in this method.
		ArrayList pvn = getNumberedParameters(request, response);

		ArrayList vl = getNumberedParameterValues(request, response);

		if (registered_mbox.length() == 0) {
			return;
		}

		boolean registered_mbox_exists = false;

		// A mailbox already in the value list leaves the model unchanged, and only the debug
		// output records the duplicate.
		registered_mbox_exists = vl.contains(registered_mbox);

		if (registered_mbox_exists) {

			if (PMConf.debugEnabled) System.out.println(decodeString("") + registered_mbox);
			if (PMConf.debugEnabled) System.out.println(decodeString(""));

		} else {

			// The plain value fragment lists the existing values first and the new mailbox last.
			StringBuffer toMailStorePVList = new StringBuffer();

			if (PMConf.debugEnabled) System.out.println(decodeString("") + pvn.size());

			for (int i = 0; i < vl.size(); i++) {

				if (PMConf.debugEnabled) System.out.println(decodeString("") + i);
				toMailStorePVList.append(decodeString(""));
				toMailStorePVList.append(StringUtil.HTMLEnc((String) vl.get(i)));
				toMailStorePVList.append(decodeString(""));
			}

			// The new mailbox is added to vl too, so the numbered list below includes it at the
			// last index.
			toMailStorePVList.append(decodeString(""));
			toMailStorePVList.append(StringUtil.HTMLEnc(registered_mbox));
			toMailStorePVList.append(decodeString(""));
			vl.add(registered_mbox);
			if (PMConf.debugEnabled) System.out.println(decodeString("") + registered_mbox);

			String nvnpvl = new String(toMailStorePVList);

			StringBuffer pollingList = new StringBuffer();

			StringBuffer fromMailStorePVList = new StringBuffer();

			// Each polling name is written twice: as a numbered field and as an entry in a plain
			// list.
			for (int i = 0; i < pvn.size(); i++) {

				pollingList.append(decodeString(""));
				pollingList.append(new String(decodeString("")).concat(new Integer(i).toString()));
				pollingList.append(decodeString(""));
				pollingList.append(StringUtil.HTMLEnc((String) pvn.get(i)));
				pollingList.append(decodeString(""));
				pollingList.append("\n");

				fromMailStorePVList.append(decodeString(""));
				fromMailStorePVList.append(StringUtil.HTMLEnc((String) pvn.get(i)));
				fromMailStorePVList.append(decodeString(""));
			}

			StringBuffer indexedValueList = new StringBuffer();

			String vnpvl = new String(fromMailStorePVList);

			// the value list now includes the newly registered mailbox
			for (int i = 0; i < vl.size(); i++) {

				indexedValueList.append(decodeString(""));
				indexedValueList.append(new String(decodeString("")).concat(new Integer(i).toString()));
				indexedValueList.append(decodeString(""));
				indexedValueList.append(StringUtil.HTMLEnc((String) vl.get(i)));
				indexedValueList.append(decodeString(""));
				indexedValueList.append("\n");
			}

			StringBuffer notPolling = new StringBuffer();

			String[] addrs = mailStore.getAddresses();

			Arrays.sort(addrs);

			// addresses neither selected in the request nor already polled
			for (int i = 0; i < addrs.length; i++) {

				boolean condition = false;

				// An address is left out when it equals the one selected in the request or is
				// already polled.
				condition = addrs[i].equals(request.getParameter(decodeString("")));

				condition = condition || pvn.contains(addrs[i]);

				if (!condition) {

					notPolling.append(decodeString(""));
					notPolling.append(StringUtil.HTMLEnc(addrs[i]));
					notPolling.append(decodeString(""));
				}
			}

			String np = new String(notPolling);

			// Five fragments go into the model, the same set that removeUser produces.
			root.put(decodeString(""), new SimpleScalar(np));

			String ivl = new String(indexedValueList);

			root.put(decodeString(""), new SimpleScalar(nvnpvl));

			root.put(decodeString(""), new SimpleScalar(ivl));

			String pl = new String(pollingList);

			root.put(decodeString(""), new SimpleScalar(pl));

			root.put(decodeString(""), new SimpleScalar(vnpvl));
		}

		// A missing parameter means the message list view; otherwise the process view renders.
		if (request.getParameter(decodeString("")) == null) {
			showMessageList(request, response, out, root);
			return;
		}

		processRequest(request, response, out, root);
	}

	/**
	 * Removes a mailbox from the numbered value list, rebuilds the same fragments that
	 * registerUser produces and dispatches the same way. The removed address is not validated, and
	 * the polling list is rebuilt without changes.
	 */
	public void removeUser(HttpServletRequest request, HttpServletResponse response, SimpleHash root, PrintWriter out)
			throws ServletException, IOException, ValidationFailureException {

		MailStore mailStore;

		// A fixed model entry is set whenever this parameter is present.
		String safe = request.getParameter(decodeString(""));

		if (safe != null) {
			root.put(decodeString(""), decodeString(""));
		}
			
		String m = request.getParameter(decodeString(""));
		
		// This parameter is required; without it a localized validation message stops the request.
		if (m == null) {
			
			String message = null;
			
			try
			{
				message = ((freemarker.template.SimpleScalar)root.get(decodeString(""))).getAsString();
			}
			catch (freemarker.template.TemplateModelException e)
			{
				if (PMConf.debugEnabled ) e.printStackTrace();
			}
			
			throw new ValidationFailureException(message);
		}

		mailStore = (MailStore) PostMasterBootstrap.getRegistered(decodeString(""));

		// The mailbox to delete comes from a separate parameter, read after the required-parameter
		// check.
		String deleting_mbox = request.getParameter(decodeString(""));

		// Without a mailbox to delete, the method returns without rendering.
		if (deleting_mbox == null)
			return;

		ArrayList pvn = getNumberedParameters(request, response);

		ArrayList vl = getNumberedParameterValues(request, response);

		// Only the first occurrence is removed; later values move down one index in the numbered
		// list below.
		vl.remove(vl.indexOf(deleting_mbox));

		StringBuffer pl = new StringBuffer();

		// The polling names are written as numbered fields and then again as a plain list.
		for (int i = 0; i < pvn.size(); i++) {

			pl.append(decodeString(""));
			pl.append(new String(decodeString("")).concat(new Integer(i).toString()));
			pl.append(decodeString(""));
			pl.append(StringUtil.HTMLEnc((String) pvn.get(i)));
			pl.append(decodeString(""));
			pl.append("\n");

		}

		StringBuffer ol = new StringBuffer();

		for (int i = 0; i < pvn.size(); i++) {

			if (PMConf.debugEnabled) System.out.println(decodeString("") + i);
			ol.append(decodeString(""));
			ol.append(StringUtil.HTMLEnc((String) pvn.get(i)));
			ol.append(decodeString(""));

		}

		StringBuffer notPolling = new StringBuffer();

		// Store addresses are sorted and filtered by the same rule as in registerUser.
		String[] addrs = mailStore.getAddresses(); 
		
		Arrays.sort(addrs);
		
		// addresses neither selected in the request nor already polled
		for (int i = 0; i < addrs.length; i++) {

			boolean condition = false;

			condition = addrs[i].equals(request.getParameter(decodeString("")));

			condition = condition || pvn.contains(addrs[i]);

			if (!condition) {

				notPolling.append(decodeString(""));
				notPolling.append(StringUtil.HTMLEnc(addrs[i]));
				notPolling.append(decodeString(""));

			}

		}

		StringBuffer pvl = new StringBuffer();

		StringBuffer valueList = new StringBuffer();

		// The shortened value list becomes both numbered fields and a plain list, each value
		// HTML-encoded.
		for (int i = 0; i < vl.size(); i++) {

			pvl.append(decodeString(""));
			pvl.append(new String(decodeString("")).concat(new Integer(i).toString()));
			pvl.append(decodeString(""));
			pvl.append(StringUtil.HTMLEnc((String) vl.get(i)));
			pvl.append(decodeString(""));
			pvl.append("\n");

			valueList.append(decodeString(""));
			valueList.append(StringUtil.HTMLEnc((String) vl.get(i)));
			valueList.append(decodeString(""));

		}

		String vlp = new String(pvl);

		String values = new String(valueList);

		root.put(decodeString(""), new SimpleScalar(values));

		root.put(decodeString(""), new SimpleScalar(vlp));

		String polling = new String(pl);

		String outell = new String(ol);

		String np = new String(notPolling);

		root.put(decodeString(""), new SimpleScalar(polling));

		root.put(decodeString(""), new SimpleScalar(outell));

		root.put(decodeString(""), new SimpleScalar(np));

		// Dispatch follows the same parameter rule as the other list handlers.
		String request_mbox = request.getParameter(decodeString("")); 

		if(request_mbox == null) 
		{
			showMessageList(request, response, out, root); 
		}
		else
		{
			processRequest(request, response, out, root); 				
		}

	}

  /**
   * Checks the mailing form and creates or updates a Mailing in the MailStore. The password checks
   * run first, then either the update of the mailing named in the request or a new Mailing, then
   * connection, word lists, flags, limits and date and time ranges. Each failed check throws
   * ValidationFailureException with a localized message, which the catch at the end renders
   * through errorTemplate with a return link; the same template also shows the success message.
   */
  public void saveUserForm(
    HttpServletRequest req, 
    HttpServletResponse res, 
    PrintWriter pw,
    SimpleHash fmModel) throws ServletException, IOException, ValidationFailureException, LicenseException {

    String dispName = null;
    String u = null;
    String email = null;
    String email2 = "";
    String emailPW = null;
    String emailPW2 = null;
    String address = null;

    ConnectionInfo ci = null;

    // The store is looked up before the try, so the later add, replace, update and save calls all
    // go to this instance.
    MailStore ms = (MailStore) PostMasterBootstrap.getRegistered(decodeString(""));
	Mailing m = null;

	try {

      dispName = req.getParameter(decodeString(""));

      // The address is lower-cased and trimmed before any comparison, so the duplicate check and
      // the change test ignore case and surrounding spaces.
      u = req.getParameter(decodeString("")).toLowerCase().trim();

      emailPW = req.getParameter(decodeString(""));
      emailPW2 = req.getParameter(decodeString(""));

      // The checks run in order: confirmation empty, password empty, mismatch; the first one that
      // fails decides the message, and the comparison is exact.
      if (emailPW2.length() == 0) {
       String errorMsg = null;
       try { errorMsg = ((SimpleScalar)fmModel.get(decodeString(""))).getAsString(); }
       catch (TemplateModelException tme) { if (PMConf.debugEnabled) tme.printStackTrace(); }
       throw(new ValidationFailureException(errorMsg));
      }
      if (emailPW.length() == 0) {
       String err = null;
       try { err = ((SimpleScalar)fmModel.get(decodeString(""))).getAsString(); }
       catch (TemplateModelException tme) { if (PMConf.debugEnabled) tme.printStackTrace(); }
       throw(new ValidationFailureException(err));
      }
      if (!emailPW2.equals(emailPW)) {
       String err = null;
       try { err = ((SimpleScalar)fmModel.get(decodeString(""))).getAsString(); }
       catch (TemplateModelException tme) { if (PMConf.debugEnabled) tme.printStackTrace(); }
       throw(new ValidationFailureException(err));
      }

      // A missing parameter here selects the update path; any value selects insertion.
      String newEntry = req.getParameter(decodeString(""));

      if (newEntry == null) {      // Modifcation, not insertion.

		// The existing Mailing is loaded by id; email2 holds the original address, lower-cased and
		// trimmed, so a change can be detected.
		m = ms.getMailing(req.getParameter(decodeString("")));
	    if (PMConf.debugEnabled) System.out.println(decodeString(""));

        String oldDispName = req.getParameter(decodeString(""));
        email2 = req.getParameter(decodeString("")).toLowerCase().trim();
	    
	    if (PMConf.debugEnabled) {
		 System.out.println(decodeString("")+u);
		}

	    if (PMConf.debugEnabled) {
		 System.out.println(decodeString("")+ dispName);
		}
		
	    if (PMConf.debugEnabled) {
		 System.out.println(decodeString("")+ req.getParameter(decodeString(""))+ decodeString(""));
		}

		if (u.length() == 0) { 

	     String errorMsg = null;
         try { errorMsg = ((SimpleScalar)fmModel.get(decodeString(""))).getAsString(); }
         catch (TemplateModelException tme) { if (PMConf.debugEnabled) tme.printStackTrace(); }
         throw(new ValidationFailureException(errorMsg));

		}

		if (dispName.trim().length() == 0) { 
	     String err = null;
         try { err = ((SimpleScalar)fmModel.get(decodeString(""))).getAsString(); }
         catch (TemplateModelException tme) { if (PMConf.debugEnabled) tme.printStackTrace(); }
         throw(new ValidationFailureException(err));
		}

		// A changed address that the store already has is rejected, while resubmitting the old
		// address skips the lookup and passes.
		if (!u.equals(email2) && ms.hasAddress(u)) {
	     String err = null;
         try { err = ((SimpleScalar)fmModel.get(decodeString(""))).getAsString(); }
         catch (TemplateModelException tme) { if (PMConf.debugEnabled) tme.printStackTrace(); }
	     throw (new ValidationFailureException(err));
		}

		address = u;

		// A changed display name must be new in the store; keeping the old name skips the lookup.
		if (!dispName.equals(oldDispName) && ms.hasDisplayName(dispName)) {
	     String err = null;
         try { err = ((SimpleScalar)fmModel.get(decodeString(""))).getAsString(); }
         catch (TemplateModelException tme) { if (PMConf.debugEnabled) tme.printStackTrace(); }
	     throw (new ValidationFailureException(err));
		}

		// The display name is set before the remaining checks, on the Mailing returned by
		// getMailing.
		m.setDisplayName(dispName);

		// The password is replaced only when it differs ignoring case, so a change in letter case
		// alone keeps the stored password.
		if (!m.getPassword().equalsIgnoreCase(emailPW2)) {
		  m.setPassword(emailPW2);
		}

      } else { //Insertion

		// Insert path: a fresh Mailing is created, and the address is taken lower-cased from the
		// request.
		m = new Mailing();

	    if (PMConf.debugEnabled) System.out.println(decodeString(""));

        email = req.getParameter(decodeString("")).toLowerCase();
	    
	    if (PMConf.debugEnabled) {
		 System.out.println(decodeString("")+email);
		}

		dispName = req.getParameter(decodeString(""));

	    if (PMConf.debugEnabled) {
		 System.out.println(decodeString("")+dispName);
		}

		// The blank test trims the value only for the test; the stored address is the lower-cased
		// value.
		if (email.trim().length() == 0) {
	     String err = null;
         try { err = ((SimpleScalar)fmModel.get(decodeString(""))).getAsString(); }
         catch (TemplateModelException tme) { if (PMConf.debugEnabled) tme.printStackTrace(); }
         throw(new ValidationFailureException(err));
		}
		if (dispName.trim().length() == 0) {
	     String err = null;
         try { err = ((SimpleScalar)fmModel.get(decodeString(""))).getAsString(); }
         catch (TemplateModelException tme) { if (PMConf.debugEnabled) tme.printStackTrace(); }
         throw(new ValidationFailureException(err));
		}

		// A new mailing needs both an address and a display name that the store does not yet have.
		if (ms.hasAddress(email)) {
	     String err = null;
         try { err = ((SimpleScalar)fmModel.get(decodeString(""))).getAsString(); }
         catch (TemplateModelException tme) { if (PMConf.debugEnabled) tme.printStackTrace(); }
	     throw (new ValidationFailureException(err));
		}

		address = email;

		if (ms.hasDisplayName(dispName)) {
	     String err = null;
         try { err = ((SimpleScalar)fmModel.get(decodeString(""))).getAsString(); }
         catch (TemplateModelException tme) { if (PMConf.debugEnabled) tme.printStackTrace(); }
	     throw (new ValidationFailureException(err));
		}
		// New mailings store the confirmed password as given.
		m.setDisplayName(dispName);

	    m.setPassword(emailPW2);
      }
      
	  if (m == null && PMConf.debugEnabled) {
	    System.out.println(decodeString(""));
      } 

      // Both paths meet here; the connection is looked up among entries of type 3 in MailSettings.
      MailSettings ms2 = ((MailSettings) PostMasterBootstrap.getRegistered(decodeString("")));
      // The named connection must exist; otherwise the save stops with a localized message.
      ci = (ConnectionInfo)ms2.findEntry(3, req.getParameter(decodeString("")));
	  if  (ci == null) {
	    String isCSC = null;
        try { isCSC = ((SimpleScalar)fmModel.get(decodeString(""))).getAsString(); }
        catch (TemplateModelException tme) { if (PMConf.debugEnabled) tme.printStackTrace(); }
        throw (new ValidationFailureException(isCSC));
      } else {
	    m.setTransport(ci);
      }

      // Both numbered series are stored as read: trimmed, in order, with duplicates kept.
      ArrayList reservedWords = getNumberedParameters(req,res);
	  ArrayList permWords = getNumberedParameterValues(req,res);

      m.setReservedWords(reservedWords);
      m.setPermWords(permWords);

      String msgFormat;
      // Format values are matched ignoring case against three fixed strings and set to 1, 2 or 3;
      // a missing parameter or a value that matches none leaves the format as it was, and
      // debugFlag uses 2.
      if (debugFlag == false) {
       msgFormat = req.getParameter(decodeString(""));
       if (msgFormat == null) {
        msgFormat = req.getParameter(decodeString(""));
       } else {
        if (msgFormat.equalsIgnoreCase(decodeString(""))) {
	     m.setFormat(1);
        }

        if (msgFormat.equalsIgnoreCase(decodeString(""))) {
	     m.setFormat(2);
        }
        if (msgFormat.equalsIgnoreCase(decodeString(""))) {
	     m.setFormat(3);
        }
	    msgFormat = req.getParameter(decodeString(""));
      }
	  } else {
	   m.setFormat(2);
	   msgFormat = req.getParameter(decodeString(""));

	  }
      // Each flag follows the presence of its checkbox, and debugFlag forces all three on.
      if ((req.getParameter(decodeString("")) != null) || (debugFlag == true)) {
       m.setActive(true);
      } else {
       m.setActive(false);
      }

      if ((req.getParameter(decodeString(""))) != null || (debugFlag == true)) {
       m.setListed(true);
      } else {
       m.setListed(false);
      }

      if ((req.getParameter(decodeString(""))) != null || (debugFlag == true)) {
       m.setShared(true);
      } else {
       m.setShared(false);
      }

      // An empty limit turns it off; anything else must parse as an int, so "50" sets a limit of
      // 50 and "5O" is rejected. With debugFlag the limit is off and the value is not parsed.
      String limitRecs = req.getParameter(decodeString(""));

      if (debugFlag == true) {
       m.setRecordLimitEnabled(false);
      } else {
       if (limitRecs.length() == 0) {
        m.setRecordLimitEnabled(false);
       } else {
        m.setRecordLimitEnabled(true);

        try {
         m.setRecordLimit(Integer.parseInt(limitRecs));
        } catch (NumberFormatException nfe) {
         String errMsgRL = null;
         try { errMsgRL = ((SimpleScalar)fmModel.get(decodeString(""))).getAsString(); }
         catch (TemplateModelException tme) { if (PMConf.debugEnabled) tme.printStackTrace(); }
         throw(new ValidationFailureException(errMsgRL));
        }
       }
      }
    
      // The day limit follows the same rule: empty turns it off, a number turns it on, anything
      // else is rejected.
      String limitDays = req.getParameter(decodeString(""));

      if (debugFlag == true) {
       m.setDayLimitEnabled(false);
      } else {
       if (limitDays.length() == 0) {
       m.setDayLimitEnabled(false);
       } else {
        m.setDayLimitEnabled(true);

        try {
         m.setDayLimit(Integer.parseInt(limitDays));
        } catch (NumberFormatException nfe) {
         String errMsgRL = null;
         try { errMsgRL = ((SimpleScalar)fmModel.get(decodeString(""))).getAsString(); }
         catch (TemplateModelException tme) { if (PMConf.debugEnabled) tme.printStackTrace(); }
         throw(new ValidationFailureException(errMsgRL));
        }
       }
      }

      // These checkboxes set their flags by presence only, with no debugFlag override.
      if (req.getParameter(decodeString("")) != null) {
       m.setArchived(true);
      } else {
       m.setArchived(false);
      }

      if (req.getParameter(decodeString("")) != null) {
       m.setModerated(true);
      } else {
       m.setModerated(false);
      }
    
      if (req.getParameter(decodeString("")) != null) {
       m.setFiltered(true);
      } else {
       m.setFiltered(false);
      }
      
      // Strict filtering also turns plain filtering on, whatever the filter checkbox says.
      if (req.getParameter(decodeString("")) != null) {
       m.setStrictFiltered(true);
       m.setFiltered(true);
      } else {
       m.setStrictFiltered(false);
      }

      // Without the date-range checkbox, or with debugFlag, the range is off and both dates are
      // set to now.
      if ((req.getParameter(decodeString("")) == null) || (debugFlag == true)) {
       m.setDateRangeEnabled(false);    
       m.setStartDate(new Date());
       m.setEndDate(new Date());
      } else {
       m.setDateRangeEnabled(true);
       // Each day, month and year part must be present; then Validator.validateDate checks the
       // whole triple, and only after that are the parts parsed.
       String sTDay = req.getParameter(decodeString(""));
       if (sTDay==null) {
        String errMsgRL = null;
        try { errMsgRL = ((SimpleScalar)fmModel.get(decodeString(""))).getAsString(); }
        catch (TemplateModelException tme) { if (PMConf.debugEnabled) tme.printStackTrace(); }
        throw(new ValidationFailureException(errMsgRL));
       }
       String sTMon = req.getParameter(decodeString(""));
       if (sTMon==null) {
        String errMsgRL = null;
        try { errMsgRL = ((SimpleScalar)fmModel.get(decodeString(""))).getAsString(); }
        catch (TemplateModelException tme) { if (PMConf.debugEnabled) tme.printStackTrace(); }
        throw(new ValidationFailureException(errMsgRL));
       }
       // normalise the start month value before it is validated and parsed
       if (sTMon.equalsIgnoreCase(decodeString(""))) sTMon = decodeString("");
       if (sTMon.equalsIgnoreCase(decodeString(""))) sTMon = decodeString("");
       if (sTMon.equalsIgnoreCase(decodeString(""))) sTMon = decodeString("");
       if (sTMon.equalsIgnoreCase(decodeString(""))) sTMon = decodeString("");
       if (sTMon.equalsIgnoreCase(decodeString(""))) sTMon = decodeString("");
       if (sTMon.equalsIgnoreCase(decodeString(""))) sTMon = decodeString("");
       if (sTMon.equalsIgnoreCase(decodeString(""))) sTMon = decodeString("");
       if (sTMon.equalsIgnoreCase(decodeString(""))) sTMon = decodeString("");
       if (sTMon.equalsIgnoreCase(decodeString(""))) sTMon = decodeString("");
       if (sTMon.equalsIgnoreCase(decodeString(""))) sTMon = decodeString("");
       if (sTMon.equalsIgnoreCase(decodeString(""))) sTMon = decodeString("");
       if (sTMon.equalsIgnoreCase(decodeString(""))) sTMon = decodeString("");
       String sTYear = req.getParameter(decodeString(""));
       if (sTYear==null) {
        String errMsgRL = null;
        try { errMsgRL = ((SimpleScalar)fmModel.get(decodeString(""))).getAsString(); }
        catch (TemplateModelException tme) { if (PMConf.debugEnabled) tme.printStackTrace(); }
        throw(new ValidationFailureException(errMsgRL));
       }
       // validateDate gets the normalised month string, the same one that is parsed as the month
       // below.
       if (!Validator.validateDate(sTDay, sTMon, sTYear)) {
        String errMsgRL = null;
        try { errMsgRL = ((SimpleScalar)fmModel.get(decodeString(""))).getAsString(); }
        catch (TemplateModelException tme) { if (PMConf.debugEnabled) tme.printStackTrace(); }
        throw(new ValidationFailureException(errMsgRL));
       }
       String eTDay = req.getParameter(decodeString(""));
       if (eTDay==null) {
        String errMsgRL = null;
        try { errMsgRL = ((SimpleScalar)fmModel.get(decodeString(""))).getAsString(); }
        catch (TemplateModelException tme) { if (PMConf.debugEnabled) tme.printStackTrace(); }
        throw(new ValidationFailureException(errMsgRL));
       }
       String eTMon = req.getParameter(decodeString(""));
       if (eTMon==null) {
        String errMsgRL = null;
        try { errMsgRL = ((SimpleScalar)fmModel.get(decodeString(""))).getAsString(); }
        catch (TemplateModelException tme) { if (PMConf.debugEnabled) tme.printStackTrace(); }
        throw(new ValidationFailureException(errMsgRL));
       }
       // normalise the end month value before it is validated and parsed
       if (eTMon.equalsIgnoreCase(decodeString(""))) eTMon = decodeString("");
       if (eTMon.equalsIgnoreCase(decodeString(""))) eTMon = decodeString("");
       if (eTMon.equalsIgnoreCase(decodeString(""))) eTMon = decodeString("");
       if (eTMon.equalsIgnoreCase(decodeString(""))) eTMon = decodeString("");
       if (eTMon.equalsIgnoreCase(decodeString(""))) eTMon = decodeString("");
       if (eTMon.equalsIgnoreCase(decodeString(""))) eTMon = decodeString("");
       if (eTMon.equalsIgnoreCase(decodeString(""))) eTMon = decodeString("");
       if (eTMon.equalsIgnoreCase(decodeString(""))) eTMon = decodeString("");
       if (eTMon.equalsIgnoreCase(decodeString(""))) eTMon = decodeString("");
       if (eTMon.equalsIgnoreCase(decodeString(""))) eTMon = decodeString("");
       if (eTMon.equalsIgnoreCase(decodeString(""))) eTMon = decodeString("");
       if (eTMon.equalsIgnoreCase(decodeString(""))) eTMon = decodeString("");
       String eTYear = req.getParameter(decodeString(""));
       if (eTYear==null) {
        String errMsgRL = null;
        try { errMsgRL = ((SimpleScalar)fmModel.get(decodeString(""))).getAsString(); }
        catch (TemplateModelException tme) { if (PMConf.debugEnabled) tme.printStackTrace(); }
        throw(new ValidationFailureException(errMsgRL));
       }
       if (!Validator.validateDate(eTDay, eTMon, eTYear)) {
        String errMsgRL = null;
        try { errMsgRL = ((SimpleScalar)fmModel.get(decodeString(""))).getAsString(); }
        catch (TemplateModelException tme) { if (PMConf.debugEnabled) tme.printStackTrace(); }
        throw(new ValidationFailureException(errMsgRL));
       }

       // java.util.Date(int, int, int) counts years from 1900 and months from 0, so a year of 2000
       // is passed as 100; the month passed is the normalised value parsed as an int.
       int yearBase = 1900;

       int iFM = 0;
       int iFD = 0;
       int iFY = 0;
       int iTM = 0;
       int iTD = 0;
       int iTY = 0;

       try {
        iFD = Integer.parseInt(sTDay);
       } catch (NumberFormatException nfe) {
        String errMsgRL = null;
        try { errMsgRL = ((SimpleScalar)fmModel.get(decodeString(""))).getAsString(); }
        catch (TemplateModelException tme) { if (PMConf.debugEnabled) tme.printStackTrace(); }
        throw(new ValidationFailureException(errMsgRL));
       }
       try {
        iFM = Integer.parseInt(sTMon);
       } catch (NumberFormatException nfe) {
        String errMsgRL = null;
        try { errMsgRL = ((SimpleScalar)fmModel.get(decodeString(""))).getAsString(); }
        catch (TemplateModelException tme) { if (PMConf.debugEnabled) tme.printStackTrace(); }
        throw(new ValidationFailureException(errMsgRL));
       }
       try {
        // Subtracting yearBase turns the four-digit year into the offset the Date constructor
        // expects.
        iFY = Integer.parseInt(sTYear) - yearBase;
       } catch (NumberFormatException nfe) {
        String errMsgRL = null;
        try { errMsgRL = ((SimpleScalar)fmModel.get(decodeString(""))).getAsString(); }
        catch (TemplateModelException tme) { if (PMConf.debugEnabled) tme.printStackTrace(); }
        throw(new ValidationFailureException(errMsgRL));
       }
       try {
        iTD = Integer.parseInt(eTDay);
       } catch (NumberFormatException nfe) {
        String errMsgRL = null;
        try { errMsgRL = ((SimpleScalar)fmModel.get(decodeString(""))).getAsString(); }
        catch (TemplateModelException tme) { if (PMConf.debugEnabled) tme.printStackTrace(); }
        throw(new ValidationFailureException(errMsgRL));
       }
       try {
        iTM = Integer.parseInt(eTMon);
       } catch (NumberFormatException n) {
        String errMsgRL = null;
        try { errMsgRL = ((SimpleScalar)fmModel.get(decodeString(""))).getAsString(); }
        catch (TemplateModelException tme) { if (PMConf.debugEnabled) tme.printStackTrace(); }
        throw(new ValidationFailureException(errMsgRL));
       }
       try {
        iTY = Integer.parseInt(eTYear) - yearBase;
       } catch (NumberFormatException nfe) {
        String errMsgRL = null;
        try { errMsgRL = ((SimpleScalar)fmModel.get(decodeString(""))).getAsString(); }
        catch (TemplateModelException tme) { if (PMConf.debugEnabled) tme.printStackTrace(); }
        throw(new ValidationFailureException(errMsgRL));
       }
       
       // The end date must come strictly after the start date; equal dates are rejected.
       Date ds = new Date(iFY,iFM,iFD);
       Date de = new Date(iTY,iTM,iTD);
       if (de.compareTo(ds) <= 0) {
         String err = null;
         try { err = ((SimpleScalar)fmModel.get(decodeString(""))).getAsString(); }
         catch (TemplateModelException e) { if (PMConf.debugEnabled) e.printStackTrace(); }
         throw (new ValidationFailureException(err));
       } else {
        m.setStartDate(ds);
        m.setEndDate(de);       
       }

      }

      // The time range is read only when its checkbox is present and debugFlag is off; otherwise
      // both times are stored as 0.
      if ((req.getParameter(decodeString(""))) != null && (debugFlag == false)) {
       m.setTimeRangeEnabled(true);
       String su1 = req.getParameter(decodeString(""));
       String su2 = req.getParameter(decodeString(""));
       // Hour and minute strings are joined and parsed as one number, so "17" and "45" give 1745
       // and "9" and "30" give 930; the comparison below relies on this hhmm order.
       String suHH = su1+su2;

       int hash = 0;
       try {
        hash = Integer.parseInt(suHH);
       } catch (NumberFormatException nfe) {
        String errMsgRL = null;
        try { errMsgRL = ((SimpleScalar)fmModel.get(decodeString(""))).getAsString(); }
        catch (TemplateModelException tme) { if (PMConf.debugEnabled) tme.printStackTrace(); }
        throw(new ValidationFailureException(errMsgRL));
       }


       String eu1 = req.getParameter(decodeString(""));
       String eu2 = req.getParameter(decodeString(""));
       String euHH = eu1+eu2;

       int hash2 = 0;
       try {
        hash2 = Integer.parseInt(euHH);
       } catch (NumberFormatException nfe) {
        String errMsgRL = null;
        try { errMsgRL = ((SimpleScalar)fmModel.get(decodeString(""))).getAsString(); }
        catch (TemplateModelException tme) { if (PMConf.debugEnabled) tme.printStackTrace(); }
        throw(new ValidationFailureException(errMsgRL));
       }

       // If the start hour holds one fixed value, the end hour must hold the same value, or the
       // form is rejected.
       if (su1.equals(decodeString(""))) {
		if (!eu1.equals(decodeString(""))) {
		 String errMsgRL = null;
         	 try { errMsgRL = ((SimpleScalar)fmModel.get(decodeString(""))).getAsString(); }
         	 catch (TemplateModelException tme) { if (PMConf.debugEnabled) tme.printStackTrace(); }
	    	 throw(new ValidationFailureException(errMsgRL));
		}
       }		

       // A range is accepted when the start number is below the end number, such as 930 to 1745;
       // equal or reversed numbers fail unless the end hour holds one fixed value and the start
       // hour does not.
       if (hash < hash2 || (eu1.equals(decodeString("")) && !su1.equals(decodeString("")))) {
		m.setStartTime(hash);
		m.setEndTime(hash2);
       } else {
        String errMsgRL = null;
        try { errMsgRL = ((SimpleScalar)fmModel.get(decodeString(""))).getAsString(); }
        catch (TemplateModelException tme) { if (PMConf.debugEnabled) tme.printStackTrace(); }
	throw(new ValidationFailureException(errMsgRL));
       }

      } else {
       // With no time range both times are reset to 0, so older values are not kept.
       m.setTimeRangeEnabled(false);
       m.setStartTime(0);
       m.setEndTime(0);
      }

      // A present action parameter means insertion through addMailing, whose exceptions are
      // swallowed and only logged in debug mode.
      String actionType = req.getParameter(decodeString(""));

      if (actionType != null) {
		m.setAddress(address);

		try { ms.addMailing(m); }
		catch (Exception e) {
	      if (PMConf.debugEnabled) System.out.println(decodeString(""));
		}

	  } else {
		m.setAddress(address);

		// The update goes through replaceMailing under the old id when the address changed, and
		// through updateMailing when it did not.
		if (!email2.equals(u)) {
	      ms.replaceMailing(req.getParameter(decodeString("")),m);
		} else {
	      ms.updateMailing(m);
	    }
	  }

      if (PMConf.debugEnabled) System.out.println(decodeString(""));
      // Success output also uses errorTemplate, with an encoded link and one of two localized
      // messages chosen by a parameter.
      fmModel.put(decodeString(""), decodeString(""));
      fmModel.put(decodeString(""), res.encodeURL(decodeString("")));
      if (req.getParameter(decodeString("")) != null) {
       String msg = null;
       try { msg = ((SimpleScalar)fmModel.get(decodeString(""))).getAsString(); }
       catch (TemplateModelException tme) { if (PMConf.debugEnabled) tme.printStackTrace(); }
       fmModel.put(decodeString(""), msg);
      } else {
       String msg = null;
       try { msg = ((SimpleScalar)fmModel.get(decodeString(""))).getAsString(); }
       catch (TemplateModelException tme) { if (PMConf.debugEnabled) tme.printStackTrace(); }
       fmModel.put(decodeString(""), msg);
      }

      // saveMailing runs after the add or update and before rendering, on both paths.
      ms.saveMailing(m);

      // Rendering comes last, so a failing store call stops before any output is written.
      this.errorTemplate.process(fmModel,pw);
      if (PMConf.debugEnabled) System.out.println(decodeString(""));
    } catch(ValidationFailureException vfe) {

        // No add, replace, update or save call has run when a check fails, since they all come
        // after the last check.
        fmModel.put(decodeString(""), false);
        fmModel.put(decodeString(""), decodeString(""));
        // The return link is fixed when this parameter is present; otherwise it is a prefix plus a
        // request parameter.
        if (req.getParameter(decodeString("")) != null) {
         fmModel.put(decodeString(""), decodeString(""));
        } else {
         fmModel.put(decodeString(""), res.encodeURL(decodeString("")+req.getParameter(decodeString(""))));
        }
				
        // The message is the text after the first colon of toString, or the whole string if there
        // is no colon.
        String error = vfe.toString();
        int eoln = error.indexOf(':');
        error = error.substring(eoln+1);
        fmModel.put(decodeString(""), error);
        this.errorTemplate.process(fmModel,pw);
      }
  }

  /**
   * Returns true when at least one MailSettings entry of type 3 exists; doPost calls it before
   * showing the process or message-list view.
   */
  private boolean hasEntries() {
   MailSettings ms = ((MailSettings)PostMasterBootstrap.getRegistered(decodeString("")));
   Enumeration e = ms.getEntriesOfType(3);
   boolean result = false;
   // The loop walks the whole enumeration, and result turns true on the first element.
   for (int i=0;e.hasMoreElements();i++) {
    e.nextElement();
    result = true;
   }
   return (result);
  }

  /**
   * An empty input is returned as is; otherwise each character is XORed with one of five fixed
   * characters chosen by its index modulo 5. Because the key depends only on the index, applying
   * the method twice returns the original string. Model keys, parameter names and template paths
   * in this class pass through it.
   */
  private static String decodeString(String input) 
  {
  	// The early return keeps the array and loop work away from empty input.
  	if (input.length() == 0) return input;
  	char[] a = input.toCharArray();
  	for(int i=0, l=a.length; l > 1 ? i<l : i<1; i++) 
  	{
  		// Index 0 uses the fifth key character, and indexes 1 to 4 use the first four; after that
  		// the cycle repeats.
  		a[i] = (char)((int)a[i] ^ (int)((i%5==1) ? '0' : (i%5==2) ? '$' : (i%5==3) ? '\u0018' : (i%5==4) ? 'n' : ':'));
  	}
  	return new String(a);
  }

  /**
   * Alias used by showMessageList; it returns exactly what decodeString returns for the same
   * input.
   */
  private static String decode(String input)
  {
  	return decodeString(input);
  }

}
