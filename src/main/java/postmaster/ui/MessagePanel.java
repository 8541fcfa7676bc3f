/*
 * Shows one centred label across a fixed 433 by 80 panel, with its text passed through decodeText;
 * there are no input fields. Construction runs initLayout, then the empty loadValues, then a
 * getResources call on the shared AccountSettings2.
 */
package postmaster.ui;

import java.awt.Color;
import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 *
 * <p>Description: Message Panel for the application</p>
 */

public class MessagePanel extends JPanel {

  AccountSettings2 settings = AccountSettings2.getInstance();
  JLabel messageLabel = new JLabel();

  /**
   * The Constructor for our Message Panel
   */
  public MessagePanel() {
    // An exception from initLayout is only printed, so the panel is still built.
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

    messageLabel.setHorizontalAlignment(SwingConstants.CENTER);
    messageLabel.setText(decodeText(""));
    // The label spans x 2 to 429, nearly the full 433-pixel width, so centring puts the text in
    // the middle of the panel.
    messageLabel.setBounds(new Rectangle(2, 26, 427, 25));
    this.setSize(433, 80);
    this.setBackground(new Color(231, 225, 239));
    this.setLayout(null);
    this.add(messageLabel, null);
    loadValues();
    saveSettings();
  }

  private void loadValues() {
  }

  private void saveSettings() {
    settings.getResources();
  }

  // XORs every char with a 5-char key; C[0] is read before the length is checked
  private static String decodeText(String xt) {
    if (xt.length() == 0) return xt;
    char[] C = xt.toCharArray();
    // The key repeats every five chars, so a 6-char input uses key positions 0 to 4 then 0; empty
    // input has already returned unchanged.
    for(int i=0,j=C.length;;) {
      char c = C[i];
      char d;
      switch (i % 5) {
       case 0: d = 122; break;
       case 1: d = 67; break;
       case 2: d = 126; break;
       case 3: d = 84; break;
       default: d = 33;
      }
      C[i] = (char)(c ^ d);
      i++;
      if(i >= j) return new String(C);
    }
  }
}
