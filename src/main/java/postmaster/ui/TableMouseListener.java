package postmaster.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 *
 * <p>Title: Table Mouse Listener Class</p>
 *
 * <p>Description: Listens for double clicks on the mail list table</p>
 *
 */

class TableMouseListener extends MouseAdapter {

  private final MailListDialog target;

  /**
   * Constructor for the table mouse listener
   *
   * @param m the Mail List Dialog Object
   */
  TableMouseListener(MailListDialog m) {
    target = m;
  }

  /**
   * Method to handle the mouse clicked events
   *
   * @param e the Mouse Event
   */
  @Override
  public void mouseClicked(MouseEvent e) {
    if (e.getClickCount() == 2) {
      target.onTableDoubleClicked(e);
    }
  }
}
