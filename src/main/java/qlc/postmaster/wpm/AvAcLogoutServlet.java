/*
 * Ends the current session and redirects the browser, rendering an error page when session
 * validation fails. init creates a WunoAvac service and loads FreeMarker templates from
 * context-resolved paths. doGet builds the language model, validates the session, logs out the id
 * stored in it, then redirects to the raw query string if isLocalTarget accepts it, otherwise to
 * the context root. doPost hands every request to doGet, whose synchronized lock and finally block
 * manage the shared model field.
 */
package qlc.postmaster.wpm;

import freemarker.template.SimpleHash;
import freemarker.template.Template;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import postmaster.client.PMConf;
import qlc.postmaster.wuno.WunoAvac;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.wpm.NoSuchSessionException;
import qlc.qsm.wpm.SessionLockedException;
import qlc.qsm.wpm.SessionManager;
import qlc.qsm.wpm.SessionTimedoutException;
import qlc.qsm.wpm.UnAuthorizedException;

public class AvAcLogoutServlet extends HttpServlet {
    private SimpleHash model = null;
    
    private WunoAvac avacService;
    
    private Template responseTemplate;
    private Template successTemplate;  
    private Template errorTemplate;
        
    /**
     * A null success or response path raises UnavailableException, and so does an IOException
     * while parsing any of the three templates, with the success template path and the exception
     * text in its message.
     */
    public void init(ServletConfig config) throws ServletException{
        super.init(config);
        
        avacService = new WunoAvac();
        
        String successTemplateFn = getServletContext().getRealPath(decryptString(""));
        String responseTemplateFn = getServletContext().getRealPath(decryptString(""));
        String errorTemplateFn = getServletContext().getRealPath(decryptString(""));
        
        try{
                
            if (PMConf.debugEnabled) System.out.println(decryptString(""));
        
            if ((successTemplateFn != null) && (responseTemplateFn != null) ){
                successTemplate = new Template(successTemplateFn);
                errorTemplate = new Template(errorTemplateFn);
                responseTemplate = new Template(responseTemplateFn);
            }else{
                throw new UnavailableException(decryptString(""));
            }
        }catch(IOException ioe){//throw exception to be handled ONLY during initialization
            throw new UnavailableException(decryptString("")+
                                           successTemplateFn + decryptString("") + ioe.toString());
        }
    }
    
    public synchronized void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException{
        
        boolean dbDebug = Validator.dbDebug;
        
        // No content type is set before the redirect, since it sends no page; only the error
        // branches set one before rendering.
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
            
            model = lang.getAllResources("");
            
        }catch(Exception e){
            if (PMConf.debugEnabled) e.printStackTrace();
        }
        model.put(decryptString(""), PMConf.commonModelValue);
        
        SessionManager smgr = SessionManager.getInstance();
        
        try{
            smgr.valSession(request, decryptString(""));
            
            // The id stored in the HTTP session that valSession has just accepted is the one
            // logged out.
            smgr.logout((String) request.getSession(false).getAttribute(decryptString("")));
            
            // The whole raw query string serves as the target; a request ending in ?/app/home
            // redirects to /app/home.
            String target = request.getQueryString();
            if (target == null || !isLocalTarget(request, target)) {
                // An absent or rejected target falls back to the application root; context path
                // /pm gives /pm/.
                target = request.getContextPath() + "/";
            }
            // A relative target is turned into an absolute URL by the container, based on the
            // request URL, before it is sent.
            response.sendRedirect(target);
            
            
        }catch(NoSuchSessionException nsseE){
            model.put(decryptString(""), false);
            model.put(decryptString(""), response.encodeURL(decryptString("")));
            model.put(decryptString(""), decryptString(""));
            model.put(decryptString(""), decryptString(""));
            model.put(decryptString(""), true);
            response.setContentType(decryptString(""));
            errorTemplate.process(model, writer);
            
        }catch(SessionTimedoutException stme){
            model.put(decryptString(""), false);
            model.put(decryptString(""), response.encodeURL(decryptString("")));
            model.put(decryptString(""), decryptString(""));
            model.put(decryptString(""), decryptString(""));
            model.put(decryptString(""), true);
            response.setContentType(decryptString(""));
            errorTemplate.process(model, writer);
            
        }catch(SessionLockedException sle){
            model.put(decryptString(""), decryptString(""));
            model.put(decryptString(""), true);
            response.setContentType(decryptString(""));
            errorTemplate.process(model, writer);
            
        }catch(UnAuthorizedException ue){
            ue.printStackTrace();
            return;
        }finally{
            writer.close();
            model = null;
        }
    }
    
    /**
     * Not synchronized itself; doGet takes the instance lock, so POST and GET requests end the
     * session the same way.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException{
        
        doGet(request, response);
        return;
    }
    
    //accepts relative targets and absolute http(s) targets on the requested host
    private static boolean isLocalTarget(HttpServletRequest request, String target){
        // /home has neither scheme nor authority and is accepted; a scheme-relative target such as
        // //host/path has an authority, so it reaches the scheme test with a null scheme and is
        // rejected; an http or https target is accepted only when its host equals getServerName,
        // ignoring case; other schemes, and text that cannot be parsed, such as a target with a
        // space, are rejected.
        try{
            URI uri = new URI(target);
            String scheme = uri.getScheme();
            if (scheme == null && uri.getRawAuthority() == null) return true;
            if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) return false;
            String host = uri.getHost();
            return host != null && host.equalsIgnoreCase(request.getServerName());
        }catch(URISyntaxException use){
            return false;
        }
    }
    
    /**
     * Same per-position XOR as AutoResponseServlet.decryptString but with keys 52, 72, 68, 50, 94
     * for positions 0 to 4 modulo 5; index 9 gives 9 % 5 = 4 and key 94. Empty input is returned
     * unchanged.
     */
    private static String decryptString(String str){
        if (str.length() == 0) return str;
        char[] lgString = str.toCharArray();
        
        boolean isSet = true;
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
                case 0: key = 52; break;
                case 1: key = 72; break;
                case 2: key = 68; break;
                case 3: key = 50; break;
                default: key = 94; break;
            }
            
            ch ^= key;
            lgString[i] = ch;
            
            i++;
            isSet = true;
        }
    }
    
}
