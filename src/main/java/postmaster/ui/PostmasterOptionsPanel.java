package postmaster.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import postmaster.client.PMConf;
import postmaster.client.PostMaster;
import qlc.qsm.util.Utils;

/**
 * PostmasterOptionsPanel class. A GUI class to control settings for mail server,
 * including ports and logging options.
 */
public class PostmasterOptionsPanel extends JPanel {

    // Buttons.
    JButton cancelButton = new JButton();
    JButton helpButton = new JButton();

    // Path separator string.
    String fileSeparator = File.separator;
    private String imageDir = PostMaster.serviceName + fileSeparator
	    + decode("") + fileSeparator;

    // Buttongroup for Radiobuttons
    ButtonGroup radioGroup = new ButtonGroup();

    // User option store object.
    private ServerSettings settings;
    private MailStatusInfo mailStatus;

    // Language specific texts and tooltips, and the current question text.
    private Hashtable labels, tooltips;
    private String message;

    // Values to store changes in the panel, until they are saved.
    private String valueOne = "";
    private String valueTwo = "";
    private String valueThree = "";
    private String valueFour = "";
    private boolean flagOne = false;
    private boolean flagTwo = false;
    private boolean flagThree = false;
    private boolean flagFour = false;
    private boolean defaultSelected = true;

    // GUI components.
    JLabel labelOne = new JLabel();
    JLabel labelTwo = new JLabel();
    JLabel labelThree = new JLabel();
    JLabel iconLabelOne = new JLabel();
    JLabel iconLabelTwo = new JLabel();
    JLabel iconLabelFour = new JLabel();
    JLabel iconLabelThree = new JLabel();
    JCheckBox checkBoxOne = new JCheckBox();
    JCheckBox checkBoxTwo = new JCheckBox();
    JCheckBox checkBoxThree = new JCheckBox();
    JCheckBox checkBoxFour = new JCheckBox();
    JLabel labelFive = new JLabel();
    JRadioButton radioDefault = new JRadioButton();
    JRadioButton radioCustom = new JRadioButton();
    JLabel labelSix = new JLabel();
    JTextField fieldOne = new JTextField();
    JTextField fieldTwo = new JTextField();
    JTextField fieldFour = new JTextField();
    JTextField fieldThree = new JTextField();
    JLabel titleLabel = new JLabel();
    JLabel headerLabel = new JLabel();
    JLabel subtitleLabel = new JLabel();
    JLabel backgroundLabel = new JLabel();
    JCheckBox serviceOne = new JCheckBox();
    JCheckBox serviceTwo = new JCheckBox();
    JCheckBox serviceThree = new JCheckBox();
    JCheckBox serviceFour = new JCheckBox();
    JCheckBox serviceFive = new JCheckBox();
    JCheckBox serviceSix = new JCheckBox();
    JCheckBox serviceSeven = new JCheckBox();
    JLabel noteLabel = new JLabel();
    JButton applyButton = new JButton();
    JButton closeButton = new JButton();

    public PostmasterOptionsPanel() {

        try {

            // Initialize components in code.
            initComponents();
        } catch (Exception e) {

            // Print stack trace.
            e.printStackTrace();
        }
    }

    // Initialize new form in a init method.
    void initComponents() throws Exception {

        // Transparent panel.
        setOpaque(false);

        // Background image label.
        backgroundLabel
		.setIcon(new ImageIcon(imageDir + decode("")));
        backgroundLabel.setBounds(new Rectangle(0, 0, 480, 333));

        // Reference to the user option stores.
        settings = ServerSettings.getInstance();

        // Reference to the status object.
        mailStatus = MailStatusInfo.getInstance();

        // Reference to language specific text and tooltip strings.
        labels = settings.getLangResources();
        tooltips = mailStatus.getResources();

        // Panel size.
        setSize(525, 375);

        // Set status bullet icon tooltips.
        iconLabelOne.setToolTipText((String) tooltips.get(decode("")));
        iconLabelTwo.setToolTipText((String) tooltips.get(decode("")));
        iconLabelFour
		.setToolTipText((String) tooltips.get(decode("")));
        iconLabelThree
		.setToolTipText((String) tooltips.get(decode("")));

        // Header label.
        headerLabel.setFont(new Font(decode(""), Font.BOLD, 11));
        headerLabel.setForeground(Color.white);
        headerLabel.setText((String) labels.get(decode("")));
        headerLabel.setBounds(new Rectangle(261, 6, 134, 16));

        // Subtitle label.
        subtitleLabel.setFont(new Font(decode(""), Font.BOLD, 11));
        subtitleLabel.setForeground(Color.white);
        subtitleLabel.setText((String) labels.get(decode("")));
        subtitleLabel.setBounds(new Rectangle(12, 123, 118, 16));

        // Title label at the top, labeling the window.
        titleLabel.setFont(new Font(decode(""), Font.BOLD, 11));

        checkBoxFour.setBorder(javax.swing.BorderFactory
		.createLineBorder(Color.black));
        checkBoxFour.setFont(new Font(decode(""), Font.BOLD, 11));
        radioDefault.setBorder(javax.swing.BorderFactory
		.createLineBorder(Color.black));
        radioDefault.setFont(new Font(decode(""), Font.PLAIN, 11));
        radioCustom.setBorder(javax.swing.BorderFactory
		.createLineBorder(Color.black));
        radioCustom.setFont(new Font(decode(""), Font.PLAIN, 11));
        labelFive.setFont(new Font(decode(""), Font.BOLD, 11));

        // Service checkboxes.
        serviceOne.setBounds(new Rectangle(31, 238, 110, 22));
        serviceOne.setText(decode(""));
        serviceOne.setFont(new Font(decode(""), Font.PLAIN, 11));
        serviceOne.setOpaque(false);
        serviceOne.setBorder(javax.swing.BorderFactory
		.createLineBorder(Color.black));

        serviceTwo.setText(decode(""));
        serviceTwo.setFont(new Font(decode(""), Font.PLAIN, 11));
        serviceTwo.setOpaque(false);
        serviceTwo.setBorder(javax.swing.BorderFactory
		.createLineBorder(Color.black));
        serviceTwo.setBounds(new Rectangle(31, 263, 108, 22));

        serviceThree.setText(decode(""));
        serviceThree.setFont(new Font(decode(""), Font.PLAIN, 11));
        serviceThree.setOpaque(false);
        serviceThree.setBorder(javax.swing.BorderFactory
		.createLineBorder(Color.black));
        serviceThree.setBounds(new Rectangle(169, 263, 108, 22));

        serviceFour.setText(decode(""));
        serviceFour.setFont(new Font(decode(""), Font.PLAIN, 11));
        serviceFour.setOpaque(false);
        serviceFour.setBorder(javax.swing.BorderFactory
		.createLineBorder(Color.black));
        serviceFour.setBounds(new Rectangle(31, 287, 108, 22));

        serviceFive.setOpaque(false);
        serviceFive.setBorder(javax.swing.BorderFactory
		.createLineBorder(Color.black));
        serviceFive.setText(decode(""));
        serviceFive.setFont(new Font(decode(""), Font.PLAIN, 11));
        serviceFive.setBounds(new Rectangle(169, 287, 108, 22));

        serviceSix.setText(decode(""));
        serviceSix.setFont(new Font(decode(""), Font.PLAIN, 11));
        serviceSix.setOpaque(false);
        serviceSix.setBorder(javax.swing.BorderFactory
		.createLineBorder(Color.black));
        serviceSix.setBounds(new Rectangle(169, 238, 122, 22));

        serviceSeven.setBounds(new Rectangle(313, 212, 110, 22));
        serviceSeven.setText(decode(""));
        serviceSeven.setFont(new Font(decode(""), Font.BOLD, 11));
        serviceSeven.setEnabled(false);
        serviceSeven.setSelected(true);
        serviceSeven.setBorder(javax.swing.BorderFactory
		.createLineBorder(Color.black));
        serviceSeven.setOpaque(false);

        labelOne.setFont(new Font(decode(""), Font.BOLD, 11));
        labelSix.setFont(new Font(decode(""), Font.BOLD, 11));
        labelThree.setFont(new Font(decode(""), Font.BOLD, 11));
        labelTwo.setFont(new Font(decode(""), Font.BOLD, 11));
        checkBoxOne.setFont(new Font(decode(""), Font.PLAIN, 11));
        checkBoxTwo.setFont(new Font(decode(""), Font.PLAIN, 11));
        checkBoxThree.setFont(new Font(decode(""), Font.PLAIN, 11));

        noteLabel.setFont(new Font(decode(""), Font.BOLD, 11));
        noteLabel.setForeground(Color.black);
        noteLabel.setText(decode(""));
        noteLabel.setBounds(new Rectangle(30, 217, 119, 20));

        applyButton
		.addActionListener(new ActionRelay37(
			this));
        applyButton.setBounds(new Rectangle(454, 124, 15, 15));
        applyButton.setRolloverIcon(new ImageIcon(imageDir
		+ decode("")));
        applyButton.setPressedIcon(new ImageIcon(imageDir
		+ decode("")));
        applyButton.setIcon(new ImageIcon(imageDir + decode("")));
        applyButton.setHorizontalTextPosition(SwingConstants.CENTER);
        // Remove button border.
        applyButton.setBorderPainted(false);
        applyButton.setBorder(null);

        closeButton
		.addActionListener(new ActionRelay38(
			this));
        closeButton.setBounds(new Rectangle(457, 6, 15, 15));
        closeButton.setRolloverIcon(new ImageIcon(imageDir
		+ decode("")));
        closeButton.setPressedIcon(new ImageIcon(imageDir
		+ decode("")));
        closeButton.setIcon(new ImageIcon(imageDir + decode("")));
        closeButton.setHorizontalTextPosition(SwingConstants.CENTER);
        // Remove button border.
        closeButton.setBorderPainted(false);
        closeButton.setBorder(null);

        radioGroup.add(radioCustom);
        radioGroup.add(radioDefault);
        setBackground(new Color(231, 225, 239));
        setFont(new java.awt.Font(decode(""), java.awt.Font.BOLD, 12));
        setLayout(null);

        labelOne.setText(decode(""));
        labelOne.setBounds(new Rectangle(17, 35, 32, 19));

        labelTwo.setText(decode(""));
        labelTwo.setBounds(new Rectangle(17, 58, 33, 20));

        labelThree.setText(decode(""));
        labelThree.setBounds(new Rectangle(122, 57, 36, 19));

        // Bullet icon, indicating status.
        iconLabelOne.setBackground(Color.gray);
        iconLabelOne.setBounds(new Rectangle(95, 36, 19, 19));
        iconLabelOne.addMouseListener(new PostmasterOptionsPanel_iconLabelOne_mouseAdapter(
		this));

        // Bullet icon, indicating status.
        iconLabelTwo.setBounds(new Rectangle(95, 59, 19, 19));
        iconLabelTwo.addMouseListener(new PostmasterOptionsPanel_iconLabelTwo_mouseAdapter(
		this));
        iconLabelTwo.setBackground(Color.gray);

        // Bullet icon, indicating status.
        iconLabelFour.setBounds(new Rectangle(205, 34, 19, 20));
        iconLabelFour.addMouseListener(new PostmasterOptionsPanel_iconLabelFour_mouseAdapter(
		this));
        iconLabelFour.setBackground(Color.gray);

        // Bullet icon, indicating status.
        iconLabelThree.setBounds(new Rectangle(205, 58, 19, 18));
        iconLabelThree
		.addMouseListener(new PostmasterOptionsPanel_iconLabelThree_mouseAdapter(
			this));
        iconLabelThree.setBackground(Color.gray);

        // Option checkboxes.
        checkBoxOne.setOpaque(false);
        checkBoxOne.setBackground(new Color(231, 225, 239));
        checkBoxOne.setBorder(BorderFactory.createRaisedBevelBorder());
        checkBoxOne.setText((String) labels.get(decode("")));
        checkBoxOne.setBounds(new Rectangle(264, 31, 193, 20));

        checkBoxTwo.setBounds(new Rectangle(264, 55, 193, 20));
        checkBoxTwo.setOpaque(false);
        checkBoxTwo.setBackground(new Color(231, 225, 239));
        checkBoxTwo.setText((String) labels.get(decode("")));

        checkBoxThree.setBounds(new Rectangle(264, 79, 193, 20));
        checkBoxThree.setOpaque(false);
        checkBoxThree.setBackground(new Color(231, 225, 239));
        checkBoxThree.setText((String) labels
		.get(decode("")));
        checkBoxFour.setOpaque(false);
        checkBoxFour.setBackground(new Color(231, 225, 239));
        checkBoxFour.setText((String) labels.get(decode("")));
        checkBoxFour.setBounds(new Rectangle(17, 157, 161, 18));
        labelFive.setText((String) labels.get(decode("")));
        labelFive.setBounds(new Rectangle(30, 176, 115, 18));

        // Radiobuttons.
        radioDefault.setOpaque(false);
        radioDefault.setSelected(true);
        radioDefault.setBackground(new Color(231, 225, 239));
        radioDefault.setText((String) labels.get(decode("")));
        radioDefault.setBounds(new Rectangle(30, 197, 77, 16));
        radioCustom.setOpaque(false);
        radioCustom.setBackground(new Color(231, 225, 239));
        radioCustom.setText((String) labels.get(decode("")));
        radioCustom.setBounds(new Rectangle(168, 198, 91, 15));
        labelSix.setBounds(new Rectangle(122, 34, 36, 19));
        labelSix.setText(decode(""));

        // Controls, allowing to modify settings.
        fieldOne.setBounds(new Rectangle(50, 35, 41, 20));
        fieldTwo.setBounds(new Rectangle(50, 58, 40, 20));
        fieldFour.setBounds(new Rectangle(159, 34, 41, 20));
        fieldThree.setBounds(new Rectangle(159, 57, 41, 20));
        titleLabel.setForeground(Color.white);
        titleLabel.setText((String) labels.get(decode("")));
        titleLabel.setBounds(new Rectangle(12, 6, 97, 16));
        cancelButton.setFont(new java.awt.Font(decode(""), java.awt.Font.BOLD, 13));
        cancelButton.setForeground(Color.white);
        cancelButton.setBorder(null);
        cancelButton.setHorizontalTextPosition(SwingConstants.CENTER);
        cancelButton
		.setIcon(new ImageIcon(imageDir + decode("")));
        cancelButton.setPressedIcon(new ImageIcon(imageDir
		+ decode("")));
        cancelButton.setRolloverIcon(new ImageIcon(imageDir
		+ decode("")));
        cancelButton.setText(decode(""));
        cancelButton.setBounds(new Rectangle(333, 347, 70, 24));
        cancelButton
		.addActionListener(new ActionRelay39(
			this));
        helpButton.setBounds(new Rectangle(412, 347, 70, 24));
        helpButton
		.addActionListener(new ActionRelay40(
			this));
        helpButton.setText(decode(""));
        helpButton.setRolloverIcon(new ImageIcon(imageDir
		+ decode("")));
        helpButton.setPressedIcon(new ImageIcon(imageDir
		+ decode("")));
        helpButton.setIcon(new ImageIcon(imageDir + decode("")));
        helpButton.setHorizontalTextPosition(SwingConstants.CENTER);
        helpButton.setBorder(null);
        helpButton.setForeground(Color.white);
        helpButton.setFont(new java.awt.Font(decode(""), java.awt.Font.BOLD, 13));
        add(cancelButton, null);
        add(helpButton, null);
        iconLabelOne
		.setIcon(new ImageIcon(imageDir + decode("")));
        iconLabelTwo
		.setIcon(new ImageIcon(imageDir + decode("")));
        iconLabelThree.setIcon(new ImageIcon(imageDir
		+ decode("")));
        iconLabelFour.setIcon(new ImageIcon(imageDir
		+ decode("")));
        add(fieldFour, null);
        add(fieldThree, null);
        add(fieldOne, null);
        add(fieldTwo, null);
        add(checkBoxOne, null);
        add(checkBoxTwo, null);
        add(checkBoxThree, null);
        add(labelFive, null);
        add(checkBoxFour, null);
        add(subtitleLabel, null);
        add(headerLabel, null);
        add(titleLabel, null);
        add(labelOne, null);
        add(labelTwo, null);
        add(labelThree, null);
        add(labelSix, null);
        add(iconLabelThree, null);
        add(iconLabelOne, null);
        add(iconLabelTwo, null);
        add(iconLabelFour, null);
        add(radioDefault, null);
        add(radioCustom, null);
        add(serviceThree, null);
        add(serviceFive, null);
        add(serviceTwo, null);
        add(serviceFour, null);
        add(serviceSix, null);
        add(serviceOne, null);
        add(noteLabel, null);
        add(closeButton, null);
        add(applyButton, null);
        add(backgroundLabel, null);
    }

    // Override Show method.
    public void show() {

        // Show current settings before showing the dialog.
        reloadFields();

        // Call base class show.
        super.show();
    }

    // Change Http server settings.
    void onFieldOneClicked(MouseEvent e) {

        // Show confirmation dialog.
        int answer = Dialogs.askQuestionWithTitle(MainFrame.getInstance(),
		(String) labels.get(decode("")), decode(""));

        if (answer == 0) {

            // Fetch new data.
            readFields();

            try {

                // Set new http server port.
                settings.applyHttpSettings(valueOne);
            } catch (NumberFormatException nfe) {

                // Show error message if occured.
                Dialogs.showWarningAt(MainFrame.getInstance(),
			(String) labels.get(decode("")),
			decode(""), 0);

                // Return without reloading the fields.
                return;
            }

            // Get message block with 2 variables.
            String messageBlock2 = (String) labels
		    .get(decode(""));
            String infoDialogString1 = messageBlock2.substring(0, messageBlock2
		    .indexOf("") + 1);
            String infoDialogString2 = messageBlock2
		    .substring(messageBlock2.indexOf("") + 1);
            String infoDialogString3 = Utils.replaceMessageString(
		    infoDialogString1, valueOne);
            String infoDialogString4 = Utils.replaceMessageString(
		    infoDialogString2, PMConf.configName);

            // Create message block and strip spaces.
            String msgTex = decode("") + infoDialogString3 + "\n"
		    + infoDialogString4.trim();

            // Show info message.
            Dialogs.showInfoFrom(MainFrame.getInstance(), msgTex);

            // Reload fields.
            reloadFields();

            // Show new status.
            updateIconOne(settings.isHttpRunning());
        }
    }

    // Change Ldap server settings.
    void onFieldTwoClicked(MouseEvent e) {

        // Choose the question depending on the server status.
        if (settings.isLdapRunning())
            message = (String) labels.get(decode(""));
        else
            message = (String) labels.get(decode(""));

        // Show confirmation dialog.
        int answer = Dialogs.askQuestionWithTitle(MainFrame.getInstance(),
		message, decode(""));

        if (answer == 0) {

            // Fetch new data.
            readFields();

            try {

                // Set new ldap server port.
                settings.applyLdapSettings(valueTwo);
            } catch (NumberFormatException nfe) {

                // Show error message if occured.
                Dialogs.showWarningAt(MainFrame.getInstance(),
			(String) labels.get(decode("")),
			decode(""), 0);
            }

            // Reload fields.
            reloadFields();

            // Show new status.
            updateIconTwo(settings.isLdapRunning());
        }
    }

    // Change Pop3 server settings.
    void onFieldThreeClicked(MouseEvent e) {

        // Choose the question depending on the server status.
        if (settings.isPop3Enabled())
            message = (String) labels.get(decode(""));
        else
            message = (String) labels.get(decode(""));

        // Show confirmation dialog.
        int answer = Dialogs.askQuestionWithTitle(MainFrame.getInstance(),
		message, decode(""));

        if (answer == 0) {

            // Fetch new data.
            readFields();

            try {

                // Set new pop3 server port.
                settings.applyPop3Settings(valueFour);
            } catch (NumberFormatException nfe) {

                // Show error message if occured.
                Dialogs.showWarningAt(MainFrame.getInstance(),
			(String) labels.get(decode("")),
			decode(""), 0);
            }

            // Reload fields.
            reloadFields();

            // Show new status.
            updateIconFour(settings.isPop3Enabled());
        }
    }

    // Change Smtp server settings.
    void onFieldFourClicked(MouseEvent e) {

        // Choose the question depending on the server status.
        if (settings.isSmtpEnabled()) {
            message = (String) labels.get(decode(""));
        } else {
            message = decode("");
            message = (String) labels.get(decode(""));
        }

        // Show confirmation dialog.
        int answer = Dialogs.askQuestionWithTitle(MainFrame.getInstance(),
		message, decode(""));

        if (answer == 0) {

            // Fetch new data.
            readFields();

            try {

                // Set new smtp server port.
                settings.applySmtpSettings(valueThree);
            } catch (NumberFormatException nfe) {

                // Show error message if occured.
                Dialogs.showWarningAt(MainFrame.getInstance(),
			(String) labels.get(decode("")),
			decode(""), 0);
            }

            // Reload fields.
            reloadFields();

            // Show new status.
            updateIconThree(settings.isSmtpEnabled());
        }
    }

    // Apply button pressed.
    void onApply(ActionEvent e) {

        // Save options to the object.
        saveOptions();

        // Message about successful save.
        Dialogs
		.showInfoFrom(MainFrame.getInstance(),
			(String) labels.get(decode("")));
    }

    // Cancel button pressed.
    void onCancel(ActionEvent e) {

        // Return to the main window without saving anything
        reloadFields();
    }

    /**
         * Read flags from all fields and store them in the local variables.
         */
    private void readFields() {

        // Read strings into the local variables.
        valueOne = fieldOne.getText().trim();
        valueTwo = fieldTwo.getText().trim();
        valueThree = fieldThree.getText().trim();
        valueFour = fieldFour.getText().trim();

        // Read flags into the local variables.
        flagOne = checkBoxOne.isSelected();
        flagTwo = checkBoxTwo.isSelected();
        flagThree = checkBoxThree.isSelected();
        flagFour = checkBoxFour.isSelected();

        if (radioDefault.isSelected())
            // Set default setting.
            defaultSelected = true;
        else
            // Use non-default setting.
            defaultSelected = false;
    }

    /**
         * Write services to the main PM settings object.
         */
    private void writeFlags() {

        settings.setMainLogAllowed(serviceOne.isSelected());
        settings.setAuditLogAllowed(serviceTwo.isSelected());
        settings.setDebugLogAllowed(serviceThree.isSelected());
        settings.setAccessLogAllowed(serviceFour.isSelected());
        settings.setErrorLogAllowed(serviceFive.isSelected());
        settings.setTraceLogAllowed(serviceSix.isSelected());
    }

    /**
         * Apply options from the panel to the object.
         */
    public void saveOptions() {

        readFields();

        // Applies current settings.
        settings.applyMailAndLogSettings(flagOne, flagTwo, flagThree);

        // Store logging flag.
        settings.setLoggingEnabled(flagFour);

        // Store radio button choice.
        settings.setVerboseLogging(defaultSelected);

        // Write logging flags.
        writeFlags();
    }

    /**
         * Load variables from settings.
         * 
         * @param thisHttpinstance
         *                Object for loading settings.
         */
    private void loadFromSettings(ServerSettings thisHttpinstance) {

        // Assign ports..
        valueOne = thisHttpinstance.getHttpPortText();
        valueTwo = thisHttpinstance.getLdapPortText();
        valueThree = thisHttpinstance.getSmtpPortText();
        valueFour = thisHttpinstance.getPop3PortText();

        // Assign flags.
        flagOne = thisHttpinstance.isMailFeatureEnabled();
        flagTwo = thisHttpinstance.isFirstLogEnabled();
        flagThree = thisHttpinstance.isSecondLogEnabled();
        flagFour = thisHttpinstance.isLoggingEnabled();

        // Set named or custom filter.
        defaultSelected = thisHttpinstance.isVerboseLogging();
    }

    /**
         * Load service flags into checkboxes.
         */
    private void loadFlags() {

        serviceOne.setSelected(settings.isMainLogAllowed());
        serviceTwo.setSelected(settings.isAuditLogAllowed());
        serviceThree.setSelected(settings.isDebugLogAllowed());
        serviceFour.setSelected(settings.isAccessLogAllowed());
        serviceFive.setSelected(settings.isErrorLogAllowed());
        serviceSix.setSelected(settings.isTraceLogAllowed());
    }

    /**
         * Load fields from the settings.
         */
    public void reloadFields() {

        // Load settings from the corresponding object.
        loadFromSettings(settings);

        // Show port settings.
        fieldOne.setText(valueOne);
        fieldTwo.setText(valueTwo);
        fieldThree.setText(valueThree);
        fieldFour.setText(valueFour);

        // Show status as bullet icons.
        updateIconOne(settings.isHttpRunning());
        updateIconTwo(settings.isLdapRunning());
        updateIconThree(settings.isSmtpEnabled());
        updateIconFour(settings.isPop3Enabled());

        // Show status of services as checkboxes.
        checkBoxOne.setSelected(flagOne);
        checkBoxTwo.setSelected(flagTwo);
        checkBoxThree.setSelected(flagThree);
        checkBoxFour.setSelected(flagFour);

        // Show default filter choice.
        radioDefault.setSelected(defaultSelected);

        // Change the state of the radiobuttons.
        if (defaultSelected) {

            radioCustom.setSelected(false);
        } else {

            radioCustom.setSelected(true);
        }

        // Load service flags.
        loadFlags();
    }

    private void updateIconOne(boolean flag) {

        if (flag) {

            // Icon for the active state.
            iconLabelOne.setIcon(new ImageIcon(imageDir
			+ decode("")));
        } else {

            // Icon for the inactive state.
            iconLabelOne.setIcon(new ImageIcon(imageDir
			+ decode("")));
        }
    }

    private void updateIconTwo(boolean flag) {

        if (flag) {

            // Icon for the active state.
            iconLabelTwo.setIcon(new ImageIcon(imageDir
			+ decode("")));
        } else {

            // Icon for the inactive state.
            iconLabelTwo.setIcon(new ImageIcon(imageDir
			+ decode("")));
        }
    }

    private void updateIconThree(boolean flag) {

        if (flag) {

            // Icon for the active state.
            iconLabelThree.setIcon(new ImageIcon(imageDir
			+ decode("")));
        } else {

            // Icon for the inactive state.
            iconLabelThree.setIcon(new ImageIcon(imageDir
			+ decode("")));
        }
    }

    private void updateIconFour(boolean flag) {

        if (flag) {
            // Icon for the active state.
            iconLabelFour.setIcon(new ImageIcon(imageDir
			+ decode("")));
        } else {
            // Icon for the inactive state.
            iconLabelFour.setIcon(new ImageIcon(imageDir
			+ decode("")));
        }
    }

    void onEnterOne(MouseEvent e) {

        // Show pointer to indicate interactive field.
        setCursor(new Cursor(Cursor.HAND_CURSOR));
    }

    void onExitOne(MouseEvent e) {

        // Return cursor back.
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }

    void onEnterTwo(MouseEvent e) {

        // Show pointer to indicate interactive field.
        setCursor(new Cursor(Cursor.HAND_CURSOR));
    }

    void onExitTwo(MouseEvent e) {

        // Return cursor back.
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }

    void onEnterThree(MouseEvent e) {

        // Show pointer to indicate interactive field.
        setCursor(new Cursor(Cursor.HAND_CURSOR));
    }

    void onExitThree(MouseEvent e) {

        // Return cursor back.
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }

    void onEnterFour(MouseEvent e) {

        // Show pointer to indicate interactive field.
        setCursor(new Cursor(Cursor.HAND_CURSOR));
    }

    void onExitFour(MouseEvent e) {

        // Return cursor back.
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }

    // Ok button pressed.
    void onOk(ActionEvent e) {

        // Save options to the object.
        saveOptions();

        // Message about successful save.
        Dialogs
		.showInfoFrom(MainFrame.getInstance(),
			(String) labels.get(decode("")));
    }

    // Reset button pressed.
    void onReset(ActionEvent e) {

        // Reload fields.
        reloadFields();
    }

    // Help button pressed. Displays tabbed dialog with help elements.
    void onHelp(ActionEvent e) {

        decode("");

        // Dialog title.
        String tabbedDialogTitle = (String) labels.get(decode(""));

        // Create tabbed dialog.
        TabbedDialog helpDialog = new TabbedDialog(
		new JFrame(), tabbedDialogTitle, true);

        helpDialog.setSize(435, 260);

        // Center help dialog.
        DialogPlacer.centerDialogShow(helpDialog, MainFrame.getInstance());
    }

    // Options button pressed. Displays dialog with option elements.
    void onOptions(ActionEvent e) {

        decode("");

        // Dialog title.
        String tabbedDialogTitle = (String) labels.get(decode(""));

        // Create options dialog.
        OptionsDialog2 optionsDialog = new OptionsDialog2(
		new JFrame());
        optionsDialog.setTitle(tabbedDialogTitle);
        optionsDialog.setModal(true);
        optionsDialog.setSize(368, 235);

        // Center options dialog.
        DialogPlacer.centerDialogShow(optionsDialog, MainFrame.getInstance());
    }

    // Decodes an obfuscated string literal (XOR with a five character key).
    private static String decode(String s) {

        if (s.length() == 0) return s;
        char[] chars = s.toCharArray();
        int len = chars.length;
        int i = 0;
        do {
            switch (i % 5) {
            case 0:
                chars[i] ^= 119;
                break;
            case 1:
                chars[i] ^= 110;
                break;
            case 2:
                chars[i] ^= 79;
                break;
            case 3:
                chars[i] ^= 114;
                break;
            default:
                chars[i] ^= 67;
                break;
            }
            i++;
        } while (i < len);

        return new String(chars);
    }
}
