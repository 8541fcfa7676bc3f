/*
 * Adapts AvAcSettingsPanel for ActionListener use by passing every action event straight to its
 * openDownloadDialog method.
 */
package qlc.postmaster.ui.avac;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CgActionRelayThree implements ActionListener
{
	private final AvAcSettingsPanel owner;

	CgActionRelayThree(final AvAcSettingsPanel owner)
	{
		this.owner = owner;
	}

	public void actionPerformed(ActionEvent event)
	{
		owner.openDownloadDialog(event);
	}
}
