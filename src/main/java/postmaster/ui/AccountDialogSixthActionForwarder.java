/*
 * Relays every action event it receives to cancel on the AccountDialog captured by the
 * constructor, keeping no other state.
 */
package postmaster.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AccountDialogSixthActionForwarder
  implements ActionListener
{
  AccountDialogSixthActionForwarder(AccountDialog accountdialog)
  {
    target = accountdialog;
  }

  public void actionPerformed(ActionEvent actionevent)
  {
    target.cancel(actionevent);
  }

  private final AccountDialog target;
}
