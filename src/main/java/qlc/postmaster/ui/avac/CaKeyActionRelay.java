/*
 * Adapts MailFilterDialog for ActionListener use by passing every action event straight to its
 * onCancel method.
 */
package qlc.postmaster.ui.avac;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CaKeyActionRelay implements ActionListener
{
	private final MailFilterDialog owner;

	CaKeyActionRelay(final MailFilterDialog owner)
	{
		this.owner = owner;
	}

	public void actionPerformed(ActionEvent event)
	{
		owner.onCancel(event);
	}
}
