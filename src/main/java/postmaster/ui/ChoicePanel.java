/*
 * Shows a message label above two mutually exclusive radio buttons on a fixed 433x80 panel, with
 * every child placed by absolute bounds, and reports which button is chosen. The constructor
 * fetches the shared AccountSettings2 instance before building the widgets, because initComponents
 * ends by reading that instance's active flag to set the first button's state. Callers read the
 * choice through isPrimarySelected and can replace the label text with setMessage.
 */
package postmaster.ui;

import java.awt.Color;
import java.awt.Rectangle;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;

public class ChoicePanel extends JPanel
{
  private AccountSettings2 config;
  JLabel messageLabel = new JLabel();
  ButtonGroup choiceGroup = new ButtonGroup();
  JRadioButton primaryRadio = new JRadioButton();
  JRadioButton secondaryRadio = new JRadioButton();

  public ChoicePanel()
  {
    super();
    config = AccountSettings2.getInstance();
    try
    {
      // Any exception during setup is printed and swallowed, so a failure leaves a partly built
      // panel instead of aborting construction.
      initComponents();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  void initComponents() throws Exception
  {
    primaryRadio.setSelected(true);
    // Putting both buttons in one ButtonGroup makes selecting either one deselect the other.
    choiceGroup.add(secondaryRadio);
    choiceGroup.add(primaryRadio);
    messageLabel.setHorizontalAlignment(SwingConstants.CENTER);
    messageLabel.setText(decode(""));
    messageLabel.setBounds(new Rectangle(1, 8, 428, 28));
    this.setSize(433, 80);
    this.setBackground(new Color(231, 225, 239));
    // With a null layout each child keeps the exact bounds set here, and resizing the panel does
    // not move them.
    this.setLayout(null);
    primaryRadio.setOpaque(false);
    primaryRadio.setText(decode(""));
    primaryRadio.setBounds(new Rectangle(127, 42, 115, 24));
    secondaryRadio.setBounds(new Rectangle(244, 41, 114, 24));
    secondaryRadio.setOpaque(false);
    secondaryRadio.setText(decode(""));

    this.add(messageLabel, null);
    this.add(secondaryRadio, null);
    this.add(primaryRadio, null);
    // Runs after the buttons are added, so the stored active flag decides the first button's state
    // instead of the default selection made at the top.
    syncSelection();
    refresh();
  }

  private void syncSelection()
  {
    if( config.isActive() )
    {
      primaryRadio.setSelected(true);
    }
    else
    {
      primaryRadio.setSelected(false);
    }
  }

  private void refresh()
  {
    config.getResources();
  }

  public boolean isPrimarySelected()
  {
    // Both buttons share a group, so false here means either the second button is chosen or
    // neither is.
    return primaryRadio.isSelected();
  }

  public void setMessage( String message )
  {
    messageLabel.setText( message );
  }

  // XOR-decodes an obfuscated string literal
  private static String decode(String source)
  {
    // An empty source is returned unchanged, so the loop below only runs with at least one
    // character.
    if (source.length() == 0) return source;
    char[] chars = source.toCharArray();
    int nLen = chars.length;
    for( int i = 0, nMod = 0; i == 0 || i < nLen; i++ )
    {
      // The key cycles with period five over character positions; for example index 7 gives 7 % 5
      // = 2 and uses the third case, and index 10 wraps back to the first.
      switch(i%5)
      {
        case 0:  nMod = 20;
          break;
        case 1:  nMod = 99;
          break;
        case 2:  nMod = 14;
          break;
        case 3:  nMod =  92;
          break;
        default: nMod =  80;
          break;
      }
      // XOR with the same key undoes itself, so running this method twice on a string gives back
      // the input.
      chars[i] = (char)(chars[i] ^ nMod);
    }
    return new String(chars);
  }
}
