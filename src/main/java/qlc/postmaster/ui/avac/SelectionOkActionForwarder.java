/*
 * Relays each action event unchanged to SelectionDialog.onOkClicked, so the dialog's OK handling
 * runs wherever this listener is attached.
 */
package qlc.postmaster.ui.avac;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SelectionOkActionForwarder implements ActionListener {
  private final SelectionDialog target;

  SelectionOkActionForwarder(SelectionDialog target) {
    this.target = target;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    target.onOkClicked(e);
  }
}
