/*
 * Hands each action event straight to removeRightItem on the AccountDialog given at construction;
 * the event object passes through untouched.
 */
package postmaster.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AccountDialogFourthActionForwarder
  implements ActionListener
{
  AccountDialogFourthActionForwarder(AccountDialog accountdialog)
  {
    target = accountdialog;
  }

  public void actionPerformed(ActionEvent actionevent)
  {
    target.removeRightItem(actionevent);
  }

  private final AccountDialog target;
}
