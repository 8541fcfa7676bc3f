package postmaster.ui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 *
 * <p>Title: Ep Key Listener Class</p>
 *
 * <p>Description: Listens for key events on the account dialog</p>
 *
 */

class EpKeyListener extends KeyAdapter {

  private final AccountDialog target;

  /**
   * Constructor for the ep key listener
   *
   * @param a the Account Dialog Object
   */
  EpKeyListener(AccountDialog a) {
    target = a;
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
