package postmaster.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;

import postmaster.client.PMConf;

/**
 * Main panel of the administration client: shows the transfer status and
 * the queue counts, sets the transfer state and opens the message list.
 */
public class OptionsPanel extends BackgroundPanel {

    private MailStatusInfo status;

    JLabel dateLabel = new JLabel();
    JLabel dateValue = new JLabel();
    JLabel sizeLabel = new JLabel();
    JLabel sizeValue = new JLabel();
    JLabel countALabel = new JLabel();
    JLabel countAValue = new JLabel();
    JLabel countBLabel = new JLabel();
    JLabel countBValue = new JLabel();
    JLabel countCLabel = new JLabel();
    JLabel countCValue = new JLabel();
    JLabel elapsedLabel = new JLabel();
    JLabel elapsedValue = new JLabel();
    JLabel totalLabel = new JLabel();
    JLabel totalValue = new JLabel();
    JLabel sentLabel = new JLabel();
    JLabel sentValue = new JLabel();
    JLabel failedLabel = new JLabel();
    JLabel failedValue = new JLabel();
    JLabel allLabel = new JLabel();
    JLabel allValue = new JLabel();
    JLabel stateLabel = new JLabel();
    JComboBox stateCombo = new JComboBox();
    JButton detailButton = new JButton();
    JButton reloadButton = new JButton();
    JButton saveButton = new JButton();

    public OptionsPanel() {
        super();
        try {
            status = MailStatusInfo.getInstance();
            useLabels(status.getResources());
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

        JLabel[] names = { dateLabel, sizeLabel, countALabel, countBLabel, countCLabel, elapsedLabel,
                           totalLabel, sentLabel, failedLabel, allLabel };
        JLabel[] values = { dateValue, sizeValue, countAValue, countBValue, countCValue, elapsedValue,
                            totalValue, sentValue, failedValue, allValue };
        for (int i = 0; i < names.length; i++) {
            names[i].setFont(new Font(decode(""), Font.BOLD, 11));
            names[i].setText((String) labels.get(decode("")));
            names[i].setBounds(new Rectangle(30, 40 + i * 22, 180, 20));
            values[i].setFont(new Font(decode(""), Font.PLAIN, 11));
            values[i].setBounds(new Rectangle(220, 40 + i * 22, 200, 20));
            this.add(names[i], null);
            this.add(values[i], null);
        }

        stateLabel.setFont(new Font(decode(""), Font.BOLD, 11));
        stateLabel.setText((String) labels.get(decode("")));
        stateLabel.setBounds(new Rectangle(30, 265, 180, 20));
        stateCombo.setBackground(Color.white);
        stateCombo.setFont(new Font(decode(""), Font.PLAIN, 11));
        stateCombo.setBounds(new Rectangle(220, 264, 150, 22));
        // one entry for each transfer state 1..5
        for (int i = 1; i <= 5; i++) {
            stateCombo.addItem(Integer.toString(i));
        }

        setupButton(saveButton, new Rectangle(380, 264, 70, 22));
        saveButton.addActionListener(new OptionsPanelSaveSelectionHandler(this));
        setupButton(detailButton, new Rectangle(220, 300, 70, 25));
        detailButton.addActionListener(new OptionsPanelDetailHandler(this));
        setupButton(reloadButton, new Rectangle(300, 300, 70, 25));
        reloadButton.addActionListener(new OptionsPanelReloadHandler(this));

        this.add(titleLabel, null);
        this.add(stateLabel, null);
        this.add(stateCombo, null);
        this.add(saveButton, null);
        this.add(detailButton, null);
        this.add(reloadButton, null);
        this.add(backgroundLabel, null);
    }

    /**
     * Reads the transfer status and the queue counts again and shows them.
     */
    public void refresh() {
        try {
            status.refreshStatus();
            status.refreshCounts();
            dateValue.setText(status.getLastDate());
            sizeValue.setText(status.getSizeText());
            countAValue.setText(status.getCountA());
            countBValue.setText(status.getCountB());
            countCValue.setText(status.getCountC());
            elapsedValue.setText(status.getElapsedText());
            totalValue.setText(status.getTotalText());
            sentValue.setText(status.getSentText());
            failedValue.setText(status.getFailedText());
            allValue.setText(status.getAllText());
            stateCombo.setSelectedIndex(status.getTransferState() - 1);
        } catch (Exception e) {
            if (PMConf.debugEnabled) {
                e.printStackTrace();
            }
            Dialogs.showWarningFrom(MainFrame.getInstance(), e.getMessage());
        }
    }

    /**
     * Opens the list of queued messages.
     */
    void openDetailDialog(ActionEvent e) {
        MailListDialog dialog = MailListDialog.getInstance();
        DialogPlacer.centerDialogShow(dialog, MainFrame.getInstance());
        refresh();
    }

    void onReload(ActionEvent e) {
        refresh();
    }

    /**
     * Sets the transfer state chosen in the combo box.
     */
    void saveSelection(ActionEvent e) {
        int index = stateCombo.getSelectedIndex();
        if (index == -1) {
            return;
        }
        try {
            status.setTransferState(index + 1);
        } catch (Exception ex) {
            Dialogs.showWarningFrom(MainFrame.getInstance(), ex.getMessage());
        }
        refresh();
    }
}
