package postmaster.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 *
 * <p>Title: Postmaster Options Panel icon Label Two mouse Adapter Class</p>
 *
 * <p>Description: Listens for mouse events on status icon two of the options panel</p>
 *
 */

class PostmasterOptionsPanel_iconLabelTwo_mouseAdapter extends MouseAdapter {

  private final PostmasterOptionsPanel target;

  /**
   * Constructor for the postmaster options panel icon label two mouse adapter
   *
   * @param p the Postmaster Options Panel Object
   */
  PostmasterOptionsPanel_iconLabelTwo_mouseAdapter(PostmasterOptionsPanel p) {
    target = p;
  }

  /**
   * Method to handle the mouse clicked events
   *
   * @param e the Mouse Event
   */
  @Override
  public void mouseClicked(MouseEvent e) {
    target.onFieldTwoClicked(e);
  }

  /**
   * Method to handle the mouse entered events
   *
   * @param e the Mouse Event
   */
  @Override
  public void mouseEntered(MouseEvent e) {
    target.onEnterTwo(e);
  }

  /**
   * Method to handle the mouse exited events
   *
   * @param e the Mouse Event
   */
  @Override
  public void mouseExited(MouseEvent e) {
    target.onExitTwo(e);
  }
}
