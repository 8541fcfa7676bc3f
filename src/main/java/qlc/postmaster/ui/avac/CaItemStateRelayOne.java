/*
 * Adapts MailFilterDialog for ItemListener use by passing every item state change straight to its
 * onSecondFilterChanged method.
 */
package qlc.postmaster.ui.avac;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class CaItemStateRelayOne implements ItemListener
{
	private final MailFilterDialog owner;

	CaItemStateRelayOne(final MailFilterDialog owner)
	{
		this.owner = owner;
	}

	public void itemStateChanged(ItemEvent event)
	{
		owner.onSecondFilterChanged(event);
	}
}
