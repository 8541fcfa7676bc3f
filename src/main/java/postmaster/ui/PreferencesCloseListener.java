package postmaster.ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 *
 * <p>Title: Preferences Close Listener Class</p>
 *
 * <p>Description: Listens for window closing events on the preferences dialog</p>
 *
 */

class PreferencesCloseListener extends WindowAdapter {

  private final PreferencesDialog target;

  /**
   * Constructor for the preferences close listener
   *
   * @param p the Preferences Dialog Object
   */
  PreferencesCloseListener(PreferencesDialog p) {
    target = p;
  }

  /**
   * Method to handle the window closing events
   *
   * @param e the Window Event
   */
  @Override
  public void windowClosing(WindowEvent e) {
    target.onWindowClosing(e);
  }
}
