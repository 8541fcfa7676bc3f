package postmaster.ui;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 *
 * <p>Title: View Resize Listener Class</p>
 *
 * <p>Description: Listens for resize events on the view panel</p>
 *
 */

class ViewResizeListener extends ComponentAdapter {

  private final OptionsDialog2 target;

  /**
   * Constructor for the view resize listener
   *
   * @param opt the Options Object
   */
  ViewResizeListener(OptionsDialog2 opt) {
    target = opt;
  }

  /**
   * Method to handle the view resize events
   *
   * @param e the Component Event
   */
  @Override
  public void componentResized(ComponentEvent e) {
    target.onResized(e);
  }
}
