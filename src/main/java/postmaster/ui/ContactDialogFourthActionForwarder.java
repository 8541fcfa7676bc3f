/*
 * Hands each action event straight to saveRecord on the ContactDialog given at construction; the
 * event object passes through untouched.
 */
package postmaster.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ContactDialogFourthActionForwarder
  implements ActionListener
{
  ContactDialogFourthActionForwarder(ContactDialog contactdialog)
  {
    target = contactdialog;
  }

  public void actionPerformed(ActionEvent actionevent)
  {
    target.saveRecord(actionevent);
  }

  private final ContactDialog target;
}
