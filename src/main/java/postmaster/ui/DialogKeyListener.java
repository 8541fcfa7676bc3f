package postmaster.ui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 *
 * <p>Title: Dialog Key Listener Class</p>
 *
 * <p>Description: Listens for key events on the mail list dialog</p>
 *
 */

class DialogKeyListener extends KeyAdapter {

  private final MailListDialog target;

  /**
   * Constructor for the dialog key listener
   *
   * @param m the Mail List Dialog Object
   */
  DialogKeyListener(MailListDialog m) {
    target = m;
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
