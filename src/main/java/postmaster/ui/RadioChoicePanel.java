/*
 * Offers two mutually exclusive radio buttons on a fixed 433 by 80 panel and reports whether the
 * second one is chosen. initLayout groups and places the buttons, then loadValues selects the
 * second one when the shared AccountSettings2 reports isUseSsl, then getResources is called on the
 * settings.
 */
package postmaster.ui;

import java.awt.Color;
import java.awt.Rectangle;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 *
 * <p>Description: Radio Choice Panel for the application</p>
 */

public class RadioChoicePanel extends JPanel {

  AccountSettings2 settings = AccountSettings2.getInstance();
  ButtonGroup choiceGroup = new ButtonGroup();
  JRadioButton firstOption = new JRadioButton();
  JRadioButton secondOption = new JRadioButton();

  /**
   * The constructor for our Radio Choice Panel
   */
  public RadioChoicePanel() {
    try {
      initLayout();
    }
    catch (Exception ex) {
      ex.printStackTrace();
      if (MainFrame.debugFlag != 0) {
      }
    }
  }

  void initLayout() throws Exception {

    // The first button starts selected so there is a choice even when settings leave the second
    // off; adding both to one ButtonGroup makes selecting one clear the other.
    this.firstOption.setSelected(true);
    this.choiceGroup.add(firstOption);
    this.choiceGroup.add(secondOption);
    // Non-opaque buttons let the panel's background colour show through behind them.
    firstOption.setOpaque(false);
    firstOption.setText(decodeText(""));
    firstOption.setBounds(new Rectangle(52, 30, 177, 23));
    this.setSize(433, 80);
    this.setBackground(new Color(231, 225, 239));
    this.setLayout(null);
    secondOption.setBounds(new Rectangle(242, 30, 158, 23));
    secondOption.setOpaque(false);
    secondOption.setText(decodeText(""));
    this.add(firstOption, null);
    this.add(secondOption, null);
    loadValues();
    saveSettings();
  }

  private void loadValues() {
    // With isUseSsl false, setSelected(false) on the unselected second button changes nothing and
    // the first stays selected; with true, the group moves the selection to the second.
    setSecondSelected(settings.isUseSsl());
  }

  private void saveSettings() {
    settings.getResources();
  }

  private void setSecondSelected(boolean connectionFlag) {
    this.secondOption.setSelected(connectionFlag);
  }

  /**
   * Returns the current button state, which may differ from the value loaded from settings once
   * the user clicks.
   */
  public boolean isSecondSelected() {
    return this.secondOption.isSelected();
  }

  // XORs every char with a 5-char key; C[0] is read before the length is checked
  private static String decodeText(String xt) {
    if (xt.length() == 0) return xt;
    char[] C = xt.toCharArray();
    // The key repeats every five chars, so a 7-char input uses key positions 0, 1, 2, 3, 4, 0, 1;
    // the loop returns when i reaches the length.
    for(int i=0,j=C.length;;) {
      char c = C[i];
      int d;
      switch (i % 5) {
       case 0: d = 77; break;
       case 1: d = 32; break;
       case 2: d = 103; break;
       case 3: d = 116; break;
       default: d = 110;
      }
      C[i] = (char)(c ^ d);
      i++;
      if(i >= j) return new String(C);
    }
  }
}
