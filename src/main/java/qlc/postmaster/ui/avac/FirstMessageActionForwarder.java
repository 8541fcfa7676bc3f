/*
 * Relays each action event unchanged to MessageDialog.onFirstClick, so the dialog's first-message
 * handling runs wherever this listener is attached.
 */
package qlc.postmaster.ui.avac;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FirstMessageActionForwarder implements ActionListener {
  private final MessageDialog target;

  FirstMessageActionForwarder(MessageDialog target) {
    this.target = target;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    target.onFirstClick(e);
  }
}
