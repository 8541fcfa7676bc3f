/*
 * Relays each component resize event to INIConverter.onFrameResized; other component events do
 * nothing.
 */
package postmaster.convert;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class ResizeAdapter extends ComponentAdapter{
   public void componentResized(ComponentEvent e) {
      INIConverter.onFrameResized(e);
   }
}
