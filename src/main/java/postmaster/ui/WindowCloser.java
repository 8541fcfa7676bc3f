package postmaster.ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 *
 * <p>Title: Window Closer Class</p>
 *
 * <p>Description: Listens for window closing events on the message dialog</p>
 *
 */

class WindowCloser extends WindowAdapter {

  private final MessageDialog target;

  /**
   * Constructor for the window closer
   *
   * @param m the Message Dialog Object
   */
  WindowCloser(MessageDialog m) {
    target = m;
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
