/*
 * Shows one message in a fixed 235 by 130 AWT dialog whose single button hides and disposes it.
 * The constructor builds the panel in initComponents, then adds it and packs. setMessage replaces
 * the label text. A resize listener built with this dialog sits on the panel, and onResized
 * restores the fixed size. Closing the window disposes the dialog.
 */
package postmaster.client;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowEvent;

public class MessageDialog
    extends Dialog {
  Panel contentPanel = new Panel();
  Button actionButton = new Button();
  Label messageLabel = new Label();

  public MessageDialog(Frame parent, String title, boolean modal) {
    super(parent, title, modal);
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    try {
      initComponents();
      // The panel is added only after it is filled, and an exception in initComponents skips both
      // the add and pack.
      add(contentPanel);
      pack();
    }
    catch (Exception exception) {
      exception.printStackTrace();
    }
  }

  public MessageDialog(Frame parent) {
    this(parent, "", false);
  }

  public MessageDialog(Frame parent, boolean modal) {
    this(parent, "", modal);
  }

  public MessageDialog(Frame parent, String title) {
    this(parent, title, false);
  }

  //Component initialization
  void initComponents()
      throws Exception {
    contentPanel.setSize(new Dimension(235, 130));
    contentPanel.setBackground(new Color(216, 216, 209));
    // The listener is attached to the panel rather than the dialog, and its handler snaps the size
    // back.
    contentPanel.addComponentListener(new MessageDialogResizeAdapter(this));
    actionButton.setForeground(new Color(0, 0, 170));
    actionButton.setFont(new java.awt.Font(decryptString(""), java.awt.Font.BOLD, 13));
    actionButton.setBounds(new Rectangle(65, 86, 111, 26));
    actionButton.setLabel(decryptString(""));
    actionButton.addActionListener(new MessageDialogActionListener(this));
    messageLabel.setForeground(new Color(0, 0, 170));
    messageLabel.setFont(new java.awt.Font(decryptString(""), java.awt.Font.BOLD, 12));
    messageLabel.setBounds(new Rectangle(3, 37, 235, 21));
    messageLabel.setAlignment(Label.CENTER);
    messageLabel.setText(decryptString(""));
    // With a null layout the bounds hold as given, and the 235-wide label spans the panel so
    // centring works.
    contentPanel.setLayout(null);
    contentPanel.add(actionButton, null);
    contentPanel.add(messageLabel, null);
  }

  //Overridden so the dialog is closed when its window is closing
  protected void processWindowEvent(WindowEvent e) {
    if (e.getID() == WindowEvent.WINDOW_CLOSING) {
      closeDialog();
    }
    super.processWindowEvent(e);
  }

  /**
   * Window closing disposes without the hide that the button handler also calls.
   */
  void closeDialog() {
    dispose();
  }

  public void setMessage(String message) {
    messageLabel.setText(message);
  }

  void onActionClicked(ActionEvent e) {
    hide();
    dispose();
  }

  void onResized(ComponentEvent e) {
    setSize(new Dimension(235, 130));
  }

  // Each character is xored with a key chosen by its position.
  private static String decryptString(String str) {
    // The early return keeps the do-while from indexing an empty array.
    if (str.length() == 0) return str;
    char[] chars = str.toCharArray();
    int l = chars.length;
    int i = 0;
    do {
      int key;
      // For example, index 3 gives key 53 and index 8 gives 8 % 5 = 3, also 53.
      switch (i % 5) {
        case 0:
          key = 122;
          break;
        case 1:
          key = 66;
          break;
        case 2:
          key = 83;
          break;
        case 3:
          key = 53;
          break;
        default:
          key = 69;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
      i++;
    }
    while (i < l);
    return new String(chars);
  }
}
