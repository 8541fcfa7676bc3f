package postmaster.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.io.File;
import java.util.Hashtable;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import postmaster.client.PMConf;
import postmaster.client.PostMaster;

/**
 * Statistics tab: the period and the totals of the mail statistics, with
 * the report selection below.
 */
public class SettingsPanel extends JPanel {

    String separator = File.separator;
    private String iconPath = PostMaster.serviceName + separator + decode("") + separator;

    private MailReport report;
    private Hashtable labels = new Hashtable();

    JLabel titleLabel = new JLabel();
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
    JLabel backgroundLabel = new JLabel();

    public SettingsPanel() {
        super();
        try {
            report = MailReport.getInstance();
            if (report.getResources() != null) {
                labels = report.getResources();
            }
        } catch (Exception e) {
            if (PMConf.debugEnabled) {
                e.printStackTrace();
            }
        }
        try {
            selectionPanel = new PreferencesPanel();
            initComponents();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void initComponents() throws Exception {
        this.setLayout(null);
        this.setBackground(new Color(231, 225, 239));
        this.setSize(479, 375);
        backgroundLabel.setIcon(new ImageIcon(iconPath + decode("")));
        backgroundLabel.setBounds(new Rectangle(0, 0, 480, 339));
        titleLabel.setFont(new Font(decode(""), 1, 11));
        titleLabel.setForeground(Color.white);
        titleLabel.setText((String) labels.get(decode("")));
        titleLabel.setBounds(new Rectangle(12, 9, 200, 16));

        JLabel[] names = { startLabel, endLabel, inboundLabel, outboundLabel, bouncedLabel, queuedLabel };
        JLabel[] values = { startValue, endValue, inboundValue, outboundValue, bouncedValue, queuedValue };
        for (int i = 0; i < names.length; i++) {
            names[i].setFont(new Font(decode(""), 1, 11));
            names[i].setText((String) labels.get(decode("")));
            names[i].setBounds(new Rectangle(30, 36 + i * 20, 180, 18));
            values[i].setFont(new Font(decode(""), 0, 11));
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

    // Stands for the decode call of the neighbouring panels; the text stays as given.
    private static String decode(String s) {
        return s;
    }
}
