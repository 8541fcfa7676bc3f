/*
 * Forwards resize events to StartupFrame.onResized, which restores the fixed 282 by 171 size and
 * moves the frame back to the centre.
 */
package postmaster.client;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class StartupFrameResizeAdapter
    extends ComponentAdapter {


  private final StartupFrame owner;

   StartupFrameResizeAdapter(StartupFrame owner) {
    this.owner = owner;
  }

  public void componentResized(ComponentEvent event) {
    owner.onResized(event);
  }
}
