package qlc.postmaster.routing.rules;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import qlc.postmaster.database.ProductInfo;
import qlc.postmaster.mail.process.ActionRunner;

/**
 * Routes a message by a rule entry: the message is spooled again for the
 * addresses the entry names.
 */
public class MessageRouter {

    /**
     * Spools the message for the addresses of the entry (its name, a comma
     * separated address list).
     *
     * @param message the message to route
     * @param user    the local recipient the rule belongs to
     * @param entry   the rule entry
     * @return true if the message was spooled
     */
    public static boolean route(MimeMessage message, String user, ProductInfo entry)
            throws Exception {
        if (entry.getName() == null) {
            return false;
        }
        return new ActionRunner().forwardMessage(message,
                InternetAddress.parse(entry.getName()));
    }
}
