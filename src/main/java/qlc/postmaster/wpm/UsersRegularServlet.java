/*
 * Serves the pages for listing, viewing and editing mail users and their rules by rendering
 * FreeMarker templates from a shared SimpleHash model. GET and POST both run through doPost, which
 * checks the session and fills the model with localized resources. It then uses a request-type
 * parameter to choose between saving the user form, editing the submitted address and user lists,
 * or filling listing and settings values before it processes the primary template. Validation,
 * session, authorization and license problems travel as exceptions back to doPost, whose catch
 * blocks put error values into the model and render the secondary or error template. The model and
 * the two MailStore references are instance fields, so every request handled by this servlet
 * instance reads and assigns the same model, and renderPage and renderForm rely on doPost having
 * assigned it earlier in the same request.
 */
package qlc.postmaster.wpm;

import freemarker.template.SimpleHash;
import freemarker.template.Template;

import java.io.IOException;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.store.MailStore;
import freemarker.template.SimpleScalar;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import postmaster.client.PMConf;
import qlc.postmaster.license.License;
import qlc.postmaster.store.MailRule;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.license.LicenseException;
import qlc.qsm.util.Utils;
import qlc.qsm.util.help.MemoryProcessor;
import qlc.qsm.wpm.NoSuchSessionException;
import qlc.qsm.wpm.SessionLockedException;
import qlc.qsm.wpm.SessionManager;
import qlc.qsm.wpm.SessionTimedoutException;
import qlc.qsm.wpm.UnAuthorizedException;
import qlc.qsm.wpm.ValidationFailureException;
import freemarker.template.TemplateModelException;
import java.util.ArrayList;
import qlc.postmaster.store.Account;
import java.util.Arrays;
import qlc.postmaster.framework.PostmasterSettings;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import qlc.postmaster.framework.ConfigEntry;
import qlc.postmaster.store.AddressIndex;

/**
 * The servlet class that relates to PostMaster user interface.
 */
public class UsersRegularServlet extends HttpServlet {

    /**
     * Template data for the page being built. doPost assigns it from the localized resource set.
     * The handlers receive it as a parameter, while renderPage and renderForm use the field
     * itself, so during one request both refer to the same object. Until the first assignment it
     * is null.
     */
    private SimpleHash model = null;
    /**
     * MailStore fetched from the PostMasterBootstrap registry when the instance is constructed,
     * before init runs. User lookups, user creation and the sorted name lists in the listing and
     * editing methods all go through it.
     */
    private MailStore userDirectory = (MailStore)PostMasterBootstrap.getRegistered(decodeString(""));
    /**
     * Loaded once in init and shared by all requests. The primary template renders the user form,
     * the secondary template shows results and validation messages, and the error template shows
     * session and authorization failures.
     */
    private Template primaryTemplate, secondaryTemplate, errorTemplate;
    private static final String DEFAULT_NAME = "";
    private static final String DEFAULT_VALUE = "";
	/**
	 * Second registry lookup. saveUserForm uses it for the uniqueness checks (containsLogin,
	 * containsRealLogin), for loading and saving rules, and for adding, renaming and updating
	 * accounts.
	 */
	private MailStore msMailStore = (MailStore) PostMasterBootstrap
			.getRegistered(decodeString(""));

    /**
     * Runs once, before any request is served; each of the three template paths is resolved
     * through the servlet context to a file path and parsed into a Template.
     */
    public void init(ServletConfig config) throws ServletException {
        // Must come first, because getServletContext below relies on the config that super.init
        // stores.
        super.init(config);
        String primaryName = getServletContext().getRealPath(decodeString(""));
        String secondaryName = getServletContext().getRealPath(decodeString(""));
        String errName = getServletContext().getRealPath(decodeString(""));
        try {
            // Load the page templates; the servlet is unusable without them
            this.primaryTemplate = new Template(primaryName);
            this.secondaryTemplate = new Template(secondaryName);
            this.errorTemplate = new Template(errName);
        } catch (IOException ioe) {
            // UnavailableException tells the container that this servlet cannot serve requests, so
            // a missing or unreadable template stops the servlet during initialization.
            throw new UnavailableException(this, decodeString("") + primaryName + decodeString("") + ioe.toString());
        }
    }

    /**
     * Both HTTP methods share one code path, so a form can be submitted either way and its
     * parameters are read the same way.
     */
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        doPost(req, resp);
    }

  /**
   * Handles every request: session check, model setup, dispatch by request type, and a single
   * render. Each exception type caught at the end of the second try picks its own page and
   * returns, and the finally block closes the writer on all of those paths.
   */
  public void doPost(HttpServletRequest request, HttpServletResponse response)
                     throws ServletException, IOException
       {

       // Read once per request. Every guard written as !alwaysFalse below runs only while
       // Validator.strictMode is false.
       final boolean alwaysFalse = Validator.strictMode; 
       SessionManager smanager = SessionManager.getInstance();

       //set the mime type
       response.setContentType(decodeString(""));

       //write to client
       PrintWriter client = new PrintWriter(response.getOutputStream());
       
 // Localization sits in its own try, so a failure here is reported only with debugging on and does
 // not stop the request.
 try
   {
      // PMConf holds a shared wrapper. When it is null, a new one is built from PMConf.langDict
      // for this request only, and the shared field stays null.
      LangResourceWrapper lRW    = PMConf.langWrapper;

      if(!alwaysFalse)
       {
         if ( lRW == null)
              lRW = new LangResourceWrapper(PMConf.langDict);

         // The empty hash is replaced on the next assignment. The error messages that saveUserForm
         // and the item and user handlers later read by key come from the localized resource set
         // returned there.
         model = new SimpleHash();
         /**
          *   localize all form content 
          */
         model = lRW.getAllResources(decodeString(""));
       }
   }catch(Exception le)
     {
      // Any exception from the localization step lands here and is printed only in debug mode; the
      // request then continues with whatever model currently holds.
      if(PMConf.debugEnabled)
        {
          le.printStackTrace();
        }
      }

  // These entries are put before the session check inside the next try, so even the error and
  // license pages rendered from the catch blocks carry them.
  model.put(decodeString(""), PMConf.valueA);
  model.put(decodeString(""),
            MemoryProcessor.getInstance()
                           .getMemoryBlocks(decodeString("")));

  /**
   * license details: the flag is queried, both outcomes leave the text empty
   */
  String useLicensed = "";

  if(!alwaysFalse && License.getIntlRespFlag() != 1)
      useLicensed = "";

  model.put(decodeString(""), License.isConfigured() );

 // The session is checked before any parameter is read, so a rejected session skips every handler
 // below and ends in one of the catch blocks.
 try 
     { 
     //valid session first of all
     smanager.valSession(request, decodeString(""));

     if(PMConf.debugEnabled)
         System.out.println(decodeString(""));
  
     MailRule user = null;

     // The request-type parameter must be present: trim on a missing parameter throws
     // NullPointerException, and none of the catch blocks below handle it. The prefix tests below
     // use the trimmed value.
     String reqType  = request.getParameter(decodeString("")).trim();  

     // Passed to buildOptionList as the account name that is marked differently in the generated
     // option list.
     String vChar = request.getParameter(decodeString(""));

     if(!(alwaysFalse))
       {
        // Picks the option-list mode. When this parameter matches, the list is built for the user
        // named in another parameter with adoptToAccount false; otherwise it is built for a fixed
        // name with adoptToAccount true.
        if(request.getParameter(decodeString(""))
                                .equals(decodeString("")))
           {
            model.put(decodeString(""), new SimpleScalar(
                      buildOptionList(request
                       .getParameter(decodeString("")),false, vChar)));
           }
        else
           {
            model.put(decodeString(""), 
                new SimpleScalar(buildOptionList(decodeString(""),true,vChar)));
           }
       }

     /**
      * user wants to modify or create user 
      */           
     if(!(alwaysFalse) && reqType.startsWith(decodeString(""))) 
	 { 
	    // saveUserForm writes the whole response itself through renderPage or renderForm, so
	    // doPost returns at once; the finally block still closes client.
	    saveUserForm(request,response,model);
	    return;
     }
  
     // Unlike the save branch, the item and user handlers only add entries to the model and do not
     // return. The request therefore continues to the form-filling code below and ends at
     // primaryTemplate. The prefix tests are separate if statements, so a request type that
     // matches more than one prefix runs each matching handler in this order.
     if( !(alwaysFalse) && reqType.startsWith(decodeString("")))
      {
      /**
       * user wants to add item to maintain list
       */
           addItem(request,response,model, client);
      }

     if( !(alwaysFalse) && reqType.startsWith(decodeString("")))
      {
      /**
       * user wants to remove item from  maintain list
       */
            removeItem(request,response,model, client);
      }

     if(!(alwaysFalse) && reqType.startsWith(decodeString("")))
      {
      /**
       * user wants to add user 
       */
            addUser(request,response,model, client);
      }

     if(!(alwaysFalse) && reqType.startsWith(decodeString("")))
      {
      /** 
       * user wants to remove  user 
       */
            removeUser(request,response,model, client);
      }

     // Fallback form status. Each branch below replaces it, and the later create, lookup and field
     // tests compare against this variable.
     String formStatus = decodeString("");

     String modeString = null;

     // Three-way choice. The first branch fills the listing for a named user, the second fills
     // lists for the directory's current account, and the third echoes the submitted status and
     // mode back into the form.
     if (request.getParameter(decodeString("")).equals(decodeString("")))
       {
                   
        String cUser = request.getParameter(decodeString(""));

        if (PMConf.debugEnabled)
          System.out.println(new StringBuffer().append(decodeString("")).append(cUser).toString());          
                  
     // The status, name and full-name entries are filled only when this extra parameter is
     // present; fillUserListing below runs either way.
     if(!(alwaysFalse) && request.getParameter(decodeString("")) != null)
      {
       if(PMConf.debugEnabled)
         System.out.println(decodeString(""));

        model.put(decodeString(""), new SimpleScalar(decodeString(""))); 
        
        // The user name is put twice, escaped through htmlText, under two separate entries.
        model.put(decodeString(""), new SimpleScalar(htmlText(cUser)));

        model.put(decodeString(""), new SimpleScalar(htmlText(cUser)));

        // The named user must exist here, because the result of findUser is cast to MailRule and
        // its full name is read at once.
        user = (MailRule)userDirectory.findUser(cUser);

        model.put(decodeString(""), new SimpleScalar
              (Utils.generateHTMLFormattedString(user.getFullName())));
       }

            // Fills the address, whitelist, blacklist and remaining-user entries from the account
            // whose name matches a request parameter.
            fillUserListing(request,response,model);
            formStatus = decodeString("");
       }else
         {
          if ( !(alwaysFalse) && request.getParameter(decodeString("")).equals(decodeString("")))
            {
              // populateUserData works from userDirectory.getCurrentAccount(), not from a request
              // parameter.
              populateUserData(request,response,model);

                if(PMConf.debugEnabled)
                   System.out.println(decodeString(""));
  
                 model.put(decodeString(""), new SimpleScalar(decodeString("")));
                 formStatus = decodeString("");
              }
          else
              {
                  // The raw status is kept for the comparisons below; only the copy put into the
                  // model passes through htmlText.
                  formStatus = request.getParameter(decodeString(""));
                  model.put(decodeString(""), new SimpleScalar(htmlText(formStatus)));
                  modeString = request.getParameter(decodeString(""));
                  model.put(decodeString(""), new SimpleScalar(htmlText(modeString)));
              }
         }
  
              // The same flag serves two tests. First, one status value makes a new, empty user
              // through createUser. Then a second status value looks up an existing user by name.
              boolean editFlag = formStatus.equalsIgnoreCase(decodeString(""));

              if (!(alwaysFalse) && editFlag)
                 {
                  // The fields filled further down read from this new user, so the form shows the
                  // values createUser starts it with.
                  user = userDirectory.createUser();
                 }

               editFlag = formStatus.equalsIgnoreCase(decodeString(""));

               if( editFlag )
                 {
                  // The user name comes from one of two places. When this parameter is present, a
                  // second parameter holds the name; otherwise a fallback parameter supplies it.
                  String plValue = request.getParameter(decodeString(""));
                  String mLname = null;

                  if(!alwaysFalse && plValue != null)
                    {
                     mLname = request.getParameter(decodeString("")); 
                    }else
                      {
                       plValue = request.getParameter(decodeString(""));
                       mLname = plValue;
                      }

                 // The looked-up user replaces any earlier value in user, including one set by the
                 // create step above.
                 user = (MailRule)userDirectory.findUser(mLname);
               }

              if (PMConf.debugEnabled)
                  System.out.println(decodeString(""));

          // Except for one status value, the lines below read from user, so one of the branches
          // above must have set it. The quota is put under two separate entries.
          if(!formStatus.equals(decodeString("")))
           {
          model.put(decodeString(""), new SimpleScalar( user.getUserName()));
          model.put(decodeString(""), new SimpleScalar
                   ( Utils.generateHTMLFormattedString(user.getFullName())));
          model.put(decodeString(""), new SimpleScalar( String.valueOf(user.getQuota())));
          model.put(decodeString(""), new SimpleScalar( String.valueOf(user.getQuota())));
           }

         // This first value of showSettings decides the early exit. When it is false and the next
         // parameter does not equal its fixed value, the form is rebuilt from the submitted values
         // and the method returns without reaching the settings code.
         boolean showSettings = request.getParameter(decodeString(""))
                                       .equals(decodeString(""));

         if(!showSettings && !request.getParameter(decodeString(""))
                                     .equals(decodeString("")))
           {
            /**
             * re-render the form from the submitted values
             */
            model.put(decodeString(""),new SimpleScalar(htmlText(request
                         .getParameter(decodeString("")))));
			  
            model.put(decodeString(""),new SimpleScalar
            (Utils.generateHTMLFormattedString(
                    request.getParameter(decodeString("")))));

            model.put(decodeString(""),new SimpleScalar(htmlText(request
                         .getParameter(decodeString("")))));

            model.put(decodeString(""),new SimpleScalar(htmlText(request
                         .getParameter(decodeString("")))));

            model.put(decodeString(""),new SimpleScalar(htmlText(request
                         .getParameter(decodeString("")))));

           // buildTemplateHash adds the mode, checkbox flags, address fields and date lists read
           // from the same request, and returns the same hash.
           model = buildTemplateHash(model,request);

            // encodeURL appends the session id to the link when the client does not accept
            // cookies, so links built here keep the session.
            model.put(decodeString(""),
                      response.encodeURL(decodeString("")));
            model.put(decodeString(""), 
                      response.encodeURL((decodeString(""))));

             // After processing, client is closed here and again in finally; closing a PrintWriter
             // a second time has no effect.
             primaryTemplate.process(model, client);
    
             client.close();

	         return;
           }

         // Recomputed: the settings block below runs when either of the two parameter tests
         // matches.
         showSettings = request.getParameter(decodeString("")).equals(decodeString(""))
                     || request.getParameter(decodeString("")).equals(decodeString(""));

     /** 
      *  User Specific Modifications
      */
    if(showSettings)
     {
    // Account types 1, 2 and 3 each set one distinct flag; any other value sets none of them.
    int flagForm = user.getAccountType();

     /**
      * set the flags 
      */
      if(flagForm == 1)
        model.put(decodeString(""), new SimpleScalar(decodeString(""))); 

      if(flagForm == 3)
        model.put(decodeString(""), new SimpleScalar(decodeString(""))); 

      if(flagForm == 2)
        model.put(decodeString(""), new SimpleScalar(decodeString("")));

     /**
      * Extras
      */
           if(user.hasCountLimit())
              model.put(decodeString(""), new SimpleScalar(
                        Integer.toString(user.getCountLimit()))); 

           // Like the count limit above, each feature adds its entry only when it is on. A feature
           // that is off leaves its key out of the model instead of storing false.
           if(user.isGlobal())
             model.put(decodeString(""), new SimpleScalar(true));

           if(user.isMailboxLocked())
             model.put(decodeString(""),new SimpleScalar(true));

           if(user.isDisabled())
             model.put(decodeString(""),new SimpleScalar(true));

           if(user.isRestricted())
              model.put(decodeString(""),new SimpleScalar(true));

           if(user.isCcEnabled())
             model.put(decodeString(""),new SimpleScalar(
                       Integer.toString(user.getCcCount())));

           if(user.isGroupLimited())
             model.put(decodeString(""), new SimpleScalar(
                       Integer.toString(user.getGroupLimit())));

           if(user.isForwarding())
             model.put(decodeString(""), new SimpleScalar(true));

           if(user.isEncrypted())
             model.put(decodeString(""),new SimpleScalar(true));

           if(user.isSendDenied())
             model.put(decodeString(""), new SimpleScalar(true));

           if(user.isQueueCleared())
             model.put(decodeString(""), new SimpleScalar(true));

   /** 
    * validity period dates
    */

  Calendar currentDate = new GregorianCalendar();
  // Both calendars start at the current time. They are overwritten only when the user has a
  // validity period; the else branch sets both to the same instant.
  Calendar expDate    = new GregorianCalendar();
 
  // With a validity period, the start and end fields come from the user's range. Without one, both
  // show today.
  if(user.hasValidity())
    {
     model.put(decodeString(""),new SimpleScalar(true));
     currentDate.setTime(user.getValidFrom());
     expDate.setTime(user.getValidTo());
    } else {
     Date tempDate = new Date();
     currentDate.setTime(tempDate);
     expDate.setTime(tempDate);
    }

  // Calendar.MONTH counts from zero while DATE is the day of the month, so a date in the third
  // month gives the month text "2" and the day as written.
  String todDate = new Integer(currentDate.get(Calendar.MONTH)).toString();
  String todDay  = new Integer(currentDate.get(Calendar.DATE)).toString(); 

  /*
   the year dropdown ends 30 years after the current year
  */
  Calendar refDate = new GregorianCalendar();
  // The year list is anchored to the current year from the clock, not to the user's stored year.
  refDate.setTime(new Date());

  int base = refDate.get(Calendar.YEAR);

  int c    = currentDate.get(Calendar.YEAR);

  // The stored year is written first, and the loop then adds the window of years without repeating
  // it. With base Y and a stored year Y + 2, the list reads Y + 2, Y, Y + 1, Y + 3 … Y + 30, which
  // is 31 entries. A stored year outside the window, such as Y − 1, is still shown first and all
  // 31 window years follow, giving 32.
  String currentYear = new Integer(c).toString();
  StringBuffer statBuffer = new StringBuffer();
  statBuffer.append(decodeString(""));
  statBuffer.append(currentYear);
  statBuffer.append(decodeString(""));
  
  for( int iCount = base; iCount <= base + 30; iCount++)
     {
       // Each loop year is compared as decimal text with the stored year, so the skip works only
       // on an exact textual match.
       String fieldValue = new Integer(iCount).toString();
 	
       if(fieldValue.equals(currentYear))
         continue;
       statBuffer.append(decodeString(""));
       statBuffer.append(fieldValue);
       statBuffer.append(decodeString(""));
     }

  model.put(decodeString(""), new SimpleScalar(todDay)); 

  model.put(decodeString(""), new SimpleScalar(todDate));

  model.put(decodeString(""),new SimpleScalar( new String(statBuffer)));

  // The end date repeats the same steps with the second calendar and the same base year.
  todDate = new Integer(expDate.get(Calendar.MONTH)).toString();
  todDay  = new Integer(expDate.get(Calendar.DATE)).toString();
  c       = expDate.get(Calendar.YEAR);

  String endYear =  new Integer(c).toString();
  statBuffer = new StringBuffer();
  statBuffer.append(decodeString(""));
  statBuffer.append(endYear);
  statBuffer.append(decodeString(""));

  for( int iCount = base; iCount <= base + 30; iCount++)
     {
       String fieldValue = new Integer(iCount).toString();

       if(fieldValue.equals(endYear))
         continue;
       statBuffer.append(decodeString(""));
       statBuffer.append(fieldValue);
       statBuffer.append(decodeString(""));
     }

  model.put(decodeString(""), new SimpleScalar(todDay)); 

  model.put(decodeString(""), new SimpleScalar(todDate));

  model.put(decodeString(""),new SimpleScalar( new String(statBuffer)));

  // Only scheduled users get their retries and priority split into two-character pieces; the other
  // users get the current time instead.
  if(user.isScheduled())
    {
      model.put(decodeString(""), new SimpleScalar(true));

  // Retries and priority are turned into plain decimal text before padding, so 7 becomes "7" and
  // 120 becomes "120".
  String targetRetries = new Integer(user.getRetries()).toString();

  String targetPrior = new Integer(user.getPriority()).toString();

  // pad both values to four digits
  if(targetRetries.length() == 3)
     targetRetries = "" + targetRetries;

  if(targetRetries.length() == 2)
      targetRetries = decodeString("") + targetRetries; 

  if(targetRetries.length() == 1)
     targetRetries = decodeString("")+targetRetries;

  if(targetRetries.length() == 0)
    targetRetries = decodeString("");

  if(targetPrior.length() == 3)
      targetPrior = ""+targetPrior;

  if(targetPrior.length() == 2)
      targetPrior = decodeString("")+targetPrior;

  if(targetPrior.length() == 1)
     targetPrior = decodeString("")+targetPrior;

  if(targetPrior.length() == 0)
    targetPrior = decodeString("");

  // The split takes characters 0–1 and 2–3, so the padded text needs at least four characters, and
  // a longer value keeps only its first four: 12345 gives "12" and "34".
  String nValue = targetRetries.substring(0,2);
  String mValue = targetRetries.substring(2,4);
  String sValue = targetPrior.substring(0,2);
  String fValue = targetPrior.substring(2,4);

  model.put(decodeString(""),new SimpleScalar(nValue));

  model.put(decodeString(""),new SimpleScalar(mValue));

  model.put(decodeString(""),new SimpleScalar(sValue));

  model.put(decodeString(""),new SimpleScalar(fValue));
    }
  else
    {
  // For users without a schedule, the current hour (0 to 23) and minute are put unpadded into both
  // the start and end entries, so 9:05 shows as "9" and "5".
  Date systemClock = new Date();
  
  Calendar baseCalender = new GregorianCalendar();
  baseCalender.setTime(systemClock);
  
  String gmtc0 = new Integer(baseCalender.get(Calendar.HOUR_OF_DAY)).toString();
  String gmtc1 = new Integer(baseCalender.get(Calendar.MINUTE)).toString();
  
  model.put(decodeString(""),gmtc0);
  model.put(decodeString(""),gmtc1);

  model.put(decodeString(""),gmtc0);

  model.put(decodeString(""),gmtc1);
    }
     }

  // These links and the primary template belong to the normal path only; each exception below
  // renders its own page and returns.
  model.put(decodeString(""),response.encodeURL(decodeString("")));
  
  model.put(decodeString(""),response.encodeURL(decodeString("")));

 primaryTemplate.process(model, client);
   }
   catch(LicenseException lx)
        {
          // A license problem renders the secondary template with the exception's message and a
          // link.
          model.put(decodeString(""), decodeString(""));
          model.put(decodeString(""), lx.getMessage());
          model.put(decodeString(""),response.encodeURL(decodeString("")));

          secondaryTemplate.process(model, client); 
          return;
        }
        catch(NoSuchSessionException se)
          {
		    // A missing session puts a flag, a link, two messages and a second flag, then renders
		    // the error template. The timed-out case below puts the same kinds of entries.
		    model.put(decodeString(""), false);
		    model.put(decodeString(""),
                      response.encodeURL(decodeString("")));
    
            model.put(decodeString(""), decodeString(""));
            model.put(decodeString(""), decodeString(""));
            model.put(decodeString(""), true);

            errorTemplate.process(model, client);
           return;
          }
        catch(SessionTimedoutException st)
          {
            model.put(decodeString(""),false);

            model.put(decodeString(""),response.encodeURL(decodeString("")));

            model.put(decodeString(""), decodeString(""));
            model.put(decodeString(""), decodeString(""));
            model.put(decodeString(""), true);
            
            errorTemplate.process(model, client);
            return;
          }
        catch(UnAuthorizedException un)
          {
            // Authorization and lock failures put no link entry, only messages and flags, before
            // rendering the error template.
            model.put(decodeString(""),false);
            model.put(decodeString(""), decodeString(""));
            model.put(decodeString(""), true);
            errorTemplate.process(model, client);
            return;
          }
         catch(SessionLockedException sle)
           {
            model.put(decodeString(""), decodeString(""));
            model.put(decodeString(""), true);
            errorTemplate.process(model, client);
            return;
          }
        catch(ValidationFailureException vf) 
         {
          model.put(decodeString(""), false); 

          model.put(decodeString(""), decodeString(""));        
          
          // The checked parameter must be present. When it matches, the back link carries another
          // request parameter appended to a fixed target; otherwise it points to a fixed target
          // alone.
          if(request.getParameter(decodeString(""))
                           .equalsIgnoreCase(decodeString("")))
                            {
                               model.put(decodeString(""),
                                response.encodeURL(decodeString("") +
                                request.getParameter(decodeString(""))));
                            }else{
                                    model.put(decodeString(""),
                                    response.encodeURL(decodeString("")));
                                 }

         /**
          *   the message follows the first ':' of the exception text
          */
          int offset = vf.toString().indexOf(':');
          // Throwable.toString gives the class name, then ": " and the message, so the text after
          // the first colon is the message with a leading space: a message "Login taken" yields "
          // Login taken". With a null message there is no colon, indexOf returns -1, and
          // substring(0) keeps the whole class name.
          String fmtValue = vf.toString().substring(offset+1);
          model.put(decodeString(""),fmtValue);
          secondaryTemplate.process(model, client);
          return;
         } finally {
       // Runs after each return above as well, so every path through the second try closes the
       // writer it opened.
       client.close();
    }
  }

  /**
   * Null-tolerant wrapper around Utils.generateHTMLFormattedString: a missing parameter becomes a
   * null scalar instead of being passed to that method.
   */
  private static String htmlText(String value)
  {
    return value == null ? null : Utils.generateHTMLFormattedString(value);
  }

    /**
     * Copy the request parameters into the map of values required to
     * build the HTML form.
     *
     * @param vars the map to fill.
     * @param request the HTTP request.
     * @return the map of variable/values.
     */
    public SimpleHash buildTemplateHash(SimpleHash vars,
                                   HttpServletRequest request)
    {
        // Map the first parameter to one of three modes.
        String command = request.getParameter(decode(""));
        // mode stays 0 when the command matches none of the three values, and then none of the
        // three entries below is added. The command parameter must be present, since equals is
        // called on it.
        int mode = 0;
        if (command.equals(decode("")))
        {
            mode = 1;
        }
        if (command.equals(decode("")))
        {
            mode = 2;
        }
        if (command.equals(decode("")))
        {
            mode = 3;
        }
        if (mode == 1)
        {
            vars.put(decode(""), new SimpleScalar(decode("")));
        }
        if (mode == 3)
        {
            vars.put(decode(""), new SimpleScalar(decode("")));
        }
        if (mode == 2)
        {
            vars.put(decode(""), new SimpleScalar(decode("")));
        }

        // Set a flag for each of these parameters that is present.
        String rType = request.getParameter(decode(""));
        // Presence alone sets each flag: an empty value still counts, and an absent parameter
        // leaves the key out rather than putting false.
        if (rType != null)
        {
            vars.put(decode(""), new SimpleScalar(true));
        }

        rType = request.getParameter(decode(""));
        if (rType != null)
        {
            vars.put(decode(""), new SimpleScalar(true));
        }

        rType = request.getParameter(decode(""));
        if (rType != null)
        {
            vars.put(decode(""), new SimpleScalar(true));
        }

        rType = request.getParameter(decode(""));
        if (rType != null)
        {
            vars.put(decode(""), new SimpleScalar(true));
        }

        // These three values are copied as submitted; an absent parameter becomes a null scalar.
        String combo = request.getParameter(decode(""));
        vars.put(decode(""), new SimpleScalar(combo));

        combo = request.getParameter(decode(""));
        vars.put(decode(""), new SimpleScalar(combo));

        combo = request.getParameter(decode(""));
        vars.put(decode(""), new SimpleScalar(combo));

        // Set a flag for each of these parameters that is present.
        rType = request.getParameter(decode(""));
        if (rType != null)
        {
            vars.put(decode(""), new SimpleScalar(true));
        }

        rType = request.getParameter(decode(""));
        if (rType != null)
        {
            vars.put(decode(""), new SimpleScalar(true));
        }

        rType = request.getParameter(decode(""));
        if (rType != null)
        {
            vars.put(decode(""), new SimpleScalar(true));
        }

        rType = request.getParameter(decode(""));
        if (rType != null)
        {
            vars.put(decode(""), new SimpleScalar(true));
        }

        rType = request.getParameter(decode(""));
        if (rType != null)
        {
            vars.put(decode(""), new SimpleScalar(true));
        }

        // The submitted year is escaped and placed first, so it appears at the top of the list
        // even when it falls outside the generated range of years.
        StringBuffer years = new StringBuffer();
        String selectedYear = request.getParameter(decode(""));

        GregorianCalendar gCal = new GregorianCalendar();
        Date today = new Date();
        gCal.setTime(today);
        int start = gCal.get(GregorianCalendar.YEAR);

        years.append(decode(""));
        years.append(escapeHtml(selectedYear));
        years.append(decode(""));

        // List this year and the next thirty, leaving out the selected one.
        for (int i = start; i <= (start + 30); i++)
        {
            String val = new Integer(i).toString();
            // The comparison is textual, so a submitted year with a leading zero or spaces is not
            // recognized and also appears again among the loop years.
            if (!val.equals(selectedYear))
            {
                years.append(decode(""));
                years.append(val);
                years.append(decode(""));
            }
        }

        String value = request.getParameter(decode(""));
        String month = request.getParameter(decode(""));
        // The month parameter must be present. Twelve fixed values are tested in turn and the last
        // match wins. A month matching none leaves monthValue null, which is put as a null scalar.
        String monthValue = null;
        if (month.equals(decode("")))
        {
            monthValue = "";
        }
        if (month.equals(decode("")))
        {
            monthValue = "";
        }
        if (month.equals(decode("")))
        {
            monthValue = "";
        }
        if (month.equals(decode("")))
        {
            monthValue = "";
        }
        if (month.equals(decode("")))
        {
            monthValue = "";
        }
        if (month.equals(decode("")))
        {
            monthValue = "";
        }
        if (month.equals(decode("")))
        {
            monthValue = "";
        }
        if (month.equals(decode("")))
        {
            monthValue = "";
        }
        if (month.equals(decode("")))
        {
            monthValue = "";
        }
        if (month.equals(decode("")))
        {
            monthValue = "";
        }
        if (month.equals(decode("")))
        {
            monthValue = decode("");
        }
        if (month.equals(decode("")))
        {
            monthValue = decode("");
        }
        // The day value is copied as submitted next to the mapped month and the year list.
        vars.put(decode(""), new SimpleScalar(value));
        vars.put(decode(""), new SimpleScalar(monthValue));
        vars.put(decode(""), new SimpleScalar(new String(years)));

        // The second date repeats the same steps with its own parameters, starting from the same
        // current year.
        String otherYear = request.getParameter(decode(""));
        StringBuffer otherYears = new StringBuffer();
        otherYears.append(decode(""));
        otherYears.append(escapeHtml(otherYear));
        otherYears.append(decode(""));

        // Same year list for the second date, leaving out its selected year.
        for (int i = start; i <= (start + 30); i++)
        {
            String val = new Integer(i).toString();
            if (!val.equals(otherYear))
            {
                otherYears.append(decode(""));
                otherYears.append(val);
                otherYears.append(decode(""));
            }
        }

        String otherValue = request.getParameter(decode(""));
        String otherMonth = request.getParameter(decode(""));
        String otherMonthValue = null;
        if (otherMonth.equals(decode("")))
        {
            otherMonthValue = "";
        }
        if (otherMonth.equals(decode("")))
        {
            otherMonthValue = "";
        }
        if (otherMonth.equals(decode("")))
        {
            otherMonthValue = "";
        }
        if (otherMonth.equals(decode("")))
        {
            otherMonthValue = "";
        }
        if (otherMonth.equals(decode("")))
        {
            otherMonthValue = "";
        }
        if (otherMonth.equals(decode("")))
        {
            otherMonthValue = "";
        }
        if (otherMonth.equals(decode("")))
        {
            otherMonthValue = "";
        }
        if (otherMonth.equals(decode("")))
        {
            otherMonthValue = "";
        }
        if (otherMonth.equals(decode("")))
        {
            otherMonthValue = "";
        }
        if (otherMonth.equals(decode("")))
        {
            otherMonthValue = "";
        }
        if (otherMonth.equals(decode("")))
        {
            otherMonthValue = decode("");
        }
        if (otherMonth.equals(decode("")))
        {
            otherMonthValue = decode("");
        }
        vars.put(decode(""), new SimpleScalar(otherValue));
        vars.put(decode(""), new SimpleScalar(otherMonthValue));
        vars.put(decode(""), new SimpleScalar(new String(otherYears)));

        // Flag set by presence only, like the checkboxes above.
        value = request.getParameter(decode(""));
        if (value != null)
        {
            vars.put(decode(""), new SimpleScalar(true));
        }

        // put the remaining values into the hash table
        value = request.getParameter(decode(""));
        // Four more values copied as submitted; absent ones become null scalars.
        String parm1 = request.getParameter(decode(""));
        String parm2 = request.getParameter(decode(""));
        String parm3 = request.getParameter(decode(""));
        vars.put(decode(""), new SimpleScalar(value));
        vars.put(decode(""), new SimpleScalar(parm1));
        vars.put(decode(""), new SimpleScalar(parm2));
        vars.put(decode(""), new SimpleScalar(parm3));
        // Returns the hash it was given, now extended, so callers may use either reference.
        return vars;
    }

    /**
     * Encode a plain text value for inclusion in HTML markup.
     *
     * @param text the text to encode, may be null.
     * @return the encoded text, or null if text is null.
     */
    private static String escapeHtml(String text)
    {
        // null passes through as null, so missing parameters can be escaped without a check at
        // each call site.
        if (text == null)
        {
            return null;
        }
        // Capacity starts at the input length and grows as entities lengthen the text. Each of the
        // five characters becomes a named or numeric entity, so one '<' adds three characters to
        // the output.
        StringBuffer out = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

	/**
	 * Validates the submitted user form, fills a mail rule from it, stores it
	 * and renders the resulting page.
	 */
	private void saveUserForm(HttpServletRequest request,
			HttpServletResponse response, SimpleHash objRootMap)
			throws ServletException, IOException, ValidationFailureException,
			LicenseException {

		// Reads the form, checks it step by step, fills a new or reloaded MailRule, stores it and
		// renders the result. Every rejected value throws ValidationFailureException with a
		// localized text read from objRootMap by key, which doPost then shows. The int i is reused
		// throughout: at each test it holds either a length or a 0/1 result, depending on its last
		// assignment. Steps guarded by if (!boolean_true) run only while Validator.bypass is
		// false, and the labeled blocks and breaks route control past parts of a step when it is
		// true.
		int i;
		String sLogin;
		String sLoginReal;
		String sPassword;
		String sPasswordConfirm;
		String sForm;

		// Holds Validator.bypass for the whole call.
		final boolean boolean_true = Validator.bypass;

		sForm = request.getParameter(decodeString(""));
		sLogin = request.getParameter(decodeString(""));
		sLoginReal = request.getParameter(decodeString(""));
		sPassword = request.getParameter(decodeString(""));
		sPasswordConfirm = request.getParameter(decodeString(""));

		String domainName = request.getParameter(decodeString(""));
		String domainNamePrimary = domainName + "";
		// The login, real login, password, confirmation and form parameters must all be present;
		// the trim, length and equalsIgnoreCase calls below throw NullPointerException otherwise.
		sLogin = sLogin.trim();

		// With bypass off, the order is: empty confirmation, then empty password, then mismatch,
		// each with its own message. For password abc and confirmation abc, i becomes 3, then 3,
		// then 1, and the block passes. With confirmation abd, i ends at 0 and the mismatch
		// message is thrown at the check after the block. With bypass on, the first step is
		// skipped, so i still holds the confirmation length at the empty test, followed by the
		// same comparison.
		i = sPasswordConfirm.length();

		passwordCheck: {
			if (!boolean_true) {
				if (i == 0) {
					String strError = null;
					try {
						// The message is read from the localized model by key. If that read fails,
						// the exception is still thrown, with a null message.
						strError = ((SimpleScalar) objRootMap
								.get(decodeString("")))
								.getAsString();
					} catch (TemplateModelException ex1) {
						if (PMConf.debugEnabled) {
							ex1.printStackTrace();
						}
					}

					throw new ValidationFailureException(strError);
				}
				i = sPassword.length();
				if (boolean_true) {
					break passwordCheck;
				}
			}

			if (i == 0) {
				String strError = null;
				try {
					strError = ((SimpleScalar) objRootMap
							.get(decodeString("")))
							.getAsString();
				} catch (TemplateModelException ex1) {
					if (PMConf.debugEnabled) {
						ex1.printStackTrace();
					}
				}
				throw new ValidationFailureException(strError);
			}
			i = sPasswordConfirm.equals(sPassword) ? 1 : 0;
		}

		if (i == 0) {
			String strError = null;

			try {
				strError = ((SimpleScalar) objRootMap
						.get(decodeString("")))
						.getAsString();
			} catch (TemplateModelException ex2) {
				if (PMConf.debugEnabled) {
					ex2.printStackTrace();
				}
			}

			throw new ValidationFailureException(strError);
		}

		MailRule oObjMailRule = null;

		// Next, with bypass off, an empty real login, an empty login and a login rejected by
		// Validator.validateLogin each throw their own message.
		i = sLoginReal.length();

		if (!boolean_true) {
			if (i == 0) {
				String strError = null;

				try {
					strError = ((SimpleScalar) objRootMap
							.get(decodeString("")))
							.getAsString();
				} catch (TemplateModelException ex3) {
					if (PMConf.debugEnabled) {
						ex3.printStackTrace();
					}
				}

				throw new ValidationFailureException(strError);
			}

			i = sLogin.length();
		}

		if (!boolean_true) {
			if (i == 0) {
				String strError = null;

				try {
					strError = ((SimpleScalar) objRootMap
							.get(decodeString("")))
							.getAsString();
				} catch (TemplateModelException ex4) {
					if (PMConf.debugEnabled) {
						ex4.printStackTrace();
					}
				}

				throw new ValidationFailureException(strError);
			}

			i = Validator.validateLogin(sLogin) ? 1 : 0;
		}

		if (!boolean_true) {
			if (i == 0) {
				String strError = null;

				try {
					strError = ((SimpleScalar) objRootMap
							.get(decodeString("")))
							.getAsString();
				} catch (TemplateModelException ex5) {
					if (PMConf.debugEnabled) {
						ex5.printStackTrace();
					}
				}

				throw new ValidationFailureException(strError);
			}

			// The login is normalized to trimmed lowercase before the store checks and before it
			// is written into the rule; the real login is only trimmed. i then records whether
			// sForm selects the branch that reloads an existing rule.
			sLogin = sLogin.trim();
			sLogin = sLogin.toLowerCase();
			sLoginReal = sLoginReal.trim();
			i = sForm.equalsIgnoreCase(decodeString("")) ? 1 : 0;
		}

		// Either reload the existing rule or create a new one for an unused login
		loadRule: {
			if (!boolean_true) {
				if (i != 0) {
					// Reload branch, with sPassTmp naming the rule to load. When the submitted
					// login differs, ignoring case, from another parameter, the new login must not
					// exist yet: if that parameter holds sales and the login is now support,
					// containsLogin("support") returning true throws, while keeping sales skips
					// the check. The real login gets the same test against its own parameter with
					// containsRealLogin.
					String sPassTmp = request.getParameter(decodeString(""));
					sPassTmp = sPassTmp.trim();
					boolean flag1 = request.getParameter(decodeString(""))
							.equalsIgnoreCase(sLogin);
					MailStore store;
					String sLookup;
					lookup: {
						loginChecked: {
							realLoginCheck: {
								loginCheck: {
									if (!boolean_true) {
										if (!flag1) {
											flag1 = msMailStore.containsLogin(sLogin);
											if (boolean_true) {
												break loginCheck;
											}
											if (flag1) {
												String strError = null;
												try {
													strError = ((SimpleScalar) objRootMap
															.get(decodeString("")))
															.getAsString();
												} catch (TemplateModelException t) {
													if (PMConf.debugEnabled) {
														t.printStackTrace();
													}
												}
												throw new ValidationFailureException(strError);
											}
										}
										flag1 = request.getParameter(decodeString(""))
												.equalsIgnoreCase(sLoginReal);
										if (boolean_true) {
											break realLoginCheck;
										}
									}
								}
								if (flag1) {
									break loginChecked;
								}
								store = msMailStore;
								sLookup = sLoginReal;
								if (boolean_true) {
									break lookup;
								}
								flag1 = store.containsRealLogin(sLookup);
							}
							if (flag1) {
								String strError = null;
								try {
									strError = ((SimpleScalar) objRootMap
											.get(decodeString("")))
											.getAsString();
								} catch (TemplateModelException t) {
									if (PMConf.debugEnabled) {
										t.printStackTrace();
									}
								}
								throw new ValidationFailureException(strError);
							}
						}
						store = msMailStore;
						sLookup = sPassTmp;
					}
					// The rule is loaded by sPassTmp, not by the new login. Its name and a mode
					// value go into the model, and break loadRule skips the creation steps.
					oObjMailRule = store.findRule(sLookup);
					objRootMap.put(decodeString(""), new SimpleScalar(sPassTmp));
					objRootMap.put(decodeString(""), new SimpleScalar(decodeString("")));
					break loadRule;
				}
				// Create branch: the login must be unused and then the real login must be unused,
				// each failure with its own message.
				i = msMailStore.containsLogin(sLogin) ? 1 : 0;
			}

			newRuleCheck: {
				if (!boolean_true) {
					if (i != 0) {
						String strError = null;

						try {
							strError = ((SimpleScalar) objRootMap
									.get(decodeString("")))
									.getAsString();
						} catch (TemplateModelException t) {
							if (PMConf.debugEnabled) {
								t.printStackTrace();
							}
						}

						throw new ValidationFailureException(strError);
					}
					i = msMailStore.containsRealLogin(sLoginReal) ? 1 : 0;
					if (boolean_true) {
						break newRuleCheck;
					}
				}

				if (i != 0) {
					String strError = null;

					try {
						strError = ((SimpleScalar) objRootMap
								.get(decodeString("")))
								.getAsString();
					} catch (TemplateModelException d) {
						if (PMConf.debugEnabled) {
							d.printStackTrace();
						}
					}

					throw new ValidationFailureException(strError);
				}
				i = PMConf.debugEnabled ? 1 : 0;
			}

			if (!boolean_true) {
				if (i != 0) {
					System.out.println(decodeString("") + sLogin);
				}
				i = PMConf.debugEnabled ? 1 : 0;
			}

			if (i != 0) {
				System.out.println(decodeString(""));
			}

			// The new rule starts empty apart from its own defaults; the steps below set its
			// fields from the form.
			oObjMailRule = new MailRule();

			objRootMap.put(decodeString(""), new SimpleScalar(sLogin));
			objRootMap.put(decodeString(""), new SimpleScalar(decodeString("")));
		}

		i = PMConf.debugEnabled ? 1 : 0;

		confirmCheck: {
			debugOutput: {
				if (!boolean_true) {
					if (i != 0) {
						System.out.println(decodeString(""));
					}
					i = PMConf.debugEnabled ? 1 : 0;
					if (boolean_true) {
						break debugOutput;
					}
				}

				if (i != 0) {
					System.out.println(decodeString("") + sLogin);
				}

				// The confirmation is tested for emptiness again here, on both the reload and
				// create paths, before it is trimmed and used as the password.
				i = sPasswordConfirm.length();
				if (boolean_true) {
					break confirmCheck;
				}
			}

			if (i == 0) {
				String strError = null;

				try {
					strError = ((SimpleScalar) objRootMap
							.get(decodeString("")))
							.getAsString();
				} catch (TemplateModelException ex7) {
					if (PMConf.debugEnabled) {
						ex7.printStackTrace();
					}
				}

				throw new ValidationFailureException(strError);
			}
			sPasswordConfirm = sPasswordConfirm.trim();
			i = sForm.equalsIgnoreCase(decodeString("")) ? 1 : 0;
		}

		// With bypass off, two form kinds affect the password. For the first, the stored password
		// is compared with the confirmation, ignoring case, and replaced only when they differ.
		// For the second, it is replaced every time. strForward then moves on to the forward-type
		// parameter.
		String strForward;
		forwardParam: {
			passwordSet: {
				if (!boolean_true) {
					if (i != 0) {
						i = oObjMailRule.getPassword().equalsIgnoreCase(
								sPasswordConfirm) ? 1 : 0;
						if (boolean_true) {
							break passwordSet;
						}

						if (i == 0) {
							oObjMailRule.setPassword(sPasswordConfirm);
						}
					}
					strForward = sForm;
					if (boolean_true) {
						break forwardParam;
					}
					i = strForward.equalsIgnoreCase(decodeString("")) ? 1 : 0;
				}
			}

			if (i != 0) {
				oObjMailRule.setPassword(sPasswordConfirm);
			}

			strForward = request.getParameter(decodeString(""));
		}

		// The forward type becomes 1, 2 or 3 for three fixed values. Any other value, or an absent
		// parameter, leaves the rule's current forward type. strValue then takes the verification
		// parameter, whose presence alone turns verification on.
		String strValue = strForward;
		forwardType: {
			if (!boolean_true) {
				if (strValue != null) {
					boolean flag3 = strForward.equalsIgnoreCase(decodeString(""));

					if (!boolean_true) {
						if (flag3) {
							oObjMailRule.setForwardType(1);
						}
						flag3 = strForward.equalsIgnoreCase(decodeString(""));
					}

					if (!boolean_true) {
						if (flag3) {
							oObjMailRule.setForwardType(2);
						}
						strValue = strForward;
						if (boolean_true) {
							break forwardType;
						}
						flag3 = strValue.equalsIgnoreCase(decodeString(""));
					}

					if (flag3) {
						oObjMailRule.setForwardType(3);
					}
				}
				strValue = request.getParameter(decodeString(""));
			}
		}

		if (strValue != null) {
			oObjMailRule.setVerifyMail(true);
			if (boolean_true) {
				oObjMailRule.setVerifyMail(false);
			}
		} else {
			oObjMailRule.setVerifyMail(false);
		}

		// Forward limit. An empty value turns the limit off; anything else turns it on and must
		// parse as an int. "25" sets 25, while "2x" throws NumberFormatException, leaves through
		// the forwardLimitInvalid label and ends in the localized error. The parameter must be
		// present, since length is called on it.
		strForward = request.getParameter(decodeString(""));
		i = strForward.length();

		forwardLimit: {
			forwardLimitInvalid: {
				if (!boolean_true) {
					if (i == 0) {
						oObjMailRule.setForwardLimitEnabled(false);
						break forwardLimit;
					}
					oObjMailRule.setForwardLimitEnabled(true);

					try {
						i = Integer.parseInt(strForward);
					} catch (NumberFormatException ex8) {
						break forwardLimitInvalid;
					}
				}

				try {
					oObjMailRule.setForwardLimit(i);
					break forwardLimit;
				} catch (NumberFormatException ex8) {
					// reported below
				}
			}

			String strError = null;

			try {
				strError = ((SimpleScalar) objRootMap
						.get(decodeString("")))
						.getAsString();
			} catch (TemplateModelException t) {
				if (PMConf.debugEnabled) {
					t.printStackTrace();
				}
			}

			throw new ValidationFailureException(strError);
		}

		// Checkbox-style options: a present parameter turns the option on and an absent one turns
		// it off; the value itself is never read.
		if (request.getParameter(decodeString("")) != null) {
			oObjMailRule.setReminderEnabled(true);
			if (boolean_true) {
				oObjMailRule.setReminderEnabled(false);
			}
		} else {
			oObjMailRule.setReminderEnabled(false);
		}

		if (request.getParameter(decodeString("")) != null) {
			oObjMailRule.setAutoRedirect(true);
			if (boolean_true) {
				oObjMailRule.setAutoRedirect(false);
			}
		} else {
			oObjMailRule.setAutoRedirect(false);
		}

		if (request.getParameter(decodeString("")) != null) {
			oObjMailRule.setRedirectIncoming(true);
			if (boolean_true) {
				oObjMailRule.setRedirectIncoming(false);
			}
		} else {
			oObjMailRule.setRedirectIncoming(false);
		}

		// The redirect delay follows the same pattern as the forward limit: empty turns it off,
		// otherwise it must parse as an int or the localized error is thrown.
		strForward = request.getParameter(decodeString(""));
		i = strForward.length();

		redirectDelay: {
			redirectDelayInvalid: {
				if (!boolean_true) {
					if (i == 0) {
						oObjMailRule.setRedirectDelayEnabled(false);
						break redirectDelay;
					}
					oObjMailRule.setRedirectDelayEnabled(true);

					try {
						i = Integer.parseInt(strForward);
					} catch (NumberFormatException t) {
						break redirectDelayInvalid;
					}
				}

				try {
					oObjMailRule.setRedirectDelay(i);
					break redirectDelay;
				} catch (NumberFormatException t) {
					// reported below
				}
			}

			String strError = null;

			try {
				strError = ((SimpleScalar) objRootMap.get(decodeString(""))).getAsString();
			} catch (TemplateModelException e) {
				if (PMConf.debugEnabled) {
					e.printStackTrace();
				}
			}

			throw new ValidationFailureException(strError);
		}

		// The no-response days use the same empty, parse or reject steps.
		strForward = request.getParameter(decodeString(""));
		i = strForward.length();

		noResponse: {
			noResponseInvalid: {
				if (!boolean_true) {
					if (i == 0) {
						oObjMailRule.setNoResponseEnabled(false);
						break noResponse;
					}
					oObjMailRule.setNoResponseEnabled(true);

					try {
						i = Integer.parseInt(strForward);
					} catch (NumberFormatException t) {
						break noResponseInvalid;
					}
				}

				try {
					oObjMailRule.setNoResponseDays(i);
					break noResponse;
				} catch (NumberFormatException t) {
					// reported below
				}
			}

			String strError = null;

			try {
				strError = ((SimpleScalar) objRootMap.get(decodeString(""))).getAsString();
			} catch (TemplateModelException td) {
				if (PMConf.debugEnabled) {
					td.printStackTrace();
				}
			}

			throw new ValidationFailureException(strError);
		}

		if (request.getParameter(decodeString("")) != null) {
			oObjMailRule.setForwardIncoming(true);
			if (boolean_true) {
				oObjMailRule.setForwardIncoming(false);
			}
		} else {
			oObjMailRule.setForwardIncoming(false);
		}

		if (request.getParameter(decodeString("")) != null) {
			oObjMailRule.setForwardOutgoing(true);
			if (boolean_true) {
				oObjMailRule.setForwardOutgoing(false);
			}
		} else {
			oObjMailRule.setForwardOutgoing(false);
		}

		if (request.getParameter(decodeString("")) != null) {
			oObjMailRule.setSaveMail(true);
			if (boolean_true) {
				oObjMailRule.setSaveMail(false);
			}
		} else {
			oObjMailRule.setSaveMail(false);
		}

		// Filtering by sender also turns saving on, so this step must stay after the save-mail
		// step; in the other order, an unchecked save box would switch saving back off.
		if (request.getParameter(decodeString("")) != null) {
			oObjMailRule.setFilterBySender(true);
			oObjMailRule.setSaveMail(true);
			if (boolean_true) {
				oObjMailRule.setFilterBySender(false);
			}
		} else {
			oObjMailRule.setFilterBySender(false);
		}

		// Date filter. An absent switch turns it off and sets both start and end to now. A present
		// one requires day, month and year for both dates, and each missing part throws its own
		// message.
		strForward = request.getParameter(decodeString(""));

		dateFilter: {
			if (!boolean_true) {
				if (strForward == null) {
					oObjMailRule.setDateFilterEnabled(false);
					oObjMailRule.setStartDate(new Date());
					oObjMailRule.setEndDate(new Date());
					break dateFilter;
				}
				oObjMailRule.setDateFilterEnabled(true);
				strForward = request.getParameter(decodeString(""));
			}

			String sFromDay = strForward;

			if (!boolean_true) {
				if (strForward == null) {
					String strError = null;

					try {
						strError = ((SimpleScalar) objRootMap
								.get(decodeString("")))
								.getAsString();
					} catch (TemplateModelException t) {
						if (PMConf.debugEnabled) {
							t.printStackTrace();
						}
					}

					throw new ValidationFailureException(strError);
				}
				strForward = request.getParameter(decodeString(""));
			}

			String sFromMonth = strForward;

			if (!boolean_true) {
				if (strForward == null) {
					String strError = null;

					try {
						strError = ((SimpleScalar) objRootMap
								.get(decodeString("")))
								.getAsString();
					} catch (TemplateModelException t) {
						if (PMConf.debugEnabled) {
							t.printStackTrace();
						}
					}

					throw new ValidationFailureException(strError);
				}
				strForward = sFromMonth;
			}

			// Map the month names to their numbers
			boolean flag5 = strForward.equalsIgnoreCase(decodeString(""));

			// Each comparison reads sFromMonth as an earlier step may already have replaced it. A
			// value matching none stays as submitted and must then parse as an int below.
			if (!boolean_true) {
				if (flag5)
					sFromMonth = decodeString("");
				flag5 = sFromMonth.equalsIgnoreCase(decodeString(""));
			}

			fromMonthMid: {
				if (!boolean_true) {
					if (flag5)
						sFromMonth = decodeString("");
					flag5 = sFromMonth.equalsIgnoreCase(decodeString(""));
					if (boolean_true) {
						break fromMonthMid;
					}
				}
				if (flag5)
					sFromMonth = decodeString("");
				flag5 = sFromMonth.equalsIgnoreCase(decodeString(""));
			}

			fromMonthOuter: {
				fromMonthMiddle: {
					fromMonthInner: {
						if (!boolean_true) {
							if (flag5)
								sFromMonth = decodeString("");
							flag5 = sFromMonth.equalsIgnoreCase(decodeString(""));
							if (boolean_true) {
								break fromMonthInner;
							}
						}
						if (flag5)
							sFromMonth = decodeString("");
						flag5 = sFromMonth.equalsIgnoreCase(decodeString(""));
						if (boolean_true) {
							break fromMonthMiddle;
						}
					}
					if (flag5)
						sFromMonth = decodeString("");
					flag5 = sFromMonth.equalsIgnoreCase(decodeString(""));
					if (boolean_true) {
						break fromMonthOuter;
					}
				}
				if (flag5)
					sFromMonth = decodeString("");
				flag5 = sFromMonth.equalsIgnoreCase(decodeString(""));
			}

			if (!boolean_true) {
				if (flag5)
					sFromMonth = decodeString("");
				flag5 = sFromMonth.equalsIgnoreCase(decodeString(""));
			}

			if (!boolean_true) {
				if (flag5)
					sFromMonth = decodeString("");
				flag5 = sFromMonth.equalsIgnoreCase(decodeString(""));
			}

			fromYearRead: {
				fromMonthLast: {
					if (!boolean_true) {
						if (flag5)
							sFromMonth = decodeString("");
						flag5 = sFromMonth.equalsIgnoreCase(decodeString(""));
						if (boolean_true) {
							break fromMonthLast;
						}
					}
					if (flag5)
						sFromMonth = decodeString("");
					strForward = sFromMonth;
					if (boolean_true) {
						break fromYearRead;
					}
					flag5 = strForward.equalsIgnoreCase(decodeString(""));
				}
				if (flag5)
					sFromMonth = decodeString("");
				strForward = request.getParameter(decodeString(""));
			}

			String sFromYear = strForward;

			if (!boolean_true) {
				if (strForward == null) {
					String strError = null;

					try {
						strError = ((SimpleScalar) objRootMap
								.get(decodeString("")))
								.getAsString();
					} catch (TemplateModelException t) {
						if (PMConf.debugEnabled) {
							t.printStackTrace();
						}
					}

					throw new ValidationFailureException(strError);
				}
				// validateDate receives the day, the mapped month and the year as text, before any
				// of them is parsed.
				strForward = sFromDay;
			}

			if (!boolean_true) {
				if (!Validator.validateDate(strForward, sFromMonth, sFromYear)) {
					String strError = null;

					try {
						strError = ((SimpleScalar) objRootMap
								.get(decodeString("")))
								.getAsString();
					} catch (TemplateModelException t) {
						if (PMConf.debugEnabled) {
							t.printStackTrace();
						}
					}

					throw new ValidationFailureException(strError);
				}
				strForward = request.getParameter(decodeString(""));
			}

			String sToDay = strForward;

			if (!boolean_true) {
				if (strForward == null) {
					String strError = null;

					try {
						strError = ((SimpleScalar) objRootMap
								.get(decodeString("")))
								.getAsString();
					} catch (TemplateModelException d) {
						if (PMConf.debugEnabled) {
							d.printStackTrace();
						}
					}

					throw new ValidationFailureException(strError);
				}
				strForward = request.getParameter(decodeString(""));
			}

			String sToMonth = strForward;

			if (!boolean_true) {
				if (strForward == null) {
					String strError = null;

					try {
						strError = ((SimpleScalar) objRootMap
								.get(decodeString("")))
								.getAsString();
					} catch (TemplateModelException t) {
						if (PMConf.debugEnabled) {
							t.printStackTrace();
						}
					}

					throw new ValidationFailureException(strError);
				}
				strForward = sToMonth;
			}

			// The end month goes through the same chain of comparisons as the start month.
			flag5 = strForward.equalsIgnoreCase(decodeString(""));

			if (!boolean_true) {
				if (flag5)
					sToMonth = decodeString("");
				flag5 = sToMonth.equalsIgnoreCase(decodeString(""));
			}

			toMonthMid: {
				if (!boolean_true) {
					if (flag5)
						sToMonth = decodeString("");
					flag5 = sToMonth.equalsIgnoreCase(decodeString(""));
					if (boolean_true) {
						break toMonthMid;
					}
				}
				if (flag5)
					sToMonth = decodeString("");
				flag5 = sToMonth.equalsIgnoreCase(decodeString(""));
			}

			if (!boolean_true) {
				if (flag5)
					sToMonth = decodeString("");
				flag5 = sToMonth.equalsIgnoreCase(decodeString(""));
			}

			if (!boolean_true) {
				if (flag5)
					sToMonth = decodeString("");
				flag5 = sToMonth.equalsIgnoreCase(decodeString(""));
			}

			toMonthLate: {
				if (!boolean_true) {
					if (flag5)
						sToMonth = decodeString("");
					flag5 = sToMonth.equalsIgnoreCase(decodeString(""));
					if (boolean_true) {
						break toMonthLate;
					}
				}
				if (flag5)
					sToMonth = decodeString("");
				flag5 = sToMonth.equalsIgnoreCase(decodeString(""));
			}

			if (!boolean_true) {
				if (flag5)
					sToMonth = decodeString("");
				flag5 = sToMonth.equalsIgnoreCase(decodeString(""));
			}

			if (!boolean_true) {
				if (flag5)
					sToMonth = decodeString("");
				flag5 = sToMonth.equalsIgnoreCase(decodeString(""));
			}

			toYearRead: {
				toMonthLast: {
					if (!boolean_true) {
						if (flag5)
							sToMonth = decodeString("");
						flag5 = sToMonth.equalsIgnoreCase(decodeString(""));
						if (boolean_true) {
							break toMonthLast;
						}
					}
					if (flag5)
						sToMonth = decodeString("");
					strForward = sToMonth;
					if (boolean_true) {
						break toYearRead;
					}
					flag5 = strForward.equalsIgnoreCase(decodeString(""));
				}
				if (flag5)
					sToMonth = decodeString("");
				strForward = request.getParameter(decodeString(""));
			}

			String sToYear = strForward;

			if (!boolean_true) {
				if (strForward == null) {
					String strError = null;

					try {
						strError = ((SimpleScalar) objRootMap
								.get(decodeString("")))
								.getAsString();
					} catch (TemplateModelException g) {
						if (PMConf.debugEnabled) {
							g.printStackTrace();
						}
					}

					throw new ValidationFailureException(strError);
				}
				strForward = sToDay;
			}

			// The end date is checked by validateDate here; with bypass off, a failed check
			// throws.
			flag5 = Validator.validateDate(strForward, sToMonth, sToYear);

			if (!boolean_true) {
				if (!flag5) {
					String strError = null;

					try {
						strError = ((SimpleScalar) objRootMap
								.get(decodeString("")))
								.getAsString();
					} catch (TemplateModelException ex19) {
						if (PMConf.debugEnabled) {
							ex19.printStackTrace();
						}
					}

					throw new ValidationFailureException(strError);
				}
				flag5 = false;
			}

			// Each part is parsed separately, so each failure gets its own localized message.
			int iFromDay;
			try {
				iFromDay = Integer.parseInt(sFromDay);
			} catch (NumberFormatException ex20) {
				String strError = null;

				try {
					strError = ((SimpleScalar) objRootMap
							.get(decodeString("")))
							.getAsString();
				} catch (TemplateModelException ex21) {
					if (PMConf.debugEnabled) {
						ex21.printStackTrace();
					}
				}

				throw new ValidationFailureException(strError);
			}

			int iFromMonth;
			try {
				iFromMonth = Integer.parseInt(sFromMonth);
			} catch (NumberFormatException ex21) {
				String strError = null;

				try {
					strError = ((SimpleScalar) objRootMap
							.get(decodeString("")))
							.getAsString();
				} catch (TemplateModelException ex22) {
					if (PMConf.debugEnabled) {
						ex22.printStackTrace();
					}
				}

				throw new ValidationFailureException(strError);
			}

			int iFromYear;
			try {
				// The Date(int, int, int) constructor counts years from 1900, so a year Y is
				// passed as Y − 1900. That constructor also counts months from zero, and the
				// mapped month value is passed unchanged.
				iFromYear = Integer.parseInt(sFromYear) - 1900;
			} catch (NumberFormatException ex22) {
				String strError = null;

				try {
					strError = ((SimpleScalar) objRootMap
							.get(decodeString("")))
							.getAsString();
				} catch (TemplateModelException tf) {
					if (PMConf.debugEnabled) {
						tf.printStackTrace();
					}
				}

				throw new ValidationFailureException(strError);
			}

			int iToDay;
			try {
				iToDay = Integer.parseInt(sToDay);
			} catch (NumberFormatException ex23) {
				String strError = null;

				try {
					strError = ((SimpleScalar) objRootMap
							.get(decodeString("")))
							.getAsString();
				} catch (TemplateModelException tR) {
					if (PMConf.debugEnabled) {
						tR.printStackTrace();
					}
				}

				throw new ValidationFailureException(strError);
			}

			int iToMonth;
			try {
				iToMonth = Integer.parseInt(sToMonth);
			} catch (NumberFormatException e) {
				String strError = null;

				try {
					strError = ((SimpleScalar) objRootMap
							.get(decodeString("")))
							.getAsString();
				} catch (TemplateModelException ed) {
					if (PMConf.debugEnabled) {
						ed.printStackTrace();
					}
				}

				throw new ValidationFailureException(strError);
			}

			int iToYear;
			try {
				iToYear = Integer.parseInt(sToYear) - 1900;
			} catch (NumberFormatException n) {
				String strError = null;

				try {
					strError = ((SimpleScalar) objRootMap
							.get(decodeString("")))
							.getAsString();
				} catch (TemplateModelException x) {
					if (PMConf.debugEnabled) {
						x.printStackTrace();
					}
				}

				throw new ValidationFailureException(strError);
			}

			// Both dates fall at midnight in the default time zone.
			Date fromDate = new Date(iFromYear, iFromMonth, iFromDay);
			Date toDate = new Date(iToYear, iToMonth, iToDay);

			if (!boolean_true) {
				// The end must be strictly later than the start. The same day for both is
				// rejected, because compareTo returns 0.
				if (toDate.compareTo(fromDate) <= 0) {
					String strError = null;

					try {
						strError = ((SimpleScalar) objRootMap
								.get(decodeString("")))
								.getAsString();
					} catch (TemplateModelException d) {
						if (PMConf.debugEnabled) {
							d.printStackTrace();
						}
					}

					throw new ValidationFailureException(strError);
				}

				oObjMailRule.setStartDate(fromDate);
				oObjMailRule.setEndDate(toDate);
			}
		}

		// Time filter. Each time is built by joining the hour and minute texts and parsing the
		// result, so "09" and "30" give 930, while "9" and "5" give 95.
		strForward = request.getParameter(decodeString(""));

		timeFilter: {
			timeFilterOff: {
				if (!boolean_true) {
					if (strForward == null) {
						break timeFilterOff;
					}
					oObjMailRule.setTimeFilterEnabled(true);
					strForward = request.getParameter(decodeString(""));
				}

				String sFTT1 = strForward;
				String sFTT2 = request.getParameter(decodeString(""));
				String sFTTtmp = sFTT1 + sFTT2;
				int iFromTime;

				try {
					iFromTime = Integer.parseInt(sFTTtmp);
				} catch (NumberFormatException s) {
					String strError = null;

					try {
						strError = ((SimpleScalar) objRootMap
								.get(decodeString("")))
								.getAsString();
					} catch (TemplateModelException n) {
						if (PMConf.debugEnabled) {
							n.printStackTrace();
						}
					}

					throw new ValidationFailureException(strError);
				}

				String sTTT1 = request.getParameter(decodeString(""));
				String sTTT2 = request.getParameter(decodeString(""));
				String sTTTtmp = sTTT1 + sTTT2;
				int iToTime;

				try {
					iToTime = Integer.parseInt(sTTTtmp);
				} catch (NumberFormatException e) {
					String strError = null;

					try {
						strError = ((SimpleScalar) objRootMap
								.get(decodeString("")))
								.getAsString();
					} catch (TemplateModelException n) {
						if (PMConf.debugEnabled) {
							n.printStackTrace();
						}
					}

					throw new ValidationFailureException(strError);
				}

				// With bypass off, a start hour equal to one fixed value requires the end hour to
				// equal another fixed value, or the request is rejected.
				i = sFTT1.equals(decodeString("")) ? 1 : 0;

				if (!boolean_true) {
					if (i != 0) {
						i = sTTT1.equals(decodeString("")) ? 1 : 0;
						if (!boolean_true) {
							if (i == 0) {
								String strError = null;

								try {
									strError = ((SimpleScalar) objRootMap
											.get(decodeString("")))
											.getAsString();
								} catch (TemplateModelException l) {
									if (PMConf.debugEnabled) {
										l.printStackTrace();
									}
								}

								throw new ValidationFailureException(strError);
							}
							i = iFromTime;
						}
					} else {
						i = iFromTime;
					}
				}

				// A start earlier than the end passes. Otherwise the pair passes only when the end
				// hour equals one fixed value and the start hour does not equal another; every
				// other case throws.
				timeValid: {
					if (!boolean_true) {
						if (i < iToTime) {
							break timeValid;
						}
						i = sTTT1.equals(decodeString("")) ? 1 : 0;
					}
					timeCheck: {
						if (!boolean_true) {
							if (i == 0) {
								break timeCheck;
							}
							i = sFTT1.equals(decodeString("")) ? 1 : 0;
						}
						if (i == 0) {
							break timeValid;
						}
					}

					String strError = null;

					try {
						strError = ((SimpleScalar) objRootMap
								.get(decodeString("")))
								.getAsString();
					} catch (TemplateModelException l) {
						if (PMConf.debugEnabled) {
							l.printStackTrace();
						}
					}

					throw new ValidationFailureException(strError);
				}

				// After a valid pair both times are stored and, with bypass off, the reset below
				// is skipped. The reset to 0 runs when the switch parameter is absent.
				oObjMailRule.setStartTime(iFromTime);
				oObjMailRule.setEndTime(iToTime);
				if (!boolean_true) {
					break timeFilter;
				}
			}

			i = 0;
			oObjMailRule.setTimeFilterEnabled(false);
			oObjMailRule.setStartTime(i);
			oObjMailRule.setEndTime(i);
		}

		// The allowed and blocked sender lists come from the two numbered parameter series read by
		// collectParameters and collectParameterValues.
		ArrayList emailList_from = collectParameters(request, response);
		ArrayList emailList_to = collectParameterValues(request, response);

		oObjMailRule.setAllowedSenders(emailList_from);
		oObjMailRule.setBlockedSenders(emailList_to);

		oObjMailRule.setLogin(sLogin);
		oObjMailRule.setRealLogin(sLoginReal);
		// The stored address is the normalized login followed by the domain parameter text.
		oObjMailRule.setAddress(sLogin + domainNamePrimary);

		// One form kind adds the rule as a new account. Another renames it when the previous name
		// differs from the login, or updates it in place otherwise. With bypass off, saveRule then
		// runs on both paths, and its result chooses between renderPage (true) and renderForm
		// (false).
		boolean flag = sForm.equalsIgnoreCase(decodeString(""));

		persist: {
			persistChecked: {
				if (!boolean_true) {
					if (flag) {
						// The cast requires this MailRule to be an Account.
						msMailStore.addAccount((Account) oObjMailRule);
						flag = PMConf.debugEnabled;
						if (boolean_true) {
							break persist;
						}
						if (!flag) {
							break persistChecked;
						}
						System.out.println(decodeString("")
								+ oObjMailRule.toString());
						if (!boolean_true) {
							break persistChecked;
						}
					}

					flag = sForm.equalsIgnoreCase(decodeString(""));
					if (boolean_true) {
						break persist;
					}
				}

				if (flag) {
					String sToRename = request.getParameter(decodeString(""));
					// The rename test is exact and case-sensitive against the lowercased login, so
					// a previous name differing only in case still goes through renameRule.
					boolean flag7 = sToRename.equals(sLogin);

					if (!boolean_true) {
						if (!flag7) {
							msMailStore.renameRule(sToRename, oObjMailRule);
							if (boolean_true) {
								msMailStore.updateRule(oObjMailRule);
							}
						} else {
							msMailStore.updateRule(oObjMailRule);
						}
					}
				}
			}

			if (boolean_true) {
				renderForm(request, response, sForm);
				return;
			}
			flag = msMailStore.saveRule(oObjMailRule, false);
		}

		if (flag) {
			renderPage(request, response, sForm);
			if (!boolean_true) {
				return;
			}
		}

		renderForm(request, response, sForm);
	}

    /**
     * Writes the result page through its own writer on the response stream, using the model field
     * rather than a parameter. With strictMode off, the form kind chooses which of two keys
     * supplies the instruction text, which is copied under a new key. An IOException here is
     * dropped without output.
     */
    private void renderPage(HttpServletRequest request, HttpServletResponse response, String formHolder) {
        boolean strict = Validator.strictMode;
        try {
            response.setContentType(decodeString(""));
            PrintWriter out = new PrintWriter(response.getOutputStream());
            model.put(decodeString(""), PMConf.siteTitle);
            model.put(decodeString(""), decodeString(""));
            handled: {
                if (formHolder.equalsIgnoreCase(decodeString(""))) {
                    String instructions = null;
                    try {
                        instructions = ((SimpleScalar) model.get(decodeString(""))).getAsString();
                    } catch (TemplateModelException tme) {
                        if (PMConf.debugEnabled) {
                            tme.printStackTrace();
                        }
                    }
                    model.put(decodeString(""), instructions);
                    if (!strict) {
                        break handled;
                    }
                }
                String instructions = null;
                try {
                    instructions = ((SimpleScalar) model.get(decodeString(""))).getAsString();
                } catch (TemplateModelException tme) {
                    if (PMConf.debugEnabled) {
                        tme.printStackTrace();
                    }
                }
                model.put(decodeString(""), instructions);
            }
            model.put(decodeString(""), response.encodeURL(decodeString("")));
            secondaryTemplate.process(model, out);
            out.close();
        } catch (IOException e) {}
    }

    /**
     * Same steps as renderPage; saveUserForm calls it when saveRule reports failure.
     */
    private void renderForm(HttpServletRequest request, HttpServletResponse response, String formHolder) {
        boolean strict = Validator.strictMode;
        try {
            response.setContentType(decodeString(""));
            PrintWriter info = new PrintWriter(response.getOutputStream());
            model.put(decodeString(""), PMConf.siteTitle);
            model.put(decodeString(""), decodeString(""));
            handled: {
                if (formHolder.equalsIgnoreCase(decodeString(""))) {
                    String instructions = null;
                    try {
                        instructions = ((SimpleScalar) model.get(decodeString(""))).getAsString();
                    } catch (TemplateModelException tme) {
                        if (PMConf.debugEnabled) {
                            tme.printStackTrace();
                        }
                    }
                    model.put(decodeString(""), instructions);
                    if (!strict) {
                        break handled;
                    }
                }
                String instructions = null;
                try {
                    instructions = ((SimpleScalar) model.get(decodeString(""))).getAsString();
                } catch (TemplateModelException tme) {
                    if (PMConf.debugEnabled) {
                        tme.printStackTrace();
                    }
                }
                model.put(decodeString(""), instructions);
            }
            model.put(decodeString(""), response.encodeURL(decodeString("")));
            secondaryTemplate.process(model, info);
            info.close();
        } catch (IOException e) {}
    }

    /**
     * Reads a numbered series of parameters: a first fixed name, then a fixed prefix followed by
     * 1, 2, 3 and so on, stopping at the first name that is absent. Each value is trimmed and kept
     * in order, duplicates included. With entries under the first name, suffix 1 and suffix 3,
     * only two values come back, because the missing suffix 2 ends the scan.
     */
    public ArrayList collectParameters(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String strAdded;
        int addedCount = 0;

        ArrayList addedUsers = new ArrayList();

        String tmp = new String(decodeString(""));
        while ((strAdded = request.getParameter(tmp)) != null) {
            strAdded = strAdded.trim();
            if (PMConf.debugEnabled) {
                System.out.println(decodeString("") + strAdded);
            }
            addedUsers.add(strAdded);
            // The counter is incremented before use, so the name after the first one carries
            // suffix 1.
            tmp = decodeString("").concat(new Integer(++addedCount).toString());
        }

        return addedUsers;
    }

    /**
     * Same scan as collectParameters, over the second series of parameter names.
     */
    public ArrayList collectParameterValues(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String strAdded;
        int addedCount = 0;

        ArrayList addedUsers = new ArrayList();

        String tmp = new String(decodeString(""));
        while ((strAdded = request.getParameter(tmp)) != null) {
            strAdded = strAdded.trim();
            if (PMConf.debugEnabled) {
                System.out.println(decodeString("") + strAdded);
            }
            addedUsers.add(strAdded);
            tmp = decodeString("").concat(new Integer(++addedCount).toString());
        }

        return addedUsers;
    }

    /**
     * Adds one name to the submitted list and rebuilds the list markup for the form. With
     * strictMode off, the name must be present and non-empty, and it is then trimmed. A name not
     * yet in the list is appended, and the rows, the options, the directory names not yet chosen
     * and the second series are rebuilt into the model. Parameters for the page, the image
     * location and an extra value are echoed at the end.
     */
    public void addItem(HttpServletRequest request, HttpServletResponse response, SimpleHash model, PrintWriter out) throws ServletException, IOException, ValidationFailureException {
        boolean strict = Validator.strictMode;
        int notListed = 1;
        String added = request.getParameter(decodeString(""));
        validated: {
            if (!strict) {
                if (added == null) {
                    String emailMissingError = null;
                    try {
                        emailMissingError = ((SimpleScalar) model.get(decodeString(""))).getAsString();
                    } catch (TemplateModelException tme) {
                        if (PMConf.debugEnabled) {
                            tme.printStackTrace();
                        }
                    }
                    throw new ValidationFailureException(emailMissingError);
                }
                added = request.getParameter(decodeString(""));
                if (strict) {
                    break validated;
                }
            }
            // The empty test runs before trimming, so a name made of spaces passes it and becomes
            // empty afterwards. The value.length() test below then skips every rebuild step for
            // that name.
            if (added.equals("")) {
                String emailMissingError = null;
                try {
                    emailMissingError = ((SimpleScalar) model.get(decodeString(""))).getAsString();
                } catch (TemplateModelException tme) {
                    if (PMConf.debugEnabled) {
                        tme.printStackTrace();
                    }
                }
                throw new ValidationFailureException(emailMissingError);
            }
            added = new String(request.getParameter(decodeString("")).trim());
        }

        StringBuffer addedOptions = new StringBuffer();
        response.setContentType(decodeString(""));

        ArrayList addedUsers = collectParameters(request, response);
        ArrayList valuesUsers = collectParameterValues(request, response);

        String value = added;
        if (!strict) {
            if (value.length() != 0) {
                // notListed starts at 1 and becomes 0 only when the name is already in the list.
                // state carries that result into the building step, where 0 leaves the added
                // options empty.
                int state = addedUsers.contains(added) ? 1 : 0;
                if (!strict) {
                    if (state != 0) {
                        int debug = PMConf.debugEnabled ? 1 : 0;
                        reported: {
                            if (!strict) {
                                if (debug != 0) {
                                    System.out.println(new StringBuffer().append(decodeString("")).append(added)
                                            .toString());
                                }
                                debug = PMConf.debugEnabled ? 1 : 0;
                                if (strict) {
                                    break reported;
                                }
                            }
                            if (debug != 0) {
                                System.out.println(decodeString(""));
                            }
                            debug = 0;
                        }
                        notListed = debug;
                    }
                    state = notListed;
                }
                // Only a name that is not listed yet is appended to the options
                building: {
                    if (!strict) {
                        if (state == 0) {
                            break building;
                        }
                        state = PMConf.debugEnabled ? 1 : 0;
                    }
                    if (!strict) {
                        if (state != 0) {
                            System.out.println(new StringBuffer()
                                    .append(decodeString(""))
                                    .append(addedUsers.size()).toString());
                        }
                        state = 0;
                    }
                    int index = state;
                    int checkBound;
                    if (strict) {
                        checkBound = 0;
                    } else {
                        checkBound = 1;
                    }
                    // With checkBound set, each pass first tests the index. A pass with the index
                    // inside the list clears the flag and loops to append that entry. The pass
                    // past the end appends the new name, adds it to addedUsers and breaks. For a
                    // list a, b and the name c, the options read a, b, c and addedUsers becomes a,
                    // b, c.
                    while (true) {
                        boolean debug;
                        if (checkBound != 0) {
                            if (index < addedUsers.size()) {
                                checkBound = 0;
                                continue;
                            }
                            addedOptions.append(decodeString(""));
                            addedOptions.append(escapeHtml(added));
                            addedOptions.append(decodeString(""));
                            addedUsers.add(added);
                            debug = PMConf.debugEnabled;
                            if (!strict) {
                                if (debug) {
                                    System.out.println(new StringBuffer()
                                            .append(decodeString("")).append(added)
                                            .toString());
                                }
                                break;
                            }
                        } else {
                            debug = PMConf.debugEnabled;
                        }
                        if (debug) {
                            System.out.println(new StringBuffer().append(decodeString(""))
                                    .append(index).toString());
                        }
                        addedOptions.append(decodeString(""));
                        addedOptions.append(escapeHtml((String) addedUsers.get(index)));
                        addedOptions.append(decodeString(""));
                        index++;
                        checkBound = 1;
                    }
                }
                String addedOptionsHtml = new String(addedOptions);
                StringBuffer availableOptions = new StringBuffer();
                String selected = request.getParameter(decodeString(""));
                if (PMConf.debugEnabled) {
                    System.out.println(new StringBuffer().append(decodeString("")).append(selected)
                            .toString());
                }
                // The directory names are sorted, then each one is offered unless it equals the
                // selected parameter or is already in addedUsers, which now holds the new name as
                // well. With names a to e, list a, b, c and e selected, only d is offered.
                String[] deletedUsers = userDirectory.getUserNames();
                Arrays.sort(deletedUsers);
                int nLoops = deletedUsers.length;
                int index = 0;
                int checkBound;
                if (strict) {
                    checkBound = 0;
                } else {
                    checkBound = 1;
                }
                scan: while (true) {
                    skip: {
                        boolean matched;
                        test: {
                            if (checkBound != 0) {
                                if (index < nLoops) {
                                    checkBound = 0;
                                    continue;
                                }
                                matched = PMConf.debugEnabled;
                                if (!strict) {
                                    if (matched) {
                                        System.out.println(new StringBuffer()
                                                .append(decodeString(""))
                                                .append((Object) availableOptions).toString());
                                    }
                                    // Once the directory scan ends, the rows are numbered from 0
                                    // for the current list. The second series is written both as
                                    // numbered rows and as a plain list, and all results go into
                                    // the model before break scan leaves every loop.
                                    StringBuffer addedRows = new StringBuffer();
                                    int row = 0;
                                    int rowCheck;
                                    if (strict) {
                                        rowCheck = 0;
                                    } else {
                                        rowCheck = 1;
                                    }
                                    while (true) {
                                        if (rowCheck != 0) {
                                            if (row < addedUsers.size()) {
                                                rowCheck = 0;
                                                continue;
                                            }
                                            StringBuffer valueRows = new StringBuffer();
                                            StringBuffer valueList = new StringBuffer();
                                            int valueIndex = 0;
                                            if (!strict) {
                                                int valueCheck;
                                                if (strict) {
                                                    valueCheck = 0;
                                                } else {
                                                    valueCheck = 1;
                                                }
                                                while (true) {
                                                    if (valueCheck != 0) {
                                                        if (valueIndex < valuesUsers.size()) {
                                                            valueCheck = 0;
                                                            continue;
                                                        }
                                                        String valueRowsHtml = new String(valueRows);
                                                        String valueListHtml = new String(valueList);
                                                        model.put(decodeString(""), new SimpleScalar(valueListHtml));
                                                        model.put(decodeString(""), new SimpleScalar(valueRowsHtml));
                                                        String availableHtml = new String(availableOptions);
                                                        String addedRowsHtml = new String(addedRows);
                                                        model.put(decodeString(""), new SimpleScalar(addedRowsHtml));
                                                        model.put(decodeString(""), new SimpleScalar(addedOptionsHtml));
                                                        if (!strict) {
                                                            model.put(decodeString(""), new SimpleScalar(availableHtml));
                                                            break scan;
                                                        }
                                                    } else {
                                                        valueRows.append(decodeString(""));
                                                        valueRows.append(new String(decodeString(""))
                                                                .concat(new Integer(valueIndex).toString()));
                                                        valueRows.append(decodeString(""));
                                                        valueRows.append(escapeHtml((String) valuesUsers.get(valueIndex)));
                                                        valueRows.append(decodeString(""));
                                                        valueRows.append("\n");
                                                        valueList.append(decodeString(""));
                                                        valueList.append(escapeHtml((String) valuesUsers.get(valueIndex)));
                                                        valueList.append(decodeString(""));
                                                    }
                                                    valueIndex++;
                                                    valueCheck = 1;
                                                }
                                            }
                                        } else {
                                            addedRows.append(decodeString(""));
                                        }
                                        addedRows.append(new String(decodeString("")).concat(new Integer(row).toString()));
                                        addedRows.append(decodeString(""));
                                        addedRows.append(escapeHtml((String) addedUsers.get(row)));
                                        addedRows.append(decodeString(""));
                                        addedRows.append("\n");
                                        row++;
                                        rowCheck = 1;
                                    }
                                }
                            } else {
                                matched = deletedUsers[index].equals(selected);
                                if (strict) {
                                    break test;
                                }
                            }
                            if (matched) {
                                break skip;
                            }
                            matched = addedUsers.contains(deletedUsers[index]);
                        }
                        if (!matched) {
                            availableOptions.append(decodeString(""));
                            availableOptions.append(escapeHtml(deletedUsers[index]));
                            availableOptions.append(decodeString(""));
                        }
                    }
                    index++;
                    checkBound = 1;
                }
            }
            // value then takes another parameter, which is echoed into the model.
            value = request.getParameter(decodeString(""));
        }

        if (!strict) {
            if (PMConf.debugEnabled) {
                System.out.println(new StringBuffer().append(decodeString("")).append(value).toString());
            }
            model.put(decodeString(""), new SimpleScalar(value));
        }
        String pageValue = request.getParameter(decodeString(""));
        model.put(decodeString(""), new SimpleScalar(pageValue));
        // The image location passes through Utils.generateHTMLFormattedString; the other two
        // echoes are put as submitted.
        String imageLocation = Utils.generateHTMLFormattedString(request.getParameter(decodeString("")));
        model.put(decodeString(""), new SimpleScalar(imageLocation));
        String extraValue = request.getParameter(decodeString(""));
        model.put(decodeString(""), new SimpleScalar(extraValue));
    }

    /**
     * Removes one name from the submitted list and rebuilds the same markup as addItem from what
     * remains, with the same presence and emptiness checks first.
     */
    public void removeItem(HttpServletRequest request, HttpServletResponse response, SimpleHash model, PrintWriter out) throws ServletException, IOException, ValidationFailureException {
        boolean strict = Validator.strictMode;
        response.setContentType(decodeString(""));
        String added = request.getParameter(decodeString(""));
        if (!strict) {
            if (added == null) {
                String emailMissingError = null;
                try {
                    emailMissingError = ((SimpleScalar) model.get(decodeString(""))).getAsString();
                } catch (TemplateModelException tme) {
                    if (PMConf.debugEnabled) {
                        tme.printStackTrace();
                    }
                }
                throw new ValidationFailureException(emailMissingError);
            }
            added = request.getParameter(decodeString(""));
        }

        if (!strict) {
            if (added.equals("")) {
                String emailMissingError = null;
                try {
                    emailMissingError = ((SimpleScalar) model.get(decodeString(""))).getAsString();
                } catch (TemplateModelException tme) {
                    if (PMConf.debugEnabled) {
                        tme.printStackTrace();
                    }
                }
                throw new ValidationFailureException(emailMissingError);
            }
            added = new String(request.getParameter(decodeString("")).trim());
        }

        String value = added;
        if (!strict) {
            if (value != null) {
                ArrayList addedUsers = collectParameters(request, response);
                ArrayList valuesUsers = collectParameterValues(request, response);

                // The name must be in the list: indexOf returns -1 otherwise, and remove(-1)
                // throws IndexOutOfBoundsException. Only the first occurrence is removed.
                addedUsers.remove(addedUsers.indexOf(added));
                StringBuffer addedRows = new StringBuffer();
                int row = 0;
                int rowCheck;
                if (strict) {
                    rowCheck = 0;
                } else {
                    rowCheck = 1;
                }
                rows: while (true) {
                    if (rowCheck != 0) {
                        if (row < addedUsers.size()) {
                            rowCheck = 0;
                            continue;
                        }
                        StringBuffer addedOptions = new StringBuffer();
                        int z = 0;
                        if (!strict || !strict) {
                            while (true) {
                                if (z >= addedUsers.size()) {
                                    // The directory scan runs after the removal, so the removed
                                    // name is offered again unless it is the selected one. With
                                    // list a, b, c, directory names a to d and b removed, b and d
                                    // are offered.
                                    StringBuffer availableOptions = new StringBuffer();
                                    String selected = request.getParameter(decodeString(""));
                                    String[] deletedUsers = userDirectory.getUserNames();
                                    Arrays.sort(deletedUsers);
                                    int nLoops = deletedUsers.length;
                                    int j = 0;
                                    if (!strict || !strict) {
                                        while (true) {
                                            skip: {
                                                boolean matched;
                                                if (j >= nLoops) {
                                                    StringBuffer valueRows = new StringBuffer();
                                                    StringBuffer valueList = new StringBuffer();
                                                    int y = 0;
                                                    if (!strict || !strict) {
                                                        while (true) {
                                                            if (y >= valuesUsers.size()) {
                                                                String valueRowsHtml = new String(valueRows);
                                                                String valueListHtml = new String(valueList);
                                                                model.put(decodeString(""), new SimpleScalar(valueListHtml));
                                                                model.put(decodeString(""), new SimpleScalar(valueRowsHtml));
                                                                String addedRowsHtml = new String(addedRows);
                                                                String addedOptionsHtml = new String(addedOptions);
                                                                String availableHtml = new String(availableOptions);
                                                                if (!strict) {
                                                                    if (!strict) {
                                                                        if (PMConf.debugEnabled) {
                                                                            System.out.println(new StringBuffer()
                                                                                    .append(decodeString(""))
                                                                                    .append(availableHtml).toString());
                                                                        }
                                                                        model.put(decodeString(""),
                                                                                new SimpleScalar(addedRowsHtml));
                                                                        model.put(decodeString(""),
                                                                                new SimpleScalar(addedOptionsHtml));
                                                                    }
                                                                    model.put(decodeString(""), new SimpleScalar(availableHtml));
                                                                    break rows;
                                                                }
                                                            } else {
                                                                valueRows.append(decodeString(""));
                                                                valueRows.append(new String(decodeString(""))
                                                                        .concat(new Integer(y).toString()));
                                                                valueRows.append(decodeString(""));
                                                                valueRows.append(escapeHtml((String) valuesUsers.get(y)));
                                                                valueRows.append(decodeString(""));
                                                                valueRows.append("\n");
                                                                valueList.append(decodeString(""));
                                                                valueList.append(escapeHtml((String) valuesUsers.get(y)));
                                                                valueList.append(decodeString(""));
                                                            }
                                                            y++;
                                                        }
                                                    }
                                                    matched = addedUsers.contains(deletedUsers[j]);
                                                } else {
                                                    matched = deletedUsers[j].equals(selected);
                                                    if (!strict) {
                                                        if (matched) {
                                                            break skip;
                                                        }
                                                        matched = addedUsers.contains(deletedUsers[j]);
                                                    }
                                                }
                                                if (!matched) {
                                                    availableOptions.append(decodeString(""));
                                                    availableOptions.append(escapeHtml(deletedUsers[j]));
                                                    availableOptions.append(decodeString(""));
                                                }
                                            }
                                            j++;
                                        }
                                    }
                                } else {
                                    if (PMConf.debugEnabled) {
                                        System.out.println(new StringBuffer()
                                                .append(decodeString("")).append(z).toString());
                                    }
                                    addedOptions.append(decodeString(""));
                                    addedOptions.append(escapeHtml((String) addedUsers.get(z)));
                                    addedOptions.append(decodeString(""));
                                }
                                z++;
                            }
                        }
                    } else {
                        addedRows.append(decodeString(""));
                    }
                    addedRows.append(new String(decodeString("")).concat(new Integer(row).toString()));
                    addedRows.append(decodeString(""));
                    addedRows.append(escapeHtml((String) addedUsers.get(row)));
                    addedRows.append(decodeString(""));
                    addedRows.append("\n");
                    row++;
                    rowCheck = 1;
                }
            }
            value = request.getParameter(decodeString(""));
        }

        if (!strict) {
            if (PMConf.debugEnabled) {
                System.out.println(new StringBuffer().append(decodeString("")).append(value).toString());
            }
            model.put(decodeString(""), new SimpleScalar(value));
        }
        String parameterValue = request.getParameter(decodeString(""));
        model.put(decodeString(""), new SimpleScalar(parameterValue));
        String imageLocation = Utils.generateHTMLFormattedString(request.getParameter(decodeString("")));
        model.put(decodeString(""), new SimpleScalar(imageLocation));
        String extraValue = request.getParameter(decodeString(""));
        model.put(decodeString(""), new SimpleScalar(extraValue));
    }

	/**
	 * Adds an address to the second list after three checks: it must be non-empty, accepted by
	 * Validator.validateEmail, and not accepted by PostmasterSettings.isValidAddress. When the
	 * address is not yet in the list, the list markup is rebuilt with it appended. Either way,
	 * four parameters are echoed into the model.
	 */
	public void addUser(HttpServletRequest request, HttpServletResponse response, SimpleHash model, PrintWriter out) throws ServletException, IOException, ValidationFailureException {

		// The settings object is looked up from the registry on every call.
		PostmasterSettings settings = (PostmasterSettings) PostMasterBootstrap.getRegistered(decode(""));
		// The address parameter must be present. It is trimmed once here, so surrounding spaces
		// never reach the checks or the lists.
		String testParam = new String(request.getParameter(decode("")).trim());

		// Check against the basic validate methods
		if (testParam.trim().length() == 0) {
			String message = null;
			try {
				message = ((SimpleScalar) model.get(decode(""))).getAsString();
			} catch (TemplateModelException e) {
				if (PMConf.debugEnabled) {
					e.printStackTrace();
				}
			}
			throw new ValidationFailureException(message);
		}
		if (!Validator.validateEmail(testParam)) {
			String message = null;
			try {
				message = ((SimpleScalar) model.get(decode(""))).getAsString();
			} catch (TemplateModelException e) {
				if (PMConf.debugEnabled) {
					e.printStackTrace();
				}
			}
			throw new ValidationFailureException(message);
		}
		// Any failure here, including the rejection itself, ends with the general failure message
		try {
			if (settings.isValidAddress(testParam)) {
				String message = null;
				try {
					message = ((SimpleScalar) model.get(decode(""))).getAsString();
				} catch (TemplateModelException e) {
					if (PMConf.debugEnabled) {
						e.printStackTrace();
					}
				}
				throw new ValidationFailureException(message);
			}
		} catch (Exception failure) {
			String message = null;
			try {
				message = ((SimpleScalar) model.get(decode(""))).getAsString();
			} catch (TemplateModelException e) {
				if (PMConf.debugEnabled) {
					e.printStackTrace();
				}
			}
			throw new ValidationFailureException(message);
		}

		ArrayList derivedUsers = collectParameters(request, response);
		ArrayList oldUsers = collectParameterValues(request, response);
		String trimmedParam = testParam.trim();
		if (trimmedParam.length() != 0) {
			boolean unique = true;
			// A duplicate is found by exact match against the submitted second series. In that
			// case nothing is rebuilt, and the list entries keep whatever the model already held.
			if (oldUsers.contains(testParam)) {
				if (PMConf.debugEnabled) {
					System.out.println(new StringBuffer().append(decode("")).append(testParam).toString());
				}
				if (PMConf.debugEnabled) {
					System.out.println(decode(""));
				}
				unique = false;
			}
			if (unique) {
				StringBuffer addString = new StringBuffer();
				if (PMConf.debugEnabled) {
					System.out.println(new StringBuffer().append(decode("")).append(derivedUsers.size()).toString());
				}
				// Carry the previous users along and append the new one
				for (int index = 0; index < oldUsers.size(); index++) {
					if (PMConf.debugEnabled) {
						System.out.println(new StringBuffer().append(decode("")).append(index).toString());
					}
					// The options carry every previous address and then the new one, each escaped.
					addString.append(decode(""));
					addString.append(escapeHtml((String) oldUsers.get(index)));
					addString.append(decode(""));
				}
				addString.append(decode(""));
				addString.append(escapeHtml(testParam));
				addString.append(decode(""));
				// The new address joins oldUsers before the numbered rows are built, so its row
				// comes last, numbered size − 1.
				oldUsers.add(testParam);
				if (PMConf.debugEnabled) {
					System.out.println(new StringBuffer().append(decode("")).append(testParam).toString());
				}
				String outputString = new String(addString);
				StringBuffer pickerString = new StringBuffer();
				StringBuffer submakeListString = new StringBuffer();
				// The first series is written twice, as numbered rows and as a plain list.
				for (int index = 0; index < derivedUsers.size(); index++) {
					pickerString.append(decode(""));
					pickerString.append(new String(decode("")).concat(new Integer(index).toString()));
					pickerString.append(decode(""));
					pickerString.append(escapeHtml((String) derivedUsers.get(index)));
					pickerString.append(decode(""));
					pickerString.append("\n");
					submakeListString.append(decode(""));
					submakeListString.append(escapeHtml((String) derivedUsers.get(index)));
					submakeListString.append(decode(""));
				}
				StringBuffer oldUsersOptions = new StringBuffer();
				String submakeList = new String(submakeListString);
				for (int index = 0; index < oldUsers.size(); index++) {
					oldUsersOptions.append(decode(""));
					oldUsersOptions.append(new String(decode("")).concat(new Integer(index).toString()));
					oldUsersOptions.append(decode(""));
					oldUsersOptions.append(escapeHtml((String) oldUsers.get(index)));
					oldUsersOptions.append(decode(""));
					oldUsersOptions.append("\n");
				}
				StringBuffer unselectedUsersBuffer = new StringBuffer();
				String testContent = request.getParameter(decode(""));
				// The directory names are sorted and offered unless they equal the parameter read
				// just above or already appear in the first series; the new address plays no part
				// in this list.
				String[] allKnownUsers = userDirectory.listUserNames();
				Arrays.sort(allKnownUsers);
				// Add all of the ones we can *NOT* find
				for (int index = 0; index < allKnownUsers.length; index++) {
					if (allKnownUsers[index].equals(testContent)) {
						continue;
					}
					if (!derivedUsers.contains(allKnownUsers[index])) {
						unselectedUsersBuffer.append(decode(""));
						unselectedUsersBuffer.append(allKnownUsers[index]);
						unselectedUsersBuffer.append(decode(""));
					}
				}
				String envelopedString = new String(unselectedUsersBuffer);
				model.put(decode(""), new SimpleScalar(envelopedString));
				String optionString = new String(oldUsersOptions);
				model.put(decode(""), new SimpleScalar(outputString));
				model.put(decode(""), new SimpleScalar(optionString));
				String nameString = new String(pickerString);
				model.put(decode(""), new SimpleScalar(nameString));
				model.put(decode(""), new SimpleScalar(submakeList));
			}
		}

		String nullString = request.getParameter(decode(""));
		if (PMConf.debugEnabled) {
			System.out.println(new StringBuffer().append(decode("")).append(nullString).toString());
		}
		model.put(decode(""), new SimpleScalar(escapeHtml(nullString)));
		testParam = request.getParameter(decode(""));
		model.put(decode(""), new SimpleScalar(escapeHtml(testParam)));
		testParam = Utils.generateHTMLFormattedString(request.getParameter(decode("")));
		model.put(decode(""), new SimpleScalar(testParam));
		testParam = request.getParameter(decode(""));
		model.put(decode(""), new SimpleScalar(escapeHtml(testParam)));
	}

	/**
	 * Removes an address from the second list, rebuilds the same markup as addUser from what
	 * remains, and echoes the same four parameters.
	 */
	public void removeUser(HttpServletRequest request, HttpServletResponse response, SimpleHash model, PrintWriter out) throws ServletException, IOException, ValidationFailureException {
		
		// #1. Validate that this is a valid request to delete a user
		String testParam = request.getParameter(decode(""));
		if (testParam == null) {
			String message = null;
			try {
				message = ((SimpleScalar) model.get(decode(""))).getAsString();
			} catch (TemplateModelException e) {
				if (PMConf.debugEnabled) {
					e.printStackTrace();
				}
			}
			throw new ValidationFailureException(message);
		}
		testParam = request.getParameter(decode(""));
		if (testParam.equals("")) {
			String message = null;
			try {
				message = ((SimpleScalar) model.get(decode(""))).getAsString();
			} catch (TemplateModelException e) {
				if (PMConf.debugEnabled) {
					e.printStackTrace();
				}
			}
			throw new ValidationFailureException(message);
		}
		testParam = new String(request.getParameter(decode("")).trim());

		// #2. Delete the user
		String nullString = testParam;
		if (nullString != null) {
			ArrayList derivedUsers = collectParameters(request, response);
			ArrayList oldUsers = collectParameterValues(request, response);
			// The address must be in the second series: indexOf gives -1 otherwise, and remove(-1)
			// throws IndexOutOfBoundsException. The first series is left as submitted.
			oldUsers.remove(oldUsers.indexOf(testParam));
			StringBuffer addString = new StringBuffer();
			for (int index = 0; index < derivedUsers.size(); index++) {
				addString.append(decode(""));
				addString.append(new String(decode("")).concat(new Integer(index).toString()));
				addString.append(decode(""));
				addString.append(escapeHtml((String) derivedUsers.get(index)));
				addString.append(decode(""));
				addString.append("\n");
			}
			StringBuffer pickerString = new StringBuffer();
			for (int index = 0; index < derivedUsers.size(); index++) {
				if (PMConf.debugEnabled) {
					System.out.println(new StringBuffer().append(decode("")).append(index).toString());
				}
				pickerString.append(decode(""));
				pickerString.append(escapeHtml((String) derivedUsers.get(index)));
				pickerString.append(decode(""));
			}
			StringBuffer unselectedUsersBuffer = new StringBuffer();
			String testContent = request.getParameter(decode(""));
			String[] allKnownUsers = userDirectory.listUserNames();
			Arrays.sort(allKnownUsers);
			// Add all of the ones we can *NOT* find
			for (int index = 0; index < allKnownUsers.length; index++) {
				if (allKnownUsers[index].equals(testContent)) {
					continue;
				}
				if (!derivedUsers.contains(allKnownUsers[index])) {
					unselectedUsersBuffer.append(decode(""));
					unselectedUsersBuffer.append(allKnownUsers[index]);
					unselectedUsersBuffer.append(decode(""));
				}
			}
			StringBuffer oldUsersOptions = new StringBuffer();
			StringBuffer submakeListString = new StringBuffer();
			// Rows for the second series are numbered from 0 after the removal, so entries after
			// the removed one move down by one.
			for (int index = 0; index < oldUsers.size(); index++) {
				oldUsersOptions.append(decode(""));
				oldUsersOptions.append(new String(decode("")).concat(new Integer(index).toString()));
				oldUsersOptions.append(decode(""));
				oldUsersOptions.append(escapeHtml((String) oldUsers.get(index)));
				oldUsersOptions.append(decode(""));
				oldUsersOptions.append("\n");
				submakeListString.append(decode(""));
				submakeListString.append(escapeHtml((String) oldUsers.get(index)));
				submakeListString.append(decode(""));
			}
			String optionString = new String(oldUsersOptions);
			String submakeList = new String(submakeListString);
			model.put(decode(""), new SimpleScalar(submakeList));
			model.put(decode(""), new SimpleScalar(optionString));
			String outputString = new String(addString);
			String nameString = new String(pickerString);
			String envelopedString = new String(unselectedUsersBuffer);
			model.put(decode(""), new SimpleScalar(outputString));
			model.put(decode(""), new SimpleScalar(nameString));
			model.put(decode(""), new SimpleScalar(envelopedString));
		}

		nullString = request.getParameter(decode(""));
		if (PMConf.debugEnabled) {
			System.out.println(new StringBuffer().append(decode("")).append(nullString).toString());
		}
		model.put(decode(""), new SimpleScalar(escapeHtml(nullString)));
		testParam = request.getParameter(decode(""));
		model.put(decode(""), new SimpleScalar(escapeHtml(testParam)));
		testParam = Utils.generateHTMLFormattedString(request.getParameter(decode("")));
		model.put(decode(""), new SimpleScalar(testParam));
		testParam = request.getParameter(decode(""));
		model.put(decode(""), new SimpleScalar(escapeHtml(testParam)));
	}

	private void loadUser(HttpServletRequest request, HttpServletResponse response) {
		// Obtain the requested user name
		String fullString = request.getParameter(decode(""));
		if (PMConf.debugEnabled) {
			System.out.println(new StringBuffer().append(decode("")).append(fullString).toString());
		}
		// Retrieve the user entry associated with this call
		MailRule userToLoad = (MailRule) userDirectory.findUser(fullString);
	}

  /**
   * Finds the account whose trimmed name equals a request parameter. It fills the model with that
   * account's address, verification state, whitelist and blacklist, then offers the remaining
   * directory names and builds two values from the parameter and the account address. The
   * parameter must be present, because escapeMarkup calls length on it near the end.
   */
  public void fillUserListing(HttpServletRequest request,
      HttpServletResponse response, SimpleHash model) throws ServletException,
      IOException
  {
    if(PMConf.debugEnabled) System.out.println(decodeString(""));
    ArrayList userAddressScroll = new ArrayList();
    ArrayList filteredUserAddressScroll = new ArrayList();
    StringBuffer userListScroll = new StringBuffer();
    StringBuffer userAddressListScroll = new StringBuffer();
    StringBuffer modifiedUserListScroll = new StringBuffer();
    String currentUserAddress = new String();

    Enumeration users = userDirectory.getAccounts().elements();
    while (users.hasMoreElements())
    {
      Account currentUser = (Account) users.nextElement();
      String currentUserName = currentUser.getName().trim();
      // Every account is scanned. If several match, the list buffers keep growing across them
      // while each put replaces the model entry, so the combined text of all matches ends up in
      // the model.
      if(currentUserName.equals(request.getParameter(decodeString(""))))
      {
        model.put(decodeString(""), new SimpleScalar(
            Utils.generateHTMLFormattedString(currentUser.getAddress())));
        currentUserAddress = currentUser.getAddress();
        model.put(decodeString(""), currentUserName);
        if(currentUser.isVerified())
          model.put(decodeString(""), decodeString(""));
        else
          model.put(decodeString(""), decodeString(""));
        ArrayList whitelist = currentUser.getWhitelist();
        // Case-insensitive order. Collections.sort is stable, so entries that are equal apart from
        // case keep their stored order: b, A, a sorts to A, a, b.
        Collections.sort(whitelist, new Comparator()
        {
          public int compare(Object first, Object second)
          {
            return ((String) first).toLowerCase().compareTo(
                ((String) second).toLowerCase());
          }
        });
        // Each address is escaped for the markup and also kept trimmed in userAddressScroll, which
        // later excludes matching directory names and feeds the numbered rows.
        for (int index = 0; index < whitelist.size(); index++)
        {
          String whitelistedAddress = new String((String) whitelist.get(index));
          userAddressListScroll.append(decodeString(""));
          userAddressListScroll.append(escapeMarkup(whitelistedAddress.trim()));
          userAddressListScroll.append(decodeString(""));
          userAddressScroll.add(whitelistedAddress.trim());
        }

        // The blacklist goes through the same sort and escaping, into filteredUserAddressScroll.
        ArrayList blacklist = currentUser.getBlacklist();
        Collections.sort(blacklist, new Comparator()
        {
          public int compare(Object first, Object second)
          {
            return ((String) first).toLowerCase().compareTo(
                ((String) second).toLowerCase());
          }
        });
        for (int index = 0; index < blacklist.size(); index++)
        {
          String whitelistedAddress = new String((String) blacklist.get(index));
          modifiedUserListScroll.append(decodeString(""));
          modifiedUserListScroll.append(escapeMarkup(whitelistedAddress.trim()));
          modifiedUserListScroll.append(decodeString(""));
          filteredUserAddressScroll.add(whitelistedAddress.trim());
        }

        model.put(decodeString(""), new SimpleScalar(
            new String(userAddressListScroll)));
        model.put(decodeString(""), new SimpleScalar(
            new String(modifiedUserListScroll)));
      }
    }

    // the other users, leaving out the selected one and those already listed
    String[] userNames = userDirectory.getUserNames();
    Arrays.sort(userNames);
    // The comparison trims the directory name but not the parameter, and the whitelist check uses
    // the untrimmed name.
    for (int index = 0; index < userNames.length; index++)
    {
      if(userNames[index].trim().equals(request.getParameter(decodeString(""))))
        continue;
      if(!userAddressScroll.contains(userNames[index]))
      {
        userListScroll.append(decodeString(""));
        userListScroll.append(escapeMarkup(userNames[index]));
        userListScroll.append(decodeString(""));
      }
    }

    /**
     * form the scrolling list elements
     */
    {
      StringBuffer elementList = new StringBuffer();
      // Rows are numbered from 0 in whitelist order after sorting.
      for (int index = 0; index < userAddressScroll.size(); index++)
      {
        elementList.append(decodeString(""));
        elementList.append(new String(decodeString("")).concat(new Integer(
            index).toString()));
        elementList.append(decodeString(""));
        elementList.append(escapeMarkup((String) userAddressScroll.get(index)));
        elementList.append(decodeString(""));
        elementList.append("\n");
      }

      String userAddressListStringBuffer = new String(elementList);
      model.put(decodeString(""), new SimpleScalar(
          userAddressListStringBuffer));
    }

    /**
     * form the scrolling list elements
     */
    {
      StringBuffer elementList = new StringBuffer();
      for (int index = 0; index < filteredUserAddressScroll.size(); index++)
      {
        elementList.append(decodeString(""));
        elementList.append(new String(decodeString("")).concat(new Integer(
            index).toString()));
        elementList.append(decodeString(""));
        String currentUserAddress1 = (String) filteredUserAddressScroll.get(index);
        elementList.append(escapeMarkup(currentUserAddress1));
        elementList.append(decodeString(""));
        elementList.append("\n");
      }

      String filteredUserAddressList = new String(elementList);
      model.put(decodeString(""), new SimpleScalar(
          filteredUserAddressList));
    }

    String userAddressListStringBuffer = new String(userListScroll);
    model.put(decodeString(""), new SimpleScalar(
        userAddressListStringBuffer));

    String defaultText = new String(decodeString(""));
    model.put(decodeString(""), new SimpleScalar(defaultText));

    // Built from a fixed prefix, the escaped parameter and a fixed suffix. The second value below
    // uses the matched account's address, which stays the empty initial string when no account
    // matched.
    String userURI = new String(decodeString(""));
    if(PMConf.debugEnabled) System.out.println(userURI);
    userURI = userURI
        .concat(escapeMarkup(request.getParameter(decodeString("")))).concat(
      decodeString(""));

    if(PMConf.debugEnabled) System.out.println(userURI);
    String emailBody = new String(decodeString(""));
    emailBody = emailBody.concat(escapeMarkup(currentUserAddress)).concat(
        decodeString(""));

    model.put(decodeString(""), new SimpleScalar(userURI));
    model.put(decodeString(""), new SimpleScalar(
        emailBody));
  }

  private void forwardToView(HttpServletRequest request,
      HttpServletResponse response) throws ServletException, IOException
  {
    ServletContext context = getServletContext();
    if(PMConf.debugEnabled) System.out.println(decodeString(""));
    RequestDispatcher dispatcher = context
        .getRequestDispatcher(decodeString(""));
    if(PMConf.debugEnabled) System.out.println(decodeString(""));
    dispatcher.forward(request, response);
  }

  /**
   * Same steps as fillUserListing, except that the account address is escaped with escapeMarkup
   * instead of Utils.generateHTMLFormattedString.
   */
  public void fillUserDetails(HttpServletRequest request,
      HttpServletResponse response, SimpleHash model) throws ServletException,
      IOException
  {
    if(PMConf.debugEnabled) System.out.println(decodeString(""));
    ArrayList userAddressScroll = new ArrayList();
    ArrayList filteredUserAddressScroll = new ArrayList();
    StringBuffer userListScroll = new StringBuffer();
    StringBuffer userAddressListScroll = new StringBuffer();
    StringBuffer modifiedUserListScroll = new StringBuffer();
    String currentUserAddress = new String();

    Enumeration users = userDirectory.getAccounts().elements();
    while (users.hasMoreElements())
    {
      Account currentUser = (Account) users.nextElement();
      String currentUserName = currentUser.getName().trim();
      if(currentUserName.equals(request.getParameter(decodeString(""))))
      {
        model.put(decodeString(""), new SimpleScalar(
            escapeMarkup(currentUser.getAddress())));
        currentUserAddress = currentUser.getAddress();
        model.put(decodeString(""), currentUserName);
        if(currentUser.isVerified())
          model.put(decodeString(""), decodeString(""));
        else
          model.put(decodeString(""), decodeString(""));
        ArrayList whitelist = currentUser.getWhitelist();
        Collections.sort(whitelist, new Comparator()
        {
          public int compare(Object first, Object second)
          {
            return ((String) first).toLowerCase().compareTo(
                ((String) second).toLowerCase());
          }
        });
        for (int index = 0; index < whitelist.size(); index++)
        {
          String whitelistedAddress = new String((String) whitelist.get(index));
          userAddressListScroll.append(decodeString(""));
          userAddressListScroll.append(escapeMarkup(whitelistedAddress.trim()));
          userAddressListScroll.append(decodeString(""));
          userAddressScroll.add(whitelistedAddress.trim());
        }

        ArrayList blacklist = currentUser.getBlacklist();
        Collections.sort(blacklist, new Comparator()
        {
          public int compare(Object first, Object second)
          {
            return ((String) first).toLowerCase().compareTo(
                ((String) second).toLowerCase());
          }
        });
        for (int index = 0; index < blacklist.size(); index++)
        {
          String whitelistedAddress = new String((String) blacklist.get(index));
          modifiedUserListScroll.append(decodeString(""));
          modifiedUserListScroll.append(escapeMarkup(whitelistedAddress.trim()));
          modifiedUserListScroll.append(decodeString(""));
          filteredUserAddressScroll.add(whitelistedAddress.trim());
        }

        model.put(decodeString(""), new SimpleScalar(
            new String(userAddressListScroll)));
        model.put(decodeString(""), new SimpleScalar(
            new String(modifiedUserListScroll)));
      }
    }

    // the other users, leaving out the selected one and those already listed
    String[] userNames = userDirectory.getUserNames();
    Arrays.sort(userNames);
    for (int index = 0; index < userNames.length; index++)
    {
      if(userNames[index].trim().equals(request.getParameter(decodeString(""))))
        continue;
      if(!userAddressScroll.contains(userNames[index]))
      {
        userListScroll.append(decodeString(""));
        userListScroll.append(escapeMarkup(userNames[index]));
        userListScroll.append(decodeString(""));
      }
    }

    /**
     * form the scrolling list elements
     */
    {
      StringBuffer elementList = new StringBuffer();
      for (int index = 0; index < userAddressScroll.size(); index++)
      {
        elementList.append(decodeString(""));
        elementList.append(new String(decodeString("")).concat(new Integer(
            index).toString()));
        elementList.append(decodeString(""));
        elementList.append(escapeMarkup((String) userAddressScroll.get(index)));
        elementList.append(decodeString(""));
        elementList.append("\n");
      }

      String userAddressListStringBuffer = new String(elementList);
      model.put(decodeString(""), new SimpleScalar(
          userAddressListStringBuffer));
    }

    /**
     * form the scrolling list elements
     */
    {
      StringBuffer elementList = new StringBuffer();
      for (int index = 0; index < filteredUserAddressScroll.size(); index++)
      {
        elementList.append(decodeString(""));
        elementList.append(new String(decodeString("")).concat(new Integer(
            index).toString()));
        elementList.append(decodeString(""));
        String currentUserAddress1 = (String) filteredUserAddressScroll.get(index);
        elementList.append(escapeMarkup(currentUserAddress1));
        elementList.append(decodeString(""));
        elementList.append("\n");
      }

      String filteredUserAddressList = new String(elementList);
      model.put(decodeString(""), new SimpleScalar(
          filteredUserAddressList));
    }

    String userAddressListStringBuffer = new String(userListScroll);
    model.put(decodeString(""), new SimpleScalar(
        userAddressListStringBuffer));

    String defaultText = new String(decodeString(""));
    model.put(decodeString(""), new SimpleScalar(defaultText));

    String userURI = new String(decodeString(""));
    if(PMConf.debugEnabled) System.out.println(userURI);
    userURI = userURI
        .concat(escapeMarkup(request.getParameter(decodeString("")))).concat(
      decodeString(""));

    if(PMConf.debugEnabled) System.out.println(userURI);
    String emailBody = new String(decodeString(""));
    emailBody = emailBody.concat(escapeMarkup(currentUserAddress)).concat(
        decodeString(""));

    model.put(decodeString(""), new SimpleScalar(userURI));
    model.put(decodeString(""), new SimpleScalar(
        emailBody));
  }

  /**
   * Same five replacements as escapeHtml but without the null check, so a null argument throws
   * NullPointerException at text.length().
   */
  private static String escapeMarkup(String text)
  {
    StringBuffer escaped = new StringBuffer(text.length());
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      switch (c)
      {
        case '&': escaped.append("&amp;"); break;
        case '<': escaped.append("&lt;"); break;
        case '>': escaped.append("&gt;"); break;
        case '"': escaped.append("&quot;"); break;
        case '\'': escaped.append("&#39;"); break;
        default: escaped.append(c);
      }
    }
    return escaped.toString();
  }

  /**
   * Fills the lists for userDirectory.getCurrentAccount(): a verification entry, the whitelist and
   * blacklist, the directory names not on the whitelist, and numbered rows for both lists.
   */
  public void populateUserData(HttpServletRequest request, HttpServletResponse response, SimpleHash model) throws ServletException, IOException
  {
    boolean flag = Validator.strictMode;
    if(PMConf.debugEnabled)
      System.out.println(decodeString(""));
    ArrayList alistAuthors = new ArrayList();
    ArrayList alistGroups = new ArrayList();
    StringBuffer unmatchedAuthors = new StringBuffer();
    StringBuffer whilised = new StringBuffer();
    StringBuffer blackLised = new StringBuffer();
    String name = new String();
    String register_button = new String();
    Account current = userDirectory.getCurrentAccount();
    // With strictMode off, the verification entry depends on the account. With it on, a third
    // fixed value is put instead.
    if(!flag && !current.isVerified()) {
      model.put(decodeString(""), decodeString(""));
    } else if(!flag)
    {
      model.put(decodeString(""), decodeString(""));
    }
    if(flag) {
      model.put(decodeString(""), decodeString(""));
    }
    ArrayList sendersList = current.getWhitelist();
    // The whitelist is sorted in place with UserNameComparator and the blacklist with
    // BlacklistComparator, so the rows follow whatever order those define.
    Collections.sort(sendersList, new UserNameComparator(this));
    int j = sendersList.size();
    // with the flag set the first entry is read without a bounds check
    for(int i = 0; (flag && i == 0) || i < j; i++)
    {
      String senderLabel = new String((String)sendersList.get(i));
      whilised.append(decodeString(""));
      senderLabel.trim();
      whilised.append(senderLabel);
      whilised.append(decodeString(""));
      alistAuthors.add(senderLabel);
    }
    sendersList = current.getBlacklist();
    Collections.sort(sendersList, new BlacklistComparator(this));
    j = sendersList.size();
    for(int i = 0; (flag && i == 0) || i < j; i++)
    {
      String groupLabel = new String((String)sendersList.get(i));
      blackLised.append(decodeString(""));
      groupLabel.trim();
      blackLised.append(groupLabel);
      blackLised.append(decodeString(""));
      alistGroups.add(groupLabel);
    }
    String names[];
    // does not leave this loop while the flag is set
    do
    {
      String whitelistText = new String(whilised);
      String blacklistText = new String(blackLised);
      model.put(decodeString(""), new SimpleScalar(whitelistText));
      model.put(decodeString(""), new SimpleScalar(blacklistText));
      names = userDirectory.getNames();
      Arrays.sort(names);
    } while(flag);
    // The directory names are sorted. A name equal to the request parameter after trimming is
    // skipped, as is any name already on the whitelist.
    int k = names.length;
    for(int l = 0; l < k; l++)
    {
      if(names[l].trim().equals(request.getParameter(decodeString(""))))
        continue;
      if(!alistAuthors.contains(names[l]))
      {
        unmatchedAuthors.append(decodeString(""));
        unmatchedAuthors.append(names[l]);
        unmatchedAuthors.append(decodeString(""));
      }
    }
    StringBuffer abuffUserListHTML[] = new StringBuffer[1];
    abuffUserListHTML[0] = new StringBuffer();
    // Rows are numbered from 0 in the sorted list order.
    for(int i = 0; i < alistAuthors.size(); i++) {
      abuffUserListHTML[0].append(decodeString(""));
      abuffUserListHTML[0].append((new String(decodeString(""))).concat((new Integer(i)).toString()));
      abuffUserListHTML[0].append(decodeString(""));
      abuffUserListHTML[0].append((String)alistAuthors.get(i));
      abuffUserListHTML[0].append(decodeString(""));
      abuffUserListHTML[0].append("\n");
    }
    String authorListText = new String(abuffUserListHTML[0]);
    model.put(decodeString(""), new SimpleScalar(authorListText));
    abuffUserListHTML[0] = new StringBuffer();
    for(int i = 0; i < alistGroups.size(); i++) {
      abuffUserListHTML[0].append(decodeString(""));
      abuffUserListHTML[0].append((new String(decodeString(""))).concat((new Integer(i)).toString()));
      abuffUserListHTML[0].append(decodeString(""));
      abuffUserListHTML[0].append((String)alistGroups.get(i));
      abuffUserListHTML[0].append(decodeString(""));
      abuffUserListHTML[0].append("\n");
    }
    String listText = new String(abuffUserListHTML[0]);
    model.put(decodeString(""), new SimpleScalar(listText));
    listText = new String(unmatchedAuthors);
    model.put(decodeString(""), new SimpleScalar(listText));
    listText = new String(decodeString(""));
    model.put(decodeString(""), new SimpleScalar(listText));
  }

  private void populateEntryData(HttpServletRequest request, HttpServletResponse response, SimpleHash model, MailRule currentRule)
  {
    boolean flag = Validator.strictMode;
    ArrayList alistAuthors = new ArrayList();
    ArrayList alistGroups = new ArrayList();
    StringBuffer unmatchedAuthors = new StringBuffer();
    StringBuffer whilised = new StringBuffer();
    StringBuffer blackLised = new StringBuffer();
    String name = new String();
    if(!flag) {
      String ruleName = currentRule.getName().trim();
      if(PMConf.debugEnabled)
        System.out.println((new StringBuffer(decodeString(""))).append(ruleName).toString());
    }
    ArrayList sendersList = currentRule.getRecipients();
    Collections.sort(sendersList, new EntryNameComparator(this));
    int j = sendersList.size();
    // with the flag set the first entry is read without a bounds check
    for(int i = 0; (flag && i == 0) || i < j; i++)
    {
      String senderLabel = new String((String)sendersList.get(i));
      whilised.append(decodeString(""));
      senderLabel.trim();
      whilised.append(senderLabel);
      whilised.append(decodeString(""));
      alistAuthors.add(senderLabel);
    }
    sendersList = currentRule.getSenders();
    j = sendersList.size();
    for(int i = 0; (flag && i == 0) || i < j; i++)
    {
      String senderLabel = new String((String)sendersList.get(i));
      blackLised.append(decodeString(""));
      senderLabel.trim();
      blackLised.append(senderLabel);
      blackLised.append(decodeString(""));
      alistGroups.add(senderLabel);
    }
    String whitelistText;
    String blacklistText;
    // does not leave this loop while the flag is set
    do
    {
      whitelistText = new String(whilised);
      blacklistText = new String(blackLised);
    } while(flag);
    if(PMConf.debugEnabled)
      System.out.println((new StringBuffer(decodeString(""))).append(whitelistText).toString());
    if(PMConf.debugEnabled)
      System.out.println((new StringBuffer(decodeString(""))).append(blacklistText).toString());
    model.put(decodeString(""), new SimpleScalar(whitelistText));
    model.put(decodeString(""), new SimpleScalar(blacklistText));
    Enumeration accList = userDirectory.getAccounts().elements();
    while(accList.hasMoreElements())
    {
      String nicename = ((Account)accList.nextElement()).getName().trim();
      if(nicename.trim().equals(decodeString("")) || alistAuthors.contains(nicename))
        continue;
      unmatchedAuthors.append(decodeString(""));
      unmatchedAuthors.append(nicename);
      unmatchedAuthors.append(decodeString(""));
    }
    String unmatchedText = new String(unmatchedAuthors);
    model.put(decodeString(""), new SimpleScalar(unmatchedText));
    StringBuffer abuffUserListHTML[] = new StringBuffer[1];
    abuffUserListHTML[0] = new StringBuffer();
    for(int i = 0; i < alistAuthors.size(); i++) {
      abuffUserListHTML[0].append(decodeString(""));
      abuffUserListHTML[0].append((new String(decodeString(""))).concat((new Integer(i)).toString()));
      abuffUserListHTML[0].append(decodeString(""));
      abuffUserListHTML[0].append((String)alistAuthors.get(i));
      abuffUserListHTML[0].append(decodeString(""));
      abuffUserListHTML[0].append("\n");
    }
    String listText = new String(abuffUserListHTML[0]);
    model.put(decodeString(""), new SimpleScalar(listText));
    abuffUserListHTML[0] = new StringBuffer();
    for(int i = 0; i < alistGroups.size(); i++) {
      abuffUserListHTML[0].append(decodeString(""));
      abuffUserListHTML[0].append((new String(decodeString(""))).concat((new Integer(i)).toString()));
      abuffUserListHTML[0].append(decodeString(""));
      abuffUserListHTML[0].append((String)alistGroups.get(i));
      abuffUserListHTML[0].append(decodeString(""));
      abuffUserListHTML[0].append("\n");
    }
    listText = new String(abuffUserListHTML[0]);
    model.put(decodeString(""), new SimpleScalar(listText));
  }

  /**
   * Builds option markup from the accounts in PostmasterSettings. With adoptToAccount false, the
   * named user's rule label and the excluded label decide which accounts get the second kind of
   * markup; with true, only the excluded label does. When any markup is produced the default
   * account comes first, and when the settings are disabled it is the only entry.
   */
  private String buildOptionList(String user, boolean adoptToAccount, String lableToExclude)
  {
    boolean flag = Validator.strictMode;
    String excluded = "";
    if(!flag)
    {
      // With strictMode off, a null label keeps the initial value, so the comparisons below need
      // no null check.
      if(lableToExclude != null)
        excluded = lableToExclude;
    } else
    {
      excluded = lableToExclude;
    }
    StringBuffer buff = new StringBuffer();
    PostmasterSettings currentConfig = (PostmasterSettings)PostMasterBootstrap.getRegistered(decodeString(""));
    AddressIndex localds = AddressIndex.getInstance();
    boolean enabled = adoptToAccount;
    if(!flag)
    {
      if(!adoptToAccount)
      {
        try
        {
          localds.getGroupMembers(user);
          // The rule comes from the registered MailStore. A missing rule leaves ruleLabel at its
          // initial value.
          MailRule myrule = ((MailStore)PostMasterBootstrap.getRegistered(decodeString(""))).getRule(user);
          String ruleLabel = "";
          if(myrule != null)
            ruleLabel = myrule.getLabel();
          if(!currentConfig.isEnabled())
          {
            buff.append(decodeString("")).append(currentConfig.getDefaultAccount()).append(decodeString(""));
            if(ruleLabel.length() <= 0 || !flag)
              return buff.toString();
          }
          buff.append(decodeString("")).append(currentConfig.getDefaultAccount()).append(decodeString(""))
              .append(currentConfig.getDefaultAccount()).append(decodeString(""));
          Enumeration myrecipients = currentConfig.getAccounts();
          while(myrecipients.hasMoreElements())
          {
            String nicename = ((ConfigEntry)myrecipients.nextElement()).getName();
            if(nicename.equals(currentConfig.getDefaultAccount()))
              continue;
            // Each account's name is lowercased and trimmed before it is compared with the
            // excluded label, and the user-qualified name is compared with the rule label as
            // returned, so the label must already be lowercase to match.
            String qualifiedName = (new StringBuffer()).append(user).append("").append(nicename).toString();
            String lowerName = nicename.toLowerCase().trim();
            String lowerQualified = qualifiedName.toLowerCase().trim();
            // An account whose qualified name matches the rule label, or whose name matches the
            // excluded label, gets the second kind of markup; every other account gets the first.
            if(!lowerQualified.equals(ruleLabel) && !excluded.equals(lowerName))
            {
              buff.append((new StringBuffer()).append(decodeString("")).append(lowerName).append(decodeString("")).append(lowerName).append(decodeString("")).toString());
            } else
            {
              buff.append((new StringBuffer()).append(decodeString("")).append(lowerName).append(decodeString("")).append(lowerName).append(decodeString("")).toString());
            }
          }
        }
        catch(Exception e)
        {
          // Any exception in the named-user branch is printed, regardless of the debug setting,
          // and the markup built so far is returned.
          e.printStackTrace();
        }
        return buff.toString();
      }
      // With adoptToAccount true, the enabled state of the settings decides whether the account
      // list is built at all.
      enabled = currentConfig.isEnabled();
    }
    if(!enabled)
    {
      buff.append(decodeString("")).append(currentConfig.getDefaultAccount()).append(decodeString(""));
      if(!flag)
        return buff.toString();
    }
    buff.append(decodeString("")).append(currentConfig.getDefaultAccount()).append(decodeString(""));
    Enumeration myrecipients = currentConfig.getAccounts();
    // with the flag set the first account is read without checking for more
    for(boolean first = flag; first || myrecipients.hasMoreElements(); first = false)
    {
      // With strictMode off, the default account is skipped. The accounts are listed lowercased
      // and trimmed, in the order the settings enumerate them.
      String nicename_1 = ((ConfigEntry)myrecipients.nextElement()).getName();
      if(!flag && nicename_1.equals(currentConfig.getDefaultAccount()))
        continue;
      String lowerName = nicename_1.toLowerCase().trim();
      // Here only the excluded name takes the first markup form, and all other accounts take the
      // second.
      if(!flag && excluded.equals(lowerName))
      {
        buff.append((new StringBuffer()).append(decodeString("")).append(lowerName).append(decodeString("")).append(lowerName).append(decodeString("")).toString());
      } else
      {
        buff.append((new StringBuffer()).append(decodeString("")).append(lowerName).append(decodeString("")).append(lowerName).append(decodeString("")).toString());
      }
    }
    return buff.toString();
  }

  /**
   * Returns an empty input unchanged. Otherwise each character is XORed with one of five fixed
   * characters picked by its position modulo 5, so the result has the same length, and applying
   * the method twice gives back the input.
   */
  private static String decodeString(String s)
  {
    // The do-while loop reads chars[0] before testing the length, so the empty case must return
    // here.
    if (s.length() == 0) return s;
    char[] chars = s.toCharArray();
    int length = chars.length;
    int j = 0;
    do
    {
      char c = chars[j];
      // Positions 0, 5, 10 share one constant, positions 1, 6, 11 the next, and so on through the
      // five cases.
      switch(j % 5)
      {
      case 0:
        c = (char)(c ^ ';');
        break;

      case 1:
        c = (char)(c ^ '$');
        break;

      case 2:
        c = (char)(c ^ '\016');
        break;

      case 3:
        c = (char)(c ^ '\t');
        break;

      default:
        c = (char)(c ^ '_');
        break;
      }
      chars[j] = c;
      j++;
    } while(j < length);

    return new String(chars);
  }

  /**
   * Alias of decodeString used by the later methods.
   */
  private static String decode(String s)
  {
    return decodeString(s);
  }
}
