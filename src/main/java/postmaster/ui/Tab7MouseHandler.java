package postmaster.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 *
 * <p>Title: Tab7 Mouse Handler Class</p>
 *
 * <p>Description: Listens for mouse events on tab button 7 of the main frame</p>
 *
 */

class Tab7MouseHandler extends MouseAdapter {

  private final MainFrame target;

  /**
   * Constructor for the tab7 mouse handler
   *
   * @param m the Main Frame Object
   */
  Tab7MouseHandler(MainFrame m) {
    target = m;
  }

  /**
   * Method to handle the mouse entered events
   *
   * @param e the Mouse Event
   */
  @Override
  public void mouseEntered(MouseEvent e) {
    target.onTab7MouseEntered(e);
  }

  /**
   * Method to handle the mouse exited events
   *
   * @param e the Mouse Event
   */
  @Override
  public void mouseExited(MouseEvent e) {
    target.onTab7MouseExited(e);
  }
}
