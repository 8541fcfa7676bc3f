/*
 * Forwards each action event to the ExitConfirmDialog it was built with by calling onExitClicked,
 * which leaves the exit handling to that dialog.
 */
package postmaster.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// Referenced classes of package qlc.postmaster:
//            ExitConfirmDialog

class MainControllerActionListener
    implements ActionListener {

  private final ExitConfirmDialog owner;

  MainControllerActionListener(ExitConfirmDialog owner) {
    this.owner = owner;
  }

  public void actionPerformed(ActionEvent event) {
    owner.onExitClicked(event);
  }
}
