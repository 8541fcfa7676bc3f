package postmaster.ui;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/**
 *
 * <p>Title: Second Focus Listener Class</p>
 *
 * <p>Description: Listen for focus gain events on the second field
 *
 * </p>
 *
 */

class SecondFocusListener extends FocusAdapter {

  private final SetupFrame target;

  /**
   * Constructor for the second focus listener
   *
   * @param s the Setup Frame Object
   */
  SecondFocusListener(SetupFrame s) {
    target = s;
  }

  /**
   * Method to handle the focus gain events
   *
   * @param e the Focus Event
   */
  @Override
  public void focusGained(FocusEvent e) {
    target.onFolderFocus(e);
  }
}
