/*
 * Shows a modal, fixed-size dialog that lists records from the shared MessageListModel in a table.
 * The first column of the table holds a check box for each row, and three buttons check or uncheck
 * every row, delete the checked rows, or pass them to the store's openMessage. refresh rebuilds
 * the model and table from the store each time and leaves every row unchecked. Delete and archive
 * take a snapshot of the check boxes, act on each checked index, then call refresh. While a batch
 * runs, the busy flag set by beginUpdate and cleared by endUpdate makes refresh return early.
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
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Hashtable;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import postmaster.client.PMConf;
import postmaster.client.PostMaster;
import qlc.postmaster.mail.process.ProcessException;

public class MailListDialog extends javax.swing.JDialog {

    String separator = File.separator;
    
    /**
     * Image directory: the service name, then a decoded folder name, each followed by the platform
     * separator.
     */
    private String iconPath = PostMaster.serviceName + separator + decode("") + separator;
    /**
     * Set only between beginUpdate and endUpdate; while it is true and debugFlag is zero, refresh
     * returns without rebuilding.
     */
    private boolean busy = false;
    KeyboardFocusManager focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
    EscapeKeyDialogCloser keyFilter = new EscapeKeyDialogCloser(this);
    JPanel panel = new JPanel();
    String title = decode("");
    JScrollPane scrollPane = new JScrollPane();
    RecordTableModel tableModel;
    JTable table;
    JLabel infoLabel = new JLabel();
    JComboBox sortBox = new JComboBox();
    /**
     * Shared source of rows, language strings, sort labels and the delete and open operations;
     * every table rebuild reads from it.
     */
    private MessageListModel store = MessageListModel.getInstance();
    /**
     * When true, the next toggleSelection checks every row; when false, it unchecks them.
     */
    private boolean selectAllPending = true;
    JLabel backgroundLabel = new JLabel();
    JButton firstButton = new JButton();
    JButton secondButton = new JButton();
    JButton thirdButton = new JButton();
    private Hashtable strings;
    /**
     * Cached by getInstance; close sets it back to null so the next call builds a fresh dialog.
     */
    private static MailListDialog instance;

    private MailListDialog() {
        this(null, "", false);
    }

    private void beginUpdate() {
        busy = true;
    }

    private void endUpdate() {
        busy = false;
    }

    /**
     * Creates the dialog lazily as a modal child of the main frame and reuses it until close
     * clears the cache.
     */
    public static MailListDialog getInstance() {
        if (instance == null) {
            instance = new MailListDialog(MainFrame.getInstance(), decode(""), true);
        }
        return instance;
    }

    /**
     * Resetting the static instance after dispose is what lets getInstance build a new dialog,
     * with a new table, next time.
     */
    public void close() {
        MainFrame.getInstance();
        MainFrame.clearActiveDialog();
        dispose();
        instance = null;
    }

    /**
     * The post-processor is added before super.show because a modal dialog's show blocks until it
     * is hidden; added afterwards, it would only apply after closing.
     */
    public void show() {
        
        focusManager.addKeyEventPostProcessor(keyFilter);
        super.show();
    }

    public void hide() {
        
        focusManager.removeKeyEventPostProcessor(keyFilter);
        super.hide();
    }

    public MailListDialog(Frame owner, String title, boolean modal) {
        super(owner, title, modal);
        
        setBackground(new Color(231, 225, 239));
        String separator = File.separator;
        String path = PostMaster.serviceName + separator + decode("") + separator;
        new ImageIcon(path + decode(""));
        
        // Any exception while building the components is only printed, so the dialog can still be
        // returned with some controls missing.
        try {
            initComponents();
            pack();
        } catch (Exception exception1) {
            
            exception1.printStackTrace();
            if (MainFrame.debugFlag != 0) {
            }

        }

    }

    /**
     * Places every control with absolute bounds on a null-layout panel and locks the dialog to 585
     * by 252 pixels. The first button toggles the check column, the second deletes and the third
     * archives. The method ends with refresh, which builds the table.
     */
    void initComponents() throws Exception {

        strings = this.store.getLangResources();
        this.setSize(585, 252);
        this.setModal(true);
        this.setResizable(false);
        this.addWindowListener(new CloseWindowListener(this));
        this.addWindowListener(new CloseWindowListener(this));
        this.addComponentListener(new DialogResizeListener(this));
        this.addKeyListener(new DialogKeyListener(this));
        panel.setLayout(null);
        scrollPane.getViewport().setBackground(Color.white);
        scrollPane.setBorder(null);
        scrollPane.setBounds(new Rectangle(5, 8, 567, 180));
        panel.setBackground(new Color(231, 225, 239));
        infoLabel.setFont(new Font(decode(""), Font.BOLD, 11));
        infoLabel.setForeground(Color.black);
        infoLabel.setText(decode(""));
        infoLabel.setBounds(new Rectangle(131, 199, 95, 20));
        sortBox.setBackground(Color.white);
        sortBox.setBounds(new Rectangle(228, 198, 109, 22));
        backgroundLabel.setIcon(new ImageIcon(iconPath + decode("")));
        backgroundLabel.setBounds(new Rectangle(-1, 0, 584, 228));

        firstButton.setFont(new Font(decode(""), Font.BOLD, 11));
        firstButton.setForeground(Color.white);
        firstButton.setBorder(null);
        firstButton.setBorderPainted(false);
        firstButton.setHorizontalTextPosition(JButton.CENTER);
        firstButton.setDisabledIcon(new ImageIcon(iconPath + decode("")));
        secondButton.setDisabledIcon(new ImageIcon(iconPath + decode("")));
        thirdButton.setDisabledIcon(new ImageIcon(iconPath + decode("")));
        firstButton.setIcon(new ImageIcon(iconPath + decode("")));
        firstButton.setText(decode(""));
        firstButton.setBounds(new Rectangle(24, 197, 70, 25));
        firstButton.addActionListener(new MailListToggleHandler(this));
        secondButton.setFont(new Font(decode(""), Font.BOLD, 11));
        secondButton.setForeground(Color.white);
        secondButton.setBorder(null);
        secondButton.setBorderPainted(false);
        secondButton.setHorizontalTextPosition(JButton.CENTER);
        secondButton.setIcon(new ImageIcon(iconPath + decode("")));
        secondButton.setText(decode(""));
        secondButton.setBounds(new Rectangle(354, 197, 70, 25));
        firstButton.setPressedIcon(
            new ImageIcon(iconPath + decode("")));
        firstButton.setRolloverIcon(
            new ImageIcon(iconPath + decode("")));
        secondButton.setPressedIcon(
            new ImageIcon(iconPath + decode("")));
        secondButton.setRolloverIcon(
            new ImageIcon(iconPath + decode("")));
        thirdButton.setPressedIcon(
            new ImageIcon(iconPath + decode("")));
        thirdButton.setRolloverIcon(
            new ImageIcon(iconPath + decode("")));
        secondButton.addActionListener(new MailListDeleteHandler(this));
        thirdButton.setFont(new Font(decode(""), Font.BOLD, 11));
        thirdButton.setForeground(Color.white);
        thirdButton.setBorder(null);
        thirdButton.setBorderPainted(false);
        thirdButton.setHorizontalTextPosition(JButton.CENTER);
        thirdButton.setIcon(new ImageIcon(iconPath + decode("")));
        thirdButton.setText(decode(""));
        thirdButton.setBounds(new Rectangle(481, 197, 70, 25));
        thirdButton.addActionListener(new MailListArchiveHandler(this));
        getContentPane().add(panel);
        panel.add(scrollPane, (Object) null);
        panel.add(sortBox, (Object) null);
        panel.add(infoLabel, (Object) null);
        panel.add(secondButton, (Object) null);
        panel.add(firstButton, (Object) null);
        panel.add(thirdButton, (Object) null);
        // Added last, so it has the highest index and is painted beneath every other control on
        // the panel.
        panel.add(backgroundLabel, (Object) null);

        // Add combobox entries
        sortBox.addItem(store.secondSortLabel);
        // The selected label is read only by deleteSelected, which passes it to the store's
        // setSortMode.
        sortBox.addItem(store.thirdSortLabel);
        sortBox.addItem(store.fourthSortLabel);

        // Update mail listing
        refresh();

    }

    /* Rebuild the table and update the buttons 
     */
    public void refresh() {

        // Holds the busy state first, then the row count
        int isBusy = this.busy ? 1 : 0;
        // With debugFlag zero, a busy dialog skips the rebuild. Otherwise the store is reset, and
        // a new model and JTable, each with fresh mouse listeners, replace the view in the scroll
        // pane's viewport.
        if (MainFrame.debugFlag == 0) {
            if (isBusy != 0) {
                return;
            }

            this.store.reset();
            this.tableModel = null;
            this.table = null;
            this.tableModel = new RecordTableModel(this);        
            this.table = new JTable(this.tableModel);
            this.table.addMouseListener(new TableMouseListener(this));
            this.table.getTableHeader().addMouseListener(new TableHeaderMouseListener(this));
            this.setColumnWidths(this.table, tableModel);
            this.scrollPane.getViewport().add(this.table, (Object) null);

            // For example, a store yielding 3 rows gives rowCount 3 and enables all three buttons;
            // 0 rows disables them.
            isBusy = tableModel.getRowCount();
        }

        int rowCount = isBusy;

        // Enable buttons if list has items
        if (MainFrame.debugFlag == 0) {
            if (rowCount != 0) {
                firstButton.setEnabled(true);
                secondButton.setEnabled(true);
                thirdButton.setEnabled(true);
            } else {
                firstButton.setEnabled(false);
                secondButton.setEnabled(false);
                thirdButton.setEnabled(false);
                if (MainFrame.debugFlag != 0) {
                    firstButton.setEnabled(true);
                    secondButton.setEnabled(true);
                    thirdButton.setEnabled(true);

                }

            }

        } else {
            // With debugFlag nonzero, only the third button is enabled here; the other two keep
            // their earlier state.
            thirdButton.setEnabled(true);
        }

        // Forcing the flag false sends the following toggleSelection down its uncheck branch. A
        // rebuilt table therefore starts with every row unchecked, and the next press of the first
        // button checks them all.
        selectAllPending = false;
        this.toggleSelection();
    }

    // Set preferred column widths
    private void setColumnWidths(JTable table, RecordTableModel model) {

        // Assumes the model has at least seven columns, since getColumn throws for a missing
        // index.
        table.getColumnModel().getColumn(0).setPreferredWidth(20);
        table.getColumnModel().getColumn(1).setPreferredWidth(55);
        table.getColumnModel().getColumn(2).setPreferredWidth(200);
        table.getColumnModel().getColumn(3).setPreferredWidth(200);
        table.getColumnModel().getColumn(4).setPreferredWidth(150);
        table.getColumnModel().getColumn(5).setPreferredWidth(50);
        table.getColumnModel().getColumn(6).setPreferredWidth(110);

    }

    /**
     * The X position maps to a view column and then to a model column, so the right column name is
     * used even after columns are dragged into another order.
     */
    void onHeaderClicked(MouseEvent event) {

        int columnID = this.table.getColumnModel().getColumnIndexAtX(event.getX());
        int modelID = this.table.convertColumnIndexToModel(columnID);
        // A click on the check-box column (model index 0) leaves the filter unchanged and reaches
        // only the empty onUpdate.
        if (modelID != 0) {
            
            String columnName = this.tableModel.getColumnName(modelID);
            this.store.setFilter(columnName);
            this.refresh();
            this.repaint();
            if (MainFrame.debugFlag == 0) {
                return;
            }

        }

        this.onUpdate();

    }

    void onTableDoubleClicked(MouseEvent event) {


        // The non-short-circuit | evaluates both sides. With debugFlag zero, the store's display
        // text for the selected row appears only when the selected cell is outside the check-box
        // column.
        if (MainFrame.debugFlag != 0 | this.table.getSelectedColumn() != 0) {
            
            String message = this.store.getDisplayEntry(this.table.getSelectedRow());
            Dialogs.showInfoAt(MainFrame.getInstance(), message, decode(""), -1);

        }

    }

    private String getSelectedItemText() {
        // The three entries added in initComponents leave the first one selected, so a selection
        // exists.
        return sortBox.getSelectedItem().toString();
    }

    void onUpdate() {

    }

    void onResized(ComponentEvent event) {
        // Restores the fixed size after any resize, keeping the absolute bounds aligned.
        this.setSize(585, 252);
    }

    void onWindowClosing(WindowEvent event) {
        MainFrame.getInstance();
        MainFrame.clearActiveDialog();
        this.close();
    }

    void onKeyPressed(KeyEvent event) {

        // 27 is the Escape key code.
        if (event.getKeyCode() == 27) {
            this.hide();
            MainFrame.getInstance();
            MainFrame.clearActiveDialog();
            this.dispose();

        }

    }

    void onToggleSelection(ActionEvent event) {
        this.toggleSelection();
    }

    /* Toggle selection */
    void toggleSelection() {

        // With debugFlag zero, a pending select-all checks every row, updates the button text and
        // returns. Otherwise, and whenever debugFlag is nonzero, every row is unchecked and the
        // next call will select all.
        if (MainFrame.debugFlag == 0) {
            if (this.selectAllPending) {
                // Check every row
                firstButton.setText(decode(""));
                for (int row = 0; row < this.table.getRowCount(); row++) {
                    this.table.setValueAt(new Boolean(true), row, 0);
                }
                this.selectAllPending = false;
                return;
            }

            firstButton.setText(decode(""));
        }

        // Uncheck every row
        for (int row = 0; row < this.table.getRowCount(); row++) {
            this.table.setValueAt(new Boolean(false), row, 0);
        }
        this.selectAllPending = true;

    }

    /* Delete selected */
    void deleteSelected(ActionEvent event) {

        // endUpdate is called on both exit paths, before the final refresh.
        this.beginUpdate();
        // Set sort mode
        this.store.setSortMode(this.getSelectedItemText());

        // Collect the checked rows
        boolean[] selected = new boolean[this.table.getRowCount()];
        boolean anySelected = false;
        for (int row = 0; row < this.table.getRowCount(); row++) {
            boolean checked = (Boolean) this.table.getValueAt(row, 0);
            if (checked) {
                anySelected = true;
            }
            selected[row] = checked;
        }

        if (!anySelected) {
            Dialogs.showWarningFrom(MainFrame.getInstance(), (String) this.strings.get(decode("")));
            this.endUpdate();
            return;
        }

        boolean failed = false;
        // A ProcessException on one row marks the batch failed but does not stop the remaining
        // rows, and one warning follows the loop. For example, with rows 0 and 2 checked and row 0
        // failing, row 2 is still processed.
        for (int row = 0; row < selected.length; row++) {
            try {
                if (selected[row]) {
                    this.store.deleteMessage(row);
                }
            } catch (ProcessException exception) {
                failed = true;
                if (PMConf.debugEnabled) {
                    exception.printStackTrace();
                }
            }
        }

        if (failed) {
            Dialogs.showWarningAt(MainFrame.getInstance(),
                    (String) this.strings.get(decode("")),
                    (String) this.strings.get(decode("")), 0);
        }

        // The flag must be cleared before refresh, or refresh would return without rebuilding.
        this.endUpdate();
        this.refresh();
        this.repaint();

    }

    /* Archive selected */
    void archiveSelected(ActionEvent event) {

        // Same flow as deleteSelected, except that no sort mode is set and each checked row index
        // goes to the store's openMessage.
        this.beginUpdate();

        // Collect the checked rows
        boolean[] selected = new boolean[this.table.getRowCount()];
        boolean anySelected = false;
        for (int row = 0; row < this.table.getRowCount(); row++) {
            boolean checked = (Boolean) this.table.getValueAt(row, 0);
            if (checked) {
                anySelected = true;
            }
            selected[row] = checked;
        }

        if (!anySelected) {
            Dialogs.showWarningFrom(MainFrame.getInstance(), (String) this.strings.get(decode("")));
            this.endUpdate();
            return;
        }

        boolean failed = false;
        for (int row = 0; row < selected.length; row++) {
            try {
                if (selected[row]) {
                    this.store.openMessage(row);
                }
            } catch (ProcessException exception) {
                failed = true;
                if (PMConf.debugEnabled) {
                    exception.printStackTrace();
                }
            }
        }

        if (failed) {
            Dialogs.showWarningAt(MainFrame.getInstance(),
                    (String) this.strings.get(decode("")),
                    (String) this.strings.get(decode("")), 0);
        }

        this.endUpdate();
        this.refresh();
        this.repaint();

    }

    static MessageListModel getStore(MailListDialog dialog) {
        return dialog.store;
    }

	/**
	 * XORs each character with one of five values, chosen by its index modulo 5, so applying it
	 * twice returns the input. The length check returns an empty string before the do-while body
	 * would index position 0.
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
				decoded[x] ^= 0x34;
				break;
			case 1: 
				decoded[x] ^= 0x71;
				break;
			case 2: 
				decoded[x] ^= 0x01;
				break;
			case 3: 
				decoded[x] ^= 0x5E;
				break;
			default: 
				decoded[x] ^= 0x3C;
			}
			x++;
		} while (x < length);
		return new String(decoded);
    }
}
