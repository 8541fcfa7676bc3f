/*
 * Passes every item state change, whether a selection or a deselection, unfiltered to
 * onItemChanged on the EntryManagerPanel supplied at construction.
 */
package postmaster.ui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class EntryManagerPanelItemStateForwarder
  implements ItemListener
{
  EntryManagerPanelItemStateForwarder(EntryManagerPanel entrymanagerpanel)
  {
    target = entrymanagerpanel;
  }

  public void itemStateChanged(ItemEvent itemevent)
  {
    target.onItemChanged(itemevent);
  }

  private final EntryManagerPanel target;
}
