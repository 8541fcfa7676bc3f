/*
 * Relays each action event unchanged to MessageDialog.onLastClick, so the dialog's last-message
 * handling runs wherever this listener is attached.
 */
package qlc.postmaster.ui.avac;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class LastMessageActionForwarder implements ActionListener {
  private final MessageDialog target;

  LastMessageActionForwarder(MessageDialog target) {
    this.target = target;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    target.onLastClick(e);
  }
}
