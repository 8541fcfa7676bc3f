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
import qlc.postmaster.store.MailRule;
import qlc.postmaster.store.MailStore;
import qlc.qsm.util.Utils;
import qlc.qsm.wpm.NoSuchSessionException;
import qlc.qsm.wpm.SessionLockedException;
import qlc.qsm.wpm.SessionManager;
import qlc.qsm.wpm.SessionTimedoutException;
import qlc.qsm.wpm.UnAuthorizedException;
import qlc.qsm.wpm.ValidationFailureException;

public class UsersGatewayServlet extends HttpServlet {

  private SimpleHash model = null;
  private Template errorTemplate;
  private Template pageTemplate;
  private Template confirmTemplate;
  private static final String EMPTY = "";
  private static final String BLANK = "";
  private static boolean skipChecks;

  private void processRequest(HttpServletRequest request,
                              HttpServletResponse response,
                              PrintWriter out,
                              SimpleHash root)
  throws ServletException, IOException {

    response.setContentType(decodeString(""));
    
    SessionManager sm = SessionManager.getInstance();

    try {
      ArrayList senderList = new ArrayList();

      StringBuffer mailListAll = new StringBuffer();
      MailSettings ms = (MailSettings) PostMasterBootstrap.getRegistered(decodeString("")); 
      
      root.put(decodeString(""), decodeString(""));
      
      // collect the names of all configured profiles
      for (Enumeration e = ms.getEntriesOfType(3); e.hasMoreElements(); ) {
        ConnectionInfo info = (ConnectionInfo) e.nextElement();
        senderList.add(info.getName());
        
        if (PMConf.debugEnabled) {
          System.out.println("" + info.getName());
        }
      }

      if (!request.getParameter(decodeString("")).equals(decodeString(""))) {
        String oldFrom = request.getParameter(decodeString(""));
        for (int i=0; i<senderList.size(); i++) {
          String currentSender = (String) senderList.get(i);
          
          if (!oldFrom.equals(currentSender)) {
            mailListAll.append(decodeString(""));
          } else {
            mailListAll.append(decodeString(""));
          }
          
          mailListAll.append(currentSender);
          mailListAll.append(decodeString(""));
        }
      } else {
        for (int i=0; i<senderList.size(); i++) {
          mailListAll.append(decodeString(""));
          mailListAll.append((String) senderList.get(i));
          mailListAll.append(decodeString(""));
        }
      }
      root.put(decodeString(""), mailListAll.toString());
        
      sm.valSession(request, decodeString(""));
	  
      MailStore ms1 = (MailStore) PostMasterBootstrap.getRegistered(decodeString(""));
            
      MailRule mailRule = (MailRule) ms1.getMailRule();

      final String forType = request.getParameter(decodeString(""));
        
      if (forType.equals(decodeString(""))) {

	    ArrayList senderListLocal = new ArrayList();
	    ArrayList mailingListLocal = new ArrayList();

	    StringBuffer fromlist = new StringBuffer();
	    StringBuffer senders = new StringBuffer();
	    StringBuffer mailingList = new StringBuffer();

	    String tempStr = new String();
	    String  currentmailrulelist;
	    String  currentmailruledeny;

	    ArrayList tempList =  mailRule.getSenderList();
	    for (int i=0; i<tempList.size(); i++) {

	      tempStr = new String((String)tempList.get(i));
	      tempStr = tempStr.trim();

	      senders.
		append(decodeString("")).
		append(tempStr).
		append(decodeString(""));

	      senderListLocal.add(tempStr);
	    }

	    currentmailrulelist = new String(senders);

	    tempList = mailRule.getMailingList();

	    for (int i=0; i<tempList.size(); i++) {

	      tempStr = new String((String)tempList.get(i));
	      tempStr = tempStr.trim();

	      mailingList.
		append(decodeString("")).
		append(tempStr).
		append(decodeString(""));

	      mailingListLocal.add(tempStr);
	    }

	    currentmailruledeny = new String(mailingList);
            
	    if (PMConf.debugEnabled) {
		System.out.println(decodeString("")+currentmailrulelist);
	    }

	    if (PMConf.debugEnabled) {
		System.out.println(decodeString("")+currentmailruledeny);
	    }

	    root.put(decodeString(""), new SimpleScalar(currentmailrulelist));
	    root.put(decodeString(""), new SimpleScalar(currentmailruledeny));

	    // addresses that are not yet among the rule's senders
	    String[] recipients = ms1.getAddresses();
	    Arrays.sort(recipients);

	    for (int i=0; i<recipients.length; i++) {
		if (!senderListLocal.contains(recipients[i]))
		    fromlist.
			append(decodeString("")).
			append(recipients[i]).
			append(decodeString(""));
	    }

	    currentmailrulelist = new String(fromlist);
	    root.put(decodeString(""), new SimpleScalar(currentmailrulelist));

	    StringBuffer profilelist = new StringBuffer();
	    for (int i=0; i<senderListLocal.size(); i++) {
		profilelist.append(decodeString("")).
		    append(new String(decodeString("")).
			   concat(new Integer(i).toString())).
		    append(decodeString("")).
		    append((String)senderListLocal.get(i)).
		    append(decodeString("")).append("\n");
	    }

	    currentmailrulelist = new String(profilelist);
	    root.put(decodeString(""), new SimpleScalar(currentmailrulelist));

	    profilelist = new StringBuffer();
	    for (int i=0; i<mailingListLocal.size(); i++) {
		profilelist.append(decodeString("")).
		    append(new String(decodeString("")).
			   concat(new Integer(i).toString())).
		    append(decodeString("")).
		    append((String)mailingListLocal.get(i)).
		    append(decodeString("")).append("\n");
	    }

	    currentmailrulelist = new String(profilelist);
	    root.put(decodeString(""), new SimpleScalar(currentmailrulelist));
            
	    int error = mailRule.getAction();

	    if (error==1)
		root.put(decodeString(""), new SimpleScalar(decodeString("")));

	    if (error==3)
		root.put(decodeString(""), new SimpleScalar(decodeString("")));

	    if (error==2)
		root.put(decodeString(""), new SimpleScalar(decodeString("")));

	    if (mailRule.isSizeLimitEnabled()) {
		String strLimit = Integer.toString(mailRule.getSizeLimit());
		root.put(decodeString(""), new SimpleScalar(strLimit));
	    }

	    if (mailRule.isNotifySender())
		root.put(decodeString(""), new SimpleScalar(true));

	    if (mailRule.isNotifyRecipient())
		root.put(decodeString(""), new SimpleScalar(true));

	    if (mailRule.isNotifyAdmin())
		root.put(decodeString(""), new SimpleScalar(true));

	    if (mailRule.isCountLimitEnabled()) {
		String strLimit = Integer.toString(mailRule.getCountLimit());
		root.put(decodeString(""), new SimpleScalar(strLimit));
	    }

	    if (mailRule.isRateLimitEnabled()) {
		String strLimit = Integer.toString(mailRule.getRateLimit());
		root.put(decodeString(""), new SimpleScalar(strLimit));
	    }

	    root.put(decodeString(""), new SimpleScalar(true));

	    if (mailRule.isForwardEnabled())
		root.put(decodeString(""), new SimpleScalar(true));

	    if (mailRule.isArchiveEnabled())
		root.put(decodeString(""), new SimpleScalar(true));

	    if (mailRule.isLogEnabled())
		root.put(decodeString(""), new SimpleScalar(true));

	    Calendar tempCalendar = new GregorianCalendar();
	    Calendar possibleCalendar = new GregorianCalendar();
            
	    if (mailRule.isDateRangeEnabled()) {
		root.put(decodeString(""), new SimpleScalar(true));
		tempCalendar.setTime(mailRule.getStartDate());
		possibleCalendar.setTime(mailRule.getEndDate());
	    } else {
		Date now = new Date();
		tempCalendar.setTime(now);
		possibleCalendar.setTime(now);
	    }

	    String   strMonthname = new Integer(tempCalendar.get(Calendar.MONTH)).toString();
	    String   strDocname = new Integer(tempCalendar.get(Calendar.DATE)).toString();
	    String   strYearname = new Integer(tempCalendar.get(Calendar.YEAR)).toString();
	    
	    StringBuffer formWrite = new StringBuffer();

	    Calendar today = new GregorianCalendar();
	    today.setTime(new Date());

	    int possibleStartDate = today.get(Calendar.YEAR);
	    int possibleEndDate = possibleStartDate;

	    // year choices from the current year on, the selected one first
	    formWrite.
		append(decodeString("")).
		append(strYearname).
		append(decodeString(""));

	    for (int i=possibleStartDate; i<=(possibleStartDate+30); i++) {
		String correctedStartDate = new Integer(i).toString();

		if (!correctedStartDate.equals(strYearname)) {
		    formWrite.
			append(decodeString("")).
			append(correctedStartDate).
			append(decodeString(""));
		}
	    }

	    root.put(decodeString(""), new SimpleScalar(strDocname));
	    root.put(decodeString(""), new SimpleScalar(strMonthname));
	    root.put(decodeString(""), new SimpleScalar(new String(formWrite)));

	    strMonthname = new Integer(possibleCalendar.get(Calendar.MONTH)).toString();
	    strDocname = new Integer(possibleCalendar.get(Calendar.DATE)).toString();
	    strYearname = new Integer(possibleCalendar.get(Calendar.YEAR)).toString();
	    
	    formWrite = new StringBuffer();
	    formWrite.
		append(decodeString("")).
		append(strYearname).
		append(decodeString(""));

	    for (int i=possibleEndDate; i<=(possibleEndDate+30); i++) {

		String correctedEndDate = new Integer(i).toString();

		if (!correctedEndDate.equals(strYearname)) {
		    formWrite.
			append(decodeString("")).
			append(correctedEndDate).
			append(decodeString(""));
		}
	    }

	    root.put(decodeString(""), new SimpleScalar(strDocname));
	    root.put(decodeString(""), new SimpleScalar(strMonthname));
	    root.put(decodeString(""), new SimpleScalar(new String(formWrite)));
            
	    if (mailRule.isTimeRangeEnabled()) {
		root.put(decodeString(""), new SimpleScalar(true));

		String strDays = new Integer(mailRule.getStartTime()).toString();
		String strTimes = new Integer(mailRule.getEndTime()).toString();

		// pad the times to four digits (hhmm)
		if (strDays.length()==3)
		    strDays = ""+strDays;

		if (strDays.length()==2)
		    strDays = decodeString("")+strDays;

		if (strDays.length()==1)
		    strDays = decodeString("")+strDays;

		if (strDays.length()==0)
		    strDays = decodeString("");


		if (strTimes.length()==3)
		    strTimes = ""+strTimes;

		if (strTimes.length()==2)
		    strTimes = decodeString("")+strTimes;

		if (strTimes.length()==1)
		    strTimes = decodeString("")+strTimes;

		if (strTimes.length()==0)
		    strTimes = decodeString("");

		String startHrs, startMin, endHrs, endMin;

		if (strDays.length()!=4) {
		    String errorMsg = null;
		    try {
			errorMsg = ((SimpleScalar) root.get(decodeString(""))).getAsString();
		    } catch (TemplateModelException tme) {
			if (PMConf.debugEnabled) {
			    tme.printStackTrace();
			}
		    }
		    throw new ValidationFailureException(errorMsg);
		}

		if (strTimes.length()!=4) {
		    String errorMsg = null;
		    try {
			errorMsg = ((SimpleScalar) root.get(decodeString(""))).getAsString();
		    } catch (TemplateModelException tme) {
			if (PMConf.debugEnabled) {
			    tme.printStackTrace();
			}
		    }
		    throw new ValidationFailureException(errorMsg);
		}

		startHrs = strDays.substring(0,2);
		startMin = strDays.substring(2,4);
		endHrs = strTimes.substring(0,2);
		endMin = strTimes.substring(2,4);

		root.put(decodeString(""), new SimpleScalar(startHrs));
		root.put(decodeString(""), new SimpleScalar(startMin));
		root.put(decodeString(""), new SimpleScalar(endHrs));
		root.put(decodeString(""), new SimpleScalar(endMin));
	    } else {
		Date currDateForAdmin = new Date();
		Calendar currCalForAdmin = new GregorianCalendar();

		currCalForAdmin.setTime(currDateForAdmin);

		String currHrsForAdmin = new Integer(currCalForAdmin.get(Calendar.HOUR_OF_DAY)).toString();
		String currMinsForAdmin = new Integer(currCalForAdmin.get(Calendar.MINUTE)).toString();

		root.put(decodeString(""), currHrsForAdmin);
		root.put(decodeString(""), currMinsForAdmin);

		root.put(decodeString(""), currHrsForAdmin);
		root.put(decodeString(""), currMinsForAdmin);
	    }
      } else {
	    // redisplay the values submitted with the form
	    String ruleType = request.getParameter(decodeString(""));
	    int ruleAction = 0;

	    if (skipChecks) {
		ruleAction = 2;
	    } else {
		if (ruleType.equals(decodeString("")))
		    ruleAction = 1;
		if (ruleType.equals(decodeString("")))
		    ruleAction = 2;
		if (ruleType.equals(decodeString("")))
		    ruleAction = 3;
	    }

	    if (ruleAction==1)
		root.put(decodeString(""), new SimpleScalar(decodeString("")));

	    if (ruleAction==3)
		root.put(decodeString(""), new SimpleScalar(decodeString("")));

	    if (ruleAction==2)
		root.put(decodeString(""), new SimpleScalar(decodeString("")));

	    if (request.getParameter(decodeString("")) != null)
		root.put(decodeString(""), new SimpleScalar(true));

	    if (request.getParameter(decodeString("")) != null)
		root.put(decodeString(""), new SimpleScalar(true));

	    if (request.getParameter(decodeString("")) != null)
		root.put(decodeString(""), new SimpleScalar(true));

	    String sizeLimit = request.getParameter(decodeString(""));
	    root.put(decodeString(""), new SimpleScalar(escapeHtml(sizeLimit)));

	    String countLimit = request.getParameter(decodeString(""));
	    root.put(decodeString(""), new SimpleScalar(escapeHtml(countLimit)));

	    if (request.getParameter(decodeString("")) != null)
		root.put(decodeString(""), new SimpleScalar(true));

	    if (request.getParameter(decodeString("")) != null)
		root.put(decodeString(""), new SimpleScalar(true));

	    if (request.getParameter(decodeString("")) != null)
		root.put(decodeString(""), new SimpleScalar(true));

	    if (request.getParameter(decodeString("")) != null)
		root.put(decodeString(""), new SimpleScalar(true));

	    if (request.getParameter(decodeString("")) != null)
		root.put(decodeString(""), new SimpleScalar(true));

	    StringBuffer startYearList = new StringBuffer();
	    String startYear = request.getParameter(decodeString(""));

	    GregorianCalendar today = new GregorianCalendar();
	    today.setTime(new Date());
	    int currentYear = today.get(Calendar.YEAR);

	    startYearList.
		append(decodeString("")).
		append(escapeHtml(startYear)).
		append(decodeString(""));

	    for (int i=currentYear; i<=(currentYear+30); i++) {
		String year = new Integer(i).toString();

		if (!year.equals(startYear)) {
		    startYearList.
			append(decodeString("")).
			append(year).
			append(decodeString(""));
		}
	    }

	    String startDay = request.getParameter(decodeString(""));
	    String startMonth = request.getParameter(decodeString(""));
	    String startMonthValue = null;

	    if (!skipChecks) {
		if (startMonth.equals(decodeString("")))
		    startMonthValue = "";
		if (startMonth.equals(decodeString("")))
		    startMonthValue = "";
		if (startMonth.equals(decodeString("")))
		    startMonthValue = "";
		if (startMonth.equals(decodeString("")))
		    startMonthValue = "";
		if (startMonth.equals(decodeString("")))
		    startMonthValue = "";
		if (startMonth.equals(decodeString("")))
		    startMonthValue = "";
		if (startMonth.equals(decodeString("")))
		    startMonthValue = "";
		if (startMonth.equals(decodeString("")))
		    startMonthValue = "";
		if (startMonth.equals(decodeString("")))
		    startMonthValue = "";
		if (startMonth.equals(decodeString("")))
		    startMonthValue = "";
		if (startMonth.equals(decodeString("")))
		    startMonthValue = decodeString("");
		if (startMonth.equals(decodeString("")))
		    startMonthValue = decodeString("");
	    }

	    root.put(decodeString(""), new SimpleScalar(escapeHtml(startDay)));
	    root.put(decodeString(""), new SimpleScalar(startMonthValue));
	    root.put(decodeString(""), new SimpleScalar(new String(startYearList)));

	    String endYear = request.getParameter(decodeString(""));
	    StringBuffer endYearList = new StringBuffer();

	    endYearList.
		append(decodeString("")).
		append(escapeHtml(endYear)).
		append(decodeString(""));

	    for (int i=currentYear; i<=(currentYear+30); i++) {
		String year = new Integer(i).toString();

		if (!year.equals(endYear)) {
		    endYearList.
			append(decodeString("")).
			append(year).
			append(decodeString(""));
		}
	    }

	    String endDay = request.getParameter(decodeString(""));
	    String endMonth = request.getParameter(decodeString(""));
	    String endMonthValue = null;

	    if (!skipChecks) {
		if (endMonth.equals(decodeString("")))
		    endMonthValue = "";
		if (endMonth.equals(decodeString("")))
		    endMonthValue = "";
		if (endMonth.equals(decodeString("")))
		    endMonthValue = "";
		if (endMonth.equals(decodeString("")))
		    endMonthValue = "";
		if (endMonth.equals(decodeString("")))
		    endMonthValue = "";
		if (endMonth.equals(decodeString("")))
		    endMonthValue = "";
		if (endMonth.equals(decodeString("")))
		    endMonthValue = "";
		if (endMonth.equals(decodeString("")))
		    endMonthValue = "";
		if (endMonth.equals(decodeString("")))
		    endMonthValue = "";
		if (endMonth.equals(decodeString("")))
		    endMonthValue = "";
		if (endMonth.equals(decodeString("")))
		    endMonthValue = decodeString("");
		if (endMonth.equals(decodeString("")))
		    endMonthValue = decodeString("");
	    }

	    root.put(decodeString(""), new SimpleScalar(escapeHtml(endDay)));
	    root.put(decodeString(""), new SimpleScalar(endMonthValue));
	    root.put(decodeString(""), new SimpleScalar(new String(endYearList)));

	    if (request.getParameter(decodeString("")) != null)
		root.put(decodeString(""), new SimpleScalar(true));

	    String startHrs = request.getParameter(decodeString(""));
	    String startMin = request.getParameter(decodeString(""));
	    String endHrs = request.getParameter(decodeString(""));
	    String endMin = request.getParameter(decodeString(""));

	    root.put(decodeString(""), new SimpleScalar(escapeHtml(startHrs)));
	    root.put(decodeString(""), new SimpleScalar(escapeHtml(startMin)));
	    root.put(decodeString(""), new SimpleScalar(escapeHtml(endHrs)));
	    root.put(decodeString(""), new SimpleScalar(escapeHtml(endMin)));

	    root.put(decodeString(""),
		     new SimpleScalar(Utils.generateHTMLFormattedString(request.getParameter(decodeString("")))));
	    root.put(decodeString(""), new SimpleScalar(escapeHtml(request.getParameter(decodeString("")))));
	    root.put(decodeString(""), new SimpleScalar(escapeHtml(request.getParameter(decodeString("")))));
	    root.put(decodeString(""), new SimpleScalar(escapeHtml(request.getParameter(decodeString("")))));
      }
      
      root.put(decodeString(""), response.encodeURL(decodeString("")));

      pageTemplate.process(root, out);
      out.close();
    } catch (NoSuchSessionException nssEx) {
      root.put(decodeString(""), false);
      root.put(decodeString(""), response.encodeURL(decodeString("")));
      root.put(decodeString(""), decodeString(""));
      root.put(decodeString(""), decodeString(""));
      root.put(decodeString(""), true);
      confirmTemplate.process(root, out);
    } catch (SessionTimedoutException stEx) {
      root.put(decodeString(""), false);
      root.put(decodeString(""), response.encodeURL(decodeString("")));
      root.put(decodeString(""), decodeString(""));
      root.put(decodeString(""), decodeString(""));
      root.put(decodeString(""), true);
      confirmTemplate.process(root, out);
    } catch (UnAuthorizedException uae) {
      root.put(decodeString(""), false);
      root.put(decodeString(""), decodeString(""));
      root.put(decodeString(""), true);
      confirmTemplate.process(root, out);
    } catch (SessionLockedException sloe) {
      root.put(decodeString(""), decodeString(""));
      root.put(decodeString(""), true);
      confirmTemplate.process(root, out);
    } catch (ValidationFailureException validationEx) {
      root.put(decodeString(""), false);
      root.put(decodeString(""), decodeString(""));
      root.put(decodeString(""), decodeString(""));

      int index = validationEx.toString().indexOf(':');
      String errorMsg = validationEx.toString().substring(index + 1);
      root.put(decodeString(""), errorMsg);

      errorTemplate.process(root, out);
    }

    out.close();
  }

  private static String escapeHtml(String value) {
    if (value == null) {
      return null;
    }
    StringBuffer sb = new StringBuffer(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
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
