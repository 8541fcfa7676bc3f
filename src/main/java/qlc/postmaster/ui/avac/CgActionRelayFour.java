/*
 * Adapts AvAcSettingsPanel for ActionListener use by passing every action event straight to its
 * openLogDialog method.
 */
package qlc.postmaster.ui.avac;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CgActionRelayFour implements ActionListener
{
	private final AvAcSettingsPanel owner;

	CgActionRelayFour(final AvAcSettingsPanel owner)
	{
		this.owner = owner;
	}

	public void actionPerformed(ActionEvent event)
	{
		owner.openLogDialog(event);
	}
}
