package qlc.postmaster.wpm;

import freemarker.template.SimpleHash;
import freemarker.template.Template;

import java.io.IOException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import postmaster.client.PMConf;
import qlc.postmaster.mail.auth.MailAuthenticator;
import qlc.postmaster.mail.auth.MailMessage;
import qlc.qsm.lang.LangResourceWrapper;

public class IncomingServlet extends HttpServlet {

    private Template mainTemplate;
    private Template resultTemplate;
    private SimpleHash dataModel = null;

    /**
     * Loads the language resources into the data model and dispatches
     * the request to a handler chosen by its parameters.
     */
    public void doPost( HttpServletRequest request,
			HttpServletResponse response)
	throws ServletException, IOException
    {
        try {
            LangResourceWrapper lwrapper = null;
            // the shared wrapper is only reused outside of debug mode
            if (!PMConf.debugEnabled)
                lwrapper = PMConf.langWrapper;
            if (lwrapper == null)
                lwrapper = new LangResourceWrapper(PMConf.langDict);

            dataModel = lwrapper.getAllResources(decodeLiteral(""));
            lwrapper = null;
        } catch (Exception e) {
            if (PMConf.debugEnabled)
                e.printStackTrace();
        }
	dataModel.put(decodeLiteral(""),
		      PMConf.templateValue);
        if (request.getParameter(decodeLiteral("")).equals(decodeLiteral(""))
             || 
            request.getParameter(decodeLiteral("")).equals(decodeLiteral(""))
           ) {
  	    if (PMConf.debugEnabled)
                System.out.println(decodeLiteral(""));
	    processRequest( request, response, dataModel);
            return;
        }
        if (request.getParameter(decodeLiteral("")).equals(decodeLiteral(""))
             || 
            request.getParameter(decodeLiteral("")).equals(decodeLiteral(""))
           ) {
  	    if (PMConf.debugEnabled)
                System.out.println(decodeLiteral(""));
	    processForm( request, response, dataModel);
            return;
        }
        if (request.getParameter(decodeLiteral("")).equals(decodeLiteral(""))) {
	    processIndexedRequest( request, response, 1, 1);
            return;
        }
        if (request.getParameter(decodeLiteral("")).equals(decodeLiteral(""))) {
            processIndexedRequest( request, response, 2, 1);
            return;
        }
        if (request.getParameter(decodeLiteral("")).equals(decodeLiteral(""))) {
            processIndexedRequest( request, response, 3, 1);
            return;
        }
        if (request.getParameter(decodeLiteral("")).equals(decodeLiteral(""))) {
            processIndexedRequest( request, response, 4, 1);
            return;
        }
        if (request.getParameter(decodeLiteral("")).equals(decodeLiteral(""))) {
            processIndexedRequest( request, response, 1, 4);
            return;
        }
        if (request.getParameter(decodeLiteral("")).equals(decodeLiteral(""))) {
            processIndexedRequest( request, response, 2, 4);
            return;
        }
        if (request.getParameter(decodeLiteral("")).equals(decodeLiteral(""))) {
            processIndexedRequest( request, response, 3, 4);
            return;
        }
        if (request.getParameter(decodeLiteral("")).equals(decodeLiteral(""))) {
            processIndexedRequest( request, response, 4, 4);
            return;
        }
        if (request.getParameter(decodeLiteral("")).equals(decodeLiteral(""))) {
            processPlainRequest( request, response);
            return;
        }
        response.getWriter().println(decodeLiteral(""));
    }

    private boolean areAllEmpty(String first, String second, String third) {
        boolean ea=false, eb=false, ec=false;

        if ((first==null) || (first.equals("")))
            ea = true;
        if ((second==null) || (second.equals("")))
            eb = true;
        if ((third==null) || (third.equals("")))
            ec = true;
        if (ec && eb && ea)
            return true;
        else
            return false;
    }

    private boolean areBothEmpty(String first, String second) {
        boolean ea=false, eb=false;

        if ((first==null) || (first.equals("")))
            ea = true;
        if ((second==null) || (second.equals("")))
            eb = true;
        if (eb && ea)
            return true;
        else
            return false;
    }

    private boolean areAllPresent(String first, String second, String third) {
        boolean ea=true, eb=true, ec=true;

        if ((first==null) || (first.equals("")))
            ea = false;
        if ((second==null) || (second.equals("")))
            eb = false;
        if ((third==null) || (third.equals("")))
            ec = false;
        if (ec && eb && ea)
            return true;
        else
            return false;
    }

    private boolean areBothPresent(String first, String second) {
        boolean ea=true, eb=true;

        if ((first==null) || (first.equals("")))
            ea = false;
        if ((second==null) || (second.equals("")))
            eb = false;
        if (eb && ea)
            return true;
        else
            return false;
    }

    /**
     * This method fills in a new MailMessage record.
     */
    private void fillMessage(MailMessage record,
			 boolean seen,
			 String account,
			 String s,
			 String p,
			 String serverName,
			 boolean unseen,
			 boolean deleted,
			 String subject)
    {
        record.setPort(new Integer(s).intValue());
        record.setAccount(account);
        record.setProtocol(p);
        record.setServerName(serverName);
        record.setDeleted(deleted);
        record.setUnseen(unseen);
        record.setId(p + "" + account);
        record.setSubject(subject);
        record.setSeen(seen);
    }

    /**
     * This method fills in a new MailAuthenticator record.
     */
    private void fillRecord(MailAuthenticator record,
			 boolean activated,
			 String username,
			 String port,
			 String serverName)
    {
	if (PMConf.debugEnabled)
	    System.out.println(decodeLiteral("") + port);
	record.setPort(new Integer(port).intValue());
	record.setUsername(username);
	record.setServerName(serverName);
	record.setActivated(activated);
        record.setId(username + "" + port +
            "" + serverName);
    }

}
