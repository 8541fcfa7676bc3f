/*
 * Lets the user switch two options that are stored in an AccountSettings object. The live values
 * sit in two static fields of AccountSettingsPanel, which this dialog writes, so any code reading
 * them sees the result. loadSettings copies the stored values into those statics and then onto the
 * checkboxes. OK runs the opposite way: checkboxes to statics to settings, then saveStore and a
 * reload, before closing. Cancel, Escape and closing the window never touch the store. Checkbox
 * labels are looked up in the text map passed to the constructor. Showing, hiding and resizing
 * follow the same pattern as the options dialog.
 */
package postmaster.ui;

import java.awt.BorderLayout;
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

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import postmaster.client.PostMaster;

public class PreferencesDialog extends JDialog {
     String fileSeparator = File.separator;
     private String iconPath = new StringBuffer()
               .append(PostMaster.serviceName)
               .append(fileSeparator).append(xorDecode("")).append(fileSeparator)
               .toString();
    KeyboardFocusManager focusManager = KeyboardFocusManager
                .getCurrentKeyboardFocusManager();
    /**
     * Added to the focus manager in show and removed in hide, so it acts only while the dialog is
     * visible.
     */
    EscapeKeyDialogCloser keyFilter = new EscapeKeyDialogCloser(this);
    JPanel contentPanel = new JPanel();
    JCheckBox firstCheckBox = new JCheckBox();
    JCheckBox secondCheckBox = new JCheckBox();
    BorderLayout layout = new BorderLayout();
    /**
     * Stays null until the constructor creates it; every load and save goes through this one
     * object.
     */
    AccountSettings settings = null;
    /**
     * Lookup table for the checkbox labels. It is read only inside initComponents.
     */
    Hashtable texts = null;
    JLabel backgroundLabel = new JLabel();
    JButton okButton = new JButton();
    JButton cancelButton = new JButton();

    public void show() {

        this.focusManager.addKeyEventPostProcessor(this.keyFilter);
        super.show();
    }

    public void hide() {
        this.focusManager.removeKeyEventPostProcessor(this.keyFilter);
        super.hide();
    }

    public PreferencesDialog(Frame parent, String title, boolean modal
                          ,Hashtable entryMap) {
        super(parent, title, modal);
        // Must be set before initComponents, which reads the labels from it. The no-argument
        // constructor passes null, which makes the first lookup throw into the catch below.
        this.texts = entryMap;
        try {
            // Created inside the try, so if it throws, initComponents and pack are skipped.
            this.settings = new AccountSettings();
            initComponents();
            pack();
        } catch (Exception exception) {
            exception.printStackTrace();
            if (MainFrame.debugFlag != 0) {}
        }
    }

    public PreferencesDialog() {
        this(null, "", false, null);
    }

    void initComponents() throws Exception {
        this.addKeyListener(new PreferencesKeyListener(this));
        // The dialog ends up modal whatever flag the constructor received.
        this.setModal(true);
        this.setResizable(false);
        this.addWindowListener(new PreferencesCloseListener(this));
        this.addComponentListener(new ComponentResizeHandler(this));
        this.setSize(313, 150);
        this.setBackground(new Color(231,225,239));
        // The content pane's BorderLayout holds only contentPanel, and contentPanel's null layout
        // places each control by setBounds.
        this.contentPanel.setLayout(null);
        this.getContentPane().setLayout(this.layout);
        this.firstCheckBox.setOpaque(false);
        this.firstCheckBox.setBackground(new Color(231,225,239));
        this.firstCheckBox.setText(
              (String)this.texts.get(xorDecode("")));
        this.firstCheckBox.setFont(new Font(xorDecode(""), Font.PLAIN, 11));
        this.firstCheckBox.setBounds(new Rectangle(9, 24, 296, 18));
        this.secondCheckBox.setOpaque(false);
        this.secondCheckBox.setBackground(new Color(231, 225, 239));
        this.secondCheckBox.setText((String)this.texts.get(xorDecode("")));
        this.secondCheckBox.setFont(new Font(xorDecode(""), Font.PLAIN, 11));
        this.secondCheckBox.setBounds(new Rectangle(9, 50, 300, 21));
        this.contentPanel.setBackground(new Color(231, 225, 239));
        this.backgroundLabel.setIcon(new ImageIcon(new StringBuffer()
                                           .append(this.iconPath)
                                           .append(xorDecode("")).toString()));
        this.backgroundLabel.setBounds(new Rectangle(0, 0, 313, 135));
        this.okButton.setFont(new Font(xorDecode(""), Font.BOLD, 11));
        this.okButton.setForeground(Color.white);
        this.okButton.setBorder(null);
        this.okButton.setBorderPainted(false);
        // The value 0 equals SwingConstants.CENTER, so the text is centred over the button image.
        this.okButton.setHorizontalTextPosition(0);
        this.okButton.setIcon(new ImageIcon(new StringBuffer()
                                           .append(this.iconPath)
                                           .append(xorDecode("")).toString()));
        this.okButton.setPressedIcon(new ImageIcon(new StringBuffer()
                                          .append(this.iconPath)
                                           .append(xorDecode("")).toString()));
        this.okButton.setRolloverIcon(new ImageIcon(new StringBuffer()
                                         .append(this.iconPath)
                                          .append(xorDecode("")).toString()));
        this.okButton.setText(xorDecode(""));
        // OK at x 75 and cancel at x 153, each 70 wide, leave an 8-pixel gap between them (75 + 70
        // + 8 = 153).
        this.okButton.setBounds(new Rectangle(75, 89, 70, 25));
        this.okButton.addActionListener(new ActionRelay5(this));
        this.cancelButton.addActionListener(new ActionRelay6(this));
        this.cancelButton.setBounds(new Rectangle(153, 89, 70, 25));
        this.cancelButton.setText(xorDecode(""));
        this.cancelButton.setRolloverIcon(new ImageIcon(new StringBuffer()
                                          .append(this.iconPath)
                                                .append(xorDecode("")).toString()));
        this.cancelButton.setPressedIcon(new ImageIcon(new StringBuffer()
                                        .append(this.iconPath)
                                             .append(xorDecode("")).toString()));
        this.cancelButton.setIcon(new ImageIcon(new StringBuffer()
                                        .append(this.iconPath)
                                             .append(xorDecode("")).toString()));
        this.cancelButton.setHorizontalTextPosition(0);
        this.cancelButton.setBorderPainted(false);
        this.cancelButton.setBorder(null);
        this.cancelButton.setForeground(Color.white);
        this.cancelButton.setFont(new Font(xorDecode(""), Font.BOLD, 11));
        this.getContentPane().add(this.contentPanel
                , xorDecode(""));
        this.contentPanel.add(this.secondCheckBox, null);
        this.contentPanel.add(this.firstCheckBox, null);
        this.contentPanel.add(this.cancelButton, null);
        this.contentPanel.add(this.okButton, null);
        // Added last, so the background paints behind the checkboxes and buttons.
        this.contentPanel.add(this.backgroundLabel, null);
        // Runs after both checkboxes exist, so updateCheckBoxes has controls to set.
        this.loadSettings();
    }

    private void collectSettings() {
        // The second checkbox maps to autoSaveEnabled and the first to keepBackups;
        // updateCheckBoxes uses the same pairing in reverse.
        AccountSettingsPanel.autoSaveEnabled = this.secondCheckBox.isSelected();
        AccountSettingsPanel.keepBackups = this.firstCheckBox.isSelected();
    }

    private void updateCheckBoxes() {
        this.secondCheckBox.setSelected
               (AccountSettingsPanel.autoSaveEnabled);
        this.firstCheckBox.setSelected
               (AccountSettingsPanel.keepBackups);
    }

    private void loadSettings() {
      // The ready flag feeds autoSaveEnabled and the store-active flag feeds keepBackups, so they
      // reach the second and first checkbox.
      AccountSettingsPanel.autoSaveEnabled =
               this.settings.isReady();
        AccountSettingsPanel.keepBackups =
               this.settings.isStoreActive();
        this.updateCheckBoxes();
    }

    void onResized(ComponentEvent event) {
        // Restores the fixed 313 x 150 size after any resize.
        this.setSize(313, 150);
    }

    void onKeyPressed(KeyEvent event) {

        // Escape closes like cancel; checkbox changes are dropped.
        if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
            this.hide();
            MainFrame.getInstance();
            MainFrame.clearActiveDialog();
            this.dispose();
        }
    }
    
    void onOkClicked(ActionEvent event) {
        // The order matters. Checkbox states must reach the statics before they are copied into
        // settings. The reload after saveStore makes the statics and checkboxes show what settings
        // reports once saved.
        this.collectSettings();
        this.settings.setReady(AccountSettingsPanel.autoSaveEnabled);
        this.settings.setStoreActive(AccountSettingsPanel.keepBackups);
        this.settings.saveStore();    
        this.loadSettings();
        this.hide();
        MainFrame.getInstance();
        MainFrame.clearActiveDialog();
        this.dispose();
    }

    void onCancelClicked(ActionEvent event) {
        // collectSettings runs only on OK, so edits made in the checkboxes never reach the statics
        // here.
        this.hide();
        MainFrame.getInstance();
        MainFrame.clearActiveDialog();
        this.dispose();
    }

    void onWindowClosing(WindowEvent event) {
        // Closing from the frame clears MainFrame's active dialog and saves nothing.
        MainFrame.getInstance();
        MainFrame.clearActiveDialog();
    }

    /**
     * Decodes a string XOR-ed with a repeating five-value key.
     */
    private static String xorDecode(String source) {
        // Without this guard, the loop would write index 0 of an empty array before testing the
        // length.
        if (source.length() == 0) return source;
        final char[] chars = source.toCharArray();
        final int keyLength = chars.length;
        int index = 0;
        boolean finished = false;

        while (!finished) {
            int charValue;
            // Key slot is index % 5; for example, character 9 uses slot 4, the default branch.
            switch (index % 5) {
                case 0:
                    charValue = 7;
                    break;
                case 1:
                    charValue = 97;
                    break;
                case 2:
                    charValue = 64;
                    break;
                case 3:
                    charValue = 22;
                    break;
                default:
                    charValue = 103;
            }
            chars[index] ^= charValue;

            index++;
            // The loop stops once every character has been XOR-ed exactly once.
            finished = index == keyLength;
        }
        return new String(chars);
    }
}
