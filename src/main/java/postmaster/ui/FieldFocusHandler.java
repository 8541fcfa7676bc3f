package postmaster.ui;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/**
 *
 * <p>Title: Field Focus Event Handler Class</p>
 *
 * <p>Description: Handles focus gain events on the field
 *
 * </p>
 *
 */

class FieldFocusHandler extends FocusAdapter {

  private final LoginDialog target;

  /**
   * Constructor for the field focus handler
   *
   * @param log the Login Dialog Object
   */
  FieldFocusHandler(LoginDialog log) {
    target = log;
  }

  /**
   * Method to handle the focus gain events
   *
   * @param e the Focus Event
   */
  @Override
  public void focusGained(FocusEvent e) {
    target.onUserFieldFocusLost(e);
  }
}
