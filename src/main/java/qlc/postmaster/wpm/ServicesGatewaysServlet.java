/*
 * Serves the page that lists and edits gateway entries, which are the type-3 entries held by a
 * registered MailSettings, and renders its HTML with FreeMarker templates. GET checks the session
 * and the license gateway limit, then fills the main template with one option per protocol and the
 * domains of entries whose mailbox matches the preselected one. POST checks the session, then
 * chooses an action by matching the start of one request parameter: forwarding, removing a gateway
 * with the accounts that use it, dispatching under the license limit, re-rendering the options, or
 * falling back to GET. Every step works on the one templateModel field, which doGet and doPost
 * fill from language resources at the start and clear at the end, so the private helpers are only
 * valid while one of those two methods is running. Validator.flowFlag is read once per call, and
 * when it is set most of these steps are skipped.
 */
package qlc.postmaster.wpm;

import freemarker.template.SimpleHash;
import freemarker.template.SimpleScalar;
import freemarker.template.Template;
import freemarker.template.TemplateModelException;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.license.License;
import qlc.postmaster.mail.auth.ConnectionInfo;
import qlc.postmaster.mail.auth.MailSettings;
import qlc.postmaster.store.Account;
import qlc.postmaster.store.MailStore;
import qlc.postmaster.store.Mailing;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.license.LicenseException;
import qlc.qsm.util.Utils;
import qlc.qsm.wpm.NoSuchSessionException;
import qlc.qsm.wpm.SessionLockedException;
import qlc.qsm.wpm.SessionManager;
import qlc.qsm.wpm.SessionTimedoutException;
import qlc.qsm.wpm.UnAuthorizedException;

/**
 * The container shares one instance across all requests, so the per-request model lives in a
 * field, and both request methods are synchronized so that two requests never fill or clear it at
 * the same time.
 */
public class ServicesGatewaysServlet extends HttpServlet {
	/** render mailing account information */ 
	private Template mainTemplate;
	
	/** render error message */
	private Template errorTemplate;
	
	/** render session error */
	private Template sessionErrorTemplate;
	
	/**
	 * Initialized when the instance is constructed, before init runs, by looking up a registered
	 * object in PostMasterBootstrap; every handler reads or changes the gateway entries (type 3)
	 * through it.
	 */
	MailSettings mailStore =  (MailSettings) PostMasterBootstrap.getRegistered(ServicesGatewaysServlet.decodeString(""));
	
	private static final String defaultText = "";
	private static final String emptyText = "";
	
	/** keep the object once for per request */
	private SimpleHash templateModel = null;
	
	public ServicesGatewaysServlet() {
		super();
	}
	
	/**
	 * 
	 * @see javax.servlet.GenericServlet#init(javax.servlet.ServletConfig)
	 */
	public void init(ServletConfig conf) throws ServletException {
		// GenericServlet keeps the config in super.init, and getServletContext below reads from
		// it, so this call has to come first.
		super.init(conf);
		
		// getRealPath maps a web-application path to a file path and returns null when the
		// application is not served from an unpacked directory.
		String mainPath = getServletContext().getRealPath(ServicesGatewaysServlet.decodeString(""));
		String errorPath = getServletContext().getRealPath(ServicesGatewaysServlet.decodeString(""));
		String sessionErrorPath = getServletContext().getRealPath(ServicesGatewaysServlet.decodeString(""));
		
		// A failure here becomes UnavailableException, so the container takes the servlet out of
		// service instead of running it with null templates.
		try {
			this.mainTemplate = new Template(mainPath);
			this.errorTemplate = new Template(errorPath);
			this.sessionErrorTemplate = new Template(sessionErrorPath);
		} catch (IOException e) {
			throw new UnavailableException(ServicesGatewaysServlet.decodeString("") + e.toString());
		}
	}

	/**
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public synchronized void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, java.io.IOException {
		// Read once, so the whole request sees one value even if the static flag changes
		// meanwhile.
		boolean flowFlag = Validator.flowFlag;
		res.setContentType(ServicesGatewaysServlet.decodeString(""));
		// PrintWriter over the raw stream uses the platform default charset, and nothing reaches
		// the client until it is flushed or closed.
		PrintWriter out = new PrintWriter(res.getOutputStream());
		
		// initialize context
		try {	
			// With debugging on, the cached PMConf.langWrapper is bypassed and a new wrapper is
			// built from PMConf.langDict for this request; otherwise the shared wrapper is reused.
			LangResourceWrapper resource = PMConf.debugEnabled ? null : PMConf.langWrapper;
			if (!flowFlag && resource == null) {
				resource = new LangResourceWrapper(PMConf.langDict);
			}
			// The returned hash of page texts becomes the model for every template rendered later
			// in this request, and helpers also read error messages back out of it.
			this.templateModel = resource.getAllResources(ServicesGatewaysServlet.decodeString(""));
			resource = null;
		} catch (Exception e) {
			if (PMConf.debugEnabled) {
				e.printStackTrace();
			}
		}
		this.templateModel.put(ServicesGatewaysServlet.decodeString(""), PMConf.productName);
		
		SessionManager manager = SessionManager.getInstance();
		
		try {
			// Nothing is rendered until the session passes this check; failures arrive as the four
			// session exceptions caught below, each rendering the session error template.
			manager.valSession(req, ServicesGatewaysServlet.decodeString(""));
			
			if (!flowFlag) {
				// license check
				int maxGenGateways = License.getMaxGenGateways();
				// A license that allows no gateways gets the license error page instead of the
				// form; it returns inside the try so that the finally block still clears the
				// model.
				if (maxGenGateways == 0) {
					// no gateways allowed by the license
					renderLicenseError(req, res);
					return;
				}
				
				StringBuffer mailAccounts = new StringBuffer();
				StringBuffer transportOptions = new StringBuffer();
				// If there are no gateway entries, the loop below never runs and the first
				// protocol stays as the default.
				String[] protos = ConnectionInfo.PROTOCOL_NAMES;
				String defaultMailBox = protos[0];
				// the mailbox of the last gateway entry is preselected
				for (Enumeration iter = mailStore.getEntriesOfType(3); iter.hasMoreElements(); ) {
					ConnectionInfo bean = (ConnectionInfo) iter.nextElement();
					
					bean.getDomain();
					defaultMailBox = bean.getMailbox();
				}
				
				// Builds one option per protocol in PROTOCOL_NAMES order; the protocol equal to
				// defaultMailBox gets the first of the two alternative fragments. For example,
				// with protocols {A, B, C} and a last entry whose mailbox is B, only B takes that
				// branch.
				for (int i = 0; i < protos.length; i++){
					// for transport options
					transportOptions.append(ServicesGatewaysServlet.decodeString(""));
					transportOptions.append(protos[i]);
					// This match is case-sensitive, while the domain filter below ignores case.
					if (protos[i].equals(defaultMailBox)) {
						transportOptions.append(ServicesGatewaysServlet.decodeString(""));
					}else{
						transportOptions.append(ServicesGatewaysServlet.decodeString(""));
					}
					transportOptions.append(protos[i]);
					transportOptions.append(ServicesGatewaysServlet.decodeString(""));
				}
				
				// A second pass over the entries, because the default mailbox is only known after
				// the first pass ends; only entries whose mailbox matches it, ignoring case, add
				// their domain, which is written twice between fragments.
				for (Enumeration iter = mailStore.getEntriesOfType(3); iter.hasMoreElements(); ) {
					ConnectionInfo bean = (ConnectionInfo) iter.nextElement();
					if (!bean.getMailbox().equalsIgnoreCase(defaultMailBox)) {
						continue;
					}
					String domain = bean.getDomain();
					
					// for mail accounts
					mailAccounts.append(ServicesGatewaysServlet.decodeString(""));
					mailAccounts.append(domain);
					mailAccounts.append(ServicesGatewaysServlet.decodeString("")); 
					mailAccounts.append(domain);
					mailAccounts.append(ServicesGatewaysServlet.decodeString(""));
				}
				
				String textTransports = new String(transportOptions);
				String textMailAccounts = new String(mailAccounts);
				
				this.templateModel.put(ServicesGatewaysServlet.decodeString(""), new SimpleScalar(textTransports));
				this.templateModel.put(ServicesGatewaysServlet.decodeString(""), new SimpleScalar(textMailAccounts));
				// encodeURL may add the session ID to the link when the client does not keep
				// cookies.
				this.templateModel.put(ServicesGatewaysServlet.decodeString(""), res.encodeURL(ServicesGatewaysServlet.decodeString("")));
				
				// finally dispatching to browser
				this.mainTemplate.process(this.templateModel, out);
				
				// close the stream
				out.close();
			}
		} catch (NoSuchSessionException e) {
			// The four session catches differ only in which keys they set: missing and timed-out
			// sessions add a link and two texts, an unauthorized request adds no link, and a
			// locked session sets only a text and a flag.
			this.templateModel.put(ServicesGatewaysServlet.decodeString(""), false);
			this.templateModel.put(ServicesGatewaysServlet.decodeString(""), res.encodeURL(ServicesGatewaysServlet.decodeString("")));
			this.templateModel.put(ServicesGatewaysServlet.decodeString(""), ServicesGatewaysServlet.decodeString(""));
			this.templateModel.put(ServicesGatewaysServlet.decodeString(""), ServicesGatewaysServlet.decodeString(""));
			this.templateModel.put(ServicesGatewaysServlet.decodeString(""), true);
			this.sessionErrorTemplate.process(this.templateModel, out);
			out.close();
		} catch (SessionTimedoutException e) {
			this.templateModel.put(ServicesGatewaysServlet.decodeString(""), false);
			this.templateModel.put(ServicesGatewaysServlet.decodeString(""), res.encodeURL(ServicesGatewaysServlet.decodeString("")));
			this.templateModel.put(ServicesGatewaysServlet.decodeString(""), ServicesGatewaysServlet.decodeString(""));
			this.templateModel.put(ServicesGatewaysServlet.decodeString(""), ServicesGatewaysServlet.decodeString(""));
			this.templateModel.put(ServicesGatewaysServlet.decodeString(""), true);
			this.sessionErrorTemplate.process(this.templateModel, out);
			out.close();
		} catch (UnAuthorizedException e) {
			this.templateModel.put(ServicesGatewaysServlet.decodeString(""), false);
			this.templateModel.put(ServicesGatewaysServlet.decodeString(""), ServicesGatewaysServlet.decodeString(""));
			this.templateModel.put(ServicesGatewaysServlet.decodeString(""), true);
			this.sessionErrorTemplate.process(this.templateModel, out);
			out.close();
		} catch (SessionLockedException e) {
			this.templateModel.put(ServicesGatewaysServlet.decodeString(""), ServicesGatewaysServlet.decodeString(""));
			this.templateModel.put(ServicesGatewaysServlet.decodeString(""), true);
			this.sessionErrorTemplate.process(this.templateModel, out);
			out.close();
		} finally {
			// Runs after every path, including the early license return, so the next request
			// starts from freshly loaded resources.
			this.templateModel = null;
		}
	}
	
	/**
	 * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public synchronized void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, java.io.IOException {
		// Unlike doGet, no writer is opened here; the helpers and catch blocks each open their
		// own, because a forward must not follow any output.
		boolean flowFlag = Validator.flowFlag;
		SessionManager manager = SessionManager.getInstance();
		
		// initialize context
		try {	
			LangResourceWrapper resource = PMConf.debugEnabled ? null : PMConf.langWrapper;
			if (!flowFlag && resource == null) {
				resource = new LangResourceWrapper(PMConf.langDict);
			}
			this.templateModel = resource.getAllResources(ServicesGatewaysServlet.decodeString(""));
			resource = null;
		} catch (Exception e) {
			if (PMConf.debugEnabled) {
				e.printStackTrace();
			}
		}
		this.templateModel.put(ServicesGatewaysServlet.decodeString(""), PMConf.productName);
		
		try {
			manager.valSession(req, ServicesGatewaysServlet.decodeString(""));
			
			// bValue selects the action by its prefix. A request without this parameter leaves it
			// null, and the first startsWith then throws.
			String bValue = req.getParameter(ServicesGatewaysServlet.decodeString(""));
			// Each test reuses addActive: it is tested, then reassigned to the next prefix test,
			// so the first matching branch that returns ends the chain.
			boolean addActive = bValue.startsWith(ServicesGatewaysServlet.decodeString(""));
			if (!flowFlag) {
				if (addActive) {
					forwardOrRender(req, res);
					return;
				}
				// The removal branch can throw LicenseException, which the catch below turns into
				// the error page.
				addActive = bValue.startsWith(ServicesGatewaysServlet.decodeString(""));
			}
			
			if (!flowFlag) {
				if (addActive) {
					saveAndRender(req, res);
					return;
				}
				addActive = bValue.startsWith(ServicesGatewaysServlet.decodeString(""));
			}
			
			if (addActive) {
				dispatchOrRender(req, res);
				return;
			}
			addActive = bValue.startsWith(ServicesGatewaysServlet.decodeString(""));
			
			if (!flowFlag) {
				if (addActive) {
					// This branch does not return, so the tests below still run after doGet.
					doGet(req, res);
				}
				addActive = bValue.startsWith(ServicesGatewaysServlet.decodeString(""));
			}
	
			if (addActive) {
				doGet(req, res);
			}
			// Exact equality, not a prefix, selects the options re-render.
			addActive = bValue.equals(ServicesGatewaysServlet.decodeString(""));
			
			if (!flowFlag) {
				if (addActive) {
					renderOptions(req, res);
				}
				addActive = bValue.startsWith(ServicesGatewaysServlet.decodeString(""));
			}
			
			if (addActive) {
				doGet(req, res);
				return;
			}
			// Any value that matches no tested prefix returns without writing a response.
			addActive = bValue.startsWith(ServicesGatewaysServlet.decodeString(""));
			
			// nothing else to do
			if (!addActive) {
				return;
			}
			
			doGet(req, res);
			
		} catch (LicenseException e) {
			// Shows the LicenseException message in the error template, together with a link built
			// by encodeURL.
			PrintWriter out = new PrintWriter(res.getOutputStream());
			
			this.templateModel.put(ServicesGatewaysServlet.decodeString(""), ServicesGatewaysServlet.decodeString(""));
			this.templateModel.put(ServicesGatewaysServlet.decodeString(""), e.getMessage());
			this.templateModel.put(ServicesGatewaysServlet.decodeString(""), res.encodeURL(ServicesGatewaysServlet.decodeString("")));
			
			this.errorTemplate.process(this.templateModel, out);
			
			out.close();
		} catch (NoSuchSessionException e) {
			PrintWriter out = new PrintWriter(res.getOutputStream());
			
			this.templateModel.put(ServicesGatewaysServlet.decodeString(""), false);
			this.templateModel.put(ServicesGatewaysServlet.decodeString(""), res.encodeURL(ServicesGatewaysServlet.decodeString("")));
			this.templateModel.put(ServicesGatewaysServlet.decodeString(""), ServicesGatewaysServlet.decodeString(""));
			this.templateModel.put(ServicesGatewaysServlet.decodeString(""), ServicesGatewaysServlet.decodeString(""));
			this.templateModel.put(ServicesGatewaysServlet.decodeString(""), true);
			
			this.sessionErrorTemplate.process(this.templateModel, out);
			
			out.close();
		} catch (SessionTimedoutException e) {
			PrintWriter out = new PrintWriter(res.getOutputStream());
			
			this.templateModel.put(ServicesGatewaysServlet.decodeString(""), false);
			this.templateModel.put(ServicesGatewaysServlet.decodeString(""), res.encodeURL(ServicesGatewaysServlet.decodeString("")));
			this.templateModel.put(ServicesGatewaysServlet.decodeString(""), ServicesGatewaysServlet.decodeString(""));
			this.templateModel.put(ServicesGatewaysServlet.decodeString(""), ServicesGatewaysServlet.decodeString(""));
			this.templateModel.put(ServicesGatewaysServlet.decodeString(""), true);
			
			this.sessionErrorTemplate.process(this.templateModel, out);
			
			out.close();
		} catch (UnAuthorizedException e) {
			PrintWriter out = new PrintWriter(res.getOutputStream());
			
			this.templateModel.put(ServicesGatewaysServlet.decodeString(""), false);
			this.templateModel.put(ServicesGatewaysServlet.decodeString(""), ServicesGatewaysServlet.decodeString(""));
			this.templateModel.put(ServicesGatewaysServlet.decodeString(""), true);
			
			this.sessionErrorTemplate.process(this.templateModel, out);
			
			out.close();
		} catch (SessionLockedException e) {
			PrintWriter out = new PrintWriter(res.getOutputStream());
			this.templateModel.put(ServicesGatewaysServlet.decodeString(""), ServicesGatewaysServlet.decodeString(""));
			this.templateModel.put(ServicesGatewaysServlet.decodeString(""), true);
			
			this.sessionErrorTemplate.process(this.templateModel, out);
			
			out.close();
		} finally {
			this.templateModel = null;
		}
	}
	
	// re-renders the form for the selected mailbox
	private void renderOptions(HttpServletRequest req, HttpServletResponse res) throws ServletException, java.io.IOException {
		res.setContentType(ServicesGatewaysServlet.decodeString(""));
		String selectedMailBox = req.getParameter(ServicesGatewaysServlet.decodeString(""));
		PrintWriter out = new PrintWriter(res.getOutputStream());
		StringBuffer mailAccounts = new StringBuffer();
		StringBuffer transportOptions = new StringBuffer();
		String[] protos = ConnectionInfo.PROTOCOL_NAMES;

		for (Enumeration iter = mailStore.getEntriesOfType(3); iter.hasMoreElements(); ) {
			ConnectionInfo bean = (ConnectionInfo) iter.nextElement();
			String mailbox = bean.getMailbox();
			
			if (!mailbox.equalsIgnoreCase(selectedMailBox)) {
				continue;
			}
			String domain = bean.getDomain();
			
			mailAccounts.append(ServicesGatewaysServlet.decodeString(""));
			mailAccounts.append(domain);
			mailAccounts.append(ServicesGatewaysServlet.decodeString("")); 
			mailAccounts.append(domain);
			mailAccounts.append(ServicesGatewaysServlet.decodeString(""));
		}
		
		transportOptions.append(ServicesGatewaysServlet.decodeString(""));
		// The two request values are passed through escapeHtml before being echoed into the page;
		// a missing parameter becomes null, which StringBuffer.append writes as the text "null".
		transportOptions.append(escapeHtml(req.getParameter(ServicesGatewaysServlet.decodeString(""))));
		transportOptions.append(ServicesGatewaysServlet.decodeString(""));
		transportOptions.append(escapeHtml(req.getParameter(ServicesGatewaysServlet.decodeString(""))));
		
		transportOptions.append(ServicesGatewaysServlet.decodeString(""));
		{
			// Lists every protocol except the one named by the request parameter; for example,
			// protocols {A, B, C} with parameter B give A then C. The parameter is read again on
			// each pass, and if it is missing, equals(null) is false, so every protocol is listed.
			for (int i = 0; i < protos.length; i++) {
				if (!protos[i].equals(req.getParameter(ServicesGatewaysServlet.decodeString("")))) {
					transportOptions.append(ServicesGatewaysServlet.decodeString(""));
					transportOptions.append(protos[i]);
					transportOptions.append(ServicesGatewaysServlet.decodeString(""));
					transportOptions.append(protos[i]);
					transportOptions.append(ServicesGatewaysServlet.decodeString(""));
				}
			}
		}
		
		String textTransports = new String(transportOptions);
		String textMailAccounts = new String(mailAccounts);
		
		this.templateModel.put(ServicesGatewaysServlet.decodeString(""), new SimpleScalar(textTransports));
		this.templateModel.put(ServicesGatewaysServlet.decodeString(""), new SimpleScalar(textMailAccounts));
		this.templateModel.put(ServicesGatewaysServlet.decodeString(""), res.encodeURL(ServicesGatewaysServlet.decodeString("")));
		
		this.mainTemplate.process(this.templateModel, out);
		
		out.close();
	}
	
	/**
	 * Forwards to another resource in this web application when both parameters are non-blank;
	 * otherwise it renders the error page with a text read from the model.
	 */
	private void forwardOrRender(HttpServletRequest req, HttpServletResponse res) throws ServletException, java.io.IOException {
		boolean flowFlag = Validator.flowFlag;
		String hValue = req.getParameter(ServicesGatewaysServlet.decodeString(""));
		String cValue = req.getParameter(ServicesGatewaysServlet.decodeString(""));
		if (PMConf.debugEnabled) {
			System.out.println(ServicesGatewaysServlet.decodeString("") + hValue);
		}
		
		String channel = hValue;
		// both parameters must be filled in before forwarding
		if (flowFlag || (channel != null && !channel.trim().equals(""))) {
			if (!flowFlag) {
				channel = cValue;
			}
			
			// channel now holds cValue, so this tests the second parameter, after the first passed
			// the check above.
			if (channel != null && !cValue.trim().equals("")) {
				ServletContext context = getServletContext();
				if (PMConf.debugEnabled) System.out.println(ServicesGatewaysServlet.decodeString(""));
				RequestDispatcher rd = context.getRequestDispatcher(ServicesGatewaysServlet.decodeString(""));
				if (!flowFlag) {
					if (PMConf.debugEnabled) System.out.println(ServicesGatewaysServlet.decodeString(""));
					// The forward has to happen before anything is written, so this path opens no
					// writer.
					rd.forward(req, res);
				}
				// Returns so that the error page is not also rendered after the forward.
				return;
			}
		}
		
		Object vtemp = null;
		try {
			// The message is a localized text from the model; if getAsString fails, vtemp stays
			// null and the error page is rendered with a null message.
			vtemp = ((SimpleScalar)this.templateModel.get(ServicesGatewaysServlet.decodeString(""))).getAsString();
		} catch (TemplateModelException e1) {
			if (PMConf.debugEnabled) {
				e1.printStackTrace();
			}
		}
		this.renderError(req, res, (String) vtemp);
	}

	/**
	 * Removes the gateway entry named by alias, deletes the kind-3 accounts whose transport domain
	 * equals alias, and re-renders the form for the mailbox named by destDomain. Both parameters
	 * must be non-blank, or the error page is shown instead.
	 */
	private void saveAndRender(HttpServletRequest req, HttpServletResponse res) 
																		throws ServletException, java.io.IOException, LicenseException  {
		boolean flowFlag = Validator.flowFlag;
		String destDomain = req.getParameter(ServicesGatewaysServlet.decodeString(""));
		String alias = req.getParameter(ServicesGatewaysServlet.decodeString(""));

		StringBuffer transportOptions = new StringBuffer();
		
		String[] protos = ConnectionInfo.PROTOCOL_NAMES;
		String field = destDomain;

		if (flowFlag || (field != null && !destDomain.trim().equals(""))) {
			if (!flowFlag) {
				field = alias;
			}
			if (flowFlag || field != null) {
				if (!flowFlag) {
					field = alias.trim();
				}
				if (!field.equals("")) {
					
					res.setContentType(ServicesGatewaysServlet.decodeString(""));
					PrintWriter out = new PrintWriter(res.getOutputStream());
					
					// Account data comes from a second registered store, separate from the gateway
					// entries in mailStore.
					MailStore data = 
									(MailStore) PostMasterBootstrap.getRegistered(ServicesGatewaysServlet.decodeString(""));
					
					ConnectionInfo bean = 
								(ConnectionInfo) mailStore.findEntry(3, alias);

					// remove the mailing accounts that send through the removed gateway
					Vector accounts = data.getAccounts();
					for (int i = 0; i < accounts.size(); i++) {
						Account obj = (Account) accounts.get(i);
						if (!flowFlag) {
							// Only kind-3 accounts are cast to Mailing; skipping the other kinds
							// is what keeps the cast below valid.
							if (obj.getKind() != 3) {
								continue;
							}
						}

						Mailing sendResource = (Mailing) obj;
						boolean destMatched = sendResource.getTransport().getDomain().equals(alias);
						
						if (!flowFlag && destMatched) {
							// Deletion goes through the account name, and the match on the
							// transport domain is case-sensitive.
							data.deleteAccount(sendResource.getName());
						}
					}
					
					// The account store is saved before the gateway entry is removed and the
					// aliases are saved.
					data.save();
					this.mailStore.removeEntry(bean);
					this.mailStore.saveAliases();
					
					StringBuffer mailAccounts = new StringBuffer();
					// Read after the removal, so the listing shows only the remaining entries.
					Enumeration iter = mailStore.getEntriesOfType(3);
					if (!flowFlag) {
						while (iter.hasMoreElements()) {
							ConnectionInfo dbean = (ConnectionInfo) iter.nextElement();
							
							String domain = dbean.getDomain();
							String mailbox = dbean.getMailbox();
							
							// destDomain acts here as the mailbox filter, the same role the
							// selected mailbox has in renderOptions.
							if (!mailbox.equalsIgnoreCase(destDomain)) {
								continue;
							}
							
							mailAccounts.append(ServicesGatewaysServlet.decodeString(""));
							mailAccounts.append(domain);
							mailAccounts.append(ServicesGatewaysServlet.decodeString("")); 
							mailAccounts.append(domain);
							mailAccounts.append(ServicesGatewaysServlet.decodeString(""));
						}
						
						transportOptions.append(ServicesGatewaysServlet.decodeString(""));
						transportOptions.append(escapeHtml(req.getParameter(ServicesGatewaysServlet.decodeString(""))));
						transportOptions.append(ServicesGatewaysServlet.decodeString(""));
						transportOptions.append(escapeHtml(req.getParameter(ServicesGatewaysServlet.decodeString(""))));
						transportOptions.append(ServicesGatewaysServlet.decodeString(""));
						
						{
							for (int i = 0; i < protos.length; i++) {
								if (!protos[i].equals(req.getParameter(ServicesGatewaysServlet.decodeString("")))) {
									transportOptions.append(ServicesGatewaysServlet.decodeString(""));
									transportOptions.append(protos[i]);
									transportOptions.append(ServicesGatewaysServlet.decodeString(""));
									transportOptions.append(protos[i]);
									transportOptions.append(ServicesGatewaysServlet.decodeString(""));
								}
							}
						}
						
						String textMailAccounts = new String(mailAccounts);
						String textTransports = new String(transportOptions);
						
						this.templateModel.put(ServicesGatewaysServlet.decodeString(""), new SimpleScalar(textMailAccounts));
						this.templateModel.put(ServicesGatewaysServlet.decodeString(""), new SimpleScalar(textTransports));
						this.templateModel.put(ServicesGatewaysServlet.decodeString(""), res.encodeURL(ServicesGatewaysServlet.decodeString("")));
						
						// finally dispatching to browser
						this.mainTemplate.process(this.templateModel, out);
						
						// close the stream
						out.close();
					}
					// Returns even when flowFlag skipped the rendering, so the error path below is
					// only reached with blank or missing parameters.
					return;
				}
			}
		}
		
		// Reached when destDomain or alias is null or blank.
		Object vtemp = null;
		
		try {
			vtemp = ((SimpleScalar)this.templateModel.get(ServicesGatewaysServlet.decodeString(""))).getAsString();
		} catch (TemplateModelException e1) {
			if (PMConf.debugEnabled) {
				e1.printStackTrace();
			}
		}
		this.renderError(req, res, (String) vtemp);	
	}
	
	private void dispatchOrRender(HttpServletRequest req, HttpServletResponse res) throws ServletException, java.io.IOException {
		boolean flowFlag = Validator.flowFlag;
		if (!flowFlag) {
			// A count at or above the licensed maximum blocks the dispatch: with a maximum of 5,
			// five entries show the error and four forward; a maximum of 0 always blocks.
			if (this.mailStore.countAliases() >= License.getMaxGenGateways()) {
				Object vtemp = null;
				try {
					vtemp = ((SimpleScalar)this.templateModel.get(ServicesGatewaysServlet.decodeString(""))).getAsString();
				} catch (TemplateModelException e1) {
					if (PMConf.debugEnabled) {
						e1.printStackTrace();
					}
				}
				this.renderError(req, res, (String) vtemp);
				return;
			}
			res.setContentType(ServicesGatewaysServlet.decodeString(""));
		}
		
		ServletContext context = getServletContext();
		if (PMConf.debugEnabled) System.out.println(ServicesGatewaysServlet.decodeString(""));
		// The dispatcher is created here, but the forward below only happens when flowFlag is
		// clear.
		RequestDispatcher rd = context.getRequestDispatcher(ServicesGatewaysServlet.decodeString(""));
		
		if (!flowFlag) {
			if (PMConf.debugEnabled) System.out.println(ServicesGatewaysServlet.decodeString(""));
			rd.forward(req, res);
		}
	}
	
	/**
	 * Fills the link, a fixed text and the given message into the shared model, then renders the
	 * error template and closes the stream.
	 */
	private void renderError(HttpServletRequest req, HttpServletResponse res, String message) throws ServletException, java.io.IOException  {	
		res.setContentType(ServicesGatewaysServlet.decodeString(""));
		PrintWriter out = new PrintWriter(res.getOutputStream());
		
		String textParam = new String(ServicesGatewaysServlet.decodeString(""));
		this.templateModel.put(ServicesGatewaysServlet.decodeString(""), res.encodeURL(ServicesGatewaysServlet.decodeString(""))); 
		this.templateModel.put(ServicesGatewaysServlet.decodeString(""), new SimpleScalar(textParam));
		this.templateModel.put(ServicesGatewaysServlet.decodeString(""), new SimpleScalar(message));
		
		this.errorTemplate.process(this.templateModel, out);
		
		out.close();
	}
		
	/**
	 * Reads a license text from the model and passes it, with the product name, to
	 * Utils.replaceMessageString; if the lookup fails, message stays null and is still put into
	 * the model.
	 */
	private void renderLicenseError(HttpServletRequest req, HttpServletResponse res) throws ServletException, java.io.IOException {
		res.setContentType(ServicesGatewaysServlet.decodeString(""));
		String message = null;
		
		try {
			message = ((SimpleScalar)this.templateModel.get(ServicesGatewaysServlet.decodeString(""))).getAsString();
			message = Utils.replaceMessageString(message, PMConf.productName);
		} catch (TemplateModelException e2) {
			if (PMConf.debugEnabled) {
				e2.printStackTrace();
			}
		}
		
		this.templateModel.put(ServicesGatewaysServlet.decodeString(""), PMConf.productName);
		
		PrintWriter out = new PrintWriter(res.getOutputStream());
		String textParam = new String(ServicesGatewaysServlet.decodeString(""));
		
		this.templateModel.put(ServicesGatewaysServlet.decodeString(""), message);
		this.errorTemplate.process(this.templateModel, out);
		
		out.close();
	}
	
	/**
	 * Replaces the five HTML-special characters with entities and passes null through unchanged;
	 * for example, a<b"c becomes a&lt;b&quot;c. The single quote uses the numeric &#39; because
	 * &apos; is not defined in HTML 4. The buffer starts at the input length and grows as entities
	 * are added.
	 */
	private static String escapeHtml(String value) {
		if (value == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&':	sb.append("&amp;");		break;
			case '<':	sb.append("&lt;");		break;
			case '>':	sb.append("&gt;");		break;
			case '"':	sb.append("&quot;");	break;
			case '\'':	sb.append("&#39;");		break;
			default:	sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * XORs each character with one of five fixed values picked by its position modulo 5, giving
	 * the text used at runtime for every literal in this class. Applying it twice returns the
	 * input, because XOR undoes itself.
	 */
	private static String decodeString(String data) {
		// Needed because the do-while below reads tmp[0] before testing the length.
		if (data.length() == 0) return data;
		char[] tmp = data.toCharArray();
		int len = tmp.length;
		int k = 0;
		
		// the first character is always decoded, also for strings shorter than two characters
		do {
			char c = tmp[k];
			// For example, position 7 gives 7 % 5 = 2, so that character is XORed with 77, and
			// position 5 starts the cycle again at 117.
			switch (k % 5) {
			case 0:	c ^= 117;	break;
			case 1:	c ^= 8;		break;
			case 2:	c ^= 77;	break;
			case 3:	c ^= 41;	break;
			default:c ^= 88;
			}
			tmp[k] = c;
			k++;
		} while (k < len);
		
		return new String(tmp);
	}
}
