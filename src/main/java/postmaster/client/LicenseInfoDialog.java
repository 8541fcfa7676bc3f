/*
 * Shows license details in a fixed-width dialog whose height grows with an optional item list.
 * initComponents reads seven values from License into fields and labels, and lays the labels out
 * over two image labels on a white panel. It fills the footer only while
 * PostMasterBootstrap.flowState is zero. Callers then set the title, info, detail and count lines
 * through the setters. showItemList appends one label per non-blank entry, growing extraHeight and
 * shifting the lower labels and the window down, and onResized also sizes the window from
 * extraHeight. Closing the window disposes the dialog.
 */
package postmaster.client;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import qlc.postmaster.license.License;
import qlc.qsm.QSMConf;

public class LicenseInfoDialog
    extends JDialog {
  /**
   * These start from placeholder strings and are replaced by License values in initComponents
   * before any label shows them.
   */
  String licenseType = decryptString("");
  String licenseUser = decryptString("");
  String licenseOrg = decryptString("");
  String licenseExpiry = decryptString("");
  String licenseSerial = decryptString("");
  String licenseStatus = decryptString("");
  String licenseMessage = decryptString("");
  String fileSeparator = File.separator;
  private String iconDir = PostMaster.serviceName + fileSeparator +
      decryptString("") + fileSeparator;

  Panel contentPanel = new Panel();
  /**
   * Pixels added below the count line by showItemList, 12 per shown entry. It is reset in the
   * constructor and grows across calls.
   */
  int extraHeight;
  /**
   * Holds the show flag from the last showItemList call.
   */
  boolean expanded;

  JLabel nameLabel = new JLabel();
  JLabel messageLabel = new JLabel();
  JLabel typeLabel = new JLabel();
  JLabel userLabel = new JLabel();
  JLabel orgLabel = new JLabel();
  JLabel expiryLabel = new JLabel();
  JLabel serialLabel = new JLabel();
  JLabel statusLabel = new JLabel();
  JLabel detailLabel = new JLabel();
  JLabel footerLabel = new JLabel();
  JLabel hintLabel = new JLabel();
  JLabel warningLabel = new JLabel();
  JLabel primaryLine = new JLabel();
  JLabel secondaryLine = new JLabel();
  JLabel countLabel = new JLabel();
  JLabel topIconLabel = new JLabel();
  JLabel titleLabel = new JLabel();
  JLabel bottomIconLabel = new JLabel();

  public LicenseInfoDialog(Frame parent, String title, boolean modal) {
    super(parent, title, modal);
    // Enabling window events lets processWindowEvent see WINDOW_CLOSING without a separate
    // listener.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    try {
      initComponents();
      pack();
      // Reset only after pack succeeds; if initComponents throws, the catch skips this line and
      // the field keeps its default of zero.
      extraHeight = 0;
    }
    catch (Exception exception) {
      exception.printStackTrace();
    }
  }

  /**
   * The shorter constructors default to an empty title and non-modal.
   */
  public LicenseInfoDialog(Frame parent) {
    this(parent, "", false);
  }

  public LicenseInfoDialog(Frame parent, boolean modal) {
    this(parent, "", modal);
  }

  public LicenseInfoDialog(Frame parent, String title) {
    this(parent, title, false);
  }

  void initComponents()
      throws Exception {
    // The flag is read once, so the footer, layout and icon choices below all use the same value,
    // even if another dialog changes it meanwhile.
    int flowState = PostMasterBootstrap.flowState;
    contentPanel.setFont(new java.awt.Font(decryptString(""), java.awt.Font.BOLD, 11));
    contentPanel.setBackground(Color.white);
    contentPanel.setSize(new Dimension(301, 288));
    addComponentListener(new ResizeControllerAdapter(this));

    nameLabel.setFont(new java.awt.Font(decryptString(""), java.awt.Font.BOLD, 11));
    nameLabel.setBounds(new Rectangle(10, 95, 105, 13));
    nameLabel.setText(decryptString(""));

    messageLabel.setFont(new java.awt.Font(decryptString(""), java.awt.Font.BOLD, 11));
    messageLabel.setBounds(new Rectangle(10, 135, 264, 12));
    messageLabel.setText(decryptString(""));

    typeLabel.setFont(new java.awt.Font(decryptString(""), java.awt.Font.BOLD, 10));
    typeLabel.setBounds(new Rectangle(14, 167, 230, 12));

    userLabel.setFont(new java.awt.Font(decryptString(""), java.awt.Font.BOLD, 10));
    userLabel.setBounds(new Rectangle(14, 181, 223, 14));

    orgLabel.setFont(new java.awt.Font(decryptString(""), java.awt.Font.BOLD, 10));
    orgLabel.setBounds(new Rectangle(14, 196, 231, 11));

    expiryLabel.setFont(new java.awt.Font(decryptString(""), java.awt.Font.BOLD, 10));
    expiryLabel.setBounds(new Rectangle(14, 209, 228, 12));

    serialLabel.setFont(new java.awt.Font(decryptString(""), java.awt.Font.BOLD, 10));
    serialLabel.setBounds(new Rectangle(14, 223, 240, 12));

    statusLabel.setFont(new java.awt.Font(decryptString(""), java.awt.Font.BOLD, 10));
    statusLabel.setBounds(new Rectangle(14, 249, 280, 11));

    nameLabel.setOpaque(false);
    messageLabel.setOpaque(false);
    typeLabel.setOpaque(false);
    userLabel.setOpaque(false);
    orgLabel.setOpaque(false);
    expiryLabel.setOpaque(false);
    serialLabel.setOpaque(false);
    statusLabel.setOpaque(false);
    detailLabel.setOpaque(false);
    footerLabel.setOpaque(false);

    detailLabel.setFont(new java.awt.Font(decryptString(""), java.awt.Font.BOLD, 10));
    detailLabel.setBounds(new Rectangle(14, 258, 228, 17));

    footerLabel.setFont(new java.awt.Font(decryptString(""), java.awt.Font.BOLD, 10));
    footerLabel.setBounds(new Rectangle(14, 276, 295, 17));
    footerLabel.setHorizontalAlignment(SwingConstants.CENTER);

    // The seven getters fill the fields in order 1 to 7, and only the status line gets a fixed
    // prefix when shown.
    licenseType = License.getProvAddr1();
    licenseUser = License.getProvAddr2();
    licenseOrg = License.getProvAddr3();
    licenseExpiry = License.getProvAddr4();
    licenseSerial = License.getProvAddr5();
    licenseStatus = License.getProvAddr6();
    licenseMessage = License.getProvAddr7();

    typeLabel.setText(licenseType);
    userLabel.setText(licenseUser);
    orgLabel.setText(licenseOrg);
    expiryLabel.setText(licenseExpiry);
    serialLabel.setText(licenseSerial);
    statusLabel.setText(decryptString("") + licenseStatus);
    detailLabel.setText(licenseMessage);
    // the footer is only filled in while the flow state is zero
    if (flowState == 0) {
      // The product name is compared ignoring case; on a match the footer stays empty, otherwise
      // it reads prefix, product name and suffix.
      if (PMConf.productName.equalsIgnoreCase(decryptString(""))) {
        footerLabel.setText("");
      }
      else {
        footerLabel.setText(decryptString("") +
                            PMConf.productName + decryptString(""));
      }
    }

    warningLabel.setForeground(Color.gray);
    warningLabel.setFont(new java.awt.Font(decryptString(""), java.awt.Font.BOLD, 10));

    primaryLine.setBounds(new Rectangle(10, 109, 274, 12));
    primaryLine.setFont(new java.awt.Font(decryptString(""), java.awt.Font.BOLD, 10));
    primaryLine.setText("");
    secondaryLine.setBounds(new Rectangle(10, 121, 269, 12));
    secondaryLine.setFont(new java.awt.Font(decryptString(""), java.awt.Font.BOLD, 10));
    secondaryLine.setText("");
    countLabel.setFont(new java.awt.Font(decryptString(""), java.awt.Font.BOLD, 11));
    countLabel.setBounds(new Rectangle(10, 150, 276, 13));
    countLabel.setText(decryptString(""));

    if (flowState == 0) {
      // When flowState is non-zero, the panel keeps the FlowLayout an AWT Panel starts with, so
      // that manager places the labels instead of their bounds.
      contentPanel.setLayout(null);
    }

    // The first icon is used only when both conditions hold; any other combination gets the second
    // icon.
    if (flowState == 0 && QSMConf.isPMOnlyMode()) {
      topIconLabel.setIcon(new ImageIcon(iconDir +
                                         decryptString("")));
    }
    else {
      topIconLabel.setIcon(new ImageIcon(iconDir +
                                         decryptString("")));
    }
    bottomIconLabel.setHorizontalAlignment(SwingConstants.CENTER);
    bottomIconLabel.setIcon(new ImageIcon(iconDir +
                                          decryptString("")));
    // The top image is 301 by 86, and the bottom image starts at y 86, directly beneath it.
    topIconLabel.setBounds(new Rectangle(0, 0, 301, 86));
    bottomIconLabel.setBounds(new Rectangle(0, 86, 300, 300));

    titleLabel.setForeground(Color.black);
    titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
    titleLabel.setText(decryptString(""));
    titleLabel.setBounds(new Rectangle(177, 20, 121, 25));
    titleLabel.setFont(new java.awt.Font(decryptString(""), java.awt.Font.BOLD, 18));
    setResizable(false);
    // *** property initialization end

    getContentPane().add(contentPanel);
    // With a null layout, earlier-added components paint on top, so the two icon labels, added
    // last, stay behind all the text.
    contentPanel.add(nameLabel, null);
    contentPanel.add(userLabel, null);
    contentPanel.add(primaryLine, null);
    contentPanel.add(secondaryLine, null);
    contentPanel.add(messageLabel, null);
    contentPanel.add(countLabel, null);
    contentPanel.add(statusLabel, null);
    contentPanel.add(typeLabel, null);
    contentPanel.add(orgLabel, null);
    contentPanel.add(expiryLabel, null);
    contentPanel.add(serialLabel, null);
    contentPanel.add(detailLabel, null);
    contentPanel.add(footerLabel, null);
    contentPanel.add(titleLabel, null);
    contentPanel.add(bottomIconLabel, null);
    contentPanel.add(topIconLabel, null);
  }

  // Overridden so the dialog is closed when its window is closing
  protected void processWindowEvent(WindowEvent e) {
    // The dialog is closed first, and the event is still passed on so the default handling and any
    // window listeners run.
    if (e.getID() == WindowEvent.WINDOW_CLOSING) {
      closeDialog();
    }
    super.processWindowEvent(e);
  }

  void closeDialog() {
    hide();
    dispose();
  }

  void onResized(ComponentEvent e) {
    // Height is 278 + extraHeight + 20; after two listed entries, extraHeight is 24 and the height
    // is 322.
    setSize(new Dimension(301, 278 + extraHeight + 20));
  }

  public void setTitleText(String title) {
    titleLabel.setText(title);
  }

  public void setInfoText(String logPath, String latestLogFile) {
    // The line reads as prefix, log path, separator text, then the latest log file name.
    messageLabel.setText(decryptString("") +
                         logPath +
                         decryptString("") +
                         latestLogFile + "");
  }

  public void setDetailText(String detail) {
    // When the marker is found, the text before it goes to the first line and the trimmed text
    // after it, skipping one character, goes to the second. With flowState zero the method returns
    // there; otherwise, or with no marker, the whole text goes to the first line and the second is
    // cleared.
    if (detail.indexOf("") != -1) {
      primaryLine.setText(detail.substring(0,
                                           detail.indexOf("")));
      secondaryLine.setText(detail.substring(detail.indexOf("") + 1).
                            trim());
      if (PostMasterBootstrap.flowState == 0) {
        return;
      }
    }
    primaryLine.setText(detail);
    secondaryLine.setText("");
  }

  public void setCountText(int count) {
    // The three checks cover zero, one and above one; a negative count leaves the label unchanged.
    if (count == 0) {
      countLabel.setText("");
    }
    if (count == 1) {
      countLabel.setText(decryptString(""));
    }
    if (count > 1) {
      countLabel.setText(decryptString("") + count +
                         decryptString(""));
    }
  }

  public void showItemList(boolean show,
                           String[] list) {
    int tp = 15;

    tp += extraHeight;
    expanded = show;

    String[] ll;
    Exception e;
    // Nothing is laid out when show is false or list is null, though expanded is still updated.
    if (expanded && list != null) {
      JLabel[] fileListLabel = new JLabel[list.length];
      int i = 0;
      try {
        do {
          ll = list;
          if ( (i >= ll.length)) {
            break;
          }

          // Entries that are blank after trimming get no label and add no height. Each kept entry
          // raises extraHeight by 12 before placement, so the first lands at y 162 and the second
          // at y 174 on a fresh dialog.
          if (list[i].trim().length() != 0) {
            extraHeight += 12;
            fileListLabel[i] = new JLabel();
            fileListLabel[i].setText(list[i].trim());
            fileListLabel[i].setFont(new java.awt.Font(decryptString(""),
                java.awt.Font.BOLD, 11));
            fileListLabel[i].setBounds(new Rectangle(10, 150 + extraHeight, 276,
                13));
            contentPanel.add(fileListLabel[i], null);
          }
          i++;
        }
        while (true);

        // Adding a component that is already in the panel moves it to the end of the order, which
        // keeps the icons behind the new labels.
        contentPanel.add(bottomIconLabel, null);
        contentPanel.add(topIconLabel, null);
        // Lower labels shift by the accumulated height; with one entry, typeLabel moves from y 167
        // to y 179.
        typeLabel.move(10, 167 + extraHeight);
        userLabel.move(10, 181 + extraHeight);
        orgLabel.move(10, 196 + extraHeight);
        expiryLabel.move(10, 209 + extraHeight);
        serialLabel.move(10, 223 + extraHeight);
        statusLabel.move(10, 244 + extraHeight);
        detailLabel.move(10, 253 + extraHeight);
        footerLabel.move(5, 276 + extraHeight);
        // Window height becomes 288 + extraHeight + 20, for example 320 with one entry.
        setSize(301, 288 + extraHeight + 20);

        this.repaint();
      }
      catch (Exception ex) {
        // Any exception during expansion is held in a local and not rethrown, so the caller sees
        // no error.
        e = ex;
      }
    }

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
      // Keys repeat every five characters; for example, index 4 falls to the default key 120 and
      // index 5 wraps back to 125.
      switch (i % 5) {
        case 0:
          key = 125;
          break;
        case 1:
          key = 4;
          break;
        case 2:
          key = 49;
          break;
        case 3:
          key = 11;
          break;
        default:
          key = 120;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
      i++;
    }
    while (i < l);
    return new String(chars);
  }
}
