package postmaster.ui;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/**
 *
 * <p>Title: Plain Focus Listener Class</p>
 *
 * <p>Description: Listens for focus gained events on the second choice of the setup frame</p>
 *
 */

class PlainFocusListener extends FocusAdapter {

  private final SetupFrame target;

  /**
   * Constructor for the plain focus listener
   *
   * @param s the Setup Frame Object
   */
  PlainFocusListener(SetupFrame s) {
    target = s;
  }

  /**
   * Method to handle the focus gained events
   *
   * @param e the Focus Event
   */
  @Override
  public void focusGained(FocusEvent e) {
    target.onUserFocus(e);
  }
}
