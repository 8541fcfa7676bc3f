package postmaster.ui;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 *
 * <p>Title: Shown Listener Class</p>
 *
 * <p>Description: Listens for shown events on the setup frame</p>
 *
 */

class ShownListener extends ComponentAdapter {

  private final SetupFrame target;

  /**
   * Constructor for the shown listener
   *
   * @param s the Setup Frame Object
   */
  ShownListener(SetupFrame s) {
    target = s;
  }

  /**
   * Method to handle the shown events
   *
   * @param e the Component Event
   */
  @Override
  public void componentShown(ComponentEvent e) {
    target.onComponentChanged(e);
  }
}
