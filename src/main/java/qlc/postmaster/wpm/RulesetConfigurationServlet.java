/*
 * Renders and processes a mail-rule configuration form through FreeMarker templates. doGet and
 * doPost each load language resources into a fresh templateModel, validate the session through
 * SessionManager and resolve the current user. Then they either render the form, render stored
 * detail rows from PostmasterDatabase, redisplay the form with submitted values, or save the rules
 * and render a result page. The row buffers, requestParams and templateModel are instance fields
 * shared by all requests; both handlers are synchronized on the servlet, and doGet may hand the
 * same request to doPost. init must load the three templates before any request is served.
 */
package qlc.postmaster.wpm;

import freemarker.template.SimpleHash;
import freemarker.template.SimpleList;
import freemarker.template.SimpleScalar;
import freemarker.template.Template;
import freemarker.template.TemplateModelException;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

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
import qlc.postmaster.database.LicenseTable;
import qlc.postmaster.database.PostmasterDatabase;
import qlc.postmaster.mail.filter.LicensedFeatures;
import qlc.postmaster.framework.PostmasterSettings;
import qlc.postmaster.mail.auth.ConnectionInfo;
import qlc.postmaster.mail.auth.MailSettings;
import qlc.postmaster.mail.store.FolderFactory;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.wpm.NoSuchSessionException;
import qlc.qsm.wpm.SessionLockedException;
import qlc.qsm.wpm.SessionManager;
import qlc.qsm.wpm.SessionTimedoutException;
import qlc.qsm.wpm.UnAuthorizedException;

/**
 * Holds per-request working state in instance fields, so correctness depends on the synchronized
 * handlers running one request at a time; firstRuleRows and secondRuleRows also carry over from
 * one request to the next.
 */
public class RulesetConfigurationServlet extends HttpServlet {

	// Page indexes.
	private int pageIndex = 0;
	/**
	 * Paired with pageIndex in doPost's two fillPagination calls: only a call whose first argument
	 * equals pageSize (1) does any work, so the call passing pageIndex (0) returns at once.
	 */
	private int pageSize = 1;

	/**
	 * Upper bound, inclusive, of the field index loop in checkRuleConsistency (indexes 1 to 3).
	 */
	private int maxFieldIndex = 3;
	/**
	 * Upper bound, inclusive, of the field index loop in allRulesPresent.
	 */
	private int fieldCount = 3;

	// Default values for generated rules.
	private String defaultTitle = xorDecode(""+                        "");
	/**
	 * Written by fillRuleFields as the default label for one rule kind, and also used by
	 * checkRuleConsistency, which treats a label equal to it as if no label had been given.
	 */
	private String defaultName = xorDecode(""+                         "");
	/**
	 * Filled by fillRuleFields into the rule's third sub-field key only when that key is absent
	 * from the request.
	 */
	private String defaultLabel = xorDecode(""+                        "");
	private String defaultNote = xorDecode(""+                         "");
	/**
	 * Default label that fillRuleFields writes for one other rule kind when the label key is
	 * missing.
	 */
	private String defaultHint = xorDecode(""+                         "");


	// Global data .
	private SimpleHash templateModel = null;
	/**
	 * Parsed once in init and afterwards only read by the handlers.
	 */
	private Template pageTemplate;
	private Template resultTemplate;
	private Template errorTemplate;

	// Buffers.
	private static final String emptyText = "";
	/**
	 * Rebuilt by fillFirstRules and reset by doGet's detail path; read by fillRuleRow for paging,
	 * by fillPagination for its row count, and by validateRules when saving. Because it is a
	 * field, a later request that only pages reads rows built by an earlier one.
	 */
	private List firstRuleRows = new ArrayList();
	/**
	 * Rebuilt by fillSecondRules and passed to the database by validateRules together with
	 * firstRuleRows.
	 */
	private List secondRuleRows = new ArrayList();
	/**
	 * Replaced by parseParameters on each form POST and then mutated by fillRuleFields, which adds
	 * default labels; fillRuleRow reads it on later requests as well.
	 */
	private Hashtable requestParams = new Hashtable();

	private static final String emptyLabel = "";

	/**
	 * Resolves three template paths against the servlet context and parses each into a Template.
	 * An IOException becomes UnavailableException, so the container takes the servlet out of
	 * service instead of serving requests without templates.
	 */
	public void init(ServletConfig config) throws ServletException {
		super.init(config);

		String templatePath = getServletContext().getRealPath(xorDecode(""));
		String errorPath = getServletContext().getRealPath(xorDecode(""));
		String resultPath = getServletContext().getRealPath(xorDecode(""));
		try {
			pageTemplate = new Template(templatePath);
			errorTemplate = new Template(errorPath);
			resultTemplate = new Template(resultPath);
		} catch(IOException ioe) {
			throw new UnavailableException(xorDecode("")+ioe.toString());
		}
	}

	/**
	 * Handles three cases after session checks: an index parameter shows stored rule details, a
	 * missing form parameter shows a blank form, and anything else is passed to doPost. Each
	 * session failure renders the error template with its own flags.
	 */
	public synchronized void doGet(
		HttpServletRequest request,
		HttpServletResponse response
	)
		throws ServletException, IOException
	{
		// Read once so that every branch in this request sees the same strictMode value.
		boolean obfuscate = Validator.strictMode;

 		LangResourceWrapper langResource = null;

		try {
			// With debugging off the shared wrapper is used; otherwise, and only when strictMode
			// is off, a new wrapper is built from the dictionary.
			if(!PMConf.debugEnabled) langResource = PMConf.langWrapper;
			if(!obfuscate) if(langResource == null) {
				langResource = new LangResourceWrapper(PMConf.langDict);
			}
			// The empty hash is assigned before the lookup, so if getAllResources throws,
			// templateModel still holds an empty model for the put calls below.
			templateModel = new SimpleHash();
			templateModel = langResource.getAllResources(xorDecode(""));
			langResource = null;
		} catch(Exception e) {
			if(PMConf.debugEnabled) e.printStackTrace();
		}

		templateModel.put(xorDecode(""),PMConf.sharedPageValue);
		templateModel.put(xorDecode(""),request.getParameter(xorDecode("")));
		templateModel.put(xorDecode(""),request.getParameter(xorDecode("")));

		response.setContentType(xorDecode(""));
		PrintWriter out = response.getWriter();

		PostmasterSettings settings = (PostmasterSettings)PostMasterBootstrap.getRegistered(xorDecode(""));
		SessionManager sm = SessionManager.getInstance();
		String sessionid = null;
		String currentUser = null;
		try {
			// Whether this parameter is present decides how the session is checked: if it is
			// absent, valSession checks the request as is; if it is present, the session id
			// parameter is read and trimmed first.
			String httpMethod = request.getParameter(xorDecode(""));
			if(httpMethod == null) {
				// valSession signals failure by throwing one of the four session exceptions caught
				// at the end of this method.
				sm.valSession(request, xorDecode(""));
			} else {
				sessionid =
					request.getParameter(
						xorDecode("")
					).trim();
				if(sessionid.equalsIgnoreCase(xorDecode(""))) {
					xorDecode("");
				}
				sm.valSession(request, xorDecode(""));
				request.getSession(false);
			}

			// The user normally comes from a session attribute; when the supplied session id
			// matches the special value, the id itself is taken as the user.
			HttpSession session = request.getSession(false);
			if(sessionid == null || !sessionid.equalsIgnoreCase(xorDecode(""))) {
				currentUser =
					(String)(session.getAttribute(xorDecode("")));
			} else {
				currentUser = sessionid;
			}

			String domParam = request.getParameter(xorDecode(""));
			// Detail view, only when strictMode is off: clears the row buffer, parses the index
			// parameter (a non-numeric value throws NumberFormatException), loads that record and
			// renders the page.
			if(!obfuscate) {
				if(domParam != null) {
					firstRuleRows = new ArrayList();
					int ndx = Integer.parseInt(request.getParameter(xorDecode("")).trim());
					populateModel(templateModel,currentUser);

					fillDetailRows(ndx,currentUser,templateModel);
					pageTemplate.process(templateModel,out);
					return;
				}
				domParam = request.getParameter(xorDecode(""));
			}
			// Blank form: every form field in the model is cleared and both flags are set false,
			// so the template shows no values from a previous request.
			if(domParam == null) {
				templateModel.put(xorDecode(""),"");
				templateModel.put(xorDecode(""),response.encodeURL(xorDecode("")+buildRequestQuery(request)));
				templateModel.put(xorDecode(""),"");
				populateModel(templateModel,currentUser);
				templateModel.put(xorDecode(""),"");
				templateModel.put(xorDecode(""),"");
				templateModel.put(xorDecode(""),"");
				templateModel.put(xorDecode(""),"");
				templateModel.put(xorDecode(""),"");
				templateModel.put(xorDecode(""),"");
				templateModel.put(xorDecode(""),"");
				templateModel.put(xorDecode(""),"");
				templateModel.put(xorDecode(""),"");
				templateModel.put(xorDecode(""),"");
				templateModel.put(xorDecode(""),"");
				templateModel.put(xorDecode(""),"");
				templateModel.put(xorDecode(""),"");
				templateModel.put(xorDecode(""),"");
				templateModel.put(xorDecode(""),"");
				templateModel.put(xorDecode(""),false);
				templateModel.put(xorDecode(""),false);
				templateModel.put(xorDecode(""), currentUser);
				pageTemplate.process(templateModel, out);
				// PrintWriter.close has no effect on a writer that is already closed, so the close
				// in finally is harmless. In strictMode control continues to doPost after the page
				// has been written.
				out.close();
				if(!obfuscate) return;
			}
			// doPost is synchronized on the same servlet, and Java monitors are reentrant, so this
			// nested call does not block. doPost builds its own templateModel.
			this.doPost(request,response);

		} catch(NoSuchSessionException nsse) {
			templateModel.put(xorDecode(""),false);
			templateModel.put(xorDecode(""),response.encodeURL(xorDecode("")));
			templateModel.put(xorDecode(""),xorDecode(""));
			templateModel.put(xorDecode(""),xorDecode(""));
			templateModel.put(xorDecode(""),true);
			errorTemplate.process(templateModel,out);
			return;
		} catch(SessionTimedoutException ste) {
			templateModel.put(xorDecode(""),false);
			templateModel.put(xorDecode(""),response.encodeURL(xorDecode("")));
			templateModel.put(xorDecode(""),xorDecode(""));
			templateModel.put(xorDecode(""),xorDecode(""));
			templateModel.put(xorDecode(""),true);
			errorTemplate.process(templateModel,out);
			return;
		} catch(SessionLockedException sle) {
			templateModel.put(xorDecode(""), xorDecode(""));
			templateModel.put(xorDecode(""),true);
			errorTemplate.process(templateModel,out);
			return;
		} catch(UnAuthorizedException uae) {
			templateModel.put(xorDecode(""), xorDecode(""));
			templateModel.put(xorDecode(""),true);
			errorTemplate.process(templateModel,out);
			return;
		} finally {
			out.close();
			templateModel = null;
		}
	}



	/**
	 * Processes the rule form. With no paging parameter it validates the submitted rule fields,
	 * then either redisplays the form, saves both row lists and shows a result page, or shows the
	 * collected error text. With a paging parameter it renders one page of the saved first-rule
	 * rows.
	 */
	public synchronized void doPost(
		HttpServletRequest request,
		HttpServletResponse response
	)
		throws ServletException, IOException
	{

		boolean obfuscate = Validator.strictMode;

		response.setContentType(xorDecode(""));
		boolean fatalError = false;
		if(PMConf.debugEnabled) System.out.println(request.getContentType());

 		LangResourceWrapper langResource = null;

		try {
			if(!PMConf.debugEnabled) langResource = PMConf.langWrapper;
			if(!obfuscate) if(langResource == null) {
				langResource = new LangResourceWrapper(PMConf.langDict);
			}
			templateModel = new SimpleHash();
			templateModel = langResource.getAllResources(xorDecode(""));
			langResource = null;
		} catch(Exception e) {
			if(PMConf.debugEnabled) e.printStackTrace();
		}

		templateModel.put(xorDecode(""),PMConf.sharedPageValue);

		// Collects one localized message from each failed validation check, in check order, for
		// the error result page.
		StringBuffer errorBuffer = new StringBuffer();
		PrintWriter out = response.getWriter();

		SessionManager sm = SessionManager.getInstance();
		String sessionid = null;
		String currentUser = null;
		try {
			String httpMethod =
				request.getParameter(
					xorDecode("")
				);
			if(httpMethod == null) {
				sm.valSession( request,
					xorDecode(""));
			} else {
				sessionid = request.getParameter(
					xorDecode("")).trim();

				if(sessionid.equalsIgnoreCase(xorDecode(""))) {
					xorDecode("");
				}
				sm.valSession(
					request,
					xorDecode("")
				);
				request.getSession(false);
			}

			HttpSession session = request.getSession(false);
			if(sessionid == null || !sessionid.equalsIgnoreCase(xorDecode(""))) {
				currentUser = (String)(
					session.getAttribute(
						xorDecode("")
					)
				);
			} else {
				currentUser = sessionid;
			}

			templateModel.put(xorDecode(""),currentUser);
			// When present this parameter skips form handling and selects a page of rows; when
			// absent, and strictMode is off, the form is processed.
			String newarethere = request.getParameter(xorDecode(""));
			if(!obfuscate) {
				if(newarethere == null) {
					String ruleAction = request.getParameter(xorDecode(""));
					// Empty values are dropped during parsing, so the checks below test key
					// presence instead of comparing against blank strings.
					requestParams = parseParameters(request);
					if(ruleAction != null) {
						ruleAction.trim();
						// Must run before the checks, because it adds default labels to
						// requestParams and the checks test for those label keys.
						fillRuleFields(requestParams,templateModel);
						if(!ruleAction.equalsIgnoreCase(xorDecode(""))) {
							// Each of the three checks counts as fatal only when the action equals
							// one particular value; for any other action a failed check is ignored
							// and the form is redisplayed.
							if(!hasRulesHeader(requestParams)) {
								if(ruleAction.equalsIgnoreCase(xorDecode(""))) {
									String errString = null;
									try {
										// The message text comes from the language model, so it
										// follows the user's locale.
										errString =
										( (SimpleScalar) templateModel.get(
												xorDecode("")
										)).getAsString();
									} catch(TemplateModelException tme) {
										if(PMConf.debugEnabled) tme.printStackTrace();
									}
									errorBuffer.append(xorDecode("")+errString);
									fatalError = true;
								}
							}
							if(!allRulesPresent(requestParams)) {
								if(ruleAction.equalsIgnoreCase(xorDecode(""))) {
									String errString = null;
									try {
										errString =
										( (SimpleScalar) templateModel.get(
												xorDecode("")
										)).getAsString();
									} catch(TemplateModelException tme) {
										if(PMConf.debugEnabled) tme.printStackTrace();
									}
									errorBuffer.append(xorDecode("")+errString);
									fatalError = true;
								}
							}
							if(!checkRuleConsistency(requestParams)) {
								if(ruleAction.equalsIgnoreCase(xorDecode(""))) {
									String errString = null;
									try {
										errString =
										( (SimpleScalar) templateModel.get(
												xorDecode("")
										)).getAsString();
									} catch(TemplateModelException tme) {
										if(PMConf.debugEnabled) tme.printStackTrace();
									}
									errorBuffer.append(xorDecode("")+errString);
									fatalError = true;
								}
							}
						}
					} else {
						// With no action parameter the action falls back to a fixed value, which
						// decides below whether the form is redisplayed or saved.
						ruleAction = xorDecode("");
					}
					if(!fatalError) {
						// Any action other than save redisplays the form with the submitted values
						// copied back into the model.
						if(!ruleAction.equalsIgnoreCase(xorDecode(""))) {
							// Show the rule form again.
							templateModel.put(xorDecode(""), (String)requestParams.get(xorDecode("")));
							if(requestParams.get(xorDecode("")) != null) {
								if(((String)requestParams.get(xorDecode(""))).equals(xorDecode(""))) {
									templateModel.put(xorDecode(""), xorDecode(""));
								}
							} else {
								templateModel.put(xorDecode(""), "");
							}
							boolean useSecondRules;
							// Without a page index, either nine scalar fields are copied into the
							// model or firstRuleRows is rebuilt from the request; with an index,
							// that page of stored rows is shown.
							if(requestParams.get(xorDecode("")) == null) {
								if(!ruleAction.equalsIgnoreCase(xorDecode(""))) {
									templateModel.put(xorDecode(""), requestParams.get(xorDecode("")) == null ? "" : (String)requestParams.get(xorDecode("")));
									templateModel.put(xorDecode(""), requestParams.get(xorDecode("")) == null ? "" : (String)requestParams.get(xorDecode("")));
									templateModel.put(xorDecode(""), requestParams.get(xorDecode("")) == null ? "" : (String)requestParams.get(xorDecode("")));
									templateModel.put(xorDecode(""), requestParams.get(xorDecode("")) == null ? "" : (String)requestParams.get(xorDecode("")));
									templateModel.put(xorDecode(""), requestParams.get(xorDecode("")) == null ? "" : (String)requestParams.get(xorDecode("")));
									templateModel.put(xorDecode(""), requestParams.get(xorDecode("")) == null ? "" : (String)requestParams.get(xorDecode("")));
									templateModel.put(xorDecode(""), requestParams.get(xorDecode("")) == null ? "" : (String)requestParams.get(xorDecode("")));
									templateModel.put(xorDecode(""), requestParams.get(xorDecode("")) == null ? "" : (String)requestParams.get(xorDecode("")));
									templateModel.put(xorDecode(""), requestParams.get(xorDecode("")) == null ? "" : (String)requestParams.get(xorDecode("")));
									useSecondRules = ruleAction.equalsIgnoreCase(xorDecode(""));
								} else {
									fillFirstRules(requestParams);
									if(firstRuleRows.size() > 3) {
										templateModel.put(xorDecode(""), true);
										templateModel.put(xorDecode(""), true);
									}
									useSecondRules = ruleAction.equalsIgnoreCase(xorDecode(""));
								}
							} else {
								// Reads from firstRuleRows as left by an earlier request, because
								// this branch does not rebuild it.
								fillRuleRow(
									Integer.parseInt((String)requestParams.get(xorDecode(""))),
									templateModel
								);
								useSecondRules = ruleAction.equalsIgnoreCase(xorDecode(""));
							}
							// If the second rules are not used, twelve request values are copied
							// into the model, with absent ones written as empty strings; otherwise
							// secondRuleRows is rebuilt.
							if(!useSecondRules) {
								templateModel.put(xorDecode(""), requestParams.get(xorDecode("")) == null ? "" : (String)requestParams.get(xorDecode("")));
								templateModel.put(xorDecode(""), requestParams.get(xorDecode("")) == null ? "" : (String)requestParams.get(xorDecode("")));
								templateModel.put(xorDecode(""), requestParams.get(xorDecode("")) == null ? "" : (String)requestParams.get(xorDecode("")));
								templateModel.put(xorDecode(""), requestParams.get(xorDecode("")) == null ? "" : (String)requestParams.get(xorDecode("")));
								templateModel.put(xorDecode(""), requestParams.get(xorDecode("")) == null ? "" : (String)requestParams.get(xorDecode("")));
								templateModel.put(xorDecode(""), requestParams.get(xorDecode("")) == null ? "" : (String)requestParams.get(xorDecode("")));
								templateModel.put(xorDecode(""), requestParams.get(xorDecode("")) == null ? "" : (String)requestParams.get(xorDecode("")));
								templateModel.put(xorDecode(""), requestParams.get(xorDecode("")) == null ? "" : (String)requestParams.get(xorDecode("")));
								templateModel.put(xorDecode(""), requestParams.get(xorDecode("")) == null ? "" : (String)requestParams.get(xorDecode("")));
								templateModel.put(xorDecode(""), requestParams.get(xorDecode("")) == null ? "" : (String)requestParams.get(xorDecode("")));
								templateModel.put(xorDecode(""), requestParams.get(xorDecode("")) == null ? "" : (String)requestParams.get(xorDecode("")));
								templateModel.put(xorDecode(""), requestParams.get(xorDecode("")) == null ? "" : (String)requestParams.get(xorDecode("")));
							} else {
								fillSecondRules(requestParams);
							}
							populateModel(templateModel,currentUser);
							// Only the first call does any work: it passes pageSize, which passes
							// the listSize check. The second passes pageIndex (0), and 0 != 1
							// makes it return at once.
							fillPagination(pageSize, 0, templateModel, response);
							fillPagination(pageIndex, 0, templateModel, response);
							pageTemplate.process(templateModel, out);
							return;
						}
						// Save the rules.
						boolean saveRule = true;
						// The save flag given to the database is false when this parameter is
						// absent.
						if(requestParams.get(xorDecode("")) == null) saveRule = false;
						// Both row lists are rebuilt from this request just before validateRules
						// reads them, so rows left from an earlier request are not saved.
						fillFirstRules(requestParams);
						fillSecondRules(requestParams);
						// The request value goes in as validateRules' user argument and
						// currentUser as its domain argument.
						if(validateRules((String)requestParams.get(xorDecode("")), saveRule, currentUser)) {
							// On success the result page gets a return URL made of a fixed prefix,
							// the current user and the two query parameters, passed through
							// encodeURL so URL-rewritten sessions keep working.
							templateModel.put(xorDecode(""),
								response.encodeURL(xorDecode("")+currentUser+""+buildRequestQuery(request)));
							templateModel.put(xorDecode(""), xorDecode(""));
							templateModel.put(xorDecode(""), xorDecode(""));
							templateModel.put(xorDecode(""), xorDecode(""));
							String resultText = null;
							try {
								resultText = ((SimpleScalar) templateModel.get(xorDecode(""))).getAsString();
							} catch(TemplateModelException tme) {
								if(PMConf.debugEnabled) tme.printStackTrace();
							}
							templateModel.put(xorDecode(""), resultText);
							resultTemplate.process(templateModel, out);
							return;
						}
						// A false result, including any database exception that validateRules
						// caught, leads to the failure result page.
						templateModel.put(xorDecode(""), xorDecode(""));
						templateModel.put(xorDecode(""), xorDecode(""));
						templateModel.put(xorDecode(""), xorDecode(""));
						templateModel.put(xorDecode(""), xorDecode(""));
						String resultText = null;
						try {
							resultText = ((SimpleScalar) templateModel.get(xorDecode(""))).getAsString();
						} catch(TemplateModelException tme) {
							if(PMConf.debugEnabled) tme.printStackTrace();
						}
						templateModel.put(xorDecode(""), resultText);
						resultTemplate.process(templateModel, out);
						return;
					}
					// Fatal validation: the result page shows errorBuffer, which holds every
					// message collected above.
					templateModel.put(xorDecode(""), xorDecode(""));
					templateModel.put(xorDecode(""), xorDecode(""));
					templateModel.put(xorDecode(""), xorDecode(""));
					templateModel.put(xorDecode(""), xorDecode(""));
					templateModel.put(xorDecode(""), errorBuffer.toString());
					resultTemplate.process(templateModel, out);
					if(!obfuscate) return;
				}
				// When strictMode is off this line is reached only with the paging parameter
				// present, because every branch of the form block above returns.
				populateModel(templateModel,currentUser);
				newarethere = request.getParameter(xorDecode(""));
			}
			// Renders the page whose number is given in the parameter; fillRuleRow turns it into a
			// row range of firstRuleRows.
			fillRuleRow(
				Integer.parseInt(newarethere),
				templateModel
			);
			pageTemplate.process(templateModel, out);

		} catch(NoSuchSessionException nsse) {
			templateModel.put(xorDecode(""),false);
			templateModel.put(xorDecode(""),response.encodeURL(xorDecode("")));
			templateModel.put(xorDecode(""),xorDecode(""));
			templateModel.put(xorDecode(""),xorDecode(""));
			templateModel.put(xorDecode(""),true);
			errorTemplate.process(templateModel,out);
			return;
		} catch(SessionTimedoutException ste) {
			templateModel.put(xorDecode(""),false);
			templateModel.put(xorDecode(""),response.encodeURL(xorDecode("")));
			templateModel.put(xorDecode(""),xorDecode(""));
			templateModel.put(xorDecode(""),xorDecode(""));
			templateModel.put(xorDecode(""),true);
			errorTemplate.process(templateModel,out);
			return;
		} catch(SessionLockedException sle) {
			templateModel.put(xorDecode(""), xorDecode(""));
			templateModel.put(xorDecode(""),true);
			errorTemplate.process(templateModel,out);
			return;
		} catch(UnAuthorizedException uae) {
			templateModel.put(xorDecode(""), xorDecode(""));
			templateModel.put(xorDecode(""),true);
			errorTemplate.process(templateModel,out);
			return;
		} finally {
			out.close();
			templateModel = null;
		}
	}

	/**
	 * Copies each parameter's first value, trimmed, into a new table and skips values that equal
	 * either blank marker. Names are stored exactly as sent; only values are trimmed.
	 */
	private Hashtable parseParameters(
		HttpServletRequest request
	)
		throws ServletException
	{

		Hashtable param = new Hashtable();
		for(
			Enumeration e = request.getParameterNames();
			e.hasMoreElements(); ) {
			String name = (String)e.nextElement();
			name.trim();
			String parser = request.getParameter(name);
			parser.trim();
			if(parser.equalsIgnoreCase(xorDecode(""))
			|| parser.equalsIgnoreCase("")) continue;
			param.put(name,parser.trim());
		}
		return(param);
	}

	/**
	 * Builds the template's option list from fixed key/name pairs, one hash per pair. Hashtable
	 * enumeration order is unspecified, so the option order is not fixed, and a repeated key would
	 * overwrite the earlier pair.
	 */
	private SimpleList buildSelectOptions() {

		SimpleList list = new SimpleList();
		Hashtable hash = new Hashtable();

		hash.put(xorDecode(""), xorDecode(""));
		hash.put(xorDecode(""), xorDecode(""));
		hash.put(xorDecode(""), xorDecode(""));
		hash.put(xorDecode(""), xorDecode(""));
		hash.put(xorDecode(""), xorDecode(""));
		for(Enumeration keyNames = hash.keys(); keyNames.hasMoreElements(); ) {
			SimpleHash item = new SimpleHash();

			String key = (String)keyNames.nextElement();
			String name = (String)hash.get(key);
			item.put(xorDecode(""), key);
			item.put(xorDecode(""), name);
			list.add(item);
		}
		return(list);
	}
	/**
	 * Same construction as buildSelectOptions, from three fixed pairs.
	 */
	private SimpleList buildOtherOptions() {
		SimpleList list = new SimpleList();
		Hashtable hash = new Hashtable();
		hash.put(xorDecode(""), xorDecode(""));
		hash.put(xorDecode(""), xorDecode(""));
		hash.put(xorDecode(""), xorDecode(""));
		for(Enumeration keyNames = hash.keys(); keyNames.hasMoreElements(); ) {
			SimpleHash item = new SimpleHash();

			String key = (String)keyNames.nextElement();
			String name = (String)hash.get(key);
			item.put(xorDecode(""), key);
			item.put(xorDecode(""), name);
			list.add(item);
		}
		return(list);
	}
	/**
	 * Keys are sorted because the entries sit in a TreeMap. For a user other than the marker
	 * value, the user's record decides the contents: its forward-copy flag replaces the map with
	 * the license table selection, and its bounced flag adds the first licensed name, mapped to
	 * the second, when the licensed list is not empty. For the marker value the license table
	 * selection is used directly.
	 */
	private SimpleList buildRuleList(String addDefaultRules) {
		SimpleList list = new SimpleList();
		TreeMap hash = new TreeMap();

		List licensedFilters = LicensedFeatures.getLicensedNames();

		if(!addDefaultRules.equalsIgnoreCase(xorDecode(""))) {
			MailRule rule =
				(MailRule)((MailStore)PostMasterBootstrap.getRegistered
				(xorDecode("")))
					.getAccount(addDefaultRules);
			if(rule != null) {
				if(rule.getForwardCopy()) hash = LicenseTable.selectTable(addDefaultRules);
				if(rule.getBounced()) {
					if(licensedFilters.size() > 0) {
						hash.put(licensedFilters.get(0), licensedFilters.get(1));
					}
				}
			}
		} else {
			hash = LicenseTable.selectTable(addDefaultRules);
		}

		// Each entry becomes a hash with a key and a display name; keys and values must be Strings
		// or the casts throw.
		for(Iterator i = hash.keySet().iterator(); i.hasNext(); ) {
			SimpleHash item = new SimpleHash();

			String key = (String)i.next();
			String name = (String)hash.get(key);
			item.put(xorDecode(""), key);
			item.put(xorDecode(""), name);
			list.add(item);
		}
		return(list);
	}

	/**
	 * Same construction as buildSelectOptions, from six fixed pairs.
	 */
	private SimpleList buildTypeOptions() {
		SimpleList list = new SimpleList();
		Hashtable hash = new Hashtable();
		hash.put(xorDecode(""), xorDecode(""));
		hash.put(xorDecode(""), xorDecode(""));
		hash.put(xorDecode(""), xorDecode(""));
		hash.put(xorDecode(""),
			xorDecode(""));
		hash.put(xorDecode(""), xorDecode(""));
		hash.put(xorDecode(""), xorDecode(""));
		for(Enumeration keyNames = hash.keys(); keyNames.hasMoreElements(); ) {
			SimpleHash item = new SimpleHash();

			String key = (String)keyNames.nextElement();
			String name = (String)hash.get(key);
			item.put(xorDecode(""), key);
			item.put(xorDecode(""), name);
			list.add(item);
		}
		return(list);
	}

	/**
	 * Fills the model with every option list the form needs. buildRuleList gets the raw user,
	 * while the folder list uses action, which is replaced by a fixed value when the user equals
	 * the marker.
	 */
	private void populateModel(SimpleHash model, String user) {

		String action = null;
		if(user.equalsIgnoreCase(xorDecode(""))) {
			action = xorDecode("");
		} else {
			action = user;
		}
		SimpleList simpleList = null;
 		simpleList = buildSelectOptions();
		model.put(xorDecode(""), simpleList);
 		simpleList = null;

 		simpleList = buildOtherOptions();

		model.put(xorDecode(""), simpleList);
		simpleList = null;
 		simpleList = buildRuleList(user);

		model.put(xorDecode(""), simpleList);
		simpleList = null;
		simpleList = buildTypeOptions();
		model.put(xorDecode(""), simpleList);
		simpleList = null;
		simpleList = buildPartList(action);
		model.put(xorDecode(""), simpleList);
		simpleList = null;
		simpleList = buildMailNameList();
		model.put(xorDecode(""), simpleList);
	}

	/**
	 * Each folder name is used both as the option value and as its label.
	 */
	private SimpleList buildPartList(String userId) {
		String[] userFolders = loadCategoryNames(userId);
		SimpleList list = new SimpleList();
		for(int i = 0; i < userFolders.length; ++i) {
			SimpleHash item = new SimpleHash();
			item.put(xorDecode(""), userFolders[i]);
			item.put(xorDecode(""), userFolders[i]);
			list.add(item);
		}
		return(list);
	}

	/**
	 * Index 0 of nameOfRule is a placeholder, so ndx 1 to 3 lines up with the field-name suffixes.
	 * A row is added only for rules whose selector parameter is present, so there are at most
	 * three rows. Hashtable rejects null values, so each present rule also needs all three of its
	 * suffixed fields.
	 */
	private void fillFirstRules(Hashtable requestParams) {
		// Get all form elements as a list of rule fields.
		firstRuleRows = new ArrayList();      // Clear previous rows.
		String[] nameOfRule = {"",xorDecode(""),xorDecode(""),xorDecode("")};

		for(int ndx=1; ndx < nameOfRule.length; ++ndx) {
			if(requestParams.get(nameOfRule[ndx]) == null) {
				continue;
			}

			Hashtable row = new Hashtable();
			row.put(
				xorDecode(""),
				(String)requestParams.get(xorDecode("")+ndx)
			);
			row.put(
				xorDecode(""),
				(String)requestParams.get(xorDecode("")+ndx)
			);
			row.put(
				xorDecode(""),
				(String)requestParams.get(xorDecode("")+ndx)
			);
			firstRuleRows.add(row);
		}
	}

	/**
	 * Field keys are built by string concatenation, so prefix+ndx+1 with ndx 2 gives a suffix of
	 * "21", not "3". The two extra sub-fields are read only when the rule kind matches one value;
	 * otherwise they are stored as empty strings.
	 */
	private void fillSecondRules(Hashtable requestParams) {
		// Get all form elements as a list of rule fields.
		String[] nameOfRule = {"",xorDecode(""),xorDecode(""),xorDecode("")};
		secondRuleRows = new ArrayList();      // Clear previous rows.

		for(int ndx=1; ndx < nameOfRule.length; ++ndx) {
			if(requestParams.get(nameOfRule[ndx]) == null) {
				continue;
			}

			Hashtable row = new Hashtable();
			row.put(
				xorDecode(""),
				(String)requestParams.get(xorDecode("")+ndx)
			);
			row.put(
				xorDecode(""),
				(String)requestParams.get(xorDecode("")+ndx+1)
			);

			String pkind =
				((String)requestParams.get(xorDecode("")+ndx));
			if(pkind.equalsIgnoreCase(xorDecode(""))) {
				row.put(
					xorDecode(""),
					(String)requestParams.get(xorDecode("")+ndx+2)
				);
				row.put(
					xorDecode(""),
					(String)requestParams.get(xorDecode("")+ndx+3)
				);
			} else {
				row.put(
					xorDecode(""),
					""
				);
				row.put(
					xorDecode(""),
					""
				);
			}
			secondRuleRows.add(row);
		}
	}

	/**
	 * For each present rule, sets three boolean flags in the model, one true per matching kind. If
	 * the label key (prefix+ndx+1, for example suffix "11" for rule 1) is missing, a default
	 * chosen by the rule kind is put into requestParams. Two kinds receive no default.
	 */
	private void fillRuleFields(Hashtable requestParams, SimpleHash hash) {
		// Sets the selection flags of each rule and fills in missing default values.
		String[] nameOfRule = {"",xorDecode(""),xorDecode(""),xorDecode("")};
		for(int ndx=1; ndx < nameOfRule.length; ++ndx) {
			if(requestParams.get(nameOfRule[ndx]) == null) continue;
			String pkind =
				((String)requestParams.get(nameOfRule[ndx]));
			if(pkind.equalsIgnoreCase(xorDecode(""))) {
				hash.put(
					(xorDecode("")+ndx),
					true
				);
			}
			else {
				hash.put(
					(xorDecode("")+ndx),
					false
				);
			}
			if(pkind.equalsIgnoreCase(xorDecode(""))) {
				hash.put(
					(xorDecode("")+ndx),
					true
				);
			}
			else {
				hash.put(
					(xorDecode("")+ndx),
					false
				);
			}
			if(pkind.equalsIgnoreCase(xorDecode(""))) {
				hash.put(
					(xorDecode("")+ndx),
					true
				);
			}
			else {
				hash.put(
					(xorDecode("")+ndx),
					false
				);
			}

			boolean keyContained =
				requestParams.containsKey(xorDecode("")+ndx+1);
			boolean fillLabel = !keyContained;
			// Kinds found in the license table's default names get defaultTitle, and this test
			// comes first in the chain.
			boolean isDefault = LicenseTable.defaultNames().contains(pkind);
			if(fillLabel) {
				if(isDefault) {
					requestParams.put(
						xorDecode("")+ndx+1, defaultTitle
					);
				} else if(pkind.equalsIgnoreCase(xorDecode(""))) {
					requestParams.put(
						xorDecode("")+ndx+1, defaultName
					);
					if(!requestParams.containsKey(xorDecode("")+ndx+3)) {
						requestParams.put(
							xorDecode("")+ndx+3, defaultLabel
						);
					}
				} else if(pkind.equalsIgnoreCase(xorDecode(""))) {
					requestParams.put(
						xorDecode("")+ndx+1, defaultHint
					);
				} else if(!pkind.equalsIgnoreCase(xorDecode(""))
					&& !pkind.equalsIgnoreCase(xorDecode(""))) {
					requestParams.put(
						xorDecode("")+ndx+1, defaultNote
					);
				}
			}
		}

	}

	/**
	 * Saves both row lists in one database call; any exception is printed and turned into false,
	 * so the caller shows the failure page instead of propagating the error.
	 */
	private boolean validateRules(String user, boolean saveRule, String domain) {
		PostmasterDatabase pmdb = PostmasterDatabase.getInstance();
		try {
			return (pmdb.saveRecord(domain,user, saveRule,  firstRuleRows, secondRuleRows));
		} catch(Exception e) {
			System.out.println(xorDecode("")+e);
			return (false);
		}
	}

	/**
	 * The three flags are combined with &=, so once a field is missing it stays missing for every
	 * later index. Example: index 1 complete, index 2 entirely absent, index 3 complete gives
	 * true, because index 2 clears all three flags and index 3 is then ignored. A partly filled
	 * index returns false, and so does an entirely absent index 1, since nothing sets
	 * inconsistencyFound.
	 */
	private boolean allRulesPresent(Hashtable immediateRequestParams) {
		boolean inconsistencyFound = false;
		boolean priorityFound = true;
		boolean liabilityFound = true;
		boolean titleFound = true;
		for(int ndx = 1; ndx <= fieldCount;++ndx) {
			priorityFound &= immediateRequestParams.containsKey(xorDecode("")+ndx);
			liabilityFound &= immediateRequestParams.containsKey(xorDecode("")+ndx);
			titleFound &= immediateRequestParams.containsKey(xorDecode("")+ndx);

			if (priorityFound
					&& liabilityFound
					&& titleFound
				) {
					inconsistencyFound = true;
					continue;
			}
			// Only some of the fields are present.
			if (priorityFound
				|| liabilityFound
				|| titleFound
			) {
				return(false);
			}
		}

		return(inconsistencyFound);
	}

	/**
	 * True exactly when the single header key is present.
	 */
	private boolean hasRulesHeader(Hashtable immediateRequestParams) {
		boolean inconsistencyFound = false;
		if(immediateRequestParams.containsKey(xorDecode(""))) return(true);
		return(inconsistencyFound);
	}
	/**
	 * Returns false at once unless at least one of three source keys is present. For each index,
	 * labeled and defaulted are cleared when a label is missing or equals defaultName, or when a
	 * matching priority lacks its two extra sub-fields; both flags stay cleared for later indexes.
	 * The result is true if both held at some index and no non-default priority was found
	 * unlabeled.
	 */
	private boolean checkRuleConsistency(Hashtable immediateRequestParams) {
		boolean inconsistencyFound = false;
		boolean labeled = true;
		boolean defaulted = true;
		boolean srcFound = !inconsistencyFound;
		for(Enumeration keys = immediateRequestParams.keys(); keys.hasMoreElements();) {
			String key = (String)keys.nextElement();
		}
		srcFound = immediateRequestParams.containsKey(xorDecode(""));
		if (!srcFound) srcFound = immediateRequestParams.containsKey(xorDecode(""));
		if (!srcFound) srcFound = immediateRequestParams.containsKey(xorDecode(""));
		if (!srcFound) return(inconsistencyFound);

		for(int ndx = 1; ndx <= maxFieldIndex;++ndx) {
			String priority = null;
			if (immediateRequestParams.containsKey(xorDecode("")+ndx)) {
				priority =
					(String)immediateRequestParams.get(
						xorDecode("")
						+ndx);
				priority.trim();
				if (priority.equalsIgnoreCase(xorDecode(""))) {
					if (!immediateRequestParams.containsKey(xorDecode("")+ndx+2)
						|| !immediateRequestParams.containsKey(xorDecode("")+ndx+3)) {
						defaulted = false;
					}
				}
				if (!immediateRequestParams.containsKey(xorDecode("")+ndx+1)) {
					labeled = false;
				} else {
					String userLabel =
					((String)immediateRequestParams.get(
						xorDecode("")+ndx+1)).trim();
					if (userLabel.equalsIgnoreCase(defaultName)) labeled = false;
				}
			}

			if (srcFound && defaulted && labeled) inconsistencyFound = true;
			// A priority that is not a license default name must have a label; since labeled is
			// sticky, a missing label at an earlier index also fails a later non-default priority.
			if (!LicenseTable.defaultNames().contains(priority) && !labeled) {
				return(false);
			}
		}

		return(inconsistencyFound);
	}

	/**
	 * Sets the previous/next links for the first-rule rows, three per page. Example: 7 rows gives
	 * 7 / 3 = 2, plus 1 for the remainder 1, so 3 pages; at page 0 next is 1 and previous is 0.
	 * Fewer than three rows, or a listSize other than pageSize, leaves the model unchanged.
	 */
	private void fillPagination(
		int listSize,
		int firstShownRule,
		SimpleHash model,
		HttpServletResponse response
	) {
		boolean obfuscate = Validator.strictMode;

		int currentPage = 0;
		if(firstShownRule > 0)
			currentPage = firstShownRule;
		int rowsPerPage = 3;
		if(listSize != pageSize) return;
		if(firstRuleRows.size() < rowsPerPage) return;

		int lastPageNumber = firstRuleRows.size()
			/ rowsPerPage;
		// Account for partial pages.
		int pageRemainder = (firstRuleRows.size() % rowsPerPage);
		if(pageRemainder != 0) ++lastPageNumber;

		int previousPat = 0;
		int nextPat = 0;
		// Clamp end points...
		if((currentPage < lastPageNumber))
			nextPat = currentPage+1;
		else
			nextPat = lastPageNumber;
		if(currentPage <= 0)
			previousPat = 0;
		else
			previousPat = currentPage - 1;

		// Constrain pagination range
		// to more than one page...
		if (lastPageNumber <= 1) {
			model.put(xorDecode(""),false);
			model.put(xorDecode(""),false);
			return;
		}

		if(currentPage > lastPageNumber) {
			return;
		}
		model.put(xorDecode(""),true);
		model.put(xorDecode(""),true);
		model.put(xorDecode(""),
			response.encodeURL(xorDecode("")
			+previousPat));
		model.put(xorDecode(""),
			response.encodeURL(xorDecode("")
			+nextPat));
		// In strictMode the two flags just set true are reset to false, while the URLs stay in the
		// model.
		if(!obfuscate) return;
		model.put(xorDecode(""),false);
		model.put(xorDecode(""),false);
	}

	/**
	 * Shows one page of firstRuleRows: page n covers rows 3n up to 3n+3, cut to the list size.
	 * Example: page 1 with 5 rows shows rows 3 and 4. Model keys use the absolute row index, not
	 * the position within the page.
	 */
	private void fillRuleRow(int requiredNdx, SimpleHash hash) {
		hash.put(xorDecode(""), (String)requestParams.get(xorDecode("")));
		if(requestParams.get(xorDecode("")) != null) {
			if (((String)requestParams.get(xorDecode("")))
				.equals(xorDecode(""))
			) {
				hash.put(xorDecode(""), xorDecode(""));
			}
		} else {
			hash.put(xorDecode(""), "");
		}
		int ndxRow = requiredNdx*3;
		int rowsEnd =
			(firstRuleRows.size() >= ndxRow+3)
				? ndxRow+3 : firstRuleRows.size();

		for(int ndx = ndxRow; ndx < rowsEnd; ++ndx) {
			Hashtable oldFields = (Hashtable)firstRuleRows.get(ndx);
			hash.put(
				xorDecode("")+ndx, (String)oldFields.get(xorDecode(""))
			);
			hash.put(
				xorDecode("")+ndx, (String)oldFields.get(xorDecode(""))
			);
			hash.put(
				xorDecode("")+ndx, (String)oldFields.get(xorDecode(""))
			);
		}

	}

	/**
	 * Loads one stored record for the index and domain. The rule rows go into model keys numbered
	 * from 1, and each sub-field row gets its kind, two flags for two kinds, and three values
	 * whose keys join rowNumber and innerNdx as text (row 2, item 1 gives "21").
	 */
	private void fillDetailRows(int requiredNdx, String domain, SimpleHash model) {
		if(PMConf.debugEnabled) System.out.println(xorDecode("")+requiredNdx);

		PostmasterDatabase pmdb = PostmasterDatabase.getInstance();
		Hashtable subTable = pmdb.getDetails(requiredNdx,domain);

		model.put(xorDecode(""),(String)subTable.get(xorDecode("")));
		if(((String)subTable.get(
			xorDecode("")
		)).equalsIgnoreCase(xorDecode(""))) {
			model.put(xorDecode(""),xorDecode(""));
		} else {
			model.put(xorDecode(""),"");
		}

		List ruleFields = (List)subTable.get(xorDecode(""));
		int rowNumber = 0;
		for(int ndx = 0; ndx < ruleFields.size(); ++ndx) {
			rowNumber = ndx + 1;
			Hashtable fields = (Hashtable)ruleFields.get(ndx);
			if(PMConf.debugEnabled) System.out.println(xorDecode("")+
				(String)fields.get(xorDecode("")));
			if(PMConf.debugEnabled) System.out.println(xorDecode("")+
				(String)fields.get(xorDecode("")));
			model.put(xorDecode("")+rowNumber, (String)fields.get(xorDecode("")));
			model.put(xorDecode("")+rowNumber, (String)fields.get(xorDecode("")));
			model.put(xorDecode("")+rowNumber, (String)fields.get(xorDecode("")));
		}

		List subFields = (List)subTable.get(xorDecode(""));
		for(int ndx = 0; ndx < subFields.size(); ++ndx) {
			rowNumber = ndx + 1;
			int innerNdx = 1;
			Hashtable itemsBuffer = (Hashtable)subFields.get(ndx);
			if(PMConf.debugEnabled) System.out.println(xorDecode("")
				+ rowNumber
				+ innerNdx
			);
			String subFieldsBuffer =
				((String)itemsBuffer.get(
					xorDecode("")
				)).trim();
			model.put(xorDecode("")
				+rowNumber, subFieldsBuffer);
			if(subFieldsBuffer.equalsIgnoreCase(xorDecode(""))) {
				model.put( xorDecode("") + rowNumber,  true);
			}
			if(subFieldsBuffer.equalsIgnoreCase(xorDecode(""))) {
				model.put( xorDecode("") + rowNumber,  true);
			}
			model.put(xorDecode("")
				+rowNumber+innerNdx,
				(String)itemsBuffer.get(
					xorDecode(""))
			);
			++innerNdx;
			model.put(xorDecode("")
				+rowNumber+innerNdx,
				(String)itemsBuffer.get(
					xorDecode(""))
			);
			++innerNdx;
			model.put(xorDecode("")
				+rowNumber+innerNdx,
				(String)itemsBuffer.get(
					xorDecode(""))
			);
		}
	}


	/**
	 * Lists every connection entry that the registered MailSettings returns for the given type;
	 * each domain is used as both the option value and its label.
	 */
	private SimpleList buildMailNameList( ) {
		MailSettings sessConfig =
			(MailSettings)PostMasterBootstrap.getRegistered(
				xorDecode("")
			);
		SimpleList mailServerList = new SimpleList();
		for(
			Enumeration connections =
				sessConfig.getEntriesOfType(3);
			connections.hasMoreElements();
		) {
			ConnectionInfo conn =
				(ConnectionInfo)connections.nextElement();
			SimpleHash mailServerSet = new SimpleHash();
			String serverDomain = conn.getDomain();
			mailServerSet.put(xorDecode(""), serverDomain);
			mailServerSet.put(xorDecode(""), serverDomain);
			mailServerList.add(mailServerSet);
			if(PMConf.debugEnabled) {
				System.out.println(""+serverDomain);
			}
		}

		return(mailServerList);
	}

	/**
	 * Collects the account's folder names, skipping those whose trimmed name equals the marker. A
	 * null enumeration counts as empty; an exception is printed and the names gathered so far are
	 * returned.
	 */
	private String[] loadCategoryNames(String userID) {
		MailStore mstore =
			(MailStore)PostMasterBootstrap.getRegistered(
				xorDecode("")
			);
		Account store = mstore.getAccount(userID);
		Object folder = null;
		List folderNames = new ArrayList();
		try {
			Enumeration folders = FolderFactory.forAccount(store).listFolderNames();
			while( folders != null && folders.hasMoreElements() ) {
				String currFolder = (String) folders.nextElement();
				if(!currFolder.trim().equals(xorDecode(""))) {
					folderNames.add(currFolder);
				}
				if(PMConf.debugEnabled) {
					System.out.println(xorDecode("")+currFolder);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}

		return (String[])folderNames.toArray(new String[folderNames.size()]);
	}

	/**
	 * Joins two request parameters with fixed separators; a missing parameter appears as the text
	 * "null", as Java string concatenation does with null.
	 */
	private String buildRequestQuery(HttpServletRequest request) {
		String sessionid = "";

		return(	xorDecode("") + request.getParameter(xorDecode(""))
			+ xorDecode("") + request.getParameter(xorDecode("")));
	}
	/**
	 * XORs each character with one of five key characters chosen by its position modulo 5; for
	 * example position 7 uses the case 2 key. The length is unchanged, and applying the method
	 * twice returns the input, because XOR with the same key undoes itself.
	 */
	private static String xorDecode(String xorText) {

		char[] work = xorText.toCharArray();
		int limit = work.length;
		for(int ndx = 0; ndx < limit; ++ndx) {
			char cryptChar = work[ndx];
			char cryptKey;
			switch(ndx % 5) {
				case 0:
					cryptKey = (char)120;
					break;

				case 1:
					cryptKey = (char)25;
					break;

				case 2:
					cryptKey = (char)122;
					break;

				case 3:
					cryptKey = (char)100;
					break;

				default:
					cryptKey = (char)124;
			}
			work[ndx] = (char)(cryptChar ^ cryptKey);
		}
		return(new String(work));
	}

}
