/*
 * Starts a mail transfer on a background thread and reports a successful start through shared
 * fields of the owning dashboard. run gets the transfer object from the dashboard's runtime and
 * stores it, along with the progress monitor singleton, in dashboard fields. Only if startTransfer
 * succeeds does it start the monitor worker, set the transfer-on flag, relabel the button, switch
 * the status display on and record a service status.
 */
package postmaster.client;

import javax.swing.ImageIcon;

import qlc.postmaster.framework.MailTransfer;
import qlc.postmaster.mail.report.MailProgressMonitor;
import qlc.qsm.QSMConf;

class MailTransferThread extends Thread {

	private final PMDashBoard pmDashboard;
	MailTransferThread(PMDashBoard pmDashboard) {
		this.pmDashboard = pmDashboard;
	}

	public void run() {
		// The dashboard's runtime must already be set, since the transfer is looked up through it
		// and cast to MailTransfer.
		pmDashboard.mailTransfer = (MailTransfer)pmDashboard.runtime.getTransfer(decodeString(""));

		pmDashboard.mailReport = MailProgressMonitor.getInstance();
		// When startTransfer returns false, the dashboard's flag, button and status stay as they
		// were.
		if (pmDashboard.mailTransfer.startTransfer()) {
			pmDashboard.mailReport.startWorker();
			if (PMConf.debugEnabled) System.out.println(decodeString(""));
			pmDashboard.mailTransferOn = true;
			pmDashboard.mailTransferButton.setText(pmDashboard.getTextforKey(decodeString("")));
			pmDashboard.setStatusOn();
			pmDashboard.popStatus1.setIcon(new ImageIcon(pmDashboard.imgPath+decodeString("")));
			QSMConf.AddServiceStatus(
				decodeString(""),
				decodeString("")
			);
		}
	}

	public void destroy() {
		if (PMConf.debugEnabled) System.out.println(decodeString(""));
		// Only flags the monitor status as dirty and does not stop the transfer.
		MailProgressMonitor.statusDirty = true;
	}

	/** Decodes an obfuscated string literal. */
	private static String decodeString(String s) {
		// Empty input is returned at once because the do-while body runs before its test and would
		// index position 0 of an empty array.
		if (s.length() == 0) return s;
		char[] c = s.toCharArray();
		int l = c.length;
		int i = 0;
		do {
			c[i] = (char)(
				c[i] ^
				(
					(i % 5 == 0) ? 121 : 
					(i % 5 == 1) ? 109 :
					(i % 5 == 2) ? 121 :  
					(i % 5 == 3) ? 60 :	
					48
				)
			);
			i += 1;
		} while (i < l);
		
		return new String(c);
	}

}
