/*
 * Relays each action event unchanged to AvAcSettingsPanel.onReturn, so the panel's return handling
 * runs wherever this listener is attached.
 */
package qlc.postmaster.ui.avac;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ReturnActionForwarder implements ActionListener {
  private final AvAcSettingsPanel target;

  ReturnActionForwarder(AvAcSettingsPanel target) {
    this.target = target;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    target.onReturn(e);
  }
}
