/*
 * Passes each action event, unchanged, to saveEntry on the EntryManagerPanel stored at
 * construction; a null panel would make every event throw.
 */
package postmaster.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class EntryManagerPanelFirstActionForwarder
  implements ActionListener
{
  EntryManagerPanelFirstActionForwarder(EntryManagerPanel entrymanagerpanel)
  {
    target = entrymanagerpanel;
  }

  public void actionPerformed(ActionEvent actionevent)
  {
    target.saveEntry(actionevent);
  }

  private final EntryManagerPanel target;
}
