/*
 * Settings panel for scheduled updates: hour and minute pickers, a retry count, an account name
 * and password, two update URLs and a list file field, placed at fixed pixel positions over a
 * background image. Captions come from the texts table passed to the constructor, looked up by
 * keys that pass through decodeString, which also supplies font and icon names. Each show() first
 * runs loadValues, which reloads the AvacSettings object and copies the static AvAcConf fields
 * into the widgets. Saving runs through onSaveClicked to saveSettings, which validates the input,
 * stores it and calls show() again to redisplay it.
 */
package qlc.postmaster.ui.avac;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Hashtable;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import postmaster.client.PostMaster;
import qlc.postmaster.plus.avac.AvAcConf;
import qlc.postmaster.plus.avac.VdefDownLoader;
import postmaster.ui.Dialogs;
import qlc.postmaster.wpm.Validator;

public class AvAcSettingsPanel2 extends JPanel
{
  String fileSeparator = File.separator;
  /**
   * Icon directory: the service name, a separator, one further segment and a trailing separator,
   * so icon file names can be appended to it directly.
   */
  String iconBasePath  = new StringBuffer().append(PostMaster.serviceName).append(fileSeparator).
      append(decodeString("")).append(fileSeparator).toString();
  ImageIcon backgroundIcon = new ImageIcon(new StringBuffer().append(iconBasePath).append(decodeString(
      "")).toString());
  private Hashtable texts;
  /**
   * Settings object from AvacSettings.getInstance(); loadValues reloads it and saveSettings writes
   * through it.
   */
  private AvacSettings settings = AvacSettings.getInstance();
  JLabel titleLabel = new JLabel();
  JLabel hourLabel = new JLabel();
  JLabel retryLabel = new JLabel();
  JLabel sectionLabel = new JLabel();
  JLabel headingLabel = new JLabel();
  JTextField usernameField = new JTextField();
  JPasswordField passwordField = new JPasswordField();
  JLabel usernameLabel = new JLabel();
  JLabel passwordLabel = new JLabel();
  JComboBox hourCombo = new JComboBox();
  JComboBox minuteCombo = new JComboBox();
  JTextField retryField = new JTextField();
  JLabel retryUnitLabel = new JLabel();
  JLabel minuteUnitLabel = new JLabel();
  JLabel hourUnitLabel = new JLabel();
  JLabel listFileLabel = new JLabel();
  JTextField listFileField = new JTextField();
  JLabel updateSectionLabel = new JLabel();
  JTextField primaryUrlField = new JTextField();
  JTextField alternateUrlField = new JTextField();
  JLabel primaryUrlLabel = new JLabel();
  JLabel alternateUrlLabel = new JLabel();
  JLabel backgroundLabel = new JLabel();
  JButton saveButton = new JButton();
  JButton downloadButton = new JButton();

  /**
   * The caption table must be stored before jbInit runs, because jbInit reads every caption from
   * it; an exception while building is printed and leaves the panel with whatever was set up
   * before it.
   */
  public AvAcSettingsPanel2(Hashtable elements)
  {
    this.texts = elements;

    try
    {
      jbInit();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      if (AvAcSettingsPanel.testMode) /* do nothing */ ;
    }
  }

  /**
   * Sets the font, colour, caption and bounds of each widget, wires both buttons to their
   * forwarders, then adds the components to the panel.
   */
  void jbInit() throws Exception
  {
    titleLabel.setFont(new java.awt.Font(decodeString(""), java.awt.Font.BOLD, 11));
    titleLabel.setForeground(Color.black);
    titleLabel.setText((String) texts.get(decodeString("")));
    titleLabel.setBounds(new Rectangle(11, 8, 165, 22));
    // With a null layout manager, each component's position and size come only from its setBounds
    // rectangle, so moving one means changing its numbers here.
    this.setLayout(null);
    hourLabel.setBounds(new Rectangle(16, 35, 93, 18));
    hourLabel.setFont(new java.awt.Font(decodeString(""), java.awt.Font.PLAIN, 11));
    hourLabel.setForeground(Color.black);
    hourLabel.setText((String) texts.get(decodeString("")));
    retryLabel.setBounds(new Rectangle(16, 85, 93, 18));
    retryLabel.setFont(new java.awt.Font(decodeString(""), java.awt.Font.PLAIN, 11));
    retryLabel.setForeground(Color.black);
    retryLabel.setText((String) texts.get(decodeString("")));
    sectionLabel.setFont(new java.awt.Font(decodeString(""), java.awt.Font.BOLD, 10));
    sectionLabel.setText((String) texts.get(decodeString("")));
    sectionLabel.setBounds(new Rectangle(18, 100, 97, 18));
    headingLabel.setFont(new java.awt.Font(decodeString(""), java.awt.Font.BOLD, 11));
    headingLabel.setForeground(Color.black);
    headingLabel.setText((String) texts.get(decodeString("")));
    headingLabel.setBounds(new Rectangle(220, 10, 132, 18));
    usernameField.setBounds(new Rectangle(296, 35, 112, 21));
    passwordField.setBounds(new Rectangle(296, 57, 112, 20));
    usernameLabel.setFont(new java.awt.Font(decodeString(""), java.awt.Font.PLAIN, 11));
    usernameLabel.setForeground(Color.black);
    usernameLabel.setText((String) texts.get(decodeString("")));
    usernameLabel.setBounds(new Rectangle(225, 36, 70, 20));
    passwordLabel.setFont(new java.awt.Font(decodeString(""), java.awt.Font.PLAIN, 11));
    passwordLabel.setForeground(Color.black);
    passwordLabel.setText((String) texts.get(decodeString("")));
    passwordLabel.setBounds(new Rectangle(225, 58, 72, 19));
    // The combos start empty; fillTimeCombos gives them their items when loadValues runs outside
    // test mode.
    hourCombo.setBackground(Color.white);
    hourCombo.setFont(new java.awt.Font(decodeString(""), java.awt.Font.PLAIN, 11));
    hourCombo.setBounds(new Rectangle(102, 34, 49, 20));
    minuteCombo.setBackground(Color.white);
    minuteCombo.setFont(new java.awt.Font(decodeString(""), java.awt.Font.PLAIN, 11));
    minuteCombo.setBounds(new Rectangle(102, 56, 49, 20));
    retryField.setFont(new java.awt.Font(decodeString(""), java.awt.Font.PLAIN, 11));
    retryField.setBounds(new Rectangle(102, 86, 49, 19));
    retryUnitLabel.setBounds(new Rectangle(153, 87, 54, 17));
    retryUnitLabel.setFont(new java.awt.Font(decodeString(""), java.awt.Font.PLAIN, 11));
    retryUnitLabel.setForeground(Color.black);
    retryUnitLabel.setText((String) texts.get(decodeString("")));
    minuteUnitLabel.setBounds(new Rectangle(153, 58, 38, 17));
    minuteUnitLabel.setFont(new java.awt.Font(decodeString(""), java.awt.Font.PLAIN, 11));
    minuteUnitLabel.setForeground(Color.black);
    minuteUnitLabel.setText((String) texts.get(decodeString("")));
    hourUnitLabel.setBounds(new Rectangle(153, 36, 26, 17));
    hourUnitLabel.setFont(new java.awt.Font(decodeString(""), java.awt.Font.PLAIN, 11));
    hourUnitLabel.setForeground(Color.black);
    hourUnitLabel.setText((String) texts.get(decodeString("")));
    listFileLabel.setBounds(new Rectangle(217, 155, 178, 22));
    listFileLabel.setText((String) texts.get(decodeString("")));
    listFileLabel.setFont(new java.awt.Font(decodeString(""), java.awt.Font.BOLD, 11));
    listFileLabel.setForeground(Color.black);
    listFileField.setBounds(new Rectangle(290, 177, 122, 21));
    updateSectionLabel.setBounds(new Rectangle(217, 88, 139, 22));
    updateSectionLabel.setText((String) texts.get(decodeString("")));
    updateSectionLabel.setFont(new java.awt.Font(decodeString(""), java.awt.Font.BOLD, 11));
    updateSectionLabel.setForeground(Color.black);
    primaryUrlField.setBounds(new Rectangle(290, 109, 122, 21));
    alternateUrlField.setBounds(new Rectangle(290, 131, 122, 21));
    primaryUrlLabel.setFont(new java.awt.Font(decodeString(""), java.awt.Font.PLAIN, 11));
    primaryUrlLabel.setForeground(Color.black);
    primaryUrlLabel.setText((String) texts.get(decodeString("")));
    primaryUrlLabel.setBounds(new Rectangle(225, 111, 64, 15));
    alternateUrlLabel.setBounds(new Rectangle(224, 132, 65, 15));
    alternateUrlLabel.setFont(new java.awt.Font(decodeString(""), java.awt.Font.PLAIN, 11));
    alternateUrlLabel.setForeground(Color.black);
    alternateUrlLabel.setText((String) texts.get(decodeString("")));
    this.setBackground(new Color(231, 225, 239));
    backgroundLabel.setFont(new java.awt.Font(decodeString(""), java.awt.Font.PLAIN, 11));
    backgroundLabel.setIcon(new ImageIcon(new StringBuffer().append(iconBasePath).append(decodeString(
        "")).toString()));
    backgroundLabel.setBounds(new Rectangle(1, 0, 423, 220));
    // The border is removed and the text is centred horizontally over the image, so the normal,
    // rollover and pressed icons set below act as the button face.
    saveButton.setFont(new java.awt.Font(decodeString(""), java.awt.Font.BOLD, 11));
    saveButton.setForeground(Color.white);
    saveButton.setBorder(null);
    saveButton.setBorderPainted(false);
    saveButton.setHorizontalTextPosition(SwingConstants.CENTER);
    saveButton.setText(decodeString(""));
    saveButton.setBounds(new Rectangle(79, 174, 60, 22));
    // Clicks reach onSaveClicked through SaveActionForwarder.
    saveButton.addActionListener(new SaveActionForwarder(this));
    downloadButton.setFont(new java.awt.Font(decodeString(""), java.awt.Font.BOLD, 11));
    downloadButton.setForeground(Color.white);
    downloadButton.setBorder(null);
    downloadButton.setBorderPainted(false);
    downloadButton.setHorizontalTextPosition(SwingConstants.CENTER);
    downloadButton.setIcon(new ImageIcon(new StringBuffer().append(iconBasePath).append(decodeString(
        "")).toString()));
    downloadButton.setPressedIcon(new ImageIcon(new StringBuffer().append(iconBasePath).append(
        decodeString("")).toString()));
    downloadButton.setRolloverIcon(new ImageIcon(new StringBuffer().append(iconBasePath).append(decodeString(
        "")).toString()));
    saveButton.setRolloverIcon(new ImageIcon(new StringBuffer().append(iconBasePath).append(decodeString(
        "")).toString()));
    saveButton.setPressedIcon(new ImageIcon(new StringBuffer().append(iconBasePath).append(decodeString(
        "")).toString()));
    saveButton.setIcon(new ImageIcon(new StringBuffer().append(iconBasePath).append(decodeString(
        "")).toString()));
    downloadButton.setText(decodeString(""));
    downloadButton.setBounds(new Rectangle(76, 178, 70, 25));
    // Clicks reach onDownloadClicked through DownloadActionForwarder.
    downloadButton.addActionListener(new DownloadActionForwarder(this));
    this.add(titleLabel, null);
    this.add(alternateUrlField, null);
    this.add(headingLabel, null);
    this.add(usernameLabel, null);
    this.add(usernameField, null);
    this.add(passwordField, null);
    this.add(passwordLabel, null);
    this.add(updateSectionLabel, null);
    this.add(primaryUrlLabel, null);
    this.add(primaryUrlField, null);
    this.add(alternateUrlLabel, null);
    this.add(listFileLabel, null);
    this.add(listFileField, null);
    this.add(retryField, null);
    this.add(retryUnitLabel, null);
    this.add(retryLabel, null);
    this.add(sectionLabel, null);
    this.add(minuteCombo, null);
    this.add(minuteUnitLabel, null);
    this.add(hourLabel, null);
    this.add(hourCombo, null);
    this.add(hourUnitLabel, null);
    this.add(saveButton, null);
    // Added last on purpose: Swing paints the first-added child on top, so this full-size
    // background label lies beneath every other component.
    this.add(backgroundLabel, null);
  }

  /**
   * Overrides the deprecated Component.show so that the widgets are filled from current settings
   * each time the panel is shown; saveSettings relies on this to redisplay the stored values.
   */
  @Override
  public void show()
  {
    loadValues();
    super.show();
  }

  public void reloadSettings()
  {
    // loadValues calls this before it reads the AvAcConf fields.
    settings.getResources();
  }

  /**
   * Copies the AvAcConf values into the widgets, showing the int retry count as its decimal text.
   * Outside test mode the time combos are rebuilt first, so their items exist before a selection
   * is made.
   */
  public void loadValues()
  {
    boolean showStackTrace = AvAcSettingsPanel.testMode;

    reloadSettings();
    usernameField.setText(AvAcConf.def_username);
    passwordField.setText(AvAcConf.def_password);
    primaryUrlField.setText(AvAcConf.primaryURL);
    alternateUrlField.setText(AvAcConf.alternateURL);
    listFileField.setText(AvAcConf.lst_file);
    retryField.setText(new Integer(AvAcConf.def_update_rtry).toString());

    // Both routes select the plain decimal text of the hour, because the empty-string prefix adds
    // nothing: hour 7 selects "7" and hour 14 selects "14". Outside test mode, hours below 10
    // leave the block early; every other case reaches the last selection. An uneditable JComboBox
    // ignores an item that is not in its list, so the selection changes only when that exact
    // string is one of the items.
    hourSelection:
    {
      if (!showStackTrace)
      {
        fillTimeCombos();
        if (AvAcConf.def_update_hr < 10)
        {
          hourCombo.setSelectedItem("" + new Integer(AvAcConf.def_update_hr).toString());
          if (!showStackTrace)
            break hourSelection;
        }
      }

      hourCombo.setSelectedItem(new Integer(AvAcConf.def_update_hr).toString());
    }

    // Minutes follow the same pattern: minute 5 selects "5" and minute 30 selects "30". Below 10
    // and outside test mode the method returns after the first selection; otherwise the second
    // call selects the same text again.
    if (AvAcConf.def_update_min < 10)
    {
      minuteCombo.setSelectedItem("" + new Integer(AvAcConf.def_update_min).toString());
      if (!showStackTrace)
        return;
    }

    minuteCombo.setSelectedItem(new Integer(AvAcConf.def_update_min).toString());
  }

  /**
   * Clears both combos before adding, so repeated show() calls do not pile up duplicate entries.
   * It then adds twenty-four hour items and four minute items, each produced by decodeString.
   */
  private void fillTimeCombos()
  {
    hourCombo.removeAllItems();
    minuteCombo.removeAllItems();
    hourCombo.addItem(decodeString(""));
    hourCombo.addItem(decodeString(""));
    hourCombo.addItem(decodeString(""));
    hourCombo.addItem(decodeString(""));
    hourCombo.addItem(decodeString(""));
    hourCombo.addItem(decodeString(""));
    hourCombo.addItem(decodeString(""));
    hourCombo.addItem(decodeString(""));
    hourCombo.addItem(decodeString(""));
    hourCombo.addItem(decodeString(""));
    hourCombo.addItem(decodeString(""));
    hourCombo.addItem(decodeString(""));
    hourCombo.addItem(decodeString(""));
    hourCombo.addItem(decodeString(""));
    hourCombo.addItem(decodeString(""));
    hourCombo.addItem(decodeString(""));
    hourCombo.addItem(decodeString(""));
    hourCombo.addItem(decodeString(""));
    hourCombo.addItem(decodeString(""));
    hourCombo.addItem(decodeString(""));
    hourCombo.addItem(decodeString(""));
    hourCombo.addItem(decodeString(""));
    hourCombo.addItem(decodeString(""));
    hourCombo.addItem(decodeString(""));
    minuteCombo.addItem(decodeString(""));
    minuteCombo.addItem(decodeString(""));
    minuteCombo.addItem(decodeString(""));
    minuteCombo.addItem(decodeString(""));
  }

  /**
   * The event and the boolean result of saveSettings are both ignored; on failure saveSettings has
   * already shown its warning.
   */
  void onSaveClicked(ActionEvent oe)
  {
    saveSettings();
  }

  /**
   * Checks run in order: the AvAcConf enabled flag, then the downloader's license check. The first
   * check that fails shows its warning caption, and the license check never runs while the flag is
   * false. Only when both pass is a VDefDownloadDlg created on a new Frame and shown.
   */
  void onDownloadClicked(ActionEvent oe)
  {
    VdefDownLoader vdownloader = VdefDownLoader.getInstance();
    Object errorMessage = null;

    if (AvAcConf.avac_enabled == false)
    {
      Dialogs.showWarning((String) texts.get(decodeString("")));
    }
    else if (vdownloader.checkLicense() == false)
    {
      Dialogs.showWarning((String) texts.get(decodeString("")));
    }
    else
    {
      VDefDownloadDlg downloaddialog = new VDefDownloadDlg(new Frame(),
          (String) texts.get(decodeString("")), true);
      downloaddialog.show();
    }
  }

  public boolean saveSettings()
  {
    String primary = primaryUrlField.getText().trim().replace('\\', '/');

    if (Validator.validateURL(primary) == false)
    {
      Dialogs.showWarning((String) texts.get(decodeString("")));
      return false;
    }
    else
    {
      // The alternate URL is read and normalised only after the primary one has passed, and it
      // must pass the same check.
      String alternate = alternateUrlField.getText().trim().replace('\\', '/');
      if (Validator.validateURL(alternate) == false)
      {
        Dialogs.showWarning((String) texts.get(decodeString("")));
        return false;
      }

      // Retry rules, checked in this order: not empty, parsable as an int (text beyond the int
      // range also fails here), at most 120, and not starting with a minus sign. "150" fails the
      // limit, while "-3" passes the limit and is then rejected by the sign check, so accepted
      // values run from 0 to 120.
      String valuesString = retryField.getText().trim();
      if (valuesString.equals(""))
      {
        Dialogs.showWarning((String) texts.get(decodeString("")));
        return false;
      }

      try
      {
        Integer.parseInt(valuesString);
      }
      catch (NumberFormatException nfe)
      {
        Dialogs.showWarning((String) texts.get(decodeString("")));
        return false; // number format exception
      }

      if (Integer.parseInt(valuesString) > 120)
      {
        Dialogs.showWarning((String) texts.get(decodeString("")));
        return false;
      }

      if (valuesString.charAt(0) == '-')
      {
        Dialogs.showWarning((String) texts.get(decodeString("")));
        return false;
      }

      // Stores the validated values. The hour and minute go in as the selected combo strings, the
      // password is turned from its char array into a String, and the URLs go in their normalised
      // forms; the first argument is an empty string.
      settings.setUpdateSettings("",
          (String) hourCombo.getSelectedItem(),
          (String) minuteCombo.getSelectedItem(),
          valuesString,
          usernameField.getText(),
          new String(passwordField.getPassword()),
          primary,
          alternate);
      // show() runs loadValues again, so the widgets display the values as read back after
      // storing.
      show(); // reload settings;
    }
    // Returns true only after every check has passed and the values have gone to
    // setUpdateSettings; each failed check shows one warning and returns false without storing
    // anything.
    return true;
  }

  /**
   * XORs each character with a key that cycles every five positions through 9, 21, 43, 60 and 4;
   * for example, index 7 uses 7 % 5 = 2, so key 43. The work is done on the array returned by
   * toCharArray, the length is unchanged, and applying the method twice gives back the input
   * because XOR undoes itself.
   */
  private static String decodeString(String quotedString)
  {
    char[] chars = quotedString.toCharArray();

    // The test (i < a ? 1 : 0) != 0 is simply i < a, with a holding the array length.
    for (int i = 0, a = chars.length; (i < a ? 1 : 0) != 0; i++)
    {
      char[] cc = chars;
      int n = i;
      char c = cc[n];
      int b;

      switch (i % 5)
      {
        case 0:
          b = 9;
          break;
        case 1:
          b = 21;
          break;
        case 2:
          b = 43;
          break;
        case 3:
          b = 60;
          break;
        default:
          b = 4;
      }

      cc[n] = (char) (c ^ b);
    }

    return new String(chars);
  }
}
