/*
 * Shows a fixed-size modal dialog whose table is built from MailReport data wrapped in a
 * SummaryTableModel. jbInit, run once from the constructor, places a scroll pane, a close button
 * and a background image at absolute coordinates, then calls reloadTable to fill the table.
 * Closing by Escape, by the close button or by the window close each tell the main frame to clear
 * its active dialog. The Escape post processor is registered only between show and hide.
 */
package postmaster.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;

import postmaster.client.PostMaster;

public class UserListDialog extends JDialog {
  String separator = File.separator;
  private String imageDir = PostMaster.serviceName + separator+decodeString("")+separator;

  KeyboardFocusManager focusManager =
      KeyboardFocusManager.
      getCurrentKeyboardFocusManager();

  EscapeKeyDialogCloser keyPostProcessor =
      new EscapeKeyDialogCloser(this);

  JPanel contentPanel = new JPanel();
  JScrollPane scrollPane = new JScrollPane();
  JTable userTable = new JTable();
  /**
   * The report object comes from a shared instance, and getDataManager exposes it to code in this
   * package.
   */
  private MailReport dataManager = MailReport.getInstance();
  private SummaryTableModel tableModel;

  JLabel backgroundLabel = new JLabel();
  JButton closeButton = new JButton();

  public void show() {
    focusManager.addKeyEventPostProcessor(keyPostProcessor);
    super.show();
  }

  public void hide() {
    focusManager.removeKeyEventPostProcessor(keyPostProcessor);
    super.hide();
  }

  /**
   * Unlike a dialog that swallows errors, this constructor prints the message and rethrows, so
   * callers must handle a failed setup.
   */
  public UserListDialog(JFrame parent, String title, boolean modal) throws
      Exception {
    super(parent, title, modal);
    try {
      String separator = File.separator;
      String imageDir = PostMaster.serviceName + separator+decodeString("")+separator;
      ImageIcon cancelIcon = new ImageIcon(imageDir+decodeString(""));
      jbInit();
      pack();
    }
    catch (Exception x) {
      System.out.println(x.getMessage());
      throw x;
    }
  }

  void jbInit() throws Exception {
    setModal(true);
    addComponentListener(new ComponentResizeForwarder(this));
    setResizable(false);
    addWindowListener(new UserListWindowListener(this));
    this.setSize(550,380);
    // With a null layout each child keeps only its setBounds rectangle, and the background is
    // added last so it is painted beneath the table and button.
    contentPanel.setLayout(null);
    scrollPane.setBounds(new Rectangle(4, 5, 532, 286));
    this.addKeyListener(new UserListKeyListener(this));
    contentPanel.setBackground(new Color(231, 225, 239));
    userTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
    backgroundLabel.setIcon(new ImageIcon(imageDir +decodeString("")));
    backgroundLabel.setBounds(new Rectangle(1, 0, 555, 355));
    closeButton.setFont(new Font(decodeString(""), Font.BOLD, 11));
    closeButton.setForeground(Color.white);
    closeButton.setBorder(null);
    closeButton.setBorderPainted(false);
    closeButton.setIcon(new ImageIcon(imageDir +decodeString("")));
    closeButton.setPressedIcon(new ImageIcon(imageDir +decodeString("")));
    closeButton.setRolloverIcon(new ImageIcon(imageDir +decodeString("")));
    closeButton.setHorizontalTextPosition(SwingConstants.CENTER);
    closeButton.setText(decodeString(""));
    closeButton.setBounds(new Rectangle(234, 315, 70, 25));
    closeButton.addActionListener(new ActionRelay29(this));
    this.getContentPane().add(contentPanel);
    contentPanel.add(scrollPane, null);
    contentPanel.add(closeButton, null);
    contentPanel.add(backgroundLabel, null);
    scrollPane.getViewport().add(userTable, null);
    reloadTable();
  }

  /**
   * Data is reloaded before a new model is created, so the new table reflects fresh data; adding
   * the new table to the viewport replaces its previous view, because a viewport holds a single
   * view.
   */
  public void reloadTable(){
    //Read data
    dataManager.reload();
    tableModel = null;
    userTable = null;
    tableModel = new SummaryTableModel(this);
    userTable = new JTable(tableModel);
    scrollPane.getViewport().add(userTable, null);
  }

  /**
   * Restoring 550 by 380 keeps the absolutely placed children aligned after any resize.
   */
  void onDialogResized(ComponentEvent e){
    this.setSize(550,380);
  }

  /**
   * Escape hides, clears the main frame's active dialog, then disposes, in that order.
   */
  void onKeyPressed(KeyEvent e) {
    if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
      hide();
      MainFrame.getInstance().clearActiveDialog();
      dispose();
    }
  }

  /**
   * dispose also hides the window, so no separate hide call is needed before clearing the active
   * dialog.
   */
  void onCloseAction(ActionEvent e) {
    MainFrame.getInstance().clearActiveDialog();
    dispose();
  }

  /**
   * Only the main frame's active dialog is cleared here; whether the window then closes depends on
   * its default close operation.
   */
  void onWindowClosing(WindowEvent e) {
    MainFrame.getInstance().clearActiveDialog();
  }

  static MailReport getDataManager(UserListDialog dialog){
    return dialog.dataManager;
  }

  /**
   * Same XOR scheme as the login dialog with different keys: by index modulo 5 they are 122, 18,
   * 83, 126 and 46; index 3 uses 126.
   */
  private static String decodeString(String code){
    char[] chars = code.toCharArray();
    for (int index = 0; index < chars.length; index++) {
      chars[index] = (char) (chars[index] ^
                          ((((index % 5) == 0) ? (122) : (((index % 5) == 1) ? (32-14) :
                           (((index % 5) == 2) ? (64+19) : (((index % 5) == 3) ? (126):
                           (46)))))));
    }
    return new String(chars);
   }

}//UserListDialog Class
