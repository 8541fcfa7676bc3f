package qlc.postmaster.wpm;

import freemarker.template.SimpleHash;
import freemarker.template.SimpleScalar;
import freemarker.template.Template;
import freemarker.template.TemplateModelException;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.store.MailStore;
import qlc.postmaster.store.Mailing;
import qlc.postmaster.mail.auth.ConnectionInfo;
import qlc.postmaster.mail.auth.MailSettings;
import qlc.qsm.license.LicenseException;
import qlc.qsm.wpm.ValidationFailureException;

public class UsersGatewayServlet extends HttpServlet 
{
  private SimpleHash model = null; 
  private Template errorTemplate;
  private Template pageTemplate;
  private Template confirmTemplate;
  private final static String EMPTY = "";
  private final static String BLANK = "";
  private static boolean debugFlag;

  public void saveUserForm(
    HttpServletRequest req, 
    HttpServletResponse res, 
    PrintWriter pw,
    SimpleHash fmModel) throws ServletException, IOException, ValidationFailureException, LicenseException {

    String dispName = null;
    String u = null;
    String email = null;
    String email2 = "";
    String emailPW = null;
    String emailPW2 = null;
    String address = null;

    ConnectionInfo ci = null;

    MailStore ms = (MailStore) PostMasterBootstrap.getRegistered(decodeString(""));
	Mailing m = null;

	try {

      dispName = req.getParameter(decodeString(""));

      u = req.getParameter(decodeString("")).toLowerCase().trim();

      emailPW = req.getParameter(decodeString(""));
      emailPW2 = req.getParameter(decodeString(""));

      if (emailPW2.length() == 0) {
       String errorMsg = null;
       try { errorMsg = ((SimpleScalar)fmModel.get(decodeString(""))).getAsString(); }
       catch (TemplateModelException tme) { if (PMConf.debugEnabled) tme.printStackTrace(); }
       throw(new ValidationFailureException(errorMsg));
      }
      if (emailPW.length() == 0) {
       String err = null;
       try { err = ((SimpleScalar)fmModel.get(decodeString(""))).getAsString(); }
       catch (TemplateModelException tme) { if (PMConf.debugEnabled) tme.printStackTrace(); }
       throw(new ValidationFailureException(err));
      }
      if (!emailPW2.equals(emailPW)) {
       String err = null;
       try { err = ((SimpleScalar)fmModel.get(decodeString(""))).getAsString(); }
       catch (TemplateModelException tme) { if (PMConf.debugEnabled) tme.printStackTrace(); }
       throw(new ValidationFailureException(err));
      }

      String newEntry = req.getParameter(decodeString(""));

      if (newEntry == null) {      // Modifcation, not insertion.

		m = (Mailing) ms.getMailing(req.getParameter(decodeString("")));
	    if (PMConf.debugEnabled) System.out.println(decodeString(""));

        String oldDispName = req.getParameter(decodeString(""));
        email2 = req.getParameter(decodeString("")).toLowerCase().trim();
	    
	    if (PMConf.debugEnabled) {
		 System.out.println(decodeString("")+u);
		}

	    if (PMConf.debugEnabled) {
		 System.out.println(decodeString("")+ dispName);
		}
		
	    if (PMConf.debugEnabled) {
		 System.out.println(decodeString("")+ req.getParameter(decodeString(""))+ decodeString(""));
		}

		if (u.length() == 0) { 

	     String errorMsg = null;
         try { errorMsg = ((SimpleScalar)fmModel.get(decodeString(""))).getAsString(); }
         catch (TemplateModelException tme) { if (PMConf.debugEnabled) tme.printStackTrace(); }
         throw(new ValidationFailureException(errorMsg));

		}

		if (dispName.trim().length() == 0) { 
	     String err = null;
         try { err = ((SimpleScalar)fmModel.get(decodeString(""))).getAsString(); }
         catch (TemplateModelException tme) { if (PMConf.debugEnabled) tme.printStackTrace(); }
         throw(new ValidationFailureException(err));
		}

		if (!u.equals(email2) && ms.hasAddress(u)) {
	     String err = null;
         try { err = ((SimpleScalar)fmModel.get(decodeString(""))).getAsString(); }
         catch (TemplateModelException tme) { if (PMConf.debugEnabled) tme.printStackTrace(); }
	     throw (new ValidationFailureException(err));
		}

		address = u;

		if (!dispName.equals(oldDispName) && ms.hasDisplayName(dispName)) {
	     String err = null;
         try { err = ((SimpleScalar)fmModel.get(decodeString(""))).getAsString(); }
         catch (TemplateModelException tme) { if (PMConf.debugEnabled) tme.printStackTrace(); }
	     throw (new ValidationFailureException(err));
		}

		m.setDisplayName(dispName);

		if (!m.getPassword().equalsIgnoreCase(emailPW2)) {
		  m.setPassword(emailPW2);
		}

      } else { //Insertion

		m = new Mailing();

	    if (PMConf.debugEnabled) System.out.println(decodeString(""));

        email = req.getParameter(decodeString("")).toLowerCase();
	    
	    if (PMConf.debugEnabled) {
		 System.out.println(decodeString("")+email);
		}

		dispName = req.getParameter(decodeString(""));

	    if (PMConf.debugEnabled) {
		 System.out.println(decodeString("")+dispName);
		}

		if (email.trim().length() == 0) {
	     String err = null;
         try { err = ((SimpleScalar)fmModel.get(decodeString(""))).getAsString(); }
         catch (TemplateModelException tme) { if (PMConf.debugEnabled) tme.printStackTrace(); }
         throw(new ValidationFailureException(err));
		}
		if (dispName.trim().length() == 0) {
	     String err = null;
         try { err = ((SimpleScalar)fmModel.get(decodeString(""))).getAsString(); }
         catch (TemplateModelException tme) { if (PMConf.debugEnabled) tme.printStackTrace(); }
         throw(new ValidationFailureException(err));
		}

		if (ms.hasAddress(email)) {
	     String err = null;
         try { err = ((SimpleScalar)fmModel.get(decodeString(""))).getAsString(); }
         catch (TemplateModelException tme) { if (PMConf.debugEnabled) tme.printStackTrace(); }
	     throw (new ValidationFailureException(err));
		}

		address = email;

		if (ms.hasDisplayName(dispName)) {
	     String err = null;
         try { err = ((SimpleScalar)fmModel.get(decodeString(""))).getAsString(); }
         catch (TemplateModelException tme) { if (PMConf.debugEnabled) tme.printStackTrace(); }
	     throw (new ValidationFailureException(err));
		}
		m.setDisplayName(dispName);

	    m.setPassword(emailPW2);
      }
      
	  if (m == null && PMConf.debugEnabled) {
	    System.out.println(decodeString(""));
      } 

      MailSettings ms2 = ((MailSettings) PostMasterBootstrap.getRegistered(decodeString("")));
      ci = (ConnectionInfo)ms2.findEntry(3, req.getParameter(decodeString("")));
	  if  (ci == null) {
	    String isCSC = null;
        try { isCSC = ((SimpleScalar)fmModel.get(decodeString(""))).getAsString(); }
        catch (TemplateModelException tme) { if (PMConf.debugEnabled) tme.printStackTrace(); }
        throw (new ValidationFailureException(isCSC));
      } else {
	    m.setTransport(ci);
      }

      ArrayList reservedWords = getNumberedParameters(req,res);
	  ArrayList permWords = getNumberedParameterValues(req,res);

      m.setReservedWords(reservedWords);
      m.setPermWords(permWords);

      String msgFormat;
      if (debugFlag == false) {
       msgFormat = req.getParameter(decodeString(""));
       if (msgFormat == null) {
        msgFormat = req.getParameter(decodeString(""));
       } else {
        if (msgFormat.equalsIgnoreCase(decodeString(""))) {
	     m.setFormat(1);
        }

        if (msgFormat.equalsIgnoreCase(decodeString(""))) {
	     m.setFormat(2);
        }
        if (msgFormat.equalsIgnoreCase(decodeString(""))) {
	     m.setFormat(3);
        }
	    msgFormat = req.getParameter(decodeString(""));
      }
	  } else {
	   m.setFormat(2);
	   msgFormat = req.getParameter(decodeString(""));

	  }
      if ((req.getParameter(decodeString("")) != null) || (debugFlag == true)) {
       m.setActive(true);
      } else {
       m.setActive(false);
      }

      if ((req.getParameter(decodeString(""))) != null || (debugFlag == true)) {
       m.setListed(true);
      } else {
       m.setListed(false);
      }

      if ((req.getParameter(decodeString(""))) != null || (debugFlag == true)) {
       m.setShared(true);
      } else {
       m.setShared(false);
      }

      String limitRecs = req.getParameter(decodeString(""));

      if (debugFlag == true) {
       m.setRecordLimitEnabled(false);
      } else {
       if (limitRecs.length() == 0) {
        m.setRecordLimitEnabled(false);
       } else {
        m.setRecordLimitEnabled(true);

        try {
         m.setRecordLimit(Integer.parseInt(limitRecs));
        } catch (NumberFormatException nfe) {
         String errMsgRL = null;
         try { errMsgRL = ((SimpleScalar)fmModel.get(decodeString(""))).getAsString(); }
         catch (TemplateModelException tme) { if (PMConf.debugEnabled) tme.printStackTrace(); }
         throw(new ValidationFailureException(errMsgRL));
        }
       }
      }
    
      String limitDays = req.getParameter(decodeString(""));

      if (debugFlag == true) {
       m.setDayLimitEnabled(false);
      } else {
       if (limitDays.length() == 0) {
       m.setDayLimitEnabled(false);
       } else {
        m.setDayLimitEnabled(true);

        try {
         m.setDayLimit(Integer.parseInt(limitDays));
        } catch (NumberFormatException nfe) {
         String errMsgRL = null;
         try { errMsgRL = ((SimpleScalar)fmModel.get(decodeString(""))).getAsString(); }
         catch (TemplateModelException tme) { if (PMConf.debugEnabled) tme.printStackTrace(); }
         throw(new ValidationFailureException(errMsgRL));
        }
       }
      }

      if (req.getParameter(decodeString("")) != null) {
       m.setArchived(true);
      } else {
       m.setArchived(false);
      }

      if (req.getParameter(decodeString("")) != null) {
       m.setModerated(true);
      } else {
       m.setModerated(false);
      }
    
      if (req.getParameter(decodeString("")) != null) {
       m.setFiltered(true);
      } else {
       m.setFiltered(false);
      }
      
      if (req.getParameter(decodeString("")) != null) {
       m.setStrictFiltered(true);
       m.setFiltered(true);
      } else {
       m.setStrictFiltered(false);
      }

      if ((req.getParameter(decodeString("")) == null) || (debugFlag == true)) {
       m.setDateRangeEnabled(false);    
       m.setStartDate(new Date());
       m.setEndDate(new Date());
      } else {
       m.setDateRangeEnabled(true);
       String sTDay = req.getParameter(decodeString(""));
       if (sTDay==null) {
        String errMsgRL = null;
        try { errMsgRL = ((SimpleScalar)fmModel.get(decodeString(""))).getAsString(); }
        catch (TemplateModelException tme) { if (PMConf.debugEnabled) tme.printStackTrace(); }
        throw(new ValidationFailureException(errMsgRL));
       }
       String sTMon = req.getParameter(decodeString(""));
       if (sTMon==null) {
        String errMsgRL = null;
        try { errMsgRL = ((SimpleScalar)fmModel.get(decodeString(""))).getAsString(); }
        catch (TemplateModelException tme) { if (PMConf.debugEnabled) tme.printStackTrace(); }
        throw(new ValidationFailureException(errMsgRL));
       }
       // normalise the start month value before it is validated and parsed
       if (sTMon.equalsIgnoreCase(decodeString(""))) sTMon = decodeString("");
       if (sTMon.equalsIgnoreCase(decodeString(""))) sTMon = decodeString("");
       if (sTMon.equalsIgnoreCase(decodeString(""))) sTMon = decodeString("");
       if (sTMon.equalsIgnoreCase(decodeString(""))) sTMon = decodeString("");
       if (sTMon.equalsIgnoreCase(decodeString(""))) sTMon = decodeString("");
       if (sTMon.equalsIgnoreCase(decodeString(""))) sTMon = decodeString("");
       if (sTMon.equalsIgnoreCase(decodeString(""))) sTMon = decodeString("");
       if (sTMon.equalsIgnoreCase(decodeString(""))) sTMon = decodeString("");
       if (sTMon.equalsIgnoreCase(decodeString(""))) sTMon = decodeString("");
       if (sTMon.equalsIgnoreCase(decodeString(""))) sTMon = decodeString("");
       if (sTMon.equalsIgnoreCase(decodeString(""))) sTMon = decodeString("");
       if (sTMon.equalsIgnoreCase(decodeString(""))) sTMon = decodeString("");
       String sTYear = req.getParameter(decodeString(""));
       if (sTYear==null) {
        String errMsgRL = null;
        try { errMsgRL = ((SimpleScalar)fmModel.get(decodeString(""))).getAsString(); }
        catch (TemplateModelException tme) { if (PMConf.debugEnabled) tme.printStackTrace(); }
        throw(new ValidationFailureException(errMsgRL));
       }
       if (!Validator.validateDate(sTDay, sTMon, sTYear)) {
        String errMsgRL = null;
        try { errMsgRL = ((SimpleScalar)fmModel.get(decodeString(""))).getAsString(); }
        catch (TemplateModelException tme) { if (PMConf.debugEnabled) tme.printStackTrace(); }
        throw(new ValidationFailureException(errMsgRL));
       }
       String eTDay = req.getParameter(decodeString(""));
       if (eTDay==null) {
        String errMsgRL = null;
        try { errMsgRL = ((SimpleScalar)fmModel.get(decodeString(""))).getAsString(); }
        catch (TemplateModelException tme) { if (PMConf.debugEnabled) tme.printStackTrace(); }
        throw(new ValidationFailureException(errMsgRL));
       }
       String eTMon = req.getParameter(decodeString(""));
       if (eTMon==null) {
        String errMsgRL = null;
        try { errMsgRL = ((SimpleScalar)fmModel.get(decodeString(""))).getAsString(); }
        catch (TemplateModelException tme) { if (PMConf.debugEnabled) tme.printStackTrace(); }
        throw(new ValidationFailureException(errMsgRL));
       }
       // normalise the end month value before it is validated and parsed
       if (eTMon.equalsIgnoreCase(decodeString(""))) eTMon = decodeString("");
       if (eTMon.equalsIgnoreCase(decodeString(""))) eTMon = decodeString("");
       if (eTMon.equalsIgnoreCase(decodeString(""))) eTMon = decodeString("");
       if (eTMon.equalsIgnoreCase(decodeString(""))) eTMon = decodeString("");
       if (eTMon.equalsIgnoreCase(decodeString(""))) eTMon = decodeString("");
       if (eTMon.equalsIgnoreCase(decodeString(""))) eTMon = decodeString("");
       if (eTMon.equalsIgnoreCase(decodeString(""))) eTMon = decodeString("");
       if (eTMon.equalsIgnoreCase(decodeString(""))) eTMon = decodeString("");
       if (eTMon.equalsIgnoreCase(decodeString(""))) eTMon = decodeString("");
       if (eTMon.equalsIgnoreCase(decodeString(""))) eTMon = decodeString("");
       if (eTMon.equalsIgnoreCase(decodeString(""))) eTMon = decodeString("");
       if (eTMon.equalsIgnoreCase(decodeString(""))) eTMon = decodeString("");
       String eTYear = req.getParameter(decodeString(""));
       if (eTYear==null) {
        String errMsgRL = null;
        try { errMsgRL = ((SimpleScalar)fmModel.get(decodeString(""))).getAsString(); }
        catch (TemplateModelException tme) { if (PMConf.debugEnabled) tme.printStackTrace(); }
        throw(new ValidationFailureException(errMsgRL));
       }
       if (!Validator.validateDate(eTDay, eTMon, eTYear)) {
        String errMsgRL = null;
        try { errMsgRL = ((SimpleScalar)fmModel.get(decodeString(""))).getAsString(); }
        catch (TemplateModelException tme) { if (PMConf.debugEnabled) tme.printStackTrace(); }
        throw(new ValidationFailureException(errMsgRL));
       }

       int yearBase = 1900;

       int iFM = 0;
       int iFD = 0;
       int iFY = 0;
       int iTM = 0;
       int iTD = 0;
       int iTY = 0;

       try {
        iFD = Integer.parseInt(sTDay);
       } catch (NumberFormatException nfe) {
        String errMsgRL = null;
        try { errMsgRL = ((SimpleScalar)fmModel.get(decodeString(""))).getAsString(); }
        catch (TemplateModelException tme) { if (PMConf.debugEnabled) tme.printStackTrace(); }
        throw(new ValidationFailureException(errMsgRL));
       }
       try {
        iFM = Integer.parseInt(sTMon);
       } catch (NumberFormatException nfe) {
        String errMsgRL = null;
        try { errMsgRL = ((SimpleScalar)fmModel.get(decodeString(""))).getAsString(); }
        catch (TemplateModelException tme) { if (PMConf.debugEnabled) tme.printStackTrace(); }
        throw(new ValidationFailureException(errMsgRL));
       }
       try {
        iFY = Integer.parseInt(sTYear) - yearBase;
       } catch (NumberFormatException nfe) {
        String errMsgRL = null;
        try { errMsgRL = ((SimpleScalar)fmModel.get(decodeString(""))).getAsString(); }
        catch (TemplateModelException tme) { if (PMConf.debugEnabled) tme.printStackTrace(); }
        throw(new ValidationFailureException(errMsgRL));
       }
       try {
        iTD = Integer.parseInt(eTDay);
       } catch (NumberFormatException nfe) {
        String errMsgRL = null;
        try { errMsgRL = ((SimpleScalar)fmModel.get(decodeString(""))).getAsString(); }
        catch (TemplateModelException tme) { if (PMConf.debugEnabled) tme.printStackTrace(); }
        throw(new ValidationFailureException(errMsgRL));
       }
       try {
        iTM = Integer.parseInt(eTMon);
       } catch (NumberFormatException n) {
        String errMsgRL = null;
        try { errMsgRL = ((SimpleScalar)fmModel.get(decodeString(""))).getAsString(); }
        catch (TemplateModelException tme) { if (PMConf.debugEnabled) tme.printStackTrace(); }
        throw(new ValidationFailureException(errMsgRL));
       }
       try {
        iTY = Integer.parseInt(eTYear) - yearBase;
       } catch (NumberFormatException nfe) {
        String errMsgRL = null;
        try { errMsgRL = ((SimpleScalar)fmModel.get(decodeString(""))).getAsString(); }
        catch (TemplateModelException tme) { if (PMConf.debugEnabled) tme.printStackTrace(); }
        throw(new ValidationFailureException(errMsgRL));
       }
       
       Date ds = new Date(iFY,iFM,iFD);
       Date de = new Date(iTY,iTM,iTD);
       if (de.compareTo(ds) <= 0) {
         String err = null;
         try { err = ((SimpleScalar)fmModel.get(decodeString(""))).getAsString(); }
         catch (TemplateModelException e) { if (PMConf.debugEnabled) e.printStackTrace(); }
         throw (new ValidationFailureException(err));
       } else {
        m.setStartDate(ds);
        m.setEndDate(de);       
       }

      }

      if ((req.getParameter(decodeString(""))) != null && (debugFlag == false)) {
       m.setTimeRangeEnabled(true);
       String su1 = req.getParameter(decodeString(""));
       String su2 = req.getParameter(decodeString(""));
       String suHH = su1+su2;

       int hash = 0;
       try {
        hash = Integer.parseInt(suHH);
       } catch (NumberFormatException nfe) {
        String errMsgRL = null;
        try { errMsgRL = ((SimpleScalar)fmModel.get(decodeString(""))).getAsString(); }
        catch (TemplateModelException tme) { if (PMConf.debugEnabled) tme.printStackTrace(); }
        throw(new ValidationFailureException(errMsgRL));
       }


       String eu1 = req.getParameter(decodeString(""));
       String eu2 = req.getParameter(decodeString(""));
       String euHH = eu1+eu2;

       int hash2 = 0;
       try {
        hash2 = Integer.parseInt(euHH);
       } catch (NumberFormatException nfe) {
        String errMsgRL = null;
        try { errMsgRL = ((SimpleScalar)fmModel.get(decodeString(""))).getAsString(); }
        catch (TemplateModelException tme) { if (PMConf.debugEnabled) tme.printStackTrace(); }
        throw(new ValidationFailureException(errMsgRL));
       }

       if (su1.equals(decodeString(""))) {
		if (!eu1.equals(decodeString(""))) {
		 String errMsgRL = null;
         	 try { errMsgRL = ((SimpleScalar)fmModel.get(decodeString(""))).getAsString(); }
         	 catch (TemplateModelException tme) { if (PMConf.debugEnabled) tme.printStackTrace(); }
	    	 throw(new ValidationFailureException(errMsgRL));
		}
       }		

       if (hash < hash2 || (eu1.equals(decodeString("")) && !su1.equals(decodeString("")))) {
		m.setStartTime(hash);
		m.setEndTime(hash2);
       } else {
        String errMsgRL = null;
        try { errMsgRL = ((SimpleScalar)fmModel.get(decodeString(""))).getAsString(); }
        catch (TemplateModelException tme) { if (PMConf.debugEnabled) tme.printStackTrace(); }
	throw(new ValidationFailureException(errMsgRL));
       }

      } else {
       m.setTimeRangeEnabled(false);
       m.setStartTime(0);
       m.setEndTime(0);
      }

      String actionType = req.getParameter(decodeString(""));

      if (actionType != null) {
		m.setAddress(address);

		try { ms.addMailing(m); }
		catch (Exception e) {
	      if (PMConf.debugEnabled) System.out.println(decodeString(""));
		}

	  } else {
		m.setAddress(address);

		if (!email2.equals(u)) {
	      ms.replaceMailing(req.getParameter(decodeString("")),m);
		} else {
	      ms.updateMailing(m);
	    }
	  }

      if (PMConf.debugEnabled) System.out.println(decodeString(""));
      fmModel.put(decodeString(""), decodeString(""));
      fmModel.put(decodeString(""), res.encodeURL(decodeString("")));
      if (req.getParameter(decodeString("")) != null) {
       String msg = null;
       try { msg = ((SimpleScalar)fmModel.get(decodeString(""))).getAsString(); }
       catch (TemplateModelException tme) { if (PMConf.debugEnabled) tme.printStackTrace(); }
       fmModel.put(decodeString(""), msg);
      } else {
       String msg = null;
       try { msg = ((SimpleScalar)fmModel.get(decodeString(""))).getAsString(); }
       catch (TemplateModelException tme) { if (PMConf.debugEnabled) tme.printStackTrace(); }
       fmModel.put(decodeString(""), msg);
      }

      ms.saveMailing(m);

      this.errorTemplate.process(fmModel,pw);
      if (PMConf.debugEnabled) System.out.println(decodeString(""));
    } catch(ValidationFailureException vfe) {

        fmModel.put(decodeString(""), false);
        fmModel.put(decodeString(""), decodeString(""));
        if (req.getParameter(decodeString("")) != null) {
         fmModel.put(decodeString(""), decodeString(""));
        } else {
         fmModel.put(decodeString(""), res.encodeURL(decodeString("")+req.getParameter(decodeString(""))));
        }
				
        String error = vfe.toString();
        int eoln = error.indexOf(':');
        error = error.substring(eoln+1);
        fmModel.put(decodeString(""), error);
        this.errorTemplate.process(fmModel,pw);
      }
  }

  private boolean hasEntries() {
   MailSettings ms = ((MailSettings)PostMasterBootstrap.getRegistered(decodeString("")));
   Enumeration e = ms.getEntriesOfType(3);
   boolean result = false;
   for (int i=0;e.hasMoreElements();i++) {
    e.nextElement();
    result = true;
   }
   return (result);
  }

  private static String decodeString(String input) 
  {
  	char[] a = input.toCharArray();
  	for(int i=0, l=a.length; l > 1 ? i<l : i<1; i++) 
  	{
  		a[i] = (char)((int)a[i] ^ (int)((i%5==1) ? '0' : (i%5==2) ? '$' : (i%5==3) ? '\u0018' : (i%5==4) ? 'n' : ':'));
  	}
  	return new String(a);
  }

}
