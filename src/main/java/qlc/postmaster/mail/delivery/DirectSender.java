package qlc.postmaster.mail.delivery;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

import qlc.qsm.util.Utils;

/**
 * Sends the outgoing queue straight to the mail exchangers of the recipients'
 * domains, found with the name servers of the transfer settings.
 */
public class DirectSender extends MailSender {

    public DirectSender() {
        super();
    }

    /**
     * Direct delivery needs a name server to find the exchangers.
     */
    public boolean isAvailable() {
        return !transfer.getNameServers().isEmpty();
    }

    public void sendSpoolFiles(String[] values, String dir) {
        sendEach(values, dir);
    }

    /**
     * The recipients are sent per domain, to the exchangers of the domain in
     * the order of their preference until one takes the message.
     */
    protected ArrayList sendQueued(File msgFile, String from, ArrayList rcpts,
                                   HashMap failed) {
        ArrayList sent = new ArrayList();
        LinkedHashMap lists = byDomain(rcpts);
        for (Iterator it = lists.keySet().iterator(); it.hasNext(); ) {
            String domain = (String) it.next();
            RecipientList list = (RecipientList) lists.get(domain);
            MxLookup lookup = new MxLookup();
            lookup.setHosts(transfer.getNameServers());
            Vector hosts = lookup.lookupMxHosts(domain, secondaryLog);
            HashMap reasons = new HashMap();
            boolean done = false;
            for (int h = 0; hosts != null && h < hosts.size() && !done; h++) {
                reasons.clear();
                done = transmit(msgFile, from, list.getRecipients(),
                        (String) hosts.get(h), transfer.getSmtpPort(), reasons);
            }
            if (done) {
                sent.addAll(list.getRecipients());
                sent.removeAll(reasons.keySet());
            } else if (reasons.isEmpty()) {
                for (int r = 0; r < list.getRecipients().size(); r++) {
                    failed.put(list.getRecipients().get(r), domain);
                }
            }
            failed.putAll(reasons);
        }
        return sent;
    }

    /**
     * Groups the recipients by their domain, one RecipientList per domain.
     */
    static LinkedHashMap byDomain(ArrayList rcpts) {
        LinkedHashMap lists = new LinkedHashMap();
        for (int i = 0; i < rcpts.size(); i++) {
            String rcpt = (String) rcpts.get(i);
            String domain = Utils.getDomainFromEmail(rcpt).trim().toLowerCase();
            RecipientList list = (RecipientList) lists.get(domain);
            if (list == null) {
                list = new RecipientList();
                lists.put(domain, list);
            }
            list.addRecipient(rcpt);
        }
        return lists;
    }
}
