/*
 * Forwards each action event to the PMDashBoard it was built with by calling
 * adminButton_actionPerformed, so the dashboard owns the handling.
 */
package postmaster.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// Referenced classes of package qlc.postmaster:
//            PMDashBoard

class DashBoardAdminListener
    implements ActionListener {

  private final PMDashBoard owner;

  DashBoardAdminListener(PMDashBoard owner) {
    this.owner = owner;
  }

  public void actionPerformed(ActionEvent event) {
    owner.adminButton_actionPerformed(event);
  }
}
