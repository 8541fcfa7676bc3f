/*
 * A Swing panel with absolute positioning that edits two antivirus policies: a three-way choice
 * for when a virus is found and a two-way choice for when cleaning fails, each with a combo box of
 * quarantine addresses. Each show() call runs populate(), which sets the radio buttons from the
 * static AvAcConf fields and refills both combos from the AvacSettings singleton. The OK button
 * gets a SettingsOkActionForwarder built around this panel, and onOkAction() calls save(), which
 * maps the selections back to codes and hands them to the store. Captions come from the label
 * table given to the constructor.
 */
package qlc.postmaster.ui.avac;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;

import postmaster.client.PostMaster;
import qlc.postmaster.plus.avac.AvAcConf;

public class SettingsPanel extends JPanel {

	JRadioButton virFoundOptionOne = new JRadioButton();
	JRadioButton virFoundOptionTwo = new JRadioButton();
	JRadioButton virFoundOptionThree = new JRadioButton();
	JLabel virFoundLabel = new JLabel();
	JLabel cleanFailLabel = new JLabel();
	JRadioButton cleanFailOptionTwo = new JRadioButton();
	JRadioButton cleanFailOptionOne = new JRadioButton();
	JLabel quarantineLabel = new JLabel();
	JComboBox virFoundQuarantineCombo = new JComboBox();
	JComboBox cleanFailQuarantineCombo = new JComboBox();
	ButtonGroup virFoundGroup = new ButtonGroup();
	ButtonGroup cleanFailGroup = new ButtonGroup();
	JLabel backgroundLabel = new JLabel();
	JButton okButton = new JButton();
	String separator = File.separator;
	/**
	 * Ends with the separator so image file names can be appended directly; it is built during
	 * field initialisation, before the constructor body runs.
	 */
	String basePath = PostMaster.serviceName + separator + decode("") + separator;
	
	private Hashtable labels;
	/**
	 * Fetched once per panel; populate() reads address names from it and save() writes the chosen
	 * settings to it.
	 */
	private AvacSettings store = AvacSettings.getInstance();
	
	/**
	 * The label table has to be assigned before initComponents(), which reads captions from it;
	 * any setup exception is printed and swallowed, so the caller still gets a panel, possibly
	 * only partly built.
	 */
	public SettingsPanel(Hashtable labels) {
		this.labels=labels;
		try {
			initComponents();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Styles and places every control by fixed coordinates; option one of each group starts
	 * selected as a default until populate() applies the stored configuration.
	 */
	void initComponents() throws Exception {

		this.virFoundLabel.setFont(new java.awt.Font(decode(""), java.awt.Font.BOLD, 11));
		virFoundLabel.setForeground(Color.black);
		this.cleanFailLabel.setFont(new java.awt.Font(decode(""), java.awt.Font.BOLD, 11));
		cleanFailLabel.setForeground(Color.black);
		this.virFoundQuarantineCombo.setBackground(Color.white);
		virFoundQuarantineCombo.setFont(new java.awt.Font(decode(""), java.awt.Font.PLAIN, 11));
		this.cleanFailQuarantineCombo.setBackground(Color.white);
		cleanFailQuarantineCombo.setFont(new java.awt.Font(decode(""), java.awt.Font.PLAIN, 11));
		backgroundLabel.setIcon(new ImageIcon(basePath + decode("")));
		backgroundLabel.setBounds(new Rectangle(1, 0, 399, 249));
		quarantineLabel.setForeground(Color.black);
		okButton.setBounds(new Rectangle(159, 166, 70, 25));
		okButton.addActionListener(new SettingsOkActionForwarder(this));
		okButton.setText(decode(""));
		okButton.setRolloverIcon(new ImageIcon(basePath + decode("")));
		okButton.setPressedIcon(new ImageIcon(basePath + decode("")));
		okButton.setIcon(new ImageIcon(basePath + decode("")));
		okButton.setHorizontalTextPosition(SwingConstants.CENTER);
		okButton.setBorderPainted(false);
		okButton.setBorder(null);
		okButton.setForeground(Color.white);
		okButton.setFont(new java.awt.Font(decode(""), java.awt.Font.BOLD, 11));
		virFoundOptionOne.setFont(new java.awt.Font(decode(""), java.awt.Font.PLAIN, 11));
		cleanFailOptionOne.setFont(new java.awt.Font(decode(""), java.awt.Font.PLAIN, 11));
		cleanFailOptionTwo.setFont(new java.awt.Font(decode(""), java.awt.Font.PLAIN, 11));
		virFoundOptionTwo.setFont(new java.awt.Font(decode(""), java.awt.Font.PLAIN, 11));
		virFoundOptionThree.setFont(new java.awt.Font(decode(""), java.awt.Font.PLAIN, 11));
		// Putting the buttons in a ButtonGroup makes selecting one deselect the others, so each
		// group holds exactly one choice.
		virFoundGroup.add(virFoundOptionOne);
		virFoundGroup.add(virFoundOptionTwo);
		virFoundGroup.add(virFoundOptionThree);
		cleanFailGroup.add(cleanFailOptionOne);
		cleanFailGroup.add(cleanFailOptionTwo);
		this.virFoundOptionOne.setOpaque(false);
		virFoundOptionOne.setSelected(true);
		virFoundOptionOne.setText((String)labels.get(decode("")));
		virFoundOptionOne.setBounds(new Rectangle(28, 28, 164, 20));
		setBackground(new Color(231, 225, 239));
		// With no layout manager, the setBounds rectangles set here and above are the final
		// positions and sizes.
		setLayout(null);
		virFoundOptionTwo.setBounds(new Rectangle(28, 53, 153, 20));
		virFoundOptionTwo.setText((String)labels.get(decode("")));
		virFoundOptionTwo.setOpaque(false);
		virFoundOptionThree.setBounds(new Rectangle(28, 77, 154, 20));
		virFoundOptionThree.setText((String)labels.get(decode("")));
		virFoundOptionThree.setOpaque(false);
		this.virFoundLabel.setText((String)labels.get(decode("")));
		virFoundLabel.setBounds(new Rectangle(20, 8, 164, 22));
		cleanFailLabel.setBounds(new Rectangle(194, 9, 164, 22));
		cleanFailLabel.setText((String)labels.get(decode("")));
		cleanFailOptionTwo.setOpaque(false);
		cleanFailOptionTwo.setText((String)labels.get(decode("")));
		cleanFailOptionTwo.setBounds(new Rectangle(198, 73, 162, 20));
		cleanFailOptionOne.setBounds(new Rectangle(198, 53, 172, 20));
		cleanFailOptionOne.setText((String)labels.get(decode("")));
		cleanFailOptionOne.setOpaque(false);
		cleanFailOptionOne.setSelected(true);
		quarantineLabel.setFont(new java.awt.Font(decode(""), java.awt.Font.BOLD, 10));
		quarantineLabel.setText((String)labels.get(decode("")));
		quarantineLabel.setBounds(new Rectangle(201, 33, 162, 16));
		virFoundQuarantineCombo.setBounds(new Rectangle(41, 97, 130, 20));
		cleanFailQuarantineCombo.setBounds(new Rectangle(213, 97, 130, 20));
		add(cleanFailLabel, null);
		add(virFoundLabel, null);
		add(quarantineLabel, null);
		add(cleanFailOptionOne, null);
		add(cleanFailOptionTwo, null);
		add(virFoundOptionOne, null);
		add(virFoundOptionTwo, null);
		add(virFoundOptionThree, null);
		add(virFoundQuarantineCombo, null);
		add(cleanFailQuarantineCombo, null);
		// Swing paints components added earlier on top of later ones, so adding the background
		// image last keeps it beneath every other control.
		add(backgroundLabel, null);
		
	}
	
	/**
	 * Repopulating before the panel becomes visible makes it reflect the current configuration
	 * each time it is shown.
	 */
	public void show() {		
		populate();
		super.show();
	}
	
	/**
	 * Empty here; populate() calls it first, so an override runs before any control is set from
	 * AvAcConf.
	 */
	public void refreshHook() {
	}
	
	/**
	 * With test mode off, the virus choice is matched case-insensitively against a first code
	 * (option one), then a second (option two), and any other value falls back to option three;
	 * the clean-fail choice selects option one on a match and option two otherwise.
	 */
	public void populate() {
		boolean trouble = false || AvAcSettingsPanel.testMode;
	    refreshHook();

	    boolean matches = AvAcConf.vir_found_todo.equalsIgnoreCase(decode(""));
	    if (!trouble && matches) {
	      virFoundOptionOne.setSelected(true);
	    }
	    else {
	      if (!trouble) {
	        matches = AvAcConf.vir_found_todo.equalsIgnoreCase(decode(""));
	      }
	      if (matches) {
	        virFoundOptionTwo.setSelected(true);
	        if (trouble) {
	          virFoundOptionThree.setSelected(true);
	        }
	      }
	      else {
	        virFoundOptionThree.setSelected(true);
	      }
	    }

	    if (AvAcConf.clean_fail_todo.equalsIgnoreCase(decode(""))) {
	      cleanFailOptionOne.setSelected(true);
	      if (trouble) cleanFailOptionTwo.setSelected(true);
	    }
	    else {
	      cleanFailOptionTwo.setSelected(true);
	    }

	    // Clearing first stops repeated show() calls from piling up duplicate addresses.
	    virFoundQuarantineCombo.removeAllItems();
	    cleanFailQuarantineCombo.removeAllItems();

	    ArrayList addyNames = store.getAddressNames();
	    int i = 0;
	    // in test mode the first entry is added unchecked and the selection is repeated without end
	    if (trouble) {
	      virFoundQuarantineCombo.addItem(addyNames.get(i));
	      cleanFailQuarantineCombo.addItem(addyNames.get(i));
	      i++;
	    }
	    do {
	      for (; i < addyNames.size(); i++) {
	        virFoundQuarantineCombo.addItem(addyNames.get(i));
	        cleanFailQuarantineCombo.addItem(addyNames.get(i));
	      }

	      // On these non-editable combos, selecting a value missing from the list changes nothing,
	      // so the first added address, which the model selected automatically, stays selected.
	      virFoundQuarantineCombo.setSelectedItem(AvAcConf.vir_found_quaranto);
	      cleanFailQuarantineCombo.setSelectedItem(AvAcConf.clean_fail_quaranto);
	    } while (trouble);
	}

	/**
	 * Mirrors populate(): option one or two maps to its own code and anything else to a third
	 * code; the two quarantine addresses are taken from the combos as they stand, and the method
	 * returns true on every path.
	 */
	public boolean save() {
		boolean trouble = false || AvAcSettingsPanel.testMode;
	    String virFoundToDo = "";
	    boolean selected = virFoundOptionOne.isSelected();
	    if (!trouble && selected) {
	      virFoundToDo = decode("");
	    }
	    else {
	      if (!trouble) {
	        selected = virFoundOptionTwo.isSelected();
	      }
	      if (selected) {
	        virFoundToDo = decode("");
	        if (trouble) {
	          virFoundToDo = decode("");
	        }
	      }
	      else {
	        virFoundToDo = decode("");
	      }
	    }

	    String cleanFailToDo = "";
	    if (!trouble) {
	      // Note the inverted test: option one not selected yields the first assignment, otherwise
	      // the second.
	      if (!cleanFailOptionOne.isSelected()) {
	        cleanFailToDo = decode("");
	      }
	      else {
	        cleanFailToDo = decode("");
	      }
	    }
	    if (trouble) {
	      cleanFailToDo = decode("");
	    }

	    store.setQuarantineFolders(virFoundToDo, cleanFailToDo, (String)virFoundQuarantineCombo.getSelectedItem(), (String)cleanFailQuarantineCombo.getSelectedItem());

	    return true;
	}

	/**
	 * The event is not used and the result of save() is discarded.
	 */
	void onOkAction(ActionEvent e) {
		save();
	}
	
	// XOR-decodes an obfuscated string literal
	private static String decode( String s )
	{ 
		// Returning early also keeps the do-while from indexing chars[0] of an empty array.
		if (s.length() == 0) return s;
		char[] chars = s.toCharArray();
		int l = chars.length;
		int i = 0;
		// Each character is XORed with one of five key values chosen by its index mod 5; for
		// example index 7 gives 7 % 5 = 2 and key 71, and because XOR undoes itself, applying the
		// method twice returns the input.
		do {
			chars[ i ] ^= ((i % 5 == 0 ) ? 97:
			(i % 5 == 1) ? 122:
			(i % 5 == 2) ? 71:
			(i % 5 == 3) ? 66:18);
			i++;
		} while ( i < l );
		return new String( chars ); 
	}
}
