package postmaster.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 *
 * <p>Title: Postmaster Options Panel icon Label Three mouse Adapter Class</p>
 *
 * <p>Description: Listens for mouse events on status icon three of the options panel</p>
 *
 */

class PostmasterOptionsPanel_iconLabelThree_mouseAdapter extends MouseAdapter {

  private final PostmasterOptionsPanel target;

  /**
   * Constructor for the postmaster options panel icon label three mouse adapter
   *
   * @param p the Postmaster Options Panel Object
   */
  PostmasterOptionsPanel_iconLabelThree_mouseAdapter(PostmasterOptionsPanel p) {
    target = p;
  }

  /**
   * Method to handle the mouse clicked events
   *
   * @param e the Mouse Event
   */
  @Override
  public void mouseClicked(MouseEvent e) {
    target.onFieldThreeClicked(e);
  }

  /**
   * Method to handle the mouse entered events
   *
   * @param e the Mouse Event
   */
  @Override
  public void mouseEntered(MouseEvent e) {
    target.onEnterThree(e);
  }

  /**
   * Method to handle the mouse exited events
   *
   * @param e the Mouse Event
   */
  @Override
  public void mouseExited(MouseEvent e) {
    target.onExitThree(e);
  }
}
