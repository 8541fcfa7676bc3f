/*
 * Hands each action event straight to removeLeftItem on the AccountDialog given at construction;
 * the event object passes through untouched.
 */
package postmaster.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AccountDialogFirstActionForwarder
  implements ActionListener
{
  AccountDialogFirstActionForwarder(AccountDialog accountdialog)
  {
    target = accountdialog;
  }

  public void actionPerformed(ActionEvent actionevent)
  {
    target.removeLeftItem(actionevent);
  }

  private final AccountDialog target;
}
