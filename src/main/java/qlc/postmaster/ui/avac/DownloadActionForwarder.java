/*
 * Relays each action event unchanged to AvAcSettingsPanel2.onDownloadClicked, so the panel's
 * download handling runs wherever this listener is attached.
 */
package qlc.postmaster.ui.avac;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DownloadActionForwarder implements ActionListener {
  private final AvAcSettingsPanel2 target;

  DownloadActionForwarder(AvAcSettingsPanel2 target) {
    this.target = target;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    target.onDownloadClicked(e);
  }
}
