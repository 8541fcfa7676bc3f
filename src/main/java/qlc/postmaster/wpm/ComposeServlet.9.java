package qlc.postmaster.wpm;

import freemarker.template.SimpleHash;
import freemarker.template.SimpleScalar;
import freemarker.template.Template;
import freemarker.template.TemplateModelException;
import java.io.IOException;
import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.framework.PostmasterSettings;
import qlc.postmaster.prefs.PostmasterConfig;
import qlc.postmaster.store.MailRule;
import qlc.postmaster.store.MailStore;
import qlc.qsm.log.Logger;
import qlc.qsm.util.Utils;

public class ComposeServlet extends HttpServlet {

	private SimpleHash dataModel = null;
	private Template template;
	private String accountName2;

	/**
	 * Validate that recipients are either empty or refer to valid email
	 * addresses
	 */
	private boolean validateRecipients(String recipients[], String recipientString) {
		boolean okay = true;

		if (!recipientString.trim().equals(""))
			for (int i = 0; i < recipients.length; i++) {
				if (!Validator.validateEmail(recipients[i].trim()))
					okay = false;
			}

		return okay;
	}

	/**
	 * Validate that addresses are either empty or refer to valid email
	 * addresses
	 */
	private boolean validateAddresses(String addresses[], String addressString) {
		boolean okay = true;

		if (!addressString.trim().equals(""))
			for (int i = 0; i < addresses.length; i++) {
				if (!Validator.validateEmail(addresses[i].trim()))
					okay = false;
			}

		return okay;
	}

	/**
	 * Check the to/cc/bcc addresses against the sender's mail rule. When
	 * sending is not allowed the request is forwarded and false is returned.
	 */
	private boolean checkSendPermission(HttpServletRequest request, HttpServletResponse response, HttpSession session) throws ServletException, IOException {
		String rto = request.getParameter(decrypt("")).toLowerCase();
		String rcc = request.getParameter(decrypt("")).toLowerCase();
		String rbcc = request.getParameter(decrypt("")).toLowerCase();

		MailStore mailStore = (MailStore) PostMasterBootstrap.getRegistered(decrypt(""));

		// look up the sender's mail rule
		String accountName = (String) session.getAttribute(decrypt(""));

		MailRule envelope = mailStore.getRule(accountName);

		System.out.println(decrypt("") + envelope.getLogged());
		
		if (!envelope.isDebug() && !matchTokens(rto, rcc, rbcc)) {

			ServletContext context = getServletContext();

			session.setAttribute(decrypt(""), decrypt(""));
			request.setAttribute(decrypt(""), decrypt("") + buildParamKey(request));

			String resp = null;

			try {
				resp = ((SimpleScalar) dataModel.get(decrypt(""))).getAsString();
			}
			catch (TemplateModelException tme) {
				if (Logger.debugOut)
					tme.printStackTrace();
			}

			request.setAttribute(decrypt(""), resp);

			context.getRequestDispatcher(decrypt("")).forward(request, response);
			return false;

		}

		if (!envelope.isQuiet() && !containsBlockedWords(rto, rcc, rbcc)) {
			ServletContext context = getServletContext();

			session.setAttribute(decrypt(""), decrypt(""));
			request.setAttribute(decrypt(""), decrypt("") + buildParamKey(request));

			String resp = null;

			try {
				resp = ((SimpleScalar) dataModel.get(decrypt(""))).getAsString();
			}
			catch (TemplateModelException tme) {
				if (Logger.debugOut)
					tme.printStackTrace();
			}

			request.setAttribute(decrypt(""), resp);

			context.getRequestDispatcher(decrypt("")).forward(request, response);
			return false;

		}

		if (envelope.getTimeFilter() && !envelope.inWindowNow()) {
			ServletContext context = getServletContext();

			session.setAttribute(decrypt(""), decrypt(""));
			request.setAttribute(decrypt(""), decrypt("") + buildParamKey(request));

			String resp = null;

			try {
				resp = ((SimpleScalar) dataModel.get(decrypt(""))).getAsString();
			}
			catch (TemplateModelException tme) {
				if (Logger.debugOut)
					tme.printStackTrace();
			}

			request.setAttribute(decrypt(""), resp);

			context.getRequestDispatcher(decrypt("")).forward(request, response);
			return false;
		}

		return true;
	}

	/**
	 * Obtain size of message in Kb.
	 */
	private long getMessageSizeKb(HttpServletRequest request, MimeMessage message) {
		long size = 0;

		try {
			size = request.getParameter(decrypt("")).length();
			if (Logger.debugOut)
				System.out.println(decrypt("") + size);

			DataSource ds = message.getDataHandler().getDataSource();
			MimeMultipart mp = new MimeMultipart(ds);
			for (int i = 0; i < mp.getCount(); i++) {
				BodyPart part = mp.getBodyPart(i);
				size += part.getInputStream().available();
				if (Logger.debugOut)
					System.out.println(decrypt("") + size);
			}
			if (Logger.debugOut)
				System.out.println(decrypt("") + size);
		}
		catch (Exception e) {
			if (Logger.debugOut)
				System.out.println(decrypt("") + e.getMessage());
		}

		return size / 1024;
	}

	/**
	 * Check message size against the limit (10240 kb unless the sender's
	 * rule sets its own).
	 */
	private boolean checkMessageSize(HttpServletRequest request, HttpServletResponse response, HttpSession session, MimeMessage message) {
		boolean okay = false;

		int size = 1024 * 10; // kb

		try {
			if (Logger.debugOut)
				System.out.println(decrypt(""));

			String accountName = (String) session.getAttribute(decrypt(""));

			MailStore mailStore = (MailStore) PostMasterBootstrap.getRegistered(decrypt(""));

			MailRule envelope = mailStore.getRule(accountName);

			if (envelope.isTracing()) {
				size = envelope.getBatchSize();
				if (Logger.debugOut)
					System.out.println(decrypt("") + size);
			}

			long msize = getMessageSizeKb(request, message);

			if (msize > size) {
				ServletContext context = getServletContext();

				session.setAttribute(decrypt(""), decrypt(""));
				request.setAttribute(decrypt(""), decrypt("") + buildParamKey(request));

				String resp = null;

				try {
					resp = ((SimpleScalar) dataModel.get(decrypt(""))).getAsString();
				}
				catch (TemplateModelException tme) {
					if (Logger.debugOut)
						tme.printStackTrace();
				}

				request.setAttribute(decrypt(""), resp);

				context.getRequestDispatcher(decrypt("")).forward(request, response);
				return false;

			}
			else {
				okay = true;
			}

		}
		catch (Exception e) {
			if (Logger.debugOut)
				System.out.println(decrypt("") + e.getMessage());
		}

		return okay;
	}

	/**
	 * Returns false as soon as one of the to/cc/bcc addresses is matched by
	 * the registered settings, true otherwise (also on error).
	 */
	private boolean containsBlockedWords(String rto, String rcc, String rbcc) {
		String toArray[] = Utils.split(rto, "");
		String ccArray[] = Utils.split(rcc, "");
		String bccArray[] = Utils.split(rbcc, "");

		PostmasterSettings settings = (PostmasterSettings) PostMasterBootstrap.getRegistered(decrypt(""));

		try {
			for (int i = 0; i < toArray.length; i++) {
				boolean onToList = settings.isValidAddress(toArray[i]);

				if (onToList)
					return false;
			}

			for (int i = 0; i < ccArray.length; i++) {
				boolean onCCList = settings.isValidAddress(ccArray[i]);

				if (onCCList)
					return false;
			}

			for (int i = 0; i < bccArray.length; i++) {
				boolean onBCCList = settings.isValidAddress(bccArray[i]);

				if (onBCCList)
					return false;
			}
		}
		catch (Exception e) {
			if (Logger.debugOut)
				System.out.println(decrypt("") + e);
		}

		return true;
	}

	/**
	 * Check whether the part of the address after its first '.' matches the
	 * configured domain.
	 * @param mailAddress fully qualified email address
	 */
	private boolean isLocalDomain(String mailAddress) {
		int pos = mailAddress.indexOf('.');
		String domain = mailAddress.substring(pos + 1, mailAddress.length());

		String qualifiedDomainName = PostmasterConfig.getHeaderText();
		qualifiedDomainName = qualifiedDomainName.trim();
		domain = domain.trim();

		System.out.println(decrypt("") + domain + decrypt("") + qualifiedDomainName);
		if (qualifiedDomainName.equals(domain)) {
			return true;
		}

		return false;
	}

	/**
	 * Check that every to/cc/bcc address is in the configured domain.
	 */
	private boolean checkDomains(String rto, String rcc, String rbcc) {
		boolean allowed = true;

		String toArray[] = Utils.split(rto, "");
		String ccArray[] = Utils.split(rcc, "");
		String bccArray[] = Utils.split(rbcc, "");

		try {

			PostmasterConfig.load();

			for (int i = 0; allowed && i < toArray.length; i++) {
				System.out.println(decrypt("") + toArray[i]);
				allowed = isLocalDomain(toArray[i]);
			}

			for (int i = 0; allowed && i < ccArray.length; i++) {
				allowed = isLocalDomain(ccArray[i]);
			}

			for (int i = 0; allowed && i < bccArray.length; i++) {
				allowed = isLocalDomain(bccArray[i]);
			}

		}
		catch (Exception e) {
			if (Logger.debugOut)
				System.out.println(decrypt("") + e);
			allowed = true;
		}

		return allowed;

	}

}
