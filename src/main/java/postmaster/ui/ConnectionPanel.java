package postmaster.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.event.AncestorEvent;

import postmaster.client.PMConf;

/**
 * Log files tab: shows the size of each log, empties a log on request and
 * opens the chosen log in the page viewer.
 */
public class ConnectionPanel extends BackgroundPanel {

    /**
     * Viewer slot of each log row, in row order (main, audit, debug,
     * access, error, trace, extra).
     */
    private static final int[] viewerSlots = { 50, 5, 10, 6, 30, 40, 20 };

    private ServerSettings settings;

    JLabel[] nameLabels = new JLabel[7];
    JLabel[] sizeLabels = new JLabel[7];
    JButton[] purgeButtons = new JButton[7];
    JComboBox logCombo = new JComboBox();
    JButton viewButton = new JButton();

    public ConnectionPanel() {
        super();
        try {
            settings = ServerSettings.getInstance();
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
        this.addAncestorListener(new AncestorRelay1(this));
        titleLabel.setText((String) labels.get(decode("")));

        for (int i = 0; i < 7; i++) {
            nameLabels[i] = new JLabel();
            nameLabels[i].setFont(new Font(decode(""), Font.BOLD, 11));
            nameLabels[i].setText((String) labels.get(decode("")));
            nameLabels[i].setBounds(new Rectangle(30, 40 + i * 30, 150, 20));
            sizeLabels[i] = new JLabel();
            sizeLabels[i].setFont(new Font(decode(""), Font.PLAIN, 11));
            sizeLabels[i].setHorizontalAlignment(SwingConstants.RIGHT);
            sizeLabels[i].setBounds(new Rectangle(190, 40 + i * 30, 100, 20));
            purgeButtons[i] = new JButton();
            setupButton(purgeButtons[i], new Rectangle(320, 39 + i * 30, 70, 22));
            // the rows are listed by number, their names may be equal
            logCombo.addItem(Integer.toString(i + 1));
            this.add(nameLabels[i], null);
            this.add(sizeLabels[i], null);
            this.add(purgeButtons[i], null);
        }
        purgeButtons[0].addActionListener(new ActionRelay21(this));
        viewButton.addActionListener(new ActionRelay22(this));
        purgeButtons[1].addActionListener(new ActionRelay23(this));
        purgeButtons[2].addActionListener(new ActionRelay24(this));
        purgeButtons[3].addActionListener(new ActionRelay25(this));
        purgeButtons[4].addActionListener(new ActionRelay26(this));
        purgeButtons[5].addActionListener(new ActionRelay27(this));
        purgeButtons[6].addActionListener(new ActionRelay28(this));

        logCombo.setBackground(Color.white);
        logCombo.setFont(new Font(decode(""), Font.PLAIN, 11));
        logCombo.setBounds(new Rectangle(30, 300, 160, 22));
        setupButton(viewButton, new Rectangle(200, 300, 70, 22));

        this.add(titleLabel, null);
        this.add(logCombo, null);
        this.add(viewButton, null);
        this.add(backgroundLabel, null);
    }

    /**
     * Reads the size of every log again.
     */
    public void refresh() {
        try {
            sizeLabels[0].setText(settings.getMainLogSize());
            sizeLabels[1].setText(settings.getAuditLogSize());
            sizeLabels[2].setText(settings.getDebugLogSize());
            sizeLabels[3].setText(settings.getAccessLogSize());
            sizeLabels[4].setText(settings.getErrorLogSize());
            sizeLabels[5].setText(settings.getTraceLogSize());
            sizeLabels[6].setText(settings.getExtraLogSize());
        } catch (Exception e) {
            if (PMConf.debugEnabled) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks before a log is emptied.
     */
    private boolean confirmPurge() {
        int answer = Dialogs.askQuestionWithTitle(MainFrame.getInstance(),
            (String) labels.get(decode("")), decode(""));
        return answer == 0;
    }

    void onFirstAction(ActionEvent e) {
        if (confirmPurge()) {
            settings.purgeMainLog();
            refresh();
        }
    }

    void onSecondAction(ActionEvent e) {
        if (confirmPurge()) {
            settings.purgeAuditLog();
            refresh();
        }
    }

    void onThirdAction(ActionEvent e) {
        if (confirmPurge()) {
            settings.purgeDebugLog();
            refresh();
        }
    }

    void onFourthAction(ActionEvent e) {
        if (confirmPurge()) {
            settings.purgeAccessLog();
            refresh();
        }
    }

    void onFifthAction(ActionEvent e) {
        if (confirmPurge()) {
            settings.purgeErrorLog();
            refresh();
        }
    }

    void onSixthAction(ActionEvent e) {
        if (confirmPurge()) {
            settings.purgeTraceLog();
            refresh();
        }
    }

    void onSeventhAction(ActionEvent e) {
        if (confirmPurge()) {
            settings.purgeExtraLog();
            refresh();
        }
    }

    /**
     * Opens the log chosen in the combo box in the page viewer.
     */
    void onEighthAction(ActionEvent e) {
        int index = logCombo.getSelectedIndex();
        if (index == -1) {
            return;
        }
        PageViewerDialog viewer = new PageViewerDialog(MainFrame.getInstance(),
            nameLabels[index].getText(), viewerSlots[index]);
        DialogPlacer.centerDialogShow(viewer, MainFrame.getInstance());
    }

    void onAncestorAdded(AncestorEvent e) {
        refresh();
    }
}
