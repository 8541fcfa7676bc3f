package qlc.postmaster.wpm;

import freemarker.template.SimpleHash;
import freemarker.template.Template;

import java.io.IOException;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.store.MailStore;

public class UsersRegularServlet extends HttpServlet {

    private SimpleHash model = null;
    private MailStore userDirectory = (MailStore)PostMasterBootstrap.getRegistered(decodeString(""));
    private Template primaryTemplate, secondaryTemplate, errorTemplate;
    private static final String DEFAULT_NAME = "";
    private static final String DEFAULT_VALUE = "";

    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        String primaryName = getServletContext().getRealPath(decodeString(""));
        String secondaryName = getServletContext().getRealPath(decodeString(""));
        String errName = getServletContext().getRealPath(decodeString(""));
        try {
            // Load the page templates; the servlet is unusable without them
            this.primaryTemplate = new Template(primaryName);
            this.secondaryTemplate = new Template(secondaryName);
            this.errorTemplate = new Template(errName);
        } catch (IOException ioe) {
            throw new UnavailableException(this, decodeString("") + primaryName + decodeString("") + ioe.toString());
        }
    }

    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        doPost(req, resp);
    }

}
