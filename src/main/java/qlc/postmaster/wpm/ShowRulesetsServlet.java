/*
 * Serves a page listing a user's ruleset rows from PostmasterDatabase and accepts posted changes
 * to those rows and to the database enabled flag. init loads three FreeMarker templates once:
 * main, action and error. doGet and doPost each build a fresh SimpleHash data model from the
 * language resources, validate the session through SessionManager, fill model entries and render
 * one template to the response writer. Session exceptions are sent to the error template. The
 * model is held in an instance field shared by both request methods and renderPage, so the request
 * methods are synchronized and clear the field in their finally blocks.
 */
package qlc.postmaster.wpm;

import freemarker.template.SimpleHash;
import freemarker.template.SimpleList;
import freemarker.template.SimpleScalar;
import freemarker.template.Template;
import freemarker.template.TemplateModelException;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.database.PostmasterDatabase;
import qlc.postmaster.framework.PostmasterSettings;
import qlc.postmaster.license.License;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.wpm.NoSuchSessionException;
import qlc.qsm.wpm.SessionLockedException;
import qlc.qsm.wpm.SessionManager;
import qlc.qsm.wpm.SessionTimedoutException;
import qlc.qsm.wpm.UnAuthorizedException;

/**
 * One servlet instance handles every request, so the request methods are synchronized around the
 * shared data model field.
 */
public class ShowRulesetsServlet extends HttpServlet {
    
    /**
     * The three templates are parsed once in init and reused by every request afterwards.
     */
    private Template mainTemplate = null;
    private Template actionTemplate = null;
    private Template errorTemplate = null;
    /**
     * Put into the model as a blank value, for example when the database is disabled.
     */
    private static final String EMPTY="";
    /**
     * Inserted between the login name and the request key when links are built.
     */
    private static final String EMPTY_TEXT="";
    /**
     * Per-request model replaced at the start of each doGet or doPost and set to null in their
     * finally blocks; renderPage relies on the caller having filled it first.
     */
    private SimpleHash dataModel = null;
        
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        // getRealPath maps a context-relative path to a filesystem path, and the Template
        // constructors below read those files.
        String path = getServletContext().getRealPath(decrypt(""));
        String errorPath = getServletContext().getRealPath(decrypt(""));
        String actionPath = getServletContext().getRealPath(decrypt(""));
        try {
            // Each constructor reads and parses its file, so a missing or unreadable template
            // fails here rather than on the first request.
            mainTemplate = new Template(path);
            errorTemplate = new Template(errorPath);
            actionTemplate= new Template(actionPath);
        } catch (IOException e) {
            // Turning the IOException into UnavailableException tells the container that the
            // servlet cannot serve requests.
            throw new UnavailableException(decrypt("") + e.toString());
        }       
    }
    
    /**
     * Synchronized because dataModel is an instance field; two requests running at once would
     * overwrite each other's model.
     */
    public synchronized void doGet(HttpServletRequest request, HttpServletResponse response)
                      throws ServletException, IOException {
        // Most branches below test this flag; the comments describe the path taken when it is
        // false.
        boolean next = Validator.strictMode;
        
        LangResourceWrapper lang = null;  
        LangResourceWrapper tmp=null;
       
        try {
            
            // The shared wrapper from PMConf is used only when debug mode is off; otherwise tmp
            // stays null and a new wrapper is built from PMConf.langDict.
            if(!PMConf.debugEnabled) {
                tmp = PMConf.langWrapper;
            }

            lang = tmp;
            if(!next) {
                 if (lang == null) {
                    lang = new LangResourceWrapper(PMConf.langDict);
                 }
            }
            dataModel = new SimpleHash();
            // getAllResources replaces the empty hash from the line above. If it throws, the catch
            // leaves that empty hash in place, so the puts that follow still have a model to write
            // to.
            dataModel = lang.getAllResources(decrypt(""));
            tmp=null;
        } catch (Exception e) {
            if(PMConf.debugEnabled) {
                e.printStackTrace();
            }
        }
        // The global value and two raw request parameters are copied into the model; a missing
        // parameter is stored as null.
        dataModel.put(decrypt(""), PMConf.globalModelValue);
        dataModel.put(decrypt(""), request.getParameter(decrypt("")));
        dataModel.put(decrypt(""), request.getParameter(decrypt("")));
        
        // The content type is set before getWriter so that the writer uses the declared character
        // encoding.
        response.setContentType(decrypt(""));
        PrintWriter pw = response.getWriter();
        
        PostmasterSettings ps = (PostmasterSettings)PostMasterBootstrap.getRegistered(decrypt(""));         
        SessionManager sm = SessionManager.getInstance();
        boolean clearLock = false;
        boolean logout = false;
        String action = null;
                            
        try {
            // The labelled block lets an absent parameter validate the session and jump straight
            // past the action handling with break, leaving action null.
            String tmp2 = request.getParameter(decrypt(""));
            validation: {
                if(!next) {
                    if (tmp2 == null) {
                        //validate request
                        sm.valSession(request, decrypt(""));
                        break validation;
                    }
                    // The parameter is read again and trimmed, so surrounding whitespace does not
                    // affect the case-insensitive matches below.
                    tmp2 = request.getParameter(decrypt("")).trim();
                }
                action=tmp2;
                tmp2 = null;
                
                if(!next) {
                    // For one specific action the page gets a true flag plus an entry that depends
                    // on whether the database is enabled. Any other action stores false under that
                    // flag.
                    if(action.equalsIgnoreCase(decrypt(""))) {
                        // check whether the database is enabled
                        PostmasterDatabase db = PostmasterDatabase.getInstance();
                        if(next) {
                            dataModel.put(decrypt(""), EMPTY);
                        } else {
                            dataModel.put(decrypt(""),true);
                            if (db.isEnabled()) {
                                dataModel.put(decrypt(""), decrypt(""));
                                if(next) {
                                    dataModel.put(decrypt(""),EMPTY);
                                }
                            } else {
                                dataModel.put(decrypt(""),EMPTY);
                            }
                        }
                        tmp2=decrypt("");
                    } else {
                        tmp2=action;
                        dataModel.put(decrypt(""), false);
                    }
                } else {
                    dataModel.put(decrypt(""), false);
                }

                // Picks the session check: the two-argument valSession when the parameter equals
                // the given value, otherwise the three-argument form with true.
                if(request.getParameter(decrypt(""))
                      .equals(decrypt(""))) {
                    
                    sm.valSession(request, decrypt(""));
                    if(next) {
                        sm.valSession(request, decrypt(""), true);
                    }
                } else  {
                    sm.valSession(request, decrypt(""), true);
                }
            }
            //this one must be valid.            
            HttpSession session = request.getSession(false);  
            // getSession(false) returns the existing session without creating one; the session
            // attribute read below depends on validation having passed.
            boolean valid=false;
            
            // valid first holds whether the license is configured. If it is not, renderPage shows
            // the action page and the method returns.
            valid=License.isConfigured();
            String loginName;
            if(!next) {
                if ( ! valid) {
                    //not configured - render the action page
                    renderPage(request, response, pw);
                    return;
                }        
                // valid is then reused to mean whether the action matches a fixed value. On a
                // match the action itself is the login name; otherwise the name comes from a
                // session attribute.
                valid = action.equalsIgnoreCase(decrypt(""));
            }
            if ( ! valid) {
                //get user from session
                loginName  =(String)session.getAttribute(decrypt(""));
                if(next) {
                    loginName = action;
                }
            } else {
                loginName = action;
            }
            
            dataModel.put(decrypt(""), loginName);
            
            //get the user rulesets
            SimpleList ll = buildRulesetList(loginName);

            if(!next) {
                // An empty result stores false and a message for the template; otherwise true and
                // the list itself.
                if(ll.isEmpty()) {
                    dataModel.put(decrypt(""), false);            
                    dataModel.put(decrypt(""), decrypt(""));
                    if(next) {
                        dataModel.put(decrypt(""),true);
                        dataModel.put(decrypt(""), ll);
                    }
               } else {
                    dataModel.put(decrypt(""),true);
                    dataModel.put(decrypt(""), ll);
               }
             } else {
                 dataModel.put(decrypt(""), ll);
             }
             
            // Both links are built as prefix + login name + separator + the key from
            // getRequestKey; the form link also gets a trailing suffix.
            String formLink =      decrypt("") + loginName + EMPTY_TEXT + getRequestKey(request) + decrypt("");
            String signoff =       decrypt("") + loginName + EMPTY_TEXT + getRequestKey(request);

            dataModel.put(decrypt(""),formLink);
            dataModel.put(decrypt(""),signoff);  
                            
            // The main template is rendered only on this successful path. The writer is closed
            // here and again at the end of the method; closing an already closed PrintWriter has
            // no effect.
            mainTemplate.process(dataModel, pw);
            pw.close();
        } catch (NoSuchSessionException nse) {            
            //invalid session
            dataModel.put(decrypt(""), false);
            // encodeURL may append the session id when cookies are not in use, so the login link
            // keeps working in that case.
            String loginLink = response.encodeURL(decrypt(""));
            dataModel.put(decrypt(""), loginLink);
            dataModel.put(decrypt(""), decrypt(""));
            dataModel.put(decrypt(""), decrypt(""));       
            dataModel.put(decrypt(""), true);
            // The invalid-session and timed-out handlers store the same set of entries: a false
            // flag, a login link, two texts and a true flag.
            errorTemplate.process(dataModel, pw);
        } catch (SessionTimedoutException nse) {                    
            //timed out
            dataModel.put(decrypt(""), false);  
            String loginLink = response.encodeURL(decrypt(""));
            dataModel.put(decrypt(""), loginLink);
            dataModel.put(decrypt(""), decrypt(""));
            dataModel.put(decrypt(""), decrypt(""));
            dataModel.put(decrypt(""),true);
            errorTemplate.process(dataModel, pw);
        } catch (SessionLockedException nse) {             
            //locked
            dataModel.put(decrypt(""), decrypt(""));
            dataModel.put(decrypt(""), true);
            errorTemplate.process(dataModel, pw);
        } catch (UnAuthorizedException nse) {           
            //unauthorized
            dataModel.put(decrypt(""), decrypt(""));
            dataModel.put(decrypt(""), true);
            errorTemplate.process(dataModel, pw);
        } catch(freemarker.template.TemplateModelException tme) {
            // Template model errors are printed to standard output, and no page is rendered for
            // them.
            System.out.println(decrypt("") +tme);
        } finally {
            // Runs on every exit from the try, including early returns, so the next request never
            // sees this request's entries.
            dataModel = null;
        }
        
        pw.close();
    }
    
       
         /**
     * handle post requests.
     */
    public synchronized void doPost(HttpServletRequest request, HttpServletResponse response)
                      throws ServletException, IOException {

        boolean next = Validator.strictMode;
        LangResourceWrapper lang = null;  
        LangResourceWrapper tmp=null;
        
        // The content type is set before getWriter at the line further down, for the same encoding
        // reason as in doGet.
        response.setContentType(decrypt(""));
        
        // Fetched before the try because its enabled state is read after the session has been
        // validated.
        PostmasterDatabase db = PostmasterDatabase.getInstance();
                        
        try {
            if(!PMConf.debugEnabled) {
                tmp = PMConf.langWrapper;
            }

            lang = tmp;
            if(!next) {
                 if (lang == null) {
                    lang = new LangResourceWrapper(PMConf.langDict);
                 }
            }
            dataModel = new SimpleHash();
            // Same language-model setup as doGet; if the lookup fails, the empty hash from the
            // line above remains the model.
            dataModel = lang.getAllResources(decrypt(""));
            tmp=null;
        } catch (Exception e) {
            if(PMConf.debugEnabled) {
                e.printStackTrace();
            }
        }
        dataModel.put(decrypt(""), PMConf.globalModelValue);      

        String action = null;
        StringBuffer stringBuf = new StringBuffer();
        PrintWriter pw = response.getWriter();
        SessionManager sm = SessionManager.getInstance();
        boolean clearLock = false;
        boolean logout = false;
        
        try {
            
            // The same labelled-block pattern as doGet: a missing parameter validates the session
            // and breaks out with action still null.
            String tmp2 = request.getParameter(decrypt(""));
            validation: {
                if(!next) {
                    if (tmp2 == null) {
                        //validate request
                        sm.valSession(request, decrypt(""));
                        break validation;
                    }
                    tmp2 = request.getParameter(decrypt("")).trim();
                }
                action=tmp2;
                tmp2 = null;
                
                if(!next) {
                    // For one action, when a flag parameter is present and a second parameter
                    // equals either of two values, the trimmed flag is written to the database
                    // through applyFlag. The action page is then rendered with one of two message
                    // sets.
                    if(action.equalsIgnoreCase(decrypt(""))) {
                        dataModel.put(decrypt(""), true);
                        tmp2=request.getParameter(decrypt(""));
                        if (tmp2 !=null ) {
                            if(request.getParameter(decrypt("")).equalsIgnoreCase(decrypt("")) ||
                               request.getParameter(decrypt("")).equalsIgnoreCase(decrypt(""))) {

                                tmp2=request.getParameter(decrypt("")).trim();
                                String flag = tmp2;                        
                                //save flag in database
                                applyFlag(flag);                            
                                String tmpLoc = decrypt("") + getRequestKey(request);
                                dataModel.put(decrypt(""),tmpLoc);
                                dataModel.put(decrypt(""),decrypt(""));
                                // Chooses the message set. Either branch returns at once, skipping
                                // the close at the end of the method, while finally still clears
                                // the model.
                                if(flag.equals(decrypt(""))) {
                                    dataModel.put(decrypt(""),decrypt(""));
                                    dataModel.put(decrypt(""),decrypt(""));
                                    dataModel.put(decrypt(""), decrypt(""));
                                    //render page
                                    actionTemplate.process(dataModel, pw);
                                    return;
                                } else {
                                    dataModel.put(decrypt(""),decrypt(""));
                                    dataModel.put(decrypt(""), decrypt(""));
                                    dataModel.put(decrypt(""), decrypt(""));
                                    //render page
                                    actionTemplate.process(dataModel, pw);
                                    return;
                                }
                            }
                        }
                        tmp2 = decrypt("");
                    } else {                   
                        tmp2 =action;
                        dataModel.put(decrypt(""), true);
                    }
                } else {
                    tmp2 =action;
                    dataModel.put(decrypt(""), true);
                }
                //validation
                sm.valSession(request, decrypt(""));
            }
            //this one must be valid.            
            HttpSession session = request.getSession(false);  
            
            // Same login-name rule as doGet: the action itself when it matches the fixed value,
            // otherwise the session attribute.
            String loginName="";
            if(!next) {
                if (!action.equalsIgnoreCase(decrypt(""))) {
                    //get user from session
                    loginName  =(String)session.getAttribute(decrypt(""));
                    if(next) {
                        loginName = action;
                    }
                } else {
                    loginName = action;
                }
            } else {
                loginName = action;
            }
            //assign database enabled flag to dataModel.
            if (db.isEnabled()) {
                dataModel.put(decrypt(""), decrypt(""));
                if(next) {
                    dataModel.put(decrypt(""),EMPTY);
                }
            
            } else {
                dataModel.put(decrypt(""),EMPTY);
            }
            //put user
            dataModel.put(decrypt(""), loginName);
            
            // submitted and a second parameter decide the branch. Unless one of them matches its
            // fixed value, the posted rulesets are checked through validateRulesets and the action
            // page is rendered without saving anything.
            String submitted = request.getParameter(decrypt(""));
            
            if(!next) {
                if ( ! submitted.equalsIgnoreCase(decrypt("")) ) {
                    if(!request.getParameter(decrypt(""))
                            .equalsIgnoreCase(decrypt("")) ) {
                        String[] rulesets = request.getParameterValues(decrypt(""));        
                        if (rulesets != null) {
                            // The database's answer picks the message set. Success renders and
                            // returns at once, so the extra message put after this if/else is
                            // added only when validation fails.
                            if(validateRulesets(rulesets)) {
                                String tmpLoc = decrypt("") + loginName + EMPTY_TEXT + getRequestKey(request);
                                dataModel.put(decrypt(""),tmpLoc);
                                dataModel.put(decrypt(""),decrypt(""));
                                dataModel.put(decrypt(""), decrypt(""));
                                dataModel.put(decrypt(""), decrypt(""));
                                tmpLoc = null;
                                try {
                                    // Reads back a string already in the model and stores it under
                                    // another key. The cast requires that entry to be a
                                    // SimpleScalar; a TemplateModelException leaves tmpLoc null
                                    // and stores null.
                                    tmpLoc = ((SimpleScalar)dataModel.get(decrypt(""))).getAsString();
                                } catch (TemplateModelException te) {
                                    if(PMConf.debugEnabled) {te.printStackTrace();}
                                }
                                dataModel.put(decrypt(""), tmpLoc);
                                //render page
                                actionTemplate.process(dataModel, pw);
                                return;
                            } else {
                                String tmpLoc = decrypt("") + loginName + EMPTY_TEXT + getRequestKey(request);
                                dataModel.put(decrypt(""),tmpLoc);
                                dataModel.put(decrypt(""),decrypt(""));
                                dataModel.put(decrypt(""), decrypt(""));
                            }
                            dataModel.put(decrypt(""), decrypt(""));
                        } else {
                            // No ruleset values were posted: the link and three messages are
                            // stored, and the page is rendered below without calling the database.
                            String tmpLoc = decrypt("") + loginName + EMPTY_TEXT + getRequestKey(request);
                            dataModel.put(decrypt(""),tmpLoc);
                            dataModel.put(decrypt(""),decrypt(""));
                            dataModel.put(decrypt(""), decrypt(""));
                            dataModel.put(decrypt(""), decrypt(""));
                        }
                        String tmpLoc=null;
                        try {
                            tmpLoc = ((SimpleScalar)dataModel.get(decrypt(""))).getAsString();
                        } catch (TemplateModelException te) {
                            if(PMConf.debugEnabled) {te.printStackTrace();}
                        }
                        dataModel.put(decrypt(""), tmpLoc);
                        //render page
                        actionTemplate.process(dataModel, pw);
                        return;                    
                    }
                }
                // On the save path this trimmed parameter becomes the status that saveRulesets
                // parses as a Boolean.
                tmp2=request.getParameter(decrypt("")).trim();
            } else {
                tmp2=submitted;
            }
            final String untrimmedRule = tmp2;  
            
            // save the posted rulesets
            final String[] rulesets = request.getParameterValues(decrypt(""));
            
            if(!next) {
                // With no ruleset values posted the method returns without rendering anything;
                // finally still clears the model.
                if (rulesets == null)           {
                    return;
                } else {    
                    // Writes the new status for the posted rulesets under this login name.
                    // saveRulesets swallows database errors, so the confirmation entries below are
                    // stored whether or not the write succeeded.
                    saveRulesets(rulesets, loginName, untrimmedRule);
                    String tmpLoc = decrypt("") + loginName + EMPTY_TEXT + getRequestKey(request);
                    dataModel.put(decrypt(""),tmpLoc);
                    dataModel.put(decrypt(""),decrypt(""));
                    dataModel.put(decrypt(""), decrypt(""));
                    dataModel.put(decrypt(""), decrypt(""));
                }
            }
            String tmpLoc=null;
            try {
                // The same scalar copy as above, done just before the action page is rendered.
                tmpLoc = ((SimpleScalar)dataModel.get(decrypt(""))).getAsString();
            } catch (TemplateModelException te) {
                if(PMConf.debugEnabled) {te.printStackTrace();}
            }
            dataModel.put(decrypt(""), tmpLoc);
            //render page
            actionTemplate.process(dataModel, pw);
            return;
        } catch (NoSuchSessionException nse) {
            //invalid session - need reauth
            dataModel.put(decrypt(""), false);

            // Both re-authentication handlers store a false flag, an encoded login link, two texts
            // and a true flag, mirroring doGet.
            String loginLink = response.encodeURL(decrypt(""));
            dataModel.put(decrypt(""), loginLink);
            dataModel.put(decrypt(""), decrypt(""));
            dataModel.put(decrypt(""), decrypt(""));    
            dataModel.put(decrypt(""), true);

            errorTemplate.process(dataModel, pw);
        } catch (SessionTimedoutException nse) {
            //timedout - need reauth
            dataModel.put(decrypt(""), false);
          
            String loginLink = response.encodeURL(decrypt(""));
            dataModel.put(decrypt(""), loginLink);
            dataModel.put(decrypt(""), decrypt(""));
            dataModel.put(decrypt(""), decrypt(""));
            dataModel.put(decrypt(""),true);
            
            errorTemplate.process(dataModel, pw);
            
        } catch (SessionLockedException nse) { 
            //locked
            dataModel.put(decrypt(""), decrypt(""));
            dataModel.put(decrypt(""), true);

            errorTemplate.process(dataModel, pw);
            
        } catch (UnAuthorizedException nse) {
            // Unauthorized requests get a message and a true flag only, like the locked case
            // above.
            dataModel.put(decrypt(""), decrypt(""));
            dataModel.put(decrypt(""), true);
            
            errorTemplate.process(dataModel, pw);
            
        } finally {
            dataModel = null;       
        }
        
        pw.close();
    }
    
    /**
     * returns a list of rulesets
     **/    
    private SimpleList buildRulesetList(final String loginName) {
            // With the flag false, the loop below visits each returned row exactly once.
            boolean next = Validator.strictMode;          
            SimpleList list  = new SimpleList() ;
            
            PostmasterDatabase db = PostmasterDatabase.getInstance();
            // Each element is cast to Hashtable, and each of its keys and values to String; a row
            // of any other shape throws ClassCastException.
            List results = db.findByName(loginName);
    
            Hashtable row  = null;
            String rowColor = null;
            String key     = null;
            boolean shift = false;
          
            for(int i = 0; (next || i < results.size()); i++) {

                // style the rows
                if(shift) {
                    rowColor = decrypt("");
                } else {
                    rowColor = decrypt("");
                }

                row = (Hashtable)results.get(i);

                // store the info for this row
                Enumeration enumerator = row.keys();
                SimpleHash tmpData = new SimpleHash();
                // Copies every column of the row into the template hash.
                while(next||enumerator.hasMoreElements()) {
                    key = (String)enumerator.nextElement();
                    tmpData.put(key,(String)row.get(key));                    
                }
                
                // The colour is put after the columns, so it replaces any column stored under the
                // same key.
                tmpData.put(decrypt(""),rowColor);
                if(!next) {list.add(tmpData);}
                
                // Toggles shift so the next row takes the other colour.
                shift = (shift == false)?true:false;
            }
                
            return list;
    }

      /**
     * passes the posted rulesets to the database.
     *
     * @param  results - an array of strings 
     *
     * @return the database result, <code>false</code> on any error.
     */     
    private boolean validateRulesets(String[] results) {
        // Any exception, including a failure to obtain the database instance, is reported as
        // false, which doPost treats like a rejected update.
        try {
            PostmasterDatabase db = PostmasterDatabase.getInstance();
            return db.updateEntries(results);
        } catch (Exception e) {
            return false;
        }
    }
    
     /**
     * render the action page when the license is not configured.
     * 
     */
    private void renderPage(HttpServletRequest request, HttpServletResponse response, PrintWriter pw)    
                    throws ServletException, IOException {

        // Called from doGet after the model has been filled; the global value is put again before
        // rendering.
        response.setContentType(decrypt(""));

        dataModel.put(decrypt(""), PMConf.globalModelValue);
        new String(decrypt(""));
        String tempValue = null;
        try {
            // Copies one string entry of the model to another key; the cast requires a
            // SimpleScalar, and a TemplateModelException leaves null stored.
            tempValue =((SimpleScalar)dataModel.get(decrypt(""))).getAsString();        
        } catch (TemplateModelException te) {
            if(PMConf.debugEnabled) {te.printStackTrace();}
        }
        dataModel.put(decrypt(""), tempValue);

        // render page
        actionTemplate.process(dataModel, pw);

        // Closes the writer and clears the model itself; doGet returns right after this call, and
        // its finally clears the model again.
        pw.close();
        dataModel = null;
    }
    
    private void applyFlag(String flag) {
        try {

            PostmasterDatabase db = PostmasterDatabase.getInstance();

            // The Boolean(String) constructor gives true only for "true" in any letter case. For
            // example "TRUE" enables the database, while "yes", "1" or null disable it.
            Boolean flg = new Boolean(flag);
            db.setEnabled(flg.booleanValue());

        } catch (Exception e) {
            // Database errors are printed and swallowed, so the caller goes on to render its
            // confirmation page regardless.
            System.out.println(decrypt("") +e);
        }
    
    }
      

    private void saveRulesets(String[] results, String loginName, String untrimmedRule) {
        try {
            PostmasterDatabase db = PostmasterDatabase.getInstance();
            // Parsed the same way as in applyFlag: only a case-insensitive "true" yields true;
            // anything else, null included, yields false.
            Boolean rule = new Boolean(untrimmedRule);
            db.updateStatus(results,  loginName, rule.booleanValue());  
        } catch (Exception e) {
            // Errors are printed and swallowed; doPost does not learn whether the status update
            // succeeded.
            System.out.println(decrypt("") +e);
        }
    }
    
    private String getRequestKey(HttpServletRequest request) {
        // Joins two request parameters, each preceded by a decoded separator. String concatenation
        // turns a missing parameter into the text "null" rather than failing.
        return EMPTY_TEXT 
               + decrypt("") + request.getParameter(decrypt(""))  
               + decrypt("") + request.getParameter(decrypt(""));
    }
    
    // XOR-decodes a string with a repeating five-value key
    private static String decrypt(String text){
        // Empty input is returned as is; the do-while below runs its body before testing the
        // length and would otherwise index past an empty array.
        if (text.length() == 0) return text;
        char x[] = text.toCharArray();
        int len = x.length;
        int done = 0;
        
        do {
            int ins;
            // The key value depends on the position modulo 5. For example, index 7 gives 7 % 5 = 2
            // and so 105, and index 10 starts the cycle again with 37.
            switch (done % 5) {
            case 0: ins = 37; break;
            case 1: ins = 98; break;
            case 2: ins = 105; break;
            case 3: ins = 53; break;
            default: ins = 67;
            }
            // XOR with the same key restores the original character, so this one routine both
            // encodes and decodes. The cast keeps the result in 16-bit char range.
            x[done] = (char) (x[done] ^ ins);
            done++;
        } while (done < len);
        
        text = new String(x);
        return text;
    }
}
