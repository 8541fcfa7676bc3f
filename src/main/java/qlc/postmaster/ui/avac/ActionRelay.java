/*
 * Forwards every action event it receives to the apply method of the MailFilterDialog given at
 * construction.
 */
package qlc.postmaster.ui.avac;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ActionRelay implements ActionListener
{
  private final MailFilterDialog target;

  ActionRelay(MailFilterDialog target)
  {
    this.target = target;
  }

  public void actionPerformed(ActionEvent oe)
  {
    target.apply(oe);
  }
}
