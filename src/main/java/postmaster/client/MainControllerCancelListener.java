/*
 * Forwards action events to ExitConfirmDialog.onCancelClicked; it pairs with
 * MainControllerActionListener, which routes to the same dialog's exit handler.
 */
package postmaster.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MainControllerCancelListener
    implements ActionListener {

  private final ExitConfirmDialog owner;

  MainControllerCancelListener(ExitConfirmDialog owner) {
    this.owner = owner;
  }

  public void actionPerformed(ActionEvent event) {
    owner.onCancelClicked(event);
  }
}
