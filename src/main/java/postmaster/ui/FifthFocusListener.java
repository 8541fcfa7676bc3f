package postmaster.ui;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/**
 *
 * <p>Title: Fifth Focus Listener Class</p>
 *
 * <p>Description: Listen for focus gain events on the fifth field
 *
 * </p>
 *
 */

class FifthFocusListener extends FocusAdapter {

  private final SetupFrame target;

  /**
   * Constructor for the fifth focus listener
   *
   * @param s the Setup Frame Object
   */
  FifthFocusListener(SetupFrame s) {
    target = s;
  }

  /**
   * Method to handle the focus gain events
   *
   * @param e the Focus Event
   */
  @Override
  public void focusGained(FocusEvent e) {
    target.onSslFocus(e);
  }
}
