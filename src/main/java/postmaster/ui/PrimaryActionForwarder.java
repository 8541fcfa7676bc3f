/*
 * Forwards each action event, unchanged, to the dialog's onOk method.
 */
package postmaster.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PrimaryActionForwarder implements ActionListener {
	
	/**
	 * Not null-checked, so a null dialog fails only when the first event arrives.
	 */
	private final ConfigDialog controller;
	
	PrimaryActionForwarder(ConfigDialog controller) {
		this.controller = controller;
	}

	public void actionPerformed(ActionEvent e) {
		controller.onOk(e);
	}
}
