/*
 * Forwards action events to MessageDialog.onActionClicked, so the dialog handles the activation of
 * its own control.
 */
package postmaster.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MessageDialogActionListener
    implements ActionListener {

  private final MessageDialog owner;

  MessageDialogActionListener(MessageDialog owner) {
    this.owner = owner;
  }

  public void actionPerformed(ActionEvent event) {
    owner.onActionClicked(event);
  }
}
