/*
 * Relays each action event unchanged to SelectionDialog.onCancelClicked, so the dialog's cancel
 * handling runs wherever this listener is attached.
 */
package qlc.postmaster.ui.avac;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SelectionCancelActionForwarder implements ActionListener {
  private final SelectionDialog target;

  SelectionCancelActionForwarder(SelectionDialog target) {
    this.target = target;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    target.onCancelClicked(e);
  }
}
