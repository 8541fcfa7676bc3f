/*
 * Relays key presses and releases to the matching PMDashBoard handlers; key-typed events fall to
 * KeyAdapter's empty default.
 */
package postmaster.client;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class DashBoardKeyAdapter
    extends KeyAdapter {


  private final PMDashBoard owner;

   DashBoardKeyAdapter(PMDashBoard owner) {
    this.owner = owner;
  }

  public void keyPressed(KeyEvent event) {
    owner.this_keyPressed(event);
  }

  public void keyReleased(KeyEvent event) {
    owner.this_keyReleased(event);
  }
}
