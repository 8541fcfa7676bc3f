/*
 * Adapts MailFilterDialog for ActionListener use by passing every action event straight to its
 * addIncomingAndReset method.
 */
package qlc.postmaster.ui.avac;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CaSaveActionRelay implements ActionListener
{
	private final MailFilterDialog owner;

	CaSaveActionRelay(final MailFilterDialog owner)
	{
		this.owner = owner;
	}

	public void actionPerformed(ActionEvent event)
	{
		owner.addIncomingAndReset(event);
	}
}
