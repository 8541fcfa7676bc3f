/*
 * Shows a fixed-size dialog with two settings tabs, a list panel and an alert configuration panel,
 * and OK, Apply and Cancel buttons. The constructor loads a localized resource table, gives it to
 * both panels, then initComponents places the tabs and image buttons at absolute positions with
 * forwarder listeners given this dialog. OK and Apply call both panels' save methods and, when a
 * save fails, select a tab by index, so the order the tabs are added in matters. The escape-key
 * post-processor is registered only between show and hide, and every literal passes through
 * decodeString.
 */
package qlc.postmaster.ui.avac;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.util.Hashtable;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

import postmaster.client.PMConf;
import postmaster.client.PostMaster;
import postmaster.ui.EscapeKeyDialogCloser;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.log.Logger;

/**
 * <p>Title: TabbedSettingsDialog</p>
 * <p/>
 * <p>Description: Dialog with two settings tabs </p>
 */
public class TabbedSettingsDialog extends JDialog {
    /**
     * Field copies used by initComponents; the constructor builds its own local copies with the
     * same expression.
     */
    String fileSeparator = File.separator;
    String imagePath = PostMaster.serviceName + fileSeparator + decodeString("") +
            fileSeparator;

    private Hashtable resources;

    /**
     * Captured once; show adds the key post-processor and hide removes it, keeping it registered
     * only while the dialog is visible.
     */
    KeyboardFocusManager focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();

    EscapeKeyDialogCloser keyPostProcessor = new EscapeKeyDialogCloser(this);


    public void show() {
        focusManager.addKeyEventPostProcessor(keyPostProcessor);
        super.show();
    }

    public void hide() {
        focusManager.removeKeyEventPostProcessor(keyPostProcessor);
        super.hide();
    }

    /**
     * Panels stay null until the constructor creates them, which must happen before initComponents
     * adds them as tabs.
     */
    JTabbedPane tabbedPane = new JTabbedPane();
    AlertSettingsPanel configPanel = null;
    SettingsPanel listPanel = null;

    JLabel backgroundLabel = new JLabel();
    JButton okButton = new JButton();
    JButton applyButton = new JButton();
    JButton cancelButton = new JButton();

    /**
     * Constructor of the dialog
     *
     * @param parent Parent frame
     * @param title  Title string
     * @param modal  Is JDialog modal
     */
    public TabbedSettingsDialog(Frame parent, String title, boolean modal) {
        super(parent, title, modal);
        // Chooses the shared AvAcSettingsPanel wrapper when Logger.debugOut is off, otherwise a
        // new wrapper from langConf unless test mode is on; exceptions print only with
        // PMConf.debugEnabled.
        boolean altMode = AvAcSettingsPanel.testMode;
        try {
            LangResourceWrapper alt = null;
            if (!Logger.debugOut) {
                alt = AvAcSettingsPanel.langResources;
            }
            if (!altMode) {
                if (alt == null) {
                    alt = new LangResourceWrapper(AvAcSettingsPanel.langConf);
                }
            }
            resources = alt.getAllResourcesHash(decodeString(""));
        } catch (Exception e) {
            if (PMConf.debugEnabled) {
                e.printStackTrace();
            }
        }
        // Both panels receive the same resource table, created before initComponents because
        // addTab needs them.
        configPanel = new AlertSettingsPanel(resources);
        listPanel = new SettingsPanel(resources);

        String fileSeparator = File.separator;
        String imagePath = PostMaster.serviceName + fileSeparator + decodeString("") +
                fileSeparator;
        ImageIcon mainBackground = new ImageIcon(imagePath + decodeString(""));
        try {
            initComponents();
            pack();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public TabbedSettingsDialog() {
        this(null, "", false);
    }

    /**
     * Fills the components of the dialog
     *
     * @throws Exception
     */
    void initComponents() throws Exception {
        // The same 420 by 270 size is restored by resetSize, so both must change together.
        this.setSize(420, 270);
        this.setResizable(false);
        this.getContentPane().setBackground(new Color(231, 225, 239));
        this.addComponentListener(new ResizeRelayOne(this));
        this.getContentPane().setLayout(null);

        tabbedPane.setBounds(new Rectangle(7, 8, 399, 200));
        // The list panel becomes tab index 0 and the configuration panel index 1; onOkClicked and
        // onApplyClicked select tabs by these numbers.
        tabbedPane.addTab((String) resources.get(decodeString("")),
                listPanel);
        tabbedPane.addTab((String)resources.get(
                decodeString("")),
                configPanel
        );
        backgroundLabel.setIcon(new ImageIcon(imagePath +
                decodeString("")));
        backgroundLabel.setBounds(new Rectangle(0, 0, 422, 270));
        okButton.setFont(new Font(decodeString(""), Font.BOLD, 11));
        okButton.setForeground(Color.white);
        okButton.setBorder(null);
        okButton.setBorderPainted(false);
        okButton.setHorizontalTextPosition(SwingConstants.CENTER);
        okButton.setIcon(new ImageIcon(imagePath +
                decodeString("")));
        okButton.setPressedIcon(new ImageIcon(imagePath +
                decodeString("")));
        okButton.setRolloverIcon(new ImageIcon(imagePath +
                decodeString("")));
        okButton.setText(decodeString(""));
        // Buttons share y 218 and a 70 by 22 size, spaced 97 pixels apart: OK at 93, Cancel at
        // 190, Apply at 287.
        okButton.setBounds(new Rectangle(93, 218, 70, 22));
        okButton.addActionListener(new TabbedOkActionForwarder(this));
        applyButton.setIcon(new ImageIcon(imagePath +
                decodeString("")));
        applyButton.setPressedIcon(new ImageIcon(imagePath +
                decodeString("")));
        applyButton.setRolloverIcon(new ImageIcon(imagePath +
                decodeString("")));
        applyButton.setFont(new Font(decodeString(""), Font.BOLD, 11));
        applyButton.setForeground(Color.white);
        applyButton.setBorder(null);
        applyButton.setBorderPainted(false);
        applyButton.setHorizontalTextPosition(SwingConstants.CENTER);
        applyButton.setText(decodeString(""));
        applyButton.setBounds(new Rectangle(287, 218, 70, 22));
        applyButton.addActionListener(new TabbedApplyActionForwarder(this));
        cancelButton.setFont(new Font(decodeString(""), Font.BOLD, 11));
        cancelButton.setForeground(Color.white);
        cancelButton.setBorder(null);
        cancelButton.setBorderPainted(false);
        cancelButton.setHorizontalTextPosition(SwingConstants.CENTER);
        cancelButton.setText(decodeString(""));
        cancelButton.setBounds(new Rectangle(190, 218, 70, 22));
        cancelButton.addActionListener(new TabbedCancelActionForwarder(this));
        cancelButton.setIcon(new ImageIcon(imagePath +
                decodeString("")));
        cancelButton.setPressedIcon(new ImageIcon(imagePath +
                decodeString("")));
        cancelButton.setRolloverIcon(new ImageIcon(imagePath +
                decodeString("")));
        this.getContentPane().add(tabbedPane, null);
        this.getContentPane().add(cancelButton, null);
        this.getContentPane().add(okButton, null);
        this.getContentPane().add(applyButton, null);
        // Added last so that, under Swing's null-layout painting order, the background image lies
        // behind the tabs and buttons.
        this.getContentPane().add(backgroundLabel, null);
    }

    /**
     * Calls on resize of the dialog, restores its fixed size
     *
     * @param e ComponentEvent
     */
    void resetSize(ComponentEvent e) {
        // The event is ignored; any resize is undone by restoring the fixed size.
        this.setSize(420, 270);
    }

    /**
     * Calls on click the OK button.
     * Saves both tabs; closes the dialog when both succeed, otherwise selects a tab.
     *
     * @param ae
     */
    void onOkClicked(ActionEvent ae) {
        boolean altMode = AvAcSettingsPanel.testMode;
        // Both saves run before any test, so the configuration panel is saved even when the list
        // panel fails. Outside test mode: both succeed, the dialog closes; only the list saved,
        // tab 1 is shown; the list failed, tab 0 is shown. In test mode the dialog stays open and
        // tab 0 ends selected.
        boolean listSaved = listPanel.save();
        boolean configSaved = configPanel.saveSettings();
        if (!altMode && listSaved && configSaved) {
            this.hide();
            this.dispose();
            return;
        }
        if (listSaved) {
            tabbedPane.setSelectedIndex(1);
            if (!altMode) {
                return;
            }
        }
        tabbedPane.setSelectedIndex(0);
    }

    /**
     * Calls on click the Apply button.
     * Saves both tabs; selects a tab when saving fails.
     *
     * @param ae
     */
    void onApplyClicked(ActionEvent ae) {
        boolean altMode = AvAcSettingsPanel.testMode;
        // Same decision as onOkClicked except that success leaves the dialog open.
        boolean listSaved = listPanel.save();
        boolean configSaved = configPanel.saveSettings();
        if (!altMode && listSaved && configSaved) {
            return;
        }
        if (listSaved) {
            tabbedPane.setSelectedIndex(1);
            if (!altMode) {
                return;
            }
        }
        tabbedPane.setSelectedIndex(0);
    }

    /**
     * Calls on click the Cancel button
     *
     * @param ae
     */
    void onCancelClicked(ActionEvent ae) {
        // Closes without calling either panel's save method.
        this.hide();
        this.dispose();
    }

    /**
     * Decodes an encoded string literal by XOR with a repeating key
     */
    private static String decodeString(String s) {
        // XORs each character with the key byte at index i modulo the key length; the result keeps
        // the input length, and a second call restores the input.
        char[] src = s.toCharArray();
        byte[] keys = new byte[]
                {
                        (byte) 96,
                        (byte) 127,
                        (byte) 108,
                        (byte) 102,
                        (byte) 91,
                };
        int i = 0;
        int len = src.length;
        while (i < len) {
            int keyIndex = i % keys.length;
            int k = (int) keys[keyIndex];
            src[i] = (char) (src[i] ^ k);
            i++;
        }
        return new String(src);
    }
}
