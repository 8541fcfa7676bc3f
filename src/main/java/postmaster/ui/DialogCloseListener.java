package postmaster.ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 *
 * <p>Title: Dialog Close Listener Class</p>
 *
 * <p>Description: Listens for window closing events on the message dialog</p>
 *
 */

class DialogCloseListener extends WindowAdapter {

  private final MessageDialog3 target;

  /**
   * Constructor for the dialog close listener
   *
   * @param m the Message Dialog3 Object
   */
  DialogCloseListener(MessageDialog3 m) {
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
