/*
 * Serves a help page for a context: init turns three template paths into file-system paths, parses
 * the templates and fills a table of help texts, and doGet then reads that shared template and
 * table state for each request. A request needs an existing session. Its context key comes from a
 * request parameter or, failing that, a session attribute, may be mapped to a substitute key, and
 * selects the text placed in the template model. Requests without a session get the
 * session-expired template instead. Most string literals pass through decrypt before use.
 */
package qlc.postmaster.wpm;

import freemarker.template.SimpleHash;
import freemarker.template.Template;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import postmaster.client.PMConf;
import qlc.qsm.log.Logger;
import qlc.qsm.wpm.NoSuchSessionException;
import qlc.qsm.wpm.SessionManager;

/**
 * The servlet that shows the help text for the current context.
 */
public class ContextHelpServlet extends HttpServlet {

	/** The template loaded from the first template path. */
	private Template contextTemplate;

	/** The template used to show the help text. */
	private Template mainTemplate;

	/** The template for any failed session. */
	private Template sessionExpiredTemplate;

	private static final String EMPTY_VALUE = "";

	private static final String EMPTY_NAME = "";

	/** The hashtable containing the help texts for context help. */
	private Hashtable helpTexts = new Hashtable();

	/**
	 * Initializes the different templates.
	 */
	public void init(ServletConfig config) throws ServletException {
		// super.init must run first, because getServletContext reads the config it stores.
		super.init(config);

		// getRealPath returns null when a path cannot be mapped to the file system, which the
		// check below turns into UnavailableException.
		String contextTempl = getServletContext().getRealPath(decrypt(""));
		String sessionTempl = getServletContext().getRealPath(decrypt(""));
		if (Logger.debugOut == true) {
			System.out.println(decrypt(""));
		}
		String expTempl = getServletContext().getRealPath(decrypt(""));

		if (
				(contextTempl != null)
				&& (sessionTempl != null)
				&& (expTempl != null)) {
			// Templates are parsed once here and reused by every request; an IOException marks the
			// servlet unavailable.
			try {
				contextTemplate = new Template(contextTempl);
				mainTemplate = new Template(expTempl);
				sessionExpiredTemplate = new Template(sessionTempl);
			} catch (IOException e) {
				throw new UnavailableException(decrypt("")
													+ contextTemplate
													+ decrypt("") + e.toString());
			}
		} else {
			throw new UnavailableException(decrypt(""));
		}

		// Help texts load only after all templates succeed, so a failed init leaves the field's
		// initial empty table.
		loadHelpTexts();
	}

	/**
	 * Shows the help text for the requested context.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws java.io.IOException, ServletException {

		// When strictMode is set, the substitution step is skipped and the fallback entry is
		// always shown, whatever the context.
		boolean debug = Validator.strictMode;

		response.setContentType(decrypt(""));
		PrintWriter out = response.getWriter();
		HttpSession session = null;
		String context = null;
		// One model serves both the help and session-expired templates; its first entry is set
		// before the try so both branches see it.
		SimpleHash root = new SimpleHash();
		root.put(decrypt(""), PMConf.valueA);
		SessionManager.getInstance();

		try {
			request.getParameter(decrypt(""));
			// getSession(false) never creates a session, so a new or timed-out client reaches the
			// NoSuchSessionException branch.
			session = request.getSession(false);
			if (session == null) {
				throw new NoSuchSessionException();
			}

			// context key is stated in request
			context = request.getParameter(decrypt(""));

			if (debug == false) {
				// if context could not be read, take the last context that was set
				if (context == null) {
					// Falls back to the context last stored in the session; a request parameter
					// takes precedence when present.
					context = (String)session.getAttribute(decrypt(""));
					System.out.println(decrypt("") + context);
				}
				// replace special context values by their substitutes
				if (context.equals(decrypt(""))) {
					context = decrypt("");
				} else if (context.equals(decrypt(""))) {
					context = decrypt("");
				} else if (context.equals(decrypt(""))) {
					context = decrypt("");
				} else if (context.equals(decrypt(""))) {
					context = decrypt("");
				} else if (
						context.equals("")
						|| context.equals(decrypt(""))) {
					context = decrypt("");
				}
			}

			System.out.println(decrypt("") + context);

			// A context missing from the table, or any context in strict mode, shows the fallback
			// entry, so an unknown key still renders a page; both branches prefix the text with a
			// fixed string.
			if (
					(debug)
							|| (!helpTexts.containsKey(context))) {
				root.put(decrypt(""),
						decrypt("") + helpTexts.get(decrypt("")));

			} else {
				root.put(decrypt(""), decrypt("") + (String)helpTexts.get(context));

			}

			root.put(decrypt(""), PMConf.valueA);
			mainTemplate.process(root, out);
		} catch (NoSuchSessionException e) {

			// The session-expired model carries two flags, two fixed strings and a URL passed
			// through encodeURL.
			root.put(decrypt(""), false);
			root.put(decrypt(""), response.encodeURL(decrypt("")));
			root.put(decrypt(""), decrypt(""));
			root.put(decrypt(""), decrypt(""));
			root.put(decrypt(""), true);
			sessionExpiredTemplate.process(root, out);
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			// The writer is closed on every path, including both early returns.
			out.close();
			out = null;
		}
	}

	/**
	 * Includes all help texts of the help context.
	 */
	private void loadHelpTexts() {
		// Replaces the table wholesale; with Hashtable.put a repeated key keeps only its last
		// text.
		helpTexts = new Hashtable();
		helpTexts.put(decrypt(""), decrypt(""));
		helpTexts.put(decrypt(""), decrypt(""));
		helpTexts.put(decrypt(""), decrypt(""));
		helpTexts.put(decrypt(""), decrypt(""));
		helpTexts.put(decrypt(""), decrypt(""));
		helpTexts.put(decrypt(""), decrypt(""));
		helpTexts.put(decrypt(""), decrypt(""));
		helpTexts.put(decrypt(""), decrypt(""));
		helpTexts.put(decrypt(""), decrypt(""));
		helpTexts.put(decrypt(""), decrypt(""));
		helpTexts.put(decrypt(""), decrypt(""));
		helpTexts.put(decrypt(""), decrypt(""));
		helpTexts.put(decrypt(""), decrypt(""));
		helpTexts.put(decrypt(""), decrypt(""));
		helpTexts.put(decrypt(""), decrypt(""));
		helpTexts.put(decrypt(""), decrypt(""));
		helpTexts.put(decrypt(""), decrypt(""));
		helpTexts.put(decrypt(""), decrypt(""));
		helpTexts.put(decrypt(""), decrypt(""));
		helpTexts.put(decrypt(""), decrypt(""));
		helpTexts.put(decrypt(""), decrypt(""));
		helpTexts.put(decrypt(""), decrypt(""));
		helpTexts.put(decrypt(""), decrypt(""));
		helpTexts.put(decrypt(""), decrypt(""));
		helpTexts.put(decrypt(""), decrypt(""));
		helpTexts.put(decrypt(""), decrypt(""));
		helpTexts.put(decrypt(""), decrypt(""));
		helpTexts.put(decrypt(""), decrypt(""));
		helpTexts.put(decrypt(""), decrypt(""));
		helpTexts.put(decrypt(""), decrypt(""));
		helpTexts.put(decrypt(""), decrypt(""));
		helpTexts.put(decrypt(""), decrypt(""));
		helpTexts.put(decrypt(""), decrypt(""));
		helpTexts.put(decrypt(""), decrypt(""));
		helpTexts.put(decrypt(""), decrypt(""));
		helpTexts.put(decrypt(""), decrypt(""));
		helpTexts.put(decrypt(""), decrypt(""));

	}

	/**
	 * Decodes an encoded string by XOR-ing each character with a
	 * five-element rotating key.
	 */
	private static String decrypt(String s) {
		// Empty input returns at once, which also keeps the loop below from indexing an empty
		// array.
		if (s.length() == 0) return s;
		char[] cs = s.toCharArray();
		int length = cs.length;
		int i = 0;
		int checkEnd;
		// checkEnd decides whether the loop first checks for the end or first decodes; for one
		// character it decodes index 0 at once, then the end check returns.
		if (length <= 1) {
			checkEnd = 0;
		} else {
			checkEnd = 1;
		}
		while (true) {
			if (checkEnd != 0) {
				if (i >= length) {
					return new String(cs);
				}
				checkEnd = 0;
				continue;
			}
			char[] target = cs;
			int index = i;
			while (true) {
				char ch = target[index];
				int key;
				// The key for position i is chosen by i % 5; a six-character string uses 47, 82,
				// 99, 15, 101, then 47 again. Because XOR undoes itself, decoding twice gives back
				// the input.
				switch (i % 5) {
					case 0:
						key = 47;
						break;
					case 1:
						key = 82;
						break;
					case 2:
						key = 99;
						break;
					case 3:
						key = 15;
						break;
					default:
						key = 101;
						break;
				}
				target[index] = (char) (ch ^ key);
				i++;
				// length is never zero here, so the inner loop breaks after one character; the
				// outer loop alternates an end check with decoding one character.
				if (length != 0) {
					checkEnd = 1;
					break;
				}
				target = cs;
				index = length;
			}
		}
	}
}
