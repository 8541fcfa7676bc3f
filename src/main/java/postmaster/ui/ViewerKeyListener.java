package postmaster.ui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 *
 * <p>Title: Viewer Key Listener Class</p>
 *
 * <p>Description: Listens for key events on the page viewer dialog</p>
 *
 */

class ViewerKeyListener extends KeyAdapter {

  private final PageViewerDialog target;

  /**
   * Constructor for the viewer key listener
   *
   * @param p the Page Viewer Dialog Object
   */
  ViewerKeyListener(PageViewerDialog p) {
    target = p;
  }

  /**
   * Method to handle the key pressed events
   *
   * @param e the Key Event
   */
  @Override
  public void keyPressed(KeyEvent e) {
    target.onEscapeKey(e);
  }
}
