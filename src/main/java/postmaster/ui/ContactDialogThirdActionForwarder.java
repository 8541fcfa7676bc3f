/*
 * Relays every action event it receives to addEmail on the ContactDialog captured by the
 * constructor, keeping no other state.
 */
package postmaster.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ContactDialogThirdActionForwarder
  implements ActionListener
{
  ContactDialogThirdActionForwarder(ContactDialog contactdialog)
  {
    target = contactdialog;
  }

  public void actionPerformed(ActionEvent actionevent)
  {
    target.addEmail(actionevent);
  }

  private final ContactDialog target;
}
