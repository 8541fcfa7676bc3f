package postmaster.ui;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/**
 *
 * <p>Title: Window Focus Lost Listener Class</p>
 *
 * <p>Description: Listens for focus lost events on the window panel</p>
 *
 */

class WindowFocusLostListener extends FocusAdapter {

  private final ContactDialog target;

  /**
   * Constructor for the focus lost listener
   *
   * @param w the Contact Dialog Object
   */
  WindowFocusLostListener(ContactDialog w) {
    target = w;
  }

  /**
   * Method to handle the focus lost events
   *
   * @param e the Focus Event
   */
  @Override
  public void focusLost(FocusEvent e) {
    target.onFocusLost(e);
  }
}
