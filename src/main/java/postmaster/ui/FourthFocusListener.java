package postmaster.ui;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/**
 *
 * <p>Title: Fourth Focus Listener Class</p>
 *
 * <p>Description: Listen for focus gain events on the fourth field
 *
 * </p>
 *
 */

class FourthFocusListener extends FocusAdapter {

  private final SetupFrame target;

  /**
   * Constructor for the fourth focus listener
   *
   * @param s the Setup Frame Object
   */
  FourthFocusListener(SetupFrame s) {
    target = s;
  }

  /**
   * Method to handle the focus gain events
   *
   * @param e the Focus Event
   */
  @Override
  public void focusGained(FocusEvent e) {
    target.onNameFocus(e);
  }
}
