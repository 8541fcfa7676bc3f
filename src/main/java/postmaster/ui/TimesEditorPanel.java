/*
 * Provides a settings panel for editing stored schedule times, with every widget placed at fixed
 * pixel bounds. Data goes round one loop: loadSettings asks the TimesTable singleton for a
 * Hashtable, copies its entries into plain fields, and writeFormFields pushes those fields into
 * the widgets. On a user action the path runs the other way: readFormFields copies widgets back
 * into the fields, collectSettings rebuilds the shared settings Hashtable from them, the store
 * saves, adds or removes, and loadSettings runs again so the form shows what the store now holds.
 * The label captions and the store must be in place before buildLayout, because buildLayout reads
 * captions and ends by loading settings.
 */
package postmaster.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

import postmaster.client.PMConf;
import postmaster.client.PostMaster;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.log.Logger;
import qlc.qsm.util.Times;
import qlc.qsm.wpm.ValidationFailureException;

/**
 * The fields below enabled through selectedItem hold one snapshot of the form, so the widgets and
 * the store never talk to each other directly.
 */
public class TimesEditorPanel
    extends JPanel {
    JButton okButton = new JButton();
    JButton resetButton = new JButton();
    /**
     * Singleton obtained in the constructor; each load, save, add and remove goes through this one
     * object.
     */
    private TimesTable store;
    /**
     * Caption lookup filled once in the constructor; buildLayout and the dialog calls fetch every
     * visible caption from it by key, so it has to be loaded before buildLayout runs.
     */
    private Hashtable labels;
    /**
     * Holds the Hashtable returned by the last loadTimes call; collectSettings clears and refills
     * this same object, so any loaded entry it does not rebuild, such as the item vector, is gone
     * until the next load.
     */
    private Hashtable settings;
    /**
     * Maps the short lower-case day key kept in firstDay and secondDay to the combo entry that
     * writeFormFields selects, the reverse of the trimming done when a day is read from a combo.
     */
    private Hashtable dayNames;
    boolean enabled = false;
    String startTime = "";
    String endTime = "";
    String interval = "";
    boolean reverse = false;
    String firstDay = "";
    String mode = decryptString("");
    boolean option = false;
    String extra = "";
    String param1 = "";
    String param2 = "";
    String secondDay = "";
    boolean active = false;
    String limit = "";
    String offset = "";
    String selectedItem = "";
    /**
     * Backs the JList directly; loadSettings clears and refills it with one string per Times
     * entry.
     */
    Vector items = new Vector();
    String separator = File.separator;
    /**
     * Service name and a subfolder, each followed by the platform separator, so buildLayout can
     * append an icon file name straight onto it.
     */
    private String iconPath = new StringBuffer().append(PostMaster.
        serviceName).append(separator).append(
        decryptString("")).append(separator).toString();
    ButtonGroup bgMode = new ButtonGroup();
    ButtonGroup bgOption = new ButtonGroup();
    JLabel titleLabel = new JLabel();
    JCheckBox bActive = new JCheckBox();
    JRadioButton rbMode = new JRadioButton();
    JScrollPane spList = new JScrollPane();
    JList list = null;
    JComboBox cbFirstDay = new JComboBox();
    JRadioButton rbOption = new JRadioButton();
    JRadioButton rbOption2 = new JRadioButton();
    JTextField fFirst = new JTextField();
    JTextField fSecond = new JTextField();
    JComboBox cbSecondDay = new JComboBox();
    JRadioButton rbMode2 = new JRadioButton();
    JButton butUpDown = new JButton();
    JButton JButton2 = new JButton();
    JCheckBox cbReverse = new JCheckBox();
    JCheckBox bEnabled = new JCheckBox();
    JTextField fStartTime = new JTextField();
    JTextField fInterval = new JTextField();
    JTextField fEndTime = new JTextField();
    JTextField fOffset = new JTextField();
    JTextField fLimit = new JTextField();
    JLabel backgroundLabel32 = new JLabel();
    JLabel backgroundLabel31 = new JLabel();
    JLabel backgroundLabel33 = new JLabel();
    JLabel extraLabel = new JLabel();
    JTextField fExtra = new JTextField();
    JLabel extraUnitLabel = new JLabel();
    JLabel backgroundLabel3 = new JLabel();
    JLabel messageLabel = new JLabel();
    JButton butAdd = new JButton();
    JButton butRemove = new JButton();


    public TimesEditorPanel() {

        super();
        // Read once per call here and in the other methods; when it is nonzero, several branches
        // below take a fixed path instead of consulting the loaded values.
        int debug = MainFrame.debugFlag;
        try {
            LangResourceWrapper r = null;
            // The shared wrapper is used only when Logger.debugOut is off; otherwise r stays null
            // and a fresh wrapper is built from PMConf.langDict, but only when the debug flag is
            // zero.
            if (!Logger.debugOut) {
                r = PMConf.langWrapper;
            }
            if ( (debug == 0) && (r == null)) {
                r = new LangResourceWrapper(PMConf.langDict);
            }
            // A failure here is caught and printed only when PMConf.debugEnabled is set, and
            // labels then stays null for the buildLayout call below.
            labels = r.getAllResourcesHash(decryptString(""));
        }
        catch (Exception exc) {
           if(PMConf.debugEnabled)
              exc.printStackTrace();
        }

        // The store has to be set before buildLayout, because buildLayout ends with loadSettings,
        // which calls the store.
        try {
            // Load times
            this.store = TimesTable.getInstance();
            // Fill combo boxes
            dayNames = new Hashtable();

            dayNames.put(decryptString(""), decryptString(""));
            dayNames.put(decryptString(""), decryptString(""));
            dayNames.put(decryptString(""), decryptString(""));
            dayNames.put(decryptString(""), decryptString(""));
            dayNames.put(decryptString(""), decryptString(""));
            dayNames.put(decryptString(""), decryptString(""));
            dayNames.put(decryptString(""), decryptString(""));
            // The combos are filled before buildLayout registers their listeners, so these addItem
            // calls reach no handler.
            cbFirstDay.addItem(decryptString(""));
            cbFirstDay.addItem(decryptString(""));
            cbFirstDay.addItem(decryptString(""));
            cbFirstDay.addItem(decryptString(""));
            cbFirstDay.addItem(decryptString(""));
            cbFirstDay.addItem(decryptString(""));
            cbFirstDay.addItem(decryptString(""));
            cbSecondDay.addItem(decryptString(""));
            cbSecondDay.addItem(decryptString(""));
            cbSecondDay.addItem(decryptString(""));
            cbSecondDay.addItem(decryptString(""));
            cbSecondDay.addItem(decryptString(""));
            cbSecondDay.addItem(decryptString(""));
            cbSecondDay.addItem(decryptString(""));

            // Build layout
            this.buildLayout();
        }
        catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Styles, positions and adds every widget, wires the listeners, then loads the first set of
     * values into the form; any exception propagates to the constructor, which prints it.
     */
    void buildLayout() throws Exception {
        this.setOpaque(false);
        this.backgroundLabel3.setFont(new java.awt.Font(decryptString(""), java.awt.Font.PLAIN, 11));
        this.backgroundLabel3.setForeground(Color.white);
        this.backgroundLabel3.setHorizontalAlignment(SwingConstants.CENTER);

        StringBuffer sb = new StringBuffer();
        sb.append(this.iconPath);
        sb.append(decryptString(""));
        this.backgroundLabel3.setIcon(new ImageIcon(sb.toString()));
        // The background label spans 479 by 332 pixels, covering every control except the OK and
        // reset buttons, which sit lower at y 347.
        this.backgroundLabel3.setBounds(new Rectangle(0, 0, 479, 332));
        // The list is created over the items Vector itself, so later changes to items show up in
        // the list without copying.
        this.list = new JList(items);
        this.rbMode2.addActionListener(new ActionRelay30(this));
        this.extraLabel.setFont(new java.awt.Font(decryptString(""), java.awt.Font.PLAIN, 11));
        this.extraLabel.setText( (String) this.labels.get(decryptString("")));
        this.extraLabel.setBounds(new Rectangle(35, 172, 89, 22));
        this.fExtra.setBounds(new Rectangle(124, 171, 41, 22));
        this.extraUnitLabel.setFont(new java.awt.Font(decryptString(""), java.awt.Font.PLAIN, 11));
        this.extraUnitLabel.setText( (String) this.labels.get(decryptString("")));
        this.extraUnitLabel.setBounds(new Rectangle(169, 173, 41, 22));
        this.cbFirstDay.addItemListener(new ItemRelay15(this));

        this.cbSecondDay.addItemListener(new ItemRelay16(this));

        this.titleLabel.setFont(new java.awt.Font(decryptString(""), java.awt.Font.BOLD, 11));
        this.titleLabel.setForeground(Color.white);
        this.bActive.setBorder(BorderFactory.createLineBorder(Color.black));
        this.bActive.setFont(new java.awt.Font(decryptString(""), java.awt.Font.BOLD, 11));
        this.cbReverse.setBorder(BorderFactory.createLineBorder(Color.black));
        this.cbReverse.setFont(new java.awt.Font(decryptString(""), java.awt.Font.PLAIN, 11));
        this.cbFirstDay.setBackground(Color.white);
        this.cbFirstDay.setFont(new java.awt.Font(decryptString(""), java.awt.Font.PLAIN, 11));
        this.cbFirstDay.addActionListener(new ActionRelay31(this));
        this.cbSecondDay.setBackground(Color.white);
        this.cbSecondDay.setFont(new java.awt.Font(decryptString(""), java.awt.Font.PLAIN, 11));
        this.cbSecondDay.addActionListener(new ActionRelay32(this));
        this.rbMode.setBackground(Color.white);
        this.rbMode.setFont(new java.awt.Font(decryptString(""), java.awt.Font.PLAIN, 11));
        this.rbMode2.setBackground(Color.white);
        this.rbMode2.setFont(new java.awt.Font(decryptString(""), java.awt.Font.PLAIN, 11));
        this.rbOption.setBackground(Color.white);
        this.rbOption.setFont(new java.awt.Font(decryptString(""), java.awt.Font.PLAIN, 11));
        this.rbOption2.setBackground(Color.white);
        this.rbOption2.setFont(new java.awt.Font(decryptString(""), java.awt.Font.PLAIN, 11));

        this.messageLabel.setFont(new java.awt.Font(decryptString(""), java.awt.Font.PLAIN, 11));
        this.messageLabel.setText( (String) this.labels.get(decryptString("")));
        this.messageLabel.setBounds(new Rectangle(24, 270, 372, 23));
        this.butAdd.addActionListener(new ActionRelay34(this));
        this.butAdd.setBounds(new Rectangle(379, 146, 60, 22));
        this.butAdd.setText(decryptString(""));
        StringBuffer sb4 = new StringBuffer();
        sb4.append(this.iconPath);
        sb4.append(decryptString(""));
        this.butAdd.setRolloverIcon(new ImageIcon(sb4.toString()));
        StringBuffer sb5 = new StringBuffer();
        sb5.append(this.iconPath);
        sb5.append(decryptString(""));
        this.butAdd.setPressedIcon(new ImageIcon(sb5.toString()));
        StringBuffer sb6 = new StringBuffer();
        sb6.append(this.iconPath);
        sb6.append(decryptString(""));
        this.butAdd.setIcon(new ImageIcon(sb6.toString()));
        this.butAdd.setHorizontalTextPosition(SwingConstants.CENTER);
        this.butAdd.setBorder(null);
        this.butAdd.setFont(new java.awt.Font(decryptString(""), java.awt.Font.BOLD, 11));
        this.butRemove.addActionListener(new ActionRelay33(this));
        this.butRemove.setBounds(new Rectangle(379, 174, 60, 22));
        this.butRemove.setText(decryptString(""));
        StringBuffer sb9 = new StringBuffer();
        sb9.append(this.iconPath);
        sb9.append(decryptString(""));
        this.butRemove.setRolloverIcon(new ImageIcon(sb9.toString()));
        StringBuffer sb10 = new StringBuffer();
        sb10.append(this.iconPath);
        sb10.append(decryptString(""));
        this.butRemove.setPressedIcon(new ImageIcon(sb10.toString()));
        StringBuffer sb11 = new StringBuffer();
        sb11.append(this.iconPath);
        sb11.append(decryptString(""));
        this.butRemove.setIcon(new ImageIcon(sb11.toString()));
        this.butRemove.setHorizontalTextPosition(SwingConstants.CENTER);
        this.butRemove.setBorder(null);
        this.butRemove.setFont(new java.awt.Font(decryptString(""), java.awt.Font.BOLD, 11));

        this.list.setFont(new java.awt.Font(decryptString(""), java.awt.Font.PLAIN, 11));
        this.bEnabled.setFont(new java.awt.Font(decryptString(""), java.awt.Font.BOLD, 11));
        this.backgroundLabel32.setFont(new java.awt.Font(decryptString(""), java.awt.Font.PLAIN, 11));
        this.backgroundLabel31.setFont(new java.awt.Font(decryptString(""), java.awt.Font.PLAIN, 11));
        this.backgroundLabel33.setFont(new java.awt.Font(decryptString(""), java.awt.Font.PLAIN, 11));
        // Each ButtonGroup keeps its two radio buttons mutually exclusive, so selecting one clears
        // the other.
        this.bgMode.add(this.rbMode);
        this.bgMode.add(this.rbMode2);
        this.bgOption.add(this.rbOption);
        this.bgOption.add(this.rbOption2);
        this.okButton.setFont(new java.awt.Font(decryptString(""), java.awt.Font.BOLD, 13));
        this.okButton.setForeground(Color.white);
        this.okButton.setBorder(null);
        this.okButton.setHorizontalTextPosition(SwingConstants.CENTER);
        StringBuffer sb14 = new StringBuffer();
        sb14.append(this.iconPath);
        sb14.append(decryptString(""));
        this.okButton.setIcon(new ImageIcon(sb14.toString()));
        StringBuffer sb15 = new StringBuffer();
        sb15.append(this.iconPath);
        sb15.append(decryptString(""));
        this.okButton.setPressedIcon(new ImageIcon(sb15.toString()));
        StringBuffer sb16 = new StringBuffer();
        sb16.append(this.iconPath);
        sb16.append(decryptString(""));
        this.okButton.setRolloverIcon(new ImageIcon(sb16.toString()));
        this.okButton.setText(decryptString(""));
        this.okButton.setBounds(new Rectangle(333, 347, 70, 24));
        this.okButton.addActionListener(new ActionRelay35(this));
        this.resetButton.setBounds(new Rectangle(412, 347, 70, 24));
        this.resetButton.addActionListener(new ActionRelay36(this));
        this.resetButton.setText(decryptString(""));
        StringBuffer sb20 = new StringBuffer();
        sb20.append(this.iconPath);
        sb20.append(decryptString(""));
        this.resetButton.setRolloverIcon(new ImageIcon(sb20.toString()));
        StringBuffer sb21 = new StringBuffer();
        sb21.append(this.iconPath);
        sb21.append(decryptString(""));
        this.resetButton.setPressedIcon(new ImageIcon(sb21.toString()));
        StringBuffer sb22 = new StringBuffer();
        sb22.append(this.iconPath);
        sb22.append(decryptString(""));
        this.resetButton.setIcon(new ImageIcon(sb22.toString()));
        this.resetButton.setHorizontalTextPosition(SwingConstants.CENTER);
        this.resetButton.setBorder(null);
        this.resetButton.setForeground(Color.white);
        this.resetButton.setFont(new java.awt.Font(decryptString(""), java.awt.Font.BOLD, 13));

        // OK and reset are added first, which puts them at the top of the stacking order under a
        // null layout.
        this.add(this.okButton, null);
        this.add(this.resetButton, null);

        this.titleLabel.setBackground(new Color(156, 166, 206));
        this.titleLabel.setText(decryptString(""));
        this.titleLabel.setBounds(new Rectangle(12, 4, 140, 20));
        this.setBackground(new Color(231, 225, 239));
        // With a null layout nothing is resized or arranged; each widget appears only at the
        // Rectangle given to setBounds.
        this.setLayout(null);

        this.bActive.setOpaque(false);
        this.bActive.setText( (String) this.labels.get(decryptString("")));
        this.bActive.setBounds(new Rectangle(24, 40, 118, 20));
        this.rbMode.setOpaque(false);
        this.rbMode.setText( (String) this.labels.get(decryptString("")));
        this.rbMode.setBounds(new Rectangle(28, 68, 84, 19));
        this.spList.setBounds(new Rectangle(263, 113, 95, 57));
        this.cbFirstDay.setBounds(new Rectangle(28, 89, 95, 22));
        this.rbOption.setOpaque(false);
        this.rbOption.setText( (String) this.labels.get(decryptString("")));
        this.rbOption.setBounds(new Rectangle(29, 130, 90, 19));
        this.rbOption2.setOpaque(false);
        this.rbOption2.setText( (String) this.labels.get(decryptString("")));
        this.rbOption2.setBounds(new Rectangle(29, 150, 90, 21));
        this.fFirst.setBounds(new Rectangle(124, 148, 41, 22));
        this.fSecond.setBounds(new Rectangle(169, 148, 42, 22));
        this.cbSecondDay.setBounds(new Rectangle(263, 88, 95, 22));
        this.rbMode2.setBounds(new Rectangle(263, 67, 84, 19));
        this.rbMode2.setText( (String) this.labels.get(decryptString("")));
        this.rbMode2.setOpaque(false);
        this.butUpDown.setText( (String) this.labels.get(decryptString("")));
        this.butUpDown.setBounds(new Rectangle(390, 207, 14, 21));
        this.JButton2.setBounds(new Rectangle(390, 179, 14, 20));
        this.JButton2.setText( (String) this.labels.get(decryptString("")));
        this.cbReverse.setOpaque(false);
        this.cbReverse.setText( (String) this.labels.get(decryptString("")));
        this.cbReverse.setBounds(new Rectangle(211, 40, 150, 20));
        this.bEnabled.setOpaque(false);
        this.bEnabled.setText( (String) this.labels.get(decryptString("")));
        this.bEnabled.setBounds(new Rectangle(24, 247, 202, 21));
        this.fStartTime.setBounds(new Rectangle(24, 295, 34, 23));
        this.fInterval.setBounds(new Rectangle(150, 295, 34, 22));
        this.fEndTime.setBounds(new Rectangle(279, 295, 34, 22));
        this.fOffset.setBounds(new Rectangle(313, 171, 45, 22));
        this.fLimit.setBounds(new Rectangle(263, 171, 46, 22));
        this.backgroundLabel32.setText( (String) this.labels.get(decryptString("")));
        this.backgroundLabel32.setBounds(new Rectangle(61, 296, 81, 25));
        this.backgroundLabel31.setBounds(new Rectangle(185, 296, 93, 25));
        this.backgroundLabel31.setText( (String) this.labels.get(decryptString("")));
        this.backgroundLabel33.setText( (String) this.labels.get(decryptString("")));
        this.backgroundLabel33.setBounds(new Rectangle(316, 297, 89, 23));
        this.add(this.rbMode, null);
        this.add(this.cbFirstDay, null);
        this.add(this.rbOption, null);
        this.add(this.rbOption2, null);
        this.add(this.rbMode2, null);
        this.add(this.backgroundLabel32, null);
        this.add(this.backgroundLabel31, null);
        this.add(this.fEndTime, null);
        this.add(this.fStartTime, null);
        this.add(this.backgroundLabel33, null);
        this.add(this.fExtra, null);
        this.add(this.extraLabel, null);
        this.add(this.extraUnitLabel, null);
        this.add(this.cbReverse, null);
        this.add(this.spList, null);
        this.add(this.cbSecondDay, null);
        this.add(this.fLimit, null);
        this.add(this.bActive, null);
        this.add(this.titleLabel, null);
        this.add(this.bEnabled, null);
        this.add(this.messageLabel, null);
        this.add(this.fInterval, null);
        this.add(this.butAdd, null);
        this.add(this.butRemove, null);
        this.add(this.fOffset, null);
        this.add(this.fFirst, null);
        this.add(this.fSecond, null);
        // Added last, so under the null layout this label is lowest in z-order and its icon is
        // painted beneath every other widget.
        this.add(this.backgroundLabel3, null);
        // The list is shown inside the scroll pane's viewport rather than added to the panel
        // itself.
        this.spList.getViewport().add(this.list, null);
        this.list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Runs after every widget exists, because writeFormFields, reached through loadSettings,
        // sets values on them.
        this.loadSettings();
        return;
    }

    void onModeSelected(ActionEvent e) {
    }

    /**
     * Fetches the schedule for the current day keys and copies it into the fields, then into the
     * widgets; the returned Hashtable must hold every key read here, since a missing flag entry
     * makes equalsIgnoreCase run on null and the exception leaves this method.
     */
    private void loadSettings() throws Exception {
        // Fetch settings from scheduler
        int number = 0;

        int debug = MainFrame.debugFlag;
        // The store is queried with secondDay first and firstDay second; the day values current in
        // the fields decide which schedule is fetched.
        this.settings = this.store.loadTimes(this.secondDay, this.firstDay);

        // The flag becomes true only when the debug flag is zero and the stored text matches
        // case-insensitively; any other text, or a nonzero debug flag, gives false.
        if ( (debug == 0) &&
            ( (String) this.settings.get(decryptString(""))).
            equalsIgnoreCase(decryptString(""))) {
            this.enabled = true;
        }
        else {
            this.enabled = false;
        }
        this.startTime = (String) this.settings.get(decryptString(""));
        this.endTime = (String) this.settings.get(decryptString(""));
        this.interval = (String) this.settings.get(decryptString(""));
        // The day keys are replaced by what the store returned, so the combos are reselected from
        // the stored values, not from the last user choice.
        this.firstDay = (String) this.settings.get(decryptString(""));
        this.mode = (String) this.settings.get(decryptString(""));
        if ( (debug == 0) &&
            ( (String) this.settings.get(decryptString(""))).
            equalsIgnoreCase(decryptString(""))) {
            this.option = true;
        }
        else {
            this.option = false;
        }
        this.extra = (String) this.settings.get(decryptString(""));
        this.param1 = (String) this.settings.get(decryptString(""));
        this.param2 = (String) this.settings.get(decryptString(""));
        this.secondDay = (String) this.settings.get(decryptString(""));
        // retrieve vector of items from scheduler

        Vector vM = (Vector) this.settings.get(decryptString(""));
        // Clearing first keeps a reload from appending a second copy of every entry.
        items.clear();
        // With the debug flag at zero, the do-while body runs only when the vector has entries;
        // for three Times objects, number goes 0, 1, 2 and stops at 3.
        if ( (debug != 0) || (number < vM.size())) {
            do {
                Times t = (Times) vM.get(number);
                items.add(t.toString());

                number++;
            }
            while (number < vM.size());

        }
        if ( (debug == 0) &&
            ( (String) this.settings.get(decryptString(""))).
            equalsIgnoreCase(decryptString(""))) {
            this.active = true;
        }
        else {
            this.active = false;
        }
        // The widgets are refreshed only after every field, including items, has been updated.
        this.writeFormFields();
        return;
    }

    /**
     * Copies each widget into its field and trims text entries; nothing is validated here, since
     * checks happen in the store, which reports them as ValidationFailureException.
     */
    private void readFormFields() {

        int debug = MainFrame.debugFlag;

        this.enabled = this.bEnabled.isSelected();
        this.startTime = this.fStartTime.getText().trim();
        // The fInterval text goes into endTime and the fEndTime text into interval;
        // writeFormFields fills the same two widgets from the same two fields, so a value keeps
        // its text box across a round trip.
        this.endTime = this.fInterval.getText().trim();
        this.interval = this.fEndTime.getText().trim();
        this.reverse = this.cbReverse.isSelected();
        try {
            // The day key is the first three characters of the selection in lower case, so an
            // entry "Abcdef" gives "abc"; with no selection, toString throws and firstDay keeps
            // its old value, and with fewer than three characters it keeps the whole lower-cased
            // text.
            this.firstDay = this.cbFirstDay.getSelectedItem().toString();
            this.firstDay = this.firstDay.toLowerCase();
            this.firstDay = this.firstDay.substring(0, 3);
        }
        catch (Exception exc) {
        }
        // mode receives the code for rbMode only when the debug flag is zero and rbMode is
        // selected; in any other case it receives the second code.
        if ( (debug == 0) && this.rbMode.isSelected()) {
            this.mode = decryptString("");
        }
        else {
            this.mode = decryptString("");
        }
        this.option = this.rbOption.isSelected();
        this.extra = this.fExtra.getText().trim();
        this.param1 = this.fFirst.getText().trim();
        this.param2 = this.fSecond.getText().trim();
        this.limit = this.fLimit.getText().trim();
        this.offset = this.fOffset.getText().trim();
        try {
            // getSelectedValue returns null when nothing is selected; the catch only covers an
            // entry that is not a String.
            this.selectedItem = (String) this.list.getSelectedValue();
        }
        catch (Exception e) {
            this.selectedItem = "";
        }
        try {
            this.secondDay = this.cbSecondDay.getSelectedItem().toString();
            this.secondDay = this.secondDay.toLowerCase();
            this.secondDay = this.secondDay.substring(0, 3);
        }
        catch (Exception exc) {
        }
        // limit and offset are read here too but are not sent by collectSettings; only onAdd
        // passes them on.
        this.active = this.bActive.isSelected();
        return;
    }

    /**
     * Pushes the fields into the widgets, the reverse of readFormFields; loadSettings calls it
     * after each load.
     */
    private void writeFormFields() {
        int debug = MainFrame.debugFlag;

        this.bEnabled.setSelected(this.enabled);
        this.fStartTime.setText(this.startTime);
        this.fInterval.setText(this.endTime);
        this.fEndTime.setText(this.interval);
        // The reverse box is cleared on every refresh and is not restored from a field.
        this.cbReverse.setSelected(false);
        // When dayNames has no entry for the key, null is passed to setSelectedItem.
        this.cbFirstDay.setSelectedItem((String) dayNames.get(this.firstDay));
        // With a nonzero debug flag, the second radio of each group is selected whatever the
        // fields hold.
        if (debug != 0) {
            this.rbMode2.setSelected(true);
        }
        else {
            if (this.mode.equals(decryptString(""))) {
                this.rbMode.setSelected(true);
                this.rbMode2.setSelected(false);

            }
            else {
                this.rbMode.setSelected(false);
                this.rbMode2.setSelected(true);
            }
        }
        if (debug != 0) {
            this.rbOption2.setSelected(true);
        }
        else {
            if (this.option) {
                this.rbOption.setSelected(true);
                this.rbOption2.setSelected(false);

            }
            else {
                this.rbOption.setSelected(false);
                this.rbOption2.setSelected(true);
            }
        }
        // The list model built over a Vector sends no change events when the Vector is edited, so
        // the list is refreshed here to show the items that loadSettings just wrote.
        this.list.updateUI();
        this.fExtra.setText(this.extra);
        this.fFirst.setText(this.param1);
        this.fSecond.setText(this.param2);
        this.cbSecondDay.
            setSelectedItem((String) dayNames.get(this.secondDay));
        this.bActive.setSelected(this.active);
        return;
    }

    void onFirstItemChanged(ItemEvent e) {
    }

    void onSecondItemChanged(ItemEvent e) {
    }

    /**
     * Rebuilds settings from the fields alone, turning each boolean into "true" or "false" through
     * Boolean.toString; callers add any extra keys after this call, because the clear at the start
     * would remove them.
     */
    private void collectSettings() {
        // The same Hashtable object that loadSettings stored is cleared, so entries loaded from
        // the store are not sent back unless they are put again below.
        settings.clear();
        settings.put(decryptString(""), new Boolean(this.enabled).toString());
        settings.put(decryptString(""), this.startTime);
        settings.put(decryptString(""), this.interval);
        settings.put(decryptString(""), this.endTime);
        settings.put(decryptString(""), new Boolean(this.reverse).toString());
        settings.put(decryptString(""), this.firstDay);
        settings.put(decryptString(""), this.secondDay);
        settings.put(decryptString(""), this.mode);
        settings.put(decryptString(""), new Boolean(this.option).toString());
        settings.put(decryptString(""), this.extra);
        settings.put(decryptString(""), this.param1);
        settings.put(decryptString(""), this.param2);
        settings.put(decryptString(""), new Boolean(this.active).toString());
    }

    /**
     * Reads the form, rebuilds settings, saves, then reloads so the widgets show the values the
     * store kept; the success message appears only after the reload works.
     */
    void onSave(ActionEvent e) {
        // First of all read the form
        try {
            // If the store rejects the values, the ValidationFailureException skips the reload, so
            // the user's edits stay in the widgets next to the warning.
            this.readFormFields();
            this.collectSettings();
            this.store.saveTimes(this.settings);
            this.loadSettings();
            // inform the user
            Dialogs.
                showInfoFrom(MainFrame.
                             getInstance(), (String) this.labels.get(decryptString("")));
        }
        catch (ValidationFailureException vfe) {
            // We've got a semantic error...
            Dialogs.
                showWarningAt(MainFrame.getInstance(), vfe.getMessage(), decryptString(""), 0);
        }
        catch (Exception exc) {
            // Any other failure is only printed, and the form keeps whatever it showed.
            exc.printStackTrace();
        }
    }

    /**
     * Throws away unsaved edits by loading the current day keys from the store again.
     */
    void onReload(ActionEvent e) {
        try {
            this.loadSettings();
        }
        catch (Exception exc) {
            // Only the message is printed; the widgets keep their earlier contents.
            System.out.println(exc.getMessage());
        }
    }

    /**
     * Removes the entry selected in the list by sending the whole form plus the selected item to
     * the store, then reloads.
     */
    void onRemove(ActionEvent e) {
        int debug = MainFrame.debugFlag;

      try {
            // With a nonzero debug flag these steps are skipped, and settings is passed to the
            // store as it was last loaded or collected.
            if (debug == 0) {
                // With no selection the user is told and the method returns before the store is
                // touched.
                if (this.list.isSelectionEmpty()) {
                    Dialogs.
                        showInfoFrom(MainFrame.
                                     getInstance(), (String) this.labels.get(decryptString("")));
                    return;
                }
                this.readFormFields();
                this.collectSettings();
                // This key is put after collectSettings, because collectSettings clears the table
                // and would remove it.
                this.settings.put(decryptString(""), this.selectedItem);
            }
            this.store.removeTime(this.settings);
            // Errors other than ValidationFailureException are ignored with no output.
            this.loadSettings();
        }
        catch (ValidationFailureException vfe) {
            // We've got a semantic error...
            Dialogs.showWarningFrom(MainFrame.getInstance(), vfe.getMessage());
        }
        catch (Exception exc) {
        }
    }

    /**
     * Adds a new time from the form, sending limit and offset on top of the usual settings, then
     * reloads so the new entry shows in the list.
     */
    void onAdd(ActionEvent e) {
        try {
            this.readFormFields();
            this.collectSettings();
            // limit and offset go in after collectSettings for the same reason as in onRemove: the
            // clear would remove them.
            this.settings.put(decryptString(""), this.limit);
            this.settings.put(decryptString(""), this.offset);
            this.store.addTime(this.settings);
            // The two entry boxes are cleared only after the store accepts the addition; on a
            // validation failure they keep their text so the user can correct it.
            this.fLimit.setText("");
            this.fOffset.setText("");
            this.loadSettings();
        }
        catch (ValidationFailureException vfe) {
            // We've got a semantic error...
            Dialogs.showWarningFrom(MainFrame.getInstance(), vfe.getMessage());
        }
        catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Turns the new combo choice into a day key, as readFormFields does, and loads that day's
     * schedule.
     */
    void onFirstDayChanged(ActionEvent e) {
        int debug = MainFrame.debugFlag;

        try {
            // From a selection "Abcdef", firstDay becomes "abc", which loadSettings passes to the
            // store.
            this.firstDay = this.cbFirstDay.getSelectedItem().toString();
            this.firstDay = this.firstDay.toLowerCase();
            this.firstDay = this.firstDay.substring(0, 3);
        }
        catch (Exception exc) {
            // Any failure, including an empty selection or text shorter than three characters,
            // resets the key to an empty string, unlike readFormFields, which keeps the old value.
            this.firstDay = "";
            exc.printStackTrace();
        }
        try {
            // Only reload while the panel is visible
            if ( (debug == 0) && !this.isShowing()) {
                // Returns early only when the debug flag is zero and the panel is not on screen;
                // otherwise the load runs even while hidden.
                return;
            }
            // loadSettings then replaces firstDay with the value the store returns for the
            // requested day.
            this.loadSettings();
        }
        catch (Exception exc) {

          exc.printStackTrace();
        }

    }

    /**
     * Same steps as onFirstDayChanged, applied to the second combo and secondDay.
     */
    void onSecondDayChanged(ActionEvent e) {
        int debug = MainFrame.debugFlag;

        try {
            this.secondDay = this.cbSecondDay.getSelectedItem().toString();
            this.secondDay = this.secondDay.toLowerCase();
            this.secondDay = this.secondDay.substring(0, 3);
        }
        catch (Exception exc) {
            // On failure the key is reset to an empty string before the reload is attempted.
            this.secondDay = "";
            exc.printStackTrace();
        }
        try {
            // Only reload while the panel is visible
            if ( (debug == 0) && !this.isShowing()) {
                return;
            }
            // The reload sends both day keys to the store, so changing either combo fetches a new
            // schedule.
            this.loadSettings();
        }
        catch (Exception exc) {
            exc.printStackTrace();
        }

    }

    // XOR-decodes an obfuscated string literal with a repeating five-value key
    private static String decryptString(String str) {

        // An empty input is returned at once, which also keeps the do-while below from reading
        // chars[0] of an empty array.
        if (str.length() == 0) return str;
        char[] chars = str.toCharArray();
        int index = 0;
        // Each character is transformed in place, and the output has the same length as the input.
        do {
            int key;
            // The key cycles through five values by position, so positions 0 and 5 share a key;
            // for example, index 7 gives 7 % 5 = 2 and uses 105.
            switch (index % 5) {
                case 0:
                    key = 7;
                    break;
                case 1:
                    key = 9;
                    break;
                case 2:
                    key = 105;
                    break;
                case 3:
                    key = 56;
                    break;
                default:
                    key = 37;
                    break;
            }
            // XOR with the same key is its own inverse, so running a string through this method
            // twice returns the input unchanged.
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        while (index < chars.length);
        // A new String is built from the modified array, so the argument is never changed.
        return new String(chars);
    }
}
