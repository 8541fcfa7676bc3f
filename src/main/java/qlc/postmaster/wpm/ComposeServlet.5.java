package qlc.postmaster.wpm;

import freemarker.template.SimpleHash;
import freemarker.template.SimpleScalar;
import freemarker.template.Template;
import freemarker.template.TemplateModelException;
import java.io.IOException;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.internet.MimeMessage;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.mail.process.MailProcessor;
import qlc.postmaster.mail.store.FolderFactory;
import qlc.postmaster.mail.store.MailFolder;
import qlc.postmaster.mail.store.MessageStore;
import qlc.postmaster.mail.store.StoreException;
import qlc.postmaster.store.MailRule;
import qlc.postmaster.store.manager;
import qlc.qsm.log.Logger;

/**
 * ComposeServlet class is used to validate the message which was composed by the
 * user in compose page.
 */
public class ComposeServlet extends HttpServlet {

  private SimpleHash dataModel = null;

  private Template template;

  private Template errorTemplate;

  private static final String EMPTY = "";
  private String folderName;
  private String accountName;
  private String accountAttributeName;

  private void processCompose(HttpServletRequest request, HttpServletResponse response, HttpSession session)
                              throws ServletException, IOException
  {

    String messageSubject = "";

    String recipientsTo = "";

    String folderName = (String) session.getAttribute(decode(""));

    //Validate Request parameters
    boolean isRequestParamVaild = validateRequest(request, response, session);

    boolean hasPermission = checkSendPermission(request, response, session);

    if ((isRequestParamVaild && hasPermission))
    {

      System.out.println(decode(""));

      //Build mime message
      MimeMessage mimeMessage = buildMessage(request, response, session);

      try {

        messageSubject = mimeMessage.getFrom()[0].toString();

        Address[] addressList =  mimeMessage.getRecipients(Message.RecipientType.TO);

        for (int i = 0; i < addressList.length; i++) {

          recipientsTo = recipientsTo + addressList[i].toString() + decode("");

        }

        // remove the last 2 characters
        recipientsTo = recipientsTo.substring(0, recipientsTo.length() - 2);

      }
      catch(Exception e) {

        // the summary stays as far as it was built

      }

      // add body text or attachments to the mime message
      if (session.getAttribute(decode("")) == null) {

        String fileType = request.getParameter(decode("")).trim();

        if (fileType.length() == 0) {

          mimeMessage = setBodyText(mimeMessage, request);

        }
        else {

          String param = request.getParameter(decode(""));

          mimeMessage = attachFiles(request, mimeMessage, session, param + decode(""));

        }
      }
      else {

        mimeMessage = attachFiles(request, mimeMessage, session, request.getParameter(decode("")) + decode(""));

      }

      boolean isMsgSizeVaild = checkMessageSize(request, response, session, mimeMessage);

      if(isMsgSizeVaild)
      {

        String strClientPlatform = request.getParameter(decode(""));

        if(strClientPlatform == null)
        {

          MailProcessor msgProcessor =  new MailProcessor();

          boolean success = msgProcessor.storeMessage(mimeMessage);

          if(!success)
          {

            ServletContext context = getServletContext();

            session.setAttribute(decode(""), decode(""));

            request.setAttribute(decode(""), decode("") + buildParamKey( request));

            String bodymessage=null;
            try
            {
              bodymessage = ( (SimpleScalar) dataModel.get(decode(""))).getAsString();
            }
            catch (TemplateModelException tme)
            {
              if(Logger.debugOut) {
                tme.printStackTrace();
              }
            }

            request.setAttribute(decode(""), bodymessage);

            RequestDispatcher dispatcher = context.getRequestDispatcher(decode(""));

            dispatcher.forward(request, response);

            return;

          }

          finishCompose( request, session);

          session.removeAttribute(decode(""));

          session.removeAttribute(decode(""));

          if(Logger.debugOut) System.out.println(decode(""));

          ServletContext context = getServletContext();

          session.setAttribute(decode(""), decode(""));

          request.setAttribute(decode(""), decode("") + buildParamKey( request));

          String bodymessage=null;
          try
          {
            bodymessage = ( (SimpleScalar) dataModel.get(decode(""))).getAsString();
          }
          catch (TemplateModelException tme)
          {
            if(Logger.debugOut) {
              tme.printStackTrace();
            }
          }

          request.setAttribute(decode(""), bodymessage);

          setCurrentValue(getProperty(decode("")) +
                      " " + messageSubject + " " +
                      getProperty(decode("")) + " " + recipientsTo);

          RequestDispatcher dispatcher = context.getRequestDispatcher(decode(""));

          dispatcher.forward(request, response);

          return;

        }

        manager mainprocessor = (manager) PostMasterBootstrap.getRegistered(decode(""));

        MailRule mailRule = (MailRule) mainprocessor.getRule(folderName);

        MessageStore folderStore = null;

        try
        {

          folderStore = FolderFactory.createStore(mailRule);

          if(folderStore instanceof MailFolder)
          {
            folderStore.setAttribute(accountAttributeName,  accountName);
          }

        }
        catch (StoreException e)
        {

          ServletContext context = getServletContext();

          session.setAttribute(decode(""), decode(""));

          request.setAttribute(decode(""), decode("") + buildParamKey( request));

          String bodymessage=null;
          try
          {

            bodymessage = ( (SimpleScalar) dataModel.get(decode(""))).getAsString();

          }
          catch (TemplateModelException tme)
          {

            if (Logger.debugOut)
            {

              tme.printStackTrace();

            }

          }

          request.setAttribute(decode(""), bodymessage);

          RequestDispatcher dispatcher = context.getRequestDispatcher(decode(""));

          dispatcher.forward(request, response);

        }

        if(mailRule.getStopped())
        {

          long msgSize = getMessageSizeKb( request, mimeMessage);

          if(Logger.debugOut)
          {
            System.out.println(decode("") + msgSize);
          }

          int filter_return = mailRule.computeVerdict(msgSize);

          switch(filter_return)
          {
            case 1:

              if(Logger.debugOut) System.out.println(decode(""));

              MailProcessor msgProcessor =  new MailProcessor();

              boolean success = msgProcessor.storeMessage(mimeMessage);

              if(success)
              {

                PMConf.getModuleDir(folderName);

                try
                {

                  folderStore = FolderFactory.createStore(mailRule);

                  if(folderStore instanceof MailFolder)
                  {
                    folderStore.setAttribute(accountAttributeName,  accountName);
                  }

                }
                catch (StoreException e)
                {

                  ServletContext context = getServletContext();

                  session.setAttribute(decode(""), decode(""));

                  request.setAttribute(decode(""), decode("") + buildParamKey( request));

                  String bodymessage=null;
                  try
                  {
                    bodymessage = ( (SimpleScalar) dataModel.get(decode(""))).getAsString();

                  }
                  catch (TemplateModelException tme)
                  {
                    if(Logger.debugOut)
                    {
                      tme.printStackTrace();
                    }
                  }

                  request.setAttribute(decode(""), bodymessage);

                  RequestDispatcher dispatcher = context.getRequestDispatcher(decode(""));

                  dispatcher.forward(request, response);

                }

                folderStore.setLabel(decode(""));

                System.out.println(decode("") + folderStore.getName());

                folderStore.storeMessage(mimeMessage);

                finishCompose( request, session);

                session.removeAttribute(decode(""));

                session.removeAttribute(decode(""));

                if(Logger.debugOut) System.out.println(decode(""));

                ServletContext context = getServletContext();

                session.setAttribute(decode(""), decode(""));

                request.setAttribute(decode(""), decode("") + buildParamKey( request));

                String bodymessage=null;

                try
                {

                  bodymessage = ( (SimpleScalar) dataModel.get(decode(""))).getAsString();

                }
                catch (TemplateModelException tme)
                {

                  if(Logger.debugOut)
                  {

                    tme.printStackTrace();

                  }

                }

                request.setAttribute(decode(""), bodymessage);

                RequestDispatcher dispatcher = context.getRequestDispatcher(decode(""));

                setCurrentValue(getProperty(decode("")) +
                            " " + messageSubject + " " +
                            getProperty(decode("")) + " " + recipientsTo);

                dispatcher.forward(request, response);

              }
              else
              {

                ServletContext context = getServletContext();

                session.setAttribute(decode(""), decode(""));

                request.setAttribute(decode(""), decode("") + buildParamKey( request));

                String bodymessage=null;

                try
                {

                  bodymessage = ( (SimpleScalar) dataModel.get(decode(""))).getAsString();

                }

                catch (TemplateModelException tme)
                {

                  if(Logger.debugOut)
                  {

                    tme.printStackTrace();

                  }

                }

                request.setAttribute(decode(""), bodymessage);

                RequestDispatcher dispatcher = context.getRequestDispatcher(decode(""));

                dispatcher.forward(request, response);

              }

              break;

            case 2:

              if(Logger.debugOut) System.out.println(decode(""));

              msgProcessor =  new MailProcessor();

              success = msgProcessor.storeMessage(mimeMessage);

              if(success)
              {

                PMConf.getModuleDir(folderName);

                try
                {

                  folderStore = FolderFactory.createStore(mailRule);

                  if(folderStore instanceof MailFolder)
                  {
                    folderStore.setAttribute(accountAttributeName,  accountName);
                  }

                }
                catch (StoreException e)
                {

                  ServletContext context = getServletContext();

                  session.setAttribute(decode(""), decode(""));

                  request.setAttribute(decode(""), decode("") + buildParamKey( request));

                  String bodymessage=null;
                  try
                  {
                    bodymessage = ( (SimpleScalar) dataModel.get(decode(""))).getAsString();

                  }
                  catch (TemplateModelException tme)
                  {
                    if(Logger.debugOut)
                    {
                      tme.printStackTrace();
                    }
                  }

                  request.setAttribute(decode(""), bodymessage);

                  RequestDispatcher dispatcher = context.getRequestDispatcher(decode(""));

                  dispatcher.forward(request, response);

                }

                folderStore.setLabel(decode(""));

                System.out.println(decode("") + folderStore.getName());

                folderStore.storeMessage(mimeMessage);

                finishCompose( request, session);

                session.removeAttribute(decode(""));

                session.removeAttribute(decode(""));

                if(Logger.debugOut) System.out.println(decode(""));

                ServletContext context = getServletContext();

                session.setAttribute(decode(""), decode(""));

                request.setAttribute(decode(""), decode("") + buildParamKey( request));

                String bodymessage=null;
                try
                {
                  bodymessage = ( (SimpleScalar) dataModel.get(decode(""))).getAsString();

                }
                catch (TemplateModelException tme)
                {
                  if(Logger.debugOut)
                  {
                    tme.printStackTrace();
                  }
                }

                request.setAttribute(decode(""), bodymessage);

                RequestDispatcher dispatcher = context.getRequestDispatcher(decode(""));

                dispatcher.forward(request, response);

              }
              else
              {

                ServletContext context = getServletContext();

                session.setAttribute(decode(""), decode(""));

                request.setAttribute(decode(""), decode("") + buildParamKey( request));

                String bodymessage=null;
                try
                {
                  bodymessage = ( (SimpleScalar) dataModel.get(decode(""))).getAsString();

                }
                catch (TemplateModelException tme)
                {
                  if(Logger.debugOut)
                  {
                    tme.printStackTrace();
                  }
                }

                request.setAttribute(decode(""), bodymessage);

                RequestDispatcher dispatcher = context.getRequestDispatcher(decode(""));

                dispatcher.forward(request, response);

              }

              break;

            case 3:
              if(Logger.debugOut)
              {
                System.out.println(decode(""));

              }

              ServletContext context = getServletContext();

              session.setAttribute(decode(""), decode(""));

              request.setAttribute(decode(""), decode("") + buildParamKey( request));

              String bodymessage=null;
              try
              {
                bodymessage = ( (SimpleScalar) dataModel.get(decode(""))).getAsString();

              }
              catch (TemplateModelException tme)
              {
                if(Logger.debugOut)
                {
                  tme.printStackTrace();
                }
              }

              request.setAttribute(decode(""), bodymessage);

              RequestDispatcher dispatcher = context.getRequestDispatcher(decode(""));

              dispatcher.forward(request, response);

           default:
              break;
          }
        }
        else
        {

          MailProcessor msgProcessor =  new MailProcessor();

          boolean success = msgProcessor.storeMessage(mimeMessage);

          if(success)
          {

            PMConf.getModuleDir(folderName);

            try
            {

              folderStore = FolderFactory.createStore(mailRule);

              if(folderStore instanceof MailFolder)
              {
                folderStore.setAttribute(accountAttributeName,  accountName);
              }

            }
            catch (StoreException e)
            {

              ServletContext context = getServletContext();

              session.setAttribute(decode(""), decode(""));

              request.setAttribute(decode(""), decode("") + buildParamKey( request));

              String bodymessage=null;
              try
              {
                bodymessage = ( (SimpleScalar) dataModel.get(decode(""))).getAsString();

              }
              catch (TemplateModelException tme)
              {
                if(Logger.debugOut)
                {
                  tme.printStackTrace();
                }
              }

              request.setAttribute(decode(""), bodymessage);

              RequestDispatcher dispatcher = context.getRequestDispatcher(decode(""));

              dispatcher.forward(request, response);

            }

            folderStore.setLabel(decode(""));

            System.out.println(decode("") + folderStore.getName());

            folderStore.storeMessage(mimeMessage);

            finishCompose( request, session);

            session.removeAttribute(decode(""));

            session.removeAttribute(decode(""));

            if(Logger.debugOut) System.out.println(decode(""));

            ServletContext context = getServletContext();

            session.setAttribute(decode(""), decode(""));

            request.setAttribute(decode(""), decode("") + buildParamKey( request));

            String bodymessage=null;
            try
            {
              bodymessage = ( (SimpleScalar) dataModel.get(decode(""))).getAsString();

            }
            catch (TemplateModelException tme)
            {
              if(Logger.debugOut)
              {
                tme.printStackTrace();
              }
            }

            request.setAttribute(decode(""), bodymessage);

            setCurrentValue(getProperty(decode("")) +
                        " " + messageSubject + " " +
                        getProperty(decode("")) + " " + recipientsTo);

            RequestDispatcher dispatcher = context.getRequestDispatcher(decode(""));

            dispatcher.forward(request, response);

          }
          else
          {

            ServletContext context = getServletContext();

            session.setAttribute(decode(""), decode(""));

            request.setAttribute(decode(""), decode("") + buildParamKey( request));

            String bodymessage=null;
            try
            {
              bodymessage = ( (SimpleScalar) dataModel.get(decode(""))).getAsString();
            }
            catch (TemplateModelException tme)
            {
              if(Logger.debugOut) {
                tme.printStackTrace();
              }
            }

            request.setAttribute(decode(""), bodymessage);

            RequestDispatcher dispatcher = context.getRequestDispatcher(decode(""));

            dispatcher.forward(request, response);

          }
        }
      }
    }
  }



}
