/*
 * Passes each resize event of the component it is registered on to this_componentResized of the
 * VDefDownloadDlg it was given.
 */
package qlc.postmaster.ui.avac;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class DownloadDlgResizeRelay extends ComponentAdapter
{
  private final VDefDownloadDlg target;

  DownloadDlgResizeRelay(VDefDownloadDlg target)
  {
    this.target = target;
  }

  @Override
  public void componentResized(ComponentEvent e)
  {
    target.this_componentResized(e);
  }
}
