package postmaster.ui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 *
 * <p>Title: Login Dialog Key Listener Class</p>
 *
 * <p>Description: Listens for key events on the login dialog</p>
 *
 */

class LoginDialogKeyListener extends KeyAdapter {

  private final LoginDialog target;

  /**
   * Constructor for the login dialog key listener
   *
   * @param l the Login Dialog Object
   */
  LoginDialogKeyListener(LoginDialog l) {
    target = l;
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

  /**
   * Method to handle the key released events
   *
   * @param e the Key Event
   */
  @Override
  public void keyReleased(KeyEvent e) {
    target.onKeyReleased(e);
  }

  /**
   * Method to handle the key typed events
   *
   * @param e the Key Event
   */
  @Override
  public void keyTyped(KeyEvent e) {
    target.onKeyTyped(e);
  }
}
