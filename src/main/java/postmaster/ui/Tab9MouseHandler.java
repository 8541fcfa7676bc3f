package postmaster.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 *
 * <p>Title: Tab9 Mouse Handler Class</p>
 *
 * <p>Description: Listens for mouse events on tab button 9 of the main frame</p>
 *
 */

class Tab9MouseHandler extends MouseAdapter {

  private final MainFrame target;

  /**
   * Constructor for the tab9 mouse handler
   *
   * @param m the Main Frame Object
   */
  Tab9MouseHandler(MainFrame m) {
    target = m;
  }

  /**
   * Method to handle the mouse entered events
   *
   * @param e the Mouse Event
   */
  @Override
  public void mouseEntered(MouseEvent e) {
    target.onTab9MouseEntered(e);
  }

  /**
   * Method to handle the mouse exited events
   *
   * @param e the Mouse Event
   */
  @Override
  public void mouseExited(MouseEvent e) {
    target.onTab9MouseExited(e);
  }
}
