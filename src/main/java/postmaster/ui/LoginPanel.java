/*
 * Builds a fixed-layout login form whose remember checkbox, name field and password field mirror
 * the transfer authentication values in the shared AccountSettings instance. The constructor lays
 * out the widgets and then loads the stored values into them. The OK button's handler calls
 * onSave, which runs save. save copies the widgets into three mirror fields, hands them to the
 * settings setters, calls saveTransfer and reloads, so after a successful save the widgets show
 * what the settings return. Display strings, font names and image names all pass through decode.
 */
package postmaster.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import postmaster.client.PostMaster;
import qlc.qsm.wpm.ValidationFailureException;

public class LoginPanel extends JPanel {
  /**
   * Mirror values: readFields fills them from the widgets, loadSettings fills them from the
   * settings, and writeFields copies them back into the widgets.
   */
  boolean rememberFlag = false;
  String userName = "";
  String password = "";
  AccountSettings settings;
  Hashtable messages = null;

  String separator = File.separator;
  /**
   * Each image path is this prefix, a folder under the service name, plus a decoded file name.
   */
  String imageDir = PostMaster.serviceName + separator + decode("") + separator;

  JTextField nameField = new JTextField();
  JCheckBox rememberBox = new JCheckBox();
  JPasswordField passwordField = new JPasswordField();
  JLabel nameLabel = new JLabel();
  JLabel passwordLabel = new JLabel();
  JLabel backgroundLabel = new JLabel();
  JButton okButton = new JButton();
  /**
   * If getInstance or initComponents throws, only a stack trace is printed and the panel keeps
   * whatever widgets were set up before the failure.
   */
  public LoginPanel(Hashtable messages) {
    this.messages = messages;
    try {
      settings = AccountSettings.getInstance();
      initComponents();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  void initComponents() throws Exception {
    passwordLabel.setFont(new Font(decode(""), Font.PLAIN, 11));
    passwordLabel.setForeground(Color.black);
    passwordLabel.setText(decode(""));
    passwordLabel.setBounds(new Rectangle(29, 42, 75, 21));
    nameLabel.setFont(new Font(decode(""), Font.PLAIN, 11));
    nameLabel.setForeground(Color.black);
    nameLabel.setText(decode(""));
    nameLabel.setBounds(new Rectangle(29, 67, 76, 20));
    passwordField.setBounds(new Rectangle(104, 67, 127, 22));
    rememberBox.setBounds(new Rectangle(28, 16, 203, 19));
    rememberBox.setOpaque(false);
    rememberBox.setBorder(BorderFactory.createLineBorder(Color.black));
    rememberBox.setText(decode(""));
    rememberBox.setFont(new Font(decode(""), Font.BOLD, 11));
    nameField.setBounds(new Rectangle(104, 41, 127, 23));
    this.setBackground(new Color(231, 225, 239));
    this.setLayout(null);
    backgroundLabel.setIcon(new ImageIcon(this.imageDir + decode("")));
    backgroundLabel.setBounds(new Rectangle(0, 0, 313, 134));
    okButton.setFont(new Font(decode(""), Font.BOLD, 11));
    okButton.setForeground(Color.white);
    okButton.setBorder(null);
    okButton.setBorderPainted(false);
    okButton.setHorizontalTextPosition(SwingUtilities.CENTER);
    okButton.setIcon(new ImageIcon(this.imageDir + decode("")));
    okButton.setPressedIcon(new ImageIcon(this.imageDir + decode("")));
    okButton.setRolloverIcon(new ImageIcon(this.imageDir + decode("")));
    okButton.setText(decode(""));
    okButton.setBounds(new Rectangle(112, 101, 71, 25));
    okButton.addActionListener(new LoginPanelSaveHandler(this));
    this.add(passwordField, null);
    this.add(rememberBox, null);
    this.add(passwordLabel, null);
    this.add(nameField, null);
    this.add(nameLabel, null);
    // Added last, the background label has the lowest stacking order under a null layout, so it is
    // painted behind the other widgets.
    this.add(backgroundLabel, null);
    loadSettings();
  }

  private void readFields() {
    this.rememberFlag = this.rememberBox.isSelected();
    this.userName = this.nameField.getText().trim();
    // Both values are trimmed, so " bob " is kept as "bob"; spaces at either end of a password are
    // dropped as well.
    this.password = this.passwordField.getText().trim();
  }

  private void writeFields() {
    this.rememberBox.setSelected(this.rememberFlag);
    this.nameField.setText(this.userName);
    this.passwordField.setText(this.password);
  }

  private void loadSettings() throws Exception {
    this.rememberFlag = this.settings.isTransferAuth();
    this.userName = this.settings.getTransferUser();
    this.password = this.settings.getTransferPassword();
    writeFields();
  }

  void onSave(ActionEvent event) {
    save();
  }

  /**
   * Returns true only when every step completes. A ValidationFailureException shows its message in
   * a warning over the main frame, and any other exception makes it return false with no message.
   */
  public boolean save() {
    boolean retvalue = false;
    try {
      readFields();
      this.settings.setTransferAuth(this.rememberFlag);
      this.settings.setTransferUser(this.userName);
      this.settings.setTransferPassword(this.password);
      this.settings.saveTransfer();
      loadSettings();
      retvalue = true;
    }
    catch (ValidationFailureException ex) {
      Dialogs.showWarningAt(MainFrame.getInstance(), ex.getMessage(), decode(""), 0);
    }
    catch (Exception ex) {
    }
    return retvalue;
  }

  // Undoes the XOR scrambling of the string constants.
  private static String decode(String s) {
    // Each character is XORed with a key picked by its index modulo 5, so index 7 uses 7 % 5 = 2
    // and key 93. XOR with a fixed key is its own inverse, so the same call reverses itself.
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0: key = 59; break;
        case 1: key = 95; break;
        case 2: key = 93; break;
        case 3: key = 16; break;
        default: key = 94; break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars);
  }

}
