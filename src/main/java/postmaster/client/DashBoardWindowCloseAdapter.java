/*
 * Passes window-closing events to PMDashBoard.this_windowClosing, so the dashboard decides how
 * closing works; other window events are ignored.
 */
package postmaster.client;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class DashBoardWindowCloseAdapter
    extends WindowAdapter {


  private final PMDashBoard owner;

   DashBoardWindowCloseAdapter(PMDashBoard owner) {
    this.owner = owner;
  }

  public void windowClosing(WindowEvent event) {
    owner.this_windowClosing(event);
  }
}
