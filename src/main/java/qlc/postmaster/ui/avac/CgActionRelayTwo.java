/*
 * Adapts AvAcSettingsPanel for ActionListener use by passing every action event straight to its
 * openHelpDialog method.
 */
package qlc.postmaster.ui.avac;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CgActionRelayTwo implements ActionListener
{
	private final AvAcSettingsPanel owner;

	CgActionRelayTwo(final AvAcSettingsPanel owner)
	{
		this.owner = owner;
	}

	public void actionPerformed(ActionEvent event)
	{
		owner.openHelpDialog(event);
	}
}
