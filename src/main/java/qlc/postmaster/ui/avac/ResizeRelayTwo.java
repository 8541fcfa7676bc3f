/*
 * Forwards resize events to onComponentResized on the StatsDialog it holds; move, show and hide
 * events keep ComponentAdapter's empty defaults.
 */
package qlc.postmaster.ui.avac;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class ResizeRelayTwo extends ComponentAdapter
{
  private final StatsDialog target;

  ResizeRelayTwo(StatsDialog target)
  {
    this.target = target;
  }

  @Override
  public void componentResized(ComponentEvent e)
  {
    target.onComponentResized(e);
  }
}
