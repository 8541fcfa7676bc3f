package qlc.postmaster.database;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import postmaster.client.PMConf;
import postmaster.client.PostMaster;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.framework.PostmasterSettings;
import qlc.postmaster.mail.process.CTLFile;
import qlc.postmaster.mail.process.ProcessStateFile;
import qlc.postmaster.mail.store.FolderFactory;
import qlc.postmaster.mail.store.MessageStore;
import qlc.postmaster.routing.rules.MessageRouter;
import qlc.postmaster.store.Account;
import qlc.postmaster.store.MailRule;
import qlc.postmaster.store.MailStore;
import qlc.postmaster.store.Mailing;
import qlc.postmaster.util.DefinedLogConfig;
import qlc.postmaster.util.StringValueHolder;
import qlc.postmaster.wpm.addressbook.AddressBook;
import qlc.postmaster.wpm.addressbook.AddressBookManager;
import qlc.postmaster.wpm.addressbook.SharedAddressBook;
import qlc.postmaster.wpm.list.MessageContent;
import qlc.qsm.QSMRuntime;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.log.LogManager;
import qlc.qsm.log.Logger;
import qlc.qsm.manager.QSMUser;
import qlc.qsm.manager.QSMUserManager;
import qlc.qsm.util.Utils;

public class MessageProcessor {

    private static final String fileSeparator = File.separator;
    private static boolean delivered;
    private static boolean hasLocalRecipient;
    private static boolean hasUnknownRecipient;
    private static String lastRecipient;
    private static ArrayList localRecipients;
    private static ArrayList unknownRecipients;
    private static Hashtable resourceStrings;
    private static final SecureRandom passwordRandom = new SecureRandom();

    // Access the logger registered in the system.
    private static Logger log =
            ((LogManager) PostMasterBootstrap.getRegistered(xorDecode("")))
                    .openLog(DefinedLogConfig.logSlot10);

    /**
     * Checks whether the account of the given user has the forward copy option set.
     * 
     * @param userName
     *            the user to check.
     * @return true if the option is set.
     */
    private static boolean isAccountEnabled(String userName) {
        boolean flag = false;
        if (userName != null) {
            MailStore mailStore =
                    (MailStore) PostMasterBootstrap.getRegistered(xorDecode(""));

            if (mailStore != null) {
                Object account = mailStore.findUser(userName);
                if (account instanceof MailRule) {
                    flag = ((MailRule) account).getForwardCopy();
                    if (PMConf.debugEnabled)
                        System.out.println(userName + xorDecode("") + flag);
                }
            }
        }
        return flag;
    }

    /**
     * Process the given mail message.
     * <p>
     * Collects the products matching the message for the domain and, when the
     * forward copy option is set for the user's account, for the user, and
     * runs the action of every entry of every matching product.
     * 
     * @param message
     *            the message to process.
     * @param user
     *            the user to process.
     * @param domainname
     *            the domainname to process.
     * @return boolean true if matching products were processed.
     * @throws Exception
     */
    public static boolean processMessage(MimeMessage message, String user,
            String domainname) throws Exception {
        ArrayList productInfos = null;
        ArrayList localProductInfos = null;
        try {
            LangResourceWrapper resources = null;
            if (!Logger.debugOut) {
                resources = PMConf.langWrapper;
            }

            if (resources == null) {
                resources = new LangResourceWrapper(PMConf.langDict);
            }
            resourceStrings = resources.getAllResourcesHash(xorDecode(""));
        } catch (Exception e) {
            // The resource strings stay as they were when they cannot be loaded.
        }
        delivered = false;
        hasLocalRecipient = false;
        hasUnknownRecipient = false;
        if (PMConf.debugEnabled)
            System.out.println(xorDecode("") + log);
        log.log(6, xorDecode("") + user);

        // Get all the ProductInfo objects with the matching pattern for DomainName.
        ArrayList localProductInfoList =
                PostmasterDatabase.matchMessages(message, xorDecode(""));
        for (int i = 0; i < localProductInfoList.size(); i++) {
            System.out.println(xorDecode("") + i + xorDecode("") + localProductInfoList.get(i));
        }
        boolean hasProductInfos = false;

        if (localProductInfoList != null) {
            if (PMConf.debugEnabled)
                System.out.println(xorDecode("") + localProductInfoList.size());
            log.log(2, xorDecode("") + localProductInfoList.size());
        }

        if (isAccountEnabled(user)) {
            // Get all the ProductInfo objects with the matching pattern for user
            log.log(2, user + xorDecode(""));
            productInfos = PostmasterDatabase.matchMessages(message, user);
            for (int i = 0; i < productInfos.size(); i++) {
                System.out.println(xorDecode("") + i + xorDecode("") + productInfos.get(i));
            }
        } else {
            log.log(2, user + xorDecode(""));
        }
        if (productInfos != null && localProductInfoList != null) {
            log.log(2, xorDecode("") +
                    user + xorDecode("") +
                    productInfos.size());
            productInfos.addAll(localProductInfoList);
            localProductInfos = productInfos;
        } else if (productInfos != null) {
            localProductInfos = productInfos;
        } else {
            localProductInfos = localProductInfoList;
        }

        if (localProductInfos != null) {
            log.log(2, xorDecode(""));
            log.log(2, xorDecode("") + message.getFrom()[0].toString());
            try {
                log.log(2, xorDecode("")
                        + InternetAddress.toString(message.getRecipients(Message.RecipientType.TO)));
            } catch (Exception e) {
                log.log(2, xorDecode(""));
            }
            log.log(2, xorDecode("") + message.getSubject());
            log.log(2, xorDecode("") + message.getSize() + xorDecode(""));
            log.log(2, xorDecode("") + user + xorDecode("") + localProductInfos.size());

            for (int i = 0; i < localProductInfos.size(); i++) {
                ArrayList entries =
                        PostmasterDatabase
                                .getEntries(((Integer) localProductInfos.get(i)).intValue());
                localRecipients = new ArrayList();
                unknownRecipients = new ArrayList();
                hasUnknownRecipient = false;
                hasLocalRecipient = false;
                int rulesProcessed = 0;

                for (int j = 0; j < entries.size(); j++) {
                    ProductInfo productInfo = (ProductInfo) entries.get(j);
                    int action = productInfo.getVersion();

                    if (PMConf.debugEnabled)
                        System.out.println(xorDecode("") + action);
                    log.log(2, xorDecode("") + action);

                    switch (action) {
                        case 10: // Add Sender in global address book as "Known recipient",if
                            // not
                            // present
                            log.log(2, xorDecode(""));
                            hasProductInfos = addSenderToGlobalBook(message);
                            if (hasProductInfos)
                                log.log(2, xorDecode(""));
                            rulesProcessed++;
                            break;
                        case 20: // User provisioning from the sender, if register sender as
                            // a
                            // new user
                            log.log(2, xorDecode(""));
                            hasProductInfos = provisionSenderUser(message);
                            if (hasProductInfos)
                                log.log(2, xorDecode(""));
                            rulesProcessed++;
                            break;

                        case 25: // Provision the sender as a user of the entry's firm.
                            log.log(2, xorDecode(""));
                            hasProductInfos =
                                    provisionUserInAccount(message, productInfo.getName());
                            if (hasProductInfos)
                                log.log(2, xorDecode(""));
                            rulesProcessed++;
                            break;

                        case 30: // Provision the sender as a user.
                            log.log(2, xorDecode(""));
                            hasProductInfos = provisionUserFromSender(message);
                            if (hasProductInfos)
                                log.log(2, xorDecode(""));
                            rulesProcessed++;
                            break;
                        case 50: // Route the message with the entry.
                            log.log(2, xorDecode(""));
                            MessageRouter.route(message, user,
                                    productInfo);
                            log.log(2, xorDecode(""));
                            rulesProcessed++;
                            break;
                        case 500: // Send a reply to the sender.
                            log.log(2, xorDecode(""));
                            hasProductInfos = sendReply(message, productInfo.getName(), user);
                            if (hasProductInfos)
                                log.log(2, xorDecode(""));
                            rulesProcessed++;
                            break;

                        case 600: // Add the sender to the user's address book.
                            log.log(2, xorDecode(""));
                            hasProductInfos = addToAddressBook(message, user);
                            if (hasProductInfos)
                                log.log(2, xorDecode(""));
                            break;

                        case 800: // Nothing is done for this action.
                            break;

                        case 900: // Classify the recipients listed in the entry.
                            log.log(2, xorDecode(""));
                            hasProductInfos =
                                    classifyRecipients(message, productInfo.getName());
                            if (hasProductInfos)
                                log.log(2, xorDecode(""));
                            rulesProcessed++;
                            break;

                        case 990: // Deliver the message into the folder named by the entry.
                            log.log(2, xorDecode(""));
                            hasProductInfos = deliverToUser(message, productInfo.getName(), user, domainname);
                            if (hasProductInfos)
                                log.log(2, xorDecode(""));
                            delivered = true;
                            rulesProcessed++;
                            break;

                        case 1000: // Mark the message as delivered.
                            log.log(2, xorDecode(""));
                            setStatus(getResource(xorDecode("")) + " " + getResource(xorDecode("")) + " " + user + " " + getResource(xorDecode("")) + " "
                                    + message.getFrom()[0].toString() + " " + getResource(xorDecode("")));
                            log.log(2, xorDecode(""));
                            delivered = true;
                            rulesProcessed++;
                            break;

                        case 1500: // Check the sender for the matching users.
                            log.log(2, xorDecode(""));
                            hasProductInfos = (user.equals(xorDecode("")) || user.equals(xorDecode(""))) && isKnownSender(message);
                            if (hasProductInfos)
                                log.log(2, xorDecode(""));
                            rulesProcessed++;
                            break;
                    }
                }
                log.log(2, xorDecode("") + localProductInfos.get(i) + xorDecode("") + rulesProcessed);
            }
            if (PMConf.raiseDatabaseFlag)
                PostmasterDatabase.flag = true;
            return true;
        }

        return false;
    }

    /**
     * Classifiy the recipients.
     * 
     * @param message
     *            the message to process.
     * @param firmName
     *            the recipients to classify.
     * @return boolean
     * @throws Exception
     * 
     */
    private static boolean classifyRecipients(MimeMessage message,
            String firmName) throws Exception {
        boolean provisioned = false;

        lastRecipient = null;
        // Create a dummy filename for the CTL File using the current time.
        String dummy = PMConf.getUserDir() + xorDecode("") +
                System.currentTimeMillis();

        // Get senders.
        String sender = message.getFrom()[0].toString();

        // CTLFile object is instantiated for temporary CTL purpose.
        CTLFile ctlFile = new CTLFile(dummy);
        String postmasterDomain =
                ((PostmasterSettings) PostMasterBootstrap.getRegistered(xorDecode("")))
                        .getDefaultAccount();

        // Mail store instance get.
        MailStore mailStore =
                (MailStore) PostMasterBootstrap.getRegistered(xorDecode(""));

        log.log(2, xorDecode("") + firmName);
        StringTokenizer st = new StringTokenizer(firmName, "");

        while (st.hasMoreTokens()) {
            String recipient = st.nextToken();
            if (PMConf.debugEnabled)
                System.out.println(xorDecode("") + recipient);
            String domain = Utils.getDomainFromEmail(recipient).trim();
            String username =
                    Utils.getLoginFromEmail(recipient).trim();
            // Without a mail store the recipient stays unclassified.
            if (mailStore == null)
                continue;
            Object account = mailStore.findUser(username);
            if (account != null &&
                    domain.equals(postmasterDomain)) {
                hasLocalRecipient = true;
                localRecipients.add(recipient);
            } else {
                hasUnknownRecipient = true;
                unknownRecipients.add(recipient);
            }
        }
        setStatus(getResource(xorDecode("")) + " " + getResource(xorDecode("")) + " " + xorDecode("") + " " + getResource(xorDecode("")) + " " + sender + " "
                + getResource(xorDecode("")) + " " + firmName);
        return provisioned;
    }

    /**
     * Method to deliver the message into a folder of the given user.
     * 
     * @param message
     *            the message to process.
     * @param folderName
     *            the folder to store the message in.
     * @param user
     *            the user whose account receives the message.
     * @param domain
     *            the domain of user to process.
     * @return boolean true if successful.
     * @throws Exception
     */
    private static boolean deliverToUser(MimeMessage message, String folderName, String user, String domain) throws Exception {

        Account newAccount = null;
        String fName = folderName;
        PMConf.getModuleDir(user);
        MailStore mailStore =
                (MailStore) PostMasterBootstrap.getRegistered(xorDecode(""));

        newAccount = mailStore.getAccount(user);
        mailStore.openAccount(newAccount);

        String senderName = message.getFrom()[0].toString();
        MessageStore messageStore = FolderFactory.getMessageStore(newAccount);
        messageStore.setFolder(fName);
        messageStore.addMessage(message);
        log.log(2, xorDecode("") + user + xorDecode("") + folderName);

        if (PMConf.debugEnabled) {
            System.out.println(xorDecode("") + domain);
            System.out.println(xorDecode("") + folderName);
        }
        setStatus(getResource(xorDecode("")) + " " + getResource(xorDecode("")) + " " + user + " " + getResource(xorDecode("")) + " " + senderName + " " + getResource(xorDecode(""))
                + " " + folderName + " " + getResource(xorDecode("")));

        return true;
    }

    /**
     * Deletes the given file when requested.
     * 
     * @param folderName
     *            the path of the file to delete.
     * @param delete
     *            true if the file is to be deleted.
     * @throws Exception
     */
    private static void deleteIfRequested(String folderName, boolean delete)
            throws Exception {
        if (delete) {
            File claimDir = new File(folderName);
            claimDir.delete();
        }
    }

    /**
     * Method to deliver the message to the given account and delete the given file.
     * 
     * @param message
     *            the message to process.
     * @param accountName
     *            the account receiving the message.
     * @param folderName
     *            the path of the file to delete.
     * @return boolean true if successful.
     * @throws Exception
     */
    private static boolean deliverToAccount(MimeMessage message,
            String accountName, String folderName) throws Exception {

        PMConf.getModuleDir(accountName);

        MailStore mailStore =
                (MailStore) PostMasterBootstrap.getRegistered(xorDecode(""));
        MessageStore messageStore =
                FolderFactory.getMessageStore(mailStore.getAccount(accountName));
        messageStore.setFolder(xorDecode(""));
        messageStore.addMessage(message);
        if (PMConf.debugEnabled)
            System.out.println(xorDecode("") + folderName);
        File claimDir = new File(folderName);
        claimDir.delete();
        if (PMConf.debugEnabled)
            System.out.println(xorDecode(""));
        return true;
    }

    /**
     * Add the sender of message into the address book with the given name
     * 
     * @param message
     *            the message to process .
     * @param name
     *            the name of the address book.
     * @return boolean true
     * @throws Exception
     */
    private static boolean addToAddressBook(MimeMessage message, String name) throws Exception {
        AddressBookManager addressBookManager = new AddressBookManager();
        AddressBook addressBook = null;
        addressBook = addressBookManager.getAddressBook(name);

        InternetAddress[] inAddress =
                (InternetAddress[]) message.getFrom();

        String email = inAddress[0].getAddress();
        String shortName = null;
        String displayName = inAddress[0].getPersonal();

        if (displayName != null)
            shortName = inAddress[0].getPersonal();
        else {
            displayName = Utils.getLoginFromEmail(email).trim();
            shortName = displayName;
        }
        log.log(2, xorDecode("") + email + xorDecode(""));
        if (!addressBook.isSameAddress(shortName, email)) {
            addressBook.addAddress(shortName, email);
            addressBook.save();
            log.log(2, name + xorDecode(""));

        } else
            log.log(2, name + xorDecode(""));
        if (PMConf.debugEnabled)
            System.out.println(xorDecode(""));

        setStatus(getResource(xorDecode("")) + " " + email + " " + getResource(xorDecode("")) + xorDecode("") + name + xorDecode("") + getResource(xorDecode("")));

        return true;
    }

    /**
     * sendReply mail for the given message to its sender.
     * 
     * @param message
     *            the message to process.
     * @param subject
     *            the text placed before the content of the message.
     * @param account
     *            the account the reply is sent from.
     * @return boolean true if the control file of the reply was saved.
     * @throws Exception
     * 
     */
    private static boolean sendReply(MimeMessage message, String subject,
            String account) throws Exception {
        boolean success = false;
        String dummy = PMConf.getUserDir() + xorDecode("") +
                System.currentTimeMillis();
        Address from[] = message.getFrom();

        CTLFile ctlFile = new CTLFile(dummy);
        String postmasterDomain =
                ((PostmasterSettings) PostMasterBootstrap
                        .getRegistered(xorDecode("")))
                        .getDefaultAccount();

        String fromFullAddress = from[0].toString();
        String fromUserName =
                Utils.getLoginFromEmail(fromFullAddress).trim();

        String fromDomainName =
                Utils.getDomainFromEmail(fromFullAddress).trim();

        InternetAddress[] address = new InternetAddress[1];

        // instantiate a session object with default properties
        Session session =
                Session.getDefaultInstance(System.getProperties(), null);

        MimeMessage replyMsg = new MimeMessage(session);

        String senderAddress = account + "" + postmasterDomain;
        address[0] = new InternetAddress(senderAddress);
        replyMsg.addFrom(address);
        replyMsg.setRecipients(Message.RecipientType.TO, from);
        replyMsg.setSubject(xorDecode(""));
        ArrayList alMessageContentParts;
        ArrayList alTexts = new ArrayList();
        ArrayList alImagesOutside = new ArrayList();
        MessageContent messageContent = new MessageContent(message);
        alMessageContentParts = messageContent.getParts();
        messageContent.splitParts(alMessageContentParts, alTexts, alImagesOutside);

        String textArrays = "";

        for (Iterator it = alTexts.iterator(); it.hasNext();) {
            if (Logger.debugOut)
                System.out.println(xorDecode("") + textArrays);
            textArrays += (String) it.next();

        }

        String appendedContent = appendSignature(messageContent.formatText(textArrays), account);
        textArrays = subject + "\n" + appendedContent;
        replyMsg.setContent(textArrays, xorDecode(""));

        replyMsg.setSentDate(new Date());

        replyMsg.saveChanges();

        // Mail Store instantiated
        MailStore mailStore =
                (MailStore) PostMasterBootstrap.getRegistered(xorDecode(""));
        if (mailStore != null) {
            Object tempAccount = mailStore.findUser(fromUserName);
            if (tempAccount != null &&
                    fromDomainName.equals(postmasterDomain)) {
                ctlFile.addRcpt(CTLFile.RCPT_LOCAL, fromFullAddress);
            } else {
                ctlFile.addRcpt(CTLFile.RCPT_REMOTE, fromFullAddress);
            }

            File tempFile = new File(dummy + xorDecode(""));
            FileOutputStream fos = new FileOutputStream(tempFile);
            replyMsg.writeTo(fos);
            if (PMConf.debugEnabled)
                System.out.println(xorDecode("") + dummy);

            fos.flush();
            fos.close();
            ctlFile.setSender(senderAddress);
            ctlFile.setSubject(message.getSubject());

            // use the ctlFile for purpose.
            success = ctlFile.save();
        }
        log.log(2, xorDecode("") + fromFullAddress);

        setStatus(getResource(xorDecode("")) + " " + getResource(xorDecode("")) + " " + fromFullAddress + " " + getResource(xorDecode("")) + " " + senderAddress);
        return success;
    }

    /**
     * Method to register the sender of the message as a user.
     * 
     * @param message
     *            the message to process.
     * @return boolean true if user registered sucsessfully.
     * @throws Exception
     */
    private static boolean provisionSenderUser(MimeMessage message) throws Exception {
        boolean success = true;
        boolean isNewUser = false;
        QSMUser user = null;
        QSMUserManager userManager = null;
        MailStore mailStore =
                (MailStore) PostMasterBootstrap
                        .getRegistered(xorDecode(""));
        mailStore.reload();
        userManager =
                (QSMUserManager) QSMRuntime.getManager(xorDecode(""));
        InternetAddress[] inAddress =
                (InternetAddress[]) message.getFrom();

        String userName =
                Utils.getLoginFromEmail(inAddress[0].getAddress()).trim();

        String realName;
        String displayName = inAddress[0].getPersonal();
        if (displayName != null)
            realName = inAddress[0].getPersonal();
        else {
            displayName = userName;
            realName = displayName;
        }

        // Loginname and realname are checked
        if (userName.trim().length() == 0) {

            log.log(2, xorDecode(""));
            if (PMConf.debugEnabled)
                System.out.println(xorDecode(""));

            return false;

        }

        log.log(2, xorDecode("") + userName +
                xorDecode(""));

        if (userManager.loginExists(userName) && userManager.realnameExists(realName)) {
            user = userManager.getQSMUser(userName.trim());
            if (!user.getRealName().equals(realName)
                    || user.containsAppBinding(PostMaster.serviceName)) {
                return false;
            }
            isNewUser = mailStore.bindUser(userName, 2);
            if (isNewUser) {
                setStatus(getResource(xorDecode("")) + " " + userName + " " + getResource(xorDecode("")) + " " + PostMaster.serviceName + " "
                        + getResource(xorDecode("")));
            }
            return isNewUser;
        }

        if (mailStore.hasLogin(userName)) {
            log.log(2, xorDecode("") + userName + xorDecode(""));
            if (PMConf.debugEnabled)
                System.out.println(xorDecode("") + userName);
            return false;
        }

        if (mailStore.hasRealName(realName)) {
            log.log(2, xorDecode("") + realName + xorDecode(""));
            if (PMConf.debugEnabled)
                System.out.println(xorDecode("") + realName);
            return false;
        }

        try {

            // Instantiate the user, set the login and realname as given in message and a random password
            user = new QSMUser();
            user.setLogin(userName);
            user.setRealName(realName);
            user.setPassword(newPassword());
            user.setCreationDate(new Date());
            ArrayList appBindings = new ArrayList();
            appBindings.add(PostMaster.serviceName);

            user.setAppBinding(appBindings);
            userManager.addUserToQSM(user);
            if (PMConf.debugEnabled)
                System.out.println(xorDecode(""));

            isNewUser = mailStore.bindUser(userName, 2);
            if (isNewUser) {
                log.log(2, xorDecode("") +
                        userName);

                setStatus(getResource(xorDecode("")) + " " + userName + " " + getResource(xorDecode("")) + " " + PostMaster.serviceName + " "
                        + getResource(xorDecode("")));
            }

        } catch (Exception e) {

            if (PMConf.debugEnabled)
                e.printStackTrace();
            success = false;

        }

        return (success &= isNewUser);
    }

    /**
     * Register the sender of the message as a <code>QSMUser</code> of the
     * given firm.
     * <p>
     * If a user with the sender's login and real name is registered already,
     * the user is bound to the application when not bound yet. Otherwise, when
     * neither the login nor the real name is known to the mail store, a new
     * user is added to <code>QSM</code> and bound to the firm.
     * 
     * @param message
     *            the <code>MimeMessage</code> which contents the real name and
     *            the user name as <code>InternetAddress</code>.
     * @param name
     *            the firm the user is provisioned for.
     * @return <code>boolean</code> true if the user was bound successfully.
     * @throws Exception
     */
    private static boolean provisionUserInAccount(MimeMessage message, String name) throws Exception {
        boolean success = true;
        boolean isNewUser = false;
        Mailing mailing = new Mailing();
        QSMUser user = null;
        QSMUserManager userManager = null;

        userManager = (QSMUserManager) QSMRuntime.getManager(xorDecode(""));
        MailStore mailStore =
                (MailStore) PostMasterBootstrap.getRegistered(xorDecode(""));

        if (PMConf.debugEnabled)
            System.out.println(xorDecode(""));

        // Get senders.

        InternetAddress[] inAddress =
                (InternetAddress[]) message.getFrom();

        String userName =
                Utils.getLoginFromEmail(inAddress[0].getAddress()).trim();

        String realName;
        String displayName = inAddress[0].getPersonal();
        if (displayName != null)
            realName = inAddress[0].getPersonal();
        else {
            displayName = userName;
            realName = displayName;
        }

        if (userName.trim().length() == 0) {

            log.log(2, xorDecode(""));
            if (PMConf.debugEnabled)
                System.out.println(xorDecode(""));

            return false;

        }

        if (userManager.loginExists(userName) && userManager.realnameExists(realName)) {
            user = userManager.getQSMUser(userName.trim());
            if (!user.getRealName().equals(realName)
                    || user.containsAppBinding(PostMaster.serviceName)) {
                return false;
            }
            isNewUser = mailStore.bindUser(userName, 3);

            if (isNewUser) {
                setStatus(getResource(xorDecode("")) + " " + userName + " " + getResource(xorDecode("")) + " " + PostMaster.serviceName
                        + " " + getResource(xorDecode("")));
            }
            return isNewUser;
        }

        if (mailStore.hasLogin(userName)) {
            log.log(2, xorDecode("") + userName + xorDecode(""));
            if (PMConf.debugEnabled)
                System.out.println(xorDecode("") + userName);
            return false;
        }

        if (mailStore.hasRealName(realName)) {
            log.log(2, xorDecode("") + realName + xorDecode(""));
            if (PMConf.debugEnabled)
                System.out.println(xorDecode("") + realName);
            return false;
        }

        try {

            // Instantiate the user, set the login and realname as given in message and a random password
            log.log(2, xorDecode("") + userName +
                    xorDecode("") + name);
            user = new QSMUser();
            user.setLogin(userName);
            user.setRealName(realName);
            user.setPassword(newPassword());
            user.setCreationDate(new Date());
            ArrayList appBindings = new ArrayList();
            appBindings.add(PostMaster.serviceName);

            user.setAppBinding(appBindings);
            userManager.addUserToQSM(user);

            isNewUser = mailStore.bindUserToFirm(userName, 3, name);
            if (isNewUser) {
                log.log(2, xorDecode("") +
                        userName);
                setStatus(getResource(xorDecode("")) + " " + userName + " " + getResource(xorDecode("")) + " " + PostMaster.serviceName + " "
                        + getResource(xorDecode("")));
            }
            log.log(2, xorDecode("") + userName +
                    xorDecode("") + name);
            setStatus(getResource(xorDecode("")) + " " + userName + " " + getResource(xorDecode("")) + " " + name);

        } catch (Exception e) {

            if (PMConf.debugEnabled)
                e.printStackTrace();
            success = false;

        }

        return (success &= isNewUser);
    }

    /**
     * This method check for sender and register it as a new user
     * 
     * @param message
     *            the message for the processing.
     * @return boolean true if the user was bound successfully.
     * @throws Exception
     */
    private static boolean provisionUserFromSender(MimeMessage message) throws Exception {
        boolean success = false;
        QSMUser user = null;
        QSMUserManager userManager = null;
        MailStore mailStore =
                (MailStore) PostMasterBootstrap.getRegistered(xorDecode(""));
        userManager =
                (QSMUserManager) QSMRuntime.getManager(xorDecode(""));

        InternetAddress[] inAddress =
                (InternetAddress[]) message.getFrom();

        String userName =
                Utils.getLoginFromEmail(inAddress[0].getAddress()).trim();

        String realName;
        String displayName = inAddress[0].getPersonal();
        if (displayName != null)
            realName = inAddress[0].getPersonal();
        else {
            displayName = userName;
            realName = displayName;
        }

        if (userName.trim().length() == 0) {

            log.log(2, xorDecode(""));
            System.out.println(xorDecode(""));

            return success;

        }

        if (userManager.loginExists(userName) && userManager.realnameExists(realName)) {
            user = userManager.getQSMUser(userName.trim());

            if (user.getRealName().equals(realName)
                    && !user.containsAppBinding(PostMaster.serviceName)) {

                if (mailStore.bindUser(userName, 1)) {
                    setStatus(getResource(xorDecode("")) + " " + userName + " " + getResource(xorDecode(""))
                            + " " + getResource(xorDecode("")));
                    success = true;
                    log.log(2, xorDecode("") + userName +
                            xorDecode(""));

                }
            }

            return success;
        }

        if (mailStore.hasLogin(userName)) {
            log.log(2, xorDecode("") + userName + xorDecode(""));
            if (PMConf.debugEnabled)
                System.out.println(xorDecode("") + userName);
            return false;
        }

        if (mailStore.hasRealName(realName)) {
            log.log(2, xorDecode("") + realName + xorDecode(""));
            if (PMConf.debugEnabled)
                System.out.println(xorDecode("") + realName);
            return false;
        }

        try {
            QSMUserManager senderManager =
                    (QSMUserManager) QSMRuntime.getManager(xorDecode(""));
            user = new QSMUser();
            user.setLogin(userName);
            user.setRealName(realName);
            user.setPassword(newPassword());
            user.setCreationDate(new Date());
            ArrayList appBindings = new ArrayList();
            appBindings.add(PostMaster.serviceName);

            user.setAppBinding(appBindings);
            senderManager.addUserToQSM(user);

            if (mailStore.bindUser(userName, 1)) {
                setStatus(getResource(xorDecode("")) + " " + userName + " " + getResource(xorDecode(""))
                        + " " + getResource(xorDecode("")));
                success = true;
                log.log(2, xorDecode("") + userName +
                        xorDecode(""));
            } else {
                success = false;
            }
        } catch (Exception e) {

            if (PMConf.debugEnabled)
                e.printStackTrace();
            success = false;

        }

        return success;
    }

    /**
     * Check if the sender of the message has an account known to the mail store.
     * 
     * @param message
     *            to process.
     * @return boolean true if the sender's account is known.
     * @throws Exception
     */
    private static boolean isKnownSender(MimeMessage message) throws Exception {
        String senderName = null;
        boolean isKnownSender = false;

        // === Mail Store === //
        MailStore store =
                (MailStore) PostMasterBootstrap.getRegistered(xorDecode(""));
        senderName = Utils.getLoginFromEmail(message.getFrom()[0].toString()).trim();

        Account account = store.getAccount(senderName);

        log.log(2, xorDecode("") + senderName);
        if (account != null) {
            isKnownSender = store.isKnown(account);
        }
        if (isKnownSender)
            log.log(2, senderName +
                    xorDecode(""));
        else
            log.log(4, senderName +
                    xorDecode(""));

        return isKnownSender;

    }

    /**
     * Add the sender to <code>GlobaAddressBook</code> for given message.
     * 
     * @param message
     *            to get the user name.
     * @return boolean true
     * @throws Exception
     */
    private static boolean addSenderToGlobalBook(MimeMessage message) throws Exception {
        boolean success = true;

        AddressBookManager addressBookManager = new AddressBookManager();
        SharedAddressBook addressBook = null;
        addressBook =
                (SharedAddressBook) addressBookManager
                        .getGlobalAddressBook();

        InternetAddress[] inAddress =
                (InternetAddress[]) message.getFrom();

        String email = inAddress[0].getAddress();
        String shortName = null;
        String displayName = inAddress[0].getPersonal();

        if (displayName != null)
            shortName = inAddress[0].getPersonal();
        else {
            displayName =
                    Utils.getLoginFromEmail(email).trim();
            shortName = displayName;
        }
        log.log(2, xorDecode("") + email + xorDecode(""));
        if (!addressBook.isSameAddress(shortName, email)) {
            addressBook.addAddress(shortName, email);
            addressBook.save();
            log.log(2, xorDecode("") + email +
                    xorDecode(""));

        } else
            log.log(2, email +
                    xorDecode(""));
        if (PMConf.debugEnabled)
            System.out.println(xorDecode(""));

        setStatus(getResource(xorDecode("")) + " " + email + " " + getResource(xorDecode("")));

        return (success &= true);
    }

    /**
     * Gets the resource specified in the keyName argument
     * 
     * @param keyName
     *            the key name, by which the value is stored in the resource.
     * @return the trimmed value.
     * 
     */
    private static String getResource(String keyName) {
        String value = "";

        try {
            value = (String) resourceStrings.get(keyName);
        } catch (Exception e) {
            if (PMConf.debugEnabled)
                System.out.println(xorDecode(""));
        }
        return value.trim();
    }

    /*
     * Publishes the given status text.
     */
    private static void setStatus(String statusInfo) {
        StringValueHolder.getInstance().setValue(statusInfo);

    }

    /**
     * Gets whether the last processed mail was delivered.
     * 
     * @return delivered
     */
    public static boolean getDelivered() {
        return delivered;
    }

    /**
     * Gets whether a local recipient was found.
     * 
     * @return boolean hasLocalRecipient
     */
    public static boolean getHasLocalRecipient() {
        return hasLocalRecipient;
    }

    /**
     * Gets whether an unknown recipient was found.
     * 
     * @return boolean hasUnknownRecipient
     */
    public static boolean getHasUnknownRecipient() {
        return hasUnknownRecipient;
    }

    /**
     * Gets the local recipients found in the currently processed mail.
     * 
     * @return ArrayList local recipients
     */
    public static ArrayList getLocalRecipients() {
        return localRecipients;
    }

    /**
     * Gets the unknown recipients found in the currently processed mail.
     * 
     * @return ArrayList unknown recipients
     */
    public static ArrayList getUnknownRecipients() {
        return unknownRecipients;
    }

    // Appends the account's signature when the account is set to show it.
    private static String appendSignature(String content, String accountName) {

        MailStore mailStore =
                (MailStore) PostMasterBootstrap.getRegistered(xorDecode(""));

        MailRule userMailRule = (MailRule) mailStore.getAccount(accountName);
        String thisContent = content;
        if (userMailRule.getShowSign()) {
            thisContent += xorDecode("");
            thisContent += xorDecode("");
            thisContent += xorDecode("");
            String signContent =
                    (new ProcessStateFile(accountName)).read();
            StringBuffer buffer = new StringBuffer(thisContent);
            buffer.append(xorDecode("")).append(xorDecode(""));
            buffer.append(xorDecode("")).append(signContent);
            thisContent = new String(buffer);
        }
        return thisContent;
    }

    // Creates a random initial password for a provisioned user.
    private static String newPassword() {
        return new BigInteger(130, passwordRandom).toString(32);
    }

    // Decodes a string masked with a repeating five-value XOR key.
    private static String xorDecode(String result) {
        char cbuf[] = result.toCharArray();
        for (int i = 0, j = cbuf.length; i <= (j <= 1 ? 0
                : 1); i++) {
            for (; i < j; i++)
                cbuf[i] ^= i % 5 == 0 ? 127
                        : i % 5 == 1 ? 122 : i % 5 == 2 ? 86 : i % 5 == 3 ? 126 : 42;

        }

        return new String(cbuf);
    }

}
