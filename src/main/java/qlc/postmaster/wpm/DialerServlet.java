/*
 * Serves a page for viewing and changing a mail transfer's connection settings, using FreeMarker
 * templates. init loads three templates from paths under the servlet context. GET validates the
 * session, copies the transfer's connection status and prompt setting into a shared template hash
 * and renders the dial page. POST checks the submitted status and port, saves them on the transfer
 * and re-renders through doGet, or shows a result page that lists the errors. Any of the four
 * session exceptions sends output to the error template instead, and every key, path and message
 * text passes through decodeString first.
 */
package qlc.postmaster.wpm;

import freemarker.template.SimpleHash;
import freemarker.template.SimpleScalar;
import freemarker.template.Template;
import freemarker.template.TemplateModelException;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.framework.MailTransfer;
import qlc.postmaster.framework.schedule.TransferManager;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.wpm.NoSuchSessionException;
import qlc.qsm.wpm.SessionLockedException;
import qlc.qsm.wpm.SessionManager;
import qlc.qsm.wpm.SessionTimedoutException;
import qlc.qsm.wpm.UnAuthorizedException;

/**
 * Both request handlers are synchronized because they share the templateData field; each fills it
 * at the start of a request and sets it to null in its finally block.
 */
public class DialerServlet extends HttpServlet {
   

 	/**
 	 * Parsed once in init and reused by every request; the error template serves all four session
 	 * failure cases in both GET and POST.
 	 */
 	private Template postResultTemplate;
  private Template dialTemplate;
  private Template errorTemplate;  
	
 	/**
 	 * These constants are passed through decodeString wherever the servlet needs a path, content
 	 * type, hash key, parameter name or log text.
 	 */
 	private static final String placeholderText = "";
 	private static final String placeholderText2 = "";
  
  /**
   * Template model for the current request; it is built from the language resources and is
   * meaningful only inside one synchronized doGet or doPost call.
   */
  private SimpleHash templateData = null;

 	public void init(ServletConfig config)
	throws ServletException {
    // GenericServlet keeps the config here, and getServletContext() below depends on it.
    super.init(config);

    // getRealPath returns null when the container cannot map the path to the file system, which
    // the check below catches.
    String dialPath = getServletContext().getRealPath(decodeString(placeholderText));
    String postResultPath = getServletContext().getRealPath(decodeString(placeholderText2));
    String errorPath = getServletContext().getRealPath(decodeString(placeholderText2));

    if (PMConf.debugEnabled)
		System.out.println(decodeString(placeholderText));
     
    // If any of the three paths does not resolve, UnavailableException takes the servlet out of
    // service rather than letting requests fail later.
    if ( (dialPath!=null) && (postResultPath !=null) && (errorPath !=null) ) {
      try {
      	// Each template file is read and parsed here; an IOException from any of them becomes
      	// UnavailableException, whose message includes the dial path and the exception text.
      	dialTemplate = new Template(dialPath);
      	postResultTemplate = new Template(postResultPath);
        errorTemplate = new Template (errorPath);
      } catch (IOException e) {
      	throw new UnavailableException(decodeString(placeholderText2) + dialPath + decodeString(placeholderText) + e.toString());
      } 
    }else { 
    	throw new UnavailableException(decodeString(placeholderText));
    }
    
    
	}
	
 	/**
	 * GET: renders the dialer page
	 */
  public synchronized void doGet (
    HttpServletRequest reqJ, HttpServletResponse respJ
    )
	    throws ServletException, IOException
	{
	// The strict flag is read once, so the whole request follows one consistent set of branches.
	boolean hazStrict = Validator.strictMode;

    respJ.setContentType(decodeString(placeholderText2));
    PrintWriter out = respJ.getWriter();
    
    //get language resource
    try {
    	 LangResourceWrapper resWrapper = null;

      // Outside debug mode the shared wrapper is used; in non-strict mode a fresh wrapper is built
      // from PMConf.langDict when none is available.
      if (!PMConf.debugEnabled) {
      	resWrapper = PMConf.langWrapper;
      }

	  if (!hazStrict)
    	{
        	if (resWrapper == null) {
            	resWrapper = new LangResourceWrapper(PMConf.langDict);
            }
		}

      // The localized texts become the base of the template model; an exception here is only
      // printed, and only when debug mode is on.
      this.templateData = resWrapper.getAllResources( decodeString(placeholderText) );
    } catch (Exception e) {
        if (PMConf.debugEnabled)
		    e.printStackTrace();
    }

    // The prefix lets the templates build absolute links.
    templateData.put  (decodeString(placeholderText), PMConf.prefix);

    // Debug log of where the session id came from; in strict mode only the cookie line is printed.
    boolean debugCond = PMConf.debugEnabled;
	if (!hazStrict)
    	{	if (debugCond)
	        System.out.println (decodeString(placeholderText2) + reqJ.isRequestedSessionIdFromURL());
        	debugCond = PMConf.debugEnabled; }

    	if (debugCond)
      	System.out.println(decodeString(placeholderText2
     ) + reqJ.isRequestedSessionIdFromCookie());

      SessionManager man = SessionManager.getInstance();

      try {
        // Throws one of four session exceptions; each catch below fills error fields, renders
        // errorTemplate and returns.
        man.valSession(reqJ, decodeString(placeholderText));

        // The transfer manager is taken from the bootstrap registry by name and cast, and the
        // transfer is then looked up by name.
        TransferManager tm = (TransferManager) PostMasterBootstrap.getRegistered(
          decodeString(placeholderText));
        MailTransfer t = (MailTransfer) tm.getTransfer(decodeString(placeholderText));

      //update status
      int connected = t.getConnectionStatus();
	  	// Status mapping: in non-strict mode 1 gives false and 2 gives true, with no entry for
	  	// other values; in strict mode only 1 sets an entry, and it sets true.
	  	if (!hazStrict)
	     	{	if (connected == 1)
	         	{    templateData.put  (decodeString(placeholderText), false );
	            
	            }
	     		else if (connected == 2)
	      			{    templateData.put  (decodeString(placeholderText), true );
	            
	      			}
	     	}
	     else if (connected == 1)
	     	{    templateData.put  (decodeString(placeholderText), true );
	     	}

	       			int promptUser = t.getPromptUser();

	       			// String.valueOf stores the prompt setting as text, so for example promptUser
	       			// 3 becomes "3".
	       			templateData.put (decodeString(placeholderText), String.valueOf(promptUser));

	       			templateData.put (decodeString(placeholderText), PMConf.prefix +
	    			decodeString(placeholderText2));

	       			// encodeURL adds the session id to the link when the client is not using
	       			// cookies for the session.
	       			templateData.put (decodeString(placeholderText), respJ.encodeURL(decodeString(placeholderText
	    		)));

	       			// Writes the dial page to the response writer; the finally block then closes
	       			// the writer and clears the model.
	       			dialTemplate.process (templateData, out);
            
      } catch (NoSuchSessionException e) {
      	
      	// Unknown session: boolean flags plus a URL-encoded link and message texts for the error
      	// page.
      	templateData.put  (decodeString(placeholderText), false);

        templateData.put(decodeString(placeholderText), respJ.encodeURL(decodeString(placeholderText
		)));
        templateData.put(decodeString(placeholderText), decodeString(placeholderText));
     	templateData.put(decodeString(placeholderText2), decodeString(placeholderText));
   	
      	templateData.put (decodeString(placeholderText), true);
                
      	//render
      	errorTemplate.process (templateData, out);
      	// Returning still runs the finally block, which closes the writer and drops templateData.
      	return;
      			
      } catch (SessionTimedoutException e) {
      	
      	templateData.put  (decodeString(placeholderText), false);
      	
        templateData.put(decodeString(placeholderText), respJ.encodeURL(decodeString(placeholderText
		)));
        templateData.put(decodeString(placeholderText), decodeString(placeholderText2));
     	templateData.put(decodeString(placeholderText2), decodeString(placeholderText));
   	
      	templateData.put (decodeString(placeholderText), true);
                
      	//render
      	errorTemplate.process (templateData, out);
      	return;
      			
      		} catch (UnAuthorizedException e) {

		// An unauthorized session gets no link, only the flags and a message.
		templateData.put(decodeString(placeholderText), false);
		templateData.put(decodeString(placeholderText2), decodeString(
		placeholderText2));

      	templateData.put (decodeString(placeholderText), true);
                
      	//render
      	errorTemplate.process (templateData, out);
      	return;
                  
    } catch (SessionLockedException e) {
      // A locked session sets a message and a flag before rendering the error page.
      templateData.put(decodeString(placeholderText), decodeString(placeholderText2))
          ;

      templateData.put (decodeString(placeholderText), true);

      //render
      errorTemplate.process (templateData, out);
      return;

    } finally {
    	//close
    	out.close();

      //reset hashtable
    	this.templateData = null;
    }
  }
	
 	/**
	 * POST: validates the submitted values and saves them
	 */
	public synchronized void doPost (
 		HttpServletRequest reqJ, HttpServletResponse respJ)
	    throws ServletException, IOException
	{
		// The setup matches doGet: read the strict flag, load language resources, add the prefix,
		// log the session source.
		boolean hazStrict = Validator.strictMode;

	  respJ.setContentType(decodeString(placeholderText));
		PrintWriter out = respJ.getWriter();

    	
		//get language resource
    	try {
    		LangResourceWrapper resWrapper = null;

      		if (!PMConf.debugEnabled) {
        		resWrapper = PMConf.langWrapper;
      		}

			if (!hazStrict)
    			{
        			if (resWrapper == null) {
            			resWrapper = new LangResourceWrapper(PMConf.langDict);
            		}
				}

        this.templateData = resWrapper.getAllResources( decodeString(placeholderText) );
    	} catch (Exception e) {
        	if (PMConf.debugEnabled)
    		    e.printStackTrace();
    	}

    	templateData.put  (decodeString(placeholderText), PMConf.prefix);

        boolean debugConn = PMConf.debugEnabled;
        if (!hazStrict)
            {   if (debugConn)
                    System.out.println(decodeString(placeholderText2
             ) + reqJ.isRequestedSessionIdFromURL());
                debugConn = PMConf.debugEnabled;
            }

		if (debugConn)
			System.out.println (decodeString(placeholderText2) + reqJ.isRequestedSessionIdFromCookie());

    	SessionManager man = SessionManager.getInstance();
		// errorMessParts gathers one localized message for each rejected field; newStatus and
		// newPort keep 0 unless parsing succeeds.
		StringBuffer errorMessParts = null; //hold errors
		boolean pass = false;          //set when a value is invalid
    	int newStatus = 0;
    	int newPort = 0;
    	TransferManager tm = null;
    	MailTransfer t = null;
    	
    	try { String errorMessagesList = null;
    		try {
            	// This key must hold a SimpleScalar in the hash; its text becomes the start of the
            	// error buffer.
            	errorMessagesList = ((SimpleScalar)(templateData.get(decodeString(placeholderText
                    )))).getAsString();
			} catch (TemplateModelException e) {
        		if (PMConf.debugEnabled)
    		    e.printStackTrace();
    		}

            errorMessParts = new StringBuffer (errorMessagesList);

    		// Session validation happens before any parameter is read, so an invalid session never
    		// touches the transfer.
    		man.valSession(reqJ, decodeString(placeholderText));
    		tm = (TransferManager) PostMasterBootstrap.getRegistered(
          decodeString(placeholderText));
    		t = (MailTransfer) tm.getTransfer (decodeString(placeholderText));

    		// One request parameter compared with a fixed value decides whether this POST is a
    		// save attempt.
    		boolean requested = reqJ.getParameter(decodeString(placeholderText)).equals(decodeString(
				    placeholderText2
								));
    		// Submitted values are parsed only outside strict mode.
    		if (!hazStrict && requested)
       			{
        			// A status matching the first value gives newStatus 2, which doGet later shows
        			// as true in non-strict mode; the second value gives 1. Any other value, or a
        			// missing parameter, adds a message and sets pass.
        			String str = reqJ.getParameter (decodeString(placeholderText));
               				if (null != str)
                   				{	str.toLowerCase();
                   					if (str.equals(decodeString(placeholderText)))
                       				{	newStatus = 2; }
                    				else if (str.equals(decodeString(placeholderText2)))
                       				{	newStatus = 1; }
                    				else
                       				{	String errorMessage = null;

                                       	try {
        									errorMessage = ((SimpleScalar)(templateData.get(
                                   			decodeString(placeholderText2)))).getAsString();

                     					} catch (TemplateModelException e) {
                							if (PMConf.debugEnabled)
            									e.printStackTrace();
          								}
                                             	
										errorMessParts.append (decodeString(placeholderText) + errorMessage);
										pass = true; }

                   				}

                			else
                   				{	String errorMessage = null;

                       				try {
        								errorMessage = ((SimpleScalar)(templateData.get(
                               				decodeString(placeholderText2)))).getAsString();
                     				} catch (TemplateModelException e) {
                						if (PMConf.debugEnabled)
            								e.printStackTrace();
          							}

									errorMessParts.append (decodeString(placeholderText) + errorMessage);
         							pass = true;
        						}

       				// A missing port leaves newPort at 0 without an error; a value such as "abc"
       				// makes the Integer constructor throw, which adds the port message and sets
       				// pass.
       				String port = reqJ.getParameter(decodeString(placeholderText));

                if (PMConf.debugEnabled)
                    System.out.println (decodeString(placeholderText) + port)
          ;
   				if (null != port)
       			{
        			try {
            			// For example "110" gives newPort 110.
            			newPort = new Integer(port).intValue();
						} catch (Exception e) {
            				String errorMessage = null;

                       		try {
        						errorMessage = ((SimpleScalar)(templateData.get(
                               	decodeString(placeholderText)))).getAsString();
                     		} catch (TemplateModelException e2) {
                				if (PMConf.debugEnabled)
            						e2.printStackTrace();
          					}

							errorMessParts.append (decodeString(placeholderText) + errorMessage);
         					pass = true;

							if (pass == true)
							{
	            				if (PMConf.debugEnabled)
								    System.out.println (decodeString(placeholderText2))
          						;
							}
            			}

       			}
       			}
        else
            {   if (!hazStrict)
                    requested = reqJ.getParameter(decodeString(placeholderText)).equals(decodeString(
                placeholderText2));
                // In this branch a request that is not a save attempt just re-renders the dial
                // page; doGet writes the response and clears templateData, so the method returns
                // straight away.
                if (requested)
        		{
					doGet (reqJ, respJ);
					//close
        			out.close();
    
					return;
				}

                    // Otherwise the request is recorded as invalid with a localized message.
                    String errorMessage = null;

                        try {
                            errorMessage = ((SimpleScalar)(templateData.get(
                                decodeString(placeholderText)))).getAsString();
                        } catch (TemplateModelException e) {
                            if (PMConf.debugEnabled)
                                e.printStackTrace();
                          }

                    errorMessParts.append (decodeString(placeholderText) + errorMessage);
                    pass = true;
            }

    	//save?
    	if (!hazStrict)
    	{
    		// The transfer is saved only when no field was rejected; status "first value" with
    		// port "110" stores port 110 and status 2, then doGet shows the updated page.
    		if (!pass)
    		{
    			t.setPort(newPort);
      			t.setConnectionStatus(newStatus);
    			t.save();

    			// Re-rendering through doGet shows the values just saved, and the return skips the
    			// result page.
    			doGet (reqJ, respJ);

    			return;
    		}
    	}
    	else
    		doGet (reqJ, respJ);

    		// Reached when validation collected errors: the result page gets flags, a URL-encoded
    		// link and the accumulated message text.
    		templateData.put(decodeString(placeholderText2), false);

			templateData.put  (decodeString(placeholderText2),
		decodeString(placeholderText));

			templateData.put (decodeString(placeholderText2), respJ.encodeURL(decodeString(placeholderText
						)));

        	templateData.put (decodeString(placeholderText), decodeString(
				placeholderText2));   	
         
	    	//put error message(s)
	    	templateData.put (decodeString(placeholderText), errorMessParts.toString());

      	//render
      	postResultTemplate.process (templateData, out);
    	} catch (NoSuchSessionException e) {
        
        // Session failures in POST fill the same kind of fields as in doGet before the error page
        // is rendered.
        templateData.put(decodeString(placeholderText), decodeString(placeholderText2
            ));

		templateData.put (decodeString(placeholderText), respJ.encodeURL(decodeString(placeholderText)
      	));

        templateData.put(decodeString(placeholderText2), decodeString(placeholderText
            ));

      	templateData.put (decodeString(placeholderText2), true);
                
        //render
        errorTemplate.process (templateData, out);
    	// As in doGet, the finally block still closes the writer and clears the model.
    	return;
            
    } catch (SessionTimedoutException e) {
    	templateData.put(decodeString(placeholderText2), false);

    	templateData.put (decodeString(placeholderText2), respJ.encodeURL(decodeString(
       	placeholderText2)));

        templateData.put (decodeString(placeholderText2), decodeString(
			placeholderText));
    	    
        templateData.put(decodeString(placeholderText2), decodeString(placeholderText
            ));

      	templateData.put (decodeString(placeholderText2), true);

      	//render
      	errorTemplate.process (templateData, out);
      	return;
            
	} catch (UnAuthorizedException e) {
        
        // An unauthorized session gets two entries plus the error flag, and no link.
        templateData.put(decodeString(placeholderText2), false);
        templateData.put (decodeString(placeholderText), decodeString(placeholderText2));

     templateData.put (decodeString(placeholderText2), true);
                
     //render
     errorTemplate.process (templateData, out);
     return;

   } catch (SessionLockedException e)
	{
      // A locked session gets the fullest set of entries: flags, message texts, an encoded link
      // and one extra entry.
      templateData.put(decodeString(placeholderText2), false);
        	templateData.put (decodeString(placeholderText), decodeString(placeholderText
            ));   	
    	
       	templateData.put (decodeString(placeholderText), respJ.encodeURL(decodeString(
            placeholderText2)));
    	    
	    templateData.put (decodeString(placeholderText2), decodeString(placeholderText
          			));

      	templateData.put (decodeString(placeholderText), true);
                
	    templateData.put (decodeString(placeholderText2), "");

	    //render	
      	errorTemplate.process (templateData, out);
      	return;
                    
    } finally {
    	//close
    	out.close();

      	//clear hashtable
    	templateData = null;
    }
  }
  /**
   * Maps a string character by character, keeping its length, by XOR with a key that depends on
   * the position modulo 5. Index 7 gives 7 % 5 = 2, so that character is XORed with 20. XOR with
   * the same key twice restores the input, so the same routine works in both directions.
   */
  private static String decodeString(String placeholderText) {
   	StringBuffer sb = new StringBuffer(placeholderText);
	int size = sb.length();

	// each character is XOR-ed with a repeating five-value key
	for(int x = 0;
   		x < size;
   		x++)
   	{
		int key;
		// The five keys repeat every five characters: positions 0, 5, 10 and so on use the first
		// key.
		switch (x % 5)
 		{
	     	case 0:
	     		key = 67;
         	   	break;

	     	case 1:
	     		key = 40;
         	   	break;

	     	case 2:
	     		key = 20;
         	   	break;

	     	case 3:
	     		key = 56;
         	   	break;

	     	default:
	     		key = 13;
         	   	break;
     	}
      	// Every key is below 128, so only the low seven bits of a char can change and the upper
      	// bits stay the same.
      	sb.setCharAt(x, (char)(sb.charAt(x) ^ key));
	}
	return sb.toString();
   }

}
