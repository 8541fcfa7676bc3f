/*
 * Builds a fixed-size dialog that shows mail-scanning counters in a grid of three columns
 * (incoming, outgoing and internal mail) by six count rows, plus an active-since row of wrapping
 * text. The constructor loads a table of localized strings, then lays out every component at
 * absolute coordinates, with the value cells left empty. Each call to show refreshes settings
 * through the AvacSettings singleton, copies the static StatsConf fields into those cells and
 * registers an Escape-key handler, which hide removes again. Resource keys, font names, the layout
 * constraint and image file names all pass through decodeString before use.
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
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

import postmaster.client.PMConf;
import postmaster.client.PostMaster;
import qlc.postmaster.plus.avac.StatsConf;
import postmaster.ui.EscapeKeyDialogCloser;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.log.Logger;

public class StatsDialog extends JDialog {

    String fileSeparator = File.separator;
    /**
     * Folder that every image in the dialog is loaded from: the service name, a separator, a
     * decoded folder name and a trailing separator, so callers only append a decoded file name.
     */
    String iconPath = PostMaster.serviceName + fileSeparator +
        decodeString("") + fileSeparator;
    /**
     * Shared settings instance; refreshSettings asks it to reload resources before each display of
     * the counters.
     */
    private AvacSettings refresher = AvacSettings.getInstance();
    /**
     * Localized texts for the row and column headings, keyed by decoded resource keys; filled once
     * in the constructor and read only by layoutComponents.
     */
    private Hashtable strings;

    /**
     * Panel with a null layout, so each child below must be given explicit bounds or it will not
     * appear.
     */
    JPanel panel = new JPanel();
    JLabel headerLabel = new JLabel();
    JLabel activeSinceLabel = new JLabel();
    JLabel scannedLabel = new JLabel();
    JLabel aclDeletedLabel = new JLabel();
    JLabel infectedLabel = new JLabel();
    JLabel cleanedLabel = new JLabel();
    JLabel quarantinedLabel = new JLabel();
    JLabel inmailHeader = new JLabel();
    JLabel outmailHeader = new JLabel();
    JLabel intrmailHeader = new JLabel();
    JLabel deletedLabel = new JLabel();
    JLabel intrmailAclDeleted = new JLabel();
    JLabel outmailAclDeleted = new JLabel();
    JLabel inmailAclDeleted = new JLabel();
    JLabel intrmailScanned = new JLabel();
    JLabel outmailScanned = new JLabel();
    JLabel inmailScanned = new JLabel();
    JLabel intrmailInfected = new JLabel();
    JLabel outmailInfected = new JLabel();
    JLabel inmailInfected = new JLabel();
    JLabel intrmailCleaned = new JLabel();
    JLabel outmailCleaned = new JLabel();
    JLabel inmailCleaned = new JLabel();
    JLabel intrmailQuarantined = new JLabel();
    JLabel outmailQuarantined = new JLabel();
    JLabel inmailQuarantined = new JLabel();
    JLabel intrmailDeleted = new JLabel();
    JLabel outmailDeleted = new JLabel();
    JLabel inmailDeleted = new JLabel();
    /**
     * The Escape handler is attached to the global focus manager only between show and hide, so it
     * acts on this dialog only while the dialog is visible.
     */
    KeyboardFocusManager focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
    EscapeKeyDialogCloser keyHandler = new EscapeKeyDialogCloser(this);
    /**
     * Holds the background image; it is added to the panel last so that it paints beneath every
     * other component.
     */
    JLabel backgroundLabel = new JLabel();
    JButton closeButton = new JButton();
    /**
     * Text areas rather than labels so that an active-since value can wrap onto a second line
     * inside its 30-pixel-high cell.
     */
    JTextArea intrmailActiveSince = new JTextArea();
    JTextArea outmailActiveSince = new JTextArea();
    JTextArea inmailActiveSince = new JTextArea();

    /**
     * Loads the localized strings first, because layoutComponents reads heading texts from that
     * table, and only then lays out and packs the dialog.
     */
    public StatsDialog(Frame frame, String title, boolean modal) {
        super(frame, title, modal);
        LangResourceWrapper langRw = null;
        // Test mode is copied once here so the choice below uses the value from the moment
        // construction began.
        boolean local_TEST = false;
        if(AvAcSettingsPanel.testMode)
            local_TEST = true;
        try {
            // The panel's shared language resources are reused unless debug output is on; in that
            // case, and whenever they are null, a new wrapper is built from the panel's language
            // configuration, except in test mode.
            if(!Logger.debugOut)
                langRw=AvAcSettingsPanel.langResources;
            if(!local_TEST){
                if(langRw==null) {
                    langRw = new LangResourceWrapper(AvAcSettingsPanel.langConf);
                }
            }
            // Fetches the whole table for one decoded resource group in a single call rather than
            // looking up each heading separately.
            strings = langRw.getAllResourcesHash(decodeString(""));

        }
        catch(Exception err){
            // Resource-loading failures are swallowed, and their stack trace is printed only when
            // debugging is enabled, so construction continues with whatever the strings field
            // holds.
            if(PMConf.debugEnabled)
                err.printStackTrace();
        }

        new ImageIcon(iconPath + decodeString(""));

        try {
            // Any exception from layout or packing is printed and the constructor still returns a
            // dialog.
            layoutComponents();
            pack();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Convenience form with no owner frame, an empty title and non-modal behaviour.
     */
    public StatsDialog() {
        this(null, "", false);
    }

    //Component initialization
    void layoutComponents() throws Exception  {
        boolean local_TEST = false;
        if(AvAcSettingsPanel.testMode)
            local_TEST = true;
        // 390 by 255 is the only size the dialog keeps; onComponentResized restores these same
        // numbers.
        setSize(390, 255);
        setResizable(false);
        panel.setLayout(null);
        // Heading cells use bold 11-point type and value cells plain 11-point type, both in a font
        // whose name is decoded at each use.
        headerLabel.setFont(new Font(decodeString(""), Font.BOLD, 11));
        headerLabel.setForeground(Color.black);
        headerLabel.setText((String) strings.get(decodeString("")));
        // Headings sit on the row at y 2; the left column starting near x 13 holds row titles, and
        // value rows follow at roughly 22-pixel steps, for example scanned at y 55, ACL-deleted at
        // 76 and infected at 98.
        headerLabel.setBounds(new Rectangle(16, 2, 94, 18));
        activeSinceLabel.setBounds(new Rectangle(13, 31, 93, 18));
        activeSinceLabel.setText((String) strings.get(decodeString("")));
        activeSinceLabel.setFont(new java.awt.Font(decodeString(""), java.awt.Font.PLAIN, 11));
        activeSinceLabel.setForeground(Color.black);
        scannedLabel.setBounds(new Rectangle(13, 55, 93, 18));
        scannedLabel.setText((String) strings.get(decodeString("")));
        scannedLabel.setFont(new java.awt.Font(decodeString(""), Font.BOLD, 11));
        scannedLabel.setForeground(Color.black);
        aclDeletedLabel.setBounds(new Rectangle(13, 76, 93, 18));
        aclDeletedLabel.setText((String) strings.get(decodeString("")));
        aclDeletedLabel.setFont(new java.awt.Font(decodeString(""), Font.BOLD, 11));
        aclDeletedLabel.setForeground(Color.black);
        infectedLabel.setBounds(new Rectangle(13, 98, 93, 18));
        infectedLabel.setText((String) strings.get(decodeString("")));
        infectedLabel.setFont(new java.awt.Font(decodeString(""), Font.BOLD, 11));
        infectedLabel.setForeground(Color.black);
        cleanedLabel.setBounds(new Rectangle(13, 120, 93, 18));
        cleanedLabel.setText((String) strings.get(decodeString("")));
        cleanedLabel.setFont(new java.awt.Font(decodeString(""), Font.BOLD, 11));
        cleanedLabel.setForeground(Color.black);

        quarantinedLabel.setBounds(new Rectangle(13, 143, 93, 18));
        quarantinedLabel.setText((String) strings.get(decodeString("")));
        quarantinedLabel.setFont(new java.awt.Font(decodeString(""), Font.BOLD, 11));
        quarantinedLabel.setForeground(Color.black);
        // Column headers: incoming starts at x 108, outgoing at 198 and internal at 292, each
        // centred over its column of values.
        inmailHeader.setBounds(new Rectangle(108, 2, 89, 18));
        inmailHeader.setText((String) strings.get(decodeString("")));
        inmailHeader.setFont(new java.awt.Font(decodeString(""), Font.BOLD, 11));
        inmailHeader.setForeground(Color.black);
        inmailHeader.setHorizontalAlignment(SwingConstants.CENTER);
        outmailHeader.setBounds(new Rectangle(198, 2, 93, 18));
        outmailHeader.setText((String) strings.get(decodeString("")));
        outmailHeader.setFont(new java.awt.Font(decodeString(""), Font.BOLD, 11));
        outmailHeader.setForeground(Color.black);
        outmailHeader.setHorizontalAlignment(SwingConstants.CENTER);
        intrmailHeader.setBounds(new Rectangle(292, 2, 93, 18));
        intrmailHeader.setText((String) strings.get(decodeString("")));
        intrmailHeader.setFont(new java.awt.Font(decodeString(""), Font.BOLD, 11));
        intrmailHeader.setForeground(Color.black);
        intrmailHeader.setHorizontalAlignment(SwingConstants.CENTER);
        deletedLabel.setBounds(new Rectangle(13, 165, 86, 18));
        deletedLabel.setText((String) strings.get(decodeString("")));
        deletedLabel.setFont(new java.awt.Font(decodeString(""), Font.BOLD, 11));
        deletedLabel.setForeground(Color.black);
        // Value cells start empty and stay so until updateStats fills them; internal-mail cells
        // start at x 291, outgoing at 204 and incoming at 112, each matching the column header
        // above it.
        intrmailAclDeleted.setHorizontalAlignment(SwingConstants.CENTER);
        intrmailAclDeleted.setFont(new java.awt.Font(decodeString(""), Font.PLAIN, 11));
        intrmailAclDeleted.setForeground(Color.black);
        intrmailAclDeleted.setText("");
        intrmailAclDeleted.setBounds(new Rectangle(291, 76, 93, 18));
        outmailAclDeleted.setHorizontalAlignment(SwingConstants.CENTER);
        outmailAclDeleted.setFont(new java.awt.Font(decodeString(""), Font.PLAIN, 11));
        outmailAclDeleted.setForeground(Color.black);
        outmailAclDeleted.setText("");
        outmailAclDeleted.setBounds(new Rectangle(204, 76, 93, 18));
        inmailAclDeleted.setHorizontalAlignment(SwingConstants.CENTER);
        inmailAclDeleted.setFont(new java.awt.Font(decodeString(""), Font.PLAIN, 11));
        inmailAclDeleted.setForeground(Color.black);
        inmailAclDeleted.setText("");
        inmailAclDeleted.setBounds(new Rectangle(112, 76, 89, 18));
        intrmailScanned.setHorizontalAlignment(SwingConstants.CENTER);
        intrmailScanned.setFont(new java.awt.Font(decodeString(""), Font.PLAIN, 11));
        intrmailScanned.setForeground(Color.black);
        intrmailScanned.setText("");
        intrmailScanned.setBounds(new Rectangle(291, 55, 93, 18));
        outmailScanned.setHorizontalAlignment(SwingConstants.CENTER);
        outmailScanned.setFont(new java.awt.Font(decodeString(""), Font.PLAIN, 11));
        outmailScanned.setForeground(Color.black);
        outmailScanned.setText("");
        outmailScanned.setBounds(new Rectangle(204, 55, 93, 18));
        inmailScanned.setHorizontalAlignment(SwingConstants.CENTER);
        inmailScanned.setFont(new java.awt.Font(decodeString(""), Font.PLAIN, 11));
        inmailScanned.setForeground(Color.black);
        inmailScanned.setText("");
        inmailScanned.setBounds(new Rectangle(112, 55, 89, 18));
        intrmailInfected.setHorizontalAlignment(SwingConstants.CENTER);
        intrmailInfected.setFont(new java.awt.Font(decodeString(""), Font.PLAIN, 11));
        intrmailInfected.setForeground(Color.black);
        intrmailInfected.setText("");
        // Value rows for infected, cleaned, quarantined and deleted sit two pixels below their row
        // titles (100 against 98, 122 against 120, and so on).
        intrmailInfected.setBounds(new Rectangle(291, 100, 93, 18));
        outmailInfected.setHorizontalAlignment(SwingConstants.CENTER);
        outmailInfected.setFont(new java.awt.Font(decodeString(""), Font.PLAIN, 11));
        outmailInfected.setForeground(Color.black);
        outmailInfected.setText("");
        outmailInfected.setBounds(new Rectangle(204, 100, 93, 18));
        inmailInfected.setHorizontalAlignment(SwingConstants.CENTER);
        inmailInfected.setFont(new java.awt.Font(decodeString(""), Font.PLAIN, 11));
        inmailInfected.setForeground(Color.black);
        inmailInfected.setText("");
        inmailInfected.setBounds(new Rectangle(112, 100, 89, 18));
        intrmailCleaned.setHorizontalAlignment(SwingConstants.CENTER);
        intrmailCleaned.setFont(new java.awt.Font(decodeString(""), Font.PLAIN, 11));
        intrmailCleaned.setForeground(Color.black);
        intrmailCleaned.setText("");
        intrmailCleaned.setBounds(new Rectangle(291, 122, 93, 18));
        outmailCleaned.setHorizontalAlignment(SwingConstants.CENTER);
        outmailCleaned.setFont(new java.awt.Font(decodeString(""), Font.PLAIN, 11));
        outmailCleaned.setForeground(Color.black);
        outmailCleaned.setText("");
        outmailCleaned.setBounds(new Rectangle(204, 122, 93, 18));
        inmailCleaned.setHorizontalAlignment(SwingConstants.CENTER);
        inmailCleaned.setFont(new java.awt.Font(decodeString(""), Font.PLAIN, 11));
        inmailCleaned.setForeground(Color.black);
        inmailCleaned.setText("");
        inmailCleaned.setBounds(new Rectangle(112, 122, 89, 18));
        intrmailQuarantined.setHorizontalAlignment(SwingConstants.CENTER);
        intrmailQuarantined.setFont(new java.awt.Font(decodeString(""), Font.PLAIN, 11));
        intrmailQuarantined.setForeground(Color.black);
        intrmailQuarantined.setText("");
        intrmailQuarantined.setBounds(new Rectangle(291, 145, 93, 18));
        outmailQuarantined.setHorizontalAlignment(SwingConstants.CENTER);
        outmailQuarantined.setFont(new java.awt.Font(decodeString(""), Font.PLAIN, 11));
        outmailQuarantined.setForeground(Color.black);
        outmailQuarantined.setText("");
        outmailQuarantined.setBounds(new Rectangle(204, 145, 93, 18));
        inmailQuarantined.setHorizontalAlignment(SwingConstants.CENTER);
        inmailQuarantined.setFont(new java.awt.Font(decodeString(""), Font.PLAIN, 11));
        inmailQuarantined.setForeground(Color.black);
        inmailQuarantined.setText("");
        inmailQuarantined.setBounds(new Rectangle(112, 145, 89, 18));
        intrmailDeleted.setHorizontalAlignment(SwingConstants.CENTER);
        intrmailDeleted.setFont(new java.awt.Font(decodeString(""), Font.PLAIN, 11));
        intrmailDeleted.setForeground(Color.black);
        intrmailDeleted.setText("");
        intrmailDeleted.setBounds(new Rectangle(291, 167, 93, 18));
        outmailDeleted.setHorizontalAlignment(SwingConstants.CENTER);
        outmailDeleted.setFont(new java.awt.Font(decodeString(""), Font.PLAIN, 11));
        outmailDeleted.setForeground(Color.black);
        outmailDeleted.setText("");
        outmailDeleted.setBounds(new Rectangle(204, 167, 93, 18));
        inmailDeleted.setHorizontalAlignment(SwingConstants.CENTER);
        inmailDeleted.setFont(new java.awt.Font(decodeString(""), Font.PLAIN, 11));
        inmailDeleted.setForeground(Color.black);
        inmailDeleted.setText("");
        inmailDeleted.setBounds(new Rectangle(112, 167, 89, 18));
        // The listener is handed this dialog so component events can reach it; onComponentResized
        // keeps the size fixed.
        this.addComponentListener(new ResizeRelayTwo(this));
        // The panel is made transparent on the next line so this lavender content-pane colour
        // shows wherever the background image does not cover.
        this.getContentPane().setBackground(new Color(231, 225, 239));
        panel.setOpaque(false);
        // Background image fills 386 by 229 pixels starting at y 1, just inside the fixed 390 by
        // 255 window.
        backgroundLabel.setIcon(new ImageIcon(iconPath + decodeString("")));
        backgroundLabel.setBounds(new Rectangle(0, 1, 386, 229));
        // Close button is 70 wide at x 158, so its centre at x 193 lies close to the middle of the
        // 390-pixel dialog.
        closeButton.setBounds(new Rectangle(158, 200, 70, 25));
        // Clicks are forwarded to this dialog, whose onCancel hides and disposes it.
        closeButton.addActionListener(new StatsCancelActionForwarder(this));
        closeButton.setText(decodeString(""));
        closeButton.setRolloverIcon(new ImageIcon(iconPath + decodeString("")));
        closeButton.setPressedIcon(new ImageIcon(iconPath + decodeString("")));
        closeButton.setIcon(new ImageIcon(iconPath + decodeString("")));
        // Button text is drawn centred over its image icon; border painting is turned off and the
        // border removed so only the image and white text show.
        closeButton.setHorizontalTextPosition(SwingConstants.CENTER);
        closeButton.setBorderPainted(false);
        closeButton.setBorder(null);
        closeButton.setForeground(Color.white);
        closeButton.setFont(new java.awt.Font(decodeString(""), Font.BOLD, 11));
        // Each active-since area is made to look like a label: wrapping at word boundaries,
        // transparent, borderless and read-only.
        intrmailActiveSince.setLineWrap(true);
        intrmailActiveSince.setWrapStyleWord(true);
        intrmailActiveSince.setOpaque(false);
        intrmailActiveSince.setBorder(null);
        intrmailActiveSince.setEditable(false);
        intrmailActiveSince.setFont(new java.awt.Font(decodeString(""), Font.PLAIN, 11));
        intrmailActiveSince.setBounds(new Rectangle(297, 23, 79, 30));
        outmailActiveSince.setBounds(new Rectangle(207, 23, 79, 30));
        outmailActiveSince.setWrapStyleWord(true);
        outmailActiveSince.setOpaque(false);
        outmailActiveSince.setBorder(null);
        outmailActiveSince.setEditable(false);
        outmailActiveSince.setFont(new java.awt.Font(decodeString(""), Font.PLAIN, 11));
        outmailActiveSince.setLineWrap(true);
        inmailActiveSince.setLineWrap(true);
        inmailActiveSince.setWrapStyleWord(true);
        inmailActiveSince.setOpaque(false);
        inmailActiveSince.setBorder(null);
        inmailActiveSince.setEditable(false);
        inmailActiveSince.setFont(new java.awt.Font(decodeString(""), Font.PLAIN, 11));
        inmailActiveSince.setBounds(new Rectangle(117, 23, 79, 30));
        // The panel becomes the dialog's single content child, added under a decoded layout
        // constraint.
        this.getContentPane().add(panel, decodeString(""));
        // With a null layout, components added earlier are drawn on top of those added later,
        // which is why backgroundLabel comes last.
        panel.add(intrmailHeader, null);
        panel.add(inmailHeader,null);
        panel.add(outmailHeader,null);
        panel.add(headerLabel, null);
        panel.add(quarantinedLabel, null);
        panel.add(activeSinceLabel,null);
        panel.add(infectedLabel,null);
        panel.add(cleanedLabel,null);
        panel.add(deletedLabel,null);
        panel.add(inmailInfected,null);
        panel.add(inmailCleaned,null);
        panel.add(inmailQuarantined,null);
        panel.add(inmailDeleted,null);
        panel.add(outmailInfected,null);
        panel.add(outmailCleaned,null);
        panel.add(outmailQuarantined,null);
        panel.add(outmailDeleted,null);
        panel.add(intrmailInfected,null);
        panel.add(intrmailCleaned,null);
        panel.add(intrmailQuarantined,null);
        panel.add(intrmailDeleted,null);
        panel.add(closeButton,null);
        panel.add(intrmailActiveSince,null);
        panel.add(outmailActiveSince,null);
        panel.add(inmailActiveSince,null);
        panel.add(aclDeletedLabel,null);
        panel.add(scannedLabel,null);
        panel.add(inmailAclDeleted,null);
        panel.add(inmailScanned,null);
        panel.add(outmailAclDeleted,null);
        panel.add(outmailScanned,null);
        panel.add(intrmailAclDeleted,null);
        panel.add(intrmailScanned,null);
        panel.add(backgroundLabel,null);
        // When PMConf.checked is set, testMode is replaced by the opposite of the value it had
        // when layout began.
        if(PMConf.checked)
            AvAcSettingsPanel.testMode=!local_TEST;
    }

    /**
     * Stats are filled in and the key handler registered before super.show, because for a modal
     * dialog that call does not return until the dialog is hidden.
     */
    public void show(){
        this.updateStats();
        focusManager.addKeyEventPostProcessor(keyHandler);
        super.show();
    }
    /**
     * Removes the Escape handler before hiding, so it is not left on the global focus manager
     * after the dialog closes.
     */
    public void hide(){
        focusManager.removeKeyEventPostProcessor(keyHandler);
        super.hide();
    }

    /**
     * Delegates to the shared AvacSettings instance and runs on every show, through updateStats.
     */
    public void refreshSettings(){
        refresher.getResources();
    }

    /**
     * Settings are refreshed first and the StatsConf fields read afterwards, so the cells show the
     * values present after the refresh.
     */
    public void updateStats(){
        this.refreshSettings();
        // Active-since values are copied as text; the counts below are turned into decimal
        // strings, for example a scanned count of 42 is shown as 42.
        inmailActiveSince.setText(StatsConf.inmail_activeSince);
        outmailActiveSince.setText(StatsConf.outmail_activeSince);
        intrmailActiveSince.setText(StatsConf.intrmail_activeSince);
        inmailAclDeleted.setText(new Integer(StatsConf.inmail_acl_del).toString());
        outmailAclDeleted.setText(new Integer(StatsConf.outmail_acl_del).toString());
        intrmailAclDeleted.setText(new Integer(StatsConf.intrmail_acl_del).toString());
        inmailScanned.setText(new Integer(StatsConf.inmail_scanned).toString());
        outmailScanned.setText(new Integer(StatsConf.outmail_scanned).toString());
        intrmailScanned.setText(new Integer(StatsConf.intrmail_scanned).toString());
        inmailInfected.setText(new Integer(StatsConf.inmail_infected).toString());
        outmailInfected.setText(new Integer(StatsConf.outmail_infected).toString());
        intrmailInfected.setText(new Integer(StatsConf.intrmail_infected).toString());
        inmailCleaned.setText(new Integer(StatsConf.inmail_cleaned).toString());
        outmailCleaned.setText(new Integer(StatsConf.outmail_cleaned).toString());
        intrmailCleaned.setText(new Integer(StatsConf.intrmail_cleaned).toString());
        inmailQuarantined.setText(new Integer(StatsConf.inmail_qtained).toString());
        outmailQuarantined.setText(new Integer(StatsConf.outmail_qtained).toString());
        intrmailQuarantined.setText(new Integer(StatsConf.intrmail_qtained).toString());
        inmailDeleted.setText(new Integer(StatsConf.inmail_deleted).toString());
        outmailDeleted.setText(new Integer(StatsConf.outmail_deleted).toString());
        intrmailDeleted.setText(new Integer(StatsConf.intrmail_deleted).toString());
    }

    /**
     * Forces the size back to 390 by 255 whenever a resize event arrives, keeping the absolute
     * layout aligned with the background image.
     */
    void onComponentResized(ComponentEvent e){
        setSize(390, 255);
    }

    /**
     * Hides before disposing, so the Escape handler is removed from the focus manager before the
     * window's resources are released.
     */
    void onCancel(ActionEvent e){
        this.hide();
        dispose();
    }

    /**
     * Behaves exactly as onCancel: hide, then dispose.
     */
    void onOk(ActionEvent e){
        this.hide();
        dispose();
    }

   // XOR-decodes a string with a rotating five-value key
   private static String decodeString(String encodedString) {
       // Works on a copy of the characters, so the argument string is left unchanged.
       char[] retarr = encodedString.toCharArray();
       int len = retarr.length;
       int key = 0;
       boolean i = true;
       // Walks every character once, with key serving as the character index; the loop flag turns
       // false only after the index reaches the length.
       while(i) {
            if(key < len) {
                // The XOR value depends only on the index modulo 5: indexes 0, 1, 2, 3 and 4 use
                // 29, 119, 114, 21 and 7, and the cycle repeats, so index 7 uses 114 because 7 mod
                // 5 is 2.
                switch (key%5) {
                    case (0) :
                        int retval;
                        retval = retarr[key] ^ 29;
                        retarr[key] = (char) retval;
                        break;
                    case (1) :
                        // Because XOR with the same value twice restores the original character,
                        // running this method on its own output returns the input.
                        retarr[key] = (char) (retarr[key] ^ 119);
                        break;
                    case (2) :
                        retarr[key] = (char) (retarr[key] ^ 114);
                        break;
                    case (3) :
                        retarr[key] = (char) (retarr[key] ^ 21);
                        break;
                    default :
                        retarr[key] = (char) (retarr[key] ^ 7);
                        break;
                }
                // Advancing the index before the next pass is what ends the loop once every
                // character has been processed.
                key++;
                i=true;
            }
            else {
                i = false;
            }
        }
        // Result has the same length as the input, since each character is replaced one for one.
        return new String(retarr);
    }
}
