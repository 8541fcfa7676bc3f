/*
 * Displays pages of a log, fetched by book index and page number from the shared MailReport
 * instance, in a modal dialog. The constructor calls startup, which loads page 1. When debugFlag
 * is 0 and the data source reports content, loadPage builds the full viewer once, shows the text
 * and sets the title from the reported page info; otherwise it builds a small 300x100 notice
 * layout with a single button. Navigation requests go back through loadPage and use pageIndex,
 * which is stored from the last page shown. show and hide register and remove the Escape key
 * post-processor with the current focus manager.
 */
package postmaster.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import postmaster.client.PostMaster;

@SuppressWarnings("serial")
public class PageViewerDialog extends JDialog
{
	String fileSeparator = File.separator;
	/**
	 * Base folder for every icon: the service name and a subfolder joined by the platform
	 * separator, ending in a separator so a file name can be appended directly.
	 */
	private String imagePath = PostMaster.serviceName + this.fileSeparator + decodeString("") + this.fileSeparator;
	String heading = "";
	/**
	 * Number of the page last shown, parsed from the data source's pageInfo; it stays 0 until a
	 * parse succeeds, and next and previous step from it.
	 */
	private int pageIndex = 0;
	/**
	 * Guards layoutFull so the scroll pane, buttons and listeners are created and added only on
	 * the first page that has content.
	 */
	private boolean built = false;
	JLabel backgroundLabel = new JLabel();
	JButton firstButton = new JButton();
	JButton previousButton = new JButton();
	JButton reloadButton = new JButton();
	JButton nextButton = new JButton();
	JButton lastButton = new JButton();
	KeyboardFocusManager keyboardFocusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
	EscapeKeyDialogCloser keyProcessor = new EscapeKeyDialogCloser(this);
	JPanel contentPanel = new JPanel();
	JScrollPane scrollPane = new JScrollPane();
	JTextArea textArea = new JTextArea();
	JCheckBox wrapCheckBox = new JCheckBox();
	JLabel wrapLabel = new JLabel();
	/**
	 * Shared data source; loadLogPage is expected to update hasContent and pageInfo, which
	 * loadPage reads right after each call.
	 */
	private MailReport dataSource = MailReport.getInstance();
	/**
	 * Kept apart from the window title because the visible title is rebuilt on each page as
	 * heading plus page info.
	 */
	private String title;
	private int bookIndex;

	/**
	 * The processor is added before super.show, because for a modal dialog that call blocks until
	 * the dialog is hidden, so Escape is handled for as long as it is visible.
	 */
	public void show()
	{
		this.keyboardFocusManager.addKeyEventPostProcessor(this.keyProcessor);
		super.show();
	}

	/**
	 * Removing the processor here keeps it from outliving the dialog in the global focus manager.
	 */
	public void hide()
	{
		this.keyboardFocusManager.removeKeyEventPostProcessor(this.keyProcessor);
		super.hide();
	}

	/**
	 * Builds no layout and loads no page; startup is never called on this path.
	 */
	public PageViewerDialog(Frame owner, String title, boolean modal)
	{
		super(owner, title, modal);
	}

	/**
	 * Always modal with an empty title; the page is loaded and the layout chosen here, before the
	 * caller shows the dialog.
	 */
	public PageViewerDialog(Frame owner, String title, int bookIndex)
	{
		super(owner, "", true);
		new ImageIcon(this.imagePath + decodeString(""));
		this.title = title;
		this.bookIndex = bookIndex;
		startup();
	}

	/**
	 * Fixed-size notice built on a fresh panel with absolute positioning and placed in the root
	 * content pane; lastButton is reused as its only button.
	 */
	void layoutSmall() throws Exception
	{
		setModal(true);
		setTitle(decodeString(""));
		setSize(300, 100);
		setResizable(false);
		JPanel contentPane = new JPanel();
		JLabel textLabel = new JLabel();
		JLabel iconLabel = new JLabel();
		this.contentPanel.setLayout(null);
		contentPane.setLayout(null);
		this.backgroundLabel.setIcon(new ImageIcon(this.imagePath + decodeString("")));
		this.backgroundLabel.setBounds(new Rectangle(0, 0, 300, 100));
		setBackground(new Color(231, 225, 239));
		this.contentPanel.setBackground(new Color(231, 225, 239));
		// Horizontal alignment 0 is SwingConstants.CENTER.
		textLabel.setHorizontalAlignment(0);
		textLabel.setFont(new Font(decodeString(""), Font.BOLD, 13));
		textLabel.setText(decodeString(""));
		textLabel.setBounds(new Rectangle(40, 13, 200, 24));
		iconLabel.setIcon(new ImageIcon(this.imagePath + decodeString("")));
		iconLabel.setBounds(new Rectangle(7, 7, 36, 36));
		this.lastButton.setBounds(new Rectangle(115, 46, 70, 25));
		this.lastButton.setFont(new Font(decodeString(""), Font.BOLD, 11));
		this.lastButton.setForeground(Color.white);
		this.lastButton.setBorder(null);
		this.lastButton.setBorderPainted(false);
		this.lastButton.setHorizontalTextPosition(0);
		this.lastButton.setIcon(new ImageIcon(this.imagePath + decodeString("")));
		this.lastButton.setPressedIcon(new ImageIcon(this.imagePath + decodeString("")));
		this.lastButton.setRolloverIcon(new ImageIcon(this.imagePath + decodeString("")));
		this.lastButton.setText(decodeString(""));
		this.lastButton.addActionListener(new ActionRelay10(this));
		contentPane.add(textLabel, null);
		contentPane.add(this.lastButton, null);
		contentPane.add(iconLabel, null);
		// With a null layout, children added later are painted beneath earlier ones, so the
		// background label goes last to sit behind the text, icon and button.
		contentPane.add(this.backgroundLabel, null);
		getContentPane().add(contentPane);
	}

	/**
	 * Fixed 585x405 viewer with absolute bounds: a scroll pane around the text area, a wrap
	 * checkbox with its label, and five navigation buttons in a row at y 344, spaced about 95
	 * pixels apart.
	 */
	void layoutFull() throws Exception
	{
		setSize(585, 405);
		setResizable(false);
		addWindowListener(new ViewerWindowListener(this));
		this.contentPanel.setLayout(null);
		getContentPane().setLayout(null);
		this.contentPanel.setBackground(new Color(231, 225, 239));
		this.contentPanel.setBounds(new Rectangle(0, 0, 583, 381));
		this.scrollPane.setBounds(new Rectangle(8, 9, 564, 326));
		addKeyListener(new ViewerKeyListener(this));
		this.wrapCheckBox.setOpaque(false);
		this.wrapCheckBox.setFont(new Font(decodeString(""), Font.PLAIN, 11));
		this.wrapCheckBox.setBounds(new Rectangle(8, 347, 87, 17));
		this.wrapCheckBox.addItemListener(new ItemRelay4(this));
		this.wrapLabel.setFont(new Font(decodeString(""), Font.PLAIN, 11));
		this.wrapLabel.setText(decodeString(""));
		this.wrapLabel.setBounds(new Rectangle(23, 349, 80, 15));
		// The resize listener is given this dialog; onResized forces the size back to 585x405,
		// keeping the absolute bounds in place.
		addComponentListener(new ResizeRelay2(this));
		this.backgroundLabel.setIcon(new ImageIcon(this.imagePath + decodeString("")));
		this.backgroundLabel.setBounds(new Rectangle(0, 0, 585, 378));
		this.firstButton.setFont(new Font(decodeString(""), Font.BOLD, 11));
		this.firstButton.setForeground(Color.white);
		this.firstButton.setBorder(null);
		this.firstButton.setBorderPainted(false);
		this.firstButton.setHorizontalTextPosition(0);
		this.firstButton.setIcon(new ImageIcon(this.imagePath + decodeString("")));
		this.firstButton.setPressedIcon(new ImageIcon(this.imagePath + decodeString("")));
		this.firstButton.setRolloverIcon(new ImageIcon(this.imagePath + decodeString("")));
		this.firstButton.setText(decodeString(""));
		this.firstButton.setBounds(new Rectangle(118, 344, 70, 25));
		this.firstButton.addActionListener(new ActionRelay12(this));
		this.previousButton.setFont(new Font(decodeString(""), Font.BOLD, 11));
		this.previousButton.setForeground(Color.white);
		this.previousButton.setBorder(null);
		this.previousButton.setBorderPainted(false);
		this.previousButton.setHorizontalTextPosition(0);
		this.previousButton.setIcon(new ImageIcon(this.imagePath + decodeString("")));
		this.previousButton.setPressedIcon(new ImageIcon(this.imagePath + decodeString("")));
		this.previousButton.setRolloverIcon(new ImageIcon(this.imagePath + decodeString("")));
		this.previousButton.setText(decodeString(""));
		this.previousButton.setBounds(new Rectangle(213, 344, 70, 25));
		this.previousButton.addActionListener(new ActionRelay13(this));
		this.reloadButton.setFont(new Font(decodeString(""), Font.BOLD, 11));
		this.reloadButton.setForeground(Color.white);
		this.reloadButton.setBorder(null);
		this.reloadButton.setBorderPainted(false);
		this.reloadButton.setHorizontalTextPosition(0);
		this.reloadButton.setIcon(new ImageIcon(this.imagePath + decodeString("")));
		this.reloadButton.setPressedIcon(new ImageIcon(this.imagePath + decodeString("")));
		this.reloadButton.setRolloverIcon(new ImageIcon(this.imagePath + decodeString("")));
		this.reloadButton.setText(decodeString(""));
		this.reloadButton.setBounds(new Rectangle(307, 344, 70, 25));
		this.reloadButton.addActionListener(new ActionRelay14(this));
		this.nextButton.setFont(new Font(decodeString(""), Font.BOLD, 11));
		this.nextButton.setForeground(Color.white);
		this.nextButton.setBorder(null);
		this.nextButton.setBorderPainted(false);
		this.nextButton.setHorizontalTextPosition(0);
		this.nextButton.setIcon(new ImageIcon(this.imagePath + decodeString("")));
		this.nextButton.setPressedIcon(new ImageIcon(this.imagePath + decodeString("")));
		this.nextButton.setRolloverIcon(new ImageIcon(this.imagePath + decodeString("")));
		this.nextButton.setText(decodeString(""));
		this.nextButton.setBounds(new Rectangle(402, 344, 70, 25));
		this.nextButton.addActionListener(new ActionRelay15(this));
		this.lastButton.setFont(new Font(decodeString(""), Font.BOLD, 11));
		this.lastButton.setForeground(Color.white);
		this.lastButton.setBorder(null);
		this.lastButton.setBorderPainted(false);
		this.lastButton.setHorizontalTextPosition(0);
		this.lastButton.setIcon(new ImageIcon(this.imagePath + decodeString("")));
		this.lastButton.setPressedIcon(new ImageIcon(this.imagePath + decodeString("")));
		this.lastButton.setRolloverIcon(new ImageIcon(this.imagePath + decodeString("")));
		this.lastButton.setText(decodeString(""));
		this.lastButton.setBounds(new Rectangle(496, 344, 70, 25));
		this.lastButton.addActionListener(new ActionRelay11(this));
		this.textArea.setFont(new Font(decodeString(""), Font.PLAIN, 11));
		getContentPane().add(this.contentPanel, null);
		this.contentPanel.add(this.scrollPane, null);
		this.contentPanel.add(this.wrapCheckBox, null);
		this.contentPanel.add(this.wrapLabel, null);
		this.contentPanel.add(this.previousButton, null);
		this.contentPanel.add(this.reloadButton, null);
		this.contentPanel.add(this.nextButton, null);
		this.contentPanel.add(this.firstButton, null);
		this.contentPanel.add(this.lastButton, null);
		// Added last so it is painted behind every other control.
		this.contentPanel.add(this.backgroundLabel, null);
		this.scrollPane.getViewport().add(this.textArea, null);
		// Sets heading from title before loadPage calls updateTitle, so the first title already
		// carries the heading.
		reloadCurrent();
	}

	public void reloadCurrent()
	{
		setHeading(this.title);
	}

	public void startup()
	{
		loadFirstPage();
	}

	public void loadFirstPage()
	{
		loadPage(1);
	}

	/**
	 * Fetches the page first, because hasContent and pageInfo are read only after loadLogPage has
	 * run.
	 */
	public void loadPage(int pageIndex)
	{
		int debugFlag = MainFrame.debugFlag;
		String pageText = this.dataSource.loadLogPage(this.bookIndex, pageIndex);
		if (debugFlag == 0 && this.dataSource.hasContent)
		{
			// The full viewer layout is built only once
			if (!this.built)
			{
				this.built = true;
				try
				{
					layoutFull();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
			// The text is shown before pageInfo is parsed, so the new page appears even if the
			// parse below fails.
			showText(pageText);
			String pageInfo = this.dataSource.pageInfo;
			try
			{
				// The page number is the trimmed text in front of the separator found in pageInfo;
				// if it is not a number the trace is printed, pageIndex keeps its old value and
				// the title is still updated.
				this.pageIndex = Integer.parseInt(pageInfo.substring(0, pageInfo.indexOf("")).trim());
			}
			catch (NumberFormatException ex)
			{
				ex.printStackTrace();
			}
			updateTitle(pageInfo);
			return;
		}
		try
		{
			// Reached whenever debugFlag is nonzero or the data source reports no content,
			// including after the full layout was already built.
			layoutSmall();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	private void setHeading(String heading)
	{
		this.heading = heading;
	}

	private void updateTitle(String pageInfo)
	{
		// For example, heading "Log" and pageInfo "3 of 10" give the title "Log 3 of 10".
		setTitle(this.heading + " " + pageInfo);
	}

	/**
	 * Word-style wrapping only takes effect while line wrap is on, so both follow the checkbox
	 * together.
	 */
	void onWrapToggled(ItemEvent e)
	{
		this.textArea.setWrapStyleWord(this.wrapCheckBox.isSelected());
		this.textArea.setLineWrap(this.wrapCheckBox.isSelected());
		repaint();
	}

	private void showText(String text)
	{
		this.textArea.setText(text);
		// Moves the caret to the start so the scroll pane shows the top of the new page.
		this.textArea.setCaretPosition(0);
		repaint();
	}

	void onResized(ComponentEvent e)
	{
		setSize(585, 405);
	}

	void onEscapeKey(KeyEvent e)
	{
		// 27 is KeyEvent.VK_ESCAPE.
		if (e.getKeyCode() == 27)
		{
			// hide runs first so the key processor is removed, then the main frame's active dialog
			// is cleared, and dispose releases the window.
			hide();
			MainFrame.getInstance();
			MainFrame.clearActiveDialog();
			dispose();
		}
	}

	void onReloadAction(ActionEvent e)
	{
		// Reload returns to page 1, not to the page currently shown.
		loadPage(1);
	}

	void onCloseAction(ActionEvent e)
	{
		MainFrame.getInstance();
		MainFrame.clearActiveDialog();
		dispose();
	}

	void onLastAction(ActionEvent e)
	{
		// Requests page 99999; pageIndex is then taken from the pageInfo the data source reports,
		// not from the number requested.
		loadPage(99999);
	}

	void onNextAction(ActionEvent e)
	{
		// With pageIndex 4, next asks for page 5 and previous for page 3; on page 1, previous asks
		// for page 0.
		loadPage(this.pageIndex + 1);
	}

	void onPreviousAction(ActionEvent e)
	{
		loadPage(this.pageIndex - 1);
	}

	/**
	 * Only clears the main frame's active dialog; the window itself closes through the platform's
	 * default close handling.
	 */
	void onWindowClosing(WindowEvent e)
	{
		MainFrame.getInstance();
		MainFrame.clearActiveDialog();
	}

	/**
	 * XORs each character with a key value chosen by index mod 5; for example, index 6 gives 6 % 5
	 * = 1 and uses the second value, 115. XOR undoes itself, so the same routine maps in both
	 * directions.
	 */
	private static String decodeString(String cipherText)
	{
		// The empty check is needed because the do-while would otherwise index chars[0] of an
		// empty array.
		if (cipherText.length() == 0) return cipherText;
		char[] chars = cipherText.toCharArray();
		int length = chars.length;
		int index = 0;
		// XOR every character with a repeating five-value key
		do
		{
			chars[index] ^= (char) ((index % 5 == 0) ? 84 : ((index % 5 == 1) ? 115 : ((index % 5 == 2) ? 43 : (
					(index % 5 == 3) ? 51 : 110))));
			++index;
		}
		while (index < length);
		return new String(chars);
	}

}
