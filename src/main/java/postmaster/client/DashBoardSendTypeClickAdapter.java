/*
 * Routes mouse clicks to PMDashBoard.sendType_mouseClicked, the same handler that
 * DashBoardSendTypeLabelAdapter calls.
 */
package postmaster.client;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class DashBoardSendTypeClickAdapter
    extends MouseAdapter {

  private final PMDashBoard owner;

  DashBoardSendTypeClickAdapter(PMDashBoard owner) {
    this.owner = owner;
  }

  public void mouseClicked(MouseEvent event) {
    owner.sendType_mouseClicked(event);
  }
}
