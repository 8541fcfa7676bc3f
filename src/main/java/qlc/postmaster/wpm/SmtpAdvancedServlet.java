/*
 * Serves the advanced SMTP settings page. Each GET or POST builds a template model from the
 * language resources, validates the caller's session and renders either the page template or, on a
 * session failure, the error template. A POST in non-strict mode first copies the two submitted
 * checkbox states (relay allowed, authentication required) into the SMTP service from the registry
 * and saves it when either state changed. Both handlers are synchronized because they build and
 * then null out the one shared model field.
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

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.pop3.ConnectionListener;
import qlc.postmaster.framework.ServiceRegistry;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.wpm.NoSuchSessionException;
import qlc.qsm.wpm.SessionLockedException;
import qlc.qsm.wpm.SessionManager;
import qlc.qsm.wpm.SessionTimedoutException;
import qlc.qsm.wpm.UnAuthorizedException;

/**
 * calls SMTP service object and renders HTML via Freemarker
 */
public class SmtpAdvancedServlet extends HttpServlet {
    // template vars
    private SimpleHash model = null;
    /**
     * Looked up once, when the servlet instance is constructed; every later call that fetches the
     * SMTP service goes through this registry.
     */
    private ServiceRegistry serviceDirectory =
            (ServiceRegistry) PostMasterBootstrap.getRegistered(decode(""));

    /**
     * template to render for the page
     */
    private Template pageTemplate;
    /*
    * alternative page template
    */
    private Template altPageTemplate;

    /* for errors */
    private Template errorTemplate;

    /**
     * template resource to render for the page
     */
    private static final String pageTemplatePath = "";

    /*
    * alternative template resource
    */
    private static final String altPageTemplatePath = "";

    /**
     * Template resource to load if there's any error
     */
    private static final String errorTemplatePath = "";

    /**
     * invoked by servlet container when the servlet is kicked
     * loads the page, alternative and error templates
     * @param config contains servlet configuration
     */
    public void init(final ServletConfig config) throws ServletException {
        // Must run first, because getServletContext() below reads the config that GenericServlet
        // stores here.
        super.init(config);

        // getRealPath maps each template resource to a filesystem path, and Template is then built
        // from that path.
        String templateText = getServletContext().getRealPath(decode(""));

        String altTemplateText = getServletContext().getRealPath(decode(""));

        String errorTemplateText = getServletContext().getRealPath(decode(""));

        // All three templates load in one try, so the first IOException stops the rest and
        // UnavailableException tells the container that this servlet cannot serve requests.
        try {
            pageTemplate = new Template(templateText);
            altPageTemplate = new Template(altTemplateText);
            errorTemplate = new Template(errorTemplateText);
        }
        catch (IOException ex) {
            throw new UnavailableException(this, decode("") + templateText +
                    decode("") + ex);
        }
    }

    /**
     * handles GET request from the client
     * @param request web server request
     * @param response web server response
     */
    public synchronized void doGet(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException {
        // Read once, so the same mode holds for the whole request even if the flag changes
        // meanwhile.
        boolean strictMode = Validator.strictExp;

        SessionManager sm = SessionManager.getInstance();
        response.setContentType(decode(""));
        // The writer wraps the raw output stream, so rendered text reaches the client only when it
        // is flushed or closed.
        PrintWriter out = new PrintWriter(response.getOutputStream());

        // set the model vals from the Language Properties
        try {
            LangResourceWrapper langWrapper = null;
            // In debug mode the cached PMConf.langWrapper is ignored and a new wrapper is built
            // from PMConf.langDict on every request; otherwise the cached wrapper is used and is
            // built fresh only when it is absent.
            if (!PMConf.debugEnabled) {
                langWrapper = PMConf.langWrapper;
            }
            // In strict mode there is no fallback, so the wrapper is whatever PMConf held.
            if (strictMode) {
                // do nothing
            }
            else if ((langWrapper == null) || PMConf.debugEnabled) {
                langWrapper = new LangResourceWrapper(PMConf.langDict);
            }
            model = new SimpleHash();
            // The model becomes the hash of language resources returned by getAllResources, which
            // gives the templates their localized strings.
            model = langWrapper.getAllResources(
                    decode(""));
            langWrapper = null;
        }
        catch (Exception ex) {
            // Failures while loading resources are swallowed, with a stack trace only in debug
            // mode, and the request goes on with whatever model holds.
            if (PMConf.debugEnabled) {
                ex.printStackTrace();
            }
        }

        // Put after the resources are loaded, so it replaces any resource entry under the same
        // key.
        model.put(decode(""), PMConf.valueA);

        try {
            // An invalid session surfaces as one of four exceptions, and each has its own catch
            // that renders the error template instead of the page.
            sm.valSession(request,
                    decode(""));
            // Option flags are added only once the session has passed validation.
            model = addOptionFlags(model);

            // encodeURL adds the session id to the link when the container needs it, for example
            // when cookies are disabled.
            model.put(decode(""),
                    response.encodeURL(decode("")));
            model.put(decode(""),
                    response.encodeURL(decode("")));
            // render using the stored template
            pageTemplate.process(model, out);
            out.close();
        }
        catch (NoSuchSessionException nsse) {
            // Missing and timed-out sessions each put five entries, including an encoded link; the
            // unauthorized case puts three and the locked case two.
            model.put(decode(""), false);
            model.put(decode(""),
                    response.encodeURL(decode("")));
            model.put(decode(""), decode(""));
            model.put(decode(""), decode(""));
            model.put(decode(""), true);
            errorTemplate.process(model, out);
        }
        catch (SessionTimedoutException ste) {
            model.put(decode(""), false);
            model.put(decode(""),
                    response.encodeURL(decode("")));
            model.put(decode(""), decode(""));
            model.put(decode(""), decode(""));
            model.put(decode(""), true);
            errorTemplate.process(model, out);
        }
        catch (UnAuthorizedException uae0) {
            model.put(decode(""), false);
            model.put(decode(""), decode(""));
            model.put(decode(""), true);
            errorTemplate.process(model, out);
        }
        catch (SessionLockedException sle) {
            model.put(decode(""), decode(""));
            model.put(decode(""), true);
            errorTemplate.process(model, out);
        }
        finally {
            // Clearing the shared field in finally means no request's data stays in it; the next
            // request rebuilds the model from scratch.
            model = null;
        }
        // This close flushes the output of the error branches; after a successful render the
        // writer is already closed, and closing a PrintWriter again has no effect.
        out.close();
    }

    /**
     * Handles Post requests, applies the submitted option flags and renders the page
     * @param request Servlet Container's request
     * @param response Servlet Container's response
     */
    public synchronized void doPost(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException {
        boolean strictMode = Validator.strictExp;

        SessionManager sm = SessionManager.getInstance();
        response.setContentType(decode(""));
        PrintWriter out = new PrintWriter(response.getOutputStream());

        // set the model vals from the Language Properties
        try {
            LangResourceWrapper langWrapper = null;
            if (!PMConf.debugEnabled) {
                langWrapper = PMConf.langWrapper;
            }
            if (strictMode) {
                // do nothing
            }
            else if ((langWrapper == null) || PMConf.debugEnabled) {
                langWrapper = new LangResourceWrapper(PMConf.langDict);
            }
            model = new SimpleHash();
            model = langWrapper.getAllResources(
                    decode(""));
            langWrapper = null;
        }
        catch (Exception ex) {
            if (PMConf.debugEnabled) {
                ex.printStackTrace();
            }
        }

        model.put(decode(""), PMConf.valueA);

        try {
            sm.valSession(request,
                    decode(""));
            ConnectionListener smtpServer =
                    (ConnectionListener) serviceDirectory.getService(decode(""));

            boolean needsSync;
            SmtpAdvancedServlet self = this;
            // In strict mode nothing is synced and no flag or URL entries are added, so the page
            // renders with only the language resources and the PMConf.valueA entry.
            if (strictMode) {
                // do nothing

            }
            else {
                // The request's checkbox states are written straight into the live service object,
                // and save() runs only when at least one of them actually changed.
                needsSync = self.syncOptionFlags(request);

                if (needsSync) {
                    smtpServer.save();
                }
                // Flags are read after syncing, so the page shows the values just applied.
                model = self.addOptionFlags(model);
                model.put(decode(""),
                        response.encodeURL(decode("")));
                model.put(decode(""),
                        response.encodeURL(decode("")));
                self = this;
            }
            // render using the stored template
            self.pageTemplate.process(model, out);
            out.close();
        }
        catch (NoSuchSessionException nsse) {
            model.put(decode(""), false);
            model.put(decode(""),
                    response.encodeURL(decode("")));
            model.put(decode(""), decode(""));
            model.put(decode(""), decode(""));
            model.put(decode(""), true);
            errorTemplate.process(model, out);
        }
        catch (SessionTimedoutException ste) {
            model.put(decode(""), false);
            model.put(decode(""),
                    response.encodeURL(decode("")));
            model.put(decode(""), decode(""));
            model.put(decode(""), decode(""));
            model.put(decode(""), true);
            errorTemplate.process(model, out);
        }
        catch (UnAuthorizedException uae0) {
            model.put(decode(""), false);
            model.put(decode(""), decode(""));
            model.put(decode(""), true);
            errorTemplate.process(model, out);
        }
        catch (SessionLockedException sle) {
            model.put(decode(""), decode(""));
            model.put(decode(""), true);
            errorTemplate.process(model, out);
        }
        finally {
            model = null;
        }
        out.close();
    }

    /**
     * gets values for the 2 check boxes from the request and sets these vals in the
     * SMTP service
     * @param request the submitted request
     * @return true if there was any change in the value of either option
     */
    public boolean syncOptionFlags(final HttpServletRequest request) {
        // An unchecked HTML checkbox is not submitted at all, so a null parameter means off and
        // any non-null value means on.
        boolean needsSync = false;
        ConnectionListener smtpServer =
                (ConnectionListener) serviceDirectory.getService(decode(""));

        // for Relay Allowed flag
        if (smtpServer.isRelayAllowed() && request.getParameter(decode("")) == null) {
            needsSync = true;
            smtpServer.setRelayAllowed(false);
        }
        if (!smtpServer.isRelayAllowed() && request.getParameter(decode("")) != null) {
            needsSync = true;
            smtpServer.setRelayAllowed(true);
        }

        // for Authentication Required flag
        if (smtpServer.isAuthRequired() && request.getParameter(decode("")) == null) {
            needsSync = true;
            smtpServer.setAuthRequired(false);
        }
        if (!smtpServer.isAuthRequired() && request.getParameter(decode("")) != null) {
            needsSync = true;
            smtpServer.setAuthRequired(true);
        }
        // Returns false when both submitted states already matched the service, so the caller can
        // skip saving.
        return needsSync;
    }

    /**
     * puts the SMTP option flags into the model
     *
     * @param model the model put flags into
     * @return the model with the flags
     */
    private SimpleHash addOptionFlags(final SimpleHash model) {
        boolean strictMode = Validator.strictExp;

        ConnectionListener smtpServer =
                (ConnectionListener) serviceDirectory.getService(decode(""));
        // The relay entry is written only in non-strict mode, with one of two values depending on
        // the service's current setting.
        if (!strictMode) {
            if (smtpServer.isRelayAllowed()) {
                model.put(decode(""),
                        decode(""));
            }
            else {
                model.put(decode(""),
                        decode(""));
            }
        }

        if (smtpServer.isAuthRequired()) {
            model.put(decode(""),
                    decode(""));
            // In non-strict mode, authentication being required ends the method here; in strict
            // mode execution continues to the put below even when authentication is required.
            if (!strictMode) {
                return model;
            }
        }
        // Reached when authentication is not required in either mode, and in strict mode also
        // after the put above.
        model.put(decode(""),
                decode(""));

        // return model with the flags
        return model;
    }

    /**
     * decodes an XOR-encoded string literal
     */
    private static String decode(final String s) {
        // Works on a copy of the characters, so the output always has the same length as the
        // input.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key cycles with period five over character positions; for example, index 7 gives
            // 7 % 5 = 2 and so key 96, and index 4 falls to the default key 59.
            switch (i % 5) {
                case 0:
                    key = 93;
                    break;
                case 1:
                    key = 47;
                    break;
                case 2:
                    key = 96;
                    break;
                case 3:
                    key = 27;
                    break;
                default:
                    key = 59;
                    break;
            }
            // XOR with the same key is its own inverse, so running this routine twice on a string
            // returns the original characters.
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }
}
