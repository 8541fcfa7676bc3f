/*
 * Serves a password-change page: GET renders a form and POST checks the current password and two
 * new entries, then stores the new password in the mail rule store. init loads three FreeMarker
 * templates (form, result, error) that both handlers render into. Each request fills the shared
 * resources hash with localized strings from a LangResourceWrapper, validates the session through
 * SessionManager, and lets the session exception that is thrown pick the template. The hash is
 * cleared in each handler's finally block, so it only holds values for the duration of one
 * request.
 */
package qlc.postmaster.wpm;

import freemarker.template.SimpleHash;
import freemarker.template.SimpleScalar;
import freemarker.template.Template;
import freemarker.template.TemplateModelException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.store.MailRule;
import qlc.postmaster.store.MailStore;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.license.LicenseException;
import qlc.qsm.wpm.NoSuchSessionException;
import qlc.qsm.wpm.SessionLockedException;
import qlc.qsm.wpm.SessionManager;
import qlc.qsm.wpm.SessionTimedoutException;
import qlc.qsm.wpm.UnAuthorizedException;

public class ChangePasswordServlet extends HttpServlet {
  
  /**
   * Localized strings plus page values for the template being rendered; replaced at the start of
   * each doGet/doPost and set back to null in their finally blocks.
   */
  private SimpleHash resources = null;
  private Template resultTemplate;
  private Template formTemplate;
  private Template errorTemplate;
  private static final String EMPTY_STRING="";
  private static final String EMPTY_STRING_ALT="";
  /**
   * Looked up in the PostMasterBootstrap registry when the servlet instance is constructed and
   * cast to MailStore; doPost and checkPassword use it for rule lookup, password verification and
   * saving.
   */
  private MailStore passwordManager =
   (MailStore)PostMasterBootstrap.getRegistered(decryptString(""));
   
   
  /**
   * getRealPath returns null when the container cannot map a path to the file system, so init
   * checks for null before parsing and throws UnavailableException, which keeps the servlet out of
   * service.
   */
  public void init(ServletConfig config) throws ServletException {
	super.init(config);
	
	String formPath = getServletContext().getRealPath(decryptString(""));
	String resultPath = getServletContext().getRealPath(decryptString(""));
	String errorPath = getServletContext().getRealPath(decryptString(""));
	
	if(PMConf.debugEnabled){
	  System.out.println(decryptString(""));
	}
	
	if(formPath == null || resultPath == null || errorPath == null){
	  throw new UnavailableException(decryptString(""));
	}
	
	// A parse or read failure in any of the three templates ends up here, but the message names
	// only formPath, even when the result or error template was the one that failed.
	try{
	  formTemplate = new Template(formPath);
	  resultTemplate = new Template(resultPath);
	  errorTemplate = new Template(errorPath);
	}
	catch(IOException ioe){
      throw new UnavailableException(decryptString("")+
        formPath+
        decryptString("")+ioe.toString());
	}	
  }
  /**
   * Renders the form only after valSession succeeds; each session exception type selects its own
   * set of error values for the error template.
   */
  public void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
  {
	response.setContentType(decryptString(""));
	PrintWriter out = response.getWriter();
	
	//Use the cached LangResourceWrapper unless debugging;
	//build a fresh one when none is available.
	try{
	  LangResourceWrapper lang = null;
	  if(PMConf.debugEnabled==false){
	    lang = PMConf.langWrapper;
	  }
	  if(lang == null){
	    lang = new LangResourceWrapper(PMConf.langDict);
	  }
	  resources = lang.getAllResources(decryptString(""));
	}
	catch(Exception langException){
	  if(PMConf.debugEnabled){
	    langException.printStackTrace();
	  }
	}
	
	resources.put(decryptString(""), PMConf.commonTemplateValue);
	
	SessionManager sm = SessionManager.getInstance();
	try{
	  sm.valSession(request, decryptString(""), true);
	      
      request.getSession(false);
	
	  // encodeURL may append the session id when cookies are unavailable; the form's target keeps
	  // the two request parameters from buildParamString.
	  resources.put(decryptString(""), response.encodeURL(decryptString("")+
	                                                     buildParamString(request)));  
	  
	  formTemplate.process(resources, out);
	}
	catch(NoSuchSessionException nsse){
	  resources.put(decryptString(""), false);
	  resources.put(decryptString(""),
        response.encodeURL(decryptString("")));
	  
	  resources.put(decryptString(""), decryptString(""));
	  resources.put(decryptString(""), decryptString(""));
	  resources.put(decryptString(""), true);  
	  
	  errorTemplate.process(resources, out);	  
	}
	catch(SessionTimedoutException ste){
	  resources.put(decryptString(""), false);
	  
	  resources.put(decryptString(""),
        response.encodeURL(decryptString("")));
		
	  resources.put(decryptString(""), decryptString(""));
	  resources.put(decryptString(""), decryptString(""));
	  resources.put(decryptString(""), true);  
	  
	  errorTemplate.process(resources, out);	  
	}
	catch(SessionLockedException sle){
	  resources.put(decryptString(""), decryptString(""));
	  resources.put(decryptString(""), true);
	  errorTemplate.process(resources, out);
	}
	catch(UnAuthorizedException uae){
	  uae.printStackTrace();
	}
	finally{ out.close(); resources = null; }
  }//end doGet()
  
  /**
   * Order of checks: session, then current password, then that both new entries match; the store
   * is only written when all pass.
   */
  public void doPost(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
  {
	response.setContentType(decryptString(""));
	PrintWriter out = response.getWriter();
	
	//Use the cached LangResourceWrapper unless debugging;
	//build a fresh one when none is available.
	try{
	  LangResourceWrapper lang = null;
	  if(PMConf.debugEnabled==false){
	    lang = PMConf.langWrapper;
	  }
	  if(lang == null){
	    lang = new LangResourceWrapper(PMConf.langDict);
	  }
	  resources = lang.getAllResources(decryptString(""));
	}
	catch(Exception langException){
	  if(PMConf.debugEnabled){
	    langException.printStackTrace();
	  }
	}
	
	resources.put(decryptString(""), PMConf.commonTemplateValue);
    
    StringBuffer message = new StringBuffer();
    boolean error = false;
	
    SessionManager sessMan = SessionManager.getInstance();
    try{
	  sessMan.valSession(request, decryptString(""));
	    
      // Safe to request the session without creating one because valSession returned normally; the
      // user id comes from a session attribute.
      String user =
        (String)request.getSession(false).
      getAttribute(decryptString(""));
      
      // Fetched before any checks, but only used on the success path.
      MailRule rule = passwordManager.findRule(user);
      
      String currentPassword = request.getParameter(decryptString(""));
      String password1 = request.getParameter(decryptString(""));
      String password2 = request.getParameter(decryptString(""));
      
	  // checkPassword is false for a null user or a rejected password. If the localized message
	  // cannot be read, failed stays null and StringBuffer.append writes the text "null".
	  if(!checkPassword(user, currentPassword)){
        //Look up the localized failure message.
	    error = true;
	    String failed = null;
	    try{
	      failed =
		    ((SimpleScalar)resources.get(decryptString(""))).getAsString();
	    }
	    catch(TemplateModelException tme){
	      if(PMConf.debugEnabled){
		    tme.printStackTrace();
	      }
	    }
	    message.append(failed);
	  } 
		   
      // Checked only when the current password passed, so message holds at most one entry; for
      // example "a1" and "a2" yield the mismatch message, "a1" twice falls through to the save.
      if(!error){
	    if(!password1.equals(password2)){
	      error = true;
	      String failed = null;
	      try{
	        failed =
		      ((SimpleScalar)resources.get(decryptString(""))).getAsString();
	      }
	      catch(TemplateModelException tme){
		    if(PMConf.debugEnabled){
		      tme.printStackTrace();
		    }
	      }
	      message.append(failed);
	    }//  if password1.equals(password2)
      }// end if user auth passed
	  // setPassword changes the rule in memory, updateRule hands it back to the store, and save
	  // writes the store out; skipping save would leave the change unpersisted.
	  if(!error){
	     //Change the password and write out the mailrules entry.
	     rule.setPassword(password1);
	     passwordManager.updateRule(rule);
         passwordManager.save();			
			
	     //Build the result page.		   
	     resources.put(decryptString(""), response.encodeURL(decryptString("")+
	                                                         buildParamString(request)));	      
	     resources.put(decryptString(""), decryptString(""));
	     resources.put(decryptString(""), decryptString(""));
		   
	     resultTemplate.process(resources, out);
	  }
	  else{
	     //Build the result page with the error message.	    
         resources.put(decryptString(""), response.encodeURL(decryptString("")+
                                                            buildParamString(request)));	      
	     resources.put(decryptString(""), decryptString(""));
	     resources.put(decryptString(""), decryptString(""));
	     resources.put(decryptString(""),message.toString());
	         
	     resultTemplate.process(resources, out);
	  }	    
    }
	catch(NoSuchSessionException nsse){
	  resources.put(decryptString(""), false);
	  resources.put(decryptString(""),
        response.encodeURL(decryptString("")));
	  
      resources.put(decryptString(""), decryptString(""));
	  resources.put(decryptString(""), decryptString(""));
	  resources.put(decryptString(""), true);  
	  
      errorTemplate.process(resources, out);	  
	}
	catch(LicenseException le){
	  resources.put(decryptString(""), decryptString(""));
      resources.put(decryptString(""), le.getMessage());
	  
      resources.put(decryptString(""), response.encodeURL(decryptString("")+
                                                          buildParamString(request)));  
	  
	  resultTemplate.process(resources, out);
	}	
	catch(SessionTimedoutException ste){
      resources.put(decryptString(""), false);
	  
      resources.put(decryptString(""),
        response.encodeURL(decryptString("")));
		
	  resources.put(decryptString(""), decryptString(""));
	  resources.put(decryptString(""), decryptString(""));
	  resources.put(decryptString(""), true);  
	  
      errorTemplate.process(resources, out);	  
	}
	catch(SessionLockedException sle){
	  resources.put(decryptString(""), decryptString(""));
	  resources.put(decryptString(""), true);
	  errorTemplate.process(resources, out);
	}
	catch(UnAuthorizedException uae){
	  uae.printStackTrace();
	}
	finally{ out.close(); resources = null; }
	}
	/**
	 * Guards the null user id so verifyPassword is only called with a session user present.
	 */
	private boolean checkPassword(String userId, String password){
      if(userId == null){
	    return false;
	  }
	  else{
	    return passwordManager.verifyPassword(userId, password);
	  }
	}
	
    /**
     * Concatenates two request parameters, each URL-encoded, between separators from
     * decryptString; a missing parameter makes encodeParam return null, which StringBuffer appends
     * as "null".
     */
    private String buildParamString(HttpServletRequest request){
	  //Build the parameter string for passing along to the client.
	  String paramString = "";
	  return new StringBuffer().append(decryptString("")).
	    append(encodeParam(request.getParameter(decryptString("")))).append(decryptString("")).
	      append(encodeParam(request.getParameter(decryptString("")))).toString();
    }//end buildParamString()

    /**
     * UTF-8 must be supported by every Java platform, so the empty-string branch is not expected
     * to run.
     */
    private static String encodeParam(String value){
      if(value == null){
        return null;
      }
      try{
        return URLEncoder.encode(value, "UTF-8");
      }
      catch(UnsupportedEncodingException uee){
        return "";
      }
    }
	
//Undoes the XOR obfuscation applied to string literals.
private static String decryptString(String theString){
	// Also required because the do-while below would index chars[0] on an empty array.
	if (theString.length() == 0) return theString;
	char[] chars=theString.toCharArray();
	int x=0;
	do{
		// The XOR key cycles with period five, chosen by x%5; for example position 7 gives 7%5=2
		// and uses 23. Since XOR is its own inverse, applying the same pass twice restores the
		// input.
		chars[x]^=(x%5==0?(int)'w':x%5==1?14:x%5==2?23:x%5==3?(int)'%':(int)'"');
		x++;
	}while(x<chars.length);
	return new String(chars);
}
}
