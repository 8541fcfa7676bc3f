/*
 * Forwards each action event, unchanged, to the dialog's onReload method.
 */
package postmaster.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class TertiaryActionForwarder implements ActionListener {
	
	/**
	 * Not null-checked, so a null dialog fails only when the first event arrives.
	 */
	private final ConfigDialog controller;
	
	TertiaryActionForwarder(ConfigDialog controller) {
		this.controller = controller;
	}

	public void actionPerformed(ActionEvent actionEvent) {
		controller.onReload(actionEvent);
	}
}
