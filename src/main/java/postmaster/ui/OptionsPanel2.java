/*
 * Builds a fixed-layout options form whose two checkboxes, grouped radio pair and short text field
 * mirror transfer values in the shared AccountSettings instance. The constructor lays out the
 * widgets and loads the stored values. The OK button's handler calls onSave, which runs save: it
 * copies the widgets into mirror fields, passes them to the transfer setters, calls saveMailbox
 * and reloads. MainFrame.debugFlag governs the radio pair, and only when it is 0 do the stored
 * mode and the selected radio follow each other.
 */
package postmaster.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import postmaster.client.PostMaster;
import qlc.qsm.wpm.ValidationFailureException;

public class OptionsPanel2 extends JPanel {
  /**
   * Mirror values: enabledFlag pairs with enabledBox, nameFlag with nameBox, modeFlag with the
   * radio pair and valueText with valueField.
   */
  boolean enabledFlag = false;
  boolean nameFlag = false;
  boolean modeFlag = false;
  String valueText = "";
  AccountSettings settings;
  Hashtable messages = null;

  String separator = File.separator;
  String imageDir = PostMaster.serviceName + separator + decode("") + separator;
  /**
   * Grouping makes modeRadio and altModeRadio mutually exclusive, so selecting one clears the
   * other.
   */
  ButtonGroup radioGroup = new ButtonGroup();
  JRadioButton modeRadio = new JRadioButton();
  JTextField valueField = new JTextField();
  JCheckBox enabledBox = new JCheckBox();
  JLabel hintLabel = new JLabel();
  JCheckBox nameBox = new JCheckBox();
  JRadioButton altModeRadio = new JRadioButton();
  JLabel backgroundLabel = new JLabel();
  JButton okButton = new JButton();
  /**
   * A failure in getInstance or initComponents only prints a stack trace, leaving the panel as far
   * as it was built.
   */
  public OptionsPanel2(Hashtable messages) {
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
    valueField.setBounds(new Rectangle(232, 26, 51, 21));
    modeRadio.setBounds(new Rectangle(29, 55, 102, 15));
    modeRadio.setOpaque(false);
    modeRadio.setBorder(BorderFactory.createLineBorder(Color.black));
    modeRadio.setText(decode(""));
    modeRadio.setFont(new Font(decode(""), Font.PLAIN, 11));
    setBackground(new Color(231, 225, 239));
    setLayout(null);
    enabledBox.setBorder(BorderFactory.createLineBorder(Color.black));
    enabledBox.setText(decode(""));
    enabledBox.setFont(new Font(decode(""), Font.PLAIN, 11));
    enabledBox.setBounds(new Rectangle(8, 27, 226, 19));
    enabledBox.setOpaque(false);
    hintLabel.setFont(new Font(decode(""), Font.PLAIN, 11));
    hintLabel.setForeground(Color.black);
    hintLabel.setText(decode(""));
    hintLabel.setBounds(new Rectangle(287, 28, 20, 17));
    radioGroup.add(modeRadio);
    radioGroup.add(altModeRadio);
    nameBox.setBorder(BorderFactory.createLineBorder(Color.black));
    nameBox.setText(decode(""));
    nameBox.setFont(new Font(decode(""), Font.PLAIN, 11));
    nameBox.setOpaque(false);
    nameBox.setBounds(new Rectangle(8, 75, 129, 19));
    altModeRadio.setBorder(BorderFactory.createLineBorder(Color.black));
    altModeRadio.setText(decode(""));
    altModeRadio.setFont(new Font(decode(""), Font.PLAIN, 11));
    altModeRadio.setOpaque(false);
    altModeRadio.setBounds(new Rectangle(151, 55, 121, 15));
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
    okButton.addActionListener(new OptionsPanel2SaveHandler(this));
    this.add(enabledBox, null);
    this.add(nameBox, null);
    this.add(modeRadio, null);
    this.add(altModeRadio, null);
    this.add(valueField, null);
    this.add(hintLabel, null);
    // Added last so that, under the null layout, the background image is painted behind the other
    // widgets.
    this.add(backgroundLabel, null);
    loadSettings();
  }

  private void readFields() {
    this.enabledFlag = this.enabledBox.isSelected();
    this.nameFlag = this.nameBox.isSelected();
    // With debugFlag 0, modeFlag is true exactly when modeRadio is selected. With any other value
    // the radios are ignored and modeFlag is false whatever the user chose.
    if (MainFrame.debugFlag == 0) {
	    if (this.modeRadio.isSelected()) {
	      modeFlag = true;
	    }
	    else {
	      modeFlag=false;
	    }
		} else {
	      modeFlag=false;
		}
    // Trimmed, so " 8080 " is kept as "8080".
    this.valueText = this.valueField.getText().trim();
  }

  private void writeFields() {
    this.enabledBox.setSelected(this.enabledFlag);
    this.nameBox.setSelected(this.nameFlag);
    // Matches readFields: with debugFlag 0, modeFlag true selects modeRadio and false selects
    // altModeRadio. Otherwise altModeRadio is selected, the same state readFields turns back into
    // false.
    if (MainFrame.debugFlag == 0) {
	    if (this.modeFlag) {
	      this.modeRadio.setSelected(true);
	      this.altModeRadio.setSelected(false);
	    }
	    else {
	      this.modeRadio.setSelected(false);
	      this.altModeRadio.setSelected(true);
	    }
		} else {
      this.altModeRadio.setSelected(true);
		}
    this.valueField.setText(this.valueText);
  }

  private void loadSettings() throws Exception {
    // nameBox reflects isTransferMode, the radio pair reflects getTransferType, and valueField
    // shows getTransferPort.
    this.enabledFlag = this.settings.isTransferEnabled();
    this.nameFlag = this.settings.isTransferMode();
    this.modeFlag = this.settings.getTransferType();
    this.valueText = this.settings.getTransferPort();
    writeFields();
  }

  void onSave(ActionEvent event) {
    save();
  }

  /**
   * Returns true only when every step completes. The setters receive the values readFields just
   * took, then saveMailbox runs and loadSettings refreshes the widgets from the settings. A
   * ValidationFailureException shows its message in a warning over the main frame, and any other
   * exception returns false with no message.
   */
  public boolean save() {
    boolean retvalue = false;
    try {
      readFields();
      this.settings.setTransferFlag(this.enabledFlag);
      this.settings.setTransferOption(this.nameFlag);
      this.settings.setTransferPort(this.valueText);
      this.settings.setTransferType(this.modeFlag);
      this.settings.saveMailbox();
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
    // The key cycles through five values by index, so index 9 uses 9 % 5 = 4 and falls to the
    // default key 77. Running the result through again restores the input.
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0: key = 66; break;
        case 1: key = 88; break;
        case 2: key = 16; break;
        case 3: key = 104; break;
        default: key = 77; break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars);
  }

}
