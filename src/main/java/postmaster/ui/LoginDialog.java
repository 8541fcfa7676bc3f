/*
 * Presents a fixed-size modal login window that authenticates a username and password through the
 * user manager and, on success, opens either the main frame or a setup frame depending on whether
 * server settings, mail transfer and sending accounts are configured. jbInit, called once from the
 * constructor, builds every widget at absolute coordinates and registers helper listeners
 * constructed with this dialog. attemptLogin holds all authentication and readiness checks and is
 * reached from onLoginAction and from Enter in onEnterOrEscape. The loggingIn flag it sets is read
 * by onMouseClicked to keep the wait cursor during a login.
 */
package postmaster.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import postmaster.client.PostMaster;
import postmaster.client.PostMasterBootstrap;
import qlc.postmaster.framework.MailTransfer;
import qlc.postmaster.framework.PostmasterSettings;
import qlc.postmaster.framework.schedule.TransferManager;
import qlc.postmaster.mail.auth.MailMessage;
import qlc.postmaster.mail.auth.MailSettings;
import qlc.qsm.QSMConf;
import qlc.qsm.QSMRuntime;
import qlc.qsm.manager.QSMUserManager;

public class LoginDialog extends JDialog {

  String separator = File.separator;

  /**
   * Image paths join the service name and a subfolder with the platform separator, so icons
   * resolve the same way on any file system.
   */
  private String imageDir = PostMaster.serviceName + separator+decodeString("")+separator;

  /**
   * True only while attemptLogin runs; every exit from it sets the flag back to false.
   */
  boolean loggingIn = false;

  KeyboardFocusManager focusManager =
          KeyboardFocusManager.
          getCurrentKeyboardFocusManager();

  /**
   * Registered with the focus manager only between show and hide, so it acts only while this
   * dialog is visible.
   */
  EscapeKeyDialogCloser keyPostProcessor =
          new EscapeKeyDialogCloser(this);

  QSMUserManager userManager = null;


  /**
   * These lookups run as field initializers, before the constructor body, so they read whatever
   * the bootstrap holds at construction time.
   */
  private PostmasterSettings serverSettings =
      (PostmasterSettings)PostMasterBootstrap.getRegistered(decodeString(""));
  private MailTransfer mailTransfer =
      (MailTransfer)((TransferManager)PostMasterBootstrap.getRegistered(decodeString(""))).
      getTransfer(decodeString(""));

  private MailMessage mailFolders;
  private MailSettings mailboxes;

  /**
   * The processor must be added before super.show, because show on a modal dialog blocks until the
   * dialog is hidden; adding it afterwards would register it only once the dialog had closed.
   */
  public void show() {
    focusManager.addKeyEventPostProcessor(keyPostProcessor);
    super.show();
  }

  /**
   * Removing the processor here keeps it from outliving the dialog once hidden.
   */
  public void hide() {
    focusManager.removeKeyEventPostProcessor(keyPostProcessor);
    super.hide();
  }

  JButton loginButton = new JButton();
  JTextField userField = new JTextField();
  JLabel backgroundLabel = new JLabel();
  JPasswordField passwordField = new JPasswordField();
  JLabel messageLabel = new JLabel();
  JLabel userLabel = new JLabel();
  JLabel passwordLabel = new JLabel();
  JButton cancelButton = new JButton();

  /**
   * Any exception from jbInit is printed and swallowed, so the caller still receives a dialog,
   * possibly partly built; pack runs only when jbInit completes.
   */
  public LoginDialog(JFrame frame) {
    super(frame, decodeString("")+QSMConf.getPMEdition()+decodeString(""), true);
    String separator = File.separator;
    String imageDir = PostMaster.serviceName + separator+decodeString("")+separator;
    try {
      jbInit();
      pack();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * The content pane uses a null layout, so every component is placed only by its setBounds
   * rectangle.
   */
  void jbInit() throws Exception {
    cancelButton.addActionListener(new ActionRelay16(this));
    cancelButton.setBounds(new Rectangle(162, 89, 70, 25));
    cancelButton.setText(decodeString(""));
    cancelButton.setRolloverIcon(new ImageIcon(imageDir +decodeString("")));
    cancelButton.setPressedIcon(new ImageIcon(imageDir +decodeString("")));
    cancelButton.setIcon(new ImageIcon(imageDir +decodeString("")));
    cancelButton.setHorizontalTextPosition(SwingConstants.CENTER);
    cancelButton.setBorderPainted(false);
    cancelButton.setBorder(null);
    cancelButton.setForeground(Color.white);
    cancelButton.setFont(new Font(decodeString(""), Font.BOLD, 11));
    passwordLabel.setBounds(new Rectangle(23, 17, 81, 24));
    passwordLabel.setText(decodeString(""));
    passwordLabel.setForeground(Color.black);
    passwordLabel.setFont(new Font(decodeString(""), Font.BOLD, 11));
    userLabel.setBounds(new Rectangle(23, 43, 81, 24));
    userLabel.setText(decodeString(""));
    userLabel.setToolTipText("");
    userLabel.setForeground(Color.black);
    userLabel.setFont(new Font(decodeString(""), Font.BOLD, 11));
    messageLabel.setBounds(new Rectangle(19, 71, 263, 17));
    messageLabel.setHorizontalTextPosition(SwingConstants.CENTER);
    messageLabel.setHorizontalAlignment(SwingConstants.CENTER);
    messageLabel.setForeground(new Color(116, 0, 0));
    messageLabel.setFont(new Font(decodeString(""), Font.BOLD, 11));
    passwordField.addActionListener(new ActionRelay17(this));
    passwordField.addKeyListener(new PasswordKeyListener(this));
    passwordField.addFocusListener(new FieldFocusListener(this));
    passwordField.setBounds(new Rectangle(127, 45, 145, 25));
    // The background spans the whole 318 by 130 area behind the other widgets.
    backgroundLabel.setBounds(new Rectangle(0, 0, 318, 130));
    backgroundLabel.setIcon(new ImageIcon(imageDir +decodeString("")));
    userField.addFocusListener(new FieldFocusHandler(this));
    userField.setBounds(new Rectangle(127, 14, 145, 26));
    userField.setText(decodeString(""));
    // Disabling request focus keeps a mouse click from putting focus into the user field.
    userField.setRequestFocusEnabled(false);
    userField.setNextFocusableComponent(passwordField);
    loginButton.addActionListener(new ActionRelay18(this));
    loginButton.setBounds(new Rectangle(84, 89, 70, 25));
    loginButton.setText(decodeString(""));
    loginButton.setRolloverIcon(new ImageIcon(imageDir +decodeString("")));
    loginButton.setPressedIcon(new ImageIcon(imageDir +decodeString("")));
    loginButton.setIcon(new ImageIcon(imageDir +decodeString("")));
    loginButton.setHorizontalTextPosition(SwingConstants.CENTER);
    loginButton.setBorderPainted(false);
    loginButton.setBorder(null);
    loginButton.setForeground(Color.white);
    loginButton.setFont(new Font(decodeString(""), Font.BOLD, 11));


    // The user manager is fetched here rather than in a field initializer, so attemptLogin depends
    // on jbInit having completed.
    userManager =
        (QSMUserManager) QSMRuntime.getManager(decodeString(""));

    setSize(300, 140);
    setModal(true);
    setResizable(false);
    getContentPane().setLayout(null);
    addMouseListener(new LoginDialogMouseListener(this));
    addKeyListener(new LoginDialogKeyListener(this));
    addComponentListener(new ResizeRelay3(this));
    passwordField.requestFocus();
    getContentPane().add(loginButton, null);
    getContentPane().add(userField, null);
    getContentPane().add(passwordField, null);
    getContentPane().add(messageLabel, null);
    getContentPane().add(userLabel, null);
    getContentPane().add(passwordLabel, null);
    getContentPane().add(cancelButton, null);
    // The background is added last; with a null layout later-added components are painted
    // underneath, so it stays behind the fields and buttons.
    getContentPane().add(backgroundLabel, null);

  }

  /**
   * Snapping back to 300 by 140 keeps the absolutely placed widgets and background aligned after
   * any resize.
   */
  void onDialogResized(ComponentEvent e) {
    this.setSize(300,140);
  }

  /**
   * Enter and Escape are tested independently, so Enter starts a login and Escape hides and
   * disposes the dialog.
   */
  void onEnterOrEscape(KeyEvent e) {
    if (e.getKeyCode() == KeyEvent.VK_ENTER) {
      loginButton.setPressedIcon(new ImageIcon(imageDir + decodeString("")));
      attemptLogin();
    }
    if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
      hide();
      dispose();
    }
  }

  /**
   * Authenticates first; only a valid login reaches the readiness checks, and each successful path
   * closes the dialog and returns early, so the code after the if/else runs only for a rejected
   * login.
   */
  private void attemptLogin() {
    loginButton.setPressedIcon(new ImageIcon(imageDir + decodeString("")));
    loggingIn = true;
    setCursor(new Cursor(Cursor.WAIT_CURSOR));

     // login details
    boolean isLoginValid = false;
    boolean isConfigurationValid = true;
    boolean isTransferReady = true;
    boolean isAccountsSetup = true;
    String username = userField.getText().trim();
    // Both values are trimmed, so a password typed as " abc " is checked as "abc".
    String password = passwordField.getText().trim();

    isLoginValid = userManager.authenticate(username ,password);

    // Which setting must be present depends on the mode: the default account when it is enabled,
    // otherwise the fallback address; a null or empty value marks the configuration invalid.
    if (isLoginValid) {
      //Either the default account or the fallback address must be set,
      //depending on the settings mode.
      if (serverSettings.isDefaultAccountEnabled()) {
        String defaultAccount = serverSettings.getDefaultAccount();
        if (defaultAccount == null || defaultAccount.equalsIgnoreCase("")
            || defaultAccount.equalsIgnoreCase(decodeString(""))) {
          isConfigurationValid = false;
        }
      }
      else {
        String fallbackAddress = serverSettings.getFallbackAddress();
        if (fallbackAddress == null || fallbackAddress.equals("")) {
          isConfigurationValid = false;
        }
      }

      // A null or empty host name means the transfer is not ready.
      String hostName = mailTransfer.getHostName();
      if ((hostName == null) || hostName.equals("")) {
        isTransferReady = false;
      }

      int sendInterval = mailTransfer.getStatus();
      String sInterval = Integer.toString(sendInterval);
      if ((sInterval == null) || sInterval.equals("")) {
        isTransferReady = false;
      }

      //A non-empty send queue still counts as a usable transfer setup.
      if (!isTransferReady &&
          mailTransfer.getPendingList().size() > 0) {
        isTransferReady = true;
      }

      //check there's at least one sending account.
      MailSettings eAccountList =
        (MailSettings)PostMasterBootstrap.getRegistered(decodeString(""));

      // Accounts count as set up only when at least one entry of type 1 exists; an empty
      // enumeration gives false and routes to the setup frame.
      isAccountsSetup =
          eAccountList.getEntriesOfType(1).hasMoreElements() ?
          true : false;


      // All three checks must pass to show the main frame; any single failure, for example a
      // missing host name, sends the user to the setup frame instead.
      if (isConfigurationValid && isTransferReady && isAccountsSetup) {
        //show frame when everything is ready
        DialogPlacer.centerFrame(MainFrame.getInstance());
        hide();
        dispose();
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        loggingIn = false;
        return;
      }
      else {
        //Something is not configured yet: show the setup wizard.
        DialogPlacer.centerFrame(new SetupFrame());

        hide();
        dispose();
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        loggingIn = false;
        return;
      }// if ready
    } //if login valid
    else {
      //wrong password: reset the cursor and field and show the message.
      setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
      // Only the password is cleared, so the user keeps the typed name and retries with a fresh
      // password.
      passwordField.setText("");
      messageLabel.setText(decodeString(""));
    }
    loginButton.setIcon(new ImageIcon(imageDir + decodeString("")));
    loggingIn = false;
  }

  void onEscapeKey(KeyEvent e) {
    if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
      hide();
      dispose();
    }
  }

  void onActionPerformed(ActionEvent e) {
  }

  void onLoginAction(ActionEvent e) {
    attemptLogin();
  }

  void onCancelAction(ActionEvent e) {
    hide();
    dispose();
  }

  /**
   * Re-applies the cursor from loggingIn, so a click during a login keeps the wait cursor and
   * otherwise restores the default one.
   */
  void onMouseClicked(MouseEvent e) {
    if (loggingIn) {
      this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
    }
    else {
      this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }
  }

  void onMouseExited(MouseEvent e) {
  }

  void onKeyReleased(KeyEvent e) {
  }

  void onKeyTyped(KeyEvent e) {
  }

  /**
   * Clearing the message removes a previous login failure text once the user returns to the user
   * field.
   */
  void onUserFieldFocusGained(FocusEvent e) {
    messageLabel.setText("");
  }

  void onUserFieldFocusLost(FocusEvent e) {
    // Leaving the user field passes focus on to the next component and clears the message.
    userField.transferFocus();
    messageLabel.setText("");
  }

  void onPasswordFocusGained(FocusEvent e) {
  }

  void onPasswordFocusLost(FocusEvent e) {
  }

  /**
   * Each character is XORed with one of five constants chosen by its index modulo 5, cycling 14,
   * 1, 58, 98, 24; index 6 gives 6 % 5 = 1 and uses 1. Applying the same XOR twice restores a
   * character, and the result always has the input's length.
   */
  private static String decodeString(String code){
    char[] chars = code.toCharArray();
    for (int index = 0; index < chars.length; index++) {
      chars[index] = (char) (chars[index] ^
                             ( ( (index % 5) == 0) ?
                              (14) : ( ( (index % 5) == 1) ?
                                      (1) :
                                      ( ( (index % 5) == 2) ?
                                       (58) :
                                       ( ( (index % 5) == 3) ?
                                        (98) :
                                        (24)
                                        )
                                       )
                                      )
                              )
                             );
    }
    return new String(chars);
  }
}
