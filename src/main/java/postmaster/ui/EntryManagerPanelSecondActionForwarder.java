/*
 * Passes each action event, unchanged, to addEntry on the EntryManagerPanel stored at
 * construction; a null panel would make every event throw.
 */
package postmaster.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class EntryManagerPanelSecondActionForwarder
  implements ActionListener
{
  EntryManagerPanelSecondActionForwarder(EntryManagerPanel entrymanagerpanel)
  {
    target = entrymanagerpanel;
  }

  public void actionPerformed(ActionEvent actionevent)
  {
    target.addEntry(actionevent);
  }

  private final EntryManagerPanel target;
}
