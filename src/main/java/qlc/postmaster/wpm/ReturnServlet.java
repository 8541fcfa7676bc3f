/*
 * Serves GET and POST the same way: it reads a session id from the shared SessionStorer singleton,
 * has SessionManager create a session for the request under that id, then either redirects the
 * client or renders a page template, depending on Validator.strictMode. Four FreeMarker templates
 * are loaded once in init from paths resolved against the servlet context, and doGet relies on
 * them being set. A session that is in use or missing leads to the error template instead. Every
 * literal text goes through decodeString, which XORs each character with a repeating key.
 */
package qlc.postmaster.wpm;

import freemarker.template.SimpleHash;
import freemarker.template.SimpleScalar;
import freemarker.template.Template;
import freemarker.template.TemplateModelException;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import postmaster.client.PMConf;
import qlc.postmaster.wuno.WunoAvac;
import qlc.qsm.util.Utils;
import qlc.qsm.wpm.NoSuchSessionException;
import qlc.qsm.wpm.SessionInUseException;
import qlc.qsm.wpm.SessionManager;

public class ReturnServlet extends HttpServlet {

	private WunoAvac wunoAvac;
	/**
	 * Loaded once in init and shared by all requests.
	 */
	private Template pageTemplate;
	private Template errorTemplate;
	private Template firstTemplate;
	private Template secondTemplate;
	
	public void init(ServletConfig config) throws ServletException {

		super.init(config);
		wunoAvac = new WunoAvac();
		// getRealPath returns null when the path cannot be mapped to a file, which the null check
		// below handles.
		String firstTemplatePath = super.getServletContext().getRealPath(decodeString(""));
		String secondTemplatePath = super.getServletContext().getRealPath(decodeString(""));
		String pageTemplatePath = super.getServletContext().getRealPath(decodeString(""));
		String errorTemplatePath = super.getServletContext().getRealPath(decodeString(""));
		
		if ((PMConf.debugEnabled))
		{
			System.out.println(decodeString(""));
		} 
		
		if (firstTemplatePath != null && secondTemplatePath != null && pageTemplatePath != null)
		{
			try 
			{
				this.firstTemplate= new Template(firstTemplatePath);
				this.secondTemplate=  new Template(secondTemplatePath);
				this.pageTemplate = new Template(pageTemplatePath);
				this.errorTemplate = new Template(errorTemplatePath);
			} 
			catch (IOException e)
			{
				// Wrapping the IOException in UnavailableException takes the servlet out of
				// service instead of leaving it with null templates.
				throw new UnavailableException(new StringBuffer().append(decodeString("")).append(firstTemplatePath).append(decodeString("")).append(e.toString()).toString());
			}			
		}
		else 
		{
			throw new UnavailableException(decodeString(""));			
		}
	}

	/**
	 * Handles POST requests the same way as GET requests.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		doGet(request, response);
	}

	/**
	 * Restores the stored session and redirects the client.
	 * Renders the error template when the session is missing or already in use.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// Read once, so the whole request follows one branch even if the flag changes meanwhile.
		boolean strictSecurityEnabled = Validator.strictMode;
		response.setContentType(decodeString(""));
		PrintWriter out = response.getWriter();
		SimpleHash params = new SimpleHash();
		params.put(decodeString(""), PMConf.globalTemplateValue);
		SessionStorer instance = SessionStorer.getInstance();
		// The id comes from the shared singleton, not from the request; null is handled as a
		// missing session.
		String id = (String) instance.get(decodeString(""));
		
		try {
			SessionManager sessionManagerInstance = SessionManager.getInstance();
			if (id == null)
			{
				throw new NoSuchSessionException();
			}
			
			sessionManagerInstance.createSession(request, id);
			
			// Outside strict mode the client is redirected to one of two URLs, chosen by comparing
			// the id with a fixed value; execution goes on after sendRedirect.
			if (!(strictSecurityEnabled))
			{
				if (id.equals(decodeString("")))
					{
						response.sendRedirect(response.encodeURL(decodeString("")));
					}
					else 
						{
						response.sendRedirect(response.encodeURL(decodeString("")));
				}
				
			}
			
			params.put(decodeString(""), response.encodeURL(decodeString("")));
			// Only strict mode renders the page, since otherwise a redirect was already sent.
			if (strictSecurityEnabled) pageTemplate.process(params, out);
			boolean rewriteDebugEnabled = PMConf.debugEnabled;
			if (!(strictSecurityEnabled))
			{
				if (rewriteDebugEnabled)
					System.out.println(new StringBuffer().append(decodeString("")).append(request.isRequestedSessionIdFromURL()).toString());
				rewriteDebugEnabled = PMConf.debugEnabled;
			}
			
			// Logs whether the session id came from a cookie.
			if (rewriteDebugEnabled)
				System.out.println(new StringBuffer().append(decodeString("")).append(request.isRequestedSessionIdFromCookie()).toString());
							
			boolean printOutDebug = PMConf.debugEnabled;
			if (printOutDebug)
				System.out.println(new StringBuffer().append(decodeString("")).append(response.encodeURL(decodeString(""))).toString());
						
		}
		catch (SessionInUseException siuExc) 
		{
			params.put(decodeString(""), true);
			params.put(decodeString(""), decodeString(""));		
			params.put(decodeString(""), id);
			params.put(decodeString(""), true);
			String cacheError;
			try 
			{
				// The cast expects the value stored under this key to be a SimpleScalar; a
				// TemplateModelException leaves cacheError null for the replacement below.
				SimpleScalar ss = (SimpleScalar) params.get(decodeString(""));
				cacheError = ss.getAsString();
			} 
			catch ( TemplateModelException tmeExc)
			{
				if (PMConf.debugEnabled)
					tmeExc.printStackTrace();
				cacheError = null;
			}
			// Date treats creationTime as epoch milliseconds, and its text form is merged into the
			// message.
			String replacedError =Utils.replaceMessageString(cacheError, new Date( siuExc.creationTime).toString());
			params.put(decodeString(""), replacedError);
			response.setContentType(decodeString(""));
			errorTemplate.process(params, out);
			
			return;
		}
		catch (NoSuchSessionException nsseExc)
		{
			// Unlike the in-use branch, this one sets the first flag to false and adds an encoded
			// URL before rendering the same error template.
			params.put(decodeString(""), false);
			params.put(decodeString(""), response.encodeURL(decodeString("")));
			params.put(decodeString(""), decodeString(""));
			params.put(decodeString(""), decodeString(""));	
			params.put(decodeString(""), true);
			response.setContentType(decodeString(""));
			errorTemplate.process(params, out);
			
				
			return;
		}			
		
		finally
		{
			// Runs on every path, including the early returns in the catch blocks.
			out.close();
			out = null;
		}
	}
	/**
	 * Reverses the XOR obfuscation applied to the given String
	 * using a repeating five-value key.
	 */
	private static String decodeString(String str) {
	    // Empty input comes back unchanged.
	    if (str.length() == 0) return str;
	    char[] data = str.toCharArray();
	    boolean do_backwards = false;
	    int len = data.length;
	    do_backwards = data.length > 1;
	    int x = 0;
		do {
			// Serves as the exit test: it returns once x reaches len, otherwise falls through, so
			// each character is XORed exactly once.
			while (do_backwards) {
				if (x >= len) {
					return new String(data);
				}
				do_backwards = false;
			}
			// The key cycles with position: index 7 gives 7 % 5 = 2, so key 45.
			int x_mod_5 = x % 5;
			int key;
			switch (x_mod_5) {
			case 0:
				key = 116;
				break;
			case 1:
				key = 25;
				break;
			case 2:
				key = 45;
				break;
			case 3:
				key = 27;
				break;
			default:
				key = 123;
			}
			// XOR with the same key undoes itself, so applying decodeString twice returns the
			// input.
			data[x] ^= key;
			x++;
			do_backwards = (len != 0);
		} while (true);
	}	
}
