package postmaster.ui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 *
 * <p>Title: User List Key Listener Class</p>
 *
 * <p>Description: Listens for key events on the user list dialog</p>
 *
 */

class UserListKeyListener extends KeyAdapter {

  private final UserListDialog target;

  /**
   * Constructor for the user list key listener
   *
   * @param u the User List Dialog Object
   */
  UserListKeyListener(UserListDialog u) {
    target = u;
  }

  /**
   * Method to handle the key pressed events
   *
   * @param e the Key Event
   */
  @Override
  public void keyPressed(KeyEvent e) {
    target.onKeyPressed(e);
  }
}
