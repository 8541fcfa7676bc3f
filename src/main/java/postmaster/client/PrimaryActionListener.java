/*
 * Sends each action event to the reset handler of the startup frame this listener was given.
 */
package postmaster.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PrimaryActionListener implements ActionListener {
	private final StartupFrame startupFrame;

	PrimaryActionListener(StartupFrame startupFrame) {
		this.startupFrame = startupFrame;
	}

	public void actionPerformed(ActionEvent event) {
		startupFrame.onResetClick(event);
	}

}
