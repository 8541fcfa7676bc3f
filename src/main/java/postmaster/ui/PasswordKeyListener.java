package postmaster.ui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 *
 * <p>Title: Password Key Listener Class</p>
 *
 * <p>Description: Listens for key events on the password field</p>
 *
 */

class PasswordKeyListener extends KeyAdapter {

  private final LoginDialog target;

  /**
   * Constructor for the password key listener
   *
   * @param l the Login Dialog Object
   */
  PasswordKeyListener(LoginDialog l) {
    target = l;
  }

  /**
   * Method to handle the key pressed events
   *
   * @param e the Key Event
   */
  @Override
  public void keyPressed(KeyEvent e) {
    target.onEnterOrEscape(e);
  }
}
