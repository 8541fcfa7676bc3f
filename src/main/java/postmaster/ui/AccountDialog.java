/*
 * Dialog that edits an existing account entry or creates a new one. It is built from a null-layout
 * panel of text fields, two AWT lists and a combo box. When a key is given, the constructor
 * fetches the entry's details from UserAccountController; it then builds and places every
 * component, loadFields copies the stored values into the widgets, and refreshItems fills the
 * combo from the store's names. The add and remove handlers change only the two lists, and the
 * combo is kept in step with the left list. saveSettings gathers every widget back into
 * savedValues, has the store create, rename or delete and then save the account, reloads the
 * owning panel and disposes the dialog, with the mode string and currentKey choosing its branches.
 */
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
import qlc.postmaster.store.Account;
import qlc.postmaster.store.MailRule;
import qlc.postmaster.framework.PostmasterSettings;
import qlc.postmaster.wpm.Validator;
import qlc.qsm.license.LicenseException;
import qlc.qsm.wpm.ValidationFailureException;

/**
 * Modal editor whose widget state and savedValues table must agree: loadFields pushes the table
 * into the widgets, and saveSettings rebuilds the table from them.
 */
public class AccountDialog extends JDialog {
    String fileSeparator = File.separator;
    /**
     * Path to the images directory.
     */
    String imageDir = PostMaster.serviceName + fileSeparator + decode("") +
        fileSeparator;

    /**
     * Keyboard focus manager shared by the whole application; keyProcessor is attached to it only
     * while this dialog is showing.
     */
    KeyboardFocusManager focusManager = KeyboardFocusManager
        .getCurrentKeyboardFocusManager();
    /**
     * Post-processor built around this dialog; show adds it to focusManager and hide removes it.
     */
    EscapeKeyDialogCloser keyProcessor = new EscapeKeyDialogCloser(this);

    /**
       Localized label strings.
    */
    Hashtable labels;

    /**
       Current settings of the edited entry.
    */
    Hashtable savedValues;
    /**
     * Singleton store, fetched in the constructor, that supplies entry details and the name list
     * and creates, renames, deletes and saves accounts.
     */
    UserAccountController profileStore;
    /**
       Names selectable in the item combo box.
    */
    Vector items = new Vector();
    /**
       Dialog mode: editing an existing entry or creating a new one.
    */
    String mode;

    /**
       Stores the base panel
    */
    JPanel contentPanel = new JPanel();

    /**
       Panel that is reloaded after saving.
    */
    EntryManagerPanel owner;

    /**
       Key of the edited entry, or null for a new one.
    */
    private String currentKey = null;

    private String tempName = "";
    private String tempPath = "";
    private String tempUser = "";
    private String tempHost = "";

    private String defaultLabel = decode("");
    private boolean modified = false;

    /**
     * Every widget below gets its position from setBounds in initComponents, because contentPanel
     * has no layout manager to size or place it.
     */
    JLabel headerLabel = new JLabel();
    JLabel sectionLabelLeft = new JLabel();
    JLabel sectionLabelRight = new JLabel();
    JLabel sectionLabelBottom = new JLabel();
    JLabel labelOne = new JLabel();
    JLabel labelTwo = new JLabel();
    JLabel labelThree = new JLabel();
    JLabel labelFour = new JLabel();
    JTextField loginField = new JTextField();
    JTextField serverField = new JTextField();
    JPasswordField passwordField = new JPasswordField();
    JPasswordField confirmPasswordField = new JPasswordField();
    JLabel labelFive = new JLabel();
    JComboBox typeCombo = new JComboBox();
    JCheckBox flagCheck = new JCheckBox();
    JLabel labelSix = new JLabel();
    /**
     * java.awt.List, the AWT list widget rather than a collection, as the import shows; its
     * getItems returns a String array that containsItem scans.
     */
    List leftList = new List();
    JLabel leftListCaption = new JLabel();
    /**
     * The combo is built directly on the items Vector, so refreshItems changes its choices by
     * clearing and refilling that Vector rather than through the combo's model methods.
     */
    JComboBox itemCombo = new JComboBox(items);
    JLabel rightListCaption = new JLabel();
    List rightList = new List();
    JTextField emailField = new JTextField();
    JLabel backgroundLabel = new JLabel();
    JButton leftAddButton = new JButton();
    JButton saveButton = new JButton();
    JButton rightAddButton = new JButton();
    JButton leftRemoveButton = new JButton();
    JButton confirmButton = new JButton();
    JButton cancelButton = new JButton();

    /**
     * The processor is registered before super.show because the dialog is made modal in
     * initComponents, so super.show blocks until the dialog is hidden; registering afterwards
     * would come too late.
     */
    public void show() {
        focusManager.addKeyEventPostProcessor(keyProcessor);
        super.show();
    }

    /**
     * The processor is removed before hiding so the application-wide focus manager does not keep
     * it after the dialog is gone.
     */
    public void hide() {
        focusManager.removeKeyEventPostProcessor(keyProcessor);
        super.hide();
    }

    /**
     * A null key means a new entry: savedValues then stays null and loadFields skips filling the
     * fields. Any exception from loading details or building the components is printed, and the
     * dialog object is still returned.
     */
    public AccountDialog(JFrame frame, String title, boolean modal,
                         Hashtable labels, String key, EntryManagerPanel owner) {
        super(frame, title, modal);
        this.labels = labels;
        this.owner = owner;
        profileStore = UserAccountController.getInstance();
        currentKey = key;

        String fileSeparator = File.separator;
        String dialogPicDir = PostMaster.serviceName + fileSeparator + decode("") +
            fileSeparator;
        // The icon is set on the parent frame passed in, not on this dialog.
        frame.setIconImage(new ImageIcon(dialogPicDir + decode("")).
                          getImage());

        try {
            if (key != null) {
                // Details are fetched before initComponents because loadFields, called at the end
                // of initComponents, reads savedValues.
                savedValues = profileStore.getDetails(key);
                mode = decode("");
            } else {
                mode = decode("");
            }
            initComponents();
            // pack runs after initComponents and so replaces the 560 by 410 size set there with
            // the panel's preferred size.
            this.pack();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Configures every widget, adds them to contentPanel, then fills them through loadFields. A
     * failure in loadFields is printed and leaves the dialog built but unfilled.
     */
    void initComponents() throws Exception {
        this.addKeyListener(new EpKeyListener(this));
        this.setSize(560, 410);
        typeCombo.addItem(decode(""));
        typeCombo.addItem(decode(""));
        typeCombo.addItem(decode(""));
        typeCombo.setBackground(Color.white);
        typeCombo.setFont(new java.awt.Font(decode(""), java.awt.Font.PLAIN, 11));
        // The second of the three type entries is the default; loadFields replaces it with the
        // stored type when an existing entry is edited.
        typeCombo.setSelectedIndex(1);
        // With a null layout, a component added without setBounds would have zero size and not
        // appear.
        contentPanel.setLayout(null);
        contentPanel.setBackground(new Color(231, 225, 239));
        // This chain sets the tab order: panel, then login, server, password and confirm-password
        // fields.
        contentPanel.setNextFocusableComponent(loginField);
        headerLabel.setBackground(new Color(156, 166, 206));
        headerLabel.setFont(new java.awt.Font(decode(""), java.awt.Font.BOLD, 11));
        headerLabel.setForeground(Color.white);
        headerLabel.setText(decode(""));
        headerLabel.setBounds(new Rectangle(10, 6, 137, 20));
        sectionLabelLeft.setBounds(new Rectangle(12, 103, 140, 20));
        sectionLabelLeft.setText(decode("") + (String) labels.get(decode("")));
        sectionLabelLeft.setBackground(new Color(156, 166, 206));
        sectionLabelLeft.setFont(new java.awt.Font(decode(""), java.awt.Font.BOLD, 11));
        sectionLabelLeft.setForeground(Color.white);
        sectionLabelRight.setBounds(new Rectangle(295, 103, 155, 20));
        sectionLabelRight.setText(decode("") + (String) labels.get(decode("")));
        sectionLabelRight.setBackground(new Color(156, 166, 206));
        sectionLabelRight.setFont(new java.awt.Font(decode(""), java.awt.Font.BOLD, 11));
        sectionLabelRight.setForeground(Color.white);
        sectionLabelBottom.setBounds(new Rectangle(9, 168, 146, 20));
        sectionLabelBottom.setText(decode("") + (String) labels.get(decode("")));
        sectionLabelBottom.setBackground(new Color(156, 166, 206));
        sectionLabelBottom.setFont(new java.awt.Font(decode(""), java.awt.Font.BOLD, 11));
        sectionLabelBottom.setForeground(Color.white);
        labelOne.setFont(new java.awt.Font(decode(""), java.awt.Font.PLAIN, 11));
        labelOne.setText((String) labels.get(decode("")));
        labelOne.setBounds(new Rectangle(14, 32, 103, 20));
        labelTwo.setBounds(new Rectangle(14, 55, 103, 20));
        labelTwo.setFont(new java.awt.Font(decode(""), java.awt.Font.PLAIN, 11));
        labelTwo.setText((String) labels.get(decode("")));
        labelThree.setBounds(new Rectangle(279, 32, 121, 20));
        labelThree.setFont(new java.awt.Font(decode(""), java.awt.Font.PLAIN, 11));
        labelThree.setText((String) labels.get(decode("")));
        labelFour.setBounds(new Rectangle(279, 55, 121, 20));
        labelFour.setFont(new java.awt.Font(decode(""), java.awt.Font.PLAIN, 11));
        labelFour.setText((String) labels.get(decode("")));
        loginField.setNextFocusableComponent(serverField);
        loginField.setBounds(new Rectangle(120, 32, 139, 21));
        loginField.addFocusListener(new PaneFocusLostListener(this));
        serverField.setNextFocusableComponent(passwordField);
        serverField.setBounds(new Rectangle(402, 32, 139, 21));
        passwordField.setNextFocusableComponent(confirmPasswordField);
        passwordField.setBounds(new Rectangle(120, 54, 139, 22));
        confirmPasswordField.setBounds(new Rectangle(402, 54, 139, 22));
        labelFive.setFont(new java.awt.Font(decode(""), java.awt.Font.PLAIN, 11));
        labelFive.setText((String) labels.get(decode("")));
        labelFive.setBounds(new Rectangle(10, 133, 154, 20));
        typeCombo.setBounds(new Rectangle(170, 133, 76, 21));
        flagCheck.setOpaque(false);
        flagCheck.setFont(new java.awt.Font(decode(""), java.awt.Font.PLAIN, 11));
        flagCheck.setBounds(new Rectangle(307, 134, 220, 18));
        labelSix.setFont(new java.awt.Font(decode(""), java.awt.Font.PLAIN, 11));
        labelSix.setText((String) labels.get(decode("")));
        labelSix.setBounds(new Rectangle(324, 136, 150, 15));
        leftList.setBackground(Color.white);
        leftList.setBounds(new Rectangle(19, 228, 144, 78));
        leftList.setFont(new java.awt.Font(decode(""), java.awt.Font.PLAIN, 11));
        leftListCaption.setFont(new java.awt.Font(decode(""), java.awt.Font.BOLD, 11));
        leftListCaption.setText((String) labels.get(decode("")));
        leftListCaption.setBounds(new Rectangle(20, 205, 144, 18));
        itemCombo.setBackground(Color.white);
        itemCombo.setFont(new java.awt.Font(decode(""), java.awt.Font.PLAIN, 11));
        itemCombo.setBounds(new Rectangle(19, 308, 144, 25));
        rightListCaption.setBounds(new Rectangle(277, 205, 144, 18));
        rightListCaption.setFont(new java.awt.Font(decode(""), java.awt.Font.BOLD, 11));
        rightListCaption.setText((String) labels.get(decode("")));
        rightList.setBackground(Color.white);
        rightList.setBounds(new Rectangle(277, 229, 144, 76));
        rightList.setFont(new java.awt.Font(decode(""), java.awt.Font.PLAIN, 11));
        emailField.setFont(new java.awt.Font(decode(""), java.awt.Font.PLAIN, 11));
        emailField.setBounds(new Rectangle(277, 309, 144, 22));
        addComponentListener(new PaneResizeListener(this));
        backgroundLabel.setIcon(new ImageIcon(imageDir + decode("")));
        backgroundLabel.setBounds(new Rectangle(1, 0, 554, 389));
        leftAddButton.setFont(new java.awt.Font(decode(""), java.awt.Font.BOLD, 11));
        leftAddButton.setBorder(null);
        leftAddButton.setBorderPainted(false);
        leftAddButton.setHorizontalTextPosition(SwingConstants.CENTER);
        leftAddButton.setIcon(new ImageIcon(imageDir + decode("")));
        leftAddButton.setPressedIcon(new ImageIcon(imageDir + decode("")));
        leftAddButton.setRolloverIcon(new ImageIcon(imageDir + decode("")));
        leftAddButton.setText(decode(""));
        leftAddButton.setBounds(new Rectangle(176, 283, 60, 22));
        leftAddButton.addActionListener(new AccountDialogFirstActionForwarder(this));
        saveButton.setBounds(new Rectangle(176, 309, 60, 22));
        saveButton.addActionListener(new AccountDialogSecondActionForwarder(this));
        saveButton.setText(decode(""));
        saveButton.setRolloverIcon(new ImageIcon(imageDir + decode("")));
        saveButton.setPressedIcon(new ImageIcon(imageDir + decode("")));
        saveButton.setIcon(new ImageIcon(imageDir + decode("")));
        saveButton.setHorizontalTextPosition(SwingConstants.CENTER);
        saveButton.setBorder(null);
        saveButton.setBorderPainted(false);
        saveButton.setFont(new java.awt.Font(decode(""), java.awt.Font.BOLD, 11));
        rightAddButton.setBounds(new Rectangle(432, 309, 60, 22));
        rightAddButton.addActionListener(new AccountDialogThirdActionForwarder(this));
        rightAddButton.setText(decode(""));
        rightAddButton.setRolloverIcon(new ImageIcon(imageDir +
            decode("")));
        rightAddButton.setPressedIcon(new ImageIcon(imageDir +
            decode("")));
        rightAddButton.setIcon(new ImageIcon(imageDir + decode("")));
        rightAddButton.setHorizontalTextPosition(SwingConstants.CENTER);
        rightAddButton.setBorder(null);
        rightAddButton.setBorderPainted(false);
        rightAddButton.setFont(new java.awt.Font(decode(""), java.awt.Font.BOLD, 11));
        leftRemoveButton.setBounds(new Rectangle(432, 283, 60, 22));
        leftRemoveButton.addActionListener(new AccountDialogFourthActionForwarder(this));
        leftRemoveButton.setText(decode(""));
        leftRemoveButton.setRolloverIcon(new ImageIcon(imageDir +
                                          decode("")));
        leftRemoveButton.setPressedIcon(new ImageIcon(imageDir +
                                         decode("")));
        leftRemoveButton.setIcon(new ImageIcon(imageDir + decode("")));
        leftRemoveButton.setHorizontalTextPosition(SwingConstants.CENTER);
        leftRemoveButton.setBorder(null);
        leftRemoveButton.setBorderPainted(false);
        leftRemoveButton.setFont(new java.awt.Font(decode(""), java.awt.Font.BOLD, 11));
        confirmButton.setFont(new java.awt.Font(decode(""), java.awt.Font.BOLD, 11));
        confirmButton.setForeground(Color.white);
        confirmButton.setBorder(null);
        confirmButton.setBorderPainted(false);
        confirmButton.setHorizontalTextPosition(SwingConstants.CENTER);
        confirmButton.setIcon(new ImageIcon(imageDir + decode("")));
        confirmButton.setPressedIcon(new ImageIcon(imageDir +
                                      decode("")));
        confirmButton.setRolloverIcon(new ImageIcon(imageDir +
                                       decode("")));
        confirmButton.setText(decode(""));
        confirmButton.setBounds(new Rectangle(187, 353, 70, 25));
        confirmButton.addActionListener(new AccountDialogFifthActionForwarder(this));
        cancelButton.setFont(new java.awt.Font(decode(""), java.awt.Font.BOLD, 11));
        cancelButton.setForeground(Color.white);
        cancelButton.setBorder(null);
        cancelButton.setBorderPainted(false);
        cancelButton.setHorizontalTextPosition(SwingConstants.CENTER);
        cancelButton.setIcon(new ImageIcon(imageDir + decode("")));
        cancelButton.setPressedIcon(new ImageIcon(imageDir + decode("")));
        cancelButton.setRolloverIcon(new ImageIcon(imageDir + decode("")));
        cancelButton.setText(decode(""));
        cancelButton.setBounds(new Rectangle(267, 353, 70, 25));
        cancelButton.addActionListener(new AccountDialogSixthActionForwarder(this));
        // The dialog is forced modal whatever modal flag the constructor received, so show blocks
        // until the dialog is hidden.
        this.setModal(true);
        this.addWindowListener(new DialogWindowListener(this));
        getContentPane().add(contentPanel);
        // With a null layout, components added earlier are painted above those added later.
        // backgroundLabel is therefore added last so its image lies behind every other widget.
        contentPanel.add(labelOne, null);
        contentPanel.add(loginField, null);
        contentPanel.add(passwordField, null);
        contentPanel.add(labelTwo, null);
        contentPanel.add(labelThree, null);
        contentPanel.add(serverField, null);
        contentPanel.add(confirmPasswordField, null);
        contentPanel.add(labelFour, null);
        contentPanel.add(leftListCaption, null);
        contentPanel.add(rightListCaption, null);
        contentPanel.add(itemCombo, null);
        contentPanel.add(rightList, null);
        contentPanel.add(emailField, null);
        contentPanel.add(labelFive, null);
        contentPanel.add(typeCombo, null);
        contentPanel.add(leftList, null);
        contentPanel.add(flagCheck, null);
        contentPanel.add(labelSix, null);
        contentPanel.add(leftAddButton, null);
        contentPanel.add(saveButton, null);
        contentPanel.add(leftRemoveButton, null);
        contentPanel.add(rightAddButton, null);
        contentPanel.add(cancelButton, null);
        contentPanel.add(confirmButton, null);
        contentPanel.add(headerLabel, null);
        contentPanel.add(sectionLabelLeft, null);
        contentPanel.add(sectionLabelRight, null);
        contentPanel.add(sectionLabelBottom, null);
        contentPanel.add(backgroundLabel, null);
        loginField.requestFocus();
        try {
            // Must run after the lists and combo exist, since it fills them and rebuilds the combo
            // items.
            loadFields();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
       Searches the item list for an exact match.
       @param items list of items.
       @param item looking for item.
       @return true if match else false.
    */
    private boolean containsItem(String[] items, String item) {
        // Case-sensitive exact match that scans the whole array; for example, {"a","b"} with "B"
        // gives false, and an empty array always gives false.
        boolean flag = false;

        for (int i = 0; i < items.length; i++) {
            if (items[i].equals(item)) {
                flag = true;
            }
        }

        return flag;
    }

    /**
       Fills the fields from the saved values when an existing entry
       is edited, then refreshes the combo box items.
    */
    public void loadFields() throws Exception {
        // Only an existing entry has savedValues to copy; each value is cast directly, so a
        // missing string in the checkbox test or a missing list entry would throw here.
        if (currentKey != null) {
            loginField.setText((String) savedValues.get(
                decode("")));
            serverField.setText((String) savedValues.get(
                decode("")));
            passwordField.setText((String) savedValues.get(
                decode("")));
            confirmPasswordField.setText((String) savedValues.get(
                decode("")));
            typeCombo.setSelectedItem((String) savedValues.get(
                decode("")));

            // The checkbox is ticked when the stored text matches a constant, ignoring case;
            // saveSettings writes this value as Boolean text.
            if (((String) savedValues.get(decode("")))
                .equalsIgnoreCase(decode(""))) {
                flagCheck.setSelected(true);
            } else {
                flagCheck.setSelected(false);
            }

            // Both lists are cleared before refilling, so calling loadFields again after a save
            // does not duplicate entries.
            leftList.removeAll();

            ArrayList loginLogins = (ArrayList) savedValues.get(
                decode(""));

            for (int i = 0; i < loginLogins.size(); i++) {
                leftList.addItem((String) loginLogins.get(i));
            }

            rightList.removeAll();

            ArrayList eMails = (ArrayList) savedValues.get(
                decode(""));

            for (int i = 0; i < eMails.size(); i++) {
                rightList.addItem((String) eMails.get(i));
            }
        }

        // Runs for new entries too, so the combo is filled even when no fields are loaded.
        refreshItems();
    }

    /**
       Rebuilds the combo box items from the stored names, leaving out
       names already in the left list and the key of the edited entry.
    */
    private void refreshItems() throws Exception {
        // The TreeMap is walked in its sorted key order, and its values are the names offered in
        // the combo.
        TreeMap serverList = profileStore.listNames(decode(""));
        Iterator iterator = serverList.keySet().iterator();
        String[] items = leftList.getItems();
        // The Vector is emptied first so names removed from the store, or newly put in the left
        // list, do not linger.
        this.items.clear();

        while (iterator.hasNext()) {
            String item = (String) serverList.get(iterator.next());
            // A name is offered only if it is not already in the left list and is not the entry
            // being edited. For example, with names alice, bob and carol, bob in the list and
            // carol as currentKey, only alice is offered.
            if (!containsItem(items, item) && ((currentKey == null) ||
                                               !currentKey.equals(item))) {
                this.items.add(item);
            }
        }

        // Changing the Vector directly fires no model events, so the combo is told to refresh its
        // display here.
        itemCombo.updateUI();
    }

    /**
     * Forces the dialog back to 560 by 410 whatever size was requested; setting the same size
     * again raises no further resize event, so this does not loop.
     */
    void onResized(ComponentEvent e) {
        this.setSize(560, 410);
    }

    void onEscapeKey(KeyEvent e) {
        // Other keys are ignored. On Escape the dialog is hidden first, which also removes the key
        // processor, and then the application's active dialog is cleared before disposal.
        if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
            this.hide();
            MainFrame.getInstance();
            MainFrame.clearActiveDialog();
            dispose();
        }
    }

    void removeLeftItem(ActionEvent e) {
        int index = leftList.getSelectedIndex();

        // An index of -1 means nothing is selected, so a message is shown and the list is left
        // unchanged.
        if (index == -1) {
            String dialogTitle = (String) labels.get(decode(""));

            Dialogs.showMessage(MainFrame.getInstance(), dialogTitle,
                                 decode(""), 0);

            return;
        }

        leftList.remove(index);

        try {
            // The removed name becomes eligible again, so the combo is rebuilt to offer it once
            // more.
            this.refreshItems();
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    void addLoginItem(ActionEvent e) {
        String login = null;

        try {
            login = (String) itemCombo.getSelectedItem();
        } catch (IllegalArgumentException iae) {
            String dialogTitle = (String) labels.get(decode(""));

            Dialogs.showMessage(MainFrame.getInstance(), dialogTitle,
                                 decode(""), 0);

            return;
        }

        // getSelectedItem gives null when the combo is empty or nothing is chosen.
        if (login == null) {
            String dialogTitle = (String) labels.get(decode(""));

            Dialogs.showMessage(MainFrame.getInstance(), dialogTitle,
                                 decode(""), 0);

            return;
        } else if (login.equals("")) {
            String dialogTitle = (String) labels.get(decode(""));

            Dialogs.showMessage(MainFrame.getInstance(), dialogTitle,
                                 decode(""), 0);

            return;
        }

        // The name must pass Validator.validateLogin before it can enter the list.
        if (!Validator.validateLogin(login)) {
            String dialogTitle = (String) labels.get(decode(""));

            Dialogs.showMessage(MainFrame.getInstance(), dialogTitle,
                                 decode(""), 0);

            return;
        }

        String[] items = leftList.getItems();

        // A name already in the list is not added twice, although the combo is still rebuilt.
        if (!containsItem(items, login)) {
            leftList.addItem(login);
        }

        try {
            // The newly listed name is dropped from the combo choices by the rebuild.
            this.refreshItems();
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    void removeRightItem(ActionEvent e) {
        int index = rightList.getSelectedIndex();

        // An index of -1 means nothing is selected; a message is shown and nothing is removed.
        if (index == -1) {
            String dialogTitle = (String) labels.get(decode(""));

            Dialogs.showMessage(MainFrame.getInstance(), dialogTitle,
                                 decode(""), 0);

            return;
        }

        // No combo rebuild follows because refreshItems depends only on the left list.
        rightList.remove(index);
    }

    void addEmailItem(ActionEvent e) {
        String email = null;
        email = emailField.getText();

        // Fetches the settings object registered under a constant name to check the typed address
        // against it.
        PostmasterSettings f = (PostmasterSettings) PostMasterBootstrap
            .getRegistered(decode(""));

        try {
            // When isValidAddress returns true, a notice is shown and the text is selected so it
            // can be retyped, and the address is not added. Any exception from this check,
            // including one from a missing registration, is ignored, and the address then goes on
            // to Validator.
            if(f.isValidAddress(email)) {
            String errorMessage = (String) labels.get(decode(""));

            Dialogs.showNotice(MainFrame.getInstance(), errorMessage);
            emailField.selectAll();

            return;
            }
        } catch(Exception exc) {
        }

        // The address must also pass Validator.validateEmail before it can enter the list.
        if (!Validator.validateEmail(email)) {
            String dialogTitle = (String) labels.get(decode(""));

            Dialogs.showMessage(MainFrame.getInstance(), dialogTitle,
                                 decode(""), 0);

            return;
        }

        String[] items = rightList.getItems();

        if (!containsItem(items, email)) {
            rightList.addItem(email);
        }

        // The field is cleared only after the address is accepted; each earlier return leaves the
        // text in place for correction.
        emailField.setText("");
    }

    /**
     * Rebuilds savedValues from the widgets, asks the store to create the account and then rename
     * or delete it according to mode, saves it, refreshes this dialog and the owning panel, then
     * closes. Validation and license failures show their message and leave the dialog open for
     * correction; any other exception is only printed and the dialog also stays open.
     */
    void saveSettings(ActionEvent e) {
        try {
            String settingsName = null;
            String name = null;

            // For an entry being edited, two stored values are read out before the table is
            // cleared, so they survive the rebuild that follows.
            if (savedValues != null) {
                if (mode.equals(decode(""))) {
                    settingsName = (String) savedValues.get(decode(""));
                    name = (String) savedValues.get(decode(""));
                    savedValues.clear();
                }
            } else {
                // A new entry has no table yet, so a fresh one is created to receive the widget
                // values.
                savedValues = new Hashtable();
            }

            if (mode.equals(decode(""))) {
                savedValues.put(decode(""), settingsName);
                savedValues.put(decode(""), name);
            }

            // Text values are trimmed before storing; for example, " jsmith " is stored as
            // "jsmith".
            savedValues.put(decode(""), loginField.getText().trim());
            savedValues.put(decode(""), serverField.getText().
                              trim());
            savedValues.put(decode(""),
                              passwordField.getText().trim());
            savedValues.put(decode(""),
                              confirmPasswordField.getText().trim());
            savedValues.put(decode(""),
                              typeCombo.getSelectedItem().toString());
            savedValues.put(decode(""),
                              (new Boolean(flagCheck.isSelected())).toString());

            // The AWT list contents are copied into new ArrayLists, which is the type loadFields
            // later casts them back to.
            String[] items = leftList.getItems();
            ArrayList loginList = new ArrayList();

            for (int i = 0; i < items.length; i++) {
                loginList.add(items[i]);
            }

            savedValues.put(decode(""), loginList);

            items = rightList.getItems();

            ArrayList eMailList = new ArrayList();

            for (int i = 0; i < items.length; i++) {
                eMailList.add(items[i]);
            }

            savedValues.put(decode(""), eMailList);

            // The account is built from the completed table and the current mode; the branch below
            // then acts on it.
            Account account = profileStore.createAccount(decode(""), savedValues,
                mode);

            if (mode.equals(decode(""))) {
                // The rename uses the name kept before the table was cleared, so the store can
                // match the account's earlier name.
                profileStore.tryRenameAccount(settingsName, account);
            } else if (mode.equals(decode(""))) {
                profileStore.deleteAccount(account);
            }
            // The account is saved only after any rename or delete above has succeeded; an
            // exception from those steps skips the save and the dialog stays open.
            profileStore.saveUser((MailRule) account);

            // Refills the widgets and combo from the table just written before the owning panel
            // reloads its list.
            loadFields();
            owner.reloadList();

            // Each mode has its own confirmation title taken from the labels table.
            if (mode.equals(decode(""))) {
                String dialogTitle = (String) labels.get(decode(""));

                Dialogs.showInfo(MainFrame.getInstance(), dialogTitle);
            } else if (mode.equals(decode(""))) {
                String dialogTitle = (String) labels.get(decode(""));

                Dialogs.showInfo(MainFrame.getInstance(), dialogTitle);
            }

            MainFrame.getInstance();
            MainFrame.clearActiveDialog();
            this.dispose();
        } catch (ValidationFailureException vfe) {
            // Shows the validation message and keeps the dialog open so the user can correct the
            // fields.
            Dialogs.showMessage(
                MainFrame.getInstance(),
                vfe.getMessage(),
                decode(""),
                0);
        } catch (LicenseException le) {
            Dialogs.showMessage(
                MainFrame.getInstance(),
                le.getMessage(),
                decode(""),
                0);
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Closes without touching the store, so edits made in the dialog are discarded.
     */
    void cancel(ActionEvent e) {
        MainFrame.getInstance();
        MainFrame.clearActiveDialog();
        this.dispose();
    }

    void lowercaseLogin(FocusEvent e) {
        // Lowercases the whole login text, so "JSmith" becomes "jsmith".
        loginField.setText((loginField.getText()).toLowerCase());
    }

    /**
     * The window is already closed at this point, so only the application's active-dialog record
     * is cleared and no dispose is needed.
     */
    void onWindowClosed(WindowEvent e) {
        MainFrame.getInstance();
        MainFrame.clearActiveDialog();
    }

    /**
       Decodes an obfuscated string by XOR-ing each character with a
       repeating five-value key.
    */
    private static String decode(String s) {
        // The guard is needed because the do-while body runs at least once, so an empty input
        // would index the first element of a zero-length array.
        if (s.length() == 0) return s;
        char[] chars = s.toCharArray();
        int length = chars.length;
        int index = 0;

        do {
            int key;
            // The key cycles by position modulo 5. For example, index 0 uses 63, index 4 uses 18,
            // index 5 uses 63 again and index 7 uses 65.
            switch (index % 5) {
                case 0:
                    key = 63;
                    break;
                case 1:
                    key = 51;
                    break;
                case 2:
                    key = 65;
                    break;
                case 3:
                    key = 123;
                    break;
                default:
                    key = 18;
                    break;
            }
            // XOR with the same key is its own inverse, so running the result through this method
            // again gives back the input.
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < length);

        return new String(chars);
    }
}
