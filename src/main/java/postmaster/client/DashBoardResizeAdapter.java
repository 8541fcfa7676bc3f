/*
 * Relays component resize events to PMDashBoard.this_componentResized; move, show and hide events
 * use ComponentAdapter's empty defaults.
 */
package postmaster.client;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class DashBoardResizeAdapter
    extends ComponentAdapter {

  private final PMDashBoard owner;

  DashBoardResizeAdapter(PMDashBoard owner) {
    this.owner = owner;
  }

  public void componentResized(ComponentEvent event) {
    owner.this_componentResized(event);
  }
}
