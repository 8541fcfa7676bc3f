/*
 * Hands every action event to the close handler of the startup frame supplied at construction.
 */
package postmaster.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SecondaryActionListener implements ActionListener {
	private final StartupFrame startupFrame;

	SecondaryActionListener(StartupFrame startupFrame) {
		this.startupFrame = startupFrame;
	}

	public void actionPerformed(ActionEvent event) {
		startupFrame.onCloseClick(event);
	}

}
