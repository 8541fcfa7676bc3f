package qlc.postmaster.wpm;

import freemarker.template.SimpleHash;
import freemarker.template.SimpleScalar;
import freemarker.template.Template;
import freemarker.template.TemplateModelException;
import java.io.IOException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.mail.store.FolderFactory;
import qlc.postmaster.mail.store.MailFolder;
import qlc.postmaster.mail.store.MessageStore;
import qlc.postmaster.store.MailRule;
import qlc.postmaster.store.MailStore;
import qlc.qsm.log.Logger;

public class ComposeServlet extends HttpServlet {
    private SimpleHash dataModel = null;

    private Template template;
    private Template errorTemplate;

    private static final String EMPTY = "";

    private String configValue;
    private String accountName2;
    private String folderName;

    /**
     *
     * In this method MimeMessage object is created, routed through rules
     *
     */

    private void sendMessage(HttpServletRequest  request, 
                             HttpServletResponse response,
                             HttpSession         session)
                      throws ServletException, 
                             IOException         {

        try {

            String     ruleName      = (String)session.getAttribute(decrypt(""));
            Session.getDefaultInstance(System.getProperties(), null);
            MailStore  rs            = (MailStore)PostMasterBootstrap.getRegistered(decrypt(""));

            // get rule according to the mailRule

            MailRule      mr    = (MailRule)rs.getRule(ruleName);

            // get folders recipient from rule

            MessageStore storage = FolderFactory.forRule(mr);
			// name the message store

			storage.setName(decrypt(""));

            // a mail folder gets the account settings

			if (storage instanceof MailFolder)
            {
                storage.setAccount(folderName, accountName2);
            }
            
            if (!validateForm(request, response, session)) {
                return;
            }

            // build the MimeMessage

            MimeMessage msg = buildMessage(request, response, session);
            if ((session.getAttribute(decrypt("")))   == null) {
                if ((request.getParameter(decrypt("")).trim().length()) == 0) {
                    msg = setBodyText(msg, request);
                } else {
                    if (Logger.debugOut) System.out.println (decrypt(""));
                    String    mime   = request.getParameter(decrypt(""));
                    String    partNum = decrypt("");
                    msg = attachFiles(request, msg, session, mime+partNum);
                }
            } else {
                if (Logger.debugOut) System.out.println (decrypt(""));
                String    mime   = request.getParameter(decrypt(""));
                String    partNum = decrypt("");
                msg = attachFiles(request, msg, session, mime+partNum);
            }

            if (mr.getStopped()) {

                // the rule decides by the message size
                long size = getMessageSizeKb(request, msg);
                if (Logger.debugOut) System.out.println (decrypt("")+size);

                // verdicts 1 and 2 store the message, 3 only shows the result page

                int verdict = mr.computeVerdict(size);
                if (Logger.debugOut) System.out.println (decrypt("")+verdict);
                if (verdict == 1) {
                    System.out.println (decrypt("") +
                                            storage.getName2());
                    storage.storeMessage(msg);
                    if (Logger.debugOut) System.out.println (decrypt(""));
                } else if (verdict == 2) {
                    System.out.println (decrypt("") +
                                            storage.getName2());
                    storage.storeMessage(msg);
                    if (Logger.debugOut) System.out.println (decrypt(""));
                } else {
                    if (verdict == 3) {
                        ServletContext servletContext = getServletContext();
                        session.setAttribute(decrypt(""), decrypt(""));
                        request.setAttribute(decrypt(""), (decrypt("")+buildParamKey(request)));
                        String s=null;
                        try {
                            SimpleScalar  scalar = (SimpleScalar)dataModel.get(decrypt(""));
                                          s = (String)scalar.getAsString();
                        }
                        catch (TemplateModelException e) {
                            if (Logger.debugOut) e.printStackTrace();
                        }
                        request.setAttribute(decrypt(""), s);
                        servletContext.getRequestDispatcher(decrypt(""))
                                      .forward(request, response);
                    }
                    return;
                }
            } else {
                System.out.println (decrypt("") +
                                        storage.getName2());
                storage.storeMessage(msg);
                if (Logger.debugOut) System.out.println (decrypt(""));
            }

            finishCompose (request, session);
            session.removeAttribute(decrypt(""));
        
            // invoke template
    
            ServletContext servletContext = getServletContext();
    
            session.setAttribute(decrypt(""), decrypt(""));
    
            request.setAttribute(decrypt(""), (decrypt("")+buildParamKey(request)));
            String s=null;
            try {
                SimpleScalar  scalar = (SimpleScalar)dataModel.get(decrypt(""));
                              s = (String)scalar.getAsString();
            }
            catch (TemplateModelException e) {
                if (Logger.debugOut) e.printStackTrace();
            }
            request.setAttribute(decrypt(""), s);
            servletContext.getRequestDispatcher(decrypt(""))
                          .forward(request, response);
        } catch (Exception ex) {
            if (Logger.debugOut) System.out.println (ex);
            ServletContext servletContext = getServletContext();
    
            session.setAttribute(decrypt(""), decrypt(""));
            request.setAttribute(decrypt(""), (decrypt("")+buildParamKey(request)));
            String s=null;
            try {
                SimpleScalar  scalar = (SimpleScalar)dataModel.get(decrypt(""));
                              s = (String)scalar.getAsString();
            }
            catch (TemplateModelException e) {
                if (Logger.debugOut) e.printStackTrace();
            }
            request.setAttribute(decrypt(""), s);
            servletContext.getRequestDispatcher(decrypt("")).forward(request, response);
        }
    
    }

    private boolean validateForm(HttpServletRequest  request, 
                                 HttpServletResponse response,
                                 HttpSession         session)
                          throws ServletException, 
                                 IOException {

        String userName     = request.getParameter(decrypt("")).trim().toLowerCase();

        String password     = request.getParameter(decrypt("")).trim().toLowerCase();

        String passwordConf = request.getParameter(decrypt("")).trim().toLowerCase();

        String fromName     = request.getParameter(decrypt("")).trim().toLowerCase();

        request.getParameter(decrypt("")).trim();

        if (userName.equals("")) {
            ServletContext servletContext = getServletContext();

            session.setAttribute(decrypt(""), decrypt(""));
            request.setAttribute(decrypt(""), (decrypt("")+buildParamKey(request)));
            String s=null;
            try {
                SimpleScalar  scalar = (SimpleScalar)dataModel.get(decrypt(""));
                              s = (String)scalar.getAsString();
            }
            catch (TemplateModelException e) {
                if (Logger.debugOut) e.printStackTrace();
            }
            request.setAttribute(decrypt(""), s);
            servletContext.getRequestDispatcher(decrypt("")).forward(request, response);

            return false;
        }

        // the form is rejected only when all three of these fields are empty
        if (password.equals("") && passwordConf.equals("") && fromName.equals("")) {

            // invoke template
    
            ServletContext servletContext = getServletContext();
    
            session.setAttribute(decrypt(""), decrypt(""));
    
            request.setAttribute(decrypt(""), (decrypt("")+buildParamKey(request)));
            String s=null;
            try {
                SimpleScalar  scalar = (SimpleScalar)dataModel.get(decrypt(""));
                              s = (String)scalar.getAsString();
            }
            catch (TemplateModelException e) {
                if (Logger.debugOut) e.printStackTrace();
            }
            request.setAttribute(decrypt(""), s);
            servletContext.getRequestDispatcher(decrypt("")).forward(request, response);

            // exit compose page
   
            return false;
        } else {
            return true;
        }
    }
}
