/*
 * Adapts AvAcSettingsPanel for ActionListener use by passing every action event straight to its
 * openUpdateDialog method.
 */
package qlc.postmaster.ui.avac;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CgActionRelayFive implements ActionListener
{
	private final AvAcSettingsPanel owner;

	CgActionRelayFive(final AvAcSettingsPanel owner)
	{
		this.owner = owner;
	}

	public void actionPerformed(ActionEvent event)
	{
		owner.openUpdateDialog(event);
	}
}
