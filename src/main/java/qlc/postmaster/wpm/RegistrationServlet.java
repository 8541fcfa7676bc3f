/*
 * Serves a registration page on GET and takes the registration form on POST. The POST saves its
 * data through a LicenseClient, then redirects. init loads the page, register and error templates
 * once from paths under the servlet context. Each request builds the shared model field from
 * language resources, validates the session through SessionManager, then fills the model and
 * renders a template or redirects. Both handlers turn the four session exceptions into an
 * error-template page and clear the model in their finally blocks. doPost sets the global
 * PostMasterBootstrap flags, and doGet's redirect check reads them.
 */
package qlc.postmaster.wpm;

import freemarker.template.SimpleHash;
import freemarker.template.SimpleScalar;
import freemarker.template.Template;
import freemarker.template.TemplateModelException;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.license.License;
import qlc.postmaster.license.LicenseClient;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.util.Utils;
import qlc.qsm.wpm.NoSuchSessionException;
import qlc.qsm.wpm.SessionLockedException;
import qlc.qsm.wpm.SessionManager;
import qlc.qsm.wpm.SessionTimedoutException;
import qlc.qsm.wpm.UnAuthorizedException;

public class RegistrationServlet extends HttpServlet {
    /**
     * Holds the template data for the request in progress. Each handler rebuilds it at its start
     * and sets it back to null in its finally block, so nothing in it carries over to the next
     * request.
     */
    private SimpleHash model = null;
    private Template registerTemplate;
    private Template pageTemplate;
    private Template errorTemplate;

    /**
     * These three constants only reach output through xorDecode, where init uses them to build its
     * UnavailableException messages.
     */
    private static final String TEMPLATE_ERROR_SEPARATOR = "";

	private static final String TEMPLATE_ERROR_PREFIX = "";

	private static final String UNAVAILABLE_MESSAGE = "";
  
	/**
	 * getRealPath returns null when the container cannot map a context path to a file. A null for
	 * either of the first two paths makes the servlet unavailable before any template is read.
	 */
	public void init(ServletConfig servletConfig) throws ServletException {
        super.init(servletConfig);
        String s1 = getServletContext().getRealPath(xorDecode(""));
        String s2 = getServletContext().getRealPath(xorDecode(""));
        String s3 = getServletContext().getRealPath(xorDecode(""));
        if(PMConf.debugEnabled) {
            System.out.println(xorDecode(""));
        }
        if(s1 == null || s2 == null) {
            throw new UnavailableException(xorDecode(UNAVAILABLE_MESSAGE));
        }
        try {
            pageTemplate = new Template(s1);
            registerTemplate = new Template(s2);
            errorTemplate = new Template(s3);
            return;
        }
        catch(IOException ioexception) {
            // An IOException from loading any of the three templates also marks the servlet
            // unavailable. The message joins the first path with the exception text.
            throw new UnavailableException(xorDecode(TEMPLATE_ERROR_PREFIX) + s1 + xorDecode(TEMPLATE_ERROR_SEPARATOR) + ioexception.toString());
        }
    }

	public void doGet(HttpServletRequest httpservletrequest, HttpServletResponse httpservletresponse) throws ServletException, IOException {
        httpservletresponse.setContentType(xorDecode(""));
        PrintWriter printwriter = httpservletresponse.getWriter();
        try {
            LangResourceWrapper langresourcewrapper = null;
            // When debug is off, the cached PMConf.langWrapper is reused, and a new wrapper over
            // PMConf.langDict is built only if that cache is null. When debug is on, a fresh
            // wrapper is built on every request.
            if(!PMConf.debugEnabled) {
                langresourcewrapper = PMConf.langWrapper;
            }
            if(langresourcewrapper == null) {
                langresourcewrapper = new LangResourceWrapper(PMConf.langDict);
            }
            // getAllResources supplies the whole model as a SimpleHash. Any failure here is
            // printed only in debug mode, and the request goes on.
            model = langresourcewrapper.getAllResources(xorDecode(""));
        }
        catch(Exception exception) {
            if(PMConf.debugEnabled) {
                exception.printStackTrace();
            }
        }
        model.put(xorDecode(""), PMConf.valueA);
        SessionManager sessionmanager = SessionManager.getInstance();
        try {
            sessionmanager.valSession(httpservletrequest, xorDecode(""));
            if(PMConf.debugEnabled) {
                System.err.println(xorDecode("") + PostMasterBootstrap.getDashBoardFlag() + xorDecode("") + PostMasterBootstrap.getPmOnlyFlag());
            }
            // Worked example: with the dashboard flag false and valueA equal to the expected
            // value, a user limit of 2 renders the page, while a limit of 3 redirects.
            int i = License.getUserLimit();
            // Redirect in every case except a non-dashboard setup within the user limit of the matching edition
            if(PostMasterBootstrap.getDashBoardFlag() || i > 2 || !PMConf.valueA.equals(xorDecode(""))) {
                if(PMConf.debugEnabled) {
                    System.err.println(xorDecode(""));
                }
                // encodeRedirectURL lets the container add the session id when cookies are not in
                // use. The return skips rendering, though the finally block still closes the
                // writer.
                httpservletresponse.sendRedirect(httpservletresponse.encodeRedirectURL(xorDecode("")));
                return;
            }
            model.put(xorDecode(""), httpservletresponse.encodeURL(xorDecode("")));
            model.put(xorDecode(""), httpservletresponse.encodeURL(xorDecode("")));
            // Each of these five form parameters is echoed back into the model, and a missing one
            // becomes an empty string. The template therefore always finds a value for these keys.
            model.put(xorDecode(""), httpservletrequest.getParameter(xorDecode("")) == null ? "" : httpservletrequest.getParameter(xorDecode("")));
            model.put(xorDecode(""), httpservletrequest.getParameter(xorDecode("")) == null ? "" : httpservletrequest.getParameter(xorDecode("")));
            model.put(xorDecode(""), httpservletrequest.getParameter(xorDecode("")) == null ? "" : httpservletrequest.getParameter(xorDecode("")));
            model.put(xorDecode(""), httpservletrequest.getParameter(xorDecode("")) == null ? "" : httpservletrequest.getParameter(xorDecode("")));
            model.put(xorDecode(""), httpservletrequest.getParameter(xorDecode("")) == null ? "" : httpservletrequest.getParameter(xorDecode("")));
            String s = null;
            try
            {
                // If reading this message fails, s stays null and is still passed to
                // replaceMessageString.
                s = ((SimpleScalar)model.get(xorDecode(""))).getAsString();
            }
            catch(TemplateModelException templatemodelexception1)
            {
                if(PMConf.debugEnabled) {
                    templatemodelexception1.printStackTrace();
                }
            }
            // The message is rewritten with PMConf.valueA through Utils.replaceMessageString, and
            // the result replaces the original entry.
            s = Utils.replaceMessageString(s, PMConf.valueA);
            model.put(xorDecode(""), s);
            try {
                // Same treatment for a second message. If this read fails, s still holds the
                // rewritten first message.
                s = ((SimpleScalar)model.get(xorDecode(""))).getAsString();
            }
            catch(TemplateModelException templatemodelexception2) {
                if(PMConf.debugEnabled) {
                    templatemodelexception2.printStackTrace();
                }
            }
            s = Utils.replaceMessageString(s, PMConf.valueA);
            model.put(xorDecode(""), s);
            pageTemplate.process(model, printwriter);
            return;
        }
        catch(NoSuchSessionException nosuchsessionexception) {
            model.put(xorDecode(""), false);
            model.put(xorDecode(""), httpservletresponse.encodeURL(xorDecode("")));
            model.put(xorDecode(""), xorDecode(""));
            model.put(xorDecode(""), xorDecode(""));
            model.put(xorDecode(""), true);
            errorTemplate.process(model, printwriter);
            return;
        }
        catch(SessionTimedoutException sessiontimedoutexception) {
            model.put(xorDecode(""), false);
            model.put(xorDecode(""), httpservletresponse.encodeURL(xorDecode("")));
            model.put(xorDecode(""), xorDecode(""));
            model.put(xorDecode(""), xorDecode(""));
            model.put(xorDecode(""), true);
            errorTemplate.process(model, printwriter);
            return;
        }
        catch(UnAuthorizedException unauthorizedexception) {
            model.put(xorDecode(""), false);
            model.put(xorDecode(""), xorDecode(""));
            model.put(xorDecode(""), true);
            errorTemplate.process(model, printwriter);
            return;
        }
        catch(SessionLockedException sessionlockedexception) {
            model.put(xorDecode(""), xorDecode(""));
            model.put(xorDecode(""), true);
            errorTemplate.process(model, printwriter);
            return;
        }
        finally {
            printwriter.close();
            model = null;
        }
    }

    public void doPost(HttpServletRequest httpservletrequest, HttpServletResponse httpservletresponse) throws ServletException, IOException {
        String s = null;
        boolean flag = false;
        httpservletresponse.setContentType(xorDecode(""));
        PrintWriter printwriter = httpservletresponse.getWriter();
        try {
            LangResourceWrapper langresourcewrapper = null;
            if(!PMConf.debugEnabled) {
                langresourcewrapper = PMConf.langWrapper;
            }
            if(langresourcewrapper == null) {
                langresourcewrapper = new LangResourceWrapper(PMConf.langDict);
            }
            model = new SimpleHash();
            model = langresourcewrapper.getAllResources(xorDecode(""));
        }
        catch(Exception exception) {
            if(PMConf.debugEnabled) {
                exception.printStackTrace();
            }
        }
        
        model.put(xorDecode(""), PMConf.valueA);
        StringBuffer stringbuffer = new StringBuffer(xorDecode(""));
        int i = 0;
        SessionManager sessionmanager = SessionManager.getInstance();
        try {
            // Session validation comes first, so a session exception reaches the catch blocks
            // before any license data is read or saved.
            sessionmanager.valSession(httpservletrequest, xorDecode(""));
            LicenseClient licenseclient = new LicenseClient();
            // For each of these five fields, a missing or whitespace-only parameter leaves the
            // LicenseClient value untouched. A non-blank value is stored as sent, not trimmed.
            s = httpservletrequest.getParameter(xorDecode(""));
            if(s != null && !s.trim().equals("")) {
                licenseclient.setValueA(s);
            }
            s = httpservletrequest.getParameter(xorDecode(""));
            if(s != null && !s.trim().equals("")) {
                licenseclient.setValueB(s);
            }
            s = httpservletrequest.getParameter(xorDecode(""));
            if(s != null && !s.trim().equals("")) {
                licenseclient.setValueC(s);
            }
            s = httpservletrequest.getParameter(xorDecode(""));
            if(s != null && !s.trim().equals("")) {
                licenseclient.setValueD(s);
            }
            s = httpservletrequest.getParameter(xorDecode(""));
            if(s != null && !s.trim().equals("")) {
                licenseclient.setValueF(s);
            }
            // These three values are passed straight from the request, so a missing parameter sets
            // null.
            licenseclient.setValueG(httpservletrequest.getParameter(xorDecode("")));
            licenseclient.setValueI(httpservletrequest.getParameter(xorDecode("")));
            licenseclient.setValueH(httpservletrequest.getParameter(xorDecode("")));
            // ValueJ is always cleared, and ValueE records the submission time as Date.toString
            // text.
            licenseclient.setValueJ("");
            licenseclient.setValueE((new Date()).toString());
            // ValueK depends only on whether the parameter is present at all, not on its content.
            s = httpservletrequest.getParameter(xorDecode(""));
            if(s != null) {
                licenseclient.setValueK(xorDecode(""));
            } else {
                licenseclient.setValueK(xorDecode(""));
            }
            if(PMConf.debugEnabled) {
                System.err.println(licenseclient.toString());
            }
            if(PMConf.debugEnabled) {
                System.out.println(xorDecode("") + licenseclient.toString());
            }
            // The result of saveProperties becomes the global dashboard flag. doGet's check
            // redirects whenever that flag is true, so after a successful save later GETs go
            // straight to the redirect.
            flag = licenseclient.saveProperties();
            PostMasterBootstrap.setDashBoardFlag(flag);
            // connectAndVerify runs whatever saveProperties returned, and its result becomes the
            // pm-only flag.
            PostMasterBootstrap.setPmOnlyFlag(licenseclient.connectAndVerify());
            if(PMConf.debugEnabled) {
                System.err.println(xorDecode(""));
            }
            // After a successful save the browser is sent on by redirect, and no template is
            // rendered for the POST.
            httpservletresponse.sendRedirect(httpservletresponse.encodeRedirectURL(xorDecode("")));
            return;
        }
        catch(NoSuchSessionException nosuchsessionexception) {
            model.put(xorDecode(""), false);
            model.put(xorDecode(""), httpservletresponse.encodeURL(xorDecode("")));
            model.put(xorDecode(""), xorDecode(""));
            model.put(xorDecode(""), xorDecode(""));
            model.put(xorDecode(""), true);
            errorTemplate.process(model, printwriter);
            return;
        }
        catch(SessionTimedoutException sessiontimedoutexception) {
            model.put(xorDecode(""), false);
            model.put(xorDecode(""), httpservletresponse.encodeURL(xorDecode("")));
            model.put(xorDecode(""), xorDecode(""));
            model.put(xorDecode(""), xorDecode(""));
            model.put(xorDecode(""), true);
            errorTemplate.process(model, printwriter);
            return;
        }
        catch(UnAuthorizedException unauthorizedexception) {
            model.put(xorDecode(""), false);
            model.put(xorDecode(""), xorDecode(""));
            model.put(xorDecode(""), true);
            errorTemplate.process(model, printwriter);
            return;
        }
        catch(SessionLockedException sessionlockedexception) {
            model.put(xorDecode(""), xorDecode(""));
            model.put(xorDecode(""), true);
            errorTemplate.process(model, printwriter);
            return;
        }
        finally {
            printwriter.close();
            model = null;
        }
    }

    /**
     * Each character is XORed with a key chosen by its index modulo 5: the keys are 6, 85, 79, 114
     * and 114. XOR undoes itself, so running the output through again restores the input. Worked
     * example: index 7 gives 7 % 5 = 2, so key 79; 'A' (65) at index 0 becomes 65 ^ 6 = 71, which
     * is 'G'.
     */
    private static String xorDecode(String s) {
        char ac[] = s.toCharArray();
        int i = ac.length;
        for(int j = 0; j < i; j++)
        {
            switch(j % 5)
            {
            case 0:
                ac[j] = (char)(ac[j] ^ 6);
                break;

            case 1:
                ac[j] = (char)(ac[j] ^ 85);
                break;

            case 2:
                ac[j] = (char)(ac[j] ^ 79);
                break;

            case 3:
                ac[j] = (char)(ac[j] ^ 114);
                break;

            // The default branch covers j % 5 == 4 and uses the same key as case 3.
            default:
                ac[j] = (char)(ac[j] ^ 114);
                break;
            }
        }

        // The output always has the same length as the input, because characters are changed in
        // place and never added or dropped.
        return new String(ac);
    }

}
