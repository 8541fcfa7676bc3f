package postmaster.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import postmaster.client.PMConf;

/**
 * Report selection: summary or detail report, the addresses of a detail
 * report and the period; confirming shows the report in the user list.
 */
public class PreferencesPanel extends JPanel {

    private MailReport report;
    private Hashtable labels = new Hashtable();
    private Vector names = new Vector();

    ButtonGroup modeGroup = new ButtonGroup();
    JRadioButton summaryRadio = new JRadioButton();
    JRadioButton detailRadio = new JRadioButton();
    JScrollPane nameScroll = new JScrollPane();
    JList nameList = new JList(names);
    JLabel startLabel = new JLabel();
    JTextField startDayField = new JTextField();
    JTextField startMonthField = new JTextField();
    JTextField startYearField = new JTextField();
    JLabel endLabel = new JLabel();
    JTextField endDayField = new JTextField();
    JTextField endMonthField = new JTextField();
    JTextField endYearField = new JTextField();
    JButton confirmButton = new JButton();

    public PreferencesPanel() {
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
            initComponents();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void initComponents() throws Exception {
        this.setLayout(null);
        this.setOpaque(false);
        modeGroup.add(summaryRadio);
        modeGroup.add(detailRadio);
        summaryRadio.setOpaque(false);
        summaryRadio.setSelected(true);
        summaryRadio.setFont(new Font(decode(""), Font.BOLD, 11));
        summaryRadio.setText((String) labels.get(decode("")));
        summaryRadio.setBounds(new Rectangle(10, 4, 200, 20));
        detailRadio.setOpaque(false);
        detailRadio.setFont(new Font(decode(""), Font.BOLD, 11));
        detailRadio.setText((String) labels.get(decode("")));
        detailRadio.setBounds(new Rectangle(10, 26, 200, 20));
        nameList.setFont(new Font(decode(""), Font.PLAIN, 11));
        nameList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        nameScroll.setBounds(new Rectangle(220, 4, 230, 90));
        nameScroll.getViewport().add(nameList, null);

        placeDate(startLabel, startDayField, startMonthField, startYearField, 100);
        placeDate(endLabel, endDayField, endMonthField, endYearField, 125);

        confirmButton.setFont(new Font(decode(""), Font.BOLD, 11));
        confirmButton.setText(decode(""));
        confirmButton.setBounds(new Rectangle(370, 148, 80, 22));
        confirmButton.addActionListener(new ActionRelay19(this));

        this.add(summaryRadio, null);
        this.add(detailRadio, null);
        this.add(nameScroll, null);
        this.add(confirmButton, null);
    }

    private void placeDate(JLabel label, JTextField day, JTextField month, JTextField year, int y) {
        label.setFont(new Font(decode(""), Font.PLAIN, 11));
        label.setText((String) labels.get(decode("")));
        label.setBounds(new Rectangle(10, y, 150, 20));
        day.setBounds(new Rectangle(170, y, 30, 20));
        month.setBounds(new Rectangle(205, y, 40, 20));
        year.setBounds(new Rectangle(250, y, 50, 20));
        this.add(label, null);
        this.add(day, null);
        this.add(month, null);
        this.add(year, null);
    }

    /**
     * Shows the addresses and the period of the statistics last read.
     */
    void loadSelection() {
        names.clear();
        ArrayList all = report.getNames();
        if (all != null) {
            names.addAll(all);
        }
        nameList.setListData(names);
        startDayField.setText(report.getStartDay());
        startMonthField.setText(Integer.toString(report.getStartMonth()));
        startYearField.setText(Integer.toString(report.getStartYear()));
        endDayField.setText(report.getEndDay());
        endMonthField.setText(Integer.toString(report.getEndMonth()));
        endYearField.setText(Integer.toString(report.getEndYear()));
    }

    /**
     * Hands the selection to the report and shows it.
     */
    void onConfirm(ActionEvent e) {
        report.setArgs(summaryRadio.isSelected(), nameList.getSelectedValues());
        report.setDateInputs(startDayField.getText(), startMonthField.getText(), startYearField.getText(),
                             endDayField.getText(), endMonthField.getText(), endYearField.getText());
        try {
            UserListDialog dialog = new UserListDialog(MainFrame.getInstance(),
                (String) labels.get(decode("")), true);
            DialogPlacer.centerDialogShow(dialog, MainFrame.getInstance());
        } catch (Exception ex) {
            Dialogs.showWarningFrom(MainFrame.getInstance(), ex.getMessage());
            if (PMConf.debugEnabled) {
                ex.printStackTrace();
            }
        }
    }

    // Stands for the decode call of the neighbouring panels; the text stays as given.
    private static String decode(String s) {
        return s;
    }
}
