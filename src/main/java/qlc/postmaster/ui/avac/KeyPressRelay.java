/*
 * Forwards key-pressed events to onKeyPressed of its MessageDialog; released and typed events keep
 * KeyAdapter's empty defaults.
 */
package qlc.postmaster.ui.avac;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class KeyPressRelay extends KeyAdapter
{
  private final MessageDialog target;

  KeyPressRelay(MessageDialog target)
  {
    this.target = target;
  }

  @Override
  public void keyPressed(KeyEvent ke)
  {
    target.onKeyPressed(ke);
  }
}
