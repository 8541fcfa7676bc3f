package postmaster.ui;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 *
 * <p>Title: Message Resize Listener Class</p>
 *
 * <p>Description: Listens for resize events on the message dialog</p>
 *
 */

class MessageResizeListener extends ComponentAdapter {

  private final MessageDialog2 target;

  /**
   * Constructor for the message resize listener
   *
   * @param m the Message Dialog2 Object
   */
  MessageResizeListener(MessageDialog2 m) {
    target = m;
  }

  /**
   * Method to handle the component resized events
   *
   * @param e the Component Event
   */
  @Override
  public void componentResized(ComponentEvent e) {
    target.onResized(e);
  }
}
