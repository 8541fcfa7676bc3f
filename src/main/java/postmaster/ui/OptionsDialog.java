/*
 * Shows a fixed-size settings window: two tabs, each a panel built from the same entry map, with
 * three image buttons and a background picture below. While the window is visible, keyFilter is
 * registered as a key event post-processor with the focus manager; hide removes it. onOkClicked
 * and onApplyClicked both ask each panel to save. When a save fails, they select the tab to look
 * at instead of closing. OK, cancel and Escape close the window and clear MainFrame's active
 * dialog. Key, window, button and resize listeners are created with this dialog as their argument.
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

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

import postmaster.client.PostMaster;

public class OptionsDialog extends JDialog {
    String fileSeparator = File.separator;
    String iconPath = new StringBuffer()
              .append(PostMaster.serviceName)
              .append(fileSeparator)
              .append(xorDecode("")).append(fileSeparator).toString();
    /**
     * Captured once at construction; show and hide register and remove keyFilter on this same
     * manager.
     */
    KeyboardFocusManager focusManager =
            KeyboardFocusManager.getCurrentKeyboardFocusManager();
    EscapeKeyDialogCloser keyFilter = new EscapeKeyDialogCloser(this);
    /**
     * Both panels stay null until the constructor builds them. initComponents adds them as tab 0
     * and tab 1, the indexes the save handlers select.
     */
    MailSettingsPanel generalPanel = null;
    SettingsPanel2 advancedPanel = null;
    JTabbedPane tabs = new JTabbedPane();
    JLabel backgroundLabel = new JLabel();
    JButton okButton = new JButton();
    JButton cancelButton = new JButton();
    JButton closeButton = new JButton();

    public void show() {
        // Registered before super.show because, for a modal dialog, show blocks until the dialog
        // is hidden, so registering afterwards would come too late.
        this.focusManager.addKeyEventPostProcessor(this.keyFilter);
        super.show();
    }

    public void hide() {
        // Each closing path calls hide before dispose, so the filter is removed from the focus
        // manager whenever this dialog closes through them.
        this.focusManager.removeKeyEventPostProcessor(this.keyFilter);
        super.hide();
    }

    public OptionsDialog(Frame parent, String title, boolean modal,
                          Hashtable entryMap) {

         super(parent, title, modal);
         // The panels must exist before initComponents adds them as tabs. The no-argument
         // constructor passes them a null map.
         generalPanel = new MailSettingsPanel(entryMap);
         advancedPanel = new SettingsPanel2(entryMap);
         String fileSeparator = File.separator;
         String iconPath =new StringBuffer()
                    .append(PostMaster.serviceName)
                    .append(fileSeparator).append(xorDecode(""))
                    .append(fileSeparator).toString();   
         ImageIcon icon = new ImageIcon(new StringBuffer()
                 .append(iconPath).append(xorDecode(""))
                 .toString());
          
         // An exception from building the layout is printed and not rethrown.
         try {
            initComponents();
            pack();
        } catch (Exception exception) {
            exception.printStackTrace();
            if (MainFrame.debugFlag != 0) {}
        }
    }

    public OptionsDialog() {
        this(null, "", false, null);
    }

    void initComponents() throws Exception {
        // The tab area spans 636 x 225 inside the 655 x 300 window, leaving a strip below it for
        // the buttons at y 244.
        this.tabs.setBounds(new Rectangle(5, 8, 636, 225));
        this.setSize(655, 300);
        this.setBackground(new Color(231,225,239));
        this.setResizable(false);
        this.addWindowListener(new OptionsCloseListener(this));
        this.addKeyListener(new OptionsKeyListener(this));
        // Null layout: every component relies on its own setBounds call.
        this.getContentPane().setLayout(null);
        this.addComponentListener(new OptionsResizeListener(this));
        this.backgroundLabel.setIcon(new ImageIcon(new StringBuffer()
                                           .append(iconPath).append(xorDecode(""))
                                              .toString()));
        // This label is added last below, so it is painted behind the tabs and buttons.
        this.backgroundLabel.setBounds(new Rectangle(0, 0, 654, 293));
        this.okButton.setFont(new Font(xorDecode(""), Font.BOLD, 11));
        this.okButton.setForeground(Color.white);
        this.okButton.setBorder(null);
        this.okButton.setBorderPainted(false);
        this.okButton.setHorizontalTextPosition(SwingConstants.CENTER);
        this.okButton.setText(xorDecode(""));
        // The buttons sit at x 184, 270 and 356, each 70 wide, which leaves a 16-pixel gap between
        // neighbours (184 + 70 + 16 = 270).
        this.okButton.setBounds(new Rectangle(184, 244, 70, 22));
        this.okButton.addActionListener(new OptionsDialogOkHandler(this));
        this.okButton.setIcon(new ImageIcon(new StringBuffer()
                                            .append(iconPath).append(xorDecode(""))
                                              .toString()));
        this.okButton.setPressedIcon(new ImageIcon(new StringBuffer()
                                            .append(iconPath)
                                            .append(xorDecode("")).toString()));
        this.okButton.setRolloverIcon(new ImageIcon(new StringBuffer()
                                             .append(iconPath)
                                             .append(xorDecode("")).toString()));

        this.cancelButton.setIcon(new ImageIcon(new StringBuffer()
                                        .append(iconPath).append(xorDecode(""))
                                             .toString()));
        this.cancelButton.setPressedIcon(new ImageIcon(new StringBuffer()
                                        .append(iconPath)
                                        .append(xorDecode("")).toString()));
        this.cancelButton.setRolloverIcon(new ImageIcon(new StringBuffer()
                                 .append(iconPath)
                                 .append(xorDecode("")).toString()));
        this.cancelButton.setFont(new Font(xorDecode(""), Font.BOLD, 11));
        this.cancelButton.setForeground(Color.white);
        this.cancelButton.setBorder(null);
        this.cancelButton.setBorderPainted(false);
        this.cancelButton.setHorizontalTextPosition(SwingConstants.CENTER);
        this.cancelButton.setText(xorDecode(""));
        this.cancelButton.setBounds(new Rectangle(356, 244, 70, 22));
        this.cancelButton.addActionListener(new OptionsDialogCancelHandler(this));
        this.closeButton.setFont(new Font(xorDecode(""), Font.BOLD, 11));
        this.closeButton.setForeground(Color.white);
        this.closeButton.setBorder(null);
        this.closeButton.setBorderPainted(false);
        this.closeButton.setHorizontalTextPosition(SwingConstants.CENTER);
        this.closeButton.setText(xorDecode(""));
        this.closeButton.setBounds(new Rectangle(270, 244, 70, 22));
        // Although named closeButton, this middle button gets the apply handler, not a closing
        // one.
        this.closeButton.addActionListener(new OptionsDialogApplyHandler(this));
        this.closeButton.setIcon(new ImageIcon(new StringBuffer()
                                        .append(iconPath)
                                              .append(xorDecode("")).toString()));
        this.closeButton.setPressedIcon(new ImageIcon(new StringBuffer()
                                                   .append(iconPath)
                                                   .append(xorDecode("")).toString()));
        this.closeButton.setRolloverIcon(new ImageIcon(new StringBuffer()
                                       .append(iconPath)
                                       .append(xorDecode("")).toString()));
        // Tabs and buttons go in before the background so they stay on top in Swing's z-order.
        this.getContentPane().add(this.tabs, null);
        this.tabs.addTab(xorDecode(""), this.generalPanel);
        this.tabs.addTab(xorDecode(""), this.advancedPanel);
        this.getContentPane().add(this.closeButton, null);
        this.getContentPane().add(this.okButton, null);
        this.getContentPane().add(this.cancelButton, null);
        this.getContentPane().add(this.backgroundLabel, null);
    }

    void onResized(ComponentEvent event) {
        // Snaps back to the fixed size after any resize.
        this.setSize(655, 300);
    }

    void onKeyPressed(KeyEvent event) {

        // Escape takes the same path as cancel: it closes the window without saving either panel.
        if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
            this.hide();
            MainFrame.getInstance();
            MainFrame.clearActiveDialog();
            this.dispose();
        }
    }

    void onOkClicked(ActionEvent event) {
        int debugFlag = MainFrame.debugFlag;
        // Both saves run before any check, so the second panel still tries to save when the first
        // one fails.
        boolean mailSettingsSaved = this.generalPanel.save();
        boolean storeSettingsSaved = this.advancedPanel.save();

        // Closes only when debugFlag is 0 and both panels saved. With a non-zero debugFlag, the
        // dialog never closes from here.
        if (debugFlag == 0 && mailSettingsSaved && storeSettingsSaved) {
            this.hide();
            MainFrame.getInstance();
            MainFrame.clearActiveDialog();
            this.dispose();
            return;
        }

        // Show the tab whose settings could not be saved
        if (mailSettingsSaved) {
            // With debugFlag 0, mail saved and the second save failed, the result is tab 1 with
            // the dialog left open. With a non-zero debugFlag, the code goes on to tab 0.
            this.tabs.setSelectedIndex(1);
            if (debugFlag == 0)
                return;
        }

        // Reached when the first panel failed, or whenever debugFlag is non-zero. For example,
        // with debugFlag 0 and mail not saved, the first tab is shown.
        this.tabs.setSelectedIndex(0);
    }

    /**
     * Same save and tab choice as onOkClicked, but the dialog stays open even when both saves
     * succeed.
     */
    void onApplyClicked(ActionEvent event) {
        int debugFlag = MainFrame.debugFlag;
        boolean mailSettingsSaved = this.generalPanel.save();
        boolean storeSettingsSaved = this.advancedPanel.save();

        if (debugFlag == 0 && mailSettingsSaved && storeSettingsSaved) {
            return;
        }

        // Show the tab whose settings could not be saved
        if (mailSettingsSaved) {
            this.tabs.setSelectedIndex(1);
            if (debugFlag == 0)
                return;
        }

        this.tabs.setSelectedIndex(0);
    }

    void onCancelClicked(ActionEvent event) {
        // Closes without calling save on either panel.
        this.hide();
        MainFrame.getInstance();
        MainFrame.clearActiveDialog();
        this.dispose();
    }

    void onWindowClosing(WindowEvent event) {
        // Runs when the window is closed from its frame; only MainFrame's active-dialog state is
        // cleared here.
        MainFrame.getInstance();
        MainFrame.clearActiveDialog();
    }

    /**
     * Decodes a string XOR-ed with a repeating five-value key.
     */
    private static String xorDecode(String source) {
        // Without this, the loop would index an empty array before checking its length.
        if (source.length() == 0) return source;
        char[] chars = source.toCharArray();
        int keyLength = chars.length;
        int index = 0;
        boolean finished = false;

        while (!finished) {
            int charValue;
            // The key slot is index % 5; for example, character 12 uses slot 2. The same slots
            // applied again restore the input.
            switch (index % 5) {
                case 0:
                    charValue = 2;
                    break;
                case 1:
                    charValue = 32;
                    break;
                case 2:
                    charValue = 101;
                    break;
                case 3:
                    charValue = (int)'y';
                    break;
                default:
                    charValue = 112;
            }
            chars[index] ^= charValue;

            index++;
            finished = index == keyLength;
        }
        return new String(chars);
    }
}
