/*
 * Serves one attachment of a stored mail message as a raw download for a web-mail session. doGet
 * loads language resources into a template model, checks the session, reads the folder, position,
 * message and attachment parameters, and builds a message list for the folder. It then finds the
 * message by name and scans its attachment parts for the requested ID, streaming the matching part
 * with its own content type and disposition. Session and validation failures render one of the two
 * FreeMarker templates loaded in init, while store, messaging and number errors write a short
 * fixed reply. String literals pass through decodeString before use.
 */
package qlc.postmaster.wpm;

import freemarker.template.SimpleHash;
import freemarker.template.SimpleScalar;
import freemarker.template.Template;
import freemarker.template.TemplateModelException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.mail.MessagingException;
import javax.mail.Part;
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

public class ShowAttachmentServlet extends HttpServlet
{
	/**
	 * Template data for the current request; doGet rebuilds it at the start of each call and the
	 * finally block sets it back to null.
	 */
	private SimpleHash model = null;
	/**
	 * errorTemplate renders validation failures and pageTemplate renders session failures; both
	 * are read once in init and reused by every request.
	 */
	private Template errorTemplate;
	private Template pageTemplate;
	/**
	 * Appended to pageNumber so the int is stored in the session as a String.
	 */
	private static final String EMPTY = "";

	/**
	 * getRealPath returns null when the context cannot map a path to the file system, and the
	 * UnavailableException then keeps the servlet out of service; an IOException while reading
	 * either template is turned into the same exception with its text appended.
	 */
	public void init(ServletConfig config) throws ServletException
	{
		super.init(config);
		String realPathOfErrorTemplate = getServletContext().getRealPath( decodeString("") );
		String realPathOfTemplate = getServletContext().getRealPath( decodeString("") );

		if( (realPathOfErrorTemplate == null) || (realPathOfTemplate == null) )
			throw new UnavailableException( decodeString("") );

		try
		{
			this.errorTemplate = new Template( realPathOfErrorTemplate );
			this.pageTemplate = new Template( realPathOfTemplate );
		}
		catch(IOException ex)
		{
			throw new UnavailableException( decodeString("") + ex.toString() );
		}
	}

	/**
	 * These four fields are filled from the session and the request in doGet and passed to
	 * MessageList.create; they hold the values of the latest request.
	 */
	private String filter;
	private String sortField;
	private int sortMode;
	private int pageNumber = 1;

	public void doGet(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException
	{
		SessionManager sessionManager = SessionManager.getInstance();
		String folderName = null;

		try {
			LangResourceWrapper resourceWrapper = null;
			// In debug mode the shared PMConf.langWrapper is skipped, so a wrapper is built from
			// PMConf.langDict on every request; otherwise one is built only when the shared
			// wrapper is null.
			if (!Logger.debugOut)
				resourceWrapper = PMConf.langWrapper;
			if (resourceWrapper == null)
				resourceWrapper = new LangResourceWrapper(PMConf.langDict);

			model = new SimpleHash();
			// The SimpleHash from the previous line is replaced by the wrapper's result; any
			// exception here is only printed in debug mode and processing continues with the model
			// as last assigned.
			model = resourceWrapper.getAllResources( decodeString("") );
		} catch (Exception e) {
			if (Logger.debugOut)
				e.printStackTrace();
		}

		model.put( decodeString(""), PMConf.templateInfo );

		try
		{
		try
		{
			sessionManager.valSession(request, decodeString("") );
			// getSession(false) never creates a session, so this step depends on valSession having
			// accepted the request first.
			HttpSession session = request.getSession(false);
			String userName = (String) session.getAttribute( decodeString("") );

			folderName = request.getParameter( decodeString("") );
			// A missing folder parameter ends the request with a ValidationFailureException whose
			// text is a localized message taken from the model.
			if (folderName == null)
			{
				String folderString = null;
				try
				{
					folderString = ( (SimpleScalar)model.get( decodeString("") ) ).getAsString();
				}
				catch (TemplateModelException ex100)
				{
					if (Logger.debugOut)
						ex100.printStackTrace();
				}
				throw new ValidationFailureException(folderString);
			}
			else
				folderName = folderName.trim();

			String sp = request.getParameter( decodeString("") );
			String messageID = request.getParameter( decodeString("") );

			// The start position is required in the same way as the folder name.
			if (sp == null)
			{
				String spageString = null;
				try
				{
					spageString = ( (SimpleScalar)model.get( decodeString("") ) ).getAsString();
				}
				catch (TemplateModelException ex21)
				{
					if (Logger.debugOut)
						ex21.printStackTrace();
				}
				throw new ValidationFailureException(spageString);
			}
			else
				sp = sp.trim();

			this.filter = (String) session.getAttribute( decodeString("") );
			this.sortField = (String) session.getAttribute( decodeString("") );

			if (this.sortField == null)
				this.sortField = decodeString("");

			this.sortMode = toSortMode(filter);

			// Converts a 1-based message position into a 1-based page number; if PAGE_SIZE were
			// 20, sp "41" gives 40/20+1 = 3 and sp "20" gives 19/20+1 = 1. A non-numeric value
			// throws NumberFormatException, which gets the plain-text reply below.
			this.pageNumber = (Integer.parseInt(sp ) -1 ) / MessageList.PAGE_SIZE +1;
			session.setAttribute( decodeString(""), this.pageNumber + EMPTY );

			// only checks that the parameter is numeric
			Integer.parseInt( request.getParameter( decodeString("") ) );

			// URLDecoder.decode throws on a null argument; that is swallowed here, so a missing
			// parameter leaves attachmentIDString null.
			String attachmentIDString = request.getParameter( decodeString("") );
			try
			{
				attachmentIDString = URLDecoder.decode(attachmentIDString);
			}
			catch(Exception ex)
			{
			}

			MailStore mailStore = (MailStore)
				PostMasterBootstrap.getRegistered( decodeString("") );

			Account account = mailStore.getAccount(userName);
			MessageStore messageStore = mailStore.getDefaultStore(account);
			MessageStore messageStore1 = null;
			MessageList messageList;
			// One folder name, compared case-insensitively, uses the account's default store
			// directly; any other name opens a store from FolderFactory, selects the folder and
			// applies the filter and sort only when that store is a MailFolder.
			if (folderName.equalsIgnoreCase( decodeString("") ))
				messageList = MessageList.create(messageStore, sortMode, pageNumber, sortField);
			else
			{
				MessageStore messageStore2 = FolderFactory.create(account);
				messageStore2.selectFolder(folderName);
				messageStore1 = messageStore2;
				if (messageStore1 instanceof MailFolder)
					messageStore2.setFilter(filter, sortField);
				messageList = MessageList.create(messageStore1,
											sortMode, pageNumber,
											sortField);
			}
			// A name not found in the built list ends the request as a validation failure with a
			// localized message.
			MailMessage mailMessage = messageList.findByName(messageID);
			if (mailMessage == null)
			{
				String mailMessageString = null;
				try
				{
					mailMessageString = ( (SimpleScalar)model.get( decodeString("") ) ).getAsString();
				}
				catch (TemplateModelException ex1)
				{
					if (Logger.debugOut)
						ex1.printStackTrace();
				}
				throw new ValidationFailureException(mailMessageString);
			}
			MessageContent messageContent = mailMessage.getContent();
			ArrayList v1 = messageContent.getParts();

			ArrayList v2 = new ArrayList();
			// v2 receives the maps the loop below scans, each cast to HashMap; the second list is
			// passed in and then dropped.
			messageContent.splitParts(v1, new ArrayList(), v2);
			Iterator attachIt = v2.iterator();
			//scan parts, find the requested attachment in the parts of the whole mailMessage...
			while (attachIt.hasNext())
			{
				HashMap map = (HashMap) attachIt.next();

				// equals is called on the stored ID, so a null request ID matches nothing and the
				// response body stays empty.
				if ( map.get( decodeString("") ).equals( attachmentIDString ) )
				{
					Part part = (Part) map.get( decodeString("") );

					String contentType = part.getContentType();
					String contentDisposition = part.getDisposition();

					//Content-Type ggf. um die Anhangskennung ergaenzen
					int paramPos;
					// When the searched parameter is missing from the content type, a parameter
					// carrying the attachment ID is appended.
					paramPos = contentType.indexOf( decodeString("") );
					if (paramPos == -1)
						contentType = contentType + decodeString("") + decodeString("") + attachmentIDString;

					//Content-Disposition ggf. um die Anhangskennung ergaenzen (geprueft wird der Content-Type)
					paramPos = contentType.indexOf( decodeString("") );
					if (paramPos == -1)
						contentDisposition = contentDisposition + decodeString("") + decodeString("") + attachmentIDString;

					// toHeaderValue flattens line breaks so header values built from part data and
					// the request's attachment ID stay on one header line.
					response.setContentType( toHeaderValue(contentType) );
					response.setHeader( decodeString(""), toHeaderValue(contentDisposition) );

					OutputStream outputStream = response.getOutputStream();
					// Copies the part's body to the client; closing the stream commits the
					// response.
					Utils.copyStream( part.getInputStream(), outputStream );
					outputStream.close();
				}
			}
		}
		catch (NoSuchSessionException ex)
		{
			// The missing-session and timed-out branches fill the same model entries and render
			// pageTemplate; encodeURL can carry the session ID in the URL when cookies are off.
			response.setContentType( decodeString("") );
			PrintWriter out = new PrintWriter( response.getOutputStream() );
			model.put( decodeString(""), false );
			model.put( decodeString(""), response.encodeURL(decodeString("")) );
			model.put( decodeString(""), decodeString("") );
			model.put( decodeString(""), decodeString("") );
			model.put( decodeString(""), true );
			pageTemplate.process(model, out);
			out.close();
		}
		catch(SessionTimedoutException ex)
		{
			response.setContentType( decodeString("") );
			PrintWriter out = new PrintWriter( response.getOutputStream() );
			model.put( decodeString(""), false );
			model.put( decodeString(""), response.encodeURL(decodeString("")) );
			model.put( decodeString(""), decodeString("") );
			model.put( decodeString(""), decodeString("") );
			model.put( decodeString(""), true );
			pageTemplate.process(model, out);
			out.close();
		}
		catch(SessionLockedException ex)
		{
			// A locked session renders the same page with fewer entries set.
			response.setContentType( decodeString("") );
			PrintWriter out = new PrintWriter( response.getOutputStream() );
			model.put( decodeString(""), decodeString("") );
			model.put( decodeString(""), true );
			pageTemplate.process(model, out);
			out.close();
		}
		catch(MessageException ex)
		{
			// This branch and the three after it print the stack trace only in debug mode and
			// write a single fixed line instead of a template.
			if (Logger.debugOut)
				ex.printStackTrace();
			response.setContentType( decodeString("") );

			PrintWriter out = new PrintWriter( response.getOutputStream() );
			out.println( decodeString("") );
			out.close();
		}
		catch(NumberFormatException ex)
		{
			if (Logger.debugOut)
				ex.printStackTrace();
			response.setContentType( decodeString("") );

			PrintWriter out = new PrintWriter( response.getOutputStream() );
			out.println( decodeString("") );
			out.close();
		}
		catch(StoreException ex)
		{
			if (Logger.debugOut)
				ex.printStackTrace();
			response.setContentType( decodeString("") );

			PrintWriter out = new PrintWriter( response.getOutputStream() );
			out.println( decodeString("") );
			out.close();
		}
		catch (MessagingException ex)
		{
			if (Logger.debugOut)
				ex.printStackTrace();
			response.setContentType( decodeString("") );

			PrintWriter out = new PrintWriter( response.getOutputStream() );
			out.println( decodeString("") );
			out.close();
		}
		catch(ValidationFailureException ex)
		{
			response.setContentType( decodeString("") );
			PrintWriter out = new PrintWriter( response.getOutputStream() );
			model.put( decodeString(""), false );
			model.put( decodeString(""), decodeString("") );
			model.put( decodeString(""), response.encodeURL( decodeString("") + folderName) );
			// Throwable.toString gives "ClassName: message", so the text after the first colon is
			// kept, leading space included; with no colon indexOf returns -1 and substring(0)
			// keeps the whole string.
			String ss = ex.toString();
			int iPos = ss.toString().indexOf(':');
			ss=ss.substring(iPos+1);
			model.put( decodeString(""), ss );
			errorTemplate.process(model, out);
			out.close();
		}
		catch(UnAuthorizedException ex)
		{
			// An unauthorized request only prints a stack trace and writes no body.
			ex.printStackTrace();
		}

		}
		finally
		{
			// Runs even when an exception escapes, so no request's model outlives it.
			model = null;
		}
	}

	/**
	 * Null passes through unchanged; "a\r\nb" becomes "a  b", with one space for each removed
	 * character.
	 */
	private static String toHeaderValue(String value)
	{
		if (value == null)
			return null;
		return value.replace('\r', ' ').replace('\n', ' ');
	}

	/**
	 * Maps the filter string to one of four SORT constants; null is first replaced by a default
	 * string, and any unmatched value gives SORT_DATE.
	 */
	private int toSortMode(String filterString)
	{
		if (filterString == null)
			filterString = decodeString("");

		if (filterString.equals( decodeString("") ))
			return MessageList.SORT_SUBJECT;
		if (filterString.equals( decodeString("") ))
			return MessageList.SORT_SENDER;
		if (filterString.equals( decodeString("") ))
			return MessageList.SORT_DATE;
		if (filterString.equals( decodeString("") ))
			return MessageList.SORT_SIZE;

		return MessageList.SORT_DATE;
	}

	/**
	 * XOR is its own inverse, so applying this twice returns the input; an empty string is
	 * returned at once, which also keeps the do-while from indexing an empty array. The key index
	 * is the position modulo 5, so position 6 uses the same key as position 1.
	 */
	private static String decodeString(String pWord)
	{
		if (pWord.length() == 0) return pWord;
		char[] chars = pWord.toCharArray();
		int length = chars.length;
		int i = 0;
		// XOR every character with a repeating five-value key
		do
		{
			int key;
			switch (i % 5)
			{
				case 0:
					key = 28;
					break;
				case 1:
					key = 72;
					break;
				case 2:
					key = 115;
					break;
				case 3:
					key = 99;
					break;
				default:
					key = 64;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		}
		while (i < length);
		return new String(chars);
	}
}
