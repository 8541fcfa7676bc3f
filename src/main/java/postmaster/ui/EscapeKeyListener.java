package postmaster.ui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 *
 * <p>Title: Escape Key Listener Class</p>
 *
 * <p>Description: Listens for key events on the contact dialog and on the
 * program dialog</p>
 *
 */

class EscapeKeyListener extends KeyAdapter {

  private final ContactDialog contactTarget;
  private final ProgramDialog programTarget;

  /**
   * Constructor for the escape key listener of the contact dialog
   *
   * @param c the Contact Dialog Object
   */
  EscapeKeyListener(ContactDialog c) {
    contactTarget = c;
    programTarget = null;
  }

  /**
   * Constructor for the escape key listener of the program dialog
   *
   * @param p the Program Dialog Object
   */
  EscapeKeyListener(ProgramDialog p) {
    contactTarget = null;
    programTarget = p;
  }

  /**
   * Method to handle the key pressed events
   *
   * @param e the Key Event
   */
  @Override
  public void keyPressed(KeyEvent e) {
    if (contactTarget != null) {
      contactTarget.onKeyPressed(e);
    } else {
      programTarget.onEscapeKey(e);
    }
  }
}
