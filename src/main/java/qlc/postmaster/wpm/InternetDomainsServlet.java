package qlc.postmaster.wpm;

import freemarker.template.SimpleHash;
import freemarker.template.SimpleScalar;
import freemarker.template.Template;
import freemarker.template.TemplateModelException;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.ListIterator;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.framework.ConfigEntry;
import qlc.postmaster.framework.PostmasterSettings;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.util.Utils;
import qlc.qsm.wpm.NoSuchSessionException;
import qlc.qsm.wpm.SessionLockedException;
import qlc.qsm.wpm.SessionManager;
import qlc.qsm.wpm.SessionTimedoutException;
import qlc.qsm.wpm.UnAuthorizedException;
import qlc.qsm.wpm.ValidationFailureException;

/**
 *  This class implements the page set to set the operation mode regarding
 * 		Internet domains
 */
public class InternetDomainsServlet extends HttpServlet {

	private Template domainTemplate;
	private Template validationErrorTemplate;
	private Template sessionErrorTemplate;
	private Template emailTemplate;
	String lastError = null;
		
	private static final String emptyPrefix = "";
	private static final String emptySuffix = "";

	private SimpleHash templateData = null;
	qlc.postmaster.framework.PostmasterSettings domainSettings = (qlc.postmaster.framework.PostmasterSettings)PostMasterBootstrap.getRegistered(decode(emptySuffix));


	/**
	 *  Does the subclass initialization 
	 */
	public void init(ServletConfig config) throws ServletException
   {
      super.init(config);
	  	  
	  // initialize the user interface templates
    String templatePath = getServletContext().getRealPath(decode(emptyPrefix));
    String emailPath = getServletContext().getRealPath(decode(emptyPrefix));
    String valErrorPath = getServletContext().getRealPath(decode(emptyPrefix));
	  String sessionErrorPath = getServletContext().getRealPath(decode(emptyPrefix));
	  
    try {
    	domainTemplate = new Template(templatePath);
    	emailTemplate = new Template(emailPath);
        validationErrorTemplate = new Template(valErrorPath);
		    sessionErrorTemplate = new Template(sessionErrorPath);	    	
    } catch (java.io.IOException e) {
		 throw new UnavailableException(this, decode(emptySuffix) + e.toString());
		}
   }

   public synchronized void doGet(HttpServletRequest request, HttpServletResponse response) 
            throws ServletException, IOException
   {
		// Manage session through SessionManager. 
		SessionManager sessionManager = SessionManager.getInstance();

		response.setContentType(decode(emptyPrefix));
		PrintWriter out = new PrintWriter(response.getOutputStream());
		boolean internetModeEnabled;
		
		// Check settings. Are we in Internet mode or not?
		internetModeEnabled = domainSettings.isEnabled();
		
		
		try {
		// Get template variables resources		
		LangResourceWrapper langWrapper = null;
		if (!PMConf.debugEnabled)		
			langWrapper = PMConf.langWrapper;
	
		if (langWrapper==null) 		
			langWrapper = new LangResourceWrapper(PMConf.langDict);		
	    
		templateData = langWrapper.getAllResources(decode(emptySuffix));
		langWrapper = null;
		} 
		catch (Exception le) {
			if (PMConf.debugEnabled)
				le.printStackTrace();
		}
			
		templateData.put(decode(emptySuffix), PMConf.messageArgument);
		String lang_code_buffer=null;
		
		try{
			lang_code_buffer = ((SimpleScalar) templateData.get(decode(emptySuffix))).getAsString();
		} catch (TemplateModelException tme_ignore){
			if (PMConf.debugEnabled)
				tme_ignore.printStackTrace();
		}
		lang_code_buffer = Utils.replaceMessageString(lang_code_buffer, PMConf.messageArgument);
		
		templateData.put(decode(emptySuffix), lang_code_buffer);		
				
		// Carry out operations
		try {
		
		// Get session
		sessionManager.valSession(request, decode(emptySuffix));

		// Set session id
		templateData.put(decode(emptySuffix), response.encodeURL(decode(emptySuffix)));
		// This parameter is set by the "Previous page" operation
		String param = request.getParameter(decode(emptySuffix));
		if (param != null) {		
			fillPreviousPage(request, response, templateData, out);
			
			// The domain page has been shown
			return;
		}

		// This parameter is set by the "Next page" operation
		param = request.getParameter(decode(emptySuffix));
		if (param != null) {		
			fillNextPage(request, response, templateData, out);
			
			// The domain page has been shown
			return;
		}		

		// The internet Operation mode is either enabled or disabled
		
		if (domainSettings.isEnabled()) { // We ve got the domain name mode
			
			// Fill the specific page for Internet operation mode
			fillCurrentDomain(request, response, out, templateData);
			
			if (domainSettings.isActive()) {
				// If the Postmaster service is active, we check the "active" checkbox
				templateData.put(decode(emptySuffix), new SimpleScalar(true));
			}
			
			// Flag us that we ve got the domain name set
			templateData.put(decode(emptySuffix), new SimpleScalar(internetModeEnabled));
			
			// Get the default account
			templateData.put(decode(emptySuffix), new SimpleScalar(domainSettings.getDefaultAccount()));
			
			// Show the domain(s) page
			domainTemplate.process(templateData, out);
		} else {
			templateData.put(decode(emptySuffix), new SimpleScalar(false));

			// Show the Email page from setting and template
			String address = domainSettings.getFallbackAddress();
			templateData.put(decode(emptySuffix), new SimpleScalar(address));

			emailTemplate.process(templateData, out);
		}
			
		} catch (NoSuchSessionException ex) {
			// Fill error variables, show the session error page
			templateData.put(decode(emptySuffix), false);
			templateData.put(decode(emptySuffix), response.encodeURL(decode(emptySuffix)));
			templateData.put(decode(emptySuffix), decode(emptySuffix));
			templateData.put(decode(emptySuffix), decode(emptySuffix));
			templateData.put(decode(emptySuffix), true); // this is the error message
			
			sessionErrorTemplate.process(templateData, out);
	
			return;
		} catch (SessionTimedoutException ex) {
			// Fill error variables, show the session error page
			templateData.put(decode(emptySuffix), false);
			templateData.put(decode(emptySuffix), response.encodeURL(decode(emptySuffix)));
			templateData.put(decode(emptySuffix), decode(emptySuffix));
			templateData.put(decode(emptySuffix), decode(emptySuffix));
			templateData.put(decode(emptySuffix), true); // this is the error message
			sessionErrorTemplate.process(templateData, out);
	
			return;
		} catch (UnAuthorizedException ex) {
			// Fill error variables, show the session error page
			templateData.put(decode(emptySuffix), false);
			templateData.put(decode(emptySuffix), decode(emptySuffix));
			templateData.put(decode(emptySuffix), true); // this is the error message
			sessionErrorTemplate.process(templateData, out);

			return;
		} catch (SessionLockedException ex) {
			// Fill error variables, show the session error page
			templateData.put(decode(emptySuffix), decode(emptySuffix));
			templateData.put(decode(emptySuffix), true); // this is the error message
			sessionErrorTemplate.process(templateData, out);

			return;
		} finally {
			out.close();
			out = null;
			templateData=null;
		}
    }

	 /**
	  *  Fills template data for the domain name setting
	  *  @param PrintWriter
	  *  @param request
	  *  @param templateData
	  */
   private void fillCurrentDomain(HttpServletRequest request, HttpServletResponse response, PrintWriter out, SimpleHash data)
   		throws ValidationFailureException
   {
   	PostmasterSettings s = domainSettings;

	String mainDomain = s.getDefaultAccount();
	data.put(decode(emptySuffix), new SimpleScalar(true));
	
	if (s.findAccount(mainDomain) != null) {
		data.put(decode(emptySuffix), new SimpleScalar(mainDomain));
		data.put(decode(emptySuffix), 
			new SimpleScalar ((s.findAccount(mainDomain)).isActive()));
	}
	
	// State of the postmaster service as a whole
	boolean isActive = s.isActive();

	data.put(decode(emptySuffix), new SimpleScalar(isActive));
	
	// For domain template filling we assume that we ve got the default account
	fillDomainPage(request, response, out, data);
    }

	/**
	 *  Fills the domains list page
	 *  @param 	PrintWriter
	 * 			HttpServletRequest
	 * 			HttpServletResponse
	 * 			SimpleHash
	 */
    private void fillDomainPage(HttpServletRequest request, HttpServletResponse response,
        PrintWriter out, SimpleHash data)
    {
	    // Get the requested page, if it set
        int pageNumber = 1;        
        String pageParam = request.getParameter(decode(emptySuffix));

        if (pageParam != null) {
	        try {
		        pageNumber=Integer.parseInt(pageParam);
	        } catch (NumberFormatException nfe) {
		        pageNumber=1;
	        }
		}
        data.put(decode(emptySuffix),new SimpleScalar(Integer.toString(pageNumber)));
        
        int domainCount = 0;
        int maxDisplayItems = 4;
        
        // Instantiate a domain list
        ArrayList domainList = getDomainList();
 		       		        
        ListIterator li=domainList.listIterator();
        
        // Seek for first requested domain
        while (li.hasNext() && (domainCount<(pageNumber-1)*maxDisplayItems)) {
	        li.next();
	        domainCount ++;
        }
        
        String[] domainLabel=new String[maxDisplayItems];
        domainLabel[0]=decode(emptySuffix);
		domainLabel[1]=decode(emptySuffix);
		domainLabel[2]=decode(emptySuffix);
		domainLabel[3]=decode(emptySuffix);
		
        String[] keyValue=new String[maxDisplayItems];
    	keyValue[0]=decode(emptySuffix);
    	keyValue[1]=decode(emptySuffix);
    	keyValue[2]=decode(emptySuffix);
    	keyValue[3]=decode(emptySuffix);
		
        int slot = 0;
        while (li.hasNext() && (slot<domainLabel.length)) {
        	
	        ConfigEntry myDomain = (ConfigEntry)li.next();
	        String currDomain = myDomain.getName();
	        // The default domain is not listed
	        if (currDomain.equals(domainSettings.getDefaultAccount())) continue;
        	
			// Fill the domain value for the specified index
            data.put(domainLabel[slot],currDomain);
			data.put(keyValue[slot],new SimpleScalar(myDomain.isActive()));
	        		        
	        slot ++;
        }
        
        // Check whether there are more domains after this page
        if (li.hasNext()) {
			data.put(decode(emptySuffix),new SimpleScalar(true));
		}
        // Check whether there are pages before this one
        if (pageNumber>1) {
			data.put(decode(emptySuffix),new SimpleScalar(true));
		}
    }
   
	/**
	 * 	Processes POST requests
	 *  @param 	HttpServletRequest
	 * 			HttpServletResponse
	 */
   public synchronized void doPost(HttpServletRequest request, 
                      HttpServletResponse response)
           throws ServletException, IOException
   {
   	  
   	
	// Get handle of session manager
	SessionManager sessionManager = SessionManager.getInstance();

	// Set response content type
   	response.setContentType(decode(emptyPrefix));
	PrintWriter out = new PrintWriter(response.getOutputStream());
	

	// Get language variables
	try {
		
	LangResourceWrapper langWrapper = null;
		
	if (!PMConf.debugEnabled)		
		langWrapper = PMConf.langWrapper;
	
	if (langWrapper==null) 		
		langWrapper = new LangResourceWrapper(PMConf.langDict);		
	
	templateData = langWrapper.getAllResources(decode(emptySuffix));
	langWrapper=null; 
	} 
	catch (Exception le) {
		if (PMConf.debugEnabled)
			le.printStackTrace();
	}

	templateData.put(decode(emptySuffix), PMConf.messageArgument);
	
	String lang_code_buffer=null;
	
	try {
		lang_code_buffer = ((SimpleScalar) templateData.get(decode(emptySuffix))).getAsString();
	} catch (TemplateModelException tme_ignore){
		if (PMConf.debugEnabled)		
			tme_ignore.printStackTrace();
	}
	lang_code_buffer = Utils.replaceMessageString(lang_code_buffer, PMConf.messageArgument);
	
	templateData.put(decode(emptySuffix), lang_code_buffer);
	
	// Check session first
	try {
		sessionManager.valSession(request, decode(emptySuffix));
			  
		// Set session id
		templateData.put(decode(emptySuffix), response.encodeURL(decode(emptySuffix)));
			  
		// Get the action from previous page within the session
		String buttonName = request.getParameter(decode(emptySuffix));
  			      				  
  	if (buttonName.startsWith(decode(emptySuffix))) {
			// Register the default domain
	  	addDomain(request, response);
	  }

		if (buttonName.startsWith(decode(emptySuffix))) {
			// User changed data in domain or domains page
			updateDomains(request, response, templateData);
		}
		
		if (buttonName.startsWith(decode(emptySuffix))) {

			// We should show the next page from the list
			processPagination(request, response, templateData, out);			
		
			return;
		}

  	if (buttonName.startsWith(decode(emptySuffix))) {
	  	// Remove the domain named in the request
	  	buttonName = request.getParameter(decode(emptySuffix));
		String currentName = buttonName;
	  	saveDomainName(request, response, currentName);
		}
  		
  		if (buttonName.startsWith(decode(emptySuffix))) {
	  		// Remove the domain named in the request
	  		buttonName=request.getParameter(decode(emptySuffix));
			String newDomain = buttonName;
			
			saveDomainName(request, response, newDomain);
  		}

  		if (buttonName.startsWith(decode(emptySuffix))) {
	  		// Remove the domain named in the request
	  		buttonName = request.getParameter(decode(emptySuffix));
			String newDomain = buttonName;
	  	
			saveDomainName(request, response, newDomain);
  		} 

  		if (buttonName.startsWith(decode(emptySuffix))) {
	  		// Remove the domain named in the request
	  		buttonName = request.getParameter(decode(emptySuffix));
			String newDomain = buttonName;
	  	
			saveDomainName(request, response, newDomain);
  		} 
  		
		if (buttonName.startsWith(decode(emptySuffix))) {
			// We should save the remote Email and go to that page
			saveEmail(request, response, templateData, out);
		} 
	  	        
	  { // The internet Operation mode
				  
		// Set session id
		templateData.put(decode(emptySuffix), response.encodeURL(decode(emptySuffix)));
		String param = request.getParameter(decode(emptySuffix));
				  
		if (param.equals(decode(emptySuffix))) {
			// Show the "domain" page again
			fillCurrentDomain(request, response, out, templateData);
						
			if (domainSettings.isActive()) {
				// If the Postmaster service is active, we check the "active" checkbox
				templateData.put(decode(emptySuffix), new SimpleScalar(true));
			}
			templateData.put(decode(emptySuffix), new SimpleScalar(true));
			// Show the domain(s) page
			domainTemplate.process(templateData, out);
							
			return;
		}

		// In local mode, show the stored Email address
		if (!domainSettings.isEnabled()) {
			String address = domainSettings.getFallbackAddress();				
			templateData.put(decode(emptySuffix), new SimpleScalar(address));
		}
		templateData.put(decode(emptySuffix), new SimpleScalar(false));
					
		// show the Email address page
		emailTemplate.process(templateData, out);

		return;
	} // end of Internet mode 
 
	} catch (NoSuchSessionException ex) {
		// Fill error variables, show the session error page
		templateData.put(decode(emptySuffix), false);
		templateData.put(decode(emptySuffix), response.encodeURL(decode(emptySuffix)));
		templateData.put(decode(emptySuffix), decode(emptySuffix));
		templateData.put(decode(emptySuffix), decode(emptySuffix));
		templateData.put(decode(emptySuffix), true); // this is the error message

		sessionErrorTemplate.process(templateData, out);

		return;
	} catch (SessionTimedoutException ex) {
		// Fill error variables, show the session error page
		templateData.put(decode(emptySuffix), false);
		templateData.put(decode(emptySuffix), response.encodeURL(decode(emptySuffix)));
		templateData.put(decode(emptySuffix), decode(emptySuffix));
		templateData.put(decode(emptySuffix), decode(emptySuffix));
		templateData.put(decode(emptySuffix), true); // this is the error message

		sessionErrorTemplate.process(templateData, out);

		return;
	} catch (UnAuthorizedException ex) {
		// Fill error variables, show the session error page
		templateData.put(decode(emptySuffix), false);
		templateData.put(decode(emptySuffix), decode(emptySuffix));
		templateData.put(decode(emptySuffix), true); // this is the error message
			
		sessionErrorTemplate.process(templateData, out);

		return;
	} catch (SessionLockedException ex) {
		// Fill error variables, show the session error page
		templateData.put(decode(emptySuffix), decode(emptySuffix));
		templateData.put(decode(emptySuffix), true); // this is the error message

		sessionErrorTemplate.process(templateData, out);

		return;
	} catch (ValidationFailureException ex) {
		// We ve got a validation error
		templateData.put(decode(emptySuffix), false);
		templateData.put(decode(emptySuffix), decode(emptySuffix));
		templateData.put(decode(emptySuffix), response.encodeURL(decode(emptySuffix)));
		
		String ErrString = ex.toString();
		int p = ErrString.indexOf(':');
		ErrString = ErrString.substring(p+1);
		templateData.put(decode(emptySuffix), ErrString);

		validationErrorTemplate.process(templateData, out);

		return;
		
	} finally {
		out.close();
		out = null;
		templateData = null;
	}		
        			
   } 

 	/**
 	 *  Saves the "remote Emal" setting
 	 *  @param 	HttpServletRequest
 	 * 			HttpServletResponse
		  		PrintWriter
 	 */ 
	private void saveEmail(HttpServletRequest request, HttpServletResponse response,
		SimpleHash templateData, PrintWriter out) throws ServletException, IOException,
			ValidationFailureException	
	{
		// Check that the new Email is valid
		String newEmail = request.getParameter(decode(emptySuffix));
		if (!Validator.validateEmail(newEmail.trim())) {
			String errMsg = null;
			try {
				errMsg = ((SimpleScalar)(templateData.get(decode(emptySuffix)))).getAsString();
			} catch (TemplateModelException tme_ignore){
				if (PMConf.debugEnabled)		
					tme_ignore.printStackTrace();
			}
			throw new ValidationFailureException(errMsg);		
        }

		// Store the new setting
		domainSettings.setEnabled(false);
		domainSettings.setFallbackAddress(newEmail.trim());

		domainSettings.save();
		// Show the Email address page
		String address = domainSettings.getFallbackAddress();				
		templateData.put(decode(emptySuffix), new SimpleScalar(address));
		templateData.put(decode(emptySuffix), new SimpleScalar(false));
				
		emailTemplate.process(templateData, out);

		out.close();
		out = null;
		templateData = null;
	}

 	/**
 	 *  Resets the default domain setting and shows the domain page
 	 *  @param 	HttpServletRequest
 	 * 			HttpServletResponse
 	 * 			SimpleHash
 	 * 			PrintWriter
 	 */ 
	private void resetDomainSettings(HttpServletRequest request, HttpServletResponse response, 
		SimpleHash templateData, PrintWriter out) throws ServletException, IOException,
			ValidationFailureException
	{
		// Reset the domain name field
		templateData.put(decode(emptySuffix), new SimpleScalar(true));
			
		domainSettings.setEnabled(true);
		domainSettings.setDefaultAccount(emptySuffix);

		domainSettings.save();
		// Show the domain page
		domainTemplate.process(templateData, out);

		out.close();
		out = null;
		templateData = null;		
	}
 
 	/**
 	 *  Utility method; returns the list of domains from settings
 	 *  @return  ArrayList
 	 */ 
	private ArrayList getDomainList()
	{
		// Instantiate a domain list
        Enumeration domainNames = domainSettings.getAccounts(); 
        ArrayList domainList=new ArrayList();
        
        while (domainNames.hasMoreElements()) {
	        ConfigEntry ce= (ConfigEntry)domainNames.nextElement();
	        boolean isDefaultDomain=ce.getName().equalsIgnoreCase(domainSettings.getDefaultAccount());
	        if (isDefaultDomain) continue;
        	
           	domainList.add(ce);
        }
        
        return domainList;
	}
 
  	/**
  	 *  Fills the Next page from the domain list
  	 *  @param 	HttpServletRequest
  	 * 			HttpServletResponse
  	 * 			SimpleHash
  	 * 			PrintWriter
  	 */
  private void fillNextPage(HttpServletRequest request, HttpServletResponse response,
			SimpleHash data, PrintWriter out)
		throws ServletException, IOException, ValidationFailureException
  {
	// Get the requested page
        int pageNumber=1;
        String pageParam=request.getParameter(decode(emptySuffix));
        if (pageParam!=null) {
	        try {
		        pageNumber=Integer.parseInt(pageParam);
	        } catch (NumberFormatException nfe) {
		        pageNumber=1;
	        }
	    }
	    
	    // Show Next page
	    pageNumber++;
        
        int domainCount=0;
        int maxDisplayItems=4;

         // Instantiate a domain list
        ArrayList domainList=getDomainList(); 
       		        
        ListIterator li=domainList.listIterator();
        
        // Seek for first requested domain
        while (li.hasNext() && (domainCount<(pageNumber-1)*maxDisplayItems)) {
	        li.next();
	        domainCount++;
        }

		// Now fill the template:
        String[] domainLabel=new String[maxDisplayItems];
        domainLabel[0]=decode(emptySuffix);
		domainLabel[1]=decode(emptySuffix);
		domainLabel[2]=decode(emptySuffix);
		domainLabel[3]=decode(emptySuffix);
        
        String[] keyValue=new String[maxDisplayItems];
    	keyValue[0]=decode(emptySuffix);
    	keyValue[1]=decode(emptySuffix);
    	keyValue[2]=decode(emptySuffix);
    	keyValue[3]=decode(emptySuffix);
		
        int slot = 0;
        while (li.hasNext() && (slot<domainLabel.length)) {

	        // Now set the corresponding value (and enabled state) in the template item
	        ConfigEntry myDomain=(ConfigEntry)li.next();
	        String currDomain=myDomain.getName();
			
			// The default domain is not listed
	        if (currDomain.equals(domainSettings.getDefaultAccount())) continue;
	        
	        
	        data.put(domainLabel[slot],currDomain);
	        data.put(keyValue[slot],new SimpleScalar(myDomain.isActive()));
	        slot ++;
        }

        // Check whether there are more domains after this page
        if (li.hasNext()) {
			data.put(decode(emptySuffix),new SimpleScalar(true));
        }                                
        // Check whether there are pages before this one
        if (pageNumber>1) {
			data.put(decode(emptySuffix),new SimpleScalar(true));
        }                                

		// Get the default domain set
		String mainDomainName = domainSettings.getDefaultAccount();

		// There is default domain
		data.put(decode(emptySuffix), new SimpleScalar(true));
	
		if (domainSettings.findAccount(mainDomainName) != null) {
			data.put(decode(emptySuffix), new SimpleScalar(mainDomainName));
			data.put(decode(emptySuffix), new SimpleScalar((domainSettings.findAccount(mainDomainName)).isActive()));
		}
	
		boolean isActive = (domainSettings.isActive());

		data.put(decode(emptySuffix), new SimpleScalar(isActive));

		// Put the page number in template
		data.put(decode(emptySuffix),new SimpleScalar(Integer.toString(pageNumber)));
    	domainTemplate.process(data, out);

		out.close();
		out = null;
		data = null;
  }
  
	/**
	 *  Removes the given domain from the settings and saves them
	 *  @param 	HttpServletRequest
	 * 			HttpServletResponse
	 * 			domain name
  	 *  @exception ValidationFailureException
 	 */
  private void saveDomainName(HttpServletRequest request, HttpServletResponse response,
			String newDomain) throws ServletException, 
					IOException, ValidationFailureException
  {
	if (!(newDomain.length() == 0)) {
		domainSettings.removeAccount(newDomain);
	}

	// Save it to the local repository
	domainSettings.save();
  }

 
	/**
  	 *  Fills the previous page from the domain list
  	 *  @param 	HttpServletRequest
  	 * 			HttpServletResponse
  	 * 			SimpleHash
  	 * 			PrintWriter
  	 */
  private void fillPreviousPage(HttpServletRequest request, HttpServletResponse response,
			SimpleHash data, PrintWriter out)
		throws ServletException, IOException, ValidationFailureException
  {  
	// Get the requested page
        int pageNumber=1;
        String pageParam=request.getParameter(decode(emptySuffix));
        if (pageParam!=null) {
	        try {
		        pageNumber=Integer.parseInt(pageParam);
	        } catch (NumberFormatException nfe) {
		        pageNumber=1;
	        }
	    }
	    
	    // Show previous page
	    if (pageNumber>1) pageNumber--;
	    
        int domainCount=0;
        int maxDisplayItems=4;

         // Instantiate a domain list
        ArrayList domainList=getDomainList(); 
       		        
        ListIterator li=domainList.listIterator();
        
        // Seek for first requested domain
        while (li.hasNext() && (domainCount<(pageNumber-1)*maxDisplayItems)) {
	        li.next();
	        domainCount++;
        }

		// Now fill the template:
        String[] domainLabel=new String[maxDisplayItems];
        domainLabel[0]=decode(emptySuffix);
		domainLabel[1]=decode(emptySuffix);
		domainLabel[2]=decode(emptySuffix);
		domainLabel[3]=decode(emptySuffix);
		
        String[] keyValue=new String[maxDisplayItems];
    	keyValue[0]=decode(emptySuffix);
    	keyValue[1]=decode(emptySuffix);
    	keyValue[2]=decode(emptySuffix);
    	keyValue[3]=decode(emptySuffix);
		
        int slot = 0;
        while (li.hasNext() && (slot<domainLabel.length)) {

	        // Now set the corresponding value (and enabled state) in the template item
	        ConfigEntry myDomain=(ConfigEntry)li.next();
	        String currDomain=myDomain.getName();

	        data.put(domainLabel[slot],currDomain);
	        data.put(keyValue[slot],new SimpleScalar(myDomain.isActive()));
	        slot ++;
        }

        // Check whether there are more domains after this page
        if (li.hasNext()) {
			data.put(decode(emptySuffix),new SimpleScalar(true));
        }
        // Check whether there are pages before this one
        if (pageNumber>1) {
			data.put(decode(emptySuffix),new SimpleScalar(true));
        }

		// Get default domain name
		String mainDomainName = domainSettings.getDefaultAccount();

		// Determine if we ve got default domain name
		data.put(decode(emptySuffix), new SimpleScalar(true));
	
		if (domainSettings.findAccount(mainDomainName) != null) {
			data.put(decode(emptySuffix), new SimpleScalar(mainDomainName));
			data.put(decode(emptySuffix), 
				new SimpleScalar ((domainSettings.findAccount(mainDomainName)).isActive()));
		}
	
		boolean isActive = (domainSettings.isActive());

		data.put(decode(emptySuffix), new SimpleScalar(isActive));

		// Assign current page number
		data.put(decode(emptySuffix),new SimpleScalar(Integer.toString(pageNumber)));
		
		// Then fill the template 
    	domainTemplate.process(data, out);

		out.close();
		out = null;
		data = null;
  }
  
 	/**
 	 *  Registers the default domain from the "Add" page components
 	 *  @param 	HttpServletRequest
 	 * 			HttpServletResponse
  	 *  @exception ValidationFailureException
 	 */ 
  private void addDomain(HttpServletRequest request, HttpServletResponse response) 
  	throws ServletException, IOException, ValidationFailureException
  {
	boolean removeDefaultDomain = (request.getParameter(decode(emptySuffix)))
		.equals(decode(emptySuffix));
 
    if (removeDefaultDomain) {
		domainSettings.setEnabled(false);
		domainSettings.save();
	  					
		return;
	  }
      
	if (!Validator.validateHost(request.getParameter(decode(emptySuffix)).trim())) { 
		// The new domain name is invalid
		String errMsg =null;
		
		try {
			errMsg = ((SimpleScalar)(templateData.get(decode(emptySuffix)))).getAsString();
		} catch (TemplateModelException tme_ignore){
			if (PMConf.debugEnabled)		
				tme_ignore.printStackTrace();
		}
		throw new ValidationFailureException(errMsg);
	}
      
	// So, now let the new domain registered
	ConfigEntry newDomain = new ConfigEntry(request.getParameter(decode(emptySuffix)).trim());

	// Set the Internet operation mode - we handle "domain name" for the moment
	domainSettings.setEnabled(true);
		
	// Add account to postmaster settings
	domainSettings.addAccount(newDomain);
	
	domainSettings.setDefaultAccount(request.getParameter(decode(emptySuffix)).trim());
		
	// Set the status of the postmaster service
	if (request.getParameter(decode(emptySuffix))!=null) {
		domainSettings.setActive(true);
		} else domainSettings.setActive(false);
	
	// Set the status of the new default domain
	if (request.getParameter(decode(emptySuffix))!=null) {
		domainSettings.findAccount(domainSettings.getDefaultAccount()).setActive(true);
		} else domainSettings.findAccount(domainSettings.getDefaultAccount()).setActive(false);
		
	domainSettings.save();
  }
  
 	/**
 	 *  Updates the information about domains in the settigs
 	 *  @param 	HttpServletRequest
 	 * 			HttpServletResponse
 	 * 			SimpleHash
  	 *  @exception ValidationFailureException
 	 */ 
   private void updateDomains(HttpServletRequest request, HttpServletResponse response,
		SimpleHash templateData)
	throws ServletException, IOException, ValidationFailureException   
   {
	String[] domainName = new String[4];
	String[] domainNameOld = new String[4];
	String[] domainActive = new String[4];

        domainName[0] = decode(emptySuffix);
        domainName[1] = decode(emptySuffix);
        domainName[2] = decode(emptySuffix);
        domainName[3] = decode(emptySuffix);
        
        domainNameOld[0] = decode(emptySuffix);
        domainNameOld[1] = decode(emptySuffix);
        domainNameOld[2] = decode(emptySuffix);
        domainNameOld[3] = decode(emptySuffix);
	
		domainActive[0] = decode(emptySuffix);
		domainActive[1] = decode(emptySuffix);
		domainActive[2] = decode(emptySuffix);
		domainActive[3] = decode(emptySuffix);
	
        // Check for default domain name
       	if (domainSettings.findAccount(domainSettings.getDefaultAccount()) == null) {
	   		String errMsg =null;
			try{
				errMsg = ((SimpleScalar)(templateData.get(decode(emptySuffix)))).getAsString();
			} catch (TemplateModelException tme_ignore){
				if (PMConf.debugEnabled)		
					tme_ignore.printStackTrace();
			}
			throw new ValidationFailureException(errMsg);
		}
        
		for (int i=0; i<domainName.length; i++) {

		   	String domainNameBuf = request.getParameter(domainName[i]);
			
			if (domainNameBuf.length()==0) {
				continue;
			}
			
			// The new name is trimmed for leading and trailing spaces
			domainNameBuf=request.getParameter(domainName[i]).trim();
				
			
			// Validate the host parameter
			boolean isValid = Validator.validateHost(domainNameBuf);
		   	
		   	if (!isValid) {
			 	String errMsg =null;
				try{
					errMsg = ((SimpleScalar)(templateData.get(decode(emptySuffix)))).getAsString();
				} catch (TemplateModelException tme_ignore){
					if (PMConf.debugEnabled)		
						tme_ignore.printStackTrace();
				}
			 	throw new ValidationFailureException(errMsg);
			}

			// Check whether it s the default domain
			if (domainNameBuf.equalsIgnoreCase(domainSettings.getDefaultAccount())) { 
				String errMsg =null;
				try{
					errMsg =((SimpleScalar)(templateData.get(decode(emptySuffix)))).getAsString();
				} catch (TemplateModelException tme_ignore){
					if (PMConf.debugEnabled)		
						tme_ignore.printStackTrace();				
				}
			 throw new ValidationFailureException(errMsg);
			 		
		   	}

			
			boolean checkedOk = domainNameBuf.equals(request.getParameter(domainNameOld[i]).trim());			
			
			if (checkedOk){
			    // The name is unchanged; update the status of the existing domain
			    ConfigEntry ce = domainSettings.findAccount(domainNameBuf);

			    if (ce == null) {
				    continue;
			    }

				ce = domainSettings.findAccount(domainNameBuf);
	    	
				if (request.getParameter(domainActive[i])!=null) {
	            	ce.setActive(true);
				} else {
			    	ce.setActive(false);
				}
				continue;
			}

		 	// Remove the domain with old name
			if (request.getParameter(domainNameOld[i]).length()!=0) {
				domainSettings.removeAccount(request.getParameter(domainNameOld[i]).trim());
			}

			// Add the domain with the new name
			ConfigEntry ce = new ConfigEntry(domainNameBuf);
			if (request.getParameter(domainActive[i])==null) {
				ce.setActive(false);
			} else {
				ce.setActive(true);
			}
			domainSettings.addAccount(ce);
	    	
		} // the loop to process the domain name and domain active checkboxes

	 templateData.put(decode(emptySuffix), request.getParameter(decode(emptySuffix)));
	 
	 domainSettings.save();
    }

 	/**
 	 *  Carries out pagination of domain list
 	 *  @param 	HttpServletRequest
 	 * 			HttpServletResponse
 	 * 			SimpleHash
 	 * 			PrintWriter
  	 *  @exception ValidationFailureException
  	 */
    private void processPagination(HttpServletRequest request,
				 HttpServletResponse response,
				 SimpleHash data,
			     PrintWriter out)

	throws ServletException, IOException, ValidationFailureException   
    {

	try {   
	String[] domainName=new String[4];
	domainName[0]=decode(emptySuffix);
	domainName[1]=decode(emptySuffix);
	domainName[2]=decode(emptySuffix);
	domainName[3]=decode(emptySuffix);
	
	boolean newDomain=false;

	 if (domainSettings.findAccount(domainSettings.getDefaultAccount()) == null) {
	   		   		
	   		String errMsg = null;
			try{
				errMsg = ((SimpleScalar)(data.get(decode(emptySuffix)))).getAsString();
			} catch (TemplateModelException tme_ignore){
				if (PMConf.debugEnabled)		
					tme_ignore.printStackTrace();				
			}
			
	   		throw new ValidationFailureException(errMsg);
	}
	    
	int pageNumber = 1;
	// Retrieve pageNumber	
	String pageParam = request.getParameter(decode(emptySuffix));
	if (pageParam != null) {
    	try {
	  		pageNumber = Integer.parseInt(pageParam);
    	} catch (NumberFormatException nfe) {
	  		pageNumber = 1;
    	}
	}

	int domainCount = 0;
	int maxDisplayItems = 4;
	
	// An empty domain name field leaves room for a new domain
    for (int i=0; i<domainName.length && newDomain==false ; i++) {
		String buffer = request.getParameter(domainName[i]);
		if (buffer.length() == 0) newDomain = true;
	}

	// Store the changes made on the current page
	updateDomains(request, response, data);
	
	// With room left on the current page, the current page is shown again
    if (newDomain) { 

        data.put(decode(emptySuffix),new SimpleScalar(Integer.toString(pageNumber)));

        ArrayList domainList = getDomainList();	       		        
        ListIterator li = domainList.listIterator();
	        
        // Seek for first requested domain
        while (li.hasNext() && (domainCount<(pageNumber-1)*maxDisplayItems)) {
	        li.next();
	        domainCount++;
        }

		// Now fill the template:
		// Initialize new labels
        String[] domainLabel = new String[maxDisplayItems];
        domainLabel[0] = decode(emptySuffix);
		domainLabel[1] = decode(emptySuffix);
		domainLabel[2] = decode(emptySuffix);
		domainLabel[3] = decode(emptySuffix);
		
        String[] keyValue = new String[maxDisplayItems];
    	keyValue[0] = decode(emptySuffix);
    	keyValue[1] = decode(emptySuffix);
    	keyValue[2] = decode(emptySuffix);
    	keyValue[3] = decode(emptySuffix);
		
		//Display the domains in the current page.
        int slot = 0;
        while (li.hasNext() && (slot<domainLabel.length)) {

	        // Now set the corresponding value (and enabled state) in the template item
	        ConfigEntry myDomain = (ConfigEntry)li.next();
	        String currDomain = myDomain.getName();

			// Domain is the default domain, so we continue.
	        if (currDomain.equals(domainSettings.getDefaultAccount())) continue;
	        
	        
	        data.put(domainLabel[slot],currDomain);
	        data.put(keyValue[slot],new SimpleScalar(myDomain.isActive()));
	        slot ++;
        }

		// Assign current page number
        data.put(decode(emptySuffix),new SimpleScalar(Integer.toString(pageNumber)));
        
        // Check whether there are more domains after this page
        if (li.hasNext()) {
			data.put(decode(emptySuffix),new SimpleScalar(true));
        }                                
        // Check whether there are pages before this one
        if (pageNumber>1) {
			data.put(decode(emptySuffix),new SimpleScalar(true));
        }                                
	 } else {

		// Count the listed domains
		ListIterator li = getDomainList().listIterator();

		while (li.hasNext ())
		{
			domainCount++;
			li.next();
		}

		int maxPages = (int) Math.ceil(domainCount/maxDisplayItems);

		// The page that takes the new domain
        data.put(decode(emptySuffix),new SimpleScalar(Integer.toString(maxPages+1)));
	    data.put(decode(emptySuffix),new SimpleScalar(true));
	 }
		
		// Get default domain name
		String mainDomainName = domainSettings.getDefaultAccount();

		// Determine if we ve got default domain name
		data.put(decode(emptySuffix), new SimpleScalar(true));
	
		if (domainSettings.findAccount(mainDomainName) != null) {
			data.put(decode(emptySuffix), new SimpleScalar(mainDomainName));
			data.put(decode(emptySuffix), 
				new SimpleScalar ((domainSettings.findAccount(mainDomainName)).isActive()));
		}
	
		data.put(decode(emptySuffix), 
			new SimpleScalar ((domainSettings.findAccount(mainDomainName)).isActive()));
	
		data.put(decode(emptySuffix), new SimpleScalar(domainSettings.isActive()));
		
    	domainTemplate.process(data, out);
		out.close();
		out = null;
		data = null;

		return;
	} catch (Exception ex) {
			ex.printStackTrace();
			out = null;
	} finally {
			out = null;
	}

    }

   /**
	 *  Decodes an obfuscated string
	 *  @param coded string
	 *  @return  decoded string
	 */
    private static String decode(String coded_str){
    		
    	char[] coded_str_char = coded_str.toCharArray();
    	int 	str_len=coded_str_char.length;	
    			    	
    	for(int i=0; i<str_len; i++){
    	  		
    	  	coded_str_char[i] = (char) (((int)coded_str_char[i]) ^((i % 5)==0 ? 88 : (i % 5 == 1 ? 66 : ((i % 5 == 2 ? 119 : (i % 5==3 ? 64 : 26))))));
    	}
    	
    	return(new String(coded_str_char));
	}


}
