/*
 * Forwards each item state change, unchanged, to the dialog's onChoiceChanged method.
 */
package postmaster.ui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ItemStateForwarder implements ItemListener {
	
	/**
	 * Not null-checked, so a null dialog fails only on the first selection change.
	 */
	private final ConfigDialog controller;
	
	ItemStateForwarder(ConfigDialog controller) {
		this.controller = controller;
	}

	public void itemStateChanged(ItemEvent itemEvent) {
		controller.onChoiceChanged(itemEvent);
	}
}
