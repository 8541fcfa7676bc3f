/*
 * Adapts AvAcSettingsPanel for ActionListener use by passing every action event straight to its
 * openLevelDialog method.
 */
package qlc.postmaster.ui.avac;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CgActionRelayOne implements ActionListener
{
	private final AvAcSettingsPanel owner;

	CgActionRelayOne(final AvAcSettingsPanel owner)
	{
		this.owner = owner;
	}

	public void actionPerformed(ActionEvent event)
	{
		owner.openLevelDialog(event);
	}
}
