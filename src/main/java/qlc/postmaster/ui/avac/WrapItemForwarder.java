package qlc.postmaster.ui.avac;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Relays each item state change unchanged to MessageDialog.onWrapToggled, so its wrap handling
 * runs wherever this listener is attached.
 */
class WrapItemForwarder implements ItemListener {
  private final MessageDialog target;

  WrapItemForwarder(MessageDialog target) {
    this.target = target;
  }

  @Override
  public void itemStateChanged(ItemEvent e) {
    target.onWrapToggled(e);
  }
}
