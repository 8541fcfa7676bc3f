package postmaster.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.KeyboardFocusManager;
import java.awt.List;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import postmaster.client.PostMaster;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.framework.PostmasterSettings;
import qlc.postmaster.store.Account;
import qlc.postmaster.wpm.Validator;
import qlc.qsm.wpm.ValidationFailureException;

/**
 * This class provides a modal dialog window
 * presenting a user interface for editing a
 * record's logins and e-mail addresses.
 */
public class ContactDialog extends JDialog {
	
	String fileSeparator = File.separator;
	
	// path to the dialog icons
    String iconPath = PostMaster.serviceName + fileSeparator + decryptString("") + fileSeparator;
	
	// ESCAPE key listener objects
	KeyboardFocusManager focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
	EscapeKeyDialogCloser keyPostProcessor = new EscapeKeyDialogCloser(this);
	
	// input field variables
	private String userName = "";
    private String domain = "";
    private String password = "";
    private String hostName = "";
    
	private boolean dirty = false; // modified record flag
	
	// reference variables
	Hashtable labels;
	Hashtable values;
	UserAccountController dataStore;
	Vector loginItems = new Vector(); // combo box items back store
	EntryManagerPanel callback; // originating gui component
	private String originalKey; // dialog mode chosen at construction
	
	// selected key
	private String selectedKey = null;
	
	// object declarations
	JPanel contentPanel = new JPanel();
	JLabel headerLabel = new JLabel();
    JLabel footerLabel = new JLabel();
    JLabel loginLabel = new JLabel();
    JLabel passwordLabel = new JLabel();
    JLabel serverLabel = new JLabel();
    JLabel portLabel = new JLabel();
    JTextField usernameField = new JTextField();
    JTextField serverField = new JTextField();
    JPasswordField passwordField = new JPasswordField();
    JPasswordField confirmPasswordField = new JPasswordField();
	JCheckBox rememberCheckBox = new JCheckBox();
	JLabel rememberLabel = new JLabel();
	List loginList = new List();
	JLabel loginsLabel = new JLabel();
	JComboBox loginCombo = new JComboBox(loginItems);
	JLabel emailsLabel = new JLabel();
	List emailList = new List();
	JTextField emailField = new JTextField();
	JLabel subtitleLabel = new JLabel();
	JLabel backgroundLabel = new JLabel();
    JButton removeLoginButton = new JButton();
	JButton addLoginButton = new JButton();
	JButton addEmailButton = new JButton();
	JButton removeEmailButton = new JButton();
	JButton cancelButton = new JButton();
	JButton saveButton = new JButton();
	
	
	/**
	 * Dialog Behavior
	 */
	public void show() {
		focusManager.addKeyEventPostProcessor(keyPostProcessor);
		super.show();
	}
	
	public void hide() {
		focusManager.removeKeyEventPostProcessor(keyPostProcessor);
		super.hide();
	}
	
    
	/**
	 * Creates a new dialog object with the specified properties and
	 * label settings.
	 * 
	 * @param	owner parent frame
	 * @param	title text to display in the dialog's title bar
	 * @param	modal whether the dialog should be modal
	 * @param	labels UI low level component label values
	 * @param	recordKey unique record key
	 * @param	callback originating component reference
	 */
	public ContactDialog(JFrame owner, String title, boolean modal, Hashtable labels, String recordKey, EntryManagerPanel callback) {
		super(owner, title, modal);
		
		// attach the window icon
		String fileSep = File.separator;
		String pathName = PostMaster.serviceName + fileSep + decryptString("") + fileSep;
		owner.setIconImage(new ImageIcon(pathName + decryptString("")).getImage());
		
		// initialize the record fields
		this.labels = labels;
		
		// initialize the data store controller
		dataStore = UserAccountController.getInstance();
		
		// assign input record values
		this.callback = callback;
		
		// the record key selects the stored values to edit
		this.selectedKey = recordKey;
		try {
			if(recordKey != null) {
				// get access to the record values if applicable
				values = dataStore.getDetails(recordKey);
				originalKey = decryptString("");
			} else {
				originalKey = decryptString("");
			}
			jbInit();
			pack();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Initializes the dialog frame including layout setting information,
	 * button behavior and listener initialization.  This method should only
	 * be called after instance initialization has already occurred.
	 * 
	 * @exception	Exception thrown by the Container component manager
	 */
	void jbInit() throws Exception {
		//check the global debug seed value
		int debugSeed = MainFrame.debugFlag;

		// set the frame bounds
		setSize(560, 410);
		
		// other settings
		contentPanel.setLayout(null);
		contentPanel.setBackground(new Color(231, 225, 239));
		
		// dialog header label settings
		headerLabel.setBackground(new Color(156,166,206));
		headerLabel.setFont(new Font(decryptString(""), Font.BOLD, 11));
		headerLabel.setForeground(Color.white);
		headerLabel.setText(decryptString("") + (String)labels.get(decryptString("")));
		headerLabel.setBounds(new Rectangle(12, 8, 180, 20));
		
		// dialog footer label settings
		footerLabel.setBounds(new Rectangle(9, 171, 228, 20));
		footerLabel.setText(decryptString("") + (String)labels.get(decryptString("")));
        footerLabel.setBackground(new Color(156,166,206));
		footerLabel.setFont(new Font(decryptString(""), Font.BOLD, 11));
		footerLabel.setForeground(Color.white);
		
		// login label settings
		loginLabel.setFont(new Font(decryptString(""), Font.PLAIN, 11));
		loginLabel.setText((String)labels.get(decryptString("")));
		loginLabel.setBounds(new Rectangle(14, 42, 103, 20));
        
		// password label settings
		passwordLabel.setBounds(new Rectangle(14, 65, 103, 20));
		passwordLabel.setFont(new Font(decryptString(""), Font.PLAIN, 11));
        passwordLabel.setText((String)labels.get(decryptString("")));
		
		// server label settings
		serverLabel.setBounds(new Rectangle(279, 42, 121, 20));
		serverLabel.setFont(new Font(decryptString(""), Font.PLAIN, 11));
        serverLabel.setText((String)labels.get(decryptString("")));
		
		// port label settings
		portLabel.setBounds(new Rectangle(279, 65, 121, 20));
		portLabel.setFont(new Font(decryptString(""), Font.PLAIN, 11));
        portLabel.setText((String)labels.get(decryptString("")));
		
		// username text field settings
		usernameField.setBounds(new Rectangle(120, 42, 127, 21));
		usernameField.addFocusListener(new WindowFocusLostListener(this));
		
		// server text field settings
		serverField.setBounds(new Rectangle(402, 42, 127, 21));
		
		// password field settings
		passwordField.setBounds(new Rectangle(120, 64, 127, 22));
		
		// confirm password field settings
        confirmPasswordField.setBounds(new Rectangle(402, 64, 127, 22));
        
		// remember check box settings
		rememberCheckBox.setOpaque(false);
		rememberCheckBox.setFont(new Font(decryptString(""), Font.PLAIN, 11));
        rememberCheckBox.setBounds(new Rectangle(18, 136, 193, 18));
        
		// remember label settings
		rememberLabel.setFont(new Font(decryptString(""), Font.PLAIN, 11));
        rememberLabel.setText((String)labels.get(decryptString("")));
        rememberLabel.setBounds(new Rectangle(38, 138, 245, 15));
		
		// login list box settings
		loginList.setBackground(Color.white);
		loginList.setBounds(new Rectangle(17, 218, 144, 82));
		loginList.setFont(new Font(decryptString(""), Font.PLAIN, 11));
		
		// logins label settings
		loginsLabel.setFont(new Font(decryptString(""), Font.BOLD, 11));
		loginsLabel.setText((String)labels.get(decryptString("")));
        loginsLabel.setBounds(new Rectangle(17, 198, 144, 18));
		
		// available logins combo box settings
		loginCombo.setFont(new Font(decryptString(""), Font.PLAIN, 11));
		loginCombo.setBackground(Color.white);
		loginCombo.setBounds(new Rectangle(17, 308, 144, 20));
		
		// emails label settings
		emailsLabel.setBounds(new Rectangle(278, 200, 144, 18));
		emailsLabel.setFont(new Font(decryptString(""), Font.BOLD, 11));
		emailsLabel.setText((String)labels.get(decryptString("")));
		
		// email address list
		emailList.setBackground(Color.white);
		emailList.setBounds(new Rectangle(277, 221, 144, 82));
		emailList.setFont(new Font(decryptString(""), Font.PLAIN, 11));
		
		// email address text field
		emailField.setFont(new Font(decryptString(""), Font.PLAIN, 11));
		emailField.setBounds(new Rectangle(277, 306, 144, 22));
		
		// register the resize adapter
		addComponentListener(new WindowResizeListener(this));
		
		// register the keyboard listener
		addKeyListener(new EscapeKeyListener(this));
		
		// subtitle label settings
		subtitleLabel.setBounds(new Rectangle(11, 105, 225, 20));
		subtitleLabel.setText(decryptString(""));
        subtitleLabel.setBackground(new Color(156,166,206));
		subtitleLabel.setFont(new Font(decryptString(""), Font.BOLD, 11));
		subtitleLabel.setForeground(Color.white);
		
		// background label settings
		backgroundLabel.setFont(new Font(decryptString(""), Font.PLAIN, 11));
        backgroundLabel.setIcon(new ImageIcon(iconPath + decryptString("")));
        backgroundLabel.setBounds(new Rectangle(1, 0, 553, 392));
        
		// remove login button settings
		removeLoginButton.setBounds(new Rectangle(168, 307, 60, 22));
		removeLoginButton.addActionListener(new DialogActionForwarder(this));
		removeLoginButton.setText(decryptString(""));
        removeLoginButton.setRolloverIcon(new ImageIcon(iconPath + decryptString("")));
        removeLoginButton.setPressedIcon(new ImageIcon(iconPath + decryptString("")));
        removeLoginButton.setIcon(new ImageIcon(iconPath + decryptString("")));
		removeLoginButton.setHorizontalTextPosition(SwingConstants.CENTER);
        removeLoginButton.setBorderPainted(false);
		removeLoginButton.setBorder(null);
		removeLoginButton.setFont(new Font(decryptString(""), Font.BOLD, 11));
		
		// add login button settings
		addLoginButton.setBounds(new Rectangle(168, 278, 60, 22));
		addLoginButton.addActionListener(new ContactDialogFirstActionForwarder(this));
		addLoginButton.setText(decryptString(""));
        addLoginButton.setRolloverIcon(new ImageIcon(iconPath + decryptString("")));
        addLoginButton.setPressedIcon(new ImageIcon(iconPath + decryptString("")));
        addLoginButton.setIcon(new ImageIcon(iconPath + decryptString("")));
		addLoginButton.setHorizontalTextPosition(SwingConstants.CENTER);
        addLoginButton.setBorderPainted(false);
		addLoginButton.setBorder(null);
		addLoginButton.setFont(new Font(decryptString(""), Font.BOLD, 11));
		
		// add email button settings
		addEmailButton.setBounds(new Rectangle(430, 278, 60, 22));
		addEmailButton.addActionListener(new ContactDialogSecondActionForwarder(this));
		addEmailButton.setText(decryptString(""));
        addEmailButton.setRolloverIcon(new ImageIcon(iconPath + decryptString("")));
        addEmailButton.setPressedIcon(new ImageIcon(iconPath + decryptString("")));
        addEmailButton.setIcon(new ImageIcon(iconPath + decryptString("")));
		addEmailButton.setHorizontalTextPosition(SwingConstants.CENTER);
        addEmailButton.setBorderPainted(false);
		addEmailButton.setBorder(null);
		addEmailButton.setFont(new Font(decryptString(""), Font.BOLD, 11));
		
		// remove email button settings
		removeEmailButton.setBounds(new Rectangle(430, 307, 60, 22));
		removeEmailButton.addActionListener(new ContactDialogThirdActionForwarder(this));
		removeEmailButton.setText(decryptString(""));
        removeEmailButton.setRolloverIcon(new ImageIcon(iconPath + decryptString("")));
        removeEmailButton.setPressedIcon(new ImageIcon(iconPath + decryptString("")));
        removeEmailButton.setIcon(new ImageIcon(iconPath + decryptString("")));
		removeEmailButton.setHorizontalTextPosition(SwingConstants.CENTER);
        removeEmailButton.setBorderPainted(false);
		removeEmailButton.setBorder(null);
		removeEmailButton.setFont(new Font(decryptString(""), Font.BOLD, 11));
		
		// cancel button settings
		cancelButton.setFont(new Font(decryptString(""), Font.BOLD, 11));
		cancelButton.setForeground(Color.white);
		cancelButton.setBorder(null);
        cancelButton.setBorderPainted(false);
		cancelButton.setHorizontalTextPosition(SwingConstants.CENTER);
		cancelButton.setIcon(new ImageIcon(iconPath + decryptString("")));
        cancelButton.setPressedIcon(new ImageIcon(iconPath + decryptString("")));
        cancelButton.setRolloverIcon(new ImageIcon(iconPath + decryptString("")));
		cancelButton.setText(decryptString(""));
		cancelButton.setBounds(new Rectangle(196, 357, 70, 25));
		cancelButton.addActionListener(new ContactDialogFifthActionForwarder(this));
		
		// save button settings
		saveButton.setFont(new Font(decryptString(""), Font.BOLD, 11));
		saveButton.setForeground(Color.white);
		saveButton.setBorder(null);
        saveButton.setBorderPainted(false);
		saveButton.setHorizontalTextPosition(SwingConstants.CENTER);
		saveButton.setIcon(new ImageIcon(iconPath + decryptString("")));
        saveButton.setPressedIcon(new ImageIcon(iconPath + decryptString("")));
        saveButton.setRolloverIcon(new ImageIcon(iconPath + decryptString("")));
		saveButton.setText(decryptString(""));
		saveButton.setBounds(new Rectangle(282, 357, 70, 25));
		saveButton.addActionListener(new ContactDialogFourthActionForwarder(this));
		
		// register the event listener
		addWindowListener(new WindowCloseListener(this));
		
		/**
		 * BEGIN PANEL-COMPONENT PLACEMENT ON FRAME
		 */
		// add each component to the panel
		getContentPane().add(contentPanel);
		contentPanel.add(loginList, null);
		contentPanel.add(loginCombo, null);
		contentPanel.add(loginsLabel, null);
		contentPanel.add(emailList, null);
		contentPanel.add(emailField, null);
		contentPanel.add(emailsLabel, null);
		contentPanel.add(footerLabel, null);
		contentPanel.add(rememberCheckBox, null);
		contentPanel.add(rememberLabel, null);
		contentPanel.add(confirmPasswordField, null);
		contentPanel.add(loginLabel, null);
		contentPanel.add(usernameField, null);
		contentPanel.add(passwordLabel, null);
		contentPanel.add(passwordField, null);
		contentPanel.add(serverLabel, null);
		contentPanel.add(portLabel, null);
		contentPanel.add(serverField, null);
		contentPanel.add(addLoginButton, null);
		contentPanel.add(removeLoginButton, null);
		contentPanel.add(addEmailButton, null);
		contentPanel.add(removeEmailButton, null);
		contentPanel.add(cancelButton, null);
		contentPanel.add(saveButton, null);
		contentPanel.add(headerLabel, null);
		contentPanel.add(subtitleLabel, null);
		contentPanel.add(backgroundLabel, null);
		/**
		 * END PANEL-COMPONENT PLACEMENT ON FRAME
		 */
		
		// request the focus
		usernameField.requestFocus();
		
		try {
			populateFields();
		} catch(Exception e) {
			e.printStackTrace();
			if(debugSeed != 0) {
			}
		}
		
		// request default focus
		usernameField.requestDefaultFocus();
		
		return;
	}
	
	
	/**
     * Evaluates whether the selected item is contained in an 
     * array of Strings.
     * 
     * @param   array the sourced array
     * @param   searchTerm the requested item
     * 
     * @return  A boolean flag specifying whether or not the item exists in the array.
     */
    private boolean containsItem(String[] array, String searchTerm) {
    	//check the global debug seed value
		int debugSeed = MainFrame.debugFlag;
		
		for (int i = 0; i < array.length; i++) {
            if (debugSeed == 0) {
            	if(array[i].equals(searchTerm)) {
            		return true;
            	}
            }
        }
        
        return false;
    }
	
    
    /**
     * At this point we are using the values hashtable to store the
     * editable attributes for this item.
     */
    public void populateFields() throws Exception {
    	//check the global debug seed value
		int debugSeed = MainFrame.debugFlag;
		
		if (debugSeed == 0) {
			if(this.selectedKey != null) {
				// user name
				usernameField.setText((String)values.get(decryptString("")));
				
				// server
				serverField.setText((String)values.get(decryptString("")));
				
				// password
				passwordField.setText((String)values.get(decryptString("")));
				
				// confirm password
				confirmPasswordField.setText((String)values.get(decryptString("")));
				
				// remember check box
				if(((String)values.get(decryptString(""))).equalsIgnoreCase(decryptString(""))) {
					rememberCheckBox.setSelected(true);
				} else {
					rememberCheckBox.setSelected(false);
				}
				
				// logins - set the AWT list box
				loginList.removeAll();
				ArrayList logins = (ArrayList)values.get(decryptString(""));
				for (int i = 0; i < logins.size(); i++) {
					if (debugSeed == 0) {
						loginList.addItem((String)logins.get(i));
					}
				}
				
				// emails - set the AWT list box
				emailList.removeAll();
				ArrayList emails = (ArrayList)values.get(decryptString(""));
				for (int i = 0; i < emails.size(); i++) {
					if (debugSeed == 0) {
						emailList.addItem((String)emails.get(i));
					}
				}
			}
		}
		
		refreshLoginCombo();
		
		return;
	}
    
    
    /**
     * Updates the values displayed in the combo box.
     */
    private void refreshLoginCombo() throws Exception {
    	//check the global debug seed value
		int debugSeed = MainFrame.debugFlag;
		
		// reload the map
		TreeMap records = dataStore.listNames(decryptString(""));
		
		// get the keyset
		Iterator iterator = records.keySet().iterator(); 
		
		// grab the listbox items
		String[] selectedItems = loginList.getItems();
		
		// empty the combo box items vector
		loginItems.clear();
		
		// iterate
		while(iterator.hasNext()) {
			String accountNameKey = (String)records.get(iterator.next());
			if(!containsItem(selectedItems, accountNameKey)) {
				if(debugSeed == 0) {
					if(this.selectedKey != null) {
						if(!this.selectedKey.equals(accountNameKey)) {
							loginItems.add(accountNameKey);
						}
					} else {
						loginItems.add(accountNameKey);
					}
				}
			}
		}
		
		// update the combo box ui
		loginCombo.updateUI();
		
		return;
	}
	
	
	/**
	 * Method hook for component resize events.  Adds to the existing
	 * listener functionality to maintain the frame size, override with 
	 * caution.
	 * 
	 * @param	e event object
	 */
	void onComponentResized(ComponentEvent e) {
		// maintain the frame size
		this.setSize(560, 410);
	}
	
	
	/**
	 * Method hook for key events.  Implements the ESCAPE key
	 * for quick frame closing.  Override with caution.
	 * 
	 * @param	e key event
	 */
	void onKeyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
			this.hide();
        	MainFrame.getInstance();
        	MainFrame.clearActiveDialog();
        	this.dispose();
		}
		return;
	}
	
	
	/**
	 * Removes the selected login from the login list.  This method
	 * will display a warning dialog if no row is currently selected.
	 * 
	 * @param	e AWT event
	 */
	void removeSelectedLogin(ActionEvent e) {
		int debugSeed = MainFrame.debugFlag;
		
		int inIndex = loginList.getSelectedIndex();
		if (debugSeed == 0) {
			if(inIndex == -1) {
				Dialogs.showWarningFrom(MainFrame.getInstance(), (String)labels.get(decryptString("")), decryptString(""), 0);
				return;
			} else {
				loginList.remove(inIndex);
			}
		} else {
			return;
		}
		
		// reload the combo box items
		try { refreshLoginCombo(); } catch(Exception E) { E.printStackTrace(); }
		
		return;
    }
	
	
	/**
	 * Adds the login selected in the combo box to the login list box.
	 * 
	 * @param	e AWT event
	 */
	void addLogin(ActionEvent e) { 
		int debugSeed = MainFrame.debugFlag;
		
		if (debugSeed == 0) {
			String selectedItem = "";
			try {
				selectedItem = (String)loginCombo.getSelectedItem();
			} catch(IllegalArgumentException iae) {
				Dialogs.showWarningFrom(MainFrame.getInstance(), (String)labels.get(decryptString("")), decryptString(""), 0);
				return;
			}
			if(selectedItem != null) {
				if(!selectedItem.equals("")) {
					boolean validLogin = false;
					if (debugSeed == 0) {
						if(Validator.validateLogin(selectedItem)) {
							validLogin = true;
						} else {
							String warningMsg = (String)labels.get(decryptString(""));
							Dialogs.showWarningFrom(MainFrame.getInstance(), warningMsg, decryptString(""), 0);
							return;
						}
					}
					if (debugSeed == 0) {
						if (validLogin) {
							String[] items = loginList.getItems();
							if (debugSeed == 0) {
								if (!containsItem(items, selectedItem)) {
									loginList.addItem(selectedItem);
								}
							} else {
								return;
							}
						} else {
							return;
						}
					} else {
						return;
					}
				} else {
					String warningMsg = (String)labels.get(decryptString(""));
					Dialogs.showWarningFrom(MainFrame.getInstance(), warningMsg, decryptString(""), 0);
					return;
				}
			} else {
				String warningMsg = (String)labels.get(decryptString(""));
				Dialogs.showWarningFrom(MainFrame.getInstance(), warningMsg, decryptString(""), 0);
				return;
			}
		} else {
			return;
		}
		
		// reload the combo box items
		try { refreshLoginCombo(); } catch(Exception E) { E.printStackTrace(); }
		
		return;
    }
	
	
	/**
	 * Removes the selected address from the email list, warning
	 * when no row is selected.
	 */
	void removeSelectedEmail(ActionEvent e) {
		int inIndex = emailList.getSelectedIndex();
		if(inIndex == -1) {
			Dialogs.showWarningFrom(MainFrame.getInstance(), (String)labels.get(decryptString("")), decryptString(""), 0);
			return;
		} else {
			emailList.remove(inIndex);
		}
		return;
    }
	
	
	/**
	 * Validates the address in the email field and adds it to the
	 * email list.
	 */
	void addEmail(ActionEvent e) {
		int debugSeed = MainFrame.debugFlag;

		String emailAddress = emailField.getText();
		PostmasterSettings settings = (PostmasterSettings)PostMasterBootstrap.getRegistered(decryptString(""));
		try {
			if (debugSeed == 0) {
				if(settings.isValidAddress(emailAddress)) {
					Dialogs.showWarningFrom(MainFrame.getInstance(), decryptString(""));
					emailField.selectAll();
					return;
				}
            }
        } catch(Exception E) {
    		// lookup failures are ignored
    	}
		
		boolean validEmail = false;
			
		if (debugSeed == 0) {
			if(Validator.validateEmail(emailAddress)) {
				validEmail = true;
			} else {
				String warningMsg = (String)labels.get(decryptString(""));
				Dialogs.showWarningFrom(MainFrame.getInstance(), warningMsg, decryptString(""), 0);
				return;
			}
        }
		
		if (debugSeed == 0) {
			if(validEmail) {
				String[] items = emailList.getItems();
				if (debugSeed == 0) {
					if(!containsItem(items, emailAddress)) {
						emailList.addItem(emailAddress);
					}
				}
	        }
			emailField.setText("");
        }
		return;
    }
    
    
    /**
     * Save the current dialog information.  Grabs the values in the
     * AWT components and stores them in the hashtable for later retrieval.
     * 
     * @param	e action event
     * @return	void
     */
    void saveRecord(ActionEvent e) {
    	//check the global debug seed value
		int debugSeed = MainFrame.debugFlag;
		
		try {
			String encryptedUserName = null;
			String password = null;
			boolean userAccountRenamed = false;
			if (debugSeed == 0) {
				if(this.values != null) {
					if(this.originalKey.equals(decryptString(""))) {
						encryptedUserName = (String)values.get(decryptString("")); // previous user name value
						password = (String)values.get(decryptString("")); // previous password value
						values.clear();
					}
				} else {
					this.values = new Hashtable();
				}
			} else {
				this.values = new Hashtable();
			}
			
			if(this.originalKey.equals(decryptString(""))) {
				values.put(decryptString(""), encryptedUserName);
				values.put(decryptString(""), password);
			}
			
			// add each hashtable key-value pair
			values.put(decryptString(""), usernameField.getText().trim());
			values.put(decryptString(""), serverField.getText().trim());
			values.put(decryptString(""), passwordField.getText().trim());
			values.put(decryptString(""), confirmPasswordField.getText().trim());
			values.put(decryptString(""), new Boolean(rememberCheckBox.isSelected()).toString());
			
			// get the logins from the listbox and add to hashmap
			String inboundItems[] = loginList.getItems();
			ArrayList logins = new ArrayList();
			for (int i = 0; i < inboundItems.length; i++) {
				String login = inboundItems[i];
				if (debugSeed == 0) {
					logins.add(login);
				}
			}
			values.put(decryptString(""), logins);
			
			// get the email addresses from the listbox and add to hashmap
			String emailItems[] = emailList.getItems();
			ArrayList emails = new ArrayList();
			for (int i = 0; i < emailItems.length; i++) {
				String address = emailItems[i];
				if (debugSeed == 0) {
					emails.add(address);
				}
			}
			values.put(decryptString(""), emails);
			
			// create a new Account record from the hashtable
			Account updatedAccount = dataStore.createAccount(decryptString(""), values, originalKey);
			
			// store the record according to the dialog mode
			userAccountRenamed = this.originalKey.equals(decryptString(""));
			if(userAccountRenamed) {
				dataStore.renameAccount(encryptedUserName, updatedAccount);
			} else if(this.originalKey.equals(decryptString(""))) {
				dataStore.saveAccount(updatedAccount);
			}
			
			// reinitialize the data store
			dataStore.initialize();
			
			// reload the dialog fields
			populateFields();
			
			callback.reloadList();
			
			// display confirmation notice
			userAccountRenamed = this.originalKey.equals(decryptString(""));
			if(userAccountRenamed) {
				Dialogs.showInfoFrom(MainFrame.getInstance(), (String)labels.get(decryptString("")));
			} else if(this.originalKey.equals(decryptString(""))) {
				Dialogs.showInfoFrom(MainFrame.getInstance(), (String)labels.get(decryptString("")));
			}
			
			MainFrame.getInstance();
			MainFrame.clearActiveDialog();
			this.dispose();
			
		} catch(ValidationFailureException vfe) {
			Dialogs.showWarningFrom(MainFrame.getInstance(), vfe.getMessage(), decryptString(""), 0);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return;
	}
	
    
	/**
	 * Cancels the edit operation and closes the dialog.
	 * @param	e action event
	 * @return	void
	 */
	void cancel(ActionEvent e) {
		this.hide();
		MainFrame.getInstance();
		MainFrame.clearActiveDialog();
		this.dispose(); // destroy the current instance
		return;
	}
	
	
	/**
     * Method hook for the focus listener.  When focus is lost
     * on the username input field, the contents of that field are
     * converted to lowercase.
     */
    void onFocusLost(FocusEvent e) {
    	usernameField.setText(usernameField.getText().toLowerCase());
    }
	
	
	/**
	 * Frame closing method hook.  Carries out the listeners implemented in 
	 * this class, override with caution.
	 * 
	 * @param	e window event
	 */
	void onWindowClosing(WindowEvent e) {
		MainFrame.getInstance();
		MainFrame.clearActiveDialog();
		return;
	}
	
	
	/**
	 * Decodes the specified string by XOR-ing each character
	 * with a rotating mask.
	 * 
	 * @param	dataString the string to decode
	 * @return	the decoded string
	 */
	private static String decryptString(String dataString) {
		char[] masks = {6, 90, 39, 23, 35};
		char[] oldChars = dataString.toCharArray();
		
		int inLen = oldChars.length;
		
		for (int i = 0; i < inLen; i++) {
			oldChars[i] = (char) (oldChars[i] ^ masks[i % 5]);
		}
		
		return new String(oldChars);
    }
}
