package postmaster.ui;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/**
 *
 * <p>Title: User Focus Listener Class</p>
 *
 * <p>Description: Listens for focus gained events on the user field of the setup frame</p>
 *
 */

class UserFocusListener extends FocusAdapter {

  private final SetupFrame target;

  /**
   * Constructor for the user focus listener
   *
   * @param s the Setup Frame Object
   */
  UserFocusListener(SetupFrame s) {
    target = s;
  }

  /**
   * Method to handle the focus gained events
   *
   * @param e the Focus Event
   */
  @Override
  public void focusGained(FocusEvent e) {
    target.onServerFocus(e);
  }
}
