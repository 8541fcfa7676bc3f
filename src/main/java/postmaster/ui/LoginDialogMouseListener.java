package postmaster.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 *
 * <p>Title: Login Dialog Mouse Listener Class</p>
 *
 * <p>Description: Listens for mouse events on the login dialog</p>
 *
 */

class LoginDialogMouseListener extends MouseAdapter {

  private final LoginDialog target;

  /**
   * Constructor for the login dialog mouse listener
   *
   * @param l the Login Dialog Object
   */
  LoginDialogMouseListener(LoginDialog l) {
    target = l;
  }

  /**
   * Method to handle the mouse clicked events
   *
   * @param e the Mouse Event
   */
  @Override
  public void mouseClicked(MouseEvent e) {
    target.onMouseClicked(e);
  }

  /**
   * Method to handle the mouse exited events
   *
   * @param e the Mouse Event
   */
  @Override
  public void mouseExited(MouseEvent e) {
    target.onMouseExited(e);
  }
}
