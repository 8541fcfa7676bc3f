/*
 * Renders FreeMarker pages for viewing and editing each mail account's synchronization settings
 * (result ratio, sync period, sync date) and for logging an account in. A POST validates the
 * session and dispatches on one request parameter: it can save the form, log a user in, or show a
 * sync result page. Afterwards it falls through to the GET handler, which lists the accounts and
 * fills in the selected account's stored values. The templates, the settings store, the shared
 * templateData model and pendingUser live on the servlet instance, so their values carry from one
 * request to the next. init must load the templates before any request runs, and loginUser sets
 * pendingUser so that the next GET goes to handleUserPage.
 */
package qlc.postmaster.wpm;

import freemarker.template.SimpleHash;
import freemarker.template.SimpleScalar;
import freemarker.template.Template;
import freemarker.template.TemplateModelException;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.license.License;
import qlc.postmaster.mail.auth.ConnectionInfo;
import qlc.postmaster.mail.auth.MailSettings;
import qlc.postmaster.settings.ConfigEntry;
import qlc.postmaster.settings.ConfigException;
import qlc.postmaster.settings.SettingsStore;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.util.Utils;
import qlc.qsm.wpm.NoSuchSessionException;
import qlc.qsm.wpm.SessionLockedException;
import qlc.qsm.wpm.SessionManager;
import qlc.qsm.wpm.SessionTimedoutException;
import qlc.qsm.wpm.UnAuthorizedException;

/**
 * Requests enter through doPost or doGet, which share the instance fields below rather than
 * per-request state.
 */
public class SyncUsersServlet extends HttpServlet {

  /* (non-Javadoc)
   * @see javax.servlet.GenericServlet#init(javax.servlet.
   * ServletConfig)
   */

  public void init(ServletConfig config) throws ServletException {

    // super.init must run first because getServletContext below reads the config that it stores.
    super.init(config);

    String listPath =
      getServletContext().getRealPath(decryptString(""));
    String messagePath =
      getServletContext().getRealPath(decryptString(""));
    String sessionErrorPath =
      getServletContext().getRealPath(decryptString(""));
    String messagePath2 =
      getServletContext().getRealPath(decryptString(""));
    String loginPagePath =
      getServletContext().getRealPath(decryptString(""));
    String syncResultPath =
      getServletContext().getRealPath(decryptString(""));

    // Each template path is resolved to a real filesystem path inside the web context. The first
    // template that cannot be read aborts init with UnavailableException, so the servlet is never
    // put into service with a template left unset.
    try { //initialize the templates

      listTemplate = new Template(listPath);
      detailTemplate = new Template(messagePath);
      messageTemplate = new Template(sessionErrorPath);
      sessionErrorTemplate = new Template(messagePath2);
      loginPageTemplate = new Template(loginPagePath);
      syncResultTemplate = new Template(syncResultPath);

      userStore = SettingsStore.getInstance();

    } catch (IOException ex) { // a template does not exist

      // The message is built from listPath and the text of the IOException.
      throw new UnavailableException(
        this,
        new StringBuffer()
          .append(decryptString(""))
          .append(listPath)
          .append(decryptString(""))
          .append(ex.toString())
          .toString());
    }
  }

  /**
   * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.
   * http.HttpServletRequest,
   * javax.servlet.http.HttpServletResponse)
   */
  public void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {

    SessionManager sessionManager = SessionManager.getInstance();

    response.setContentType(decryptString(""));

    PrintWriter out = new PrintWriter(response.getOutputStream());


    try { // get all resources for the selected language

      // The shared PMConf.langWrapper is used when it is set; otherwise a wrapper is built over
      // PMConf.langDict for this call only. The result replaces templateData entirely, dropping
      // values put by earlier requests. If loading fails, the previous model is kept and only the
      // stack trace is printed.
      LangResourceWrapper langWrapper = PMConf.langWrapper;
      if (langWrapper == null)
        langWrapper = new LangResourceWrapper(PMConf.langDict);
      templateData = langWrapper.getAllResources(decryptString(""));

    } catch (Exception ex) {

      ex.printStackTrace();
    }

    try { // check for valid session

      // valSession throws the session exceptions handled below when the session is unusable, so
      // nothing after this line runs in that case.
      sessionManager.valSession(request, decryptString(""));

      // A failed license check shows the message page instead of the list and ends the request.
      if (!License.isValid()) {
        showErrorMessage(request, response);
        return;
      }
      templateData.put(decryptString(""), PMConf.productName);

      // A non-empty pendingUser, set by loginUser during an earlier POST, sends this request to
      // handleUserPage instead of the list.
      if (pendingUser.length() != 0) {
        handleUserPage(request, response);
        return;
      }

      // build the user list and fill in the selected user's settings
      StringBuffer userList = new StringBuffer();
      // Each account returned by mailFolders adds one entry to userList. Only an entry judged
      // selected also copies its stored settings into templateData.
      Enumeration accounts = mailFolders.getEntriesOfType(3);
      boolean firstUser = true;
      while (accounts.hasMoreElements()) {
        String userName = ((ConnectionInfo) accounts.nextElement()).getName();
        String selectedUser = request.getParameter(decryptString(""));

        // without a selection the first user is taken
        boolean selected =
          (firstUser && request.getParameter(decryptString("")) == null)
            || (selectedUser != null
              && request.getParameter(decryptString("")).equals(userName));

        if (selected) {
          userList.append(
            new StringBuffer()
              .append(decryptString(""))
              .append(userName)
              .append(decryptString(""))
              .toString());
          // The sync period is stored as an int and handed to the template as decimal text, for
          // example 30 becomes "30".
          ConfigEntry entry = userStore.getEntry(userName);
          templateData.put(decryptString(""), entry.getResultRatio());
          templateData.put(
            decryptString(""),
            Integer.toString(entry.getSyncPeriod()));
          templateData.put(decryptString(""), entry.getSyncDate());
        } else {
          userList.append(
            new StringBuffer()
              .append(decryptString(""))
              .append(userName)
              .append(decryptString(""))
              .toString());
        }
        // Both branches append only a prefix, so the name and closing text are added here once for
        // every account.
        userList.append(userName);
        userList.append(decryptString(""));
        firstUser = false;
      }

      // encodeURL lets the link carry the session id when cookies are not in use.
      templateData.put(decryptString(""), userList.toString());
      templateData.put(
        decryptString(""),
        response.encodeURL(decryptString("")));
      listTemplate.process(templateData, out);

    } catch (NoSuchSessionException ex) {

      // A missing or timed-out session gets the error page with an encoded link plus two messages.
      // The unauthorized and locked cases below leave out the link.
      templateData.put(decryptString(""), false);
      templateData.put(decryptString(""), response.encodeURL(decryptString("")));

      templateData.put(decryptString(""), decryptString(""));
      templateData.put(decryptString(""), decryptString(""));
      templateData.put(decryptString(""), true);
      sessionErrorTemplate.process(templateData, out);

    } catch (SessionTimedoutException ex) {

      templateData.put(decryptString(""), false);
      templateData.put(decryptString(""), response.encodeURL(decryptString("")));

      templateData.put(decryptString(""), decryptString(""));
      templateData.put(decryptString(""), decryptString(""));
      templateData.put(decryptString(""), true);
      sessionErrorTemplate.process(templateData, out);

    } catch (UnAuthorizedException ex) {

      templateData.put(decryptString(""), false);
      templateData.put(decryptString(""), decryptString(""));
      templateData.put(decryptString(""), true);
      sessionErrorTemplate.process(templateData, out);

      // the requested action is forbidden / session is locked
    } catch (SessionLockedException ex) {
        
      templateData.put(decryptString(""), decryptString(""));
      templateData.put(decryptString(""), true);
      sessionErrorTemplate.process(templateData, out);

    } catch (Exception ex) {
        
      // Any other failure is only printed. out is still closed below, so the client may receive an
      // empty or partial page.
      ex.printStackTrace();
    }

    // Closing the PrintWriter flushes its buffer to the response stream; without it, buffered
    // output might never be sent.
    out.close();
  }

  /**
   * Shows a message page if the pending user's entry is busy,
   * otherwise forwards the request for the pending user.
   * 
   * @param request
   * @param response
   */
  private void handleUserPage(
    HttpServletRequest request,
    HttpServletResponse response)
    throws IOException, ServletException {

    String userName = pendingUser;
    ConfigEntry entry = userStore.getEntry(userName);

    // While the pending user's entry is busy, a message page is written and pendingUser is left
    // set, so each later GET repeats this check.
    if (entry.busy) {

      response.setContentType(decryptString(""));
      PrintWriter out = new PrintWriter(response.getOutputStream());

      SimpleHash messageData = new SimpleHash();
      messageData.put(decryptString(""), decryptString(""));
      messageData.put(decryptString(""), decryptString(""));
      messageData.put(
        decryptString(""),
        response.encodeURL(decryptString("")));
      loginPageTemplate.process(messageData, out);
      out.close();
      return;

    } else {
      // Once the entry is not busy, the request is forwarded with the pending user's data.
      forwardRequest(request, response);
    }

    // pendingUser is cleared only after the forward returns, so the next GET shows the list again.
    pendingUser = "";
  }

  /**
   * This method is used to forward the incoming request
   * with the pending user's data.
   *  
   * @param request The incoming request
   * @param response the outgoing response
   */
  private void forwardRequest(
    HttpServletRequest request,
    HttpServletResponse response)
    throws IOException, ServletException {

    // set the Attributes for the request
    request.setAttribute(
      decryptString(""),
      (new StringBuffer())
        .append(decryptString(""))
        .append(pendingUser)
        .toString());
    // The attributes are put on the request before forwarding, so the target of the dispatch can
    // read them.
    request.setAttribute(decryptString(""), response.encodeURL(decryptString("")));

    request.setAttribute(
      decryptString(""),
      (new StringBuffer())
        .append(decryptString(""))
        .append(pendingUser)
        .toString());
    ServletContext ctx = getServletContext();
    RequestDispatcher rd =
      ctx.getRequestDispatcher(decryptString(""));
    // forward hands the same request and response to the dispatcher's target. Under the servlet
    // API, the response must not be committed at this point.
    rd.forward(request, response);
  }

  /**
   * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.
   * http.HttpServletRequest,
   * javax.servlet.http.HttpServletResponse)
   */
  public void doPost(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {

    SessionManager sessionManager = SessionManager.getInstance();

    response.setContentType(decryptString(""));

    // messageData starts empty and is then replaced by the language resources. Only the session
    // error pages below use it.
    SimpleHash messageData = new SimpleHash();

    try { // get all resources for the selected language

      LangResourceWrapper langWrapper = PMConf.langWrapper;
      if (langWrapper == null)
        langWrapper = new LangResourceWrapper(PMConf.langDict);
      messageData = langWrapper.getAllResources(decryptString(""));

    } catch (Exception ex) {
      ex.printStackTrace();
    }

    try { // check for valid session

      sessionManager.valSession(request, decryptString(""));

      // run the requested action, then show the user list
      HttpSession session = request.getSession();
      // Depending on this parameter, the request either logs in and ends here, saves the form, or
      // stores a value in the session and renders the sync result. Every path except login,
      // including no parameter at all, continues to doGet.
      String domainName = request.getParameter(decryptString(""));
      if (domainName != null) {
        if (domainName.equals(decryptString(""))) {
          // loginUser writes the whole response itself, so the return skips doGet.
          loginUser(request, response);
          return;
        }
        if (domainName.equals(decryptString(""))) {
          updateUser(request, response);
        } else if (domainName.equals(decryptString(""))) {
          session.setAttribute(
            decryptString(""),
            request.getParameter(decryptString("")));
          renderSyncResult(request, response);
        }
      }

      // doGet validates the session again and rebuilds templateData before it renders the list.
      doGet(request, response);

    } catch (NoSuchSessionException ex) {

      // No writer exists before the try, so each error branch opens its own writer and closes it
      // after processing the template.
      PrintWriter out = new PrintWriter(response.getOutputStream());

      messageData.put(decryptString(""), false);
      messageData.put(decryptString(""), response.encodeURL(decryptString("")));

      messageData.put(decryptString(""), decryptString(""));
      messageData.put(decryptString(""), decryptString(""));
      messageData.put(decryptString(""), true);
      sessionErrorTemplate.process(messageData, out);
      out.close();

    } catch (SessionTimedoutException ex) {

      PrintWriter out = new PrintWriter(response.getOutputStream());

      messageData.put(decryptString(""), false);
      messageData.put(decryptString(""), response.encodeURL(decryptString("")));

      messageData.put(decryptString(""), decryptString(""));
      messageData.put(decryptString(""), decryptString(""));
      messageData.put(decryptString(""), true);
      sessionErrorTemplate.process(messageData, out);
      out.close();

    } catch (UnAuthorizedException ex) {

      PrintWriter out = new PrintWriter(response.getOutputStream());

      messageData.put(decryptString(""), false);
      messageData.put(decryptString(""), decryptString(""));
      messageData.put(decryptString(""), true);

      sessionErrorTemplate.process(messageData, out);
      out.close();

      // the requested action is forbidden / session is locked
    } catch (SessionLockedException ex) {

      PrintWriter out = new PrintWriter(response.getOutputStream());

      messageData.put(decryptString(""), decryptString(""));
      messageData.put(decryptString(""), true);

      sessionErrorTemplate.process(messageData, out);
      out.close();
    }
  }

  /**
   * This method updates the selected user, makes it the pending
   * user, shows the message page and then applies the user's entry.
   * 
   * @param request The Incoming Request 
   * @param response The OutgoingResponse 
   * @return the result of applying the entry, false on failure
   */
  private boolean loginUser(
    HttpServletRequest request,
    HttpServletResponse response)
    throws IOException {

    String userName;
    HttpSession session = request.getSession();
    // The user name comes from the request parameter, with a session attribute as fallback. A null
    // or empty name returns false without writing any output.
    userName =
      request.getParameter(decryptString(""));
    if (userName == null)
      userName =
        (String) session.getAttribute(decryptString(""));
    if (userName == null)
      return false;
    if (userName.length() == 0)
      return false;

    // The form values are saved first. If saving fails, for example because the period is not
    // numeric, pendingUser stays unchanged and no page is written here.
    if (!updateUser(request, response))
      return false;

    // The entry is read after the save, so it already holds the values just submitted.
    ConfigEntry entry = userStore.getEntry(userName);
    // pendingUser is set before the page is written, which sends the next GET through
    // handleUserPage.
    pendingUser = userName;

    PrintWriter out = new PrintWriter(response.getOutputStream());

    SimpleHash messageData = new SimpleHash();
    messageData.put(decryptString(""), decryptString(""));
    messageData.put(decryptString(""), decryptString(""));
    messageData.put(
      decryptString(""),
      response.encodeURL(decryptString("")));
    // The page is written and closed before applyEntry runs, so the client gets it whatever the
    // result of applying. A ConfigException turns into false.
    loginPageTemplate.process(messageData, out);
    out.close();

    try {

      return userStore.applyEntry(entry);

    } catch (ConfigException ex) {
      return false;
    }
  }

  /**
   * This method tries to update the user configuration 
   * 
   * @param request The Incoming Request 
   * @param response The OutgoingResponse 
   * @return true if the configuration was saved
   */
  private boolean updateUser(
    HttpServletRequest request,
    HttpServletResponse response) {

    String userName;
    HttpSession session = request.getSession();
    userName =
      request.getParameter(decryptString(""));
    if (userName == null)
      userName =
        (String) session.getAttribute(decryptString(""));
    if (userName == null)
      return false;
    if (userName.length() == 0)
      return false;

    String resultRatio =
      request.getParameter(decryptString(""));
    String syncPeriod =
      request.getParameter(decryptString(""));
    // Example: "15" parses to 15. A null or non-numeric value such as "abc" throws
    // NumberFormatException and returns false before the store is touched.
    int syncPeriodInt = 0;

    try {
      syncPeriodInt = Integer.parseInt(syncPeriod);
    } catch (NumberFormatException ex) {

      ex.printStackTrace();
      return false;
    }

    String syncDate =
      request.getParameter(decryptString(""));

    // The stored entry is changed in place, put back and the whole configuration saved. The ratio
    // and date are stored exactly as sent, null included.
    ConfigEntry entry = userStore.getEntry(userName);
    entry.setUserName(userName);
    entry.setResultRatio(resultRatio);
    entry.setSyncPeriod(syncPeriodInt);
    entry.setSyncDate(syncDate);

    userStore.putEntry(entry);
    userStore.saveConfig();

    return true;
  }

  /**
   * This method will display the SyncResult Page.
   * 
   * @param request The Incoming Request 
   * @param response The Outgoing Response
   */
  private void renderSyncResult(
    HttpServletRequest request,
    HttpServletResponse response)
    throws ServletException, IOException {

    response.setContentType(decryptString(""));
    PrintWriter out = new PrintWriter(response.getOutputStream());

    // A new wrapper is always built here, unlike in doGet. Any failure is swallowed silently and
    // leaves resources null.
    Hashtable resources = null;
    try {
      LangResourceWrapper langWrapper =
        new LangResourceWrapper(PMConf.langDict);
      resources =
        langWrapper.getAllResourcesHash(decryptString(""));
    } catch (Exception ex) {
    }

    SimpleHash messageData = new SimpleHash();

    messageData.put(decryptString(""), decryptString(""));
    messageData.put(decryptString(""), decryptString(""));
    messageData.put(
      decryptString(""),
      response.encodeURL(decryptString("")));
    messageData.put(decryptString(""), decryptString(""));
    messageData.put(decryptString(""), decryptString(""));
    // Request parameters are HTML-escaped before they enter the model, so markup in them shows as
    // text; a missing parameter stays null.
    messageData.put(
      decryptString(""),
      escapeHtml(request.getParameter(decryptString(""))));

    messageData.put(
      decryptString(""),
      escapeHtml(request.getParameter(decryptString(""))));

    messageData.put(
      decryptString(""),
      escapeHtml(request.getParameter(decryptString(""))));

    // Two of the resource strings are printed to standard output as they are looked up.
    System.out.println(
      (new StringBuffer())
        .append(decryptString(""))
        .append((String) resources.get(decryptString(""))).toString());
    System.out.println(
      (new StringBuffer())
        .append(decryptString(""))
        .append((String) resources.get(decryptString(""))).toString());
    messageData.put(
      decryptString(""),
      (String) resources.get(decryptString("")));
    messageData.put(
      decryptString(""),
      (String) resources.get(decryptString("")));
    messageData.put(
      decryptString(""),
      (String) resources.get(decryptString("")));
    messageData.put(
      decryptString(""),
      (String) resources.get(decryptString("")));

    syncResultTemplate.process(messageData, out);

    out.close();
  }

  /**
   * This method displays the message page; it is used when
   * the license check fails.
   * 
   * @param request The current request
   * @param response The Outgoing Response
   */
  private void showErrorMessage(
    HttpServletRequest request,
    HttpServletResponse response)
    throws ServletException, IOException {

    response.setContentType(decryptString(""));
    String message = null;

    try {

      // The message is read from templateData, which doGet has just filled with the language
      // resources, and the product name is substituted into it. On TemplateModelException, message
      // stays null and the trace is printed only when debugging is enabled.
      message =
        ((SimpleScalar) templateData.get(decryptString("")))
          .getAsString();
      message = Utils.replaceMessageString(message, PMConf.productName);

    } catch (TemplateModelException ex) {

      if (PMConf.debugEnabled)
        ex.printStackTrace();
    }

    String arguments = PMConf.productName;
    templateData.put(
      decryptString(""),
      arguments);

    PrintWriter out = new PrintWriter(response.getOutputStream());
    new String(decryptString(""));
    templateData.put(
      decryptString(""),
      message);
    // templateData also holds the language resources, so the message template sees them alongside
    // the two values put here.
    messageTemplate.process(templateData, out);
    out.close();
  }

  /**
   * Replaces the five characters that are special in HTML with entities, one character at a time,
   * and leaves null as null. Example: a<"b' becomes a&lt;&quot;b&#39;.
   */
  private static String escapeHtml(String s) {

    if (s == null)
      return null;
    // The buffer starts at the input length and grows when entities make the output longer.
    StringBuffer buf = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&' :
          buf.append("&amp;");
          break;
        case '<' :
          buf.append("&lt;");
          break;
        case '>' :
          buf.append("&gt;");
          break;
        case '"' :
          buf.append("&quot;");
          break;
        case '\'' :
          buf.append("&#39;");
          break;
        default :
          buf.append(c);
      }
    }
    return buf.toString();
  }

  private static String decryptString(String s) {
// Empty input is returned at once, before the loop, which would otherwise read chars[0] of an
// empty array.
if (s.length() == 0) return s;

    char chars[] = s.toCharArray();
    int length, ch, index;

    length = chars.length;
    index = 0;

    do {
      ch = chars[index];
      // Each character is XORed with one of five constants picked by its position modulo 5. For
      // example, index 7 gives 7 % 5 = 2 and uses the third constant. Because XOR undoes itself,
      // applying the method twice gives back the input.
      switch (index % 5) {
        case 0 :
          ch ^= 78;
          break;
        case 1 :
          ch ^= 112;
          break;
        case 2 :
          ch ^= 97;
          break;
        case 3 :
          ch ^= 34;
          break;
        default :
          ch ^= 94;
          break;
      }
      chars[index] = (char) ch;
      index++;
    } while (length > 0 ? index < length : index >= length);
    return (new String(chars));
  }

  /**
   * The templates are assigned once in init and only read afterwards by every request.
   */
  private Template sessionErrorTemplate;
  private Template listTemplate;
  private Template messageTemplate;
  private Template detailTemplate;
  private Template syncResultTemplate;
  private Template loginPageTemplate;

  private static final String EMPTY_STRING = "";
  private static final String EMPTY_VALUE = "";

  /**
   * An empty value means no login is waiting. loginUser sets it and handleUserPage clears it after
   * forwarding.
   */
  private String pendingUser = "";

  private SettingsStore userStore = null;
  /**
   * The page model shared by doGet, showErrorMessage and the list template. doGet replaces it on
   * each request.
   */
  SimpleHash templateData = new SimpleHash();

  /**
   * Looked up in the PostMasterBootstrap registry when the instance is constructed, which is
   * before init runs, and cast to MailSettings.
   */
  MailSettings mailFolders =
    (MailSettings) PostMasterBootstrap.getRegistered(decryptString(""));
}
