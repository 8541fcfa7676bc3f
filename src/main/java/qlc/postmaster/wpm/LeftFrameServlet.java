/*
 * Builds and renders a frame page with FreeMarker: init loads three templates from real paths in
 * the servlet context, and doGet fills a data model before rendering the main template. The model
 * is filled from language resources, the template setting, MemoryProcessor memory blocks, session
 * attributes and a MailRule looked up through a registered MailStore, together with
 * container-encoded links and flags. doPost checks the session and, when a given parameter is
 * present, locks it and hands the request to doGet; its error cases render the error template
 * instead. Both handlers share the instance fields dataModel and the rule flags, so they are
 * synchronized, and each finally block closes the writer and sets dataModel to null.
 * Validator.strictMode is read at the start of each request and changes which checks, lookups and
 * renders take place.
 */
package qlc.postmaster.wpm;

import freemarker.template.SimpleHash;
import freemarker.template.SimpleScalar;
import freemarker.template.Template;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.qsm.QSMConf;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.util.help.MemoryProcessor;
import qlc.qsm.wpm.NoSuchSessionException;
import qlc.qsm.wpm.SessionLockedException;
import qlc.qsm.wpm.SessionManager;
import qlc.qsm.wpm.SessionTimedoutException;
import qlc.qsm.wpm.UnAuthorizedException;

public class LeftFrameServlet extends HttpServlet
{
    /** Whether memory blocks are present. */
    private boolean hasMemoryBlocks = false;

    /** Whether memory blocks are present; forced on when the validator flag is set. */
    private boolean memoryBlocksFound = false;

    /** Bounced setting of the current mail rule. */
    private boolean bounced = false;

    /** Logged setting of the current mail rule. */
    private boolean logged = false;

    /** Forward copy setting of the current mail rule. */
    private boolean forwardCopy = false;

    /** Data model for the templates. */
    private SimpleHash dataModel = null;

    /** Template loaded at init but not rendered. */
    private Template frameTemplate;

    /** Template rendered by doGet. */
    private Template mainTemplate;

    /** Template rendered by doPost when the session is missing or timed out. */
    private Template errorTemplate;

    private static final String emptyValueOne = "";

    private static final String emptyValueTwo = "";

    /**
     * Initialize the servlet.
     * 
     * @param paramConfig
     *            object contains the servlet's configuration and
     *            initialization parameters
     * @exception ServletException
     *                if an exception occurs
     * @see javax.servlet.Servlet#init(javax.servlet.ServletConfig)
     */
    public void init(ServletConfig paramConfig) throws ServletException
    {
        // super.init must run first, because getServletContext below reads the ServletConfig that
        // the superclass stores.
        super.init(paramConfig);

        // getRealPath returns null when the container cannot map a resource to a file on disk,
        // which is why all three results are checked before any template is built.
        String templatePath = getServletContext().getRealPath(
                decodeString(""));
        String framePath = getServletContext().getRealPath(
                decodeString(""));
        String errorPath = getServletContext().getRealPath(
                decodeString(""));

        if ((templatePath != null) && (framePath != null)
                && (errorPath != null))
        {
            try
            {
                // The templates are built in this order. An IOException from any of them leaves
                // the servlet unusable, because it is rethrown as UnavailableException, which
                // tells the container this servlet cannot serve requests.
                this.mainTemplate = new Template(templatePath);
                this.frameTemplate = new Template(framePath);
                this.errorTemplate = new Template(errorPath);
            }
            catch (java.io.IOException ioException)
            {
                // The message always names the main template path, even when the frame or error
                // template is the one that failed to load.
                throw new UnavailableException(decodeString("")
                        + templatePath + decodeString("")
                        + ioException.toString());
            }
        }
        else
        {
            // Reached when at least one of the three paths could not be resolved, so init ends
            // without loading any template.
            throw new UnavailableException(decodeString(""));
        }
    }

    /**
     * Process post request.
     * 
     * @param paramRequest
     *            an HttpServletRequest object that contains
     *            the request the client has made of the servlet
     * @param paramResponse
     *            an HttpServletResponse object that contains
     *            the response the servlet sends to the client
     * @exception ServletException
     *                if an exception occurs
     * @exception IOException
     *                if an exception occurs
     * @see javax.servlet.http.HttpServlet#doPost(HttpServletRequest, HttpServletResponse)
     */
    public synchronized void doPost(HttpServletRequest paramRequest,
            HttpServletResponse paramResponse) throws ServletException, IOException {
        // The flag is read once into a local, so every branch of this request sees the same value
        // even if the static field changes meanwhile.
        boolean renew = Validator.strictMode;
        paramResponse.setContentType(decodeString(""));

        PrintWriter printWriter = paramResponse.getWriter();

        try
        {
            LangResourceWrapper langWrapper = null;

            // The shared PMConf.langWrapper is used only when debug is off; with debug on, a new
            // wrapper is built from PMConf.langDict, and only when renew is false.
            if (!PMConf.debugEnabled)
            {
                langWrapper = PMConf.langWrapper;
            }

            if (!renew)
            {
                if (langWrapper == null)
                {
                    langWrapper = new LangResourceWrapper(PMConf.langDict);
                }
            }

            // This replaces the whole data model with the language resources. Any exception here
            // is caught below and printed only in debug mode, so the method goes on with whatever
            // dataModel then holds.
            this.dataModel = langWrapper.getAllResources(decodeString(""));

        }
        catch (Exception paramE)
        {
            if (PMConf.debugEnabled)
            {
                paramE.printStackTrace();
            }
        }

        // The template setting and the memory blocks string are added to every model, before
        // session validation, so the error template can use them as well.
        this.dataModel.put(
                decodeString(""), PMConf.templateSetting);

        String memoryBlocks = MemoryProcessor.getInstance()
                .getMemoryBlocks(decodeString(""));

        this.dataModel.put(
                decodeString(""), memoryBlocks);


        // debug is reloaded after the URL check so that the cookie check below uses the current
        // PMConf value.
        boolean debug = PMConf.debugEnabled;

        if (!renew)
        {
            if (debug)
            {
                System.out.println(decodeString("")
                        + paramRequest.isRequestedSessionIdFromURL());
            }

            debug = PMConf.debugEnabled;
        }

        if (debug)
        {
            System.out.println(decodeString("")
                    + paramRequest.isRequestedSessionIdFromCookie());
        }


        // SessionManager is a process-wide singleton; the session exceptions handled below come
        // from its calls or from the explicit throw of NoSuchSessionException.
        SessionManager sessionStore = SessionManager.getInstance();

        try
        {
            if (!renew)
            {
                if (PMConf.debugEnabled)
                {
                    System.out.println(decodeString(""));
                }

                // Validation is skipped entirely when renew is true; in that case only the
                // attribute check below guards the request.
                sessionStore.valSession(paramRequest, decodeString(""));
            }

            // Passing false means no new session is created when the request has none.
            HttpSession session = paramRequest.getSession(false);

            String requestedSession = (String) session
                    .getAttribute(decodeString(""));
            String userValue = (String) session
                    .getAttribute(decodeString(""));

            // A session that lacks this attribute is handled the same way as a missing session:
            // the error template is rendered.
            if (requestedSession == null) throw new NoSuchSessionException();

            if (PMConf.debugEnabled)
            {
                System.out.println(decodeString(""));
            }

            // Only requests that carry this parameter get a body from doGet; without it the
            // response is closed with nothing written.
            if (paramRequest
                    .getParameter(decodeString("")) != null)
            {
                debug = PMConf.debugEnabled;

                if (!renew)
                {
                    if (debug)
                    {
                        System.out.println(decodeString(""));
                    }

                    // The session is locked before the page is rendered, and only when renew is
                    // false.
                    sessionStore
                            .lockSession(decodeString(""));

                    debug = PMConf.debugEnabled;
                }

                if (debug)
                {
                    System.out.println(decodeString(""));
                }

                // doGet is synchronized on the same instance; Java monitors are reentrant, so this
                // nested call does not block. doGet rebuilds dataModel from scratch and closes the
                // writer, so the close in the finally below has no further effect.
                doGet(paramRequest, paramResponse);
            }

        }
        catch (NoSuchSessionException nse)
        {
            // The error model gets two boolean entries and a message entry, and is then rendered
            // with the error template into the same writer.
            this.dataModel.put(decodeString(""), false);

            this.dataModel.put(
                    decodeString(""), decodeString(""));

            this.dataModel.put(decodeString(""), true);

            this.errorTemplate.process(this.dataModel, printWriter);

            nse.printStackTrace();
        }
        catch (SessionTimedoutException ste)
        {
            // Same handling as a missing session, but with its own message entry.
            this.dataModel.put(decodeString(""), false);

            this.dataModel.put(
                    decodeString(""), decodeString(""));

            this.dataModel.put(decodeString(""), true);

            this.errorTemplate.process(this.dataModel, printWriter);

            ste.printStackTrace();
        }
        catch (UnAuthorizedException uae)
        {
            // Unauthorized and locked sessions are only logged; the client receives an empty body.
            uae.printStackTrace();
        }
        catch (SessionLockedException sle)
        {
            sle.printStackTrace();
        }
        finally
        {
            // Clearing dataModel keeps entries from this request out of the next one, since the
            // field is shared across requests.
            printWriter.close();
            this.dataModel = null;
        }
    }

    /**
     * Builds the data model for the left frame and renders it.
     * 
     * @param paramRequest
     *            an HttpServletRequest object that contains
     *            the request the client has made of the servlet
     * @param paramResponse
     *            an HttpServletResponse object that contains
     *            the response the servlet sends to the client
     * @exception ServletException
     *                if an exception occurs
     * @exception IOException
     *                if an exception occurs
     * @see javax.servlet.http.HttpServlet#doGet(HttpServletRequest, HttpServletResponse)
     */
    public synchronized void doGet(HttpServletRequest paramRequest,
            HttpServletResponse paramResponse) throws ServletException, IOException {
        // Same per-request snapshot of Validator.strictMode as in doPost.
        boolean renew = Validator.strictMode;
        paramResponse.setContentType(decodeString(""));

        PrintWriter printWriter = paramResponse.getWriter();

        try
        {
            LangResourceWrapper langWrapper = null;

            if (!PMConf.debugEnabled)
            {
                langWrapper = PMConf.langWrapper;
            }

            if (!renew)
            {
                if (langWrapper == null)
                {
                    langWrapper = new LangResourceWrapper(PMConf.langDict);
                }
            }

            this.dataModel = langWrapper.getAllResources(decodeString(""));

        }
        catch (Exception paramE)
        {
            if (PMConf.debugEnabled)
            {
                paramE.printStackTrace();
            }
        }

        this.dataModel.put(
                decodeString(""), PMConf.templateSetting);

        String memoryBlocks = MemoryProcessor.getInstance()
                .getMemoryBlocks(decodeString(""));

        this.dataModel.put(
                decodeString(""), memoryBlocks);


        boolean debug = PMConf.debugEnabled;

        if (!renew)
        {
            if (debug)
            {
                System.out.println(decodeString("")
                        + paramRequest.isRequestedSessionIdFromURL());
            }

            debug = PMConf.debugEnabled;
        }

        if (debug)
        {
            System.out.println(decodeString("")
                    + paramRequest.isRequestedSessionIdFromCookie());
        }

        SessionManager sessionStore = SessionManager.getInstance();


        try
        {
            // Unlike doPost, validation here runs whatever the value of renew.
            sessionStore.valSession(paramRequest, decodeString(""));

            HttpSession session = paramRequest.getSession(false);
            String requestedSession = (String) session
                    .getAttribute(decodeString(""));
            String userValue = (String) session
                    .getAttribute(decodeString(""));

            if (requestedSession == null)
            {
                throw new NoSuchSessionException();
            }
            
            if (PMConf.debugEnabled)
            {
                System.out.println(decodeString(""));
            }

            // objectFive starts as the user value. When renew is false, a missing user value is
            // first read from another session attribute, and then objectFive is replaced by the
            // registered object used as the MailStore.
            Object objectFive = userValue;

            if (!renew)
            {
                if (objectFive == null)
                {
                    userValue = (String) session
                            .getAttribute(decodeString(""));
                }

                objectFive = PostMasterBootstrap.getRegistered(decodeString(""));
            }

            // The rule is looked up by the user value; its three flags are copied into fields
            // further down.
            qlc.postmaster.store.MailRule mailRule = ((qlc.postmaster.store.MailStore) objectFive)
                    .getRule(userValue);

            MemoryProcessor memoryProcessor = MemoryProcessor.getInstance();

            // memoryBlocksFound is true when the fetched memory blocks string is non-empty. When
            // renew is true it is forced to true, so renew never leaves it false.
            if (!renew)
            {
                if (!memoryProcessor
                        .getMemoryBlocks(
                                decodeString(""))
                        .equals(""))
                {
                    this.memoryBlocksFound = true;
                }
                else
                {
                    this.memoryBlocksFound = false;
                }
            }

            if (renew)
            {
            	this.memoryBlocksFound = true;
            }

            // hasMemoryBlocks follows the same rule: an empty string gives false unless renew is
            // true, and a non-empty string gives true. Example: with renew false and blocks "",
            // both flags are false; with a non-empty string, or with renew true, both are true.
            if (memoryProcessor.getMemoryBlocks(
                    decodeString("")).equals(""))
            {
                this.hasMemoryBlocks = false;
                if (renew)
                {
                    this.hasMemoryBlocks = true;
                }
            }
            else
            {
                this.hasMemoryBlocks = true;
            }
           
            // These fields hold the current rule's flags for the flag decisions below; they stay
            // set after the request ends.
            this.bounced = mailRule.getBounced();

            this.logged = mailRule.getLogged();

            this.forwardCopy = mailRule.getForwardCopy();

            // Each link joins a prefix, a URL-encoded segment and the session and user values, and
            // then passes through encodeURL. That lets the container add the session id when
            // cookies are not in use.
            this.dataModel.put(
                    decodeString(""), paramResponse
                            .encodeURL(decodeString("")
                                    + URLEncoder.encode(decodeString(""))
                                    + decodeString("") + requestedSession
                                    + decodeString("") + userValue));

            this.dataModel.put(
                    decodeString(""), paramResponse
                            .encodeURL(decodeString("")
                                    + URLEncoder.encode(decodeString(""))
                                    + decodeString("") + requestedSession
                                    + decodeString("") + userValue));

            this.dataModel.put(
                    decodeString(""), paramResponse
                            .encodeURL(decodeString("")
                                    + URLEncoder.encode(decodeString(""))
                                    + decodeString("") + requestedSession
                                    + decodeString("") + userValue));

            // Here only the prefix and the encoded segment pass through encodeURL; the session and
            // user values are appended after it.
            this.dataModel.put(
                    decodeString(""), paramResponse
                            .encodeURL(decodeString("")
                                    + URLEncoder.encode(decodeString("")))
                            + decodeString("") + requestedSession
                            + decodeString("") + userValue);

            // This link has no URLEncoder segment; only the session and user values follow the
            // prefix.
            this.dataModel.put(
                    decodeString(""), paramResponse
                            .encodeURL(decodeString("")
                                    + requestedSession
                                    + decodeString("") + userValue));

            // temporarySituation always refers to this, so its field reads and puts act on this
            // servlet's own state.
            LeftFrameServlet temporarySituation = this;

            // Net effect of this block: the entry is true only when renew is false,
            // memoryBlocksFound is true and the rule is logged; every other path stores false.
            // Example: renew false, blocks found, logged false gives false.
            if (!renew)
            {
                if (temporarySituation.memoryBlocksFound)
                {
                    temporarySituation = this;
                    if (renew)
                    {
                        temporarySituation.dataModel.put(
                                decodeString(""),
                                false);
                    }
                    else
                    {
	                    if (temporarySituation.logged)
	                    {
	                        this.dataModel.put(
	                                decodeString(""),
	                                true);
	                        if (renew)
	                        {
	                            temporarySituation = this;
	                            temporarySituation.dataModel.put(
	                                    decodeString(""),
	                                    false);
	                        }
	                    }
	                    else
	                    {
	                        temporarySituation = this;
	                        temporarySituation.dataModel
	                                .put(
	                                        decodeString(""),
	                                        false);
	                    }
                    }
                }
                else
                {
                    temporarySituation = this;
                    temporarySituation.dataModel.put(
                            decodeString(""),
                            false);
                }
            }
            else
            {
            	temporarySituation.dataModel.put(
                        decodeString(""),
                        false);
            }

            // The second flag follows the same pattern, keyed on hasMemoryBlocks and the rule's
            // forward-copy or bounced setting.
            temporarySituation = this;

            // The entry is true only when renew is false, hasMemoryBlocks is true and either
            // forwardCopy or bounced is set. Example: blocks present, bounced true and forwardCopy
            // false gives true; with no blocks it gives false whatever the rule says.
            if (!renew)
            {
	            if (temporarySituation.hasMemoryBlocks)
	            {
	                if (temporarySituation.forwardCopy
	                        || temporarySituation.bounced)
	                {
	                    temporarySituation.dataModel
	                            .put(decodeString(""),
	                                    true);
	                }
	                else
	                {
	                    temporarySituation.dataModel
	                            .put(decodeString(""),
	                                    false);
	                    if (renew)
	                    {
	                        temporarySituation.dataModel
	                                .put(decodeString(""),
	                                        false);
	                    }
	                }
	            }
	            else
	            {
	                temporarySituation.dataModel
	                        .put(decodeString(""),
	                                false);
	            }
            }
            else
            {
                temporarySituation.dataModel
                        .put(decodeString(""),
                                false);
            }
            
            // The following links all carry the session value and the user value, so the target
            // pages can identify the same session and mailbox.
            this.dataModel.put(
                    decodeString(""), paramResponse
                            .encodeURL(decodeString("") + requestedSession
                                    + decodeString("") + userValue));

            // In this link the user value appears twice, once before and once after the session
            // value.
            this.dataModel.put(
                    decodeString(""), paramResponse
                            .encodeURL(decodeString("") + userValue
                                    + decodeString("") + requestedSession
                                    + decodeString("") + userValue));

            this.dataModel.put(
                    decodeString(""), paramResponse
                            .encodeURL(decodeString("") + requestedSession
                                    + decodeString("") + userValue));

            this.dataModel.put(
                    decodeString(""), paramResponse
                            .encodeURL(decodeString("") + requestedSession
                                    + decodeString("") + userValue));

            this.dataModel.put(
                    decodeString(""), paramResponse
                            .encodeURL(decodeString("") + requestedSession
                                    + decodeString("") + userValue));

            this.dataModel.put(
                    decodeString(""), paramResponse
                            .encodeURL(decodeString("") + requestedSession
                                    + decodeString("") + userValue));

            this.dataModel.put(
                    decodeString(""), paramResponse
                            .encodeURL(decodeString("") + requestedSession
                                    + decodeString("") + userValue));

            this.dataModel.put(
                    decodeString(""), paramResponse
                            .encodeURL(decodeString("") + requestedSession
                                    + decodeString("") + userValue));

            // In this link the session value appears twice before the user value.
            this.dataModel.put(
                    decodeString(""), paramResponse
                            .encodeURL(decodeString("") + requestedSession
                                    + decodeString("")
                                    + requestedSession + decodeString("")
                                    + userValue));

            // The last three links carry only the user value, nothing extra, and only the session
            // value, in that order.
            this.dataModel.put(
                    decodeString(""), paramResponse
                            .encodeURL(decodeString("") + userValue));

            this.dataModel.put(
                    decodeString(""), paramResponse
                            .encodeURL(decodeString("")));

            this.dataModel.put(
                    decodeString(""), paramResponse
                            .encodeURL(decodeString("") + requestedSession));

            // The optional entry, the last link and the render happen only when renew is false;
            // with renew true the model is built but nothing is written.
            if (!renew)
            {
		        // The extra scalar is added only when the user value equals a given string and
		        // QSMConf is not in PM-only mode.
		        if ((userValue.equals(          
		        		decodeString(""))) && (!QSMConf.isPMOnlyMode()))
		        {
		            this.dataModel.put(
		            		decodeString(""),
		                    new SimpleScalar(
		                    		decodeString("")));
		        }
	
		        this.dataModel.put(
		        		decodeString(""),
		                paramResponse.encodeURL(decodeString("")));

		        // The main template writes the finished model to the response writer.
		        this.mainTemplate.process(this.dataModel, printWriter);
            }
        }
        catch (SessionTimedoutException ste)
        {
            // Timed-out, locked and missing sessions each add a message entry and still render the
            // main template, unlike doPost, which uses the error template.
            ste.printStackTrace();

            this.dataModel.put(
                    decodeString(""), decodeString(""));

            this.mainTemplate.process(this.dataModel, printWriter);
        }
        catch (SessionLockedException sle)
        {
            sle.printStackTrace();

            this.dataModel.put(
                    decodeString(""), decodeString(""));
            
            this.mainTemplate.process(this.dataModel, printWriter);
        }
        catch (NoSuchSessionException nse)
        {
            nse.printStackTrace();

            this.dataModel.put(
                    decodeString(""), decodeString(""));
            
            this.mainTemplate.process(this.dataModel, printWriter);
        }
        catch (UnAuthorizedException uae)
        {
            // An unauthorized session is only logged, so the response body stays empty.
            uae.printStackTrace();
        }
        finally
        {
            // As in doPost, the writer is closed and the shared model is released whatever path
            // was taken.
            printWriter.close();
            this.dataModel = null;
        }
    }

    /**
     * Method to check if the user name and password fit each other.
     * 
     * @param paramUserName
     *            user name string to be verified
     * @param paramPassWord
     *            password string to be verified
     * @return true if user information fit, false otherwise
     */
    private boolean checkPair(String paramUserName, String paramPassWord)
    {
        // A null user name returns false without consulting the store; a null password is passed
        // through as is.
        if (paramUserName == null) return false;

        // The result comes entirely from the registered MailStore's isValidPair for this pair.
        boolean returnValue = ((qlc.postmaster.store.MailStore) PostMasterBootstrap
                .getRegistered(
                        decodeString("")))
                .isValidPair(paramUserName, paramPassWord);

        return returnValue;
    }

    /** Decodes an obfuscated string by XOR with a repeating five-value key. */
    private static String decodeString(String value)
    {
        // An empty input is returned as is, which keeps the do-while below from indexing position
        // 0 of an empty array.
        if (value.length() == 0) return value;
        char sequenceString[] = value.toCharArray();
        int sequenceLength = sequenceString.length;
        int counter = 0;

        // The first character is decoded before the length is checked.
        do
        {
            int numberValue;
            // The key value depends on the position modulo 5, so the key repeats every five
            // characters. For example, index 5 falls into case 0 and uses the same key as index 0.
            switch (counter % 5)
            {
            case 0:
                numberValue = 54;
                break;
            case 1:
                numberValue = 94;
                break;
            case 2:
                numberValue = 84;
                break;
            case 3:
                numberValue = 108;
                break;
            default:
                numberValue = 114;
                break;
            }
            // XOR with the same key is its own inverse, so applying this method twice to a string
            // gives back the input.
            sequenceString[counter] ^= numberValue;
            counter++;
        }
        while (counter < sequenceLength);

        // toCharArray returns a copy, so the argument string is not changed; the result is a new
        // String built from the altered array.
        return new String(sequenceString);
    }
}
