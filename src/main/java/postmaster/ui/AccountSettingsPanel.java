package postmaster.ui;

import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import postmaster.client.PMConf;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.wpm.ValidationFailureException;

/**
 * Account settings tab: the default account or the fallback address, the
 * transfer host with its limits, and the buttons opening the mailbox,
 * transfer and store dialogs.
 */
public class AccountSettingsPanel extends BackgroundPanel {

    /**
     * Store flags edited through the preferences dialog.
     */
    static boolean autoSaveEnabled = false;
    static boolean keepBackups = false;

    private AccountSettings settings;

    ButtonGroup modeGroup = new ButtonGroup();
    JRadioButton remoteRadio = new JRadioButton();
    JRadioButton localRadio = new JRadioButton();
    JLabel nameLabel = new JLabel();
    JTextField nameField = new JTextField();
    JLabel addressLabel = new JLabel();
    JTextField addressField = new JTextField();
    JCheckBox advancedCheck = new JCheckBox();
    JLabel hostLabel = new JLabel();
    JTextField hostField = new JTextField();
    JLabel timeoutLabel = new JLabel();
    JTextField timeoutField = new JTextField();
    JLabel limitLabel = new JLabel();
    JTextField limitField = new JTextField();
    JCheckBox secureCheck = new JCheckBox();
    JButton optionsButton = new JButton();
    JButton programButton = new JButton();
    JButton preferencesButton = new JButton();
    JButton okButton = new JButton();
    JButton reloadButton = new JButton();

    public AccountSettingsPanel() {
        super();
        try {
            LangResourceWrapper bundle = PMConf.langWrapper;
            if (bundle == null) {
                bundle = new LangResourceWrapper(PMConf.langDict);
            }
            labels = bundle.getAllResourcesHash(decode(""));
        } catch (Exception e) {
            if (PMConf.debugEnabled) {
                e.printStackTrace();
            }
        }
        build();
    }

    void initComponents() throws Exception {
        initHeader();
        titleLabel.setText((String) labels.get(decode("")));

        modeGroup.add(remoteRadio);
        modeGroup.add(localRadio);
        remoteRadio.setOpaque(false);
        remoteRadio.setFont(new Font(decode(""), Font.BOLD, 11));
        remoteRadio.setText((String) labels.get(decode("")));
        remoteRadio.setBounds(new Rectangle(20, 36, 200, 20));
        remoteRadio.addItemListener(new ItemRelay1(this));
        localRadio.setOpaque(false);
        localRadio.setFont(new Font(decode(""), Font.BOLD, 11));
        localRadio.setText((String) labels.get(decode("")));
        localRadio.setBounds(new Rectangle(240, 36, 200, 20));
        localRadio.addItemListener(new ItemRelay2(this));

        placeField(nameLabel, nameField, 64);
        placeField(addressLabel, addressField, 90);

        advancedCheck.setOpaque(false);
        advancedCheck.setFont(new Font(decode(""), Font.BOLD, 11));
        advancedCheck.setText((String) labels.get(decode("")));
        advancedCheck.setBounds(new Rectangle(20, 122, 250, 20));
        advancedCheck.addItemListener(new ItemRelay3(this));

        placeField(hostLabel, hostField, 148);
        placeField(timeoutLabel, timeoutField, 174);
        placeField(limitLabel, limitField, 200);
        secureCheck.setOpaque(false);
        secureCheck.setFont(new Font(decode(""), Font.PLAIN, 11));
        secureCheck.setText((String) labels.get(decode("")));
        secureCheck.setBounds(new Rectangle(36, 226, 250, 20));

        setupButton(optionsButton, new Rectangle(30, 262, 120, 22));
        optionsButton.addActionListener(new AccountSettingsSmallDialogHandler(this));
        setupButton(programButton, new Rectangle(170, 262, 120, 22));
        programButton.addActionListener(new ActionRelay1(this));
        setupButton(preferencesButton, new Rectangle(310, 262, 120, 22));
        preferencesButton.addActionListener(new ActionRelay2(this));
        setupButton(okButton, new Rectangle(300, 300, 70, 25));
        okButton.addActionListener(new ActionRelay3(this));
        setupButton(reloadButton, new Rectangle(380, 300, 70, 25));
        reloadButton.addActionListener(new ActionRelay4(this));

        this.add(titleLabel, null);
        this.add(remoteRadio, null);
        this.add(localRadio, null);
        this.add(advancedCheck, null);
        this.add(secureCheck, null);
        this.add(optionsButton, null);
        this.add(programButton, null);
        this.add(preferencesButton, null);
        this.add(okButton, null);
        this.add(reloadButton, null);
        this.add(backgroundLabel, null);
    }

    private void placeField(JLabel label, JTextField field, int y) {
        label.setFont(new Font(decode(""), Font.PLAIN, 11));
        label.setText((String) labels.get(decode("")));
        label.setBounds(new Rectangle(36, y, 150, 20));
        field.setBounds(new Rectangle(190, y, 200, 21));
        this.add(label, null);
        this.add(field, null);
    }

    /**
     * Reads the account and transfer settings again and shows them.
     */
    public void reloadFolders() throws Exception {
        settings = new AccountSettings();
        boolean remote = settings.refreshAccounts();
        remoteRadio.setSelected(remote);
        localRadio.setSelected(!remote);
        nameField.setText(settings.getStoreName());
        addressField.setText(settings.getStoreKey());
        hostField.setText(settings.getTransferHost());
        timeoutField.setText(settings.getTransferTimeout());
        limitField.setText(settings.getTransferLimit());
        secureCheck.setSelected(settings.isTransferSecure());
        autoSaveEnabled = settings.isReady();
        keepBackups = settings.isStoreActive();
        updateFields();
    }

    private void updateFields() {
        nameField.setEnabled(remoteRadio.isSelected());
        addressField.setEnabled(localRadio.isSelected());
        boolean advanced = advancedCheck.isSelected();
        hostField.setEnabled(advanced);
        timeoutField.setEnabled(advanced);
        limitField.setEnabled(advanced);
        secureCheck.setEnabled(advanced);
    }

    /**
     * Opens the mailbox and store settings dialog.
     */
    void showSmallDialog(ActionEvent e) {
        OptionsDialog dialog = new OptionsDialog(MainFrame.getInstance(),
            (String) labels.get(decode("")), true, labels);
        DialogPlacer.centerDialogShow(dialog, MainFrame.getInstance());
    }

    /**
     * Opens the transfer program dialog.
     */
    void showMediumDialog(ActionEvent e) {
        ProgramDialog dialog = new ProgramDialog(MainFrame.getInstance(),
            (String) labels.get(decode("")), true, labels);
        DialogPlacer.centerDialogShow(dialog, MainFrame.getInstance());
    }

    /**
     * Opens the store preferences dialog.
     */
    void showLargeDialog(ActionEvent e) {
        PreferencesDialog dialog = new PreferencesDialog(MainFrame.getInstance(),
            (String) labels.get(decode("")), true, labels);
        DialogPlacer.centerDialogShow(dialog, MainFrame.getInstance());
    }

    /**
     * Stores the default account or the fallback address and, when the
     * advanced settings are on, the transfer settings.
     */
    void onOkClicked(ActionEvent e) {
        try {
            if (settings == null) {
                settings = new AccountSettings();
            }
            if (remoteRadio.isSelected()) {
                settings.addHost(nameField.getText().trim());
            } else {
                settings.setAddress(addressField.getText().trim());
            }
            settings.setMailboxFlag(remoteRadio.isSelected());
            if (advancedCheck.isSelected()) {
                settings.setTransferHost(hostField.getText().trim());
                settings.setTransferTimeout(timeoutField.getText().trim());
                settings.setTransferLimit(limitField.getText().trim());
                settings.setTransferSecure(secureCheck.isSelected());
            }
            settings.saveAll();
            reloadFolders();
            Dialogs.showInfoFrom(MainFrame.getInstance(), (String) labels.get(decode("")));
        } catch (ValidationFailureException vfe) {
            Dialogs.showWarningAt(MainFrame.getInstance(), vfe.getMessage(), decode(""), 0);
        } catch (Exception ex) {
            if (PMConf.debugEnabled) {
                ex.printStackTrace();
            }
        }
    }

    void onReloadClicked(ActionEvent e) {
        try {
            reloadFolders();
        } catch (Exception ex) {
            if (PMConf.debugEnabled) {
                ex.printStackTrace();
            }
        }
    }

    void onRemoteSelected(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.SELECTED) {
            updateFields();
        }
    }

    void onLocalSelected(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.SELECTED) {
            updateFields();
        }
    }

    void onAdvancedToggled(ItemEvent e) {
        updateFields();
    }
}
