/*
 * Checks a web login against mail-store accounts and the shared SessionManager, handling GET and
 * POST alike. init loads two FreeMarker templates from files under the web application. Each
 * request checks the submitted id against its account, stores request parameters in the HTTP
 * session, then validates the session and credentials. Each failure type is rendered with the
 * template held in mainTemplate and a model describing it, while a passing check renders
 * errorTemplate with session-encoded links. The labeled block checkLogin and the loginFailed flag
 * decide which of these outputs is written.
 */
package qlc.postmaster.wpm;

import freemarker.template.SimpleHash;
import freemarker.template.Template;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.store.Account;
import qlc.postmaster.store.MailRule;
import qlc.postmaster.store.MailStore;
import qlc.qsm.wpm.NoSuchSessionException;
import qlc.qsm.wpm.SessionLockedException;
import qlc.qsm.wpm.SessionManager;
import qlc.qsm.wpm.SessionTimedoutException;
import qlc.qsm.wpm.UnAuthorizedException;

/**
 * Servlet that validates a web login and renders the outcome through
 * FreeMarker templates.
 */

public class WebPMServlet extends HttpServlet
{
    /**
     * Joins the path segments in the model value built when an id is not allowed, so the path uses
     * the platform's separator.
     */
    private String separator = File.separator;
    private Template mainTemplate;
    private Template errorTemplate;
    private SimpleHash model = null;

    /**
     * getRealPath returns null when the container cannot map a path to a file. A null path, or an
     * IOException while reading a template, makes the servlet unavailable, so requests never run
     * without loaded templates.
     */
    public void init(ServletConfig config) throws ServletException {
         super.init(config);
         String template_filename =
                 getServletContext().getRealPath(decodeString(""));
         String errorFile =
                 getServletContext().getRealPath(decodeString(""));

         if (PMConf.debugEnabled) System.out.println(decodeString(""));

         if (template_filename == null || errorFile == null)
            throw new UnavailableException(decodeString(""));

        try {
            errorTemplate = new Template(template_filename);
            mainTemplate = new Template(errorFile);
        } catch (IOException e) {
            throw new UnavailableException
                ( decodeString("") +
                  template_filename +
                  decodeString("") + e.toString());
        }
    }

  /**
   * POST is handled exactly as GET.
   */
  public void doPost(HttpServletRequest request, HttpServletResponse response)
                         throws ServletException, IOException {
    doGet(request, response);
  }

    public void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        // When Validator.strictMode is true the login check is skipped and only the command page
        // is rendered.
        boolean isValidCommand = Validator.strictMode;
        boolean loginFailed = false;
        String user = null;
        String cmd = null;

	// The content type is set before getWriter so the writer picks up any charset it names.
	response.setContentType(decodeString(""));
	PrintWriter out = response.getWriter();
	// A new model per request, because one servlet instance serves concurrent requests.
	SimpleHash model = new SimpleHash();

	// break checkLogin leaves this block without running the rendering at its end and continues
	// with the loginFailed check.
	checkLogin: {
	try {
	    if (! isValidCommand) {
                if (isAllowed(request.getParameter(decodeString("")))) {
                    SessionManager sessionManager = SessionManager.getInstance();
                    // Creates the session if the request has none, so the attributes below always
                    // have a session to go into.
                    HttpSession httpSession = request.getSession(true);
                    System.out.println("");
                    httpSession.setAttribute(decodeString(""),
                                             request.getParameter(decodeString("")));
                    System.out.println("");
                    user = request.getParameter(decodeString(""));
                    httpSession.setAttribute(decodeString(""), user);
                    System.out.println("");
                    // Set before the checks so every exception path leaves it true; only a passing
                    // credential check clears it. While it is true, the finally block removes the
                    // session attribute and the code after the block writes nothing more.
                    loginFailed = true;
                    try {
                        // valSession may throw the session exceptions handled below. A failed
                        // credential check is turned into NoSuchSessionException so it gets the
                        // same page.
                        sessionManager.valSession(request, "");
                        if (!sessionManager.verifyCredentials(user,
                                             request.getParameter(decodeString(""))))
                            throw new NoSuchSessionException();
                        loginFailed = false;
                    } catch (NoSuchSessionException e) {
                        e.printStackTrace();
                        model.put(decodeString(""), false);
                        model.put(decodeString(""), response.encodeURL(decodeString("")));
                        model.put(decodeString(""), decodeString(""));
                        model.put(decodeString(""), decodeString(""));
                        model.put(decodeString(""), true);
                        mainTemplate.process(model, out);
                    } catch (SessionTimedoutException e) {
                        e.printStackTrace();
                        model.put(decodeString(""), false);
                        model.put(decodeString(""), response.encodeURL(decodeString("")));
                        model.put(decodeString(""), decodeString(""));
                        model.put(decodeString(""), decodeString(""));
                        model.put(decodeString(""), true);
                        mainTemplate.process(model, out);
                        System.out.println(decodeString(""));
                    } catch (SessionLockedException e) {
                        e.printStackTrace();
                        model.put(decodeString(""), decodeString(""));
                        model.put(decodeString(""), true);
                        mainTemplate.process(model, out);
                        System.out.println(decodeString(""));
                    } catch (UnAuthorizedException e) {
                        e.printStackTrace();
                        model.put(decodeString(""), decodeString(""));
                        model.put(decodeString(""), true);
                        mainTemplate.process(model, out);
                        System.out.println(decodeString(""));
                    } catch (Exception e) {
                        e.printStackTrace();
                        System.out.println(decodeString(""));
                    } finally {
                        if (loginFailed)
                            httpSession.removeAttribute(decodeString(""));
                    }
                    // a successful credential check continues with the page below
                    break checkLogin;
                } else {
                  // Disallowed ids get a model marking the command invalid, then fall through to
                  // the shared rendering below.
                  isValidCommand = false;
                  model.put(decodeString(""), isValidCommand);
                  model.put(decodeString(""), decodeString(""));
                  // Four segments joined by File.separator; for segments a, b, c, d on a Unix-like
                  // system this yields a/b/c/d.
                  model.put(decodeString(""), new StringBuffer().append(decodeString("")).append(this.separator).
                         append(decodeString("")).append(this.separator).append(decodeString("")).
                         append(this.separator).append(decodeString("")).toString());
                  model.put(decodeString(""), decodeString(""));
                }
	    }

	    // Reached in strict mode and for disallowed ids. Closing and returning here keeps the page
	    // after the block from also being written.
	    cmd = decodeString("");

            model.put(decodeString(""), cmd);
            mainTemplate.process(model, out);
	    out.close();
	    return;
	} catch (Exception e) {
	    // falls through to the page below
	}
	}

            // When credentials failed, the outcome page, if any, was already written in a catch
            // block, so output stops here.
            if (loginFailed) {
                out.close();
                return;
            }

  	    // This is the success page. encodeURL adds the session id to each link when the client
  	    // does not use cookies.
  	    model.put(decodeString(""), PMConf.pageState);
            model.put(decodeString(""), response.encodeURL(decodeString("")));
            model.put(decodeString(""), response.encodeURL(decodeString("")));
            cmd = request.getParameter(decodeString(""));

            // StringBuffer appends null as the text null, so a missing user or cmd parameter still
            // yields a link.
            model.put(decodeString(""), response.encodeURL(new StringBuffer().append(decodeString("")).
                                                                        append(user).
                                                                        append(decodeString("")).
                                                                        append(cmd).toString()));
            errorTemplate.process(model, out);
    }

    /**
     * True only when the account for id is valid at the current time and is a MailRule whose
     * window includes now; any other account type is refused. A null store or account makes these
     * calls throw NullPointerException, which doGet's outer catch absorbs.
     */
    private boolean isAllowed(String id) {
        MailStore mailStore =
                (MailStore) PostMasterBootstrap.getRegistered(decodeString(""));
        Account account = mailStore.findAccount(id);
        boolean validAt = account.isValidAt(new Date());
        if (! validAt) return false;

        boolean inWindow = false;
        if (account instanceof MailRule)
           inWindow = ((MailRule) account).inWindowNow();
        if (! inWindow) return false;

        return true;
    }

    /**
     * Decodes a string literal by XOR with a repeating five-value key.
     *
     * @param str
     * @return String
     */

    private static String decodeString(java.lang.String str) {
        // Key values by position modulo 5 are 0x60, 0x07, 0x25, 0x14, 0x69. Position 7, for
        // example, gives 7 % 5 = 2 and uses 0x25. An empty input yields an empty string.
        char[] cc = str.toCharArray();
        int len = cc.length;

        for (int i = 0; i < len; i++) {
          cc[i] = (char) (cc[i] ^ (((int) (char) i % 5)==0? 0x60: ((i % 5)==1? 0x07: (((i % 5)==2? 0x25: (((i % 5)==3? 0x14: 0x69)))))));
        }
        return new String(cc);
    }
}
