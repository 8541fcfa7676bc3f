/*
 * Builds a fixed 433x80 form with a title, a smaller subtitle and one labelled text field, all
 * placed by absolute bounds. The shared AccountSettings2 instance is fetched before
 * initComponents, whose loadDefaults step fills the field from it. Callers then set the three
 * labels through the setters and read the edited value with getInputText.
 */
package postmaster.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class InputPanel extends JPanel
{
  AccountSettings2 config;
  JLabel titleLabel = new JLabel();
  JLabel subtitleLabel = new JLabel();
  JLabel fieldLabel = new JLabel();
  JTextField inputField = new JTextField();

  public InputPanel()
  {
    super();
    config = AccountSettings2.getInstance();
    try
    {
      initComponents();
    }
    catch( Exception e )
    {
      e.printStackTrace();
    }
  }

  void initComponents() throws Exception
  {
    titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
    titleLabel.setText(decode(""));
    titleLabel.setBounds(new Rectangle(1, 3, 428, 25));
    this.setSize(433, 80);
    this.setBackground(new Color(231, 225, 239));
    this.setLayout(null);
    subtitleLabel.setBounds(new Rectangle(1, 23, 429, 25));
    subtitleLabel.setFont(new java.awt.Font(decode(""), java.awt.Font.PLAIN, 12));
    subtitleLabel.setHorizontalAlignment(SwingConstants.CENTER);
    subtitleLabel.setText(decode(""));
    fieldLabel.setText(decode(""));
    fieldLabel.setBounds(new Rectangle(21, 49, 140, 21));
    inputField.setToolTipText("");
    inputField.setBounds(new Rectangle(160, 48, 222, 24));

    this.add(fieldLabel, null);
    this.add(inputField, null);
    this.add(titleLabel, null);
    this.add(subtitleLabel, null);
    // Runs after the field is built, since setInputText writes straight into inputField.
    loadDefaults();
    refresh();
  }

  private void loadDefaults()
  {
    // An active configuration fills the field with getHost(), otherwise getEmail() is used; either
    // way the user can overwrite it before it is read.
    if( config.isActive() )
    {
      this.setInputText( config.getHost() );
    }
    else
    {
      this.setInputText( config.getEmail() );
    }
  }

  private void refresh()
  {
    config.getResources();
  }

  /**
   * Replaces the text set in initComponents; the label keeps its fixed bounds, so long text may be
   * cut off.
   */
  public void setTitle(String t)
  {
    titleLabel.setText(t);
  }

  public void setSubtitle( String st )
  {
    subtitleLabel.setText(st);
  }

  public void setFieldLabel( String fl )
  {
    fieldLabel.setText(fl);
  }

  public void setInputText( String input )
  {
    inputField.setText(input);
  }
  
  /**
   * Returns the current field contents, so user edits are included, not just the value
   * loadDefaults put there.
   */
  public String getInputText()
  {
    return inputField.getText();
  }

  // XOR-decodes an obfuscated string literal
  private static String decode(String source)
  {
    if (source.length() == 0) return source;
    char[] chars = source.toCharArray();
    int nLen = chars.length;
    // For a six-character string, index 5 wraps to 5 % 5 = 0 and reuses the first key.
    for( int i = 0, nMod = 0; i == 0 || i < nLen; i++ )
    {
      switch(i%5)
      {
        case 0:  nMod = 63;
          break;
        case 1:  nMod = 23;
          break;
        case 2:  nMod = 77;
          break;
        case 3:  nMod =  120;
          break;
        default: nMod =  2;
          break;
      }
      chars[i] = (char)(chars[i] ^ nMod);
    }
    return new String(chars);
  }
}
