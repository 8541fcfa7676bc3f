package postmaster.ui;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 *
 * <p>Title: Dialog Resize Listener2 Class</p>
 *
 * <p>Description: Listens for resize events on the message dialog</p>
 *
 */

class DialogResizeListener2 extends ComponentAdapter {

  private final MessageDialog3 target;

  /**
   * Constructor for the dialog resize listener2
   *
   * @param m the Message Dialog3 Object
   */
  DialogResizeListener2(MessageDialog3 m) {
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
