/*
 * Read-only status panel: four captions from the texts table on the left and four value labels on
 * the right, over a background image, all at fixed pixel positions. Each show() runs
 * refreshStatus, which reloads the AvacSettings object and then fills the value labels with its
 * engine version and scan definition date, plus the last update attempt and its status from
 * AvAcConf. Font names, icon names and table keys pass through this class's own decodeString.
 */
package qlc.postmaster.ui.avac;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.File;
import java.util.Hashtable;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import postmaster.client.PostMaster;
import qlc.postmaster.plus.avac.AvAcConf;

public class VirStatusPanel extends JPanel
{
  /**
   * Settings object from AvacSettings.getInstance(); refreshStatus reloads it before reading from
   * it.
   */
  private AvacSettings store = AvacSettings.getInstance();
  private Hashtable texts;
  String fileSeparator = File.separator;
  String iconBasePath  = new StringBuffer().append(PostMaster.serviceName).append(fileSeparator).
      append(decodeString("")).append(fileSeparator).toString();
  ImageIcon backgroundIcon = new ImageIcon(new StringBuffer().append(iconBasePath).append(decodeString(
      "")).toString());
  JLabel storeDateLabel = new JLabel();
  JLabel storeInfoLabel = new JLabel();
  JLabel lastAttemptLabel = new JLabel();
  JLabel lastAttemptStatusLabel = new JLabel();
  JLabel fourthCaptionLabel = new JLabel();
  JLabel thirdCaptionLabel = new JLabel();
  JLabel secondCaptionLabel = new JLabel();
  JLabel firstCaptionLabel = new JLabel();
  JLabel backgroundLabel = new JLabel();

  /**
   * The caption table must be stored before jbInit reads the four captions from it; an exception
   * while building is printed and leaves the panel partly built.
   */
  public VirStatusPanel(Hashtable elements)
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

  void jbInit() throws Exception
  {
    // The value labels start with constant text from decodeString; refreshStatus replaces all four
    // each time the panel is shown.
    storeDateLabel.setFont(new java.awt.Font(decodeString(""), java.awt.Font.BOLD, 11));
    storeDateLabel.setForeground(Color.black);
    storeDateLabel.setText(decodeString(""));
    storeDateLabel.setBounds(new Rectangle(227, 23, 152, 23));
    // With a null layout manager, every component sits exactly at its setBounds rectangle.
    this.setLayout(null);
    storeInfoLabel.setBounds(new Rectangle(227, 52, 152, 23));
    storeInfoLabel.setText(decodeString(""));
    storeInfoLabel.setFont(new java.awt.Font(decodeString(""), java.awt.Font.BOLD, 11));
    storeInfoLabel.setForeground(Color.black);
    lastAttemptLabel.setBounds(new Rectangle(227, 79, 152, 23));
    lastAttemptLabel.setText(decodeString(""));
    lastAttemptLabel.setFont(new java.awt.Font(decodeString(""), java.awt.Font.BOLD, 11));
    lastAttemptLabel.setForeground(Color.black);
    lastAttemptStatusLabel.setBounds(new Rectangle(227, 107, 152, 23));
    lastAttemptStatusLabel.setText(decodeString(""));
    lastAttemptStatusLabel.setFont(new java.awt.Font(decodeString(""), java.awt.Font.BOLD, 11));
    lastAttemptStatusLabel.setForeground(Color.black);
    fourthCaptionLabel.setFont(new java.awt.Font(decodeString(""), java.awt.Font.PLAIN, 11));
    fourthCaptionLabel.setForeground(Color.black);
    fourthCaptionLabel.setText((String) texts.get(decodeString("")));
    fourthCaptionLabel.setBounds(new Rectangle(39, 109, 152, 23));
    thirdCaptionLabel.setFont(new java.awt.Font(decodeString(""), java.awt.Font.PLAIN, 11));
    thirdCaptionLabel.setForeground(Color.black);
    thirdCaptionLabel.setText((String) texts.get(decodeString("")));
    thirdCaptionLabel.setBounds(new Rectangle(39, 81, 152, 23));
    secondCaptionLabel.setFont(new java.awt.Font(decodeString(""), java.awt.Font.PLAIN, 11));
    secondCaptionLabel.setForeground(Color.black);
    secondCaptionLabel.setText((String) texts.get(decodeString("")));
    secondCaptionLabel.setBounds(new Rectangle(39, 54, 152, 23));
    firstCaptionLabel.setBounds(new Rectangle(39, 25, 152, 23));
    firstCaptionLabel.setText((String) texts.get(decodeString("")));
    firstCaptionLabel.setFont(new java.awt.Font(decodeString(""), java.awt.Font.PLAIN, 11));
    firstCaptionLabel.setForeground(Color.black);
    this.setBackground(new Color(231, 225, 239));
    backgroundLabel.setIcon(new ImageIcon(new StringBuffer().append(iconBasePath).append(decodeString(
        "")).toString()));
    backgroundLabel.setBounds(new Rectangle(-1, 1, 424, 215));
    this.add(firstCaptionLabel, null);
    this.add(storeDateLabel, null);
    this.add(secondCaptionLabel, null);
    this.add(storeInfoLabel, null);
    this.add(lastAttemptLabel, null);
    this.add(thirdCaptionLabel, null);
    this.add(lastAttemptStatusLabel, null);
    this.add(fourthCaptionLabel, null);
    // Added last so it is painted beneath the others, since Swing draws the first-added child on
    // top; its bounds start one pixel left of the panel edge.
    this.add(backgroundLabel, null);
  }

  /**
   * Overrides the deprecated Component.show so that the status is refreshed just before the panel
   * becomes visible.
   */
  @Override
  public void show()
  {
    refreshStatus();
    super.show();
  }

  public void reloadStore()
  {
    store.getResources();
  }

  /**
   * Reloads first so that the reads after it see current data. storeDateLabel receives the engine
   * version and storeInfoLabel the scan definition date; the last two labels take the AvAcConf
   * attempt time and status strings as they are.
   */
  public void refreshStatus()
  {
    reloadStore();
    storeDateLabel.setText(store.getEngineVersion());
    storeInfoLabel.setText(store.getScanDefDate());
    lastAttemptLabel.setText(AvAcConf.vir_update_last_atmpt);
    lastAttemptStatusLabel.setText(AvAcConf.vir_update_last_atmpt_stat);
  }

  /**
   * Uses the same XOR scheme as AvAcSettingsPanel2, but with keys 65, 44, 86, 4 and 55 chosen by
   * position modulo five; for example, index 3 uses key 4. Applying it twice restores the input,
   * but a string encoded for one class does not come out the same through the other.
   */
  private static String decodeString(String quotedString)
  {
    char[] chars = quotedString.toCharArray();

    for (int i = 0, a = chars.length; (i < a ? 1 : 0) != 0; i++)
    {
      char[] cc = chars;
      int n = i;
      char c = cc[n];
      int b;

      switch (i % 5)
      {
        case 0:
          b = 65;
          break;
        case 1:
          b = 44;
          break;
        case 2:
          b = 86;
          break;
        case 3:
          b = 4;
          break;
        default:
          b = 55;
      }

      cc[n] = (char) (c ^ b);
    }

    return new String(chars);
  }
}
