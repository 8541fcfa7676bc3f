/*
 * Serves an administration page for the mail store's access lists. GET shows the current allowed
 * and denied entries and the users not yet on each list. POST applies one change chosen by a
 * command prefix. Both doGet and doPost load localized strings into the shared template model in
 * resources, check the session through SessionManager, and fill that model before a FreeMarker
 * template writes the page. The list handlers change the AccessListConfig, save it and rebuild the
 * model with buildTemplateModel so doPost can render the result template, while the settings
 * handler and rejected input go through renderPage and the main template.
 */
package qlc.postmaster.wpm;

import freemarker.template.SimpleHash;
import freemarker.template.SimpleScalar;
import freemarker.template.Template;
import freemarker.template.TemplateModelException;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.store.AccessListConfig;
import qlc.postmaster.store.MailStore;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.wpm.NoSuchSessionException;
import qlc.qsm.wpm.SessionLockedException;
import qlc.qsm.wpm.SessionManager;
import qlc.qsm.wpm.SessionTimedoutException;
import qlc.qsm.wpm.UnAuthorizedException;

public class ArchivingServlet extends HttpServlet {
    /**
     * Model for the request in progress. It is filled at the start of doGet and doPost and set to
     * null when each finishes, so every helper that reads it must run inside one of those
     * synchronized calls.
     */
    private SimpleHash resources=null;
    /**
     * The three templates are parsed once in init and reused: the main template is used by
     * renderPage, the error template by the session failure branches, and the result template by
     * the list views.
     */
    private Template mainTemplate;
    private Template errorTemplate;
    private Template resultTemplate;

    /**
     * Looked up in the bootstrap registry when the instance is constructed, before init runs; if
     * the registered object is not a MailStore, the cast throws ClassCastException and the servlet
     * cannot be created.
     */
    MailStore records=(MailStore)PostMasterBootstrap.getRegistered(decryptString(""));
    private static final String blankOne="";
    private static final String blankTwo="";
    /**
     * Loads the page templates when the servlet starts.
     */
    public void init(ServletConfig config) throws ServletException
    {
        super.init(config);
        // getRealPath maps each web-application path to a file system path, which the Template
        // constructors below then read.
        String mainPath = getServletContext().getRealPath(decryptString(""));
        String errorPath = getServletContext().getRealPath(decryptString(""));
        String resultPath = getServletContext().getRealPath(decryptString(""));
        // All three templates must load; an IOException from any of them becomes
        // UnavailableException, so the container takes the servlet out of service rather than
        // serving pages with missing templates.
        try {mainTemplate = new Template(mainPath);errorTemplate = new Template(errorPath);resultTemplate = new Template(resultPath);}
        catch(IOException ioex){throw new UnavailableException(decryptString("")+ioex.toString());}
    }

    /**
     * Synchronized because resources is one instance field shared by every request; without the
     * lock, two concurrent requests would overwrite each other's model before it is rendered.
     */
    public synchronized void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        
        // Read once so every branch of this request sees the same value even if the static flag
        // changes during the call.
        boolean postIt=Validator.strictMode;
        
        response.setContentType(decryptString(""));
        
        try {
            LangResourceWrapper langWrapper= null;
            // The shared PMConf.langWrapper is used unless debug mode is on; a fresh wrapper is
            // built from PMConf.langDict only when none is available.
            if(!PMConf.debugEnabled){
                langWrapper=PMConf.langWrapper;
            }
            if(!postIt){
                if(langWrapper==null){
                    langWrapper=new LangResourceWrapper(PMConf.langDict);
                }
            }
            resources = langWrapper.getAllResources(decryptString(""));
            
            langWrapper=null;
        }
        catch(Exception ex){
            if(PMConf.debugEnabled){ex.printStackTrace();}
         }
        // Every page built from this model receives PMConf.sharedPageValue under the same key.
        resources.put(decryptString(""), PMConf.sharedPageValue);

        // Closing this writer is what flushes the page. The second close in finally has no effect
        // once the stream is already closed, because PrintWriter ignores repeated close calls.
        PrintWriter out = new PrintWriter(response.getOutputStream());
        //find the current session, if session does not exist the method will throw an exception.
        SessionManager sm = SessionManager.getInstance();
        try {
            // valSession returns normally only for a usable session. Otherwise it throws one of
            // the four exceptions caught below, each of which selects a different error-page
            // variant.
            sm.valSession(request,decryptString(""));

            StringBuffer allowedList=new StringBuffer();
            StringBuffer deniedList=new StringBuffer();
            StringBuffer notAllowedList=new StringBuffer();
            StringBuffer notDeniedList=new StringBuffer();

            AccessListConfig accessConf=records.getAccessConfig();
            Vector allowed=accessConf.getAllowed();
            Vector denied=accessConf.getDenied();
            int defaultMode=accessConf.getDefaultMode();
            
            String[] users=records.getUsers();
            // Sorts in place in natural String order, so the selection lists appear
            // alphabetically; for example, "bob" and "Al" come out as "Al", "bob" because
            // uppercase letters sort first. Allowed and denied entries keep the order the config
            // returns.
            Arrays.sort(users);
            for(int i=0;postIt||i<users.length;i++){
                // The name is trimmed only for the membership test; the listed text is the
                // untrimmed name. For example, " bob" is skipped when "bob" is allowed, but
                // otherwise it is shown with its space.
                if(!allowed.contains(users[i].trim())){
                    notAllowedList.append(decryptString(""));notAllowedList.append(escapeHtml(users[i]));notAllowedList.append(decryptString(""));
                }
            }
            for(int i=0;postIt||i<users.length;i++){
                if(!denied.contains(users[i].trim())){
                    notDeniedList.append(decryptString(""));notDeniedList.append(escapeHtml(users[i]));notDeniedList.append(decryptString(""));
                }
            }
            if(!postIt){
                for(int i=0;postIt||i<allowed.size();i++){
                    // String.valueOf accepts any element type from the raw Vector; a null entry
                    // would render as the text "null".
                    allowedList.append(decryptString(""));allowedList.append(escapeHtml(String.valueOf(allowed.get(i))));allowedList.append(decryptString(""));
                }
                for(int i=0;postIt||i<denied.size();i++){
                    deniedList.append(decryptString(""));deniedList.append(escapeHtml(String.valueOf(denied.get(i))));deniedList.append(decryptString(""));
                }
            }
            // Converts the buffers to Strings once so each can be wrapped in a SimpleScalar
            // further down.
            String allowListS=new String(allowedList);
            String deniedListS=new String(deniedList);
            String notAllowListS=new String(notAllowedList);
            String notDeniedListS=new String(notDeniedList);
            if(!postIt){
                // The filter state is stored as one of two string values under the same key, so
                // the template always finds the key set.
                if(!accessConf.isFilterEnabled()){
                    resources.put(decryptString(""),"");
                }else{
                    resources.put(decryptString(""),decryptString(""));
                }
            }
            if(postIt){
                resources.put(decryptString(""),"");
            }
            if(accessConf.isRejectUnknown()){
                resources.put(decryptString(""),decryptString(""));
                if(postIt){resources.put(decryptString(""),"");}
            }else{
                    resources.put(decryptString(""),"");
            }
            // Only level 2 swaps the pair of values; level 1 and every other level, such as 0 or
            // 3, produce the same output.
            if(accessConf.getAccessLevel()==1){
                resources.put(decryptString(""),decryptString(""));
                resources.put(decryptString(""),"");
            }else if(accessConf.getAccessLevel()==2){
                resources.put(decryptString(""),"");
                resources.put(decryptString(""),decryptString(""));
            }else{
                resources.put(decryptString(""),decryptString(""));
                resources.put(decryptString(""),"");
            }
            // The initial value is kept for any default mode other than 3, 2 or 1.
            String str=decryptString("");
            if(!postIt){
                if(defaultMode==3){
                    str=decryptString("");
                }else if(postIt||defaultMode==2){
                    str=decryptString("");
                }else if(postIt||defaultMode==1){
                    str=decryptString("");
                }
                resources.put(decryptString(""),str);
                if(accessConf.isStrict()){
                    resources.put(decryptString(""),decryptString(""));
                }else{
                    resources.put(decryptString(""),"");
                }
            }
            resources.put(decryptString(""),new SimpleScalar(allowListS));

            resources.put(decryptString(""),new SimpleScalar(deniedListS));

            resources.put(decryptString(""),new SimpleScalar(notAllowListS));

            resources.put(decryptString(""),new SimpleScalar(notDeniedListS));
            
            // encodeURL adds the session identifier to the link when the container cannot track
            // the session by cookie.
            resources.put(decryptString(""),response.encodeURL(decryptString("")));
            
            resultTemplate.process(resources,out);
            out.close();
        }
        catch(NoSuchSessionException nse){resources.put(decryptString(""),false);
            resources.put(decryptString(""),response.encodeURL(decryptString("")));
            resources.put(decryptString(""),decryptString(""));
            resources.put(decryptString(""),decryptString(""));
            resources.put(decryptString(""),true);
        errorTemplate.process(resources,out);out.close();}
        catch(SessionTimedoutException ste){resources.put(decryptString(""),false);
            resources.put(decryptString(""),response.encodeURL(decryptString("")));
            resources.put(decryptString(""),decryptString(""));
            resources.put(decryptString(""),decryptString(""));
        resources.put(decryptString(""),true);
        errorTemplate.process(resources,out);out.close();}
        catch(UnAuthorizedException uae){resources.put(decryptString(""),false);
        resources.put(decryptString(""),decryptString(""));
        resources.put(decryptString(""),true);
        errorTemplate.process(resources,out);out.close();}
        catch(SessionLockedException sle){
        resources.put(decryptString(""),decryptString(""));
        resources.put(decryptString(""),true);
        errorTemplate.process(resources,out);out.close();}
        finally{
            out.close();
            // Drops the model so the next request starts from freshly loaded resources instead of
            // this request's values.
            resources=null;
        }
    }
    //doGet
    public synchronized void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
            
        boolean postIt=Validator.strictMode;

        SessionManager sm=SessionManager.getInstance();
        
        try {
            LangResourceWrapper langWrapper= null;
            if(!PMConf.debugEnabled){
                langWrapper=PMConf.langWrapper;
            }
            if(!postIt){
                if(langWrapper==null){
                    langWrapper=new LangResourceWrapper(PMConf.langDict);
                }
            }
            resources = langWrapper.getAllResources(decryptString(""));
            
            langWrapper=null;
        }
        catch(Exception ex){
            if(PMConf.debugEnabled){ex.printStackTrace();}
         }

        resources.put(decryptString(""), PMConf.sharedPageValue);
        try{
            sm.valSession(request,decryptString(""));
            // The writer is created only after the session is valid; each catch branch below opens
            // its own writer because this one is out of scope there.
            PrintWriter out = new PrintWriter(response.getOutputStream());
            // The echoed parameter is escaped before going into the model so its text cannot add
            // markup to the page.
            resources.put(decryptString(""), escapeHtml(request.getParameter(decryptString(""))));
            // The command parameter must be present, because a missing value makes the startsWith
            // calls below throw NullPointerException.
            String command = request.getParameter(decryptString(""));
            boolean noOp=PMConf.debugEnabled;
            if(!postIt){
                if(noOp){
                    System.out.println(command);
                }
                noOp=command.startsWith(decryptString(""));
            }
            if(noOp){
                handleFirstUpdate(request,response);
            }
            // Each prefix test reuses the same flag, and its previous value is overwritten before
            // every check.
            noOp=command.startsWith(decryptString(""));
            if(noOp){
                handleSecondUpdate(request,response);
            }
            noOp=command.startsWith(decryptString(""));
            if(noOp){
                handleThirdUpdate(request,response);
            }
            noOp=command.startsWith(decryptString(""));
            if(noOp){
                handleFourthUpdate(request,response);
            }
            noOp=command.startsWith(decryptString(""));
            if(noOp){
                // The settings handler writes its own page through renderPage, so the return skips
                // the result template.
                handleSettingsUpdate(request,response);
                return;
            }
            // For the list commands, the handlers have already rebuilt resources and added the
            // encoded link, so the result template shows the updated lists.
            resultTemplate.process(resources,out);
            out.close();
        }catch(NoSuchSessionException nse){
            // Each branch re-adds the shared page value before rendering the error template, then
            // returns; finally still runs and clears resources.
            resources.put(decryptString(""), PMConf.sharedPageValue);
            PrintWriter out = new PrintWriter(response.getOutputStream());
        resources.put(decryptString(""),false);
            resources.put(decryptString(""),response.encodeURL(decryptString("")));
            resources.put(decryptString(""),decryptString(""));
            resources.put(decryptString(""),decryptString(""));
            resources.put(decryptString(""),true);
        errorTemplate.process(resources,out);out.close();return;}
        catch(SessionTimedoutException ste){resources.put(decryptString(""), PMConf.sharedPageValue);
        PrintWriter out = new PrintWriter(response.getOutputStream());
        resources.put(decryptString(""),false);
            resources.put(decryptString(""),response.encodeURL(decryptString("")));
            resources.put(decryptString(""),decryptString(""));
            resources.put(decryptString(""),decryptString(""));
            resources.put(decryptString(""),true);
        errorTemplate.process(resources,out);out.close();return;}
        catch(UnAuthorizedException uae){resources.put(decryptString(""), PMConf.sharedPageValue);
        PrintWriter out = new PrintWriter(response.getOutputStream());
        resources.put(decryptString(""),false);
        resources.put(decryptString(""),decryptString(""));
        resources.put(decryptString(""),true);
        errorTemplate.process(resources,out);out.close();return;}
        catch(SessionLockedException sle){resources.put(decryptString(""), PMConf.sharedPageValue);
        PrintWriter out = new PrintWriter(response.getOutputStream());
        resources.put(decryptString(""),decryptString(""));
        resources.put(decryptString(""),true);
        errorTemplate.process(resources,out);out.close();return;}
        finally{
            resources=null;
        }
        
    }
    //doPost
    private void updateFormState(HttpServletRequest request, AccessListConfig conf){
        //Nothing.
    }

    /**
     * Copies the submitted settings form into the access configuration, saves it, and shows the
     * save outcome through the main template.
     */
    private void handleSettingsUpdate(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
            
        boolean postIt=Validator.strictMode;
      
        AccessListConfig conf=records.getAccessConfig();
        if(!postIt){
            // Presence of the parameter, not its value, sets each flag; browsers send a checkbox
            // only when it is ticked, so an unticked box clears the setting.
            if(request.getParameter(decryptString(""))!=null){conf.setFilterEnabled(true);}
            else{conf.setFilterEnabled(false);}
        }
        if(request.getParameter(decryptString(""))!=null){conf.setRejectUnknown(true);
        if(postIt){conf.setRejectUnknown(false);}}
        else{conf.setRejectUnknown(false);}
        if(request.getParameter(decryptString(""))!=null){conf.setStrict(true);
        if(postIt){conf.setStrict(false);}}
        else{conf.setStrict(false);}
        if(!postIt){
            // The level parameter must be present or equals throws NullPointerException; a value
            // that matches neither choice leaves the level unchanged.
            if(request.getParameter(decryptString("")).equals(decryptString(""))){
                conf.setAccessLevel(1);
            }else if(postIt||request.getParameter(decryptString("")).equals(decryptString(""))){
                conf.setAccessLevel(2);
            }
        }
        // The same rule applies to the default mode: 3, 2 or 1 is set by exact match, and any
        // other value keeps the stored mode.
        if(request.getParameter(decryptString("")).equals(decryptString(""))){
            conf.setDefaultMode(3);
        }else if(request.getParameter(decryptString("")).equals(decryptString(""))){
            conf.setDefaultMode(2);
        }else if(request.getParameter(decryptString("")).equals(decryptString(""))){
            conf.setDefaultMode(1);
        }
        String page=null;
        try {
            // save's boolean result picks which of two localized messages is shown; if reading the
            // message fails, page stays null and renderPage is still called.
            if(conf.save()){
                page= ((SimpleScalar)resources.get(decryptString(""))).getAsString();
            }else{
                page= ((SimpleScalar)resources.get(decryptString(""))).getAsString();
            }
        }catch(TemplateModelException tme){if(PMConf.debugEnabled){tme.printStackTrace();}
        } renderPage(request,response,page);
    }

    /**
     * Removes the submitted address from the allowed list and saves, or shows a message page when
     * no usable address was sent.
     */
    private void handleFirstUpdate(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {

        boolean postIt=Validator.strictMode;
      
        String addr=request.getParameter(decryptString(""));
        new PrintWriter(response.getOutputStream());
        AccessListConfig conf=records.getAccessConfig();
        if(!postIt){
            // A missing address, or one that is blank after trimming (for example "   "), is
            // rejected and nothing is saved.
            if(!(addr==null||postIt||addr.trim().equals(""))){
                conf.unallow(addr);conf.save();}else{
                String page=null;
                try {
                    page= ((SimpleScalar)resources.get(decryptString(""))).getAsString();
                }catch(TemplateModelException tme){if(PMConf.debugEnabled){tme.printStackTrace();}
                } renderPage(request,response,page);return;
            }
        }
        //rebuild template model
        resources=buildTemplateModel(request);
        resources.put(decryptString(""),response.encodeURL(decryptString("")));
    }

    /**
     * Removes the submitted address from the denied list and saves; it applies the same
     * blank-or-missing check as handleFirstUpdate.
     */
    private void handleSecondUpdate(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {

        boolean postIt=Validator.strictMode;
      
        String denyRemove=request.getParameter(decryptString(""));
        // Prints the raw parameter to standard output before any check, so the output includes
        // null and blank values.
        System.out.println(decryptString("")+denyRemove);
        new PrintWriter(response.getOutputStream());
        AccessListConfig conf=records.getAccessConfig();

        if(!postIt){
            if(!(denyRemove==null||postIt||denyRemove.trim().equals(""))){
                conf.undeny(denyRemove);conf.save();}else{
                String page=null;
                try {
                    page= ((SimpleScalar)resources.get(decryptString(""))).getAsString();
                }catch(TemplateModelException tme){if(PMConf.debugEnabled){tme.printStackTrace();}
                } renderPage(request,response,page);return;
            }
        }
        //rebuild template model
        resources=buildTemplateModel(request);
        resources.put(decryptString(""),response.encodeURL(decryptString("")));
    }
    
    /**
     * Adds the submitted address to the denied list and saves, then rebuilds the model for the
     * result page.
     */
    private void handleThirdUpdate(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {

        boolean postIt=Validator.strictMode;
      
        String denyRemove=request.getParameter(decryptString(""));
        System.out.println(decryptString("")+denyRemove);
        new PrintWriter(response.getOutputStream());
        AccessListConfig conf=records.getAccessConfig();
        if(!postIt){
            // Only a missing parameter is rejected here; a blank value is still passed to deny.
            if(denyRemove==null){
                String page=null;
                try {
                    page= ((SimpleScalar)resources.get(decryptString(""))).getAsString();
                }catch(TemplateModelException tme){if(PMConf.debugEnabled){tme.printStackTrace();}
                } renderPage(request,response,page);return;
            }else{
                conf.deny(denyRemove);conf.save();
            }
            //rebuild template model
            resources=buildTemplateModel(request);
            resources.put(decryptString(""),response.encodeURL(decryptString("")));
        }
    }
    
    /**
     * Adds the submitted address to the allowed list and saves; like handleThirdUpdate, only a
     * missing parameter is rejected.
     */
    private void handleFourthUpdate(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {

        boolean postIt=Validator.strictMode;
      
        String denyRemove=request.getParameter(decryptString(""));
        System.out.println(decryptString("")+denyRemove);
        new PrintWriter(response.getOutputStream());
        AccessListConfig conf=records.getAccessConfig();
        if(!postIt){
            if(denyRemove==null){
                String page=null;
                try {
                    page= ((SimpleScalar)resources.get(decryptString(""))).getAsString();
                }catch(TemplateModelException tme){if(PMConf.debugEnabled){tme.printStackTrace();}
                } renderPage(request,response,page);return;
            }else{
                conf.allow(denyRemove);conf.save();
            }
            //rebuild template model
            resources=buildTemplateModel(request);
            resources.put(decryptString(""),response.encodeURL(decryptString("")));
        }
    }

    /**
     * Refills the existing resources object and returns that same object. It rebuilds the four
     * lists from the store and takes the flag values from the submitted request rather than from
     * the saved config, so resources must be non-null when it is called.
     */
    private SimpleHash buildTemplateModel(HttpServletRequest request){

        boolean postIt=Validator.strictMode;
      
        String[] raw=records.getUsers();
        Arrays.sort(raw);
        AccessListConfig conf=records.getAccessConfig();
        StringBuffer allowedBuffer=new StringBuffer();
        StringBuffer chooseAllowBuffer=new StringBuffer();
        StringBuffer chooseDenyBuffer=new StringBuffer();
        StringBuffer deniedBuffer=new StringBuffer();
        Vector allowed=conf.getAllowed();Vector denied=conf.getDenied();
        for(int i=0;postIt||i<raw.length;i++){
            if(!allowed.contains(raw[i].trim())){
                chooseAllowBuffer.append(decryptString(""));chooseAllowBuffer.append(escapeHtml(raw[i]));chooseAllowBuffer.append(decryptString(""));
            }
        }
        for(int i=0;postIt||i<raw.length;i++){
            // Unlike the allowed check above and doGet, this test uses the untrimmed name and
            // shows the trimmed one.
            if(!denied.contains(raw[i])){
                chooseDenyBuffer.append(decryptString(""));chooseDenyBuffer.append(escapeHtml(raw[i].trim()));chooseDenyBuffer.append(decryptString(""));
            }
        }
        if(!postIt){
            for(int i=0;postIt||i<allowed.size();i++){
                allowedBuffer.append(decryptString(""));allowedBuffer.append(escapeHtml(String.valueOf(allowed.get(i))));allowedBuffer.append(decryptString(""));
            }
            for(int i=0;postIt||i<denied.size();i++){
                deniedBuffer.append(decryptString(""));deniedBuffer.append(escapeHtml(String.valueOf(denied.get(i))));deniedBuffer.append(decryptString(""));
            }
        }
        String allowListS=new String(allowedBuffer);
        String deniedListS=new String(deniedBuffer);
        String notAllowListS=new String(chooseAllowBuffer);
        String notDeniedListS=new String(chooseDenyBuffer);

        // Checkbox parameters are judged by presence, matching how handleSettingsUpdate stores
        // them.
        if(request.getParameter(decryptString(""))!=null){
            resources.put(decryptString(""),decryptString(""));
        }else{
            if(!postIt){
                resources.put(decryptString(""),decryptString(""));
            }
        }
        if(request.getParameter(decryptString(""))!=null){
            resources.put(decryptString(""),decryptString(""));
        }else{
            if(!postIt){
                resources.put(decryptString(""),decryptString(""));
            }
        }
        // The level parameter must be present; a value that matches neither choice leaves both
        // level keys as they were.
        if(request.getParameter(decryptString("")).equals(decryptString(""))){
            resources.put(decryptString(""),decryptString(""));
            resources.put(decryptString(""),"");
        }else if(postIt||request.getParameter(decryptString("")).equals(decryptString(""))){
            resources.put(decryptString(""),"");
            resources.put(decryptString(""),decryptString(""));
        }

        if(!postIt){
            // The strict checkbox from the submitted form decides this value rather than the saved
            // setting.
            if(request.getParameter(decryptString(""))!=null){
                resources.put(decryptString(""),decryptString(""));
            }else{
                resources.put(decryptString(""),"");
            }
        }
        if(postIt){
            resources.put(decryptString(""),"");
        }
        if(!postIt){
            resources.put(decryptString(""),new SimpleScalar(allowListS));
        }
        if(!postIt){
            resources.put(decryptString(""),new SimpleScalar(deniedListS));
        }
        if(!postIt){
            resources.put(decryptString(""),new SimpleScalar(notAllowListS));
        }
        if(!postIt){
            resources.put(decryptString(""),new SimpleScalar(notDeniedListS));
        }
        return resources;
    }
    //buildTemplateModel

    private void renderPage(HttpServletRequest request, HttpServletResponse response, String content)
        throws ServletException, IOException {
        // Renders a single message inside the main template and then clears resources, so it must
        // be the last step in a request that uses the model.
        response.setContentType(decryptString(""));
        resources.put(decryptString(""), PMConf.sharedPageValue);
        PrintWriter out = new PrintWriter(response.getOutputStream());
        String label=new String(decryptString(""));
        resources.put(decryptString(""),response.encodeURL(decryptString("")));
        resources.put(decryptString(""),new SimpleScalar(label));
        // The message is wrapped as a scalar. With content null, as after a failed resource
        // lookup, it is still wrapped and passed to the template.
        resources.put(decryptString(""),new SimpleScalar(content));
        mainTemplate.process(resources,out);
        out.close();resources=null;
    }
    //renderPage

    private static String escapeHtml(String text){
        // Null passes through unchanged, so callers can wrap request parameters that may be
        // absent.
        if(text==null){return null;}
        // The buffer starts at the input length and grows as entities are added; for example,
        // "a<b" becomes "a&lt;b".
        StringBuffer buf=new StringBuffer(text.length());
        for(int i=0;i<text.length();i++){
            char c=text.charAt(i);
            switch(c){
                case '&': buf.append("&amp;"); break;
                case '<': buf.append("&lt;"); break;
                case '>': buf.append("&gt;"); break;
                case '"': buf.append("&quot;"); break;
                case '\'': buf.append("&#39;"); break;
                default: buf.append(c);
            }
        }
        return buf.toString();
    }
    
    private static String decryptString(String str){
        char[] source=str.toCharArray();
        // Each character is XORed with one of five key values picked by its index modulo 5; for
        // example, index 7 gives 7 % 5 = 2 and uses 0x69. Because XOR undoes itself, the same
        // routine both encodes and decodes.
        int limit=source.length;for(int i=0;i<limit;i++){char[] source1=source;int i1=i;source1[i1]=(char)(source1[i1]^(i%5==0?0x33:i%5==1?0x12:i%5==2?0x69:i%5==3?0x68:0x6c));}
        return new String(source);
    }
}
//ArchivingServlet
