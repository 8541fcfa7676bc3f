/*
 * Adapts MailFilterDialog for ActionListener use by passing every action event straight to its
 * selectIncoming method.
 */
package qlc.postmaster.ui.avac;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CaLockActionRelay implements ActionListener
{
	private final MailFilterDialog owner;

	CaLockActionRelay(final MailFilterDialog owner)
	{
		this.owner = owner;
	}

	public void actionPerformed(ActionEvent event)
	{
		owner.selectIncoming(event);
	}
}
