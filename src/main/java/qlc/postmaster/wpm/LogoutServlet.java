/*
 * Ends a user's web mail session and renders a logout or session-expired page with FreeMarker.
 * init resolves three template paths through the servlet context and loads them once, so the
 * servlet is unavailable if they cannot be read. doGet, which doPost also uses, fills the shared
 * templateData hash with language resources and the base path, then looks up a label for the
 * session from the registered MailStore. When strict mode is off and a session exists, it removes
 * that session from SessionManager and renders the logout template. Otherwise it renders the
 * session-expired template. templateData is rebuilt at the start of each request and set to null
 * in the finally block.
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
import javax.servlet.http.HttpSession;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.store.MailStore;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.util.Utils;
import qlc.qsm.wpm.NoSuchSessionException;
import qlc.qsm.wpm.SessionManager;

public class LogoutServlet extends HttpServlet {
    /**
     * Rebuilt from language resources at the start of every doGet and cleared afterwards; as an
     * instance field it is shared by all requests this servlet instance serves.
     */
    private SimpleHash templateData = null;

    private Template pageTemplate;
    private Template logoutTemplate;
    private Template sessionExpiredTemplate;

    public void init(ServletConfig servletConfig) throws ServletException {
        super.init(servletConfig);
        String pageTemplateResource = getServletContext().getRealPath(decryptString(""));
        String logoutTemplateResource = getServletContext().getRealPath(decryptString(""));
        String sessionExpiredTemplateResource = getServletContext().getRealPath(decryptString(""));

        if (PMConf.debugEnabled) {
            System.out.println(decryptString(""));
        }
        // getRealPath returns null when the container cannot map a virtual path to a file on disk,
        // for example when the application runs from an unexpanded archive.
        if (pageTemplateResource != null && logoutTemplateResource != null) {
            try {
                logoutTemplate = new Template(logoutTemplateResource);
                sessionExpiredTemplate = new Template(sessionExpiredTemplateResource);
                pageTemplate = new Template(pageTemplateResource);
            } catch (IOException e) {
                // A failure to read or parse any of the three templates becomes
                // UnavailableException, so the container does not put the servlet into service.
                throw new UnavailableException(decryptString("") + pageTemplateResource + decryptString("") + e.toString());
            }
        } else {
            throw new UnavailableException(decryptString(""));
        }
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Strict mode is read once, so both checks below see the same value; when it is on, no
        // session is removed and control always reaches the throw at the end of the try block.
        boolean isStrictModeOn = Validator.strictMode;
        response.setContentType(decryptString(""));
        PrintWriter writer = response.getWriter();
        try {
            // In debug mode the shared PMConf.langWrapper is skipped, and a new wrapper is built
            // from PMConf.langDict when strict mode is off.
            LangResourceWrapper lrw = PMConf.debugEnabled ? null : PMConf.langWrapper;
            if (!isStrictModeOn && lrw == null) {
                lrw = new LangResourceWrapper(PMConf.langDict);
            }
            templateData = lrw.getAllResources(decryptString(""));
        } catch (Exception e) {
            if (PMConf.debugEnabled)
                e.printStackTrace();
        }

        templateData.put(decryptString(""), PMConf.basePath);

        SessionManager sessionManager = SessionManager.getInstance();
        try {
            MailStore ms = (MailStore) PostMasterBootstrap.getRegistered(decryptString(""));
            // Passing false means logging out never creates a new session; userName stays null
            // when none exists.
            HttpSession session = request.getSession(false);
            String userName = session != null
                    ? (ms.getRule((String) session.getAttribute(decryptString("")))).getLabel()
                    : null;
            System.out.println(decryptString(""));
            System.out.println(decryptString(""));
            if (!isStrictModeOn) {
                if (session != null) {
                    String sessionId = session.getId();
                    System.out.println(decryptString(""));
                    // Removes the entry that SessionManager keys by the container's session id.
                    sessionManager.removeSessionBySessionID(sessionId);
                    templateData.put(decryptString(""), decryptString(""));
                    templateData.put(decryptString(""), decryptString(""));

                    String temp = null;
                    try {
                        System.out.println(decryptString(""));
                        // Reads a localized message from the loaded resources;
                        // Utils.replaceMessageString then puts the session's label into it before
                        // it is stored again.
                        temp
                        = ((SimpleScalar) templateData.get(decryptString(""))).getAsString();
                    } catch (TemplateModelException e1) {
                        if (PMConf.debugEnabled)
                            e1.printStackTrace();
                    }
                    String temp1 = Utils.replaceMessageString(temp, userName);
                    templateData.put(decryptString(""), temp1);
                    templateData.put(decryptString(""), new StringBuffer().append(PMConf.basePath).append(decryptString("")).toString());
                    System.out.println(decryptString(""));
                    // The return skips the throw below, but the finally block still closes the
                    // writer and clears templateData.
                    logoutTemplate.process(templateData, writer);
                    return;
                }
                System.out.println(decryptString(""));
            }
            // Sends both the no-session case and the strict-mode case through the same handler,
            // which renders the expired page.
            throw new NoSuchSessionException();
        } catch (NoSuchSessionException e) {
            System.out.println(decryptString(""));
            templateData.put(decryptString(""), (false));
            // encodeURL may add the session id to the URL for clients that do not accept cookies.
            templateData.put(decryptString(""), (response.encodeURL(decryptString(""))));
            templateData.put(decryptString(""), (decryptString("")));
            templateData.put(decryptString(""), (decryptString("")));
            templateData.put(decryptString(""), (true));
            sessionExpiredTemplate.process(templateData, writer);
        } catch (Exception e) {
            // Other failures are only printed, so the client may get an empty or partly written
            // page.
            e.printStackTrace();
        } finally {
            writer.close();
            templateData = null;
        }
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // POST requests are handled exactly like GET.
        doGet(request, response);
    }

    // Decodes an obfuscated literal with a repeating five-key XOR.
    private static String decryptString(String s) {
        char[] chars = s.toCharArray();
        // The key depends only on the position, so index 7 gives 7 % 5 = 2 and is XORed with '*';
        // applying the method twice gives back the original string.
        for (int i = 0, charCount = chars.length; i < charCount; i++) {
            switch (i % 5) {
                case 0:
                    chars[i] = (char) (chars[i] ^ 'B');
                    break;
                case 1:
                    chars[i] = (char) (chars[i] ^ '^');
                    break;
                case 2:
                    chars[i] = (char) (chars[i] ^ '*');
                    break;
                case 3:
                    chars[i] = (char) (chars[i] ^ '\036');
                    break;
                default:
                    chars[i] = (char) (chars[i] ^ 'k');
                    break;
            }
        }
        return new String(chars);
    }
}
