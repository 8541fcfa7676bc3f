package postmaster.ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 *
 * <p>Title: Window Close Listener Class</p>
 *
 * <p>Description: Listens for window closing events on the contact dialog</p>
 *
 */

class WindowCloseListener extends WindowAdapter {

  private final ContactDialog target;

  /**
   * Constructor for the window close listener
   *
   * @param c the Contact Dialog Object
   */
  WindowCloseListener(ContactDialog c) {
    target = c;
  }

  /**
   * Method to handle the window closing events
   *
   * @param e the Window Event
   */
  @Override
  public void windowClosing(WindowEvent e) {
    target.onWindowClosing(e);
  }
}
