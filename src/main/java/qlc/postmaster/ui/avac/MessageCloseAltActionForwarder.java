/*
 * Relays each action event unchanged to MessageDialog.onCloseClick, the same handler
 * MessageCloseActionForwarder calls, so both routes close alike.
 */
package qlc.postmaster.ui.avac;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MessageCloseAltActionForwarder implements ActionListener {
  private final MessageDialog target;

  MessageCloseAltActionForwarder(MessageDialog target) {
    this.target = target;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    target.onCloseClick(e);
  }
}
