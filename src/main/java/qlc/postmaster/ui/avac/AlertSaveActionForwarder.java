/*
 * Relays each action event unchanged to AlertSettingsPanel.onSave, so the panel's save handling
 * runs wherever this listener is attached.
 */
package qlc.postmaster.ui.avac;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AlertSaveActionForwarder implements ActionListener {
  private final AlertSettingsPanel target;

  AlertSaveActionForwarder(AlertSettingsPanel target) {
    this.target = target;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    target.onSave(e);
  }
}
