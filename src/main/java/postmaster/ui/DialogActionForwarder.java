/*
 * Forwards each action event, unchanged, to the dialog's addLogin method.
 */
package postmaster.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogActionForwarder implements ActionListener {

	/**
	 * Not null-checked, so a null dialog fails only when the first event arrives.
	 */
	private final ContactDialog controller;
	
	DialogActionForwarder(ContactDialog controller) {
		this.controller = controller;
	}

	public void actionPerformed(ActionEvent e) {
		controller.addLogin(e);
	}
}
