/*
 * Runs the mail delivery startup on its own thread. It first builds a MailInitializer, then starts
 * a SpoolProcessor thread, and starts a MailSpooler only when QSMConf does not report PM-only
 * mode, printing a debug line after each step when PMConf.debugEnabled is set.
 */
package qlc.postmaster.framework.schedule;

import postmaster.client.PMConf;
import qlc.postmaster.mail.delivery.MailInitializer;
import qlc.postmaster.mail.delivery.MailSpooler;
import qlc.postmaster.mail.delivery.SpoolProcessor;
import qlc.qsm.QSMConf;

class StartupThread extends Thread {
    private final TransferManager manager;

    public StartupThread(TransferManager manager) {
    	this.manager=manager;
    }
    
	@Override
    public void run() {
        // The initializer is built before either worker thread is started.
        MailInitializer init = new MailInitializer();
        
        if (PMConf.debugEnabled) {
            System.out.println(decodeString(""));
        }
        
        // The processor is started on every run, whatever the mode.
        SpoolProcessor qproc = new SpoolProcessor();
        qproc.start();
                
        if (PMConf.debugEnabled) {
            System.out.println(decodeString(""));
        }
        
        // In PM-only mode no spooler thread is created.
        if (!QSMConf.isPMOnlyMode()) {
            MailSpooler mspool = new MailSpooler();
            mspool.start();
        }
        
        if (PMConf.debugEnabled) {
            System.out.println(decodeString(""));
        }
        
        if (PMConf.debugEnabled) {
            System.out.println(decodeString(""));
        }
    }

    private static String decodeString(String str) // Decodes an XOR-masked string constant.
    {
        char[] chars = str.toCharArray();
        for (int i = 0, l = chars.length; i < l; i++) {
            chars[i] ^= (i % 5) == 0 ? 114 : (i % 5) == 1 ? 94 : (i % 5) == 2 ? 59 : (i % 5) == 3 ? 69 : (i % 5) == 4 ? 85 : 0;
        }
        return new String(chars);
    }
    
}
