package postmaster.ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 *
 * <p>Title: Message Window Listener Class</p>
 *
 * <p>Description: Listens for window closing events on the message dialog</p>
 *
 */

class MessageWindowListener extends WindowAdapter {

  private final MessageDialog2 target;

  /**
   * Constructor for the message window listener
   *
   * @param m the Message Dialog2 Object
   */
  MessageWindowListener(MessageDialog2 m) {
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
