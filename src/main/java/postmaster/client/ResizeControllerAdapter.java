package postmaster.client;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class ResizeControllerAdapter
    extends ComponentAdapter {

  private final LicenseInfoDialog owner;

  ResizeControllerAdapter(LicenseInfoDialog owner) {
    this.owner = owner;
  }

  public void componentResized(ComponentEvent event) {
    owner.onResized(event);
  }
}
