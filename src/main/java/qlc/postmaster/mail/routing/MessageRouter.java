package qlc.postmaster.mail.routing;

import java.util.Date;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import freemarker.template.TemplateModelException;
import postmaster.client.PMConf;
import qlc.postmaster.mail.process.ActionRunner;

/**
 * Sends a short text message of a user: the message is put into the spool for
 * the recipient (and the sender, when a copy is asked for).
 */
public class MessageRouter {

    /**
     * Spools a text message.
     *
     * @param from        the login of the sender
     * @param domain      the domain of the sender
     * @param recipient   the address of the recipient
     * @param body        the text
     * @param priority    the priority of the message (X-Priority)
     * @param copyToSelf  whether the sender gets a copy
     * @return true if the message was spooled
     */
    public static boolean send(String from, String domain, String recipient,
            String body, int priority, boolean copyToSelf) throws TemplateModelException {
        try {
            Session session = Session.getDefaultInstance(new Properties(), null);
            MimeMessage message = new MimeMessage(session);
            InternetAddress sender = new InternetAddress(from + "@" + domain);
            message.setFrom(sender);
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipient));
            message.setSentDate(new Date());
            message.setHeader("X-Priority", String.valueOf(priority));
            message.setText(body);
            message.saveChanges();
            Address[] recipients = message.getAllRecipients();
            if (copyToSelf) {
                Address[] all = new Address[recipients.length + 1];
                System.arraycopy(recipients, 0, all, 0, recipients.length);
                all[recipients.length] = sender;
                recipients = all;
            }
            return new ActionRunner().forwardMessage(message, recipients);
        } catch (Exception e) {
            if (PMConf.debugEnabled) {
                e.printStackTrace();
            }
            return false;
        }
    }
}
