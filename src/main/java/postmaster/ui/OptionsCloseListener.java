package postmaster.ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 *
 * <p>Title: Options Close Listener Class</p>
 *
 * <p>Description: Listens for window closing events on the options dialog</p>
 *
 */

class OptionsCloseListener extends WindowAdapter {

  private final OptionsDialog target;

  /**
   * Constructor for the options close listener
   *
   * @param o the Options Dialog Object
   */
  OptionsCloseListener(OptionsDialog o) {
    target = o;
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
