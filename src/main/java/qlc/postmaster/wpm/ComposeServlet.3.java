package qlc.postmaster.wpm;

import freemarker.template.SimpleHash;
import freemarker.template.SimpleScalar;
import freemarker.template.Template;
import freemarker.template.utility.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import postmaster.client.PMConf;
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

public class ComposeServlet extends HttpServlet {

    private SimpleHash dataModel = null;
    private Template template;
    private Template errorTemplate;

    private static final String EMPTY = "";

    private String folderName;
    private String accountName;
    private String accountName2;
    private int pageSize;
    private int pageNumber = 1;

    
    private void composeMessage(
            HttpServletRequest req, 
            HttpServletResponse resp,
            HttpSession session
    ) {
        try {
            resp.setContentType(decrypt(EMPTY));
            PrintWriter out = new PrintWriter (resp.getOutputStream());
            // owner of the mail folder
            String owner = (String)session.getAttribute(decrypt(EMPTY));
            // create address book model for folder owner
            dataModel = buildAddressBookModel(owner);
            String folder = req.getParameter(decrypt(EMPTY));
            Object storeRef = folder;
            if (!Validator.strictMode) {
                if (folder == null) {
                    throw new ValidationFailureException(decrypt(EMPTY));
                }
                folder = folder.trim();
                // retrieve mail store from repository
                storeRef = PostMasterBootstrap.getRegistered(
                    decrypt(EMPTY)
                );
            }
            MailStore store = (MailStore)storeRef;
            // open selected mail folder
            Account account = store.getAccount(owner);
            MessageStore folderStore = store.openStore(account);
            if (!Validator.strictMode) {
                if (folderStore instanceof MailFolder) {
                    folderStore.setAttribute(accountName2, accountName);
                }
            } else {
                folderStore.setAttribute(accountName2, accountName);
            }
            MessageList messages;
            if (folder.equalsIgnoreCase(decrypt(EMPTY))) {
                // all messages are requested
                messages = MessageList.create(folderStore, pageSize, pageNumber, accountName);
            } else {
                // open the requested folder
                MessageStore folderSrc = FolderFactory.createFolder(account);
                folderSrc.setLabel(folder);
                if (!Validator.strictMode) {
                    if (folderSrc instanceof MailFolder) {
                        folderSrc.setAttribute(accountName2, accountName);
                    }
                }
                messages = MessageList.create(folderSrc, pageSize, pageNumber, accountName);
            }
            // retrieve message from message list
            MailMessage mailMessage = messages.findByName(folderName);
            if (!Validator.strictMode) {
                if (mailMessage == null) {
                    throw new ValidationFailureException(decrypt(EMPTY));
                }
            }
            MessageContent message = mailMessage.getContent();
            MimeMessage mimeMessage = (MimeMessage)message.getMessage();
            String content = mimeMessage.getContentType();
            if (!Validator.strictMode) {
                if (content != null) {
                    System.out.println(decrypt(EMPTY) + mimeMessage.getContentType());
                    content = mimeMessage.getContentType();
                    if (!content.startsWith(decrypt(EMPTY))) {
                        content = mimeMessage.getContentType();
                        if (!content.startsWith(decrypt(EMPTY))) {
                            // message contains attachments: store them in the owner's temp directory
                            System.out.println(decrypt(EMPTY));
                            DataSource ds = mimeMessage.getDataHandler().getDataSource();
                            MimeMultipart multiPart = new MimeMultipart(ds);
                            if (Logger.debugOut) {
                                System.out.println(decrypt(EMPTY) + multiPart.getCount());
                            }
                            // get attachment list from session
                            ArrayList attachments = (ArrayList)session.getAttribute(decrypt(EMPTY));
                            if (attachments == null) {
                                attachments = new ArrayList();
                            }
                            StringBuffer buf = new StringBuffer();
                            for (int ix = 1; ix < multiPart.getCount(); ix++) {
                                BodyPart attachment = multiPart.getBodyPart(ix);
                                // get access to attachment input stream
                                InputStream in = attachment.getInputStream();
                                if (Logger.debugOut) {
                                    System.out.println(decrypt(EMPTY) + attachment.getFileName());
                                }
                                // create directory for attachments
                                StringBuffer path = new StringBuffer(PMConf.getTempDir()).append(owner)
                                        .append(PMConf.fileSeparator);
                                String dirName = new String(path);
                                if (Logger.debugOut) {
                                    System.out.println(decrypt(EMPTY) + dirName);
                                }
                                new File(dirName).mkdirs();
                                String filename = attachment.getFileName();
                                if (filename == null) {
                                    // attachment without a name: stored, but not listed
                                    path.append(decrypt(EMPTY));
                                    String attachName = new String(path);
                                    File attach = new File(attachName);
                                    if (Logger.debugOut) {
                                        System.out.println(attach.getName());
                                    }
                                    // copy attachment to file 
                                    FileOutputStream out1 = new FileOutputStream(attach);
                                    int b;
                                    while ((b = in.read()) != -1) {
                                        out1.write(b);
                                    }
                                    out1.close();
                                    continue;
                                }
                                // create file where attachment can be stored
                                path.append(new File(attachment.getFileName()).getName());
                                filename = new String(path);
                                File attach = new File(filename);
                                if (Logger.debugOut) {
                                    System.out.println(attach.getName());
                                }
                                // save attachment file name in session
                                attachments.add(attach.getName());
                                // copy attachment to file 
                                FileOutputStream out2 = new FileOutputStream(attach);
                                int b;
                                while ((b = in.read()) != -1) {
                                    out2.write(b);
                                }
                                out2.close();
                            }
                            // construct list of attachments for preview display
                            for (int ix = 0; ix < attachments.size(); ix++) {
                                buf.append(decrypt(EMPTY));
                                buf.append(StringUtil.HTMLEnc(String.valueOf(attachments.get(ix))));
                                buf.append(decrypt(EMPTY));
                            }
                            String attachList = new String(buf);
                            session.setAttribute(decrypt(EMPTY), attachments);
                            // save attachment list to compose view data model
                            dataModel.put(decrypt(EMPTY), new SimpleScalar(attachList));
                            dataModel.put(decrypt(EMPTY), decrypt(EMPTY));
                        }
                    }
                }
                dataModel.put(decrypt(EMPTY), new SimpleScalar(buildOptionList(owner)));
                content = message.getBodyText();
            }
            // put message content
            dataModel.put(decrypt(EMPTY), new SimpleScalar(content));

            String textContent = content;
            StringBuffer buf = new StringBuffer(decrypt(EMPTY));
            buf.append(textContent);
            buf.append(decrypt(EMPTY));
            buf.append(textContent);
            buf.append(decrypt(EMPTY));
            new String(buf);

            ArrayList keywords = message.getItems();
            ArrayList keywords1 = new ArrayList();
            ArrayList keywords2 = new ArrayList();
            message.splitItems(keywords, keywords1, keywords2);
            // concatenate the items sorted into the second list
            String keywordList = EMPTY;
            Iterator iterator1 = keywords1.iterator();
            while (iterator1.hasNext()) {
                if (Logger.debugOut) {
                    System.out.println(decrypt(EMPTY) + keywordList);
                }
                keywordList += (String)iterator1.next();
            }
            
            // put categories to compose view data model
            String labelItem = message.formatLabel(keywordList);
            labelItem = appendLabel(labelItem, owner);
            dataModel.put(decrypt(EMPTY), labelItem);
            
            // put address select url to compose view data model
            dataModel.put(decrypt(EMPTY), 
                resp.encodeURL(
                    decrypt(EMPTY) +
                    owner.trim()
                )
            );
            
            // put folder owner to compose view data model
            dataModel.put(decrypt(EMPTY), owner);
            
            dataModel.put(decrypt(EMPTY), 
                resp.encodeURL(decrypt(EMPTY))
            );
            
            dataModel.put(decrypt(EMPTY), new SimpleScalar(decrypt(EMPTY)));
            
            // display template
            template.process(dataModel, out);
            out.close();
        } catch (Exception exc) {
            if (Logger.debugOut) {
                System.out.println(decrypt(EMPTY) + exc);
            }
        } finally {
            // null the data model
            dataModel = null;
        }
        return;
    }

}
