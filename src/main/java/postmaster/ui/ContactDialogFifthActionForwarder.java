/*
 * Relays every action event it receives to cancel on the ContactDialog captured by the
 * constructor, keeping no other state.
 */
package postmaster.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ContactDialogFifthActionForwarder
  implements ActionListener
{
  ContactDialogFifthActionForwarder(ContactDialog contactdialog)
  {
    target = contactdialog;
  }

  public void actionPerformed(ActionEvent actionevent)
  {
    target.cancel(actionevent);
  }

  private final ContactDialog target;
}
