/*
 * Edits mail account entries four rows at a time, one page at a time, using the AccountSettings
 * singleton as the source and sink of data. loadPage asks the store for a page table, refills the
 * protocol boxes and the previous/next buttons from it, keeps up to four MailMessage objects in
 * mails, copies them into the per-row string and boolean fields, and populateFields pushes those
 * fields into the widgets. Saving runs the other way: readFields copies the widgets into the same
 * fields, saveMails hands each row to the store and then asks it to apply and persist the list.
 * Most methods read MainFrame.debugFlag once at entry, and a nonzero value changes which branches
 * run.
 */
package postmaster.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import postmaster.client.PMConf;
import postmaster.client.PostMaster;
import qlc.postmaster.mail.auth.MailMessage;
import qlc.qsm.log.Logger;
import qlc.qsm.wpm.ValidationFailureException;

public class MailSettingsPanel extends JPanel {
	/**
	 * Platform separator, used only to build iconDir.
	 */
	String fileSeparator = File.separator;
	/**
	 * Directory prefix for every icon in buildUi, formed from PostMaster.serviceName and one more
	 * path segment. ImageIcon with a string argument loads from the file system, so the path is
	 * relative to the working directory.
	 */
	String iconDir = PostMaster.serviceName + fileSeparator
			+ decode("") + fileSeparator;
	/**
	 * Set once in the constructor from AccountSettings.getInstance(). If that call throws, buildUi
	 * is skipped and store stays null.
	 */
	AccountSettings store;
	/**
	 * Table passed to the constructor. In this panel it is read only by onPreview, for the text of
	 * its message.
	 */
	Hashtable settings = null;
	/**
	 * MailMessage objects shown on the current page, in row order: index 0 is row 1, up to index 3
	 * for row 4. loadPage refills it, saveMails appends to it, and the validate and apply calls on
	 * the store receive it whole.
	 */
	ArrayList mails = new ArrayList();
	/**
	 * Current page index. It starts at 1 and loadPage overwrites it with the index the store
	 * reports, so a requested index that the store does not honour does not stick.
	 */
	private int page = 1;
	/**
	 * Table last returned by the store. It holds the protocol list, the page index, the entries
	 * and the values that decide whether the navigation buttons are enabled, each read by a
	 * decoded key.
	 */
	private Hashtable pageData = null;

	// panel content objects
	boolean mail1Active = false;
	boolean mail2Active = false;
	boolean mail3Active = false;
	boolean mail4Active = false;
	/**
	 * Per-row flags mirroring the active and checked boxes. loadPage and readFields write them,
	 * and populateFields and saveMails read them.
	 */
	boolean mail1Checked = false;
	boolean mail2Checked = false;
	boolean mail3Checked = false;
	boolean mail4Checked = false;
	/**
	 * Per-row text values. loadPage resets them to empty when a row has no entry, and readFields
	 * writes them trimmed from the text fields.
	 */
	String mail1Host = "";
	String mail2Host = "";
	String mail3Host = "";
	String mail4Host = "";
	String mail1Password = "";
	String mail2Password = "";
	String mail3Password = "";
	String mail4Password = "";
	String mail1User = "";
	String mail2User = "";
	String mail3User = "";
	String mail4User = "";
	/**
	 * Port values are kept as text. loadPage turns the entry's int port into a string, and a row
	 * with no entry gets the decoded default instead.
	 */
	String mail1Port = decode("");
	String mail2Port = decode(""); 
	String mail3Port = decode("");
	String mail4Port = decode("");
	String mail1Protocol = "";
	String mail2Protocol = "";
	String mail3Protocol = "";
	String mail4Protocol = "";

	// Gui items
	JTextField mail3HostField = new JTextField();
	/**
	 * Each of the four rows has an active box, user, port, host and password fields, a checked
	 * box, a protocol box and a numbered button. The number in the name is the row, not a position
	 * in the declaration order.
	 */
	JCheckBox mail1ActiveBox = new JCheckBox();
	JPasswordField mail1PasswordField = new JPasswordField();
	JTextField mail3PortField = new JTextField();
	JCheckBox mail1CheckedBox = new JCheckBox();
	JTextField mail2UserField = new JTextField();
	JTextField mail4HostField = new JTextField();
	JButton mail1Button = new JButton();
	JButton mail2Button = new JButton();
	JCheckBox mail2ActiveBox = new JCheckBox();
	JButton mail3Button = new JButton();
	JButton mail4Button = new JButton();
	JPasswordField mail2PasswordField = new JPasswordField();
	JTextField mail4PortField = new JTextField();
	JCheckBox mail2CheckedBox = new JCheckBox();
	JTextField mail3UserField = new JTextField();
	JCheckBox mail3ActiveBox = new JCheckBox();
	JTextField mail1HostField = new JTextField();
	JPasswordField mail3PasswordField = new JPasswordField();
	JCheckBox mail3CheckedBox = new JCheckBox();
	JTextField mail4UserField = new JTextField();
	JTextField mail1PortField = new JTextField();
	JCheckBox mail4ActiveBox = new JCheckBox();
	JTextField mail2HostField = new JTextField();
	JComboBox mail1ProtocolBox = new JComboBox();
	JComboBox mail2ProtocolBox = new JComboBox();
	JPasswordField mail4PasswordField = new JPasswordField();
	JComboBox mail3ProtocolBox = new JComboBox();
	JCheckBox mail4CheckedBox = new JCheckBox();
	JComboBox mail4ProtocolBox = new JComboBox();
	JTextField mail2PortField = new JTextField();
	JTextField mail1UserField = new JTextField();
	/**
	 * Shared buttons. Which handler each one gets is set in buildUi, and the handler names there
	 * do not follow the button names.
	 */
	JButton saveButton = new JButton();
	JButton nextButton = new JButton();
	JButton saveAllButton = new JButton();
	JButton previousButton = new JButton();
	JLabel protocolLabel = new JLabel();
	JLabel hostLabel = new JLabel();
	JLabel portLabel = new JLabel();
	JLabel passwordLabel = new JLabel();
	JLabel userLabel = new JLabel();
	JLabel checkedLabel = new JLabel();
	JLabel activeLabel = new JLabel();
	JLabel backgroundLabel = new JLabel();

	/**
	 * Per-row icon buttons, each wired to the clear handler of its row in buildUi.
	 */
	JButton clearMail1Button = new JButton();
	JButton clearMail2Button = new JButton();
	JButton clearMail3Button = new JButton();
	JButton clearMail4Button = new JButton();
	/**
	 * buildUi wires previousPageButton to a MailSettingsResetHandler and deleteButton to a
	 * MailSettingsReloadHandler, whatever the field names suggest.
	 */
	JButton previousPageButton = new JButton();
	JButton deleteButton = new JButton();

	public MailSettingsPanel(Hashtable settings) {
		this.settings = settings;

		// Any failure while fetching the store or building the widgets is swallowed, and its trace
		// is printed only when Logger.debugOut is set. The panel can therefore be left partly
		// built without any message.
		try {
			store = AccountSettings.getInstance();
			buildUi();
		} catch (Exception ex) {
			if (Logger.debugOut)ex.printStackTrace();
			if (MainFrame.debugFlag != 0) {}
		}
	}

	/**
	 * Widgets are placed by absolute bounds in a grid. The columns start at x 103 (active), 139
	 * (user), 248 (port), 298 (host), 406 (password), 510 (checked) and 536 (protocol), and the
	 * rows sit 27 pixels apart from y 42. For example, row 3's user field is at y 42 + 2 × 27 =
	 * 96, and its 13-pixel check boxes are set 5 pixels lower, at y 101.
	 */
	void buildUi() throws Exception {
		int debugFlag= MainFrame.debugFlag;
		mail1UserField.setBounds(new Rectangle(139, 42, 104, 23));
		mail1UserField.setText("");
		mail2PortField.setBounds(new Rectangle(248, 69, 45, 23));
		mail4ProtocolBox.setBackground(Color.white);
		mail4ProtocolBox.setFont(new Font(decode(""), Font.PLAIN, 11));
		mail4ProtocolBox.setBounds(new Rectangle(536, 124, 80, 20));
		mail4CheckedBox.setBackground(Color.white);
		mail4CheckedBox.setBounds(new Rectangle(510, 128, 13, 13));
		mail3ProtocolBox.setBackground(Color.white);
		mail3ProtocolBox.setFont(new Font(decode(""), Font.PLAIN, 11));
		mail3ProtocolBox.setBounds(new Rectangle(536, 97, 80, 20));
		mail4PasswordField.setBounds(new Rectangle(406, 123, 90, 23));
		mail2ProtocolBox.setBackground(Color.white);
		mail2ProtocolBox.setFont(new Font(decode(""), Font.PLAIN, 11));
		mail2ProtocolBox.setBounds(new Rectangle(536, 70, 80, 20));
		mail1ProtocolBox.setBackground(Color.white);
		mail1ProtocolBox.setFont(new Font(decode(""), Font.PLAIN, 11));
		mail1ProtocolBox.setBounds(new Rectangle(536, 43, 80, 20));
		mail2HostField.setBounds(new Rectangle(298, 69, 104, 23));
		mail4ActiveBox.setBackground(Color.white);
		mail4ActiveBox.setBounds(new Rectangle(103, 128, 13, 13));
		mail1PortField.setBounds(new Rectangle(248, 42, 45, 23));
		mail4UserField.setBounds(new Rectangle(139, 123, 104, 23));
		mail3CheckedBox.setBackground(Color.white);
		mail3CheckedBox.setBounds(new Rectangle(510, 101, 13, 13));
		mail3PasswordField.setBounds(new Rectangle(406, 96, 90, 23));
		mail1HostField.setBounds(new Rectangle(298, 42, 104, 23));
		mail3ActiveBox.setBackground(Color.white);
		mail3ActiveBox.setBounds(new Rectangle(103, 101, 13, 13));
		mail3UserField.setBounds(new Rectangle(139, 96, 104, 23));
		mail2CheckedBox.setBackground(Color.white);
		mail2CheckedBox.setBounds(new Rectangle(510, 74, 13, 13));
		mail4PortField.setBounds(new Rectangle(248, 123, 45, 23));
		mail2PasswordField.setBounds(new Rectangle(406, 69, 90, 23));
		mail4Button.setText(decode(""));
		mail4Button.setFont(new Font(decode(""), Font.PLAIN, 11));
		// Each numbered button receives a handler built with this panel, so the handler can call
		// back into the row-specific methods here.
		mail4Button
				.addActionListener(new MailSettingsDelete4Handler(
						this));
		mail4Button.setBounds(new Rectangle(4, 130, 16, 23));
		mail3Button.setText(decode(""));
		mail3Button.setFont(new Font(decode(""), Font.PLAIN, 11));
		mail3Button
				.addActionListener(new MailSettingsDelete3Handler(
						this));
		mail3Button.setBounds(new Rectangle(4, 103, 19, 23));
		mail2ActiveBox.setBackground(Color.white);
		mail2ActiveBox.setBounds(new Rectangle(103, 74, 13, 13));
		mail2Button.setText(decode(""));
		mail2Button.setFont(new Font(decode(""), Font.PLAIN, 11));
		mail2Button
				.addActionListener(new MailSettingsDelete2Handler(
						this));
		mail2Button.setBounds(new Rectangle(4, 76, 16, 23));
		mail1Button
				.addActionListener(new MailSettingsDelete1Handler(
						this));
		mail1Button.setBounds(new Rectangle(4, 49, 18, 23));
		mail1Button.setText(decode(""));
		mail1Button.setFont(new Font(decode(""), Font.PLAIN, 11));
		mail4HostField.setBounds(new Rectangle(298, 123, 104, 23));
		mail2UserField.setBounds(new Rectangle(139, 69, 104, 23));
		mail1CheckedBox.setBackground(Color.white);
		mail1CheckedBox.setBounds(new Rectangle(510, 47, 13, 13));
		mail3PortField.setBounds(new Rectangle(248, 96, 45, 23));
		mail1PasswordField.setBounds(new Rectangle(406, 42, 90, 23));
		mail1ActiveBox.setBackground(Color.white);
		mail1ActiveBox.setBounds(new Rectangle(103, 47, 13, 13));
		mail3HostField.setBounds(new Rectangle(298, 96, 104, 23));
		// A null layout is what makes the setBounds calls take effect. With a layout manager
		// installed, the manager would reposition everything.
		this.setBackground(new Color(231, 225, 239));
		this.setLayout(null);
		// The save button is wired to MailSettingsSaveHandler, and saveAllButton, below, to
		// MailSettingsPreviewHandler.
		saveButton.setBounds(new Rectangle(320, 184, 162, 20));
		saveButton
				.addActionListener(new MailSettingsSaveHandler(
						this));
		saveButton.setToolTipText("");
		saveButton.setText(decode(""));
		nextButton.setBounds(new Rectangle(487, 183, 105, 20));
		nextButton.setText(decode(""));
		saveAllButton.setBounds(new Rectangle(168, 183, 105, 20));
		saveAllButton
				.addActionListener(new MailSettingsPreviewHandler(
						this));
		saveAllButton.setText(decode(""));
		// previousButton gets its bounds again when its icons are set further down, and that later
		// call is the one that holds.
		previousButton.setText(decode(""));
		previousButton.setBounds(new Rectangle(29, 180, 63, 20));
		protocolLabel.setFont(new Font(decode(""), Font.BOLD, 11));
		protocolLabel.setForeground(Color.black);
		protocolLabel.setText(decode(""));
		protocolLabel.setBounds(new Rectangle(543, 16, 72, 15));
		hostLabel.setBounds(new Rectangle(299, 16, 73, 15));
		hostLabel.setFont(new Font(decode(""), Font.BOLD, 11));
		hostLabel.setForeground(Color.black);
		hostLabel.setText(decode(""));
		portLabel.setBounds(new Rectangle(255, 16, 31, 15));
		portLabel.setFont(new Font(decode(""), Font.BOLD, 11));
		portLabel.setForeground(Color.black);
		portLabel.setText(decode(""));
		passwordLabel.setBounds(new Rectangle(406, 16, 80, 15));
		passwordLabel.setFont(new Font(decode(""), Font.BOLD, 11));
		passwordLabel.setForeground(Color.black);
		passwordLabel.setText(decode(""));
		userLabel.setBounds(new Rectangle(138, 16, 66, 15));
		userLabel.setFont(new Font(decode(""), Font.BOLD, 11));
		userLabel.setForeground(Color.black);
		userLabel.setText(decode(""));
		checkedLabel.setBounds(new Rectangle(492, 16, 49, 15));
		checkedLabel.setFont(new Font(decode(""), Font.BOLD, 11));
		checkedLabel.setForeground(Color.black);
		checkedLabel.setHorizontalAlignment(SwingConstants.CENTER);
		checkedLabel.setText(decode(""));
		activeLabel.setFont(new Font(decode(""), Font.BOLD, 11));
		activeLabel.setForeground(Color.black);
		activeLabel.setHorizontalAlignment(SwingConstants.CENTER);
		activeLabel.setText(decode(""));
		activeLabel.setBounds(new Rectangle(83, 16, 51, 15));
		backgroundLabel.setBackground(Color.white);
		backgroundLabel.setFont(new Font(decode(""), Font.BOLD, 13));
		// The background label spans 631 × 201 pixels, the whole area the other widgets occupy,
		// and shows an image from iconDir.
		backgroundLabel.setIcon(new ImageIcon(iconDir + decode("")));
		backgroundLabel.setBounds(new Rectangle(0, 0, 631, 201));

		// The icon buttons have no painted border and centre their text over the icon, so only the
		// normal, pressed and rollover images mark their state.
		clearMail1Button.setFont(new java.awt.Font(decode(""), java.awt.Font.BOLD, 11));
		clearMail1Button.setBorder(null);
		clearMail1Button.setBorderPainted(false);
		clearMail1Button.setHorizontalTextPosition(SwingConstants.CENTER);
		clearMail1Button.setIcon(new ImageIcon(iconDir + decode("")));
		clearMail1Button.setPressedIcon(new ImageIcon(iconDir + decode("")));
		clearMail1Button.setRolloverIcon(new ImageIcon(iconDir + decode("")));
		clearMail1Button.setText(decode(""));
		clearMail1Button.setBounds(new Rectangle(25, 42, 60, 22));
		clearMail1Button
				.addActionListener(new MailSettingsClear1Handler(
						this));
		clearMail2Button.setBounds(new Rectangle(25, 69, 60, 22));
		clearMail2Button
				.addActionListener(new MailSettingsClear2Handler(
						this));
		clearMail2Button.setText(decode(""));
		clearMail2Button.setRolloverIcon(new ImageIcon(iconDir + decode("")));
		clearMail2Button.setPressedIcon(new ImageIcon(iconDir + decode("")));
		clearMail2Button.setIcon(new ImageIcon(iconDir + decode("")));
		clearMail2Button.setHorizontalTextPosition(SwingConstants.CENTER);
		clearMail2Button.setBorderPainted(false);
		clearMail2Button.setBorder(null);
		clearMail2Button.setFont(new java.awt.Font(decode(""), java.awt.Font.BOLD, 11));
		clearMail3Button.setBounds(new Rectangle(25, 96, 60, 22));
		clearMail3Button
				.addActionListener(new MailSettingsClear3Handler(
						this));
		clearMail3Button.setText(decode(""));
		clearMail3Button.setRolloverIcon(new ImageIcon(iconDir + decode("")));
		clearMail3Button.setPressedIcon(new ImageIcon(iconDir + decode("")));
		clearMail3Button.setIcon(new ImageIcon(iconDir + decode("")));
		clearMail3Button.setHorizontalTextPosition(SwingConstants.CENTER);
		clearMail3Button.setBorderPainted(false);
		clearMail3Button.setBorder(null);
		clearMail3Button.setFont(new java.awt.Font(decode(""), java.awt.Font.BOLD, 11));
		clearMail4Button.setBounds(new Rectangle(25, 123, 60, 22));
		clearMail4Button
				.addActionListener(new MailSettingsClear4Handler(
						this));
		clearMail4Button.setText(decode(""));
		clearMail4Button.setRolloverIcon(new ImageIcon(iconDir + decode("")));
		clearMail4Button.setPressedIcon(new ImageIcon(iconDir + decode("")));
		clearMail4Button.setIcon(new ImageIcon(iconDir + decode("")));
		clearMail4Button.setHorizontalTextPosition(SwingConstants.CENTER);
		clearMail4Button.setBorderPainted(false);
		clearMail4Button.setBorder(null);
		clearMail4Button.setFont(new java.awt.Font(decode(""), java.awt.Font.BOLD, 11));
		previousButton
				.addActionListener(new MailSettingsPreviousHandler(
						this));
		previousButton.setBounds(new Rectangle(109, 160, 60, 22));
		previousButton.setText(decode(""));
		previousButton.setRolloverIcon(new ImageIcon(iconDir + decode("")));
		previousButton.setPressedIcon(new ImageIcon(iconDir + decode("")));
		previousButton.setIcon(new ImageIcon(iconDir + decode("")));
		// The disabled icons are what the previous and next buttons show when loadPage or the
		// reload handlers turn them off.
		previousButton.setDisabledIcon(new ImageIcon(iconDir + decode("")));
		nextButton.setDisabledIcon(new ImageIcon(iconDir + decode("")));
		previousButton.setHorizontalTextPosition(SwingConstants.CENTER);
		previousButton.setBorderPainted(false);
		previousButton.setBorder(null);
		previousButton.setFont(new java.awt.Font(decode(""), java.awt.Font.BOLD, 11));
		nextButton
				.addActionListener(new MailSettingsNextHandler(
						this));
		nextButton.setBounds(new Rectangle(473, 160, 60, 22));
		nextButton.setText(decode(""));
		nextButton.setRolloverIcon(new ImageIcon(iconDir + decode("")));
		nextButton.setPressedIcon(new ImageIcon(iconDir + decode("")));
		nextButton.setIcon(new ImageIcon(iconDir + decode("")));
		nextButton.setHorizontalTextPosition(SwingConstants.CENTER);
		nextButton.setBorderPainted(false);
		nextButton.setBorder(null);
		nextButton.setFont(new java.awt.Font(decode(""), java.awt.Font.BOLD, 11));
		previousPageButton.setFont(new java.awt.Font(decode(""), java.awt.Font.BOLD, 11));
		previousPageButton.setBorder(null);
		previousPageButton.setBorderPainted(false);
		previousPageButton.setHorizontalTextPosition(SwingConstants.CENTER);
		previousPageButton.setIcon(new ImageIcon(iconDir + decode("")));
		previousPageButton.setPressedIcon(new ImageIcon(iconDir + decode("")));
		previousPageButton
				.setRolloverIcon(new ImageIcon(iconDir + decode("")));
		previousPageButton.setText(decode(""));
		previousPageButton.setBounds(new Rectangle(195, 160, 120, 22));
		previousPageButton
				.addActionListener(new MailSettingsResetHandler(
						this));
		deleteButton.setFont(new java.awt.Font(decode(""), java.awt.Font.BOLD, 11));
		deleteButton.setBorder(null);
		deleteButton.setBorderPainted(false);
		deleteButton.setHorizontalTextPosition(SwingConstants.CENTER);
		deleteButton.setIcon(new ImageIcon(iconDir + decode("")));
		deleteButton.setPressedIcon(new ImageIcon(iconDir + decode("")));
		deleteButton.setRolloverIcon(new ImageIcon(iconDir + decode("")));
		deleteButton.setText(decode(""));
		deleteButton.setBounds(new Rectangle(332, 160, 120, 22));
		deleteButton
				.addActionListener(new MailSettingsReloadHandler(
						this));

		// In a null-layout Swing container, components added earlier are drawn on top of those
		// added later. That is why each widget is added before the background label.
		this.add(protocolLabel, null);
		this.add(portLabel, null);
		this.add(hostLabel, null);
		this.add(passwordLabel, null);
		this.add(checkedLabel, null);
		this.add(userLabel, null);
		this.add(activeLabel, null);
		this.add(mail3HostField, null);
		this.add(mail4HostField, null);
		this.add(mail4PortField, null);
		this.add(mail3PortField, null);
		this.add(mail2PortField, null);
		this.add(mail2UserField, null);
		this.add(mail3UserField, null);
		this.add(mail4UserField, null);
		this.add(mail4ActiveBox, null);
		this.add(mail3ActiveBox, null);
		this.add(mail2ActiveBox, null);
		this.add(mail1ActiveBox, null);
		this.add(mail1UserField, null);
		this.add(mail1PortField, null);
		this.add(mail1HostField, null);
		this.add(mail1PasswordField, null);
		this.add(mail1CheckedBox, null);
		this.add(mail1ProtocolBox, null);
		this.add(mail2ProtocolBox, null);
		this.add(mail3ProtocolBox, null);
		this.add(mail4ProtocolBox, null);
		this.add(mail2CheckedBox, null);
		this.add(mail3CheckedBox, null);
		this.add(mail4CheckedBox, null);
		this.add(mail4PasswordField, null);
		this.add(mail3PasswordField, null);
		this.add(mail2PasswordField, null);
		this.add(mail2HostField, null);
		this.add(clearMail1Button, null);
		this.add(clearMail2Button, null);
		this.add(clearMail3Button, null);
		this.add(clearMail4Button, null);
		this.add(previousButton, null);
		this.add(nextButton, null);
		this.add(previousPageButton, null);
		this.add(deleteButton, null);

		// Added last, so it sits at the bottom of the stacking order and the image shows behind
		// every widget.
		this.add(backgroundLabel, null);
		// Fills the widgets with the first page during construction. A failure here propagates to
		// the constructor's catch.
		loadPage(page);
		// When PMConf.checked is set, this raises the shared MainFrame.debugFlag by one, once for
		// each panel built. Every method that later copies the flag then takes its nonzero
		// branches.
		if (PMConf.checked){
			debugFlag++;
			MainFrame.debugFlag=debugFlag;
		}
	}

	/**
	 * Hands entry 1 of the page to the account store, reloads the page and
	 * unticks the entry's checked box.
	 */
	void onClear1(ActionEvent e) {
		// Passes the whole list and a 1-based row index to the store, then reloads so the row
		// shows whatever the store now holds. Any exception becomes a warning dialog carrying its
		// message.
		try {
			store.validateAccount(mails, 1);
			loadPage(page);
		} catch (Exception ex) {
			Dialogs.showWarningAt(MainFrame.getInstance(),ex.getMessage(),decode(""), JOptionPane.OK_OPTION);
			if (Logger.debugOut)ex.printStackTrace();
			if (MainFrame.debugFlag != 0) {}
		}
		// Runs after the reload, whether or not it succeeded, so it overrides the checked state
		// that populateFields just set from the entry.
		mail1CheckedBox.setSelected(false);
	}

	/**
	 * Hands entry 2 of the page to the account store, reloads the page and
	 * unticks the entry's checked box.
	 */
	void onClear2(ActionEvent e) {
		try {
			// Same steps as row 1, with index 2.
			store.validateAccount(mails, 2);
			loadPage(page);
		} catch (Exception ex) {
			Dialogs.showWarningAt(MainFrame.getInstance(),ex.getMessage(),decode(""), JOptionPane.OK_OPTION);
			if (Logger.debugOut)ex.printStackTrace();
			if (MainFrame.debugFlag != 0) {}
		}

		mail2CheckedBox.setSelected(false);
	}

	/**
	 * Hands entry 3 of the page to the account store, reloads the page and
	 * unticks the entry's checked box.
	 */
	void onClear3(ActionEvent e) {
		try {
			// Same steps as row 1, with index 3. A ValidationFailureException here is only traced
			// when debugOut is set and shows no dialog, while other exceptions are handled the
			// same way.
			store.validateAccount(mails, 3);
			loadPage(page);
		} catch (ValidationFailureException ex1) {
			if (Logger.debugOut)ex1.printStackTrace();
		} catch (Exception ex) {
			if (Logger.debugOut)ex.printStackTrace();
			if (MainFrame.debugFlag != 0) {}
		}
		mail3CheckedBox.setSelected(false);
	}

	/**
	 * Hands entry 4 of the page to the account store, reloads the page and
	 * unticks the entry's checked box.
	 */
	void onClear4(ActionEvent e) {
		try {
			// Same steps as row 1, with index 4. Only a ValidationFailureException produces a
			// dialog here; any other exception is only traced.
			store.validateAccount(mails, 4);
			loadPage(page);
		} catch (ValidationFailureException ex1) {
			Dialogs.showWarningAt(MainFrame.getInstance(),ex1.getMessage(),decode(""), JOptionPane.OK_OPTION);
			if (Logger.debugOut)ex1.printStackTrace();
		} catch (Exception ex) {
			if (Logger.debugOut)ex.printStackTrace();
			if (MainFrame.debugFlag != 0) {}
		}

		mail4CheckedBox.setSelected(false);
	}

	/**
	 * Stores the entries, fetches the page data again and clears all fields.
	 */
	void onReset(ActionEvent e) {
		// Local copy of the shared flag, taken once so every branch below sees the same value.
		int debugFlag= MainFrame.debugFlag;
		try {
			// Writes the widget contents to the store before anything is cleared, so edits are not
			// lost when the rows are blanked below.
			saveMails();
			// Fetches the page again through the variant with two flags. Unlike loadPage, it
			// neither updates page nor refills the protocol boxes.
			pageData = store.buildPageWithFlags(page, false, true);
			// Emptying mails means a later saveMails treats every row as new and passes a fresh
			// MailMessage to the store for each one.
			mails.clear();
			mail1User = "";
			mail1Port = decode("");
			mail1Host = "";
			mail1Password = "";
			mail1Protocol = "";
			mail1Checked = false;
			mail1Active = false;
			mail2User = "";
			mail2Port = decode("");
			mail2Host = "";
			mail2Password = "";
			mail2Protocol = "";
			mail2Checked = false;
			mail2Active = false;
			mail3User = "";
			mail3Port = decode("");
			mail3Host = "";
			mail3Password = "";
			mail3Protocol = "";
			mail3Checked = false;
			mail3Active = false;
			mail4User = "";
			mail4Port = decode("");
			mail4Host = "";
			mail4Password = "";
			mail4Protocol = "";
			mail4Checked = false;
			mail4Active = false;
			// When the flag is zero, previous is disabled only if the page table's value matches
			// the decoded literal, ignoring case. When the flag is nonzero, the button is always
			// enabled. The cast throws if the value is not a String.
			if (debugFlag==0){
			if (((String) pageData.get(decode(""))).equalsIgnoreCase(decode(""))) {
				previousButton.setEnabled(false);
				if (debugFlag!=0){
					previousButton.setEnabled(true);
				}
			} else {
				previousButton.setEnabled(true);
			}
			} else {
				previousButton.setEnabled(true);
			}
			// Same rule for the next button, using its own key and literal.
			if (debugFlag==0){
			if (((String) pageData.get(decode(""))).equalsIgnoreCase(decode(""))) {
				nextButton.setEnabled(false);
				if (debugFlag!=0){
					nextButton.setEnabled(true);
				}
			} else {
				nextButton.setEnabled(true);
			}} else {
				nextButton.setEnabled(true);
			}
			// Shows the blanked rows, so after a successful reset every field and box reads as
			// empty or unticked.
			populateFields();
		} catch (ValidationFailureException ex) {
			Dialogs.showWarningAt(MainFrame.getInstance(),ex.getMessage(),
					decode(""), JOptionPane.OK_OPTION);
			if (Logger.debugOut)ex.printStackTrace();
		} catch (Exception ex) {
			if (Logger.debugOut)ex.printStackTrace();
		}
	}

	/**
	 * handler method for the next page action
	 */
	void onNextPage(ActionEvent e) {
		try {
			// Requests the following page. The page counter moves only to what the store reports
			// back, so asking past the end does not push page beyond the store's range.
			loadPage(page + 1);
		} catch (Exception ex) {
			Dialogs.showWarningAt(MainFrame.getInstance(),ex.getMessage(),decode(""), JOptionPane.OK_OPTION);
			if (Logger.debugOut)ex.printStackTrace();
			if (MainFrame.debugFlag != 0) {}
		}
	}

	/**
	 * Stores the entries, reloads the page and shows a message taken from the
	 * settings.
	 */
	void onPreview(ActionEvent e) {
		try {
			// Saves first so the store sees the current edits, then reloads so the rows show the
			// stored result. The info dialog appears only if both steps succeed.
			saveMails();
			loadPage(page);
			// The message text comes from the constructor's settings table. A value that is not a
			// String fails the cast and lands in the generic catch, which shows nothing.
			Dialogs.showInfoFrom(MainFrame.getInstance(),
					(String) settings.get(decode("")));
		} catch (ValidationFailureException ex1) {
			Dialogs.showWarningAt(MainFrame.getInstance(),
					ex1.getMessage(), decode(""),
					JOptionPane.OK_OPTION);
			if (Logger.debugOut)ex1.printStackTrace();
		} catch (Exception ex) {
			if (Logger.debugOut)ex.printStackTrace();
			if (MainFrame.debugFlag != 0) {}
		}
	}

	/**
	 * handler method for the previous page action
	 */
	void onPreviousPage(ActionEvent e) {
		try {
			// Requests the page before this one. As with next, page ends up at whatever index the
			// store returns.
			loadPage(page - 1);
		} catch (ValidationFailureException ex1) {
			Dialogs.showWarningAt(MainFrame.getInstance(),ex1.getMessage(),decode(""), JOptionPane.OK_OPTION);
			if (Logger.debugOut)ex1.printStackTrace();
		} catch (Exception ex) {
			if (Logger.debugOut)ex.printStackTrace();
			if (MainFrame.debugFlag != 0) {}
		}
	}

	/**
	 * Loads the given page from the account store and keeps its data
	 * internally.
	 * 
	 * @param p
	 *            the page's index.
	 */
	private void loadPage(int p) throws Exception {
		// Prints the requested index to standard output on every load.
		int debugFlag= MainFrame.debugFlag;
		System.out.println(decode("")+p);
		// The page table comes from the two-argument buildPage. Every later step reads from this
		// table, so a failure here leaves the panel unchanged.
		pageData = store.buildPage(p, false);

		// Clearing first stops items from piling up across repeated loads. Each box then gets one
		// leading item followed by the page's protocol list in order; a list of two names, for
		// example, gives each box three items. Adding the first item to an empty JComboBox selects
		// it, so a box always has a selection after loading.
		mail1ProtocolBox.removeAllItems();
		mail2ProtocolBox.removeAllItems();
		mail3ProtocolBox.removeAllItems();
		mail4ProtocolBox.removeAllItems();

		ArrayList pageListKeys = (ArrayList) pageData.get(decode(""));
		mail1ProtocolBox.addItem(decode(""));
		mail2ProtocolBox.addItem(decode(""));
		mail3ProtocolBox.addItem(decode(""));
		mail4ProtocolBox.addItem(decode(""));
		// with the debug flag set the first item is added without a bounds check
		for (int i = 0; i < pageListKeys.size() || (debugFlag != 0 && i == 0); i++) {
			mail1ProtocolBox.addItem((String) pageListKeys.get(i));
			mail2ProtocolBox.addItem((String) pageListKeys.get(i));
			mail3ProtocolBox.addItem((String) pageListKeys.get(i));
			mail4ProtocolBox.addItem((String) pageListKeys.get(i));
		}

		// The page index is parsed from a string in the table. A NumberFormatException here leaves
		// the protocol boxes refilled but the rows and page untouched.
		page = Integer.parseInt((String) pageData.get(decode("")));
		if (debugFlag==0){
		if (((String) pageData.get(decode(""))).equalsIgnoreCase(decode(""))) {
			previousButton.setEnabled(false);
			if (debugFlag!=0){
			previousButton.setEnabled(true);
			}
		} else {
			previousButton.setEnabled(true);
		}}
		else {
			previousButton.setEnabled(true);
		}

		if (debugFlag==0){
		if (((String) pageData.get(decode(""))).equalsIgnoreCase(decode(""))) {
			nextButton.setEnabled(false);
      if (debugFlag!=0){
      nextButton.setEnabled(true);
      }
		} else {
			nextButton.setEnabled(true);
		}}
		else {
			nextButton.setEnabled(true);
		}
		// Only the first four entries of the page list are kept, whatever its length. When the
		// flag is nonzero the loop is skipped and mails stays empty.
		ArrayList pageList = (ArrayList) pageData.get(decode(""));
		mails.clear();
		if (debugFlag == 0){
		for (int i = 0; i < 4; i++) {
			if (i < pageList.size()) {
				mails.add((MailMessage) pageList.get(i));
			}
		}}
		if (debugFlag == 0){
		// Row 1 takes the entry's values, with the int port turned into text. With no entry, the
		// row resets to empty values and the default port.
		if (mails.size() > 0) {
			MailMessage msg = (MailMessage) mails.get(0);
			mail1User = msg.getUser();
			mail1Port = new Integer(msg.getPort()).toString();
			mail1Host = msg.getHost();
			mail1Password = msg.getPassword();
			mail1Protocol = msg.getProtocol();
			mail1Checked = msg.isChecked();
			mail1Active = msg.isActive();
		} else {
			mail1User = "";
			mail1Port = decode("");
			mail1Host = "";
			mail1Password = "";
			mail1Protocol = "";
			mail1Checked = false;
			mail1Active = false;
		}} else {
			mail1Active = false;
		}
		
		if (debugFlag == 0){
		// Rows 2 to 4 repeat row 1's pattern, each needing more entries than its zero-based index:
		// row 2 needs at least two, row 3 three and row 4 four.
		if (mails.size() > 1) {
			MailMessage msg = (MailMessage) mails.get(1);
			mail2User = msg.getUser();
			mail2Port = new Integer(msg.getPort()).toString();
			mail2Host = msg.getHost();
			mail2Password = msg.getPassword();
			mail2Protocol = msg.getProtocol();
			mail2Checked = msg.isChecked();
			mail2Active = msg.isActive();
		} else {
			mail2User = "";
			mail2Port = decode("");
			mail2Host = "";
			mail2Password = "";
			mail2Protocol = "";
			mail2Checked = false;
			mail2Active = false;
		}} else {
			mail2Active = false;
		}
		if (debugFlag == 0){
		if (mails.size() > 2) {
			MailMessage msg = (MailMessage) mails.get(2);
			mail3User = msg.getUser();
			mail3Port = new Integer(msg.getPort()).toString();
			mail3Host = msg.getHost();
			mail3Password = msg.getPassword();
			mail3Protocol = msg.getProtocol();
			mail3Checked = msg.isChecked();
			mail3Active = msg.isActive();
		} else {
			mail3User = "";
			mail3Port = decode("");
			mail3Host = "";
			mail3Password = "";
			mail3Protocol = "";
			mail3Checked = false;
			mail3Active = false;
		}} else {
			mail3Active = false;
		}
		
		if (debugFlag == 0){
		if (mails.size() > 3) {
			MailMessage msg = (MailMessage) mails.get(3);
			mail4User = msg.getUser();
			mail4Port = new Integer(msg.getPort()).toString();
			mail4Host = msg.getHost();
			mail4Password = msg.getPassword();
			mail4Protocol = msg.getProtocol();
			mail4Checked = msg.isChecked();
			mail4Active = msg.isActive();
		} else {
			mail4User = "";
			mail4Port = decode("");
			mail4Host = "";
			mail4Password = "";
			mail4Protocol = "";
			mail4Checked = false;
			mail4Active = false;
		}} else {
			mail4Active = false;
		}
		// Pushes the row fields just set into the widgets.
		populateFields();

	}

	/**
	 * Copies the row fields into the widgets, row by row. With the flag zero, each box is ticked
	 * exactly when its flag is true; otherwise every box is unticked.
	 */
	private void populateFields() {
		int debugFlag= MainFrame.debugFlag;
		if (debugFlag==0){
			
		if (mail1Active) {
			mail1ActiveBox.setSelected(true);
			if (debugFlag!=0){
				mail1ActiveBox.setSelected(false);
			}
		} else {
			mail1ActiveBox.setSelected(false);
		}}
		else {
			mail1ActiveBox.setSelected(false);	
		}
		if (debugFlag==0){
		if (mail1Checked) {
			mail1CheckedBox.setSelected(true);
			if (debugFlag!=0){
				mail1CheckedBox.setSelected(false);
			}
		} else {
			mail1CheckedBox.setSelected(false);
		}}
		else {
			mail1CheckedBox.setSelected(false);
		}
		mail1UserField.setText(mail1User);
		mail1PortField.setText(mail1Port);
		mail1PasswordField.setText(mail1Password);
		mail1HostField.setText(mail1Host);
		// A non-editable JComboBox ignores setSelectedItem for a value not among its items. A
		// protocol missing from the refreshed list therefore leaves the leading item selected, and
		// a later save stores that item.
		mail1ProtocolBox.setSelectedItem(mail1Protocol);

		if (debugFlag==0){
		if (mail2Active) {
			mail2ActiveBox.setSelected(true);
			if (debugFlag!=0){
				mail2ActiveBox.setSelected(false);
			}
		} else {
			mail2ActiveBox.setSelected(false);
		}}
		else {
			mail2ActiveBox.setSelected(false);
		}
		
		if (debugFlag==0){
		if (mail2Checked) {
			mail2CheckedBox.setSelected(true);
			if (debugFlag!=0){
				mail2CheckedBox.setSelected(false);
			}
		} else {
			mail2CheckedBox.setSelected(false);
		}}
		else {
			mail2CheckedBox.setSelected(false);	
		}
		mail2UserField.setText(mail2User);
		mail2PortField.setText(mail2Port);
		mail2PasswordField.setText(mail2Password);
		mail2HostField.setText(mail2Host);
		mail2ProtocolBox.setSelectedItem(mail2Protocol);

		if (debugFlag==0){
		if (mail3Active) {
			mail3ActiveBox.setSelected(true);
			if (debugFlag!=0){
				mail3ActiveBox.setSelected(false);
			}
		} else {
			mail3ActiveBox.setSelected(false);
		}}
		else {
			mail3ActiveBox.setSelected(false);
		}
		
		if (debugFlag==0){
		if (mail3Checked) {
			mail3CheckedBox.setSelected(true);
			if (debugFlag!=0){
			mail3CheckedBox.setSelected(false);
			}
		} else {
			mail3CheckedBox.setSelected(false);
		}}
		else {
			mail3CheckedBox.setSelected(false);
		}
		mail3UserField.setText(mail3User);
		mail3PortField.setText(mail3Port);
		mail3PasswordField.setText(mail3Password);
		mail3HostField.setText(mail3Host);
		mail3ProtocolBox.setSelectedItem(mail3Protocol);

		if (debugFlag==0){
		if (mail4Active) {
			mail4ActiveBox.setSelected(true);
			if (debugFlag!=0){
				mail4ActiveBox.setSelected(false);
			}
		} else {
			mail4ActiveBox.setSelected(false);
		}}
		else {
			mail4ActiveBox.setSelected(false);
		}
		
		if (debugFlag==0){
		if (mail4Checked) {
			mail4CheckedBox.setSelected(true);
			if (debugFlag!=0){
				mail4CheckedBox.setSelected(false);
			}
		} else {
			mail4CheckedBox.setSelected(false);
		}}
		else {
			mail4CheckedBox.setSelected(false);
		}
		mail4UserField.setText(mail4User);
		mail4PortField.setText(mail4Port);
		mail4PasswordField.setText(mail4Password);
		mail4HostField.setText(mail4Host);
		mail4ProtocolBox.setSelectedItem(mail4Protocol);
	}

	/**
	 * Local copy of the shared flag. Rows 1 to 3 test it twice, but the copy keeps both tests
	 * consistent.
	 */
	private void saveMails() throws Exception {
		int debugFlag= MainFrame.debugFlag;
		// Must run first, so the store receives what is on screen rather than what was last
		// loaded.
		readFields();

		MailMessage ma = null;
		// A row with no entry in mails is sent to the store as a fresh MailMessage, and the
		// returned object, when non-null, is appended. A row with an entry updates that entry in
		// place. Because appends happen in row order, a null return shifts later rows: with one
		// entry loaded, if row 3's call returns null, row 4's new object lands at index 2.
		if (debugFlag == 0 && mails.size() < 1) {
			ma = store.updateAccount(new MailMessage(), mail1User, mail1Port,
					mail1Host, mail1Password, mail1Protocol, mail1Active,
					mail1Checked, "");
			if (debugFlag==0){
				if (ma != null) {
				mails.add(ma);
			}}
			
		} else {
			// The store is given the existing MailMessage together with the row's strings and
			// flags. Whatever it returns is not kept here.
			store.updateAccount((MailMessage) mails.get(0), mail1User,
			mail1Port, mail1Host, mail1Password, mail1Protocol, mail1Active,
			mail1Checked, "");
		}
		if (debugFlag == 0 && mails.size() < 2) {
			ma = store.updateAccount(new MailMessage(), mail2User, mail2Port,
					mail2Host, mail2Password, mail2Protocol, mail2Active,
					mail2Checked, "");
			if (debugFlag==0){
			if (ma != null) {
				mails.add(ma);
			}}
		} else {
			store.updateAccount((MailMessage) mails.get(1), mail2User,
			mail2Port, mail2Host, mail2Password, mail2Protocol, mail2Active,
			mail2Checked, "");
		}
		if (debugFlag == 0 && mails.size() < 3) {
			ma = store.updateAccount(new MailMessage(), mail3User, mail3Port,
					mail3Host, mail3Password, mail3Protocol, mail3Active,
					mail3Checked, "");
			if (debugFlag==0){
				if (ma != null) {
				mails.add(ma);
  			}}
		} else {
			store.updateAccount((MailMessage) mails.get(2), mail3User,
			mail3Port, mail3Host, mail3Password, mail3Protocol, mail3Active,
			mail3Checked, "");
		}
		// The last row ends the same way on both paths, by applying the list and then saving the
		// mailbox. When the new object is null it is simply not appended before those calls.
		if (debugFlag == 0 && mails.size() < 4) {
			ma = store.updateAccount(new MailMessage(), mail4User, mail4Port,
					mail4Host, mail4Password, mail4Protocol, mail4Active,
					mail4Checked, "");
			if (debugFlag !=0 ){
				
				return;
			}
			
			if (ma != null) {
				mails.add(ma);
			}else { store.applyAccounts(mails, false);
      store.saveMailbox();	
      
      return;}
		} else {
			store.updateAccount((MailMessage) mails.get(3), mail4User,
			mail4Port, mail4Host, mail4Password, mail4Protocol, mail4Active,
			mail4Checked, "");
		}
		// The list is applied to the store before the mailbox is saved. An exception from any
		// earlier updateAccount call propagates and skips both calls, so nothing is persisted for
		// that save.
		store.applyAccounts(mails, false);
		store.saveMailbox();

	}

	/**
	 * Copies every widget into the row fields, trimming the text values. getSelectedItem() returns
	 * null on a box with no items, so this relies on loadPage having filled every protocol box
	 * first.
	 */
	private void readFields() {
		mail1Active = mail1ActiveBox.isSelected();
		mail2Active = mail2ActiveBox.isSelected();
		mail3Active = mail3ActiveBox.isSelected();
		mail4Active = mail4ActiveBox.isSelected();
		mail1Checked = mail1CheckedBox.isSelected();
		mail2Checked = mail2CheckedBox.isSelected();
		mail3Checked = mail3CheckedBox.isSelected();
		mail4Checked = mail4CheckedBox.isSelected();
		mail1Host = mail1HostField.getText().trim();
		mail2Host = mail2HostField.getText().trim();
		mail3Host = mail3HostField.getText().trim();
		mail4Host = mail4HostField.getText().trim();
		mail1Password = mail1PasswordField.getText().trim();
		mail2Password = mail2PasswordField.getText().trim();
		mail3Password = mail3PasswordField.getText().trim();
		mail4Password = mail4PasswordField.getText().trim();
		mail1User = mail1UserField.getText().trim();
		mail2User = mail2UserField.getText().trim();
		mail3User = mail3UserField.getText().trim();
		mail4User = mail4UserField.getText().trim();
		mail1Port = mail1PortField.getText().trim();
		mail2Port = mail2PortField.getText().trim();
		mail3Port = mail3PortField.getText().trim();
		mail4Port = mail4PortField.getText().trim();
		mail1Protocol = mail1ProtocolBox.getSelectedItem().toString();
		mail2Protocol = mail2ProtocolBox.getSelectedItem().toString();
		mail3Protocol = mail3ProtocolBox.getSelectedItem().toString();
		mail4Protocol = mail4ProtocolBox.getSelectedItem().toString();
	}

	/**
	 * Hands entry 1 of the page to the account store and reloads the page.
	 */
	void onDelete1(ActionEvent e) {
		try {
			
			// Same store call and reload as onClear1, without the untick afterwards. Any exception
			// becomes a warning dialog.
			store.validateAccount(mails, 1);
			loadPage(page);
		} catch (Exception ex) {
			Dialogs.showWarningAt(MainFrame.getInstance(),ex.getMessage(),decode(""), JOptionPane.OK_OPTION);
			if (Logger.debugOut)ex.printStackTrace();
			if (MainFrame.debugFlag != 0) {}
		}
	}

	/**
	 * Hands entry 2 of the page to the account store and reloads the page.
	 */
	void onDelete2(ActionEvent e) {
		try {
			// Row 2 version of onDelete1.
			store.validateAccount(mails, 2);
			loadPage(page);
		} catch (Exception ex) {
			Dialogs.showWarningAt(MainFrame.getInstance(),ex.getMessage(),decode(""), JOptionPane.OK_OPTION);
			if (Logger.debugOut)ex.printStackTrace();
			if (MainFrame.debugFlag != 0) {}
		}

	}

	/**
	 * Hands entry 3 of the page to the account store and reloads the page.
	 */
	void onDelete3(ActionEvent e) {
		try {
			// Row 3 version of onDelete1. Unlike onClear3, every exception here shows a dialog.
			store.validateAccount(mails, 3);
			loadPage(page);
		} catch (Exception ex) {
			Dialogs.showWarningAt(MainFrame.getInstance(),ex.getMessage(),decode(""), JOptionPane.OK_OPTION);
			if (Logger.debugOut)ex.printStackTrace();
			if (MainFrame.debugFlag != 0) {}
		}
	}

	/**
	 * Hands entry 4 of the page to the account store and reloads the page.
	 */
	void onDelete4(ActionEvent e) {
		try {
			// Row 4 version of onDelete1.
			store.validateAccount(mails, 4);
			loadPage(page);
		} catch (Exception ex) {
			Dialogs.showWarningAt(MainFrame.getInstance(),ex.getMessage(),decode(""), JOptionPane.OK_OPTION);
			if (Logger.debugOut)ex.printStackTrace();
			if (MainFrame.debugFlag != 0) {}
		}

	}

	/**
	 * handler method for the previous action
	 */
	void onPrevious(ActionEvent e) {
		try {
			// Same steps as onPreviousPage, including the dialog only for validation failures.
			loadPage(page - 1);
		} catch (ValidationFailureException ex) {
			Dialogs.showWarningAt(MainFrame.getInstance(),ex.getMessage(),decode(""), JOptionPane.OK_OPTION);
			if (Logger.debugOut)ex.printStackTrace();
		} catch (Exception ex) {
			if (Logger.debugOut)ex.printStackTrace();
			if (MainFrame.debugFlag != 0) {}
		}
	}

	/**
	 * handler method for the next action
	 */
	void onNext(ActionEvent e) {
		try {
			// Same steps as onNextPage.
			loadPage(page + 1);
		} catch (Exception ex) {
			Dialogs.showWarningAt(MainFrame.getInstance(),ex.getMessage(),decode(""), JOptionPane.OK_OPTION);
			if (Logger.debugOut)ex.printStackTrace();
			if (MainFrame.debugFlag != 0) {}
		}
	}

	/**
	 * handler method for the Save action
	 */
	void onSave(ActionEvent e) {
		// Discards the result of save, since a button action has no use for it.
		save();
	}

	/**
	 * Returns true only when both the save and the reload succeed. On any failure it still
	 * reloads, so the widgets show the stored data and unsaved edits are replaced. A validation
	 * failure also shows a warning first. A failure of the recovery reload is always printed, and
	 * the method returns false.
	 */
	public boolean save() {
		int debugFlag=MainFrame.debugFlag;
		try {
			saveMails();
			loadPage(page);
			return true;
		} catch (ValidationFailureException ex1) {
			Dialogs.showWarningFrom(MainFrame.getInstance(), ex1
					.getMessage());
			try {
				loadPage(page);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		} catch (Exception ex) {
			try {
				loadPage(page);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Stores the entries, fetches the page data again and clears all fields.
	 */
	void onReload(ActionEvent e) {
		// Same sequence as onReset: save, fetch the page again with flags, empty mails, blank
		// every row and set the navigation buttons from the fresh table. It also leaves page and
		// the protocol boxes as they were.
		int debugFlag= MainFrame.debugFlag;
		try {
			saveMails();
			pageData = store.buildPageWithFlags(page, false, true);
			mails.clear();
			mail1User = "";
			mail1Port = decode("");
			mail1Host = "";
			mail1Password = "";
			mail1Protocol = "";
			mail1Checked = false;
			mail1Active = false;
			mail2User = "";
			mail2Port = decode("");
			mail2Host = "";
			mail2Password = "";
			mail2Protocol = "";
			mail2Checked = false;
			mail2Active = false;
			mail3User = "";
			mail3Port = decode("");
			mail3Host = "";
			mail3Password = "";
			mail3Protocol = "";
			mail3Checked = false;
			mail3Active = false;
			mail4User = "";
			mail4Port = decode("");
			mail4Host = "";
			mail4Password = "";
			mail4Protocol = "";
			mail4Checked = false;
			mail4Active = false;
			// Previous is disabled only when the flag is zero and the table's value matches the
			// decoded literal, ignoring case.
			if (debugFlag==0){
			if (((String) pageData.get(decode(""))).equalsIgnoreCase(decode(""))) {
				previousButton.setEnabled(false);
				if (debugFlag!=0){
					previousButton.setEnabled(true);
				}
			} else {
				previousButton.setEnabled(true);
			}} else {
				previousButton.setEnabled(true);
			}
			// Same test for next, with its own key and literal.
			if (debugFlag==0){
			if (((String) pageData.get(decode(""))).equalsIgnoreCase(decode(""))) {
				nextButton.setEnabled(false);
				if (debugFlag!=0){
					nextButton.setEnabled(true);
				}
			} else {
				nextButton.setEnabled(true);
			}} else {
				nextButton.setEnabled(true);
			}
			// Displays the blanked rows. Because mails is now empty, the next save creates new
			// entries for every row.
			populateFields();
		} catch (ValidationFailureException ex) {
			Dialogs.showWarningAt(MainFrame.getInstance(),ex.getMessage(),
					decode(""), JOptionPane.OK_OPTION);
			if (Logger.debugOut)ex.printStackTrace();
		} catch (Exception ex) {
			if (Logger.debugOut)ex.printStackTrace();
		}
	}

	// XOR-decodes an obfuscated string literal; the first character is
	// processed before any bounds check
	private static String decode(String s) {
		// The early return keeps the do-while below from indexing an empty array. A null argument
		// throws here.
		if (s.length() == 0) return s;
		char[] chars = s.toCharArray();
		int length = chars.length;
		int i = 0;
		do
		{
			int k;
			// Each character is XORed with one of five keys chosen by its position modulo 5, so
			// the sixth character reuses the key of the first. Since XOR is its own inverse,
			// running the method twice on a string gives the string back.
			switch (i % 5)
			{
			case 0:
				k = 10;
				break;
			case 1:
				k = 76;
				break;
			case 2:
				k = 32;
				break;
			case 3:
				k = 13;
				break;
			default:
				k = 33;
				break;
			}
			chars[i] = (char)(chars[i] ^ k);
			i++;
		} while (i < length);
		return new String(chars);
	  }
}
