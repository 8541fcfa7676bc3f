/*
 * Builds and runs the application's single settings window: a fixed-size, non-resizable frame with
 * a column of image radio buttons on the left that swap which option panel is visible to their
 * right. getInstance creates the one frame lazily; the constructor loads a localized resource
 * table, then initComponents wires listeners, icons, bounds and stacking order. The listener
 * objects call back into the onTabN methods, and panel switching goes through showPanel, which is
 * the only place selectedPanel and selectedButton change. Static launch parameters and the active
 * dialog are set from outside and read when the license dialog opens or the frame is activated.
 */
package postmaster.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

import postmaster.client.LicenseInfoDialog;
import postmaster.client.PMConf;
import postmaster.client.PostMaster;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.framework.plus.PlusServiceManager;
import qlc.postmaster.license.License;
import qlc.postmaster.plus.avac.AvacUtils;
import qlc.postmaster.store.MailStore;
import qlc.postmaster.ui.avac.AvAcSettingsPanel;
import qlc.qsm.QSMConf;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.log.Logger;

public class MainFrame extends JFrame {

	private String fileSeparator = File.separator;
	/**
	 * Prefix for every icon path: the service name, a decoded folder name and the platform
	 * separator, ending in a separator so a decoded file name can be appended directly.
	 */
	private String basePath = PostMaster.serviceName + fileSeparator + decryptString("") + fileSeparator;
	/**
	 * Size shared by every option panel; all panels get the same rectangle at x=119, y=16, so they
	 * overlap and visibility alone decides which one is seen.
	 */
	int frameWidth = 479;
	int frameHeight = 375;
	
	/**
	 * hasPlusServices decides whether avacPanel is created and whether tabButton9 is added to the
	 * window at all.
	 */
	private PlusServiceManager serviceManager;
	private ArrayList plusServices;
	private boolean hasPlusServices = false;
	
	/**
	 * Static values stored by setLaunchParams and read by launchLicenseDialog for the dialog
	 * title, user line and detail text; they stay empty or zero until that setter is called.
	 */
	static int launchMode = 0;
	static String launchUser = "";
	static String launchKey = "";
	static String launchEdition = "";
	
	/**
	 * Dialog to raise instead of the frame when the frame is activated; null means there is none.
	 */
	static JDialog activeDialog = null;
	
	//Option panels
	OptionsPanel mainPanel = new OptionsPanel();
	PostmasterOptionsPanel postmasterOptionsPanel = new PostmasterOptionsPanel();
	AccountSettingsPanel accountSettingsPanel = new AccountSettingsPanel();
	EntryManagerPanel entryManagerPanel = new EntryManagerPanel();
	ConnectionPanel connectionPanel = new ConnectionPanel();
	ConfigDialog configPanel = new ConfigDialog();
	TimesEditorPanel timesEditorPanel = new TimesEditorPanel();
	SettingsPanel settingsPanel = new SettingsPanel();
	AvAcSettingsPanel avacPanel = null;
	
	ButtonGroup tabGroup = new ButtonGroup();
	/**
	 * Throwaway button and panel so the first showPanel call has something to recolor and hide
	 * without a null check.
	 */
	JRadioButton selectedButton = new JRadioButton();
	JPanel selectedPanel = new JPanel();
	private static MainFrame instance = null;
	JLabel backgroundLabel = new JLabel();
	Border bevelBorder;
	JRadioButton tabButton1 = new JRadioButton();
	JRadioButton tabButton2 = new JRadioButton();
	JRadioButton tabButton3 = new JRadioButton();
	JRadioButton tabButton4 = new JRadioButton();
	JRadioButton tabButton5 = new JRadioButton();
	JRadioButton tabButton6 = new JRadioButton();
	JRadioButton tabButton7 = new JRadioButton();
	JRadioButton tabButton8 = new JRadioButton();
	JRadioButton tabButton9 = new JRadioButton();
	JRadioButton tabButton10 = new JRadioButton();
	/**
	 * Localized strings looked up by key for the tab labels; filled in by the constructor before
	 * initComponents runs.
	 */
	Hashtable resourceTable = null;

	
	/**
	 * Zero is the normal path; a nonzero value makes initComponents treat plus services as present
	 * and skips listener wiring, hiding of the panels and adding of mainPanel and tabButton1.
	 */
	public static int debugFlag = 0;
	static int flowFlag = 0;
	
	 
	/**
	 *	Creates a new instance of MainFrame 
	 */
	private MainFrame(){
		// The inner try lets initComponents still run when resource loading fails; the outer try
		// catches failures while building the components and prints them.
		super();
		int debugFlg = debugFlag;
		try {
			try {
				LangResourceWrapper resLang = null;
				// With Logger.debugOut set, the shared PMConf.langWrapper is ignored and a new
				// wrapper is built from PMConf.langDict; otherwise the shared wrapper is used and
				// only replaced when it is null.
				if(Logger.debugOut)
				    resLang = null;
				else
					resLang = PMConf.langWrapper;
				if(debugFlg == 0 && resLang == null){
					resLang = new LangResourceWrapper(PMConf.langDict);
				}
				resourceTable = resLang.getAllResourcesHash(decryptString(""));
				resLang = null;
			}catch(Exception e){
				if(PMConf.debugEnabled) e.printStackTrace();
			}
			initComponents();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Creates the frame on the first call and returns that same object afterward, including the
	 * call made from launchLicenseDialog.
	 */
	public static MainFrame getInstance(){
		if (instance != null)
			return instance;
		instance = new MainFrame();
		return instance;
	}

	private void initComponents() throws Exception {
		int debugFlg = debugFlag;
		try {
			// Any exception from service discovery is swallowed, leaving hasPlusServices false, so
			// the frame is built without the plus panel and its tab.
			serviceManager = PlusServiceManager.getInstance();
			plusServices = new ArrayList(serviceManager.getPlusServices());
			if(debugFlg == 0){
				if (plusServices.size() > 0){
					hasPlusServices = true;
				}
			}else{
				hasPlusServices = true;
			}
		}catch (Exception ex){}
		
		if(debugFlg == 0)
		{
			// avacPanel is only created here, so it stays null without plus services; its uses in
			// initComponents are each guarded by hasPlusServices.
			if (hasPlusServices)
				avacPanel = new AvAcSettingsPanel();
			bevelBorder = BorderFactory.createBevelBorder(BevelBorder.LOWERED,
			Color.white, Color.white,
			new Color(142, 142, 142), new Color(99, 99, 99));
			
			// Each tab gets a mouse handler that changes the cursor and an item relay that
			// switches panels; tab 10 also gets an action listener.
			tabButton1.addMouseListener(new Tab1MouseHandler(this));
			tabButton1.addItemListener(new ItemRelay10(this));
			tabButton2.addMouseListener(new Tab2MouseHandler(this));
			tabButton2.addItemListener(new ItemRelay12(this));
			tabButton3.addMouseListener(new Tab3MouseHandler(this));
			tabButton3.addItemListener(new ItemRelay13(this));
			tabButton4.addMouseListener(new Tab4MouseHandler(this));
			tabButton4.addItemListener(new ItemRelay14(this));
			tabButton5.addMouseListener(new Tab5MouseHandler(this));
			tabButton5.addItemListener(new ItemRelay5(this));
			tabButton6.addMouseListener(new Tab6MouseHandler(this));
			tabButton6.addItemListener(new ItemRelay6(this));
			tabButton7.addMouseListener(new Tab7MouseHandler(this));
			tabButton7.addItemListener(new ItemRelay7(this));
			tabButton8.addMouseListener(new Tab8MouseHandler(this));
			tabButton8.addItemListener(new ItemRelay8(this));
			tabButton9.addMouseListener(new Tab9MouseHandler(this));
			tabButton9.addItemListener(new ItemRelay9(this));
			tabButton10.addMouseListener(new Tab10MouseHandler(this));
			tabButton10.addItemListener(new ItemRelay11(this));
			tabButton10.addActionListener(new ActionRelay20(this));
			
			// The ButtonGroup keeps tab selection exclusive, so selecting one tab deselects the
			// previously selected one.
			tabGroup.add(tabButton1);
			tabGroup.add(tabButton2);
			tabGroup.add(tabButton3);
			tabGroup.add(tabButton4);
			tabGroup.add(tabButton5);
			tabGroup.add(tabButton6);
			tabGroup.add(tabButton7);
	  		tabGroup.add(tabButton8);
	  		tabGroup.add(tabButton9);
		}
  		// tabButton10 joins the group on both paths, unlike the other nine.
  		tabGroup.add(tabButton10);

		ImageIcon icon = null; 
		if (QSMConf.isPMOnlyMode())
	          icon = new ImageIcon(basePath + decryptString(""));
		else
			icon = new ImageIcon(basePath + decryptString(""));
        setIconImage(icon.getImage());
		setResizable(false);
		setTitle(decryptString("") + QSMConf.getPMEdition() + decryptString(""));
		// The content pane uses absolute positioning, so every component below needs explicit
		// bounds; the frame is 657 by 446 while the background label covers 652 by 420.
		setSize(657, 446);
		getContentPane().setLayout(null);
		
		mainPanel.setBounds(new Rectangle(119, 16, frameWidth, frameHeight));
		postmasterOptionsPanel.setBounds(new Rectangle(119, 16, frameWidth, frameHeight));
		accountSettingsPanel.setBounds(new Rectangle(119, 16, frameWidth, frameHeight));
		entryManagerPanel.setBounds(new Rectangle(119, 16, frameWidth, frameHeight));
		connectionPanel.setBounds(new Rectangle(119, 16, frameWidth, frameHeight));
		configPanel.setBounds(new Rectangle(119, 16, frameWidth, frameHeight));
		timesEditorPanel.setBounds(new Rectangle(119, 16, frameWidth, frameHeight));
		settingsPanel.setBounds(new Rectangle(119, 16, frameWidth, frameHeight));
		if(debugFlg == 0){
			if ( hasPlusServices ) avacPanel.setBounds(new Rectangle(119, 16, frameWidth, frameHeight));
 
			// Every panel except mainPanel starts hidden, so only the first tab's panel is visible
			// when the frame opens.
			postmasterOptionsPanel.hide();
			accountSettingsPanel.hide();
			entryManagerPanel.hide();
			connectionPanel.hide();
			configPanel.hide();
			timesEditorPanel.hide();
			settingsPanel.hide();
		}
		if (hasPlusServices){
			avacPanel.hide();
		}

		// Closing is left to the window listener added next; onWindowClosing hides and disposes
		// the frame.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new MainFrameWindowHandler(this));
		backgroundLabel.setBackground(Color.gray);
		backgroundLabel.setIcon(new ImageIcon(basePath + decryptString("")));
	
		backgroundLabel.setBounds(new Rectangle(0, 0, 652, 420));
		tabButton1.setIcon(new ImageIcon(basePath + decryptString("")));
		tabButton2.setIcon(new ImageIcon(basePath + decryptString("")));
		tabButton3.setIcon(new ImageIcon(basePath + decryptString("")));
		tabButton4.setIcon(new ImageIcon(basePath + decryptString("")));
		tabButton5.setIcon(new ImageIcon(basePath + decryptString("")));
		tabButton6.setIcon(new ImageIcon(basePath + decryptString("")));
		tabButton7.setIcon(new ImageIcon(basePath + decryptString("")));
		tabButton8.setIcon(new ImageIcon(basePath + decryptString("")));
		tabButton9.setIcon(new ImageIcon(basePath + decryptString("")));
		tabButton10.setIcon(new ImageIcon(basePath + decryptString("")));
		tabButton1.setSelectedIcon(new ImageIcon(basePath + decryptString("")));
		tabButton2.setSelectedIcon(new ImageIcon(basePath + decryptString("")));
		tabButton3.setSelectedIcon(new ImageIcon(basePath + decryptString("")));
		tabButton4.setSelectedIcon(new ImageIcon(basePath + decryptString("")));
		tabButton5.setSelectedIcon(new ImageIcon(basePath + decryptString("")));
		tabButton6.setSelectedIcon(new ImageIcon(basePath + decryptString("")));
		tabButton7.setSelectedIcon(new ImageIcon(basePath + decryptString("")));
		tabButton8.setSelectedIcon(new ImageIcon(basePath + decryptString("")));
		tabButton9.setSelectedIcon(new ImageIcon(basePath + decryptString("")));
		tabButton10.setSelectedIcon(new ImageIcon(basePath + decryptString("")));
		tabButton1.setRolloverIcon(new ImageIcon(basePath + decryptString("")));
		tabButton2.setRolloverIcon(new ImageIcon(basePath + decryptString("")));
		tabButton3.setRolloverIcon(new ImageIcon(basePath + decryptString("")));
		tabButton4.setRolloverIcon(new ImageIcon(basePath + decryptString("")));
		tabButton5.setRolloverIcon(new ImageIcon(basePath + decryptString("")));
		tabButton6.setRolloverIcon(new ImageIcon(basePath + decryptString("")));
		tabButton7.setRolloverIcon(new ImageIcon(basePath + decryptString("")));
		tabButton8.setRolloverIcon(new ImageIcon(basePath + decryptString("")));
		tabButton9.setRolloverIcon(new ImageIcon(basePath + decryptString("")));
		tabButton10.setRolloverIcon(new ImageIcon(basePath + decryptString("")));
		tabButton1.setOpaque(false);
		tabButton1.setSelected(true);
		tabButton1.setText((String)resourceTable.get(decryptString("")));
		tabButton1.setForeground(Color.white);
		tabButton1.setFont(new Font(decryptString(""), Font.BOLD, 11));
		// Tabs are stacked at x=4, each 105 wide and 35 tall; for example tab 1 spans y=28 to 63
		// and tab 2 starts at 63, with later tabs spaced 35 to 38 pixels apart.
		tabButton1.setBounds(new Rectangle(4, 28, 105, 35));
		tabButton2.setBounds(new Rectangle(4, 63, 105, 35));
		tabButton2.setFont(new Font(decryptString(""), Font.BOLD, 11));
		tabButton2.setForeground(Color.white);
		tabButton2.setOpaque(false);
		tabButton2.setText((String)resourceTable.get(decryptString("")));
		tabButton3.setBounds(new Rectangle(4, 101, 105, 35));
		tabButton3.setFont(new Font(decryptString(""), Font.BOLD, 11));
		tabButton3.setForeground(Color.white);
		tabButton3.setOpaque(false);
		tabButton3.setText((String)resourceTable.get(decryptString("")));
		tabButton4.setBounds(new Rectangle(4, 137, 105, 35));
		tabButton4.setFont(new Font(decryptString(""), Font.BOLD, 11));
		tabButton4.setForeground(Color.white);
		tabButton4.setOpaque(false);
		tabButton4.setText((String)resourceTable.get(decryptString("")));
		tabButton5.setBounds(new Rectangle(4, 174, 105, 35));
		tabButton5.setFont(new Font(decryptString(""), Font.BOLD, 11));
		tabButton5.setForeground(Color.white);
		tabButton5.setOpaque(false);
		tabButton5.setText((String)resourceTable.get(decryptString("")));
		tabButton6.setBounds(new Rectangle(4, 210, 105, 35));
		tabButton6.setFont(new Font(decryptString(""), Font.BOLD, 11));
		tabButton6.setForeground(Color.white);
		tabButton6.setOpaque(false);
		tabButton6.setText((String)resourceTable.get(decryptString("")));
		tabButton7.setBounds(new Rectangle(4, 245, 105, 35));
		tabButton7.setFont(new Font(decryptString(""), Font.BOLD, 11));
		tabButton7.setForeground(Color.white);
		tabButton7.setOpaque(false);
		tabButton7.setText((String)resourceTable.get(decryptString("")));
		tabButton8.setBounds(new Rectangle(4, 283, 105, 35));
		tabButton8.setFont(new Font(decryptString(""), Font.BOLD, 11));
		tabButton8.setForeground(Color.white);
		tabButton8.setOpaque(false);
		tabButton8.setText((String)resourceTable.get(decryptString("")));
		tabButton9.setBounds(new Rectangle(4, 319, 105, 35));
		tabButton9.setFont(new Font(decryptString(""), Font.BOLD, 11));
		tabButton9.setForeground(Color.white);
		tabButton9.setOpaque(false);
		tabButton9.setText((String)resourceTable.get(decryptString("")));
		tabButton10.setBounds(new Rectangle(4, 356, 105, 35));
		tabButton10.setFont(new Font(decryptString(""), Font.BOLD, 11));
		tabButton10.setForeground(Color.white);
		tabButton10.setOpaque(false);
		tabButton10.setText((String)resourceTable.get(decryptString("")));
		
		// With no layout manager, components added earlier are painted above later ones, so panels
		// and buttons go in first and backgroundLabel, added last, is painted beneath everything.
		getContentPane().add(postmasterOptionsPanel, null);
		getContentPane().add(accountSettingsPanel, null);
		getContentPane().add(entryManagerPanel, null);
		getContentPane().add(connectionPanel, null);
		getContentPane().add(configPanel, null);
		getContentPane().add(timesEditorPanel, null);
		getContentPane().add(settingsPanel, null);      	
		
		if(debugFlg == 0){
			if ( hasPlusServices )
				getContentPane().add(avacPanel, null);

			getContentPane().add(mainPanel, null);
			getContentPane().add(tabButton1, null);
		}
		
		// tabButton9 is only added with plus services, so without them that tab is never shown
		// although its listeners are still wired.
		if ( hasPlusServices )
			getContentPane().add(tabButton9, null);		
		getContentPane().add(tabButton10, null);
		getContentPane().add(tabButton8, null);
		getContentPane().add(tabButton2, null);
		getContentPane().add(tabButton7, null);
		getContentPane().add(tabButton6, null);
		getContentPane().add(tabButton5, null);
		getContentPane().add(tabButton4, null);
	
		getContentPane().add(tabButton3, null);
		getContentPane().add(backgroundLabel, null);
		// This first call hides the placeholder panel, shows mainPanel and highlights tabButton1.
		showPanel(mainPanel, tabButton1);
	}
	
	void onWindowOpened(WindowEvent e){
	}
	
	/**
	 * Hiding then disposing releases the window's native resources; instance still refers to this
	 * frame afterward.
	 */
	void onWindowClosing(WindowEvent e){
		hide();
		dispose();
	}

	/**
	 * Resets the previous button to white, colors the new one light blue, then hides the previous
	 * panel and shows the new one; passing the already selected pair just recolors and re-shows
	 * it.
	 */
	private void showPanel(JPanel panel, JRadioButton button){
		selectedButton.setForeground(Color.white);
		selectedButton = button;
		selectedButton.setForeground(new Color(142, 221, 255));
		selectedPanel.hide();
		selectedPanel = panel;
		selectedPanel.show();
	}
	
	/**
	 * Because these fields are static, the values apply to whichever frame later opens the license
	 * dialog.
	 */
	public static void setLaunchParams(String user, String key, String edition, int mode)
	{
		launchMode = mode;
		launchUser = user;
		launchKey = key;
		launchEdition = edition;
	}
	
	void onTab1MouseEntered(MouseEvent e){
		showHandCursor(tabButton1);
	}

	void onTab1MouseExited(MouseEvent e){
		showDefaultCursor(tabButton1);
	}

	/**
	 * Refreshes mainPanel after showing it so it reflects current data each time the tab is
	 * selected.
	 */
	void onTab1ItemChanged(ItemEvent e){
		showPanel(mainPanel, tabButton1);
		mainPanel.refresh();
	}

	void onTab2MouseEntered(MouseEvent e){
		showHandCursor(tabButton2);
	}

	void onTab2MouseExited(MouseEvent e){
		showDefaultCursor(tabButton2);
	}

	void onTab2ItemChanged(ItemEvent e){
		showPanel(postmasterOptionsPanel, tabButton2);
	}

	void onTab3MouseEntered(MouseEvent e){
		showHandCursor(tabButton3);
	}

	void onTab3MouseExited(MouseEvent e){
		showDefaultCursor(tabButton3);
	}

	/**
	 * Folders are reloaded before showing; any failure is ignored so the tab still switches,
	 * showing whatever folder list the panel already held.
	 */
	void onTab3ItemChanged(ItemEvent e){
		try{
			accountSettingsPanel.reloadFolders();
		}catch(Exception ex){
			if( debugFlag != 0 ){
			}
		}
		showPanel(accountSettingsPanel, tabButton3);
	}

	void onTab4MouseEntered(MouseEvent e){
		showHandCursor(tabButton4);
	}

	void onTab4MouseExited(MouseEvent e){
		showDefaultCursor(tabButton4);
	}

	void onTab4ItemChanged(ItemEvent e){
		showPanel(entryManagerPanel, tabButton4);
	}

	void onTab5MouseEntered(MouseEvent e){
		showHandCursor(tabButton5);
	}

	void onTab5MouseExited(MouseEvent e){
		showDefaultCursor(tabButton5);
	}

	void onTab5ItemChanged(ItemEvent e){
		showPanel(timesEditorPanel, tabButton5);
	}

	void onTab6MouseEntered(MouseEvent e){
		showHandCursor(tabButton6);
	}

	void onTab6MouseExited(MouseEvent e){
		showDefaultCursor(tabButton6);
	}

	/**
	 * Settings are reloaded before showing, so the panel reflects stored values each time the tab
	 * is chosen.
	 */
	void onTab6ItemChanged(ItemEvent e) {
		settingsPanel.loadSettings();
		showPanel(settingsPanel, tabButton6);
	}

	void onTab7MouseEntered(MouseEvent e){
		showHandCursor(tabButton7);
	}

	void onTab7MouseExited(MouseEvent e){
		showDefaultCursor(tabButton7);
	}

	void onTab7ItemChanged(ItemEvent e) {
		showPanel(configPanel, tabButton7);
	}

	void onTab8MouseEntered(MouseEvent e){
		showHandCursor(tabButton8);
	}

	void onTab8MouseExited(MouseEvent e){
		showDefaultCursor(tabButton8);
	}

	/**
	 * The connection panel is refreshed before it is shown.
	 */
	void onTab8ItemChanged(ItemEvent e) {
		connectionPanel.refresh();
		showPanel(connectionPanel, tabButton8);
	}

	void onTab9MouseEntered(MouseEvent e){
		showHandCursor(tabButton9);
	}

	void onTab9MouseExited(MouseEvent e){
		showDefaultCursor(tabButton9);
	}

	void onTab9ItemChanged(ItemEvent e) {
		showPanel(avacPanel, tabButton9);
	}

	void onTab10MouseEntered(MouseEvent e){
		showHandCursor(tabButton10);
	}

	void onTab10MouseExited(MouseEvent e){
		showDefaultCursor(tabButton10);
	}

	/**
	 * Tab 10 switches no panel on item change; its only other listener is the action listener
	 * added in initComponents.
	 */
	void onTab10ItemChanged(ItemEvent e) {
	}

	/**
	 * The cursor is set on the whole frame, not on the button passed in.
	 */
	private void showHandCursor(JRadioButton button){
		setCursor(new Cursor(Cursor.HAND_CURSOR));
	}

	private void showDefaultCursor(JRadioButton button){
		setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	}

	/**
	 * Keeps the current panel visible while moving the highlight to tab 10, then fills and shows a
	 * license dialog built from the product name and launch edition.
	 */
	void launchLicenseDialog(ActionEvent e){
		int debugFlg = debugFlag;
		showPanel(selectedPanel, tabButton10);
		LicenseInfoDialog licDialog = new LicenseInfoDialog(this, PMConf.productName + decryptString("") + launchEdition + decryptString(""), true);
		String numUser = "";
        MailStore ms = (MailStore)PostMasterBootstrap.getRegistered(decryptString(""));
		// The shown user count is one less than the store's count: 5 stored users gives "4", while
		// 0 gives an empty string rather than "-1".
		if(debugFlg == 0){
			if(ms.getUserCount() != 0)
				numUser = numUser + (ms.getUserCount()-1);
			else
				numUser = "";
		}

		// Two item lines, both empty unless the product is enabled or debugFlag is nonzero.
		String [] info =  new String[2];

		info[0] = "";
		info[1] = "";

		boolean enabled = PMConf.enabled;
		if(debugFlg != 0 || enabled){
			// On the normal path, if the evaluation period check passes, the lines get the
			// evaluation text and the current status; otherwise line two gets the evaluation text
			// only when it contains a given marker. With debugFlag nonzero both branches run,
			// starting from PMConf.enabled.
			boolean chkAvak = enabled;
			if(debugFlg == 0)
				chkAvak = License.checkAvacPeriod();
			if(chkAvak)
			{
				info[0] = License.getAvacEvalText();
				AvacUtils avi = new AvacUtils();
				info[1] = avi.getAvacStatus();
			}
			if(debugFlg != 0 || !chkAvak){
				chkAvak = License.getAvacEvalText().indexOf(decryptString("")) != -1 ? true : false;
				if( chkAvak ){
					info[1] = License.getAvacEvalText();
				}
			}
		}

		// info is never null here, so the item list is shown even when both lines are empty.
		if (info != null) licDialog.showItemList(true, info);
		licDialog.setTitleText(launchEdition);
		licDialog.setInfoText(launchUser, numUser);
		licDialog.setDetailText(launchKey);
		licDialog.setCountText(0);
		// The dialog is centered over this frame before being shown.
		DialogPlacer.centerDialogShow(licDialog, MainFrame.getInstance());		
	}
	
	public void showAvacPanel()
	{
		avacPanel.show();
	}
	
	public static void setActiveDialog(JDialog dlg)
	{
		activeDialog = dlg;
		
	}
	
	public static void clearActiveDialog()
	{
		activeDialog = null;
	}
	
	/**
	 * On the normal path a registered dialog is raised instead of the frame, so it stays above the
	 * frame when the user clicks the frame; with no dialog the frame itself comes forward.
	 */
	void onWindowActivated(WindowEvent we)
	{
		int debugFlg = debugFlag;
		if(debugFlg == 0){
			if (activeDialog == null)
			{
				toFront();
			} 
			else
			{
				activeDialog.toFront();
			}
		}else{
			activeDialog.toFront();
			toFront();
		}
		
	}

	/**
	 * Standalone entry point: builds the singleton frame and shows it.
	 */
	public static void main(String args[]){
		MainFrame mainFrame = MainFrame.getInstance();
		mainFrame.show();
	}
	
	// Decodes an embedded string by XOR-ing each character with a repeating five-value key;
	// the first character is always processed.
	private static String decryptString(String str){
		// The empty case must return early because the do-while runs its body once before testing,
		// and index 0 of an empty array would throw.
		if (str.length() == 0) return str;
		char[] ac = str.toCharArray();
		int length = ac.length;
		int i = 0;
		do {
			int key;
			// The key cycles through five values by position; for example index 7 gives 7 % 5 = 2
			// and uses key 18, and index 5 starts the cycle again with key 14.
			switch(i % 5){
			case 0:
				key = 14;
				break;
			case 1:
				key = 114;
				break;
			case 2:
				key = 18;
				break;
			case 3:
				key = 35;
				break;
			default:
				key = 93;
				break;
			}
			ac[i] = (char)(ac[i] ^ key);
			i++;
		} while (i < length);
		return new String(ac);
	}
}
