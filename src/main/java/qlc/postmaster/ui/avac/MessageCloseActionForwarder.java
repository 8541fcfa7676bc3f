/*
 * Relays each action event unchanged to MessageDialog.onCloseClick, so the dialog's close handling
 * runs wherever this listener is attached.
 */
package qlc.postmaster.ui.avac;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MessageCloseActionForwarder implements ActionListener {
  private final MessageDialog target;

  MessageCloseActionForwarder(MessageDialog target) {
    this.target = target;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    target.onCloseClick(e);
  }
}
