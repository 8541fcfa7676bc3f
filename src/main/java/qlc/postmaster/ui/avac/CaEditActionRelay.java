/*
 * Adapts MailFilterDialog for ActionListener use by passing every action event straight to its
 * removeIncomingAgain method.
 */
package qlc.postmaster.ui.avac;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CaEditActionRelay implements ActionListener
{
	private final MailFilterDialog owner;

	CaEditActionRelay(final MailFilterDialog owner)
	{
		this.owner = owner;
	}

	public void actionPerformed(ActionEvent event)
	{
		owner.removeIncomingAgain(event);
	}
}
