/*
 * Builds a fixed-position Swing settings screen for scanning, filtering, signature updates and
 * logging of in, out and internal mail, and keeps it in step with the static fields of AvAcConf.
 * The constructor first fills the resources table of localized text and only then runs jbInit,
 * which reads that table for nearly every label, so that order matters. Each time the panel is
 * shown, loadSettings copies AvAcConf into the controls. applySettings sends the controls back
 * through the AvacSettings controller, adjusts the VdefDownLoader schedule and shows the panel
 * again. The static testMode flag switches several branches to fixed choices.
 */
package qlc.postmaster.ui.avac;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Hashtable;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;

import postmaster.client.PMConf;
import postmaster.client.PostMaster;
import qlc.postmaster.plus.avac.AvAcConf;
import qlc.postmaster.plus.avac.VdefDownLoader;
import qlc.postmaster.ui.avac.lang.AVACLangConf;
import postmaster.ui.DialogPlacer;
import postmaster.ui.Dialogs;
import postmaster.ui.MainFrame;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.log.Logger;

/**
 * Holds no settings of its own: controls are filled from AvAcConf in loadSettings and written out
 * only through the controller, in applySettings and saveEnabled.
 */
public class AvAcSettingsPanel extends JPanel{
        
  /**
   * Taken from AvacSettings.getInstance() when the panel is built; loadSettings, applySettings and
   * saveEnabled all go through this one reference.
   */
  private AvacSettings controller = AvacSettings.getInstance();  
    
  String separator = File.separator;
  /**
   * Directory prefix for every image this class loads: the service name, a fixed segment and a
   * trailing separator, so image file names are appended directly. As a field initializer it is
   * computed before the constructor body runs.
   */
  private String basePath = PostMaster.serviceName + separator + decryptString("") + separator;
  /**
   * Localized text keyed by resource id, filled in the constructor; jbInit, loadSettings,
   * updateEnabledState, toggleProtection and the dialog openers cast its values to String, so it
   * must be set before any of them run.
   */
  private Hashtable resources;
  
  /**
   * Created lazily on the first applySettings call and reused by later calls.
   */
  private VdefDownLoader downloader;
  
  /**
   * Static, so it is shared by all panels and survives between constructions; when Logger.debugOut
   * is set the constructor leaves whatever value is already here.
   */
  public static LangResourceWrapper langResources = null;
  /**
   * Replaced with a fresh AVACLangConf at the start of every constructor call.
   */
  public static AVACLangConf langConf = new AVACLangConf();
  
  JLabel inmailHeader = new JLabel();
  JLabel scanHeader = new JLabel();
  JLabel outmailHeader = new JLabel();
  JLabel updateHeader = new JLabel();
  JLabel logHeader = new JLabel();
  JLabel statusLabel = new JLabel();
  JLabel statusIcon = new JLabel();
  JLabel activeSinceLabel = new JLabel();
  JLabel activeSinceValue = new JLabel();
  /**
   * Scan, ac and log checkboxes come in in, out and internal triples; applySettings passes each
   * triple to the controller in that order.
   */
  JCheckBox scanInmailBox = new JCheckBox();
  JCheckBox scanOutmailBox = new JCheckBox();
  JCheckBox scanIntrmailBox = new JCheckBox();
  /**
   * The three ac boxes are disabled in jbInit, so they only show what loadSettings reads from
   * AvAcConf, and applySettings sends those same values back.
   */
  JCheckBox acIntrmailBox = new JCheckBox();
  JCheckBox acOutmailBox = new JCheckBox();
  JCheckBox acInmailBox = new JCheckBox();
  JCheckBox logIntrmailBox = new JCheckBox();
  JCheckBox logOutmailBox = new JCheckBox();
  JCheckBox logInmailBox = new JCheckBox();
  /**
   * autoModeRadio and manualModeRadio share logGroup; applySettings treats manualModeRadio's
   * selection as the download mode.
   */
  JRadioButton autoModeRadio = new JRadioButton();
  JRadioButton manualModeRadio = new JRadioButton();
  JLabel lastUpdateValue = new JLabel();
  JLabel scheduleLabel = new JLabel();
  /**
   * logLevelRadio and logLevelDefaultRadio share modeGroup; only logLevelRadio's selection is
   * passed to the controller.
   */
  JRadioButton logLevelRadio = new JRadioButton();
  JRadioButton logLevelDefaultRadio = new JRadioButton();
  JLabel logLevelTitle = new JLabel();
  /**
   * Holds six localized entries whose positions 0 to 5 are the cases handled in openLevelDialog.
   */
  JComboBox<String> levelCombo = new JComboBox<>();
  JButton helpButton = new JButton();
  JButton closeButton = new JButton();
  JButton extraButton = new JButton();
  ButtonGroup modeGroup = new ButtonGroup();
  ButtonGroup logGroup = new ButtonGroup();
  /**
   * Full-size image label added last in jbInit so it paints beneath every other control.
   */
  JLabel background = new JLabel();
  JLabel dateLabel1 = new JLabel();
  JLabel dateLabel2 = new JLabel();
  JLabel valueLabel1 = new JLabel();
  JLabel valueLabel2 = new JLabel();
  JButton applyButton = new JButton();
  JButton cancelButton = new JButton();
  JButton setupButton = new JButton();
  JButton closeIconButton = new JButton();
  JButton helpIconButton = new JButton();
  JButton infoIconButton = new JButton();
  JButton refreshIconButton = new JButton();
  JButton settingsIconButton = new JButton();
  JLabel statusLabel1 = new JLabel();
  JLabel statusLabel2 = new JLabel();
  JLabel statusLabel3 = new JLabel();
  
  /**
   * Static switch checked in jbInit, loadSettings, updateEnabledState, toggleProtection and
   * onIconClick; when set, those methods take fixed choices instead of following AvAcConf, and
   * each construction flips PMConf.checked.
   */
  public static boolean testMode;

  /**
   * Builds the resource table, then the controls; failures in either step are caught and printed
   * rather than thrown, so construction always returns a panel.
   */
  public AvAcSettingsPanel()
  {
    try
    {
    	langConf = new AVACLangConf();
    // With debug output on, no wrapper is built here and the static field keeps its earlier value,
    // which may still be null.
    if(!Logger.debugOut)
        langResources = new LangResourceWrapper(langConf);
      if(langResources != null){
        // Pulls every entry of one bundle from the shared wrapper into the table in one call.
        resources = langResources.getAllResourcesHash(decryptString(""));
      }

      // Without a shared wrapper, or in test mode, the table comes from a fresh one
      if(langResources == null || testMode)
       resources = (new LangResourceWrapper(langConf)).getAllResourcesHash(decryptString(""));
    }catch(Exception ex)
    {
    	// Errors while loading resources are printed only when PMConf.debugEnabled is set;
    	// resources then stays null, the first lookup in jbInit throws, and the catch below ends
    	// jbInit at that point.
    	if(PMConf.debugEnabled){
      ex.printStackTrace();
    }
    }
    try
    {
      // Must follow the resource step, since jbInit reads the table for almost every label.
      jbInit();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Sets fonts, icons and localized text on every control, gives each absolute bounds, wires
   * listeners and adds the components; the order of the add calls decides which control paints
   * over which.
   */
  void jbInit() throws Exception
  {
    setFont(new java.awt.Font(decryptString(""),Font.PLAIN,11));

    // The panel does not fill its own background; the image on the background label, placed at the
    // origin, is what shows behind the controls.
    setOpaque(false);
    background.setBackground(Color.white);

    background.setIcon(new ImageIcon(basePath+decryptString("")));
    // 480 by 333 at the origin, inside the 525 by 375 panel set further down; the apply and cancel
    // buttons at y 347 fall below the image.
    background.setBounds(new Rectangle(0, 0, 480, 333));
    activeSinceValue.setFont(new java.awt.Font(decryptString(""),Font.PLAIN,11));
    activeSinceValue.setForeground(Color.black);
    activeSinceValue.setHorizontalAlignment(SwingConstants.LEFT);

    scheduleLabel.setFont(new java.awt.Font(decryptString(""),Font.PLAIN,11));
    scheduleLabel.setForeground(Color.black);
    levelCombo.setBackground(Color.white);
    levelCombo.setFont(new java.awt.Font(decryptString(""),Font.PLAIN,11));
    levelCombo.setOpaque(false);

    closeButton.setBounds(new Rectangle(374, 341, 91, 24));
    // Mouse events on the status icon go to a MouseRelay built with this panel; the cursor and
    // click handlers further down take MouseEvent arguments.
    statusIcon.addMouseListener(new MouseRelay(this));
    scanHeader.setFont(new java.awt.Font(decryptString(""),Font.BOLD,11));
    inmailHeader.setFont(new java.awt.Font(decryptString(""),Font.BOLD,11));
    outmailHeader.setFont(new java.awt.Font(decryptString(""),Font.BOLD,11));
    updateHeader.setFont(new java.awt.Font(decryptString(""),Font.BOLD,11));
    logHeader.setFont(new java.awt.Font(decryptString(""),Font.BOLD,11));
    statusLabel.setFont(new java.awt.Font(decryptString(""),Font.PLAIN,11));
    logLevelTitle.setFont(new java.awt.Font(decryptString(""),Font.BOLD,11));
    logLevelTitle.setForeground(Color.black);
    autoModeRadio.setBackground(Color.white);
    autoModeRadio.setFont(new java.awt.Font(decryptString(""),Font.PLAIN,11));
    manualModeRadio.setBackground(Color.white);
    manualModeRadio.setFont(new java.awt.Font(decryptString(""),Font.PLAIN,11));
    activeSinceLabel.setFont(new java.awt.Font(decryptString(""),Font.PLAIN,11));
    dateLabel1.setFont(new java.awt.Font(decryptString(""),Font.PLAIN,11));
    dateLabel1.setForeground(Color.black);
    
    // Lookups return Object and are cast to String; a missing key yields null, which a JLabel
    // shows as no text.
    dateLabel1.setText((String)resources.get(decryptString("")));
    dateLabel1.setBounds(new Rectangle(251, 26, 98, 15));
    dateLabel2.setFont(new java.awt.Font(decryptString(""),Font.PLAIN,11));
    dateLabel2.setForeground(Color.black);
    
    dateLabel2.setText((String)resources.get(decryptString("")));
    dateLabel2.setBounds(new Rectangle(251, 43, 98, 15));
    valueLabel1.setFont(new java.awt.Font(decryptString(""),Font.PLAIN,11));
    valueLabel1.setForeground(Color.black);
    valueLabel1.setHorizontalAlignment(SwingConstants.RIGHT);

        valueLabel1.setBounds(new Rectangle(353, 27, 122, 12));
        valueLabel2.setFont(new java.awt.Font(decryptString(""),Font.PLAIN,11));
        valueLabel2.setForeground(Color.black);
        valueLabel2.setHorizontalAlignment(SwingConstants.RIGHT);
        
        valueLabel2.setBounds(new Rectangle(353, 44, 118, 12));
    setupButton.setFont(new java.awt.Font(decryptString(""),Font.BOLD,11));
    setupButton.setBorder(null);
    setupButton.setBorderPainted(false);
    setupButton.setHorizontalTextPosition(SwingConstants.CENTER);
    // Each icon button gets normal, pressed and rollover images from basePath, and its border is
    // removed so only the images show.
    setupButton.setIcon(new ImageIcon(basePath+decryptString("")));
    setupButton.setPressedIcon(new ImageIcon(basePath+decryptString("")));
    setupButton.setRolloverIcon(new ImageIcon(basePath+decryptString("")));
    setupButton.setText(decryptString(""));
    setupButton.setBounds(new Rectangle(389, 288, 60, 22));
    setupButton.addActionListener(new CgActionRelayOne(this));

    logInmailBox.setFont(new java.awt.Font(decryptString(""),Font.PLAIN,11));
    logOutmailBox.setFont(new java.awt.Font(decryptString(""),Font.PLAIN,11));
    logIntrmailBox.setFont(new java.awt.Font(decryptString(""),Font.PLAIN,11));
    logLevelDefaultRadio.setFont(new java.awt.Font(decryptString(""),Font.PLAIN,11));
    logLevelRadio.setFont(new java.awt.Font(decryptString(""),Font.PLAIN,11));
    scanInmailBox.setFont(new java.awt.Font(decryptString(""),Font.PLAIN,11));
    scanOutmailBox.setFont(new java.awt.Font(decryptString(""),Font.PLAIN,11));
    scanIntrmailBox.setFont(new java.awt.Font(decryptString(""),Font.PLAIN,11));

    // Disabled so users can see these values but not change them from this panel.
    acInmailBox.setEnabled(false);
      acInmailBox.setFont(new java.awt.Font(decryptString(""),Font.PLAIN,11));
      acOutmailBox.setEnabled(false);
        acOutmailBox.setFont(new java.awt.Font(decryptString(""),Font.PLAIN,11));
        acIntrmailBox.setEnabled(false);
        acIntrmailBox.setFont(new java.awt.Font(decryptString(""),Font.PLAIN,11));

        lastUpdateValue.setFont(new java.awt.Font(decryptString(""),Font.PLAIN,11));
        closeIconButton.setBorder(null);
        closeIconButton.setBorderPainted(false);
        closeIconButton.setHorizontalTextPosition(SwingConstants.CENTER);
        closeIconButton.setIcon(new ImageIcon(basePath + decryptString("")));
        closeIconButton.setPressedIcon(new ImageIcon(basePath + decryptString("")));
        closeIconButton.setRolloverIcon(new ImageIcon(basePath + decryptString("")));
        closeIconButton.setBounds(new Rectangle(457, 6, 15, 15));
        closeIconButton.addActionListener(new CgActionRelayTwo(this));
        helpIconButton.setBounds(new Rectangle(206, 59, 15, 15));
        helpIconButton.addActionListener(new CgActionRelayThree(this));
        helpIconButton.setRolloverIcon(new ImageIcon(basePath + decryptString("")));
        helpIconButton.setPressedIcon(new ImageIcon(basePath + decryptString("")));
        helpIconButton.setIcon(new ImageIcon(basePath + decryptString("")));
        helpIconButton.setHorizontalTextPosition(SwingConstants.CENTER);
        helpIconButton.setBorderPainted(false);
        helpIconButton.setBorder(null);
        infoIconButton.setBounds(new Rectangle(457, 59, 15, 15));
        infoIconButton.addActionListener(new CgActionRelayFour(this));
        infoIconButton.setRolloverIcon(new ImageIcon(basePath + decryptString("")));
        infoIconButton.setPressedIcon(new ImageIcon(basePath + decryptString("")));
        infoIconButton.setIcon(new ImageIcon(basePath + decryptString("")));
        infoIconButton.setHorizontalTextPosition(SwingConstants.CENTER);
        infoIconButton.setBorderPainted(false);
        infoIconButton.setBorder(null);
        refreshIconButton.setBounds(new Rectangle(457, 154, 15, 15));
        refreshIconButton.addActionListener(new CgActionRelayFive(this));
        refreshIconButton.setRolloverIcon(new ImageIcon(basePath + decryptString("")));
        refreshIconButton.setPressedIcon(new ImageIcon(basePath + decryptString("")));
        refreshIconButton.setIcon(new ImageIcon(basePath + decryptString("")));
        refreshIconButton.setHorizontalTextPosition(SwingConstants.CENTER);
        refreshIconButton.setBorderPainted(false);
        refreshIconButton.setBorder(null);
        settingsIconButton.setBounds(new Rectangle(457, 209, 15, 15));
        settingsIconButton.addActionListener(new ScheduleActionForwarder(this));
        settingsIconButton.setRolloverIcon(new ImageIcon(basePath + decryptString("")));
        settingsIconButton.setPressedIcon(new ImageIcon(basePath + decryptString("")));
        settingsIconButton.setIcon(new ImageIcon(basePath + decryptString("")));
        settingsIconButton.setHorizontalTextPosition(SwingConstants.CENTER);
        settingsIconButton.setBorderPainted(false);
        settingsIconButton.setBorder(null);
        statusLabel1.setFont(new java.awt.Font(decryptString(""),Font.PLAIN,11));
        statusLabel1.setForeground(Color.black);
        statusLabel1.setBounds(new Rectangle(291, 83, 121, 16));
        statusLabel2.setFont(new java.awt.Font(decryptString(""),Font.PLAIN,11));
        statusLabel2.setForeground(Color.black);
        statusLabel2.setBounds(new Rectangle(291, 107, 121, 15));
        statusLabel3.setFont(new java.awt.Font(decryptString(""),Font.PLAIN,11));
        statusLabel3.setForeground(Color.black);
        statusLabel3.setBounds(new Rectangle(291, 131, 121, 12));
        // modeGroup holds the two log-level radios and logGroup the two download-mode radios, so
        // each pair allows only one selection at a time.
        modeGroup.add(logLevelRadio);
        modeGroup.add(logLevelDefaultRadio);

        logGroup.add(autoModeRadio);
        logGroup.add(manualModeRadio);

        applyButton.setFont(new java.awt.Font(decryptString(""),Font.BOLD,13));
        applyButton.setForeground(Color.white);
        applyButton.setBorder(null);
        applyButton.setHorizontalTextPosition(SwingConstants.CENTER);
        applyButton.setIcon(new ImageIcon(basePath+decryptString("")));
        applyButton.setPressedIcon(new ImageIcon(basePath+decryptString("")));
        applyButton.setRolloverIcon(new ImageIcon(basePath+decryptString("")));
        applyButton.setText(decryptString(""));
        applyButton.setBounds(new Rectangle(333, 347, 70, 24));
        applyButton.addActionListener(new ApplySettingsActionForwarder(this));
        cancelButton.setBounds(new Rectangle(412, 347, 70, 24));
        cancelButton.addActionListener(new ReturnActionForwarder(this));
        cancelButton.setText(decryptString(""));
        cancelButton.setRolloverIcon(new ImageIcon(basePath+decryptString("")));
        cancelButton.setPressedIcon(new ImageIcon(basePath+decryptString("")));
        cancelButton.setIcon(new ImageIcon(basePath+decryptString("")));
        cancelButton.setHorizontalTextPosition(SwingConstants.CENTER);
        cancelButton.setBorder(null);
        cancelButton.setForeground(Color.white);
        cancelButton.setFont(new java.awt.Font(decryptString(""),Font.BOLD,13));

    setBackground(new java.awt.Color(231,225,239));
    // With a null layout every child needs its setBounds call above, otherwise it keeps a zero
    // size and does not appear.
    this.setLayout(null);
    this.setSize(525, 375);

    // Items are added in a fixed order; openLevelDialog relies on indexes 0 to 5 matching this
    // sequence.
    levelCombo.addItem((String)resources.get(decryptString("")));
    levelCombo.addItem((String)resources.get(decryptString("")));
    levelCombo.addItem((String)resources.get(decryptString("")));
    levelCombo.addItem((String)resources.get(decryptString("")));
    levelCombo.addItem((String)resources.get(decryptString("")));
    levelCombo.addItem((String)resources.get(decryptString("")));

    inmailHeader.setForeground(Color.white);
    inmailHeader.setText((String)resources.get(decryptString("")));
    inmailHeader.setBounds(new Rectangle(12, 58, 138, 16));
    scanHeader.setForeground(Color.white);
    scanHeader.setText((String)resources.get(decryptString("")));
    scanHeader.setBounds(new Rectangle(12, 6, 138, 17));
    outmailHeader.setForeground(Color.white);
    outmailHeader.setText((String)resources.get(decryptString("")));
    outmailHeader.setBounds(new Rectangle(261, 58, 138, 17));
    updateHeader.setForeground(Color.white);
    updateHeader.setText((String)resources.get(decryptString("")));
    updateHeader.setBounds(new Rectangle(12, 154, 166, 17));
    logHeader.setForeground(Color.white);

    logHeader.setText((String)resources.get(decryptString("")));
    logHeader.setBounds(new Rectangle(12, 208, 141, 17));
    statusLabel.setForeground(Color.black);

    statusLabel.setText((String)resources.get(decryptString("")));
    statusLabel.setBounds(new Rectangle(17, 27, 110, 15));
    statusIcon.setBounds(new Rectangle(149, 30, 21, 21));
    statusIcon.setBounds(new Rectangle(148, 25, 21, 21));
    statusIcon.setIcon(new ImageIcon(basePath+decryptString("")));
    activeSinceLabel.setBounds(new Rectangle(17, 43, 62, 15));

    activeSinceLabel.setText((String)resources.get(decryptString("")));
    activeSinceLabel.setForeground(Color.black);
    activeSinceValue.setText(decryptString(""));
    activeSinceValue.setBounds(new Rectangle(79, 43, 173, 15));
    scanInmailBox.setOpaque(false);

    scanInmailBox.setText((String)resources.get(decryptString("")));
    scanInmailBox.setBounds(new Rectangle(27, 81, 146, 21));
    scanOutmailBox.setBounds(new Rectangle(27, 104, 146, 21));
    scanOutmailBox.setText((String)resources.get(decryptString("")));
    scanOutmailBox.setOpaque(false);
    scanIntrmailBox.setBounds(new Rectangle(27, 127, 146, 21));
    scanIntrmailBox.setText((String)resources.get(decryptString("")));
    scanIntrmailBox.setOpaque(false);
    acIntrmailBox.setOpaque(false);
    acIntrmailBox.setBounds(new Rectangle(276, 127, 72, 21));
    acOutmailBox.setOpaque(false);


    acIntrmailBox.setText("");
    acOutmailBox.setText("");
    acInmailBox.setText("");
    statusLabel1.setText((String)resources.get(decryptString("")));
    statusLabel2.setText((String)resources.get(decryptString("")));
    statusLabel3.setText((String)resources.get(decryptString("")));
    acOutmailBox.setBounds(new Rectangle(276, 104, 73, 21));
    acInmailBox.setBounds(new Rectangle(276, 81, 39, 21));
    acInmailBox.setOpaque(false);
    logIntrmailBox.setOpaque(false);
    logIntrmailBox.setText((String)resources.get(decryptString("")));
    logIntrmailBox.setBounds(new Rectangle(327, 238, 116, 21));
    logOutmailBox.setOpaque(false);
    logOutmailBox.setText((String)resources.get(decryptString("")));
    logOutmailBox.setBounds(new Rectangle(176, 238, 146, 21));
    logInmailBox.setBounds(new Rectangle(25, 238, 146, 21));

    logInmailBox.setText((String)resources.get(decryptString("")));
    logInmailBox.setOpaque(false);
    autoModeRadio.setOpaque(false);
    autoModeRadio.setText((String)resources.get(decryptString("")));
    autoModeRadio.setBounds(new Rectangle(27, 179, 81, 19));
    manualModeRadio.setBounds(new Rectangle(109, 179, 75, 19));
    manualModeRadio.setText((String)resources.get(decryptString("")));
    manualModeRadio.setOpaque(false);
    // Manual mode and the default log level are preselected so each group has a choice before
    // loadSettings runs.
    manualModeRadio.setSelected(true);
    lastUpdateValue.setForeground(Color.black);
    lastUpdateValue.setHorizontalAlignment(SwingConstants.RIGHT);

    lastUpdateValue.setText(decryptString(""));
    lastUpdateValue.setBounds(new Rectangle(353, 179, 114, 21));
    scheduleLabel.setText((String)resources.get(decryptString("")));
    scheduleLabel.setBounds(new Rectangle(199, 179, 136, 19));
    logLevelRadio.setOpaque(false);
    logLevelRadio.setText((String)resources.get(decryptString("")));
    logLevelRadio.setBounds(new Rectangle(109, 292, 131, 19));
    logLevelDefaultRadio.setBounds(new Rectangle(25, 292, 73, 19));
    logLevelDefaultRadio.setText((String)resources.get(decryptString("")));
    logLevelDefaultRadio.setOpaque(false);
    logLevelDefaultRadio.setSelected(true);

    logLevelTitle.setText((String)resources.get(decryptString("")));
    logLevelTitle.setBounds(new Rectangle(25, 267, 164, 20));
    levelCombo.setBounds(new Rectangle(242, 288, 134, 22));
    helpButton.setText((String)resources.get(decryptString("")));
    helpButton.setBounds(new Rectangle(380, 264, 77, 21));

        // In a null-layout container, components added earlier paint on top of those added later,
        // so buttons and controls go in first.
        this.add(applyButton, null);
    this.add(cancelButton, null);
    this.add(scanInmailBox, null);
    this.add(inmailHeader, null);
    this.add(scanOutmailBox, null);
    this.add(acOutmailBox, null);
    this.add(acIntrmailBox, null);
    this.add(acInmailBox, null);
    this.add(scanIntrmailBox, null);
    this.add(updateHeader, null);

    this.add(autoModeRadio, null);
    this.add(manualModeRadio, null);
    this.add(scheduleLabel, null);
    this.add(lastUpdateValue, null);
    this.add(logHeader, null);
    this.add(logOutmailBox, null);
    this.add(logInmailBox, null);
    this.add(logIntrmailBox, null);
    this.add(logLevelTitle, null);
    this.add(logLevelDefaultRadio, null);
    this.add(logLevelRadio, null);
    this.add(levelCombo, null);
    this.add(scanHeader, null);
    this.add(outmailHeader, null);
    this.add(statusIcon, null);
    this.add(statusLabel, null);
    this.add(activeSinceLabel, null);
    this.add(activeSinceValue, null);
    this.add(dateLabel1, null);
    this.add(dateLabel2, null);
    this.add(valueLabel1, null);
    this.add(valueLabel2, null);
    this.add(setupButton, null);

        this.add(closeIconButton, null);
        this.add(helpIconButton, null);
        this.add(infoIconButton, null);
        this.add(refreshIconButton, null);
        this.add(settingsIconButton, null);
        this.add(statusLabel1, null);
        this.add(statusLabel2, null);
        this.add(statusLabel3, null);

        // Added last, so it has the highest z-order index and is painted behind everything else.
        this.add(background, null);
    // In test mode each construction flips PMConf.checked, so building two panels restores its
    // original value.
    if(testMode) PMConf.checked = !PMConf.checked;

  }
  /**
   * Reloads settings before becoming visible; since Component.setVisible(true) reaches show(),
   * both ways of showing the panel refresh it, and the handlers below call show() to redraw after
   * changes.
   */
  public void show(){
    loadSettings();
    super.show();
  }
  /**
   * Called first by loadSettings, so the controller's getResources runs before any AvAcConf field
   * is read.
   */
  public void resetController(){
    controller.getResources();
  }
  /**
   * Copies AvAcConf into the controls: enabled state, scan flags, download mode with its schedule
   * labels, ac flags, last update time, log flags and log level.
   */
  public void loadSettings(){
    resetController();
    updateEnabledState(AvAcConf.avac_enabled);
    activeSinceValue.setText(AvAcConf.active_since);
    scanInmailBox.setSelected(AvAcConf.scan_inmail);
    scanOutmailBox.setSelected(AvAcConf.scan_outmail);
    scanIntrmailBox.setSelected(AvAcConf.scan_intrmail);
    if(!testMode){
      // One download mode clears the second date and value row, so only the first row shows; any
      // other mode shows its label and VdefDownLoader.nextSchedule there.
      if(AvAcConf.download_mode.equals(decryptString(""))){
        valueLabel1.setText(decryptString(""));
        dateLabel2.setText("");
        valueLabel2.setText("");
        if(testMode){valueLabel1.setText(decryptString(""));
        dateLabel2.setText((String)resources.get(decryptString("")));
        valueLabel2.setText(VdefDownLoader.nextSchedule);
        }
      }else {
        valueLabel1.setText(decryptString(""));
        dateLabel2.setText((String)resources.get(decryptString("")));
        valueLabel2.setText(VdefDownLoader.nextSchedule);
      }

      }else {
        // In test mode only the schedule value is refreshed; the other schedule labels keep their
        // previous text.
        valueLabel2.setText(VdefDownLoader.nextSchedule);
      }
    acInmailBox.setSelected(AvAcConf.ac_inmail);
    acIntrmailBox.setSelected(AvAcConf.ac_intrmail);
    // Outside test mode the radios follow download_mode, matched ignoring case; in test mode auto
    // is always chosen and acOutmailBox is left as it was.
    if(!testMode){
      acOutmailBox.setSelected(AvAcConf.ac_outmail);
      if(AvAcConf.download_mode.equalsIgnoreCase(decryptString(""))){
        manualModeRadio.setSelected(true);
        if(testMode){autoModeRadio.setSelected(true);
        }
      }else{
      autoModeRadio.setSelected(true);
      }
    }else{
      autoModeRadio.setSelected(true);
    }
    lastUpdateValue.setText(AvAcConf.vir_update_last_scs);
    logInmailBox.setSelected(AvAcConf.log_inmail);
    logOutmailBox.setSelected(AvAcConf.log_outmail);
    // A log_lvl equal to the default value, ignoring case, selects the default radio and anything
    // else selects the other; test mode always picks logLevelRadio and leaves logIntrmailBox
    // unchanged.
    if(!testMode){
      logIntrmailBox.setSelected(AvAcConf.log_intrmail);
      if(AvAcConf.log_lvl.equalsIgnoreCase(decryptString(""))){
        logLevelDefaultRadio.setSelected(true);
      }
      else {
        logLevelRadio.setSelected(true);
      }
    }else{
      logLevelRadio.setSelected(true);
    }
  }

  /**
   * Shows one text and icon for true and another for false: with state true outside test mode it
   * returns after the first pair, otherwise the second pair is set, overwriting the first when
   * state is true in test mode.
   */
  public void updateEnabledState(boolean state){
    if(state){
    statusLabel.setText((String)resources.get(decryptString("")));
    statusIcon.setIcon(new ImageIcon(basePath+decryptString("")));
    if(!testMode){
      return;
    }
    }
      statusLabel.setText((String)resources.get(decryptString("")));
      statusIcon.setIcon(new ImageIcon(basePath+decryptString("")));
  }
  /**
   * Writes only through the controller; the panel shows the new state the next time loadSettings
   * runs.
   */
  public void saveEnabled(boolean state){
    controller.setAvacEnabled(state);
  }

  /**
   * Asks a yes or no question worded for the current state and, on yes, saves the opposite of
   * AvAcConf.avac_enabled; in test mode the question is fixed and the current value is saved
   * unchanged. Any answer other than YES_OPTION, including closing the dialog, changes nothing.
   */
  public void toggleProtection(){
    String question ="";
    if(!testMode){
      if(!AvAcConf.avac_enabled){
      question = (String)resources.get(decryptString(""));
      }else{
      question = (String)resources.get(decryptString(""));
      }
    }else{
      question = (String)resources.get(decryptString(""));
    }
    if(Dialogs.askQuestionWithTitle(MainFrame.getInstance(), question, decryptString("")) == JOptionPane.YES_OPTION){
      boolean newValue = AvAcConf.avac_enabled;
      if(!testMode){
        newValue = !newValue;
      }
      saveEnabled(newValue);
    }
  }


  /**
   * Set on the panel itself, so the hand cursor stays until showDefaultCursor resets it.
   */
  void showHandCursor(MouseEvent mouseEvent){

    this.setCursor(new Cursor(Cursor.HAND_CURSOR));

  }
  void showDefaultCursor(MouseEvent mouseEvent){
    this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
  }
  /**
   * Every path ends in toggleProtection followed by show(), so the panel rereads AvAcConf and
   * reflects the user's answer.
   */
  void onIconClick(MouseEvent mouseEvent){
    String message = "";
    if(!testMode){
      if(!AvAcConf.avac_enabled){
        message = (String)resources.get(decryptString(""));
        toggleProtection();
        this.show();
        return;
      }
      message = (String)resources.get(decryptString(""));
    }
    if(testMode){
      message = (String)resources.get(decryptString(""));
    }
    toggleProtection();
    this.show();
  }

  /**
   * Sends the eleven control values in one call, then adjusts the download schedule, confirms with
   * an info message and reloads the panel from AvAcConf.
   */
  void applySettings(ActionEvent actionEvent){
    // Argument order is the scan, then ac triples as in, out and internal, then the manual-mode
    // flag, the log triple, and logLevelRadio last.
    controller.setScanSettings(scanInmailBox.isSelected(), scanOutmailBox.isSelected(), scanIntrmailBox.isSelected(),acInmailBox.isSelected(),acOutmailBox.isSelected(),acIntrmailBox.isSelected(),this.manualModeRadio.isSelected(),this.logInmailBox.isSelected(),this.logOutmailBox.isSelected(),this.logIntrmailBox.isSelected(),this.logLevelRadio.isSelected());

    if(this.downloader == null){
      this.downloader = VdefDownLoader.getInstance();
    }
      // While a download is active neither endAutomode nor doAutoDownload is called, although the
      // chosen mode has already been saved above.
      if(this.manualModeRadio.isSelected()){
        if(!downloader.isDownloadActive()){
        this.downloader.endAutomode();
        }
      }else{
        if(!downloader.isDownloadActive()){
        this.downloader.doAutoDownload();
        }
      }
    Dialogs.showInfo((String)resources.get(decryptString("")));
    // Reloading puts the controls back in line with AvAcConf after the save.
    this.show();
  }

  /**
   * Cancel path: reloading from AvAcConf discards any unsaved edits in the controls.
   */
  void onReturn(ActionEvent actionEvent){
    show();
  }

  /**
   * Index 0 only shows a warning; indexes 1 to 5 build a modal MessageDialog with the index as its
   * last argument and centre it over the main frame. With no selection the index is -1, and
   * neither happens.
   */
  void openLevelDialog(ActionEvent e){
    String outString = ((String)levelCombo.getSelectedItem());
    // Gives d a value on every path; it is displayed only when the index is above 0, where one of
    // cases 1 to 5 has already replaced it.
    MessageDialog d = new MessageDialog(new Frame(), "",true);
    switch (levelCombo.getSelectedIndex()) {
      case 0:
        Dialogs.showWarning((String)resources.get(decryptString("")));
        break;
      case 1:
        d = new MessageDialog(new Frame(), (String)resources.get(decryptString("")), 1);
        break;
      case 2:
        d = new MessageDialog(new Frame(), (String)resources.get(decryptString("")) , 2);
        break;
      case 3:
        d = new MessageDialog(new Frame(), (String)resources.get(decryptString("")), 3);
        break;
      case 4:
        d = new MessageDialog(new Frame(), (String)resources.get(decryptString("")), 4);
        break;
      case 5:
        d = new MessageDialog(new Frame(), (String)resources.get(decryptString("")), 5);
        break;
      default:
        break;
    }

    if(levelCombo.getSelectedIndex() > 0){
      DialogPlacer.centerDialogShow(d,MainFrame.getInstance());
      d.repaint();
    }
  }

  /**
   * Each opener builds a modal dialog on a new owner Frame, titled from resources, sets its size
   * and centres it over MainFrame; this one is 405 by 320.
   */
  void openHelpDialog(ActionEvent e){
    StatsDialog d1 = new StatsDialog(new Frame(), (String)resources.get(decryptString("")) ,true);
    d1.setSize(405,320);
    DialogPlacer.centerDialogShow(d1,MainFrame.getInstance());

  }

  /**
   * Same pattern as the other openers, sized 455 by 290.
   */
  void openLogDialog(ActionEvent e){
    MailFilterDialog d1 = new MailFilterDialog(new Frame(), (String)resources.get(decryptString("")),true);
    d1.setSize(455,290);
    DialogPlacer.centerDialogShow(d1,MainFrame.getInstance());
  }

  /**
   * Same pattern, sized 490 by 310.
   */
  void openUpdateDialog(ActionEvent e){
    AlertSettingsDialog d1 = new AlertSettingsDialog(new Frame(), (String)resources.get(decryptString("")),true);
    d1.setSize(490,310);
    DialogPlacer.centerDialogShow(d1,MainFrame.getInstance());

  }

  /**
   * Same pattern, sized 400 by 230.
   */
  void openScheduleDialog(ActionEvent e){
    SelectionDialog d1 = new SelectionDialog(new Frame(), (String)resources.get(decryptString("")),true);
    d1.setSize(400,230);
    DialogPlacer.centerDialogShow(d1,MainFrame.getInstance());
  }
    /**
     * Same pattern, sized 450 by 270.
     */
    void openDownloadDialog(ActionEvent e){
      TabbedSettingsDialog d1 = new TabbedSettingsDialog(new Frame(), (String)resources.get(decryptString("")),true);
      d1.setSize(450,270);
      DialogPlacer.centerDialogShow(d1,MainFrame.getInstance());
    }
    
    // XORs each character with a key chosen by its position modulo 5
    private static String decryptString(String str){
		// The guard is needed because the do-while body runs once before testing i < len, and
		// would index arr[0] of an empty array.
		if (str.length() == 0) return str;
		char[] arr = str.toCharArray();
		int len = arr.length;
		int i = 0;
		do {
				// Keys repeat every five positions: index 0 uses 63, 1 uses 6, 2 uses 104, 3 uses
				// 79 and 4 uses 36; index 7 gives 7 % 5 = 2, so 104. XOR undoes itself, so running
				// this method twice on a string returns the original.
				switch(i % 5){
				case 0:
					arr[i] ^= 63;
					break;
				case 1:
		        	arr[i] ^= 6;
					break;
				case 2:
		        	arr[i] ^= 104;
					break;
				case 3:
		        	arr[i] ^= 79;
					break;
				default:
		        	arr[i] ^= 36;
					break;
				}
			i++;
		} while(i < len);
		// Works on the new array from toCharArray, so the argument string is left unchanged.
		return new String(arr);
	}

}
