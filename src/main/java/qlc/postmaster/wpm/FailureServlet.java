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
import javax.servlet.http.HttpSession;

import postmaster.client.PMConf;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.util.Utils;
import qlc.qsm.wpm.NoSuchSessionException;
import qlc.qsm.wpm.SessionLockedException;
import qlc.qsm.wpm.SessionManager;
import qlc.qsm.wpm.SessionTimedoutException;
import qlc.qsm.wpm.UnAuthorizedException;

public class FailureServlet extends HttpServlet{

    private SimpleHash dataModel = null;
    private Template successTemplate;
    private Template errorTemplate;
    private static final String placeholderText = "";
    private static final String placeholderValue = "";
    /** 
     * <p>Initialize global variables<p>
     * @param config ServletConfig
     */
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        String errorTemplatePath = null,successTemplatePath = null;
        //initialize templates
        try {
            errorTemplatePath = getServletContext().getRealPath(decodeString(""));
            successTemplatePath = getServletContext().getRealPath(decodeString(""));
            errorTemplate = new Template(errorTemplatePath);
            successTemplate = new Template(successTemplatePath);
        }
        catch (IOException ex) {
            throw new UnavailableException(decodeString("") + ex.toString());
        }
    }
    /**
     * <p>Process the HTTP Post request</p>
     * @param req The servlet request we are processing
     * @param res The servlet response we are producing
     * @exception ServletException if a servlet error occurs
     * @exception IOException if an input/output error occurs
     */
    public synchronized void doPost(HttpServletRequest req, HttpServletResponse res)
        throws ServletException, IOException
    {
        boolean _exmod = Validator.strictMode;
        LangResourceWrapper currentLang = null, predefinedLang = null;
        try {
        	if(!PMConf.m)
        		predefinedLang = PMConf.langWrapper;
        	currentLang = predefinedLang;
        	if(!_exmod){
	        	if(currentLang==null)
	        		currentLang = new LangResourceWrapper(PMConf.langDict);
        	}else
	        	currentLang = predefinedLang;
            this.dataModel = currentLang.getAllResources(decodeString(""));
        } catch (Exception e) {
            if(PMConf.m)
                    e.printStackTrace();
        }
        this.dataModel.put(decodeString(""), PMConf.A);

        String target=null, returnErrorPage=null;
        SessionManager sm = SessionManager.getInstance();
        try{
            sm.valSession(req,decodeString(""));

            HttpSession session = req.getSession(false);
            target = req.getParameter(decodeString(""));
            returnErrorPage = target;

            if(!_exmod){
	            if(target.startsWith(decodeString(""))){
	               forwardRequest(req,res);
	               return;
	            }
	            returnErrorPage = (String)session.getAttribute(decodeString(""));
            }
            if(!_exmod){
	            if(returnErrorPage == null)
	            	return;
	            returnErrorPage = (String)session.getAttribute(decodeString(""));
            }
            boolean matched = returnErrorPage.equals(decodeString(""));
            if(!_exmod){
                if(matched){
                    renderPage(req,res);
                    return;
                }
                matched = PMConf.m;
            }
            if(matched)
                System.out.println(decodeString(""));
            renderDetailedPage(req,res);

        }
        catch(NoSuchSessionException nse){
            //Let the user know that his/her session is not valid and the only thing
            //that he or she can do is to log in - nicely.
            PrintWriter out = new PrintWriter(res.getOutputStream());
            this.dataModel.put(decodeString(""), false);
            this.dataModel.put(decodeString(""), res.encodeURL(decodeString("")));
            this.dataModel.put(decodeString(""), decodeString(""));
            this.dataModel.put(decodeString(""), decodeString(""));
            this.dataModel.put(decodeString(""), true);
            errorTemplate.process(dataModel,out);
            out.close();
        }
        catch(SessionTimedoutException ste){
            //Let the user know that his/her session has expired and that he or she
            //has to log in - nicely.
            PrintWriter out = new PrintWriter(res.getOutputStream());
            this.dataModel.put(decodeString(""), false);
            this.dataModel.put(decodeString(""), res.encodeURL(decodeString("")));
            this.dataModel.put(decodeString(""), decodeString(""));
            this.dataModel.put(decodeString(""), decodeString(""));
            this.dataModel.put(decodeString(""), true);
            errorTemplate.process(dataModel,out);
            out.close();
        }
        catch(SessionLockedException sle){
            //Let the user know that his/her session is currently running another transaction
            //and that he or she has to wait a while - nicely.
            PrintWriter out = new PrintWriter(res.getOutputStream());
            this.dataModel.put(decodeString(""), decodeString(""));
            this.dataModel.put(decodeString(""), true);
            errorTemplate.process(dataModel,out);
            out.close();
        }
        catch(UnAuthorizedException uae)
        {
          uae.printStackTrace();
        }
        finally
        {
            this.dataModel = null;
        }
    }
    /**
     * <p>Forwards the incoming request to appropriate URL</p>
     * @param req The servlet request we are processing
     * @param res The servlet response we are producing
     * @exception ServletException if a servlet error occurs
     * @exception IOException if an input/output error occurs
     */
    private void forwardRequest(HttpServletRequest req, HttpServletResponse res)
        throws ServletException,IOException
    {
        getServletContext().getRequestDispatcher(decodeString("")).forward(req,res);
    }
    /**
     * <p>Renders the results page<p>
     * @param req The servlet request we are processing
     * @param res The servlet response we are producing
     * @exception ServletException if a servlet error occurs
     * @exception IOException if an input/output error occurs
     */
    private void renderPage(HttpServletRequest req, HttpServletResponse res)
        throws ServletException, IOException
    {
        res.setContentType(decodeString(""));
        String backURL = (String)req.getAttribute(decodeString(""));
        String logoURL = "";
        try{
            logoURL = ((SimpleScalar)dataModel.get(decodeString(""))).getAsString();
        }
        catch(TemplateModelException tme){if(PMConf.m)tme.printStackTrace();}
        PrintWriter out = new PrintWriter(res.getOutputStream());
        //Do the message substitution
        String placeHolderData = new String(decodeString(""));
        //Do the URL Encoding and set data in dataModel
        dataModel.put(decodeString(""),res.encodeURL((String)req.getAttribute(decodeString(""))));
        dataModel.put(decodeString(""),new SimpleScalar(logoURL));
        dataModel.put(decodeString(""),new SimpleScalar(placeHolderData));
        dataModel.put(decodeString(""),new SimpleScalar(backURL));
        //print out the page.
        successTemplate.process(dataModel,out);
        out.close();
        dataModel = null;
    }
    /**
     * <p>Renders the detailed fault page with the exception message</p>
     * @param req The servlet request we are processing
     * @param res The servlet response we are producing
     * @exception ServletException if a servlet error occurs
     * @exception IOException if an input/output error occurs
     */
    private void renderDetailedPage(HttpServletRequest req, HttpServletResponse res)
        throws ServletException, IOException
    {
        if(PMConf.m)
            System.out.println(decodeString(""));
        String exceptionMessage = Utils.replaceString(req.getParameter(decodeString("")),placeholderText,decodeString(""));
        res.setContentType(decodeString(""));
        String backURL = (String)req.getAttribute(decodeString(""));
        PrintWriter out = new PrintWriter(res.getOutputStream());
        //Do the message substitution
        String placeHolderData = new String(decodeString(""));
        if(req.getParameter(decodeString("")) != null)
        if(req.getParameter(decodeString("")).equals(decodeString("")))
            dataModel.put(decodeString(""),new SimpleScalar(decodeString("")));
        if(req.getParameter(decodeString("")) != null)
        if(req.getParameter(decodeString("")).equals(decodeString("")))
        {
            dataModel.put(decodeString(""),new SimpleScalar(decodeString("")));
            dataModel.put(decodeString(""),new SimpleScalar(req.getParameter(decodeString(""))));
        }
        dataModel.put(decodeString(""),new SimpleScalar(req.getParameter(decodeString(""))));
        dataModel.put(decodeString(""),new SimpleScalar(req.getParameter(decodeString(""))));
        dataModel.put(decodeString(""),new SimpleScalar(req.getParameter(decodeString(""))));
        dataModel.put(decodeString(""),new SimpleScalar(req.getParameter(decodeString(""))));
        dataModel.put(decodeString(""),new SimpleScalar(exceptionMessage));
        //Do the URL Encoding and set data in dataModel
        dataModel.put(decodeString(""),res.encodeURL((String)req.getAttribute(decodeString(""))));
        dataModel.put(decodeString(""),new SimpleScalar(placeHolderData));
        dataModel.put(decodeString(""),new SimpleScalar(backURL));
        //print out the page.
        successTemplate.process(dataModel,out);
        out.close();
        dataModel = null;
    }
	/**
	 * Decodes an obfuscated string by XOR-ing each char with a rotating five-value key.
	 */
	private static String decodeString(String src) {
        if (src.length() == 0) return src;
        char chars[] = src.toCharArray();
        int l = chars.length;
        int i = 0;
        do {
            int key;
            switch(i % 5) {
                case 0:
                    key = 23;
                    break;

                case 1:
                    key = 68;
                    break;

                case 2:
                    key = 81;
                    break;

                case 3:
                    key = 34;
                    break;

                default:
                    key = 6;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
            i++;
        } while(i < l);
        return new String(chars);
    }
}
