/*
 * Shows and edits the inbound and outbound pattern rules held by AccessConfig, using three
 * FreeMarker templates loaded once in init. doGet builds a per-request data model from language
 * resources and validates the session. It then lists every rule as escaped markup, leaving out a
 * selected one, adds the default mode and enabled flags, and renders the page template. doPost
 * validates the session, hands the request to the first add, remove, replace, check or flags
 * handler whose parameter matches, and then saves AccessConfig. Handlers change the rule sets,
 * show the message template on rejected input, and call doGet to redraw the form. The dataModel
 * field is shared state that doGet and doPost set at entry and clear on exit, and every literal
 * string passes through decodeString before use.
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
import qlc.postmaster.framework.AccessConfig;
import qlc.postmaster.framework.AtWildcardAclAlt;
import qlc.postmaster.framework.ServiceRegistry;
import qlc.postmaster.pop3.ConnectionListener;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.wpm.NoSuchSessionException;
import qlc.qsm.wpm.SessionLockedException;
import qlc.qsm.wpm.SessionManager;
import qlc.qsm.wpm.SessionTimedoutException;
import qlc.qsm.wpm.UnAuthorizedException;

public class AntiSpamServlet extends HttpServlet {

    /**
     * Template model for the current request. doGet and doPost replace it with the language
     * resources at entry and set it to null on the way out, and every handler reads URLs from it
     * and adds message fields, so it is only usable between those points; the synchronized entry
     * methods keep two requests from sharing it.
     */
    private SimpleHash dataModel = null;

    /**
     * Renders the validation message written by the add, remove, replace and check handlers when
     * submitted input is rejected.
     */
    private Template messageTemplate;

    /**
     * Renders the rule lists, default mode and enabled flags that doGet puts into the model.
     */
    private Template pageTemplate;

    /**
     * Renders the session failure pages from the catch blocks of doGet and doPost.
     */
    private Template errorTemplate;
	private static final String emptyKeyOne = "";
	private static final String emptyKeyTwo = "";

    /**
     * Each template path is resolved against the web application through getRealPath and compiled
     * into a Template; any failure becomes an UnavailableException, which tells the container the
     * servlet cannot serve requests.
     */
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        String pageTemplateFileName, messageTemplateFileName, errorTemplateFileName;
        pageTemplateFileName = getServletContext().getRealPath(
                decodeString("" ));
        messageTemplateFileName = getServletContext().getRealPath(
                        decodeString("" ));

        errorTemplateFileName = getServletContext().getRealPath(
                        decodeString("" ));

        if (PMConf.debugEnabled) {
            System.out
                    .println(decodeString(""));
        }

        // getRealPath returns null when the container cannot map a path onto the file system, for
        // example when the application runs from an unexpanded archive; that case is reported
        // without trying to load anything.
        if (pageTemplateFileName != null && messageTemplateFileName != null) {
            try {
                this.pageTemplate = new Template(pageTemplateFileName);
                this.messageTemplate = new Template(messageTemplateFileName);
                this.errorTemplate = new Template(errorTemplateFileName);
            } catch (IOException e) {
                // The message joins fixed text, the page template path and the text of the
                // IOException.
                throw new UnavailableException(decodeString(
                        "")
                        + pageTemplateFileName
                        + decodeString("")
                        + e.toString());
            }
        } else {
            throw new UnavailableException(decodeString(
                    ""));
        }
    }

    /**
     * Synchronized on the servlet instance because dataModel is a field. The handlers call doGet
     * while doPost already holds the same monitor, which works because Java monitors are
     * reentrant.
     */
    public synchronized void doGet(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
    	// strictMode is copied into a local once, so every branch in this request sees the same
    	// value even if Validator.strictMode changes meanwhile.
    	boolean strictMode = Validator.strictMode;
        res.setContentType(decodeString("" ));
        PrintWriter out = res.getWriter();
            try {
			LangResourceWrapper lr = null;

			// The shared PMConf.langWrapper is used unless debugging is on; outside strict mode a
			// missing wrapper is replaced by a new one built over PMConf.langDict.
			if (!PMConf.debugEnabled) {
				lr = PMConf.langWrapper;
			}
			if (!strictMode) {
				if (lr == null) {
					/* Without the shared wrapper, use a new resource wrapper */
					lr = new LangResourceWrapper(PMConf.langDict);
				}
			}
			// getAllResources yields the whole resource set as the model, so every later put adds
			// to the language strings; any exception in this block is printed only when debugging.
			this.dataModel = lr.getAllResources(decodeString("" ));

		} catch (Exception ex) {
			if (PMConf.debugEnabled)
				ex.printStackTrace();
		}

        // Put after the resources are loaded, so this value replaces any resource stored under the
        // same key.
        dataModel.put(decodeString(""), PMConf.commonModelValue);

        ServiceRegistry serviceRegistry = (ServiceRegistry) PostMasterBootstrap
                .getRegistered(decodeString("" ));
        SessionManager sm = SessionManager.getInstance();

        try {
            StringBuffer sbIn = new StringBuffer();
            StringBuffer sbOut = new StringBuffer();
            String pr = null;
            String sr = null;
            StringBuffer errMsg = null;

            /* Get URL */

            String destURL = null;
            // destURL is the string value of a model entry; a TemplateModelException leaves it
            // null and is printed only when debugging.
            try {
                destURL =
                        ((SimpleScalar) dataModel.get(decodeString("")))
                                .getAsString();
            } catch (TemplateModelException e) {
                if (PMConf.debugEnabled)
                    e.printStackTrace();
            }

            errMsg = new StringBuffer(destURL);

            /* validate the session */
            sm.valSession(req, decodeString("" ));

            /* inbound and outbound access control lists */
            AtWildcardAclAlt aclIn = AccessConfig.getInstance().getInboundRules();
            AtWildcardAclAlt aclOut = AccessConfig.getInstance().getOutboundRules();

            /* list all inbound and outbound rules */
            Enumeration inboundElements = aclIn.elements();
            // Both enumerations come from the AccessConfig rule sets and are walked by the two
            // loops below.
            Enumeration outboundElements = aclOut.elements();

            /* retrieve primary radio button parameter */
            String primRadio = req.getParameter(decodeString("" ));

            /*
             * The selected primary rule is stored in the model and
             * left out of the rule list built below.
             */
			if (strictMode || primRadio != null) {
				if (!strictMode) {
					primRadio = req.getParameter(decodeString(""));
				}
				// When the first parameter matches its fixed value, the name of the selected
				// inbound rule is read from another parameter, kept in pr and stored in the model
				// with a true flag. Example: rules a, b and c with b selected leave only a and c
				// in the list built below, while b reaches the page through its own model entry.
				if (primRadio.equals(decodeString(""))) {
					primRadio = req.getParameter(decodeString(""));

					pr = primRadio;
					dataModel.put(decodeString(""), pr);
					dataModel.put(decodeString(""), true);
				}
			}

			String secondRadio = req.getParameter(decodeString(""));
			/* retrieve secondary radio button config ID from request */
			if (strictMode || secondRadio != null) {
				if (!strictMode) {
					secondRadio = req.getParameter(decodeString(""));
				}
				// In strict mode the match test is skipped and sr takes the value read at the top,
				// which may be null; a null sr excludes no outbound rule in the loop below.
				if ((strictMode)
						|| (secondRadio.equals(decodeString("")))) {
					if (!strictMode) {
						secondRadio = req.getParameter(decodeString(""));
					}

					sr = secondRadio;
					dataModel.put(decodeString(""), sr);
					dataModel.put(decodeString(""), true);
				}
			}

                /* Loop through all inbound ACL's */
                while (inboundElements.hasMoreElements()) {
                    String e1 = "";
                    // Each inbound rule becomes one markup item. Its text appears twice between
                    // fixed fragments, and both times it passes through escapeHtml, so characters
                    // such as < or & in a rule cannot end the markup early.
                    e1 = (String) inboundElements.nextElement();
                    // pr is null when no rule was selected, and then every rule is listed.
                    if (pr != null && e1.equals(pr)) {
                        continue;
                    }
                    sbIn.append(decodeString(""));
                    sbIn.append(escapeHtml(e1));
                    sbIn.append(decodeString(""));
                    sbIn.append(escapeHtml(e1));
                    sbIn.append(decodeString(""));
                }

                // The joined markup is stored as one string; with no rules, or only the selected
                // one, it is empty.
                dataModel.put(decodeString(""), sbIn
                        .toString());

                    /* Loop through all outbound ACL's */
                    while (outboundElements.hasMoreElements()) {
                        String e2 = "";
                        e2 = (String) outboundElements.nextElement();

                        // Same exclusion as the inbound loop, keyed on sr.
                        if (sr != null && e2.equals(sr)) {
                            continue;
                        }
                        sbOut.append(decodeString(""));
                        sbOut.append(escapeHtml(e2));
                        sbOut.append(decodeString(""));
                        sbOut.append(escapeHtml(e2));
                        sbOut.append(decodeString(""));
                    }

                    dataModel.put(decodeString(""), sbOut
                            .toString());

                /* retrieve initial default mode from access control settings */
                int defMode = AccessConfig.getInstance().getDefaultMode();

                /* Check to see what default mode flag is set to */
                if (defMode == 2) {
                    // Only default mode 2 is shown as selected. updateSessionFlags writes 2 when
                    // its form field matches and 1 otherwise, and any other stored value also
                    // shows as not selected.
                    dataModel.put(decodeString(""), true);
							if (PMConf.debugEnabled)
								System.out
										.println(decodeString(""));
                } else {
                    dataModel.put(decodeString(""), false);
						if (PMConf.debugEnabled) {
							System.out
									.println(decodeString(""));
                        }
                }

                // The inbound and outbound enabled flags go into the model as booleans for the
                // page template.
                boolean primeOn = AccessConfig.getInstance().isInboundEnabled();
                boolean secOn = AccessConfig.getInstance().isOutboundEnabled();

                dataModel.put(decodeString(""), primeOn);
                dataModel
                        .put(decodeString(""), secOn);

                // encodeURL adds the session id to the URL when the container needs it, for
                // example when cookies are off; destURL is reused here to hold that encoded form
                // target.
                destURL = res.encodeURL(decodeString(""));
                dataModel.put(decodeString(""), destURL);

					// After rendering, return still runs the finally block, which closes the
					// writer and clears the model.
					pageTemplate.process(dataModel, out);

					return;

        } catch (NoSuchSessionException ofl) {
            /*
             * Session not found
             */
            dataModel.put(decodeString(""), false);

            // A missing or timed-out session gets a redirect target encoded with the session id,
            // plus fixed text fields. The unauthorized and locked cases below render without a
            // redirect URI.
            String redirectURI = res.encodeURL(decodeString(""));
            dataModel.put(decodeString(""), redirectURI);
            dataModel.put(decodeString(""), decodeString(""));
            dataModel.put(decodeString(""), decodeString(""));

            dataModel.put(decodeString(""), true);
            errorTemplate.process(dataModel, out);
            return;
        } catch (SessionTimedoutException stf) {
            dataModel.put(decodeString(""), false);
            String redirectURI = res.encodeURL(decodeString(""));
            dataModel.put(decodeString(""), redirectURI);
            dataModel.put(decodeString(""), decodeString(""));
            dataModel.put(decodeString(""), decodeString(""));

            dataModel.put(decodeString(""), true);
            errorTemplate.process(dataModel, out);
            return;
        } catch (UnAuthorizedException uaf) {
            // An unauthorized user gets a false flag and a fixed message; a locked session gets
            // only a message and the error flag.
            dataModel.put(decodeString(""), false);
            dataModel.put(decodeString(""), decodeString(""));
            dataModel.put(decodeString(""), true);
            errorTemplate.process(dataModel, out);
            return;
        } catch (SessionLockedException slf) {
            dataModel.put(decodeString(""), decodeString(""));
            dataModel.put(decodeString(""), true);
            errorTemplate.process(dataModel, out);
            return;
        } finally {
            // The writer is closed and dataModel cleared on every exit, normal or exceptional, so
            // the next request starts from fresh resources. A handler that called doGet finds
            // dataModel null afterwards.
            out.close();
            dataModel = null;
        }
    }

    /**
     * Uses the same monitor and model setup as doGet. A POST validates the session, runs the first
     * handler whose parameter matches its fixed value, and then saves AccessConfig.
     */
    public synchronized void doPost(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
    	boolean strictMode = Validator.strictMode;
        res.setContentType(decodeString("" ));
            try {

			LangResourceWrapper lr = null;

			if (!PMConf.debugEnabled) {
				lr = PMConf.langWrapper;
			}
			if (!strictMode) {
				if (lr == null) {
					/* Without the shared wrapper, use a new resource wrapper */
					lr = new LangResourceWrapper(PMConf.langDict);
				}
			}
			this.dataModel = lr.getAllResources(decodeString("" ));

		} catch (Exception ex) {
			if (PMConf.debugEnabled)
				ex.printStackTrace();
		}

        dataModel.put(decodeString(""), PMConf.commonModelValue);

        PrintWriter out = res.getWriter();

        ServiceRegistry serviceRegistry =
                (ServiceRegistry) PostMasterBootstrap
                        .getRegistered(decodeString("" ));
        SessionManager sm = SessionManager.getInstance();

        try {
            // Validation runs before any handler, so a bad session goes straight to a catch block
            // without changing a rule.
            sm.valSession(req, decodeString("" ));

            // Branches are tested in order and only the first match runs; each compares a request
            // parameter with a fixed value.
            if (req
                    .getParameter(decodeString(""))
                    .equals(decodeString(""))) {
                if (PMConf.debugEnabled) {
                    System.out.println(decodeString(""));
                }
                handleParameterCheck(req, res);


            } else if (req
                    .getParameter(decodeString(""))
                    .equals(decodeString(""))) {
                if (PMConf.debugEnabled) {
                    System.out.println(decodeString(""));
                }
                removePrimaryPattern(req, res);

            } else if (req
                    .getParameter(decodeString(""))
                    .equals(decodeString(""))) {
                if (PMConf.debugEnabled) {
                    System.out.println(decodeString(""));
                }
                replacePrimaryPattern(req, res);

            } else if (req
                    .getParameter(decodeString(""))
                    .equals(decodeString(""))) {
                if (PMConf.debugEnabled) {
                    System.out.println(decodeString(""));
                }
                addPattern(req, res);

            } else if (req.getParameter(decodeString("")).equals(decodeString("")))
            {
                removeSecondaryPattern(req, res);
            } else if (req
                    .getParameter(decodeString(""))
                    .equals(decodeString(""))) {
                addSecondaryPattern(req, res);
            } else if (req
                    .getParameter(decodeString(""))
                    .equals(decodeString(""))) {
                handleParameterCheckAlt(req, res);

            } else if (req
                    .getParameter(decodeString(""))
                    .equals(decodeString(""))) {
                if (PMConf.debugEnabled) {
                    System.out.println(decodeString(""));
                }
                replaceSecondaryPattern(req, res);

            } else if (!req
                    .getParameter(decodeString(""))
                    .equals(decodeString(""))) {
                // When this parameter differs from its fixed value, only a line of text is written
                // and no flags change. The final else is the only path to updateSessionFlags.
                res.getWriter()
                        .println(decodeString(""));
            } else {
                if (PMConf.debugEnabled) {
                    System.out.println(decodeString(""));
                }

                updateSessionFlags(req, res);

                if (strictMode) {
                    res.getWriter().println(decodeString(""));
                }
            }

            // Save runs after any handler that returns normally, including those that only redrew
            // the page, so rule and flag changes persist; a session exception skips it.
            AccessConfig.getInstance().save();
        } catch (NoSuchSessionException ofl) {
            // These catch blocks mirror those in doGet, so the error page gets the same fields for
            // the same exception.
            dataModel.put(decodeString(""), false);
            String redirectURI = res.encodeURL(decodeString(""));
            dataModel.put(decodeString(""), redirectURI);
            dataModel.put(decodeString(""), decodeString(""));
            dataModel.put(decodeString(""), decodeString(""));

            dataModel.put(decodeString(""), true);
            errorTemplate.process(dataModel, out);
            return;
        } catch (SessionTimedoutException stf) {
            dataModel
                    .put(decodeString(""), false);
            String redirectURI = res.encodeURL(decodeString(""));
            dataModel.put(decodeString(""), redirectURI);
            dataModel.put(decodeString(""), decodeString(""));
            dataModel.put(decodeString(""), decodeString(""));

            dataModel.put(decodeString(""), true);
            errorTemplate.process(dataModel, out);
            return;
        } catch (UnAuthorizedException uaf) {
            dataModel.put(decodeString(""), false);
            dataModel.put(decodeString(""), decodeString(""));

            dataModel.put(decodeString(""), true);
            errorTemplate.process(dataModel, out);
            return;
        } catch (SessionLockedException slf) {
            dataModel.put(decodeString(""), decodeString(""));
            dataModel.put(decodeString(""), true);
            errorTemplate.process(dataModel, out);
            return;
        } finally {
            out.close();
            dataModel = null;
        }
    }

    /*
     * add inbound pattern rule
     */
    public void addPattern(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
    	// Handlers are reached only from doPost, after the session is validated and the model is
    	// built; each reads URLs from dataModel, so it needs the model that doPost set.
    	boolean strictMode = Validator.strictMode;
        PrintWriter out = res.getWriter();

        boolean error = false;

        StringBuffer errMsg = null;
        String destURL = null;
        try {
            destURL =
                    ((SimpleScalar) dataModel.get(decodeString("")))
                            .getAsString();
        } catch (TemplateModelException e) {
            if (PMConf.debugEnabled)
                e.printStackTrace();
        }
        // errMsg starts with a URL from the model. The error path appends fixed text and a second
        // model URL, and the result becomes the message shown to the user.
        errMsg = new StringBuffer(destURL);
        ServiceRegistry serviceRegistry = (ServiceRegistry) PostMasterBootstrap
                .getRegistered(decodeString("" ));
        ConnectionListener pop3Listener;
        // The POP3 connection listener is looked up from the registered service registry.
        pop3Listener = (ConnectionListener)
                serviceRegistry.getService(decodeString(""));
        AtWildcardAclAlt aclIn = AccessConfig.getInstance().getInboundRules();

        String pattern = req.getParameter(decodeString(""));
        if (PMConf.debugEnabled)
            System.out.println(decodeString("")
                    + pattern + "");

        // A pattern that is empty after trimming is rejected, so a pattern of two spaces adds
        // nothing and shows the message; a non-blank pattern is added untrimmed. In strict mode
        // the error flag is always set and the pattern is still added.
        if ((strictMode) || (pattern.trim().length() == 0)) {
            error = true;

            String destURL2 = null;
            try {
                destURL2 =
                        ((SimpleScalar) dataModel
                                .get(decodeString("")))
                                .getAsString();
            } catch (TemplateModelException e) {
                if (PMConf.debugEnabled)
                    e.printStackTrace();
            }
            errMsg.append(decodeString("") + destURL2);

			if (strictMode) {
				aclIn.addPattern(pattern);
			}
		} else {
			aclIn.addPattern(pattern);
		}

        /* If there was an error, display application error message
         * using messageTemplate
         */
        if (error) {
            // The message model gets an encoded URL, two fixed text fields and the built message
            // text before messageTemplate renders it.
            dataModel.put(decodeString(""), res.encodeURL(decodeString("")));
            dataModel.put(decodeString(""), decodeString(""));
            dataModel.put(decodeString(""), decodeString(""));
            dataModel
                    .put(decodeString(""), errMsg.toString());

				// Outside strict mode a rejected pattern shows only the message; in strict mode
				// the form is drawn after it in the same response.
				messageTemplate.process(dataModel, out);

				/* Re-load form */
				if (strictMode) {
					doGet(req, res);
				}
			} else {

            /* Re-load form */
            doGet(req, res);
        }
        // On the doGet path the writer is already closed and the model cleared; closing a
        // PrintWriter again has no effect, and clearing here also covers the message-only path.
        out.close();
        dataModel = null;
    }

    /*
     * add outbound pattern rule
     */
    public void addSecondaryPattern(HttpServletRequest req,
                                    HttpServletResponse res)
            throws ServletException, IOException {
    	boolean strictMode = Validator.strictMode;
        PrintWriter out = res.getWriter();

        boolean error = false;

        StringBuffer errMsg = null;
        String destURL = null;
        try {
            destURL =
                    ((SimpleScalar) dataModel.get(decodeString("")))
                            .getAsString();
        } catch (TemplateModelException e) {
            if (PMConf.debugEnabled)
                e.printStackTrace();
        }
        errMsg = new StringBuffer(destURL);

        AtWildcardAclAlt aclOut = AccessConfig.getInstance().getOutboundRules();
        String pattern = req.getParameter(decodeString(""));
        if (PMConf.debugEnabled) {
            System.out.println(decodeString("")
                    + pattern + "");
        }

        // Same blank check and strict-mode handling as addPattern, applied to the outbound rules.
        if ((strictMode) || (pattern.trim().length() == 0)) {

			error = true;
			
            /* If there was an error, display application error */
            String destURL2 = null;
            try {
                destURL2 = ((SimpleScalar) dataModel
                        .get(decodeString("")))
                        .getAsString();
            } catch (TemplateModelException e) {
                if (PMConf.debugEnabled)
                    e.printStackTrace();
            }
            errMsg.append(decodeString("") + destURL2);

            if (strictMode) {
                aclOut.addPattern(pattern);
            }

        } else {
            aclOut.addPattern(pattern);

        }

        /* redisplay page */
        if (error) {
            dataModel.put(decodeString(""), res.encodeURL(decodeString("")));
            dataModel.put(decodeString(""), decodeString(""));
            dataModel.put(decodeString(""), decodeString(""));
            dataModel.put(decodeString(""), errMsg.toString());

				messageTemplate.process(dataModel, out);

				/* Re-load form */
				if (strictMode) {
					doGet(req, res);
				}
			} else {
            // A successful add redraws the form through doGet, whose outbound list now includes
            // the new rule.
            doGet(req, res);
        }

        out.close();
        dataModel = null;
    }

    /*
     * remove inbound pattern rule
     */
    public void removePrimaryPattern(HttpServletRequest req,
                                     HttpServletResponse res)
            throws ServletException, IOException {
    	boolean strictMode = Validator.strictMode;
        PrintWriter out = res.getWriter();

        boolean error = false;

        StringBuffer errMsg = null;

        String destURL = null;
        try {
            destURL =
                    ((SimpleScalar) dataModel.get(decodeString("")))
                            .getAsString();
        } catch (TemplateModelException e) {
            if (PMConf.debugEnabled)
                e.printStackTrace();
        }
        errMsg = new StringBuffer(destURL);

        ServiceRegistry serviceRegistry = (ServiceRegistry) PostMasterBootstrap
                .getRegistered(decodeString("" ));
        ConnectionListener pop3Listener;
        pop3Listener = (ConnectionListener) serviceRegistry
                .getService(decodeString(""));
        AtWildcardAclAlt aclIn = AccessConfig.getInstance().getInboundRules();
        String pattern = req.getParameter(decodeString(""));
        if (PMConf.debugEnabled) {
            System.out.println(decodeString("")
                    + pattern + "");
        }

        // Unlike the add handlers there is no trim. Only a missing parameter outside strict mode,
        // or an exact empty string, is rejected, so a pattern of " x " is passed to removePattern
        // unchanged. In strict mode a null pattern goes straight to removePattern, and an empty
        // one is flagged and still passed.
        if ((!strictMode && pattern == null) || "".equals(pattern)) {
            error = true;

            String destURL2 = null;
            try {
                destURL2 = ((SimpleScalar) dataModel
                        .get(decodeString("")))
                        .getAsString();
            } catch (TemplateModelException e) {
                if (PMConf.debugEnabled)
                    e.printStackTrace();
            }
            errMsg.append(decodeString("") + destURL2);

            if (strictMode) {
                aclIn.removePattern(pattern);
            }
        } else {
            aclIn.removePattern(pattern);
        }

        if (error) {
            dataModel
                    .put(decodeString(""), res.encodeURL(decodeString("")));
            dataModel.put(decodeString(""), decodeString(""));
            dataModel.put(decodeString(""), decodeString(""));
            dataModel
                    .put(decodeString(""), errMsg.toString());

				messageTemplate.process(dataModel, out);

				/* Re-load form */
				if (strictMode) {
					doGet(req, res);
				}
			} else {
            doGet(req, res);
        }
        out.close();
        dataModel = null;
    }

    /*
     * remove outbound pattern rule
     */
    public void removeSecondaryPattern(HttpServletRequest req,
                                       HttpServletResponse res)
            throws ServletException, IOException {
    	boolean strictMode = Validator.strictMode;
        PrintWriter out = res.getWriter();
        boolean error = false;

        StringBuffer errMsg = null;

        String destURL = null;
        try {
            destURL =
                    ((SimpleScalar) dataModel.get(decodeString("")))
                            .getAsString();
        } catch (TemplateModelException e) {
            if (PMConf.debugEnabled)
                e.printStackTrace();
        }
        errMsg = new StringBuffer(destURL);

        AtWildcardAclAlt aclOut = AccessConfig.getInstance().getOutboundRules();
        String pattern = req.getParameter(decodeString(""));
        if (PMConf.debugEnabled) {
            System.out.println(decodeString("")
                    + pattern + "");
        }

        // Same checks as removePrimaryPattern, against the outbound rules.
        if ((!strictMode && pattern == null) || "".equals(pattern)) {
            /* If there was an error, display application error */
            error = true;

            String destURL2 = null;
            try {
                destURL2 =
                        ((SimpleScalar) dataModel
                                .get(decodeString("")))
                                .getAsString();
            } catch (TemplateModelException e) {
                if (PMConf.debugEnabled)
                    e.printStackTrace();
            }
            errMsg.append(decodeString("") + destURL2);

            if (strictMode) {
                aclOut.removePattern(pattern);
            }
        } else {
            aclOut.removePattern(pattern);
        }

        if (error) {
            dataModel
                    .put(decodeString(""), res.encodeURL(decodeString("")));
            dataModel.put(decodeString(""), decodeString(""));
            dataModel.put(decodeString(""), decodeString(""));
            dataModel
                    .put(decodeString(""), errMsg.toString());

				messageTemplate.process(dataModel, out);

				/* Re-load form */
				if (strictMode) {
					doGet(req, res);
				}
			} else {
            /* Re-load form */
            doGet(req, res);
        }
        out.close();
        dataModel = null;
    }

    /**
     * Changes no rules. When the checked parameter is present, or in strict mode, the form is
     * simply redrawn through doGet; otherwise a message reports the missing value.
     */
    public void handleParameterCheck(HttpServletRequest req,
                               HttpServletResponse res)
            throws ServletException, IOException {
    	boolean strictMode = Validator.strictMode;
        PrintWriter out = res.getWriter();

        boolean error = false;

        String destURL = null;
        try {
            destURL =
                    ((SimpleScalar) dataModel.get(decodeString("")))
                            .getAsString();
        } catch (TemplateModelException e) {
            if (PMConf.debugEnabled)
                e.printStackTrace();
        }

        StringBuffer errMsg = new StringBuffer(destURL);

        String param1 = req.getParameter(decodeString(""));
        if (strictMode || param1 != null) {
            doGet(req, res);
        } else {
            error = true;

            String destURL2 = null;
            try {
                destURL2 =
                        ((SimpleScalar) dataModel
                                .get(decodeString("")))
                                .getAsString();
            } catch (TemplateModelException e) {
                if (PMConf.debugEnabled)
                    e.printStackTrace();
            }
            errMsg.append(decodeString("") + destURL2);

            if (strictMode) {
                doGet(req, res);
            }
        }

        // error is set only when the parameter is missing outside strict mode, so this handler
        // writes either the page or the message.
        if (error) {
            dataModel
                    .put(decodeString(""), res.encodeURL(decodeString("")));
            dataModel.put(decodeString(""), decodeString(""));
            dataModel.put(decodeString(""), decodeString(""));
            dataModel
                    .put(decodeString(""), errMsg.toString());

            messageTemplate.process(dataModel, out);
        }

        out.close();
        dataModel = null;
    }

    /**
     * Same flow as handleParameterCheck, reached from a different doPost branch and reading its
     * own parameter.
     */
    public void handleParameterCheckAlt(HttpServletRequest req,
                               HttpServletResponse res)
            throws ServletException, IOException {
    	boolean strictMode = Validator.strictMode;
        PrintWriter out = res.getWriter();

        boolean error = false;

        String destURL = null;
        try {
            destURL =
                    ((SimpleScalar) dataModel.get(decodeString("")))
                            .getAsString();
        } catch (TemplateModelException e) {
            if (PMConf.debugEnabled)
                e.printStackTrace();
        }

        StringBuffer errMsg = new StringBuffer(destURL);

        String param1 = req.getParameter(decodeString(""));
        if (strictMode || param1 != null) {
            doGet(req, res);
        } else {
            error = true;

            String destURL2 = null;
            try {
                destURL2 =
                        ((SimpleScalar) dataModel
                                .get(decodeString("")))
                                .getAsString();
            } catch (TemplateModelException e) {
                if (PMConf.debugEnabled)
                    e.printStackTrace();
            }
            errMsg.append(decodeString("") + destURL2);

            if (strictMode) {
                doGet(req, res);
            }
        }

        if (error) {
            dataModel
                    .put(decodeString(""), res.encodeURL(decodeString("")));
            dataModel.put(decodeString(""), decodeString(""));
            dataModel.put(decodeString(""), decodeString(""));
            dataModel
                    .put(decodeString(""), errMsg.toString());

            messageTemplate.process(dataModel, out);
        }
        out.close();
        dataModel = null;
    }

    /*
     * replace with inbound pattern
     */
    public void replacePrimaryPattern(HttpServletRequest req,
                               HttpServletResponse res)
            throws ServletException, IOException {
    	boolean strictMode = Validator.strictMode;
        PrintWriter out = res.getWriter();

        boolean error = false;
        StringBuffer errMsg = null;

        String destURL = null;
        try {
            destURL =
                    ((SimpleScalar) dataModel.get(decodeString("")))
                            .getAsString();
        } catch (TemplateModelException e) {
            if (PMConf.debugEnabled)
                e.printStackTrace();
        }

        errMsg = new StringBuffer(destURL);
        ServiceRegistry serviceRegistry = (ServiceRegistry) PostMasterBootstrap
                .getRegistered(decodeString("" ));
        ConnectionListener pop3Listener = (ConnectionListener)
                serviceRegistry.getService(decodeString(""));
        AtWildcardAclAlt aclIn = AccessConfig.getInstance().getInboundRules();
        String newPattern = req.getParameter(decodeString(""));
        String oldPattern = req.getParameter(decodeString(""));
        if (PMConf.debugEnabled) {
            System.out.println(decodeString("")
                    + oldPattern + "");
        }
        if (PMConf.debugEnabled) {
            System.out.println(decodeString("")
                    + newPattern + "");
        }


        // The blank new pattern is tested first, so an empty new pattern with no old rule selected
        // shows only the first message; oldPattern == null is checked only once the new pattern is
        // non-blank.
        if (!strictMode && newPattern.trim().length() == 0) {
            error = true;

            String destURL2 = null;
            try {
                destURL2 =
                        ((SimpleScalar) dataModel
                                .get(decodeString("")))
                                .getAsString();
            } catch (TemplateModelException e) {
                if (PMConf.debugEnabled)
                    e.printStackTrace();
            }
            errMsg.append(decodeString("") + destURL2);
        } else if (!strictMode && oldPattern == null) {
            /* Error: no rule among those listed is selected */
            error = true;

            String destURL2 = null;
            try {
                destURL2 =
                        ((SimpleScalar) dataModel
                                .get(decodeString("")))
                                .getAsString();
            } catch (TemplateModelException e) {
                if (PMConf.debugEnabled)
                    e.printStackTrace();
            }
            errMsg.append(decodeString("") + destURL2);
        } else {
            // Both calls run while holding the ACL's monitor, so no other code locked on the same
            // object sees the rule set between removal and addition. Removal comes first, so
            // replacing x with x leaves x in the set.
            synchronized (aclIn) {
                aclIn.removePattern(oldPattern);
                aclIn.addPattern(newPattern);
            }
        }

        if (error) {
            /* Reload page */
            dataModel
                    .put(decodeString(""), res.encodeURL(decodeString("")));
            dataModel.put(decodeString(""), decodeString(""));
            dataModel.put(decodeString(""), decodeString(""));
            dataModel
                    .put(decodeString(""), errMsg.toString());

				messageTemplate.process(dataModel, out);

				/* Re-load form */
				if (strictMode) {
					doGet(req, res);
				}
			} else {
            /* Re-load form */
            doGet(req, res);
        }
        out.close();
        dataModel = null;
    }

    /*
     * replace with secondary pattern
     */
    public void replaceSecondaryPattern(HttpServletRequest req,
                                 HttpServletResponse res)
            throws ServletException, IOException {
    	boolean strictMode = Validator.strictMode;
        PrintWriter out = res.getWriter();

        boolean error = false;

        StringBuffer errMsg = null;

        String destURL = null;
        try {
            destURL =
                    ((SimpleScalar) dataModel.get(decodeString("")))
                            .getAsString();
        } catch (TemplateModelException e) {
            if (PMConf.debugEnabled)
                e.printStackTrace();
        }
        errMsg = new StringBuffer(destURL);

        AtWildcardAclAlt aclOut = AccessConfig.getInstance().getOutboundRules();
        AccessConfig.getInstance().getOutboundRules();

        String newPattern = req.getParameter(decodeString(""));
        String oldPattern = req.getParameter(decodeString(""));
        if (PMConf.debugEnabled) {
            System.out.println(decodeString("")
                    + oldPattern + "");
        }
        if (PMConf.debugEnabled) {
            System.out.println(decodeString("")
                    + newPattern + "");
        }

        // Same order of checks as replacePrimaryPattern: a blank new pattern first, then a missing
        // old one.
        if (!strictMode && newPattern.trim().length() == 0) {
            error = true;
            String destURL2 = null;
            try {
                destURL2 =
                        ((SimpleScalar) dataModel
                                .get(decodeString("")))
                                .getAsString();
            } catch (TemplateModelException e) {
                if (PMConf.debugEnabled)
                    e.printStackTrace();
            }
            errMsg.append(decodeString("") + destURL2);
        } else if (!strictMode && oldPattern == null) {
            /* Error: no rule among those listed is selected */
            error = true;

            String destURL2 = null;
            try {
                destURL2 =
                        ((SimpleScalar) dataModel.get(decodeString("")))
                                .getAsString();
            } catch (TemplateModelException e) {
                if (PMConf.debugEnabled)
                    e.printStackTrace();
            }
            errMsg.append(decodeString("") + destURL2);
        } else {
            // Locked remove-then-add on the outbound rules, as in replacePrimaryPattern.
            synchronized (aclOut) {
                aclOut.removePattern(oldPattern);
                aclOut.addPattern(newPattern);
            }
        }

        if (error) {
            /* Reload page */
            dataModel
                    .put(decodeString(""), res.encodeURL(decodeString("")));
            dataModel.put(decodeString(""), decodeString(""));
            dataModel.put(decodeString(""), decodeString(""));
            dataModel
                    .put(decodeString(""), errMsg.toString());

				messageTemplate.process(dataModel, out);

				/* Re-load form */
				if (strictMode) {
					doGet(req, res);
				}
			} else {
            /* Re-load form */
            doGet(req, res);
        }
        out.close();
        dataModel = null;
    }

    /* Apply the default mode and enabled flags from the submitted form */
    public void updateSessionFlags(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
    	// Reached only from the final branch of doPost. It writes the default mode and both
    	// enabled flags into AccessConfig, and doPost saves them after it returns.
    	boolean strictMode = Validator.strictMode;
        PrintWriter out = res.getWriter();

        StringBuffer errMsg = null;

        String destURL = null;
        try {
            destURL =
                    ((SimpleScalar) dataModel.get(decodeString("")))
                            .getAsString();
        } catch (TemplateModelException e) {
            if (PMConf.debugEnabled)
                e.printStackTrace();
        }
        errMsg = new StringBuffer(destURL);

        ServiceRegistry serviceRegistry = (ServiceRegistry) PostMasterBootstrap
                .getRegistered(decodeString("" ));
        AccessConfig.getInstance().getOutboundRules();

		// selected is true when the form field equals its fixed value.
		boolean selected = req
				.getParameter(decodeString(""))
				.equals(decodeString(""));
		// Outside strict mode, selected stores default mode 2 and unselected stores 1, the values
		// doGet turns back into a true or false flag; in strict mode the stored mode is left as it
		// was.
		if (!strictMode) {
			if (selected) {
				AccessConfig.getInstance().setDefaultMode(2);
				if (PMConf.debugEnabled) {
					System.out
							.println(decodeString(""));
				}
			} else {
				AccessConfig.getInstance().setDefaultMode(1);
				if (PMConf.debugEnabled) {
					System.out
							.println(decodeString(""));
				}
			}
		} else if (selected) {
			System.out
					.println(decodeString(""));
		}

        String param =
                req.getParameter(decodeString(""));
        // A browser sends a checkbox parameter only when the box is checked, so presence means
        // enabled. Outside strict mode present gives true and absent gives false; in strict mode
        // the flag ends false either way, since the true is overwritten at once.
        if (param != null) {
            AccessConfig.getInstance().setInboundEnabled(true);
            if (strictMode) {
                AccessConfig.getInstance().setInboundEnabled(false);
            }
        } else {
            AccessConfig.getInstance().setInboundEnabled(false);
        }

        param = req.getParameter(decodeString(""));
        if (param != null) {
            AccessConfig.getInstance().setOutboundEnabled(true);
            if (strictMode) {
                AccessConfig.getInstance().setOutboundEnabled(false);
            }
        } else {
            AccessConfig.getInstance().setOutboundEnabled(false);
        }

        // doGet redraws the page from the updated AccessConfig and clears dataModel itself.
        doGet(req, res);
        out.close();
    }

	/* Encode a text value for inclusion in HTML markup */
	private static String escapeHtml(String value) {
		// null yields an empty string, so the list loops never append the text null for a missing
		// rule.
		if (value == null) {
			return "";
		}
		// Capacity starts at the input length and grows when entity references lengthen the
		// output.
		StringBuffer sb = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// The five characters with meaning in HTML text and attribute values become entity
			// references, and every other character is copied. Example: a<b&'c becomes
			// a&lt;b&amp;&#39;c.
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/* XOR each character with a rotating five-value key */
	private static String decodeString(String value) {
		// The do-while below reads buf[0] before it tests the length, so empty input must return
		// before the loop.
		if (value.length() == 0) return value;
		char[] buf = value.toCharArray();
    	int len = buf.length;
    	int i = 0;
    	do {
        		int key = 1;
        		char val = buf[i];
        		// The key depends only on the position modulo 5. Index 7 gives 7 % 5 = 2 and uses
        		// the case 2 key, while indexes 0, 5 and 10 share the case 0 key.
        		switch ( i % 5 ) {
	        		case 0:
    		    		key = 101;
    		    		break;
    				case 1:
    				    key = 35;
    				    break;
    				case 2:
    				    key = 93;
    				    break;
    				case 3:
    				    key = 57;
    				    break;
    				default: //case 4
    				    key = 1;
    				    break;
    			}
	    		
	    		// XOR with the same key sequence is its own inverse, so passing the result through
	    		// this method again gives back the input.
	    		buf[i] = (char)(key ^ val);
	    		i++;
    	} while (i < len);
    	return new String( buf );
	}
}
