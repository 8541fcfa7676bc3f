/*
 * Relays each action event unchanged to AlertSettingsDialog.onApply, so the dialog's apply
 * handling runs wherever the listener is registered.
 */
package qlc.postmaster.ui.avac;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AlertApplyActionForwarder implements ActionListener {
  private final AlertSettingsDialog target;

  AlertApplyActionForwarder(AlertSettingsDialog target) {
    this.target = target;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    target.onApply(e);
  }
}
