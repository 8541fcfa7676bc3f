/*
 * Adapts MailFilterDialog for ActionListener use by passing every action event straight to its
 * addExcludedAndReset method.
 */
package qlc.postmaster.ui.avac;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CaRefreshActionRelay implements ActionListener
{
	private final MailFilterDialog owner;

	CaRefreshActionRelay(final MailFilterDialog owner)
	{
		this.owner = owner;
	}

	public void actionPerformed(ActionEvent event)
	{
		owner.addExcludedAndReset(event);
	}
}
