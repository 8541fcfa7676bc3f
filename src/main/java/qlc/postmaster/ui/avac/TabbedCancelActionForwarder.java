/*
 * Relays each action event unchanged to TabbedSettingsDialog.onCancelClicked, so the dialog's
 * cancel handling runs wherever this listener is attached.
 */
package qlc.postmaster.ui.avac;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class TabbedCancelActionForwarder implements ActionListener {
  private final TabbedSettingsDialog target;

  TabbedCancelActionForwarder(TabbedSettingsDialog target) {
    this.target = target;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    target.onCancelClicked(e);
  }
}
