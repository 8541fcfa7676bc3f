/*
 * Serves an administration page that shows and changes the port and running state of two
 * registered services, a ConnectionListener and a Pop3Server. Both handlers rebuild the
 * templateData model from language resources, check the session through SessionManager, then add
 * ports, state flags and encoded URLs and render mainTemplate. GET only reads the services. POST
 * parses two port parameters, checks their range, applies the first start or stop action found
 * among the parameter names, and then rereads the services. Session failures render
 * sessionTemplate, POST validation failures render errorTemplate, and every key, path and message
 * passes through decodeString.
 */
package qlc.postmaster.wpm;

import freemarker.template.SimpleHash;
import freemarker.template.SimpleScalar;
import freemarker.template.Template;
import freemarker.template.TemplateModelException;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.framework.ServiceRegistry;
import qlc.postmaster.pop3.ConnectionListener;
import qlc.postmaster.pop3.Pop3Server;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.wpm.NoSuchSessionException;
import qlc.qsm.wpm.SessionLockedException;
import qlc.qsm.wpm.SessionManager;
import qlc.qsm.wpm.SessionTimedoutException;
import qlc.qsm.wpm.UnAuthorizedException;
import qlc.qsm.wpm.ValidationFailureException;

/**
 * Both request handlers are synchronized, so one servlet instance handles one request at a time;
 * templateData is an instance field that each request rebuilds and clears.
 */
public class ServicesServersServlet extends HttpServlet {

    // To indicate if services and servers service are enabled
    private static boolean servicesEnabled = false;
    private static boolean serversEnabled = false;
    /**
     * Looked up once, when the servlet instance is built and before init runs. Both handlers take
     * the two services from this registry.
     */
    private ServiceRegistry serviceRegistry = (ServiceRegistry)
        PostMasterBootstrap.getRegistered(
            decodeString(""));
    private Template mainTemplate;
    private Template errorTemplate;
    private Template sessionTemplate;
    private Template fallbackTemplate;

    private static final String emptyPrefix = "";
    private static final String emptySuffix = "";
    private static final String emptyDefault = "";

    // Data model handed to the templates
    private SimpleHash templateData = null;

    /**
     * Resolves three template paths against the web application through getRealPath and parses
     * each one. Any IOException is rethrown as UnavailableException, which takes the servlet out
     * of service, so a request never runs with an unparsed template.
     */
    public void init(ServletConfig config) throws ServletException {
        super.init(config);

        /**
         * Locate and parse templates
         */
        String templateFile = getServletContext().getRealPath(
            decodeString(""));
        String errorFile = getServletContext().getRealPath(
            decodeString(""));
        String sessionFile = getServletContext().getRealPath(
            decodeString(""));

        try {
            mainTemplate = new Template(templateFile);
            errorTemplate = new Template(errorFile);
            sessionTemplate = new Template(sessionFile);
        } catch (java.io.IOException ioe) {
            // The message names only templateFile, even when the error or session template is the
            // one that failed.
            throw new UnavailableException(
                this, decodeString("")
                + templateFile
                    + decodeString("") + ioe.toString());
        }

    } // End init()

    public synchronized void doGet(HttpServletRequest req, HttpServletResponse res)
        throws ServletException, IOException
    {
        // lenient is the inverse of Validator.strictMode. When strict mode is on, the code skips
        // the service-state flags, and in doPost it also skips the port range check and every
        // start or stop action.
        boolean lenient = (Validator.strictMode) ? false : true;

        // Obtain a reference to the session manager
        SessionManager sessionMgr = SessionManager.getInstance();

        /**
         * Setup the connection to the client and
         * prepare writer stream to the brower
         */
        res.setContentType(decodeString(""));
        // Everything is written through this writer, and the close at the end of the method
        // flushes it to the client.
        PrintWriter pw = new PrintWriter(res.getOutputStream());

        // Init templates
        try
        {
                // Get wrapper
                LangResourceWrapper resourceWrapper;
                // In debug mode the cached PMConf.langWrapper is passed over. If lenient is also
                // true, a fresh wrapper is built from PMConf.langDict, so dictionary changes show
                // up on each request.
                resourceWrapper = (PMConf.debugEnabled) ?
                    null : PMConf.langWrapper;

                if (lenient)
                {
                    if (resourceWrapper == null)
                    {
                        resourceWrapper = new LangResourceWrapper(
                            PMConf.langDict);
                    }
                }

                // Create a hashmap for templates
                templateData = new SimpleHash();

                // Get templates resources
                templateData = resourceWrapper
                    .getAllResources(decodeString(""));
                resourceWrapper = null;

        } catch(Exception e)
        {
                // Failures while loading resources are swallowed, and the stack trace is printed
                // only in debug mode, so the page still renders with whatever model exists.
                if (PMConf.debugEnabled)
                {
                        e.printStackTrace();
                }
        }
        templateData.put(decodeString(""), PMConf.valueA);

        // Actual processing
        try {
            // Verify session if successful then continue
            // otherwise an exception will be generated for us to pick up
            sessionMgr.valSession(req, decodeString(""));

            // Get handle to the two connection services
            ConnectionListener connService = (ConnectionListener)
                serviceRegistry.getService(decodeString(""));
            // The second service is looked up through the registry's own name constant, not
            // through a decoded key.
            Pop3Server pop3Server = (Pop3Server) serviceRegistry
                .getService(ServiceRegistry.secondaryServiceName);

            // Get port numbers
            int connPort = connService.getPort();
            int pop3ServerPort = pop3Server.getPort();

            // Convert int to String
            String strConnPort = Integer.toString(connPort);
            String strPop3SvrPort = Integer.toString(pop3ServerPort);

            // Update form elements
            templateData.put(decodeString(""),
                new SimpleScalar(strConnPort));
            templateData.put(decodeString(""),
                new SimpleScalar(strPop3SvrPort));

            // Determine if services are currently running
            // update: and set attributes
            servicesEnabled = connService.isReady();
            serversEnabled = pop3Server.isReady();

            // Update script flags
            if (lenient)
            {
                // Operate on flags
                if (servicesEnabled)
                {
                    // A flag is put into the model only when it is true. A false state therefore
                    // leaves the key out of the model entirely, rather than storing false.
                    templateData.put(
                        decodeString(""),
                        new SimpleScalar(servicesEnabled));
                }
                if (serversEnabled)
                {
                    templateData.put(
                        decodeString(""),
                        new SimpleScalar(serversEnabled));
                }
            }

            // encodeURL adds the session ID to the link when the container needs it for session
            // tracking, such as when cookies are off.
            templateData.put(decodeString(""),
                res.encodeURL(decodeString("")));
            templateData.put(decodeString(""),
                res.encodeURL(decodeString("")));

            /* Process this template */
            mainTemplate.process(templateData, pw);

        } catch (NoSuchSessionException nss)
        {
            // Every session failure renders sessionTemplate. The branches differ only in which
            // entries they put into the model before the final boolean is set.
            templateData.put(decodeString(""), false);
            templateData.put(decodeString(""),
                res.encodeURL(decodeString("")));
            templateData.put(decodeString(""), decodeString(""));
            templateData.put(decodeString(""), decodeString(""));

            // Process error template
            templateData.put(decodeString(""), true);
            sessionTemplate.process(templateData, pw);

        } catch (SessionTimedoutException ste)
        {
            templateData.put(decodeString(""), false);
            templateData.put(decodeString(""),
                res.encodeURL(decodeString("")));
            templateData.put(decodeString(""), decodeString(""));
            templateData.put(decodeString(""), decodeString(""));

            // Process error template
            templateData.put(decodeString(""), true);
            sessionTemplate.process(templateData, pw);

        } catch (UnAuthorizedException ue)
        {
            templateData.put(decodeString(""), false);
            templateData.put(decodeString(""),
                decodeString(""));

            // Process error template
            templateData.put(decodeString(""), true);
            sessionTemplate.process(templateData, pw);

        } catch (SessionLockedException se)
        {
            templateData.put(decodeString(""),
                decodeString(""));

            // Process error template
            templateData.put(decodeString(""), true);
            sessionTemplate.process(templateData, pw);
        }
        finally
        {
                // Tidy up
                templateData = null;
        }

        /* For good measure, close the response stream */
        pw.close();

    } // End doGet()

    /**
     * Runs the same session and resource steps as doGet, then parses and checks the two submitted
     * ports. It applies at most one start or stop action and renders the updated state, or
     * errorTemplate when validation fails.
     */
    public synchronized void doPost(HttpServletRequest req, HttpServletResponse res)
        throws ServletException, IOException
    {
        boolean lenient = (Validator.strictMode) ? false : true;

        // Obtain a reference to the session manager
        SessionManager sessionMgr = SessionManager.getInstance();

        /**
         *  Setup the connection to the client and
         * prepare writer stream to the brower
         */
        res.setContentType(decodeString(""));
        PrintWriter pw = new PrintWriter(res.getOutputStream());

        if (PMConf.debugEnabled)
        {
            System.out.println(decodeString(""));
        }

        // Init templates
        try
        {
                // Get wrapper
                LangResourceWrapper resourceWrapper;
                resourceWrapper = (PMConf.debugEnabled) ? null
                        : PMConf.langWrapper ;

                if (lenient)
                {
                    if (resourceWrapper == null)
                    {
                        resourceWrapper =
                            new LangResourceWrapper(PMConf.langDict);
                    }
                }

                // Create a hashmap for templates
                templateData = new SimpleHash();

                // Get templates resources
                templateData = resourceWrapper
                    .getAllResources(decodeString(""));
                resourceWrapper = null;

        } catch(Exception e)
        {
                if (PMConf.debugEnabled)
                {
                        e.printStackTrace();
                }
        }
        templateData.put(decodeString(""), PMConf.valueA);

        /**
         * Set up exceptions handling using a try-catch block
         */
        try {
            // Verify session if successful then continue
            // otherwise an exception will be generated for us to pick up
            sessionMgr.valSession(req, decodeString(""));

            // Get handle to the two connection services
            ConnectionListener connService = (ConnectionListener)
                serviceRegistry.getService(decodeString(""));
            Pop3Server pop3Server = (Pop3Server) serviceRegistry
                .getService(ServiceRegistry.secondaryServiceName);

            // Get request params
            String strConnPort = req.getParameter(decodeString(""));
            String strPop3Port = req.getParameter(
                decodeString(""));
            int connPort = 0;
            int pop3Port = 0;

            // Convert to int
            try
            {
                // A missing parameter also lands in the catch, because Integer.parseInt(null)
                // throws NumberFormatException, the same as for input such as "abc".
                connPort = Integer.parseInt(strConnPort);
            } catch (NumberFormatException n) {

                String exceptionStr = null;

                try
                {
                    // The user-facing message is read from the localized resources already in
                    // templateData. If getAsString fails, exceptionStr stays null and the
                    // exception is thrown with a null message.
                    exceptionStr = ((SimpleScalar)
                        (templateData.get(decodeString("")))).
                        getAsString();

                } catch (TemplateModelException tme) {

                    if (PMConf.debugEnabled)
                    {
                        tme.printStackTrace();
                    }
                }

                // Throw exception here
                throw new ValidationFailureException(
                    exceptionStr);
            }
            try
            {
                pop3Port = Integer.parseInt(strPop3Port);
            } catch (NumberFormatException n) {

                String exceptionStr = null;

                try
                {
                    exceptionStr = ((SimpleScalar)
                        (templateData.get(decodeString("")))).
                        getAsString();

                } catch (TemplateModelException tme) {

                    if (PMConf.debugEnabled)
                    {
                        tme.printStackTrace();
                    }
                }

                // Throw exception here
                throw new ValidationFailureException(
                    exceptionStr);
            }

            // Validate: range of values
            if (lenient)
            {
                // Accepts only ports from 1 to 65535, the valid TCP range. For example, 110
                // passes, while 0 or 65536 for either port throws ValidationFailureException. The
                // check runs only when lenient is true.
                if ( ((connPort <= 0) | (connPort > 65535))
                    | ((pop3Port <= 0) | (pop3Port > 65535)))
                {
                    String exceptionStr = null;

                    try
                    {
                        exceptionStr = ((SimpleScalar)
                            (templateData.get(decodeString("")))).
                            getAsString();

                    } catch (TemplateModelException tme) {

                        if (PMConf.debugEnabled)
                        {
                            tme.printStackTrace();
                        }
                    }

                    // Throw exception here
                    throw new ValidationFailureException(
                        exceptionStr);
                }
            }

            // Actions come from parameter names, not values: the first name that matches one of
            // the four prefixes applies its action and then breaks out of the loop. If a form
            // sends several action names, the order of the enumeration decides which one wins.
            Enumeration parameters = req.getParameterNames();

            while (parameters.hasMoreElements())
            {
                if (PMConf.debugEnabled)
                {
                    System.out.println(decodeString(
                        ""));
                }
                String param = (String) parameters.nextElement();

                if (lenient)
                {
                    if (param.startsWith(decodeString(
                        "")))
                    {
                        // Starting stores the submitted port, marks the listener active, records
                        // isStarted() in the shared flag, and calls save(). Both ports were
                        // validated above, even though only one is applied here.
                        connService.setPort(connPort);
                        connService.setActive(true);

                        servicesEnabled = connService.isStarted();

                        // Save server's configuration
                        connService.save();
                        break;
                    }

                    if (param.startsWith(decodeString(
                        "")))
                    {
                        // Stopping still stores the submitted port. The shared flag is cleared
                        // only when the listener reports it is running; if it is not running, the
                        // flag keeps its earlier value.
                        connService.setPort(connPort);
                        connService.setActive(false);
                        if (connService.isRunning())
                        {
                            servicesEnabled = false;
                        }

                        // Save server's configuration
                        connService.save();
                        break;
                    }

                } // End if (lenient)

                if (lenient)
                {
                    if (param.startsWith(decodeString(
                        "")))
                    {
                        // The same start sequence as for the listener above, applied to the POP3
                        // server and its flag.
                        pop3Server.setPort(pop3Port);
                        pop3Server.setActive(true);

                        serversEnabled = pop3Server.isStarted();

                        // Save server's configuration
                        pop3Server.save();
                        break;
                    }

                    if (param.startsWith(decodeString(
                        "")))
                    {
                        // The same stop sequence as for the listener above: the port is stored,
                        // and the flag is cleared only if the server is running.
                        pop3Server.setPort(pop3Port);
                        pop3Server.setActive(false);

                        if (pop3Server.isRunning())
                        {
                            serversEnabled = false;
                        }

                        // Save server's configuration
                        pop3Server.save();
                        break;
                    }

                } // End if (lenient)
            }

            // Update form elements
            connPort = connService.getPort();
            pop3Port = pop3Server.getPort();

            // Convert int to String
            strConnPort = Integer.toString(connPort);
            strPop3Port = Integer.toString(pop3Port);

            // Update form elements
            templateData.put(decodeString(""),
                new SimpleScalar(strConnPort));
            templateData.put(decodeString(""),
                new SimpleScalar(strPop3Port));

            // Update script flags
            if (lenient)
            {
                // The shared flags are changed above only when an action ran, so without one these
                // values still come from an earlier request.
                if (servicesEnabled)
                {
                    templateData.put(
                        decodeString(""),
                        new SimpleScalar(servicesEnabled));
                }
                if (serversEnabled)
                {
                    templateData.put(
                        decodeString(""),
                        new SimpleScalar(serversEnabled));
                }
            }

            templateData.put(decodeString(""),
                res.encodeURL(decodeString("")));
            templateData.put(decodeString(""),
                res.encodeURL(decodeString("")));

            /* Process this template */
            mainTemplate.process(templateData, pw);

        } catch (NoSuchSessionException nss)
        {
            templateData.put(decodeString(""), false);
            templateData.put(decodeString(""),
                res.encodeURL(decodeString("")));
            templateData.put(decodeString(""), decodeString(""));
            templateData.put(decodeString(""), decodeString(""));

            // Process error template
            templateData.put(decodeString(""), true);
            sessionTemplate.process(templateData, pw);

        } catch (SessionTimedoutException ste)
        {
            templateData.put(decodeString(""), false);
            templateData.put(decodeString(""),
                res.encodeURL(decodeString("")));
            templateData.put(decodeString(""), decodeString(""));
            templateData.put(decodeString(""), decodeString(""));

            // Process error template
            templateData.put(decodeString(""), true);
            sessionTemplate.process(templateData, pw);

        } catch (UnAuthorizedException ue)
        {
            templateData.put(decodeString(""), false);
            templateData.put(decodeString(""),
                decodeString(""));

            // Process error template
            templateData.put(decodeString(""), true);
            sessionTemplate.process(templateData, pw);

        } catch (SessionLockedException se)
        {
            templateData.put(decodeString(""),
                decodeString(""));

            // Process error template
            templateData.put(decodeString(""), true);
            sessionTemplate.process(templateData, pw);

        } catch (ValidationFailureException ve)
        {
            // Only POST can raise ValidationFailureException, and it renders errorTemplate instead
            // of sessionTemplate.
            templateData.put(decodeString(""), false);
            templateData.put(decodeString(""),
                decodeString(""));
            templateData.put(decodeString(""),
                res.encodeURL(decodeString("")));

            // Keeps the text after the first colon of ve.toString(). For example,
            // "pkg.ValidationFailureException: bad port" gives " bad port", with its leading
            // space. When the string has no colon, indexOf returns -1 and substring(0) keeps the
            // whole string.
            int indexOf = ve.toString().indexOf(':');
            String exceptionStr = ve.toString().substring(indexOf + 1);
            templateData.put(decodeString(""),
                exceptionStr);

            // Process error template
            errorTemplate.process(templateData, pw);
        }
        finally
        {
                // Tidy up
                templateData = null;
        }

        /**
         * For good measure, close the response stream so
         * that the partial contents that have been buffered by the
         * servlet are immediately sent off to the client
         */
        pw.close();

    } // End doPost()

    // Our string decoder: every character is XORed with a repeating five-value key
    private static String decodeString(String str)
    {
        // The do-while below always runs its body at least once. Without this check, an empty
        // input would index ids[0] of a zero-length array and throw
        // ArrayIndexOutOfBoundsException.
        if (str.length() == 0) return str;
        char[] ids = str.toCharArray();
        int length = ids.length;
        int key;
        int i = 0;

        do
        {
            // The key cycles with the character index: indexes 0 to 3 use their own cases, and
            // index 4 falls to default. For example, index 7 gives 7 % 5 = 2, which selects 'R'.
            switch (i % 5)
            {
                default:
                {
                    key = '|';
                    break;
                }
                case 0:
                {
                    key = '`';
                    break;
                }
                case 1:
                {
                    key = '\006';
                    break;
                }
                case 2:
                {
                    key = 'R';
                    break;
                }
                case 3:
                {
                    // Case 3 has no break, but it is the last label in the switch, so execution
                    // leaves the switch here.
                    key = 'b';
                }
            }
            // XOR is its own inverse, so applying the same key sequence twice gives back the
            // input.
            ids[i] = (char) (ids[i] ^ key);
            i++;
        } while (i < length);

        return new String(ids);
    }

} // End ServicesServersServlet class ...
