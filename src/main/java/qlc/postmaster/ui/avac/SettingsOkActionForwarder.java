/*
 * Relays each action event unchanged to SettingsPanel.onOkAction, so the panel's OK handling runs
 * wherever this listener is attached.
 */
package qlc.postmaster.ui.avac;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SettingsOkActionForwarder implements ActionListener {
  private final SettingsPanel target;

  SettingsOkActionForwarder(SettingsPanel target) {
    this.target = target;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    target.onOkAction(e);
  }
}
