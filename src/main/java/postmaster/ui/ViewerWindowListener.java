package postmaster.ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 *
 * <p>Title: Viewer Window Listener Class</p>
 *
 * <p>Description: Listens for window closing events on the page viewer dialog</p>
 *
 */

class ViewerWindowListener extends WindowAdapter {

  private final PageViewerDialog target;

  /**
   * Constructor for the viewer window listener
   *
   * @param p the Page Viewer Dialog Object
   */
  ViewerWindowListener(PageViewerDialog p) {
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
