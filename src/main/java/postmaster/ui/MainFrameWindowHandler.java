package postmaster.ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 *
 * <p>Title: Main Frame Window Handler Class</p>
 *
 * <p>Description: Listens for window events on the main frame</p>
 *
 */

class MainFrameWindowHandler extends WindowAdapter {

  private final MainFrame target;

  /**
   * Constructor for the main frame window handler
   *
   * @param m the Main Frame Object
   */
  MainFrameWindowHandler(MainFrame m) {
    target = m;
  }

  /**
   * Method to handle the window opened events
   *
   * @param e the Window Event
   */
  @Override
  public void windowOpened(WindowEvent e) {
    target.onWindowOpened(e);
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

  /**
   * Method to handle the window activated events
   *
   * @param e the Window Event
   */
  @Override
  public void windowActivated(WindowEvent e) {
    target.onWindowActivated(e);
  }
}
