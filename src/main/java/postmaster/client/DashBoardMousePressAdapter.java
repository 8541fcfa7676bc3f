/*
 * Relays mouse presses to PMDashBoard.this_mousePressed; other mouse events use MouseAdapter's
 * empty defaults.
 */
package postmaster.client;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class DashBoardMousePressAdapter
    extends MouseAdapter {


  private final PMDashBoard owner;

  DashBoardMousePressAdapter(PMDashBoard owner) {
    this.owner = owner;
  }

  public void mousePressed(MouseEvent event) {
    owner.this_mousePressed(event);
  }
}
