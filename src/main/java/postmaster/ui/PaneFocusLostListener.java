package postmaster.ui;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/**
 *
 * <p>Title: Pane Focus Lost Listener Class</p>
 *
 * <p>Description: Listens for focus lost events on the pane panel</p>
 *
 */

class PaneFocusLostListener extends FocusAdapter {

  private final AccountDialog target;

  /**
   * Constructor for the focus lost listener
   *
   * @param a the Account Dialog Object
   */
  PaneFocusLostListener(AccountDialog a) {
    target = a;
  }

  /**
   * Method to handle the focus lost events
   *
   * @param e the Focus Event
   */
  @Override
  public void focusLost(FocusEvent e) {
    target.lowercaseLogin(e);
  }
}
