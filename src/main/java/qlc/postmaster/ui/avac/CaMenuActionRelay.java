/*
 * Adapts MailFilterDialog for ActionListener use by passing every action event straight to its
 * selectExcluded method.
 */
package qlc.postmaster.ui.avac;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CaMenuActionRelay implements ActionListener
{
	private final MailFilterDialog owner;

	CaMenuActionRelay(final MailFilterDialog owner)
	{
		this.owner = owner;
	}

	public void actionPerformed(ActionEvent event)
	{
		owner.selectExcluded(event);
	}
}
