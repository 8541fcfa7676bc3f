/*
 * Runs a multi-step web wizard that collects a default account host, a fallback email address, a
 * transfer host and port, an incoming server account and an SSL choice, then writes them to the
 * registered settings objects. doPost clears four mode flags, sets at most one of them from the
 * prefix of a submitted parameter, records the action parameter and calls doGet. doGet reads those
 * flags and the action to choose which FreeMarker template to render next. Entered values live in
 * instance fields between requests, so each step relies on earlier steps having stored theirs. A
 * request with no flag set reloads stored values through loadSettings, and redirect mode persists
 * them through saveSettings and syncMailAccount.
 */
package qlc.postmaster.wpm;

import freemarker.template.SimpleHash;
import freemarker.template.SimpleScalar;
import freemarker.template.Template;
import freemarker.template.TemplateModelException;

import java.io.File;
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
import qlc.postmaster.framework.ConfigEntry;
import qlc.postmaster.framework.MailTransfer;
import qlc.postmaster.framework.PostmasterSettings;
import qlc.postmaster.framework.schedule.TransferManager;
import qlc.postmaster.mail.auth.MailMessage;
import qlc.postmaster.mail.auth.MailSettings;
import qlc.postmaster.mail.auth.ServerSettings;
import qlc.qsm.config.Configuration;
import qlc.qsm.config.Element;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.util.Utils;
import qlc.qsm.wpm.NoSuchSessionException;
import qlc.qsm.wpm.SessionLockedException;
import qlc.qsm.wpm.SessionManager;
import qlc.qsm.wpm.SessionTimedoutException;
import qlc.qsm.wpm.UnAuthorizedException;
import qlc.qsm.wpm.ValidationFailureException;

/**
 * One servlet instance holds both the parsed templates and all wizard values as fields, so a value
 * entered in one request is read by later requests.
 */
public class WizardServlet extends HttpServlet {
	
	/**
	 * Parsed once in init from real paths in the servlet context; doGet only processes them with
	 * the current model.
	 */
	private Template introTemplate;
	private Template reviewTemplate;
	private Template hostTemplate;
	private Template emailTemplate;
	private Template serverTemplate;
	private Template accountTemplate;
	private Template credentialsTemplate;
	private Template summaryTemplate;
	private Template conformationErrorTemplate;
	private Template validationErrorTemplate;
	private Template sessionErrorTemplate;
	
	private Configuration introConfiguration;
	private Configuration debugConfiguration;
	private Configuration resourceConfiguration;
	private Element configElement;
	/**
	 * Rebuilt at the start of each doGet from the language resources and set to null in its
	 * finally block, so it is valid only during a single doGet call.
	 */
	private SimpleHash templateModel;
	
	private String fileSeparator = File.separator;
	
	/**
	 * Filesystem paths from getRealPath in init, each parsed into the template of the same prefix.
	 */
	private String introPath;
	private String reviewPath;
	private String hostPath;
	private String emailPath;
	private String serverPath;
	private String accountPath;
	private String credentialsPath;
	private String summaryPath;
	private String conformationErrorPath;
	private String validationErrorPath;
	private String sessionErrorPath;
	/**
	 * Set by loadSettings from sessionStore.isEnabled() or by a request parameter in one wizard
	 * step; saveSettings uses it to choose between registering host as the default account and
	 * storing email as the fallback address.
	 */
	private boolean sessionExists;
	/**
	 * Wizard values, first filled by loadSettings from stored settings, then overwritten by each
	 * step from request parameters, and finally written back by saveSettings and syncMailAccount.
	 */
	private String email;
	private String host;
	private String userName;
	private String port;
	private String serverName;
	private String serverPort;
	private String serverUser;
	private String serverPassword;
	/**
	 * True when the transfer SSL mode read in loadSettings is 1; saveSettings writes mode 1 for
	 * true and 2 for false.
	 */
	private boolean sslEnabled;
	/**
	 * Holds the value of mailTransfer.getSslMode() read in loadSettings and is only compared with
	 * 1.
	 */
	private int accountCount;
	/**
	 * Host and user of the server account found by loadSettings; syncMailAccount uses them to find
	 * and remove the stored entry and to tell whether the account changed.
	 */
	private String accountName;
	private String accountAddress;
	/**
	 * doPost sets at most one of these unless Validator.strictMode is true; doGet reads them, and
	 * itself clears errorMode before throwing and redirectMode after redirecting.
	 */
	private boolean previewMode = false;
	private boolean validateOnly = false;
	private boolean errorMode = false;
	private boolean redirectMode = false;
	/**
	 * Recorded by doPost and compared case-insensitively by doGet to pick the wizard step. When it
	 * is null, the first comparison throws and the final catch in doGet absorbs the exception.
	 */
	private String action;

	/**
	 * Passed through decodeString to produce every parameter name, model key, path and content
	 * type; emptyValueTwo is also compared directly with input in the checks for missing values.
	 */
	private static final String emptyValueOne = "";
	private static final String emptyValueTwo = "";
	
	/**
	 * Looked up in the PostMasterBootstrap registry when the servlet object is constructed, before
	 * init runs; saveSettings locks on it while changing it.
	 */
	private PostmasterSettings sessionStore = 
		(PostmasterSettings)PostMasterBootstrap.getRegistered (
		decodeString (emptyValueOne));
	/**
	 * Obtained from the registered TransferManager at construction; its host, port and SSL mode
	 * back the wizard's transfer step.
	 */
	private MailTransfer mailTransfer = 
		(MailTransfer)((TransferManager)PostMasterBootstrap.
		getRegistered (decodeString (emptyValueOne))).getTransfer (
		decodeString (emptyValueTwo));
	/**
	 * Set by loadSettings to the first type-1 entry, or null when there is none; syncMailAccount
	 * updates it or replaces it with a new one.
	 */
	private MailMessage mailAccount;
	private MailSettings mailStore;
	
	/**
	 * Resolves each template path and parses all eleven templates up front, so a missing or
	 * unreadable template makes the servlet unavailable instead of failing later in doGet.
	 */
	public void init (ServletConfig config) throws ServletException {
		// GenericServlet.init stores the config that getServletContext reads, so this call must
		// come before the path lookups.
		super.init (config);

		introPath = getServletContext().getRealPath(decodeString(emptyValueOne));
		reviewPath = getServletContext().getRealPath(decodeString(emptyValueOne));
		hostPath = getServletContext().getRealPath(decodeString(emptyValueOne));
		emailPath = getServletContext().getRealPath(decodeString(emptyValueOne));
		serverPath = getServletContext().getRealPath(decodeString(emptyValueOne));
		accountPath = getServletContext().getRealPath(decodeString(emptyValueOne));
		credentialsPath = getServletContext().getRealPath(decodeString(emptyValueOne));
		summaryPath = getServletContext().getRealPath(decodeString(emptyValueOne));
		validationErrorPath = getServletContext().getRealPath(decodeString(emptyValueOne));
		sessionErrorPath = getServletContext().getRealPath(decodeString(emptyValueOne));
		conformationErrorPath = getServletContext().getRealPath(decodeString(emptyValueOne));
		  
		try {
			introTemplate = new Template(introPath);
			reviewTemplate = new Template(reviewPath);
			hostTemplate = new Template(hostPath);
			emailTemplate = new Template(emailPath);
			serverTemplate = new Template(serverPath);
			accountTemplate = new Template(accountPath);
			credentialsTemplate = new Template(credentialsPath);
			summaryTemplate = new Template(summaryPath);
			conformationErrorTemplate = new Template (conformationErrorPath);
			validationErrorTemplate = new Template (validationErrorPath);
			sessionErrorTemplate = new Template (sessionErrorPath);
			}
		catch(IOException e) {
			// UnavailableException tells the container the servlet cannot serve requests; the
			// IOException text is appended to its message.
			throw new UnavailableException (decodeString (emptyValueOne)+ 
				e.toString ());
		}
	}

	/**
	 * Renders one wizard page per call: it builds a model from language resources, checks the
	 * session, then walks a chain of action tests. Each matching block stores request values in
	 * fields, optionally validates them and renders the next or previous page. Validation and
	 * session problems surface as exceptions and are rendered by the matching error template in
	 * the catch blocks.
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		// When Validator.strictMode is true, every condition written as bl || ... holds, so every
		// guarded block is entered and each return guarded by !bl is skipped.
		boolean bl = Validator.strictMode;
		LangResourceWrapper langResources = null;
		
		try {
			// Outside debug mode the shared PMConf.langWrapper is used; a wrapper is built from
			// PMConf.langDict only when none is available and strict mode is off.
			if (!PMConf.debugEnabled)
				langResources = PMConf.langWrapper;
			if (!bl && langResources == null) {
				langResources = 
					new LangResourceWrapper (PMConf.langDict);
				}
			
			// If langResources is still null or getAllResources throws, the catch leaves this
			// empty SimpleHash in place, so later lookups find no message text.
			templateModel = new SimpleHash();
			templateModel = langResources.getAllResources(
				decodeString(emptyValueOne));
			langResources = null;
		} 
		catch (Exception e) {
			if (PMConf.debugEnabled) e.printStackTrace();
		}
	
		templateModel.put(decodeString(emptyValueOne), PMConf.messageParameter);
		PrintWriter out = res.getWriter();
		SessionManager sessionManager = SessionManager.getInstance();

		templateModel.put(decodeString(emptyValueOne), 
			req.getParameter(decodeString(emptyValueOne)));
		try {
			// Any exception from valSession skips the whole step chain, so no wizard field changes
			// for a request whose session check fails.
			sessionManager.valSession (req, decodeString (emptyValueOne));
			res.setContentType(decodeString(emptyValueOne));
			// encodeURL may append the session ID for clients without cookies, so the form action
			// in the page keeps the session.
			templateModel.put(decodeString(emptyValueOne), 
				res.encodeURL(decodeString(emptyValueOne)));
			String aString = null;

			// a plain request (no mode set by doPost) starts the wizard
			if (bl ||
				(!errorMode && !previewMode && !validateOnly && 
				!redirectMode)) {
				loadSettings();
				try {
					// A TemplateModelException here is printed only in debug mode and leaves
					// aString null.
					aString = ((SimpleScalar)
						templateModel.get(decodeString(emptyValueOne))).
						getAsString();
					}
				catch (TemplateModelException t) {
					if (PMConf.debugEnabled) t.printStackTrace ();
					}
				// The looked-up text goes with PMConf.messageParameter through
				// Utils.replaceMessageString, and the result is stored back for the template.
				String outString = Utils.replaceMessageString(aString, 
					PMConf.messageParameter);
				templateModel.put(decodeString(emptyValueOne), outString);
				introTemplate.process(templateModel, out);
				return;
			}
		
			// errorMode is cleared before throwing so the next request does not repeat the error
			// page; the text reaches the ConformationException handler below.
			if (bl || errorMode) {
				errorMode = false;
				try {
					aString = ((SimpleScalar)
						templateModel.get(decodeString(emptyValueOne))).
						getAsString();
					}
				catch (TemplateModelException t) {
					if (PMConf.debugEnabled) t.printStackTrace ();
					}
				
				throw new ConformationException(aString);
			}
			
			// Each remaining block handles one action value; the first match renders at most one
			// page and returns, so later blocks run only when no earlier action matched.
			if (bl || 
				action.equalsIgnoreCase(decodeString(emptyValueOne))) {
				// Only validateOnly renders the review page here; any other mode ends with no
				// output.
				if (bl || validateOnly) {
					templateModel.put(decodeString(emptyValueOne), 
						new SimpleScalar(sessionExists));
					try {
						aString = ((SimpleScalar) templateModel.get(
							decodeString(emptyValueOne))).getAsString();
						}
					catch (TemplateModelException t) {
						if (PMConf.debugEnabled) t.printStackTrace ();
						}
					
					String outString = Utils.replaceMessageString(
						aString, PMConf.messageParameter);
					templateModel.put(decodeString(emptyValueOne), 
						outString);
					reviewTemplate.process(templateModel, out);
					return;
				}
				
				return;
			}
			
			if (bl || 
				action.equalsIgnoreCase(decodeString(emptyValueOne))) {
				// sessionExists becomes true only when the parameter matches case-insensitively;
				// when the parameter is absent, equalsIgnoreCase is called on null and the generic
				// catch ends the request.
				if (req.getParameter(decodeString(emptyValueOne)).
					equalsIgnoreCase(decodeString(emptyValueOne)))
					sessionExists = (bl ? false : true);
				else sessionExists = false;
		
				// Preview goes back to the intro page; validateOnly moves forward to the host page
				// when sessionExists is true and to the email page otherwise.
				if (bl || previewMode) {
					introTemplate.process(templateModel, out);
					if (!bl) return;
					}
				
				if (bl || validateOnly) {
					if (bl || sessionExists) {
						templateModel.put(decodeString(emptyValueOne), 
							host);
						hostTemplate.process(templateModel, out);
						if (!bl) return;
						}
					
					templateModel.put(decodeString(emptyValueOne), email);
					emailTemplate.process(templateModel, out);
					if (!bl) return;
					}
				
				return;
				}
			
			if (bl || 
				action.equalsIgnoreCase(decodeString(emptyValueOne))) {
				// trim is called on the raw parameter, and the trimmed host is kept in its field
				// even when only previewing.
				host = req.getParameter(decodeString(emptyValueOne)).trim();
		
				boolean bl2 = previewMode;
				
				// Preview returns to the review page with sessionExists put back into the model.
				if (bl || bl2) {
					templateModel.put(decodeString(emptyValueOne), 
						new SimpleScalar (sessionExists));
					try {
						aString = ((SimpleScalar) templateModel.get(
							decodeString(emptyValueOne))).getAsString();
						}
					catch (TemplateModelException tme2) {
						if (PMConf.debugEnabled) tme2.printStackTrace ();
						}
					
					String outString = Utils.replaceMessageString(
						aString, PMConf.messageParameter);
					templateModel.put(decodeString(emptyValueOne), 
						outString);
					reviewTemplate.process(templateModel, out);
					return;
					}
				
				// Without validateOnly this step renders nothing.
				if (!validateOnly) return;
				
				try {
					aString = ((SimpleScalar) templateModel.get(
						decodeString(emptyValueOne))).getAsString();
					}
				catch (TemplateModelException tme2) {
					if (PMConf.debugEnabled) tme2.printStackTrace ();
					}
				
				// An empty host and a host rejected by Validator.validateHost each throw
				// ValidationFailureException with text from the model, which the handler shows on
				// the validation error page.
				if (host.equals (emptyValueTwo)) {
					try {
						aString = ((SimpleScalar)
							templateModel.get(decodeString(
							emptyValueOne))).getAsString();
						}
					catch (TemplateModelException t) {
						if (PMConf.debugEnabled) t.printStackTrace ();
						}
					
					throw new ValidationFailureException(aString);
					}
				
				if (!Validator.validateHost(host)) {
					try {
						aString = ((SimpleScalar)
							templateModel.get(decodeString(
							emptyValueOne))).getAsString();
						}
					catch (TemplateModelException t) {
						if (PMConf.debugEnabled) t.printStackTrace ();
						}
					
					throw new ValidationFailureException(aString);
					}
				
				// The stored transfer host and port are put into the model for the server page,
				// the next step.
				templateModel.put(decodeString(emptyValueOne), userName);
				templateModel.put(decodeString(emptyValueOne), port);		
				try {
					aString = ((SimpleScalar)templateModel.get(
						decodeString(emptyValueOne))).getAsString();
					}
				catch (TemplateModelException tme2) {
					if (PMConf.debugEnabled) tme2.printStackTrace ();
					}
				
				String outString = Utils.replaceMessageString(
					aString, PMConf.messageParameter);
				templateModel.put(decodeString(emptyValueOne), 
					outString);
				serverTemplate.process(templateModel, out);
				return;
				}
			
			if (bl || 
				action.equalsIgnoreCase(decodeString(emptyValueOne))) {
				// The email step mirrors the host step: preview returns to the review page, and
				// validateOnly checks for an empty value and for Validator.validateEmail before
				// moving on to the server page.
				email = req.getParameter(decodeString(emptyValueOne)).trim();
				if (bl || previewMode) {
					templateModel.put(decodeString(emptyValueOne), 
						new SimpleScalar(sessionExists));
					try {
						aString = ((SimpleScalar)templateModel.get(
							decodeString(emptyValueOne))).getAsString();
						}
					catch (TemplateModelException t) {
						if (PMConf.debugEnabled) t.printStackTrace ();
						}
					
					String outString = Utils.replaceMessageString(
						aString, PMConf.messageParameter);
					templateModel.put(decodeString(emptyValueOne), 
						outString);
					reviewTemplate.process(templateModel, out);
					return;
					}
				
				if (bl || validateOnly) {
					if (email.equals (emptyValueTwo)) {
						try {
							aString = ((SimpleScalar) 
								templateModel.get(decodeString(
								emptyValueOne))).getAsString();
							}
						catch (TemplateModelException t) {
							if (PMConf.debugEnabled) t.printStackTrace ();
							}
						
						throw new ValidationFailureException(aString);
						}
					
					if (!Validator.validateEmail(email)) {
						try {
							aString = ((SimpleScalar) 
								templateModel.get(decodeString(
								emptyValueOne))).getAsString();
							}
						catch (TemplateModelException t) {
							if (PMConf.debugEnabled) t.printStackTrace ();
							}
						
						throw new ValidationFailureException(aString);
						}
					
					templateModel.put(decodeString(emptyValueOne), userName);
					templateModel.put(decodeString(emptyValueOne), port);		
					try {
						aString = ((SimpleScalar) templateModel.get(
							decodeString(emptyValueOne))).getAsString();
						}
					catch (TemplateModelException tme2) {
						if (PMConf.debugEnabled) tme2.printStackTrace ();
						}
					
					String outString = Utils.replaceMessageString(
						aString, PMConf.messageParameter);
					templateModel.put(decodeString(emptyValueOne), 
						outString);
					serverTemplate.process(templateModel, out);
					return;
					}
				
				return;
				}
			
			if (bl || 
				action.equalsIgnoreCase(decodeString(emptyValueOne))) {
				// userName and port are stored untrimmed, unlike host and email.
				userName = req.getParameter(decodeString(emptyValueOne));
				port = req.getParameter(decodeString(emptyValueOne));
		
				boolean bl2 = previewMode;
				
				// Preview returns to the host page when sessionExists is true and to the email
				// page otherwise.
				if (bl || bl2) {
					if (bl || sessionExists) {
						templateModel.put(decodeString(emptyValueOne), 
							host);
						hostTemplate.process(templateModel, out);
						if (!bl) return;
						}
					
					templateModel.put(decodeString(emptyValueOne), email);
					emailTemplate.process(templateModel, out);
					if (!bl) return;
					}
				
				if (!validateOnly) return;
				
				// Checks run in this order: empty userName, validateHost(userName), empty port,
				// validatePort(port); the first failure throws and the rest are skipped.
				if (userName.equals(emptyValueTwo)) {
					try {
						aString = ((SimpleScalar)
							templateModel.get(decodeString(
							emptyValueOne))).getAsString();
						}
					catch (TemplateModelException t) {
						if (PMConf.debugEnabled) t.printStackTrace ();
						}
					
					throw new ValidationFailureException(aString);
					}
				
				if (!Validator.validateHost(userName)) {
					try {
						aString = ((SimpleScalar)
							templateModel.get(decodeString(
							emptyValueOne))).getAsString();
						}
					catch (TemplateModelException t) {
						if (PMConf.debugEnabled) t.printStackTrace ();
						}
					
					throw new ValidationFailureException(aString);
					}
				
				if (port.equals(emptyValueTwo)) {
					try {
						aString = ((SimpleScalar)
							templateModel.get(decodeString(
							emptyValueOne))).getAsString();
						}
					catch (TemplateModelException t) {
						if (PMConf.debugEnabled) t.printStackTrace ();
						}
					
					throw new ValidationFailureException(aString);
					}
				
				if (!Validator.validatePort(port)) {
					try {
						aString = ((SimpleScalar)
							templateModel.get(decodeString(
							emptyValueOne))).getAsString();
						}
					catch (TemplateModelException t) {
						if (PMConf.debugEnabled) t.printStackTrace ();
						}
					
					throw new ValidationFailureException(aString);
					}
				
				// Before the account page, serverPort is replaced by a decoded default when it is
				// null or equal to emptyValueTwo; any other value is kept.
				templateModel.put(decodeString(emptyValueOne), serverName);
				
				if (bl || serverPort != null) {
					if (bl || 
						serverPort.equalsIgnoreCase(emptyValueTwo)) 
						this.serverPort = decodeString(emptyValueOne);
					}
				else this.serverPort = decodeString(emptyValueOne);
				
				templateModel.put(decodeString(emptyValueOne), serverPort);
				templateModel.put(decodeString(emptyValueOne), serverUser);
				templateModel.put(decodeString(emptyValueOne), 
					serverPassword);		

				try {
					aString = ((SimpleScalar)
						templateModel.get(decodeString(emptyValueOne))).
						getAsString();
					}
				catch (TemplateModelException tme2) {
					if (PMConf.debugEnabled) tme2.printStackTrace ();
					}
				
				String outString = null;
	
				outString = Utils.replaceMessageString(aString, 
					PMConf.messageParameter);
				
				templateModel.put(decodeString(emptyValueOne), 
					outString);
				accountTemplate.process(templateModel, out);
				return;
				}
			
			if (bl || 
				action.equalsIgnoreCase(decodeString(emptyValueOne))) {
				// serverName is trimmed, while the port, user and password are taken as sent.
				// Preview returns to the server page.
				serverName = req.getParameter(decodeString(emptyValueOne)).trim();
				serverPort = req.getParameter(decodeString(emptyValueOne));
				serverUser = req.getParameter(decodeString(emptyValueOne));
				serverPassword = req.getParameter(decodeString(emptyValueOne));
				
				if (bl || previewMode) {
					templateModel.put(decodeString(emptyValueOne), userName);
					templateModel.put(decodeString(emptyValueOne), port);
					try {
						aString = ((SimpleScalar) templateModel.get(
							decodeString(emptyValueOne))).getAsString();
						}
					catch (TemplateModelException t) {
						if (PMConf.debugEnabled) t.printStackTrace ();
						}
					
					String outString = Utils.replaceMessageString(
						aString, PMConf.messageParameter);
					templateModel.put(decodeString(emptyValueOne), 
						outString);
					serverTemplate.process(templateModel, out);
					return;
					}
				
				if (!validateOnly) return;
				
				// Six checks in order: empty or invalid serverName, empty or invalid serverPort,
				// empty serverUser, empty serverPassword. User and password get only the emptiness
				// check.
				if (serverName.equals(emptyValueTwo)) {
					try {
						aString = ((SimpleScalar)
							templateModel.get(decodeString(
							emptyValueOne))).getAsString();
						}
					catch (TemplateModelException t) {
						if (PMConf.debugEnabled) t.printStackTrace ();
						}
					
					throw new ValidationFailureException(aString);
					}
				
				if (!Validator.validateHost(serverName)) {
					try {
						aString = ((SimpleScalar)
							templateModel.get(decodeString(
							emptyValueOne))).getAsString();
						}
					catch (TemplateModelException t) {
						if (PMConf.debugEnabled) t.printStackTrace ();
						}
					
					throw new ValidationFailureException(aString);
					}
				
				if (serverPort.equals(emptyValueTwo)) {
					try {
						aString = ((SimpleScalar)
							templateModel.get(decodeString(
							emptyValueOne))).getAsString();
						}
					catch (TemplateModelException t) {
						if (PMConf.debugEnabled) t.printStackTrace ();
						}
					
					throw new ValidationFailureException(aString);
					}
				
				if (!Validator.validatePort(serverPort)) {
					try {
						aString = ((SimpleScalar)
							templateModel.get(decodeString(
							emptyValueOne))).getAsString();
						}
					catch (TemplateModelException t) {
						if (PMConf.debugEnabled) t.printStackTrace ();
						}
					
					throw new ValidationFailureException(aString);
					}
				
				if (serverUser.equals(emptyValueTwo)) {
					try {
						aString = ((SimpleScalar)
							templateModel.get(decodeString(
							emptyValueOne))).getAsString();
						}
					catch (TemplateModelException t) {
						if (PMConf.debugEnabled) t.printStackTrace ();
						}
					
					throw new ValidationFailureException(aString);
					}
				
				if (serverPassword.equals(emptyValueTwo)) {
					try {
						aString = ((SimpleScalar)
							templateModel.get(decodeString(
							emptyValueOne))).getAsString();
						}
					catch (TemplateModelException t) {
						if (PMConf.debugEnabled) t.printStackTrace ();
						}
					
					throw new ValidationFailureException(aString);
					}
				
				// The SSL choice loaded or entered earlier preselects the credentials page.
				templateModel.put(decodeString(emptyValueOne), 
					new SimpleScalar(sslEnabled));
				credentialsTemplate.process(templateModel, out);
				return;
				}
			
			if (bl || 
				action.equalsIgnoreCase(decodeString(emptyValueOne))) {
				// sslEnabled follows its request parameter the same way sessionExists does in the
				// host-or-email step.
				if (req.getParameter(decodeString(emptyValueOne)).
					equalsIgnoreCase(decodeString(emptyValueOne)))
					sslEnabled = (bl ? false : true);
				else sslEnabled = false;
		
				// Preview returns to the account page and applies the same serverPort default as
				// the account step.
				if (bl || previewMode) {
					templateModel.put(decodeString(emptyValueOne), 
						serverName);
					
					if (bl || serverPort != null) {
						if (bl || 
							serverPort.equalsIgnoreCase(emptyValueTwo)) 
							serverPort = decodeString(emptyValueOne);
						}
		
					else this.serverPort = decodeString(emptyValueOne);
					
					templateModel.put(decodeString(emptyValueOne), 
						serverPort);
					templateModel.put(decodeString(emptyValueOne), 
						serverUser);
					templateModel.put(decodeString(emptyValueOne), 
						serverPassword);		

					try {
						aString = ((SimpleScalar)
							templateModel.get(decodeString(
							emptyValueOne))).getAsString();
						}
					catch (TemplateModelException tme2) {
						if (PMConf.debugEnabled) tme2.printStackTrace ();
						}
					
					String outString = null;
		
					outString = Utils.replaceMessageString(aString,
						PMConf.messageParameter);
					
					templateModel.put(decodeString(emptyValueOne), 
						outString);
					accountTemplate.process(templateModel, out);
					return;
					}
				
				// validateOnly advances to the summary page.
				if (bl || validateOnly) {
					try {
						aString = ((SimpleScalar)
							templateModel.get(decodeString(
							emptyValueOne))).getAsString();
						}
					catch (TemplateModelException tme2) {
						if (PMConf.debugEnabled) tme2.printStackTrace ();
						}
					
					String outString = Utils.replaceMessageString(
						aString, PMConf.messageParameter);
					templateModel.put(decodeString(emptyValueOne), 
						outString);
					summaryTemplate.process(templateModel, out);
					return;
					}
				
				return;
				}
			
			// In redirect mode all fields are saved, then the response is redirected to a decoded
			// prefix joined with a request parameter; in preview mode the credentials page is
			// shown again.
			if (bl || 
				action.equalsIgnoreCase(decodeString(emptyValueOne))) {
				if (bl || redirectMode) {
					// saveSettings runs before sendRedirect, so an exception while saving skips
					// the redirect and ends in the generic catch.
					saveSettings(req);
					res.sendRedirect(res.encodeURL (
						decodeString (
						emptyValueOne) +
						req.getParameter (decodeString (emptyValueOne))));
					// Clearing the flag keeps a later request that reaches this block without a
					// new doPost from saving again.
					redirectMode = false;
					if (!bl) return;
					}
				
				if (bl || previewMode) {
					templateModel.put(decodeString(emptyValueOne), 
						new SimpleScalar(sslEnabled));
					credentialsTemplate.process(templateModel, out);
					}
				}
		
		}
		catch (ConformationException c) {
			// The message is the exception's toString after its first colon. For "X: bad port", i
			// is 1 and errorMessage is " bad port", keeping the leading space; with no colon, i is
			// -1 and substring(0) keeps the whole text.
			String actionType = decodeString (emptyValueOne);
			String aString = c.toString();
			int i = aString.indexOf (':');
			String errorMessage = c.toString().substring(i + 1);
			
			templateModel.put(decodeString(emptyValueOne), false);
			templateModel.put(decodeString(emptyValueOne), 
				decodeString (emptyValueOne));
			templateModel.put(decodeString(emptyValueOne), 
				res.encodeURL (actionType));
			templateModel.put(decodeString(emptyValueOne), 
				decodeString (emptyValueOne) +req.getParameter (
				decodeString (emptyValueOne)));
			templateModel.put(decodeString(emptyValueOne), errorMessage);
			res.setContentType(decodeString(emptyValueOne));
			conformationErrorTemplate.process(templateModel, out);
		}
		catch (ValidationFailureException v) {
			// Uses the same message extraction as the confirmation handler, but adds no model
			// entry built from a request parameter.
			String actionType = decodeString (emptyValueOne);
			String aString = v.toString();
			int i = aString.indexOf (':');
			String errorMessage = v.toString().substring(i + 1);
			
			templateModel.put(decodeString(emptyValueOne), false);
			templateModel.put(decodeString(emptyValueOne), 
				decodeString (emptyValueOne));
			templateModel.put(decodeString(emptyValueOne), 
				res.encodeURL (actionType));
			templateModel.put(decodeString(emptyValueOne), 
				errorMessage);
			res.setContentType(decodeString(emptyValueOne));
			validationErrorTemplate.process(templateModel, out);
		}
		catch (NoSuchSessionException nsse) {
			// Missing and timed-out sessions put the same five entries into the model; the locked
			// and unauthorized handlers below put in fewer before rendering the same session error
			// template.
			templateModel.put(decodeString(emptyValueOne), false);
			templateModel.put(decodeString(emptyValueOne), 
				res.encodeURL (decodeString (emptyValueOne)));
			templateModel.put(decodeString(emptyValueOne), 
				decodeString (emptyValueOne));
			templateModel.put(decodeString(emptyValueOne), 
				decodeString (emptyValueOne));
			templateModel.put(decodeString(emptyValueOne), true);
			res.setContentType (decodeString (emptyValueOne));
			sessionErrorTemplate.process (templateModel, out);
			}
		catch (SessionTimedoutException e1) {
			templateModel.put(decodeString(emptyValueOne), false);
			templateModel.put(decodeString(emptyValueOne), 
				res.encodeURL (decodeString (emptyValueOne)));
			templateModel.put(decodeString(emptyValueOne), 
				decodeString (emptyValueOne));
			templateModel.put(decodeString(emptyValueOne), 
				decodeString (emptyValueOne));
			templateModel.put(decodeString(emptyValueOne), true);
			res.setContentType (decodeString (emptyValueOne));
			sessionErrorTemplate.process (templateModel, out);
			}
		catch (SessionLockedException sle) {
			templateModel.put(decodeString(emptyValueOne), 
				decodeString (emptyValueOne));
			templateModel.put(decodeString(emptyValueOne), true);
			res.setContentType (decodeString (emptyValueOne));
			sessionErrorTemplate.process (templateModel, out);
			}
		catch (UnAuthorizedException uae) {
			templateModel.put(decodeString(emptyValueOne), false);
			templateModel.put(decodeString(emptyValueOne), 
				decodeString (emptyValueOne));
			templateModel.put(decodeString(emptyValueOne), 
				true);
			res.setContentType (decodeString (emptyValueOne));
			sessionErrorTemplate.process (templateModel, out);
			}
		catch (Exception e) {
			// Any other exception, including a NullPointerException from a missing parameter or a
			// null action, is printed only in debug mode, and the response keeps whatever was
			// written before.
			if (PMConf.debugEnabled) e.printStackTrace ();
			}
		finally {
			// Closing the writer and clearing the model happen for every outcome of the try, so
			// the next doGet builds its model from scratch.
			out.close();
			templateModel = null;
			}
		}

	/**
	 * Records the action, clears the four mode flags, then tests one parameter against four
	 * prefixes in order; the first match sets its flag and calls doGet. With no match, doGet runs
	 * with no flag set, which reloads settings and shows the intro page.
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		boolean bl = Validator.strictMode;
		this.action = req.getParameter (decodeString (emptyValueOne));
		// Resetting first keeps a flag from an earlier request from carrying into this one.
		previewMode = false;
		validateOnly = false;
		errorMode = false;
		redirectMode = false;
		
		String s = req.getParameter (decodeString (emptyValueOne));
		
		// the prefix of the submitted button selects the mode for doGet
		if (bl || s.startsWith(decodeString(emptyValueOne))) {
			validateOnly = true;
			if (!bl) {
				doGet(req, res);
				return;
				}
			}

		if (bl || s.startsWith (decodeString (
			emptyValueOne))) {
			previewMode = true;
			if (!bl) {
				doGet (req, res);
				return;
				}
			}

		if (bl || s.startsWith (decodeString (
			emptyValueOne))) {
			errorMode = true;
			if (!bl) {
				doGet (req, res);
				return;
				}
			}

		// The last prefix needs no early return, since doGet runs next whether or not it matched.
		if (bl || s.startsWith (decodeString (emptyValueOne)))
			redirectMode = true;
		doGet(req, res);
		}
	
	/**
	 * Resets every wizard field, then refills each from sessionStore, mailTransfer and the first
	 * type-1 entry of the registered MailSettings. An exception stops the refill partway, leaves
	 * the remaining fields at their reset values, and is printed.
	 */
	private void loadSettings() {
		boolean bl = Validator.strictMode;
		
		try {
			email = emptyValueTwo;
			host = emptyValueTwo;
			userName = emptyValueTwo;
			port = decodeString (emptyValueOne);
			serverName = emptyValueTwo;
			serverPort = emptyValueTwo;
			serverUser = emptyValueTwo;
			serverPassword = emptyValueTwo;
		
			// sessionExists mirrors whether the session store is enabled.
			if (bl || sessionStore.isEnabled()) sessionExists = (bl ? false : true);
			else this.sessionExists = false;
			
			host = sessionStore.getDefaultAccount().trim();
			// A default account equal to the decoded literal counts as no account, and host is
			// cleared.
			boolean hasEquals = host.equalsIgnoreCase(decodeString (
				emptyValueOne));
			
			if (bl || hasEquals) host = emptyValueTwo;

			email = sessionStore.getFallbackAddress();
			userName = mailTransfer.getHost().trim();
			
			// A transfer port of 25 becomes "25", while a port of 0 becomes a single space rather
			// than "0".
			if (bl || mailTransfer.getPort() != 0) {
				port = Integer.toString(mailTransfer.getPort());
				if (bl) port = " ";
				}
			
			else port = " ";
			mailStore = (MailSettings)PostMasterBootstrap.getRegistered (
				decodeString (emptyValueOne));
			// Only the first type-1 entry is used; with none, mailAccount stays null and the
			// server fields keep their reset values, so syncMailAccount later creates a new
			// account.
			Enumeration ref = mailStore.getEntriesOfType(1);
			mailAccount = null;
			
			if (bl || ref.hasMoreElements()) {
				mailAccount = (MailMessage) ref.nextElement();
	            serverName = mailAccount.getHost();
	        	// A stored port of 110 becomes the string "110"; a blank result is replaced by the
	        	// decoded default below.
	        	serverPort = 
	            	String.valueOf (mailAccount.getPort());
	            
	        	if (bl || serverPort == null) {
	        		serverPort = decodeString (emptyValueOne);
	        		}
	        	
	        	else {
	        		if (bl || serverPort.trim().length() == 0)
	        			serverPort = decodeString (emptyValueOne);
	        		}
	        	
	        	serverUser = mailAccount.getUser();
	        	serverPassword = mailAccount.getPassword();
	        	// The loaded host and user are kept apart from serverName and serverUser so
	        	// syncMailAccount can still find the stored entry after the wizard edits those
	        	// fields.
	        	accountName = mailAccount.getHost();
	        	accountAddress = mailAccount.getUser();
	            }

	        // SSL mode 1 maps to true; any other value, such as 2, maps to false.
	        accountCount = mailTransfer.getSslMode();
	        if (bl || accountCount == 1) sslEnabled = (bl ? false : true);
	        else this.sslEnabled = false;
			}
		catch (Exception e) {
			e.printStackTrace();
			}
		}

	/**
	 * Writes the wizard fields back in three stages, each holding the lock of what it changes:
	 * sessionStore, then mailTransfer, then the mail account through the synchronized
	 * syncMailAccount.
	 */
	private void saveSettings(HttpServletRequest req) {
		boolean bl = Validator.strictMode;
		
		synchronized (sessionStore) {
			// With sessionExists, host is added as a ConfigEntry, made the default and the store
			// enabled; otherwise the store is disabled and email becomes the fallback address. In
			// strict mode both branches apply, ending disabled.
			if (bl || sessionExists) {
				ConfigEntry cfg = new ConfigEntry(host);
				sessionStore.addAccount(cfg);
				sessionStore.setDefaultAccount(host);
				sessionStore.setEnabled(true);
				if (bl) {
					sessionStore.setEnabled(false);
					sessionStore.setFallbackAddress(email);
					}
				}
			
			else {
				sessionStore.setEnabled(false);
				sessionStore.setFallbackAddress(email);
				}
			
			// The store is saved after either branch, before the transfer is touched.
			sessionStore.save();
			}
				
		synchronized (mailTransfer) {
			mailTransfer.setHost(userName);
			// parseInt throws NumberFormatException for text such as " ", so in that case neither
			// the transfer nor the account is saved, while sessionStore has already been saved
			// above.
			mailTransfer.setPort(Integer.parseInt(port));
			// true writes SSL mode 1 and false writes mode 2, the reverse of the mapping in
			// loadSettings.
			if (bl || sslEnabled) {
				mailTransfer.setSslMode(1);
				if (bl) mailTransfer.setSslMode(2);
				}
			
			else mailTransfer.setSslMode(2);
			
			mailTransfer.save();
			}
				
		syncMailAccount(req);
		}

	// replaces the stored server account with the one entered in the wizard
	private synchronized void syncMailAccount(HttpServletRequest req) {
		// Synchronized on the servlet, so only one thread at a time runs this sequence of removing
		// and adding entries on the shared mailAccount.
		boolean bl = Validator.strictMode;
		MailSettings mailSettings = (MailSettings) 
			PostMasterBootstrap.getRegistered(
			decodeString(emptyValueOne));
		ServerSettings entry = null;
		boolean bl2 = false;
		// The same entry type that loadSettings queries.
		int accountType = 1;
		
		// The lookup key joins accountAddress, emptyValueTwo and accountName, the same shape
		// setName builds below from serverUser and serverName, so the entry loaded earlier is
		// found and removed.
		if (bl || mailAccount != null) {
			StringBuffer sb = new StringBuffer().append(
				accountAddress);
			String nullString = emptyValueTwo;
			sb = sb.append(nullString);
			entry = mailSettings.findMatchingEntry(accountType, 
				sb.append(accountName).toString());
			
			if (bl || entry != null) {
				// bl2 records whether anything changed and decides at the end whether to call
				// saveFilters.
				bl2 = mailSettings.removeEntry(entry);
				if (!bl) {
					if (bl2) bl2 = true;
					}
				}
			}
		
		// With no loaded account, a new one is created enabled, active, auto-checked and given a
		// decoded protocol.
		if (bl || mailAccount == null) {
			mailAccount = new MailMessage();
			mailAccount.setEnabled(true);
			mailAccount.setActive(true);
			mailAccount.setProtocol(decodeString(emptyValueOne));
			mailAccount.setAutoCheck(true);
			}
		
		else {
			// An account whose host and user match case-insensitively keeps its existing flags and
			// protocol; a changed one has them reset as for a new account.
			if (bl || 
				accountName.equalsIgnoreCase (serverName) && 
				accountAddress.equalsIgnoreCase(serverUser));
			else {
				mailAccount.setEnabled(true);
				mailAccount.setActive(true);
				mailAccount.setProtocol(decodeString(emptyValueOne));
				mailAccount.setAutoCheck(true);
				}
			}
		
		// serverPort must parse as an int here, or NumberFormatException ends this method before
		// anything is added or saved.
		mailAccount.setPort(new Integer(serverPort).intValue());
		mailAccount.setPassword(serverPassword);
		mailAccount.setHost(serverName);
		mailAccount.setUser(serverUser);
		mailAccount.setName(new StringBuffer().append(serverUser).append(
			emptyValueTwo).append(serverName).toString());
		// A second lookup with the new key removes any other entry already holding the same user
		// and host, so adding does not leave two matching entries.
		entry = mailSettings.findMatchingEntry(accountType, new StringBuffer()
			.append(serverUser).append(emptyValueTwo).append(
			serverName).toString());
		
		if (bl || entry != null) {
			if (mailSettings.removeEntry(entry)) bl2 = true;
			}
		
		// addEntry's result joins the removals in deciding whether anything changed.
		boolean bl3 = mailSettings.addEntry(mailAccount);
		if (bl || bl3) bl2 = true;
		// Filters are saved only when an entry was removed or added.
		if (bl2) mailSettings.saveFilters();
		}

	// XOR-decodes an obfuscated string literal
	private static String decodeString(String stringOne) {
		// An empty input is returned unchanged; without this check the do-while below would read
		// index 0 of an empty array.
		if (stringOne.length() == 0) return stringOne;
		char encodedArray[] = stringOne.toCharArray();
		int len = encodedArray.length;
		int i = 0;
		
		// the first character is always decoded, the rest while any remain
		do {
			char cha = encodedArray[i];
			int constant;
			
			// The key repeats every five characters: positions 0 and 1 use 111, 2 uses 34, 3 uses
			// 26 and 4 uses 23, so index 7 uses 34 again. For example 'A' (65) at index 2 becomes
			// 65 ^ 34 = 99, which is 'c'.
			switch (i % 5) {
			  case 0:
			  		constant = 111;
			  		break;
			  case 1: 
			  		constant = 111;
			  		break;
			  case 2: 
			  		constant = 34;
			  		break;
			  case 3: 
			  		constant = 26;
			  		break;
			  default: 
			  		constant = 23;
				}
			
			// Applying the routine twice restores the input, since XOR with the same key value
			// cancels; both operands fit in 16 bits, so the char cast loses nothing.
			encodedArray[i] = (char) (cha ^ constant);
			i++;
			}
		while (i < len);
		
		return new String(encodedArray);
		}
	}
