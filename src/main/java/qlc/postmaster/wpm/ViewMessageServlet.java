/*
 * Renders one e-mail message of a mailbox listing as an HTML page through FreeMarker templates.
 * init compiles four templates once; doGet, which doPost also uses, validates the session, reads
 * the message number, sort and folder state from the request and session, loads the MessageList
 * page that holds that message, finds it, and copies its headers, parts and many action links into
 * templateData. The message is then marked read and rendered with the page or list template.
 * Failures are mapped by exception type to the session-error or error template, and every string
 * constant passes through decryptLiteral before use.
 */
package qlc.postmaster.wpm;

import freemarker.template.SimpleHash;
import freemarker.template.SimpleList;
import freemarker.template.SimpleScalar;
import freemarker.template.Template;
import freemarker.template.TemplateModelException;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.mail.internet.InternetAddress;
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
import qlc.postmaster.store.MailStore;
import qlc.postmaster.mail.store.FolderFactory;
import qlc.postmaster.mail.store.MailFolder;
import qlc.postmaster.mail.store.MessageStore;
import qlc.postmaster.mail.store.MessageStoreException;
import qlc.postmaster.mail.store.StoreException;
import qlc.postmaster.wpm.list.MailMessage;
import qlc.postmaster.wpm.list.MessageContent;
import qlc.postmaster.wpm.list.MessageException;
import qlc.postmaster.wpm.list.MessageList;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.log.Logger;
import qlc.qsm.util.Utils;
import qlc.qsm.wpm.NoSuchSessionException;
import qlc.qsm.wpm.SessionLockedException;
import qlc.qsm.wpm.SessionManager;
import qlc.qsm.wpm.SessionTimedoutException;
import qlc.qsm.wpm.UnAuthorizedException;
import qlc.qsm.wpm.ValidationFailureException;

/**
 * One servlet instance serves every request, and the per-request state (templateData, sortOrder,
 * folderName) lives in instance fields that doGet overwrites at the start of each request.
 */
public class ViewMessageServlet extends HttpServlet {

//----------------------------------------------------------------------------
//Attribute
//----------------------------------------------------------------------------

	private SimpleHash templateData = null;
	/**
	 * Compiled once in init and reused; listTemplate serves one step value, sessionErrorTemplate
	 * the session failures, errorTemplate the validation, message and null-pointer failures.
	 */
	private Template errorTemplate, pageTemplate, sessionErrorTemplate, listTemplate;
	/**
	 * Substituted for a missing or rejected subject, recipient, Cc or sent date so the templates
	 * always get a non-null scalar.
	 */
	private static final String placeholderText = "";
	private static final String placeholderLabel = "";
	/**
	 * Both are read from the session on each request, given a default when absent, and passed to
	 * setAttribute on MailFolder stores and to MessageList.create.
	 */
	private String sortOrder;	
	private String folderName;	


//----------------------------------------------------------------------------
//Overridden methods
//----------------------------------------------------------------------------

/**
 * public void init(ServletConfig config) throws ServletException
 * ***************************************************************
 * Initialize the Servlet.  Loads the various templates used to
 * create HTML pages.
 */
	public void init(ServletConfig config) throws ServletException {
		super.init(config);

		// getRealPath returns null when the context cannot map a path to a file, such as when the
		// application runs from an unexpanded archive; the check below turns that into
		// UnavailableException so the container does not put the servlet in service.
		String pageTemplatePath = getServletContext().getRealPath(decryptLiteral(""));
		String listTemplatePath = getServletContext().getRealPath(decryptLiteral(""));
		String errorTemplatePath = getServletContext().getRealPath(decryptLiteral(""));
		String sessionErrorTemplatePath = getServletContext().getRealPath(decryptLiteral(""));

		if (pageTemplatePath == null || errorTemplatePath == null || sessionErrorTemplatePath == null) {

			throw new UnavailableException(decryptLiteral(""));
		}

		try {

			// An IOException while reading any of the template files aborts init with
			// UnavailableException carrying the exception text.
			listTemplate = new Template(listTemplatePath);
			pageTemplate = new Template(pageTemplatePath);
			errorTemplate = new Template(errorTemplatePath);
			sessionErrorTemplate = new Template(sessionErrorTemplatePath);
		}
		catch (IOException ioe) {

			throw new UnavailableException(decryptLiteral("") + pageTemplatePath + decryptLiteral("") + ioe.toString());
		}
	}

/**
 * public void doGet(HttpServletRequest request, HttpServletResponse response)
 *	   throws ServletException, IOException
 * ***************************************************************************
 * Generates a Web page showing the relevant data from an e-mail message.
 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) 
		throws ServletException, IOException {
		
		SessionManager smgr = SessionManager.getInstance();
		String accountLabel = null;
		// Stays 0 until the message number parameter is parsed below.
		int page = 0;
		
	//Load language resources and load sessionStatus resource into templateData
		try {

			LangResourceWrapper lrw = null;

			// Outside debug mode the shared wrapper from PMConf is reused; in debug mode, or when
			// none is configured, a new wrapper is built from the dictionary for this request.
			if (!Logger.debugOut) {

				lrw = PMConf.langWrapper;
			}

			if (lrw == null) {

				lrw = new LangResourceWrapper(PMConf.langDict);
			}

			templateData = new SimpleHash();
			// The returned hash becomes the template model, so every later put adds to the
			// localized resources.
			templateData = lrw.getAllResources(decryptLiteral(""));
			lrw = null;
		}
		catch (Exception ex) {

			// A failure here is only printed in debug mode and processing continues; later lookups
			// of localized messages may then raise NullPointerException, which the last catch
			// turns into the generic error page.
			if (Logger.debugOut) {

				ex.printStackTrace();
			}
		}
	
	//Process the request
		try {

			if (Logger.debugOut) {

				System.out.println(decryptLiteral(""));
			}

			// Request values echoed into the page are HTML-escaped first; escapeHtml passes null
			// through unchanged.
			templateData.put(decryptLiteral(""), escapeHtml(request.getParameter(decryptLiteral(""))));
			templateData.put(decryptLiteral(""), escapeHtml(request.getParameter(decryptLiteral(""))));

		//Validate session
			smgr.valSession(request, decryptLiteral(""));

		//Set values in the HttpSession object that is needed for the operation      	   
			HttpSession session = request.getSession(false);
			String strPage = request.getParameter(decryptLiteral(""));
			// The message number is required: a missing or non-numeric value makes parseInt throw
			// NumberFormatException, which none of the catch clauses below handle.
			page = Integer.parseInt(strPage);

			String sortType = request.getParameter(decryptLiteral(""));
			String sortDirection = request.getParameter(decryptLiteral(""));

			// Converts the 1-based message number to its 1-based list page; with a page size of
			// 20, message 45 gives 44/20 = 2, plus 1 = page 3, and messages 1 to 20 give page 1.
			int activePage = ((page-1)/MessageList.PAGE_SIZE)+1;
			String strActivePage = activePage + "";
			session.setAttribute(decryptLiteral(""), strActivePage);

			sortOrder = (String) session.getAttribute(decryptLiteral(""));
			if (sortOrder == null) {
			
				sortOrder = decryptLiteral("");
			}
		
			folderName = (String) session.getAttribute(decryptLiteral(""));
			if (folderName == null) {
			
				folderName = decryptLiteral("");
			}

			// Unknown or missing sort names fall back to date order inside mapSortType.
			int type = this.mapSortType(sortOrder);
	
		//Get non-volatile state information from the session object
			String accountName = (String) session.getAttribute(decryptLiteral(""));
			accountLabel = request.getParameter(decryptLiteral(""));

		//If the accountLabel is not selected then throw an exception
			if (accountLabel == null) {
			
				String message = null;
				
				try {
				
					// If the key is absent, get returns null and getAsString throws
					// NullPointerException, which is not caught here and reaches the outer
					// NullPointerException handler.
					message = ((SimpleScalar) templateData.get(decryptLiteral(""))).getAsString();
				}
				catch (TemplateModelException tme) {
			
					if (Logger.debugOut) {
				
						tme.printStackTrace();
					}
				}			
				
				throw new ValidationFailureException(message);
			}

			// Trimmed before it is compared and used as a folder label.
			accountLabel = accountLabel.trim();

		//Get the appropriate account or folder
			MailStore ms = (MailStore) PostMasterBootstrap.getRegistered(decryptLiteral(""));
			Account acct = ms.getAccount(accountName);

			MessageStore ivs = ms.getMessageStore(acct);
			// setAttribute is applied only to stores that are MailFolder instances.
			if (ivs instanceof MailFolder) {
			
				ivs.setAttribute(sortOrder, folderName);

			}

			MessageStore tvs = null;
			MessageStore folder = null;

			// A label equal to the literal, ignoring case, uses the account's own store; any other
			// label gets a new folder from FolderFactory carrying that label.
			if (accountLabel.equalsIgnoreCase(decryptLiteral(""))) {

				folder = ivs;
				tvs = ivs;
			}
			else {
			
				folder = FolderFactory.createFolder(acct);
				folder.setLabel(accountLabel);
				tvs = folder;
				if (tvs instanceof MailFolder) {
				
					folder.setAttribute(sortOrder, folderName);
				}
			}

		//Load the mail messages for the appropriate page
			MessageList msgList = MessageList.create(tvs, type, activePage,folderName);

		//Encode for passing in URLs         
			accountLabel = URLEncoder.encode(accountLabel);

		//Get the requested step
			String step = request.getParameter(decryptLiteral(""));
		
			MailMessage mail = null;

			if (step != null && step.equals(decryptLiteral(""))) {

				// Returns the adjusted message number, or -1 when no message is left to show.
				page = applyPageChange(session, msgList, accountName, page, accountLabel, sortType, sortDirection);
				System.out.println(decryptLiteral("") + page);
				
				// Forwarding happens before anything is written to the response, as
				// RequestDispatcher.forward requires; the finally block still clears templateData.
				if (page == -1) {

					forwardToPage(request, response);

					return;
				}
			
			//Reload the message list after the page change
				msgList.refresh();
			
			//Convert the message number into its page index
				int numAvailableMsgs = (page-1)/MessageList.PAGE_SIZE;
				int msgIndex = numAvailableMsgs + 1;
				System.out.println(decryptLiteral("") + msgIndex);

			//Reload the message list with the correct offset into the data set
				msgList = MessageList.create(folder, type, msgIndex, folderName);

			//Now load the desired message
				mail = msgList.findByStatus(page);
			}

			// Without a sortType parameter the message is looked up by number, replacing any
			// result of the step branch; only if that leaves no message is sortType used for a
			// name lookup.
			if (sortType == null) {
			
				mail = msgList.findByStatus(page);
			}
		
			if (mail == null) {

				mail = msgList.findByName(sortType);
			}
		
			// No matching message ends the request with the localized validation message on the
			// error page.
			if (mail == null) {

				String message = null;
				
				try {
				
					message = ((SimpleScalar) templateData.get(decryptLiteral(""))).getAsString();
				}
				catch (TemplateModelException tme) {
			
					if (Logger.debugOut) {
				
						tme.printStackTrace();
					}
				}			
				
				throw new ValidationFailureException(message);
			}
		
			MessageContent content = mail.getContent();
		
		//Put e-mail address of the 'From' user in the templateData hash 
			InternetAddress[] fromAdds = content.getFrom();
			String mailAdd = null;

			// Only the first From address is used: its personal name, or a single space when it
			// has none, followed by the address wrapped in literal text.
			if (fromAdds != null && fromAdds.length != 0) {
			
				mailAdd = fromAdds[0].getPersonal();

				if (mailAdd == null) {
			
					mailAdd = " ";
				}

				if (fromAdds[0].getAddress() != null) {
				
					mailAdd += decryptLiteral("") + fromAdds[0].getAddress() + "";
				}
			}

			// A null or empty From list gives a single space.
			if (fromAdds == null || fromAdds.length == 0) {
			
				mailAdd = " ";
			}

			mailAdd = Utils.replaceString(mailAdd, "", decryptLiteral(""));
			mailAdd = Utils.replaceString(mailAdd, "", decryptLiteral(""));
			templateData.put(decryptLiteral(""), new SimpleScalar(mailAdd));		
				
		//Put e-mail subject in the templateData hash
			String subject = content.getSubject();	
			
			if (subject == null) {
			
				subject = placeholderText;
			}

			// A subject starting with this literal prefix is treated like a missing one.
			if (subject.startsWith(decryptLiteral(""))) {
			
				subject = placeholderText;
			}

			subject = Utils.replaceString(subject, "", decryptLiteral(""));
			subject = Utils.replaceString(subject, "", decryptLiteral(""));

			subject = Utils.replaceString(subject, decryptLiteral(""), decryptLiteral(""));

			templateData.put(decryptLiteral(""), new SimpleScalar(subject));
			
		//Put the e-mail recipient in the templateData hash
			String mailToVal = content.getTo();
			
			if (mailToVal == null) {
			
				mailToVal = placeholderText;
			}

			// Same rule as the subject: a recipient starting with the literal prefix is replaced
			// by placeholderText.
			if (mailToVal.startsWith(decryptLiteral(""))) {

				mailToVal = placeholderText;
			}

			mailToVal = Utils.replaceString(mailToVal, decryptLiteral(""), decryptLiteral(""));
			templateData.put(decryptLiteral(""), new SimpleScalar(mailToVal));

			String mailCc = content.getCc();
			
			// Only a present Cc value gets the replacements; a missing one becomes
			// placeholderText.
			if (mailCc == null) {
			
				mailCc = placeholderText;
			}
			else {

				mailCc = Utils.replaceString(mailCc, "", decryptLiteral(""));
				mailCc = Utils.replaceString(mailCc, "", decryptLiteral(""));
			}

		//Put the CC recipient in the templateData hash
			templateData.put(decryptLiteral(""), new SimpleScalar(mailCc));

			String sentDate = content.getSentDate();
			if (sentDate == null) {
			
				sentDate = placeholderText;
			}

			if (Logger.debugOut) {
			
				System.out.println(decryptLiteral("") + sentDate);
			}

			templateData.put(decryptLiteral(""), new SimpleScalar(sentDate));

		//Split the message parameters into button names and button entries
			ArrayList paramList = content.getParts();
			// splitParts fills the two lists it is given, so both must be created empty before the
			// call.
			ArrayList buttonList = new ArrayList();	
			ArrayList buttonNameList = new ArrayList();	
			content.splitParts(paramList, buttonNameList, buttonList);

			if (Logger.debugOut) {
			
				System.out.println(decryptLiteral("") + buttonList.size());
			}

			String buttonNames = "";

			Iterator buttonItr = buttonNameList.iterator();	
			while (buttonItr.hasNext()) {

				if (Logger.debugOut) {
				
					System.out.println(decryptLiteral("") + buttonNames);
				}

				// The separator is appended after every name, including the last, so a non-empty
				// result always ends with it.
				buttonNames += ((String) buttonItr.next()) + decryptLiteral("");
			}

			SimpleList buttonSimpleList = new SimpleList();
			Iterator itr = buttonList.iterator();

			while (itr.hasNext()) {

				HashMap hMap = (HashMap) itr.next();
				// A map without this entry yields null, and URLEncoder.encode then throws
				// NullPointerException, ending in the generic error page.
				String strTemp = (String) hMap.get(decryptLiteral(""));

				SimpleHash tempHash = new SimpleHash();
				tempHash.put(decryptLiteral(""), strTemp);
				String idEnc = URLEncoder.encode(strTemp);

				if (Logger.debugOut) {
				
					System.out.println(decryptLiteral("") + idEnc);
				}

				// String.valueOf turns a missing sortType into the text "null" before encoding;
				// encodeUrl adds the session id to the link when the container needs it.
				tempHash.put(decryptLiteral(""),
							 response.encodeUrl(decryptLiteral("") + idEnc  + decryptLiteral("") +
												accountLabel + decryptLiteral("") + URLEncoder.encode(String.valueOf(sortType)) + decryptLiteral("") + 
												strPage + decryptLiteral("") + hMap.get(decryptLiteral(""))));

				buttonSimpleList.add(tempHash); 
			}

			templateData.put(decryptLiteral(""), new SimpleScalar(buttonNames));
			templateData.put(decryptLiteral(""), buttonSimpleList);
			templateData.put(decryptLiteral(""), new SimpleScalar(decryptLiteral("")));		
				
		//Encode the hidden form fields for use in the HTML page
			String msgId = mail.getUniqueId();
			String contType = mail.getContentType();
		 
			int msgStatus = mail.getIndex();
			int previousStatus;
			int nextStatus;          
			
			// Previous and next are 1-based neighbours of the message's index, -1 meaning none; in
			// a list of 5, index 1 gives previous -1 and next 2, index 5 gives previous 4 and next
			// -1.
			if (msgStatus - 1 > 0) {

				previousStatus = msgStatus - 1;
			}
			else {
			
				previousStatus = -1;
			}

			if (msgStatus + 1 <= msgList.getCount()) {		
			
				nextStatus = msgStatus + 1;
			}
			else {
			
				nextStatus = -1;
			}
				
			// A link is only put when its neighbour exists, so the template can test for the key.
			if (nextStatus != -1) {	//Next link available
			
				templateData.put(decryptLiteral(""),
					response.encodeUrl(decryptLiteral("") + 
										accountLabel + decryptLiteral("") + nextStatus + "" + buildQueryString(request)));
			}
			
			if (previousStatus != -1) { //Previous link available
			
				templateData.put(decryptLiteral(""),
					response.encodeUrl(decryptLiteral("") + 
										accountLabel + decryptLiteral("") + previousStatus + "" + buildQueryString(request)));
			}	
			
		//Build the links addressed to the sender
			InternetAddress[] from = fromAdds;	
			// If getFrom returned null, this dereference throws NullPointerException, which the
			// generic error handler renders.
			if (from.length != 0) {
		
				String user, add;
				user = from[0].getPersonal();
				if (user == null) {

					user = " ";
				}
		
				add = from[0].getAddress();
				if (add == null) {
			
					add = " ";
				}
		
				String sender = decryptLiteral("") + URLEncoder.encode(user) + decryptLiteral("") + 
								URLEncoder.encode(add) + decryptLiteral("") + URLEncoder.encode(accountLabel) + 
								decryptLiteral("") + URLEncoder.encode(strPage);
		
				// A null accountName also throws NullPointerException here; the matching account
				// name gets two sender links, any other gets one.
				if (accountName.equals(decryptLiteral(""))) {
				
					templateData.put(decryptLiteral(""),
						response.encodeUrl(decryptLiteral("") + sender +
						decryptLiteral("") + "" + buildQueryString(request)));
				
					templateData.put(decryptLiteral(""),
						response.encodeUrl(decryptLiteral("") + sender + 
						decryptLiteral("") + "" + buildQueryString(request)));
				}
				else {
				
					templateData.put(decryptLiteral(""),
						response.encodeUrl(decryptLiteral("") + sender + "" + buildQueryString(request)));
				} 
			}

		//Mark the message as read.
			mail.markRead();
		
			System.out.println(decryptLiteral(""));
			// Each action link carries the encoded label, message id and index, plus the two
			// parameters buildQueryString copies from the request.
			templateData.put(decryptLiteral(""),
				response.encodeUrl(decryptLiteral("") + 
								accountLabel + decryptLiteral("") + contType + decryptLiteral("") + msgId + 
								decryptLiteral("") + msgStatus + decryptLiteral("") + "" + buildQueryString(request)));

			templateData.put(decryptLiteral(""),
				response.encodeUrl(decryptLiteral("") + 
								accountLabel + decryptLiteral("") + msgId + decryptLiteral("") + msgStatus + decryptLiteral("") + "" + buildQueryString(request)));

			templateData.put(decryptLiteral(""),
				response.encodeUrl(decryptLiteral("") + 
								accountLabel + decryptLiteral("") + msgId + decryptLiteral("") + msgStatus + decryptLiteral("") + "" + buildQueryString(request)));

			templateData.put(decryptLiteral(""),
				response.encodeUrl(decryptLiteral("") + 
								accountLabel + decryptLiteral("") + msgId + decryptLiteral("") + msgStatus + decryptLiteral("") + "" + buildQueryString(request)));

			templateData.put(decryptLiteral(""),
				response.encodeUrl(decryptLiteral("") + 
								accountLabel + decryptLiteral("") + msgId + 
								"" + buildQueryString(request)));

			templateData.put(decryptLiteral(""),
				response.encodeUrl(decryptLiteral("") + 
								accountLabel + decryptLiteral("") + msgId + 
								decryptLiteral("") + msgStatus + decryptLiteral("") + "" + buildQueryString(request)));

		//passing original account name back to template
			System.out.println(decryptLiteral("") + accountLabel + decryptLiteral("") + 
							   URLDecoder.decode(accountLabel));
			// Decoded back to the label the user sent and escaped before it is echoed into the
			// page.
			templateData.put(decryptLiteral(""), escapeHtml(URLDecoder.decode(accountLabel)));

		// Finally, output the resulting HTML page to the browser.
			response.setContentType(decryptLiteral(""));
			// Closing the writer flushes the rendered page to the response stream.
			PrintWriter out = new PrintWriter(response.getOutputStream());
			String adv = step;
		
			// No step renders the message page; the step value matching the literal renders the
			// list template; any other step falls back to the message page.
			if (adv == null ){ 
		
				pageTemplate.process(templateData, out);
				out.close();
				return;   
			}   
		
			if (adv.equalsIgnoreCase( decryptLiteral("") )) {	
			
				// The button names are reformatted, newlines included, only for the list template.
				buttonNames = Utils.replaceString(buttonNames, decryptLiteral(""), decryptLiteral(""));
				buttonNames = Utils.replaceString(buttonNames, "\n", decryptLiteral(""));
		 
				templateData.put(decryptLiteral(""), new SimpleScalar(buttonNames));		
				listTemplate.process(templateData,out);	

				out.close();
				return;    
			}            
			pageTemplate.process(templateData, out);
			out.close();
		} catch(NoSuchSessionException e) {
			// Both session-expiry cases fill the same keys before rendering sessionErrorTemplate;
			// the locked case below sets only two.
			templateData.put(decryptLiteral(""), false); 
			templateData.put(decryptLiteral(""), response.encodeURL(decryptLiteral("")));
			templateData.put(decryptLiteral(""), decryptLiteral(""));
			templateData.put(decryptLiteral(""), decryptLiteral(""));
			templateData.put(decryptLiteral(""), true);
			
			response.setContentType(decryptLiteral(""));
			PrintWriter out = new PrintWriter(response.getOutputStream());
			sessionErrorTemplate.process(templateData, out);
			out.close();
		} catch(SessionTimedoutException e) {
			templateData.put(decryptLiteral(""), false); 
			templateData.put(decryptLiteral(""), response.encodeURL(decryptLiteral("")));
			templateData.put(decryptLiteral(""), decryptLiteral(""));
			templateData.put(decryptLiteral(""), decryptLiteral(""));
			templateData.put(decryptLiteral(""), true);
			
			response.setContentType(decryptLiteral(""));
			PrintWriter out = new PrintWriter(response.getOutputStream());
			sessionErrorTemplate.process(templateData, out);
			out.close();
		} catch(SessionLockedException e) {
			templateData.put(decryptLiteral(""), decryptLiteral(""));
			templateData.put(decryptLiteral(""), true);
			
			response.setContentType(decryptLiteral(""));
			PrintWriter out = new PrintWriter(response.getOutputStream());
			sessionErrorTemplate.process(templateData, out);
			out.close();
		} catch(ValidationFailureException e) {
			String st;
			templateData.put(decryptLiteral(""), false);
			templateData.put(decryptLiteral(""), decryptLiteral(""));
			templateData.put(decryptLiteral(""), response.encodeURL(decryptLiteral("") + accountLabel +
																		  "" + buildQueryString(request)));
		
		//Strip the exception class name in front of the message
			int firstColon = e.toString().indexOf(':');
			st = e.toString().substring(firstColon + 1);
			templateData.put(decryptLiteral(""), st);
			templateData.put(decryptLiteral(""), decryptLiteral(""));
		
			response.setContentType(decryptLiteral(""));
			PrintWriter out = new PrintWriter(response.getOutputStream());
			errorTemplate.process(templateData, out);
			out.close();
		} catch(MessageException e) {
			e.printStackTrace();
			templateData.put(decryptLiteral(""), false);
			templateData.put(decryptLiteral(""), decryptLiteral(""));
			templateData.put(decryptLiteral(""), response.encodeURL(decryptLiteral("") + accountLabel +
																		  "" + buildQueryString(request)));

			String message = null;
			
			try {
			
				// A NullPointerException raised in this handler is not caught by the sibling
				// NullPointerException clause and leaves doGet.
				message = ((SimpleScalar) templateData.get(decryptLiteral(""))).getAsString();
			}
			catch (TemplateModelException tme) {
		
				if (Logger.debugOut) {
			
					tme.printStackTrace();
				}
			}			
			
			templateData.put(decryptLiteral(""), message);
			templateData.put(decryptLiteral(""), decryptLiteral(""));
		
			response.setContentType(decryptLiteral(""));
			PrintWriter out = new PrintWriter(response.getOutputStream());
			errorTemplate.process(templateData, out);
			out.close();
		} catch(StoreException storeError) { 
		} catch(MessageStoreException se) { 
		} catch(NullPointerException ne) {

			// Built in a fresh hash, so rendering does not depend on templateData, which may
			// itself be the null that raised the exception.
			SimpleHash errorData = new SimpleHash();
			errorData.put(decryptLiteral(""), PMConf.errorPageTitle); 
			errorData.put(decryptLiteral(""), false); 
			errorData.put(decryptLiteral(""), decryptLiteral(""));
			errorData.put(decryptLiteral(""), decryptLiteral(""));
			errorData.put(decryptLiteral(""), response.encodeURL(decryptLiteral("") + accountLabel +
																			"" + buildQueryString(request)));
			errorData.put(decryptLiteral(""), decryptLiteral(""));

			response.setContentType(decryptLiteral(""));
			PrintWriter out = new PrintWriter(response.getOutputStream());
			errorTemplate.process(errorData, out);
			out.close();
		} catch(UnAuthorizedException e) {
			// Only the stack trace is printed; nothing is written to the response.
			e.printStackTrace();
			return;
		} finally {
			// Clears the per-request model on every exit path, including the forward and the early
			// returns.
			templateData = null;
		}
	}
	/**
	 * POST requests are handled exactly like GET.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) 
			throws ServletException, IOException {
			doGet(request, response);
	}

/**
 * private int mapSortType(String sortType)
 * ***************************************************************
 * Maps the sort order name kept in the session to a sort type code.
 */
	private int mapSortType(String sortType) {
		
		// Date order is the result for null, for the name that maps to it, and for any
		// unrecognized name.
		int type = MessageList.SORT_DATE;
		
		if (sortType == null) {
		
			sortType = decryptLiteral("");
		}

		if (sortType.equals(decryptLiteral(""))) {
		
			return MessageList.SORT_SUBJECT;
		}

		if (sortType.equals(decryptLiteral(""))) {
		
			return MessageList.SORT_SENDER;
		}

		if (sortType.equals(decryptLiteral(""))) {
		
			return MessageList.SORT_DATE;
		}

		if (sortType.equals(decryptLiteral(""))) {
		
			return MessageList.SORT_SIZE;
		}

		return type;
	}

/**
 * private int applyPageChange(HttpSession session, MessageList msgList, String
 * accountName, int page, String folderName, String sortType, String sortDirection)
 * throws ValidationFailureException, MessageStoreException
 * ***************************************************************
 * Applies the requested change to the current message and returns the adjusted
 * message number, or -1 if no message is left.
 */
	private int applyPageChange(HttpSession session, MessageList msgList, 
								String accountName, int page, String folderName,	
								String sortType, String sortDirection)	
		throws ValidationFailureException, MessageStoreException {
	  // Builds a folder from the account with a fixed label as the target for addMessage; failing
	  // to create it becomes a ValidationFailureException with a localized message.
	  MailStore ms = (MailStore) PostMasterBootstrap.getRegistered(decryptLiteral(""));
	  String message = null;
	  
	  Account acct = ms.getAccount(accountName);
	  
	  MessageStore folder = null;
	  try {
		folder = FolderFactory.createFolder(acct);
		folder.setLabel(decryptLiteral(""));
	  } catch(StoreException e) { 
		e.printStackTrace();
		try {
		
			message = ((SimpleScalar) templateData.get(decryptLiteral(""))).getAsString();
		}
		catch (TemplateModelException tme) {
		
			if (Logger.debugOut) {
			
				tme.printStackTrace();
			}
		}			
		
		throw new ValidationFailureException(message);
	  }

	  try {
		// This folderName parameter hides the field; doGet passes the URL-encoded account label.
		// The matching label transfers within the list, any other label adds the message to the
		// new folder.
		if (folderName.equals(decryptLiteral(""))) {

		  if (!msgList.transfer(sortType, sortDirection)) {

			  try {
			
				message = ((SimpleScalar) templateData.get(decryptLiteral(""))).getAsString();
			  }
			  catch (TemplateModelException tme) {
		
				if (Logger.debugOut) {
			
					tme.printStackTrace();
				}
			  }			

			  throw new ValidationFailureException(message);
			}
		} else {
			msgList.addMessage(folder, sortType);
		}

	  } catch(MessageStoreException mstoreE) { 
		   mstoreE.printStackTrace();
		   try {
			
		       message = ((SimpleScalar) templateData.get(decryptLiteral(""))).getAsString();
			}
			catch (TemplateModelException tme) {
		
				if (Logger.debugOut) {
			
					tme.printStackTrace();
				}
			}			

			throw new ValidationFailureException(message);
	  }
      
	//Step back when the message number is past the end of the list
      int __count = msgList.getCount();
	  // With a count of 5, message 5 steps back to 4 and message 3 stays 3; in a list of 1,
	  // message 1 becomes 0, and anything not above 0 returns -1.
	  if (page >= __count) {

		page--;
      }
      
	  if (page > 0) {
      
		return page;
	  }
	  
	return -1;
	}

/**
 * private void forwardToPage(HttpServletRequest request, HttpServletResponse response)   
 *			 throws ServletException, IOException                                     
 * ***************************************************************
 * This method forwards the request to another page.
 */
	private void forwardToPage(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {
		// Forwards to a fixed path in this context.
		getServletContext().getRequestDispatcher(decryptLiteral("")).forward(request, response);
	}
	
	private String buildQueryString(HttpServletRequest req) {
		// Copies two request parameters into an encoded query string; a missing parameter becomes
		// the text "null" through String.valueOf.
		String queryString = decryptLiteral("") + 
							 URLEncoder.encode(String.valueOf(req.getParameter(decryptLiteral("")))) +
							 decryptLiteral("") + URLEncoder.encode(String.valueOf(req.getParameter(decryptLiteral(""))));
		return queryString;
	}

	/**
	 * Escapes the five HTML-special characters one at a time, so an existing entity is escaped
	 * again; a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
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
	 * XORs each character with one of five key values chosen by its position modulo 5; the length
	 * is kept, and applying it twice returns the input.
	 */
	static private String decryptLiteral(String enc)
	{	char[] encArr =enc.toCharArray();
		int len= encArr.length;
		for(int i=0; i < len; i++)
		{	int ikey=0;
			switch(i%5)
			{
				case 0:ikey=52;break;
				case 1:ikey=54;break;
				case 2:ikey=85;break;
				case 3:ikey=13;break;
				default:ikey=11;
			}
			encArr[i]=(char)(encArr[i] ^ ikey);
		}
		return new String(encArr);
    	}
}
