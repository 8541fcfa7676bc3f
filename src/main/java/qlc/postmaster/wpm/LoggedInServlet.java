/*
 * Serves the page shown after login. GET and POST both run doGet, which validates the caller's
 * session through SessionManager, turns each validation failure into the error template unless
 * strict mode is on, and otherwise records the session user. It then checks the registered
 * settings, transfer and message store to decide whether setup is complete, and redirects when it
 * is not. Finally it renders the logged-in template with the page title, the host name and two
 * encoded links. Templates are loaded once in init, while the settings and transfer come from the
 * PostMasterBootstrap registry when the servlet instance is constructed, so they must be
 * registered before then.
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
import javax.servlet.http.HttpSession;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.framework.MailTransfer;
import qlc.postmaster.framework.PostmasterSettings;
import qlc.postmaster.framework.schedule.TransferManager;
import qlc.postmaster.mail.auth.MailMessage;
import qlc.postmaster.mail.auth.MailSettings;
import qlc.qsm.log.Logger;
import qlc.qsm.wpm.NoSuchSessionException;
import qlc.qsm.wpm.SessionLockedException;
import qlc.qsm.wpm.SessionManager;
import qlc.qsm.wpm.SessionTimedoutException;
import qlc.qsm.wpm.UnAuthorizedException;
import qlc.qsm.wpm.UserNotFoundException;

/**
 * Validates the session and renders the start page for a logged-in user,
 * redirecting to the setup when the configuration is incomplete.
 */

public class LoggedInServlet extends HttpServlet {

   /**
    * Both templates are set only in init. doGet relies on that, because a failed init throws
    * UnavailableException and the container then does not put the servlet into service.
    */
   private Template index_logged_in_ftl;
   private Template error_ftl;
   /**
    * Field initializers run when the container constructs the servlet, before init. A registered
    * object of another type makes this cast throw at construction.
    */
   private PostmasterSettings userSession = (PostmasterSettings) PostMasterBootstrap.getRegistered(decode(""));
   /**
    * The transfer manager is looked up and asked for one transfer in the same expression, so a
    * null manager throws here at construction.
    */
   private MailTransfer mailTransfer = (MailTransfer) ((TransferManager) PostMasterBootstrap.getRegistered(decode(""))).getTransfer(decode(""));
   private MailMessage mailStore;
   private boolean debug;
   private MailSettings messageList;

   private SimpleHash model = new SimpleHash();

   /**
    * Initialize servlet
    */
   public void init(ServletConfig config) throws ServletException {
      super.init(config);

      // Get the paths to the templates
      String index_logged_in_ftl_path = getServletContext().getRealPath(decode(""));
      String error_ftl_path = getServletContext().getRealPath(decode(""));
      if (PMConf.debugEnabled)
         System.out.println(decode(""));

      if (index_logged_in_ftl_path != null && error_ftl_path != null) {
         try {
            index_logged_in_ftl = new Template(index_logged_in_ftl_path);
            error_ftl = new Template(error_ftl_path);
         } catch (IOException ex) {
            throw new UnavailableException(decode("") + index_logged_in_ftl_path + decode("") + ex.toString());
         }
      } else {
         //Template Path is invalid
         throw new UnavailableException(decode(""));
      }
   }

   /**Process the HTTP Post request */
   public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
      if (PMConf.debugEnabled)
         System.out.println(decode(""));
      // POST is handled exactly like GET.
      doGet(request, response);
   }

   /**Process the HTTP Get request */
   public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
      boolean stricterrorchecking = Validator.strictMode;
      // A fresh local model for each request shadows the field of the same name, so error entries
      // from concurrent requests on this shared servlet instance are not mixed.
      SimpleHash model = new SimpleHash();
      response.setContentType(decode(""));
      PrintWriter out = response.getWriter();

      // Passing true creates a session when the request has none, so session is never null here.
      HttpSession session = request.getSession(true);
      String dlgopenmode_session = request.getParameter(decode(""));
      // If the parameter is missing, storing null under a name removes that attribute, per the
      // servlet API.
      session.setAttribute(decode(""), dlgopenmode_session);
      SessionManager sessionManager = SessionManager.getInstance();
      String sessionid = request.getParameter(decode(""));

      // validate the session
      try {
         // Each failure kind below ends the request with return. The specific exceptions must come
         // before the catch of Exception, or Java rejects them as unreachable.
         sessionManager.valSession(request, "");
      }catch (SessionTimedoutException e) {
         // In strict mode the response is left empty; otherwise the error template is rendered
         // with the entries put below.
         if (!stricterrorchecking) {
            if (Logger.debugOut)
               System.out.println(decode(""));

            // Timed-out and unknown sessions fill the same five entries. These include a URL
            // passed through encodeURL, so the session ID can travel in the link when cookies are
            // off.
            model.put(decode(""), false);
            model.put(decode(""), response.encodeURL(decode("")));
            model.put(decode(""), decode(""));
            model.put(decode(""), decode(""));
            model.put(decode(""), true);
            response.setContentType(decode(""));
            error_ftl.process(model, out);
         }
         return;
      }catch (SessionLockedException e) {
         if (!stricterrorchecking) {
            if (Logger.debugOut)
               System.out.println(decode(""));
            // A locked session puts only two entries, without any link.
            model.put(decode(""), decode(""));
            model.put(decode(""), true);
            response.setContentType(decode(""));
            error_ftl.process(model, out);
         }
         return;
      }catch (NoSuchSessionException e) {
         if (!stricterrorchecking) {
            if (Logger.debugOut)
               System.out.println(decode(""));

            model.put(decode(""), false);
            model.put(decode(""), response.encodeURL(decode("")));
            model.put(decode(""), decode(""));
            model.put(decode(""), decode(""));
            model.put(decode(""), true);
            response.setContentType(decode(""));
            error_ftl.process(model, out);
         }
         return;
      }catch (UnAuthorizedException e) {
         if (!stricterrorchecking) {
            if (Logger.debugOut)
               System.out.println(decode(""));
            e.printStackTrace();

            model.put(decode(""), false);
            model.put(decode(""), decode(""));
            model.put(decode(""), true);
            response.setContentType(decode(""));
            error_ftl.process(model, out);
         }
         return;
      }catch (Exception e) {
         // Any other failure is only logged, never rendered, so the client gets an empty page in
         // both modes.
         if (!stricterrorchecking) {
            if (Logger.debugOut)
               System.out.println(decode(""));
            e.printStackTrace();
         }
         return;
      }

      String sessuser = null;

      try {
         // sessionid comes from the request parameter read above. If no user is found, sessuser
         // stays null and the attribute set below is then cleared.
         sessuser = sessionManager.getUser(sessionid);
      } catch (UserNotFoundException e) {
         // no session here. just leave empty.
      }

      session.setAttribute(decode(""), sessuser);

      // test if user has configured postmaster
      boolean mailboxConfigured = true;
      // All four flags start true and are only cleared by the checks below, apart from the
      // pending-entries override. Only one of the mailbox and fallback checks runs, chosen by
      // whether the settings are enabled.
      boolean fallbackConfigured = true;
      boolean transferConfigured = true;
      boolean hasMessages = true;

      if (userSession.isEnabled()) {
         String defaultMailbox = userSession.getDefaultMailbox();
         // equalsIgnoreCase("") is true only for an empty string, so this tests for empty or for a
         // match, ignoring case, with one more literal.
         if (defaultMailbox == null || defaultMailbox.equalsIgnoreCase("")
               || defaultMailbox.equalsIgnoreCase(decode(""))) {
            mailboxConfigured = false;
         }
      } else {
         String fallback = userSession.getFallbackAddress();
         if (fallback == null || fallback.equals("")) {
            fallbackConfigured = false;
         }
      }

      String userName = mailTransfer.getUserName();
      if (userName == null || userName.equals("")) {
         transferConfigured = false;
      }

      String printStatus = Integer.toString(mailTransfer.getStatus());
      if (printStatus == null || printStatus.equals("")) {
         transferConfigured = false;
      }

      // pending entries count as a configured transfer
      if (!transferConfigured && (mailTransfer.getEntries()).size() > 0) {
         transferConfigured = true;
      }

      // This store is looked up on every request rather than kept in a field. hasMessages becomes
      // false when the enumeration for type 1 has no element.
      MailSettings messageStore = (MailSettings) PostMasterBootstrap.getRegistered(decode(""));
      if (!messageStore.getEntriesOfType(1).hasMoreElements()) {
         hasMessages = false;
      }

      // Setup counts as incomplete when any flag is false, and the redirect is skipped when the
      // checked parameter is present.
      if (!(mailboxConfigured && fallbackConfigured && transferConfigured && hasMessages)) {
         if (request.getParameter(decode("")) == null)
            response.sendRedirect(response.encodeURL(decode("") + request.getParameter(decode(""))));
      }

      // The page model repeats the title under two keys and builds two links by appending a
      // request parameter to a fixed path and encoding the result.
      SimpleHash root = new SimpleHash();
      root.put(decode(""), PMConf.pageTitle);
      root.put(decode(""), PMConf.pageTitle);
      root.put(decode(""), decode(""));
      root.put(decode(""), PMConf.getHostName());
      root.put(decode(""), response.encodeURL(decode("") + request.getParameter(decode(""))));
      root.put(decode(""), response.encodeURL(decode("") + request.getParameter(decode(""))));


      // These debug lines report whether the session ID came from the URL or from a cookie, and
      // show how a fixed path is encoded.
      if (PMConf.debugEnabled)
         System.out.println(decode("") + request.isRequestedSessionIdFromURL());
      if (PMConf.debugEnabled)
         System.out.println(decode("") + request.isRequestedSessionIdFromCookie());
      if (PMConf.debugEnabled)
         System.out.println(decode("") + response.encodeURL(decode("")));

      // Renders the start page into the response writer.
      index_logged_in_ftl.process(root, out);
      out = null;
   }

   // Reverses the XOR obfuscation applied to string literals.
   private static String decode(String encoded) {
      // An empty input is returned at once, because the do-while body runs before its test and
      // would index an empty array.
      if (encoded.length() == 0) return encoded;
      char[] chars = encoded.toCharArray();
      int length = chars.length;
      int index = 0;
      do {
         int key;
         // The key repeats with period five: index 7 gives 7 % 5 = 2 and uses the case 2 key, and
         // index 10 goes back to the case 0 key.
         switch (index % 5) {
            case 0:
               key = 89;
               break;
            case 1:
               key = 114;
               break;
            case 2:
               key = 123;
               break;
            case 3:
               key = 21;
               break;
            default:
               key = 101;
               break;
         }
         // XOR with the same key undoes itself, so applying this method twice returns the input.
         // The cast keeps the result within char range.
         chars[index] = (char) (chars[index] ^ key);
         index++;
      } while (index < length);
      return new String(chars);
   }

}
