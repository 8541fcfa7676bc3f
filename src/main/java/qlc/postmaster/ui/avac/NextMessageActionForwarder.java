/*
 * Relays each action event unchanged to MessageDialog.onNextClick, so the dialog's next-message
 * handling runs wherever this listener is attached.
 */
package qlc.postmaster.ui.avac;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class NextMessageActionForwarder implements ActionListener {
  private final MessageDialog target;

  NextMessageActionForwarder(MessageDialog target) {
    this.target = target;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    target.onNextClick(e);
  }
}
