package postmaster.ui;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/**
 *
 * <p>Title: Third Focus Listener Class</p>
 *
 * <p>Description: Listen for focus gain events on the third field
 *
 * </p>
 *
 */

class ThirdFocusListener extends FocusAdapter {

  private final SetupFrame target;

  /**
   * Constructor for the third focus listener
   *
   * @param s the Setup Frame Object
   */
  ThirdFocusListener(SetupFrame s) {
    target = s;
  }

  /**
   * Method to handle the focus gain events
   *
   * @param e the Focus Event
   */
  @Override
  public void focusGained(FocusEvent e) {
    target.onDomainFocus(e);
  }
}
