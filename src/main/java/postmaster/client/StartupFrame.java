/*
 * Shows a small, fixed-size startup window, centred on the screen, with labels and two buttons.
 * main builds it only when PMConf reports a GUI and flowState is 0, then takes the user name from
 * the first argument; without a GUI it prints a message naming the application and exits. The
 * reset button calls WunoAvac.resetPass for the stored user name and reports the result in a
 * MessageDialog centred on the frame. Each of the three handlers ends by calling
 * PostMasterBootstrap.stopMailTransfer.
 */
package postmaster.client;

import java.awt.Button;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowEvent;
import java.io.File;

import qlc.postmaster.wuno.WunoAvac;

// Referenced classes of package qlc.postmaster:
//            PrimaryActionListener, SecondaryActionListener, MessageDialog, PostMasterBootstrap,
//            PMConf

public class StartupFrame
    extends Frame {




    Label statusLabel = new Label();
    Label messageLabel = new Label();
    Button resetButton = new Button();
    Button closeButton = new Button();
    /**
     * Static so that main can set it after the frame is built; onResetClick passes it to
     * WunoAvac.resetPass.
     */
    static String userName;
    Toolkit toolkit;
    private String separator  = File.separator;
    /**
     * Corner that centres the frame; it is computed once in the constructor and reused by
     * onResized.
     */
    int centerX;
    int centerY;
    Label errorLabel = new Label();



    public StartupFrame() {

    try {
        initComponents();
        toolkit = getToolkit();
        toolkit.getScreenSize().getWidth();
        toolkit.getScreenSize().getHeight();
        // Half the screen width minus half the frame width: on a 1920-wide screen, 960 - 141 =
        // 819. initComponents runs first because it sets the frame size used here.
        centerX = (int)(toolkit.getScreenSize().getWidth() / 2D) - getSize().width / 2;
        centerY = (int)(toolkit.getScreenSize().getHeight() / 2D) - getSize().height / 2;
        // The window icon path is four decoded segments joined by the platform separator.
        Image image = toolkit.getImage(decode("")+separator+decode("")+separator+decode("")+separator+decode(""));
        setIconImage(image);
        move(centerX, centerY);
        show();
        // Settings load after the frame is visible; an exception here is caught below and printed.
        PMConf.loadSettings();
    }
    catch(Exception e) {
        // A failure at any point leaves the frame in whatever state it had reached.
        e.printStackTrace();
        if(PostMasterBootstrap.flowState != 0)
          {}
    }
    return;


  }

  public static void main(String[] args) {

    int i = PostMasterBootstrap.flowState;

    // Checked before any window exists, so a run without a GUI never constructs the frame.
    boolean usingGUI = PMConf.isGuiAvailable();

    if(i == 0)

    {

      if(usingGUI)

      {

        // The constructor already shows the frame, so the window stays open after main returns.
        new StartupFrame();
        userName = "";

        String[] pieces = args;
        if(i == 0)


        {

          // With no arguments, userName gets a decoded constant and main returns; otherwise the
          // first argument becomes the user name.
          if(pieces.length != 0)



          {
            pieces = args;

          }

          else

          {
            userName = decode("");
            if(i == 0)


            {
              return;
            }
            pieces = args;
          }
        }

        userName = pieces[0];

        if(i == 0)
          return;

      }


      // Without a GUI, main prints this message and then exits with status 1, because usingGUI is
      // set to true below.
      System.out.println(decode("") + PMConf.appName + decode(""));
      usingGUI = true;
    }


    // Status 1 when usingGUI is true, 0 otherwise; a GUI run with flowState 0 returns earlier and
    // never gets here.
    int k = usingGUI ? 1 : 0;

    System.exit(k);
    return;
  }


  /**
   * Places every control by absolute bounds under a null layout in a 282 by 171 frame; the
   * constructor uses this size to centre the window.
   */
  private void initComponents()

      throws Exception {


    setBackground(new Color(216, 216, 209));
    setSize(new Dimension(282, 171));
    setTitle(PMConf.appName + decode(""));

    addWindowListener(new StartupFrameCloseAdapter(this));
    addComponentListener(new StartupFrameResizeAdapter(this));

    statusLabel.setBackground(new Color(216, 216, 209));
    statusLabel.setFont(new Font(decode(""), Font.BOLD, 13));
    statusLabel.setBounds(new Rectangle(4, 54, 274, 22));
    // Alignment 1 is Label.CENTER.
    statusLabel.setAlignment(1);
    statusLabel.setText(decode(""));

    messageLabel.setBackground(new Color(216, 216, 209));
    messageLabel.setForeground(Color.black);
    messageLabel.setFont(new Font(decode(""), Font.BOLD, 13));
    messageLabel.setBounds(new Rectangle(22, 76, 123, 17));
    // Alignment 2 is Label.RIGHT, so the text ends at x = 145, just left of the error label at x =
    // 151.
    messageLabel.setAlignment(2);
    messageLabel.setText(decode(""));

    resetButton.setForeground(new Color(0, 0, 170));
    resetButton.setFont(new Font(decode(""), Font.BOLD, 12));
    resetButton.setBounds(new Rectangle(37, 127, 88, 25));
    resetButton.setLabel(decode(""));
    resetButton.addActionListener(new PrimaryActionListener(this));

    closeButton.setForeground(new Color(0, 0, 170));
    closeButton.setFont(new Font(decode(""), Font.BOLD, 12));
    closeButton.setBounds(new Rectangle(152, 127, 86, 25));
    closeButton.setLabel(decode(""));
    closeButton.addActionListener(new SecondaryActionListener(this));

    errorLabel.setBackground(new Color(216, 216, 209));
    errorLabel.setForeground(Color.red);
    errorLabel.setFont(new Font(decode(""), Font.BOLD, 13));
       errorLabel.setBounds(new Rectangle(151, 76, 70, 15));
    errorLabel.setText(decode(""));

    setLayout(null);
    add(statusLabel, null);
    add(messageLabel, null);
    add(resetButton, null);
    add(closeButton, null);
    add(errorLabel, null);
  }



  /**
   * Any resize is undone: the frame goes back to 282 by 171 and to the centre computed at startup.
   */
  void onResized(ComponentEvent componentevent) {
    setSize(new Dimension(282, 171));
    move(centerX, centerY);
  }



  /**
   * Closing the window hides and disposes the frame, then stops the mail transfer.
   */
  void onWindowClosing(WindowEvent windowevent) {
    hide();
    dispose();
    PostMasterBootstrap.stopMailTransfer();
  }



  void onResetClick(ActionEvent actionevent) {
    int i = PostMasterBootstrap.flowState;
    // Both buttons are disabled before the resetPass call and are not re-enabled here.
    resetButton.setEnabled(false);
    closeButton.setEnabled(false);
    boolean flag = WunoAvac.resetPass(userName);

    MessageDialog messagedialog = new MessageDialog(this, PMConf.appName + decode(""), true);


    // Centres the dialog on the frame: a 282-wide frame at x 819 and a 200-wide dialog give 819 +
    // (141 - 100) = 860.
    messagedialog.move(getLocation().x + (getSize().width / 2 - messagedialog.getSize().width / 2), getLocation().y + (getSize().height / 2 - messagedialog.getSize().height / 2));



    // With flowState 0, the message depends on what resetPass returned; otherwise the dialog is
    // shown without a message being set.
    if(i == 0)

    {

      if(flag)


      {

        messagedialog.setMessage(decode(""));
        messagedialog.show();
        if(i != 0)
        {
          messagedialog.setMessage(decode(""));
          messagedialog.show();
        }
      }


      else

      {
        messagedialog.setMessage(decode(""));
        messagedialog.show();
      }
    }


    else

    {

      messagedialog.show();
    }



    // Runs once the show call returns, whatever resetPass returned.
    PostMasterBootstrap.stopMailTransfer();
  }



  /**
   * The same teardown as closing the window: hide, dispose, then stop the mail transfer.
   */
  void onCloseClick(ActionEvent actionevent) {
    hide();
    dispose();
    PostMasterBootstrap.stopMailTransfer();
  }



   // Reverses the XOR masking of the string constants; the first character is
   // always processed, so an empty string is not accepted.
   private static String decode(String s) {
     // Keys cycle 75, 56, 107, 13, 57 by index % 5, so index 5 reuses 75; the early return keeps
     // the do-while from reading chars[0] of an empty input.
     if (s.length() == 0) return s;
     char[] chars = s.toCharArray();
     int length = chars.length;
     int index = 0;
     do {
       int key;
       switch (index % 5) {
         case 0:
           key = 75;
           break;
         case 1:
           key = 56;
           break;
         case 2:
           key = 107;
           break;
         case 3:
           key = 13;
           break;
         default:
           key = 57;
           break;
       }
       chars[index] = (char) (chars[index] ^ key);
       index++;
     } while (index < length);
     return new String(chars);
   }
}
