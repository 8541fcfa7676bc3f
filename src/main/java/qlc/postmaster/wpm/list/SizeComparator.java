/*
 * Orders MailMessage rows by size, smallest first, for Collections.sort in MessageList; a pair
 * whose size cannot be read is treated as equal.
 */
package qlc.postmaster.wpm.list;

import java.util.Comparator;

import qlc.postmaster.mail.store.MessageStoreException;
import qlc.qsm.log.Logger;

class SizeComparator implements Comparator
{
    private final MessageList list;

    SizeComparator(MessageList p_list)
    {
        list = p_list;
    }

    public int compare(Object o1, Object o2)
    {
        MailMessage row1 = (MailMessage) o1;
        MailMessage row2 = (MailMessage) o2;
        try {
          // The sign of the difference gives the order: sizes 300 and 1200 give -900, so the first
          // row comes first.
          return (int) (row1.getSize() - row2.getSize());
        } 
        catch (MessageStoreException e) {
          if (Logger.debugOut) {
            System.out.println(decode(""));
          }
        }
        // Reached only after a failed size read; returning 0 leaves the two rows' relative order
        // to the stable sort.
        return 0;
    }

    // Decodes an obfuscated string literal with a repeating five-value XOR key.
    private static String decode(String s)
    {
        // The do-while reads the first character before checking length, so empty input returns
        // here.
        if (s.length() == 0) return s;
        char[] chars = s.toCharArray();
        int length = chars.length;
        int i = 0;
        do {
          int key;
          switch (i % 5) {
            case 0:  key = 65;  break;
            case 1:  key = 126; break;
            case 2:  key = 43;  break;
            case 3:  key = 122; break;
            default: key = 125; break;
          }
          chars[i] = (char) (chars[i] ^ key);
          i++;
        } while (i < length);
        return new String(chars);
    }
}
