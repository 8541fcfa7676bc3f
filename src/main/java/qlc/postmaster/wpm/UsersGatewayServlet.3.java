package qlc.postmaster.wpm;

import freemarker.template.SimpleHash;
import freemarker.template.SimpleScalar;
import freemarker.template.Template;
import freemarker.template.TemplateModelException;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.mail.auth.ConnectionInfo;
import qlc.postmaster.mail.auth.MailSettings;
import qlc.postmaster.store.MailStore;
import qlc.postmaster.store.Mailing;
import qlc.qsm.util.Utils;
import qlc.qsm.wpm.NoSuchSessionException;
import qlc.qsm.wpm.SessionLockedException;
import qlc.qsm.wpm.SessionManager;
import qlc.qsm.wpm.SessionTimedoutException;
import qlc.qsm.wpm.UnAuthorizedException;
import qlc.qsm.wpm.ValidationFailureException;

public class UsersGatewayServlet extends HttpServlet {
    private SimpleHash model = null;
    private Template tLink;
    private Template tMsg;
    private Template tTerm;
    private final static String EMPTY = "";
    private final static String BLANK = "";
    private static boolean debugFlag;

    private void showMessageList(HttpServletRequest request, HttpServletResponse response, PrintWriter out, SimpleHash model) throws ServletException, IOException {
        response.setContentType(decode(""));
        SessionManager sM = SessionManager.getInstance();
        try {
            ArrayList availableConnections = new ArrayList();
            StringBuffer sbConnections = new StringBuffer();
            sM.valSession(request, decode(""));
            String errMsg = request.getParameter(decode(""));
            String mailingID;
            if (errMsg.equals(decode(""))) {
                mailingID = request.getParameter(decode(""));
                model.put(decode(""), mailingID);
                model.put(decode(""), mailingID);
                if (PMConf.debugEnabled) {
                    System.out.println(decode("") + mailingID);
                }
            }
            else {
                mailingID = request.getParameter(decode(""));
                model.put(decode(""), mailingID);
                model.put(decode(""), request.getParameter(decode("")));
            }

            MailStore store = (MailStore)PostMasterBootstrap.getRegistered(decode(""));
            Mailing msg = (Mailing)store.getMailing(mailingID);
            model.put(decode(""), Utils.generateHTMLFormattedString(msg.getDescription()));
            model.put(decode(""), msg.getName());
            model.put(decode(""), msg.getName());
            String connection = new String();
            connection = request.getParameter(decode(""));
            if (connection.equals(decode(""))) {
                connection = msg.getConnection().getName();
            }
            else {
                connection = request.getParameter(decode(""));
            }

            if (connection == null) {
                return;
            }

            MailSettings connSet = (MailSettings)PostMasterBootstrap.getRegistered(decode(""));
            Enumeration connectionIterator = connSet.getEntriesOfType(3);
            while(connectionIterator.hasMoreElements()) {
                ConnectionInfo connectionDetails = (ConnectionInfo)connectionIterator.nextElement();
                availableConnections.add(connectionDetails.getName());
                if (PMConf.debugEnabled) {
                    System.out.println("" + connectionDetails.getName());
                }
            }

            // option list of connections, the current one marked
            for(int cCounter = 0; cCounter < availableConnections.size(); ++cCounter) {
                String connectionName = (String)availableConnections.get(cCounter);
                sbConnections.append(decode(""));
                if (connection.equals(connectionName)) {
                    sbConnections.append(decode(""));
                }
                else {
                    sbConnections.append(decode(""));
                }

                sbConnections.append(connectionName);
                sbConnections.append(decode(""));
            }

            model.put(decode(""), sbConnections.toString());
            String action = request.getParameter(decode(""));
            if (action.equals(decode(""))) {
                // form filled from the stored mailing
                ArrayList names = new ArrayList();
                ArrayList values = new ArrayList();
                StringBuffer sbMapMessageNames = new StringBuffer();
                StringBuffer sbProperties = new StringBuffer();
                StringBuffer sbPropValues = new StringBuffer();
                String subject = new String();
                subject = msg.getSubject().trim();
                if (PMConf.debugEnabled) {
                    System.out.println(decode("") + subject);
                }

                ArrayList props = msg.getPropertyNames();
                int propCount = props.size();
                for(int count = 0; count < propCount; ++count) {
                    String propName = new String((String)props.get(count));
                    sbProperties.append(decode(""));
                    propName.trim();
                    sbProperties.append(propName);
                    sbProperties.append(decode(""));
                    names.add(propName);
                }

                ArrayList propValues = msg.getPropertyValues();
                int valueCount = propValues.size();
                for(int count = 0; count < valueCount; ++count) {
                    String propValue = new String((String)propValues.get(count));
                    sbPropValues.append(decode(""));
                    propValue.trim();
                    sbPropValues.append(propValue);
                    sbPropValues.append(decode(""));
                    values.add(propValue);
                }

                String piecesString1 = new String(sbProperties);
                String piecesString2 = new String(sbPropValues);
                if (PMConf.debugEnabled) {
                    System.out.println(decode("") + piecesString1);
                }

                if (PMConf.debugEnabled) {
                    System.out.println(decode("") + piecesString2);
                }

                model.put(decode(""), new SimpleScalar(piecesString1));
                model.put(decode(""), new SimpleScalar(piecesString2));
                String msgIds[] = store.getNames();
                Arrays.sort(msgIds);
                int idCount = msgIds.length;
                for(int idsCounter1 = 0; idsCounter1 < idCount; ++idsCounter1) {
                    boolean doit = msgIds[idsCounter1].equals(request.getParameter(request.getParameter(decode(""))));
                    if (doit) {
                        continue;
                    }

                    if (!names.contains(msgIds[idsCounter1])) {
                        sbMapMessageNames.append(decode(""));
                        sbMapMessageNames.append(msgIds[idsCounter1]);
                        sbMapMessageNames.append(decode(""));
                    }
                }

                String nonMapMessageNames = new String(sbMapMessageNames);
                model.put(decode(""), new SimpleScalar(nonMapMessageNames));
                StringBuffer sbNames = new StringBuffer();
                for(int loop = 0; loop < names.size(); ++loop) {
                    sbNames.append(decode(""));
                    sbNames.append(new String(decode("")).concat(new Integer(loop).toString()));
                    sbNames.append(decode(""));
                    sbNames.append((String)names.get(loop));
                    sbNames.append(decode(""));
                    sbNames.append("\n");
                }

                String namesString = new String(sbNames);
                model.put(decode(""), new SimpleScalar(namesString));
                StringBuffer sbValues = new StringBuffer();
                for(int loop = 0; loop < values.size(); ++loop) {
                    sbValues.append(decode(""));
                    sbValues.append(new String(decode("")).concat(new Integer(loop).toString()));
                    sbValues.append(decode(""));
                    sbValues.append((String)values.get(loop));
                    sbValues.append(decode(""));
                    sbValues.append("\n");
                }

                String valuesString = new String(sbValues);
                model.put(decode(""), new SimpleScalar(valuesString));
                int timeValue = msg.getScheduleType();
                if (timeValue == 1) {
                    model.put(decode(""), new SimpleScalar(decode("")));
                }

                if (timeValue == 3) {
                    model.put(decode(""), new SimpleScalar(decode("")));
                }

                if (timeValue == 2) {
                    model.put(decode(""), new SimpleScalar(decode("")));
                }

                if (msg.isEnabled()) {
                    model.put(decode(""), new SimpleScalar(true));
                }

                if (msg.isRepeating()) {
                    model.put(decode(""), new SimpleScalar(true));
                }

                if (msg.isHtml()) {
                    model.put(decode(""), new SimpleScalar(true));
                }

                if (msg.hasMaxCount()) {
                    String countStr = Integer.toString(msg.getMaxCount());
                    model.put(decode(""), new SimpleScalar(countStr));
                }

                if (msg.hasPriority()) {
                    String priStr = Integer.toString(msg.getPriority());
                    model.put(decode(""), new SimpleScalar(priStr));
                }

                if (msg.isTracked()) {
                    model.put(decode(""), new SimpleScalar(true));
                }

                if (msg.isArchived()) {
                    model.put(decode(""), new SimpleScalar(true));
                }

                if (msg.isTest()) {
                    model.put(decode(""), new SimpleScalar(true));
                }

                if (msg.isConfirmed()) {
                    model.put(decode(""), new SimpleScalar(true));
                }

                Calendar startCal = new GregorianCalendar();
                Calendar endCal = new GregorianCalendar();
                if (msg.hasDateRange()) {
                    model.put(decode(""), new SimpleScalar(true));
                    startCal.setTime(msg.getStartDate());
                    endCal.setTime(msg.getEndDate());
                }
                else {
                    Date now = new Date();
                    startCal.setTime(now);
                    endCal.setTime(now);
                }

                String choices = (new Integer(startCal.get(2))).toString();
                String choices1 = (new Integer(startCal.get(5))).toString();
                GregorianCalendar iCal = new GregorianCalendar();
                Date nowDate = new Date();
                iCal.setTime(nowDate);
                int currentYear = iCal.get(1);
                int startYear = startCal.get(1);
                String startYearString = (new Integer(startYear)).toString();
                StringBuffer sbStartYears = new StringBuffer();
                sbStartYears.append(decode(""));
                sbStartYears.append(startYearString);
                sbStartYears.append(decode(""));
                // year options from this year on, the selected one first
                for(int startYear1 = currentYear; startYear1 <= currentYear + 30; ++startYear1) {
                    String startYearString1 = (new Integer(startYear1)).toString();
                    if (!startYearString1.equals(startYearString)) {
                        sbStartYears.append(decode(""));
                        sbStartYears.append(startYearString1);
                        sbStartYears.append(decode(""));
                    }
                }

                model.put(decode(""), new SimpleScalar(choices1));
                model.put(decode(""), new SimpleScalar(choices));
                model.put(decode(""), new SimpleScalar(new String(sbStartYears)));
                String endMonthString = (new Integer(endCal.get(2))).toString();
                String endDayString = (new Integer(endCal.get(5))).toString();
                int endYearI = endCal.get(1);
                String endYearString = (new Integer(endYearI)).toString();
                StringBuffer sbEndYears = new StringBuffer();
                sbEndYears.append(decode(""));
                sbEndYears.append(endYearString);
                sbEndYears.append(decode(""));
                for(int endYear = currentYear; endYear <= currentYear + 30; ++endYear) {
                    String yearString = (new Integer(endYear)).toString();
                    if (!yearString.equals(endYearString)) {
                        sbEndYears.append(decode(""));
                        sbEndYears.append(yearString);
                        sbEndYears.append(decode(""));
                    }
                }

                model.put(decode(""), new SimpleScalar(endDayString));
                model.put(decode(""), new SimpleScalar(endMonthString));
                model.put(decode(""), new SimpleScalar(new String(sbEndYears)));
                if (msg.hasTimeWindow()) {
                    model.put(decode(""), new SimpleScalar(true));
                    String mDateString = (new Integer(msg.getStartTime())).toString();
                    String mTimeString = (new Integer(msg.getEndTime())).toString();
                    // pad both times to four digits
                    if (mDateString.length() == 3) {
                        mDateString = "" + mDateString;
                    }

                    if (mDateString.length() == 2) {
                        mDateString = decode("") + mDateString;
                    }

                    if (mDateString.length() == 1) {
                        mDateString = decode("") + mDateString;
                    }

                    if (mDateString.length() == 0) {
                        mDateString = decode("");
                    }

                    if (mTimeString.length() == 3) {
                        mTimeString = "" + mTimeString;
                    }

                    if (mTimeString.length() == 2) {
                        mTimeString = decode("") + mTimeString;
                    }

                    if (mTimeString.length() == 1) {
                        mTimeString = decode("") + mTimeString;
                    }

                    if (mTimeString.length() == 0) {
                        mTimeString = decode("");
                    }

                    if (mDateString.length() != 4) {
                        String errorText = null;
                        try {
                            errorText = ((SimpleScalar)model.get(decode(""))).getAsString();
                        }
                        catch(TemplateModelException ex) {
                            if (PMConf.debugEnabled) {
                                ex.printStackTrace();
                            }
                        }
                        throw new ValidationFailureException(errorText);
                    }

                    if (mTimeString.length() != 4) {
                        String errorText = null;
                        try {
                            errorText = ((SimpleScalar)model.get(decode(""))).getAsString();
                        }
                        catch(TemplateModelException ex) {
                            if (PMConf.debugEnabled) {
                                ex.printStackTrace();
                            }
                        }
                        throw new ValidationFailureException(errorText);
                    }

                    String startHour = mDateString.substring(0, 2);
                    String startMinute = mDateString.substring(2, 4);
                    String endHour = mTimeString.substring(0, 2);
                    String endMinute = mTimeString.substring(2, 4);
                    model.put(decode(""), new SimpleScalar(startHour));
                    model.put(decode(""), new SimpleScalar(startMinute));
                    model.put(decode(""), new SimpleScalar(endHour));
                    model.put(decode(""), new SimpleScalar(endMinute));
                }
                else {
                    Date gDate = new Date();
                    Calendar gCal = new GregorianCalendar();
                    gCal.setTime(gDate);
                    String hours = (new Integer(gCal.get(11))).toString();
                    String mins = (new Integer(gCal.get(12))).toString();
                    model.put(decode(""), hours);
                    model.put(decode(""), mins);
                    model.put(decode(""), hours);
                    model.put(decode(""), mins);
                }
            }
            else {
                // form filled from the request
                action = request.getParameter(decode(""));
                String act = action;
                byte actNo = 0;
                if (!debugFlag) {
                    if (act.equals(decode("")))
                        actNo = 1;

                    if (act.equals(decode("")))
                        actNo = 2;

                    if (act.equals(decode("")))
                        actNo = 3;
                }
                else {
                    actNo = 2;
                }

                if (actNo == 1) {
                    model.put(decode(""), new SimpleScalar(decode("")));
                }

                if (actNo == 3) {
                    model.put(decode(""), new SimpleScalar(decode("")));
                }

                if (actNo == 2) {
                    model.put(decode(""), new SimpleScalar(decode("")));
                }

                String messageText = request.getParameter(decode(""));
                if (messageText != null) {
                    model.put(decode(""), new SimpleScalar(true));
                }

                messageText = request.getParameter(decode(""));
                if (messageText != null) {
                    model.put(decode(""), new SimpleScalar(true));
                }

                messageText = request.getParameter(decode(""));
                if (messageText != null) {
                    model.put(decode(""), new SimpleScalar(true));
                }

                messageText = request.getParameter(decode(""));
                model.put(decode(""), new SimpleScalar(messageText));
                String subjectText = request.getParameter(decode(""));
                model.put(decode(""), new SimpleScalar(subjectText));
                String option = request.getParameter(decode(""));
                if (option != null) {
                    model.put(decode(""), new SimpleScalar(true));
                }

                option = request.getParameter(decode(""));
                if (option != null) {
                    model.put(decode(""), new SimpleScalar(true));
                }

                option = request.getParameter(decode(""));
                if (option != null) {
                    model.put(decode(""), new SimpleScalar(true));
                }

                option = request.getParameter(decode(""));
                if (option != null) {
                    model.put(decode(""), new SimpleScalar(true));
                }

                option = request.getParameter(decode(""));
                if (option != null) {
                    model.put(decode(""), new SimpleScalar(true));
                }

                StringBuffer sbYears = new StringBuffer();
                String startYearString = request.getParameter(decode(""));
                GregorianCalendar calInit = new GregorianCalendar();
                calInit.setTime(new Date());
                int currYear = calInit.get(1);
                sbYears.append(decode(""));
                sbYears.append(escapeHtml(startYearString));
                sbYears.append(decode(""));
                for(int year = currYear; year <= currYear + 30; ++year) {
                    String yearString = (new Integer(year)).toString();
                    if (!yearString.equals(startYearString)) {
                        sbYears.append(decode(""));
                        sbYears.append(yearString);
                        sbYears.append(decode(""));
                    }
                }

                String startDay = request.getParameter(decode(""));
                String startMonth = request.getParameter(decode(""));
                String startMonthValue = null;
                if (!debugFlag) {
                    if (startMonth.equals(decode(""))) {
                        startMonthValue = "";
                    }

                    if (startMonth.equals(decode(""))) {
                        startMonthValue = "";
                    }

                    if (startMonth.equals(decode(""))) {
                        startMonthValue = "";
                    }

                    if (startMonth.equals(decode(""))) {
                        startMonthValue = "";
                    }

                    if (startMonth.equals(decode(""))) {
                        startMonthValue = "";
                    }

                    if (startMonth.equals(decode(""))) {
                        startMonthValue = "";
                    }

                    if (startMonth.equals(decode(""))) {
                        startMonthValue = "";
                    }

                    if (startMonth.equals(decode(""))) {
                        startMonthValue = "";
                    }

                    if (startMonth.equals(decode(""))) {
                        startMonthValue = "";
                    }

                    if (startMonth.equals(decode(""))) {
                        startMonthValue = "";
                    }

                    if (startMonth.equals(decode(""))) {
                        startMonthValue = decode("");
                    }

                    if (startMonth.equals(decode(""))) {
                        startMonthValue = decode("");
                    }
                }

                model.put(decode(""), new SimpleScalar(startDay));
                model.put(decode(""), new SimpleScalar(startMonthValue));
                model.put(decode(""), new SimpleScalar(new String(sbYears)));
                String endYearString = request.getParameter(decode(""));
                StringBuffer sbEndYears = new StringBuffer();
                sbEndYears.append(decode(""));
                sbEndYears.append(escapeHtml(endYearString));
                sbEndYears.append(decode(""));
                for(int year = currYear; year <= currYear + 30; ++year) {
                    String yearString = (new Integer(year)).toString();
                    if (!yearString.equals(endYearString)) {
                        sbEndYears.append(decode(""));
                        sbEndYears.append(yearString);
                        sbEndYears.append(decode(""));
                    }
                }

                String endDay = request.getParameter(decode(""));
                String endMonth = request.getParameter(decode(""));
                String endMonthValue = null;
                if (!debugFlag) {
                    if (endMonth.equals(decode(""))) {
                        endMonthValue = "";
                    }

                    if (endMonth.equals(decode(""))) {
                        endMonthValue = "";
                    }

                    if (endMonth.equals(decode(""))) {
                        endMonthValue = "";
                    }

                    if (endMonth.equals(decode(""))) {
                        endMonthValue = "";
                    }

                    if (endMonth.equals(decode(""))) {
                        endMonthValue = "";
                    }

                    if (endMonth.equals(decode(""))) {
                        endMonthValue = "";
                    }

                    if (endMonth.equals(decode(""))) {
                        endMonthValue = "";
                    }

                    if (endMonth.equals(decode(""))) {
                        endMonthValue = "";
                    }

                    if (endMonth.equals(decode(""))) {
                        endMonthValue = "";
                    }

                    if (endMonth.equals(decode(""))) {
                        endMonthValue = "";
                    }

                    if (endMonth.equals(decode(""))) {
                        endMonthValue = decode("");
                    }

                    if (endMonth.equals(decode(""))) {
                        endMonthValue = decode("");
                    }
                }

                model.put(decode(""), new SimpleScalar(endDay));
                model.put(decode(""), new SimpleScalar(endMonthValue));
                model.put(decode(""), new SimpleScalar(new String(sbEndYears)));
                String timeOption = request.getParameter(decode(""));
                if (timeOption != null) {
                    model.put(decode(""), new SimpleScalar(true));
                }

                timeOption = request.getParameter(decode(""));
                String startHour = timeOption;
                String startMinute = request.getParameter(decode(""));
                String endHour = request.getParameter(decode(""));
                String endMinute = request.getParameter(decode(""));
                model.put(decode(""), new SimpleScalar(startHour));
                model.put(decode(""), new SimpleScalar(startMinute));
                model.put(decode(""), new SimpleScalar(endHour));
                model.put(decode(""), new SimpleScalar(endMinute));
                model.put(decode(""), new SimpleScalar(Utils.generateHTMLFormattedString(request.getParameter(decode("")))));
                model.put(decode(""), request.getParameter(decode("")));
                model.put(decode(""), request.getParameter(decode("")));
            }

            model.put(decode(""), response.encodeURL(decode("")));
            tMsg.process(model, out);
            out.close();
            return;
        }
        catch(NoSuchSessionException ex) {
            model.put(decode(""), false);
            model.put(decode(""), response.encodeURL(decode("")));
            model.put(decode(""), decode(""));
            model.put(decode(""), decode(""));
            model.put(decode(""), true);
            tTerm.process(model, out);
        }
        catch(SessionTimedoutException ex) {
            model.put(decode(""), false);
            model.put(decode(""), response.encodeURL(decode("")));
            model.put(decode(""), decode(""));
            model.put(decode(""), decode(""));
            model.put(decode(""), true);
            tTerm.process(model, out);
        }
        catch(UnAuthorizedException ex) {
            model.put(decode(""), false);
            model.put(decode(""), decode(""));
            model.put(decode(""), true);
            tTerm.process(model, out);
        }
        catch(SessionLockedException ex) {
            model.put(decode(""), decode(""));
            model.put(decode(""), true);
            tTerm.process(model, out);
        }
        catch(ValidationFailureException ex) {
            model.put(decode(""), false);
            model.put(decode(""), decode(""));
            model.put(decode(""), decode(""));
            String justValue = ex.toString();
            int end = justValue.indexOf(':');
            justValue = justValue.substring(end + 1);
            model.put(decode(""), justValue);
            tLink.process(model, out);
        }

        out.close();
    }

    private static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

}
