/*
 * Adapts MailFilterDialog for ActionListener use by passing every action event straight to its
 * removeExcludedAgain method.
 */
package qlc.postmaster.ui.avac;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CaResetActionRelay implements ActionListener
{
	private final MailFilterDialog owner;

	CaResetActionRelay(final MailFilterDialog owner)
	{
		this.owner = owner;
	}

	public void actionPerformed(ActionEvent event)
	{
		owner.removeExcludedAgain(event);
	}
}
