/*
 * Adapts MailFilterDialog for ActionListener use by passing every action event straight to its
 * onOk method.
 */
package qlc.postmaster.ui.avac;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CaViewActionRelay implements ActionListener
{
	private final MailFilterDialog owner;

	CaViewActionRelay(final MailFilterDialog owner)
	{
		this.owner = owner;
	}

	public void actionPerformed(ActionEvent event)
	{
		owner.onOk(event);
	}
}
