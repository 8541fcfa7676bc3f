/*
 * Shows and edits a session owner's auto-response settings: an enabled flag, a verbose flag and a
 * message text. init loads FreeMarker templates from paths resolved in the servlet context. doGet
 * validates the session, reads the MailRule from the registered MailStore and the message from a
 * ProcessFile keyed by the session id, then renders responseTemplate, or errorTemplate when
 * validation throws. doPost applies the submitted form to the rule and the file, saves the rule,
 * then calls doGet to render the updated state. Both handlers share the model field, so both are
 * synchronized and both clear it in finally.
 */
package qlc.postmaster.wpm;

import freemarker.template.SimpleHash;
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
import qlc.postmaster.mail.process.ProcessFile;
import qlc.postmaster.store.MailRule;
import qlc.postmaster.store.MailStore;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.wpm.NoSuchSessionException;
import qlc.qsm.wpm.SessionLockedException;
import qlc.qsm.wpm.SessionManager;
import qlc.qsm.wpm.SessionTimedoutException;
import qlc.qsm.wpm.UnAuthorizedException;

public class AutoResponseServlet extends HttpServlet{     
    /**
     * Per-request template data kept in an instance field; concurrent requests would overwrite
     * each other's values, which is why both handlers lock the instance and reset it to null when
     * done.
     */
    private SimpleHash model = null;
            
    private Template sessionTemplate;
    /**
     * Assigned once in init and only read afterwards; responseTemplate renders the settings page
     * and errorTemplate the page for session failures.
     */
    private Template responseTemplate;
    private Template errorTemplate;

    private static final String emptyString = "";
        private static final String emptyValue = "";


    
    
    /**
     * Runs when the servlet object is constructed, before init, fetching the store from the
     * PostMasterBootstrap registry; both handlers read rules from it by session id and doPost
     * saves them back.
     */
    private MailStore sessionStore = (MailStore) PostMasterBootstrap.getRegistered(decryptString(emptyValue));
    
    /**
     * Upper bound on the stored message length, applied in doPost before the text is written to
     * the ProcessFile.
     */
    public static final int maxParamLength = 10240;
                
    /**
     * getRealPath returns null when the context cannot map a path to a file; a null path, or an
     * IOException while parsing a template, raises UnavailableException so the container does not
     * put the servlet into service.
     */
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        
        String responseTemplateFn = getServletContext().getRealPath(decryptString(emptyString));
        String sessionTemplateFn = getServletContext().getRealPath(decryptString(emptyString));
        String errorTemplateFn = getServletContext().getRealPath(decryptString(emptyString));
        
        try{
            if (PMConf.debugEnabled) System.out.println(decryptString(emptyString));
            
            if ((responseTemplateFn != null) && (sessionTemplateFn != null) && (errorTemplateFn != null)) {
                responseTemplate = new Template(responseTemplateFn);
                sessionTemplate = new Template(sessionTemplateFn);   
                errorTemplate = new Template(errorTemplateFn);
            }else{
                throw new UnavailableException(decryptString(emptyValue));
            }
        }catch(IOException ioe){//throw exception to be handled ONLY during initialization
            // The message carries the response template path and the IOException text, whichever
            // of the templates failed to load.
            throw new UnavailableException(decryptString(emptyValue)+
                                       responseTemplateFn + decryptString(emptyValue) + ioe.toString());
        }
    }

    public synchronized void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
        
        // Validator.dbDebug turns off building a fresh language wrapper here and, in doPost, the
        // rule and file updates.
        boolean dbDebug = Validator.dbDebug;
        
        response.setContentType(decryptString(emptyValue));
        PrintWriter writer = response.getWriter();
        
        try{
            LangResourceWrapper lang = null;
            
            //use the globally cached version if in production
            if (!PMConf.debugEnabled) lang = PMConf.langWrapper;
                
            // When PMConf.debugEnabled is set, lang is still null at this point, so a new wrapper
            // is built from PMConf.langDict on every request instead of reusing the cached one.
            if(!dbDebug){
                if (lang == null){
                    lang = new LangResourceWrapper(PMConf.langDict);
                }
            }
            
            model = lang.getAllResources(decryptString(emptyValue));
                        
        }catch(Exception e){
            if (PMConf.debugEnabled) e.printStackTrace();
        }

        // Common values from PMConf go into every page, including the error pages rendered below.
        model.put(decryptString(emptyValue), PMConf.commonModelValue);
            
        StringBuffer qs = new StringBuffer(decryptString(emptyValue));
            
        SessionManager smgr = SessionManager.getInstance();
                                    
        try{
            // doGet passes an extra true argument that doPost does not; a missing, timed-out or
            // locked session is reported by the exceptions caught below.
            smgr.valSession(request, decryptString(emptyValue), true);
            // getSession(false) returns null rather than creating a session, so the attribute read
            // below depends on the session that valSession accepted.
            HttpSession sess = request.getSession(false);
            // This id keys both the MailStore rule and the ProcessFile holding the message text.
            String sessionid = (String) sess.getAttribute(decryptString(emptyValue));
            MailRule rule = sessionStore.getRule(sessionid); 
            boolean enableParam = rule.isEnabled();
            boolean strikes = rule.isVerbose();
            ProcessFile old = new ProcessFile(sessionid);
            String responseMsg = old.read();
                            
            model.put(decryptString(emptyValue),enableParam);
            model.put(decryptString(emptyValue), strikes);
            model.put(decryptString(emptyValue), responseMsg);
            // encodeURL adds the container's session id to the link when the client does not use
            // cookies; the query part comes from buildQueryString.
            model.put(decryptString(emptyValue), response.encodeURL(decryptString(emptyValue) + buildQueryString(request)));
            responseTemplate.process(model, writer);
        }catch(NoSuchSessionException nsseE){
            // No session: the model gets a flag, an encoded link and message values before
            // errorTemplate renders; the timeout branch below fills the same set of values.
            model.put(decryptString(emptyValue), false);
            model.put(decryptString(emptyValue), response.encodeURL(decryptString(emptyValue)));
            model.put(decryptString(emptyValue), decryptString(emptyValue));
            model.put(decryptString(emptyValue), decryptString(emptyValue));
            model.put(decryptString(emptyValue), true);
            errorTemplate.process(model, writer);   
            
        }catch(SessionTimedoutException stme){
            model.put(decryptString(emptyValue), false);
            model.put(decryptString(emptyValue), response.encodeURL(decryptString(emptyValue)));
            model.put(decryptString(emptyValue), decryptString(emptyValue));
            model.put(decryptString(emptyValue), decryptString(emptyValue));
            model.put(decryptString(emptyValue), true);
            errorTemplate.process(model, writer);   
        
        }catch(SessionLockedException sle){
            // A locked session gets only a message and a flag, without the link used by the other
            // error pages.
            model.put(decryptString(emptyValue), decryptString(emptyValue));
            model.put(decryptString(emptyValue), true);
            errorTemplate.process(model, writer);
            
        }catch(UnAuthorizedException ue){
            // Nothing is written here, so the client receives an empty body once finally closes
            // the writer.
            ue.printStackTrace();
            return;
        }finally{
            // Runs on every path, including the early return, so the next call starts without a
            // leftover model.
            writer.close();
            model = null;
        }
    }//end public void doGet
   
    /**
     * Applies the submitted form, then renders the result by calling doGet in the same request.
     * Intrinsic locks are reentrant, so the nested synchronized call does not block on the lock
     * this method already holds.
     */
    public synchronized void doPost(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {

        boolean dbDebug = Validator.dbDebug;
            
        response.setContentType(decryptString(emptyValue));
        PrintWriter writer = response.getWriter();

        try{
            LangResourceWrapper lang = null;
            
            //use the globally cached version if in production
            if (!PMConf.debugEnabled) lang = PMConf.langWrapper;
            
            if(!dbDebug){
                if (lang == null){
                    lang = new LangResourceWrapper(PMConf.langDict);
                }
            }
            
            model = lang.getAllResources(decryptString(emptyValue));
                        
        }catch(Exception e){
            if (PMConf.debugEnabled) e.printStackTrace();
        }
        model.put(decryptString(emptyValue), PMConf.commonModelValue);
            
        StringBuffer qs = new StringBuffer(decryptString(emptyValue));
        
        SessionManager smgr = SessionManager.getInstance();
        
                
        try{
            smgr.valSession(request, decryptString(emptyValue));
            
            HttpSession sess = request.getSession(false);
            String sessionid = (String) sess.getAttribute(decryptString(emptyValue));
            MailRule rule = sessionStore.getRule(sessionid);  
            
                    /***************************************************************************/
                    /**                                                                       **/
                    /**                                                                       **/
                    /**                              "read params"                            **/
                    /**                                                                       **/
                    /**                                                                       **/
                    /***************************************************************************/
            
                        
            boolean mail_processed_verbose = rule.isVerbose();
            // An unchecked checkbox is left out of a submitted form, so null means false and any
            // value, even an empty one, means true.
            String enabledStr = request.getParameter(decryptString(emptyValue));
            String strikesStr = request.getParameter(decryptString(emptyValue));
            boolean strikesChkBox = false;
                        
            if(!dbDebug){
                if (enabledStr == null){
                    rule.setEnabled(false);
                }else{
                    rule.setEnabled(true);
                }
            }
                        
            // With dbDebug set, a missing verbose parameter still results in true.
            if (strikesStr == null) {
                rule.setVerbose(false);
                strikesChkBox = false;
                if(dbDebug){
                    rule.setVerbose(true);
                    strikesChkBox = true;
                }
            }else {
                rule.setVerbose(true);//checkbox was checked
                strikesChkBox = true;
            }
                            
            ProcessFile nu = new ProcessFile(sessionid);
            String newResponse = request.getParameter(decryptString(emptyValue));
            // The previous text is read before the write below so the two can be compared
            // afterwards.
            String oldResponse = nu.read();
                            
                        
            // getParameter returns null when a field is absent, so the form must submit the
            // message field for this length call to succeed.
            int responseMsgLen = newResponse.length();
            boolean debug = false;
                        
                        
            if(!dbDebug){
                // With maxParamLength 10240, a 12000-character message is cut by substring(0,
                // 10239) to 10239 characters, while one of exactly 10240 characters is kept whole.
                if(responseMsgLen > maxParamLength){
                    newResponse = newResponse.substring(0,maxParamLength - 1);
                }
                nu.write(newResponse);
                debug = PMConf.debugEnabled;
            }
            
            if(!dbDebug){
                if (debug) {System.out.println(decryptString(emptyString) + newResponse);}
                //A simple test of whether the hidden value was changed or not
                boolean sameAsBlow = oldResponse.equals(newResponse);
                //the stored response file is dropped when the text or the verbose flag changed
                if(!dbDebug){
                    // Same text: the file is dropped only when the verbose flag changed, for
                    // example stored verbose true and the checkbox now unchecked; the rule is
                    // saved either way. Different text always drops the file before saving.
                    if (sameAsBlow){
                        if(mail_processed_verbose != strikesChkBox){
                            nu.removeFile();
                        }                                   
                        sessionStore.saveRule(rule,false);
                    }else{
                        nu.removeFile();
                        sessionStore.saveRule(rule,false);
                    }
                }
            }
            // doGet closes the writer and sets model to null before control returns here.
            doGet(request,response);
        }catch(NoSuchSessionException nsseE){
            model.put(decryptString(emptyValue), false);
            model.put(decryptString(emptyValue), response.encodeURL(decryptString(emptyValue)));
            model.put(decryptString(emptyValue), decryptString(emptyValue));
            model.put(decryptString(emptyValue), decryptString(emptyValue));
            model.put(decryptString(emptyValue), true);
            errorTemplate.process(model, writer);   
            
        }catch(SessionTimedoutException stme){
            model.put(decryptString(emptyValue), false);
            model.put(decryptString(emptyValue), response.encodeURL(decryptString(emptyValue)));
            model.put(decryptString(emptyValue), decryptString(emptyValue));
            model.put(decryptString(emptyValue), decryptString(emptyValue));
            model.put(decryptString(emptyValue), true);
            errorTemplate.process(model, writer);   
        
        }catch(SessionLockedException sle){
            model.put(decryptString(emptyValue), decryptString(emptyValue));
            model.put(decryptString(emptyValue), true);
            errorTemplate.process(model, writer);
            
        }catch(UnAuthorizedException ue){
            ue.printStackTrace();
            return;
        }finally{
            writer.close();  
            model = null;
        }
    }
    
    //generates the query string appended to the response URL
    private String buildQueryString(HttpServletRequest request){
        String userId = "";
        
        
        // Joins a prefix, one request parameter, a separator and a second parameter;
        // StringBuffer.append writes a missing parameter as the four letters null.
        StringBuffer retVal = new StringBuffer(decryptString(emptyValue));
        retVal.append(request.getParameter(decryptString(emptyValue)));
        retVal.append(decryptString(emptyValue));
        retVal.append(request.getParameter(decryptString(emptyValue)));
        return retVal.toString();        
        
    }
    
/**
 * XORs each character with a key chosen by its position modulo 5, cycling through 65, 30, 122, 40,
 * 117; index 7 gives 7 % 5 = 2 and key 122. XOR is its own inverse, so applying this twice returns
 * the input. Empty input is returned as is, before the loop starts.
 */
private static String decryptString(String str){
        if (str.length() == 0) return str;
        char[] lgString = str.toCharArray();
    
        boolean isSet = true;
        // For length 1 the loop transforms index 0, sets isSet and returns at i = 1; longer
        // strings are checked before every character and end the same way once i reaches the
        // length.
        if (lgString.length <= 1) isSet = false;
    
        int i = 0;
        char ch = 0;
        int key = 0;
    
        while (true){
            //the end check is skipped before the first character of a short string
            if (isSet){
                if(i >= lgString.length) return new String(lgString);
            }
            
            ch = lgString[i];
            
            switch (i % 5){
                case 0: key = 65; break;
                case 1: key = 30; break;
                case 2: key = 122; break;
                case 3: key = 40; break;
                default: key = 117; break;
            }
            
            // The char is widened to int for the XOR, and the compound assignment narrows the
            // result back to char.
            ch ^= key;
            lgString[i] = ch;
            
            i++;
            isSet = true;
        }
    }
    
    }
