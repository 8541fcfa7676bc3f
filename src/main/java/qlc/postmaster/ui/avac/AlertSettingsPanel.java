/*
 * Shows a panel of alert-recipient and mail-footer checkboxes plus an extra alert address field,
 * all placed at fixed positions over a background image. Each time the panel is shown,
 * loadSettings copies the current values from the static fields of AvAcConf into the controls.
 * saveSettings checks the address field and, only if that check passes, passes all eight values in
 * one call to the shared AvacSettings instance. The Save button and outside callers, such as a
 * containing dialog, both use saveSettings. All label and warning texts come from the resource
 * table handed to the constructor.
 */
package qlc.postmaster.ui.avac;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Hashtable;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import postmaster.client.PostMaster;
import qlc.postmaster.plus.avac.AvAcConf;
import postmaster.ui.Dialogs;
import qlc.postmaster.wpm.Validator;

public class AlertSettingsPanel extends JPanel 
{
    String separator = File.separator;
    String imagePath = 
     PostMaster.serviceName + separator+decode("") + separator;
    private Hashtable resources;
	/**
	 * Shared instance taken once at construction; every save goes through it.
	 */
	private AvacSettings settings = AvacSettings.getInstance();

    JCheckBox adminAlertBox = new JCheckBox();
    JCheckBox senderAlertBox = new JCheckBox();
    JCheckBox receiverAlertBox = new JCheckBox();
    JCheckBox otherAlertBox = new JCheckBox();
    JTextField otherAlertEmail = new JTextField();
    JCheckBox intrMailFooterBox = new JCheckBox();
    JCheckBox outMailFooterBox = new JCheckBox();
    JCheckBox inMailFooterBox = new JCheckBox();
    JLabel alertHeader = new JLabel();
    JLabel adminHint = new JLabel();
    JLabel senderHeader = new JLabel();
    JLabel senderHint = new JLabel();
    JLabel titleLabel = new JLabel();
    JLabel recipientsLabel = new JLabel();
    JLabel backgroundLabel = new JLabel();
    JButton saveButton = new JButton();
    
    /**
     * Creates a new instance of AlertSettings panel
     */
    public AlertSettingsPanel(Hashtable resources)
    {
        // Stored before initComponents, which reads every label text from it.
        this.resources = resources;
        try
        {
            initComponents();
        }
        catch(Exception e)
        {
            // A layout failure is only printed; the panel is then left with whatever components
            // were set up before the exception.
            e.printStackTrace();
        }
    }
    
    void initComponents() throws Exception
    {
        
        // Checkboxes and labels are non-opaque so the background image added behind them shows
        // through.
        this.adminAlertBox.setOpaque(false);
        this.adminAlertBox.setText((String)resources.get(decode("")));
        
        this.adminAlertBox.setFont(new Font(decode(""), Font.PLAIN, 11));
        this.adminAlertBox.setBounds(new Rectangle(19, 62, 122, 20));
        this.setBackground(new Color( 231 , 225 , 239));
        this.setLayout(null);
        
        // Left column at x 19 holds the alert recipients at y 62, 84, 105 and 127, about 21 to 22
        // pixels apart.
        this.senderAlertBox.setBounds(new Rectangle(19, 84, 122, 20));
        this.senderAlertBox.setText((String)resources.get(decode("")));
        this.senderAlertBox.setFont(new Font(decode(""), Font.PLAIN, 11));
        this.senderAlertBox.setOpaque(false);

        this.receiverAlertBox.setBounds(new Rectangle(19, 105, 122, 20));
        this.receiverAlertBox.setText((String)resources.get(decode("")));
        this.receiverAlertBox.setFont(new Font(decode(""), Font.PLAIN, 11));
        this.receiverAlertBox.setOpaque(false);
        
        // Narrower (94 wide, ending at x 113) so the address field can start at x 122 on the same
        // row.
        this.otherAlertBox.setBounds(new Rectangle(19, 127, 94, 20));
        this.otherAlertBox.setText((String)resources.get(decode("")));
        this.otherAlertBox.setFont(new Font(decode(""), Font.PLAIN, 11));
        this.otherAlertBox.setOpaque(false);
        
        this.otherAlertEmail.setFont(new Font(decode(""), Font.PLAIN, 11));
        this.otherAlertEmail.setBounds(new Rectangle(122, 128, 98, 21));
        
        this.intrMailFooterBox.setOpaque(false);
        this.intrMailFooterBox.setText((String)resources.get(decode("")));
        this.intrMailFooterBox.setFont(new Font(decode(""), Font.PLAIN, 11));
        // Right column at x 244 holds the footer boxes top to bottom as incoming (62), outgoing
        // (84), then internal (105), in the reverse of the declaration order.
        this.intrMailFooterBox.setBounds(new Rectangle(244, 105, 122, 20));
        
        this.outMailFooterBox.setOpaque(false);
        this.outMailFooterBox.setText((String)resources.get(decode("")));
        this.outMailFooterBox.setFont(new Font(decode(""), Font.PLAIN, 11));
        this.outMailFooterBox.setBounds(new Rectangle(244, 84, 122, 20));
        
        this.inMailFooterBox.setBounds(new Rectangle(244, 62, 122, 20));
        this.inMailFooterBox.setText((String)resources.get(decode("")));
        this.inMailFooterBox.setFont(new Font(decode(""), Font.PLAIN, 11));
        this.inMailFooterBox.setOpaque(false);

        this.alertHeader.setFont(new Font(decode(""), Font.BOLD, 10));
        this.alertHeader.setForeground(Color.black);
        this.alertHeader.setText((String)resources.get(decode("")));
        this.alertHeader.setBounds(new Rectangle(22, 36, 190, 14));
        
        this.adminHint.setBounds(new Rectangle(26, 46, 160, 14));
        this.adminHint.setText((String)resources.get(decode("")));
        this.adminHint.setFont(new Font(decode(""), Font.BOLD, 10));
        this.adminHint.setForeground(Color.black);
        this.adminHint.setHorizontalAlignment(SwingConstants.LEFT);
        
        this.senderHeader.setBounds(new Rectangle(249, 35, 130, 14));
        this.senderHeader.setText((String)resources.get(decode("")));
        this.senderHeader.setFont(new Font(decode(""), Font.BOLD, 10));
        this.senderHeader.setForeground(Color.black);
        
        this.senderHint.setBounds(new Rectangle(254, 46, 113, 14));
        this.senderHint.setText((String)resources.get(decode("")));
        this.senderHint.setFont(new Font(decode(""), Font.BOLD, 10));
        this.senderHint.setForeground(Color.black);
        this.senderHint.setHorizontalAlignment(SwingConstants.LEFT);
        
        this.titleLabel.setFont(new Font(decode(""), Font.BOLD, 11));
        this.titleLabel.setForeground(Color.black);
        this.titleLabel.setText((String)resources.get(decode("")));
        this.titleLabel.setBounds(new Rectangle(19, 9, 171, 18));
        
        this.recipientsLabel.setBounds(new Rectangle(244, 9, 171, 18));
        this.recipientsLabel.setFont(new Font(decode(""), Font.BOLD, 11));
        this.recipientsLabel.setForeground(Color.black);
        this.recipientsLabel.setText((String)resources.get(decode("")));
        
        this.backgroundLabel.setFont(new Font(decode(""), Font.BOLD, 13));
        this.backgroundLabel.setForeground(Color.black);
        this.backgroundLabel.setIcon(new ImageIcon(imagePath + decode("")));
        this.backgroundLabel.setBounds(new Rectangle(1, 0, 391, 249));

        this.saveButton.setFont(new Font(decode(""), Font.BOLD, 11));
        this.saveButton.setForeground(Color.white);
        this.saveButton.setBorder(null);
        this.saveButton.setBorderPainted(false);
        this.saveButton.setHorizontalTextPosition(SwingConstants.CENTER);
        this.saveButton.setIcon(new ImageIcon(imagePath + decode("")));
        this.saveButton.setPressedIcon(new ImageIcon(imagePath + decode("")));
        this.saveButton.setRolloverIcon(new ImageIcon(imagePath + decode("")));
        this.saveButton.setText(decode(""));
        // Centred under both columns at y 165, below the lowest checkbox row (127 to 147).
        this.saveButton.setBounds(new Rectangle(151, 165, 70, 25));
        this.saveButton.addActionListener(new AlertSaveActionForwarder(this));
        
        this.add(recipientsLabel, null);
        this.add(titleLabel, null);
        this.add(outMailFooterBox, null);
        this.add(intrMailFooterBox, null);
        this.add(adminAlertBox, null);
        this.add(senderAlertBox, null);
        this.add(receiverAlertBox, null);
        this.add(otherAlertBox, null);
        this.add(otherAlertEmail, null);
        this.add(alertHeader, null);
        this.add(adminHint, null);
        this.add(senderHeader, null);
        this.add(senderHint, null);
        this.add(inMailFooterBox, null);
        // Added last so it sits lowest in the z-order under the null layout and is painted behind
        // every other control.
        this.add(backgroundLabel, null);
    }
    
    public void show()
    {
        // Reloading before each show makes the controls reflect the current AvAcConf values,
        // discarding edits that were never saved.
        loadSettings();
        super.show();
    }
    
    public void reset()
    {
    }
    
    public void loadSettings()
    {
        // Called before the fields are refilled; its body is empty, so it has no effect on the
        // values loaded below.
        reset();
        adminAlertBox.setSelected(AvAcConf.alert_admin);
        senderAlertBox.setSelected(AvAcConf.alert_sender);
        receiverAlertBox.setSelected(AvAcConf.alert_receiver);
        otherAlertBox.setSelected(AvAcConf.alert_other);
        // The stored address is shown as is; the trim happens only when saving.
        otherAlertEmail.setText(AvAcConf.alert_other_email);
        intrMailFooterBox.setSelected(AvAcConf.add_intrmail_foot);
        outMailFooterBox.setSelected(AvAcConf.add_outmail_foot);
        inMailFooterBox.setSelected(AvAcConf.add_inmail_foot);
    }
    
    public boolean saveSettings()
    { 
        
        // Trimmed so an address of only spaces counts as empty and surrounding spaces are never
        // stored.
        String emailTo = otherAlertEmail.getText().trim();
        
        // The extra-recipient option needs an address; a selected box with an empty field shows a
        // warning and stops the save before anything is written.
        if(otherAlertBox.isSelected() && emailTo.equals(""))
        {
            Dialogs.showWarning((String)resources.get(decode("")));
            return false;
        }
        // Any non-empty address is validated even when the extra-recipient box is unchecked, so an
        // invalid leftover address also blocks the save.
        if(!emailTo.equals(""))
        if(!Validator.validateEmail(emailTo))
        {
        Dialogs.showWarning((String)resources.get(decode("")));
            return false;
        }
        
        // Reached only after both checks pass; the trimmed address is passed even when the
        // extra-recipient box is unchecked.
        settings.setAlertSettings(   adminAlertBox.isSelected()/*Admin*/,
        senderAlertBox.isSelected()/*Sender*/, receiverAlertBox.isSelected()/*Receiver*/, 
        otherAlertBox.isSelected()/*Other*/,emailTo,
        /*Mail Footers*/intrMailFooterBox.isSelected(),outMailFooterBox.isSelected(),
        inMailFooterBox.isSelected());
        
        // True tells a caller such as the dialog's OK handler that the values were handed on.
        return true;
    }
    
    void onSave(ActionEvent e)
    {
        // The result is ignored because a failed save has already shown its warning.
        saveSettings();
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
				// Each character is XORed with a key chosen by its position mod 5, with a key
				// sequence different from the dialog's. For example, index 6 gives 6 % 5 = 1 and
				// key 114.
				switch(index % 5)
				{
				case 0:
					key = 33;
					break;
				case 1:
					key = 114;
					break;
				case 2:
					key = 124;
					break;
				case 3:
					key = 112;
					break;
				default:
					key = 40;
					break;
				}
				chars[index] = (char)(chars[index] ^ key);
				index++;
			}
			while(index < length);
			return new String(chars);
		}
		
}
