package postmaster.ui;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/**
 *
 * <p>Title: Eighth Focus Listener Class</p>
 *
 * <p>Description: Listen for focus gain events on the eighth field
 *
 * </p>
 *
 */

class EighthFocusListener extends FocusAdapter {

  private final SetupFrame target;

  /**
   * Constructor for the eighth focus listener
   *
   * @param s the Setup Frame Object
   */
  EighthFocusListener(SetupFrame s) {
    target = s;
  }

  /**
   * Method to handle the focus gain events
   *
   * @param e the Focus Event
   */
  @Override
  public void focusGained(FocusEvent e) {
    target.onLoginFocus(e);
  }
}
