/*
 * Hands each action event straight to removeSelectedLogin on the ContactDialog given at
 * construction; the event object passes through untouched.
 */
package postmaster.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ContactDialogFirstActionForwarder
  implements ActionListener
{
  ContactDialogFirstActionForwarder(ContactDialog contactdialog)
  {
    target = contactdialog;
  }

  public void actionPerformed(ActionEvent actionevent)
  {
    target.removeSelectedLogin(actionevent);
  }

  private final ContactDialog target;
}
