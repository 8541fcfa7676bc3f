/*
 * Hands each action event straight to addEmailItem on the AccountDialog given at construction; the
 * event object passes through untouched.
 */
package postmaster.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AccountDialogThirdActionForwarder
  implements ActionListener
{
  AccountDialogThirdActionForwarder(AccountDialog accountdialog)
  {
    target = accountdialog;
  }

  public void actionPerformed(ActionEvent actionevent)
  {
    target.addEmailItem(actionevent);
  }

  private final AccountDialog target;
}
