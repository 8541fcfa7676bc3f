package postmaster.ui;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 *
 * <p>Title: Window Resize Listener Class</p>
 *
 * <p>Description: Listens for resize events on the window panel</p>
 *
 */

class WindowResizeListener extends ComponentAdapter {

  private final ContactDialog target;

  /**
   * Constructor for the window resize listener
   *
   * @param con the Contact Dialog Object
   */
  WindowResizeListener(ContactDialog con) {
    target = con;
  }

  /**
   * Method to handle the window resize events
   *
   * @param e the Component Event
   */
  @Override
  public void componentResized(ComponentEvent e) {
    target.onComponentResized(e);
  }
}
