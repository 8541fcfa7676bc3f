/*
 * Displays one centred text label on a fixed 433x80 panel with a null layout. The shared
 * AccountSettings2 instance is fetched before initComponents, which lays out the label, then calls
 * the empty initExtra hook and refresh, which reads resources from that instance.
 */
package postmaster.ui;

import java.awt.Color;
import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class InfoPanel extends JPanel
{
  AccountSettings2 config;
  JLabel messageLabel = new JLabel();

  public InfoPanel()
  {
    super();
    config = AccountSettings2.getInstance();
    try
    {
      // Setup errors are printed and swallowed, leaving the panel partly built.
      initComponents();
    }
    catch( Exception e )
    {
      e.printStackTrace();
    }
  }

  void initComponents() throws Exception
  {
    messageLabel.setBounds(new Rectangle(1, 25, 429, 25));
    messageLabel.setText(decode(""));
    messageLabel.setHorizontalAlignment(SwingConstants.CENTER);
    this.setSize(433, 80);
    this.setBackground(new Color(231, 225, 239));
    this.setLayout(null);
    this.add(messageLabel, null);
    initExtra();
    refresh();
  }

  private void initExtra()
  {
  }

  private void refresh()
  {
    config.getResources();
  }

  // XOR-decodes an obfuscated string literal
  private static String decode(String source)
  {
    if (source.length() == 0) return source;
    char[] chars = source.toCharArray();
    int nLen = chars.length;
    // Keys repeat every five characters, so index 5 reuses the first case's value.
    for( int i = 0, nMod = 0; i == 0 || i < nLen; i++ )
    {
      switch(i%5)
      {
        case 0:  nMod = 71;
          break;
        case 1:  nMod = 51;
          break;
        case 2:  nMod = 114;
          break;
        case 3:  nMod =  29;
          break;
        default: nMod =  13;
          break;
      }
      chars[i] = (char)(chars[i] ^ nMod);
    }
    return new String(chars);
  }
}
