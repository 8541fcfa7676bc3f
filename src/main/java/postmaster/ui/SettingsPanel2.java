/*
 * Builds a fixed-layout panel of two checkboxes, a grouped radio pair and a text field that mirror
 * the mailbox values in the shared AccountSettings instance. Two handlers store changes. The OK
 * handler calls onOk, which copies the widgets into mirror fields, pushes them through the mailbox
 * setters, calls saveMailbox, reloads and shows an information message looked up in the messages
 * table. The apply handler calls onApply, which runs save through the same steps but reports
 * success by its return value instead of a dialog. MainFrame.debugFlag decides whether the radio
 * pair is read and written from the stored mode.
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

public class SettingsPanel2 extends JPanel {

  String separator = File.separator;
  String imageDir = PostMaster.serviceName + separator + decode("") + separator;
  ButtonGroup radioGroup = new ButtonGroup();
  AccountSettings settings;
  /**
   * Looked up with a decoded key in onOk; the value found is cast to String for the information
   * dialog.
   */
  Hashtable messages = null;
  /**
   * copyFlag, auditFlag, altModeFlag and replyText are the values exchanged with the settings by
   * readFields, writeFields and loadSettings.
   */
  boolean copyFlag = false;
  boolean auditFlag = false;
  boolean altModeFlag = false;
  String replyText = "";
  boolean pendingCopyFlag = false;
  String pendingReplyText = "";
  boolean pendingModeFlag = false;
  boolean pendingAuditFlag = false;
  JButton applyButton = new JButton();
  JRadioButton modeRadio = new JRadioButton();
  JTextField replyField = new JTextField();
  JCheckBox copyBox = new JCheckBox();
  JRadioButton altModeRadio = new JRadioButton();
  JCheckBox auditBox = new JCheckBox();
  JLabel replyLabel = new JLabel();
  JLabel backgroundLabel = new JLabel();
  JButton okButton = new JButton();
  public SettingsPanel2(Hashtable messages) {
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
    copyBox.setBounds(new Rectangle(14, 48, 222, 20));
    copyBox.setText(decode(""));
    copyBox.setFont(new Font(decode(""), Font.PLAIN, 11));
    copyBox.setOpaque(false);
    copyBox.setBackground(new Color(231, 225, 239));
    replyField.setBounds(new Rectangle(240, 47, 76, 23));
    modeRadio.setBounds(new Rectangle(32, 86, 116, 18));
    modeRadio.setText(decode(""));
    modeRadio.setFont(new Font(decode(""), Font.PLAIN, 11));
    modeRadio.setOpaque(false);
    modeRadio.setBackground(Color.white);
    // Clicks on this button reach onApply through its handler; the OK button attached below
    // reaches onOk.
    applyButton.addActionListener(new SettingsPanel2ApplyHandler(this));
    applyButton.setBounds(new Rectangle(256, 127, 100, 21));
    applyButton.setText(decode(""));
    radioGroup.add(modeRadio);
    radioGroup.add(altModeRadio);
    this.setBackground(new Color(231, 225, 239));
    this.setBorder(BorderFactory.createLineBorder(Color.black));
    this.setOpaque(false);
    this.setLayout(null);
    altModeRadio.setOpaque(false);
    altModeRadio.setBackground(Color.white);
    altModeRadio.setText(decode(""));
    altModeRadio.setFont(new Font(decode(""), Font.PLAIN, 11));
    altModeRadio.setBounds(new Rectangle(156, 87, 131, 17));
    auditBox.setOpaque(false);
    auditBox.setBackground(new Color(231, 225, 239));
    auditBox.setText(decode(""));
    auditBox.setFont(new Font(decode(""), Font.PLAIN, 11));
    auditBox.setBounds(new Rectangle(13, 116, 117, 18));
    replyLabel.setFont(new Font(decode(""), Font.PLAIN, 11));
    replyLabel.setForeground(Color.black);
    replyLabel.setText(decode(""));
    replyLabel.setBounds(new Rectangle(321, 48, 23, 19));
    backgroundLabel.setIcon(new ImageIcon(this.imageDir + decode("")));
    backgroundLabel.setBounds(new Rectangle(0, 0, 630, 216));
    okButton.setFont(new Font(decode(""), Font.BOLD, 11));
    okButton.setForeground(Color.white);
    okButton.setBorder(null);
    okButton.setBorderPainted(false);
    okButton.setHorizontalTextPosition(SwingUtilities.CENTER);
    okButton.setIcon(new ImageIcon(this.imageDir + decode("")));
    okButton.setPressedIcon(new ImageIcon(this.imageDir + decode("")));
    okButton.setRolloverIcon(new ImageIcon(this.imageDir + decode("")));
    okButton.setText(decode(""));
    okButton.setBounds(new Rectangle(284, 163, 70, 25));
    okButton.addActionListener(new SettingsPanel2OkHandler(this));
    this.add(modeRadio, null);
    this.add(altModeRadio, null);
    this.add(copyBox, null);
    this.add(replyField, null);
    this.add(replyLabel, null);
    this.add(auditBox, null);
    // Added last so that, under the null layout, the background image is painted behind the other
    // widgets.
    this.add(backgroundLabel, null);
    loadSettings();
  }

  /**
   * A ValidationFailureException shows its message in a warning and also prints the trace, while
   * any other exception only prints it. The information dialog appears only after saveMailbox and
   * the reload have both succeeded. Unlike save, nothing is returned.
   */
  void onOk(ActionEvent event) {
    try {
      readFields();
      this.settings.setMailboxEnabled(this.copyFlag);
      this.settings.setMailboxOption(this.auditFlag);
      this.settings.setMailboxPort(this.replyText);
      this.settings.setMailboxType(this.altModeFlag);
      this.settings.saveMailbox();
      loadSettings();
      // If the decoded key is absent from the table, get returns null and that null is what
      // showInfoFrom receives.
      Dialogs.showInfoFrom(MainFrame.getInstance(), (String)this.messages.get(decode("")));
    }
    catch (ValidationFailureException ex) {
      Dialogs.showWarningAt(MainFrame.getInstance(), ex.getMessage(), decode(""), 0);
      ex.printStackTrace();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  private void readValues() {
    this.pendingCopyFlag = this.copyBox.isSelected();
    this.pendingReplyText = this.replyField.getText().trim();
    this.pendingModeFlag = this.modeRadio.isSelected();
    this.pendingAuditFlag = this.auditBox.isSelected();
  }

  private void loadSettings() throws Exception {
    this.copyFlag = this.settings.isMailboxEnabled();
    this.auditFlag = this.settings.hasMailboxMode();
    // auditFlag comes from hasMailboxMode and altModeFlag from getMailboxType.
    this.altModeFlag = this.settings.getMailboxType();
    this.replyText = this.settings.getMailboxPort();
    writeFields();
  }

  private void writeFields() {
    this.copyBox.setSelected(this.copyFlag);
    this.auditBox.setSelected(this.auditFlag);
    // With debugFlag 0, altModeFlag true selects modeRadio and false selects altModeRadio. With
    // any other value altModeRadio is selected, the state that readFields turns back into false.
    if (MainFrame.debugFlag == 0) {
	    if (this.altModeFlag) {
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
    this.replyField.setText(this.replyText);
  }

  private void readFields() {
    this.copyFlag = this.copyBox.isSelected();
    this.auditFlag = this.auditBox.isSelected();
    // With debugFlag 0, altModeFlag is true exactly when modeRadio is selected. Otherwise the
    // radios are ignored and altModeFlag is false.
    if (MainFrame.debugFlag == 0) {
	    if (this.modeRadio.isSelected()) {
	      altModeFlag = true;
	    }
	    else {
	      altModeFlag=false;
	    }
		} else {
      altModeFlag=false;
		}
    // Trimmed, so " 110 " is kept as "110".
    this.replyText = this.replyField.getText().trim();
  }

  void onApply(ActionEvent e) {
    save();
  }

  /**
   * Returns true only when every step completes. The reload at the end makes the widgets show what
   * the settings hold after saveMailbox. A ValidationFailureException shows a warning and returns
   * false, and any other exception returns false with no message.
   */
  public boolean save() {
    boolean retvalue = false;
    try {
      readFields();
      this.settings.setMailboxEnabled(this.copyFlag);
      this.settings.setMailboxOption(this.auditFlag);
      this.settings.setMailboxPort(this.replyText);
      this.settings.setMailboxType(this.altModeFlag);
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
    // The key cycles through five values by index, so index 6 uses 6 % 5 = 1 and key 7. XORing
    // twice with the same key restores the character.
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0: key = 125; break;
        case 1: key = 7; break;
        case 2: key = 60; break;
        case 3: key = 91; break;
        default: key = 29; break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars);
  }

}
