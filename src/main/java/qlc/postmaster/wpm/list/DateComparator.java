/*
 * Orders MailMessage rows newest first for Collections.sort in MessageList; a row with a null date
 * is placed ahead of the other row.
 */
package qlc.postmaster.wpm.list;

import java.util.Comparator;
import java.util.Date;

class DateComparator implements Comparator
{
    static final int NULL_LAST = 3;
    static final int NULL_FIRST = -3;
    private final MessageList list;

    DateComparator(MessageList p_list)
    {
        list = p_list;
    }

    public int compare(Object o1, Object o2)
    {
        MailMessage row1 = (MailMessage) o1;
        MailMessage row2 = (MailMessage) o2;
        Date a = row1.getDate();
        Date b = row2.getDate();
        if (a == null) {
		    return NULL_FIRST;
		}
		if (b == null) {
		    return NULL_LAST;
		}
        // Negating the result makes the later date compare as smaller.
        return -a.compareTo(b);        
    }
}
