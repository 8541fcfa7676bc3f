/*
 * Relays every action event it receives, unchanged, to saveSettings on the AccountDialog fixed at
 * construction, holding no other state.
 */
package postmaster.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AccountDialogFifthActionForwarder
  implements ActionListener
{
  AccountDialogFifthActionForwarder(AccountDialog accountdialog)
  {
    target = accountdialog;
  }

  public void actionPerformed(ActionEvent actionevent)
  {
    target.saveSettings(actionevent);
  }

  private final AccountDialog target;
}
