/*
 * Serves a page of account signature settings. Both request methods build a FreeMarker model from
 * language resources, validate the session, fill in account data from the registered
 * PostmasterSettings store, and render the main template. Session failures switch rendering to
 * errorTemplate, and a ValidationFailureException in a POST switches to validationErrorTemplate.
 * The model lives in one instance field that each handler fills and then sets to null in its
 * finally block, which is why doGet and doPost are synchronized. buildSelectionHtml reads the same
 * store to produce the account entries, and string literals pass through decodeString.
 */
package qlc.postmaster.wpm;

import freemarker.template.SimpleHash;
import freemarker.template.Template;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.framework.PostmasterSettings;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.wpm.NoSuchSessionException;
import qlc.qsm.wpm.SessionLockedException;
import qlc.qsm.wpm.SessionManager;
import qlc.qsm.wpm.SessionTimedoutException;
import qlc.qsm.wpm.UnAuthorizedException;
import qlc.qsm.wpm.ValidationFailureException;

/**
 * 
 * Servlet that shows and updates the signature settings of the accounts.
 * 
 */
public class ServicesSignatureServlet extends HttpServlet {

	/**
	 * Built in init and reused by every request: template for normal output,
	 * validationErrorTemplate for POST validation failures, errorTemplate for session failures.
	 */
	private Template template, validationErrorTemplate, errorTemplate, 
				fallbackTemplate;
	private static final String emptyValue = "";
	private static final String emptyText = "";
	/**
	 * The per-request model is held in a field, so it is shared between threads; the synchronized
	 * handlers serialize access to it.
	 */
	private SimpleHash model = null;
	/**
	 * Looked up from the PostMasterBootstrap registry when the servlet instance is constructed,
	 * which happens before init runs; the cast throws ClassCastException if the registered object
	 * is of another type.
	 */
	PostmasterSettings signatureStore = (PostmasterSettings) PostMasterBootstrap
			.getRegistered(decodeString(""));
	/**
	 * Resolves three template paths against the servlet context and parses them; an IOException
	 * becomes an UnavailableException carrying the exception text, so the container does not put
	 * the servlet into service.
	 */
	public void init(ServletConfig config) throws ServletException {

		super.init(config);
		String templatePath = getServletContext().getRealPath(
				decodeString("")), validationErrorPath = getServletContext().getRealPath(
				decodeString("")), errorPath = getServletContext().getRealPath(
				decodeString(""));
		try {
			template = new Template(templatePath);
			validationErrorTemplate = new Template(validationErrorPath);
			errorTemplate = new Template(errorPath);
		} catch (IOException ex) {
			throw new UnavailableException(this, decodeString("") + ex.toString());
		}

	}

	/**
	 * After session validation, concatenates for each account name, in store order, a decoded
	 * prefix, the name, a separator, the name again and a suffix; when signatures are disabled a
	 * fixed text takes the list's place.
	 */
	public synchronized void doGet(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {

		SessionManager sm = SessionManager.getInstance();
		res.setContentType(decodeString(""));
		PrintWriter out = new PrintWriter(res.getOutputStream());
		signatureStore.isEnabled();

		try {
			LangResourceWrapper langWrapper = null;
			// Outside debug mode the shared wrapper is reused; in debug mode, or when none is
			// shared, a new wrapper is built from PMConf.langDict on every request.
			if (PMConf.debugEnabled == false) {
				langWrapper = PMConf.langWrapper;
			}

			if (langWrapper == null || PMConf.debugEnabled) {
				langWrapper = new LangResourceWrapper(
						PMConf.langDict);
			}

			model = langWrapper.getAllResources(decodeString(""));
		} catch (Exception ex) {
			if (PMConf.debugEnabled) {
				ex.printStackTrace();
			}
		}
		model.put(decodeString(""), PMConf.commonModelValue);
		try {

			// If valSession throws, the account data below is skipped and the matching catch
			// renders errorTemplate instead.
			sm.valSession(req, decodeString(""));
			model.put(decodeString(""), res
					.encodeURL(decodeString("")));

			if (signatureStore.isEnabled()) {
				String options = emptyText;
				Vector accNames = signatureStore.getAccountNames();
				for (int i = 0; i < accNames.size(); i++) {
					options = options
							+ decodeString("")
							+ accNames.get(i)
							+ decodeString("")
							+ accNames.get(i) + decodeString("");
				}
				model.put(decodeString(""), options);
			} else {
				model
						.put(
								decodeString(""),
								decodeString(""));
			}
			template.process(model, out);

		} catch (NoSuchSessionException ex) {
			model.put(decodeString(""), false);
			model.put(decodeString(""), res
					.encodeURL(decodeString("")));
			model.put(decodeString(""), decodeString(""));
			model
					.put(decodeString(""),
							decodeString(""));
			model.put(decodeString(""), true);
			errorTemplate.process(model, out);
		} catch (SessionTimedoutException ex) {
			model.put(decodeString(""), false);
			model.put(decodeString(""), res
					.encodeURL(decodeString("")));

			model.put(decodeString(""), decodeString(""));
			model
					.put(decodeString(""),
							decodeString(""));
			model.put(decodeString(""), true);
			errorTemplate.process(model, out);

		} catch (UnAuthorizedException ex) {
			model.put(decodeString(""), false);
			model.put(decodeString(""),
					decodeString(""));
			model.put(decodeString(""), true);
			errorTemplate.process(model, out);
		} catch (SessionLockedException ex) {
			model
					.put(decodeString(""),
							decodeString(""));
			model.put(decodeString(""), true);
			errorTemplate.process(model, out);
		} finally {
			// Cleared on success and on exceptions alike, so the next request starts from a
			// freshly loaded model.
			model = null;
		}
		out.close();
	}

	/**
	 * The trimmed account parameter selects the account, and the action parameter decides between
	 * only reading its settings or first updating and saving them. Both paths then put the
	 * signature, the auto-sign flag and the buildSelectionHtml output into the model.
	 */
	public synchronized void doPost(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {

		SessionManager sm = SessionManager.getInstance();

		res.setContentType(decodeString(""));
		PrintWriter out = new PrintWriter(res.getOutputStream());

		try {
			LangResourceWrapper langWrapper = null;

			if (PMConf.debugEnabled == false) {
				langWrapper = PMConf.langWrapper;
			}

			if (langWrapper == null || PMConf.debugEnabled) {
				langWrapper = new LangResourceWrapper(
						PMConf.langDict);
			}

			model = langWrapper.getAllResources(decodeString(""));
		} catch (Exception ex) {

			if (PMConf.debugEnabled) {
				ex.printStackTrace();
			}
		}

		model.put(decodeString(""), PMConf.commonModelValue);

		String action, account;
		try {
			sm.valSession(req, decodeString(""));

			action = req.getParameter(decodeString(""));
			account = req.getParameter(decodeString("")).trim();

			if (action.equals(decodeString(""))) {
				model.put(decodeString(""), signatureStore
						.getSignature(account));
				model.put(decodeString(""), signatureStore
						.isAutoSign(account));
				model.put(decodeString(""), buildSelectionHtml(account));

			} else {

				boolean autoSign = false;
				// Auto-sign is true whenever this parameter is present, whatever its value; an
				// absent parameter means false.
				if (req.getParameter(decodeString("")) != null) {
					autoSign = true;
				}

				// The store is updated and saved before the values are read back, so the page
				// shows what was stored.
				signatureStore.updateAccount(account, autoSign, req
						.getParameter(decodeString(""))); 
				signatureStore.save(); 
				model.put(decodeString(""), signatureStore
						.getSignature(account));
				model.put(decodeString(""), signatureStore
						.isAutoSign(account));
				model.put(decodeString(""), buildSelectionHtml(account));
			}
			template.process(model, out);
		} catch (NoSuchSessionException ex) {
			model.put(decodeString(""), false);
			model.put(decodeString(""), res
					.encodeURL(decodeString("")));
			model.put(decodeString(""), decodeString(""));
			model
					.put(decodeString(""),
							decodeString(""));
			model.put(decodeString(""), true);
			errorTemplate.process(model, out);
		} catch (SessionTimedoutException ex) {
			model.put(decodeString(""), false);
			model.put(decodeString(""), res
					.encodeURL(decodeString("")));

			model.put(decodeString(""), decodeString(""));
			model
					.put(decodeString(""),
							decodeString(""));
			model.put(decodeString(""), true);
			errorTemplate.process(model, out);

		} catch (UnAuthorizedException ex) {
			model.put(decodeString(""), false);
			model.put(decodeString(""),
					decodeString(""));
			model.put(decodeString(""), true);
			errorTemplate.process(model, out);
		} catch (SessionLockedException ex) {
			model
					.put(decodeString(""),
							decodeString(""));
			model.put(decodeString(""), true);
			errorTemplate.process(model, out);
		} catch (ValidationFailureException ex) {
			model.put(decodeString(""), false);
			model.put(decodeString(""), decodeString(""));
			model.put(decodeString(""), res
					.encodeURL(decodeString("")));
			// The message shown is the text after the first colon of toString. For example,
			// "pkg.ValidationFailureException: bad name" gives " bad name" with its leading space.
			// With no colon, indexOf returns -1 and substring(0) keeps the whole string.
			int i = ex.toString().indexOf(':');
			String errorMessage = ex.toString().substring(i + 1);
			model.put(decodeString(""), errorMessage);
			validationErrorTemplate.process(model, out);

		} finally {

			model = null;
		}
		out.close();

	}
	
	
	/**
	 * Builds the entries for all account names; the entry of the given
	 * account is written in its own form. Returns a fixed text when
	 * signatures are disabled.
	 * 
	 * @param input
	 *            Name of the current account.
	 */
	private String buildSelectionHtml(String input) {
	
		Vector accNames = signatureStore.getAccountNames();
		String options = emptyText;
		boolean disabled = !signatureStore.isEnabled();
		
		if (disabled) {
			return decodeString("");
		}
		
		for (int i = 0; i < accNames.size(); i++) {
				
			// This is an exact match against the trimmed input, so stored names with surrounding
			// spaces never match. The matching entry uses different decoded pieces from the
			// others, while both kinds write the name twice.
			if (input.trim().equals((String) accNames.get(i))) {
				options = options
						+ decodeString("")
						+ accNames.get(i)
						+ decodeString("")
						+ accNames.get(i)
						+ decodeString("");
			} else {
				options = options
						+ decodeString("")
						+ accNames.get(i)
						+ decodeString("")
						+ accNames.get(i)
						+ decodeString("");
			}
		}
		
		return options;
	}
	
	/**
	 * XORs each character with mask entry i % 5; for example, the seventh character (i = 6) uses
	 * entry 1, value 74. Because XOR is its own inverse, applying this twice returns the input,
	 * and the output length always equals the input length.
	 */
	private static String decodeString(String s) {
		char[] str = s.toCharArray();
		int[] str_mask = new int[] {24, 74, 61, 90, 41};
		for (int i = 0, j = str.length; i < j; ++i) {
			str[i] = (char) (str[i] ^ str_mask[i % 5]);
		}
		return new String(str);
	}
}
