package postmaster.ui;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 *
 * <p>Title: Options Resize Listener Class</p>
 *
 * <p>Description: Listens for resize events on the options dialog</p>
 *
 */

class OptionsResizeListener extends ComponentAdapter {

  private final OptionsDialog target;

  /**
   * Constructor for the options resize listener
   *
   * @param o the Options Dialog Object
   */
  OptionsResizeListener(OptionsDialog o) {
    target = o;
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
