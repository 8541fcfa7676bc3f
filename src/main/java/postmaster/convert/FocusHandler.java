/*
 * Relays each focus-lost and focus-gained event to the matching static INIConverter handler.
 */
package postmaster.convert;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class FocusHandler extends FocusAdapter {
   public void focusLost(FocusEvent e) {
      INIConverter.onFocusLost(e);
   }
   public void focusGained(FocusEvent e) {
      INIConverter.onFocusGained(e);
   }
}
