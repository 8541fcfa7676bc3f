package qlc.postmaster.mail.auth;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;

import postmaster.client.PMConf;
import qlc.postmaster.mail.process.CTLFile;

/**
 * A remote mailbox the mail transfer fetches from: the POP3 server (host and
 * port), the login and its secret, and the local recipient the fetched mail is
 * spooled for. The messages are left on the server unless delete-after is set.
 */
public class MailMessage implements ServerSettings, Authenticatable {

    private static final String DATA_SUFFIX = ".msg";

    private static int sequence = 0;

    private boolean enabled = false;
    private boolean active = false;
    private boolean deleteAfter = false;
    private String host = "";
    private String recipient = "";
    private int port = 110;
    private String name = "";
    private String secret = "";
    private String replacement = "";
    private String id = "";
    private String subject = "";
    private Date date = new Date();
    private boolean read = false;
    private int size = 0;
    private boolean deleted = false;
    private String protocol = "";
    private boolean autoCheck = false;
    private boolean typeFlag = false;
    private boolean defaultAccount = false;
    private String key = "";
    private boolean allowAnyPort = false;
    private int type = MailSettings.TYPE_FILTER;

    public MailMessage() {
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Fetches the messages of the remote mailbox and spools each for the recipient.
     *
     * @return true if the mailbox could be read
     */
    public boolean authenticate() throws AuthException {
        if (!enabled) {
            return false;
        }
        Store store = null;
        Folder inbox = null;
        try {
            Properties props = new Properties();
            props.setProperty("mail.pop3.port", Integer.toString(port));
            Session session = Session.getInstance(props, null);
            store = session.getStore("pop3");
            store.connect(host, port, name, secret);
            inbox = store.getFolder("INBOX");
            inbox.open(deleteAfter ? Folder.READ_WRITE : Folder.READ_ONLY);
            Message[] messages = inbox.getMessages();
            for (int i = 0; i < messages.length; i++) {
                spool(messages[i]);
                if (deleteAfter) {
                    messages[i].setFlag(Flags.Flag.DELETED, true);
                }
            }
            inbox.close(deleteAfter);
            inbox = null;
            return true;
        } catch (Exception e) {
            throw new AuthException(host + ":" + port + " " + e);
        } finally {
            try {
                if (inbox != null && inbox.isOpen()) {
                    inbox.close(false);
                }
                if (store != null) {
                    store.close();
                }
            } catch (Exception e) {
                if (PMConf.debugEnabled) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes the message with its control file into the spool, for the recipient.
     */
    private void spool(Message message) throws Exception {
        String base;
        synchronized (MailMessage.class) {
            base = PMConf.getExportDir() + System.currentTimeMillis() + "-" + (sequence++);
        }
        CTLFile control = new CTLFile(base);
        control.addRcpt(CTLFile.RCPT_LOCAL, recipient);
        Address[] from = message.getFrom();
        if (from != null && from.length > 0) {
            control.setSender(from[0].toString());
        }
        control.setSubject(message.getSubject());
        File data = new File(base + DATA_SUFFIX);
        OutputStream out = new FileOutputStream(data);
        try {
            message.writeTo(out);
        } finally {
            out.close();
        }
        control.setSize((int) (data.length() / 1024));
        control.save();
    }

    public void setEnabled(boolean flag) {
        this.enabled = flag;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean flag) {
        this.active = flag;
    }

    public boolean isDeleteAfter() {
        return deleteAfter;
    }

    public void setDeleteAfter(boolean flag) {
        this.deleteAfter = flag;
    }

    public String getDomain() {
        return host;
    }

    public void setDomain(String domain) {
        this.host = domain;
    }

    public void setSender(String sender) {
        this.host = sender;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUser() {
        return name;
    }

    public void setUser(String user) {
        this.name = user;
    }

    public String getPassword() {
        return secret;
    }

    public void setPassword(String password) {
        this.secret = password;
    }

    public String getRecipient() {
        return recipient;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    public int getStatus() {
        return port;
    }

    public void setStatus(int status) {
        this.port = status;
    }

    /** the status (the port) given as text, as the settings dialog keeps it */
    public void setStatus(String status) {
        try {
            this.port = Integer.parseInt(status.trim());
        } catch (NumberFormatException e) {
            // keep the current value
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getFilterKey() {
        return replacement;
    }

    public void setReplacement(String replacement) {
        this.replacement = replacement;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public Date getDate() {
        return date;
    }

    public boolean isRead() {
        return read;
    }

    public int getSize() {
        return size;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setMailbox(String mailbox) {
        this.recipient = mailbox;
    }

    public void setServerName(String serverName) {
        this.host = serverName;
    }

    public String getUserName() {
        return name;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public boolean isChecked() {
        return autoCheck;
    }

    public void setAutoCheck(boolean flag) {
        this.autoCheck = flag;
    }

    public boolean hasTypeFlag() {
        return typeFlag;
    }

    public void setTypeFlag(boolean flag) {
        this.typeFlag = flag;
    }

    public boolean isDefault() {
        return defaultAccount;
    }

    public void setDefault(boolean flag) {
        this.defaultAccount = flag;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean isAllowAnyPort() {
        return allowAnyPort;
    }

    public void setAllowAnyPort(boolean flag) {
        this.allowAnyPort = flag;
    }

    public void setChanged(boolean flag) {
    }

    public void setNew(boolean flag) {
    }

    public void setReadOnly(boolean flag) {
    }

    public void setVerified(boolean flag) {
    }

    public void setPriority(int priority) {
    }

    public void setAccount(String account) {
        this.name = account;
    }

    public void setDeleted(boolean flag) {
        this.deleted = flag;
    }

    public void setSeen(boolean flag) {
        this.read = flag;
    }

    public void setUnseen(boolean flag) {
    }

    /** the kind of mailbox (the protocol) as the settings dialog names it */
    public void setType(String type) {
        this.protocol = type;
    }

    /** a mailbox of one local user (the type flag of the settings dialog) */
    public boolean isLocalAccount() {
        return typeFlag;
    }

    /** the local address the fetched mail is for */
    public String getEmailAddress() {
        return recipient;
    }
}
