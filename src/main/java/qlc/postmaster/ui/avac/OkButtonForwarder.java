/*
 * Relays each action event unchanged to VDefDownloadDlg.okButton_actionPerformed, which picks its
 * action from the button's current label.
 */
package qlc.postmaster.ui.avac;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class OkButtonForwarder implements ActionListener {
  private final VDefDownloadDlg dialog;

  OkButtonForwarder(VDefDownloadDlg dialog) {
    this.dialog = dialog;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    dialog.okButton_actionPerformed(e);
  }
}
