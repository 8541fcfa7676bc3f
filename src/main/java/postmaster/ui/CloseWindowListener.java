package postmaster.ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 *
 * <p>Title: Close Window Listener Class</p>
 *
 * <p>Description: Listens for window closing events on the mail list dialog</p>
 *
 */

class CloseWindowListener extends WindowAdapter {

  private final MailListDialog target;

  /**
   * Constructor for the close window listener
   *
   * @param m the Mail List Dialog Object
   */
  CloseWindowListener(MailListDialog m) {
    target = m;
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
