/*
 * Hands each action event straight to removeSelectedEmail on the ContactDialog given at
 * construction; the event object passes through untouched.
 */
package postmaster.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ContactDialogSecondActionForwarder
  implements ActionListener
{
  ContactDialogSecondActionForwarder(ContactDialog contactdialog)
  {
    target = contactdialog;
  }

  public void actionPerformed(ActionEvent actionevent)
  {
    target.removeSelectedEmail(actionevent);
  }

  private final ContactDialog target;
}
