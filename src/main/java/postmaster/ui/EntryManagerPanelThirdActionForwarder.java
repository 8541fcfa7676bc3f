/*
 * Passes each action event, unchanged, to editEntry on the EntryManagerPanel stored at
 * construction; a null panel would make every event throw.
 */
package postmaster.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class EntryManagerPanelThirdActionForwarder
  implements ActionListener
{
  EntryManagerPanelThirdActionForwarder(EntryManagerPanel entrymanagerpanel)
  {
    target = entrymanagerpanel;
  }

  public void actionPerformed(ActionEvent actionevent)
  {
    target.editEntry(actionevent);
  }

  private final EntryManagerPanel target;
}
