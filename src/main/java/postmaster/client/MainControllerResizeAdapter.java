/*
 * Forwards component resize events to ExitConfirmDialog.onResized; move, show and hide events use
 * ComponentAdapter's empty defaults.
 */
package postmaster.client;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class MainControllerResizeAdapter
    extends ComponentAdapter {


  private final ExitConfirmDialog owner;

  MainControllerResizeAdapter(ExitConfirmDialog owner) {
    this.owner = owner;
  }

  public void componentResized(ComponentEvent event) {
    owner.onResized(event);
  }
}
