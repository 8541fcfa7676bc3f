/*
 * Shows a fixed-size dialog of six check boxes and, when OK is confirmed, passes their states to
 * the shared AvacSettings instance through resetSelectedStats. The constructor loads a localized
 * resource table, then initComponents places labels, boxes and image buttons at absolute positions
 * and attaches forwarder listeners that are given this dialog. Each call to show clears every box
 * and refreshes the settings before the dialog appears, and registers an escape-key post-processor
 * that hide removes again. Every literal text, font name, resource key and image name is passed
 * through decodeString before use.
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
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import postmaster.client.PMConf;
import postmaster.client.PostMaster;
import postmaster.ui.EscapeKeyDialogCloser;
import postmaster.ui.Dialogs;
import postmaster.ui.MainFrame;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.log.Logger;

/**
 * <p/>
 * Title: SelectionDialog
 * </p>
 * <p/>
 * <p/>
 * Description: Dialog with check box options that are passed to the settings
 * on confirmation
 * </p>
 */
public class SelectionDialog extends JDialog {
    /**
     * One shared settings object from getInstance, so the choices made here reach the same
     * instance other code reads.
     */
    private AvacSettings settings = AvacSettings.getInstance();
    private Hashtable resources;
    String fileSeparator = File.separator;

    /**
     * Image folder under the service name, with the platform separator on both sides so image
     * names can be appended directly.
     */
    String imagePath = PostMaster.serviceName + fileSeparator + decodeString("") + fileSeparator;

    JLabel captionLabel = new JLabel();
    JLabel nameLabel = new JLabel();

    JCheckBox rightOptionBox = new JCheckBox();
    JCheckBox optionBox1 = new JCheckBox();
    JCheckBox optionBox2 = new JCheckBox();
    JCheckBox optionBox3 = new JCheckBox();
    JCheckBox optionBox4 = new JCheckBox();
    JCheckBox optionBox5 = new JCheckBox();

    /**
     * Captured once at construction; show adds the key post-processor to it and hide removes it,
     * so the processor is registered only while the dialog is visible.
     */
    KeyboardFocusManager focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
    EscapeKeyDialogCloser keyPostProcessor = new EscapeKeyDialogCloser(this);

    JLabel backgroundLabel = new JLabel();
    JButton okButton = new JButton();
    JButton cancelButton = new JButton();

    /**
     * SelectionDialog constructor
     *
     * @param parent Parent frame
     * @param title  Title string
     * @param modal  is JDialog modal
     */
    public SelectionDialog(Frame parent, String title, boolean modal) {
        super(parent, title, modal);
        // Picks the language source: the shared AvAcSettingsPanel wrapper when Logger.debugOut is
        // off, otherwise a new wrapper built from langConf unless test mode is on. Any exception
        // is printed only when PMConf.debugEnabled is set, and resources then stays unset.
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
        ImageIcon mainBackground = new ImageIcon(imagePath + decodeString(""));
        try {
            initComponents();
            pack();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public SelectionDialog() {
        this(null, "", false);
    }

    /**
     * Fills the components of the dialog
     *
     * @throws Exception
     */
    void initComponents() throws Exception {
        // The same 367 by 207 size is restored by resetSize, so both numbers must change together.
        this.setSize(367, 207);
        this.setResizable(false);

        captionLabel.setFont(new Font(decodeString(""), Font.BOLD, 11));
        captionLabel.setForeground(Color.black);
        captionLabel.setText((String) resources.get(decodeString("")));
        captionLabel.setBounds(new Rectangle(200, 19, 125, 21));
        this.getContentPane().setBackground(new Color(231, 225, 239));

        // The null layout below means every component is placed only by its setBounds rectangle.
        this.addComponentListener(new SelectionResizeForwarder(this));
        this.getContentPane().setLayout(null);

        // The name label heads the left column at x 23, and the caption label at x 200 heads the
        // right column holding rightOptionBox.
        nameLabel.setBounds(new Rectangle(23, 19, 125, 21));
        nameLabel.setFont(new Font(decodeString(""), Font.BOLD, 11));
        nameLabel.setForeground(Color.black);
        nameLabel.setText((String) resources.get(decodeString("")));

        // Non-opaque boxes let the background image painted behind them show through.
        rightOptionBox.setOpaque(false);
        rightOptionBox.setText((String) resources.get(decodeString("")));
        rightOptionBox.setFont(new Font(decodeString(""), Font.PLAIN, 11));
        rightOptionBox.setBounds(new Rectangle(213, 42, 131, 18));

        // Left-column boxes share x 33 and step down by about 23 pixels: 42, 65, 88, 110, 133.
        optionBox1.setBounds(new Rectangle(33, 42, 131, 18));
        optionBox1.setText((String) resources.get(decodeString("")));
        optionBox1.setFont(new Font(decodeString(""), Font.PLAIN, 11));
        optionBox1.setOpaque(false);

        optionBox2.setBounds(new Rectangle(33, 65, 131, 18));
        optionBox2.setText((String) resources.get(decodeString("")));
        optionBox2.setFont(new Font(decodeString(""), Font.PLAIN, 11));
        optionBox2.setOpaque(false);

        optionBox3.setBounds(new Rectangle(33, 88, 131, 18));
        optionBox3.setText((String) resources.get(decodeString("")));
        optionBox3.setFont(new Font(decodeString(""), Font.PLAIN, 11));
        optionBox3.setOpaque(false);

        optionBox4.setBounds(new Rectangle(33, 110, 131, 18));
        optionBox4.setText((String) resources.get(decodeString("")));
        optionBox4.setFont(new Font(decodeString(""), Font.PLAIN, 11));
        optionBox4.setOpaque(false);

        optionBox5.setBounds(new Rectangle(33, 133, 131, 18));
        optionBox5.setText((String) resources.get(decodeString("")));
        optionBox5.setFont(new Font(decodeString(""), Font.PLAIN, 11));
        optionBox5.setOpaque(false);

        // Background covers 364 by 186 from the origin, slightly inside the 367 by 207 window.
        backgroundLabel.setIcon(new ImageIcon(imagePath + decodeString("")));
        backgroundLabel.setBounds(new Rectangle(0, 0, 364, 186));

        okButton.setFont(new Font(decodeString(""), Font.BOLD, 11));
        okButton.setForeground(Color.white);
        // Without a border, only the normal, pressed and rollover images form the button, with the
        // text centered on top.
        okButton.setBorder(null);
        okButton.setBorderPainted(false);
        okButton.setHorizontalTextPosition(SwingConstants.CENTER);
        okButton.setIcon(new ImageIcon(imagePath + decodeString("")));
        okButton.setPressedIcon(new ImageIcon(imagePath + decodeString("")));
        okButton.setRolloverIcon(new ImageIcon(imagePath + decodeString("")));
        okButton.setText(decodeString(""));
        okButton.setBounds(new Rectangle(101, 151, 70, 25));
        okButton.addActionListener(new SelectionOkActionForwarder(this));

        cancelButton.addActionListener(new SelectionCancelActionForwarder(this));
        cancelButton.setBounds(new Rectangle(182, 150, 70, 25));
        cancelButton.setText(decodeString(""));
        cancelButton.setRolloverIcon(new ImageIcon(imagePath + decodeString("")));
        cancelButton.setPressedIcon(new ImageIcon(imagePath + decodeString("")));
        cancelButton.setIcon(new ImageIcon(imagePath + decodeString("")));
        cancelButton.setHorizontalTextPosition(SwingConstants.CENTER);
        cancelButton.setBorderPainted(false);
        cancelButton.setBorder(null);
        cancelButton.setForeground(Color.white);
        cancelButton.setFont(new Font(decodeString(""), Font.BOLD, 11));
        // With a null layout Swing paints components added earlier on top of later ones, so
        // backgroundLabel must stay the last one added or it would hide the controls.
        this.getContentPane().add(optionBox3, null);
        this.getContentPane().add(optionBox2, null);
        this.getContentPane().add(nameLabel, null);

        this.getContentPane().add(optionBox4, null);
        this.getContentPane().add(optionBox5, null);
        this.getContentPane().add(optionBox1, null);
        this.getContentPane().add(rightOptionBox, null);
        this.getContentPane().add(captionLabel, null);
        this.getContentPane().add(okButton, null);
        this.getContentPane().add(cancelButton, null);
        this.getContentPane().add(backgroundLabel, null);
    }

    /**
     * Method calls for JDialog show
     */
    public void show() {
        // Runs before super.show because for a modal dialog that call blocks until the dialog is
        // hidden, so the boxes start unchecked and the settings are refreshed each time.
        clearSelections();
        refreshSettings();
        focusManager.addKeyEventPostProcessor(keyPostProcessor);
        super.show();
    }

    /**
     * Method calls for JDialog hide
     */
    public void hide() {
        focusManager
                .removeKeyEventPostProcessor(keyPostProcessor);
        super.hide();
    }

    /**
     * Asks the settings for their resources
     */
    public void flushSettings() {
        // The returned value is not kept; only the call itself on the shared settings object
        // matters here.
        settings.getResources();
    }

    /**
     * Refreshes the settings through flushSettings
     */
    public void refreshSettings() {
        flushSettings();
    }

    /**
     * Clears the selections at all options
     */
    public void clearSelections() {
        // Resets all six boxes; called from show and after a confirmed or declined OK.
        optionBox1.setSelected(false);
        optionBox2.setSelected(false);
        optionBox3.setSelected(false);
        optionBox4.setSelected(false);
        optionBox5.setSelected(false);
        rightOptionBox.setSelected(false);
    }


    /**
     * Calls on resize of the dialog, restores its fixed size
     *
     * @param e ComponentEvent
     */
    void resetSize(ComponentEvent e) {
        // The event is ignored; any resize is undone by setting the fixed size again.
        this.setSize(367, 207);
    }

    /**
     * Calls on click the OK button
     *
     * @param ae
     */
    void onOkClicked(ActionEvent ae) {
        // With nothing checked, a warning is shown and the dialog stays open. Otherwise a question
        // is asked; only an answer of 0 passes the six states, in the order right box then boxes 1
        // to 5, to resetSelectedStats and shows an info message. Whatever the answer, the boxes
        // are cleared and the dialog is hidden and disposed.
        Object confirmBox = null;
        if (hasSelection()) {
            String question = ((String) resources.get(decodeString("")));
            if (Dialogs.askQuestionWithTitle(MainFrame
                    .getInstance(), question, decodeString("")) == 0) {
                settings.resetSelectedStats(rightOptionBox.isSelected(),
                        optionBox1.isSelected(),
                        optionBox2.isSelected(),
                        optionBox3.isSelected(),
                        optionBox4.isSelected(),
                        optionBox5.isSelected());
                Dialogs.showInfo((String) resources.get(decodeString("")));
            }
            clearSelections();
            hide();
            dispose();
        } else {
            Dialogs.showWarning((String) resources.get(decodeString("")));
        }
    }

    /**
     * Calls on click the Cancel button
     *
     * @param ae
     */
    void onCancelClicked(ActionEvent ae) {
        // Closes without touching the settings; the boxes are cleared again on the next show.
        hide();
        dispose();
    }

    /**
     * Checks whether user choose something
     *
     * @return true if user choose something, otherwise false
     */
    private boolean hasSelection() {
        // True as soon as any one of the six boxes is checked.
        if ((rightOptionBox.isSelected()) ||
                (optionBox1.isSelected()) ||
                (optionBox2.isSelected()) ||
                (optionBox3.isSelected()) ||
                (optionBox4.isSelected()) ||
                (optionBox5.isSelected())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Decodes an encoded string literal by XOR with a repeating key
     */
    private static String decodeString(String s) {
        // XORs each character with the key byte at index i modulo the key length, so the key
        // repeats every five characters; the output has the input's length, and applying the
        // method twice gives back the input.
        char[] src = s.toCharArray();
        byte[] keys = new byte[]
                {
                        (byte) 126,
                        (byte) 25,
                        (byte) 127,
                        (byte) 111,
                        (byte) 48,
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
