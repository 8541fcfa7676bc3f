/*
 * Runs a manual download through VdefDownLoader inside a fixed-size dialog and displays its
 * status. The constructor loads localized messages into intlMsgs; jbInit then lays out the
 * components, registers this dialog as the downloader's static writer and starts doManualDownload.
 * show parses a status string's tokens, in order, into progress-bar visibility, maximum, value and
 * a log line. The single button's label serves as the state: okButton_actionPerformed compares it
 * with localized messages to decide whether a press restarts, stops or closes the download.
 */
package qlc.postmaster.ui.avac;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

import postmaster.client.PMConf;
import postmaster.client.PostMaster;
import qlc.postmaster.plus.avac.VdefDownLoader;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.log.Logger;

public class VDefDownloadDlg
    extends JDialog
{
  String fileSeparator = File.separator;
  /**
   * The prefix for every icon file loaded in jbInit, built once per instance from the service
   * name.
   */
  String IMAGEPATH = PostMaster.serviceName + fileSeparator + unmask("") + fileSeparator;
  /**
   * Stays null if the constructor's loading step fails.
   */
  private Hashtable<String,String> intlMsgs;
  JScrollPane jScrollPane1 = new JScrollPane();
  JTextArea logTxtArea = new JTextArea();
  JProgressBar progressBar = new JProgressBar();
  JLabel bgLbl = new JLabel();
  /**
   * Fetched lazily from VdefDownLoader.getInstance and reset to null when a download is stopped,
   * so the next start fetches it again.
   */
  private VdefDownLoader downloader;
  JButton okButton = new JButton();

  public VDefDownloadDlg(Frame p_frame, String p_title, boolean p_modal)
  {
    super(p_frame, p_title, p_modal);
    // In test mode no new wrapper is created here.
    boolean testMode = AvAcSettingsPanel.testMode;
    try
    {
      LangResourceWrapper wrapper = null;
      // The shared AvAcSettingsPanel wrapper is reused only when Logger.debugOut is off;
      // otherwise, outside test mode, a fresh wrapper is built from langConf.
      if (!Logger.debugOut)
        wrapper = AvAcSettingsPanel.langResources;
      if(!testMode)
      {
        if(wrapper==null)
        {
          wrapper = new LangResourceWrapper(AvAcSettingsPanel.langConf);
        }
      }
      intlMsgs = wrapper.getAllResourcesHash(unmask(""));

    }
    catch (Exception ex)
    {
      // Loading failures are swallowed so the dialog still builds; the trace is printed only when
      // PMConf.debugEnabled is set.
      if(PMConf.debugEnabled)
      {
        ex.printStackTrace();
      }
    }
    try  
     { jbInit();
       pack();
     }
     catch (Exception e)
     { 
      e.printStackTrace();
     }
   }
  public VDefDownloadDlg()
  {
    // Dialog with no owner, an empty title and no modality.
    this(null, "", false);
  }

   void jbInit() throws Exception
   {
     this.setResizable(false);
     // this_componentResized resets the dialog to the same 500 by 250 set on the next line.
     this.addComponentListener(new DownloadDlgResizeRelay(this));
     this.setSize(500,250);
     // With no layout manager, every component needs the explicit bounds set below.
     this.getContentPane().setLayout(null);
     jScrollPane1.setBounds(new Rectangle(12, 10, 476, 150));
     progressBar.setBounds(new Rectangle(136, 166, 250, 20));
     // Starts hidden; show reveals it when a message's first token enables it.
     progressBar.setVisible(false);
     
     bgLbl.setIcon(new ImageIcon(IMAGEPATH+unmask("")));
     bgLbl.setBounds(new Rectangle(0, 1, 499, 224));
     
     okButton.setFont(new Font(unmask(""), Font.BOLD, 11));
     okButton.setForeground(Color.white);
     okButton.setText(unmask(""));
     okButton.setBorder(null);
     okButton.setBorderPainted(false);
     okButton.setHorizontalTextPosition(SwingConstants.CENTER);
     okButton.setIcon(new ImageIcon(IMAGEPATH+unmask("")));
     okButton.setPressedIcon(new ImageIcon(IMAGEPATH+unmask("")));
     okButton.setRolloverIcon(new ImageIcon(IMAGEPATH+unmask("")));
     okButton.setBounds(new Rectangle(192, 188, 108, 25));
     okButton.addActionListener(new OkButtonForwarder(this));
    
     this.getContentPane().add(jScrollPane1, null);
     this.getContentPane().add(progressBar, null);
     this.getContentPane().add(okButton, null);
     // Added last, so under Swing's z-order the background label is painted beneath the other
     // components.
     this.getContentPane().add(bgLbl, null);
     jScrollPane1.getViewport().add(logTxtArea, null);

     // Both fields are static, so the most recent dialog to set them replaces any earlier writer,
     // and they are set before doManualDownload runs.
     VdefDownLoader.calledFrom=unmask("");
     // Set Download Writer to this class - All methods used here will be mapped accordingly.  
     VdefDownLoader.dWriter = this;
     if(downloader==null)
       downloader = VdefDownLoader.getInstance();
     downloader.doManualDownload();
     // The new label is what okButton_actionPerformed later compares to choose its action.
     okButton.setText(intlMsgs.get(unmask("")));

  }

  // Shows downloading task performed in logTxtArea & ProgressBar
  public void show(String p_msg)
  {
    // Tokens are consumed in a fixed order: enable flag, maximum, current value, log line, then
    // one trailing token.
    boolean testMode = AvAcSettingsPanel.testMode;
    try
    {
      int pBarEnabled = 0;
      int pBarSizeMax = 0;
      int pBarSizeVal = 0;
      int dwlLoading  = 0;
      String line;
   	
      // A null message is ignored and changes nothing.
      if(p_msg == null) return;

        StringTokenizer st = 
                new StringTokenizer(p_msg,"");
        boolean hasToken = st.hasMoreTokens();
        // Outside test mode a non-numeric flag counts as 0 and hides the bar; in test mode any
        // token enables it.
        if(!testMode)
        {
          if(hasToken)
          {
            try
            {
              pBarEnabled = Integer.parseInt(st.nextToken());
            }
            catch(Exception e)
            {
              pBarEnabled = 0;
            }
          }
        }
        else if(hasToken)
        {
          // In test mode the bar only depends on a token being present
          pBarEnabled = 1;
        }

        if(pBarEnabled == 0)
        {
          progressBar.setVisible(false);
          // In test mode the bar is shown even when the flag is 0.
          if(testMode)progressBar.setVisible(true);
        }
        else progressBar.setVisible(true);

        //Set max and min values of progress bar
        hasToken = st.hasMoreTokens();
        // In test mode this and the next steps are skipped, so only visibility changes. The
        // maximum and value parse with no catch of their own: for flag 1, max 40 and value x, the
        // bar is shown with maximum 40, the value stays as it was, and the outer handler ends the
        // call.
        if(!testMode)
        {
          if(hasToken)
          {
            pBarSizeMax = Integer.parseInt(st.nextToken());
            progressBar.setMaximum(pBarSizeMax);
            progressBar.setMinimum(0);
          }
          hasToken = st.hasMoreTokens();
        }

        if(!testMode)
        {
          if(hasToken)
          {
            pBarSizeVal = Integer.parseInt(st.nextToken());
            progressBar.setValue(pBarSizeVal);
          }

          hasToken = st.hasMoreTokens();
        }



        if(!testMode)
        {
          if(hasToken)
          {
            // Blank lines, after trimming, are not logged.
            line = st.nextToken().trim();
            if(!testMode)
            {
            if(line != null)
            {
              hasToken = line.equals("");
              if(!hasToken)
              {
                logTxtArea.append(line + "\n");
                if(PMConf.debugEnabled)
                  System.out.println(unmask("") +line);
                // A line that starts with a fixed marker changes the button label, which changes
                // what the next press does.
                hasToken = line.startsWith(unmask(""));
                if(!testMode)
                {
                  if(hasToken)
                  {
                    okButton.setText(intlMsgs.get(unmask("")));
                  }
                }
              }
            }
            }
          }
          // The token after the log line is consumed and discarded; if it is absent, that is
          // tolerated.
          try
          {
            line = st.nextToken();
            hasToken = line.equals("");
          }
          catch(Exception e)
          {
            // A missing trailing token is ignored
          }
       }


    }
    catch(Exception ex)
    {
      // The bar and log keep whatever state the earlier steps left.
      ex.printStackTrace();
      return;
    }

  } // End of show method.

  public void clearMsgBuffer()
  {
    // Only the log text is cleared; the progress bar keeps its state.
    logTxtArea.setText("");
  }

  void this_componentResized(ComponentEvent e)
  {
    // Restores the fixed size whenever a resize gets through.
    this.setSize(500,250);
  }

  void okButton_actionPerformed(ActionEvent e)
  {
    // The label is matched against four localized messages, in order: restart, stop and close,
    // stop and relabel, or just close. The first match wins.
    String txt = okButton.getText();
    if( txt.equals(intlMsgs.get(unmask(""))))
    {
      // A restart repeats jbInit's start sequence and takes the static writer back for this
      // dialog.
      VdefDownLoader.calledFrom=unmask("");
      // Set Download Writer to this class - All methods used here will be mapped accordingly.
      VdefDownLoader.dWriter = this;
      if(downloader==null)
        downloader = VdefDownLoader.getInstance();
      downloader.doManualDownload();
      okButton.setText(intlMsgs.get(unmask("")));
    }
    else if(txt.equals(intlMsgs.get(unmask(""))))
    {
      // Nulling downloader makes a later restart fetch an instance again.
      if(downloader != null)
        downloader.stopDownload();
      downloader = null;
      dispose();
    }
    else if( txt.equals(intlMsgs.get(unmask(""))))
    {
      if(downloader != null)
        downloader.stopDownload();
      downloader = null;
      okButton.setText(intlMsgs.get(unmask("")));
    }
    else if (txt.equals(intlMsgs.get(unmask(""))))
    {
      // Closes without calling stopDownload.
      dispose();
    }
  }

  // Restores a string literal kept in masked form (XOR with a 5-step key cycle)
  private static String unmask(String s)
  {
    // Empty input is returned at once; the do-while below assumes at least one character.
    if (s.length() == 0) return s;
    char[] chars = s.toCharArray();
    int length = chars.length;
    int i = 0;
    do
    {
      int key;
      // The key depends only on the index mod 5, so index 7 falls under case 2. XOR is its own
      // inverse, so applying unmask twice returns the input.
      switch (i % 5)
      {
        case 0:
          key = 41;
          break;
        case 1:
          key = 20;
          break;
        case 2:
          key = 11;
          break;
        case 3:
          key = 123;
          break;
        default:
          key = 80;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
      i++;
    }
    while (i < length);
    return new String(chars);
  }

}
