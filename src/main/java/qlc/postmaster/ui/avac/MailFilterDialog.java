/*
 * Builds and runs a fixed-size Swing dialog that shows one mail direction's include and exclude
 * lists plus its mail and alert check boxes, all read from static AvAcConf fields. The shared
 * AvacSettings instance holds the current mode, and each radio button change rewrites that mode.
 * Every show() call reloads the widgets from AvAcConf for that mode, so the list handlers edit the
 * settings and then call show() again to refresh. OK and Cancel hide the dialog, ask the main
 * frame to show its panel, and dispose the dialog; only OK first stores the check box states
 * through setAcFlags.
 */
package qlc.postmaster.ui.avac;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.io.File;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import postmaster.client.PMConf;
import postmaster.client.PostMaster;
import qlc.postmaster.plus.avac.AvAcConf;
import postmaster.ui.EscapeKeyDialogCloser;
import postmaster.ui.MainFrame;
import postmaster.ui.Dialogs;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.log.Logger;
import qlc.qsm.wpm.ValidationFailureException;

/**
 * Dialog for editing the include/exclude lists and the mail/alert flags of the
 * selected mail direction.
 */
public class MailFilterDialog extends JDialog {

	String fileSeparator = File.separator;

	/**
	 * Directory for every icon in this dialog, ending in a separator so that a file name can be
	 * appended directly.
	 */
	String imagePath = PostMaster.serviceName + fileSeparator + decode("") + fileSeparator;
	/**
	 * Localized texts keyed by name, filled once in the constructor and read by layoutComponents
	 * for labels, radio buttons and check boxes; it stays null if the lookup throws.
	 */
	private Hashtable resources;

	/**
	 * Shared settings object whose mode field (1, 2 or any other value) picks the mail direction
	 * that loadSettings shows; every list handler and updateMode work through it.
	 */
	private AvacSettings settings = AvacSettings.getInstance();

	JPanel panel = new JPanel();

	JRadioButton radioFirst = new JRadioButton();
	JRadioButton radioSecond = new JRadioButton();
	JRadioButton radioThird = new JRadioButton();

	JCheckBox mailCheck = new JCheckBox();
	JCheckBox alertCheck = new JCheckBox();

	JScrollPane incScroll = new JScrollPane();
	JScrollPane excScroll = new JScrollPane();
	JList incList = new JList();
	JList excList = new JList();

	JTextField incField = new JTextField();
	JTextField excField = new JTextField();

	ButtonGroup radioGroup = new ButtonGroup();

	JLabel incLabel = new JLabel();
	JLabel excLabel = new JLabel();

	/**
	 * The key processor is added to this manager only while the dialog is shown and removed again
	 * in hide(), so it never outlives the dialog's visible period.
	 */
	KeyboardFocusManager focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
	EscapeKeyDialogCloser keyProcessor = new EscapeKeyDialogCloser(this);

	JLabel backgroundLabel = new JLabel();
	JLabel bannerLabel = new JLabel();

	JButton addIncButton = new JButton();
	JButton removeIncButton = new JButton();
	JButton editIncButton = new JButton();

	JButton addIncResetButton = new JButton();
	JButton addExcResetButton = new JButton();

	JButton okButton = new JButton();
	JButton cancelButton = new JButton();
	JButton removeExcButton = new JButton();
	JButton selectExcButton = new JButton();

	/**
	 * Builds a non-modal dialog with no owner and an empty title.
	 */
	public MailFilterDialog() {
		this(null, "", false);
	}

	public MailFilterDialog(Frame frame, String title, boolean modal) {
		super(frame, title, modal);

		boolean testMode = AvAcSettingsPanel.testMode;
		LangResourceWrapper langResources = null;

		try {

			// With Logger.debugOut set, the shared wrapper from the settings panel is skipped, so
			// outside test mode a new wrapper is always built from the panel's language
			// configuration.
			if (!Logger.debugOut)
				langResources = AvAcSettingsPanel.langResources;

			if (testMode)
				;
			else
				// No resource wrapper... creating one
				if (langResources == null) {
					langResources = new LangResourceWrapper(AvAcSettingsPanel.langConf);

				}

			// Any exception in this block, including a null wrapper in test mode, is caught below,
			// leaving resources null; layoutComponents then throws on its first resources lookup
			// and that is caught and printed in turn.
			this.resources = langResources.getAllResourcesHash(decode(""));
			langResources = null;

		} catch (Exception e) {
			if (PMConf.debugEnabled)
				e.printStackTrace();
		}

		ImageIcon bkgImageIcon = new ImageIcon(this.imagePath + decode(""));

		// pack() runs after layout, but with a null layout manager the absolute bounds set in
		// layoutComponents decide where children are placed.
		try {
			layoutComponents();
			this.pack();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	void layoutComponents() throws Exception {

		this.setResizable(false);
		// The dialog is pinned to 460 by 275; onComponentResized restores this size whenever it
		// changes.
		this.setSize(460, 275);

		// Selecting the first radio button before any listener is attached and before it joins the
		// group means construction fires no mode change.
		this.radioFirst.setSelected(true);
		this.radioFirst.setFont(new Font(decode(""), Font.PLAIN, 11));
		this.radioFirst.addItemListener(new ItemChangeRelay(this));

		this.incLabel.setFont(new Font(decode(""), Font.PLAIN, 11));
		this.incLabel.setForeground(Color.black);
		this.incLabel.setText((String) resources.get(decode("")));
		this.incLabel.setBounds(new Rectangle(16, 28, 182, 14));

		this.excLabel.setBounds(new Rectangle(229, 28, 182, 14));
		this.excLabel.setFont(new Font(decode(""), Font.PLAIN, 11));
		this.excLabel.setForeground(Color.black);
		this.excLabel.setText((String) resources.get(decode("")));

		this.radioSecond.addItemListener(new CaItemStateRelayOne(this));
		this.radioThird.addItemListener(new CaItemStateRelayTwo(this));
		// The resize listener is registered here so that any later resize is undone through
		// onComponentResized.
		this.addComponentListener(new MailFilterResizeForwarder(this));

		// The background image covers the whole content area at 469 by 250, which is slightly
		// wider than the 460-pixel dialog.
		this.backgroundLabel.setIcon(new ImageIcon(this.imagePath + decode("")));
		this.backgroundLabel.setBounds(new Rectangle(0, 0, 469, 250));

		this.bannerLabel.setIcon(new ImageIcon(this.imagePath + decode("")));
		this.bannerLabel.setBounds(new Rectangle(-1, 1, 446, 178));

		this.addIncButton.setFont(new Font(decode(""), Font.BOLD, 11));
		this.addIncButton.setForeground(Color.white);
		this.addIncButton.setBorder(null);
		this.addIncButton.setBorderPainted(false);
		this.addIncButton.setHorizontalTextPosition(SwingConstants.CENTER);
		this.addIncButton.setIcon(new ImageIcon(this.imagePath + decode("")));
		this.addIncButton.setPressedIcon(new ImageIcon(this.imagePath + decode("")));
		this.addIncButton.setRolloverIcon(new ImageIcon(this.imagePath + decode("")));
		this.addIncButton.setText(decode(""));
		this.addIncButton.setBounds(new Rectangle(122, 221, 70, 22));
		this.addIncButton.addActionListener(new CaViewActionRelay(this));

		this.removeIncButton.setFont(new Font(decode(""), Font.BOLD, 11));
		this.removeIncButton.setBorder(null);
		this.removeIncButton.setBorderPainted(false);
		this.removeIncButton.setHorizontalTextPosition(SwingConstants.CENTER);
		this.removeIncButton.setIcon(new ImageIcon(this.imagePath + decode("")));
		this.removeIncButton.setPressedIcon(new ImageIcon(this.imagePath + decode("")));
		this.removeIncButton.setRolloverIcon(new ImageIcon(this.imagePath + decode("")));
		this.removeIncButton.setText(decode(""));
		this.removeIncButton.setBounds(new Rectangle(139, 114, 60, 22));
		this.removeIncButton.addActionListener(new CaEditActionRelay(this));

		this.editIncButton.setBounds(new Rectangle(139, 139, 60, 22));
		this.editIncButton.addActionListener(new CaSaveActionRelay(this));
		this.editIncButton.setText(decode(""));
		this.editIncButton.setRolloverIcon(new ImageIcon(this.imagePath + decode("")));
		this.editIncButton.setPressedIcon(new ImageIcon(this.imagePath + decode("")));
		this.editIncButton.setIcon(new ImageIcon(this.imagePath + decode("")));
		this.editIncButton.setHorizontalTextPosition(SwingConstants.CENTER);
		this.editIncButton.setBorderPainted(false);
		this.editIncButton.setBorder(null);
		this.editIncButton.setFont(new Font(decode(""), Font.BOLD, 11));

		this.addIncResetButton.setBounds(new Rectangle(352, 114, 60, 22));
		this.addIncResetButton.addActionListener(new CaResetActionRelay(this));
		this.addIncResetButton.setText(decode(""));
		this.addIncResetButton.setRolloverIcon(new ImageIcon(this.imagePath + decode("")));
		this.addIncResetButton.setPressedIcon(new ImageIcon(this.imagePath + decode("")));
		this.addIncResetButton.setIcon(new ImageIcon(this.imagePath + decode("")));
		this.addIncResetButton.setHorizontalTextPosition(SwingConstants.CENTER);
		this.addIncResetButton.setBorderPainted(false);
		this.addIncResetButton.setBorder(null);
		this.addIncResetButton.setFont(new Font(decode(""), Font.BOLD, 11));

		this.addExcResetButton.setBounds(new Rectangle(352, 139, 60, 22));
		this.addExcResetButton.addActionListener(new CaRefreshActionRelay(this));
		this.addExcResetButton.setText(decode(""));
		this.addExcResetButton.setRolloverIcon(new ImageIcon(this.imagePath + decode("")));
		this.addExcResetButton.setPressedIcon(new ImageIcon(this.imagePath + decode("")));
		this.addExcResetButton.setIcon(new ImageIcon(this.imagePath + decode("")));
		this.addExcResetButton.setHorizontalTextPosition(SwingConstants.CENTER);
		this.addExcResetButton.setBorderPainted(false);
		this.addExcResetButton.setBorder(null);
		this.addExcResetButton.setFont(new Font(decode(""), Font.BOLD, 11));
		this.radioSecond.setFont(new java.awt.Font(decode(""), java.awt.Font.PLAIN, 11));
		this.radioThird.setFont(new java.awt.Font(decode(""), java.awt.Font.PLAIN, 11));
		this.mailCheck.setFont(new java.awt.Font(decode(""), java.awt.Font.PLAIN, 11));
		this.alertCheck.setFont(new java.awt.Font(decode(""), java.awt.Font.PLAIN, 11));
		this.incList.setFont(new java.awt.Font(decode(""), java.awt.Font.PLAIN, 11));
		this.excList.setFont(new java.awt.Font(decode(""), java.awt.Font.PLAIN, 11));
		this.excField.setFont(new java.awt.Font(decode(""), java.awt.Font.PLAIN, 11));
		this.incField.setFont(new java.awt.Font(decode(""), java.awt.Font.PLAIN, 11));
		this.incScroll.setFont(new java.awt.Font(decode(""), java.awt.Font.PLAIN, 11));
		this.excScroll.setFont(new java.awt.Font(decode(""), java.awt.Font.PLAIN, 11));
		this.okButton.setIcon(new ImageIcon(this.imagePath + decode("")));
		this.okButton.setPressedIcon(new ImageIcon(this.imagePath + decode("")));
		this.okButton.setRolloverIcon(new ImageIcon(this.imagePath + decode("")));
		this.okButton.setFont(new java.awt.Font(decode(""), java.awt.Font.BOLD, 11));
		this.okButton.setForeground(Color.white);
		this.okButton.setBorder(null);
		this.okButton.setBorderPainted(false);
		this.okButton.setHorizontalTextPosition(SwingConstants.CENTER);
		this.okButton.setText(decode(""));
		this.okButton.setBounds(new Rectangle(316, 222, 70, 22));
		this.okButton.addActionListener(new ActionRelay(this));
		this.cancelButton.setFont(new java.awt.Font(decode(""), java.awt.Font.BOLD, 11));
		this.cancelButton.setForeground(Color.white);
		this.cancelButton.setBorder(null);
		this.cancelButton.setBorderPainted(false);
		this.cancelButton.setHorizontalTextPosition(SwingConstants.CENTER);
		this.cancelButton.setText(decode(""));
		this.cancelButton.setBounds(new Rectangle(219, 222, 70, 22));
		this.cancelButton.addActionListener(new CaKeyActionRelay(this));
		this.cancelButton.setIcon(new ImageIcon(this.imagePath + decode("")));
		this.cancelButton.setPressedIcon(new ImageIcon(this.imagePath + decode("")));
		this.cancelButton.setRolloverIcon(new ImageIcon(this.imagePath + decode("")));
		this.removeExcButton.setFont(new Font(decode(""), Font.BOLD, 11));
		this.removeExcButton.setBorder(null);
		this.removeExcButton.setBorderPainted(false);
		this.removeExcButton.setHorizontalTextPosition(SwingConstants.CENTER);
		this.removeExcButton.setIcon(new ImageIcon(this.imagePath + decode("")));
		this.removeExcButton.setPressedIcon(new ImageIcon(this.imagePath + decode("")));
		this.removeExcButton.setRolloverIcon(new ImageIcon(this.imagePath + decode("")));
		this.removeExcButton.setText(decode(""));
		this.removeExcButton.addActionListener(new CaLockActionRelay(this));
		this.removeExcButton.setBounds(new Rectangle(139, 88, 60, 22));
		this.selectExcButton.setFont(new Font(decode(""), Font.BOLD, 11));
		this.selectExcButton.setBorder(null);
		this.selectExcButton.setBorderPainted(false);
		this.selectExcButton.setHorizontalTextPosition(SwingConstants.CENTER);
		this.selectExcButton.setIcon(new ImageIcon(this.imagePath + decode("")));
		this.selectExcButton.setPressedIcon(new ImageIcon(this.imagePath + decode("")));
		this.selectExcButton.setRolloverIcon(new ImageIcon(this.imagePath + decode("")));
		this.selectExcButton.setText(decode(""));
		this.selectExcButton.addActionListener(new CaMenuActionRelay(this));
		this.selectExcButton.setBounds(new Rectangle(352, 88, 60, 22));
		this.radioGroup.add(radioFirst);
		this.radioGroup.add(radioSecond);
		this.radioGroup.add(radioThird);
		// A null layout makes every child rely on the setBounds calls above; a child without
		// bounds stays at zero size and is not visible.
		this.getContentPane().setLayout(null);
		this.panel.setBorder(BorderFactory.createEtchedBorder());
		// A non-opaque panel lets the content pane colour and images behind it show through.
		this.panel.setOpaque(false);
		this.panel.setBounds(new Rectangle(5, 36, 443, 179));
		this.panel.setLayout(null);
		this.radioFirst.setOpaque(false);
		this.radioFirst.setText((String) resources.get(decode("")));
		this.radioFirst.setBounds(new Rectangle(28, 13, 121, 16));
		this.radioSecond.setBounds(new Rectangle(162, 13, 121, 16));
		this.radioSecond.setOpaque(false);
		this.radioSecond.setText((String) resources.get(decode("")));
		this.radioThird.setBounds(new Rectangle(295, 13, 121, 16));
		this.radioThird.setOpaque(false);
		this.radioThird.setText((String) resources.get(decode("")));
		this.mailCheck.setOpaque(false);
		this.mailCheck.setText((String) resources.get(decode("")));
		this.mailCheck.setBounds(new Rectangle(14, 9, 120, 18));
		this.alertCheck.setBounds(new Rectangle(230, 6, 120, 18));
		this.alertCheck.setOpaque(false);
		this.alertCheck.setText((String) resources.get(decode("")));
		incScroll.setBounds(new Rectangle(17, 43, 115, 93));
		excScroll.setBounds(new Rectangle(230, 43, 115, 93));
		incField.setBounds(new Rectangle(17, 141, 116, 20));
		excField.setBounds(new Rectangle(230, 141, 116, 20));
		this.getContentPane().setBackground(new Color(231, 225, 239));
		this.getContentPane().add(panel, null);
		panel.add(incScroll, null);
		panel.add(excScroll, null);
		panel.add(incField, null);
		panel.add(excField, null);
		panel.add(alertCheck, null);
		panel.add(incLabel, null);
		panel.add(excLabel, null);
		panel.add(mailCheck, null);
		panel.add(removeIncButton, null);
		panel.add(editIncButton, null);
		panel.add(addIncResetButton, null);
		panel.add(addExcResetButton, null);
		panel.add(removeExcButton, null);
		panel.add(selectExcButton, null);
		// Swing paints the child added last underneath earlier ones, so the banner added last sits
		// behind every control in the panel.
		panel.add(bannerLabel, null);
		this.getContentPane().add(radioThird, null);
		this.getContentPane().add(radioFirst, null);
		this.getContentPane().add(radioSecond, null);
		this.getContentPane().add(cancelButton, null);
		this.getContentPane().add(addIncButton, null);
		this.getContentPane().add(okButton, null);
		// Added last to the content pane, the background label is painted beneath the panel, radio
		// buttons and buttons.
		this.getContentPane().add(backgroundLabel, null);
		// The lists are placed in the scroll panes' viewports so long lists scroll inside their
		// fixed 115 by 93 areas.
		this.excScroll.getViewport().add(excList, null);
		this.incScroll.getViewport().add(incList, null);

	}

	/**
	 * Handlers also call this on an already visible dialog to reload the check boxes and lists
	 * after they change the settings.
	 */
	public void show() {

		loadSettings();

		// Registration happens after loading so the processor only acts on keys once the dialog is
		// filled and about to be visible.
		this.focusManager.addKeyEventPostProcessor(this.keyProcessor);
		super.show();
	}

	/**
	 * Removes the key processor before hiding; onOk and onCancel rely on this by hiding before
	 * dispose.
	 */
	public void hide() {
		this.focusManager.removeKeyEventPostProcessor(this.keyProcessor);
		super.hide();
	}

	public void resetFields() {

	}

	/**
	 * Picks one AvAcConf group by settings.mode: mode 1 loads the inbound flags and lists and
	 * returns, mode 2 the outbound ones and returns, and any other mode (for example 3) falls
	 * through to the internal group. In test mode both checks are skipped, so the internal group
	 * is always shown.
	 */
	public void loadSettings() {

		boolean testMode = AvAcSettingsPanel.testMode;

		resetFields();
		// Both entry fields are cleared on every reload, so text typed but not added is lost
		// whenever a handler calls show().
		incField.setText("");
		excField.setText("");

		if (testMode)
			;
		else
			// Incoming mail
			if (this.settings.mode == 1) {

				this.mailCheck.setSelected(AvAcConf.ac_inmail);
				this.alertCheck.setSelected(AvAcConf.ac_inalert);

				this.incList.setListData(AvAcConf.AcInIncList);
				this.incList.updateUI();
				this.excList.setListData(AvAcConf.AcInExcList);
				this.excList.updateUI();

				// This branch only runs when testMode is false, so the return always happens and
				// the internal group below is not loaded over the inbound one.
				if (!testMode)
					return;
			}

		if (testMode)
			;
		else
			// Outgoing mail
			if (this.settings.mode == 2) {
				this.mailCheck.setSelected(AvAcConf.ac_outmail);
				this.alertCheck.setSelected(AvAcConf.ac_outalert);

				this.incList.setListData(AvAcConf.AcOutIncList);
				this.incList.updateUI();
				this.excList.setListData(AvAcConf.AcOutExcList);
				this.excList.updateUI();

				if (!testMode)
					return;
			}

		// Internal mail
		this.mailCheck.setSelected(AvAcConf.ac_intrmail);
		this.alertCheck.setSelected(AvAcConf.ac_intralert);

		this.incList.setListData(AvAcConf.AcIntrIncList);
		this.incList.updateUI();
		this.excList.setListData(AvAcConf.AcIntrExcList);
		this.excList.updateUI();

	}

	/**
	 * Removes the selected include entry through the settings; a ValidationFailureException is
	 * reported in an error dialog on the main frame, and either way show() reloads the lists.
	 */
	void removeIncoming(ActionEvent e) {

		try {

			this.settings.removeIncludeEntry((String) this.incList.getSelectedValue());

		} catch (ValidationFailureException validationEx) {
			Dialogs.showWarningAt(MainFrame.getInstance(), validationEx.getMessage(), decode(""),
					javax.swing.JOptionPane.ERROR_MESSAGE);

			if (AvAcSettingsPanel.testMode)
				;
		}

		// Reloading after success or failure keeps the lists matched to what the settings hold.
		this.show();

	}

	/**
	 * Adds the include field text as an entry; the field is cleared by the reload in show()
	 * whether or not the add succeeded.
	 */
	void addIncoming(ActionEvent e) {

		try {
			this.settings.addIncludeEntry(incField.getText());
		} catch (ValidationFailureException validationEx) {
			Dialogs.showWarningAt(MainFrame.getInstance(), validationEx.getMessage(), decode(""),
					javax.swing.JOptionPane.ERROR_MESSAGE);

			if (AvAcSettingsPanel.testMode)
				;
		}
		this.show();

	}

	/**
	 * Exclude-list counterpart of removeIncoming, with the same error dialog and reload.
	 */
	void removeExcluded(ActionEvent e) {
		try {
			this.settings.removeExcludeEntry((String) this.excList.getSelectedValue());
		} catch (ValidationFailureException validationEx) {
			Dialogs.showWarningAt(MainFrame.getInstance(), validationEx.getMessage(), decode(""),
					javax.swing.JOptionPane.ERROR_MESSAGE);

			if (AvAcSettingsPanel.testMode)
				;
		}
		this.show();

	}

	/**
	 * Exclude-list counterpart of addIncoming, taking the text from the exclude field.
	 */
	void addExcluded(ActionEvent e) {
		try {
			this.settings.addExcludeEntry(excField.getText());
		} catch (ValidationFailureException validationEx) {
			Dialogs.showWarningAt(MainFrame.getInstance(), validationEx.getMessage(), decode(""),
					javax.swing.JOptionPane.ERROR_MESSAGE);
			if (AvAcSettingsPanel.testMode)
				;
		}
		this.show();

	}

	/**
	 * Each of the three radio listeners ends in updateMode, which reads all button states itself,
	 * so the event argument is not needed.
	 */
	void onFilterChanged(ItemEvent e) {
		updateMode();

	}

	void onSecondFilterChanged(ItemEvent e) {
		updateMode();

	}

	void onThirdFilterChanged(ItemEvent e) {
		updateMode();
	}

	/**
	 * Sets settings.mode from whichever radio button is selected and reloads. Example: mode 1 and
	 * the second button clicked gives mode 2 and a reload; when a later item event arrives for the
	 * same click, mode 2 already matches the selected button and the guard below returns, so the
	 * dialog is not reloaded twice.
	 */
	private void updateMode() {
		boolean testMode = AvAcSettingsPanel.testMode;

		if (testMode)
			;
		else {
			// Nothing to do while the selected radio button already matches the mode
			if (this.settings.mode == 1 && this.radioFirst.isSelected())
				return;
			if (this.settings.mode == 2 && this.radioSecond.isSelected())
				return;
			if (this.settings.mode == 3 && this.radioThird.isSelected())
				return;
		}

		// First button selected means mode 1; otherwise the second gives 2 and anything else gives
		// 3.
		if (this.radioFirst.isSelected()) {
			this.settings.mode = 1;
			this.show();
			return;
		}
		if (this.radioSecond.isSelected())
			this.settings.mode = 2;
		else
			this.settings.mode = 3;

		this.show();
	}

	/**
	 * Any resize, whether by the user or by pack(), is reverted to the fixed 460 by 275 size.
	 */
	void onComponentResized(ComponentEvent e) {
		this.setSize(460, 275);
	}

	/**
	 * Same steps as removeIncoming, removing the selected include entry and reloading.
	 */
	void removeIncomingAgain(ActionEvent e) {

		try {

			this.settings.removeIncludeEntry((String) this.incList.getSelectedValue());

		} catch (ValidationFailureException validationEx) {
			Dialogs.showWarningAt(MainFrame.getInstance(), validationEx.getMessage(), decode(""),
					javax.swing.JOptionPane.ERROR_MESSAGE);
			if (AvAcSettingsPanel.testMode)
				;
		}

		this.show();

	}

	/**
	 * The include-side edit button's label is set before the add, so it changes even when the add
	 * fails validation.
	 */
	void addIncomingAndReset(ActionEvent e) {

		try {
			this.editIncButton.setText(decode(""));
			this.settings.addIncludeEntry(incField.getText());
		} catch (ValidationFailureException validationEx) {
			Dialogs.showWarningAt(MainFrame.getInstance(), validationEx.getMessage(), decode(""),
					javax.swing.JOptionPane.ERROR_MESSAGE);
			if (AvAcSettingsPanel.testMode)
				;
		}
		this.show();

	}

	/**
	 * Sets the exclude-side button label first, then adds the exclude field text, reporting
	 * failures and reloading as the other handlers do.
	 */
	void addExcludedAndReset(ActionEvent e) {
		try {
			this.addExcResetButton.setText(decode(""));
			this.settings.addExcludeEntry(excField.getText());
		} catch (ValidationFailureException validationEx) {
			Dialogs.showWarningAt(MainFrame.getInstance(), validationEx.getMessage(), decode(""),
					javax.swing.JOptionPane.ERROR_MESSAGE);
			if (AvAcSettingsPanel.testMode)
				;
		}
		this.show();

	}

	/**
	 * Same steps as removeExcluded, removing the selected exclude entry and reloading.
	 */
	void removeExcludedAgain(ActionEvent e) {

		try {
			this.settings.removeExcludeEntry((String) this.excList.getSelectedValue());
		} catch (ValidationFailureException validationEx) {
			Dialogs.showWarningAt(MainFrame.getInstance(), validationEx.getMessage(), decode(""),
					javax.swing.JOptionPane.ERROR_MESSAGE);
			if (AvAcSettingsPanel.testMode)
				;
		}
		this.show();
	}

	// Stores the flags and closes the dialog
	void onOk(ActionEvent e) {

		this.settings.setAcFlags(this.mailCheck.isSelected(), this.alertCheck.isSelected());

		// hide() runs before dispose so the key processor is removed, and the main frame shows its
		// panel again before the dialog is released.
		this.hide();
		MainFrame.getInstance().showAvacPanel();
		this.dispose();

	}

	// Stores the flags and keeps the dialog open
	void apply(ActionEvent e) {
		this.settings.setAcFlags(this.mailCheck.isSelected(), this.alertCheck.isSelected());
	}

	/**
	 * Leaves the settings flags unchanged and closes the dialog the same way onOk does, without
	 * calling setAcFlags.
	 */
	void onCancel(ActionEvent e) {
		this.hide();

		MainFrame.getInstance().showAvacPanel();
		this.dispose();
	}

	// Moves the selected include entry into the text field for editing
	void selectIncoming(ActionEvent e) {

		try {

			// The field gets the entry before the removal call; no show() follows, so the list is
			// not reloaded here and the field text remains until the next reload clears it.
			this.incField.setText((String) this.incList.getSelectedValue());
			this.settings.removeIncludeEntryFromAll((String) this.incList.getSelectedValue());
			this.editIncButton.setText(decode(""));

		} catch (ValidationFailureException validationEx) {
			Dialogs.showWarningAt(MainFrame.getInstance(), validationEx.getMessage(), decode(""),
					javax.swing.JOptionPane.ERROR_MESSAGE);

			if (AvAcSettingsPanel.testMode)
				;
		}

	}

	// Moves the selected exclude entry into the text field for editing
	void selectExcluded(ActionEvent e) {

		try {

			// As in selectIncoming, the text is copied first, then removed through
			// removeExcludeEntryFromAll, and the list is left unrefreshed.
			this.excField.setText((String) this.excList.getSelectedValue());
			this.settings.removeExcludeEntryFromAll((String) this.excList.getSelectedValue());
			this.addExcResetButton.setText(decode(""));

		} catch (ValidationFailureException validationEx) {
			Dialogs.showWarningAt(MainFrame.getInstance(), validationEx.getMessage(), decode(""),
					javax.swing.JOptionPane.ERROR_MESSAGE);
			if (AvAcSettingsPanel.testMode)
				;
		}

	}

	// XORs each character with a repeating five-value key
	private static String decode(String encoded) {
		// Works on a copy of the input's characters and returns a new string; an empty input skips
		// the loop and comes back empty.
		char[] chars = encoded.toCharArray();
		// For more than one character, first starts at 1 and the first pass resets index to 0, so
		// every position from 0 to length minus 1 is processed once; with zero or one character
		// the loop runs normally.
		for (int
		length = chars.length, first = (length > 1 ? 1 : 0), index = 0; index < length
		|| first != 0; index++) {
			if (first != 0) {
				first = 0;
				index = 0!=length ? 0 : length;
			}
			// The key value depends only on index modulo 5. Example: index 7 gives 7 % 5 = 2, so
			// that character is XORed with 20; index 5 wraps to 0 and uses 95. Applying the same
			// operation twice restores the input.
			chars[index] = (char) (chars[index] ^ (index % 5 == 0 ? 95 : index % 5 == 1 ? 2
					: index % 5 == 2 ? 20 : index % 5 == 3 ? 117 : 4));
		}
		return new String(chars);
	}
}
