package postmaster.ui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 *
 * <p>Title: Options Key Listener Class</p>
 *
 * <p>Description: Listens for key events on the options dialog</p>
 *
 */

class OptionsKeyListener extends KeyAdapter {

  private final OptionsDialog target;

  /**
   * Constructor for the options key listener
   *
   * @param o the Options Dialog Object
   */
  OptionsKeyListener(OptionsDialog o) {
    target = o;
  }

  /**
   * Method to handle the key pressed events
   *
   * @param e the Key Event
   */
  @Override
  public void keyPressed(KeyEvent e) {
    target.onKeyPressed(e);
  }
}
