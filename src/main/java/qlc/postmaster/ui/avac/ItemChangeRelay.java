/*
 * Hands each item state change to onFilterChanged on the MailFilterDialog it was built with,
 * adding no logic of its own.
 */
package qlc.postmaster.ui.avac;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ItemChangeRelay implements ItemListener
{
  private final MailFilterDialog target;

  ItemChangeRelay(MailFilterDialog target)
  {
    this.target = target;
  }

  public void itemStateChanged(ItemEvent ie)
  {
    target.onFilterChanged(ie);
  }
}
