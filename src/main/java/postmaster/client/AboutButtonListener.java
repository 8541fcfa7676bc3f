/*
 * Forwards each action event it receives to the about-button handler of the dashboard it was
 * constructed with.
 */
package postmaster.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AboutButtonListener implements ActionListener {
	private final PMDashBoard pmDashboard;

	AboutButtonListener(PMDashBoard pmDashboard) {
		this.pmDashboard = pmDashboard;
	}

	public void actionPerformed(ActionEvent e) {
		pmDashboard.aboutButton_actionPerformed(e);
	}

}
