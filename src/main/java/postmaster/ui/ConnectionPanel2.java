/*
 * Builds a fixed account panel with four labelled fields placed by absolute coordinates, fills
 * them once from the shared AccountSettings2 during construction, and hands back trimmed field
 * text through package-private getters. The constructor runs initLayout, which places the
 * components, then calls loadValues to copy settings into the fields, then calls getResources on
 * the settings. Label text passes through decodeText, a repeating five-value XOR.
 */
package postmaster.ui;

import java.awt.Color;
import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 *
 * <p>Description: Second Account Connection Panel for the application</p>
 */

public class ConnectionPanel2 extends JPanel {

  /**
   * Taken from AccountSettings2.getInstance when the panel is created; loadValues and saveSettings
   * both read from this object.
   */
  AccountSettings2 settings = AccountSettings2.getInstance();
  JLabel userLabel = new JLabel();
  JLabel portLabel = new JLabel();
  JLabel hostLabel = new JLabel();
  JLabel passwordLabel = new JLabel();
  JTextField userField = new JTextField();
  JTextField portField = new JTextField();
  JTextField hostField = new JTextField();
  JPasswordField passwordField = new JPasswordField();

  /**
   * The constructor for our Connection Panel
   */
  public ConnectionPanel2() {
    // An exception from initLayout is caught and only printed, so the panel is still built,
    // possibly with components unplaced or fields left empty.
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
    userLabel.setBounds(new Rectangle(11, 13, 52, 22));
    this.setSize(433, 80);
    this.setBackground(new Color(231, 225, 239));
    // With a null layout the setBounds rectangles are the final positions; the panel is 433 by 80,
    // and the right column starts at x 216 for labels and x 278 for fields.
    this.setLayout(null);
    portLabel.setBounds(new Rectangle(216, 13, 54, 22));
    portLabel.setText(decodeText(""));
    hostLabel.setBounds(new Rectangle(10, 41, 65, 22));
    hostLabel.setText(decodeText(""));
    passwordLabel.setBounds(new Rectangle(216, 41, 61, 22));
    passwordLabel.setText(decodeText(""));
    userField.setBounds(new Rectangle(91, 12, 114, 24));
    portField.setBounds(new Rectangle(278, 12, 74, 24));
    hostField.setBounds(new Rectangle(91, 40, 113, 24));
    passwordField.setBounds(new Rectangle(278, 40, 118, 25));
    this.add(userField, null);
    this.add(hostField, null);
    this.add(hostLabel, null);
    this.add(userLabel, null);
    this.add(passwordField, null);
    this.add(portField, null);
    this.add(portLabel, null);
    this.add(passwordLabel, null);
    // Filling the fields comes after all components are added; if layout throws first, loadValues
    // and getResources are skipped.
    loadValues();
    saveSettings();
  }

  private void loadValues() {
    // The fields are filled by these calls, not by the setter names: userField (top left) gets the
    // POP host, portField gets the POP port, hostField (bottom left) gets the user name, and
    // passwordField gets the password.
    setUserText(settings.getPopHost());
    setPortText(settings.getPopPort());
    setHostText(settings.getUserName());
    setPasswordText(settings.getPassword());
  }

  private void saveSettings() {
    settings.getResources();
  }

  private void setUserText(String theText) {
    userField.setText(theText);
  }

  private void setPortText(String thePort) {
    portField.setText(thePort);
  }

  private void setHostText(String hostName) {
    hostField.setText(hostName);
  }

  private void setPasswordText(String password) {
    passwordField.setText(password);
  }

  /**
   * Each getter trims, so " 110 " typed in the port field comes back as "110".
   */
  String getUser() {
    return userField.getText().trim();
  }

  String getPort() {
    return portField.getText().trim();
  }

  String getHost() {
    return hostField.getText().trim();
  }

  String getPassword() {
    return passwordField.getText().trim();
  }

  // XORs every char with a 5-char key; C[0] is read before the length is checked
  private static String decodeText(String xt) {
    if (xt.length() == 0) return xt;
    char[] C = xt.toCharArray();
    // j holds the length; i advances after each char and the method returns once i reaches j, so
    // the empty-string check above keeps C[0] from being read on empty input.
    for(int i=0,j=C.length;;) {
      char c = C[i];
      char d;
      // The key repeats every five chars: a 7-char input uses key positions 0, 1, 2, 3, 4, 0, 1,
      // and XOR with the same key twice gives back the input.
      switch (i % 5) {
       case 0: d = 47; break;
       case 1: d = 114; break;
       case 2: d = 6; break;
       case 3: d = 115; break;
       default: d = 103;
      }
      C[i] = (char)(c ^ d);
      i++;
      if(i >= j) return new String(C);
    }
  }
}
