package postmaster.ui;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 *
 * <p>Title: Pane Resize Listener Class</p>
 *
 * <p>Description: Listens for resize events on the pane panel</p>
 *
 */

class PaneResizeListener extends ComponentAdapter {

  private final AccountDialog target;

  /**
   * Constructor for the pane resize listener
   *
   * @param a the Account Dialog Object
   */
  PaneResizeListener(AccountDialog a) {
    target = a;
  }

  /**
   * Method to handle the pane resize events
   *
   * @param e the Component Event
   */
  @Override
  public void componentResized(ComponentEvent e) {
    target.onResized(e);
  }
}
