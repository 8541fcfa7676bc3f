/*
 * Builds and runs a fixed-size dialog that shows two settings tabs over a background image, with
 * OK, Apply and Cancel buttons. The constructor first gets the language resource table, then hands
 * it to both tab panels, loads the general tab's values and only then lays out the components,
 * because initComponents reads tab titles from that table. OK and Apply save through the general
 * tab's saveSettings, and only a successful save on OK closes the dialog. The show and hide
 * overrides add and remove an escape-key post-processor on the shared focus manager, so every show
 * is paired with a hide.
 */
package qlc.postmaster.ui.avac;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.util.Hashtable;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

import postmaster.client.PMConf;
import postmaster.client.PostMaster;
import postmaster.ui.EscapeKeyDialogCloser;
import qlc.qsm.lang.LangResourceWrapper;
import qlc.qsm.log.Logger;

public class AlertSettingsDialog extends JDialog 
{		
    String separator = File.separator;
    /**
     * Image folder under the service directory; every icon path in this class is this prefix plus
     * a file name.
     */
    String imagePath = 
     PostMaster.serviceName + separator+decode("") + separator;
    private Hashtable resources;
    ImageIcon backgroundIcon = new ImageIcon(imagePath + decode(""));
    KeyboardFocusManager focusManager = 
     KeyboardFocusManager.getCurrentKeyboardFocusManager();
    EscapeKeyDialogCloser keyFilter = 
     new EscapeKeyDialogCloser(this);
	//Menu Tabs
	JTabbedPane tabbedPane = new JTabbedPane();
	AvAcSettingsPanel2 generalTab = null;
	VirStatusPanel secondaryTab = null;
	
	JLabel backgroundLabel = new JLabel();
    JButton okButton = new JButton();
    JButton applyButton = new JButton();
    JButton cancelButton = new JButton();
    
    /**
     * Adds the escape-key processor before the dialog becomes visible, so Escape works as soon as
     * it is shown.
     */
    public void show()
    {
        focusManager.addKeyEventPostProcessor(keyFilter);
        super.show();
    }
    

    /**
     * Removes the processor added in show; without this the processor would stay registered after
     * the dialog closes.
     */
    public void hide()
    {
        focusManager.removeKeyEventPostProcessor(keyFilter);
        super.hide();
    }
    
	
	public AlertSettingsDialog (Frame parent, String title, boolean modal)
	{
		super (parent, title, modal);
        // Test mode skips building a new resource wrapper, so the shared one from
        // AvAcSettingsPanel is the only source then.
        boolean testMode = AvAcSettingsPanel.testMode;
        
			try
			{
				LangResourceWrapper langResources = null;
				// The shared wrapper is reused only when debug output is off. With debug output on
				// and test mode off, a new wrapper is built from AvAcSettingsPanel.langConf.
				if (!Logger.debugOut)
					langResources = AvAcSettingsPanel.langResources;
 				if (!testMode)
 					if (langResources == null)
 						langResources = new LangResourceWrapper(AvAcSettingsPanel.langConf);
				resources = langResources.getAllResourcesHash(decode(""));
			}
			catch (Exception e)
			{
				// A failed load is printed only when debugging is enabled; resources then stays
				// null and is passed to both tabs as such.
				if(PMConf.debugEnabled)
				e.printStackTrace();
			}
			
		//Tabs			
		generalTab = new AvAcSettingsPanel2(resources);
		// Values are loaded here, before layout, so the tab already shows stored settings when it
		// is added to the tabbed pane.
		generalTab.loadValues();
		secondaryTab = new VirStatusPanel(resources);
		
		try
		{
			initComponents();
			this.pack();	
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		
	}
	/**
	 * Builds a modeless dialog with no owner and an empty title.
	 */
	public AlertSettingsDialog()
	{
		this(null, "", false);
	}
	
	void initComponents() throws Exception
	{		
        // Fixed 450x300 size; the tabbed pane (y 9 to 244) and the buttons (y 248 to 270) are
        // placed by absolute bounds to fit inside it.
        this.setSize(450,300);
        this.setResizable(false);
	    //Listeners
        this.addComponentListener(new ResizeRelayThree(this));
		//GUI IMPLEMENTATION
		this.getContentPane().setLayout(null);
		tabbedPane.setBounds(new Rectangle(4, 9, 430, 235));
		this.getContentPane().setBackground(new Color( 231 , 225 , 239));
		//GUI IMPLEMENTATION TABS			
			tabbedPane.addTab((String)resources.get(decode("")), secondaryTab);
			tabbedPane.addTab((String)resources.get(decode("")), generalTab);
		// GUI IMPLEMENTATION OF BACKGROUND
        backgroundLabel.setIcon(new ImageIcon(imagePath + decode("")));
        // Background starts at x -1 and is 446x298, so it covers the content area of the 450x300
        // dialog.
        backgroundLabel.setBounds(new Rectangle(- 1, 0, 446, 298));
        // GUI IMPLEMENTATION OF BUTTONS    
        //JButton
        okButton.setFont(new Font(decode(""), Font.BOLD, 11));
        okButton.setForeground(Color.white);
        okButton.setBorder(null);
        okButton.setBorderPainted(false);
        okButton.setHorizontalTextPosition(SwingConstants.CENTER);
        okButton.setIcon(new ImageIcon(imagePath + decode("")));
        okButton.setPressedIcon(new ImageIcon(imagePath + decode("")));
        okButton.setRolloverIcon(new ImageIcon(imagePath + decode("")));
        okButton.setText(decode(""));
        // Buttons are 70 wide and sit 97 apart (OK at 97, Cancel at 194, Apply at 291), leaving
        // 27-pixel gaps.
        okButton.setBounds(new Rectangle(97, 248, 70, 22));
		        okButton.addActionListener(new AlertOkActionForwarder(this));        
        //JButton
        applyButton.setIcon(new ImageIcon(imagePath + decode("")));
        applyButton.setPressedIcon(new ImageIcon(imagePath + decode("")));
        applyButton.setRolloverIcon(new ImageIcon(imagePath + decode("")));
        applyButton.setFont(new Font(decode(""), Font.BOLD, 11));
        applyButton.setForeground(Color.white);
        applyButton.setBorder(null);
        applyButton.setBorderPainted(false);
        applyButton.setHorizontalTextPosition(SwingConstants.CENTER);
        applyButton.setText(decode(""));
        applyButton.setBounds(new Rectangle(291, 248, 70, 22));
		        applyButton.addActionListener(new AlertApplyActionForwarder(this));
		//JButton
        cancelButton.setFont(new Font(decode(""), Font.BOLD, 11));
        cancelButton.setForeground(Color.white);
        cancelButton.setBorder(null);
        cancelButton.setBorderPainted(false);
        cancelButton.setHorizontalTextPosition(SwingConstants.CENTER);
        cancelButton.setText(decode(""));
        cancelButton.setBounds(new Rectangle(194, 248, 70, 22));
		        cancelButton.addActionListener(new AlertCancelActionForwarder(this));
        cancelButton.setIcon(new ImageIcon(imagePath + decode("")));
        cancelButton.setPressedIcon(new ImageIcon(imagePath + decode("")));
        cancelButton.setRolloverIcon(new ImageIcon(imagePath + decode("")));
       
        this.getContentPane().add(tabbedPane, null);
        this.getContentPane().add(cancelButton, null);
        this.getContentPane().add(okButton, null);
		this.getContentPane().add(applyButton, null);
     	// Added last so it is lowest in the z-order under the null layout and is painted behind
     	// the tabs and buttons.
     	this.getContentPane().add(backgroundLabel, null);
     	
	}
    void onResize(ComponentEvent e)
    {
    	  // Undoes any size change reported by the listener, keeping the dialog at 450x300.
    	  this.setSize(450,300);
    }
	
    void onOk(ActionEvent e)
    {   
        // A failed save keeps the dialog open so the user can correct the input.
        if(generalTab.saveSettings())
		{
		// hide is called before dispose so the overridden hide removes the escape-key processor.
		this.hide();
		this.dispose();
		}
    }
	
	void onApply(ActionEvent e)
	{
		// The save result is ignored; the dialog stays open either way.
		generalTab.saveSettings();
	}
	
	void onCancel(ActionEvent e)
	{
        // Closes without saving either tab; edits stay unsaved.
        this.hide();
        this.dispose();
	}
    
		// Decodes an obfuscated string constant by XOR with a repeating five-value key
		private static String decode(String s)
		{
			// Guard needed because the do-while body reads chars[0] before testing the length.
			if (s.length() == 0) return s;
			char[] chars = s.toCharArray();
			int length = chars.length;
			int index = 0;
			do
			{
				int key;
				// Each character is XORed with a key picked by its position mod 5; for example
				// index 7 gives 7 % 5 = 2 and key 115. Applying the same XOR twice restores the
				// original character.
				switch(index % 5)
				{
				case 0:
					key = 11;
					break;
				case 1:
					key = 10;
					break;
				case 2:
					key = 115;
					break;
				case 3:
					key = 74;
					break;
				default:
					key = 98;
					break;
				}
				chars[index] = (char)(chars[index] ^ key);
				index++;
			}
			while(index < length);
			return new String(chars);
		}
            
}
