package postmaster.ui;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/**
 *
 * <p>Title: Sixth Focus Listener Class</p>
 *
 * <p>Description: Listen for focus gain events on the sixth field
 *
 * </p>
 *
 */

class SixthFocusListener extends FocusAdapter {

  private final SetupFrame target;

  /**
   * Constructor for the sixth focus listener
   *
   * @param s the Setup Frame Object
   */
  SixthFocusListener(SetupFrame s) {
    target = s;
  }

  /**
   * Method to handle the focus gain events
   *
   * @param e the Focus Event
   */
  @Override
  public void focusGained(FocusEvent e) {
    target.onPlainFocus(e);
  }
}
