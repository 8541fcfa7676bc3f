/*
 * Orders MailMessage rows by the text of one header, chosen at construction, for Collections.sort
 * in MessageList; a row missing that header goes ahead of the other.
 */
package qlc.postmaster.wpm.list;

import java.util.Comparator;

class FieldComparator implements Comparator
{
    static final int NULL_LAST = 3;
    static final int NULL_FIRST = -3;

    private String field;
    private final MessageList list;

    FieldComparator(MessageList p_list, String f1)
    {
        list = p_list;
        field = f1;
    }

    public int compare(Object o1, Object o2)
    {
        MailMessage row1 = (MailMessage) o1;
        MailMessage row2 = (MailMessage) o2;
        String a = row1.getHeader(field);
        String b = row2.getHeader(field);
        if (a == null) {
		    return NULL_FIRST;
		}
		if (b == null) {
		    return NULL_LAST;
		}
		// Lower-casing both sides makes "Abc" and "abc" tie.
		return a.toLowerCase().compareTo(b.toLowerCase());        
    }
}
