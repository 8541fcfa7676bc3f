/*
 * Builds a fixed-size confirmation dialog with an exit button and a cancel button over a
 * background image. The constructor picks the window icon according to QSMConf.isPMOnlyMode, then
 * initComponents places each component by absolute bounds and attaches listener objects that are
 * built with a reference to this dialog. On exit, onExitClicked either stops the dashboard's mail
 * transfer and shuts the engine down, or shuts the engine down, deletes files through QSM.wd and
 * ends the process. The static PostMasterBootstrap.flowState is raised in initComponents and read
 * on exit, and setEngine must have been called before exit is clicked.
 */
package postmaster.client;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import qlc.qsm.QSM;
import qlc.qsm.QSMConf;

public class ExitConfirmDialog
    extends JDialog {
  JLabel iconLabel = new JLabel();
  JLabel titleLabel = new JLabel();
  String fileSeparator = File.separator;
  /**
   * Every image path in this dialog is this directory plus a file name, joined with the platform
   * separator so the paths resolve on any OS.
   */
  private String iconDir = PostMaster.serviceName + fileSeparator +
      decryptString("") + fileSeparator;
  /**
   * Stays null until setEngine is called, and onExitClicked dereferences it whenever flowState is
   * zero.
   */
  PostMasterBootstrap engine = null;
  JButton exitButton = new JButton();
  JButton cancelButton = new JButton();

  public ExitConfirmDialog(Frame parent, String title,
                           final boolean bModal) {
    super(parent, title, bModal);

    ImageIcon addrLogo;

    // Any exception from icon loading or layout is printed and swallowed, so the caller still gets
    // a dialog, possibly only partly built.
    try {
      if (QSMConf.isPMOnlyMode()) {
        addrLogo = new ImageIcon(iconDir +
                                 decryptString(""));
      }
      else {
        addrLogo = new ImageIcon(iconDir +
        decryptString(""));
      }
      // The no-argument constructor passes a null parent, so the icon is set only when there is a
      // frame.
      if (parent != null) {
        parent.setIconImage(addrLogo.getImage());
      }

      initComponents();
      pack();
    }
    catch (Exception exception) {
      exception.printStackTrace();
    }
  }

  /**
   * Makes an ownerless, untitled, non-modal dialog.
   */
  public ExitConfirmDialog() {
    this(null, "", false);
  }

  void initComponents()
      throws Exception {
    iconLabel.setIcon(new ImageIcon(iconDir +
	        decryptString("")));
    iconLabel.setBounds(new Rectangle(0, 0, 347, 97));
    // With no layout manager, each setBounds call is final; the 347 by 97 image fills most of the
    // 349 by 122 window.
    getContentPane().setLayout(null);
    setSize(349, 122);
    titleLabel.setFont(new java.awt.Font(decryptString(""), java.awt.Font.BOLD, 13));
    titleLabel.setForeground(Color.black);
    titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
    titleLabel.setText(decryptString("") + PMConf.productName);
    titleLabel.setBounds(new Rectangle(43, 21, 270, 26));
    setResizable(false);

    // The resize listener works with setResizable(false) below, because onResized snaps any size
    // change back to the fixed size.
    addComponentListener(new MainControllerResizeAdapter(this));

    // custom UI
    exitButton.setFont(new java.awt.Font(decryptString(""), java.awt.Font.BOLD, 11));
    exitButton.setForeground(Color.white);
    exitButton.setBorder(null);
    exitButton.setBorderPainted(false);
    exitButton.setHorizontalTextPosition(AbstractButton.CENTER);
    exitButton.setIcon(new ImageIcon(iconDir +
	        decryptString("")));
    exitButton.setPressedIcon(new ImageIcon(iconDir +
	        decryptString("")));
    exitButton.setRolloverIcon(new ImageIcon(iconDir +
	        decryptString("")));
    exitButton.setText(decryptString(""));
    exitButton.setBounds(new Rectangle(89, 61, 70, 25));
    // custom UI end

    exitButton.addActionListener(new MainControllerActionListener(this));

    // custom UI
    cancelButton.setFont(new java.awt.Font(decryptString(""), java.awt.Font.BOLD, 11));
    cancelButton.setForeground(Color.white);
    cancelButton.setBorder(null);
    cancelButton.setBorderPainted(false);
    cancelButton.setHorizontalTextPosition(AbstractButton.CENTER);
    cancelButton.setIcon(new ImageIcon(iconDir +
	        decryptString("")));
    cancelButton.setPressedIcon(new ImageIcon(iconDir +
	        decryptString("")));
    cancelButton.setRolloverIcon(new ImageIcon(iconDir +
	        decryptString("")));
    cancelButton.setText(decryptString(""));
    cancelButton.setBounds(new Rectangle(190, 61, 70, 25));
    // custom UI end

    cancelButton.addActionListener(new MainControllerCancelListener(this));
    // In a null layout, components added first are painted on top, so the background label, added
    // last, stays behind the title and buttons.
    getContentPane().add(titleLabel, null);
    getContentPane().add(exitButton, null);
    getContentPane().add(cancelButton, null);
    getContentPane().add(iconLabel, null);
    // Each initialisation with PMConf.checked set raises the shared counter by one, and once it is
    // non-zero, onExitClicked takes the immediate-exit branch.
    if (PMConf.checked) {
      PostMasterBootstrap.flowState++;
    }
  }

  public void setEngine(PostMasterBootstrap engine) {
    this.engine = engine;
  }

  void onResized(ComponentEvent e) {
    setSize(349, 122);
  }

  void onExitClicked(ActionEvent e) {
    int flowState = PostMasterBootstrap.flowState;
    // The wait cursor is shown because the shutdown work below runs on the event thread before the
    // dialog goes away.
    setCursor(new Cursor(Cursor.WAIT_CURSOR));
    boolean bDemoOnly = QSMConf.isPMOnlyMode();

    // a non-zero flow state exits at once
    if (flowState != 0) {
      // Exit status is 1 in PM-only mode and 0 otherwise, and System.exit does not return, so none
      // of the shutdown steps below run.
      System.exit(bDemoOnly ? 1 : 0);
    }

    // In normal mode the mail transfer is stopped and the dialog closed before the engine shuts
    // down, and the process is left running. PM-only mode shuts down, deletes two named files and
    // calls QSM.wd.deleteFile before exiting with status 0.
    if (!bDemoOnly) {
      PMDashBoard.getInstance().mailTransferStop();
      hide();
      dispose();
      engine.shutdown();
    }
    else {
      engine.shutdown();
      QSM.wd.delFile(decryptString(""));
      QSM.wd.delFile(decryptString(""));
      QSM.wd.deleteFile();
      System.exit(0);
    }
  }

  /**
   * Cancel only disposes the dialog; the engine and flowState are untouched.
   */
  void onCancelClicked(ActionEvent e) {
    dispose();
  }

  // Each character is xored with a key chosen by its position.
  private static String decryptString(String str) {
    // The early return also keeps the do-while from reading chars[0] of an empty array.
    if (str.length() == 0) return str;
    char[] chars = str.toCharArray();
    int l = chars.length;
    int i = 0;
    do {
      int key;
      // Keys repeat with period five; for example, index 7 gives 7 % 5 = 2, so key 45.
      switch (i % 5) {
        case 0:
          key = 124;
          break;
        case 1:
          key = 79;
          break;
        case 2:
          key = 45;
          break;
        case 3:
          key = 110;
          break;
        default:
          key = 93;
          break;
      }
      // Xoring with the same key twice restores the character, so this one routine both encodes
      // and decodes.
      chars[i] = (char) (chars[i] ^ key);
      i++;
    }
    while (i < l);
    return new String(chars);
  }
}
