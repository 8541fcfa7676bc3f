package postmaster.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.io.File;
import java.util.Hashtable;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import postmaster.client.PostMaster;

/**
 * Common part of the client tabs drawn on the background image: the label
 * table, the header with the title and the image buttons.
 */
abstract class BackgroundPanel extends JPanel {

    String separator = File.separator;
    String iconPath = PostMaster.serviceName + separator + decode("") + separator;

    Hashtable labels = new Hashtable();

    JLabel titleLabel = new JLabel();
    JLabel backgroundLabel = new JLabel();

    abstract void initComponents() throws Exception;

    /**
     * Takes the label table of the tab's settings when they have one.
     */
    void useLabels(Hashtable resources) {
        if (resources != null) {
            labels = resources;
        }
    }

    /**
     * Builds the components of the tab, printing what fails.
     */
    void build() {
        try {
            initComponents();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the size and colour of the tab, the background image and the
     * place of the title.
     */
    void initHeader() {
        this.setLayout(null);
        this.setBackground(new Color(231, 225, 239));
        this.setSize(479, 375);
        backgroundLabel.setIcon(new ImageIcon(iconPath + decode("")));
        backgroundLabel.setBounds(new Rectangle(0, 0, 480, 339));
        titleLabel.setFont(new Font(decode(""), Font.BOLD, 11));
        titleLabel.setForeground(Color.white);
        titleLabel.setBounds(new Rectangle(12, 9, 200, 16));
    }

    void setupButton(JButton button, Rectangle bounds) {
        button.setFont(new Font(decode(""), Font.BOLD, 11));
        button.setForeground(Color.white);
        button.setBorder(null);
        button.setBorderPainted(false);
        button.setHorizontalTextPosition(SwingConstants.CENTER);
        button.setIcon(new ImageIcon(iconPath + decode("")));
        button.setPressedIcon(new ImageIcon(iconPath + decode("")));
        button.setRolloverIcon(new ImageIcon(iconPath + decode("")));
        button.setText(decode(""));
        button.setBounds(bounds);
    }

    // Stands for the decode call of the neighbouring panels; the text stays as given.
    static String decode(String s) {
        return s;
    }
}
