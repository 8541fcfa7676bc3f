package postmaster.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

/**
 * Help dialog of the server options: one tab of help text for each group
 * of options.
 */
public class TabbedDialog extends FixedSizeDialog {

    private Hashtable labels = new Hashtable();

    JPanel contentPanel = new JPanel();
    JTabbedPane tabs = new JTabbedPane();
    JTextArea firstText = new JTextArea();
    JTextArea secondText = new JTextArea();
    JTextArea thirdText = new JTextArea();
    JButton okButton = new JButton();
    JButton cancelButton = new JButton();

    public TabbedDialog(JFrame frame, String title, boolean modal) {
        super(frame, title, modal);
        try {
            Hashtable resources = ServerSettings.getInstance().getLangResources();
            if (resources != null) {
                labels = resources;
            }
            initComponents();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void initComponents() throws Exception {
        fixSize(435, 260);
        this.addComponentListener(new ComponentResizeAdapter(this));
        contentPanel.setLayout(null);
        contentPanel.setBackground(new Color(231, 225, 239));
        tabs.setFont(new Font(decode(""), Font.BOLD, 11));
        tabs.setBounds(new Rectangle(5, 5, 418, 180));
        JTextArea[] texts = { firstText, secondText, thirdText };
        for (int i = 0; i < texts.length; i++) {
            texts[i].setEditable(false);
            texts[i].setLineWrap(true);
            texts[i].setWrapStyleWord(true);
            texts[i].setFont(new Font(decode(""), Font.PLAIN, 11));
            texts[i].setText((String) labels.get(decode("")));
            tabs.addTab(decode(""), new JScrollPane(texts[i]));
        }
        okButton.setFont(new Font(decode(""), Font.BOLD, 11));
        okButton.setText(decode(""));
        okButton.setBounds(new Rectangle(262, 195, 75, 25));
        okButton.addActionListener(new ActionRelay42(this));
        cancelButton.setFont(new Font(decode(""), Font.BOLD, 11));
        cancelButton.setText(decode(""));
        cancelButton.setBounds(new Rectangle(345, 195, 75, 25));
        cancelButton.addActionListener(new ActionRelay41(this));
        contentPanel.add(tabs, null);
        contentPanel.add(okButton, null);
        contentPanel.add(cancelButton, null);
        getContentPane().add(contentPanel);
    }

    void onOk(ActionEvent e) {
        close();
    }

    void onCancel(ActionEvent e) {
        close();
    }
}
