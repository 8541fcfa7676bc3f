package postmaster.ui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 *
 * <p>Title: Tab Key Listener Class</p>
 *
 * <p>Description: Listens for key events on the program dialog tabs</p>
 *
 */

class TabKeyListener extends KeyAdapter {

  private final ProgramDialog target;

  /**
   * Constructor for the tab key listener
   *
   * @param p the Program Dialog Object
   */
  TabKeyListener(ProgramDialog p) {
    target = p;
  }

  /**
   * Method to handle the key pressed events
   *
   * @param e the Key Event
   */
  @Override
  public void keyPressed(KeyEvent e) {
    target.onEscapeKeyAlt(e);
  }
}
