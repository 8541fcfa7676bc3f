/*
 * Routes mouse-entered events to showHandCursor, mouse-exited events to showDefaultCursor and
 * clicks to onIconClick on its AvAcSettingsPanel; other mouse events keep MouseAdapter's empty
 * defaults.
 */
package qlc.postmaster.ui.avac;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class MouseRelay extends MouseAdapter
{
  private final AvAcSettingsPanel target;

  MouseRelay(AvAcSettingsPanel target)
  {
    this.target = target;
  }

  @Override
  public void mouseEntered(MouseEvent me)
  {
    target.showHandCursor(me);
  }

  @Override
  public void mouseExited(MouseEvent me)
  {
    target.showDefaultCursor(me);
  }

  @Override
  public void mouseClicked(MouseEvent me)
  {
    target.onIconClick(me);
  }
}
