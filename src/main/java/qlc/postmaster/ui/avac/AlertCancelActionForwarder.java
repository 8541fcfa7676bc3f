/*
 * Relays each action event unchanged to AlertSettingsDialog.onCancel, so the dialog's cancel
 * handling runs wherever this listener is attached.
 */
package qlc.postmaster.ui.avac;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AlertCancelActionForwarder implements ActionListener {
  private final AlertSettingsDialog target;

  AlertCancelActionForwarder(AlertSettingsDialog target) {
    this.target = target;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    target.onCancel(e);
  }
}
