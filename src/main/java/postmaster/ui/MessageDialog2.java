/*
 * Shows a small modal alert: an icon, a wrapped read-only text area and an OK button over a
 * background image, at a fixed 350 by 145 pixels. getInstance caches one dialog owned by the main
 * frame. setMessage replaces the text, and OK hides and disposes the dialog.
 */
package postmaster.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextArea;

import postmaster.client.PostMaster;

public class MessageDialog2 extends javax.swing.JDialog {
	JLabel backgroundLabel = new JLabel();
	/**
	 * getInstance creates this once and then keeps returning the same object.
	 */
	static MessageDialog2 instance = null;
	String separator = File.separator;
	String iconPath = PostMaster.serviceName + separator + decode("") + separator;
    JButton okButton = new JButton();
	JTextArea messageArea = new JTextArea();
    JLabel alertIcon = new JLabel();

	public MessageDialog2(Frame owner, String title, boolean modal) {
		super(owner, title, modal);

		try {
			new ImageIcon(iconPath + decode(""));
			
			initComponents();
			pack();
		}

		catch (Exception exception1) {
			
			exception1.printStackTrace();
			if (MainFrame.debugFlag != 0) {
			}

		}

	}

	public MessageDialog2() {
		this(MainFrame.getInstance(), " ", true);
	}

	/**
	 * msg is passed as the title, which initComponents then replaces with a decoded title; the
	 * displayed text comes from setMessage.
	 */
	public MessageDialog2(String msg) {
		this(MainFrame.getInstance(), msg, true);
	}

	public static MessageDialog2 getInstance() {
		if (instance == null) {
			instance = new MessageDialog2();
		}
		return instance;
	}

	/**
	 * The content pane has a null layout, so each control needs explicit bounds. The background
	 * label is added last so it is painted beneath the others.
	 */
	void initComponents() throws Exception {
		// Ok button
		okButton.setFont(new Font(decode(""), Font.BOLD, 11));
		okButton.setForeground(Color.white);
		okButton.setBorder(null);
		okButton.setBorderPainted(false);
		okButton.setHorizontalTextPosition(JButton.CENTER);
		okButton.setIcon(new ImageIcon(iconPath + decode("")));
		okButton.setPressedIcon(new ImageIcon(iconPath + decode("")));
		okButton.setRolloverIcon(new ImageIcon(iconPath + decode("")));
		okButton.setText(decode(""));
		// Set title
		this.setTitle(decode(""));
		okButton.setBounds(new Rectangle(134, 90, 70, 25));
		okButton.addActionListener(new MessageDialog2OkHandler(this));
		this.setSize(350, 145);
		backgroundLabel.setIcon(new ImageIcon(iconPath + decode("")));
		backgroundLabel.setBounds(new Rectangle(-1, 0, 450, 300));
		this.setResizable(false);
		this.addWindowListener(new MessageWindowListener(this));
		this.addComponentListener(new MessageResizeListener(this));
		this.getContentPane().setLayout(null);
		this.messageArea.setLineWrap(true);
		this.messageArea.setWrapStyleWord(true);
		// Not opaque, so the background image shows behind the text.
		this.messageArea.setOpaque(false);
		this.messageArea.setAutoscrolls(true);
		this.messageArea.setBorder(null);
		this.messageArea.setText(decode(""));

        this.messageArea.setAlignmentY(0.5F);
        this.messageArea.setEditable(false);
		this.messageArea.setFont(new Font(decode(""), Font.BOLD, 13));
        this.messageArea.setBounds(new Rectangle(51, 17, 276, 70));
        alertIcon.setIcon(new ImageIcon(iconPath + decode("")));
		alertIcon.setBounds(new Rectangle(7, 12, 36, 36));
		getContentPane().add(this.messageArea, (Object) null);
        getContentPane().add(this.messageArea, (Object) null);
        getContentPane().add(alertIcon, (Object) null);
        getContentPane().add(okButton, (Object) null);
		getContentPane().add(backgroundLabel, (Object) null);
        
	}

	void onResized(ComponentEvent e) {
		// Forces the fixed size back after any resize.
		this.setSize(350, 145);
	}

	public void setMessage(String msg) {
        
        // Word wrapping set in initComponents fits long text into the 276-pixel-wide area.
        this.messageArea.setText(msg);
    }

	void onOkClicked(ActionEvent e) {
		// Hiding first ends a modal show before the window's resources are released.
		this.hide();
		this.dispose();
	}

	void onWindowClosing(WindowEvent e) {
		// Only clears the main frame's active dialog; the window itself is handled by the dialog's
		// default close operation.
		MainFrame.getInstance();
		MainFrame.clearActiveDialog();
	}

	/**
	 * Works like MailListDialog's decoder with a different five-value XOR pattern; an empty string
	 * returns unchanged.
	 */
	private static String decode(String data) {
		if (data.length() == 0) return data;
		char[] decoded = data.toCharArray();
		int step = 5;
		int length = decoded.length;
		int x = 0;
		do {
			switch (x % step) {
			case 0: 
				decoded[x] ^= 0x26;
				break;
			case 1: 
				decoded[x] ^= 0x22;
                break;
			case 2: 
				decoded[x] ^= 0x08;
                break;
			case 3: 
				decoded[x] ^= 0x50;
                break;
			default: 
				decoded[x] ^= 0x5A;
            }
			x++;
		} while (x < length);
		return new String(decoded);
	}
}
