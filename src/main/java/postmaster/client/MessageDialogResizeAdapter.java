/*
 * Forwards component resize events to MessageDialog.onResized; move, show and hide events use
 * ComponentAdapter's empty defaults.
 */
package postmaster.client;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class MessageDialogResizeAdapter
    extends ComponentAdapter {

  private final MessageDialog owner;

  MessageDialogResizeAdapter(MessageDialog owner) {
    this.owner = owner;
  }

  public void componentResized(ComponentEvent event) {
    owner.onResized(event);
  }
}
