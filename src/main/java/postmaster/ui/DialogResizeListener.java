package postmaster.ui;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 *
 * <p>Title: Dialog Resize Listener Class</p>
 *
 * <p>Description: Listens for resize events on the mail list dialog</p>
 *
 */

class DialogResizeListener extends ComponentAdapter {

  private final MailListDialog target;

  /**
   * Constructor for the dialog resize listener
   *
   * @param m the Mail List Dialog Object
   */
  DialogResizeListener(MailListDialog m) {
    target = m;
  }

  /**
   * Method to handle the component resized events
   *
   * @param e the Component Event
   */
  @Override
  public void componentResized(ComponentEvent e) {
    target.onResized(e);
  }
}
