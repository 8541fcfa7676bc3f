package postmaster.ui;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/**
 *
 * <p>Title: Shown Focus Listener Class</p>
 *
 * <p>Description: Listen for focus gain events on the first field
 *
 * </p>
 *
 */

class ShownFocusListener extends FocusAdapter {

  private final SetupFrame target;

  /**
   * Constructor for the shown focus listener
   *
   * @param s the Setup Frame Object
   */
  ShownFocusListener(SetupFrame s) {
    target = s;
  }

  /**
   * Method to handle the focus gain events
   *
   * @param e the Focus Event
   */
  @Override
  public void focusGained(FocusEvent e) {
    target.onProtocolFocus(e);
  }
}
