/*
 * Relays only resize events, unchanged, to SelectionDialog.resetSize; other component events keep
 * ComponentAdapter's empty handlers.
 */
package qlc.postmaster.ui.avac;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class SelectionResizeForwarder extends ComponentAdapter {
  private final SelectionDialog target;

  SelectionResizeForwarder(SelectionDialog target) {
    this.target = target;
  }

  @Override
  public void componentResized(ComponentEvent e) {
    target.resetSize(e);
  }
}
