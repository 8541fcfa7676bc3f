package qlc.postmaster.wpm;

import freemarker.template.SimpleHash;
import freemarker.template.SimpleScalar;
import freemarker.template.Template;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.store.Account;
import qlc.postmaster.store.MailStore;
import qlc.postmaster.mail.store.FolderFactory;
import qlc.postmaster.mail.store.MailFolder;
import qlc.postmaster.mail.store.MessageStore;
import qlc.postmaster.wpm.list.MailMessage;
import qlc.postmaster.wpm.list.MessageContent;
import qlc.postmaster.wpm.list.MessageList;
import qlc.qsm.log.Logger;
import qlc.qsm.wpm.ValidationFailureException;

public class ComposeServlet extends HttpServlet
{

    private SimpleHash dataModel = null;
    private Template template;
    private Template errorTemplate;
    private String folderName;
    private String accountName;
    private String accountName2;
    private int pageSize;
    private int pageNumber = 1;

   /**
    * Renders the compose template with the selected message's body, subject and attachments.
    */
    private void renderMessage(HttpServletRequest request, HttpServletResponse response, HttpSession session)
        {
                boolean strictMode=Validator.strictMode;
                try
                {
            response.setContentType(decrypt(""));
            PrintWriter out = new PrintWriter(response.getOutputStream());

            //get username from session object
            String username = (String)session.getAttribute(decrypt(""));
            this.dataModel = buildAddressBookModel(username);

            // deal with the params
            String selectedFolder = request.getParameter(decrypt(""));
            Object registered = selectedFolder;
            if (!strictMode) 
            {
                //something has gone wrong.
                if (selectedFolder == null) throw new ValidationFailureException(decrypt(""));
                //trim the selected folder name.
                selectedFolder = selectedFolder.trim();

                //look up the registered mail store.
                registered = PostMasterBootstrap.getRegistered(decrypt(""));
            }

           MailStore store = (MailStore) registered;

           //get user account
           Account account = store.getAccount(username);

           //folderContainer is the rootFolder
           MessageStore folderContainer = store.getRootFolder(account);
           MessageStore folder = folderContainer;
           if (strictMode) 
           {
               //set users preferred folder
               folder.setAttribute(accountName2, accountName);
           } 
           else 
           {
               if(folder instanceof MailFolder){
                   folder.setAttribute(accountName2, accountName);
               }
           }
           //choose the users folder to view.
           MessageList messageList = null;

           if (selectedFolder.equalsIgnoreCase(decrypt("")))
           {
              //get messages from all folders
              messageList = MessageList.create(folderContainer, pageSize, pageNumber, accountName);
           }
           else
           {
              //just get messages from that folder.
              folder = FolderFactory.create(account);
              folder.setLabel(selectedFolder);
              if(folder instanceof MailFolder){
                  folder.setAttribute(accountName2, accountName);
              }
              messageList = MessageList.create(folder, pageSize, pageNumber, accountName);
            }

            // Get the required message.
            MailMessage mailMessage = messageList.findByName(folderName);
            if (!strictMode)
            {
                if (mailMessage == null) throw new ValidationFailureException(decrypt(""));
            }
            MessageContent content = mailMessage.getContent();

            //add the option list to the dataModel.
            String optionList = buildOptionList(username);

            this.dataModel.put(decrypt(""), new SimpleScalar(optionList));

            
            //get the message from content.
            String body = "";
            ArrayList bodyvec = content.getBodyLines();
            StringBuffer bodyBuff = new StringBuffer();
            for (int ii=0,max=bodyvec.size(); ii<max; ii++)
            {
                bodyBuff.append((String)bodyvec.get(ii));
                if ((max - ii) != 1)
                {
                   bodyBuff.append(decrypt(""));
                }
            }

            body = new String(bodyBuff);

            this.dataModel.put(decrypt(""), new SimpleScalar(body));
            //get the message details
            content.getDetails();
            String msgDetails = content.getDetails();

            //build subject
            String subject = decrypt("") + msgDetails;
            this.dataModel.put(decrypt(""), new SimpleScalar(subject));

            //deal with attachments
            ArrayList  attachments = content.getAttachments();
            ArrayList  attachmentIDs = new ArrayList();
            ArrayList  attachmentNames = new ArrayList();

            //separates attachmentIDs from attachmentNames
            content.splitAttachments(attachments, attachmentNames, attachmentIDs);

            //the string that stores the attachment list.
            String buffer = "";
            Iterator it = attachmentNames.iterator();

            while(it.hasNext()){
               if(Logger.debugOut){System.out.println(decrypt("") + buffer);}
               buffer = new StringBuffer().append(buffer).append((String)it.next()).toString();
            }

            //add the labels item.
            buffer = content.formatAttachments(buffer);
            buffer = appendLabel(buffer,username);

            this.dataModel.put(decrypt(""), buffer);

            //create the form submission url
            String formSubmitURL = response.encodeURL(new StringBuffer().append(decrypt("")).append(username.trim()).toString());

            this.dataModel.put(decrypt(""), formSubmitURL);
            this.dataModel.put(decrypt(""), username);
            this.dataModel.put(decrypt(""), response.encodeURL(decrypt("")));

            this.dataModel.put(decrypt(""), new SimpleScalar(decrypt("")));

            //process the template
            this.template.process(this.dataModel, out);

            //close stream.
            out.close();

        }
        catch(Exception e)
        {
           if(Logger.debugOut){System.out.println(decrypt("") + e);}
               return;
        }
        finally
        {
           this.dataModel = null;
        }
    }
   /**
    * Renders the compose template like renderMessage, additionally adding the
    * message's body parts to the data model.
    */
    private void renderMessageParts(HttpServletRequest request, HttpServletResponse response, HttpSession session)
    {
        boolean strictMode=Validator.strictMode;

        try{
            response.setContentType(decrypt(""));
            PrintWriter out = new PrintWriter(response.getOutputStream());

                //get username from session object
                String username = (String)session.getAttribute(decrypt(""));
                this.dataModel = buildAddressBookModel(username);

                // deal with the params
                String selectedFolder = request.getParameter(decrypt(""));
                Object registered = selectedFolder;
                if (!strictMode) 
                {
                    //something has gone wrong.
                    if (selectedFolder == null) throw new ValidationFailureException(decrypt(""));
                    //trim the selected folder name.
                    selectedFolder = selectedFolder.trim();

                    //look up the registered mail store.
                    registered = PostMasterBootstrap.getRegistered(decrypt(""));
                }

               MailStore store = (MailStore) registered;

               //get user account
               Account account = store.getAccount(username);

               //folderContainer is the rootFolder
               MessageStore folderContainer = store.getRootFolder(account);
               MessageStore folder = folderContainer;


               if (strictMode) 
               {
                   //set users preferred folder
                   folder.setAttribute(accountName2, accountName);
               } 
               else 
               {
                   if(folder instanceof MailFolder){
                       folder.setAttribute(accountName2, accountName);
                   }
               }


               //choose the user's folder to view.
               MessageList messageList = null;
               if (selectedFolder.equalsIgnoreCase( decrypt("")))
               {
                  //get messages from all folders
                  messageList = MessageList.create(folderContainer, pageSize, pageNumber, accountName);
               }
               else
               {
                  //just get messages from that folder.
                  folder = FolderFactory.create(account);
                  folder.setLabel(selectedFolder);
                  if(folder instanceof MailFolder){
                      folder.setAttribute(accountName2, accountName);
                  }
                  messageList = MessageList.create(folder, pageSize, pageNumber, accountName);
                }



               // Get the required message.
               MailMessage mailMessage = messageList.findByName(folderName);
               if (!strictMode) 
               {
                   if (mailMessage == null) throw new ValidationFailureException(decrypt(""));
               }
               MessageContent content = mailMessage.getContent();

               //add the option list to the dataModel.
               String optionList = buildOptionList(username);
               this.dataModel.put(decrypt(""), new SimpleScalar(optionList));

               //get the message from content.
               String body = "";
               ArrayList bodyvec = content.getBodyLines();
               StringBuffer bodyBuff = new StringBuffer();
               for (int ii=0,max=bodyvec.size(); ii<max; ii++)
               {
                  bodyBuff.append((String)bodyvec.get(ii));
                  if ((max - ii) != 1)
                  {
                     bodyBuff.append(decrypt(""));
                  }
               }

               body = new String(bodyBuff);

               this.dataModel.put(decrypt(""), new SimpleScalar(body));



               //get message parts
               ArrayList  bodyParts = content.getBodyParts();

               //process it to a single message body
               bodyBuff = new StringBuffer();
               for (int ii=0,max=bodyParts.size(); ii<max; ii++)
               {
                    bodyBuff.append((String)bodyParts.get(ii));
                    if ((max - ii) != 1)
                    {
                       bodyBuff.append(decrypt(""));
                    }
                }
                body = new String(bodyBuff);

                //add message parts to datamodel
                this.dataModel.put(decrypt(""), new SimpleScalar(body));

               //get the message details
               String msgDetails = content.getDetails();

               //build subject
               String subject = decrypt("") + msgDetails;
               this.dataModel.put(decrypt(""), new SimpleScalar(subject));

               //deal with attachments
               ArrayList  attachments = content.getAttachments();
               ArrayList  attachmentIDs = new ArrayList();
               ArrayList  attachmentNames = new ArrayList();

               //split the attachments
               content.splitAttachments(attachments, attachmentNames, attachmentIDs);

               //create a string of the attachments.
               String buffer = "";
               Iterator it = attachmentNames.iterator();

               while(it.hasNext()){
                   if(Logger.debugOut){System.out.println(decrypt("") + buffer);}
                   buffer = new StringBuffer().append(buffer).append((String)it.next()).toString();}

               //add the attachments and labels
               buffer = content.formatAttachments(buffer);
               buffer = appendLabel(buffer,username);
               this.dataModel.put(decrypt(""), buffer);

               //create the form submission url
               String formSubmitURL = response.encodeURL(new StringBuffer().append(decrypt("")).append(username.trim()).toString());
               this.dataModel.put(decrypt(""), formSubmitURL);
               this.dataModel.put(decrypt(""), username);
               this.dataModel.put(decrypt(""), response.encodeURL(decrypt("")));

               this.dataModel.put(decrypt(""), new SimpleScalar(decrypt("")));

               //process the template
               this.template.process(this.dataModel, out);

               //close stream.
               out.close();

     }
     catch(Exception e)
     {
        if(Logger.debugOut){System.out.println(decrypt("") + e);}
           return;
     }
     finally
     {
        this.dataModel = null;
     }

    }
}
