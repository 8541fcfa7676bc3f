/*
 * A modal OK/Cancel dialog built with absolute positions and image-based buttons, whose icons load
 * from a folder under the service name. showAndWait shows it and returns result; the OK and Cancel
 * handlers set result to 0 or 1, call notifyAll, clear MainFrame's active dialog and dispose the
 * window. The constructor catches any failure from initComponents and prints it, so a dialog
 * object is still returned.
 */
package postmaster.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextArea;

import postmaster.client.PostMaster;

public class MessageDialog extends javax.swing.JDialog {

	int result = -1;
	String separator = File.separator;
	/**
	 * Service name, a fixed folder name and a trailing separator, so icon file names can be
	 * appended directly.
	 */
	String iconPath = PostMaster.serviceName + separator + decodeString("") + separator;
	JButton okButton = new JButton();
	JButton cancelButton = new JButton();
	JTextArea messageArea = new JTextArea();
	JLabel iconLabel = new JLabel();
	JLabel logoLabel = new JLabel();

	/**
	 * getInstance keeps its own lazily created instance, separate from dialogs created elsewhere
	 * with new.
	 */
	static MessageDialog instance = null;

	/** Creates new MessageDialog */
	public MessageDialog(java.awt.Frame parent, String title, boolean _isModal) {
		super(parent, title, _isModal);
		try {
			ImageIcon testIcon = new ImageIcon(iconPath + decodeString(""));
			initComponents();
			pack();
		} catch (Exception e) {
			e.printStackTrace();
			if (MainFrame.debugFlag!=0)
			{
			}
		}
	}

	public MessageDialog() {
		this(MainFrame.getInstance(), " ", true);
	}

	public static MessageDialog getInstance() {
		if (instance == null)
			instance = new MessageDialog();
		return instance;
	}

	/** This method is called from within the constructor to
	* initialize the form.
	*/
	void initComponents() throws Exception {

		// Initial size only; showAndWait resizes to 375 by 140 before showing.
		setSize(400, 200);
		setTitle(decodeString(""));
		// A null layout means each component is placed only by its setBounds rectangle, in pixels.
		getContentPane()
			.setLayout(null);
		okButton.setFont(new Font(decodeString(""), Font.BOLD, 11));
		okButton.setForeground(Color.white);
		okButton.setBorder(null);
		okButton.setBorderPainted(false);
		// 0 is SwingConstants.CENTER, so the label text is centred over the icon.
		okButton.setHorizontalTextPosition(0);
		okButton.setIcon(
			new ImageIcon(iconPath + decodeString("")));
		okButton.setPressedIcon(
			new ImageIcon(iconPath + decodeString("")));
		okButton.setRolloverIcon(
			new ImageIcon(iconPath + decodeString("")));
		okButton.setText(decodeString(""));
		// OK and Cancel share row y=78 with size 70 by 25, at x=102 and x=203.
		okButton.setBounds(new Rectangle(102, 78, 70, 25));
		okButton.addActionListener(new MessageDialogOkHandler(this) );
		cancelButton.setBounds(new Rectangle(203, 78, 70, 25));
		cancelButton.addActionListener(new MessageDialogCancelHandler(this));
		cancelButton.setFont(new Font(decodeString(""), Font.BOLD, 11));
		cancelButton.setForeground(Color.white);
		cancelButton.setBorder(null);
		cancelButton.setBorderPainted(false);
		cancelButton.setHorizontalTextPosition(0);
		cancelButton.setIcon(
			new ImageIcon(iconPath + decodeString("")));
		cancelButton.setPressedIcon(
			new ImageIcon(iconPath + decodeString("")));
		cancelButton.setRolloverIcon(
			new ImageIcon(iconPath + decodeString("")));
		cancelButton.setText(decodeString(""));
		setResizable(false);
		addWindowListener(new WindowCloser(this));
		messageArea.setLineWrap(true);
		messageArea.setWrapStyleWord(true);
		messageArea.setOpaque(false);
		messageArea.setBorder(null);
		messageArea.setText(decodeString(""));
		messageArea.setEditable(false);
		messageArea.setFont(new Font(decodeString(""), Font.BOLD, 13));
		messageArea.setBounds(new Rectangle(43, 15, 319, 43));
		iconLabel.setIcon(
			new ImageIcon(iconPath + decodeString("")));
		iconLabel.setBounds(new Rectangle(1, 1, 374, 119));
		logoLabel.setIcon(
			new ImageIcon(iconPath + decodeString("")));
		logoLabel.setBounds(new Rectangle(4, 14, 35, 33));
		// Add order sets stacking: Swing paints earlier-added children on top, so the full-size
		// background label added last stays behind the buttons, text and logo.
		getContentPane().add(okButton, null);
		getContentPane().add(messageArea, null);
		getContentPane().add(cancelButton, null);
		getContentPane().add(logoLabel, null);
		getContentPane().add(iconLabel, null);
	}

	/**
	 * Because the dialog is modal, show() blocks until a handler disposes it, and by then result
	 * holds 0 or 1; result starts at -1 and is not reset between calls.
	 */
	public int showAndWait() {
		this.setResizable(false);
		this.setSize(375, 140);
		show();
		try {
			wait();
		} catch (Exception e) {
			if (MainFrame.debugFlag!=0)
			{
			}
		}
		return result;
	}

	public void setMessage(String message) {
		messageArea.setText(message);
	}

	/**
	 * result is set before notifyAll so any woken thread sees the choice; onCancelClicked does the
	 * same with 1.
	 */
	void onOkClicked(ActionEvent evt) {
		result = 0;
		synchronized (this) {
			try {
				notifyAll();
			} catch (Exception e) {
				e.printStackTrace();
				if (MainFrame.debugFlag!=0)
				{
				}
			}
		}
		MainFrame.getInstance();
		MainFrame.clearActiveDialog();
		this.dispose();
	}

	void onCancelClicked(ActionEvent evt) {
		result = 1;
		synchronized (this) {
			try {
				notifyAll();
			} catch (Exception e) {
				e.printStackTrace();
				if (MainFrame.debugFlag!=0)
				{
				}
			}
		}
		MainFrame.getInstance();
		MainFrame.clearActiveDialog();
		this.dispose();
	}

	void onWindowClosing(WindowEvent evt) {
	}

	/**
	 * Same position-keyed XOR as in AccountSettings2, with its own five keys; an empty input is
	 * returned unchanged.
	 */
	private static String decodeString(String encoded) {
		if (encoded.length() == 0) return encoded;
		char[] chars = encoded.toCharArray();
		int i = 0;
		// the first character is decoded before the length is checked
		do {
			int key;
			switch (i % 5) {
				case 0: key = 81; break;
				case 1: key = 12; break;
				case 2: key = 32; break;
				case 3: key = 35; break;
				default: key = 5; break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		} while (i < chars.length);
		return new String(chars);
	}
}
