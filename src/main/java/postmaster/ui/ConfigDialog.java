package postmaster.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.util.Enumeration;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import postmaster.client.PMConf;

/**
 * Signature tab: chooses an account, shows whether its signature is added
 * automatically and its text, and stores both.
 */
public class ConfigDialog extends BackgroundPanel {

    private MailSettings settings;

    JLabel entryLabel = new JLabel();
    JComboBox entryCombo = new JComboBox();
    JCheckBox enabledCheck = new JCheckBox();
    JScrollPane valueScroll = new JScrollPane();
    JTextArea valueArea = new JTextArea();
    JButton okButton = new JButton();
    JButton refreshButton = new JButton();
    JButton reloadButton = new JButton();

    public ConfigDialog() {
        super();
        try {
            settings = MailSettings.getInstance();
            useLabels(settings.getLangResources());
        } catch (Exception e) {
            if (PMConf.debugEnabled) {
                e.printStackTrace();
            }
        }
        build();
    }

    void initComponents() throws Exception {
        initHeader();
        entryLabel.setFont(new Font(decode(""), Font.PLAIN, 11));
        entryLabel.setText((String) labels.get(decode("")));
        entryLabel.setBounds(new Rectangle(30, 40, 140, 20));
        entryCombo.setBackground(Color.white);
        entryCombo.setFont(new Font(decode(""), Font.PLAIN, 11));
        entryCombo.setBounds(new Rectangle(180, 40, 200, 22));
        enabledCheck.setOpaque(false);
        enabledCheck.setFont(new Font(decode(""), Font.PLAIN, 11));
        enabledCheck.setText((String) labels.get(decode("")));
        enabledCheck.setBounds(new Rectangle(28, 70, 300, 20));
        valueScroll.setBounds(new Rectangle(30, 98, 420, 190));
        valueArea.setFont(new Font(decode(""), Font.PLAIN, 11));
        valueArea.setLineWrap(true);
        valueArea.setWrapStyleWord(true);
        valueScroll.getViewport().add(valueArea, null);

        setupButton(okButton, new Rectangle(220, 300, 70, 25));
        okButton.addActionListener(new PrimaryActionForwarder(this));
        setupButton(refreshButton, new Rectangle(300, 300, 70, 25));
        refreshButton.addActionListener(new SecondaryActionForwarder(this));
        setupButton(reloadButton, new Rectangle(380, 300, 70, 25));
        reloadButton.addActionListener(new TertiaryActionForwarder(this));

        this.add(titleLabel, null);
        this.add(entryLabel, null);
        this.add(entryCombo, null);
        this.add(enabledCheck, null);
        this.add(valueScroll, null);
        this.add(okButton, null);
        this.add(refreshButton, null);
        this.add(reloadButton, null);
        this.add(backgroundLabel, null);

        loadEntries();
        entryCombo.addItemListener(new ItemStateForwarder(this));
    }

    /**
     * Fills the combo box with the account names, selects the default
     * account and shows its values.
     */
    private void loadEntries() {
        try {
            titleLabel.setText(settings.getLabelText());
            entryCombo.removeAllItems();
            Enumeration entries = settings.listEntries();
            while (entries.hasMoreElements()) {
                entryCombo.addItem(settings.getEntryName(entries.nextElement()));
            }
            String defaultName = settings.getDefaultValue();
            if (defaultName != null) {
                entryCombo.setSelectedItem(defaultName);
            }
            boolean enabled = settings.isFeatureEnabled();
            enabledCheck.setEnabled(enabled);
            valueArea.setEnabled(enabled);
            showEntry();
        } catch (Exception e) {
            if (PMConf.debugEnabled) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the values stored for the chosen account.
     */
    private void showEntry() {
        Object selected = entryCombo.getSelectedItem();
        if (selected == null) {
            enabledCheck.setSelected(false);
            valueArea.setText("");
            return;
        }
        String name = selected.toString();
        enabledCheck.setSelected(settings.removeEntry(name));
        valueArea.setText(settings.getEntryValue(name));
    }

    /**
     * Stores the values of the chosen account.
     */
    void onOk(ActionEvent e) {
        Object selected = entryCombo.getSelectedItem();
        if (selected == null) {
            return;
        }
        try {
            settings.updateEntry(selected.toString(), enabledCheck.isSelected(), valueArea.getText());
            Dialogs.showInfoFrom(MainFrame.getInstance(), (String) labels.get(decode("")));
        } catch (Exception ex) {
            Dialogs.showWarningFrom(MainFrame.getInstance(), ex.getMessage());
        }
        showEntry();
    }

    /**
     * Drops the edits and shows the stored values again.
     */
    void onRefresh(ActionEvent e) {
        showEntry();
    }

    /**
     * Reads the account list again.
     */
    void onReload(ActionEvent e) {
        loadEntries();
    }

    void onChoiceChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.SELECTED) {
            showEntry();
        }
    }
}
