/*
 * Builds a fixed 433 by 80 panel with two labelled text fields placed by absolute coordinates,
 * fills them once from the shared AccountSettings2 during construction, and returns their text
 * through package-private getters. initLayout places the components, then loadValues copies
 * settings in, then getResources is called on the settings.
 */
package postmaster.ui;

import java.awt.Color;
import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 *
 * <p>Description: Credential Panel for the application</p>
 */

public class CredentialsPanel extends JPanel {

  AccountSettings2 settings = AccountSettings2.getInstance();
  JLabel userLabel = new JLabel();
  JLabel suffixLabel = new JLabel();
  JTextField nameField = new JTextField();
  JTextField hostField = new JTextField();

  /**
   * The constructor for our Credentials Panel
   */
  public CredentialsPanel() {
    // An exception from initLayout is only printed, so the panel is still built, possibly with
    // fields unplaced or empty.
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

    userLabel.setText(decodeText(""));
    userLabel.setBounds(new Rectangle(30, 29, 73, 22));
    this.setSize(433, 80);
    this.setBackground(new Color(231, 225, 239));
    // A null layout makes each setBounds rectangle the final position.
    this.setLayout(null);
    suffixLabel.setBounds(new Rectangle(279, 28, 32, 22));
    suffixLabel.setText(decodeText(""));
    nameField.setBounds(new Rectangle(61, 28, 194, 25));
    hostField.setBounds(new Rectangle(311, 28, 54, 25));
    this.add(userLabel, null);
    this.add(suffixLabel, null);
    this.add(hostField, null);
    this.add(nameField, null);
    loadValues();
    saveSettings();
  }

  private void loadValues() {
    // The wide left nameField gets the SMTP host and the narrow right hostField gets the value
    // from getPort.
    setNameText(settings.getSmtpHost());
    setHostText(settings.getPort());
  }

  private void saveSettings() {
    settings.getResources();
  }

  private void setNameText(String userText) {
    nameField.setText(userText);
  }

  /**
   * Text is returned untrimmed here, so surrounding spaces reach the caller.
   */
  String getUserName() {
    return nameField.getText();
  }

  private void setHostText(String hostText) {
    hostField.setText(hostText);
  }

  String getHostName() {
    return hostField.getText();
  }

  // XORs every char with a 5-char key; C[0] is read before the length is checked
  private static String decodeText(String xt) {
    if (xt.length() == 0) return xt;
    char[] C = xt.toCharArray();
    // The key repeats every five chars, so index 7 uses key position 2; the loop returns when i
    // reaches the length, and empty input returns earlier.
    for(int i=0,j=C.length;;) {
      char c = C[i];
      int d;
      switch (i % 5) {
       case 0: d = 9; break;
       case 1: d = 104; break;
       case 2: d = 65; break;
       case 3: d = 98; break;
       default: d = 110;
      }
      C[i] = (char)(c ^ d);
      i++;
      if(i >= j) return new String(C);
    }
  }
}
