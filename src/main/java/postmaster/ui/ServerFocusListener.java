package postmaster.ui;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/**
 *
 * <p>Title: Server Focus Listener Class</p>
 *
 * <p>Description: Listens for focus gained events on the server field of the setup frame</p>
 *
 */

class ServerFocusListener extends FocusAdapter {

  private final SetupFrame target;

  /**
   * Constructor for the server focus listener
   *
   * @param s the Setup Frame Object
   */
  ServerFocusListener(SetupFrame s) {
    target = s;
  }

  /**
   * Method to handle the focus gained events
   *
   * @param e the Focus Event
   */
  @Override
  public void focusGained(FocusEvent e) {
    target.onPortFocus(e);
  }
}
