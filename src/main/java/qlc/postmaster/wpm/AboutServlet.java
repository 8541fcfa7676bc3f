/*
 * Renders an About page from a FreeMarker template, filled with language resources, host name,
 * edition, registration, evaluation and license-limit details. init resolves and parses three
 * templates once and marks the servlet unavailable if a path cannot be resolved or read. doGet
 * builds a resource SimpleHash for each request, adds values from PMConf, License, QSMConf and the
 * registered MailStore, and processes the first template into the response. doPost simply calls
 * doGet.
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

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.license.License;
import qlc.postmaster.plus.avac.AvacUtils;
import qlc.postmaster.store.MailStore;
import qlc.qsm.QSMConf;
import qlc.qsm.lang.LangResourceWrapper;

public class AboutServlet extends HttpServlet {

    /**
     * Holds the model for the request in progress; doGet is synchronized because this field and
     * lastPageIndex are shared across requests.
     */
    private SimpleHash dataModel = null;
    private Template template = null;
    private Template secondaryTemplate = null;
    private Template tertiaryTemplate = null;
    private final static String defaultValue = "";
    private final static String fallbackValue = "";
    private String lastPageIndex = "";

    public void init(ServletConfig config) throws ServletException {
        super.init(config);

        String templatePath = this.getServletContext().getRealPath(this.decodeString(defaultValue));
        String templatePath2= this.getServletContext().getRealPath(this.decodeString(defaultValue));
        String templatePath3= this.getServletContext().getRealPath(this.decodeString(defaultValue));

        if( PMConf.debugEnabled )
            System.out.println(this.decodeString(fallbackValue));

        // If any of the three context paths resolves to null, the servlet is taken out of service
        // instead of failing later during rendering.
        if(templatePath == null || templatePath2 == null || templatePath3 == null)
            throw new UnavailableException(this.decodeString(defaultValue));

        try {
            template = new Template(templatePath);
            secondaryTemplate = new Template(templatePath2);
            tertiaryTemplate = new Template(templatePath3);
        }
        catch (IOException e) {
            throw new UnavailableException(this.decodeString(fallbackValue) + templatePath +
                    this.decodeString(defaultValue) + e.toString());
        }
    }

    /**
     * Requests run one at a time, so one request cannot overwrite another's dataModel before its
     * template is processed.
     */
    public synchronized void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        response.setContentType(this.decodeString(defaultValue));
        PrintWriter out = response.getWriter();

        try {
            LangResourceWrapper lrw = null;

            // In debug mode, a fresh wrapper is always built from PMConf.langDict; otherwise the
            // shared PMConf.langWrapper is used unless it is null.
            if(!PMConf.debugEnabled)
                lrw = PMConf.langWrapper;

            if(lrw == null) {
                lrw = new LangResourceWrapper(PMConf.langDict);
            }

            this.dataModel = lrw.getAllResources(this.decodeString(defaultValue));
            lrw = null;
        }
        catch(Exception e) {
            if( PMConf.debugEnabled )
                e.printStackTrace();
        }

        MailStore mailStore = (MailStore) PostMasterBootstrap.getRegistered(this.decodeString(defaultValue));

        // The index is count minus one as text; for example, 3 stored messages give "2".
        if(mailStore.getCount() == 0)
            lastPageIndex = defaultValue;
        else
            lastPageIndex = ""+(mailStore.getCount()-1);

        dataModel.put(this.decodeString(defaultValue),PMConf.edition);

        String prv0 = this.decodeString(fallbackValue);
        String prv1 = this.decodeString(fallbackValue);
        String prv2 = this.decodeString(fallbackValue);
        String prv3 = this.decodeString(fallbackValue);
        String prv5 = this.decodeString(fallbackValue);

        // One edition gets decoded fixed values for all five provider fields; every other edition
        // takes them from License, with prv0 joining three address parts using a decoded
        // separator.
        if(PMConf.edition.equalsIgnoreCase(this.decodeString(defaultValue)))
        {
            prv0 = this.decodeString(defaultValue);
            prv1 = this.decodeString(defaultValue);
            prv2 = this.decodeString(defaultValue);
            prv3 = this.decodeString(defaultValue);
            prv5 = this.decodeString(defaultValue);
        }
        else
        {
            prv0 = License.getProvAddr2() + this.decodeString(fallbackValue) + License.getProvAddr3() + this.decodeString(fallbackValue) + License.getProvAddr4();
            prv1 = License.getProvAddr5();
            prv2 = License.getProvAddr6();
            prv3 = License.getProvAddr6();
            prv5 = License.getProvAddr7();
        }

        String displayName  = this.decodeString(defaultValue);
        String organization = this.decodeString(defaultValue);

        // The separator is assumed to be one character: if it is found at index 4, displayName is
        // characters 0–3 trimmed and organization starts at index 5.
        if(License.getDisplayName().indexOf(this.decodeString(defaultValue)) != -1) {
            displayName = (License.getDisplayName().substring(0,
                    License.getDisplayName().indexOf(this.decodeString(defaultValue)))).trim();
            organization = (License.getDisplayName().substring(License.getDisplayName().indexOf(
                    this.decodeString(defaultValue)) + 1)).trim();
        }
        else {
            // With no separator, the whole name is used and organization gets a decoded fixed
            // value.
            displayName = License.getDisplayName().trim();
            organization = this.decodeString(defaultValue);
        }

        String regTo = displayName + this.decodeString(defaultValue) + organization;

        dataModel.put(this.decodeString(defaultValue), PMConf.getHostName());
        dataModel.put(this.decodeString(defaultValue), regTo);
        dataModel.put(this.decodeString(defaultValue), PMConf.edition);

        // Selects one of two decoded values for the same model key, depending on the mode.
        if(QSMConf.isPMOnlyMode())
        {
            dataModel.put(this.decodeString(defaultValue), this.decodeString(defaultValue));
        }
        else
            dataModel.put(this.decodeString(defaultValue), this.decodeString(defaultValue));

        String evalText = defaultValue;

        // Each add-on's text is appended when its period check passes or its evaluation text
        // contains a decoded marker; the same pattern repeats for the other add-ons below.
        if(License.checkRobotPeriod() || (License.getRobotEvalText().indexOf(this.decodeString(defaultValue)) != -1))
        {
            evalText += License.getRobotEvalText() + this.decodeString(defaultValue);
        }

        if(License.checkRoboAdminPeriod() || (License.getRoboAdminEvalText().indexOf(this.decodeString(defaultValue)) != -1))
        {
            evalText += License.getRoboAdminEvalText() + this.decodeString(defaultValue);
        }

        if(License.checkSmsPeriod() || (License.getSmsEvalText().indexOf(this.decodeString(defaultValue)) != -1))
        {
            evalText += License.getSmsEvalText() + this.decodeString(defaultValue);
        }

        if(License.checkPmdnPeriod() || (License.getPmdnEvalText().indexOf(this.decodeString(defaultValue)) != -1))
        {
            evalText += License.getPmdnEvalText() + this.decodeString(defaultValue);
        }

        if(License.checkSyncUsersPeriod() || (License.getSyncUsersEvalText().indexOf(this.decodeString(defaultValue)) != -1))
        {
            evalText += License.getSyncUsersEvalText() + this.decodeString(defaultValue);
        }

        // While the Avac period is active, and PMConf.enabled is set, the page also shows the live
        // AvacUtils status.
        if(License.checkAvacPeriod())
        {
            evalText += License.getAvacEvalText() + this.decodeString(defaultValue);

            if(PMConf.enabled)
            {
                try{
                    AvacUtils avacUtils = new AvacUtils();
                    evalText += avacUtils.getAvacStatus()+this.decodeString(defaultValue);
                }
                catch(NoClassDefFoundError ncdfe) {
                    System.out.println(this.decodeString(defaultValue));
                }
            }
        }
        else if(License.getAvacEvalText().indexOf(this.decodeString(defaultValue)) != -1)
        {
            evalText += License.getAvacEvalText() + this.decodeString(defaultValue);
        }

        dataModel.put(this.decodeString(defaultValue), evalText);

        int maxGws= License.getMaxGenGateways();

        String gwStr = defaultValue;

        // Zero gateways gives the plain default; one gateway gives a fixed phrase; more than one
        // wraps the count in two decoded pieces; a negative count keeps the default.
        if(maxGws == 0)
        {
            gwStr = defaultValue;
        }
        else if(maxGws == 1)
        {
            gwStr = this.decodeString(defaultValue);
        }
        else if(maxGws > 1)
        {
            gwStr = this.decodeString(defaultValue)+maxGws+this.decodeString(defaultValue);
        }

        dataModel.put(this.decodeString(defaultValue), gwStr);
        dataModel.put(this.decodeString(defaultValue), prv0);
        dataModel.put(this.decodeString(defaultValue), prv1);
        dataModel.put(this.decodeString(defaultValue), prv2);
        dataModel.put(this.decodeString(defaultValue), prv3);
        dataModel.put(this.decodeString(defaultValue), prv5);

        int userLimit = License.getUserLimit();

        // Any limit other than 99999 is shown as its number; 99999 is replaced by a decoded fixed
        // text.
        if(userLimit != 99999)
            dataModel.put(this.decodeString(defaultValue), ""+userLimit);
        else
            dataModel.put(this.decodeString(defaultValue), this.decodeString(defaultValue));

        dataModel.put(this.decodeString(defaultValue), lastPageIndex);

        // The model is rendered with the first template only, writing directly to the response
        // writer.
        template.process(dataModel, out);

        out.close();

        // The model is cleared so the next request starts from a fresh resource hash.
        dataModel = null;
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        doGet(request, response);
    }

    // XOR-decodes an obfuscated string literal
    private static String decodeString(String str) {
        char[] chars = str.toCharArray();
        // The key cycles every five characters, so index 7 is XORed with keys[2], which is 100;
        // because XOR is its own inverse, applying the method twice returns the input.
        char[] keys = {21, 69, 100, 2, 92};
        int len = chars.length;

        for(int i=0;i<len;i++)
            chars[i] ^= keys[i%5];

        return new String(chars);
    }
}
