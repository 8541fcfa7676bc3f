/*
 * Forwards resize events to resetSize on the TabbedSettingsDialog it holds; move, show and hide
 * events keep ComponentAdapter's empty defaults.
 */
package qlc.postmaster.ui.avac;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class ResizeRelayOne extends ComponentAdapter
{
  private final TabbedSettingsDialog target;

  ResizeRelayOne(TabbedSettingsDialog target)
  {
    this.target = target;
  }

  @Override
  public void componentResized(ComponentEvent e)
  {
    target.resetSize(e);
  }
}
