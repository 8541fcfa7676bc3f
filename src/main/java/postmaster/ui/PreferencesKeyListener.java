package postmaster.ui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 *
 * <p>Title: Preferences Key Listener Class</p>
 *
 * <p>Description: Listens for key events on the preferences dialog</p>
 *
 */

class PreferencesKeyListener extends KeyAdapter {

  private final PreferencesDialog target;

  /**
   * Constructor for the preferences key listener
   *
   * @param p the Preferences Dialog Object
   */
  PreferencesKeyListener(PreferencesDialog p) {
    target = p;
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
