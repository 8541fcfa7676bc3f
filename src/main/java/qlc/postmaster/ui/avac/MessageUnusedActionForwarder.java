/*
 * Relays each action event unchanged to MessageDialog.onUnusedClick, so that handler runs wherever
 * this listener is attached to a control.
 */
package qlc.postmaster.ui.avac;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MessageUnusedActionForwarder implements ActionListener {
  private final MessageDialog target;

  MessageUnusedActionForwarder(MessageDialog target) {
    this.target = target;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    target.onUnusedClick(e);
  }
}
