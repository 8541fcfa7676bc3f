/*
 * Handles POST requests that view, create and edit mail connection entries of type 3 in the
 * registered MailSettings store, rendering the replies through three FreeMarker templates. doPost
 * builds a model from the language resources, validates the session, then picks a handler by the
 * prefix of a request parameter. The handlers share the instance field model: each one puts its
 * values into it, processes a template and then sets it to null, so doPost must rebuild the model
 * on every request before any handler runs. Validation failures in addEntry and updateEntry look
 * up a localized message in the model and render it through showError. In database store mode,
 * adding or updating an entry also creates a table named after the domain if none exists.
 */
package qlc.postmaster.wpm;

import freemarker.template.SimpleHash;
import freemarker.template.SimpleScalar;
import freemarker.template.Template;
import freemarker.template.TemplateModelException;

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
import qlc.postmaster.mail.auth.ConnectionInfo;
import qlc.postmaster.mail.auth.MailSettings;
import qlc.postmaster.mail.database.DatabaseSetup;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.wpm.NoSuchSessionException;
import qlc.qsm.wpm.SessionLockedException;
import qlc.qsm.wpm.SessionManager;
import qlc.qsm.wpm.SessionTimedoutException;
import qlc.qsm.wpm.UnAuthorizedException;

public class UpdateServlet extends HttpServlet {
	
	/**
	 * Loaded once in init; resultTemplate renders the entry view and the form, messageTemplate
	 * renders the messages sent by showError, and errorTemplate renders session failures in
	 * doPost.
	 */
	private Template resultTemplate, messageTemplate, errorTemplate;
	
	/**
	 * Holds template data for the current request only: doPost replaces it, a handler fills and
	 * renders it, and both the handlers and the finally block in doPost reset it to null.
	 */
	private SimpleHash model = null;

	/**
	 * Resolved once, when the servlet instance is constructed and before init runs; every lookup,
	 * add and save of an entry goes through this single store.
	 */
	MailSettings mailStore = (MailSettings)PostMasterBootstrap.getRegistered(decodeString(""));		

    /**
     * A template that cannot be read becomes an UnavailableException, so the container does not
     * put the servlet into service without its pages.
     */
    public void init(ServletConfig config) throws ServletException {
    	super.init(config);
    	
        // getRealPath returns null when the web application is not expanded on a filesystem, and
        // the templates are built from these filesystem paths.
        String path1 = getServletContext().getRealPath(decodeString(""));
    	String path2 = getServletContext().getRealPath(decodeString(""));
    	String path3 = getServletContext().getRealPath(decodeString(""));

    	try {
    		resultTemplate = new Template(path1); 
    		messageTemplate = new Template(path2);  
    		errorTemplate = new Template(path3);  		
    	} catch (IOException e) {
    		// The IOException text is appended to the reason so the container log shows which load
    		// failed.
    		throw new UnavailableException(decodeString("") + e.toString());
    	}
    	
    }
        
    /**
     * Runs in fixed stages: it builds the model, adds the template value, validates the session
     * and dispatches. Session exceptions are turned into an error page, and the model is cleared
     * whatever path was taken.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	
     	LangResourceWrapper wrapper = null;     	
     	
     		try {    		 
     			
     			// In debug mode the shared PMConf.langWrapper is ignored and a new wrapper is
     			// built from PMConf.langDict on each request; otherwise the shared one is used,
     			// and a new one is built only when it is null.
     			wrapper = PMConf.debugEnabled ? null : PMConf.langWrapper;
     			  	    	
     			if (wrapper == null)      
     				wrapper = new LangResourceWrapper(PMConf.langDict);
     																				    				   				    			
     			// The empty hash is replaced at once by the map that getAllResources returns; it
     			// stays in place as the model only if that call throws.
     			model = new SimpleHash();     			    			
     			model = wrapper.getAllResources(decodeString(""));
     			     		     			
     		} catch (Exception e) {   
     			// Resource errors are printed only in debug mode and are otherwise ignored, so
     			// processing continues with whatever model was set.
     			if (PMConf.debugEnabled) e.printStackTrace();    
     		}
     		
     	// This put sits outside the try, so the template value is added even when loading the
     	// resources failed.
     	model.put(decodeString(""), PMConf.templateValue);    	
        
        SessionManager smgr = SessionManager.getInstance();     
        
    	try {
    		    		
    		// valSession either returns normally or throws one of the four session exceptions
    		// caught below; dispatch happens only for a valid session.
    		smgr.valSession(request, decodeString(""));
    		
    		String action = request.getParameter(decodeString(""));
    		
    		// The branches test prefixes in order and the first match wins. The update and add
    		// branches also require a second parameter to equal a fixed value. When no branch
    		// matches, nothing is written to the response.
    		if (action.startsWith(decodeString("")))
    			showEntry(request, response);
    		
    		else if (action.startsWith(decodeString("")))
    			showForm(request, response);
    		
    		else if (action.startsWith(decodeString("")))
    			forwardToLogin(request, response);
    		
    		else if (action.startsWith(decodeString("")) && (request.getParameter(decodeString(""))).equals(decodeString("")))
    			updateEntry(request, response);    			
    		
    		else if (action.startsWith(decodeString("")) && (request.getParameter(decodeString(""))).equals(decodeString("")))
    			addEntry(request, response);
    		
    	} catch (NoSuchSessionException e) {
    		    		
    		// Each session-failure branch stores flags and, where a link is needed, a URL passed
    		// through encodeURL, which adds the session id when cookies are not in use. It then
    		// renders errorTemplate straight to the output stream.
    		PrintWriter out = new PrintWriter(response.getOutputStream());
    		model.put(decodeString(""), false);
    		model.put(decodeString(""), response.encodeURL(decodeString("")));
    		model.put(decodeString(""), decodeString(""));
    		model.put(decodeString(""), decodeString(""));   		
    		model.put(decodeString(""), true);
    		errorTemplate.process(model, out); 
    		out.close();   		   		    		
    		
    	} catch (SessionTimedoutException st) {
    		    		
    		// Follows the same rendering steps as the missing-session case above.
    		PrintWriter out = new PrintWriter(response.getOutputStream());
    		model.put(decodeString(""), false);
    		model.put(decodeString(""), response.encodeURL(decodeString("")));
    		model.put(decodeString(""), decodeString(""));
    		model.put(decodeString(""), decodeString(""));   		
    		model.put(decodeString(""), true);
    		errorTemplate.process(model, out); 
    		out.close();
    		    		    		    		
    	} catch (UnAuthorizedException ae) {    		
    		// The unauthorized and locked cases add fewer keys and include no encoded link.
    		PrintWriter out = new PrintWriter(response.getOutputStream());
    		model.put(decodeString(""), false);
    		model.put(decodeString(""), decodeString(""));
    		model.put(decodeString(""), true);
    		errorTemplate.process(model, out); 
    		out.close();    		    		    		
    	} catch (SessionLockedException el) {
    		PrintWriter out = new PrintWriter(response.getOutputStream());    		
    		model.put(decodeString(""), decodeString(""));    		
    		model.put(decodeString(""), true);
    		errorTemplate.process(model, out); 
    		out.close();
    	} finally {    		
    		// Clearing the field here means the next request works only with the model built by
    		// its own doPost.
    		model = null;
    	}
    }
    
    /**
     * Renders a single entry. Both parameters must be present, or a localized error is shown
     * instead. rawMask is the key passed to findEntry, and the entry's domain, user, host and port
     * go into the model as string scalars for resultTemplate.
     */
    private void showEntry(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {    	
    	
    	String requestParam = request.getParameter(decodeString(""));    	
    	String rawMask = request.getParameter(decodeString(""));

    	if ((requestParam == null) || (rawMask == null)) {    		    		
    	    	    	
    		String str = null;
    		
    		try {
    			// The message text comes from the language resources in the model. If getAsString
    			// fails, str stays null and showError receives null.
    			str = ((SimpleScalar)model.get(decodeString(""))).getAsString();
    		} catch (TemplateModelException tme) {
    			if (PMConf.debugEnabled) tme.printStackTrace();
    		}
    		
    		showError(request, response, str);
    		
    		return;
    	}
    	
    	response.setContentType(decodeString(""));
    	PrintWriter out = new PrintWriter(response.getOutputStream());    	
    	// addEntry and updateEntry scan entries with the same type code 3, so all three handlers
    	// work on one set of connections.
    	ConnectionInfo connection = (ConnectionInfo)(mailStore.findEntry(3, rawMask));
    	String domain = connection.getDomain();
    	String user = connection.getUser();
    	String host = connection.getHost();
    	// The numeric port is converted to text so the template receives it as a string scalar
    	// like the other fields.
    	String port = Integer.toString(connection.getPort());
    	
    	model.put(decodeString(""), decodeString(""));    	        	    	
    	model.put(decodeString(""), new SimpleScalar(domain));
    	model.put(decodeString(""), new SimpleScalar(user));
    	model.put(decodeString(""), new SimpleScalar(host));
    	model.put(decodeString(""), new SimpleScalar(port));
    	model.put(decodeString(""), request.getParameter(decodeString("")));
    	model.put(decodeString(""), response.encodeURL(decodeString("")));    
    	model.put(decodeString(""), decodeString(""));
		model.put(decodeString(""), response.encodeURL(decodeString("")));
		
		resultTemplate.process(model, out);
		out.close();    		    	
		
		model = null;
    }
    
    /**
     * Renders resultTemplate as a blank form. It repeats one request parameter and adds encoded
     * links, but loads no entry data.
     */
    private void showForm(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	
    	response.setContentType(decodeString(""));
    	PrintWriter out = new PrintWriter(response.getOutputStream());
    	
    	model.put(decodeString(""), request.getParameter(decodeString("")));
    	model.put(decodeString(""), decodeString(""));
    	model.put(decodeString(""), response.encodeURL(decodeString("")));   		
    	model.put(decodeString(""), decodeString(""));		
		model.put(decodeString(""), response.encodeURL(decodeString("")));
		
		resultTemplate.process(model, out);
		out.close();   		    	
		
		model = null;
    }   
    
    /**
     * Checks run in this order: gateway syntax of domain and user, non-empty domain, host syntax,
     * port syntax, empty host, empty port, then numeric parsing. The first failure shows its
     * message and returns. After that a case-insensitive duplicate-domain check decides whether
     * the entry is stored, and only a stored entry leads to forwardToMain.
     */
    private void addEntry(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	
    	boolean isClone = false;    
    	
    	// The inputs are trimmed before validation, so a value made only of spaces counts as
    	// empty.
    	String domain = request.getParameter(decodeString("")).trim();
    	String user = request.getParameter(decodeString("")).trim();
    	String host = request.getParameter(decodeString("")).trim();
    	String port = request.getParameter(decodeString("")).trim();
    														
		// An empty domain is rejected here even if validateGateway accepts an empty string.
		if (!Validator.validateGateway(domain) || (domain.length() == 0) || !Validator.validateGateway(user)) {
			
			String str = null;
    		
    		try {
    			str = ((SimpleScalar)model.get(decodeString(""))).getAsString();
    		} catch (TemplateModelException tme) {
    			if (PMConf.debugEnabled) tme.printStackTrace();
    		}
    		
    		showError(request, response, str);    		
    		
    		return;			
		}
		
		else if (!Validator.validateHost(host)) {						
			
			String str = null;
    		
    		try {
    			str = ((SimpleScalar)model.get(decodeString(""))).getAsString();
    		} catch (TemplateModelException tme) {
    			if (PMConf.debugEnabled) tme.printStackTrace();
    		}
    		
    		showError(request, response, str);    		
    		
    		return;			
		}
		
		else if (!Validator.validatePort(port)) {
			
			String str = null;
    		
    		try {
    			str = ((SimpleScalar)model.get(decodeString(""))).getAsString();
    		} catch (TemplateModelException tme) {
    			if (PMConf.debugEnabled) tme.printStackTrace();
    		}
    		
    		showError(request, response, str);  
    		return;			
		}
		
		else if (host.length() == 0) {
			
			String str = null;
    		
    		try {
    			str = ((SimpleScalar)model.get(decodeString(""))).getAsString();
    			
    			if (port.length() == 0)  
    				str += decodeString("") + ((SimpleScalar)model.get(decodeString(""))).getAsString();
    								
    		} catch (TemplateModelException tme) {
    			if (PMConf.debugEnabled) tme.printStackTrace();
    		}
    		
    		showError(request, response, str);  
    		return;			
		}		
    
		// This point is reached only with a non-empty host, so this branch reports a missing port
		// on its own.
		if (port.length() == 0) {					
			
			String str = null;
    		
    		try {
    			str = ((SimpleScalar)model.get(decodeString(""))).getAsString();    			    								
    		} catch (TemplateModelException tme) {
    			if (PMConf.debugEnabled) tme.printStackTrace();
    		}
    		
    		showError(request, response, str);  
    		return;			
		}			

    	Integer portInt;
    	
    	try {
    		// Parsing is guarded separately from validatePort. A value an Integer cannot hold,
    		// such as 99999999999, throws NumberFormatException and is reported here.
    		portInt = new Integer(port);
    	} catch (NumberFormatException npe) {    		    		    	    		
    		
    		String str = null;
    		
    		try {
    			str = ((SimpleScalar)model.get(decodeString(""))).getAsString();
    		} catch (TemplateModelException tme) {
    			if (PMConf.debugEnabled) tme.printStackTrace();
    		}
    		
    		showError(request, response, str);
    		 
    		return;    		
    	}
    	
    	// The domain is read again from the request and trimmed. This value is the one compared
    	// for duplicates and then stored.
    	domain = request.getParameter(decodeString("")).trim();
        
        // Domains are compared ignoring case, so Example.com clashes with example.com. The loop
        // does not stop at the first match and scans every entry.
        Enumeration enumA = mailStore.getEntriesOfType(3);          
        
        while (enumA.hasMoreElements()) {    	        	       	     	   
    	     	    	     	    	
    	     ConnectionInfo connection = (ConnectionInfo)enumA.nextElement();
    	     String domainA = connection.getDomain();

    	     if (domain.equalsIgnoreCase(domainA)) { 
    	     	
    	     	isClone = true;    	    

    	     }    	     
    	}         
        
        if (!isClone) {
        		        	        	
        	ConnectionInfo connection = new ConnectionInfo();
        	
        	connection.setName(request.getParameter(decodeString("")));   
        	connection.setDomain(domain);        	
        	connection.setUser(user);
        	connection.setHost(host);
        	connection.setPort(portInt.intValue());
        	      		
        	// The entry is added to the in-memory store first and then persisted with saveAliases.
        	// Database setup happens only after both steps.
        	mailStore.addEntry(connection);    		
    		mailStore.saveAliases();  
    		
    		// In database store mode, a table named after the domain is created when tableExists
    		// reports that it is missing.
    		if (PMConf.mode == PMConf.databaseStoreMode) {
    		
    			DatabaseSetup dbSetup = new DatabaseSetup();
    			
    			boolean tableExists = dbSetup.tableExists(domain);

    			if (!tableExists)
    				dbSetup.createTable(domain);
    		}    		

    	} else {
    		
    		if (PMConf.debugEnabled)
    			System.out.println(decodeString(""));
    		
    		String str = null;
    		
    		try {
    			str = ((SimpleScalar)model.get(decodeString(""))).getAsString();
    		} catch (TemplateModelException tme) {
    			if (PMConf.debugEnabled) tme.printStackTrace();
    		}
    		
    		showError(request, response, str);
    		
    		return; 
    	}
    	
    	// Reached only when the entry was stored, because every failure path above has already
    	// returned.
    	forwardToMain(request, response);    
    }
    
    /**
     * Validates host and port the same way as addEntry, but does not check the domain syntax. The
     * old domain from the request selects which entries to rewrite. A clash is raised only when
     * the new domain matches an existing entry and differs from the old one, ignoring case.
     */
    private void updateEntry(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	    	    	    	    	
    	boolean isClone = false;

    	String user = request.getParameter(decodeString("")).trim();
    	String host = request.getParameter(decodeString("")).trim();
    	String port = request.getParameter(decodeString("")).trim();
    	
		if (!Validator.validateHost(host)) {			
			
			String str = null;
    		
    		try {
    			str = ((SimpleScalar)model.get(decodeString(""))).getAsString();
    		} catch (TemplateModelException tme) {
    			if (PMConf.debugEnabled) tme.printStackTrace();
    		}
    		
    		showError(request, response, str);
    		
    		return; 			
		}
		else if (!Validator.validatePort(port)) {			
			
			String str = null;
    		
    		try {
    			str = ((SimpleScalar)model.get(decodeString(""))).getAsString();
    		} catch (TemplateModelException tme) {
    			if (PMConf.debugEnabled) tme.printStackTrace();
    		}
    		
    		showError(request, response, str);
    		
    		return; 			
		}
		else if (host.trim().length() == 0) {			
			
			String str = null;
    		
    		try {
    			str = ((SimpleScalar)model.get(decodeString(""))).getAsString();
    			
    			if (port.length() == 0)  
    				str += decodeString("") + ((SimpleScalar)model.get(decodeString(""))).getAsString();
    								
    		} catch (TemplateModelException tme) {
    			if (PMConf.debugEnabled) tme.printStackTrace();
    		}
    		
    		showError(request, response, str);
    		
    		return; 			
		} else if (port.length() == 0) {					
			
			String str = null;
    		
    		try {
    			str = ((SimpleScalar)model.get(decodeString(""))).getAsString();
    								
    		} catch (TemplateModelException tme) {
    			if (PMConf.debugEnabled) tme.printStackTrace();
    		}
    		
    		showError(request, response, str);  
    		
    		return; 			
		}

    	Integer portInt;
    	
    	try {
    		portInt = new Integer(port);
    	} catch (NumberFormatException npe) {    		    		    	    		
    		
    		String str = null;
    		
    		try {
    			str = ((SimpleScalar)model.get(decodeString(""))).getAsString();
    		} catch (TemplateModelException tme) {
    			if (PMConf.debugEnabled) tme.printStackTrace();
    		}
    		
    		showError(request, response, str);
    		 
    		return;    		
    	}

     	// With old a.com and new A.COM, the old and new domains are equal ignoring case, so no
     	// clash is raised. With old a.com and new b.com, while an entry for b.com exists, a clash
     	// is raised.
     	String domainOld = request.getParameter(decodeString("")).trim();
        String domain = request.getParameter(decodeString("")).trim();     	      	    	    	

        Enumeration enumA = mailStore.getEntriesOfType(3);          
        
        while (enumA.hasMoreElements()) {    	        	     	    
    	     	    	     	    	
    	     ConnectionInfo connection = (ConnectionInfo)enumA.nextElement();
    	     String domainA = connection.getDomain();    	     

    	     if (domain.equalsIgnoreCase(domainA) && !domainOld.equalsIgnoreCase(domain)) { 
    	     	
    	     	isClone = true;    	              	    

    	     }    	     
    	}         

		if (!isClone) {

			// A second pass changes in place each entry whose domain equals the old domain,
			// ignoring case. saveAliases and the table check run once for each matching entry.
			Enumeration enumB = mailStore.getEntriesOfType(3);
			
			while (enumB.hasMoreElements()) {
				
				ConnectionInfo connection = (ConnectionInfo)enumB.nextElement();
				
				if (!domainOld.equalsIgnoreCase(connection.getDomain())) continue;
					
				if (PMConf.debugEnabled)
					System.out.println(decodeString(""));
					
				connection.setDomain(domain);
				connection.setUser(user);
				connection.setHost(host);
				connection.setPort(portInt.intValue());
					
				mailStore.saveAliases();
					
				if (PMConf.mode == PMConf.databaseStoreMode) {
				
					DatabaseSetup dbSetup = new DatabaseSetup();
					boolean tableExists = dbSetup.tableExists(domain);						
					
					if (!tableExists)
						dbSetup.createTable(domain);																								
				}
			}					
    		
		} else {
    		
    		if (PMConf.debugEnabled)
    			System.out.println(decodeString(""));
    		
    		String str = null;
    		
    		try {
    			str = ((SimpleScalar)model.get(decodeString(""))).getAsString();
    		} catch (TemplateModelException tme) {
    			if (PMConf.debugEnabled) tme.printStackTrace();
    		}
    		
    		showError(request, response, str);  
    		
    		return;
    	}
    	
    	// Forwards to login after an update, whereas addEntry forwards to main. The forward also
    	// happens when no entry matched the old domain.
    	forwardToLogin(request, response);    	    
    }

    /**
     * RequestDispatcher.forward throws IllegalStateException if the response is already committed,
     * so callers forward before writing any output.
     */
    private void forwardToLogin(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

    	getServletContext().getRequestDispatcher(decodeString("")).forward(request, response); 
    }
    
    private void forwardToMain(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

    	getServletContext().getRequestDispatcher(decodeString("")).forward(request, response); 
    }	

    /**
     * Renders messageTemplate with a fixed text, the message and two encoded links. A null
     * message, left by a failed lookup, is still wrapped in a SimpleScalar.
     */
    private void showError(HttpServletRequest request, HttpServletResponse response, String message) throws ServletException, IOException {    	

    	String str = decodeString("");
    	    	
    	response.setContentType(decodeString(""));
    	PrintWriter out = new PrintWriter(response.getOutputStream());    	 

		String buff = new String(str);

		model.put(decodeString(""), response.encodeURL(decodeString("")));
    	model.put(decodeString(""), new SimpleScalar(buff));
    	model.put(decodeString(""), new SimpleScalar(message));
		model.put(decodeString(""), response.encodeURL(decodeString("")));
		
		messageTemplate.process(model, out);		
		
		out.close();    		    	

		// Like the other rendering handlers, this one clears the shared model after writing the
		// page.
		model = null;
    }    
    
    private static final String blankText = "";
    private static final String blankLabel = "";
    
    // XOR-decodes an encoded string literal with a repeating five-character key
    private static String decodeString(String str) {
    	// An empty input is returned unchanged, before any array work.
    	if (str.length() == 0) return str;
    	
    	int m, n = 0, len;
    	
		char[] strChar = str.toCharArray();
		
		len = strChar.length;

		while (n < len) {
			
			// Position n uses key slot n % 5, so characters 0 and 5 share a slot, 1 and 6 share
			// the next, and for n = 7 slot 2 is chosen.
			switch (n % 5) {
				case 0:
					m = 0x05;
					break;
				case 1:
					m = 0x13;
					break;
				case 2:
					m = 0x7d;
					break;
				case 3:
					m = 0x0a;
					break;
				default:
					m = 0x2f;
					break;
			}

			// XOR with the same key twice gives back the input, so this one routine both encodes
			// and decodes.
			strChar[n] ^= m;
			
			n++;
		}
		
		// toCharArray works on a copy, so the caller's string is not changed, and a new String is
		// built from the changed characters.
		return new String(strChar);       
    }    
}
