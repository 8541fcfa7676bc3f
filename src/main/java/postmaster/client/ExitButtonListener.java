/*
 * Passes every action event on to the exit-button handler of the dashboard supplied at
 * construction.
 */
package postmaster.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ExitButtonListener implements ActionListener {
	private final PMDashBoard pmDashboard;

	ExitButtonListener(PMDashBoard pmDashboard) {
		this.pmDashboard = pmDashboard;
	}

	public void actionPerformed(ActionEvent e) {
		pmDashboard.exitButton_actionPerformed(e);
	}

}
