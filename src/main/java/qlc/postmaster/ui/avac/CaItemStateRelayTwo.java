/*
 * Adapts MailFilterDialog for ItemListener use by passing every item state change straight to its
 * onThirdFilterChanged method.
 */
package qlc.postmaster.ui.avac;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class CaItemStateRelayTwo implements ItemListener
{
	private final MailFilterDialog owner;

	CaItemStateRelayTwo(final MailFilterDialog owner)
	{
		this.owner = owner;
	}

	public void itemStateChanged(ItemEvent event)
	{
		owner.onThirdFilterChanged(event);
	}
}
