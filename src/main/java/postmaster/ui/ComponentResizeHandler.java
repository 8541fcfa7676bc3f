/*
 * Forwards each resize event to PreferencesDialog.onResized; ComponentAdapter supplies empty
 * bodies for the other component events, so only resizes are handled.
 */
package postmaster.ui;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * Named internal class for onResized event handling
 */
class ComponentResizeHandler extends ComponentAdapter {

  ComponentResizeHandler(PreferencesDialog adaptee) {
    _adaptee = adaptee;
  }

  public void componentResized(ComponentEvent event) {
    _adaptee.onResized(event);
  }

  private final PreferencesDialog _adaptee;
}
