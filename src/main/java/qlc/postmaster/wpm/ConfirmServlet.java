/*
 * Handles a posted confirm form. init parses three FreeMarker templates once, from paths resolved
 * through the servlet context. doPost then loads language resources into the resultData hash,
 * validates the session and uses the command parameter to choose between three actions: saving
 * text to the registered MailStore and forwarding, forwarding directly, or rendering the confirm
 * page from escaped user input. Session and license exceptions are rendered through the matching
 * error template. resultData is an instance field shared by doPost, showResult and the error
 * branches, which is why doPost is synchronized and clears the field when it finishes.
 */
package qlc.postmaster.wpm;

import freemarker.template.SimpleHash;
import freemarker.template.SimpleScalar;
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
import qlc.postmaster.mail.auth.MailSettings;
import qlc.postmaster.store.MailStore;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.license.LicenseException;
import qlc.qsm.wpm.NoSuchSessionException;
import qlc.qsm.wpm.SessionLockedException;
import qlc.qsm.wpm.SessionManager;
import qlc.qsm.wpm.SessionTimedoutException;
import qlc.qsm.wpm.UnAuthorizedException;

public class ConfirmServlet
    extends HttpServlet {
  /**
   * Model hash for the current request. It is replaced by the language lookup at the start of
   * doPost and set to null in its finally block.
   */
  private SimpleHash resultData = null;
  private Template sessionErrorTemplate;
  private Template licenseErrorTemplate;
  private Template confirmTemplate;
  /**
   * Fetched from the bootstrap registry when the servlet instance is constructed, not in init; a
   * differently typed registration makes this cast throw ClassCastException.
   */
  MailSettings mailSettings = (MailSettings) PostMasterBootstrap.
      getRegistered(decode(""));

  /**
   * Initialize the servlet by getting the needed FreeMarker Templates
   */
  public void init(final ServletConfig config) throws ServletException {
    // Pass the servlet config to our superclass.
    super.init(config);
    // Get the path of the needed FreeMarker templates.
    String welcomeTemplatePath =
        getServletContext().getRealPath(decode(""));
    String sessionerrorTemplatePath =
        getServletContext().getRealPath(decode(""));
    String licenseErrorTemplatePath =
        getServletContext().getRealPath(decode(""));
		//Get the needed FreeMarker Templates
    try {
      // Each template is parsed here once and reused for every request. A missing file raises
      // IOException, which is rethrown as UnavailableException so the container takes the servlet
      // out of service.
      confirmTemplate = new Template(welcomeTemplatePath);
      sessionErrorTemplate = new Template(sessionerrorTemplatePath);
      licenseErrorTemplate = new Template(licenseErrorTemplatePath);
    }
    // Throw an exception if for some reason the template cannot be found.
    catch (IOException ex) {
      throw new UnavailableException(decode("") +
                                     ex.toString());
    }
  }

  /**
   * Synchronized because every step below reads and writes the shared resultData field.
   */
  public synchronized void doPost(final HttpServletRequest request,
                     final HttpServletResponse response) throws ServletException,
      IOException {
    // Read once per request. When strict mode is true, the fallback wrapper creation is skipped
    // and so are the first and third command tests below.
    boolean check = qlc.postmaster.wpm.Validator.strictMode;
    SessionManager sessionMgr = SessionManager.getInstance();
    try {
      // With debug off, the shared PMConf wrapper is used. With debug on, a new wrapper is built
      // from PMConf.langDict, but only when strict mode is off.
      LangResourceWrapper langWrapper = !PMConf.debugEnabled ?
          PMConf.langWrapper : null;
      if (!check) {
        if (langWrapper == null) {
          langWrapper = new LangResourceWrapper(PMConf.langDict);
        }
      }
      resultData = langWrapper.getAllResources(decode(""));
      langWrapper = null;
    }
    catch (Exception ex2) {
      // Errors while loading resources are printed only in debug mode and otherwise dropped.
      if (PMConf.debugEnabled) {
        ex2.printStackTrace();
      }
    }
    resultData.put(decode(""), PMConf
                   .templateValue);
    try {
      // An invalid, missing, timed-out, locked or unlicensed session throws one of the exceptions
      // handled below, so none of the dispatch runs.
      sessionMgr.valSession(request, decode(""));
      String command = request.getParameter(decode(""));
      // When strict mode is on, showForms keeps the debug flag, so debug mode alone leads to
      // saveAndForward. When strict mode is off, the first command prefix decides.
      boolean showForms = PMConf.debugEnabled;
      if (!check) {
        if (showForms) {
          System.out.println(decode("") + command);
        }
        showForms = command.startsWith(decode(""));
      }
      if (showForms) {
        saveAndForward(request, response);
        return;
      }
      showForms = command.startsWith(decode(""));
      if (!check) {
        if (showForms) {
          forwardRequest(request, response);
          return;
        }
        showForms = command.startsWith(decode(""));
      }
      if (!showForms) {
        return;
      }
      // The confirm page is rendered only when this further parameter exactly equals the expected
      // value; any other value leaves the response unwritten.
      showForms = request.getParameter(decode(""))
          .equals(decode(""));
      if (showForms) {
        showResult(request, response);
      }
    }
    catch (LicenseException ex4) {
      // Renders the license error template with the exception message and a URL passed through
      // encodeURL, which can append the session id when cookies are off.
      PrintWriter out = new PrintWriter(response.getOutputStream());
      resultData.put(decode(""),
                     decode(""));
      resultData.put(decode(""), ex4.getMessage());
      resultData.put(decode(""),
                     response.encodeURL(decode("")));
      licenseErrorTemplate.process(resultData, out);
      out.close();
      out = null;
    }
    catch (NoSuchSessionException ex2) {
      // The missing-session and timed-out branches each set two flags, an encoded link and two
      // text entries before rendering the session error template.
      PrintWriter out = new PrintWriter(response.getOutputStream());
      resultData.put(decode(""), false);
      resultData.put(decode(""),
                     response.encodeURL(decode("")));
      resultData.put(decode(""),
                     decode(""));
      resultData.put(decode(""),
                     decode(""));
      resultData.put(decode(""), true);
      sessionErrorTemplate.process(resultData, out);
      out.close();
      out = null;
    }
    catch (SessionTimedoutException ex1) {
      PrintWriter out = new PrintWriter(response.getOutputStream());
      resultData.
          put(decode(""), false);
      resultData.put(decode(""),
                     response.encodeURL(decode("")));
      resultData.put(decode(""),
                     decode(""));
      resultData.put(decode(""),
                     decode(""));
      resultData.put(decode(""), true);
      sessionErrorTemplate.process(resultData, out);
      out.close();
      out = null;
    }
    catch (UnAuthorizedException ex3) {
      // Unauthorized and locked sessions use the same session error template but get no link
      // entry.
      PrintWriter out = new PrintWriter(response.getOutputStream());
      resultData.
          put(decode(""), false);
      resultData.put(decode(""), decode(""));
      resultData.put(decode(""), true);
      sessionErrorTemplate.process(resultData, out);
      out.close();
      out = null;
    }
    catch (SessionLockedException ex5) {
      PrintWriter out = new PrintWriter(response.getOutputStream());
      resultData.put(decode(""), decode(""));
      resultData.put(decode(""), true);
      sessionErrorTemplate.process(resultData, out);
      out.close();
      out = null;
    }
    finally {
      //clean the resultData for the grb
      resultData = null;
    }
  }

  /**
   * Builds two display strings, each a trimmed, escaped request parameter between fixed text, and
   * stores them as SimpleScalar values. It adds two encoded URLs and then renders the confirm
   * template. It nulls resultData itself, so callers must not touch the hash afterwards.
   */
  private void showResult(final HttpServletRequest request,
                          final HttpServletResponse response) throws ServletException,
      IOException {
    response.setContentType(decode(""));
    PrintWriter out = new PrintWriter(response.getOutputStream());
    StringBuffer valueBuffer = new StringBuffer();
    valueBuffer.append(decode(""));
    // The parameter is escaped before it is wrapped, so user input is shown as text rather than
    // markup; for example, "a<b" becomes "a&lt;b".
    valueBuffer.append(escapeHtml( (request.getParameter(decode(""))).trim()));
    valueBuffer.append(decode(""));
    String listtitle = new String(valueBuffer);
    resultData.put(decode(""), new SimpleScalar(listtitle));
    StringBuffer valueBuffer2 = new StringBuffer();
    valueBuffer2.append(decode(""));
    valueBuffer2.append(escapeHtml( (request.getParameter(decode(""))).trim()));
    valueBuffer2.append(decode(""));
    String mailtext = new String(valueBuffer2);
    resultData.put(decode(""), new SimpleScalar(mailtext));
    // Add th URLs to the hash.
    resultData.put(decode(""),
                   response.encodeURL(decode("")));
    resultData.put(decode(""),
                   response.encodeURL(decode(""))
    );
    // Process the template, using the hash.
    confirmTemplate.process(resultData, out);
    out.close();
    out = null;
    //clean the resultData for the grb
    resultData = null;
  }

  /**
   * The trimmed parameter is stored and saved before the forward. If the save fails with a
   * LicenseException, no forward happens and the exception reaches doPost's license handler.
   */
  private void saveAndForward(final HttpServletRequest request,
                              final HttpServletResponse response) throws ServletException,
      IOException, LicenseException {
    MailStore mailStore = (MailStore) PostMasterBootstrap.
        getRegistered(decode(""));
    mailStore.setValue(request.getParameter(decode("")).trim());
    mailStore.save();
    mailStore = null;
    this.forwardRequest(request, response);
  }

  /**
   * forward needs a response that is not yet committed. This method is only reached before
   * anything has been written to the output.
   */
  private void forwardRequest(final HttpServletRequest request,
                              final HttpServletResponse response) throws ServletException,
      IOException {
    getServletContext()
        .getRequestDispatcher(decode(""))
        .forward(request, response);
  }

  private static final String placeholderText = "";
  private static final String placeholderLabel = "";

  /**
   * Replaces each of the five characters <, >, &, " and ' with its entity and copies every other
   * character unchanged; for example, Tom & 'Jo' becomes Tom &amp; &#39;Jo&#39;. The buffer starts
   * at the input length and grows as entities lengthen the text.
   */
  private static String escapeHtml(String s) {
    StringBuffer sb = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '&': sb.append("&amp;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * XORs each character with a key chosen by its index modulo 5, so the key repeats every five
   * characters. For example, index 7 gives 7 % 5 = 2 and uses 121. Applying XOR twice restores the
   * input.
   */
  private static String decode(String s) {
    // Returns here for empty input because the do-while loop would otherwise touch input[0].
    if (s.length() == 0) return s;
    char[] input = s.toCharArray();
    int l = input.length;
    int i = 0;
    // XOR every character with a repeating five-value key
    do {
      input[i] ^= (i % 5 == 0 ? 80 : i % 5 == 1 ? 22 : i % 5 == 2 ? 121
                   : i % 5 == 3 ? 40 : 68);
      ++i;
    } while (i < l);
    return new String(input);
  }
}
