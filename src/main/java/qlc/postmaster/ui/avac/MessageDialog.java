/*
 * Shows a log held by the shared AvacSettings model one chunk at a time, in a modal dialog with
 * First, Previous, Next and Last buttons, a word-wrap toggle and a title built from a caption plus
 * chunk information. The (Frame, String, int) constructor loads localized strings, stores the key
 * and group and calls initialize, which leads to showPage(1). showPage fetches a chunk and, on the
 * first chunk with content, builds the large layout once; it then fills the text area, reads the
 * page number back from the model, and updates the title. When the model reports no content, the
 * dialog is hidden and disposed and the small layout is built instead. Button, key, item and
 * resize events reach the on* handlers through small forwarder objects that hold this dialog.
 */
package qlc.postmaster.ui.avac;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Hashtable;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

import postmaster.client.PMConf;
import postmaster.client.PostMaster;
import postmaster.ui.EscapeKeyDialogCloser;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.log.Logger;

public class MessageDialog extends JDialog
{
  /**
   * Localized texts for button labels and the page label, keyed by resource name. If loading fails
   * in a constructor this stays null, and the later lookups in the layout builders throw; showPage
   * catches and prints that exception.
   */
  private Hashtable strings;

  String fileSeparator = java.io.File.separator;
  /**
   * Icon folder under the service-name directory. Every ImageIcon in both layouts is resolved
   * relative to this path.
   */
  private String iconPath = PostMaster.serviceName + fileSeparator 
                            + decodeString("") + fileSeparator;

  String caption = "";


/**
 * Captured once, when the dialog is constructed. show and hide add and remove the Escape
 * post-processor on this same manager object.
 */
KeyboardFocusManager focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();

    EscapeKeyDialogCloser keyProcessor = new EscapeKeyDialogCloser(this);

   public void show() 
   {
      // The post-processor is added only while the dialog is visible, so Escape handling is active
      // just between show and the matching hide.
      focusManager.addKeyEventPostProcessor(keyProcessor);
      super.show();
   } 

   public void hide() 
   {
      // Removing it here keeps the global focus manager from passing key events to a dialog that
      // is no longer on screen.
      focusManager.removeKeyEventPostProcessor(keyProcessor);
      super.hide();
   } 
  
  JPanel contentPanel = new JPanel();
  JScrollPane scrollPane = new JScrollPane();
  JTextArea textArea = new JTextArea();
  JButton firstButton = new JButton();
  JButton previousButton = new JButton();
  JButton nextButton = new JButton();
  JButton lastButton = new JButton();
  JButton closeButton = new JButton();
  JCheckBox wrapCheckBox = new JCheckBox();
  JLabel pageLabel = new JLabel();
  /**
   * Shared singleton. showPage reads hasContent and chunkInfo from it right after calling
   * getLogChunk, so these fields reflect whatever state that call leaves.
   */
  private AvacSettings model = AvacSettings.getInstance();
  private String key;
  private int group;
  /**
   * Page number read back from chunkInfo after each successful fetch. Previous and Next step from
   * this value.
   */
  private int currentIndex = 0;
  /**
   * Makes sure buildMainLayout runs once. It is set before the build, so a build that throws is
   * not tried again on later pages.
   */
  private boolean loaded = false;

   JLabel backgroundLabel = new JLabel();

    // XOR-decodes an obfuscated string with a five-value rotating key
    private static String decodeString(String source)
    {
        // Each character is XORed with one of five keys, chosen by its position modulo 5. For
        // example, i = 7 gives 7 % 5 = 2, so the key is 0x27, and i = 5 reuses the key of i = 0.
        // The length is unchanged, and applying the method twice returns the input.
        char[] chars = source.toCharArray();
        for(int i = 0; i < chars.length; i++)
        {
            char ch = chars[i];
            switch(i % 5)
            {
            case 0:
                chars[i] = (char)(ch ^ 0x18);
                break;
            case 1:
                chars[i] = (char)(ch ^ 0x1d);
                break;
            case 2:
                chars[i] = (char)(ch ^ 0x27);
                break;
            case 3:
                chars[i] = (char)(ch ^ 0xd);
                break;
            default:
                chars[i] = (char)(ch ^ 0x4b);
                break;
            }
        }

        return new String(chars);
    }

  /**
   * Unlike the other constructor, this one only loads strings and never calls initialize, so no
   * layout or content is built. In non-debug mode it reuses the settings panel's shared wrapper. A
   * new wrapper is made only outside test mode and only when none was found. Any exception,
   * including one from a null wrapper, is printed only when PMConf.debugEnabled is set.
   */
  public MessageDialog(Frame f, String title, boolean modal)
  {
    super(f, title, modal);
      try
      {
        LangResourceWrapper lrw = null;
        if (!Logger.debugOut)
        {
          lrw = AvAcSettingsPanel.langResources;
        }
        if ((!AvAcSettingsPanel.testMode) && (lrw == null))
        {
          lrw = new LangResourceWrapper(AvAcSettingsPanel.langConf);
        }
          strings = lrw.getAllResourcesHash(decodeString(""));
          lrw = null;
      }
      catch (Exception ex)
      {
        if (PMConf.debugEnabled)
          ex.printStackTrace();
      }
  }
  
  
  public MessageDialog(java.awt.Frame f, String key, int group)
  {
    super(f, "", true);
    
    
    try
    {
        // Strings come from PMConf.langDict here, not from the settings panel's configuration.
        strings = (new qlc.qsm.lang.LangResourceWrapper(PMConf.langDict)).getAllResourcesHash(decodeString(""));
    } 
    catch (Exception ex)
    {
      if (PMConf.debugEnabled)
        ex.printStackTrace();
    }

    String iconPath = PostMaster.serviceName + File.separator + decodeString("") + File.separator;
    new ImageIcon(iconPath + decodeString(""));
  
    this.key = key;
    this.group = group;

    // The first page is loaded inside the constructor, so the layout, text and title are already
    // set when the caller shows the dialog.
    this.initialize();
  }

  void buildCompactLayout() throws Exception
  {
    // Fixed 300x100 layout with a null layout manager, so every child is placed by absolute
    // bounds.
    this.setModal(true);
    this.setSize(300, 100);
    this.setResizable(false);
    this.setTitle(decodeString(""));

    JPanel panel = new JPanel();
    JLabel titleLabel = new JLabel();
    JLabel iconLabel = new JLabel();
    
                contentPanel.setLayout(null);
                panel.setLayout(null);
              
                      backgroundLabel.setIcon(new ImageIcon(iconPath + decodeString("")));
                                              backgroundLabel.setBounds(new Rectangle(0, 0, 300, 100));
                                              this.setBackground(new Color(231, 225, 239));
               contentPanel.setBackground(new Color(231, 225, 239));
                      
              titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
                titleLabel.setFont(new java.awt.Font(decodeString(""), java.awt.Font.BOLD, 13));
               
               titleLabel.setText(decodeString(""));
                            titleLabel.setBounds(new Rectangle(40, 13, 200, 24));
                            iconLabel.setIcon(new ImageIcon(iconPath + decodeString("")));
                            iconLabel.setBounds(new Rectangle(7, 7, 36, 36));
                                closeButton.setBounds(new Rectangle(115, 46, 70, 25));
                                closeButton.setFont(new java.awt.Font(decodeString(""), java.awt.Font.BOLD, 11));
                                closeButton.setForeground(Color.white);
                                closeButton.setBorder(null);
                                closeButton.setBorderPainted(false);
                closeButton.setHorizontalTextPosition(SwingConstants.CENTER);
                                        closeButton.setIcon(new ImageIcon(iconPath + decodeString("")));
                                                closeButton.setPressedIcon(new ImageIcon(iconPath + decodeString("")));
                                                          closeButton.setRolloverIcon(new ImageIcon(iconPath + decodeString("")));
               closeButton.setText((String) strings.get(decodeString("")));
               closeButton.addActionListener(new MessageCloseActionForwarder(this));
                            panel.add(titleLabel, null);
                            panel.add(closeButton, null);
                            panel.add(iconLabel, null);
              // The background label is added last, which puts it at the bottom of the Swing
              // z-order. It therefore paints behind the title, icon and close button.
              panel.add(backgroundLabel, null);
               
               this.getContentPane().add(panel);
  }

  /**
   * Fixed 585x405 layout with absolute bounds. The five buttons sit in one row at y = 343,
   * starting at x = 113, 204, 295, 385 and 476, each 70 wide.
   */
  void buildMainLayout() throws Exception
  {
    this.setSize(585, 405);
    contentPanel.setLayout(null);
    this.getContentPane().setLayout(null);

    textArea.setFont(new java.awt.Font(decodeString(""), java.awt.Font.PLAIN, 11));
             contentPanel.setBackground(new Color(231, 225, 239));
                          contentPanel.setBounds(new Rectangle(0, 0, 651, 400));
                          scrollPane.setBounds(new Rectangle(10, 7, 565, 326));
             firstButton.setFont(new java.awt.Font(decodeString(""), java.awt.Font.BOLD, 11));
                          firstButton.setForeground(Color.white);
                           firstButton.setBorder(null);
                           firstButton.setBorderPainted(false);
             firstButton.setHorizontalTextPosition(SwingConstants.CENTER);
                         firstButton.setIcon(new ImageIcon(iconPath + decodeString("")));
                         firstButton.setPressedIcon(new ImageIcon(iconPath + decodeString("")));
            firstButton.setRolloverIcon(new ImageIcon(iconPath + decodeString("")));
            firstButton.setText((String) strings.get(decodeString("")));
                        firstButton.setBounds(new Rectangle(113, 343, 70, 25));
                        firstButton.addActionListener(new FirstMessageActionForwarder(this));
                        previousButton.setBounds(new Rectangle(204, 343, 70, 25));
                        previousButton.addActionListener(new PreviousMessageActionForwarder(this));
            previousButton.setFont(new java.awt.Font(decodeString(""), java.awt.Font.BOLD, 11));
                         previousButton.setForeground(Color.white);
                         previousButton.setBorder(null);
                         previousButton.setBorderPainted(false);
           previousButton.setHorizontalTextPosition(SwingConstants.CENTER);
                       previousButton.setIcon(new ImageIcon(iconPath + decodeString("")));
                       previousButton.setPressedIcon(new ImageIcon(iconPath + decodeString("")));
                          previousButton.setRolloverIcon(new ImageIcon(iconPath + decodeString("")));
            previousButton.setText((String) strings.get(decodeString("")));
                        nextButton.setBounds(new Rectangle(295, 343, 70, 25));
                        nextButton.addActionListener(new NextMessageActionForwarder(this));
                        // Keys pressed while the dialog has focus go to onKeyPressed through this
                        // relay.
                        this.addKeyListener(new KeyPressRelay(this));
                     nextButton.setFont(new java.awt.Font(decodeString(""), java.awt.Font.BOLD, 11));
                          nextButton.setForeground(Color.white);
                          nextButton.setBorder(null);
                          nextButton.setBorderPainted(false);
                        nextButton.setHorizontalTextPosition(SwingConstants.CENTER);
                        nextButton.setIcon(new ImageIcon(iconPath + decodeString("")));
                        nextButton.setPressedIcon(new ImageIcon(iconPath + decodeString("")));
                        nextButton.setRolloverIcon(new ImageIcon(iconPath + decodeString("")));
                        nextButton.setText((String) strings.get(decodeString("")));
                        lastButton.setBounds(new Rectangle(385, 343, 70, 25));
                        lastButton.addActionListener(new LastMessageActionForwarder(this));
             lastButton.setFont(new java.awt.Font(decodeString(""), java.awt.Font.BOLD, 11));
                          lastButton.setForeground(Color.white);
                          lastButton.setBorder(null);
                          lastButton.setBorderPainted(false);
                        lastButton.setHorizontalTextPosition(SwingConstants.CENTER);
                        lastButton.setIcon(new ImageIcon(iconPath + decodeString("")));
                        lastButton.setPressedIcon(new ImageIcon(iconPath + decodeString("")));
                        lastButton.setRolloverIcon(new ImageIcon(iconPath + decodeString("")));
                        lastButton.setText((String) strings.get(decodeString("")));
                        closeButton.setBounds(new Rectangle(476, 343, 70, 25));
                         closeButton.addActionListener(new MessageCloseAltActionForwarder(this));
                   closeButton.setFont(new java.awt.Font(decodeString(""), java.awt.Font.BOLD, 11));
                          closeButton.setForeground(Color.white);
                          closeButton.setBorder(null);
                          closeButton.setBorderPainted(false);
                        closeButton.setHorizontalTextPosition(SwingConstants.CENTER);
                        closeButton.setIcon(new ImageIcon(iconPath + decodeString("")));
                        closeButton.setPressedIcon(new ImageIcon(iconPath + decodeString("")));
                        closeButton.setRolloverIcon(new ImageIcon(iconPath + decodeString("")));
                        closeButton.setText((String) strings.get(decodeString("")));
                        wrapCheckBox.setOpaque(false);
                       wrapCheckBox.setFont(new java.awt.Font(decodeString(""), java.awt.Font.PLAIN, 11));
                        wrapCheckBox.setBounds(new Rectangle(7, 345, 92, 17));
                         wrapCheckBox.addActionListener(new MessageUnusedActionForwarder(this));
                         wrapCheckBox.addItemListener(new WrapItemForwarder(this));
                    pageLabel.setFont(new java.awt.Font(decodeString(""), java.awt.Font.PLAIN, 11));
                         pageLabel.setForeground(Color.black);
                        pageLabel.setText(" " + (String) strings.get(decodeString(""))+ " ");
                         pageLabel.setBounds(new Rectangle(21, 346, 80, 15));
                    // Every resize event goes to onResized, which snaps the window back to 585x405
                    // so the absolute bounds stay aligned.
                    this.addComponentListener(new MessageResizeForwarder(this));
                  backgroundLabel.setIcon(new ImageIcon(iconPath + decodeString("")));
                  backgroundLabel.setBounds(new Rectangle(0, 1, 585, 374));
               
               this.getContentPane().add(contentPanel, null);
                  contentPanel.add(scrollPane, null);
                    contentPanel.add(wrapCheckBox, null);
                    contentPanel.add(pageLabel, null);
                    contentPanel.add(closeButton, null);
                    contentPanel.add(firstButton, null);
                    contentPanel.add(previousButton, null);
                    contentPanel.add(nextButton, null);
                    contentPanel.add(lastButton, null);
            // Added last, like in the small layout, so the background image stays behind every
            // control.
            contentPanel.add(backgroundLabel, null);
                 scrollPane.getViewport().add(textArea, null);
                 
                 // Sets the caption from key. Because this runs inside the first build, the
                 // caption is already set when showPage calls updateTitle on the first page.
                 reloadCurrent();
  }
  
  public void reloadCurrent()
  {
      setCaption(key);
  }

  public void initialize()
  {
      showFirstPage();
  }

  public void showFirstPage()
  {
        showPage(1);
  }

  /**
   * In test mode the chunk is fetched but not displayed, and only the small layout is built.
   * Otherwise the content path below returns early, and the no-content path ends by building the
   * small layout.
   */
  public void showPage(int index)
  {
      if(AvAcSettingsPanel.testMode)
      {
        String message = model.getLogChunk(group, index);

        try
        {
          buildCompactLayout();
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
        }
      }	
      else
      {
	      String message = model.getLogChunk(group, index);
	      if (model.hasContent)
	      {
	      	// Only the first chunk with content triggers buildMainLayout. Later pages reuse the
	      	// same components and only replace the text and the title.
	      	if (!loaded)
	      	{
	      		loaded = true;
	      		try
	          {
	            buildMainLayout();
	          }
	          catch (Exception ex)
	          {
	            ex.printStackTrace();
	          }
	      	}
	        setContent(message);
	        
	        String chunkInfo = model.chunkInfo;
	        
	
	        try
	        {
	
	          // The page number is the trimmed text of chunkInfo before the first match of the
	          // given marker. If it does not parse, the exception is printed and currentIndex
	          // keeps its previous value, so Previous and Next keep stepping from the old page.
	          currentIndex = Integer.parseInt(chunkInfo.substring(0, chunkInfo.indexOf("")).
	                                          trim());
	
	        }
	        catch (NumberFormatException nfe)
	        {
	          nfe.printStackTrace();
	        }
	        
	        // The title is set after currentIndex, from the same chunkInfo, so the visible page
	        // and the stored index come from one fetch.
	        updateTitle(chunkInfo);
	        return;
	      }	
	      
	      // With no content the dialog closes itself. The small layout is then built on the
	      // disposed window.
	      hide();
	      dispose();
	      
	      //just show an empty dialog
	      try
	      {
	        buildCompactLayout();
	      }
	      catch (Exception ex)
	      {
	        ex.printStackTrace();
	      }
      }
  }

  void onFirstClick(ActionEvent e)
  {
    showPage(1);
  }

  void onPreviousClick(ActionEvent e)
  {
    // No lower bound is checked here. On page 1 this asks the model for index 0, and the model's
    // answer decides what is shown.
    showPage(this.currentIndex - 1);
  }

  void onNextClick(ActionEvent e)
  {
    showPage(this.currentIndex + 1);
  }

  void onLastClick(ActionEvent e)
  {
    // Passes a fixed large index. Which chunk comes back is decided by getLogChunk, and the real
    // page number is then read back from chunkInfo into currentIndex.
    showPage(99999);
  }

  void onCloseClick(ActionEvent e)
  {
    this.dispose();
  }

  private void setCaption(String captionText)
  {
    caption = captionText;
  }

  private void updateTitle(String pageInfoText)
  {
    // Joins the caption and the chunk text with one space. For example, caption "Log" and chunk
    // info "2 / 5" give the title "Log 2 / 5".
    setTitle(caption + " " + pageInfoText);
  }

  void onWrapToggled(ItemEvent e)
  {
    // Line wrapping and wrapping at word boundaries both follow the checkbox together, so wrapped
    // lines break between words rather than inside them.
    textArea.setWrapStyleWord(wrapCheckBox.isSelected());
    textArea.setLineWrap(wrapCheckBox.isSelected());
    repaint();
  }

  private void setContent(String content)
  {
    this.textArea.setText(content);
    // Moving the caret to 0 scrolls the view back to the top of each new chunk instead of keeping
    // the old scroll position.
    textArea.setCaretPosition(0);
    repaint();
  }



  void onResized(ComponentEvent e)
  {
    this.setSize(585, 405);
  }

  void onKeyPressed(KeyEvent e)
  {
         int keyId = e.getKeyCode();
         if (keyId == KeyEvent.VK_ESCAPE)
         {
             // hide runs before dispose so the Escape post-processor is removed from the focus
             // manager as well.
             this.hide();
             this.dispose();
         }
  }

    void onUnusedClick(ActionEvent e)
    {
    }

}
