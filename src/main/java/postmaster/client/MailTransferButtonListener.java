/*
 * Relays each action event to the mail-transfer-button handler of the dashboard this listener was
 * built with.
 */
package postmaster.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MailTransferButtonListener implements ActionListener {
	private final PMDashBoard pmDashboard;

	MailTransferButtonListener(PMDashBoard pmDashboard) {
		this.pmDashboard = pmDashboard;
	}

	public void actionPerformed(ActionEvent e) {
		pmDashboard.mailTransferButton_actionPerformed(e);
	}

}
