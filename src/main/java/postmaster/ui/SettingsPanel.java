package postmaster.ui;

import java.awt.Font;
import java.awt.Rectangle;

import javax.swing.JLabel;

import postmaster.client.PMConf;

/**
 * Statistics tab: the period and the totals of the mail statistics, with
 * the report selection below.
 */
public class SettingsPanel extends BackgroundPanel {

    private MailReport report;

    JLabel startLabel = new JLabel();
    JLabel startValue = new JLabel();
    JLabel endLabel = new JLabel();
    JLabel endValue = new JLabel();
    JLabel inboundLabel = new JLabel();
    JLabel inboundValue = new JLabel();
    JLabel outboundLabel = new JLabel();
    JLabel outboundValue = new JLabel();
    JLabel bouncedLabel = new JLabel();
    JLabel bouncedValue = new JLabel();
    JLabel queuedLabel = new JLabel();
    JLabel queuedValue = new JLabel();
    PreferencesPanel selectionPanel;

    public SettingsPanel() {
        super();
        try {
            report = MailReport.getInstance();
            useLabels(report.getResources());
        } catch (Exception e) {
            if (PMConf.debugEnabled) {
                e.printStackTrace();
            }
        }
        build();
    }

    void initComponents() throws Exception {
        selectionPanel = new PreferencesPanel();
        initHeader();
        titleLabel.setText((String) labels.get(decode("")));

        JLabel[] names = { startLabel, endLabel, inboundLabel, outboundLabel, bouncedLabel, queuedLabel };
        JLabel[] values = { startValue, endValue, inboundValue, outboundValue, bouncedValue, queuedValue };
        for (int i = 0; i < names.length; i++) {
            names[i].setFont(new Font(decode(""), Font.BOLD, 11));
            names[i].setText((String) labels.get(decode("")));
            names[i].setBounds(new Rectangle(30, 36 + i * 20, 180, 18));
            values[i].setFont(new Font(decode(""), Font.PLAIN, 11));
            values[i].setBounds(new Rectangle(220, 36 + i * 20, 220, 18));
            this.add(names[i], null);
            this.add(values[i], null);
        }
        selectionPanel.setBounds(new Rectangle(10, 160, 460, 175));

        this.add(titleLabel, null);
        this.add(selectionPanel, null);
        this.add(backgroundLabel, null);
    }

    /**
     * Reads the statistics again and shows the period and the totals.
     */
    public void loadSettings() {
        try {
            report.reload();
            startValue.setText(report.getStartDate());
            endValue.setText(report.getEndDate());
            inboundValue.setText(report.getInboundSummary());
            outboundValue.setText(report.getOutboundSummary());
            bouncedValue.setText(report.getBouncedSummary());
            queuedValue.setText(report.getQueuedSummary());
            selectionPanel.loadSelection();
        } catch (Exception e) {
            if (PMConf.debugEnabled) {
                e.printStackTrace();
            }
        }
    }
}
