/*
 * Forwards mouse clicks to PMDashBoard.dashBoardTextArea_mouseClicked; other mouse events use
 * MouseAdapter's empty defaults.
 */
package postmaster.client;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class DashBoardTextAreaClickAdapter
    extends MouseAdapter {


  private final PMDashBoard owner;

  DashBoardTextAreaClickAdapter(PMDashBoard owner) {
    this.owner = owner;
  }

  public void mouseClicked(MouseEvent event) {
    owner.dashBoardTextArea_mouseClicked(event);
  }
}
