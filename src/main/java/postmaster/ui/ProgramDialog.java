/*
 * Modal settings dialog whose two tabs, a LoginPanel and an OptionsPanel2, are both built from the
 * same Hashtable passed to the constructor. The layout is fixed at 334x230 with absolute bounds
 * and has three buttons. onOkAction saves both panels and closes only when debugFlag is 0 and both
 * saves succeed; otherwise it switches to a tab. onApplyAction makes the same check without
 * closing, and onCancelAction closes without saving. show and hide add and remove the Escape key
 * post-processor, as the page viewer does.
 */
package postmaster.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Hashtable;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;

import postmaster.client.PostMaster;

@SuppressWarnings("serial")
public class ProgramDialog extends JDialog
{
	String fileSeparator = File.separator;
	/**
	 * Icon folder built from the service name and a subfolder, with a trailing separator so file
	 * names can be appended.
	 */
	String imageBasePath = PostMaster.serviceName + this.fileSeparator + decodeString("") + this.fileSeparator;
	KeyboardFocusManager focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
	EscapeKeyDialogCloser keyProcessor = new EscapeKeyDialogCloser(this);
	OptionsPanel2 firstTab = null;
	LoginPanel secondTab = null;
	ButtonGroup buttonGroup = new ButtonGroup();
	JTabbedPane tabbedPane = new JTabbedPane();
	JLabel backgroundLabel = new JLabel();
	JButton leftButton = new JButton();
	JButton middleButton = new JButton();
	JButton rightButton = new JButton();

	public void show()
	{
		this.focusManager.addKeyEventPostProcessor(this.keyProcessor);
		super.show();
	}

	public void hide()
	{
		this.focusManager.removeKeyEventPostProcessor(this.keyProcessor);
		super.hide();
	}

	/**
	 * Both tab panels are built before initComponents, which adds them to the tabbed pane. If
	 * initComponents throws, the trace is printed and pack is skipped, since both are in the same
	 * try.
	 */
	public ProgramDialog(Frame owner, String title, boolean modal, Hashtable ht)
	{
		super(owner, title, modal);
		this.firstTab = new OptionsPanel2(ht);
		this.secondTab = new LoginPanel(ht);
		new ImageIcon(this.imageBasePath + decodeString(""));
		try
		{
			initComponents();
			pack();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			if (MainFrame.debugFlag != 0)
			{
			}
		}
	}

	/**
	 * Passes a null owner and a null table to both panels; the dialog still ends up modal because
	 * initComponents calls setModal(true).
	 */
	public ProgramDialog()
	{
		this(null, "", false, null);
	}

	void initComponents() throws Exception
	{
		// Overrides whatever modal flag the constructor received.
		setModal(true);
		addKeyListener(new EscapeKeyListener(this));
		setResizable(false);
		addWindowListener(new DialogWindowListener(this));
		addComponentListener(new ResizeRelay1(this));
		setSize(334, 230);
		getContentPane().setBackground(new Color(231, 225, 239));
		getContentPane().setLayout(null);
		this.tabbedPane.setBounds(new Rectangle(7, 10, 316, 158));
		this.tabbedPane.addKeyListener(new TabKeyListener(this));
		this.backgroundLabel.setIcon(new ImageIcon(this.imageBasePath + decodeString("")));
		this.backgroundLabel.setBounds(new Rectangle(0, 0, 331, 230));
		this.leftButton.setFont(new Font(decodeString(""), Font.BOLD, 11));
		this.leftButton.setForeground(Color.white);
		this.leftButton.setBorder(null);
		this.leftButton.setBorderPainted(false);
		this.leftButton.setHorizontalTextPosition(0);
		this.leftButton.setText(decodeString(""));
		this.leftButton.setBounds(new Rectangle(50, 173, 70, 22));
		this.leftButton.addActionListener(new ActionRelay7(this));
		this.middleButton.setFont(new Font(decodeString(""), Font.BOLD, 11));
		this.middleButton.setForeground(Color.white);
		this.middleButton.setBorder(null);
		this.middleButton.setBorderPainted(false);
		this.middleButton.setHorizontalTextPosition(0);
		this.middleButton.setText(decodeString(""));
		this.middleButton.setBounds(new Rectangle(136, 173, 70, 22));
		this.middleButton.addActionListener(new ActionRelay8(this));
		this.leftButton.setIcon(new ImageIcon(this.imageBasePath + decodeString("")));
		this.leftButton.setPressedIcon(new ImageIcon(this.imageBasePath + decodeString("")));
		this.leftButton.setRolloverIcon(new ImageIcon(this.imageBasePath + decodeString("")));
		this.rightButton.setIcon(new ImageIcon(this.imageBasePath + decodeString("")));
		this.rightButton.setPressedIcon(new ImageIcon(this.imageBasePath + decodeString("")));
		this.rightButton.setRolloverIcon(new ImageIcon(this.imageBasePath + decodeString("")));
		this.middleButton.setIcon(new ImageIcon(this.imageBasePath + decodeString("")));
		this.middleButton.setPressedIcon(new ImageIcon(this.imageBasePath + decodeString("")));
		this.middleButton.setRolloverIcon(new ImageIcon(this.imageBasePath + decodeString("")));
		this.rightButton.setFont(new Font(decodeString(""), Font.BOLD, 11));
		this.rightButton.setForeground(Color.white);
		this.rightButton.setBorder(null);
		this.rightButton.setBorderPainted(false);
		this.rightButton.setHorizontalTextPosition(0);
		this.rightButton.setText(decodeString(""));
		this.rightButton.setBounds(new Rectangle(222, 173, 70, 22));
		this.rightButton.addActionListener(new ActionRelay9(this));
		getContentPane().add(this.tabbedPane, null);
		// Tab index 0 is the LoginPanel (secondTab) and index 1 is the OptionsPanel2 (firstTab);
		// onOkAction and onApplyAction select tabs by these indexes.
		this.tabbedPane.addTab(decodeString(""), this.secondTab);
		this.tabbedPane.addTab(decodeString(""), this.firstTab);
		getContentPane().add(this.middleButton, null);
		getContentPane().add(this.leftButton, null);
		getContentPane().add(this.rightButton, null);
		// Added last so that, under the null layout, it is painted behind the tabs and buttons.
		getContentPane().add(this.backgroundLabel, null);
	}

	void onEscapeKey(KeyEvent e)
	{
		if (e.getKeyCode() == 27)
		{
			hide();
			MainFrame.getInstance();
			MainFrame.clearActiveDialog();
			dispose();
		}
	}

	/**
	 * Handles Escape the same way as onEscapeKey: it removes the processor through hide, clears
	 * the active dialog and disposes.
	 */
	void onEscapeKeyAlt(KeyEvent e)
	{
		if (e.getKeyCode() == 27)
		{
			hide();
			MainFrame.getInstance();
			MainFrame.clearActiveDialog();
			dispose();
		}
	}

	/**
	 * Restores the fixed size, since every child is positioned with absolute bounds.
	 */
	void onResized(ComponentEvent e)
	{
		setSize(334, 230);
	}

	void onOkAction(ActionEvent e)
	{
		int debugFlag = MainFrame.debugFlag;
		// Both saves run before the test, so the second panel is saved even when the first fails.
		boolean secondTabSaved = this.secondTab.save();
		boolean firstTabSaved = this.firstTab.save();
		if (debugFlag == 0 && secondTabSaved && firstTabSaved)
		{
			hide();
			MainFrame.getInstance();
			MainFrame.clearActiveDialog();
			dispose();
			return;
		}
		// Show the tab whose contents could not be saved
		if (secondTabSaved)
		{
			this.tabbedPane.setSelectedIndex(1);
			if (debugFlag == 0)
				return;
		}
		this.tabbedPane.setSelectedIndex(0);
	}

	void onCancelAction(ActionEvent e)
	{
		hide();
		MainFrame.getInstance();
		MainFrame.clearActiveDialog();
		dispose();
	}

	void onApplyAction(ActionEvent e)
	{
		int debugFlag = MainFrame.debugFlag;
		this.secondTab.save();
		this.firstTab.save();
		// Each panel's save runs twice; the results of this second pair decide which tab is shown.
		boolean secondTabSaved = this.secondTab.save();
		boolean firstTabSaved = this.firstTab.save();
		if (debugFlag == 0 && secondTabSaved && firstTabSaved)
			return;
		// Show the tab whose contents could not be saved
		if (secondTabSaved)
		{
			this.tabbedPane.setSelectedIndex(1);
			if (debugFlag == 0)
				return;
		}
		this.tabbedPane.setSelectedIndex(0);
	}

	/**
	 * Only clears the main frame's active dialog.
	 */
	void onWindowClosing(WindowEvent e)
	{
		MainFrame.getInstance();
		MainFrame.clearActiveDialog();
	}

	/**
	 * Same XOR routine as in the page viewer but with a different five-value key, picked by index
	 * mod 5; empty input is returned unchanged before the loop.
	 */
	private static String decodeString(String cipherText)
	{
		if (cipherText.length() == 0) return cipherText;
		char[] chars = cipherText.toCharArray();
		int length = chars.length;
		int index = 0;
		// XOR every character with a repeating five-value key
		do
		{
			chars[index] ^= (char) ((index % 5 == 0) ? 61 : ((index % 5 == 1) ? 62 : ((index % 5 == 2) ? 10 : (
					(index % 5 == 3) ? 75 : 74))));
			++index;
		}
		while (index < length);
		return new String(chars);
	}

}
