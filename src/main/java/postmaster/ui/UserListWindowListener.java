package postmaster.ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 *
 * <p>Title: User List Window Listener Class</p>
 *
 * <p>Description: Listens for window closing events on the user list dialog</p>
 *
 */

class UserListWindowListener extends WindowAdapter {

  private final UserListDialog target;

  /**
   * Constructor for the user list window listener
   *
   * @param u the User List Dialog Object
   */
  UserListWindowListener(UserListDialog u) {
    target = u;
  }

  /**
   * Method to handle the window closing events
   *
   * @param e the Window Event
   */
  @Override
  public void windowClosing(WindowEvent e) {
    target.onWindowClosing(e);
  }
}
