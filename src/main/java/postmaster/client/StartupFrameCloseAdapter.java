/*
 * Forwards window-closing events to StartupFrame.onWindowClosing, which hides and disposes the
 * frame and stops the mail transfer.
 */
package postmaster.client;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class StartupFrameCloseAdapter
     extends WindowAdapter {


  private final StartupFrame owner;

  StartupFrameCloseAdapter(StartupFrame owner) {
    this.owner = owner;
  }

  public void windowClosing(WindowEvent event) {
    owner.onWindowClosing(event);
  }
}
