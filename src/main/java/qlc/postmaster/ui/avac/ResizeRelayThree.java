/*
 * Forwards resize events to onResize on the AlertSettingsDialog it holds; move, show and hide
 * events keep ComponentAdapter's empty defaults.
 */
package qlc.postmaster.ui.avac;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class ResizeRelayThree extends ComponentAdapter
{
  private final AlertSettingsDialog target;

  ResizeRelayThree(AlertSettingsDialog target)
  {
    this.target = target;
  }

  @Override
  public void componentResized(ComponentEvent e)
  {
    target.onResize(e);
  }
}
