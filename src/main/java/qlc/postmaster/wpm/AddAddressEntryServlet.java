/*
 * Serves the add- and edit-address-entry form and stores what it posts into a user's or the global
 * address book. init parses four FreeMarker templates once, and every request then renders one of
 * them: the form, an overwrite confirmation, a validation result, or a session error. doGet and
 * doPost each rebuild the shared templateModel field from language resources, validate the session
 * through SessionManager, and fill the model from request parameters. Every parameter is passed
 * through escapeHtml before going into the model. doPost validates the name and addresses, then
 * saves through AddressBook and forwards to a target chosen from the paging parameters, or
 * redisplays with accumulated error messages.
 */
package qlc.postmaster.wpm;

import freemarker.template.SimpleHash;
import freemarker.template.SimpleScalar;
import freemarker.template.Template;
import freemarker.template.TemplateModelException;

import java.io.IOException;
import java.io.PrintWriter;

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
import qlc.postmaster.wpm.addressbook.AddressBook;
import qlc.postmaster.wpm.addressbook.AddressBookManager;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.util.Utils;
import qlc.qsm.wpm.NoSuchSessionException;
import qlc.qsm.wpm.SessionLockedException;
import qlc.qsm.wpm.SessionManager;
import qlc.qsm.wpm.SessionTimedoutException;
import qlc.qsm.wpm.UnAuthorizedException;

/**
 * AddAddressEntryServlet
 *
 * Adds a new address book entry.
 *
 */
public class AddAddressEntryServlet extends HttpServlet {

	/** model to transport data to template */
    private SimpleHash templateModel = null;

    /** template for result screen */
    private Template resultTemplate;

    /** template for form screen */
    private Template formTemplate;

    /** template for confirmation screen */
    private Template confirmTemplate;

    /** template for error screen */
    private Template errorTemplate;

    private static final String ADDRESS_SEPARATOR = "";
    private static final String EMPTY_STRING = "";

    /** Initialize servlet */
    public void init(ServletConfig config) throws ServletException {
        // super.init must run first, because getServletContext below reads the ServletConfig
        // stored by it and would fail without it.
        super.init(config);

        // get template path
        String formTemplatePath = getServletContext().getRealPath(decodeString(""));
        String confirmTemplatePath = getServletContext().getRealPath(decodeString(""));
        String resultTemplatePath = getServletContext().getRealPath(decodeString(""));
        String errorTemplatePath = getServletContext().getRealPath(decodeString(""));

        // print debug message if enabled
        if (PMConf.debugEnabled) {
            System.out.println(decodeString(""));
        }

        // check if template path is valid
        if ((formTemplatePath != null) && (resultTemplatePath != null) && (errorTemplatePath != null)) {
            // try to create new template object
            try {
                // Each Template is built from its file once here and then reused by every request,
                // so a template change needs the servlet to be reinitialised.
                formTemplate = new Template(formTemplatePath);
                confirmTemplate = new Template(confirmTemplatePath);
                resultTemplate = new Template(resultTemplatePath);
                errorTemplate = new Template(errorTemplatePath);
            }
            catch (IOException ioe) {
            	throw new UnavailableException(decodeString("") + formTemplatePath + decodeString("") + ioe.toString());
            }
        }
        else {
        	// Throwing UnavailableException from init keeps the container from putting the servlet
        	// into service, so no request ever reaches doGet or doPost with unset templates.
        	throw new UnavailableException(decodeString(""));
        }
    }

    /** Handle GET requests */
    public synchronized void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // set content type and other response header fields first
        response.setContentType(decodeString(""));

        // get print writer
        PrintWriter out = response.getWriter();

        // The model is rebuilt from language resources on every request; outside debug mode the
        // cached PMConf.langWrapper is used, while in debug mode a new wrapper is built from
        // PMConf.langDict each time.
        try {
            // get language resources
            LangResourceWrapper langRes = null;
            if (!PMConf.debugEnabled) {
                langRes = PMConf.langWrapper;
            }
            if (langRes == null) {
                langRes = new LangResourceWrapper(PMConf.langDict);
            }
            // getAllResources returns the hash that becomes this request's whole model; every put
            // below adds keys on top of the localised strings.
            this.templateModel = langRes.getAllResources(decodeString(""));
            langRes = null;
        } catch (Exception e) {
            // A failure here is printed only in debug mode and otherwise passes silently.
            if (PMConf.debugEnabled) {
                e.printStackTrace();
            }
        }

        // build template model data
        this.templateModel.put(decodeString(""), PMConf.styleSheet);
        // Request parameters are HTML-escaped before entering the model, so posted text is
        // rendered as text by the template.
        this.templateModel.put(decodeString(""), escapeHtml(request.getParameter(decodeString(""))));
        this.templateModel.put(decodeString(""), escapeHtml(request.getParameter(decodeString(""))));

        // reference session manager
        SessionManager sm = SessionManager.getInstance();

        // valSession signals an unusable session only by throwing; each of the four exception
        // types caught below picks its own error screen.
        try {
            sm.valSession(request, decodeString(""));

            // get http session
            HttpSession session = request.getSession(false);
            // getSession(false) never creates a session, so null here means the client has none
            // and is treated like a missing server-side session.
            if (session == null) {
                throw new NoSuchSessionException();
            }

            // get user bound to this process
            String userId = (String)session.getAttribute(decodeString(""));

            userId.equals(decodeString(""));

            // get parmeters and add them to the model
            String page = request.getParameter(decodeString(""));
            // A missing page parameter falls back to a fixed default before it goes into the
            // model.
            if (page == null) {
                page = decodeString("");
            }
            String query = request.getParameter(decodeString(""));
            String realName = request.getParameter(decodeString(""));
            String emailAddress = request.getParameter(decodeString(""));
            String groupName = request.getParameter(decodeString(""));
            String originalRealName = request.getParameter(decodeString(""));

            // add parameters to template model
            this.templateModel.put(decodeString(""), escapeHtml(realName));
            this.templateModel.put(decodeString(""), escapeHtml(query));
            this.templateModel.put(decodeString(""), escapeHtml(page));
            this.templateModel.put(decodeString(""), escapeHtml(emailAddress));
            this.templateModel.put(decodeString(""), escapeHtml(groupName));
            this.templateModel.put(decodeString(""), escapeHtml(originalRealName));
            // encodeURL appends the session id when the client does not use cookies, so the form's
            // target keeps the session.
            this.templateModel.put(decodeString(""), response.encodeURL(decodeString("")));

            // process template
            formTemplate.process(this.templateModel, out);
        } catch (NoSuchSessionException e) {
            // session does not exist
            this.templateModel.put(decodeString(""), false);
            // The missing-session and timed-out branches put the same keys with different values,
            // so the error template can render either case the same way.
            this.templateModel.put(decodeString(""), response.encodeURL(decodeString("")));
            this.templateModel.put(decodeString(""), decodeString(""));
            this.templateModel.put(decodeString(""), decodeString(""));
            this.templateModel.put(decodeString(""), true);

            // process template
            errorTemplate.process(this.templateModel, out);
        } catch (SessionTimedoutException e) {
            // session timed out
            this.templateModel.put(decodeString(""), false);
            this.templateModel.put(decodeString(""), response.encodeURL(decodeString("")));
            this.templateModel.put(decodeString(""), decodeString(""));
            this.templateModel.put(decodeString(""), decodeString(""));
            this.templateModel.put(decodeString(""), true);

            errorTemplate.process(this.templateModel, out);
        } catch (SessionLockedException e) {
            // session locked
            this.templateModel.put(decodeString(""), decodeString(""));
            // The locked branch sets only two keys, leaving the remaining error-template keys to
            // whatever the language resources already provide.
            this.templateModel.put(decodeString(""), true);

            // process template
            errorTemplate.process(this.templateModel, out);
        } catch (UnAuthorizedException e) {
            // user tries to access module but is not allowed due to insufficient rights
            e.printStackTrace();
        } finally {
            // Closing the writer and clearing the field in finally means the next request starts
            // from a fresh resource hash; because the model is a single field, the synchronized
            // handlers serialise all requests on this servlet instance.
            out.close();
            this.templateModel = null;
        }
    }

    /** Handle POST requests */
    public synchronized void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // set content type and other response header fields first
        response.setContentType(decodeString(""));

        // The model setup repeats doGet's: resources first, then style sheet and two escaped
        // parameters.
        try {
            // get language resources
            LangResourceWrapper langRes = null;
            if (!PMConf.debugEnabled) {
                langRes = PMConf.langWrapper;
            }
            if (langRes == null) {
                langRes = new LangResourceWrapper(PMConf.langDict);
            }
            this.templateModel = langRes.getAllResources(decodeString(""));
            langRes = null;
        } catch (Exception e) {
            if (PMConf.debugEnabled) {
                e.printStackTrace();
            }
        }

        // build template model data
        this.templateModel.put(decodeString(""), PMConf.styleSheet);
        this.templateModel.put(decodeString(""), escapeHtml(request.getParameter(decodeString(""))));
        this.templateModel.put(decodeString(""), escapeHtml(request.getParameter(decodeString(""))));

        // create an error log string buffer object to store any error messages
        String errorLog = null;
        try {
            // The localised header text read from the model seeds errorStr; every failed check
            // below appends its own message after it.
            errorLog = ((SimpleScalar)this.templateModel.get(decodeString(""))).getAsString();
        }
        catch (TemplateModelException tme) {
            if (PMConf.debugEnabled) {
                tme.printStackTrace();
            }
        }
        StringBuffer errorStr = new StringBuffer(errorLog);

        // create valid entry flag
        boolean validEntry = true;

        // reference session manager
        SessionManager sm = SessionManager.getInstance();

        try {
            // Session validation has the same contract as in doGet, and its exceptions fall
            // through to the same four error branches at the end.
            sm.valSession(request, decodeString(""));

            // get http session
            HttpSession session = request.getSession(false);
            if (session == null) {
                throw new NoSuchSessionException();
            }

            // get user bound to this process
            String userId = (String)session.getAttribute(decodeString(""));

            // check if logged in user is global address book user
            boolean globalUser = userId.equals(decodeString(""));

            String page = request.getParameter(decodeString(""));
            String query = request.getParameter(decodeString(""));

            // choose the forward target depending on the paging parameters
            ServletContext context = getServletContext();
            RequestDispatcher rd;
            // The first branch taken wins: query or page missing picks the first target, an empty
            // query the second, a non-empty page the third, and all else the fourth. For example,
            // query "smith" with page "" reaches the fourth, while query "" with page "2" stops at
            // the second, because the query test runs first.
            if (query == null || page == null) {
                rd = context.getRequestDispatcher(decodeString(""));
            }
            else if (query.equals("")) {
                rd = context.getRequestDispatcher(decodeString(""));
            }
            else if (!page.equals("")) {
                rd = context.getRequestDispatcher(decodeString(""));
            }
            else {
                rd = context.getRequestDispatcher(decodeString(""));
            }

            if (PMConf.debugEnabled) {
                System.out.println(decodeString(""));
            }

            request.getParameter(decodeString("")).equals(decodeString(""));

            // A new manager is created per request; which book it returns depends only on
            // globalUser and groupName below.
            AddressBookManager abm = new AddressBookManager();
            AddressBook ab = null;

            // get parmeters
            String realName = request.getParameter(decodeString("")).trim();
            String emailAddresses = request.getParameter(decodeString("")).trim();
            String groupName = request.getParameter(decodeString(""));
            if (groupName == null) {
                groupName = decodeString("");
            }

            // validate real name
            if (realName == null || realName.equals("")) {

                // set error log
                String message = null;
                try {
                    message = ((SimpleScalar)this.templateModel.get(decodeString(""))).getAsString();
                }
                catch (TemplateModelException tme) {
                    if (PMConf.debugEnabled) {
                        tme.printStackTrace();
                    }
                }

                // If the message lookup failed, message is still null here and string
                // concatenation appends the text "null".
                errorStr.append(decodeString("") + message);
                validEntry = false;
            }

            // validate email addresses
            if (emailAddresses == null || emailAddresses.equals("")) {

                // set error log
                String message = null;
                try {
                    message = ((SimpleScalar)this.templateModel.get(decodeString(""))).getAsString();
                }
                catch (TemplateModelException tme) {
                    if (PMConf.debugEnabled) {
                        tme.printStackTrace();
                    }
                }

                errorStr.append(decodeString("") + message);
                validEntry = false;
            }

            // use the global address book only for the global user and the matching group
            if (globalUser && groupName.equals(decodeString(""))) {
                ab = abm.getGlobalAddressBook();
            }
            else {
                ab = abm.getAddressBook(userId);
            }

            // split email addresses into single addresses
            String[] singleEmailAddresses = Utils.split(emailAddresses, "");
            String validAddresses = "";

            // loop through single email addresses and validate them
            for (int i = 0; i < singleEmailAddresses.length; i++) {

                // trim email address
                String emailAddress = singleEmailAddresses[i].trim();

                // check if email address is valid
                if (!emailAddress.equals("")) {
                    // Pieces that are empty after trimming are skipped without an error, so a
                    // doubled separator adds nothing.
                    if (!Validator.validateEmail(emailAddress)) {

                        // set error log
                        String message = null;
                        try {
                            message = ((SimpleScalar)this.templateModel.get(decodeString(""))).getAsString();
                            // replaceMessageString puts the escaped address into the localised
                            // message, so the error names the exact address that failed.
                            message = Utils.replaceMessageString(message, escapeHtml(emailAddress));
                        }
                        catch (TemplateModelException tme) {
                            if (PMConf.debugEnabled) {
                                tme.printStackTrace();
                            }
                        }

                        errorStr.append(decodeString("") + message);
                        validEntry = false;
                    }
                    else {
                        // A separator is added after a valid piece only when it is not the last
                        // element. For example, pieces a, b, c give a, separator, b, separator, c,
                        // with nothing after c.
                        validAddresses = validAddresses + emailAddress;

                        if (i < singleEmailAddresses.length - 1) {
                            validAddresses = validAddresses + decodeString("");
                        }
                    }
                }
            }

            // check if valid entry flag is still set
            if (validEntry) {

                // check if an original real name has been posted
                String specialRealName = request.getParameter(decodeString(""));
                // No original-name parameter means a new entry; a posted original name means an
                // existing entry is being edited or renamed, handled in the else branch.
                if (specialRealName == null) {

                    // check if name already exists in address book
                    if (!ab.containsName(realName)) {

                        // store the entry
                        ab.addAddress(realName, validAddresses);
                        // save persists the in-memory change before the forward, so the target
                        // page reads the updated book.
                        ab.save();

                        // forward to targeted script
                        rd.forward(request, response);
                    }
                    else if (ab.isSameAddress(realName, emailAddresses)) {
                        // entry is unchanged
                        rd.forward(request, response);
                    }
                    else {
                        // check if overwrite option has been confirmed
                        String confirm = request.getParameter(decodeString(""));
                        // Without a confirm parameter, the confirmation screen is rendered and the
                        // method returns without forwarding, so nothing is saved until the form is
                        // posted again with confirm set.
                        if (confirm == null) {

                            // display confirmation screen
                            PrintWriter out = response.getWriter();

                            // build output template model
                            this.templateModel.put(decodeString(""), escapeHtml(emailAddresses));
                            // The confirmation screen gets the raw posted addresses, not
                            // validAddresses, along with the name, group and two more request
                            // parameters, so it can post them all back.
                            this.templateModel.put(decodeString(""), escapeHtml(realName));
                            this.templateModel.put(decodeString(""), escapeHtml(groupName));
                            this.templateModel.put(decodeString(""), escapeHtml(request.getParameter(decodeString(""))));
                            this.templateModel.put(decodeString(""), escapeHtml(request.getParameter(decodeString(""))));

                            // process subsequent template
                            confirmTemplate.process(this.templateModel, out);

                            // close print writer
                            out.close();

                            // return to calling instance
                            return;
                        }

                        // The confirm value is compared case-insensitively: one value adds the new
                        // addresses to the existing entry via appendAddress, and any other value
                        // calls addAddress with the same name.
                        if (confirm.equalsIgnoreCase(decodeString(""))) {
                            ab.appendAddress(realName, validAddresses);
                        }
                        else {
                            ab.addAddress(realName, validAddresses);
                        }
                        ab.save();
                        rd.forward(request, response);
                    }

                }
                else {
                    // In the edit path the old entry is removed only when the name changed. If it
                    // is unchanged, addAddress is called directly with the same name and the new
                    // addresses.
                    specialRealName = request.getParameter(decodeString("")).trim();
                    // remove old entry
                    if (specialRealName != null && !specialRealName.equals(realName)) {
                        ab.removeAddress(specialRealName);
                    }
                    // store the entry
                    ab.addAddress(realName, validAddresses);
                    ab.save();

                    // forward to targeted script
                    rd.forward(request, response);
                }
            }

            // On any validation failure, nothing has been saved or forwarded, and the result
            // template shows errorStr.
            if (!validEntry) {
                // display error screen
                PrintWriter out = response.getWriter();

                // add parameter and value to url
                this.templateModel.put(decodeString(""), escapeHtml(response.encodeURL(decodeString("") +
                        request.getParameter(decodeString("")) + decodeString("") +
                        request.getParameter(decodeString("")) + decodeString("") +
                        realName + decodeString("") +
                        emailAddresses + decodeString("") +
                        groupName + decodeString("") +
                        page + decodeString("") +
                        query)));
                this.templateModel.put(decodeString(""), decodeString(""));
                this.templateModel.put(decodeString(""), decodeString(""));
                // errorStr now holds the header text followed by every message appended by the
                // checks above, in the order the checks ran.
                this.templateModel.put(decodeString(""), errorStr.toString());

                // process template
                resultTemplate.process(this.templateModel, out);

                // close print writer
                out.close();
            }

        } catch (NoSuchSessionException e) {
            // print writer out
            PrintWriter out = response.getWriter();

            // session does not exist
            this.templateModel.put(decodeString(""), false);
            // This branch matches doGet's missing-session branch, but the writer is taken only
            // here, since the normal path gets it later and only when it renders.
            this.templateModel.put(decodeString(""), response.encodeURL(decodeString("")));
            this.templateModel.put(decodeString(""), decodeString(""));
            this.templateModel.put(decodeString(""), decodeString(""));
            this.templateModel.put(decodeString(""), true);

            // process template
            errorTemplate.process(this.templateModel, out);

            // close print writer
            out.close();
        } catch (SessionTimedoutException e) {
            // print writer out
            PrintWriter out = response.getWriter();

            // session timed out
            this.templateModel.put(decodeString(""), false);
            // The timed-out branch puts the same keys as the missing-session branch, so the error
            // template can show either case the same way.
            this.templateModel.put(decodeString(""), response.encodeURL(decodeString("")));
            this.templateModel.put(decodeString(""), decodeString(""));
            this.templateModel.put(decodeString(""), decodeString(""));
            this.templateModel.put(decodeString(""), true);

            // process template
            errorTemplate.process(this.templateModel, out);
        } catch (SessionLockedException e) {
            // print writer out
            PrintWriter out = response.getWriter();

            // session locked
            this.templateModel.put(decodeString(""), decodeString(""));
            // As in doGet, the locked branch sets only two keys before rendering the error
            // template.
            this.templateModel.put(decodeString(""), true);

            // process template
            errorTemplate.process(this.templateModel, out);

            // close print writer
            out.close();
        } catch (UnAuthorizedException e) {
            // user tries to access module but is not allowed due to insufficient rights
            e.printStackTrace();
        } finally {
            // Clearing the model in finally runs on every path, including after a forward or an
            // early return from the confirmation branch.
            this.templateModel = null;
        }
    }

    /**
     * Replaces the five HTML-sensitive characters with entities and copies all others unchanged;
     * null passes through as null. For example, a<b"c becomes a&lt;b&quot;c, and because & is
     * itself replaced, an existing &lt; becomes &amp;lt;.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        // The buffer starts at the input length and grows on its own when a replacement is longer
        // than one character.
        StringBuffer sb = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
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
     * Each character is XORed with one of five constants picked by its index mod 5, so characters
     * 0 and 5 share a constant. The output has the same length as the input, and since XOR is its
     * own inverse, applying the method twice returns the original string.
     */
    private static String decodeString(String str) {
        char[] charArray = str.toCharArray();
        // xor every character with a repeating five-value key
        for (int keyIndex = 0; keyIndex < charArray.length; keyIndex++) {
            charArray[keyIndex] = (char)(keyIndex % 5 == 0 ? charArray[keyIndex] ^ 0x1A : keyIndex % 5 == 1 ? charArray[keyIndex] ^ 0x59 : keyIndex % 5 == 2 ? charArray[keyIndex] ^ 0x5C : keyIndex % 5 == 3 ? charArray[keyIndex] ^ 0x41 : charArray[keyIndex] ^ 0x6B);
        }
        return new String(charArray);
    }
}
