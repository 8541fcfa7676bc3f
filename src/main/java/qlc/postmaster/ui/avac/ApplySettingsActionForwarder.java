/*
 * Relays each action event unchanged to AvAcSettingsPanel.applySettings, so the panel applies
 * settings wherever this listener is attached to a control.
 */
package qlc.postmaster.ui.avac;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ApplySettingsActionForwarder implements ActionListener {
  private final AvAcSettingsPanel target;

  ApplySettingsActionForwarder(AvAcSettingsPanel target) {
    this.target = target;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    target.applySettings(e);
  }
}
