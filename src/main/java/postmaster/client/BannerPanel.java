/*
 * Draws a banner. Paint loads an image from a path of three decoded segments joined by the
 * platform file separator and draws it at the origin. It then draws a decoded prefix followed by
 * the public text field, in a bold 15-point font at (182, 36). A new value in text shows on the
 * next paint.
 */
package postmaster.client;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.io.File;

public class BannerPanel extends Panel
{

	private String separator  = File.separator;
  /**
   * Starts empty, so the first paint shows only the decoded prefix.
   */
  public String text;

  public BannerPanel()
  {
    text = "";
  }

  public void paint(Graphics g)
  {
    Image i = getToolkit().getImage(decode("")+separator+decode("")+separator+decode(""));

    // Passing this as the ImageObserver lets the panel repaint as the image data arrives.
    g.drawImage(i, 0, 0, this);
    g.setFont(new Font(decode(""),Font.BOLD, 15));
    g.drawString(decode("")+text, 182, 36);
  }

      // Reverses the XOR masking of the string constants; the first character is
      // always processed, so an empty string is not accepted.
      private static String decode(String s)
      {
        // The do-while reads chars[0] before it tests the length, so this early return keeps an
        // empty input from throwing.
        if (s.length() == 0) return s;
        char[] chars = s.toCharArray();
        int length = chars.length;
        int index = 0;
        do
        {
          int key;
          // Keys cycle by index modulo 5; for example, index 7 gives 7 % 5 = 2 and key 24.
          switch(index % 5)
          {
          case 0:
            key = 34;
            break;
          case 1:
            key = 57;
            break;
          case 2:
            key = 24;
            break;
          case 3:
            key = 19;
            break;
          default:
            key = 90;
            break;
          }
          chars[index] = (char)(chars[index] ^ key);
          index++;
        } while(index < length);
        return new String(chars);
      }
}
