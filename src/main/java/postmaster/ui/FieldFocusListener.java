package postmaster.ui;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/**
 *
 * <p>Title: Field Focus Listener Class</p>
 *
 * <p>Description: Listens for focus gain events on the field
 *
 * </p>
 *
 */

class FieldFocusListener extends FocusAdapter {

  private final LoginDialog target;

  /**
   * Constructor for the field focus listener
   *
   * @param log the Login Dialog Object
   */
  FieldFocusListener(LoginDialog log) {
    target = log;
  }

  /**
   * Method to handle the focus gain events
   *
   * @param e the Focus Event
   */
  @Override
  public void focusGained(FocusEvent e) {
    target.onUserFieldFocusGained(e);
  }
}
