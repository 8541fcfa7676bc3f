package postmaster.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 *
 * <p>Title: Tab3 Mouse Handler Class</p>
 *
 * <p>Description: Listens for mouse events on tab button 3 of the main frame</p>
 *
 */

class Tab3MouseHandler extends MouseAdapter {

  private final MainFrame target;

  /**
   * Constructor for the tab3 mouse handler
   *
   * @param m the Main Frame Object
   */
  Tab3MouseHandler(MainFrame m) {
    target = m;
  }

  /**
   * Method to handle the mouse entered events
   *
   * @param e the Mouse Event
   */
  @Override
  public void mouseEntered(MouseEvent e) {
    target.onTab3MouseEntered(e);
  }

  /**
   * Method to handle the mouse exited events
   *
   * @param e the Mouse Event
   */
  @Override
  public void mouseExited(MouseEvent e) {
    target.onTab3MouseExited(e);
  }
}
