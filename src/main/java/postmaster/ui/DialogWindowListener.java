package postmaster.ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 *
 * <p>Title: Dialog Window Listener Class</p>
 *
 * <p>Description: Listens for window events on the account dialog (closed)
 * and on the program dialog (closing)</p>
 *
 */

class DialogWindowListener extends WindowAdapter {

  private final AccountDialog accountTarget;
  private final ProgramDialog programTarget;

  /**
   * Constructor for the dialog window listener of the account dialog
   *
   * @param a the Account Dialog Object
   */
  DialogWindowListener(AccountDialog a) {
    accountTarget = a;
    programTarget = null;
  }

  /**
   * Constructor for the dialog window listener of the program dialog
   *
   * @param p the Program Dialog Object
   */
  DialogWindowListener(ProgramDialog p) {
    accountTarget = null;
    programTarget = p;
  }

  /**
   * Method to handle the window closed events
   *
   * @param e the Window Event
   */
  @Override
  public void windowClosed(WindowEvent e) {
    if (accountTarget != null) {
      accountTarget.onWindowClosed(e);
    }
  }

  /**
   * Method to handle the window closing events
   *
   * @param e the Window Event
   */
  @Override
  public void windowClosing(WindowEvent e) {
    if (programTarget != null) {
      programTarget.onWindowClosing(e);
    }
  }
}
