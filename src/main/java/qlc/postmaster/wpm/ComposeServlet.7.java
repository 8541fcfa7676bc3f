package qlc.postmaster.wpm;

import freemarker.template.SimpleHash;
import freemarker.template.SimpleScalar;
import freemarker.template.Template;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import postmaster.client.PMConf;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.store.Account;
import qlc.postmaster.store.MailRule;
import qlc.postmaster.store.MailStore;
import qlc.postmaster.mail.store.FolderFactory;
import qlc.postmaster.mail.store.MailFolder;
import qlc.postmaster.mail.store.MessageStore;
import qlc.postmaster.mail.process.ProcessStateFile;
import qlc.postmaster.wpm.list.MailMessage;
import qlc.postmaster.wpm.list.MessageContent;
import qlc.postmaster.wpm.list.MessageList;
import qlc.qsm.log.Logger;
import qlc.qsm.wpm.ValidationFailureException;

public class ComposeServlet extends HttpServlet
{

  /** Instance fields */
  private SimpleHash     dataModel = null;
  private Template       template;
  private Template errorTemplate;
  private Hashtable       attributeTable;

  private String folderName;
  private String accountName;
  private String attributeName;
  private int pageSize;
  private int pageNumber = 1;




  private void renderCompose(HttpServletRequest req, HttpServletResponse res,
                             HttpSession session)
      throws ServletException, IOException
  {
    try
    {
      res.setContentType(decodeString(""));

      String action    = req.getParameter( decodeString("") );

      PrintWriter out  = new PrintWriter(res.getOutputStream());

      String accountId = (String) session.getAttribute(decodeString(""));

      // to compose new mail
      this.dataModel = buildAddressBookModel(accountId);

      String pageNumStr = req.getParameter( decodeString("") );

      if( pageNumStr == null )
      {
        throw new ValidationFailureException
         ( decodeString("") );
      }

      String label = pageNumStr.trim();
      MailStore mail  = (MailStore)PostMasterBootstrap.getRegistered(decodeString(""));

      Account account           = mail.getAccount(accountId);
      MessageStore  folder      = FolderFactory.forAccount( account );

      if(folder instanceof MailFolder)
         folder.setAttribute(attributeName, accountName);

      MessageList messageList;
      if( label.equalsIgnoreCase( decodeString("") ) )
      {
        messageList = MessageList.create(folder,pageSize,pageNumber,accountName );
      }
      else
      {
        // a separate store restricted to the requested label
        MessageStore folder2 = FolderFactory.forAccount( account );
        folder2.setLabel( label );
        if(folder2 instanceof MailFolder)
          folder2.setAttribute(attributeName, accountName);
        messageList = MessageList.create(folder2,pageSize,pageNumber,accountName );
      }
      MailMessage message = messageList.findByName(folderName);

      if( message == null )
      {
         throw new ValidationFailureException
             (decodeString(""));
      }

      MessageContent messageContent = message.getContent();
      this.dataModel.put(decodeString(""), new SimpleScalar(buildOptionList
                                                             (accountId)));
      ArrayList to_addressList = messageContent.getToList();
      StringBuffer toAddress = new StringBuffer();
      int len1               = to_addressList.size();
      for(int po1 = 0 ; po1 < len1; po1++)
      {
        toAddress.append( (String) to_addressList.get( po1 ) );
        if( !(len1-po1==1) )
          toAddress.append(decodeString(""));
      }
      String to = new String( toAddress );
      this.dataModel.put(decodeString(""),   new SimpleScalar( to ) );

      ArrayList cc_addressList = messageContent.getCcList();
      StringBuffer ccAddress   = new StringBuffer();
      int len2 = cc_addressList.size();
      for(int po = 0; po < len2; po++)
      {
        ccAddress.append( (String) cc_addressList.get( po ) );
        if( !(len2-po==1))
          ccAddress.append(decodeString(""));
      }
      String cc = new String( ccAddress );
      this.dataModel.put(decodeString(""), new SimpleScalar(cc));

      ArrayList bcc_addressList = messageContent.getBccList();
      StringBuffer bccAddress   = new StringBuffer();
      int len3 = bcc_addressList.size();
      for(int pos = 0; pos < len3; pos++)
      {
        bccAddress.append( (String) bcc_addressList.get( pos ) );
        if( !(len3-pos==1))
          bccAddress.append(decodeString(""));
      }
      String bcc              = new String( bccAddress );
      this.dataModel.put(decodeString(""), new SimpleScalar(bcc));

      messageContent.getSubject();
      String subject = messageContent.getSubject();
      this.dataModel.put(decodeString(""),  new SimpleScalar(subject));

      session.removeAttribute(decodeString(""));
      Message  mmsg  = messageContent.getMessage();

      if(Logger.debugOut)
        System.out.println(decodeString("")+mmsg.getContentType());

      if(mmsg.getContentType()!=null && !mmsg.getContentType().startsWith(decodeString("")))
      {
        DataSource dSource = mmsg.getDataHandler().getDataSource();
        MimeMultipart mMultipart = new MimeMultipart(dSource);

        if(Logger.debugOut)
          System.out.println(decodeString("")+mMultipart.getCount());

        ArrayList list_array = (ArrayList)session.
          getAttribute(decodeString(""));
        if(list_array == null)
           list_array = new ArrayList();

        StringBuffer fileLocation      = new StringBuffer();

        // the first body part holds the text, the rest are attachments
        for(int j =1; j <mMultipart.getCount();j++)
        {
          BodyPart bP = mMultipart.getBodyPart(j);
          InputStream is = bP.getInputStream();

          if(Logger.debugOut)
            System.out.println(decodeString("") + bP.getFileName());

          StringBuffer newbuf
              = new StringBuffer( PMConf.getDataDir() ) ;

          newbuf.append( accountId )
                .append( PMConf.fileSeparator );

          String directory = new String(newbuf);

          if(Logger.debugOut)
            System.out.println(decodeString("")+directory);

          File newFile = new File( directory ) ;
          newFile.mkdirs() ;

          String fileName_bp = bP.getFileName();
          if(fileName_bp == null)
          {
            newbuf.append( decodeString("") );
            fileName_bp = new String(newbuf);
            File fl = new File(fileName_bp);

            if(Logger.debugOut)
              System.out.println(fl.getName()) ;
            FileOutputStream fops = new FileOutputStream(fl);

            int ptr;
            while((ptr = is.read()) != -1)
            {
              fops.write(ptr);
            }
            fops.close();
            this.dataModel.put(decodeString(""),decodeString(""));
            continue;
          }
          newbuf.append( new File( bP.getFileName() ).getName() );
          fileName_bp = new String(newbuf);
          File fl = new File(fileName_bp);

          if(Logger.debugOut)
            System.out.println(fl.getName()) ;

          list_array.add(fl.getName());

          //writing the attachments to file
          FileOutputStream fops = new FileOutputStream(fl);
          int ptr;
          while((ptr = is.read()) != -1)
          {
            fops.write(ptr);
          }
          fops.close();
        }

        for(int k = 0; k < list_array.size(); k++)
        {
          fileLocation.append(decodeString(""));
          fileLocation.append(list_array.get(k));
          fileLocation.append(decodeString(""));
        }
        String attachments = new String(fileLocation);
        session.setAttribute(decodeString(""), list_array);
        this.dataModel.put(decodeString(""), new SimpleScalar(attachments));
      }

      ArrayList finalAttList = messageContent.getAttachmentList();
      ArrayList emailAdds  = new ArrayList();
      ArrayList emailNames = new ArrayList();

      messageContent.splitNamesAndAddresses(finalAttList,emailNames,emailAdds);

      String item     = "";
      Iterator iterator = emailNames.iterator();
      // only the first name is used
      if(iterator.hasNext())
      {
        if(Logger.debugOut)
          System.out.println(decodeString("")+item);
        item = (String)iterator.next();
      }
      if(action != null && action.equals(decodeString("")))
      {
        this.dataModel.put(decodeString(""), new SimpleScalar(decodeString("")));
        this.dataModel.put(decodeString(""), new SimpleScalar(req.getParameter(decodeString(""))));
        this.dataModel.put(decodeString(""), new SimpleScalar(req.getParameter(decodeString(""))));
        this.dataModel.put(decodeString(""), new SimpleScalar(req.getParameter(decodeString(""))));
      }

      this.dataModel.put(decodeString(""), item);
      this.dataModel.put(decodeString(""),
          res.encodeURL(decodeString("") + accountId.trim()));
      this.dataModel.put(decodeString(""), accountId);
      this.dataModel.put(decodeString(""), res.encodeURL(decodeString("")));
      this.dataModel.put(decodeString(""), new SimpleScalar(decodeString("")));

      template.process(this.dataModel, out);

      out.close();
      return;
    }
    catch(Exception e)
    {
      if(Logger.debugOut)
        System.out.println(decodeString("")+e);
      return;
    }
    finally
    {
      dataModel = null;
    }
  }

  /**
   * Appends the deletion labels to the label list when the rule
   * registered for the given name asks for it.
   * @param  labelList List(string) of labels
   * @param  folderName the folder name
   * @return string  the list of labels including the label for deletion
   */
  private String appendLabel(String labelList, String folderName)
  {
    MailStore mailStore
        = (MailStore) PostMasterBootstrap.getRegistered(decodeString(""));
    MailRule mailRule = (MailRule) mailStore.getAccount(folderName);

    if( ( mailRule ).getDeleteAfter() )
    {
      labelList = labelList + decodeString("") ;
      labelList = labelList + decodeString("") ;
      labelList = labelList + decodeString("") ;
      String  str1 = new ProcessStateFile(folderName).read() ;

      StringBuffer buf = new StringBuffer( labelList );
      buf.append( decodeString("") )
         .append( decodeString("") )
         .append( decodeString("") )
         .append( str1 );

      return( new String(buf) ) ;
    }
    return( labelList ) ;
  }

  private MimeMessage attachFiles(HttpServletRequest req,
                                  MimeMessage mmsg,
                                  HttpSession session,
                                  String content)
      throws ServletException, IOException
  {
    MimeMultipart multipart = new MimeMultipart();
    try
    {
      ArrayList Attlist =(ArrayList)session.getAttribute(decodeString(""));
      String account = (String)session.getAttribute(decodeString(""));
      MimeBodyPart orgbp = new MimeBodyPart();
      orgbp.setContent(content,decodeString(""));
      multipart.addBodyPart(orgbp);
      for(int j = 0 ; j < Attlist.size(); j++)
      {
        StringBuffer strBuffer;
        strBuffer =new StringBuffer().append( PMConf.getDataDir() ) ;

        strBuffer.append(account).append(PMConf.fileSeparator)
            .append((String)Attlist.get(j));

        FileDataSource filedatasource
           = new FileDataSource(new String(strBuffer));
        DataHandler datahandler;
        datahandler = new DataHandler(filedatasource);
        MimeBodyPart mbp = new MimeBodyPart();
        mbp.setDataHandler(datahandler);
        mbp.setFileName((String)Attlist.get(j));
        multipart.addBodyPart(mbp);
        mmsg.setContent(multipart);
      }
    } catch(Exception e)
    {
       if(Logger.debugOut)
         System.out.println(decodeString("")+e);
    }
    String mulval = req.getParameter(decodeString(""));
    // optionally nest the stored message file into the same multipart
    if(mulval != null)
    {
      mulval = req.getParameter(decodeString(""));
      if(mulval.equals(decodeString("")))
      {
      try
      {
        String account2 =(String)session.getAttribute(decodeString(""));

        StringBuffer strBuffer2
            = new StringBuffer( PMConf.getDataDir() ) ;
        strBuffer2.append( account2 ).append( PMConf.fileSeparator )
            .append(decodeString(""));

        if(Logger.debugOut)
          System.out.println(decodeString("")+strBuffer2);

        String filename2 = new String(strBuffer2);

        if(Logger.debugOut)
          System.out.println(decodeString("")+filename2);

        File mulfile = new File(filename2);
        FileInputStream mulfis = new FileInputStream(filename2);
        InputStream is = mulfis;
        Properties prop = new Properties(System.getProperties());
        javax.mail.Session sess = Session.getDefaultInstance(prop);
        MimeMessage mul_msg = new MimeMessage(sess,is);
        MimeBodyPart mul_msg_mime = new MimeBodyPart();
        mul_msg_mime.setContent(mul_msg,decodeString(""));
        if(Logger.debugOut)
        System.out.println(decodeString("")+mmsg.getFileName());
        mulfis.close();
        multipart.addBodyPart(mul_msg_mime);
        mmsg.setContent(multipart);
      } catch(Exception e)
      {
          if(Logger.debugOut)
            System.out.println(decodeString("")+e);
      }
      }
    }
    if(Logger.debugOut)
      System.out.println(decodeString(""));
    return mmsg;
  }
}
