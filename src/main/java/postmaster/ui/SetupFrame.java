/*
 * Builds a fixed-size, absolutely positioned Swing window where a user edits the mail account
 * settings held by the AccountSettings2 singleton, then saves them. The constructor lays out the
 * components, loads resource texts from the settings object into textValues, copies stored
 * settings into the form fields and shows step 1, a splash image with the form panel hidden. The
 * onXxxFocus methods call showStep with different indices, and each index picks the resource texts
 * shown in the info area, the title and the message label. The primary button either moves from
 * the splash to the form or copies the fields back into configData, marks failing fields in red
 * and saves. onCancelPressed and onWindowClosing both ask for confirmation before disposing the
 * frame, and MainFrame.debugFlag changes several of these branches.
 */
package postmaster.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import postmaster.client.PMConf;
import postmaster.client.PostMaster;
import qlc.qsm.QSMConf;

/**
 * Every component is created when the fields initialize, so it exists before buildLayout
 * configures it. The content pane and jPanel1 both use a null layout, so each child is placed only
 * by its setBounds rectangle.
 */
public class SetupFrame extends JFrame {
    /**
     * buttonGroup1 receives jRadioButton3 and jRadioButton4 in buildLayout, and buttonGroup2
     * receives jRadioButton1 and jRadioButton2, so selecting one button in a pair clears the
     * other.
     */
    ButtonGroup                buttonGroup1 = new ButtonGroup();
    ButtonGroup                buttonGroup2 = new ButtonGroup();
    /**
     * jPanel1 holds the editable form. showStep hides it on step 1 and shows it for every other
     * index.
     */
    JPanel                     jPanel1 = new JPanel();
    JButton                    jButton1 = new JButton();
    JButton                    jButton2 = new JButton();
    JLabel                     jLabel1 = new JLabel();
    JLabel                     jLabel2 = new JLabel();
    JRadioButton               jRadioButton3 = new JRadioButton();
    JRadioButton               jRadioButton4 = new JRadioButton();
    JLabel                     jLabel3 = new JLabel();
    JTextField                 jTextField3 = new JTextField();
    JLabel                     jLabel4 = new JLabel();
    JLabel                     jLabel5 = new JLabel();
    JLabel                     jLabel7 = new JLabel();
    JLabel                     jLabel8 = new JLabel();
    JLabel                     jLabel9 = new JLabel();
    JLabel                     jLabel10 = new JLabel();
    JTextField                 jTextField2 = new JTextField();
    JTextField                 jTextField4 = new JTextField();
    JTextField                 jTextField5 = new JTextField();
    JTextField                 jTextField6 = new JTextField();
    JTextField                 jTextField7 = new JTextField();
    JLabel                     jLabel13 = new JLabel();
    JLabel                     jLabel14 = new JLabel();
    JLabel                     jLabel11 = new JLabel();
    /**
     * Its selection is written to configData.setUseSsl on save and restored from isUseSsl in
     * loadFormFields. jRadioButton2 is the other button in its group and starts selected.
     */
    JRadioButton               jRadioButton1 = new JRadioButton();
    JRadioButton               jRadioButton2 = new JRadioButton();
    JLabel                     jLabel16 = new JLabel();
    /**
     * jSplash_2 covers almost the whole window and is added to the content pane last.
     */
    JLabel                     jSplash_2 = new JLabel();
    JPasswordField             jPasswordField1 = new JPasswordField();
    /**
     * jTextArea1 shows serverValue through showInfo and wraps at word boundaries inside its
     * 246-pixel width.
     */
    JTextArea                  jTextArea1 = new JTextArea();
    /**
     * jMessage shows portValue through setMessage.
     */
    JLabel                     jMessage = new JLabel();
    /**
     * Shared singleton that supplies the resource texts, the stored values and the validation
     * messages. It is set to null once a close is confirmed.
     */
    private AccountSettings2   configData = AccountSettings2.getInstance();
    /**
     * Despite their names, showStep fills these three fields with display texts: serverValue goes
     * to the info area, portValue to the message label and folderValue to the title.
     */
    private String             serverValue;
    private String             portValue;
    private String             folderValue;
    private String             sep = File.separator;
    /**
     * This is evaluated during field initialization, before the constructor body runs. It ends in
     * a separator, so image file names can be appended directly.
     */
    private String             imagePath = PostMaster.serviceName + sep +
                                      unscramble("") + sep;
    /**
     * Resource texts from configData.getResources, cast to String on each lookup. It stays null
     * until loadValues runs, so showStep and the constructor's lookup depend on that call coming
     * first.
     */
    private Hashtable          textValues;
    /**
     * keyStatus is the text passed to Dialogs.askQuestion when the user cancels or closes the
     * window.
     */
    String                     keyStatus = "";
    /**
     * jSplash takes the same top-left position as jPanel1, and showStep shows only one of the two
     * at a time.
     */
    JLabel                     jSplash = new JLabel();
    JTextArea                  jTextArea2 = new JTextArea();

    public SetupFrame() {
        try {
            // buildLayout calls loadValues, so textValues is filled before the lookup on the next
            // line. If buildLayout throws earlier, the lookup meets a null map, the catch below
            // handles it, and keyStatus keeps its initial value.
            buildLayout();
            this.keyStatus = (String) textValues.get(unscramble(""));
        } catch (Exception e) {
            // Failures are only printed, so the frame still exists but may be only partly laid
            // out.
            e.printStackTrace();
        }
    }

    /*******************************************************************
     * updates the information text
     *******************************************************************/
    private void showInfo(String sInfo) {
        this.jTextArea1.setText(sInfo);
    }

    /*******************************************************************
     * main method
     *******************************************************************/
    public static void main(String[] args) {
        // Runs the window on its own; all setup happens inside the constructor.
        SetupFrame myFrame = new SetupFrame();
        myFrame.show();
    }

    /*******************************************************************
     * layout code
     *******************************************************************/
    private void buildLayout() throws Exception {
        // With null layouts and hard-coded bounds, the components would not follow a resized
        // window, so resizing is turned off.
        this.setResizable(false);
        ImageIcon image1;

        // The frame icon file is chosen by QSMConf.isPMOnlyMode. Both branches append a name to
        // imagePath.
        if (QSMConf.isPMOnlyMode()) {
            image1 = new ImageIcon(this.imagePath + unscramble(""));
        } else {
            image1 = new ImageIcon(this.imagePath + unscramble(""));
        }

        this.setIconImage(image1.getImage());
        this.addFocusListener(new ShownFocusListener(this));
        this.setSize(555, 400);
        // Under a null layout, a child without setBounds keeps a zero size and never appears.
        this.getContentPane().setLayout(null);
        // A non-opaque panel lets the jSplash_2 image behind it show through.
        this.jPanel1.setOpaque(false);
        this.jPanel1.setBounds(new Rectangle(7, 6, 285, 327));
        this.jPanel1.setLayout(null);
        this.jButton1.setFont(new java.awt.Font(unscramble(""), java.awt.Font.BOLD, 11));
        this.jButton1.setForeground(Color.white);
        // With no border, an icon for each state and centred text, the button is drawn as an image
        // with its label on top.
        this.jButton1.setBorder(null);
        this.jButton1.setHorizontalTextPosition(SwingConstants.CENTER);
        this.jButton1.setIcon(new ImageIcon(this.imagePath +
                                            unscramble("")));
        this.jButton1.setPressedIcon(new ImageIcon(this.imagePath +
                                                   unscramble("")));
        this.jButton1.setRolloverIcon(new ImageIcon(this.imagePath +
                                                    unscramble("")));
        this.jButton1.setText(unscramble(""));
        this.jButton1.setBounds(new Rectangle(355, 337, 70, 25));
        this.jButton2.setBounds(new Rectangle(434, 337, 70, 25));
        this.jButton1.addActionListener(new PrimaryActionListener(this));
        this.jButton1.addComponentListener(new ShownListener(this));
        this.jButton2.setFont(new java.awt.Font(unscramble(""), java.awt.Font.BOLD, 11));
        this.jButton2.setForeground(Color.white);
        this.jButton2.setBorder(null);
        this.jButton2.setHorizontalTextPosition(SwingConstants.CENTER);
        this.jButton2.setIcon(new ImageIcon(this.imagePath +
                                            unscramble("")));
        this.jButton2.setPressedIcon(new ImageIcon(this.imagePath +
                                                   unscramble("")));
        this.jButton2.setRolloverIcon(new ImageIcon(this.imagePath +
                                                    unscramble("")));
        this.jButton2.setText(unscramble(""));
        this.jButton2.addActionListener(new SecondaryActionListener(this));
        this.jLabel1.setFont(new java.awt.Font(unscramble(""), java.awt.Font.BOLD, 11));
        this.jLabel1.setForeground(Color.black);
        this.jLabel1.setText(unscramble(""));
        this.jLabel2.setFont(new java.awt.Font(unscramble(""), java.awt.Font.PLAIN, 11));
        this.jLabel2.setForeground(Color.black);
        this.jLabel2.setText(unscramble(""));
        this.jLabel2.setBounds(new Rectangle(28, 27, 102, 17));
        this.jRadioButton3.setOpaque(false);
        this.jRadioButton3.setSelected(true);
        this.jRadioButton3.setText(unscramble(""));
        this.jRadioButton3.setFont(new java.awt.Font(unscramble(""), java.awt.Font.BOLD, 11));
        this.jRadioButton3.setBounds(new Rectangle(124, 25, 56, 16));
        this.jRadioButton3.addFocusListener(new EighthFocusListener(this));
        this.jRadioButton4.setOpaque(false);
        this.jRadioButton4.setText(unscramble(""));
        this.jRadioButton4.addFocusListener(new PlainFocusListener(this));
        // This is the default. loadFormFields later selects jRadioButton1 when configData.isUseSsl
        // returns true.
        this.jRadioButton2.setSelected(true);
        this.jRadioButton2.addFocusListener(new ManualFocusListener(this));
        this.jTextArea1.setLineWrap(true);
        this.jTextArea1.setWrapStyleWord(true);
        this.jTextArea1.setOpaque(false);
        this.jTextArea1.setBorder(null);
        this.jTextArea1.setForeground(Color.white);
        this.jTextArea1.setFont(new java.awt.Font(unscramble(""), java.awt.Font.PLAIN, 11));
        // The info area sits to the right of the form panel at x=294 and under jMessage, which is
        // at y=18.
        this.jTextArea1.setBounds(new Rectangle(294, 37, 246, 300));
        this.jTextField3.addFocusListener(new UserFocusListener(this));
        this.jTextField2.addFocusListener(new ServerFocusListener(this));
        this.jTextField4.addFocusListener(new SecondFocusListener(this));
        this.jTextField5.addFocusListener(new ThirdFocusListener(this));
        this.jPasswordField1.addFocusListener(new FourthFocusListener(this));
        this.jTextField7.addFocusListener(new FifthFocusListener(this));
        this.jTextField6.addFocusListener(new SixthFocusListener(this));
        this.jRadioButton1.addFocusListener(new SeventhFocusListener(this));
        this.jMessage.setBackground(new Color(190, 190, 255));
        this.jMessage.setFont(new java.awt.Font(unscramble(""), java.awt.Font.BOLD, 11));
        this.jMessage.setForeground(Color.white);
        this.jMessage.setHorizontalAlignment(SwingConstants.CENTER);
        this.jMessage.setHorizontalTextPosition(SwingConstants.CENTER);
        this.jMessage.setIcon(new ImageIcon(this.imagePath +
                                            unscramble("")));
        this.jMessage.setText(unscramble(""));
        this.jMessage.setBounds(new Rectangle(294, 18, 246, 20));
        this.jSplash.setHorizontalAlignment(SwingConstants.CENTER);
        this.jSplash.setHorizontalTextPosition(SwingConstants.CENTER);
        this.jSplash.setIcon(new ImageIcon(this.imagePath +
                                           unscramble("")));
        // jSplash overlaps jPanel1's area, and showStep switches their visibility together.
        this.jSplash.setBounds(new Rectangle(7, 6, 275, 360));
        this.jTextArea2.setOpaque(false);
        this.jTextArea2.setForeground(Color.red);
        this.jTextArea2.setEditable(false);
        this.jTextArea2.setFont(new java.awt.Font(unscramble(""), java.awt.Font.BOLD, 11));
        this.jTextArea2.setBounds(new Rectangle(33, 331, 252, 30));
        // Only buttons in the same group exclude each other, so these adds decide which radio
        // buttons act as a pair.
        this.buttonGroup1.add(jRadioButton4);
        this.buttonGroup1.add(jRadioButton3);
        this.jRadioButton4.setFont(new java.awt.Font(unscramble(""), java.awt.Font.BOLD, 11));
        this.jRadioButton4.setBounds(new Rectangle(182, 25, 60, 16));
        this.jLabel3.setFont(new java.awt.Font(unscramble(""), java.awt.Font.PLAIN, 11));
        this.jLabel3.setForeground(Color.black);
        this.jLabel3.setText(unscramble(""));
        this.jLabel3.setBounds(new Rectangle(28, 45, 102, 19));
        this.jTextField3.setBounds(new Rectangle(124, 46, 145, 20));
        this.jLabel4.setText(unscramble(""));
        this.jLabel4.setFont(new java.awt.Font(unscramble(""), java.awt.Font.BOLD, 11));
        this.jLabel4.setForeground(Color.black);
        this.jLabel5.setBounds(new Rectangle(19, 9, 270, 17));
        this.jLabel5.setText(unscramble(""));
        this.jLabel5.setFont(new java.awt.Font(unscramble(""), java.awt.Font.BOLD, 11));
        this.jLabel5.setForeground(Color.black);
        this.jLabel7.setFont(new java.awt.Font(unscramble(""), java.awt.Font.PLAIN, 11));
        this.jLabel7.setForeground(Color.black);
        this.jLabel7.setText(unscramble(""));
        this.jLabel7.setBounds(new Rectangle(28, 178, 57, 15));
        this.jLabel8.setBounds(new Rectangle(28, 198, 57, 15));
        this.jLabel9.setBounds(new Rectangle(28, 218, 57, 13));
        this.jLabel10.setBounds(new Rectangle(28, 238, 57, 17));
        this.jTextField2.setBounds(new Rectangle(124, 175, 145, 20));
        this.jTextField4.setBounds(new Rectangle(124, 196, 60, 20));
        this.jTextField5.setBounds(new Rectangle(124, 217, 145, 20));
        this.jPasswordField1.setBounds(new Rectangle(124, 238, 145, 21));
        this.jLabel4.setBounds(new Rectangle(18, 158, 260, 17));
        this.jLabel1.setBounds(new Rectangle(18, 86, 270, 17));
        this.jTextField6.setBounds(new Rectangle(124, 125, 60, 20));
        this.jTextField7.setBounds(new Rectangle(124, 104, 145, 20));
        this.jLabel13.setBounds(new Rectangle(28, 123, 102, 15));
        this.jLabel14.setBounds(new Rectangle(28, 107, 102, 15));
        this.jLabel8.setFont(new java.awt.Font(unscramble(""), java.awt.Font.PLAIN, 11));
        this.jLabel8.setForeground(Color.black);
        this.jLabel8.setText(unscramble(""));
        this.jLabel9.setFont(new java.awt.Font(unscramble(""), java.awt.Font.PLAIN, 11));
        this.jLabel9.setForeground(Color.black);
        this.jLabel9.setText(unscramble(""));
        this.jLabel10.setFont(new java.awt.Font(unscramble(""), java.awt.Font.PLAIN, 11));
        this.jLabel10.setForeground(Color.black);
        this.jLabel10.setText(unscramble(""));
        this.jLabel13.setText(unscramble(""));
        this.jLabel13.setFont(new java.awt.Font(unscramble(""), java.awt.Font.PLAIN, 11));
        this.jLabel13.setForeground(Color.black);
        this.jLabel14.setText(unscramble(""));
        this.jLabel14.setFont(new java.awt.Font(unscramble(""), java.awt.Font.PLAIN, 11));
        this.jLabel14.setForeground(Color.black);
        this.jLabel11.setBounds(new Rectangle(17, 274, 270, 17));
        this.jLabel11.setText(unscramble(""));
        this.jLabel11.setFont(new java.awt.Font(unscramble(""), java.awt.Font.BOLD, 11));
        this.jLabel11.setForeground(Color.black);
        this.jRadioButton1.setBounds(new Rectangle(182, 296, 60, 16));
        this.jRadioButton1.setFont(new java.awt.Font(unscramble(""), java.awt.Font.BOLD, 11));
        this.jRadioButton1.setOpaque(false);
        this.jRadioButton1.setText(unscramble(""));
        this.jRadioButton2.setBounds(new Rectangle(124, 296, 56, 16));
        this.jRadioButton2.setFont(new java.awt.Font(unscramble(""), java.awt.Font.BOLD, 11));
        this.jRadioButton2.setOpaque(false);
        this.buttonGroup2.add(jRadioButton1);
        this.buttonGroup2.add(jRadioButton2);
        this.jRadioButton2.setText(unscramble(""));
        this.jLabel16.setBounds(new Rectangle(28, 296, 102, 17));
        this.jLabel16.setText(unscramble(""));
        this.jLabel16.setFont(new java.awt.Font(unscramble(""), java.awt.Font.PLAIN, 11));
        this.jLabel16.setForeground(Color.black);
        this.jSplash_2.setHorizontalAlignment(SwingConstants.CENTER);
        this.jSplash_2.setHorizontalTextPosition(SwingConstants.CENTER);
        this.jSplash_2.setIcon(new ImageIcon(this.imagePath +
                                             unscramble("")));
        this.jSplash_2.setBounds(new Rectangle(0, 1, 549, 380));
        // The frame's close button no longer disposes the window. The window is closed only by
        // code such as onWindowClosing, which asks for confirmation first.
        this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        this.addWindowListener(new WindowCloseListener2(this));
        // Swing paints children added earlier above those added later, so jPanel1 and the other
        // controls sit over the backdrop added at the end.
        this.getContentPane().add(jPanel1, null);
        jPanel1.add(jLabel8, null);
        jPanel1.add(jLabel16, null);
        jPanel1.add(jLabel11, null);
        jPanel1.add(jRadioButton2, null);
        jPanel1.add(jRadioButton1, null);
        jPanel1.add(jTextField6, null);
        jPanel1.add(jLabel13, null);
        jPanel1.add(jLabel1, null);
        jPanel1.add(jLabel14, null);
        jPanel1.add(jTextField7, null);
        jPanel1.add(jTextField4, null);
        jPanel1.add(jTextField5, null);
        jPanel1.add(jLabel9, null);
        jPanel1.add(jLabel10, null);
        jPanel1.add(jLabel4, null);
        jPanel1.add(jLabel7, null);
        jPanel1.add(jPasswordField1, null);
        jPanel1.add(jTextField2, null);
        jPanel1.add(jRadioButton4, null);
        jPanel1.add(jTextField3, null);
        jPanel1.add(jLabel3, null);
        jPanel1.add(jLabel5, null);
        jPanel1.add(jLabel2, null);
        jPanel1.add(jRadioButton3, null);
        this.getContentPane().add(jMessage, null);
        this.getContentPane().add(jTextArea1, null);
        this.getContentPane().add(jButton1, null);
        this.getContentPane().add(jButton2, null);
        this.getContentPane().add(jSplash, null);
        this.getContentPane().add(jTextArea2, null);
        // Added last, jSplash_2 is lowest in the painting order and acts as the background image
        // behind every other component.
        this.getContentPane().add(jSplash_2, null);
        // This is the initial splash state. showStep(1) sets it again and may reverse it when
        // debugFlag is non-zero.
        jPanel1.setVisible(false);
        jSplash.setVisible(true);
        this.jButton1.setText(unscramble(""));
        // Order matters here: loadValues fills textValues, loadFormFields copies configData into
        // the fields, and showStep reads textValues to fill the texts.
        loadValues();
        loadFormFields();
        showStep(1);
    }

    /**********************************************************************
     * exiting
     **********************************************************************/
    void onWindowClosing(WindowEvent e) {
        // The wait cursor stays on while the dialog is open and is reset on both answers.
        this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
        // An answer of 0 confirms. Any other value leaves the frame open with configData
        // unchanged.
        int choice = Dialogs.askQuestion(this.keyStatus);
        if (choice == 0) {
            // After the frame is disposed, closeApp recentres MainFrame's instance, and configData
            // is then dropped.
            this.dispose();
            this.closeApp();
            configData = null;
        }

        this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }

    void onComponentChanged(ComponentEvent e) {
    }

    /*******************************************************
     * handles the primary button
     *******************************************************/
    void onOkPressed(ActionEvent e) {
        // When debugFlag is 0: if jButton1's text matches the literal case-insensitively, step 2
        // is shown and the method returns without saving; any other text saves. When debugFlag is
        // non-zero, nothing is saved and only the messages are cleared.
        if (MainFrame.debugFlag == 0) {
            if (this.jButton1.getText().equalsIgnoreCase(unscramble(""))) {
                showStep(2);

                // The outer test already required debugFlag 0, so this return is taken every time
                // the first branch is entered, and it also skips clearMessages.
                if (MainFrame.debugFlag == 0) {
                    return;
                }
            }

            this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
            this.saveSettings();
            this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }

        // Runs after a save attempt, whether it succeeded or not, so validation messages from that
        // attempt do not carry over. By this point markInvalidFields has already read them.
        this.configData.clearMessages();
    }

    void onCancelPressed(ActionEvent e) {
        Object[]  options = { unscramble(""),
                               unscramble("") };
        this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
        // Uses the same confirmation flow as onWindowClosing, with keyStatus as the question text.
        int choice = Dialogs.askQuestion(this.keyStatus);

        if (choice == 0) {
            this.dispose();
            this.closeApp();
            configData = null;
        }

        this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }

    void onProtocolFocus(FocusEvent e) {
    }

    /**
     * Sets the user label's text, then switches to step 2 through refreshStatus.
     */
    void onUserFocus(FocusEvent e) {
        this.jLabel3.setText(unscramble(""));
        this.refreshStatus();
    }

    void onServerFocus(FocusEvent e) {
        this.refreshStatus();
    }

    /**
     * Focus on any of these four fields shows step 5. Each passes its own number to checkKey.
     */
    void onPortFocus(FocusEvent e) {
        this.showEditState();
        this.checkKey(4);
    }

    void onFolderFocus(FocusEvent e) {
        this.showEditState();
        this.checkKey(5);
    }

    void onDomainFocus(FocusEvent e) {
        this.showEditState();
        this.checkKey(6);
    }

    void onNameFocus(FocusEvent e) {
        this.showEditState();
        this.checkKey(7);
    }

    /**
     * The two radio buttons in buttonGroup1 show step 4. The password and mode handlers below show
     * step 6.
     */
    void onSslFocus(FocusEvent e) {
        this.showConnectState();
        this.checkKey(2);
    }

    void onPlainFocus(FocusEvent e) {
        this.showConnectState();
        this.checkKey(3);
    }

    void onPasswordFocus(FocusEvent e) {
        this.showLoginState();
    }

    void onModeFocus(FocusEvent e) {
        this.showLoginState();
    }

    /**
     * Shows step 2, then looks up messages 1 and 8 through checkKey.
     */
    private void refreshStatus() {
        this.showStep(2);
        this.checkKey(1);
        this.checkKey(8);
    }

    /**
     * Maps an editing field's focus to step 5. The two helpers below map to steps 4 and 6.
     */
    private void showEditState() {
        this.showStep(5);
    }

    private void showConnectState() {
        this.showStep(4);
    }

    private void showLoginState() {
        this.showStep(6);
    }

    /**************************************************************
     * loads the resource texts
     **************************************************************/
    private void loadValues() {
        // Must run before the first showStep, which dereferences textValues.
        this.textValues = this.configData.getResources();
    }

    private void closeApp() {
        // Its only action is to pass MainFrame's instance to DialogPlacer.centerFrame. Callers
        // dispose this frame themselves.
        DialogPlacer.centerFrame(MainFrame.getInstance());
    }

    /**************************************************************
     * updates the window information
     **************************************************************/
    private void showStep(int index) {
        // Index 1 shows the splash with its own texts. Every other index shows the form panel. An
        // index outside 1 to 7, such as 8, shows the panel but keeps the three texts from the
        // previous call.
        if (index == 1) {
            this.serverValue = (String) this.textValues.get(unscramble(""));
            // Step 1's info text and message text are both passed through
            // configData.replaceMessage with PMConf.messageArgument before display.
            this.serverValue = this.configData.replaceMessage(this.serverValue,
                                                  PMConf.messageArgument);
            this.portValue = (String) this.textValues.get(unscramble(""));
            this.portValue = this.configData.replaceMessage(this.portValue,
                                                PMConf.messageArgument);
            this.folderValue = (String) this.textValues.get(unscramble(""));
            this.jSplash.setIcon(new ImageIcon(this.imagePath +
                                               unscramble("")));
            jPanel1.setVisible(false);
            jSplash.setVisible(true);
            this.jButton1.setText(unscramble(""));

            // When debugFlag is non-zero, step 1 skips the splash and opens the form at once with
            // jButton1 relabelled.
            if (MainFrame.debugFlag != 0) {
                jPanel1.setVisible(true);
                jSplash.setVisible(false);
                this.jButton1.setText(unscramble(""));
            }
        } else {
            jPanel1.setVisible(true);
            jSplash.setVisible(false);
            this.jButton1.setText(unscramble(""));
        }

        // Step 2 builds the info text by joining three resource texts, with a literal appended
        // after each of the first two.
        if (index == 2) {
            this.serverValue = (String) this.textValues.get(unscramble("")) +
                               unscramble("");
            this.serverValue += (String) this.textValues.get(unscramble("")) +
                                unscramble("");
            this.serverValue += (String) this.textValues.get(unscramble(""));
            this.portValue = (String) this.textValues.get(unscramble(""));
            this.portValue = this.configData.replaceMessage(this.portValue,
                                                PMConf.messageArgument);
            this.folderValue = (String) this.textValues.get(unscramble(""));
        }

        // Step 3 picks its texts from configData.isActive, the same flag that jRadioButton3 sets
        // on save.
        if (index == 3) {
            if (this.configData.isActive()) {
                this.serverValue = (String) this.textValues.get(unscramble(""));
                this.portValue = (String) this.textValues.get(unscramble(""));
                this.folderValue = (String) this.textValues.get(unscramble(""));
            } else {
                this.serverValue = (String) this.textValues.get(unscramble(""));
                this.portValue = (String) this.textValues.get(unscramble(""));
                this.folderValue = (String) this.textValues.get(unscramble(""));
            }
        }

        if (index == 4) {
            this.serverValue = (String) this.textValues.get(unscramble(""));
            this.serverValue = this.configData.replaceMessage(this.serverValue,
                                                  PMConf.messageArgument);
            this.portValue = (String) this.textValues.get(unscramble(""));
            this.folderValue = (String) this.textValues.get(unscramble(""));
        }

        if (index == 5) {
            this.serverValue = (String) this.textValues.get(unscramble(""));
            this.serverValue = this.configData.replaceMessage(this.serverValue,
                                                  PMConf.messageArgument);
            this.portValue = (String) this.textValues.get(unscramble(""));
            this.folderValue = (String) this.textValues.get(unscramble(""));
        }

        if (index == 6) {
            this.serverValue = (String) this.textValues.get(unscramble(""));
            this.portValue = (String) this.textValues.get(unscramble(""));
            this.folderValue = (String) this.textValues.get(unscramble(""));
        }

        if (index == 7) {
            this.serverValue = (String) this.textValues.get(unscramble(""));
            this.serverValue = this.configData.replaceMessage(this.serverValue,
                                                  PMConf.messageArgument);
            this.portValue = (String) this.textValues.get(unscramble(""));
            this.folderValue = (String) this.textValues.get(unscramble(""));
        }

        // Every index ends here, so the info area, title and message label always show the last
        // values chosen. A missing resource key yields null.
        this.showInfo(this.serverValue);
        this.showTitle(this.folderValue);
        this.setMessage(this.portValue);
    }

    /**************************************************************
     * updates the window title
     **************************************************************/
    private void showTitle(String sTitle) {
        // String concatenation turns a null sTitle into the word null, so a missing resource text
        // shows up in the title.
        this.setTitle(unscramble("") + sTitle);
    }

    /**************************************************************
     * updates the message
     **************************************************************/
    private void setMessage(String sMessage) {
        this.jMessage.setText(sMessage);
    }

    void onLoginFocus(FocusEvent e) {
        // Unlike onUserFocus, this switches to step 2 first and only then sets jLabel3's text.
        this.refreshStatus();
        this.jLabel3.setText(unscramble(""));
    }

    /**************************************************************
     * saves the settings
     **************************************************************/
    private void saveSettings() {
        // Clears earlier red marks so that only failures from this attempt stay highlighted.
        this.resetLabelColors();

        try {
            // The active flag decides where jTextField3 is stored: as host when active, as email
            // otherwise. When debugFlag is non-zero, it is always stored as email.
            this.configData.setActive(this.jRadioButton3.isSelected());

            if (MainFrame.debugFlag == 0) {
                if (this.configData.isActive()) {
                    this.configData.setHost(this.jTextField3.getText().trim());
                } else {
                    this.configData.setEmail(this.jTextField3.getText().trim());
                }
            } else {
                this.configData.setEmail(this.jTextField3.getText().trim());
            }

            // Field mapping is jTextField7 to SMTP host, jTextField6 to port, jTextField2 to POP
            // host, jTextField4 to POP port and jTextField5 to user name. Only jTextField3 is
            // trimmed before storing.
            this.configData.setSmtpHost(this.jTextField7.getText());
            this.configData.setPort(this.jTextField6.getText());
            this.configData.setPopHost(this.jTextField2.getText());
            this.configData.setPopPort(this.jTextField4.getText());
            this.configData.setUserName(this.jTextField5.getText());
            this.configData.setPassword(this.jPasswordField1.getText());
            this.configData.setUseSsl(this.jRadioButton1.isSelected());

            if (MainFrame.debugFlag == 0) {
                // Any entry in getMessages counts as a failure. A dialog appears, the matching
                // labels turn red, and the method returns without saving, so the frame stays open
                // for correction.
                if (this.configData.getMessages().keys().hasMoreElements()) {
                    Dialogs.showInfoFrom(MainFrame.getInstance(),
                                                (String) this.textValues.get(unscramble("")));
                    this.resetLabelColors();
                    this.markInvalidFields();

                    if (MainFrame.debugFlag == 0) {
                        return;
                    }
                }
            }

            // Runs only when there are no messages or debugFlag is non-zero. After the save it
            // recentres the main frame and disposes this one.
            this.configData.save();
            this.closeApp();
            this.dispose();
        } catch (Exception ex) {
            this.resetLabelColors();
            this.markInvalidFields();
            ex.printStackTrace();
        }
    }

    /*****************************************************************
     * marks invalid fields in red
     *****************************************************************/
    void markInvalidFields() {
        // Starts from all-black labels so a message that has since cleared leaves no red mark
        // behind.
        this.resetLabelColors();

        String      key = "";
        // Each message key is tested by independent ifs, not else-ifs. A key matching none of the
        // literals changes nothing, and two separate tests can turn jLabel3 red.
        Enumeration keys = this.configData.getMessages().keys();

        while (keys.hasMoreElements()) {
            key = (String) keys.nextElement();

            if (key.equals("")) {
                this.jLabel3.setForeground(Color.red);
            }

            if (key.equals("")) {
                this.jLabel14.setForeground(Color.red);
            }

            if (key.equals("")) {
                this.jLabel13.setForeground(Color.red);
            }

            if (key.equals("")) {
                this.jLabel7.setForeground(Color.red);
            }

            if (key.equals("")) {
                this.jLabel8.setForeground(Color.red);
            }

            if (key.equals("")) {
                this.jLabel9.setForeground(Color.red);
            }

            if (key.equals("")) {
                this.jLabel10.setForeground(Color.red);
            }

            if (key.equals("")) {
                this.jLabel3.setForeground(Color.red);
            }
        }
    }

    /**
     * Restores black on all seven labels that markInvalidFields can turn red: jLabel3, 7, 8, 9,
     * 10, 13 and 14.
     */
    void resetLabelColors() {
        this.jLabel3.setForeground(Color.black);
        this.jLabel7.setForeground(Color.black);
        this.jLabel8.setForeground(Color.black);
        this.jLabel9.setForeground(Color.black);
        this.jLabel10.setForeground(Color.black);
        this.jLabel13.setForeground(Color.black);
        this.jLabel14.setForeground(Color.black);
    }

    void checkKey(int indexKey) {
        // The int is turned into a String key for the Hashtable lookup, so checkKey(4) looks up
        // "4".
        if (this.configData.getMessages().get(indexKey + "") == null) {
        }
    }

    /***********************************************************************
     * updates field values
     ***********************************************************************/
    void loadFormFields() {
        // Reverses the saveSettings mapping. When debugFlag is non-zero, jTextField3 gets the
        // email and jRadioButton3 keeps its current state.
        if (MainFrame.debugFlag == 0) {
            if (this.configData.isActive()) {
                this.jRadioButton3.setSelected(true);
                this.jTextField3.setText(this.configData.getHost());
            } else {
                this.jRadioButton3.setSelected(false);
                this.jTextField3.setText(this.configData.getEmail());
            }
        } else {
            this.jTextField3.setText(this.configData.getEmail());
        }

        this.jTextField7.setText(this.configData.getSmtpHost());
        this.jTextField6.setText(this.configData.getPort());
        this.jTextField2.setText(this.configData.getPopHost());
        this.jTextField4.setText(this.configData.getPopPort());
        this.jTextField5.setText(this.configData.getUserName());
        this.jPasswordField1.setText(this.configData.getPassword());
        // Selecting jRadioButton1 clears jRadioButton2 through buttonGroup2.
        this.jRadioButton1.setSelected(this.configData.isUseSsl());
    }

    /**********************************************
     * brings the window to the front
     **********************************************/
    void onWindowActivated(WindowEvent e) {
        // Brings the window in front of others on activation.
        this.toFront();
    }

    /**
     * XORs each character with a key that repeats every five positions. Applying it twice returns
     * the original text. Empty input comes back as is, before any array access.
     */
    static private String unscramble(String code) {
        if (code.length() == 0) return code;
        char[] codeVec = code.toCharArray();
        int length = codeVec.length;
        // j cycles 0 to 4 through (j+1)%5, so position 6 has j=1 and uses the second value. The
        // early return keeps length at least 1, so the i == 0 test never reads past an empty
        // array.
        for (int i=0, j=0; i == 0 || i < length; j = (j+1)%5, i++)
        {
            int xorVector;
            switch (j)
            {
                case 0:
                    xorVector = 99;
                    break;
                case 1:
                    xorVector = 68;
                    break;
                case 2:
                    xorVector = 15;
                    break;
                case 3:
                    xorVector = 12;
                    break;
                default:
                    xorVector = 63;
            }
            // The result is narrowed back to a 16-bit char. Every key value is below 128, so only
            // the low seven bits of each character can change.
            codeVec[i] = (char)(codeVec[i] ^ xorVector);
        }
        return new String(codeVec);
    }
}
