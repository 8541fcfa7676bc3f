/*
 * Relays each action event unchanged to StatsDialog.onCancel, so the dialog's cancel handling runs
 * wherever this listener is attached.
 */
package qlc.postmaster.ui.avac;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class StatsCancelActionForwarder implements ActionListener {
  private final StatsDialog target;

  StatsCancelActionForwarder(StatsDialog target) {
    this.target = target;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    target.onCancel(e);
  }
}
