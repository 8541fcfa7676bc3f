/*
 * Relays each action event unchanged to TabbedSettingsDialog.onApplyClicked, so the dialog's apply
 * handling runs wherever this listener is attached.
 */
package qlc.postmaster.ui.avac;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class TabbedApplyActionForwarder implements ActionListener {
  private final TabbedSettingsDialog target;

  TabbedApplyActionForwarder(TabbedSettingsDialog target) {
    this.target = target;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    target.onApplyClicked(e);
  }
}
