/*
 * Relays each action event unchanged to TabbedSettingsDialog.onOkClicked, so the dialog's OK
 * handling runs wherever this listener is attached.
 */
package qlc.postmaster.ui.avac;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class TabbedOkActionForwarder implements ActionListener {
  private final TabbedSettingsDialog target;

  TabbedOkActionForwarder(TabbedSettingsDialog target) {
    this.target = target;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    target.onOkClicked(e);
  }
}
