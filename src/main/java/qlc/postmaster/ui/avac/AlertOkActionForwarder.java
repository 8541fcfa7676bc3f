/*
 * Relays each action event unchanged to AlertSettingsDialog.onOk, so the dialog's OK handling runs
 * wherever this listener is attached.
 */
package qlc.postmaster.ui.avac;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AlertOkActionForwarder implements ActionListener {
  private final AlertSettingsDialog target;

  AlertOkActionForwarder(AlertSettingsDialog target) {
    this.target = target;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    target.onOk(e);
  }
}
