/*
 * Hands each action event straight to addLoginItem on the AccountDialog given at construction; the
 * event object passes through untouched.
 */
package postmaster.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AccountDialogSecondActionForwarder
  implements ActionListener
{
  AccountDialogSecondActionForwarder(AccountDialog accountdialog)
  {
    target = accountdialog;
  }

  public void actionPerformed(ActionEvent actionevent)
  {
    target.addLoginItem(actionevent);
  }

  private final AccountDialog target;
}
