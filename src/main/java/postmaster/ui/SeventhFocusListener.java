package postmaster.ui;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/**
 *
 * <p>Title: Seventh Focus Listener Class</p>
 *
 * <p>Description: Listen for focus gain events on the seventh field
 *
 * </p>
 *
 */

class SeventhFocusListener extends FocusAdapter {

  private final SetupFrame target;

  /**
   * Constructor for the seventh focus listener
   *
   * @param s the Setup Frame Object
   */
  SeventhFocusListener(SetupFrame s) {
    target = s;
  }

  /**
   * Method to handle the focus gain events
   *
   * @param e the Focus Event
   */
  @Override
  public void focusGained(FocusEvent e) {
    target.onModeFocus(e);
  }
}
