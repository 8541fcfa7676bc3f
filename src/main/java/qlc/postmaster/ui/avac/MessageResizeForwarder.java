/*
 * Relays only resize events, unchanged, to MessageDialog.onResized; other component events keep
 * ComponentAdapter's empty handlers.
 */
package qlc.postmaster.ui.avac;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class MessageResizeForwarder extends ComponentAdapter {
  private final MessageDialog target;

  MessageResizeForwarder(MessageDialog target) {
    this.target = target;
  }

  @Override
  public void componentResized(ComponentEvent e) {
    target.onResized(e);
  }
}
