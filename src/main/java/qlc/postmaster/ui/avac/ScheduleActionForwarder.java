/*
 * Relays each action event unchanged to AvAcSettingsPanel.openScheduleDialog, so the panel opens
 * its schedule dialog wherever this listener is attached.
 */
package qlc.postmaster.ui.avac;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ScheduleActionForwarder implements ActionListener {
  private final AvAcSettingsPanel target;

  ScheduleActionForwarder(AvAcSettingsPanel target) {
    this.target = target;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    target.openScheduleDialog(e);
  }
}
