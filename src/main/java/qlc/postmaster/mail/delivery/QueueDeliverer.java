package qlc.postmaster.mail.delivery;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Sends the outgoing queue through the relay (the SMTP server of the transfer
 * settings).
 */
public class QueueDeliverer extends MailSender {

    public QueueDeliverer() {
        super();
        setActive(transfer.isActive());
        setRetryCount(transfer.getRetryCount());
    }

    /**
     * The relay can be used when its host is set.
     */
    public boolean isAvailable() {
        return transfer.getSmtpHost() != null
                && transfer.getSmtpHost().trim().length() > 0;
    }

    public void sendSpoolFiles(String[] values, String dir) {
        sendEach(values, dir);
    }

    /**
     * All recipients of a message go to the relay at once; those it refuses
     * are failed.
     */
    protected ArrayList sendQueued(File msgFile, String from, ArrayList rcpts,
                                   HashMap failed) {
        transmit(msgFile, from, rcpts, transfer.getSmtpHost().trim(),
                transfer.getSmtpPort(), failed);
        rcpts.removeAll(failed.keySet());
        return rcpts;
    }
}
