/*
 * Shows progress as a green child panel inside a gray 99 by 10 panel. setProgress sets the bar's
 * width, and setAnimating slides a 10-pixel block in a loop that blocks the caller. buildLayout
 * must run first, because it creates bar; before that, both methods would dereference a null
 * field.
 */
package postmaster.client;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.Rectangle;

public class ProgressBarPanel extends Panel
{

    public ProgressBarPanel()
    {
        animating = true;
        offset = 0;
    }

    public void buildLayout()
    {
        bar = new Panel();
        bar.setBackground(new Color(0, 210, 0));
        bar.setLayout(null);
        bar.setSize(1, 11);
        // These bounds replace the size set just above, which leaves a 1 by 8 bar at (2, 1).
        bar.setBounds(new Rectangle(2, 1, 1, 8));
        setBackground(Color.gray);
        setLayout(null);
        setSize(99, 10);
        add(bar, null);
    }

    /**
     * Empty, so only the child bar and the gray background show.
     */
    public void paint(Graphics g)
    {
    }

    public void setProgress(int percent)
    {
        // percent is used directly as the width in pixels: 50 gives a 50-pixel bar inside the
        // 99-pixel panel.
        bar.setSize(percent, 8);
        repaint();
    }

    // Moves the bar in steps of 10 every 600 ms while animating is set.
    public void setAnimating(boolean on)
    {
        int i = PostMasterBootstrap.flowState;

        animating = on;
        boolean flag;
        // flag marks the half of a pass that checks animating; it starts set, so a call with on
        // false repaints once and returns.
        if(i != 0)
           flag = false;
        else
            flag = true;

        while(true)
        {
            step:
            {
                int value;
                if(flag)
                {
                    if(animating)
                    {
                        // continue skips the end-of-loop repaint and goes straight to the move
                        // step.
                        flag = false;
                        continue;
                    }
                    // Clearing animating ends the loop here: one last repaint, then the method
                    // returns.
                    repaint();
                    if(i == 0)
                        return;
                    value = offset;
                }
                else
                {
                    value = PMConf.debugEnabled ? 1 : 0;
                    if(i == 0)
                    {
                        if(value != 0)
                            System.out.println(decode(""));

                        // The block is placed before offset advances, so it is drawn at x = 0, 10,
                        // ..., 90.
                        bar.setBounds(new Rectangle(offset, 2, 10, 6));

                        offset += 10;
                        if(i != 0)
                            break step;
                        value = offset;
                    }
                }

                // After the block is drawn at 90, offset reaches 100 and wraps to 0.
                if(value == 100)
                {
                    offset = 0;
                }

                try
                {
                    // An interrupt only cuts this pause short; the loop carries on.
                    Thread.sleep(600L);
                }
                catch(Exception _ex) { }
            }

            repaint();
            flag = true;
        }
    }

      // Reverses the XOR masking of the string constants; the first character is
      // always processed, so an empty string is not accepted.
      private static String decode(String s)
      {
        // Keys cycle 31, 12, 67, 107, 106 by index % 5, so index 3 uses 107; the early return
        // keeps the do-while from reading chars[0] of an empty input.
        if (s.length() == 0) return s;
        char[] chars = s.toCharArray();
        int length = chars.length;
        int index = 0;
        do
        {
          int key;
          switch(index % 5)
          {
          case 0:
            key = 31;
            break;
          case 1:
            key = 12;
            break;
          case 2:
            key = 67;
            break;
          case 3:
            key = 107;
            break;
          default:
            key = 106;
            break;
          }
          chars[index] = (char)(chars[index] ^ key);
          index++;
        } while(index < length);
        return new String(chars);
      }

    /**
     * setAnimating checks this stop signal once per step.
     */
    public boolean animating;
    Panel bar;
    int offset;
}
