package postmaster.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;

import postmaster.client.PMConf;

/**
 * Clean-up options of the server: choose what to clean and apply it.
 */
public class OptionsDialog2 extends FixedSizeDialog {

    private ServerSettings settings;
    private Hashtable labels = new Hashtable();

    JPanel contentPanel = new JPanel();
    JCheckBox storeCheck = new JCheckBox();
    JCheckBox statsCheck = new JCheckBox();
    JCheckBox firstLogCheck = new JCheckBox();
    JCheckBox secondLogCheck = new JCheckBox();
    JButton saveButton = new JButton();
    JButton cancelButton = new JButton();

    public OptionsDialog2(JFrame frame) {
        super(frame);
        try {
            settings = ServerSettings.getInstance();
            if (settings.getLangResources() != null) {
                labels = settings.getLangResources();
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
        fixSize(368, 235);
        this.addComponentListener(new ViewResizeListener(this));
        contentPanel.setLayout(null);
        contentPanel.setBackground(new Color(231, 225, 239));
        JCheckBox[] checks = { storeCheck, statsCheck, firstLogCheck, secondLogCheck };
        for (int i = 0; i < checks.length; i++) {
            checks[i].setOpaque(false);
            checks[i].setFont(new Font(decode(""), Font.PLAIN, 11));
            checks[i].setText((String) labels.get(decode("")));
            checks[i].setBounds(new Rectangle(20, 15 + i * 28, 320, 22));
            contentPanel.add(checks[i], null);
        }
        saveButton.setFont(new Font(decode(""), Font.BOLD, 11));
        saveButton.setText(decode(""));
        saveButton.setBounds(new Rectangle(190, 160, 75, 25));
        saveButton.addActionListener(new ActionRelay43(this));
        cancelButton.setFont(new Font(decode(""), Font.BOLD, 11));
        cancelButton.setText(decode(""));
        cancelButton.setBounds(new Rectangle(272, 160, 75, 25));
        cancelButton.addActionListener(new ActionRelay44(this));
        contentPanel.add(saveButton, null);
        contentPanel.add(cancelButton, null);
        getContentPane().add(contentPanel);
    }

    /**
     * Applies the chosen clean-up steps and closes the dialog.
     */
    void onSave(ActionEvent e) {
        try {
            settings.applyCleanupSettings(storeCheck.isSelected(), statsCheck.isSelected(),
                                          firstLogCheck.isSelected(), secondLogCheck.isSelected());
        } catch (Exception ex) {
            Dialogs.showWarningFrom(MainFrame.getInstance(), ex.getMessage());
            if (PMConf.debugEnabled) {
                ex.printStackTrace();
            }
            return;
        }
        close();
    }

    void onCancel(ActionEvent e) {
        close();
    }
}
