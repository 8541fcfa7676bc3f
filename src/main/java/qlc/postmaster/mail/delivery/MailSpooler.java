package qlc.postmaster.mail.delivery;

import postmaster.client.PMConf;
import qlc.postmaster.util.ConfigStore;

/**
 * Sends the outgoing queue: at every interval a sender made for the current
 * transfer settings (direct or through the relay) works through the queue.
 */
public class MailSpooler implements Runnable {

    /** The interval at which the queue is sent, in seconds: the spool interval SpoolProcessor reads. */
    int intervalSeconds = ConfigStore.getInstance().getIntValue("");

    /**
     * Starts the spooler on the thread pool.
     */
    public void start() {
        PMConf.threadPool.runThread(this);
    }

    public void run() {
        for (;;) {
            MailSender sender = MailSender.createSender();
            if (sender.isAvailable()) {
                sender.processSpool();
                sender.finish();
            }
            try {
                Thread.sleep(intervalSeconds * 1000L);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
