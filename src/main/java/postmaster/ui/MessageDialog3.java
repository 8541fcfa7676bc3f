/*
 * Shows a small, fixed-size message box with a wrapped text area, an icon, an image OK button and
 * a full-size background picture, all placed by absolute coordinates. Every constructor ends in
 * the three-argument one. The field initializers first build iconPath, and initComponents then
 * creates and places the widgets. getInstance hands out one shared dialog owned by MainFrame's
 * instance, and callers put text into it with setMessage. Listener objects made with this dialog
 * are registered for OK clicks, window events and resizes. Each title, label, font and icon name
 * passes through xorDecode.
 */
package postmaster.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

import postmaster.client.PostMaster;

public class MessageDialog3 extends JDialog {

    JLabel imageLabel = new JLabel();

    /**
     * Shared dialog returned by getInstance; stays null until the first call.
     */
    static MessageDialog3 instance = null;
    String fileSeparator = File.separator;
    /**
     * Field initializers run right after the JDialog super call and before the constructor body,
     * so initComponents can already use this. It is PostMaster.serviceName plus one more segment,
     * each followed by File.separator, so icon file names can be appended directly.
     */
    String iconPath = new StringBuffer()
                .append(PostMaster.serviceName)
                .append(fileSeparator)
                .append(xorDecode("")).append(fileSeparator).toString();
    JButton okButton = new JButton();
    JTextArea messageArea = new JTextArea();


    JLabel iconLabel = new JLabel();

    public MessageDialog3(Frame parent, String title, boolean modal) {
        super(parent, title, modal);

        // A failure in initComponents or pack is printed and swallowed, so the caller still gets a
        // dialog object, possibly only partly built.
        try {
            ImageIcon icon = new ImageIcon(new StringBuffer()
                .append(iconPath).append(xorDecode(""))
              .toString());

            initComponents();
            pack();
        } catch (Exception exception) {
            exception.printStackTrace();
            if (MainFrame.debugFlag != 0) {}
        }
    }

    public MessageDialog3() {
        this(MainFrame.getInstance(), " ", true);
    }

    public MessageDialog3(String title) {
        this(MainFrame.getInstance(), title, true);
    }

    public static MessageDialog3 getInstance() {

        // The first call builds a modal dialog owned by MainFrame's instance; every later call
        // returns that same object.
        if (instance == null) {
            instance = new MessageDialog3();
        }

        return instance;
    }

    void initComponents() throws Exception {

        // Fixed 265 x 115 size; onResized resets to the same numbers, so change both together.
        this.setSize(265, 115);
        imageLabel.setIcon(new ImageIcon(new StringBuffer()
                                  .append(iconPath).append(xorDecode(""))
                                  .toString()));

        // Covers the client area. Because it is added last to the content pane, Swing z-order
        // paints it beneath the other components.
        imageLabel.setBounds(new Rectangle(0, 0, 264, 90));
        this.setResizable(false);
        this.addWindowListener(new DialogCloseListener(this));
        this.setTitle(xorDecode(""));
        this.addComponentListener(new DialogResizeListener2(this));
        // Null layout: each child is placed only by its setBounds rectangle.
        this.getContentPane().setLayout(null);
        okButton.setFont(new Font(xorDecode(""), Font.BOLD, 11));
        okButton.setForeground(Color.white);
        okButton.setBorder(null);
        okButton.setBorderPainted(false);
        okButton.setHorizontalTextPosition(SwingConstants.CENTER);
        okButton.setIcon(new ImageIcon(new StringBuffer()
                                       .append(iconPath).append(xorDecode(""))
                                       .toString()));

        okButton.setPressedIcon(new ImageIcon(new StringBuffer()
                                       .append(iconPath).append(xorDecode(""))
                                       .toString()));

        okButton.setRolloverIcon(new ImageIcon(new StringBuffer()
                                       .append(iconPath).append(xorDecode(""))
                                       .toString()));

        okButton.setText(xorDecode(""));
        // A 70-wide button at x 101 spans 101 to 171, with its centre at 136, close to the middle
        // of the 264-wide background.
        okButton.setBounds(new Rectangle(101, 57, 70, 25));
        okButton.addActionListener(new MessageDialog3OkHandler( this));
        messageArea.setLineWrap(true);
        messageArea.setWrapStyleWord(true);
        // Transparent so the background image shows through the message.
        messageArea.setOpaque(false);
        messageArea.setText(xorDecode(""));
        // Clicking the message does not move keyboard focus onto the text area.
        messageArea.setRequestFocusEnabled(false);
        messageArea.setFont(new Font(xorDecode(""), Font.BOLD, 13));
        messageArea.setBounds(new Rectangle(51, 11, 201, 39));
        iconLabel.setIcon(new ImageIcon(new StringBuffer()
                        .append(iconPath).append(xorDecode(""))
                        .toString()));

        iconLabel.setText(xorDecode(""));
        iconLabel.setBounds(new Rectangle(10, 12, 34, 36));
        this.getContentPane().add(messageArea, null);
        this.getContentPane().add(okButton, null);
        this.getContentPane().add(messageArea, null);
        this.getContentPane().add(iconLabel, null);
        this.getContentPane().add(imageLabel, null);
    }

    /**
     * Any resize is undone by restoring the fixed size.
     */
    void onResized(ComponentEvent event) {
        this.setSize(265, 115);
    }

    public void setMessage(String message) {
        messageArea.setText(message);
    }

    void onOkClicked(ActionEvent event) {
        // Hides and then releases the window's native resources.
        this.hide();
        this.dispose();
    }

    /**
     * Runs when the window is closed from its frame and tells MainFrame that no dialog is active.
     */
    void onWindowClosing(WindowEvent event) {
        MainFrame.getInstance();
        MainFrame.clearActiveDialog();
    }

    /**
     * Decodes a string XOR-ed with a repeating five-value key.
     */
    private static String xorDecode(String source) {
        // Needed because the loop below tests for the end only after XOR-ing a character, so a
        // zero-length array would fail on index 0.
        if (source.length() == 0) return source;
        char[] chars = source.toCharArray();
        int keyLength = chars.length;
        int index = 0;
        boolean finished = false;

        while (!finished) {
            int charValue;
            // The key slot repeats every five characters; for example, character 7 uses slot 7 % 5
            // = 2. XOR-ing twice with the same slots gives back the input.
            switch (index % 5) {
                case 0:
                    charValue = 39;
                    break;
                case 1:
                    charValue = 96;
                    break;
                case 2:
                    charValue = 96;
                    break;
                case 3:
                    charValue = 94;
                    break;
                default:
                    charValue = 112;
            }
            // Compound assignment narrows the int result back to char implicitly.
            chars[index] ^= charValue;

            index++;
            finished = (index == keyLength);
        }
        return new String(chars);
    }
}
