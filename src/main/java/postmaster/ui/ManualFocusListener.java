package postmaster.ui;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/**
 *
 * <p>Title: Manual Focus Listener Class</p>
 *
 * <p>Description: Listens for focus gained events on the second mode choice of the setup frame</p>
 *
 */

class ManualFocusListener extends FocusAdapter {

  private final SetupFrame target;

  /**
   * Constructor for the manual focus listener
   *
   * @param s the Setup Frame Object
   */
  ManualFocusListener(SetupFrame s) {
    target = s;
  }

  /**
   * Method to handle the focus gained events
   *
   * @param e the Focus Event
   */
  @Override
  public void focusGained(FocusEvent e) {
    target.onPasswordFocus(e);
  }
}
