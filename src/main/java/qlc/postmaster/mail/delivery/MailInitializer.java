package qlc.postmaster.mail.delivery;

import java.io.File;

import postmaster.client.PMConf;
import qlc.postmaster.mail.process.MailQueueProcessor;

/**
 * Readies the delivery before the spool processor and the spooler start: makes
 * the spool and queue directories and counts the mail already queued.
 */
public class MailInitializer {

    /** Whether the addresses of the POP domain are rewritten (see HeaderRewriter). */
    public static boolean popRewriteEnabled = false;

    public MailInitializer() {
        String[] dirs = {PMConf.getExportDir(), PMConf.getResendDir(),
                PMConf.getKeyDir(), PMConf.getLibDir(), PMConf.getBinDir()};
        for (int i = 0; i < dirs.length; i++) {
            new File(dirs[i]).mkdirs();
        }
        MailQueueProcessor.getInstance();
    }
}
