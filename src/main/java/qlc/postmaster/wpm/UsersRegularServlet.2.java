package qlc.postmaster.wpm;

import freemarker.template.SimpleHash;
import freemarker.template.SimpleScalar;
import freemarker.template.Template;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.license.License;
import qlc.postmaster.store.MailRule;
import qlc.postmaster.store.MailStore;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.license.LicenseException;
import qlc.qsm.util.Utils;
import qlc.qsm.util.help.MemoryProcessor;
import qlc.qsm.wpm.NoSuchSessionException;
import qlc.qsm.wpm.SessionLockedException;
import qlc.qsm.wpm.SessionManager;
import qlc.qsm.wpm.SessionTimedoutException;
import qlc.qsm.wpm.UnAuthorizedException;
import qlc.qsm.wpm.ValidationFailureException;

public class UsersRegularServlet extends HttpServlet
{

 private SimpleHash model = null; 
 private Template primaryTemplate;
 private Template secondaryTemplate;
 private Template errorTemplate;

 private MailStore userDirectory = (MailStore)
            PostMasterBootstrap.getRegistered(decodeString(""));


  public void doPost(HttpServletRequest request, HttpServletResponse response)
                     throws ServletException, IOException
       {

       final boolean alwaysFalse = Validator.strictMode; 
       SessionManager smanager = SessionManager.getInstance();

       //set the mime type
       response.setContentType(decodeString(""));

       //write to client
       PrintWriter client = new PrintWriter(response.getOutputStream());
       
 try
   {
      LangResourceWrapper lRW    = PMConf.langWrapper;

      if(!alwaysFalse)
       {
         if ( lRW == null)
              lRW = new LangResourceWrapper(PMConf.langDict);

         model = new SimpleHash();
         /**
          *   localize all form content 
          */
         model = lRW.getAllResources(decodeString(""));
       }
   }catch(Exception le)
     {
      if(PMConf.debugEnabled)
        {
          le.printStackTrace();
        }
      }

  model.put(decodeString(""), PMConf.valueA);
  model.put(decodeString(""),
            MemoryProcessor.getInstance()
                           .getMemoryBlocks(decodeString("")));

  /**
   * license details: the flag is queried, both outcomes leave the text empty
   */
  String useLicensed = "";

  if(!alwaysFalse && License.getIntlRespFlag() != 1)
      useLicensed = "";

  model.put(decodeString(""), License.isConfigured() );

 try 
     { 
     //valid session first of all
     smanager.valSession(request, decodeString(""));

     if(PMConf.debugEnabled)
         System.out.println(decodeString(""));
  
     MailRule user = null;

     String reqType  = request.getParameter(decodeString("")).trim();  

     String vChar = request.getParameter(decodeString(""));

     if(!(alwaysFalse))
       {
        if(request.getParameter(decodeString(""))
                                .equals(decodeString("")))
           {
            model.put(decodeString(""), new SimpleScalar(
                      buildOptionList(request
                       .getParameter(decodeString("")),false, vChar)));
           }
        else
           {
            model.put(decodeString(""), 
                new SimpleScalar(buildOptionList(decodeString(""),true,vChar)));
           }
       }

     /**
      * user wants to modify or create user 
      */           
     if(!(alwaysFalse) && reqType.startsWith(decodeString(""))) 
	 { 
	    saveUserForm(request,response,model);
	    return;
     }
  
     if( !(alwaysFalse) && reqType.startsWith(decodeString("")))
      {
      /**
       * user wants to add item to maintain list
       */
           addItem(request,response,model, client);
      }

     if( !(alwaysFalse) && reqType.startsWith(decodeString("")))
      {
      /**
       * user wants to remove item from  maintain list
       */
            removeItem(request,response,model, client);
      }

     if(!(alwaysFalse) && reqType.startsWith(decodeString("")))
      {
      /**
       * user wants to add user 
       */
            addUser(request,response,model, client);
      }

     if(!(alwaysFalse) && reqType.startsWith(decodeString("")))
      {
      /** 
       * user wants to remove  user 
       */
            removeUser(request,response,model, client);
      }

     String formStatus = decodeString("");

     String modeString = null;

     if (request.getParameter(decodeString("")).equals(decodeString("")))
       {
                   
        String cUser = request.getParameter(decodeString(""));

        if (PMConf.debugEnabled)
          System.out.println(new StringBuffer().append(decodeString("")).append(cUser).toString());          
                  
     if(!(alwaysFalse) && request.getParameter(decodeString("")) != null)
      {
       if(PMConf.debugEnabled)
         System.out.println(decodeString(""));

        model.put(decodeString(""), new SimpleScalar(decodeString(""))); 
        
        model.put(decodeString(""), new SimpleScalar(htmlText(cUser)));

        model.put(decodeString(""), new SimpleScalar(htmlText(cUser)));

        user = (MailRule)userDirectory.findUser(cUser);

        model.put(decodeString(""), new SimpleScalar
              (Utils.generateHTMLFormattedString(user.getFullName())));
       }

            fillUserListing(request,response,model);
            formStatus = decodeString("");
       }else
         {
          if ( !(alwaysFalse) && request.getParameter(decodeString("")).equals(decodeString("")))
            {
              populateUserData(request,response,model);

                if(PMConf.debugEnabled)
                   System.out.println(decodeString(""));
  
                 model.put(decodeString(""), new SimpleScalar(decodeString("")));
                 formStatus = decodeString("");
              }
          else
              {
                  formStatus = request.getParameter(decodeString(""));
                  model.put(decodeString(""), new SimpleScalar(htmlText(formStatus)));
                  modeString = request.getParameter(decodeString(""));
                  model.put(decodeString(""), new SimpleScalar(htmlText(modeString)));
              }
         }
  
              boolean editFlag = formStatus.equalsIgnoreCase(decodeString(""));

              if (!(alwaysFalse) && editFlag)
                 {
                  user = (MailRule)userDirectory.createUser();
                 }

               editFlag = formStatus.equalsIgnoreCase(decodeString(""));

               if( editFlag )
                 {
                  String plValue = request.getParameter(decodeString(""));
                  String mLname = null;

                  if(!alwaysFalse && plValue != null)
                    {
                     mLname = request.getParameter(decodeString("")); 
                    }else
                      {
                       plValue = request.getParameter(decodeString(""));
                       mLname = plValue;
                      }

                 user = (MailRule)userDirectory.findUser(mLname);
               }

              if (PMConf.debugEnabled)
                  System.out.println(decodeString(""));

          if(!formStatus.equals(decodeString("")))
           {
          model.put(decodeString(""), new SimpleScalar( user.getUserName()));
          model.put(decodeString(""), new SimpleScalar
                   ( Utils.generateHTMLFormattedString(user.getFullName())));
          model.put(decodeString(""), new SimpleScalar( user.getQuota()));
          model.put(decodeString(""), new SimpleScalar( user.getQuota()));
           }

         boolean showSettings = request.getParameter(decodeString(""))
                                       .equals(decodeString(""));

         if(!showSettings && !request.getParameter(decodeString(""))
                                     .equals(decodeString("")))
           {
            /**
             * re-render the form from the submitted values
             */
            model.put(decodeString(""),new SimpleScalar(htmlText(request
                         .getParameter(decodeString("")))));
			  
            model.put(decodeString(""),new SimpleScalar
            (Utils.generateHTMLFormattedString(
                    request.getParameter(decodeString("")))));

            model.put(decodeString(""),new SimpleScalar(htmlText(request
                         .getParameter(decodeString("")))));

            model.put(decodeString(""),new SimpleScalar(htmlText(request
                         .getParameter(decodeString("")))));

            model.put(decodeString(""),new SimpleScalar(htmlText(request
                         .getParameter(decodeString("")))));

           model = buildTemplateHash(model,request);

            model.put(decodeString(""),
                      response.encodeURL(decodeString("")));
            model.put(decodeString(""), 
                      response.encodeURL((decodeString(""))));

             primaryTemplate.process(model, client);
    
             client.close();

	         return;
           }

         showSettings = request.getParameter(decodeString("")).equals(decodeString(""))
                     || request.getParameter(decodeString("")).equals(decodeString(""));

     /** 
      *  User Specific Modifications
      */
    if(showSettings)
     {
    int flagForm = user.getAccountType();

     /**
      * set the flags 
      */
      if(flagForm == 1)
        model.put(decodeString(""), new SimpleScalar(decodeString(""))); 

      if(flagForm == 3)
        model.put(decodeString(""), new SimpleScalar(decodeString(""))); 

      if(flagForm == 2)
        model.put(decodeString(""), new SimpleScalar(decodeString("")));

     /**
      * Extras
      */
           if(user.hasCountLimit())
              model.put(decodeString(""), new SimpleScalar(
                        Integer.toString(user.getCountLimit()))); 

           if(user.isGlobal())
             model.put(decodeString(""), new SimpleScalar(true));

           if(user.isMailboxLocked())
             model.put(decodeString(""),new SimpleScalar(true));

           if(user.isDisabled())
             model.put(decodeString(""),new SimpleScalar(true));

           if(user.isRestricted())
              model.put(decodeString(""),new SimpleScalar(true));

           if(user.isCcEnabled())
             model.put(decodeString(""),new SimpleScalar(
                       Integer.toString(user.getCcCount())));

           if(user.isGroupLimited())
             model.put(decodeString(""), new SimpleScalar(
                       Integer.toString(user.getGroupLimit())));

           if(user.isForwarding())
             model.put(decodeString(""), new SimpleScalar(true));

           if(user.isEncrypted())
             model.put(decodeString(""),new SimpleScalar(true));

           if(user.isSendDenied())
             model.put(decodeString(""), new SimpleScalar(true));

           if(user.isQueueCleared())
             model.put(decodeString(""), new SimpleScalar(true));

   /** 
    * validity period dates
    */

  Calendar currentDate = new GregorianCalendar();
  Calendar expDate    = new GregorianCalendar();
 
  if(user.hasValidity())
    {
     model.put(decodeString(""),new SimpleScalar(true));
     currentDate.setTime(user.getValidFrom());
     expDate.setTime(user.getValidTo());
    } else {
     Date tempDate = new Date();
     currentDate.setTime(tempDate);
     expDate.setTime(tempDate);
    }

  String todDate = new Integer(currentDate.get(Calendar.MONTH)).toString();
  String todDay  = new Integer(currentDate.get(Calendar.DATE)).toString(); 

  /*
   the year dropdown ends 30 years after the current year
  */
  Calendar refDate = new GregorianCalendar();
  refDate.setTime(new Date());

  int base = refDate.get(Calendar.YEAR);

  int c    = currentDate.get(Calendar.YEAR);

  String currentYear = new Integer(c).toString();
  StringBuffer statBuffer = new StringBuffer();
  statBuffer.append(decodeString(""));
  statBuffer.append(currentYear);
  statBuffer.append(decodeString(""));
  
  for( int iCount = base; iCount <= base + 30; iCount++)
     {
       String fieldValue = new Integer(iCount).toString();
 	
       if(fieldValue.equals(currentYear))
         continue;
       statBuffer.append(decodeString(""));
       statBuffer.append(fieldValue);
       statBuffer.append(decodeString(""));
     }

  model.put(decodeString(""), new SimpleScalar(todDay)); 

  model.put(decodeString(""), new SimpleScalar(todDate));

  model.put(decodeString(""),new SimpleScalar( new String(statBuffer)));

  todDate = new Integer(expDate.get(Calendar.MONTH)).toString();
  todDay  = new Integer(expDate.get(Calendar.DATE)).toString();
  c       = expDate.get(Calendar.YEAR);

  String endYear =  new Integer(c).toString();
  statBuffer = new StringBuffer();
  statBuffer.append(decodeString(""));
  statBuffer.append(endYear);
  statBuffer.append(decodeString(""));

  for( int iCount = base; iCount <= base + 30; iCount++)
     {
       String fieldValue = new Integer(iCount).toString();

       if(fieldValue.equals(endYear))
         continue;
       statBuffer.append(decodeString(""));
       statBuffer.append(fieldValue);
       statBuffer.append(decodeString(""));
     }

  model.put(decodeString(""), new SimpleScalar(todDay)); 

  model.put(decodeString(""), new SimpleScalar(todDate));

  model.put(decodeString(""),new SimpleScalar( new String(statBuffer)));

  if(user.isScheduled())
    {
      model.put(decodeString(""), new SimpleScalar(true));

  String targetRetries = new Integer(user.getRetries()).toString();

  String targetPrior = new Integer(user.getPriority()).toString();

  // pad both values to four digits
  if(targetRetries.length() == 3)
     targetRetries = "" + targetRetries;

  if(targetRetries.length() == 2)
      targetRetries = decodeString("") + targetRetries; 

  if(targetRetries.length() == 1)
     targetRetries = decodeString("")+targetRetries;

  if(targetRetries.length() == 0)
    targetRetries = decodeString("");

  if(targetPrior.length() == 3)
      targetPrior = ""+targetPrior;

  if(targetPrior.length() == 2)
      targetPrior = decodeString("")+targetPrior;

  if(targetPrior.length() == 1)
     targetPrior = decodeString("")+targetPrior;

  if(targetPrior.length() == 0)
    targetPrior = decodeString("");

  String nValue = targetRetries.substring(0,2);
  String mValue = targetRetries.substring(2,4);
  String sValue = targetPrior.substring(0,2);
  String fValue = targetPrior.substring(2,4);

  model.put(decodeString(""),new SimpleScalar(nValue));

  model.put(decodeString(""),new SimpleScalar(mValue));

  model.put(decodeString(""),new SimpleScalar(sValue));

  model.put(decodeString(""),new SimpleScalar(fValue));
    }
  else
    {
  Date systemClock = new Date();
  
  Calendar baseCalender = new GregorianCalendar();
  baseCalender.setTime(systemClock);
  
  String gmtc0 = new Integer(baseCalender.get(Calendar.HOUR_OF_DAY)).toString();
  String gmtc1 = new Integer(baseCalender.get(Calendar.MINUTE)).toString();
  
  model.put(decodeString(""),gmtc0);
  model.put(decodeString(""),gmtc1);

  model.put(decodeString(""),gmtc0);

  model.put(decodeString(""),gmtc1);
    }
     }

  model.put(decodeString(""),response.encodeURL(decodeString("")));
  
  model.put(decodeString(""),response.encodeURL(decodeString("")));

 primaryTemplate.process(model, client);
   }
   catch(LicenseException lx)
        {
          model.put(decodeString(""), decodeString(""));
          model.put(decodeString(""), lx.getMessage());
          model.put(decodeString(""),response.encodeURL(decodeString("")));

          secondaryTemplate.process(model, client); 
          return;
        }
        catch(NoSuchSessionException se)
          {
		    model.put(decodeString(""), false);
		    model.put(decodeString(""),
                      response.encodeURL(decodeString("")));
    
            model.put(decodeString(""), decodeString(""));
            model.put(decodeString(""), decodeString(""));
            model.put(decodeString(""), true);

            errorTemplate.process(model, client);
           return;
          }
        catch(SessionTimedoutException st)
          {
            model.put(decodeString(""),false);

            model.put(decodeString(""),response.encodeURL(decodeString("")));

            model.put(decodeString(""), decodeString(""));
            model.put(decodeString(""), decodeString(""));
            model.put(decodeString(""), true);
            
            errorTemplate.process(model, client);
            return;
          }
        catch(UnAuthorizedException un)
          {
            model.put(decodeString(""),false);
            model.put(decodeString(""), decodeString(""));
            model.put(decodeString(""), true);
            errorTemplate.process(model, client);
            return;
          }
         catch(SessionLockedException sle)
           {
            model.put(decodeString(""), decodeString(""));
            model.put(decodeString(""), true);
            errorTemplate.process(model, client);
            return;
          }
        catch(ValidationFailureException vf) 
         {
          model.put(decodeString(""), false); 

          model.put(decodeString(""), decodeString(""));        
          
          if(request.getParameter(decodeString(""))
                           .equalsIgnoreCase(decodeString("")))
                            {
                               model.put(decodeString(""),
                                response.encodeURL(decodeString("") +
                                request.getParameter(decodeString(""))));
                            }else{
                                    model.put(decodeString(""),
                                    response.encodeURL(decodeString("")));
                                 }

         /**
          *   the message follows the first ':' of the exception text
          */
          int offset = vf.toString().indexOf(':');
          String fmtValue = vf.toString().substring(offset+1);
          model.put(decodeString(""),fmtValue);
          secondaryTemplate.process(model, client);
          return;
         } finally {
       client.close();
    }
  }

  private static String htmlText(String value)
  {
    return value == null ? null : Utils.generateHTMLFormattedString(value);
  }
}
