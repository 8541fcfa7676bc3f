/*
 * A jdring AlarmEntry that carries two extra strings, a key and a payload. Every constructor
 * passes its first arguments unchanged to the matching AlarmEntry constructor and then stores both
 * strings. Any of them can throw PastDateException from the superclass before the fields are set.
 * AlarmScheduler uses the key to choose a list and the trimmed payload as the item in that list.
 * toString adds both strings to the base description.
 */
package qlc.postmaster.framework.schedule;

import fr.dyade.jdring.AlarmEntry;
import fr.dyade.jdring.AlarmListener;
import fr.dyade.jdring.PastDateException;

import java.util.Date;

public class KeyedAlarmEntry extends AlarmEntry
{
    /**
     * This picks the list in AlarmScheduler and is compared there with equals, so it is
     * case-sensitive.
     */
    private String key;
    /**
     * This is stored as given. AlarmScheduler trims it each time it is used, so payloads that
     * differ only in surrounding whitespace count as the same list item.
     */
    private String payload;

    public KeyedAlarmEntry(Date paramDate, AlarmListener paramAlarmListener, String paramString, String targetText)
            throws PastDateException
    {
        // The superclass constructor runs first, so if it throws, no entry exists with half-set
        // fields.
        super(paramDate, paramAlarmListener);
        this.key = paramString;
        this.payload = targetText;
    }

    public KeyedAlarmEntry(int paramInt, boolean paramBoolean, AlarmListener paramAlarmListener, String paramString, String targetText)
            throws PastDateException
    {
        super(paramInt, paramBoolean, paramAlarmListener);
        this.key = paramString;
        this.payload = targetText;
    }

    public KeyedAlarmEntry(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, AlarmListener paramAlarmListener, String paramString, String targetText)
            throws PastDateException
    {
        super(paramInt1, paramInt2, paramInt3, paramInt4, paramInt5, paramInt6, paramAlarmListener);
        this.key = paramString;
        this.payload = targetText;
    }

    public KeyedAlarmEntry(int paramInt1, int paramInt2, int paramInt3, int paramInt4, AlarmListener paramAlarmListener, String paramString, String targetText)
            throws PastDateException
    {
        super(paramInt1, paramInt2, paramInt3, paramInt4, paramAlarmListener);
        this.key = paramString;
        this.payload = targetText;
    }

    public String getKey()
    {
        return this.key;
    }

    public String getValue()
    {
        return this.payload;
    }

    public String toString()
    {
        // Joins the base text, a separator, the key, a second separator and the payload. A null
        // key or payload is written out as "null" by string concatenation.
        return super.toString() + decodeString("") + this.key + decodeString("") + this.payload;
    }

    // Reverses the XOR obfuscation of string constants.
    private static String decodeString(String encodedText)
    {
        // Each character is XORed with a key picked by its position modulo 5: 10, 51, 5, 97, then
        // 79. For example, index 6 uses 51.
        char[] array = encodedText.toCharArray();
        for (int i = 0; i < array.length; i++)
        {
            char workingChar;
            switch (i % 5)
            {
                case 0:
                    workingChar = 10;
                    break;
                case 1:
                    workingChar = 51;
                    break;
                case 2:
                    workingChar = 5;
                    break;
                case 3:
                    workingChar = 97;
                    break;
                default:
                    workingChar = 79;
                    break;
            }
            array[i] = (char) (array[i] ^ workingChar);
        }
        return new String(array);
    }
}
