package postmaster.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 *
 * <p>Title: Table Header Mouse Listener Class</p>
 *
 * <p>Description: Listens for clicks on the mail list table header</p>
 *
 */

class TableHeaderMouseListener extends MouseAdapter {

  private final MailListDialog target;

  /**
   * Constructor for the table header mouse listener
   *
   * @param m the Mail List Dialog Object
   */
  TableHeaderMouseListener(MailListDialog m) {
    target = m;
  }

  /**
   * Method to handle the mouse clicked events
   *
   * @param e the Mouse Event
   */
  @Override
  public void mouseClicked(MouseEvent e) {
    target.onHeaderClicked(e);
  }
}
