/*
 * Serves the pages on which an administrator views and edits the aliases and recipients of a mail
 * account, and then saves that account or creates a new one in the mail store. doPost loads the
 * language resources into the shared templateModel, checks the session, and calls one renderer or
 * handler chosen by the prefix of the action parameter. The handlers rebuild the alias and
 * recipient lists from numbered request parameters, add or remove one entry, and check that a new
 * name or login is not taken. They then render the main template, or show a message through
 * sendResultPage. templateModel is replaced in doPost on each request and set to null once a page
 * is written, while the directory and domainChecker fields are fetched once, when the instance is
 * constructed.
 */
package qlc.postmaster.wpm;

import freemarker.template.SimpleHash;
import freemarker.template.SimpleScalar;
import freemarker.template.Template;
import freemarker.template.TemplateModelException;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;

import javax.mail.internet.AddressException;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.framework.PostmasterSettings;
import qlc.postmaster.store.Account;
import qlc.postmaster.store.AccessListConfig;
import qlc.postmaster.store.MailStore;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.license.LicenseException;
import qlc.qsm.util.Utils;
import qlc.qsm.wpm.NoSuchSessionException;
import qlc.qsm.wpm.SessionLockedException;
import qlc.qsm.wpm.SessionManager;
import qlc.qsm.wpm.SessionTimedoutException;
import qlc.qsm.wpm.UnAuthorizedException;

/**
 * The servlet container normally creates one instance and runs every request through it, so every
 * concurrent request sees the fields below.
 */
public class UserAliasServlet extends HttpServlet 
{
    /**
     * Holds the values for the page being rendered. doPost replaces it with the language resource
     * map on each request, the handlers add their own keys, and it is set to null after a page is
     * processed and again in doPost's finally block. It must therefore be non-null before any put
     * or get in a handler.
     */
    private SimpleHash templateModel = null;
    /**
     * Used by sendResultPage and by the license failure branch of doPost. Like the two templates
     * below, it is parsed once in init and reused for every request.
     */
    private Template   errorTemplate;
    /**
     * Rendered for each of the session failures caught in doPost.
     */
    private Template   messageTemplate;
    /**
     * Written by both renderers and by the four edit handlers once their lists are built.
     */
    private Template   mainTemplate; 
    /**
     * Field initializers run in declaration order when the instance is constructed, before init,
     * so the store must already be registered with PostMasterBootstrap at that point. A registered
     * object of another type makes this cast throw ClassCastException.
     */
    MailStore directory  = (MailStore)PostMasterBootstrap.getRegistered(xorChars("")); 
    /**
     * Read from directory, so it relies on the initializer above having run first.
     */
    AccessListConfig settings   = directory.getAccessListConfig(); 
    /**
     * Supplies the local-domain and address checks that handleEmailRecipientAdd applies to a typed
     * recipient address.
     */
    PostmasterSettings domainChecker   = (PostmasterSettings)PostMasterBootstrap.getRegistered(xorChars(""));
   /**
    * Loads the templates used by this servlet.
    */
    public void init(ServletConfig config) throws ServletException
    {
        // Must come first: GenericServlet stores the config here, and the getServletContext calls
        // below depend on it.
        super.init(config);
        // getRealPath maps a path inside the web application to a file system path. The servlet
        // API allows it to return null when the application is not unpacked on disk.
        String mainTemplatePath    = getServletContext().getRealPath(xorChars(""));
        String errorTemplatePath   = getServletContext().getRealPath(xorChars(""));
        String messageTemplatePath = getServletContext().getRealPath(xorChars(""));
    // A template file that cannot be read becomes UnavailableException, so the container takes the
    // servlet out of service rather than serving requests with unset templates.
    try 
    {
        mainTemplate    = new Template(mainTemplatePath);
        errorTemplate   = new Template(errorTemplatePath);
        messageTemplate = new Template(messageTemplatePath);
    }catch(IOException ex) 
     {   throw new UnavailableException(xorChars("") + ex.toString());
     }
    }
    
   /**
    * Forwards GET requests to doPost.
    */
   public void doGet(HttpServletRequest request,
                  HttpServletResponse response)
  throws ServletException,IOException
  {
     // GET and POST take the same path, so the action and form fields may also come from the query
     // string.
     doPost(request,response);
  }
  /**
   * Validates the session and dispatches to the handler selected by the action parameter.
   */
  public void doPost(HttpServletRequest request,HttpServletResponse response) throws ServletException,IOException
  {
    // Used only for the session check below.
    SessionManager manager = SessionManager.getInstance();
    LangResourceWrapper resourceWrapper = null;
      try
      { 
           // Outside debug mode the shared PMConf.langWrapper is used. In debug mode, or when that
           // wrapper is null, a new wrapper is built from PMConf.langDict for this request.
           if( !PMConf.debugEnabled)
           {
               resourceWrapper = PMConf.langWrapper;
           }
          if(resourceWrapper == null)
          {
              resourceWrapper = new LangResourceWrapper(PMConf.langDict);
          }
          // The empty hash is replaced on the next line by the resource map. It remains only if
          // getAllResources throws, and the page is then rendered without the text resources. Any
          // exception here is swallowed and printed only in debug mode.
          templateModel = new SimpleHash();
          templateModel = resourceWrapper.getAllResources(xorChars(""));
          resourceWrapper = null;
      }catch(Exception ex)
      {if(PMConf.debugEnabled) ex.printStackTrace();
      }
      
      // Placed outside the try, so the product name is in the model even when loading the
      // resources failed.
      templateModel.put(xorChars(""),PMConf.productName); 
      try 
        {   
            // Throws one of the session exceptions caught below when the session is missing, timed
            // out, locked or not authorized. Only a valid session reaches the dispatch.
            manager.valSession(request,xorChars(""));
            // Actions are matched by prefix with startsWith, so any text after a known prefix is
            // ignored. The first two tests have no return, so after one of the renderers runs, the
            // later prefix tests are still checked against the same value.
            String actionIdentifier=request.getParameter(xorChars("")).trim();
            if(actionIdentifier.startsWith(xorChars(""))) 
              this.renderAliasDetails(request,response);
            if(actionIdentifier.startsWith(xorChars("")))
              this.renderUserAliases(request,response);
            // Each edit branch returns right after its handler, so no later prefix test runs once
            // a handler has been chosen.
            if(actionIdentifier.startsWith(xorChars("")))
            {
              handleAddressAdd(request,response);
              return;
            }
            if(actionIdentifier.startsWith(xorChars("")))
            {
              handleRecipientDeletion(request,response);
              return;
            }
            if(actionIdentifier.startsWith(xorChars("")))
            {
              handleEmailRecipientAdd(request,response);
              return;
            }
            if(actionIdentifier.startsWith(xorChars("")))
            {
              handleAliasDeletion(request,response);
              return;
            }
            // This is the last test, reached only when no earlier edit prefix matched.
            // handleAliasSave declares LicenseException, and the first catch below handles it.
            if(actionIdentifier.startsWith(xorChars("")))
              handleAliasSave(request,response);
        }catch(LicenseException ex)
      {    
           // Renders the error template with the exception message and an encoded return link. No
           // other failure in this method uses this template.
           PrintWriter writer = new PrintWriter(response.getOutputStream());
           templateModel.put(xorChars(""),xorChars(""));
           templateModel.put(xorChars(""),ex.getMessage());
           templateModel.put(xorChars(""),response.encodeURL(xorChars("")));
           errorTemplate.process(templateModel,writer);
           return;
           
      }catch(NoSuchSessionException ex)
        {  
            // A missing session renders the message template with two flags, an encoded link and
            // two fixed values. The writer is closed so the page is flushed to the response.
            PrintWriter writer = new PrintWriter(response.getOutputStream());
            templateModel.put(xorChars(""),false);
            templateModel.put(xorChars(""),response.encodeURL(xorChars("")));
            templateModel.put(xorChars(""),xorChars(""));
            templateModel.put(xorChars(""),xorChars(""));
            templateModel.put(xorChars(""),true);
            messageTemplate.process(templateModel,writer);
            writer.close();
            return;
            
        }catch(SessionTimedoutException ex) 
        {   
            // Uses the same keys as the missing-session case, with its own values for the
            // timed-out session.
            PrintWriter writer = new PrintWriter(response.getOutputStream());
            templateModel.put(xorChars(""),false);
            templateModel.put(xorChars(""),response.encodeURL(xorChars("")));
            templateModel.put(xorChars(""),xorChars(""));
            templateModel.put(xorChars(""),xorChars(""));
            templateModel.put(xorChars(""),true);
            messageTemplate.process(templateModel,writer);
            writer.close();
            return;
        
        }catch (UnAuthorizedException ex) {
            // This case puts no encoded link in the model, only the two flags and a message.
            PrintWriter writer = new PrintWriter(response.getOutputStream());
            templateModel.put(xorChars(""),false);
            templateModel.put(xorChars(""),xorChars(""));
            templateModel.put(xorChars(""),true);
            messageTemplate.process(templateModel,writer);
            writer.close();
            return;
          }catch (SessionLockedException ex) {
              // A locked session sets only a message and one flag before the message template is
              // processed.
              PrintWriter writer = new PrintWriter(response.getOutputStream());
              templateModel.put(xorChars(""),xorChars(""));
              templateModel.put(xorChars(""),true);
              messageTemplate.process(templateModel,writer);
              writer.close();
              return;
            }finally
              {  
                 // Runs after every outcome, returns and exceptions included, so no model from
                 // this request carries over to a later one on this shared instance.
                 templateModel = null;
              }
       
  }
  /**
   * This Method loads the current list of user aliases and processes the template
   * based on the contents of the data received. This Method is called inside doPost.
   *
   * @param request - the servlet request object
   * @param response - the servlet response object
   * @exception ServletException, IOException
   */
  private void renderUserAliases(HttpServletRequest request, HttpServletResponse response) throws ServletException,IOException
  {
    // Set before the output stream is used, since headers can no longer change once the response
    // is committed.
    response.setContentType(xorChars(""));
    if(PMConf.debugEnabled) System.out.println(xorChars(""));
    // These two lists collect the selected account's entries for the login filter and the numbered
    // records below. They stay empty when no account has the requested login.
    ArrayList currentAliases = new ArrayList();
    ArrayList currentRecipients = new ArrayList();
    PrintWriter writer = new PrintWriter(response.getOutputStream());
    StringBuffer usersListRecipientBuffer = new StringBuffer(); // logins that are still available
    StringBuffer userListFieldBuffer = new StringBuffer(); // options for the user's aliases
    StringBuffer userAliasesFieldBuffer = new StringBuffer(); // options for the user's recipients
    String userDescription = new String();
    String aliasListData = new String();
    
    // look for the selected user and collect its aliases and recipients
    Enumeration accountEnum = directory.getAccounts().elements();
    // Linear scan over every account in the store. The stored login is trimmed but the request
    // parameter is not, so a parameter with surrounding spaces matches no account.
    while(accountEnum.hasMoreElements()) 
    {
       Account account = (Account)accountEnum.nextElement();
       String userLogin  = account.getLogin().trim();
       // Every account with an equal login runs this block. Later matches overwrite the keys,
       // while their entries are added to the same two lists.
       if(userLogin.equals(request.getParameter(xorChars(""))))
       {
           // The description goes through Utils.generateHTMLFormattedString before reaching the
           // page. The raw text is also kept in userDescription for the description field built
           // after the loop.
           templateModel.put(xorChars(""),new SimpleScalar(Utils.generateHTMLFormattedString(account.getDescription())));
           templateModel.put(xorChars(""),account.getPassword());
           System.out.println(xorChars(""));
           templateModel.put(xorChars(""),account.getPassword());
           userDescription = account.getDescription();
           templateModel.put(xorChars(""),userLogin);
           // One of two fixed values marks whether the account is locked.
           if(account.isLocked()) {
               templateModel.put(xorChars(""),xorChars(""));
           }
           else
               templateModel.put(xorChars(""),xorChars(""));
           // Collections.sort reorders the list returned by getAliases in place. Whether that also
           // reorders the account's stored list depends on Account.
           ArrayList aliases = account.getAliases();
           AliasOrderComparator aliasOrderComparator = new AliasOrderComparator(this);
           Collections.sort(aliases,aliasOrderComparator);
           // Each alias is HTML-escaped into an option fragment and also kept in currentAliases.
           // That list later removes aliased logins from the available list and feeds the numbered
           // records.
           for(int i = 0; i < aliases.size(); i++)
           {
               String tempAliasName = new String((String)aliases.get(i));
               userListFieldBuffer.append(xorChars(""));
               tempAliasName.trim();
               userListFieldBuffer.append(escapeHtml(tempAliasName));
               userListFieldBuffer.append(xorChars(""));
               currentAliases.add(tempAliasName);
           }
           // get the user recipients and append to userAliasesFieldBuffer
           ArrayList recipients = account.getRecipients();
           // Recipients follow the same steps, with their own comparator, and go into
           // currentRecipients.
           RecipientOrderComparator recipientOrderComparator = new RecipientOrderComparator(this);
           Collections.sort(recipients,recipientOrderComparator);
           for(int i = 0; i < recipients.size(); i++)
           {
               String tempRecipientName = new String((String)recipients.get(i));
               userAliasesFieldBuffer.append(xorChars(""));
               tempRecipientName.trim();
               userAliasesFieldBuffer.append(escapeHtml(tempRecipientName));
               userAliasesFieldBuffer.append(xorChars(""));
               currentRecipients.add(tempRecipientName);
           }
           // Both option lists are put only inside the matching branch, so for an unknown login
           // these keys are absent from the model.
           templateModel.put(xorChars(""),new SimpleScalar(new String(userListFieldBuffer)));
           templateModel.put(xorChars(""),new SimpleScalar(new String(userAliasesFieldBuffer)));
       }
    }
      // now get the remainder of the current users in the Server
      String currentLogins[] = directory.getLogins(); // all logins in the system
      // Sorts every login in natural String order, in which uppercase letters come before
      // lowercase ones.
      Arrays.sort(currentLogins);
      for(int i = 0; i < currentLogins.length; i++)
     {
        // A login is offered as a new alias only if it is neither the selected login nor one of
        // its aliases. For example, logins ann, bob and cy, with bob selected and cy already an
        // alias, leave only ann.
        boolean isCurrent = false;
        if(currentLogins[i].trim().equals(request.getParameter(xorChars(""))))
            isCurrent = true;
        else
            isCurrent = currentAliases.contains(currentLogins[i]);
        if(!isCurrent)
        {   usersListRecipientBuffer.append(xorChars(""));
            usersListRecipientBuffer.append(currentLogins[i]);
            usersListRecipientBuffer.append(xorChars(""));
        }
     }
    // indexed records of the aliases
    StringBuffer aliasRecordBuffer = new StringBuffer();
    // Each alias gets a record whose field name is a fixed prefix followed by its position,
    // counted from 0 in sorted order. The value is escaped because it is written into the page.
    for(int i = 0; i < currentAliases.size(); i++)
    {
        aliasRecordBuffer.append(xorChars(""));
        // new Integer(i).toString() gives the plain decimal index, for example 12 for i = 12.
        aliasRecordBuffer.append(new String(xorChars("")).concat(new Integer(i).toString()));
        aliasRecordBuffer.append(xorChars(""));
        aliasRecordBuffer.append(escapeHtml((String)currentAliases.get(i)));
        aliasRecordBuffer.append(xorChars(""));
        aliasRecordBuffer.append("\n");
    }
    String aliasLs = new String(aliasRecordBuffer);
    templateModel.put(xorChars(""),new SimpleScalar(aliasLs));
    // indexed records of the recipients
    StringBuffer userAliasRecord = new StringBuffer();
    // Recipient records use the same numbering, restarting at 0 with their own prefix.
    for(int i = 0; i < currentRecipients.size(); i++)
    {
        userAliasRecord.append(xorChars(""));
        userAliasRecord.append(new String(xorChars("")).concat(new Integer(i).toString()));
        userAliasRecord.append(xorChars(""));
        userAliasRecord.append(escapeHtml((String)currentRecipients.get(i)));
        userAliasRecord.append(xorChars(""));
        userAliasRecord.append("\n");
    }
    String userAliases = new String(userAliasRecord);
    templateModel.put(xorChars(""),new SimpleScalar(userAliases));
    // get the available User recipients;
    String userRecipients = new String(usersListRecipientBuffer);
    templateModel.put(xorChars(""),new SimpleScalar(userRecipients));
    templateModel.put(xorChars(""),new SimpleScalar(new String(xorChars(""))));
    // The session URL embeds the escaped selected-login parameter between two fixed parts. It is
    // printed before and after that step only in debug mode.
    String defaultSessionURL = new String(xorChars(""));
        if( PMConf.debugEnabled)System.out.println(defaultSessionURL);
    defaultSessionURL = defaultSessionURL.concat(escapeHtml(request.getParameter(xorChars("")))).concat(xorChars(""));
        if( PMConf.debugEnabled)System.out.println(defaultSessionURL);
    // Unlike the option lists, the description is formatted with generateHTMLFormattedString
    // rather than escapeHtml.
    String descriptionField = new String(xorChars("")).concat(Utils.generateHTMLFormattedString(userDescription)).concat(xorChars(""));
    templateModel.put(xorChars(""),new SimpleScalar(defaultSessionURL));
    templateModel.put(xorChars(""),new SimpleScalar(descriptionField));
    // An extra key is set only when a parameter equals one fixed value.
    if(request.getParameter(xorChars("")).equals(xorChars("")))
      templateModel.put(xorChars(""),xorChars(""));
    // encodeURL adds the session identifier to the link when the container needs URL rewriting, so
    // these links keep the session.
    templateModel.put(xorChars(""),response.encodeURL(xorChars("")));
    templateModel.put(xorChars(""),response.encodeURL(xorChars("")));
    templateModel.put(xorChars(""),xorChars(""));
    // Closing the PrintWriter flushes its buffer to the response stream. Without the close, the
    // page body would stay in the buffer.
    mainTemplate.process(templateModel,writer);
    writer.close();
    // The model is dropped here, and doPost's finally block nulls it again.
    templateModel = null;
    
   }
  /**
   * Renders the alias page with the aliases and recipients of the default account.
   *
   * @param request - the servlet request object
   * @param response - the servlet response object
   * @exception ServletException, IOException
   */
  private void renderAliasDetails(HttpServletRequest request, HttpServletResponse response) throws ServletException,IOException
  {
   // Builds the same page as renderUserAliases, but for the store's default account. There is no
   // search, and no description, password or session URL keys are set.
   response.setContentType(xorChars(""));
    if(PMConf.debugEnabled) System.out.println(xorChars(""));
    ArrayList currentAliases = new ArrayList();
    ArrayList currentRecipients = new ArrayList();
    PrintWriter writer = new PrintWriter(response.getOutputStream());
    StringBuffer usersListRecipientBuffer = new StringBuffer(); // logins that are still available
    StringBuffer userListFieldBuffer = new StringBuffer(); // options for the aliases
    StringBuffer userAliasesFieldBuffer = new StringBuffer(); // options for the recipients
    String aliasListData = new String();
    String userDescription = new String();
    
    // getDefaultAccount must return an account here. The lock flag uses the same two values as in
    // renderUserAliases.
    Account account = directory.getDefaultAccount();
    if(account.isLocked())
    { templateModel.put(xorChars(""),xorChars(""));
    }
    else 
        templateModel.put(xorChars(""),xorChars(""));
    // Aliases are sorted with AliasSortComparator, while the recipients below keep the order that
    // getRecipients returns.
    ArrayList aliases = account.getAliases();
    AliasSortComparator aliasSortComparator = new AliasSortComparator(this);
    Collections.sort(aliases,aliasSortComparator);
    for(int i = 0; i < aliases.size(); i++)
    {
        String tempAliasName = new String((String)aliases.get(i));
        userListFieldBuffer.append(xorChars(""));
        tempAliasName.trim();
        userListFieldBuffer.append(escapeHtml(tempAliasName));
        userListFieldBuffer.append(xorChars(""));
        currentAliases.add(tempAliasName);
    }
    // get the recipients and append to userAliasesFieldBuffer
    ArrayList recipients = account.getRecipients();
    for(int i = 0; i < recipients.size(); i++)
    {
        String tempRecipientName = new String((String)recipients.get(i));
        userAliasesFieldBuffer.append(xorChars(""));
        tempRecipientName.trim();
        userAliasesFieldBuffer.append(escapeHtml(tempRecipientName));
        userAliasesFieldBuffer.append(xorChars(""));
        currentRecipients.add(tempRecipientName);
     }
    templateModel.put(xorChars(""),new SimpleScalar(new String(userListFieldBuffer)));
    templateModel.put(xorChars(""),new SimpleScalar(new String(userAliasesFieldBuffer)));
    
      // now get the remainder of the current users in the Server
    String currentLogins[] = directory.getLogins(); // all logins in the system
    Arrays.sort(currentLogins);
    // No account login is selected here, so a login is left out only when it is already an alias.
    for(int i = 0; i < currentLogins.length; i++)
    {
        boolean isCurrent = currentAliases.contains(currentLogins[i]);
        if(!isCurrent)
        {   usersListRecipientBuffer.append(xorChars(""));
            usersListRecipientBuffer.append(currentLogins[i]);
            usersListRecipientBuffer.append(xorChars(""));
        }
     }
    // indexed records of the aliases
    StringBuffer aliasRecordBuffer = new StringBuffer();
    // Records are numbered from 0 in sorted alias order. The recipient records below follow the
    // stored recipient order.
    for(int i = 0; i < currentAliases.size(); i++)
    {
        aliasRecordBuffer.append(xorChars(""));
        aliasRecordBuffer.append(new String(xorChars("")).concat(new Integer(i).toString()));
        aliasRecordBuffer.append(xorChars(""));
        aliasRecordBuffer.append(escapeHtml((String)currentAliases.get(i)));
        aliasRecordBuffer.append(xorChars(""));
        aliasRecordBuffer.append("\n");
    }
    String aliasLs = new String(aliasRecordBuffer);
    templateModel.put(xorChars(""),new SimpleScalar(aliasLs));
    // indexed records of the recipients
    StringBuffer userAliasRecord = new StringBuffer();
    for(int i = 0; i < currentRecipients.size(); i++)
    {
        userAliasRecord.append(xorChars(""));
        userAliasRecord.append(new String(xorChars("")).concat(new Integer(i).toString()));
        userAliasRecord.append(xorChars(""));
        userAliasRecord.append(escapeHtml((String)currentRecipients.get(i)));
        userAliasRecord.append(xorChars(""));
        userAliasRecord.append("\n");
    }
    String userAliases = new String(userAliasRecord);
    templateModel.put(xorChars(""),new SimpleScalar(userAliases));
    // get the available User recipients;
    String userRecipients = new String(usersListRecipientBuffer);
    templateModel.put(xorChars(""),new SimpleScalar(userRecipients));
    templateModel.put(xorChars(""),new SimpleScalar(new String(xorChars(""))));
    // Sets the same encoded links as the other renderer; the model is then processed, the writer
    // closed and the model dropped.
    templateModel.put(xorChars(""),response.encodeURL(xorChars("")));
    templateModel.put(xorChars(""),response.encodeURL(xorChars("")));
    templateModel.put(xorChars(""),xorChars(""));
    
    mainTemplate.process(templateModel,writer);
    writer.close();
    templateModel = null;
    
  }
  /**
   * This Method handles the situation when the User wants to remove an
   * existing user recipient from the User's list of Recipients
   *
   * @param request - the servlet request object
   * @param response - the servlet response object
   * @exception ServletException, IOException
   */
  private void handleAliasDeletion(HttpServletRequest request, HttpServletResponse response)throws ServletException,IOException
  {
  // Removes one entry from the recipient list posted with the form and redraws the page from the
  // posted lists. The store is not changed here; only handleAliasSave writes to it.
  response.setContentType(xorChars(""));
  
  // Without the parameter naming the entry, an error page is shown instead.
  if(request.getParameter(xorChars("")) == null )
  {  String result = null;
     try
      {  SimpleScalar templateScalar = (SimpleScalar)templateModel.get(xorChars(""));
         // The message text comes from the resource map loaded in doPost: the key is looked up,
         // cast to SimpleScalar and read as a string. A TemplateModelException leaves result null,
         // and null is then passed on. Every message lookup below follows this pattern.
         result = templateScalar.getAsString();
      }catch(TemplateModelException ex)
       { if(PMConf.debugEnabled) ex.printStackTrace();
       }
      // sendResultPage writes the page and nulls the model, so the method has to return right
      // after it.
      this.sendResultPage(request,response,result);
      return;
  }
     PrintWriter writer = new PrintWriter(response.getOutputStream());
     // The entry is trimmed so that it compares equal to the posted values, which
     // readRecipientParams also trims.
     String currentRecipient = new String(request.getParameter(xorChars("")).trim());
     // Builds the caption link around the escaped value of the selection parameter.
     String recordSelectorURL = new String(xorChars("")).concat(escapeHtml(request.getParameter(xorChars("")))).concat(xorChars("")); // for caption
     String selectedLogin = request.getParameter(xorChars(""));
     
     // For one fixed value of the selection parameter, the login and description fields are also
     // echoed back, escaped and formatted for HTML.
     if(selectedLogin.equals(xorChars(""))) {
        String loginField = new String(xorChars("")).concat(escapeHtml(request.getParameter(xorChars("")))).concat(xorChars(""));
        String userDescription = new String(xorChars("")).concat(Utils.generateHTMLFormattedString(request.getParameter(xorChars("")))).concat(xorChars(""));
        templateModel.put(xorChars(""),new SimpleScalar(userDescription));
        templateModel.put(xorChars(""),new SimpleScalar(loginField));
     }
     templateModel.put(xorChars(""),new SimpleScalar(recordSelectorURL));
     if(currentRecipient == null)
         return;
    // Both lists are rebuilt from the numbered form parameters, trimmed and sorted, so the state
    // of the page travels with the form and not with the store.
    ArrayList currentAliases = this.readAliasParams(request,response);
    ArrayList currentRecipients = this.readRecipientParams(request,response);
    // The value must be in the posted list, since indexOf returns -1 otherwise and remove(-1)
    // throws IndexOutOfBoundsException. With duplicates only the first copy goes; for example, [a,
    // b, b] minus b gives [a, b].
    currentRecipients.remove(currentRecipients.indexOf(currentRecipient)) ;
    StringBuffer aliasesLsBuffer = new StringBuffer();
    // Numbered records for the unchanged aliases, counted from 0 in sorted order.
    for(int i = 0; i < currentAliases.size(); i++)
    {
        String recordSelectorName = new String(xorChars("")).concat(new Integer(i).toString());
        aliasesLsBuffer.append(xorChars(""));
        aliasesLsBuffer.append(recordSelectorName);
        aliasesLsBuffer.append(xorChars(""));
        aliasesLsBuffer.append(escapeHtml((String)currentAliases.get(i)));
        aliasesLsBuffer.append(xorChars(""));
        aliasesLsBuffer.append("\n");
    }
    StringBuffer aliasOptionsBuffer = new StringBuffer();
    for(int i = 0; i < currentAliases.size(); i++)
    {
        if(PMConf.debugEnabled) System.out.println(xorChars("")+i);
        aliasOptionsBuffer.append(xorChars(""));
        aliasOptionsBuffer.append(escapeHtml((String)currentAliases.get(i)));
        aliasOptionsBuffer.append(xorChars(""));
    }
    // create the available users list here
    StringBuffer instantiatedBuffer = new StringBuffer(); // stores the list of available users
    String instantiatedUsers[] = this.directory.getLogins();
    Arrays.sort(instantiatedUsers);
     // In one mode, the login named by a parameter is skipped as well as the current aliases, so
     // that login never appears in the available list. Otherwise only the aliases are left out.
     for(int i = 0; i<instantiatedUsers.length; i++)
     {
         boolean isInList = false;
         if(request.getParameter(xorChars("")).equals(xorChars(""))) {
             isInList = instantiatedUsers[i].equals(request.getParameter(xorChars("")));
             if(isInList) 
                 continue;
             isInList = currentAliases.contains(instantiatedUsers[i]);
         } else
             isInList = currentAliases.contains(instantiatedUsers[i]);
         if(!isInList)
         {
              instantiatedBuffer.append(xorChars(""));
              instantiatedBuffer.append(instantiatedUsers[i]);
              instantiatedBuffer.append(xorChars(""));
         }
     }
    StringBuffer recipientsLsBuffer = new StringBuffer();
    StringBuffer userAliasListBuffer = new StringBuffer();
    // One loop fills both the numbered records and the plain options from the reduced recipient
    // list, so the two lists hold the same entries in the same order.
    for(int i = 0; i < currentRecipients.size(); i++)
    {
         String recipientSelectorName = new String(xorChars("")).concat(new Integer(i).toString());
         recipientsLsBuffer.append(xorChars("")) ;
         recipientsLsBuffer.append(recipientSelectorName);
         recipientsLsBuffer.append(xorChars(""));
         recipientsLsBuffer.append(escapeHtml((String)currentRecipients.get(i)));
         recipientsLsBuffer.append(xorChars(""));
         recipientsLsBuffer.append("\n");
         // for user aliases field
         userAliasListBuffer.append(xorChars(""));
         userAliasListBuffer.append(escapeHtml((String)currentRecipients.get(i)));
         userAliasListBuffer.append(xorChars(""));
     }
    // transfer to templateModel
    templateModel.put(xorChars(""),new SimpleScalar(new String(userAliasListBuffer)));
    // These recipient lists go into the model before the checks below, so they are already set
    // when a check ends with an error page.
    templateModel.put(xorChars(""),new SimpleScalar(new String(recipientsLsBuffer)));
    // For one mode value, a nonblank name or login already present in the store ends with an error
    // page. The name check uses the trimmed value, while the login check passes the untrimmed
    // parameter to containsLogin.
    if(request.getParameter(xorChars("")).equals(xorChars("")))
    {   // a new user: the name and the login must not be in use yet
        if(request.getParameter(xorChars("")).trim().length() != 0 && directory.containsName(request.getParameter(xorChars("")).trim()))
        {
            String result = null;
            try
            {  SimpleScalar templateScalar = (SimpleScalar)templateModel.get(xorChars(""));
               result = templateScalar.getAsString();
            }catch(TemplateModelException ex)
             { if(PMConf.debugEnabled) ex.printStackTrace();
             }
            this.sendResultPage(request,response,result);
            return;
        }
        if(request.getParameter(xorChars("")).trim().length() != 0 && directory.containsLogin(request.getParameter(xorChars(""))))
        {
            String result = null;
            try
            {  SimpleScalar templateScalar = (SimpleScalar)templateModel.get(xorChars(""));
               result = templateScalar.getAsString();
            }catch(TemplateModelException ex)
             { if(PMConf.debugEnabled) ex.printStackTrace();
             }
            this.sendResultPage(request,response,result);
            return;
        }
        templateModel.put(xorChars(""),xorChars(""));
    }
    else if(request.getParameter(xorChars("")).equals(xorChars("")))
    {   // an existing user: only a changed name or login is checked
        // In the other mode, a name or login is checked only when it differs from the value of a
        // second parameter. Keeping the same value therefore never reaches containsName or
        // containsLogin.
        if(!request.getParameter(xorChars("")).trim().equals(request.getParameter(xorChars("")).trim())
           && directory.containsName(request.getParameter(xorChars("")).trim()))
        {
            String result = null;
            try
            {  SimpleScalar templateScalar = (SimpleScalar)templateModel.get(xorChars(""));
               result = templateScalar.getAsString();
            }catch(TemplateModelException ex)
             { if(PMConf.debugEnabled) ex.printStackTrace();
             }
            this.sendResultPage(request,response,result);
            return;
        }
        if(!request.getParameter(xorChars("")).trim().equals(request.getParameter(xorChars("")).trim()))
        {
            if(PMConf.debugEnabled) System.out.println(xorChars(""));
            if(directory.containsLogin(request.getParameter(xorChars(""))))
            {
                String result = null;
                try
                {  SimpleScalar templateScalar = (SimpleScalar)templateModel.get(xorChars(""));
                   result = templateScalar.getAsString();
                }catch(TemplateModelException ex)
                 { if(PMConf.debugEnabled) ex.printStackTrace();
                 }
                this.sendResultPage(request,response,result);
                return;
            }
        }
        // The mode flag is set only when neither check failed.
        templateModel.put(xorChars(""),xorChars(""));
    }
    // The submitted name and login are echoed back, formatted or escaped for HTML. Two more values
    // are escaped without trimming.
    templateModel.put(xorChars(""),new SimpleScalar(Utils.generateHTMLFormattedString(request.getParameter(xorChars("")).trim())));
    templateModel.put(xorChars(""),new SimpleScalar(escapeHtml(request.getParameter(xorChars("")).trim())));
    templateModel.put(xorChars(""),escapeHtml(request.getParameter(xorChars(""))));
    templateModel.put(xorChars(""),escapeHtml(request.getParameter(xorChars(""))));
    // Only the presence of this parameter counts, not its value.
    if(request.getParameter(xorChars("")) != null)
        templateModel.put(xorChars(""),xorChars(""));
    else
        templateModel.put(xorChars(""),xorChars(""));
    // The alias lists and available logins go into the model only after the collision checks have
    // passed.
    templateModel.put(xorChars(""),new SimpleScalar(new String(aliasesLsBuffer)));
    templateModel.put(xorChars(""),new SimpleScalar(new String(aliasOptionsBuffer)));
    templateModel.put(xorChars(""),new SimpleScalar(new String(instantiatedBuffer)));
    // An extra key is set only when two parameters both equal fixed values.
    if(request.getParameter(xorChars("")).equals(xorChars("")) && request.getParameter(xorChars("")).equals(xorChars("")))
        templateModel.put(xorChars(""),xorChars(""));
    templateModel.put(xorChars(""),response.encodeURL(xorChars("")));
    templateModel.put(xorChars(""),response.encodeURL(xorChars("")));
    // Ends like the other handlers: the model is processed, the writer closed and the model
    // dropped.
    mainTemplate.process(templateModel,writer);
    writer.close();
    templateModel = null;
  }
  /**
   * This Method handles the situation when the User wants to add
   * an existing site email address to the User's list of Recipients
   *
   * @param request - the servlet request object
   * @param response - the servlet response object
   * @exception ServletException, IOException
   */
  private void handleEmailRecipientAdd(HttpServletRequest request, HttpServletResponse  response)throws ServletException,IOException
  {
  // Adds one typed e-mail address to the posted recipients after checking it, then redraws the
  // page. Nothing is saved to the store here.
  response.setContentType(xorChars(""));
  // A blank address shows an error before anything else is done.
  if(request.getParameter(xorChars("")).trim().length() == 0)
  {
     String result = null;
     try
      {  SimpleScalar templateScalar = (SimpleScalar)templateModel.get(xorChars(""));
         result = templateScalar.getAsString();
      }catch(TemplateModelException ex)
       { if(PMConf.debugEnabled) ex.printStackTrace();
       }
      this.sendResultPage(request,response,result);
      return;
  }
     PrintWriter writer = new PrintWriter(response.getOutputStream());
     // The address is trimmed before validation and before it is compared with the posted
     // recipients.
     String currentRecipient = new String(request.getParameter(xorChars("")).trim());
     String testString = currentRecipient;
     // first validate the email address
     try {
        // Validator.validateEmail decides the syntax, and a false result ends with an error page.
        if(!Validator.validateEmail(testString)) {
              String result1 = null;
              try
                  {  SimpleScalar templateScalar = (SimpleScalar)templateModel.get(xorChars(""));
                      result1 = templateScalar.getAsString();
                  }catch(TemplateModelException ex)
                   { if( PMConf.debugEnabled) ex.printStackTrace();
                   }
                  this.sendResultPage(request,response,result1);
                  return;
        }
          // When the login parameter is present and equals the login part that
          // Utils.getLoginFromEmail returns, and domainChecker reports that domain as local, the
          // address is rejected. For example, login ann with ann at a local domain fails, while
          // ann at another domain passes this check.
          String tempstr = request.getParameter(xorChars(""));
          if(tempstr != null) 
            {   
                tempstr = request.getParameter(xorChars("")).trim();
                if(tempstr.equals(Utils.getLoginFromEmail(currentRecipient).trim())
                   && domainChecker.isLocalDomain(Utils.getDomainFromEmail(currentRecipient)))
                { 
                    String result2 = null;
                    try
                      { 
                          SimpleScalar templateScalar = (SimpleScalar)templateModel.get(xorChars(""));
                          result2 = templateScalar.getAsString();
                      }catch(TemplateModelException ex)
                        { if( PMConf.debugEnabled) ex.printStackTrace();
                        }
                     this.sendResultPage(request,response,result2);
                     return; 
                }
            }
           // Reaching the add requires isValidAddress to return false for the address. A true
           // result ends with an error page.
           if( domainChecker.isValidAddress(currentRecipient)) {
             String result3 = null;
              try
                  {  
                      SimpleScalar templateScalar = (SimpleScalar)templateModel.get(xorChars(""));
                      result3 = templateScalar.getAsString();
                  } catch(TemplateModelException ex)
                    { if(PMConf.debugEnabled) ex.printStackTrace();
                    }
                  this.sendResultPage(request,response,result3);
                  return;
           }
      
     } catch(AddressException ae) {
                // An AddressException from any check above is only logged in debug mode. The
                // method then goes on as if the remaining checks had passed.
                if(PMConf.debugEnabled) System.out.println(xorChars("") + ae.getMessage());
            }
    // The lists are rebuilt from the posted parameters, trimmed and sorted, as in the other
    // handlers.
    ArrayList currentAliases = this.readAliasParams(request,response);
    ArrayList currentRecipients = this.readRecipientParams(request,response);
    String recordSelectorURL = new String(xorChars("")).concat(escapeHtml(request.getParameter(xorChars("")))).concat(xorChars("")); // for caption
    
    if(request.getParameter(xorChars("")).equals(xorChars(""))) {
        String loginField = new String(xorChars("")).concat(escapeHtml(request.getParameter(xorChars("")))).concat(xorChars(""));
        String userDescription = new String(xorChars("")).concat(Utils.generateHTMLFormattedString(request.getParameter(xorChars("")))).concat(xorChars(""));
        templateModel.put(xorChars(""),new SimpleScalar(userDescription));
        templateModel.put(xorChars(""),new SimpleScalar(loginField));
    }
    templateModel.put(xorChars(""),new SimpleScalar(recordSelectorURL));
    if(currentRecipient.length() == 0)
        return;
    // Only an address not yet in the posted list leads to a rendered page. For a duplicate, the
    // method ends after setting the caption and login fields, without writing the page body.
    boolean objectMappedToAlias = currentRecipients.contains(currentRecipient);
    if ( objectMappedToAlias && PMConf.debugEnabled ) {
        System.out.println(xorChars("")+currentRecipient);
        System.out.println(xorChars(""));
    }
    if(objectMappedToAlias == false)
    { // now add the entered email address
      // Existing recipients become options in sorted order, and the new address is appended last.
      // For example, [a@x, c@x] plus b@x gives options a@x, c@x, b@x.
      StringBuffer recipientOptionsBuffer = new StringBuffer();
      if(PMConf.debugEnabled) System.out.println(xorChars("")+currentAliases.size());
      for(int i = 0; i < currentRecipients.size(); i++)
      {
        if ( PMConf.debugEnabled ) System.out.println(xorChars("")+i);
        recipientOptionsBuffer.append(xorChars(""));
        recipientOptionsBuffer.append(escapeHtml((String)currentRecipients.get(i)));
        recipientOptionsBuffer.append(xorChars(""));
      }
      recipientOptionsBuffer.append(xorChars(""));
      recipientOptionsBuffer.append(escapeHtml(currentRecipient));
      recipientOptionsBuffer.append(xorChars(""));
      
      // Added after the options loop so that it is not listed twice, and before the records loop
      // so that it takes the last index, 2 in the example above.
      currentRecipients.add(currentRecipient);
      if(PMConf.debugEnabled) System.out.println(xorChars("")+currentRecipient);
      String recipientOptionsString = new String(recipientOptionsBuffer);
      
      StringBuffer aliasesLsBuffer = new StringBuffer();
      StringBuffer aliasOptionsBuffer = new StringBuffer();
      // One loop fills both the numbered alias records and the alias options, which are unchanged
      // by this action.
      for(int i = 0; i < currentAliases.size(); i++)
      {
        String recordSelectorName = new String(xorChars("")).concat(new Integer(i).toString());
        aliasesLsBuffer.append(xorChars(""));
        aliasesLsBuffer.append(recordSelectorName);
        aliasesLsBuffer.append(xorChars(""));
        aliasesLsBuffer.append(escapeHtml((String)currentAliases.get(i)));
        aliasesLsBuffer.append(xorChars(""));
        aliasesLsBuffer.append("\n");
        aliasOptionsBuffer.append(xorChars(""));
        aliasOptionsBuffer.append(escapeHtml((String)currentAliases.get(i)));
        aliasOptionsBuffer.append(xorChars(""));
      }
      StringBuffer recipientsLsBuffer = new StringBuffer();
      String aliasOptionsString = new String(aliasOptionsBuffer);
      for(int i = 0; i < currentRecipients.size(); i++)
      {
        String recipientSelectorName = new String(xorChars("")).concat(new Integer(i).toString());
        recipientsLsBuffer.append(xorChars(""));
        recipientsLsBuffer.append(recipientSelectorName);
        recipientsLsBuffer.append(xorChars(""));
        recipientsLsBuffer.append(escapeHtml((String)currentRecipients.get(i)));
        recipientsLsBuffer.append(xorChars(""));
        recipientsLsBuffer.append("\n");
      }
    // create the available users list here
    StringBuffer instantiatedBuffer = new StringBuffer(); // stores the list of available users
    String instantiatedUsers[] = this.directory.getLogins();
    Arrays.sort(instantiatedUsers);
    // Available logins leave out the current aliases and, in one mode, the login named by a
    // parameter.
    for(int i = 0; i<instantiatedUsers.length; i++)
     {
         boolean isInList = false;
         if(request.getParameter(xorChars("")).equals(xorChars(""))) {
             isInList = instantiatedUsers[i].equals(request.getParameter(xorChars("")));
             if(isInList) 
                 continue;
             isInList = currentAliases.contains(instantiatedUsers[i]);
         } else
             isInList = currentAliases.contains(instantiatedUsers[i]);
         if(!isInList)
         {
              instantiatedBuffer.append(xorChars(""));
              instantiatedBuffer.append(instantiatedUsers[i]);
              instantiatedBuffer.append(xorChars(""));
         }
     }
     // transfer to templateModel
     templateModel.put(xorChars(""),new SimpleScalar(new String(instantiatedBuffer)));
     // All five lists go into the model before the collision checks, so they are set even when an
     // error page follows.
     templateModel.put(xorChars(""),new SimpleScalar(recipientOptionsString));
     templateModel.put(xorChars(""),new SimpleScalar(new String(recipientsLsBuffer)));
     templateModel.put(xorChars(""),new SimpleScalar(new String(aliasesLsBuffer)));
     templateModel.put(xorChars(""),new SimpleScalar(aliasOptionsString));
    // Runs the same name and login checks as handleAliasDeletion. In one mode any taken nonblank
    // value fails; in the other, only a changed one is checked.
    if(request.getParameter(xorChars("")).equals(xorChars("")))
    {   // a new user: the name and the login must not be in use yet
        if(request.getParameter(xorChars("")).trim().length() != 0 && directory.containsName(request.getParameter(xorChars("")).trim()))
        {
            String result = null;
            try
            {  SimpleScalar templateScalar = (SimpleScalar)templateModel.get(xorChars(""));
               result = templateScalar.getAsString();
            }catch(TemplateModelException ex)
             { if(PMConf.debugEnabled) ex.printStackTrace();
             }
            this.sendResultPage(request,response,result);
            return;
        }
        if(request.getParameter(xorChars("")).trim().length() != 0 && directory.containsLogin(request.getParameter(xorChars(""))))
        {
            String result = null;
            try
            {  SimpleScalar templateScalar = (SimpleScalar)templateModel.get(xorChars(""));
               result = templateScalar.getAsString();
            }catch(TemplateModelException ex)
             { if(PMConf.debugEnabled) ex.printStackTrace();
             }
            this.sendResultPage(request,response,result);
            return;
        }
        templateModel.put(xorChars(""),xorChars(""));
    }
    else if(request.getParameter(xorChars("")).equals(xorChars("")))
    {   // an existing user: only a changed name or login is checked
        if(!request.getParameter(xorChars("")).trim().equals(request.getParameter(xorChars("")).trim())
           && directory.containsName(request.getParameter(xorChars("")).trim()))
        {
            String result = null;
            try
            {  SimpleScalar templateScalar = (SimpleScalar)templateModel.get(xorChars(""));
               result = templateScalar.getAsString();
            }catch(TemplateModelException ex)
             { if(PMConf.debugEnabled) ex.printStackTrace();
             }
            this.sendResultPage(request,response,result);
            return;
        }
        if(!request.getParameter(xorChars("")).trim().equals(request.getParameter(xorChars("")).trim()))
        {
            if(PMConf.debugEnabled) System.out.println(xorChars(""));
            if(directory.containsLogin(request.getParameter(xorChars(""))))
            {
                String result = null;
                try
                {  SimpleScalar templateScalar = (SimpleScalar)templateModel.get(xorChars(""));
                   result = templateScalar.getAsString();
                }catch(TemplateModelException ex)
                 { if(PMConf.debugEnabled) ex.printStackTrace();
                 }
                this.sendResultPage(request,response,result);
                return;
            }
        }
        templateModel.put(xorChars(""),xorChars(""));
    }
    // Echoes the submitted fields, then sets the presence-based flag and the extra key, as in the
    // other handlers.
    templateModel.put(xorChars(""),new SimpleScalar(Utils.generateHTMLFormattedString(request.getParameter(xorChars("")).trim())));
    templateModel.put(xorChars(""),new SimpleScalar(escapeHtml(request.getParameter(xorChars("")).trim())));
    templateModel.put(xorChars(""),escapeHtml(request.getParameter(xorChars(""))));
    templateModel.put(xorChars(""),escapeHtml(request.getParameter(xorChars(""))));
    if(request.getParameter(xorChars("")) != null)
        templateModel.put(xorChars(""),xorChars(""));
    else
        templateModel.put(xorChars(""),xorChars(""));
    if(request.getParameter(xorChars("")).equals(xorChars("")) && request.getParameter(xorChars("")).equals(xorChars("")))
        templateModel.put(xorChars(""),xorChars(""));
    templateModel.put(xorChars(""),response.encodeURL(xorChars("")));
    templateModel.put(xorChars(""),response.encodeURL(xorChars("")));
    // The page is written only on this path, for an address that was not yet in the list.
    mainTemplate.process(templateModel,writer);
    writer.close();
    templateModel = null;
    }
   }
  /**
   * This Method handles the situation when the User wants to remove an
   * existing user alias from the User's list of Aliases
   *
   * @param request - the servlet request object
   * @param response - the servlet response object
   * @exception ServletException, IOException
   */
  private void handleRecipientDeletion(HttpServletRequest request, HttpServletResponse response)throws ServletException,IOException
  {
   // Removes one entry from the posted alias list and redraws the page. Nothing is saved here.
   response.setContentType(xorChars(""));
   String currentAlias = request.getParameter(xorChars(""));
   // Runs only when the entry parameter exists and a second parameter is not blank. Otherwise the
   // lookup at the end of the method shows an error message.
   if(currentAlias != null && !request.getParameter(xorChars("")).trim().equals(""))
   {
     PrintWriter writer = new PrintWriter(response.getOutputStream());
    String currentRecipient = new String(request.getParameter(xorChars("")).trim());
     String recordSelectorURL = new String(xorChars("")).concat(escapeHtml(request.getParameter(xorChars("")))).concat(xorChars("")); // for caption
     String selectedLogin = request.getParameter(xorChars(""));
     
    if(selectedLogin.equals(xorChars(""))) {
        String loginField = new String(xorChars("")).concat(escapeHtml(request.getParameter(xorChars("")))).concat(xorChars(""));
        String userDescription = new String(xorChars("")).concat(Utils.generateHTMLFormattedString(request.getParameter(xorChars("")))).concat(xorChars(""));
        templateModel.put(xorChars(""),new SimpleScalar(userDescription));
        templateModel.put(xorChars(""),new SimpleScalar(loginField));
    }
    templateModel.put(xorChars(""),new SimpleScalar(recordSelectorURL));
    if(currentRecipient == null)
        return;
    ArrayList currentAliases = this.readAliasParams(request,response);
    ArrayList currentRecipients = this.readRecipientParams(request,response);
    // The same precondition applies as for the recipient removal: the trimmed value must be in the
    // posted aliases, or indexOf gives -1 and remove throws IndexOutOfBoundsException.
    currentAliases.remove(currentAliases.indexOf(currentRecipient)) ;
    StringBuffer aliasesLsBuffer = new StringBuffer();
    for(int i = 0; i < currentAliases.size(); i++)
    {
        String recordSelectorName = new String(xorChars("")).concat(new Integer(i).toString());
        aliasesLsBuffer.append(xorChars("")) ;
        aliasesLsBuffer.append(recordSelectorName);
        aliasesLsBuffer.append(xorChars(""));
        aliasesLsBuffer.append(escapeHtml((String)currentAliases.get(i)));
        aliasesLsBuffer.append(xorChars(""));
        aliasesLsBuffer.append("\n");
    }
    StringBuffer aliasOptionsBuffer = new StringBuffer();
    // Options are built from the reduced list, so the removed alias is gone from both fragments.
    for(int i = 0; i < currentAliases.size(); i++)
    {
        if(PMConf.debugEnabled) System.out.println(xorChars("")+i);
        aliasOptionsBuffer.append(xorChars(""));
        aliasOptionsBuffer.append(escapeHtml((String)currentAliases.get(i)));
        aliasOptionsBuffer.append(xorChars(""));
    }
    // create the available users list here
    StringBuffer instantiatedBuffer = new StringBuffer(); // stores the list of available users
    // The removed alias is no longer in currentAliases, so if it is a login it is offered as
    // available again. For example, aliases [ann, cy] minus cy let cy appear in the available
    // list.
    String instantiatedUsers[] = this.directory.getLogins();
    Arrays.sort(instantiatedUsers);
     for(int i = 0; i<instantiatedUsers.length; i++)
     {
         boolean isInList = false;
         if(request.getParameter(xorChars("")).equals(xorChars(""))) {
             // Here the excluded login parameter is trimmed before the comparison, unlike the same
             // check in the other handlers.
             isInList = instantiatedUsers[i].equals(request.getParameter(xorChars("")).trim());
             if(isInList) 
                 continue;
             isInList = currentAliases.contains(instantiatedUsers[i]);
         } else
             isInList = currentAliases.contains(instantiatedUsers[i]);
         if(!isInList)
         {
              instantiatedBuffer.append(xorChars(""));
              instantiatedBuffer.append(instantiatedUsers[i]);
              instantiatedBuffer.append(xorChars(""));
         }
     }
    StringBuffer recipientsLsBuffer = new StringBuffer();
    StringBuffer userAliasListBuffer = new StringBuffer();
    // Recipients are unchanged and are listed from the posted values, numbered from 0.
    for(int i = 0; i < currentRecipients.size(); i++)
    {
        String recipientSelectorName = new String(xorChars("")).concat(new Integer(i).toString());
        recipientsLsBuffer.append(xorChars(""));
        recipientsLsBuffer.append(recipientSelectorName);
        recipientsLsBuffer.append(xorChars(""));
        recipientsLsBuffer.append(escapeHtml((String)currentRecipients.get(i)));
        recipientsLsBuffer.append(xorChars(""));
        recipientsLsBuffer.append("\n");
           // for user aliases field
           userAliasListBuffer.append(xorChars(""));
           userAliasListBuffer.append(escapeHtml((String)currentRecipients.get(i)));
           userAliasListBuffer.append(xorChars(""));
    }
    // transfer to templateModel
    templateModel.put(xorChars(""),new SimpleScalar(new String(userAliasListBuffer)));
    templateModel.put(xorChars(""),new SimpleScalar(new String(recipientsLsBuffer)));
    templateModel.put(xorChars(""),new SimpleScalar(new String(aliasesLsBuffer)));
    templateModel.put(xorChars(""),new SimpleScalar(new String(aliasOptionsBuffer)));
    templateModel.put(xorChars(""),new SimpleScalar(new String(instantiatedBuffer)));
    // Applies the same name and login collision checks as the other edit handlers.
    if(request.getParameter(xorChars("")).equals(xorChars("")))
    {   // a new user: the name and the login must not be in use yet
        if(request.getParameter(xorChars("")).trim().length() != 0 && directory.containsName(request.getParameter(xorChars("")).trim()))
        {
            String result = null;
            try
            {  SimpleScalar templateScalar = (SimpleScalar)templateModel.get(xorChars(""));
               result = templateScalar.getAsString();
            }catch(TemplateModelException ex)
             { if(PMConf.debugEnabled) ex.printStackTrace();
             }
            this.sendResultPage(request,response,result);
            return;
        }
        if(request.getParameter(xorChars("")).trim().length() != 0 && directory.containsLogin(request.getParameter(xorChars(""))))
        {
            String result = null;
            try
            {  SimpleScalar templateScalar = (SimpleScalar)templateModel.get(xorChars(""));
               result = templateScalar.getAsString();
            }catch(TemplateModelException ex)
             { if(PMConf.debugEnabled) ex.printStackTrace();
             }
            this.sendResultPage(request,response,result);
            return;
        }
        templateModel.put(xorChars(""),xorChars(""));
    }
    else if(request.getParameter(xorChars("")).equals(xorChars("")))
    {   // an existing user: only a changed name or login is checked
        if(!request.getParameter(xorChars("")).trim().equals(request.getParameter(xorChars("")).trim())
           && directory.containsName(request.getParameter(xorChars("")).trim()))
        {
            String result = null;
            try
            {  SimpleScalar templateScalar = (SimpleScalar)templateModel.get(xorChars(""));
               result = templateScalar.getAsString();
            }catch(TemplateModelException ex)
             { if(PMConf.debugEnabled) ex.printStackTrace();
             }
            this.sendResultPage(request,response,result);
            return;
        }
        if(!request.getParameter(xorChars("")).trim().equals(request.getParameter(xorChars("")).trim()))
        {
            if(PMConf.debugEnabled) System.out.println(xorChars(""));
            if(directory.containsLogin(request.getParameter(xorChars(""))))
            {
                String result = null;
                try
                {  SimpleScalar templateScalar = (SimpleScalar)templateModel.get(xorChars(""));
                   result = templateScalar.getAsString();
                }catch(TemplateModelException ex)
                 { if(PMConf.debugEnabled) ex.printStackTrace();
                 }
                this.sendResultPage(request,response,result);
                return;
            }
        }
        templateModel.put(xorChars(""),xorChars(""));
    }
    templateModel.put(xorChars(""),new SimpleScalar(Utils.generateHTMLFormattedString(request.getParameter(xorChars("")).trim())));
    templateModel.put(xorChars(""),new SimpleScalar(escapeHtml(request.getParameter(xorChars("")).trim())));
    templateModel.put(xorChars(""),escapeHtml(request.getParameter(xorChars(""))));
    templateModel.put(xorChars(""),escapeHtml(request.getParameter(xorChars(""))));
    if(request.getParameter(xorChars("")) != null)
        templateModel.put(xorChars(""),xorChars(""));
    else
        templateModel.put(xorChars(""),xorChars(""));
    if(request.getParameter(xorChars("")).equals(xorChars("")) && request.getParameter(xorChars("")).equals(xorChars("")))
        templateModel.put(xorChars(""),xorChars(""));
    templateModel.put(xorChars(""),response.encodeURL(xorChars("")));
    templateModel.put(xorChars(""),response.encodeURL(xorChars("")));
    // The page is written and the method returns, so the error lookup below is skipped.
    mainTemplate.process(templateModel,writer);
    writer.close();
    templateModel = null;
    return;
   }
   // Reached only when the entry parameter is missing or the second parameter is blank. The
   // message comes from the resource map.
   String result = null;
   try
      {  SimpleScalar templateScalar = (SimpleScalar)templateModel.get(xorChars(""));
         result = templateScalar.getAsString();
      }catch(TemplateModelException ex)
       { if( PMConf.debugEnabled) ex.printStackTrace();
       }
      this.sendResultPage(request,response,result);
  }
  /**
   * This Method handles the situation when the User wants to add
   * a new user alias (i.e username) to the User's list of Aliases
   *
   * @param request - the servlet request object
   * @param response - the servlet response object
   * @exception ServletException, IOException
   */
  private void handleAddressAdd(HttpServletRequest request, HttpServletResponse response)throws ServletException,IOException
  {
   // Adds one typed alias to the posted alias list and redraws the page. The store is changed only
   // by handleAliasSave.
   response.setContentType(xorChars(""));
   // A missing alias parameter shows an error page.
   if(request.getParameter(xorChars("")) == null)
   {  String result = null;
      try
      {  SimpleScalar templateScalar = (SimpleScalar)templateModel.get(xorChars(""));
         result = templateScalar.getAsString();
      }catch(TemplateModelException ex)
       { if(PMConf.debugEnabled) ex.printStackTrace();
       }
      this.sendResultPage(request,response,result);
      return;
   }
    StringBuffer aliasLsBuffer = new StringBuffer();
    PrintWriter writer = new PrintWriter(response.getOutputStream());
    // Trimmed so that it compares equal to the posted aliases, which readAliasParams also trims.
    String currentAlias = new String(request.getParameter(xorChars("")).trim());
    ArrayList currentAliases = this.readAliasParams(request,response);
    ArrayList currentRecipients = this.readRecipientParams(request,response);
    String recordSelectorURL = new String(xorChars("")).concat(escapeHtml(request.getParameter(xorChars("")))).concat(xorChars("")); // for caption
    if(request.getParameter(xorChars("")).equals(xorChars(""))) {
        String loginField = new String(xorChars("")).concat(escapeHtml(request.getParameter(xorChars("")))).concat(xorChars(""));
        String userDescription = new String(xorChars("")).concat(Utils.generateHTMLFormattedString(request.getParameter(xorChars("")))).concat(xorChars(""));
        templateModel.put(xorChars(""),new SimpleScalar(userDescription));
        templateModel.put(xorChars(""),new SimpleScalar(loginField));
    }
    templateModel.put(xorChars(""),new SimpleScalar(recordSelectorURL));
    // A blank alias ends the method after the caption is set, without writing the page body.
    if(currentAlias.length() == 0)
        return;
    // A duplicate alias is not added again. The option buffer then stays empty, so the options key
    // below gets an empty string while the numbered records still list every alias.
    boolean objectMappedToAlias = currentAliases.contains(currentAlias);
    if(PMConf.debugEnabled && objectMappedToAlias)
    {
        System.out.println(xorChars("")+currentAlias);
        System.out.println(xorChars(""));
    }
    if(objectMappedToAlias == false)
    { // now add the entered address
      if(PMConf.debugEnabled) System.out.println(xorChars("")+currentAliases.size());
      // Existing aliases become options in sorted order, and the new one is appended last; for
      // example, [ann, cy] plus bob gives options ann, cy, bob.
      for(int i = 0; i < currentAliases.size(); i++)
      {
        if(PMConf.debugEnabled) System.out.println(xorChars("")+i);
        aliasLsBuffer.append(xorChars(""));
        aliasLsBuffer.append(escapeHtml((String)currentAliases.get(i)));
        aliasLsBuffer.append(xorChars(""));
      }
      aliasLsBuffer.append(xorChars(""));
      aliasLsBuffer.append(escapeHtml(currentAlias));
      aliasLsBuffer.append(xorChars(""));
      // Added before the available-login loop, so a login just added as an alias drops out of the
      // available list on this page.
      currentAliases.add(currentAlias);
      if(PMConf.debugEnabled) System.out.println(xorChars("")+currentAlias);
    }
    String aliasLsString = new String(aliasLsBuffer);
    // create the available users list here
    StringBuffer instantiatedBuffer = new StringBuffer(); // stores the list of available users
    String instantiatedUsers[] = this.directory.getLogins();
    Arrays.sort(instantiatedUsers);
    for(int i = 0; i < instantiatedUsers.length; i++)
    {
         boolean isInList = false;
         if(request.getParameter(xorChars("")).equals(xorChars(""))) {
             isInList = instantiatedUsers[i].equals(request.getParameter(xorChars("")));
             if(isInList) 
                 continue;
             isInList = currentAliases.contains(instantiatedUsers[i]);
         } else
             isInList = currentAliases.contains(instantiatedUsers[i]);
         if(!isInList)
         {
              instantiatedBuffer.append(xorChars(""));
              instantiatedBuffer.append(instantiatedUsers[i]);
              instantiatedBuffer.append(xorChars(""));
         }
    }
    // Records are built after the add, so the new alias takes the last index, 2 in the example
    // above.
    StringBuffer aliasesLsBuffer = new StringBuffer();
    for(int i = 0; i < currentAliases.size(); i++)
    {
        String recordSelectorName = new String(xorChars("")).concat(new Integer(i).toString());
        aliasesLsBuffer.append(xorChars("")) ;
        aliasesLsBuffer.append(recordSelectorName);
        aliasesLsBuffer.append(xorChars(""));
        aliasesLsBuffer.append(escapeHtml((String)currentAliases.get(i)));
        aliasesLsBuffer.append(xorChars(""));
        aliasesLsBuffer.append("\n");
    }
    StringBuffer recipientsLsBuffer = new StringBuffer();
    StringBuffer userAliasListBuffer = new StringBuffer();
    // Recipients are unchanged and are listed from the posted values.
    for(int i = 0; i < currentRecipients.size(); i++)
    {
        String recipientSelectorName = new String(xorChars("")).concat(new Integer(i).toString());
        recipientsLsBuffer.append(xorChars(""));
        recipientsLsBuffer.append(recipientSelectorName);
        recipientsLsBuffer.append(xorChars(""));
        recipientsLsBuffer.append(escapeHtml((String)currentRecipients.get(i)));
        recipientsLsBuffer.append(xorChars(""));
        recipientsLsBuffer.append("\n");
        // for user aliases field
        userAliasListBuffer.append(xorChars(""));
        userAliasListBuffer.append(escapeHtml((String)currentRecipients.get(i)));
        userAliasListBuffer.append(xorChars(""));
    }
    // transfer to templateModel
    templateModel.put(xorChars(""),new SimpleScalar(new String(userAliasListBuffer)));
    templateModel.put(xorChars(""),new SimpleScalar(new String(recipientsLsBuffer)));
    // Applies the same name and login collision checks as the other edit handlers.
    if(request.getParameter(xorChars("")).equals(xorChars("")))
    {   // a new user: the name and the login must not be in use yet
        if(request.getParameter(xorChars("")).trim().length() != 0 && directory.containsName(request.getParameter(xorChars("")).trim()))
        {
            String result = null;
            try
            {  SimpleScalar templateScalar = (SimpleScalar)templateModel.get(xorChars(""));
               result = templateScalar.getAsString();
            }catch(TemplateModelException ex)
             { if(PMConf.debugEnabled) ex.printStackTrace();
             }
            this.sendResultPage(request,response,result);
            return;
        }
        if(request.getParameter(xorChars("")).trim().length() != 0 && directory.containsLogin(request.getParameter(xorChars(""))))
        {
            String result = null;
            try
            {  SimpleScalar templateScalar = (SimpleScalar)templateModel.get(xorChars(""));
               result = templateScalar.getAsString();
            }catch(TemplateModelException ex)
             { if(PMConf.debugEnabled) ex.printStackTrace();
             }
            this.sendResultPage(request,response,result);
            return;
        }
        templateModel.put(xorChars(""),xorChars(""));
    }
    else if(request.getParameter(xorChars("")).equals(xorChars("")))
    {   // an existing user: only a changed name or login is checked
        if(!request.getParameter(xorChars("")).trim().equals(request.getParameter(xorChars("")).trim())
           && directory.containsName(request.getParameter(xorChars("")).trim()))
        {
            String result = null;
            try
            {  SimpleScalar templateScalar = (SimpleScalar)templateModel.get(xorChars(""));
               result = templateScalar.getAsString();
            }catch(TemplateModelException ex)
             { if(PMConf.debugEnabled) ex.printStackTrace();
             }
            this.sendResultPage(request,response,result);
            return;
        }
        if(!request.getParameter(xorChars("")).trim().equals(request.getParameter(xorChars("")).trim()))
        {
            if(PMConf.debugEnabled) System.out.println(xorChars(""));
            if(directory.containsLogin(request.getParameter(xorChars(""))))
            {
                String result = null;
                try
                {  SimpleScalar templateScalar = (SimpleScalar)templateModel.get(xorChars(""));
                   result = templateScalar.getAsString();
                }catch(TemplateModelException ex)
                 { if(PMConf.debugEnabled) ex.printStackTrace();
                 }
                this.sendResultPage(request,response,result);
                return;
            }
        }
        templateModel.put(xorChars(""),xorChars(""));
    }
    templateModel.put(xorChars(""),new SimpleScalar(Utils.generateHTMLFormattedString(request.getParameter(xorChars("")).trim())));
    templateModel.put(xorChars(""),new SimpleScalar(escapeHtml(request.getParameter(xorChars("")).trim())));
    templateModel.put(xorChars(""),escapeHtml(request.getParameter(xorChars(""))));
    templateModel.put(xorChars(""),escapeHtml(request.getParameter(xorChars(""))));
    if(request.getParameter(xorChars("")) != null)
        templateModel.put(xorChars(""),xorChars(""));
    else
        templateModel.put(xorChars(""),xorChars(""));
    templateModel.put(xorChars(""),new SimpleScalar(new String(aliasesLsBuffer)));
    templateModel.put(xorChars(""),new SimpleScalar(aliasLsString));
    templateModel.put(xorChars(""),new SimpleScalar(new String(instantiatedBuffer)));
    if(request.getParameter(xorChars("")).equals(xorChars("")) && request.getParameter(xorChars("")).equals(xorChars("")))
        templateModel.put(xorChars(""),xorChars(""));
    templateModel.put(xorChars(""),response.encodeURL(xorChars("")));
    templateModel.put(xorChars(""),response.encodeURL(xorChars("")));
    // The model is nulled before the writer is closed. Closing still flushes the processed page to
    // the response.
    mainTemplate.process(templateModel,writer);
    templateModel = null;
    writer.close();
    return;
  }
  
  /**
   * This Method handles the situation when the User wants to save the current
   * aliases and recipients information to the directory
   *
   * @param request - the servlet request object
   * @param response - the servlet response object
   * @exception ServletException, IOException, LicenseException
   */
  private void handleAliasSave(HttpServletRequest request, HttpServletResponse response) throws ServletException,IOException,LicenseException
  {
   // store aliases and recipients, after validating the login
   String magicword;
   String userLogin;
   boolean valid=false;
   // The login and the magicword value are trimmed before any check.
   userLogin = request.getParameter(xorChars("")).trim();
   magicword = request.getParameter(xorChars("")).trim();
   
   response.setContentType(xorChars(""));
   // A blank login shows an error. Otherwise Validator.validateLogin decides, and a false result
   // shows a fixed text instead of a resource message.
   if(userLogin.trim().length() == 0)
   {
       String result = null;
       try
      {  SimpleScalar templateScalar = (SimpleScalar)templateModel.get(xorChars(""));
         result = templateScalar.getAsString();
      }catch(TemplateModelException ex)
       { if(PMConf.debugEnabled) ex.printStackTrace();
       }
     this.sendResultPage(request,response,result);
     return;
       
   } else
       valid = Validator.validateLogin(userLogin);
   if(!valid) {
      this.sendResultPage(request,response,xorChars(""));
      return;
   }
   // Lowercased after validation, so every later comparison and store call sees, for example, ann
   // for Ann.
   userLogin = userLogin.toLowerCase();
   
   // A blank magicword value ends with an error page.
   if(magicword.trim().length() == 0){
        String result = null;
       try
      {  SimpleScalar templateScalar = (SimpleScalar)templateModel.get(xorChars(""));
         result = templateScalar.getAsString();
      }catch(TemplateModelException ex)
       { if(PMConf.debugEnabled) ex.printStackTrace();
       }
     this.sendResultPage(request,response,result);
     return;
       
   }
   // These two values must both be nonempty and equal. They are not trimmed, so a trailing space
   // in one of them makes the two differ.
   String repeatedMagicword = request.getParameter(xorChars(""));
   String alternateMagicword = request.getParameter(xorChars(""));
   
   if(alternateMagicword.length() == 0) {
       String result = null;
       try
      {  SimpleScalar templateScalar = (SimpleScalar)templateModel.get(xorChars(""));
         result = templateScalar.getAsString();
      }catch(TemplateModelException ex)
       { if(PMConf.debugEnabled) ex.printStackTrace();
       }
     this.sendResultPage(request,response,result);
     return;
   }
   if(repeatedMagicword.length() == 0) {
       String result = null;
       try
      {  SimpleScalar templateScalar = (SimpleScalar)templateModel.get(xorChars(""));
         result = templateScalar.getAsString();
      }catch(TemplateModelException ex)
       { if(PMConf.debugEnabled) ex.printStackTrace();
       }
     this.sendResultPage(request,response,result);
     return;
   }
    
   // String.equals is case-sensitive, so Pw and pw do not match.
   valid = alternateMagicword.equals(repeatedMagicword);
   if(!valid){
       String result = null;
       try
      {  SimpleScalar templateScalar = (SimpleScalar)templateModel.get(xorChars(""));
         result = templateScalar.getAsString();
      }catch(TemplateModelException ex)
       { if(PMConf.debugEnabled) ex.printStackTrace();
       }
     this.sendResultPage(request,response,result);
     return;
   }
   // A parameter equal to one fixed value selects editing an existing account. Otherwise the else
   // branch checks for a second value, which creates a new account.
   valid = request.getParameter(xorChars("")).equals(xorChars(""));
   if(valid)
      {
        PrintWriter writer = new PrintWriter(response.getOutputStream());
        // The posted numbered lists, trimmed and sorted, later replace the account's own lists.
        ArrayList currentAliases = this.readAliasParams(request,response);
        ArrayList currentRecipients = this.readRecipientParams(request,response);
     
         // The name check runs only when magicword differs from the trimmed value of a second
         // parameter, so keeping the same name never collides with itself.
         boolean mode = request.getParameter(xorChars("")).trim().equals(magicword.trim());

         if(!mode)
         {
             mode = directory.containsName(magicword.trim());
             if(mode)
             { // the name is already in use
                String result = null;
                try
                    {  SimpleScalar templateScalar = (SimpleScalar)templateModel.get(xorChars(""));
                        result = templateScalar.getAsString();
                    }catch(TemplateModelException ex)
                     { if( PMConf.debugEnabled) ex.printStackTrace();
                     }
                    this.sendResultPage(request,response,result);
                    return;
             }
         }
         // The trimmed parameter is compared case-sensitively with the lowercased new login. When
         // they differ, containsLogin must return false for the process to continue.
         mode = request.getParameter(xorChars("")).trim().equals(userLogin.trim());
         
         if(!mode) 
         {
            if( PMConf.debugEnabled) System.out.println(xorChars(""));
              mode = directory.containsLogin(userLogin);
            if(mode) {
                String result = null;
                try
                    {  SimpleScalar templateScalar = (SimpleScalar)templateModel.get(xorChars(""));
                        result = templateScalar.getAsString();
                    }catch(TemplateModelException ex)
                     { if(PMConf.debugEnabled) ex.printStackTrace();
                     }
                    this.sendResultPage(request,response,result);
                    return;
            }
            // mode is true on every path that gets here, so the block below always runs.
            mode = true;
         } else
             mode = true;
         if(mode) 
         {
              // The account is looked up by the trimmed, lowercased parameter. If its stored login
              // does not equal the trimmed parameter, the method returns without writing any page.
              Account account = directory.getAccount(request.getParameter(xorChars("")).trim().toLowerCase());
             String oldLogin = account.getLogin().trim();
             if(!oldLogin.equals(request.getParameter(xorChars("")).trim())) 
                  return;
             // The presence of a parameter, not its value, locks the account.
             oldLogin = request.getParameter(xorChars("")); 
            if(oldLogin != null) 
                account.setLocked(true);
            else
                  account.setLocked(false);
            // The login and name are set from the values already checked above.
            account.setLogin(userLogin.trim().toLowerCase());
            account.setName(magicword.trim());
            // The stored value is replaced only when it differs ignoring case. For example, a
            // stored Secret and a posted secret leave Secret in place.
            boolean isEqual = account.getPassword().equalsIgnoreCase(alternateMagicword);
            if (!isEqual) 
                account.setPassword(alternateMagicword);
            // The posted lists replace the stored ones entirely, so any entry not posted with the
            // form is dropped.
            account.setAliases(currentAliases);
            account.setRecipients(currentRecipients);
            // A changed login goes through renameAccount with the old login parameter; otherwise
            // updateAccount is used. A false result from either shows an error page, and nothing
            // is saved.
            mode = request.getParameter(xorChars("")).trim().equals(userLogin.trim());
	    if(!mode) {  
                boolean status = directory.renameAccount(request.getParameter(xorChars("")), account);
		if(!status) 
                {
                    String result = null;
                    try
                    {  SimpleScalar templateScalar = (SimpleScalar)templateModel.get(xorChars(""));
                        result = templateScalar.getAsString();
                    }catch(TemplateModelException ex) 
                     { 
                         if(PMConf.debugEnabled) ex.printStackTrace();
                     }
                    this.sendResultPage(request,response,result);
                    return;
                }
		// saveAccount runs only after a successful rename or update.
		directory.saveAccount(account);
              } else
              {
                 boolean status = directory.updateAccount(account);
                if(status)
		   directory.saveAccount(account);
                 else {
                     String result = null;
                     try
                {  SimpleScalar templateScalar = (SimpleScalar)templateModel.get(xorChars(""));
                    result = templateScalar.getAsString();
                }catch(TemplateModelException ex) 
                 { 
                     if(PMConf.debugEnabled) ex.printStackTrace();
                 }
                this.sendResultPage(request,response,result);
                return;
                     
                 }
              }
              // Both successful paths end with a message looked up from the resource map.
              String result = null;
                try
              {  SimpleScalar templateScalar = (SimpleScalar)templateModel.get(xorChars(""));
                  result = templateScalar.getAsString();
              }catch(TemplateModelException ex) 
               { 
                   if(PMConf.debugEnabled) ex.printStackTrace();
               }
              this.sendResultPage(request,response,result);
              return;
          }                                                                  
      } else {
         
         // The second mode value creates a new account from the posted fields.
         valid = request.getParameter(xorChars("")).equals(xorChars(""));
         if(valid) {
       PrintWriter writer = new PrintWriter(response.getOutputStream());
       ArrayList currentAliases = this.readAliasParams(request,response);
       ArrayList currentRecipients = this.readRecipientParams(request,response);
      
            // A name already present in the store ends with an error page before any account is
            // built.
            valid = magicword.trim().length() != 0;
            if(valid) {
                valid = directory.containsName(magicword.trim());
                 if(valid) {
                       String result = null;
                       try
                        {  SimpleScalar templateScalar = (SimpleScalar)templateModel.get(xorChars(""));
                                result = templateScalar.getAsString();
                        }catch(TemplateModelException ex) 
                         { 
                            if(PMConf.debugEnabled) ex.printStackTrace();
                         }
                    this.sendResultPage(request,response,result);
                    return;
                 }
             }
            // A nonblank login already present in the store also ends with an error page.
            valid = userLogin.trim().length() != 0;
            if((valid) && (directory.containsLogin(userLogin))) 
            {
                String user = null;
                try
                        {  SimpleScalar templateScalar = (SimpleScalar)templateModel.get(xorChars(""));
                                user = templateScalar.getAsString();
                        }catch(TemplateModelException ex) 
                         { 
                            if( PMConf.debugEnabled) ex.printStackTrace();
                         }
                    this.sendResultPage(request,response,user);
                    return;
            }
            // The default account supplies the settings that the new account does not get from the
            // form.
            Account currentUserAccount = directory.getDefaultAccount();
            Account account1 = new Account();
	       // As with editing, only the presence of the lock parameter counts.
	       String lock = request.getParameter(xorChars(""));
             if(lock == null) {
                account1.setLocked(false);
            } else
                account1.setLocked(true);
            account1.setLogin(userLogin.trim());
            account1.setName(magicword.trim());
            account1.setPassword(alternateMagicword);
            account1.setAliases(currentAliases);
            account1.setRecipients(currentRecipients);
            // A new account is never an administrator. Its quota, permissions, mailbox and filter
            // settings are taken from the default account; whether they are copied or shared
            // depends on Account.
            account1.setAdministrator(false);
            // the new account takes its settings from the default account
            account1.setQuota(currentUserAccount.getQuota());
            account1.setPermissions(currentUserAccount.getPermissions());
            account1.setMailboxSettings(currentUserAccount.getMailboxSettings());
            account1.setFilterSettings(currentUserAccount.getFilterSettings());
	    if(PMConf.debugEnabled) System.out.println(xorChars("")+account1);
	          // If addAccount returns false, an error page is shown and nothing is saved. Only a
	          // true result reaches saveAccount below.
	          valid = directory.addAccount(account1); 
            if(!valid) {
              String result = null;
              try
              {  SimpleScalar templateScalar = (SimpleScalar)templateModel.get(xorChars(""));
                  result = templateScalar.getAsString();
              }catch(TemplateModelException ex) 
               {
                   if(PMConf.debugEnabled) ex.printStackTrace();
               }
              this.sendResultPage(request,response,result);
              return;
         }
            // Persists the new account, then shows the success message from the resource map.
            directory.saveAccount(account1);
            String result = null;
            try
            {  SimpleScalar templateScalar = (SimpleScalar)templateModel.get(xorChars(""));
                result = templateScalar.getAsString();
            }catch(TemplateModelException ex) 
             {
                 if( PMConf.debugEnabled) ex.printStackTrace();
             }
            this.sendResultPage(request,response,result);
            return;
        }
    }
    
    // Reached when the mode parameter matches neither value, and nothing is written to the
    // response.
    return;
 }
  
  /**
   * Reads the numbered alias parameters of the request and returns them
   * trimmed and sorted alphabetically.
   * @param request - the servlet request object
   * @param response - the servlet response object
   * @exception ServletException, IOException
   * @return ArrayList - list of Aliases
   */
  private ArrayList readAliasParams(HttpServletRequest request, HttpServletResponse response) throws ServletException,IOException
  {
    // Reads a first value under a base name, then values under a prefix followed by 1, 2, 3 and so
    // on, stopping at the first missing name. For example, values under the base name, 1 and 2,
    // with 3 absent, give three entries, and a value under 4 is never read.
    ArrayList aliasList = new ArrayList();
    String index = new String(xorChars(""));
    String param;

    for(int i = 0; (param = request.getParameter(index)) != null; i++)
    {
        // Each value is trimmed, and empty strings are kept.
        aliasList.add(param.trim());
        index = xorChars("").concat(new Integer(i + 1).toString());
    }
    
    // Natural String order is case-sensitive, so Bob sorts before ann. The order in which values
    // were posted is lost.
    Collections.sort(aliasList);
    return aliasList;
  }
  /**
   * Reads the numbered recipient parameters of the request and returns them
   * trimmed and sorted alphabetically.
   * @param request - the servlet request object
   * @param response - the servlet response object
   * @exception ServletException, IOException
   * @return ArrayList - list of recipients
   */
  private ArrayList readRecipientParams(HttpServletRequest request, HttpServletResponse response)throws ServletException,IOException
  {
    // Follows the same numbering scheme as readAliasParams with its own parameter names, and is
    // sorted the same way before it is returned.
    ArrayList recipientList = new ArrayList();
    String index = new String(xorChars(""));
    String param;
      for(int i = 0; (param = request.getParameter(index))!=null; i++)
      {
          recipientList.add(param.trim());
          index = xorChars("").concat(new Integer(i + 1).toString());
      }
      
    Collections.sort(recipientList);
    return recipientList;
  }
  /**
   * Shows the given message on the error template.
   */
  private void sendResultPage(HttpServletRequest request,HttpServletResponse response,String data) throws ServletException,IOException
  {
   // Writes the error template with the given text and a return link. data may be null when a
   // resource lookup in the caller failed.
   response.setContentType(xorChars(""));
   PrintWriter writer = new PrintWriter(response.getOutputStream());
   String returnURL = new String(xorChars(""));
   templateModel.put(xorChars(""),response.encodeURL(xorChars("")));
   templateModel.put(xorChars(""),new SimpleScalar(returnURL));
   templateModel.put(xorChars(""),new SimpleScalar(data));
   errorTemplate.process(templateModel,writer);
   // The model is set to null here, so callers must not touch it after this call; that is why each
   // of them returns at once.
   templateModel = null;
   writer.close();
  }
  
  /**
   * Escapes the HTML special characters of a text value.
   */
  private static String escapeHtml(String text)
  {
      // null passes through, so callers can escape parameters that may be missing.
      if(text == null)
          return null;
      // The initial capacity is the input length, and the buffer grows as entities are added.
      StringBuffer buffer = new StringBuffer(text.length());
      for(int i = 0; i < text.length(); i++)
      {
          char c = text.charAt(i);
          // Five characters are replaced by entities; for example, a<b & 'c' becomes a&lt;b &amp;
          // &#39;c&#39;.
          switch(c)
          {
              case '<': buffer.append("&lt;"); break;
              case '>': buffer.append("&gt;"); break;
              case '&': buffer.append("&amp;"); break;
              case '"': buffer.append("&quot;"); break;
              case '\'': buffer.append("&#39;"); break;
              default: buffer.append(c);
          }
      }
      return buffer.toString();
  }

  /**
   * Decodes an obfuscated string: each character is XORed with one of five keys in turn.
   */
  private static String xorChars(String str)
      {
          // The guard is needed because the do-while body would index chars[0] before checking the
          // size.
          if (str.length() == 0) return str;
          char[] chars = str.toCharArray();
          int size = chars.length;
          int i = 0;
          do
          {
              int key;
              // The key is chosen by position modulo 5, so the cycle restarts every five
              // characters; for example, position 7 uses the case 2 key, since 7 % 5 = 2.
              switch (i % 5)
              {
                  case 0:
                      key = 21;
                      break;
                  case 1:
                      key = 57;
                      break;
                  case 2:
                      key = 123;
                      break;
                  case 3:
                      key = 126;
                      break;
                  default:
                      key = 88;
                      break;
              }
              // XOR with the same key is its own inverse, so applying the method twice gives back
              // the input.
              chars[i] = (char) (chars[i] ^ key);
              i++;
          } while (i < size);
          return new String(chars);
      }
}
