/*
 * Forwards only resize notifications to onDialogResized on the given UserListDialog; moved, shown
 * and hidden events fall to ComponentAdapter's empty defaults.
 */
package postmaster.ui;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class ComponentResizeForwarder extends ComponentAdapter
{
  ComponentResizeForwarder(UserListDialog userlistdialog)
  {
    target = userlistdialog;
  }

  public void componentResized(ComponentEvent componentevent)
  {
    target.onDialogResized(componentevent);
  }

  private final UserListDialog target;
}
