/*
 * Relays only resize events, unchanged, to MailFilterDialog.onComponentResized; the other
 * component events keep ComponentAdapter's empty handlers.
 */
package qlc.postmaster.ui.avac;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class MailFilterResizeForwarder extends ComponentAdapter {
  private final MailFilterDialog target;

  MailFilterResizeForwarder(MailFilterDialog target) {
    this.target = target;
  }

  @Override
  public void componentResized(ComponentEvent e) {
    target.onComponentResized(e);
  }
}
