/*
 * Renders a user's top navigation frame through FreeMarker templates. init resolves three template
 * files under the servlet context and marks the servlet unavailable if any path or load fails.
 * Each GET fills the shared dataModel field from language resources, then asks SessionManager to
 * validate the request's session. If it passes, doGet reads session attributes, looks up the
 * user's MailRule in the registered MailStore and adds encoded URLs and flags to the model. It
 * renders frameTemplate and clears the model in finally. Validator.strictMode chooses between the
 * full model-building path and a shorter one.
 */
package qlc.postmaster.wpm;

import freemarker.template.SimpleHash;
import freemarker.template.SimpleScalar;
import freemarker.template.Template;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.store.MailRule;
import qlc.postmaster.store.MailStore;
import qlc.qsm.QSMConf;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.wpm.NoSuchSessionException;
import qlc.qsm.wpm.PMSessionException;
import qlc.qsm.wpm.SessionManager;
import qlc.qsm.wpm.SessionTimedoutException;
import qlc.qsm.wpm.UnAuthorizedException;

/**
 * Servlet that renders the user's top navigation frame.
 */
public class UserTopFrameServlet extends HttpServlet {
	private String key = null;

	/**
	 * Fetched from the PostMasterBootstrap registry at construction; doGet looks up the MailRule
	 * by session id through it.
	 */
	private MailStore userService = null;

	private Template topTemplate;

	/**
	 * This is the template doGet processes, both on success and on PMSessionException.
	 */
	private Template frameTemplate;

	private Template bottomTemplate;

	/**
	 * Held per instance but assigned at the start of each GET and reset to null in finally, so it
	 * only carries values for one request.
	 */
	private SimpleHash dataModel = null;

	private static final String prefixText = "";

	private static final String suffixText = "";

	/**
	 * Runs before init, so the mail store is resolved before any template is loaded.
	 */
	public UserTopFrameServlet() {
		super();
		key = xorDecode("");
		userService = (MailStore) PostMasterBootstrap.getRegistered(
			xorDecode(""));
	}
	/**
	 * Initializes the servlet.
	 */
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		// getRealPath can return null when the context cannot map a resource to a file, which
		// sends control to the else branch.
		String path = getServletContext().getRealPath(xorDecode(""));
		String path1 = getServletContext().getRealPath(xorDecode(""));
		String path2 = getServletContext().getRealPath(xorDecode(""));

		if (path != null && path1 != null && path2 != null) {
			try {
				this.frameTemplate = new Template(path);
				this.topTemplate = new Template(path1);
				this.bottomTemplate = new Template(path2);
			} catch (IOException ex) {
				// Wrapping the load failure in UnavailableException makes the container take the
				// servlet out of service; the message includes the frame path and the cause.
				throw new UnavailableException(
					xorDecode("")
						+ path
						+ xorDecode("")
						+ ex.toString());
			}
		} else {
			throw new UnavailableException(
				xorDecode(""));
		}
	}

	/**
	 * Responds to a GET request for the servlet.
	 *
	 * @param request servlet request
	 * @param response servlet response
	 * @exception ServletException if there is a servlet-related exception
	 * @exception IOException if there is an I/O exception
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {
		boolean comeBackForMore = false;

		// Read once per request; true selects the shorter branches below.
		comeBackForMore = Validator.strictMode;

		// Set the content type for the response
		response.setContentType(xorDecode(""));
		PrintWriter out = response.getWriter();

		try {
			// Marshal data
			LangResourceWrapper wrapper = null;
			// In debug mode the shared PMConf.langWrapper is skipped; outside strict mode a new
			// wrapper is built from PMConf.langDict when none is set.
			if (!PMConf.debug) {
				wrapper = PMConf.langWrapper;
			}

			if (!comeBackForMore) {
				if (wrapper == null) {
					wrapper = new LangResourceWrapper(PMConf.langDict);
				}
			}

			this.dataModel =
				wrapper.getAllResources("");

			wrapper = null;
		} catch (Exception ex) {
			if (PMConf.debug) {
				ex.printStackTrace();
			}
		}

		dataModel.put(xorDecode(""), PMConf.advDisplay);

		if (!comeBackForMore && PMConf.debug) {
			System.out.println(
				xorDecode("") + request.isRequestedSessionIdFromURL());
		}

		if (PMConf.debug) {
			System.out.println(
				xorDecode("") + request.isRequestedSessionIdFromCookie());
		}

		SessionManager mgr = SessionManager.getInstance();

		try {
			// Validation failures surface as the session exceptions caught at the end of the
			// method.
			mgr.valSession(request, xorDecode(""));

			// Passing false returns the existing session without creating one.
			HttpSession session = request.getSession(false);
			String sessId = (String) session.getAttribute(xorDecode(""));
			String userId = (String) session.getAttribute(xorDecode(""));

			// Only the comparison uses the trimmed id; later uses keep the raw attribute
			String trimmedId = sessId.trim();

			// Outside strict mode, a mismatch triggers a second validation and userId becomes the
			// re-read attribute; in strict mode userId is the trimmed session id.
			if (!comeBackForMore) {
				if (!trimmedId.equals(xorDecode(""))) {
					mgr.valSession(request, xorDecode(""));

					trimmedId =
						(String) request.getSession(false).getAttribute(
							xorDecode(""));

					userId = trimmedId;
				}
			} else {
				userId = trimmedId;
			}

			// The lookup and isLoginAttempt use the untrimmed sessId.
			MailRule userRule = (MailRule) userService.lookup(sessId);

			String flags = userRule.getFlags();

			boolean isLoginAttempt = sessId.equals(xorDecode(""));

			if (!comeBackForMore) {
				if (isLoginAttempt && !QSMConf.isPMOnlyMode()) {
					dataModel.put(
						xorDecode(""),
						response.encodeURL(
							xorDecode("") + userId));

					dataModel.put(
						xorDecode(""),
						new SimpleScalar(xorDecode("")));
				}
				dataModel.put(
					xorDecode(""),
					response.encodeURL(
						xorDecode("") + userId));
				dataModel.put(xorDecode(""), flags);
				dataModel.put(
					xorDecode(""),
					response.encodeURL(
						xorDecode("") + sessId));

				dataModel.put(
					xorDecode(""),
					response.encodeURL(
						xorDecode("")));
				// The same key gets one of two values depending on PM-only mode.
				if (QSMConf.isPMOnlyMode()) {
					dataModel.put(
						xorDecode(""),
						xorDecode(""));
				} else {
					dataModel.put(
						xorDecode(""),
						xorDecode(""));
				}
			} else {
				if (isLoginAttempt) {
					dataModel.put(
						xorDecode(""),
						xorDecode(""));
				}
				dataModel.put(
					xorDecode(""),
					xorDecode(""));
			}

			frameTemplate.process(this.dataModel, out);
		} catch (NoSuchSessionException ex) {
			// For these three failures nothing is written to out, so the response body stays
			// empty.
			ex.printStackTrace();
		} catch (SessionTimedoutException ex) {
			ex.printStackTrace();
		} catch (UnAuthorizedException ex) {
			ex.printStackTrace();
		} catch (PMSessionException ex) {

			/*
			 * Still display the frame.
			 */
			frameTemplate.process(this.dataModel, out);
		} finally {
			this.dataModel = null;
		}
	}

	// Decodes an obfuscated string one char at a time.
	static private String xorDecode(String s) {
		// Empty input is returned unchanged, which also keeps the do-while from indexing an empty
		// array.
		if (s.length() == 0) return s;
		char[] ca = s.toCharArray();
		int n = ca.length;
		int i = 0;
		do {
			int k;
			// The key cycles with period five, for example i = 7 gives 7 % 5 = 2 and k = 84.
			switch (i % 5) {
				case 0:
					k = 87;
					break;
				case 1:
					k = 48;
					break;
				case 2:
					k = 84;
					break;
				case 3:
					k = 20;
					break;
				default:
					k = 86;
					break;
			}
			// XOR with the same key is its own inverse, so applying this routine twice restores
			// the input.
			ca[i] = (char) (ca[i] ^ k);
			i++;
		} while (i < n);

		return new String(ca);
	}
}
