/*
 * Relays each action event unchanged to MessageDialog.onPreviousClick, so the dialog's
 * previous-message handling runs wherever this listener is attached.
 */
package qlc.postmaster.ui.avac;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PreviousMessageActionForwarder implements ActionListener {
  private final MessageDialog target;

  PreviousMessageActionForwarder(MessageDialog target) {
    this.target = target;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    target.onPreviousClick(e);
  }
}
