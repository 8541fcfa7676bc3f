package postmaster.ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 *
 * <p>Title: Window Close Listener2 Class</p>
 *
 * <p>Description: Listens for window events on the setup frame</p>
 *
 */

class WindowCloseListener2 extends WindowAdapter {

  private final SetupFrame target;

  /**
   * Constructor for the window close listener2
   *
   * @param s the Setup Frame Object
   */
  WindowCloseListener2(SetupFrame s) {
    target = s;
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

  /**
   * Method to handle the window activated events
   *
   * @param e the Window Event
   */
  @Override
  public void windowActivated(WindowEvent e) {
    target.onWindowActivated(e);
  }
}
